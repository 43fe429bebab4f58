/*
 * Draws one frame of a sheet by clipping to that frame's rectangle and shifting the whole image so
 * that the frame lands inside it.
 */
package com.valnezo.gameapi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame sprite for MIDP 1.0 phones, which have no game API. The image is cut into frames of
 * frameWidth x frameHeight, numbered left to right and then row by row; paint draws the current
 * frame only, its top-left corner at the position, and leaves the clip as it found it.
 */
public class Sprite {

    private Image image;

    private int frameWidth;

    private int frameHeight;

    private int columns;

    private int frame = 0;

    private int x = 0;

    private int y = 0;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Integer division drops a partial column: a 50-wide image with 16-wide frames gives 3
        // columns.
        columns = image.getWidth() / frameWidth;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the frame never spills past it.
        g.clipRect(x, y, frameWidth, frameHeight);
        // Frame 4 with 3 columns is column 1, row 1, so the image is drawn at x - frameWidth, y -
        // frameHeight.
        g.drawImage(image, x - (frame % columns) * frameWidth, y - (frame / columns) * frameHeight,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
