/*
 * Runs whole-game flows on the emulated phone, started once for the class: loading with no save,
 * the in-game menu's return, saving and loading, the resume menu during a dialogue, and the herb
 * and equipment actions of the status tabs. State 11 is the map, 3 the menu, 23 a dialogue and 16
 * the status tabs. slots(1) holds herbs and slots(2) equipment, with row 0, column 0 holding the
 * number of filled slots.
 */
package pridatix;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static pridatix.Phone.*;

public class GameTest {
    @BeforeClass
    public static void phone() throws Exception {
        start();
    }

    @Test
    public void loadGameWithNoSaveStartsANewGameOnTheFirstMap() throws Exception {
        try {
            // Deleting the record store named RPG leaves no save, and the exception when none
            // exists is ignored; loading then falls back to a new game at (5, 11) with 500 money.
            RecordStore.deleteRecordStore("RPG");
        } catch (Exception none) {
        }
        titleMenu();
        press(DOWN);
        press(FIRE);
        frames(2);
        assertEquals(11, state());
        assertEquals(0, GameCanvas.chapter);
        assertEquals(500, GameCanvas.stats[5]);
        assertEquals(5, GameCanvas.map.posX);
        assertEquals(11, GameCanvas.map.posY);
    }

    @Test
    public void inGameMenuReturnsSavesAndLoadsTheGameBack() throws Exception {
        newGame();
        // The left soft key on the map opens menu type 1 in state 3, whose first entry returns to
        // the map.
        press(LEFT_SOFT);
        assertEquals(3, state());
        assertEquals("the in-game menu", 1, GameCanvas.menuType);
        press(FIRE);
        assertEquals("返回游戏", 11, state());

        // Distinct values for money, experience, level, one chest flag and two slot counts, so
        // each can be seen to come back from the save.
        GameCanvas.stats[5] = 4321;
        GameCanvas.stats[6] = 77;
        GameCanvas.stats[0] = 2;
        GameCanvas.renderer.openedChests[3] = 1;
        slots(1)[1][1] = 9;
        slots(2)[1][1] = -1;
        // Up moves the player to (5, 10) before saving; posY is reset to 11 below so the load
        // shows 10 again.
        press(UP);
        press(LEFT_SOFT);
        // Entry 4 of the menu saves a 139-byte record; the '3' key then leaves the save-complete
        // page for the menu.
        press(DOWN, 4);
        press(FIRE);
        assertEquals("save complete page", 107, state());
        RecordStore store = RecordStore.openRecordStore("RPG", false);
        assertEquals(139, store.getRecord(1).length);
        store.closeRecordStore();
        press('3');
        assertEquals(3, state());

        GameCanvas.stats[5] = 0;
        GameCanvas.stats[6] = 0;
        GameCanvas.stats[0] = 0;
        GameCanvas.renderer.openedChests[3] = 0;
        slots(1)[1][1] = 1;
        slots(2)[1][1] = 1;
        GameCanvas.map.posY = 11;
        // Entry 3 loads, and three frames later the map shows every saved value again.
        press(DOWN, 3);
        press(FIRE);
        frames(3);
        assertEquals(11, state());
        assertEquals(4321, GameCanvas.stats[5]);
        assertEquals(77, GameCanvas.stats[6]);
        assertEquals(2, GameCanvas.stats[0]);
        assertEquals(1, GameCanvas.renderer.openedChests[3]);
        assertArrayEquals(new byte[]{0, 9}, slots(1)[1]);
        assertArrayEquals(new byte[]{0, -1}, slots(2)[1]);
        assertEquals(0, GameCanvas.chapter);
        assertEquals(5, GameCanvas.map.posX);
        assertEquals(10, GameCanvas.map.posY);
    }

    @Test
    public void cancelDuringADialogueOpensTheResumeMenuThatReturnsToIt() throws Exception {
        newGame();
        // Entry 3 is opened and turned to page 1 before the left soft key opens menu type 2, whose
        // first entry goes back to that page.
        GameCanvas.prepareText(3);
        frames(1);
        press(FIRE);
        assertEquals(1, GameCanvas.pageIndex);
        press(LEFT_SOFT);
        assertEquals(3, state());
        assertEquals("the resume menu", 2, GameCanvas.menuType);
        press(FIRE);
        assertEquals(23, state());
        assertEquals(3, GameCanvas.entryIndex);
        assertEquals("on the same page", 1, GameCanvas.pageIndex);
    }

    @Test
    public void statusTabsUseAndDiscardHerbsAndEquipOrDiscardEquipment() throws Exception {
        newGame();
        // HP 10 plus the herb's 35 gives 45; from 90 it stops at 100, the cap at this level, and
        // the first use drops the slot's count to 4.
        GameCanvas.stats[1] = 10;
        press(HASH);
        assertEquals(16, state());
        assertEquals("status page", 0, GameCanvas.renderer.tab);
        press(RIGHT);
        assertEquals("herbs", 1, GameCanvas.renderer.tab);
        press(FIRE);
        press(FIRE);
        assertEquals("药草 +35", 45, GameCanvas.stats[1]);
        assertEquals(4, slots(1)[1][1]);
        GameCanvas.stats[1] = 90;
        press(FIRE);
        press(FIRE);
        assertEquals("capped by the level", 100, GameCanvas.stats[1]);
        // Fire and then down pick the discard action, which leaves no herb slots.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("discarded", 0, slots(1)[0][0]);

        press(RIGHT);
        assertEquals("equipment", 2, GameCanvas.renderer.tab);
        // Equipping adds the item's 19 to the base attack of 30 and its 7 to the base defence of
        // 14; choosing the weapon again unequips it, and the discard leaves one slot, holding item
        // 10.
        press(FIRE);
        press(FIRE);
        assertEquals(19, GameCanvas.stats[3]);
        assertEquals("attack total", 19 + 30, GameCanvas.stats[7]);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(7, GameCanvas.stats[4]);
        assertEquals("defence total", 7 + 14, GameCanvas.stats[8]);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals("unequipped", 0, GameCanvas.stats[3]);
        assertEquals(30, GameCanvas.stats[7]);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("discarded", 1, slots(2)[0][0]);
        assertEquals(10, slots(2)[1][0]);
        // Two lefts go back to tab 0, and the left soft key closes the tabs onto the map.
        press(LEFT, 2);
        assertEquals(0, GameCanvas.renderer.tab);
        press(LEFT_SOFT);
        assertEquals(11, state());
    }
}
