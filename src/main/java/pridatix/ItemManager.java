/*
 * The map screen. A map is read from the plain-text resource /res/map/<chapter>_<stage>.txt (its
 * format is written down in the README): three layers of 16-pixel tiles, the entrances and the
 * events. The player walks tile by tile; a tile on layer 1 blocks. Talking, chests and shops act
 * when the player faces their tile and confirms; story steps, fixed battles and exits act when the
 * player steps on them. Each event is live only while the story progress stats[9] lies in its
 * range. In a chapter that has enemies a step may also start a random battle.
 */
package pridatix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemManager {
    /**
     * 1 when the loaded map is ready to be shown; 2 to 20 name the map that render state 10 loads.
     */
    static byte choice;
    /**
     * The stage of the current chapter that is being loaded or shown.
     */
    static byte currentStage;

    /**
     * Event kinds, the third number of an event line.
     */
    static final int TALK = 0, CHEST = 1, SHOP = 2, BATTLE = 3, EXIT = 4, STORY = 5;
    /**
     * Column and row steps for the keys 11 up, 12 down, 13 left and 14 right.
     */
    private static final int[] DX = {0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0};

    /**
     * tiles[layer][row][column]: layer 0 is the ground, layer 1 the objects (any tile there
     * blocks), layer 2 what is drawn over the player.
     */
    public byte[][][] tiles;
    /**
     * Frames 0 to 11 are the player, three steps for each facing (up, down, left, right); 12 is the
     * battle backdrop.
     */
    public Image[] images;
    /**
     * The tile frames of the three layers.
     */
    public Image[][] spriteSheets;
    /**
     * The player's tile: column and row.
     */
    public short posX;
    public short posY;
    public int bonusA;
    public int bonusB;
    /**
     * One column and row for each entrance of the map.
     */
    private short[][] entrances;
    /**
     * One row for each event: column, row, kind, two arguments, and the first and last story
     * progress in which it is live.
     */
    private short[][] events;
    private int facing = 1;
    private int walkFrame;
    private Random random = new Random();

    public ItemManager() {
        Image[] hero = slice("/res/hero.png");
        images = new Image[13];
        System.arraycopy(hero, 0, images, 0, 12);
        images[12] = GameCanvas.loadImage("/res/fight.png");
        spriteSheets = new Image[][]{slice("/res/tile0.png"), slice("/res/tile1.png"), slice("/res/tile2.png")};
    }

    // Cuts a sheet into 16 by 16 frames, row by row.
    private static Image[] slice(String path) {
        Image sheet = GameCanvas.loadImage(path);
        int columns = sheet.getWidth() >> 4;
        Image[] frames = new Image[columns * (sheet.getHeight() >> 4)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(sheet, (i % columns) << 4, (i / columns) << 4, 16, 16, 0);
        }
        return frames;
    }

    /**
     * Drops the current map.
     */
    public void reset() {
        tiles = null;
        entrances = null;
        events = null;
    }

    /**
     * Reads map chapter/stage and puts the player on entrance GameCanvas.level, or on entrance 0
     * where the map has no such entrance.
     */
    public void load(int stage) {
        currentStage = (byte) stage;
        int[] data = readNumbers("/res/map/" + GameCanvas.chapter + "_" + stage + ".txt");
        int at = 2;
        int width = data[0];
        int height = data[1];
        tiles = new byte[3][height][width];
        for (int layer = 0; layer < 3; layer++) {
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    tiles[layer][row][column] = (byte) data[at++];
                }
            }
        }
        entrances = new short[data[at++]][2];
        for (int i = 0; i < entrances.length; i++) {
            entrances[i][0] = (short) data[at++];
            entrances[i][1] = (short) data[at++];
        }
        events = new short[data[at++]][7];
        for (int i = 0; i < events.length; i++) {
            for (int j = 0; j < 7; j++) {
                events[i][j] = (short) data[at++];
            }
        }
        int entrance = GameCanvas.level >= 0 && GameCanvas.level < entrances.length ? GameCanvas.level : 0;
        posX = entrances[entrance][0];
        posY = entrances[entrance][1];
        choice = 1;
    }

    // Whitespace-separated numbers; '#' starts a comment that runs to the end of the line.
    private static int[] readNumbers(String path) {
        int[] numbers = new int[64];
        int count = 0;
        try {
            InputStream in = ItemManager.class.getResourceAsStream(path);
            int value = 0;
            int sign = 1;
            boolean inNumber = false;
            boolean comment = false;
            for (int c = in.read(); ; c = in.read()) {
                if (!comment && (c >= '0' && c <= '9' || c == '-')) {
                    if (c == '-') {
                        sign = -1;
                    } else {
                        value = value * 10 + c - '0';
                    }
                    inNumber = true;
                    continue;
                }
                if (inNumber) {
                    if (count == numbers.length) {
                        int[] more = new int[count * 2];
                        System.arraycopy(numbers, 0, more, 0, count);
                        numbers = more;
                    }
                    numbers[count++] = sign * value;
                    value = 0;
                    sign = 1;
                    inNumber = false;
                }
                if (c == -1) {
                    break;
                }
                if (c == '#') {
                    comment = true;
                } else if (c == '\n') {
                    comment = false;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return numbers;
    }

    /**
     * Puts the player back where a save found it, on the stage-0 map of the saved chapter. A
     * position that is not free on that map leaves the player on the entrance.
     */
    public void setPosition(short x, short y) {
        load(currentStage);
        if (free(x, y)) {
            posX = x;
            posY = y;
        }
    }

    private boolean free(int x, int y) {
        return y >= 0 && y < tiles[1].length && x >= 0 && x < tiles[1][0].length && tiles[1][y][x] == 0;
    }

    /**
     * One frame of the map's keys: 11 to 14 walk, 5 and 15 act on the tile faced, 16 opens the
     * in-game menu and 17 the status tabs.
     */
    public void handleKey(int key) {
        if (key >= 11 && key <= 14) {
            facing = key - 11;
            int x = posX + DX[facing];
            int y = posY + DY[facing];
            if (free(x, y)) {
                posX = (short) x;
                posY = (short) y;
                walkFrame++;
                if (fire(x, y, false) || randomBattle()) {
                    GameCanvas.pendingKey = 0;
                }
            }
        } else if (key == 5 || key == 15) {
            fire(posX + DX[facing], posY + DY[facing], true);
            GameCanvas.pendingKey = 0;
        } else if (key == 16) {
            GameCanvas.nextState = 2;
            GameCanvas.menuType = 1;
            GameCanvas.pendingKey = 0;
        } else if (key == 17) {
            GameCanvas.nextState = 15;
            GameCanvas.pendingKey = 0;
        }
    }

    /**
     * Runs the first live event on the tile: talks, chests and shops when faced, the others when
     * stepped on. Returns whether one ran.
     */
    private boolean fire(int x, int y, boolean faced) {
        int progress = GameCanvas.stats[9];
        for (int i = 0; i < events.length; i++) {
            short[] e = events[i];
            if (e[0] != x || e[1] != y || progress < e[5] || progress > e[6] || (e[2] <= SHOP) != faced) {
                continue;
            }
            switch (e[2]) {
                case TALK:
                case STORY:
                    GameCanvas.prepareText(e[3]);
                    break;
                case CHEST:
                    GameCanvas.openChest(e[3]);
                    break;
                case SHOP:
                    GameCanvas.level = (byte) e[3];
                    GameCanvas.nextState = 19;
                    break;
                case BATTLE:
                    GameCanvas.battleId = (byte) e[3];
                    GameCanvas.nextState = 12;
                    break;
                default:
                    GameCanvas.enterChoice(e[3], e[4]);
                    break;
            }
            return true;
        }
        return false;
    }

    // One step in twenty that the player walks on the map screen (state 11, not a scripted walk)
    // starts a battle in a chapter that has enemies.
    private boolean randomBattle() {
        if (GameCanvas.nextState != 11 || GameCanvas.renderer.chapterEnemyTypes[GameCanvas.chapter].length == 0 || random.nextInt(20) != 0) {
            return false;
        }
        GameCanvas.battleId = (byte) (1 + random.nextInt(6));
        GameCanvas.nextState = 12;
        return true;
    }

    public void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawLayer(g, 0);
    }

    public void drawForeground(Graphics g) {
        drawLayer(g, 1);
        if (tiles != null) {
            g.drawImage(images[facing * 3 + walkFrame % 3], (posX << 4) - left(), (posY << 4) - top(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawOverlay(Graphics g) {
        drawLayer(g, 2);
    }

    // The view follows the player and stops at the map's edges.
    private int left() {
        return scroll((posX << 4) + 8 - (GameCanvas.screenWidth >> 1), (tiles[0][0].length << 4) - GameCanvas.screenWidth);
    }

    private int top() {
        return scroll((posY << 4) + 8 - (GameCanvas.screenHeight >> 1), (tiles[0].length << 4) - GameCanvas.screenHeight);
    }

    private static int scroll(int wanted, int most) {
        if (most <= 0) {
            return most / 2;
        }
        return wanted < 0 ? 0 : wanted > most ? most : wanted;
    }

    private void drawLayer(Graphics g, int layer) {
        if (tiles == null) {
            return;
        }
        int left = left();
        int top = top();
        for (int row = 0; row < tiles[layer].length; row++) {
            for (int column = 0; column < tiles[layer][row].length; column++) {
                int tile = tiles[layer][row][column];
                int x = (column << 4) - left;
                int y = (row << 4) - top;
                if (tile > 0 && x > -16 && x < GameCanvas.screenWidth && y > -16 && y < GameCanvas.screenHeight) {
                    g.drawImage(spriteSheets[layer][tile], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
