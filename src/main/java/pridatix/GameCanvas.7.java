/*
 * Draws a role-playing game's menu and battle screens on a MIDP Canvas, using game state held in
 * static fields. The player's numbers live in the shared stats array and are read against the
 * per-level table levelStats. The inner BattleRenderer draws the status, herb and equipment tabs,
 * the battle HP and MP bars and floating damage numbers. It also counts battle frames in
 * battleStep, which drives level-up checks and scripted text. Every drawing call goes through the
 * static graphics field, so that field and borderTiles must be set before any draw method runs.
 */
package pridatix;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * stats slots as read here: 0 level index, 1 current HP, 2 current MP, 3 attack bonus, 4 defense
 * bonus, 5 money, 6 experience, 7 total attack, 8 total defense.
 */
public class GameCanvas extends Canvas implements Runnable {

    private Random random;                  // 随机数生成器
    /**
     * 50 is the character code of '2', the value MIDP Canvas uses as the key code for keypad 2.
     */
    static final byte KEY_NUM_2 = 50;
    static final byte KEY_NUM_3 = 51;
    Image image = null;
    // 玩家属性：等级、生命、灵力、攻击、防御、金钱、经验等
    public static int[] stats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * update sets this from the level index after a level-up; for example, a stats[0] of 5 gives
     * 2.
     */
    public static byte direction = 0;       // 随等级变化：0 到 6
    private String TAG = "RPG";
    public static int screenWidth = 176;                         // 屏幕宽度
    public static int screenHeight = 200 + 4;                        // 屏幕高度

    public static byte nextState;
    public static byte chapter;
    public static byte actionId;

    /**
     * Indices 0, 1, 5, 6 and 7 are drawn here, placed on an 8-pixel grid.
     */
    public static Image[] borderTiles;      // 边框瓦片图像
    public Image[] images;           // 图片
    /**
     * Left null until assigned; any draw method called before then throws a NullPointerException.
     */
    public static Graphics graphics;   // 图形上下文

    public static final byte ICON_RIGHT = 17;


    // 锚点
    public static int anchor;
    public static int anchorCenter;
    public static int textAnchor;
    public static int anchor2;

    // 颜色
    public int buttonColor = 12576534;    // 高亮文字颜色
    public int colorText = 16774388;       // 文字颜色
    public int colorBackground = 24448;       // 背景颜色

    public static int battleMode;

    private static Hashtable cache = new Hashtable();


    // 战斗与状态界面渲染
    public class BattleRenderer {
        /**
         * paint2 draws the status page for 0, the herb list for 1 and the equipment list for 2.
         */
        public byte tab;                 // 当前选项卡
        /**
         * Zero or more means a list row is chosen and its action popup is shown; below zero,
         * paint2 uses selectedAction as the list's first row instead.
         */
        public int cursor;
        public int selectedAction;               // 选中动作
        public int quantity;               // 数量
        public int cooldown;
        public String[] menuLabels = new String[4];
        /**
         * A count of 0 marks an empty slot and is skipped by the list views. For equipment, 1
         * means not equipped and any other non-zero value means equipped.
         */
        private byte[][][] choices = new byte[3][21][2]; // [类别][格位][0:编号, 1:数量或装备状态]，1 为药品，2 为装备
        String[] actionNames = {"攻击", "法术", "物品", "逃跑"}; //战斗动作名称
        private byte[][] attributes = {
                {2, 5},{3, 5},{2, 5},{3, 5},{3, 7},{3, 7},{1, 2}
        };
        /**
         * Selected by entries[i][2] in drawDamage, so that index must be 0 to 4.
         */
        public short[][] positions = { //伤害数字位置
                {141, 95}, {176, 95}, {176, 135}, {176, 175}, {141, 175}
        };
        /**
         * drawDamage scans entries rows 0 to count-1, so entries needs at least count rows of four
         * ints.
         */
        public int count;               // 特效数量
        // 1:是否显示，2:位置索引，3:数值
        public int[][] entries;        // 特效
        /**
         * update and drawDefeat both count calls with this field; each checks it after
         * incrementing.
         */
        public int battleStep;         // 战斗步骤

        // 绘制文本框
        private void drawMessage(String text, String detail) {
            // Clears the whole screen, then frames the quantity dialog; quantity appears in the
            // third box and detail in the fourth.
            graphics.setColor(colorBackground);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBorder(104, 8, 64, 168);
            drawBorder(8, 8, 96, 88);
            drawBorder(8, 100, 96, 28);
            drawBorder(8, 130, 96, 28);
            drawBorder(8, 176, 56, 28);   //绘制返回框
            drawBorder(112, 176, 56, 28);

            graphics.setColor(colorText);
            graphics.drawString(text, 140, 200, textAnchor);
            graphics.drawString("返回", 36, 200, textAnchor);

            graphics.drawString("数量：" + quantity, 48, 124, textAnchor);
            graphics.drawString(detail, 48, 154, textAnchor);
        }

        // 绘制功能面板
        public void paint2() {
            drawTabs();
            if (tab == 0) { //状态界面绘制
                // The level index starts at 0, so index 0 is shown as level 1.
                int level = (int) (stats[0]) + 1;
                graphics.drawString("等级：" + level, 48, 36, anchor2);
                graphics.drawString("生命：" + stats[1] + "/" + levelStats[stats[0]][0], 48, 56, anchor2);
                graphics.drawString("灵力：" + stats[2] + "/" + levelStats[stats[0]][1], 48, 76, anchor2);
                graphics.drawString("攻击：" + levelStats[stats[0]][2] + " +" + stats[3], 16, 110, anchor2);
                graphics.drawString("防御：" + levelStats[stats[0]][3] + " +" + stats[4], 16, 130, anchor2);
                graphics.drawString("金钱：" + stats[5], 16, 150, anchor2);
                // A threshold of 32500 marks the last level; the required experience is shown as
                // stars instead of a number.
                if (levelStats[stats[0]][4] != 32500) {
                    graphics.drawString("经验：" + stats[6] + "/" + levelStats[stats[0]][4], 16, 170, anchor2);
                } else {
                    graphics.drawString("经验：" + stats[6] + "/*****", 16, 170, anchor2);
                }
            } else if (tab == 1) {
                if (cursor >= 0) {
                    drawItems(cursor);
                    graphics.setColor(colorBackground);
                    // Blanks the area behind the three-choice popup so the list drawn underneath
                    // does not show through.
                    graphics.fillRect(96, 120, 48, 68);
                    drawBorder(96, 120, 48, 68);

                    graphics.setColor(colorText);
                    graphics.drawString("服用", 100, 124, anchor2);
                    graphics.drawString("丢弃", 100, 144, anchor2);
                    graphics.drawString("放弃", 100, 164, anchor2);

                    graphics.setColor(buttonColor);
                    // selectedAction 1 highlights the first choice and 2 the second; any other
                    // value highlights 放弃.
                    if (selectedAction == 1) {
                        graphics.drawString("服用", 100, 124, anchor2);
                    } else if (selectedAction == 2) {
                        graphics.drawString("丢弃", 100, 144, anchor2);
                    } else {
                        graphics.drawString("放弃", 100, 164, anchor2);
                    }
                } else {
                    drawItems(selectedAction);
                }
            } else if (tab == 2) {
                if (cursor >= 0) {
                    drawEquipment(cursor);
                    graphics.setColor(colorBackground);
                    graphics.fillRect(96, 120, 48, 68);
                    drawBorder(96, 120, 48, 68);

                    graphics.setColor(colorText);
                    // The first choice depends on the slot state: 1 offers 装置 and anything else
                    // offers 载下.
                    if (choices[2][cursor][1] == 1) {
                        graphics.drawString("装置", 100, 124, anchor2);
                        graphics.drawString("丢弃", 100, 144, anchor2);
                        graphics.drawString("放弃", 100, 164, anchor2);

                        graphics.setColor(buttonColor);
                        if (selectedAction == 1) {
                            graphics.drawString("装置", 100, 124, anchor2);
                        } else if (selectedAction == 2) {
                            graphics.drawString("丢弃", 100, 144, anchor2);
                        } else {
                            graphics.drawString("放弃", 100, 164, anchor2);
                        }
                    } else {
                        graphics.drawString("载下", 100, 124, anchor2);
                        graphics.drawString("丢弃", 100, 144, anchor2);
                        graphics.drawString("放弃", 100, 164, anchor2);

                        graphics.setColor(buttonColor);
                        if (selectedAction == 1) {
                            graphics.drawString("载下", 100, 124, anchor2);
                        } else if (selectedAction == 2) {
                            graphics.drawString("丢弃", 100, 144, anchor2);
                        } else {
                            graphics.drawString("放弃", 100, 164, anchor2);
                        }
                    }
                } else {
                    drawEquipment(selectedAction);
                }
            } else if (tab == 3) {

            }

        }

        // 绘制装备
        private void drawEquipment(int index) {
            // Draws up to four rows from index, at y = 110 + 20·i. The < 21 bound stops at the
            // last slot, so index 19 shows only slots 19 and 20. Empty slots leave a gap rather
            // than closing up.
            for (int i = 0; i < 4; i++) {
                if ((index + i) < 21 && choices[2][index + i][1] != 0) {
                    graphics.drawString(equipNames[choices[2][index + i][0]][0], 16, 110 + i * 20, anchor2);
                    if (choices[2][index + i][1] == 1) {
                        graphics.drawString("  未装备", 90, 110 + i * 20, anchor2);
                    } else {
                        graphics.drawString(" 已装备", 90, 110 + i * 20, anchor2);
                    }
                }
            }
            // This reads slot index directly, so index must be 0 to 20. The description lines come
            // from equipNames[id][1..] at y = 16 + 20·j, and the first row is redrawn in the
            // highlight color.
            if (choices[2][index][1] != 0) {
                byte id = choices[2][index][0];
                for (int j = 1; j < equipNames[id].length; j++) {
                    graphics.drawString(equipNames[id][j], 48, 16 + j * 20, anchor2);
                }
                graphics.setColor(buttonColor);
                graphics.drawString(equipNames[id][0], 16, 110, anchor2);
                if (choices[2][index][1] == 1) {
                    graphics.drawString("  未装备", 90, 110, anchor2);
                } else {
                    graphics.drawString(" 已装备", 90, 110, anchor2);
                }
            }
        }

        // 绘制药品
        private void drawItems(int index) {
            // Same layout as drawEquipment, but the second column shows the stored count followed
            // by 个.
            for (int i = 0; i < 4; i++) {
                if ((index + i) < 21 && choices[1][index + i][1] != 0) {
                    graphics.drawString(herbNames[choices[1][index + i][0]][0], 16, 110 + i * 20, anchor2);
                    graphics.drawString(choices[1][index + i][1] + "个", 90, 110 + i * 20, anchor2);
                }
            }
            // Repeats the first row in buttonColor and lists herbNames[id][1..] as description
            // lines.
            if (choices[1][index][1] != 0) {
                byte id = choices[1][index][0];
                for (int j = 1; j < herbNames[id].length; j++) {
                    graphics.drawString(herbNames[id][j], 48, 16 + j * 20, anchor2);
                }
                graphics.setColor(buttonColor);
                graphics.drawString(herbNames[id][0], 16, 110, anchor2);
                graphics.drawString(choices[1][index][1] + "个", 90, 110, anchor2);
            }
        }

        //绘制主要界面 分页
        private void drawTabs() {
            //背景
            graphics.setColor(colorBackground);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            //绘制 window框
            for (int k = 0; k < 3; k++) {
                // Three tab frames 56 pixels wide, at x 4, 60 and 116.
                drawBorder(4 + k * 56, 0, 56, 32);
            }
            drawBorder(0, 32, 176, 176);
            // x << 3 is x·8, so tiles from x 8 to 160 form a divider line at y 104.
            for (int x = 1; x < 21; x++) {
                graphics.drawImage(borderTiles[1], x << 3, 104, anchor2);
            }
            //绘制标签线段
            graphics.drawImage(borderTiles[7], 0, 28, anchor2);
            graphics.drawImage(borderTiles[0], 0, 32, anchor2);
            graphics.drawImage(borderTiles[5], 56, 28, anchor2);
            //绘制当前标签
            graphics.setColor(colorBackground);
            // Covers the frame edge under the current tab so it appears joined to the panel below.
            graphics.fillRect(10, 20, 46, 20);

            String[] tabLabels = {"状态", "药品", "装配"};

            graphics.setColor(buttonColor);
            graphics.drawString(tabLabels[tab], 30, 6, Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(colorText);
            //绘制 另外两个标签
            for (int m = 1; m < 3; m++) {
                // Rotates the other labels into the remaining slots. For tab 2, m = 1 draws 状态 at
                // x 86 and m = 2 draws 药品 at x 142.
                graphics.drawString(tabLabels[(tab + m) % 3], 30 + m * 56, 6, Graphics.HCENTER | Graphics.TOP);
            }
            // images must be non-null with at least one element by the time a tab page is painted.
            graphics.drawImage(images[0], 8, 64, Graphics.TOP | Graphics.LEFT);
        }

        public void drawStatusBars() {
            // 界面边框
            graphics.setColor(colorBackground);
            // Clears only the top 40 and bottom 32 pixel bands, leaving the battle scene between
            // them untouched.
            graphics.fillRect(0, 0, 176, 40);
            graphics.fillRect(0, 176, 176, 32);

            // 22 tiles of 8 pixels span the full 176-pixel width.
            for (int x = 0; x < 22; x++) {
                graphics.drawImage(borderTiles[1], x << 3, 176, anchor2);
                graphics.drawImage(borderTiles[6], x << 3, 200, anchor2);
                graphics.drawImage(borderTiles[1], x << 3, 0, anchor2);
                graphics.drawImage(borderTiles[6], x << 3, 32, anchor2);
            }

            // 功能按钮
            graphics.setColor(colorText);
            for (int i = 0; i < 4; i++) {
                graphics.drawString(actionNames[i], i * 44 + 22, 204, textAnchor);
            }

            // 生命和魔法
            graphics.drawString("生命", 1, 1, anchor2);
            graphics.drawString("魔法", 1, 19, anchor2);
            graphics.drawString(stats[1] + "/" + levelStats[stats[0]][0], 123, 1, anchor2);
            graphics.drawString(stats[2] + "/" + levelStats[stats[0]][1], 123, 19, anchor2);

            // 边框
            graphics.setColor(0, 0, 0);
            // Nested rectangles form the bar frames, each inset by one pixel: black 90×10, green
            // 88×8, yellow 86×6.
            graphics.fillRect(32, 5, 90, 10);
            graphics.fillRect(32, 19, 90, 10);
            graphics.setColor(0, 255, 0);
            graphics.fillRect(33, 6, 88, 8);
            graphics.fillRect(33, 20, 88, 8);
            graphics.setColor(255, 255, 0);
            graphics.fillRect(34, 7, 86, 6);
            graphics.fillRect(34, 21, 86, 6);

            // 血条
            graphics.setColor(255, 0, 0);
            // Integer division scales the value to at most 84 pixels, which fits inside the yellow
            // frame; for example, HP 50 of 120 gives 4200 / 120 = 35.
            int hpWidth = stats[1] * 84 / levelStats[stats[0]][0];
            graphics.fillRect(35, 8, hpWidth, 4);

            // 魔法条
            int mpWidth = stats[2] * 84 / levelStats[stats[0]][1];
            graphics.fillRect(35, 22, mpWidth, 4);
        }
        //主角死亡 绘制
        public void drawDefeat() {
            // actionId 11 hands off to prepareText(31) and skips the defeat message and its
            // countdown.
            if (actionId == 11) {
                prepareText(31);

            } else {
                // Counts frames while the two lines are shown; starting from 0, the 24th call sets
                // nextState to 103.
                battleStep++;
                drawOutlinedText("胜败乃兵家常事", 88, 58, 0, 0xffffff, textAnchor);
                drawOutlinedText("请大侠重新来过", 88, 88, 0, 0xffffff, textAnchor);
                if (battleStep == 24) {
                    nextState = 103;
                }
            }
        }

        public void update() {
            // The increment comes first, so the check below fires on the call that moves
            // battleStep from -1 to 0.
            battleStep++;
            if (battleStep==0){
              // Raises at most one level per trigger even if experience passes several thresholds.
              // The < 32500 test keeps the last-level sentinel from ever being met.
              if(stats[6] >= levelStats[stats[0]][4]&& stats[6]<32500){ //升级条件判断
                  stats[0]++;
                  //回满生命和灵力
                  stats[1]=levelStats[stats[0]][0];
                  stats[2]=levelStats[stats[0]][1];
                  stats[7]=stats[3]+levelStats[stats[0]][2];//总攻击
                  // Only half the base defense counts toward the total; a base of 21 adds 10.
                  stats[8]=stats[4]+(levelStats[stats[0]][3]>> 1);//总防御

                  // menuLabels[0] holds the second line of the level-up message drawn just below.
                  menuLabels[0] = "猪八戒等级提升一级";
                  drawOutlinedText("越打越来精神了", 88, 58, 0, 0xffffff, textAnchor);
                  drawOutlinedText(menuLabels[0], 88, 88, 0, 0xffffff, textAnchor);
                  // Maps level index to direction: 0–1 gives 0, 2–4 gives 1, 5–6 gives 2, 7–8
                  // gives 3, 9 gives 4, 10 gives 5, and higher gives 6.
                  if (stats[0] <= 1) {
                      direction = 0;
                  } else if (stats[0] <= 4) {
                      direction = 1;
                  } else if (stats[0] <= 6) {
                      direction = 2;
                  } else if (stats[0] <= 8) {
                      direction = 3;
                  } else if (stats[0] <= 9) {
                      direction = 4;
                  } else if (stats[0] <= 10) {
                      direction = 5;
                  } else {
                      direction = 6;
                  }

              }
              else{
                  // With no level-up due, actionId 7, 8, 9, 10, 12 and 13 each choose the
                  // prepareText argument.
                  switch (actionId) {
                      case 7:
                          prepareText(16);
                          break;
                      case 8:
                          prepareText(24);
                          break;
                      case 9:
                          prepareText(26);
                          break;
                      case 10:
                          prepareText(28);
                          break;
                      case 12:
                          prepareText(42);
                          break;
                      case 13:
                          prepareText(40);
                          break;
                      default:
                          // Any other actionId is cleared to -1 and nextState is set to 11.
                          actionId = -1;
                          nextState = 11;
                          break;
                  }

              }

            }
            // Resetting to -1 at 16 means the trigger at 0 repeats every 17 calls.
            if (battleStep == 16) {
                battleStep = -1;
            }
            // Runs on every call, so the HP and MP bars stay current during every step of the
            // cycle.
            drawStatusBars();
        }

        public void drawDamage() {
            // 显示伤害数字
            graphics.setColor(255, 255, 255);

            for (int i = 0; i < count; i++) {
                // Rows with a zero in column 1 are skipped. The number in column 3 is drawn at the
                // positions entry given by column 2.
                if (entries[i][1] != 0) {
                    graphics.drawString((entries[i][3] + ""), positions[entries[i][2]][0],
                            positions[entries[i][2]][1], anchorCenter);
                }
            }
        }
    }
}
