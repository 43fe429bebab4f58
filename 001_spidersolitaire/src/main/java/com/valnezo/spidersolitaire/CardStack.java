/*
 * Holds one pile of card codes in a fixed array, with -1 in unused slots. faceUpFrom splits the
 * pile into a face-down run and a face-up run. Columns 0-9 are tableau piles that fan downward at
 * x = 3+15*column. Column 10 and higher columns sit at fixed points and step up 3 pixels per
 * group. layout() must run before hit tests or cardY, since both read x and y. Drawing goes
 * through the canvas's drawCardSlot, which gets 52 in place of any hidden card.
 */
package com.valnezo.spidersolitaire;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CardStack {

    private int[] cards;

    private int size;

    private int x = 0;

    private int y = 0;

    /**
     * Index of the first face-up card; all lower indices are face down, and it equals size when
     * every card is face down.
     */
    private int faceUpFrom;

    private int column;

    /**
     * 2 for columns 0-9, 0 for column 10 and 1 for the rest; it picks position, hit area and
     * vertical step.
     */
    private int layoutType;

    private int capacity;

    private int offset;

    private SolitaireCanvas game;

    public CardStack(SolitaireCanvas game, int column, int capacity) {
        this.game = game;
        this.column = column;
        this.capacity = capacity;
        if (column < 10)
            layoutType = 2;
        else if (column == 10)
            layoutType = 0;
        else
            layoutType = 1;
        // push writes without a bound check, so callers must keep size below capacity; one push
        // too many throws ArrayIndexOutOfBoundsException.
        cards = new int[capacity];
        reset();
    }

    public void reset() {
        for (int i = 0; i < capacity; i++)
            cards[i] = -1;
        faceUpFrom = 0;
        size = 0;
        offset = 0;
    }

    public void scrollToIndex(int index) {
        // Offset counts cards from index up to the top, e.g. size 8 and index 5 give 3.
        offset = size - index;
    }

    public int peekTopCard() {
        if (size < 1)
            return -1;
        return cards[size - 1];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Ignores g; it only fixes x and y, which start at 0.
     */
    public void layout(Graphics g) {
        switch (layoutType) {
        case 0:
            y = 60;
            x = 156;
            break;
        case 1:
            y = 160;
            x = 156;
            break;
        case 2:
            y = 1;
            x = 3 + 15 * column;
            break;
        }
    }

    public boolean containsPoint(int xx, int yy) {
        // Tableau columns accept any point at or below their top edge, with no lower limit; layout
        // 0 never matches here.
        if (layoutType == 2) {
            if (xx < x || xx > x + 16)
                return false;
            if (yy < y)
                return false;
            return true;
        } else if (layoutType == 1) {
            if (xx < x || xx > x + 16)
                return false;
            if (yy < y || yy > y + 26)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the card at the point, -1 for none, or -2 when
     * the empty stack of layout type 0 is hit.
     */
    public int findCardAt(int xx, int yy) {
        if (size < 1) {
            if (layoutType != 0)
                return -1;
            if (xx < x || xx > x + 16)
                return -1;
            if (yy < y || yy > y + 26)
                return -1;
            return -2;
        }
        // With every card face down, or on a non-tableau pile, only the top card can be hit.
        // Otherwise the scan runs from the top card down to faceUpFrom, so the card drawn last
        // wins where cards overlap.
        if ((size == faceUpFrom) || layoutType != 2) {
            return hitsCard(size - 1, xx, yy) ? size - 1 : -1;
        } else {
            for (int i = size - 1; i >= faceUpFrom; i--) {
                if (hitsCard(i, xx, yy))
                    return i;
            }
            return -1;
        }
    }

    private boolean hitsCard(int index, int xx, int yy) {
        int cx = getBaseX();
        int cy = cardY(index);
        if (xx < cx || xx > cx + 16)
            return false;
        if (yy < cy || yy > cy + 26)
            return false;
        return true;
    }

    public int getX() {
        return x;
    }

    public int getBaseX() {
        return getX();
    }

    public int cardY(int index) {
        int yy = y;
        switch (layoutType) {
        case 1:
            // Rises 3 pixels per full 13 cards, so index 26 sits at y-6; layout 0 steps per 10
            // cards.
            yy -= 3 * (index / 13);
            break;
        case 0:
            yy -= 3 * (index / 10);
            break;
        case 2:
            // Face-down cards overlap by 2 pixels, face-up cards by 12
            if (size < 1)
                break;
            // Example: faceUpFrom 3 and index 5 give y + 2*3 + 12*2 = y+30. With faceUpFrom 0
            // every card steps 12 pixels.
            if (faceUpFrom == 0) {
                yy += 12 * index;
                break;
            }
            if (index < faceUpFrom) {
                yy += 2 * index;
                break;
            }
            yy += 2 * faceUpFrom;
            yy += 12 * (index - faceUpFrom);
            break;
        }
        return yy;
    }

    public int getTopCardY() {
        return cardY(size - 1);
    }

    /**
     * A face-down push moves faceUpFrom to the new size, so every card below counts as face down.
     * A face-up push leaves it alone and extends the face-up run.
     */
    public void push(int card, boolean faceUp) {
        size++;
        cards[size - 1] = card;
        if (!faceUp)
            faceUpFrom = size;
    }

    void pushAndDraw(Graphics g, int card, boolean faceUp) {
        push(card, faceUp);
        drawTop(g);
    }

    int popAndDraw(Graphics g) {
        if (size == 0)
            return -1;
        int result = cards[size - 1];
        // Paints the back image over the departing card before it is removed; the new top is drawn
        // afterwards.
        drawCard(g, false, size - 1);
        size--;
        cards[size] = -1;
        // Keeps faceUpFrom at most size, so getFaceUpCount never goes negative. A new top below
        // faceUpFrom is then drawn as a back.
        if (faceUpFrom > size)
            faceUpFrom = size;
        drawTop(g);
        return result;
    }

    public int getSize() {
        return size;
    }

    /**
     * Changes only the count; array entries and faceUpFrom must be set to match by the caller.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public int getFaceUpCount() {
        return size - faceUpFrom;
    }

    public int getFaceUpFrom() {
        return faceUpFrom;
    }

    public void setFaceUpFrom(int faceUpFrom) {
        this.faceUpFrom = faceUpFrom;
    }

    public int getCard(int index) {
        return cards[index];
    }

    public void setCard(int index, int card) {
        cards[index] = card;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    int getLayoutType() {
        return layoutType;
    }

    void drawCard(Graphics g, boolean faceUp, int pos) {
        // Passing 52 selects the back cell, so a hidden card's value is never drawn.
        if (pos < faceUpFrom || !faceUp)
            game.drawCardSlot(g, faceUp, getX(), cardY(pos), 52, layoutType, pos);
        else
            game.drawCardSlot(g, faceUp, getX(), cardY(pos), cards[pos], layoutType, pos);
    }

    void drawEmptySlot(Graphics g, Image buffer) {
        g.setColor(0, 128, 0);
        g.fillRect(x, 0, 16, buffer.getHeight());
    }

    void drawTop(Graphics g) {
        // An empty pile draws a back at index 0's position.
        if (isEmpty())
            drawCard(g, false, 0);
        else
            drawCard(g, true, size - 1);
    }

    public void draw(Graphics g) {
        if (isEmpty()) {
            drawCard(g, false, 0);
        } else {
            if (column < 10) {
                for (int i = 0; i < size; i++)
                    drawCard(g, true, i);
            } else if (column == 10) {
                // Column 10 draws every tenth card, one per group.
                for (int i = 0; i < size; i += 10)
                    drawCard(g, true, i);
            } else {
                // Draws every 13th card, then the last group in full. For size 30 that is 0, 13
                // and 26, then 26 to 29.
                int i = 0;
                for (; i < size; i += 13)
                    drawCard(g, true, i);
                for (i -= 13; i < size; i++)
                    drawCard(g, true, i);
            }
        }
    }

    /**
     * Also true for an empty pile.
     */
    public boolean allFaceDown() {
        return size <= faceUpFrom;
    }

}
