/*
 * Holds game-wide static state (a stats table, the shared Graphics, anchor values, map, chapter
 * and state codes) and a BattleRenderer inner class that draws a turn-based battle one frame at a
 * time. BattleRenderer reads a per-unit table, matriz, whose columns give each unit's image row,
 * alive flag, screen slot and two numeric values. The counter step picks which frame of an
 * animation to draw. At the last step of a unit's attack animation it adds computeDamage to
 * stats[1]. drawQueue and the per-unit draw methods call updatePage when an animation ends.
 * graphics and the anchor fields must be set before any draw method runs, since every draw goes
 * through them.
 */
package pridatix;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * 51 and 54 are the character codes of '3' and '6', the same values MIDP uses for
     * Canvas.KEY_NUM3 and KEY_NUM6. Both fit in a byte.
     */
    static final byte KEY_THREE = 51;
    static final byte KEY_SIX = 54;

    /**
     * Shared numeric table with slots 0 to 9. In the battle code, index 1 is the value that
     * computeDamage lowers, and index 8 is subtracted from a unit's column 4 before the damage is
     * worked out.
     */
    public static int stats[] = new int[10];
    public static GameData player = new GameData();

    public static int frame = 0;

    /**
     * Starts at 176 pixels. The coordinate tables in BattleRenderer use x = 176 for the rightmost
     * slots.
     */
    public static int screenWidth = 176;

    private Random random;

    public static byte currentMap;

    public static byte chapter;

    public static short gameState;

    // Varaiveis relacionadas ao desenho 
    public static Graphics graphics;

    public static final byte ICON_RIGHT = 0x11;

    /**
     * Anchor arguments passed to every drawImage and drawString call. anchor is used for
     * fixed-corner placements, anchorCenter for unit sprites, and textAnchor for the damage
     * numbers at (25, 95).
     */
    public static int anchor;
    public static int anchorCenter;
    public static int textAnchor;

    public static int battleMode = 0;




    /**
     * Inner (non-static) class, so it needs a GameCanvas instance. It draws through the outer
     * static graphics and changes the outer static stats. All of its state is public or package
     * fields that the caller sets before drawing.
     */
    public class BattleRenderer {

        /**
         * Row of matriz for the unit currently acting. The single-unit modes of drawUnits and
         * drawQueue leave this unit out of the static pass and animate it instead.
         */
        public int activeIndex;
        /**
         * Chooses what drawUnits shows. 0 draws idle units plus the target menu, 1 runs the
         * animation queue, and 2 draws all living units plus the use menu. Any other value draws
         * nothing.
         */
        public int phase;
        /**
         * Mode selector for drawQueue. Even values 0, 2 and 4 animate only activeIndex. Odd values
         * 1, 3 and 5 animate every living unit. Values outside 0 to 5 draw nothing and never reach
         * updatePage.
         */
        public int quantity;
        private byte[][][] slotData = new byte[3][21][2];
        String[] selecterOption = { "\u653b\u51fb", "\u6cd5\u672f", "\u7269\u54c1", "\u9003\u8dd1" };
        private byte[][] valueRanges = { { 2, 5 }, { 3, 5 }, { 2, 5 }, { 3, 5 }, { 3, 7 }, { 3, 7 }, { 1, 2 } };
        /**
         * Resting screen point for each of five slots, indexed by matriz[i][2]. That column must
         * therefore stay within 0 to 4, or the lookup throws ArrayIndexOutOfBoundsException.
         */
        public short[][] unitPositions = {
            { 141, 95 },
            { 176, 95 },
            { 176, 135 },
            { 176, 175 },
            { 141, 175 } };
        /**
         * Point where a unit in the matching slot is drawn mid-attack. These points sit far left
         * of the resting points, for example slot 0 at x 35 against a resting x of 141.
         */
        public short[][] attackPositions = {
            { 35, 115 },
            { 53, 115 },
            { 53, 135 },
            { 53, 155 },
            { 35, 155 } };
        /**
         * Each point lies exactly 70 pixels left of the same slot in unitPositions, at the same y.
         * For example, slot 1 is at 106 here against 176 there.
         */
        public short[][] selectedNumber = {
            { 71, 95 },
            { 106, 95 },
            { 106, 135 },
            { 106, 175 },
            { 71, 175 } };
        /**
         * Image strips indexed by matriz[i][0]. Column 0 is the resting frame and column 1 the hit
         * frame used by drawDamageNumber. Higher columns are attack frames. Rows 0 to 5 are used
         * directly by drawBoss, drawGolem, drawBeast, drawEnemy, drawSlime and drawHero.
         */
        public Image[][] arrayImage = new Image[8][];
        /**
         * Shared icon strip. Indices 0 and 1 are swapped at (0, 135) to flash during hits, index 7
         * is the backdrop during drawDamageNumber, and index 20 is the moving effect sprite.
         */
        public Image[] icons;
        /**
         * Number of matriz rows that the loops scan. It must not exceed matriz.length.
         */
        public int count;
        /**
         * One row per unit. [0] is the image row, [1] is nonzero while the unit is drawn, [2] is
         * the slot, [3] is the value calcDamage is added to, and [4] is the value computeDamage
         * subtracts stats[8] from.
         */
        public int[][] matriz;
        /**
         * Animation frame counter that every draw method only reads. Each call renders the frame
         * for the current value, so the caller must advance it between calls.
         */
        public int step;

        /**
         * Desenha a unidade i conforme o passo atual da animação; no último
         * passo aplica o dano em stats[1]
         * 
         * @param i
         *            int
         */
        public void drawHero(int i) {
            switch (step) {
            default:
                break;

            case 0:
                // Step 0 is the wind-up. The attack frame (column 2) is drawn at the unit's
                // resting slot, with icons[0] as the strip at (0, 135).
                graphics.drawImage(arrayImage[5][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
                graphics.drawImage(arrayImage[5][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                // Steps 1 to 6 cycle an effect in three copies, moving from the top-left group (25
                // to 50, 65 to 85) down toward (5 to 35, 87 to 130). Column 3 and column 4 frames
                // alternate.
                graphics.drawImage(arrayImage[5][3], 25, 65, anchor);
                graphics.drawImage(arrayImage[5][3], 50, 65, anchor);
                graphics.drawImage(arrayImage[5][3], 50, 85, anchor);
                break;

            case 2:
                graphics.drawImage(arrayImage[5][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(arrayImage[5][3], 15, 87, anchor);
                graphics.drawImage(arrayImage[5][3], 35, 87, anchor);
                graphics.drawImage(arrayImage[5][3], 35, 107, anchor);
                break;

            case 3:
                graphics.drawImage(arrayImage[5][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(arrayImage[5][4], 5, 110, anchor);
                graphics.drawImage(arrayImage[5][4], 20, 110, anchor);
                graphics.drawImage(arrayImage[5][4], 20, 130, anchor);
                // The damage is recomputed on each frame instead of being stored. The number shown
                // on steps 3 to 6 matches what step 7 applies only while matriz[i][4], stats[8]
                // and stats[1] stay unchanged.
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 4:
                graphics.drawImage(arrayImage[5][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(arrayImage[5][3], 25, 65, anchor);
                graphics.drawImage(arrayImage[5][3], 50, 65, anchor);
                graphics.drawImage(arrayImage[5][3], 50, 85, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 5:
                graphics.drawImage(arrayImage[5][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                // From step 5 on, icons[1] replaces icons[0] at the same spot.
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(arrayImage[5][3], 15, 87, anchor);
                graphics.drawImage(arrayImage[5][3], 35, 87, anchor);
                graphics.drawImage(arrayImage[5][3], 35, 107, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 6:
                graphics.drawImage(arrayImage[5][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(arrayImage[5][4], 5, 110, anchor);
                graphics.drawImage(arrayImage[5][4], 20, 110, anchor);
                graphics.drawImage(arrayImage[5][4], 20, 130, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 7:
                // Final step: the unit returns to its resting frame, the damage is applied, and
                // control passes on through updatePage.
                graphics.drawImage(arrayImage[5][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);

                // computeDamage is non-positive, so this lowers stats[1]. It runs on every call
                // made while step is 7.
                stats[1] += computeDamage(i);
                updatePage();
                break;
            }
        }

        // Dano negativo: -1 no mínimo, limitado ao valor atual de stats[1]
        private int computeDamage(int i) {
            // Worked example: matriz[i][4] = 12 and stats[8] = 5 give classID 7. With stats[1] =
            // 20 the result is -7. With stats[1] = 6 the cap gives -6, so stats[1] ends at exactly
            // 0.
            int classID = matriz[i][4] - stats[8];
            int damage = 0;
            // A unit whose value does not exceed stats[8] still deals 1. For example, 3 - 5 = -2
            // returns -1.
            if (classID <= 0) {
                damage = -1;
            } else if (classID >= stats[1]) {
                damage = 0 - stats[1];
            } else {
                damage = 0 - classID;
            }

            return damage;
        }

        /**
         * Desenha a unidade i conforme o passo atual da animação; no último
         * passo aplica o dano em stats[1]
         * 
         * @param i
         *            int
         */
        public void drawEnemy(int i) {
            switch (step) {
            default:
                break;

            case 0:
                // Step 0 shows the attack frame in place. Steps 1 and 6 draw it at the attack
                // point using the corner anchor instead of the centre anchor.
                graphics.drawImage(arrayImage[3][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 6:
                // Steps 1 and 6 share a body, so the lunge out and the return look the same.
                graphics.drawImage(arrayImage[3][2], attackPositions[matriz[i][2]][0], attackPositions[matriz[i][2]][1], anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 2:
                // Steps 2 to 5 hold the attacker at the fixed point (35, 135). Only the effect and
                // the icon change.
                graphics.drawImage(arrayImage[3][2], 35, 135, anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 3:
                graphics.drawImage(arrayImage[3][2], 35, 135, anchor);
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Effect columns 3, 4 and 5 play in turn, centred at (20, 110) by an explicit
                // HCENTER | VCENTER anchor instead of the shared fields.
                graphics.drawImage(arrayImage[3][3], 20, 110, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 4:
                graphics.drawImage(arrayImage[3][2], 35, 135, anchor);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(arrayImage[3][4], 20, 110, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 5:
                graphics.drawImage(arrayImage[3][2], 35, 135, anchor);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(arrayImage[3][5], 20, 110, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 7:
                // Step 7 is this unit's last frame. drawEnemy has no step 8, unlike drawBeast,
                // drawSlime and drawGolem.
                graphics.drawImage(arrayImage[3][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                updatePage();
                break;
            }
        }

        /**
         * Desenha a unidade i conforme o passo atual da animação; no último
         * passo aplica o dano em stats[1]
         * 
         * @param i
         *            int
         */
        public void drawBeast(int i) {
            switch (step) {
            default:
                break;

            case 0:
                // Every placement for this row is lifted 10 pixels above the slot point.
                graphics.drawImage(arrayImage[2][3], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1] - 10, anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 7:
                graphics.drawImage(icons[0], 0, 135, anchor);
                // Steps 1 and 7 draw column 2 at the attack point, lifted by 10 pixels.
                graphics.drawImage(arrayImage[2][2], attackPositions[matriz[i][2]][0], attackPositions[matriz[i][2]][1] - 10, anchor);
                break;

            case 2:
            case 4:
            case 6:
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Even steps 2, 4 and 6 show column 3, and odd steps 3 and 5 show column 2, at the
                // same point (20, 125). This makes the sprite flicker while the number shows.
                graphics.drawImage(arrayImage[2][3], 20, 125, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                // In this branch the icon is drawn one pixel to the right, at x 1.
                graphics.drawImage(icons[1], 1, 135, anchor);
                graphics.drawImage(arrayImage[2][2], 20, 125, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 8:
                // Step 8 ends the animation, so this unit uses nine steps (0 to 8), one more than
                // drawHero and drawEnemy.
                graphics.drawImage(arrayImage[2][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1] - 10, anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                updatePage();
                break;
            }
        }

        /**
         * Desenha a unidade i conforme o passo atual da animação; no último
         * passo aplica o dano em stats[1]
         * 
         * @param i
         *            int
         */
        public void drawSlime(int i) {
            switch (step) {
            default:
                break;

            case 0:
                // Same step layout as drawBeast, but with no lift at rest and with image row 4.
                graphics.drawImage(arrayImage[4][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 7:
                graphics.drawImage(arrayImage[4][2], attackPositions[matriz[i][2]][0], attackPositions[matriz[i][2]][1] - 10, anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 2:
            case 4:
            case 6:
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Both step groups draw the same column 2 frame at (20, 135). Only the steps'
                // grouping differs.
                graphics.drawImage(arrayImage[4][2], 20, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(arrayImage[4][2], 20, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 8:
                // Step 8 restores the resting frame and applies the damage once per call at this
                // step.
                graphics.drawImage(arrayImage[4][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                updatePage();
                break;
            }
        }

        /**
         * Desenha a unidade i conforme o passo atual da animação; no último
         * passo aplica o dano em stats[1]
         * 
         * @param i
         *            int
         */
        public void drawGolem(int i) {
            switch (step) {
            default:
                break;

            case 0:
                // Golem row 1 follows the nine-step layout, with steps 1 and 7 drawn 20 pixels
                // above the attack point.
                graphics.drawImage(arrayImage[1][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
            case 7:
                graphics.drawImage(arrayImage[1][3], attackPositions[matriz[i][2]][0], attackPositions[matriz[i][2]][1] - 20, anchor);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 2:
            case 4:
            case 6:
                graphics.drawImage(icons[1], 1, 135, anchor);
                // Even steps draw column 2 with the icon at x 1. Odd steps 3 and 5 draw column 3
                // with the icon at x 0, giving a small shake.
                graphics.drawImage(arrayImage[1][2], 20, 128, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(arrayImage[1][3], 20, 128, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 8:
                // Step 8 is the golem's final frame: resting image, damage applied to stats[1],
                // then updatePage.
                graphics.drawImage(arrayImage[1][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                updatePage();
                break;
            }
        }

        /**
         * Desenha a unidade i conforme o passo atual da animação; no último
         * passo aplica o dano em stats[1]
         * 
         * @param i
         *            int
         */
        public void drawBoss(int i) {
            switch (step) {
            default:
                break;

            case 0:
                // Boss row 0 stays at its slot throughout. Its effect frames, columns 3 and 4, are
                // drawn at (0, 135) over the icon strip.
                graphics.drawImage(arrayImage[0][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                break;

            case 1:
                graphics.drawImage(arrayImage[0][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);
                graphics.drawImage(arrayImage[0][3], 0, 135, anchor);
                break;

            case 2:
            case 4:
                graphics.drawImage(arrayImage[0][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[1], 0, 135, anchor);
                // Steps 2 and 4 show effect column 4. Steps 3 and 5 show column 3, drawn along
                // with the damage number.
                graphics.drawImage(arrayImage[0][4], 0, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);
                break;

            case 3:
            case 5:
                graphics.drawImage(arrayImage[0][2], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[1], 0, 135, anchor);
                graphics.drawImage(arrayImage[0][3], 0, 135, anchor);
                graphics.drawString(computeDamage(i) + "", 25, 95, textAnchor);

            case 6:
                // Step 6 is the boss's final frame. It restores column 0, applies the damage, and
                // calls updatePage.
                graphics.drawImage(arrayImage[0][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1], anchorCenter);
                graphics.drawImage(icons[0], 0, 135, anchor);

                stats[1] += computeDamage(i);
                updatePage();
                break;
            }
        }

        // Desenha as unidades vivas conforme a fase da batalha
        public void drawUnits() {
            // Idle view: every living unit except the acting one is drawn at rest, then
            // drawTargetMenu draws over them.
            if (phase == 0) {
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(arrayImage[matriz[i][0]][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1],
                                anchorCenter);
                        }
                    }
                }

                drawTargetMenu();
            } else if (phase == 1) {
                // Phase 1 hands all drawing to drawQueue, which also decides when to call
                // updatePage.
                drawQueue();
            } else if (phase == 2) {
                // In phase 2 no unit is skipped, including activeIndex.
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        graphics.drawImage(arrayImage[matriz[i][0]][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1],
                            anchorCenter);
                    }
                }
                drawUseMenu();
            }
        }

        // Anima a unidade ativa ou todas as unidades vivas, e avança ao fim da animação
        private void drawQueue() {

            // Mode 2: the other living units are drawn at rest, and drawActionIcons animates only
            // activeIndex. The sequence ends once step reaches 14.
            if (quantity == 2) {
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(arrayImage[matriz[i][0]][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1],
                                anchorCenter);
                        }
                    }
                }
                drawActionIcons(activeIndex);

                // The check uses >=, so updatePage runs on every frame from step 14 on, until step
                // or quantity changes.
                if (step >= 14) {
                    updatePage();
                }
            } else if (quantity == 3) {
                // Mode 3: drawActionIcons runs for every living unit with the same step value, so
                // all of them animate in sync.
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        drawActionIcons(i);
                    }
                }

                if (step >= 14) {
                    updatePage();
                }
            } else if (quantity == 0) {
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(arrayImage[matriz[i][0]][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1],
                                anchorCenter);
                        }
                    }
                }
                // Modes 0 and 1 hand off to drawUnit and wait until step 16. This leaves room for
                // the longest per-unit animation, which ends at step 8.
                drawUnit(activeIndex);

                if (step >= 16) {
                    updatePage();
                }
            } else if (quantity == 1) {
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        drawUnit(i);
                    }
                }

                if (step >= 16) {
                    updatePage();
                }
            } else if (quantity == 4) {
                // Mode 4: all other living units are drawn at rest while drawDamageNumber animates
                // the hit on activeIndex.
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        if (activeIndex != i) {
                            graphics.drawImage(arrayImage[matriz[i][0]][0], unitPositions[matriz[i][2]][0], unitPositions[matriz[i][2]][1],
                                anchorCenter);
                        }
                    }
                }
                drawDamageNumber(activeIndex);

                if (step >= 14) {
                    updatePage();
                }
            } else if (quantity == 5) {
                // Mode 5 animates a hit on every living unit at once, each reading the same step.
                for (int i = 0; i < count; i++) {
                    if (matriz[i][1] != 0) {
                        drawDamageNumber(i);
                    }
                }

                if (step >= 14) {
                    updatePage();
                }
            }

        }

        /**
         * Animates an effect that travels onto a target, shows its number, applies calcDamage to
         * matriz[targetIndex][3] at step 9, and blinks the target on steps 10 to 14. Steps above
         * 14 draw nothing.
         */
        private void drawDamageNumber(int targetIndex) {
            // Any exception thrown while drawing, such as a bad index or a missing image, is
            // caught and dropped. The rest of that frame for this target is skipped silently.
            try {
                switch (step) {
                case 0:
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][0], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    break;

                case 1:
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][0], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    // The effect sprite icons[20] appears at (36, 135) on step 1, then moves to
                    // the target slot's attack point on step 2.
                    graphics.drawImage(icons[20], 36, 135, anchor);
                    break;

                case 2:
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][0], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], attackPositions[matriz[targetIndex][2]][0], attackPositions[matriz[targetIndex][2]][1], anchor);
                    break;

                case 3:
                case 6:
                    // Steps 3 to 8 show the target's hit frame (column 1). The effect closes in
                    // from 30 pixels left of the slot on steps 3 and 6, to 20 left on 4 and 7, to
                    // the slot itself on 5 and 8.
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][1], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], unitPositions[matriz[targetIndex][2]][0] - 30, unitPositions[matriz[targetIndex][2]][1],
                        anchorCenter);

                    int classID2 = calcDamage(targetIndex);
                    // The number is drawn above the slot by the height of the target's resting
                    // frame, whatever the hit frame's height.
                    graphics.drawString(classID2 + "", unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1]
                            - arrayImage[matriz[targetIndex][0]][0].getHeight(), anchorCenter);
                    break;

                case 4:
                case 7:
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][1], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], unitPositions[matriz[targetIndex][2]][0] - 20, unitPositions[matriz[targetIndex][2]][1],
                        anchorCenter);

                    int classID = calcDamage(targetIndex);
                    graphics.drawString(classID + "", unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1]
                            - arrayImage[matriz[targetIndex][0]][0].getHeight(), anchorCenter);
                    break;

                case 5:
                case 8:
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][1], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[7], 0, 135, anchor);
                    graphics.drawImage(icons[20], unitPositions[matriz[targetIndex][2]][0], unitPositions[matriz[targetIndex][2]][1],
                        anchorCenter);
                    int classID3 = calcDamage(targetIndex);
                    graphics.drawString(classID3 + "", unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1]
                            - arrayImage[matriz[targetIndex][0]][0].getHeight(), anchorCenter);
                    break;

                case 9:
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][0], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[0], 0, 135, anchor);
                    // The damage is added to column 3 only at step 9, and again on every call made
                    // while step is 9. The earlier steps only display the value.
                    matriz[targetIndex][3] += calcDamage(targetIndex);
                    break;

                case 10:
                case 12:
                    // On steps 10 and 12 a target whose column 3 is no longer positive is not
                    // drawn, while steps 11 and 13 always draw it. A defeated target therefore
                    // blinks.
                    if (matriz[targetIndex][3] > 0) {
                        graphics.drawImage(arrayImage[matriz[targetIndex][0]][0], unitPositions[matriz[targetIndex][2]][0],
                            unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    }
                    graphics.drawImage(icons[0], 0, 135, anchor);
                    break;

                case 11:
                case 13:
                    graphics.drawImage(arrayImage[matriz[targetIndex][0]][0], unitPositions[matriz[targetIndex][2]][0],
                        unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    graphics.drawImage(icons[0], 0, 135, anchor);

                    break;
                case 14:
                    // Step 14 keeps the target only if column 3 is still positive, which is the
                    // last frame before drawQueue calls updatePage.
                    if (matriz[targetIndex][3] > 0) {
                        graphics.drawImage(arrayImage[matriz[targetIndex][0]][0], unitPositions[matriz[targetIndex][2]][0],
                            unitPositions[matriz[targetIndex][2]][1], anchorCenter);
                    }
                    graphics.drawImage(icons[0], 0, 135, anchor);
                    break;
                }
            } catch (Exception w) {

            }
        }                  
    }

}
