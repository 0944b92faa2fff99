/*
 * Renders parts of a MIDP game screen and keeps its shared state in static fields, so other
 * classes can read the current map, level, counters and text without holding a canvas reference.
 * Every drawing helper paints through the static graphics field, which must be set before any of
 * them runs. drawItemPanel builds on drawBorder, and wrapText or wrapTextEven split long strings
 * into lines measured with the shared font. Persistence uses two record stores: one holds the save
 * bytes produced by the dialog object, the other a single settings flag. The inner BattleRenderer
 * loads sprite sheets through loadImages and fills a per-sprite entry table.
 */
package pridatix;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
    public static int tryCount = 0;
    public static int sceneStep = 0;
    private GameState gameData;
    static byte STATE_MESSAGE = 100;
    static final byte ITEM_CANCEL = 54;
    Image backImage = null;
    public static GameData player = new GameData();
    public static int frame = 0;
    public static byte saveFlag = 0;
    private String title = "RPG";
    private String saveKey = "RPGSET";
    /**
     * Screen size in pixels. drawItemPanel anchors its panel to screenHeight but uses a fixed
     * width of 176, which matches screenWidth.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public static int frameCounter = 0;
    public static byte currentMap = 0;
    public static byte level = 0;
    public static byte chapter = 0;
    public static short timer = 0;
    public static BattleRenderer dialog;
    public static Image[] borderTiles;
    public Image[] images;
    public static Graphics graphics;
    private static Scene currentScene;
    public static final byte FIRE_KEY = 5;
    public static final byte ICON_RIGHT = 17;
    public static int anchor;
    public static int anchorCenter;
    public static int anchor2;
    /**
     * Both colors are packed RGB ints in the form Graphics.setColor takes.
     */
    public int colorText = 0xFFF4F4;
    public int colorBackground = 24448;
    public static ItemManager battle;
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size. Every width
     * measured by wrapText and wrapTextEven comes from this font.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static byte currentIndex;
    public static int battleMode;
    /**
     * Holds two lines of text for each battleMode value: drawItemPanel reads entries 2*battleMode
     * and 2*battleMode+1.
     */
    public static String[] textLines = new String[80];
    /**
     * Indexed by battleMode. Each byte picks which element of images the item panel draws as its
     * icon.
     */
    public static byte[] flagBytes = new byte[40];

    /**
     * Paints a 44-pixel-high panel along the bottom of the screen: the fill, the border, one icon
     * and the two text lines for the current battleMode. For example, battleMode 3 shows
     * images[flagBytes[3]] beside textLines[6] and textLines[7].
     */
    private void drawItemPanel() {
        graphics.setColor(colorBackground);
        graphics.fillRect(0, screenHeight - 44, 176, 44);
        // The border is drawn after the fill so its tiles sit on top of the background.
        drawBorder(0, screenHeight - 44, 176, 44);
        graphics.setColor(colorText);
        graphics.drawImage(images[flagBytes[battleMode]], 4, screenHeight - 38, anchor2);
        graphics.drawString(textLines[battleMode << 1], 36, screenHeight - 42, anchor2);
        graphics.drawString(textLines[(battleMode << 1) + 1], 36, screenHeight - 22, anchor2);
        // When currentIndex is 41 or 42, a marker sprite (sheet 1, frame 92) is drawn at a fixed
        // point. The branches below decide whether it blinks or stays lit.
        if (currentIndex == 41) {
            // With textLines of length 80, this range covers battleModes 6 to 77. The marker shows
            // only on even frameCounter values until frame has been bumped four times, and after
            // that it stays lit. frame is incremented on every call in this range and is never
            // reset here.
            if (battleMode >= 6 && battleMode <= textLines.length - 3) {
                if (frameCounter % 2 == 0 || frame >= 4) {
                    graphics.drawImage(battle.spriteSheets[1][92], 102, 125, anchor);
                }
                frame++;
            } else if (battleMode > textLines.length - 3) {
                graphics.drawImage(battle.spriteSheets[1][92], 102, 125, anchor);
            }
        } else if (currentIndex == 42 && frameCounter % 2 == 0) {
            graphics.drawImage(battle.spriteSheets[1][92], 102, 125, anchor);
        }
    }

    /**
     * Drops this class's reference to the scene so the scene can be reclaimed. Anything that reads
     * currentScene afterwards sees null.
     */
    private void clearCurrentScreen() {
        currentScene = null;
    }

    private void collectGarbage() {
        // This is only a request: the VM may ignore it, so callers cannot count on memory being
        // freed when it returns.
        System.gc();
    }

    /**
     * Writes the bytes from dialog.encodeSave into the record store named by title, creating the
     * store if it is absent. If the store has no records, the data is added; in a newly created
     * store that record gets ID 1, which is the ID later saves overwrite and readSaveData reads.
     * Any exception, including one thrown by encodeSave, deletes the whole store, so a failed save
     * leaves no earlier save behind.
     */
    public void saveGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(title, true);
            byte[] data = dialog.encodeSave();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(title);
            } catch (RecordStoreException ex) {
            }
        } finally {
            try {
                // Closing happens in finally so the store is released whether or not the write
                // succeeded. A failed close is ignored.
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Returns record 1 of the store named by title, the same record saveGame writes. If the record
     * is absent or reading fails, the store is deleted and null is returned, so callers must treat
     * null as meaning there is no save.
     */
    private byte[] readSaveData() {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(title, true);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(title);
            } catch (RecordStoreException ex) {
            }
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
        return data;
    }

    /**
     * Frames a rectangle with 8-pixel tiles. Tiles 1 and 6 repeat along the top and bottom, tiles
     * 3 and 4 along the left and right, and tiles 0, 2, 5 and 7 are the four corners. Right and
     * bottom pieces are anchored on their right or bottom edge at x+width or y+height, so they end
     * exactly at the rectangle's outer edge.
     */
    private void drawBorder(int x, int y, int width, int height) {
        int columns;
        int tiles = width >> 3;
        // When width is a multiple of 8, one fewer column is used, because the last slot is taken
        // by the right-anchored corner. For width 176: 22 tiles, so columns is 21, the top and
        // bottom tiles sit at offsets 8 to 160, and the top-right corner covers 168 to 176.
        if (tiles << 3 == width) {
            columns = tiles - 1;
        } else {
            columns = tiles;
        }
        for (int col = 1; col < columns; col++) {
            GameCanvas.graphics.drawImage(borderTiles[1], x + (col << 3), y, anchor2);
            graphics.drawImage(borderTiles[6], x + (col << 3), y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        // The sides follow the same rule. Height 44 gives rows 5 (44 is not a multiple of 8), so
        // side tiles sit at offsets 8 to 32. The bottom-anchored corners then cover 36 to 44,
        // overlapping the last side tile.
        int rows = height >> 3;
        if (rows << 3 == height) {
            rows--;
        }
        for (int row = 1; row < rows; row++) {
            GameCanvas.graphics.drawImage(borderTiles[3], x, y + (row << 3), anchor2);
            graphics.drawImage(borderTiles[4], x + width, y + (row << 3), Graphics.TOP | Graphics.RIGHT);
        }
        // Corners are drawn last so they paint over the ends of the edge runs.
        GameCanvas.graphics.drawImage(borderTiles[0], x, y, anchor2);
        graphics.drawImage(borderTiles[2], x + width, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(borderTiles[5], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(borderTiles[7], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Breaks text greedily. It adds up the character widths of the shared font and cuts after the
     * character whose successor would push the line past maxWidth. Example with maxWidth 20 and
     * 6-pixel characters: the running widths are 6, 12 and 18; the next character would make 24,
     * so the first line is three characters long. The last character always closes the final line.
     * maxWidth must be positive because it divides the total width. An empty string yields an
     * empty array.
     */
    public String[] wrapText(String textTmp, int maxWidth) {
        int index = 0;
        int len = textTmp.length();
        // Capacity is the full string width divided by maxWidth, plus five spare slots. Only the
        // filled part is copied into the exact-size array returned at the end.
        String[] stringArray = new String[font.stringWidth(textTmp.toString()) / maxWidth + 5];
        int truntInt = 0;
        int countTmp = 0;
        int lenTmp = 0;
        for (index = 0; index < len; index++) {
            if (index + 1 == len) {
                stringArray[countTmp] = textTmp.substring(lenTmp, index + 1);
                countTmp++;
            } else {
                truntInt += font.charWidth(textTmp.charAt(index));
                // The <= test makes the cut happen once, at the first character whose next
                // neighbour would overflow. truntInt then restarts from zero for the next line.
                if (truntInt <= maxWidth && truntInt + font.charWidth(textTmp.charAt(index + 1)) > maxWidth) {
                    stringArray[countTmp] = textTmp.substring(lenTmp, index + 1);
                    lenTmp = index + 1;
                    truntInt = 0;
                    countTmp++;
                }
            }
        }
        // Trims the result to the number of lines actually produced.
        String[] tmpArray = new String[countTmp];
        for (int k = 0; k < tmpArray.length; k++) {
            tmpArray[k] = stringArray[k];
        }
        return tmpArray;
    }

    /**
     * Breaks lines exactly as wrapText does, but is static, so callers need no canvas instance.
     * The padding step below is the only difference in its output.
     */
    public static String[] wrapTextEven(String textTmp, int maxWidth) {
        int index = 0;
        int len = textTmp.length();
        String[] stringArray = new String[font.stringWidth(textTmp.toString()) / maxWidth + 5];
        int truntInt = 0;
        int countTmp = 0;
        int lenTmp = 0;
        for (index = 0; index < len; index++) {
            if (index + 1 == len) {
                stringArray[countTmp] = textTmp.substring(lenTmp, index + 1);
                countTmp++;
            } else {
                truntInt += font.charWidth(textTmp.charAt(index));
                if (truntInt <= maxWidth && truntInt + font.charWidth(textTmp.charAt(index + 1)) > maxWidth) {
                    stringArray[countTmp] = textTmp.substring(lenTmp, index + 1);
                    lenTmp = index + 1;
                    truntInt = 0;
                    countTmp++;
                }
            }
        }
        // pad to an even number of lines so they can be shown two at a time
        String[] tmpArray;
        // Example: five lines become an array of six whose last entry is the empty string, so the
        // third pair still has a second line to draw.
        if (countTmp % 2 == 1) {
            tmpArray = new String[countTmp + 1];
            for (int k = 0; k < tmpArray.length - 1; k++) {
                tmpArray[k] = stringArray[k];
            }
            tmpArray[tmpArray.length - 1] = "";
        } else {
            tmpArray = new String[countTmp];
            for (int k = 0; k < tmpArray.length; k++) {
                tmpArray[k] = stringArray[k];
            }
        }
        return tmpArray;
    }

    /**
     * Reads a bundled resource laid out as a count byte followed, for each image, by a signed
     * 16-bit length and that many stored bytes. Each image is rebuilt in a buffer of length+20: 8
     * fixed bytes in front, then the stored bytes, then 12 fixed bytes at the end. The buffer is
     * then decoded with Image.createImage. An IOException stops loading and returns whatever was
     * built so far, with later slots null, or null if the array was never created.
     */
    public Image[] loadImages(String path) {
        Image[] spriteImages = null;
        try {
            DataInputStream data = new DataInputStream(GameMIDlet.instance.getClass().getResourceAsStream(path));
            // readByte is signed, so the count field can hold at most 127 images.
            int imageCount = data.readByte();
            spriteImages = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                short imageSize = data.readShort();
                // The 20 extra bytes are the 8 written before the stored data and the 12 written
                // after it. For imageSize 300 the buffer is 320 bytes, the stored data fills
                // indices 8 to 307, and the trailer fills indices 308 to 319.
                int dataSize = 20 + imageSize;
                byte[] imageData = new byte[dataSize];
                // PNG signature
                imageData[0] = -119;
                imageData[1] = 80;
                imageData[2] = 78;
                imageData[3] = 71;
                imageData[4] = 13;
                imageData[5] = 10;
                imageData[6] = 26;
                imageData[7] = 10;
                // readFully blocks until exactly imageSize bytes have arrived, or throws at end of
                // stream, so a truncated resource ends up in the catch below.
                data.readFully(imageData, 8, imageSize);
                // IEND chunk
                imageData[dataSize - 1] = (byte) 0x82;
                imageData[dataSize - 2] = 0x60;
                imageData[dataSize - 3] = 0x42;
                imageData[dataSize - 4] = (byte) 0xAE;
                imageData[dataSize - 5] = (byte) 0x44;
                imageData[dataSize - 6] = (byte) 0x4E;
                imageData[dataSize - 7] = (byte) 0x45;
                imageData[dataSize - 8] = 0x49;
                imageData[dataSize - 9] = 0;
                imageData[dataSize - 10] = 0;
                imageData[dataSize - 11] = 0;
                imageData[dataSize - 12] = 0;
                spriteImages[i] = Image.createImage(imageData, 0, imageData.length);
            }
            data.close();
        } catch (IOException e) {
        }
        return spriteImages;
    }

    /**
     * Reads the first byte of record 1 in the store named by saveKey into saveFlag. Only 0 or 1 is
     * accepted; any other value falls back to 0. If the record is missing, empty or unreadable,
     * the store is deleted and saveFlag keeps its previous value.
     */
    public void loadSettings() {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(saveKey, true);
            data = recordStore.getRecord(1);
            if (data[0] == 0 || data[0] == 1) {
                saveFlag = data[0];
            } else {
                saveFlag = 0;
            }
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(saveKey);
            } catch (RecordStoreException ex) {
            }
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            // The locals are cleared once the store is closed; nothing outside this method holds
            // them.
            recordStore = null;
            data = null;
        }
    }

    /**
     * Holds the battle tables and the list of sprites placed on the field. setupSprites fills
     * count and entries, and the tables below are fixed data read by index.
     */
    public class BattleRenderer {

        /**
         * Seventeen bytes, all zero after construction.
         */
        public byte[] flags;
        /**
         * Fifteen two-byte rows; the first byte of each row is 0 or 1.
         */
        public byte[][] itemTable;
        public int quantity;
        public byte tab;
        public int[][] ownedItems;
        /**
         * Three pages of 21 two-byte rows. All of it is zero except the few entries the
         * constructor sets, which are all on pages 1 and 2.
         */
        private byte[][][] choices;
        public String[] menuLabels;
        public int cursor;
        public int selectedAction;
        public int activeIndex;
        public int cooldown;

        String[] actionNames = {"攻击", "法术", "物品", "逃跑"};
        /**
         * Twelve x/y pairs, of which only rows 3 to 5 are nonzero.
         */
        public int[][] offsets = {{0, 0}, {0, 0}, {0, 0}, {-2, -2}, {27, -3}, {49, -7}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}};

        /**
         * Seven rows of two values each.
         */
        private byte[][] attributes = {{2, 5}, {3, 5}, {2, 5}, {3, 5}, {3, 7}, {3, 7}, {1, 2}};
        // 坐标点数据
        public short[][] positions = {{141, 95}, {176, 95}, {176, 135}, {176, 175}, {141, 175}};
        /**
         * Five points, like positions, but placed on a different part of the screen.
         */
        public short[][] altPositions = {{35, 115}, {53, 115}, {53, 135}, {53, 155}, {35, 155}};
        /**
         * Each point is the matching positions point moved 70 pixels left at the same height.
         */
        public short[][] targetPositions = {{71, 95}, {106, 95}, {106, 135}, {106, 175}, {71, 175}};
        /**
         * One sprite-sheet array per sprite type, eight types in all. setupSprites loads each
         * sheet on first use and keeps it, so only types 0 to 7 have a cache slot.
         */
        public Image[][] images;
        public Image[] icons;

        // 技能数据
        public String[][] skillDescriptions = {{"落石", "3级能使用", "耗灵力25点", "杀害40点", "单体攻击"},
                {"陨石", "6级能使用", "耗灵力30点", "杀害50点", "群体攻击"},
                {"闪电", "8级能使用", "耗灵力35点", "杀害60点", "单体攻击"},
                {"雷暴", "10级能使用", "耗灵力50点", "杀害160点", "群体攻击"},
                {"半月斩", "11级能使用", "耗灵力60点", "杀害250点", "单体攻击"},
                {"弧月斩", "12级能使用", "耗灵力70点", "杀害300点", "群体攻击"}};
        /**
         * Each row pairs with the skillDescriptions row of the same index: its first value is the
         * number in that row's fourth string, and its third value is the number in the third
         * string. A change to one table therefore needs the same change in the other.
         */
        public short[][] skillCosts = {{40, 0, 25, 0}, {50, 0, 30, 0}, {60, 0, 35, 0}, {160, 0, 50, 0},
                {250, 0, 60, 0}, {300, 0, 70, 0}};
        /**
         * Ten rows indexed by a selector. Rows 0, 2 and 8 are empty; the others list index groups
         * in the order single, single, both.
         */
        private byte[][][] targets = {new byte[0][], {{0}, {1}, {0, 1}}, new byte[0][], {{2}, {3}, {2, 3}},
                {{2}, {3}, {2, 3}}, {{2}, {3}, {2, 3}}, {{2}, {3}, {2, 3}}, {{2}, {3}, {2, 3}}, new byte[0][],
                {{0}, {1}, {0, 1}}};

        /**
         * Fills count and entries for spriteIndex sprites drawn from one or two types in
         * spriteTypes, loading the sheet for any type not yet cached. methodType picks a stats
         * row: 1 gives row 0, 3 gives row 1, 4 to 7 give row 2, 9 gives row 3, and any other value
         * gives methodType - 6, so 10 gives row 4 and 15 gives row 9. Every exception is caught
         * and ignored, leaving entries filled only as far as the method got.
         */
        public void setupSprites(int spriteIndex, byte[] spriteTypes, int methodType) {
            int[] slots = new int[spriteIndex];
            try {
                int spriteCount = -1;
                if (methodType == 1) {
                    spriteCount = 0;
                } else if (methodType == 3) {
                    spriteCount = 1;
                } else if (methodType == 4 || methodType == 5 || methodType == 6 || methodType == 7) {
                    spriteCount = 2;
                } else if (methodType == 9) {
                    spriteCount = 3;
                } else {
                    spriteCount = methodType - 6;
                }
                count = spriteIndex;
                // The shared icon set, resource Sprite0, is loaded once and then kept.
                if (icons == null) {
                    icons = loadImages("/res/Sprite0.rar");
                }

                // Each entry holds the sprite type, the value 1, a slot number, and three stats
                // copied from one potionStats row.
                entries = new int[spriteIndex][6];
                // Slots are spread out by count: one sprite takes slot 2, two take slots 1 and 3,
                // and three take slots 0, 2 and 4. This is the same 0 to 4 range as the five-point
                // coordinate tables. With more than three sprites, the extra entries keep slot 0.
                if (spriteIndex == 1) {
                    entries[0][2] = 2;
                } else if (spriteIndex == 2) {
                    entries[0][2] = 1;
                    entries[1][2] = 3;
                } else {
                    entries[0][2] = 0;
                    entries[1][2] = 2;
                    entries[2][2] = 4;
                }
                // With a single type, every entry uses that type and the same stats row.
                if (spriteTypes.length == 1) {
                    int spriteName = spriteTypes[0] + 1;
                    if (images[spriteTypes[0]] == null) {
                        // Sheet file numbers are the type plus one, because Sprite0 is the icon
                        // set; for example, type 2 loads Sprite3.
                        images[(spriteTypes[0])] = loadImages("/res/Sprite" + spriteName + ".rar");
                    }
                    for (int i = 0; i < entries.length; i++) {
                        entries[i][0] = spriteTypes[0];
                        entries[i][1] = (byte) 1;
                        entries[i][3] = potionStats[spriteCount][0];
                        entries[i][4] = potionStats[spriteCount][1];
                        entries[i][5] = potionStats[spriteCount][2];
                    }
                } else {
                    int spriteName = spriteTypes[0] + 1;
                    if (images[(spriteTypes[0])] == null) {
                        images[(spriteTypes[0])] = loadImages("/res/Sprite" + spriteName + ".rar");
                    }
                    int spriteName2 = spriteTypes[1] + 1;
                    if (images[(spriteTypes[1])] == null) {
                        images[(spriteTypes[1])] = loadImages("/res/Sprite" + spriteName2 + ".rar");
                    }
                    // With two sprites, the second type is placed first, then the first type.
                    if (spriteIndex == 2) {
                        entries[0][0] = spriteTypes[1];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[(spriteCount)][0];
                        entries[0][4] = potionStats[(spriteCount)][1];
                        entries[0][5] = potionStats[(spriteCount)][2];
                        entries[1][0] = spriteTypes[0];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                    } else if (spriteCount <= 3) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[(spriteCount)][0];
                        entries[0][4] = potionStats[(spriteCount)][1];
                        entries[0][5] = potionStats[(spriteCount)][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = potionStats[(spriteCount)][0];
                        entries[2][4] = potionStats[(spriteCount)][1];
                        entries[2][5] = potionStats[(spriteCount)][2];
                    } else if (spriteCount == 4) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[1][0];
                        entries[0][4] = potionStats[1][1];
                        entries[0][5] = potionStats[1][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = potionStats[1][0];
                        entries[2][4] = potionStats[1][1];
                        entries[2][5] = potionStats[1][2];
                    } else if (spriteCount == 5) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[1][0];
                        entries[0][4] = potionStats[1][1];
                        entries[0][5] = potionStats[1][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = potionStats[2][0];
                        entries[2][4] = potionStats[2][1];
                        entries[2][5] = potionStats[2][2];
                    } else if (spriteCount == 6) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[2][0];
                        entries[0][4] = potionStats[2][1];
                        entries[0][5] = potionStats[2][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = potionStats[2][0];
                        entries[2][4] = potionStats[2][1];
                        entries[2][5] = potionStats[2][2];
                    } else if (spriteCount == 7) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[3][0];
                        entries[0][4] = potionStats[3][1];
                        entries[0][5] = potionStats[3][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = potionStats[2][0];
                        entries[2][4] = potionStats[2][1];
                        entries[2][5] = potionStats[2][2];
                    } else if (spriteCount == 8) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[3][0];
                        entries[0][4] = potionStats[3][1];
                        entries[0][5] = potionStats[3][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = potionStats[3][0];
                        entries[2][4] = potionStats[3][1];
                        entries[2][5] = potionStats[3][2];
                    } else if (spriteCount == 9) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = potionStats[3][0];
                        entries[0][4] = potionStats[3][1];
                        entries[0][5] = potionStats[3][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = potionStats[(spriteCount)][0];
                        entries[1][4] = potionStats[(spriteCount)][1];
                        entries[1][5] = potionStats[(spriteCount)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = potionStats[3][0];
                        entries[2][4] = potionStats[3][1];
                        entries[2][5] = potionStats[3][2];
                    }

                }
            } catch (Exception e) {
            }
        }

        public int battleStep;
        public int lastSlot;
        /**
         * Number of sprites from the last setupSprites call, equal to entries.length.
         */
        public int count;
        public int[][] entries;

        /**
         * Builds the fixed tables and sets a few choices entries. images starts with eight empty
         * slots so that sheets load on demand.
         */
        public BattleRenderer() {
            flags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            itemTable = new byte[][]{{0, 8}, {0, 10}, {1, 13}, {0, 11}, {0, 8}, {1, 2}, {1, 17}, {0, 12}, {0, 13}, {0, 14}, {1, 8}, {1, 20}, {1, 21}, {0, 9}, {0, 9}};
            choices = new byte[3][21][2];
            menuLabels = new String[4];

            images = new Image[8][];
            choices[2][0][0] = 0x02;
            choices[2][1][0] = 0x0;
            choices[2][1][1] = 0x1;

            choices[2][2][0] = 0x0a;
            choices[2][2][1] = 0x1;

            choices[1][0][0] = 0x01;
            choices[1][1][0] = 0x0;
            choices[1][1][1] = 0x5;
        }
    }
}
