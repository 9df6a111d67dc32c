/*
 * Keeps a level's moving platforms and interactive objects as rows of short values in two static
 * tables, fills them per stage, and each frame moves, draws and tests them against the player.
 * loadLevel fills the tables that the update methods walk. updatePlatforms and updateActors each
 * walk their table once per call and read and write GameScreen's player and animation fields
 * directly, so their order within a frame decides whose changes to playerX, playerY or action
 * stand. Most rows are handled only while their x is near the camera, and a used-up row is parked
 * at x -900 so that test drops it. Taken items and opened gates also rewrite TileMap.mapData, and
 * restoreTiles reapplies those edits from the flags left in the rows; checkCollision is the
 * point-against-box test both update methods share.
 */
import java.util.Random;

import javax.microedition.lcdui.Displayable;

public class LevelObjects {
    /**
     * Each row is {type, x, y, mode, range, counter, contact}. Types 1 and 4 move vertically and
     * type 2 horizontally, by |counter|, which sweeps between 0 and range. For type 1, mode 0
     * moves and mode 1 stands still. Contact is 0 for none, 1 for standing on it, 2 for touching
     * its side, and 9 for standing on a still type 1 platform. The field is static, so every
     * instance shares the same table.
     */
    public static short[][] platforms;
    /**
     * Column 0 is the type, which picks the branch in updateActors, and columns 1 and 2 are the x
     * and y used for drawing and hit tests. The other columns are per-type state such as counters,
     * ids and flags. Rows have 3 to 8 columns: type 12 rows have only three, so reading column 3
     * or beyond of such a row would throw.
     */
    public static short[][] enemies;
    /**
     * touching and touchedX record the type 3 or 5 trigger the player stands on. The trigger is
     * identified only by its x, so two triggers with the same x can't be told apart.
     */
    public static byte touching = 0;
    public static short touchedX = 0;
    /**
     * Reset to 0 each time a closed type 3 barrier is processed; no other code here changes it.
     */
    public byte spriteState = 0;
    public Random random;
    /**
     * Set in the type 8 branch when an item is taken and cleared a few statements later in the
     * same pass, so it does not carry over from one row to the next.
     */
    public byte collected = 0;
    /**
     * bottomContact and topContact report how the player meets a closed type 3 barrier this frame:
     * body zone, top zone or neither. An open barrier clears both. With several type 3 rows, the
     * last one in the table sets the final values.
     */
    public static byte bottomContact;
    public static byte topContact;

    public LevelObjects(Random random) {
        this.random = random;
    }

    /**
     * Replaces both tables with fresh literals for stages 1 to 5, so calling it again restores
     * every row, counter and flag to its starting value. Any other stage value leaves the tables
     * as they were. Stages 1 and 3 get an empty platform table, so updatePlatforms' loop does
     * nothing there.
     */
    public void loadLevel() {
        if (GameScreen.stage == 1) {
            platforms = new short[0][];
            enemies = new short[][]{{8, 186, 153, 0, 0}, {8, 199, 116, 3, 0}, {8, 380, 137, 0, 0}, {8, 404, 208, 2, 0}, {8, 760, 70, 1, 0}, {8, 720, 233, 0, 0}, {12, 1004, 97}, {13, 508, 110, 0, 0}, {13, 468, 110, 0, 0}, {13, 428, 110, 0, 0}, {10, 52, 192, 0, 0, 0, 0}, {10, 365, 65, 0, 0, 0, 0}, {10, 380, 65, 0, 0, 0, 0}, {10, 754, 166, 0, 0, 0, 0}, {11, 393, 201, 3, 0, 0, 0}, {11, 358, 65, 10, 0, 0, 0}, {11, 555, 105, 5, 0, 0, 0}};
        } else if (GameScreen.stage == 4) {
            // Type 5 rows name a platform by its index in column 3: the stage 4 row {5, 10, 225,
            // 1, ...} points at platforms[1], the type 1 platform in mode 1. Reordering this table
            // means updating those indices.
            platforms = new short[][]{{1, 192, 146, 0, 80, 0, 0}, {1, 238, 82, 1, 64, 0, 0}, {1, 288, 82, 0, 48, 0, 0}, {4, 644, 60, 0, 54, 0, 0}, {4, 706, 60, 0, 56, 0, 0}, {2, 840, 52, 0, 42, 0, 0}, {2, 914, 52, 0, 42, 0, 0}, {1, 1002, 40, 0, 176, 0, 0}};
            // Type 7 pickups and type 9 gates are paired by column 3. The pickup at x 600 and the
            // gate at x 952 both carry 1, and the pickup at x 648 and the gate at x 560 both carry
            // 2.
            enemies = new short[][]{{3, 340, 40, 0, 0, 94, 145, 0}, {5, 10, 225, 1, 0, 0, 0, 0}, {8, 304, 177, 0, 0}, {8, 20, 49, 3, 0}, {8, 356, 233, 0, 0}, {8, 40, 54, 2, 0}, {8, 274, 238, 1, 0}, {8, 906, 176, 1, 0}, {8, 926, 176, 0, 0}, {9, 952, 232, 1, 1, 0, 0}, {9, 560, 192, 2, 0, 0, 0}, {7, 600, 80, 1, 32, 0}, {7, 648, 232, 2, 101, 0}, {10, 21, 122, 0, 0, 0, 0}, {10, 151, 184, 0, 0, 0, 0}, {10, 798, 65, 0, 0, 0, 0}, {10, 522, 196, 0, 0, 0, 0}, {12, 940, 233}};
        } else if (GameScreen.stage == 3) {
            platforms = new short[0][];
            enemies = new short[][]{{8, 176, 164, 0, 0}, {8, 292, 233, 3, 0}, {8, 138, 166, 2, 0}, {8, 760, 238, 1, 0}, {8, 822, 236, 0, 0}, {9, 200, 233, 1, 1, 0, 0}, {9, 400, 233, 4, 1, 0, 0}, {9, 460, 233, 2, 0, 0, 0}, {9, 664, 152, 3, 0, 0, 0}, {9, 880, 80, 4, 0, 0, 0}, {9, 912, 152, 2, 0, 0, 0}, {7, 96, 224, 2, 2, 0}, {7, 328, 80, 1, 35, 0}, {7, 350, 240, 3, 2, 0}, {7, 512, 56, 2, 6, 0}, {7, 688, 224, 4, 33, 0}, {7, 1000, 232, 4, 33, 0}, {10, 26, 160, 0, 0, 0, 0}, {10, 143, 228, 0, 0, 0, 0}, {10, 505, 157, 0, 0, 0, 0}, {10, 987, 155, 0, 0, 0, 0}, {12, 992, 80}};
        } else if (GameScreen.stage == 2) {
            platforms = new short[][]{{1, 1000, 71, 1, 72, 0, 0}, {4, 354, 140, 80, 50, 0, 0}, {4, 418, 100, 80, 90, 0, 0}, {4, 474, 60, 4, 188, 0, 0}};
            enemies = new short[][]{{5, 548, 65, 0, 0, 0, 0, 0}, {8, 180, 150, 1, 0}, {8, 822, 70, 1, 0}, {8, 306, 145, 0, 0}, {8, 148, 145, 3, 0}, {8, 656, 145, 0, 0}, {12, 1002, 233}, {9, 96, 144, 2, 0, 0, 0}, {7, 24, 64, 2, 39, 0}, {7, 344, 72, 4, 101, 0}, {9, 224, 144, 4, 0, 0, 0}, {7, 856, 153, 3, 104, 0}, {7, 738, 145, 1, 104, 0}, {9, 776, 144, 3, 1, 0, 0}, {9, 928, 232, 1, 0, 0, 0}, {10, 316, 209, 0, 0, 0, 0}, {10, 275, 151, 0, 0, 0, 0}, {10, 946, 147, 0, 0, 0, 0}, {10, 568, 233, 0, 0, 0, 0}, {13, 268, 67, 0, 0}, {13, 308, 67, 0, 0}};
        } else if (GameScreen.stage == 5) {
            // Platforms 1 and 2 start in mode 1 at y 16. The type 5 rows at x 216 and 248 switch
            // them to mode 0, and updatePlatforms then pins them to y 40 because this is stage 5.
            platforms = new short[][]{{1, 278, 40, 0, 96, 0, 0}, {1, 334, 16, 1, 84, 0, 0}, {1, 390, 16, 1, 60, 0, 0}};
            enemies = new short[][]{{5, 216, 140, 1, 0, 0, 0, 0}, {5, 248, 220, 2, 0, 0, 0, 0}, {8, 816, 102, 0, 0}, {8, 308, 144, 0, 0}, {8, 120, 40, 0, 0}, {8, 20, 36, 3, 0}, {8, 724, 45, 1, 0}, {8, 132, 238, 2, 0}, {8, 476, 238, 1, 0}, {9, 944, 160, 2, 1, 0, 0}, {9, 195, 152, 3, 0, 0, 0}, {9, 960, 232, 4, 0, 0, 0}, {7, 134, 104, 3, 32, 0}, {7, 872, 160, 2, 32, 0}, {7, 814, 232, 4, 32, 0}, {10, 192, 89, 0, 0, 0, 0}, {10, 300, 233, 0, 0, 0, 0}, {10, 779, 102, 0, 0, 0, 0}, {10, 925, 233, 0, 0, 0, 0}, {12, 974, 97}, {13, 596, 46, 0, 0}, {13, 636, 46, 0, 0}, {13, 572, 179, 0, 0}, {13, 540, 179, 0, 0}, {13, 516, 234, 0, 0}, {13, 548, 234, 0, 0}, {13, 580, 234, 0, 0}, {3, 996, 151, 0, 0, 641, 176, 0}, {6, 92, 88, 0, 0, 3, 0}, {6, 108, 88, 0, 0, 3, 0}};
        }
    }

    /**
     * Moves each platform near the camera one 2-pixel step, draws it, and carries a player
     * standing on it. It then sets the contact column from two tests: a foot point for landing and
     * a side strip for bumping. Any exception thrown inside the loop is caught at the end, which
     * ends the pass for the remaining platforms this frame.
     */
    public void updatePlatforms() {
        try {
            for (byte k = 0; k < platforms.length; k++) {
                // Culls by x only. A platform is processed while its x lies between one screen
                // width left of scrollX and two screen widths right of it. For example, with
                // scrollX 300 and screenWidth 100 that is 200 to 500 inclusive.
                if (platforms[k][1] >= GameScreen.camera.scrollX - GameScreen.screenWidth && platforms[k][1] <= GameScreen.camera.scrollX + (GameScreen.screenWidth << 1)) {
                    if (platforms[k][0] == 1 && platforms[k][3] == 0) {
                        // In stage 5, a type 1 platform running in mode 0 is pinned to y 40. This
                        // is what moves platforms released by a type 5 trigger from their stored y
                        // 16 down to 40.
                        if (GameScreen.stage == 5 && platforms[k][2] != 40) {
                            platforms[k][2] = 40;
                        }
                        // Column 5 is a signed step counter, and its absolute value is the
                        // displacement. On reaching the range it flips sign and steps on. With
                        // range 80 the values run 0, 2, ..., 80, -78, -76, ..., 0, 2, so the
                        // displacement sweeps 0 to 80 and back, 2 pixels per frame.
                        if (Math.abs(platforms[k][5]) >= platforms[k][4]) {
                            platforms[k][5] = (short) (-platforms[k][5]);
                            platforms[k][5] += 2;
                            if (platforms[k][6] == 1) {
                                // At the flip the displacement drops by 2, from 80 to 78, so a
                                // rider is raised 2 pixels to stay on the surface.
                                GameScreen.playerY -= 2;
                            }
                        } else {
                            // A negative counter means the displacement is shrinking, so the rider
                            // moves up; zero or positive means it grows, so the rider moves down.
                            // The sign is read before the +2 step, which is why -2 counts as
                            // shrinking (abs 2 to 0) and 0 as growing (0 to 2).
                            if (platforms[k][6] == 1) {
                                if (platforms[k][5] < 0) {
                                    GameScreen.playerY -= 2;
                                } else {
                                    GameScreen.playerY += 2;
                                }
                            }
                            platforms[k][5] += 2;
                        }
                        // Drawn 2 pixels below y plus the displacement. The hit box is placed 3
                        // pixels lower still, at y + 5 + displacement.
                        GameScreen.camera.drawSprite(platforms[k][1], (short) (platforms[k][2] + 2 + Math.abs(platforms[k][5])), (byte) 56, (byte) 2, (byte) 0);
                        // Landing test. With zero width and height the player's box is a single
                        // point: the screen-centred x at playerY + 54 + 15. The test asks whether
                        // that point lies in the 34 by 10 box starting 18 pixels left of the
                        // platform x. checkCollision cannot return 2 here, because a point inside
                        // the box is never more than 14 pixels above its top.
                        if (checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0, (short) (platforms[k][1] - 18), (short) (platforms[k][2] + 5 + Math.abs(platforms[k][5])), (byte) 34, (byte) 10) == 1) {
                            // Only the first frame of contact resets the animation and snaps the
                            // player. Later frames rely on the 2-pixel carry to keep the foot
                            // point in the box.
                            if (platforms[k][6] != 1) {
                                platforms[k][6] = 1;
                                GameScreen.frame = (byte) 0;
                                GameScreen.action = 0;
                                GameScreen.counter = (short) 0;
                                GameScreen.hitFlag = (byte) 0;
                                GameScreen.animStep = (byte) 0;
                                GameScreen.actionCode = (byte) 0;
                                // Snaps the feet onto the surface. The test point becomes playerY
                                // + 69 = y + displacement + 7, which is 2 pixels inside the box
                                // that starts at y + displacement + 5, so the next frame still
                                // reports contact.
                                GameScreen.playerY = (short) (platforms[k][2] + Math.abs(platforms[k][5]) - 54 - 8);
                            }
                        } else if (checkCollision((byte) (GameScreen.facing == 0 ? 8 : -8), (byte) -15, (byte) 0, (byte) 15, platforms[k][1], (short) (platforms[k][2] + 5 + Math.abs(platforms[k][5])), (byte) 40, (byte) 8) == 1) {
                            // Side test: a 15-pixel vertical strip 8 pixels ahead of the player's
                            // centre, +8 for facing 0 and -8 otherwise, from playerY + 39 down,
                            // against a 40 by 8 box at the platform x. It returns 1 while the
                            // strip's top lies from 14 pixels above the box top to its bottom
                            // edge. At exactly 15 pixels above, it returns 2, which falls to the
                            // no-contact branch.
                            platforms[k][6] = 2;
                        } else {
                            platforms[k][6] = 0;
                        }
                    } else if (platforms[k][0] == 1 && platforms[k][3] == 1 && platforms[k][6] != 9) {
                        // Mode 1 is a still type 1 platform. Column 5 is not stepped, so the
                        // platform is drawn at its starting displacement and nothing carries the
                        // player. It stays still until a type 5 trigger sets its mode to 0.
                        GameScreen.camera.drawSprite(platforms[k][1], (short) (platforms[k][2] + 2 + Math.abs(platforms[k][5])), (byte) 56, (byte) 2, (byte) 0);
                        GameScreen.camera.drawSpriteNoOp((short) (platforms[k][1] - 18), (short) (platforms[k][2] + 5 + Math.abs(platforms[k][5])), (byte) 34, (byte) 10, (byte) 54);
                        if (checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0, (short) (platforms[k][1] - 18), (short) (platforms[k][2] + 5 + Math.abs(platforms[k][5])), (byte) 34, (byte) 10) == 1 && platforms[k][6] != 1) {
                            // Landing on a still platform sets contact 9, so later frames go to
                            // the contact 9 branch instead of this one.
                            platforms[k][6] = 9;
                            // Landing cancels the current action unless it is 15 to 20, -27 or -9.
                            // It resets animStep unless the action is -27 or -9. The vertical snap
                            // uses the same 62-pixel offset as the moving case.
                            if ((GameScreen.action < 15 || GameScreen.action > 20) && GameScreen.action != -27 && GameScreen.action != -9) {
                                GameScreen.frame = (byte) 0;
                                GameScreen.action = 0;
                                GameScreen.hitFlag = (byte) 0;
                            }
                            if (GameScreen.action != -27 && GameScreen.action != -9) {
                                GameScreen.animStep = (byte) 0;
                            }
                            GameScreen.actionCode = (byte) 0;
                            GameScreen.playerY = (short) (platforms[k][2] + Math.abs(platforms[k][5]) - 54 - 8);
                        }
                    } else if (platforms[k][0] == 1 && platforms[k][6] == 9) {
                        // Contact 9 holds while the foot point stays in the box; leaving it
                        // returns the platform to 0, so the mode 1 branch can catch the next
                        // landing. A platform switched to mode 0 while at 9 is taken by the first
                        // branch instead, which treats 9 as no contact and lands the player again.
                        GameScreen.camera.drawSprite(platforms[k][1], (short) (platforms[k][2] + 2 + Math.abs(platforms[k][5])), (byte) 56, (byte) 2, (byte) 0);
                        if (checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0, (short) (platforms[k][1] - 18), (short) (platforms[k][2] + 5 + Math.abs(platforms[k][5])), (byte) 34, (byte) 10) != 1) {
                            platforms[k][6] = 0;
                        }
                    } else if (platforms[k][0] == 2) {
                        // Type 2 is the horizontal twin of the type 1 sweep. The counter rules are
                        // the same, but the displacement is added to x and a rider is carried in
                        // playerX.
                        if (Math.abs(platforms[k][5]) >= platforms[k][4]) {
                            platforms[k][5] = (short) (-platforms[k][5]);
                            platforms[k][5] += 2;
                            if (platforms[k][6] == 1) {
                                GameScreen.playerX -= 2;
                            }
                        } else {
                            if (platforms[k][6] == 1) {
                                if (platforms[k][5] < 0) {
                                    GameScreen.playerX -= 2;
                                } else {
                                    GameScreen.playerX += 2;
                                }
                            }
                            platforms[k][5] += 2;
                        }
                        GameScreen.camera.drawSprite((short) (platforms[k][1] + Math.abs(platforms[k][5])), (short) (platforms[k][2] + 4), (byte) 56, (byte) 2, (byte) 0);
                        // The landing box follows the moving x: it starts 15 pixels left of the
                        // drawn position and is 36 wide. Unlike the vertical types, first contact
                        // resets the animation but does not snap playerY.
                        if (checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0, (short) (platforms[k][1] + Math.abs(platforms[k][5]) - 15), (short) (platforms[k][2] + 5), (byte) 36, (byte) 8) == 1) {
                            if (platforms[k][6] != 1) {
                                platforms[k][6] = 1;
                                GameScreen.frame = (byte) 0;
                                GameScreen.counter = (short) 0;
                                GameScreen.action = 0;
                                GameScreen.hitFlag = (byte) 0;
                                GameScreen.animStep = (byte) 0;
                                GameScreen.actionCode = (byte) 0;
                            }
                        } else if (checkCollision((byte) (GameScreen.facing == 0 ? 8 : -8), (byte) -15, (byte) 0, (byte) 15, (short) (platforms[k][1] + Math.abs(platforms[k][5]) - 15), (short) (platforms[k][2] + 5), (byte) 36, (byte) 8) == 1) {
                            // Same side strip as for type 1, tested against this platform's moving
                            // box.
                            platforms[k][6] = 2;
                        } else {
                            platforms[k][6] = 0;
                        }
                    } else if (platforms[k][0] == 4) {
                        // Type 4 moves vertically with the same counter rules as type 1. It is
                        // drawn at y + displacement with a different sprite and uses a 12-pixel
                        // landing box starting 20 pixels above that.
                        if (Math.abs(platforms[k][5]) >= platforms[k][4]) {
                            platforms[k][5] = (short) (-platforms[k][5]);
                            platforms[k][5] += 2;
                            if (platforms[k][6] == 1) {
                                GameScreen.playerY -= 2;
                            }
                        } else {
                            if (platforms[k][6] == 1) {
                                if (platforms[k][5] < 0) {
                                    GameScreen.playerY -= 2;
                                } else {
                                    GameScreen.playerY += 2;
                                }
                            }
                            platforms[k][5] += 2;
                        }
                        GameScreen.camera.drawSprite(platforms[k][1], (short) (platforms[k][2] + Math.abs(platforms[k][5])), (byte) 59, (byte) 2, (byte) 0);
                        if (checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0, (short) (platforms[k][1] - 12), (short) (platforms[k][2] - 20 + Math.abs(platforms[k][5])), (byte) 30, (byte) 12) == 1) {
                            if (platforms[k][6] != 1) {
                                GameScreen.counter = (short) 0;
                                platforms[k][6] = 1;
                                GameScreen.action = 0;
                                GameScreen.hitFlag = (byte) 0;
                                GameScreen.animStep = (byte) 0;
                                // The snap offset is 86 here. The foot point becomes y +
                                // displacement - 17, which is 3 pixels inside the box that starts
                                // at y + displacement - 20.
                                GameScreen.playerY = (short) (platforms[k][2] + Math.abs(platforms[k][5]) - 54 - 32);
                                GameScreen.actionCode = (byte) 0;
                            }
                        } else if (checkCollision((byte) (GameScreen.facing == 0 ? 8 : -8), (byte) -20, (byte) 0, (byte) 48, (short) (platforms[k][1] - 18), (short) (platforms[k][2] - 20 + Math.abs(platforms[k][5])), (byte) 34, (byte) 8) == 1) {
                            // The side strip here reaches from 20 pixels above the player's
                            // reference point (playerY + 54) down 48 pixels, against a 34 by 8 box
                            // 18 pixels left of x.
                            platforms[k][6] = 2;
                        } else {
                            platforms[k][6] = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs one frame of every interactive object. Each row near the camera goes to the branch for
     * its type, which may draw it, test it against the player, and change both the row and
     * GameScreen state. Type 3 barriers and the counters of types 3, 5, 9 and 10 are then updated
     * for every row, whatever its x. As in updatePlatforms, an exception ends the pass for the
     * remaining rows.
     */
    public void updateActors() {
        try {
            for (byte enemyIdx = 0; enemyIdx < enemies.length; enemyIdx++) {
                // Same x-only camera window as updatePlatforms. A row moved to x -900 leaves the
                // window as long as scrollX - screenWidth stays above -900.
                if (enemies[enemyIdx][1] >= GameScreen.camera.scrollX - GameScreen.screenWidth && enemies[enemyIdx][1] <= GameScreen.camera.scrollX + (GameScreen.screenWidth << 1)) {
                    // Type 5 is a trigger that releases a still platform. Column 3 is a platform
                    // index, column 4 is 1 once fired, and columns 6 and 7 are counters advanced
                    // at the end of the loop.
                    if (enemies[enemyIdx][0] == 5) {
                        GameScreen.camera.drawSpriteNoOp(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 16, (byte) 16, (byte) 53);
                        // The player's test box is 20 by 8, starting 8 pixels left of the
                        // screen-centred x at playerY + 54. The trigger is 16 by 16 at its x and
                        // y.
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, 20, 8, enemies[enemyIdx][1], enemies[enemyIdx][2], 16, 16) == 1 && enemies[enemyIdx][4] != 1) {
                            // Column 7 starts counting on the first touch. The counter code at the
                            // end of the loop then advances it until it becomes -1.
                            if (enemies[enemyIdx][7] == 0) {
                                enemies[enemyIdx][7] = (short) 1;
                            }
                            // Fires when actionCode is 53 or -5, or introShown is 1, while the
                            // player is on the trigger. The row at x 492 is excluded here and
                            // handled by its own branch.
                            if ((GameScreen.actionCode == 53 || GameScreen.actionCode == -5 || GameScreen.introShown == 1) && enemies[enemyIdx][1] != 492) {
                                enemies[enemyIdx][7] = (short) -1;
                                GameScreen.introShown = (byte) 0;
                                if (enemies[enemyIdx][6] == 0) {
                                    enemies[enemyIdx][6] = (short) 1;
                                }
                                // Switching the indexed platform to mode 0 makes updatePlatforms
                                // start moving it on its next call; in stage 5 that also pins it
                                // to y 40.
                                platforms[enemies[enemyIdx][3]][3] = (short) 0;
                                GameScreen.frame = (byte) 44;
                                enemies[enemyIdx][4] = (short) 1;
                            }
                            // Set on every touching frame, fired or not. touchedX is what the next
                            // branch uses to notice that the player has left.
                            touching = (byte) 1;
                            touchedX = enemies[enemyIdx][1];
                            GameScreen.actionCode = (byte) 0;
                        } else if (touchedX == enemies[enemyIdx][1] && enemies[enemyIdx][4] == 1) {
                            // After firing, the row is parked at -900 only once the player steps
                            // off. This is detected by touchedX still holding its x.
                            touching = (byte) 0;
                            touchedX = (short) 0;
                            enemies[enemyIdx][1] = -900;
                        } else if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, 20, 30, enemies[enemyIdx][1], enemies[enemyIdx][2], 16, 16) == 1 && GameScreen.actionCode == 53 && enemies[enemyIdx][1] == 492) {
                            // For the row at x 492, column 3 is an index into enemies, not
                            // platforms, and that row's x is set to 887. This needs the taller 20
                            // by 30 box and actionCode 53.
                            enemies[enemies[enemyIdx][3]][1] = (short) 887;
                            enemies[enemyIdx][4] = (short) 1;
                        } else {
                            // Reached when the trigger is neither touched nor just left. It clears
                            // touching even if an earlier row set it in the same pass, while
                            // touchedX is left unchanged.
                            touching = (byte) 0;
                        }
                    } else if (enemies[enemyIdx][0] == 6) {
                        // Type 6 is a breakable block. Column 4 is its state: 0 intact, 1 breaking
                        // with column 5 as a countdown, 2 breaking with column 3 counting frames,
                        // and -1 gone, which no branch draws.
                        if (enemies[enemyIdx][4] == 0) {
                            int spriteId = 57;
                            // px is the horizontal offset of the player's test point for this
                            // action. It is 10 for actions 5 and 14, 9 for 11, and 8 for action 8,
                            // for -27 facing 0, and for 17 to 20 facing 0; otherwise it is 0. A
                            // non-zero px is what lets a side hit break the block.
                            int px = 0;
                            if (GameScreen.action == 5) {
                                px = 10;
                            } else if (GameScreen.action == 11) {
                                px = 9;
                            } else if (GameScreen.action == 14) {
                                px = 10;
                            } else if (GameScreen.action >= 17 && GameScreen.action <= 20 && GameScreen.facing == 0) {
                                px = 8;
                            } else if (GameScreen.action == 8 || GameScreen.action == -27 && GameScreen.facing == 0) {
                                px = 8;
                            }
                            if (GameScreen.action == 15 || GameScreen.action == 16) {
                                px = 0;
                            }
                            // Result 1 is a hit at about the block's height; 2 is a hit where the
                            // player's point is more than 14 pixels above the block's top. The
                            // player box spans 15 by 18 from the offset point, and the block box
                            // is 29 by 20, starting 4 pixels left of x.
                            byte collisionResult = checkCollision((byte) px, (byte) 0, (byte) 15, (byte) 18, (short) (enemies[enemyIdx][1] - 4), enemies[enemyIdx][2], (byte) 29, (byte) 20);
                            // A fixed map region overrides the result. With the player's centre x
                            // from 55 to 120, feet y from 73 to 79, action -1 and facing not 4, a
                            // narrower 17-wide test returning 2 forces result 2 and sets forceOn.
                            if (GameScreen.playerX + GameScreen.screenWidth / 2 >= 55 && GameScreen.playerX + GameScreen.screenWidth / 2 < 121 && GameScreen.playerY + 54 > 72 && GameScreen.playerY + 54 < 80
                                    && GameScreen.action == -1 && GameScreen.facing != 4 && checkCollision((byte) px, (byte) 0, (byte) 15, (byte) 24, (short) (enemies[enemyIdx][1] - 5), enemies[enemyIdx][2], (byte) 17, (byte) 20) == 2) {
                                collisionResult = (byte) 2;
                                GameScreen.forceOn = true;
                            }
                            // Both paths set blockAlt. Facing 4 leaves blockAll unchanged, and any
                            // other facing clears it.
                            if (collisionResult == 1) {
                                if (GameScreen.facing == 4) {
                                    GameScreen.blockAlt = true;
                                } else {
                                    GameScreen.blockAlt = true;
                                    GameScreen.blockAll = false;
                                }
                            }
                            if (collisionResult == 1) {
                                GameScreen.forceOn = false;
                                if (GameScreen.facing == 0 && GameScreen.action != 0 && GameScreen.action != -1) {
                                    if (GameScreen.action != -1 && GameScreen.action != -3) {
                                        if (px == 0 && !GameScreen.blockAlt) {
                                            GameScreen.action = 0;
                                            GameScreen.frame = (byte) 0;
                                            GameScreen.hitFlag = (byte) 0;
                                            GameScreen.animStep = (byte) 0;
                                        }
                                    } else if (GameScreen.action == -3) {
                                        // With facing 0 and action -3, a side hit pushes the
                                        // player 4 pixels left, back out of the block.
                                        GameScreen.playerX -= 4;
                                    }
                                } else if (GameScreen.action != 0 && GameScreen.action != -1) {
                                    if (GameScreen.action != -1 && GameScreen.action != -3) {
                                        if (px == 0 && !GameScreen.blockAll) {
                                        }
                                    } else if (GameScreen.action == -3 && GameScreen.facing == 0) {
                                        GameScreen.playerX += 4;
                                    }
                                }
                                // Any side hit clears the pending actionCode.
                                GameScreen.actionCode = (byte) 0;
                            }
                            // Result 2 means the player is above the block. For actions -1 and -3,
                            // a stricter 8-wide test at the block's exact x decides the landing.
                            // On success the action is reset unless it is 15 to 20, animStep is
                            // reset, and forceOn is set.
                            if (collisionResult == 2 && (GameScreen.action == -3 || GameScreen.action == -1) && GameScreen.action != 0 && GameScreen.action != 1) {
                                if (checkCollision((byte) px, (byte) 0, (byte) 8, (byte) 18, enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 25, (byte) 20) == 2) {
                                    GameScreen.actionCode = (byte) 0;
                                    if (GameScreen.action < 15 || GameScreen.action > 20) {
                                        GameScreen.action = 0;
                                        GameScreen.frame = (byte) 0;
                                        GameScreen.hitFlag = (byte) 0;
                                    }
                                    GameScreen.animStep = (byte) 0;
                                    GameScreen.forceOn = true;
                                }
                            } else if (collisionResult == 2) {
                                // Other actions over the block only set forceOn, using a 10-wide
                                // test. A row with -1 in column 3 switches to state 1 here instead
                                // and clears forceOn.
                                if (checkCollision((byte) px, (byte) 0, (byte) 10, (byte) 18, enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 17, (byte) 20) == 2) {
                                    GameScreen.forceOn = true;
                                }
                                if (enemies[enemyIdx][3] == -1) {
                                    enemies[enemyIdx][4] = (short) 1;
                                    GameScreen.forceOn = false;
                                }
                            }
                            // A side hit while px is non-zero breaks the block: the row at x 886
                            // goes to state 2, and any other row to state 1.
                            if (collisionResult == 1 && px != 0 && px != 100) {
                                if (enemies[enemyIdx][1] == 886) {
                                    enemies[enemyIdx][4] = (short) 2;
                                } else {
                                    enemies[enemyIdx][4] = (short) 1;
                                }
                            }
                            GameScreen.camera.drawSpriteNoOp((short) (enemies[enemyIdx][1] - 4), enemies[enemyIdx][2], (byte) 29, (byte) 20, (byte) 52);
                            GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) spriteId, (byte) 2, (byte) 0);
                        } else if (enemies[enemyIdx][4] == 1) {
                            GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 58, (byte) 2, (byte) 0);
                            // Counts column 5 down one per frame. Stage 5 rows start it at 3, so
                            // the block shows sprite 58 for three frames and then becomes -1.
                            enemies[enemyIdx][5]--;
                            if (enemies[enemyIdx][5] == 0) {
                                enemies[enemyIdx][4] = (short) -1;
                            }
                        } else if (enemies[enemyIdx][4] == 2) {
                            GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 58, (byte) 2, (byte) 0);
                            // Only the row at x 886 adds an overlay: sprite 60 while column 3 is 0
                            // to 4, and sprite 61 from 5 on. On the frame column 3 equals 5,
                            // action is set to -99.
                            if (enemies[enemyIdx][1] == 886) {
                                if (enemies[enemyIdx][3] < 5) {
                                    GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 60, (byte) 2, (byte) 0);
                                } else {
                                    if (enemies[enemyIdx][3] == 5) {
                                        GameScreen.action = -99;
                                    }
                                    GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 61, (byte) 2, (byte) 0);
                                }
                            }
                            enemies[enemyIdx][3]++;
                            // Starting from 0, column 3 passes 10 after eleven frames, and the row
                            // then leaves this state.
                            if (enemies[enemyIdx][3] > 10) {
                                if (enemies[enemyIdx][1] == 886) {
                                    // The row at x 886 is rebuilt as an intact block at (886, 217)
                                    // instead of being removed, and energy is set to 0.
                                    GameScreen.energy = 0;
                                    enemies[enemyIdx][0] = (short) 6;
                                    enemies[enemyIdx][1] = (short) 886;
                                    enemies[enemyIdx][2] = (short) 217;
                                    enemies[enemyIdx][3] = (short) 0;
                                    enemies[enemyIdx][4] = (short) 0;
                                    enemies[enemyIdx][5] = (short) 0;
                                    enemies[enemyIdx][6] = (short) 0;
                                } else {
                                    // Parking at x -900 takes the row out of the camera window,
                                    // and its counters are zeroed.
                                    enemies[enemyIdx][1] = (short) -900;
                                    enemies[enemyIdx][3] = (short) 0;
                                    enemies[enemyIdx][4] = (short) 0;
                                    enemies[enemyIdx][5] = (short) 0;
                                }
                            }
                        }
                    } else if (enemies[enemyIdx][0] == 7 && enemies[enemyIdx][5] != -900) {
                        // Type 7 is a pickup. Column 3 is the id matched by a type 9 gate, column
                        // 4 is the tile value it leaves in the map, and column 5 is -900 once
                        // taken.
                        if (GameScreen.stage == 5) {
                            // In stage 5, once hud.exitOpen is 1, a row whose column 3 is 2 draws
                            // only sprite 80, 4 pixels left and 11 up. continue then skips its
                            // pickup test and the rest of this row's loop body.
                            if (GameScreen.midlet.gameScreen.hud.exitOpen == 1 && enemies[enemyIdx][3] == 2) {
                                GameScreen.camera.drawSprite((short) (enemies[enemyIdx][1] - 4), (short) (enemies[enemyIdx][2] - 11), (byte) 80, (byte) 2, (byte) 0);
                                continue;
                            }
                        }
                        GameScreen.camera.drawSpriteNoOp(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 8, (byte) 8, (byte) 53);
                        // The test box is 20 pixels wide, or 30 when actionPhase is not 0.
                        int g = GameScreen.actionPhase == 0 ? 20 : 30;
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2, GameScreen.playerY + 54, (byte) g, 30, enemies[enemyIdx][1], enemies[enemyIdx][2], 8, 8) == 1) {
                            // The id goes to coins if that slot is empty, otherwise to bombs if
                            // that is empty. With both full the id is dropped, but the item is
                            // still removed.
                            if (GameScreen.coins == 0) {
                                GameScreen.coins = (byte) enemies[enemyIdx][3];
                            } else if (GameScreen.bombs == 0) {
                                GameScreen.bombs = (byte) enemies[enemyIdx][3];
                            }
                            // Writes column 4 into the 8-pixel tile whose corner is 8 pixels up
                            // and left of x and y. For x 600, y 80 that is map row 9 and column
                            // 74, index 9 * mapWidth + 74; paintArea then redraws that tile.
                            TileMap.mapData[(enemies[enemyIdx][2] - 8) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 8) / 8] = enemies[enemyIdx][4];
                            GameScreen.camera.paintArea((short) (enemies[enemyIdx][1] - 8), (short) (enemies[enemyIdx][2] - 8), (short) 8, (short) 8);
                            // Column 5 -900 is the taken flag. The branch condition skips the row
                            // from now on, and restoreTiles reapplies the tile write.
                            enemies[enemyIdx][5] = (short) -900;
                            GameScreen.score += 50;
                        }
                    } else if (enemies[enemyIdx][0] == 8) {
                        // Type 8 pickups: column 3 picks the kind (0 to 3) and its sprite, and
                        // column 4 is 1 once taken. Each kind is taken only in a given player
                        // state, so touching it at other times does nothing.
                        if (enemies[enemyIdx][4] == 0) {
                            if (enemies[enemyIdx][3] == 0) {
                                GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 53, (byte) 2, (byte) 0);
                            } else if (enemies[enemyIdx][3] == 1) {
                                GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 54, (byte) 2, (byte) 0);
                            } else if (enemies[enemyIdx][3] == 2) {
                                GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 55, (byte) 2, (byte) 0);
                            } else if (enemies[enemyIdx][3] == 3) {
                                GameScreen.camera.drawSprite(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 52, (byte) 2, (byte) 0);
                                GameScreen.camera.drawSpriteNoOp(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 8, (byte) 8, (byte) 52);
                            }
                        }
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, 16, 16, enemies[enemyIdx][1], enemies[enemyIdx][2], 8, 8) == 1) {
                            // Kind 0 needs action 0 and energy below 100. It adds 20, capped at
                            // 100: 70 becomes 90, and 85 becomes 100.
                            if (enemies[enemyIdx][3] == 0 && GameScreen.action == 0 && GameScreen.energy < 100) {
                                this.collected = (byte) 1;
                                GameScreen.attackType = (byte) 1;
                                if (GameScreen.energy < 80) {
                                    GameScreen.energy += 20;
                                } else if (GameScreen.energy >= 80 && GameScreen.energy < 100) {
                                    GameScreen.energy = 100;
                                }
                                GameScreen.score += 50;
                            } else if (enemies[enemyIdx][3] == 1 && GameScreen.action == 15) {
                                // Kinds 1 and 2 need action 15. They set actionPhase to 2 or 1 and
                                // ammo to 2, then call loadResources with worldWidth set to 1000
                                // and put it back to 400 afterwards; totalTime is restarted.
                                this.collected = (byte) 1;
                                GameScreen.attackType = (byte) 0;
                                GameScreen.actionPhase = (byte) 2;
                                GameScreen.ammo = (byte) 2;
                                GameScreen.score += 50;
                                GameScreen.itemsCollected++;
                                GameScreen.worldWidth = 1000;
                                GameScreen.loadResources();
                                GameScreen.totalTime = System.currentTimeMillis();
                                GameScreen.worldWidth = 400;
                            } else if (enemies[enemyIdx][3] == 2 && GameScreen.action == 15) {
                                this.collected = (byte) 1;
                                GameScreen.attackType = (byte) 0;
                                GameScreen.actionPhase = (byte) 1;
                                GameScreen.ammo = (byte) 2;
                                GameScreen.score += 50;
                                GameScreen.itemsCollected++;
                                GameScreen.worldWidth = 1000;
                                GameScreen.loadResources();
                                GameScreen.totalTime = System.currentTimeMillis();
                                GameScreen.worldWidth = 400;
                                // Kind 2 also reports to the save manager when saving is enabled.
                                // Any exception from that call is caught here, so the pickup still
                                // completes.
                                try {
                                    if (GameScreen.saveEnabled == 1) {
                                        GameScreen.midlet.gameScreen.saveManager.onPowerUp();
                                    }
                                } catch (Exception e) {
                                }
                            } else if (enemies[enemyIdx][3] == 3 && GameScreen.action == 0) {
                                // Kind 3 needs action 0 and raises combo as well as
                                // itemsCollected.
                                this.collected = (byte) 1;
                                GameScreen.attackType = (byte) 2;
                                GameScreen.itemsCollected++;
                                GameScreen.combo++;
                                GameScreen.score += 50;
                            }
                            // Common end of a pickup. Action 26 starts at frame 15 for kinds 1 and
                            // 2 and at frame 0 for the others. The row is then marked taken and
                            // parked at x -900, so the window test skips it.
                            if (this.collected == 1) {
                                this.collected = (byte) 0;
                                if (enemies[enemyIdx][3] >= 0 && enemies[enemyIdx][3] <= 3) {
                                    GameScreen.action = (byte) 26;
                                    if (enemies[enemyIdx][3] != 1 && enemies[enemyIdx][3] != 2) {
                                        GameScreen.frame = (byte) 0;
                                    } else {
                                        GameScreen.frame = (byte) 15;
                                    }
                                    GameScreen.animStep = (byte) 0;
                                    GameScreen.actionCode = (byte) 0;
                                }
                                enemies[enemyIdx][4] = (short) 1;
                                enemies[enemyIdx][1] = (short) -900;
                            }
                        }
                    } else if (enemies[enemyIdx][0] == 11) {
                        // Type 11 only records contact: column 4 becomes 1 when the player's 20 by
                        // 30 box meets it, unless column 4 already holds 2.
                        GameScreen.camera.drawSpriteNoOp(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 8, (byte) 8, (byte) 52);
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, 20, 30, enemies[enemyIdx][1], enemies[enemyIdx][2], 8, 8) == 1 && enemies[enemyIdx][4] != 2) {
                            enemies[enemyIdx][4] = (short) 1;
                        }
                    } else if (enemies[enemyIdx][0] == 9) {
                        // Type 9 is a gate. Column 3 is the id a type 7 pickup must have put in
                        // coins or bombs, column 4 picks the side the opened tiles lie on, column
                        // 5 -900 marks it opened, and column 6 is its counter.
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2, GameScreen.playerY + 54, 20, 30, enemies[enemyIdx][1], enemies[enemyIdx][2], 30, 20) == 1) {
                            if (enemies[enemyIdx][6] == 0) {
                                enemies[enemyIdx][6] = (short) 1;
                            }
                            if (enemies[enemyIdx][3] == GameScreen.coins || enemies[enemyIdx][3] == GameScreen.bombs) {
                                // Rebuild the opened gate tiles, to the right or to the left of the trigger
                                if (enemies[enemyIdx][4] == 0) {
                                    // Masking with 0x7fff clears bit 15 before the compare. A
                                    // top-left tile already holding 334 skips the rebuild, so it
                                    // runs once per gate, and paintArea then redraws the 24 by 40
                                    // pixel area.
                                    if ((TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] & 0x7fff) != 334) {
                                        // The pattern is three tile columns by five tile rows,
                                        // starting 24 pixels above y. It has a top row, three
                                        // middle rows at y - 16, y - 8 and y, and a bottom row at
                                        // y + 8. For the stage 4 gate at x 560, y 192 that is map
                                        // rows 21 to 25 and columns 70 to 72.
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 334;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 8) / 8] = 162;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 16) / 8] = 163;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 161;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 8) / 8] = 131;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 16) / 8] = 333;
                                        for (byte section = 0; section < 2; section++) {
                                            TileMap.mapData[(enemies[enemyIdx][2] - 24 + 8 + section * 16) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 161;
                                            TileMap.mapData[(enemies[enemyIdx][2] - 24 + 8 + section * 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 8) / 8] = 131;
                                            TileMap.mapData[(enemies[enemyIdx][2] - 24 + 8 + section * 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 16) / 8] = 333;
                                        }
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 128;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 8) / 8] = 129;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] + 16) / 8] = 335;
                                        GameScreen.camera.paintArea(enemies[enemyIdx][1], (short) (enemies[enemyIdx][2] - 24), (short) 24, (short) 40);
                                    }
                                } else {
                                    if ((TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] & 0x7fff) != -32550) {
                                        // Mirror of the rebuild above, for column 4 not 0. The
                                        // three tile columns end at x instead of starting there,
                                        // so the painted area starts 16 pixels left of x.
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 16) / 8] = 334;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 8) / 8] = 162;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 163;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 16) / 8] = 161;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 8) / 8] = 131;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 333;
                                        for (byte section = 0; section < 2; section++) {
                                            TileMap.mapData[(enemies[enemyIdx][2] - 24 + 8 + section * 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 16) / 8] = 161;
                                            TileMap.mapData[(enemies[enemyIdx][2] - 24 + 8 + section * 16) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 8) / 8] = 131;
                                            TileMap.mapData[(enemies[enemyIdx][2] - 24 + 8 + section * 16) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 333;
                                        }
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 16) / 8] = 128;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[enemyIdx][1] - 8) / 8] = 129;
                                        TileMap.mapData[(enemies[enemyIdx][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + enemies[enemyIdx][1] / 8] = 335;
                                        GameScreen.camera.paintArea((short) (enemies[enemyIdx][1] - 16), (short) (enemies[enemyIdx][2] - 24), (short) 24, (short) 40);
                                    }
                                }
                                // Only a match through coins marks the gate opened and empties
                                // coins. A match through bombs rebuilds the tiles but leaves bombs
                                // and column 5 as they are.
                                if (enemies[enemyIdx][3] == GameScreen.coins && enemies[enemyIdx][5] != -900) {
                                    GameScreen.coins = (byte) 0;
                                    enemies[enemyIdx][5] = (short) -900;
                                    try {
                                        if (GameScreen.saveEnabled == 1) {
                                            GameScreen.midlet.gameScreen.saveManager.onGateOpened();
                                        }
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                        }
                    } else if (enemies[enemyIdx][0] == 12) {
                        // Type 12 ends the level. On contact the screen's commands are replaced
                        // with okCommand and blankCmdA, levelReady and lineOffset are cleared, and
                        // gameState becomes 7.
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, 20, 30, enemies[enemyIdx][1], enemies[enemyIdx][2], 8, 8) == 1) {
                            GameScreen.midlet.gameScreen.removeAllCommands();
                            GameScreen.levelReady = 0;
                            GameScreen.lineOffset = (byte) 0;
                            GameScreen.gameState = (byte) 7;
                            ((Displayable) GameScreen.midlet.gameScreen).addCommand(GameScreen.okCommand);
                            ((Displayable) GameScreen.midlet.gameScreen).addCommand(GameScreen.blankCmdA);
                        }
                    } else if (enemies[enemyIdx][0] == 13) {
                        // Type 13 cycles through phases in column 3, with column 4 as a frame
                        // counter. Phases 0 and 1 draw sprites 50 and 51, phase 2 draws 51 again,
                        // and phase 3 draws nothing.
                        if (enemies[enemyIdx][3] != 3 && enemies[enemyIdx][3] != 2) {
                            GameScreen.camera.drawSprite(enemies[enemyIdx][1], (short) (enemies[enemyIdx][2] - 4), (byte) (50 + enemies[enemyIdx][3]), (byte) 2, (byte) 0);
                        } else if (enemies[enemyIdx][3] == 2) {
                            GameScreen.camera.drawSprite(enemies[enemyIdx][1], (short) (enemies[enemyIdx][2] - 4), (byte) 51, (byte) 2, (byte) 0);
                        }
                        // Phases 0 to 2 each last 2 frames: the counter reads 1, then 2 advances
                        // the phase and resets it to 0. Phase 3 lasts until the counter reaches
                        // 50, so one cycle is 56 frames.
                        enemies[enemyIdx][4]++;
                        if (enemies[enemyIdx][4] >= 2 && enemies[enemyIdx][3] != 3) {
                            enemies[enemyIdx][3]++;
                            enemies[enemyIdx][4] = (short) 0;
                        }
                        if (enemies[enemyIdx][4] >= 50 && enemies[enemyIdx][3] == 3) {
                            enemies[enemyIdx][3] = (short) 0;
                            enemies[enemyIdx][4] = (short) 0;
                        }
                        // Contact is checked after the phase update and counts while the new phase
                        // is not 3. Each such frame pushes the player 5 pixels, right when facing
                        // 4 and left otherwise, and takes 5 energy, so four frames of contact cost
                        // 20.
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, 20, 30, enemies[enemyIdx][1], enemies[enemyIdx][2], 5, 10) == 1 && enemies[enemyIdx][3] != 3) {
                            if (GameScreen.facing == 4) {
                                GameScreen.playerX += 5;
                            } else {
                                GameScreen.playerX -= 5;
                            }
                            GameScreen.energy -= 5;
                        }
                    } else if (enemies[enemyIdx][0] == 10 && enemies[enemyIdx][1] != -900) {
                        GameScreen.camera.drawSpriteNoOp(enemies[enemyIdx][1], enemies[enemyIdx][2], (byte) 8, (byte) 8, (byte) 52);
                        // Type 10 acts once on contact. It starts its counter, clears keyBuffer,
                        // and sets actionCode 99, levelReady 1, hitFlag2 1 and extraData[0] 1. It
                        // then parks the row at -900 and saves to slots 0 and 1 with worldWidth
                        // set to 1300, restored to 400 afterwards.
                        if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, 20, 30, enemies[enemyIdx][1], enemies[enemyIdx][2], 8, 8) == 1) {
                            if (enemies[enemyIdx][6] == 0) {
                                enemies[enemyIdx][6] = (short) 1;
                            }
                            GameScreen.dialogOpen = (byte) 1;
                            GameScreen.actionCode = (byte) 99;
                            GameScreen.keyBuffer = 0;
                            GameScreen.dialogOpen = (byte) 0;
                            GameScreen.levelReady = 1;
                            GameScreen.hitFlag2 = (byte) 1;
                            enemies[enemyIdx][1] = (short) -900;
                            GameScreen.extraData[0] = (byte) 1;
                            GameScreen.worldWidth = 1300;
                            GameScreen.saveGame((byte) 0);
                            GameScreen.saveGame((byte) 1);
                            GameScreen.totalTime = System.currentTimeMillis();
                            GameScreen.worldWidth = 400;
                        } else {
                            // Every type 10 row in the window that is not touched clears
                            // dialogOpen.
                            GameScreen.dialogOpen = (byte) 0;
                        }
                    }
                }
                // Type 3 is handled outside the camera window, so it runs every frame for each
                // such row. Columns 1 and 2 place the trigger and columns 5 and 6 the barrier it
                // opens. Column 3 is 0 closed or 1 open, column 4 is the open-time counter, and
                // column 7 is a counter.
                if (enemies[enemyIdx][0] == 3) {
                    if (enemies[enemyIdx][3] == 0) {
                        this.spriteState = (byte) 0;
                        // Stage 4 draws three tile rows (offsets 9, 17 and 25), three columns
                        // wide, plus a top row. Other stages draw six rows (offsets -8 to 32) with
                        // no top row, shifted differently in x.
                        if (GameScreen.stage == 4) {
                            for (byte offset = 9; offset < 33; offset += 8) {
                                GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 2), (short) (enemies[enemyIdx][6] + offset + 3), (byte) 80, (byte) 2, (byte) 0);
                                GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 2 + 8), (short) (enemies[enemyIdx][6] + offset + 3), (byte) 80, (byte) 2, (byte) 0);
                                GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 2 + 16), (short) (enemies[enemyIdx][6] + offset + 3), (byte) 80, (byte) 2, (byte) 0);
                            }
                            GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 2), (short) (enemies[enemyIdx][6] + 4), (byte) 78, (byte) 2, (byte) 0);
                            GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 2 + 8), (short) (enemies[enemyIdx][6] + 4), (byte) 79, (byte) 2, (byte) 0);
                            GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 2 + 16), (short) (enemies[enemyIdx][6] + 4), (byte) 78, (byte) 2, (byte) 0);
                        } else {
                            for (byte offset = -8; offset < 33; offset += 8) {
                                GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 1 + 5), (short) (enemies[enemyIdx][6] + offset + 5), (byte) 80, (byte) 2, (byte) 0);
                                GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 1 + 8 + 5), (short) (enemies[enemyIdx][6] + offset + 5), (byte) 80, (byte) 2, (byte) 0);
                                GameScreen.camera.drawSprite((short) (enemies[enemyIdx][5] - 1 + 16 + 5), (short) (enemies[enemyIdx][6] + offset + 5), (byte) 80, (byte) 2, (byte) 0);
                            }
                        }
                        GameScreen.camera.drawSpriteNoOp((short) (enemies[enemyIdx][5] - 8), enemies[enemyIdx][6], (byte) 34, (byte) 15, (byte) 52);
                        // topHit tests a 0-wide, 10-high strip from the player's reference point
                        // against a 34 by 15 box 8 pixels left of the barrier. It is 1 while the
                        // reference y lies from 10 pixels above the barrier's top to 15 below it.
                        short topHit = (short) checkCollision((byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) (enemies[enemyIdx][5] - 8), enemies[enemyIdx][6], (byte) 34, (byte) 15);
                        int animFrame = GameScreen.stage == 4 ? 32 : 72;
                        // bodyHit uses a negative height, so the overlap needs py1 - 16 >= Y. It
                        // is 1 while the reference y lies from 16 pixels below the barrier's top
                        // down to its bottom: 32 pixels in stage 4 and 72 elsewhere. The two zones
                        // meet without overlapping.
                        short bodyHit = (short) checkCollision((byte) 0, (byte) 0, (byte) 0, (byte) -16, (short) (enemies[enemyIdx][5] - 8), enemies[enemyIdx][6], (byte) 34, (byte) animFrame);
                        GameScreen.camera.drawSpriteNoOp((short) (enemies[enemyIdx][5] - 8), enemies[enemyIdx][6], (byte) 34, (byte) animFrame, (byte) 52);
                        if (topHit == 1) {
                            bottomContact = (byte) 0;
                            topContact = (byte) 1;
                            // Frame 48 or action -4, -5 or -6 is cancelled on contact with either
                            // zone, and again when the barrier closes.
                            if (GameScreen.frame == 48 || GameScreen.action == -4 || GameScreen.action == -5 || GameScreen.action == -6) {
                                GameScreen.frame = (byte) 0;
                                GameScreen.action = 0;
                                GameScreen.hitFlag = (byte) 0;
                                GameScreen.animStep = (byte) 0;
                                GameScreen.actionCode = (byte) 0;
                            }
                        } else if (bodyHit == 1) {
                            if (GameScreen.frame == 48 || GameScreen.action == -4 || GameScreen.action == -5 || GameScreen.action == -6) {
                                GameScreen.frame = (byte) 0;
                                GameScreen.action = 0;
                                GameScreen.hitFlag = (byte) 0;
                                GameScreen.animStep = (byte) 0;
                                GameScreen.actionCode = (byte) 0;
                            }
                            bottomContact = (byte) 1;
                            topContact = (byte) 0;
                        } else {
                            bottomContact = (byte) 0;
                            topContact = (byte) 0;
                        }
                    } else if (enemies[enemyIdx][3] == 1) {
                        bottomContact = (byte) 0;
                        topContact = (byte) 0;
                        // While the barrier is open, column 4 counts frames; at 180 it closes and
                        // the counter resets.
                        enemies[enemyIdx][4]++;
                        if (enemies[enemyIdx][4] >= 180) {
                            enemies[enemyIdx][3] = (short) 0;
                            enemies[enemyIdx][4] = (short) 0;
                            if (GameScreen.frame == 48 || GameScreen.action == -4 || GameScreen.action == -5 || GameScreen.action == -6) {
                                GameScreen.frame = (byte) 0;
                                GameScreen.action = 0;
                                GameScreen.hitFlag = (byte) 0;
                                GameScreen.animStep = (byte) 0;
                                GameScreen.actionCode = (byte) 0;
                            }
                        }
                    }
                    // The trigger test box is 20 wide in stage 5 and 4 wide elsewhere, and 8 high.
                    // An open barrier's trigger cannot be touched until the barrier closes.
                    if (GameScreen.intersects(GameScreen.playerX + GameScreen.screenWidth / 2 - 8, GameScreen.playerY + 54, GameScreen.stage == 5 ? 20 : 4, 8, enemies[enemyIdx][1], enemies[enemyIdx][2], 16, 16) == 1 && enemies[enemyIdx][3] != 1) {
                        if (enemies[enemyIdx][7] == 0) {
                            enemies[enemyIdx][7] = (short) 1;
                        }
                        // Opens only from the closed state, on actionCode 53 or -5 or introShown
                        // 1; frame 44 is set as it opens.
                        if ((GameScreen.actionCode == 53 || GameScreen.actionCode == -5 || GameScreen.introShown == 1) && enemies[enemyIdx][3] == 0) {
                            GameScreen.introShown = (byte) 0;
                            enemies[enemyIdx][3] = (short) 1;
                            GameScreen.frame = (byte) 44;
                        }
                        // A pending actionCode is used up here whether or not it opened anything.
                        GameScreen.actionCode = (byte) 0;
                        touching = (byte) 1;
                        touchedX = enemies[enemyIdx][1];
                    } else if (touchedX == enemies[enemyIdx][1]) {
                        // Leaving the trigger clears touching only if this row was the one
                        // recorded, as shown by the x match.
                        touching = (byte) 0;
                        touchedX = (short) 0;
                    }
                }
                // Column 6 of types 5, 9 and 10 is a one-shot counter. A branch above sets it to 1
                // on first contact, and it rises each frame until it becomes -1. Those branches
                // set it only when it is 0, so -1 is not restarted.
                if (enemies[enemyIdx][0] == 5 || enemies[enemyIdx][0] == 9 || enemies[enemyIdx][0] == 10) {
                    // An opened gate stops its counter at once.
                    if (enemies[enemyIdx][0] == 9 && enemies[enemyIdx][5] == -900) {
                        enemies[enemyIdx][6] = (short) -1;
                    }
                    // The > 25 check comes before the increment, so after first contact the values
                    // at the end of each frame run 2 to 26, and 26 turns into -1 on the next
                    // frame.
                    if (enemies[enemyIdx][6] > 25) {
                        enemies[enemyIdx][6] = (short) -1;
                    }
                    if (enemies[enemyIdx][6] > 0) {
                        enemies[enemyIdx][6]++;
                    }
                }
                // Column 7 of types 3 and 5 runs the same way in steps of 2: after first contact
                // it reads 3, 5, ..., 27 at the end of successive frames, then -1. A type 5
                // trigger that fires jumps straight to -1.
                if (enemies[enemyIdx][0] == 3 || enemies[enemyIdx][0] == 5) {
                    if (enemies[enemyIdx][7] > 25) {
                        enemies[enemyIdx][7] = (short) -1;
                    }
                    if (enemies[enemyIdx][7] > 0) {
                        enemies[enemyIdx][7] += 2;
                    }
                }
            }
        } catch (Exception e3) {
        }
    }

    // Re-applies the tile changes of already collected items and opened gates to the map
    public static void restoreTiles() {
        // Reads only the rows' flags and columns and writes TileMap.mapData without calling
        // paintArea, unlike the matching code in updateActors. loadLevel rebuilds the table with
        // these flags unset, so a call right after loadLevel changes nothing.
        for (byte l = 0; l < enemies.length; l++) {
            if (enemies[l][0] == 7 && enemies[l][5] == -900) {
                // Same index as the pickup write: row (y - 8) / 8, column (x - 8) / 8.
                TileMap.mapData[(enemies[l][2] - 8) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 8) / 8] = enemies[l][4];
            } else if (enemies[l][0] == 9 && enemies[l][5] == -900) {
                // Same five-by-three gate pattern and 334 guard as in updateActors. The tiles are
                // placed right of x when column 4 is 0 and left of it otherwise.
                if (enemies[l][4] == 0) {
                    if ((TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] & 0x7fff) != 334) {
                        TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 334;
                        TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 8) / 8] = 162;
                        TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 16) / 8] = 163;
                        TileMap.mapData[(enemies[l][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 161;
                        TileMap.mapData[(enemies[l][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 8) / 8] = 131;
                        TileMap.mapData[(enemies[l][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 16) / 8] = 333;
                        for (byte m = 0; m < 2; m++) {
                            TileMap.mapData[(enemies[l][2] - 24 + 8 + m * 16) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 161;
                            TileMap.mapData[(enemies[l][2] - 24 + 8 + m * 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 8) / 8] = 131;
                            TileMap.mapData[(enemies[l][2] - 24 + 8 + m * 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 16) / 8] = 333;
                        }
                        TileMap.mapData[(enemies[l][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 128;
                        TileMap.mapData[(enemies[l][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 8) / 8] = 129;
                        TileMap.mapData[(enemies[l][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] + 16) / 8] = 335;
                    }
                } else {
                    if ((TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] & 0x7fff) != -32550) {
                        TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 16) / 8] = 334;
                        TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 8) / 8] = 162;
                        TileMap.mapData[(enemies[l][2] - 24) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 163;
                        TileMap.mapData[(enemies[l][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 16) / 8] = 161;
                        TileMap.mapData[(enemies[l][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 8) / 8] = 131;
                        TileMap.mapData[(enemies[l][2] - 24 + 16) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 333;
                        for (byte n = 0; n < 2; n++) {
                            TileMap.mapData[(enemies[l][2] - 24 + 8 + n * 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 16) / 8] = 161;
                            TileMap.mapData[(enemies[l][2] - 24 + 8 + n * 16) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 8) / 8] = 131;
                            TileMap.mapData[(enemies[l][2] - 24 + 8 + n * 16) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 333;
                        }
                        TileMap.mapData[(enemies[l][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 16) / 8] = 128;
                        TileMap.mapData[(enemies[l][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + (enemies[l][1] - 8) / 8] = 129;
                        TileMap.mapData[(enemies[l][2] - 24 + 32) / 8 * GameScreen.camera.mapWidth + enemies[l][1] / 8] = 335;
                    }
                }
            }
        }
    }

    // Returns 0 for no overlap, 2 when the player's box starts more than 14 pixels above the object, else 1
    public byte checkCollision(byte px, byte py, byte checkW, byte checkH, short enemyX, short enemyY, byte enemyW, byte enemyH) {
        // The player's test point is the screen-centred x plus px, and playerY + 54 plus py;
        // checkW and checkH extend it right and down from there.
        short px1 = (short) (GameScreen.playerX + GameScreen.screenWidth / 2 + px);
        short py1 = (short) (GameScreen.playerY + 54 + py);
        // Edges are inclusive, so boxes that only touch count as overlapping. A point at x 100
        // with checkW 0 meets a box that starts or ends at 100.
        if (px1 + checkW >= enemyX && enemyX + enemyW >= px1 && py1 + checkH >= enemyY && enemyY + enemyH >= py1) {
            // Example: with py1 60 and a box top at 80, a test with checkH 20 or more overlaps,
            // and 60 < 66, so it returns 2. With py1 70 and checkH 10 or more, 70 is not below 66,
            // so it returns 1.
            if (py1 < enemyY - 14) {
                return 2;
            }
            return 1;
        }
        return 0;
    }
}
