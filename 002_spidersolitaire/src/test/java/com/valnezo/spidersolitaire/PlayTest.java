/*
 * Plays single-suit games through key presses, laying columns by hand for each case. It checks the
 * deal, the cursor, pick-up and drop rules, dealing from the stock, a completed run and the win.
 * Rank is the card number modulo 13, so 51 is a King and 39 the Ace of its suit. The score starts
 * at 500, loses one per move and gains 100 per completed run.
 */
package com.valnezo.spidersolitaire;

import static com.valnezo.spidersolitaire.Player.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void startUp() throws Exception {
        toMenu();
    }

    @Test
    public void newGameDealsFortyFourCardsDownThenARowFromTheStock() throws Exception {
        leave();
        choose(LocalizedStrings.getString(0));
        BoardCanvas b = board();
        // The first wait catches the 44 face-down cards out (6 on column 0, 4 on column 9); the
        // second waits for the face-up row.
        waitFor(() -> b.piles[0].size() == 6 && b.piles[9].size() == 4);
        waitFor(() -> b.stock.size() == 50 && settled());
        int[] count = new int[52];
        for (int i = 0; i < 12; i++) {
            for (int card : cards(b.piles[i]))
                count[card]++;
            if (i < 10) {
                // Columns 0 to 3 end with six cards, the rest with five, each with one movable
                // card, and 50 cards stay in the stock.
                assertEquals(i < 4 ? 6 : 5, b.piles[i].size());
                assertEquals(1, b.piles[i].getMovableCount());
            }
        }
        for (int card = 0; card < 52; card++)
            assertEquals(card >= 39 ? 8 : 0, count[card]);
        assertEquals(500, b.score);
        // Painting into an off-screen image lets single pixels be checked: a face-down card, the
        // face-up top card and the cursor.
        Image screen = Image.createImage(b.getWidth(), b.getHeight());
        serially(() -> b.paint(screen.getGraphics()));
        CardPile pile = b.piles[0];
        assertEquals(0x0000a0, pixel(screen, pile.getBaseX() + 5, pile.getCardY(0) + 1));
        assertEquals(0xffffff, pixel(screen, pile.getBaseX() + 5, pile.getCardY(pile.size() - 1) + 12));
        assertEquals(0xffff00, pixel(screen, b.cursorX + 5, b.cursorY + 3));
    }

    @Test
    public void arrowsWalkColumnsAndTheFaceUpCards() throws Exception {
        BoardCanvas b = newGame();
        // Column 2 has 30, 17, 16, 15 face up. Only 17, 16, 15 make a same-suit descending run,
        // since 30 is also rank 4.
        lay(2, 2, 7, 8, 30, 17, 16, 15);
        to(2);
        CardPile pile = b.piles[2];
        assertEquals(pile.getBaseX() + 6, b.cursorX);
        // The cursor lands on the run's first card, index 3. UP stops at index 2, the first
        // face-up card.
        assertEquals(pile.getCardY(3) + 4, b.cursorY);
        press(Canvas.DOWN);
        assertEquals(pile.getCardY(4) + 4, b.cursorY);
        press(Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP);
        assertEquals(pile.getCardY(2) + 4, b.cursorY);
        press(Canvas.RIGHT);
        serially(() -> b.keyRepeated(b.getKeyCode(Canvas.LEFT)));
        assertEquals(pile.getCardY(2) + 4, b.cursorY);
        // Ten RIGHT presses pass the last column and leave the cursor on the stock's top card.
        for (int i = 0; i < 10; i++)
            press(Canvas.RIGHT);
        assertEquals(b.stock.getBaseX() + 6, b.cursorX);
        assertEquals(b.stock.getTopCardY() + 4, b.cursorY);
    }

    @Test
    public void aRunDropsOnOneRankHigherForAPointAndSlidesBackOtherwise() throws Exception {
        BoardCanvas b = newGame();
        // Queen and Jack (24, 23) over a face-down 7; a King (51) on column 2 and a Jack (10) on
        // column 3.
        lay(1, 1, 7, 24, 23);
        lay(2, 0, 51);
        lay(3, 0, 10);
        to(1);
        // FIRE picks up as key 5 does; press sends it through getKeyCode as a game action.
        press(Canvas.FIRE);
        assertTrue(b.dragging);
        press(Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
        // On the King the drop is accepted: the 7 turns up and the score falls to 499.
        assertArrayEquals(new int[] { 51, 24, 23 }, cards(b.piles[2]));
        assertArrayEquals(new int[] { 7 }, cards(b.piles[1]));
        assertEquals(1, b.piles[1].getMovableCount());
        assertEquals(499, b.score);

        // Moving the run onto the Jack is refused: it slides back to column 2 and the score stays
        // 499.
        to(2);
        press(Canvas.KEY_NUM5);
        assertTrue(b.dragging);
        press(Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
        assertFalse(b.dragging);
        assertArrayEquals(new int[] { 51, 24, 23 }, cards(b.piles[2]));
        assertArrayEquals(new int[] { 10 }, cards(b.piles[3]));
        assertEquals(499, b.score);
    }

    @Test
    public void onlyASameSuitRunDescendingToTheTopIsPickedUp() throws Exception {
        BoardCanvas b = newGame();
        lay(1, 0, 30, 16, 15);
        lay(2, 0, 18, 16);
        lay(3, 0, 43);
        to(2);
        // UP moves to a card whose cards above break the rules (30 is of another suit; 18 to 16
        // skips a rank), so nothing is picked up.
        press(Canvas.UP, Canvas.KEY_NUM5);
        assertFalse(b.dragging);
        to(1);
        press(Canvas.UP, Canvas.KEY_NUM5);
        assertFalse(b.dragging);
        // DOWN returns to 16, and its run drops on 43, a rank higher of another suit.
        press(Canvas.DOWN, Canvas.KEY_NUM5, Canvas.RIGHT, Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
        assertArrayEquals(new int[] { 43, 16, 15 }, cards(b.piles[3]));
        // An empty column takes the run as well.
        lay(4, 0);
        to(3);
        press(Canvas.KEY_NUM5, Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
        assertArrayEquals(new int[] { 16, 15 }, cards(b.piles[4]));
    }

    @Test
    public void keyThreeOrKeyFiveOnTheStockDealsARow() throws Exception {
        BoardCanvas b = newGame();
        int[] stock = cards(b.stock);
        press(Canvas.KEY_NUM3);
        waitFor(() -> b.stock.size() == 40 && settled());
        for (int i = 0; i < 10; i++) {
            // Key 3 deals stock[49] down to stock[40] onto columns 0 to 9, leaving two movable
            // cards on each.
            assertEquals(stock[49 - i], b.piles[i].getTopCard());
            assertEquals(2, b.piles[i].getMovableCount());
        }
        // With the cursor on the stock, key 5 deals the next row.
        to(10);
        press(Canvas.KEY_NUM5);
        waitFor(() -> b.stock.size() == 30 && settled());
    }

    @Test
    public void noDealWhileAColumnOrTheStockIsEmpty() throws Exception {
        BoardCanvas b = newGame();
        // An empty column blocks the deal. The sleep gives a deal time to start before settling is
        // awaited.
        lay(4, 0);
        press(Canvas.KEY_NUM3);
        Thread.sleep(500);
        waitFor(Player::settled);
        assertEquals(50, b.stock.size());
        // With column 4 refilled, emptying pile 10 blocks it instead, so columns 4 and 0 keep one
        // card and six.
        lay(4, 0, 5);
        lay(10, 0);
        press(Canvas.KEY_NUM3);
        Thread.sleep(500);
        waitFor(Player::settled);
        assertEquals(1, b.piles[4].size());
        assertEquals(6, b.piles[0].size());
    }

    @Test
    public void aKingToAceRunGoesToTheFoundationForAHundred() throws Exception {
        BoardCanvas b = newGame();
        // King to 2 of one suit (25 down to 14) on column 3, and its Ace 13 on column 4, each over
        // a face-down card.
        lay(3, 1, 5, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14);
        lay(4, 1, 6, 13);
        to(4);
        press(Canvas.KEY_NUM5);
        to(3);
        press(Canvas.KEY_NUM5);
        // Dropping the Ace completes the run, which moves to the foundation Ace first: 500 - 1 +
        // 100 = 599.
        waitFor(() -> b.foundation.size() == 13 && settled());
        assertArrayEquals(new int[] { 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 }, cards(b.foundation));
        assertEquals(599, b.score);
        assertEquals(1, b.piles[3].getMovableCount());
        assertEquals(1, b.piles[4].getMovableCount());
    }

    @Test
    public void aFullFoundationShowsTheWinAndAnyKeyStartsANewGame() throws Exception {
        BoardCanvas b = newGame();
        // win() leaves the foundation full at 104 and the score at 599. Key 0 then starts a new
        // game at 500 with an empty foundation.
        win();
        assertEquals(104, b.foundation.size());
        assertEquals(599, b.score);
        press(Canvas.KEY_NUM0);
        waitFor(() -> b.dealAllowed && b.stock.size() == 50 && settled());
        assertEquals(0, b.foundation.size());
        assertEquals(500, b.score);
    }

}
