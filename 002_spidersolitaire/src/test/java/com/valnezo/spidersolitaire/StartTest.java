/*
 * Checks the splash and the first menu with the record store in memory: the splash screen stays
 * through a key press and lasts at least 3.5 seconds, then the main menu lists four items.
 */
package com.valnezo.spidersolitaire;

import static com.valnezo.spidersolitaire.Player.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashInTwoStagesThenTheMainMenu() throws Exception {
        long started = System.currentTimeMillis();
        start("memory");
        SplashCanvas splash = (SplashCanvas) shown();
        pressSplash();
        assertSame(splash, shown());
        waitFor(() -> shown() instanceof MainMenu);
        // Counted from before start, so the time includes the startup.
        assertTrue(System.currentTimeMillis() - started >= 3500);
        MainMenu menu = menu();
        assertEquals(4, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("Options", menu.getString(1));
        assertEquals("Instructions", menu.getString(2));
        assertEquals("About", menu.getString(3));
    }

}
