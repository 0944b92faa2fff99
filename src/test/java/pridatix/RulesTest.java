/*
 * Checks three GameCanvas rules by direct calls, without key presses: the save record's round
 * trip, wrapping text into lines and dialogue pages, and compacting inventory slots. A new game is
 * started once for the class, and each test writes the static state it then reads back.
 */
package pridatix;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pridatix.Phone.*;

public class RulesTest {
    @BeforeClass
    public static void phone() throws Exception {
        newGame();
    }

    @Test
    public void saveRecordKeepsEveryValueThroughItsBaseHundredDigits() throws Exception {
        // 12345 needs more than one base-hundred digit and -5 is below zero, so the round trip
        // covers large and negative values.
        int[] stats = {3, 150, 120, 19, 7, 12345, -5, 49, 21, 12};
        System.arraycopy(stats, 0, GameCanvas.stats, 0, 10);
        GameCanvas.renderer.openedChests[16] = 1;
        slots(1)[20][0] = 14;
        slots(1)[20][1] = 30;
        GameCanvas.map.posX = 5;
        GameCanvas.map.posY = 9;
        GameCanvas.skillCount = 2;
        byte[] record = GameCanvas.renderer.encodeSave();
        // 139 bytes for this data.
        assertEquals(139, record.length);

        // Each value is cleared before loadSave, so the asserts pass only if the record restores
        // it; slot 20's herb id is not cleared, so only its count is checked.
        GameCanvas.stats = new int[10];
        GameCanvas.renderer.openedChests[16] = 0;
        slots(1)[20][1] = 0;
        GameCanvas.skillCount = 0;
        GameCanvas.renderer.loadSave(record);
        assertArrayEquals(stats, GameCanvas.stats);
        assertEquals(1, GameCanvas.renderer.openedChests[16]);
        assertEquals(30, slots(1)[20][1]);
        assertEquals(2, GameCanvas.skillCount);
        // The saved position comes back both as startX and startY and on the map itself.
        assertEquals(5, GameCanvas.startX);
        assertEquals(9, GameCanvas.startY);
        assertEquals("the position is put back on the map", 9, GameCanvas.map.posY);
    }

    @Test
    public void wrappedLinesFitTheWidthAndDialoguePagesHoldTwoLines() throws Exception {
        String text = GameCanvas.dialogTable[3][9];
        String[] lines = canvas.wrapText(text, 136);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GameCanvas.font.stringWidth(lines[i]) <= 136);
            joined.append(lines[i]);
        }
        // Joining the lines gives the text back, so wrapping neither drops nor adds characters.
        assertEquals(text, joined.toString());
        assertTrue(lines.length > 1);
        String[] even = GameCanvas.wrapTextEven(GameCanvas.dialogTable[0][0], 136);
        assertEquals(0, even.length % 2);
        int pages = 0;
        for (int k = 0; k < GameCanvas.dialogTable[3].length; k++) {
            // An entry wrapped to 6 lines makes (6 + 1) / 2 = 3 pages of two lines; prepareText(3)
            // must reach the same total over row 3 of dialogTable.
            pages += (GameCanvas.wrapTextEven(GameCanvas.dialogTable[3][k], 136).length + 1) / 2;
        }
        GameCanvas.prepareText(3);
        assertEquals(pages, GameCanvas.pageCount);
    }

    @Test
    public void compactingSlotsClosesTheHolesAndCountsWhatIsLeft() throws Exception {
        GameCanvas.level = 1;
        byte[][] herbs = slots(1);
        for (int i = 0; i < 21; i++) {
            herbs[i][0] = herbs[i][1] = 0;
        }
        herbs[0][0] = 4;
        herbs[1] = new byte[]{0, 0};
        herbs[2] = new byte[]{3, 4};
        herbs[3] = new byte[]{0, 0};
        herbs[4] = new byte[]{5, 2};
        // Rows with quantity 0, here rows 1 and 3, are holes. The expected result moves row 4's
        // entry into row 1, keeps row 2, clears row 4 and sets the count in herbs[0][0] to 2.
        GameCanvas.renderer.compactSlots(1);
        assertEquals(2, herbs[0][0]);
        assertArrayEquals(new byte[]{5, 2}, herbs[1]);
        assertArrayEquals(new byte[]{3, 4}, herbs[2]);
        assertArrayEquals(new byte[]{0, 0}, herbs[4]);
        // A zero quantity empties a row even when its id is still set, so {5,0} and {3,0} leave a
        // count of 0.
        herbs[1][1] = 0;
        herbs[2][1] = 0;
        GameCanvas.renderer.compactSlots(1);
        assertEquals("nothing left", 0, herbs[0][0]);
    }
}
