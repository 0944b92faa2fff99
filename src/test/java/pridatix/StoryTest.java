package pridatix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pridatix.Phone.*;

/**
 * Plays the story from the first entry to the closing text and back to the menu, walking the real
 * maps; the hero is made strong enough to win every fight but the one the story loses.
 */
public class StoryTest {
    // Walks onto a tile that starts a dialogue and reads it to its end.
    private static void stepInto(int x, int y, int entry) {
        assertTrue(!walkTo(x, y) || state() == 23);
        assertEquals(23, state());
        assertEquals(entry, GameCanvas.entryIndex);
        talkThrough();
    }

    private static void talkTo(int x, int y, int entry) {
        use(x, y);
        assertEquals(23, state());
        assertEquals(entry, GameCanvas.entryIndex);
        talkThrough();
    }

    // Walks through an exit and lets the next map load.
    private static void leave(int x, int y, int chapter, int stage) {
        walkTo(x, y);
        frames(2);
        assertEquals(11, state());
        assertEquals(chapter, GameCanvas.chapter);
        assertEquals(stage, ItemManager.currentStage);
    }

    // Talks to a palace's master, wins the fight it starts and reads the entry after it.
    private static void duel(int entry, int after, int progress) {
        talkTo(4, 1, entry);
        assertEquals(13, state());
        strong();
        assertEquals(23, fight());
        assertEquals(after, GameCanvas.entryIndex);
        talkThrough();
        assertEquals(progress, GameCanvas.stats[9]);
    }

    @Test
    public void theWholeStoryPlaysFromTheFirstEntryToTheClosingText() throws Exception {
        newGame();
        strong();
        stepInto(5, 8, 0);
        stepInto(5, 4, 1);
        leave(5, 1, 0, 4);
        stepInto(9, 12, 2);
        talkTo(10, 3, 3);
        talkTo(9, 6, 5);
        assertEquals(5, GameCanvas.stats[9]);
        leave(4, 15, 1, 0);
        talkTo(6, 4, 11);
        leave(4, 0, 0, 4);
        leave(9, 0, 2, 0);
        stepInto(5, 3, 13);
        assertEquals(7, GameCanvas.stats[9]);
        leave(5, 1, 3, 0);
        stepInto(8, 5, 14);
        // the three seas beyond the sea floor, each with its palace
        int[][] palaces = {{15, 16, 8}, {23, 24, 9}, {25, 26, 10}};
        for (int i = 0; i < 3; i++) {
            leave(3 + 4 * i, 0, 4 + i, 0);
            leave(5, 0, 3, 1 + i);
            duel(palaces[i][0], palaces[i][1], palaces[i][2]);
            leave(4, 4, 4 + i, 0);
            leave(5, 5, 3, 0);
        }
        leave(15, 0, 7, 0);
        leave(7, 0, 3, 4);
        duel(27, 28, 12);
        leave(4, 4, 7, 0);
        talkTo(7, 3, 30);
        assertEquals("Qiu is too strong", 23, fight());
        assertEquals(31, GameCanvas.entryIndex);
        talkThrough();
        frames(2);
        assertEquals("the fall", 105, state());
        assertEquals(8, GameCanvas.chapter);
        frames(60);
        assertEquals(11, state());
        strong();
        stepInto(4, 7, 32);
        talkTo(10, 3, 33);
        assertEquals(15, GameCanvas.stats[9]);
        leave(13, 11, 9, 0);
        talkTo(3, 4, 39);
        walkTo(5, 3);
        assertEquals("the cave's guardian", 23, fight());
        assertEquals(40, GameCanvas.entryIndex);
        talkThrough();
        assertEquals(16, GameCanvas.stats[9]);
        leave(5, 6, 8, 0);
        talkTo(10, 3, 41);
        strong();
        assertEquals(23, fight());
        assertEquals(42, GameCanvas.entryIndex);
        talkThrough();
        frames(2);
        assertEquals("the rescue", 106, state());
        frames(30);
        assertEquals(43, GameCanvas.entryIndex);
        talkThrough();
        assertEquals("the closing text", 104, state());
        frames(60);
        press(FIRE);
        frames(1);
        assertEquals("back to the menu", 3, state());
    }
}
