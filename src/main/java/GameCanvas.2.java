import com.samsung.util.LCDLight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public Image backBuffer;
   public static final Command menuCommand;
   public static final Command cmdPause;
   public static final Command skipCommand;
   public static final Command selectCommand;
   public static final Command noCommand;
   public static final Command yesCommand;
   public static final Command blankCommandH;
   public static final Command blankCommandI;
   public static TileMap gameState;
   public static LevelMap assets;
   public EnemyManager enemies;
   public static short screenWidth;
   public static short screenHeight;
   /**
    * Starts at 1, the loading screen.
    */
   public static byte gameState2 = 1;
   public static short score;
   public static byte frameCounter;
   public static byte actionFlag;
   public static short playerX = 0;
   public static short playerY = 0;
   public static byte cameraOffsetY = 0;
   public static byte spriteFrame;
   public static byte facing;
   public static byte actionState;
   public static byte actionTimer;
   public static Image titleImage;
   public static byte menuSelection;
   public static byte delayTimer2 = 0;
   public static byte animFrame = 0;
   public static byte ammo2 = 0;
   public static byte energy = 100;
   public GameEngine gameEngine;
   public static Image fontImage;
   public static Image fontHighlight;
   public static byte pauseFlag;
   public static String[] highScoreNames;
   public static long[] highScores;
   public static String[] infoLines;
   /**
    * There are 10 lines, split 7 and 3 across the two help pages.
    */
   public static final String[] controlsHelp = new String[]{"Controls", "2/Up - Jump/Climb", "8/Down - Crouch", "4/Left - Move left", "6/Right - Move right", "1 - Split kick/Combo", "3 - Flying kick", "5/D-Pad - Action/Attack", "0 - Discard Weapon", "Right soft-key - Pause"};

   public static final String[] storyText = new String[]{"Fei Won and Master", "were best friends, and", "top students at their", "school. Unfortunately,", "Won took to a life of", "crime, as the head of the", "Oolong  cartel.", "Master determined to", "stop his friend,", "foiled major Oolong", "deals till Won", "sent his assassins", "after the one he once", "considered his brother."};
   public static byte pendingCode;
   public static byte hasSavedGame = 0;
   public static String playerName = "";

   static {
      // Type 2 is BACK and type 8 is ITEM in the Command constants; the last argument is priority.
      menuCommand = new Command("Menu ", 2, 0);
      cmdPause = new Command("Pause ", 2, 0);
      skipCommand = new Command("Skip ", 2, 0);
      selectCommand = new Command("Select", 8, 3);
      noCommand = new Command("No ", 2, 0);
      yesCommand = new Command("Yes", 8, 3);
      blankCommandH = new Command(" ", 8, 0);
      blankCommandI = new Command(" ", 8, 0);
   }
   public char lastKeyChar = ' ';
   public long lastKeyTime = 0L;
   /**
    * 999 means no key is pending.
    */
   public int lastKeyCode = 999;
   public short charTimer = 0;

   /**
    * Each paint runs one step of the screen state machine keyed by gameState2. Frames are drawn
    * into backBuffer and copied to the screen at the end, so paths that return early show nothing
    * new that frame.
    */
   public final void paint(Graphics graphics) {
      try {
         // The backlight is kept on for 10 s on every paint. Failures are ignored so painting goes
         // on without it.
         LCDLight.on(10000);
      } catch (Exception e) {
      }

      Graphics screen = graphics;
      Graphics buffer = this.backBuffer.getGraphics();
      // a soft-key press deferred to the paint cycle is replayed here
      if (gameState2 == -100) {
         // gameState2 is restored before the key is replayed, so keyPressed sees the real screen.
         // No drawing or copy happens on this frame.
         gameState2 = pendingCode;
         if (pendingCode == 17) {
            this.keyPressed(-7);
         } else {
            this.keyPressed(-6);
         }

      } else {
         if (gameState2 != 100 || gameState2 != 0 || gameState2 != 101) {
            buffer.setColor(0, 0, 0);
            buffer.fillRect(0, 0, screenWidth, screenHeight);
         }

         switch(gameState2) {
         case 0:
            // At energy 1 or less the game stops on the Continue prompt (state 6) with Yes/No
            // commands. The early return skips this frame's copy to the screen.
            if (energy <= 1) {
               actionFlag = 0;
               gameState2 = 6;
               this.clearCommands();
               this.addCommand(yesCommand);
               this.addCommand(noCommand);
               return;
            }

            // When energy is 5 or less, each grounded frame sets frame 39 and takes one energy, so
            // it falls to 1 within a few frames. A locked enemy is released first: [3] becomes -1
            // and [6] is reset by type, and type 2 toggles [6] between 88 and 89.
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

               actionFlag = 0;
            }

            // The draw order is background, map updates, player, enemies, overlay, then HUD. The
            // clip is reset before paintGame so earlier draws cannot narrow it.
            gameState.graphics = buffer;
            gameState.drawBackground((short)(playerX + actionTimer), (short)(playerY + cameraOffsetY));
            assets.update();
            assets.updateSprites();
            // Tile 207 at the player's feet switches to state 27 unless already 27 or -28. Leaving
            // the tile while in 27 drops to 21.
            if (getTile((byte)0, (byte)16) == 207 && actionState != 27 && actionState != -28) {
               actionState = 27;
            }

            if (actionState == 27 && getTile((byte)0, (byte)16) != 207) {
               actionState = 21;
            }

            // In state -28 the extra sprite is drawn only on even animFrame values other than 10,
            // so it blinks. It sits 12 px ahead of the player on the side given by facing.
            if (actionState == -28 && animFrame != 10 && (animFrame & 1) == 0) {
               if (facing == 0) {
                  gameState.drawSprite((short)(playerX + screenWidth / 2 + 12), (short)(playerY + 54 + 2), (byte)62, (byte)2, (byte)0);
               } else {
                  gameState.drawSprite((short)(playerX + screenWidth / 2 - 12), (short)(playerY + 54 + 2), (byte)82, (byte)2, (byte)0);
               }
            }

            if (actionState == 26) {
               this.drawPlayer();
            } else {
               gameState.drawSprite((short)(playerX + screenWidth / 2), (short)(playerY + 54), spriteFrame, (byte)0, facing);
            }

            enemies.render(buffer);
            drawOverlay(buffer);
            buffer.setClip(0, 0, screenWidth, screenHeight);
            this.paintGame(buffer);
            // Tiles 199 or 200 under or 8 px behind the player advance spriteFrame 37, then 38,
            // then 46, one step per frame. The frame after 46 sets energy to 0, and the next
            // paint's energy check ends the run. Any other frame restarts the sequence at 37.
            short tileAt = getTile((byte)0, (byte)15);
            short tileBehind = getTile((byte)-8, (byte)15);
            if (tileAt == 199 || tileAt == 200 || tileBehind == 199 || tileBehind == 200) {
               animFrame = delayTimer2 = actionFlag = 0;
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

            // Code run earlier in this frame may have moved to the intro. It is drawn at once, and
            // the early return skips the copy to the screen.
            if (gameState2 == 7) {
               this.paintIntro(buffer);
               return;
            }
            break;
         case 1:
            try {
               // Resources load on frame 5, once the title has been visible. An exception skips
               // the increment below, so the load is retried on the next paint.
               if (frameCounter == 5) {
                  this.loadResources();
               }

               if (frameCounter < 31) {
                  buffer.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
                  buffer.setColor(255, 255, 0);
                  buffer.drawRect(30, 105, 62, 5);
                  buffer.setColor(255, 0, 0);
                  // Two pixels per frame; frameCounter stops at 31, so the fill reaches 60 of the
                  // 61 px inside the outline.
                  buffer.fillRect(31, 106, frameCounter * 2, 4);
               } else {
                  // The null checks keep repeated passes from reloading the fonts.
                  if (fontImage == null) {
                     fontImage = Image.createImage("/font");
                  }

                  if (fontHighlight == null) {
                     fontHighlight = Image.createImage("/font1");
                  }

                  gameState2 = 2;
                  frameCounter = 0;
               }

               if (frameCounter < 31) {
                  ++frameCounter;
               }
            } catch (Exception e) {
            }
            break;
         case 2:
            // The counter rises before the test, so the notice stays up for frames 1 to 14.
            ++frameCounter;
            if (frameCounter < 15) {
               this.drawText("BRUCE LEE ", screenWidth / 2, screenHeight / 2 - 48, buffer, 17, 1);
               this.drawText("and ", screenWidth / 2, screenHeight / 2 - 36, buffer, 17, 1);
               this.drawText("the Bruce Lee likeness", screenWidth / 2, screenHeight / 2 - 24, buffer, 17, 1);
               this.drawText("are trademarks", screenWidth / 2, screenHeight / 2 - 12, buffer, 17, 1);
               this.drawText("and copyrights of", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
               this.drawText("Concord Moon LP.", screenWidth / 2, screenHeight / 2 + 12, buffer, 17, 1);
               this.drawText("Licensed by Universal", screenWidth / 2, screenHeight / 2 + 24, buffer, 17, 1);
               this.drawText("Studios Licensing LLLP.", screenWidth / 2, screenHeight / 2 + 36, buffer, 17, 1);
               this.drawText("All Rights Reserved.", screenWidth / 2, screenHeight / 2 + 48, buffer, 17, 1);
            } else {
               try {
                  titleImage = Image.createImage("/title");
               } catch (Exception e) {
               }

               gameState2 = 3;
               // pauseFlag 1 means sound on, as the pause menu shows.
               if (pauseFlag == 1) {
                  this.gameEngine.playMusic();
               }

               this.addCommand(blankCommandH);
               this.addCommand(blankCommandI);
               frameCounter = 0;
            }
            break;
         case 3:
            buffer.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
            this.drawText(infoLines[27], screenWidth / 2, screenHeight - 20, buffer, 17, 1);
            break;
         case 4:
            this.paintMenu(this.backBuffer.getGraphics());
            break;
         case 5:
            buffer.setColor(255, 255, 255);
            this.drawText("Loading...", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
            buffer.setColor(255, 255, 0);
            buffer.drawRect(40, 80, 42, 5);
            buffer.setColor(255, 0, 0);
            // The fill width is frameCounter itself, and the outline leaves 41 px inside.
            buffer.fillRect(41, 81, frameCounter, 4);
            break;
         case 6:
            this.drawText("I must not fail", screenWidth / 2, screenHeight / 2 - 12 - 20, buffer, 17, 1);
            this.drawText("Master", screenWidth / 2, screenHeight / 2 - 20, buffer, 17, 1);
            this.drawText("Continue ?", screenWidth / 2, screenHeight / 2 + 20 - 20, buffer, 17, 1);
            break;
         case 7:
            this.paintIntro(buffer);
            break;
         case 8:
            this.paintTitle(buffer);
            break;
         case 9:
            // Anchor 17 is HCENTER|TOP, 20 is LEFT|TOP and 3 is centered on both axes.
            buffer.drawImage(titleImage, screenWidth >> 1, 0, 17);
            this.drawText("*" + infoLines[2] + "*", screenWidth >> 1, (screenHeight >> 1) - 30, buffer, 17, 1);
            // frameCounter selects the page: 0 shows lines 0 to 6, and any other value shows 7 to
            // 9. Rows are 10 px apart from 15 px above center.
            if (frameCounter == 0) {
               for(int line = 0; line < 7; ++line) {
                  this.drawText(controlsHelp[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * line, buffer, 17, 1);
               }
            } else {
               for(int line = 7; line < 10; ++line) {
                  this.drawText(controlsHelp[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * (line - 7), buffer, 17, 1);
               }
            }
            break;
         case 10:
            buffer.drawImage(titleImage, screenWidth / 2, 0, 17);
            this.drawText("*" + infoLines[3] + "*", screenWidth / 2, screenHeight / 2 - 30, buffer, 17, 1);
            this.drawText(infoLines[24], screenWidth / 2 - 30, screenHeight / 2 - 15, buffer, 20, 1);
            this.drawText(infoLines[25], screenWidth / 2 + 30, screenHeight / 2 - 15, buffer, 20, 1);

            // highScores is indexed by the same row, so it must be at least as long as
            // highScoreNames.
            for(byte row = 0; row < highScoreNames.length; ++row) {
               this.drawText(highScoreNames[row], screenWidth / 2 - 30, screenHeight / 2 + row * 10, buffer, 20, 1);
               this.drawText("" + highScores[row], screenWidth / 2 + 30, screenHeight / 2 + row * 10, buffer, 20, 1);
            }
            break;
         case 11:
            if (frameCounter > 0) {
               // The title slides up 3 px per frame; from 30 it takes 10 frames. The items appear
               // only once the counter is 0 or below.
               frameCounter = (byte)(frameCounter - 3);
               buffer.drawImage(titleImage, screenWidth / 2, frameCounter, 17);

            } else {

               buffer.drawImage(titleImage, screenWidth / 2, frameCounter, 17);
               // menuSelection 1 and 2 highlight the first and second items; the last drawText
               // argument 1 draws highlighted.
               if (menuSelection + 19 == 20) {
                  if (pauseFlag == 1) {
                     this.drawText(infoLines[21], screenWidth / 2, 52, buffer, 17, 1);
                  } else {
                     this.drawText(infoLines[22], screenWidth / 2, 52, buffer, 17, 1);
                  }
               } else if (pauseFlag == 1) {
                  this.drawText(infoLines[21], screenWidth / 2, 52, buffer, 17, 0);
               } else {
                  this.drawText(infoLines[22], screenWidth / 2, 52, buffer, 17, 0);
               }

               if (menuSelection + 19 == 21) {
                  this.drawText(infoLines[23], screenWidth / 2, 64, buffer, 17, 1);
               } else {
                  this.drawText(infoLines[23], screenWidth / 2, 64, buffer, 17, 0);
               }
            }

            this.drawText("*" + infoLines[4] + "*", screenWidth / 2, screenHeight / 2 - 30, buffer, 17, 1);
            break;
         case 12:
            buffer.drawImage(titleImage, screenWidth / 2, 0, 17);
            this.drawText("*" + infoLines[5] + "*", screenWidth >> 1, (screenHeight >> 1) - 30, buffer, 17, 1);
            if (frameCounter == 0) {
               for(int line = 0; line < 7; ++line) {
                  this.drawText(creditsText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * line, buffer, 17, 1);
               }
            } else {
               // The second page reads creditsText[7] to [14], so it needs at least 15 entries.
               for(int line = 7; line < 15; ++line) {
                  this.drawText(creditsText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * (line - 7), buffer, 17, 1);
               }
            }
            break;
         case 13:
            buffer.drawImage(titleImage, screenWidth / 2, 0, 17);
            this.drawText(infoLines[16], screenWidth / 2, screenHeight / 2, buffer, 17, 1);
            break;
         case 14:
            this.drawText("*Paused*", screenWidth / 2, screenHeight / 2 - 25, buffer, 17, 1);
            if (menuSelection == 1) {
               this.drawText("Continue", screenWidth / 2, screenHeight / 2 - 10, buffer, 17, 1);
            } else {
               this.drawText("Continue", screenWidth / 2, screenHeight / 2 - 10, buffer, 17, 0);
            }

            if (menuSelection == 2) {
               if (pauseFlag == 1) {
                  this.drawText("Sound On", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
               } else {
                  this.drawText("Sound Off", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
               }
            } else if (pauseFlag == 1) {
               this.drawText("Sound On", screenWidth / 2, screenHeight / 2, buffer, 17, 0);
            } else {
               this.drawText("Sound Off", screenWidth / 2, screenHeight / 2, buffer, 17, 0);
            }

            if (menuSelection == 3) {
               this.drawText("Quit to Menu", screenWidth / 2, screenHeight / 2 + 10, buffer, 17, 1);
            } else {
               this.drawText("Quit to Menu", screenWidth / 2, screenHeight / 2 + 10, buffer, 17, 0);
            }
            break;
         case 15:
            this.drawText("My Spirit shall not", screenWidth / 2, screenHeight / 2 - 30, buffer, 17, 1);
            this.drawText("rest till justice", screenWidth / 2, screenHeight / 2 - 15, buffer, 17, 1);
            this.drawText("has been served.", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
            this.drawText("Your Score : " + score, screenWidth / 2, screenHeight / 2 + 15, buffer, 17, 1);
            break;
         case 16:
            this.drawText("Master :", 3, screenHeight / 2 - 60, buffer, 20, 1);
            this.drawText("Fei Won lies defeated...", 28, screenHeight / 2 - 50, buffer, 20, 1);
            this.drawText("his cartel destroyed...", 28, screenHeight / 2 - 40, buffer, 20, 1);
            this.drawText("But my child, he is only", 28, screenHeight / 2 - 30, buffer, 20, 1);
            this.drawText("one of many! There are", 28, screenHeight / 2 - 20, buffer, 20, 1);
            this.drawText("others you must", 28, screenHeight / 2 - 10, buffer, 20, 1);
            this.drawText("vanquish before my", 28, screenHeight / 2, buffer, 20, 1);
            this.drawText("spirit may rest. I", 28, screenHeight / 2 + 10, buffer, 20, 1);
            this.drawText("shall always be there ", 28, screenHeight / 2 + 20, buffer, 20, 1);
            this.drawText("to guide you.", 28, screenHeight / 2 + 30, buffer, 20, 1);
            this.drawText("Your Score : " + score, screenWidth / 2, screenHeight / 2 + 50, buffer, 17, 1);
            break;
         case 19:
            buffer.drawImage(titleImage, screenWidth / 2, 0, 17);
            this.drawText("*Select Game*", screenWidth / 2, 30, buffer, 17, 1);
            if (hasSavedGame == 1) {
               if (menuSelection == 1) {
                  this.drawText("Resume Game", screenWidth / 2, 52, buffer, 17, 1);
               } else {
                  this.drawText("Resume Game", screenWidth / 2, 52, buffer, 17, 0);
               }
            }

            // Without a saved game, Resume is hidden and selection 1 is forced to 2. The rows move
            // up one 12 px slot: New Game sits at y 52 instead of 64.
            if (hasSavedGame == 0 && menuSelection != 3) {
               menuSelection = 2;
            }

            if (menuSelection == 2) {
               this.drawText("New Game", screenWidth / 2, 40 + (hasSavedGame == 0 ? 1 : 2) * 12, buffer, 17, 1);
            } else {
               this.drawText("New Game", screenWidth / 2, 40 + (hasSavedGame == 0 ? 1 : 2) * 12, buffer, 17, 0);
            }

            if (menuSelection == 3) {
               // The last infoLines entry labels the third item, and the one before it titles the
               // story screen.
               this.drawText(infoLines[infoLines.length - 1], screenWidth / 2, 40 + (hasSavedGame == 0 ? 2 : 3) * 12, buffer, 17, 1);
            } else {
               this.drawText(infoLines[infoLines.length - 1], screenWidth / 2, 40 + (hasSavedGame == 0 ? 2 : 3) * 12, buffer, 17, 0);
            }
            break;
         case 20:
            this.drawText("Loading...", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
            buffer.setColor(255, 255, 0);
            buffer.drawRect(40, 80, 42, 5);
            buffer.setColor(255, 0, 0);
            buffer.fillRect(41, 81, frameCounter, 4);
            break;
         case 21:
            this.drawText("Confirm", screenWidth / 2, screenHeight / 2 - 20, buffer, 17, 1);
            this.drawText("Do you want to exit", screenWidth / 2, screenHeight / 2 - 10, buffer, 17, 1);
            this.drawText("the current Game?", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
            break;
         case 50:
            buffer.drawImage(titleImage, screenWidth / 2, 0, 17);
            this.drawText("*" + infoLines[infoLines.length - 2] + "*", screenWidth / 2, screenHeight / 2 - 30, buffer, 17, 1);
            if (frameCounter == 0) {
               for(int line = 0; line < 7; ++line) {
                  this.drawText(storyText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * line, buffer, 17, 1);
               }
            } else {
               // The story is split 7 and 7 across two pages, matching its 14 lines.
               for(int line = 7; line < 14; ++line) {
                  this.drawText(storyText[line], screenWidth >> 1, screenHeight / 2 - 15 + 10 * (line - 7), buffer, 17, 1);
               }
            }
            break;
         case 77:
            this.drawNameEntry(buffer);
            break;
         case 78:
            this.drawText("Reset High Scores", screenWidth / 2, screenHeight / 2 - 10, buffer, 17, 1);
            this.drawText("Confirm ?", screenWidth / 2, screenHeight / 2, buffer, 17, 1);
            break;
         case 100:
            gameState.graphics = buffer;
            drawScene(buffer);
            break;
         case 101:
            this.paintTutorial(buffer);
            break;
         default:
            break;
         }

         screen.drawImage(this.backBuffer, 0, 0, 20);
      }
   }

   public final void drawNameEntry(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, width, height);
      // Proportional, plain, small. It is used only to measure the name for the cursor.
      Font font = Font.getFont(32, 0, 8);
      this.drawText("Please enter your", width / 2, height / 2 - 35, g, 17, 1);
      this.drawText("Name :", width / 2, height / 2 - 20, g, 17, 1);
      this.drawText("* - clear", width / 2, height - 20, g, 17, 1);
      // Names hold at most 5 characters. Below that, the pending character is shown after the
      // committed ones.
      if (playerName.length() < 5) {
         this.drawText(playerName + this.lastKeyChar, 54, height / 2 + 12, g, 20, 1);
      } else {
         this.drawText(playerName, 54, height / 2 + 12, g, 20, 1);
      }

      // The width is narrowed to a byte, so it holds only up to 127 px.
      byte cursorX = (byte)font.stringWidth(playerName);
      if (playerName.length() < 5) {
         // The cursor blinks on even seconds at x 54 plus the name width, just after the text.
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

         // 999 marks no recent key, so the next press of the same key starts a new character
         // instead of changing this one.
         this.lastKeyCode = 999;
         this.lastKeyChar = ' ';
         this.lastKeyTime = System.currentTimeMillis();
         this.charTimer = 0;
      }

   }
}
