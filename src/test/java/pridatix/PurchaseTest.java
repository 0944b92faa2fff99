/*
 * Checks the coin purchase reached from the in-game menu, and the music calls made as screens
 * change. Each test starts a new game. The purchase tests put their own object into the canvas's
 * private gameData field by reflection, so the page shown and the coins added follow what that
 * object answers. The music test swaps GameCanvas.player for a recorder and puts the real one back
 * in finally, because every test uses Phone's one static canvas.
 */
package pridatix;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pridatix.Phone.*;

/** The coin purchase through the in-game menu, and the music calls. */
public class PurchaseTest {
    /** Test-only buyer whose SMS payment goes through, in the tier the test names. */
    static class PaidBuyer extends GameState {
        /**
         * getPartySize returns this, so it picks the offer page: 10 gives 54, 3 gives 58 and 1
         * gives 50.
         */
        int tier;
        /**
         * Counts grantCoins calls; a paid purchase must make exactly one.
         */
        int granted;

        /**
         * Both reads answer 0, and with them a confirmed offer reaches the success page 52 instead
         * of the failure countdown.
         */
        public byte readPayment() {
            return 0;
        }

        public byte readCountdown() {
            return 0;
        }

        public void grantCoins() {
            granted++;
        }

        public int getPartySize() {
            return tier;
        }
    }

    /** Test-only music player that writes down what it is asked to play. */
    static class Recorder extends GameData {
        Vector calls = new Vector();

        public void enter(int track, int loopCount) {
            calls.addElement("enter " + track + " " + loopCount);
        }

        public void leave() {
            calls.addElement("leave");
        }
    }

    private Object standIn;

    @Before
    public void phone() throws Exception {
        newGame();
        if (standIn == null) {
            standIn = get(canvas, "gameData");
        }
        set(canvas, "gameData", standIn);
    }

    /**
     * Opens the in-game menu with the left soft key and confirms its second entry, the coin offer.
     */
    private static void buyCoins() {
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
    }

    @Test
    public void theStandInNeverTakesThePaymentAndMoneyStays() throws Exception {
        buyCoins();
        assertEquals("the offer page", 50, state());
        press(LEFT_SOFT);
        assertEquals("cancel returns at once", 3, state());
        // The menu cursor is still on the coin entry, so the first FIRE reopens the offer and the
        // second confirms it.
        press(FIRE);
        press(FIRE);
        assertEquals(51, state());
        assertEquals("发送中……", 100, GameCanvas.payCountdown);
        // One frame drops payCountdown from 100 to 2, the failure page; the five frames after it
        // add no coins, and the new game's 500 stays.
        frames(1);
        assertEquals("the failure page", 2, GameCanvas.payCountdown);
        frames(5);
        assertEquals(500, GameCanvas.stats[5]);
        press(LEFT_SOFT);
        assertEquals(3, state());
        assertEquals(1, GameCanvas.menuType);
    }

    @Test
    public void thePagesFollowTheBuyersTierAndAPaidPurchaseAdds500Once() throws Exception {
        PaidBuyer buyer = new PaidBuyer();
        set(canvas, "gameData", buyer);
        buyer.tier = 10;
        buyCoins();
        assertEquals("free coins", 54, state());
        press(LEFT_SOFT);
        buyer.tier = 3;
        press(FIRE);
        assertEquals("two-step offer", 58, state());
        press(LEFT_SOFT);
        buyer.tier = 1;
        press(FIRE);
        assertEquals(50, state());
        press(FIRE);
        // Ten frames carry the confirmed offer to page 52, adding 500 to the 500 a new game starts
        // with.
        frames(10);
        assertEquals(52, state());
        assertEquals(1000, GameCanvas.stats[5]);
        assertEquals(1, buyer.granted);
        press(LEFT_SOFT);
        assertEquals(3, state());
    }

    @Test
    public void musicFollowsTheScreensWhenSoundIsOnAndStaysSilentWhenOff() throws Exception {
        Recorder music = new Recorder();
        GameData real = GameCanvas.player;
        GameCanvas.player = music;
        try {
            GameCanvas.soundOff = 0;
            goTo(1, 0, 0);
            // Five frames on a screen still give a single enter call, so a track starts when the
            // screen changes, not on every frame; each call asks for loop count -1.
            frames(5);
            GameCanvas.battleId = 1;
            GameCanvas.nextState = 12;
            frames(5);
            GameCanvas.level = 1;
            GameCanvas.nextState = 19;
            frames(5);
            GameCanvas.nextState = 11;
            frames(2);
            assertEquals("each screen starts its track once", "[enter 2 -1, enter 3 -1, enter 1 -1]", music.calls.toString());
            press(LEFT_SOFT);
            assertEquals("the main menu stops it", "leave", music.calls.lastElement());
            press(FIRE);
            frames(2);
            canvas.hideNotify();
            assertEquals("hiding stops it", "leave", music.calls.lastElement());
            GameCanvas.soundOff = 1;
            // Clearing musicTrack means the silence below comes from soundOff, not from a track
            // already marked as playing.
            GameCanvas.musicTrack = 0;
            music.calls.removeAllElements();
            GameCanvas.nextState = 12;
            frames(5);
            GameCanvas.nextState = 11;
            frames(5);
            assertTrue(music.calls.toString(), music.calls.isEmpty());
        } finally {
            GameCanvas.player = real;
            GameCanvas.soundOff = 0;
        }
    }
}
