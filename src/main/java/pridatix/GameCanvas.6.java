/*
 * Saves and restores the player's progress and draws the shop, inn and story screens for a
 * canvas-based RPG. Nearly all state lives in static fields of GameCanvas: the screen state, the
 * shared text lines, the stats array, the graphics context and the item manager. The inner
 * renderer reads and writes these fields directly. Each draw method is meant to run once per
 * frame: it advances the renderer's battleTimer and switches STATE when the timer reaches its end
 * value. The shop flow goes from drawTradeMenu to buildBuyList, which builds the owned-item list,
 * and then to showSellMenu or confirmBuy for the detail views.
 */
package pridatix;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also runs as a Runnable. Game state is held in static fields, so the inner
 * renderer reaches it through the class name rather than through an instance.
 */
public class GameCanvas extends Canvas implements Runnable {
    private Random random;
    public static int stepCounter;
    public static int auxCounter;
    public static boolean textCompleted;
    static byte ACTION_BACK = 100;
    static final byte ACTION_BATTLE = 50;
    static final byte ACTION_RETREAT = 51;
    static final byte ITEM_BACK = 54;
    /**
     * Ten player values, saved at three bytes each. In the code here, index 5 acts as the money
     * balance: the inn charges it and the shop screens show it. Index 0 selects a row of
     * levelStats, and indexes 1 and 2 are refilled from that row.
     */
    public static int[] stats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte EFFECT_TYPE = 0;
    public static GameData gd = new GameData();
    public static int SCR_WIDTH = 176;
    public static int SCR_HEIGHT = 204;
    public static int _anim;
    /**
     * Current screen id. Draw methods overwrite it when their timers end: loadSave sets 10 and the
     * inn result sets 11.
     */
    public static byte STATE;
    /**
     * State the timed text screens return to when they finish. drawRescueResult also stores 1 or 2
     * here and reads it back to choose a portrait.
     */
    public static byte _STATE_BACK;
    /**
     * The two text lines shared between the method that fills them and the text screens that draw
     * them.
     */
    public static String[] _lines = new String[2];
    public static byte _map;
    public static byte shopType;
    public static byte areaIndex;
    /**
     * The position restored by loadSave and then handed to is.setPosition. The live position is
     * read back from is.posX and is.posY when saving.
     */
    public static short startX;
    public static short startY;
    public static BattleRenderer br;
    public Image[] img;
    /**
     * The single graphics context used by every draw method, so it must be assigned before any of
     * them runs.
     */
    public static Graphics g;
    public static final byte FIRE_KEY = 5;
    public static final byte KEY_BACK = 16;
    public static int anchorPlain;
    public static int anchorCenter;
    public static int anchorLeft;
    /**
     * Highlight colour used for the selected menu entry and the current list item.
     */
    public int iStartColor = 12576534;
    /**
     * Normal text colour.
     */
    public int iTextColor = 16774388;
    /**
     * Fill colour for the menu panels and the inn screen background.
     */
    public int iBgColor = 24448;
    public static ItemManager is;
    public static int auxTimer;
    /**
     * Holds the wrapped lines of the story screen. drawStoryText replaces this array with the
     * result of wrapTextEven.
     */
    public static String[] mapStr = new String[80];
    public static byte cursorIndex;
    private static Hashtable cache2 = new Hashtable();

    /**
     * A non-static inner class, so its methods can call canvas helpers such as drawBorder and
     * enterChoice through GameCanvas.this.
     */
    public class BattleRenderer {
        /**
         * Seventeen progress bytes, copied verbatim into and out of the save record.
         */
        public byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        public byte[][] chapterAttrs = {new byte[]{0, 8}, new byte[]{0, 10}, new byte[]{1, 13}, new byte[]{0, 11}, new byte[]{0, 8}, new byte[]{1, 2}, new byte[]{1, 17}, new byte[]{0, 12}, new byte[]{0, 13}, new byte[]{0, 14}, new byte[]{1, 8}, new byte[]{1, 20}, new byte[]{1, 21}, new byte[]{0, 9}, new byte[]{0, 9}};
        /**
         * Index of the selected menu option, of the row in the item table when buying, or of the
         * row in buyData when selling.
         */
        public int cursor;
        public int battleIndex;
        /**
         * Number of items being bought or sold. It is multiplied by the unit price to preview the
         * balance.
         */
        public int quantity;
        public int subState;
        public int battleState;
        /**
         * Inventories: index 1 is keyed by herbTypes rows and index 2 by equipmentTypes rows.
         * Element [0][0] of each holds the entry count, and entries 1 upward hold {type, amount}.
         * Only indexes 1 and 2 are saved.
         */
        private byte[][][] acuData = new byte[3][21][2];
        /**
         * Owned-item rows {type, total}, sorted by ascending type and rebuilt by buildBuyList.
         */
        public int[][] buyData;
        private byte[][] sellData = {new byte[]{2, 5}, new byte[]{3, 5}, new byte[]{2, 5}, new byte[]{3, 5}, new byte[]{3, 7}, new byte[]{3, 7}, new byte[]{1, 2}};
        public short[][] lp = {new short[]{141, 95}, new short[]{176, 95}, new short[]{176, 135}, new short[]{176, 175}, new short[]{141, 175}};
        public short[][] tp = {new short[]{35, 115}, new short[]{53, 115}, new short[]{53, 135}, new short[]{53, 155}, new short[]{35, 155}};
        public short[][] cp = {new short[]{71, 95}, new short[]{106, 95}, new short[]{106, 135}, new short[]{106, 175}, new short[]{71, 175}};
        public Image[][] dbTable = new Image[8][];
        public Image[] prefix;
        public int[][] or = {new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, new int[]{-2, -2}, new int[]{27, -3}, new int[]{49, -7}, new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}};
        public int[][] offsetTable;
        public int listOffset;
        /**
         * Per-frame counter shared by the timed draw methods. Each method increments it before
         * testing, so the caller chooses where a sequence starts.
         */
        public int battleTimer;

        // Packs inventories, stats, flags and position into a 139-byte save record.
        public byte[] encodeSave() {
            // Size check: 21*2 + 21*2 bytes of inventory, 10*3 bytes of stats, 17 flags, 1 area
            // byte, 4 position bytes and 3 trailing bytes, which totals 139.
            byte[] data = new byte[139];
            int offset = 0;
            for (int i = 0; i < 21; i++) {
                data[offset] = this.acuData[1][i][0];
                int offset2 = offset + 1;
                data[offset2] = this.acuData[1][i][1];
                offset = offset2 + 1;
            }
            for (int i2 = 0; i2 < 21; i2++) {
                data[offset] = this.acuData[2][i2][0];
                int offset3 = offset + 1;
                data[offset3] = this.acuData[2][i2][1];
                offset = offset3 + 1;
            }
            for (int i3 = 0; i3 < 10; i3++) {
                // Each stat is split into base-100 digits, low first. For example, 12345 becomes
                // 45, 23 and 1. Every digit except the top one stays within 0..99, so it fits a
                // signed byte.
                data[offset] = (byte) (GameCanvas.stats[i3] % 100);
                int offset4 = offset + 1;
                data[offset4] = (byte) ((GameCanvas.stats[i3] % 10000) / 100);
                int offset5 = offset4 + 1;
                data[offset5] = (byte) (GameCanvas.stats[i3] / 10000);
                offset = offset5 + 1;
            }
            for (int i4 = 0; i4 < 17; i4++) {
                data[offset] = this.flags[i4];
                offset++;
            }
            data[offset] = GameCanvas.areaIndex;
            int offset6 = offset + 1;
            // Coordinates use two base-100 digits: posX 345 is stored as 45 and 3.
            data[offset6] = (byte) (GameCanvas.is.posX % 100);
            int offset7 = offset6 + 1;
            data[offset7] = (byte) (GameCanvas.is.posX / 100);
            int offset8 = offset7 + 1;
            data[offset8] = (byte) (GameCanvas.is.posY % 100);
            int offset9 = offset8 + 1;
            data[offset9] = (byte) (GameCanvas.is.posY / 100);
            int offset10 = offset9 + 1;
            data[offset10] = GameCanvas.EFFECT_TYPE;
            int offset11 = offset10 + 1;
            data[offset11] = GameCanvas.shopType;
            int offset12 = offset11 + 1;
            data[offset12] = GameCanvas._map;
            return data;
        }

        // Same record layout as encodeSave.
        public byte[] encodeSaveCopy() {
            byte[] data = new byte[139];
            int offset = 0;
            for (int i = 0; i < 21; i++) {
                data[offset] = this.acuData[1][i][0];
                int offset2 = offset + 1;
                data[offset2] = this.acuData[1][i][1];
                offset = offset2 + 1;
            }
            for (int i2 = 0; i2 < 21; i2++) {
                data[offset] = this.acuData[2][i2][0];
                int offset3 = offset + 1;
                data[offset3] = this.acuData[2][i2][1];
                offset = offset3 + 1;
            }
            for (int i3 = 0; i3 < 10; i3++) {
                data[offset] = (byte) (GameCanvas.stats[i3] % 100);
                int offset4 = offset + 1;
                data[offset4] = (byte) ((GameCanvas.stats[i3] % 10000) / 100);
                int offset5 = offset4 + 1;
                data[offset5] = (byte) (GameCanvas.stats[i3] / 10000);
                offset = offset5 + 1;
            }
            for (int i4 = 0; i4 < 17; i4++) {
                data[offset] = this.flags[i4];
                offset++;
            }
            data[offset] = GameCanvas.areaIndex;
            int offset6 = offset + 1;
            data[offset6] = (byte) (GameCanvas.is.posX % 100);
            int offset7 = offset6 + 1;
            data[offset7] = (byte) (GameCanvas.is.posX / 100);
            int offset8 = offset7 + 1;
            data[offset8] = (byte) (GameCanvas.is.posY % 100);
            int offset9 = offset8 + 1;
            data[offset9] = (byte) (GameCanvas.is.posY / 100);
            int offset10 = offset9 + 1;
            data[offset10] = GameCanvas.EFFECT_TYPE;
            int offset11 = offset10 + 1;
            data[offset11] = GameCanvas.shopType;
            int offset12 = offset11 + 1;
            data[offset12] = GameCanvas._map;
            return data;
        }

        // Unpacks a record written by encodeSave; numbers are stored as base-100 digits.
        public void loadSave(byte[] data) {
            int offset = 0;
            for (int i = 0; i < 21; i++) {
                this.acuData[1][i][0] = data[offset];
                int offset2 = offset + 1;
                this.acuData[1][i][1] = data[offset2];
                offset = offset2 + 1;
            }
            for (int i2 = 0; i2 < 21; i2++) {
                this.acuData[2][i2][0] = data[offset];
                int offset3 = offset + 1;
                this.acuData[2][i2][1] = data[offset3];
                offset = offset3 + 1;
            }
            for (int i3 = 0; i3 < 10; i3++) {
                // Rebuilds each stat from its three digits: 45 + 23*100 + 1*10000 gives 12345.
                // Java's % keeps the sign, so a negative value such as -5, stored as -5, 0, 0,
                // also comes back unchanged.
                GameCanvas.stats[i3] = data[offset] + (data[offset + 1] * 100) + (data[offset + 2] * 10000);
                offset += 3;
            }
            for (int i4 = 0; i4 < 17; i4++) {
                this.flags[i4] = data[offset];
                offset++;
            }
            GameCanvas.areaIndex = data[offset];
            int offset4 = offset + 1;
            // The coordinate goes to startX, not straight back to is.posX. Bytes 45 and 3 give 45
            // + 300 = 345.
            GameCanvas.startX = (short) (data[offset4] + (data[offset4 + 1] * 100));
            int offset5 = offset4 + 1 + 1;
            GameCanvas.startY = (short) (data[offset5] + (data[offset5 + 1] * 100));
            int offset6 = offset5 + 1 + 1;
            GameCanvas.EFFECT_TYPE = data[offset6];
            int offset7 = offset6 + 1;
            GameCanvas.shopType = data[offset7];
            int offset8 = offset7 + 1;
            GameCanvas._map = data[offset8];
            // With stats[9] above 13 in area 7, the load forces stats[9] to 16 and hands control
            // to enterChoice(3, 16). It returns early, so the item manager reset, the position and
            // the STATE change below are skipped.
            if (GameCanvas.stats[9] > 13 && GameCanvas.areaIndex == 7) {
                GameCanvas.stats[9] = 16;
                GameCanvas.this.enterChoice(3, 16);
                return;
            }
            // On the normal path the item manager is reset and its phase cleared before the saved
            // start position is applied. The screen then switches to state 10 with the animation
            // counter restarted.
            GameCanvas.is.reset();
            ItemManager.phase = 0;
            GameCanvas.is.setPosition(GameCanvas.startX, GameCanvas.startY);
            GameCanvas.STATE = 10;
            GameCanvas._anim = 0;
        }

        /**
         * Draws a 48x64 option panel and a 44-pixel message strip along the bottom, each with a
         * border, then draws the labels in the text colour and repaints the selected one in the
         * highlight colour.
         */
        public void drawTradeMenu() {
            GameCanvas.g.setColor(GameCanvas.this.iBgColor);
            GameCanvas.g.fillRect(88, 64, 48, 64);
            GameCanvas.g.fillRect(0, GameCanvas.SCR_HEIGHT - 44, 176, 44);
            GameCanvas.this.drawBorder(88, 64, 48, 64);
            GameCanvas.this.drawBorder(0, GameCanvas.SCR_HEIGHT - 44, 176, 44);
            GameCanvas.g.setColor(GameCanvas.this.iTextColor);
            // Shop type 2 and every type other than 3 get three options at y 86, 106 and 126. Type
            // 3 gets two options at y 94 and 118. Each type has its own two-line message.
            if (GameCanvas.shopType == 2) {
                GameCanvas.g.drawString("\u4e70\u5165", 112, 86, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u5356\u51fa", 112, 106, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u53d6\u6d88", 112, 126, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u5ba2\u5b98\u672c\u5e97\u53ef\u4ee5\u4e70\u5356", 36, GameCanvas.SCR_HEIGHT - 42, GameCanvas.anchorLeft);
                GameCanvas.g.drawString("\u88c5\u5907\uff0c\u4f60\u8981\u5417\uff1f", 36, GameCanvas.SCR_HEIGHT - 22, GameCanvas.anchorLeft);
            } else if (GameCanvas.shopType == 3) {
                GameCanvas.g.drawString("\u4f4f\u5bbf", 112, 94, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u53d6\u6d88", 112, 118, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u5ba2\u5b98\u8981\u4f4f\u5bbf\u5417\uff1f", 36, GameCanvas.SCR_HEIGHT - 42, GameCanvas.anchorLeft);
                GameCanvas.g.drawString("\u6bcf\u665a100\u6587\u94f6", 36, GameCanvas.SCR_HEIGHT - 22, GameCanvas.anchorLeft);
            } else {
                GameCanvas.g.drawString("\u4e70\u5165", 112, 86, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u5356\u51fa", 112, 106, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u53d6\u6d88", 112, 126, GameCanvas.anchorCenter);
                GameCanvas.g.drawString("\u5ba2\u5b98\u8fd9\u53ef\u4ee5\u4e70\u5356\u4e0a", 36, GameCanvas.SCR_HEIGHT - 42, GameCanvas.anchorLeft);
                GameCanvas.g.drawString("\u597d\u7684\u836f\u6750.\u4f60\u8981\u5417\uff1f", 36, GameCanvas.SCR_HEIGHT - 22, GameCanvas.anchorLeft);
            }
            // The same portrait image, img[8], is drawn beside the message for every shop type.
            GameCanvas.g.drawImage(GameCanvas.this.img[8], 4, GameCanvas.SCR_HEIGHT - 38, GameCanvas.anchorLeft);
            GameCanvas.g.setColor(GameCanvas.this.iStartColor);
            // Redraw the selected entry in the highlight colour
            if (GameCanvas.shopType == 2 || GameCanvas.shopType == 1) {
                if (this.cursor == 0) {
                    GameCanvas.g.drawString("\u4e70\u5165", 112, 86, GameCanvas.anchorCenter);
                    return;
                } else if (this.cursor == 1) {
                    GameCanvas.g.drawString("\u5356\u51fa", 112, 106, GameCanvas.anchorCenter);
                    return;
                } else if (this.cursor == 2) {
                    GameCanvas.g.drawString("\u53d6\u6d88", 112, 126, GameCanvas.anchorCenter);
                    return;
                } else {
                    return;
                }
            }
            // The inn has only two rows, so any cursor other than 0 highlights the second row.
            if (GameCanvas.shopType == 3) {
                if (this.cursor == 0) {
                    GameCanvas.g.drawString("\u4f4f\u5bbf", 112, 94, GameCanvas.anchorCenter);
                } else {
                    GameCanvas.g.drawString("\u53d6\u6d88", 112, 118, GameCanvas.anchorCenter);
                }
            }
        }

        private void confirmBuy() {
            if (GameCanvas.shopType == 1) {
                // Previews the balance after the purchase using column 2 of the price table as the
                // unit price. For example, a balance of 500, quantity 3 and price 40 shows 380.
                // Other shop types draw nothing here.
                drawMessage("\u4e70\u5165", new StringBuffer().append("\u4f59\u989d\uff1a").append(GameCanvas.stats[5] - (this.quantity * GameCanvas.chapters_name[this.cursor][2])).toString());
                // The second argument sets how many trailing table rows drawItemList leaves out of
                // the list: 7 for herbs and 4 for equipment.
                drawItemList(GameCanvas.herbTypes, 7);
            } else if (GameCanvas.shopType == 2) {
                drawMessage("\u4e70\u5165", new StringBuffer().append("\u4f59\u989d\uff1a").append(GameCanvas.stats[5] - (this.quantity * GameCanvas.levelstmp[this.cursor][2])).toString());
                drawItemList(GameCanvas.equipmentTypes, 4);
            }
        }

        /**
         * The setup block runs when the incremented timer equals 0, so the caller must set
         * battleTimer to -1 first. The screen then lasts 13 frames before moving on at 12.
         */
        public void drawRescueResult() {
            this.battleTimer++;
            if (this.battleTimer == 0) {
                // A stay costs 100 from stats[5]. With a balance of 150 the stay goes ahead and
                // leaves 50, while 99 takes the refusal branch and nothing is deducted.
                if (GameCanvas.stats[5] >= 100) {
                    // The current animation counter decides which of the two sleep lines appears,
                    // so the choice depends on the frame when the stay starts.
                    int n = GameCanvas._anim % 4;
                    GameCanvas._STATE_BACK = 1;
                    GameCanvas.stats[5] = GameCanvas.stats[5] - 100;
                    // Refills stats[1] and stats[2] to the first two columns of the levelStats row
                    // chosen by stats[0].
                    GameCanvas.stats[1] = GameCanvas.levelStats[GameCanvas.stats[0]][0];
                    GameCanvas.stats[2] = GameCanvas.levelStats[GameCanvas.stats[0]][1];
                    if (n == 0) {
                        GameCanvas._lines[0] = "Z z Z z Z z";
                        GameCanvas._lines[1] = "\u9ad8\u5c0f\u59d0\u6211\u6765\u6551\u4f60\u4e86";
                    } else {
                        GameCanvas._lines[0] = "Z z Z z Z z";
                        GameCanvas._lines[1] = "\u6211\u56f0\u6b7b\u4e86\u3002\u8fd9\u56de\u597d\u591a\u4e86";
                    }
                } else {
                    GameCanvas._STATE_BACK = 2;
                    GameCanvas._lines[0] = "\u6ca1\u94b1\u4e5f\u60f3\u6765\u4f4f\u5bbf";
                    GameCanvas._lines[1] = "\u6eda\u4e00\u8fb9\u53bb\uff01\u7a77\u9b3c";
                }
            }
            GameCanvas.g.setColor(GameCanvas.this.iBgColor);
            GameCanvas.g.fillRect(0, 0, GameCanvas.SCR_WIDTH, GameCanvas.SCR_HEIGHT);
            GameCanvas.g.setColor(GameCanvas.this.iTextColor);
            GameCanvas.g.drawString(GameCanvas._lines[0], 36, GameCanvas.SCR_HEIGHT - 36, GameCanvas.anchorLeft);
            GameCanvas.g.drawString(GameCanvas._lines[1], 36, GameCanvas.SCR_HEIGHT - 20, GameCanvas.anchorLeft);
            // The value written to _STATE_BACK above chooses the portrait: img[0] after a paid
            // stay and img[8] after a refusal.
            if (GameCanvas._STATE_BACK == 1) {
                GameCanvas.g.drawImage(GameCanvas.this.img[0], 4, GameCanvas.SCR_HEIGHT - 36, GameCanvas.anchorLeft);
            } else {
                GameCanvas.g.drawImage(GameCanvas.this.img[8], 4, GameCanvas.SCR_HEIGHT - 36, GameCanvas.anchorLeft);
            }
            if (this.battleTimer == 12) {
                // After the inn result the screen always goes to state 11, whichever branch ran.
                GameCanvas.STATE = 11;
            }
        }

        /**
         * Clears the screen, draws both shared lines in white with a black outline, and returns to
         * _STATE_BACK on the 12th increment. Starting from 0, that is 12 frames.
         */
        public void drawFadeInText() {
            this.battleTimer++;
            GameCanvas.g.setColor(GameCanvas.this.iBgColor);
            GameCanvas.g.fillRect(0, 0, GameCanvas.SCR_WIDTH, GameCanvas.SCR_HEIGHT);
            GameCanvas.this.drawOutlinedText(GameCanvas._lines[0], 88, 58, 0, 16777215, GameCanvas.anchorCenter);
            GameCanvas.this.drawOutlinedText(GameCanvas._lines[1], 88, 88, 0, 16777215, GameCanvas.anchorCenter);
            if (this.battleTimer == 12) {
                GameCanvas.STATE = GameCanvas._STATE_BACK;
            }
        }

        /**
         * Same as drawFadeInText but without clearing, so the lines are drawn over whatever the
         * frame already shows.
         */
        public void drawFadeOutText() {
            this.battleTimer++;
            GameCanvas.this.drawOutlinedText(GameCanvas._lines[0], 88, 58, 0, 16777215, GameCanvas.anchorCenter);
            GameCanvas.this.drawOutlinedText(GameCanvas._lines[1], 88, 88, 0, 16777215, GameCanvas.anchorCenter);
            if (this.battleTimer == 12) {
                GameCanvas.STATE = GameCanvas._STATE_BACK;
            }
        }

        /**
         * Runs three phases off one counter: frames 1 to 11 show the growing-tile transition,
         * frames 12 to 50 type out the story, and frames after 51 show a closing pair of lines. At
         * exactly 51 no branch matches and nothing is drawn.
         */
        public void drawStoryText() {
            this.battleTimer++;
            if (this.battleTimer < 12) {
                drawTransitionTiles(this.battleTimer);
            } else if (this.battleTimer >= 12 && this.battleTimer <= 50) {
                if (this.battleTimer == 12) {
                    // The text is wrapped only once, on the first text frame, at 160 pixels wide.
                    // Later frames reuse mapStr.
                    GameCanvas.mapStr = GameCanvas.wrapTextEven("\u5c0f\u59d0\u6839\u672c\u5c31\u4e0d\u8ba4\u8bc6\u4ed6\u4e86\uff0c\u8fd9\u662f\u600e\u4e48\u56de\u4e8b\u5462\uff1f\u56de\u4e86\u9ad8\u8001\u5e84\uff0c\u5458\u5916\u9ad8\u9ad8\u5174\u5174\u7684\u53eb\u5973\u513f\uff0c\u53ef\u662f\u5973\u513f\u4e5f\u4e0d\u8ba4\u8bc6\u4ed6\u4e86\uff0c\u5927\u592b\u8bf4\u8fd9\u662f\u56e0\u4e3a\u523a\u6fc0\u8fc7\u5ea6\u5bfc\u81f4\u7684\u77ed\u6682\u5931\u5fc6\u73b0\u8c61\uff0c\u7a76\u7adf\u8be5\u5982\u4f55\u5e2e\u52a9\u5c0f\u59d0\u6062\u590d\u5462\uff1f", 160);
                }
                GameCanvas.g.setColor(0);
                // The fill uses a fixed 176x208 rectangle instead of the screen-size fields.
                GameCanvas.g.fillRect(0, 0, 176, 208);
                // Typewriter effect: two more characters become visible each frame
                int n = (GameCanvas.br.battleTimer << 1) - 24;
                GameCanvas.g.setColor(16777215);
                for (int i = 0; i < GameCanvas.mapStr.length && n > 0; i++) {
                    if (GameCanvas.mapStr[i].length() >= n) {
                        GameCanvas.g.drawString(GameCanvas.mapStr[i].substring(0, n), 6, 48 + (i * 18), GameCanvas.anchorPlain);
                        return;
                    } else {
                        n -= GameCanvas.mapStr[i].length();
                        GameCanvas.g.drawString(GameCanvas.mapStr[i], 6, 48 + (i * 18), GameCanvas.anchorPlain);
                    }
                }
            } else if (this.battleTimer > 51) {
                GameCanvas.g.setColor(0);
                GameCanvas.g.fillRect(0, 0, 176, 208);
                GameCanvas.this.drawOutlinedText("\u6b32\u77e5\u540e\u4e8b\u5982\u4f55", 88, 58, 0, 16777215, GameCanvas.anchorCenter);
                GameCanvas.this.drawOutlinedText("\u8bf7\u4e0b\u8f7d\u661f\u5149\u707f\u70c2\u732a\u516b\u6212\u4e8c", 88, 88, 0, 16777215, GameCanvas.anchorCenter);
            }
        }

        /**
         * Draws a grid of black squares whose side is 4 times the step, each centred in a 16-pixel
         * cell. The squares grow as drawStoryText feeds steps 1 to 11. From step 4 onward (side
         * 16) they touch and cover the screen.
         */
        public void drawTransitionTiles(int offset) {
            GameCanvas.g.setClip(0, 0, GameCanvas.SCR_WIDTH, GameCanvas.SCR_HEIGHT);
            GameCanvas.g.setColor(0, 0, 0);
            int n = offset << 2;
            // Uses one extra column and row so that the partial cell at the right and bottom edges
            // is covered as well: 176>>4 gives 11, so 12 columns are drawn, and 204>>4 gives 12,
            // so 13 rows are drawn.
            int n2 = (GameCanvas.SCR_WIDTH >> 4) + 1;
            int n3 = (GameCanvas.SCR_HEIGHT >> 4) + 1;
            for (int i = 0; i < n3; i++) {
                // Subtracting half the side keeps each square centred on 8 + 16*i, so the squares
                // grow outward from the cell centres.
                int n4 = 8 + (i << 4) - (n >> 1);
                for (int i2 = 0; i2 < n2; i2++) {
                    GameCanvas.g.fillRect(8 + (i2 << 4) - (n >> 1), n4, n, n);
                }
            }
        }

        // Groups owned items by type into {type, count} pairs.
        private void buildBuyList() {
            int n;
            // Only shop types 1 and 2 build a list. Any other type leaves buyData as it was but
            // still resets the cursor and quantity below.
            if (GameCanvas.shopType == 2) {
                int[] iArr = new int[GameCanvas.equipmentTypes.length];
                // Equipment entries count one each and skip those whose amount is -1. Each stored
                // type must be below the length of equipmentTypes.
                for (int i = 1; i <= this.acuData[2][0][0]; i++) {
                    if (this.acuData[2][i][1] != -1) {
                        int[] iArr2 = iArr;
                        byte[] bArr = this.acuData[2][i];
                        iArr2[bArr[0]] = iArr2[bArr[0]] + 1;
                    }
                }
                int n2 = 0;
                for (int i2 = 0; i2 < iArr.length; i2++) {
                    if (iArr[i2] != 0) {
                        n2++;
                    }
                }
                // A second pass sizes the result to the non-zero types and fills it in ascending
                // type order. Entries (2,3), (0,1) and (2,1) therefore become {{0,1},{2,4}}.
                this.buyData = new int[n2][2];
                int n3 = 0;
                for (int i3 = 0; i3 < iArr.length; i3++) {
                    if (iArr[i3] != 0) {
                        this.buyData[n3][0] = i3;
                        this.buyData[n3][1] = iArr[i3];
                        n3++;
                    }
                }
            } else if (GameCanvas.shopType == 1) {
                int[] iArr3 = new int[GameCanvas.herbTypes.length];
                // Herb entries add their amounts, so repeated types merge. For example, entries
                // (2,3), (0,1) and (2,1) give a count of 1 for type 0 and 4 for type 2.
                for (int j = 1; j <= this.acuData[1][0][0]; j++) {
                    int[] iArr4 = iArr3;
                    byte[] bArr2 = this.acuData[1][j];
                    n = iArr4[bArr2[0]] + this.acuData[1][j][1];
                    iArr4[bArr2[0]] = n;
                }
                int n4 = 0;
                for (int k = 0; k < iArr3.length; k++) {
                    if (iArr3[k] != 0) {
                        n4++;
                    }
                }
                this.buyData = new int[n4][2];
                int n5 = 0;
                for (int l = 0; l < iArr3.length; l++) {
                    if (iArr3[l] != 0) {
                        this.buyData[n5][0] = l;
                        this.buyData[n5][1] = iArr3[l];
                        n5++;
                    }
                }
            }
            // Resetting here keeps the cursor inside the new, possibly shorter, list.
            this.cursor = 0;
            this.quantity = 0;
        }

        /**
         * Needs buyData from buildBuyList. The selling price is column 3 of the price table for
         * the type at buyData[cursor], added to the balance preview.
         */
        private void showSellMenu() {
            if (GameCanvas.shopType == 1) {
                if (this.buyData.length > 0) {
                    drawMessage("\u5356\u51fa", new StringBuffer().append("\u4f59\u989d\uff1a").append(GameCanvas.stats[5] + (this.quantity * GameCanvas.chapters_name[this.buyData[this.cursor][0]][3])).toString());
                    drawBuyList();
                    return;
                }
                // With nothing owned, a single placeholder label is shown in the list area and the
                // balance is shown unchanged.
                GameCanvas.g.drawString("\u65e0", 128, 30, GameCanvas.anchorCenter);
                drawMessage("\u5356\u51fa", new StringBuffer().append("\u4f59\u989d\uff1a").append(GameCanvas.stats[5]).toString());
            } else if (GameCanvas.shopType == 2) {
                if (this.buyData.length > 0) {
                    drawMessage("\u5356\u51fa", new StringBuffer().append("\u4f59\u989d\uff1a").append(GameCanvas.stats[5] + (this.quantity * GameCanvas.levelstmp[this.buyData[this.cursor][0]][3])).toString());
                    drawSellList();
                    return;
                }
                GameCanvas.g.drawString("\u65e0", 128, 30, GameCanvas.anchorCenter);
                drawMessage("\u5356\u51fa", new StringBuffer().append("\u4f59\u989d\uff1a").append(GameCanvas.stats[5]).toString());
            }
        }

        /**
         * In the buy view the cursor indexes the item table directly. Row 0 of each entry is its
         * name and the remaining rows are description lines drawn at y = 20*i - 8, followed by the
         * unit price from column 2.
         */
        private void drawItemList(String[][] strArr, int length) {
            int length2 = strArr[this.cursor].length;
            GameCanvas.g.setColor(GameCanvas.this.iTextColor);
            for (int i = 1; i < length2; i++) {
                GameCanvas.g.drawString(strArr[this.cursor][i], 15, (i * 20) - 8, GameCanvas.anchorLeft);
            }
            if (GameCanvas.shopType == 1) {
                GameCanvas.g.drawString(new StringBuffer().append("\u5356\u4ef7\uff1a").append(GameCanvas.chapters_name[this.cursor][2]).toString(), 15, (length2 * 20) - 8, GameCanvas.anchorLeft);
            } else {
                GameCanvas.g.drawString(new StringBuffer().append("\u5356\u4ef7\uff1a").append(GameCanvas.levelstmp[this.cursor][2]).toString(), 15, (length2 * 20) - 8, GameCanvas.anchorLeft);
            }
            // The last 'length' entries of the table are not for sale
            for (int i2 = this.cursor; i2 < strArr.length - length && i2 - this.cursor < 8; i2++) {
                // Lists at most 8 names starting at the cursor, 20 pixels apart from y 32.
                GameCanvas.g.drawString(strArr[i2][0], 136, ((i2 - this.cursor) * 20) + 32, GameCanvas.anchorCenter);
            }
            GameCanvas.g.setColor(GameCanvas.this.iStartColor);
            // The cursor row always sits at the top of the list and is repainted in the highlight
            // colour.
            GameCanvas.g.drawString(strArr[this.cursor][0], 136, 32, GameCanvas.anchorCenter);
        }

        /**
         * In the sell view the cursor indexes buyData, and each row's type selects the
         * equipmentTypes text and the column-3 price from levelstmp.
         */
        private void drawSellList() {
            GameCanvas.g.setColor(GameCanvas.this.iTextColor);
            int length = GameCanvas.equipmentTypes[this.buyData[this.cursor][0]].length;
            for (int i = 1; i < length; i++) {
                GameCanvas.g.drawString(GameCanvas.equipmentTypes[this.buyData[this.cursor][0]][i], 12, (i * 20) - 8, GameCanvas.anchorLeft);
            }
            GameCanvas.g.drawString(new StringBuffer().append("\u5356\u4ef7:").append(GameCanvas.levelstmp[this.buyData[this.cursor][0]][3]).toString(), 12, (length * 20) - 8, GameCanvas.anchorLeft);
            // Lists up to 7 following owned types from cursor+1 at y 50 onward. The current type
            // is drawn at y 30 in the highlight colour afterwards.
            for (int i2 = this.cursor + 1; i2 < this.buyData.length && i2 - this.cursor < 8; i2++) {
                GameCanvas.g.drawString(GameCanvas.equipmentTypes[this.buyData[i2][0]][0], 136, ((i2 - this.cursor) * 20) + 30, GameCanvas.anchorCenter);
            }
            GameCanvas.g.setColor(GameCanvas.this.iStartColor);
            int n = this.buyData[this.cursor][1] - this.quantity;
            GameCanvas.g.drawString(GameCanvas.equipmentTypes[this.buyData[this.cursor][0]][0], 136, 30, GameCanvas.anchorCenter);
        }

        /**
         * The herb counterpart of drawSellList: it reads herbTypes and column 3 of chapters_name
         * for the type at buyData[cursor].
         */
        private void drawBuyList() {
            int length = GameCanvas.herbTypes[this.buyData[this.cursor][0]].length;
            GameCanvas.g.setColor(GameCanvas.this.iTextColor);
            for (int i = 1; i < length; i++) {
                GameCanvas.g.drawString(GameCanvas.herbTypes[this.buyData[this.cursor][0]][i], 12, (i * 20) - 8, GameCanvas.anchorLeft);
            }
            GameCanvas.g.drawString(new StringBuffer().append("\u5356\u4ef7\uff1a").append(GameCanvas.chapters_name[this.buyData[this.cursor][0]][3]).toString(), 12, (length * 20) - 8, GameCanvas.anchorLeft);
            // Lists up to 7 following owned herb types below the current one.
            for (int i2 = this.cursor + 1; i2 < this.buyData.length && i2 - this.cursor < 8; i2++) {
                GameCanvas.g.drawString(GameCanvas.herbTypes[this.buyData[i2][0]][0], 136, ((i2 - this.cursor) * 20) + 30, GameCanvas.anchorCenter);
            }
            GameCanvas.g.setColor(GameCanvas.this.iStartColor);
            // Repaints the current herb name at the top of the list in the highlight colour.
            GameCanvas.g.drawString(GameCanvas.herbTypes[this.buyData[this.cursor][0]][0], 136, 30, GameCanvas.anchorCenter);
        }
    }
}
