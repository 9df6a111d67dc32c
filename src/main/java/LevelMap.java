/*
 * Keeps each stage's moving platforms and interactive objects in two static short tables and
 * advances them against the player state held in GameCanvas. loadTables replaces both tables
 * according to GameCanvas.stage. updatePlatforms then steps each visible platform along a
 * triangle-wave offset, draws it, carries a rider and snaps a fresh landing. updateSprites runs
 * switches, doors, key tiles, pickups, hint signs, gates, the stage exit, turrets, save points and
 * the shuttle block, writing player, score and key fields in GameCanvas and tiles in
 * TileMap.tileData. Both update methods measure contact through checkCollision, which places a
 * probe relative to the player's foot anchor at playerY + 54, and restoreTiles replays tile
 * changes recorded in sprite rows, so all of them depend on loadTables having filled the tables
 * first.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Everything except ladderMessageTime and collected is static, so one set of tables and contact
 * flags exists per run, shared by every instance and by the static restoreTiles.
 */
public final class LevelMap {

    /**
     * Platform rows are type, x, y, subtype, range, offset, phase. updatePlatforms rewrites offset
     * and phase in place, and on stage 5 also y; type 5 switches rewrite subtype. The array
     * therefore holds live state until loadTables replaces it.
     */
    public static short[][] platforms;
    /**
     * Sprite rows start with type, x, y; the later fields depend on the type, and rows differ in
     * length. Setting x to -900 retires a row, and updateSprites uses fields 3 to 7 as counters
     * and state flags.
     */
    public static short[][] sprites;

    /**
     * Set to 1 while the player stands on an unused switch or a shuttle key spot. touchedX records
     * that row's x, because the clearing branches find their row by comparing x, not by index.
     */
    public static byte touching = 0;
    public static short touchedX = 0;

    /**
     * Nothing here reads this; it is only reset to 0, on each call while a shuttle row is idle.
     */
    public byte ladderMessageTime = 0;
    /**
     * Scratch flag for the pickup code in updateSprites: set when a pickup is taken and cleared
     * again before that row is finished, so it is 0 between rows.
     */
    public byte collected = 0;

    /**
     * Written every frame by the shuttle block tests: onShuttle is 1 when the block itself is
     * hit, and nearShuttle is 1 when only the taller area is hit.
     */
    public static byte nearShuttle;
    public static byte onShuttle;

    /**
     * The generator argument is not stored and nothing is built here; both tables stay null until
     * loadTables runs.
     */
    public LevelMap(java.util.Random rng) {
    }

    //load map data for current stage
    public final void loadTables() {
        // Each branch replaces both static tables outright, discarding the previous stage's
        // offsets, phases, counters and retired rows. A stage outside 1 to 5 matches no branch and
        // leaves the old tables in place.
        if (GameCanvas.stage == 1) {
            // Stage 1 has no platforms, so the loop in updatePlatforms runs zero times here.
            platforms = new short[][]{
                //type, x, y, subtype, range, offset, phase
            };
            // Each row must be at least as long as the highest field updateSprites reads for its
            // type: index 7 for types 3 and 5, 6 for types 9 and 10, 5 for types 6 and 7, 4 for
            // types 8, 11 and 13, and 2 for type 12. A shorter row throws inside updateSprites,
            // whose catch then drops the remaining rows for that call.
            sprites = new short[][]{
                //type, x, y, val1, val2
                {8, 186, 153, 0, 0},
                {8, 199, 116, 3, 0},
                {8, 380, 137, 0, 0},
                {8, 404, 208, 2, 0},
                {8, 760, 70, 1, 0},
                {8, 720, 233, 0, 0},
                {12, 1004, 97},
                {13, 508, 110, 0, 0},
                {13, 468, 110, 0, 0},
                {13, 428, 110, 0, 0},
                {10, 52, 192, 0, 0, 0, 0},
                {10, 365, 65, 0, 0, 0, 0},
                {10, 380, 65, 0, 0, 0, 0},
                {10, 754, 166, 0, 0, 0, 0},
                {11, 393, 201, 3, 0, 0, 0},
                {11, 358, 65, 10, 0, 0, 0},
                {11, 555, 105, 5, 0, 0, 0}};
        } else if (GameCanvas.stage == 4) {
            // Type 5 sprites name platforms by row index in field 3, so reordering these rows
            // breaks them. Here sprite {5, 10, 225, 1, ...} starts row 1.
            platforms = new short[][]{
                {1, 192, 146, 0, 80, 0, 0},
                {1, 238, 82, 1, 64, 0, 0},
                {1, 288, 82, 0, 48, 0, 0},
                {4, 644, 60, 0, 54, 0, 0},
                {4, 706, 60, 0, 56, 0, 0},
                {2, 840, 52, 0, 42, 0, 0},
                {2, 914, 52, 0, 42, 0, 0},
                {1, 1002, 40, 0, 176, 0, 0}
            };
            // A type 3 row keeps its key spot in fields 1 and 2 and the block it draws and tests
            // in fields 5 and 6, so here the key is at 340,40 and the block at 94,145. Gate {9,
            // 952, 232, 1, 1, ...} has field 4 set, so its door is written in the three tile
            // columns ending at x instead of starting there.
            sprites = new short[][]{
                {3, 340, 40, 0, 0, 94, 145, 0},
                {5, 10, 225, 1, 0, 0, 0, 0},
                {8, 304, 177, 0, 0},
                {8, 20, 49, 3, 0},
                {8, 356, 233, 0, 0},
                {8, 40, 54, 2, 0},
                {8, 274, 238, 1, 0},
                {8, 906, 178, 1, 0},
                {8, 926, 176, 0, 0},
                {9, 952, 232, 1, 1, 0, 0},
                {9, 560, 192, 2, 0, 0, 0},
                {7, 600, 80, 1, 32, 0},
                {7, 648, 232, 2, 101, 0},
                {10, 21, 122, 0, 0, 0, 0},
                {10, 151, 184, 0, 0, 0, 0},
                {10, 798, 65, 0, 0, 0, 0},
                {10, 522, 196, 0, 0, 0, 0},
                {12, 940, 233}
            };
        } else if (GameCanvas.stage == 3) {
            // An empty table rather than none, so the previous stage's platforms do not carry over.
            platforms = new short[][]{};
            // Two type 7 tiles and two gates share key value 4. A firstKey match is consumed at
            // the first of those gates the player reaches, so one tile opens one of them.
            sprites = new short[][]{
                {8, 176, 164, 0, 0},
                {8, 292, 233, 3, 0},
                {8, 138, 166, 2, 0},
                {8, 760, 238, 1, 0},
                {8, 822, 236, 0, 0},
                {9, 200, 233, 1, 1, 0, 0},
                {9, 400, 233, 4, 1, 0, 0},
                {9, 460, 233, 2, 0, 0, 0},
                {9, 664, 152, 3, 0, 0, 0},
                {9, 880, 80, 4, 0, 0, 0},
                {9, 912, 152, 2, 0, 0, 0},
                {7, 96, 224, 2, 2, 0},
                {7, 328, 80, 1, 35, 0},
                {7, 350, 240, 3, 2, 0},
                {7, 512, 56, 2, 6, 0},
                {7, 688, 224, 4, 33, 0},
                {7, 1000, 232, 4, 33, 0},
                {10, 26, 160, 0, 0, 0, 0},
                {10, 143, 228, 0, 0, 0, 0},
                {10, 505, 157, 0, 0, 0, 0},
                {10, 987, 155, 0, 0, 0, 0},
                {12, 992, 80}
            };
        } else if (GameCanvas.stage == 2) {
            // Rows 1 to 3 are type 4 lifts, and field 3 is not read for that type. Row 0 is a
            // resting subtype-1 platform that the switch {5, 548, 65, 0, ...} releases by naming
            // index 0.
            platforms = new short[][]{
                {1, 1000, 71, 1, 72, 0, 0},
                {4, 354, 140, 80, 50, 0, 0},
                {4, 418, 100, 80, 90, 0, 0},
                {4, 474, 60, 4, 188, 0, 0}
            };
            sprites = new short[][]{
                {5, 548, 65, 0, 0, 0, 0, 0},
                {8, 180, 150, 1, 0},
                {8, 822, 70, 1, 0},
                {8, 306, 145, 0, 0},
                {8, 148, 145, 3, 0},
                {8, 656, 145, 0, 0},
                {12, 1002, 233},
                {9, 96, 144, 2, 0, 0, 0},
                {7, 24, 64, 2, 39, 0},
                {7, 344, 72, 4, 101, 0},
                {9, 224, 144, 4, 0, 0, 0},
                {7, 856, 153, 3, 104, 0},
                {7, 738, 145, 1, 104, 0},
                {9, 776, 144, 3, 1, 0, 0},
                {9, 928, 232, 1, 0, 0, 0},
                {10, 316, 209, 0, 0, 0, 0},
                {10, 275, 151, 0, 0, 0, 0},
                {10, 946, 147, 0, 0, 0, 0},
                {10, 568, 233, 0, 0, 0, 0},
                {13, 268, 67, 0, 0},
                {13, 308, 67, 0, 0}
            };
        } else if (GameCanvas.stage == 5) {
            // Row 0 moves from the start. Rows 1 and 2 rest until switches {5, 216, 140, 1, ...}
            // and {5, 248, 220, 2, ...} set their subtype to 0.
            platforms = new short[][]{
                {1, 278, 40, 0, 96, 0, 0},
                {1, 334, 16, 1, 84, 0, 0},
                {1, 390, 16, 1, 60, 0, 0}
            };
            // The type 6 rows carry 3 in field 5, the number of frames a broken door stays drawn
            // before it is gone. The type 3 row puts its key spot at 1008,151 and its block at
            // 641,176.
            sprites = new short[][]{
                {5, 216, 140, 1, 0, 0, 0, 0},
                {5, 248, 220, 2, 0, 0, 0, 0},
                {8, 816, 102, 0, 0},
                {8, 308, 144, 0, 0},
                {8, 120, 40, 0, 0},
                {8, 20, 36, 3, 0},
                {8, 724, 45, 1, 0},
                {8, 132, 238, 2, 0},
                {8, 476, 238, 1, 0},
                {9, 944, 160, 2, 1, 0, 0},
                {9, 195, 152, 3, 0, 0, 0},
                {9, 960, 232, 4, 0, 0, 0},
                {7, 134, 108, 3, 33, 0},
                {7, 872, 160, 2, 32, 0},
                {7, 814, 232, 4, 32, 0},
                {10, 192, 89, 0, 0, 0, 0},
                {10, 300, 233, 0, 0, 0, 0},
                {10, 779, 102, 0, 0, 0, 0},
                {10, 925, 233, 0, 0, 0, 0},
                {12, 974, 97},
                {13, 596, 46, 0, 0}, {13, 636, 46, 0, 0},
                {13, 572, 179, 0, 0}, {13, 540, 179, 0, 0},
                {13, 516, 234, 0, 0}, {13, 548, 234, 0, 0}, {13, 580, 234, 0, 0},
                {3, 1008, 151, 0, 0, 641, 176, 0},
                {6, 92, 88, 0, 0, 3, 0},
                {6, 108, 88, 0, 0, 3, 0}
            };
        }
    }

    //update the moving platforms and lifts
    public final void updatePlatforms() {

        int x = 0;

        // An exception from any row, such as a null table before loadTables has run or a row
        // shorter than seven fields, lands in the empty catch and skips the remaining platforms
        // for this call.
        try {

            // The index is a byte, so a table must stay under 128 rows.
            for (byte i = 0; i < platforms.length; i++) {

                //update only if on screen
                if (platforms[i][1] < GameCanvas.tileMap.viewX - GameCanvas.screenWidth || platforms[i][1] > GameCanvas.tileMap.viewX + GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1)
                        || platforms[i][2] < GameCanvas.tileMap.viewY - GameCanvas.screenHeight || platforms[i][2] > GameCanvas.tileMap.viewY + GameCanvas.screenHeight + (GameCanvas.screenHeight >> 1)) {
                    // Platforms more than one screen left of or above the camera, or more than one
                    // and a half screens right of or below it, are skipped and their motion
                    // pauses. With cameraX 200 and screenWidth 240, only x from -40 to 560 is
                    // updated.
                    continue;
                }

                // Field 6 is the contact phase: 1 standing on the platform, 2 touching its side, 0
                // neither. Subtype-1 platforms also use 9 to mark a landing already handled.
                if (platforms[i][0] == 1 && platforms[i][3] == 0) {

                    //platform moving up and down
                    if (GameCanvas.stage == 5 && platforms[i][2] != 40) {
                        // Stage 5 pins every moving subtype-0 row to y 40 whatever the table gave.
                        // Rows 1 and 2 there start at 16 and jump to 40 on the first frame after
                        // their switch frees them.
                        platforms[i][2] = 40;
                    }

                    // At or past the range the offset flips sign and steps once more, so
                    // abs(offset) climbs by 3 to the first multiple of 3 at or above the range,
                    // then falls back to 0. With range 80 the steps run 78, 81, then -78, -75 ...
                    // -3, 0, 3, a 54-frame cycle. The platform is drawn at y + 2 + abs(offset), so
                    // it sinks and then rises.
                    if (Math.abs(platforms[i][5]) >= platforms[i][4]) {

                        platforms[i][5] = (short) (-(platforms[i][5]));
                        platforms[i][5] = (short) (platforms[i][5] + 3);
                        if (platforms[i][6] == 1) {
                            GameCanvas.playerY -= 3;
                        }

                    } else {

                        // While field 6 is 1 the player rides the platform. A negative offset means
                        // the displacement is shrinking, so the player moves up 3; otherwise down
                        // 3. This matches the change in abs(field 5) on every step, the wrap step
                        // included.
                        if (platforms[i][6] == 1) {
                            if (platforms[i][5] < 0) {
                                GameCanvas.playerY -= 3;
                            } else {
                                GameCanvas.playerY += 3;
                            }
                        }

                        platforms[i][5] = (short) (platforms[i][5] + 3);

                    }

                    // Drawing and testing both use this frame's stepped offset, and the rider has
                    // already moved by the same 3, which keeps a rider's foot inside the contact
                    // strip from frame to frame.
                    GameCanvas.tileMap.drawSprite(platforms[i][1], (short)(platforms[i][2] + 2 + Math.abs(platforms[i][5])), (byte) 56, (byte) 2, (byte) 0);
                    // The foot box is a 0-wide, 15-tall strip below the anchor, tested against a
                    // 34 by 10 strip starting 18 left of the platform x.
                    x = checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0,
                                       (short)(platforms[i][1] - 18), (short)(platforms[i][2] + 5 + Math.abs(platforms[i][5])), (byte) 34, (byte) 10);

                    // With oWY 0 this foot test can only return 0 or 1, because checkCollision
                    // returns 2 only for a probe reaching more than 14 above the target.
                    if (x == 1) {

                        // Phase 1 marks a rider who has already landed, so the resets and the snap
                        // below run once per landing, not on every frame the player stays on.
                        if (platforms[i][6] != 1) {

                            // Worked example: a platform at y 146 with offset 0 snaps playerY to
                            // 84, putting the foot probe playerY + 69 at 153, inside the strip 151
                            // to 161, so the next frame still hits and the phase stays 1.
                            platforms[i][6] = 1;

                            // On the landing frame the player's action state, animation counters,
                            // fall count and held key are all zeroed, so a key held at the moment
                            // of landing is dropped rather than acted on.
                            GameCanvas.spriteFrame = 0;
                            GameCanvas.actionState = 0;
                            GameCanvas.fallTicks = 0;
                            GameCanvas.animIndex = 0;
                            GameCanvas.animFrame = 0;
                            GameCanvas.heldKey = 0;
                            // Puts the foot anchor playerY + 54 8 pixels above the platform's
                            // current top, y plus displacement. This runs only on the first
                            // landing frame, because the phase is then 1.
                            GameCanvas.playerY = (short)(platforms[i][2] + Math.abs(platforms[i][5]) - 54 - 8);

                        }

                    } else if (checkCollision((byte) (GameCanvas.facing == 0 ? 8 : -8), (byte) -15, (byte) 0, (byte) 15,
                                              platforms[i][1], (short)(platforms[i][2] + 5 + Math.abs(platforms[i][5])), (byte) 40, (byte) 8) == 1) {

                        platforms[i][6] = 2;

                    } else {
                        // Phase 0 stops the platform carrying the player and re-arms the landing
                        // reset and snap for the next contact.
                        platforms[i][6] = 0;
                    }

                } else if (platforms[i][0] == 1 && platforms[i][3] == 1 && platforms[i][6] != 9) {

                    //platform at rest until its switch
                    GameCanvas.tileMap.drawSprite(platforms[i][1], (short)(platforms[i][2] + 2 + Math.abs(platforms[i][5])), (byte) 56, (byte) 2, (byte) 0);
                    // A resting subtype-1 row never changes its offset, so it is drawn and tested
                    // at a fixed height with the same strip as the moving case.
                    x = checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0,
                                       (short)(platforms[i][1] - 18), (short)(platforms[i][2] + 5 + Math.abs(platforms[i][5])), (byte) 34, (byte) 10);

                    if (x == 1) {

                        // Setting 9 at once hands later frames to the phase-9 branch, so the reset
                        // and the snap run on the landing frame only.
                        if (platforms[i][6] != 1) {

                            platforms[i][6] = 9;
                            // The animation reset is skipped while actionState is 15 to 20, -27 or
                            // -9, and animFrame is kept for -27 and -9, so those actions carry on
                            // after landing. Unlike the moving case, fallTicks is left alone.
                            if ((GameCanvas.actionState < 15 || GameCanvas.actionState > 20) && GameCanvas.actionState != -27 && GameCanvas.actionState != -9) {
                                GameCanvas.spriteFrame = 0;
                                GameCanvas.actionState = 0;
                                GameCanvas.animIndex = 0;
                            }
                            if (GameCanvas.actionState != -27 && GameCanvas.actionState != -9) {
                                GameCanvas.animFrame = 0;
                            }
                            GameCanvas.heldKey = 0;
                            // Same snap as a moving platform: stage 4's row 1 at y 82 with offset
                            // 0 gives playerY 20, putting the foot anchor at 74, 8 above the top.
                            GameCanvas.playerY = (short)(platforms[i][2] + Math.abs(platforms[i][5]) - 54 - 8);

                        }

                    }

                } else if (platforms[i][0] == 1 && platforms[i][6] == 9) {

                    // Phase 9 holds while the player stays on this platform and returns to 0 when
                    // they step off, which re-arms the landing snap. A subtype-0 row never gets
                    // here, because the first branch takes subtype 0 first.
                    GameCanvas.tileMap.drawSprite(platforms[i][1], (short)(platforms[i][2] + 2 + Math.abs(platforms[i][5])), (byte) 56, (byte) 2, (byte) 0);
                    x = checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0,
                                       (short)(platforms[i][1] - 18), (short)(platforms[i][2] + 5 + Math.abs(platforms[i][5])), (byte) 34, (byte) 10);

                    // Only leaving matters here; while contact holds nothing changes, so the
                    // player is neither re-snapped nor carried.
                    if (x != 1) {
                        platforms[i][6] = 0;
                    }

                } //platform moving sideways

                else if (platforms[i][0] == 2) {

                    // The same triangle wave as type 1, but horizontal, so a rider is carried
                    // along playerX and landing does no vertical snap.
                    if (Math.abs(platforms[i][5]) >= platforms[i][4]) {

                        // Stage 4's {2, 840, 52, 0, 42, ...} swings abs(offset) from 0 to 42 and
                        // back, so it is drawn from x 840 to 882 over a 28-frame cycle, and a
                        // rider is carried 3 pixels per frame with it.
                        platforms[i][5] = (short) (-(platforms[i][5]));
                        platforms[i][5] = (short) (platforms[i][5] + 3);
                        if (platforms[i][6] == 1) {
                            GameCanvas.playerX -= 3;
                        }

                    } else {

                        if (platforms[i][6] == 1) {
                            if (platforms[i][5] < 0) {
                                GameCanvas.playerX -= 3;
                            } else {
                                GameCanvas.playerX += 3;
                            }
                        }

                        platforms[i][5] = (short) (platforms[i][5] + 3);

                    }

                    // Drawn 4 below y. The contact strip's vertical position is fixed, so with no
                    // snap a landing needs the player's own fall to bring the foot probe playerY +
                    // 69 between y + 5 and y + 13, which is 57 to 65 for stage 4's y 52.
                    GameCanvas.tileMap.drawSprite((short)(platforms[i][1] + Math.abs(platforms[i][5])), (short)(platforms[i][2] + 4), (byte) 56, (byte) 2, (byte) 0);
                    x = checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0,
                                       (short)(platforms[i][1] + Math.abs(platforms[i][5]) - 15), (short)(platforms[i][2] + 5), (byte) 36, (byte) 8);

                    if (x == 1) {

                        if (platforms[i][6] != 1) {
                            platforms[i][6] = 1;
                            GameCanvas.spriteFrame = 0;
                            GameCanvas.fallTicks = 0;
                            GameCanvas.actionState = 0;
                            GameCanvas.animIndex = 0;
                            GameCanvas.animFrame = 0;
                            GameCanvas.heldKey = 0;
                        }

                    } else if (checkCollision((byte) (GameCanvas.facing == 0 ? 8 : -8), (byte) -15, (byte) 0, (byte) 15,
                                              (short)(platforms[i][1] + Math.abs(platforms[i][5]) - 15), (short)(platforms[i][2] + 5), (byte) 36, (byte) 8) == 1) {

                        // This side probe is aimed at the same 36 by 8 box the foot test uses, so
                        // as for type 1 only a foot 1 to 23 below the box top gives phase 2.
                        platforms[i][6] = 2;
                    } else {
                        platforms[i][6] = 0;
                    }

                } //lift

                else if (platforms[i][0] == 4) {

                    // A vertical triangle wave like type 1. The contact strip sits 20 above y,
                    // and the landing snap uses 32 where type 1 uses 8.
                    if (Math.abs(platforms[i][5]) >= platforms[i][4]) {

                        // Stage 4's {4, 644, 60, 0, 54, ...} runs abs(offset) from 0 to 54 and
                        // back in 36 frames, so the lift is drawn from y 60 down to 114 and up
                        // again.
                        platforms[i][5] = (short) (-(platforms[i][5]));
                        platforms[i][5] = (short) (platforms[i][5] + 3);
                        if (platforms[i][6] == 1) {
                            GameCanvas.playerY -= 3;
                        }

                    } else {

                        if (platforms[i][6] == 1) {
                            if (platforms[i][5] < 0) {
                                GameCanvas.playerY -= 3;
                            } else {
                                GameCanvas.playerY += 3;
                            }
                        }

                        platforms[i][5] = (short) (platforms[i][5] + 3);

                    }

                    // The lift is drawn at y + abs(offset) with no extra offset, while its contact
                    // strip sits above that point.
                    GameCanvas.tileMap.drawSprite(platforms[i][1], (short)(platforms[i][2] + Math.abs(platforms[i][5])), (byte) 59, (byte) 2, (byte) 0);
                    x = checkCollision((byte) 0, (byte) 15, (byte) 0, (byte) 0,
                                       (short)(platforms[i][1] - 12), (short)(platforms[i][2] - 20 + Math.abs(platforms[i][5])), (byte) 30, (byte) 12);

                    if (x == 1) {

                        if (platforms[i][6] != 1) {
                            GameCanvas.fallTicks = 0;
                            platforms[i][6] = 1;
                            GameCanvas.actionState = 0;
                            GameCanvas.animIndex = 0;
                            GameCanvas.animFrame = 0;
                            // Worked example: y 60 with offset 0 snaps playerY to -26, putting the
                            // anchor at 28 and the foot probe at 43, 3 inside the strip from 40 to
                            // 52.
                            GameCanvas.playerY = (short)(platforms[i][2] + Math.abs(platforms[i][5]) - 54 - 32);
                            GameCanvas.heldKey = 0;
                        }

                    } else if (checkCollision((byte) (GameCanvas.facing == 0 ? 8 : -8), (byte) -20, (byte) 0, (byte) 48,
                                              (short)(platforms[i][1] - 18), (short)(platforms[i][2] - 20 + Math.abs(platforms[i][5])), (byte) 34, (byte) 8) == 1) {

                        // The lift's side probe reaches from 20 above the foot to 28 below it
                        // against a 34 by 8 box level with the contact strip. It returns 1 only
                        // for a foot 6 to 28 below the box top; higher positions that still
                        // overlap return 2 and leave phase 0.
                        platforms[i][6] = 2;
                    } else {
                        platforms[i][6] = 0;
                    }

                }

            }

        } catch (Exception i) {
        }
    }

    //update sprite elements (pickups, doors)
    public final void updateSprites() {

        int x = 0;

        // As in updatePlatforms, an exception from any row, for example a row shorter than its
        // type needs or a switch naming a platform row that does not exist, is swallowed and ends
        // this call's pass over the remaining rows.
        try {

            for (byte i = 0; i < sprites.length; i++) {

                // Unlike the platform test, the lower bound here is a fixed 120 below the camera.
                // Only rows inside get their type update; the shuttle and flash code further down
                // runs for every row. Retiring a row sets x to -900, which this test skips
                // whenever cameraX is above screenWidth - 900.
                if (sprites[i][1] < GameCanvas.tileMap.viewX - GameCanvas.screenWidth || sprites[i][1] > GameCanvas.tileMap.viewX + GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1)
                        || sprites[i][2] < GameCanvas.tileMap.viewY - (GameCanvas.screenHeight >> 1) || sprites[i][2] > GameCanvas.tileMap.viewY + 120) {
                } else {

                    // Type 5: field 3 names a platform row, field 4 is 1 once used, and fields 6
                    // and 7 are flash counters.
                    if (sprites[i][0] == 5) {
                        //switch

                        if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, GameCanvas.playerY + 54, 20, 8, sprites[i][1], sprites[i][2], 16, 16) == 1 && sprites[i][4] != 1) {

                            // Field 7 is the touch flash. It is 0 before the first touch, so the
                            // first contact starts it at 1 and the code at the end of the loop
                            // advances it; once it ends at -1 nothing in this class sets it back
                            // to 0.
                            if (sprites[i][7] == 0) {
                                sprites[i][7] = 1;
                            }

                            // Both the 5 key and the FIRE key act.
                            if (GameCanvas.heldKey == Canvas.KEY_NUM5 || GameCanvas.heldKey == GameCanvas.midlet.gameScreen.getKeyCode(Canvas.FIRE)) { //open

                                // A switch at x 492 skips this and is handled by the third branch
                                // below.
                                if (sprites[i][1] != 492) {

                                    // Setting -1 ends the touch flash at once and, since it is not
                                    // 0, keeps it from restarting.
                                    sprites[i][7] = -1;

                                    // Field 6 starts the press flash, which the end-of-loop code
                                    // counts from 1 up to 26 and then parks at -1.
                                    if (sprites[i][6] == 0) {
                                        sprites[i][6] = 1;
                                    }

                                    // Switching the named platform to subtype 0 starts its
                                    // up and down cycle in updatePlatforms.
                                    platforms[sprites[i][3]][3] = 0;
                                    // This is the same spriteFrame 44 that opening a shuttle sets.
                                    GameCanvas.spriteFrame = 44;
                                    // Marking field 4 used makes the first branch fail from the
                                    // next frame, so the second branch then retires the row while
                                    // touchedX still holds its x.
                                    sprites[i][4] = 1;

                                    //don't play if not in focus
                                    if (GameCanvas.soundOn == 1) {
                                        // With soundOn at 1 any playing sound is stopped; the
                                        // switch starts no sound of its own.
                                        GameCanvas.midlet.gameScreen.soundPlayer.stopAll();
                                    }

                                }
                            }

                            // This runs on every frame of overlap, pressed or not, so a key held
                            // while standing on a switch is consumed here and later rows in this
                            // pass see heldKey 0.
                            touching = 1;
                            touchedX = sprites[i][1];
                            GameCanvas.heldKey = 0;

                        } else if (touchedX == sprites[i][1] && sprites[i][4] == 1) {

                            // A used switch is retired only while touchedX still holds its x,
                            // which the press frame has just set.
                            touching = 0;
                            touchedX = 0;

                            //if the pickup has been activated, remove from list
                            sprites[i][1] = -900;

                        } else if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, GameCanvas.playerY + 54, 20, 30, sprites[i][1], sprites[i][2], 16, 16) == 1
                                   && (GameCanvas.heldKey == Canvas.KEY_NUM5 || GameCanvas.heldKey == GameCanvas.midlet.gameScreen.getKeyCode(Canvas.FIRE)) && sprites[i][1] == 492) {

                            // Reached only at x 492, when neither branch above applied but the
                            // taller 20 by 30 foot box overlaps with 5 or FIRE held. It moves the
                            // sprite row indexed by field 3 to x 887 instead of freeing a
                            // platform, and marks itself used. It never sets touchedX, so the
                            // retiring branch above does not remove it.
                            sprites[sprites[i][3]][1] = 887;
                            sprites[i][4] = 1;

                        } else {
                            // Other frames clear touching, but touchedX keeps its value.
                            touching = 0;
                        }

                    } //door        
                    else if (sprites[i][0] == 6) {

                        // Field 4 is the door state: 0 standing, 1 breaking, drawn for field 5
                        // more frames, 2 exploding, with field 3 counting frames, and -1 gone,
                        // when no branch draws or tests it.
                        if (sprites[i][4] == 0) {

                            // b is the probe's horizontal shift and doubles as the attack flag:
                            // 10, 9 or 8 for the listed attack and movement states, 0 otherwise.
                            // It is added to x whatever the facing.
                            int b = 0;

                            if (GameCanvas.actionState == 5) {
                                //shooting
                                b = 10;
                            } else if (GameCanvas.actionState == 11) {
                                //punched
                                b = 9;
                            } else if (GameCanvas.actionState == 14) {
                                //shot, grounded
                                b = 10;
                            } else if ((GameCanvas.actionState >= 17 && GameCanvas.actionState <= 20) && GameCanvas.facing == 0) {
                                //crouching
                                b = 8;
                            } else if (GameCanvas.actionState == 8 || (GameCanvas.actionState == -27 && GameCanvas.facing == 0)) {
                                //jumping
                                b = 8;
                            }

                            // Picking up overrides any reach, so a pick-up cannot break a door,
                            // because breaking needs b to be nonzero.
                            if (GameCanvas.actionState == 15 || GameCanvas.actionState == 16) {
                                //picking up item
                                b = 0;
                            }

                            // A 15 by 18 probe is tested against a 29 by 20 box that starts 4 left
                            // of the door, or 13 right of it in actionState 2 when facing 4.
                            x = checkCollision((byte) b, (byte) (0), (byte) 15, (byte) 18,
                                               (short)(sprites[i][1] + (GameCanvas.actionState == 2 && GameCanvas.facing == 4 ? 13 : -4)), sprites[i][2], (byte) 29, (byte) 20);

                            //on any ledge within ithe gate
                            if (GameCanvas.playerX + GameCanvas.screenWidth / 2 >= 70 && GameCanvas.playerX + GameCanvas.screenWidth / 2 < 121 && GameCanvas.playerY + 54 > 72 && GameCanvas.playerY + 54 < 80) {

                                // Only with the anchor at x 70 to 120 and the foot at y 73 to 79
                                // is a 15 by 24 probe tested against a narrower 17 by 20 box 1
                                // right of the door; any hit, 1 or 2, becomes x 2, standing on the
                                // door.
                                if (checkCollision((byte) b, (byte) (0), (byte) 15, (byte) 24,
                                                   (short)(sprites[i][1] + (GameCanvas.actionState == 2 && GameCanvas.facing == 4 ? 13 : 1)), sprites[i][2], (byte) 17, (byte) 20) != 0) {

                                    x = 2;
                                    GameCanvas.standingOnObject = true;
                                }

                            }

                            // Both facings set blockedRight; only facings other than 4 also clear
                            // blockedLeft.
                            if (x == 1) {

                                if (GameCanvas.facing == 4) {
                                    //facing left
                                    GameCanvas.blockedRight = true;
                                } else {

                                    GameCanvas.blockedRight = true;
                                    GameCanvas.blockedLeft = false;
                                }

                            }

                            if (x == 1) {

                                GameCanvas.standingOnObject = false;

                                // On a side hit the door pushes the player back only in
                                // actionState -3: 4 to the left when facing 0, 4 to the right
                                // otherwise.
                                if (GameCanvas.facing == 0 && GameCanvas.actionState != 0 && GameCanvas.actionState != -1) {
                                    //facing right
                                    if ((GameCanvas.actionState == -1 || GameCanvas.actionState == -3)) {
                                        if (GameCanvas.actionState == -3) {
                                            GameCanvas.playerX -= 4;
                                        }
                                    } else if (b == 0 && !GameCanvas.blockedRight) {
                                        System.out.println("Got it");
                                        GameCanvas.actionState = 0;
                                        GameCanvas.spriteFrame = 0;
                                        GameCanvas.animIndex = 0;
                                        GameCanvas.animFrame = 0;
                                    }
                                } else if ((GameCanvas.actionState != 0 && GameCanvas.actionState != -1)) {
                                    //facing left
                                    if ((GameCanvas.actionState == -1 || GameCanvas.actionState == -3)) {
                                        if (GameCanvas.actionState == -3 && GameCanvas.facing != 0) {
                                            GameCanvas.playerX += 4;
                                        }
                                    } else if (b == 0 && !GameCanvas.blockedLeft) {
                                    }
                                }

                            }

                            //colliding from top
                            if (x == 2 && ((GameCanvas.actionState == -3 || GameCanvas.actionState == -1)) && GameCanvas.actionState != 0 && GameCanvas.actionState != 1) {

                                // From actionState -3 or -1, the landing test uses an 8-wide probe
                                // against a 25 by 20 box at the door's own x. Only a return of 2,
                                // a foot 15 to 18 above the door's top, counts as landing.
                                if (checkCollision((byte) b, (byte) (0), (byte) 8, (byte) 18, sprites[i][1], sprites[i][2], (byte) 25, (byte) 20) == 2) {

                                    GameCanvas.heldKey = 0;
                                    // Landing keeps actionState 15 to 20 and its frames, but it
                                    // still clears animFrame and heldKey.
                                    if (GameCanvas.actionState < 15 || GameCanvas.actionState > 20) {
                                        GameCanvas.actionState = 0;
                                        GameCanvas.spriteFrame = 0;
                                        GameCanvas.animIndex = 0;
                                    }
                                    GameCanvas.animFrame = 0;
                                    GameCanvas.standingOnObject = true;
                                }

                            } else if (x == 2) {

                                // Other states test a 10-wide probe against a 17 by 20 box, and
                                // again a 2 means a foot 15 to 18 above the top.
                                int y = checkCollision((byte) b, (byte) (0), (byte) 10, (byte) 18, sprites[i][1], sprites[i][2], (byte) 17, (byte) 20);

                                if (y == 2) {
                                    GameCanvas.standingOnObject = true;
                                }

                                // A door with field 3 at -1 breaks as soon as it is stood on and
                                // drops the player's standing flag.
                                if (sprites[i][3] == -1) {
                                    sprites[i][4] = 1;
                                    GameCanvas.standingOnObject = false;
                                }

                            }

                            // An attack (b nonzero) together with a side hit breaks the door: the
                            // one at x 886 goes to state 2, and any other goes to state 1 and
                            // plays the default sound when soundOn is 1.
                            if (x == 1 && b != 0 && b != 100) {

                                if (sprites[i][1] == 886) {
                                    sprites[i][4] = 2;
                                } else {

                                    sprites[i][4] = 1;

                                    //don't play if not in focus
                                    if (GameCanvas.soundOn == 1) {
                                        GameCanvas.midlet.gameScreen.soundPlayer.playDefault();
                                    }
                                }

                            }

                            GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 57, (byte) 2, (byte) 0);

                        } else if (sprites[i][4] == 1) {

                            // Breaking: field 5 counts down once per frame. With the tables' 3 the
                            // broken image shows on three frames, and the door becomes -1 on the
                            // third.
                            GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 58, (byte) 2, (byte) 0);

                            sprites[i][5]--;
                            if (sprites[i][5] == 0) {
                                sprites[i][4] = -1;
                            }

                        } else if (sprites[i][4] == 2) {

                            //explode
                            GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 58, (byte) 2, (byte) 0);

                            // Only the door at x 886 adds the blast images: counts below 5 draw
                            // one image, 5 to 10 another, and count 5 also sets actionState -99.
                            if (sprites[i][1] == 886) {
                                if (sprites[i][3] < 5) {
                                    GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 60, (byte) 2, (byte) 0);
                                } else {
                                    if (sprites[i][3] == 5) {
                                        GameCanvas.actionState = -99;
                                    }
                                    GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 61, (byte) 2, (byte) 0);
                                }
                            }

                            sprites[i][3]++;
                            // Once the count passes 10, which takes 11 frames from 0, the 886 door
                            // rebuilds itself as a fresh standing door at 886,217 and sets energy
                            // to 0; any other row is retired.
                            if (sprites[i][3] > 10) {

                                if (sprites[i][1] == 886) {
                                    GameCanvas.energy = 0;
                                    sprites[i][0] = 6;
                                    sprites[i][1] = 886;
                                    sprites[i][2] = 217;
                                    sprites[i][3] = sprites[i][4] = sprites[i][5] = sprites[i][6] = 0;
                                } else {
                                    sprites[i][1] = -900;
                                    sprites[i][3] = sprites[i][4] = sprites[i][5] = 0;
                                }
                            }
                        }

                    } //tile    
                    //update/draw/delete tile as required
                    else if (sprites[i][0] == 7) {

                        // Type 7: field 3 is the value given to firstKey or secondKey, field 4 is
                        // the tile written into the map, and field 5 is -900 once collected. When
                        // firstKey and secondKey are both set, the tile is still taken and its
                        // value is dropped.
                        if (sprites[i][5] != -900) {

                            // On stage 5, while EnemyManager.pickupFlag is 1, a tile with key
                            // value 2 is drawn instead and cannot be taken.
                            if ((GameCanvas.stage == 5) && EnemyManager.pickupFlag == 1 && sprites[i][3] == 2) {
                                GameCanvas.tileMap.drawSprite((short)(sprites[i][1] - 4), (short)(sprites[i][2] - 11), (byte) 80, (byte) 2, (byte) 0);
                            } else {

                                // The reach widens from 20 to 40 when attackType is nonzero, which
                                // the stick and nunchaku pickups set.
                                int w = (GameCanvas.attackType == 0 ? 20 : 40);
                                if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2, GameCanvas.playerY + 54, w, 30, sprites[i][1], sprites[i][2], 8, 8) == 1) {

                                    if (GameCanvas.firstKey == 0) {
                                        GameCanvas.firstKey = (byte) sprites[i][3];
                                    } else if (GameCanvas.secondKey == 0) {
                                        GameCanvas.secondKey = (byte) sprites[i][3];
                                    }

                                    // The tile under the pickup is at row (y - 8) / 8, column (x -
                                    // 8) / 8. For stage 3's {7, 96, 224, 2, 2, 0} that is row 27,
                                    // column 11, which receives tile 2.
                                    TileMap.tileData[((sprites[i][2] - 8) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = sprites[i][4];
                                    GameCanvas.tileMap.repaintRegion((short)(sprites[i][1] - 8), (short)(sprites[i][2] - 8), (short) 8, (short) 8);

                                    //mark as collected so it doesn't get collected again
                                    sprites[i][5] = -900;
                                    GameCanvas.score += 50;

                                }

                            }

                        }

                    } //pickup          
                    //check collision with player 
                    else if (sprites[i][0] == 8) {

                        // Field 4 stays 0 until the pickup is taken, and field 3 selects the kind
                        // and its image. Taking it also moves the row to x -900, which takes it
                        // out of the in-range test.
                        if (sprites[i][4] == 0) {

                            if (sprites[i][3] == 0) {
                                //energy
                                GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 53, (byte) 2, (byte) 0);
                            } else if (sprites[i][3] == 1) {
                                //stick
                                GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 54, (byte) 2, (byte) 0);
                            } else if (sprites[i][3] == 2) {
                                //nunchaku
                                GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 55, (byte) 2, (byte) 0);
                            } else if (sprites[i][3] == 3) {
                                //combo
                                GameCanvas.tileMap.drawSprite(sprites[i][1], sprites[i][2], (byte) 52, (byte) 2, (byte) 0);
                            }

                        }

                        //check collision with player 
                        int y = GameCanvas.playerY + 54;
                        x = GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, y, 16, 16, sprites[i][1], sprites[i][2], 8, 8);

                        // Overlap alone takes nothing: each kind also requires a particular
                        // actionState, so a pickup that does not qualify stays in place for a
                        // later frame.
                        if (x == 1) {

                            // Energy is taken only in actionState 0 or 15 with energy below 100.
                            // Below 80 it gains 20, and from 80 to 99 it is set to 100, so 85
                            // becomes 100 and 70 becomes 90.
                            if (sprites[i][3] == 0 && (GameCanvas.actionState == 0 || GameCanvas.actionState == 15) && GameCanvas.energy < 100) {

                                collected = 1;
                                GameCanvas.pickupType = 1;

                                if (GameCanvas.energy < 80) {
                                    GameCanvas.energy += 20;
                                } else if (GameCanvas.energy >= 80 && GameCanvas.energy < 100) {
                                    GameCanvas.energy = 100;
                                }

                                GameCanvas.score += 50;

                            } else if (sprites[i][3] == 1 && GameCanvas.actionState == 15) {

                                // The stick and the nunchaku need actionState 15, the pick-up
                                // action. Each sets attackType and 2 ammo, counts an item and
                                // reloads the menu data.
                                collected = 1;
                                GameCanvas.pickupType = 0;
                                GameCanvas.attackType = 2;
                                GameCanvas.ammo = 2;
                                GameCanvas.score += 50;

                                GameCanvas.itemsCollected++;
                                GameCanvas.loadMenuData();

                            } else if (sprites[i][3] == 2 && GameCanvas.actionState == 15) {

                                collected = 1;
                                GameCanvas.pickupType = 0;
                                GameCanvas.attackType = 1;
                                GameCanvas.ammo = 2;
                                GameCanvas.score += 50;

                                GameCanvas.itemsCollected++;
                                GameCanvas.loadMenuData();

                            } else if (sprites[i][3] == 3 && GameCanvas.actionState == 0) {

                                // The combo is taken in actionState 0 and adds one to comboCount
                                // as well as to itemsCollected.
                                collected = 1;
                                GameCanvas.pickupType = 2;
                                GameCanvas.itemsCollected++;
                                GameCanvas.comboCount++;
                                GameCanvas.score += 50;

                            }

                            if (collected == 1) {

                                collected = 0;

                                if (sprites[i][3] >= 0 && sprites[i][3] <= 3) {

                                    // Every taken pickup switches the player to actionState 26;
                                    // the weapons start it at spriteFrame 15, energy and combo at
                                    // 0.
                                    GameCanvas.actionState = 26;
                                    if (sprites[i][3] == 1 || sprites[i][3] == 2) {
                                        GameCanvas.spriteFrame = 15;
                                    } else {
                                        GameCanvas.spriteFrame = 0;
                                    }
                                    GameCanvas.animFrame = 0;
                                    GameCanvas.heldKey = 0;

                                }

                                // Field 4 and x -900 retire the row together, so it is neither
                                // drawn nor taken again.
                                sprites[i][4] = 1;
                                sprites[i][1] = -900;

                            }

                        }

                    } //hint sign
                    else if (sprites[i][0] == 11) {

                        // Overlap sets field 4 to 1 unless it is already 2; leaving does not clear
                        // it.
                        if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, GameCanvas.playerY + 54, 20, 30, sprites[i][1], sprites[i][2], 8, 8) == 1 && sprites[i][4] != 2) {

                            sprites[i][4] = 1;

                        }

                    } //gate 
                    else if (sprites[i][0] == 9) {

                        // A gate's trigger is a 30 by 20 box at its x,y, tested with a 20 by 30
                        // box at the anchor without the -8 shift that most other types use.
                        if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2, GameCanvas.playerY + 54, 20, 30, sprites[i][1], sprites[i][2], 30, 20) == 1) {

                            // Touching starts the field 6 flash once, as for switches; a consumed
                            // gate's flash is forced to -1 at the end of the loop.
                            if (sprites[i][6] == 0) {
                                sprites[i][6] = 1;
                            }

                            // A gate opens when field 3 equals firstKey or secondKey, which type 7
                            // tiles set. On stage 3, tile {7, 96, 224, 2, ...} gives firstKey 2 and
                            // opens gate {9, 460, 233, 2, ...}. A field 3 of 0 would match whenever
                            // either slot is empty.
                            if (sprites[i][3] == GameCanvas.firstKey || sprites[i][3] == GameCanvas.secondKey) {

                                // Field 4 picks where the door opens: 0 writes the three tile
                                // columns from x to x + 16, anything else the three from x - 16 to
                                // x. Both write five tile rows, y - 24 to y + 8, and repaint a 24
                                // by 40 area. For stage 3's {9, 460, 233, 2, 0, ...} that is rows
                                // 26 to 30, columns 57 to 59.
                                if (sprites[i][4] == 0) {

                                    // The masked top-left tile is compared with the opening tile
                                    // 334, so a door already open is not rewritten and repainted
                                    // on every frame.
                                    if ((TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] & 0x7FFF) != 334) {

                                        //open lab door
                                        TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 334;
                                        TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 162;
                                        TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 163;

                                        TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 161;
                                        TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 131;
                                        TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 333;

                                        for (byte k = 0; k < 2; k++) {
                                            TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 161;
                                            TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 131;
                                            TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 333;
                                        }

                                        TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 128;
                                        TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 129;
                                        TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 335;

                                        GameCanvas.tileMap.repaintRegion(((sprites[i][1])), (short)(sprites[i][2] - 24), (short) 24, (short) (40));

                                    }
                                } else {

                                    if ((TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] & 0x7FFF) != (short)(-32550)) {

                                        TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 334;
                                        TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 162;
                                        TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 163;

                                        TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 161;
                                        TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 131;
                                        TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 333;

                                        for (byte k = 0; k < 2; k++) {

                                            TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 161;
                                            TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 131;
                                            TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 333;

                                        }

                                        TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 128;
                                        TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 129;
                                        TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 335;

                                        GameCanvas.tileMap.repaintRegion((short)(sprites[i][1] - 16), (short)(sprites[i][2] - 24), (short) 24, (short) (40));
                                    }
                                }
                                // Only a firstKey match uses up the key: firstKey returns to 0 and
                                // field 5 becomes -900. That also stops the gate's flash and lets
                                // restoreTiles redo the door. A secondKey match is kept.
                                if (sprites[i][3] == GameCanvas.firstKey && sprites[i][5] != -900) {
                                    GameCanvas.firstKey = 0;
                                    sprites[i][5] = -900;
                                }
                            }
                        }

                    } //stage end
                    else if (sprites[i][0] == 12) {

                        // Contact switches gameState to 7 and replaces the commands with cmdOk
                        // and blankCommandH. This repeats on every frame of overlap.
                        if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, GameCanvas.playerY + 54, 20, 30, sprites[i][1], sprites[i][2], 8, 8) == 1) {
                            GameCanvas.midlet.gameScreen.clearCommands();
                            GameCanvas.crouchTimer = 0;
                            GameCanvas.frameCounter = 0;
                            GameCanvas.gameState = 7;
                            GameCanvas.midlet.gameScreen.addCommand(GameCanvas.cmdOk);
                            GameCanvas.midlet.gameScreen.addCommand(GameCanvas.blankCommandH);
                        }

                    } //turret (lethal)
                    else if (sprites[i][0] == 13) {

                        // Field 3 is the turret's phase and field 4 its tick count. Phases 0, 1
                        // and 2 last two frames each and draw images 50, 51 and 51; phase 3 draws
                        // nothing and lasts 50 frames, giving a 56-frame cycle.
                        if (sprites[i][3] != 3 && sprites[i][3] != 2) {
                            GameCanvas.tileMap.drawSprite(sprites[i][1], (short)(sprites[i][2] - 4), (byte)(49 + (sprites[i][3] + 1)), (byte) 2, (byte) 0);
                        } else if (sprites[i][3] == 2) {
                            GameCanvas.tileMap.drawSprite(sprites[i][1], (short)(sprites[i][2] - 4), (byte) 51, (byte) 2, (byte) 0);
                        }
                        sprites[i][4]++;
                        if (sprites[i][4] >= 2 && sprites[i][3] != 3) {

                            sprites[i][3]++;
                            sprites[i][4] = 0;

                        }
                        if (sprites[i][4] >= 50 && sprites[i][3] == 3) {

                            sprites[i][3] = 0;
                            sprites[i][4] = 0;

                        }

                        // Contact outside phase 3 pushes the player 5 pixels, to the right when
                        // facing 4 and to the left otherwise, and costs 5 energy on each frame of
                        // contact, so one active stretch can cost up to 30.
                        if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, GameCanvas.playerY + 54, 20, 30, sprites[i][1], sprites[i][2], 5, 10) == 1 && sprites[i][3] != 3) {
                            if (GameCanvas.facing == 4) {
                                GameCanvas.playerX += 5;
                            } else {
                                GameCanvas.playerX -= 5;
                            }
                            GameCanvas.energy -= 5;
                        }

                    } //save point
                    else if (sprites[i][0] == 10 && sprites[i][1] != -900) {

                        // Touching a save point starts its flash, retires the row to x -900, which
                        // the guard above then skips, sets flags[0] and calls saveData with 0 and
                        // then 1.
                        if (GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, GameCanvas.playerY + 54, 20, 30, sprites[i][1], sprites[i][2], 8, 8) == 1) {

                            if (sprites[i][6] == 0) {
                                sprites[i][6] = 1;
                            }

                            // atSavePoint is set and cleared on the same frame, so after this
                            // branch it reads 0 either way.
                            GameCanvas.atSavePoint = 1;
                            GameCanvas.heldKey = 99;
                            GameCanvas.atSavePoint = 0;
                            GameCanvas.crouchTimer = 1;

                            sprites[i][1] = -900;

                            GameCanvas.flags[0] = 1;
                            GameCanvas.saveData((byte) 0);
                            GameCanvas.saveData((byte) 1);

                        } else {
                            GameCanvas.atSavePoint = 0;
                        }
                    }
                }
                //draw shuttle (Boss Gate)
                if (sprites[i][0] == 3) {

                    // Type 3 rows run here for every row, whether or not the in-range test passed.
                    // Field 3 is 0 while idle and 1 for the 180 frames after opening, which field
                    // 4 counts.
                    if (sprites[i][3] == 0) {

                        ladderMessageTime = 0;

                        int CB = 0;

                        // Stage 4 draws a three by three block of image 80 at field 6 + 12, + 20
                        // and + 28, from 2 left of field 5, with a corner row at + 4. Other stages
                        // draw six rows of three, from 3 above to 37 below field 6, starting 4
                        // right of field 5.
                        if (GameCanvas.stage == 4) {

                            //colour block
                            for (byte b = 9; b < 33; b += 8) {
                                GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 2), (short)(sprites[i][6] + b + 3), (byte) 80, (byte) 2, (byte) 0);
                                GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 2 + 8), (short)(sprites[i][6] + b + 3), (byte) 80, (byte) 2, (byte) 0);
                                GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 2 + 16), (short)(sprites[i][6] + b + 3), (byte) 80, (byte) 2, (byte) 0);
                            }

                            //corners
                            GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 2), (short)(sprites[i][6] + 4), (byte) 78, (byte) 2, (byte) 0);
                            GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 2 + 8), (short)(sprites[i][6] + 4), (byte) 79, (byte) 2, (byte) 0);
                            GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 2 + 16), (short)(sprites[i][6] + 4), (byte) 78, (byte) 2, (byte) 0);
                        } else {

                            //colour block
                            for (byte b = -8; b < 33; b += 8) {
                                GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 1 + 5), (short)(sprites[i][6] + b + 5), (byte) 80, (byte) 2, (byte) 0);
                                GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 1 + 8 + 5), (short)(sprites[i][6] + b + 5), (byte) 80, (byte) 2, (byte) 0);
                                GameCanvas.tileMap.drawSprite((short)(sprites[i][5] - 1 + 16 + 5), (short)(sprites[i][6] + b + 5), (byte) 80, (byte) 2, (byte) 0);
                            }
                        }

                        // CB tests the block and CT a taller target: 32 high on stage 4, 72
                        // elsewhere. CB wins and sets onShuttle; CT sets nearShuttle. Both
                        // flags clear when neither hits.
                        CB = checkCollision((byte) 0, (byte) 0, (byte) 0, (byte) (10),
                                            (short)(sprites[i][5] - 8), sprites[i][6], (byte) 34, (byte) 15);

                        //second, taller check above the block
                        int CT;
                        // With oWY 10, CB hits for a foot from 10 above to 15 below field 6. CT's
                        // oWY of -16 makes the foot sit at least 16 below field 6, down to 32
                        // below on stage 4 or 72 elsewhere, so the two bands never overlap. Both
                        // need the anchor's x between field 5 - 8 and field 5 + 26.
                        if (GameCanvas.stage == 4) {
                            CT = checkCollision((byte) 0, (byte) 0, (byte) 0, (byte) -16,
                                                (short)(sprites[i][5] - 8), sprites[i][6], (byte) 34, (byte) 32);
                        } else {
                            CT = checkCollision((byte) 0, (byte) 0, (byte) 0, (byte) -16,
                                                (short)(sprites[i][5] - 8), sprites[i][6], (byte) 34, (byte) 72);
                        }

                        if (CB == 1) {

                            nearShuttle = 0;
                            onShuttle = 1;

                            // A hit while spriteFrame is 48 or actionState is -4, -5 or -6 resets
                            // the player to actionState 0 and clears the held key; other states
                            // pass through.
                            if (GameCanvas.spriteFrame == 48 || GameCanvas.actionState == -4 || GameCanvas.actionState == -5 || GameCanvas.actionState == -6) {
                                GameCanvas.spriteFrame = 0;
                                GameCanvas.actionState = 0;
                                GameCanvas.animIndex = 0;
                                GameCanvas.animFrame = 0;
                                GameCanvas.heldKey = 0;
                            }

                        } else if (CT == 1) {

                            if (GameCanvas.spriteFrame == 48 || GameCanvas.actionState == -4 || GameCanvas.actionState == -5 || GameCanvas.actionState == -6) {
                                GameCanvas.spriteFrame = 0;
                                GameCanvas.actionState = 0;
                                GameCanvas.animIndex = 0;
                                GameCanvas.animFrame = 0;
                                GameCanvas.heldKey = 0;
                            }

                            nearShuttle = 1;
                            onShuttle = 0;
                        } else {
                            nearShuttle = 0;
                            onShuttle = 0;
                        }

                    } else if (sprites[i][3] == 1) {

                        nearShuttle = 0;
                        onShuttle = 0;

                        // While the shuttle is open both flags stay cleared. After 180 frames it
                        // returns to idle, and a player caught in those same states is put into
                        // actionState -3 instead of 0.
                        sprites[i][4]++;

                        if (sprites[i][4] >= 180) {
                            sprites[i][3] = 0;
                            sprites[i][4] = 0;

                            if (GameCanvas.spriteFrame == 48 || GameCanvas.actionState == -4 || GameCanvas.actionState == -5 || GameCanvas.actionState == -6) {
                                GameCanvas.spriteFrame = 0;
                                GameCanvas.actionState = -3;
                                GameCanvas.animIndex = 0;
                                GameCanvas.animFrame = 0;
                                GameCanvas.heldKey = 0;
                            }
                        }

                    }

                    // The key spot at fields 1 and 2 is tested with a foot box 20 wide on stage 5
                    // and 4 wide elsewhere, 8 tall, against 16 by 16. The spot is ignored while
                    // the shuttle is open.
                    int w = GameCanvas.stage == 5 ? 20 : 4;
                    x = GameCanvas.rectsOverlap(GameCanvas.playerX + GameCanvas.screenWidth / 2 - 8, GameCanvas.playerY + 54, w, 8, sprites[i][1], sprites[i][2], 16, 16);
                    if (x == 1 && sprites[i][3] != 1) {

                        if (sprites[i][7] == 0) {
                            sprites[i][7] = 1;
                        }

                        // 5 or FIRE moves an idle shuttle to state 1 and sets spriteFrame 44, as a
                        // switch press does.
                        if (GameCanvas.heldKey == Canvas.KEY_NUM5 || GameCanvas.heldKey == GameCanvas.midlet.gameScreen.getKeyCode(Canvas.FIRE)) { //open
                            if (sprites[i][3] == 0) {
                                sprites[i][3] = 1;
                                GameCanvas.spriteFrame = 44;
                            }
                        }

                        // Like a switch, the spot consumes heldKey on every frame of overlap and
                        // records its x in touchedX.
                        GameCanvas.heldKey = 0;
                        touching = 1;
                        touchedX = sprites[i][1];

                    } else if (touchedX == sprites[i][1]) {
                        // Leaving clears touching only while touchedX still names this spot.
                        touching = 0;
                        touchedX = 0;
                    }

                }

                //switches, gates and save points flashing
                if (sprites[i][0] == 5 || sprites[i][0] == 9 || sprites[i][0] == 10) {

                    if (sprites[i][0] == 9) {
                        // A gate whose key has been consumed, with field 5 at -900, has its flash
                        // forced off on every frame.
                        if (sprites[i][5] == -900) {
                            sprites[i][6] = -1;
                        }
                    }

                    // Field 6 steps by 1 from 1 up to 26, then parks at -1. The start code only
                    // acts on 0, so nothing in this class restarts it.
                    if (sprites[i][6] > 25) {
                        sprites[i][6] = -1;
                    }
                    if (sprites[i][6] > 0) {
                        sprites[i][6]++;
                    }

                }

                //switches flashing
                if (sprites[i][0] == 3 || sprites[i][0] == 5) {

                    // Field 7 steps by 2 through 1, 3, ... 27, then parks at -1 in the same way.
                    if (sprites[i][7] > 25) {
                        sprites[i][7] = -1;
                    }

                    if (sprites[i][7] > 0) {
                        sprites[i][7] += 2;
                    }

                }
            }

        } catch (Exception i) {
        }
    }

    /**
     * Reapplies map changes for rows retired with field 5 at -900: collected type 7 tiles and
     * opened type 9 doors. It writes TileMap.tileData only and does no repaint.
     */
    public final static void restoreTiles() {

        //restore tiles if collectables have been picked up  
        for (byte i = 0; i < sprites.length; i++) {

            // Field 5 alone marks what to replay: type 7 rows set it when collected, and type 9
            // rows when a firstKey match is consumed.
            if (sprites[i][5] == -900) {

                if (sprites[i][0] == 7) {
                    // This is the same index and value written at collection, so the map shows the
                    // collected tile again.
                    TileMap.tileData[((sprites[i][2] - 8) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = sprites[i][4];
                } else if (sprites[i][0] == 9) {

                    // These are the same two door layouts as when the gate opened, chosen by field
                    // 4, with the same top-left check so a door already open is skipped.
                    if (sprites[i][4] == 0) {

                        if ((TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] & 0x7FFF) != 334) {

                            //open lab door
                            TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 334;
                            TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 162;
                            TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 163;

                            TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 161;
                            TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 131;
                            TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 333;

                            for (byte k = 0; k < 2; k++) {
                                TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 161;
                                TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 131;
                                TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 333;

                            }

                            TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 128;
                            TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 8) / 8)] = 129;
                            TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] + 16) / 8)] = 335;

                        }
                    } else {

                        if ((TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] & 0x7FFF) != (short)(-32550)) {

                            TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 334;
                            TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 162;
                            TileMap.tileData[((sprites[i][2] - 24) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 163;

                            TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 161;
                            TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 131;
                            TileMap.tileData[((sprites[i][2] - 24 + 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 333;

                            for (byte k = 0; k < 2; k++) {

                                TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 161;
                                TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 131;
                                TileMap.tileData[((sprites[i][2] - 24 + 8 + k * 16) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 333;

                            }

                            TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 16) / 8)] = 128;
                            TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1] - 8) / 8)] = 129;
                            TileMap.tileData[((sprites[i][2] - 24 + 32) / 8) * GameCanvas.tileMap.mapWidth + ((sprites[i][1]) / 8)] = 335;
                        }

                    }

                }
            }

        }
    }

    /**
     * Tests a probe box placed at the player's foot anchor (playerX + screenWidth / 2, playerY +
     * 54), shifted by oX, oY and spanning oWX by oWY, against the target box from tX, tY spanning
     * tWX by tWY, with touching edges counting as overlap. It returns 0 for no overlap, 2 when the
     * probe's top is more than 14 above the target's top, and 1 otherwise. Example with x
     * overlapping: tY 100, oY 0, oWY 18 and an anchor at y 84 give 2; an anchor at y 90 gives 1. A
     * negative oWY makes the foot sit at least that far below tY.
     */
    public final byte checkCollision(byte oX, byte oY, byte oWX, byte oWY, short tX, short tY, byte tWX, byte tWY) {
        //check collision margin

        short p1x = (short)(GameCanvas.playerX + GameCanvas.screenWidth / 2 + oX);
        short p1y = (short)(GameCanvas.playerY + 54 + oY);

        // The sums are done in int, so these comparisons cannot overflow even though the inputs
        // are shorts and bytes.
        if (p1x + oWX >= tX && tX + tWX >= p1x && p1y + oWY >= tY && tY + tWY >= p1y) {

            if (p1y < tY - 14) {
                return 2;
            }
            return 1;
        } else {
            return 0;
        }

    }
}
