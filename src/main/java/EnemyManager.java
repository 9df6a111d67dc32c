/*
 * Keeps the current stage's enemies as rows of shorts in one static table and, on each render
 * call, runs every nearby enemy's state machine, settles hits in both directions with the player,
 * draws the enemy and advances the enemy shots. loadLevel fills the table for GameCanvas.stage;
 * render then reads column 3 of each row and hands state 1 to updateChase, state 2 to updateAttack
 * and state 4 to updateKnockedDown, handling patrol, pain, reward and death inline. Every hit test
 * goes through the static collides, which reads the shared offsetX, offsetY and reachBonus, so
 * render sets those for the current row before it tests. Tile probes blockedAhead, wallBehind and
 * floorAhead read the map around a row through tileAt, and lockedIndex marks the single row
 * allowed to fight the player, with 99 meaning none.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The rows and most shared values are static, so every EnemyManager instance reads and writes the
 * same table; only the random source, the lock, hitDivisor and the shot list belong to an
 * instance.
 */
public final class EnemyManager
{
    /**
     * Drives the attack rolls, the cooldown lengths and the random move choices; the constructor
     * builds it without a seed.
     */
    public Random random;
    //Each row: type, x, y, state, attack, x offset, frame, timer, facing, toughness, damage[, extra]
    public static short[][] enemies;
    /**
     * Row index of the enemy engaged with the player, or 99 for none. Only the locked row, or any
     * row while the value is 99, may roll an attack in updateChase, and render drops the lock back
     * to 99 once the locked row idles, patrols or reaches state 5 or above.
     */
    public byte lockedIndex = 0;
    /**
     * side holds 1 when the attacking enemy is left of the player's centre and 2 otherwise.
     * pickupFlag starts at 1 and drops to 0 once the flagged stage 5 enemy finishes its reward
     * step. offsetX is added to the player's x in collides and is recomputed from the player's
     * action for each rendered row. offsetY is 11 while the player and the current row face the
     * same way and shifts the player's box by that much in collides.
     */
    public static byte side, pickupFlag = 1, offsetX = 0, offsetY = 0;
    /**
     * Divides the kill threshold, 100 minus column 9, into the damage one hit adds; each hit path
     * sets it just before use. For toughness 20 the threshold is 80, so a divisor of 8 adds 10.
     */
    public byte hitDivisor = 10;
    /**
     * EnemyShot objects added by updateAttack; render moves and paints each one after the enemy
     * loop and prunes finished ones there.
     */
    public Vector projectiles = new Vector();
    /**
     * Extra horizontal reach added to rangeX inside collides. Only the type 2 logic raises it, to
     * 60; render clears it at the end of each visible row's step, and the hit branches clear it
     * before their own tests.
     */
    public static byte reachBonus = 0;
    /**
     * Makes render enter the hit branch for row grabbedIndex whatever the player's current frame.
     * updateAttack sets it when a type 2 enemy is up close while the player's action is -27, and
     * the hit branches flip it.
     */
    public static boolean grabbed = false;
    /**
     * Row index paired with grabbed; it stays -1 until a grab sets it.
     */
    public static byte grabbedIndex = -1;
    public EnemyManager()
    {
        random = new Random();
    }
    
    /**
     * Replaces the table with the fixed rows of stage 1 to 5; for any other stage the old table
     * stays. Every row starts in state 0 with offset 0; types 0 and 1 start at frame 0, which
     * render lifts to their first walk frame, and type 2 rows start at 83. Code reading column 11
     * of a type 0 row checks the row length first, while type 2 rows are read there without a
     * check, so each type 2 row needs all twelve entries.
     */
    public final void loadLevel()
    {
        if(GameCanvas.stage == 1)
        {
            // In each type 2 row the twelfth column starts at zero or above; updateChase and
            // updateAttack start a type 2 cooldown only while that column is above 0, and render
            // counts it up on every visible frame.
            enemies = new short[][]
            {
                {0, 226, 73, 0, 0, 0, 0, 2, 0, 30, 0},
                {0, 176, 153, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 88, 233, 0, 0, 0, 83, 1, 0, 20, 0, 0x000B},
                {0, 552, 201, 0, 0, 0, 0, 2, 0, 20, 0},
                {0, 720, 65, 0, 0, 0, 0, 2, 0, 30, 0},
                {0, 836, 161, 0, 0, 0, 0, 2, 0, 20, 0},
                {0, 757, 233, 0, 0, 0, 0, 2, 0, 10, 0},
                {2, 926, 233, 0, 0, 0, 83, 1, 0, 20, 0, 0x000B},
            };
        }
        else if(GameCanvas.stage == 2)
        {
            enemies = new short[][]
            {
                {1, 28, 209, 0, 0, 0, 0, 2, 0, 20, 0},
                {0, 28, 65, 0, 0, 0, 0, 2, 0, 40, 0},
                {1, 230, 65, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 160, 145, 0, 0, 0, 83, 1, 0, 20, 0, 0x000B},
                {0, 846, 65, 0, 0, 0, 0, 2, 0, 10, 0},
                {1, 858, 145, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 690, 145, 0, 0, 0, 83, 1, 0, 20, 0, 0x000B},
                {0, 766, 233, 0, 0, 0, 0, 2, 0, 20, 0},
                {1, 611, 233, 0, 0, 0, 0, 2, 0, 20, 0},
            };
        }
        else if(GameCanvas.stage == 3)
        {
            enemies = new short[][]
            {
                {1, 148, 81, 0, 0, 0, 0, 2, 0, 20, 0},
                {0, 175, 233, 0, 0, 0, 0, 2, 0, 10, 0},
                {2, 340, 185, 0, 0, 0, 83, 2, 0, 20, 0, 0},
                {1, 590, 153, 0, 0, 0, 0, 2, 0, 20, 0},
                {0, 646, 233, 0, 0, 0, 0, 2, 0, 30, 0},
                {0, 628, 81, 0, 0, 0, 0, 2, 0, 20, 0},
                {1, 800, 233, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 774, 153, 0, 0, 0, 83, 2, 0, 20, 0, 0},
                {2, 138, 161, 0, 0, 0, 83, 2, 0, 20, 0, 0},
                {1, 562, 81, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 864, 81, 0, 0, 0, 83, 1, 0, 20, 0, 9},
            };
        }
        else if(GameCanvas.stage == 4)
        {
            enemies = new short[][]
            {
                {0, 56, 49, 0, 0, 0, 0, 2, 0, 30, 0},
                {1, 278, 33, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 250, 233, 0, 0, 0, 83, 2, 0, 20, 0, 0x000B},
                {1, 378, 161, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 378, 105, 0, 0, 0, 83, 2, 0, 20, 0, 0x000B},
                {0, 494, 49, 0, 0, 0, 0, 2, 0, 10, 0},
                {0, 472, 233, 0, 0, 0, 0, 2, 0, 40, 0},
                {1, 460, 233, 0, 0, 0, 0, 2, 0, 20, 0},
                {2, 814, 201, 0, 0, 0, 83, 2, 0, 20, 0, 0},
                {0, 752, 65, 0, 0, 0, 0, 2, 0, 30, 0},
                {2, 710, 121, 0, 0, 0, 83, 2, 0, 20, 0, 0},
                {1, 34, 233, 0, 0, 0, 0, 2, 0, 20, 0},
            };
        }
        else if(GameCanvas.stage == 5)
        {
            // The last row, at x 799 with toughness 80 and twelfth column 1, is the flagged enemy
            // that the stage 5 branches single out; its kill threshold is 100 - 80 = 20.
            enemies = new short[][]
            {
                {1, 72, 153, 0, 50, 0, 0, 2, 0, 20, 0},
                {0, 30, 89, 0, 50, 0, 0, 2, 0, 30, 0},
                {1, 480, 97, 0, 50, 0, 0, 2, 0, 20, 0},
                {0, 490, 41, 0, 50, 0, 0, 2, 0, 10, 0},
                {2, 864, 41, 0, 50, 0, 83, 2, 0, 20, 0, 0},
                {0, 638, 97, 0, 50, 0, 0, 2, 0, 30, 0},
                {1, 740, 233, 0, 50, 0, 0, 2, 0, 20, 0},
                {2, 92, 233, 0, 50, 0, 83, 2, 0, 20, 0, 0},
                {2, 33, 33, 0, 50, 0, 83, 2, 0, 20, 0, 0},
                {0, 799, 169, 0, 50, 0, 0, 2, 0, 80, 0, 0x0001}
            };
        }
        // Row 0 starts as the locked enemy; because it begins in state 0, render's lock check
        // turns this into 99 on the first step of any visible row.
        lockedIndex = 0;
    }
    
    /**
     * Picks a horizontal shift for the player's hit box from the player's actionState, positive
     * when facing is 0 and negative otherwise; render calls it for each row just before that row's
     * collides tests.
     */
    private void updateOffset()
    {
        // Example: actionState 10 with facing 4 gives offsetX -12, actionState 18 with facing 0
        // gives 4, and any state not listed gives 0.
        switch(GameCanvas.actionState)
        {
            case -1:
            case 3:
            case 4:
            case 5:
            case 17:
                offsetX = (byte)(GameCanvas.facing == 0 ? 3:-3);
                break;
            case 9:
            case 10:
            case 11:
            case 20:
                offsetX = (byte)(GameCanvas.facing == 0 ? 12:-12);
                break;
            case 12:
            case 13:
            case 14:
            case 19:
                offsetX = (byte)(GameCanvas.facing == 0 ? 12:-12);
                break;
            case 18:
                offsetX = (byte)(GameCanvas.facing == 0 ? 4:-4);
                break;
            default:
                offsetX = 0;
                break;
        }
    }
    
    /**
     * Chase step for state 1. It may widen a type 2 enemy's reach, then, when the player is within
     * 10 by 30 and floorAhead finds nothing in front, rolls whether to attack; otherwise it walks
     * 2 pixels a tick along its facing, turns at walls and edges, and cycles its walk frames.
     */
    public final void updateChase(byte index)
    {
        // With player energy below 5 the whole step is skipped, so the row keeps its state, frame
        // and position this tick.
        if(GameCanvas.energy < 5) return;
        // Player action -5 drops the row to patrol, but the checks below still run and can put it
        // back into state 1 or 2 in the same tick.
        if(GameCanvas.actionState == -5)
            enemies[index][3] = 0;
        // When this enemy is locked and within the wide 70 by 20 reach, it turns toward the
        // player's centre (playerX + screenWidth/2) and stays in chase. The long actionState list
        // excludes the player's hit reactions 21 and 22 and the states 24, 25, -3 to -6, 15, 16.
        if(blockedAhead(index) == 0 && collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)70, (byte)20) == 1 && GameCanvas.actionState != 21 && GameCanvas.actionState != 22 && GameCanvas.actionState != 24 && GameCanvas.actionState != 25 && GameCanvas.actionState != -5 && GameCanvas.actionState != -3 && GameCanvas.actionState != -4 && GameCanvas.actionState != -6 && lockedIndex == index && (GameCanvas.actionState != 15 && GameCanvas.actionState != 16) && GameCanvas.midlet.gameScreen.isSolidAbove((byte)99) == 0)
        {
            // Facing 0 when the enemy is left of the player's centre, 4 otherwise. Example:
            // playerX 20 and screenWidth 240 put the centre at 140, so an enemy at x 150 gets 4.
            enemies[index][8] = (short)(enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2)?0:4);
            enemies[index][3] = 1;
        }
        // Type 2 enemies use reachBonus. Within 15 pixels it drops to 0, so they close in. From 15
        // to 30 pixels it becomes 60, which makes the next collides checks reach 60 pixels
        // further.
        if(enemies[index][0] == 2)
        {
            if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)15, (byte)30) == 1 && GameCanvas.actionState != 21 && GameCanvas.actionState != 22 && GameCanvas.actionState != 24 && GameCanvas.actionState != 25 && GameCanvas.actionState != -5 && GameCanvas.actionState != -3 && GameCanvas.actionState != -4 && GameCanvas.actionState != -6)
                reachBonus = 0;
            else if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)30, (byte)30) == 1 && GameCanvas.actionState != 21 && GameCanvas.actionState != 22 && GameCanvas.actionState != 24 && GameCanvas.actionState != 25 && GameCanvas.actionState != -5 && GameCanvas.actionState != -3 && GameCanvas.actionState != -4 && GameCanvas.actionState != -6)
            {
                // Cooldown seed from 5 to 14, since the remainder before abs lies between -9 and
                // 9.
                byte cool = (byte)(Math.abs(random.nextInt()%10)+5);
                if(enemies[index][11] > 0)
                {
                    // A positive column 11 becomes -(cool+1)*5, from -30 for cool 5 to -75 for
                    // cool 14; render adds 1 per visible frame, so the next reset waits until it
                    // climbs above 0 again. Clearing column 7 sends updateAttack's back-off into
                    // its frame 94 branch.
                    enemies[index][11] = (short)(-1*(cool+1)*5);
                    enemies[index][7] = 0;
                }
                reachBonus = 60;
            }
        }
        // The attack roll needs the player inside a 10 by 30 reach and floorAhead to find no
        // listed tile in the 23 pixels ahead; the player's states 21, 22, 24, 25 and -3 to -6
        // block it.
        if(floorAhead(index) == 0 && collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)10,(byte) 30) == 1 && GameCanvas.actionState != 21 && GameCanvas.actionState != 22 && GameCanvas.actionState != 24 && GameCanvas.actionState != 25 && GameCanvas.actionState != -5 && GameCanvas.actionState != -3 && GameCanvas.actionState != -4 && GameCanvas.actionState != -6)
        {
            if(GameCanvas.energy < 5) return;
            // Only the locked row, or any row while nothing is locked, rolls; it then takes the
            // lock, so the other rows hold back.
            if(lockedIndex == 99 || lockedIndex == index)
            {
                // Rolls r from 0 to stage*10 - 1. r of 1 or 2 becomes -1, r below stage becomes 1,
                // r from stage+1 to 2*stage becomes 2, and anything else keeps its value and means
                // no attack. Example on stage 3: r is 0 to 29 and only 0, 4, 5 and 6 give an
                // attack, 4 rolls in 30.
                enemies[index][4] = (short)Math.abs(random.nextInt()%(GameCanvas.stage*10));
                if(enemies[index][4] == 1 || enemies[index][4] == 2)
                    enemies[index][4] = -1;
                if(enemies[index][4] >= 0 && enemies[index][4] < GameCanvas.stage)
                    enemies[index][4] = 1;
                if(enemies[index][4] >= GameCanvas.stage + 1 && enemies[index][4] <= GameCanvas.stage*2)
                    enemies[index][4] = 2;
                // The flagged stage 5 enemy replaces that roll with a coin flip: 1 attacks with
                // attack 1, 0 keeps chasing.
                if(GameCanvas.stage == 5 && enemies[index][0] == 0 && enemies[index].length == 12 && enemies[index][11] == 1)
                    enemies[index][4] = (short)((Math.abs(random.nextInt()&1)==1)?1:0);
                // Attack 1 or 2 moves the row to state 2 with a wind-up frame by type: type 0 uses
                // 59 for attack 1 and 60 for attack 2, type 1 uses 79 and type 2 uses 92. Without
                // an attack, type 0 toggles 50 and 51, type 1 sits at 74 and type 2 toggles 88 and
                // 89.
                enemies[index][3] = (enemies[index][4] == 1 || enemies[index][4] == 2)?(short)2:1;
                if(enemies[index][3] == 2)
                {
                    if(enemies[index][0] == 0)
                        enemies[index][6] = (enemies[index][4] == 1)?(short)59:60;
                    else if(enemies[index][0] == 1)
                        enemies[index][6] = 79;
                    else
                        enemies[index][6] = 92;
                }
                else
                {
                    if(enemies[index][0] == 0)
                        enemies[index][6] = (enemies[index][6]==50)?(short)51:50;
                    else if(enemies[index][0] == 1)
                        enemies[index][6] = 74;
                    else
                        enemies[index][6] = (enemies[index][6]==88)?(short)89:88;
                }
                // The lock is taken whether or not the roll gave an attack, so this row keeps the
                // right to roll on later ticks.
                lockedIndex = index;
            }
            else
            {
                // Another row holds the lock: this one falls back to patrol and faces opposite to
                // the locked row's facing.
                enemies[index][3] = 0;
                if(lockedIndex != 99)
                    enemies[index][8] = (short)((enemies[lockedIndex][8]==0)?4:0);
                else
                    return;
            }
        }
        else
        {
            // Out of attack reach. A row that is not locked and finds a wall or edge ahead turns
            // toward the player's centre.
            if(blockedAhead(index) == 1 && lockedIndex != index)
                enemies[index][8] = (short)(enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2)?0:4);
            // With the way open and the player not within 8 pixels, the row walks 2 pixels along
            // its facing. When the player's action is -1, or -3 while this row is locked, it stops
            // walking, stays in chase, copies the player's facing once animFrame passes 6 and
            // releases the lock.
            if(blockedAhead(index) == 0 && collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)8, (byte)30) != 1)
            {
                if(GameCanvas.actionState != -1 && (GameCanvas.actionState != -3 || lockedIndex != index))
                    enemies[index][5]+=(enemies[index][8]==0)?2:-2;
                else
                {
                    enemies[index][3] = 1;
                    if(GameCanvas.animFrame > 6)
                        enemies[index][8] = GameCanvas.facing;
                    lockedIndex = 99;
                }
            }
            else
            {
                // Blocked ahead or within 8 pixels: a blocked row turns round, and a blocked
                // locked row also steps 2 pixels in the new direction in the same tick.
                if(blockedAhead(index) == 1 && lockedIndex != index)
                    enemies[index][8] = (short)((enemies[index][8]==0)?4:0);
                if(blockedAhead(index) == 1 && lockedIndex == index)
                {
                    enemies[index][8] = (short)((enemies[index][8]==0)?4:0);
                    enemies[index][5]+=(enemies[index][8]==0)?2:-2;
                }
            }
            // Advances the walk cycle and wraps it: type 0 runs 51 to 54, type 1 75 to 78, type 2
            // 84 to 87. Example: type 1 at 78 goes to 79 and wraps to 75.
            enemies[index][6]++;
            if(enemies[index][0] == 0 && enemies[index][6] > 54)
                enemies[index][6] = 51;
            else if(enemies[index][0] == 1 && enemies[index][6] > 78)
                enemies[index][6] = 75;
            else if(enemies[index][0] == 2 && enemies[index][6] > 87)
                enemies[index][6] = 84;
        }
    }
    
    /**
     * Attack step for state 2. The frame counts up from the wind-up frame set by the roll; when it
     * passes the type's last attack frame the 10 by 30 reach is tested and, unless the player's
     * action is 26, the player is put into state 21 or 22, loses energy and restarts its
     * animation. The row then returns to chase on a walk frame. Type 2 instead mixes close moves,
     * a backing walk and shots.
     */
    public final void updateAttack(byte index)
    {
        // Same energy guard as in updateChase.
        if(GameCanvas.energy < 5) return;
        // Player action -27 or -28 sets attack 100 and state 1; no branch below accepts attack
        // 100, so only the facing flip that follows can still run this tick.
        if(GameCanvas.actionState == -27 || GameCanvas.actionState == -28)
        {
            enemies[index][4] = 100;
            enemies[index][3] = 1;
        }
        // A type 0 attacker facing the same way as the player turns the player round, on every
        // tick of the attack.
        if(enemies[index][0] == 0 && enemies[index][8] == GameCanvas.facing)
            GameCanvas.facing = (byte)((GameCanvas.facing == 0)?4:0);
        // Example: attack 1 starts at 59, shows 60, and resolves on the next tick at 61. An attack
        // 1 row set to 61 by render or updateKnockedDown resolves on its first tick here, at 62.
        if(enemies[index][4] == 1 && enemies[index][0] == 0)
        {
            enemies[index][8] = (short)(enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2)?0:4);
            enemies[index][6]++;
            if(enemies[index][6] > 60)
            {
                if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)10, (byte)30) == 1)
                {
                    // setSide turns the player to face this enemy before the hit lands.
                    side = (enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))?(byte)1:2;
                    setSide(side);
                    // rand runs 0 to 10: 0 to 5 give state 22 and 6 to 10 give 21, 6 chances in 11
                    // against 5.
                    byte rand = (byte)Math.abs(random.nextInt()%11);
                    // While the player's action is 26 the hit changes nothing: no new state and no
                    // energy loss.
                    if(GameCanvas.actionState != 26)
                    {
                        if(rand <= 5)
                            GameCanvas.actionState = 22;
                        else
                            GameCanvas.actionState = 21;
                        GameCanvas.energy-=5;
                        GameCanvas.animFrame = 0;
                        GameCanvas.animIndex = 0;
                        // Only this branch clears knockbackTicks.
                        GameCanvas.knockbackTicks = 0;
                    }
                }
                else if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)10, (byte)30) == 1 && GameCanvas.facing == enemies[index][8])
                {
                    side = (enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))?(byte)1:2;
                    setSide(side);
                    byte rand = (byte)Math.abs(random.nextInt()%11);
                    if(GameCanvas.actionState != 26)
                    {
                        if(rand <= 5)
                            GameCanvas.actionState = 22;
                        else
                            GameCanvas.actionState = 21;
                        GameCanvas.energy-=10;
                        GameCanvas.animFrame = 0;
                        GameCanvas.animIndex = 0;
                    }
                }
                // Hit or miss, the row goes back to chase at frame 60.
                enemies[index][6] = 60;
                enemies[index][3] = 1;
            }
        }
        else if(enemies[index][4] == 2 && enemies[index][0] == 0)
        {
            enemies[index][8] = (short)(enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2)?0:4);
            enemies[index][6]++;
            if(enemies[index][6] > 63)
            {
                if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)10, (byte)30) == 1)
                {
                    side = (enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))?(byte)1:2;
                    setSide(side);
                    byte rand = (byte)Math.abs(random.nextInt()%11);
                    if(GameCanvas.actionState != 26)
                    {
                        if(rand <= 5)
                            GameCanvas.actionState = 22;
                        else
                            GameCanvas.actionState = 21;
                        GameCanvas.energy-=5;
                        GameCanvas.animFrame = 0;
                        GameCanvas.animIndex = 0;
                    }
                }
                enemies[index][6] = 51;
                enemies[index][3] = 1;
            }
        }
        else if(enemies[index][0] == 1 && (enemies[index][4] == 1 || enemies[index][4] == 2))
        {
            enemies[index][8] = (short)(enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2)?0:4);
            enemies[index][6]++;
            if(enemies[index][6] > 80)
            {
                if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)10, (byte)30) == 1)
                {
                    side = (enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))?(byte)1:2;
                    setSide(side);
                    byte rand = (byte)Math.abs(random.nextInt()%11);
                    if(GameCanvas.actionState != 26)
                    {
                        if(rand <= 5)
                            GameCanvas.actionState = 21;
                        else
                            GameCanvas.actionState = 22;
                        GameCanvas.animFrame = 0;
                        GameCanvas.animIndex = 0;
                        GameCanvas.energy-=5;
                    }
                }
                enemies[index][6] = 74;
                enemies[index][3] = 1;
            }
        }
        else if(enemies[index][0] == 2 && (enemies[index][4] == 1 || enemies[index][4] == 2))
        {
            // Type 2 attack. Up close (8 pixels) it rolls a move. Otherwise it backs off with
            // reachBonus 60 and counts column 7 down toward a projectile.
            reachBonus = 0;
            // Close move check at 8 pixels, blocked for the same player states as in updateChase.
            if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)8, (byte)30) == 1 && GameCanvas.actionState != 21 && GameCanvas.actionState != 22 && GameCanvas.actionState != 24 && GameCanvas.actionState != 25 && GameCanvas.actionState != -5 && GameCanvas.actionState != -3 && GameCanvas.actionState != -4 && GameCanvas.actionState != -6)
            {
                if(GameCanvas.actionState == -27)
                {
                    grabbed = true;
                    grabbedIndex = index;
                }
                reachBonus = 0;
                // rand2 runs 0 to 10. 6 picks frame 95 and 7 to 10 pick frame 92, both putting the
                // player in state 22 without energy loss here; 0 to 5 go idle at state -1. A row
                // already at 92 is forced to 8 and so stays on 92.
                int rand2 = Math.abs(random.nextInt()%11);
                if(enemies[index][6] == 92)
                    rand2 = 8;
                if(rand2 > 5)
                {
                    if(rand2 < 7)
                    {
                        enemies[index][6] = 95;
                        GameCanvas.actionState = 22;
                    }
                    else
                    {
                        enemies[index][6] = 92;
                        GameCanvas.actionState = 22;
                    }
                }
                else
                {
                    enemies[index][3] = -1;
                    enemies[index][6] = (enemies[index][6] == 88)?(short)89:88;
                }
            }
            else
            {
                // Outside 8 pixels the row starts the same cooldown as in updateChase and sets
                // reachBonus 60 to back off.
                byte cool = (byte)(Math.abs(random.nextInt()%10)+5);
                if(enemies[index][11] > 0)
                {
                    enemies[index][11] = (short)(-1*(cool+1)*5);
                    enemies[index][7] = 0;
                }
                reachBonus = 60;
            }
            // Set when a backing step has already changed the frame, so the increment further down
            // skips this tick.
            boolean moved = false;
            // Backing off moves 4 pixels against the facing while no wall or drop is behind
            // (wallBehind 0). It loops frames 87 down to 85, unless frame 95 is already showing.
            if(reachBonus > 0)//walk back
            {
                if(enemies[index][7] != 0 && enemies[index][7] != -1)
                {
                    if(enemies[index][6] != 95)
                    {
                        if(wallBehind(index) == 0)
                        {
                            moved = true;
                            // Example: the frames go 87, 86, 85, 84, then back to 87, with one 4
                            // pixel step each tick.
                            if(enemies[index][6] > 84 && enemies[index][6] <= 87)
                                enemies[index][6]--;
                            else
                                enemies[index][6] = 87;
                            // Moves against the facing: facing 0 subtracts 4.
                            enemies[index][5]+=(enemies[index][8]==0)?-4:4;
                        }
                        else
                            enemies[index][6] = (enemies[index][6] == 88)?(short)89:88;
                    }
                }
                else
                {
                    // When column 7 is 0 or -1, the enemy shows frame 94 and counts column 7 down.
                    // At -2 it goes idle (state -1). An EnemyShot is spawned at its position and
                    // facing on each tick that frame 95 is showing.
                    if(enemies[index][6] != 95)
                        enemies[index][6] = 94;
                    // Example from column 7 at 0: this tick shows 94, column 7 becomes -1 and the
                    // increment below makes the frame 95; on the next tick the shot spawns, column
                    // 7 reaches -2 and the row goes idle.
                    enemies[index][7]--;
                    if(enemies[index][7] == -2)
                        enemies[index][3] = -1;
                    //add projectile
                    if(enemies[index][6] == 95)
                        projectiles.addElement(new EnemyShot(enemies[index][1] + enemies[index][5], enemies[index][2], enemies[index][8]));
                }
            }
            // Re-aims at the player's centre after any backing step.
            enemies[index][8] = (short)(enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2)?0:4);
            if(enemies[index][6] != 88 && enemies[index][6] != 89 && !moved)
                enemies[index][6]++;
            // Type 2 moves resolve when the frame passes 96 or lands on 93; the 92 move lands on
            // 93 one tick later. The hit costs 5 energy and gives state 22 for attack 1 and 21
            // otherwise; the row then returns to chase at frame 84.
            if(enemies[index][6] > 96 || enemies[index][6] == 93)
            {
                if(collides((short)(enemies[index][1] + enemies[index][5]), enemies[index][2], (byte)10, (byte)30) == 1)
                {
                    side = (enemies[index][1] + enemies[index][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))?(byte)1:2;
                    if(GameCanvas.actionState != 26)
                    {
                        GameCanvas.energy-=5;
                        if(enemies[index][4] == 1)
                            GameCanvas.actionState = 22;
                        else
                            GameCanvas.actionState = 21;
                        GameCanvas.animFrame = 0;
                        GameCanvas.animIndex = 0;
                    }
                }
                enemies[index][6] = 84;
                enemies[index][3] = 1;
            }
        }
    }
    
    /**
     * Knockdown step for state 4. It advances the pain frame, holding it first while a negative
     * column 7 counts up, slides the row back 8 pixels a tick when nothing is behind it, and lets
     * an unbeaten row pinned against a wall counterattack. Once the frame passes the type's last
     * pain frame the row dies if its damage has reached 100 minus its toughness, and otherwise it
     * resumes chase.
     */
    public final void updateKnockedDown(byte index)
    {
        // For types 0 and 2 a negative column 7 is a hold: from -4 it counts -3, -2, -1, 0, 1 over
        // five ticks with the frame frozen, and the frame advances on each tick after that.
        if((enemies[index][0] == 0 || enemies[index][0] == 2) && enemies[index][7] > 0)
            enemies[index][6]++;
        else
        {
            if(enemies[index][0] == 0 || enemies[index][0] == 2)
                enemies[index][7]++;
            else if(enemies[index][7] >= 0)
                enemies[index][6]++;
        }
        // wallBehind looks behind the facing. A result of 0 means there is room to be pushed back 8
        // pixels per tick once the pain frame passes the type's start. On stage 5 a trigger sprite
        // next to the enemy also counts as a wall.
        byte face = wallBehind(index);
        if(face == 0 && GameCanvas.stage == 5)
            face = (byte)(faceTrigger(index)?1:0);
        if(enemies[index][0] == 0 && face == 0 && enemies[index][6] >= 56 || enemies[index][0] == 1 && face == 0 && enemies[index][6] > 81 || enemies[index][0] == 2 && face == 0 && enemies[index][6] > 90)
        {
            enemies[index][5]+=(enemies[index][8]==0)?-8:8;
        }
        else if(face == 1)
        {
            if(enemies[index][10] < 100-enemies[index][9])
            {
                enemies[index][4] = (short)Math.abs(random.nextInt()%11);
                if(enemies[index][4] >= 0 && enemies[index][4] <= 5)
                    enemies[index][4] = 1;
                if(enemies[index][4] >= 6 && enemies[index][4] <= 10)
                    enemies[index][4] = 2;
                enemies[index][3] = 2;//Attack mode
                if(GameCanvas.facing == 4)
                    enemies[index][8] = 0;
                else
                    enemies[index][8] = 4;
                //Update animation index
                enemies[index][6] = (enemies[index][0] == 0)?(short)61:(short)79;
                if(enemies[index][0] == 2)
                {
                    // Type 2 picks frame 94 for rand 0 to 4 and 91 otherwise, 5 chances in 11
                    // against 6.
                    byte rand = (byte)Math.abs(random.nextInt()%11);
                    if(rand < 5)
                        enemies[index][6] = 94;
                    else
                        enemies[index][6] = 91;
                }
                if(enemies[index][0] == 2)
                    enemies[index][5]-=(enemies[index][8] == 0)?-4:4;
                else //set back
                    enemies[index][5]-=(enemies[index][8] == 0)?-2:2;
            }
        }
        if(GameCanvas.stage == 5)
        {
            if(enemies[index][0] == 0 && enemies[index].length == 12 && enemies[index][11] == 1)
            {
                if(GameCanvas.attackType != 0)
                {
                    if((GameCanvas.attackType == 1 || GameCanvas.attackType == 2))
                    {
                        // While the player holds attack type 1 or 2, each tick in this state costs
                        // one ammo once the flagged stage 5 enemy has at least half its threshold
                        // in damage: 10 of 20. At 0 ammo the attack type and weaponLines are
                        // cleared.
                        if(enemies[index][10] >= (100-enemies[index][9])/2)
                        {
                            GameCanvas.ammo--;
                            if(GameCanvas.ammo <= 0)
                            {
                                GameCanvas.attackType = 0;
                                GameCanvas.weaponLines = null;
                            }
                        }
                    }
                }
            }
        }
        //Do pain & frame fix
        if(enemies[index][0] == 0 && enemies[index][6] > 57)
        {
            // Damage at or above 100 minus toughness starts the death run at frame 57, with damage
            // cleared so state 5 can reuse column 10 as its counter. Example: toughness 30 needs
            // 70, so damage 72 dies and damage 60 returns to chase at 51.
            if(enemies[index][10] >= 100-enemies[index][9])
            {
                enemies[index][6] = 57;
                enemies[index][10] = 0;
                enemies[index][3] = 5;//die sequence
            }
            else
            {
                enemies[index][6] = 51;
                enemies[index][3] = 1;//return to attk
            }
        }
        else if(enemies[index][0] == 1 && enemies[index][6] > 82)
        {
            // Type 1 pain ends after frame 82, with death from 82 or chase from 74.
            if(enemies[index][10] >= 100-enemies[index][9])
            {
                enemies[index][6] = 82;
                enemies[index][10] = 0;
                enemies[index][3] = 5;//die sequence
            }
            else
            {
                enemies[index][6] = 74;
                enemies[index][3] = 1;
            }
        }
        else if(enemies[index][0] == 2 && enemies[index][6] > 93)
        {
            // Type 2 pain ends after frame 93, with death from 93 or chase from 84.
            if(enemies[index][10] >= 100-enemies[index][9])
            {
                enemies[index][6] = 93;
                enemies[index][10] = 0;
                enemies[index][3] = 5;//die sequence
            }
            else
            {
                enemies[index][6] = 84;
                enemies[index][3] = 1;
            }
        }
        // Any frame of 92 or more leaves this step as 93; the checks above have already run, so
        // this only sets where the next step starts.
        if(enemies[index][6] >= 92)
            enemies[index][6] = 93;
    }
    
	/**
	 * Runs each nearby row's update and draws it, then the shots. It is synchronized on this
	 * manager, so two threads cannot run it at once. Any exception inside ends the whole call at
	 * the catch, skipping the remaining rows and all shots for this frame.
	 */
	synchronized public final void render(Graphics g)
	{
            try
            {
                for(byte i = 0; i < enemies.length; i++)
                {
                    // Only rows from one screen width left of the view to one and a half widths
                    // right of it are updated or drawn; rows outside freeze where they are.
                    // Example: screenWidth 240 and viewX 300 accept x from 60 to 659.
                    if(enemies[i][1] + enemies[i][5] >= GameCanvas.tileMap.viewX - GameCanvas.screenWidth && enemies[i][1] + enemies[i][5] < GameCanvas.tileMap.viewX + GameCanvas.screenWidth + (GameCanvas.screenWidth>>1))
                    {
                        // Vertical window from half a screen above viewY to 130 pixels below it.
                        if(enemies[i][2] >= GameCanvas.tileMap.viewY - (GameCanvas.screenHeight>>1) && enemies[i][2] < GameCanvas.tileMap.viewY + 130)
                        {
                            // offsetX is reset and recomputed per row so collides sees the
                            // player's current action.
                            offsetX = 0;
                            updateOffset();
                            // Rows of any type other than 0 to 2 are skipped entirely.
                            if(enemies[i][0] == 0 || enemies[i][0] == 1 || enemies[i][0] == 2)
                            {
                                // Column 11 of a type 2 row counts up by one each visible frame.
                                // updateChase and updateAttack reset it to a negative value only
                                // while it is positive.
                                if(enemies[i][0] == 2)
                                    ++enemies[i][11];
                                // With player and enemy facing the same way, collides shifts the
                                // player's box by 11 pixels: left when facing is 0, right
                                // otherwise.
                                offsetY = 0;
                                if(GameCanvas.facing == enemies[i][8])
                                    offsetY = 11;
                                // Player actions -4 and -6 drop a chasing row to patrol.
                                if(enemies[i][3] == 1 && (GameCanvas.actionState == -4 || GameCanvas.actionState == -6))
                                    enemies[i][3] = 0;
                                // Idle rows reset to a walk frame; for type 2 the toggle always
                                // lands on 88, because the line before has just set 74.
                                if(enemies[i][3] == -1)
                                {
                                    enemies[i][6] = (enemies[i][0] == 0)?(short)51:(short)74;
                                    if(enemies[i][0] == 2)
                                        enemies[i][6] = (enemies[i][6] == 88)?(short)89:88;
                                }
                                else if(enemies[i][3] == 0)
                                {
                                    // Patrol: a row that is blocked ahead, or sits within 10
                                    // pixels of a same-facing neighbour on its floor, turns round
                                    // by taking 4 minus its facing.
                                    if(blockedAhead(i) == 1 || overlapsOther(i) == 1)
                                        enemies[i][8] = (short)(4 - enemies[i][8]);
                                    else
                                    {
                                        // Otherwise it walks 2 pixels. For type 0 the tick that
                                        // wraps the frame to 51 adds 4 more, so one cycle of 51 to
                                        // 54 covers 2+2+2+6 = 12 pixels.
                                        enemies[i][5]+=(enemies[i][8]==0)?2:-2;
                                        enemies[i][6]++;
                                        if(enemies[i][0] == 0 && enemies[i][6] > 54)
                                            enemies[i][6] = 51;
                                        if(enemies[i][6] == 51)
                                            enemies[i][5]+=(enemies[i][8]==0)?4:-4;
                                        else if(enemies[i][0] == 1 && enemies[i][6] > 78)
                                            enemies[i][6] = 75;
                                        else if(enemies[i][0] == 2 && enemies[i][6] > 87)
                                            enemies[i][6] = 84;
                                    }
                                }
                                else if(enemies[i][3] == 1)//Attack mode
                                    updateChase(i);
                                else if(enemies[i][3] == 2)
                                {
                                    updateAttack(i);
                                    // Type 2 attacks play no attack effect here. Otherwise a
                                    // pending hitSoundPending is cleared and plays the effect once.
                                    if((GameCanvas.actionState == 21 || GameCanvas.actionState == 22) && GameCanvas.soundOn == 1 && enemies[i][0] != 2)
                                        GameCanvas.midlet.gameScreen.soundPlayer.playKick3();
                                    else if(GameCanvas.hitSoundPending == 1)
                                    {
                                        GameCanvas.hitSoundPending = 0;
                                        GameCanvas.midlet.gameScreen.soundPlayer.playKick3();
                                    }
                                }
                                else if(enemies[i][3] == 3)//hit reaction
                                {
                                    if(GameCanvas.actionState != -27 && GameCanvas.soundOn == 1)
                                        GameCanvas.midlet.gameScreen.soundPlayer.playEhit();
                                    // A locked row goes down when bit value 2 of its damage is
                                    // clear, for example damage 8 but not 10, or when it is
                                    // beaten. The continue skips the rest of the step, so the row
                                    // is not drawn this frame.
                                    if((enemies[i][10] & 0x0002) == 0 && lockedIndex == i)
                                    {
                                        enemies[i][3] = 4;
                                        continue;
                                    }
                                    else if(enemies[i][10] >= 100-enemies[i][9] && lockedIndex == i)
                                    {
                                        enemies[i][3] = 4;//Stand up
                                        continue;
                                    }
                                    else
                                    {
                                        // Otherwise it steps 2 pixels back if nothing is behind it
                                        // and returns to chase on its type's first walk frame.
                                        if(wallBehind(i) == 0)
                                            enemies[i][5]+=(enemies[i][8]==0)?-2:2;
                                        if(enemies[i][0] == 0)
                                        {
                                            enemies[i][6] = 51;
                                            enemies[i][3] = 1;
                                        }
                                        else if(enemies[i][0] == 1)
                                        {
                                            enemies[i][6] = 74;
                                            enemies[i][3] = 1;
                                        }
                                        else if(enemies[i][0] == 2)
                                        {
                                            enemies[i][6] = 84;
                                            enemies[i][3] = 1;
                                        }
                                    }
                                }
                                else if(enemies[i][3] == 4)//stand up from die state
                                    updateKnockedDown(i);
                                else if(enemies[i][3] == 5)//reward
                                {
                                    enemies[i][10]++;
                                    if(enemies[i][10] > 2)
                                    {
                                        if(GameCanvas.attackType == 1 || GameCanvas.attackType == 2)
                                        {
                                            GameCanvas.ammo--;
                                            GameCanvas.score+=150;
                                            if(GameCanvas.ammo == 0)
                                            {
                                                GameCanvas.attackType = 0;
                                                GameCanvas.weaponLines = null;
                                            }
                                        }
                                        enemies[i][3] = 6;
                                        GameCanvas.score+=100;
                                        enemies[i][10] = 0;
                                        // After its reward the flagged stage 5 row loses its flag
                                        // and pickupFlag drops to 0.
                                        if(enemies[i][0] == 0 && enemies[i].length == 12 && enemies[i][11] == 1)
                                        {
                                            enemies[i][11] = 0;
                                            pickupFlag = 0;
                                        }
                                    }
                                }
                                else if(enemies[i][3] == 6)//enemy died
                                {
                                    enemies[i][10]++;
                                    // Dying blinks for 17 ticks (drawn on even counts only). The
                                    // enemy then moves to x = -900 and state 7, which
                                    // overlapsOther skips, and enemiesKilled counts it once.
                                    if(enemies[i][10] > 16)
                                    {
                                        GameCanvas.enemiesKilled++;
                                        enemies[i][3] = 7;
                                        enemies[i][10] = 0;
                                        enemies[i][1] = -900;
                                    }
                                }
                                if(enemies[i][3] != 4)
                                {
                                    // A patrolling row whose y equals playerY + 54, the y collides
                                    // uses for the player, and that faces the same way as the
                                    // player starts chasing. It keeps its facing only when that
                                    // facing is 0 and the player's centre lies from column 1 to 16
                                    // pixels past it, e.g. 200 to 216 for x 200; otherwise it
                                    // turns opposite the player's facing.
                                    if(enemies[i][2] == GameCanvas.playerY + 54 && enemies[i][3] == 0 && enemies[i][8] == GameCanvas.facing && (GameCanvas.actionState != -6 && GameCanvas.actionState != 15))
                                    {
                                        byte range = (byte)(((GameCanvas.facing==0)?16:-16));
                                        enemies[i][3] = 1;
                                        if(GameCanvas.screenWidth/2 + GameCanvas.playerX < enemies[i][1] || GameCanvas.screenWidth/2 + GameCanvas.playerX > enemies[i][1] + range)
                                        {
                                            enemies[i][8] = (short)((GameCanvas.facing == 0)?4:0);
                                        }
                                    }
                                    else if(enemies[i][2] != GameCanvas.playerY + 54 && GameCanvas.actionState == 0 && enemies[i][3] < 5)
                                        enemies[i][3] = 0;
                                }
                                //check if slash connects with enemy location
                                if((GameCanvas.actionState == -9 && GameCanvas.animFrame > 3) || (GameCanvas.actionState == -28 || GameCanvas.actionState == -27 || ((GameCanvas.actionState == 9 || GameCanvas.actionState == 10 || GameCanvas.actionState == 11) && GameCanvas.spriteFrame == 23) || ((GameCanvas.actionState == 10 || GameCanvas.actionState == 11) && GameCanvas.spriteFrame == 19) || ((GameCanvas.actionState == 12 || GameCanvas.actionState == 13 || GameCanvas.actionState == 14) && GameCanvas.spriteFrame == 19) || ((GameCanvas.actionState == 13 || GameCanvas.actionState == 14) && GameCanvas.spriteFrame == 21) || ((GameCanvas.actionState == -1 || GameCanvas.actionState == -2) && (GameCanvas.spriteFrame == 13 || GameCanvas.spriteFrame == 14)) || (GameCanvas.actionState == 24 && (GameCanvas.spriteFrame == 26 || GameCanvas.spriteFrame == 30 || GameCanvas.spriteFrame == 20)) || (GameCanvas.actionState == 25 && (GameCanvas.spriteFrame == 28 || GameCanvas.spriteFrame == 7 || GameCanvas.spriteFrame == 33))) && GameCanvas.facing != enemies[i][8] && enemies[i][3] != 3 && enemies[i][3] != 4 && enemies[i][3] != 5 && enemies[i][3] != 6 || (grabbed && i == grabbedIndex))
                                {
                                    // During actions 24 and 25 a free lock goes to this row; a row
                                    // other than the locked one that is in reach instead turns
                                    // round, goes to chase and, through continue, is not drawn
                                    // this frame.
                                    if(GameCanvas.actionState == 24 || GameCanvas.actionState == 25)
                                    {
                                        byte flag = collides((short)(enemies[i][1] + enemies[i][5]), enemies[i][2], (byte)10, (byte)30);
                                        if(lockedIndex == 99)
                                            lockedIndex = i;
                                        else if(lockedIndex != i && flag == 1)
                                        {
                                            enemies[i][8] = (short)(4 - enemies[i][8]);
                                            enemies[i][3] = 1;
                                            reachBonus = 0;
                                            continue;
                                        }
                                    }
                                    // From here reachBonus is 0, so the hit boxes below use their
                                    // base reach.
                                    if(reachBonus != 0 && grabbed)
                                        grabbed = !grabbed;
                                    reachBonus = 0;
                                    // Vertical shift for the enemy's hit box, taken from the
                                    // player's animFrame during -27 and mirrored when both face
                                    // the same way; frames 1, 2, 4 and 5 give -16, -15, -12 and
                                    // -4.
                                    byte yOffset = 0;
                                    if(GameCanvas.actionState == -27)
                                    {
                                        switch(GameCanvas.animFrame)
                                        {
                                            case 1:
                                                yOffset = -16;
                                                break;
                                            case 2:
                                                yOffset = -15;
                                                break;
                                            case 4:
                                                yOffset = -12;
                                                break;
                                            case 5:
                                                yOffset = -4;
                                                break;
                                            default:
                                                break;
                                        }
                                        if(enemies[i][8] == GameCanvas.facing)
                                            yOffset *= -1;
                                    }
                                    int yOffset2 = 0;
                                    // During -9, sprite frame 14 with the way open raises the box
                                    // 12 pixels, and sprite frames 9 to 11 or a blocked way move
                                    // it 10000 pixels up so the later 10 by 30 test cannot match;
                                    // only the grabbed row still gets in.
                                    if(GameCanvas.actionState == -9 && GameCanvas.spriteFrame == 14 && blockedAhead(i) == 0)
                                        yOffset = -12;
                                    if(GameCanvas.actionState == -9 && ((GameCanvas.spriteFrame >= 9 && GameCanvas.spriteFrame <= 11) || blockedAhead(i) == 1))
                                        yOffset2 = -10000;
                                    // During -1 on sprite frame 13 the shift follows animFrame: 1
                                    // to 4 give -16, 5 gives -12, 6 gives -8 and later frames -4.
                                    if(GameCanvas.actionState == -1 && GameCanvas.spriteFrame == 13)
                                    {
                                        switch(GameCanvas.animFrame)
                                        {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                                yOffset = -16;
                                                break;
                                            case 5:
                                                yOffset = -12;
                                                break;
                                            case 6:
                                                yOffset = -8;
                                                break;
                                            default:
                                                yOffset = -4;
                                                break;
                                        }
                                    }
                                    // Actions -27 and -28 hit through a 10 by 20 box. attackTimer
                                    // counts the ticks of contact and only the first costs the
                                    // player 5 energy.
                                    if(collides((short)(enemies[i][1] + enemies[i][5]), (short)(enemies[i][2] + yOffset), (byte)10, (byte)20) == 1 && (GameCanvas.actionState == -27 || GameCanvas.actionState == -28))
                                    {
                                        GameCanvas.attackTimer++;
                                        if(GameCanvas.attackTimer == 1)
                                            GameCanvas.energy-=5;
                                        // The row must be in front of the player: right of the
                                        // centre when facing is 0, left of it when facing is 4.
                                        if(GameCanvas.facing == 0 && enemies[i][1] + enemies[i][5] > GameCanvas.playerX + (GameCanvas.screenWidth/2) || GameCanvas.facing == 4 && enemies[i][1] + enemies[i][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))
                                        {
                                            // grabbed is set and then inverted, so it ends false
                                            // here while grabbedIndex keeps this row.
                                            enemies[i][3] = 4;
                                            grabbedIndex = i;
                                            grabbed = true;
                                            grabbed = !grabbed;
                                            hitDivisor = 10;
                                            // For the flagged stage 5 row, -27 adds 20 / 10 = 2
                                            // damage per tick of contact.
                                            if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12 && enemies[i][11] == 1)
                                            {
                                                hitDivisor = 10;
                                                if(GameCanvas.actionState == -27)
                                                {
                                                    hitDivisor = 10;
                                                    enemies[i][10] += (100-enemies[i][9])/hitDivisor;
                                                }
                                            }
                                            // Pain frame 55 for type 0, 79 for type 1 and 90 for
                                            // type 2, before the damage and knockdown below.
                                            enemies[i][6] = (enemies[i][0] == 0)?(short)55:(short)79;
                                            if(enemies[i][0] == 2)
                                                enemies[i][6] = 90;
                                            enemies[i][3] = 3;
                                            if((GameCanvas.actionState == -1 || GameCanvas.actionState == -28 || GameCanvas.actionState == -27) || (GameCanvas.actionState == -9 && GameCanvas.animFrame > 3))
                                            {
                                                // Except for the flagged row, the first -27 tick
                                                // adds half the threshold and any other tick adds
                                                // 90. Example: toughness 20 gives 40 on the first
                                                // tick, and one later tick adds 90, past the 80
                                                // needed.
                                                if(GameCanvas.actionState == -27 || GameCanvas.actionState == -28)
                                                {
                                                    if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12)
                                                    {
                                                        if(enemies[i][11] != 1)
                                                        {
                                                            if(GameCanvas.actionState == -27 && GameCanvas.attackTimer == 1)
                                                                enemies[i][10] += (100-enemies[i][9])/2;
                                                            else
                                                                enemies[i][10] += 90;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        if(GameCanvas.actionState == -27 && GameCanvas.attackTimer == 1)
                                                            enemies[i][10] += (100-enemies[i][9])/2;
                                                        else
                                                            enemies[i][10] += 90;
                                                    }
                                                }
                                                // Every contact here ends in knockdown state 4; type
                                                // 0 holds frame 56 for five ticks through column 7
                                                // at -4, and type 2 holds 93 for three ticks through
                                                // -2.
                                                enemies[i][3] = 4;
                                                if(((GameCanvas.actionState == -27 || GameCanvas.actionState == -28) && GameCanvas.animFrame >= 1) && GameCanvas.soundOn == 1)
                                                    GameCanvas.midlet.gameScreen.soundPlayer.playEhit();
                                                if(enemies[i][0] == 0 && (GameCanvas.actionState == -27 || GameCanvas.actionState == -28))
                                                {
                                                    enemies[i][6] = 56;
                                                    enemies[i][7] = -4;
                                                }
                                                else if(enemies[i][0] == 2)
                                                {
                                                    enemies[i][6] = 93;
                                                    enemies[i][7] = -2;
                                                }
                                            }
                                        }
                                    }
                                    else if(!(GameCanvas.actionState == -27 || GameCanvas.actionState == -28) && (blockedAhead(i) == 0 && collides((short)(enemies[i][1] + enemies[i][5]), (short)(enemies[i][2] + yOffset + yOffset2), (byte)10, (byte)30) == 1 && enemies[i][3] < 5) || (grabbed && grabbedIndex == i))
                                    {
                                        grabbed = !grabbed;
                                        // Damage per hit: divisor 8 by default, 15 for the flagged
                                        // row and 5 for type 0, or for type 1 during -9. Example
                                        // with toughness 20: type 0 gains 80 / 5 = 16, type 2
                                        // gains 80 / 8 = 10 and the flagged row 20 / 15 = 1.
                                        hitDivisor = 8;
                                        if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12 && enemies[i][11] == 1)
                                            hitDivisor = 15;
                                        else if(enemies[i][0] == 0 || (enemies[i][0] == 1 && GameCanvas.actionState == -9))
                                            hitDivisor = 5;
                                        enemies[i][10] += (100-enemies[i][9])/hitDivisor;
                                        enemies[i][6] = (enemies[i][0] == 0)?(short)55:(short)79;
                                        if(enemies[i][0] == 2)
                                        {
                                            // A type 2 row hit by -9 turns to face against the
                                            // player's facing.
                                            if(GameCanvas.actionState == -9)
                                                enemies[i][8] = (short)((GameCanvas.facing == 0)?4:0);
                                            enemies[i][6] = 90;
                                        }
                                        enemies[i][3] = 3;
                                        // These actions knock the row down at once instead of
                                        // leaving it in pain; -1 on sprite frame 13 also moves the
                                        // player to -3 with animFrame 0.
                                        if(GameCanvas.actionState == -1 || GameCanvas.actionState == -28 || GameCanvas.actionState == -27 || (GameCanvas.actionState == -9 && GameCanvas.animFrame > 1))
                                        {
                                            if(GameCanvas.actionState == -1 && GameCanvas.spriteFrame == 13)
                                            {
                                                GameCanvas.animFrame = 0;
                                                GameCanvas.actionState = -3;
                                            }
                                            enemies[i][3] = 4;
                                            if(GameCanvas.actionState != -27 && GameCanvas.soundOn == 1)
                                                GameCanvas.midlet.gameScreen.soundPlayer.playEhit();
                                            // Action -28, or -27 on type 0, adds a further
                                            // threshold / 10, or threshold / 40 for the flagged
                                            // row, and -28 then takes threshold / 10 back. Example
                                            // with toughness 20 on -28: a type 0 row gains 8 and
                                            // loses 8.
                                            if((enemies[i][0] == 0 && GameCanvas.actionState == -27) || GameCanvas.actionState == -28)
                                            {
                                                enemies[i][6] = 56;
                                                enemies[i][7] = -4;
                                                hitDivisor = 10;
                                                if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12 && enemies[i][11] == 1)
                                                {
                                                    hitDivisor = 40;
                                                }
                                                enemies[i][10] += (100-enemies[i][9])/hitDivisor;
                                            }
                                            if((enemies[i][0] == 1 && GameCanvas.actionState == -27) || GameCanvas.actionState == -28)
                                                enemies[i][10] -= (100-enemies[i][9])/10;
                                            else if(enemies[i][0] == 2)
                                            {
                                                enemies[i][6] = 93;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Player frames in this group knock the row down with a 4
                                    // pixel push. Types 0 and 2 take three times threshold /
                                    // divisor, with divisor 10, or 20 for the flagged row, and
                                    // type 1 takes threshold / 10. Example with toughness 20: 80 /
                                    // 10 * 3 = 24 for type 0 and 8 for type 1.
                                    if(((GameCanvas.actionState == 11 && GameCanvas.spriteFrame == 21) || (GameCanvas.actionState == 14 && GameCanvas.spriteFrame == 23) || ((GameCanvas.actionState == 17 || GameCanvas.actionState == 19 || GameCanvas.actionState == 20) && GameCanvas.spriteFrame == 33) || (GameCanvas.actionState == 18 && GameCanvas.spriteFrame == 36)) && GameCanvas.facing != enemies[i][8] && enemies[i][3] != 3 && enemies[i][3] != 4 && enemies[i][3] != 5 && enemies[i][3] != 6)
                                    {
                                        reachBonus = 0;
                                        if(collides((short)(enemies[i][1] + enemies[i][5]), enemies[i][2], (byte)10, (byte)30) == 1 && enemies[i][3] < 5)
                                        {
                                            if(enemies[i][0] != 1)
                                            {
                                                hitDivisor = 10;
                                                if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12 && enemies[i][11] == 1)
                                                    hitDivisor = 20;
                                                enemies[i][10] += ((100-enemies[i][9])/hitDivisor)*3;
                                            }
                                            else
                                                enemies[i][10] += (100-enemies[i][9])/10;
                                            enemies[i][6] = (enemies[i][0] == 0)?(short)56:(short)80;
                                            if(enemies[i][0] == 2)
                                                enemies[i][6] = 93;
                                            enemies[i][5]+=(enemies[i][8]==0)?-4:4;
                                            enemies[i][3] = 4;
                                            if(GameCanvas.actionState != -27 && GameCanvas.soundOn == 1)
                                                GameCanvas.midlet.gameScreen.soundPlayer.playEhit();
                                        }
                                    }
                                    else if(((GameCanvas.actionState == 24 && GameCanvas.spriteFrame == 24) || (GameCanvas.actionState == 25 && GameCanvas.spriteFrame == 35)) && GameCanvas.facing != enemies[i][8] && enemies[i][3] != 3 && enemies[i][3] != 4 && enemies[i][3] != 5 && enemies[i][3] != 6)
                                    {
                                        // Actions 24 and 25 on these sprite frames finish a row in
                                        // reach that is no further than 25 pixels past the
                                        // player's centre in the facing direction: 250 points,
                                        // damage cleared and straight to reward state 5.
                                        if(collides((short)(enemies[i][1] + enemies[i][5]), enemies[i][2], (byte)10, (byte)30) == 1 && enemies[i][3] < 5 && ((GameCanvas.facing == 0 && enemies[i][1] + enemies[i][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2) + 25) || (GameCanvas.facing == 4 && enemies[i][1] + enemies[i][5] > GameCanvas.playerX + (GameCanvas.screenWidth/2) - 25)))
                                        {
                                            GameCanvas.score+=250;
                                            enemies[i][6] = ((enemies[i][0] == 0)?(short)57:(short)82);
                                            enemies[i][5]+=(enemies[i][8]==0)?-4:4;
                                            enemies[i][3] = (byte)5;
                                            if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12)
                                            {
                                                // The row loaded at x 799 on stage 5 instead has its
                                                // toughness halved, 80 to 40, which raises its
                                                // threshold from 20 to 60, and it goes to pain state
                                                // 3 if it has taken damage.
                                                if(enemies[i][1] == 799)
                                                {
                                                    enemies[i][9] = (short)(enemies[i][9]/2);
                                                    if(enemies[i][10] > 0)
                                                        enemies[i][3] = 3;
                                                    else
                                                        enemies[i][3] = 5;
                                                }
                                                else
                                                {
                                                    enemies[i][10] = 0;
                                                    enemies[i][3] = 5;
                                                }
                                            }
                                            else
                                            {
                                                enemies[i][10] = 0;
                                                enemies[i][3] = (byte)5;
                                            }
                                            if(enemies[i][0] == 2)
                                                enemies[i][6] = 93;
                                        }
                                    }
                                    else if((((GameCanvas.actionState == 3 || GameCanvas.actionState == 4 || GameCanvas.actionState == 5) && GameCanvas.spriteFrame == 19) || (GameCanvas.actionState == 4 || GameCanvas.actionState == 5) && GameCanvas.spriteFrame == 21) || ((GameCanvas.actionState == 6 || GameCanvas.actionState == 7) && GameCanvas.spriteFrame == 26) || (GameCanvas.actionState == 8 && GameCanvas.spriteFrame == 31) || ((GameCanvas.actionState == 7 || GameCanvas.actionState == 8) && GameCanvas.spriteFrame == 28))
                                    {
                                        reachBonus = 0;
                                        if(collides((short)(enemies[i][1] + enemies[i][5]), enemies[i][2], (byte)10, (byte)30) == 1 && enemies[i][3] < 5 && ((GameCanvas.facing == 0 && enemies[i][1] + enemies[i][5] > GameCanvas.playerX + (GameCanvas.screenWidth/2)) || (GameCanvas.facing == 4 && enemies[i][1] + enemies[i][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))))
                                        {
                                            hitDivisor = 10;
                                            if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12 && enemies[i][11] == 1)
                                                hitDivisor = 15;
                                            if(enemies[i][0] != 1)
                                                enemies[i][10] += ((100-enemies[i][9])/hitDivisor)*((enemies[i][0] == 1)?2:1);
                                            else
                                                enemies[i][10] += ((100-enemies[i][9])/hitDivisor)*((enemies[i][0] == 1)?2:1);
                                            enemies[i][6] = (enemies[i][0] == 0)?(short)55:(short)79;
                                            if(enemies[i][0] == 2)
                                                enemies[i][6] = 90;
                                            enemies[i][3] = 3;
                                        }
                                    }
                                    else if((GameCanvas.actionState == 5 && GameCanvas.spriteFrame == 23) || (GameCanvas.actionState == 8 && GameCanvas.spriteFrame == 31))
                                    {
                                        reachBonus = 0;
                                        if(collides((short)(enemies[i][1] + enemies[i][5]), enemies[i][2], (byte)10, (byte)30) == 1 && enemies[i][3] < 5 && ((GameCanvas.facing == 0 && enemies[i][1] + enemies[i][5] > GameCanvas.playerX + (GameCanvas.screenWidth/2)) || (GameCanvas.facing == 4 && enemies[i][1] + enemies[i][5] < GameCanvas.playerX + (GameCanvas.screenWidth/2))))
                                        {
                                            if(enemies[i][0] != 1)
                                            {
                                                hitDivisor = 10;
                                                if(GameCanvas.stage == 5 && enemies[i][0] == 0 && enemies[i].length == 12 && enemies[i][11] == 1)
                                                    hitDivisor = 40;
                                                enemies[i][10] += ((100-enemies[i][9])/hitDivisor)*3;
                                            }
                                            else
                                                enemies[i][10] += (100-enemies[i][9])/10;
                                            enemies[i][6] = (enemies[i][0] == 0)?(short)56:(short)80;
                                            if(enemies[i][0] == 2)
                                                enemies[i][6] = 93;
                                            enemies[i][5]+=(enemies[i][8]==0)?-4:4;
                                            enemies[i][3] = 4;
                                            if(GameCanvas.actionState != -27 && GameCanvas.soundOn == 1)
                                                GameCanvas.midlet.gameScreen.soundPlayer.playEhit();
                                        }
                                    }
                                }
                                //render
                                int offset = 0, offset2;
                                // The sprite index is the frame plus a per-type base of 13 for
                                // type 0, 25 for type 1 and 0 for type 2, e.g. type 0 walk frame
                                // 51 draws sprite 64; offset2 is 3 for type 0 and 5 otherwise.
                                if(enemies[i][0] == 0)
                                {
                                    offset = 13;
                                    offset2 = 3;
                                }
                                else if(enemies[i][0] == 1)
                                {
                                    offset = 25;
                                    offset2 = 5;
                                }
                                else
                                    offset2 = 5;
                                // Rows in reward or dying states, and frame 70, are drawn 2 pixels
                                // lower; the drop is 0 when the sprite index is exactly 100, e.g.
                                // type 1 frame 75.
                                byte offset3 = 2;
                                if(enemies[i][6]+offset == 100)
                                    offset3 = 0;
                                if(enemies[i][3] != 6 && enemies[i][3] != 5)
                                {
                                    if(enemies[i][6] != 70)
                                        GameCanvas.tileMap.drawSprite((short)(enemies[i][1] + enemies[i][5]), enemies[i][2], (byte)(enemies[i][6] + offset), (byte)offset2, (byte)enemies[i][8]);
                                    else
                                        GameCanvas.tileMap.drawSprite((short)(enemies[i][1] + enemies[i][5]), (short)(enemies[i][2]+offset3), (byte)(enemies[i][6] + offset), (byte)offset2, (byte)enemies[i][8]);
                                }
                                else if(enemies[i][3] == 6)
                                {
                                    if(enemies[i][10] % 2 == 0)
                                    {
                                        // Types 1 and 2 are drawn without the 2 pixel drop while
                                        // dying.
                                        if(enemies[i][0] == 1 || enemies[i][0] == 2)
                                            offset3 = 0;
                                        GameCanvas.tileMap.drawSprite((short)(enemies[i][1] + enemies[i][5]), (short)(enemies[i][2]+offset3), (byte)(enemies[i][6] + offset), (byte)offset2, (byte)enemies[i][8]);
                                    }
                                }
                                else if(enemies[i][3] == 5)
                                    GameCanvas.tileMap.drawSprite((short)(enemies[i][1] + enemies[i][5]), (short)(enemies[i][2]+offset3), (byte)(enemies[i][6] + offset), (byte)offset2, (byte)enemies[i][8]);
                                //start an attack when close to the player on the same floor
                                if(floorAhead(i) == 0 && collides((short)(enemies[i][1] + enemies[i][5]), enemies[i][2], (byte)3,(byte) 30) == 1 && enemies[i][2] == GameCanvas.playerY + 54 && GameCanvas.actionState != 21 && GameCanvas.actionState != 22 && GameCanvas.actionState != 24 && GameCanvas.actionState != 25 && enemies[i][3] >= 0 && enemies[i][3] < 2)
                                {
                                    // Starting needs the player within 3 pixels of reach, no
                                    // floorAhead tile, the row patrolling or chasing and the
                                    // player outside 21, 22, 24 and 25. The roll gives attack 1
                                    // for 0 to 5 and 2 for 6 to 10; the row faces against the
                                    // player's facing, and type 2 picks frame 94 or 91 as in
                                    // updateKnockedDown.
                                    enemies[i][4] = (short)Math.abs(random.nextInt()%11);
                                    if(enemies[i][4] >= 0 && enemies[i][4] <= 5)
                                        enemies[i][4] = 1;
                                    if(enemies[i][4] >= 6 && enemies[i][4] <= 10)
                                        enemies[i][4] = 2;
                                    enemies[i][3] = 2;//Attack mode
                                    if(GameCanvas.facing == 4)
                                        enemies[i][8] = 0;
                                    else
                                        enemies[i][8] = 4;
                                    //Update animation index
                                    enemies[i][6] = (enemies[i][0] == 0)?(short)61:(short)79;
                                    if(enemies[i][0] == 2)
                                    {
                                        byte rand = (byte)Math.abs(random.nextInt()%11);
                                        if(rand < 5)
                                            enemies[i][6] = 94;
                                        else
                                            enemies[i][6] = 91;
                                    }
                                }
                                //monitor lock on
                                if(lockedIndex != 99 && (enemies[lockedIndex][3] == 0 || enemies[lockedIndex][3] == -1 || enemies[lockedIndex][3] >= 5))
                                    lockedIndex = 99;
                                // The lock is tested against its own row on every visible row's
                                // step, so it is released even while the locked row is off screen.
                                // With no lock, an idle row goes back to chase.
                                if(lockedIndex == 99 && enemies[i][3] == -1)
                                    enemies[i][3] = 1;
                                // Rows loaded with frame 0 land here on their first walk frame, 51
                                // for type 0 and 74 for type 1.
                                if(enemies[i][6] < 10 && enemies[i][0] == 0)
                                    enemies[i][6] = 51;
                                else if(enemies[i][6] < 10 && enemies[i][0] == 1)
                                    enemies[i][6] = 74;
                                // Clears any type 2 reach so the next row's tests start from the
                                // base range.
                                reachBonus = 0;
                            }
                        }
                    }
                }
                // Each shot is moved and painted before its state is checked, so a finished shot
                // is drawn once more. removeElementAt with i-- revisits the same index, which now
                // holds the next shot.
                for(int i = 0; i < projectiles.size(); i++)
                {
                    ((EnemyShot)projectiles.elementAt(i)).move();
                    ((EnemyShot)projectiles.elementAt(i)).paint(g);
                    // A shot leaves the list once its state is -1.
                    if(((EnemyShot)projectiles.elementAt(i)).state == -1)
                        projectiles.removeElementAt(i--);
                }
            }
            catch(Exception ex)
            {}
	}
        
        /**
         * Tiles are 8 by 8 pixels. The map row length is 2 to the power mapWidthShift. For example,
         * enemy x 226 with dx 16 is column (226 + 16) >> 3 = 30. Only the low 15 bits of the entry
         * are the tile number.
         */
        public final short tileAt(short dx, short dy, byte i)
        {
            // The shifts bind after the additions, so y + dy and x + dx are divided by 8 first.
            // Example: y 233 with dy 16 is row 249 >> 3 = 31; with mapWidthShift 7 and column 30
            // the index is 31 * 128 + 30 = 3998. An index outside tileData throws, and within
            // render the catch ends the frame.
            return (short)(TileMap.tileData[((enemies[i][2] + dy >> 3) << GameCanvas.mapWidthShift) + (enemies[i][1] + enemies[i][5] + dx >> 3)] & 0x7fff);
        }
        
        /**
         * Turns the player toward the enemy: side 2 (enemy on the right) turns facing 4 into 0,
         * side 1 turns 0 into 4. It also clears heldKey.
         */
        private void setSide(byte side)
        {
            GameCanvas.heldKey = 0;
            GameCanvas.facing = (byte)((side == 2 && GameCanvas.facing == 4)?0:(side != 2 && GameCanvas.facing == 0)?4:GameCanvas.facing);
        }
        
        /**
         * Returns 1 when another row on the same y, with the same facing and not removed (state
         * 7), lies within 10 pixels, and then also puts this row into patrol state 0. Example:
         * rows at x 100 and 108 that both face 0 overlap; rows at 100 and 111 do not.
         */
        public final byte overlapsOther(byte index)
        {
            for(byte i = 0; i < enemies.length; i++)
            {
                if(enemies[index][1] + enemies[index][5] <= enemies[i][1] + enemies[i][5] + 10 && enemies[index][1] + enemies[index][5] >= enemies[i][1] + enemies[i][5] - 10 && enemies[index][2] == enemies[i][2] && enemies[i][3] != 7 && enemies[index][8] == enemies[i][8] && i != index)
                {
                    enemies[index][3] = 0;
                    return 1;
                }
            }
            return 0;
        }
    
        /**
         * Returns 1 when the column 16 pixels ahead holds a tile from 192 to 236 or 258 to 264
         * anywhere from 16 above the row's y to 10 below, in steps of 2, or on stage 2 tile 10 or
         * 11; it also returns 1 when the tile 16 below that column is outside 192 to 264 or is 237
         * or 257. On stage 5 faceTrigger may turn the row first, and the probe uses the new
         * facing.
         */
        public final byte blockedAhead(byte enemy)
        {
            if(GameCanvas.stage == 5)
                faceTrigger(enemy);
            for(byte i = -16; i <= 10; i+=2)
            {
                short tileDetect = tileAt((short)((enemies[enemy][8]==0)?16:-16), i, enemy);
                if(GameCanvas.stage == 2 && tileDetect == 11)
                    return 1;
                if(((tileDetect >= 192 && tileDetect <= 236) || (tileDetect >= 258 && tileDetect <= 264)) && tileDetect != 257 && tileDetect != 175 && tileDetect != 237 && tileDetect != 256 && tileDetect != 238 && tileDetect != 239)
                    return 1;
                if(GameCanvas.stage == 2 && tileDetect == 10)
                    return 1;
            }
            short tileDetect = tileAt((short)((enemies[enemy][8]==0)?16:-16), (short)16, enemy);
            if((tileDetect < 192 || tileDetect > 264) || tileDetect == 257 || tileDetect == 175 || tileDetect == 237)
                return 1;
            return 0;
        }
        
        /**
         * Same test as blockedAhead but 8 pixels behind the facing, at heights -16, -8, 0 and 8
         * and then 16, without the stage 2 tiles. Callers move a row backwards only when it
         * returns 0.
         */
        public final byte wallBehind(byte enemy)
        {
            if(GameCanvas.stage == 5)
                faceTrigger(enemy);
            for(byte i = -16; i <= 10; i+=8)
            {
                short tileDetect = tileAt((short)((enemies[enemy][8]==0)?-8:8), i, enemy);
                if(((tileDetect >= 192 && tileDetect <= 236) || (tileDetect >= 258 && tileDetect <= 264)) && tileDetect != 257 && tileDetect != 175 && tileDetect != 237 && tileDetect != 256 && tileDetect != 238 && tileDetect != 239)
                    return 1;
            }
            short tileDetect = tileAt((short)((enemies[enemy][8]==0)?-8:8), (short)16, enemy);
            if((tileDetect < 192 || tileDetect > 264) || tileDetect == 257 || tileDetect == 175 || tileDetect == 237)
                return 1;
            return 0;
        }
        
        /**
         * Looks for a LevelMap sprite whose column 0 is 6 and column 4 is 0, at the row's height
         * within 3 pixels. A row 1 to 20 pixels left of it is turned away to facing 4, a row 1 to
         * 20 pixels right of it to facing 0, and true is returned. Example: a sprite at x 400
         * turns a row at 385 to facing 4.
         */
        private boolean faceTrigger(byte enemy)
        {
            for(int i = 0; i < LevelMap.sprites.length; i++)
            {
                if(LevelMap.sprites[i][0] != 6 || LevelMap.sprites[i][4] != 0)
                    continue;
                short x0 = LevelMap.sprites[i][1], y0 = LevelMap.sprites[i][2];
                if(enemies[enemy][1] + enemies[enemy][5] >= x0 - 20 && enemies[enemy][1] + enemies[enemy][5] <= x0 - 1)
                {
                    if(enemies[enemy][2] >= y0 - 3 && enemies[enemy][2] <= y0 + 3)
                    {
                        enemies[enemy][8] = 4;
                        return true;
                    }
                }
                else if(enemies[enemy][1] + enemies[enemy][5] <= x0 + 20 && enemies[enemy][1] + enemies[enemy][5] >= x0 + 1 && enemies[enemy][2] >= y0 - 3 && enemies[enemy][2] <= y0 + 3)
                {
                    enemies[enemy][8] = 0;
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Works in screen space by subtracting scroll from both points. The player's box is 10
         * wide and 37 tall, starting at the shifted centre. The enemy's reach is rangeX plus
         * reachBonus on each side. For example, with rangeX 10 and enemy x 100 on the same floor,
         * player x from 81 to 109 returns 1.
         */
        public final static byte collides(short enemyX, short enemyY, byte rangeX, byte rangeY)
        {
            int hitX = 0, hitY = 0;
            byte oldFacing = GameCanvas.facing;
            // The player's reference point is the player's centre plus offsetX for x and playerY +
            // 54 for y.
            short playerX = (short)(offsetX + GameCanvas.playerX + (GameCanvas.screenWidth>>1)), playerY = (short)(GameCanvas.playerY + 54);
            if(oldFacing == 0)
                playerX -= (GameCanvas.tileMap.viewX + offsetY);
            else
                playerX -= (10 + GameCanvas.tileMap.viewX - offsetY);
            playerY -= GameCanvas.tileMap.viewY;
            enemyX -= GameCanvas.tileMap.viewX;
            enemyY -= GameCanvas.tileMap.viewY;
            // With reachBonus 60 a reach of 10 becomes 70 on each side; rangeX is a byte, so the
            // sum has to stay within 127.
            rangeX += reachBonus;
            if(playerX + 10 > enemyX - rangeX && enemyX + rangeX > playerX && playerY + 37 > enemyY - rangeY && enemyY + rangeY > playerY)
            {
                // Both sides apply the same height test: playerY must lie from enemyY - 9 to
                // enemyY + 36, so rows on the same floor pass.
                if(playerX <= enemyX)
                {
                    if(playerY + 10 > enemyY && playerY < enemyY + 37)
                    {
                        GameCanvas.facing = oldFacing;
                        return 1;
                    }
                }
                else if(enemyX < playerX)
                {
                    if(playerY + 10 > enemyY && playerY < enemyY + 37)
                    {
                        GameCanvas.facing = oldFacing;
                        return 1;
                    }
                }
            }
            return 0;
        }
        
        /**
         * Returns 1 at the first tile from 192 to 236 or 258 to 264 found 23, 15 or 7 pixels ahead
         * and 8 pixels below the row's y; updateChase and render start attacks only when it
         * returns 0.
         */
        public final byte floorAhead(byte index)
        {
            for(byte dx = 23; dx > 0; dx-=8)
            {
                short tileDetect = tileAt((short)((enemies[index][8]==0)?dx:dx * -1), (short)8, index);
                if(((tileDetect >= 192 && tileDetect <= 236) || (tileDetect >= 258 && tileDetect <= 264)))
                    return 1;
            }
            return 0;
        }
}
