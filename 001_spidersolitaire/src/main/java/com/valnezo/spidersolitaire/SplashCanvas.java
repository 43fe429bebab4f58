package com.valnezo.spidersolitaire;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash image holds both screens side by side; stage shifts it left by one screen width per
 * step.
 */
public class SplashCanvas extends FullCanvas {
    
    private Solitaire game = null;
    
    private MenuScreen menu = null;
    
    private Timer timer = null;
    
    private Image splash;
    
    private int stage = 0;
    
    public SplashCanvas(Solitaire game) {
        this.game = game;
        try {
            splash = Image.createImage("/splashes_s60.png");
        } catch (Exception e) {
        }
        // Built now so the menu, and any saved game it loads, is ready when the splash ends.
        menu = new MenuScreen(game);
        startTimer();
    }
    
    protected void paint(Graphics g) {
        // A paint asked for before the splash ended can arrive after the image is released.
        if (splash != null)
            g.drawImage(splash, -stage * getWidth(), 0, Graphics.TOP | Graphics.LEFT);
    }
    
    protected void keyPressed(int keyCode) {
        advance();
    }
    
    private void startTimer() {
        TimerTask splashTask = new TimerTask() {
            public void run() {
                advance();
            }
        };
        timer = new Timer();
        // Advances every 4 seconds; a key press also advances.
        timer.schedule(splashTask, 4000L, 4000L);
    }
    
    private synchronized void advance() {
        // The timer and a key press can both arrive after the last stage; only the first ends it.
        if (stage >= 2)
            return;
        stage++;
        // After the second screen, control passes to the menu. References are dropped so the image
        // and this canvas can be collected.
        if (stage >= 2) {
            timer.cancel();
            timer = null;
            game.setScreen(menu);
            splash = null;
            game.splash = null;
            System.gc();
        } else {
            repaint();
        }
    }
    
}
