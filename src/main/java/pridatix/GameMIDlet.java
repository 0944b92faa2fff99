/*
 * Starts the game: creates the one GameCanvas, reads the saved sound setting into it and shows it
 * full screen. The canvas runs its own frame thread and calls quitApp when that loop ends.
 */
package pridatix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    /**
     * The running MIDlet; loadImages reads resources through its class.
     */
    static GameMIDlet instance;
    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.loadSettings();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Turns the device's key codes into the codes keyPressed switches on: up -1, down -6, left -2,
     * right -5, fire -20, left soft -21 and right soft -22. Digits, '*' and '#' pass unchanged.
     */
    static int minisoyoKeyConvert(int keyCode) {
        switch (keyCode) {
            case -2:
                return -6;
            case -3:
                return -2;
            case -4:
                return -5;
            case -5:
                return -20;
            case -6:
                return -21;
            case -7:
                return -22;
            default:
                return keyCode;
        }
    }
}
