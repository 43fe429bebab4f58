/*
 * Runs the game as a MIDlet: it shows the splash screen on start, lets the other classes switch
 * screens, and keeps the board between sessions in one record store. saveGame writes the board's
 * serialized state on pause and on destroy. hasSavedGame and loadGame let the menu restore it at
 * startup. Reads and writes both use the newest record id, getNextRecordID()-1.
 */
package com.valnezo.spidersolitaire;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Solitaire extends MIDlet {
  
  private Display display = null;
  
  public BoardCanvas board;
	public SplashCanvas splash = new SplashCanvas(this);
	public TextScreen textScreen;
	
  private String recordStoreName = "spidersolitairedemo";
  
	
  public Solitaire() {
  }

  protected void startApp() throws MIDletStateChangeException {
    
    // Sets light 0 to level 100 through the Nokia device API.
    DeviceControl.setLights(0, 100);
    
    // startApp can run more than once, so the Display is fetched only the first time.
    if (display == null)
      display = Display.getDisplay(this);
		
		// Show splash screen initially
		showScreen(splash);
  }
  
  protected void pauseApp() {
    saveGame();
  }

  protected void destroyApp(boolean param) throws MIDletStateChangeException {
    saveGame();
  }
  
  public void showScreen(Displayable screen) {
    display.setCurrent(screen);
  }
  
  public void showAlert(Alert alert, Displayable nextDisplayable) {
    display.setCurrent(alert, nextDisplayable);      
  }
  
  /**
   * Does nothing until board is set. Any storage or serialisation error is swallowed, so a
   * failed save leaves the previous record unchanged.
   */
  public void saveGame() {
   
    if ( board == null) {
      return;
    }
    RecordStore gameState = null;
    try {      
      byte[] data = board.saveState();
      gameState = RecordStore.openRecordStore(recordStoreName, true);
      // The first save adds a record; later saves overwrite the record with the highest id
      // assigned so far.
      if (gameState.getNumRecords() < 1) {
        gameState.addRecord(data, 0, data.length);
      } else {
        gameState.setRecord(gameState.getNextRecordID()-1, data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      // The store is closed whether or not the write went through.
      try {
        if ( gameState != null )
          gameState.closeRecordStore();
      } catch (Exception e) { }
    }
  }
  
  public boolean loadGame(){
    RecordStore gameState = null;
    try {
      gameState = RecordStore.openRecordStore(recordStoreName, false);
      // Reads the same id that saveGame writes. Any failure here or inside loadState makes the
      // method return false.
      byte[] data = gameState.getRecord(gameState.getNextRecordID()-1); 
      board.loadState(data);
    } catch (Exception e) {
       return false;
    } finally {
      // The store is closed whether or not the record could be read.
      try {
        if ( gameState != null )
          gameState.closeRecordStore();
      } catch (Exception e) { }
    }
    return true;
  }
  
  public boolean hasSavedGame() {
    RecordStore gameState = null;    
    try {
      // Passing false means a store that was never created throws RecordStoreNotFoundException, a
      // RecordStoreException, so the method reports no saved game.
      gameState = RecordStore.openRecordStore(recordStoreName, false);
      int hasRecords = gameState.getNumRecords();
      gameState.closeRecordStore();
      if ( hasRecords < 1 )
          return false;
    } catch ( RecordStoreNotOpenException rsnoe ) {
      return false;
    } catch ( RecordStoreException rse ) {
      return false;
    }    
    
    return true;
  }
}
