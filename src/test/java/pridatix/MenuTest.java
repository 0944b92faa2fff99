/*
 * Drives the logo, title menu, help and about pages and the sound setting by key presses on the
 * one emulator canvas, checking GameCanvas.nextState after each step. page reads the current
 * scene's byte cursor by reflection. Every test shares that canvas, so each one first forces a
 * known state: nextState 0 for the logo, or titleMenu for the menu's first entry.
 */
package pridatix;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pridatix.Phone.*;

public class MenuTest {
    @BeforeClass
    public static void phone() throws Exception {
        start();
    }

    /**
     * The help scene keeps its page number in cursor; the cast through Byte fails if that field's
     * type changes.
     */
    private static int page() throws Exception {
        return ((Byte) get(get(GameCanvas.class, "currentScene"), "cursor")).intValue();
    }

    @Test
    public void anyKeyLeavesTheLogoForTheMenuWhoseCursorWrapsAtBothEnds() throws Exception {
        GameCanvas.nextState = 0;
        frames(2);
        assertEquals(1, state());
        press('7');
        assertEquals(3, state());
        // Entries run from new game at 0 to exit at 5, so two UPs from 0 go to 5 and then to 4,
        // the about entry.
        press(UP, 2);
        press(FIRE);
        assertEquals("up from the first entry wraps to the last, then 游戏关于", 9, state());
        press(LEFT_SOFT);
        assertEquals(3, state());
        // Back from about puts the cursor on the first entry again, so UP reaches the last entry
        // and DOWN wraps to new game.
        press(UP);
        press(DOWN);
        press(FIRE);
        frames(2);
        assertEquals("down from 退出游戏 wraps to 新游戏", 11, state());
    }

    @Test
    public void helpPagesTurnWithUpAndDownAndBackReturnsToTheMenu() throws Exception {
        titleMenu();
        press(DOWN, 3);
        press(FIRE);
        assertEquals(5, state());
        assertEquals(0, page());
        press(DOWN);
        assertEquals(1, page());
        int lines = ((String[]) get(get(GameCanvas.class, "currentScene"), "pageLines")).length;
        press(DOWN, 20);
        // Eight lines to a page: 20 lines give pages 0 to 2, and (20 - 1) / 8 = 2.
        assertEquals("stops on the last page", (lines - 1) / 8, page());
        press(UP, 20);
        assertEquals(0, page());
        press(LEFT_SOFT);
        assertEquals(3, state());
        press(DOWN, 4);
        press(FIRE);
        assertEquals("about", 9, state());
        press(LEFT_SOFT);
        assertEquals(3, state());
    }

    @Test
    public void soundSettingIsSavedWithTheSaveKeyAndReadBackAtTheNextStart() throws Exception {
        titleMenu();
        press(DOWN, 2);
        press(FIRE);
        assertEquals(7, state());
        press(DOWN);
        // The right soft key saves and leaves; the left soft key leaves without saving, and FIRE
        // saves as well.
        press(RIGHT_SOFT);
        assertEquals(3, state());
        assertEquals(1, GameCanvas.soundOff);
        GameCanvas.soundOff = 0;
        canvas.loadSettings();
        assertEquals("read back from the record store", 1, GameCanvas.soundOff);
        press(DOWN, 2);
        press(FIRE);
        press(UP);
        press(LEFT_SOFT);
        assertEquals("back leaves without saving", 1, GameCanvas.soundOff);
        press(DOWN, 2);
        press(FIRE);
        press(UP);
        press(FIRE);
        canvas.loadSettings();
        assertEquals(0, GameCanvas.soundOff);
        assertTrue(state() == 3);
    }
}
