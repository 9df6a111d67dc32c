/*
 * Runs the whole game from one Canvas. A background thread loops forever: in play (gameState 0)
 * and in the training demo (101) it runs updateInput; in the loading states 5 and 20 it runs
 * startLevel; on every other screen it only asks for a repaint. paint draws the screen that
 * gameState selects into backBuffer and copies it out. keyPressed and commandAction move gameState
 * between the title, menu, pause, results, name-entry and intro screens. Player movement is an
 * actionState machine stepped once per tick, with collisions read from TileMap.tileData through
 * getTile-based probes. Most state lives in static fields shared with TileMap, LevelMap and
 * EnemyManager, and RecordStore keeps scores and settings in "RMSData" and a saved game in
 * "RMSSlotData1".
 */
import com.samsung.util.LCDLight;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /** The last argument is the priority. */
    public static final Command menuCommand = new Command("Menu ", Command.BACK, 0);
    /**
     * Pause is added when play starts or resumes. In gameState 0 commandAction turns it into key
     * -7, which keyPressed handles by opening the pause screen (state 14).
     */
    public static final Command cmdPause = new Command("Pause ", Command.BACK, 0);
    /**
     * Skip is offered during stage intros (state 100). Choosing it sets delayTimer to 401, so that
     * startLevel, which sees 400 or more, loads the stage instead of replaying the intro.
     */
    public static final Command skipCommand = new Command("Skip ", Command.BACK, 0);
    /**
     * Select confirms the highlighted row; commandAction replays it as key -6 on the menu, pause,
     * final and game-selection screens.
     */
    public static final Command selectCommand = new Command("Select", Command.ITEM, 3);
    /**
     * Next pages through the controls, credits and story screens, and moves to the following demo
     * in training (state 101).
     */
    public static final Command cmdNext = new Command("Next", Command.ITEM, 3);
    /**
     * No is replayed as key -7 on the confirm screens, or returns to the main menu from the exit
     * prompt (state 13).
     */
    public static final Command noCommand = new Command("No ", Command.BACK, 0);
    /**
     * Yes is replayed as key -6; on the continue prompt (state 6) it sets retryFlag first.
     */
    public static final Command yesCommand = new Command("Yes", Command.ITEM, 3);
    /**
     * blankCommandH and blankCommandI share a blank label but are separate objects. commandAction tells them
     * apart by identity.
     */
    public static final Command blankCommandH = new Command(" ", Command.ITEM, 0);
    /**
     * A second blank command, so two empty soft-key labels can be shown at once.
     */
    public static final Command blankCommandI = new Command(" ", Command.ITEM, 0);
    /**
     * Start appears at delayTimer 8 of an intro. Choosing it sets frameCounter to 3 and delayTimer
     * to 12, which moves drawScene past the title card into the scene.
     */
    public static final Command cmdStart = new Command("Start ", Command.SCREEN, 3);
    /**
     * Ok confirms the level results (state 7) by replaying key -6.
     */
    public static final Command cmdOk = new Command("Ok ", Command.BACK, 3);
    /**
     * Save is only added on the name entry screen (state 77); it records the name and then writes
     * slot 0.
     */
    public static final Command cmdSave = new Command("Save", Command.ITEM, 3);
    /**
     * Set by the constructor. Used to check which Displayable is current, to exit, and by the
     * static loadMenuData to reach the game screen's loadTable.
     */
    public static GameMIDlet midlet;
    /**
     * Created once in initGame and kept for the whole run; getTile and every map or sprite draw go
     * through it.
     */
    public static TileMap tileMap;
    /**
     * Rebuilt by startLevel for each stage and set to null when play ends, so code that uses it
     * may only run in the play states.
     */
    public static LevelMap levelMap;
    /**
     * Enemy state for the current stage. Like levelMap, it is rebuilt by startLevel and set to
     * null on leaving play.
     */
    public EnemyManager enemies;
    /**
     * Shared source for the random attack choices in updateInput; it is also passed to LevelMap.
     */
    public Random random;
    /**
     * Read once in the constructor. Every layout calculation uses these cached values rather than
     * asking the Canvas again.
     */
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Points for the current stage. They are added into totalScore when a run ends or the last
     * stage is passed, and only totalScore is ranked in the high-score table.
     */
    public static short score;
    public static short totalScore;
    /**
     * Current stage, 1 to 5 in play. The value 6 is reached only after stage 5 and selects the
     * final screen and its intro files.
     */
    public static byte stage = 0;
    // volatile: until the canvas is shown, run spins with repaint and serviceRepaints doing
    // nothing; this read keeps a JIT from lifting their check of the display out of the loop.
    public static volatile byte gameState = 1;
    /**
     * Selects one of two row layouts in paintMenu. The menu keys wrap the same way for both
     * values, but only value 0 acts on Select.
     */
    public static byte menuMode;
    public static byte hitSoundPending = 0;
    /**
     * Shared counter whose meaning depends on gameState: loading-bar width, title-slide position,
     * page index, dialogue line index or message timer. Each screen change sets it to the value
     * the next screen expects.
     */
    public static byte frameCounter;
    /**
     * Key pressed during play, stored as a byte. updateInput acts on it once per tick and most
     * moves clear it when they finish, so a key stays pending until then.
     */
    public static byte heldKey;
    /**
     * Player position as an offset: the feet are at playerX + screenWidth / 2, playerY + 54 in map
     * coordinates. Most leftward moves check playerX against -52.
     */
    public static short playerX = 0;
    public static short playerY = 0;
    public static byte frameTick = 0;
    /**
     * Index of the player's current sprite in TileMap.spriteFrames, which holds 112 entries.
     */
    public static byte spriteFrame;
    /**
     * 0 faces right and 4 faces left. Moves use 1 - (facing >> 1) as the direction: facing 0 gives
     * 1, and facing 4 gives 1 - 2 = -1.
     */
    public static byte facing;
    /**
     * The player's move state, stepped once per tick by updateInput. Positive values mostly index
     * animTable (26 rows) or have their own handler. Negative values run their own methods, for
     * example -1 updateJump, -3 updateFall and -27 advanceFlyingKickFrames.
     */
    public static byte actionState;
    /**
     * Horizontal camera offset added to playerX when the map is drawn. updateInput raises it by 3
     * while it is negative and the player faces right, and lowers it by 3 while it is positive and
     * the player faces left. drawScene reuses it as the index of the current dialogue row.
     */
    public static byte actionTimer;
    /**
     * Holds the logo image until state 2 replaces it with the title image, which the menus then
     * slide into place.
     */
    public static Image titleImage;
    /**
     * Background strip drawn behind the HUD text, the message panels and the intro text.
     */
    public static Image hudImage;
    /**
     * One-based index of the highlighted row on whichever menu is showing; most screens set it to
     * 1 on entry.
     */
    public static byte menuSelection;
    /**
     * Counts idle ticks for the two-frame standing loop in updateMovement.
     */
    public static byte idleCounter = 0;
    /**
     * Carried weapon: 0 is none. Values 1 and 2 select the line tables /nc and /st in loadMenuData
     * and the attack chains 9-11 and 12-14 in updateInput. The weapon also widens the reach of the
     * wall and hazard probes.
     */
    public static byte attackType;
    /**
     * Weapon charge, shown as a 12-px bar at 6 px per unit; dropping the weapon resets it to 0.
     */
    public static byte ammo;
    /**
     * Per-frame line offsets used to draw the carried weapon. It is null whenever attackType is 0.
     */
    public static byte[][] weaponLines;
    /**
     * Sprite sequences indexed by actionState for advanceFrame, built in initGame.
     */
    public static byte[][] animTable;
    /**
     * Position inside the current animTable row; advanceFrame moves it forward every second tick.
     */
    public static byte animIndex = 0;
    /**
     * Tick counter within the current move. Each move handler reads it as its frame number and
     * sets it back to 0 when the move ends. The training demo and several transitions wait for it
     * to be 0 before starting a new move.
     */
    public static byte animFrame = 0;
    /**
     * Frames spent falling. More than 10 switches updateFall to the heavier landing sprites, and
     * more than 12 costs energy when the fall ends.
     */
    public static byte fallTicks = 0;
    /**
     * log2 of the loaded map's width, as read from the map header.
     */
    public static byte mapWidthShift;
    /**
     * Colours of up to two held keys, 1 to 4, drawn in the HUD; 0 means empty. startLevel clears
     * both.
     */
    public static byte firstKey = 0;
    public static byte secondKey = 0;
    /**
     * Health from 0 to 100. The HUD bar is energy / 5 px wide; paint ends play at 1 or less and
     * forces the player down at 5 or less.
     */
    public static byte energy = 100;
    /**
     * Number of stored combos; key 1 spends one when it is above zero.
     */
    public static byte comboCount = 0;
    /**
     * Per-stage statistics shown on the results screen; keyPressed case 7 resets them for the next
     * stage.
     */
    public static byte livesUsed;
    public static byte itemsCollected;
    public static byte enemiesKilled;
    public SoundPlayer soundPlayer;
    /**
     * Stage time in seconds, set from playTime when the results are computed.
     */
    public static long levelSeconds;
    /**
     * Incremented once per game-loop pass in state 0 and saved with the game. It is reset when a
     * stage is completed or the game is abandoned.
     */
    public static long playTime;
    /**
     * Glyph sheet for drawText style 1. fontUnselected is the sheet for any other style and is
     * used for rows that are not highlighted.
     */
    public static Image fontImage;
    public static Image fontUnselected;
    /**
     * 1 means sound on; the value is saved in slot 0.
     */
    public static byte soundOn;
    /**
     * Five names and scores kept in descending order by checkScoreRank, so index 0 is the best.
     */
    public static String[] highScoreNames;
    public static long[] highScores;
    /**
     * Highest stage reached, which limits stage selection. startLevel raises it and it is saved in
     * slot 0.
     */
    public static byte highestStage;
    /**
     * Row chosen by checkScoreRank for the next recordHighScore call.
     */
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
    public static byte atSavePoint = 0;
    public Image backBuffer;
    public static byte previousState;
    public static byte trainingStep = 0;
    public static byte savedGameFound = 0;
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
    public short tapCount = 0;
    public String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static byte groundBelow = 0;
    public short[] foundTile = new short[2];
    public static boolean standingOnObject = true;
    public static boolean blockedLeft = false;
    public static boolean blockedRight = false;
    public String[][] dialogLines;
    public static byte knockbackTicks = 0;
    public static byte demoCounter = 0;
    public static byte trainingStepChanged = 0;
    public static short delayTimer = 0;
    public static short cameraOffset = -52;
    public static short cameraShift = 34;
    public static byte mode = 0;
   public static byte cameraOffsetY = 0;
    public static byte spare;
    /** The kind of the last pickup: 0 a weapon, 1 energy, 2 a combo. */
    public static byte pickupType;


    /**
     * Any exception ends setup early, so loadMenuData and the game thread run only if the back buffer
     * and both images were created.
     */
    public GameCanvas(GameMIDlet midlet) {
        try {
            GameCanvas.midlet = midlet;
            highScoreNames = new String[5];
            highScores = new long[5];
            flags = new byte[1];
            gameState = 1;
            frameCounter = 0;
            menuSelection = 1;
            menuMode = 0;
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            this.backBuffer = Image.createImage(screenWidth, screenHeight);
            if (titleImage == null) {
                titleImage = Image.createImage("/iglogo");
            }
            if (hudImage == null) {
                hudImage = Image.createImage("/hud");
            }
            setCommandListener(this);
            this.random = new Random();
            loadMenuData();
            // The thread starts last, so run sees the data set up by loadMenuData.
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    public final void clearCommands() {
        removeCommand(noCommand);
        removeCommand(yesCommand);
        removeCommand(menuCommand);
        removeCommand(selectCommand);
        removeCommand(cmdNext);
        removeCommand(cmdPause);
        removeCommand(blankCommandI);
        removeCommand(blankCommandH);
        removeCommand(blankCommandI);
        removeCommand(cmdStart);
        removeCommand(blankCommandH);
        removeCommand(skipCommand);
        removeCommand(cmdOk);
        removeCommand(cmdSave);
    }

    public final void showMainMenu() {
        clearCommands();
        addCommand(selectCommand);
        menuSelection = 1;
        gameState = 4;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (midlet.display.getCurrent() != this) {
            return;
        }
        switch (gameState) {
            case 0:
                if (command == cmdPause) {
                    keyPressed(-7);
                    return;
                }
                break;
            case 3:
                try {
                    if (command == blankCommandH || command == blankCommandI) {
                        clearCommands();
                        frameCounter = (byte) (screenHeight / 2 - 15);
                        clearCommands();
                        gameState = 4;
                        this.soundPlayer.stopAll();
                        menuSelection = 1;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            case 4:
                if (command == selectCommand) {
                    keyPressed(-6);
                    return;
                }
                break;
            case 6:
                if (command == yesCommand) {
                    frameCounter = 0;
                    retryFlag = 1;
                    keyPressed(-6);
                    return;
                }
                keyPressed(-7);
                return;
            case 7:
                if (command == cmdOk) {
                    keyPressed(-6);
                    return;
                }
                break;
            case 8:
                if (command == menuCommand) {
                    showMainMenu();
                    return;
                }
                previousState = gameState;
                gameState = -100;
                clearCommands();
                return;
            case 9:
                if (command == menuCommand) {
                    gameState = 4;
                    showMainMenu();
                    frameCounter = 0;
                }
                if (command == cmdNext) {
                    removeCommand(cmdNext);
                    addCommand(blankCommandI);
                    frameCounter++;
                    return;
                }
                break;
            case 10:
                if (command == menuCommand) {
                    showMainMenu();
                    return;
                }
                break;
            case 11:
                if (command == menuCommand) {
                    showMainMenu();
                    return;
                }
                keyPressed(-6);
                return;
            case 12:
                if (command == menuCommand) {
                    showMainMenu();
                    return;
                }
                if (command == cmdNext) {
                    keyPressed(-6);
                    if (frameCounter == 1) {
                        removeCommand(cmdNext);
                        addCommand(blankCommandI);
                        return;
                    }
                }
                break;
            case 13:
                if (command == noCommand) {
                    showMainMenu();
                    return;
                }
                Thread.yield();
                midlet.exit();
                return;
            case 14:
                if (command == selectCommand) {
                    keyPressed(-6);
                    return;
                }
                break;
            case 15:
                clearCommands();
                keyPressed(-6);
                return;
            case 16:
                if (command == selectCommand) {
                    clearCommands();
                    keyPressed(-6);
                    return;
                }
                break;
            case 17:
            case 19:
                if (gameState == 19) {
                    if (command == menuCommand) {
                        menuSelection = 1;
                        gameState = 4;
                        showMainMenu();
                        return;
                    }
                    keyPressed(-6);
                    return;
                }
                break;
            case 21:
                if (command == yesCommand) {
                    keyPressed(-6);
                    return;
                }
                if (command == noCommand) {
                    keyPressed(-7);
                    return;
                }
                break;
            case 50:
                if (command == menuCommand) {
                    showMainMenu();
                    return;
                }
                if (command == cmdNext) {
                    keyPressed(-6);
                    if (frameCounter == 1) {
                        clearCommands();
                        addCommand(blankCommandI);
                        addCommand(menuCommand);
                        return;
                    }
                }
                break;
            case 77:
                if (command == cmdSave) {
                    keyPressed(-6);
                    saveData((byte) 0);
                    clearCommands();
                    addCommand(menuCommand);
                    return;
                }
                break;
            case 78:
                if (command == yesCommand) {
                    keyPressed(-6);
                    return;
                }
                menuSelection = 1;
                keyPressed(-7);
                break;
            case 100:
                if (command == cmdStart) {
                    clearCommands();
                    frameCounter = 3;
                    delayTimer = 12;
                    addCommand(skipCommand);
                    addCommand(blankCommandI);
                }
                // Start also reaches this test but never matches it. After stage 6, Skip wraps to
                // stage 1 and adds score into totalScore.
                if (command == skipCommand) {
                    delayTimer = 401;
                    clearCommands();
                    addCommand(blankCommandH);
                    addCommand(blankCommandI);
                    if (stage == 6) {
                        stage = 1;
                        mode = 1;
                        gameState = 16;
                        totalScore += score;
                        // blankCommandH was already added above, so adding it again has no effect.
                        addCommand(blankCommandH);
                        addCommand(selectCommand);
                        return;
                    }
                    gameState = 5;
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
                if (command == cmdNext) {
                    playerX = 0;
                    playerY = 42;
                    actionState = 0;
                    demoCounter = 0;
                    // trainingStep cycles from 0 to 6.
                    if (trainingStep == 6) {
                        trainingStep = 0;
                    } else {
                        trainingStep++;
                    }
                    animFrame = 0;
                    trainingStepChanged = 1;
                    return;
                }
                clearCommands();
                showMainMenu();
                TileMap.tileData = null;
                System.gc();
                gameState = 4;
                return;
            default:
                break;
        }
    }

    /** Moves the player according to the current action and steps its animation. */
    public final void updateMovement() {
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
                if (playerX > -52 && isWallLeft((byte) 99) == 0) {
                    playerX -= 2;
                    return;
                }
                break;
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
                if (spriteFrame == 10) {
                    if (isSolidAbove((byte) 99) == 0) {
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
            if (actionState >= 26) {
                return;
            }
            byte animLength = (byte) animTable[actionState].length;
            // each animation frame is shown for two ticks
            byte frameLimit = (byte) (animLength * 2);
            if (animFrame < frameLimit) {
                if (animFrame % 2 == 0) {
                    prevSpriteFrame = spriteFrame;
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
                // heldKey cleared.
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
                        heldKey = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void hideNotify() {
        if (gameState == 0) {
            clearCommands();
            gameState = 14;
            repaint();
            addCommand(selectCommand);
            addCommand(blankCommandH);
        }
        if (gameState == 3) {
            frameCounter = 0;
        }
    }

    public final void run() {
        while (true) {
            switch (gameState) {
                case 0:
                    playTime += 1L;
                    updateInput();
                    standingOnObject = false;
                    blockedLeft = false;
                    blockedRight = false;
                    repaint();
                    serviceRepaints();
                    break;
                case 5:
                case 20:
                    startLevel();
                    break;
                case 101:
                    updateInput();
                    repaint();
                    serviceRepaints();
                    break;
                default:
                    repaint();
                    serviceRepaints();
                    break;
            }
            try {
                if (gameState == 0) {
                    Thread.sleep(1L);
                }
            } catch (Exception e) {
            }
        }
    }

    public final byte hasSavedGame() {
        int result = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("RMSSlotData1", false);
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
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
            if (rs.getNumRecords() > 0) {
                byte[] byteArray = rs.getRecord(1);
                rs.closeRecordStore();
                if (byteArray != null) {
                    bais = new ByteArrayInputStream(byteArray);
                    dis = new DataInputStream(bais);
                    if (slotNumber == 0) {
                        // Slot 0 layout: five pairs of a UTF name and a long score, then
                        // soundOn, highestStage and one flag byte.
                        for (byte i = 0; i < 5; i++) {
                            highScoreNames[i] = dis.readUTF();
                            highScores[i] = dis.readLong();
                        }
                        soundOn = dis.readByte();
                        highestStage = dis.readByte();
                        for (byte i = 0; i < 1; i++) {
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
                        firstKey = dis.readByte();
                        secondKey = dis.readByte();
                        energy = dis.readByte();
                        totalScore = (short) dis.readLong();
                        score = (short) dis.readLong();
                        attackType = dis.readByte();
                        ammo = dis.readByte();
                        enemiesKilled = dis.readByte();
                        itemsCollected = dis.readByte();
                        livesUsed = dis.readByte();
                        playTime = dis.readLong();
                        standingOnObject = dis.readBoolean();
                        blockedLeft = dis.readBoolean();
                        blockedRight = dis.readBoolean();
                        comboCount = dis.readByte();
                        byte platformRows;
                        // Platforms are stored as a count byte followed by that many rows of
                        // exactly seven shorts.
                        LevelMap.platforms = new short[platformRows = dis.readByte()][7];
                        for (byte i = 0; i < platformRows; i++) {
                            for (byte j = 0; j < 7; j++) {
                                LevelMap.platforms[i][j] = dis.readShort();
                            }
                        }
                        byte spriteRows;
                        LevelMap.sprites = new short[spriteRows = dis.readByte()][8];
                        for (byte i = 0; i < spriteRows; i++) {
                            byte rowLength = dis.readByte();
                            for (byte j = 0; j < rowLength; j++) {
                                LevelMap.sprites[i][j] = dis.readShort();
                            }
                        }
                        byte enemyRows;
                        EnemyManager.enemies = new short[enemyRows = dis.readByte()][12];
                        for (byte i = 0; i < enemyRows; i++) {
                            byte rowLength = dis.readByte();
                            for (byte j = 0; j < rowLength; j++) {
                                EnemyManager.enemies[i][j] = dis.readShort();
                            }
                        }
                        EnemyManager.side = dis.readByte();
                    }
                    dis.close();
                    bais.close();
                } else if (slotNumber == 0) {
                    soundOn = 1;
                    highestStage = 1;
                    setDefaultHighScores();
                    flags[0] = 0;
                }
            } else {
                rs.closeRecordStore();
                // An empty game slot leaves the high scores and settings as they are.
                if (slotNumber == 0) {
                    soundOn = 1;
                    highestStage = 1;
                    setDefaultHighScores();
                    flags[0] = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    /** Writes what loadData reads back, in the same order. */
    public static final void saveData(byte slotNumber) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (slotNumber == 0) {
                for (byte i = 0; i < 5; i++) {
                    dos.writeUTF(highScoreNames[i]);
                    dos.writeLong(highScores[i]);
                }
                dos.writeByte(soundOn);
                dos.writeByte(highestStage);
                dos.writeByte(flags[0]);
            } else {
                dos.writeByte(stage);
                dos.writeShort(playerX);
                dos.writeShort(playerY);
                dos.writeByte(actionState);
                dos.writeByte(facing);
                dos.writeByte(animIndex);
                dos.writeByte(spriteFrame);
                dos.writeByte(firstKey);
                dos.writeByte(secondKey);
                dos.writeByte(energy);
                dos.writeLong(totalScore);
                dos.writeLong(score);
                dos.writeByte(attackType);
                dos.writeByte(ammo);
                dos.writeByte(enemiesKilled);
                dos.writeByte(itemsCollected);
                dos.writeByte(livesUsed);
                dos.writeLong(playTime);
                dos.writeBoolean(standingOnObject);
                dos.writeBoolean(blockedLeft);
                dos.writeBoolean(blockedRight);
                dos.writeByte(comboCount);
                dos.writeByte(LevelMap.platforms.length);
                for (byte i = 0; i < LevelMap.platforms.length; i++) {
                    for (byte j = 0; j < 7; j++) {
                        dos.writeShort(LevelMap.platforms[i][j]);
                    }
                }
                dos.writeByte(LevelMap.sprites.length);
                for (byte i = 0; i < LevelMap.sprites.length; i++) {
                    dos.writeByte(LevelMap.sprites[i].length);
                    for (byte j = 0; j < LevelMap.sprites[i].length; j++) {
                        dos.writeShort(LevelMap.sprites[i][j]);
                    }
                }
                dos.writeByte(EnemyManager.enemies.length);
                for (byte i = 0; i < EnemyManager.enemies.length; i++) {
                    dos.writeByte(EnemyManager.enemies[i].length);
                    for (byte j = 0; j < EnemyManager.enemies[i].length; j++) {
                        dos.writeShort(EnemyManager.enemies[i][j]);
                    }
                }
                dos.writeByte(EnemyManager.side);
            }
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(slotNumber == 0 ? "RMSData" : "RMSSlotData" + slotNumber, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            dos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Makes room in the table for totalScore and remembers its row in insertSlot; 1 if it ranks.
     */
    public final byte checkScoreRank() {
        for (byte i = 0; i < 5; i++) {
            if (totalScore > highScores[i]) {
                for (byte j = 4; j > i; j--) {
                    highScoreNames[j] = highScoreNames[j - 1];
                    highScores[j] = highScores[j - 1];
                }
                insertSlot = i;
                return 1;
            }
        }
        return 0;
    }

    public final void recordHighScore(String name) {
        highScoreNames[insertSlot] = name;
        highScores[insertSlot] = totalScore;
    }

    /** The high-score table a new phone starts with. */
    public static final void setDefaultHighScores() {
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
    }

    public final void resetHighScores() {
        setDefaultHighScores();
        saveData((byte) 0);
    }

   /**
    * Each paint runs one step of the screen state machine keyed by gameState. Frames are drawn
    * into backBuffer and copied to the screen at the end, so paths that return early show nothing
    * new that frame.
    */
   public final void paint(Graphics graphics) {
      try {
         LCDLight.on(10000);
      } catch (Exception e) {
      }

      Graphics screen = graphics;
      Graphics buffer = this.backBuffer.getGraphics();
      // a soft-key press deferred to the paint cycle is replayed here
      if (gameState == -100) {
         // gameState is restored before the key is replayed, so keyPressed sees the real screen.
         // No drawing or copy happens on this frame.
         gameState = previousState;
         if (previousState == 17) {
            this.keyPressed(-7);
         } else {
            this.keyPressed(-6);
         }

      } else {
         if (gameState != 100 || gameState != 0 || gameState != 101) {
            buffer.setColor(0, 0, 0);
            buffer.fillRect(0, 0, screenWidth, screenHeight);
         }

         switch(gameState) {
         case 0:
            if (energy <= 1) {
               heldKey = 0;
               gameState = 6;
               this.clearCommands();
               this.addCommand(yesCommand);
               this.addCommand(noCommand);
               return;
            }

            if (energy <= 5) {
               if (isOnGround((byte)99) == 0) {
                  actionState = -3;
               } else {
                  spriteFrame = 39;
                  --energy;
               }

               if (enemies.lockedIndex > -1 && enemies.lockedIndex != 99) {
                  EnemyManager.enemies[enemies.lockedIndex][3] = -1;
                  EnemyManager.enemies[enemies.lockedIndex][6] = (short)(EnemyManager.enemies[enemies.lockedIndex][0] == 0 ? 51 : 74);
                  if (EnemyManager.enemies[enemies.lockedIndex][0] == 2) {
                     EnemyManager.enemies[enemies.lockedIndex][6] = (short)(EnemyManager.enemies[enemies.lockedIndex][6] == 88 ? 89 : 88);
                  }
               }

               heldKey = 0;
            }

            // The draw order is background, map updates, player, enemies, overlay, then HUD. The
            // clip is reset before paintWeaponAndHud so earlier draws cannot narrow it.
            tileMap.graphics = buffer;
            tileMap.draw((short)(playerX + actionTimer), (short)(playerY + cameraOffsetY));
            levelMap.updatePlatforms();
            levelMap.updateSprites();
            if (getTile((byte)0, (byte)16) == 207 && actionState != 27 && actionState != -28) {
               actionState = 27;
            }

            if (actionState == 27 && getTile((byte)0, (byte)16) != 207) {
               actionState = 21;
            }

            if (actionState == -28 && animFrame != 10 && (animFrame & 1) == 0) {
               if (facing == 0) {
                  tileMap.drawSprite((short)(playerX + screenWidth / 2 + 12), (short)(playerY + 54 + 2), (byte)62, (byte)2, (byte)0);
               } else {
                  tileMap.drawSprite((short)(playerX + screenWidth / 2 - 12), (short)(playerY + 54 + 2), (byte)82, (byte)2, (byte)0);
               }
            }

            if (actionState == 26) {
               this.drawPlayer();
            } else {
               tileMap.drawSprite((short)(playerX + screenWidth / 2), (short)(playerY + 54), spriteFrame, (byte)0, facing);
            }

            enemies.render(buffer);
            drawHudIcons(buffer);
            buffer.setClip(0, 0, screenWidth, screenHeight);
            this.paintWeaponAndHud(buffer);
            short tileAt = getTile((byte)0, (byte)15);
            short tileBehind = getTile((byte)-8, (byte)15);
            if (tileAt == 199 || tileAt == 200 || tileBehind == 199 || tileBehind == 200) {
               animFrame = animIndex = heldKey = 0;
               actionState = -99;
               if (spriteFrame == 37) {
                  spriteFrame = 38;
               } else if (spriteFrame == 38) {
                  spriteFrame = 46;
               } else if (spriteFrame == 46) {
                  energy = 0;
               } else {
                  spriteFrame = 37;
               }
            }

            if (gameState == 7) {
               this.showLevelResults(buffer);
               return;
            }
            break;
         case 1:
            try {
               if (frameCounter == 5) {
                  this.initGame();
               }

               if (frameCounter < 31) {
                  buffer.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                  buffer.setColor(255, 255, 0);
                  buffer.drawRect(30, 105, 62, 5);
                  buffer.setColor(255, 0, 0);
                  buffer.fillRect(31, 106, frameCounter * 2, 4);
               } else {
                  if (fontImage == null) {
                     fontImage = Image.createImage("/font");
                  }

                  if (fontUnselected == null) {
                     fontUnselected = Image.createImage("/font1");
                  }

                  gameState = 2;
                  frameCounter = 0;
               }

               if (frameCounter < 31) {
                  ++frameCounter;
               }
            } catch (Exception e) {
            }
            break;
         case 2:
            ++frameCounter;
            if (frameCounter < 15) {
               this.drawText("BRUCE LEE ", screenWidth / 2, screenHeight / 2 - 48, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("and ", screenWidth / 2, screenHeight / 2 - 36, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("the Bruce Lee likeness", screenWidth / 2, screenHeight / 2 - 24, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("are trademarks", screenWidth / 2, screenHeight / 2 - 12, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("and copyrights of", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("Concord Moon LP.", screenWidth / 2, screenHeight / 2 + 12, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("Licensed by Universal", screenWidth / 2, screenHeight / 2 + 24, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("Studios Licensing LLLP.", screenWidth / 2, screenHeight / 2 + 36, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               this.drawText("All Rights Reserved.", screenWidth / 2, screenHeight / 2 + 48, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            } else {
               try {
                  titleImage = Image.createImage("/title");
               } catch (Exception e) {
               }

               gameState = 3;
               if (soundOn == 1) {
                  this.soundPlayer.playLevel();
               }

               this.addCommand(blankCommandH);
               this.addCommand(blankCommandI);
               frameCounter = 0;
            }
            break;
         case 3:
            buffer.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            this.drawText(infoLines[27], screenWidth / 2, screenHeight - 20, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 4:
            this.paintMenu(this.backBuffer.getGraphics());
            break;
         case 5:
            buffer.setColor(255, 255, 255);
            this.drawText("Loading...", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            buffer.setColor(255, 255, 0);
            buffer.drawRect(40, 80, 42, 5);
            buffer.setColor(255, 0, 0);
            buffer.fillRect(41, 81, frameCounter, 4);
            break;
         case 6:
            this.drawText("I must not fail", screenWidth / 2, screenHeight / 2 - 12 - 20, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("Master", screenWidth / 2, screenHeight / 2 - 20, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("Continue ?", screenWidth / 2, screenHeight / 2 + 20 - 20, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 7:
            this.showLevelResults(buffer);
            break;
         case 8:
            this.paintStageSelect(buffer);
            break;
         case 9:
            buffer.drawImage(titleImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawText("*" + infoLines[2] + "*", screenWidth >> 1, (screenHeight >> 1) - 30, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            if (frameCounter == 0) {
               for(int line = 0; line < 7; ++line) {
                  this.drawText(controlsHelp[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * line, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               }
            } else {
               for(int line = 7; line < 10; ++line) {
                  this.drawText(controlsHelp[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * (line - 7), buffer, Graphics.TOP | Graphics.HCENTER, 1);
               }
            }
            break;
         case 10:
            buffer.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawText("*" + infoLines[3] + "*", screenWidth / 2, screenHeight / 2 - 30, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText(infoLines[24], screenWidth / 2 - 30, screenHeight / 2 - 15, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText(infoLines[25], screenWidth / 2 + 30, screenHeight / 2 - 15, buffer, Graphics.TOP | Graphics.LEFT, 1);

            for(byte row = 0; row < highScoreNames.length; ++row) {
               this.drawText(highScoreNames[row], screenWidth / 2 - 30, screenHeight / 2 + row * 10, buffer, Graphics.TOP | Graphics.LEFT, 1);
               this.drawText("" + highScores[row], screenWidth / 2 + 30, screenHeight / 2 + row * 10, buffer, Graphics.TOP | Graphics.LEFT, 1);
            }
            break;
         case 11:
            if (frameCounter > 0) {
               frameCounter = (byte)(frameCounter - 3);
               buffer.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);

            } else {

               buffer.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);
               if (menuSelection + 19 == 20) {
                  if (soundOn == 1) {
                     this.drawText(infoLines[21], screenWidth / 2, 52, buffer, Graphics.TOP | Graphics.HCENTER, 1);
                  } else {
                     this.drawText(infoLines[22], screenWidth / 2, 52, buffer, Graphics.TOP | Graphics.HCENTER, 1);
                  }
               } else if (soundOn == 1) {
                  this.drawText(infoLines[21], screenWidth / 2, 52, buffer, Graphics.TOP | Graphics.HCENTER, 0);
               } else {
                  this.drawText(infoLines[22], screenWidth / 2, 52, buffer, Graphics.TOP | Graphics.HCENTER, 0);
               }

               if (menuSelection + 19 == 21) {
                  this.drawText(infoLines[23], screenWidth / 2, 64, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               } else {
                  this.drawText(infoLines[23], screenWidth / 2, 64, buffer, Graphics.TOP | Graphics.HCENTER, 0);
               }
            }

            this.drawText("*" + infoLines[4] + "*", screenWidth / 2, screenHeight / 2 - 30, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 12:
            buffer.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawText("*" + infoLines[5] + "*", screenWidth >> 1, (screenHeight >> 1) - 30, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            if (frameCounter == 0) {
               for(int line = 0; line < 7; ++line) {
                  this.drawText(creditsText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * line, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               }
            } else {
               for(int line = 7; line < 15; ++line) {
                  this.drawText(creditsText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * (line - 7), buffer, Graphics.TOP | Graphics.HCENTER, 1);
               }
            }
            break;
         case 13:
            buffer.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawText(infoLines[16], screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 14:
            this.drawText("*Paused*", screenWidth / 2, screenHeight / 2 - 25, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            if (menuSelection == 1) {
               this.drawText("Continue", screenWidth / 2, screenHeight / 2 - 10, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            } else {
               this.drawText("Continue", screenWidth / 2, screenHeight / 2 - 10, buffer, Graphics.TOP | Graphics.HCENTER, 0);
            }

            if (menuSelection == 2) {
               if (soundOn == 1) {
                  this.drawText("Sound On", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               } else {
                  this.drawText("Sound Off", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               }
            } else if (soundOn == 1) {
               this.drawText("Sound On", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 0);
            } else {
               this.drawText("Sound Off", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 0);
            }

            if (menuSelection == 3) {
               this.drawText("Quit to Menu", screenWidth / 2, screenHeight / 2 + 10, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            } else {
               this.drawText("Quit to Menu", screenWidth / 2, screenHeight / 2 + 10, buffer, Graphics.TOP | Graphics.HCENTER, 0);
            }
            break;
         case 15:
            this.drawText("My Spirit shall not", screenWidth / 2, screenHeight / 2 - 30, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("rest till justice", screenWidth / 2, screenHeight / 2 - 15, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("has been served.", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("Your Score : " + score, screenWidth / 2, screenHeight / 2 + 15, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 16:
            this.drawText("Master :", 3, screenHeight / 2 - 60, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("Fei Won lies defeated...", 28, screenHeight / 2 - 50, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("his cartel destroyed...", 28, screenHeight / 2 - 40, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("But my child, he is only", 28, screenHeight / 2 - 30, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("one of many! There are", 28, screenHeight / 2 - 20, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("others you must", 28, screenHeight / 2 - 10, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("vanquish before my", 28, screenHeight / 2, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("spirit may rest. I", 28, screenHeight / 2 + 10, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("shall always be there ", 28, screenHeight / 2 + 20, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("to guide you.", 28, screenHeight / 2 + 30, buffer, Graphics.TOP | Graphics.LEFT, 1);
            this.drawText("Your Score : " + score, screenWidth / 2, screenHeight / 2 + 50, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 19:
            buffer.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawText("*Select Game*", screenWidth / 2, 30, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            if (savedGameFound == 1) {
               if (menuSelection == 1) {
                  this.drawText("Resume Game", screenWidth / 2, 52, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               } else {
                  this.drawText("Resume Game", screenWidth / 2, 52, buffer, Graphics.TOP | Graphics.HCENTER, 0);
               }
            }

            if (savedGameFound == 0 && menuSelection != 3) {
               menuSelection = 2;
            }

            if (menuSelection == 2) {
               this.drawText("New Game", screenWidth / 2, 40 + (savedGameFound == 0 ? 1 : 2) * 12, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            } else {
               this.drawText("New Game", screenWidth / 2, 40 + (savedGameFound == 0 ? 1 : 2) * 12, buffer, Graphics.TOP | Graphics.HCENTER, 0);
            }

            if (menuSelection == 3) {
               this.drawText(infoLines[infoLines.length - 1], screenWidth / 2, 40 + (savedGameFound == 0 ? 2 : 3) * 12, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            } else {
               this.drawText(infoLines[infoLines.length - 1], screenWidth / 2, 40 + (savedGameFound == 0 ? 2 : 3) * 12, buffer, Graphics.TOP | Graphics.HCENTER, 0);
            }
            break;
         case 20:
            this.drawText("Loading...", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            buffer.setColor(255, 255, 0);
            buffer.drawRect(40, 80, 42, 5);
            buffer.setColor(255, 0, 0);
            buffer.fillRect(41, 81, frameCounter, 4);
            break;
         case 21:
            this.drawText("Confirm", screenWidth / 2, screenHeight / 2 - 20, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("Do you want to exit", screenWidth / 2, screenHeight / 2 - 10, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("the current Game?", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 50:
            buffer.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawText("*" + infoLines[infoLines.length - 2] + "*", screenWidth / 2, screenHeight / 2 - 30, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            if (frameCounter == 0) {
               for(int line = 0; line < 7; ++line) {
                  this.drawText(storyText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * line, buffer, Graphics.TOP | Graphics.HCENTER, 1);
               }
            } else {
               for(int line = 7; line < 14; ++line) {
                  this.drawText(storyText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * (line - 7), buffer, Graphics.TOP | Graphics.HCENTER, 1);
               }
            }
            break;
         case 77:
            this.drawNameEntry(buffer);
            break;
         case 78:
            this.drawText("Reset High Scores", screenWidth / 2, screenHeight / 2 - 10, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            this.drawText("Confirm ?", screenWidth / 2, screenHeight / 2, buffer, Graphics.TOP | Graphics.HCENTER, 1);
            break;
         case 100:
            tileMap.graphics = buffer;
            drawScene(buffer);
            break;
         case 101:
            this.paintTutorial(buffer);
            break;
         default:
            break;
         }

         screen.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void drawNameEntry(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, width, height);
      // Monospace, plain, small. It is used only to measure the name for the cursor.
      Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.drawText("Please enter your", width / 2, height / 2 - 35, g, Graphics.TOP | Graphics.HCENTER, 1);
      this.drawText("Name :", width / 2, height / 2 - 20, g, Graphics.TOP | Graphics.HCENTER, 1);
      this.drawText("* - clear", width / 2, height - 20, g, Graphics.TOP | Graphics.HCENTER, 1);
      if (playerName.length() < 5) {
         this.drawText(playerName + this.lastKeyChar, 54, height / 2 + 12, g, Graphics.TOP | Graphics.LEFT, 1);
      } else {
         this.drawText(playerName, 54, height / 2 + 12, g, Graphics.TOP | Graphics.LEFT, 1);
      }

      byte cursorX = (byte)font.stringWidth(playerName);
      if (playerName.length() < 5) {
         if (System.currentTimeMillis() / 1000L % 2L == 0L) {
            g.fillRect(cursorX + 34 + 20, height / 2 + 24, 8, 2);
         }
      }

      g.setColor(50, 72, 184);
      g.drawRect(30, height / 2 + 12 - 5, 65, 14);
      long now = System.currentTimeMillis();
      // the pending character is committed two seconds after the last key press
      if (now / 1000L - this.lastKeyTime / 1000L == 2L && this.lastKeyChar != ' ' && playerName.length() < 5) {
         playerName = playerName + this.lastKeyChar;

         this.lastKeyCode = 999;
         this.lastKeyChar = ' ';
         this.lastKeyTime = System.currentTimeMillis();
         this.tapCount = 0;
      }

   }

	public final void showLevelResults(Graphics g) {
		if (frameCounter == 0) {
			// levelSeconds is shown as minutes and seconds, so playTime counts quarter-seconds. For
			// example, playTime 620 gives 155, shown as "2 : 35", with a time bonus of 400.
			levelSeconds = playTime / 4L;
			if (levelSeconds / 60L < 2L) {
				score += 500;
			} else if (levelSeconds / 60L < 3L) {
				score += 400;
			} else if (levelSeconds / 60L < 4L) {
				score += 300;
			} else if (levelSeconds / 60L < 5L) {
				score += 200;
			}
			if (livesUsed > 0) {
				score -= livesUsed * 100;
			}
			score += energy * 10;
		}
		drawText("Level Over", screenWidth / 2, screenHeight / 2 - 60, g, Graphics.TOP | Graphics.HCENTER, 1);
		if (levelSeconds % 60L > 9L) {
			drawText("Level Time      : " + levelSeconds / 60L + " : " + levelSeconds % 60L, 10, screenHeight / 2 - 30, g, Graphics.TOP | Graphics.LEFT, 1);
		} else {
			drawText("Level Time      : " + levelSeconds / 60L + " : 0" + levelSeconds % 60L, 10, screenHeight / 2 - 30, g, Graphics.TOP | Graphics.LEFT, 1);
		}
		drawText("Enemies Killed  : " + enemiesKilled, 10, screenHeight / 2 - 20, g, Graphics.TOP | Graphics.LEFT, 1);
		drawText("Items Collected : " + itemsCollected, 10, screenHeight / 2 - 10, g, Graphics.TOP | Graphics.LEFT, 1);
		drawText("Health Bonus    : " + energy * 10, 10, screenHeight / 2, g, Graphics.TOP | Graphics.LEFT, 1);
		drawText("Lives Used      : " + livesUsed, 10, screenHeight / 2 + 10, g, Graphics.TOP | Graphics.LEFT, 1);
		if (levelSeconds / 60L < 2L) {
			drawText("Time Bonus      : 500", 10, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
		} else if (levelSeconds / 60L < 3L) {
			drawText("Time Bonus      : 400", 10, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
		} else if (levelSeconds / 60L < 4L) {
			drawText("Time Bonus      : 300", 10, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
		} else if (levelSeconds / 60L < 5L) {
			drawText("Time Bonus      : 200", 10, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
		} else {
			drawText("Time Bonus      : 0", 10, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
		}
		drawText("Score           : " + score, 10, screenHeight / 2 + 30, g, Graphics.TOP | Graphics.LEFT, 1);
		if (frameCounter < 10) {
			++frameCounter;
		}
	}

	public final void drawHudIcons(Graphics g) {
		tileMap.drawSprite((short) (tileMap.viewX + 5), (short) (tileMap.viewY + 8), (byte) 53, (byte) 2, (byte) 0);
		if (attackType == 1) {
			tileMap.drawSprite((short) (tileMap.viewX + screenWidth / 2), (short) (tileMap.viewY + 8), (byte) 55, (byte) 2, (byte) 0);
		} else if (attackType == 2) {
			tileMap.drawSprite((short) (tileMap.viewX + screenWidth / 2), (short) (tileMap.viewY + 8), (byte) 54, (byte) 2, (byte) 0);
		}
	}

	public static final void loadMenuData() {
		if (attackType == 2) {
			weaponLines = null;
			weaponLines = new byte[41][5];
			midlet.gameScreen.loadTable("/st", weaponLines, null);
		} else if (attackType == 1) {
			weaponLines = null;
			weaponLines = new byte[31][33];
			midlet.gameScreen.loadTable("/nc", weaponLines, null);
		}
		if (infoLines == null) {
			infoLines = new String[]{"Continue ?", "Play Game", "Instructions", "High Scores", "Settings", "About", "Exit", "Buddha Temple", "The Docks", "China Town", "The Warehouse", "Showdown", " ", "Loading", "I must not fail Master!", "Level Over", "Do you want to Exit?", "Select", "Menu", "Yes", "No", "Sound On", "Sound Off", "Reset High Scores", "Name", "Score", "Next", "Press any Key", "Paused.", "Story", "Training"};
		} else {
			System.gc();
		}
	}

	/**
	 * Handles user input and key events.
	 */
	public final void keyPressed(int key) {
		// On these screens the fire key acts like the left soft key (-6).
		if (gameState == 4 || gameState == 77 || gameState == 7) {
			if (key == getKeyCode(FIRE)) {
				key = -6;
			}
		}

		if (gameState == 100 && frameCounter > 10 && key == getKeyCode(FIRE)) {
			clearCommands();
			frameCounter = 3;
			delayTimer = 12;
			addCommand(skipCommand);
			addCommand(blankCommandI);
		}
		byte i;
		switch (gameState) {
			case 0:
				if (actionState == 26 || actionState == -28 || actionState == -9 || actionState == -27 || (spriteFrame == 39 && energy <= 5)) {
					return;
				}
				if (key == -7) {
					clearCommands();
					gameState = 14;
					repaint();
					addCommand(selectCommand);
				} else if (key == KEY_NUM4 || key == -3 || key == LEFT) {
					if (actionState == 15 && facing == 0) {
						actionState = 15;
						facing = 4;
						heldKey = 0;
					} else if (actionState == 15 && facing == 4) {
						actionState = 16;
						heldKey = 0;
						animFrame = 0;
					}
					if (actionState != -5 && actionState != -1 && actionState != -3 && facing != 4 && actionState != -28 && actionState != -27 && actionState != 27 && actionState != 21) {
						facing = 4;
					}
					if (actionState == 0) {
						actionState = 1;
						animFrame = 0;
						animIndex = 0;
					}
				} else if (key == KEY_NUM6 || key == -4 || key == RIGHT) {
					if (actionState == 15 && facing == 4) {
						actionState = 15;
						facing = 0;
						heldKey = 0;
					} else if (actionState == 15 && facing == 0) {
						actionState = 16;
						animFrame = 0;
						heldKey = 0;
					}
					if (actionState != -5 && actionState != -3 && facing != 0 && actionState != -28 && actionState != 27 && actionState != 21 && actionState != -27) {
						facing = 0;
					}
					if (actionState == 0) {
						actionState = 1;
						animFrame = 0;
						animIndex = 0;
					}
				}
				heldKey = (byte) key;
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				try {
					frameCounter = (byte) (screenHeight / 2 - 15);
					System.gc();
					clearCommands();
					gameState = 4;
					soundPlayer.stopAll();
					return;
				} catch (Exception e) {
					return;
				}
			case 4:
				if (key == -6) {
					if (menuMode == 0) {
						switch (menuSelection) {
							case 1:
								clearCommands();
								savedGameFound = hasSavedGame();
								gameState = 19;
								addCommand(selectCommand);
								addCommand(menuCommand);
								break;
							case 2:
								gameState = 50;
								clearCommands();
								addCommand(cmdNext);
								addCommand(menuCommand);
								break;
							case 3:
								clearCommands();
								gameState = 9;
								frameCounter = 0;
								addCommand(cmdNext);
								addCommand(menuCommand);
								break;
							case 4:
								clearCommands();
								gameState = 10;
								addCommand(blankCommandI);
								addCommand(menuCommand);
								break;
							case 5:
								clearCommands();
								gameState = 11;
								addCommand(selectCommand);
								addCommand(menuCommand);
								break;
							case 6:
								clearCommands();
								gameState = 12;
								addCommand(cmdNext);
								addCommand(menuCommand);
								break;
							case 7:
								clearCommands();
								gameState = 13;
								addCommand(yesCommand);
								addCommand(noCommand);
								break;
						}
					}
					menuSelection = 1;
					frameCounter = 0;
					score = 0;
					itemsCollected = 0;
					livesUsed = 0;
					enemiesKilled = 0;
					totalScore = 0;
					soundPlayer.stopAll();
				}
				if (key == -1 || key == UP) {
					--menuSelection;
					if (menuSelection < 1 && menuMode == 0) {
						menuSelection = 7;
					}
					if (menuSelection < 1 && menuMode != 0) {
						menuSelection = 7;
					}
				}
				if (key == -2 || key == DOWN) {
					++menuSelection;
					if (menuSelection > 7 && menuMode == 0) {
						menuSelection = 1;
					}
					if (menuSelection > 7 && menuMode != 0) {
						menuSelection = 1;
						return;
					}
				}
				break;
			case 5:
				return;
			case 6:
				if (key == -6) {
					try {
						saveData((byte) 0);
						attackType = 0;
						weaponLines = null;
						levelMap = null;
						TileMap.tileData = null;
						crouchTimer = 2;
						clearCommands();
						addCommand(blankCommandH);
						addCommand(blankCommandI);
						gameState = 20;
						menuSelection = 1;
						enemies = null;
						levelMap = null;
						EnemyManager.enemies = null;
						LevelMap.platforms = null;
						LevelMap.sprites = null;
						loadData((byte) 1);
						energy = 100;
						loadMenuData();
						menuSelection = 1;
						return;
					} catch (Exception e) {
						return;
					}
				} else {
					if (key == -7) {
						try {
							saveData((byte) 0);
							attackType = 0;
							levelMap = null;
							TileMap.tileData = null;
							weaponLines = null;
							loadMenuData();
							totalScore += score;
							clearCommands();
							addCommand(selectCommand);
							gameState = 15;
							retryFlag = 0;
							return;
						} catch (Exception e) {
							return;
						}
					}
					break;
				}
			case 7:
				if (key == -6) {
					playTime = 0L;
					++stage;
					enemies = null;
					levelMap = null;
					EnemyManager.enemies = null;
					LevelMap.platforms = null;
					LevelMap.sprites = null;
					delayTimer = 0;
					if (stage - 1 == 1 && mode != 2) {
						mode = 2;
					} else {
						mode = 1;
					}
					// Stage 6 means all five stages are done. The run total goes into totalScore and
					// the final screen opens instead of another level.
					if (stage == 6) {
						gameState = 16;
						totalScore += score;
						clearCommands();
						addCommand(blankCommandH);
						addCommand(selectCommand);
						return;
					}
					clearCommands();
					addCommand(blankCommandH);
					addCommand(blankCommandI);
					gameState = 5;
					itemsCollected = 0;
					enemiesKilled = 0;
					energy = 100;
					livesUsed = 0;
					return;
				}
				break;
			case 8:
				if (key == -6) {
					clearCommands();
					addCommand(blankCommandH);
					addCommand(blankCommandI);
					switch (menuSelection) {
						case 1:
							stage = 1;
							break;
						case 2:
							stage = 2;
							break;
						case 3:
							stage = 3;
							break;
						case 4:
							stage = 4;
							break;
						case 5:
							stage = 5;
							break;
					}
					crouchTimer = 0;
					firstKey = 0;
					secondKey = 0;
					comboCount = 0;
					energy = 100;
					attackType = 0;
					ammo = 0;
					weaponLines = null;
					menuSelection = 1;
					System.gc();
					gameState = 5;
					delayTimer = 0;
					mode = 1;
					gameState = 5;
				}
				if (key == -7) {
					menuSelection = 1;
					gameState = 4;
					clearCommands();
				}
				// The highest selectable stage is highestStage capped at 5. Stepping down past it
				// wraps to 1.
				if (key == -2 || key == DOWN) {
					i = highestStage;
					if (highestStage == 6) {
						i = 5;
					}
					if (menuSelection >= i) {
						menuSelection = 1;
					} else if (menuSelection < highestStage) {
						++menuSelection;
					}
				}
				if (key != -1 && key != UP) {
					break;
				}
				--menuSelection;
				if (menuSelection < 1) {
					i = highestStage;
					if (highestStage == 6) {
						i = 5;
					}
					menuSelection = i;
					return;
				}
				break;
			case 10:
				if (key == -7) {
					menuSelection = 1;
					gameState = 4;
					return;
				}
				break;
			case 11:
				if (key == -7) {
					menuSelection = 1;
					gameState = 4;
				}
				if (key == -6) {
					if (menuSelection == 1) {
						if (soundOn == 1) {
							soundOn = 0;
						} else {
							soundOn = 1;
						}
					} else if (menuSelection == 2) {
						clearCommands();
						gameState = 78;
						addCommand(yesCommand);
						addCommand(noCommand);
					}
				}
				if (key == -1 || key == UP) {
					--menuSelection;
					if (menuSelection < 1) {
						menuSelection = 2;
					}
				}
				if (key != -2 && key != DOWN) {
					break;
				}
				++menuSelection;
				if (menuSelection > 2) {
					menuSelection = 1;
					return;
				}
				break;
			case 12:
				if (key == -7) {
					frameCounter = 0;
					menuSelection = 1;
					gameState = 4;
				}
				if (key == -6) {
					++frameCounter;
					return;
				}
				break;
			case 13:
				if (key == -6) {
					midlet.exit();
				}
				if (key == -7) {
					menuSelection = 1;
					gameState = 4;
					return;
				}
				break;
			case 14:
				if (key == -6) {
					switch (menuSelection) {
						case 1:
							menuMode = 0;
							menuSelection = 1;
							clearCommands();
							gameState = 0;
							// States 15 to 20 resume as 15 and every other state resumes as 0.
							// heldKey is cleared so a key held before the pause is not
							// replayed.
							if (actionState >= 15 && actionState <= 20) {
								actionState = 15;
							} else {
								actionState = 0;
							}
							heldKey = 0;
							addCommand(cmdPause);
							addCommand(blankCommandI);
							break;
						case 2:
							if (soundOn == 1) {
								soundOn = 0;
							} else {
								soundOn = 1;
							}
							break;
						case 3:
							clearCommands();
							gameState = 21;
							addCommand(yesCommand);
							addCommand(noCommand);
					}

					frameCounter = 0;
				}
				if (key == -1 || key == UP) {
					--menuSelection;
					if (menuSelection < 1) {
						menuSelection = 3;
					}
				}
				if (key != -2 && key != DOWN) {
					break;
				}
				++menuSelection;
				if (menuSelection > 3) {
					menuSelection = 1;
					return;
				}
				break;
			case 15:
				if (key == -6) {
					try {
						TileMap.tileData = null;
						levelMap = null;
						enemies = null;
						weaponLines = null;
						if (checkScoreRank() == 1) {
							playerName = "";
							gameState = 77;
							addCommand(cmdSave);
						} else {
							gameState = 4;
							clearCommands();
							addCommand(selectCommand);
							menuSelection = 1;
						}
						return;
					} catch (Exception e) {
						return;
					}
				}
				break;
			case 16:
				try {
					if (key == -6) {
						levelMap = null;
						enemies = null;
						TileMap.tileData = null;
						weaponLines = null;
						if (checkScoreRank() == 1) {
							playerName = "";
							gameState = 77;
							addCommand(cmdSave);
							addCommand(blankCommandH);
						} else {
							clearCommands();
							gameState = 4;
							addCommand(selectCommand);
							menuSelection = 1;
						}
						return;
					}
					break;
				} catch (Exception e) {
					return;
				}
			case 19:
				if (key == -6) {
					if (menuSelection == 1) {
						System.gc();
						TileMap.tileData = null;
						levelMap = null;
						enemies = null;
						crouchTimer = 2;
						frameCounter = 0;
						clearCommands();
						addCommand(blankCommandH);
						addCommand(blankCommandI);
						gameState = 20;
						enemies = null;
						levelMap = null;
						EnemyManager.enemies = null;
						LevelMap.platforms = null;
						LevelMap.sprites = null;
						loadData((byte) 1);
						energy = 100;
						if (stage == 5) {
							EnemyManager.pickupFlag = 1;
						}
						++livesUsed;
						loadMenuData();
						menuSelection = 1;
					} else if (menuSelection == 2) {
						menuSelection = 1;
						clearCommands();
						gameState = 8;
						addCommand(selectCommand);
						addCommand(menuCommand);
					} else if (menuSelection == 3) {
						menuSelection = 1;
						clearCommands();
						loadTiles();
						facing = 0;
						spriteFrame = 0;
						animFrame = 0;
						demoCounter = 0;
						trainingStep = 0;
						gameState = 101;
						addCommand(cmdNext);
						addCommand(menuCommand);
					}
				} else if (key == -7) {
					menuSelection = 1;
					clearCommands();
					gameState = 4;
					addCommand(selectCommand);
				}
				if (key == -1 || key == UP) {
					--menuSelection;
					i = savedGameFound == 0 ? (byte) 2 : 1;
					if (menuSelection < i) {
						menuSelection = 3;
					}
				}
				if (key != -2 && key != DOWN) {
					break;
				}
				++menuSelection;
				if (menuSelection > 3) {
					i = savedGameFound == 0 ? (byte) 2 : 1;
					menuSelection = i;
					return;
				}
				break;
			case 21:
				try {
					if (key == -6) {
						playTime = 0L;
						TileMap.tileData = null;
						EnemyManager.enemies = null;
						weaponLines = null;
						infoLines = null;
						loadMenuData();
						clearCommands();
						gameState = 4;
						addCommand(selectCommand);
						menuSelection = 1;
						return;
					}
					if (key == -7) {
						clearCommands();
						gameState = 14;
						addCommand(selectCommand);
						menuSelection = 1;
						return;
					}
					break;
				} catch (Exception e) {
					return;
				}
			default:
				break;
			case 50:
				if (key == -7) {
					frameCounter = 0;
					menuSelection = 1;
					gameState = 4;
				}
				if (key == -6) {
					addCommand(cmdNext);
					if (frameCounter < 2) {
						++frameCounter;
						return;
					}
				}
				break;
			case 77:
				if (key == KEY_STAR) {
					if (playerName.length() > 0) {
						if (playerName.length() < 5) {
							playerName = new String(playerName.substring(0, playerName.length() - 1));
						}
						tapCount = 0;
						return;
					}
					playerName = "";
					lastKeyChar = 32;
					return;
				}
				if (key == -6) {
					recordHighScore(playerName);
					gameState = 10;
					playerName = "";
					return;
				}
				if (key != KEY_NUM2 && key != KEY_NUM3 && key != KEY_NUM4 && key != KEY_NUM5 && key != KEY_NUM6 && key != KEY_NUM7 && key != KEY_NUM8 && key != KEY_NUM9) {
					break;
				}
				// Multi-tap letter entry on keys 2-9; keys 7 and 9 carry four letters.
				if (playerName.length() < 4) {
					if (lastKeyCode != key) {
						lastKeyCode = key;
						tapCount = 0;
					}
					if (key != KEY_NUM7 && key != KEY_NUM9) {
						// tapCount wraps before indexing, so keys with three letters cycle
						// through three and '7' and '9' cycle through four. Skipping the wrap
						// would index into the next key's letters or past 'Z'.
						if (tapCount > 2) {
							tapCount = 0;
						}
						if (key == KEY_NUM8) {
							// The multi-tap index is 3 * (digit - 2) + tapCount, shifted by one
							// on '8' and '9' because '7' carries four letters. For example, '8'
							// pressed once gives 3 * 6 + 0 + 1 = 19, which is 'T', and '9' pressed
							// four times reaches 3 * 7 + 3 + 1 = 25, which is 'Z'.
							lastKeyChar = alphabet.charAt(3 * (key - KEY_NUM2) + tapCount + 1);
						} else {
							lastKeyChar = alphabet.charAt(3 * (key - KEY_NUM2) + tapCount);
						}
					}
					if (key == KEY_NUM7 || key == KEY_NUM9) {
						if (tapCount > 3) {
							tapCount = 0;
						}
						if (key == KEY_NUM9) {
							lastKeyChar = alphabet.charAt(3 * (key - KEY_NUM2) + tapCount + 1);
						} else {
							lastKeyChar = alphabet.charAt(3 * (key - KEY_NUM2) + tapCount);
						}
					}
					// Pressing a different key restarts its letter cycle at the first letter.
					// Pressing the same key again advances tapCount, so the next press picks the
					// following letter.
					if (lastKeyCode != key && lastKeyCode != 999) {
						lastKeyCode = key;
						lastKeyTime = System.currentTimeMillis();
						tapCount = 0;
					} else {
						++tapCount;
						lastKeyTime = System.currentTimeMillis();
					}
				}
				return;
			case 78:
				if (key == -6) {
					resetHighScores();
					menuSelection = 1;
					gameState = 10;
					clearCommands();
					addCommand(menuCommand);
					addCommand(blankCommandH);
				} else if (key == -7) {
					clearCommands();
					gameState = 11;
					addCommand(selectCommand);
					addCommand(menuCommand);
				}
		}

	}

    /**
     * Resets the current action and key state when a key is released.
     */
    public final void keyReleased(int key) {
        if(gameState==0) {
            if(actionState==-6) {
                heldKey=0;
                actionState=-6;
                animFrame=0;
            }
            if(actionState==1) {
                heldKey=0;
                spriteFrame=0;
                actionState=0;
                animFrame=0;
                animIndex=0;
            }
            if(actionState==2) {
                spriteFrame=0;
                actionState=0;
                animFrame=0;
                animIndex=0;
                heldKey=0;
            }
            if(actionState==-4) {
                actionState=-6;
                heldKey=0;
            }
            if(actionState>=3&&actionState<=15)
                heldKey=0;
        }
    }

    public final void advanceWaterSlideFrames() {
        int dx;
        if(animFrame==0) spriteFrame=4;
        else if(animFrame==1) spriteFrame=3;
        else if(animFrame==2) spriteFrame=2;
        else {
            spriteFrame=0;
            animFrame=0;
            return;
        }
        if(isWallLeft((byte)0x63)==0) {
            dx=(1-(facing>>1));
            playerX=(short)(playerX+dx*2);
        }
        animFrame=(byte)(animFrame+1);
    }

    /**
     * Handles all NORMAL key input. Calls methods to help with
     * character animations and modifies certain gameplay variables
     * such as the Player location.
     */
    public final void updateInput() {
        try {
            // Key handling is skipped while gameState is 0x65, but the state switch below still
            // advances the current animation. The groups test in turn for key 2 or game action UP,
            // key 4 or LEFT, key 6 or RIGHT, and key 8 or DOWN. Each group also accepts one
            // negative raw code.
            if(heldKey!=0&&gameState!=0x65) {
                if(heldKey!=KEY_NUM2&&heldKey!=-0x01&&heldKey!=UP) {
                    if(heldKey!=KEY_NUM4&&heldKey!=-0x03&&heldKey!=LEFT) {
                        if(heldKey!=KEY_NUM6&&heldKey!=-0x04&&heldKey!=RIGHT) {
                            if(heldKey!=KEY_NUM8&&heldKey!=-0x02&&heldKey!=DOWN) {
                                if((heldKey==KEY_NUM5||heldKey==getKeyCode(FIRE))&&actionState!=-0x01&&actionState!=-0x02&&LevelMap.touching==0&&atSavePoint!=1) {
                                    if(actionState==0&&attackType==0) actionState=(byte)(0x03+(Math.abs(random.nextInt())%6));
                                    else if(actionState==0xF&&attackType==0) actionState=(byte)(0x11+(Math.abs(random.nextInt())&0x01));
                                    else if(actionState==0xF&&attackType==1) {
                                        animFrame=0;
                                        animIndex=0;
                                        actionState=0x14;
                                    } else if((actionState==0||actionState==9||actionState==0xA)&&attackType==1) {
                                        if(actionState==9) actionState=0xA;
                                        else if(actionState==0xA) actionState=0xB;
                                        else if(actionState==0) {
                                            animFrame=0;
                                            animIndex=0;
                                            actionState=0x9;
                                            heldKey=0;
                                        }
                                    } else if((actionState==0||actionState==0xC||actionState==0xD)&&attackType==2) {
                                        if(actionState==0xC) actionState=0xD;
                                        else if(actionState==0xD) actionState=0xE;
                                        else if(actionState==0) {
                                            animFrame=0;
                                            animIndex=0;
                                            actionState=0xC;
                                            heldKey=0;
                                        }
                                    }
                                    if(actionState==0xF&&attackType==2) {
                                        animFrame=0;
                                        animIndex=0;
                                        actionState=0x13;
                                    }
                                    if(actionState==0x1B) {
                                        animFrame=0;
                                        if(getTile((byte)0x00,(byte)0x10)==0xCF) {
                                            actionState=-0x1C;
                                        }
                                    }
                                } else if(heldKey==KEY_NUM3&&actionState==0) {
                                    animFrame=0;
                                    actionState=-0x1B;
                                    if(energy<=0) energy=0;
                                } else if(heldKey==KEY_NUM0) {
                                    // Key 0 drops a carried weapon: attackType, ammo and
                                    // weaponLines are reset together.
                                    if(attackType==1||attackType==2) {
                                        attackType=0;
                                        ammo=0;
                                        weaponLines=null;
                                    }
                                    heldKey=0;
                                } else if(heldKey==KEY_NUM1) {
                                    if(actionState==0&&comboCount!=0) {
                                        byte roll;
                                        // A combo charge is spent only when there is no wall on
                                        // the left, whatever the facing. Otherwise heldKey
                                        // stays set and the attempt repeats each tick while the
                                        // key is held.
                                        if(isWallLeft((byte)0x63)==0) {
                                            roll=(byte)(Math.abs(random.nextInt())&0x01);
                                            actionState=(roll==0)
                                            ? (byte)0x18
                                            : (byte)0x19;
                                            heldKey=0;
                                            animFrame=0;
                                            animIndex=0;
                                            attackType=0;
                                            weaponLines=null;
                                            ammo=0;
                                            loadMenuData();
                                            comboCount=(byte)(comboCount-1);
                                        }
                                    } else if(actionState==0) {
                                        animFrame=0;
                                        actionState=-0x09;
                                        heldKey=0;
                                    }
                                }
                            } else {
                                if(getTile((byte)0x00,(byte)0x10)==0xCF) {
                                    actionState=0x1B;
                                    heldKey=0;
                                    return;
                                }
                                if(LevelMap.onShuttle==1&&stage==0x04) {
                                    actionState=0xF;
                                    spriteFrame=0xF;
                                    animIndex=0;
                                    animFrame=0;
                                    heldKey=0;
                                    return;
                                }
                                if(getTile((byte)-8,(byte)0x0F)==0xEE&&getTile((byte)0x00,(byte)0x0F)==0xEF&&actionState!=-0x06&&actionState!=-0x03) {
                                    heldKey=0;
                                    actionState=-0x06;
                                    spriteFrame=0xC;
                                    playerY=(short)(playerY+24);
                                    if(getTile((byte)0x00,(byte)0x0F)==0xEF||getTile((byte)0x00,(byte)0x0F)==0xAF||(stage==0x04&&playerX+screenWidth/2>=0x60&&playerX+screenWidth/2<=0x6B&&playerY+0x36>=0xA1&&playerY+0x36<=0xAB)) {}
                                    else {
                                        actionState=0;
                                        animFrame=0;
                                        spriteFrame=0;
                                        heldKey=0;
                                    }
                                } else if(actionState==-0x06) {
                                    if(getTile((byte)0x00,(byte)0x0F)==0xAF||getTile((byte)0x00,(byte)0x0F)==0xED) {
                                        spriteFrame=0xC;
                                        playerY=(short)(playerY+8);
                                    } else {
                                        actionState=0;
                                        animFrame=0;
                                        spriteFrame=0;
                                        heldKey=0;
                                    }
                                } else if(actionState==0x15||actionState==-0x04||actionState==-0x03||actionState==-0x06||actionState==-0x05||actionState==-0x01||actionState==-0x02) {
                                    if(actionState==-0x05) {
                                        actionState=-0x03;
                                        animFrame=0;
                                    } else if(actionState==0xF&&cameraOffsetY<0x0F) cameraOffsetY=(byte)(cameraOffsetY+2);
                                } else {
                                    actionState=0xF;
                                    spriteFrame=0xF;
                                    animIndex=0;
                                    animFrame=0;
                                    heldKey=0;
                                }
                            }
                        } else {
                            if(actionState!=-0x05&&actionState!=-0x03&&actionState!=-0x1C&&actionState!=0x1B&&actionState!=-0x1B&&actionState!=0x15&&actionState!=-0x63) facing=0;
                            if(actionState==-0x06) {
                                actionState=-0x03;
                                animFrame=0;
                                animIndex=0;
                            }
                            if(isWallRight((byte)0x63)==1&&(actionState<0x11||actionState>0x15)&&actionState!=-0x01&&actionState!=-0x02&&actionState!=-0x05&&actionState!=-0x03&&actionState!=-0x04&&actionState!=-0x06&&actionState!=-0x63) {
                                if(actionState>=0x0F) {
                                    spriteFrame=0xF;
                                    animFrame=0;
                                    animIndex=0;
                                    heldKey=0;
                                } else {
                                    actionState=0;
                                    animFrame=0;
                                    spriteFrame=0;
                                    animIndex=0;
                                    heldKey=0;
                                }
                            } else if((actionState==-0x01||actionState==-0x02||actionState==-0x05)&&scanForward()==0&&facing==0) {
                                if(isHazardRight((byte)0x63)==0&&stage!=0x04) playerX=(short)(playerX+2);
                                else if(stage==0x04) {
                                    playerX=(short)(playerX+2);
                                }
                            }
                        }
                    } else {
                        if(actionState!=-0x05&&actionState!=-0x03&&actionState!=-0x1C&&actionState!=0x1B&&actionState!=-0x1B&&actionState!=0x15&&actionState!=-0x63) facing=4;
                        if(actionState==-0x06) {
                            actionState=-0x03;
                            animFrame=0;
                            animIndex=0;
                        }
                        if(isWallLeft((byte)0x63)==1&&(actionState<0x11||actionState>0x15)&&actionState!=-0x01&&actionState!=-0x02&&actionState!=-0x03&&actionState!=-0x05&&actionState!=-0x06&&actionState!=-0x63) {
                            if(actionState>=0x0F) {
                                spriteFrame=0xF;
                                animFrame=0;
                                animIndex=0;
                                heldKey=0;
                            } else {
                                actionState=0;
                                animFrame=0;
                                spriteFrame=0;
                                animIndex=0;
                                heldKey=0;
                            }
                        } else if((actionState==-0x01||actionState==-0x02||actionState==-0x05)&&scanForward()==0&&facing==4&&playerX>-0x34) {
                            if(isHazardLeft((byte)0x63)==0&&stage!=0x04) playerX=(short)(playerX-2);
                            else if(stage==0x04) {
                                playerX=(short)(playerX-2);
                            }
                        }
                    }
                } else {
                    // Pressing up during states 16..20 with something solid above cancels back to
                    // 15.
                    if((actionState>0x0F&&actionState<=0x14)&&isSolidAbove((byte)0x63)==1) {
                        animFrame=0;
                        actionState=0xF;
                    }
                    if(getTile((byte)0x00,(byte)0x10)==0xCF) {
                        actionState=0x1B;
                        heldKey=0;
                        return;
                    }
                    if(LevelMap.nearShuttle==1&&(stage==0x04||stage==0x05)) {
                        if(actionState==0xF||actionState==0xD||actionState==0xE) actionState=0;
                        else if(actionState!=-0x03) actionState=-0x01;
                        animIndex=0;
                        heldKey=0;
                        return;
                    }
                    if(actionState==-0x04) {
                        if((getTile((byte)-8,(byte)-15)==0xEE&&getTile((byte)0x00,(byte)-15)==0xEF)||(getTile((byte)-8,(byte)-15)==0x101&&getTile((byte)0x00,(byte)-15)==0xAF)) {
                            // advanceClimbFrames steps animFrame by 2, so these even frames match
                            // on every tick. The player rises 4 px per tick only while the key is
                            // still pending.
                            if((animFrame==0||animFrame==2||animFrame==4||animFrame==6)&&heldKey!=0) {
                                playerY=(short)(playerY-4);
                            }
                        } else {
                            actionState=-0x02;
                            animFrame=0;
                            animIndex=0;
                            heldKey=0;
                        }
                    } else if((getTile((byte)-8,(byte)0)==0xEE&&getTile((byte)0x00,(byte)0)==0xEF)||((getTile((byte)-8,(byte)0)==0x101&&getTile((byte)0x00,(byte)0)==0xAF)&&actionState!=-0x04&&actionState!=-0x03)) {
                        actionState=-0x04;
                        playerY=(short)(playerY-4);
                    } else if(actionState==0xF||actionState==0x10) {
                        if(isSolidAbove((byte)0x63)==0) {
                            actionState=0;
                            spriteFrame=0;
                        }
                        heldKey=0;
                    } else if(actionState!=-0x01&&actionState!=-0x02&&actionState!=-0x05&&actionState!=-0x03&&actionState!=-0x04&&actionState!=0x15&&actionState!=0xF) {
                        actionState=-0x01;
                        animFrame=0;
                        heldKey=0;
                    } else if(actionState==-0x05) {
                        actionState=-0x02;
                        animFrame=0;
                        animIndex=0;
                    }
                }
            }
            // Runs the per-tick handler for the current state. 17, 19 and 20 share
            // advanceCrouchAttackFrames, and unlisted states, including 0, fall through to
            // updateMovement().
            switch(actionState) {
                case 15: {
                    spriteFrame=0x0F;
                    animFrame=0;
                    break;
                }
                case 1: {
                    advanceWalkFrames();
                    break;
                }
                case 2: {
                    advanceRunFrames();
                    break;
                }
                case 16: {
                    advanceCrouchMoveFrames();
                    break;
                }
                case 9: {
                    advanceNunchakuSwingFrames();
                    break;
                }
                case 5: {
                    advanceSlideFrames();
                    break;
                }
                case 13: {
                    advanceStickSecondSwingFrames();
                    break;
                }
                case -1: {
                    updateJump();
                    break;
                }
                case -2: {
                    updateClimbUp();
                    break;
                }
                case -28: {
                    advanceSlideKickFrames();
                    break;
                }
                case -27: {
                    advanceFlyingKickFrames();
                    break;
                }
                case -4: {
                    advanceClimbFrames();
                    break;
                }
                case 6: {
                    playStepOne();
                    break;
                }
                case 7: {
                    playStepTwo();
                    break;
                }
                case 8: {
                    playAction();
                    break;
                }
                case -9: {
                    advanceSplitKickFrames();
                    break;
                }
                case 10: {
                    advanceNunchakuSecondSwingFrames();
                    break;
                }
                case 11: {
                    advanceNunchakuThirdSwingFrames();
                    break;
                }
                case 17: {
                    advanceCrouchAttackFrames();
                    break;
                }
                case 4: {
                    advanceKickFrames();
                    break;
                }
                case 14: {
                    advanceStickThirdSwingFrames();
                    break;
                }
                case 27: {
                    advanceWaterSlideFrames();
                    break;
                }
                case 21: {
                    advanceHitFrames();
                    break;
                }
                case 22: {
                    advanceKnockbackFrames();
                    break;
                }
                case 20: {
                    advanceCrouchAttackFrames();
                    break;
                }
                case -3: {
                    updateFall();
                    break;
                }
                case 19: {
                    advanceCrouchAttackFrames();
                    break;
                }
                default: {
                    updateMovement();
                    break;
                }
            }
            if(gameState==0) {
                byte j=0;
                byte i;
                if(isOnGround((byte)0x63)==1) {
                    // i is a byte, so this loop expects at most 127 platform rows. j counts rows
                    // passed without finding flag 1 in column 6. Reaching the array length means
                    // no such row exists.
                    for(i=0; i<LevelMap.platforms.length; i=(byte)(i+1)) {
                        if(LevelMap.platforms[i][6]!=1)
                            ;
                        else
                            break;
                        j=(byte)(j+1);
                    }
                    // Snaps Y down to a multiple of 8 and adds 3, for example 29 becomes 24+3 =
                    // 27. The arithmetic shift floors negative values too, so -5 becomes -8+3 =
                    // -5. The snap is skipped while any platform row has column 6 set to 1.
                    if(j==LevelMap.platforms.length)
                        playerY=(short)((playerY>>0x03<<0x03)+0x03);
                } else {
                    for(i=0; i<LevelMap.platforms.length; i=(byte)(i+1)) {
                        // While in states 15..20 and overlapping an active platform, the row is
                        // tagged with 9 in column 6. The overlap box starts 18 px left of the
                        // platform x and 5+|col5| px below its y, and is 34 by 10. A tag of 1 or 9
                        // stops the player from being switched to the falling state -3.
                        if(actionState>=0x0F&&actionState<=0x14&&LevelMap.platforms[i][0]==1&&LevelMap.platforms[i][3]==1&&levelMap.checkCollision((byte)0x00,(byte)0x0F,(byte)0x00,(byte)0x00,(short)(LevelMap.platforms[i][1]-0x12),(short)(LevelMap.platforms[i][2]+0x05+Math.abs(LevelMap.platforms[i][5])),(byte)0x22,(byte)0x0A)==1&&LevelMap.platforms[i][6]!=1) {
                            LevelMap.platforms[i][6]=9;
                        }
                        if(LevelMap.platforms[i][6]==1||LevelMap.platforms[i][6]==9)
                            break;
                        j=(byte)(j+1);
                    }
                    // Falling (-3) starts only when no platform carries the player and the player
                    // is not already in an airborne or special state.
                    if(j==LevelMap.platforms.length&&actionState!=-1&&actionState!=-2&&actionState!=-3&&actionState!=-4&&actionState!=-5&&actionState!=-6&&actionState!=23&&actionState!=-27&&actionState!=-9) {
                        actionState=-3;
                        animFrame=0;
                        animIndex=0;
                    }
                }
            }
            if(cameraOffsetY>0&&heldKey==0) {
                cameraOffsetY=(byte)(cameraOffsetY-2);
            }
            if(facing==0) {
                if(actionTimer<0) actionTimer=(byte)(actionTimer+3);
            } else if(facing==4) {
                if(actionTimer>0) actionTimer=(byte)(actionTimer-3);
            }
        } catch(Exception e) {
            // errors during an input step are ignored
        }
    }

    public final void advanceCrouchAttackFrames() {
        if(animFrame==2) {
            animFrame=0;
            spriteFrame=0xf;
            actionState=0xf;
            heldKey=0;
            return;
        } else if(animFrame==0) spriteFrame=0x21;
        else spriteFrame=0x20;
        animFrame=(byte)(animFrame+1);
    }

    public final void advanceClimbFrames() {
        if(animFrame>=0&&animFrame<2) {
            spriteFrame=0x30;
            facing=0;
        } else if(animFrame>=2&&animFrame<4) {
            spriteFrame=0x31;
            facing=4;
        } else if(animFrame>=4&&animFrame<6) {
            spriteFrame=0x30;
            facing=4;
        } else if(animFrame>=6&&animFrame<8) {
            spriteFrame=0x31;
            facing=0;
        }
        animFrame=(byte)(animFrame+2);
        if(animFrame>=8) animFrame=0;
        if(heldKey==0) {
            actionState=-6;
            animFrame=0;
        }
    }

    public final void advanceSplitKickFrames() {
        switch(animFrame) {
            case 0: {
                spriteFrame=0x9;
                break;
            }
            case 1:
            case 2: {
                spriteFrame=0xa;
                if(isSolidAbove((byte)0x63)==0) playerY=(short)(playerY-10);
                break;
            }
            case 3: {
                spriteFrame=0xe;
                if(isOnGround((byte)0x63)==0) playerY=(short)(playerY+8);
                break;
            }
            case 4: {
                if(isOnGround((byte)0x63)==1) {
                    spriteFrame=0x9;
                    actionState=0;
                    animFrame=0;
                    heldKey=0;
                    if(gameState==0x65) return;
                    break;
                }
                playerY=(short)(playerY+4);
                actionState=-3;
                animFrame=0;
                heldKey=0;
                break;
            }
        }
        animFrame=(byte)(animFrame+1);
    }

    /**
     * Flying kick arc: frame 1 rises 12 px, then frames 2, 4 and 5 sink 1, 3 and 8 px until ground
     * is found. Horizontal steps are 8, 8, 8, 8, 12, 1, 7 px while attackTimer is 0. From frame 9
     * on, the default branch lands or falls.
     */
    public final void advanceFlyingKickFrames() {
        int moved=0;
        switch(animFrame) {
            case 0: {
                spriteFrame=0x1b;
                if((gameState==0))
                    groundBelow=hasGroundBelow();
                break;
            }
            case 1: {
                spriteFrame=0x23;
                if(attackTimer==0) {
                    if(isWallLeft((byte)0x63)==0&&(playerX-8)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    }
                }
                playerY=(short)(playerY-12);
                break;
            }
            case 2: {
                if(attackType==2&&hasGroundBelow()==0) {
                    attackTimer=0;
                    actionState=-3;
                    animFrame=0;
                    heldKey=0;
                    return;
                }
                spriteFrame=0x24;
                if(attackTimer==0) {
                    if(isWallLeft((byte)0x63)==0&&(playerX-8)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    }
                }
                playerY++;
                if(isOnGround((byte)0x63)==1) {
                    animFrame=(byte)(animFrame+1);
                    return;
                }
                break;
            }
            case 3: {
                spriteFrame=0x24;
                if(attackTimer==0) {
                    if(isWallLeft((byte)0x63)==0&&(playerX-8)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    }
                }
                break;
            }
            case 4: {
                spriteFrame=0x24;
                if(attackTimer==0) {
                    if(isWallLeft((byte)0x63)==0&&(playerX-8)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*8);
                    }
                }
                if(isOnGround((byte)0x63)==1) {
                    animFrame=(byte)(animFrame+1);
                    return;
                }
                playerY=(short)(playerY+3);
                break;
            }
            case 5: {
                spriteFrame=0x24;
                if(attackTimer==0) {
                    if(isWallLeft((byte)0x63)==0&&(playerX-12)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*12);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*12);
                    }
                }
                if(isOnGround((byte)0x63)==1) {
                    animFrame=(byte)(animFrame+1);
                    return;
                }
                if(groundBelow==0) playerY=(short)(playerY+8);
                break;
            }
            case 6: {
                if(isOnGround((byte)0x63)==0) {
                    actionState=-3;
                    animFrame=0;
                    heldKey=0;
                    return;
                }
                spriteFrame=0x1d;
                if(attackTimer==0) {
                    if(isWallLeft((byte)0x63)==0&&(playerX-1)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*1);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*1);
                    }
                }
                break;
            }
            case 7: {
                spriteFrame=0x1e;
                if(attackTimer==0) {
                    if(isWallLeft((byte)0x63)==0&&(playerX-7)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*7);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*7);
                    }
                }
                break;
            }
            case 8: {
                spriteFrame=0x4;
                break;
            }
            default: {
                if(isOnGround((byte)0x63)==1||groundBelow==1) {
                    attackTimer=0;
                    groundBelow=0;
                    playerY=(short)((playerY>>0x03<<0x03)+0x03);
                    spriteFrame=0x0;
                    if(gameState==0) {
                        animFrame=0;
                        actionState=0x15;
                    } else {
                        actionState=0x0;
                        animFrame=-1;
                    }
                    heldKey=0;
                    break;
                }
                groundBelow=0;
                actionState=-3;
                animFrame=0;
                heldKey=0;
                break;
            }
        }
        animFrame=(byte)(animFrame+1);
    }
    public final void updateClimbUp()
    {
        switch(animFrame)
        {
        case 0:
            if(isSolidAbove((byte)99) == 0 && animFrame == 0)
                playerY -= 16;
            else
            if(isSolidAbove((byte)99) == 0 && animFrame >= 1)
                playerY -= 13;
            spriteFrame = (byte)(animFrame != 0 ? 10 : 45);
            break;

        case 1:
            spriteFrame = 10;
            if(isSolidAbove((byte)99) == 0 && animFrame <= 3)
                playerY -= 14;
            break;

        case 2:
        case 3:
            spriteFrame = 11;
            if(scanForward() == 0 && isWallLeft((byte)99) == 0 && facing == 4 && playerX - 8 > -52)
                playerX -= 3;
            if(scanForward() == 0 && facing == 0 && isWallRight((byte)99) == 0)
                playerX += 3;
            break;

        case 4:
            if(animFrame == 3)
                spriteFrame = 11;
            if(isOnGround((byte)99) == 0)
                playerY += 6;
            break;

        case 5:
            if(isOnGround((byte)99) == 1)
            {
                playerY = (short)((playerY >> 3 << 3) + 3);
                if(animFrame == 5)
                {
                    spriteFrame = 0;
                    actionState = 0;
                    animFrame = 0;
                    heldKey = 0;
                    break;
                }
                spriteFrame = 9;
                break;
            } else
            {
                actionState = -3;
                animFrame = 0;
                heldKey = 0;
            }
            break;
        }
        animFrame++;
        if(isOnGround((byte)99) == 1 && animFrame >= 4 && animFrame < 5)
            animFrame = 5;
        if(getTile((byte)16, (byte)-8) >= 202 && getTile((byte)16, (byte)-8) <= 207 && facing == 0 || getTile((byte)8, (byte)-8) >= 202 && getTile((byte)8, (byte)-8) <= 207 && facing == 0)
        {
            playerX = (short)((playerX >> 3 << 3) + 3);
            if(getTile((byte)8, (byte)-8) < 202 || getTile((byte)8, (byte)-8) > 207)
                playerX += 6;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            heldKey = 0;
        } else
        if(getTile((byte)-16, (byte)-8) >= 202 && getTile((byte)-16, (byte)-8) <= 207 && facing == 4 || getTile((byte)-8, (byte)-8) >= 202 && getTile((byte)-8, (byte)-8) <= 207 && facing == 4)
        {
            playerX = (short)((playerX >> 3 << 3) + 3);
            if(getTile((byte)-8, (byte)-8) < 202 || getTile((byte)-8, (byte)-8) > 207)
                playerX -= 6;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            heldKey = 0;
        }
        if(heldKey == KEY_NUM4 || heldKey == -3)
        {
            if(scanForward() == 0 && facing == 4 && isWallLeft((byte)99) == 0 && playerX - 8 > -52)
                playerX -= 8;
        } else
        if((heldKey == KEY_NUM6 || heldKey == -4) && scanForward() == 0 && isWallRight((byte)99) == 0 && facing == 0)
            playerX += 8;
        if(heldKey == KEY_NUM1)
        {
            if(isWallLeft((byte)99) == 0)
                spriteFrame = 14;
        } else
        if((heldKey == KEY_NUM5 || heldKey == getKeyCode(FIRE)) && isWallLeft((byte)99) == 0)
            spriteFrame = 13;
    }

    public final void updateJump()
    {
        switch(animFrame)
        {
        case 0:
            spriteFrame = 9;
            break;

        case 1:
        case 2:
            spriteFrame = 10;
            if(isSolidAbove((byte)99) == 0)
                playerY -= 11;
            byte wallHit;
            if((wallHit = facing != 0 ? isWallLeft((byte)99) : isWallRight((byte)99)) == 0 && playerX > -53)
                playerX += (1 - (facing >> 1)) * 8;
            break;

        case 3:
            spriteFrame = 11;
            if((wallHit = facing != 0 ? isWallLeft((byte)99) : isWallRight((byte)99)) == 0 && playerX > -53)
                playerX += (1 - (facing >> 1)) * 4;
            break;

        case 4:
        case 5:
            if(animFrame == 4)
            {
                spriteFrame = 11;
                if(gameState == 101 || heldKey == KEY_NUM5 || heldKey == getKeyCode(FIRE))
                {
                    spriteFrame = 13;
                    heldKey = 0;
                    playerY += 2;
                }
            }
            if(isOnGround((byte)99) == 0)
                playerY += 4;
            if((wallHit = facing != 0 ? isWallLeft((byte)99) : isWallRight((byte)99)) == 0 && playerX > -53)
                playerX += (1 - (facing >> 1)) * 4;

        case 6:
        case 7:
            spriteFrame = 11;
            if(isOnGround((byte)99) == 0)
                playerY += 4;
            if((wallHit = facing != 0 ? isWallLeft((byte)99) : isWallRight((byte)99)) == 0 && playerX > -53)
                playerX += (1 - (facing >> 1)) * 4;
            break;

        default:
            if(isOnGround((byte)99) == 1)
            {
                spriteFrame = 9;
                actionState = 0;
                animFrame = 0;
                heldKey = 0;
                // Returning here skips the grab and steering checks below when gameState is 101.
                if(gameState == 101)
                    return;
                break;
            }
            playerY += 4;
            actionState = -3;
            animFrame = 0;
            heldKey = 0;
            break;
        }
        animFrame++;
        if(isOnGround((byte)99) == 1 && animFrame >= 3)
        {
            if(animFrame < 7)
                animFrame = 7;
            heldKey = 0;
        }
        // On stages 4 and 5, being on or near the shuttle block skips the tile-grab checks.
        if((LevelMap.nearShuttle == 1 || LevelMap.onShuttle == 1) && (stage == 4 || stage == 5))
            return;
        short tile2 = getTile((byte)8, (byte)-8);
        short tile3 = getTile((byte)-8, (byte)-8);
        if(tile2 >= 202 && tile2 <= 207 && facing == 0)
        {
            findTargetTileUp();
            if(foundTile[0] != -1)
                playerX += foundTile[0] >= 0 ? foundTile[0] - 2 : foundTile[0] + 2;
            if(foundTile[1] == -11 || foundTile[1] == -14)
                playerY -= 2;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            heldKey = 0;
        } else
        if(tile3 >= 202 && tile3 <= 207 && facing == 4)
        {
            findTargetTileDown();
            playerX += foundTile[0] + 2;
            if(foundTile[1] == -8 && stage != 5)
                playerY++;
            else
            if(foundTile[1] == -8 && stage == 5)
                playerY += 2;
            else
                playerY -= 2;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            heldKey = 0;
        } else
        {
            short tile5 = getTile((byte)-8, (byte)0);
            short tile1 = getTile((byte)0, (byte)0);
            if(tile5 == 257 && tile1 == 175 || tile5 == 237 && tile1 == 175)
            {
                playerY -= 4;
                actionState = -6;
                animFrame = 0;
                spriteFrame = 48;
                heldKey = 0;
                animIndex = 0;
            }
        }
        if(heldKey == KEY_NUM4 || heldKey == -3 || heldKey == LEFT)
        {
            if(scanForward() == 0 && isWallLeft((byte)99) == 0 && facing == 4 && playerX - 8 > -53)
                playerX -= 3;
        } else
        if((heldKey == KEY_NUM6 || heldKey == -4 || heldKey == RIGHT) && scanForward() == 0 && isWallRight((byte)99) == 0 && facing == 0)
            playerX += 3;
        if((heldKey == KEY_NUM5 || heldKey == getKeyCode(FIRE)) && (isWallLeft((byte)99) == 0 && facing == 4 || isWallRight((byte)99) == 0 && facing == 0))
            spriteFrame = 13;
    }

    public final void findTargetTileUp()
    {
        short tile;
        for(byte dy = -16; dy < 16; dy++)
        {
            for(byte dx = -16; dx < 16; dx++)
            {
                if((tile = getTile(dx, dy)) < 200 || tile > 207)
                    continue;
                foundTile[0] = (short)dx;
                foundTile[1] = (short)dy;
                return;
            }

        }

    }

    public final void findTargetTileDown()
    {
        short tile;
        for(byte dy = -16; dy < 16; dy = (byte)(dy + 4))
        {
            for(byte dx = 16; dx > -16; dx--)
            {
                if((tile = getTile(dx, dy)) < 200 || tile > 207)
                    continue;
                foundTile[0] = (short)dx;
                foundTile[1] = (short)dy;
                return;
            }

        }

    }

    public final void updateFall()
    {
        // attackTimer is cleared on every call while the fall runs.
        attackTimer = 0;
        byte blocked;
        switch(animFrame)
        {
        case 0:
            animFrame++;
            if((blocked = scanForward()) == 0 && facing == 0)
            {
                if(isWallRight((byte)99) == 0)
                    playerX += 8;
            } else
            if(blocked == 0 && facing == 4 && playerX > -52 && isWallLeft((byte)99) == 0)
                playerX -= 8;
            break;

        case 1:
            spriteFrame = 11;
            animFrame++;
            break;

        case 2:
            // While airborne, frame 2 never advances and fallTicks counts the frames spent
            // falling; above 10 the alternate sprites are used.
            if(isOnGround((byte)99) == 1)
            {
                spriteFrame = (byte)(fallTicks <= 10 ? 11 : 39);
                animFrame = 4;
            } else
            {
                spriteFrame = (byte)(fallTicks <= 10 ? 11 : 38);
                playerY += 6;
                fallTicks++;
            }
            break;

        case 3:
        case 4:
            animFrame++;
            if(animFrame < 4)
                if(isOnGround((byte)99) == 1)
                    spriteFrame = (byte)(fallTicks <= 10 ? 11 : 39);
                else
                    spriteFrame = (byte)(fallTicks <= 10 ? 9 : 40);
            break;

        default:
            // A fall that lasted more than 12 frames costs 5 energy when it ends.
            if(fallTicks > 12)
                energy -= 5;
            fallTicks = 0;
            spriteFrame = 0;
            actionState = 0;
            heldKey = 0;
            animFrame = 0;
            return;
        }
        if((LevelMap.nearShuttle == 1 || LevelMap.onShuttle == 1) && (stage == 4 || stage == 5))
            return;
        short tile1 = getTile((byte)8, (byte)0);
        short tile3 = getTile((byte)8, (byte)-4);
        if(tile1 >= 202 && tile1 <= 207 && tile3 >= 202 && tile3 <= 207 && animFrame <= 2 && facing == 0 && fallTicks < 10)
        {
            findTargetTileUp();
            if(foundTile[0] != -1)
                playerX += foundTile[0] >= 0 ? foundTile[0] - 2 : foundTile[0] + 2;
            if(stage == 4 && playerX + screenWidth / 2 >= 700 && playerX + screenWidth / 2 < 750 && playerY + 54 > 80 && playerY + 54 < 110)
                playerY += 4;
            else
            if(stage != 2)
            {
                if(foundTile[1] == -9)
                    playerY += 4;
                else
                    playerY += 6;
            } else
            if(foundTile[1] == -6)
                playerY += 6;
            fallTicks = 0;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            heldKey = 0;
        }
    }

    public final byte hasGroundBelow()
    {
        if(standingOnObject)
            return 1;
        for(byte i = 0; i < LevelMap.platforms.length; i++)
            if(LevelMap.platforms[i][6] == 1 || LevelMap.platforms[i][6] == 9)
                return 1;

        for(byte dy = 29; dy > 0; dy--)
        {
            short tile;
            if((tile = getTile((byte)0, dy)) >= 192 && tile <= 264)
                return 1;
        }

        return 0;
    }

    public final byte scanForward()
    {
        for(byte dy = 15; dy > -15; dy -= 4)
        {
            short tile;
            if(facing == 4)
            {
                for(byte dx = -8; dx < 0; dx += 2)
                {
                    if((tile = getTile(dx, dy)) == 257 || tile == 237)
                        return 0;
                    if(tile >= 192 && tile <= 264)
                        return 1;
                }

                continue;
            }
            for(byte dx = 8; dx > 0; dx -= 2)
            {
                if((tile = getTile(dx, dy)) == 257 || tile == 237)
                    return 0;
                if(tile >= 192 && tile <= 264)
                    return 1;
            }

        }

        return 0;
    }

    public final byte isOnPlatform()
    {
        for(byte i = 0; i < LevelMap.platforms.length; i++)
            if(LevelMap.platforms[i][6] == 1)
                return 1;

        return 0;
    }

    public final byte isOnGround(byte mode)
    {
        byte i = 0;
        short tile = getTile((byte)0, (byte)17);
        // With gameState 0, standingOnObject or any platform whose field 6 is 1 or 9 counts as
        // standing on ground, but stage 5 on the shuttle block never does.
        if(gameState == 0)
        {
            if(stage == 5 && LevelMap.onShuttle == 1)
                return 0;
            if(standingOnObject)
                return 1;
            for(; i < LevelMap.platforms.length; i++)
                if(LevelMap.platforms[i][6] == 1 || LevelMap.platforms[i][6] == 9)
                    return 1;

        }
        if(tile >= 192 && tile <= 264 && tile != 237 && tile != 257)
            return 1;
        else
            return 0;
    }

    public final byte isSolidAbove(byte mode)
    {
        short tile;
        if(((tile = getTile((byte)0, (byte)(actionState < 15 || actionState > 20 ? -18 : -15))) == 256 || tile == 238 || tile == 239 || tile == 258) && (LevelMap.nearShuttle == 1 || LevelMap.onShuttle == 1) && (stage == 4 || stage == 5))
            return 1;
        if(stage == 3 && tile == 143)
            return 0;
        if(tile >= 192 && tile <= 236 || tile == 259 || tile == 298 || tile == 166 || tile == 143 || tile == 258 || tile == 261)
            return 1;
        else
            return 0;
    }

    public final byte isWallLeft(byte mode)
    {
        short tile;
        // blockedLeft forces a blocked result before any tile is read.
        if(blockedLeft)
            return 1;
        int bottom = -15;
        for(byte dy = 12; dy > bottom;)
        {
            byte dx = -8;
            if(mode == 99)
            {
                bottom = actionState != 16 ? -15 : -6;
                if(attackType == 0)
                    dx = -12;
                else
                if(attackType == 1)
                {
                    if(stage == 4 && playerX + screenWidth / 2 >= 86 && playerX + screenWidth / 2 <= 130 && playerY + 54 == 137)
                        dx = -8;
                    else
                        dx = -18;
                } else
                if(attackType == 2)
                    dx = -18;
                if(actionState == -27)
                    dx = -18;
            }
            for(; dx < 0; dx += 8)
            {
                if((tile = getTile(dx, dy)) == 257 || tile == 175 || tile == 237)
                    return 0;
                if(tile >= 227 && tile <= 230)
                    return 1;
                if(tile >= 192 && tile <= 236 || tile >= 258 && tile <= 264)
                    return 1;
            }

            dy -= 8;
        }

        return 0;
    }

    public final byte isHazardLeft(byte mode)
    {
        int bottom = -15;
        for(byte dy = 12; dy > bottom;)
        {
            byte dx = -8;
            if(mode == 99)
            {
                bottom = actionState != 16 ? -15 : -6;
                if(attackType == 0)
                    dx = -12;
                else
                if(attackType == 1)
                    dx = -16;
                else
                if(attackType == 2)
                    dx = -20;
            }
            for(; dx < 0; dx += 8)
            {
                short tile;
                if((tile = getTile(dx, dy)) >= 227 && tile <= 230)
                    return 1;
            }

            dy -= 8;
        }

        return 0;
    }

    public final byte isHazardRight(byte mode)
    {
        int bottom = -15;
        for(byte dy = 12; dy > bottom;)
        {
            byte dx = 8;
            if(mode == 99)
            {
                bottom = actionState != 16 ? -15 : -6;
                if(attackType == 0)
                    dx = 12;
                else
                if(attackType == 1)
                    dx = 18;
                else
                if(attackType == 2)
                    dx = 20;
                if(actionState == -27 || actionState == -1 || actionState == -3)
                    dx = 22;
            }
            for(; dx > 0; dx -= 8)
            {
                short tile;
                if((tile = getTile(dx, dy)) >= 227 && tile <= 230)
                    return 1;
            }

            dy -= 8;
        }

        return 0;
    }

    public final byte isWallRight(byte mode)
    {
        short tile;
        int bottom = -15;
        // blockedRight forces a blocked result before any tile is read.
        if(blockedRight)
            return 1;
        for(byte dy = 12; dy > bottom;)
        {
            byte dx = 8;
            if(mode == 99)
            {
                bottom = actionState != 16 ? -15 : -6;
                if(attackType == 0)
                    dx = 12;
                else
                if(attackType == 1)
                {
                    if(stage == 4 && playerX + screenWidth / 2 >= 90 && playerX + screenWidth / 2 <= 130 && playerY + 54 == 137)
                        dx = 12;
                    else
                        dx = 16;
                } else
                if(attackType == 2)
                    if(stage == 5 || stage == 1)
                        dx = 16;
                    else
                        dx = 18;
                if(actionState == -27)
                    dx = 20;
            }
            for(; dx > 0; dx -= 8)
            {
                if((tile = getTile(dx, dy)) == 257 || tile == 175 || tile == 237)
                    return 0;
                if(tile >= 227 && tile <= 230)
                    return 1;
                if(tile >= 192 && tile <= 236 || tile >= 258 && tile <= 264)
                    return 1;
            }

            dy -= 8;
        }

        return 0;
    }

    // Tile id at the given offset from the player; past the end of the map the game state
    // changes and, when allowed, the Yes/No commands are offered.
    public final short getTile(byte dx, byte dy)
    {
        if(tileMap.mapWidth * tileMap.mapHeight > (playerY + dy + 54) / TileMap.tileSize * tileMap.mapWidth + (playerX + dx + screenWidth / 2) / TileMap.tileSize)
            return (short)(TileMap.tileData[(playerY + dy + 54) / TileMap.tileSize * tileMap.mapWidth + (playerX + dx + screenWidth / 2) / TileMap.tileSize] & 
                0x7fff);
        // Past the end of the map this returns -1, which lies below every solid range the probes
        // test, so callers treat it as open. As a side effect it sets gameState to 7 when
        // actionState is 16 and to 6 otherwise, and in state 6 offers Yes/No only while retryFlag
        // is 0.
        gameState = (byte)(actionState == 16 ? 7 : 6);
        if(gameState == 6 && retryFlag == 0)
        {
            clearCommands();
            addCommand(yesCommand);
            addCommand(noCommand);
        }
        return -1;
    }

    // Draws text with a 4x6 bitmap font laid out 13 glyphs per row; anchor TOP | HCENTER centres
    // it on x.
    public final void drawText(String text, int x, int y, Graphics g, int anchor, int style)
    {
        int length = text.length();
        // Odd lengths move 2 px further so the text is still centred: "ABC" shifts 3 / 2 * 4 + 2 =
        // 6, half of 12.
        if(anchor == (Graphics.TOP | Graphics.HCENTER))
            if(length % 2 == 0)
                x -= length / 2 * 4;
            else
                x = x - length / 2 * 4 - 2;
        char chars[] = text.toCharArray();
        for(int i = 0; i < length; i++)
        {
            char ch;
            if((ch = Character.toUpperCase(chars[i])) == '\u2019')
                ch = '\'';
            if(ch < ' ')
                continue;
            g.setClip(x + i * 4, y, 4, 6);
            if(style == 1)
                g.drawImage(fontImage, x + i * 4 - (ch - 32) % 13 * 4, y - (ch - 32) / 13 * 6, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(fontUnselected, x + i * 4 - (ch - 32) % 13 * 4, y - (ch - 32) / 13 * 6, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void paintStageSelect(Graphics gr) {
        if (frameCounter > 0) {
            frameCounter -= 3;
            gr.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);
        } else {
            gr.drawImage(titleImage, screenWidth / 2, frameCounter, Graphics.TOP | Graphics.HCENTER);
            for (int i = 7; i < 13; i++)
                if (menuSelection + 6 == i)
                    drawText(infoLines[i], screenWidth / 2, 40 + (i - 7) * 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
                else
                    drawText(infoLines[i], screenWidth / 2, 40 + (i - 7) * 10, gr, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    /**
     * Same title slide as paintStageSelect. The Select command is added only after the slide ends;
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

    public static final byte rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 > x2 && x2 + w2 > x1 && y1 + h1 > y2 && y2 + h2 > y1) return 1;
        return 0;
    }

    public final void paintWeaponAndHud(Graphics gr) {
        int sx, sy, ex, ey;
        if (facing == 0) sx = playerX + screenWidth / 2 - 18 - tileMap.viewX;
        else sx = playerX + screenWidth / 2 + 18 - tileMap.viewX;
        sy = playerY + 54 - 18 - tileMap.viewY;
        // Start and end share one origin. Each weaponLines row holds a frame id in [0], then groups
        // of four offsets (x1, y1, x2, y2) for one line.
        ex = sx;
        ey = sy;
        if (attackType == 2) {
            gr.setColor(0xaf, 0x87, 0x00);
            gr.setStrokeStyle(Graphics.SOLID);
            for (byte i = 0; i < weaponLines.length; i++) {
                if (weaponLines[i][0] == spriteFrame) {
                    if (facing == 0) gr.drawLine(sx + weaponLines[i][1], sy + weaponLines[i][2], ex + weaponLines[i][3], ey + weaponLines[i][4]);
                    else gr.drawLine(sx - weaponLines[i][1], sy + weaponLines[i][2], ex - weaponLines[i][3], ey + weaponLines[i][4]);
                }
            }
        } else if (attackType == 1) {
            gr.setStrokeStyle(Graphics.SOLID);
            for (byte i = 0; i < weaponLines.length; i++) {
                if (weaponLines[i][0] == spriteFrame) {
                    if (facing == 0) {
                        gr.setColor(0xb1, 0x89, 0x02);
                        gr.drawLine(sx + weaponLines[i][1], sy + weaponLines[i][2], ex + weaponLines[i][3], ey + weaponLines[i][4]);
                        gr.drawLine(sx + weaponLines[i][13], sy + weaponLines[i][14], ex + weaponLines[i][15], ey + weaponLines[i][16]);
                        gr.setColor(0x7d, 0x61, 0x00);
                        gr.drawLine(sx + weaponLines[i][5], sy + weaponLines[i][6], ex + weaponLines[i][7], ey + weaponLines[i][8]);
                        gr.drawLine(sx + weaponLines[i][17], sy + weaponLines[i][18], ex + weaponLines[i][19], ey + weaponLines[i][20]);
                        gr.setColor(0x00, 0x00, 0x00);
                        gr.drawLine(sx + weaponLines[i][9], sy + weaponLines[i][10], ex + weaponLines[i][11], ey + weaponLines[i][12]);
                        if (weaponLines[i].length > 32) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx + weaponLines[i][21], sy + weaponLines[i][22], ex + weaponLines[i][23], ey + weaponLines[i][24]);
                            gr.drawLine(sx + weaponLines[i][25], sy + weaponLines[i][26], ex + weaponLines[i][27], ey + weaponLines[i][28]);
                            gr.drawLine(sx + weaponLines[i][29], sy + weaponLines[i][30], ex + weaponLines[i][31], ey + weaponLines[i][32]);
                        } else if (weaponLines[i].length > 28) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx + weaponLines[i][21], sy + weaponLines[i][22], ex + weaponLines[i][23], ey + weaponLines[i][24]);
                            gr.drawLine(sx + weaponLines[i][25], sy + weaponLines[i][26], ex + weaponLines[i][27], ey + weaponLines[i][28]);
                        }
                    } else {
                        gr.setColor(0xb1, 0x89, 0x02);
                        gr.drawLine(sx - weaponLines[i][1], sy + weaponLines[i][2], ex - weaponLines[i][3], ey + weaponLines[i][4]);
                        gr.drawLine(sx - weaponLines[i][13], sy + weaponLines[i][14], ex - weaponLines[i][15], ey + weaponLines[i][16]);
                        gr.setColor(0x7d, 0x61, 0x00);
                        gr.drawLine(sx - weaponLines[i][5], sy + weaponLines[i][6], ex - weaponLines[i][7], ey + weaponLines[i][8]);
                        gr.drawLine(sx - weaponLines[i][17], sy + weaponLines[i][18], ex - weaponLines[i][19], ey + weaponLines[i][20]);
                        gr.setColor(0x00, 0x00, 0x00);
                        gr.drawLine(sx - weaponLines[i][9], sy + weaponLines[i][10], ex - weaponLines[i][11], ey + weaponLines[i][12]);
                        if (weaponLines[i].length > 32) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx - weaponLines[i][21], sy + weaponLines[i][22], ex - weaponLines[i][23], ey + weaponLines[i][24]);
                            gr.drawLine(sx - weaponLines[i][25], sy + weaponLines[i][26], ex - weaponLines[i][27], ey + weaponLines[i][28]);
                            gr.drawLine(sx - weaponLines[i][29], sy + weaponLines[i][30], ex - weaponLines[i][31], ey + weaponLines[i][32]);
                        } else if (weaponLines[i].length > 28) {
                            gr.setColor(0xb1, 0x89, 0x02);
                            gr.drawLine(sx - weaponLines[i][21], sy + weaponLines[i][22], ex - weaponLines[i][23], ey + weaponLines[i][24]);
                            gr.drawLine(sx - weaponLines[i][25], sy + weaponLines[i][26], ex - weaponLines[i][27], ey + weaponLines[i][28]);
                        }
                    }
                }
            }
        }
        gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
        if (comboCount != 0) drawText("Combo : " + comboCount, 12, screenHeight - 10, gr, Graphics.TOP | Graphics.LEFT, 1);
        drawText("Score : " + score, screenWidth - 40, screenHeight - 10, gr, Graphics.TOP | Graphics.HCENTER, 1);
        for (byte i = 0; i < LevelMap.sprites.length; i++)
            if (LevelMap.sprites[i][0] == 3 && LevelMap.sprites[i][3] == 1) {
                // The ladder message stays up while ladderMessageTime is below 25. It rises by 2
                // per paint, so it lasts about 13 paints.
                if (levelMap.ladderMessageTime < 25) {
                    gr.drawImage(hudImage, 0, 120, Graphics.TOP | Graphics.LEFT);
                    drawText("Ladder Activated.", screenWidth / 2, screenHeight - 15, gr, Graphics.TOP | Graphics.HCENTER, 1);
                    levelMap.ladderMessageTime += 2;
                }
                gr.setColor(0xff, 0xcc, 0x00);
                gr.fillArc(screenWidth - 27 + 12, 8, 14, 14, 360, 360);
                gr.setColor(0, 0, 0);
                gr.fillArc(screenWidth - 26 + 12, 9, 12, 12, 360, 360);
                gr.setColor(0xff, 0xff, 0xff);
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
                frameCounter++;
                if (frameCounter > 10) frameCounter = 0;
            }

        gr.setColor(0xff, 0xff, 0xff);
        gr.drawRect(15, 9, 21, 4);
        gr.setColor(0, 0, 0);
        gr.fillRect(16, 10, 20, 3);
        gr.setColor(0xff, 0, 0);
        gr.fillRect(16, 10, energy / 5, 3);
        if (attackType == 1 || attackType == 2) {
            gr.setColor(0xff, 0xff, 0xff);
            gr.drawRect(75, 9, 13, 4);
            gr.setColor(0, 0, 0);
            gr.fillRect(76, 10, 12, 3);
            gr.setColor(0xff, 0, 0);
            gr.fillRect(76, 10, ammo * 6, 3);
        }
        if (firstKey != 0) {
            if (firstKey == 1) gr.setColor(0xbd, 0, 0x18);
            else if (firstKey == 2) gr.setColor(0xbd, 0xc0, 0x00);
            else if (firstKey == 3) gr.setColor(0x14, 0x68, 0xb2);
            else if (firstKey == 4) gr.setColor(0x17, 0xa8, 0x2f);
            gr.drawRect(100, 10, 8, 8);
            gr.drawLine(102, 15, 105, 12);
            gr.fillRect(104, 12, 2, 2);
        }
        if (secondKey != 0) {
            if (secondKey == 1) gr.setColor(0xbd, 0, 0x18);
            else if (secondKey == 2) gr.setColor(0xbd, 0xc0, 0x00);
            else if (secondKey == 3) gr.setColor(0x14, 0x68, 0xb2);
            else if (secondKey == 4) gr.setColor(0x17, 0xa8, 0x2f);
            gr.drawRect(109, 10, 8, 8);
            gr.drawLine(111, 15, 114, 12);
            gr.fillRect(113, 12, 2, 2);
        }
    }

    /**
     * The TileMap is built and reset only on the first call and then kept; initialized is cleared
     * every time. frameCounter rises by 10 on the first call and by 8 on later ones.
     */
    public final void initGame() {
        if (tileMap == null) {
            tileMap = new TileMap((short) 128, (short) 120);
            frameCounter++;
            tileMap.createBuffer();
            tileMap.offsetX = 18;
            tileMap.offsetY = 17;
            frameCounter++;
        }
        tileMap.initialized = 0;
        frameCounter++;
        loadData((byte) 0);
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
        soundPlayer = new SoundPlayer();
    }

    public final void loadLevelText() {
        try {
            String levelPath;
            // in mode 2 some stages reuse the text file of an earlier stage
            if (mode == 2 && stage == 2) {
                levelPath = "/l1" + mode;
            } else if (mode == 2 && (stage - 1) == 5 || stage == 5) {
                int lvl = stage;
                if (stage == 6) lvl = stage - 1;
                levelPath = "/l" + (byte) lvl + mode;
            } else levelPath = "/l" + stage + mode;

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
     * and clears animFrame and animIndex. Any frame above 4 restarts at 0.
     */
    public final void advanceWalkFrames() {
        if (spriteFrame > 4) {
            spriteFrame = 0;
        } else if (spriteFrame >= 0 && spriteFrame < 4) {
            spriteFrame++;
        } else {
            spriteFrame = 5;
            actionState = 2;
            animFrame = 0;
            animIndex = 0;
        }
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
     * as advanceWalkFrames.
     */
    public final void advanceRunFrames() {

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
     * and heldKey without changing the frame.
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    public final void playAction() {
        switch (animFrame) {
            case 0:
                break;
            case 1:
                if (facing == 0 && isWallRight((byte) 99) == 0) {
                    playerX += 4;
                } else if (facing != 0 && isWallLeft((byte) 99) == 0 && playerX > -52) {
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
                heldKey = 0;
                return;
        }
        animFrame++;
        byte blocked = (facing == 0) ? isWallRight((byte) 99) : isWallLeft((byte) 99);
        if (blocked == 0 && spriteFrame == 25 && playerX > -52) {
            playerX += (1 - (facing >> 1)) * 2;
        } else if (blocked == 0 && spriteFrame == 29 && playerX > -52) {
            playerX += (1 - (facing >> 1)) * 2;
        } else if (blocked == 0 && spriteFrame == 31 && playerX > -52) {
            playerX += (1 - (facing >> 1)) * 4;
        }
    }

    /**
     * Each advance*Frames method maps animFrame to a sprite, one step per call. Any frame past the
     * table clears animFrame, actionState and heldKey, ending the move.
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
                break;
            default:
                animFrame = 0;
                actionState = 0;
                heldKey = 0;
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceNunchakuSwingFrames() {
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceNunchakuSecondSwingFrames() {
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    /**
     * The first 14 calls repeat the second swing; three more poses follow, for 20 calls in all.
     */
    public final void advanceNunchakuThirdSwingFrames() {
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceStickSecondSwingFrames() {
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceStickThirdSwingFrames() {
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceCrouchMoveFrames() {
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
                // Unlike the other moves, this one ends in actionState 15 rather than 0.
                actionState = 15;
                heldKey = 0;
                return;
        }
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
                heldKey = 0;
                return;
        }
        animFrame++;
    }

    public final void advanceSlideKickFrames() {
        switch (animFrame) {
            case 0:
                spriteFrame = 20;
                break;
            case 1:
            case 2:
                spriteFrame = 13;
                // Frames 1 and 2 probe the tile at x 0 when gameState is 0, else at
                // -screenWidth/2 + 8 (a 176 px screen gives -80). While that tile is 207, the
                // player slides 8 px per call.
                if (getTile(gameState == 0 ? (byte) 0 : (byte) (-screenWidth / 2 + 8), (byte) 16) == 207) {
                    playerX += (1 - (facing >> 1)) * 8;
                    break;
                }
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
                fallTicks = 0;
                heldKey = 0;
                spriteFrame = 0;
                actionState = 0;
                // In gameState 101 the player also goes back to the start (0, 42) and the
                // demoCounter restarts.
                if (gameState == 101) {
                    playerX = 0;
                    playerY = 42;
                    demoCounter = 0;
                    return;
                }
                break;
        }
        if (animFrame != 2 && animFrame != 3) {
            animFrame++;
        }
    }

    public final void loadTable(String path, byte[][] byteRows, short[][] shortRows) {
        short value16 = 0;
        byte value8 = 0;
        byte i = 0;
        byte row = 0;
        byte[] buf;
        if (shortRows != null) {
            buf = new byte[2];
        } else {
            buf = new byte[1];
        }
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            byte n;
            while ((n = (byte) stream.read(buf, 0, buf.length)) != -1) {
                if (shortRows != null) {
                    value16 = (short) (buf[0] << 8 | buf[1] & 255);
                } else {
                    value8 = buf[0];
                }
                // -9999 (short data) or -120 (byte data) ends the current row
                if (value16 != -9999 && value8 != -120) {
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

    public final void advanceKnockbackFrames() {
        if (knockbackTicks < 2) {
            spriteFrame = 37;
            knockbackTicks++;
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
        knockbackTicks = 0;
        actionState = 0;
    }

    /**
     * Runs in states 5 and 20 from the game loop. In state 5 the stage intro (state 100) plays
     * first, on the /cuts map; once delayTimer has passed 400 the stage itself is loaded. State 20
     * resumes the stage that loadData restored from the save slot.
     */
    public final void startLevel() {
        if (gameState == 5 && delayTimer < 400) {
            // The intros play on the /cuts map, which loadTiles reads into a free array.
            TileMap.tileData = null;
            loadTiles();
            tileMap.initialized = 0;
            frameCounter = 0;
            delayTimer = 0;
            gameState = 100;
            return;
        }
        try {
            // The map uses the /cuts format: log2 width, log2 height, then the tiles as shorts.
            TileMap.tileData = null;
            tileMap.tileset = null;
            System.gc();
            tileMap.tileset = Image.createImage("/til" + stage);
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/map" + stage));
            mapWidthShift = (byte) stream.readUnsignedByte();
            tileMap.mapWidth = (short) (1 << mapWidthShift);
            tileMap.mapHeight = (short) (1 << stream.readUnsignedByte());
            TileMap.tileData = new short[(tileMap.mapWidth * tileMap.mapHeight)];
            for (int i = 0; i < TileMap.tileData.length; i++) {
                TileMap.tileData[i] = stream.readShort();
            }
            stream.close();
            levelMap = new LevelMap(random);
            enemies = new EnemyManager();
            if (gameState == 5) {
                levelMap.loadTables();
                enemies.loadLevel();
                // The player's feet stand at playerX + screenWidth / 2, playerY + 54.
                switch (stage) {
                    case 1:
                        playerX = -40;
                        playerY = 131;
                        break;
                    case 2:
                        playerX = -40;
                        playerY = 91;
                        break;
                    case 3:
                        playerX = -40;
                        playerY = 171;
                        break;
                    case 4:
                        playerX = -20;
                        playerY = 75;
                        break;
                    case 5:
                        playerX = -40;
                        playerY = 179;
                        break;
                }
                facing = 0;
                actionState = 0;
                spriteFrame = 0;
                animFrame = 0;
                standingOnObject = true;
                // Keys open the gates of the stage they were found in.
                firstKey = 0;
                secondKey = 0;
                if (stage > highestStage) {
                    highestStage = stage;
                }
                saveData((byte) 0);
                saveData((byte) 1);
            } else {
                LevelMap.restoreTiles();
            }
            tileMap.initialized = 0;
            delayTimer = 0;
            heldKey = 0;
            clearCommands();
            gameState = 0;
            addCommand(cmdPause);
            addCommand(blankCommandI);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the player while a pickup runs (actionState 26), with the picked item rising above.
     * After six frames the player is back to standing, or crouching for a weapon.
     */
    public final void drawPlayer() {
        tileMap.drawSprite((short) (playerX + screenWidth / 2), (short) (playerY + 54), spriteFrame, (byte) 0, facing);
        tileMap.drawSprite((short) (playerX + screenWidth / 2), (short) (playerY + 14 - animFrame * 3), (byte) (pickupType == 1 ? 53 : pickupType == 2 ? 52 : attackType == 2 ? 54 : 55), (byte) 2, (byte) 0);
        ++animFrame;
        if (animFrame > 5) {
            animFrame = 0;
            actionState = (byte) (spriteFrame == 15 ? 15 : 0);
        }
    }

    /**
     * Loads the sprite images, each of 0, 3 and 5 followed by its mirror, and the frame table
     * (/frm: per frame a part count, then per part srcX, srcY, dstX, dstY, width, height).
     */
    public final void loadResources() {
        try {
            if (tileMap.spriteImages == null) {
                tileMap.spriteImages = new Image[7];
                for (byte i = 0; i < 7; i++) {
                    if (i == 1 || i == 4 || i == 6) {
                        Image image = tileMap.spriteImages[i - 1];
                        tileMap.spriteImages[i] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
                    } else {
                        tileMap.spriteImages[i] = Image.createImage("/spr" + i);
                    }
                }
            }
            if (TileMap.spriteFrames == null) {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/frm"));
                TileMap.spriteFrames = new short[112][][];
                for (byte i = 0; i < 112; i++) {
                    TileMap.spriteFrames[i] = new short[stream.readByte()][6];
                    for (byte j = 0; j < TileMap.spriteFrames[i].length; j++) {
                        for (byte k = 0; k < 6; k++) {
                            TileMap.spriteFrames[i][j][k] = stream.readByte();
                        }
                    }
                }
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    public final void loadTiles() {
        try {
            tileMap.tileset = null;
            tileMap.tileset = Image.createImage("/til16");
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/cuts"));
            mapWidthShift = (byte) stream.readUnsignedByte();
            tileMap.mapWidth = (short) (1 << mapWidthShift);
            tileMap.mapHeight = (short) (1 << stream.readUnsignedByte());
            if (TileMap.tileData == null) {
                TileMap.tileData = new short[(tileMap.mapWidth * tileMap.mapHeight)];
            }
            for (int i = 0; i < TileMap.tileData.length; i++) {
                TileMap.tileData[i] = stream.readShort();
            }
            playerX = 0;
            playerY = 42;
            actionState = 0;
            tileMap.viewX = 0;
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void paintTutorial(Graphics graphics) {
        tileMap.graphics = graphics;
        tileMap.draw(((short) (0 + actionTimer)), ((short) (42 + cameraOffsetY)));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(hudImage, 0, 78, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudImage, 0, 102, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudImage, 0, 124, Graphics.TOP | Graphics.LEFT);
        if (trainingStepChanged == 1) {
            trainingStepChanged = 0;
            animFrame = 0;
            spriteFrame = 0;
        }
        switch (trainingStep) {
            case 0:
                // Cells 1793 to 1802 are the ten water tiles under the demo. The first step swaps
                // them for tile 192 and repaints them: 72 px from x 8, as repaintRegion draws the
                // end column too.
                if (TileMap.tileData[1793] == 207) {
                    for (int i = 0; i < 10; i++) {
                        TileMap.tileData[1793 + i] = 192;
                    }
                    tileMap.repaintRegion((short) 8, (short) 113, (short) 72, (short) 8);
                }
                trainingStep = (byte) (trainingStep + 1);
                animFrame = 0;
                break;
            case 1:
                // Each time the previous move finishes (animFrame back at 0), the next demo
                // starts. demoCounter 0 to 5 plays actionState 3 to 8 in turn, then wraps.
                if (animFrame == 0 && demoCounter < 6) {
                    actionState = (byte) (3 + demoCounter);
                    playerX = 0;
                    playerY = 42;
                    if (demoCounter == 5) {
                        demoCounter = 0;
                    } else {
                        demoCounter = (byte) (demoCounter + 1);
                    }
                }
                drawText("Press 5/D-Pad to attack.\t\t", 2, 80, graphics, Graphics.TOP | Graphics.LEFT, 1);
                break;
            case 2:
                if (animFrame == 0 && demoCounter < 3) {
                    playerX = 0;
                    playerY = 42;
                    actionState = (byte) (18 + demoCounter);
                    if (demoCounter == 2) {
                        demoCounter = 0;
                    } else {
                        demoCounter = (byte) (demoCounter + 1);
                    }
                }
                drawText("press 8/down to crouch", 2, 80, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("press 5/D-Pad to attack ", 2, 90, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("when crouched.", 2, 100, graphics, Graphics.TOP | Graphics.LEFT, 1);
                break;
            case 3:
                if (animFrame == 0) {
                    playerX = 0;
                    playerY = 42;
                    actionState = -27;
                }
                drawText("press 3 for flying kick.", 2, 80, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("It will consume ", 2, 90, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("some of your health.", 2, 100, graphics, Graphics.TOP | Graphics.LEFT, 1);
                break;
            case 4:
                if (animFrame == 0) {
                    playerX = 0;
                    playerY = 42;
                    actionState = -1;
                }
                if (animFrame >= 3 && animFrame <= 5) {
                    spriteFrame = 13;
                }
                drawText("press 2/up to jump.", 2, 80, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("when in the air,", 2, 90, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("press 5/D-Pad to kick.", 2, 100, graphics, Graphics.TOP | Graphics.LEFT, 1);
                animFrame++;
                break;
            case 5:
                if (animFrame == 0) {
                    playerX = 0;
                    playerY = 42;
                    actionState = -9;
                }
                drawText("press 1 for a split", 2, 80, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("kick. if you have picked ", 2, 90, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("up a combo pressing 1 ", 2, 100, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("will perform the combo.", 2, 110, graphics, Graphics.TOP | Graphics.LEFT, 1);
                break;
            case 6:
                // put the water tiles back under the player for the slide-kick demo
                if (TileMap.tileData[1793] != 207) {
                    for (int i = 0; i < 10; i++) {
                        TileMap.tileData[1793 + i] = 207;
                    }
                    tileMap.repaintRegion((short) 8, (short) 113, (short) 72, (short) 8);
                }
                // demoCounter rises on every paint. At 1 the demo enters state 27, and once
                // demoCounter is past 3 it switches to -28.
                if (demoCounter == 1) {
                    actionState = 27;
                }
                demoCounter = (byte) (demoCounter + 1);
                if (actionState == 27 && demoCounter > 3) {
                    actionState = -28;
                }
                short tile = getTile((byte) -32, (byte) 16);
                if (actionState != -28 || animFrame <= 1 || tile != 207) {
                    if (actionState == -28 && tile != 207) {
                        actionState = 0;
                        playerX = 0;
                        playerY = 42;
                        demoCounter = 0;
                        break;
                    }
                } else {
                    tileMap.drawSprite((short) (playerX + 20 + 12), (short) (playerY + 54 + 4), (byte) 62, (byte) 2, (byte) 0);
                    break;
                }
                drawText("when on water, press 5/D-Pad ", 2, 80, graphics, Graphics.TOP | Graphics.LEFT, 1);
                drawText("to perform a slide kick.", 2, 90, graphics, Graphics.TOP | Graphics.LEFT, 1);
                break;
            default:
                break;
        }
        tileMap.drawSprite((short) (playerX + 20), (short) (playerY + 54), spriteFrame, (byte) 0, facing);
    }

    // Plays one frame of a stage intro: loading bar, title card, scripted scene and dialogue lines.
    public final void drawScene(Graphics graphics) {
        try {
            if (delayTimer == 0) {
                this.clearCommands();
                graphics.setColor(255, 255, 255);
                this.drawText("Loading...", screenWidth / 2, screenHeight / 2, graphics, Graphics.TOP | Graphics.HCENTER, 1);
                if (frameCounter < 41) {
                    ++frameCounter;
                }
                graphics.setColor(255, 255, 0);
                graphics.drawRect(40, 80, 42, 5);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(41, 81, frameCounter, 4);
                this.loadLevelText();
                actionTimer = 1;
                cameraOffsetY = 0;
                cameraOffset = 66;
                playerY = 30;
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
                    if (stage == 1 && mode == 2 || stage == 5 && mode == 1) {
                        delayTimer = 12;
                    } else {
                        graphics.setColor(255, 255, 255);
                        this.drawText("*" + infoLines[stage + 6] + "*", screenWidth / 2, 5, graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        for (byte lineIndex = 0; lineIndex < this.dialogLines[0].length; ++lineIndex) {
                            this.drawText(this.dialogLines[0][lineIndex], screenWidth / 2, screenHeight / 2 - 30 - 15 + 10 * lineIndex, graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                    }
                } else {
                    this.drawText("Loading...", screenWidth / 2, screenHeight / 2, graphics, Graphics.TOP | Graphics.HCENTER, 1);
                    if (frameCounter < 41) {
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
                if ((stage != 1 || mode != 2) && (stage == 1 && mode == 1 || stage == 5 || stage == 6)) {
                    if (stage == 1) {
                        tileMap.draw((short)0, playerY);
                    } else if (stage == 5 && mode == 1) {
                        tileMap.draw((short)384, playerY);
                    } else {
                        tileMap.draw((short)640, playerY);
                    }
                    this.updateMovement();
                    tileMap.drawSprite((short)(playerX + cameraShift), (short)(playerY + cameraOffset), spriteFrame, (byte)0, facing);
                    if (stage == 1 && mode == 1 && delayTimer < 103) {
                        if (delayTimer > 45 && delayTimer < 48) {
                            tileMap.drawSprite((short)122, (short)(playerY + cameraOffset), (byte)111, (byte)0, (byte)0);
                        }
                        if (delayTimer >= 48) {
                            tileMap.drawSprite((short)120, (short)(playerY + cameraOffset), (byte)111, (byte)0, (byte)0);
                        }
                    }
                    // Clips to the bottom 56 rows and tiles hudImage at 24-px steps (88, 112, 136)
                    // to clear the text panel.
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 136, Graphics.TOP | Graphics.LEFT);
                }
                if (stage == 1 && mode == 1) {
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 136, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(210, 123, 78);
                    if (delayTimer < 12) {
                        graphics.fillRect(35, 38, 2, 45);
                    } else if (delayTimer < 53 && delayTimer > 10) {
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
                        } else if (delayTimer < 47) {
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
                            tileMap.drawSprite((short)119, (short)(playerY + cameraOffset), (byte)108, (byte)0, (byte)0);
                        } else if (delayTimer > 105) {
                            tileMap.drawSprite((short)119, (short)(playerY + cameraOffset), (byte)109, (byte)0, (byte)0);
                        }
                        if (delayTimer < 110 && delayTimer >= 105) {
                            actionState = 2;
                            this.advanceRunFrames();
                            cameraShift = (short)(cameraShift + 4);
                        } else if (delayTimer >= 110) {
                            if (delayTimer > 110 && delayTimer < 118) {
                                actionState = 0;
                                animIndex = 0;
                            } else {
                                actionState = 2;
                                this.advanceRunFrames();
                                cameraShift = (short)(cameraShift + 4);
                            }
                        }
                    }
                    if (delayTimer >= 142) {
                        delayTimer = 401;
                    }
                } else if (stage - 1 == 1 && mode == 2) {
                    tileMap.draw((short)128, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 136, Graphics.TOP | Graphics.LEFT);
                    tileMap.drawSprite((short)(128 + screenWidth / 2), (short)(playerY + cameraOffset), (byte)110, (byte)2, (byte)0);
                    if (delayTimer >= 127) {
                        delayTimer = 401;
                    }
                } else if (stage == 2) {
                    tileMap.draw((short)256, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 136, Graphics.TOP | Graphics.LEFT);
                    tileMap.drawSprite((short)290, (short)(cameraOffset + 32), (byte)88, (byte)5, (byte)0);
                    tileMap.drawSprite((short)350, (short)(cameraOffset + 32), (byte)63, (byte)3, (byte)1);
                    tileMap.drawSprite((short)(412 - delayTimer), (short)56, (byte)59, (byte)2, (byte)0);
                    if (delayTimer >= 235) {
                        delayTimer = 401;
                    }
                } else if (stage == 3) {
                    tileMap.draw((short)512, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 136, Graphics.TOP | Graphics.LEFT);
                    tileMap.drawSprite((short)585, (short)95, (byte)63, (byte)3, (byte)4);
                    if (delayTimer < 115) {
                        tileMap.drawSprite((short)530, (short)95, (byte)84, (byte)5, (byte)0);
                    } else {
                        if (delayTimer % 3 == 0) {
                            cameraOffset = (short)(cameraOffset - 3);
                            if (animFrame < 87) {
                                animFrame = (byte)(animFrame + 1);
                            } else {
                                animFrame = 84;
                            }
                        }
                        tileMap.drawSprite(cameraOffset, (short)95, animFrame, (byte)5, (byte)4);
                    }
                    if (delayTimer >= 175) {
                        delayTimer = 401;
                    }
                } else if (stage == 4) {
                    tileMap.draw((short)384, playerY);
                    graphics.setClip(0, 88, 128, 56);
                    graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImage, 0, 136, Graphics.TOP | Graphics.LEFT);
                    tileMap.drawSprite((short)422, (short)95, (byte)20, (byte)0, facing);
                    tileMap.drawSprite((short)431, (short)95, (byte)68, (byte)3, (byte)0);
                    if (delayTimer >= 120) {
                        delayTimer = 401;
                    }
                } else if (stage == 5 && mode == 1) {
                    if (delayTimer < 57) {
                        tileMap.drawSprite((short)460, (short)95, (byte)63, (byte)3, (byte)0);
                        tileMap.drawSprite((short)495, (short)95, (byte)84, (byte)5, (byte)4);
                        cameraOffset = 460;
                        animFrame = 63;
                    } else if (delayTimer < 128) {
                        if (delayTimer % 3 == 0) {
                            cameraOffset = (short)(cameraOffset + 3);
                            if (animFrame < 67) {
                                animFrame = (byte)(animFrame + 1);
                            } else {
                                animFrame = 64;
                            }
                        }
                        tileMap.drawSprite(cameraOffset, (short)95, animFrame, (byte)3, (byte)0);
                        tileMap.drawSprite((short)(cameraOffset + 35), (short)95, (byte)(animFrame + 20), (byte)5, (byte)0);
                    } else if (delayTimer < 158) {
                        cameraOffset = 66;
                        actionState = 2;
                        this.advanceRunFrames();
                        cameraShift = (short)(cameraShift + 4);
                    } else {
                        tileMap.drawSprite((short)(playerX + cameraShift), (short)95, spriteFrame, (byte)0, (byte)0);
                        actionState = 2;
                        this.advanceRunFrames();
                        cameraShift = (short)(cameraShift + 4);
                    }
                    if (delayTimer >= 158) {
                        delayTimer = 401;
                    }
                } else if (stage - 1 == 5 && mode == 2) {
                    if (delayTimer < 5) {
                        tileMap.drawSprite((short)720, (short)90, (byte)60, (byte)2, (byte)0);
                    } else if (delayTimer < 10) {
                        tileMap.drawSprite((short)720, (short)90, (byte)60, (byte)2, (byte)0);
                        tileMap.drawSprite((short)720, (short)74, (byte)60, (byte)2, (byte)0);
                        delayTimer = 10;
                    } else if (delayTimer < 15) {
                        tileMap.drawSprite((short)720, (short)70, (byte)61, (byte)2, (byte)0);
                        tileMap.drawSprite((short)720, (short)74, (byte)61, (byte)2, (byte)0);
                        tileMap.drawSprite((short)670, (short)90, (byte)61, (byte)2, (byte)0);
                    } else if (delayTimer < 20) {
                        tileMap.drawSprite((short)670, (short)70, (byte)61, (byte)2, (byte)0);
                        tileMap.drawSprite((short)670, (short)74, (byte)61, (byte)2, (byte)0);
                    } else if (delayTimer < 25) {
                        tileMap.drawSprite((short)670, (short)70, (byte)61, (byte)2, (byte)0);
                        tileMap.drawSprite((short)670, (short)74, (byte)61, (byte)2, (byte)0);
                    } else if (delayTimer < 120) {
                        animIndex = 0;
                        spriteFrame = 0;
                        actionState = 0;
                    } else {
                        actionState = 2;
                        this.advanceRunFrames();
                        this.updateMovement();
                        actionState = 2;
                        this.advanceRunFrames();
                        cameraShift = (short)(cameraShift + 6);
                    }
                    if (delayTimer >= 190) {
                        delayTimer = 401;
                    }
                }
                if (this.dialogLines[actionTimer][0] != null) {
                    if (stage == 1 && mode == 1) {
                        if (delayTimer > Integer.parseInt(this.dialogLines[actionTimer][1]) / 2 && delayTimer < Integer.parseInt(this.dialogLines[actionTimer][2]) / 2) {
                            if ((delayTimer - Integer.parseInt(this.dialogLines[actionTimer][1]) / 2 % 5) % 5 == 0 && this.dialogLines[actionTimer].length > frameCounter + 3) {
                                ++frameCounter;
                            }
                            cameraOffsetY = 1;
                            for (byte lineIndex = frameCounter; lineIndex < (frameCounter + 3 < this.dialogLines[actionTimer].length ? frameCounter + 3 : this.dialogLines[actionTimer].length); ++lineIndex) {
                                if (this.dialogLines[actionTimer][lineIndex] == null) continue;
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setColor(255, 255, 255);
                                this.drawText(this.dialogLines[actionTimer][lineIndex], 3, 107 + 10 * (lineIndex - frameCounter), graphics, Graphics.TOP | Graphics.LEFT, 1);
                            }
                            graphics.setClip(0, 88, 128, 8);
                            graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                            if (this.dialogLines[actionTimer][0].startsWith("Bruce")) {
                                this.drawText("Bruce Lee :", 3, 95, graphics, Graphics.TOP | Graphics.LEFT, 1);
                            } else {
                                this.drawText(this.dialogLines[actionTimer][0], 3, 95, graphics, Graphics.TOP | Graphics.LEFT, 1);
                            }
                        } else if (cameraOffsetY == 1) {
                            cameraOffsetY = 0;
                            frameCounter = 3;
                            if (actionTimer < this.dialogLines.length - 1) {
                                ++actionTimer;
                            }
                        }
                    } else if (delayTimer > Integer.parseInt(this.dialogLines[actionTimer][1]) && delayTimer < Integer.parseInt(this.dialogLines[actionTimer][2])) {
                        if (frameCounter == 41) {
                            frameCounter = 3;
                        }
                        if ((delayTimer - Integer.parseInt(this.dialogLines[actionTimer][1]) % 5) % 5 == 0 && this.dialogLines[actionTimer].length > frameCounter + 3) {
                            ++frameCounter;
                        }
                        cameraOffsetY = 1;
                        for (byte lineIndex = frameCounter; lineIndex < (frameCounter + 3 < this.dialogLines[actionTimer].length ? frameCounter + 3 : this.dialogLines[actionTimer].length); ++lineIndex) {
                            if (this.dialogLines[actionTimer][lineIndex] == null) continue;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(255, 255, 255);
                            this.drawText(this.dialogLines[actionTimer][lineIndex], 3, 107 + 10 * (lineIndex - frameCounter), graphics, Graphics.TOP | Graphics.LEFT, 1);
                        }
                        graphics.setClip(0, 88, 128, 8);
                        graphics.drawImage(hudImage, 0, 88, Graphics.TOP | Graphics.LEFT);
                        if (this.dialogLines[actionTimer][0].startsWith("Bruce")) {
                            this.drawText("Bruce Lee :", 3, 95, graphics, Graphics.TOP | Graphics.LEFT, 1);
                        } else {
                            this.drawText(this.dialogLines[actionTimer][0], 3, 95, graphics, Graphics.TOP | Graphics.LEFT, 1);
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
            if (delayTimer != 10 && delayTimer < 400) {
                ++delayTimer;
                return;
            }
            if (delayTimer < 400) {
                return;
            }
            this.clearCommands();
            this.addCommand(blankCommandH);
            this.addCommand(blankCommandI);
            if (stage != 6) {
                gameState = 5;
                frameCounter = 0;
                actionState = 0;
                if (mode == 2 && stage == 2) {
                    mode = 1;
                    delayTimer = 0;
                }
                this.dialogLines = null;
                return;
            }
            // After stage 6, play returns to stage 1 mode 1 and score is added into totalScore.
            stage = 1;
            mode = 1;
            gameState = 16;
            totalScore = (short)(totalScore + score);
            this.clearCommands();
            this.addCommand(selectCommand);
        }
        catch (Exception exception) {
            return;
        }
    }
}
