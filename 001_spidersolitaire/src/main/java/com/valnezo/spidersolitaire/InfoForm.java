/*
 * Shows a block of text with one back command. Back returns the display to the screen given at
 * construction and drops the owner's infoForm reference.
 */
package com.valnezo.spidersolitaire;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener {

    private Command backCommand = new Command("", Command.BACK, 2);
    
    private Solitaire game = null;
    
    private Displayable returnTo = null;
    
    public InfoForm(String title, String text, Solitaire game, Displayable returnTo) {
        super(title);
        this.game = game;
        this.returnTo = returnTo;
        addCommand(backCommand);
        setCommandListener(this);
        append(text);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            game.setScreen(returnTo);
            // Clearing the reference leaves the form unreachable before the collection request.
            game.infoForm = null;
            System.gc();
        }
    }
    
}
