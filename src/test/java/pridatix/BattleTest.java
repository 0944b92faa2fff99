/*
 * Drives battles through key presses and frame steps and checks the numbers they produce: damage
 * as attack minus defence, capped at the HP left, the MP cost of magic, item healing, flight,
 * rewards and level-ups, defeat and the story steps after the fixed battles. Before each test the
 * setup starts a new game on the chapter 1 map and opens battle 3 against two enemies. State 13 is
 * the battle with its command row, and activeIndex -1 marks that row as waiting for a command.
 */
package pridatix;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pridatix.Phone.*;

public class BattleTest {
    /**
     * The battle renderer as it stands after setup; tests read and set its cursor, entries and
     * phase fields directly.
     */
    private GameCanvas.BattleRenderer battle;

    // Two of chapter 1's weakest enemies (100 HP, attack 26, defence 18) against a new hero.
    @Before
    public void meetTwoEnemies() throws Exception {
        newGame();
        goTo(1, 0, 0);
        GameCanvas.battleId = 3;
        GameCanvas.nextState = 12;
        // One frame takes the requested state 12 into the battle proper, state 13.
        frames(1);
        battle = GameCanvas.renderer;
        assertEquals(13, state());
        assertEquals(2, battle.count);
    }

    // Lets the turn run until the command row waits again (or the battle ends).
    private static void endOfTurn() {
        // At most 200 frames, so a turn that never hands back the command row fails an assertion
        // instead of hanging the test.
        for (int i = 0; i < 200 && state() == 13 && GameCanvas.renderer.activeIndex != -1; i++) {
            frames(1);
        }
    }

    @Test
    public void theCommandRowWrapsAndAnAttackHitsALivingTargetAndTheEnemiesHitBack() {
        // The command row has four entries: left from 0 wraps to 3, and right from 3 wraps back to
        // 0.
        press(LEFT);
        assertEquals(3, battle.cursor);
        press(RIGHT);
        assertEquals(0, battle.cursor);
        // Zeroing column 1 of the first entry marks that enemy dead, so the target cursor starts
        // on the living second one and up cannot leave it.
        battle.entries[0][1] = 0;
        press(FIRE);
        assertEquals("the dead one is skipped", 1, battle.cursor);
        press(UP);
        assertEquals(1, battle.cursor);
        press(FIRE);
        endOfTurn();
        // 100 HP less 30 - 18 = 12 gives 88; the hero's defence of 14 makes an enemy hit 26 - 14 =
        // 12, and only the living enemy hits, so the hero also ends on 88.
        assertEquals("attack 30 against defence 18", 88, battle.entries[1][3]);
        assertEquals("one living enemy hits for 26 - 14", 88, GameCanvas.stats[1]);
        // With 5 HP left, a hit of 12 leaves 0, not -7.
        battle.entries[1][3] = 5;
        press(FIRE);
        press(FIRE);
        endOfTurn();
        assertEquals("the damage stops at what is left", 0, battle.entries[1][3]);
    }

    @Test
    public void magicListsTheAllowedSkillsAndChargesMpOnlyOnTheTarget() {
        // With no skills the list is empty and quantity stays -1; with two skills, three downs
        // stop on the last index, 1.
        GameCanvas.skillCount = 0;
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals("level too low: no skill", -1, battle.quantity);
        GameCanvas.skillCount = 2;
        press(DOWN, 3);
        assertEquals("the list ends at the skills the level allows", 1, battle.cursor);
        press(UP);
        // 20 MP is too little: state 100 shows the message, and after 12 frames the command row
        // returns.
        GameCanvas.stats[2] = 20;
        press(FIRE);
        assertEquals(100, state());
        assertEquals("灵力值不足", GameCanvas.messages[0]);
        frames(12);
        assertEquals(13, state());
        GameCanvas.stats[2] = 100;
        press(FIRE);
        assertEquals("choosing a target", 0, battle.quantity);
        // The left soft key backs out of target choice; MP is taken only when a target is
        // confirmed, 100 - 25 = 75.
        press(LEFT_SOFT);
        press(FIRE);
        assertEquals("nothing charged before the target", 100, GameCanvas.stats[2]);
        press(FIRE);
        assertEquals(75, GameCanvas.stats[2]);
        endOfTurn();
        // 100 - (15 + 40) = 45.
        assertEquals("15 + 40 damage", 45, battle.entries[0][3]);
    }

    @Test
    public void anItemHealsInBattleAndIsUsedUp() throws Exception {
        // Two rights pick the item command; the list holds one potion slot, so down stays on 0. HP
        // goes 20 + 35 - 2 × 12 = 31, and the slot's count drops to 4.
        GameCanvas.stats[1] = 20;
        press(RIGHT, 2);
        press(FIRE);
        press(DOWN);
        assertEquals("one potion slot: the list ends there", 0, battle.cursor);
        press(FIRE);
        press(FIRE);
        endOfTurn();
        assertEquals("+35, then two hits of 12", 20 + 35 - 24, GameCanvas.stats[1]);
        assertEquals(4, slots(1)[1][1]);
    }

    @Test
    public void fleeingSucceedsOrFailsAtRandom() throws Exception {
        boolean fled = false, caught = false;
        // Up to 60 tries until both outcomes are seen; a successful flight leaves the battle for
        // the map, so setup runs again, and HP is refilled so that a failed try shows as HP below
        // 100.
        for (int i = 0; i < 60 && !(fled && caught); i++) {
            if (state() != 13) {
                meetTwoEnemies();
            }
            GameCanvas.stats[1] = 100;
            press(LEFT);
            press(FIRE);
            for (int f = 0; f < 40 && state() == 13 && battle.activeIndex != -1; f++) {
                frames(1);
            }
            if (state() == 11) {
                fled = true;
            } else {
                assertEquals(13, state());
                assertTrue("the enemies hit", GameCanvas.stats[1] < 100);
                caught = true;
            }
        }
        assertTrue(fled && caught);
    }

    @Test
    public void victoryPaysAndEnoughExperienceRaisesTheLevel() {
        // With experience at 300 and both enemies on 1 HP, two attacks end the battle: money 500 +
        // 40 = 540, experience 300 + 60 = 360.
        GameCanvas.stats[6] = 300;
        GameCanvas.stats[1] = 50;
        battle.entries[0][3] = 1;
        battle.entries[1][3] = 1;
        press(FIRE);
        press(FIRE);
        endOfTurn();
        press(FIRE);
        press(FIRE);
        endOfTurn();
        assertEquals("after the victory screen", 24, state());
        assertEquals("得到金钱40", battle.rewardLabels[0]);
        assertEquals(540, GameCanvas.stats[5]);
        assertEquals(360, GameCanvas.stats[6]);
        // Each level-up takes 17 frames; 360 passes two thresholds, so first level 2 with full HP
        // 107, then level 3 with its first skill, and no third raise follows.
        frames(1);
        assertEquals("level 2", 1, GameCanvas.stats[0]);
        assertEquals("full HP", 107, GameCanvas.stats[1]);
        frames(17);
        assertEquals("360 reaches level 3's threshold too", 2, GameCanvas.stats[0]);
        assertEquals("a skill", 1, GameCanvas.skillCount);
        frames(17);
        assertEquals(2, GameCanvas.stats[0]);
        assertEquals(11, state());
    }

    @Test
    public void defeatShowsItsMessageAndWakesTheHero() {
        // With 1 HP the first enemy hit ends in defeat state 25 with HP stopped at 0; 24 frames
        // later comes state 103, and 3 more wake the hero on the map in chapter 0 with 1 HP.
        GameCanvas.stats[1] = 1;
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < 100 && state() == 13; i++) {
            frames(1);
        }
        assertEquals("胜败乃兵家常事", 25, state());
        assertEquals("a hit takes no more than what is left", 0, GameCanvas.stats[1]);
        frames(24);
        assertEquals(103, state());
        frames(3);
        assertEquals(11, state());
        assertEquals(1, GameCanvas.stats[1]);
        assertEquals(0, GameCanvas.chapter);
    }

    @Test
    public void theFixedBattlesLeadToTheirStoryEntries() {
        // Each row: battle id, the story entry its victory opens, the progress after that entry,
        // and the money its victory pays.
        int[][] battles = {{7, 16, 8, 200}, {8, 24, 9, 250}, {9, 26, 10, 300}, {10, 28, 12, 350},
                {12, 42, 16, 500}, {13, 40, 16, 500}};
        for (int i = 0; i < battles.length; i++) {
            goTo(8, 0, 0);
            GameCanvas.stats[9] = 0;
            GameCanvas.battleId = (byte) battles[i][0];
            GameCanvas.nextState = 12;
            // The hero is made strong so that fight ends in the dialogue state 23 rather than in
            // defeat.
            strong();
            int money = GameCanvas.stats[5];
            assertEquals(23, fight());
            assertEquals("the money its victory screen names", battles[i][3], GameCanvas.stats[5] - money);
            assertEquals(battles[i][1], GameCanvas.entryIndex);
            talkThrough();
            assertEquals(battles[i][2], GameCanvas.stats[9]);
        }
    }

    // Battle 11's second kind (sprite row 7) has two attacks; the hero only takes the hits here.
    @Test
    public void rowSevenEnemiesAttackWithBothTheirAnimations() {
        GameCanvas.battleId = 11;
        GameCanvas.nextState = 12;
        frames(1);
        // Attack 0 keeps both enemies alive and defence 30000 keeps the hero alive for up to 3000
        // frames; whenever the command row waits, HP is refilled and an attack on target 0 is
        // ordered.
        GameCanvas.stats[7] = 0;
        GameCanvas.stats[8] = 30000;
        boolean hit = false, slide = false;
        for (int i = 0; i < 3000 && !(hit && slide) && state() == 13; i++) {
            if (battle.activeIndex == -1) {
                GameCanvas.stats[1] = 100;
                battle.cursor = 0;
                press(FIRE);
                press(FIRE);
            }
            frames(1);
            // battlePhase 1 to 9 names the acting entry as index + 1; at step 1 of a sprite-row-7
            // enemy, attackAnimation is 1 for the hit and 0 for the slide.
            if (battle.battlePhase > 0 && battle.battlePhase < 10 && battle.battleStep == 1
                    && battle.entries[battle.battlePhase - 1][0] == 7) {
                hit |= battle.attackAnimation == 1;
                slide |= battle.attackAnimation == 0;
            }
        }
        assertTrue("the hit", hit);
        assertTrue("the slide", slide);
    }
}
