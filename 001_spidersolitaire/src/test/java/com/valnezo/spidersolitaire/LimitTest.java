/*
 * Wins four games in a row, each restarted with key 0, then a fifth, and checks that the board
 * then expires. Choosing text 4 from the menu sets gameOver, and from then on keys, arrows and a
 * new game leave the full foundation and the 60-card stock as they are.
 */
package com.valnezo.spidersolitaire;

import static com.valnezo.spidersolitaire.Player.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LimitTest {

    @Test
    public void pastTwentyStallsContinueAndNewGameShowTheExpiredBoardToEveryKey() throws Exception {
        toMenu();
        SolitaireCanvas b = newGame();
        for (int wins = 0; wins < 4; wins++) {
            win();
            press(Canvas.KEY_NUM0);
            waitFor(() -> b.idle && b.stock.getSize() == 50 && settled());
        }
        win();
        assertFalse(b.gameOver);
        press(SOFT);
        choose(Strings.getText(4));
        waitFor(() -> b.gameOver);
        press(Canvas.KEY_NUM3, Canvas.KEY_NUM0);
        // The half-second sleep gives a key that wrongly got through time to act before the
        // foundation is read.
        Thread.sleep(500);
        assertEquals(104, b.foundation.getSize());
        press(SOFT);
        choose(Strings.getText(0));
        waitFor(() -> b.stock.getSize() == 60);
        press(Canvas.KEY_NUM3, Canvas.RIGHT, Canvas.KEY_NUM5);
        Thread.sleep(500);
        assertTrue(b.gameOver);
        assertEquals(60, b.stock.getSize());
    }

}
