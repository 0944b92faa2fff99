/*
 * Buys and sells at the herb and equipment counters of the village map (chapter 0, stage 4) and
 * sleeps at its inn, all by key presses. Each test starts a new game and goes there; use walks up
 * to a counter tile on row 8 and presses FIRE. shop is the canvas's renderer, whose quantity and
 * ownedItems show the open list. The money in stats[5] starts at 500, and slot 1 holds five herbs
 * of id 0.
 */
package pridatix;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static pridatix.Phone.*;

public class ShopTest {
    private GameCanvas.BattleRenderer shop;

    @Before
    public void village() throws Exception {
        newGame();
        goTo(0, 4, 1);
        shop = GameCanvas.renderer;
    }

    // Opens the herb (2), equipment (5) or inn (8) counter of Gao village.
    private static void counter(int x) {
        use(x, 8);
        assertEquals(20, state());
    }

    // Buys from the open buy list: the quantity is raised with the left key.
    private static void buy(int quantity) {
        press(LEFT, quantity);
        press(FIRE);
        assertEquals(100, state());
        frames(12);
    }

    @Test
    public void herbsCostTheirPriceStackToThirtyAndStopWhenTheBagIsFull() throws Exception {
        counter(2);
        press(FIRE);
        assertEquals(18, state());
        // Twelve presses ask for twelve, but 500 coins at 50 each cap the quantity at 10; the ten
        // join the five in slot 1, making 15.
        press(LEFT, 12);
        assertEquals("500 buys ten at 50", 10, shop.quantity);
        press(FIRE);
        frames(12);
        assertEquals(0, GameCanvas.stats[5]);
        assertEquals(15, slots(1)[1][1]);
        GameCanvas.stats[5] = 500;
        slots(1)[1][1] = 28;
        // The quantity starts from zero again, so five at 50 cost 250: two fill slot 1 up to 30
        // and three spill into slot 2.
        buy(5);
        assertEquals("交易完成", GameCanvas.messages[0]);
        assertArrayEquals(new byte[]{0, 30}, slots(1)[1]);
        assertArrayEquals(new byte[]{0, 3}, slots(1)[2]);
        assertEquals(250, GameCanvas.stats[5]);
        // With all 20 rows full of another herb at 30 there is no room, so the purchase is refused
        // and the money stays at 250.
        for (int slot = 1; slot <= 20; slot++) {
            slots(1)[slot] = new byte[]{1, 30};
        }
        slots(1)[0][0] = 20;
        buy(2);
        assertEquals("药品栏已满", GameCanvas.messages[0]);
        assertEquals("nothing fitted, nothing paid", 250, GameCanvas.stats[5]);
    }

    @Test
    public void equipmentIsBoughtOnePieceAtATimeWhenItIsAffordable() throws Exception {
        counter(5);
        press(FIRE);
        GameCanvas.stats[5] = 50;
        // At 50 coins the 100-coin piece can't be afforded, so LEFT leaves the quantity at 0; at
        // 500, three presses still give 1.
        press(LEFT, 2);
        assertEquals("九齿耙 costs 100", 0, shop.quantity);
        GameCanvas.stats[5] = 500;
        press(LEFT, 3);
        assertEquals(1, shop.quantity);
        press(FIRE);
        frames(12);
        assertEquals(400, GameCanvas.stats[5]);
        // The piece goes to row 3 as id 0 with count 1, and the row count in slots(2)[0][0]
        // becomes 3.
        assertEquals(3, slots(2)[0][0]);
        assertArrayEquals(new byte[]{0, 1}, slots(2)[3]);
    }

    @Test
    public void theSellListHoldsWhatIsOwnedButNotWhatIsWornAndShrinksWithEachSale() throws Exception {
        counter(2);
        press(DOWN);
        press(FIRE);
        frames(1);
        assertEquals(22, state());
        assertEquals(1, shop.ownedItems.length);
        assertArrayEquals(new int[]{0, 5}, shop.ownedItems[0]);
        press(LEFT, 3);
        press(FIRE);
        // Sold at 25 each, half its buy price of 50: 500 + 3 × 25 = 575, leaving 2 of the 5 in the
        // slot.
        assertEquals("three at 25", 575, GameCanvas.stats[5]);
        assertEquals(2, slots(1)[1][1]);
        press(LEFT, 9);
        // The quantity is capped by the 2 still owned; selling both empties ownedItems.
        assertEquals("no more than owned", 2, shop.quantity);
        press(FIRE);
        assertEquals(625, GameCanvas.stats[5]);
        assertEquals("sold out", 0, shop.ownedItems.length);
        press(LEFT_SOFT);

        // A count of -1 marks row 1's piece as worn, which keeps it off the sell list; row 3 gets
        // one piece of id 10.
        slots(2)[1][1] = -1;
        slots(2)[3] = new byte[]{10, 1};
        slots(2)[0][0] = 3;
        counter(5);
        press(DOWN);
        press(FIRE);
        frames(1);
        assertEquals("the worn 九齿耙 is not offered", 1, shop.ownedItems.length);
        assertArrayEquals(new int[]{10, 2}, shop.ownedItems[0]);
        press(LEFT);
        press(FIRE);
        assertEquals(675, GameCanvas.stats[5]);
        // Selling one at 50 lowers the listed count for id 10 by one, while the worn row keeps its
        // -1.
        assertArrayEquals(new int[]{10, 1}, shop.ownedItems[0]);
        assertArrayEquals(new byte[]{0, -1}, slots(2)[1]);
    }

    @Test
    public void theInnCharges100ForAFullNightAndRefusesLess() {
        // With 150 coins a night costs 100 and sets stats[1] and stats[2] to 100; the inn screen
        // 101 then runs out back to the map.
        GameCanvas.stats[1] = 3;
        GameCanvas.stats[2] = 4;
        GameCanvas.stats[5] = 150;
        counter(8);
        press(FIRE);
        assertEquals(101, state());
        assertEquals(50, GameCanvas.stats[5]);
        assertEquals(100, GameCanvas.stats[1]);
        assertEquals(100, GameCanvas.stats[2]);
        frames(12);
        assertEquals(11, state());
        // 50 coins is less than the 100 a night costs, so the inn refuses, and the money and
        // stats[1] stay as they were.
        GameCanvas.stats[1] = 3;
        counter(8);
        press(FIRE);
        assertEquals("没钱也想来住宿", GameCanvas.messages[0]);
        assertEquals(50, GameCanvas.stats[5]);
        assertEquals(3, GameCanvas.stats[1]);
    }
}
