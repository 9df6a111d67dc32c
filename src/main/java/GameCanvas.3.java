import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen and input dispatcher. gameState2 selects the current screen, and keys -6 and -7 act
 * as the left and right soft keys.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	// Soft-key commands and shared game state.
	public static final Command menuCommand = new Command("Menu ", 2, 0);
	public static final Command cmdPause = new Command("Pause ", 2, 0);
	public static final Command skipCommand = new Command("Skip ", 2, 0);
	public static final Command selectCommand = new Command("Select", 8, 3);
	public static final Command cmdNext = new Command("Next", 8, 3);
	public static final Command noCommand = new Command("No ", 2, 0);
	public static final Command yesCommand = new Command("Yes", 8, 3);
	public static final Command blankCommandH = new Command(" ", 8, 0);
	public static final Command blankCommandI = new Command(" ", 8, 0);
	public static final Command cmdSave = new Command("Save", 8, 3);
	public static GameMIDlet midlet;
	public static TileMap gameState;
	public static LevelMap levelMap;
	public EnemyManager enemyManager;
	public static short screenWidth;
	public static short screenHeight;
	public static short score;
	public static short score2;
	public static byte stage = 0;
	public static byte gameState2 = 1;
	public static byte menuMode;
	public static byte frameCounter;
	public static byte actionFlag;
	public static byte spriteFrame;
	public static byte facing;
	public static byte actionState;
	public static byte menuSelection;
	public static byte attackType;
	public static byte ammo;
	public static byte[][] frameData;

	// State variables and flags used throughout game logic.
	public static byte delayTimer2 = 0;
	public static byte animFrame = 0;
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
	public static byte pauseFlag;
	public static byte kickTimer;
	public static byte crouchTimer = 0;
	public static String[] infoLines;
	public static byte levelIndex = 0;

	public static byte fallTimer = 0;
	public static byte retryFlag = 0;
	public static String playerName = "";
	public char lastKeyChar = ' ';
	public long lastKeyTime;
	public int lastKeyCode = 999;

	public short charTimer = 0;
	public String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static byte loadedFlag = 0;
	public static byte countdown = 0;
	public static short delayTimer = 0;
	public static byte mode = 0;

	public final void showLevelResults(Graphics g) {
		// Bonuses are applied only on the first frame of the results screen, and the rest of the
		// method just redraws them.
		if (frameCounter == 0) {
			// startTime is shown as minutes and seconds, so playTime counts quarter-seconds. For
			// example, playTime 620 gives 155, shown as "2 : 35", with a time bonus of 400.
			startTime = playTime / 4L;
			if (startTime / 60L < 2L) {
				score += 500;
			} else if (startTime / 60L < 3L) {
				score += 400;
			} else if (startTime / 60L < 4L) {
				score += 300;
			} else if (startTime / 60L < 5L) {
				score += 200;
			}
			if (enemyCount > 0) {
				// Each life used costs 100 points. score is a short, so a large penalty can go
				// below zero and totals past 32767 wrap.
				score -= enemyCount * 100;
			}
			score += energy * 10;
		}
		drawText("Level Over", screenWidth / 2, screenHeight / 2 - 60, g, 17, 1);
		// Seconds below 10 get a leading zero, so 125 is shown as "2 : 05".
		if (startTime % 60L > 9L) {
			drawText("Level Time      : " + startTime / 60L + " : " + startTime % 60L, 10, screenHeight / 2 - 30, g, 20, 1);
		} else {
			drawText("Level Time      : " + startTime / 60L + " : 0" + startTime % 60L, 10, screenHeight / 2 - 30, g, 20, 1);
		}
		drawText("Enemies Killed  : " + hitTimer, 10, screenHeight / 2 - 20, g, 20, 1);
		drawText("Items Collected : " + doorTimer, 10, screenHeight / 2 - 10, g, 20, 1);
		drawText("Health Bonus    : " + energy * 10, 10, screenHeight / 2, g, 20, 1);
		drawText("Lives Used      : " + enemyCount, 10, screenHeight / 2 + 10, g, 20, 1);
		// These labels must match the bonus thresholds applied above, or the screen shows a
		// different bonus than the one added.
		if (startTime / 60L < 2L) {
			drawText("Time Bonus      : 500", 10, screenHeight / 2 + 20, g, 20, 1);
		} else if (startTime / 60L < 3L) {
			drawText("Time Bonus      : 400", 10, screenHeight / 2 + 20, g, 20, 1);
		} else if (startTime / 60L < 4L) {
			drawText("Time Bonus      : 300", 10, screenHeight / 2 + 20, g, 20, 1);
		} else if (startTime / 60L < 5L) {
			drawText("Time Bonus      : 200", 10, screenHeight / 2 + 20, g, 20, 1);
		} else {
			drawText("Time Bonus      : 0", 10, screenHeight / 2 + 20, g, 20, 1);
		}
		drawText("Score           : " + score, 10, screenHeight / 2 + 30, g, 20, 1);
		// frameCounter stops at 10 so the byte never wraps back to 0. A wrap would add the bonuses
		// to score a second time.
		if (frameCounter < 10) {
			++frameCounter;
		}
	}

	public final void drawCursor(Graphics g) {
		gameState.drawSprite((short) (gameState.posX + 5), (short) (gameState.posY + 8), (byte) 53, (byte) 2, (byte) 0);
		if (attackType == 1) {
			gameState.drawSprite((short) (gameState.posX + screenWidth / 2), (short) (gameState.posY + 8), (byte) 55, (byte) 2, (byte) 0);
		} else if (attackType == 2) {
			gameState.drawSprite((short) (gameState.posX + screenWidth / 2), (short) (gameState.posY + 8), (byte) 54, (byte) 2, (byte) 0);
		}
	}

	public static final void loadMenuData() {
		if (attackType == 2) {
			// The old table is released before the new one is allocated, so both are not held
			// while the larger array is created.
			frameData = null;
			frameData = new byte[41][5];
			midlet.loader.loadTable("/st", frameData, null);
		} else if (attackType == 1) {
			frameData = null;
			frameData = new byte[31][33];
			midlet.loader.loadTable("/nc", frameData, null);
		}
		// The strings are built only once. Later calls just request a collection.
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
		if (gameState2 == 4 || gameState2 == 77 || gameState2 == 7) {
			if (key == getKeyCode(8)) {
				key = -6;
			}
		}

		// Fire can skip screen 100 only after its first ten frames. The skip rewinds frameCounter
		// and sets a short delay.
		if (gameState2 == 100 && frameCounter > 10 && key == getKeyCode(8)) {
			clearCommands();
			frameCounter = 3;
			delayTimer = 12;
			addCommand(skipCommand);
			addCommand(blankCommandI);
		}
		byte i;
		switch (gameState2) {
			case 0:
				// Input is ignored while actionState holds one of these values, or while
				// spriteFrame is 39 and energy is 5 or less.
				if (actionState == 26 || actionState == -28 || actionState == -9 || actionState == -27 || (spriteFrame == 39 && energy <= 5)) {
					return;
				}
				if (key == -7) {
					clearCommands();
					gameState2 = 14;
					repaint();
					addCommand(selectCommand);
				} else if (key == 52 || key == -3 || key == 2) {
					// While actionState is 15, the first press turns the player and a second press
					// in the same direction moves to state 16.
					if (actionState == 15 && facing == 0) {
						actionState = 15;
						facing = 4;
						actionFlag = 0;
					} else if (actionState == 15 && facing == 4) {
						actionState = 16;
						actionFlag = 0;
						animFrame = 0;
					}
					if (actionState != -5 && actionState != -1 && actionState != -3 && facing != 4 && actionState != -28 && actionState != -27 && actionState != 27 && actionState != 21) {
						facing = 4;
					}
					// Starting from state 0, a direction key starts state 1 with its animation and
					// delay reset.
					if (actionState == 0) {
						actionState = 1;
						animFrame = 0;
						delayTimer2 = 0;
					}
				} else if (key == 54 || key == -4 || key == 5) {
					if (actionState == 15 && facing == 4) {
						actionState = 15;
						facing = 0;
						actionFlag = 0;
					} else if (actionState == 15 && facing == 0) {
						actionState = 16;
						animFrame = 0;
						actionFlag = 0;
					}
					if (actionState != -5 && actionState != -3 && facing != 0 && actionState != -28 && actionState != 27 && actionState != 21 && actionState != -27) {
						facing = 0;
					}
					if (actionState == 0) {
						actionState = 1;
						animFrame = 0;
						delayTimer2 = 0;
					}
				}
				// The raw key code is kept truncated to a byte. Soft-key codes -6 and -7 survive
				// unchanged.
				actionFlag = (byte) key;
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				try {
					// The cast keeps the value in a byte only while screenHeight is at most 285;
					// larger screens wrap to a negative start value.
					frameCounter = (byte) (screenHeight / 2 - 15);
					System.gc();
					clearCommands();
					gameState2 = 4;
					gameEngine.reset();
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
								// A result of 0 makes the first item on screen 19 unselectable.
								// Its up and down wrapping then stops at item 2.
								fallTimer = hasSavedGame();
								gameState2 = 19;
								addCommand(selectCommand);
								addCommand(menuCommand);
								break;
							case 2:
								gameState2 = 50;
								clearCommands();
								addCommand(cmdNext);
								addCommand(menuCommand);
								break;
							case 3:
								clearCommands();
								gameState2 = 9;
								frameCounter = 0;
								addCommand(cmdNext);
								addCommand(menuCommand);
								break;
							case 4:
								clearCommands();
								gameState2 = 10;
								addCommand(blankCommandI);
								addCommand(menuCommand);
								break;
							case 5:
								clearCommands();
								gameState2 = 11;
								addCommand(selectCommand);
								addCommand(menuCommand);
								break;
							case 6:
								clearCommands();
								gameState2 = 12;
								addCommand(cmdNext);
								addCommand(menuCommand);
								break;
							case 7:
								clearCommands();
								gameState2 = 13;
								addCommand(yesCommand);
								addCommand(noCommand);
								break;
						}
					}
					// This reset runs on every left-soft press on the menu, even when menuMode is
					// not 0. It clears the per-run totals before a new screen starts.
					menuSelection = 1;
					frameCounter = 0;
					score = 0;
					doorTimer = 0;
					enemyCount = 0;
					hitTimer = 0;
					score2 = 0;
					gameEngine.reset();
				}
				if (key == -1 || key == 1) {
					--menuSelection;
					if (menuSelection < 1 && menuMode == 0) {
						menuSelection = 7;
					}
					if (menuSelection < 1 && menuMode != 0) {
						menuSelection = 7;
					}
				}
				if (key == -2 || key == 6) {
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
						frameData = null;
						levelMap = null;
						TileMap.mapData = null;
						crouchTimer = 2;
						clearCommands();
						addCommand(blankCommandH);
						addCommand(blankCommandI);
						gameState2 = 20;
						menuSelection = 1;
						enemyManager = null;
						levelMap = null;
						EnemyManager.enemies = null;
						LevelMap.hazards = null;
						LevelMap.sprites = null;
						loadSaveSlot((byte) 1);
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
							TileMap.mapData = null;
							frameData = null;
							loadMenuData();
							// Quitting from here still adds the level score to the run total
							// before the game-over screen.
							score2 += score;
							clearCommands();
							addCommand(selectCommand);
							gameState2 = 15;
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
					enemyManager = null;
					levelMap = null;
					EnemyManager.enemies = null;
					LevelMap.hazards = null;
					LevelMap.sprites = null;
					delayTimer = 0;
					// mode becomes 2 only when leaving stage 1, unless it is already 2. Every
					// other stage change sets mode to 1.
					if (stage - 1 == 1 && mode != 2) {
						mode = 2;
					} else {
						mode = 1;
					}
					// Stage 6 means all five stages are done. The run total goes into score2 and
					// the final screen opens instead of another level.
					if (stage == 6) {
						gameState2 = 16;
						score2 += score;
						clearCommands();
						addCommand(blankCommandH);
						addCommand(selectCommand);
						return;
					}
					clearCommands();
					addCommand(blankCommandH);
					addCommand(blankCommandI);
					gameState2 = 5;
					// The per-level counters shown on the results screen start again at zero for
					// the next level.
					doorTimer = 0;
					hitTimer = 0;
					energy = 100;
					enemyCount = 0;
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
					health = 0;
					ammo2 = 0;
					comboCount2 = 0;
					energy = 100;
					attackType = 0;
					ammo = 0;
					frameData = null;
					menuSelection = 1;
					System.gc();
					gameState2 = 5;
					delayTimer = 0;
					mode = 1;
					gameState2 = 5;
				}
				if (key == -7) {
					menuSelection = 1;
					gameState2 = 4;
					clearCommands();
				}
				// The highest selectable stage is kickTimer capped at 5. Stepping down past it
				// wraps to 1.
				if (key == -2 || key == 6) {
					i = kickTimer;
					if (kickTimer == 6) {
						i = 5;
					}
					if (menuSelection >= i) {
						menuSelection = 1;
					} else if (menuSelection < kickTimer) {
						++menuSelection;
					}
				}
				if (key != -1 && key != 1) {
					break;
				}
				--menuSelection;
				if (menuSelection < 1) {
					i = kickTimer;
					if (kickTimer == 6) {
						i = 5;
					}
					menuSelection = i;
					return;
				}
				break;
			case 10:
				if (key == -7) {
					menuSelection = 1;
					gameState2 = 4;
					return;
				}
				break;
			case 11:
				if (key == -7) {
					menuSelection = 1;
					gameState2 = 4;
				}
				if (key == -6) {
					if (menuSelection == 1) {
						if (pauseFlag == 1) {
							pauseFlag = 0;
						} else {
							pauseFlag = 1;
						}
					} else if (menuSelection == 2) {
						clearCommands();
						gameState2 = 78;
						addCommand(yesCommand);
						addCommand(noCommand);
					}
				}
				if (key == -1 || key == 1) {
					--menuSelection;
					if (menuSelection < 1) {
						menuSelection = 2;
					}
				}
				if (key != -2 && key != 6) {
					break;
				}
				// Settings has two items, and the selection wraps between 1 and 2.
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
					gameState2 = 4;
				}
				if (key == -6) {
					++frameCounter;
					return;
				}
				break;
			case 13:
				if (key == -6) {
					midlet.destroyGame();
				}
				if (key == -7) {
					menuSelection = 1;
					gameState2 = 4;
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
							gameState2 = 0;
							// States 15 to 20 resume as 15 and every other state resumes as 0.
							// actionFlag is cleared so a key held before the pause is not
							// replayed.
							if (actionState >= 15 && actionState <= 20) {
								actionState = 15;
							} else {
								actionState = 0;
							}
							actionFlag = 0;
							addCommand(cmdPause);
							addCommand(blankCommandI);
							break;
						case 2:
							if (pauseFlag == 1) {
								pauseFlag = 0;
							} else {
								pauseFlag = 1;
							}
							break;
						case 3:
							clearCommands();
							gameState2 = 21;
							addCommand(yesCommand);
							addCommand(noCommand);
					}

					frameCounter = 0;
				}
				if (key == -1 || key == 1) {
					--menuSelection;
					if (menuSelection < 1) {
						menuSelection = 3;
					}
				}
				if (key != -2 && key != 6) {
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
						TileMap.mapData = null;
						levelMap = null;
						enemyManager = null;
						frameData = null;
						// A score that ranks opens name entry, and any other score returns to the
						// main menu.
						if (checkScoreRank() == 1) {
							playerName = "";
							gameState2 = 77;
							addCommand(cmdSave);
						} else {
							gameState2 = 4;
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
						enemyManager = null;
						TileMap.mapData = null;
						frameData = null;
						if (checkScoreRank() == 1) {
							playerName = "";
							gameState2 = 77;
							addCommand(cmdSave);
							addCommand(blankCommandH);
						} else {
							clearCommands();
							gameState2 = 4;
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
						TileMap.mapData = null;
						levelMap = null;
						enemyManager = null;
						crouchTimer = 2;
						frameCounter = 0;
						clearCommands();
						addCommand(blankCommandH);
						addCommand(blankCommandI);
						gameState2 = 20;
						enemyManager = null;
						levelMap = null;
						EnemyManager.enemies = null;
						LevelMap.hazards = null;
						LevelMap.sprites = null;
						loadSaveSlot((byte) 1);
						energy = 100;
						if (stage == 5) {
							EnemyManager.pickupFlag = 1;
						}
						// Continuing counts as a life used, and that count is charged on the
						// results screen.
						++enemyCount;
						loadMenuData();
						menuSelection = 1;
					} else if (menuSelection == 2) {
						menuSelection = 1;
						clearCommands();
						gameState2 = 8;
						addCommand(selectCommand);
						addCommand(menuCommand);
					} else if (menuSelection == 3) {
						menuSelection = 1;
						clearCommands();
						loadTiles();
						facing = 0;
						spriteFrame = 0;
						animFrame = 0;
						countdown = 0;
						levelIndex = 0;
						gameState2 = 101;
						addCommand(cmdNext);
						addCommand(menuCommand);
					}
				} else if (key == -7) {
					menuSelection = 1;
					clearCommands();
					gameState2 = 4;
					addCommand(selectCommand);
				}
				if (key == -1 || key == 1) {
					--menuSelection;
					// The lowest selectable item depends on whether a saved game exists.
					i = fallTimer == 0 ? (byte) 2 : 1;
					if (menuSelection < i) {
						menuSelection = 3;
					}
				}
				if (key != -2 && key != 6) {
					break;
				}
				++menuSelection;
				if (menuSelection > 3) {
					i = fallTimer == 0 ? (byte) 2 : 1;
					menuSelection = i;
					return;
				}
				break;
			case 21:
				try {
					if (key == -6) {
						playTime = 0L;
						TileMap.mapData = null;
						EnemyManager.enemies = null;
						frameData = null;
						// infoLines is dropped so loadMenuData builds the strings again.
						infoLines = null;
						loadMenuData();
						clearCommands();
						gameState2 = 4;
						addCommand(selectCommand);
						menuSelection = 1;
						return;
					}
					if (key == -7) {
						clearCommands();
						gameState2 = 14;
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
					gameState2 = 4;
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
				if (key == 42) {
					// '*' deletes the last character. On an empty name it only resets the pending
					// letter to a space.
					if (playerName.length() > 0) {
						if (playerName.length() < 5) {
							playerName = new String(playerName.substring(0, playerName.length() - 1));
						}
						charTimer = 0;
						return;
					}
					playerName = "";
					lastKeyChar = 32;
					return;
				}
				if (key == -6) {
					recordHighScore(playerName);
					gameState2 = 10;
					playerName = "";
					return;
				}
				if (key != 50 && key != 51 && key != 52 && key != 53 && key != 54 && key != 55 && key != 56 && key != 57) {
					break;
				}
				// Multi-tap letter entry on keys 2-9; keys 7 and 9 carry four letters.
				if (playerName.length() < 4) {
					if (key != 55 && key != 57) {
						// charTimer wraps before indexing, so keys with three letters cycle
						// through three and '7' and '9' cycle through four. Skipping the wrap
						// would index into the next key's letters or past 'Z'.
						if (charTimer > 2) {
							charTimer = 0;
						}
						if (key == 56) {
							// The multi-tap index is 3 * (digit - 2) + charTimer, shifted by one
							// on '8' and '9' because '7' carries four letters. For example, '8'
							// pressed once gives 3 * 6 + 0 + 1 = 19, which is 'T', and '9' pressed
							// four times reaches 3 * 7 + 3 + 1 = 25, which is 'Z'.
							lastKeyChar = alphabet.charAt(3 * (key - 50) + charTimer + 1);
						} else {
							lastKeyChar = alphabet.charAt(3 * (key - 50) + charTimer);
						}
					}
					if (key == 55 || key == 57) {
						if (charTimer > 3) {
							charTimer = 0;
						}
						if (key == 57) {
							lastKeyChar = alphabet.charAt(3 * (key - 50) + charTimer + 1);
						} else {
							lastKeyChar = alphabet.charAt(3 * (key - 50) + charTimer);
						}
					}
					// Pressing a different key restarts its letter cycle at the first letter.
					// Pressing the same key again advances charTimer, so the next press picks the
					// following letter.
					if (lastKeyCode != key && lastKeyCode != 999) {
						lastKeyCode = key;
						lastKeyTime = System.currentTimeMillis();
						charTimer = 0;
					} else {
						++charTimer;
						lastKeyTime = System.currentTimeMillis();
					}
				}
				return;
			case 78:
				if (key == -6) {
					resetHighScores();
					menuSelection = 1;
					gameState2 = 10;
					clearCommands();
					addCommand(menuCommand);
					addCommand(blankCommandH);
				} else if (key == -7) {
					clearCommands();
					gameState2 = 11;
					addCommand(selectCommand);
					addCommand(menuCommand);
				}
		}

	}
}
