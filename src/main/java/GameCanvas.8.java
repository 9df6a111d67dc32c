import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that plays the stage intros; all intro state lives in static fields, and delayTimer is
 * the tick clock that drives each intro from loading bar to scene end.
 */
public final class GameCanvas
extends Canvas
implements Runnable,
CommandListener {
    public static final Command menuCommand = new Command("Menu ", 2, 0);
    public static final Command skipCommand = new Command("Skip ", 2, 0);
    public static final Command selectCommand = new Command("Select", 8, 3);
    /**
     * The two blank ITEM commands fill the soft keys once an intro finishes.
     */
    public static final Command blankCommandH = new Command(" ", 8, 0);
    public static final Command blankCommandI = new Command(" ", 8, 0);
    public static final Command cmdStart = new Command("Start ", 1, 3);
    public static TileMap gameState;
    public static short screenWidth;
    public static short screenHeight;
    public static short score;
    public static short score2;
    public static byte stage = 0;
    public static byte gameState2 = 1;
    public static byte frameCounter;
    public static short playerX = 0;
    public static short playerY = 0;
    public static byte cameraOffsetY = 0;
    public static byte spriteFrame;
    public static byte facing;
    public static byte actionState;
    public static byte actionTimer;
    public static Image hudImage;
    public static byte delayTimer2 = 0;
    public static byte animFrame = 0;
    public static byte energy = 100;
    public static byte spare;
    public static String[] infoLines;
    public String[][] dialogLines;
    public static short delayTimer = 0;
    public static short cameraOffset = -52;
    public static short cameraShift = 34;
    public static byte mode = 0;

    // Plays one frame of a stage intro: loading bar, title card, scripted scene and dialogue lines.
    public final void drawScene(Graphics graphics) {
        // delayTimer phases: 0 sets up the stage, 1..9 animate the loading bar, 10 shows the title
        // card, above 10 plays the scene, and 400 or more ends the intro.
        try {
            if (delayTimer == 0) {
                this.clearCommands();
                graphics.setColor(255, 255, 255);
                this.drawText("Loading...", (int)screenWidth / 2, (int)screenHeight / 2, graphics, 17, 1);
                // The bar's inner width is 41 px (outline 42 wide at x=40), so frameCounter is
                // capped at 41.
                if (frameCounter < 41) {
                    ++frameCounter;
                }
                graphics.setColor(255, 255, 0);
                graphics.drawRect(40, 80, 42, 5);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(41, 81, frameCounter, 4);
                // Row 0 of dialogLines is the title-card text, so actionTimer starts the scene
                // dialogue at row 1.
                this.loadLevelText();
                actionTimer = 1;
                cameraOffsetY = 0;
                cameraOffset = 66;
                playerY = 30;
                // Sets the start x for each stage; the scene branches below draw backgrounds at
                // matching offsets (0, 128, 256, 384, 512, 640).
                switch (stage) {
                    case 1: {
                        playerX = 0;
                        cameraShift = 20;
                        if (mode != 2) break;
                        playerX = 128;
                        cameraShift = 64;
                        break;
                    }
                    case 2: {
                        playerX = 256;
                        break;
                    }
                    case 3: {
                        cameraOffset = 530;
                        animFrame = 84;
                        playerX = 384;
                        break;
                    }
                    case 4: {
                        playerX = 384;
                        cameraShift = 42;
                        break;
                    }
                    case 5: {
                        playerX = 354;
                        cameraShift = -50;
                        if (mode != 2) break;
                        playerX = 640;
                        break;
                    }
                    case 6: {
                        if (mode != 2) break;
                        playerX = 640;
                    }
                }
            } else if (delayTimer <= 10) {
                // Stage 2 in mode 2 skips the loading bar and title card by jumping straight to
                // tick 12 and offers Skip.
                if (stage - 1 == 1 && mode == 2) {
                    delayTimer = 12;
                    this.clearCommands();
                    this.addCommand(skipCommand);
                }
                if (delayTimer == 8) {
                    if (stage == 5 && mode == 1) {
                        this.clearCommands();
                        this.addCommand(skipCommand);
                    } else {
                        this.removeCommand(menuCommand);
                        this.removeCommand(selectCommand);
                        this.clearCommands();
                        this.addCommand(cmdStart);
                    }
                }
                if (delayTimer == 10) {
                    if (stage == 5 && mode == 1) {
                        frameCounter = 3;
                    }
                    // These two intros have no title card; jumping to 12 also leaves the hold at
                    // 10.
                    if (stage == 1 && mode == 2 || stage == 5 && mode == 1) {
                        delayTimer = 12;
                    } else {
                        graphics.setColor(255, 255, 255);
                        String string = "*";
                        // infoLines is read at stage + 6, so stages 1..6 use entries 7..12.
                        string = String.valueOf(string) + infoLines[stage + 6];
                        string = String.valueOf(string) + "*";
                        this.drawText(string, (int)screenWidth / 2, 5, graphics, 17, 1);
                        for (byte lineIndex = 0; lineIndex < this.dialogLines[0].length; ++lineIndex) {
                            // Title lines are centred and start 45 px above mid-screen, 10 px
                            // apart.
                            this.drawText(this.dialogLines[0][lineIndex], (int)screenWidth / 2, (int)screenHeight / 2 - 30 - 15 + 10 * lineIndex, graphics, 17, 1);
                        }
                    }
                } else {
                    this.drawText("Loading...", (int)screenWidth / 2, (int)screenHeight / 2, graphics, 17, 1);
                    if (frameCounter < 41) {
                        // The bar grows by 2 per frame. An even count would pass 41, so 38 is
                        // bumped to 39. For example, 36 → 38 → 39 → 41 stops exactly at the cap.
                        frameCounter += 2;
                    }
                    if (frameCounter == 38) {
                        frameCounter = 39;
                    }
                    graphics.setColor(255, 255, 0);
                    graphics.drawRect(40, 80, 42, 5);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(41, 81, frameCounter, 4);
                }
            } else if (delayTimer > 10) {
                if (stage == 5 && mode == 1 && delayTimer == 12) {
                    frameCounter = 1;
                }
                // Only stage 1 mode 1, stage 5 and stage 6 draw the player over a background here.
                // The background x (0, 384 or 640) follows the stage start x.
                if ((stage != 1 || mode != 2) && (stage == 1 && mode == 1 || stage == 5 || stage == 6)) {
                    if (stage == 1) {
                        gameState.drawBackground((short)0, playerY);
                    } else if (stage == 5 && mode == 1) {
                        gameState.drawBackground((short)384, playerY);
                    } else {
                        gameState.drawBackground((short)640, playerY);
                    }
                    this.tick();
                    gameState.drawSprite((short)(playerX + cameraShift), (short)(playerY + cameraOffset), spriteFrame, (byte)0, facing);
                    if (stage == 1 && mode == 1 && delayTimer < 103) {
                        if (delayTimer > 45 && delayTimer < 48) {
                            gameState.drawSprite((short)122, (short)(playerY + cameraOffset), (byte)111, (byte)0, (byte)0);
                        }
                        if (delayTimer >= 48) {
                            gameState.drawSprite((short)120, (short)(playerY + cameraOffset), (byte)111, (byte)0, (byte)0);
                        }
                    }
                    // Clips to the bottom 56 rows and tiles hudImage at 24-px steps (88, 112, 136)
                    // to clear the text panel. Anchor 20 is TOP|LEFT.
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, 20);
                    graphics.drawImage(hudImage, 0, 112, 20);
                    graphics.drawImage(hudImage, 0, 136, 20);
                }
                // Stage 1 mode 1 redraws the panel with the clip restored and draws a 2-px bar at
                // x=35 from y=38 to 83, tilted by tick.
                if (stage == 1 && mode == 1) {
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, 20);
                    graphics.drawImage(hudImage, 0, 112, 20);
                    graphics.drawImage(hudImage, 0, 136, 20);
                    graphics.setClip(0, 0, (int)screenWidth, (int)screenHeight);
                    graphics.setColor(210, 123, 78);
                    if (delayTimer < 12) {
                        graphics.fillRect(35, 38, 2, 45);
                    } else if (delayTimer < 53 && delayTimer > 10) {
                        // Tick 13 sets pose 19 with action 3, and ticks 24..25 set pose 21 with
                        // action 4. Between these, action 0 is restored.
                        if (delayTimer > 12 && delayTimer < 14) {
                            spriteFrame = 19;
                            actionState = 3;
                        } else if (delayTimer > 14 && delayTimer < 24) {
                            actionState = 0;
                        } else if (delayTimer >= 24 && delayTimer < 26) {
                            spriteFrame = 21;
                            actionState = 4;
                        } else if (delayTimer >= 25) {
                            actionState = 0;
                        }
                        if (delayTimer < 14) {
                            graphics.fillRect(35, 38, 2, 45);
                        } else if (delayTimer < 16) {
                            graphics.drawLine(37, 38, 36, 83);
                            graphics.drawLine(36, 38, 35, 83);
                        } else if (delayTimer < 25) {
                            graphics.fillRect(35, 38, 2, 45);
                        } else if (delayTimer < 27) {
                            graphics.drawLine(42, 38, 35, 83);
                            graphics.drawLine(43, 38, 36, 83);
                        } else if (delayTimer < 32) {
                            graphics.drawLine(33, 38, 35, 83);
                            graphics.drawLine(32, 38, 34, 83);
                        } else if (delayTimer < 37) {
                            graphics.drawLine(40, 38, 35, 83);
                            graphics.drawLine(41, 38, 36, 83);
                        } else if (delayTimer < 42) {
                            graphics.drawLine(33, 38, 35, 83);
                            graphics.drawLine(32, 38, 34, 83);
                        } else if (delayTimer < 93) {
                            graphics.drawLine(39, 38, 35, 83);
                            graphics.drawLine(38, 38, 36, 83);
                        } else if (delayTimer < 52) {
                            graphics.drawLine(37, 38, 35, 83);
                            graphics.drawLine(36, 38, 36, 83);
                        } else {
                            graphics.fillRect(35, 38, 2, 45);
                        }
                    } else if (delayTimer >= 43) {
                        graphics.setColor(210, 123, 78);
                        graphics.fillRect(35, 38, 2, 45);
                        if (delayTimer > 103 && delayTimer < 105) {
                            gameState.drawSprite((short)119, (short)(playerY + cameraOffset), (byte)108, (byte)0, (byte)0);
                        } else if (delayTimer > 105) {
                            gameState.drawSprite((short)119, (short)(playerY + cameraOffset), (byte)109, (byte)0, (byte)0);
                        }
                        // From tick 105 the player walks 4 px right per tick, pauses on ticks
                        // 111..117, then walks again.
                        if (delayTimer < 110 && delayTimer >= 105) {
                            actionState = 2;
                            this.advanceAnimationFast();
                            cameraShift = (short)(cameraShift + 4);
                        } else if (delayTimer >= 110) {
                            if (delayTimer > 110 && delayTimer < 118) {
                                actionState = 0;
                                delayTimer2 = 0;
                            } else {
                                actionState = 2;
                                this.advanceAnimationFast();
                                cameraShift = (short)(cameraShift + 4);
                            }
                        }
                    }
                    // Jumping to 401 passes the 400 threshold, so the end-of-intro code below runs
                    // in this same call.
                    if (delayTimer >= 142) {
                        delayTimer = 401;
                    }
                } else if (stage - 1 == 1 && mode == 2) {
                    gameState.drawBackground((short)128, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, 20);
                    graphics.drawImage(hudImage, 0, 112, 20);
                    graphics.drawImage(hudImage, 0, 136, 20);
                    gameState.drawSprite((short)(128 + (int)screenWidth / 2), (short)(playerY + cameraOffset), (byte)110, (byte)2, (byte)0);
                    if (delayTimer >= 127) {
                        delayTimer = 401;
                    }
                } else if (stage == 2) {
                    gameState.drawBackground((short)256, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, 20);
                    graphics.drawImage(hudImage, 0, 112, 20);
                    graphics.drawImage(hudImage, 0, 136, 20);
                    gameState.drawSprite((short)290, (short)(cameraOffset + 32), (byte)88, (byte)5, (byte)0);
                    gameState.drawSprite((short)350, (short)(cameraOffset + 32), (byte)63, (byte)3, (byte)1);
                    // Slides left 1 px per tick. At tick 12 x is 400, and at tick 234 x is 178.
                    gameState.drawSprite((short)(412 - delayTimer), (short)56, (byte)59, (byte)2, (byte)0);
                    if (delayTimer >= 235) {
                        delayTimer = 401;
                    }
                } else if (stage == 3) {
                    gameState.drawBackground((short)512, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, 20);
                    graphics.drawImage(hudImage, 0, 112, 20);
                    graphics.drawImage(hudImage, 0, 136, 20);
                    gameState.drawSprite((short)585, (short)95, (byte)63, (byte)3, (byte)4);
                    if (delayTimer < 115) {
                        gameState.drawSprite((short)530, (short)95, (byte)84, (byte)5, (byte)0);
                    } else {
                        // Every third tick the sprite moves 3 px left, about 1 px per tick,
                        // cycling animFrame 84..87. cameraOffset is reused as its x, starting at
                        // 530 from the setup.
                        if (delayTimer % 3 == 0) {
                            cameraOffset = (short)(cameraOffset - 3);
                            if (animFrame < 87) {
                                animFrame = (byte)(animFrame + 1);
                            } else {
                                animFrame = 84;
                            }
                        }
                        gameState.drawSprite(cameraOffset, (short)95, animFrame, (byte)5, (byte)4);
                    }
                    if (delayTimer >= 175) {
                        delayTimer = 401;
                    }
                } else if (stage == 4) {
                    gameState.drawBackground((short)384, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, 20);
                    graphics.drawImage(hudImage, 0, 112, 20);
                    graphics.drawImage(hudImage, 0, 136, 20);
                    gameState.drawSprite((short)422, (short)95, (byte)20, (byte)0, facing);
                    gameState.drawSprite((short)431, (short)95, (byte)68, (byte)3, (byte)0);
                    if (delayTimer >= 120) {
                        delayTimer = 401;
                    }
                } else if (stage == 5 && mode == 1) {
                    if (delayTimer < 57) {
                        gameState.drawSprite((short)460, (short)95, (byte)63, (byte)3, (byte)0);
                        gameState.drawSprite((short)495, (short)95, (byte)84, (byte)5, (byte)4);
                        cameraOffset = 460;
                        animFrame = 63;
                    } else if (delayTimer < 128) {
                        // Mirrors stage 3: moves 3 px right every third tick, cycling frames
                        // 64..67. The second sprite rides 35 px ahead using the frame 20 higher
                        // (84..87).
                        if (delayTimer % 3 == 0) {
                            cameraOffset = (short)(cameraOffset + 3);
                            if (animFrame < 67) {
                                animFrame = (byte)(animFrame + 1);
                            } else {
                                animFrame = 64;
                            }
                        }
                        gameState.drawSprite(cameraOffset, (short)95, animFrame, (byte)3, (byte)0);
                        gameState.drawSprite((short)(cameraOffset + 35), (short)95, (byte)(animFrame + 20), (byte)5, (byte)0);
                    } else if (delayTimer < 158) {
                        // cameraOffset goes back to 66, the value set during loading, after
                        // serving as a sprite x.
                        cameraOffset = 66;
                        actionState = 2;
                        this.advanceAnimationFast();
                        cameraShift = (short)(cameraShift + 4);
                    } else {
                        gameState.drawSprite((short)(playerX + cameraShift), (short)95, spriteFrame, (byte)0, (byte)0);
                        actionState = 2;
                        this.advanceAnimationFast();
                        cameraShift = (short)(cameraShift + 4);
                    }
                    if (delayTimer >= 158) {
                        delayTimer = 401;
                    }
                } else if (stage - 1 == 5 && mode == 2) {
                    if (delayTimer < 5) {
                        gameState.drawSprite((short)720, (short)90, (byte)60, (byte)2, (byte)0);
                    } else if (delayTimer < 10) {
                        gameState.drawSprite((short)720, (short)90, (byte)60, (byte)2, (byte)0);
                        gameState.drawSprite((short)720, (short)74, (byte)60, (byte)2, (byte)0);
                        delayTimer = 10;
                    } else if (delayTimer < 15) {
                        gameState.drawSprite((short)720, (short)70, (byte)61, (byte)2, (byte)0);
                        gameState.drawSprite((short)720, (short)74, (byte)61, (byte)2, (byte)0);
                        gameState.drawSprite((short)670, (short)90, (byte)61, (byte)2, (byte)0);
                    } else if (delayTimer < 20) {
                        gameState.drawSprite((short)670, (short)70, (byte)61, (byte)2, (byte)0);
                        gameState.drawSprite((short)670, (short)74, (byte)61, (byte)2, (byte)0);
                    } else if (delayTimer < 25) {
                        gameState.drawSprite((short)670, (short)70, (byte)61, (byte)2, (byte)0);
                        gameState.drawSprite((short)670, (short)74, (byte)61, (byte)2, (byte)0);
                    } else if (delayTimer < 120) {
                        delayTimer2 = 0;
                        spriteFrame = 0;
                        actionState = 0;
                    } else {
                        actionState = 2;
                        this.advanceAnimationFast();
                        this.tick();
                        actionState = 2;
                        this.advanceAnimationFast();
                        cameraShift = (short)(cameraShift + 6);
                    }
                    if (delayTimer >= 190) {
                        delayTimer = 401;
                    }
                }
                // Each dialogue row holds the speaker in [0], start and end ticks as decimal
                // strings in [1] and [2], and text lines from [3]. A null speaker shows nothing.
                if (this.dialogLines[actionTimer][0] != null) {
                    if (stage == 1 && mode == 1) {
                        // This intro uses halved timings. For example, start "60" and end "200"
                        // show the row on ticks 31..99.
                        if (delayTimer > Integer.parseInt(this.dialogLines[actionTimer][1]) / 2 && delayTimer < Integer.parseInt(this.dialogLines[actionTimer][2]) / 2) {
                            // While text lies past the three-line window, frameCounter moves the
                            // window down one line on ticks picked by the modulo-5 test.
                            if ((delayTimer - Integer.parseInt(this.dialogLines[actionTimer][1]) / 2 % 5) % 5 == 0 && this.dialogLines[actionTimer].length > frameCounter + 3) {
                                ++frameCounter;
                            }
                            // cameraOffsetY serves as a flag marking that a row is on screen, so
                            // the row advances only once after its window closes.
                            cameraOffsetY = 1;
                            for (byte lineIndex = frameCounter; lineIndex < (frameCounter + 3 < this.dialogLines[actionTimer].length ? frameCounter + 3 : this.dialogLines[actionTimer].length); ++lineIndex) {
                                if (this.dialogLines[actionTimer][lineIndex] == null) continue;
                                graphics.setClip(0, 0, (int)screenWidth, (int)screenHeight);
                                graphics.setColor(255, 255, 255);
                                // Three text lines at y = 107, 117, 127, left-aligned from x=3.
                                this.drawText(this.dialogLines[actionTimer][lineIndex], 3, 107 + 10 * (lineIndex - frameCounter), graphics, 20, 1);
                            }
                            // Redraws only the 8-px speaker strip before drawing the speaker name.
                            graphics.setClip(0, 88, 128, 8);
                            graphics.drawImage(hudImage, 0, 88, 20);
                            // A speaker string starting with this prefix is shown with a fixed
                            // label instead of its raw text.
                            if (this.dialogLines[actionTimer][0].startsWith("Bruce")) {
                                this.drawText("Bruce Lee :", 3, 95, graphics, 20, 1);
                            } else {
                                this.drawText(this.dialogLines[actionTimer][0], 3, 95, graphics, 20, 1);
                            }
                        } else if (cameraOffsetY == 1) {
                            cameraOffsetY = 0;
                            frameCounter = 3;
                            if (actionTimer < this.dialogLines.length - 1) {
                                ++actionTimer;
                            }
                        }
                    } else if (delayTimer > Integer.parseInt(this.dialogLines[actionTimer][1]) && delayTimer < Integer.parseInt(this.dialogLines[actionTimer][2])) {
                        // 41 is left over from the loading bar. Dialogue text starts at index 3.
                        if (frameCounter == 41) {
                            frameCounter = 3;
                        }
                        if ((delayTimer - Integer.parseInt(this.dialogLines[actionTimer][1]) % 5) % 5 == 0 && this.dialogLines[actionTimer].length > frameCounter + 3) {
                            ++frameCounter;
                        }
                        cameraOffsetY = 1;
                        for (byte lineIndex = frameCounter; lineIndex < (frameCounter + 3 < this.dialogLines[actionTimer].length ? frameCounter + 3 : this.dialogLines[actionTimer].length); ++lineIndex) {
                            if (this.dialogLines[actionTimer][lineIndex] == null) continue;
                            graphics.setClip(0, 0, (int)screenWidth, (int)screenHeight);
                            graphics.setColor(255, 255, 255);
                            this.drawText(this.dialogLines[actionTimer][lineIndex], 3, 107 + 10 * (lineIndex - frameCounter), graphics, 20, 1);
                        }
                        graphics.setClip(0, 88, 128, 8);
                        graphics.drawImage(hudImage, 0, 88, 20);
                        if (this.dialogLines[actionTimer][0].startsWith("Bruce")) {
                            this.drawText("Bruce Lee :", 3, 95, graphics, 20, 1);
                        } else {
                            this.drawText(this.dialogLines[actionTimer][0], 3, 95, graphics, 20, 1);
                        }
                    } else if (cameraOffsetY == 1) {
                        cameraOffsetY = 0;
                        frameCounter = 3;
                        if (actionTimer < this.dialogLines.length - 1) {
                            ++actionTimer;
                        }
                    }
                }
            }
            // The clock does not move at 10, so the title card holds there. Only the skip paths
            // above change it, by setting 12.
            if (delayTimer != 10 && delayTimer < 400) {
                ++delayTimer;
                return;
            }
            if (delayTimer < 400) {
                return;
            }
            // End of intro: soft keys become blank.
            this.clearCommands();
            this.addCommand(blankCommandH);
            this.addCommand(blankCommandI);
            if (stage != 6) {
                gameState2 = 5;
                frameCounter = 0;
                actionState = 0;
                // Stage 2 in mode 2 switches to mode 1 and restarts from tick 0, so the mode 1
                // intro for stage 2 plays next.
                if (mode == 2 && stage == 2) {
                    mode = 1;
                    delayTimer = 0;
                }
                // dialogLines is dropped. On the next intro, the tick-0 setup runs before anything
                // reads it.
                this.dialogLines = null;
                return;
            }
            // After stage 6, play returns to stage 1 mode 1 and score is added into score2.
            stage = 1;
            mode = 1;
            gameState2 = 16;
            score2 = (short)(score2 + score);
            this.clearCommands();
            this.addCommand(selectCommand);
        }
        catch (Exception exception) {
            // Any exception ends this frame silently. State changed before the throw is kept, so
            // the next call resumes from it.
            return;
        }
    }
}
