package com.valnezo.spidersolitaire;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {
  
  private Solitaire app = null;
  private MainMenu menu = null;
  
  private Timer timer = null;
  private Image splashImage;
  
  private int stage = 0;
  
  public SplashCanvas(Solitaire a) {
    app = a;
    try {
      splashImage = Image.createImage("/splashes_s40.png");
    } catch (Exception e) { }
    startTimer();
  }
  
  protected void paint(Graphics g) {
    // The image holds the stages side by side, each one screen wide. The stage number shifts it
    // left by whole widths. A paint asked for before stage 2 can arrive after the image is
    // released.
    if ( splashImage != null )
      g.drawImage(splashImage, -stage*getWidth(), 0, Graphics.TOP|Graphics.LEFT);
  }
  
  protected void keyPressed(int keyCode) {
    // A key press and the timer both advance. After stage 2 the menu has taken over, so keys are
    // ignored.
    if ( stage < 2 )
      advance();
  }
  
  private void startTimer() {
    TimerTask splashTask = new TimerTask() {
       public void run() {
         advance();
       }
    };
    
    timer = new Timer();
    // First step after 3.5 s, then every 3.5 s.
    timer.schedule(splashTask, 3500, 3500);
  }
  
  private synchronized void advance() {
    // The timer thread and a key press can both get here at stage 2; only the first one ends it.
    if ( stage >= 2 )
      return;
    stage++;
    // Stage 2 ends the splash. The timer and image are released before the menu, which loads any
    // saved game, is built.
    if ( stage >= 2 ) {
      timer.cancel();
      timer = null;
      splashImage = null;
      app.splash = null;
      System.gc();
      menu = new MainMenu(app);
      app.showScreen(menu);
      
    } else {
      this.repaint();
    }
  }
}
