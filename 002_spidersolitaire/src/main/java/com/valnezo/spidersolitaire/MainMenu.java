/*
 * Drives every menu screen by reusing one implicit List. menuState records which screen is showing
 * (0 main, 2 options, 1 sound, 3 difficulty), and setItems swaps the title and entries.
 * commandAction dispatches on that state: a selection acts on the BoardCanvas or the app's board
 * and moves to another state. Back returns one level, or from the main menu saves and exits. A
 * Continue row sits at the top of the main menu while the game reports itself paused.
 */
package com.valnezo.spidersolitaire;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
  
  private int menuState = 0;
  /**
   * List row of the level when the difficulty screen opened; it is compared after a choice to see
   * whether the level changed.
   */
  private int savedDifficulty;
  
  private Solitaire app = null;
  
  private BoardCanvas game = null;
  private Command backCommand = new Command("Back", Command.BACK, 2);
  private Alert alert;
  
  private List list = null;
  
  public MainMenu(Solitaire _app) {
    super("Main Menu", List.IMPLICIT);
    addCommand(backCommand);
    setCommandListener(this);
    
    app = _app;
    
    showMainMenu();

    // The menu entries are built before the board exists. A saved game is then loaded into the
    // board, and only if that succeeds is Continue considered.
    game = new BoardCanvas(app, this);
    if ( app.hasSavedGame() ) {
      if ( app.loadGame() )
        updateContinueItem();
    }
    
  }
  
  public void updateContinueItem() {
    // Checking the first entry's text stops Continue from being inserted twice or deleted when it
    // is absent.
    if ( game.isPaused() && 
        !getString(0).equals(LocalizedStrings.getString(4)) ) {
          insert(0, LocalizedStrings.getString(4), null);
          setSelectedIndex(0, true);
    } else if ( !game.isPaused() &&
        getString(0).equals(LocalizedStrings.getString(4)) ) {
          delete(0);
    }
  }
  
  public void commandAction(Command c, Displayable d) {
    
    if ( menuState == 0 ) {

      if ( c == backCommand ) {
        app.saveGame();
        app.notifyDestroyed();
      } else {
        List itemlist = (List)d;
        
        // With Continue present the list has 5 rows that map directly to cases; with 4 rows each
        // index shifts by 1, so case 0 is reachable only through Continue. For example, without
        // Continue, About at index 3 becomes case 4.
        int offset = (this.size() == 5) ? 0 : 1;
      
        switch (itemlist.getSelectedIndex()+ offset) {
          case 0:
            game.resetRound();
            app.showScreen(game);
            break;
          case 1:            
            app.showScreen(game);
            game.dealCards();
            break;
          case 2:
            showOptions();
            break;
          case 3:
            app.showScreen(new TextScreen(LocalizedStrings.getString(2), LocalizedStrings.getString(28), app, this));
            break;
          case 4:
            app.showScreen(new TextScreen(LocalizedStrings.getString(3), LocalizedStrings.getString(29), app, this));
            break;
        }
      }
    } else if ( menuState == 2 ) {
      
      if ( c == backCommand ) {
        showMainMenu();
        updateContinueItem();
      } else {
        List itemlist = (List)d;
        switch (itemlist.getSelectedIndex()) {
          case 0:
            showDifficulty();
            break;
          case 1:
            showSoundMenu();
            break;
        }
      }
      
    } else if ( menuState == 1 ) {
      
      if ( c == backCommand) {
        showOptions();
      } else {
        List itemlist = (List)d;
        int item = itemlist.getSelectedIndex();
        switch (item) {
          case 0:
            app.board.setVolume(0);
            break;
          case 1:
            app.board.setVolume(64);
            break;
          case 2:
            app.board.setVolume(128);
            break;
          case 3:
            app.board.setVolume(255);
            break;
        }
        // Keys 16-19 are the names of the four volumes, in the same order as the rows. The alert
        // shows for 1000 ms and then returns to this list.
        alert = new Alert("", LocalizedStrings.getString(16+item) , null, AlertType.CONFIRMATION );
        alert.setTimeout( 1000 );
        app.showAlert(alert, this);
        
        // Unlike Back, a volume choice returns straight to the main menu.
        showMainMenu();
        updateContinueItem();
        
      }
      
    } else if ( menuState == 3) {
      
      if ( c == backCommand) {
        showOptions();
      } else {
        List itemlist = (List)d;
        int item = itemlist.getSelectedIndex();
        switch (item) {
          case 0:
            // The level is the row index plus one, the inverse of savedDifficulty.
            app.board.setLevel(1);
            break;
          case 1:
            app.board.setLevel(2);
            break;
        }
        // Only a changed level un-pauses the board; picking the current level leaves a paused game
        // as it was.
        if ( item != savedDifficulty )
          app.board.setPaused(false);
        alert = new Alert("", LocalizedStrings.getString(31+item) , null, AlertType.CONFIRMATION );
        alert.setTimeout( 1000 );
        app.showAlert(alert, this);

        showOptions();
      }
    }
    
  }
  
  private void showMainMenu() {
    menuState = 0;
    
    String[] items = new String[4];

    items[0] = LocalizedStrings.getString(0);
    items[1] = LocalizedStrings.getString(1);
    items[2] = LocalizedStrings.getString(2);
    items[3] = LocalizedStrings.getString(3);
    
    setItems("Main Menu", items);
  }
  
  private void showOptions() {
    menuState = 2;
    String[] items = new String[2];
    items[0] = LocalizedStrings.getString(30);
    items[1] = LocalizedStrings.getString(9);
    setItems("Options",items);
  }

  private void showDifficulty() {
    menuState = 3;
    String[] items = new String[2];
    items[0] = LocalizedStrings.getString(31);
    items[1] = LocalizedStrings.getString(32);
    setItems("Difficulty level",items);
    // Level 1 or 2 becomes row 0 or 1.
    savedDifficulty = app.board.getLevel()-1;
    System.out.println("oldDifficultySelect" + savedDifficulty);
    setSelectedIndex(savedDifficulty,true);
  }
  
  private void showSoundMenu() {
    menuState = 1;
    String[] items = new String[4];

    items[0] = LocalizedStrings.getString(16);
    items[1] = LocalizedStrings.getString(17);
    items[2] = LocalizedStrings.getString(18);
    items[3] = LocalizedStrings.getString(19);
    
    setItems("Sound",items);
    // Any volume other than these four leaves the list's default selection.
    switch (app.board.getVolume()) {
      case 0:
        setSelectedIndex(0, true);
        break;
      case 64:
        setSelectedIndex(1, true);
        break;
      case 128:
        setSelectedIndex(2, true);
        break;
      case 255:
        setSelectedIndex(3, true);
        break;
    }
  }
  
  private void setItems(String title, String[] items) {
    setTitle(title);
    
    // Deleting index 0 until the list is empty clears it whatever the previous screen's length.
    while (this.size() > 0) {
        this.delete(0);
    }
    
    for (int i = 0; i < items.length; i++) {
      append(items[i], null);
    }
  }

}
