/*
 * Runs the game's screens as a state machine keyed on the static byte nextState: render() draws
 * the current state and often moves it on, and update() reacts to the key stored in pendingKey.
 * Most state sits in static fields that the menu, battle and item classes also use, so any of them
 * can change the screen by writing nextState. Dialog text is split into pages by prepareText and
 * turned page by page by advanceStep, whose last page starts a battle, loads a level or returns to
 * the map. A coin purchase flow (states 50 to 59) polls gameData for a result byte and adds 500 to
 * stats[5] when it succeeds.
 */
package pridatix;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * update() and render() both switch on the same nextState, so a state that one of them sets is the
 * one the other handles on its next call.
 */
public class GameCanvas extends Canvas implements Runnable
{

    private Random random;

    public static int viewX;

    public static int viewY;

    /**
     * Cleared the first time state 59 grants its bonus, and nothing in this class sets it back to
     * true, so that path adds its 500 coins at most once per canvas.
     */
    boolean bonusPending = true;

    private GameState gameData;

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
    static final byte ACTION_ATTACK = 50;
    static final byte ACTION_GUARD = 51;
    static final byte ITEM_CANCEL = 54;
    static final byte ACTION_ITEM = 58;

    /**
     * Maps an entry index given to prepareText to the row used in dialogTable, eventTable and
     * itemSlotIndex. It has 45 entries, so valid indices are 0 to 44; for example, entry 31 reads
     * row 18 and entry 15 reads row 9.
     */
    public static final byte menuIndexMap[] = {
        0, 1, 2, 3, 4, 25, 26, 27, 28, 29, 
        5, 7, 6, 8, 41, 9, 10, 35, 36, 37, 
        38, 39, 40, 11, 12, 13, 14, 15, 16, 42, 
        17, 18, 19, 20, 21, 30, 31, 32, 33, 43, 
        44, 22, 23, 24, 45
    };
    /**
     * Ten shared counters. Index 5 is the coin total that each purchase raises by 500, and index 9
     * is a progress value that render() compares with 13 when choosing a story scene.
     */
    public static int stats[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public static GameData player = new GameData();

    /**
     * Copied into menuScreen.cursor when state 6 opens the settings screen.
     */
    public static byte saveFlag = 0;

    private String title = "RPG";

    public static int cameraX = 0;

    public static int screenWidth = 176;

    public static int screenHeight = 204;

    private boolean ready;

    public static int frameCounter;

    /**
     * Last key code. 5 and 15 confirm and 16 cancels; handlers set it back to 0 once used, so one
     * press acts only once.
     */
    public static byte pendingKey;

    public static byte nextState;

    /**
     * Holds the dialog state that was active when cancel left it for state 2.
     */
    public static byte defaultState;

    public static byte currentMap;

    public static byte level;

    public static byte chapter;

    public static short mapOffsetX;

    public static short mapOffsetY;

    public static byte actionId;

    public static BattleView battleView;

    public static Graphics graphics;

    private static MenuScreen menuScreen;

    public static final byte ICON_LEFT = 11;

    public static final byte FIRE_KEY = 5;

    public static final byte KEY_CANCEL = 16;

    public static final byte ICON_RIGHT = 17;

    public static int anchor;

    public static int lineSpacing;

    public static int textAnchor;

    public static int imageAnchor;

    public int colorText = 16774388;

    public static ItemManager battle;

    public static Font font = Font.getFont(0, 0, 8);

    /**
     * The entry that prepareText last loaded; advanceStep and render case 23 branch on it.
     */
    public static byte entryIndex;

    /**
     * Number of dialog pages confirmed so far; the dialog ends when it equals cursor.
     */
    public static int battleMode;

    /**
     * Up to 80 wrapped lines of the current dialog. State 105 swaps in its own array and puts back
     * a fresh 80-slot array when it finishes.
     */
    public static String textLines[] = new String[80];

    /**
     * One event byte for each dialog page, up to 40 pages.
     */
    public static byte flagBytes[] = new byte[40];

    /**
     * Number of pages in the current dialog, counted by prepareText.
     */
    public static byte cursor;

    private static Hashtable cache2 = new Hashtable();

    /*
     * Wraps the dialog of the given entry into text lines and records one event byte per page of two lines.
     */
    public static void prepareText(int i)
    {
        entryIndex = (byte)i;
        int j = 0;
        cursor = 0;
        for (int k = 0; k < dialogTable[menuIndexMap[entryIndex]].length; k++)
        {
            String as[] = wrapTextEven(dialogTable[menuIndexMap[entryIndex]][k], 136);
            for (int l = 0; l < as.length; l++)
            {
                textLines[j] = as[l];
                if (l % 2 == 0)
                {
                    flagBytes[cursor] = eventTable[menuIndexMap[entryIndex]][k];
                    cursor++;
                }
                j++;
            }

        }

        // Sets the page counter back to zero so that advanceStep starts at the first page, then
        // hands control to the dialog screen, state 23.
        battleMode = 0;
        nextState = 23;
    }

    /**
     * Queues state 10, where render() loads whatever ItemManager.choice selects. The map is taken
     * from chapter, and the key and frame counter are cleared so that loading starts clean.
     */
    private void enterChoice(int i, int j)
    {
        nextState = 10;
        level = (byte)i;
        ItemManager.choice = (byte)j;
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
            menuScreen.loadBackground();
            break;
        case 3: // '\003'
            menuScreen.handleSelect();
            break;
        case 5: // '\005'
            menuScreen.moveCursor();
            break;
        case 7: // '\007'
            menuScreen.handleKeys();
            break;
        case 9: // '\t'
            menuScreen.moveCursor();
            break;
        case ICON_LEFT: // '\013'
            battle.updateItems(pendingKey);
            break;
        case 13: // '\r'
            // Battle keys are passed on only while no action is running; activeIndex -1 marks the
            // waiting menu.
            if (pendingKey != 0 && battleView.activeIndex == -1)
                battleView.handleBattleKey();
            break;
        case 14: // '\016'
            ready = false;
            break;
        case 16: // '\020'
            if (pendingKey != 0)
                battleView.handleMenuKey();
            break;
        case 18: // '\022'
            if (pendingKey != 0)
                battleView.handleShopKey();
            pendingKey = 0;
            break;
        case 20: // '\024'
            if (pendingKey != 0)
                battleView.handleStatusKey();
            pendingKey = 0;
            break;
        case 22: // '\026'
            if (pendingKey != 0)
                battleView.handleInventoryKey();
            pendingKey = 0;
            break;
        case 23: // '\027'
            // Keys 5 and 15 turn the dialog page. Key 16 leaves for state 2 and saves the dialog
            // state in defaultState first.
            if (pendingKey == 5 || pendingKey == 15)
                advanceStep();
            else
            if (pendingKey == 16)
            {
                defaultState = nextState;
                nextState = 2;
                cameraX = 2;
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
            if (pendingKey != 0 && battleView.battleStep >= 54)
            {
                nextState = 2;
                cameraX = 1;
                pendingKey = 0;
            }
            break;
        case 107:
            // Any key on the save-complete page returns to main-menu setup.
            if (pendingKey >= 1)
            {
                nextState = 2;
                cameraX = 1;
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
            cameraX = 1;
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
            cameraX = 1;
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
            cameraX = 1;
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
            cameraX = 1;
            payCountdown = 100;
        } else
        if (pendingKey == FIRE_KEY || pendingKey == 15)
        {
            nextState = 3;
            cameraX = 1;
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
        battle.drawBackground(graphics);
        battle.drawForeground(graphics);
        battle.drawOverlay(graphics);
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
            menuScreen.setScreen(0);
            nextState = 1;
            break;

        default:
            break;

        case 1: // '\001'
            menuScreen.drawLogo();
            break;

        case 2: // '\002'
            if (menuScreen == null)
                menuScreen = new MenuScreen();
            resetGame();
            menuScreen.setScreen(1);
            nextState = 3;
            break;

        case 3: // '\003'
            resetView();
            menuScreen.drawMainMenu();
            break;

        case 4: // '\004'
            menuScreen.setScreen(2);
            nextState = 5;
            break;

        case 5: // '\005'
            menuScreen.drawHelpPage();
            break;

        case 6: // '\006'
            menuScreen.cursor = saveFlag;
            nextState = 7;
            break;

        case 7: // '\007'
            menuScreen.drawSettings();
            break;

        case 8: // '\b'
            menuScreen.setScreen(4);
            nextState = 9;
            break;

        case 9: // '\t'
            menuScreen.drawHelpPage();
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
                    battleView.battleStep = -1;
                    textLines = wrapTextEven("\u60F3\u4E0D\u5230\u4F1A\u8D25" + "\u5F97\u8FD9\u4E48\u60E8\u2026\u6726\u80E7" + "\u4E2D\uFF0C\u516B\u6212\u4E00\u76F4" + "\u8FD9\u6837\u5FF5\u53E8\u7740\u3002" + "\u7136\u800C\u53C8\u4F3C\u4E4E\u611F" + "\u89C9\u5230\u9AD8\u5C0F\u59D0\u5728" + "\u53EB\u4ED6\uFF1A\u516B\u6212\uFF0C" + "\u516B\u6212\u2026\u7B49\u5230\u6162" + "\u6162\u82CF\u9192\u65F6\uFF0C\u5DF2" + "\u7ECF\u662F\u5728\u4E00\u4E2A\u6839" + "\u672C\u4E0D\u8BA4\u8BC6\u7684\u5730" + "\u65B9\u4E86\u3002", 160);
                    nextState = 105;
                    break;
                }
                if (stats[9] > 13 && chapter == 7)
                {
                    battle.tiles[1][16][12] = 93;
                    battleView.battleStep = -1;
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

        case ICON_LEFT: // '\013'
            updateViewport(1, -1);
            drawWorld();
            graphics.setColor(colorText);
            graphics.drawString("\u83DC\u5355", 1, 204, anchor);
            break;

        case 12: // '\f'
            nextState = 13;
            battleView.setupBattle();
            break;

        case 13: // '\r'
            updateViewport(2, -1);
            graphics.drawImage(battle.images[12], 0, 40, imageAnchor);
            // activeIndex -1 is the command menu that update() feeds keys to, and 100 asks for a
            // new encounter to be set up.
            if (battleView.activeIndex == -1)
            {
                battleView.drawBattleMenu();
                battleView.drawCommands();
                break;
            }
            if (battleView.activeIndex == 100)
            {
                System.gc();
                int nextInt = random.nextInt();
                // nextInt can be negative, so its sign is flipped. A remainder from 51 to 99 gives
                // enemy 12 and one from 0 to 50 gives 13, so 13 is slightly more likely.
                // Integer.MIN_VALUE stays negative after the flip and also gives 13.
                if (nextInt < 0)
                    nextInt = 0 - nextInt;
                // picks one of two enemies at random
                if (nextInt % 100 > 50)
                    battleView.enemyId = 12;
                else
                    battleView.enemyId = 13;
                battleView.activeIndex = 0;
                battleView.battleStep = -1;
                battleView.drawBattle();
                break;
            }
            battleView.drawBattle();
            break;

        case 14: // '\016'
            ready = false;
            break;

        case 100: // 'd'
            battleView.drawFadeInText();
            break;

        case 105: // 'i'
            battleView.battleStep++;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            int i1 = battleView.battleStep * 2;
            graphics.setColor(0xffffff);
            for (int k = 0; k < textLines.length && i1 > 0; k++)
                if (textLines[k].length() >= i1)
                {
                    String s1 = textLines[k].substring(0, i1);
                    graphics.drawString(s1, 6, 48 + k * 18, anchor);
                    break;
                } else
                {
                    i1 -= textLines[k].length();
                    graphics.drawString(textLines[k], 6, 48 + k * 18, anchor);
                }

            // From step 40 to 55, black bars open outward from y 104 by 5 pixels per step; at step
            // 45 the top bar is 79 pixels high and the bottom bar starts at y 129. Step 56 ends
            // the scene on the map.
            if (battleView.battleStep >= 40 && battleView.battleStep < 56)
            {
                int l1 = battleView.battleStep - 40;
                battle.drawBackground(graphics);
                battle.drawForeground(graphics);
                battle.drawOverlay(graphics);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 104 - l1 * 5);
                graphics.fillRect(0, 104 + l1 * 5, 176, 104 - l1 * 5);
            } else
            if (battleView.battleStep == 56)
            {
                battle.drawBackground(graphics);
                battle.drawForeground(graphics);
                battle.drawOverlay(graphics);
                textLines = new String[80];
                nextState = 11;
            }
            break;

        case 103: // 'g'
            // actionId 11 is set when the battle after entry 30's dialog starts, and leads to
            // dialog 31. Otherwise a level loads with choice 18 in chapters 8 and 9 and choice 9
            // in other chapters.
            if (actionId == 11)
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
            // Draws the map between 36-pixel letterbox bars and passes 11 to updateItems for 30
            // frames, then opens dialog 43. State 23 keeps the top bar for that entry.
            battleView.battleStep++;
            battle.drawBackground(graphics);
            battle.drawForeground(graphics);
            battle.drawOverlay(graphics);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 36);
            graphics.fillRect(0, 172, 176, 36);
            if (battleView.battleStep >= 30)
                prepareText(43);
            else
                battle.updateItems(11);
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
            battleView.reset();
            nextState = 16;
            battleView.cursor = -1;
            break;

        case 16: // '\020'
            battleView.paint2();
            break;

        case 17: // '\021'
            nextState = 18;
            battleView.cursor = 0;
            break;

        case 18: // '\022'
            battleView.confirmBuy();
            break;

        case 19: // '\023'
            // Falls through so the trade menu is also drawn in the setup frame.
            battleView.cursor = 0;
            nextState = 20;
            // fall through

        case 20: // '\024'
            updateViewport(3, -1);
            drawWorld();
            battleView.drawTradeMenu();
            break;

        case 21: // '\025'
            nextState = 22;
            battleView.buildBuyList();
            break;

        case 22: // '\026'
            battleView.showSellMenu();
            break;

        case 23: // '\027'
            // Entry 31's dialog is drawn without the map behind it.
            if (entryIndex != 31)
            {
                battle.drawBackground(graphics);
                battle.drawForeground(graphics);
                battle.drawOverlay(graphics);
            }
            drawItemPanel();
            if (entryIndex == 43)
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 36);
            }
            break;

        case 24: // '\030'
            battleView.update();
            break;

        case 25: // '\031'
            battle.drawBackground(graphics);
            battle.drawForeground(graphics);
            battle.drawOverlay(graphics);
            battleView.drawDefeat();
            break;

        case 102: // 'f'
            battle.drawBackground(graphics);
            battle.drawForeground(graphics);
            battle.drawOverlay(graphics);
            battleView.drawFadeOutText();
            break;

        case 104: // 'h'
            battle.drawBackground(graphics);
            battle.drawForeground(graphics);
            battle.drawOverlay(graphics);
            battleView.drawStoryText();
            break;

        case 101: // 'e'
            battleView.drawRescueResult();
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
     * Called when a dialog page is confirmed. On the last page (battleMode equals cursor),
     * entryIndex decides what comes next: several entries start a battle through state 12 with a
     * matching actionId, 31 and 42 set progress and load a level, 43 goes to state 104, and all
     * others return to the map. For example, with cursor 3 the third confirmation ends the dialog.
     */
    private void advanceStep()
    {
        battleMode++;
        if (battleMode == cursor)
            if (entryIndex == 30)
            {
                actionId = 11;
                nextState = 12;
            } else
            if (entryIndex == 31)
            {
                stats[9] = itemSlotIndex[menuIndexMap[entryIndex]];
                enterChoice(3, 18);
            } else
            if (entryIndex == 15)
            {
                actionId = 7;
                nextState = 12;
            } else
            if (entryIndex == 23)
            {
                actionId = 8;
                nextState = 12;
            } else
            if (entryIndex == 25)
            {
                actionId = 9;
                nextState = 12;
            } else
            if (entryIndex == 27)
            {
                actionId = 10;
                nextState = 12;
            } else
            if (entryIndex == 41)
            {
                actionId = 12;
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
                // entry's itemSlotIndex.
                if (itemSlotIndex[menuIndexMap[entryIndex]] >= stats[9])
                    stats[9] = itemSlotIndex[menuIndexMap[entryIndex]];
                if (stats[9] == 7 && menuIndexMap[entryIndex] == 13)
                    battle.bonusA++;
                else
                if (stats[9] == 8 && menuIndexMap[entryIndex] == 13)
                    battle.bonusB++;
                else
                if (stats[9] == 9 && menuIndexMap[entryIndex] == 13)
                    battle.bonusA--;
            }
        // The key is cleared on every page, not only the last, so one press turns exactly one
        // page.
        pendingKey = 0;
    }

}
