/*
 * Plays into a game with the record store kept in files, leaves through the back command, then
 * waits for the emulator to run a new MIDlet and checks that the new start restores that game. The
 * helpers share the static midlet, so each check reads whichever MIDlet is current at that moment.
 */
package com.valnezo.spidersolitaire;

import static com.valnezo.spidersolitaire.Player.*;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class SaveTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void backSavesTheGameAndTheNextStartContinuesIt() throws Exception {
        // Set before anything starts so that the record files land in the temporary folder, which
        // the rule deletes after the test.
        System.setProperty("user.home", home.getRoot().getPath());
        toMenu("file");
        choose(LocalizedStrings.getString(1));
        choose(LocalizedStrings.getString(30));
        choose(LocalizedStrings.getString(32));
        back();
        newGame();
        move();
        press(SOFT);
        choose(LocalizedStrings.getString(1));
        choose(LocalizedStrings.getString(9));
        choose(LocalizedStrings.getString(19));
        waitFor(() -> shown() instanceof MainMenu);
        int[][] piles = new int[12][];
        for (int i = 0; i < 12; i++)
            piles[i] = cards(board().piles[i]);
        // Kept so that the wait below can tell when the emulator has replaced it with a new
        // MIDlet.
        Object first = midlet;
        back();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);

        toMenu("file");
        assertNotSame(first, midlet);
        assertEquals(LocalizedStrings.getString(4), menu().getString(0));
        for (int i = 0; i < 12; i++)
            assertArrayEquals(piles[i], cards(board().piles[i]));
        assertEquals(499, board().score);
        assertEquals(255, board().getVolume());
        assertEquals(2, board().getLevel());
        assertEquals(1, board().progress);
        choose(LocalizedStrings.getString(4));
        waitFor(() -> shown() == board());
        assertArrayEquals(piles[3], cards(board().piles[3]));
    }

}
