/*
 * Tests call start first, which sets the static midlet that shown, serially and the menu helpers
 * all read. waitFor polls a condition, and serially hands work to the event thread and blocks
 * until it ends.
 */
package com.valnezo.spidersolitaire;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a part's MIDlet the way the host does and uses its screens as a person would, each step
 * on the host's event thread.
 */
public class Host {

    /**
     * Key code that a full-screen canvas receives for a soft key.
     */
    public static final int SOFT = -6;

    public static MIDlet midlet;

    /** Starts the MIDlet with its record store in memory, or in files under user.home. */
    public static void start(String rms) throws Exception {
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
                "com.valnezo.spidersolitaire.Solitaire" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // Returns only once a screen is current, so later helpers never see null.
        waitFor(() -> shown() != null);
    }

    public static Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 30 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static void serially(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                // In finally so that the caller is released even if r throws.
                done.countDown();
            }
        });
        done.await();
    }

    /** The colour of one pixel of an image, as 0xRRGGBB. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    public static void choose(String item) throws InterruptedException {
        waitFor(() -> shown() instanceof List);
        List list = (List) shown();
        int index = -1;
        // There is no break, so with duplicate items the last one is chosen.
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(item))
                index = i;
        assertTrue(item + " is on the menu", index >= 0);
        // Copied into an effectively final local for the lambda.
        int chosen = index;
        serially(() -> {
            // Selects the item first, then sends SELECT_COMMAND as the list's own listener would
            // receive it, so the list itself must implement CommandListener.
            list.setSelectedIndex(chosen, true);
            ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
        });
    }

    public static void back() throws Exception {
        // Waits for alerts to close so that the back command goes to the screen beneath.
        waitFor(() -> !(shown() instanceof Alert));
        Displayable screen = shown();
        // getDeclaredField sees only the screen's own class, so backCommand must be declared there
        // and not in a superclass.
        Field field = screen.getClass().getDeclaredField("backCommand");
        field.setAccessible(true);
        Command back = (Command) field.get(screen);
        serially(() -> ((CommandListener) screen).commandAction(back, screen));
    }

}
