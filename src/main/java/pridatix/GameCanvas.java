/*
 * Holds the game's shared state, constants and dialogue text. Most fields are public static, so
 * every instance and every class in the package reads and writes one copy of them. Images, buffer,
 * gameData, the three colour ints and a few flags belong to each instance instead. Action and key
 * codes, the default display size, the font, the menu index table and the dialogue table are all
 * set when the class loads. As a Canvas that implements Runnable, the class can be shown on screen
 * and run on a thread.
 */
package pridatix;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: state fields, key and action codes, display size and the dialogue table.
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Has no initializer, so it is null until some code assigns it.
     */
    private Random random;
    public static int counter;
    public static int step;
    public static boolean flag;

    /**
     * An instance field starting true, so each new canvas begins with its own pending value rather
     * than sharing one.
     */
    boolean bonusPending = true;

    /**
     * Private and per instance, and null until assigned.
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
     */
    public static final byte[] menuIndexMap = { 0, 1, 2, 3, 4, 25, 26, 27, 28, 29, 5, 7, 6, 8, 41, 9, 10, 35, 36, 37, 38, 39, 40, 11, 12, 13, 14, 15, 16, 42, 17, 18, 19, 20, 21, 30, 31, 32, 33, 43, 44, 22, 23, 24, 45 };

    /**
     * Ten ints, all zero at class load. Being static, this one array is shared by the whole
     * program.
     */
    public static int[] stats = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static byte direction = 0;
    /**
     * Built eagerly at class load, so it starts non-null, whereas dialog below starts null.
     */
    public static GameData player = new GameData();
    public static int frame;
    public static byte saveFlag = 0;
    private String title = "RPG";
    private String saveKey = "RPGSET";

    public static int cameraX = 0;
    /**
     * Defaults of 176 by 204 pixels. They are not final, so other code may overwrite them.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    private boolean isReady;

    public static int frameCounter;
    public static byte pendingKey;
    public static byte nextState;
    public static byte defaultState;
    /**
     * Has exactly two slots; writing index 2 throws ArrayIndexOutOfBoundsException.
     */
    public static String[] messages = new String[2];

    public static byte currentMap;
    public static byte level;
    public static byte chapter;
    /**
     * These are shorts, so counting past 32767 wraps to -32768 without raising an error.
     */
    public static short nullCount;
    public static short timer;
    public static byte actionId;
    public static GameData dialog;
    public static Image[] borderTiles;
    public Image[] images;
    private Image buffer;
    public static Graphics graphics;
    /**
     * Private static, so one scene is shared by all instances and is reachable only from this
     * class.
     */
    private static Scene currentScene;
    /**
     * The icon and key codes 11 through 18 are consecutive and distinct, and FIRE_KEY sits apart
     * at 5. As bytes, they can be stored in byte fields such as pendingKey.
     */
    public static final byte ICON_LEFT = 11;
    public static final byte keyCancelCode = 12;
    public static final byte keyUpCode = 13;
    public static final byte keyDownCode = 14;
    public static final byte keyLeftCode = 15;
    public static final byte FIRE_KEY = 5;
    public static final byte KEY_CANCEL = 16;
    public static final byte ICON_RIGHT = 17;
    public static final byte keyExitCode = 18;
    public static int anchor;
    public static int anchorCenter;
    public static int textAnchor;
    public static int anchor2;
    public int buttonColor = 12576534;
    public int colorText = 16774388;
    public int colorBackground = 24448;
    public static ItemManager battle;
    /**
     * Font.getFont(0, 0, 8) requests the system face, plain style and small size. It is created
     * once, when the class loads.
     */
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Bytes range from -128 to 127, so counting past 127 wraps to -128.
     */
    public static byte currentIndex;
    public static int battleMode;
    /**
     * The arrays have fixed sizes of 80 text lines and 40 flag bytes; writing index 80 or 40
     * respectively throws ArrayIndexOutOfBoundsException.
     */
    public static String[] textLines = new String[80];
    public static byte[] flagBytes = new byte[40];
    public static byte cursor;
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

}
