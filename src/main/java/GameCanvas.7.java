import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose player state lives in static fields. The advance*Frames methods step one animation
 * per call, and paintTutorial runs the scripted tutorial.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Command type 2 is Command.BACK and type 8 is Command.ITEM.
     */
    public static final Command menuCommand = new Command("Menu ", 2, 0);
    public static final Command skipCommand = new Command("Skip ", 2, 0);
    public static final Command yesCommand = new Command("Yes", 8, 3);
    public static TileMap gameState;
    public static short screenWidth;
    public static short screenHeight;
    public static byte gameState2 = 1;
    public static byte actionFlag;
    public static short playerX = 0;
    public static short playerY = 0;
    public static byte cameraOffsetY = 0;
    public static byte spriteFrame;
    public static byte facing;
    public static byte actionState;
    public static byte actionTimer;
    public static Image hudImage;
    public static byte animFrame = 0;
    public static byte comboCount = 0;
    public static byte hitCount;
    public static byte kickTimer;
    public static byte insertSlot;
    public static byte crouchTimer = 0;
    public static byte attackTimer = 0;
    public static byte boolFlag = 0;
    public static byte jumpTimer;
    public static byte levelIndex = 0;
    public static byte fallTimer = 0;
    public static byte bonusLevel = 0;
    public static byte retryFlag = 0;
    public static byte attackPhase = 0;
    public static byte loadedFlag = 0;
    public static byte nameSlot = 0;
    public static byte countdown = 0;
    public static byte pendingSave = 0;

    /**
     * Each advance*Frames method maps animFrame to a sprite, one step per call. Any frame past the
     * table clears animFrame, actionState and actionFlag, ending the move.
     */
    public final void advanceKickFrames() {
        switch (animFrame) {
            case 0:
            case 3:
                spriteFrame = 20;
                break;
            case 1:
                spriteFrame = 21;
                break;
            case 2:
                spriteFrame = 22;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceSlideFrames() {
        switch (animFrame) {
            case 0:
                spriteFrame = 23;
                break;
            case 1:
                spriteFrame = 24;
                break;
            case 2:
                spriteFrame = 22;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceCrouchFrames() {
        switch (animFrame) {
            case 0:
            case 1:
                spriteFrame = 44;
                break;
            case 2:
            case 3:
                spriteFrame = 23;
                break;
            case 4:
            case 5:
                spriteFrame = 2;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    /**
     * Each pose is held for two calls, so the move lasts 14 calls before the reset.
     */
    public final void advanceAttackFrames() {
        switch (animFrame) {
            case 0:
            case 1:
                spriteFrame = 44;
                break;
            case 2:
            case 3:
                spriteFrame = 23;
                break;
            case 4:
            case 5:
                spriteFrame = 22;
                break;
            case 6:
            case 7:
                spriteFrame = 43;
                break;
            case 8:
            case 9:
                spriteFrame = 19;
                break;
            case 10:
            case 11:
                spriteFrame = 41;
                break;
            case 12:
            case 13:
                spriteFrame = 42;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    /**
     * The first 14 calls repeat the attack sequence; three more poses follow, for 20 calls in all.
     */
    public final void advanceComboFrames() {
        switch (animFrame) {
            case 0:
            case 1:
                spriteFrame = 44;
                break;
            case 2:
            case 3:
                spriteFrame = 23;
                break;
            case 4:
            case 5:
            case 18:
            case 19:
                spriteFrame = 22;
                break;
            case 6:
            case 7:
                spriteFrame = 43;
                break;
            case 8:
            case 9:
                spriteFrame = 19;
                break;
            case 10:
            case 11:
                spriteFrame = 41;
                break;
            case 12:
            case 13:
                spriteFrame = 42;
                break;
            case 14:
            case 15:
                spriteFrame = 21;
                break;
            case 16:
            case 17:
                spriteFrame = 24;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceJumpFrames() {
        switch (animFrame) {
            case 0:
            case 1:
                spriteFrame = 19;
                break;
            case 2:
            case 3:
                spriteFrame = 0;
                break;
            case 4:
            case 5:
                spriteFrame = 20;
                break;
            case 6:
            case 7:
                spriteFrame = 43;
                break;
            case 8:
            case 9:
                spriteFrame = 44;
                break;
            case 10:
            case 11:
                spriteFrame = 21;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceFlyingKickFrames() {
        switch (animFrame) {
            case 0:
            case 1:
                spriteFrame = 19;
                break;
            case 2:
            case 3:
                spriteFrame = 0;
                break;
            case 4:
            case 5:
                spriteFrame = 20;
                break;
            case 6:
            case 7:
                spriteFrame = 43;
                break;
            case 8:
            case 9:
                spriteFrame = 44;
                break;
            case 10:
            case 11:
                spriteFrame = 21;
                break;
            case 12:
            case 13:
                spriteFrame = 22;
                break;
            case 14:
            case 15:
                spriteFrame = 20;
                break;
            case 16:
            case 17:
                spriteFrame = 24;
                break;
            case 18:
            case 19:
                spriteFrame = 23;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceFallFrames() {
        switch (animFrame) {
            case 0:
            case 3:
                spriteFrame = 15;
                break;
            case 1:
                spriteFrame = 16;
                break;
            case 2:
                spriteFrame = 17;
                break;
            default:
                animFrame = 0;
                // Unlike the other moves, the fall ends in actionState 15 rather than 0.
                actionState = 15;
                actionFlag = 0;
                return;
        }
        // After the first frame the body drifts 6 px per frame: right for facing 0, left
        // otherwise. A wall on that side stops the drift and holds sprite 15.
        if (facing == 0 && animFrame > 0) {
            if (isWallRight((byte) 99) == 1) {
                spriteFrame = 15;
            } else {
                playerX += 6;
            }
        } else if (animFrame > 0) {
            if (isWallLeft((byte) 99) == 1) {
                spriteFrame = 15;
            } else if (playerX > -52) {
                playerX -= 6;
            }
        }
        animFrame++;
    }

    public final void advanceHitFrames() {
        switch (animFrame) {
            case 0:
            case 5:
                spriteFrame = 37;
                break;
            case 1:
                spriteFrame = 38;
                break;
            case 2:
            case 3:
                spriteFrame = 39;
                break;
            case 4:
                spriteFrame = 17;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceStandFrames() {
        switch (animFrame) {
            case 0:
                spriteFrame = 20;
                break;
            case 1:
            case 2:
                spriteFrame = 13;
                // Frames 1 and 2 probe the tile at x 0 when gameState2 is 0, else at
                // -screenWidth/2 + 8 (a 176 px screen gives -80). While that tile is 207, the
                // player slides 8 px per call.
                if (getTile(gameState2 == 0 ? (byte) 0 : (byte) (-screenWidth / 2 + 8), (byte) 16) == 207) {
                    // Facing 0 or 1 gives (1 - 0) * 8 = +8; facing 2 or 3 gives (1 - 1) * 8 = 0.
                    playerX += (1 - (facing >> 1)) * 8;
                    break;
                }
                // Leaving tile 207 skips ahead: 4 is raised to 5 below, so the next call shows
                // sprite 4.
                animFrame = 4;
                break;
            case 3:
                spriteFrame = 20;
                break;
            case 4:
                spriteFrame = 30;
                break;
            case 5:
                spriteFrame = 4;
                break;
            default:
                comboCount = 0;
                actionFlag = 0;
                spriteFrame = 0;
                actionState = 0;
                // In gameState2 101 the player also goes back to the start (0, 42) and the
                // countdown restarts.
                if (gameState2 == 101) {
                    playerX = 0;
                    playerY = 42;
                    countdown = 0;
                    return;
                }
                break;
        }
        // Frames 2 and 3 never advance here, so frame 2 repeats for as long as the probed tile
        // stays 207.
        if (animFrame != 2 && animFrame != 3) {
            animFrame++;
        }
    }

    public final void loadLevelData(String path, byte[][] byteRows, short[][] shortRows) {
        short value16 = 0;
        byte value8 = 0;
        byte i = 0;
        byte row = 0;
        byte[] buf;
        // A non-null shortRows selects 2-byte big-endian entries; otherwise entries are single
        // bytes.
        if (shortRows != null) {
            buf = new byte[2];
        } else {
            buf = new byte[1];
        }
        // Any failure, including a missing resource or more entries than a row holds, ends loading
        // silently with the rows filled so far.
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            byte n;
            // The loop ends only when read returns -1, at end of stream.
            while ((n = (byte) stream.read(buf, 0, buf.length)) != -1) {
                if (shortRows != null) {
                    // The mask stops sign extension of the low byte: 0x01 0xFF gives 511, not -1,
                    // and 0xD8 0xF1 gives the -9999 row marker.
                    value16 = (short) (buf[0] << 8 | buf[1] & 255);
                } else {
                    value8 = buf[0];
                }
                // -9999 (short data) or -120 (byte data) ends the current row
                if (value16 != -9999 && value8 != -120) {
                    // The store target is picked by byteRows, so callers pass exactly one array
                    // and leave the other null. In each mode the unused value stays 0, so only the
                    // active sentinel can end a row.
                    if (byteRows == null) {
                        shortRows[row][i] = value16;
                    } else {
                        byteRows[row][i] = value8;
                    }
                    i++;
                    continue;
                }
                i = 0;
                row++;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void pauseTutorialStep() {
        // For two calls the player shows sprite 37 and is pushed 4 px. The third call clears the
        // step and returns to actionState 0.
        if (nameSlot < 2) {
            spriteFrame = 37;
            nameSlot++;
            // Facing 0 pushes left and any other facing pushes right. A wall on either side
            // cancels the push.
            if (facing == 0 && isWallLeft((byte) 99) == 0 && isWallRight((byte) 99) == 0) {
                playerX -= 4;
                return;
            } else if (isWallLeft((byte) 99) == 0 && isWallRight((byte) 99) == 0) {
                playerX += 4;
                return;
            } else {
                return;
            }
        }
        nameSlot = 0;
        actionState = 0;
    }

    public final void loadTiles() {
        // Any exception, such as a missing resource, is ignored and leaves the load part done.
        try {
            gameState.tileImage = null;
            gameState.tileImage = Image.createImage("/til16");
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/cuts"));
            hitCount = (byte) stream.readUnsignedByte();
            // Both sizes are stored as powers of two: header bytes 6 and 5 give a 64 x 32 map of
            // 2048 big-endian shorts.
            gameState.mapWidth = (short) (1 << hitCount);
            gameState.mapHeight = (short) (1 << stream.readUnsignedByte());
            // The array is allocated once, so later loads refill it at its first size.
            if (TileMap.tiles == null) {
                TileMap.tiles = new short[(gameState.mapWidth * gameState.mapHeight)];
            }
            for (int i = 0; i < TileMap.tiles.length; i++) {
                TileMap.tiles[i] = stream.readShort();
            }
            playerX = 0;
            playerY = 42;
            actionState = 0;
            gameState.scrollX = 0;
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void paintTutorial(Graphics graphics) {
        gameState.graphics = graphics;
        // The view sits at (0, 42), shifted by actionTimer and cameraOffsetY.
        gameState.setOffset(((short) (0 + actionTimer)), ((short) (42 + cameraOffsetY)));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
        graphics.drawImage(hudImage, 0, 78, 20);
        graphics.drawImage(hudImage, 0, 102, 20);
        graphics.drawImage(hudImage, 0, 124, 20);
        if (pendingSave == 1) {
            pendingSave = 0;
            animFrame = 0;
            spriteFrame = 0;
        }
        switch (levelIndex) {
            case 0:
                // Cells 1793 to 1802 are the ten water tiles under the demo. The first step swaps
                // them for tile 192 and repaints that 56 x 8 strip.
                if (TileMap.tiles[1793] == 207) {
                    for (int i = 0; i < 10; i++) {
                        TileMap.tiles[1793 + i] = 192;
                    }
                    gameState.fillRegion((short) 20, (short) 113, (short) 56, (short) 8);
                }
                levelIndex = (byte) (levelIndex + 1);
                animFrame = 0;
                break;
            case 1:
                // Each time the previous move finishes (animFrame back at 0), the next demo
                // starts. countdown 0 to 5 plays actionState 3 to 8 in turn, then wraps.
                if (animFrame == 0 && countdown < 6) {
                    actionState = (byte) (3 + countdown);
                    playerX = 0;
                    playerY = 42;
                    if (countdown == 5) {
                        countdown = 0;
                    } else {
                        countdown = (byte) (countdown + 1);
                    }
                }
                drawText("Press 5/D-Pad to attack.\t\t", 2, 80, graphics, 20, 1);
                break;
            case 2:
                // Same cycle, over actionState 18, 19 and 20.
                if (animFrame == 0 && countdown < 3) {
                    playerX = 0;
                    playerY = 42;
                    actionState = (byte) (18 + countdown);
                    if (countdown == 2) {
                        countdown = 0;
                    } else {
                        countdown = (byte) (countdown + 1);
                    }
                }
                drawText("press 8/down to crouch", 2, 80, graphics, 20, 1);
                drawText("press 5/D-Pad to attack ", 2, 90, graphics, 20, 1);
                drawText("when crouched.", 2, 100, graphics, 20, 1);
                break;
            case 3:
                if (animFrame == 0) {
                    playerX = 0;
                    playerY = 42;
                    actionState = -27;
                }
                drawText("press 3 for flying kick.", 2, 80, graphics, 20, 1);
                drawText("It will consume ", 2, 90, graphics, 20, 1);
                drawText("some of your health.", 2, 100, graphics, 20, 1);
                break;
            case 4:
                if (animFrame == 0) {
                    playerX = 0;
                    playerY = 42;
                    actionState = -1;
                }
                // This step also advances animFrame itself, and it holds sprite 13 on frames 3 to
                // 5.
                if (animFrame >= 3 && animFrame <= 5) {
                    spriteFrame = 13;
                }
                drawText("press 2/up to jump.", 2, 80, graphics, 20, 1);
                drawText("when in the air,", 2, 90, graphics, 20, 1);
                drawText("press 5/D-Pad to kick.", 2, 100, graphics, 20, 1);
                animFrame++;
                break;
            case 5:
                if (animFrame == 0) {
                    playerX = 0;
                    playerY = 42;
                    actionState = -9;
                }
                drawText("press 1 for a split", 2, 80, graphics, 20, 1);
                drawText("kick. if you have picked ", 2, 90, graphics, 20, 1);
                drawText("up a combo pressing 1 ", 2, 100, graphics, 20, 1);
                drawText("will perform the combo.", 2, 110, graphics, 20, 1);
                break;
            case 6:
                // put the water tiles back under the player for the slide-kick demo
                if (TileMap.tiles[1793] != 207) {
                    for (int i2 = 0; i2 < 10; i2++) {
                        TileMap.tiles[1793 + i2] = 207;
                    }
                    gameState.fillRegion((short) 20, (short) 113, (short) 56, (short) 8);
                }
                // countdown rises on every paint. At 1 the demo enters state 27, and once
                // countdown is past 3 it switches to -28.
                if (countdown == 1) {
                    actionState = 27;
                }
                countdown = (byte) (countdown + 1);
                if (actionState == 27 && countdown > 3) {
                    actionState = -28;
                }
                short tile = getTile((byte) -32, (byte) 16);
                // While state -28 is past frame 1 over water, the splash sprite is drawn and the
                // text is skipped. The player sprite below is still drawn, since break only leaves
                // the switch. Off water, state -28 resets the demo to the start.
                if (actionState != -28 || animFrame <= 1 || tile != 207) {
                    if (actionState == -28 && tile != 207) {
                        actionState = 0;
                        playerX = 0;
                        playerY = 42;
                        countdown = 0;
                        break;
                    }
                } else {
                    gameState.drawSprite((short) (playerX + 20 + 12), (short) (playerY + 54 + 4), (byte) 62, (byte) 2, (byte) 0);
                    break;
                }
                drawText("when on water, press 5/D-Pad ", 2, 80, graphics, 20, 1);
                drawText("to perform a slide kick.", 2, 90, graphics, 20, 1);
                break;
            default:
                break;
        }
        gameState.drawSprite((short) (playerX + 20), (short) (playerY + 54), spriteFrame, (byte) 0, facing);
    }

}
