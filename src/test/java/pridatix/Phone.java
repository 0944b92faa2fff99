/*
 * Test helper: starts the game in MicroEmulator's headless phone, the way a player starts it, then
 * takes the canvas off the screen so that each test steps frames itself: a frame is one paint,
 * which runs the canvas's update and render. Keys are the emulator's key codes, turned into the
 * game's codes by GameMIDlet as on the phone.
 */
package pridatix;

import java.lang.reflect.Field;
import java.util.ArrayDeque;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, HASH = '#';
    static GameCanvas canvas;
    static Graphics screen;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "pridatix.GameMIDlet"});
            for (int i = 0; i < 200 && !(current() instanceof GameCanvas); i++) {
                Thread.sleep(50);
            }
            canvas = (GameCanvas) current();
            Display.getDisplay(GameMIDlet.instance).setCurrent(new Form(""));
            Thread.sleep(300);
            screen = Image.createImage(176, 208).getGraphics();
        }
        return canvas;
    }

    private static Object current() {
        return GameMIDlet.instance == null ? null : Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen);
        }
    }

    /** Presses and releases a key, with one frame while it is down and one after. */
    static void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static int state() {
        return GameCanvas.nextState;
    }

    /** From the logo or any menu to the title menu, cursor on its first entry. */
    static void titleMenu() throws Exception {
        start();
        GameCanvas.menuType = 0;
        GameCanvas.nextState = 2;
        frames(2);
        assertEquals(3, state());
    }

    /** A new game from the title menu, standing on the first map. */
    static void newGame() throws Exception {
        titleMenu();
        press(FIRE);
        frames(2);
        assertEquals(11, state());
    }

    /** Loads map chapter/stage with the player on the given entrance, as an exit does. */
    static void goTo(int chapter, int stage, int entrance) {
        GameCanvas.chapter = (byte) chapter;
        GameCanvas.level = (byte) entrance;
        GameCanvas.map.reset();
        GameCanvas.map.load(stage);
        GameCanvas.nextState = 11;
    }

    /** Enough attack and defence to win every battle in one round. */
    static void strong() {
        GameCanvas.stats[1] = 100;
        GameCanvas.stats[7] = 5000;
        GameCanvas.stats[8] = 1000;
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The herb (1) or equipment (2) slots of the inventory. */
    static byte[][] slots(int type) throws Exception {
        return ((byte[][][]) get(GameCanvas.renderer, "inventory"))[type];
    }

    static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0}, KEYS = {UP, DOWN, LEFT, RIGHT};

    static boolean free(int x, int y) {
        byte[][] objects = GameCanvas.map.tiles[1];
        return y >= 0 && y < objects.length && x >= 0 && x < objects[0].length && objects[y][x] == 0;
    }

    /**
     * Walks to the tile (or, for a blocking tile, next to it and facing it) by the shortest way,
     * winning any battle on the way (made strong for it). Stops when a step leaves the map screen for anything but a
     * random battle; returns whether it arrived.
     */
    static boolean walkTo(int x, int y) {
        for (int tries = 0; tries < 200; tries++) {
            ItemManager map = GameCanvas.map;
            if (map.posX == x && map.posY == y) {
                return true;
            }
            int[] path = path(x, y);
            assertTrue("no way to " + x + "," + y, path != null);
            if (path.length == 0) {
                for (int d = 0; d < 4; d++) {
                    if (map.posX + DX[d] == x && map.posY + DY[d] == y) {
                        press(KEYS[d]);
                        return true;
                    }
                }
            }
            byte chapter = GameCanvas.chapter, stage = ItemManager.currentStage;
            press(KEYS[path[0]]);
            if (state() == 12 || state() == 13) {
                strong();
                fight();
                if (GameCanvas.chapter != chapter || ItemManager.currentStage != stage) {
                    return false;
                }
                continue;
            }
            if (state() != 11 || GameCanvas.chapter != chapter || ItemManager.currentStage != stage) {
                return false;
            }
        }
        return false;
    }

    // Directions of the shortest way to the tile, or to a free tile beside it when it blocks.
    private static int[] path(int tx, int ty) {
        ItemManager map = GameCanvas.map;
        int w = map.tiles[1][0].length, h = map.tiles[1].length;
        int[] from = new int[w * h];
        java.util.Arrays.fill(from, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        int start = map.posY * w + map.posX;
        from[start] = start;
        queue.add(start);
        while (!queue.isEmpty()) {
            int at = queue.poll();
            int x = at % w, y = at / w;
            boolean goal = x == tx && y == ty;
            for (int d = 0; d < 4 && !goal && !free(tx, ty); d++) {
                goal = x + DX[d] == tx && y + DY[d] == ty;
            }
            if (goal) {
                int[] steps = new int[0];
                while (at != start) {
                    int back = from[at];
                    int d = 0;
                    while (back % w + DX[d] != at % w || back / w + DY[d] != at / w) {
                        d++;
                    }
                    int[] longer = new int[steps.length + 1];
                    longer[0] = d;
                    System.arraycopy(steps, 0, longer, 1, steps.length);
                    steps = longer;
                    at = back;
                }
                return steps;
            }
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d], ny = y + DY[d];
                if (free(nx, ny) && from[ny * w + nx] == -1) {
                    from[ny * w + nx] = at;
                    queue.add(ny * w + nx);
                }
            }
        }
        return null;
    }

    /** Faces the tile and confirms, as a player talks, opens a chest or enters a shop. */
    static void use(int x, int y) {
        assertTrue(walkTo(x, y));
        press(FIRE);
    }

    /** Turns the pages of the dialogue until it ends. */
    static void talkThrough() {
        for (int i = 0; i < 100 && state() == 23; i++) {
            press(FIRE);
        }
    }

    /**
     * Plays a battle to its end by attacking whenever the command row waits, and lets the
     * victory, level-up, defeat and message screens run out. Returns the state it ends in.
     */
    static int fight() {
        for (int i = 0; i < 3000; i++) {
            int s = state();
            if (s == 13 && GameCanvas.renderer.activeIndex == -1) {
                GameCanvas.renderer.cursor = 0;
                press(FIRE);
                press(FIRE);
            } else if (s == 12 || s == 13 || s == 24 || s == 25 || s == 100 || s == 103) {
                frames(1);
            } else {
                return s;
            }
        }
        return state();
    }
}
