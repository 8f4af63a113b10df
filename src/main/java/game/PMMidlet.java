/*
 * Builds the game screen and main menu when constructed, shows that screen on start, and forwards
 * pause requests to whichever game thread was last passed to setGame.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameThread;
import unnamed.MainMenu;

public class PMMidlet extends MIDlet {
    private GameThread game = null;
    private MainMenu controller = null;
    private GameScreen canvas = null;    
        
    public PMMidlet() {
	this.canvas = new GameScreen(this);
        this.controller = new MainMenu(this, this.canvas);
    }

    public void startApp() {
        // The canvas is shown only once the constructor has built the menu controller.
        if (this.controller != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }    
    public void setGame(GameThread game) {
        this.game = game;
    }
    
    public void pauseApp() {
        if (this.game != null) {        
            this.game.pauseGame();
        }
    }
    
    public void destroyApp(boolean unconditional) {
    }

}
