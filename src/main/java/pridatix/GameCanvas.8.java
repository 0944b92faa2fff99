/*
 * Runs one frame of a turn-based battle screen drawn on an MIDP Canvas. The outer class holds
 * static state shared by the whole game: the Graphics target, screen size, the stats array and the
 * state codes read by code outside the battle. The inner BattleRenderer keeps the unit table and
 * the phase code. Each update2 call advances a frame counter, then dispatches on that phase code
 * to the idle stage, a unit's animation, the flee or victory screens, or the reward step. It ends
 * by drawing the status bars. Animations change stats only on their final frame, where the damage
 * is added to stats[1] and updatePage is called.
 */
package pridatix;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  private Random rnd;
  static final byte ACTION_ATTACK = 50;
  static final byte ACTION_GUARD = 51;
  static final byte ITEM_CANCEL = 54;
  static final byte ACTION_ITEM = 58;
  static final byte ACTION_FLEE = 59;
  Image backImage = null;
  /**
   * Ten shared counters. The code shown reads or writes index 1 (damage is added to it), 5 and 6
   * (raised in step with the money and experience reward labels) and 9 (set to a fixed value by
   * the later reward cases).
   */
  public static int[] stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public static int frame;
  private String url = "RPG";
  /**
   * The battle text is drawn at a fixed x of 88, which is half of 176. Changing this width will
   * not re-centre that text.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 204;
  /**
   * Written by the battle to leave it: 25 from phase 10, 11 after a successful flee, 24 after the
   * victory screen. Whatever reads these codes lies outside this class.
   */
  public static byte nextState;
  public static byte currentMap;
  public static byte chapter;
  public static short nullCount;
  public static short timer;
  /**
   * Read by the reward step in update2 to pick the reward tier. Values 1–2, 3–5 and 6 scale with
   * chapter, and 7–13 are fixed. Other values leave stats and labels untouched.
   */
  public static byte actionId;
  /**
   * Static and shared. It must hold the current paint target before any BattleRenderer drawing
   * method runs, since none of them take a Graphics argument.
   */
  public static Graphics graphics;
  public static int anchor;
  public static int anchorCenter;
  public static int textAnchor;
  public static int battleMode;

  /**
   * Inner class, so it reaches the outer static fields directly. Its state machine is driven
   * entirely by lastSlot and battleStep.
   */
  public class BattleRenderer {
   public byte tab;
   /**
    * Set to 0 by the reward branch, together with selectedAction, quantity and activeIndex (all
    * -1), whenever a round ends without victory.
    */
   public int cursor;
   public int selectedAction;
   public int quantity;
   /**
    * Index of a unit row in entries. The flee-failed screen skips drawing this unit; -1 after a
    * round reset matches no row.
    */
   public int activeIndex;
   /**
    * drawAction reads this to choose between the hit and slide animations. It forces the value to
    * 1 on step 0.
    */
   public int cooldown;
   /**
    * Slots 0 and 1 hold the money and experience lines shown on the victory screen. They are
    * overwritten only when actionId matches a reward case.
    */
   public String[] menuLabels = new String[4];
   private byte[][][] choices = new byte[3][21][2];
   private byte[][] attributes = new byte[][]{{2, 5}, {3, 5}, {2, 5}, {3, 5}, {3, 7}, {3, 7}, {1, 2}};
   /**
    * Five on-screen slots as x,y centres. Column 2 of each entries row indexes this array, so that
    * column must stay in 0–4. For example, slot 2 is drawn at (176,135).
    */
   public short[][] positions = new short[][]{{141, 95}, {176, 95}, {176, 135}, {176, 175}, {141, 175}};
   /**
    * The same five slots as positions with every x shifted 70 to the left and the y values
    * unchanged.
    */
   public short[][] targetPositions = new short[][]{{71, 95}, {106, 95}, {106, 135}, {106, 175}, {71, 175}};
   /**
    * Eight sprite rows. Column 0 of an entries row picks the row. Element 0 of each row is the
    * idle frame, and rows 6 and 7 also hold the effect frames that the animations use.
    */
   public Image[][] images = new Image[8][];
   /**
    * Drawn at (0,135) on every animation frame. Element 0 appears on quiet frames, and element 1
    * appears on frames that show a damage number.
    */
   public Image[] icons;
   /**
    * Number of valid rows in entries. Every loop over units stops here.
    */
   public int count;
   /**
    * One row per unit: [0] sprite row and animation kind, [1] drawn only when non-zero, [2] slot
    * index into positions.
    */
   public int[][] entries;
   /**
    * Phase code. 0 is the idle stage, 1–9 animate unit lastSlot−1, 10 leaves via nextState, 11
    * checks the round, 12 is flee success, 13 is flee failure and 14 is the victory screen.
    */
   public int lastSlot;
   /**
    * Frame counter for the current phase. It is incremented before dispatch, so a phase that must
    * see step 0 on its first frame needs the counter set to -1 beforehand, as phase 14 does on
    * exit.
    */
   public int battleStep;

   // Advances the battle by one frame; lastSlot selects the current phase.
   public void update2() {
      // The increment comes first. Every branch below therefore compares the already-advanced
      // value: the phase-12 and phase-14 screens end exactly on the frame where it reaches 12.
      ++this.battleStep;
      if(this.lastSlot == 0) {
         this.drawUnits();
      } else if(this.lastSlot < 10) {
         // Phases 1–9 map to entries rows 0–8. lastSlot 3, for example, animates row 2, so count
         // must exceed lastSlot−1.
         this.runActionFrame();
      } else if(this.lastSlot == 10) {
         // This branch does no drawing of its own beyond the status bars at the end. Leaving the
         // battle is left to whatever reads nextState 25.
         GameCanvas.nextState = 25;
      } else if(this.lastSlot == 11) {
         // lastSlot is cleared to 0 before updatePage runs. The check on the next condition can
         // only see 11 if updatePage itself sets it back, which is how a win is signalled here.
         this.lastSlot = 0;
         updatePage();
         // Still 11 after the update: the battle was won, hand out the rewards.
         if(this.lastSlot == 11) {
            // Switching to 14 here means the next frame shows the victory screen instead of
            // re-running this reward step. Without it the rewards would be added again every
            // frame.
            this.lastSlot = 14;
            switch(GameCanvas.actionId) {
            // Tier 1 rewards by chapter: 1 → 20 money and 30 experience, 3 → 35/60, 9 → 70/120,
            // any other chapter → 50/90.
            case 1:
            case 2:
               if(GameCanvas.chapter == 1) {
                  this.menuLabels[0] = "得到金钱20";
                  this.menuLabels[1] = "经验增加30";
                  GameCanvas.stats[5] += 20;
                  GameCanvas.stats[6] += 30;
               } else if(GameCanvas.chapter == 3) {
                  this.menuLabels[0] = "得到金钱35";
                  this.menuLabels[1] = "经验增加60";
                  GameCanvas.stats[5] += 35;
                  GameCanvas.stats[6] += 60;
               } else if(GameCanvas.chapter == 9) {
                  this.menuLabels[0] = "得到金钱70";
                  this.menuLabels[1] = "经验增加120";
                  GameCanvas.stats[5] += 70;
                  GameCanvas.stats[6] += 120;
               } else {
                  this.menuLabels[0] = "得到金钱50";
                  this.menuLabels[1] = "经验增加90";
                  GameCanvas.stats[5] += 50;
                  GameCanvas.stats[6] += 90;
               }
               break;
            // Tier 2 doubles tier 1 in every chapter. For example, chapter 3 goes from 35/60 to
            // 70/120.
            case 3:
            case 4:
            case 5:
               if(GameCanvas.chapter == 1) {
                  this.menuLabels[0] = "得到金钱40";
                  this.menuLabels[1] = "经验增加60";
                  GameCanvas.stats[5] += 40;
                  GameCanvas.stats[6] += 60;
               } else if(GameCanvas.chapter == 3) {
                  this.menuLabels[0] = "得到金钱70";
                  this.menuLabels[1] = "经验增加120";
                  GameCanvas.stats[5] += 70;
                  GameCanvas.stats[6] += 120;
               } else if(GameCanvas.chapter == 9) {
                  this.menuLabels[0] = "得到金钱140";
                  this.menuLabels[1] = "经验增加240";
                  GameCanvas.stats[5] += 140;
                  GameCanvas.stats[6] += 240;
               } else {
                  this.menuLabels[0] = "得到金钱100";
                  this.menuLabels[1] = "经验增加180";
                  GameCanvas.stats[5] += 100;
                  GameCanvas.stats[6] += 180;
               }
               break;
            // Tier 3 triples tier 1. For example, the default chapter goes from 50/90 to 150/270.
            case 6:
               if(GameCanvas.chapter == 1) {
                  this.menuLabels[0] = "得到金钱60";
                  this.menuLabels[1] = "经验增加90";
                  GameCanvas.stats[5] += 60;
                  GameCanvas.stats[6] += 90;
               } else if(GameCanvas.chapter == 3) {
                  this.menuLabels[0] = "得到金钱105";
                  this.menuLabels[1] = "经验增加180";
                  GameCanvas.stats[5] += 105;
                  GameCanvas.stats[6] += 180;
               } else if(GameCanvas.chapter == 9) {
                  this.menuLabels[0] = "得到金钱210";
                  this.menuLabels[1] = "经验增加360";
                  GameCanvas.stats[5] += 210;
                  GameCanvas.stats[6] += 360;
               } else {
                  this.menuLabels[0] = "得到金钱150";
                  this.menuLabels[1] = "经验增加270";
                  GameCanvas.stats[5] += 150;
                  GameCanvas.stats[6] += 270;
               }
               break;
            // Cases 7 to 13 ignore chapter, give fixed amounts and set stats[9] to a fixed value
            // (8, 9, 10 or 11). Case 11 has no entry, so it falls through the switch with no
            // reward.
            case 7:
               this.menuLabels[0] = "得到金钱200";
               this.menuLabels[1] = "经验增加500";
               GameCanvas.stats[5] += 200;
               GameCanvas.stats[6] += 500;
               GameCanvas.stats[9] = 8;
               break;
            case 8:
               this.menuLabels[0] = "得到金钱250";
               this.menuLabels[1] = "经验增加600";
               GameCanvas.stats[5] += 250;
               GameCanvas.stats[6] += 600;
               GameCanvas.stats[9] = 9;
               break;
            case 9:
               this.menuLabels[0] = "得到金钱300";
               this.menuLabels[1] = "经验增加700";
               GameCanvas.stats[5] += 300;
               GameCanvas.stats[6] += 700;
               GameCanvas.stats[9] = 10;
               break;
            case 10:
               this.menuLabels[0] = "得到金钱350";
               this.menuLabels[1] = "经验增加800";
               GameCanvas.stats[5] += 350;
               GameCanvas.stats[6] += 800;
               GameCanvas.stats[9] = 11;
               break;
            case 12:
               this.menuLabels[0] = "得到金钱500";
               this.menuLabels[1] = "经验增加1000";
               GameCanvas.stats[5] += 500;
               GameCanvas.stats[6] += 1000;
               GameCanvas.stats[9] = 11;
               break;
            case 13:
               this.menuLabels[0] = "得到金钱500";
               this.menuLabels[1] = "经验增加1000";
               GameCanvas.stats[5] += 5000;
               GameCanvas.stats[6] += 1000;
               GameCanvas.stats[9] = 11;
            }

            // Reset to 0, so the victory screen's first frame sees step 1 and its exit at step 12
            // comes eleven frames later.
            this.battleStep = 0;
         } else {
            // A non-winning round end puts the menu back to its starting selection: cursor 0 and
            // the other three at -1.
            this.cursor = 0;
            this.selectedAction = -1;
            this.quantity = -1;
            this.activeIndex = -1;
         }
      } else if(this.lastSlot == 12) {
         // The screen is cleared to black, so no units are drawn on the flee-success screen.
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         drawOutlinedText("逃跑成功", 88, 88, 0, 16777215, textAnchor);
         // An exact equality check. The counter must pass through 12 one frame at a time, which
         // the single increment per call guarantees.
         if(this.battleStep == 12) {
            GameCanvas.nextState = 11;
         }
      } else if(this.lastSlot == 13) {
         // Redraws every drawable unit except activeIndex under the flee-failed message.
         for(int index = 0; index < this.count; ++index) {
            if(this.entries[index][1] != 0 && this.activeIndex != index) {
               graphics.drawImage(this.images[this.entries[index][0]][0], (int)this.positions[this.entries[index][2]][0], (int)this.positions[this.entries[index][2]][1], anchorCenter);
            }
         }

         graphics.drawImage(this.icons[0], 0, 135, anchor);
         drawOutlinedText("逃跑失败", 88, 88, 0, 16777215, textAnchor);
         // After eight frames this returns to the idle phase and lets updatePage rebuild the page.
         if(this.battleStep >= 8) {
            this.lastSlot = 0;
            updatePage();
         }
      } else if(this.lastSlot == 14) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // The three victory lines are stacked 30 pixels apart at y 58, 88 and 118, all centred on
         // x 88.
         drawOutlinedText("打败对方", 88, 58, 0, 16777215, textAnchor);
         drawOutlinedText(this.menuLabels[0], 88, 88, 0, 16777215, textAnchor);
         drawOutlinedText(this.menuLabels[1], 88, 118, 0, 16777215, textAnchor);
         if(this.battleStep == 12) {
            // Set to -1 instead of 0 because update2 increments before dispatch. Whatever phase
            // runs next then starts at step 0.
            this.battleStep = -1;
            GameCanvas.nextState = 24;
         }
      }

      // Runs after every phase, including the full-screen black ones, so the status bars are
      // always painted last, on top.
      drawStatusBars();
   }

   // Draws the idle units, then the animation of the acting unit (lastSlot - 1).
   public void runActionFrame() {
      int actor = this.lastSlot - 1;

      // Every other drawable unit is painted with its idle frame first, so the acting unit's
      // animation is drawn over them.
      for(int index = 0; index < this.count; ++index) {
         if(this.entries[index][1] != 0 && actor != index) {
            graphics.drawImage(this.images[this.entries[index][0]][0], (int)this.positions[this.entries[index][2]][0], (int)this.positions[this.entries[index][2]][1], anchorCenter);
         }
      }

      // The animation is chosen by the actor's sprite row (entries[actor][0]). Rows 0–7 each have
      // their own method; any other value draws nothing for the actor.
      switch(this.entries[actor][0]) {
      case 0:
         this.drawBoss(actor);
         break;
      case 1:
         this.drawGolem(actor);
         break;
      case 2:
         this.drawBeast(actor);
         break;
      case 3:
         this.drawEnemy(actor);
         break;
      case 4:
         this.drawSlime(actor);
         break;
      case 5:
         this.drawHero(actor);
         break;
      case 6:
         this.drawSpecialEffect(actor);
         break;
      case 7:
         this.drawAction(actor);
      }

   }

   public void drawAction(int unitIndex) {
      // Step 0 always forces cooldown to 1, so the first frame of this kind goes to drawHitEffect.
      // drawSlideEffect runs only on frames where cooldown is 0.
      if(this.battleStep == 0) {
         this.cooldown = 1;
      }

      if(this.cooldown == 0) {
         this.drawSlideEffect(unitIndex);
      } else {
         this.drawHitEffect(unitIndex);
      }

   }

   private void drawPlayerOverlay(int unitIndex) {
      // Draws images[7][2] at the unit's slot and images[7][3] 39 pixels left of it and 29 above.
      graphics.drawImage(this.images[7][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
      graphics.drawImage(this.images[7][3], (int)this.positions[this.entries[unitIndex][2]][0] - 39, (int)this.positions[this.entries[unitIndex][2]][1] - 29, anchorCenter);
   }

   private void drawSideSprite(int unitIndex, int x) {
      // Both images come from row 7 at fixed heights, 135 and 103, with the second 35 pixels left
      // of x. Callers pass x 75 on one frame and 40 afterwards.
      graphics.drawImage(this.images[7][6], x, 135, anchor);
      graphics.drawImage(this.images[7][7], x - 35, 103, anchor);
   }

   public void drawHitEffect(int unitIndex) {
      // Twelve frames, steps 0 to 11. Steps 3 to 10 show the damage number at (25,95) and use
      // icons[1]. Step 11 redraws the unit's idle frame, then applies the damage.
      switch(this.battleStep) {
      case 0:
         graphics.drawImage(this.images[7][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         // Step 0 shows the unit in its row-7 idle frame. Steps 1 and 2 slide the side sprite from
         // x 75 to 40.
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         break;
      case 1:
         this.drawSideSprite(7, 75);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         break;
      case 2:
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         break;
      case 3:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][8], 8, 107, anchor);
         // computeDamage is called again on every frame that shows a number, and once more on step
         // 11. The shown value and the applied value are separate calls.
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 4:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][9], -5, 107, anchor);
         graphics.drawImage(this.images[7][8], 40, 119, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 5:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][8], 35, 97, anchor);
         graphics.drawImage(this.images[7][9], 18, 119, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 6:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][9], 14, 97, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 7:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][8], 4, 105, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 8:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][9], -4, 105, anchor);
         graphics.drawImage(this.images[7][8], 35, 119, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 9:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][9], 16, 119, anchor);
         graphics.drawImage(this.images[7][8], 40, 98, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 10:
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         this.drawSideSprite(7, 40);
         graphics.drawImage(this.images[7][9], 16, 96, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 11:
         graphics.drawImage(this.images[7][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         // The damage is applied to stats[1] once, on the last frame, and updatePage is called
         // right after. The animation advances no further, because no branch exists past step 11.
         stats[1] += this.computeDamage(unitIndex);
         updatePage();
      }

   }

   public void drawSlideEffect(int unitIndex) {
      // Twelve frames again. On steps 1 to 10 the frames alternate between images[7][4] and [7][5]
      // as x falls 81, 50, 30, 25, 20, 15, 10, 0, -20, -30, at the slot's y minus 23. For slot 2,
      // that y is 112.
      switch(this.battleStep) {
      case 0:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         break;
      case 1:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         graphics.drawImage(this.images[7][4], 81, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         break;
      case 2:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         graphics.drawImage(this.images[7][5], 50, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         break;
      case 3:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         graphics.drawImage(this.images[7][4], 30, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         break;
      case 4:
         this.drawPlayerOverlay(unitIndex);
         // From step 4 the icon switches to icons[1] and the damage number appears, one step later
         // than in drawHitEffect.
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[7][5], 25, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 5:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[7][4], 20, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 6:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[7][5], 15, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 7:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[7][4], 10, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 8:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[7][5], 0, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 9:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[7][4], -20, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 10:
         this.drawPlayerOverlay(unitIndex);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[7][5], -30, (int)this.positions[this.entries[unitIndex][2]][1] - 23, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 11:
         graphics.drawImage(this.images[7][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         // As in drawHitEffect, stats[1] is raised only on step 11, followed by updatePage.
         stats[1] += this.computeDamage(unitIndex);
         updatePage();
      }

   }

   public void drawSpecialEffect(int unitIndex) {
      // Nine frames, steps 0 to 8, which is shorter than the other two animations. The actor's
      // images[6][2] frame stays at its slot until step 8 restores images[6][0].
      switch(this.battleStep) {
      case 0:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         // images[6][3] sits at x 168, 65 pixels above the slot's y on step 0 and 80 pixels above
         // on step 1.
         graphics.drawImage(this.images[6][3], 168, (int)this.positions[this.entries[unitIndex][2]][1] - 65, anchorCenter);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         break;
      case 1:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.images[6][3], 168, (int)this.positions[this.entries[unitIndex][2]][1] - 80, anchorCenter);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         break;
      case 2:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         // From step 2, copies of images[6][4] are stacked down the left edge 25 pixels apart.
         // There is one copy at step 2, two at step 3, three at step 4, and four from step 5 on.
         graphics.drawImage(this.images[6][4], 0, 60, anchor);
         break;
      case 3:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 55, anchor);
         graphics.drawImage(this.images[6][4], 0, 80, anchor);
         break;
      case 4:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 50, anchor);
         graphics.drawImage(this.images[6][4], 0, 75, anchor);
         graphics.drawImage(this.images[6][4], 0, 100, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 5:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 60, anchor);
         graphics.drawImage(this.images[6][4], 0, 85, anchor);
         graphics.drawImage(this.images[6][4], 0, 110, anchor);
         graphics.drawImage(this.images[6][4], 0, 135, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 6:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 58, anchor);
         graphics.drawImage(this.images[6][4], 0, 83, anchor);
         graphics.drawImage(this.images[6][4], 0, 108, anchor);
         graphics.drawImage(this.images[6][4], 0, 133, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 7:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 60, anchor);
         graphics.drawImage(this.images[6][4], 0, 85, anchor);
         graphics.drawImage(this.images[6][4], 0, 110, anchor);
         graphics.drawImage(this.images[6][4], 0, 135, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 8:
         // The last frame goes back to the idle sprite, images[6][0], before the damage is
         // applied.
         graphics.drawImage(this.images[6][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorCenter);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         // The damage is added to stats[1] at step 8, not step 11. Changing the frame count of
         // this animation means moving this step too.
         stats[1] += this.computeDamage(unitIndex);
         updatePage();
      }

   }
  }
}
