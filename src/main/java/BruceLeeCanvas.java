/*
 * Runs a side-scrolling fighting game on a full-screen canvas whose gameState field selects the
 * current screen, from loading and menus through play, pause, level results and training. A thread
 * started in the constructor calls updateGame about every 105 ms while gameState is 0 and paused
 * is 0, then repaints and waits for paint, so player logic and drawing alternate on that loop
 * while the key callbacks change the same static fields. keyPressed stores heldKey and switches
 * screens; updateGame turns heldKey into a playerState and dispatches to advanceFrame or a
 * movement method, and all of them test the tile map through tileAt and its wall and ground
 * helpers. During play paint also drives objects and items, runs updateFighters for the fighting
 * enemies and draws the HUD. loadRecord and saveRecord move the profile and a game slot through
 * record stores in one fixed field order that both methods must keep identical.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the drawing surface and as the Runnable of the loop thread. Almost every field is
 * static, so state survives screen changes and is shared by paint, the loop and the key callbacks;
 * helpers such as tileAt, checkGround and hitsPlayer read these fields rather than taking the
 * player's position as arguments.
 */
public class BruceLeeCanvas extends FullCanvas implements Runnable
{

    /**
     * Set from the constructor; used to load sound resources and to call exitGame and
     * showNameForm.
     */
    public static GameMIDlet midlet;

    /**
     * Tile and sprite renderer, created once in initAssets; loadLevel replaces its tileData,
     * palettes and tileMap for each stage, and the paths that leave a level null them and call
     * release.
     */
    public static TileMap renderer;
    /**
     * Per-stage objects and items: levelData.enemies rows have seven shorts and hold objects such
     * as platforms, switches, trolleys and doors, while the fighting enemies live in the separate
     * static enemies array.
     */
    public static EnemyManager levelData;

    /**
     * Screen size captured once at construction. Player and camera coordinates are offsets from
     * the screen centre, so map positions add screenWidth / 2 to x and screenHeight / 2 + 30 to y.
     */
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Sum of the scores of finished runs; score is added to it when a game ends, and addHighScore
     * compares it with the table.
     */
    public static short totalScore;
    /**
     * Score of the current run; level-end bonuses, penalties and kill points are applied to it,
     * and it is shown in the HUD.
     */
    public static short score;
    /**
     * Per-level statistics shown on the level-over screen and stored in the game slot; cleared
     * when a main-menu option is chosen and after a level is completed.
     */
    public static byte enemiesKilled;
    public static byte itemsCollected;
    /**
     * Incremented each time loadLevel resumes a stage from the slot, that is after each continue,
     * and charged 100 points per life at level end.
     */
    public static byte livesUsed;
    /**
     * Current stage number, 1 to 5 in play; it also chooses the tile set, palette and map resource
     * in loadLevel and is copied into savedStage after each load.
     */
    public static byte stage = 0;
    /**
     * Screen selector read by paint, keyPressed and run: 0 play, 1 loading, 2 notice, 3 title, 4
     * main menu, 5 level load, 6 continue prompt, 7 level over, 8 stage select, 9 instructions, 10
     * high scores, 11 settings, 12 about, 13 exit, 14 pause, 15 and 16 end messages, 19 game
     * select, 21 quit confirm, 22 briefing, 23 story, 24 reset confirm, 25 training. Starting at 1
     * makes the first paints run the loading sequence.
     */
    public static byte gameState = 1;
    /**
     * Cleared when the player chooses to continue after failing.
     */
    public static byte resetFlag = 0;

    /**
     * Bitmap font sheet used by drawText; loaded at the end of the loading screen and again before
     * the title, and it must exist before any text is drawn.
     */
    public static Image fontImage;

    // tick used to slow down the enemy knock-back animation
    public static byte frameTick;
    /**
     * Extra pixels added once when updateGame snaps playerY to a floor row; cleared after every
     * snap and at the end of a fall.
     */
    public static byte jumpCarry;
    //status flags
    public static byte inputLocked = 0;
    /**
     * 1 stops the loop thread from calling updateGame; set by hideNotify and the pause key,
     * cleared by Continue in the pause menu or by confirming the quit. If it is set while a level
     * loads, state 5 ends on the pause screen instead of play.
     */
    public static byte paused = 0;
    /**
     * Stage whose briefing text and pages are shown; chosen on stage select and advanced together
     * with stage after each completed level.
     */
    public static byte selectedStage = 1;
    /**
     * Damage a normal punch adds to a fighter's column 10; finishers and low attacks add twice
     * this. loadLevel sets it from 10 on stage 1 down to 4 on stage 5, and it is stored in the
     * game slot.
     */
    public static byte hitPower = 6;

    /**
     * Set to 90 when Quit to Menu is picked in the pause menu and cleared after a level ends.
     */
    public static byte exitTimer = 0;
    /**
     * 1 once a game slot has been written; it makes Resume Game appear and selectable on the
     * game-select screen and is stored in the profile record.
     */
    public static byte hasSaveGame = 0;
    /**
     * 1 while training: loadLevel then skips fighters, objects, start positions and saving, and
     * Continue in the pause menu returns to state 25 instead of play.
     */
    public static byte trainingMode = 0;

    /**
     * Shared counter whose meaning depends on gameState: loading-bar width, title slide-in y, page
     * of a text screen, briefing page, training lesson, and timer of HUD messages. Most screen
     * changes reset it to 0 before the next screen uses it.
     */
    public static byte stepCounter;
    /**
     * Key code pressed during play, cast to byte; updateGame acts on it every tick until a branch
     * or keyReleased sets it to 0, which is how one-shot actions differ from held movement.
     */
    public static int heldKey;
    /**
     * Player reference point relative to the screen centre: with a 128-pixel-wide screen, playerX
     * -12 corresponds to map x 52. playerY is offset the same way, with the feet at playerY +
     * screenHeight / 2 + 30 in map pixels.
     */
    public static short playerX = 0;
    public static short playerY = 0;
    /**
     * Extra downward scroll while crouched with down held: grows by 2 up to 30 and falls back by 2
     * per tick once no key is held.
     */
    public static byte lookDownOffset = 0;

    /**
     * Index into renderer.spriteData for the player sprite; updateFighters also tests it to decide
     * which attack frame lands, so changing an animation script changes hit timing.
     */
    public static byte playerFrame;
    /**
     * Fourth argument passed to drawSprite for the player; loadGameAssets sets it to 1, while the
     * combo trail passes 2.
     */
    public static byte spriteLayer;
    /**
     * 0 faces right and 4 faces left. The recurring factor (1 - (facing >> 1)) turns this into a
     * step direction: 0 gives 1, and 4 gives 1 - 2 = -1.
     */
    public static byte facing;
    /**
     * Non-negative values index animationScript and are animated by advanceFrame; negative values
     * are movements with their own handling: -1 forward jump, -2 vertical jump, -3 fall, -4
     * climbing, -5 after hitting a wall in the air, -6 holding a ladder, -9 split kick, -27 flying
     * kick, -28 slide kick, -99 dying.
     */
    public static byte playerState;
    /**
     * Earlier state, written by keyReleased, by the idle loop and by slope and flying-kick
     * transitions.
     */
    public static byte prevState;
    /**
     * Horizontal offset added to the scroll target; each tick it moves 2 toward zero depending on
     * facing, and loadLevel resets it to 0.
     */
    public static byte cameraX;

    /**
     * Holds the loading logo, then the title art drawn behind menus; set to null before a level to
     * free memory and reloaded from "/title" when returning to the menus.
     */
    public static Image titleImage;
    /**
     * 1-based highlighted row of the current menu; each screen's key handling wraps it within its
     * own range.
     */
    public static byte menuIndex;
    /**
     * Counts idle ticks; every fifth tick the idle pose alternates between frames 0 and 1.
     */
    public static byte idleCounter = 0;

    /**
     * 0 unarmed, 1 stick, 2 nunchaku; selects the attack states for key 5 and the weaponLines
     * table drawn in drawHud.
     */
    public static byte weaponType;
    /**
     * Uses left on the weapon: one is spent per fighter defeated while armed, the weapon is lost
     * at 0, and the HUD bar is weaponAmmo * 6 pixels wide.
     */
    public static byte weaponAmmo;
    // Weapon lines storage
    public static byte[][] weaponLines;
    // Animation scripts
    public static byte[][] animationScript;

    /**
     * Step counter reused by the dying sequence in paint, where 0 to 5 pick the death frames;
     * cleared on most state changes.
     */
    public static byte comboStep = 0;
    //sprite frame animation index
    public static byte frameIndex = 0;
    // counts the frames spent falling
    public static byte fallTicks = 0;
    /**
     * mapWidth is 1 << mapBits, so a stored 7 gives 128 tiles per row; enemyTileAt shifts the row
     * number left by it instead of multiplying by mapWidth.
     */
    public static byte mapBits; //tiles per row
    /**
     * Colour of the carried key drawn in the HUD: 1 red, 2 or 5 yellow, 3 blue, 4 or 6 green;
     * stored in the game slot.
     */
    public static byte keyStatus = 0;
    /**
     * Second key icon, values 1 to 4 with the same colours as keyStatus.
     */
    public static byte doorKeyStatus = 0;
    /**
     * Player health from 0 to 100; the HUD bar is health / 5 pixels, so 100 fills 20. Reaching 0
     * or less in play opens the continue prompt, and remaining health is worth health * 10 at
     * level end.
     */
    public static byte health = 100;
    /**
     * Lethal combos available; key 1 spends one when nonzero, otherwise it starts a split kick.
     */
    public static byte comboCount = 0;
    /**
     * While either flag is 1 the attack key does nothing in updateGame.
     */
    public static byte trolleyOn = 0;
    public static byte switchOn = 0;
    /**
     * 1 lets attacks and kicks start even when a wall is directly ahead.
     */
    public static byte godMode = 0;

    //sounds
    public static Sound currentSound;
    /**
     * Scratch buffer for loadSound; a sound resource longer than its 1000 bytes is cut off at that
     * length.
     */
    public static byte[] soundBuffer = new byte[1000];

    /**
     * Whole seconds the level took, computed once on the first level-over paint.
     */
    public static long levelSeconds;
    /**
     * Wall-clock start of the level in ms; moved forward by each pause's length on Continue and
     * rebuilt from the saved elapsed time when a slot is loaded.
     */
    public static long levelStartTime;
    /**
     * Time the pause began, so Continue can add the paused span to levelStartTime.
     */
    public static long pauseStartTime = 0L;

    /**
     * Start position recorded at each level load; cleared after a level is completed.
     */
    public static short checkpointX;
    public static short checkpointY;
    /**
     * Stage last loaded. loadLevel treats stage == savedStage as a resume and reads the game slot
     * instead of spawning; New Game sets it to 90 and level completion to 0 so the next load is
     * fresh.
     */
    public static short savedStage;

    /**
     * 1 plays sounds; toggled in settings and in the pause menu and stored in the profile.
     */
    public static byte soundOn;
    /**
     * Five names with matching scores, highest first; loadRecord fills them with "Anon" and 0 on
     * first run.
     */
    public static String[] highScoreNames;
    public static short[] highScores;
    //internal buffers
    public static short[][] tempData;

    /**
     * Highest stage reached; stage select only lets menuIndex go up to this value.
     */
    public static byte maxStageUnlocked;
    /**
     * Row chosen by addHighScore that setHighScoreName fills.
     */
    public static byte newHighScoreSlot;
    /**
     * Cleared by loadLevel on each fresh level load.
     */
    public static byte loadFlag = 0;

    /**
     * UI strings built and discarded by loadWeaponLines, which toggles this field; menus index it
     * by fixed positions, for example 18 "Select", 19 "Menu" and 28 "Press any Key".
     */
    public static String[] texts;
    public static byte spareFlag = 0;

    /**
     * Briefing images, loaded on the first briefing paint and released when the level starts.
     */
    public static Image iconImage;
    public static Image allIcons;

    /**
     * Last two player positions and frames, filled by advanceFrame and drawn with layer 2 as a
     * trail during combos 24 and 25; outside those states paint parks them at -900 so a new combo
     * never trails from stale positions.
     */
    public short prevX;
    public short prevY;
    public short prevFrame;
    public short prevX2;
    public short prevY2;
    public short prevFrame2;

    /**
     * Last key code from keyPressed, cleared on release during play.
     */
    public static int lastKeyCode;

    /**
     * Lines read by loadLevelText for the story, instructions, about and briefing screens; those
     * screens index it by fixed positions, so the resource must supply enough lines.
     */
    public String[] levelText;
    /**
     * Fighting enemies, one row of 11 shorts: 0 kind (0 or 1 fight), 1 base x, 2 feet y, 3 AI
     * state, 4 chosen attack, 5 x offset added to column 1, 6 sprite frame, 7 draw layer, 8
     * facing, 9 roll mask and toughness, 10 damage taken or a timer.
     */
    public static short[][] enemies;
    /**
     * Side the last hit came from, 0 or 4; knock-back and slope sliding move by (1 - (hitSide >>
     * 1)) rather than by facing.
     */
    public static byte hitSide;

    /**
     * Source for attack choices; updateGame replaces it with a fresh Random before rolling
     * punches.
     */
    public Random random;
    /**
     * Index of the fighter currently engaging the player, or 99 for none; other fighters that
     * reach the player while it is held turn away.
     */
    public byte lockedEnemy = 0;

    /**
     * Starts the loop thread, then sets menu defaults; with gameState 1, paint shows the logo and
     * on its second frame calls initAssets, which creates the renderer and loads the profile. Any
     * exception here is swallowed.
     */
    public BruceLeeCanvas(GameMIDlet midlet)
    {

        try
        {
            this.midlet = midlet;
            // run only calls updateGame in state 0, so until a level starts the thread just drives
            // repaints.
            Thread t = new Thread(this);
            t.start();

            // Must exist before loadRecord(0) fills them during initAssets.
            highScoreNames = new String[5];
            highScores = new short[5];

            gameState = 1;
            stepCounter = 0;
            menuIndex = 1;
            stage = 1;

            // Stored as short and used everywhere to convert between screen-centred player offsets
            // and map pixels.
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();

            titleImage = Image.createImage("/iglogo");

            random = new Random();

            paused = 0;
            // weaponType is 0 here, so this call only builds texts, which the title and menus
            // read.
            loadWeaponLines();


        } catch (Exception e)
        {
        }
    }

    /**
     * Advances the player one animation tick for non-negative states: most states copy
     * animationScript[playerState][frameIndex] into playerFrame, leave the state when the script
     * runs out, and some step playerX when isWallAhead finds no wall. It then shifts the last two
     * positions into the blur history and increments frameIndex, so callers must not increment it
     * as well.
     */
    public void advanceFrame()
    {
        switch (playerState)
        {
            case 0://idle

                switch (playerFrame)
                {

                    // Frames 0 and 1 toggle every fifth tick; clearing fallTicks and prevState at
                    // that point keeps an idle player from carrying fall data into the next fall.
                    case 0:
                    case 1:
                        idleCounter++;
                        if (idleCounter == 5)
                        {
                            playerFrame = playerFrame == 0 ? (byte) 1 : (byte) 0;
                            fallTicks = 0;
                            idleCounter = 0;
                            prevState = 0;
                        }


                        break;
                    // Any other frame, such as the last pose of a finished attack, snaps back to
                    // the first idle frame.
                    default:
                        playerFrame = 0;
                        idleCounter = 0;
                }
                break;

            // Start of walking: after the four frames of its script the state becomes 2, the
            // running loop, with frame 5 as its first pose.
            case 1:
            {
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    playerFrame = 5;
                    frameIndex = 0;
                    playerState = 2;
                }

                // Steps 4 px toward the facing side. Facing left the step is (1 - 2) * 4 = -4, so
                // the playerX - 4 > -52 test keeps the player right of that edge; facing right has
                // no such bound here.
                if (isWallAhead((byte) 99) == 0 && playerX - 4 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 4;
                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 4;
                }
            }
            break;
            // Running loop: repeats frames 5, 6, 7, 8 and moves 8 px per tick until keyReleased or
            // a wall in updateGame returns to idle.
            case 2:

            {
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    playerFrame = 5;
                    frameIndex = 0;
                }
                if (isWallAhead((byte) 99) == 0 && playerX - 4 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                }

                break;
            }

            // Punch states: when the script ends the state returns to idle with frameIndex 0, and
            // control falls into case 8, which repeats the lookup with the updated state; after
            // state 3's script {1, 19, 1} ends, that lookup sets playerFrame to
            // animationScript[0][0], which is 0.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    frameIndex = 0;
                    playerState = 0;
                }
                // fall through
            case 8:
            {
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    frameIndex = 0;
                    playerState = 0;

                }
                // Only frames 25, 29 and 31 push the player forward, by 2, 2 and 4 px, so punches
                // that reach those frames lunge slightly; each push needs no wall ahead and a
                // playerX that stays above -52.
                if (isWallAhead((byte) 99) == 0 && playerFrame == 25 && playerX - 2 > -52)
                {
                    playerX += (1 - (facing >> 1)) * 2;
                } else if (isWallAhead((byte) 99) == 0 && playerFrame == 29 && playerX - 2 > -52)
                {
                    playerX += (1 - (facing >> 1)) * 2;
                } else if (isWallAhead((byte) 99) == 0 && playerFrame == 31 && playerX - 4 > -52)
                {
                    playerX += (1 - (facing >> 1)) * 4;
                }

                break;
            }

            // Weapon attack states 9 to 14 play their script and return to idle; chaining 9 to 10
            // to 11 or 12 to 13 to 14 happens in updateGame without resetting frameIndex.
            case 9:
            case 10:
            case 11:

            case 12:
            case 13:
            case 14:
            {
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    frameIndex = 0;
                    playerState = 0;
                }

                break;

            }
            // Crouch: holds frame 15, and any nonzero frameIndex is reset to 0 so the state stays
            // parked here until a key changes it.
            case 15://stand
            {
                if (frameIndex == 0)
                {
                    playerFrame = 15;
                } else
                {
                    playerFrame = 15;
                    frameIndex = 0;
                    playerState = 15;
                }
                break;
            }
            // Crawling plays {15, 16, 16, 46} and returns to the crouch; it moves 8 px on every
            // tick whose frame is not 15, so the first tick of each cycle does not move.
            case 16:
            {
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    playerFrame = 15;
                    frameIndex = 0;
                    playerState = 15;
                }

                if (playerFrame != 15)
                {
                    if (isWallAhead((byte) 99) == 0 && playerX - 8 > -52 && facing == 4)
                    {
                        playerX += (1 - (facing >> 1)) * 8;
                    } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                    {
                        playerX += (1 - (facing >> 1)) * 8;
                    }

                }


                break;
            }

            // Crouched attacks 17 to 20 return to the crouch pose when their script ends.
            case 17:
            case 18:
            case 19:
            case 20:
            {
                if (frameIndex < animationScript[playerState].length)
                {

                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    playerFrame = 15;
                    frameIndex = 0;
                    playerState = 15;
                }


                break;
            }
            // Hit reactions 21 and 22 play their script and slide 1 px per tick away from the
            // blow; isFootWallAhead checks both sides, so the push stops at a wall on either side.
            case 21: // knocked back
            case 22:
            {

                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    playerFrame = 0;
                    frameIndex = 0;
                    playerState = 0;
                }


                if (isFootWallAhead((byte) 99) == 0 && playerX - 1 > -52)
                {
                    playerX += (1 - (hitSide >> 1)) * 1;
                }


                break;
            }

            // Combo states play their long scripts and return to idle; frameIndex keeps counting,
            // but the idle case never reads it.
            case 24://combo
            case 25://combo
            case 26:
            {
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];
                } else
                {
                    playerFrame = 0;
                    playerState = 0;
                }

                break;
            }
            // While paint keeps the state at 27 the script loops from its second frame, and the
            // slide moves 2 px by hitSide, which paint set to the facing at the moment the slope
            // was entered.
            case 27: // sliding down a slope

            {
                if (frameIndex < animationScript[playerState].length)
                {
                    playerFrame = animationScript[playerState][frameIndex];

                } else
                {
                    frameIndex = 0;
                }
                if (isWallAhead((byte) 99) == 0 && playerX - 1 > -52)
                {
                    playerX += (1 - (hitSide >> 1)) * 2;
                }

                break;
            }
        }

        // History shifts before the current pose is stored, so prevX2 holds the position from two
        // ticks ago for the combo trail.
        prevFrame2 = prevFrame;
        prevX2 = prevX;
        prevY2 = prevY;
        prevFrame = (short) playerFrame;
        prevX = playerX;
        prevY = playerY;

        // One increment for every non-negative state; the cases above read frameIndex before it
        // runs.
        frameIndex++;
    }

    /**
     * Called when the canvas is hidden, for example by another display of the device. In play,
     * loading and states 18 and 20 it sets paused; in play it also records pauseStartTime and
     * switches to the pause screen, so Continue can shift levelStartTime by the hidden time.
     */
    public void hideNotify()
    {
        if (gameState == 0 || gameState == 18 || gameState == 20 || gameState == 5)
        {
            paused = 1;
        }
        if (gameState == 0)
        {
            pauseStartTime = System.currentTimeMillis();
            gameState = 14;
        }
        repaint();

    }

    /**
     * Main rendering thread
     */
    public void run()
    {
        // Endless loop: one game update when playing, then repaint and serviceRepaints, which
        // waits for paint to finish, so update and paint run in that order before a 105 ms sleep,
        // a little under ten ticks per second.
        while (true)
        {
            if (gameState == 0 && paused == 0)
            {
                updateGame();
            }
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(105);
                // A collection after every tick keeps memory low around the large per-level
                // arrays; an interrupted sleep is ignored.
                System.gc();

            } catch (Exception e)
            {
            }
        }
    }


    /**
     * Loads a sound from the specified file
     *
     * @param midlet    MIDlet instance
     * @param soundFile Path to sound file
     * @param buffer    Buffer to hold sound data
     * @return Loaded Sound object
     * @throws Exception If sound loading fails
     */
    public static Sound loadSound(GameMIDlet midlet, String soundFile, byte[] buffer) throws Exception
    {
        // The resource is resolved through the MIDlet's class; a missing resource makes the first
        // read throw, and callers catch it.
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(soundFile));
        int length = 0;
        int n;
        // Reads until end of stream or until buffer is full; with the 1000-byte soundBuffer a
        // 1200-byte file keeps only its first 1000 bytes.
        while ((n = dis.read(buffer, length, buffer.length - length)) > 0)
        {
            length += n;
        }
        // Copies just the bytes read, since buffer is shared by every load and the Sound is built
        // from the whole array it receives.
        byte[] soundData = new byte[length];
        System.arraycopy(buffer, 0, soundData, 0, soundData.length);
        Sound sound = new Sound(soundData, 1);
        dis.close();
        return sound;
    }

    /**
     * Stops and drops the current sound; callers then find currentSound null and load the next
     * sound fresh, so at most one sound is held at a time.
     */
    public static void stopSound()
    {
        if (currentSound != null)
        {
            currentSound.stop();
            currentSound = null;
        }
    }


    //Record Store Operations
    /**
     * Loads saved record store data from persistent storage
     * @param recordType 0 for player profile/high scores, otherwise the save slot of the current game
     */
    public static void loadRecord(byte recordType)
    {
        ByteArrayInputStream bin = null;
        DataInputStream din = null;
        try
        {
            RecordStore rs;
            // recordType 0 opens the profile store; any other value opens a per-slot store whose
            // name ends in that number, so 1 gives "RMSSlotData1". Both are created when missing.
            if (recordType == 0)
            {
                rs = RecordStore.openRecordStore("RMSData", true);
            } else
            {
                rs = RecordStore.openRecordStore("RMSSlotData" + recordType, true);
            }

            // Only record 1 is ever read or written.
            if (rs.getNumRecords() > 0)
            {
                byte[] buffer = rs.getRecord(1);
                // The store is closed before parsing; the returned byte array is parsed
                // afterwards.
                rs.closeRecordStore();
                if (buffer != null)
                {
                    bin = new ByteArrayInputStream(buffer);
                    din = new DataInputStream(bin);
                    // Profile layout: five name and score pairs, then sound flag, unlocked stage
                    // and save flag, in exactly the order saveRecord writes.
                    if (recordType == 0)
                    {
                        for (byte i = 0; i < 5; i++)
                        {
                            highScoreNames[i] = din.readUTF();
                            highScores[i] = din.readShort();
                        }
                        soundOn = din.readByte();
                        maxStageUnlocked = din.readByte();

                        hasSaveGame = din.readByte();
                    } else
                    {
                        // Slot layout mirrors saveRecord field for field; changing one side
                        // without the other shifts every later field.
                        stage = din.readByte();
                        selectedStage = din.readByte();
                        lookDownOffset = din.readByte();
                        hitPower = din.readByte();
                        playerFrame = din.readByte();
                        facing = din.readByte();
                        playerX = din.readShort();
                        playerY = din.readShort();
                        keyStatus = din.readByte();
                        doorKeyStatus = din.readByte();
                        totalScore = din.readShort();
                        score = din.readShort();
                        weaponType = din.readByte();
                        weaponAmmo = din.readByte();

                        enemiesKilled = din.readByte();
                        itemsCollected = din.readByte();
                        livesUsed = din.readByte();
                        comboCount = din.readByte();
                        // Elapsed play time is stored rather than a timestamp, so the clock
                        // restarts from now: an elapsed 90000 ms puts levelStartTime 90 s in the
                        // past and the level-over screen counts on from 1:30.
                        long elapsedTime = din.readLong();
                        levelStartTime = System.currentTimeMillis() - elapsedTime;

                        // levelData must already exist; loadLevel creates it before calling here.
                        // When it is null the exception is swallowed after the fields above have
                        // been read.
                        byte enemyCount = din.readByte();
                        levelData.enemies = new short[enemyCount][7];

                        for (byte i = 0; i < enemyCount; i++)
                        {
                            for (byte j = 0; j < 7; j++)
                            {
                                levelData.enemies[i][j] = din.readShort();
                            }
                        }

                        byte itemCount = din.readByte();
                        levelData.items = new short[itemCount][7];

                        for (byte i = 0; i < itemCount; i++)
                        {
                            for (byte j = 0; j < 7; j++)
                            {
                                levelData.items[i][j] = din.readShort();
                            }
                        }

                        byte fighterCount = din.readByte();
                        // Fighter rows replace whatever readLevelArray produced, with a fixed 11
                        // columns each.
                        enemies = new short[fighterCount][11];

                        for (byte i = 0; i < fighterCount; i++)
                        {
                            for (byte j = 0; j < 11; j++)
                            {
                                enemies[i][j] = din.readShort();
                            }
                        }
                        // Clears any key held when the slot was saved so the player does not start
                        // moving on load.
                        heldKey = 0;


                    }
                    din.close();
                    bin.close();
                } else if (recordType == 0)
                {
                    soundOn = 1;
                    maxStageUnlocked = 1;
                    for (byte i = 0; i < highScoreNames.length; i++)
                    {
                        highScoreNames[i] = "Anon";
                        highScores[i] = 0;
                    }
                    hasSaveGame = 0;
                }
            } else
            {
                rs.closeRecordStore();
                //first time load; an empty game slot leaves the profile as it is
                if (recordType == 0)
                {
                    soundOn = 1;
                    maxStageUnlocked = 1;
                    for (byte i = 0; i < highScoreNames.length; i++)
                    {
                        highScoreNames[i] = "Anon";
                        highScores[i] = 0;
                    }
                }
            }

        } catch (Exception e)
        {

        }
    }

    /**
     * Saves current game state or player records to persistent storage
     * @param recordType 0 for player profile/high scores, otherwise the save slot of the current game
     */
    public static void saveRecord(byte recordType)
    {
        try
        {
            // Create output streams
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            // Profile layout; loadRecord reads the same order.
            if (recordType == 0)
            {
                for (byte i = 0; i < 5; i++)
                {
                    dout.writeUTF(highScoreNames[i]);
                    dout.writeShort(highScores[i]);
                }
                dout.writeByte(soundOn);
                dout.writeByte(maxStageUnlocked);
                dout.writeByte(hasSaveGame);
            } else
            {
                // Marks a save as present, but the flag reaches storage only when the profile is
                // saved, for example from the continue prompt.
                hasSaveGame = 1;

                dout.writeByte(stage);
                dout.writeByte(selectedStage);
                dout.writeByte(lookDownOffset);
                dout.writeByte(hitPower);
                dout.writeByte(playerFrame);
                dout.writeByte(facing);
                dout.writeShort(playerX);
                dout.writeShort(playerY);
                dout.writeByte(keyStatus);
                dout.writeByte(doorKeyStatus);
                dout.writeShort(totalScore);
                dout.writeShort(score);
                dout.writeByte(weaponType);
                dout.writeByte(weaponAmmo);
                dout.writeByte(enemiesKilled);
                dout.writeByte(itemsCollected);
                dout.writeByte(livesUsed);
                dout.writeByte(comboCount);
                // Saves elapsed time so loadRecord can rebase levelStartTime on a later clock.
                long elapsedTime = System.currentTimeMillis() - levelStartTime;
                dout.writeLong(elapsedTime);
                // Each count is one byte and loadRecord reads it back with readByte, so a table
                // must stay under 128 rows to round-trip; each row is written with exactly 7
                // shorts here (11 for fighters), so rows must have at least that many columns.
                dout.writeByte(levelData.enemies.length);

                for (byte i = 0; i < levelData.enemies.length; i++)
                {
                    for (byte j = 0; j < 7; j++)
                    {
                        dout.writeShort(levelData.enemies[i][j]);
                    }
                }

                dout.writeByte(levelData.items.length);

                for (byte i = 0; i < levelData.items.length; i++)
                {
                    for (byte j = 0; j < 7; j++)
                    {
                        dout.writeShort(levelData.items[i][j]);
                    }

                }

                dout.writeByte(enemies.length);
                for (byte i = 0; i < enemies.length; i++)
                {
                    for (byte j = 0; j < 11; j++)
                    {
                        dout.writeShort(enemies[i][j]);
                    }
                }

            }

            // Flushed before toByteArray so buffered bytes are included.
            dout.flush();
            byte[] data = bout.toByteArray();

            RecordStore rs;
            if (recordType == 0)
            {
                rs = RecordStore.openRecordStore("RMSData", true);
                // The first save adds record 1; later saves overwrite it, which keeps loadRecord's
                // getRecord(1) valid. Any exception abandons the whole save silently.
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(data, 0, data.length);
                } else
                {
                    rs.setRecord(1, data, 0, data.length);
                }
            } else
            {

                rs = RecordStore.openRecordStore("RMSSlotData" + recordType, true);
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(data, 0, data.length);
                } else
                {
                    rs.setRecord(1, data, 0, data.length);
                }

            }

            rs.closeRecordStore();
            dout.close();
            bout.close();
        } catch (Exception e)
        {
        }
    }


    /**
     * Checks if current score qualifies for high score and makes room for it in the list
     * @return 1 if score is added to high scores, 0 otherwise
     */
    public byte addHighScore()
    {
        byte add = 0;
        // Finds the first row with a lower score; equal scores do not displace, and a total of 0
        // never qualifies.
        for (byte i = 0; i < 5; i++)
        {
            if (highScores[i] < totalScore && totalScore != 0)
            {
                //insert score i
                add = 1;
                // Shifts the lower rows down one, dropping the last. With scores 500, 400, 300,
                // 200, 100 and totalScore 350 the search stops at row 2, leaving 500, 400, 300,
                // 300, 200 with row 2 to be overwritten.
                for (byte j = 4; j > i; j--)
                {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                newHighScoreSlot = i;
                break;
            }
        }
        return add;
    }

    //store name, add current player score
    /**
     * Updates the high score entry with player name and current score
     * @param name Player's name to be associated with the high score
     */
    public void setHighScoreName(String name)
    {
        // Only valid after addHighScore returned 1, since it writes the row that call chose;
        // nothing is saved here.
        highScoreNames[newHighScoreSlot] = name;
        highScores[newHighScoreSlot] = totalScore;
    }

    /**
     * Restores the "Anon" and 0 table and saves the profile at once, keeping the sound,
     * unlocked-stage and save flags.
     */
    public void resetHighScores()
    {
        for (byte i = 0; i < highScoreNames.length; i++)
        {
            highScoreNames[i] = "Anon";
            highScores[i] = 0;
        }
        saveRecord((byte) 0);

    }



    /**
     * Loads the sprite data and frees the sprites that are not needed
     */
    public void loadGameAssets()
    {
        try
        {
            System.gc();
            Runtime.getRuntime().gc();
            // Sprites are read only on the first call; later calls just free the slots below
            // again.
            if (renderer.spriteData == null)
            {
                renderer.spriteData = new byte[83][];
                // Each of the 83 records is width, height, two bytes that hitsPlayer reads as the
                // sprite's x and y anchors, then width * height bytes.
                DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/spr"));

                for (byte j = 0; j < 83; j++)
                {
                    int width = dataInput.readUnsignedByte();
                    int height = dataInput.readUnsignedByte();
                    // Array size is 4 + width * height, and readFully fills from index 2 with
                    // width * height + 2 bytes, exactly to the end; a 10 by 20 sprite gives a
                    // 204-byte array.
                    renderer.spriteData[j] = new byte[4 + width * height];
                    renderer.spriteData[j][0] = (byte) width;
                    renderer.spriteData[j][1] = (byte) height;
                    dataInput.readFully(renderer.spriteData[j], 2, width * height + 2);

                }
                dataInput.close();
            }
            // These frame numbers lose their data, so nothing may draw or hit-test them
            // afterwards; hitsPlayer reads spriteData[playerFrame] and spriteData[frame] directly.
            renderer.spriteData[41] = null;
            renderer.spriteData[42] = null;
            renderer.spriteData[50] = null;

            renderer.spriteData[54] = null;

            renderer.spriteData[58] = null;
            renderer.spriteData[71] = null;
            renderer.spriteData[72] = null;
            renderer.spriteData[78] = null;

            System.gc();
            System.gc();
            System.gc();

            // Each stepCounter increment widens the loading bar drawn in state 1 by one pixel.
            stepCounter++;
            System.gc();
            stepCounter++;
            System.gc();

            if (renderer.paletteMap == null)
                renderer.paletteMap = new byte[0];

            System.gc();

            stepCounter++;
            System.gc();
            stepCounter++;
            System.gc();
            // Initial player pose: frame 1, layer 1, facing right.
            playerFrame = 1;
            spriteLayer = 1;
            facing = 0;

            Runtime.getRuntime().gc();
            System.gc();

            stepCounter++;

        } catch (Exception e)
        {
        }
    }

    /**
     * Loads level-specific assets including tiles, palettes, and map data
     * Initializes enemies and sets up the tile renderer for the current level
     */
    public void loadLevel()
    {

        try
        {
            DataInputStream primaryStream = null;
            // The player starts each level idle and facing right.
            fallTicks = 0;
            playerState = 0;
            playerFrame = 0;
            facing = 0;
            //Remove current stage
            weaponLines = null;
            tempData = null;
            enemies = null;

            texts = null;
            levelData = null;
            renderer.tileData = null;
            renderer.tileMap = null;
            renderer.palettes = null;

            System.gc();
            // Slots are indexed by tile id; ids absent from the file stay null.
            renderer.tileData = new byte[512][];
            // Stages share tile sets: 1 and 6 use til1; 2, 4 and 5 use til2; 3 uses til3. Any
            // other stage leaves the stream null and the outer catch ends the load.
            if (stage == 1 || stage == 6)
            {
                primaryStream = new DataInputStream(getClass().getResourceAsStream("/til" + 1));

            } else if (stage == 2 || stage == 4 || stage == 5)
            {
                primaryStream = new DataInputStream(getClass().getResourceAsStream("/til" + 2));

            } else if (stage == 3)
            {
                primaryStream = new DataInputStream(getClass().getResourceAsStream("/til" + 3));

            }
            try
            {
                byte[] tileData;
                // read tiles until the end of the stream
                while (true)
                {
                    final short i = primaryStream.readShort();
                    tileData = new byte[64];
                    primaryStream.readFully(tileData);
                    renderer.tileData[i] = tileData;
                }
            } catch (IOException ex)
            {
            }
            primaryStream.close();

            // Load sprite and tile palettes

            renderer.palettes = new short[3][256];
            // palettes[1] holds the sprite palette, [0] the stage's tile palette and [2] a second
            // sprite palette, each 256 shorts.
            primaryStream = new DataInputStream(getClass().getResourceAsStream("/pal_spr"));
            for (int i = 0; i < 256; i++)
            {
                renderer.palettes[1][i] = primaryStream.readShort();
            }
            primaryStream.close();
            if (stage == 1 || stage == 6)
            {
                primaryStream = new DataInputStream(getClass().getResourceAsStream("/pal_tile" + 1));
            } else if (stage == 2 || stage == 4 || stage == 5)
            {
                primaryStream = new DataInputStream(getClass().getResourceAsStream("/pal_tile" + 2));
            } else if (stage == 3)
            {
                primaryStream = new DataInputStream(getClass().getResourceAsStream("/pal_tile" + 3));
            }

            for (int i = 0; i < 256; i++)
            {
                renderer.palettes[0][i] = primaryStream.readShort();
            }
            primaryStream.close();

            DataInputStream alphaTileStream = new DataInputStream(getClass().getResourceAsStream("/pal_spr1"));
            for (int i = 0; i < 256; i++)
            {
                renderer.palettes[2][i] = alphaTileStream.readShort();
            }
            alphaTileStream.close();


            // Fresh object holder; it must exist before readLevelArray or loadRecord store into
            // it.
            levelData = new EnemyManager();

            // Map format: a byte with log2 of the width in tiles, a byte with log2 of the height,
            // then width * height shorts. Bytes 7 and 4 give 128 by 16 tiles, a level of 1024 by
            // 128 pixels.
            primaryStream = new DataInputStream(getClass().getResourceAsStream("/map" + stage + ".dat"));
            mapBits = (byte) primaryStream.readUnsignedByte();
            renderer.mapWidth = (short) (1 << mapBits);
            // reserved holds the row count used for the tile-map size and the level height.
            renderer.reserved = (short) (1 << primaryStream.readUnsignedByte());

            renderer.levelWidth = renderer.mapWidth << 3;
            renderer.levelHeight = renderer.reserved << 3;

            renderer.tileMap = new short[renderer.mapWidth * renderer.reserved];

            for (int i = 0; i < renderer.tileMap.length; i++)
            {
                renderer.tileMap[i] = primaryStream.readShort();


            }


            // Training needs only the tiles; fighters, objects, start positions and saving are
            // skipped.
            if (trainingMode != 1)
            {

                // spawn points enemies, items etc.
                try
                {
                    // Fresh stage: three tables follow the tile map, fighters then objects then
                    // items; readLevelArray's first argument picks the target.
                    if (stage != savedStage)
                    {
                        readLevelArray((byte) 3, primaryStream);
                        tempData = null;
                        readLevelArray((byte) 1, primaryStream);
                        tempData = null;
                        readLevelArray((byte) 2, primaryStream);
                        tempData = null;
                        primaryStream.close();

                    } else
                    {
                        // resume the saved game
                        primaryStream.close();
                        System.gc();
                        loadRecord((byte) 1);
                        livesUsed++;
                        saveRecord((byte) 1);
                    }

                    // texts was nulled above, so this call rebuilds it along with the weapon table
                    // for the current weaponType; texts is dropped again just after, leaving only
                    // weaponLines.
                    loadWeaponLines();
                } catch (Exception e)
                {
                }




                texts = null;
                System.gc();
                // Viewport size in tiles.
                renderer.init((screenWidth / 8), (screenHeight / 8));
                lockedEnemy = 0;

                System.gc();
                stepCounter++;
                System.gc();
                Runtime.getRuntime().gc();
                System.gc();
                Runtime.getRuntime().gc();
                heldKey = 0;
                cameraX = 0;
                System.gc();

                // Start positions and punch power are set only on a fresh stage; a resumed stage
                // keeps the slot's values. Stage 6 is not listed and keeps the current values.
                if (stage != savedStage)
                {
                    switch (stage)
                    {
                        case 1:
                            playerX = -12;
                            playerY = 103;
                            hitPower = 10;
                            break;
                        case 2:
                            playerX = 256;
                            playerY = 115;
                            hitPower = 9;
                            break;
                        case 3:
                            playerX = -32;
                            playerY = 70;
                            hitPower = 8;
                            break;
                        case 4:

                            playerX = -48;
                            playerY = 27;
                            hitPower = 7;
                            break;
                        case 5:
                            playerX = 128;
                            playerY = -5;
                            hitPower = 4;
                            break;
                    }
                }

                loadFlag = 0;

                // Places the view on the player plus camera offset before the first frame.
                renderer.setViewPosition(playerX + cameraX, playerY);
                // Reaching a stage unlocks it on the stage-select screen.
                if (stage > maxStageUnlocked)
                {
                    maxStageUnlocked = (byte) stage;
                }
                menuIndex = 1;
                heldKey = 0;
                // Recording savedStage = stage and saving the slot here means a continue after
                // dying reloads this stage through the resume branch.
                checkpointX = playerX;
                checkpointY = playerY;
                savedStage = (short) stage;
                saveRecord((byte) 1);
            } else
            {
                // The training stream is closed without reading the tables after the map.
                primaryStream.close();
                texts = null;
                System.gc();
                playerX = -12;
                playerY = 128;


                renderer.init((screenWidth / 8), (screenHeight / 8));

                renderer.setViewPosition(playerX, playerY);


            }
        } catch (Exception e)
        {

        }
    }


    /**
     * Draws the screen chosen by gameState, and for many states also advances timers and changes
     * state, so screen flow runs partly here. In play it updates objects and items, applies slope
     * and hazard tiles, queues the player and fighter sprites through the renderer, renders, and
     * then draws the HUD on top with plain Graphics. Any exception is printed and the frame is
     * left as drawn so far.
     */
    public void paint(Graphics g)
    {
        try
        {

            {
                // Pause and quit-confirm draw boxes over the previous frame, so the black clear is
                // skipped for them.
                if (gameState != 14 && gameState != 21)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                switch (gameState)
                {
                    case 0:
                    {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        // Order matters: prepareRender, object and item updates, player and
                        // fighter sprites, weapon HUD sprites, then render, and finally drawHud so
                        // HUD text sits above the map.
                        renderer.prepareRender();
                        levelData.updateEnemies();
                        levelData.updateItems();

                        // slope tile under the player
                        if (tileAt((byte) 0, (byte) 16) == 207 && playerState != 27 && playerState != -28)
                        {
                            prevState = 2;
                            playerState = 27;
                            frameIndex = 0;
                            hitSide = facing;
                        }
                        // Leaving the slope ends the slide with landing reaction 21.
                        if (playerState == 27 && tileAt((byte) 0, (byte) 16) != 207)
                        {
                            playerState = 21;
                            frameIndex = 0;
                            heldKey = 0;
                        }
                        // Combos 24 and 25 use the trail branch below; every other state draws
                        // normally.
                        if (playerState != 24 && playerState != 25)
                        {
                            // kick weapon effects
                            if (playerState == 26)
                            {
                                // Effect sprites 49 and 17 around the player for state 26, chosen
                                // by frameIndex, which advanceFrame has already advanced this
                                // tick.
                                switch (frameIndex)
                                {
                                    case 0:
                                        renderer.drawSprite(playerX + screenWidth / 2 + 6, playerY + screenHeight / 2 + 30 - 21, 49, 1, 0);

                                        break;
                                    case 1:
                                        renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 - 12, playerY + screenHeight / 2 + 30 - 11, 49, 1, 2);
                                        break;

                                    case 2:
                                        renderer.drawSprite(playerX + screenWidth / 2 - 3, playerY + screenHeight / 2 + 30 - 4, 49, 1, 6);
                                        renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 - 3, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 + 3, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        break;
                                    case 3:
                                        renderer.drawSprite(playerX + screenWidth / 2 + 11, playerY + screenHeight / 2 + 30 + 2, 49, 1, 0);
                                        renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 30, 17, 1, facing);

                                        renderer.drawSprite(playerX + screenWidth / 2 - 3, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 - 6, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 + 3, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 + 6, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        break;
                                    case 4:
                                        renderer.drawSprite(playerX + screenWidth / 2 - 9, playerY + screenHeight / 2 + 30 + 11, 49, 1, 2);

                                        renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 - 3, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        renderer.drawSprite(playerX + screenWidth / 2 + 3, playerY + screenHeight / 2 + 30, 17, 1, facing);
                                        break;
                                    case 5:
                                        renderer.drawSprite(playerX + screenWidth / 2 - 1, playerY + screenHeight / 2 + 30 + 17, 49, 1, 0);
                                        renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 30, 17, 1, facing);

                                        break;
                                }
                            }
                            // The y + 30 matches the feet offset used by tileAt.
                            renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 30, playerFrame, spriteLayer, facing);
                            if (playerState == -28)//slide kick fx
                            {
                                // The effect appears on even frameIndex values 14 px ahead, except
                                // at 10.
                                if (frameIndex != 10)
                                {
                                    if ((frameIndex & 1) == 0)
                                    {
                                        renderer.drawSprite(playerX + screenWidth / 2 + (1 - (facing >> 1)) * 14, playerY + screenHeight / 2 + 30 + 11, 49, 1, facing);
                                    }
                                }
                            }

                            // Outside combos the trail is parked at x -900, away from any view, so
                            // starting a combo never draws stale poses.
                            prevX = -900;
                            prevY = 0;
                            prevX2 = -900;
                            prevY2 = 0;
                            prevFrame2 = prevFrame = 0;

                        } else
                        {
                            // blur
                            renderer.drawSprite(prevX2 + screenWidth / 2, prevY2 + screenHeight / 2 + 30, prevFrame2, 2, facing);
                            renderer.drawSprite(prevX + screenWidth / 2, prevY + screenHeight / 2 + 30, prevFrame, 2, facing);

                            renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 30, playerFrame, 1, facing);
                        }


                        // Fighters move, hit-test and queue after the player, so their hit checks
                        // see this tick's pose.
                        updateFighters();
                        drawWeaponHud(g);
                        renderer.render(dg, 0, 0);
                        drawHud(g);


                        // Death costs 100 points and opens the continue prompt.
                        if (health <= 0)
                        {
                            score -= 100;
                            gameState = 6;
                        }

                        // deadly tiles
                        if (tileAt((byte) 0, (byte) 7) == 199 || tileAt((byte) 0, (byte) 7) == 200 || tileAt((byte) 0, (byte) 15) == 199 || tileAt((byte) 0, (byte) 15) == 200 || playerState == -99)
                        {

                            frameIndex = 0;
                            heldKey = 0;
                            playerState = -99;
                            switch (comboStep)
                            {
                                case 0:
                                    playerFrame = 37;
                                    break;
                                case 1:
                                    playerFrame = 38;
                                    break;
                                case 2:
                                    playerFrame = 18;
                                    break;
                                case 3:
                                    playerFrame = 38;
                                    break;
                                case 4:
                                    playerFrame = 18;
                                    break;
                                case 5:
                                    health = 0;
                                    comboStep = 0;
                                    break;
                            }
                            comboStep++;

                        }

                        break;
                    }
                    // Loading: stepCounter is the bar width. On the second paint initAssets runs
                    // and itself adds 11, so the bar jumps from 2 to 13 px; at 60 the logo is
                    // dropped, the font loaded and the notice shown.
                    case 1:
                        stepCounter++;
                        if (stepCounter == 2)
                        {
                            initAssets();
                        }

                        if (stepCounter >= 0 && stepCounter < 60)
                        {
                            // The clip limits drawing to the logo's 80 by 71 area, then is
                            // restored for the bar.
                            g.setClip(25, screenHeight / 2 - 30, 80, 71);
                            g.drawImage(titleImage, 25, screenHeight / 2 - 30, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(255, 255, 0);
                            g.drawRect(34, 105, 60, 5);
                            g.setColor(255, 0, 0);
                            g.fillRect(35, 106, stepCounter, 4);
                        } else
                        {
                            stepCounter = 0;
                            titleImage = null;
                            fontImage = Image.createImage("/font");
                            gameState = 2;
                        }
                        break;

                    // The notice stays for 19 paints, about two seconds at the loop rate, before
                    // the title art and font are loaded.
                    case 2:
                        stepCounter++;
                        if (stepCounter < 20)
                        {
                            drawText("BRUCE LEE and the", screenWidth / 2, screenHeight / 2 - 45, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("Bruce Lee likeness are", screenWidth / 2, screenHeight / 2 - 30, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("trademarks and copyrights", screenWidth / 2, screenHeight / 2 - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("of Concord Moon LP.", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("Licensed by Universal", screenWidth / 2, screenHeight / 2 + 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("Studios Licensing LLLP.", screenWidth / 2, screenHeight / 2 + 30, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("All Rights Reserved.", screenWidth / 2, screenHeight / 2 + 45, g, Graphics.TOP | Graphics.HCENTER, 1);

                        } else
                        {
                            stepCounter = 0;
                            titleImage = Image.createImage("/title");

                            fontImage = Image.createImage("/font");
                            gameState = 3;
                        }
                        break;

                    case 3: // title

                        g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        drawText(texts[28], screenWidth / 2, screenHeight - 10, g, Graphics.TOP | Graphics.HCENTER, 1);

                        // The title tune is loaded once and kept in currentSound; any key in state
                        // 3 stops it.
                        if (soundOn == 1)
                        {
                            try
                            {
                                if (currentSound == null)
                                {
                                    currentSound = loadSound((GameMIDlet) midlet, "/title.ott", soundBuffer);
                                }
                            } catch (Exception e)
                            {
                            }
                            if (currentSound.getState() != 0)
                            {
                                currentSound.play(0);
                            }
                        }

                        break;

                    case 4:

                        // main menu
                        drawMenu(g, (byte) 1);
                        break;

                    // The level loads on the eleventh paint, after the Loading text has been
                    // shown; the bar runs to 39 px, then the state becomes play, training, or
                    // pause if the canvas was hidden meanwhile.
                    case 5://load level

                        if (stepCounter == 10)
                        {
                            loadLevel();
                            System.gc();
                        }

                        stepCounter++;
                        if (stepCounter < 40)
                        {

                            drawText("Loading", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);

                            g.setColor(255, 255, 0);
                            g.drawRect(43, 80, 40, 5);
                            g.setColor(255, 0, 0);
                            g.fillRect(44, 81, stepCounter, 4);


                        } else
                        {
                            texts = null;
                            stepCounter = 0;

                            if (paused == 0 && trainingMode == 0)
                            {
                                gameState = 0;
                            } else if (paused == 0 && trainingMode == 1)
                            {
                                // Training starts from the punch cycle of lesson 0.
                                playerX = -12;
                                playerY = 128;
                                playerState = 3;
                                frameIndex = 0;
                                gameState = 25;
                            } else
                            {
                                gameState = 14;
                            }

                        }

                        break;

                    // keyPressed in state 6 handles Yes and No.
                    case 6:
                        drawText("I must not fail Master", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Continue ?", screenWidth / 2, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Yes", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText("No", screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;

                    case 7:


                        // First paint only: frees the level and applies the bonuses; stepCounter
                        // then climbs to 10 and stays, so they are applied once. For 150 s, 150 /
                        // 60 = 2 gives +400; one life used costs 100; health 80 adds 800.
                        if (stepCounter == 0)
                        {

                            renderer.tileMap = null;

                            enemies = null;
                            System.gc();

                            levelData.enemies = null;
                            levelData.items = null;
                            System.gc();

                            levelData = null;
                            renderer.release();
                            System.gc();

                            levelSeconds = ((System.currentTimeMillis() - levelStartTime) / 1000);

                            if (levelSeconds / 60 < 2)
                            {
                                score += 500;
                            } else if (levelSeconds / 60 < 3)
                            {
                                score += 400;
                            } else if (levelSeconds / 60 < 4)
                            {
                                score += 300;
                            } else if (levelSeconds / 60 < 5)
                            {
                                score += 200;
                            }

                            if (livesUsed > 0)
                            {
                                score -= livesUsed * 100;
                            }
                            score += health * 10;
                        }


                        drawText("Level Over", screenWidth / 2, screenHeight / 2 - 60, g, Graphics.TOP | Graphics.HCENTER, 1);

                        // Pads seconds below 10, so 125 s shows as 2 : 05.
                        if (levelSeconds % 60 > 9)
                        {
                            drawText("Level Time      : " + levelSeconds / 60 + " : " + levelSeconds % 60, 20, screenHeight / 2 - 30, g, Graphics.TOP | Graphics.LEFT, 1);
                        } else
                        {
                            drawText("Level Time      : " + levelSeconds / 60 + " : 0" + levelSeconds % 60, 20, screenHeight / 2 - 30, g, Graphics.TOP | Graphics.LEFT, 1);
                        }
                        drawText("Enemies Killed  : " + enemiesKilled, 20, screenHeight / 2 - 20, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText("Items Collected : " + itemsCollected, 20, screenHeight / 2 - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText("Health Bonus    : " + health * 10, 20, screenHeight / 2, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText("Lives Used      : " + (livesUsed), 20, screenHeight / 2 + 10, g, Graphics.TOP | Graphics.LEFT, 1);

                        // The displayed time bonus repeats the brackets above; both must change
                        // together.
                        if (levelSeconds / 60 < 2)
                        {
                            drawText("Time Bonus      : 500", 20, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
                        } else if (levelSeconds / 60 < 3)
                        {
                            drawText("Time Bonus      : 400", 20, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
                        } else if (levelSeconds / 60 < 4)
                        {
                            drawText("Time Bonus      : 300", 20, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
                        } else if (levelSeconds / 60 < 5)
                        {
                            drawText("Time Bonus      : 200", 20, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
                        } else if (levelSeconds / 60 >= 5)
                        {
                            drawText("Time Bonus      : 0", 20, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.LEFT, 1);
                        }

                        drawText("Score           : " + score, 20, screenHeight / 2 + 30, g, Graphics.TOP | Graphics.LEFT, 1);


                        drawText("Ok", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);

                        if (stepCounter < 10)
                        {
                            stepCounter++;
                        }

                        break;

                    // Stage select; keyPressed keeps menuIndex within maxStageUnlocked.
                    case 8:

                        // stage selection
                        drawMenu(g, (byte) 2);
                        drawText(texts[18], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText(texts[19], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;

                    case 9://instructions

                        drawTextPage(g, (byte) 0);
                        break;

                    case 10:
                        g.drawImage(titleImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                        drawText(texts[4], screenWidth / 2, screenHeight / 2 - 20, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(texts[25], screenWidth / 2 - 30, screenHeight / 2 - 5, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(texts[26], screenWidth / 2 + 30, screenHeight / 2 - 5, g, Graphics.TOP | Graphics.HCENTER, 1);

                        // One row per high-score entry, names left of centre and scores right, 8
                        // px apart.
                        for (byte i = 0; i < highScoreNames.length; i++)
                        {
                            drawText(highScoreNames[i], screenWidth / 2 - 30, screenHeight / 2 + 10 + i * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("" + highScores[i], screenWidth / 2 + 30, screenHeight / 2 + 10 + i * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }

                        drawText(texts[19], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;

                    case 11://settings
                        drawText(texts[5], screenWidth / 2, screenHeight / 2 - 60, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawMenu(g, (byte) 3);
                        drawText(texts[18], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText(texts[19], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;

                    case 12:
                        drawAbout(g);
                        break;

                    case 13://exit
                        g.drawImage(titleImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                        drawText(texts[17], screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(texts[20], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText(texts[21], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;

                    // Pause overlay over the frozen frame; the highlighted option is drawn bright
                    // and the others dimmed.
                    case 14:
                        g.setColor(0);
                        g.fillRect(5, 30, screenWidth - 10, screenHeight - 70);
                        g.fillRect(0, screenHeight - 20, screenWidth, 20);
                        drawText("Paused", screenWidth / 2, screenHeight / 2 - 25, g, Graphics.TOP | Graphics.HCENTER, 1);
                        if (menuIndex == 1)
                        {
                            drawText("Continue", screenWidth / 2, screenHeight / 2 - 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        } else
                        {
                            drawText("Continue", screenWidth / 2, screenHeight / 2 - 10, g, Graphics.TOP | Graphics.HCENTER, 0);
                        }
                        if (menuIndex == 2)
                        {
                            if (soundOn == 1)
                            {
                                drawText("Sound On", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                            } else
                            {
                                drawText("Sound Off", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                            }
                        } else
                        {
                            if (soundOn == 1)
                            {
                                drawText("Sound On", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 0);
                            } else
                            {
                                drawText("Sound Off", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 0);
                            }
                        }
                        if (menuIndex == 3)
                        {
                            drawText("Quit to Menu", screenWidth / 2, screenHeight / 2 + 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        } else
                        {
                            drawText("Quit to Menu", screenWidth / 2, screenHeight / 2 + 10, g, Graphics.TOP | Graphics.HCENTER, 0);
                        }

                        drawText("Select", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);

                        break;
                    // Shown after declining to continue; Ok leads to the high-score check.
                    case 15:

                        drawText(": MASTER :", screenWidth / 2, screenHeight / 2 - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("My spirit shall not rest", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("till justice has been served", screenWidth / 2, screenHeight / 2 + 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Your Score : " + score, screenWidth / 2, screenHeight / 2 + 30, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(texts[18], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    // Shown after the last stage; Ok leads to the high-score check.
                    case 16:
                        drawText(": MASTER :", screenWidth / 2, screenHeight / 2 - 60, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Fei Won lies defeated... his", screenWidth / 2, screenHeight / 2 - 48, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("cartel destroyed... But, my", screenWidth / 2, screenHeight / 2 - 36, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("child, he is only one of many!", screenWidth / 2, screenHeight / 2 - 24, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("There are others you must", screenWidth / 2, screenHeight / 2 - 12, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("vanquish before my spirit may", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("rest. I shall always be", screenWidth / 2, screenHeight / 2 + 12, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("there to guide you.", screenWidth / 2, screenHeight / 2 + 24, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Your Score : " + score, screenWidth / 2, screenHeight / 2 + 36, g, Graphics.TOP | Graphics.HCENTER, 1);

                        drawText(texts[18], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    // Game select; Resume Game is drawn only when a slot exists.
                    case 19:

                        g.drawImage(titleImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                        drawText("Select Game", screenWidth / 2, 40, g, Graphics.TOP | Graphics.HCENTER, 1);
                        if (menuIndex == 1)
                        {
                            drawText("Training", screenWidth / 2, 56, g, Graphics.TOP | Graphics.HCENTER, 1);
                        } else
                        {
                            drawText("Training", screenWidth / 2, 56, g, Graphics.TOP | Graphics.HCENTER, 0);
                        }
                        if (menuIndex == 2)
                        {
                            drawText("New Game", screenWidth / 2, 64, g, Graphics.TOP | Graphics.HCENTER, 1);
                        } else
                        {
                            drawText("New Game", screenWidth / 2, 64, g, Graphics.TOP | Graphics.HCENTER, 0);
                        }
                        if (menuIndex == 3 && hasSaveGame == 1)
                        {
                            drawText("Resume Game", screenWidth / 2, 72, g, Graphics.TOP | Graphics.HCENTER, 1);

                        } else if (hasSaveGame == 1)
                        {
                            drawText("Resume Game", screenWidth / 2, 72, g, Graphics.TOP | Graphics.HCENTER, 0);
                        }
                        drawText("Select", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText("Menu", screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    // Quit confirmation reached from the pause menu.
                    case 21:
                        g.setColor(0);
                        g.fillRect(5, 30, screenWidth - 10, screenHeight - 70);
                        g.fillRect(0, screenHeight - 20, screenWidth, 20);
                        drawText("Confirm", screenWidth / 2, screenHeight / 2 - 20, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Do you want to exit", screenWidth / 2, screenHeight / 2 - 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("the current Game?", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Yes", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText("No", screenWidth - 15, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    // The title art is released before the icons are loaded, and the icons are
                    // kept until the level starts.
                    case 22://level briefing
                        if (iconImage == null)
                        {
                            try
                            {
                                titleImage = null;
                                System.gc();
                                iconImage = Image.createImage("/icon.png");
                                allIcons = Image.createImage("/allicons");
                            } catch (Exception e)
                            {
                            }
                        }
                        drawLevelBriefing(g);
                        break;
                    case 23://story

                        drawTextPage(g, (byte) 1);
                        break;
                    case 24:
                        drawConfirmReset(g);
                        break;
                    // updateTraining moves and queues the player sprite between prepareRender and
                    // render; then a 40 px black banner covers the top for the lesson text of
                    // stepCounter 0 to 5.
                    case 25:// training renderer

                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        renderer.prepareRender();
                        updateTraining();

                        renderer.render(dg, 0, 0);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, 40);

                        switch (stepCounter)
                        {
                            case 0:
                                drawText("Press 5 to Attack.", screenWidth / 2, 5, g, Graphics.TOP | Graphics.HCENTER, 1);
                                break;
                            case 1:
                                drawText("Press 8 to Crouch. Press", screenWidth / 2, 5, g, Graphics.TOP | Graphics.HCENTER, 1);
                                drawText("5 to Attack when Crouched.", screenWidth / 2, 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                                break;
                            case 2:
                                drawText("Press 3 to perform a Flying", screenWidth / 2, 5, g, Graphics.TOP | Graphics.HCENTER, 1);
                                drawText("Kick. Using it will consume", screenWidth / 2, 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                                drawText("some health.", screenWidth / 2, 25, g, Graphics.TOP | Graphics.HCENTER, 1);
                                break;
                            case 3:
                                drawText("Press 2 to Jump. When in the", screenWidth / 2, 5, g, Graphics.TOP | Graphics.HCENTER, 1);
                                drawText("air, Press 5 to Kick.", screenWidth / 2, 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                                break;
                            case 4:
                                drawText("When on water, Press 5 to", screenWidth / 2, 5, g, Graphics.TOP | Graphics.HCENTER, 1);
                                drawText("perform a Slide Kick.", screenWidth / 2, 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                                break;
                            case 5:
                                drawText("Press 1 to perform a Split Kick.", screenWidth / 2, 5, g, Graphics.TOP | Graphics.HCENTER, 1);
                                drawText("If you have picked up a combo,", screenWidth / 2, 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                                drawText("Press 1 to perform the combo.", screenWidth / 2, 25, g, Graphics.TOP | Graphics.HCENTER, 1);
                                break;

                        }

                        drawText("Next", 10, screenHeight - 8, g, Graphics.TOP | Graphics.LEFT, 1);
                        drawText("Menu", screenWidth - 20, screenHeight - 8, g, Graphics.TOP | Graphics.LEFT, 1);

                        break;


                }
            }
        } catch (Exception ex)
        {
            System.out.println("Exception in paint " + ex);
        }
    }

    /**
     * Queues HUD sprites relative to the view corner so they stay fixed on screen: sprite 64 at
     * (5, 10), and at mid-width sprite 66 for the stick or 65 for the nunchaku. It runs before
     * renderer.render, so these are composed with the other sprites.
     */
    public void drawWeaponHud(Graphics gr)
    {
        renderer.drawSprite(renderer.viewX + 5, renderer.viewY + 10, 64, 1, 0);
        if (weaponType == 1)
        {
            renderer.drawSprite(renderer.viewX + screenWidth / 2, renderer.viewY + 10, 66, 1, 0);
        } else if (weaponType == 2)
        {
            renderer.drawSprite(renderer.viewX + screenWidth / 2, renderer.viewY + 10, 65, 1, 0);
        }
    }

    /**
     * Sets the line data of the carried weapon and toggles the menu texts
     */
    public static void loadWeaponLines()
    {
        // Nunchaku rows are frame, x1, y1, x2, y2, one line per row, and a frame can have several
        // rows, such as four for frame 24; drawHud draws every row whose frame equals playerFrame.
        // With weaponType 0 neither branch runs and weaponLines is left as it is.
        if (weaponType == 2) //nunchaku
        {
            weaponLines = null;
            // frame, x1, y1, x2, y2
            weaponLines = new byte[][]{
                    {0, -1, 17, 36, 11}, {1, 0, 16, 40, 9}, {2, -3, 17, 37, 10}, {3, -2, 17, 36, 11},
                    {4, 1, 14, 39, 10}, {5, 3, 15, 37, 12}, {6, 4, 15, 43, 8}, {7, 2, 15, 38, 13}, {8, -4, 17, 34, 12},
                    {9, 2, 28, 39, 20}, {10, 0, 1, 37, 19}, {11, 0, 6, 40, 26}, {13, 0, 5, 37, 28}, {14, 3, 25, 34, 16},
                    {15, 1, 26, 39, 16}, {19, 9, 16, 47, 4}, {20, 4, 8, 39, 18}, {21, 11, 17, 47, 1},
                    {22, 25, -2, 20, 31}, {23, 6, 14, 48, 14}, {24, 11, 19, 46, 2}, {24, 30, 4, 39, -5},
                    {24, 23, 2, 27, -9}, {24, 15, 3, 14, -4}, {27, 19, 3, 24, 35}, {29, -4, 17, 13, 14},
                    {29, 28, 12, 35, 11}, {30, -2, 2, 10, 8}, {30, 22, 14, 31, 18}, {32, 3, 11, 35, 24},
                    {33, 10, 19, 47, 7}, {33, 34, 15, 46, 14}, {33, 31, 19, 40, 23}, {33, 27, 21, 33, 27},
                    {35, 14, 34, 12, 47}, {36, 5, 33, 0, 47}, {37, 1, 10, 20, 32}, {38, 0, 19, 21, 29},
                    {43, -2, 26, 31, 5}, {44, 7, 10, 48, 0}, {44, 28, 9, 45, 10}, {44, 26, 14, 40, 19},
                    {44, 22, 17, 29, 24}
            };
        } else if (weaponType == 1) //stick
        {
            // Stick rows are a frame followed by groups of four coordinates, each group one line;
            // drawHud colours the groups by their position in the row. Frames absent from a table
            // draw no weapon.
            weaponLines = null;
            // frame, then groups of x1, y1, x2, y2
            weaponLines = new byte[][]{
                    {0, 7, 18, 12, 13, 8, 18, 12, 14, 13, 14, 14, 12, 13, 10, 14, 11, 12, 10, 13, 11},
                    {1, 8, 17, 13, 12, 9, 17, 13, 13, 14, 13, 15, 11, 14, 9, 15, 10, 13, 9, 14, 10},
                    {2, 7, 17, 12, 12, 8, 17, 12, 13, 13, 13, 14, 11, 13, 9, 14, 10, 12, 9, 13, 10},
                    {3, 8, 17, 13, 12, 9, 17, 13, 13, 14, 13, 15, 11, 14, 9, 15, 10, 13, 9, 14, 10},
                    {4, 8, 16, 12, 12, 9, 16, 13, 12, 14, 12, 15, 10, 14, 8, 15, 9, 13, 8, 14, 9},
                    {5, 18, 15, 23, 10, 19, 15, 23, 11, 24, 10, 24, 13, 18, 17, 23, 12, 19, 17, 23, 13},
                    {6, 24, 15, 26, 9, 25, 15, 27, 9, 26, 8, 29, 9, 26, 15, 28, 10, 27, 15, 29, 10},
                    {7, 17, 16, 22, 11, 18, 16, 22, 12, 23, 11, 23, 14, 17, 18, 22, 13, 18, 18, 22, 14},
                    {8, 12, 16, 17, 11, 13, 16, 17, 12, 18, 11, 18, 14, 12, 18, 17, 13, 13, 18, 17, 14},
                    {9, 10, 26, 15, 21, 11, 26, 15, 22, 16, 21, 17, 20, 16, 18, 17, 19, 15, 18, 16, 19},
                    {10, 14, 12, 16, 6, 15, 12, 17, 6, 16, 5, 19, 6, 16, 12, 18, 7, 17, 12, 19, 7},
                    {11, 9, 14, 14, 9, 10, 14, 14, 10, 15, 9, 15, 12, 9, 16, 14, 11, 10, 16, 14, 12},
                    {13, 13, 11, 11, 17, 14, 11, 12, 17, 13, 10, 16, 11, 15, 11, 13, 17, 16, 12, 14, 17},
                    {14, 15, 24, 20, 19, 16, 24, 20, 20, 21, 19, 23, 20, 24, 21, 28, 25, 23, 21, 27, 25},
                    {15, 11, 26, 16, 21, 12, 26, 16, 22, 17, 21, 18, 20, 17, 18, 18, 19, 16, 18, 17, 19},
                    {19, 29, 9, 36, 9, 29, 10, 36, 10, 37, 10, 40, 10, 41, 9, 45, 9, 41, 10, 48, 10, 31, 0, 33, 5, 37,
                            -1, 36, 4, 47, 1, 40, 5},
                    {21, 34, 7, 41, 7, 34, 6, 41, 6, 42, 6, 45, 6, 46, 7, 50, 7, 46, 6, 53, 6, 38, 11, 36, 16, 41, 12,
                            42, 17, 45, 11, 52, 15},
                    {22, 23, 13, 28, 8, 24, 13, 28, 9, 29, 9, 29, 13, 23, 18, 28, 13, 24, 18, 28, 14},
                    {23, 32, 14, 39, 14, 32, 15, 35, 15, 40, 14, 42, 15, 43, 15, 49, 18, 43, 16, 49, 19, 40, 4, 38, 9,
                            50, 9, 43, 11},
                    {24, 30, 11, 34, 7, 31, 11, 34, 8, 35, 7, 37, 5, 37, 4, 40, -3, 38, 3, 41, -3, 44, 1, 39, 6, 45, 8,
                            38, 10, 40, 14, 36, 13},
                    {27, 19, 6, 17, 12, 20, 6, 18, 12, 19, 5, 22, 6, 21, 7, 19, 12, 22, 7, 20, 12},
                    {29, 24, 9, 15, 9, 24, 10, 25, 10, 26, 9, 27, 11, 26, 11, 21, 16, 26, 12, 22, 16},
                    {30, 24, 9, 15, 9, 24, 10, 25, 10, 26, 9, 27, 11, 26, 11, 21, 16, 26, 12, 22, 16},
                    {32, 6, 16, 11, 11, 7, 16, 11, 12, 12, 11, 14, 12, 15, 13, 19, 17, 14, 13, 18, 17},
                    {33, 32, 12, 39, 12, 32, 13, 39, 13, 40, 13, 43, 13, 44, 12, 48, 12, 44, 13, 48, 13, 34, 3, 36, 8,
                            40, 2, 39, 7, 48, 5, 43, 8},
                    {35, 20, 19, 18, 25, 21, 19, 19, 25, 20, 18, 23, 19, 22, 20, 20, 25, 23, 20, 21, 25},
                    {35, 20, 19, 15, 24, 20, 20, 16, 24, 21, 19, 21, 22, 20, 21, 15, 26, 20, 22, 16, 26},
                    {37, 7, 18, 10, 21, 6, 18, 9, 21, 11, 22, 10, 24, 9, 25, 6, 30, 9, 24, 6, 29},
                    {38, -7, 30, -3, 26, -7, 31, -2, 26, -2, 25, 1, 23, 2, 22, 6, 22, 2, 23, 9, 29},
                    {43, 24, 11, 29, 6, 25, 11, 29, 7, 30, 6, 32, 4, 32, 3, 35, -4, 33, 2, 36, -4, 22, -1, 26, 3, 27,
                            -4, 29, 2},
                    {44, 16, -1, 20, -1, 13, 0, 20, 0, 21, 0, 24, 2, 25, 3, 29, 7, 24, 3, 29, 8}
            };
        }


        // Toggles texts: a non-null array is dropped and a null one rebuilt. Callers null texts
        // first when they need it built, and two calls in a row leave it as it was.
        if (texts != null)
        {
            texts = null;
        } else
        {
            texts = new String[]{"Continue ?", "Play Game", "Story", "Instructions", "High Scores", "Settings", "About", "Exit", "Buddha Temple", "The Docks", "China Town", "The Warehouse", "Showdown", "", "Loading", "I must not fail Master!", "Level Over", "Do you want to Exit?", "Select", "Menu", "Yes", "No", "Sound On", "Sound Off", "Reset High Scores", "Name", "Score", "Next", "Press any Key", "Paused."};

        }
        System.gc();

    }

    /**
     * Handles a key press by gameState: in play it pauses, turns or starts walking and stores the
     * code in heldKey for updateGame; on the other screens it moves menuIndex, turns pages or
     * changes screen, freeing and loading data on the way.
     */
    public void keyPressed(int keyCode)
    {

        lastKeyCode = keyCode;
        switch (gameState)
        {
            case 0: //Game Run

                // Pausing records the time so Continue can keep it out of the level clock.
                if (keyCode == -7)//pause
                {
                    paused = 1;
                    pauseStartTime = System.currentTimeMillis();
                    gameState = 14;
                } else if ((keyCode == 52 || keyCode == -3) && inputLocked == 0)  //left
                {
                    // Crouched: the first press toward the other side only turns around; a second
                    // press starts crawling when no wall is ahead.
                    if (playerState == 15 && facing == 0)
                    {
                        playerState = 15;

                        facing = 4;
                        heldKey = 0;
                    } else if (playerState == 15 && facing == 4 && isWallAhead((byte) 99) == 0)
                    {

                        playerState = 16;
                        heldKey = 0;
                    }
                    // Facing is locked in the listed states: after a wall hit, falling, sliding,
                    // slide kick and flying kick.
                    if (playerState != -5 && playerState != -3 && playerState != 27 && facing != 4 && playerState != -28 && playerState != -27)
                    {
                        facing = 4;


                    }
                    // Idle starts walking; advanceFrame moves on to running after four frames.
                    if (playerState == 0)
                    {
                        playerState = 1;
                        frameIndex = 0;
                        comboStep = 0;
                    }
                } else if ((keyCode == 54 || keyCode == -4) && inputLocked == 0)  // right
                {
                    if (playerState == 15 && facing == 4)
                    {
                        playerState = 15;
                        facing = 0;
                        heldKey = 0;
                    } else if (playerState == 15 && facing == 0 && isWallAhead((byte) 99) == 0)
                    {
                        playerState = 16;
                        heldKey = 0;
                    }
                    if (playerState != -5 && playerState != -3 && playerState != 27 && facing != 0 && playerState != -28 && playerState != -27)
                    {
                        facing = 0;
                    }
                    if (playerState == 0)
                    {
                        playerState = 1;
                        frameIndex = 0;
                        comboStep = 0;
                    }
                }
                // Tips lock input through inputLocked; otherwise the code is kept until a release
                // or a one-shot action clears it.
                if (inputLocked == 0)
                {
                    heldKey = (byte) keyCode;
                }

                break;

            // Any key leaves the title. stepCounter becomes the starting y of the title art, which
            // drawMenu raises by 2 per paint; a 160-pixel-high screen starts it at 65.
            case 3: //title

                try
                {
                    if (soundOn == 1)
                    {
                        stopSound();
                    }

                    stepCounter = (byte) (screenHeight / 2 - 15);

                    System.gc();
                    gameState = 4;

                } catch (Exception e)
                {
                }
                break;

            case 4: //Main Menu

                // Every option also resets the run statistics and score.
                if (keyCode == -6) //menu select
                {
                    switch (menuIndex)
                    {
                        case 1:
                            gameState = 19;//Play Game
                            break;
                        case 2:

                            // Story and instructions come from the /text resource, read as slot 1;
                            // About uses slot 0.
                            loadLevelText(1, 0);
                            gameState = 23;//Story
                            break;
                        case 3:
                            loadLevelText(1, 0);
                            gameState = 9;//Instructions
                            break;
                        case 4:
                            gameState = 10;//High Scores
                            break;
                        case 5:
                            gameState = 11; //Settings
                            break;
                        case 6:
                            loadLevelText(0, 0);
                            gameState = 12; //About
                            break;
                        case 7:
                            gameState = 13;//Exit
                            break;

                    }
                    menuIndex = 1;
                    stepCounter = 0;
                    score = 0;
                    itemsCollected = 0;
                    livesUsed = 0;
                    enemiesKilled = 0;
                    totalScore = 0;

                }
                // Up wraps from 1 to 7, and down below from 7 to 1.
                if (keyCode == -1 || keyCode == -1)//up arrow
                {
                    menuIndex--;
                    if (menuIndex < 1)
                    {
                        menuIndex = 7;

                    }

                }

                if (keyCode == -2 || keyCode == -2)//down arrow
                {
                    menuIndex++;
                    if (menuIndex > 7)
                    {
                        menuIndex = 1;

                    }

                }

                break;

            // Continue prompt. Yes frees the level and reloads it through state 5; because
            // savedStage still equals stage, loadLevel resumes from the slot saved at the level
            // start and counts a life.
            case 6:
                if (keyCode == -6)
                {
                    try
                    {
                        // Saving the profile here also stores hasSaveGame.
                        saveRecord((byte) 0);

                        weaponType = 0;
                        weaponLines = null;
                        enemies = null;
                        levelData = null;
                        renderer.tileMap = null;

                        renderer.release();

                        health = 100;
                        resetFlag = 0;
                        gameState = 5;
                        menuIndex = 1;

                    } catch (Exception e)
                    {
                        System.out.println("error loading image" + e);
                    }

                } else if (keyCode == -7)
                {

                    // No ends the run: the level is freed, texts rebuilt for the end screen, and
                    // the score added to the total.
                    try
                    {
                        saveRecord((byte) 0);
                        weaponType = 0;

                        texts = null;
                        enemies = null;
                        levelData = null;
                        renderer.tileMap = null;
                        weaponLines = null;

                        // texts was nulled just above, so this call rebuilds it.
                        loadWeaponLines();
                        renderer.release();

                        totalScore += score;
                        gameState = 15;
                    } catch (Exception e)
                    {
                    }

                }


                break;

            // Level-over Ok resets per-level values and frees level data; savedStage 0 makes the
            // next load a fresh stage. Stages 1 to 4 go on to the next briefing, and after stage 5
            // the final message is shown.
            case 7:
                if (keyCode == -6)
                {
                    checkpointX = 0;
                    checkpointY = 0;
                    savedStage = 0;
                    exitTimer = 0;
                    health = 100;
                    pauseStartTime = 0;
                    levelSeconds = 0;
                    enemiesKilled = 0;
                    itemsCollected = 0;
                    livesUsed = 0;

                    enemies = null;
                    levelData = null;
                    System.gc();

                    renderer.tileMap = null;
                    weaponLines = null;
                    System.gc();

                    renderer.tileData = null;
                    System.gc();

                    renderer.palettes = null;
                    System.gc();


                    // The clock restarts here and again when the briefing ends.
                    levelStartTime = System.currentTimeMillis();

                    stepCounter = 0;
                    if (stage < 5)
                    {
                        stage++;
                        selectedStage++;
                        loadLevelText(2, selectedStage);
                        gameState = 22;
                    } else
                    {
                        texts = null;
                        renderer.release();
                        totalScore += score;
                        gameState = 16;
                        loadWeaponLines();
                    }

                }
                break;

            // Stage select: the row becomes both stage and selectedStage, the run is reset and the
            // briefing text for that stage is loaded.
            case 8: //stage selection

                if (keyCode == -6)//select
                {
                    if (menuIndex == 1)//Buddha Temple
                    {
                        selectedStage = 1;
                        stage = 1;
                    } else if (menuIndex == 2)//The Docks
                    {
                        selectedStage = 2;
                        stage = 2;
                    } else if (menuIndex == 3)//China Town
                    {
                        selectedStage = 3;
                        stage = 3;
                    } else if (menuIndex == 4)//The Warehouse
                    {
                        selectedStage = 4;
                        stage = 4;
                    } else if (menuIndex == 5)//Showdown
                    {
                        selectedStage = 5;
                        stage = 5;
                    }

                    keyStatus = 0;
                    doorKeyStatus = 0;
                    health = 100;
                    weaponType = 0;
                    weaponAmmo = 0;
                    levelStartTime = System.currentTimeMillis();
                    weaponLines = null;
                    menuIndex = 1;
                    score = 0;
                    totalScore = 0;
                    comboCount = 0;
                    texts = null;
                    titleImage = null;
                    System.gc();

                    stepCounter = 0;
                    loadLevelText(2, selectedStage);
                    gameState = 22;//level briefing

                }
                if (keyCode == -7) //back
                {
                    menuIndex = 1;
                    gameState = 4;
                }

                // Down wraps to 1 once menuIndex reaches the highest unlocked stage; the break
                // skips the up test.
                if (keyCode == -2 || keyCode == -2)//down arrow

                {

                    if (menuIndex >= maxStageUnlocked)
                    {
                        menuIndex = 1;
                    } else if (menuIndex < maxStageUnlocked)
                    {
                        menuIndex++;
                    }


                    break;
                }
                // Up wraps to the highest unlocked stage.
                if (keyCode == -1 || keyCode == -1)//up arrow
                {
                    menuIndex--;
                    if (menuIndex < 1)
                    {
                        menuIndex = maxStageUnlocked;
                    }

                }


                break;

            case 9: //instructions
            {
                if (keyCode == -7)//back
                {

                    for (byte i = 0; i < levelText.length; i++)
                    {
                        levelText[i] = null;
                    }
                    System.gc();

                    stepCounter = 0;
                    menuIndex = 1;
                    gameState = 4;

                }
                // Pages forward to page 1 at most; back clears the loaded lines and returns to the
                // menu.
                if (keyCode == -6)
                {
                    if (stepCounter < 1)
                    {
                        stepCounter++;
                    }
                }
                break;
            }

            case 10://show scores
                if (keyCode == -7)//back
                {
                    menuIndex = 1;
                    gameState = 4;

                }
                break;

            // Settings toggle only the sound flag, which reaches storage with the next profile
            // save; the second row opens the reset confirmation.
            case 11://settings
            {
                if (keyCode == -7)//back
                {
                    menuIndex = 1;
                    gameState = 4;

                }
                if (keyCode == -6)//settings select
                {

                    if (menuIndex == 1)
                    {
                        if (soundOn == 1)
                        {
                            soundOn = 0;
                        } else
                        {
                            soundOn = 1;
                        }

                    } else if (menuIndex == 2)
                    {
                        //Reset score
                        menuIndex = 1;
                        gameState = 24;
                    }
                }

                if (keyCode == -1 || keyCode == -1)//up arrow
                {
                    menuIndex--;
                    if (menuIndex < 1)
                    {
                        menuIndex = 2;

                    }

                }

                if (keyCode == -2 || keyCode == -2)//down arrow
                {
                    menuIndex++;
                    if (menuIndex > 2)
                    {
                        menuIndex = 1;

                    }

                }

                break;
            }

            case 12://about
            {
                if (keyCode == -7)//back
                {

                    for (byte i = 0; i < levelText.length; i++)
                    {
                        levelText[i] = null;
                    }
                    System.gc();

                    stepCounter = 0;
                    menuIndex = 1;
                    gameState = 4;

                }
                if (keyCode == -6)
                {
                    if (stepCounter < 1)
                    {
                        stepCounter++;
                    }
                }
                break;
            }

            // Confirming closes the application through the MIDlet.
            case 13: //exit

                if (keyCode == -6)
                {
                    midlet.exitGame();
                }

                if (keyCode == -7)//back
                {
                    menuIndex = 1;
                    gameState = 4;

                }
                break;

            // Continue adds the paused span to levelStartTime: paused at 10 s and resumed at 25 s
            // moves the start 15 s later, so the level timer leaves out the pause.
            case 14://pause
                if (keyCode == -6)//pause menu select
                {

                    switch (menuIndex)
                    {
                        case 1:

                            paused = 0;
                            levelStartTime += System.currentTimeMillis() - pauseStartTime;
                            pauseStartTime = 0;
                            menuIndex = 1;
                            if (trainingMode == 0)
                            {
                                gameState = 0;
                            } else
                            {
                                gameState = 25;
                            }

                            break;
                        case 2:
                            // Only the flag changes; the next sound played honours it.
                            if (soundOn == 1)
                            {
                                soundOn = 0;
                            } else
                            {
                                soundOn = 1;
                            }

                            break;
                        case 3:

                            // Quit leads to confirmation state 21 and ends training mode.
                            exitTimer = 90;
                            gameState = 21;
                            trainingMode = 0;

                            break;


                    }
                    stepCounter = 0;
                }
                if (keyCode == -1 || keyCode == -1)//up arrow
                {
                    menuIndex--;
                    if (menuIndex < 1)
                    {
                        menuIndex = 3;
                    }

                }

                if (keyCode == -2 || keyCode == -2)//down arrow
                {
                    menuIndex++;
                    if (menuIndex > 3)
                    {
                        menuIndex = 1;
                    }

                }

                break;

            // Game-over Ok frees level data, reloads the title art for the menus, then either asks
            // for a name through the MIDlet or returns to the menu.
            case 15:

                if (keyCode == -6)//ok
                {
                    try
                    {

                        levelData = null;
                        renderer.tileMap = null;

                        weaponLines = null;

                        titleImage = Image.createImage("/title");

                        if (addHighScore() == 1)
                        {

                            midlet.showNameForm();

                        } else
                        {
                            gameState = 4;
                            menuIndex = 1;
                        }


                    } catch (Exception e)
                    {
                    }
                }

                break;

            // Same as state 15, after the final stage.
            case 16://ok
                if (keyCode == -6)//ok
                {
                    try
                    {

                        levelData = null;
                        renderer.tileMap = null;

                        weaponLines = null;

                        titleImage = Image.createImage("/title");
                        if (addHighScore() == 1)
                        {
                            midlet.showNameForm();

                        } else
                        {
                            gameState = 4;
                            menuIndex = 1;
                        }

                    } catch (Exception e)
                    {
                    }
                }

                break;

            // Resume sets stage to 1 only as a default before loadRecord(1) reads the saved stage;
            // savedStage = stage then makes loadLevel take the resume branch and read the full
            // slot once levelData exists.
            case 19: //select game

                if (keyCode == -6)
                {
                    if (menuIndex == 3)//Resume Game
                    {
                        texts = null;
                        titleImage = null;
                        stage = 1;
                        System.gc();
                        stepCounter = 0;
                        menuIndex = 1;
                        health = 100;
                        loadRecord((byte) 1);
                        savedStage = (short) stage;
                        gameState = 5;
                        break;
                    }
                    if (menuIndex == 2)//New Game
                    {
                        // 90 is never a stage number, so the first load of the new game spawns a
                        // fresh stage.
                        savedStage = 90;
                        menuIndex = 1;
                        gameState = 8;
                        break;
                    }
                    // Training loads stage 1's tiles and then shows state 25.
                    if (menuIndex == 1)//Training
                    {
                        texts = null;
                        titleImage = null;
                        System.gc();
                        stepCounter = 0;
                        menuIndex = 1;
                        stage = 1;
                        trainingMode = 1;
                        gameState = 5;
                    }
                    break;
                }
                if (keyCode == -7)//back
                {
                    menuIndex = 1;
                    gameState = 4;
                    break;
                }
                // Up and down skip Resume Game when there is no slot: with a slot the rows run 1
                // to 3, without one 1 to 2.
                if (keyCode == -1 || keyCode == -1)//up arrow
                {
                    menuIndex--;
                    if (menuIndex < 1 && hasSaveGame == 1)
                    {
                        menuIndex = 3;
                    } else if (menuIndex < 1 && hasSaveGame != 1)
                    {
                        menuIndex = 2;
                    }
                } else if (keyCode == -2 || keyCode == -2)//down arrow
                {
                    if (hasSaveGame == 1 && menuIndex == 2)
                    {
                        menuIndex = 3;
                    } else if (menuIndex == 2 && hasSaveGame != 1)
                    {
                        menuIndex = 1;
                    } else
                    {
                        menuIndex++;
                    }
                    if (menuIndex > 3)
                    {
                        menuIndex = 1;
                    }
                }
                break;

            // Confirming frees the stage, restores title art and texts and returns to the menu;
            // back returns to the pause screen.
            case 21://confirm exit


                if (keyCode == -6)//leave the game
                {
                    try
                    {
                        paused = 0;
                        //Remove current stage
                        tempData = null;
                        renderer.tileMap = null;
                        enemies = null;
                        levelData = null;
                        System.gc();

                        renderer.tileData = null;
                        renderer.palettes = null;
                        weaponLines = null;
                        texts = null;
                        weaponType = 0;


                        renderer.release();
                        System.gc();

                        titleImage = Image.createImage("/title");

                        loadWeaponLines();

                        System.gc();

                        gameState = 4;
                        menuIndex = 1;
                    } catch (Exception e)

                    {
                        System.out.println("Exception in loading menu" + e);
                    }

                }
                if (keyCode == -7)//back to pause menu
                {
                    gameState = 14;
                    menuIndex = 1;
                }

                break;

            // Each press turns a briefing page. The level starts after 2 pages for stages 1 and 5,
            // 3 for stages 3 and 4, and 4 for stage 2, matching the pages drawLevelBriefing has.
            case 22: //level briefing

                if (keyCode == -6)//ok
                {
                    stepCounter++;

                    switch (selectedStage)
                    {
                        case 1:
                            if (stepCounter > 1)
                            {
                                gameState = 5;

                            }
                            break;
                        case 2:
                            // Stage 2's briefing has two text blocks: on reaching page 2 the
                            // second block is loaded, which drawLevelBriefing indexes from 0
                            // again.
                            if (stepCounter == 2)
                            {

                                for (int i = 0; i < levelText.length; i++)
                                {
                                    levelText[i] = null;
                                }

                                loadLevelText(2, 6);
                            }
                            if (stepCounter > 3)
                            {
                                gameState = 5;

                            }
                            break;
                        case 3:
                            if (stepCounter > 2)
                            {
                                gameState = 5;

                            }
                            break;
                        case 4:
                            if (stepCounter > 2)
                            {
                                gameState = 5;
                            }
                            break;
                        case 5:
                            if (stepCounter > 1)
                            {
                                gameState = 5;
                            }
                            break;
                    }
                    // Starting the level resets the clock and frees briefing text and icons before
                    // state 5 loads the stage.
                    if (gameState == 5)
                    {
                        levelStartTime = System.currentTimeMillis();
                        for (int i = 0; i < levelText.length; i++)
                        {
                            levelText[i] = null;
                        }
                        levelText = null;
                        System.gc();

                        iconImage = null;
                        allIcons = null;

                        stepCounter = 0;
                        System.gc();
                    }

                }
                break;

            case 23: //story

            {
                if (keyCode == -7)//back
                {

                    for (byte i = 0; i < levelText.length; i++)
                    {
                        levelText[i] = null;
                    }
                    System.gc();

                    stepCounter = 0;
                    menuIndex = 1;
                    gameState = 4;

                }
                if (keyCode == -6)
                {
                    if (stepCounter < 1)
                    {
                        stepCounter++;
                    }
                }
                break;
            }

            case 24:
                if (keyCode == -6)
                {
                    resetHighScores();
                    gameState = 10;
                }
                if (keyCode == -7)//back
                {
                    menuIndex = 1;
                    gameState = 4;

                }
                break;

            // Each case prepares the lesson that follows, since stepCounter advances after the
            // switch: at lesson 0, case 0 sets crouched attack state 17 and stepCounter becomes 1.
            // Lesson 5 wraps to 0 with the punch cycle.
            case 25://training

                if (keyCode == -6)

                {
                    playerX = -12;
                    playerY = 128;
                    frameIndex = 0;

                    switch (stepCounter)
                    {

                        case 0:
                            playerState = 17;
                            frameIndex = 0;
                            break;
                        case 1:
                            playerState = -27;
                            frameIndex = 0;
                            break;
                        case 2:
                            frameIndex = 0;
                            break;
                        case 3:
                            playerX = 30;
                            frameIndex = 0;
                            break;
                        case 4:
                            frameIndex = 0;
                            break;
                        case 5:
                            playerX = -12;
                            playerY = 128;
                            frameIndex = 0;
                            playerState = 3;
                            break;
                    }


                    if (stepCounter < 5)
                    {
                        stepCounter++;
                    } else
                    {
                        stepCounter = 0;
                    }

                }

                // Leaving training frees the stage data, restores title art, weapon and texts, and
                // returns to the menu.
                if (keyCode == -7)//back
                {
                    trainingMode = 0;

                    stepCounter = 0;


                    weaponLines = null;
                    tempData = null;
                    enemies = null;

                    texts = null;
                    levelData = null;
                    renderer.tileData = null;
                    renderer.tileMap = null;
                    renderer.palettes = null;

                    renderer.release();
                    System.gc();

                    try
                    {
                        titleImage = Image.createImage("/title");

                    } catch (Exception ec)
                    {
                    }
                    weaponType = 0;
                    weaponLines = null;
                    loadWeaponLines();

                    menuIndex = 1;
                    gameState = 4;
                }

                break;

        }
    }

    /**
     * In play only: releasing ends walking and running at once, turns climbing into holding the
     * ladder, and clears heldKey in attack and crouch states so updateGame does not repeat the
     * action; other states keep their key until their own code clears it.
     */
    public void keyReleased(int keyCode)
    {
        if (gameState == 0)
        {


            lastKeyCode = 0;
            prevState = playerState;
            if (playerState == 1)
            {
                heldKey = 0;
                playerFrame = 0;
                playerState = 0;
                frameIndex = 0;
                comboStep = 0;
            }

            if (playerState == -6)//climbing
            {
                heldKey = 0;
                playerState = -6;
            }

            if (playerState == -1)
            {
                heldKey = 0;
            }


            if (playerState == 2)
            {
                playerFrame = 0;
                playerState = 0;
                frameIndex = 0;
                comboStep = 0;
                heldKey = 0;
            }
            // Climbing stops on the rungs.
            if (playerState == -4)
            {
                playerState = -6;
                heldKey = 0;
            }
            if ((playerState >= 3 && playerState <= 8) || playerState == 15)
            {
                heldKey = 0;
            }
        }


    }

    /**
     * Repeats are ignored; held movement relies on heldKey staying set from press to release.
     */
    public void keyRepeated(int keyCode)
    {
    }


    /**
     * Main game logic update loop
     * Handles player movement, combat, physics, and falling
     */
    public void updateGame()
    {
        try
        {

            // heldKey is acted on each tick; branches that clear it make an action one-shot, while
            // walking leaves it set.
            if (heldKey != 0)
            {
                if (heldKey == 50 || heldKey == -1) // up
                {
                    // Climbing: tile 237 left of centre and 175 at centre, 15 px above, mean more
                    // ladder above; otherwise the climb ends as a vertical jump off the top.
                    if (playerState == -4)
                    {
                        if (tileAt((byte) -8, (byte) -15) == 237 && tileAt((byte) 0, (byte) -15) == 175)
                        {
                            // updateLadderClimb leaves frameIndex at 1, 2, 3, 4 in turn, so the
                            // player rises 4 px on three ticks of every four, 12 px per cycle.
                            if (frameIndex == 0 || frameIndex == 1 || frameIndex == 2 || frameIndex == 3)
                            {
                                playerY -= 4;
                            }
                        } else
                        {
                            playerState = -2;
                            frameIndex = 0;
                            comboStep = 0;
                            heldKey = 0;
                        }
                    } else if (tileAt((byte) -8, (byte) 0) == 237 && tileAt((byte) 0, (byte) 0) == 175 && playerState != -9 && playerState != -4 && playerState != -3)
                    {
                        // ladder
                        playerState = -4;
                        playerY -= 4;
                        playerFrame = 34;
                        // If no ladder continues 15 px above, the climb becomes a jump at once.
                        if (tileAt((byte) -8, (byte) -15) != 237 && tileAt((byte) 0, (byte) -15) != 175)
                        {
                            playerState = -2;
                            frameIndex = 0;
                            comboStep = 0;
                            heldKey = 0;
                        }

                    } else if (playerState == 15)
                    {
                        // stand up unless the head is blocked
                        if (isHeadBlocked((byte) 99) == 0)
                        {
                            playerState = 0;
                            playerFrame = 0;
                        }
                        heldKey = 0;

                    } else if (playerState == 0)
                    {
                        playerState = -1;

                        frameIndex = 0;
                    } else if (playerState == -5)
                    {
                        playerState = -2;
                        frameIndex = 0;
                        comboStep = 0;
                    }
                } else if (heldKey == 52 || heldKey == -3) // left
                {
                    // Facing left is locked in the listed states.
                    if (playerState != -5 && playerState != -3 && playerState != 23 && playerState != 27 && playerState != -28 && playerState != -99 && playerState != -27)
                    {
                        facing = 4;

                    }
                    // Holding a ladder, left drops off into a fall.
                    if (playerState == -6)
                    {
                        playerState = -3;
                        frameIndex = 0;
                        comboStep = 0;
                        heldKey = 0;
                    }
                    // A wall ahead stops only ground states; states from 15 up return to the
                    // crouch pose and lower ones to idle.
                    if (isWallAhead((byte) 99) == 1 && playerState != 25 && playerState != 26 && playerState != 24 && playerState != 21 && playerState != 23 && playerState != -1 && playerState != -2 && playerState != -3 && playerState != -5 && playerState != -6 && playerState != -99 && playerState != -28)
                    {
                        // stop moving
                        if (playerState < 15)
                        {
                            playerState = 0;
                            frameIndex = 0;
                            playerFrame = 0;
                            comboStep = 0;
                            heldKey = 0;
                        } else
                        {
                            playerState = 15;
                            playerFrame = 15;
                            frameIndex = 0;
                            comboStep = 0;
                            heldKey = 0;
                        }
                    }
                } else if (heldKey == 54 || heldKey == -4) // right
                {

                    if (playerState != -5 && playerState != -3 && playerState != 23 && playerState != 27 && playerState != -28 && playerState != -99 && playerState != -27)
                    {
                        facing = 0;

                    }

                    if (playerState == -6)
                    {
                        playerState = -3;
                        frameIndex = 0;
                        comboStep = 0;
                        heldKey = 0;
                    }
                    if (isWallAhead((byte) 99) == 1 && playerState != 25 && playerState != 26 && playerState != 24 && playerState != 21 && playerState != 23 && playerState != -1 && playerState != -2 && playerState != -5 && playerState != -3 && playerState != -4 && playerState != -6 && playerState != -99 && playerState != -28)
                    {
                        // stop moving
                        if (playerState < 15)
                        {
                            playerState = 0;
                            frameIndex = 0;
                            playerFrame = 0;
                            comboStep = 0;
                            heldKey = 0;
                        } else
                        {
                            playerState = 15;
                            playerFrame = 15;
                            frameIndex = 0;
                            comboStep = 0;
                            heldKey = 0;
                        }
                    }

                } else if (heldKey == 56 || heldKey == -2) // down
                {
                    // Tiles 238 and 239 under the feet are a ladder top: the player steps 24 px
                    // down onto it, or back to idle if no ladder continues below.
                    if (tileAt((byte) -8, (byte) 15) == 238 && tileAt((byte) 0, (byte) 15) == 239 && playerState != -6 && playerState != -3)//ladder top
                    {
                        heldKey = 0;
                        playerState = -6;
                        playerFrame = 12;
                        playerY += 24;
                        if (tileAt((byte) 0, (byte) 15) != 239 && tileAt((byte) 0, (byte) 15) != 175)
                        {
                            playerState = 0;
                            frameIndex = 0;
                            playerFrame = 0;
                            heldKey = 0;
                        }
                    } else if (playerState == -6)
                    {
                        //climbing down
                        if (tileAt((byte) 0, (byte) 15) != 175 && tileAt((byte) 0, (byte) 15) != 239)
                        {
                            // Each tick moves 8 px down while 175 or 239 lies under the feet;
                            // otherwise the player steps off to idle.
                            playerState = 0;
                            frameIndex = 0;
                            playerFrame = 0;
                            heldKey = 0;
                        } else
                        {
                            playerFrame = 12;
                            playerY += 8;
                        }
                    } else if (playerState == 0)
                    {
                        // crouch
                        playerState = 15;
                        playerFrame = 15;
                        comboStep = 0;
                        frameIndex = 0;
                    } else if (playerState == -5)
                    {
                        playerState = -3;
                        frameIndex = 0;
                        heldKey = 0;
                    } else if (playerState == 15 && lookDownOffset < 30)
                    {
                        lookDownOffset += 2;
                    }
                } else if (heldKey == 53 && playerState != -1 && playerState != -2 && trolleyOn != 1 && switchOn != 1)//attack 5
                {

                    if (isWallAhead((byte) 99) == 0 || godMode == 1)
                    {
                        if (playerState == 0 && weaponType == 0)
                        {

                            // An unarmed punch is picked at random from states 3 to 8, since
                            // Math.abs(nextInt()) % 6 gives 0 to 5.
                            random = new Random();
                            playerState = (byte) (3 + (Math.abs(random.nextInt()) % 6));

                            frameIndex = 0;
                            // stopSound clears currentSound, so the sound is loaded again here;
                            // states 3 to 5 and 6 to 8 use two different files.
                            if (soundOn == 1)
                            {
                                stopSound();
                                try
                                {
                                    if (currentSound == null)
                                    {
                                        if (playerState >= 3 && playerState <= 5)
                                        {
                                            currentSound = loadSound((GameMIDlet) midlet, "/brucepuncht.ott", soundBuffer);
                                        } else if (playerState >= 6 && playerState <= 8)
                                        {
                                            currentSound = loadSound((GameMIDlet) midlet, "/brucepuncht1.ott", soundBuffer);
                                        }
                                    }
                                } catch (Exception e)
                                {
                                }
                                currentSound.play(1);
                            }
                        } else if (playerState == 15 && weaponType == 0)
                        {
                            random = new Random();
                            // The low random bit picks crouched attack 17 or 18.
                            playerState = (byte) (17 + (Math.abs(random.nextInt()) & 1));
                            frameIndex = 0;
                            if (soundOn == 1)
                            {
                                stopSound();
                                try
                                {
                                    if (currentSound == null)
                                    {
                                        if (playerState == 17)
                                        {
                                            currentSound = loadSound((GameMIDlet) midlet, "/brucepuncht.ott", soundBuffer);
                                        } else if (playerState == 18)
                                        {
                                            currentSound = loadSound((GameMIDlet) midlet, "/brucepuncht1.ott", soundBuffer);
                                        }
                                    }
                                } catch (Exception e)
                                {
                                }
                                currentSound.play(1);
                            }
                        } else if ((playerState == 0 || playerState == 9 || playerState == 10) && weaponType == 1)
                        {
                            // Stick chain: pressing again during 9 or 10 moves to the next state
                            // without resetting frameIndex. Each script for 9, 10 and 11 extends
                            // the previous one, so the animation continues where it was.
                            if (playerState == 9)
                            {
                                playerState = 10;
                            } else if (playerState == 10)
                            {
                                playerState = 11;
                            } else if (playerState == 0)
                            {
                                frameIndex = 0;
                                comboStep = 0;
                                playerState = 9;

                                if (soundOn == 1)
                                {
                                    stopSound();
                                    try
                                    {
                                        if (currentSound == null)
                                        {
                                            currentSound = loadSound((GameMIDlet) midlet, "/bruceleestick1.ott", soundBuffer);
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    currentSound.play(1);
                                }
                            }

                        } else if (playerState == 15 && weaponType == 1)
                        {
                            frameIndex = 0;
                            comboStep = 0;
                            playerState = 20;
                            if (soundOn == 1)
                            {
                                stopSound();
                                try
                                {
                                    if (currentSound == null)
                                    {
                                        currentSound = loadSound((GameMIDlet) midlet, "/bruceleestick1.ott", soundBuffer);
                                    }
                                } catch (Exception e)
                                {
                                }
                                currentSound.play(1);
                            }
                        } else if ((playerState == 0 || playerState == 12 || playerState == 13) && weaponType == 2)
                        {
                            // The nunchaku chain 12, 13, 14 works the same way with scripts that
                            // extend one another.
                            if (playerState == 12)
                            {
                                playerState = 13;
                            } else if (playerState == 13)
                            {
                                playerState = 14;
                            } else if (playerState == 0)
                            {
                                frameIndex = 0;
                                comboStep = 0;
                                playerState = 12;
                                if (soundOn == 1)
                                {
                                    stopSound();
                                    try
                                    {
                                        if (currentSound == null)
                                        {
                                            currentSound = loadSound((GameMIDlet) midlet, "/bruceleestick1.ott", soundBuffer);
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    currentSound.play(1);
                                }
                            }
                        } else if (playerState == 15 && weaponType == 2)
                        {
                            frameIndex = 0;
                            comboStep = 0;
                            playerState = 19;
                            if (soundOn == 1)
                            {
                                stopSound();
                                try
                                {
                                    if (currentSound == null)
                                    {
                                        currentSound = loadSound((GameMIDlet) midlet, "/bruceleestick1.ott", soundBuffer);
                                    }
                                } catch (Exception e)
                                {
                                }
                                currentSound.play(1);

                            }

                        } else if (playerState == 27)//sliding on a slope
                        {
                            // Attacking while sliding starts the slide kick if still on the slope
                            // tile.
                            frameIndex = 0;
                            if (tileAt((byte) 0, (byte) 16) == 207)
                            {
                                playerState = -28;
                            }

                            prevState = 0;
                        }
                    }
                    heldKey = 0;

                } else if (heldKey == 51 && playerState == 0)//flying kick 3
                {
                    // Flying kick (3) only from idle, and only with no wall ahead unless godMode.
                    if (isWallAhead((byte) 99) == 0 || godMode == 1)
                    {

                        frameIndex = 0;
                        playerState = -27;
                        prevState = 0;
                        heldKey = 0;
                    }
                } else if (heldKey == 48)//drop weapon 0
                {
                    // Dropping clears the weapon and its line table together, so drawHud never
                    // draws a table for a weapon no longer held.
                    if (weaponType == 1 || weaponType == 2)
                    {
                        weaponType = 0;
                        weaponAmmo = 0;
                        weaponLines = null;
                    }

                    heldKey = 0;
                } else if (heldKey == 49)//split kick or combo 1
                {

                    // With a combo available, 1 picks state 24 or 25 at random and drops the
                    // weapon; otherwise it starts the split kick, and heldKey stays 49 until
                    // updateSplitKick lands.
                    if (playerState == 0 && comboCount != 0)//lethal combo
                    {
                        if (isWallAhead((byte) 99) == 0 || godMode == 1)
                        {
                            if ((Math.abs(random.nextInt()) & 1) == 0)
                            {
                                playerState = 24;
                            } else
                            {
                                playerState = 25;
                            }
                            heldKey = 0;
                            frameIndex = 0;
                            comboStep = 0;
                            weaponType = 0;
                            weaponAmmo = 0;
                            // weaponType is 0 here, so this call only toggles texts.
                            loadWeaponLines();
                            comboCount--;
                        }
                    } else if (playerState == 0 && (isWallAhead((byte) 99) == 0 || godMode == 1))
                    {
                        frameIndex = 0;
                        playerState = -9;
                    }
                }
            }


            // Non-negative states animate through advanceFrame; negative ones run their own
            // movement, and each increments frameIndex itself except the flying kick, counted
            // here.
            if (playerState >= 0)
            {
                advanceFrame();
            } else if (playerState == -1)
            {
                updateAerial();

            } else if (playerState == -2)
            {
                updateJump();

            } else if (playerState == -3)

            {
                updateFall();

            } else if (playerState == -4)
            {
                updateLadderClimb();
            } else if (playerState == -9)
            {
                updateSplitKick();

            } else if (playerState == -27)
            {
                updateFlyingKick();
                frameIndex++;
            } else if (playerState == -28)
            {

                // Slide kick: frameIndex stays at 2 while the slope tile remains, moving 8 px per
                // tick; when the slope ends it jumps to 4 for recovery frames 30 and 4, then
                // returns to idle.
                if (frameIndex == 0)
                {
                    playerFrame = 20;
                } else if (frameIndex == 1)
                {
                    playerFrame = 13;

                } else if (frameIndex >= 2 && frameIndex <= 3)
                {
                    playerFrame = 13;

                    if (tileAt((byte) 0, (byte) 16) == 207)
                    {
                        playerX += (1 - (facing >> 1)) * 8;
                    } else
                    {
                        frameIndex = 4;
                    }

                } else if (frameIndex == 4)
                {
                    playerFrame = 30;
                } else if (frameIndex == 5)
                {
                    playerFrame = 4;
                } else
                {
                    playerFrame = 0;
                    playerState = 0;
                }

                if (frameIndex != 2 && frameIndex != 3)
                {
                    frameIndex++;
                }

            } else if (playerState == -6 && tileAt((byte) 0, (byte) 0) != 175 && tileAt((byte) 0, (byte) 0) != 239)
            {
                // left the ladder
                playerState = 0;
                frameIndex = 0;
                playerFrame = 0;
                heldKey = 0;
            }

            // Ground under the feet: the loop counts objects that do not carry the player (column
            // 6 is 1 on kinds 1, 2 or 4); only when none carries the player is playerY snapped to
            // the tile row.
            if (checkGround((byte) 99, (byte) 0) == 1)
            {
                byte count = 0;
                for (byte i = 0; i < levelData.enemies.length; i++)
                {
                    if (levelData.enemies[i][6] == 1 && (levelData.enemies[i][0] == 1 || levelData.enemies[i][0] == 2 || levelData.enemies[i][0] == 4))
                    {

                    } else
                    {
                        count++;
                    }
                }

                // snap to the floor unless standing on a platform object
                if (count == levelData.enemies.length)
                {
                    if (jumpCarry != 0)
                    {
                        // Snap: playerY 37 gives (37 >> 3) << 3 = 32, plus 3 is 35; jumpCarry is
                        // added once and cleared.
                        playerY = (short) (((playerY >> 3) << 3) + 3 + jumpCarry);//floor to tile
                        jumpCarry = 0;
                    } else
                    {
                        jumpCarry = 0;
                        playerY = (short) (((playerY >> 3) << 3) + 3);//floor to tile
                    }
                }

            } else

            {
                //fall
                byte count = 0;
                // No ground and no carrying object: any state not already airborne, on a ladder or
                // in a kick starts falling.
                for (byte i = 0; i < levelData.enemies.length; i++)
                {
                    if (levelData.enemies[i][6] == 1 && (levelData.enemies[i][0] == 1 || levelData.enemies[i][0] == 2 || levelData.enemies[i][0] == 4))
                    {

                    } else
                    {
                        count++;
                    }
                }

                if (count == levelData.enemies.length && playerState != -1 && playerState != -2 && playerState != -3 && playerState != -4 && playerState != -5 && playerState != -6 && playerState != 23 && playerState != -27 && playerState != -9)
                {
                    playerState = -3;
                    frameIndex = 0;
                    comboStep = 0;
                }

            }


            // The look-down offset relaxes by 2 per tick while no key is held.
            if (lookDownOffset > 0 && heldKey == 0)//recover
            {
                lookDownOffset -= 2;
            }


            if (facing == 0)
            {
                if (cameraX < 0)
                {
                    cameraX += 2;
                }
            } else if (facing == 4)
            {
                if (cameraX > 0)
                {
                    cameraX -= 2;
                }
            }

            // The scroll target is the player plus camera offset, lowered by the look-down offset.
            renderer.scrollTo(playerX + cameraX, playerY + lookDownOffset);
        } catch (Exception e)
        {
            // Any exception in the tick ends play: crawling (state 16) leads to the level-over
            // screen, anything else to the continue prompt.
            gameState = playerState == 16 ? (byte) 7 : (byte) 6;
        }
    }

    /**
     * Steps the flying kick by frameIndex, which updateGame increments after each call. Ground
     * must stay under the feet, tested deeper while the player is raised, or the kick cancels to
     * idle. Vertical moves are -12, +1, 0, +3 and +8, summing to 0, so the kick lands at take-off
     * height after five 8-px forward steps.
     */
    public void updateFlyingKick()
    {
        switch (frameIndex)
        {
            case 0:
                if (checkGround((byte) 99, (byte) 0) == 1)
                {
                    playerFrame = 27;
                } else
                {
                    playerFrame = 0;
                    playerState = 0;
                }
                break;
            case 1:
                playerFrame = 35;
                if (isWallAhead((byte) 99) == 0 && playerX - 8 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                }
                // Ground is tested before rising 12 px.
                if (checkGround((byte) 99, (byte) 0) == 0)
                {
                    playerFrame = 0;
                    playerState = 0;
                }
                playerY -= 12;
                break;

            case 2:
                playerFrame = 36;
                if (isWallAhead((byte) 99) == 0 && playerX - 8 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                }

                // While raised, the ground test looks deeper, 12 then 11 then 8 px, as the player
                // comes down.
                if (checkGround((byte) 99, (byte) 12) == 0)
                {
                    playerFrame = 0;
                    playerState = 0;
                }

                playerY += 1;
                break;
            case 3:

                playerFrame = 36;
                if (isWallAhead((byte) 99) == 0 && playerX - 8 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                }
                if (checkGround((byte) 99, (byte) 11) == 0)
                {
                    playerFrame = 0;
                    playerState = 0;
                }

                break;
            case 4:
                playerFrame = 36;
                if (isWallAhead((byte) 99) == 0 && playerX - 8 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                }

                playerY += 3;

                if (checkGround((byte) 99, (byte) 8) == 0)
                {
                    playerFrame = 0;
                    playerState = 0;
                }

                break;
            case 5:
                playerFrame = 36;

                if (isWallAhead((byte) 99) == 0 && playerX - 8 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 8;
                }

                playerY += 8;
                break;
            case 6:
                // Landing frames slide 1 and then 7 px further.
                playerFrame = 29;
                if (isWallAhead((byte) 99) == 0 && playerX - 1 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 1;

                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 1;
                }

                break;
            case 7:
                playerFrame = 30;

                if (isWallAhead((byte) 99) == 0 && playerX - 7 > -52 && facing == 4)
                {
                    playerX += (1 - (facing >> 1)) * 7;

                } else if (isWallAhead((byte) 99) == 0 && facing == 0)
                {
                    playerX += (1 - (facing >> 1)) * 7;
                }

                break;
            case 8:
                playerFrame = 4;

                break;
            default:
                // From frameIndex 9 on: with ground the feet snap to the tile row and landing
                // reaction 21 plays; without ground the player falls.
                if (checkGround((byte) 99, (byte) 0) == 1)
                {
                    playerY = (short) (((playerY >> 3) << 3) + 3);//floor to tile
                    playerFrame = 0;
                    playerState = 21;// land on ground
                    frameIndex = 0;
                    heldKey = 0;
                } else
                {
                    playerState = -3;
                    frameIndex = 0;
                    heldKey = 0;
                }

                break;
        }
    }

    /**
     * Climbing animation: frames 34 and 25 alternate while facing flips, a four-step cycle; the
     * default branch sets frameIndex to 0 and the increment makes it 1, so the cycle repeats 1, 2,
     * 3, 4. updateGame does the rising, and a released key turns the climb into holding the
     * ladder.
     */
    public void updateLadderClimb()
    {
        switch (frameIndex)
        {
            case 0:
                playerFrame = 34;
                facing = 0;
                break;
            case 1:
                playerFrame = 25;
                facing = 4;
                break;
            case 2:
                playerFrame = 34;
                facing = 4;
                break;
            case 3:
                playerFrame = 25;
                facing = 0;
                break;
            default:
                playerFrame = 34;
                facing = 0;
                frameIndex = 0;
                break;
        }

        frameIndex++;
        if (heldKey == 0)//interrupted
        {
            playerState = -6;
            frameIndex = 0;
        }
    }

    /**
     * Vertical jump: rises 8, 12 and 12 px unless the head is blocked, 32 px at most, hangs a
     * tick, then drops 8 px per tick for up to four ticks while there is no ground; frameIndex 8
     * lands or falls, and landing during 4 to 7 skips straight to 8.
     */
    public void updateJump()
    {

        switch (frameIndex)
        {
            case 0:
                if (isHeadBlocked((byte) 99) == 0)
                {
                    playerY -= 8;
                }

                playerFrame = 45;
                break;
            case 1:
            case 2:
                playerFrame = 10;
                if (isHeadBlocked((byte) 99) == 0)
                {
                    playerY -= 12;
                }
                break;
            case 3:

                playerFrame = 11;

                break;
            case 4:
            case 5:

            case 6:
            case 7:

                playerFrame = 11;
                if (checkGround((byte) 99, (byte) 0) == 0)
                {
                    playerY += 8;
                }
                break;
            case 8:

                playerFrame = 9;

                if (checkGround((byte) 99, (byte) 0) == 1)
                {
                    playerY = (short) (((playerY >> 3) << 3) + 3);//floor to tile
                    playerFrame = 0;
                    playerState = 0;
                    frameIndex = 0;
                    heldKey = 0;

                } else
                {
                    playerState = -3;
                    frameIndex = 0;
                    heldKey = 0;
                }
                break;
        }
        frameIndex++;

        if (checkGround((byte) 99, (byte) 0) == 1 && frameIndex >= 4 && frameIndex < 8)//quick land on ground
        {
            frameIndex = 8;
        }

        // Tiles 202 to 207 at 8 or 16 px ahead near head height grab the wall (-5). x snaps to the
        // tile grid plus 3 and, if only the far tile matched, moves 6 px toward it: playerX 37
        // becomes 35, then 41.
        if ((tileAt((byte) 16, (byte) -8) >= 202 && tileAt((byte) 16, (byte) -8) <= 207 && facing == 0) || (tileAt((byte) 8, (byte) -8) >= 202 && tileAt((byte) 8, (byte) -8) <= 207 && facing == 0))//collision hit
        {

            playerX = (short) (((playerX >> 3) << 3) + 3);//floor to tile
            if (tileAt((byte) 8, (byte) -8) < 202 || tileAt((byte) 8, (byte) -8) > 207)
            {
                playerX += 6;
            }

            playerFrame = 45;
            frameIndex = 0;
            playerState = -5;
            heldKey = 0;
        } else

        if ((tileAt((byte) -16, (byte) -8) >= 202 && tileAt((byte) -16, (byte) -8) <= 207 && facing == 4) || (tileAt((byte) -8, (byte) -8) >= 202 && tileAt((byte) -8, (byte) -8) <= 207 && facing == 4))//collision hit
        {

            // Same wall grab facing left, moving 6 px left when only the far tile matched.
            playerX = (short) (((playerX >> 3) << 3) + 3);//floor to tile
            if (tileAt((byte) -8, (byte) -8) < 202 || tileAt((byte) -8, (byte) -8) > 207)
            {
                playerX -= 6;
            }

            playerFrame = 45;
            frameIndex = 0;
            playerState = -5;
            heldKey = 0;

        }
        // Air control: held left or right moves 8 px, only toward the current facing and only when
        // isSolidNearby finds nothing on that side.
        if (heldKey == 52 || heldKey == -3)
        {
            if (isSolidNearby() == 0)
            {
                if (facing == 4)
                {
                    if (playerX - 8 > -52)
                    {
                        playerX -= 8;
                    }

                }
            }
        } else if (heldKey == 54 || heldKey == -4)
        {
            if (isSolidNearby() == 0)
            {
                if (facing == 0)
                {
                    playerX += 8;

                }
            }
        }

        // Keys 1 and 5 only change the airborne pose; frame 13 from key 5 is among the poses
        // updateFighters treats as a hit.
        if (heldKey == 49)
        {
            if (isWallAhead((byte) 99) == 0)
            {
                playerFrame = 14;
            }

        } else if (heldKey == 53)//aerial kick
        {
            if (isWallAhead((byte) 99) == 0)
            {
                playerFrame = 13;

            }
        }
    }

    /**
     * Split kick: rises 8 px on three ticks (24 px), holds kick frame 14, then descends 4, 4, 8
     * and 8 px, another 24, while there is no ground, and lands or falls at frameIndex 9. Touching
     * ground during 4 to 7 skips to 8.
     */
    public void updateSplitKick()
    {
        switch (frameIndex)
        {
            case 0:
                playerFrame = 9;
                break;
            case 1:
            case 2:

            case 3:
                playerFrame = 10;
                if (isHeadBlocked((byte) 99) == 0)
                {
                    playerY -= 8;
                }
                break;
            case 4:
                playerFrame = 14;
                break;
            case 5:
            case 6:
                if (frameIndex == 5)
                {
                    playerFrame = 14;
                }
                if (checkGround((byte) 99, (byte) 0) == 0)
                {
                    playerY += 4;
                }
                break;

            case 7:
            case 8:
                playerFrame = 11;
                if (checkGround((byte) 99, (byte) 0) == 0)
                {
                    playerY += 8;
                }
                break;
            case 9:
                if (checkGround((byte) 99, (byte) 0) == 1)
                {
                    playerFrame = 9;
                    playerState = 0;
                    frameIndex = 0;
                    heldKey = 0;

                } else
                {
                    playerY += 4;
                    playerState = -3;
                    frameIndex = 0;
                    heldKey = 0;
                }
                break;
        }
        frameIndex++;

        if (checkGround((byte) 99, (byte) 0) == 1 && frameIndex >= 4 && frameIndex < 8)//quick land on ground
        {
            frameIndex = 8;
        }


    }

    /**
     * Forward jump: like updateJump but 24 px up over ticks 1 to 3 with a 4-px forward step on
     * every airborne tick. The same wall grab applies, and ladder tiles 4 px above the feet catch
     * the ladder.
     */
    public void updateAerial()
    {
        switch (frameIndex)
        {
            case 0:
                playerFrame = 9;
                break;
            case 1:

            case 2:
            case 3:

                playerFrame = 10;
                if (isHeadBlocked((byte) 99) == 0)
                {
                    playerY -= 8;
                }
                if (isWallAhead((byte) 99) == 0 && playerX - 4 > -52)
                {
                    playerX += (1 - (facing >> 1)) * 4;
                }
                break;


            case 4:
                playerFrame = 11;
                if (isWallAhead((byte) 99) == 0 && playerX - 4 > -52)
                {
                    playerX += (1 - (facing >> 1)) * 4;
                }

                break;
            case 5:

            case 6:
                if (frameIndex == 5)
                {
                    playerFrame = 11;
                    if (heldKey == 53)
                    {
                        heldKey = 0;
                    }
                }
                if (checkGround((byte) 99, (byte) 0) == 0)
                {
                    playerY += 4;
                }

                if (isWallAhead((byte) 99) == 0 && playerX - 4 > -52)
                {
                    playerX += (1 - (facing >> 1)) * 4;
                }
                break;
            case 7:
            case 8:
                playerFrame = 11;
                if (checkGround((byte) 99, (byte) 0) == 0)
                {
                    playerY += 4;
                }
                if (isWallAhead((byte) 99) == 0 && playerX - 4 > -52)
                {
                    playerX += (1 - (facing >> 1)) * 4;
                }
                break;

            case 9:
                if (checkGround((byte) 99, (byte) 0) == 1)
                {
                    playerFrame = 9;
                    playerState = 0;
                    frameIndex = 0;
                    heldKey = 0;

                } else
                {
                    playerY += 4;
                    playerState = -3;
                    frameIndex = 0;
                    heldKey = 0;
                }

                break;
        }

        frameIndex++;

        // An early landing also drops a held attack so touching down does not punch at once.
        if (checkGround((byte) 99, (byte) 0) == 1 && frameIndex >= 4)//quick land on ground
        {

            if (frameIndex < 8)
            {
                frameIndex = 8;
            }
            if (heldKey == 53)
            {
                heldKey = 0;
            }
        }

        if ((tileAt((byte) 16, (byte) -8) >= 202 && tileAt((byte) 16, (byte) -8) <= 207 && facing == 0) || (tileAt((byte) 8, (byte) -8) >= 202 && tileAt((byte) 8, (byte) -8) <= 207 && facing == 0))//collision hit
        {

            playerX = (short) (((playerX >> 3) << 3) + 3);//floor to tile
            if (tileAt((byte) 8, (byte) -8) < 202 || tileAt((byte) 8, (byte) -8) > 207)
            {
                playerX += 6;
            }

            playerFrame = 45;
            frameIndex = 0;
            playerState = -5;
            heldKey = 0;

        } else

        if ((tileAt((byte) -16, (byte) -8) >= 202 && tileAt((byte) -16, (byte) -8) <= 207 && facing == 4) || (tileAt((byte) -8, (byte) -8) >= 202 && tileAt((byte) -8, (byte) -8) <= 207 && facing == 4))//collision hit
        {
            playerX = (short) (((playerX >> 3) << 3) + 3);//floor to tile
            if (tileAt((byte) -8, (byte) -8) < 202 || tileAt((byte) -8, (byte) -8) > 207)
            {
                playerX -= 6;
            }

            playerFrame = 45;
            frameIndex = 0;
            playerState = -5;
            heldKey = 0;

        } else if (tileAt((byte) -8, (byte) -4) == 237 && tileAt((byte) 0, (byte) -4) == 175)//ladder hit
        {
            // Catching a ladder lifts the player 4 px and holds on (-6).
            playerY -= 4;
            playerState = -6;
            frameIndex = 0;
            playerFrame = 34;
            heldKey = 0;
            comboStep = 0;
        }
        // Air control as in updateJump; a held 5 with no wall ahead shows kick frame 13.
        if (heldKey == 52 || heldKey == -3)
        {
            if (isSolidNearby() == 0)//and no collision
            {
                if (facing == 4)
                {
                    if (playerX - 8 > -52)
                    {
                        playerX -= 8;
                    }

                }
            }
        } else if (heldKey == 54 || heldKey == -4)
        {
            if (isSolidNearby() == 0)//and no collision
            {
                if (facing == 0)
                {
                    playerX += 8;
                }

            }
        } else if (heldKey == 53 && isWallAhead((byte) 99) == 0)
        {
            playerFrame = 13;
        }
    }

    /**
     * Falling; a long fall costs health on landing
     */
    public void updateFall()
    {

        // First tick: falling pose and a 4-px drift toward the facing side when nothing solid is
        // near.
        if (frameIndex == 0)
        {
            playerFrame = 11;
            frameIndex++;
            if (isSolidNearby() == 0 && playerX - 4 > -52)//and no collision
            {
                playerX += (1 - (facing >> 1)) * 4;
            }
        } else if (frameIndex >= 1 && frameIndex < 3)
        {
            // frameIndex stays at 1 while airborne; each tick falls 4 px and counts fallTicks, and
            // more than 20 ticks (over 80 px) switches to the heavy-landing frames.
            if (checkGround((byte) 99, (byte) 0) == 1)
            {
                playerFrame = fallTicks <= 20 ? (byte) 11 : (byte) 39;
                // Landing jumps to 4, so frameIndex 3 is never used.
                frameIndex = 4;
            } else
            {
                playerFrame = fallTicks <= 20 ? (byte) 11 : (byte) 38;
                playerY += 4;
                fallTicks++;
            }
        } else if (frameIndex == 4)
        {
            playerFrame = fallTicks <= 20 ? (byte) 11 : (byte) 39;
            frameIndex++;
        } else if (frameIndex == 5)
        {
            playerFrame = fallTicks <= 20 ? (byte) 9 : (byte) 40;
            frameIndex++;
        } else if (frameIndex == 6)
        {
            // Damage only after more than 20 ticks, half the tick count: a 30-tick fall of 120 px
            // costs 15 health.
            health -= fallTicks > 20 ? fallTicks / 2 : 0;

            jumpCarry = 0;
            fallTicks = 0;
            playerFrame = 0;
            playerState = 0;
            heldKey = 0;
            frameIndex = 0;
        }


    }

    /**
     * Looks for a solid tile (192 to 234) on the side the player faces: rows from 15 down to -13
     * in 2-px steps, each scanning 16 one-pixel columns to the left and 8 two-pixel columns to the
     * right; hits on the other side are ignored.
     */
    public byte isSolidNearby()
    {
        byte wallHeight = 15;
        for (byte i = wallHeight; i > -15; i -= 2)//wall height
        {
            for (byte j = -16; j < 0; j++)//wall depth
            {


                short thisTile1 = tileAt((byte) j, (byte) i);
                if ((thisTile1 >= 192 && thisTile1 < 235))
                {
                    if (facing == 4)//only in the facing direction
                    {
                        return 1;

                    }
                }
            }

            for (byte j = 16; j > 0; j -= 2)//wall depth
            {


                short thisTile1 = tileAt((byte) j, (byte) i);
                if ((thisTile1 >= 192 && thisTile1 < 235))
                {
                    if (facing == 0)//only in the facing direction
                    {
                        return 1;

                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns 1 if any object carries the player (column 6 is 1 on kinds 1, 2 or 4), or if the
     * tile 15 + diff px below the reference point is 192 to 235 or a ladder top, 238 or 239. type
     * is not read; diff lets callers look deeper while the player is raised.
     */
    public byte checkGround(byte type, byte diff)
    {
        short buffer = 15;
        short thisTile1 = tileAt((byte) 0, (byte) (buffer + diff));
        for (byte i = 0; i < levelData.enemies.length; i++)
        {
            if (levelData.enemies[i][6] == 1 && (levelData.enemies[i][0] == 1 || levelData.enemies[i][0] == 2 || levelData.enemies[i][0] == 4))//standing on a platform object
            {
                return 1;
            }
        }


        if (((thisTile1 >= 192 && thisTile1 <= 235) || thisTile1 == 238 || thisTile1 == 239))
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Samples 15 px above the reference point at x -4, 0 and +4; any tile 192 to 235 blocks
     * rising.
     */
    public byte isHeadBlocked(byte type)
    {

        short thisTile1 = tileAt((byte) 0, (byte) -15);
        short thisTile2 = tileAt((byte) 4, (byte) -15);
        short thisTile3 = tileAt((byte) -4, (byte) -15);
        if (thisTile1 >= 192 && thisTile1 <= 235)
        {
            return 1;
        } else if (thisTile2 >= 192 && thisTile2 <= 235)
        {
            return 1;
        } else if (thisTile3 >= 192 && thisTile3 <= 235)
        {
            return 1;
        } else
        {
            return 0;
        }

    }

    /**
     * Scans heights from 12 down in 2-px steps, 12 px toward the facing side with type 99 (8 px
     * otherwise), returning 1 on a tile 192 to 235. With type 99 a crouching or crawling player
     * stops the scan above -6, so only the lower body counts: 9 samples from 12 to -4 instead of
     * 14 from 12 to -14.
     */
    public byte isWallAhead(byte type)
    {
        int buffer = -15;
        for (byte i = 12; i > buffer; i -= 2)//wall height
        {
            int range = 8 * (1 - (facing >> 1));

            if (type == 99)
            {
                buffer = (playerState == 16 || playerState == 15) ? -6 : -15;
                if (weaponType == 0)
                {
                    range = (12 * (1 - (facing >> 1)));
                } else if (weaponType == 1)
                {
                    range = (12 * (1 - (facing >> 1)));

                } else if (weaponType == 2)
                {
                    range = (12 * (1 - (facing >> 1)));

                }
            }


            short thisTile1 = tileAt((byte) range, (byte) i);

            if ((thisTile1 >= 192 && thisTile1 <= 235))
            {
                return 1;// block move
            }
        }

        return 0;
    }

    /**
     * Same scan as isWallAhead but on both sides at once, 12 px right and left with type 99 (4 px
     * otherwise), regardless of facing, since knock-back moves by hitSide rather than facing.
     */
    public byte isFootWallAhead(byte type)
    {

        int buffer = -15;

        for (byte i = 12; i > buffer; i -= 2)//wall height
        {
            int range = 4;

            if (type == 99)
            {
                buffer = (playerState == 16 || playerState == 15) ? -6 : -15;
                if (weaponType == 0)
                {
                    range = (12);
                } else if (weaponType == 1)
                {
                    range = (12);

                } else if (weaponType == 2)
                {
                    range = (12);

                }
            }

            short thisTile1 = tileAt((byte) range, (byte) i);

            if ((thisTile1 >= 192 && thisTile1 <= 235))
            {
                return 1;// block move
            }

            int backRange = -4;


            if (type == 99)
            {
                buffer = (playerState == 16 || playerState == 15) ? -6 : -15;
                if (weaponType == 0)
                {
                    backRange = (-12);
                } else if (weaponType == 1)
                {
                    backRange = (-12);

                } else if (weaponType == 2)
                {
                    backRange = (-12);

                }
            }

            short thisTile2 = tileAt((byte) backRange, (byte) i);

            if ((thisTile2 >= 192 && thisTile2 <= 235))
            {
                return 1;// block move
            }
        }

        return 0;
    }

    /**
     * Tile type at dx, dy from the player reference point: row (playerY + dy + screenHeight / 2 +
     * 30) / 8, column (playerX + dx + screenWidth / 2) / 8. On a 128 by 160 screen, playerX -12,
     * playerY 103 and dy 16 give row 229 / 8 = 28 and column 52 / 8 = 6. Bit 15 is masked off, and
     * an index outside the map throws to the caller's try.
     */
    public short tileAt(byte dx, byte dy)
    {
        return (short) (renderer.tileMap[((playerY + dy + (screenHeight / 2) + 30) / 8) * renderer.mapWidth + ((playerX + dx + (screenWidth / 2)) / 8)] & 0x7FFF);
    }


    /** Draws text with the bitmap font; anchor 17 centres it, highlighted 0 draws it dimmed */
    public void drawText(String text, int x, int y, Graphics g, int anchor, int highlighted)
    {
        int length = text.length();
        int offsetY = 0;
        int yOff = 1;
        // Graphics.TOP | Graphics.HCENTER equals 17: the text shifts left by half its width at 4
        // px per character, so 6 characters move 12 px and 5 move 10.
        if (anchor == 17)
        {
            if ((length & 1) == 0)
            {
                x -= (length / 2) * 4;
            } else
            {
                x -= (length / 2) * 4;
                x -= 2;
            }

        }
        for (int i = 0; i < length; i++)
        {
            // Spaces only advance the pen.
            if (text.charAt(i) == 32)
            {
                x += 4;
            } else
            {
                // Glyph sheet: rows of 13 characters, 6 px apart, starting at code 32; the row
                // comes from the code range and the column from (code - 32) % 13. For 'A' (65),
                // yOff is 12 and the column 33 % 13 = 7, so the sheet is drawn 28 px left of x.
                int val = text.toUpperCase().charAt(i);

                if (val < 45)
                {
                    yOff = 0;
                } else if (val >= 45 && val < 58)
                {
                    yOff = 6;
                } else if (val >= 58 && val < 71)
                {
                    yOff = 12;
                } else if (val >= 71 && val < 84)
                {
                    yOff = 18;
                } else if (val >= 84 && val < 97)
                {
                    yOff = 24;
                }

                val -= 32;
                if (highlighted == 1)
                {
                    // Clipping to one 4 by 6 cell lets only the wanted glyph of the sheet show.
                    g.setClip(x, y, 4, 6);
                    g.drawImage(fontImage, x - (val % 13) * 4, y - yOff, Graphics.TOP | Graphics.LEFT);

                } else
                {
                    // Dimmed text: after the glyph, a translucent black fill of the whole screen
                    // is clipped to the same cell, so only that glyph darkens.
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    g.setClip(x, y, 4, 6);
                    g.drawImage(fontImage, x - (val % 13) * 4, y - yOff, Graphics.TOP | Graphics.LEFT);
                    dg.setARGBColor(0x90000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                }
                x += 4;

            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * While stepCounter is above 0 the title art slides up 2 px per paint and no items are drawn;
     * after that the item list for type is drawn with the selected row bright. Type 1 is the main
     * menu (texts 1 to 7), 2 the stage list (texts 8 to 12), 3 the settings rows.
     */
    public void drawMenu(Graphics g, byte type)
    {
        if (stepCounter > 0)
        {
            // title slides in
            stepCounter -= 2;
            // An odd starting y ends the slide at -1, and the art then stays at that y.
            g.drawImage(titleImage, screenWidth / 2, stepCounter, Graphics.HCENTER | Graphics.TOP);
        } else
        {
            if (type != 4)
            {
                g.drawImage(titleImage, screenWidth / 2, stepCounter, Graphics.HCENTER | Graphics.TOP);
            } else
            {
                g.setColor(0);
                g.fillRect(0, screenHeight - 10, screenWidth, 10);
            }

            if (type == 1)
            {
                for (int i = 1; i < 8; i++)
                {
                    if (menuIndex == i)
                    {
                        drawText(texts[i], screenWidth / 2, 40 + i * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
                    } else
                    {
                        drawText(texts[i], screenWidth / 2, 40 + i * 8, g, Graphics.TOP | Graphics.HCENTER, 0);
                    }
                }
            } else if (type == 2)
            {
                // Stage names are texts[8] to texts[12], so menuIndex 1 highlights texts[8].
                for (int i = 8; i < 13; i++)
                {
                    if (menuIndex + 7 == i)
                    {
                        drawText(texts[i], screenWidth / 2, 40 + (i - 7) * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
                    } else
                    {
                        drawText(texts[i], screenWidth / 2, 40 + (i - 7) * 8, g, Graphics.TOP | Graphics.HCENTER, 0);
                    }
                }
            } else if (type == 3)
            {

                // menuIndex 1 highlights the sound row, showing texts 22 or 23 by soundOn; 2
                // highlights the reset row.
                if (menuIndex + 19 == 20)
                {
                    if (soundOn == 1)
                    {
                        drawText(texts[22], screenWidth / 2, 48, g, Graphics.TOP | Graphics.HCENTER, 1);
                    } else
                    {
                        drawText(texts[23], screenWidth / 2, 48, g, Graphics.TOP | Graphics.HCENTER, 1);
                    }

                } else
                {
                    if (soundOn == 1)
                    {
                        drawText(texts[22], screenWidth / 2, 48, g, Graphics.TOP | Graphics.HCENTER, 0);
                    } else
                    {
                        drawText(texts[23], screenWidth / 2, 48, g, Graphics.TOP | Graphics.HCENTER, 0);
                    }
                }

                if (menuIndex + 19 == 21)
                {
                    drawText(texts[24], screenWidth / 2, 56, g, Graphics.TOP | Graphics.HCENTER, 1);
                } else
                {
                    drawText(texts[24], screenWidth / 2, 56, g, Graphics.TOP | Graphics.HCENTER, 0);
                }
            } else if (type == 4)
            {
                for (int i = 0; i < 8; i++)
                {
                    if ((menuIndex - 1) == i)
                    {
                        drawText(texts[i], screenWidth / 2, 40 + (i) * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
                    } else
                    {
                        drawText(texts[i], screenWidth / 2, 40 + (i) * 8, g, Graphics.TOP | Graphics.HCENTER, 0);

                    }
                }
            }

            drawText(texts[18], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);


        }
    }

    public void drawTextPage(Graphics g, byte textPage)
    {

        g.drawImage(titleImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        if (textPage == 0)//instructions
        {
            drawText(texts[3], screenWidth / 2, screenHeight / 2 - 20, g, Graphics.TOP | Graphics.HCENTER, 1);
            if (stepCounter < 1)
            {
                drawText(texts[27], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
            }
            drawText(texts[19], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
            for (int i = 0; i < 7 && 18 + i + stepCounter * 7 < levelText.length; i++)
            {
                drawText(levelText[18 + i + stepCounter * 7], screenWidth >> 1, (screenHeight / 2 - 5) + i * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
            }
        } else // story
        {
            drawText(texts[2], screenWidth / 2, screenHeight / 2 - 20, g, Graphics.TOP | Graphics.HCENTER, 1);
            if (stepCounter < 1)
            {
                drawText(texts[27], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
            }
            drawText(texts[19], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
            for (int i = 0; i < 7 && i + stepCounter * 7 < 17; i++)
            {
                drawText(levelText[i + stepCounter * 7], screenWidth >> 1, (screenHeight / 2 - 5) + i * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
            }
        }
    }

    /**
     * Confirmation for clearing the high scores; keyPressed in state 24 does the reset.
     */
    public void drawConfirmReset(Graphics g)
    {
        g.drawImage(titleImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        drawText(texts[24], screenWidth / 2, screenHeight / 2 - 20, g, Graphics.TOP | Graphics.HCENTER, 1);
        drawText("Confirm ?", screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
        drawText(texts[20], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
        drawText(texts[21], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
    }

    /**
     * About text with 8 lines per page from levelText[0], page taken from stepCounter.
     */
    public void drawAbout(Graphics g)
    {
        g.drawImage(titleImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        drawText(texts[6], screenWidth / 2, screenHeight / 2 - 30, g, Graphics.TOP | Graphics.HCENTER, 1);
        for (byte i = 0; i < 8 && i + stepCounter * 8 < levelText.length; i++)
        {
            drawText(levelText[i + stepCounter * 8], screenWidth >> 1, (screenHeight / 2 - 15) + i * 8, g, Graphics.TOP | Graphics.HCENTER, 1);
        }
        if (stepCounter < 1)
        {
            drawText(texts[27], 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
        }
        drawText(texts[19], screenWidth - 20, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);

    }

    /**
     * Type 0 draws iconImage whole; types 1 to 4 show one 14-px strip of allIcons by clipping a 14
     * by 14 cell and shifting the image left by 14 per type, so type 3 is drawn 28 px left of x.
     */
    public void drawIcon(int type, int x, int y, Graphics g)
    {


        if (type == 0)
        {
            g.drawImage(iconImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else
        {
            // icons are 14 pixels wide strips of one image
            g.setClip(x, y, 14, 14);

            switch (type)
            {
                case 1:
                    g.drawImage(allIcons, x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(allIcons, x - 14, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(allIcons, x - 14 * 2, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawImage(allIcons, x - 14 * 3, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws briefing page stepCounter for selectedStage, mixing icons with fixed line ranges of
     * levelText; each stage's page count must match the thresholds in keyPressed state 22.
     */
    public void drawLevelBriefing(Graphics g)
    {


        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (selectedStage)
        {
            case 1:
                switch (stepCounter)
                {
                    case 0:

                        drawText("Buddha Temple", screenWidth / 2, screenHeight / 2 - 50, g, Graphics.TOP | Graphics.HCENTER, 1);
                        for (int i = 0; i < 5; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, screenHeight / 2 - 20 + i * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 1:

                        drawIcon(3, 0, screenHeight / 2 - 50, g);

                        for (int i = 5; i < 9; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + (i - 5) * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawIcon(0, 0, screenHeight / 2 + 10, g);

                        drawText(levelText[9], screenWidth / 2, screenHeight / 2 + 30, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Start", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                }


                break;
            case 2:
                switch (stepCounter)
                {
                    case 0:
                        drawIcon(1, 0, screenHeight / 2 - 50, g);
                        drawText(levelText[0], screenWidth / 2, (screenHeight / 2 - 30), g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawIcon(0, 0, screenHeight / 2 - 20, g);
                        drawText(levelText[1], screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 1:
                        drawIcon(1, 0, screenHeight / 2 - 50, g);

                        for (int i = 2; i < 5; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + (i - 2) * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawIcon(0, 0, screenHeight / 2, g);

                        drawText(levelText[5], screenWidth / 2, screenHeight / 2 + 20, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    // Pages 2 and 3 of stage 2 read the second text block, loaded on reaching page
                    // 2, from index 0 again.
                    case 2:
                        drawText("The Docks", screenWidth / 2, screenHeight / 2 - 50, g, Graphics.TOP | Graphics.HCENTER, 1);
                        for (int i = 0; i < 4; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + i * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 3:
                        drawIcon(1, 0, screenHeight / 2 - 60, g);

                        for (int i = 4; i < 11; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 50) + (i - 4) * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawIcon(0, 0, screenHeight / 2 + 20, g);

                        drawText(levelText[11], screenWidth / 2, screenHeight / 2 + 40, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Start", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                }

                break;
            case 3:

                switch (stepCounter)
                {
                    case 0:
                        drawText("China Town", screenWidth / 2, screenHeight / 2 - 50, g, Graphics.TOP | Graphics.HCENTER, 1);
                        for (int i = 0; i < 5; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + i * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 1:
                        drawIcon(2, 0, screenHeight / 2 - 50, g);
                        drawText(levelText[5], screenWidth / 2, (screenHeight / 2 - 30), g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawIcon(4, 0, screenHeight / 2 - 20, g);
                        drawText(levelText[6], screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawIcon(2, 0, screenHeight / 2 + 10, g);
                        drawText(levelText[7], screenWidth / 2, screenHeight / 2 + 30, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 2:
                        drawIcon(4, 0, screenHeight / 2 - 50, g);
                        drawText(levelText[8], screenWidth / 2, (screenHeight / 2 - 30), g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawIcon(1, 0, screenHeight / 2 - 20, g);
                        drawText(levelText[9], screenWidth / 2, screenHeight / 2, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(levelText[10], screenWidth / 2, screenHeight / 2 + 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Start", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                }

                break;
            case 4:

                switch (stepCounter)
                {
                    case 0:
                        drawText("The Warehouse", screenWidth / 2, screenHeight / 2 - 50, g, Graphics.TOP | Graphics.HCENTER, 1);
                        for (int i = 0; i < 4; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + i * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 1:
                        drawIcon(0, 0, screenHeight / 2 - 50, g);

                        for (int i = 4; i < 6; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + (i - 4) * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawIcon(4, 0, screenHeight / 2 - 10, g);

                        for (int i = 6; i < 11; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2) + (i - 6) * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 2:
                        drawIcon(0, 0, screenHeight / 2 - 50, g);

                        for (int i = 11; i < 13; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + (i - 11) * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }

                        drawText("Start", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                }

                break;
            case 5: //SHOWDOWN

                switch (stepCounter)
                {
                    case 0:
                        drawText("The ShowDown", screenWidth / 2, screenHeight / 2 - 50, g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawIcon(4, 0, screenHeight / 2 - 50, g);

                        for (int i = 0; i < 2; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 - 30) + i * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawIcon(1, 0, screenHeight / 2 - 10, g);

                        for (int i = 2; i < 5; i++)
                        {
                            drawText(levelText[i], screenWidth / 2, (screenHeight / 2 + 10) + (i - 2) * 10, g, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                        drawText("Next", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                    case 1:

                        drawIcon(0, 0, screenHeight / 2 - 50, g);
                        drawText(levelText[5], screenWidth / 2, (screenHeight / 2 - 30), g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(levelText[6], screenWidth / 2, (screenHeight / 2 - 20), g, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText("Start", 5, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
                        break;
                }

                break;
        }

    }

    /**
     * Returns 1 only when the rectangles share area; touching edges do not count, so (0, 0, 10,
     * 10) and (10, 0, 5, 5) give 0 because 0 + 10 > 10 is false.
     */
    public static byte rectsOverlap(int x1, int y1, int w1, int h1,
                                    int x2, int y2, int w2, int h2)
    {
        if ((x1 + w1 > x2) && (x2 + w2 > x1) && (y1 + h1 > y2) && (y2 + h2 > y1))
        {
            return 1;
        }
        return 0;
    }


    /**
     * Draws the HUD with plain Graphics after the map: weapon lines, combo and score text, object
     * and item messages, the health and weapon bars and key icons. Messages share stepCounter as
     * their timer, so two shown at once advance it twice per paint.
     */
    public void drawHud(Graphics g)
    {
        int px, py;
        // The hand anchor sits 18 px behind the reference point, on the side away from facing, and
        // is turned into screen space by subtracting the view corner.
        if (facing == 0)
        {
            px = playerX + screenWidth / 2 - 18 - renderer.viewX;
        } else
        {
            px = playerX + screenWidth / 2 + 18 - renderer.viewX;
        }
        py = playerY + screenHeight / 2 + 13 - renderer.viewY;

        // Both ends of each weapon line are relative to the same anchor, with x offsets mirrored
        // by (1 - (facing >> 1)).
        int prevLineX = px;
        int prevLineY = py;

        g.setStrokeStyle(Graphics.SOLID);

        if (weaponType != 0) //weapon drawing
        {
            // weaponLines must be the table for the current weaponType, since stick rows are read
            // at stick-table positions.
            for (byte i = 0; i < weaponLines.length; i++)
            {
                if (weaponType == 1)//stick lines
                {
                    if (weaponLines[i][0] == playerFrame)
                    {

                        for (byte j = 1; j < weaponLines[i].length; j += 4)
                        {
                            // Groups at positions 1, 13, 21, 25 and 29 use the light colour, 5 and
                            // 17 the dark one, the rest black.
                            if (j == 1 || j == 13 || j == 21 || j == 25 || j == 29)
                            {
                                g.setColor(177, 137, 2);

                            } else

                            if (j == 5 || j == 17)
                            {
                                g.setColor(125, 97, 0);
                            } else
                            {
                                g.setColor(0, 0, 0);
                            }

                            g.drawLine(px + (1 - (facing >> 1)) * weaponLines[i][j], py + weaponLines[i][j + 1],
                                    prevLineX + (1 - (facing >> 1)) * weaponLines[i][j + 2], prevLineY + weaponLines[i][j + 3]);

                        }

                    }
                } else if (weaponType == 2)//Nunchaku lines
                {
                    g.setColor(175, 135, 0);
                    if (weaponLines[i][0] == playerFrame)
                    {

                        g.drawLine(px + (1 - (facing >> 1)) * weaponLines[i][1], py + weaponLines[i][2],
                                prevLineX + (1 - (facing >> 1)) * weaponLines[i][3], prevLineY + weaponLines[i][4]);

                    }

                }
            }

        }

        if (comboCount != 0)
        {
            drawText("Combo : " + comboCount, 15, screenHeight - 10, g, Graphics.TOP | Graphics.LEFT, 1);
        }

        drawText("Score : " + score, (screenWidth - 30), screenHeight - 10, g, Graphics.TOP | Graphics.HCENTER, 1);


        for (byte i = 0; i < levelData.items.length; i++)
        {
            // Kind 3 with column 3 set is an active ladder: a message while column 4 is below 20,
            // and a timer disc whose white sector spans column 4 * 2 degrees, so 45 gives a
            // quarter circle.
            if (levelData.items[i][0] == 3)
            {
                if (levelData.items[i][3] == 1)
                {
                    if (levelData.items[i][4] < 20)
                    {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, screenHeight - 20, screenWidth, 20);
                        drawText("Ladder Activated.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                    }
                    //draw ladder timer
                    g.setColor(255, 204, 0);
                    g.fillArc((screenWidth - 27), 18, 14, 14, 360, 360);
                    g.setColor(0, 0, 0);
                    g.fillArc((screenWidth - 26), 19, 12, 12, 360, 360);
                    g.setColor(255, 255, 255);
                    g.fillArc((screenWidth - 26), 19, 12, 12, 0, levelData.items[i][4] * 2);
                    continue;
                }
            }

            if ((levelData.items[i][0]) == 11)//tip
            {
                // Column 4 is 1 while the tip shows and 2 once done; column 5 counts paints and
                // ends the tip after 10, releasing inputLocked. The crouch tip also ends as soon
                // as the player crouches.
                if ((levelData.items[i][4]) == 1)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, screenHeight - 30, screenWidth, 30);

                    switch (levelData.items[i][3])
                    {
                        case 2:
                            drawText("To discard weapon, Press 0.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                            break;
                        case 3:
                            drawText("Crouch to collect weapons.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                            break;
                        case 4:
                            drawText("Heating coils! Beware.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                            break;
                        case 5:
                            drawText("Avoid molten metal.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                            break;
                        case 6:
                            drawText("You passed a save point.", screenWidth / 2, screenHeight - 25, g, Graphics.TOP | Graphics.HCENTER, 1);
                            drawText("Game Saved.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                            break;
                    }
                    levelData.items[i][5]++;

                    if(levelData.items[i][3] == 3&&playerState == 15)//crouched, tip done
                    {
                        levelData.items[i][4] =2;
                    }

                    if ((levelData.items[i][5]) > 10)
                    {
                        levelData.items[i][4] =2;
                        inputLocked = 0;
                    }

                    continue;
                }
            }

            // Powerup message for column 3 values 0 to 3, shown for 10 paints and then marked done
            // with 2.
            if ((levelData.items[i][0]) == 8)//powerup
            {
                if ((levelData.items[i][4]) == 1)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, screenHeight - 20, screenWidth, 20);
                    String text = "";

                    if ((levelData.items[i][3]) == 0)//Health 0
                    {
                        text = "You got Health.";
                    } else if ((levelData.items[i][3]) == 1)//Stick 1
                    {
                        text = "You got Stick.";
                    } else //Nunchaku 2
                        if ((levelData.items[i][3]) == 2)
                        {
                            text = "You got Nunchaku.";

                        } else //Combo 3
                            if ((levelData.items[i][3]) == 3)
                            {
                                text = "Use lethal Combos wisely.";

                            }
                    drawText(text, screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);

                    stepCounter++;
                    if (stepCounter > 10)
                    {
                        stepCounter = 0;
                        levelData.items[i][4] =2;
                    }
                }
            }
        }
        // Kind 5 shows trolley and switch prompts and kind 9 a locked-door message naming the key
        // colour from column 3; each marks itself done with 2 after 10 paints, except the switch
        // prompt, which repeats while column 4 stays 0.
        for (byte i = 0; i < levelData.enemies.length; i++)
        {
            if (levelData.enemies[i][0] == 5)//Switch or Trolley
            {
                if (levelData.enemies[i][4] == 1 && trolleyOn != 1)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, screenHeight - 20, screenWidth, 20);
                    drawText("Trolley Activated.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                    stepCounter++;
                    if (stepCounter > 10)
                    {
                        stepCounter = 0;
                        levelData.enemies[i][4] =2;
                    }

                    continue;
                }
            }

            if (levelData.enemies[i][0] == 5)//Switch or Trolley
            {
                if (levelData.enemies[i][5] == 1)
                {
                    if (levelData.enemies[i][4] == 0)
                    {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, screenHeight - 20, screenWidth, 20);
                        drawText("Press 5 to activate Switch.", screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                        stepCounter++;
                        if (stepCounter > 10)
                        {
                            stepCounter = 0;
                        }

                        continue;
                    }
                }
            }
            //DOOR
            if (levelData.enemies[i][0] == 9)//door
            {
                if (levelData.enemies[i][5] == 1)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, screenHeight - 20, screenWidth, 20);
                    String text = "";

                    switch (levelData.enemies[i][3])
                    {
                        case 1:
                            text = "Locked Door. Get Red Key";
                            break;
                        case 2:
                        case 5:
                            text = "Locked Door. Get Yellow Key";
                            break;
                        case 3:
                            text = "Locked Door. Get Blue Key";
                            break;
                        case 4:
                        case 6:
                            text = "Locked Door. Get Green Key";
                            break;
                    }

                    drawText(text, screenWidth / 2, screenHeight - 15, g, Graphics.TOP | Graphics.HCENTER, 1);
                    stepCounter++;
                    if (stepCounter > 10)
                    {
                        stepCounter = 0;
                        levelData.enemies[i][5] = 2;
                    }
                }
            }
        }

        //player Health bar
        g.setColor(255, 255, 255);
        g.drawRect(15, 9, 21, 4);
        g.setColor(0, 0, 0);
        g.fillRect(16, 10, 20, 3);
        g.setColor(255, 0, 0);
        // Full health, 100, fills all 20 px.
        g.fillRect(16, 10, health / 5, 3);


        //Weapon bar
        if (weaponType == 1 || weaponType == 2)
        {
            g.setColor(255, 255, 255);
            g.drawRect(75, 9, 13, 4);
            g.setColor(0, 0, 0);
            g.fillRect(76, 10, 12, 3);
            g.setColor(255, 0, 0);
            // The bar is 12 px, so two weapon uses fill it.
            g.fillRect(76, 10, weaponAmmo * 6, 3);
        }


        // Key colours follow the keyStatus values listed with that field.
        if (keyStatus != 0)
        {
            if (keyStatus == 1)//RED
            {
                g.setColor(189, 0, 24);

            } else //YELLOW
                if (keyStatus == 2 || keyStatus == 5)
                {
                    g.setColor(189, 192, 0);
                } else //BLUE
                    if (keyStatus == 3)
                    {
                        g.setColor(20, 104, 178);

                    } else //GREEN
                        if (keyStatus == 4 || keyStatus == 6)
                        {
                            g.setColor(23, 168, 47);
                        }

            //key icon
            g.drawRect(100, 10, 8, 8);
            g.drawLine(102, 15, 105, 12);
            g.drawLine(104, 12, 105, 13);
        }

        if (doorKeyStatus != 0)
        {
            if (doorKeyStatus == 1)//RED
            {
                g.setColor(189, 0, 24);

            } else //YELLOW
                if (doorKeyStatus == 2)
                {
                    g.setColor(189, 192, 0);
                } else //BLUE
                    if (doorKeyStatus == 3)
                    {
                        g.setColor(20, 104, 178);

                    } else //GREEN
                        if (doorKeyStatus == 4)
                        {
                            g.setColor(23, 168, 47);
                        }

            //key icon
            g.drawRect(109, 10, 8, 8);
            g.drawLine(111, 15, 114, 12);
            g.drawLine(113, 12, 114, 13);
        }

    }

    /**
     * One-time setup from the loading screen: creates the renderer, loads the profile, builds the
     * animation scripts and loads the sprites; each stepCounter increment widens the loading bar.
     * The 28 script rows cover states 0 to 27, and advanceFrame and updateTraining index them by
     * playerState directly.
     */
    public void initAssets()
    {
        renderer = new TileMap();
        stepCounter++;

        stepCounter++;
        loadRecord((byte) 0);
        stepCounter++;


        // frame sequences indexed by player state
        animationScript = new byte[][]{{0, 1},
                {2, 3, 4, 0},
                {5, 6, 7, 8},
                {1, 19, 1},
                {20, 21, 22, 20},
                {23, 24, 22},
                {7, 26, 27},
                {7, 28},
                {29, 30, 31},
                {44, 23, 22},
                {44, 23, 22, 43, 19},
                {44, 23, 22, 43, 19, 21, 24, 22},
                {19, 0},
                {19, 0, 20, 43, 44, 21},
                {19, 0, 20, 43, 44, 21, 22, 20, 24, 23},
                {15, 15},
                {15, 16, 16, 46},
                {32, 33, 33, 32},
                {35, 36, 35},
                {32, 33, 32},
                {32, 33, 32},
                {37, 38, 39, 46, 37},
                {37, 37, 37},
                {0},
                {7, 26, 27, 7, 36, 30, 4, 20, 23, 24},
                {7, 27, 28, 27, 26, 7, 22, 23, 32, 33, 15, 35, 36, 35, 15, 22},
                {0, 0, 0, 0, 0, 0},
                {4, 3, 2, 0}};


        stepCounter++;

        loadGameAssets();

        stepCounter++;

        System.gc();

        stepCounter++;

        System.gc();
    }

    public void loadLevelText(int slot, int levelOffset)
    {
        /*
         * slot 0 - game about
         * slot 1 - storyline / instructions
         * slot 2 - level notifications
         */
        try
        {
            DataInputStream din;

            // /text starts with a short; slot 1 reads its line count right after it, while slot 0
            // skips that many bytes plus one more short to reach its own block.
            if (slot == 1 || slot == 0)
            {
                din = new DataInputStream(getClass().getResourceAsStream("/text"));
                short adj = din.readShort();

                if (slot == 0)
                {
                    din.skip(adj);
                    din.readShort();
                }

            } else
            {
                // leveltext blocks begin at fixed byte offsets, one per levelOffset; 1 and
                // unlisted values read the first block. The offsets must change whenever the
                // resource does.
                din = new DataInputStream(getClass().getResourceAsStream("/leveltext"));
                int adj = 0;

                if (levelOffset == 2)
                {
                    adj = 239;
                } else if (levelOffset == 3)
                {
                    adj = 372;
                } else if (levelOffset == 4)
                {
                    adj = 619;
                } else if (levelOffset == 5)
                {
                    adj = 949;
                } else if (levelOffset == 6)
                {
                    adj = 1111;
                }

                din.skip(adj);
            }
            // A line count, then that many UTF strings; a failure leaves levelText holding
            // whatever it had or was filled with so far.
            short adj = din.readShort();
            levelText = new String[adj];


            for (byte i = 0; i < adj; i++)
            {
                levelText[i] = din.readUTF();
            }

            din.close();
        } catch (Exception e)
        {
        }

    }

    /**
     * Moves, attacks and damages the fighting enemies near the view
     */
    public void updateFighters()
    {
        try
        {
            for (byte i = 0; i < enemies.length; i++)
            {
                // Only fighters of kind 0 or 1 whose x lies from one screen width left of the view
                // to two widths right are updated and drawn.
                if (enemies[i][1] + enemies[i][5] >= renderer.viewX - screenWidth && enemies[i][1] + enemies[i][5] <= renderer.viewX + (screenWidth << 1)
                        && (enemies[i][0] == 0 || enemies[i][0] == 1))
                {
                    if (enemies[i][3] == 0)//walk
                    {
                        // Patrols 2 px per tick and turns around when isEnemyBlocked reports a
                        // wall, ledge or another fighter; walking frames cycle 51 to 53 for kind 0
                        // and 75 to 77 for kind 1.
                        if (isEnemyBlocked(i) == 1)
                        {
                            enemies[i][8] = enemies[i][8] == 0 ? (short) 4 : (short) 0;
                        } else
                        {
                            enemies[i][5] += enemies[i][8] == 0 ? 2 : -2;
                            enemies[i][6]++;
                            if (enemies[i][0] == 0 && enemies[i][6] > 53)
                            {
                                enemies[i][6] = 51;
                            } else if (enemies[i][0] == 1 && enemies[i][6] > 77)
                            {
                                enemies[i][6] = 75;
                            }
                        }
                    } else if (enemies[i][3] == 1)//chase
                    {
                        // Chase: within reach, and unless the player is knocked down, climbing or
                        // in a combo, the fighter either turns away because another holds the lock
                        // or picks an attack. Reach is 2 for kind 0 and 8 for kind 1 or a fighter
                        // at x 844.
                        if ((hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 2) == 1
                                && enemies[i][0] == 0 && enemies[i][1] != 844 || hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2],
                                enemies[i][6], enemies[i][8], (byte) 8) == 1 && enemies[i][0] == 0 && enemies[i][1] == 844
                                || hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 8) == 1
                                && enemies[i][0] == 1) && playerState != 21 && playerState != 22 && playerState != -4 && playerState != -6 && playerState != 24 && playerState != 25)
                        {
                            if (lockedEnemy != 99 && lockedEnemy != i)
                            {
                                // another enemy is already fighting
                                enemies[i][3] = 0;
                                enemies[i][8] = enemies[i][8] == 0 ? (short) 4 : (short) 0;
                            } else
                            {
                                // The roll is masked by column 9; 1 to 2 * stage means attack 1
                                // and 2 * stage + 1 to 4 * stage attack 2, anything else keeps
                                // chasing. With column 9 of 15 on stage 2, a roll of 3 gives
                                // attack 1, 6 gives attack 2 and 12 keeps chasing.
                                enemies[i][4] = (short) (byte) (Math.abs(random.nextInt()) & enemies[i][9]);
                                if (enemies[i][4] > 0 && enemies[i][4] <= stage * 2)
                                {
                                    enemies[i][4] = 1;
                                }
                                if (enemies[i][4] >= stage * 2 + 1 && enemies[i][4] <= stage * 4)
                                {
                                    enemies[i][4] = 2;
                                }
                                enemies[i][3] = enemies[i][4] != 1 && enemies[i][4] != 2 ? (short) 1 : (short) 2;
                                if (enemies[i][3] == 2)
                                {
                                    if (enemies[i][0] == 0)
                                    {
                                        enemies[i][6] = enemies[i][4] == 1 ? (short) 59 : (short) 61;
                                    } else
                                    {
                                        enemies[i][6] = 79;
                                    }
                                } else if (enemies[i][3] == 1 && enemies[i][0] == 0)
                                {
                                    enemies[i][6] = 51;
                                }
                                lockedEnemy = i;
                            }
                        } else
                        {
                            // Out of reach: face and walk toward the player unless blocked or
                            // already within 2 px of contact; after a step, one roll in four at
                            // contact starts attack 2.
                            enemies[i][8] = enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2 ? (short) 0 : (short) 4;
                            enemies[i][6]++;
                            if (enemies[i][0] == 0 && enemies[i][6] > 53)
                            {
                                enemies[i][6] = 51;
                            } else if (enemies[i][0] == 1 && enemies[i][6] > 77)
                            {
                                enemies[i][6] = 75;
                            }
                            if (isEnemyBlocked(i) == 0
                                    && hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 2) != 1)
                            {
                                enemies[i][5] += enemies[i][8] == 0 ? 2 : -2;
                                byte roll = (byte) (Math.abs(random.nextInt()) & 3);
                                if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 2) == 1
                                        && roll == 1)
                                {
                                    enemies[i][3] = 2;
                                    enemies[i][4] = 2;
                                    if (enemies[i][0] == 0)
                                    {
                                        enemies[i][6] = 61;
                                    } else
                                    {
                                        enemies[i][6] = 79;
                                    }
                                }
                            }
                        }
                    } else if (enemies[i][3] == 2)//attack
                    {
                        // Kind 0 attack 1 resolves after frame 60: a hit while the two face
                        // opposite ways costs 5 health and reaction 22, a hit on a player facing
                        // the same way costs 10 and knock-down 21; the flying kick avoids both.
                        if (enemies[i][4] == 1 && enemies[i][0] == 0)
                        {
                            enemies[i][8] = enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2 ? (short) 0 : (short) 4;
                            enemies[i][6]++;
                            if (enemies[i][6] > 60)
                            {
                                if ((hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 2) == 1
                                        && enemies[i][0] == 0 && enemies[i][1] != 844 || hitsPlayer(enemies[i][1] + enemies[i][5],
                                        enemies[i][2], enemies[i][6], enemies[i][8], (byte) 8) == 1 && enemies[i][0] == 0
                                        && enemies[i][1] == 844 || hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6],
                                        enemies[i][8], (byte) 8) == 1 && enemies[i][0] == 1) && facing != enemies[i][8] && playerState != -27)
                                {
                                    if (enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2)
                                    {
                                        hitSide = 0;
                                    } else
                                    {
                                        hitSide = 4;
                                    }
                                    health -= 5;
                                    playerState = 22;
                                    frameIndex = 0;
                                    comboStep = 0;
                                    if (soundOn == 1)
                                    {
                                        stopSound();
                                        try
                                        {
                                            if (currentSound == null)
                                            {
                                                currentSound = loadSound(midlet, "/brucehit.ott", soundBuffer);
                                            }
                                        } catch (Exception e)
                                        {
                                            System.out.println("Exception " + e);
                                        }
                                        currentSound.play(1);
                                    }
                                } else if ((hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 0)
                                        == 1 && enemies[i][0] == 0 && enemies[i][1] != 844 || hitsPlayer(enemies[i][1] + enemies[i][5],
                                        enemies[i][2], enemies[i][6], enemies[i][8], (byte) 8) == 1 && enemies[i][0] == 0
                                        && enemies[i][1] == 844 || hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6],
                                        enemies[i][8], (byte) 8) == 1 && enemies[i][0] == 1) && facing == enemies[i][8] && playerState != -27)
                                {
                                    // hit from behind
                                    if (enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2)
                                    {
                                        hitSide = 0;
                                    } else
                                    {
                                        hitSide = 4;
                                    }
                                    health -= 10;
                                    playerState = 21;
                                    frameIndex = 0;
                                    comboStep = 0;
                                    if (soundOn == 1)
                                    {
                                        stopSound();
                                        try
                                        {
                                            if (currentSound == null)
                                            {
                                                currentSound = loadSound(midlet, "/brucefall.ott", soundBuffer);
                                            }
                                        } catch (Exception e)
                                        {
                                            System.out.println("Exception " + e);
                                        }
                                        currentSound.play(1);
                                    }
                                }
                                enemies[i][6] = 51;
                                enemies[i][3] = 1;
                            }
                        } else if (enemies[i][4] == 2 && enemies[i][0] == 0)
                        {
                            // Kind 0 attack 2 resolves after frame 63 with reach 5; the flying
                            // kick, split kick and forward jump avoid it, and the sound plays even
                            // on a miss.
                            enemies[i][8] = enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2 ? (short) 0 : (short) 4;
                            enemies[i][6]++;
                            if (enemies[i][6] > 63)
                            {
                                if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 5) == 1
                                        && playerState != -27 && playerState != -9 && playerState != -1)
                                {
                                    if (enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2)
                                    {
                                        hitSide = 0;
                                    } else
                                    {
                                        hitSide = 4;
                                    }
                                    health -= 5;
                                    playerState = 21;
                                    frameIndex = 0;
                                    comboStep = 0;
                                }
                                if (soundOn == 1)
                                {
                                    stopSound();
                                    try
                                    {
                                        if (currentSound == null)
                                        {
                                            currentSound = loadSound(midlet, "/brucehit.ott", soundBuffer);
                                        }
                                    } catch (Exception e)
                                    {
                                        System.out.println("Exception " + e);
                                    }
                                    currentSound.play(1);
                                }
                                enemies[i][6] = 51;
                                enemies[i][3] = 1;
                            }
                        } else if (enemies[i][0] == 1 && (enemies[i][4] == 1 || enemies[i][4] == 2))
                        {
                            // Kind 1 attacks resolve after frame 80 with reach 5 and return to
                            // chase at frame 74.
                            enemies[i][8] = enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2 ? (short) 0 : (short) 4;
                            enemies[i][6]++;
                            if (enemies[i][6] > 80)
                            {
                                if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 5) == 1
                                        && playerState != -27)
                                {
                                    if (enemies[i][1] + enemies[i][5] < playerX + screenWidth / 2)
                                    {
                                        hitSide = 0;
                                    } else
                                    {
                                        hitSide = 4;
                                    }
                                    health -= 5;
                                    playerState = 21;
                                    frameIndex = 0;
                                    comboStep = 0;
                                }
                                if (soundOn == 1)
                                {
                                    stopSound();
                                    try
                                    {
                                        if (currentSound == null)
                                        {
                                            currentSound = loadSound(midlet, "/brucehit.ott", soundBuffer);
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    currentSound.play(1);
                                }
                                enemies[i][6] = 74;
                                enemies[i][3] = 1;
                            }
                        }
                    } else if (enemies[i][3] == 3)//hit
                    {
                        // Column 10 holds accumulated damage: a total with bit 1 clear, or one of
                        // at least 100 - column 9, sends the fighter into knock-back; otherwise it
                        // is pushed 2 px and resumes chasing.
                        if ((enemies[i][10] & 2) == 0)
                        {
                            enemies[i][3] = 4;
                            continue;
                        }
                        if (enemies[i][10] >= 100 - enemies[i][9])
                        {
                            enemies[i][3] = 4;
                            continue;
                        }
                        if (isEnemyPushBlocked(i) == 0)
                        {
                            enemies[i][5] += enemies[i][8] == 0 ? -2 : 2;
                        }
                        if (enemies[i][0] == 0)
                        {
                            enemies[i][6] = 51;
                            enemies[i][3] = 1;
                        } else if (enemies[i][0] == 1)
                        {
                            enemies[i][6] = 74;
                            enemies[i][3] = 1;
                        }
                    } else if (enemies[i][3] == 4)//knocked back
                    {
                        // Advances the frame every other tick using frameTick and slides 4 px
                        // back. At the last frame, damage of at least half of 100 - column 9
                        // defeats it and column 10 restarts as a timer. With column 9 of 20 and
                        // hitPower 10, four punches reach 40: the second and fourth knock back,
                        // and the fourth defeats.
                        if (frameTick % 2 == 0)
                        {
                            enemies[i][6]++;
                        }
                        if (isEnemyPushBlocked(i) == 0)
                        {
                            enemies[i][5] += enemies[i][8] == 0 ? -4 : 4;
                        }
                        if (enemies[i][0] == 0 && enemies[i][6] > 57)
                        {
                            if (enemies[i][10] >= (100 - enemies[i][9]) / 2)
                            {
                                enemies[i][6] = 57;
                                enemies[i][10] = 0;
                                enemies[i][3] = 5;
                            } else
                            {
                                enemies[i][6] = 51;
                                enemies[i][3] = 1;
                            }
                        } else if (enemies[i][0] == 1 && enemies[i][6] > 82)
                        {
                            if (enemies[i][10] >= (100 - enemies[i][9]) / 2)
                            {
                                enemies[i][6] = 82;
                                enemies[i][10] = 0;
                                enemies[i][3] = 5;
                            } else
                            {
                                enemies[i][6] = 74;
                                enemies[i][3] = 1;
                            }
                        }
                        frameTick++;
                        if (frameTick > 5)
                        {
                            frameTick = 0;
                        }
                    } else if (enemies[i][3] == 5)//defeated
                    {
                        // While armed, the first defeated tick spends one weapon use and adds 150;
                        // after 10 more ticks the fighter is removed for 100 points and counted.
                        if ((weaponType == 1 || weaponType == 2) && enemies[i][10] == 0)
                        {
                            weaponAmmo--;
                            score += 150;
                            if (weaponAmmo == 0)
                            {
                                weaponType = 0;
                            }
                        }
                        enemies[i][10]++;
                        if (enemies[i][10] > 10)
                        {
                            enemies[i][3] = 6;
                            score += 100;
                            enemiesKilled++;
                            enemies[i][10] = 0;
                        }
                    } else if (enemies[i][3] == 6)//removed
                    {
                        // After another 10 ticks it is parked at x -900 in state 7, outside the
                        // update window. A fighter at x 844 also clears column 5 of object row 7.
                        if (enemies[i][1] == 844)
                        {
                            levelData.enemies[7][5] = 0;
                        }
                        enemies[i][10]++;
                        if (enemies[i][10] > 10)
                        {
                            enemies[i][3] = 7;
                            enemies[i][10] = 0;
                            enemies[i][1] = -900;
                        }
                    }
                    // On the player's feet row with no fighter locked it chases; off the row it
                    // patrols, except during a split kick.
                    if (enemies[i][2] == playerY + screenHeight / 2 + 30 && playerState != -6 && playerState != -4 && lockedEnemy == 99 && enemies[i][3] < 2)
                    {
                        enemies[i][3] = 1;
                    } else if (enemies[i][2] != playerY + screenHeight / 2 + 30 && enemies[i][3] < 2 && playerState != -9)
                    {
                        enemies[i][3] = 0;
                    }
                    // player attacks that reach the enemy
                    if ((playerState != 9 && playerState != 10 && playerState != 11 || playerFrame != 23) && (playerState != 10 && playerState != 11 || playerFrame != 19)
                            && (playerState != 12 && playerState != 13 && playerState != 14 || playerFrame != 19) && (playerState != 13 && playerState != 14 || playerFrame != 21)
                            && (playerState != -1 && playerState != -2 || playerFrame != 13) && (playerState != -9 || playerFrame != 14) || facing == enemies[i][8]
                            || enemies[i][3] == 3 || enemies[i][3] == 4 || enemies[i][3] == 5 || enemies[i][3] == 6)
                    {
                        // The enclosing test fails only for a weapon swing or airborne kick pose
                        // while the two face opposite ways and the fighter is not already reeling,
                        // handled last with reach 6. This test likewise singles out the slide
                        // kick, weapon finishers and crouched attacks, which use reach 4 and twice
                        // hitPower below.
                        if (playerState != -28 && (playerState != 11 || playerFrame != 21) && (playerState != 14 || playerFrame != 23)
                                && (playerState != 17 && playerState != 19 && playerState != 20 || playerFrame != 33) && (playerState != 18 || playerFrame != 36) || facing == enemies[i][8]
                                || enemies[i][3] == 3 || enemies[i][3] == 4 || enemies[i][3] == 5 || enemies[i][3] == 6)
                        {
                            if (playerState == -27)
                            {
                                // Flying kick: a patrolling or chasing fighter in front within
                                // reach 10 is turned toward the kick, takes a tenth of 100 -
                                // column 9 (a fortieth at x 844), is knocked back, and the kick
                                // costs the player 5 health.
                                if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 10) == 1
                                        && enemies[i][3] < 2 && (enemies[i][1] + enemies[i][5] <= playerX + screenWidth / 2 && facing == 4
                                        || enemies[i][1] + enemies[i][5] >= playerX + screenWidth / 2 && facing == 0))
                                {
                                    if (enemies[i][1] + enemies[i][5] <= playerX + screenWidth / 2 && facing == 4)
                                    {
                                        enemies[i][8] = 0;
                                    } else if (enemies[i][1] + enemies[i][5] >= playerX + screenWidth / 2 && facing == 0)
                                    {
                                        enemies[i][8] = 4;
                                    }
                                    if (enemies[i][1] != 844)
                                    {
                                        enemies[i][10] += (100 - enemies[i][9]) / 10;
                                    } else
                                    {
                                        enemies[i][10] += (100 - enemies[i][9]) / 40;
                                    }
                                    enemies[i][6] = enemies[i][0] == 0 ? (short) 56 : (short) 80;
                                    if (isEnemyPushBlocked(i) == 0)
                                    {
                                        enemies[i][5] += enemies[i][8] == 0 ? -4 : 4;
                                    }
                                    enemies[i][3] = 4;
                                    health -= 5;
                                }
                            } else if ((playerState == 24 && playerFrame == 24 || playerState == 25 && playerFrame == 35) && facing != enemies[i][8] && enemies[i][3] != 3
                                    && enemies[i][3] != 4 && enemies[i][3] != 5 && enemies[i][3] != 6)
                            {
                                // Combo hit: reach 6, 250 points and the fighter is defeated at
                                // once; at x 844 it only takes 4 extra damage and a knock-back.
                                if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 6) == 1
                                        && enemies[i][3] < 5)
                                {
                                    score += 250;
                                    enemies[i][6] = enemies[i][0] == 0 ? (short) 57 : (short) 82;
                                    if (isEnemyPushBlocked(i) == 0)
                                    {
                                        enemies[i][5] += enemies[i][8] == 0 ? -1 : 1;
                                    }
                                    enemies[i][10] += (100 - enemies[i][9]) / 10;
                                    if (enemies[i][1] == 844 && enemies[i][3] != 4)
                                    {
                                        enemies[i][10] += 4;
                                        enemies[i][3] = 4;
                                    } else
                                    {
                                        enemies[i][3] = 5;
                                    }
                                }
                            } else if ((playerState != 3 && playerState != 4 && playerState != 5 || playerFrame != 19) && (playerState != 4 && playerState != 5 || playerFrame != 21)
                                    && (playerState != 6 && playerState != 7 && playerState != 8 || playerFrame != 26)
                                    && (playerState != 7 && playerState != 8 || playerFrame != 28 && playerFrame != 27) || facing == enemies[i][8] || enemies[i][3] == 3
                                    || enemies[i][3] == 4 || enemies[i][3] == 5 || enemies[i][3] == 6)
                            {
                                // Punch finishers, state 5 frame 23 and state 8 frame 31, with
                                // reach 3 add twice hitPower (3 at x 844) and knock back.
                                if ((playerState == 5 && playerFrame == 23 || playerState == 8 && playerFrame == 31) && facing != enemies[i][8] && enemies[i][3] != 3
                                        && enemies[i][3] != 4 && enemies[i][3] != 5 && enemies[i][3] != 6
                                        && hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 3) == 1
                                        && enemies[i][3] < 5)
                                {
                                    if (enemies[i][1] != 844)
                                    {
                                        enemies[i][10] += hitPower * 2;
                                    } else
                                    {
                                        enemies[i][10] += 3;
                                    }
                                    enemies[i][6] = enemies[i][0] == 0 ? (short) 56 : (short) 80;
                                    if (isEnemyPushBlocked(i) == 0)
                                    {
                                        enemies[i][5] += enemies[i][8] == 0 ? -4 : 4;
                                    }
                                    enemies[i][3] = 4;
                                }
                            } else if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) -5) == 1
                                    && enemies[i][3] < 5)
                            {
                                // Ordinary punch frames test with reach -5, which shrinks the
                                // fighter's box so the punch must overlap the body; they add
                                // hitPower (2 at x 844) and cause the short hit reaction.
                                if (enemies[i][1] != 844)
                                {
                                    enemies[i][10] += hitPower;
                                } else
                                {
                                    enemies[i][10] += 2;
                                }
                                enemies[i][6] = enemies[i][0] == 0 ? (short) 55 : (short) 79;
                                enemies[i][3] = 3;
                            }
                        } else if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 4) == 1
                                && enemies[i][3] < 5)
                        {
                            // Slide kick, weapon finishers and crouched attacks: reach 4, twice
                            // hitPower (2 at x 844), knock-back.
                            if (enemies[i][1] != 844)
                            {
                                enemies[i][10] += hitPower * 2;
                            } else
                            {
                                enemies[i][10] += 2;
                            }
                            enemies[i][6] = enemies[i][0] == 0 ? (short) 56 : (short) 80;
                            if (isEnemyPushBlocked(i) == 0)
                            {
                                enemies[i][5] += enemies[i][8] == 0 ? -4 : 4;
                            }
                            enemies[i][3] = 4;
                        }
                    } else if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) 6) == 1
                            && enemies[i][3] < 5)
                    {
                        // Weapon swings and airborne kicks: reach 6, hitPower (2 at x 844), hit
                        // reaction.
                        if (enemies[i][1] != 844)
                        {
                            enemies[i][10] += hitPower;
                        } else
                        {
                            enemies[i][10] += 2;
                        }
                        enemies[i][6] = enemies[i][0] == 0 ? (short) 55 : (short) 79;
                        enemies[i][3] = 3;
                    }
                    // A frame below 10 resets to the kind's first walking frame.
                    if (enemies[i][6] < 10 && enemies[i][0] == 0)
                    {
                        enemies[i][6] = 51;
                    } else if (enemies[i][6] < 10 && enemies[i][0] == 1)
                    {
                        enemies[i][6] = 74;
                    }
                    // Defeated fighters blink by drawing only on even timer values; removed ones
                    // are not drawn.
                    if (enemies[i][3] != 5 && enemies[i][3] != 6 && enemies[i][3] != 7)
                    {
                        renderer.drawSprite(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][7], enemies[i][8]);
                    } else if (enemies[i][3] == 5 && (enemies[i][10] & 1) == 0)
                    {
                        // blink while defeated
                        renderer.drawSprite(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][7], enemies[i][8]);
                    }
                    // Bodies overlapping by 8 px on the player's row make a patrolling or chasing
                    // fighter attack at once.
                    if (hitsPlayer(enemies[i][1] + enemies[i][5], enemies[i][2], enemies[i][6], enemies[i][8], (byte) -8) == 1
                            && enemies[i][2] == playerY + screenHeight / 2 + 30 && playerState != 21 && playerState != 22 && playerState != 24 && playerState != 25
                            && enemies[i][3] >= 0 && enemies[i][3] < 2)
                    {
                        enemies[i][3] = 2;
                        enemies[i][4] = 2;
                        enemies[i][6] = enemies[i][0] == 0 ? (short) 61 : (short) 79;
                    }
                    // The lock is released once the locked fighter patrols, is in state -1 or has
                    // been removed; the next chasing fighter then takes it.
                    if (lockedEnemy != 99 && (enemies[lockedEnemy][3] == 0 || enemies[lockedEnemy][3] == -1 || enemies[lockedEnemy][3] == 7))
                    {
                        lockedEnemy = 99;
                    }
                    if (lockedEnemy == 99 && enemies[i][3] == 1)
                    {
                        lockedEnemy = i;
                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Tile at dx, dy from a fighter's feet: (y + dy) >> 3 is the row, shifted left by mapBits to
     * multiply by the row width, plus (x + dx) >> 3. Addition binds tighter than the shifts, so y
     * 100 and dy 16 give row 14, times 128 when mapBits is 7. Bit 15 is masked off.
     */
    public short enemyTileAt(short dx, short dy, byte enemy)
    {
        return (short) (renderer.tileMap[(enemies[enemy][2] + dy >> 3 << mapBits) + (enemies[enemy][1] + enemies[enemy][5] + dx >> 3)] & 0x7fff);
    }

    /**
     * Returns 1 and sets the fighter to patrol when another fighter in state 5 or less, on the
     * same row and facing the same way, is within 10 px. Otherwise it scans 24 px ahead: a solid
     * tile (192 to 234) at heights -16 to 10, or no ground 16 px below that point, blocks, so
     * fighters turn at walls and ledges.
     */
    public byte isEnemyBlocked(byte enemy)
    {
        for (byte other = 0; other < enemies.length; other++)
        {
            if (enemies[enemy][1] + enemies[enemy][5] <= enemies[other][1] + enemies[other][5] + 10
                    && enemies[enemy][1] + enemies[enemy][5] >= enemies[other][1] + enemies[other][5] - 10 && enemies[enemy][2] == enemies[other][2]
                    && enemies[other][3] <= 5 && enemies[enemy][8] == enemies[other][8] && other != enemy)
            {
                enemies[enemy][3] = 0;
                return 1;
            }
        }
        for (byte dy = -16; dy <= 10; dy += 2)
        {
            short wallTile = enemyTileAt((short) (byte) (enemies[enemy][8] == 0 ? 24 : -24), (short) dy, enemy);
            short floorTile = enemyTileAt((short) (byte) (enemies[enemy][8] == 0 ? 24 : -24), (short) 16, enemy);
            if (wallTile >= 192 && wallTile < 235)
            {
                return 1;
            }
            if (floorTile < 192 || floorTile > 239)
            {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Checked before a fighter is pushed back: any solid tile in a grid within 10 px of its feet,
     * or no ground (192 to 234) 16 px below the side it is pushed toward, stops the push.
     */
    public byte isEnemyPushBlocked(byte enemy)
    {
        for (byte dy = -10; dy <= 10; dy += 2)
        {
            for (byte dx = -10; dx <= 10; dx += 2)
            {
                short tile = enemyTileAt((short) (byte) (enemies[enemy][8] == 0 ? -dx : (int) dx), (short) dy, enemy);
                if (tile >= 192 && tile < 235)
                {
                    return 1;
                }
            }
            short floorTile = enemyTileAt((short) (byte) (enemies[enemy][8] == 0 ? -16 : 16), (short) 16, enemy);
            if (floorTile < 192 || floorTile >= 235)
            {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Checks whether the player sprite overlaps an enemy sprite widened by reach
     */
    public static byte hitsPlayer(int x, int y, int frame, int enemyFacing, byte reach)
    {
        // Player box from the current sprite: bytes 2 and 3 of the sprite record are its x and y
        // anchors, and facing left measures the x anchor from the right edge, so left = centre -
        // (width - anchor). frame and playerFrame must be loaded sprite slots.
        short playerCenterX = (short) (playerX + screenWidth / 2);
        short playerBaseY = (short) (playerY + screenHeight / 2 + 30);
        int offsetX = 0;
        int offsetY = 0;
        byte[] playerSprite = renderer.spriteData[playerFrame];
        byte playerWidth = playerSprite[0];
        byte playerHeight = playerSprite[1];
        short playerLeft = (short) (playerCenterX - (short) (facing == 0 ? (int) playerSprite[2] : playerSprite[0] - playerSprite[2]));
        short playerTop = (short) (playerBaseY - playerSprite[3]);
        byte[] enemySprite = renderer.spriteData[frame];
        byte enemyWidth = enemySprite[0];
        // The fighter's box is 5 px shorter than its sprite.
        int enemyHeight = enemySprite[1] - 5;
        int enemyLeft = x - (short) (enemyFacing == 0 ? (int) enemySprite[2] : enemySprite[0] - enemySprite[2]);
        int enemyTop = y - enemySprite[3];
        // reach widens the fighter's box on both sides and negative values shrink it: a left edge
        // of 100 and width 20 with reach 2 spans 98 to 122.
        if (playerLeft + playerWidth > enemyLeft - reach && enemyLeft + enemyWidth + reach > playerLeft && playerTop + playerHeight > enemyTop && enemyTop + enemyHeight > playerTop)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Reads one table: a skipped short, a row-count byte, then per row a column-count byte and
     * that many shorts, so rows may differ in length. Target 1 stores objects, 2 items and
     * anything else fighters; an exception leaves the target unchanged.
     */
    public void readLevelArray(byte offset, DataInputStream dis)
    {
        try
        {
            dis.readShort();
            final byte numRows = (byte) dis.readByte();

            tempData = new short[numRows][];
            for (byte i = 0; i < numRows; i++)
            {
                final byte numCols = dis.readByte(); //column
                tempData[i] = new short[numCols];
                for (byte j = 0; j < numCols; j++)
                {
                    tempData[i][j] = dis.readShort();
                }
            }
            if (offset == 1)
            {
                levelData.enemies = tempData;
            } else if (offset == 2)
            {
                levelData.items = tempData;
            } else
            {
                enemies = tempData;
            }
            tempData = null;
        } catch (Exception e)
        {
        }
    }

    /**
     * Training demo for lesson stepCounter: lessons 0 and 1 cycle the standing punches 3 to 8 and
     * crouched attacks 17 and 18 through advanceFrame, the others replay scripted kicks frame by
     * frame. It queues the player sprite 10 px lower than play does and scrolls without the camera
     * offset.
     */
    public void updateTraining()
    {
        switch (stepCounter)
        {
            case 0:
                if (playerState < 9)
                {
                    // Testing the script's end before advanceFrame runs moves to the next state
                    // before advanceFrame would return to idle: state 3's three frames leave
                    // frameIndex at 3, and the next tick starts state 4.
                    if (frameIndex == animationScript[playerState].length)
                    {
                        playerState++;
                        frameIndex = 0;
                    }
                } else
                {
                    playerState = 3;
                    frameIndex = 0;
                }
                break;
            case 1:
                if (playerState < 19)
                {
                    if (frameIndex == animationScript[playerState].length)
                    {
                        playerState++;
                        frameIndex = 0;


                    }
                } else
                {
                    playerState = 17;
                    frameIndex = 0;

                }

                break;
            case 2://flying kick
                // Vertical moves -12, +1, +3 and +8 return to the start height; the default case
                // sets frameIndex to -1, which the increment turns into 0.
                switch (frameIndex)
                {
                    case 0:
                        playerFrame = 0;
                        break;
                    case 1:
                        playerFrame = 0;
                        break;
                    case 2:
                        playerFrame = 27;
                        break;
                    case 3:
                        playerFrame = 27;
                        break;
                    case 4:
                        playerFrame = 35;
                        playerX += (1 - (facing >> 1)) * 8;
                        playerY -= 12;
                        break;
                    case 5:
                        playerFrame = 36;
                        playerX += (1 - (facing >> 1)) * 8;
                        playerY++;
                        break;
                    case 6:
                        playerFrame = 36;
                        playerX += (1 - (facing >> 1)) * 8;
                        break;
                    case 7:
                        playerFrame = 36;
                        playerX += (1 - (facing >> 1)) * 8;
                        playerY += 3;
                        break;
                    case 8:
                        playerFrame = 36;
                        playerX += (1 - (facing >> 1)) * 8;
                        playerY += 8;
                        break;
                    case 9:
                        playerFrame = 29;

                        playerX += (1 - (facing >> 1)) * 1;

                        break;
                    case 10:
                        playerFrame = 30;
                        playerX += (1 - (facing >> 1)) * 7;
                        break;
                    case 11:
                        playerFrame = 4;
                        break;
                    case 12:
                        playerFrame = 4;
                        break;
                    case 13:
                        playerFrame = 0;
                        break;
                    case 14:
                        playerFrame = 0;

                        break;
                    default:
                        playerX = -12;
                        playerY = 128;

                        frameIndex = -1;

                }
                frameIndex++;
                break;
            case 3://jump kick

                // Case 11 sets frameIndex to 0, so after the increment later loops start at frame
                // 1.
                switch (frameIndex)
                {
                    case 0:
                        playerFrame = 9;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        playerFrame = 10;
                        playerY -= 8;

                        playerX += (1 - (facing >> 1)) * 4;

                        break;
                    case 4:
                        playerFrame = 11;
                        playerX += (1 - (facing >> 1)) * 4;

                        break;
                    case 5:
                    case 6:
                        if (frameIndex == 5)
                        {
                            playerFrame = 13;
                        }
                        playerY += 4;

                        playerX += (1 - (facing >> 1)) * 4;

                        break;
                    case 7:
                    case 8:
                        playerFrame = 13;
                        playerY += 8;

                        playerX += (1 - (facing >> 1)) * 4;

                        break;
                    case 9:
                        playerFrame = 9;
                        break;
                    case 10:
                        playerFrame = 0;
                        break;
                    case 11:
                        playerFrame = 0;
                        playerX = -12;
                        playerY = 128;
                        frameIndex = 0;
                        break;
                }
                frameIndex++;

                break;
            case 4://slide kick
                // Moves 3 px on frames 2 to 4 and 9 px on 5 to 11, then restarts from x 30; the
                // effect sprite is drawn on frames 6 to 11.
                switch (frameIndex)
                {
                    case 0:
                        playerFrame = 0;
                        break;
                    case 1:
                        playerFrame = 0;
                        break;
                    case 2:
                        playerFrame = 3;
                        break;
                    case 3:
                        playerFrame = 4;
                        break;
                    case 4:
                        playerFrame = 1;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        playerFrame = 13;
                        break;
                    case 12:
                        playerFrame = 0;
                        break;
                    case 13:
                        playerFrame = 0;
                        break;
                    case 14:
                        playerFrame = 0;
                        break;
                    case 15:
                        playerFrame = 0;
                        break;
                    case 16:
                        playerFrame = 0;
                        playerX = 30;
                        frameIndex = -1;
                        break;
                }

                if (frameIndex > 1 && frameIndex <= 4)
                {
                    playerX += 3;
                } else if (frameIndex > 4 && frameIndex < 12)
                {
                    playerX += 9;
                }


                frameIndex++;

                break;
            case 5://split kick
                // Rises 24 px and comes down 24, then restarts from the start position at
                // frameIndex -1.
                switch (frameIndex)
                {
                    case 0:
                        playerFrame = 9;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        playerFrame = 10;
                        playerY -= 8;
                        break;
                    case 4:
                        playerFrame = 14;
                        break;
                    case 5:
                    case 6:
                        if (frameIndex == 5)
                        {
                            playerFrame = 14;
                        }
                        playerY += 4;
                        break;
                    case 7:
                    case 8:
                        playerFrame = 11;
                        playerY += 8;
                        break;
                    case 9:
                        playerFrame = 9;
                        break;
                    case 10:
                        playerFrame = 0;
                        break;
                    case 11:
                        playerFrame = 0;
                        playerX = -12;
                        playerY = 128;
                        frameIndex = -1;
                        break;
                }
                frameIndex++;

                break;
        }

        if (stepCounter == 0 || stepCounter == 1)
        {
            advanceFrame();
        }


        // The +40 y offset differs from the +30 used in play.
        renderer.drawSprite(playerX + screenWidth / 2, playerY + screenHeight / 2 + 40, playerFrame, spriteLayer, facing);
        if (stepCounter == 4 && (frameIndex >= 6 && frameIndex <= 11))//slide effect
        {
            renderer.drawSprite(playerX + screenWidth / 2 + (1 - (facing >> 1)) * 18, playerY + screenHeight / 2 + 40 + 11, 49, 1, facing);
        }
        try
        {
            // A short extra pause on top of the loop's own sleep.
            Thread.sleep(5);
        } catch (Exception e)
        {
        }
        renderer.scrollTo(playerX, playerY);

    }
}
