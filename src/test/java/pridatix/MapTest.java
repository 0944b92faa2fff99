/*
 * Walks the map screen through key presses and checks blocking, scrolling, dialogues, chests,
 * exits, wake-ups after defeat, random battles, event progress ranges and saving on a map. Each
 * test begins with a new game; goTo takes chapter and stage first, and the map's private events,
 * entrances and random fields are read or replaced through get and set. State 11 is the map, 23 a
 * dialogue, and 12 and 13 a battle.
 */
package pridatix;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pridatix.Phone.*;

public class MapTest {
    @Before
    public void phone() throws Exception {
        newGame();
    }

    // Where the player is drawn: the top-left of the player's colour on a frame of the map.
    private static int[] playerOnScreen() {
        // Draws the background and foreground layers into an image of the screen's size, 176 by
        // 204, then takes the top-left pixel of each facing's first player frame as the colours to
        // look for.
        Image frame = Image.createImage(176, 204);
        GameCanvas.map.drawBackground(frame.getGraphics());
        GameCanvas.map.drawForeground(frame.getGraphics());
        int[] hero = new int[4];
        for (int facing = 0; facing < 4; facing++) {
            GameCanvas.map.images[facing * 3].getRGB(hero, facing, 1, 0, 0, 1, 1);
        }
        int[] pixels = new int[176 * 204];
        frame.getRGB(pixels, 0, 176, 0, 0, 176, 204);
        // Scanning row by row, the first pixel near one of those colours gives the player's drawn
        // x and y.
        for (int i = 0; i < pixels.length; i++) {
            if (near(pixels[i], hero[0]) || near(pixels[i], hero[1]) || near(pixels[i], hero[2]) || near(pixels[i], hero[3])) {
                return new int[]{i % 176, i / 176};
            }
        }
        return null;
    }

    // The phone's screen keeps fewer colour bits than the image files.
    private static boolean near(int a, int b) {
        // Each of the three 8-bit channels may differ by at most 12.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 12) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theOpeningPlaysTheWallsBlockAndTheViewFollows() throws Exception {
        // Eight lefts from the start stop at column 1.
        press(LEFT, 8);
        assertEquals("stopped by the trees", 1, GameCanvas.map.posX);
        walkTo(5, 9);
        // Up from (5, 9) meets entry 0; talking it through raises progress to 1.
        press(UP);
        assertEquals(23, state());
        assertEquals(0, GameCanvas.entryIndex);
        talkThrough();
        assertEquals(1, GameCanvas.stats[9]);
        goTo(0, 4, 0);
        frames(1);
        int[] seen = playerOnScreen();
        // On a 176-wide screen left() is 16x + 8 - 88, so the player is drawn at 88 - 8 = 80. At
        // column 18 of the 320-pixel map the scroll is clamped to 320 - 176 = 144, so x is 288 -
        // 144 = 144, and on row 1 with the top clamped at 0, y is 16.
        assertEquals("the view is scrolled to the player", 88 - 8, seen[0]);
        walkTo(18, 1);
        seen = playerOnScreen();
        assertEquals("at the map's edge the view stops", 18 * 16 - (320 - 176), seen[0]);
        assertEquals(16, seen[1]);
    }

    @Test
    public void aDialogueTurnsPageByPageWithItsPortraitsAndItsLastPageMovesTheStory() throws Exception {
        goTo(0, 4, 1);
        GameCanvas.stats[9] = 3;
        // With progress 3, use(10, 3) opens entry 3; each fire turns one page, and the last fire
        // returns to the map with progress 4, after which the same villager gives entry 4.
        use(10, 3);
        assertEquals(23, state());
        assertEquals(3, GameCanvas.entryIndex);
        int pages = GameCanvas.pageCount;
        for (int page = 0; page < pages - 1; page++) {
            assertEquals(page, GameCanvas.pageIndex);
            assertEquals("portrait", GameCanvas.speakerPortraits[3][0] == 0 || page > 0, true);
            press(FIRE);
        }
        byte[] portraits = new byte[pages];
        System.arraycopy(GameCanvas.pagePortraits, 0, portraits, 0, pages);
        // The pages' portraits take exactly two values.
        assertEquals("Gao's face and the hero's take turns", 2, countDistinct(portraits));
        press(FIRE);
        assertEquals(11, state());
        assertEquals("progress moves on", 4, GameCanvas.stats[9]);
        press(FIRE);
        assertEquals("the same villager now says entry 4", 4, GameCanvas.entryIndex);
        talkThrough();
        assertEquals(4, GameCanvas.stats[9]);
    }

    /**
     * Counts a value only the first time it appears, by checking it against every earlier one.
     */
    private static int countDistinct(byte[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            boolean seen = false;
            for (int j = 0; j < i; j++) {
                seen |= values[j] == values[i];
            }
            count += seen ? 0 : 1;
        }
        return count;
    }

    @Test
    public void chestsGiveAnItemOrGoldOnceAndSayWhenTheBagIsFull() throws Exception {
        goTo(0, 4, 1);
        boolean item = false, gold = false;
        // The chest is marked unopened before each try until both outcomes have been seen, gold
        // (+32) and the herb, within 40 tries; the herb count rises only where slot 1 holds item
        // 8.
        for (int tries = 0; tries < 40 && !(item && gold); tries++) {
            GameCanvas.renderer.openedChests[0] = 0;
            int money = GameCanvas.stats[5];
            int herbs = slots(1)[1][1];
            use(3, 6);
            assertEquals(102, state());
            if (GameCanvas.messages[0].startsWith("找到金钱")) {
                assertEquals(money + 32, GameCanvas.stats[5]);
                gold = true;
            } else {
                assertEquals("在宝箱中找到山药", GameCanvas.messages[0]);
                assertEquals(herbs + (slots(1)[1][0] == 8 ? 1 : 0), slots(1)[1][1]);
                item = true;
            }
            frames(13);
            assertEquals(11, state());
            Thread.sleep(60);
        }
        assertTrue(item && gold);
        // Facing the chest again after it has been opened shows the already-opened message.
        press(FIRE);
        assertEquals("箱子已开过", GameCanvas.messages[0]);
        frames(13);
        // Twenty herb slots holding 30 each leave no room, so a herb result adds the full-bag
        // message as the second line, and the chest still counts as opened.
        for (int slot = 1; slot <= 20; slot++) {
            slots(1)[slot] = new byte[]{(byte) (slot % 14), 30};
        }
        slots(1)[0][0] = 20;
        for (int tries = 0; tries < 40 && !"可是你的药品栏放不下".equals(GameCanvas.messages[1]); tries++) {
            GameCanvas.renderer.openedChests[0] = 0;
            press(FIRE);
            frames(13);
            Thread.sleep(60);
        }
        assertEquals("可是你的药品栏放不下", GameCanvas.messages[1]);
        assertEquals(1, GameCanvas.renderer.openedChests[0]);
    }

    @Test
    public void theSunStoneChestGivesEntry40ThenEntry44() throws Exception {
        goTo(9, 0, 0);
        strong();
        GameCanvas.stats[9] = 16;
        use(4, 1);
        assertEquals(40, GameCanvas.entryIndex);
        talkThrough();
        press(FIRE);
        assertEquals(44, GameCanvas.entryIndex);
        talkThrough();
        assertEquals(11, state());
    }

    @Test
    public void exitsLeadToTheMapsOfTheChoiceTableAtTheRightEntrance() throws Exception {
        goTo(0, 4, 0);
        assertTrue(!walkTo(4, 4));
        frames(2);
        assertEquals(0, GameCanvas.chapter);
        assertEquals("the house", 1, ItemManager.currentStage);
        // After the house, walking to (3, 5) returns the player before its door at (4, 5), and (9,
        // 0) leads to chapter 2.
        walkTo(3, 5);
        frames(2);
        assertEquals("back before the house door", 4, GameCanvas.map.posX);
        assertEquals(5, GameCanvas.map.posY);
        walkTo(9, 0);
        frames(2);
        assertEquals("north archway", 2, GameCanvas.chapter);
        assertEquals(0, ItemManager.currentStage);
        // every exit of every map leads to a map that has the entrance it names
        String[] maps = {"0_0", "0_1", "0_4", "0_5", "1_0", "2_0", "3_0", "3_1", "3_2", "3_3", "3_4", "4_0", "5_0", "6_0", "7_0", "8_0", "8_4", "9_0"};
        for (int m = 0; m < maps.length; m++) {
            goTo(maps[m].charAt(0) - '0', maps[m].charAt(2) - '0', 0);
            // For each exit, enterChoice gets the event's two arguments as the map passes them,
            // and the player must land on entrance e[3] of the new map, which must exist.
            short[][] events = (short[][]) get(GameCanvas.map, "events");
            for (int e = 0; e < events.length; e++) {
                if (events[e][2] != ItemManager.EXIT) {
                    continue;
                }
                goTo(maps[m].charAt(0) - '0', maps[m].charAt(2) - '0', 0);
                GameCanvas.enterChoice(events[e][3], events[e][4]);
                frames(2);
                assertEquals(maps[m] + " exit " + e, 11, state());
                short[][] entrances = (short[][]) get(GameCanvas.map, "entrances");
                assertTrue(maps[m] + " exit " + e, events[e][3] < entrances.length);
                assertArrayEquals(entrances[events[e][3]], new short[]{GameCanvas.map.posX, GameCanvas.map.posY});
            }
        }
    }

    @Test
    public void aLostFightWakesTheHeroWithOneHpInTheHouseOrTheSecondVillage() throws Exception {
        // Rows: the chapter fought in, then the chapter and stage woken in; 1 HP and defence 0
        // make the battle end in defeat (fight returns 10), and the hero wakes on entrance 3 with
        // 1 HP.
        int[][] where = {{1, 0, 5}, {9, 8, 0}};
        for (int i = 0; i < 2; i++) {
            goTo(where[i][0], 0, 0);
            GameCanvas.stats[1] = 1;
            GameCanvas.stats[8] = 0;
            GameCanvas.battleId = 1;
            GameCanvas.nextState = 12;
            assertEquals(10, fight());
            frames(3);
            assertEquals(11, state());
            assertEquals(where[i][1], GameCanvas.chapter);
            assertEquals(where[i][2], ItemManager.currentStage);
            short[][] entrances = (short[][]) get(GameCanvas.map, "entrances");
            assertArrayEquals(entrances[3], new short[]{GameCanvas.map.posX, GameCanvas.map.posY});
            assertEquals(1, GameCanvas.stats[1]);
        }
    }

    @Test
    public void randomBattlesHappenOnlyInChaptersWithEnemies() throws Exception {
        // Chapter 0 has no enemies, so 100 steps stay on the map; in chapter 1 some step out of
        // 400 must start a battle, with an id from 1 to 6.
        goTo(0, 4, 0);
        GameCanvas.stats[9] = 5;
        for (int i = 0; i < 100; i++) {
            press(i % 20 < 10 ? RIGHT : LEFT);
            assertEquals(11, state());
        }
        goTo(1, 0, 0);
        boolean met = false;
        for (int i = 0; i < 400 && !met; i++) {
            press(i % 10 < 5 ? DOWN : UP);
            met = state() == 12 || state() == 13;
        }
        assertTrue(met);
        assertTrue(GameCanvas.battleId >= 1 && GameCanvas.battleId <= 6);
    }

    @Test
    public void theRescueSceneWalksOnWithoutRandomBattlesToEntry43() throws Exception {
        set(GameCanvas.map, "random", new java.util.Random() {
            protected int next(int bits) {
                return 0;
            }
        });
        GameCanvas.stats[9] = 16;
        GameCanvas.enterChoice(3, 16);
        frames(40);
        assertEquals(23, state());
        assertEquals(43, GameCanvas.entryIndex);
        set(GameCanvas.map, "random", new java.util.Random());
    }

    @Test
    public void eventsAreLiveOnlyInTheirProgressRange() throws Exception {
        goTo(0, 4, 0);
        // At progress 1 the event two tiles up is not live; at 2 it gives entry 2 and moves
        // progress to 3, past its range, so stepping back on it does nothing, and the villager at
        // (9, 6) stays silent until progress 4.
        GameCanvas.stats[9] = 1;
        press(UP, 2);
        assertEquals("entry 2 waits for progress 2", 11, state());
        GameCanvas.stats[9] = 2;
        press(DOWN);
        press(UP);
        assertEquals(23, state());
        assertEquals(2, GameCanvas.entryIndex);
        talkThrough();
        assertEquals(3, GameCanvas.stats[9]);
        press(DOWN);
        press(UP);
        assertEquals("not again", 11, state());
        use(9, 6);
        assertEquals("the villager is silent before progress 4", 11, state());
    }

    @Test
    public void aSaveMadeOnAMapLoadsBackOntoThatChaptersMapAtThePosition() throws Exception {
        // Saves at (3, 4) on chapter 3's map, then from chapter 0 opens the menu by setting
        // nextState 2 and loads; the player comes back in chapter 3, stage 0, at (3, 4).
        goTo(3, 0, 0);
        strong();
        GameCanvas.stats[9] = 8;
        walkTo(3, 4);
        press(LEFT_SOFT);
        press(DOWN, 4);
        press(FIRE);
        press(FIRE);
        goTo(0, 0, 0);
        press(DOWN, 3);
        GameCanvas.nextState = 2;
        frames(2);
        press(DOWN, 3);
        press(FIRE);
        frames(3);
        assertEquals(11, state());
        assertEquals(3, GameCanvas.chapter);
        assertEquals(0, ItemManager.currentStage);
        assertEquals(3, GameCanvas.map.posX);
        assertEquals(4, GameCanvas.map.posY);
    }
}
