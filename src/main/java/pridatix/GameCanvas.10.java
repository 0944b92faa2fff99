/*
 * Runs turn-based battles on a fixed 176 by 204 canvas. The outer canvas holds shared static
 * state: the Graphics target, the anchors, the player stats, the chapter and the action id. The
 * inner renderer keeps a table of battle units and draws them according to a step counter.
 * setupBattle puts the selection fields into their nothing-chosen value of -1 and loads the units
 * for the current actionId. drawBattle then paints every visible unit, the command bar and the
 * skill or item list, driven by cursor, selectedAction and quantity. Once an action is chosen, the
 * step methods are redrawn as battleStep moves through their cases: they show the computed change
 * as a number and, at one fixed step, add it into the unit's remaining value in entries column 3.
 */
package pridatix;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also runs as a Runnable. Its static fields are shared by every instance and by the
 * inner renderer, which reads them as GameCanvas fields rather than receiving them as arguments.
 */
public class GameCanvas extends Canvas implements Runnable {
    
    private Random random;//随机数
    public static int sceneStep = 0;
    private GameState gameData;
    static byte STATE_MESSAGE = 100;
    static final byte ACTION_ATTACK=50;
    static final byte ACTION_GUARD=51;

    static final byte ITEM_CANCEL=54;

    
    /**
     * Ten player statistics shared statically. The renderer uses stats[0] as the row of levelStats
     * whose column 2 feeds damage, and stats[7] as the base amount in calcMoveDelta.
     */
    public static int[] stats = new int[10];
    
    /**
     * drawBattle treats a positive value as the number of skillDescriptions entries that may be
     * listed in the skill menu. A value of zero or less shows the level-too-low text instead of a
     * list.
     */
    public static byte direction = 0;
    public static GameData player = new GameData();
    private String title = "RPG";//标题
    private String saveKey = "RPGSET";
    /**
     * The screen size the layout is built for. Command names are drawn with y 204, the bottom
     * edge, and the bar images all start at y 135.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    /**
     * Frame count read by drawBattle. The selection cursor icon is drawn only on even values, so
     * it blinks every other frame.
     */
    public static int frameCounter = 0;
    public static byte currentMap = 0;
    public static byte level = 0;
    /**
     * Row of targets used by setupBattle for actionId 1 to 6, which also passes it as the third
     * argument to setupSprites in those cases.
     */
    public static byte chapter;
    public static short nullCount = 0;

    /**
     * Chooses which battle setup setupBattle loads. Values 1 to 13 are handled; any other value
     * only resets the selection fields.
     */
    public static byte actionId = 0;
    public Image[] images;
    /**
     * The single Graphics every drawing method paints through. It has to be assigned before any
     * draw call, because the renderer never receives a Graphics of its own.
     */
    public static Graphics graphics;
    public static final byte ICON_LEFT = 11;
    public static final byte ICON_RIGHT = 17;
    /**
     * Anchor flags passed to drawImage and drawString: anchor for the bar and fixed menu images,
     * anchorCenter for unit sprites and numbers, and textAnchor for text and overlay icons. Their
     * values are assigned outside this code.
     */
    public static int anchor;
    public static int anchorCenter;
    public static int textAnchor;
    
    /**
     * Color of the highlighted skill or item name, drawn last over the list so it stands out from
     * the other names.
     */
    public int buttonColor=12576534;  //选中项颜色
    /**
     * Color for list names and descriptions. It is restored after the green command name is drawn.
     */
    public int colorText=16774388;      //文本颜色
    /**
     * Fill color of the two panels painted behind the skill and item lists.
     */
    public int colorBackground=0x5f80;   //背景颜色

    public static int battleMode;
    private static Hashtable cache2 = new Hashtable();

    
    /**
     * Per-battle state and drawing: a table of units in entries, a selection state held in cursor,
     * selectedAction and quantity, and an animation step in battleStep that each step method
     * switches on to decide what to paint this frame.
     */
    public class BattleRenderer {
    public byte tab; // 选项卡标识
	 /**
	  * cursor indexes actionNames while no action is chosen, and afterwards either an entries row
	  * (attack, or skill once chosen) or a list entry (open skill or item list). selectedAction is
	  * -1 until a command is picked, then 0 to 3. quantity is -1 while a list is open, then the
	  * chosen index. activeIndex is the acting unit's row.
	  */
	 public int cursor, selectedAction, quantity, activeIndex, cooldown;

        
    /**
     * Six rows of four values. Only column 0 is read, by calcDamage at row quantity, so quantity
     * must be within 0 to 5 whenever a damage number is drawn. For example, row 3 adds 160 to the
     * attack.
     */
    public short[][] skillCosts = {
        {40, 0, 25, 0}, {50, 0, 30, 0}, {60, 0, 35, 0}, 
        {160,0,50,0}, {250,0,60,0}, {300,0,70,0}
    };
    
    /**
     * Three lists of 21 pairs. List 1 is the item list: [1][0][0] holds the item count, and rows
     * from 1 onward hold in column 0 an index into herbNames. List entry k therefore lives at row
     * k + 1, and at most 20 items fit.
     */
    private byte[][][] choices = new byte[3][21][2];
    
    /**
     * Names of the four commands, indexed by cursor or selectedAction. drawBattle places name i at
     * x = 22 + 44 * i, for example x 110 for index 2.
     */
    String[] actionNames = {"攻击", "法术", "物品", "逃跑"};
    
    public int[][] ownedItems;
    
    /**
     * Pairs passed by setupBattle as the second argument of setupSprites for actionId 7 to 13. Row
     * 5 is shared by actionId 12 and 13.
     */
    private byte[][] attributes = {
        {2, 5}, {3, 5}, {2, 5}, {3, 5}, 
        {3, 7}, {3, 7}, {1, 2}
    };
        
    /**
     * Screen point of each of the five unit slots. A unit's slot is entries[i][2], which must stay
     * within 0 to 4 or the lookup throws.
     */
    public short[][] positions = {
        {141,95},{176,95},{176,135},{176,175},{141,175}
    };  //位置
        
    /**
     * Points where drawTargetMenu places icon 2 at steps 0 and 5, indexed by the active unit's
     * slot.
     */
    public short[][] altPositions = {
        {35,115},{53,115},{53,135},{53,155},{35,155}
    };
        
    /**
     * Points where drawTargetMenu places icon 6 and the moving overlay at steps 1 to 4, indexed by
     * slot. Each point lies exactly 70 pixels left of the matching positions entry, at the same
     * height.
     */
    public short[][] targetPositions = {
        {71,95},{106,95},{106,135},{106,175},{71,175}
    };
    /**
     * Sprite frames per unit type, indexed by entries[i][0]. Frame 0 is the normal pose and frame
     * 1 the pose shown while a change is on screen; a step that reads a missing frame ends that
     * call through its catch.
     */
    public Image[][] images = new Image[8][];     //图片
    /**
     * Shared icons indexed by fixed numbers. Icons 0 and 7 are the two images drawn across the bar
     * at (0, 135), icon 16 is the blinking selection cursor, and the rest are step overlays.
     */
    public Image[] icons;     //图标
    /**
     * Pixel offsets added to targetPositions for icons 3, 4 and 5, read by drawTargetMenu at row
     * battleStep + 1. Step 3, for example, puts icon 4 27 pixels right and 3 up; the other rows
     * are zero.
     */
    public int[][] offsets = {       //偏移量
        {0,0},{0,0},{0,0},{-2,-2},
        {27,-3},{49,-7},{0,0},{0,0},
        {0,0},{0,0},{0,0},{0,0}
    };
    /**
     * Number of entries rows that drawBattle walks; rows at or past it are not drawn.
     */
    public int count;
    
    /**
     * One row per battle unit. Column 0 picks the sprite set in images, column 1 marks the unit as
     * shown by drawBattle when non-zero, column 2 is its slot, column 3 is the remaining value
     * that changes are added into, and column 5 is the amount calcMoveDelta subtracts from
     * stats[7].
     */
    public int[][] entries;
    /**
     * Animation step that every step method switches on; values without a case draw nothing. A
     * step that applies a change does so on every draw, so each frame spent on that step adds the
     * change again.
     */
    public int battleStep;

    
    /**
     * Draws a battle unit on the battle screen with appropriate sprite and icons.
     * Handles different drawing states based on the current battle step.
     * @param unitIndex Index of the unit to draw in the entries array
     */
    private void drawUnit(int unitIndex) {
        // Any bad slot, missing frame or unset icon throws here. The catch drops the rest of this
        // call's drawing without reporting it.
        try {
            switch (this.battleStep) {
                // Step 0 shows only the target's normal frame and bar image 7.
                case 0:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    break;
                // Steps 1 to 5 repeat as 6 to 10. The overlay's y is the slot's y minus a sprite
                // height, shifted by -15, -5, +10, +25 and +30 over these steps, so the overlay
                // icon moves downward across the unit.
                case 1:
                case 6:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight() - 15, 
                                          GameCanvas.textAnchor);
                    break;
                case 2:
                case 7:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() - 5, 
                                          GameCanvas.textAnchor);
                    break;
                case 3:
                // Steps 3 and 8 switch to frame 1 and add icon 18 over icon 15. The number is
                // calcDamage for this unit, for example -70 against a unit with 100 left.
                case 8:
                    // 显示伤害数字
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][1], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 10, 
                                          GameCanvas.textAnchor);
                    GameCanvas.graphics.drawImage(this.icons[18], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 10, 
                                          GameCanvas.textAnchor);
                    // The number is recomputed on every frame rather than stored, so it follows
                    // the unit's current column 3 until step 11 writes the change.
                    int damage = this.calcDamage(unitIndex);
                    GameCanvas.graphics.drawString(damage + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          GameCanvas.anchorCenter);
                    break;
                case 4:
                case 9:
                    // 显示伤害数字
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][1], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 25, 
                                          GameCanvas.textAnchor);
                    GameCanvas.graphics.drawImage(this.icons[19], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight() + 25, 
                                          GameCanvas.textAnchor);
                    int damageReceived = this.calcDamage(unitIndex);
                    GameCanvas.graphics.drawString(damageReceived + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          GameCanvas.anchorCenter);
                    break;
                // Steps 5 and 10 use icon 17 in place of icon 15 and still show the pending
                // number.
                case 5:
                case 10:
                    // 显示伤害数字
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][1], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[17], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight() + 30, 
                                          GameCanvas.textAnchor);
                    GameCanvas.graphics.drawImage(this.icons[19], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 30, 
                                          GameCanvas.textAnchor);
                    int damageDead = this.calcDamage(unitIndex);
                    GameCanvas.graphics.drawString(damageDead + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          GameCanvas.anchorCenter);
                    break;
                // Step 11 adds the change to column 3 and switches the bar to image 0. With a
                // positive attack the value stops at 0: 50 left and an attack of 70 gives -50,
                // which leaves 0.
                case 11:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    this.entries[unitIndex][3] += this.calcDamage(unitIndex); // 结算伤害
                    break;
                // Steps 12 to 15 alternate. Steps 12 and 14 draw the unit only while column 3 is
                // above 0, while 13 and 15 always draw it, so a unit brought to 0 flickers twice.
                // Step 16 then draws it only if it is still above 0.
                case 12:
                case 14:
                    // 只绘制仍有剩余值的单位
                    if (this.entries[unitIndex][3] > 0) {
                        GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              GameCanvas.anchorCenter);
                    }
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;
                case 13:
                case 15:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;
                case 16:
                    if (this.entries[unitIndex][3] > 0) {
                        GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              GameCanvas.anchorCenter);
                    }
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Draws the item usage message and applies the item effect at the last step.
     */
    private void drawUseMenu() {
        // Steps 0 and 1 show only the bar. Steps 2 to 7 show the use message for the chosen item,
        // whose herbNames index sits at choices[1][quantity + 1][0]; quantity 0 reads row 1
        // because row 0 holds the count.
        switch (this.battleStep) { // 战斗步骤
            case 0:
            case 1:
                GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                GameCanvas.graphics.drawString("使用" + GameCanvas.herbNames[this.choices[1][(this.quantity + 1)][0]][0], 
                                      25, 95, GameCanvas.textAnchor);
                GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                break;
            // Step 8 passes the list row, quantity + 1, to applyItemEffect and only then calls
            // updatePage. Both calls run again on every draw made while battleStep stays at 8.
            case 8:
                int count = this.quantity + 1;
                applyItemEffect(count, 1); // 应用物品效果
                GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                updatePage();
                break;
        }
    }
    
        /**
     * Calculates the change to the active unit's remaining value from stats[7] against the unit's entry [5].
     * @return the change, never above -1
     */
    private int calcMoveDelta() {
        // move is stats[7] minus the active unit's column 5. With move at 0 or less the result is
        // -1; otherwise it is minus the smaller of move and column 3. For example, stats[7] 30 and
        // column 5 10 give move 20, so 15 left gives -15, 100 left gives -20, and a column 5 of 30
        // or more gives -1.
        int move = stats[7] - entries[this.activeIndex][5];
        int delta;
        
        if (move <= 0) {
            delta = -1; // 至少为-1
        } else {
            // Capping at column 3 means that, for a unit starting at 0 or more, adding the result
            // at drawTargetMenu step 5 leaves it at 0 at the lowest.
            if (move >= entries[this.activeIndex][3]) { // 不超过单位的剩余值
                delta = 0 - entries[this.activeIndex][3];
                
            } else {
                delta = 0 - move;
            }
        }
        return delta;
    }
    
    /**
     * 计算当前单位对目标单位造成的伤害。
     * @param unitIndex 目标单位索引
     * @return 伤害值（负数）
     */
    private int calcDamage(int unitIndex) {
        // The attack is half of levelStats[stats[0]][2], rounded down by the shift, plus column 0
        // of skillCosts at row quantity, so quantity must be 0 to 5 when this runs. For example,
        // 61 >> 1 is 30, and adding 40 from row 0 gives 70.
        int attackDamage = (GameCanvas.levelStats[GameCanvas.stats[0]][2] >> 1) + this.skillCosts[this.quantity][0]; // 计算攻击伤害
        int damage;
        
        // The result is negated and capped by the target's column 3: 70 against 100 left gives
        // -70, against 50 left gives -50, and an attack of 0 or less gives -1.
        if (attackDamage <= 0) {
            damage = -1; // 伤害至少为1
        } else {
            if (attackDamage >= entries[unitIndex][3]) { // 如果攻击伤害大于或等于目标单位的剩余体力
                damage = 0 - entries[unitIndex][3]; // 伤害不超过目标单位的剩余体力
            } else {
                damage = 0 - attackDamage;
            }
        }
        return damage;
    }
    
    /**
     * Draws the appropriate action icons and information based on the current battle step.
     * @param unitIndex Index of the unit to draw actions for in the entries array
     */
    private void drawActionIcons(int unitIndex) {
        try {
            // Follows the same plan as drawUnit for a skill's target. Steps 1 to 6 call
            // drawCommandIcons with first icons 8, 10 and 9 in pairs, swapping icons 11 and 12
            // between the second and third places. Only step 1 uses frame 0 and shows no number.
            switch (this.battleStep) {
                case 0:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    
                    break;
                case 1:
                    this.drawCommandIcons(unitIndex, 8, 11, 12, 0);
                    break;
                case 2:
                    this.drawCommandIcons(unitIndex, 8, 12, 11, 1);
                    break;
                case 3:
                    this.drawCommandIcons(unitIndex, 10, 11, 12, 1);
                    break;
                case 4:
                    this.drawCommandIcons(unitIndex, 10, 12, 11, 1);
                    break;
                case 5:
                    this.drawCommandIcons(unitIndex, 9, 11, 12, 1);
                    break;
                case 6:
                    this.drawCommandIcons(unitIndex, 9, 12, 11, 1);
                    break;
                // Steps 7 and 8 draw icon 13 and then icon 14 beside the unit on its normal frame,
                // together with the pending damage.
                case 7:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[13], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.textAnchor);
                    int magicDamage = this.calcDamage(unitIndex);
                    GameCanvas.graphics.drawString(magicDamage + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          GameCanvas.anchorCenter);
                    break;
                case 8:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[14], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.textAnchor);
                    int attackDamage = this.calcDamage(unitIndex);
                    GameCanvas.graphics.drawString(attackDamage + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          GameCanvas.anchorCenter);
                    break;
                // Step 9 adds the damage into column 3 on each draw, as step 11 does in drawUnit.
                case 9:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    this.entries[unitIndex][3] += this.calcDamage(unitIndex); // 结算伤害
                    break;
                // Steps 10 to 13 make a unit at 0 or below flicker, and step 14 leaves it hidden,
                // matching steps 12 to 16 of drawUnit.
                case 10:
                case 12:
                    if (this.entries[unitIndex][3] > 0) {
                        GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              GameCanvas.anchorCenter);
                    }
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;
                case 11:
                case 13:
                    GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;
                case 14:
                    if (this.entries[unitIndex][3] > 0) {
                        GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              GameCanvas.anchorCenter);
                    }
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;
            }
        } catch (Exception ignored) {
        }
    }	
    
    /**
     * 通用方法：绘制单位和三个命令图标，必要时显示伤害数字。
     * @param unitIndex 单位索引
     * @param hpIcon 第一个图标索引
     * @param moveIcon 第二个图标索引
     * @param mpIcon 第三个图标索引
     * @param attackType 单位图像帧，为1时显示伤害数字
     */
    private void drawCommandIcons(int unitIndex, int hpIcon, int moveIcon, int mpIcon, int attackType) {
        // Draws the unit in the given frame and bar image 7, then three icons 10 pixels left of
        // the slot at 15, 10 and 25 pixels above its point. There is no catch here, so a failed
        // lookup passes up to the catch in drawActionIcons.
        GameCanvas.graphics.drawImage(this.images[this.entries[unitIndex][0]][attackType], 
                              this.positions[this.entries[unitIndex][2]][0], 
                              this.positions[this.entries[unitIndex][2]][1], 
                              GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[7], 0, 135, GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[hpIcon], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1] - 15, 
                                          GameCanvas.textAnchor);
                    GameCanvas.graphics.drawImage(this.icons[moveIcon], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1] - 10, 
                                          GameCanvas.textAnchor);
                    GameCanvas.graphics.drawImage(this.icons[mpIcon], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1] - 25, 
                                          GameCanvas.textAnchor);
                    // attackType doubles as the frame index, so only frame 1 calls show the
                    // number. The number's height is still measured from frame 0.
                    if (attackType == 1) {
                        int atkDamage = this.calcDamage(unitIndex);
                        GameCanvas.graphics.drawString(atkDamage + "", 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1] - 
                                              this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                              GameCanvas.anchorCenter);
                    }
    }
    
    /**
     * Draws the active unit and its action icons for the current battle step.
     */
    private void drawTargetMenu() {
        try {
            // Animates the acting unit at activeIndex rather than a target. The -1 left by
            // setupBattle is not a valid row, so every step falls into the catch until activeIndex
            // is set.
            switch (this.battleStep) {
                // Steps 0 and 5 place icon 2 at the slot's altPositions point; steps 1 to 4 place
                // icon 6 at its targetPositions point.
                case 0:
                    GameCanvas.graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[2], 
                                          this.altPositions[this.entries[this.activeIndex][2]][0], 
                                          this.altPositions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchor);
                    break;
                case 1:
                    GameCanvas.graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[6], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][0], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchor);
                    break;
                // Steps 2 to 4 use frame 1 and add icons 3, 4 and 5 in turn, each shifted by
                // offsets at the same row: step 2 puts icon 3 at -2, -2 and step 4 puts icon 5 49
                // right and 7 up. The number shown comes from calcMoveDelta, not calcDamage.
                case 2:
                case 3:
                case 4:
                    GameCanvas.graphics.drawImage(this.images[this.entries[this.activeIndex][0]][1], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[6], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][0], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchor);
                    GameCanvas.graphics.drawImage(this.icons[(this.battleStep + 1)], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][0] + this.offsets[(this.battleStep + 1)][0], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][1] + this.offsets[(this.battleStep + 1)][1], 
                                          GameCanvas.anchor);
                    int moveAmount = this.calcMoveDelta();
                    GameCanvas.graphics.drawString(moveAmount + "", 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight(), 
                                          GameCanvas.anchorCenter);
                    break;
                // Step 5 adds the delta to the acting unit's own column 3 and calls updatePage
                // only while a value above 0 remains.
                case 5:
                    GameCanvas.graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[2], 
                                          this.altPositions[this.entries[this.activeIndex][2]][0], 
                                          this.altPositions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchor);
                    this.entries[this.activeIndex][3] += this.calcMoveDelta();
                    if (this.entries[this.activeIndex][3] > 0) {
                        updatePage();
                    }
                    break;
                case 6:
                // Steps 6 to 9 alternate between hiding and showing the unit. Step 10 draws only
                // the bar and calls updatePage whatever column 3 holds.
                case 8:
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;

                case 7:
                case 9:
                    GameCanvas.graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          GameCanvas.anchorCenter);
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    break;
                case 10:
                    GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor);
                    updatePage();
                    break;
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Draw the battle screen with all units, the command bar and the skill or item menus.
     */
    public void drawBattle() {
        // Only rows below count with a non-zero column 1 are drawn, all in frame 0, so a hidden
        // unit keeps its row and slot.
        for (int i = 0; i < this.count; i++) {
            if (this.entries[i][1] != 0) {
                GameCanvas.graphics.drawImage(this.images[this.entries[i][0]][0], 
                                      this.positions[this.entries[i][2]][0], 
                                      this.positions[this.entries[i][2]][1], 
                                      GameCanvas.anchorCenter); // 绘制单位的图像
            }
        }
        
        // The bar image is drawn after the units, so it covers any part of a sprite that reaches
        // below y 135.
        GameCanvas.graphics.drawImage(this.icons[0], 0, 135, GameCanvas.anchor); // 绘制命令栏
        GameCanvas.graphics.setColor(0, 255, 0); // 设置颜色为绿色
        
        // With no command chosen, cursor picks the command name and drawDamage adds its own
        // output. After a choice, the chosen name stays shown while cursor moves to targets or
        // list entries.
        if (this.selectedAction == -1) { // 如果没有选择动作
            GameCanvas.graphics.drawString(this.actionNames[this.cursor], 
                                  22 + this.cursor * 44, 
                                  204, 
                                  GameCanvas.textAnchor); // 绘制动作名称
            drawDamage();
        } else {
            GameCanvas.graphics.drawString(this.actionNames[this.selectedAction], 
                                  22 + this.selectedAction * 44, 
                                  204, 
                                  GameCanvas.textAnchor); // 绘制动作名称
            GameCanvas.graphics.setColor(GameCanvas.this.colorText); // 设置文本颜色
            
            if (this.selectedAction == 0) { // 攻击
                // Attack targeting: icon 16 sits above the unit in slot entries[cursor][2] on even
                // frames only, so here cursor is an entries row.
                if (frameCounter % 2 == 0) {
                    GameCanvas.graphics.drawImage(this.icons[16], 
                                          this.positions[this.entries[this.cursor][2]][0] - 10, 
                                          this.positions[this.entries[this.cursor][2]][1] - 20, 
                                          GameCanvas.anchorCenter); // 闪烁绘制光标
                }
            } else if (this.selectedAction == 1) { // 法术
                // Both panels are filled and bordered before any text so the text lands on them: a
                // 64 by 112 list at the left and an 80 by 80 description panel at the right.
                if (this.quantity == -1) { // 尚未选定法术时显示法术列表
                    GameCanvas.graphics.setColor(GameCanvas.this.colorBackground); // 设置背景颜色
                    GameCanvas.graphics.fillRect(0, 48, 64, 112); // 填充矩形
                    GameCanvas.graphics.fillRect(88, 48, 80, 80); // 填充矩形
                    GameCanvas.this.drawBorder(0, 48, 64, 112); // 绘制边框
                    GameCanvas.this.drawBorder(88, 48, 80, 80); // 绘制边框
                    GameCanvas.graphics.setColor(GameCanvas.this.colorText); // 设置文本颜色
                    
                    // Names after the cursor are listed below it, at most five, stopping at the
                    // direction count, so the chosen name is always the top row at y 68. For
                    // example, direction 4 with cursor 1 lists entries 2 and 3 at y 86 and 104.
                    if (GameCanvas.direction > 0) {
                        int descriptionCount;
                        int descriptionRow;
                        
                        descriptionCount = this.cursor + 1;
                        descriptionRow = 1; // 设置描述行号
                        
                        while (descriptionCount < GameCanvas.direction && descriptionRow < 6) { // 显示后续的法术名称
                            GameCanvas.graphics.drawString(GameCanvas.this.skillDescriptions[descriptionCount][0], 
                                                  32, 
                                                  descriptionRow * 18 + 68, 
                                                  GameCanvas.textAnchor);
                            descriptionCount++;
                            descriptionRow++;
                        }
                        
                        descriptionCount = 1;
                        while (descriptionCount < GameCanvas.this.skillDescriptions[this.cursor].length) { // 循环处理魔法描述
                                                    GameCanvas.graphics.drawString(GameCanvas.this.skillDescriptions[this.cursor][descriptionCount], 
                                                  128, 
                                                  descriptionCount * 18 + 46, 
                                                  (Graphics.BASELINE | Graphics.HCENTER)); // 绘制魔法描述
                            descriptionCount++;
                        }
                        
                        GameCanvas.graphics.setColor(GameCanvas.this.buttonColor); // 设置选中项颜色
                        GameCanvas.graphics.drawString(GameCanvas.this.skillDescriptions[this.cursor][0], 
                                              32, 
                                              68, 
                                              GameCanvas.textAnchor); // 绘制魔法名称
                    } else {
                        GameCanvas.graphics.setColor(GameCanvas.this.colorText); // 设置文本颜色
                        GameCanvas.graphics.drawString("无", 128, 68, GameCanvas.textAnchor); // 绘制"无"
                        GameCanvas.graphics.drawString("级别过低", 128, 88, GameCanvas.textAnchor); // 绘制"级别过低"
                    }
                } else {
                    // Once a skill is chosen, the blinking cursor marks its target, as in the
                    // attack case.
                    if (frameCounter % 2 == 0) {
                        GameCanvas.graphics.drawImage(this.icons[16], 
                                              this.positions[this.entries[this.cursor][2]][0] - 10, 
                                              this.positions[this.entries[this.cursor][2]][1] - 20, 
                                              GameCanvas.anchorCenter); // 闪烁绘制光标
                    }
                }
            } else if (this.selectedAction == 2) { // 物品
                if (this.quantity == -1) { // 尚未选定物品时显示物品列表
                    GameCanvas.graphics.setColor(GameCanvas.this.colorBackground); // 设置背景颜色
                    GameCanvas.graphics.fillRect(0, 48, 64, 112); // 填充矩形
                    GameCanvas.graphics.fillRect(88, 48, 80, 80); // 填充矩形
                    GameCanvas.this.drawBorder(0, 48, 64, 112); // 绘制边框
                    GameCanvas.this.drawBorder(88, 48, 80, 80); // 绘制边框
                    GameCanvas.graphics.setColor(GameCanvas.this.colorText); // 设置文本颜色
                    
                    // choices[1][0][0] is the item count, and list entry k reads its herbNames
                    // index from row k + 1.
                    int itemCount = this.choices[1][0][0]; // 获取物品数量
                    if (itemCount > 0) { // 如果物品数量大于0
                        int descriptionCount;
                        int descriptionRow;
                        
                        descriptionCount = this.cursor + 1;
                        descriptionRow = 1; // 设置描述行号
                        
                        // Uses the same scrolling layout as the skill list, except that
                        // descriptions start at y 71 instead of 64.
                        while (descriptionCount < itemCount && descriptionRow < 6) { // 显示后续的物品名称
                            GameCanvas.graphics.drawString(GameCanvas.herbNames[this.choices[1][(descriptionCount + 1)][0]][0], 
                                                  32, 
                                                  descriptionRow * 18 + 68, 
                                                  GameCanvas.textAnchor);
                            descriptionCount++;
                            descriptionRow++;
                        }
                        
                        descriptionCount = 1;
                        while (descriptionCount < GameCanvas.herbNames[this.choices[1][(this.cursor + 1)][0]].length) { // 循环处理物品描述
                                                    GameCanvas.graphics.drawString(GameCanvas.herbNames[this.choices[1][(this.cursor + 1)][0]][descriptionCount], 
                                                  128, 
                                                  descriptionCount * 18 + 53, 
                                                  (Graphics.BASELINE | Graphics.HCENTER)); // 绘制物品描述
                            descriptionCount++;
                        }
                        
                        GameCanvas.graphics.setColor(GameCanvas.this.buttonColor); // 设置选中项颜色
                        GameCanvas.graphics.drawString(GameCanvas.herbNames[this.choices[1][(this.cursor + 1)][0]][0], 
                                              32, 
                                              68, 
                                              GameCanvas.textAnchor); // 绘制物品名称
                    } else { // 如果物品数量小于等于0
                        GameCanvas.graphics.setColor(GameCanvas.this.colorText); // 设置文本颜色
                        GameCanvas.graphics.drawString("无", 128, 68, GameCanvas.textAnchor); // 绘制"无"
                        GameCanvas.graphics.drawString("包裹中没有", 128, 88, GameCanvas.textAnchor); // 绘制"包裹中没有"
                        GameCanvas.graphics.drawString("可用的药品", 128, 108, GameCanvas.textAnchor); // 绘制"可用的药品"
                    }
                } else {
                    // With an item chosen, the blinking cursor stays at the fixed point (5, 115)
                    // rather than over a unit.
                    if (frameCounter % 2 == 0) {
                        GameCanvas.graphics.drawImage(this.icons[16], 5, 115, GameCanvas.anchor); // 闪烁绘制光标
                    }
                }
            } else if (this.selectedAction == 3) { // 逃跑

            }
        }
    }
    
private void resetState() {
    }
    
    /**
     * Reset the selected tab.
     */
public void reset() {
        // Only tab is cleared here; the selection fields are reset in setupBattle.
        this.tab = 0;
    }
    
public void update3() {
    }
    
    /**
     * 根据actionId设置战斗场景。
     */
    public void setupBattle() {
        // -1 in selectedAction and quantity is the nothing-chosen value that drawBattle tests. -1
        // in activeIndex leaves drawTargetMenu without a valid row until it is set.
        this.cursor = 0; // 设置光标位置为0
        this.selectedAction = -1; // 设置选定的动作为-1
        this.quantity = -1; // 设置数量为-1
        this.activeIndex = -1; // 设置活动索引为-1
        
        // 根据actionId设置不同的战斗场景
        switch (GameCanvas.actionId) {
            // actionId 1 to 6 read a column of targets for the current chapter and pass 1, 2 or 3
            // as the first argument: 1 and 3 use column 0, 2 and 5 use column 1, and 4 and 6 use
            // column 2.
            case 1:
                setupSprites(1, targets[GameCanvas.chapter][0], GameCanvas.chapter);
                break;
            case 2:
                setupSprites(1, targets[GameCanvas.chapter][1], GameCanvas.chapter);
                break;
            case 3:
                setupSprites(2, targets[GameCanvas.chapter][0], GameCanvas.chapter);
                break;
            case 4:
                setupSprites(2, targets[GameCanvas.chapter][2], GameCanvas.chapter);
                break;
            case 5:
                setupSprites(2, targets[GameCanvas.chapter][1], GameCanvas.chapter);
                break;
            case 6:
                setupSprites(3, targets[GameCanvas.chapter][2], GameCanvas.chapter);
                break;
            // actionId 7 to 13 ignore chapter, always pass 3, and take a fixed attributes row with
            // a fixed third argument from 10 to 15. Case 13 reuses row 5 from case 12 but passes
            // 9.
            case 7:
                setupSprites(3, this.attributes[0], 10);
                break;
            case 8:
                setupSprites(3, this.attributes[1], 11);
                break;
            case 9:
                setupSprites(3, this.attributes[2], 12);
                break;
            case 10:
                setupSprites(3, this.attributes[3], 13);
                break;
            case 11:
                setupSprites(3, this.attributes[4], 14);
                break;
            case 12:
                setupSprites(3, this.attributes[5], 15);
                break;
            case 13:
                setupSprites(3, this.attributes[5], 9);
                break;
        }
    }
}
}
