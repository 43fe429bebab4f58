/*
 * Drives the main menu and its settings from one MIDlet started once for the whole class, so every
 * test first leaves the board or starts a new game. It covers leaving the board while a deal is
 * still running, the resume entry coming and going with the difficulty, the volume choice with its
 * alert, and the two text screens.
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
        SolitaireCanvas b = newGame();
        // Key 3 starts a deal, so right after SOFT the board is still shown. The menu comes up
        // only once the dealt row has landed, which is why the stock reads 40: 50 less a row of
        // ten.
        press(Canvas.KEY_NUM3, SOFT);
        assertSame(b, shown());
        waitFor(() -> shown() instanceof MenuScreen);
        assertEquals(40, b.stock.getSize());
        assertEquals(5, menu().size());
        assertEquals("继续", menu().getString(0));
        // Column 6 is copied before resuming so the test can prove the same board came back rather
        // than a fresh deal.
        int[] column = cards(b.piles[6]);
        choose("继续");
        waitFor(() -> shown() == b);
        assertArrayEquals(column, cards(b.piles[6]));
        assertEquals(40, b.stock.getSize());
    }

    @Test
    public void anotherDifficultyDropsContinueAndDealsTwoSuits() throws Exception {
        newGame();
        leave();
        assertEquals(5, menu().size());
        choose(Strings.getText(1));
        // Text 30 opens a two-entry list whose highlighted entry is the current level, index 0 at
        // this point.
        choose(Strings.getText(30));
        assertEquals(2, menu().size());
        assertEquals(0, menu().getSelectedIndex());
        // Picking the other level confirms it with an alert showing that level's own text. Going
        // back then shows a main menu of four entries, with the resume entry gone.
        choose(Strings.getText(32));
        waitFor(() -> shown() instanceof Alert);
        assertEquals(Strings.getText(32), ((Alert) shown()).getString());
        waitFor(() -> shown() instanceof MenuScreen);
        assertEquals(Strings.getText(30), menu().getString(0));
        back();
        assertEquals(4, menu().size());
        SolitaireCanvas b = newGame();
        int[] count = new int[52];
        // Counting all twelve piles covers every card. With two suits the 104 cards spread over
        // numbers 26 to 51, four of each.
        for (int i = 0; i < 12; i++)
            for (int card : cards(b.piles[i]))
                count[card]++;
        for (int card = 0; card < 52; card++)
            assertEquals(card >= 26 ? 4 : 0, count[card]);
        leave();
        choose(Strings.getText(1));
        choose(Strings.getText(30));
        // The level chosen earlier is now the highlighted one, so choosing text 32 again changes
        // nothing, and text 4 stays first in the main menu.
        assertEquals(1, menu().getSelectedIndex());
        choose(Strings.getText(32));
        waitFor(() -> shown() instanceof MenuScreen);
        back();
        assertEquals(Strings.getText(4), menu().getString(0));
    }

    @Test
    public void aVolumeIsChosenFromFourAndConfirmed() throws Exception {
        leave();
        choose(Strings.getText(1));
        choose(Strings.getText(9));
        assertEquals(4, menu().size());
        // The volume list opens on index 2. Choosing text 19 sets the board volume to 255 at once,
        // before the alert is shown.
        assertEquals(2, menu().getSelectedIndex());
        choose(Strings.getText(19));
        assertEquals(255, board().getVolume());
        waitFor(() -> shown() instanceof Alert);
        assertEquals(Strings.getText(19), ((Alert) shown()).getString());
        waitFor(() -> shown() instanceof MenuScreen);
        assertEquals(Strings.getText(3), menu().getString(menu().size() - 1));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception {
        leave();
        for (int text = 28; text <= 29; text++) {
            // Texts 28 and 29 go with menu entries 2 and 3, so text minus 26 picks the entry whose
            // form is then checked for its title and first item.
            choose(Strings.getText(text - 26));
            waitFor(() -> shown() instanceof Form);
            Form form = (Form) shown();
            assertEquals(Strings.getText(text - 26), form.getTitle());
            assertEquals(Strings.getText(text), ((StringItem) form.get(0)).getText());
            back();
            waitFor(() -> shown() instanceof MenuScreen);
        }
    }

}
