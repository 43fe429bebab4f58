/*
 * Builds one 848x26 strip of 53 cells, 16 pixels apart, each outlined in black. Cells 0 to 51 hold
 * the card faces: a rank glyph on top and a suit glyph below. Cell 52 holds the card back, which
 * matches the 52 that CardStack passes for face-down cards. The sprite sheet and the back image
 * are dropped once the strip is drawn, so only the strip stays in memory.
 */
package com.valnezo.spidersolitaire;

import com.valnezo.gameapi.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardImages {
    private Sprite sprites;

    private Image backImage;

    private Image slotsImage;

    private Solitaire game;

    private int[] faceMap = { 0, 1, 1, 0 };

    public Image getSlotsImage() {
        return slotsImage;
    }

    public CardImages(Solitaire game) {
        this.game = game;

        try {
            sprites = new Sprite(Image.createImage("/all9x12.png"), 9, 12);
            backImage = Image.createImage("/back.png");
        } catch (Exception e) {
        }

        slotsImage = Image.createImage(848, 26);
        Graphics g = slotsImage.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 848, 26);
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                // Suits 0 and 3 take rank frames 0-12, and suits 1 and 2 take frames 13-25; suit
                // glyphs are frames 26-29.
                if (suit == 0 | suit == 3)
                    sprites.setFrame(rank);
                else
                    sprites.setFrame(rank + 13);
                // Cell index is suit*13+rank, so suit 1 rank 2 is cell 15 and is drawn at x =
                // 15*16+2 = 242.
                sprites.setPosition((suit * 13 + rank) * 16 + 2, 2);
                sprites.paint(g);
                sprites.setFrame(suit + 26);
                sprites.setPosition((suit * 13 + rank) * 16 + 2, 15);
                sprites.paint(g);
            }
        }
        g.drawImage(backImage, 833, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        for (int i = 0; i < 53; i++) {
            g.drawRect(16 * i, 0, 15, 25);
        }

        sprites = null;
        backImage = null;
    }

}
