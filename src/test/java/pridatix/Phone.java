/*
 * Test helper: starts the game in MicroEmulator's headless phone, the way a player starts it, then
 * takes the canvas off the screen so that each test steps frames itself: a frame is one paint,
 * which runs the canvas's update and render.
 */
package pridatix;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;
    static Graphics screen;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "pridatix.GameMIDlet"});
            for (int i = 0; i < 200 && (GameMIDlet.instance == null || !(Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof GameCanvas)); i++) {
                Thread.sleep(50);
            }
            canvas = (GameCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
            Display.getDisplay(GameMIDlet.instance).setCurrent(new Form(""));
            Thread.sleep(300);
            screen = Image.createImage(176, 208).getGraphics();
        }
        return canvas;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen);
        }
    }

    /** Presses and releases a key of the emulator's phone, with one frame while it is down. */
    static void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
    }
}
