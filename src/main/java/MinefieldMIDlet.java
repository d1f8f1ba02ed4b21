/*
 * Hosts the minefield game: the constructor builds a MinefieldCanvas2 with this MIDlet as its
 * argument and calls start, startApp shows that canvas, and destroyApp stops it. As a
 * CommandListener, commandAction handles EXIT by running destroyApp itself and then
 * notifyDestroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet which creates and shows the minefield game canvas.
 * @see javax.microedition.midlet.MIDlet
 */
public class MinefieldMIDlet extends MIDlet implements CommandListener {

    
    private MinefieldCanvas2 game;

    /**
     * Creates the game canvas and starts it.
     */
    public MinefieldMIDlet()
    {
        if(game==null)
        {
            try {
                game = new MinefieldCanvas2(this);
                game.start();
            } catch (IOException ex) {
                // If loading fails, only the exception is printed and game stays null.
                System.out.println(ex);
            }
        }

    }
                    
    /**
     * Returns the display for the MIDlet and sets the current Displyable for
     * the display.
     * @throws javax.microedition.midlet.MIDletStateChangeException
     * @see javax.microedition.lcdui.Display#setCurrent(javax.microedition.lcdui.Displayable)
     */
    public final void startApp() throws MIDletStateChangeException {
        // The same canvas is shown again each time startApp runs, including after a pause.
        Display.getDisplay(this).setCurrent(game);
    }
       
    /**
     * This method does nothing.
     */
    public final void pauseApp() {
    }
    
    /**
     * Stops the game, if it was created.
     * @param unconditional
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean unconditional)
     */
    public final void destroyApp(boolean unconditional) {
        // The null check covers a constructor that failed with IOException.
        if(game!=null)
            game.stop();
    }

    /**
     * Exits the MIDlet when an exit command is issued.
     *
     * @param cmd the command issued
     * @param disp the displayable the command came from
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        if(cmd.getCommandType()==Command.EXIT)
        {
            // The application manager does not call destroyApp after notifyDestroyed, so cleanup
            // has to run first.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
