/*
 * A form with a title and one block of text. Back shows the screen handed to the constructor and
 * then clears the app's textScreen field, so the form can be collected.
 */
package com.valnezo.spidersolitaire;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows one block of text. Back returns to the screen given at construction.
 */
public class TextScreen extends Form implements CommandListener {
  
  private Command backCommand = new Command("Back", Command.BACK, 2);
  
  private Solitaire app = null;
  
  /**
   * The screen Back returns to; it is fixed at construction.
   */
  private Displayable previous = null;
  
  public TextScreen(String title, String text, Solitaire _app, Displayable _previous) {
    super(title);
    app = _app;
    previous = _previous;
    addCommand(backCommand);
    setCommandListener(this);
    append(text);
  }
  
  public void commandAction(Command c, Displayable d) {
    if ( c == backCommand ) {
      app.showScreen(previous);
      // The shared reference is dropped before asking for a collection, so the screen can go.
      app.textScreen = null;
      System.gc();
    }
  }
  
}
