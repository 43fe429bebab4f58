/*
 * Plays a two-suit game on the file-backed store, deals one row, sets the volume, then leaves the
 * MIDlet. A new MIDlet must come back with the same piles, score, volume and difficulty, and with
 * text 4 on top of its menu.
 */
package com.valnezo.spidersolitaire;

import static com.valnezo.spidersolitaire.Player.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class SaveTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void backSavesTheGameAndTheNextStartContinuesIt() throws Exception {
        // Pointing user.home at a fresh temporary folder gives the "file" store an empty place for
        // this test alone.
        System.setProperty("user.home", home.getRoot().getPath());
        toMenu("file");
        choose(Strings.getText(1));
        choose(Strings.getText(30));
        // Text 32 is the level read back later as difficulty 2.
        choose(Strings.getText(32));
        back();
        newGame();
        press(Canvas.KEY_NUM3);
        waitFor(() -> board().stock.getSize() == 40 && settled());
        press(SOFT);
        choose(Strings.getText(1));
        choose(Strings.getText(9));
        choose(Strings.getText(19));
        waitFor(() -> shown() instanceof MenuScreen);
        // Snapshot of all twelve piles, taken after the deal has settled, to compare with the
        // restarted board.
        int[][] piles = new int[12][];
        for (int i = 0; i < 12; i++)
            piles[i] = cards(board().piles[i]);
        Object first = midlet;
        // Back from the main menu ends the MIDlet. The wait lasts until the emulator no longer
        // reports the first one.
        back();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);

        toMenu("file");
        assertNotSame(first, midlet);
        assertEquals(Strings.getText(4), menu().getString(0));
        for (int i = 0; i < 12; i++)
            assertArrayEquals(piles[i], cards(board().piles[i]));
        // Dealing a row costs nothing, so the saved score is still 500.
        assertEquals(500, board().score);
        assertEquals(255, board().getVolume());
        assertEquals(2, board().getDifficulty());
        choose(Strings.getText(4));
        waitFor(() -> shown() == board());
        // Resuming shows the loaded board itself, not a new deal.
        assertArrayEquals(piles[3], cards(board().piles[3]));
    }

}
