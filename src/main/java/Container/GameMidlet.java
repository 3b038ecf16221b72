package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet: creates the one GameScreen on the first start, makes it current and starts its frame
 * thread; a resume keeps the same screen.
 */
public class GameMidlet extends MIDlet {

    private GameScreen screen = null;

    protected void startApp() {
        // The null check makes a resume after pauseApp keep the existing screen and its frame
        // thread instead of building a second one.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can arrive before startApp ever ran, so screen may still be null.
        if (screen != null) {
            screen.stop();
        }
    }

    /**
     * Called by GameScreen from Exit in the main menu or the pause menu.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
