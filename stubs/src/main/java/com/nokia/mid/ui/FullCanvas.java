/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that asks the
 * host for full-screen mode, so that getWidth() and getHeight() are the whole screen and the soft
 * keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

}
