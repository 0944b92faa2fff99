/*
 * Runs the game's front-end screens on a shared canvas: a logo sequence, the main, in-game and
 * pause menus, paged help and about text, and a sound setting stored in a record store. Input
 * arrives as a byte in the static code field, and each handler clears it to 0 after acting, so one
 * press is handled once. Handlers move the game by writing the static state field, and drawing
 * methods read tick, cursor and menuType. The draw methods paint through the static Graphics g, so
 * g must be set before any of them run.
 */
package pridatix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Game data consulted by the menu; its party size decides which state the second entry of menu
     * type 1 opens.
     */
    private GameState gameState;
    Image bgImage = null;
    static byte STATE_MESSAGE = 100;
    /**
     * Sound choice saved as byte 0 of the settings record: 0 when the first option is chosen, 1
     * for the second.
     */
    public static byte saveFlag = 0;
    static final byte ITEM_CANCEL = 54;
    /**
     * Name of the record store that holds the settings record.
     */
    private String RMS_DB = "RPGSET";
    /**
     * Picks the menu list: 0 is the six-entry title menu, 1 the nine-entry list that adds buying
     * coins and saving, 2 the seven-entry list whose first entry resumes the game.
     */
    public static int menuType = 0;
    /**
     * Pending key code, set elsewhere and reset to 0 by whichever handler consumes it.
     */
    public static byte code;
    /**
     * Frame counter that drives the logo images and the moving highlight on the menu lines.
     */
    public static int tick;
    public static byte state;
    /**
     * State to return to when the first entry of menu type 2 is chosen.
     */
    public static byte menuCode;
    public static byte chapter;
    public static Graphics g;
    public static final byte FIRE_PRESSED = 5;
    /**
     * Screen size used for full-screen fills and for placing items along the bottom edge.
     */
    public static int winW = 176;
    public static int winH = 204;
    public int buttonColor = 12576534;
    public int colorText = 16774388;
    public int colorBackground = 24448;
    public static Font font = Font.getFont(0, 0, 8);
    public static int mode;
    public static int anchor;
    public static int anchorCenter;

    /**
     * Holds one screen at a time. init picks the screen, checkTab, checkKeys and checkSettingKeys
     * turn key codes into cursor moves or state changes, and the draw methods paint the current
     * screen.
     */
    public class menu {
        private byte type;
        /**
         * Image slots: the logo frames, or the page-arrow strip on the help and about screens.
         */
        private Image[] test = new Image[4];
        /**
         * Help text entries. Each one can wrap to several display lines.
         */
        private String[] mh = {"操作说明", "导航键：", "地图画面时控制人物四方向移动", "战斗画面时用于选择对象（攻击对象、物品）", "买卖画面时，上下键选择对象，左右键选择数量", "左软件和5键：", "一切的确定，以及对话的翻页。", "右软件：", " 一切的返回、取消。在非战斗状态时调出系统菜单", "＃键：", "普通状态时调出状态菜单", "状态菜单分三个栏目", "第一栏：状态。此栏里面可以查看到主角当前的等级、经验以及身体状态。", "第二栏：物品。此栏里面显示主角现在拥有的物品，物品的使用也在这一栏进行。", "第三栏：装备。此栏是显示主角现在拥有的武器装备。武器装备等的切换也在此处进行。"};
        private String[] ma = {"示范互动娱乐", "软件工作室", "中国地区独家发行", "客服电话：", "000-00000000", "客服邮箱：", "support@publisher.example", "内容提供：", "星辰游戏工坊"};
        /**
         * Wrapped lines of the current help or about text, shown eight per page.
         */
        private String[] m;
        private String title;
        /**
         * Meaning depends on the screen: the selected menu entry, the current text page, or the
         * chosen sound option.
         */
        private byte cursor;

        /**
         * Clears the first three image slots and asks for garbage collection before loading new
         * images, so the old images can be freed first. The cursor is reset so every screen opens
         * at its first entry or page.
         */
        private void init(int level) {
            this.test[0] = null;
            this.test[1] = null;
            this.test[2] = null;
            System.gc();
            this.type = (byte) level;
            if (this.type == 0) {
                // The logo array replaces the whole slot array, then slot 0 is swapped for a
                // separate image that drawLogo anchors at the bottom.
                this.test = GameCanvas.this.loadImages("/res/glogo.rar");
                this.test[0] = GameCanvas.this.loadImage("/res/mobile.png");
                GameCanvas.g.setFont(GameCanvas.font);
            }
            if (this.type == 2) {
                this.test[0] = GameCanvas.this.loadImage("/res/UpadnDown.png");
                this.m = wrapLines(this.mh);
                this.title = "帮助";
            } else if (this.type == 4) {
                this.test[0] = GameCanvas.this.loadImage("/res/UpadnDown.png");
                this.m = wrapLines(this.ma);
                this.title = "关于";
            }
            this.cursor = (byte) 0;
        }

        // Wraps every text to 166 pixels and joins all wrapped lines into one array.
        private String[] wrapLines(String[] texts) {
            String[][] mm = new String[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                mm[i] = GameCanvas.this.splitString(texts[i], 166);
            }
            int iI = 0;
            for (int j = 0; j < texts.length; j++) {
                iI += mm[j].length;
            }
            String[] lines = new String[iI];
            int z = 0;
            for (int i2 = 0; i2 < mm.length; i2++) {
                for (int j2 = 0; j2 < mm[i2].length; j2++) {
                    lines[z] = mm[i2][j2];
                    z++;
                }
            }
            return lines;
        }

        private void update() {
            if (GameCanvas.tick < 40) {
                GameCanvas.tick = 40;
            }
            if (GameCanvas.tick == 8) {
                this.test[0] = GameCanvas.this.loadImage("/res/sp.png");
            } else if (GameCanvas.tick == 24) {
                this.test[0] = GameCanvas.this.loadImage("/res/mojalogo.png");
            } else if (GameCanvas.tick == 40) {
                this.test = GameCanvas.this.loadImages("/res/glogo.rar");
            }
            // Any key ends the logo screen and moves to state 2.
            if (GameCanvas.code != 0) {
                GameCanvas.code = (byte) 0;
                GameCanvas.state = (byte) 2;
            }
        }

        /**
         * Confirm key codes 5 and 15 run the action of the selected entry. Codes 11 and 12 move
         * the cursor and wrap around at the ends of the current list, whose size matches the
         * arrays in drawMainMenu. Codes 13 and 14 are ignored.
         */
        private void checkTab() {
            if (GameCanvas.code != 0) {
                switch (GameCanvas.code) {
                    case GameCanvas.FIRE_PRESSED:
                    case 15:
                        if (GameCanvas.menuType == 0) {
                            switch (this.cursor) {
                                case 0:
                                    if (GameCanvas.this.bgImage != null) {
                                        GameCanvas.this.bgImage = null;
                                    }
                                    // Starts a new game by resetting and then loading the first
                                    // data table entry. The same pair is used for "new game" in
                                    // every menu type.
                                    GameCanvas.this.reset(0, 0);
                                    GameCanvas.this.loadData(GameCanvas.dataTable[0], 0);
                                    break;
                                case 1:
                                    if (GameCanvas.this.bgImage != null) {
                                        GameCanvas.this.bgImage = null;
                                    }
                                    GameCanvas.this.loadAssets();
                                    break;
                                case 2:
                                    GameCanvas.state = (byte) 6;
                                    break;
                                case 3:
                                    GameCanvas.state = (byte) 4;
                                    break;
                                case 4:
                                    GameCanvas.state = (byte) 8;
                                    break;
                                case 5:
                                    GameCanvas.state = (byte) 14;
                                    break;
                            }
                        } else if (GameCanvas.menuType == 1) {
                            switch (this.cursor) {
                                case 0:
                                    GameCanvas.state = (byte) 11;
                                    break;
                                case 1:
                                    // The purchase entry opens one of three states by party size:
                                    // above 9 goes to 54, exactly 3 goes to 58, and any other size
                                    // goes to 50.
                                    if (GameCanvas.this.gameState.getPartySize() > 9) {
                                        GameCanvas.state = (byte) 54;
                                        break;
                                    } else if (GameCanvas.this.gameState.getPartySize() == 3) {
                                        GameCanvas.state = (byte) 58;
                                        break;
                                    } else {
                                        GameCanvas.state = (byte) 50;
                                        break;
                                    }
                                case 2:
                                    GameCanvas.this.reset(0, 0);
                                    GameCanvas.this.loadData(GameCanvas.dataTable[0], 0);
                                    break;
                                case 3:
                                    GameCanvas.this.loadAssets();
                                    break;
                                case 4:
                                    // Saves first and then shows state 107, so that screen is
                                    // reached only after saveGame returns.
                                    GameCanvas.this.saveGame();
                                    GameCanvas.state = 107;
                                    break;
                                case 5:
                                    GameCanvas.state = (byte) 6;
                                    break;
                                case 6:
                                    GameCanvas.state = (byte) 4;
                                    break;
                                case 7:
                                    GameCanvas.state = (byte) 8;
                                    break;
                                case 8:
                                    GameCanvas.state = (byte) 14;
                                    break;
                            }
                        } else {
                            switch (this.cursor) {
                                case 0:
                                    GameCanvas.state = GameCanvas.menuCode;
                                    break;
                                case 1:
                                    GameCanvas.this.reset(0, 0);
                                    GameCanvas.this.loadData(GameCanvas.dataTable[0], 0);
                                    break;
                                case 2:
                                    GameCanvas.this.loadAssets();
                                    break;
                                case 3:
                                    GameCanvas.state = (byte) 6;
                                    break;
                                case 4:
                                    GameCanvas.state = (byte) 4;
                                    break;
                                case 5:
                                    GameCanvas.state = (byte) 8;
                                    break;
                                case 6:
                                    GameCanvas.state = (byte) 14;
                                    break;
                            }
                        }
                        break;
                    case 11:
                        // Stepping back from entry 0 gives -1, which wraps to the last entry. In
                        // menu type 1 the cursor goes from 0 to 8, the exit entry.
                        this.cursor = (byte) (this.cursor - 1);
                        if (this.cursor == -1) {
                            if (GameCanvas.menuType == 0) {
                                this.cursor = (byte) 5;
                            } else if (GameCanvas.menuType == 1) {
                                this.cursor = (byte) 8;
                            } else {
                                this.cursor = (byte) 6;
                            }
                        }
                        break;
                    case 12:
                        // Stepping forward past the last entry wraps to 0. Each menu type checks
                        // its own size: 6, 9 or 7.
                        this.cursor = (byte) (this.cursor + 1);
                        if (GameCanvas.menuType == 0 && this.cursor == 6) {
                            this.cursor = (byte) 0;
                        }
                        if (GameCanvas.menuType == 1 && this.cursor == 9) {
                            this.cursor = (byte) 0;
                        }
                        if (GameCanvas.menuType == 2 && this.cursor == 7) {
                            this.cursor = (byte) 0;
                        }
                        break;
                    case 13:
                    case 14:
                        break;
                }
                GameCanvas.code = (byte) 0;
            }
        }

        /**
         * Code 16 leaves without saving. Confirm saves only in state 7, and stores the cursor as
         * the sound flag before returning to state 2. Codes 11 and 12 select the first or second
         * option directly, with no wrapping.
         */
        private void checkSettingKeys() {
            if (GameCanvas.code == 16) {
                GameCanvas.state = (byte) 2;
            } else if (GameCanvas.state == 7 && (GameCanvas.code == GameCanvas.FIRE_PRESSED || GameCanvas.code == 15)) {
                GameCanvas.saveFlag = this.cursor;
                saveRecord();
                GameCanvas.state = (byte) 2;
            } else if (GameCanvas.code == 11) {
                this.cursor = (byte) 0;
            } else if (GameCanvas.code == 12) {
                this.cursor = (byte) 1;
            }
            GameCanvas.code = (byte) 0;
        }

        /**
         * Writes a 100-byte record whose first byte is the sound flag and whose other bytes stay
         * 0. The store is created if missing. The record is added when the store is empty;
         * otherwise record id 1, the first id a new store hands out, is overwritten.
         */
        public void saveRecord() {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(GameCanvas.this.RMS_DB, true);
                byte[] data = new byte[100];
                data[0] = GameCanvas.saveFlag;
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                // Drop the store when writing fails.
                try {
                    // Any failure while opening or writing deletes the whole store, so the next
                    // save starts from an empty one.
                    RecordStore.deleteRecordStore(GameCanvas.this.RMS_DB);
                } catch (RecordStoreException e2) {
                }
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e3) {
                }
            }
        }

        /**
         * The cursor here is a page number. Code 11 stops at page 0, and code 12 moves forward
         * only while the new page still starts inside the text.
         */
        private void checkKeys() {
            if (GameCanvas.code == 16) {
                GameCanvas.state = (byte) 2;
            } else if (GameCanvas.code == 11) {
                this.cursor = (byte) (this.cursor - 1);
                if (this.cursor == -1) {
                    this.cursor = (byte) 0;
                }
            } else if (GameCanvas.code == 12) {
                this.cursor = (byte) (this.cursor + 1);
                // 8 lines per page
                if (this.cursor * 8 >= this.m.length) {
                    this.cursor = (byte) (this.cursor - 1);
                }
            }
            GameCanvas.code = (byte) 0;
        }

        /**
         * Fills the screen white and anchors slot 0 at the bottom left. From tick 40 on, tick % 3
         * picks frame 1 or 2 to draw, so the animation alternates between them and draws neither
         * when the remainder is 0.
         */
        private void drawLogo() {
            GameCanvas.g.setColor(255, 255, 255);
            GameCanvas.g.fillRect(0, 0, GameCanvas.winW, GameCanvas.winH);
            GameCanvas.g.drawImage(this.test[0], 0, GameCanvas.winH, GameCanvas.anchor);
            if (GameCanvas.tick >= 40) {
                int xI = GameCanvas.tick % 3;
                if ((xI == 1 || xI == 2) && this.test[xI] != null) {
                    GameCanvas.g.drawImage(this.test[xI], 44, 164, GameCanvas.anchor);
                }
                GameCanvas.g.drawImage(GameCanvas.this.bgImage, 0, 0, 20);
            }
            // Slot 3 is drawn on every frame, whatever the tick.
            GameCanvas.g.drawImage(this.test[3], 44, 204, GameCanvas.anchor);
        }

        /**
         * Shows lines cursor*8 up to the next seven after it, spaced 20 pixels apart starting at y
         * 48. A back-page arrow appears when a page exists before this one, and a next-page arrow
         * when lines remain after it.
         */
        private void drawHelpPage() {
            GameCanvas.g.setColor(GameCanvas.this.colorBackground);
            GameCanvas.g.fillRect(0, 0, GameCanvas.winW, GameCanvas.winH);
            GameCanvas.g.setColor(GameCanvas.this.colorText);
            GameCanvas.g.drawString(this.title, GameCanvas.winW >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            int iI = this.cursor * 8;
            int iJ = iI + 8;
            for (int i = iI; i < this.m.length && i < iJ; i++) {
                GameCanvas.g.drawString(this.m[i], 8, 48 + ((i - iI) * 20), GameCanvas.anchor);
            }
            GameCanvas.g.setColor(119, 143, 6);
            GameCanvas.g.drawString("返回", 1, 204, GameCanvas.anchor);
            if (this.cursor > 0) {
                // Each arrow is cut from the same image strip. A 12 by 7 clip on the left or right
                // of the bottom center shows one part of the strip.
                GameCanvas.g.setClip((GameCanvas.winW >> 1) - 13, GameCanvas.winH - 12, 12, 7);
                GameCanvas.g.drawImage(this.test[0], (GameCanvas.winW >> 1) - 13, GameCanvas.winH - 5, GameCanvas.anchor);
            }
            if (iJ < this.m.length) {
                GameCanvas.g.setClip((GameCanvas.winW >> 1) + 1, GameCanvas.winH - 12, 12, 7);
                GameCanvas.g.drawImage(this.test[0], (GameCanvas.winW >> 1) - 11, GameCanvas.winH - 5, GameCanvas.anchor);
            }
        }

        /**
         * Draws every entry in grey, then draws the selected one again in the text color. A
         * vertical line at x 62 and a horizontal line through the selected row frame the choice.
         */
        private void drawMainMenu() {
            GameCanvas.g.setColor(0, 0, 0);
            GameCanvas.g.fillRect(0, 0, GameCanvas.winW, GameCanvas.winH);
            GameCanvas.g.setColor(128, 128, 128);
            String[][] menu = {new String[]{"新游戏", "载入游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"}, new String[]{"返回游戏", "买游戏币", "新游戏", "载入游戏", "保存游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"}, new String[]{"返回游戏", "新游戏", "载入游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"}};
            int length = menu[GameCanvas.menuType].length;
            for (int i = 0; i < length; i++) {
                GameCanvas.g.drawString(menu[GameCanvas.menuType][i], 64, 40 + (i * 20), GameCanvas.anchor);
            }
            GameCanvas.g.setColor(GameCanvas.this.colorText);
            GameCanvas.g.drawString(menu[GameCanvas.menuType][this.cursor], 64, 40 + (this.cursor * 20), GameCanvas.anchor);
            GameCanvas.g.setColor(119, 143, 6);
            GameCanvas.g.drawLine(62, 0, 62, GameCanvas.winH);
            GameCanvas.g.drawLine(0, (this.cursor * 20) + 40, GameCanvas.winW, (this.cursor * 20) + 40);
            GameCanvas.g.setColor(235, 246, 181);
            // On even ticks an 8-pixel light segment moves along both lines. At tick 30, 30 % 26 =
            // 4 puts the vertical segment at y 32 to 40, and 30 % 22 = 8 puts the horizontal one
            // at x 64 to 72.
            if (GameCanvas.tick % 2 == 0) {
                int iE = (GameCanvas.tick % 26) * 8;
                GameCanvas.g.drawLine(62, iE, 62, iE + 8);
                int iE2 = (GameCanvas.tick % 22) * 8;
                GameCanvas.g.drawLine(iE2, (this.cursor * 20) + 40, iE2 + 8, (this.cursor * 20) + 40);
            }
            GameCanvas.g.setColor(119, 143, 6);
            GameCanvas.g.drawString("确定", 175, 204, GameCanvas.anchorCenter);
        }

        /**
         * Draws both options in the text color, then draws the chosen one again in the button
         * color. Cursor 0 marks the first option and any other value marks the second.
         */
        private void drawSettings() {
            GameCanvas.g.setColor(0, 0, 0);
            GameCanvas.g.fillRect(0, 0, GameCanvas.winW, GameCanvas.winH);
            GameCanvas.g.setColor(GameCanvas.this.colorText);
            GameCanvas.g.drawString("设置", 88, 4, Graphics.HCENTER | Graphics.TOP);
            GameCanvas.g.drawString("声音设置", 88, 60, Graphics.HCENTER | Graphics.TOP);
            GameCanvas.g.drawString("开启", 88, 90, Graphics.HCENTER | Graphics.TOP);
            GameCanvas.g.drawString("关闭", 88, 120, Graphics.HCENTER | Graphics.TOP);
            GameCanvas.g.drawString("返回", 0, GameCanvas.winH, Graphics.LEFT | Graphics.BOTTOM);
            GameCanvas.g.drawString("保存", GameCanvas.winW, GameCanvas.winH, Graphics.RIGHT | Graphics.BOTTOM);
            GameCanvas.g.setColor(GameCanvas.this.buttonColor);
            if (this.cursor == 0) {
                GameCanvas.g.drawString("开启", 88, 90, Graphics.HCENTER | Graphics.TOP);
            } else {
                GameCanvas.g.drawString("关闭", 88, 120, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
