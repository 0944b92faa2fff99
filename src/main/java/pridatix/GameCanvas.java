/*
 * Holds the game's shared state, constants and dialogue text. Most fields are public static, so
 * every instance and every class in the package reads and writes one copy of them. Images, buffer,
 * gameData, the three colour ints and a few flags belong to each instance instead. Action and key
 * codes, the default display size, the font, the menu index table and the dialogue table are all
 * set when the class loads. As a Canvas that implements Runnable, the class can be shown on screen
 * and run on a thread.
 */
package pridatix;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: state fields, key and action codes, display size and the dialogue table.
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Has no initializer, so it is null until some code assigns it.
     * 随机数生成器
     * 随机数
     */
    private Random random;
    public static int counter;
    public static int step;
    public static boolean flag;

    /**
     * An instance field starting true, so each new canvas begins with its own pending value rather
     * than sharing one.
     * Cleared the first time state 59 grants its bonus, and nothing in this class sets it back to
     * true, so that path adds its 500 coins at most once per canvas.
     */
    boolean bonusPending = true;

    /**
     * Private and per instance, and null until assigned.
     * Game data consulted by the menu; its party size decides which state the second entry of menu
     * type 1 opens.
     */
    private GameState gameData;
    /**
     * Not final, unlike the codes below, so STATE_MESSAGE, moveSpeedB and moveSpeedC can be
     * reassigned at run time even though all three start at 100.
     */
    static byte STATE_MESSAGE = 100;
    static byte moveSpeedB = 100;
    static byte moveSpeedC = 100;
    /**
     * The action and item codes all fall in the 50–59 range and are distinct (50, 51, 52, 54, 58,
     * 59), so a single byte value matches at most one of them.
     */
    static final byte ACTION_ATTACK = 50;
    static final byte ACTION_GUARD = 51;
    static final byte keyDown = 52;

    static final byte ITEM_CANCEL = 54;
    static final byte ACTION_ITEM = 58;
    static final byte ACTION_FLEE = 59;
    Image backImage = null;

    /**
     * Holds 45 distinct values, each between 0 and 45. Since dialogTable has 46 rows, every value
     * here is a valid row index into it.
     * Maps an entry index given to prepareText to the row used in dialogTable, speakerPortraits and
     * storyProgress. It has 45 entries, so valid indices are 0 to 44; for example, entry 31 reads
     * row 18 and entry 15 reads row 9.
     */
    public static final byte[] entryRows = { 0, 1, 2, 3, 4, 25, 26, 27, 28, 29, 5, 7, 6, 8, 41, 9, 10, 35, 36, 37, 38, 39, 40, 11, 12, 13, 14, 15, 16, 42, 17, 18, 19, 20, 21, 30, 31, 32, 33, 43, 44, 22, 23, 24, 45 };

    /**
     * Ten ints, all zero at class load. Being static, this one array is shared by the whole
     * program.
     * Ten-slot player record filled by loadPlayerStats; openChest adds chest gold to slot 5.
     * Ten shared counters. Index 5 is the coin total that each purchase raises by 500, and index 9
     * is a progress value that render() compares with 13 when choosing a story scene.
     * Meanings by index, from the code: [0] indexes levelStats; [1] and [2] are current values
     * capped by levelStats columns 0 and 1, and [2] also pays skill costs; [3] and [4] are
     * equipment sums; [5] is money; [7] and [8] are derived totals.
     * Ten player values, saved at three bytes each. In the code here, index 5 acts as the money
     * balance: the inn charges it and the shop screens show it. Index 0 selects a row of
     * levelStats, and indexes 1 and 2 are refilled from that row.
     * Ten shared counters. The code shown reads or writes index 1 (damage is added to it), 5 and 6
     * (raised in step with the money and experience reward labels) and 9 (set to a fixed value by
     * the later reward cases).
     * Shared numeric table with slots 0 to 9. In the battle code, index 1 is the value that
     * computeDamage lowers, and index 8 is subtracted from a unit's column 4 before the damage is
     * worked out.
     * Ten player statistics shared statically. The renderer uses stats[0] as the row of levelStats
     * whose column 2 feeds damage, and stats[7] as the base amount in calcAttackDamage.
     */
    public static int[] stats = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * In the battle menu this bounds the skill list: a skill list opens only when it is positive,
     * and the cursor there stops below this value.
     * update sets this from the level index after a level-up; for example, a stats[0] of 5 gives
     * 2.
     * 随等级变化：0 到 6
     * drawBattle treats a positive value as the number of skillDescriptions entries that may be
     * listed in the skill menu. A value of zero or less shows the level-too-low text instead of a
     * list.
     */
    public static byte skillCount = 0;
    /**
     * Built eagerly at class load, so it starts non-null, whereas renderer below starts null.
     */
    public static GameData player = new GameData();
    public static int frame;
    /**
     * Copied into currentScene.cursor when state 6 opens the settings screen.
     * Sound choice saved as byte 0 of the settings record: 0 when the first option is chosen, 1
     * for the second.
     */
    public static byte soundOff = 0;
    /**
     * Name of the record store that holds the save.
     */
    private String saveStoreName = "RPG";
    /**
     * Name of the record store that holds the settings record.
     */
    private String settingsStoreName = "RPGSET";

    /**
     * Picks the menu list: 0 is the six-entry title menu, 1 the nine-entry list that adds buying
     * coins and saving, 2 the seven-entry list whose first entry resumes the game.
     */
    public static int menuType = 0;
    /**
     * Defaults of 176 by 204 pixels. They are not final, so other code may overwrite them.
     * Screen size in pixels. drawDialogPanel anchors its panel to screenHeight but uses a fixed
     * width of 176, which matches screenWidth.
     * 屏幕宽度
     * The battle text is drawn at a fixed x of 88, which is half of 176. Changing this width will
     * not re-centre that text.
     * Starts at 176 pixels. The coordinate tables in BattleRenderer use x = 176 for the rightmost
     * slots.
     * The screen size the layout is built for. Command names are drawn with y 204, the bottom
     * edge, and the bar images all start at y 135.
     * Screen size used for full-screen fills and for placing items along the bottom edge.
     */
    public static int screenWidth = 176;
    /**
     * 屏幕高度
     */
    public static int screenHeight = 204;
    private boolean running;

    /**
     * Frame count read by drawBattle. The selection cursor icon is drawn only on even values, so
     * it blinks every other frame.
     * Frame counter that drives the logo images and the moving highlight on the menu lines.
     */
    public static int frameCounter;
    /**
     * Set by keyPressed and cleared to 0 by keyReleased, so it is nonzero only while a mapped
     * key is down.
     * Last key code. 5 and 15 confirm and 16 cancels; handlers set it back to 0 once used, so one
     * press acts only once.
     * Every handler switches on this and then sets it to 0, so each key press is handled only
     * once.
     * Pending key code, set elsewhere and reset to 0 by whichever handler consumes it.
     */
    public static byte pendingKey;
    /**
     * startLevel sets this to 10, and openChest sets it to 102 after copying the current value
     * into returnState.
     * The handlers write 11 to leave a screen and 100 to show the two message lines.
     * Current screen id. Draw methods overwrite it when their timers end: loadSave sets 10 and the
     * inn result sets 11.
     * Written by the battle to leave it: 25 from phase 10, 11 after a successful flee, 24 after the
     * victory screen. Whatever reads these codes lies outside this class.
     */
    public static byte nextState;
    /**
     * Holds the dialog state that was active when cancel left it for state 2.
     * Holds the state that was active when a message was raised, so it survives the switch of
     * nextState to 100.
     * State the timed text screens return to when they finish. drawInnResult also stores 1 or 2
     * here and reads it back to choose a portrait.
     * State to return to when the first entry of menu type 2 is chosen.
     */
    public static byte returnState;
    /**
     * Has exactly two slots; writing index 2 throws ArrayIndexOutOfBoundsException.
     * The two lines of text shown while the state is 100.
     * The two text lines shared between the method that fills them and the text screens that draw
     * them.
     */
    public static String[] messages = new String[2];

    public static byte currentMap;
    /**
     * Selects the table the shop and sell handlers work on: 1 uses the potion table with
     * herbStats, 2 the equipment table with equipStats. In the main menu, 3 switches to a
     * two-option layout.
     */
    public static byte level;
    /**
     * Row of chapterEnemyTypes used by setupBattle for battleId 1 to 6, which also passes it as the third
     * argument to setupEnemies in those cases.
     */
    public static byte chapter;
    /**
     * These are shorts, so counting past 32767 wraps to -32768 without raising an error.
     */
    public static short nullCount;
    public static short timer;
    /**
     * Read by the reward step in advanceBattle to pick the reward tier. Values 1–2, 3–5 and 6 scale with
     * chapter, and 7–13 are fixed. Other values leave stats and labels untouched.
     * Chooses which battle setup setupBattle loads. Values 1 to 13 are handled; any other value
     * only resets the selection fields.
     */
    public static byte battleId;
    public static BattleRenderer renderer;
    /**
     * Indices 0, 1, 5, 6 and 7 are drawn here, placed on an 8-pixel grid.
     * 边框瓦片图像
     */
    public static Image[] borderTiles;
    /**
     * 图片
     */
    public Image[] portraitImages;
    private Image buffer;
    /**
     * The single graphics context used by every draw method, so it must be assigned before any of
     * them runs.
     * Left null until assigned; any draw method called before then throws a NullPointerException.
     * 图形上下文
     * Static and shared. It must hold the current paint target before any BattleRenderer drawing
     * method runs, since none of them take a Graphics argument.
     * The single Graphics every drawing method paints through. It has to be assigned before any
     * draw call, because the renderer never receives a Graphics of its own.
     */
    public static Graphics graphics;
    /**
     * Private static, so one scene is shared by all instances and is reachable only from this
     * class.
     */
    private static menu currentScene;
    /**
     * The key codes 11 through 18 are consecutive and distinct, and FIRE_KEY sits apart
     * at 5. As bytes, they can be stored in byte fields such as pendingKey.
     */
    public static final byte KEY_UP = 11;
    public static final byte KEY_DOWN = 12;
    public static final byte KEY_LEFT = 13;
    public static final byte KEY_RIGHT = 14;
    public static final byte KEY_CONFIRM = 15;
    public static final byte FIRE_KEY = 5;
    public static final byte KEY_CANCEL = 16;
    public static final byte KEY_POUND = 17;
    public static final byte KEY_STAR = 18;
    /**
     * Anchor arguments passed to every drawImage and drawString call. anchor is used for
     * fixed-corner placements, anchorRight for unit sprites, and textAnchor for the damage
     * numbers at (25, 95).
     * Anchor flags passed to drawImage and drawString: anchor for the bar and fixed menu images,
     * anchorRight for unit sprites and numbers, and textAnchor for text and overlay icons. Their
     * values are assigned outside this code.
     */
    public static int anchor;
    public static int anchorRight;
    public static int textAnchor;
    public static int anchorTop;
    /**
     * Highlight colour used for the selected menu entry and the current list item.
     * 高亮文字颜色
     * Color of the highlighted skill or item name, drawn last over the list so it stands out from
     * the other names.
     * 选中项颜色
     */
    public int highlightColor = 12576534;
    /**
     * Both colors are packed RGB ints in the form Graphics.setColor takes.
     * Normal text colour.
     * 文字颜色
     * Color for list names and descriptions. It is restored after the green command name is drawn.
     * 文本颜色
     */
    public int colorText = 16774388;
    /**
     * Fill colour for the menu panels and the inn screen background.
     * 背景颜色
     * Fill color of the two panels painted behind the skill and item lists.
     * 背景颜色
     */
    public int colorBackground = 24448;
    public static ItemManager map;
    /**
     * Font.getFont(0, 0, 8) requests the system face, plain style and small size. It is created
     * once, when the class loads.
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size. Every width
     * measured by wrapText and wrapTextEven comes from this font.
     */
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Bytes range from -128 to 127, so counting past 127 wraps to -128.
     * The entry that prepareText last loaded; nextPage and render case 23 branch on it.
     */
    public static byte entryIndex;
    /**
     * Number of dialog pages confirmed so far; the dialog ends when it equals pageCount.
     */
    public static int pageIndex;
    /**
     * The arrays have fixed sizes of 80 text lines and 40 flag bytes; writing index 80 or 40
     * respectively throws ArrayIndexOutOfBoundsException.
     * Up to 80 wrapped lines of the current dialog. State 105 swaps in its own array and puts back
     * a fresh 80-slot array when it finishes.
     * Holds two lines of text for each pageIndex value: drawDialogPanel reads entries 2*pageIndex
     * and 2*pageIndex+1.
     * Holds the wrapped lines of the story screen. drawStoryText replaces this array with the
     * result of wrapTextEven.
     */
    public static String[] textLines = new String[80];
    /**
     * One event byte for each dialog page, up to 40 pages.
     * Indexed by pageIndex. Each byte picks which element of images the item panel draws as its
     * icon.
     */
    public static byte[] pagePortraits = new byte[40];
    /**
     * Number of pages in the current dialog, counted by prepareText.
     */
    public static byte pageCount;
    // Dialogue lines, one array per conversation.

      /**
       * Holds the first value of the last pair passed to player.enter, so playMusic can skip
       * a repeated call.
       */
      public static int musicTrack;
      /**
       * Holds the second value of that pair; -1 is the value that showNotify, stopMusic and
       * pauseMusic test before entering or leaving again.
       */
      public static int musicLoops;
      /**
       * Rows differ in length, from 1 to 16 entries, so any index into a row must be bounded by
       * that row's own length.
       */
      public static final byte[][] speakerPortraits = {{0}, {0}, {0}, {0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {1}, {7}, {2},
            {0, 2, 0, 2, 0}, {0}, {3, 0}, {3}, {3, 0}, {3}, {3, 0}, {3}, {3, 0}, {0, 4, 0, 4, 0},
            {5, 0, 5, 0, 5, 0, 5, 0, 5, 0}, {5, 0, 5}, {0}, {2, 0, 2, 0, 2, 0, 0, 2, 0, 2, 2, 0, 2, 0}, {2},
            {0, 2, 0, 5, 0, 7, 0, 5, 0}, {0, 5, 0, 5}, {0, 6, 0, 6, 0}, {7, 0, 7, 0}, {7}, {7}, {7}, {7}, {7}, {7}, {7},
            {7}, {0}, {9}, {9}, {9}, {9}, {9}, {9}, {0}, {4}, {7}, {0}, {0}};

      /**
       * Maps a position to a slot number; -1 marks positions that have no slot.
       */
      public static final byte[] storyProgress = {1, 2, 3, 4, -1, -1, -1, 6, 7, 8, -1, 9, -1, 10, -1, 11, 12, -1, 13, 14, 15, -1, -1,
            -1, 17, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, -1};

      /**
       * Twenty rows, one per level; loadPlayerStats copies columns 0 and 1 into stats[1] and
       * stats[2], column 2 into stats[7] and half of column 3 into stats[8]. Row 0, for example,
       * gives 100, 100, 30 and 28 >> 1 = 14; column 4 is not read in this class.
       */
      public static final short[][] levelStats = new short[][]{{100, 100, 30, 28, 120}, {107, 102, 32, 29, 360}, {114, 105, 34, 30, 720}, {120, 107, 38, 32, 1200}, {127, 110, 40, 33, 1800}, {133, 112, 44, 35, 2520}, {140, 114, 48, 37, 3360}, {146, 117, 50, 38, 4320}, {152, 120, 52, 40, 5400}, {158, 123, 56, 42, 6600}, {165, 125, 58, 43, 7920}, {172, 128, 60, 44, 9360}, {177, 130, 64, 46, 10920}, {184, 132, 66, 47, 12600}, {190, 134, 68, 48, 14400}, {194, 137, 70, 50, 16320}, {200, 139, 72, 51, 18360}, {206, 141, 76, 52, 20520}, {215, 144, 80, 53, 22800}, {220, 147, 84, 54, 32500}

      };

      public static final short[][] enemyStats = new short[][]{{100, 26, 18, 20, 10}, {180, 30, 20, 40, 17}, {260, 33, 21, 60, 25}, {350, 36, 23, 80, 35}, {1000, 44, 25, 500, 100}, {1200, 50, 26, 600, 125}, {1400, 55, 28, 700, 150}, {1600, 62, 30, 800, 175}, {5000, 3000, 2000, 1000, 250}, {2000, 70, 33, 1000, 250}

      };

      /**
       * Fifteen rows of four strings; when a chest's chestItems type is 0, openChest uses column 0
       * as the item name in its message.
       */
      public static final String[][] herbNames = new String[][]{{"\u836f\u8349", "\u5e38\u89c1\u7684\u836f\u8349", "\u53ef\u8f7b\u5fae\u7597\u4f24", "\uff0b35\u751f\u547d"}, {"\u91d1\u521b\u836f", "\u5e38\u89c1\u7597\u4f24\u836f", "\u7597\u4f24\u6548\u679c\u597d", "\uff0b70\u751f\u547d"}, {"\u5b9a\u795e\u9999", "\u540d\u8d35\u836f\u7269\u52a0", "\u4e0a\u7cbe\u5fc3\u70bc\u6210", "\uff0b30\u7075\u529b"}, {"\u4e01\u9999\u6c34", "\u4ed9\u5c9b\u4e0a\u7684\u4e01", "\u9999\u82b1\u63d0\u70bc\u6210", "\uff0b60\u7075\u529b"}, {"\u8fd8\u795e\u4e39", "\u4ea7\u81ea\u4e1c\u80dc\u795e", "\u5dde\u7684\u4e39\u836f", "\uff0b100\u751f\u547d"}, {"\u51dd\u6c14\u4e38", "\u91c7\u5929\u5730\u7075\u6c14", "\u7684\u836f\u7269\u751f\u547d", "\u7075\u529b\u5404\uff0b50"}, {"\u7075\u829d", "\u540d\u8d35\u7684\u5929\u7136", "\u836f\u7269\u751f\u547d\u7075", "\u529b\u5404\u52a0\u4e00\u534a"}, {"\u7389\u9732", "\u89c2\u97f3\u6492\u4e0b\u7684", "\u795e\u6c34\uff0c\u751f\u547d", "\u7075\u529b\u5168\u56de\u590d"}, {"\u5c71\u836f", "\u5e38\u89c1\u7684\u836f\u8349", "\uff0b80\u751f\u547d", "\uff0b40\u7075\u529b"}, {"\u718a\u80c6", "\u5343\u5e74\u718a\u7f74\u7684", "\u80c6\uff0b100\u751f\u547d", "\uff0b70\u7075\u529b"}, {"\u66fc\u9640\u7f57\u8349", "\u5e38\u7528\u7684\u836f\u8349", "\u51fa\u81ea\u767d\u4e91\u5c71", "\uff0b80\u751f\u547d"}, {"\u4eba\u53c2", "\u5343\u5e74\u7684\u8001\u53c2", "\u836f\u6027\u975e\u5e38\u5f3a", "\u751f\u547d\u5168\u56de\u590d"}, {"\u9e7f\u8338", "\u5357\u6781\u4ed9\u9e7f\u8338", "\u6781\u54c1\u836f\u6750\u56de", "\u590d\u4e00\u534a\u7075\u529b"}, {"\u9e9d\u9999", "\u51fa\u81ea\u91ce\u751f\u9e9d", "\u9999\u5473\u6d53\u90c1", "\uff0b70\u751f\u547d"}, {"\u820d\u5229\u5b50", "\u4f5b\u7684\u820d\u5229\u5b50", "\u751f\u547d\u7075\u529b\u5168", "\u56de\u590d"}

      };

      /**
       * Has fifteen rows, one for each herbNames row, with four shorts per row.
       */
      public static final short[][] herbStats = new short[][]{{35, 0, 50, 25}, {70, 0, 80, 40}, {0, 30, 100, 50}, {0, 60, 200, 100}, {100, 0, 300, 150}, {50, 50, 500, 250}, {-50, -50, 800, 400}, {-100, -100, 1000, 500}, {80, 40, 0, 100}, {100, 70, 0, 200}, {80, 0, 0, 250}, {-50, 0, 0, 350}, {0, -50, 0, 350}, {70, 0, 0, 350}, {-100, -100, 0, 500}

      };

      /**
       * Twenty-four rows of four strings; openChest uses column 0 as the name when a chest's
       * chestItems type is nonzero.
       */
      public static final String[][] equipNames = new String[][]{{"\u4e5d\u9f7f\u8019", "\u666e\u901a\u7684\u9489\u8019", "\uff0c\u6709\u4e5d\u4e2a\u9f7f", "\u653b\u51fb\uff0b19"}, {"\u72fc\u7259\u8019", "\u4e0a\u6709\u72fc\u7259\u523a", "\u523a\u53ef\u900f\u7532", "\u653b\u51fb\uff0b22"}, {"\u9752\u94dc\u8019", "\u9752\u94dc\u6253\u9020\u7684", "\u5e38\u7528\u6b66\u5668", "\u653b\u51fb\uff0b25"}, {"\u7384\u94c1\u8019", "\u7384\u94c1\u7684\u9489\u8019", "\u6709\u5a01\u52bf\u9707\u5929", "\u653b\u51fb\uff0b28"}, {"\u5f00\u5c71\u8019", "\u6c89\u91cd\u65e0\u6bd4\uff0c", "\u5f00\u77f3\u88c2\u7891", "\u653b\u51fb\uff0b32"}, {"\u7cbe\u94a2\u8019", "\u7cbe\u94a2\u6253\u9020\uff0c", "\u94ff\u9535\u5165\u8033", "\u653b\u51fb\uff0b36"}, {"\u7834\u7532\u8019", "\u53ef\u523a\u53ef\u780d\uff0c", "\u5a01\u52bf\u4e0d\u53ef\u6321", "\u653b\u51fb\uff0b40"}, {"\u8346\u68d8\u8019", "\u5bc6\u5e03\u8346\u68d8\uff0c", "\u4ee4\u4eba\u80c6\u5bd2", "\u653b\u51fb\uff0b45"}, {"\u9b3c\u5934\u8019", "\u4e4c\u91d1\u9489\u8019\u900f", "\u7740\u68ee\u68ee\u9b3c\u6c14", "\u653b\u51fb\uff0b48"}, {"\u70c8\u708e\u8019", "\u901a\u4f53\u8d64\u7ea2\u9f7f", "\u5982\u7130\u82d7\u7a9c\u52a8", "\u653b\u51fb\uff0b52"}, {"\u5e03\u7532", "\u666e\u901a\u7684\u5e03\u7532", "\uff0c\u9632\u5fa1\u529b\u4f4e", "\u9632\u5fa1\uff0b7"}, {"\u76ae\u7532", "\u517d\u76ae\u5236\u7684\u7532", "\u9632\u5fa1\u529b\u8f83\u597d", "\u9632\u5fa1\uff0b12"}, {"\u9501\u5b50\u7532", "\u94c1\u9501\u52a0\u8eab\u9632", "\u5fa1\u529b\u4e0d\u9519", "\u9632\u5fa1\uff0b17"}, {"\u94a2\u7532", "\u7cbe\u94a2\u94e0\u7532\u9632", "\u5fa1\u80fd\u529b\u8f83\u5f3a", "\u9632\u5fa1\uff0b23"}, {"\u7384\u94c1\u7532", "\u7384\u94c1\u94e0\u7532\u6709", "\u9632\u5fa1\u529b\u5f3a", "\u9632\u5fa1\uff0b28"}, {"\u864e\u9aa8\u7532", "\u864e\u9aa8\u94e0\u7532", "\u5a01\u731b\u65e0\u6bd4", "\u9632\u5fa1\uff0b32"}, {"\u79d8\u94f6\u7532", "\u79d8\u94f6\u5236\u6210", "\u5343\u9524\u767e\u70bc", "\u9632\u5fa1\uff0b36"}, {"\u6597\u9635\u7532", "\u6597\u9635\u795e\u7532", "\u9632\u5fa1\u80fd\u529b\u597d", "\u9632\u5fa1\uff0b40"}, {"\u9e92\u9e9f\u7532", "\u5929\u4e0b\u540d\u51a0\u6697", "\u85cf\u4e7e\u5764\u7384\u673a", "\u9632\u5fa1\uff0b45"}, {"\u5f00\u5929\u7532", "\u6d41\u4e91\u4e1d\u5236\u4f5c", "\u9632\u5fa1\u529b\u5f3a", "\u9632\u5fa1\uff0b48"}, {"\u6c38\u6052", "\u53d7\u795e\u55bb\u795d\u798f", "\u6709\u7075\u52a8\u4e4b\u6c14", "\u9632\u5fa1\uff0b55"}, {"\u80e7\u5f71", "\u9876\u7ea7\u9632\u5177", "\u975e\u5e38\u6709\u4ef7\u503c", "\u9632\u5fa1\uff0b55"}, {"\u65e0\u53cc", "\u65e5\u6708\u540c\u6656", "\u5f62\u795e\u4ff1\u706d", "\u653b\u51fb\uff0b70"}, {"\u6668\u66e6", "\u86df\u6d01\u5982\u767d\u7389", "\u6e05\u660e\u5982\u6668\u66e6", "\u653b\u51fb\uff0b70"}

      };

      /**
       * Twenty-four rows, matching equipNames row for row; the first ten rows fill only column 0,
       * and the following rows up to the last two fill only column 1.
       */
      public static final short[][] equipStats = new short[][]{{19, 0, 100, 50}, {22, 0, 240, 120}, {25, 0, 350, 175}, {28, 0, 500, 250}, {32, 0, 800, 400}, {36, 0, 1300, 650}, {40, 0, 2200, 1100}, {45, 0, 3000, 1500}, {48, 0, 4400, 2200}, {52, 0, 5100, 2550}, {0, 7, 100, 50}, {0, 12, 250, 125}, {0, 17, 400, 200}, {0, 23, 660, 330}, {0, 28, 900, 450}, {0, 32, 1400, 700}, {0, 36, 2500, 1250}, {0, 40, 3200, 1600}, {0, 45, 4500, 2250}, {0, 48, 5200, 2600}, {0, 55, 7000, 3500}, {0, 55, 7000, 3500}, {70, 0, 6000, 3000}, {70, 0, 6000, 3000}

      };

      private static Hashtable primaryTable = new Hashtable();
      private static Hashtable secondaryTable = new Hashtable();

    public static int viewX;

    public static int viewY;

    /**
     * Result byte for the purchase request. 100 means no request yet, 99 is written just before a
     * read, and 0 means success. drawTransferStatus shows 1 and 2 as failure pages and every other
     * value as still sending.
     */
    static byte payCountdown = 100;

    /**
     * Second result byte, used only by state 59 and read only after payCountdown has reached 0. It
     * uses the same values as payCountdown and is reset to 100 only when the purchase is
     * cancelled.
     */
    static byte exitCountdown = 100;

    /**
     * Holds whichever result byte drawTransferStatus is showing in the current frame.
     */
    static byte dialogCode = 100;
    public static short mapOffsetX;

    public static short mapOffsetY;
    public static int lineSpacing;
    public static int stepCounter;
    public static int auxCounter;
    public static boolean textCompleted;
    static byte ACTION_BACK = 100;
    static final byte ACTION_BATTLE = 50;
    static final byte ACTION_RETREAT = 51;
    static final byte ITEM_BACK = 54;
    /**
     * The position restored by loadSave and then handed to map.setPosition. The live position is
     * read back from map.posX and map.posY when saving.
     */
    public static short startX;
    public static short startY;
    public static int auxTimer;
    public static byte cursorIndex;
    private static Hashtable cache2 = new Hashtable();
    /**
     * 50 is the character code of '2', the value MIDP Canvas uses as the key code for keypad 2.
     */
    static final byte KEY_NUM_2 = 50;
    static final byte KEY_NUM_3 = 51;
    Image image = null;
    private String TAG = "RPG";
    private static Hashtable cache = new Hashtable();
  private Random rnd;
  private String url = "RPG";

    /**
     * 51 and 54 are the character codes of '3' and '6', the same values MIDP uses for
     * Canvas.KEY_NUM3 and KEY_NUM6. Both fit in a byte.
     */
    static final byte KEY_THREE = 51;
    static final byte KEY_SIX = 54;
    public static short gameState;
    public static int mode;

    // Dialogue lines, one array per conversation.
    public static final String[][] dialogTable = {
            { "哈哈，故地重游，感觉真好，这么久没来高老庄了，怎么周围这么多水呢？不管那么多了，不知道高小姐现在如何呢。俺老猪要去看看她。" },
            { "是谁在哭？大白天的谁在哭啊，搅乱了俺老猪的心情，待俺过去看看…" },
            { "咦？？那不是高员外吗？他怎么在这里哭啊？" },
            { "高员外，好久不见了！何故要独自哭泣呢？",
                    "啊，这不是八戒吗？好久不见，好久不见…你不是随你师父取得经书上天庭了嘛？怎么..？",
                    "是啊，取得经书了，一路可真是辛苦……！在天庭太无聊了，规矩又多，我待烦了，这次特来看望您跟高小姐的。", "哎......", "员外何故唉声叹气？",
                    "哎……", "员外可是有什么难言之隐？我刚在远处似乎还见你在哭，到底怎么了？小姐可好？",
                    "员外员外，为何又哭了啊？八戒此次前来真的就是故地重游，探望一下您老人家还有小姐，绝无他意的啊…", "八戒啊，这世道没法活了。呜呜呜呜～～～",
                    "员外，不要伤心难过，有什么事情，俺老猪给你作主！",
                    "呜呜呜～～我女儿她…被东海龙王的外甥虬抓走了…！", "啊！？可恶，老头就罢了，怎么连外甥也跟着一起死性不改！",
                    "呜呜呜呜~~~~~我也是没办法，如果我不交出女儿，他就要把我们村子淹没……",
                    "员外，你放心，我这就去找龙王老儿帮你讨回公道！", "哎呀哎呀，真是太谢谢了。不过你知道这龙宫入口在哪吗？如果你不知道可以去问下村长。", "好的，员外，你放心，我一定把小姐平安带回你身边！俺去也～！" },
            { "八戒，一路小心啊……" },
            { "呜哇，好可怕啊～" },
            { "八戒，一路小心啊……" },
            { "村长，可记得俺老猪否？", "哎呀，这不是八戒嘛？记得记得，好久不见啦，有何贵干啊？", "您也知道高员外的事情吧，我今天就是来帮他去找龙王老儿讨个公道，可忘了龙宫怎么走，这不正找您老打听呢～", "哦，唉，是啊，你来得可真巧啊。可是我也不清楚龙宫入口到底在哪里，只是每次都看到虬从村北牌坊进来，你去那里说不定会有线索…", "谢了～老猪这就去看看！" },
            { "看起来应该是去海底的入口没错，待俺老猪下去探个究竟！" },
            { "多年不见，此来闹我龙宫究竟所为何事？", "好胆！你大哥包庇他外甥做了什么坏事你不知道？待俺教训你！" },
            { "咳…咳…你有种，我大哥现在东海龙宫，不在我这里，你快走！" },
            { "怎么，成了仙也学起猴子要闹龙宫了？可不要小看我！", "哼！老家伙，这口气可别怪我对你不客气！" },
            { "看来果然还是年纪大了……" },
            { "要找我大哥你得先过我这关！", "好！看招！" },
            { "天蓬元帅还是不减当年之勇…你去吧，东海龙宫就在不远处。" },
            { "嗯？闹我龙宫有何贵干啊？我可没有“定海神耙”哦！", "龙王老儿，你跟你外甥狼狈为奸，欺负百姓，虏走高小姐，我就是前来教训你的！" },
            { "小龙女？！怎么是你？", "咳、咳、咳，八戒，你可真厉害…", "……….",
                    "实不相瞒，父王年事已高，早无力再去做乱，也根本管不了虬这个混蛋。我见你怒气冲冲赶来知道肯定三言两语解决不了，只好叫父王先躲起来，我变化成他的样子与你交战…好歹他也是我父亲…呜呜呜", "虬这个混蛋！你快告诉他现在在哪，我一定要把他抓住！" },
            { "来者何人？", "哼，俺老猪你都不认识，白活了这么多年了吧？！", "好大的口气！原来是猪八戒啊！哈哈哈哈！", "哼！暂且不跟你计较这些！快说你把高小姐带到哪里去了！", "高小姐？哦！高老头的宝贝女儿啊，哈哈，原来你是为了她来的！她现正在我府中呢。", "恶人，高员外要是不把小姐交给你，你就要淹了他们村子，可有此事？", "哈哈哈哈，那只是开玩笑而已啦，不要当真，不要当真。", "不管怎么样，我今日就是找你要回高小姐，你快把她交出来！", "那可没那么容易，得看看你的本事了，嘿嘿！看招！", "正合我意！" },
            { "哈哈哈～猪八戒，你也太不济了吧？是不是在天上待久了都忘了怎么拿耙子了啊？", "嘁！", "滚吧！～～" },
            { "想不到这个混蛋倒挺厉害，把俺打了这么远……我一定要想办法打败他！先四下转转再说。" },
            { "哎呀，这位，可是天蓬元帅？老朽有失远迎，失敬、失敬～", "老人家不必客气，俺早已不是什么天蓬元帅了，俺都已经跟随师父取得真经，成神仙啦～哈哈！不过您还是叫俺八戒吧，哈哈哈～！", "哦呀，是嘛？好啊，好啊。那么此次八戒下凡来可是有什么事情？到了我们这个穷村子也没什么好招待你的…唉", "老人家您这是哪里话，不需要招待我的。我刚刚只是意外掉到你们村子了…呵呵…", "掉？怎么会掉呢……？老朽不明白", "哎，实不相瞒，我此次是来看望高老庄的高员外跟小姐的", "可是不想去到高老庄之后，小姐被东海龙王的外甥虬给虏走，我听说之后就忙赶着找那厮，可没想到找到了，我打不过他，唉！就这样被轰到这里来了…", "唉呀！想不到你也是为了虬而来？他前不久抢走了我们村的月长石，现在到处作乱，哎…我们又没有办法…", "月长石是什么东西？", "那是村里历代相传的宝物之一，是至阴之物。", "虬乃水生，水属阴，所以他拿了月长石对自己有极大功效。还有一个宝物他不敢拿，因为正好跟他属性相反，是至阳之物，叫做日长石。可惜现在也没有人能用……", "让俺来试试！可否？", "嗯，也好，你是神仙，应该可以。日长石就在村中的山洞里面，你快进去拿出来吧。", "好的，俺去去就来！" },
            { "村子附近有妖怪，要小心。" },
            { "您看，我拿到了！", "啊！是这个！哎呀，不愧是八戒啊！", "那么要怎么使用呢？",
                    "这种麻烦的东西，", "好的！那这个石头我就先借一下，等打败虬了我自当归还！", "长老～不好啦，虬又来啦！", "这该死的东西，又来捣乱！看我怎么收拾他！", "收拾我？哈哈，难道上次还没被我教训够？", "那得试试才知道了，看招！" },
            { "哼！知道厉害了吧？", "呜…咳、咳、咳……你…怎么会…？", "机缘巧合，算你倒霉！我现在就废了你道行，免得以后再做恶！", "啊～～！！" },
            { "小姐，小姐～！我来救你啦，哈哈！我这就带你回家见员外～", "啊……！啊呀！你是谁啊？怎么这么丑？妖怪啊～呜呜…", "………俺老猪本来就丑你又不是不知道……", "我不认识你啊！你是谁啊？", "啊？？？" },
            { "哎呀，这不是八戒吗？听说你都得道成仙了，此来有何贵干？", "哈哈，俺老猪特地来看望高小姐跟高员外的，不想小姐被该死的虬虏走！我正找村长打听怎么去龙宫呢！话说回来，你知道村长去哪了吗？", "哦，村长啊，他正好去野外采药了，你从村南的牌坊出去就是野外了，在那就可以找到村长。", "好好，谢了！俺这就找他。" },
            { "村子外面有很多妖怪，要小心啊！" },
            { "随身携带药品，以防万一。" },
            { "高员外可是为了我们全村人啊，好可怜哦…" },
            { "这是什么世道啊！唉～" },
            { "别想抢走我们村的宝贝！" },
            { "妖怪又开始多起来了，怎么办啊？" },
            { "你也是虬的同伙吗？！" },
            { "听说山洞里有宝物…" },
            { "不管怎么说先就近找一找吧" },
            { "看什么看？找死！" },
            { "这年头什么怪事都有～" },
            { "你也是来充军的？" },
            { "走开点，我心情不好！" },
            { "龙宫圣地，不得胡闹！" },
            { "怎么看你也不像鱼啊？？" },
            { "边上好象有个龙宫我去打探打探" },
            { "我们管不了虬你帮我们好好管管他。" },
            { "好像日长石就在这里，你也要找吗？" },
            { "看起来很像，我先拿走吧！" },
            { "东西已经拿了，我还是快去找村长确定一下吧！" }
    };


    /*
     * Runs the game's frame loop and key input on a full-screen MIDP canvas. A background thread calls
     * repaint and serviceRepaints about every 125 ms, and paint sends each frame through update and
     * render. Key presses are turned into small codes held in pendingKey. Most game state sits in
     * public static fields shared with other classes (stats, player, renderer, map, nextState,
     * returnState), and nextState picks what runs next. Static tables hold level, item and equipment
     * rows. Loading either restores a save block into renderer or starts chapter 0 from levelStats row
     * 0. Opening a chest grants an item or gold and then switches to a message state.
     */
      /**
       * Calls player.enter only when soundOff is 0 and the pair differs from the stored one. From
       * (0, 0), a call with (3, -1) enters and stores 3 and -1; calling again with (3, -1) does
       * nothing.
       */
      public void playMusic(int track, int loopCount) {
         if (soundOff == 0) {
            if (musicTrack != track || musicLoops != loopCount) {
               System.out.println(track + "=11=" + loopCount);
               player.enter(track, loopCount);
               musicTrack = track;
               musicLoops = loopCount;
            }

         }
      }

      /**
       * When the canvas becomes visible again with musicLoops at -1, this re-enters with the stored
       * pair, undoing the player.leave that hideNotify triggers through pauseMusic.
       */
      protected void showNotify() {
         if (musicLoops == -1) {
            this.startMusic(musicTrack, musicLoops);
         }

      }

      protected void hideNotify() {
         this.pauseMusic();
      }

      /**
       * Leaves and resets both values to 0, so a later playMusic(0, 0) will not re-enter.
       */
      public void stopMusic() {
         if (musicLoops == -1) {
            player.leave();
            musicTrack = 0;
            musicLoops = 0;
         }

      }

      /**
       * Unlike playMusic, this always calls player.enter and ignores soundOff and the
       * previously stored pair.
       */
      public void startMusic(int track, int loopCount) {
         player.enter(track, loopCount);
         musicTrack = track;
         musicLoops = loopCount;
      }

      public void pauseMusic() {
         if (musicLoops == -1) {
            player.leave();
         }

      }

      /**
       * The static graphics points at this off-screen image only until the first paint call swaps
       * in the paint context. The anchor combinations are computed once here so drawing code can
       * pass them directly.
       */
      private void initBuffer() {
         this.buffer = Image.createImage(screenWidth, screenHeight);
         graphics = this.buffer.getGraphics();
         anchor = Graphics.BOTTOM | Graphics.LEFT;
         textAnchor = Graphics.BOTTOM | Graphics.HCENTER;
         anchorTop = Graphics.TOP | Graphics.LEFT;
         anchorRight = Graphics.BOTTOM | Graphics.RIGHT;
      }

      /**
       * Returns null when the resource cannot be read, so every caller must handle a missing
       * image.
       */
      static Image loadImage(String path) {
         try {
            return Image.createImage(path);
         } catch (IOException e) {
            return null;
         }
      }

      /**
       * progress mod 10 picks one of ten 9-pixel slots along the bar. For example, progress 23
       * gives step 3, which draws the block at x = 46 + 27 = 73. All ten slots, from 46 through
       * 136, fit inside the 92-pixel track that starts at 45.
       */
      public void drawLoadingScreen(int progress) {
         int step = progress % 10;
         graphics.setColor(this.colorText);
         graphics.fillRect(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.fillRoundRect(45, 130, 92, 7, 4, 4);
         graphics.setColor(255, 255, 0);
         graphics.fillRoundRect(46 + step * 9, 131, 9, 5, 3, 3);
         // Centered at half the screen width through textAnchor, in white (0xFFFFFF) with a blue
         // (0x0000FF) outline.
         this.drawOutlinedText("载入中...", screenWidth >> 1, 100, 16777215, 255, textAnchor);
      }

      /**
       * initBuffer runs first so graphics is valid before anything draws. The managers are created
       * before the frame thread starts, and full-screen mode is requested again at the end.
       */
      public GameCanvas() {
         this.setFullScreenMode(true);
         this.initBuffer();
         map = new ItemManager();
         nextState = 0;
         currentScene = new menu();
         renderer = new BattleRenderer();
         this.gameData = new GameState();
         this.startThread();
         this.random = new Random();
         if (this.backImage == null) {
            this.backImage = this.loadImage("/res/menulogo.png");
         }

         this.setFullScreenMode(true);
      }

      /**
       * The two image sets are loaded only if still null, so repeated level starts reuse them. The
       * map is reset and its currentStage set to 0 before stage is loaded, and then nextState
       * becomes 10 with frameCounter restarted at 0.
       */
      private void startLevel(int chapterIndex, int stage) {
         if (borderTiles == null) {
            borderTiles = this.loadImages("/res/tool.rar");
         }

         if (this.portraitImages == null) {
            this.portraitImages = this.loadImages("/res/icon.rar");
         }

         chapter = (byte)chapterIndex;
         map.reset();
         ItemManager.currentStage = 0;
         map.load(stage);

         nextState = 10;
         frameCounter = 0;
      }

      /**
       * levelIndex goes to slot 0; slots 3, 4, 6 and 9 are zeroed; slot 5 starts at 500; slot 8 takes
       * half of baseStats[3]. The inventory is initialized last through renderer.resetInventory.
       */
      public void loadPlayerStats(short[] baseStats, int levelIndex) {
         stats[0] = levelIndex;
         stats[1] = baseStats[0];
         stats[2] = baseStats[1];
         stats[3] = 0;
         stats[4] = 0;
         stats[5] = 500;
         stats[6] = 0;
         stats[7] = baseStats[2];
         stats[8] = baseStats[3] >> 1;
         stats[9] = 0;
         renderer.resetInventory();
      }

      /**
       * The renderer caches are cleared and a collection is requested before the image sets load, so
       * that memory can be reused.
       */
      private void loadGame() {
         // release cached data before loading
         renderer.images[0] = null;
         renderer.images[1] = null;
         renderer.images[2] = null;
         renderer.images[3] = null;
         renderer.images[4] = null;
         renderer.images[5] = null;
         renderer.images[6] = null;
         renderer.icons = null;
         System.gc();
         if (borderTiles == null) {
            borderTiles = this.loadImages("/res/tool.rar");
         }

         if (this.portraitImages == null) {
            this.portraitImages = this.loadImages("/res/icon.rar");
         }

         byte[] saveData = this.readSaveData();
         // Only a block of exactly 139 bytes is restored. A null or different-length result starts
         // a new game at chapter 0, stage 0, with levelStats row 0 and slot 0 set to 0.
         if (saveData != null && saveData.length == 139) {
            renderer.loadSave(saveData);
         } else {
            this.startLevel(0, 0);
            this.loadPlayerStats(levelStats[0], 0);
         }
      }

      // draws the text with a one-pixel outline in outlineColor
      private void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchorFlags) {
         // The four offset copies are drawn in the outline color first, and the real text is drawn
         // last so it sits on top of them.
         graphics.setColor(outlineColor);
         graphics.drawString(text, x, y + 1, anchorFlags);
         graphics.drawString(text, x, y - 1, anchorFlags);
         graphics.drawString(text, x - 1, y, anchorFlags);
         graphics.drawString(text, x + 1, y, anchorFlags);
         graphics.setColor(color);
         graphics.drawString(text, x, y, anchorFlags);
      }

      /**
       * running must be true before start, or run would exit at once; setting it false later ends
       * the loop.
       */
      private void startThread() {
         this.running = true;
         new Thread(this).start();
      }

      /**
       * Each pass paints synchronously, then sleeps only for what is left of 125 ms. A 40 ms frame
       * sleeps 85 ms, while a frame of 125 ms or longer does not sleep at all.
       */
      public final void run() {
         while (this.running) {
            long frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            // aim for one frame every 125 ms
            long delay = 125L - System.currentTimeMillis() + frameStart;
            if (delay > 0L) {
               try {
                  Thread.sleep(delay);
               } catch (InterruptedException e) {}
            }
            // Counts frames once per pass; openChest uses its parity to choose between an item and
            // gold.
            frameCounter++;
         }
         // Reached only after running is cleared, so ending the loop always quits the application.
         GameMIDlet.quitApp();
      }

      /**
       * Clearing pendingKey on release keeps a key from being read as held after it is let go.
       */
      protected void keyReleased(int keyCode) {
         GameMIDlet.minisoyoKeyConvert(keyCode);
         pendingKey = 0;
      }

      /**
       * Both signs of each converted code map to the same value. The ASCII keys '2', '4', '6' and
       * '8' (50, 52, 54, 56) map to 11, 13, 14 and 12; '5' (53) maps to 5; '0' (48) to 10; '#'
       * (35) to 17; and '*' (42) to 18. Any other digit falls to the default and becomes its
       * numeric value, for example '7' (55) gives 7.
       */
      protected void keyPressed(int keyCode) {
         int gameKey = GameMIDlet.minisoyoKeyConvert(keyCode);
         switch (gameKey) {
            case -22:
            case 22:
               pendingKey = 15;
               break;
            case -21:
            case 21:
               pendingKey = 16;
               break;
            case -20:
            case 20:
            case 53:
               pendingKey = 5;
               break;
            case -6:
            case 6:
            case 56:
               pendingKey = 12;
               break;
            case -5:
            case 5:
            case 54:
               pendingKey = 14;
               break;
            case -2:
            case 2:
            case 52:
               pendingKey = 13;
               break;
            case -1:
            case 1:
            case 50:
               pendingKey = 11;
               break;
            case 35:
               pendingKey = 17;
               break;
            case 42:
               pendingKey = 18;
               break;
            case 48:
               pendingKey = 10;
               break;
            default:
               pendingKey = (byte) (gameKey - 48);
               break;
         }
      }

      protected void paint(Graphics g) {
         // Rebinding the static graphics to the paint context makes update and render draw
         // straight to the screen rather than the off-screen buffer.
         graphics = g;
         graphics.setFont(font);
         this.update();
         this.render();
         g.drawString("", 0, 0, 20);
      }

      /**
       * renderer.openedChests records per chest whether it has been opened. Chest 15 is special: it calls
       * prepareText(40) on the first open and prepareText(44) on later opens, and returns without
       * entering the message state. For other chests, frameCounter parity decides the reward, so
       * the same chest can give an item or gold depending on the frame it is opened on.
       */
      public static void openChest(int chestIndex) {
         messages[1] = "";
         if (renderer.openedChests[chestIndex] == 0) {
            if (chestIndex == 15) {
               prepareText(40);
               renderer.openedChests[chestIndex] = 1;
               return;
            }

            if (frameCounter % 2 == 0) {
               // Column 0 of the chest's chestItems row selects the herb list (0) or the equipment
               // list (anything else), and column 1 gives the row within that list.
               if (renderer.chestItems[chestIndex][0] == 0) {
                  messages[0] = "在宝箱中找到" + herbNames[renderer.chestItems[chestIndex][1]][0];
                  // A 0 return from addItem means no room; the second message line says so, and
                  // the chest is still marked opened below.
                  if (renderer.addItem(renderer.chestItems[chestIndex][1]) == 0) {
                     messages[1] = "可是你的药品栏放不下";
                  }
               } else {
                  messages[0] = "在宝箱中找到" + equipNames[renderer.chestItems[chestIndex][1]][0];
                  // inventory[2][0][0] is the equipment count, capped at 20, and entries sit at rows
                  // 1 through that count. The count is raised first and the entry written at the
                  // new index: with a count of 3, the count becomes 4 and the item id and a 1 go
                  // into row 4.
                  if (renderer.inventory[2][0][0] >= 20) {
                     messages[1] = "可是你的装配栏放不下";
                  } else {
                     renderer.inventory[2][0][0] = (byte)(renderer.inventory[2][0][0] + 1);
                     renderer.inventory[2][renderer.inventory[2][0][0]][0] = renderer.chestItems[chestIndex][1];
                     renderer.inventory[2][renderer.inventory[2][0][0]][1] = 1;
                  }
               }
            } else {
               // Addition binds tighter than the shift, so the amount is (chestIndex + 1) * 32;
               // chest 2 gives 3 * 32 = 96.
               int gold = chestIndex + 1 << 5;
               messages[0] = "找到金钱" + gold;
               messages[1] = "";
               stats[5] += gold;
            }

            renderer.openedChests[chestIndex] = 1;
         } else {
            messages[0] = "箱子已开过";
            messages[1] = "";
            if (chestIndex == 15) {
               prepareText(44);
               return;
            }
         }

         // The current state is kept in returnState so the message state (102) has a state to
         // return to, and battleStep is set to -1 before the switch.
         returnState = nextState;
         renderer.battleStep = -1;
         nextState = 102;
      }

    /*
     * Runs the game's screens as a state machine keyed on the static byte nextState: render() draws
     * the current state and often moves it on, and update() reacts to the key stored in pendingKey.
     * Most state sits in static fields that the menu, battle and item classes also use, so any of them
     * can change the screen by writing nextState. Dialog text is split into pages by prepareText and
     * turned page by page by nextPage, whose last page starts a battle, loads a level or returns to
     * the map. A coin purchase flow (states 50 to 59) polls gameData for a result byte and adds 500 to
     * stats[5] when it succeeds.
     */
    /**
     * update() and render() both switch on the same nextState, so a state that one of them sets is the
     * one the other handles on its next call.
     */
    /*
     * Wraps the dialog of the given entry into text lines and records one event byte per page of two lines.
     */
    public static void prepareText(int i)
    {
        entryIndex = (byte)i;
        int j = 0;
        pageCount = 0;
        for (int k = 0; k < dialogTable[entryRows[entryIndex]].length; k++)
        {
            String lines[] = wrapTextEven(dialogTable[entryRows[entryIndex]][k], 136);
            for (int l = 0; l < lines.length; l++)
            {
                textLines[j] = lines[l];
                if (l % 2 == 0)
                {
                    pagePortraits[pageCount] = speakerPortraits[entryRows[entryIndex]][k];
                    pageCount++;
                }
                j++;
            }

        }

        // Sets the page counter back to zero so that nextPage starts at the first page, then
        // hands control to the dialog screen, state 23.
        pageIndex = 0;
        nextState = 23;
    }

    /**
     * Queues state 10, where render() loads whatever ItemManager.choice selects. The map is taken
     * from chapter, and the key and frame counter are cleared so that loading starts clean.
     */
    static void enterChoice(int entrance, int choice)
    {
        nextState = 10;
        level = (byte)entrance;
        ItemManager.choice = (byte)choice;
        currentMap = chapter;
        pendingKey = 0;
        frameCounter = 0;
    }

    /**
     * Input half of the state machine: only states that take keys appear here. Most cases set
     * pendingKey to 0 afterwards, even when no key was acted on.
     */
    public void update()
    {
        switch (nextState)
        {
        case 1: // '\001'
            currentScene.checkLogoKeys();
            break;
        case 3: // '\003'
            currentScene.checkMenuKeys();
            break;
        case 5: // '\005'
            currentScene.checkPageKeys();
            break;
        case 7: // '\007'
            currentScene.checkSettingKeys();
            break;
        case 9: // '\t'
            currentScene.checkPageKeys();
            break;
        case 11: // '\013'
            map.handleKey(pendingKey);
            break;
        case 13: // '\r'
            // Battle keys are passed on only while no action is running; activeIndex -1 marks the
            // waiting menu.
            if (pendingKey != 0 && renderer.activeIndex == -1)
                renderer.handleBattleKey();
            break;
        case 14: // '\016'
            running = false;
            break;
        case 16: // '\020'
            if (pendingKey != 0)
                renderer.handleTabKey();
            break;
        case 18: // '\022'
            if (pendingKey != 0)
                renderer.handleBuyKey();
            pendingKey = 0;
            break;
        case 20: // '\024'
            if (pendingKey != 0)
                renderer.handleTradeMenuKey();
            pendingKey = 0;
            break;
        case 22: // '\026'
            if (pendingKey != 0)
                renderer.handleSellKey();
            pendingKey = 0;
            break;
        case 23: // '\027'
            // Keys 5 and 15 turn the dialog page. Key 16 leaves for state 2 and saves the dialog
            // state in returnState first.
            if (pendingKey == 5 || pendingKey == 15)
                nextPage();
            else
            if (pendingKey == 16)
            {
                returnState = nextState;
                nextState = 2;
                menuType = 2;
            }
            pendingKey = 0;
            break;
        case ACTION_ATTACK: // '2'
            if (pendingKey != 0)
                handleConfirmA();
            pendingKey = 0;
            break;
        case ACTION_GUARD: // '3'
            // State 51: the stored value is 100 only on the first frame of a request, so
            // readPayment is called then, and called again only if it returns 100.
            if (payCountdown == 100)
            {
                payCountdown = 99;
                payCountdown = gameData.readPayment();
            }
            if (payCountdown == 0)
            {
                // On success, the coins are added once and the state moves to 52, which only waits
                // for the player to leave, so later frames cannot add them again.
                stats[5] += 500;
                nextState = 52;
                gameData.grantCoins();
            }
            // Cancel leaves the purchase screens at any point and resets both result bytes.
            checkPaymentDone();
            pendingKey = 0;
            break;
        case 52:
            checkPaymentDone();
            pendingKey = 0;
            break;
        case ITEM_CANCEL: // '6'
            handleRechargeOk();
            pendingKey = 0;
            break;
        case ACTION_ITEM: // ':'
            if (pendingKey != 0)
                handleConfirmB();
            pendingKey = 0;
            break;
        case 59:
            if (payCountdown == 100)
            {
                payCountdown = 99;
                payCountdown = gameData.readPayment();
            }
            if (payCountdown == 0)
            {
                // Writing 99 stops the next frame from matching either test on payCountdown, so
                // readCountdown is called once. The screen then shows exitCountdown, which reads
                // as sending while it is still 100.
                payCountdown = 99;
                exitCountdown = gameData.readCountdown();
            }
            // The bonus needs the second result to be 0 and bonusPending to still be true.
            if (exitCountdown == 0 && bonusPending)
            {
                bonusPending = false;
                stats[5] += 500;
                gameData.grantCoins();
            }
            checkPaymentDone();
            pendingKey = 0;
            break;
        case 104:
            // The story screen takes a key only once its step has reached 54, then returns to
            // main-menu setup.
            if (pendingKey != 0 && renderer.battleStep >= 54)
            {
                nextState = 2;
                menuType = 1;
                pendingKey = 0;
            }
            break;
        case 107:
            // Any key on the save-complete page returns to main-menu setup.
            if (pendingKey >= 1)
            {
                nextState = 2;
                menuType = 1;
                pendingKey = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * State 50: cancel goes to the main menu and confirm starts the single-read request, state 51.
     * Any other key stays on this screen. The result byte is set back to 100 in every case, so
     * state 51 always begins with a fresh read.
     */
    private void handleConfirmA()
    {
        if (pendingKey == KEY_CANCEL)
        {
            nextState = 3;
            menuType = 1;
        } else
        if (pendingKey == FIRE_KEY || pendingKey == 15)
            nextState = 51;
        pendingKey = 0;
        payCountdown = 100;
    }

    /**
     * Same as handleConfirmA, but confirm leads to state 59, which needs two successful reads.
     */
    private void handleConfirmB()
    {
        if (pendingKey == KEY_CANCEL)
        {
            nextState = 3;
            menuType = 1;
        } else
        if (pendingKey == FIRE_KEY || pendingKey == 15)
            nextState = 59;
        pendingKey = 0;
        payCountdown = 100;
    }

    private void checkPaymentDone()
    {
        if (pendingKey == KEY_CANCEL)
        {
            nextState = 3;
            menuType = 1;
            payCountdown = 100;
            exitCountdown = 100;
        }
    }

    /**
     * Both answers leave for the main menu. Only the confirm keys 5 and 15 add 500 to stats[5],
     * and neither goes through gameData.
     */
    private void handleRechargeOk()
    {
        if (pendingKey == KEY_CANCEL)
        {
            nextState = 3;
            menuType = 1;
            payCountdown = 100;
        } else
        if (pendingKey == FIRE_KEY || pendingKey == 15)
        {
            nextState = 3;
            menuType = 1;
            payCountdown = 100;
            stats[5] += 500;
        }
    }

    /**
     * Clears the screen and draws the offer text, with a yes label at the bottom right and a no
     * label at the bottom left.
     */
    private void drawShopIntro()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String dialogLines[] = {
            "游戏币可购买多种装", "备，助你打怪升级  。", "1元人民币可快速兑换", "500个游戏币，是否需", "要？"
        };
        graphics.setFont(font);
        for (int i = 0; i < dialogLines.length; i++)
            drawOutlinedText(graphics, dialogLines[i], (176 - font.stringWidth(dialogLines[0])) / 2, 40 + 20 * i, 255, 0xffffff);

        drawOutlinedText(graphics, "是", screenWidth - font.stringWidth("是") - 6, screenHeight - font.getHeight() - 4, 255, 0xffffff);
        drawOutlinedText(graphics, "否", 6, screenHeight - font.getHeight() - 4, 255, 0xffffff);

    }

    /**
     * Same layout as drawShopIntro, with six lines that mention the two confirmations state 59
     * needs.
     */
    private void drawShopConfirm()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String dialogLines[] = {
            "游戏币可购买多种装", "备，助你打怪升级  。", "1元人民币可快速兑换", "500个游戏币是否需要", "？本次兑换需要2次确", "认！"
        };
        graphics.setFont(font);
        for (int i = 0; i < dialogLines.length; i++)
            drawOutlinedText(graphics, dialogLines[i], (176 - font.stringWidth(dialogLines[0])) / 2, 40 + 20 * i, 255, 0xffffff);

        drawOutlinedText(graphics, "是", screenWidth - font.stringWidth("是") - 6, screenHeight - font.getHeight() - 4, 255, 0xffffff);
        drawOutlinedText(graphics, "否", 6, screenHeight - font.getHeight() - 4, 255, 0xffffff);

    }

    private void drawTransferStatus()
    {
        // In state 59 the second result byte is shown, so the screen stays on sending until the
        // second read arrives.
        if (nextState == 59)
            dialogCode = exitCountdown;
        else
            dialogCode = payCountdown;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // 0 shows the success page, 1 and 2 show failure pages, each with a back label. Any other
        // value, including 99 and 100, shows only the sending line.
        switch (dialogCode)
        {
        case 0: // '\0'
            String dialogLines2[] = {
                "亲爱的玩家，您已成", "功获得500个游戏币。", "返回继续游戏。"
            };
            graphics.setFont(font);
            for (int i = 0; i < dialogLines2.length; i++)
                drawOutlinedText(graphics, dialogLines2[i], -1, 60 + 20 * i, 255, 0xffffff);

            drawOutlinedText(graphics, "返回", 6, screenHeight - font.getHeight() - 8, 255, 0xffffff);

            break;

        case 1: // '\001'
            String dialogLines1[] = {
                "发送失败！", "发送时您按了取消！"
            };
            graphics.setFont(font);
            for (int j = 0; j < dialogLines1.length; j++)
                drawOutlinedText(graphics, dialogLines1[j], -1, 60 + 20 * j, 255, 0xffffff);

            drawOutlinedText(graphics, "返回", 6, screenHeight - font.getHeight() - 8, 255, 0xffffff);

            break;

        case 2: // '\002'
            String dialogLines[] = {
                "发送失败:", "1.手机卡过期", "2.余额不足", "3.其它"
            };
            graphics.setFont(font);
            for (int k = 0; k < dialogLines.length; k++)
                drawOutlinedText(graphics, dialogLines[k], (176 - font.stringWidth(dialogLines[2])) / 2, 40 + 20 * k, 255, 0xffffff);

            drawOutlinedText(graphics, "返回", 6, screenHeight - font.getHeight() - 8, 255, 0xffffff);

            break;

        default:
            drawOutlinedText(graphics, "发送中……", -1, 100, 255, 0xffffff);

            break;
        }
    }

    /**
     * Draws the free-coin offer that state 54 shows; its answers are handled by handleRechargeOk.
     */
    private void drawMemberNotice()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String dialogLines[] = {
            "亲爱的用户,您的付费", "级别已到达最高级,可", "以免费获得500游戏币,", "按“是”免费享有。"
        };
        graphics.setFont(font);
        for (int i = 0; i < dialogLines.length; i++)
            drawOutlinedText(graphics, dialogLines[i], (176 - font.stringWidth(dialogLines[0])) / 2, 40 + 20 * i, 255, 0xffffff);

        drawOutlinedText(graphics, "是", screenWidth - font.stringWidth("是") - 6, screenHeight - font.getHeight() - 4, 255, 0xffffff);
        drawOutlinedText(graphics, "否", 6, screenHeight - font.getHeight() - 4, 255, 0xffffff);

    }

    /*
     * Draws text with a one pixel outline; x == -1 centers it horizontally.
     */
    private void drawOutlinedText(Graphics graphics, String s, int i, int j, int k, int l)
    {
        if (i == -1)
            i = (screenWidth - font.stringWidth(s)) / 2;
        // Resets the clip, then draws the string four times in colour k at one-pixel offsets and
        // once in colour l on top, which gives an outline. The anchor value 20 is TOP | LEFT.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(k);
        graphics.drawString(s, i - 1, j, 20);
        graphics.drawString(s, i + 1, j, 20);
        graphics.drawString(s, i, j - 1, 20);
        graphics.drawString(s, i, j + 1, 20);
        graphics.setColor(l);
        graphics.drawString(s, i, j, 20);
    }

    /**
     * The three map layers are always drawn in this order, background first.
     */
    private void drawWorld()
    {
        map.drawBackground(graphics);
        map.drawForeground(graphics);
        map.drawOverlay(graphics);
    }

    /**
     * Drawing half of the state machine. Many states are one-frame setups that prepare a screen
     * and move to the next number, which then draws every frame, for example 0→1, 2→3, 4→5, 12→13,
     * 15→16 and 21→22.
     */
    public void render()
    {
        switch (nextState)
        {
        case 0: // '\0'
            currentScene.init(0);
            nextState = 1;
            break;

        default:
            break;

        case 1: // '\001'
            currentScene.drawLogo();
            break;

        case 2: // '\002'
            if (currentScene == null)
                currentScene = new menu();
            collectGarbage();
            currentScene.init(1);
            nextState = 3;
            break;

        case 3: // '\003'
            stopMusic();
            currentScene.drawMainMenu();
            break;

        case 4: // '\004'
            currentScene.init(2);
            nextState = 5;
            break;

        case 5: // '\005'
            currentScene.drawHelpPage();
            break;

        case 6: // '\006'
            currentScene.cursor = soundOff;
            nextState = 7;
            break;

        case 7: // '\007'
            currentScene.drawSettings();
            break;

        case 8: // '\b'
            currentScene.init(4);
            nextState = 9;
            break;

        case 9: // '\t'
            currentScene.drawHelpPage();
            break;

        case 10: // '\n'
            // ItemManager.choice comes from enterChoice. Choice 1 returns to the map unless a
            // story check applies; the other listed choices call startLevel with a fixed pair; any
            // other value draws the loading screen.
            switch (ItemManager.choice)
            {
            case 1: // '\001'
                clearCurrentScreen();
                // Progress 13 in chapter 8 starts the scrolling text of state 105. Progress above
                // 13 in chapter 7 writes tile 93 into the map and plays the scene of state 106.
                if (stats[9] == 13 && chapter == 8)
                {
                    renderer.battleStep = -1;
                    textLines = wrapTextEven("\u60F3\u4E0D\u5230\u4F1A\u8D25" + "\u5F97\u8FD9\u4E48\u60E8\u2026\u6726\u80E7" + "\u4E2D\uFF0C\u516B\u6212\u4E00\u76F4" + "\u8FD9\u6837\u5FF5\u53E8\u7740\u3002" + "\u7136\u800C\u53C8\u4F3C\u4E4E\u611F" + "\u89C9\u5230\u9AD8\u5C0F\u59D0\u5728" + "\u53EB\u4ED6\uFF1A\u516B\u6212\uFF0C" + "\u516B\u6212\u2026\u7B49\u5230\u6162" + "\u6162\u82CF\u9192\u65F6\uFF0C\u5DF2" + "\u7ECF\u662F\u5728\u4E00\u4E2A\u6839" + "\u672C\u4E0D\u8BA4\u8BC6\u7684\u5730" + "\u65B9\u4E86\u3002", 160);
                    nextState = 105;
                    break;
                }
                if (stats[9] > 13 && chapter == 7)
                {
                    map.tiles[1][16][12] = 93;
                    renderer.battleStep = -1;
                    nextState = 106;
                    break;
                }
                nextState = 11;
                break;

            case 2: // '\002'
                startLevel(currentMap, 1);
                break;

            case 3: // '\003'
                startLevel(currentMap, 2);
                break;

            case 4: // '\004'
                startLevel(currentMap, 3);
                break;

            case 5: // '\005'
                startLevel(2, 0);
                break;

            case 6: // '\006'
                startLevel(3, 0);
                break;

            case 7: // '\007'
                startLevel(1, 0);
                break;

            case 8: // '\b'
                startLevel(0, 4);
                break;

            case 9: // '\t'
                startLevel(0, 5);
                break;

            case 10: // '\n'
                startLevel(4, 0);
                break;

            case 11: // '\013'
                startLevel(3, 1);
                break;

            case 12: // '\f'
                startLevel(5, 0);
                break;

            case 13: // '\r'
                startLevel(3, 2);
                break;

            case 14: // '\016'
                startLevel(6, 0);
                break;

            case 15: // '\017'
                startLevel(3, 3);
                break;

            case 16: // '\020'
                startLevel(7, 0);
                break;

            case 17: // '\021'
                startLevel(3, 4);
                break;

            case 18: // '\022'
                startLevel(8, 0);
                break;

            case 19: // '\023'
                startLevel(9, 0);
                break;

            case 20: // '\024'
                startLevel(8, 4);
                break;

            default:
                drawLoadingScreen(frameCounter + 1);
                break;
            }
            break;

        case 11: // '\013'
            playMusic(1, -1);
            drawWorld();
            graphics.setColor(colorText);
            graphics.drawString("\u83DC\u5355", 1, 204, anchor);
            break;

        case 12: // '\f'
            nextState = 13;
            renderer.setupBattle();
            break;

        case 13: // '\r'
            playMusic(2, -1);
            graphics.drawImage(map.images[12], 0, 40, anchorTop);
            // activeIndex -1 is the command menu that update() feeds keys to, and 100 asks for a
            // new encounter to be set up.
            if (renderer.activeIndex == -1)
            {
                renderer.drawStatusBars();
                renderer.drawBattle();
                break;
            }
            if (renderer.activeIndex == 100)
            {
                System.gc();
                int roll = random.nextInt();
                // nextInt can be negative, so its sign is flipped. A remainder from 51 to 99 gives
                // enemy 12 and one from 0 to 50 gives 13, so 13 is slightly more likely.
                // Integer.MIN_VALUE stays negative after the flip and also gives 13.
                if (roll < 0)
                    roll = 0 - roll;
                // picks one of two enemies at random
                if (roll % 100 > 50)
                    renderer.battlePhase = 12;
                else
                    renderer.battlePhase = 13;
                renderer.activeIndex = 0;
                renderer.battleStep = -1;
                renderer.advanceBattle();
                break;
            }
            renderer.advanceBattle();
            break;

        case 14: // '\016'
            running = false;
            break;

        case 100: // 'd'
            renderer.drawFadeInText();
            break;

        case 105: // 'i'
            renderer.battleStep++;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            int charsLeft = renderer.battleStep * 2;
            graphics.setColor(0xffffff);
            for (int k = 0; k < textLines.length && charsLeft > 0; k++)
                if (textLines[k].length() >= charsLeft)
                {
                    String shown = textLines[k].substring(0, charsLeft);
                    graphics.drawString(shown, 6, 48 + k * 18, anchor);
                    break;
                } else
                {
                    charsLeft -= textLines[k].length();
                    graphics.drawString(textLines[k], 6, 48 + k * 18, anchor);
                }

            // From step 40 to 55, black bars open outward from y 104 by 5 pixels per step; at step
            // 45 the top bar is 79 pixels high and the bottom bar starts at y 129. Step 56 ends
            // the scene on the map.
            if (renderer.battleStep >= 40 && renderer.battleStep < 56)
            {
                int barStep = renderer.battleStep - 40;
                map.drawBackground(graphics);
                map.drawForeground(graphics);
                map.drawOverlay(graphics);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 104 - barStep * 5);
                graphics.fillRect(0, 104 + barStep * 5, 176, 104 - barStep * 5);
            } else
            if (renderer.battleStep == 56)
            {
                map.drawBackground(graphics);
                map.drawForeground(graphics);
                map.drawOverlay(graphics);
                textLines = new String[80];
                nextState = 11;
            }
            break;

        case 103: // 'g'
            // battleId 11 is set when the battle after entry 30's dialog starts, and leads to
            // dialog 31. Otherwise a level loads with choice 18 in chapters 8 and 9 and choice 9
            // in other chapters.
            if (battleId == 11)
            {
                prepareText(31);
                break;
            }
            if (chapter == 8 || chapter == 9)
                enterChoice(3, 18);
            else
                enterChoice(3, 9);
            stats[1] = 1;
            stats[2] = 0;
            break;

        case 106: // 'j'
            // Draws the map between 36-pixel letterbox bars and passes 11 to handleKey for 30
            // frames, then opens dialog 43. State 23 keeps the top bar for that entry.
            renderer.battleStep++;
            map.drawBackground(graphics);
            map.drawForeground(graphics);
            map.drawOverlay(graphics);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 36);
            graphics.fillRect(0, 172, 176, 36);
            if (renderer.battleStep >= 30)
                prepareText(43);
            else
                map.handleKey(11);
            break;

        case 107: // 'k'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0xffffff);
            // The page is centered on x 88, half of the 176-pixel width; update() returns to the
            // menu on any key.
            graphics.drawString("\u4FDD\u5B58\u5DF2\u5B8C\u6210", 88, 90, textAnchor);
            graphics.drawString("\u6309\u4efb\u610f\u6570\u5b57", 88, 110, textAnchor);
            graphics.drawString("\u952e\u56de\u5230\u4e3b\u83dc\u5355", 88, 130, textAnchor);
            break;

        case 15: // '\017'
            renderer.reset();
            nextState = 16;
            renderer.cursor = -1;
            break;

        case 16: // '\020'
            renderer.drawStatusScreen();
            break;

        case 17: // '\021'
            nextState = 18;
            renderer.cursor = 0;
            break;

        case 18: // '\022'
            renderer.drawBuyMenu();
            break;

        case 19: // '\023'
            // Falls through so the trade menu is also drawn in the setup frame.
            renderer.cursor = 0;
            nextState = 20;
            // fall through

        case 20: // '\024'
            playMusic(3, -1);
            drawWorld();
            renderer.drawTradeMenu();
            break;

        case 21: // '\025'
            nextState = 22;
            renderer.buildOwnedItems();
            break;

        case 22: // '\026'
            renderer.showSellMenu();
            break;

        case 23: // '\027'
            // Entry 31's dialog is drawn without the map behind it.
            if (entryIndex != 31)
            {
                map.drawBackground(graphics);
                map.drawForeground(graphics);
                map.drawOverlay(graphics);
            }
            drawDialogPanel();
            if (entryIndex == 43)
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 36);
            }
            break;

        case 24: // '\030'
            renderer.checkLevelUp();
            break;

        case 25: // '\031'
            map.drawBackground(graphics);
            map.drawForeground(graphics);
            map.drawOverlay(graphics);
            renderer.drawDefeat();
            break;

        case 102: // 'f'
            map.drawBackground(graphics);
            map.drawForeground(graphics);
            map.drawOverlay(graphics);
            renderer.drawFadeOutText();
            break;

        case 104: // 'h'
            map.drawBackground(graphics);
            map.drawForeground(graphics);
            map.drawOverlay(graphics);
            renderer.drawStoryText();
            break;

        case 101: // 'e'
            renderer.drawInnResult();
            break;

        case 50: // '2'
            drawShopIntro();
            break;

        case 51:
        case 52:
        case 59:
            drawTransferStatus();
            break;

        case 54:
            drawMemberNotice();
            break;

        case 58:
            drawShopConfirm();
            break;
        }
    }

    /**
     * Called when a dialog page is confirmed. On the last page (pageIndex equals pageCount),
     * entryIndex decides what comes next: several entries start a battle through state 12 with a
     * matching battleId, 31 and 42 set progress and load a level, 43 goes to state 104, and all
     * others return to the map. For example, with pageCount 3 the third confirmation ends the dialog.
     */
    private void nextPage()
    {
        pageIndex++;
        if (pageIndex == pageCount)
            if (entryIndex == 30)
            {
                battleId = 11;
                nextState = 12;
            } else
            if (entryIndex == 31)
            {
                stats[9] = storyProgress[entryRows[entryIndex]];
                enterChoice(3, 18);
            } else
            if (entryIndex == 15)
            {
                battleId = 7;
                nextState = 12;
            } else
            if (entryIndex == 23)
            {
                battleId = 8;
                nextState = 12;
            } else
            if (entryIndex == 25)
            {
                battleId = 9;
                nextState = 12;
            } else
            if (entryIndex == 27)
            {
                battleId = 10;
                nextState = 12;
            } else
            if (entryIndex == 41)
            {
                battleId = 12;
                nextState = 12;
            } else
            if (entryIndex == 42)
            {
                stats[9] = 16;
                enterChoice(3, 16);
            } else
            if (entryIndex == 43)
            {
                nextState = 104;
            } else
            {
                nextState = 11;
                // Progress is only raised here: it becomes the larger of its current value and the
                // entry's storyProgress.
                if (storyProgress[entryRows[entryIndex]] >= stats[9])
                    stats[9] = storyProgress[entryRows[entryIndex]];
                if (stats[9] == 7 && entryRows[entryIndex] == 13)
                    map.bonusA++;
                else
                if (stats[9] == 8 && entryRows[entryIndex] == 13)
                    map.bonusB++;
                else
                if (stats[9] == 9 && entryRows[entryIndex] == 13)
                    map.bonusA--;
            }
        // The key is cleared on every page, not only the last, so one press turns exactly one
        // page.
        pendingKey = 0;
    }

    /*
     * Renders parts of a MIDP game screen and keeps its shared state in static fields, so other
     * classes can read the current map, level, counters and text without holding a canvas reference.
     * Every drawing helper paints through the static graphics field, which must be set before any of
     * them runs. drawDialogPanel builds on drawBorder, and wrapText or wrapTextEven split long strings
     * into lines measured with the shared font. Persistence uses two record stores: one holds the save
     * bytes produced by the renderer, the other a single settings flag. The inner BattleRenderer
     * loads sprite sheets through loadImages and fills a per-sprite entry table.
     */
    /**
     * Paints a 44-pixel-high panel along the bottom of the screen: the fill, the border, one icon
     * and the two text lines for the current pageIndex. For example, pageIndex 3 shows
     * portraitImages[pagePortraits[3]] beside textLines[6] and textLines[7].
     */
    private void drawDialogPanel() {
        graphics.setColor(colorBackground);
        graphics.fillRect(0, screenHeight - 44, 176, 44);
        // The border is drawn after the fill so its tiles sit on top of the background.
        drawBorder(0, screenHeight - 44, 176, 44);
        graphics.setColor(colorText);
        graphics.drawImage(portraitImages[pagePortraits[pageIndex]], 4, screenHeight - 38, anchorTop);
        graphics.drawString(textLines[pageIndex << 1], 36, screenHeight - 42, anchorTop);
        graphics.drawString(textLines[(pageIndex << 1) + 1], 36, screenHeight - 22, anchorTop);
        // When entryIndex is 41 or 42, a marker sprite (sheet 1, frame 92) is drawn at a fixed
        // point. The branches below decide whether it blinks or stays lit.
        if (entryIndex == 41) {
            // textLines holds two lines a page, so this range covers pages 6 to 37. The
            // marker shows only on even frameCounter values until frame has been bumped four times,
            // and after that it stays lit. frame is incremented on every call in this range and is
            // never reset here.
            if (pageIndex >= 6 && pageIndex <= (textLines.length >> 1) - 3) {
                if (frameCounter % 2 == 0 || frame >= 4) {
                    graphics.drawImage(map.spriteSheets[1][92], 102, 125, anchor);
                }
                frame++;
            } else if (pageIndex > (textLines.length >> 1) - 3) {
                graphics.drawImage(map.spriteSheets[1][92], 102, 125, anchor);
            }
        } else if (entryIndex == 42 && frameCounter % 2 == 0) {
            graphics.drawImage(map.spriteSheets[1][92], 102, 125, anchor);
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
     * Writes the bytes from renderer.encodeSave into the record store named by saveStoreName, creating the
     * store if it is absent. If the store has no records, the data is added; in a newly created
     * store that record gets ID 1, which is the ID later saves overwrite and readSaveData reads.
     * Any exception, including one thrown by encodeSave, deletes the whole store, so a failed save
     * leaves no earlier save behind.
     */
    public void saveGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(saveStoreName, true);
            byte[] data = renderer.encodeSave();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            try {
                // An open store cannot be deleted, so it is closed first.
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                RecordStore.deleteRecordStore(saveStoreName);
            } catch (RecordStoreException ex) {
            }
        } finally {
            try {
                // Closing happens in finally so the store is released whether or not the write
                // succeeded. A failed close is ignored.
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Returns record 1 of the store named by saveStoreName, the same record saveGame writes. If the record
     * is absent or reading fails, the store is deleted and null is returned, so callers must treat
     * null as meaning there is no save.
     */
    private byte[] readSaveData() {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(saveStoreName, true);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(saveStoreName);
            } catch (RecordStoreException ex) {
            }
        } finally {
            try {
                if (recordStore != null)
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
            graphics.drawImage(borderTiles[1], x + (col << 3), y, anchorTop);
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
            graphics.drawImage(borderTiles[3], x, y + (row << 3), anchorTop);
            graphics.drawImage(borderTiles[4], x + width, y + (row << 3), Graphics.TOP | Graphics.RIGHT);
        }
        // Corners are drawn last so they paint over the ends of the edge runs.
        graphics.drawImage(borderTiles[0], x, y, anchorTop);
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
    public String[] wrapText(String text, int maxWidth) {
        int index = 0;
        int len = text.length();
        // Capacity is the full string width divided by maxWidth, plus five spare slots. Only the
        // filled part is copied into the exact-size array returned at the end.
        String[] lines = new String[font.stringWidth(text) / maxWidth + 5];
        int lineWidth = 0;
        int lineCount = 0;
        int lineStart = 0;
        for (index = 0; index < len; index++) {
            if (index + 1 == len) {
                lines[lineCount] = text.substring(lineStart, index + 1);
                lineCount++;
            } else {
                lineWidth += font.charWidth(text.charAt(index));
                // The <= test makes the cut happen once, at the first character whose next
                // neighbour would overflow. lineWidth then restarts from zero for the next line.
                if (lineWidth <= maxWidth && lineWidth + font.charWidth(text.charAt(index + 1)) > maxWidth) {
                    lines[lineCount] = text.substring(lineStart, index + 1);
                    lineStart = index + 1;
                    lineWidth = 0;
                    lineCount++;
                }
            }
        }
        // Trims the result to the number of lines actually produced.
        String[] result = new String[lineCount];
        for (int k = 0; k < result.length; k++) {
            result[k] = lines[k];
        }
        return result;
    }

    /**
     * Breaks lines exactly as wrapText does, but is static, so callers need no canvas instance.
     * The padding step below is the only difference in its output.
     */
    public static String[] wrapTextEven(String text, int maxWidth) {
        int index = 0;
        int len = text.length();
        String[] lines = new String[font.stringWidth(text) / maxWidth + 5];
        int lineWidth = 0;
        int lineCount = 0;
        int lineStart = 0;
        for (index = 0; index < len; index++) {
            if (index + 1 == len) {
                lines[lineCount] = text.substring(lineStart, index + 1);
                lineCount++;
            } else {
                lineWidth += font.charWidth(text.charAt(index));
                if (lineWidth <= maxWidth && lineWidth + font.charWidth(text.charAt(index + 1)) > maxWidth) {
                    lines[lineCount] = text.substring(lineStart, index + 1);
                    lineStart = index + 1;
                    lineWidth = 0;
                    lineCount++;
                }
            }
        }
        // pad to an even number of lines so they can be shown two at a time
        String[] result;
        // Example: five lines become an array of six whose last entry is the empty string, so the
        // third pair still has a second line to draw.
        if (lineCount % 2 == 1) {
            result = new String[lineCount + 1];
            for (int k = 0; k < result.length - 1; k++) {
                result[k] = lines[k];
            }
            result[result.length - 1] = "";
        } else {
            result = new String[lineCount];
            for (int k = 0; k < result.length; k++) {
                result[k] = lines[k];
            }
        }
        return result;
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
     * Reads the first byte of record 1 in the store named by settingsStoreName into soundOff. Only 0 or 1 is
     * accepted; any other value falls back to 0. If the record is missing, empty or unreadable,
     * the store is deleted and soundOff keeps its previous value.
     */
    public void loadSettings() {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(settingsStoreName, true);
            data = recordStore.getRecord(1);
            if (data[0] == 0 || data[0] == 1) {
                soundOff = data[0];
            } else {
                soundOff = 0;
            }
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(settingsStoreName);
            } catch (RecordStoreException ex) {
            }
        } finally {
            try {
                if (recordStore != null)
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
     * Holds the battle tables and the list of sprites placed on the field. setupEnemies fills
     * count and entries, and the tables below are fixed data read by index.
     */
    public class BattleRenderer {

        /**
         * Seventeen bytes, all zero after construction.
         * Seventeen progress bytes, copied verbatim into and out of the save record.
         */
        public byte[] openedChests;
        /**
         * Fifteen two-byte rows; the first byte of each row is 0 or 1.
         */
        public byte[][] chestItems;
        /**
         * In the shop and sell screens this is the amount to trade. In the battle menu, -1 means a
         * skill or item is still being chosen, and otherwise it holds the chosen index while a
         * target is picked.
         * Number of items being bought or sold. It is multiplied by the unit price to preview the
         * balance.
         * 数量
         * Mode selector for drawQueue. Even values 0, 2 and 4 animate only activeIndex. Odd values
         * 1, 3 and 5 animate every living unit. Values outside 0 to 5 draw nothing and never reach
         * nextActor.
         */
        public int quantity;
        /**
         * Picks the table handleTabKey shows; the left and right keys cycle it through 0, 1 and 2.
         * drawStatusScreen draws the status page for 0, the herb list for 1 and the equipment list for 2.
         * 当前选项卡
         * 选项卡标识
         */
        public byte tab;
        /**
         * Each row is an item id in [0] and an owned amount in [1]. The sell handler indexes it by
         * cursor.
         * Owned-item rows {type, total}, sorted by ascending type and rebuilt by buildOwnedItems.
         */
        public int[][] ownedItems;
        /**
         * Three pages of 21 two-byte rows. All of it is zero except the few entries the
         * constructor sets, which are all on pages 1 and 2.
         * Inventories: index 1 is keyed by herbNames rows and index 2 by equipNames rows.
         * Element [0][0] of each holds the entry count, and entries 1 upward hold {type, amount}.
         * Only indexes 1 and 2 are saved.
         * A count of 0 marks an empty slot and is skipped by the list views. For equipment, 1
         * means not equipped and any other non-zero value means equipped.
         * [类别][格位][0:编号, 1:数量或装备状态]，1 为药品，2 为装备
         * Three lists of 21 pairs. List 1 is the item list: [1][0][0] holds the item count, and rows
         * from 1 onward hold in column 0 an index into herbNames. List entry k therefore lives at row
         * k + 1, and at most 20 items fit.
         */
        private byte[][][] inventory;
        /**
         * Slots 0 and 1 hold the money and experience lines shown on the victory screen. They are
         * overwritten only when battleId matches a reward case.
         */
        public String[] rewardLabels;
        /**
         * In handleTabKey, -1 means the slot list is being browsed and selectedAction is the
         * highlighted slot. Any other value is the slot that is open.
         * Index of the selected menu option, of the row in the item table when buying, or of the
         * row in ownedItems when selling.
         * Zero or more means a list row is chosen and its action popup is shown; below zero,
         * drawStatusScreen uses selectedAction as the list's first row instead.
         * Set to 0 by the reward branch, together with selectedAction, quantity and activeIndex (all
         * -1), whenever a round ends without victory.
         * cursor indexes actionNames while no action is chosen, and afterwards either an entries row
         * (attack, or skill once chosen) or a list entry (open skill or item list). selectedAction is
         * -1 until a command is picked, then 0 to 3. quantity is -1 while a list is open, then the
         * chosen index. activeIndex is the acting unit's row.
         */
        public int cursor;
        /**
         * In the battle menu, -1 means the top row of four actions. Otherwise it is the chosen
         * action index, matching actionNames.
         * 选中动作
         * Chooses what drawUnits shows. 0 draws idle units plus the target menu, 1 runs the
         * animation queue, and 2 draws all living units plus the use menu. Any other value draws
         * nothing.
         */
        public int selectedAction;
        /**
         * Set to the confirmed target index, to 100 when fleeing, and to -1 when an attack is
         * cancelled.
         * Index of a unit row in entries. The flee-failed screen skips drawing this unit; -1 after a
         * round reset matches no row.
         * Row of entries for the unit currently acting. The single-unit modes of drawUnits and
         * drawQueue leave this unit out of the static pass and animate it instead.
         */
        public int activeIndex;
        /**
         * drawAction reads this to choose between the hit and slide animations. It picks the value at
         * random on step 0.
         */
        public int attackAnimation;

        /**
         * Their order matches the cursor values in handleBattleKey: 0 takes the targeting branch and
         * 3 the flee branch.
         * 战斗动作名称
         * Names of the four commands, indexed by cursor or selectedAction. drawBattle places name i at
         * x = 22 + 44 * i, for example x 110 for index 2.
         */
        String[] actionNames = {"攻击", "法术", "物品", "逃跑"};
        /**
         * Twelve x/y pairs, of which only rows 3 to 5 are nonzero.
         * Pixel offsets added to targetPositions for icons 3, 4 and 5, read by drawTargetMenu at row
         * battleStep + 1. Step 3, for example, puts icon 4 27 pixels right and 3 up; the other rows
         * are zero.
         * 偏移量
         */
        public int[][] offsets = {{0, 0}, {0, 0}, {0, 0}, {-2, -2}, {27, -3}, {49, -7}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}};

        /**
         * Seven rows of two values each.
         * Pairs passed by setupBattle as the second argument of setupEnemies for battleId 7 to 13. Row
         * 5 is shared by battleId 12 and 13.
         */
        private byte[][] fixedBattleTypes = {{2, 5}, {3, 5}, {2, 5}, {3, 5}, {3, 7}, {3, 7}, {1, 2}};
        // 坐标点数据
        /**
         * Selected by entries[i][2] in drawDamage, so that index must be 0 to 4.
         * 伤害数字位置
         * Five on-screen slots as x,y centres. Column 2 of each entries row indexes this array, so that
         * column must stay in 0–4. For example, slot 2 is drawn at (176,135).
         * Resting screen point for each of five slots, indexed by entries[i][2]. That column must
         * therefore stay within 0 to 4, or the lookup throws ArrayIndexOutOfBoundsException.
         * Screen point of each of the five unit slots. A unit's slot is entries[i][2], which must stay
         * within 0 to 4 or the lookup throws.
         */
        public short[][] positions = {{141, 95}, {176, 95}, {176, 135}, {176, 175}, {141, 175}};
        /**
         * Five points, like positions, but placed on a different part of the screen.
         * Point where a unit in the matching slot is drawn mid-attack. These points sit far left
         * of the resting points, for example slot 0 at x 35 against a resting x of 141.
         * Points where drawTargetMenu places icon 2 at steps 0 and 5, indexed by the active unit's
         * slot.
         */
        public short[][] attackPositions = {{35, 115}, {53, 115}, {53, 135}, {53, 155}, {35, 155}};
        /**
         * Each point is the matching positions point moved 70 pixels left at the same height.
         * The same five slots as positions with every x shifted 70 to the left and the y values
         * unchanged.
         * Each point lies exactly 70 pixels left of the same slot in positions, at the same y.
         * For example, slot 1 is at 106 here against 176 there.
         * Points where drawTargetMenu places icon 6 and the moving overlay at steps 1 to 4, indexed by
         * slot. Each point lies exactly 70 pixels left of the matching positions entry, at the same
         * height.
         */
        public short[][] targetPositions = {{71, 95}, {106, 95}, {106, 135}, {106, 175}, {71, 175}};
        /**
         * One sprite-sheet array per sprite type, eight types in all. setupEnemies loads each
         * sheet on first use and keeps it, so only types 0 to 7 have a cache slot.
         * Eight sprite rows. Column 0 of an entries row picks the row. Element 0 of each row is the
         * idle frame, and rows 6 and 7 also hold the effect frames that the animations use.
         * Image strips indexed by entries[i][0]. Column 0 is the resting frame and column 1 the hit
         * frame used by drawDamageNumber. Higher columns are attack frames. Rows 0 to 5 are used
         * directly by drawBoss, drawGolem, drawBeast, drawEnemy, drawSlime and drawHero.
         * Sprite frames per unit type, indexed by entries[i][0]. Frame 0 is the normal pose and frame
         * 1 the pose shown while a change is on screen; a step that reads a missing frame ends that
         * call through its catch.
         * 图片
         */
        public Image[][] images;
        /**
         * Drawn at (0,135) on every animation frame. Element 0 appears on quiet frames, and element 1
         * appears on frames that show a damage number.
         * Shared icon strip. Indices 0 and 1 are swapped at (0, 135) to flash during hits, index 7
         * is the backdrop during drawDamageNumber, and index 20 is the moving effect sprite.
         * Shared icons indexed by fixed numbers. Icons 0 and 7 are the two images drawn across the bar
         * at (0, 135), icon 16 is the blinking selection cursor, and the rest are step overlays.
         * 图标
         */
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
         * Only column 2 is read here: the amount deducted from stats[2] when the skill with that
         * row index is used.
         * Six rows of four values. Only column 0 is read, by calcSkillDamage at row quantity, so quantity
         * must be within 0 to 5 whenever a damage number is drawn. For example, row 3 adds 160 to the
         * attack.
         */
        public short[][] skillCosts = {{40, 0, 25, 0}, {50, 0, 30, 0}, {60, 0, 35, 0}, {160, 0, 50, 0},
                {250, 0, 60, 0}, {300, 0, 70, 0}};
        /**
         * Ten rows indexed by a selector. Rows 0, 2 and 8 are empty; the others list index groups
         * in the order single, single, both.
         */
        byte[][][] chapterEnemyTypes = {new byte[0][], {{0}, {1}, {0, 1}}, new byte[0][], {{2}, {3}, {2, 3}},
                {{2}, {3}, {2, 3}}, {{2}, {3}, {2, 3}}, {{2}, {3}, {2, 3}}, {{2}, {3}, {2, 3}}, new byte[0][],
                {{0}, {1}, {0, 1}}};

        public int battleIndex;
        public int subState;
        public int battleState;
        public int[][] offsetTable;
        public int listOffset;
        /**
         * Fills count and entries for enemyCount sprites drawn from one or two types in
         * spriteTypes, loading the sheet for any type not yet cached. strength picks a stats
         * row: 1 gives row 0, 3 gives row 1, 4 to 7 give row 2, 9 gives row 3, and any other value
         * gives strength - 6, so 10 gives row 4 and 15 gives row 9. Every exception is caught
         * and ignored, leaving entries filled only as far as the method got.
         */
        public void setupEnemies(int enemyCount, byte[] spriteTypes, int strength) {
            int[] slots = new int[enemyCount];
            try {
                int statsRow = -1;
                if (strength == 1) {
                    statsRow = 0;
                } else if (strength == 3) {
                    statsRow = 1;
                } else if (strength == 4 || strength == 5 || strength == 6 || strength == 7) {
                    statsRow = 2;
                } else if (strength == 9) {
                    statsRow = 3;
                } else {
                    statsRow = strength - 6;
                }
                count = enemyCount;
                // The shared icon set, resource Sprite0, is loaded once and then kept.
                if (icons == null) {
                    icons = loadImages("/res/Sprite0.rar");
                }

                // Each entry holds the sprite type, the value 1, a slot number, and three stats
                // copied from one enemyStats row.
                entries = new int[enemyCount][6];
                // Slots are spread out by count: one sprite takes slot 2, two take slots 1 and 3,
                // and three take slots 0, 2 and 4. This is the same 0 to 4 range as the five-point
                // coordinate tables. With more than three sprites, the extra entries keep slot 0.
                if (enemyCount == 1) {
                    entries[0][2] = 2;
                } else if (enemyCount == 2) {
                    entries[0][2] = 1;
                    entries[1][2] = 3;
                } else {
                    entries[0][2] = 0;
                    entries[1][2] = 2;
                    entries[2][2] = 4;
                }
                // With a single type, every entry uses that type and the same stats row.
                if (spriteTypes.length == 1) {
                    int sheetNumber = spriteTypes[0] + 1;
                    if (images[spriteTypes[0]] == null) {
                        // Sheet file numbers are the type plus one, because Sprite0 is the icon
                        // set; for example, type 2 loads Sprite3.
                        images[(spriteTypes[0])] = loadImages("/res/Sprite" + sheetNumber + ".rar");
                    }
                    for (int i = 0; i < entries.length; i++) {
                        entries[i][0] = spriteTypes[0];
                        entries[i][1] = (byte) 1;
                        entries[i][3] = enemyStats[statsRow][0];
                        entries[i][4] = enemyStats[statsRow][1];
                        entries[i][5] = enemyStats[statsRow][2];
                    }
                } else {
                    int sheetNumber = spriteTypes[0] + 1;
                    if (images[(spriteTypes[0])] == null) {
                        images[(spriteTypes[0])] = loadImages("/res/Sprite" + sheetNumber + ".rar");
                    }
                    int secondSheetNumber = spriteTypes[1] + 1;
                    if (images[(spriteTypes[1])] == null) {
                        images[(spriteTypes[1])] = loadImages("/res/Sprite" + secondSheetNumber + ".rar");
                    }
                    // With two sprites, the second type is placed first, then the first type.
                    if (enemyCount == 2) {
                        entries[0][0] = spriteTypes[1];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[(statsRow)][0];
                        entries[0][4] = enemyStats[(statsRow)][1];
                        entries[0][5] = enemyStats[(statsRow)][2];
                        entries[1][0] = spriteTypes[0];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                    } else if (statsRow <= 3) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[(statsRow)][0];
                        entries[0][4] = enemyStats[(statsRow)][1];
                        entries[0][5] = enemyStats[(statsRow)][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = enemyStats[(statsRow)][0];
                        entries[2][4] = enemyStats[(statsRow)][1];
                        entries[2][5] = enemyStats[(statsRow)][2];
                    } else if (statsRow == 4) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[1][0];
                        entries[0][4] = enemyStats[1][1];
                        entries[0][5] = enemyStats[1][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = enemyStats[1][0];
                        entries[2][4] = enemyStats[1][1];
                        entries[2][5] = enemyStats[1][2];
                    } else if (statsRow == 5) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[1][0];
                        entries[0][4] = enemyStats[1][1];
                        entries[0][5] = enemyStats[1][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = enemyStats[2][0];
                        entries[2][4] = enemyStats[2][1];
                        entries[2][5] = enemyStats[2][2];
                    } else if (statsRow == 6) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[2][0];
                        entries[0][4] = enemyStats[2][1];
                        entries[0][5] = enemyStats[2][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = enemyStats[2][0];
                        entries[2][4] = enemyStats[2][1];
                        entries[2][5] = enemyStats[2][2];
                    } else if (statsRow == 7) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[3][0];
                        entries[0][4] = enemyStats[3][1];
                        entries[0][5] = enemyStats[3][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = enemyStats[2][0];
                        entries[2][4] = enemyStats[2][1];
                        entries[2][5] = enemyStats[2][2];
                    } else if (statsRow == 8) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[3][0];
                        entries[0][4] = enemyStats[3][1];
                        entries[0][5] = enemyStats[3][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = enemyStats[3][0];
                        entries[2][4] = enemyStats[3][1];
                        entries[2][5] = enemyStats[3][2];
                    } else if (statsRow == 9) {
                        entries[0][0] = spriteTypes[0];
                        entries[0][1] = (byte) 1;
                        entries[0][3] = enemyStats[3][0];
                        entries[0][4] = enemyStats[3][1];
                        entries[0][5] = enemyStats[3][2];
                        entries[1][0] = spriteTypes[1];
                        entries[1][1] = (byte) 1;
                        entries[1][3] = enemyStats[(statsRow)][0];
                        entries[1][4] = enemyStats[(statsRow)][1];
                        entries[1][5] = enemyStats[(statsRow)][2];
                        entries[2][0] = spriteTypes[0];
                        entries[2][1] = (byte) 1;
                        entries[2][3] = enemyStats[3][0];
                        entries[2][4] = enemyStats[3][1];
                        entries[2][5] = enemyStats[3][2];
                    }

                }
            } catch (Exception e) {
            }
        }

        public int battleStep;
        public int battlePhase;
        /**
         * Number of sprites from the last setupEnemies call, equal to entries.length.
         */
        public int count;
        public int[][] entries;

        /**
         * Builds the fixed tables and sets a few inventory entries. images starts with eight empty
         * slots so that sheets load on demand.
         */
        public BattleRenderer() {
            openedChests = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            chestItems = new byte[][]{{0, 8}, {0, 10}, {1, 13}, {0, 11}, {0, 8}, {1, 2}, {1, 17}, {0, 12}, {0, 13}, {0, 14}, {1, 8}, {1, 20}, {1, 21}, {0, 9}, {0, 9}};
            inventory = new byte[3][21][2];
            rewardLabels = new String[4];

            images = new Image[8][];
            inventory[2][0][0] = 0x02;
            inventory[2][1][0] = 0x0;
            inventory[2][1][1] = 0x1;

            inventory[2][2][0] = 0x0a;
            inventory[2][2][1] = 0x1;

            inventory[1][0][0] = 0x01;
            inventory[1][1][0] = 0x0;
            inventory[1][1][1] = 0x5;
        }

        /*
         * Runs the key handling for a role-playing game's menus: the main menu, selling, buying, the
         * battle command menu and a tabbed item and equipment screen. GameCanvas keeps the shared game
         * data in static fields, and the inner BattleRenderer reads and changes them. Each handler
         * switches on pendingKey, changes cursor, selectedAction and quantity, and picks the next screen
         * by writing nextState. Items live in the inventory slot tables. Sales, purchases, item use and
         * equipping change the numbers in stats, with stats[5] acting as the money that is spent and
         * earned.
         */
        /**
         * Rebuilds both tables from scratch. Equipment gets two slots, item 0 and item 10, each
         * with count 1. Potions get one slot of item 0 with count 5. Ids 0 and 10 fall in
         * different equipment groups, so both can be equipped.
         */
        public void resetInventory() {
            inventory = new byte[3][21][2];
            inventory[2][0][0] = 2;
            inventory[2][1][0] = 0;
            inventory[2][1][1] = 1;
            inventory[2][2][0] = 10;
            inventory[2][2][1] = 1;
            inventory[1][0][0] = 1;
            inventory[1][1][0] = 0;
            inventory[1][1][1] = 5;
        }

        public void handleTradeMenuKey() {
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
        public void handleSellKey() {
            switch (pendingKey) {
                case 5:
                case 15:
                    if (quantity != 0) {
                        if (level == 1) {
                            // The money is credited from the full quantity before the slots are
                            // drained, because the loop below reduces quantity as it goes.
                            stats[5] = (short) (stats[5] + quantity * herbStats[ownedItems[cursor][0]][3]);
                            // The sale is taken from every slot of the same id. If a slot holds
                            // enough, only that slot is reduced. Otherwise the slot is emptied and
                            // the rest is taken from later slots. For example, selling 35 from
                            // stacks of 30 and 10 empties the first slot, leaves 5 to take, and
                            // cuts the second to 5.
                            for (int j = 1; j <= inventory[1][0][0]; j++) {
                                if (ownedItems[cursor][0] == inventory[1][j][0]) {
                                    if (inventory[1][j][1] >= quantity) {
                                        inventory[1][j][1] = (byte) (inventory[1][j][1] - quantity);
                                        break;
                                    }
                                    quantity -= inventory[1][j][1];
                                    inventory[1][j][1] = 0;
                                }
                            }
                            // Draining can leave zero-count holes in the middle of the table, so
                            // the slots are packed again and the used count is corrected.
                            compactSlots(1);
                            break;
                        }
                        if (level == 2) {
                            stats[5] = (short) (stats[5] + quantity * equipStats[ownedItems[cursor][0]][3]);
                            for (int j = 1; j <= inventory[2][0][0]; j++) {
                                // equipped pieces (-1) are not sold
                                if (ownedItems[cursor][0] == inventory[2][j][0] && inventory[2][j][1] != -1) {
                                    if (inventory[2][j][1] >= quantity) {
                                        inventory[2][j][1] = (byte) (inventory[2][j][1] - quantity);
                                        break;
                                    }
                                    quantity -= inventory[2][j][1];
                                    inventory[2][j][1] = 0;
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
                if (inventory[type][last][1] != 0) {
                    for (; free < last; free++) {
                        if (inventory[type][free][1] == 0) {
                            inventory[type][free][0] = inventory[type][last][0];
                            inventory[type][free][1] = inventory[type][last][1];
                            break;
                        }
                    }
                    // Once free reaches last, no hole is left below this slot, so last is the used
                    // count. For example, with slot 1 empty and slot 2 filled, slot 2 moves into
                    // slot 1, and at last = 1 the count becomes 1.
                    if (free == last) {
                        inventory[type][0][0] = (byte) last;
                        break;
                    }
                    inventory[type][last][0] = 0;
                    inventory[type][last][1] = 0;
                }
            }
            // The scan only reaches 0 when no slot stayed filled, so the count becomes 0.
            if (last == 0) {
                inventory[type][0][0] = (byte) last;
            }
            // Always runs after packing, whether or not anything moved.
            buildOwnedItems();
        }

        /**
         * Sets battlePhase to one of three kinds of result. It is 10 when stats[1] has dropped to 0
         * or below. Otherwise it is one past the next live entry at or after the old battlePhase, or
         * 11 when no entry from there on is live.
         */
        private void nextActor() {
            if (stats[1] <= 0) {
                battlePhase = 10;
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
            for (slot = battlePhase; slot < count; slot++) {
                if (entries[slot][1] != 0) {
                    battlePhase = slot + 1;
                    battleStep = -1;
                    break;
                }
            }
            // The scan ran off the end without breaking, so no live entry is left.
            if (slot == count) {
                battlePhase = 11;
                battleStep = -1;
            }
        }

        /**
         * Buys quantity units of the highlighted shop row. Potions can be bought in any affordable
         * amount, and equipment one piece at a time.
         */
        public void handleBuyKey() {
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
                                stats[5] = stats[5] - herbStats[cursor][2] * bought;
                                returnState = nextState;
                                messages[0] = "药品栏已满";
                                messages[1] = "请你检察一下";
                                battleStep = -1;
                                nextState = 100;
                            } else {
                                stats[5] = stats[5] - herbStats[cursor][2] * quantity;
                                returnState = nextState;
                                messages[0] = "交易完成";
                                messages[1] = "希望下次再来";
                                battleStep = -1;
                                nextState = 100;
                            }
                        } else if (level == 2) {
                            // Each equipment purchase takes a new slot with count 1, up to 20 used
                            // slots. Pieces never stack.
                            if (inventory[2][0][0] < 20) {
                                inventory[2][0][0] = (byte) (inventory[2][0][0] + 1);
                                inventory[2][inventory[2][0][0]][0] = (byte) cursor;
                                inventory[2][inventory[2][0][0]][1] = 1;
                                stats[5] = stats[5] - equipStats[cursor][2];
                                returnState = nextState;
                                messages[0] = "交易完成";
                                messages[1] = "希望下次再来";
                                battleStep = -1;
                                nextState = 100;
                            } else {
                                returnState = nextState;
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
                        if (quantity * herbStats[cursor][2] > stats[5]) {
                            --quantity;
                        }
                        break;
                    }
                    if (level == 2) {
                        // Equipment quantity is forced to 1, or to 0 when one piece cannot be
                        // afforded.
                        quantity = 1;
                        if (quantity * equipStats[cursor][2] > stats[5]) {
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
            byte used = inventory[1][0][0];

            // First tops up an existing stack of the same id that has not reached 30. A new slot
            // is only taken when no such stack exists.
            for (int slot = 1; slot <= used; ++slot) {
                if (inventory[1][slot][0] == itemId && inventory[1][slot][1] != 30) {
                    inventory[1][slot][1]++;
                    return 1;
                }
            }

            // Table full at 20 used slots.
            if (used != 20) {
                int slot = used + 1;
                inventory[1][0][0] = (byte) slot;
                inventory[1][slot][0] = (byte) itemId;
                inventory[1][slot][1] = 1;
                return 1;
            }
            return 0;
        }

        /**
         * Battle command menu with three levels: the action row (selectedAction -1), then a list
         * (quantity -1), then a target.
         */
        public void handleBattleKey() {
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
                                if (inventory[1][0][0] == 0) {
                                    break;
                                }
                            } else {
                                if (skillCount <= 0) {
                                    break;
                                }
                                if (skillCosts[cursor][2] > stats[2]) {
                                    returnState = nextState;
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
                            // The skill list holds as many rows as the value of skillCount.
                            if (cursor == skillCount) {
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
                            // The cursor stops on the last used slot of the potion table.
                            if (cursor == inventory[1][0][0]) {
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
            // Restarts the nextActor scan from slot 0.
            battlePhase = 0;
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
                        if (tab >= 0 && selectedAction >= 0 && selectedAction <= inventory[tab][0][0]) {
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
                            if (selectedAction >= inventory[tab][0][0]) {
                                selectedAction = inventory[tab][0][0];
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
            inventory[type][cursor][1] = 0;
            removeSlot(type);
        }

        /**
         * Removes a potion slot only once its count is 0. Later slots move down one place, and
         * slot 19 is cleared. The cursor and selection are left alone.
         */
        private void removeInventoryEntry(int slot) {
            if (inventory[1][slot][1] == 0) {
                --inventory[1][0][0];

                for (int next = slot; next < 19; ++next) {
                    inventory[1][next][0] = inventory[1][next + 1][0];
                    inventory[1][next][1] = inventory[1][next + 1][1];
                }

                inventory[1][19][0] = 0;
                inventory[1][19][1] = 0;
            }
        }

        /**
         * Does the same removal for the slot at cursor in either table, and then always returns to
         * the slot list.
         */
        private void removeSlot(int type) {
            if (inventory[type][cursor][1] == 0) {
                --inventory[type][0][0];

                for (int next = cursor; next < 19; ++next) {
                    inventory[type][next][0] = inventory[type][next + 1][0];
                    inventory[type][next][1] = inventory[type][next + 1][1];
                }

                inventory[type][19][0] = 0;
                inventory[type][19][1] = 0;
                // The slot is gone, so the highlight goes back to the first slot. Otherwise it
                // stays on the slot just used.
                selectedAction = 1;
            } else {
                selectedAction = cursor;
            }

            cursor = -1;
        }

        private int equipGroup(int slot) {
            // Ids 10 to 21 form one group and all others a second group. Only one piece per group
            // stays equipped.
            if (inventory[2][slot][0] > 9 && inventory[2][slot][0] < 22) {
                return 1;
            } else {
                return 0;
            }
        }

        // Equips or unequips the selected piece (-1 marks equipped) and recomputes attack and defence.
        private void toggleEquip() {
            if (inventory[2][cursor][1] == -1) {
                inventory[2][cursor][1] = 1;
            } else {
                inventory[2][cursor][1] = -1;
                // Every other piece in the same group is set back to the unequipped count of 1.
                int equipType = this.equipGroup(cursor);

                for (int slot = 1; slot <= inventory[2][0][0]; slot++) {
                    if (this.equipGroup(slot) == equipType && slot != cursor) {
                        inventory[2][slot][1] = 1;
                    }
                }
            }

            // The equipment sums are rebuilt from zero over all slots marked -1, so the result
            // never depends on earlier values.
            stats[3] = 0;
            stats[4] = 0;

            for (int slot = 1; slot <= inventory[2][0][0]; ++slot) {
                if (inventory[2][slot][1] == -1) {
                    stats[3] = (short) (stats[3] + equipStats[inventory[2][slot][0]][0]);
                    stats[4] = (short) (stats[4] + equipStats[inventory[2][slot][0]][1]);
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
            byte itemId = inventory[1][slot][0];
            // A positive stats[1] value is a flat amount. Zero or negative is a percentage of
            // levelStats column 0. For example, a maximum of 200 with -30 gives -(200 * -30) / 100
            // = 60.
            if (herbStats[itemId][0] > 0) {
                stats[1] = (short) (stats[1] + herbStats[itemId][0]);
            } else {
                int amount = -(levelStats[stats[0]][0] * herbStats[itemId][0]) / 100;
                stats[1] = (short) (stats[1] + amount);
            }

            // Here zero counts as flat, unlike the test above, but both branches add 0 for a zero
            // value.
            if (herbStats[itemId][1] >= 0) {
                stats[2] = (short) (stats[2] + herbStats[itemId][1]);
            } else {
                int amount = -(levelStats[stats[0]][1] * herbStats[itemId][1]) / 100;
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

            inventory[1][slot][1]--;
            // Mode 1 removes the emptied slot given by slot and leaves the cursor alone. Any other
            // mode goes through removeSlot, which acts on cursor, so it expects slot to equal
            // cursor.
            if (mode == 1) {
                this.removeInventoryEntry(slot);
            } else {
                this.removeSlot(1);
            }
        }

        /*
         * Saves and restores the player's progress and draws the shop, inn and story screens for a
         * canvas-based RPG. Nearly all state lives in static fields of GameCanvas: the screen state, the
         * shared text lines, the stats array, the graphics context and the item manager. The inner
         * renderer reads and writes these fields directly. Each draw method is meant to run once per
         * frame: it advances the renderer's battleStep and switches nextState when the timer reaches its end
         * value. The shop flow goes from drawTradeMenu to buildOwnedItems, which builds the owned-item list,
         * and then to showSellMenu or drawBuyMenu for the detail views.
         */
        /**
         * A non-static inner class, so its methods can call canvas helpers such as drawBorder and
         * enterChoice through GameCanvas.this.
         */
        // Packs inventories, stats, flags and position into a 139-byte save record.
        public byte[] encodeSave() {
            // Size check: 21*2 + 21*2 bytes of inventory, 10*3 bytes of stats, 17 flags, 1 area
            // byte, 4 position bytes and 3 trailing bytes, which totals 139.
            byte[] data = new byte[139];
            int offset = 0;
            for (int i = 0; i < 21; i++) {
                data[offset] = this.inventory[1][i][0];
                int offset2 = offset + 1;
                data[offset2] = this.inventory[1][i][1];
                offset = offset2 + 1;
            }
            for (int i2 = 0; i2 < 21; i2++) {
                data[offset] = this.inventory[2][i2][0];
                int offset3 = offset + 1;
                data[offset3] = this.inventory[2][i2][1];
                offset = offset3 + 1;
            }
            for (int i3 = 0; i3 < 10; i3++) {
                // Each stat is split into base-100 digits, low first. For example, 12345 becomes
                // 45, 23 and 1. Every digit except the top one stays within 0..99, so it fits a
                // signed byte.
                data[offset] = (byte) (stats[i3] % 100);
                int offset4 = offset + 1;
                data[offset4] = (byte) ((stats[i3] % 10000) / 100);
                int offset5 = offset4 + 1;
                data[offset5] = (byte) (stats[i3] / 10000);
                offset = offset5 + 1;
            }
            for (int i4 = 0; i4 < 17; i4++) {
                data[offset] = this.openedChests[i4];
                offset++;
            }
            data[offset] = chapter;
            int offset6 = offset + 1;
            // Coordinates use two base-100 digits: posX 345 is stored as 45 and 3.
            data[offset6] = (byte) (map.posX % 100);
            int offset7 = offset6 + 1;
            data[offset7] = (byte) (map.posX / 100);
            int offset8 = offset7 + 1;
            data[offset8] = (byte) (map.posY % 100);
            int offset9 = offset8 + 1;
            data[offset9] = (byte) (map.posY / 100);
            int offset10 = offset9 + 1;
            data[offset10] = skillCount;
            int offset11 = offset10 + 1;
            data[offset11] = level;
            int offset12 = offset11 + 1;
            data[offset12] = currentMap;
            return data;
        }

        // Same record layout as encodeSave.
        public byte[] encodeSaveCopy() {
            byte[] data = new byte[139];
            int offset = 0;
            for (int i = 0; i < 21; i++) {
                data[offset] = this.inventory[1][i][0];
                int offset2 = offset + 1;
                data[offset2] = this.inventory[1][i][1];
                offset = offset2 + 1;
            }
            for (int i2 = 0; i2 < 21; i2++) {
                data[offset] = this.inventory[2][i2][0];
                int offset3 = offset + 1;
                data[offset3] = this.inventory[2][i2][1];
                offset = offset3 + 1;
            }
            for (int i3 = 0; i3 < 10; i3++) {
                data[offset] = (byte) (stats[i3] % 100);
                int offset4 = offset + 1;
                data[offset4] = (byte) ((stats[i3] % 10000) / 100);
                int offset5 = offset4 + 1;
                data[offset5] = (byte) (stats[i3] / 10000);
                offset = offset5 + 1;
            }
            for (int i4 = 0; i4 < 17; i4++) {
                data[offset] = this.openedChests[i4];
                offset++;
            }
            data[offset] = chapter;
            int offset6 = offset + 1;
            data[offset6] = (byte) (map.posX % 100);
            int offset7 = offset6 + 1;
            data[offset7] = (byte) (map.posX / 100);
            int offset8 = offset7 + 1;
            data[offset8] = (byte) (map.posY % 100);
            int offset9 = offset8 + 1;
            data[offset9] = (byte) (map.posY / 100);
            int offset10 = offset9 + 1;
            data[offset10] = skillCount;
            int offset11 = offset10 + 1;
            data[offset11] = level;
            int offset12 = offset11 + 1;
            data[offset12] = currentMap;
            return data;
        }

        // Unpacks a record written by encodeSave; numbers are stored as base-100 digits.
        public void loadSave(byte[] data) {
            int offset = 0;
            for (int i = 0; i < 21; i++) {
                this.inventory[1][i][0] = data[offset];
                int offset2 = offset + 1;
                this.inventory[1][i][1] = data[offset2];
                offset = offset2 + 1;
            }
            for (int i2 = 0; i2 < 21; i2++) {
                this.inventory[2][i2][0] = data[offset];
                int offset3 = offset + 1;
                this.inventory[2][i2][1] = data[offset3];
                offset = offset3 + 1;
            }
            for (int i3 = 0; i3 < 10; i3++) {
                // Rebuilds each stat from its three digits: 45 + 23*100 + 1*10000 gives 12345.
                // Java's % keeps the sign, so a negative value such as -5, stored as -5, 0, 0,
                // also comes back unchanged.
                stats[i3] = data[offset] + (data[offset + 1] * 100) + (data[offset + 2] * 10000);
                offset += 3;
            }
            for (int i4 = 0; i4 < 17; i4++) {
                this.openedChests[i4] = data[offset];
                offset++;
            }
            chapter = data[offset];
            int offset4 = offset + 1;
            // The coordinate goes to startX, not straight back to map.posX. Bytes 45 and 3 give 45
            // + 300 = 345.
            startX = (short) (data[offset4] + (data[offset4 + 1] * 100));
            int offset5 = offset4 + 1 + 1;
            startY = (short) (data[offset5] + (data[offset5 + 1] * 100));
            int offset6 = offset5 + 1 + 1;
            skillCount = data[offset6];
            int offset7 = offset6 + 1;
            level = data[offset7];
            int offset8 = offset7 + 1;
            currentMap = data[offset8];
            // With stats[9] above 13 in area 7, the load forces stats[9] to 16 and hands control
            // to enterChoice(3, 16). It returns early, so the item manager reset, the position and
            // the nextState change below are skipped.
            if (stats[9] > 13 && chapter == 7) {
                stats[9] = 16;
                enterChoice(3, 16);
                return;
            }
            // On the normal path the item manager is reset and its phase cleared before the saved
            // start position is applied. The screen then switches to state 10 with the animation
            // counter restarted.
            map.reset();
            ItemManager.currentStage = 0;
            map.setPosition(startX, startY);
            nextState = 10;
            frameCounter = 0;
        }

        /**
         * Draws a 48x64 option panel and a 44-pixel message strip along the bottom, each with a
         * border, then draws the labels in the text colour and repaints the selected one in the
         * highlight colour.
         */
        public void drawTradeMenu() {
            graphics.setColor(colorBackground);
            graphics.fillRect(88, 64, 48, 64);
            graphics.fillRect(0, screenHeight - 44, 176, 44);
            drawBorder(88, 64, 48, 64);
            drawBorder(0, screenHeight - 44, 176, 44);
            graphics.setColor(colorText);
            // Shop type 2 and every type other than 3 get three options at y 86, 106 and 126. Type
            // 3 gets two options at y 94 and 118. Each type has its own two-line message.
            if (level == 2) {
                graphics.drawString("\u4e70\u5165", 112, 86, anchorRight);
                graphics.drawString("\u5356\u51fa", 112, 106, anchorRight);
                graphics.drawString("\u53d6\u6d88", 112, 126, anchorRight);
                graphics.drawString("\u5ba2\u5b98\u672c\u5e97\u53ef\u4ee5\u4e70\u5356", 36, screenHeight - 42, anchorTop);
                graphics.drawString("\u88c5\u5907\uff0c\u4f60\u8981\u5417\uff1f", 36, screenHeight - 22, anchorTop);
            } else if (level == 3) {
                graphics.drawString("\u4f4f\u5bbf", 112, 94, anchorRight);
                graphics.drawString("\u53d6\u6d88", 112, 118, anchorRight);
                graphics.drawString("\u5ba2\u5b98\u8981\u4f4f\u5bbf\u5417\uff1f", 36, screenHeight - 42, anchorTop);
                graphics.drawString("\u6bcf\u665a100\u6587\u94f6", 36, screenHeight - 22, anchorTop);
            } else {
                graphics.drawString("\u4e70\u5165", 112, 86, anchorRight);
                graphics.drawString("\u5356\u51fa", 112, 106, anchorRight);
                graphics.drawString("\u53d6\u6d88", 112, 126, anchorRight);
                graphics.drawString("\u5ba2\u5b98\u8fd9\u53ef\u4ee5\u4e70\u5356\u4e0a", 36, screenHeight - 42, anchorTop);
                graphics.drawString("\u597d\u7684\u836f\u6750.\u4f60\u8981\u5417\uff1f", 36, screenHeight - 22, anchorTop);
            }
            // The same portrait image, portraitImages[8], is drawn beside the message for every shop type.
            graphics.drawImage(portraitImages[8], 4, screenHeight - 38, anchorTop);
            graphics.setColor(highlightColor);
            // Redraw the selected entry in the highlight colour
            if (level == 2 || level == 1) {
                if (this.cursor == 0) {
                    graphics.drawString("\u4e70\u5165", 112, 86, anchorRight);
                    return;
                } else if (this.cursor == 1) {
                    graphics.drawString("\u5356\u51fa", 112, 106, anchorRight);
                    return;
                } else if (this.cursor == 2) {
                    graphics.drawString("\u53d6\u6d88", 112, 126, anchorRight);
                    return;
                } else {
                    return;
                }
            }
            // The inn has only two rows, so any cursor other than 0 highlights the second row.
            if (level == 3) {
                if (this.cursor == 0) {
                    graphics.drawString("\u4f4f\u5bbf", 112, 94, anchorRight);
                } else {
                    graphics.drawString("\u53d6\u6d88", 112, 118, anchorRight);
                }
            }
        }

        private void drawBuyMenu() {
            if (level == 1) {
                // Previews the balance after the purchase using column 2 of the price table as the
                // unit price. For example, a balance of 500, quantity 3 and price 40 shows 380.
                // Other shop types draw nothing here.
                drawMessage("\u4e70\u5165", "\u4f59\u989d\uff1a" + (stats[5] - (this.quantity * herbStats[this.cursor][2])));
                // The second argument sets how many trailing table rows drawItemList leaves out of
                // the list: 7 for herbs and 4 for equipment.
                drawItemList(herbNames, 7);
            } else if (level == 2) {
                drawMessage("\u4e70\u5165", "\u4f59\u989d\uff1a" + (stats[5] - (this.quantity * equipStats[this.cursor][2])));
                drawItemList(equipNames, 4);
            }
        }

        /**
         * The setup block runs when the incremented timer equals 0, so the caller must set
         * battleStep to -1 first. The screen then lasts 13 frames before moving on at 12.
         */
        public void drawInnResult() {
            this.battleStep++;
            if (this.battleStep == 0) {
                // A stay costs 100 from stats[5]. With a balance of 150 the stay goes ahead and
                // leaves 50, while 99 takes the refusal branch and nothing is deducted.
                if (stats[5] >= 100) {
                    // The current animation counter decides which of the two sleep lines appears,
                    // so the choice depends on the frame when the stay starts.
                    int n = frameCounter % 4;
                    returnState = 1;
                    stats[5] = stats[5] - 100;
                    // Refills stats[1] and stats[2] to the first two columns of the levelStats row
                    // chosen by stats[0].
                    stats[1] = levelStats[stats[0]][0];
                    stats[2] = levelStats[stats[0]][1];
                    if (n == 0) {
                        messages[0] = "Z z Z z Z z";
                        messages[1] = "\u9ad8\u5c0f\u59d0\u6211\u6765\u6551\u4f60\u4e86";
                    } else {
                        messages[0] = "Z z Z z Z z";
                        messages[1] = "\u6211\u56f0\u6b7b\u4e86\u3002\u8fd9\u56de\u597d\u591a\u4e86";
                    }
                } else {
                    returnState = 2;
                    messages[0] = "\u6ca1\u94b1\u4e5f\u60f3\u6765\u4f4f\u5bbf";
                    messages[1] = "\u6eda\u4e00\u8fb9\u53bb\uff01\u7a77\u9b3c";
                }
            }
            graphics.setColor(colorBackground);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(colorText);
            graphics.drawString(messages[0], 36, screenHeight - 36, anchorTop);
            graphics.drawString(messages[1], 36, screenHeight - 20, anchorTop);
            // The value written to returnState above chooses the portrait: portraitImages[0] after a paid
            // stay and portraitImages[8] after a refusal.
            if (returnState == 1) {
                graphics.drawImage(portraitImages[0], 4, screenHeight - 36, anchorTop);
            } else {
                graphics.drawImage(portraitImages[8], 4, screenHeight - 36, anchorTop);
            }
            if (this.battleStep == 12) {
                // After the inn result the screen always goes to state 11, whichever branch ran.
                nextState = 11;
            }
        }

        /**
         * Clears the screen, draws both shared lines in white with a black outline, and returns to
         * returnState on the 12th increment. Starting from 0, that is 12 frames.
         */
        public void drawFadeInText() {
            this.battleStep++;
            graphics.setColor(colorBackground);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawOutlinedText(messages[0], 88, 58, 0, 16777215, anchorRight);
            drawOutlinedText(messages[1], 88, 88, 0, 16777215, anchorRight);
            if (this.battleStep == 12) {
                nextState = returnState;
            }
        }

        /**
         * Same as drawFadeInText but without clearing, so the lines are drawn over whatever the
         * frame already shows.
         */
        public void drawFadeOutText() {
            this.battleStep++;
            drawOutlinedText(messages[0], 88, 58, 0, 16777215, anchorRight);
            drawOutlinedText(messages[1], 88, 88, 0, 16777215, anchorRight);
            if (this.battleStep == 12) {
                nextState = returnState;
            }
        }

        /**
         * Runs three phases off one counter: frames 1 to 11 show the growing-tile transition,
         * frames 12 to 50 type out the story, and frames after 51 show a closing pair of lines. At
         * exactly 51 no branch matches and nothing is drawn.
         */
        public void drawStoryText() {
            this.battleStep++;
            if (this.battleStep < 12) {
                drawTransitionTiles(this.battleStep);
            } else if (this.battleStep >= 12 && this.battleStep <= 50) {
                if (this.battleStep == 12) {
                    // The text is wrapped only once, on the first text frame, at 160 pixels wide.
                    // Later frames reuse textLines.
                    textLines = wrapTextEven("\u5c0f\u59d0\u6839\u672c\u5c31\u4e0d\u8ba4\u8bc6\u4ed6\u4e86\uff0c\u8fd9\u662f\u600e\u4e48\u56de\u4e8b\u5462\uff1f\u56de\u4e86\u9ad8\u8001\u5e84\uff0c\u5458\u5916\u9ad8\u9ad8\u5174\u5174\u7684\u53eb\u5973\u513f\uff0c\u53ef\u662f\u5973\u513f\u4e5f\u4e0d\u8ba4\u8bc6\u4ed6\u4e86\uff0c\u5927\u592b\u8bf4\u8fd9\u662f\u56e0\u4e3a\u523a\u6fc0\u8fc7\u5ea6\u5bfc\u81f4\u7684\u77ed\u6682\u5931\u5fc6\u73b0\u8c61\uff0c\u7a76\u7adf\u8be5\u5982\u4f55\u5e2e\u52a9\u5c0f\u59d0\u6062\u590d\u5462\uff1f", 160);
                }
                graphics.setColor(0);
                // The fill uses a fixed 176x208 rectangle instead of the screen-size fields.
                graphics.fillRect(0, 0, 176, 208);
                // Typewriter effect: two more characters become visible each frame
                int n = (renderer.battleStep << 1) - 24;
                graphics.setColor(16777215);
                for (int i = 0; i < textLines.length && n > 0; i++) {
                    if (textLines[i].length() >= n) {
                        graphics.drawString(textLines[i].substring(0, n), 6, 48 + (i * 18), anchor);
                        return;
                    } else {
                        n -= textLines[i].length();
                        graphics.drawString(textLines[i], 6, 48 + (i * 18), anchor);
                    }
                }
            } else if (this.battleStep > 51) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                drawOutlinedText("\u6b32\u77e5\u540e\u4e8b\u5982\u4f55", 88, 58, 0, 16777215, anchorRight);
                drawOutlinedText("\u8bf7\u4e0b\u8f7d\u661f\u5149\u707f\u70c2\u732a\u516b\u6212\u4e8c", 88, 88, 0, 16777215, anchorRight);
            }
        }

        /**
         * Draws a grid of black squares whose side is 4 times the step, each centred in a 16-pixel
         * cell. The squares grow as drawStoryText feeds steps 1 to 11. From step 4 onward (side
         * 16) they touch and cover the screen.
         */
        public void drawTransitionTiles(int offset) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            int side = offset << 2;
            // Uses one extra column and row so that the partial cell at the right and bottom edges
            // is covered as well: 176>>4 gives 11, so 12 columns are drawn, and 204>>4 gives 12,
            // so 13 rows are drawn.
            int columns = (screenWidth >> 4) + 1;
            int rows = (screenHeight >> 4) + 1;
            for (int i = 0; i < rows; i++) {
                // Subtracting half the side keeps each square centred on 8 + 16*i, so the squares
                // grow outward from the cell centres.
                int y = 8 + (i << 4) - (side >> 1);
                for (int i2 = 0; i2 < columns; i2++) {
                    graphics.fillRect(8 + (i2 << 4) - (side >> 1), y, side, side);
                }
            }
        }

        // Groups owned items by type into {type, count} pairs.
        private void buildOwnedItems() {
            // Only shop types 1 and 2 build a list. Any other type leaves ownedItems as it was but
            // still resets the cursor and quantity below.
            if (level == 2) {
                int[] counts = new int[equipNames.length];
                // Equipment entries count one each and skip those whose amount is -1. Each stored
                // type must be below the length of equipNames.
                for (int i = 1; i <= this.inventory[2][0][0]; i++) {
                    if (this.inventory[2][i][1] != -1) {
                        counts[this.inventory[2][i][0]]++;
                    }
                }
                int types = 0;
                for (int i2 = 0; i2 < counts.length; i2++) {
                    if (counts[i2] != 0) {
                        types++;
                    }
                }
                // A second pass sizes the result to the non-zero types and fills it in ascending
                // type order. Entries (2,3), (0,1) and (2,1) therefore become {{0,1},{2,4}}.
                this.ownedItems = new int[types][2];
                int row = 0;
                for (int type = 0; type < counts.length; type++) {
                    if (counts[type] != 0) {
                        this.ownedItems[row][0] = type;
                        this.ownedItems[row][1] = counts[type];
                        row++;
                    }
                }
            } else if (level == 1) {
                int[] counts = new int[herbNames.length];
                // Herb entries add their amounts, so repeated types merge. For example, entries
                // (2,3), (0,1) and (2,1) give a count of 1 for type 0 and 4 for type 2.
                for (int j = 1; j <= this.inventory[1][0][0]; j++) {
                    counts[this.inventory[1][j][0]] += this.inventory[1][j][1];
                }
                int types = 0;
                for (int k = 0; k < counts.length; k++) {
                    if (counts[k] != 0) {
                        types++;
                    }
                }
                this.ownedItems = new int[types][2];
                int row = 0;
                for (int type = 0; type < counts.length; type++) {
                    if (counts[type] != 0) {
                        this.ownedItems[row][0] = type;
                        this.ownedItems[row][1] = counts[type];
                        row++;
                    }
                }
            }
            // Resetting here keeps the cursor inside the new, possibly shorter, list.
            this.cursor = 0;
            this.quantity = 0;
        }

        /**
         * Needs ownedItems from buildOwnedItems. The selling price is column 3 of the price table for
         * the type at ownedItems[cursor], added to the balance preview.
         */
        private void showSellMenu() {
            if (level == 1) {
                if (this.ownedItems.length > 0) {
                    drawMessage("\u5356\u51fa", "\u4f59\u989d\uff1a" + (stats[5] + (this.quantity * herbStats[this.ownedItems[this.cursor][0]][3])));
                    drawHerbSellList();
                    return;
                }
                // With nothing owned, a single placeholder label is shown in the list area and the
                // balance is shown unchanged.
                graphics.drawString("\u65e0", 128, 30, anchorRight);
                drawMessage("\u5356\u51fa", "\u4f59\u989d\uff1a" + stats[5]);
            } else if (level == 2) {
                if (this.ownedItems.length > 0) {
                    drawMessage("\u5356\u51fa", "\u4f59\u989d\uff1a" + (stats[5] + (this.quantity * equipStats[this.ownedItems[this.cursor][0]][3])));
                    drawEquipSellList();
                    return;
                }
                graphics.drawString("\u65e0", 128, 30, anchorRight);
                drawMessage("\u5356\u51fa", "\u4f59\u989d\uff1a" + stats[5]);
            }
        }

        /**
         * In the buy view the cursor indexes the item table directly. Row 0 of each entry is its
         * name and the remaining rows are description lines drawn at y = 20*i - 8, followed by the
         * unit price from column 2.
         */
        private void drawItemList(String[][] names, int length) {
            int rowCount = names[this.cursor].length;
            graphics.setColor(colorText);
            for (int i = 1; i < rowCount; i++) {
                graphics.drawString(names[this.cursor][i], 15, (i * 20) - 8, anchorTop);
            }
            if (level == 1) {
                graphics.drawString("\u5356\u4ef7\uff1a" + herbStats[this.cursor][2], 15, (rowCount * 20) - 8, anchorTop);
            } else {
                graphics.drawString("\u5356\u4ef7\uff1a" + equipStats[this.cursor][2], 15, (rowCount * 20) - 8, anchorTop);
            }
            // The last 'length' entries of the table are not for sale
            for (int i2 = this.cursor; i2 < names.length - length && i2 - this.cursor < 8; i2++) {
                // Lists at most 8 names starting at the cursor, 20 pixels apart from y 32.
                graphics.drawString(names[i2][0], 136, ((i2 - this.cursor) * 20) + 32, anchorRight);
            }
            graphics.setColor(highlightColor);
            // The cursor row always sits at the top of the list and is repainted in the highlight
            // colour.
            graphics.drawString(names[this.cursor][0], 136, 32, anchorRight);
        }

        /**
         * In the sell view the cursor indexes ownedItems, and each row's type selects the
         * equipNames text and the column-3 price from equipStats.
         */
        private void drawEquipSellList() {
            graphics.setColor(colorText);
            int length = equipNames[this.ownedItems[this.cursor][0]].length;
            for (int i = 1; i < length; i++) {
                graphics.drawString(equipNames[this.ownedItems[this.cursor][0]][i], 12, (i * 20) - 8, anchorTop);
            }
            graphics.drawString("\u5356\u4ef7:" + equipStats[this.ownedItems[this.cursor][0]][3], 12, (length * 20) - 8, anchorTop);
            // Lists up to 7 following owned types from cursor+1 at y 50 onward. The current type
            // is drawn at y 30 in the highlight colour afterwards.
            for (int i2 = this.cursor + 1; i2 < this.ownedItems.length && i2 - this.cursor < 8; i2++) {
                graphics.drawString(equipNames[this.ownedItems[i2][0]][0], 136, ((i2 - this.cursor) * 20) + 30, anchorRight);
            }
            graphics.setColor(highlightColor);
            int n = this.ownedItems[this.cursor][1] - this.quantity;
            graphics.drawString(equipNames[this.ownedItems[this.cursor][0]][0], 136, 30, anchorRight);
        }

        /**
         * The herb counterpart of drawEquipSellList: it reads herbNames and column 3 of herbStats
         * for the type at ownedItems[cursor].
         */
        private void drawHerbSellList() {
            int length = herbNames[this.ownedItems[this.cursor][0]].length;
            graphics.setColor(colorText);
            for (int i = 1; i < length; i++) {
                graphics.drawString(herbNames[this.ownedItems[this.cursor][0]][i], 12, (i * 20) - 8, anchorTop);
            }
            graphics.drawString("\u5356\u4ef7\uff1a" + herbStats[this.ownedItems[this.cursor][0]][3], 12, (length * 20) - 8, anchorTop);
            // Lists up to 7 following owned herb types below the current one.
            for (int i2 = this.cursor + 1; i2 < this.ownedItems.length && i2 - this.cursor < 8; i2++) {
                graphics.drawString(herbNames[this.ownedItems[i2][0]][0], 136, ((i2 - this.cursor) * 20) + 30, anchorRight);
            }
            graphics.setColor(highlightColor);
            // Repaints the current herb name at the top of the list in the highlight colour.
            graphics.drawString(herbNames[this.ownedItems[this.cursor][0]][0], 136, 30, anchorRight);
        }

        /*
         * Draws a role-playing game's menu and battle screens on a MIDP Canvas, using game state held in
         * static fields. The player's numbers live in the shared stats array and are read against the
         * per-level table levelStats. The inner BattleRenderer draws the status, herb and equipment tabs,
         * the battle HP and MP bars and floating damage numbers. It also counts battle frames in
         * battleStep, which drives level-up checks and scripted text. Every drawing call goes through the
         * static graphics field, so that field and borderTiles must be set before any draw method runs.
         */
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
        public void drawStatusScreen() {
            drawTabs();
            if (tab == 0) { //状态界面绘制
                // The level index starts at 0, so index 0 is shown as level 1.
                int level = stats[0] + 1;
                graphics.drawString("等级：" + level, 48, 36, anchorTop);
                graphics.drawString("生命：" + stats[1] + "/" + levelStats[stats[0]][0], 48, 56, anchorTop);
                graphics.drawString("灵力：" + stats[2] + "/" + levelStats[stats[0]][1], 48, 76, anchorTop);
                graphics.drawString("攻击：" + levelStats[stats[0]][2] + " +" + stats[3], 16, 110, anchorTop);
                graphics.drawString("防御：" + levelStats[stats[0]][3] + " +" + stats[4], 16, 130, anchorTop);
                graphics.drawString("金钱：" + stats[5], 16, 150, anchorTop);
                // A threshold of 32500 marks the last level; the required experience is shown as
                // stars instead of a number.
                if (levelStats[stats[0]][4] != 32500) {
                    graphics.drawString("经验：" + stats[6] + "/" + levelStats[stats[0]][4], 16, 170, anchorTop);
                } else {
                    graphics.drawString("经验：" + stats[6] + "/*****", 16, 170, anchorTop);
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
                    graphics.drawString("服用", 100, 124, anchorTop);
                    graphics.drawString("丢弃", 100, 144, anchorTop);
                    graphics.drawString("放弃", 100, 164, anchorTop);

                    graphics.setColor(highlightColor);
                    // selectedAction 1 highlights the first choice and 2 the second; any other
                    // value highlights 放弃.
                    if (selectedAction == 1) {
                        graphics.drawString("服用", 100, 124, anchorTop);
                    } else if (selectedAction == 2) {
                        graphics.drawString("丢弃", 100, 144, anchorTop);
                    } else {
                        graphics.drawString("放弃", 100, 164, anchorTop);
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
                    if (inventory[2][cursor][1] == 1) {
                        graphics.drawString("装置", 100, 124, anchorTop);
                        graphics.drawString("丢弃", 100, 144, anchorTop);
                        graphics.drawString("放弃", 100, 164, anchorTop);

                        graphics.setColor(highlightColor);
                        if (selectedAction == 1) {
                            graphics.drawString("装置", 100, 124, anchorTop);
                        } else if (selectedAction == 2) {
                            graphics.drawString("丢弃", 100, 144, anchorTop);
                        } else {
                            graphics.drawString("放弃", 100, 164, anchorTop);
                        }
                    } else {
                        graphics.drawString("载下", 100, 124, anchorTop);
                        graphics.drawString("丢弃", 100, 144, anchorTop);
                        graphics.drawString("放弃", 100, 164, anchorTop);

                        graphics.setColor(highlightColor);
                        if (selectedAction == 1) {
                            graphics.drawString("载下", 100, 124, anchorTop);
                        } else if (selectedAction == 2) {
                            graphics.drawString("丢弃", 100, 144, anchorTop);
                        } else {
                            graphics.drawString("放弃", 100, 164, anchorTop);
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
                if ((index + i) < 21 && inventory[2][index + i][1] != 0) {
                    graphics.drawString(equipNames[inventory[2][index + i][0]][0], 16, 110 + i * 20, anchorTop);
                    if (inventory[2][index + i][1] == 1) {
                        graphics.drawString("  未装备", 90, 110 + i * 20, anchorTop);
                    } else {
                        graphics.drawString(" 已装备", 90, 110 + i * 20, anchorTop);
                    }
                }
            }
            // This reads slot index directly, so index must be 0 to 20. The description lines come
            // from equipNames[id][1..] at y = 16 + 20·j, and the first row is redrawn in the
            // highlight color.
            if (inventory[2][index][1] != 0) {
                byte id = inventory[2][index][0];
                for (int j = 1; j < equipNames[id].length; j++) {
                    graphics.drawString(equipNames[id][j], 48, 16 + j * 20, anchorTop);
                }
                graphics.setColor(highlightColor);
                graphics.drawString(equipNames[id][0], 16, 110, anchorTop);
                if (inventory[2][index][1] == 1) {
                    graphics.drawString("  未装备", 90, 110, anchorTop);
                } else {
                    graphics.drawString(" 已装备", 90, 110, anchorTop);
                }
            }
        }

        // 绘制药品
        private void drawItems(int index) {
            // Same layout as drawEquipment, but the second column shows the stored count followed
            // by 个.
            for (int i = 0; i < 4; i++) {
                if ((index + i) < 21 && inventory[1][index + i][1] != 0) {
                    graphics.drawString(herbNames[inventory[1][index + i][0]][0], 16, 110 + i * 20, anchorTop);
                    graphics.drawString(inventory[1][index + i][1] + "个", 90, 110 + i * 20, anchorTop);
                }
            }
            // Repeats the first row in highlightColor and lists herbNames[id][1..] as description
            // lines.
            if (inventory[1][index][1] != 0) {
                byte id = inventory[1][index][0];
                for (int j = 1; j < herbNames[id].length; j++) {
                    graphics.drawString(herbNames[id][j], 48, 16 + j * 20, anchorTop);
                }
                graphics.setColor(highlightColor);
                graphics.drawString(herbNames[id][0], 16, 110, anchorTop);
                graphics.drawString(inventory[1][index][1] + "个", 90, 110, anchorTop);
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
                graphics.drawImage(borderTiles[1], x << 3, 104, anchorTop);
            }
            //绘制标签线段
            graphics.drawImage(borderTiles[7], 0, 28, anchorTop);
            graphics.drawImage(borderTiles[0], 0, 32, anchorTop);
            graphics.drawImage(borderTiles[5], 56, 28, anchorTop);
            //绘制当前标签
            graphics.setColor(colorBackground);
            // Covers the frame edge under the current tab so it appears joined to the panel below.
            graphics.fillRect(10, 20, 46, 20);

            String[] tabLabels = {"状态", "药品", "装配"};

            graphics.setColor(highlightColor);
            graphics.drawString(tabLabels[tab], 30, 6, Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(colorText);
            //绘制 另外两个标签
            for (int m = 1; m < 3; m++) {
                // Rotates the other labels into the remaining slots. For tab 2, m = 1 draws 状态 at
                // x 86 and m = 2 draws 药品 at x 142.
                graphics.drawString(tabLabels[(tab + m) % 3], 30 + m * 56, 6, Graphics.HCENTER | Graphics.TOP);
            }
            // images must be non-null with at least one element by the time a tab page is painted.
            graphics.drawImage(portraitImages[0], 8, 64, Graphics.TOP | Graphics.LEFT);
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
                graphics.drawImage(borderTiles[1], x << 3, 176, anchorTop);
                graphics.drawImage(borderTiles[6], x << 3, 200, anchorTop);
                graphics.drawImage(borderTiles[1], x << 3, 0, anchorTop);
                graphics.drawImage(borderTiles[6], x << 3, 32, anchorTop);
            }

            // 功能按钮
            graphics.setColor(colorText);
            for (int i = 0; i < 4; i++) {
                graphics.drawString(actionNames[i], i * 44 + 22, 204, textAnchor);
            }

            // 生命和魔法
            graphics.drawString("生命", 1, 1, anchorTop);
            graphics.drawString("魔法", 1, 19, anchorTop);
            graphics.drawString(stats[1] + "/" + levelStats[stats[0]][0], 123, 1, anchorTop);
            graphics.drawString(stats[2] + "/" + levelStats[stats[0]][1], 123, 19, anchorTop);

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
            // battleId 11 hands off to prepareText(31) and skips the defeat message and its
            // countdown.
            if (battleId == 11) {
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

        public void checkLevelUp() {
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

                  // rewardLabels[0] holds the second line of the level-up message drawn just below.
                  rewardLabels[0] = "猪八戒等级提升一级";
                  drawOutlinedText("越打越来精神了", 88, 58, 0, 0xffffff, textAnchor);
                  drawOutlinedText(rewardLabels[0], 88, 88, 0, 0xffffff, textAnchor);
                  // Maps level index to skillCount: 0–1 gives 0, 2–4 gives 1, 5–6 gives 2, 7–8
                  // gives 3, 9 gives 4, 10 gives 5, and higher gives 6.
                  if (stats[0] <= 1) {
                      skillCount = 0;
                  } else if (stats[0] <= 4) {
                      skillCount = 1;
                  } else if (stats[0] <= 6) {
                      skillCount = 2;
                  } else if (stats[0] <= 8) {
                      skillCount = 3;
                  } else if (stats[0] <= 9) {
                      skillCount = 4;
                  } else if (stats[0] <= 10) {
                      skillCount = 5;
                  } else {
                      skillCount = 6;
                  }

              }
              else{
                  // With no level-up due, battleId 7, 8, 9, 10, 12 and 13 each choose the
                  // prepareText argument.
                  switch (battleId) {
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
                          // Any other battleId is cleared to -1 and nextState is set to 11.
                          battleId = -1;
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
                            positions[entries[i][2]][1], anchorRight);
                }
            }
        }

        /*
         * Runs one frame of a turn-based battle screen drawn on an MIDP Canvas. The outer class holds
         * static state shared by the whole game: the Graphics target, screen size, the stats array and the
         * state codes read by code outside the battle. The inner BattleRenderer keeps the unit table and
         * the phase code. Each advanceBattle call advances a frame counter, then dispatches on that phase code
         * to the idle stage, a unit's animation, the flee or victory screens, or the reward step. It ends
         * by drawing the status bars. Animations change stats only on their final frame, where the damage
         * is added to stats[1] and nextActor is called.
         */
        /**
         * Inner class, so it reaches the outer static fields directly. Its state machine is driven
         * entirely by battlePhase and battleStep.
         */
   // Advances the battle by one frame; battlePhase selects the current phase.
   public void advanceBattle() {
      // The increment comes first. Every branch below therefore compares the already-advanced
      // value: the phase-12 and phase-14 screens end exactly on the frame where it reaches 12.
      ++this.battleStep;
      if(this.battlePhase == 0) {
         this.drawUnits();
      } else if(this.battlePhase < 10) {
         // Phases 1–9 map to entries rows 0–8. battlePhase 3, for example, animates row 2, so count
         // must exceed battlePhase−1.
         this.runActionFrame();
      } else if(this.battlePhase == 10) {
         // This branch does no drawing of its own beyond the status bars at the end. Leaving the
         // battle is left to whatever reads nextState 25.
         nextState = 25;
      } else if(this.battlePhase == 11) {
         // battlePhase is cleared to 0 before nextActor runs. The check on the next condition can
         // only see 11 if nextActor itself sets it back, which is how a win is signalled here.
         this.battlePhase = 0;
         nextActor();
         // Still 11 after the update: the battle was won, hand out the rewards.
         if(this.battlePhase == 11) {
            // Switching to 14 here means the next frame shows the victory screen instead of
            // re-running this reward step. Without it the rewards would be added again every
            // frame.
            this.battlePhase = 14;
            switch(battleId) {
            // Tier 1 rewards by chapter: 1 → 20 money and 30 experience, 3 → 35/60, 9 → 70/120,
            // any other chapter → 50/90.
            case 1:
            case 2:
               if(chapter == 1) {
                  this.rewardLabels[0] = "得到金钱20";
                  this.rewardLabels[1] = "经验增加30";
                  stats[5] += 20;
                  stats[6] += 30;
               } else if(chapter == 3) {
                  this.rewardLabels[0] = "得到金钱35";
                  this.rewardLabels[1] = "经验增加60";
                  stats[5] += 35;
                  stats[6] += 60;
               } else if(chapter == 9) {
                  this.rewardLabels[0] = "得到金钱70";
                  this.rewardLabels[1] = "经验增加120";
                  stats[5] += 70;
                  stats[6] += 120;
               } else {
                  this.rewardLabels[0] = "得到金钱50";
                  this.rewardLabels[1] = "经验增加90";
                  stats[5] += 50;
                  stats[6] += 90;
               }
               break;
            // Tier 2 doubles tier 1 in every chapter. For example, chapter 3 goes from 35/60 to
            // 70/120.
            case 3:
            case 4:
            case 5:
               if(chapter == 1) {
                  this.rewardLabels[0] = "得到金钱40";
                  this.rewardLabels[1] = "经验增加60";
                  stats[5] += 40;
                  stats[6] += 60;
               } else if(chapter == 3) {
                  this.rewardLabels[0] = "得到金钱70";
                  this.rewardLabels[1] = "经验增加120";
                  stats[5] += 70;
                  stats[6] += 120;
               } else if(chapter == 9) {
                  this.rewardLabels[0] = "得到金钱140";
                  this.rewardLabels[1] = "经验增加240";
                  stats[5] += 140;
                  stats[6] += 240;
               } else {
                  this.rewardLabels[0] = "得到金钱100";
                  this.rewardLabels[1] = "经验增加180";
                  stats[5] += 100;
                  stats[6] += 180;
               }
               break;
            // Tier 3 triples tier 1. For example, the default chapter goes from 50/90 to 150/270.
            case 6:
               if(chapter == 1) {
                  this.rewardLabels[0] = "得到金钱60";
                  this.rewardLabels[1] = "经验增加90";
                  stats[5] += 60;
                  stats[6] += 90;
               } else if(chapter == 3) {
                  this.rewardLabels[0] = "得到金钱105";
                  this.rewardLabels[1] = "经验增加180";
                  stats[5] += 105;
                  stats[6] += 180;
               } else if(chapter == 9) {
                  this.rewardLabels[0] = "得到金钱210";
                  this.rewardLabels[1] = "经验增加360";
                  stats[5] += 210;
                  stats[6] += 360;
               } else {
                  this.rewardLabels[0] = "得到金钱150";
                  this.rewardLabels[1] = "经验增加270";
                  stats[5] += 150;
                  stats[6] += 270;
               }
               break;
            // Cases 7 to 13 ignore chapter, give fixed amounts and set stats[9] to a fixed value
            // (8, 9, 10 or 11). Case 11 has no entry, so it falls through the switch with no
            // reward.
            case 7:
               this.rewardLabels[0] = "得到金钱200";
               this.rewardLabels[1] = "经验增加500";
               stats[5] += 200;
               stats[6] += 500;
               stats[9] = 8;
               break;
            case 8:
               this.rewardLabels[0] = "得到金钱250";
               this.rewardLabels[1] = "经验增加600";
               stats[5] += 250;
               stats[6] += 600;
               stats[9] = 9;
               break;
            case 9:
               this.rewardLabels[0] = "得到金钱300";
               this.rewardLabels[1] = "经验增加700";
               stats[5] += 300;
               stats[6] += 700;
               stats[9] = 10;
               break;
            case 10:
               this.rewardLabels[0] = "得到金钱350";
               this.rewardLabels[1] = "经验增加800";
               stats[5] += 350;
               stats[6] += 800;
               stats[9] = 11;
               break;
            case 12:
               this.rewardLabels[0] = "得到金钱500";
               this.rewardLabels[1] = "经验增加1000";
               stats[5] += 500;
               stats[6] += 1000;
               stats[9] = 11;
               break;
            case 13:
               this.rewardLabels[0] = "得到金钱500";
               this.rewardLabels[1] = "经验增加1000";
               stats[5] += 500;
               stats[6] += 1000;
               stats[9] = 11;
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
      } else if(this.battlePhase == 12) {
         // The screen is cleared to black, so no units are drawn on the flee-success screen.
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         drawOutlinedText("逃跑成功", 88, 88, 0, 16777215, textAnchor);
         // An exact equality check. The counter must pass through 12 one frame at a time, which
         // the single increment per call guarantees.
         if(this.battleStep == 12) {
            nextState = 11;
         }
      } else if(this.battlePhase == 13) {
         // Redraws every drawable unit except activeIndex under the flee-failed message.
         for(int index = 0; index < this.count; ++index) {
            if(this.entries[index][1] != 0 && this.activeIndex != index) {
               graphics.drawImage(this.images[this.entries[index][0]][0], (int)this.positions[this.entries[index][2]][0], (int)this.positions[this.entries[index][2]][1], anchorRight);
            }
         }

         graphics.drawImage(this.icons[0], 0, 135, anchor);
         drawOutlinedText("逃跑失败", 88, 88, 0, 16777215, textAnchor);
         // After eight frames this returns to the idle phase and lets nextActor rebuild the page.
         if(this.battleStep >= 8) {
            this.battlePhase = 0;
            nextActor();
         }
      } else if(this.battlePhase == 14) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // The three victory lines are stacked 30 pixels apart at y 58, 88 and 118, all centred on
         // x 88.
         drawOutlinedText("打败对方", 88, 58, 0, 16777215, textAnchor);
         drawOutlinedText(this.rewardLabels[0], 88, 88, 0, 16777215, textAnchor);
         drawOutlinedText(this.rewardLabels[1], 88, 118, 0, 16777215, textAnchor);
         if(this.battleStep == 12) {
            // Set to -1 instead of 0 because advanceBattle increments before dispatch. Whatever phase
            // runs next then starts at step 0.
            this.battleStep = -1;
            nextState = 24;
         }
      }

      // Runs after every phase, including the full-screen black ones, so the status bars are
      // always painted last, on top.
      drawStatusBars();
   }

   // Draws the idle units, then the animation of the acting unit (battlePhase - 1).
   public void runActionFrame() {
      int actor = this.battlePhase - 1;

      // Every other drawable unit is painted with its idle frame first, so the acting unit's
      // animation is drawn over them.
      for(int index = 0; index < this.count; ++index) {
         if(this.entries[index][1] != 0 && actor != index) {
            graphics.drawImage(this.images[this.entries[index][0]][0], (int)this.positions[this.entries[index][2]][0], (int)this.positions[this.entries[index][2]][1], anchorRight);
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
      // Step 0 sets attackAnimation to 1 or 0 at random, and the whole action then plays drawHitEffect
      // (1) or drawSlideEffect (0).
      if(this.battleStep == 0) {
         this.attackAnimation = random.nextInt() & 1;
      }

      if(this.attackAnimation == 0) {
         this.drawSlideEffect(unitIndex);
      } else {
         this.drawHitEffect(unitIndex);
      }

   }

   private void drawPlayerOverlay(int unitIndex) {
      // Draws images[7][2] at the unit's slot and images[7][3] 39 pixels left of it and 29 above.
      graphics.drawImage(this.images[7][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
      graphics.drawImage(this.images[7][3], (int)this.positions[this.entries[unitIndex][2]][0] - 39, (int)this.positions[this.entries[unitIndex][2]][1] - 29, anchorRight);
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
         graphics.drawImage(this.images[7][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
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
         graphics.drawImage(this.images[7][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         // The damage is applied to stats[1] once, on the last frame, and nextActor is called
         // right after. The animation advances no further, because no branch exists past step 11.
         stats[1] += this.computeDamage(unitIndex);
         nextActor();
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
         graphics.drawImage(this.images[7][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         // As in drawHitEffect, stats[1] is raised only on step 11, followed by nextActor.
         stats[1] += this.computeDamage(unitIndex);
         nextActor();
      }

   }

   public void drawSpecialEffect(int unitIndex) {
      // Nine frames, steps 0 to 8, which is shorter than the other two animations. The actor's
      // images[6][2] frame stays at its slot until step 8 restores images[6][0].
      switch(this.battleStep) {
      case 0:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         // images[6][3] sits at x 168, 65 pixels above the slot's y on step 0 and 80 pixels above
         // on step 1.
         graphics.drawImage(this.images[6][3], 168, (int)this.positions[this.entries[unitIndex][2]][1] - 65, anchorRight);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         break;
      case 1:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.images[6][3], 168, (int)this.positions[this.entries[unitIndex][2]][1] - 80, anchorRight);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         break;
      case 2:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         // From step 2, copies of images[6][4] are stacked down the left edge 25 pixels apart.
         // There is one copy at step 2, two at step 3, three at step 4, and four from step 5 on.
         graphics.drawImage(this.images[6][4], 0, 60, anchor);
         break;
      case 3:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 55, anchor);
         graphics.drawImage(this.images[6][4], 0, 80, anchor);
         break;
      case 4:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 50, anchor);
         graphics.drawImage(this.images[6][4], 0, 75, anchor);
         graphics.drawImage(this.images[6][4], 0, 100, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 5:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 60, anchor);
         graphics.drawImage(this.images[6][4], 0, 85, anchor);
         graphics.drawImage(this.images[6][4], 0, 110, anchor);
         graphics.drawImage(this.images[6][4], 0, 135, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 6:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[1], 0, 135, anchor);
         graphics.drawImage(this.images[6][4], 0, 58, anchor);
         graphics.drawImage(this.images[6][4], 0, 83, anchor);
         graphics.drawImage(this.images[6][4], 0, 108, anchor);
         graphics.drawImage(this.images[6][4], 0, 133, anchor);
         graphics.drawString(this.computeDamage(unitIndex) + "", 25, 95, textAnchor);
         break;
      case 7:
         graphics.drawImage(this.images[6][2], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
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
         graphics.drawImage(this.images[6][0], (int)this.positions[this.entries[unitIndex][2]][0], (int)this.positions[this.entries[unitIndex][2]][1], anchorRight);
         graphics.drawImage(this.icons[0], 0, 135, anchor);
         // The damage is added to stats[1] at step 8, not step 11. Changing the frame count of
         // this animation means moving this step too.
         stats[1] += this.computeDamage(unitIndex);
         nextActor();
      }

   }

        /*
         * Holds game-wide static state (a stats table, the shared Graphics, anchor values, map, chapter
         * and state codes) and a BattleRenderer inner class that draws a turn-based battle one frame at a
         * time. BattleRenderer reads a per-unit table, entries, whose columns give each unit's image row,
         * alive flag, screen slot and two numeric values. The counter step picks which frame of an
         * animation to draw. At the last step of a unit's attack animation it adds computeDamage to
         * stats[1]. drawQueue and the per-unit draw methods call nextActor when an animation ends.
         * graphics and the anchor fields must be set before any draw method runs, since every draw goes
         * through them.
         */
        /**
         * Inner (non-static) class, so it needs a GameCanvas instance. It draws through the outer
         * static graphics and changes the outer static stats. All of its state is public or package
         * fields that the caller sets before drawing.
         */
        /**
         * Draws unit i for the current step of its animation; on the last
         * step adds the damage to stats[1].
         * 
         * @param i
         *            int
         */
        public void drawHero(int i) {
            switch (battleStep) {
            default:
                break;

            case 0:
                // Step 0 is the wind-up. The attack frame (column 2) is drawn at the unit's
                // resting slot, with icons[0] as the strip at (0, 135).
                graphics.drawImage(images[5][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
                graphics.drawImage(images[5][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                // Steps 1 to 6 cycle an effect in three copies, moving from the top-left group (25
                // to 50, 65 to 85) down toward (5 to 35, 87 to 130). Column 3 and column 4 frames
                // alternate.
                graphics.drawImage(images[5][3], 25, 65, anchor);
                graphics.drawImage(images[5][3], 50, 65, anchor);
                graphics.drawImage(images[5][3], 50, 85, anchor);
                break;

            case 2:
                graphics.drawImage(images[5][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(images[5][3], 15, 87, anchor);
                graphics.drawImage(images[5][3], 35, 87, anchor);
                graphics.drawImage(images[5][3], 35, 107, anchor);
                break;

            case 3:
                graphics.drawImage(images[5][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(images[5][4], 5, 110, anchor);
                graphics.drawImage(images[5][4], 20, 110, anchor);
                graphics.drawImage(images[5][4], 20, 130, anchor);
                // The damage is recomputed on each frame instead of being stored. The number shown
                // on steps 3 to 6 matches what step 7 applies only while entries[i][4], stats[8]
                // and stats[1] stay unchanged.
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 4:
                graphics.drawImage(images[5][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(images[5][3], 25, 65, anchor);
                graphics.drawImage(images[5][3], 50, 65, anchor);
                graphics.drawImage(images[5][3], 50, 85, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 5:
                graphics.drawImage(images[5][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                // From step 5 on, icons[1] replaces icons[0] at the same spot.
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(images[5][3], 15, 87, anchor);
                graphics.drawImage(images[5][3], 35, 87, anchor);
                graphics.drawImage(images[5][3], 35, 107, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 6:
                graphics.drawImage(images[5][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(images[5][4], 5, 110, anchor);
                graphics.drawImage(images[5][4], 20, 110, anchor);
                graphics.drawImage(images[5][4], 20, 130, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 7:
                // Final step: the unit returns to its resting frame, the damage is applied, and
                // control passes on through nextActor.
                graphics.drawImage(images[5][0], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);

                // computeDamage is non-positive, so this lowers stats[1]. It runs on every call
                // made while step is 7.
                stats[1] += computeDamage(i);
                nextActor();
                break;
            }
        }

        // The damage as a negative number: at least 1 and at most the current stats[1].
        private int computeDamage(int i) {
            // Worked example: entries[i][4] = 12 and stats[8] = 5 give excess 7. With stats[1] =
            // 20 the result is -7. With stats[1] = 6 the cap gives -6, so stats[1] ends at exactly
            // 0.
            int excess = entries[i][4] - stats[8];
            int damage = 0;
            // A unit whose value does not exceed stats[8] still deals 1. For example, 3 - 5 = -2
            // returns -1.
            if (excess <= 0) {
                damage = -1;
            } else if (excess >= stats[1]) {
                damage = 0 - stats[1];
            } else {
                damage = 0 - excess;
            }

            return damage;
        }

        /**
         * Draws unit i for the current step of its animation; on the last
         * step adds the damage to stats[1].
         * 
         * @param i
         *            int
         */
        public void drawEnemy(int i) {
            switch (battleStep) {
            default:
                break;

            case 0:
                // Step 0 shows the attack frame in place. Steps 1 and 6 draw it at the attack
                // point using the corner anchor instead of the centre anchor.
                graphics.drawImage(images[3][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 6:
                // Steps 1 and 6 share a body, so the lunge out and the return look the same.
                graphics.drawImage(images[3][2], attackPositions[entries[i][2]][0], attackPositions[entries[i][2]][1], anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 2:
                // Steps 2 to 5 hold the attacker at the fixed point (35, 135). Only the effect and
                // the icon change.
                graphics.drawImage(images[3][2], 35, 135, anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 3:
                graphics.drawImage(images[3][2], 35, 135, anchor);
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Effect columns 3, 4 and 5 play in turn, centred at (20, 110) by an explicit
                // HCENTER | VCENTER anchor instead of the shared fields.
                graphics.drawImage(images[3][3], 20, 110, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 4:
                graphics.drawImage(images[3][2], 35, 135, anchor);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(images[3][4], 20, 110, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 5:
                graphics.drawImage(images[3][2], 35, 135, anchor);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(images[3][5], 20, 110, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 7:
                // Step 7 is this unit's last frame. drawEnemy has no step 8, unlike drawBeast,
                // drawSlime and drawGolem.
                graphics.drawImage(images[3][0], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                nextActor();
                break;
            }
        }

        /**
         * Draws unit i for the current step of its animation; on the last
         * step adds the damage to stats[1].
         * 
         * @param i
         *            int
         */
        public void drawBeast(int i) {
            switch (battleStep) {
            default:
                break;

            case 0:
                // Every placement for this row is lifted 10 pixels above the slot point.
                graphics.drawImage(images[2][3], positions[entries[i][2]][0], positions[entries[i][2]][1] - 10, anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 7:
                graphics.drawImage(icons[0], 0, 135, anchor);
                // Steps 1 and 7 draw column 2 at the attack point, lifted by 10 pixels.
                graphics.drawImage(images[2][2], attackPositions[entries[i][2]][0], attackPositions[entries[i][2]][1] - 10, anchor);
                break;

            case 2:
            case 4:
            case 6:
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Even steps 2, 4 and 6 show column 3, and odd steps 3 and 5 show column 2, at the
                // same point (20, 125). This makes the sprite flicker while the number shows.
                graphics.drawImage(images[2][3], 20, 125, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                // In this branch the icon is drawn one pixel to the right, at x 1.
                graphics.drawImage(icons[1], 1, 135, anchor);
                graphics.drawImage(images[2][2], 20, 125, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 8:
                // Step 8 ends the animation, so this unit uses nine steps (0 to 8), one more than
                // drawHero and drawEnemy.
                graphics.drawImage(images[2][0], positions[entries[i][2]][0], positions[entries[i][2]][1] - 10, anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                nextActor();
                break;
            }
        }

        /**
         * Draws unit i for the current step of its animation; on the last
         * step adds the damage to stats[1].
         * 
         * @param i
         *            int
         */
        public void drawSlime(int i) {
            switch (battleStep) {
            default:
                break;

            case 0:
                // Same step layout as drawBeast, but with no lift at rest and with image row 4.
                graphics.drawImage(images[4][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 7:
                graphics.drawImage(images[4][2], attackPositions[entries[i][2]][0], attackPositions[entries[i][2]][1] - 10, anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 2:
            case 4:
            case 6:
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Both step groups draw the same column 2 frame at (20, 135). Only the steps'
                // grouping differs.
                graphics.drawImage(images[4][2], 20, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(images[4][2], 20, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 8:
                // Step 8 restores the resting frame and applies the damage once per call at this
                // step.
                graphics.drawImage(images[4][0], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                nextActor();
                break;
            }
        }

        /**
         * Draws unit i for the current step of its animation; on the last
         * step adds the damage to stats[1].
         * 
         * @param i
         *            int
         */
        public void drawGolem(int i) {
            switch (battleStep) {
            default:
                break;

            case 0:
                // Golem row 1 follows the nine-step layout, with steps 1 and 7 drawn 20 pixels
                // above the attack point.
                graphics.drawImage(images[1][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 7:
                graphics.drawImage(images[1][3], attackPositions[entries[i][2]][0], attackPositions[entries[i][2]][1] - 20, anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 2:
            case 4:
            case 6:
                graphics.drawImage(icons[1], 1, 135, anchor);
                // Even steps draw column 2 with the icon at x 1. Odd steps 3 and 5 draw column 3
                // with the icon at x 0, giving a small shake.
                graphics.drawImage(images[1][2], 20, 128, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(images[1][3], 20, 128, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 8:
                // Step 8 is the golem's final frame: resting image, damage applied to stats[1],
                // then nextActor.
                graphics.drawImage(images[1][0], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                nextActor();
                break;
            }
        }

        /**
         * Draws unit i for the current step of its animation; on the last
         * step adds the damage to stats[1].
         * 
         * @param i
         *            int
         */
        public void drawBoss(int i) {
            switch (battleStep) {
            default:
                break;

            case 0:
                // Boss row 0 stays at its slot throughout. Its effect frames, columns 3 and 4, are
                // drawn at (0, 135) over the icon strip.
                graphics.drawImage(images[0][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
                graphics.drawImage(images[0][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(images[0][3], 0, 135, anchor);
                break;

            case 2:
            case 4:
                graphics.drawImage(images[0][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Steps 2 and 4 show effect column 4. Steps 3 and 5 show column 3, drawn along
                // with the damage number.
                graphics.drawImage(images[0][4], 0, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                graphics.drawImage(images[0][2], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(images[0][3], 0, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);

            case 6:
                // Step 6 is the boss's final frame. It restores column 0, applies the damage, and
                // calls nextActor.
                graphics.drawImage(images[0][0], positions[entries[i][2]][0], positions[entries[i][2]][1], anchorRight);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                nextActor();
                break;
            }
        }

        // Draws the living units for the current battle phase.
        public void drawUnits() {
            // Idle view: every living unit except the acting one is drawn at rest, then
            // drawTargetMenu draws over them.
            if (selectedAction == 0) {
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(images[entries[i][0]][0], positions[entries[i][2]][0], positions[entries[i][2]][1],
                                anchorRight);
                        }
                    }
                }

                drawTargetMenu();
            } else if (selectedAction == 1) {
                // Phase 1 hands all drawing to drawQueue, which also decides when to call
                // nextActor.
                drawQueue();
            } else if (selectedAction == 2) {
                // In phase 2 no unit is skipped, including activeIndex.
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        graphics.drawImage(images[entries[i][0]][0], positions[entries[i][2]][0], positions[entries[i][2]][1],
                            anchorRight);
                    }
                }
                drawUseMenu();
            }
        }

        // Animates the active unit or all living units, and moves on when the animation ends.
        private void drawQueue() {

            // Mode 2: the other living units are drawn at rest, and drawActionIcons animates only
            // activeIndex. The sequence ends once step reaches 14.
            if (quantity == 2) {
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(images[entries[i][0]][0], positions[entries[i][2]][0], positions[entries[i][2]][1],
                                anchorRight);
                        }
                    }
                }
                drawActionIcons(activeIndex);

                // The check uses >=, so nextActor runs on every frame from step 14 on, until step
                // or quantity changes.
                if (battleStep >= 14) {
                    nextActor();
                }
            } else if (quantity == 3) {
                // Mode 3: drawActionIcons runs for every living unit with the same step value, so
                // all of them animate in sync.
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        drawActionIcons(i);
                    }
                }

                if (battleStep >= 14) {
                    nextActor();
                }
            } else if (quantity == 0) {
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(images[entries[i][0]][0], positions[entries[i][2]][0], positions[entries[i][2]][1],
                                anchorRight);
                        }
                    }
                }
                // Modes 0 and 1 hand off to drawUnit and wait until step 16. This leaves room for
                // the longest per-unit animation, which ends at step 8.
                drawUnit(activeIndex);

                if (battleStep >= 16) {
                    nextActor();
                }
            } else if (quantity == 1) {
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        drawUnit(i);
                    }
                }

                if (battleStep >= 16) {
                    nextActor();
                }
            } else if (quantity == 4) {
                // Mode 4: all other living units are drawn at rest while drawDamageNumber animates
                // the hit on activeIndex.
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(images[entries[i][0]][0], positions[entries[i][2]][0], positions[entries[i][2]][1],
                                anchorRight);
                        }
                    }
                }
                drawDamageNumber(activeIndex);

                if (battleStep >= 14) {
                    nextActor();
                }
            } else if (quantity == 5) {
                // Mode 5 animates a hit on every living unit at once, each reading the same step.
                for (int i = 0; i < count; i++) {
                    if (entries[i][1] != 0) {
                        drawDamageNumber(i);
                    }
                }

                if (battleStep >= 14) {
                    nextActor();
                }
            }

        }

        /**
         * Animates an effect that travels onto a target, shows its number, applies calcSkillDamage to
         * entries[targetIndex][3] at step 9, and blinks the target on steps 10 to 14. Steps above
         * 14 draw nothing.
         */
        private void drawDamageNumber(int targetIndex) {
            // Any exception thrown while drawing, such as a bad index or a missing image, is
            // caught and dropped. The rest of that frame for this target is skipped silently.
            try {
                switch (battleStep) {
                case 0:
                    graphics.drawImage(images[entries[targetIndex][0]][0], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    break;

                case 1:
                    graphics.drawImage(images[entries[targetIndex][0]][0], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    // The effect sprite icons[20] appears at (36, 135) on step 1, then moves to
                    // the target slot's attack point on step 2.
                    graphics.drawImage(icons[20], 36, 135, anchor);
                    break;

                case 2:
                    graphics.drawImage(images[entries[targetIndex][0]][0], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], attackPositions[entries[targetIndex][2]][0], attackPositions[entries[targetIndex][2]][1], anchor);
                    break;

                case 3:
                case 6:
                    // Steps 3 to 8 show the target's hit frame (column 1). The effect closes in
                    // from 30 pixels left of the slot on steps 3 and 6, to 20 left on 4 and 7, to
                    // the slot itself on 5 and 8.
                    graphics.drawImage(images[entries[targetIndex][0]][1], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], positions[entries[targetIndex][2]][0] - 30, positions[entries[targetIndex][2]][1],
                        anchorRight);

                    int damage = calcSkillDamage(targetIndex);
                    // The number is drawn above the slot by the height of the target's resting
                    // frame, whatever the hit frame's height.
                    graphics.drawString(damage + "", positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1]
                            - images[entries[targetIndex][0]][0].getHeight(), anchorRight);
                    break;

                case 4:
                case 7:
                    graphics.drawImage(images[entries[targetIndex][0]][1], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], positions[entries[targetIndex][2]][0] - 20, positions[entries[targetIndex][2]][1],
                        anchorRight);

                    damage = calcSkillDamage(targetIndex);
                    graphics.drawString(damage + "", positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1]
                            - images[entries[targetIndex][0]][0].getHeight(), anchorRight);
                    break;

                case 5:
                case 8:
                    graphics.drawImage(images[entries[targetIndex][0]][1], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], positions[entries[targetIndex][2]][0], positions[entries[targetIndex][2]][1],
                        anchorRight);
                    damage = calcSkillDamage(targetIndex);
                    graphics.drawString(damage + "", positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1]
                            - images[entries[targetIndex][0]][0].getHeight(), anchorRight);
                    break;

                case 9:
                    graphics.drawImage(images[entries[targetIndex][0]][0], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[0], 0, 135, anchor);
                    // The damage is added to column 3 only at step 9, and again on every call made
                    // while step is 9. The earlier steps only display the value.
                    entries[targetIndex][3] += calcSkillDamage(targetIndex);
                    break;

                case 10:
                case 12:
                    // On steps 10 and 12 a target whose column 3 is no longer positive is not
                    // drawn, while steps 11 and 13 always draw it. A defeated target therefore
                    // blinks.
                    if (entries[targetIndex][3] > 0) {
                        graphics.drawImage(images[entries[targetIndex][0]][0], positions[entries[targetIndex][2]][0],
                            positions[entries[targetIndex][2]][1], anchorRight);
                    }
                    graphics.drawImage(icons[0], 0, 135, anchor);
                    break;

                case 11:
                case 13:
                    graphics.drawImage(images[entries[targetIndex][0]][0], positions[entries[targetIndex][2]][0],
                        positions[entries[targetIndex][2]][1], anchorRight);
                    graphics.drawImage(icons[0], 0, 135, anchor);

                    break;
                case 14:
                    // Step 14 keeps the target only if column 3 is still positive, which is the
                    // last frame before drawQueue calls nextActor.
                    if (entries[targetIndex][3] > 0) {
                        graphics.drawImage(images[entries[targetIndex][0]][0], positions[entries[targetIndex][2]][0],
                            positions[entries[targetIndex][2]][1], anchorRight);
                    }
                    graphics.drawImage(icons[0], 0, 135, anchor);
                    break;
                }
            } catch (Exception w) {

            }
        }                  

        /*
         * Runs turn-based battles on a fixed 176 by 204 canvas. The outer canvas holds shared static
         * state: the Graphics target, the anchors, the player stats, the chapter and the action id. The
         * inner renderer keeps a table of battle units and draws them according to a step counter.
         * setupBattle puts the selection fields into their nothing-chosen value of -1 and loads the units
         * for the current battleId. drawBattle then paints every visible unit, the command bar and the
         * skill or item list, driven by cursor, selectedAction and quantity. Once an action is chosen, the
         * step methods are redrawn as battleStep moves through their cases: they show the computed change
         * as a number and, at one fixed step, add it into the unit's remaining value in entries column 3.
         */
        /**
         * Per-battle state and drawing: a table of units in entries, a selection state held in cursor,
         * selectedAction and quantity, and an animation step in battleStep that each step method
         * switches on to decide what to paint this frame.
         */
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
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    break;
                // Steps 1 to 5 repeat as 6 to 10. The overlay's y is the slot's y minus a sprite
                // height, shifted by -15, -5, +10, +25 and +30 over these steps, so the overlay
                // icon moves downward across the unit.
                case 1:
                case 6:
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight() - 15, 
                                          textAnchor);
                    break;
                case 2:
                case 7:
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() - 5, 
                                          textAnchor);
                    break;
                case 3:
                // Steps 3 and 8 switch to frame 1 and add icon 18 over icon 15. The number is
                // calcSkillDamage for this unit, for example -70 against a unit with 100 left.
                case 8:
                    // 显示伤害数字
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][1], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 10, 
                                          textAnchor);
                    graphics.drawImage(this.icons[18], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 10, 
                                          textAnchor);
                    // The number is recomputed on every frame rather than stored, so it follows
                    // the unit's current column 3 until step 11 writes the change.
                    int damage = this.calcSkillDamage(unitIndex);
                    graphics.drawString(damage + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          anchorRight);
                    break;
                case 4:
                case 9:
                    // 显示伤害数字
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][1], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[15], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 25, 
                                          textAnchor);
                    graphics.drawImage(this.icons[19], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight() + 25, 
                                          textAnchor);
                    int damageReceived = this.calcSkillDamage(unitIndex);
                    graphics.drawString(damageReceived + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          anchorRight);
                    break;
                // Steps 5 and 10 use icon 17 in place of icon 15 and still show the pending
                // number.
                case 5:
                case 10:
                    // 显示伤害数字
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][1], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[17], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight() + 30, 
                                          textAnchor);
                    graphics.drawImage(this.icons[19], 
                                          this.positions[this.entries[unitIndex][2]][0] - 15, 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight() + 30, 
                                          textAnchor);
                    int damageDead = this.calcSkillDamage(unitIndex);
                    graphics.drawString(damageDead + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          anchorRight);
                    break;
                // Step 11 adds the change to column 3 and switches the bar to image 0. With a
                // positive attack the value stops at 0: 50 left and an attack of 70 gives -50,
                // which leaves 0.
                case 11:
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    this.entries[unitIndex][3] += this.calcSkillDamage(unitIndex); // 结算伤害
                    break;
                // Steps 12 to 15 alternate. Steps 12 and 14 draw the unit only while column 3 is
                // above 0, while 13 and 15 always draw it, so a unit brought to 0 flickers twice.
                // Step 16 then draws it only if it is still above 0.
                case 12:
                case 14:
                    // 只绘制仍有剩余值的单位
                    if (this.entries[unitIndex][3] > 0) {
                        graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              anchorRight);
                    }
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    break;
                case 13:
                case 15:
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    break;
                case 16:
                    if (this.entries[unitIndex][3] > 0) {
                        graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              anchorRight);
                    }
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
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
        // whose herbNames index sits at inventory[1][quantity + 1][0]; quantity 0 reads row 1
        // because row 0 holds the count.
        switch (this.battleStep) { // 战斗步骤
            case 0:
            case 1:
                graphics.drawImage(this.icons[0], 0, 135, anchor);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                graphics.drawString("使用" + herbNames[this.inventory[1][(this.quantity + 1)][0]][0], 
                                      25, 95, textAnchor);
                graphics.drawImage(this.icons[0], 0, 135, anchor);
                break;
            // Step 8 passes the list row, quantity + 1, to applyItemEffect and only then calls
            // nextActor. Both calls run again on every draw made while battleStep stays at 8.
            case 8:
                int count = this.quantity + 1;
                applyItemEffect(count, 1); // 应用物品效果
                graphics.drawImage(this.icons[0], 0, 135, anchor);
                nextActor();
                break;
        }
    }
    
        /**
     * Calculates the change to the active unit's remaining value from stats[7] against the unit's entry [5].
     * @return the change, never above -1
     */
    private int calcAttackDamage() {
        // move is stats[7] minus the active unit's column 5. With move at 0 or less the result is
        // -1; otherwise it is minus the smaller of move and column 3. For example, stats[7] 30 and
        // column 5 10 give move 20, so 15 left gives -15, 100 left gives -20, and a column 5 of 30
        // or more gives -1.
        int excess = stats[7] - entries[this.activeIndex][5];
        int damage;
        
        if (excess <= 0) {
            damage = -1; // 至少为-1
        } else {
            // Capping at column 3 means that, for a unit starting at 0 or more, adding the result
            // at drawTargetMenu step 5 leaves it at 0 at the lowest.
            if (excess >= entries[this.activeIndex][3]) { // 不超过单位的剩余值
                damage = 0 - entries[this.activeIndex][3];
                
            } else {
                damage = 0 - excess;
            }
        }
        return damage;
    }
    
    /**
     * 计算当前单位对目标单位造成的伤害。
     * @param unitIndex 目标单位索引
     * @return 伤害值（负数）
     */
    private int calcSkillDamage(int unitIndex) {
        // The attack is half of levelStats[stats[0]][2], rounded down by the shift, plus column 0
        // of skillCosts at row quantity, so quantity must be 0 to 5 when this runs. For example,
        // 61 >> 1 is 30, and adding 40 from row 0 gives 70.
        int attackDamage = (levelStats[stats[0]][2] >> 1) + this.skillCosts[this.quantity][0]; // 计算攻击伤害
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
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    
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
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[13], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          textAnchor);
                    int magicDamage = this.calcSkillDamage(unitIndex);
                    graphics.drawString(magicDamage + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          anchorRight);
                    break;
                case 8:
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[14], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          textAnchor);
                    int attackDamage = this.calcSkillDamage(unitIndex);
                    graphics.drawString(attackDamage + "", 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1] - 
                                          this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                          anchorRight);
                    break;
                // Step 9 adds the damage into column 3 on each draw, as step 11 does in drawUnit.
                case 9:
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    this.entries[unitIndex][3] += this.calcSkillDamage(unitIndex); // 结算伤害
                    break;
                // Steps 10 to 13 make a unit at 0 or below flicker, and step 14 leaves it hidden,
                // matching steps 12 to 16 of drawUnit.
                case 10:
                case 12:
                    if (this.entries[unitIndex][3] > 0) {
                        graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              anchorRight);
                    }
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    break;
                case 11:
                case 13:
                    graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                          this.positions[this.entries[unitIndex][2]][0], 
                                          this.positions[this.entries[unitIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    break;
                case 14:
                    if (this.entries[unitIndex][3] > 0) {
                        graphics.drawImage(this.images[this.entries[unitIndex][0]][0], 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1], 
                                              anchorRight);
                    }
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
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
        graphics.drawImage(this.images[this.entries[unitIndex][0]][attackType], 
                              this.positions[this.entries[unitIndex][2]][0], 
                              this.positions[this.entries[unitIndex][2]][1], 
                              anchorRight);
                    graphics.drawImage(this.icons[7], 0, 135, anchor);
                    graphics.drawImage(this.icons[hpIcon], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1] - 15, 
                                          textAnchor);
                    graphics.drawImage(this.icons[moveIcon], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1] - 10, 
                                          textAnchor);
                    graphics.drawImage(this.icons[mpIcon], 
                                          this.positions[this.entries[unitIndex][2]][0] - 10, 
                                          this.positions[this.entries[unitIndex][2]][1] - 25, 
                                          textAnchor);
                    // attackType doubles as the frame index, so only frame 1 calls show the
                    // number. The number's height is still measured from frame 0.
                    if (attackType == 1) {
                        int atkDamage = this.calcSkillDamage(unitIndex);
                        graphics.drawString(atkDamage + "", 
                                              this.positions[this.entries[unitIndex][2]][0], 
                                              this.positions[this.entries[unitIndex][2]][1] - 
                                              this.images[this.entries[unitIndex][0]][0].getHeight(), 
                                              anchorRight);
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
                // Steps 0 and 5 place icon 2 at the slot's attackPositions point; steps 1 to 4 place
                // icon 6 at its targetPositions point.
                case 0:
                    graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[2], 
                                          this.attackPositions[this.entries[this.activeIndex][2]][0], 
                                          this.attackPositions[this.entries[this.activeIndex][2]][1], 
                                          anchor);
                    break;
                case 1:
                    graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[6], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][0], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][1], 
                                          anchor);
                    break;
                // Steps 2 to 4 use frame 1 and add icons 3, 4 and 5 in turn, each shifted by
                // offsets at the same row: step 2 puts icon 3 at -2, -2 and step 4 puts icon 5 49
                // right and 7 up. The number shown comes from calcAttackDamage, not calcSkillDamage.
                case 2:
                case 3:
                case 4:
                    graphics.drawImage(this.images[this.entries[this.activeIndex][0]][1], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[6], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][0], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][1], 
                                          anchor);
                    graphics.drawImage(this.icons[(this.battleStep + 1)], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][0] + this.offsets[(this.battleStep + 1)][0], 
                                          this.targetPositions[this.entries[this.activeIndex][2]][1] + this.offsets[(this.battleStep + 1)][1], 
                                          anchor);
                    int damage = this.calcAttackDamage();
                    graphics.drawString(damage + "", 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1] - 
                                          this.images[this.entries[this.activeIndex][0]][0].getHeight(), 
                                          anchorRight);
                    break;
                // Step 5 adds the delta to the acting unit's own column 3 and calls nextActor
                // only while a value above 0 remains.
                case 5:
                    graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[2], 
                                          this.attackPositions[this.entries[this.activeIndex][2]][0], 
                                          this.attackPositions[this.entries[this.activeIndex][2]][1], 
                                          anchor);
                    this.entries[this.activeIndex][3] += this.calcAttackDamage();
                    if (this.entries[this.activeIndex][3] > 0) {
                        nextActor();
                    }
                    break;
                case 6:
                // Steps 6 to 9 alternate between hiding and showing the unit. Step 10 draws only
                // the bar and calls nextActor whatever column 3 holds.
                case 8:
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    break;

                case 7:
                case 9:
                    graphics.drawImage(this.images[this.entries[this.activeIndex][0]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][0], 
                                          this.positions[this.entries[this.activeIndex][2]][1], 
                                          anchorRight);
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    break;
                case 10:
                    graphics.drawImage(this.icons[0], 0, 135, anchor);
                    nextActor();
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
                graphics.drawImage(this.images[this.entries[i][0]][0], 
                                      this.positions[this.entries[i][2]][0], 
                                      this.positions[this.entries[i][2]][1], 
                                      anchorRight); // 绘制单位的图像
            }
        }
        
        // The bar image is drawn after the units, so it covers any part of a sprite that reaches
        // below y 135.
        graphics.drawImage(this.icons[0], 0, 135, anchor); // 绘制命令栏
        graphics.setColor(0, 255, 0); // 设置颜色为绿色
        
        // With no command chosen, cursor picks the command name and drawDamage adds its own
        // output. After a choice, the chosen name stays shown while cursor moves to targets or
        // list entries.
        if (this.selectedAction == -1) { // 如果没有选择动作
            graphics.drawString(this.actionNames[this.cursor], 
                                  22 + this.cursor * 44, 
                                  204, 
                                  textAnchor); // 绘制动作名称
            drawDamage();
        } else {
            graphics.drawString(this.actionNames[this.selectedAction], 
                                  22 + this.selectedAction * 44, 
                                  204, 
                                  textAnchor); // 绘制动作名称
            graphics.setColor(colorText); // 设置文本颜色
            
            if (this.selectedAction == 0) { // 攻击
                // Attack targeting: icon 16 sits above the unit in slot entries[cursor][2] on even
                // frames only, so here cursor is an entries row.
                if (frameCounter % 2 == 0) {
                    graphics.drawImage(this.icons[16], 
                                          this.positions[this.entries[this.cursor][2]][0] - 10, 
                                          this.positions[this.entries[this.cursor][2]][1] - 20, 
                                          anchorRight); // 闪烁绘制光标
                }
            } else if (this.selectedAction == 1) { // 法术
                // Both panels are filled and bordered before any text so the text lands on them: a
                // 64 by 112 list at the left and an 80 by 80 description panel at the right.
                if (this.quantity == -1) { // 尚未选定法术时显示法术列表
                    graphics.setColor(colorBackground); // 设置背景颜色
                    graphics.fillRect(0, 48, 64, 112); // 填充矩形
                    graphics.fillRect(88, 48, 80, 80); // 填充矩形
                    drawBorder(0, 48, 64, 112); // 绘制边框
                    drawBorder(88, 48, 80, 80); // 绘制边框
                    graphics.setColor(colorText); // 设置文本颜色
                    
                    // Names after the cursor are listed below it, at most five, stopping at the
                    // skillCount, so the chosen name is always the top row at y 68. For
                    // example, skillCount 4 with cursor 1 lists entries 2 and 3 at y 86 and 104.
                    if (skillCount > 0) {
                        int descriptionCount;
                        int descriptionRow;
                        
                        descriptionCount = this.cursor + 1;
                        descriptionRow = 1; // 设置描述行号
                        
                        while (descriptionCount < skillCount && descriptionRow < 6) { // 显示后续的法术名称
                            graphics.drawString(skillDescriptions[descriptionCount][0], 
                                                  32, 
                                                  descriptionRow * 18 + 68, 
                                                  textAnchor);
                            descriptionCount++;
                            descriptionRow++;
                        }
                        
                        descriptionCount = 1;
                        while (descriptionCount < skillDescriptions[this.cursor].length) { // 循环处理魔法描述
                                                    graphics.drawString(skillDescriptions[this.cursor][descriptionCount], 
                                                  128, 
                                                  descriptionCount * 18 + 46, 
                                                  (Graphics.BASELINE | Graphics.HCENTER)); // 绘制魔法描述
                            descriptionCount++;
                        }
                        
                        graphics.setColor(highlightColor); // 设置选中项颜色
                        graphics.drawString(skillDescriptions[this.cursor][0], 
                                              32, 
                                              68, 
                                              textAnchor); // 绘制魔法名称
                    } else {
                        graphics.setColor(colorText); // 设置文本颜色
                        graphics.drawString("无", 128, 68, textAnchor); // 绘制"无"
                        graphics.drawString("级别过低", 128, 88, textAnchor); // 绘制"级别过低"
                    }
                } else {
                    // Once a skill is chosen, the blinking cursor marks its target, as in the
                    // attack case.
                    if (frameCounter % 2 == 0) {
                        graphics.drawImage(this.icons[16], 
                                              this.positions[this.entries[this.cursor][2]][0] - 10, 
                                              this.positions[this.entries[this.cursor][2]][1] - 20, 
                                              anchorRight); // 闪烁绘制光标
                    }
                }
            } else if (this.selectedAction == 2) { // 物品
                if (this.quantity == -1) { // 尚未选定物品时显示物品列表
                    graphics.setColor(colorBackground); // 设置背景颜色
                    graphics.fillRect(0, 48, 64, 112); // 填充矩形
                    graphics.fillRect(88, 48, 80, 80); // 填充矩形
                    drawBorder(0, 48, 64, 112); // 绘制边框
                    drawBorder(88, 48, 80, 80); // 绘制边框
                    graphics.setColor(colorText); // 设置文本颜色
                    
                    // inventory[1][0][0] is the item count, and list entry k reads its herbNames
                    // index from row k + 1.
                    int itemCount = this.inventory[1][0][0]; // 获取物品数量
                    if (itemCount > 0) { // 如果物品数量大于0
                        int descriptionCount;
                        int descriptionRow;
                        
                        descriptionCount = this.cursor + 1;
                        descriptionRow = 1; // 设置描述行号
                        
                        // Uses the same scrolling layout as the skill list, except that
                        // descriptions start at y 71 instead of 64.
                        while (descriptionCount < itemCount && descriptionRow < 6) { // 显示后续的物品名称
                            graphics.drawString(herbNames[this.inventory[1][(descriptionCount + 1)][0]][0], 
                                                  32, 
                                                  descriptionRow * 18 + 68, 
                                                  textAnchor);
                            descriptionCount++;
                            descriptionRow++;
                        }
                        
                        descriptionCount = 1;
                        while (descriptionCount < herbNames[this.inventory[1][(this.cursor + 1)][0]].length) { // 循环处理物品描述
                                                    graphics.drawString(herbNames[this.inventory[1][(this.cursor + 1)][0]][descriptionCount], 
                                                  128, 
                                                  descriptionCount * 18 + 53, 
                                                  (Graphics.BASELINE | Graphics.HCENTER)); // 绘制物品描述
                            descriptionCount++;
                        }
                        
                        graphics.setColor(highlightColor); // 设置选中项颜色
                        graphics.drawString(herbNames[this.inventory[1][(this.cursor + 1)][0]][0], 
                                              32, 
                                              68, 
                                              textAnchor); // 绘制物品名称
                    } else { // 如果物品数量小于等于0
                        graphics.setColor(colorText); // 设置文本颜色
                        graphics.drawString("无", 128, 68, textAnchor); // 绘制"无"
                        graphics.drawString("包裹中没有", 128, 88, textAnchor); // 绘制"包裹中没有"
                        graphics.drawString("可用的药品", 128, 108, textAnchor); // 绘制"可用的药品"
                    }
                } else {
                    // With an item chosen, the blinking cursor stays at the fixed point (5, 115)
                    // rather than over a unit.
                    if (frameCounter % 2 == 0) {
                        graphics.drawImage(this.icons[16], 5, 115, anchor); // 闪烁绘制光标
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
     * 根据battleId设置战斗场景。
     */
    public void setupBattle() {
        // -1 in selectedAction and quantity is the nothing-chosen value that drawBattle tests. -1
        // in activeIndex leaves drawTargetMenu without a valid row until it is set.
        this.cursor = 0; // 设置光标位置为0
        this.selectedAction = -1; // 设置选定的动作为-1
        this.quantity = -1; // 设置数量为-1
        this.activeIndex = -1; // 设置活动索引为-1
        
        // 根据battleId设置不同的战斗场景
        switch (battleId) {
            // battleId 1 to 6 read a column of chapterEnemyTypes for the current chapter and pass 1, 2 or 3
            // as the first argument: 1 and 3 use column 0, 2 and 5 use column 1, and 4 and 6 use
            // column 2.
            case 1:
                setupEnemies(1, chapterEnemyTypes[chapter][0], chapter);
                break;
            case 2:
                setupEnemies(1, chapterEnemyTypes[chapter][1], chapter);
                break;
            case 3:
                setupEnemies(2, chapterEnemyTypes[chapter][0], chapter);
                break;
            case 4:
                setupEnemies(2, chapterEnemyTypes[chapter][2], chapter);
                break;
            case 5:
                setupEnemies(2, chapterEnemyTypes[chapter][1], chapter);
                break;
            case 6:
                setupEnemies(3, chapterEnemyTypes[chapter][2], chapter);
                break;
            // battleId 7 to 13 ignore chapter, always pass 3, and take a fixedBattleTypes row with
            // a fixed third argument from 10 to 15. Case 13 reuses row 5 from case 12 but passes
            // 9.
            case 7:
                setupEnemies(3, this.fixedBattleTypes[0], 10);
                break;
            case 8:
                setupEnemies(3, this.fixedBattleTypes[1], 11);
                break;
            case 9:
                setupEnemies(3, this.fixedBattleTypes[2], 12);
                break;
            case 10:
                setupEnemies(3, this.fixedBattleTypes[3], 13);
                break;
            case 11:
                setupEnemies(3, this.fixedBattleTypes[4], 14);
                break;
            case 12:
                setupEnemies(3, this.fixedBattleTypes[5], 15);
                break;
            case 13:
                setupEnemies(3, this.fixedBattleTypes[5], 9);
                break;
        }
    }
    }

    /*
     * Runs the game's front-end screens on a shared canvas: a logo sequence, the main, in-game and
     * pause menus, paged help and about text, and a sound setting stored in a record store. Input
     * arrives as a byte in the static code field, and each handler clears it to 0 after acting, so one
     * press is handled once. Handlers move the game by writing the static state field, and drawing
     * methods read frameCounter, cursor and menuType. The draw methods paint through the static Graphics g, so
     * g must be set before any of them run.
     */
    /**
     * Holds one screen at a time. init picks the screen, checkMenuKeys, checkPageKeys and checkSettingKeys
     * turn key codes into cursor moves or state changes, and the draw methods paint the current
     * screen.
     */
    public class menu {
        private byte screenType;
        /**
         * Image slots: the logo frames, or the page-arrow strip on the help and about screens.
         */
        private Image[] screenImages = new Image[4];
        /**
         * Help text entries. Each one can wrap to several display lines.
         */
        private String[] helpText = {"操作说明", "导航键：", "地图画面时控制人物四方向移动", "战斗画面时用于选择对象（攻击对象、物品）", "买卖画面时，上下键选择对象，左右键选择数量", "左软件和5键：", "一切的确定，以及对话的翻页。", "右软件：", " 一切的返回、取消。在非战斗状态时调出系统菜单", "＃键：", "普通状态时调出状态菜单", "状态菜单分三个栏目", "第一栏：状态。此栏里面可以查看到主角当前的等级、经验以及身体状态。", "第二栏：物品。此栏里面显示主角现在拥有的物品，物品的使用也在这一栏进行。", "第三栏：装备。此栏是显示主角现在拥有的武器装备。武器装备等的切换也在此处进行。"};
        private String[] aboutText = {"示范互动娱乐", "软件工作室", "中国地区独家发行", "客服电话：", "000-00000000", "客服邮箱：", "support@publisher.example", "内容提供：", "星辰游戏工坊"};
        /**
         * Wrapped lines of the current help or about text, shown eight per page.
         */
        private String[] pageLines;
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
        private void init(int screen) {
            this.screenImages[0] = null;
            this.screenImages[1] = null;
            this.screenImages[2] = null;
            System.gc();
            this.screenType = (byte) screen;
            if (this.screenType == 0) {
                // The logo array replaces the whole slot array, then slot 0 is swapped for a
                // separate image that drawLogo anchors at the bottom.
                this.screenImages = loadImages("/res/glogo.rar");
                this.screenImages[0] = loadImage("/res/mobile.png");
                graphics.setFont(font);
            }
            if (this.screenType == 2) {
                this.screenImages[0] = loadImage("/res/UpadnDown.png");
                this.pageLines = wrapLines(this.helpText);
                this.title = "帮助";
            } else if (this.screenType == 4) {
                this.screenImages[0] = loadImage("/res/UpadnDown.png");
                this.pageLines = wrapLines(this.aboutText);
                this.title = "关于";
            }
            this.cursor = (byte) 0;
        }

        // Wraps every text to 166 pixels and joins all wrapped lines into one array.
        private String[] wrapLines(String[] texts) {
            String[][] wrapped = new String[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                wrapped[i] = wrapText(texts[i], 166);
            }
            int lineCount = 0;
            for (int j = 0; j < texts.length; j++) {
                lineCount += wrapped[j].length;
            }
            String[] lines = new String[lineCount];
            int next = 0;
            for (int i2 = 0; i2 < wrapped.length; i2++) {
                for (int j2 = 0; j2 < wrapped[i2].length; j2++) {
                    lines[next] = wrapped[i2][j2];
                    next++;
                }
            }
            return lines;
        }

        private void checkLogoKeys() {
            if (frameCounter < 40) {
                frameCounter = 40;
            }
            if (frameCounter == 8) {
                this.screenImages[0] = loadImage("/res/sp.png");
            } else if (frameCounter == 24) {
                this.screenImages[0] = loadImage("/res/mojalogo.png");
            } else if (frameCounter == 40) {
                this.screenImages = loadImages("/res/glogo.rar");
            }
            // Any key ends the logo screen and moves to state 2.
            if (pendingKey != 0) {
                pendingKey = (byte) 0;
                nextState = (byte) 2;
            }
        }

        /**
         * Confirm key codes 5 and 15 run the action of the selected entry. Codes 11 and 12 move
         * the cursor and wrap around at the ends of the current list, whose size matches the
         * arrays in drawMainMenu. Codes 13 and 14 are ignored.
         */
        private void checkMenuKeys() {
            if (pendingKey != 0) {
                switch (pendingKey) {
                    case FIRE_KEY:
                    case 15:
                        if (menuType == 0) {
                            switch (this.cursor) {
                                case 0:
                                    if (backImage != null) {
                                        backImage = null;
                                    }
                                    // Starts a new game by resetting and then loading the first
                                    // data table entry. The same pair is used for "new game" in
                                    // every menu type.
                                    startLevel(0, 0);
                                    loadPlayerStats(levelStats[0], 0);
                                    break;
                                case 1:
                                    if (backImage != null) {
                                        backImage = null;
                                    }
                                    loadGame();
                                    break;
                                case 2:
                                    nextState = (byte) 6;
                                    break;
                                case 3:
                                    nextState = (byte) 4;
                                    break;
                                case 4:
                                    nextState = (byte) 8;
                                    break;
                                case 5:
                                    nextState = (byte) 14;
                                    break;
                            }
                        } else if (menuType == 1) {
                            switch (this.cursor) {
                                case 0:
                                    nextState = (byte) 11;
                                    break;
                                case 1:
                                    // The purchase entry opens one of three states by party size:
                                    // above 9 goes to 54, exactly 3 goes to 58, and any other size
                                    // goes to 50.
                                    if (gameData.getPartySize() > 9) {
                                        nextState = (byte) 54;
                                        break;
                                    } else if (gameData.getPartySize() == 3) {
                                        nextState = (byte) 58;
                                        break;
                                    } else {
                                        nextState = (byte) 50;
                                        break;
                                    }
                                case 2:
                                    startLevel(0, 0);
                                    loadPlayerStats(levelStats[0], 0);
                                    break;
                                case 3:
                                    loadGame();
                                    break;
                                case 4:
                                    // Saves first and then shows state 107, so that screen is
                                    // reached only after saveGame returns.
                                    saveGame();
                                    nextState = 107;
                                    break;
                                case 5:
                                    nextState = (byte) 6;
                                    break;
                                case 6:
                                    nextState = (byte) 4;
                                    break;
                                case 7:
                                    nextState = (byte) 8;
                                    break;
                                case 8:
                                    nextState = (byte) 14;
                                    break;
                            }
                        } else {
                            switch (this.cursor) {
                                case 0:
                                    nextState = returnState;
                                    break;
                                case 1:
                                    startLevel(0, 0);
                                    loadPlayerStats(levelStats[0], 0);
                                    break;
                                case 2:
                                    loadGame();
                                    break;
                                case 3:
                                    nextState = (byte) 6;
                                    break;
                                case 4:
                                    nextState = (byte) 4;
                                    break;
                                case 5:
                                    nextState = (byte) 8;
                                    break;
                                case 6:
                                    nextState = (byte) 14;
                                    break;
                            }
                        }
                        break;
                    case 11:
                        // Stepping back from entry 0 gives -1, which wraps to the last entry. In
                        // menu type 1 the cursor goes from 0 to 8, the exit entry.
                        this.cursor = (byte) (this.cursor - 1);
                        if (this.cursor == -1) {
                            if (menuType == 0) {
                                this.cursor = (byte) 5;
                            } else if (menuType == 1) {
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
                        if (menuType == 0 && this.cursor == 6) {
                            this.cursor = (byte) 0;
                        }
                        if (menuType == 1 && this.cursor == 9) {
                            this.cursor = (byte) 0;
                        }
                        if (menuType == 2 && this.cursor == 7) {
                            this.cursor = (byte) 0;
                        }
                        break;
                    case 13:
                    case 14:
                        break;
                }
                pendingKey = (byte) 0;
            }
        }

        /**
         * Code 16 leaves without saving. Confirm saves only in state 7, and stores the cursor as
         * the sound flag before returning to state 2. Codes 11 and 12 select the first or second
         * option directly, with no wrapping.
         */
        private void checkSettingKeys() {
            if (pendingKey == 16) {
                nextState = (byte) 2;
            } else if (nextState == 7 && (pendingKey == FIRE_KEY || pendingKey == 15)) {
                soundOff = this.cursor;
                saveRecord();
                nextState = (byte) 2;
            } else if (pendingKey == 11) {
                this.cursor = (byte) 0;
            } else if (pendingKey == 12) {
                this.cursor = (byte) 1;
            }
            pendingKey = (byte) 0;
        }

        /**
         * Writes a 100-byte record whose first byte is the sound flag and whose other bytes stay
         * 0. The store is created if missing. The record is added when the store is empty;
         * otherwise record id 1, the first id a new store hands out, is overwritten.
         */
        public void saveRecord() {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(settingsStoreName, true);
                byte[] data = new byte[100];
                data[0] = soundOff;
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                // Drop the store when writing fails.
                try {
                    // Any failure while opening or writing deletes the whole store, so the next
                    // save starts from an empty one. An open store cannot be deleted, so it is
                    // closed first.
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                        recordStore = null;
                    }
                    RecordStore.deleteRecordStore(settingsStoreName);
                } catch (RecordStoreException e2) {
                }
            } finally {
                try {
                    if (recordStore != null)
                        recordStore.closeRecordStore();
                } catch (RecordStoreException e3) {
                }
            }
        }

        /**
         * The cursor here is a page number. Code 11 stops at page 0, and code 12 moves forward
         * only while the new page still starts inside the text.
         */
        private void checkPageKeys() {
            if (pendingKey == 16) {
                nextState = (byte) 2;
            } else if (pendingKey == 11) {
                this.cursor = (byte) (this.cursor - 1);
                if (this.cursor == -1) {
                    this.cursor = (byte) 0;
                }
            } else if (pendingKey == 12) {
                this.cursor = (byte) (this.cursor + 1);
                // 8 lines per page
                if (this.cursor * 8 >= this.pageLines.length) {
                    this.cursor = (byte) (this.cursor - 1);
                }
            }
            pendingKey = (byte) 0;
        }

        /**
         * Fills the screen white and anchors slot 0 at the bottom left. From frameCounter 40 on, frameCounter % 3
         * picks frame 1 or 2 to draw, so the animation alternates between them and draws neither
         * when the remainder is 0.
         */
        private void drawLogo() {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.screenImages[0], 0, screenHeight, anchor);
            if (frameCounter >= 40) {
                int logoFrame = frameCounter % 3;
                if ((logoFrame == 1 || logoFrame == 2) && this.screenImages[logoFrame] != null) {
                    graphics.drawImage(this.screenImages[logoFrame], 44, 164, anchor);
                }
                graphics.drawImage(backImage, 0, 0, 20);
            }
            // Slot 3 is drawn on every frame, whatever the frameCounter.
            graphics.drawImage(this.screenImages[3], 44, 204, anchor);
        }

        /**
         * Shows lines cursor*8 up to the next seven after it, spaced 20 pixels apart starting at y
         * 48. A back-page arrow appears when a page exists before this one, and a next-page arrow
         * when lines remain after it.
         */
        private void drawHelpPage() {
            graphics.setColor(colorBackground);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(colorText);
            graphics.drawString(this.title, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            int firstLine = this.cursor * 8;
            int endLine = firstLine + 8;
            for (int i = firstLine; i < this.pageLines.length && i < endLine; i++) {
                graphics.drawString(this.pageLines[i], 8, 48 + ((i - firstLine) * 20), anchor);
            }
            graphics.setColor(119, 143, 6);
            graphics.drawString("返回", 1, 204, anchor);
            if (this.cursor > 0) {
                // Each arrow is cut from the same image strip. A 12 by 7 clip on the left or right
                // of the bottom center shows one part of the strip.
                graphics.setClip((screenWidth >> 1) - 13, screenHeight - 12, 12, 7);
                graphics.drawImage(this.screenImages[0], (screenWidth >> 1) - 13, screenHeight - 5, anchor);
            }
            if (endLine < this.pageLines.length) {
                graphics.setClip((screenWidth >> 1) + 1, screenHeight - 12, 12, 7);
                graphics.drawImage(this.screenImages[0], (screenWidth >> 1) - 11, screenHeight - 5, anchor);
            }
        }

        /**
         * Draws every entry in grey, then draws the selected one again in the text color. A
         * vertical line at x 62 and a horizontal line through the selected row frame the choice.
         */
        private void drawMainMenu() {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(128, 128, 128);
            String[][] menu = {new String[]{"新游戏", "载入游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"}, new String[]{"返回游戏", "买游戏币", "新游戏", "载入游戏", "保存游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"}, new String[]{"返回游戏", "新游戏", "载入游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"}};
            int length = menu[menuType].length;
            for (int i = 0; i < length; i++) {
                graphics.drawString(menu[menuType][i], 64, 40 + (i * 20), anchor);
            }
            graphics.setColor(colorText);
            graphics.drawString(menu[menuType][this.cursor], 64, 40 + (this.cursor * 20), anchor);
            graphics.setColor(119, 143, 6);
            graphics.drawLine(62, 0, 62, screenHeight);
            graphics.drawLine(0, (this.cursor * 20) + 40, screenWidth, (this.cursor * 20) + 40);
            graphics.setColor(235, 246, 181);
            // On even ticks an 8-pixel light segment moves along both lines. At frameCounter 30, 30 % 26 =
            // 4 puts the vertical segment at y 32 to 40, and 30 % 22 = 8 puts the horizontal one
            // at x 64 to 72.
            if (frameCounter % 2 == 0) {
                int lightY = (frameCounter % 26) * 8;
                graphics.drawLine(62, lightY, 62, lightY + 8);
                int lightX = (frameCounter % 22) * 8;
                graphics.drawLine(lightX, (this.cursor * 20) + 40, lightX + 8, (this.cursor * 20) + 40);
            }
            graphics.setColor(119, 143, 6);
            graphics.drawString("确定", 175, 204, anchorRight);
        }

        /**
         * Draws both options in the text color, then draws the chosen one again in the button
         * color. Cursor 0 marks the first option and any other value marks the second.
         */
        private void drawSettings() {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(colorText);
            graphics.drawString("设置", 88, 4, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("声音设置", 88, 60, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("开启", 88, 90, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("关闭", 88, 120, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("返回", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("保存", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.setColor(highlightColor);
            if (this.cursor == 0) {
                graphics.drawString("开启", 88, 90, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString("关闭", 88, 120, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
