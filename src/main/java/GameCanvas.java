import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Command types follow MIDP: 1 is SCREEN, 2 is BACK and 8 is ITEM. The last argument is the
     * priority.
     */
    public static final Command CmdMenu = new Command("Menu ", 2, 0);
    public static final Command CmdPause = new Command("Pause ", 2, 0);
    public static final Command CmdSkip = new Command("Skip ", 2, 0);
    public static final Command CmdMenuSelect = new Command("Select", 8, 3);
    public static final Command CmdNext = new Command("Next", 8, 3);
    public static final Command CmdNo = new Command("No ", 2, 0);
    public static final Command CmdYes = new Command("Yes", 8, 3);
    /**
     * CmdBack and CmdBlank share a blank label but are separate objects. commandAction tells them
     * apart by identity.
     */
    public static final Command CmdBack = new Command(" ", 8, 0);
    public static final Command CmdBlank = new Command(" ", 8, 0);
    public static final Command CmdStart = new Command("Start ", 1, 3);
    public static final Command CmdOk = new Command("Ok ", 2, 3);
    public static final Command Cmd_Save = new Command("Save", 8, 3);
    public static GameMIDlet midlet;
    public static TileMap gameState;
    public static LevelMap assets;
    public EnemyManager enemies;
    public Random random;
    public static short screenWidth;
    public static short screenHeight;
    public static short score;
    public static short score2;
    public static byte stage = 0;
    public static byte state = 1;
    public static byte menuMode;
    public static byte paused = 0;
    public static byte frameCounter;
    public static byte actionFlag;
    public static short playerX = 0;
    public static short playerY = 0;
    public static byte frameTick = 0;
    public static byte spriteFrame;
    public static byte facing;
    public static byte actionState;
    public static byte actionTimer;
    public static Image titleImage;
    public static Image hudImage;
    public static byte menuFlag;
    public static byte idleCounter = 0;
    public static byte attackType;
    public static byte ammo;
    public static byte[][] frameData;
    public static byte[][] animTable;
    public static byte animIndex = 0;
    public static byte animFrame = 0;
    public static byte comboCount = 0;
    public static byte hitCount;
    public static byte health = 0;
    public static byte ammo2 = 0;
    public static byte energy = 100;
    public static byte comboCount2 = 0;
    public static byte enemyCount;
    public static byte doorTimer;
    public static byte hitTimer;
    public GameEngine gameEngine;
    public static long startTime;
    public static long playTime;
    public static Image fontImage;
    public static Image fontHighlight;
    public static byte pauseFlag;
    public static String[] highScoreNames;
    public static long[] highScores;
    public static byte kickTimer;
    public static byte insertSlot;
    public static byte crouchTimer = 0;
    public static byte[] flags;
    public static String[] infoLines;
    public static final String[] controlsHelp = {"Controls", "2/Up - Jump/Climb", "8/Down - Crouch", "4/Left - Move left",
            "6/Right - Move right", "1 - Split kick/Combo", "3 - Flying kick", "5/D-Pad - Action/Attack",
            "0 - Discard Weapon", "Right soft-key - Pause"};
    public static final String[] storyText = {"Fei Won and Master", "were best friends, and", "top students at their",
            "school. Unfortunately,", "Won took to a life of", "crime, as the head of the", "Oolong  cartel.",
            "Master determined to", "stop his friend,", "foiled major Oolong", "deals till Won", "sent his assassins",
            "after the one he once", "considered his brother."};
    public static final String[] creditsText = {"Bruce Lee", "v 1.1.8", "April 2005.", "BRUCE LEE", "and the Bruce Lee",
            "likeness are trademarks", "and copyrights of", "Harbor Crest LP.", "Licensed by", "Universal Studios",
            "Licensing LLLP.", "All Rights Reserved.", "Distributed by Brightleaf Games Ltd.", "support@brightleaf.example",
            "www.brightleaf.example"};
    public static byte attackTimer = 0;
    public static byte boolFlag = 0;
    public Image backBuffer;
    public static byte previousState;
    public static byte levelIndex = 0;
    public static byte fallTimer = 0;
    public static byte bonusLevel = 0;
    public static short prevPlayerX;
    public static short prevPlayerY;
    public static short prevSpriteFrame;
    public static byte retryFlag = 0;
    public static byte difficulty = 0;
    public static String playerName = "";
    public char lastKeyChar = ' ';
    public long lastKeyTime;
    public int lastKeyCode = 999;
    public short charTimer = 0;
    public String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static byte loadedFlag = 0;
    public short[] position = new short[2];
    public static boolean firstPass = true;
    public static boolean blockedBelow = false;
    public static boolean blockedAbove = false;
    public String[][] dialogLines;
    public static byte selectionIndex = 0;
    public static byte levelPhase = 0;
    public static byte levelChanged = 0;
    public static short delayTimer = 0;
    public static short cameraOffset = -52;
    public static short cameraShift = 34;
    public static byte mode = 0;

    /**
     * Any exception ends setup early, so initData and the game thread run only if the back buffer
     * and both images were created.
     */
    public GameCanvas(GameMIDlet midlet) {
        try {
            GameCanvas.midlet = midlet;
            highScoreNames = new String[5];
            highScores = new long[5];
            flags = new byte[1];
            state = 1;
            frameCounter = 0;
            menuFlag = 1;
            menuMode = 0;
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            this.backBuffer = Image.createImage(screenWidth, screenHeight);
            // The images are static and loaded once, so a later instance reuses them.
            if (titleImage == null) {
                titleImage = Image.createImage("/iglogo");
            }
            if (hudImage == null) {
                hudImage = Image.createImage("/hud");
            }
            setCommandListener(this);
            this.random = new Random();
            initData();
            // The thread starts last, so run sees the data set up by initData.
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    /**
     * removeCommand ignores commands that are not present, so this can run in any state. The
     * repeated removals have no further effect.
     */
    public final void clearCommands() {
        removeCommand(CmdNo);
        removeCommand(CmdYes);
        removeCommand(CmdMenu);
        removeCommand(CmdMenuSelect);
        removeCommand(CmdNext);
        removeCommand(CmdPause);
        removeCommand(CmdBlank);
        removeCommand(CmdBack);
        removeCommand(CmdBlank);
        removeCommand(CmdStart);
        removeCommand(CmdBack);
        removeCommand(CmdSkip);
        removeCommand(CmdOk);
        removeCommand(Cmd_Save);
    }

    public final void showSelectMenu() {
        clearCommands();
        addCommand(CmdMenuSelect);
        menuFlag = 1;
        state = 4;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are ignored while another screen is shown.
        if (midlet.display.getCurrent() != this) {
            return;
        }
        // Most commands are turned into keyPressed(-6) or keyPressed(-7), so commands and keys
        // share one handler.
        switch (state) {
            case 0:
                if (command == CmdPause) {
                    keyPressed(-7);
                    return;
                }
                break;
            case 3:
                try {
                    if (command == CmdBack || command == CmdBlank) {
                        clearCommands();
                        // The result is stored in a byte. A height of 208 gives 89, and heights
                        // above 284 wrap to negative values.
                        frameCounter = (byte) (screenHeight / 2 - 15);
                        clearCommands();
                        state = 4;
                        this.gameEngine.reset();
                        menuFlag = 1;
                    }
                    // Any other command in state 3 is ignored.
                    return;
                } catch (Exception e) {
                    return;
                }
            case 4:
                if (command == CmdMenuSelect) {
                    keyPressed(-6);
                    return;
                }
                break;
            case 6:
                if (command == CmdYes) {
                    frameCounter = 0;
                    retryFlag = 1;
                    keyPressed(-6);
                    return;
                }
                // Any command other than Yes takes the -7 path.
                keyPressed(-7);
                return;
            case 7:
                if (command == CmdOk) {
                    keyPressed(-6);
                    return;
                }
                break;
            case 8:
                if (command == CmdMenu) {
                    showSelectMenu();
                    return;
                }
                // Any other command remembers the current state and switches to -100.
                previousState = state;
                state = -100;
                clearCommands();
                return;
            case 9:
                // Menu does not return here. It falls through to the Next test, which it does not
                // match.
                if (command == CmdMenu) {
                    state = 4;
                    showSelectMenu();
                    frameCounter = 0;
                }
                if (command == CmdNext) {
                    removeCommand(CmdNext);
                    addCommand(CmdBlank);
                    frameCounter++;
                    return;
                }
                break;
            case 10:
                if (command == CmdMenu) {
                    showSelectMenu();
                    return;
                }
                break;
            case 11:
                if (command == CmdMenu) {
                    showSelectMenu();
                    return;
                }
                keyPressed(-6);
                return;
            case 12:
                if (command == CmdMenu) {
                    showSelectMenu();
                    return;
                }
                if (command == CmdNext) {
                    keyPressed(-6);
                    // Once keyPressed leaves frameCounter at 1, Next is swapped for the blank
                    // command.
                    if (frameCounter == 1) {
                        removeCommand(CmdNext);
                        addCommand(CmdBlank);
                        return;
                    }
                }
                break;
            case 13:
                if (command == CmdNo) {
                    showSelectMenu();
                    return;
                }
                // Any command other than No ends the game. Thread.yield lets other threads run
                // before the MIDlet is destroyed.
                Thread.yield();
                midlet.destroyGame();
                return;
            case 14:
                if (command == CmdMenuSelect) {
                    keyPressed(-6);
                    return;
                }
                break;
            case 15:
                clearCommands();
                keyPressed(-6);
                return;
            case 16:
                if (command == CmdMenuSelect) {
                    clearCommands();
                    keyPressed(-6);
                    return;
                }
                break;
            case 17:
            case 19:
                // State 17 shares this case but handles no command.
                if (state == 19) {
                    if (command == CmdMenu) {
                        menuFlag = 1;
                        state = 4;
                        showSelectMenu();
                        return;
                    }
                    keyPressed(-6);
                    return;
                }
                break;
            case 21:
                if (command == CmdYes) {
                    keyPressed(-6);
                    return;
                }
                if (command == CmdNo) {
                    keyPressed(-7);
                    return;
                }
                break;
            case 50:
                if (command == CmdMenu) {
                    showSelectMenu();
                    return;
                }
                if (command == CmdNext) {
                    keyPressed(-6);
                    if (frameCounter == 1) {
                        clearCommands();
                        addCommand(CmdBlank);
                        addCommand(CmdMenu);
                        return;
                    }
                }
                break;
            case 77:
                // Slot 0 is the settings and high-score record that loadData reads. keyPressed
                // runs before the save, so any change it makes is included.
                if (command == Cmd_Save) {
                    keyPressed(-6);
                    saveData((byte) 0);
                    clearCommands();
                    addCommand(CmdMenu);
                    return;
                }
                break;
            case 78:
                if (command == CmdYes) {
                    keyPressed(-6);
                    return;
                }
                menuFlag = 1;
                keyPressed(-7);
                break;
            case 100:
                if (command == CmdStart) {
                    clearCommands();
                    frameCounter = 3;
                    delayTimer = 12;
                    addCommand(CmdSkip);
                    addCommand(CmdBlank);
                }
                // Start also reaches this test but never matches it. After stage 6, Skip wraps to
                // stage 1 and adds score into score2.
                if (command == CmdSkip) {
                    delayTimer = 401;
                    clearCommands();
                    addCommand(CmdBack);
                    addCommand(CmdBlank);
                    if (stage == 6) {
                        stage = 1;
                        mode = 1;
                        state = 16;
                        score2 += score;
                        // CmdBack was already added above, so adding it again has no effect.
                        addCommand(CmdBack);
                        addCommand(CmdMenuSelect);
                        return;
                    }
                    state = 5;
                    frameCounter = 0;
                    actionState = 0;
                    if (mode == 2 && stage == 2) {
                        mode = 1;
                        delayTimer = 0;
                    }
                    this.dialogLines = null;
                    return;
                }
                break;
            case 101:
                if (command == CmdNext) {
                    playerX = 0;
                    playerY = 42;
                    actionState = 0;
                    levelPhase = 0;
                    // levelIndex cycles from 0 to 6.
                    if (levelIndex == 6) {
                        levelIndex = 0;
                    } else {
                        levelIndex++;
                    }
                    animFrame = 0;
                    levelChanged = 1;
                    return;
                }
                // Any other command returns to the menu and drops the cached map so it can be
                // collected.
                clearCommands();
                showSelectMenu();
                TileMap.cachedData = null;
                System.gc();
                state = 4;
                return;
            default:
                break;
        }
    }

    /** Moves the player according to the current action and steps its animation. */
    public final void updateMovement() {
        // The frame advances before moving, so the cases below test the sprite chosen for this
        // tick.
        if (actionState != 0) {
            advanceFrame();
        }
        switch (actionState) {
            case 0:
                // idle: toggle between the two standing frames every 5 ticks
                if (spriteFrame != 0 && spriteFrame != 1) {
                    spriteFrame = 0;
                    idleCounter = 0;
                    return;
                }
                idleCounter++;
                if (idleCounter == 5) {
                    spriteFrame = spriteFrame == 0 ? (byte) 1 : (byte) 0;
                    idleCounter = 0;
                    return;
                }
                break;
            case 1:
                if (facing == 0) {
                    if (isWallRight((byte) 99) == 0) {
                        playerX += 2;
                        return;
                    }
                    break;
                }
                // -52 is the leftmost playerX allowed, the same value cameraOffset starts at.
                // Moving right is bounded only by walls.
                if (playerX > -52 && isWallLeft((byte) 99) == 0) {
                    playerX -= 2;
                    return;
                }
                break;
            // Running moves 4 per tick, twice the walking step.
            case 2:
                if (facing == 0) {
                    if (isWallRight((byte) 99) == 0) {
                        playerX += 4;
                        return;
                    }
                    break;
                }
                if (playerX > -52 && isWallLeft((byte) 99) == 0) {
                    playerX -= 4;
                    return;
                }
                break;
            case 21:
            case 22:
                // In actions 21 and 22 the direction follows EnemyManager.side, not facing, so
                // both facing branches move the same way.
                if (facing == 0) {
                    if (EnemyManager.side == 1) {
                        if (isWallRight((byte) 99) == 0) {
                            playerX++;
                            return;
                        }
                        break;
                    }
                    if (isWallLeft((byte) 99) == 0) {
                        playerX--;
                        return;
                    }
                    break;
                }
                if (EnemyManager.side == 1) {
                    if (isWallRight((byte) 99) == 0) {
                        playerX++;
                        return;
                    }
                    break;
                }
                if (isWallLeft((byte) 99) == 0) {
                    playerX--;
                    return;
                }
                break;
            case 23:
                // Sprite 10 rises 5 per tick and sprite 11 falls 5. Other frames of action 23 stay
                // in place.
                if (spriteFrame == 10) {
                    if (isSolidAhead((byte) 99) == 0) {
                        playerY -= 5;
                        return;
                    }
                    break;
                }
                if (spriteFrame == 11 && isOnGround((byte) 99) == 0) {
                    playerY += 5;
                    return;
                }
                break;
            case 24:
                {
                    isWallRight((byte) 99);
                    isWallLeft((byte) 99);
                    return;
                }
            case 25:
                {
                    isWallRight((byte) 99);
                    isWallLeft((byte) 99);
                    break;
                }
            default:
                break;
        }
    }

    public final void advanceFrame() {
        try {
            // Only actions below 26 have a row in animTable. Higher actions keep their current
            // sprite.
            if (actionState >= 26) {
                return;
            }
            byte animLength = (byte) animTable[actionState].length;
            // each animation frame is shown for two ticks
            byte frameLimit = (byte) (animLength * 2);
            if (animFrame < frameLimit) {
                if (animFrame % 2 == 0) {
                    // The previous sprite and position are captured only when the frame changes,
                    // so they describe the last shown frame, not the last tick.
                    prevSpriteFrame = (short) spriteFrame;
                    prevPlayerX = playerX;
                    prevPlayerY = playerY;
                    if (animIndex < animTable[actionState].length) {
                        spriteFrame = animTable[actionState][animIndex];
                    }
                    animIndex++;
                }
                animFrame++;
            } else {
                animIndex = 0;
                animFrame = 0;
                // At the end of a cycle, running loops and walking turns into running. Actions 15
                // to 20 settle on action 15 with sprite 15, and anything else returns to idle with
                // actionFlag cleared.
                if (actionState != 2) {
                    if (actionState == 1) {
                        actionState = 2;
                    } else {
                        if (actionState >= 15 && actionState < 21) {
                            actionState = 15;
                            spriteFrame = 15;
                        } else {
                            actionState = 0;
                        }
                        actionFlag = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called when the canvas leaves the screen. During play it switches to state 14, which the run
     * loop does not tick, so the game stops advancing while unseen.
     */
    public final void hideNotify() {
        if (state == 0) {
            clearCommands();
            state = 14;
            repaint();
            addCommand(CmdMenuSelect);
            addCommand(CmdBack);
        }
        if (state == 3) {
            frameCounter = 0;
        }
    }

    /**
     * The loop never ends. Only state 0 sleeps. Other states are paced by serviceRepaints, which
     * blocks until the pending paint has finished.
     */
    public final void run() {
        while (true) {
            switch (state) {
                case 0:
                    // playTime counts frames of play, not milliseconds.
                    playTime += 1L;
                    tick();
                    // These flags are reset after each tick, so they hold only for the frame they
                    // were set in.
                    firstPass = false;
                    blockedBelow = false;
                    blockedAbove = false;
                    repaint();
                    serviceRepaints();
                    break;
                case 5:
                // startLevel runs here without a repaint.
                case 20:
                    startLevel();
                    break;
                case 101:
                    tick();
                    repaint();
                    serviceRepaints();
                    break;
                default:
                    repaint();
                    serviceRepaints();
                    break;
            }
            try {
                if (state == 0) {
                    Thread.sleep(1L);
                }
            } catch (Exception e) {
            }
        }
    }

    public final byte hasSavedGame() {
        int result = 0;
        try {
            // Only slot 1 is checked. The store is opened without creating it, so a missing store
            // throws and reports no saved game. Record ids start at 1.
            RecordStore rs = RecordStore.openRecordStore("RMSSlotData1", false);
            if (rs.getNumRecords() <= 0) {
                return 0;
            }
            if (rs.getRecord(1) != null) {
                result = 1;
            }
            rs.closeRecordStore();
            return (byte) result;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Slot 0 holds the high scores and settings, other slots a saved game. */
    public static final void loadData(byte slotNumber) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs;
            if (slotNumber == 0) {
                rs = RecordStore.openRecordStore("RMSData", true);
            } else {
                rs = RecordStore.openRecordStore(new StringBuffer().append("RMSSlotData").append(slotNumber).toString(),
                        true);
            }
            // Fields are read in a fixed order with no version marker, so this sequence must match
            // the order the slot was written in exactly. One added or reordered field shifts every
            // later read.
            if (rs.getNumRecords() > 0) {
                byte[] byteArray = rs.getRecord(1);
                if (byteArray != null) {
                    bais = new ByteArrayInputStream(byteArray);
                    dis = new DataInputStream(bais);
                    // getRecord returns a copy of the bytes, so the store can be closed before the
                    // stream is parsed.
                    rs.closeRecordStore();
                    if (slotNumber == 0) {
                        // Slot 0 layout: five pairs of a UTF name and a long score, then
                        // pauseFlag, kickTimer and one flag byte.
                        for (byte i = 0; i < 5; i++) {
                            highScoreNames[i] = dis.readUTF();
                            highScores[i] = dis.readLong();
                        }
                        pauseFlag = dis.readByte();
                        kickTimer = dis.readByte();
                        for (byte i2 = 0; i2 < 1; i2++) {
                            flags[0] = dis.readByte();
                        }
                    } else {
                        stage = dis.readByte();
                        playerX = dis.readShort();
                        playerY = dis.readShort();
                        actionState = dis.readByte();
                        facing = dis.readByte();
                        animIndex = dis.readByte();
                        spriteFrame = dis.readByte();
                        health = dis.readByte();
                        ammo2 = dis.readByte();
                        energy = dis.readByte();
                        // Scores are stored as longs but kept as shorts, so values outside the
                        // short range wrap when loaded.
                        score2 = (short) (int) dis.readLong();
                        score = (short) (int) dis.readLong();
                        attackType = dis.readByte();
                        ammo = dis.readByte();
                        hitTimer = dis.readByte();
                        doorTimer = dis.readByte();
                        enemyCount = dis.readByte();
                        playTime = dis.readLong();
                        firstPass = dis.readBoolean();
                        blockedBelow = dis.readBoolean();
                        blockedAbove = dis.readBoolean();
                        comboCount2 = dis.readByte();
                        byte temp02;
                        // Hazards are stored as a count byte followed by that many rows of exactly
                        // seven shorts.
                        LevelMap.hazards = new short[temp02 = dis.readByte()][7];
                        for (byte i3 = 0; i3 < temp02; i3++) {
                            for (byte i4 = 0; i4 < 7; i4++) {
                                LevelMap.hazards[i3][i4] = dis.readShort();
                            }
                        }
                        byte temp03;
                        // Each sprite row has its own length byte, so a row may hold fewer than
                        // eight shorts and the rest stay 0. A length above 8 throws, and the
                        // remaining fields stay unread.
                        LevelMap.sprites = new short[temp03 = dis.readByte()][8];
                        for (byte i5 = 0; i5 < temp03; i5++) {
                            byte temp04 = dis.readByte();
                            for (byte i6 = 0; i6 < temp04; i6++) {
                                LevelMap.sprites[i5][i6] = dis.readShort();
                            }
                        }
                        byte temp05;
                        // Enemy rows use the same scheme as sprite rows, with at most 12 shorts
                        // each.
                        EnemyManager.enemies = new short[temp05 = dis.readByte()][12];
                        for (byte i7 = 0; i7 < temp05; i7++) {
                            byte temp06 = dis.readByte();
                            for (byte i8 = 0; i8 < temp06; i8++) {
                                EnemyManager.enemies[i7][i8] = dis.readShort();
                            }
                        }
                        EnemyManager.side = dis.readByte();
                    }
                } else if (slotNumber == 0) {
                    pauseFlag = 1;
                    kickTimer = 1;
                    highScoreNames[0] = "Kian";
                    highScores[0] = 10000L;
                    highScoreNames[1] = "Dara";
                    highScores[1] = 7500L;
                    highScoreNames[2] = "Milo";
                    highScores[2] = 5000L;
                    highScoreNames[3] = "Tess";
                    highScores[3] = 2500L;
                    highScoreNames[4] = "Ravi";
                    highScores[4] = 1000L;
                    flags[0] = 0;
                }
                dis.close();
                bais.close();
            } else {
                pauseFlag = 1;
                kickTimer = 1;
                highScoreNames[0] = "Kian";
                highScores[0] = 10000L;
                highScoreNames[1] = "Dara";
                highScores[1] = 7500L;
                highScoreNames[2] = "Milo";
                highScores[2] = 5000L;
                highScoreNames[3] = "Tess";
                highScores[3] = 2500L;
                highScoreNames[4] = "Ravi";
                highScores[4] = 1000L;
                flags[0] = 0;
            }
        } catch (Exception e) {
        }
    }
}
