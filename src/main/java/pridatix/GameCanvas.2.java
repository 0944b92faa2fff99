/*
 * Runs the game's frame loop and key input on a full-screen MIDP canvas. A background thread calls
 * repaint and serviceRepaints about every 125 ms, and paint sends each frame through update and
 * render. Key presses are turned into small codes held in pendingKey. Most game state sits in
 * public static fields shared with other classes (stats, player, dialog, battle, nextState,
 * defaultState), and nextState picks what runs next. Static tables hold level, item and equipment
 * rows. Loading either restores a save block into dialog or starts chapter 0 from levelStats row
 * 0. Opening a chest grants an item or gold and then switches to a message state.
 */
package pridatix;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

   public class GameCanvas extends Canvas implements Runnable {
      private Random random;
      /**
       * Holds the first value of the last pair passed to player.enter, so updateViewport can skip
       * a repeated call.
       */
      public static int tryCount;
      /**
       * Holds the second value of that pair; -1 is the value that showNotify, resetView and
       * saveState test before entering or leaving again.
       */
      public static int sceneStep;
      private GameState gameData;
      static byte STATE_MESSAGE = 100;
      static final byte ACTION_GUARD = 51;
      static final byte ITEM_CANCEL = 54;
      Image backImage = null;
      /**
       * Ten-slot player record filled by loadPlayerStats; openChest adds chest gold to slot 5.
       */
      public static int[] stats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      public static GameData player = new GameData();
      public static byte saveFlag = 0;
      public static int screenWidth = 176;
      public static int screenHeight = 204;
      private boolean running;
      public static int frameCounter;
      /**
       * Set by keyPressed and cleared to 0 by keyReleased, so it is nonzero only while a mapped
       * key is down.
       */
      public static byte pendingKey;
      /**
       * startLevel sets this to 10, and openChest sets it to 102 after copying the current value
       * into defaultState.
       */
      public static byte nextState;
      public static byte defaultState;
      public static String[] messages = new String[2];
      public static byte currentMap;
      public static byte level;
      public static byte chapter;
      public static short nullCount;
      public static BattleRenderer dialog;
      public static Image[] borderTiles;
      public Image[] images;
      private Image buffer;
      public static Graphics graphics;
      private static MenuScreen currentScene;
      public static final byte FIRE_KEY = 5;
      public static int anchor;
      public static int anchorRight;
      public static int textAnchor;
      public static int anchorTop;
      public int colorText = 16774388;
      public static ItemManager battle;
      public static Font font = Font.getFont(0, 0, 8);
      public static int battleMode;
      /**
       * Rows differ in length, from 1 to 16 entries, so any index into a row must be bounded by
       * that row's own length.
       */
      public static final byte[][] eventTable = {{0}, {0}, {0}, {0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {1}, {7}, {2},
            {0, 2, 0, 2, 0}, {0}, {3, 0}, {3}, {3, 0}, {3}, {3, 0}, {3}, {3, 0}, {0, 4, 0, 4, 0},
            {5, 0, 5, 0, 5, 0, 5, 0, 5, 0}, {5, 0, 5}, {0}, {2, 0, 2, 0, 2, 0, 0, 2, 0, 2, 2, 0, 2, 0}, {2},
            {0, 2, 0, 5, 0, 7, 0, 5, 0}, {0, 5, 0, 5}, {0, 6, 0, 6, 0}, {7, 0, 7, 0}, {7}, {7}, {7}, {7}, {7}, {7}, {7},
            {7}, {0}, {9}, {9}, {9}, {9}, {9}, {9}, {0}, {4}, {7}, {0}, {0}};

      /**
       * Maps a position to a slot number; -1 marks positions that have no slot.
       */
      public static final byte[] itemSlotIndex = {1, 2, 3, 4, -1, -1, -1, 6, 7, 8, -1, 9, -1, 10, -1, 11, 12, -1, 13, 14, 15, -1, -1,
            -1, 17, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, -1};

      /**
       * Twenty rows, one per level; loadPlayerStats copies columns 0 and 1 into stats[1] and
       * stats[2], column 2 into stats[7] and half of column 3 into stats[8]. Row 0, for example,
       * gives 100, 100, 30 and 28 >> 1 = 14; column 4 is not read in this class.
       */
      public static final short[][] levelStats = new short[][]{{100, 100, 30, 28, 120}, {107, 102, 32, 29, 360}, {114, 105, 34, 30, 720}, {120, 107, 38, 32, 1200}, {127, 110, 40, 33, 1800}, {133, 112, 44, 35, 2520}, {140, 114, 48, 37, 3360}, {146, 117, 50, 38, 4320}, {152, 120, 52, 40, 5400}, {158, 123, 56, 42, 6600}, {165, 125, 58, 43, 7920}, {172, 128, 60, 44, 9360}, {177, 130, 64, 46, 10920}, {184, 132, 66, 47, 12600}, {190, 134, 68, 48, 14400}, {194, 137, 70, 50, 16320}, {200, 139, 72, 51, 18360}, {206, 141, 76, 52, 20520}, {215, 144, 80, 53, 22800}, {220, 147, 84, 54, 32500}

      };

      public static final short[][] potionStats = new short[][]{{100, 26, 18, 20, 10}, {180, 30, 20, 40, 17}, {260, 33, 21, 60, 25}, {350, 36, 23, 80, 35}, {1000, 44, 25, 500, 100}, {1200, 50, 26, 600, 125}, {1400, 55, 28, 700, 150}, {1600, 62, 30, 800, 175}, {5000, 3000, 2000, 1000, 250}, {2000, 70, 33, 1000, 250}

      };

      /**
       * Fifteen rows of four strings; when a chest's itemTable type is 0, openChest uses column 0
       * as the item name in its message.
       */
      public static final String[][] herbNames = new String[][]{{"\u836f\u8349", "\u5e38\u89c1\u7684\u836f\u8349", "\u53ef\u8f7b\u5fae\u7597\u4f24", "\uff0b35\u751f\u547d"}, {"\u91d1\u521b\u836f", "\u5e38\u89c1\u7597\u4f24\u836f", "\u7597\u4f24\u6548\u679c\u597d", "\uff0b70\u751f\u547d"}, {"\u5b9a\u795e\u9999", "\u540d\u8d35\u836f\u7269\u52a0", "\u4e0a\u7cbe\u5fc3\u70bc\u6210", "\uff0b30\u7075\u529b"}, {"\u4e01\u9999\u6c34", "\u4ed9\u5c9b\u4e0a\u7684\u4e01", "\u9999\u82b1\u63d0\u70bc\u6210", "\uff0b60\u7075\u529b"}, {"\u8fd8\u795e\u4e39", "\u4ea7\u81ea\u4e1c\u80dc\u795e", "\u5dde\u7684\u4e39\u836f", "\uff0b100\u751f\u547d"}, {"\u51dd\u6c14\u4e38", "\u91c7\u5929\u5730\u7075\u6c14", "\u7684\u836f\u7269\u751f\u547d", "\u7075\u529b\u5404\uff0b50"}, {"\u7075\u829d", "\u540d\u8d35\u7684\u5929\u7136", "\u836f\u7269\u751f\u547d\u7075", "\u529b\u5404\u52a0\u4e00\u534a"}, {"\u7389\u9732", "\u89c2\u97f3\u6492\u4e0b\u7684", "\u795e\u6c34\uff0c\u751f\u547d", "\u7075\u529b\u5168\u56de\u590d"}, {"\u5c71\u836f", "\u5e38\u89c1\u7684\u836f\u8349", "\uff0b80\u751f\u547d", "\uff0b40\u7075\u529b"}, {"\u718a\u80c6", "\u5343\u5e74\u718a\u7f74\u7684", "\u80c6\uff0b100\u751f\u547d", "\uff0b70\u7075\u529b"}, {"\u66fc\u9640\u7f57\u8349", "\u5e38\u7528\u7684\u836f\u8349", "\u51fa\u81ea\u767d\u4e91\u5c71", "\uff0b80\u751f\u547d"}, {"\u4eba\u53c2", "\u5343\u5e74\u7684\u8001\u53c2", "\u836f\u6027\u975e\u5e38\u5f3a", "\u751f\u547d\u5168\u56de\u590d"}, {"\u9e7f\u8338", "\u5357\u6781\u4ed9\u9e7f\u8338", "\u6781\u54c1\u836f\u6750\u56de", "\u590d\u4e00\u534a\u7075\u529b"}, {"\u9e9d\u9999", "\u51fa\u81ea\u91ce\u751f\u9e9d", "\u9999\u5473\u6d53\u90c1", "\uff0b70\u751f\u547d"}, {"\u820d\u5229\u5b50", "\u4f5b\u7684\u820d\u5229\u5b50", "\u751f\u547d\u7075\u529b\u5168", "\u56de\u590d"}

      };

      /**
       * Has fifteen rows, one for each herbNames row, with four shorts per row.
       */
      public static final short[][] buffStats = new short[][]{{35, 0, 50, 25}, {70, 0, 80, 40}, {0, 30, 100, 50}, {0, 60, 200, 100}, {100, 0, 300, 150}, {50, 50, 500, 250}, {-50, -50, 800, 400}, {-100, -100, 1000, 500}, {80, 40, 0, 100}, {100, 70, 0, 200}, {80, 0, 0, 250}, {-50, 0, 0, 350}, {0, -50, 0, 350}, {70, 0, 0, 350}, {-100, -100, 0, 500}

      };

      /**
       * Twenty-four rows of four strings; openChest uses column 0 as the name when a chest's
       * itemTable type is nonzero.
       */
      public static final String[][] equipNames = new String[][]{{"\u4e5d\u9f7f\u8019", "\u666e\u901a\u7684\u9489\u8019", "\uff0c\u6709\u4e5d\u4e2a\u9f7f", "\u653b\u51fb\uff0b19"}, {"\u72fc\u7259\u8019", "\u4e0a\u6709\u72fc\u7259\u523a", "\u523a\u53ef\u900f\u7532", "\u653b\u51fb\uff0b22"}, {"\u9752\u94dc\u8019", "\u9752\u94dc\u6253\u9020\u7684", "\u5e38\u7528\u6b66\u5668", "\u653b\u51fb\uff0b25"}, {"\u7384\u94c1\u8019", "\u7384\u94c1\u7684\u9489\u8019", "\u6709\u5a01\u52bf\u9707\u5929", "\u653b\u51fb\uff0b28"}, {"\u5f00\u5c71\u8019", "\u6c89\u91cd\u65e0\u6bd4\uff0c", "\u5f00\u77f3\u88c2\u7891", "\u653b\u51fb\uff0b32"}, {"\u7cbe\u94a2\u8019", "\u7cbe\u94a2\u6253\u9020\uff0c", "\u94ff\u9535\u5165\u8033", "\u653b\u51fb\uff0b36"}, {"\u7834\u7532\u8019", "\u53ef\u523a\u53ef\u780d\uff0c", "\u5a01\u52bf\u4e0d\u53ef\u6321", "\u653b\u51fb\uff0b40"}, {"\u8346\u68d8\u8019", "\u5bc6\u5e03\u8346\u68d8\uff0c", "\u4ee4\u4eba\u80c6\u5bd2", "\u653b\u51fb\uff0b45"}, {"\u9b3c\u5934\u8019", "\u4e4c\u91d1\u9489\u8019\u900f", "\u7740\u68ee\u68ee\u9b3c\u6c14", "\u653b\u51fb\uff0b48"}, {"\u70c8\u708e\u8019", "\u901a\u4f53\u8d64\u7ea2\u9f7f", "\u5982\u7130\u82d7\u7a9c\u52a8", "\u653b\u51fb\uff0b52"}, {"\u5e03\u7532", "\u666e\u901a\u7684\u5e03\u7532", "\uff0c\u9632\u5fa1\u529b\u4f4e", "\u9632\u5fa1\uff0b7"}, {"\u76ae\u7532", "\u517d\u76ae\u5236\u7684\u7532", "\u9632\u5fa1\u529b\u8f83\u597d", "\u9632\u5fa1\uff0b12"}, {"\u9501\u5b50\u7532", "\u94c1\u9501\u52a0\u8eab\u9632", "\u5fa1\u529b\u4e0d\u9519", "\u9632\u5fa1\uff0b17"}, {"\u94a2\u7532", "\u7cbe\u94a2\u94e0\u7532\u9632", "\u5fa1\u80fd\u529b\u8f83\u5f3a", "\u9632\u5fa1\uff0b23"}, {"\u7384\u94c1\u7532", "\u7384\u94c1\u94e0\u7532\u6709", "\u9632\u5fa1\u529b\u5f3a", "\u9632\u5fa1\uff0b28"}, {"\u864e\u9aa8\u7532", "\u864e\u9aa8\u94e0\u7532", "\u5a01\u731b\u65e0\u6bd4", "\u9632\u5fa1\uff0b32"}, {"\u79d8\u94f6\u7532", "\u79d8\u94f6\u5236\u6210", "\u5343\u9524\u767e\u70bc", "\u9632\u5fa1\uff0b36"}, {"\u6597\u9635\u7532", "\u6597\u9635\u795e\u7532", "\u9632\u5fa1\u80fd\u529b\u597d", "\u9632\u5fa1\uff0b40"}, {"\u9e92\u9e9f\u7532", "\u5929\u4e0b\u540d\u51a0\u6697", "\u85cf\u4e7e\u5764\u7384\u673a", "\u9632\u5fa1\uff0b45"}, {"\u5f00\u5929\u7532", "\u6d41\u4e91\u4e1d\u5236\u4f5c", "\u9632\u5fa1\u529b\u5f3a", "\u9632\u5fa1\uff0b48"}, {"\u6c38\u6052", "\u53d7\u795e\u55bb\u795d\u798f", "\u6709\u7075\u52a8\u4e4b\u6c14", "\u9632\u5fa1\uff0b55"}, {"\u80e7\u5f71", "\u9876\u7ea7\u9632\u5177", "\u975e\u5e38\u6709\u4ef7\u503c", "\u9632\u5fa1\uff0b55"}, {"\u65e0\u53cc", "\u65e5\u6708\u540c\u6656", "\u5f62\u795e\u4ff1\u706d", "\u653b\u51fb\uff0b70"}, {"\u6668\u66e6", "\u86df\u6d01\u5982\u767d\u7389", "\u6e05\u660e\u5982\u6668\u66e6", "\u653b\u51fb\uff0b70"}

      };

      /**
       * Twenty-four rows, matching equipNames row for row; the first ten rows fill only column 0,
       * and the following rows up to the last two fill only column 1.
       */
      public static final short[][] weaponStats = new short[][]{{19, 0, 100, 50}, {22, 0, 240, 120}, {25, 0, 350, 175}, {28, 0, 500, 250}, {32, 0, 800, 400}, {36, 0, 1300, 650}, {40, 0, 2200, 1100}, {45, 0, 3000, 1500}, {48, 0, 4400, 2200}, {52, 0, 5100, 2550}, {0, 7, 100, 50}, {0, 12, 250, 125}, {0, 17, 400, 200}, {0, 23, 660, 330}, {0, 28, 900, 450}, {0, 32, 1400, 700}, {0, 36, 2500, 1250}, {0, 40, 3200, 1600}, {0, 45, 4500, 2250}, {0, 48, 5200, 2600}, {0, 55, 7000, 3500}, {0, 55, 7000, 3500}, {70, 0, 6000, 3000}, {70, 0, 6000, 3000}

      };

      private static Hashtable primaryTable = new Hashtable();
      private static Hashtable secondaryTable = new Hashtable();

      /**
       * Calls player.enter only when saveFlag is 0 and the pair differs from the stored one. From
       * (0, 0), a call with (3, -1) enters and stores 3 and -1; calling again with (3, -1) does
       * nothing.
       */
      public void updateViewport(int newTryCount, int newSceneStep) {
         if (saveFlag == 0) {
            if (tryCount != newTryCount || sceneStep != newSceneStep) {
               System.out.println(newTryCount + "=11=" + newSceneStep);
               player.enter(newTryCount, newSceneStep);
               tryCount = newTryCount;
               sceneStep = newSceneStep;
            }

         }
      }

      /**
       * When the canvas becomes visible again with sceneStep at -1, this re-enters with the stored
       * pair, undoing the player.leave that hideNotify triggers through saveState.
       */
      protected void showNotify() {
         if (sceneStep == -1) {
            this.setViewport(tryCount, sceneStep);
         }

      }

      protected void hideNotify() {
         this.saveState();
      }

      /**
       * Leaves and resets both values to 0, so a later updateViewport(0, 0) will not re-enter.
       */
      public void resetView() {
         if (sceneStep == -1) {
            player.leave();
            tryCount = 0;
            sceneStep = 0;
         }

      }

      /**
       * Unlike updateViewport, this always calls player.enter and ignores saveFlag and the
       * previously stored pair.
       */
      public void setViewport(int newTryCount, int newSceneStep) {
         player.enter(newTryCount, newSceneStep);
         tryCount = newTryCount;
         sceneStep = newSceneStep;
      }

      public void saveState() {
         if (sceneStep == -1) {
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
      private Image loadImage(String path) {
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
         battle = new ItemManager();
         nextState = 0;
         currentScene = new MenuScreen();
         dialog = new BattleRenderer();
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
       * battle manager is reset and its mode set to 0 before stage is loaded, and then nextState
       * becomes 10 with frameCounter restarted at 0.
       */
      private void startLevel(int chapterIndex, int stage) {
         if (borderTiles == null) {
            borderTiles = this.loadImages("/res/tool.rar");
         }

         if (this.images == null) {
            this.images = this.loadImages("/res/icon.rar");
         }

         chapter = (byte)chapterIndex;
         battle.reset();
         ItemManager.mode = 0;
         battle.load(stage);

         nextState = 10;
         frameCounter = 0;
      }

      /**
       * value goes to slot 0; slots 3, 4, 6 and 9 are zeroed; slot 5 starts at 500; slot 8 takes
       * half of baseStats[3]. The inventory is initialized last through dialog.initInventory.
       */
      public void loadPlayerStats(short[] baseStats, int value) {
         stats[0] = value;
         stats[1] = baseStats[0];
         stats[2] = baseStats[1];
         stats[3] = 0;
         stats[4] = 0;
         stats[5] = 500;
         stats[6] = 0;
         stats[7] = baseStats[2];
         stats[8] = baseStats[3] >> 1;
         stats[9] = 0;
         dialog.initInventory();
      }

      /**
       * The dialog caches are cleared and a collection is requested before the image sets load, so
       * that memory can be reused.
       */
      private void loadGame() {
         // release cached data before loading
         dialog.cache[0] = null;
         dialog.cache[1] = null;
         dialog.cache[2] = null;
         dialog.cache[3] = null;
         dialog.cache[4] = null;
         dialog.cache[5] = null;
         dialog.cache[6] = null;
         dialog.extraCache = null;
         System.gc();
         if (borderTiles == null) {
            borderTiles = this.loadImages("/res/tool.rar");
         }

         if (this.images == null) {
            this.images = this.loadImages("/res/icon.rar");
         }

         byte[] saveData = this.readSaveData();
         // Only a block of exactly 139 bytes is restored. A null or different-length result starts
         // a new game at chapter 0, stage 0, with levelStats row 0 and slot 0 set to 0.
         if (saveData != null && saveData.length == 139) {
            dialog.loadSave(saveData);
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
       * dialog.flags records per chest whether it has been opened. Chest 15 is special: it calls
       * prepareText(40) on the first open and prepareText(44) on later opens, and returns without
       * entering the message state. For other chests, frameCounter parity decides the reward, so
       * the same chest can give an item or gold depending on the frame it is opened on.
       */
      public static void openChest(int chestIndex) {
         messages[1] = "";
         if (dialog.flags[chestIndex] == 0) {
            if (chestIndex == 15) {
               prepareText(40);
               dialog.flags[chestIndex] = 1;
               return;
            }

            if (frameCounter % 2 == 0) {
               // Column 0 of the chest's itemTable row selects the herb list (0) or the equipment
               // list (anything else), and column 1 gives the row within that list.
               if (dialog.itemTable[chestIndex][0] == 0) {
                  messages[0] = "在宝箱中找到" + herbNames[dialog.itemTable[chestIndex][1]][0];
                  // A 0 return from addItem means no room; the second message line says so, and
                  // the chest is still marked opened below.
                  if (dialog.addItem(dialog.itemTable[chestIndex][1]) == 0) {
                     messages[1] = "可是你的药品栏放不下";
                  }
               } else {
                  messages[0] = "在宝箱中找到" + equipNames[dialog.itemTable[chestIndex][1]][0];
                  // choices[2][0][0] is the equipment count, capped at 20, and entries sit at rows
                  // 1 through that count. The count is raised first and the entry written at the
                  // new index: with a count of 3, the count becomes 4 and the item id and a 1 go
                  // into row 4.
                  if (dialog.choices[2][0][0] >= 20) {
                     messages[1] = "可是你的装配栏放不下";
                  } else {
                     dialog.choices[2][0][0] = (byte)(dialog.choices[2][0][0] + 1);
                     dialog.choices[2][dialog.choices[2][0][0]][0] = dialog.itemTable[chestIndex][1];
                     dialog.choices[2][dialog.choices[2][0][0]][1] = 1;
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

            dialog.flags[chestIndex] = 1;
         } else {
            messages[0] = "箱子已开过";
            messages[1] = "";
            if (chestIndex == 15) {
               prepareText(44);
               return;
            }
         }

         // The current state is kept in defaultState so the message state (102) has a state to
         // return to, and battleStep is set to -1 before the switch.
         defaultState = nextState;
         dialog.battleStep = -1;
         nextState = 102;
      }
   }
