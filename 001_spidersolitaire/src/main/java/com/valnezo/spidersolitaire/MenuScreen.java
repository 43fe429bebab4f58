/*
 * Reuses one implicit List for four menus: main, settings, volume and difficulty. mode records
 * which menu is showing, and setItems rebuilds the items each time. The constructor creates the
 * game canvas and loads any saved game. commandAction sends main-menu picks to the canvas or to an
 * InfoForm. It writes volume and difficulty through game.game, shows a one-second confirmation,
 * and then rebuilds a menu.
 */
package com.valnezo.spidersolitaire;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuScreen extends List implements CommandListener {

    /**
     * 0 main, 1 volume, 2 settings, 3 difficulty.
     */
    private int mode = 0;
    
    private Solitaire game = null;
    
    private SolitaireCanvas gameBoard = null;
    
    private Command backCommand = new Command("返回", Command.BACK, 2);
    
    private Alert alert;
    
    private List submenu = null;
    
    /**
     * Zero-based index of the difficulty when its menu opened, used to tell whether the choice
     * changed.
     */
    private int m_nOldDifficulty = 0;
    
    public MenuScreen(Solitaire game) {
        super("菜单", List.IMPLICIT);
        addCommand(backCommand);
        setCommandListener(this);
        this.game = game;
        showMainMenu();
        gameBoard = new SolitaireCanvas(game, this);      
        // The extra first item is refreshed only when a record exists and loads without error.
        if (game.hasSavedGame())
            if (game.loadGame())
                refreshContinueItem();
    }
    
    public void refreshContinueItem() {
        // Inserts item 4 at index 0 and selects it when gameBoard.isWon() is true and the item is
        // absent. It deletes the item when that is false and the item is present. Checking the
        // first string prevents a duplicate.
        if (gameBoard.isWon() && !getString(0).equals(Strings.getText(4))) {
            insert(0, Strings.getText(4), null);
            setSelectedIndex(0, true);
        } else if (!gameBoard.isWon() && getString(0).equals(Strings.getText(4))) {
            delete(0);
        }
    }
    
    public void commandAction(Command c, Displayable d) {
        if (mode == 0) {
            if (c == backCommand) {
                // Back on the main menu saves before exiting.
                game.saveGame();
                game.notifyDestroyed();
            } else {
                List list = (List)d;
                // Without the "continue" item the indices shift by one
                int offset;
                // The main menu has four items, plus the optional first one. With four items the
                // offset of 1 maps index 2 to case 3, the first InfoForm.
                if (this.size() == 5)
                    offset = 0;
                else
                    offset = 1;
                switch (list.getSelectedIndex() + offset) {
                case 0:
                    gameBoard.resetSelection();
                    game.setScreen(gameBoard);
                    break;
                case 1:
                    game.setScreen(gameBoard);
                    gameBoard.restart();
                    break;
                case 2:
                    showSettings();
                    break;
                case 3:
                    game.setScreen(new InfoForm(Strings.getText(2), Strings.getText(28), game, this));
                    break;
                case 4:
                    game.setScreen(new InfoForm(Strings.getText(3), Strings.getText(29), game, this));
                    break;
                }                
            }
            return;
        }
        
        if (mode == 2) {
            if (c == backCommand) {
                showMainMenu();
                refreshContinueItem();
            } else {
                List list = (List)d;
                switch (list.getSelectedIndex()) {
                case 0:
                    showDifficulty();
                    break;
                case 1:
                    showSound();
                    break;
                }
            }
            return;
        }
        
        if (mode == 1) {
            if (c == backCommand) {
                showSettings();
            } else {
                List list = (List)d;
                int i = list.getSelectedIndex();
                switch (i) {
                case 0:
                    // Only these four levels exist; showSound maps them back to list positions and
                    // leaves the selection as is for any other value.
                    game.game.setVolume(0);
                    break;
                case 1:
                    game.game.setVolume(64);
                    break;
                case 2:
                    game.game.setVolume(128);
                    break;
                case 3:
                    game.game.setVolume(255);
                    break;
                }
                // Confirmation texts 16-19 follow the list index. The alert returns to this list,
                // which is rebuilt as the main menu at once.
                alert = new Alert("", Strings.getText(16 + i), null, AlertType.CONFIRMATION);
                alert.setTimeout(1000);
                game.showAlert(alert, this);
                showMainMenu();
                refreshContinueItem();
            }
            return;
        }
    
        if (mode == 3) {
          if (c == backCommand) {
            showSettings();
          } else {
            List list = (List)d;
            int i = list.getSelectedIndex();
            switch (i) {
            case 0:
              // List index 0 means difficulty 1 and index 1 means difficulty 2; showDifficulty
              // subtracts 1 to reverse this.
              game.game.setDifficulty(1);
              break;
            case 1:
              game.game.setDifficulty(2);
              break;
            }
            // Only an actual change calls setWon(false).
            if(i != m_nOldDifficulty) {
              game.game.setWon(false);
            }
            alert = new Alert("", Strings.getText(31+i), null, AlertType.CONFIRMATION);
            alert.setTimeout(1000);
            game.showAlert(alert, this);
            showSettings();
          }
          return;
        }
    }
    
    private void showMainMenu() {
        mode = 0;
        setItems("菜单", new String[] { Strings.getText(0), Strings.getText(1), Strings.getText(2), Strings.getText(3) });
    }
    
    private void showSettings() {
        mode = 2;
        setItems("设置", new String[] { Strings.getText(30), Strings.getText(9) });
    }
    
    private void showDifficulty() {
      mode = 3;
      setItems("难易级别", new String[] { Strings.getText(31), Strings.getText(32) });
      // Expects difficulty 1 or 2, since setSelectedIndex needs a valid list index.
      m_nOldDifficulty = game.game.getDifficulty() - 1;
      System.out.println("oldDifficultySelect"+m_nOldDifficulty);
      setSelectedIndex(m_nOldDifficulty, true);
    }
    
    private void showSound() {
        mode = 1;
        setItems("声音", new String[] { Strings.getText(16), Strings.getText(17), Strings.getText(18), Strings.getText(19) });
        switch (game.game.getVolume()) {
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
        while (size() > 0)
            delete(0);
        for (int i = 0; i < items.length; i++)
            append(items[i], null);
    }
    
}
