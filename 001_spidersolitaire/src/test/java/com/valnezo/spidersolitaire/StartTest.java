/*
 * Starts the MIDlet and presses the splash once: the same splash stays up for its second stage,
 * which ends on its own. The menu appears no sooner than four seconds after start and holds four
 * entries.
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
        waitFor(() -> shown() instanceof MenuScreen);
        // The four seconds are counted from before start, so they cover both splash stages.
        assertTrue(System.currentTimeMillis() - started >= 4000);
        MenuScreen menu = menu();
        assertEquals(4, menu.size());
        assertEquals("新游戏", menu.getString(0));
        assertEquals("设置", menu.getString(1));
        assertEquals("帮助", menu.getString(2));
        assertEquals("关于", menu.getString(3));
    }

}
