/*
 * Runs the per-frame logic and drawing for everything in a level except the player: enemies, enemy
 * shots, breakable pickups, moving platforms and ropes, and the level's interactive objects. Each
 * entity is a short[] row in a shared static table (enemies, pickups, platforms, elements) whose
 * fixed slots hold position, a state id, animation counters and timers, and every method reads and
 * writes those slots and GameScreen's static player fields in place. updateEnemies drives each
 * nearby enemy through a sight test, then handleCombat, updateState or reverseDirection, then
 * updateAttack and a drawing step, and finishes with updateProjectiles. Overlap tests come from
 * spriteHitSide, playerHitSide and hitTestRect, which compare boxes taken from
 * ScrollingTileMap.cordData. Per-type constants are packed one byte per enemy type into long
 * literals and read by shifting right by eight bits per type, so every table must be assigned
 * before the first update.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameData {
  /**
   * Set by animate to the sprite frame it has just drawn. spriteHitSide reads it to choose the
   * enemy box, so a hit test uses the box of whichever enemy was animated last.
   */
  public static short frameIndex = 0;
  public GameScreen game;
  /**
   * Two rows of twelve slots: slot 0 counts live shots, slots 1 to 5 hold shot x positions with 0
   * meaning free, slot 6 is one y shared by the whole row, and slots 7 to 11 hold each shot's
   * direction value in the same order.
   */
  public short[][] projectiles = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
  /**
   * One row per enemy: 0 type, 1 base x, 2 y, 3 state id, 4 patrol range, 5 tick within the state,
   * 6 current sprite frame, 7 position in the frame list, 8 facing (0 or 4), 10 patrol offset, 11
   * damage taken, 13 whether the player faces it. The second-to-last slot counts hits taken and
   * the last slot is an alert flag or counter. The drawn x is always slot 1 plus the absolute
   * value of slot 10.
   */
  public static short[][] enemies;
  /**
   * Head position of the single shot that updateShooter moves, so only one such shot is tracked at
   * a time.
   */
  public static int shotX;
  public static byte itemsCollected;
  /**
   * One row per breakable pickup: 0 x, 1 y, 3 phase (0 intact, 1 breaking, 2 finished), 4 breaking
   * tick, 5 linked pickup index or negative, 2 element index to reveal or negative, 6 to 10 plus
   * 12 and 13 the saved map tiles under it, 11 whether those tiles are restored.
   */
  public static short[][] pickups;
  public Random random;
  /**
   * Rows of level objects: slot 0 is the type handled by updateElements, 1 and 2 the position; the
   * rest depend on the type. The last seven rows are addressed from the end, and their slot 5 is
   * stepped through 0, 1 and 2 together with GameScreen.cursorX, listOffset and scrollCounter.
   */
  public static short[][] elements;
  /**
   * Rows of moving platforms, ropes and lifts: 0 type, 1 and 2 the base position, 4 swing range, 5
   * current offset, 6 player contact (0 none, 2 near, 1 standing), 7 a per-type extra value.
   */
  public static short[][] platforms;
  /**
   * Index of the enemy last hit during player states 26 or 27, or the last type 1 or type 3 enemy
   * whose death began; -1 before any.
   */
  public static int lastDefeatedIndex = -1;
  /**
   * Two slots, each holding the slot 3 value of a collected type 4 element, with 0 meaning empty;
   * a type 10 element with the matching value empties the slot.
   */
  public static byte[] slotOwners = new byte[2];
  /**
   * Latch so one strike starts at most one pickup breaking; updatePickups clears it on the next
   * breaking or finished tick.
   */
  public boolean pickupTriggered = false;
  /**
   * Damage at which an enemy counts as defeated; updateEnemies compares slot 11 with it and
   * handleCombat clamps slot 11 to it.
   */
  public byte fullHealth;
  /**
   * Outline width of the enemy health bar; barShift scales the filled part, drawn as damage times
   * two shifted right by barShift.
   */
  public byte healthBarWidth;
  public byte barShift;
  /**
   * Shared by every type 15 element and toggled between 0 and 1, so the flashing line shifts by
   * flashPhase << flashPhase, either 0 or 2 pixels.
   */
  public static byte flashPhase;
  public int counter;
  /**
   * Indexed by enemy state id; each entry lists sprite frame numbers, stored as bytes and read
   * back unsigned.
   */
  public static byte[][] frames;

  /**
   * Keeps the owning screen, through which player position, tile lookups, score and level number
   * are read and written.
   */
  public GameData(GameScreen game) {
    random = new Random();
    this.game = game;
  }

  /**
   * Runs once per frame. Enemies outside the update window are neither moved nor drawn, and any
   * exception is printed and ends the pass, which also skips that frame's projectile update.
   */
  public void updateEnemies() {
    try {
      int count = enemies.length;
      for (int index = 0; index < count; index++) {
        // Since && binds tighter than ||, an enemy whose slot 9 is 2 skips both the window test
        // and the state2 test. Others must lie within one screen of the visible area horizontally
        // and vertically, from one screen before it to one screen past it.
        if (enemies[index][1] >= ScrollingTileMap.scrollX - GameScreen.screenWidth && enemies[index][1] <= ScrollingTileMap.scrollX + (GameScreen.screenWidth << 1) && enemies[index][2] >= ScrollingTileMap.scrollY - GameScreen.screenHeight
            && enemies[index][2] <= ScrollingTileMap.scrollY + (GameScreen.screenHeight << 1) && GameScreen.state2 != 111 || enemies[index][9] == 2) {
          // Defeat is checked before anything else, so a defeated enemy only plays its death
          // sequence and takes no further combat or movement.
          if (enemies[index][11] >= fullHealth) {
            // The same reset of pendingAction for type 1 enemies whose slot 12 isn't 12 appears
            // wherever such an enemy stops chasing the player.
            if (enemies[index][0] == 1 && enemies[index][12] != 12) {
              GameScreen.pendingAction = -1;
            }
            onEnemyDefeated(index);
          } else {
            // A nonzero result means the player is within 40 pixels horizontally and overlaps
            // vertically, which is the only time the health bar is drawn.
            int width = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], 40, 0);
            if (width > 0 && enemies[index][3] != 12) {
              ScrollingTileMap.screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
              ScrollingTileMap.screenGraphics.setColor(16776960);
              // Bar layers: a fill one pixel shorter than the outline, a shadow one pixel lower,
              // the damage fill, then the outline. With damage 5 and barShift 1 the damage fill is
              // 5 << 1 >> 1 = 5 pixels wide.
              ScrollingTileMap.screenGraphics.fillRect(enemies[index][1] + Math.abs(enemies[index][10]) - ScrollingTileMap.scrollX - 9 - (this.barShift << 1), enemies[index][2] - ScrollingTileMap.scrollY + 16, this.healthBarWidth - 1, 2);
              ScrollingTileMap.screenGraphics.setColor(0);
              ScrollingTileMap.screenGraphics.fillRect(enemies[index][1] + Math.abs(enemies[index][10]) - ScrollingTileMap.scrollX - 10 - (this.barShift << 1), enemies[index][2] - ScrollingTileMap.scrollY + 16, enemies[index][11] << 1 >> this.barShift, 3);
              ScrollingTileMap.screenGraphics.setColor(16711680);
              ScrollingTileMap.screenGraphics.fillRect(enemies[index][1] + Math.abs(enemies[index][10]) - ScrollingTileMap.scrollX - 10 - (this.barShift << 1), enemies[index][2] - ScrollingTileMap.scrollY + 15, enemies[index][11] << 1 >> this.barShift, 3);
              ScrollingTileMap.screenGraphics.setColor(16777215);
              ScrollingTileMap.screenGraphics.drawRect(enemies[index][1] + Math.abs(enemies[index][10]) - ScrollingTileMap.scrollX - 10 - (this.barShift << 1), enemies[index][2] - ScrollingTileMap.scrollY + 15, this.healthBarWidth, 3);
              ScrollingTileMap.screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }

            // The sight band is wide: twice the screen width for type 0, 100 pixels for other
            // types, plus 40 pixels vertically. The result n drives facing, chasing and attacking
            // for the rest of this pass.
            int n = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], enemies[index][0] == 0 ? GameScreen.screenWidth << 1 : 100, 40);
            // Results 1 to 3 mean the player is toward -x and 4 to 6 toward +x, while facing 0
            // looks toward +x. This test therefore blinds an enemy to a player behind it unless
            // the player is also inside the 40-pixel band.
            if ((n <= 3 && enemies[index][8] == 0 || n > 3 && enemies[index][8] == 4) && width == 0) {
              n = 0;
            } else if (enemies[index][3] != 7 && enemies[index][3] != 8) {
              // trace from the player towards the enemy; a solid tile blocks the sight
              try {
                // Samples eleven points from the player toward the enemy at one tenth of the
                // distance each, passing getTile offsets relative to the player. With the player
                // at x 100 and the enemy at x 160, stepX is 6 and the samples fall at x 106
                // through 166.
                int playerX = this.game.playerX + this.game.baseX;
                int playerY = this.game.playerY + this.game.playerHeight;
                int enemyX = enemies[index][1] + Math.abs(enemies[index][10]);
                int enemyY = enemies[index][2] + 4;
                int stepX = playerX > enemyX ? -((playerX - enemyX) / 10) : (enemyX - playerX) / 10;
                int stepY = playerY > enemyY ? -((playerY - enemyY) / 10) : (enemyY - playerY) / 10;
                int offsetX = 0;
                int offsetY = 0;
                // In player state 3 the trace starts 10 pixels lower.
                if (GameScreen.state == 3) {
                  offsetY = 10;
                }
                for (int step = 0; step <= 10; step++) {
                  offsetY += stepY;
                  offsetX += stepX;
                  short tile = this.game.getTile(offsetX, offsetY);
                  if (tile >= 320 && tile <= 422) {
                    n = 0;
                    break;
                  }
                }
              } catch (Exception ex) {
                // Returning here ends the whole pass, so later enemies and the projectile update
                // are skipped for this frame.
                return;
              }
            } else {
              // Enemies in states 7 or 8 are in mid jump, driven by updateJump or updateFall,
              // and ignore the player until they land.
              n = 0;
            }

            // Types 0 and 1 fight at close range, type 2 fires projectiles, and type 3 has its own
            // attack state; any other type is neither updated nor drawn by this switch.
            switch (enemies[index][0]) {
            case 0:
            case 1:
              if (n > 0 && GameScreen.state != 15) {
                // Marks the enemy alerted; reverseDirection then counts this slot up instead of
                // patrolling.
                enemies[index][enemies[index].length - 1] = 1;
                // Turns the enemy to face the player. n from 1 to 3 gives 4 - 0 = 4 (face -x), and
                // n from 4 to 6 gives 4 - 4 = 0 (face +x).
                if (GameScreen.state != 9 && enemies[index][3] != 12) enemies[index][8] = (short) (4 - (n >> 2 << 2));
                int near = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], enemies[index][0] == 0 ? GameScreen.screenWidth << 1 : 40, 0);
                int follow = 0;
                if (near > 0) {
                  // Contact needs actual overlap, except that a player with a nonzero bonusValue
                  // outside states -1 and -2 engages from 10 pixels away.
                  int contact = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], GameScreen.bonusValue != 0 && GameScreen.state != -1 && GameScreen.state != -2 ? 10 : 0, 0);
                  // Result 4 means the player is above the enemy and toward +x; the enemy turns
                  // away instead of fighting.
                  if (n == 4) {
                    enemies[index][13] = 0;
                    reverseDirection(index);
                  } else if (contact > 0) {
                    handleCombat(index, contact);
                  } else if (enemies[index][9] == 2) {
                    // Enemies with slot 9 equal to 2 that are near but not touching start a shot
                    // about one frame in 32, when the low five random bits equal 1; otherwise they
                    // follow the player.
                    enemies[index][17] = enemies[index][8];
                    if ((random.nextInt() & 0x1F) == 1) {
                      if (enemies[index][3] != 44) {
                        enemies[index][3] = 44;
                        shotX = enemies[index][1] + Math.abs(enemies[index][10]);
                        enemies[index][15] = 0;
                        // Shot direction: 1 when the player is toward -x (n up to 3), -1
                        // otherwise. updateShooter multiplies it by 4 and subtracts it from x each
                        // frame.
                        enemies[index][16] = (short) (1 - (n >> 2 << 1));
                        enemies[index][17] = enemies[index][8];
                      }
                    } else {
                      follow = 1;
                    }
                  } else {
                    follow = 1;
                  }
                } else {
                  follow = 1;
                }
                // Follows the player only when no attack, contact or turn happened above; slot 13
                // is cleared because the enemy isn't being faced in combat.
                if (follow != 0) {
                  enemies[index][13] = 0;
                  if (enemies[index][0] == 1 && enemies[index][12] != 12) GameScreen.pendingAction = -1;
                  updateState(index);
                }
              } else {
                enemies[index][13] = 0;
                if (enemies[index][0] == 1 && enemies[index][12] != 12) GameScreen.pendingAction = -1;
                reverseDirection(index);
              }
              // Gravity and attack resolution run for every type 0 or 1 enemy in range, whatever
              // was decided above.
              updateAttack(index, n);
              // States 7 and 8 draw through their own scripted updates and continue past animate;
              // state 12 draws nothing this frame. State 44 advances its shot only on sprite frame
              // 61 with no solid column ahead, then is animated as usual.
              switch (enemies[index][3]) {
              case 7:
                updateJump(index);
                continue;
              case 8:
                updateFall(index);
                continue;
              case 12:
                continue;
              case 44:
                if (enemies[index][6] == 61 && !hasWallAhead(index, enemies[index][8])) {
                  updateShooter(index);
                }
                break;
              default:
                break;
              }
              animate(index);
              break;

            case 2:
              // Type 2 keeps a cooldown in slot 14. While the player is near without contact, the
              // cooldown drops by 4 per frame and the enemy follows; at zero the enemy enters
              // state 19 and a new cooldown of 100 to 355 frames is drawn from the low eight
              // random bits.
              if (n > 0 && GameScreen.state != 15) {
                enemies[index][enemies[index].length - 1] = 1;
                if (GameScreen.state != 9) enemies[index][8] = (short) (4 - (n >> 2 << 2));
                if (spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], 40, 0) > 0) {
                  int contact = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], GameScreen.bonusValue != 0 && GameScreen.state != -1 && GameScreen.state != -2 ? 10 : -5, 0);
                  if (contact > 0) {
                    handleCombat(index, contact);
                  } else if (enemies[index][3] != 23) {
                    enemies[index][13] = 0;
                    if (enemies[index][14] > 0) {
                      enemies[index][14] -= 4;
                      updateState(index);
                    } else if (enemies[index][3] != 19 && GameScreen.state != 9 && GameScreen.state != 4) {
                      enemies[index][3] = 19;
                      enemies[index][5] = 0;
                      enemies[index][7] = 0;
                      enemies[index][14] = (short) (100 + (0xFF & random.nextInt()));
                    } else {
                      updateState(index);
                    }
                  }
                } else {
                  enemies[index][13] = 0;
                  updateState(index);
                }
              } else {
                enemies[index][13] = 0;
                reverseDirection(index);
              }
              // State 19 fires at tick 12 into the first free slot of row 1, 16 pixels toward +x
              // when n is 6 and toward -x otherwise. The whole row shares one y, so a new shot
              // moves every live one in that row to this enemy's height.
              if (enemies[index][3] == 19 && enemies[index][5] == 12) {
                for (int j = 1; j <= 5; j++) {
                  if (projectiles[1][j] == 0) {
                    projectiles[1][j] = (short) (enemies[index][1] + Math.abs(enemies[index][10]) + (n == 6 ? 16 : -16));
                    projectiles[1][6 + j] = (short) n;
                    projectiles[1][6] = (short) (enemies[index][2] + 2);
                    projectiles[1][0]++;
                    break;
                  }
                }
              }
              updateAttack(index, n);
              animate(index);
              break;

            case 3:
              if (n > 0 && GameScreen.state != 15) {
                enemies[index][enemies[index].length - 1] = 1;
                if (GameScreen.state != 9) enemies[index][8] = (short) (4 - (n >> 2 << 2));
                // Type 3 only reacts to a player within 5 pixels; from there it turns away on
                // result 4, fights on contact, or about one frame in 32 switches to state 27
                // instead of following.
                if (spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], 5, 0) > 0) {
                  int contact = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], GameScreen.bonusValue != 0 && GameScreen.state != -1 && GameScreen.state != -2 ? 10 : -5, 0);
                  if (n == 4) {
                    enemies[index][13] = 0;
                    reverseDirection(index);
                  } else if (contact > 0) {
                    handleCombat(index, contact);
                  } else {
                    enemies[index][13] = 0;
                    if ((random.nextInt() & 0x1F) == 1) {
                      enemies[index][3] = 27;
                    } else {
                      updateState(index);
                    }
                  }
                } else {
                  enemies[index][13] = 0;
                  updateState(index);
                }
              } else {
                enemies[index][13] = 0;
                reverseDirection(index);
              }
              updateAttack(index, n);
              animate(index);

              // On sprite frames 111, 113 and 120 a second sprite is drawn beside the body, its x
              // offset mirrored by facing.
              switch (enemies[index][6]) {
              case 111:
                ScrollingTileMap.drawSprite(enemies[index][1] + Math.abs(enemies[index][10]) - (enemies[index][8] == 0 ? 14 : -14), enemies[index][2] - 21, 147, 3, enemies[index][8]);
                break;
              case 113:
                ScrollingTileMap.drawSprite(enemies[index][1] + Math.abs(enemies[index][10]) + (enemies[index][8] == 0 ? 19 : -19), enemies[index][2] - 19, 112, 3, enemies[index][8]);
                break;
              case 120:
                ScrollingTileMap.drawSprite(enemies[index][1] + Math.abs(enemies[index][10]) - (enemies[index][8] == 0 ? 22 : -22), enemies[index][2] - 4, 147, 3, enemies[index][8]);
                break;
              default:
                break;
              }
              break;

            default:
              break;
            }
          }
        }
      }
      // Shots move even when no enemy is in range, since they are stored apart from their
      // shooters.
      updateProjectiles();
    } catch (Exception ex) {
      System.out.println("error in drawEnemy " + ex);
    }
  }

  /**
   * side is the spriteHitSide result for this enemy. The player's state, facing and animation
   * frame decide whether the enemy is hit, how hard, or whether it attacks instead.
   */
  public void handleCombat(int index, int side) {
    try {
      int state = GameScreen.state;
      byte facing = GameScreen.facing;
      int anim = GameScreen.animFrame2;
      // Slot 13 becomes 1 only when the player faces the enemy: player toward -x and facing 0, or
      // toward +x and facing 4. Most hits below require it.
      if (side <= 3 && facing == 0 || side > 3 && facing == 4) {
        enemies[index][13] = 1;
      } else {
        enemies[index][13] = 0;
      }
      // break combat skips the hit grading but still reaches the damage clamp at the end; return
      // skips everything, and a plain break leaves the switch to grade the hit.
      combat: {
        switch (state) {
        case -7:
        case -6:
        case 28: {
          // Takes this enemy type's byte from the packed constant: shifting right by type times 8
          // and casting to byte keeps bits 8·type to 8·type+7. Every per-type constant in this
          // class is read the same way.
          byte stand = (byte) (int) (137842657536L >> (enemies[index][0] << 3));
          if (enemies[index][3] != stand) {
            enemies[index][3] = (short) stand;
            enemies[index][5] = 0;
            enemies[index][7] = 0;
            return;
          }
          break combat;
        }
        case -2:
        case -1: {
          // While a hitState is set this grading is skipped, except on level 6.
          if (GameScreen.hitState != 0 && this.game.level2 != 6) {
            break;
          }
          // Margins of -8 horizontally and 100 vertically require deep horizontal overlap at
          // almost any height.
          int hit = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], -8, 100);
          if (hit > 0 && !isDying(index)) {
            enemies[index][3] = (short) (byte) (int) (137876678406L >> (enemies[index][0] << 3));
            if (!hasWallAhead(index, (byte) (enemies[index][8] ^ 4)) && !hasDropAhead(index, 0, (byte) (enemies[index][8] ^ 4)) && enemies[index][0] != 4) {
              // Pushes 4 pixels away from the player: hit 1 to 3 gives +4 and hit 4 to 6 gives -4.
              // This happens only when the column behind holds no solid tile and there is ground
              // behind, and never for type 4.
              enemies[index][1] += 4 - (hit >> 2 << 3);
            }
          }
          break;
        }
        case 5:
        case 21:
        case 33: {
          // Entering recoil once per contact; the push uses the same sign rule as above.
          byte recoil = (byte) (int) (137876678406L >> (enemies[index][0] << 3));
          if (enemies[index][3] != recoil) {
            enemies[index][3] = (short) recoil;
            if (!hasWallAhead(index, enemies[index][8] ^ 4) && !hasDropAhead(index, 0, enemies[index][8] ^ 4) && enemies[index][0] != 4) {
              enemies[index][1] += 4 - (side >> 2 << 3);
            }
          }
          break combat;
        }
        case 9:
          break combat;
        case 26:
          if (enemies[index][13] == 1) {
            byte hurt = (byte) (int) (150828485892L >> (enemies[index][0] << 3));
            byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
            if (anim != 21 && anim != 34) {
              if (anim == 18) {
                // Heavy damage is 1 + (slot 12 & 2), so 1 or 3. When slot 12 is above 3 it is
                // added once more, so with slot 12 at 6 a fresh knock adds 3 + 3 = 6 and each
                // later frame still in knock adds 3.
                int damage = 1 + (enemies[index][12] & 2);
                if (enemies[index][12] > 3) {
                  enemies[index][11] += damage;
                }
                // Entering knock resets the tick and frame position so animate restarts from the
                // state's first frame.
                if (enemies[index][3] != knock) {
                  enemies[index][3] = (short) knock;
                  enemies[index][11] += damage;
                  GameScreen.soundPlayer.playTrack(2);
                  enemies[index][5] = 0;
                  enemies[index][7] = 0;
                }
              }
            } else if (enemies[index][3] != hurt) {
              enemies[index][3] = (short) hurt;
              enemies[index][11]++;
              GameScreen.soundPlayer.playTrack(2);
              enemies[index][5] = 0;
              enemies[index][7] = 0;
            }
            // Recorded whenever the player facing this enemy is in state 26 or 27, whether or not
            // damage was dealt.
            lastDefeatedIndex = index;
          }
          break combat;
        case 27:
          if (enemies[index][13] == 1) {
            byte hurt = (byte) (int) (150828485892L >> (enemies[index][0] << 3));
            byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
            // Mirror of state 26 with different frames: frames 26, 21, 18 and 31 hurt by one
            // point, frame 34 knocks.
            if (anim != 26 && anim != 21 && anim != 18 && anim != 31) {
              if (anim == 34) {
                int damage = 1 + (enemies[index][12] & 2);
                if (enemies[index][12] > 3) {
                  enemies[index][11] += damage;
                }
                if (enemies[index][3] != knock) {
                  enemies[index][3] = (short) knock;
                  enemies[index][11] += damage;
                  GameScreen.soundPlayer.playTrack(2);
                  enemies[index][5] = 0;
                  enemies[index][7] = 0;
                }
              }
            } else if (enemies[index][3] != hurt) {
              enemies[index][3] = (short) hurt;
              enemies[index][11]++;
              GameScreen.soundPlayer.playTrack(2);
              enemies[index][5] = 0;
              enemies[index][7] = 0;
            }
            lastDefeatedIndex = index;
          }
          break combat;
        default:
          break;
        }
        // 0: light hit, 1: heavy hit, 2: no hit
        int hitKind = 2;
        // Grades the player's current frame: light frames give hitKind 0 and heavy frames give 1,
        // both only when the player faces the enemy. Frame 152 hits regardless of facing, and any
        // other frame lets the enemy act instead.
        switch (anim) {
        case 14:
        case 16:
        case 21:
        case 23:
        case 45:
          if (enemies[index][13] == 1) {
            hitKind = 0;
          }
          break;
        case 18:
        case 26:
        case 31:
        case 34:
          if (enemies[index][13] == 1) {
            hitKind = 1;
          }
          break;
        // Frame 27 counts as light in player state -1 and heavy otherwise.
        case 27:
          if (enemies[index][13] == 1) {
            if (state == -1) {
              hitKind = 0;
              break;
            }
            hitKind = 1;
          }
          break;
        case 152:
          // Frame 152 lands only within 31 pixels vertically between the player's feet and the
          // enemy; a miss clears hitState.
          if (Math.abs(this.game.playerY + this.game.playerHeight - enemies[index][2]) <= 31) {
            hitKind = 1;
            break;
          }
          GameScreen.hitState = 0;
          break;
        default:
          hitKind = 2;
          // A margin of -5 requires five pixels of real overlap before the enemy may attack.
          side = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], -5, 0);
          if (side > 0) {
            if (GameScreen.state != 15 && GameScreen.state != -9 && GameScreen.state != 21) {
              if (!isDying(index) && (state < 26 || state > 28)) {
                byte stand = (byte) (int) (137842657536L >> (enemies[index][0] << 3));
                // An enemy caught walking while in contact is stopped first.
                if (enemies[index][3] == (142154467841L >> (enemies[index][0] << 3) & 0xFFL)) {
                  enemies[index][3] = (short) stand;
                }
                // Attack chance depends on slot 12: with 3 it is one frame in four (random & 3 ==
                // 1) and with 1 it is one in two. Only a standing enemy can start an attack.
                if ((byte) (random.nextInt() & enemies[index][12]) == 1 && enemies[index][3] == stand) {
                  byte attack = (byte) (int) (146483055363L >> (enemies[index][0] << 3));
                  byte strongAttack = (byte) (int) (159401774082L >> (enemies[index][0] << 3));
                  // While the player is moving the enemy stays standing and the break skips both
                  // the attack and updateState.
                  if (GameScreen.isMoving == 1) {
                    enemies[index][3] = (short) stand;
                    break;
                  }
                  // In player states 3 and 5 the strong attack is chosen. In other states except
                  // -1 the normal attack is chosen. In state -1 the side decides: player above
                  // picks the normal attack, below picks the strong one, and level picks a
                  // type-specific state.
                  if (state != 3 && (state != 5 || state == 4 && state == -1)) {
                    if (state != -1 && GameScreen.isMoving != 1) {
                      enemies[index][3] = (short) attack;
                    } else {
                      if (GameScreen.isMoving == 1) {
                        enemies[index][3] = (short) stand;
                        break;
                      }
                      if (side != 1 && (side != 4 || GameScreen.isMoving == 1)) {
                        if (side != 2 && (side != 5 || state == 4 && state == -1)) {
                          switch (enemies[index][0]) {
                          case 0:
                            enemies[index][3] = (short) ((random.nextInt() & 1) + 2);
                            break;
                          case 2:
                            enemies[index][3] = (short) ((random.nextInt() & 1) * 4 + 18);
                            break;
                          case 3:
                            // (random & 3) % 3 maps 0, 1, 2, 3 to 0, 1, 2, 0, so state 27 comes up
                            // half the time and 28 and 29 a quarter each.
                            enemies[index][3] = (short) ((random.nextInt() & 3) % 3 + 27);
                            break;
                          default:
                            break;
                          }
                        } else {
                          enemies[index][3] = (short) strongAttack;
                        }
                      } else {
                        enemies[index][3] = (short) attack;
                      }
                    }
                  } else {
                    enemies[index][3] = (short) strongAttack;
                  }
                  enemies[index][5] = 0;
                  enemies[index][7] = 0;
                }
              }
              // Breaking here skips updateState, so an enemy in contact never follows in the same
              // frame; with no contact the code falls through to follow the player.
              break;
            }
          }
          updateState(index);
          break;
        }
        if (hitKind == 0) {
          byte hurt = (byte) (int) (150828485892L >> (enemies[index][0] << 3));
          byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
          // Type 4 takes four extra points from any light hit while the player has a bonusValue.
          if (enemies[index][0] == 4 && GameScreen.bonusValue > 0) {
            enemies[index][11] += 4;
          }
          // A light hit lands only once per hurt or knock state, so holding an attack frame
          // doesn't add damage every frame.
          if (enemies[index][3] != hurt && enemies[index][3] != knock) {
            enemies[index][enemies[index].length - 2]++;
            // Picks the hurt state or the state id after it at random; if that id equals knock the
            // hit costs 2 points, otherwise 1.
            enemies[index][3] = (short) ((random.nextInt() & 1) + hurt);
            if (enemies[index][3] == knock) {
              enemies[index][11] += 2;
            } else {
              enemies[index][11]++;
            }
            // animDelay is set per attack frame before the player continues.
            if (anim == 21) {
              GameScreen.animDelay = 2;
            } else if (anim == 31) {
              GameScreen.animDelay = 3;
            } else {
              GameScreen.animDelay = 1;
            }
            // Each landed hit with a bonus active gives two ammo, and the bonus ends once ammo
            // reaches 12.
            if (GameScreen.bonusValue != 0) {
              GameScreen.ammo += 2;
              if (GameScreen.ammo >= 12) {
                GameScreen.bonusValue = 0;
              }
            }
            GameScreen.soundPlayer.playTrack(2);
            enemies[index][5] = 0;
            enemies[index][7] = 0;
          }
        } else if (hitKind == 1) {
          byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
          int damage = 1 + (enemies[index][12] & 2);
          if (enemies[index][12] > 3) {
            enemies[index][11] += damage;
          }
          if (enemies[index][3] != knock) {
            if (enemies[index][12] > 3) {
              enemies[index][11] += damage;
            }
            enemies[index][enemies[index].length - 2]++;
            enemies[index][3] = (short) knock;
            enemies[index][11] += damage;
            enemies[index][5] = 0;
            enemies[index][7] = 0;
            // Frame 27 throws the enemy 12 pixels away: side 1 to 3 gives 12 - 0 = 12 and side 4
            // to 6 gives 12 - 24 = -12.
            if (anim == 27) {
              if (!hasWallAhead(index, enemies[index][8] ^ 4) && !hasDropAhead(index, 0, enemies[index][8] ^ 4)) {
                enemies[index][1] += 12 - (side >> 2) * 24;
              }
              if (state == 29) {
                GameScreen.state = -11;
                GameScreen.stateTimer = 0;
              } else if (state == -8) {
                // In player state -8 the enemy is thrown a second 12 pixels and its damage is set
                // to fullHealth, so the next update starts its death.
                if (!hasWallAhead(index, enemies[index][8] ^ 4) && !hasDropAhead(index, 0, enemies[index][8] ^ 4)) {
                  enemies[index][1] += 12 - (side >> 2) * 24;
                }
                enemies[index][11] = (short) fullHealth;
              }
            } else if (anim == 34) {
              GameScreen.animDelay = 4;
            } else {
              GameScreen.animDelay = 1;
            }
            if (GameScreen.bonusValue != 0) {
              GameScreen.ammo += 2;
              if (GameScreen.ammo >= 12) {
                GameScreen.bonusValue = 0;
              }
            }
            GameScreen.soundPlayer.playTrack(2);
          }
        }
      }
      // Caps damage at fullHealth, clears the alert, and resets animTimer so the first
      // onEnemyDefeated call sets up the death state.
      if (enemies[index][11] >= fullHealth) {
        enemies[index][11] = (short) fullHealth;
        enemies[index][enemies[index].length - 1] = 0;
        this.game.animTimer = 0;
      }
    } catch (Exception ex) {
      System.out.println("here combat " + ex);
    }
  }

  /**
   * Picks between standing, walking and the type 0 jump states from the terrain ahead and the
   * player's state, and walks the enemy toward the player. Nothing changes while the enemy is
   * knocked.
   */
  public void updateState(int index) {
    try {
      byte stand = (byte) (int) (137842657536L >> (enemies[index][0] << 3));
      byte walk = (byte) (int) (142154467841L >> (enemies[index][0] << 3));
      byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
      byte recoil = (byte) (int) (137876678406L >> (enemies[index][0] << 3));
      int state = GameScreen.state;
      if (enemies[index][3] != knock) {
        // Another enemy ahead blocks the way: type 0 jumps over it with state 7, other types stop
        // walking.
        if (isBlocked(index)) {
          if (enemies[index][0] == 0) {
            if (enemies[index][3] != 7) {
              enemies[index][3] = 7;
              enemies[index][5] = 0;
            }
          } else if (enemies[index][3] == walk) {
            enemies[index][3] = (short) stand;
          }
        } else if (state >= 6 && state <= 12 || state == 17 || state == 18) {
          // During player states 6 to 12, 17 and 18 enemies stop walking instead of following.
          if (enemies[index][3] == walk) {
            enemies[index][3] = (short) stand;
          }
        } else if (GameScreen.hitState != 8 && GameScreen.animFrame2 != 27 && state != 29) {
          // A solid column ahead means an obstacle. Type 0 checks the cell 8 pixels ahead and 30
          // up: if it is solid, or is tile 458 or 459, the enemy goes to state 0, otherwise it
          // jumps with state 7. Other types stop.
          if (hasWallAhead(index, enemies[index][8]) && enemies[index][3] != 7) {
            if (enemies[index][0] == 0) {
              if (tileAtEnemy((1 - (enemies[index][8] >> 1)) * 8, -30, index) >= 320
                  && tileAtEnemy((1 - (enemies[index][8] >> 1)) * 8, -30, index) <= 422
                  || tileAtEnemy((1 - (enemies[index][8] >> 1)) * 8, -30, index) == 458
                  || tileAtEnemy((1 - (enemies[index][8] >> 1)) * 8, -30, index) == 459) {
                if (enemies[index][3] != 0) {
                  enemies[index][3] = 0;
                  enemies[index][5] = 0;
                  enemies[index][7] = 0;
                }
              } else if (enemies[index][3] != 7) {
                enemies[index][3] = 7;
                enemies[index][5] = 0;
                enemies[index][7] = 0;
              }
            } else if (enemies[index][3] == walk) {
              enemies[index][3] = (short) stand;
              enemies[index][5] = 0;
              enemies[index][7] = 0;
            }
          } else if (hasDropAhead(index, 0, enemies[index][8]) && enemies[index][3] != 7) {
            // hasDropAhead in mode 0 is true when the cell ahead and below isn't solid, so there
            // is a drop ahead. Type 0 then jumps to a landing found by mode 1, or goes to state 0
            // if none exists; other types stop.
            if (enemies[index][0] == 0) {
              if (hasDropAhead(index, 1, enemies[index][8])) {
                if (enemies[index][3] != 7) {
                  enemies[index][3] = 7;
                  enemies[index][5] = 0;
                  enemies[index][7] = 0;
                }
              } else if (enemies[index][3] != 0) {
                enemies[index][3] = 0;
                enemies[index][5] = 0;
                enemies[index][7] = 0;
              }
            } else if (enemies[index][3] == walk) {
              enemies[index][3] = (short) stand;
              enemies[index][5] = 0;
              enemies[index][7] = 0;
            }
          } else {
            // A standing enemy starts walking only when the cell 8 pixels ahead and 15 up isn't
            // solid.
            if (tileAtEnemy((1 - (enemies[index][8] >> 1)) * 8, -15, index) < 320 && enemies[index][3] == stand && enemies[index][3] != recoil) {
              enemies[index][3] = (short) walk;
            }
            if (enemies[index][3] == walk) {
              int hit = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], 100, 40);
              if (hit > 0 && enemies[index][3] != recoil) {
                // Walks 2 pixels toward the player: hit 1 to 3 gives x -= 2 and hit 4 to 6 gives x
                // -= -2.
                enemies[index][1] -= 2 - (hit >> 2 << 2);
              }
            }
          }
        } else if (enemies[index][9] == 2 && enemies[index][3] != 41) {
          // Enemies with slot 9 equal to 2 enter state 41 when the player is in one of the states
          // that stop following.
          enemies[index][3] = 41;
          enemies[index][5] = 0;
          enemies[index][7] = 0;
        }
      }
    } catch (Exception ex) {
      System.out.println("here follow " + ex);
    }
  }

  /**
   * Runs when an enemy loses sight of the player or turns away. Enemies mid-jump or knocked are
   * left alone.
   */
  public void reverseDirection(int index) {
    try {
      byte stand = (byte) (int) (137842657536L >> (enemies[index][0] << 3));
      byte walk = (byte) (int) (142154467841L >> (enemies[index][0] << 3));
      byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
      if (enemies[index][3] != 8 && enemies[index][3] != 7 && enemies[index][3] != knock) {
        // An alerted enemy stands and counts the alert up each call, so it watches for about 100
        // calls before the counter resets and patrolling resumes.
        if (enemies[index][enemies[index].length - 1] > 0) {
          if (enemies[index][9] == 2) {
            // For an enemy with slot 9 equal to 2, a shot timer above 4 jumps to 30; from then on
            // updateShooter moves only the shot head, not the body.
            if (enemies[index][15] > 4) {
              enemies[index][15] = 30;
            }
          } else {
            enemies[index][enemies[index].length - 1]++;
            enemies[index][3] = (short) stand;
            if (enemies[index][enemies[index].length - 1] > 100) {
              enemies[index][enemies[index].length - 1] = 0;
            }
          }
        } else if (!hasDropAhead(index, 0, (byte) enemies[index][8]) && !hasWallAhead(index, (byte) enemies[index][8])) {
          // Patrol: slot 10 rises by 2 each call up to the range in slot 4, then flips sign and
          // keeps rising, so its absolute value runs 0..R then back down. With R = 6 that gives 0,
          // 2, 4, 6, -4, -2, 0, 2, and the drawn x follows it.
          if (Math.abs(enemies[index][10]) >= enemies[index][4] && !hasWallAhead(index, (byte) enemies[index][8])) {
            enemies[index][10] = (short) -enemies[index][10];
            enemies[index][8] = 4;
            enemies[index][10] += 2;
            enemies[index][3] = (short) stand;
          } else {
            enemies[index][3] = (short) walk;
            enemies[index][10] += 2;
          }
          // A negative offset means the drawn x is shrinking, so facing follows the sign: 4 (-x)
          // while negative, 0 (+x) otherwise.
          if (enemies[index][10] < 0) {
            enemies[index][8] = 4;
          } else {
            enemies[index][8] = 0;
          }
        } else if (enemies[index][3] != 7 && enemies[index][3] != 8) {
          // When blocked, the current offset is folded into slot 1 so the drawn x doesn't jump.
          // With x 100 and offset -4 the result is x 104 and offset 0; with x 100, offset 4 and
          // range 6 it is x 98 and offset 6, drawn at 104 either way.
          if (enemies[index][10] < 0) {
            enemies[index][1] = (short) (enemies[index][1] + Math.abs(enemies[index][10]));
            enemies[index][10] = 0;
          } else {
            enemies[index][1] = (short) (enemies[index][1] - (enemies[index][4] - Math.abs(enemies[index][10])));
            enemies[index][10] = enemies[index][4];
          }
          // Flips between 0 and 4 by toggling bit 2.
          enemies[index][8] ^= 4;
          enemies[index][3] = (short) stand;
        }
      }
    } catch (Exception ex) {}
  }

  /**
   * Called every frame while damage is at fullHealth. The first call, with animTimer 0, starts the
   * death state; later calls drift and draw the body until the per-type death length passes, then
   * remove the enemy and award points. animTimer lives on the screen, so these sequences run one
   * at a time.
   */
  public void onEnemyDefeated(int index) {
    byte unusedState = (byte) (int) (538889186355L >> (enemies[index][0] << 3));
    byte deathState = (byte) (int) (155141541637L >> (enemies[index][0] << 3));
    enemies[index][11] = (short) fullHealth;
    enemies[index][13] = 0;
    // The game pauses when the finishing blow was the enemy's first counted hit.
    if (enemies[index][enemies[index].length - 2] == 1) {
      GameScreen.paused = true;
    }
    if (this.game.animTimer == 0) {
      if (enemies[index][0] != 1 && enemies[index][0] != 3) {
        GameScreen.soundPlayer.playTrack(3);
      } else {
        // Types 1 and 3 store the current player state in dyingTimer and play a different track.
        GameScreen.dyingTimer = (short) GameScreen.state;
        GameScreen.soundPlayer.playTrack(8);
        lastDefeatedIndex = index;
      }
      enemies[index][3] = (short) deathState;
      // The tick starts at 4, so the drift block below runs from the first call onward.
      enemies[index][5] = 4;
      enemies[index][7] = 1;
    }
    this.game.animTimer++;
    // Drift direction away from the player: side 0 to 3 gives +6 and side 4 to 6 gives -6, with
    // the same rule for the 12-pixel push further down.
    int side = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], 100, 40);
    if (enemies[index][3] == deathState && enemies[index][5] >= 3) {
      if (enemies[index][0] != 1) {
        // The alert slot was cleared by handleCombat's clamp, so the body is raised 24 pixels
        // exactly once and the slot becomes 1.
        if (enemies[index][enemies[index].length - 1] == 0) {
          enemies[index][2] -= 24;
          enemies[index][enemies[index].length - 1]++;
        }
        // While nothing is under it, the body drifts 6 pixels away from the player and falls 8 per
        // frame; it can also break any pickup it lands on.
        if (snapToGround(index) == 0) {
          enemies[index][1] += 6 - (side >> 2) * 12;
          enemies[index][2] += 8;
        }
        collectPickup(index);
      } else {
        enemies[index][1] += 6 - (side >> 2) * 12;
      }
    }
    // Even ticks are animated and drawn; odd ticks only advance, so a dying enemy is drawn every
    // other frame.
    if ((enemies[index][5] & 1) == 0) {
      animate(index);
    } else {
      enemies[index][5]++;
    }
    // Clears player state -4 whenever a death is in progress.
    if (GameScreen.state == -4) {
      GameScreen.state = 0;
      GameScreen.stateTimer = 0;
      GameScreen.animStep = 0;
    }
    if (!hasWallAhead(index, enemies[index][8] ^ 4) && snapToGround(index) == 0) {
      enemies[index][1] += 12 - (side >> 2) * 24;
    }
    // Per-type death length in ticks; when the tick reaches it the enemy is removed.
    byte deathFrames = (byte) (int) (51758763023L >> (enemies[index][0] << 3));
    if (enemies[index][5] >= deathFrames) {
      // On level 2 the enemy at index 9 leaves elements[2] where it fell.
      if (this.game.level2 == 2 && index == 9) {
        elements[2][1] = (short) (enemies[index][1] + Math.abs(enemies[index][10]));
        elements[2][2] = enemies[index][2];
      }
      // Moving x to -1000 is how every entity in this class is removed.
      enemies[index][1] = -1000;
      this.game.animTimer = 0;
      this.game.correctCount++;
      // Masking with 0xFF reads the packed per-type byte unsigned; enemies with slot 9 equal to 2
      // are worth 500 instead.
      long points = 755823462500L >> (enemies[index][0] << 3) & 0xFFL;
      this.game.score = (int) (this.game.score + (enemies[index][9] == 2 ? 500L : points));
      this.game.attackStep = 0;
      if (GameScreen.bonusValue > 0) {
        this.game.score += 150;
      }
      if (this.game.level2 == 6) {
        try {
          // Level 6 ends when an enemy dies: the result image is loaded, music stops and state2
          // becomes -2. A failed image load is ignored.
          GameScreen.resultImage = Image.createImage("/end");
        } catch (Exception ex) {}
        GameScreen.soundPlayer.stopCurrent();
        GameScreen.state2 = -2;
        GameScreen.gameAction = 0;
        GameScreen.dyingTimer = 0;
      }
    }
  }

  /**
   * side is the sight result from updateEnemies. Applies gravity, the per-state slides and
   * knockback, and resolves enemy attacks against the player on the tick each attack lands.
   */
  public void updateAttack(int index, int side) {
    try {
      byte stand = (byte) (int) (137842657536L >> (enemies[index][0] << 3));
      byte recoil = (byte) (int) (137876678406L >> (enemies[index][0] << 3));
      byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
      byte attack = (byte) (int) (146483055363L >> (enemies[index][0] << 3));
      byte strongAttack = (byte) (int) (159401774082L >> (enemies[index][0] << 3));
      byte hurt = (byte) (int) (150828485892L >> (enemies[index][0] << 3));
      byte knockBack = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
      // Airborne type 0 enemies switch to the scripted fall of state 8. Other types drop 4 pixels
      // per frame, except during ticks 9 to 14 of state 12, and vanish if the cell 20 pixels below
      // is tile 352 or 353.
      if (snapToGround(index) == 0 && enemies[index][3] != knock) {
        if (enemies[index][0] == 0) {
          if (enemies[index][3] != 8 && enemies[index][3] != 7) {
            enemies[index][3] = 8;
            enemies[index][5] = 0;
            enemies[index][7] = 0;
          }
        } else if (enemies[index][3] != 12 || enemies[index][5] < 9 || enemies[index][5] >= 15) {
          int tile = tileAtEnemy(0, 20, index);
          if (tile == 352 || tile == 353) {
            enemies[index][1] = -1000;
          }
          enemies[index][2] += 4;
        }
      }
      if (enemies[index][3] == hurt) {
        // A hurt enemy slides 2 pixels away from the player on tick 0 only, if the column behind
        // is clear: side 1 to 3 gives +2, 4 to 6 gives -2.
        if (!hasWallAhead(index, enemies[index][8] ^ 4) && enemies[index][5] == 0) {
          enemies[index][1] += 2 - (side >> 2 << 2);
        }
      } else if (enemies[index][3] == knockBack) {
        // knockBack is read from the same constant as knock. At tick 4 the enemy is thrown 10
        // pixels away; after tick 8 an airborne enemy falls 8 per frame with the tick held at 9,
        // so the animation waits until landing.
        if (!hasWallAhead(index, enemies[index][8] ^ 4)) {
          if (enemies[index][5] == 4) {
            enemies[index][1] += 10 - (side >> 2) * 20;
          }
          if (snapToGround(index) == 0 && enemies[index][5] > 8) {
            enemies[index][2] += 8;
            int tile = tileAtEnemy(0, 20, index);
            if (tile == 352 || tile == 353) {
              enemies[index][1] = -1000;
            }
            enemies[index][5] = 9;
          }
        }
        // A knocked enemy breaks any intact pickup it overlaps.
        collectPickup(index);
      } else if (enemies[index][3] == strongAttack) {
        // The strong attack lands at tick 12 for types 0 to 3 and tick 4 for type 4, since type >>
        // 2 is 1 only for type 4.
        if (enemies[index][5] == 12 - (enemies[index][0] >> 2) * 8) {
          if (GameScreen.state != -1 && GameScreen.state != -2) {
            // The hit lands only when checkWall((byte) 0) returns 1 or the player is in state 4,
            // and not when the player is already in state 9. It costs 8 bonusPoints; reaching 0
            // switches the player to frame 40 with the points held at 0.
            if (GameScreen.state != 9 && (this.game.checkWall((byte) 0) == 1 || GameScreen.state == 4)) {
              GameScreen.animDelay = 6;
              GameScreen.state = 9;
              GameScreen.soundPlayer.playTrack(1);
              GameScreen.bonusPoints -= 8;
              if (GameScreen.bonusPoints <= 0) {
                GameScreen.stateTimer = 0;
                GameScreen.animFrame2 = 40;
                GameScreen.bonusPoints = 0;
              }
              GameScreen.gameAction = 0;
              GameScreen.animStep = 0;
              GameScreen.soundPlayer.playTrack(2);
            }
          } else {
            // In player states -1 and -2 the strong attack only sets hitReaction instead.
            GameScreen.hitReaction = 18;
          }
        }
      } else if (enemies[index][3] != attack && enemies[index][3] != 28 || enemies[index][5] != 8 || GameScreen.isMoving == 1) {
        // Reached unless the enemy is in its attack state or state 28, at tick 8, with the player
        // not moving. In that case the else branch at the end resolves the attack.
        if (enemies[index][3] == recoil) {
          // Recoil slides 2 pixels per frame until the way behind is blocked or has no ground,
          // then the enemy stands.
          if (!hasWallAhead(index, (byte) (enemies[index][8] ^ 4)) && !hasDropAhead(index, 0, (byte) (enemies[index][8] ^ 4)) && enemies[index][0] != 4) {
            enemies[index][1] += 2 - (side >> 2 << 2);
          } else {
            enemies[index][3] = (short) stand;
            enemies[index][5] = 0;
            enemies[index][7] = 0;
          }
        } else if (enemies[index][3] == 44 && spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], -5, 0) > 0
            && GameScreen.state != 9 && GameScreen.state != 3 && GameScreen.state != 5 && GameScreen.state != 33) {
          // The shot of state 44 hits a player it overlaps by 5 pixels, unless the player is in
          // state 9, 3, 5 or 33.
          GameScreen.animDelay = 6;
          GameScreen.state = 9;
          GameScreen.soundPlayer.playTrack(1);
          GameScreen.bonusPoints -= 8;
          if (GameScreen.bonusPoints <= 0) {
            GameScreen.stateTimer = 0;
            GameScreen.animFrame2 = 40;
            GameScreen.bonusPoints = 0;
          }
          GameScreen.gameAction = 0;
          GameScreen.animStep = 0;
          GameScreen.soundPlayer.playTrack(2);
        }
      } else if (GameScreen.state != 9 && GameScreen.state != 13 && GameScreen.state2 != -1) {
        // A landed normal attack sends the player to state 9 or 13 at random ((0 or 1) << 2 plus
        // 9) and costs 8 bonusPoints. In states -1 and -2 it sets -11 instead.
        if (GameScreen.state != -1 && GameScreen.state != -2) {
          if (this.game.checkWall((byte) 0) == 1 || GameScreen.state == 4 || GameScreen.state == 15) {
            GameScreen.state = ((random.nextInt() & 1) << 2) + 9;
            GameScreen.animDelay = 5;
            GameScreen.bonusPoints -= 8;
            if (GameScreen.bonusPoints <= 0) {
              GameScreen.stateTimer = 0;
              GameScreen.animFrame2 = 40;
              GameScreen.bonusPoints = 0;
            }
            GameScreen.gameAction = 0;
            GameScreen.animStep = 0;
            GameScreen.soundPlayer.playTrack(2);
          }
        } else {
          GameScreen.state = -11;
        }
      }
    } catch (Exception ex) {
      System.out.println("here handling " + ex);
    }
  }

  /**
   * Moves, collides and draws the five shots of each row.
   */
  public void updateProjectiles() {
    try {
      for (int row = 0; row <= 1; row++) {
        for (byte slot = 1; slot <= 5; slot++) {
          int hitSide = 0;
          int solidTile = 320;
          int bulletFrame = 116;
          if (projectiles[row][slot] != 0) {
            // Direction values 1 to 3 subtract 4 from x each frame and 4 to 6 subtract -4, so
            // shots travel toward -x or +x at 4 pixels per frame.
            projectiles[row][slot] -= 4 - (projectiles[row][6 + slot] >> 2 << 3);
            // tileAt reports tile 320 for any point more than a screen width from the player, so
            // shots that far away are removed like shots hitting a solid tile.
            int tile = tileAt(projectiles[row][slot], projectiles[row][6] - 16, 0, 0);
            if (tile >= 320 && tile <= 422) {
              projectiles[row][slot] = 0;
              projectiles[row][0]--;
              // When a row's last shot goes, its shared y is cleared too.
              if (projectiles[row][0] <= 0) {
                projectiles[row][0] = 0;
                projectiles[row][6] = 0;
              }
            } else if (GameScreen.state != -7 && GameScreen.state != 9 && GameScreen.state2 != -1 && GameScreen.state != -6 && GameScreen.state != 31 && GameScreen.state != 21
                && playerHitSide(projectiles[row][slot] + ScrollingTileMap.cordData[bulletFrame][0] - 2, projectiles[row][6] + 16, bulletFrame, projectiles[row][6 + slot] >> 2 << 2, -8, 0) > 0
                && GameScreen.state != -6 && GameScreen.state != 31) {
              // A shot that reaches the player is freed and costs 20 bonusPoints; outside states
              // -1 and -2 the player enters state 9, inside them -11.
              projectiles[row][slot] = 0;
              projectiles[row][0]--;
              if (projectiles[row][0] <= 0) {
                projectiles[row][0] = 0;
                projectiles[row][6] = 0;
              }
              if (GameScreen.state != -1 && GameScreen.state != -2) {
                GameScreen.animDelay = 5;
                GameScreen.state = 9;
                GameScreen.soundPlayer.playTrack(1);
              } else {
                GameScreen.state = -11;
              }
              GameScreen.bonusPoints -= 20;
              if (GameScreen.bonusPoints <= 0) {
                GameScreen.stateTimer = 0;
                GameScreen.animFrame2 = 40;
                GameScreen.bonusPoints = 0;
              }
              GameScreen.animStep = 0;
              GameScreen.gameAction = 0;
            }
          }
          if (projectiles[row][slot] != 0) {
            // Frame 117 is drawn for shots moving toward +x and frame 116 for the rest.
            ScrollingTileMap.drawSprite(projectiles[row][slot], projectiles[row][6] - 16, projectiles[row][6 + slot] >> 2 << 2 == 4 ? 117 : 116, 2, 0);
          }
        }
      }
    } catch (Exception ex) {
      System.out.println("here bullet " + ex);
    }
  }

  public boolean isDying(int index) {
    try {
      short type = enemies[index][0];
      short state = enemies[index][3];
      // Both bounds are per-type bytes; any exception counts as not dying.
      return state >= (byte) (int) (142188088066L >> (type << 3)) && state <= (byte) (int) (155140361733L >> (type << 3));
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Each breakable pickup near the screen is drawn, broken by a strike or a knocked enemy, and
   * kept solid in the tile map while it rests.
   */
  public void updatePickups() {
    for (byte index = 0; index < pickups.length; index++) {
      // The window is two screens in each direction, wider than the enemy window.
      if (pickups[index][0] >= ScrollingTileMap.scrollX - (GameScreen.screenWidth << 1) && pickups[index][0] <= ScrollingTileMap.scrollX + (GameScreen.screenWidth << 1) && pickups[index][1] >= ScrollingTileMap.scrollY - (GameScreen.screenHeight << 1)
          && pickups[index][1] <= ScrollingTileMap.scrollY + (GameScreen.screenHeight << 1)) {
        int sprite = 94;
        int spriteHeight = 38;
        if (pickups[index][3] == 0) {
          int bonus = GameScreen.bonusValue;
          // The reach margin grows with bonusValue: 0 gives 5, 1 gives 10 + 5 = 15, 2 gives 2·5 +
          // 5 = 15, 3 gives 3·5 + 5 = 20.
          int margin = bonus * (10 >> (bonus >> 1)) + 5;
          // The pickup counts as falling when the cell 24 pixels below its y isn't solid.
          int falling = (ScrollingTileMap.tileMap[(pickups[index][1] + 24 >> 3 << GameScreen.lastKey2) + (pickups[index][0] >> 3)] & 0x7FFF) < 320 ? 1 : 0;
          int side = playerHitSide(pickups[index][0], pickups[index][1] + 13, sprite, 0, margin, -2);
          // The player must face the pickup: when the player is toward -x the facing must be 0,
          // when toward +x it must be 4.
          if (side <= 3 && GameScreen.facing != 0 || side > 3 && GameScreen.facing != 4) {
            side = 0;
          }
          // A player whose feet plus half a body height are still above the pickup can't reach it.
          if (this.game.playerY + this.game.playerHeight + this.game.playerHeight / 2 < pickups[index][1]) {
            side = 0;
          }
          if (side > 0) {
            int strike = 0;
            // The action keys trigger a player move chosen by bonusValue, or set hitState 20 in
            // state -1, and are consumed. Nothing happens while the pickup falls.
            if ((GameScreen.pressedKey == 53 || GameScreen.pressedKey == -5) && falling == 0) {
              if (GameScreen.state == -1) {
                if (GameScreen.hitState == 0) {
                  GameScreen.hitState = 20;
                }
              } else if (GameScreen.bonusValue == 1) {
                GameScreen.state = GameScreen.state == 3 ? 19 : 17;
                GameScreen.stateTimer = GameScreen.state == 19 ? 0 : 9;
                GameScreen.animStep = 3;
                GameScreen.lives = 1;
              } else if (GameScreen.bonusValue == 2) {
                GameScreen.state = GameScreen.state == 3 ? 19 : 32;
                GameScreen.stateTimer = GameScreen.state == 19 ? 0 : 16;
                GameScreen.animStep = 9;
              } else {
                GameScreen.state = GameScreen.state == 3 ? 19 : 10;
                GameScreen.stateTimer = 0;
                GameScreen.animFrame2 = 0;
              }
              GameScreen.pressedKey = 0;
            }
            // A strike lands on frame 152; on frames 31, 45, 16, 21, or 27 outside state 29, when
            // the pickup is lower than 20 pixels above the player's feet; and on frame 14 when it
            // is higher than that.
            if ((GameScreen.animFrame2 != 31 && GameScreen.animFrame2 != 45 && GameScreen.animFrame2 != 16 && (GameScreen.animFrame2 != 27 || GameScreen.state == 29) && GameScreen.animFrame2 != 21
                || pickups[index][1] <= this.game.playerY + this.game.playerHeight - 20) && GameScreen.animFrame2 != 152) {
              if (GameScreen.animFrame2 == 14 && pickups[index][1] < this.game.playerY + this.game.playerHeight - 20) {
                strike = 1;
              }
            } else {
              strike = 1;
            }
            // The latch lets only the first struck pickup start breaking this frame.
            if (strike == 1 && falling == 0 && !pickupTriggered) {
              pickupTriggered = true;
              pickups[index][3] = 1;
              pickups[index][4] = 0;
              int collectHeight = 38;
            }
          }
          // On the first falling frame the seven saved tiles are written back and redrawn, then
          // the pickup drops 4 pixels per frame. Resting again writes solid tile 320 into the same
          // seven cells at the new spot.
          if (falling != 0) {
            if (pickups[index][11] == 0) {
              ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = pickups[index][6];
              ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] >> 3)] = pickups[index][7];
              ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = pickups[index][8];
              ScrollingTileMap.tileMap[(pickups[index][1] + 8 >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = pickups[index][9];
              ScrollingTileMap.tileMap[(pickups[index][1] + 8 >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = pickups[index][10];
              ScrollingTileMap.tileMap[(pickups[index][1] + 16 >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = pickups[index][12];
              ScrollingTileMap.tileMap[(pickups[index][1] + 16 >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = pickups[index][13];
              this.game.tileMap.redrawArea(pickups[index][0] - 8, pickups[index][1], ScrollingTileMap.cordData[sprite][0] + 8, 24);
              pickups[index][11] = 1;
            } else {
              pickups[index][1] += 4;
            }
          } else if (pickups[index][11] == 1) {
            ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = 320;
            ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] >> 3)] = 320;
            ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = 320;
            ScrollingTileMap.tileMap[(pickups[index][1] + 8 >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = 320;
            ScrollingTileMap.tileMap[(pickups[index][1] + 8 >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = 320;
            ScrollingTileMap.tileMap[(pickups[index][1] + 16 >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = 320;
            ScrollingTileMap.tileMap[(pickups[index][1] + 16 >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = 320;
            this.game.tileMap.redrawArea(pickups[index][0] - 8, pickups[index][1], ScrollingTileMap.cordData[sprite][0] + 8, 24);
            pickups[index][11] = 0;
          }
          ScrollingTileMap.drawSprite(pickups[index][0], pickups[index][1], sprite, 1, 0);
        } else if (pickups[index][3] == 1) {
          int breakSprite;
          // Ticks 0 to 2 use the first breaking frame and later ticks the second; tick 2 also
          // writes the saved tiles back and plays the breaking sound.
          if (pickups[index][4] < 3) {
            if (pickups[index][4] == 2) {
              int collectHeight = 38;
              ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = pickups[index][6];
              ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] >> 3)] = pickups[index][7];
              ScrollingTileMap.tileMap[(pickups[index][1] >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = pickups[index][8];
              ScrollingTileMap.tileMap[(pickups[index][1] + 8 >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = pickups[index][9];
              ScrollingTileMap.tileMap[(pickups[index][1] + 8 >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = pickups[index][10];
              ScrollingTileMap.tileMap[(pickups[index][1] + 16 >> 3 << GameScreen.lastKey2) + (pickups[index][0] - 8 >> 3)] = pickups[index][12];
              ScrollingTileMap.tileMap[(pickups[index][1] + 16 >> 3 << GameScreen.lastKey2) + (pickups[index][0] + 8 >> 3)] = pickups[index][13];
              this.game.tileMap.redrawArea(pickups[index][0] - 8, pickups[index][1], ScrollingTileMap.cordData[sprite][0] + 8, 24);
              GameScreen.soundPlayer.playTrack(5);
            }
            breakSprite = 95;
          } else {
            breakSprite = 96;
          }
          // Tested before the increment, so phase 2 begins after seven drawn ticks, 0 through 6.
          if (pickups[index][4] >= 6) {
            pickups[index][3] = 2;
          }
          pickups[index][4]++;
          ScrollingTileMap.drawSprite(pickups[index][0], pickups[index][1], breakSprite, 2, 0);
          pickupTriggered = false;
        } else if (pickups[index][3] == 2) {
          // A linked pickup holds back the reveal until it is also finished.
          if (pickups[index][5] >= 0) {
            if (pickups[pickups[index][5]][3] == 2 && pickups[index][2] >= 0) {
              elements[pickups[index][2]][1] = pickups[index][0];
              elements[pickups[index][2]][2] = (short) (pickups[index][1] + 10);
            }
          } else if (pickups[index][2] >= 0) {
            elements[pickups[index][2]][1] = pickups[index][0];
            elements[pickups[index][2]][2] = (short) (pickups[index][1] + 10);
          }
          // Storing -1000 - x keeps x negative so other code can test for a finished pickup with x
          // < 0, and keeps the old x recoverable: 240 becomes -1240.
          pickups[index][0] = (short) (-1000 - pickups[index][0]);
          pickupTriggered = false;
        }
      }
    }
  }

  /**
   * Advances the state 44 shot each frame while nothing solid is ahead and draws up to three
   * trailing sprites, ending the state once the shot has run out.
   */
  public void updateShooter(int index) {
    int unusedStep = 0;
    enemies[index][5] = 8;
    // Slot 16 is 1 or -1, so step is ±4 pixels per frame.
    int step = enemies[index][16] << 2;
    byte flip = (byte) enemies[index][8];
    if (!hasWallAhead(index, flip)) {
      // For the first 30 timer counts the body moves; after that only the shot head does.
      if (enemies[index][15] < 30) {
        enemies[index][1] -= step;
      } else {
        shotX -= step;
      }
    } else {
      // A solid column ahead ends the shot at once, clearing the timer and the alert.
      enemies[index][3] = 0;
      enemies[index][15] = 0;
      enemies[index][enemies[index].length - 1] = 0;
    }
    // How far the head has run from the body chooses the drawing: 8 to 15 pixels draws one
    // trailing sprite, 16 to 23 two, 24 to 31 three, 32 or more draws three beside the body and
    // advances the head.
    int distance = Math.abs(enemies[index][1] + Math.abs(enemies[index][10]) - shotX);
    if (distance < 32) {
      if (distance >= 8 && distance < 16) {
        ScrollingTileMap.drawSprite(shotX - step, enemies[index][2] - 4, enemies[index][6], 3, flip);
      } else if (distance >= 16 && distance < 24) {
        ScrollingTileMap.drawSprite(shotX - step, enemies[index][2] - 4, enemies[index][6], 3, flip);
        ScrollingTileMap.drawSprite(shotX - step * 3, enemies[index][2] - 4, enemies[index][6], 3, flip);
      } else if (distance >= 24 && distance < 32) {
        ScrollingTileMap.drawSprite(shotX - step, enemies[index][2] - 4, enemies[index][6], 3, flip);
        ScrollingTileMap.drawSprite(shotX - step * 3, enemies[index][2] - 4, enemies[index][6], 3, flip);
        ScrollingTileMap.drawSprite(shotX - step * 5, enemies[index][2] - 4, enemies[index][6], 3, flip);
      } else if (enemies[index][15] >= 30) {
        enemies[index][3] = 0;
        enemies[index][15] = 0;
        enemies[index][enemies[index].length - 1] = 0;
      }
    } else {
      enemies[index][15]++;
      shotX -= step;
      for (int n = 3; n >= 1; n--) {
        ScrollingTileMap.drawSprite(enemies[index][1] + Math.abs(enemies[index][10]) + n * (step << 1), enemies[index][2] - 4, enemies[index][6], 3, flip);
      }
    }
  }

  /**
   * Advances the enemy's frame list by one frame every four ticks, returns finished one-shot
   * states to a group's base state, and draws the result.
   */
  public void animate(int index) {
    byte[] frameList = frames[enemies[index][3]];
    int length = frameList.length;
    // A state with three frames shows them at ticks 0, 4 and 8 and restarts at tick 12.
    int duration = length * 4;
    if (enemies[index][7] < length) {
      if ((enemies[index][5] & 3) == 0) {
        enemies[index][6] = (short) (frameList[enemies[index][7]] & 0xFF);
        enemies[index][7]++;
      }
    } else if (enemies[index][5] >= duration) {
      // States 2 and above, except 10, fall back to a base state by group: 0 to 8, 41 and 44 to 0;
      // 16 to 23 to 16; 24 to 31 and 42 to 24. Other states simply loop.
      if (enemies[index][3] >= 2 && enemies[index][3] != 10) {
        enemies[index][7] = 0;
        enemies[index][6] = (short) (frameList[enemies[index][7]] & 0xFF);
        switch (enemies[index][3]) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 41: case 44:
          enemies[index][3] = 0;
          break;
        case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23:
          enemies[index][3] = 16;
          break;
        case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31: case 42:
          enemies[index][3] = 24;
          break;
        default:
          break;
        }
      } else {
        enemies[index][7] = 0;
        enemies[index][6] = (short) (frameList[enemies[index][7]] & 0xFF);
      }
      // Set to -1 so the shared increment below brings the tick to 0.
      enemies[index][5] = -1;
    }
    enemies[index][5]++;
    // spriteHitSide reads this to choose its box.
    frameIndex = enemies[index][6];
    ScrollingTileMap.drawSprite(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2] - 4, enemies[index][6], 3, enemies[index][8]);
  }

  /**
   * Scripted type 0 jump keyed on the tick: two frames of crouch, a rise of 8 pixels for ticks 6
   * to 9 and 4 for ticks 10 to 12 (44 in all), a fall until landing, then two frames of recovery.
   */
  public void updateJump(int index) {
    enemies[index][3] = 7;
    if (enemies[index][5] < 3) {
      enemies[index][7] = 0;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
    } else if (enemies[index][5] < 6) {
      enemies[index][7] = 1;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
    } else if (enemies[index][5] < 9) {
      // Forward drift: facing 0 gives 4 - 0 = +4, facing 4 gives 4 - 8 = -4; the same shift
      // pattern gives ±2 in the slower phase.
      enemies[index][2] -= 8;
      enemies[index][7] = 2;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
      if (!hasWallAhead(index, (byte) enemies[index][8])) {
        enemies[index][1] += 4 - (enemies[index][8] >> 1 << 2);
      }
    } else if (enemies[index][5] < 13) {
      if (enemies[index][5] == 9) {
        enemies[index][2] -= 8;
      } else {
        enemies[index][2] -= 4;
      }
      if (!hasWallAhead(index, (byte) enemies[index][8])) {
        enemies[index][1] += 2 - (enemies[index][8] >> 1 << 1);
      }
      enemies[index][7] = 3;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
    } else if (enemies[index][5] < 16) {
      // The tick isn't advanced here, so the enemy keeps dropping 8 pixels per frame until
      // snapToGround finds ground and jumps the tick to 18.
      enemies[index][2] += 8;
      if (!hasWallAhead(index, (byte) enemies[index][8])) {
        enemies[index][1] += 4 - (enemies[index][8] >> 1 << 2);
      }
      enemies[index][3] = 7;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][7] = 4;
      if (snapToGround(index) == 1) {
        enemies[index][5] = 18;
      }
    } else if (enemies[index][5] < 21) {
      enemies[index][7] = 1;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
    } else if (enemies[index][5] < 24) {
      enemies[index][7] = 0;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
    } else {
      // On landing, a player directly in line puts the enemy into state 3 with a 4-pixel push
      // away; otherwise it returns to state 0.
      int side = spriteHitSide(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2], enemies[index][8], 0, 100);
      if (side > 0) {
        enemies[index][3] = 3;
        if (!hasWallAhead(index, (byte) (enemies[index][8] ^ 4)) && !hasDropAhead(index, 0, (byte) (enemies[index][8] ^ 4))) {
          enemies[index][1] += 4 - (side >> 2 << 3);
        }
      } else {
        enemies[index][7] = 0;
        enemies[index][3] = 0;
        enemies[index][5] = 0;
      }
    }
    ScrollingTileMap.drawSprite(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2] - 2, enemies[index][6], 3, enemies[index][8]);
  }

  /**
   * Scripted type 0 fall: drops 8 pixels per frame until grounded, then plays frame 1 for three
   * ticks and frame 0 for three before returning to state 0.
   */
  public void updateFall(int index) {
    if (snapToGround(index) == 0) {
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][7] = 0;
      enemies[index][2] += 8;
      if (!hasWallAhead(index, (byte) enemies[index][8])) {
        enemies[index][1] += 4 - (enemies[index][8] >> 1 << 2);
      }
    } else if (enemies[index][5] < 3) {
      // Touching ground early skips straight to the landing frames; the tick otherwise advances
      // every frame, airborne or not.
      enemies[index][5] = 3;
    }
    if (enemies[index][5] >= 3 && enemies[index][5] < 6) {
      enemies[index][7] = 1;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
    } else if (enemies[index][5] < 9) {
      enemies[index][7] = 0;
      enemies[index][6] = (short) frames[enemies[index][3]][enemies[index][7]];
      enemies[index][5]++;
    } else {
      enemies[index][7] = 0;
      enemies[index][3] = 0;
      enemies[index][5] = 0;
    }
    ScrollingTileMap.drawSprite(enemies[index][1] + Math.abs(enemies[index][10]), enemies[index][2] - 2, enemies[index][6], 3, enemies[index][8]);
  }

  /**
   * Entries 0 and 1 of a cordData box are subtracted from a position to give the left and top;
   * entries 2 and 3 are width and height. The player's box comes from its current frame, the
   * object's from frame. Positive margins widen the object box and negative ones shrink it.
   */
  public int playerHitSide(int x, int y, int frame, int flip, int marginX, int marginY) {
    int playerX = this.game.playerX + this.game.baseX;
    int playerY = this.game.playerY + this.game.playerHeight;
    int overlapX = 0;
    int overlapY = 0;
    byte[] playerBox = ScrollingTileMap.cordData[GameScreen.animFrame2];
    short playerWidth = (short) playerBox[2];
    short playerHeight = (short) playerBox[3];
    // The player's box is nudged 3 pixels by facing and the object's 2 pixels by flip.
    int playerLeft = playerX - (GameScreen.facing == 0 ? playerBox[0] - 3 : playerBox[0] + 3);
    int playerTop = playerY - playerBox[1];
    byte[] box = ScrollingTileMap.cordData[frame];
    int boxOverlapX = 0;
    int boxOverlapY = 0;
    byte boxWidth = box[2];
    byte boxHeight = box[3];
    int left = x - (flip == 0 ? box[0] - 2 : box[0] + 2);
    int top = y - (box[1] + 11);
    // Returns 1 when the player's bottom is above the object's top plus 12, 2 when the player's
    // top is below its bottom minus 12, and 3 otherwise; 3 is added when the player's left edge is
    // past the object's. An overlapping player above and toward +x gives 4.
    if (playerLeft + playerWidth > left - marginX && left + boxWidth + marginX > playerLeft && playerTop + playerHeight > top - marginY && top + boxHeight + marginY > playerTop) {
      int sideOffset = 0;
      if (playerLeft > left) {
        sideOffset = 3;
      }
      if (playerTop + playerHeight < top + 12) {
        return 1 + sideOffset;
      }
      if (playerTop > top + boxHeight - 12) {
        return 2 + sideOffset;
      }
      return 3 + sideOffset;
    }
    return 0;
  }

  /**
   * Same grading as playerHitSide, but the object box comes from frameIndex, the frame animate
   * drew last, and anchors are shifted for particular player frames. Callers pass the enemy's
   * drawn x and facing.
   */
  public int spriteHitSide(int x, int y, int flip, int marginX, int marginY) {
    int playerX = this.game.playerX + this.game.baseX;
    int playerY = this.game.playerY + this.game.playerHeight;
    int overlapX = 0;
    int overlapY = 0;
    byte[] playerBox = ScrollingTileMap.cordData[GameScreen.animFrame2];
    short width2 = (short) playerBox[2];
    short height2 = (short) playerBox[3];
    // While facing 4, player frames 14 to 18, 23 and 31 move the player box 12 pixels further than
    // the other frames do.
    int g2x = playerX - (GameScreen.facing == 0 ? (int) playerBox[0]
        : GameScreen.animFrame2 >= 14 && GameScreen.animFrame2 <= 18 || GameScreen.animFrame2 == 23 || GameScreen.animFrame2 == 31 && GameScreen.animFrame2 != 15 ? playerBox[0] + 10 : playerBox[0] - 2);
    int playerTop = playerY - playerBox[1];
    byte[] box = ScrollingTileMap.cordData[frameIndex];
    int boxOverlapX = 0;
    int boxOverlapY = 0;
    byte boxWidth = box[2];
    byte boxHeight = box[3];
    int left = x - (flip == 0 ? (int) box[0]
        : GameScreen.animFrame2 != 61 && GameScreen.animFrame2 != 79 && GameScreen.animFrame2 != 84 && GameScreen.animFrame2 != 128 ? box[0] + 2 : box[0] + 10);
    // The box is raised 14 pixels above its anchor, except for player frames 64, 82 and 144.
    int top = y - (GameScreen.animFrame2 != 64 && GameScreen.animFrame2 != 82 && GameScreen.animFrame2 != 144 ? box[1] + 14 : (int) box[1]);
    if (g2x + width2 > left - marginX && left + boxWidth + marginX > g2x && playerTop + height2 > top - marginY && top + boxHeight + marginY > playerTop) {
      int sideOffset = 0;
      if (g2x > left) {
        sideOffset = 3;
      }
      if (playerTop + height2 < top + 12) {
        return 1 + sideOffset;
      }
      if (playerTop > top + boxHeight - 12) {
        return 2 + sideOffset;
      }
      return 3 + sideOffset;
    }
    return 0;
  }

  /**
   * True when another enemy's anchor point lies inside this enemy's box and on the side it faces:
   * to +x for facing 0, to -x for facing 4.
   */
  public boolean isBlocked(int index) {
    int x = enemies[index][1] + Math.abs(enemies[index][10]);
    int y = enemies[index][2] - 2;
    int overlapX = 0;
    int overlapY = 0;
    byte[] box = ScrollingTileMap.cordData[enemies[index][6]];
    byte boxWidth = box[2];
    byte boxHeight = box[3];
    int left = x - (enemies[index][8] == 0 ? box[0] - 2 : box[0] + 2);
    int top = y - box[1];
    int blockers = 0;
    for (int other = 0; other < enemies.length; other++) {
      if (other != index) {
        short otherX = (short) (enemies[other][1] + Math.abs(enemies[other][10]));
        short otherY = (short) (enemies[other][2] - 2);
        int otherOverlapX = 0;
        int otherOverlapY = 0;
        byte[] otherBox = ScrollingTileMap.cordData[enemies[other][6]];
        byte otherWidth = otherBox[2];
        byte otherHeight = otherBox[3];
        // Only this enemy's box is offset by its anchors; the other enemy is tested from its drawn
        // x and y - 2 with its width and height.
        if (left + boxWidth > otherX && otherX + otherWidth > left && top + boxHeight > otherY && otherY + otherHeight > top) {
          if (enemies[index][8] == 0) {
            if (left < otherX) {
              return true;
            }
          } else if (left > otherX) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Lets a knocked enemy break pickups: the first intact pickup whose 30 by 30 box overlaps the
   * enemy's box starts breaking, and the search stops there.
   */
  public void collectPickup(int index) {
    int x = enemies[index][1] + Math.abs(enemies[index][10]);
    int y = enemies[index][2] - 2;
    int overlapX = 0;
    int overlapY = 0;
    byte[] box = ScrollingTileMap.cordData[enemies[index][6]];
    byte boxWidth = box[2];
    byte boxHeight = box[3];
    int left = x - (enemies[index][8] == 0 ? box[0] - 2 : box[0] + 2);
    int top = y - box[1];
    for (int pickup = 0; pickup < pickups.length; pickup++) {
      short pickupX = pickups[pickup][0];
      short pickupY = pickups[pickup][1];
      int pickupOverlapX = 0;
      int pickupOverlapY = 0;
      byte[] pickupBox = ScrollingTileMap.cordData[94];
      int pickupWidth = 30;
      int pickupHeight = 30;
      int pickupLeft = pickupX - pickupBox[0];
      int pickupTop = pickupY - pickupBox[1];
      if (left + boxWidth > pickupLeft && pickupLeft + pickupWidth > left && top + boxHeight > pickupTop && pickupTop + pickupHeight > top) {
        byte knock = (byte) (int) (155140296197L >> (enemies[index][0] << 3));
        if (enemies[index][3] == knock && pickups[pickup][3] == 0) {
          pickups[pickup][3] = 1;
          pickups[pickup][4] = 0;
          return;
        }
      }
    }
  }

  /**
   * Returns the tile at a world point with the top bit masked off. Points more than a screen width
   * from the player read as 320, inside the solid range, and an out-of-range index reads as 0.
   */
  public int tileAt(int x, int y, int offsetX, int offsetY) {
    try {
      if (Math.abs(this.game.playerX + this.game.baseX - x) > GameScreen.screenWidth) {
        return 320;
      }
      // Cells are 8 pixels: the row, shifted left by GameScreen.lastKey2, plus the column gives
      // the index. At y 40, x 100 and lastKey2 7 that is (5 << 7) + 12 = 652.
      return ScrollingTileMap.tileMap[(y + offsetY >> 3 << GameScreen.lastKey2) + (x + offsetX >> 3)] & 0x7FFF;
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Same lookup relative to the enemy's drawn position; out-of-range cells read as 0, which counts
   * as open.
   */
  public int tileAtEnemy(int offsetX, int offsetY, int index) {
    try {
      return ScrollingTileMap.tileMap[(enemies[index][2] + offsetY >> 3 << GameScreen.lastKey2) + (enemies[index][1] + Math.abs(enemies[index][10]) + offsetX >> 3)] & 0x7FFF;
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Returns 1 when the cell 16 pixels below the enemy is ground (320 to 422, 457 to 461 or 455),
   * snapping y down to a multiple of 8, so 45 becomes 40. The snap is skipped during ticks 9 to 14
   * of state 12.
   */
  public int snapToGround(int index) {
    int tile = 0;
    try {
      tile = tileAtEnemy(0, 16, index);
    } catch (Exception ex) {
      enemies[index][2] += 8;
    }
    if (tile >= 320 && tile <= 422 || tile >= 457 && tile <= 461 || tile == 455) {
      if (enemies[index][3] != 12 || enemies[index][5] < 9 || enemies[index][5] >= 15) {
        enemies[index][2] = (short) (enemies[index][2] >> 3 << 3);
      }
      return 1;
    }
    return 0;
  }

  /**
   * True when a solid tile lies 20 pixels ahead in the given direction anywhere from 20 above to 8
   * below the enemy's y, sampled every 4 pixels. Direction 0 probes +20 and 4 probes -20.
   */
  public boolean hasWallAhead(int index, int direction) {
    for (int n = -20; n <= 10; n += 4) {
      int tile = tileAtEnemy((1 - (direction >> 1)) * 20, n, index);
      if (tile >= 320 && tile <= 422) {
        return true;
      }
    }
    return false;
  }

  /**
   * Mode 0 returns true when the cell 10 pixels ahead and 18 below isn't solid, meaning a drop,
   * and snaps y as it does. Mode 1 ignores direction and uses the enemy's own facing.
   */
  public boolean hasDropAhead(int index, int mode, int direction) {
    if (mode == 0) {
      if (tileAtEnemy(direction == 0 ? 10 : -10, 18, index) < 320) {
        if (enemies[index][3] != 12 || enemies[index][5] < 9 || enemies[index][5] >= 15) {
          enemies[index][2] = (short) (enemies[index][2] >> 3 << 3);
        }
        return true;
      }
    } else {
      // Searches 16 to 40 pixels ahead and 0 to 56 below for a ground tile whose two cells above
      // are both open, a place a type 0 jump can land.
      for (int row = 0; row < 8; row++) {
        for (int column = 2; column < 6; column++) {
          int tile = tileAtEnemy((enemies[index][8] == 0 ? 1 : -1) * column * 8, row * 8, index);
          if (tile >= 320 && tile <= 422 || tile >= 457 && tile <= 461 || tile == 455) {
            int above = tileAtEnemy((enemies[index][8] == 0 ? 1 : -1) * column * 8, row * 8 - 8, index);
            int twoAbove = tileAtEnemy((enemies[index][8] == 0 ? 1 : -1) * column * 8, row * 8 - 16, index);
            if (above < 320 && twoAbove < 320) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Updates moving platforms (types 1 to 4), a rope (7) and a lift (8). Each one tracks whether
   * the player stands on it, carries the player along, and is drawn. Types 1 and 8 update even off
   * screen.
   */
  public void updatePlatforms() {
    int firstUnused = 0;
    int secondUnused = 0;
    int count = platforms.length;
    for (int n = 0; n < count; n++) {
      short[] array = platforms[n];
      if (platforms[n][1] >= ScrollingTileMap.scrollX - GameScreen.screenWidth && platforms[n][1] <= ScrollingTileMap.scrollX + (GameScreen.screenWidth + 20) && platforms[n][2] >= ScrollingTileMap.scrollY - GameScreen.screenHeight
          && platforms[n][2] <= ScrollingTileMap.scrollY + (GameScreen.screenHeight + 20) || array[0] == 8 || array[0] == 1) {
        switch (array[0]) {
        case 1:
        case 2: {
          // sprite and lift depend on type: type 1 gives 93 + 0 = 93 and lift 5; type 2 gives 93 +
          // (1 << 2) = 97 and lift -20, with 17 more added to top below.
          int sprite = 93 + (array[0] >> 1 << array[0]);
          int lift = (1 - array[0]) * 25 + 5;
          int left;
          int top;
          byte width;
          if (sprite == 93) {
            left = array[1] - ScrollingTileMap.cordData[sprite][0];
            top = array[2] + Math.abs(array[5]) + lift;
            width = ScrollingTileMap.cordData[sprite][2];
          } else {
            left = array[1] - ScrollingTileMap.cordData[sprite][0];
            top = array[2] + Math.abs(array[5]) + lift + 17;
            width = ScrollingTileMap.cordData[sprite][2];
          }
          // Two tests on the player's feet: a broad 20-pixel band marks the player near (2), and a
          // narrow 10-pixel band at the surface marks it standing (1). GameScreen.difficulty
          // receives the index of the effect the player is near.
          if (hitTestRect(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
            GameScreen.difficulty = n;
            if (array[6] != 1 && array[6] != 2) {
              array[6] = 2;
            }
            if (hitTestRect(0, 22, 0, 0, left, top, width, 10) == 1) {
              if (array[6] != 1) {
                array[6] = 1;
                if (GameScreen.state == 4) {
                  GameScreen.state = 0;
                }
                // On first landing the player's feet are moved onto the surface when drop is at
                // most 2; a negative drop raises the player.
                int drop = top - (this.game.playerY + this.game.playerHeight + 20);
                if (drop <= 2) {
                  this.game.playerY += drop;
                }
              }
            } else {
              array[6] = 0;
            }
          } else {
            array[6] = 0;
          }
          if (array[7] == 0) {
            // Zigzag offset like the enemy patrol: |slot 5| runs 0 to R and back. A standing
            // player moves 2 pixels with it, up while |slot 5| shrinks and down while it grows.
            if (Math.abs(array[5]) >= array[4]) {
              array[5] = (short) -array[5];
              array[5] += 2;
              if (array[6] == 1) {
                this.game.playerY -= 2;
              }
            } else {
              if (array[6] == 1) {
                if (array[5] < 0) {
                  this.game.playerY -= 2;
                } else {
                  this.game.playerY += 2;
                }
              }
              array[5] += 2;
            }
          }
          ScrollingTileMap.drawSprite(array[1], array[2] + Math.abs(array[5]), sprite, 2, 0);
          break;
        }
        case 3:
        case 4: {
          int sprite = 93;
          int lift = 5;
          // Horizontal platforms use the same zigzag on x and carry playerX instead; the hit width
          // is twice the sprite's first cordData entry.
          int left = array[1] - ScrollingTileMap.cordData[sprite][0] + Math.abs(array[5]);
          int top = array[2] + lift;
          int width = ScrollingTileMap.cordData[sprite][0] << 1;
          if (hitTestRect(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
            GameScreen.difficulty = n;
            if (array[6] != 1 && array[6] != 2) {
              array[6] = 2;
            }
            if (hitTestRect(0, 22, 0, 0, left, top, width, 10) == 1) {
              if (array[6] != 1) {
                array[6] = 1;
                if (GameScreen.state == 4) {
                  GameScreen.state = 0;
                }
                int drop = top - (this.game.playerY + this.game.playerHeight + 20);
                if (drop <= 2) {
                  this.game.playerY += drop;
                }
              }
            } else {
              array[6] = 0;
            }
          } else {
            array[6] = 0;
          }
          if (Math.abs(array[5]) >= array[4]) {
            array[5] = (short) -array[5];
            array[5] += 2;
            if (array[6] == 1) {
              this.game.playerX -= 2;
            }
          } else {
            if (array[6] == 1) {
              if (array[5] < 0) {
                this.game.playerX -= 2;
              } else {
                this.game.playerX += 2;
              }
            }
            array[5] += 2;
          }
          ScrollingTileMap.drawSprite(array[1] + Math.abs(array[5]), array[2], sprite, 2, 0);
          break;
        }
        case 7: {
          int sprite = 92;
          // Slot 7 holds the rope's sideways swing, added to both the hit box and the drawn
          // sprite.
          int left = array[1] - ScrollingTileMap.cordData[sprite][0] + array[7];
          int top = array[2] + Math.abs(array[5]) - 2;
          int width = ScrollingTileMap.cordData[sprite][0] << 1;
          if (hitTestRect(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
            GameScreen.difficulty = n;
            if (array[6] != 1 && array[6] != 2) {
              array[6] = 2;
            }
            if (hitTestRect(0, 22, 0, 0, left, top, width, 10) == 1) {
              if (array[6] != 1) {
                array[6] = 1;
                // Grabbing the rope starts a swing at step 0 and clears the swing offset; being
                // near but off it sets pendingAction to -1, stopping any swing.
                GameScreen.pendingAction = 0;
                GameScreen.gameAction = 0;
                array[7] = 0;
                int drop = top - (this.game.playerY + this.game.playerHeight + 20);
                if (drop <= 2) {
                  this.game.playerY += drop;
                }
                // On level 2, grabbing the effect with index 1 shows the message row at
                // elements.length - 5 once.
                if (this.game.level2 == 2 && elements[elements.length - 5][5] == 0 && n == 1) {
                  GameScreen.cursorX = (short) (elements.length - 5);
                  elements[elements.length - 5][5] = 1;
                  GameScreen.listOffset = 0;
                  GameScreen.scrollCounter = GameScreen.scrollDelay;
                }
              }
            } else {
              GameScreen.pendingAction = -1;
              array[6] = 0;
            }
          } else {
            array[6] = 0;
          }
          if (Math.abs(array[5]) >= array[4]) {
            array[5] = (short) -array[5];
            array[5] += 2;
            if (array[6] == 1) {
              this.game.playerY -= 2;
            }
          } else {
            if (array[6] == 1) {
              if (array[5] < 0) {
                this.game.playerY -= 2;
              } else {
                this.game.playerY += 2;
              }
            }
            array[5] += 2;
          }
          // swing the rope while the player hangs on it
          if (array[6] == 1 && GameScreen.pendingAction >= 0) {
            // Eight steps per swing: 0 and 1 move +3, 2 to 5 move -3, 6 and 7 move +3, so the
            // player and rope end where they started (6 - 12 + 6 = 0).
            if (GameScreen.pendingAction < 2) {
              this.game.baseX += 3;
              array[7] += 3;
            } else if (GameScreen.pendingAction < 6) {
              this.game.baseX -= 3;
              array[7] -= 3;
            } else if (GameScreen.pendingAction < 8) {
              this.game.baseX += 3;
              array[7] += 3;
            }
            GameScreen.pendingAction++;
            GameScreen.gameAction = 0;
            if (GameScreen.pendingAction >= 8) {
              GameScreen.pendingAction = -1;
            }
          }
          // Two lines one pixel apart join the anchor 40 pixels above the base to the swinging
          // sprite.
          ScrollingTileMap.screenGraphics.setColor(4798510);
          ScrollingTileMap.screenGraphics.drawLine(array[1] - ScrollingTileMap.scrollX - 1, array[2] - ScrollingTileMap.scrollY - 40, array[1] - ScrollingTileMap.scrollX - 1 + array[7], array[2] + Math.abs(array[5]) - ScrollingTileMap.scrollY - 20);
          ScrollingTileMap.screenGraphics.setColor(7691082);
          ScrollingTileMap.screenGraphics.drawLine(array[1] - ScrollingTileMap.scrollX, array[2] - ScrollingTileMap.scrollY - 40, array[1] - ScrollingTileMap.scrollX + array[7], array[2] + Math.abs(array[5]) - ScrollingTileMap.scrollY - 20);
          ScrollingTileMap.drawSprite(array[1] + array[7], array[2] + Math.abs(array[5]), sprite, 2, 0);
          break;
        }
        case 8: {
          int sprite = 97;
          int left = array[1] - ScrollingTileMap.cordData[sprite][0];
          int top = array[2] + array[5];
          int width = ScrollingTileMap.cordData[sprite][0] << 1;
          if (hitTestRect(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
            GameScreen.difficulty = n;
            if (array[6] != 1 && array[6] != 2) {
              array[6] = 2;
            }
            // The message row at elements.length - 5 is shown while the player is near the lift
            // and hidden when the player leaves.
            if (elements[elements.length - 5][5] == 0) {
              GameScreen.cursorX = (short) (elements.length - 5);
              elements[elements.length - 5][5] = 1;
              GameScreen.listOffset = 0;
              GameScreen.scrollCounter = GameScreen.scrollDelay;
            }
            if (hitTestRect(0, 22, 0, 0, left, top, width, 10) == 1) {
              if (array[6] != 1) {
                array[6] = 1;
                int drop = top - (this.game.playerY + this.game.playerHeight + 20);
                if (drop <= 2) {
                  this.game.playerY += drop;
                }
              }
            } else {
              array[6] = 0;
            }
          } else {
            array[6] = 0;
            if (elements[elements.length - 5][5] == 1) {
              elements[elements.length - 5][5] = 0;
              GameScreen.listOffset = 0;
              GameScreen.scrollCounter = GameScreen.scrollDelay;
            }
          }
          // Lift states in slot 3: 1 to 19 count up to 20; 20 raises the lift 4 pixels per frame
          // to -24; 21 waits for the player; 22 lowers it with the player until the offset passes
          // 77; 23 returns it to 0 once the player steps off.
          if (array[3] < 20 && array[3] != 0) {
            array[3]++;
          } else if (array[3] == 20) {
            array[5] -= 4;
            if (array[5] <= -24) {
              array[3] = 21;
              elements[0][3] = 4;
            }
          } else if (array[3] == 21) {
            // With a key held (lastKey not -1), a standing player sends the lift down and lastKey
            // is consumed; with lastKey -1 the lift goes to state 24.
            if (GameScreen.lastKey != -1) {
              if (array[6] == 1) {
                array[3] = 22;
                GameScreen.lastKey = -1;
                GameScreen.activeObject = 8000;
                if (elements[elements.length - 5][5] == 1) {
                  elements[elements.length - 5][5] = 2;
                }
              }
            } else {
              array[3] = 24;
            }
          } else if (array[3] == 22) {
            if (array[6] == 1) {
              array[5] += 4;
              this.game.playerY += 4;
              if (array[5] > 77) {
                array[3] = 23;
              }
            } else if (array[5] > 77) {
              array[3] = 23;
            }
          } else if (array[3] == 23) {
            // Reaching offset 0 again clears elements[0][3] and parks the lift in state 25.
            if (array[6] != 1) {
              array[5] -= 4;
              if (array[5] <= 0) {
                array[5] = 0;
                elements[0][3] = 0;
                array[3] = 25;
              }
            }
          } else if (array[3] == 24) {
            if (array[6] == 1) {
              this.game.playerY += 2;
            }
            if (array[5] != 0) {
              array[5] += 2;
            }
            // In state 24 the offset is first raised by 2 while nonzero and then reset, so a lift
            // at or below 0 returns to rest on that same frame.
            if (array[5] <= 0) {
              array[5] = 0;
              array[3] = 0;
            }
          }
          ScrollingTileMap.drawSprite(array[1], array[2] + array[5], sprite, 2, 0);
          break;
        }
        default:
          break;
        }
        platforms[n] = array;
      }
    }
  }

  /**
   * Runs each level object by type, drawing it and applying its effect on the player, the tile map
   * or other rows. Any exception is printed and ends the pass.
   */
  public void updateElements() {
    try {
      int unusedCount = 0;
      int count = elements.length;
      for (int n1 = 0; n1 < count; n1++) {
        short[] array = elements[n1];
        // Types 2, 3 and 8, and type 13 outside level 6, run even off screen; the others only
        // within one screen before the view and 50 or 20 pixels past it.
        if (elements[n1][1] >= ScrollingTileMap.scrollX - GameScreen.screenWidth && elements[n1][1] <= ScrollingTileMap.scrollX + (GameScreen.screenWidth + 50) && elements[n1][2] >= ScrollingTileMap.scrollY - GameScreen.screenHeight
            && elements[n1][2] <= ScrollingTileMap.scrollY + (GameScreen.screenHeight + 20) || elements[n1][0] == 8 || elements[n1][0] == 2 || elements[n1][0] == 3
            || elements[n1][0] == 13 && this.game.level2 != 6) {
          switch (array[0]) {
          case 2:
            // Type 2 phases in slot 5: 0 idle, 1 send the player to slots 3 and 4, 2 hold for 30
            // frames, 3 return the player to where they stood, 4 done.
            if (array[5] == 0) {
              int color = 65280;
              // Slot 10 counts 0 to 100 and wraps; its bit 2 switches the marker colour every four
              // frames.
              if ((array[10] >> 2 & 1) == 0) {
                color = 16776960;
              }
              if (array[10] < 100) {
                array[10]++;
              } else {
                array[10] = 0;
              }
              ScrollingTileMap.screenGraphics.setColor(color);
              ScrollingTileMap.screenGraphics.setClip(0, 0, 176, 208);
              ScrollingTileMap.screenGraphics.fillRect(array[1] - 2 - ScrollingTileMap.scrollX - 4, array[2] + 18 - ScrollingTileMap.scrollY, 4, 3);
              ScrollingTileMap.screenGraphics.fillRect(array[1] + 6 - ScrollingTileMap.scrollX - 4, array[2] + 18 - ScrollingTileMap.scrollY, 4, 3);
              if (hitTestRect(-8, -24, 16, 24, array[1] - 7, array[2], 16, 24) > 0) {
                if (this.game.level2 == 4 && elements[elements.length - 6][5] == 0) {
                  elements[elements.length - 6][5] = 1;
                  GameScreen.cursorX = (short) (elements.length - 6);
                  GameScreen.listOffset = 0;
                  GameScreen.scrollCounter = GameScreen.scrollDelay;
                }
                // An action key in player state 0 starts state 6, and at its timer value 4 the
                // current player position is saved in slots 6 and 7.
                if ((GameScreen.gameAction == -5 || GameScreen.gameAction == 53 || GameScreen.gameAction == -20) && GameScreen.state == 0) {
                  if (GameScreen.state != 6) {
                    GameScreen.state = 6;
                    GameScreen.stateTimer = 0;
                    GameScreen.animStep = 0;
                    GameScreen.gameAction = 0;
                  }
                  if (this.game.level2 == 4 && elements[elements.length - 6][5] == 1) {
                    GameScreen.listOffset = 0;
                    GameScreen.scrollCounter = GameScreen.scrollDelay;
                    elements[elements.length - 6][5] = 2;
                  }
                }
                if (GameScreen.state == 6 && GameScreen.stateTimer == 4) {
                  array[6] = (short) this.game.playerX;
                  array[7] = (short) this.game.playerY;
                  array[5] = 1;
                  array[10] = 0;
                  GameScreen.state = -3;
                }
                break;
              }
              if (this.game.level2 == 4 && elements[elements.length - 6][5] == 1) {
                GameScreen.listOffset = 0;
                GameScreen.scrollCounter = GameScreen.scrollDelay;
                elements[elements.length - 6][5] = 0;
              }
              break;
            }
            if (array[5] == 1) {
              GameScreen.state = -3;
              array[5] = 2;
              this.game.playerX = array[3];
              this.game.playerY = array[4];
              // Each abrupt player move clears ScrollingTileMap.initialized and calls scrollTo
              // with the new position, the same pair used by every teleport below.
              ScrollingTileMap.initialized = 0;
              this.game.tileMap.scrollTo(this.game.playerX + GameScreen.flashTimer, this.game.playerY - 2);
              // Slots 8 and 9 keep the element's own position while it is moved to the view corner
              // at the destination; phase 3 restores y from slot 9.
              array[8] = array[1];
              array[1] = (short) (array[3] - (GameScreen.screenWidth >> 1));
              array[9] = array[2];
              array[2] = (short) (array[4] - (GameScreen.screenHeight >> 1));
              break;
            }
            if (array[5] == 2) {
              GameScreen.state = -3;
              // Holds the player in state -3 for 30 frames; on frame 10 slot 7 of platforms[1] is
              // cleared if it was 1.
              array[10]++;
              if (array[10] == 10) {
                if (platforms[1][7] == 1) {
                  platforms[1][7] = 0;
                }
              } else if (array[10] == 30) {
                array[5] = 3;
              }
              if (this.game.level2 == 4 && elements[elements.length - 5][5] == 0) {
                GameScreen.cursorX = (short) (elements.length - 5);
                elements[elements.length - 5][5] = 1;
                GameScreen.listOffset = 0;
                GameScreen.scrollCounter = GameScreen.scrollDelay;
              }
              break;
            }
            if (array[5] == 3) {
              platforms[1][6] = 0;
              array[5] = 4;
              this.game.playerX = array[6];
              this.game.playerY = array[7];
              array[1] = -1000;
              array[2] = array[9];
              GameScreen.flashTimer = 0;
              GameScreen.stateTimer = 0;
              GameScreen.animStep = 0;
              GameScreen.state = 0;
              // A stored y of 0 also resets lastKey and activeObject.
              if (array[9] == 0) {
                GameScreen.lastKey = 0;
                GameScreen.activeObject = 0;
              }
              ScrollingTileMap.initialized = 0;
              this.game.tileMap.scrollTo(this.game.playerX + GameScreen.flashTimer, this.game.playerY - 2);
              if (this.game.level2 == 4 && elements[elements.length - 7][5] == 1) {
                elements[elements.length - 7][5] = 2;
              }
              if (this.game.level2 == 4 && elements[elements.length - 5][5] == 1) {
                elements[elements.length - 5][5] = 2;
              }
            }
            break;
          case 3:
            // Slot 6 set to 1 extends the object: six sprites are drawn 200 ms apart, blocking the
            // calling thread about 1.2 seconds. Then, with slot 4 at 9 or more, it grows 2 pixels,
            // otherwise ground tiles are written for seven rows.
            if (array[6] == 1) {
              if (this.game.level2 == 4 && elements[elements.length - 7][5] == 0) {
                GameScreen.cursorX = (short) (elements.length - 7);
                elements[elements.length - 7][5] = 1;
                GameScreen.listOffset = 0;
                GameScreen.scrollCounter = GameScreen.scrollDelay;
              }
              try {
                for (byte i2 = 0; i2 < 6; i2++) {
                  Thread.sleep(200L);
                  ScrollingTileMap.drawSprite(array[1] + 2, array[2] + (i2 + 3) * 8 - 2, 99, 2, 0);
                }
              } catch (Exception ex) {}
              if (9 <= array[4]) {
                ScrollingTileMap.drawSprite(array[1], array[2] + array[5] - 4, 99, 2, 0);
                array[5] += 2;
                array[3]++;
              } else {
                // The top row gets tiles 455, 461 and 457, which snapToGround counts as ground,
                // and the six rows below get 453, 456 and 454.
                for (byte i2 = 0; i2 <= 6; i2++) {
                  if (i2 == 0) {
                    ScrollingTileMap.tileMap[(array[2] + i2 * 8 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 455;
                    ScrollingTileMap.tileMap[(array[2] + i2 * 8 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 461;
                    ScrollingTileMap.tileMap[(array[2] + i2 * 8 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 457;
                  } else {
                    ScrollingTileMap.tileMap[(array[2] + i2 * 8 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 453;
                    ScrollingTileMap.tileMap[(array[2] + i2 * 8 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 456;
                    ScrollingTileMap.tileMap[(array[2] + i2 * 8 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 454;
                  }
                }
              }
              this.game.tileMap.redrawArea(array[1] - 16, array[2] - 8, 24, (array[4] + 1) * 8);
              ScrollingTileMap.initialized = 0;
              this.game.tileMap.scrollTo(this.game.playerX + GameScreen.flashTimer, this.game.playerY - 2);
              elements[0][3] = 4;
              array[6] = 6;
            } else if (array[6] == 2) {
              // Slot 6 set to 2 writes a fixed three-wide, seven-row block back into the map, then
              // retracts the drawn sprites, slot 5 by 2 and slot 3 by 1 each frame, until slot 3
              // >> 2 reaches 0.
              ScrollingTileMap.tileMap[(array[2] + 0 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 326;
              ScrollingTileMap.tileMap[(array[2] + 0 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 327;
              ScrollingTileMap.tileMap[(array[2] + 0 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 330;
              ScrollingTileMap.tileMap[(array[2] + 8 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 387;
              ScrollingTileMap.tileMap[(array[2] + 8 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 390;
              ScrollingTileMap.tileMap[(array[2] + 8 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 391;

              ScrollingTileMap.tileMap[(array[2] + 16 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 288;
              ScrollingTileMap.tileMap[(array[2] + 16 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 289;
              ScrollingTileMap.tileMap[(array[2] + 16 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 288;

              ScrollingTileMap.tileMap[(array[2] + 24 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 289;
              ScrollingTileMap.tileMap[(array[2] + 24 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 288;
              ScrollingTileMap.tileMap[(array[2] + 24 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 289;

              ScrollingTileMap.tileMap[(array[2] + 32 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 295;
              ScrollingTileMap.tileMap[(array[2] + 32 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 258;
              ScrollingTileMap.tileMap[(array[2] + 32 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 295;

              ScrollingTileMap.tileMap[(array[2] + 40 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 258;
              ScrollingTileMap.tileMap[(array[2] + 40 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 295;
              ScrollingTileMap.tileMap[(array[2] + 40 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 258;

              ScrollingTileMap.tileMap[(array[2] + 48 >> 3 << GameScreen.lastKey2) + (array[1] - 8 >> 3)] = 258;
              ScrollingTileMap.tileMap[(array[2] + 48 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 295;
              ScrollingTileMap.tileMap[(array[2] + 48 >> 3 << GameScreen.lastKey2) + (array[1] + 8 >> 3)] = 258;
              this.game.tileMap.redrawArea(array[1] - 16, array[2] - 8, 24, (array[4] + 1) * 8);
              ScrollingTileMap.initialized = 0;
              this.game.tileMap.scrollTo(this.game.playerX + GameScreen.flashTimer, this.game.playerY - 2);
              for (byte i4 = 0; i4 < array[3] >> 2; i4++) {
                ScrollingTileMap.drawSprite(array[1], array[2] + i4 * 8, 99, 2, 0);
              }
              if (array[3] >> 2 > 0) {
                ScrollingTileMap.drawSprite(array[1], array[2] + array[5] - 4, 99, 2, 0);
                array[5] -= 2;
                array[3]--;
              } else {
                array[3] = 0;
                array[5] = 0;
                array[6] = 0;
              }
            }
            // Touching it while lastKey is above 0 sets slot 6 to 3 and takes the key.
            if (playerHitSide(array[1], array[2], 99, 0, 0, 0) > 0 && GameScreen.lastKey > 0) {
              array[6] = 3;
              GameScreen.lastKey = -1;
              GameScreen.activeObject = 8000;
            }
            break;
          case 4:
            // Collecting stores slot 3 in the first empty slotOwners entry; when both are full the
            // value is dropped. The message row at elements.length - 4 is placed over the spot
            // with text index 14 plus slot 3.
            if (playerHitSide(array[1], array[2] + ScrollingTileMap.cordData[array[3] + 101][3], (byte) (array[3] + 101), 0, 0, 0) > 0) {
              if (slotOwners[0] == 0) {
                slotOwners[0] = (byte) array[3];
              } else if (slotOwners[1] == 0) {
                slotOwners[1] = (byte) array[3];
              }
              GameScreen.cursorX = (short) (elements.length - 4);
              GameScreen.listOffset = 0;
              GameScreen.scrollCounter = GameScreen.scrollDelay;
              elements[elements.length - 4][5] = 1;
              elements[elements.length - 4][4] = (short) (14 + array[3]);
              elements[elements.length - 4][1] = (short) (array[1] - elements[elements.length - 4][3] / 2);
              elements[elements.length - 4][2] = array[2];
              array[1] = -1000;
            }
            ScrollingTileMap.drawSprite(array[1], array[2], array[3] + 101, 2, 0);
            break;
          case 5:
            // Slot 3 cycles 0 to 49, and frames 113, 112, 111, 112, 113 show in three-tick bands
            // up to 15, then nothing.
            if (array[3] <= 3) {
              array[4] = 113;
            } else if (array[3] <= 6) {
              array[4] = 112;
            } else if (array[3] <= 9) {
              array[4] = 111;
            } else if (array[3] <= 12) {
              array[4] = 112;
            } else if (array[3] <= 15) {
              array[4] = 113;
            } else {
              array[4] = -1;
            }
            array[3]++;
            // Only ticks 4 to 12 hurt: the player is pushed 6 pixels away and turned to face the
            // object, put in state 22 unless in -6, shown on frame 37, and loses 5 bonusPoints.
            if (array[3] > 3 && array[3] <= 12 && hitTestRect(-8, -4, 16, 24, array[1] - 4, array[2] - 20, 8, 40) == 1) {
              if (array[1] >= this.game.playerX + this.game.baseX) {
                GameScreen.facing = 0;
                this.game.playerX -= 6;
              } else {
                GameScreen.facing = 4;
                this.game.playerX += 6;
              }
              if (GameScreen.state != -6) {
                GameScreen.state = 22;
                GameScreen.stateTimer = 0;
                GameScreen.animStep = 0;
              }
              GameScreen.animFrame2 = 37;
              GameScreen.bonusPoints -= 5;
            }
            if (array[3] >= 50) {
              array[3] = 0;
            }
            if (array[4] > 0) {
              ScrollingTileMap.drawSprite(array[1], array[2], array[4], 2, 0);
            }
            break;
          case 8:
            // Type 8 phases in slot 3: 0 wait for the action key, 1 walk the player into place, 2
            // play the player's sequence, 3 trigger the linked row in slot 11, 4 bring the player
            // back, 5 done.
            if (array[3] == 0) {
              array[4] = 120;
              if (hitTestRect(-8, -4, 16, 24, array[1] - 4, array[2] - 10, 8, 26) == 1) {
                if (elements[elements.length - 3][5] == 0) {
                  GameScreen.cursorX = (short) (elements.length - 3);
                  elements[elements.length - 3][5] = 1;
                }
                if (GameScreen.gameAction == 53 || GameScreen.gameAction == -5 || GameScreen.gameAction == -20) {
                  array[3] = 1;
                  if (elements[elements.length - 3][5] == 1) {
                    GameScreen.cursorX = (short) (elements.length - 3);
                    elements[elements.length - 3][5] = 0;
                    GameScreen.listOffset = 0;
                    GameScreen.scrollCounter = GameScreen.scrollDelay;
                  }
                }
              } else if (elements[elements.length - 3][5] == 1) {
                GameScreen.cursorX = (short) (elements.length - 3);
                elements[elements.length - 3][5] = 0;
                GameScreen.listOffset = 0;
                GameScreen.scrollCounter = GameScreen.scrollDelay;
              }
            } else if (array[3] == 1) {
              // Moves the player 3 pixels per frame toward 10 pixels before the object, in state
              // 24, then starts state 23 once there.
              if (this.game.playerX + this.game.baseX > array[1] - 10) {
                if (GameScreen.facing == 4) {
                  GameScreen.facing = 0;
                }
                if (GameScreen.state == 0) {
                  GameScreen.state = 24;
                  GameScreen.pendingSync = false;
                  GameScreen.stateTimer = 0;
                  GameScreen.animStep = 0;
                }
                this.game.playerX -= 3;
              } else if (GameScreen.state != 23) {
                GameScreen.facing = 0;
                GameScreen.state = 23;
                GameScreen.pendingSync = true;
                GameScreen.stateTimer = 0;
                GameScreen.animStep = 0;
                GameScreen.gameAction = 0;
                array[3] = 2;
              }
            } else if (array[3] == 2) {
              // At timer 11 the sprite changes to 121; timer 14 freezes the player in state -3,
              // and timer 15 does the jump unless the player was hit into state 9.
              if (GameScreen.stateTimer == 11) {
                array[4] = 121;
              }
              if (GameScreen.stateTimer == 14 && GameScreen.state != 9) {
                GameScreen.state = -3;
                GameScreen.stateTimer = 15;
              } else if (GameScreen.stateTimer == 15 && GameScreen.state != 9) {
                // On level 4, when the linked element's slot 6 is 2, a fixed block of tiles is
                // written over its position.
                if (this.game.level2 == 4 && elements[array[11]][6] == 2) {
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 0 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] - 8 >> 3)] = 470;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 0 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] >> 3)] = 471;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 0 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] + 8 >> 3)] = 469;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] - 8 >> 3)] = 418;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] >> 3)] = 419;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] + 8 >> 3)] = 417;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 16 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] - 8 >> 3)] = 128;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 16 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] >> 3)] = 129;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 16 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] + 8 >> 3)] = 128;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 24 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] - 8 >> 3)] = 129;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 24 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] >> 3)] = 161;
                  ScrollingTileMap.tileMap[(elements[array[11]][2] + 24 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] + 8 >> 3)] = 129;
                  for (int n5 = 4; n5 <= 8; n5 += 2) {
                    ScrollingTileMap.tileMap[(elements[array[11]][2] + n5 * 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] - 8 >> 3)] = 131;
                    ScrollingTileMap.tileMap[(elements[array[11]][2] + n5 * 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] >> 3)] = 130;
                    ScrollingTileMap.tileMap[(elements[array[11]][2] + n5 * 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] + 8 >> 3)] = 131;
                    ScrollingTileMap.tileMap[(elements[array[11]][2] + (n5 + 1) * 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] - 8 >> 3)] = 130;
                    ScrollingTileMap.tileMap[(elements[array[11]][2] + (n5 + 1) * 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] >> 3)] = 66;
                    ScrollingTileMap.tileMap[(elements[array[11]][2] + (n5 + 1) * 8 >> 3 << GameScreen.lastKey2) + (elements[array[11]][1] + 8 >> 3)] = 130;
                  }
                }
                GameScreen.state = -3;
                array[3] = 3;
                // Player position goes to slots 7 and 8, element position to 9 and 12, before both
                // move to the destination in slots 5 and 6.
                array[7] = (short) this.game.playerX;
                array[8] = (short) this.game.playerY;
                this.game.playerX = array[5];
                this.game.playerY = array[6];
                ScrollingTileMap.initialized = 0;
                this.game.tileMap.scrollTo(this.game.playerX + GameScreen.flashTimer, this.game.playerY - 2);
                array[9] = array[1];
                array[1] = (short) (array[5] - (GameScreen.screenWidth >> 1));
                array[12] = array[2];
                array[2] = (short) (array[6] - (GameScreen.screenHeight >> 1));
                if (this.game.level2 == 2) {
                  if (platforms[array[11]][3] == 24) {
                    platforms[array[11]][5] = 0;
                    platforms[array[11]][3] = 0;
                  }
                  ScrollingTileMap.drawSprite(platforms[array[11]][1], platforms[array[11]][2] + platforms[array[11]][5], 97, 1, 0);
                }
              }
            } else if (array[3] == 3) {
              // On level 4 the linked element is set to phase 1. Elsewhere the linked effect
              // (level 2) or element is started on the first frame and the phase ends after eleven
              // more.
              if (this.game.level2 == 4) {
                elements[array[11]][6] = 1;
                elements[array[11]][3] = 0;
                elements[array[11]][5] = 0;
                array[3] = 5;
              } else {
                if (array[10] == 0) {
                  if (this.game.level2 == 2) {
                    platforms[array[11]][3] = 1;
                  } else {
                    elements[array[11]][3] = 1;
                    elements[array[11]][4] = 0;
                  }
                }
                if (array[10] > 10) {
                  array[10] = 0;
                  array[3] = 5;
                } else {
                  array[10]++;
                }
              }
            } else if (array[3] == 4) {
              array[10] = 0;
              this.game.playerX = array[7];
              this.game.playerY = array[8];
              ScrollingTileMap.initialized = 0;
              this.game.tileMap.scrollTo(this.game.playerX + GameScreen.flashTimer, this.game.playerY - 2);
              if (elements[elements.length - 2][5] == 0) {
                GameScreen.cursorX = (short) (elements.length - 2);
                elements[elements.length - 2][5] = 1;
              }
              GameScreen.state2 = 0;
              GameScreen.state = 0;
              GameScreen.flashTimer = 0;
              array[1] = array[9];
              array[2] = array[12];
              GameScreen.lastKey = 0;
              GameScreen.activeObject = 0;
              // Slot 13 is handed back as GameScreen.resumeValue.
              GameScreen.resumeValue = array[13];
              array[3] = 5;
            }
            ScrollingTileMap.drawSprite(array[1], array[2], array[4], 2, 0);
            break;
          case 9:
            // Reaching this object ends the level: the best rank is raised to the current level,
            // bonus, ammo and held item are saved, and the round score is added. Levels 1 and 5 go
            // to state2 20, the others to 51.
            if (hitTestRect(-12, -18, 20, 20, array[1], array[2], array[3], array[4]) == 1) {
              this.game.playerX += 2;
              GameScreen.soundPlayer.stopCurrent();
              GameScreen.dyingTimer = 10;
              GameScreen.deathCount = 0;
              GameScreen.endStep = 0;
              if (this.game.bestRank < this.game.level2) {
                this.game.bestRank = this.game.level2;
              }
              GameScreen.savedBonus = GameScreen.bonusValue;
              GameScreen.savedAmmo = GameScreen.ammo;
              GameScreen.savedHeldIndex = GameScreen.heldIndex;
              GameScreen.stateTimer = 0;
              this.game.iconIndex = 0;
              this.game.timeBonus = 0;
              if (this.game.level2 != 1 && this.game.level2 != 5) {
                GameScreen.stateTimer = 0;
                this.game.addRoundScore();
                GameScreen.dataVariant = 1;
                GameScreen.state2 = 51;
                GameScreen.cursor = 0;
                GameScreen.dyingTimer = 10;
                this.game.repaint();
                break;
              }
              GameScreen.stateTimer = 0;
              GameScreen.state2 = 20;
              this.game.transitionStep = 0;
              GameScreen.dataVariant = 2;
              this.game.addRoundScore();
            }
            break;
          case 10:
            if (array[3] == 0) {
              // The probe sits 14 pixels ahead of the player in the facing direction. A slotOwners
              // entry equal to slot 4 is used up and the object opens; otherwise the last message
              // row shows text 18 plus slot 4, and a slot 4 of 0 opens it anyway.
              if (hitTestRect(GameScreen.facing == 0 ? 14 : -14, 0, 5, 30, array[1], array[2], 8, 40) == 1) {
                if (slotOwners[0] == array[4]) {
                  slotOwners[0] = 0;
                  array[3] = 1;
                } else if (slotOwners[1] == array[4]) {
                  slotOwners[1] = 0;
                  array[3] = 1;
                } else {
                  GameScreen.cursorX = (short) (elements.length - 1);
                  // Slot 8 of the message row records which element showed it, so the message
                  // isn't reset again while the same object is touched.
                  if (elements[elements.length - 1][5] == 0 && elements[elements.length - 1][8] != n1) {
                    elements[elements.length - 1][5] = 1;
                    GameScreen.listOffset = 0;
                    GameScreen.scrollCounter = GameScreen.scrollDelay;
                    elements[elements.length - 1][8] = (short) n1;
                  }
                  elements[elements.length - 1][5] = 1;
                  elements[elements.length - 1][4] = (short) (18 + array[4]);
                  if (array[4] == 0) {
                    array[3] = 1;
                    GameScreen.cursorX = -1;
                  }
                }
              } else if (elements[elements.length - 1][5] == 1) {
                GameScreen.listOffset = 0;
                GameScreen.scrollCounter = GameScreen.scrollDelay;
                elements[elements.length - 1][5] = 0;
                elements[elements.length - 1][8] = -1;
              }
            }
            // Opening writes a three-wide, five-row block of tiles shifted 8 pixels to the side
            // away from the player. Slot 4 is overwritten with that shift, so it no longer holds
            // the matching value.
            if (array[3] == 1) {
              int playerX = this.game.playerX + this.game.baseX;
              byte shift = GameScreen.lastKey2;
              int offset = 8;
              array[4] = 8;
              if (playerX > array[1]) {
                offset = -8;
                array[4] = -8;
              }
              ScrollingTileMap.tileMap[(array[2] >> 3 << shift) + (array[1] - 8 + offset >> 3)] = 65;
              ScrollingTileMap.tileMap[(array[2] >> 3 << shift) + (array[1] + offset >> 3)] = 66;
              ScrollingTileMap.tileMap[(array[2] >> 3 << shift) + (array[1] + 8 + offset >> 3)] = 67;
              for (int n5 = 1; n5 <= 3; n5++) {
                ScrollingTileMap.tileMap[(array[2] + n5 * 8 >> 3 << shift) + (array[1] - 8 + offset >> 3)] = 74;
                if (n5 == 2 && offset > 0) {
                  ScrollingTileMap.tileMap[(array[2] + n5 * 8 >> 3 << shift) + (array[1] + 8 + offset >> 3)] = 288;
                }
                ScrollingTileMap.tileMap[(array[2] + n5 * 8 >> 3 << shift) + (array[1] + offset >> 3)] = 238;
                ScrollingTileMap.tileMap[(array[2] + n5 * 8 >> 3 << shift) + (array[1] + 8 + offset >> 3)] = 75;
              }
              ScrollingTileMap.tileMap[(array[2] + 32 >> 3 << shift) + (array[1] - 8 + offset >> 3)] = 32;
              ScrollingTileMap.tileMap[(array[2] + 32 >> 3 << shift) + (array[1] + offset >> 3)] = 33;
              ScrollingTileMap.tileMap[(array[2] + 32 >> 3 << shift) + (array[1] + 8 + offset >> 3)] = 34;
              this.game.tileMap.redrawArea(array[1] - 8 + offset, array[2], 24, 40);
              array[3] = 2;
            }
            break;
          case 13: {
            int sprite = 122;
            // Type 13 phases in slot 3: 0 shows message 28 while near, 1 rises 4 pixels per frame,
            // 2 waits, 4 lowers and restores the map, then back to 0.
            if (array[3] == 0) {
              if (hitTestRect(GameScreen.facing == 0 ? 9 : -9, 0, 0, 30, array[1] - 8, array[2] - 20, 12, 40) == 1) {
                GameScreen.cursorX = (short) (elements.length - 1);
                if (elements[elements.length - 1][5] == 0 && elements[elements.length - 1][8] != n1) {
                  elements[elements.length - 1][8] = (short) n1;
                  elements[elements.length - 1][5] = 1;
                  elements[elements.length - 1][4] = 28;
                }
              } else if (elements[elements.length - 1][5] == 1 && elements[elements.length - 1][8] == n1) {
                elements[elements.length - 1][5] = 0;
                elements[elements.length - 1][8] = -1;
              }
            } else if (array[3] == 1) {
              if (elements[elements.length - 1][5] == 1) {
                elements[elements.length - 1][5] = 0;
              }
              byte height = ScrollingTileMap.cordData[sprite][3];
              if (array[4] < height) {
                // At the first rising step, tile 5 is written into the five cells from 16 above to
                // 16 below the object's column.
                if (array[4] == 0) {
                  for (int n5 = -2; n5 < 3; n5++) {
                    ScrollingTileMap.tileMap[(array[2] + n5 * 8 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 5;
                  }
                  this.game.tileMap.redrawArea(array[1], array[2] - 21, 8, 40);
                }
                array[4] += 4;
              } else {
                // Fully raised at the sprite height plus 2; the element named in slot 7 is set to
                // 4.
                array[4] = (short) (height + 2);
                array[3] = 2;
                elements[array[7]][3] = 4;
              }
            } else if (array[3] == 2) {
              // With no key held and state2 0 the object lowers; a player touching it within 10
              // pixels sends it to phase 6 and takes the key instead.
              if (GameScreen.lastKey == -1 && GameScreen.state2 == 0) {
                array[3] = 4;
              } else if (playerHitSide(array[1], array[2], sprite, 0, 10, 0) > 0) {
                array[3] = 6;
                GameScreen.lastKey = -1;
                GameScreen.activeObject = 8000;
              }
            } else if (array[3] == 4) {
              if (array[4] > 0) {
                array[4] -= 4;
              } else {
                // Tile 363 replaces the five cells once the object is fully down.
                for (int n5 = -2; n5 < 3; n5++) {
                  ScrollingTileMap.tileMap[(array[2] + n5 * 8 >> 3 << GameScreen.lastKey2) + (array[1] >> 3)] = 363;
                }
                array[4] = 0;
                array[3] = 0;
              }
            }
            ScrollingTileMap.drawSprite(array[1], array[2] - array[4], sprite, 2, 0);
            break;
          }
          case 15:
            // While slot 3 is positive a flashing line is drawn; a player touching the vertical
            // strip beside it removes the object, sets answerState 0 and saves the game.
            if (array[3] > 0) {
              if (hitTestRect(-8, -18, 8, 20, array[1] + (GameScreen.facing == 0 ? -10 : 8), (short) (array[2] - 40), 0, 80) == 1) {
                array[3] = 0;
                array[1] = -1000;
                this.game.answerState = 0;
                this.game.saveGame();
              }
              ScrollingTileMap.screenGraphics.setColor(16711680);
              ScrollingTileMap.screenGraphics.drawLine(array[1] - ScrollingTileMap.scrollX + 3 + (flashPhase << flashPhase), array[2] - ScrollingTileMap.scrollY + 4, array[1] - ScrollingTileMap.scrollX + 3 + (flashPhase << flashPhase), array[2] - ScrollingTileMap.scrollY + 12);
              // Slot 3 runs 1 to 4; on 4 the shared flashPhase toggles and the count restarts, so
              // the line shifts every fourth frame.
              if (array[3] > 3) {
                flashPhase ^= 1;
                array[3] = 1;
                break;
              }
              array[3]++;
            }
            break;
          case 16:
            if (this.game.level2 < 6) {
              // While the player is inside the region, cursorX names this row and slot 6 decides
              // whether slot 5 becomes 1 or 2 from the game state. After the player leaves, a 1 is
              // resolved to 0 or 2.
              if (hitTestRect(0, 0, 0, 24, array[1] - 10, array[2], array[3], array[7]) == 1) {
                if (array[5] == 0) {
                  GameScreen.listOffset = 0;
                  GameScreen.scrollCounter = GameScreen.scrollDelay;
                }
                GameScreen.cursorX = (short) n1;
                if (array[6] == 10) {
                  if (GameScreen.bonusValue > 0 && array[6] == 10) {
                    array[5] = 2;
                  } else if (pickups[2][0] < 0 && pickups[3][0] < 0) {
                    array[5] = 1;
                  }
                } else if (array[6] == 11) {
                  if (pickups[6][0] < 0) {
                    array[5] = 2;
                  } else {
                    array[5] = 1;
                  }
                } else if (array[6] == 131) {
                  if (GameScreen.coins > 0) {
                    array[5] = 2;
                  }
                  if (pickups[4][0] < 0 && array[5] != 2) {
                    array[5] = 1;
                  }
                } else if (array[6] == 132) {
                  if (elements[6][1] > 0) {
                    array[5] = 1;
                  } else {
                    array[5] = 2;
                  }
                } else if (array[6] == 89) {
                  if (slotOwners[0] > 0) {
                    array[5] = 1;
                  }
                } else if (array[6] == -1 && GameScreen.bonusValue == 1) {
                  if (array[8] <= 0) {
                    array[5] = 2;
                  } else {
                    array[5] = 1;
                    array[8]--;
                  }
                } else if (array[6] == 35) {
                  if (platforms[1][6] == 1) {
                    array[5] = 1;
                  }
                } else if (array[6] == 4) {
                  if (array[8] > 0) {
                    array[8]--;
                  } else {
                    array[8] = 50;
                    array[5] = 0;
                    array[1] = -1000;
                    array[2] = -1000;
                  }
                } else if (array[6] != 100 && array[6] != 101 && array[6] != 99 && array[6] != -1) {
                  array[5] = 1;
                }
                break;
              }
              if (array[5] == 1) {
                if (GameScreen.bonusValue > 0 && array[6] == 10) {
                  array[5] = 2;
                } else if (array[6] == 1 || array[6] == 10 || array[6] == 132 || array[6] == 11) {
                  array[5] = 0;
                } else if (array[6] == 0 || array[6] == 89 || array[6] == 99 || array[6] == 100) {
                  array[5] = 2;
                } else if (array[6] == -1 && GameScreen.bonusValue == 1) {
                  array[5] = 2;
                } else if (array[6] == 35) {
                  array[5] = 2;
                } else if (GameScreen.coins > 0 && array[6] == 131) {
                  array[5] = 2;
                } else if (array[6] == 4) {
                  array[8] = 50;
                  array[5] = 0;
                  array[1] = -1000;
                  array[2] = -1000;
                }
              }
            }
            break;
          case 90:
          case 91:
            // At rest the item falls 2 pixels per frame while the cell below is open. Picking it
            // up needs player state 3 on frame 29, or state 5.
            if (array[3] == 0) {
              if (this.game.getTile(array[1] - this.game.playerX - this.game.baseX, array[2] - this.game.playerY - this.game.playerHeight + 15) < 320) {
                array[2] += 2;
              }
              int bonus = GameScreen.bonusValue;
              if (playerHitSide(array[1] - 2, array[2] + ScrollingTileMap.cordData[array[0]][3], array[0], 0, 0, 0) > 0
                  && (GameScreen.state == 3 && GameScreen.animFrame2 == 29 || GameScreen.state == 5 && GameScreen.state != -7 && GameScreen.state != -6)) {
                // A held item is dropped first: its row gets the player's feet position, thrown
                // state 1, the current ammo and the facing.
                if (bonus != 0) {
                  // drop the item currently held where the player stands
                  elements[GameScreen.heldIndex][1] = (short) (this.game.playerX + this.game.baseX);
                  elements[GameScreen.heldIndex][2] = (short) (this.game.playerY + this.game.playerHeight);
                  elements[GameScreen.heldIndex][3] = 1;
                  elements[GameScreen.heldIndex][4] = (short) GameScreen.ammo;
                  elements[GameScreen.heldIndex][5] = 0;
                  elements[GameScreen.heldIndex][6] = (short) GameScreen.facing;
                }
                this.game.score += 50;
                itemsCollected++;
                GameScreen.heldIndex = n1;
                GameScreen.ammo = array[4];
                GameScreen.state = -6;
                GameScreen.stateTimer = 0;
                GameScreen.gameAction = 0;
                this.game.attackStep = 0;
                array[1] = -1000;
              }
            } else if (array[3] == 1) {
              int playerX = this.game.playerX + this.game.baseX;
              int playerY = this.game.playerY + this.game.playerHeight;
              // Facing 0 gives direction 1 and facing 4 gives -1.
              int direction = 1 - (array[6] >> 1);
              short tile = this.game.getTile(array[1] - playerX + direction * 8, array[2] - playerY);
              if (tile >= 320 && tile <= 422 && tile != 486) {
                int blockedStep = 0;
              }
              // only the first overlapping thrown item is handled
              for (int other = 0; other < count; other++) {
                // Only other elements of type 90 or more are tested, and the break after the first
                // overlap handles just one of them.
                if (elements[other][0] < 90 || other == n1) {
                  continue;
                }
                int left = array[1] - ScrollingTileMap.cordData[array[0]][0];
                int otherLeft = elements[other][1] - ScrollingTileMap.cordData[elements[other][0]][0];
                byte width = ScrollingTileMap.cordData[array[0]][2];
                byte otherWidth = ScrollingTileMap.cordData[elements[other][0]][2];
                int top = array[2] - ScrollingTileMap.cordData[array[0]][1];
                int otherTop = elements[other][2] - ScrollingTileMap.cordData[elements[other][0]][1];
                byte height = ScrollingTileMap.cordData[array[0]][3];
                byte otherHeight = ScrollingTileMap.cordData[elements[other][0]][3];
                if (left + width < otherLeft || otherLeft + otherWidth < left || top + height < otherTop || otherTop + otherHeight < top) {
                  continue;
                }
                int pushDirection = 1 - (array[6] >> 1);
                tile = this.game.getTile(array[1] - playerX + pushDirection * 12, array[2] - playerY);
                if (tile >= 320 && tile <= 422 || tile >= 457 && tile <= 461 || tile == 455 && tile != 486) {
                  // Against a wall 12 pixels ahead the item is placed on the near side of the
                  // other item and slot 7 marks it stopped; otherwise an unstopped item moves 8
                  // pixels.
                  array[1] = (short) (otherLeft - pushDirection * otherWidth);
                  array[7] = 1;
                } else if (array[7] == 0) {
                  array[1] += pushDirection * 8;
                }
                int handled = 0;
                break;
              }
              // Vertical arc in slot 5: ticks 0 to 3 rise 4 pixels each, then the item falls 4 per
              // frame with the tick held until it lands on ground or the lookup leaves the map.
              if (array[5] <= 3) {
                array[2] -= 4;
                array[5]++;
              } else if (array[5] < 6) {
                try {
                  array[2] += 4;
                  short below = this.game.getTile(array[1] - playerX, array[2] - playerY + ScrollingTileMap.cordData[array[0]][3] + 2);
                  if (below >= 320 && below <= 422 || below >= 457 && below <= 461 || below == 455 && tile != 486) {
                    array[3] = 0;
                    array[7] = 0;
                  }
                } catch (ArrayIndexOutOfBoundsException ex) {
                  // Leaving the map jumps to tick 6, so the item falls three more frames and is
                  // removed at tick 9.
                  array[5] = 6;
                }
              } else if (array[5] < 9) {
                array[2] += 4;
                array[5]++;
              } else if (array[5] >= 9) {
                array[1] = -1000;
              }
            }
            ScrollingTileMap.drawSprite(array[1], array[2], array[0], 2, 0);
            break;
          case 101:
          case 131:
            // Touching needs checkWall((byte) 0) to return 1 and the player outside states -7 and
            // -6. Type 101 is taken only below 80 bonusPoints and starts state -7; type 131 adds a
            // coin, 50 points and a kill count.
            if (playerHitSide(array[1] + (array[0] == 101 ? -2 : 5), array[2] + (array[0] == 101 ? (int) ScrollingTileMap.cordData[array[0]][3] : ScrollingTileMap.cordData[array[0]][3] + 3), array[0], 0, 0, 0) > 0
                && this.game.checkWall((byte) 0) == 1 && GameScreen.state != -7 && GameScreen.state != -6) {
              if (array[0] == 101 && GameScreen.bonusPoints < 80) {
                GameScreen.state = -7;
                GameScreen.stateTimer = 0;
                GameScreen.gameAction = 0;
                GameScreen.animStep = 0;
                array[1] = -1000;
              } else if (array[0] == 131) {
                GameScreen.coins++;
                this.game.score += 50;
                itemsCollected++;
                this.game.attackStep = 0;
                array[1] = -1000;
              }
            }
            ScrollingTileMap.drawSprite(array[1], array[2], array[0], 2, 0);
            break;
          default:
            break;
          }
          elements[n1] = array;
        }
      }
    } catch (Exception ex) {
      System.out.println("Error in drawElements " + ex);
    }
  }

  /**
   * Player rectangle: feet position plus the offsets, with the given size; target rectangle: x, y
   * and its size. Edges use >=, so rectangles that only touch count.
   */
  public int hitTestRect(int offsetX, int offsetY, int width, int height, int x, int y, int targetWidth, int targetHeight) {
    int left = this.game.playerX + this.game.baseX + offsetX;
    int top = this.game.playerY + this.game.playerHeight + offsetY;
    // A 24 by 40 target also has both rectangles outlined on screen.
    if (targetWidth == 24 && targetHeight == 40) {
      ScrollingTileMap.screenGraphics.setColor(16711680);
      ScrollingTileMap.screenGraphics.setClip(0, 0, 176, 208);
      ScrollingTileMap.screenGraphics.drawRect(left - ScrollingTileMap.scrollX, top - ScrollingTileMap.scrollY, width, height);
      ScrollingTileMap.screenGraphics.setColor(255);
      ScrollingTileMap.screenGraphics.drawRect(x - ScrollingTileMap.scrollX, y - ScrollingTileMap.scrollY, targetWidth, targetHeight);
    }
    // With the player rectangle at x 100 width 5 and a target at x 105, 100 + 5 >= 105 holds, so a
    // shared edge returns 1.
    if (left + width >= x && x + targetWidth >= left && top + height >= y && y + targetHeight >= top) {
      return 1;
    }
    return 0;
  }
}
