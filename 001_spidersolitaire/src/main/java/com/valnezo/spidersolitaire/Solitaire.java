/*
 * Runs the app: shows the splash canvas on start and saves the game on pause and destroy. It holds
 * the Display, which setScreen and showAlert swap between screens. The game state is kept as one
 * byte record in an RMS store. saveGame adds the record the first time and overwrites it
 * afterwards. loadGame and hasSavedGame open the store without creating it and report failure as
 * false.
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
    
    private String recordName = "spidersolitaire11";
    
    /**
     * While null, saveGame does nothing.
     */
    public SolitaireCanvas game;
    
    public SplashCanvas splash = new SplashCanvas(this);
    
    public InfoForm infoForm;
    
    protected void startApp() throws MIDletStateChangeException {
        // Sets device light 0 to level 100 on every start or resume.
        DeviceControl.setLights(0, 100);
        // Fetched only once, because startApp runs again after each pause.
        if (display == null)
            display = Display.getDisplay(this);
        setScreen(splash);
    }

    protected void pauseApp() {
        saveGame();
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        saveGame();
    }

    public void setScreen(Displayable d) {
        display.setCurrent(d);
    }
    
    public void showAlert(Alert alert, Displayable next) {
        display.setCurrent(alert, next);
    }
    
    public void saveGame() {
        if (game == null)
            return;
        byte[] b = null;
        RecordStore r = null;
        try {
          b = game.saveState();
          r = RecordStore.openRecordStore(recordName, true);
          // The store holds one record; getNextRecordID()-1 is the last added ID, so a second save
          // overwrites ID 1 rather than adding ID 2.
          if (r.getNumRecords() < 1) {
            r.addRecord(b, 0, b.length);
          } else {
            r.setRecord(r.getNextRecordID() - 1, b, 0, b.length);
          }
        } catch (Exception e) {
        } finally {
          // Closed whether or not the write went through.
          try {
            if (r != null)
              r.closeRecordStore();
          } catch (Exception e) { }
        }
    }
    
    public boolean loadGame() {
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(recordName, false);
            byte[] data = r.getRecord(r.getNextRecordID() - 1);
            // Any failure, including a missing store or record, makes the result false.
            game.loadState(data);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Closed whether or not the record could be read.
            try {
                if (r != null)
                    r.closeRecordStore();
            } catch (Exception e) { }
        }
    }

    public boolean hasSavedGame() {
        RecordStore rs = null;
        int n = 0;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
            n = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException rsnoe) {
            return false;
        } catch (RecordStoreException rse) {
            return false;
        }
        // A store that exists but holds no records counts as no save.
        if (n < 1)
            return false;
        return true;
    }
    
}
