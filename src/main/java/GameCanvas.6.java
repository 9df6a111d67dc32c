import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that draws the title, the menu and play, and holds the player's step, attack and
 * walk animations. Most state is static and shared across screens. frameCounter in particular is
 * reused as the title slide offset, a load counter and several message timers.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static final Command menuCommand = new Command("Menu ", Command.BACK, 0);
    public static final Command skipCommand = new Command("Skip ", Command.BACK, 0);
    public static final Command selectCommand = new Command("Select", Command.ITEM, 3);
    public static TileMap gameState;
    public static LevelMap assets;
    public static short screenWidth, screenHeight, score;
    public static byte stage = 0, menuMode, frameCounter, actionFlag;
    public static short playerX = 0, playerY = 0;
    public static byte spriteFrame, facing, actionState;
    public static Image titleImage, hudImage;
    public static byte menuSelection, attackType, ammo, frameData[][], animTable[][], delayTimer2 = 0, animFrame = 0, health = 0, ammo2 = 0, energy = 100, comboCount2 = 0, enemyCount, doorTimer, hitTimer;
    public GameEngine gameEngine;
    public static byte pauseFlag;
    public static String infoLines[];
    public String[][] dialogLines;
    public static byte mode = 0;

    /**
     * Slides the title image up by 3 pixels per paint while frameCounter is positive. The menu
     * rows appear only once it reaches zero or below.
     */
    public final void paintTitle(Graphics gr) {
        if (frameCounter > 0) {
            frameCounter -= 3;
            gr.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);
        } else {
            gr.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);
            // Rows infoLines[7..12] are drawn 10 pixels apart from y=40, so row 12 lands at y=90.
            // menuSelection 1..6 highlights rows 7..12.
            for (int i = 7; i < 13; i++)
                if (menuSelection + 6 == i)
                    drawText(infoLines[i], screenWidth / 2, 40 + (i - 7) * 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
                else
                    drawText(infoLines[i], screenWidth / 2, 40 + (i - 7) * 10, gr, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    /**
     * Same title slide as paintTitle. The Select command is added only after the slide ends;
     * adding a command a Canvas already has does nothing, so doing it every paint is harmless.
     */
    public final void paintMenu(Graphics gr) {
        if (frameCounter > 0) {
            frameCounter -= 3;
            gr.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);
        } else {
            gr.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);
            addCommand(selectCommand);
            int i;
            // With menuMode 1, rows 0..6 show infoLines[0..6], except row 1. Row 1 shows the
            // second-to-last line when selected and the last line otherwise.
            if (menuMode == 1) {
                for (i = 0; i < 7; i++) {
                    if (menuSelection == i + 1)
                        if (i + 1 == 2)
                            drawText(infoLines[infoLines.length - 2], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        else
                            drawText(infoLines[i], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
                    else if (i + 1 == 2)
                        drawText(infoLines[infoLines.length - 1], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 0);
                    else
                        drawText(infoLines[i], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 0);
                }
            } else {
                // In the other mode, rows 1..7 are drawn from y=40. Row 2 always shows the
                // second-to-last line, and rows above 2 shift back by one, so infoLines[0] is
                // never shown. For example, row 3 shows infoLines[2].
                for (i = 1; i < 8; i++) {
                    if (menuSelection == i)
                        if (i == 2)
                            drawText(infoLines[infoLines.length - 2], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (i > 2)
                            drawText(infoLines[i - 1], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        else
                            drawText(infoLines[i], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
                    else if (i == 2)
                        drawText(infoLines[infoLines.length - 2], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 0);
                    else if (i > 2)
                        drawText(infoLines[i - 1], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 0);
                    else
                        drawText(infoLines[i], screenWidth / 2, 30 + i * 10, gr, Graphics.TOP | Graphics.HCENTER, 0);
                }
            }
        }
    }

    /**
     * Returns 1 only on a strict overlap; rectangles that merely touch do not count. x1=0, w1=10
     * against x2=10 gives 0.
     */
    public static final byte rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 > x2 && x2 + w2 > x1 && y1 + h1 > y2 && y2 + h2 > y1) return 1;
        return 0;
    }

    /**
     * The weapon origin sits 18 pixels left or right of the player's screen position, depending on
     * facing, corrected by the map scroll.
     */
    public final void paintGame(Graphics gr) {
        int sx, sy, ex, ey;
        if (facing == 0) sx = playerX + screenWidth / 2 - 18 - gameState.scrollX;
        else sx = playerX + screenWidth / 2 + 18 - gameState.scrollX;
        sy = playerY + 54 - 18 - gameState.scrollY;
        // Start and end share one origin. Each frameData row holds a frame id in [0], then groups
        // of four offsets (x1, y1, x2, y2) for one line.
        ex = sx;
        ey = sy;
        if (attackType == 2) {
            gr.setColor(0xaf, 0x87, 0x00);
            gr.setStrokeStyle(Graphics.SOLID);
            for (byte i = 0; i < frameData.length; i++) {
                if (frameData[i][0] == spriteFrame) {
                    // When not facing 0, x offsets are subtracted, which mirrors the weapon around
                    // the origin.
                    if (facing == 0) gr.drawLine(sx + frameData[i][1], sy + frameData[i][2], ex + frameData[i][3], ey + frameData[i][4]);
                    else gr.drawLine(sx - frameData[i][1], sy + frameData[i][2], ex - frameData[i][3], ey + frameData[i][4]);
                }
            }
        } else if (attackType == 1) {
            gr.setStrokeStyle(Graphics.SOLID);
            for (byte i = 0; i < frameData.length; i++) {
                if (frameData[i][0] == spriteFrame) {
                    if (facing == 0) {
                        // Each line group gets a fixed colour: groups 1 and 4 light, groups 2 and
                        // 5 dark, group 3 black. Further groups are drawn light.
                        gr.setColor(0xb1, 0x89, 0x02);
                        gr.drawLine(sx + frameData[i][1], sy + frameData[i][2], ex + frameData[i][3], ey + frameData[i][4]);
                        gr.drawLine(sx + frameData[i][13], sy + frameData[i][14], ex + frameData[i][15], ey + frameData[i][16]);
                        gr.setColor(0x7d, 0x61, 0x00);
                        gr.drawLine(sx + frameData[i][5], sy + frameData[i][6], ex + frameData[i][7], ey + frameData[i][8]);
                        gr.drawLine(sx + frameData[i][17], sy + frameData[i][18], ex + frameData[i][19], ey + frameData[i][20]);
                        gr.setColor(0x00, 0x00, 0x00);
                        gr.drawLine(sx + frameData[i][9], sy + frameData[i][10], ex + frameData[i][11], ey + frameData[i][12]);
                        if (frameData[i].length > 29 && frameData[i].length < 32) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx + frameData[i][21], sy + frameData[i][22], ex + frameData[i][23], ey + frameData[i][24]);
                            gr.drawLine(sx + frameData[i][25], sy + frameData[i][26], ex + frameData[i][27], ey + frameData[i][28]);
                            gr.drawLine(sx + frameData[i][29], sy + frameData[i][30], ex + frameData[i][31], ey + frameData[i][32]);
                        } else if (frameData[i].length > 21 && frameData[i].length < 32) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx + frameData[i][21], sy + frameData[i][22], ex + frameData[i][23], ey + frameData[i][24]);
                            gr.drawLine(sx + frameData[i][25], sy + frameData[i][26], ex + frameData[i][27], ey + frameData[i][28]);
                        }
                    } else {
                        gr.setColor(0xb1, 0x89, 0x02);
                        gr.drawLine(sx - frameData[i][1], sy + frameData[i][2], ex - frameData[i][3], ey + frameData[i][4]);
                        gr.drawLine(sx - frameData[i][13], sy + frameData[i][14], ex - frameData[i][15], ey + frameData[i][16]);
                        gr.setColor(0x7d, 0x61, 0x00);
                        gr.drawLine(sx - frameData[i][5], sy + frameData[i][6], ex - frameData[i][7], ey + frameData[i][8]);
                        gr.drawLine(sx - frameData[i][17], sy + frameData[i][18], ex - frameData[i][19], ey + frameData[i][20]);
                        gr.setColor(0x00, 0x00, 0x00);
                        gr.drawLine(sx - frameData[i][9], sy + frameData[i][10], ex - frameData[i][11], ey + frameData[i][12]);
                        if (frameData[i].length > 29 && frameData[i].length < 32) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx - frameData[i][21], sy + frameData[i][22], ex - frameData[i][23], ey + frameData[i][24]);
                            gr.drawLine(sx - frameData[i][25], sy + frameData[i][26], ex - frameData[i][27], ey + frameData[i][28]);
                            gr.drawLine(sx - frameData[i][29], sy + frameData[i][30], ex - frameData[i][31], ey + frameData[i][32]);
                        } else if (frameData[i].length > 21 && frameData[i].length < 32) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx - frameData[i][21], sy + frameData[i][22], ex - frameData[i][23], ey + frameData[i][24]);
                            gr.drawLine(sx - frameData[i][25], sy + frameData[i][26], ex - frameData[i][27], ey + frameData[i][28]);
                        }
                    }
                }
            }
        }
        gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
        // The combo counter is hidden while it is zero.
        if (comboCount2 != 0) drawText("Combo : " + comboCount2, 12, screenHeight - 10, gr, Graphics.TOP | Graphics.LEFT, 1);
        drawText("Score : " + score, screenWidth - 40, screenHeight - 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
        // Each sprite gets at most one HUD action. Order matters: a type 3 sprite with [3]==1
        // takes the ladder branch, so the later type 3 switch prompt only runs when [3] is not 1.
        for (byte i = 0; i < LevelMap.sprites.length; i++)
            if (LevelMap.sprites[i][0] == 3 && LevelMap.sprites[i][3] == 1) {
                // The ladder message stays up while messageTimer is below 25. It rises by 2 per
                // paint, so it lasts about 13 paints.
                if (assets.messageTimer < 25) {
                    gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                    drawText("Ladder Activated.", screenWidth / 2, screenHeight - 15, gr, Graphics.TOP | Graphics.HCENTER, 1);
                    assets.messageTimer += 2;
                }
                gr.setColor(0xff, 0xcc, 0x00);
                gr.fillArc(screenWidth - 27 + 12, 8, 14, 14, 360, 360);
                gr.setColor(0, 0, 0);
                gr.fillArc(screenWidth - 26 + 12, 9, 12, 12, 360, 360);
                gr.setColor(0xff, 0xff, 0xff);
                // The ring fill angle is twice sprites[i][4], e.g. 45 gives a quarter circle.
                gr.fillArc(screenWidth - 25 + 12, 10, 10, 10, 0, LevelMap.sprites[i][4] * 2);
            } else if (LevelMap.sprites[i][0] == 5) {
                if (LevelMap.sprites[i][6] != 0 && LevelMap.sprites[i][6] != -1) {
                    gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                    drawText("Trolley Activated.", screenWidth / 2, screenHeight - 15, gr, Graphics.TOP | Graphics.HCENTER, 1);
                } else if (LevelMap.sprites[i][7] != 0 && LevelMap.sprites[i][7] != -1) {
                    gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                    drawText("Press 5/D-Pad to ", screenWidth / 2, screenHeight - 16, gr, Graphics.TOP | Graphics.HCENTER, 1);
                    drawText("activate switch", screenWidth / 2, screenHeight - 8, gr, Graphics.TOP | Graphics.HCENTER, 1);
                }
            } else if (LevelMap.sprites[i][0] == 3) {
                if (LevelMap.sprites[i][7] != 0 && LevelMap.sprites[i][7] != -1) {
                    gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                    drawText("Press 5/D-Pad to ", screenWidth / 2, screenHeight - 16, gr, Graphics.TOP | Graphics.HCENTER, 1);
                    drawText("activate switch", screenWidth / 2, screenHeight - 8, gr, Graphics.TOP | Graphics.HCENTER, 1);
                    frameCounter++;
                }
            } else if (LevelMap.sprites[i][0] == 11 && LevelMap.sprites[i][4] == 1) {
                gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                switch (LevelMap.sprites[i][3]) {
                    case 3:
                        drawText("Crouch to collect", screenWidth / 2, screenHeight - 16, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("weapons.", screenWidth / 2, screenHeight - 8, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        break;
                    case 4:
                        drawText("Heating coils! Beware.", screenWidth / 2, screenHeight - 15, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        break;
                    case 5:
                        drawText("Avoid molten metal.", screenWidth / 2, screenHeight - 15, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        break;
                    case 6:
                        drawText("Breakable box.", screenWidth / 2, screenHeight - 15, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        break;
                    case 7:
                        drawText("You can't climb ", screenWidth / 2, screenHeight - 16, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("a broken ladder.", screenWidth / 2, screenHeight - 8, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        break;
                    case 10:
                        drawText("You passed a save", screenWidth / 2, screenHeight - 16, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(" point. Game saved.", screenWidth / 2, screenHeight - 8, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        break;
                    default:
                        break;
                }
                // [5] counts paints of the hint. Once it passes 15, state [4] becomes 2, so each
                // hint shows 16 times and then stops.
                LevelMap.sprites[i][5]++;
                if (LevelMap.sprites[i][5] > 15) LevelMap.sprites[i][4] = 2;
            } else if (LevelMap.sprites[i][0] == 8 && LevelMap.sprites[i][4] == 1) {
                gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                String text = "";
                switch (LevelMap.sprites[i][3]) {
                    case 0:
                        text = "You got Health.";
                        break;
                    case 1:
                        text = "You got Stick.";
                        break;
                    case 2:
                        text = "You got Nanchaku.";
                        break;
                    case 3:
                        drawText("Use lethal", screenWidth / 2, screenHeight - 16, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Combos wisely.", screenWidth / 2, screenHeight - 8, gr, Graphics.TOP | Graphics.HCENTER, 1);
                        break;
                    default:
                        break;
                }
                drawText(text, screenWidth / 2, screenHeight - 15, gr, Graphics.TOP | Graphics.HCENTER, 1);
                // Pickup messages share frameCounter. After 21 paints it is cleared and the pickup
                // leaves state 1.
                frameCounter++;
                if (frameCounter > 20) {
                    frameCounter = 0;
                    LevelMap.sprites[i][4] = 2;
                }
            } else if (LevelMap.sprites[i][0] == 9 && LevelMap.sprites[i][6] != 0 && LevelMap.sprites[i][6] != -1) {
                gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                String text = " ";
                switch (LevelMap.sprites[i][3]) {
                    case 1:
                        text = "Get Red Key";
                        break;
                    case 2:
                    case 5:
                        text = "Get Yellow Key";
                        break;
                    case 3:
                        text = "Get Blue Key";
                        break;
                    case 4:
                    case 6:
                        text = "Get Green Key";
                        break;
                    default:
                        break;
                }
                drawText("Locked Door.", screenWidth / 2, screenHeight - 16, gr, Graphics.TOP | Graphics.HCENTER, 1);
                drawText(text, screenWidth / 2, screenHeight - 8, gr, Graphics.TOP | Graphics.HCENTER, 1);
                // For a locked door, frameCounter only cycles 0..10 and does not end the message.
                // The message lasts as long as [6] is neither 0 nor -1.
                frameCounter++;
                if (frameCounter > 10) frameCounter = 0;
            }

        gr.setColor(0xff, 0xff, 0xff);
        gr.drawRect(15, 9, 21, 4);
        gr.setColor(0, 0, 0);
        gr.fillRect(16, 10, 20, 3);
        gr.setColor(0xff, 0, 0);
        // energy/5 fills the 20-pixel bar, so energy 100 fills it exactly and 50 fills 10 pixels.
        gr.fillRect(16, 10, energy / 5, 3);
        // The ammo bar shows only for attack types 1 and 2. ammo*6 in a 12-pixel bar means 2 fills
        // it.
        if (attackType == 1 || attackType == 2) {
            gr.setColor(0xff, 0xff, 0xff);
            gr.drawRect(75, 9, 13, 4);
            gr.setColor(0, 0, 0);
            gr.fillRect(76, 10, 12, 3);
            gr.setColor(0xff, 0, 0);
            gr.fillRect(76, 10, ammo * 6, 3);
        }
        // Values 1..4 pick the icon colour. Any other nonzero value keeps the last colour set, the
        // red of the bars above.
        if (health != 0) {
            if (health == 1) gr.setColor(0xbd, 0, 0x18);
            else if (health == 2) gr.setColor(0xbd, 0xc0, 0x00);
            else if (health == 3) gr.setColor(0x14, 0x68, 0xb2);
            else if (health == 4) gr.setColor(0x17, 0xa8, 0x2f);
            gr.drawRect(100, 10, 8, 8);
            gr.drawLine(102, 15, 105, 12);
            gr.fillRect(104, 12, 2, 2);
        }
        if (ammo2 != 0) {
            if (ammo2 == 1) gr.setColor(0xbd, 0, 0x18);
            else if (ammo2 == 2) gr.setColor(0xbd, 0xc0, 0x00);
            else if (ammo2 == 3) gr.setColor(0x14, 0x68, 0xb2);
            else if (ammo2 == 4) gr.setColor(0x17, 0xa8, 0x2f);
            gr.drawRect(109, 10, 8, 8);
            gr.drawLine(111, 15, 114, 12);
            gr.fillRect(113, 12, 2, 2);
        }
    }

    /**
     * The TileMap is built and reset only on the first call and then kept; lock is cleared every
     * time. frameCounter rises by 10 on the first call and by 8 on later ones.
     */
    public final void initGame() {
        if (gameState == null) {
            gameState = new TileMap((short) 128, (short) 120);
            frameCounter++;
            gameState.reset();
            gameState.startX = 18;
            gameState.startY = 17;
            frameCounter++;
        }
        gameState.lock = 0;
        frameCounter++;
        // The save slot is loaded before animTable and resources are set up.
        loadSaveSlot((byte) 0);
        frameCounter++;
        animTable = new byte[][]
                {
                        {0, 1}, {2}, {5}, {1, 19, 1}, {1}, {1}, {7}, {7}, {7}, {44}, {44}, {44}, {19, 0}, {19}, {19},
                        {15, 15}, {15}, {32}, {35, 36, 35}, {32}, {32}, {37}, {37}, {9},
                        {7, 26, 27, 7, 36, 30, 4, 20, 23, 24},
                        {7, 27, 28, 27, 26, 7, 22, 23, 32, 33, 15, 35, 36, 35, 15, 22}
                };
        frameCounter++;
        frameCounter++;
        loadResources();
        frameCounter++;
        System.gc();
        frameCounter++;
        System.gc();
        frameCounter++;
        frameCounter++;
        gameEngine = new GameEngine();
    }

    public final void loadLevelText() {
        try {
            String levelPath;
            // in mode 2 some stages reuse the text file of an earlier stage
            if (mode == 2 && stage == 2) {
                // In mode 2, stage 2 reads the file named "/l1" + mode.
                levelPath = "/l1" + mode;
            } else if (mode == 2 && (stage - 1) == 5 || stage == 5) {
                int lvl = stage;
                if (stage == 6) lvl = stage - 1;
                levelPath = "/l" + (byte) lvl + mode;
            } else levelPath = "/l" + stage + mode;

            // Format: a row count byte, then for each row a column count byte followed by that
            // many UTF strings. Any failure is swallowed, leaving dialogLines as it was or only
            // partly filled.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(levelPath));
            byte rows = dis.readByte();
            dialogLines = new String[rows][];
            for (byte i = 0; i < rows; i++) {
                byte cols = dis.readByte();
                dialogLines[i] = new String[cols];
                for (byte j = 0; j < cols; j++) dialogLines[i][j] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Walk cycle: frames 0..4 advance by one. Reaching 4 switches to frame 5, sets actionState 2
     * and clears animFrame and delayTimer2. Any frame above 4 restarts at 0.
     */
    public final void advanceAnimation() {
        if (spriteFrame > 4) {
            spriteFrame = 0;
        } else if (spriteFrame >= 0 && spriteFrame < 4) {
            spriteFrame++;
        } else {
            spriteFrame = 5;
            actionState = 2;
            animFrame = 0;
            delayTimer2 = 0;
        }
        // Movement starts only from frame 2. The player moves 6 pixels toward the facing side
        // unless a wall check returns nonzero. Leftward moves stop once playerX is at or below
        // -45.
        if (spriteFrame > 1) {
            if (facing == 0) {
                if (isWallRight((byte) 99) == 0)
                    playerX += 6;
            }
            else if (playerX > -45 && isWallLeft((byte) 99) == 0)
                playerX -= 6;
        }
    }

    /**
     * Loops frames 5..8 and moves 10 pixels per call, with the same wall checks and -45 left limit
     * as advanceAnimation.
     */
    public final void advanceAnimationFast() {

        spriteFrame++;
        if (spriteFrame >= 9) spriteFrame = 5;
        if (facing == 0) {
            if (isWallRight((byte) 99) == 0)
                playerX += 10;
        }
        else if (playerX > -45 && isWallLeft((byte) 99) == 0)
            playerX -= 10;
        animFrame++;
    }

    /**
     * Shows frames 7, 26 and 27 over three calls. The fourth call clears animFrame, actionState
     * and actionFlag without changing the frame.
     */
    public final void playStepOne() {
        switch (animFrame) {
            case 0:
                spriteFrame = 7;
                break;
            case 1:
                spriteFrame = 26;
                break;
            case 2:
                spriteFrame = 27;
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
     * Two-step version: frames 7 and 28. The third call ends the action.
     */
    public final void playStepTwo() {
        switch (animFrame) {
            case 0:
                spriteFrame = 7;
                break;
            case 1:
                spriteFrame = 28;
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
     * Call 0 keeps the current frame, call 1 steps 4 pixels and shows 30, call 2 shows 31. The
     * fourth call ends the action. The left limit here is -52, not -45.
     */
    public final void playAction() {
        switch (animFrame) {
            case 0:
                break;
            case 1:
                if (facing == 0 && isWallRight((byte) 99) == 0) {
                    playerX += 4;
                } else if (isWallLeft((byte) 99) == 0 && playerX > -52) {
                    playerX -= 4;
                }
                spriteFrame = 30;
                break;
            case 2:
                spriteFrame = 31;
                break;
            default:
                animFrame = 0;
                actionState = 0;
                actionFlag = 0;
                return;
        }
        animFrame++;
        // After the frame step, frames 25, 29 and 31 push forward again if the facing side is
        // clear.
        byte blocked = (facing == 0) ? isWallRight((byte) 99) : isWallLeft((byte) 99);
        if (blocked == 0 && spriteFrame == 25 && playerX > -52) {
            // (1 - (facing >> 1)) is 1 for facing 0 or 1 and 0 for facing 2 or 3. For facing 0
            // this adds 2 pixels.
            playerX += (1 - (facing >> 1)) * 2;
        } else if (blocked == 0 && spriteFrame == 29 && playerX > -52) {
            playerX += (1 - (facing >> 1)) * 2;
        } else if (blocked == 0 && spriteFrame == 31 && playerX > -52) {
            playerX += (1 - (facing >> 1)) * 4;
        }
    }
}
