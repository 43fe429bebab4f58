/*
 * Wins four games and makes a move on a file-backed store, then restarts the MIDlet. Before the
 * restart, resuming still shows a live board. After it, the resumed board is gameOver, keys 3 and
 * 5 leave the stock alone, and a new game also comes up gameOver with a 60-card stock that keys
 * and arrows do not deal from.
 */
package com.valnezo.spidersolitaire;

import static com.valnezo.spidersolitaire.Player.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class LimitTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void pastTwentyContinueAndNewGameShowTheExpiredBoardToEveryKey() throws Exception {
        // A fresh temporary home keeps the saved game to this test.
        System.setProperty("user.home", home.getRoot().getPath());
        toMenu("file");
        BoardCanvas b = newGame();
        for (int wins = 0; wins < 4; wins++) {
            win();
            press(Canvas.KEY_NUM0);
            waitFor(() -> b.dealAllowed && b.stock.size() == 50 && settled());
        }
        // The move leaves a game in progress, so the menu offers text 4 to resume it.
        move();
        leave();
        choose(LocalizedStrings.getString(4));
        waitFor(() -> shown() == b);
        assertFalse(b.gameOver);
        leave();
        Object first = midlet;
        // Back from the main menu ends the MIDlet, and the wait lasts until the emulator reports
        // another.
        back();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);

        toMenu("file");
        choose(LocalizedStrings.getString(4));
        waitFor(() -> board().gameOver);
        // Copy of the stock so the test can show that neither key deals.
        int[] stock = cards(board().stock);
        press(Canvas.KEY_NUM3, Canvas.KEY_NUM5);
        Thread.sleep(500);
        assertArrayEquals(stock, cards(board().stock));
        press(SOFT);
        choose(LocalizedStrings.getString(0));
        // A new game after the restart comes up with 60 cards in the stock.
        waitFor(() -> board().stock.size() == 60);
        press(Canvas.KEY_NUM3, Canvas.RIGHT, Canvas.KEY_NUM5);
        Thread.sleep(500);
        assertTrue(board().gameOver);
        assertEquals(60, board().stock.size());
    }

}
