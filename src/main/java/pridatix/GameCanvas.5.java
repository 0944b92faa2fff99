/*
 * Runs the key handling for a role-playing game's menus: the main menu, selling, buying, the
 * battle command menu and a tabbed item and equipment screen. GameCanvas keeps the shared game
 * data in static fields, and the inner BattleRenderer reads and changes them. Each handler
 * switches on pendingKey, changes cursor, selectedAction and quantity, and picks the next screen
 * by writing nextState. Items live in the choices slot tables. Sales, purchases, item use and
 * equipping change the numbers in stats, with stats[5] acting as the money that is spent and
 * earned.
 */
package pridatix;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All fields the menus share are static, so every BattleRenderer instance sees the same stats, key
 * and state values.
 */
public class GameCanvas extends Canvas implements Runnable {

    private Random random;
    private GameState gameData;
    static byte STATE_MESSAGE = 100;
    static final byte ACTION_GUARD = 0x32;
    static final byte ACTION_ATTACK = 0x33;
    static final byte ITEM_CANCEL = 54;
    /**
     * Meanings by index, from the code: [0] indexes levelStats; [1] and [2] are current values
     * capped by levelStats columns 0 and 1, and [2] also pays skill costs; [3] and [4] are
     * equipment sums; [5] is money; [7] and [8] are derived totals.
     */
    public static int[] stats = new int[10];
    /**
     * In the battle menu this bounds the skill list: a skill list opens only when it is positive,
     * and the cursor there stops below this value.
     */
    public static byte direction = 0;
    private String title = "RPG";
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public static int frameCounter;
    /**
     * Every handler switches on this and then sets it to 0, so each key press is handled only
     * once.
     */
    public static byte pendingKey;
    /**
     * The handlers write 11 to leave a screen and 100 to show the two message lines.
     */
    public static byte nextState;
    /**
     * Holds the state that was active when a message was raised, so it survives the switch of
     * nextState to 100.
     */
    public static byte defaultState;
    /**
     * The two lines of text shown while the state is 100.
     */
    public static String[] messages = new String[2];
    /**
     * Selects the table the shop and sell handlers work on: 1 uses the potion table with
     * buffStats, 2 the equipment table with weaponStats. In the main menu, 3 switches to a
     * two-option layout.
     */
    public static byte level;
    public static byte chapter;
    public static short nullCount;
    public static short timer;
    public static final byte  KEY_CANCEL    = 16;
    public static final byte  ICON_RIGHT    = 17;
    public static int anchorCenter;
    public static int battleMode;

    public class BattleRenderer {

        /**
         * Picks the table handleTabKey shows; the left and right keys cycle it through 0, 1 and 2.
         */
        public byte tab;
        /**
         * In handleTabKey, -1 means the slot list is being browsed and selectedAction is the
         * highlighted slot. Any other value is the slot that is open.
         */
        public int cursor;
        /**
         * In the battle menu, -1 means the top row of four actions. Otherwise it is the chosen
         * action index, matching actionNames.
         */
        public int selectedAction;
        /**
         * In the shop and sell screens this is the amount to trade. In the battle menu, -1 means a
         * skill or item is still being chosen, and otherwise it holds the chosen index while a
         * target is picked.
         */
        public int quantity;
        /**
         * Set to the confirmed target index, to 100 when fleeing, and to -1 when an attack is
         * cancelled.
         */
        public int activeIndex;
        public int cooldown;
        /**
         * Only column 2 is read here: the amount deducted from stats[2] when the skill with that
         * row index is used.
         */
        public short[][] skillCosts = {{40, 0, 25, 0}, {50, 0, 30, 0}, {60, 0, 35, 0}, {160, 0, 50, 0},
                {250, 0, 60, 0}, {300, 0, 70, 0}};
        // Slot tables: [1] holds potions, [2] equipment; entry [x][0][0] is the number of used slots.
        private byte[][][] choices = new byte[3][21][2];
        /**
         * Their order matches the cursor values in handleMenuKey: 0 takes the targeting branch and
         * 3 the flee branch.
         */
        String[] actionNames = {"攻击", "法术", "物品", "逃跑"};
        /**
         * Each row is an item id in [0] and an owned amount in [1]. The sell handler indexes it by
         * cursor.
         */
        public int[][] ownedItems;
        private byte[][] attributes = {{2, 5}, {3, 5}, {2, 5}, {3, 5}, {3, 7}, {3, 7}, {1, 2}};
        public short[][] positions = {{141, 95}, {176, 95}, {176, 135}, {176, 175}, {141, 175}};
        public short[][] targetPositions = {{71, 95}, {106, 95}, {106, 135}, {106, 175}, {71, 175}};
        public Image[] icons;
        public int[][] offsets = {{0, 0}, {0, 0}, {0, 0}, {-2, -2}, {27, -3}, {49, -7}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        /**
         * Number of rows of entries in use. The battle menu's targeting treats 1, 2 and 3
         * differently.
         */
        public int count;
        /**
         * Per row, [1] non-zero marks an entry that can still be chosen. updatePage clears [1] for
         * any row whose [3] is 0.
         */
        public int[][] entries;
        /**
         * Scan start for updatePage. Besides slot indices it takes the values 10 and 11 there, and
         * resetScroll sets it to 0.
         */
        public int lastSlot;
        public int battleStep;

        /**
         * Rebuilds both tables from scratch. Equipment gets two slots, item 0 and item 10, each
         * with count 1. Potions get one slot of item 0 with count 5. Ids 0 and 10 fall in
         * different isEquipType groups, so both can be equipped.
         */
        public void resetInventory() {
            choices = new byte[3][21][2];
            choices[2][0][0] = 2;
            choices[2][1][0] = 0;
            choices[2][1][1] = 1;
            choices[2][2][0] = 10;
            choices[2][2][1] = 1;
            choices[1][0][0] = 1;
            choices[1][1][0] = 0;
            choices[1][1][1] = 5;
        }

        public void handleMainMenuKey() {
            switch (pendingKey) {
                case 5:
                case 15:
                    // With level 3 there are two choices: cursor 1 leaves with state 11, and
                    // anything else goes to state 101.
                    if (level == 3) {
                        if (cursor == 1) {
                            nextState = 11;
                            break;
                        }
                        nextState = 101;
                        battleStep = -1;
                        break;
                    }
                    if (cursor == 0) {
                        nextState = 17;
                        break;
                    }
                    if (cursor == 1) {
                        nextState = 21;
                        break;
                    }
                    if (cursor == 2) {
                        nextState = 11;
                    }
                    break;
                case 11:
                    // The cursor stays within 0 to 2 and never wraps. Moving up clears quantity,
                    // and in level 3 moving down sets it to 1, so quantity tracks the highlighted
                    // choice there.
                    cursor--;
                    if (cursor == -1) {
                        cursor = 0;
                    }
                    quantity = 0;
                    if (level == 3) {
                        quantity = 0;
                    }
                    break;
                case 12:
                    cursor++;
                    if (cursor == 3) {
                        cursor = 2;
                    }
                    if (level == 3) {
                        quantity = 1;
                    }
                    break;
                case 16:
                    nextState = 11;
                    break;
                default:
                    break;
            }
            // Cleared even for unhandled keys, so a stray key is not handled again on the next
            // call.
            pendingKey = 0;
        }

        /**
         * Sells quantity units of the highlighted owned item from the table chosen by level. A
         * confirm with quantity 0 does nothing.
         */
        public void handleInventoryKey() {
            switch (pendingKey) {
                case 5:
                case 15:
                    if (quantity != 0) {
                        if (level == 1) {
                            // The money is credited from the full quantity before the slots are
                            // drained, because the loop below reduces quantity as it goes.
                            stats[5] = (short) (stats[5] + quantity * buffStats[ownedItems[cursor][0]][3]);
                            // The sale is taken from every slot of the same id. If a slot holds
                            // enough, only that slot is reduced. Otherwise the slot is emptied and
                            // the rest is taken from later slots. For example, selling 35 from
                            // stacks of 30 and 10 empties the first slot, leaves 5 to take, and
                            // cuts the second to 5.
                            for (int j = 1; j <= choices[1][0][0]; j++) {
                                if (ownedItems[cursor][0] == choices[1][j][0]) {
                                    if (choices[1][j][1] >= quantity) {
                                        choices[1][j][1] = (byte) (choices[1][j][1] - quantity);
                                        break;
                                    }
                                    quantity -= choices[1][j][1];
                                    choices[1][j][1] = 0;
                                }
                            }
                            // Draining can leave zero-count holes in the middle of the table, so
                            // the slots are packed again and the used count is corrected.
                            compactSlots(1);
                            break;
                        }
                        if (level == 2) {
                            stats[5] = (short) (stats[5] + quantity * weaponStats[ownedItems[cursor][0]][3]);
                            for (int j = 1; j <= choices[2][0][0]; j++) {
                                // equipped pieces (-1) are not sold
                                if (ownedItems[cursor][0] == choices[2][j][0] && choices[2][j][1] != -1) {
                                    if (choices[2][j][1] >= quantity) {
                                        choices[2][j][1] = (byte) (choices[2][j][1] - quantity);
                                        break;
                                    }
                                    quantity -= choices[2][j][1];
                                    choices[2][j][1] = 0;
                                }
                            }
                            compactSlots(2);
                        }
                    }
                    break;
                case 11:
                    cursor--;
                    if (cursor == -1) {
                        cursor = 0;
                    }
                    quantity = 0;
                    break;
                case 12:
                    cursor++;
                    // The cursor stops on the last row of ownedItems.
                    if (cursor == ownedItems.length) {
                        cursor--;
                    }
                    quantity = 0;
                    break;
                case 13:
                    if (ownedItems.length > 0) {
                        quantity++;
                        // The amount to sell can never be more than the amount owned in the
                        // highlighted row.
                        if (quantity > ownedItems[cursor][1]) {
                            quantity--;
                        }
                    }
                    break;
                case 14:
                    quantity--;
                    if (quantity == -1) {
                        quantity = 0;
                    }
                    break;
                case 16:
                    nextState = 11;
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        }

        // Moves filled slots down into empty ones and updates the used-slot count.
        public void compactSlots(int type) {
            // free only moves forward, because every slot below it has already been filled. Each
            // non-empty slot, scanned from 19 downward, is copied into the lowest hole and then
            // cleared.
            int free = 1;
            int last;
            for (last = 19; last > 0; last--) {
                if (choices[type][last][1] != 0) {
                    for (; free < last; free++) {
                        if (choices[type][free][1] == 0) {
                            choices[type][free][0] = choices[type][last][0];
                            choices[type][free][1] = choices[type][last][1];
                            break;
                        }
                    }
                    // Once free reaches last, no hole is left below this slot, so last is the used
                    // count. For example, with slot 1 empty and slot 2 filled, slot 2 moves into
                    // slot 1, and at last = 1 the count becomes 1.
                    if (free == last) {
                        choices[type][0][0] = (byte) last;
                        break;
                    }
                    choices[type][last][0] = 0;
                    choices[type][last][1] = 0;
                }
            }
            // The scan only reaches 0 when no slot stayed filled, so the count becomes 0.
            if (last == 0) {
                choices[type][0][0] = (byte) last;
            }
            // Always runs after packing, whether or not anything moved.
            onInventoryChanged();
        }

        /**
         * Sets lastSlot to one of three kinds of result. It is 10 when stats[1] has dropped to 0
         * or below. Otherwise it is one past the next live entry at or after the old lastSlot, or
         * 11 when no entry from there on is live.
         */
        private void updatePage() {
            if (stats[1] <= 0) {
                lastSlot = 10;
                battleStep = -1;
                return;
            }
            for (int i = 0; i < count; i++) {
                // An entry whose [3] reached 0 is marked as no longer live before the scan, so it
                // is skipped.
                if (entries[i][3] == 0) {
                    entries[i][1] = 0;
                }
            }
            int slot;
            for (slot = lastSlot; slot < count; slot++) {
                if (entries[slot][1] != 0) {
                    lastSlot = slot + 1;
                    battleStep = -1;
                    break;
                }
            }
            // The scan ran off the end without breaking, so no live entry is left.
            if (slot == count) {
                lastSlot = 11;
                battleStep = -1;
            }
        }

        /**
         * Buys quantity units of the highlighted shop row. Potions can be bought in any affordable
         * amount, and equipment one piece at a time.
         */
        public void handleShopKey() {
            switch (pendingKey) {
                case 5:
                case 15:
                    if (quantity != 0) {
                        if (level == 1) {
                            int bought;
                            // Adds one potion per pass and stops at the first one that has no
                            // room, so bought ends as the number that fit.
                            for (bought = 0; bought < quantity && addItem(cursor) != 0; bought++) {
                            }

                            // Only the potions that fit are charged. For example, asking for 5
                            // when 3 fit charges 3 times the price and shows the bag-full message
                            // instead of the success message.
                            if (bought != quantity) {
                                stats[5] = stats[5] - buffStats[cursor][2] * bought;
                                defaultState = nextState;
                                messages[0] = "药品栏已满";
                                messages[1] = "请你检察一下";
                                battleStep = -1;
                                nextState = 100;
                            } else {
                                stats[5] = stats[5] - buffStats[cursor][2] * quantity;
                                defaultState = nextState;
                                messages[0] = "交易完成";
                                messages[1] = "希望下次再来";
                                battleStep = -1;
                                nextState = 100;
                            }
                        } else if (level == 2) {
                            // Each equipment purchase takes a new slot with count 1, up to 20 used
                            // slots. Pieces never stack.
                            if (choices[2][0][0] < 20) {
                                choices[2][0][0] = (byte) (choices[2][0][0] + 1);
                                choices[2][choices[2][0][0]][0] = (byte) cursor;
                                choices[2][choices[2][0][0]][1] = 1;
                                stats[5] = stats[5] - weaponStats[cursor][2];
                                defaultState = nextState;
                                messages[0] = "交易完成";
                                messages[1] = "希望下次再来";
                                battleStep = -1;
                                nextState = 100;
                            } else {
                                defaultState = nextState;
                                messages[0] = "装配栏已满";
                                messages[1] = "请你检察一下";
                                battleStep = -1;
                                nextState = 100;
                            }
                        }
                    }

                    // Both are reset after every confirm, whether or not anything was bought.
                    quantity = 0;
                    cursor = 0;
                    break;
                case 11:
                    --cursor;
                    if (cursor == -1) {
                        cursor = 0;
                    }

                    quantity = 0;
                    break;
                case 12:
                    ++cursor;
                    // The cursor stops before the last seven herbNames or the last four equipNames
                    // entries, which keeps those entries out of the shop list.
                    if (level == 1 && cursor == herbNames.length - 7) {
                        --cursor;
                    } else if (level == 2 && cursor == equipNames.length - 4) {
                        --cursor;
                    }

                    quantity = 0;
                    break;
                case 13:
                    ++quantity;
                    if (level == 1) {
                        // An extra unit is refused when the total price would be more than
                        // stats[5]. For example, at price 40 with 100 money, the quantity stops at
                        // 2.
                        if (quantity * buffStats[cursor][2] > stats[5]) {
                            --quantity;
                        }
                        break;
                    }
                    if (level == 2) {
                        // Equipment quantity is forced to 1, or to 0 when one piece cannot be
                        // afforded.
                        quantity = 1;
                        if (quantity * weaponStats[cursor][2] > stats[5]) {
                            --quantity;
                        }
                    }
                    break;
                case 14:
                    --quantity;
                    if (quantity == -1) {
                        quantity = 0;
                    }
                    break;
                case 16:
                    nextState = 11;
                    break;
                default:
                    break;
            }

            pendingKey = 0;
        }

        // Adds one potion, stacking up to 30 per slot; returns 0 when no slot is left.
        private int addItem(int itemId) {
            byte used = choices[1][0][0];

            // First tops up an existing stack of the same id that has not reached 30. A new slot
            // is only taken when no such stack exists.
            for (int slot = 1; slot <= used; ++slot) {
                if (choices[1][slot][0] == itemId && choices[1][slot][1] != 30) {
                    choices[1][slot][1]++;
                    return 1;
                }
            }

            // Table full at 20 used slots.
            if (used != 20) {
                int slot = used + 1;
                choices[1][0][0] = (byte) slot;
                choices[1][slot][0] = (byte) itemId;
                choices[1][slot][1] = 1;
                return 1;
            }
            return 0;
        }

        /**
         * Battle command menu with three levels: the action row (selectedAction -1), then a list
         * (quantity -1), then a target.
         */
        public void handleMenuKey() {
            switch (pendingKey) {
                case 5:
                case 15:
                    if (selectedAction == -1) {
                        if (cursor == 0) {
                            selectedAction = 0;
                            quantity = 0;
                            if (this.count == 1) {
                                cursor = 0;
                                break;
                            }

                            // With three entries the search looks only at 2 and then 1, so the
                            // cursor stays 0 when neither is live. With two entries it takes 0
                            // unless entry 0 is no longer live.
                            if (this.count != 2) {
                                for (int target = 2; target > 0; --target) {
                                    if (entries[target][1] != 0) {
                                        cursor = target;
                                        break;
                                    }
                                }
                            } else {
                                if (entries[0][1] == 0) {
                                    cursor = 1;
                                } else {
                                    cursor = 0;
                                }
                            }
                        } else if (cursor == 3) {
                            // Fleeing needs no further choice. It is confirmed at once, and
                            // activeIndex is set to 100.
                            cursor = 0;
                            selectedAction = 3;
                            quantity = 0;
                            activeIndex = 100;
                            resetScroll();
                        } else {
                            // Magic (1) and items (2) open their lists. quantity is left unchanged
                            // here.
                            selectedAction = cursor;
                            cursor = 0;
                        }
                    } else {
                        // Still choosing from a list. The item list needs at least one potion
                        // slot, and a skill needs enough stats[2] to pay its cost. If not, a
                        // message names the skill and its cost, and the menu stays as it was.
                        if (quantity == -1) {
                            if (selectedAction == 2) {
                                if (choices[1][0][0] == 0) {
                                    break;
                                }
                            } else {
                                if (direction <= 0) {
                                    break;
                                }
                                if (skillCosts[cursor][2] > stats[2]) {
                                    defaultState = nextState;
                                    messages[0] = "灵力值不足";
                                    messages[1] = skillDescriptions[cursor][0] + "需灵力" + skillCosts[cursor][2] + "点";
                                    battleStep = -1;
                                    nextState = 100;
                                    break;
                                }
                            }

                            // The chosen skill or item index is kept in quantity while the cursor
                            // moves on to pick a target.
                            quantity = cursor;
                            cursor = 0;
                        } else {
                            // The target is confirmed here. The skill cost is paid only at this
                            // point, so cancelling a target choice never spends stats[2].
                            activeIndex = cursor;
                            resetScroll();
                            if (selectedAction == 1) {
                                stats[2] = stats[2] - skillCosts[quantity][2];
                            }
                        }
                    }
                    break;
                case 11:
                    // Target moves skip entries whose [1] is 0. With three entries, moving up from
                    // 2 goes to 1 if it is live, else to 0. With two entries it always settles on
                    // 0 when 0 is live, else on 1.
                    if (selectedAction == 0) {
                        if (this.count == 1) {
                            cursor = 0;
                        } else if (this.count != 2) {
                            if (cursor == 1) {
                                if (entries[0][1] != 0) {
                                    cursor = 0;
                                }
                            } else if (cursor == 2) {
                                if (entries[1][1] != 0) {
                                    cursor = 1;
                                } else if (entries[0][1] != 0) {
                                    cursor = 0;
                                }
                            }
                        } else {
                            if (entries[0][1] == 0) {
                                cursor = 1;
                            } else {
                                cursor = 0;
                            }
                        }
                        break;
                    }

                    if (selectedAction == 1) {
                        if (quantity == -1) {
                            --cursor;
                            if (cursor == -1) {
                                cursor = 0;
                            }
                            break;
                        }

                        if (this.count == 1) {
                            cursor = 0;
                        } else if (this.count != 2) {
                            if (cursor == 1) {
                                if (entries[0][1] != 0) {
                                    cursor = 0;
                                }
                            } else if (cursor == 2) {
                                if (entries[1][1] != 0) {
                                    cursor = 1;
                                } else if (entries[0][1] != 0) {
                                    cursor = 0;
                                }
                            }
                        } else if (entries[0][1] == 0) {
                            cursor = 1;
                        } else {
                            cursor = 0;
                        }
                        break;
                    }

                    if (selectedAction == 2) {
                        if (quantity == -1) {
                            --cursor;
                            if (cursor == -1) {
                                cursor = 0;
                            }
                            break;
                        }

                        // The item target is always 0, so moving up only re-selects it.
                        cursor = 0;
                        break;
                    }

                    if (selectedAction == 3) {
                    }
                    break;
                case 12:
                    if (selectedAction == 0) {
                        if (this.count == 1) {
                            cursor = 0;
                        } else if (this.count != 2) {
                            if (cursor == 1) {
                                if (entries[2][1] != 0) {
                                    cursor = 2;
                                }
                            } else if (cursor == 0) {
                                if (entries[1][1] != 0) {
                                    cursor = 1;
                                } else if (entries[2][1] != 0) {
                                    cursor = 2;
                                }
                            }
                        } else if (entries[1][1] == 0) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                        break;
                    }

                    if (selectedAction == 1) {
                        if (quantity == -1) {
                            ++cursor;
                            // The skill list holds as many rows as the value of direction.
                            if (cursor == direction) {
                                --cursor;
                            }
                            break;
                        }

                        if (this.count == 1) {
                            cursor = 0;
                        } else if (this.count != 2) {
                            if (cursor == 1) {
                                if (entries[2][1] != 0) {
                                    cursor = 2;
                                }
                            } else if (cursor == 0) {
                                if (entries[1][1] != 0) {
                                    cursor = 1;
                                } else if (entries[2][1] != 0) {
                                    cursor = 2;
                                }
                            }
                        } else if (entries[1][1] == 0) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                        break;
                    }

                    if (selectedAction == 2) {
                        if (quantity == -1) {
                            ++cursor;
                            // The cursor can reach the used-slot count of the potion table.
                            if (cursor > choices[1][0][0]) {
                                --cursor;
                            }
                            break;
                        }

                        cursor = 0;
                    }
                    break;
                case 13:
                    // The action row wraps around: left from 0 goes to 3, and right from 3 goes to
                    // 0.
                    if (selectedAction == -1) {
                        --cursor;
                        if (cursor == -1) {
                            cursor = 3;
                        }
                    }
                    break;
                case 14:
                    if (selectedAction == -1) {
                        ++cursor;
                        if (cursor == 4) {
                            cursor = 0;
                        }
                    }
                    break;
                case 16:
                    // Cancelling steps back one level. From a skill or item target it returns to
                    // the list with the cursor on the chosen entry. From an attack target it goes
                    // back to the action row. From a list it goes back to the row with the cursor
                    // on that action.
                    if (quantity != -1) {
                        if (selectedAction != 0) {
                            cursor = quantity;
                            quantity = -1;
                        } else {
                            selectedAction = -1;
                            quantity = -1;
                            activeIndex = -1;
                            cursor = 0;
                        }
                    } else if (selectedAction != -1) {
                        cursor = selectedAction;
                        selectedAction = -1;
                    }
                    break;
                default:
                    break;
            }

            pendingKey = 0;
        }

        private void resetScroll() {
            // Restarts the updatePage scan from slot 0.
            lastSlot = 0;
            battleStep = -1;
        }

        /**
         * Tabbed item screen. While cursor is -1 the player browses slots of the table for tab,
         * with selectedAction as the slot. After a slot is opened, selectedAction picks option 1
         * (use or equip), option 2 (discard), or a third option that returns to the list.
         */
        public void handleTabKey() {
            switch (pendingKey) {
                case 5:
                case 15:
                    if (cursor == -1) {
                        // A slot opens only when its index is within the used count of the current
                        // table. The option cursor then starts at 1.
                        if (tab >= 0 && selectedAction >= 0 && selectedAction <= choices[tab][0][0]) {
                            cursor = selectedAction;
                            selectedAction = 1;
                        }
                        break;
                    }
                    // Potions are used from slot cursor in mode 0, so removeSlot later works on
                    // that same slot.
                    if (selectedAction == 1) {
                        if (tab == 1) {
                            applyItemEffect(cursor, 0);
                            break;
                        }
                        if (tab == 2) {
                            toggleEquip();
                        }
                        break;
                    }
                    if (selectedAction == 2) {
                        if (tab == 1) {
                            useItem(1);
                            break;
                        }
                        if (tab == 2) {
                            useItem(2);
                        }
                        break;
                    }
                    // The third option goes back to the list with the open slot highlighted.
                    selectedAction = cursor;
                    cursor = -1;
                    break;
                case 11:
                    // Both the slot list and the option list start at 1, so moving up never goes
                    // below 1.
                    --selectedAction;
                    if (selectedAction < 1) {
                        selectedAction = 1;
                    }
                    break;
                case 12:
                    // Browsing stops at the table's used count. When the table is empty the value
                    // is forced back to 1.
                    if (cursor == -1) {
                        if (tab >= 0) {
                            ++selectedAction;
                            if (selectedAction >= choices[tab][0][0]) {
                                selectedAction = choices[tab][0][0];
                            }

                            if (selectedAction == 0) {
                                selectedAction = 1;
                            }
                        }
                        break;
                    }
                    ++selectedAction;
                    // Tabs 1 and 2 offer three options. Tab 3 offers two, and every other tab has
                    // no upper limit here.
                    if (tab != 1 && tab != 2) {
                        if (tab == 3 && selectedAction == 3) {
                            selectedAction = 2;
                        }
                        break;
                    }
                    if (selectedAction == 4) {
                        selectedAction = 3;
                    }
                    break;
                case 13:
                    if (cursor == -1) {
                        // Switching tabs is only possible while browsing, and the highlight
                        // returns to slot 1.
                        --tab;
                        if (tab == -1) {
                            tab = 2;
                        }
                        selectedAction = 1;
                    }
                    break;
                case 14:
                    if (cursor == -1) {
                        ++tab;
                        if (tab == 3) {
                            tab = 0;
                        }
                        selectedAction = 1;
                    }
                    break;
                case 16:
                case 17:
                    nextState = 11;
                    break;
                default:
                    break;
            }

            pendingKey = 0;
        }

        /**
         * Discards the whole stack by zeroing its count, so removeSlot always takes the slot out.
         */
        private void useItem(int type) {
            choices[type][cursor][1] = 0;
            removeSlot(type);
        }

        /**
         * Removes a potion slot only once its count is 0. Later slots move down one place, and
         * slot 19 is cleared. The cursor and selection are left alone.
         */
        private void removeInventoryEntry(int slot) {
            if (choices[1][slot][1] == 0) {
                --choices[1][0][0];

                for (int next = slot; next < 19; ++next) {
                    choices[1][next][0] = choices[1][next + 1][0];
                    choices[1][next][1] = choices[1][next + 1][1];
                }

                choices[1][19][0] = 0;
                choices[1][19][1] = 0;
            }
        }

        /**
         * Does the same removal for the slot at cursor in either table, and then always returns to
         * the slot list.
         */
        private void removeSlot(int type) {
            if (choices[type][cursor][1] == 0) {
                --choices[type][0][0];

                for (int next = cursor; next < 19; ++next) {
                    choices[type][next][0] = choices[type][next + 1][0];
                    choices[type][next][1] = choices[type][next + 1][1];
                }

                choices[type][19][0] = 0;
                choices[type][19][1] = 0;
                // The slot is gone, so the highlight goes back to the first slot. Otherwise it
                // stays on the slot just used.
                selectedAction = 1;
            } else {
                selectedAction = cursor;
            }

            cursor = -1;
        }

        private int isEquipType(int slot) {
            // Ids 10 to 21 form one group and all others a second group. Only one piece per group
            // stays equipped.
            if (choices[2][slot][0] > 9 && choices[2][slot][0] < 22) {
                return 1;
            } else {
                return 0;
            }
        }

        // Equips or unequips the selected piece (-1 marks equipped) and recomputes attack and defence.
        private void toggleEquip() {
            if (choices[2][cursor][1] == -1) {
                choices[2][cursor][1] = 1;
            } else {
                choices[2][cursor][1] = -1;
                // Every other piece in the same group is set back to the unequipped count of 1.
                int equipType = this.isEquipType(cursor);

                for (int slot = 1; slot <= choices[2][0][0]; slot++) {
                    if (this.isEquipType(slot) == equipType && slot != cursor) {
                        choices[2][slot][1] = 1;
                    }
                }
            }

            // The equipment sums are rebuilt from zero over all slots marked -1, so the result
            // never depends on earlier values.
            stats[3] = 0;
            stats[4] = 0;

            for (int slot = 1; slot <= choices[2][0][0]; ++slot) {
                if (choices[2][slot][1] == -1) {
                    stats[3] = (short) (stats[3] + weaponStats[choices[2][slot][0]][0]);
                    stats[4] = (short) (stats[4] + weaponStats[choices[2][slot][0]][1]);
                }
            }

            // stats[8] adds only half of the level value through the shift. For example, 21 adds
            // 10.
            stats[7] = stats[3] + levelStats[stats[0]][2];
            stats[8] = stats[4] + (levelStats[stats[0]][3] >> 1);
            selectedAction = cursor;
            cursor = -1;
        }

        // Negative potion values restore a percentage of the maximum.
        private void applyItemEffect(int slot, int mode) {
            byte itemId = choices[1][slot][0];
            // A positive stats[1] value is a flat amount. Zero or negative is a percentage of
            // levelStats column 0. For example, a maximum of 200 with -30 gives -(200 * -30) / 100
            // = 60.
            if (buffStats[itemId][0] > 0) {
                stats[1] = (short) (stats[1] + buffStats[itemId][0]);
            } else {
                int amount = -(levelStats[stats[0]][0] * buffStats[itemId][0]) / 100;
                stats[1] = (short) (stats[1] + amount);
            }

            // Here zero counts as flat, unlike the test above, but both branches add 0 for a zero
            // value.
            if (buffStats[itemId][1] >= 0) {
                stats[2] = (short) (stats[2] + buffStats[itemId][1]);
            } else {
                int amount = -(levelStats[stats[0]][1] * buffStats[itemId][1]) / 100;
                stats[2] = (short) (stats[2] + amount);
            }

            // Both values are clamped to the level maximums after the gain, so healing never goes
            // past the cap.
            if (stats[1] > levelStats[stats[0]][0]) {
                stats[1] = levelStats[stats[0]][0];
            }

            if (stats[2] > levelStats[stats[0]][1]) {
                stats[2] = levelStats[stats[0]][1];
            }

            choices[1][slot][1]--;
            // Mode 1 removes the emptied slot given by slot and leaves the cursor alone. Any other
            // mode goes through removeSlot, which acts on cursor, so it expects slot to equal
            // cursor.
            if (mode == 1) {
                this.removeInventoryEntry(slot);
            } else {
                this.removeSlot(1);
            }
        }
    }
}
