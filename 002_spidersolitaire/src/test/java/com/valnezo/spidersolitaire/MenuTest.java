/*
 * Drives the main menu and its settings from one MIDlet started once for the class, so each test
 * first leaves the board or starts a new game. A move is made after each new game so the menu
 * offers the resume entry, text 4. It covers leaving during a deal, resuming, changing level, the
 * volume choice and the two text screens.
 */
package com.valnezo.spidersolitaire;

import static com.valnezo.spidersolitaire.Player.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startUp() throws Exception {
        toMenu();
    }

    @Test
    public void aSoftKeyLeavesOnceNothingMovesAndContinueShowsTheBoard() throws Exception {
        BoardCanvas b = newGame();
        move();
        // Key 3 starts a deal, so the board is still shown right after SOFT. The menu follows once
        // the row has landed, leaving 40 in the stock.
        press(Canvas.KEY_NUM3, SOFT);
        assertSame(b, shown());
        waitFor(() -> shown() instanceof MainMenu);
        assertEquals(40, b.stock.size());
        assertEquals(5, menu().size());
        assertEquals("Continue", menu().getString(0));
        // Column 6 is copied so the test can prove resuming brings back the same board.
        int[] column = cards(b.piles[6]);
        choose("Continue");
        waitFor(() -> shown() == b);
        assertArrayEquals(column, cards(b.piles[6]));
        assertEquals(40, b.stock.size());
    }

    @Test
    public void anotherDifficultyDropsContinueAndDealsTwoSuits() throws Exception {
        newGame();
        move();
        leave();
        // Round one picks 31, the highlighted and current level, so text 4 is still on top for
        // round two. Round two picks 32, which changes the level, and only then does the main menu
        // drop to four entries.
        for (int level = 31; level <= 32; level++) {
            assertEquals(LocalizedStrings.getString(4), menu().getString(0));
            choose(LocalizedStrings.getString(1));
            choose(LocalizedStrings.getString(30));
            assertEquals(2, menu().size());
            assertEquals(0, menu().getSelectedIndex());
            choose(LocalizedStrings.getString(level));
            waitFor(() -> shown() instanceof Alert);
            // Each choice is confirmed by an alert with that level's own text, after which the
            // settings menu returns with text 30 first.
            assertEquals(LocalizedStrings.getString(level), ((Alert) shown()).getString());
            waitFor(() -> shown() instanceof MainMenu);
            assertEquals(LocalizedStrings.getString(30), menu().getString(0));
            back();
        }
        assertEquals(4, menu().size());
        BoardCanvas b = newGame();
        int[] count = new int[52];
        // Two suits spread 104 cards over numbers 26 to 51, four of each.
        for (int i = 0; i < 12; i++)
            for (int card : cards(b.piles[i]))
                count[card]++;
        for (int card = 0; card < 52; card++)
            assertEquals(card >= 26 ? 4 : 0, count[card]);
    }

    @Test
    public void aVolumeIsChosenFromFourAndConfirmed() throws Exception {
        leave();
        choose(LocalizedStrings.getString(1));
        choose(LocalizedStrings.getString(9));
        assertEquals(4, menu().size());
        // The volume list opens on index 2. Choosing text 19 sets 255 at once, before the alert.
        assertEquals(2, menu().getSelectedIndex());
        choose(LocalizedStrings.getString(19));
        assertEquals(255, board().getVolume());
        waitFor(() -> shown() instanceof Alert);
        assertEquals(LocalizedStrings.getString(19), ((Alert) shown()).getString());
        waitFor(() -> shown() instanceof MainMenu);
        assertEquals(LocalizedStrings.getString(3), menu().getString(menu().size() - 1));
    }

    @Test
    public void instructionsAndAboutShowTheirTextsAndBackReturns() throws Exception {
        leave();
        for (int text = 28; text <= 29; text++) {
            // Texts 28 and 29 go with menu entries 2 and 3, so text minus 26 picks the entry whose
            // form is checked.
            choose(LocalizedStrings.getString(text - 26));
            waitFor(() -> shown() instanceof Form);
            Form form = (Form) shown();
            assertEquals(LocalizedStrings.getString(text - 26), form.getTitle());
            assertEquals(LocalizedStrings.getString(text), ((StringItem) form.get(0)).getText());
            back();
            waitFor(() -> shown() instanceof MainMenu);
        }
    }

}
