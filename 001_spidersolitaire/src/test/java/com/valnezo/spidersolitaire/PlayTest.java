/*
 * Plays single-suit games through key presses, laying columns by hand to set up each case, and
 * checks the deal, the cursor, picking up and dropping runs, dealing from the stock, completed
 * runs and the win. Cards are numbers 0 to 51 whose rank is the number modulo 13, so 51 is a King
 * and 39 the Ace of the same suit. The score starts at 500, loses one per move and gains 100 per
 * completed run. All tests share one MIDlet, and each begins with a new game.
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
        choose(Strings.getText(0));
        SolitaireCanvas b = board();
        // The first wait catches the deal part way, when all 44 face-down cards are out. The
        // second waits for the face-up row taken from the stock.
        waitFor(() -> b.piles[0].getSize() == 6 && b.piles[9].getSize() == 4);
        waitFor(() -> b.stock.getSize() == 50 && settled());
        int[] count = new int[52];
        for (int i = 0; i < 12; i++) {
            for (int card : cards(b.piles[i]))
                count[card]++;
            if (i < 10) {
                // Columns 0 to 3 hold five face-down cards and 4 to 9 hold four, 44 in all, each
                // topped by one face-up card; 50 of the 104 cards stay in the stock.
                assertEquals(i < 4 ? 6 : 5, b.piles[i].getSize());
                assertEquals(1, b.piles[i].getFaceUpCount());
            }
        }
        for (int card = 0; card < 52; card++)
            assertEquals(card >= 39 ? 8 : 0, count[card]);
        assertEquals(500, b.score);
        // Painting into an off-screen image lets single pixels be read: column 0's bottom card,
        // its face-up top card and the cursor are each checked for one colour.
        Image screen = Image.createImage(b.getWidth(), b.getHeight());
        serially(() -> b.paint(screen.getGraphics()));
        CardStack pile = b.piles[0];
        assertEquals(0x0000a0, pixel(screen, pile.getX() + 5, pile.cardY(0) + 1));
        assertEquals(0xffffff, pixel(screen, pile.getX() + 5, pile.cardY(pile.getSize() - 1) + 12));
        assertEquals(0xffff00, pixel(screen, b.cursorX + 6, b.cursorY + 5));
    }

    @Test
    public void arrowsWalkColumnsAndTheFaceUpCards() throws Exception {
        SolitaireCanvas b = newGame();
        // Column 2 gets 7 and 8 face down under 30, 17, 16, 15. Only 17, 16, 15 share a suit and
        // descend (ranks 4, 3, 2), and 30 is also rank 4, so it breaks the run.
        lay(2, 2, 7, 8, 30, 17, 16, 15);
        to(2);
        CardStack pile = b.piles[2];
        assertEquals(pile.getX() + 8, b.cursorX);
        // Arriving on a column puts the cursor on the first card of the movable run, index 3 here.
        // DOWN goes one card further, and UP stops at index 2, the first face-up card, however
        // often it is pressed.
        assertEquals(pile.cardY(3) + 6, b.cursorY);
        press(Canvas.DOWN);
        assertEquals(pile.cardY(4) + 6, b.cursorY);
        press(Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP);
        assertEquals(pile.cardY(2) + 6, b.cursorY);
        press(Canvas.RIGHT);
        serially(() -> b.keyRepeated(b.getKeyCode(Canvas.LEFT)));
        assertEquals(pile.cardY(2) + 6, b.cursorY);
        // Ten RIGHT presses are more than enough to pass the last column; the cursor ends on the
        // stock's top card.
        for (int i = 0; i < 10; i++)
            press(Canvas.RIGHT);
        assertEquals(b.stock.getX() + 8, b.cursorX);
        assertEquals(b.stock.cardY(b.stock.getSize() - 1) + 6, b.cursorY);
    }

    @Test
    public void aRunDropsOnOneRankHigherForAPointAndGoesBackOtherwise() throws Exception {
        SolitaireCanvas b = newGame();
        // Queen and Jack (24, 23) lie face up on a face-down 7. Column 2 holds the King 51 and
        // column 3 the Jack 10.
        lay(1, 1, 7, 24, 23);
        lay(2, 0, 51);
        lay(3, 0, 10);
        to(1);
        press(Canvas.KEY_NUM5);
        assertTrue(b.dragging);
        // Queen and Jack on a King is one rank lower, so the drop is accepted: the 7 left behind
        // turns face up and the score falls to 499.
        press(Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
        assertArrayEquals(new int[] { 51, 24, 23 }, cards(b.piles[2]));
        assertArrayEquals(new int[] { 7 }, cards(b.piles[1]));
        assertEquals(1, b.piles[1].getFaceUpCount());
        assertEquals(499, b.score);

        // Moving the same run onto the Jack on column 3 is refused: the run ends back on column 2,
        // the drag ends and the score stays 499.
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
        SolitaireCanvas b = newGame();
        // Column 1's 30, 16, 15 descend by rank, but 30 is of another suit. Column 2's 18 over 16
        // skips a rank (5 to 3).
        lay(1, 0, 30, 16, 15);
        lay(2, 0, 18, 16);
        lay(3, 0, 43);
        to(2);
        // UP puts the cursor on a card whose cards above break the rules, so key 5 picks nothing
        // up on either column.
        press(Canvas.UP, Canvas.KEY_NUM5);
        assertFalse(b.dragging);
        to(1);
        press(Canvas.UP, Canvas.KEY_NUM5);
        assertFalse(b.dragging);
        // DOWN returns to 16, and its run 16, 15 goes two columns right onto 43: a rank higher,
        // another suit, and accepted.
        press(Canvas.DOWN, Canvas.KEY_NUM5, Canvas.RIGHT, Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
        assertArrayEquals(new int[] { 43, 16, 15 }, cards(b.piles[3]));
        // An empty column takes the same run as well.
        lay(4, 0);
        to(3);
        press(Canvas.KEY_NUM5, Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
        assertArrayEquals(new int[] { 16, 15 }, cards(b.piles[4]));
    }

    @Test
    public void keyThreeOrKeyFiveOnTheStockDealsARow() throws Exception {
        SolitaireCanvas b = newGame();
        // Key 3 deals stock[49] down to stock[40], one to each column from 0 to 9, face up on the
        // card that was there, so each column ends with two face-up cards.
        int[] stock = cards(b.stock);
        press(Canvas.KEY_NUM3);
        waitFor(() -> b.stock.getSize() == 40 && settled());
        for (int i = 0; i < 10; i++) {
            assertEquals(stock[49 - i], b.piles[i].peekTopCard());
            assertEquals(2, b.piles[i].getFaceUpCount());
        }
        // With the cursor on the stock, key 5 deals the next row.
        to(10);
        press(Canvas.KEY_NUM5);
        waitFor(() -> b.stock.getSize() == 30 && settled());
    }

    @Test
    public void noDealWhileAColumnOrTheStockIsEmpty() throws Exception {
        SolitaireCanvas b = newGame();
        // With column 4 empty, key 3 must not deal. The sleep gives a deal time to start before
        // settling is awaited.
        lay(4, 0);
        press(Canvas.KEY_NUM3);
        Thread.sleep(500);
        waitFor(Player::settled);
        assertEquals(50, b.stock.getSize());
        // Refilling column 4 and emptying pile 10 blocks the deal again: column 4 keeps its one
        // card and column 0 its six.
        lay(4, 0, 5);
        lay(10, 0);
        press(Canvas.KEY_NUM3);
        Thread.sleep(500);
        waitFor(Player::settled);
        assertEquals(1, b.piles[4].getSize());
        assertEquals(6, b.piles[0].getSize());
    }

    @Test
    public void aKingToAceRunGoesToTheFoundationForAHundred() throws Exception {
        SolitaireCanvas b = newGame();
        // Column 3 holds a King-to-2 run of one suit (25 down to 14) over a face-down 5. Column 4
        // holds that suit's Ace, 13, over a face-down 6.
        lay(3, 1, 5, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14);
        lay(4, 1, 6, 13);
        to(4);
        press(Canvas.KEY_NUM5);
        to(3);
        press(Canvas.KEY_NUM5);
        // Dropping the Ace completes King to Ace, which moves to the foundation with the Ace at
        // index 0. 500 less one move plus 100 gives 599, and both columns turn their hidden card
        // up.
        waitFor(() -> b.foundation.getSize() == 13 && settled());
        assertArrayEquals(new int[] { 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 }, cards(b.foundation));
        assertEquals(599, b.score);
        assertEquals(1, b.piles[3].getFaceUpCount());
        assertEquals(1, b.piles[4].getFaceUpCount());
    }

    @Test
    public void everyColumnIsCheckedForACompletedRun() throws Exception {
        SolitaireCanvas b = newGame();
        // Column 2 holds fourteen face-up cards alternating 30 and 5, which never form a run,
        // while key 1 lays the run on columns 7 and 8.
        lay(2, 0, 30, 5, 30, 5, 30, 5, 30, 5, 30, 5, 30, 5, 30, 5);
        lay(7, 0, 0);
        lay(8, 1, 2, 3);
        // Dropping the Ace 39 from column 7 onto the King-to-2 on column 8 completes a run there,
        // for 599.
        press(Canvas.KEY_NUM1);
        to(7);
        press(Canvas.KEY_NUM5);
        to(8);
        press(Canvas.KEY_NUM5);
        waitFor(() -> b.foundation.getSize() == 13 && settled());
        assertEquals(599, b.score);
    }

    @Test
    public void keyOneLaysATestRunAndRunsTheAfterMoveCheck() throws Exception {
        SolitaireCanvas b = newGame();
        // Column 5 gets two face-down cards and nothing face up. After key 1 its top card is face
        // up, which shows the after-move check ran.
        lay(5, 2, 9, 10);
        lay(7, 0, 0);
        lay(8, 1, 2, 3);
        press(Canvas.KEY_NUM1);
        waitFor(Player::settled);
        // Key 1 keeps column 8's face-down 2, replaces its face-up 3 with 51 down to 40, and puts
        // 39 on top of column 7's 0.
        assertArrayEquals(new int[] { 2, 51, 50, 49, 48, 47, 46, 45, 44, 43, 42, 41, 40 }, cards(b.piles[8]));
        assertEquals(12, b.piles[8].getFaceUpCount());
        assertArrayEquals(new int[] { 0, 39 }, cards(b.piles[7]));
        assertEquals(1, b.piles[5].getFaceUpCount());
    }

    @Test
    public void aFullFoundationShowsTheWinAndAnyKeyStartsANewGame() throws Exception {
        SolitaireCanvas b = newGame();
        // win() completes the last run with one move: 500 - 1 + 100 = 599. Any key, here 0, then
        // starts a fresh game at 500 with an empty foundation.
        win();
        assertEquals(104, b.foundation.getSize());
        assertEquals(599, b.score);
        press(Canvas.KEY_NUM0);
        waitFor(() -> b.idle && b.stock.getSize() == 50 && settled());
        assertEquals(0, b.foundation.getSize());
        assertEquals(500, b.score);
    }

}
