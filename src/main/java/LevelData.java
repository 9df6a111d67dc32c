/*
 * Runs each tick of a level's enemies, enemy shots, breakable blocks, moving platforms and special
 * sprites. Each of these is a row of shorts whose slots hold position, action, tick and state
 * codes. The game loop calls update, updateBlocks, updatePlatforms and updateSprites; each walks
 * its array, skips rows far from the view, advances their state, changes map tiles where needed
 * and draws through TileMap. An enemy tick runs update, then changeState, updateMovement or
 * patrol, then attack, then animate or a special-action routine. The collision helpers measure the
 * player from the game's camera and center fields. Static fields carry state across rows and
 * ticks, such as the last drawn enemy frame, collected keys and the trail position.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public class LevelData {

    /**
     * Each row holds type in slot 0, patrol origin x in 1, y in 2, action in 3, patrol range in 4,
     * tick within the action in 5, drawn frame id in 6, index into the action's frame sequence in
     * 7, and facing in 8 (0 or 4, where 4 means x is decreasing). Slot 9 is 2 for flying enemies,
     * 10 is the signed patrol offset, 11 is damage (dead at maxHealth), 12 is a random mask and
     * damage scale, and 13 flags a hit from the front. Of the last two slots, one counts hits and
     * the other marks alertness. Everywhere in this class the drawn x is slot 1 plus the absolute
     * value of slot 10.
     */
    public short[][] entities;    // enemies
    /**
     * Slot 0 is the kind, 1 is x and 2 is y; the other slots depend on the kind. Several rows near
     * the end of the array (one to seven from the end) act as hint rows, which other sprites
     * switch by writing their slot 5 and GameCanvas.hitTarget.
     */
    public short[][] sprites;     // special level sprites
    /**
     * Slot 0 is the kind, 1 is x and 2 is y. Slot 3 is the lift phase, 4 the travel range and 5
     * the signed travel offset. Slot 6 is player contact (0 none, 2 near, 1 standing). Slot 7 is a
     * pause flag for kinds 1 and 2 and the sideways swing offset for kind 7.
     */
    public short[][] platforms;   // moving platforms
    /**
     * Slot 0 is x (negated once broken) and 1 is y. Slot 2 is the sprite row to reveal (negative
     * for none). Slot 3 is the state (0 intact, 1 breaking, 2 broken) and 4 the break tick. Slot 5
     * names a block that must break first (negative for none). Slots 6–10, 12 and 13 hold the
     * saved map tiles, and 11 flags a block whose tiles were restored because it lost its support.
     */
    public short[][] blocks;      // breakable blocks

    // frame sequences, indexed by action
    public static byte[][] frameData;

    /**
     * Two rows of twelve. Slot 0 is the number of live shots, 1–5 are their x positions (0 means
     * free), and 6 is a y shared by the whole row. Slots 7–11 hold the direction codes for slots
     * 1–5, each being the collision value (1–6) when the shot was fired. update fills only row 1;
     * updateShots moves and draws both rows.
     */
    public short[][] shots = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    public GameCanvas game;
    public Random random;

    public int tickCount;

    /**
     * Damage ceiling: slot 11 of an enemy counts up towards it, and at or above it update sends
     * the row to die instead of normal behaviour. A value of 0 would make every enemy count as
     * dead.
     */
    public byte maxHealth;
    /**
     * barWidth is the width of the white outline of the damage bar. barShift scales the red fill,
     * whose width is damage << 1 >> barShift, and also moves the whole bar 2 px left per step.
     */
    public byte barWidth;
    public byte barShift; // shift value for health bar rendering

    /**
     * Set when a block starts breaking and cleared by the breaking and broken branches of
     * updateBlocks, so a second block cannot start breaking in between.
     */
    public boolean bumpPending = false;

    /**
     * Written by changeState for spawnCount 26 and 27 and by die for types 1 and 3; it starts at
     * -1.
     */
    public static int targetEnemy = -1;
    /**
     * Static, so all flying enemies share one trail position. update sets it when action 44
     * starts, and drawTrail moves it 4 px per call.
     */
    public static int trailX;
    /**
     * Two key slots, where 0 means empty. A key pickup fills the first empty slot, and a locked
     * door clears the slot whose id matches it.
     */
    public static byte[] keyIds = new byte[2];
    /**
     * Toggled between 0 and 1 by save points, which shift their marker line by 0 or 2 px.
     */
    public static byte blinkPhase;
    /**
     * Counts picked-up sprites of kinds 90, 91 and 131.
     */
    public static byte itemsCollected;
    /**
     * Last frame id drawn by animate. checkPlayerCollision sizes the enemy box from it rather than
     * from the enemy it is given.
     */
    public static short currentFrame = 0;

    /**
     * Only the game link and a random source are set here. The level arrays, frameData and
     * maxHealth must be assigned before the update methods run. update and updateSprites swallow
     * the exceptions an unset array causes, while updateBlocks and updatePlatforms let them
     * propagate.
     */
    public LevelData(GameCanvas game) {
        random = new Random();
        this.game = game;
    }

    /**
     * Runs one tick for every enemy near the view. Dead enemies go through die. Living ones draw a
     * damage bar when close and decide whether they notice the player. Then, by type, they react
     * to an overlap, move, patrol or attack, and finally animate. Shots are updated after the
     * loop.
     */
    public void update() {
        try {
            // The count is read once, so the entities array must not be replaced while the loop
            // runs.
            int count = entities.length;

            for (int i = 0; i < count; i++) {
                // The view test below accepts an enemy from one screen left of or above the view
                // up to two screens right of or below it, and only while game.state is not 111. A
                // row with 2 in slot 9 passes regardless, because the final || binds loosest. Rows
                // parked at x -1000 by die fall outside this window unless slot 9 is 2.
                short[] entity = entities[i];

                // only enemies near the view are processed, flying ones always
                if (entity[1] >= TileMap.viewX - game.screenWidth && entity[1] <= TileMap.viewX + (game.screenWidth << 1)
                        && entity[2] >= TileMap.viewY - game.screenHeight
                        && entity[2] <= TileMap.viewY + (game.screenHeight << 1) && game.state != 111 || entity[9] == 2) {

                    // dead enemy: run death animation
                    if (entity[11] >= maxHealth) {
                        // A type-1 enemy whose slot 12 is not 12 sets game.direction to -1.
                        // updatePlatforms reads a negative direction as "no rope swing running",
                        // so this cancels a swing in progress.
                        if (entity[0] == 1 && entity[12] != 12) {
                            game.direction = -1;
                        }
                        // die runs on every tick while damage is at maxHealth. It ends by parking
                        // the row at x -1000.
                        die(i);

                    } else {
                        // A 40 px horizontal margin and no vertical margin around the last drawn
                        // frame decide whether the enemy counts as close.
                        int nearHit = checkPlayerCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[8], 40, 0);

                        // The bar is drawn only for close enemies not in action 12. Example: with
                        // barShift 1 and damage 6 the red fill is 6 << 1 >> 1 = 6 px wide inside
                        // an outline barWidth px wide, so the fill grows as damage rises.
                        if (nearHit > 0 && entity[3] != 12) {
                            // health bar
                            TileMap.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);

                            TileMap.graphics.setColor(0xFFFF00);
                            // All parts of the bar start 10 px plus twice barShift left of the
                            // drawn x, 15 or 16 px below y. The yellow background is offset one
                            // pixel right and down from the outline and is one pixel narrower.
                            TileMap.graphics.fillRect(entity[1] + Math.abs(entity[10]) - TileMap.viewX - 9 - (barShift << 1),
                                    entity[2] - TileMap.viewY + 16, barWidth - 1, 2);

                            TileMap.graphics.setColor(0x000000);
                            // The black strip has the same width as the red fill but lies one
                            // pixel lower and is drawn first, so only its bottom row shows, as a
                            // shadow under the fill.
                            TileMap.graphics.fillRect(entity[1] + Math.abs(entity[10]) - TileMap.viewX - 10 - (barShift << 1),
                                    entity[2] - TileMap.viewY + 16, entity[11] << 1 >> barShift, 3);

                            TileMap.graphics.setColor(0xFF0000);
                            TileMap.graphics.fillRect(entity[1] + Math.abs(entity[10]) - TileMap.viewX - 10 - (barShift << 1),
                                    entity[2] - TileMap.viewY + 15, entity[11] << 1 >> barShift, 3);

                            TileMap.graphics.setColor(0xFFFFFF);
                            TileMap.graphics.drawRect(entity[1] + Math.abs(entity[10]) - TileMap.viewX - 10 - (barShift << 1),
                                    entity[2] - TileMap.viewY + 15, barWidth, 3);

                            // The same full-screen clip is set again so later drawing in the tick
                            // is not limited by anything set in between.
                            TileMap.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                        }

                        // Notice range is two screen widths for type 0 and 100 px for other types,
                        // with 50 px vertically.
                        int collision = checkPlayerCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[8],
                                entity[0] == 0 ? game.screenWidth << 1 : 100, 50);

                        // Collision 1–3 means the player's box starts left of the enemy's and 4–6
                        // means it starts right of it. An enemy facing 0 with the player on the
                        // left, or facing 4 with the player on the right, is looking away and does
                        // not notice. Only a close player (nearHit) overrides this.
                        if ((collision <= 3 && entity[8] == 0 || collision > 3 && entity[8] == 4) && nearHit == 0) {
                            collision = 0;

                        } else if (entity[3] != 7 && entity[3] != 8) {
                            // line of sight: step from the player towards the enemy, solid tiles block it
                            try {
                                // The line-of-sight scan runs only for actions other than 7 and 8.
                                // Any exception from getTile ends the scan and keeps the collision
                                // value.
                                int playerX = game.cameraX + game.centerX;
                                int playerY = game.cameraY + game.centerY;
                                int enemyX = entity[1] + Math.abs(entity[10]);
                                short enemyY = entity[2];
                                // Each step is a tenth of the enemy-minus-player distance,
                                // truncated toward zero. Example: the player at x 100 and the
                                // enemy at 205 give stepX = 105 / 10 = 10.
                                int stepX = playerX > enemyX ? -((playerX - enemyX) / 10) : (enemyX - playerX) / 10;
                                int stepY = playerY > enemyY ? -((playerY - enemyY) / 10) : (enemyY - playerY) / 10;
                                int offsetX = 0;
                                int offsetY = 0;
                                // At spawnCount 3 the scan starts 10 px lower than the player's
                                // point.
                                if (game.spawnCount == 3) {
                                    offsetY = 10;
                                }

                                // getTile takes offsets from the player, and the offset grows
                                // before each read, so the eleven samples run from one tenth to
                                // eleven tenths of the way to the enemy. The first tile in 320–422
                                // clears collision.
                                for (int step = 0; step <= 10; step++) {
                                    offsetY += stepY;
                                    offsetX += stepX;
                                    short tile = game.getTile(offsetX, offsetY);
                                    if (tile >= 320 && tile <= 422) {
                                        collision = 0;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                            }

                        } else {
                            // During actions 7 and 8 the enemy never notices the player.
                            collision = 0;
                        }

                        // Types 0 and 1 melee, type 2 fires shots and type 3 also draws an extra
                        // weapon frame; any other type is neither moved nor drawn here.
                        switch (entity[0]) {
                            case 0:
                            case 1:
                                // spawnCount 15 makes the enemy behave as if it had not noticed
                                // the player, and the same check appears in every type below.
                                if (collision > 0 && game.spawnCount != 15) {
                                    // The last slot becomes 1 whenever the player is noticed.
                                    // patrol reads a positive value there as alert and holds the
                                    // enemy idle while counting it up.
                                    entity[entity.length - 1] = 1;

                                    if (game.spawnCount != 9 && entity[3] != 12) {
                                        // 4 - (collision >> 2 << 2) gives 4 for collision 1–3 and
                                        // 0 for 4–6, which turns the enemy toward the player.
                                        // spawnCount 9 and action 12 keep the current facing.
                                        entity[8] = (short) (4 - (collision >> 2 << 2));
                                    }
                                    // inRange uses a 40 px margin for types other than 0, so these
                                    // must get close before any overlap reaction.
                                    int inRange = checkPlayerCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[8],
                                            entity[0] == 0 ? game.screenWidth << 1 : 40, 0);

                                    int move = 0;
                                    if (inRange > 0) {
                                        // The boxes widen by 10 px when game.attackType is
                                        // non-zero and spawnCount is neither -1 nor -2, and shrink
                                        // by 5 px otherwise. A non-zero overlap goes to
                                        // changeState, which decides from game.sprite whether the
                                        // player's pose hurts the enemy.
                                        int attackHit = checkFrameCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[7],
                                                entity[8], game.attackType != 0 && game.spawnCount != -1 && game.spawnCount != -2 ? 10 : -5, 0);

                                        // Collision 4 (player right and above) makes the enemy
                                        // patrol instead of reacting.
                                        if (collision == 4) {
                                            entity[13] = 0;
                                            patrol(i);
                                        } else if (attackHit > 0) {
                                            changeState(i, attackHit);
                                        } else if (entity[9] == 2) { // flying
                                            // Slot 17 mirrors the facing; it is refreshed here and
                                            // again when action 44 starts.
                                            entity[17] = entity[8];

                                            // (nextInt & 31) == 1 is a 1 in 32 chance per tick.
                                            if ((random.nextInt() & 0x1f) == 1) {
                                                if (entity[3] != 44) {
                                                    entity[3] = 44;
                                                    // The trail starts at the enemy's drawn x, and slot
                                                    // 15 restarts its count. Slot 16 becomes 1 with the
                                                    // player on the left and -1 on the right, which
                                                    // drawTrail turns into a step of 4 px toward that
                                                    // side.
                                                    trailX = entity[1] + Math.abs(entity[10]);
                                                    entity[15] = 0;
                                                    entity[16] = (short) (1 - (collision >> 2 << 1));
                                                    entity[17] = entity[8];
                                                }
                                            } else {
                                                move = 1;
                                            }
                                        } else {
                                            move = 1;
                                        }
                                    } else {
                                        move = 1;
                                    }

                                    // move is set whenever no overlap reaction or patrol happened.
                                    // Walking starts with the front-hit flag in slot 13 cleared.
                                    if (move != 0) {
                                        entity[13] = 0;
                                        if (entity[0] == 1 && entity[12] != 12) {
                                            game.direction = -1;
                                        }
                                        updateMovement(i);
                                    }
                                } else {
                                    entity[13] = 0;
                                    if (entity[0] == 1 && entity[12] != 12) {
                                        game.direction = -1;
                                    }
                                    patrol(i);
                                }

                                // attack runs for every type-0 and type-1 enemy after movement,
                                // applying gravity and the effects of the current action,
                                // whichever branch ran above.
                                attack(i, collision);

                                // updateHop and updateFall draw actions 7 and 8 themselves, so
                                // continue skips animate to avoid a second draw. Action 12 also
                                // skips animate in this path.
                                switch (entity[3]) {
                                    case 7:
                                        updateHop(i);
                                        continue;
                                    case 8:
                                        updateFall(i);
                                        continue;
                                    case 12:
                                        continue;
                                    case 44:
                                        // The trail is drawn only while frame 61 is showing and no
                                        // wall is ahead. Action 44 then still falls through to
                                        // animate.
                                        if (entity[6] == 61 && !isWallAhead(i, entity[8])) {
                                            drawTrail(i);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                animate(i);
                                break;

                            case 2:
                                // Type 2 notices the player and turns the same way as types 0 and
                                // 1. Within 40 px it reacts to an overlap, walks off a cooldown in
                                // slot 14, or starts action 19, which fires a shot.
                                if (collision > 0 && game.spawnCount != 15) {
                                    entity[entity.length - 1] = 1;

                                    if (game.spawnCount != 9) {
                                        entity[8] = (short) (4 - (collision >> 2 << 2));
                                    }
                                    if (checkPlayerCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[8], 40, 0) > 0) {
                                        int attackHit = checkPlayerCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[8],
                                                game.attackType != 0 && game.spawnCount != -1 && game.spawnCount != -2 ? 10 : -5, 0);

                                        if (attackHit > 0) {
                                            changeState(i, attackHit);
                                        } else if (entity[3] != 23) {
                                            entity[13] = 0;

                                            // Slot 14 drops by 4 on each close tick. At 0 or below
                                            // the enemy starts action 19 with a fresh cooldown,
                                            // unless action 19 is already running or spawnCount is
                                            // 9 or 4, in which case it just moves.
                                            if (entity[14] > 0) {
                                                entity[14] -= 4;
                                                updateMovement(i);
                                            } else if (entity[3] != 19 && game.spawnCount != 9 && game.spawnCount != 4) {
                                                entity[3] = 19;
                                                entity[5] = 0;
                                                entity[7] = 0;
                                                // 0xff & nextInt() is 0–255, so the cooldown is
                                                // 100–355, which lasts 25 to 89 close ticks at 4 per
                                                // tick.
                                                entity[14] = (short) (100 + (0xff & random.nextInt()));
                                            } else {
                                                updateMovement(i);
                                            }
                                        }
                                    } else {
                                        entity[13] = 0;
                                        updateMovement(i);
                                    }
                                } else {
                                    entity[13] = 0;
                                    patrol(i);
                                }

                                // fire a shot into a free slot
                                if (entity[3] == 19 && entity[5] == 12) {
                                    // A shot leaves on the tick when action 19's tick reaches 12,
                                    // taking the first free slot 1–5 of row 1. With all five in
                                    // use, nothing is fired.
                                    for (int slot = 1; slot <= 5; slot++) {
                                        if (shots[1][slot] == 0) {
                                            // The shot spawns 16 px to the right when collision is
                                            // 6 and 16 px to the left otherwise. Its direction
                                            // code keeps the collision value so updateShots moves
                                            // it toward the side the player was on.
                                            shots[1][slot] = (short) (entity[1] + Math.abs(entity[10]) + (collision == 6 ? 16 : -16));
                                            shots[1][6 + slot] = (short) collision;
                                            // The row's y is shared, so a new shot also sets the
                                            // height of shots already in flight in row 1.
                                            shots[1][6] = (short) (entity[2] + 2);
                                            shots[1][0]++;
                                            break;
                                        }
                                    }
                                }

                                // As for types 0 and 1, attack and then animate run every tick
                                // whichever branch ran.
                                attack(i, collision);
                                animate(i);
                                break;

                            case 3:
                                // Type 3 notices the player and turns like the others but reacts
                                // only within 5 px horizontally, so it keeps closing in with
                                // updateMovement until almost touching.
                                if (collision > 0 && game.spawnCount != 15) {
                                    entity[entity.length - 1] = 1;

                                    if (game.spawnCount != 9) {
                                        entity[8] = (short) (4 - (collision >> 2 << 2));
                                    }

                                    if (checkPlayerCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[8], 5, 0) > 0) {
                                        int attackHit = checkPlayerCollision(entity[1] + Math.abs(entity[10]), entity[2], entity[8],
                                                game.attackType != 0 && game.spawnCount != -1 && game.spawnCount != -2 ? 10 : -5, 0);

                                        if (collision == 4) {
                                            entity[13] = 0;
                                            patrol(i);
                                        } else if (attackHit > 0) {
                                            changeState(i, attackHit);
                                        } else {
                                            entity[13] = 0;

                                            // While close but with no damaging overlap, a 1 in 32
                                            // chance switches to action 27; otherwise the enemy
                                            // keeps moving.
                                            if ((random.nextInt() & 0x1f) == 1) {
                                                entity[3] = 27;
                                            } else {
                                                updateMovement(i);
                                            }
                                        }
                                    } else {
                                        entity[13] = 0;
                                        updateMovement(i);
                                    }
                                } else {
                                    entity[13] = 0;
                                    patrol(i);
                                }

                                attack(i, collision);
                                animate(i);

                                // weapon graphic
                                switch (entity[6]) {
                                    // The weapon sprite for frames 111, 113 and 120 sits at a
                                    // horizontal offset mirrored by facing. Frames 111 and 120 are
                                    // shifted left when facing 0 and right when facing 4; frame
                                    // 113 the other way round. Every branch continues, so type 3
                                    // never reaches the outer default.
                                    case 111:
                                        TileMap.drawSprite(entity[1] + Math.abs(entity[10]) - (entity[8] == 0 ? 14 : -14),
                                                entity[2] - 21, 147, 3, entity[8]);
                                        continue;
                                    case 113:
                                        TileMap.drawSprite(entity[1] + Math.abs(entity[10]) + (entity[8] == 0 ? 19 : -19),
                                                entity[2] - 19, 112, 3, entity[8]);
                                        continue;
                                    case 120:
                                        TileMap.drawSprite(entity[1] + Math.abs(entity[10]) - (entity[8] == 0 ? 22 : -22),
                                                entity[2] - 4, 147, 3, entity[8]);
                                        continue;
                                    default:
                                        continue;
                                }

                            default:
                                break;
                        }
                    }
                }
            }

            // Shots move once per tick after all enemies. Because a single catch surrounds both,
            // an exception in any enemy skips the remaining enemies and updateShots for that tick.
            updateShots();

        } catch (Exception e) {
        }
    }

    /**
     * Decides how an enemy reacts when the player's box overlaps it. It records whether the player
     * faces the enemy, lets some game.spawnCount values decide the outcome outright, and otherwise
     * maps game.sprite to a hurt, a heavy hit or no hit; with no hit the enemy may counterattack
     * or move. Damage accumulates in slot 11 and is clamped at maxHealth at the end, which also
     * resets game.loadStep so die starts fresh on a later tick. Exceptions are swallowed.
     */
    private void changeState(int selectedSprite, int collision) {
        try {
            int level = game.spawnCount;
            byte facing = game.facing;
            int playerSprite = game.sprite;

            // Slot 13 becomes 1 when the player is left of the enemy facing 0, or right of it
            // facing 4, that is when the player faces it. Most damaging branches below require
            // this front hit.
            if (collision <= 3 && facing == 0 || collision > 3 && facing == 4) {
                entities[selectedSprite][13] = 1;
            } else {
                entities[selectedSprite][13] = 0;
            }

            // break resolved jumps past all hit handling to the final clamp. A plain break out of
            // the spawnCount switch continues into the game.sprite handling below.
            resolved: {
                switch (level) {
                    case -7:
                    case -6:
                    case 28: {
                        // The long packs one byte per enemy type. Shifting it right by type * 8
                        // and casting to byte takes byte number type, counting from the least
                        // significant. Every per-type action in this class is picked this way.
                        byte idleState = (byte) (int) (137842657536L >> (entities[selectedSprite][0] << 3));
                        // An enemy not already in its idle action is put there and the method
                        // returns, skipping the final clamp on that call.
                        if (entities[selectedSprite][3] != idleState) {
                            entities[selectedSprite][3] = (short) idleState;
                            entities[selectedSprite][5] = 0;
                            entities[selectedSprite][7] = 0;
                            return;
                        }
                        break resolved;
                    }

                    case -2:
                    case -1: {
                        // While blinkTimer runs outside stage 6 the plain break sends the hit on
                        // to the game.sprite handling.
                        if (game.blinkTimer != 0 && game.stage != 6) {
                            break;
                        }

                        // The box is narrowed by 8 px but stretched 100 px vertically, so almost
                        // any horizontal overlap counts. A hit puts the enemy into the per-type
                        // action that attack handles as jumpState, unless isHurt finds it already
                        // in a hurt action.
                        int hit = checkPlayerCollision(
                                entities[selectedSprite][1] + Math.abs(entities[selectedSprite][10]),
                                entities[selectedSprite][2], entities[selectedSprite][8], -8, 100);

                        if (hit > 0 && !isHurt(selectedSprite)) {
                            entities[selectedSprite][3] = (short) (byte) (int) (137876678406L >> (entities[selectedSprite][0] << 3));

                            if (!isWallAhead(selectedSprite, (byte) (entities[selectedSprite][8] ^ 4))
                                    && !isGapAhead(selectedSprite, 0, (byte) (entities[selectedSprite][8] ^ 4))
                                    && entities[selectedSprite][0] != 4) {
                                // 4 - (hit >> 2 << 3) is 4 with the player on the left (hit 1–3)
                                // and -4 on the right (4–6), pushing the enemy away. The push is
                                // skipped when a wall or gap lies behind it or the type is 4.
                                entities[selectedSprite][1] += 4 - (hit >> 2 << 3);
                            }
                        }
                        break;
                    }

                    case 5:
                    case 21:
                    case 33: {
                        // For spawnCount 5, 21 and 33 the enemy enters that same action and is
                        // pushed 4 px away once, with no damage, and the game.sprite handling is
                        // skipped.
                        byte jumpState = (byte) (int) (137876678406L >> (entities[selectedSprite][0] << 3));
                        if (entities[selectedSprite][3] != jumpState) {
                            entities[selectedSprite][3] = (short) jumpState;
                            if (!isWallAhead(selectedSprite, entities[selectedSprite][8] ^ 4)
                                    && !isGapAhead(selectedSprite, 0, entities[selectedSprite][8] ^ 4)
                                    && entities[selectedSprite][0] != 4) {
                                entities[selectedSprite][1] += 4 - (collision >> 2 << 3);
                            }
                        }
                        break resolved;
                    }

                    // spawnCount 9 leaves the enemy untouched.
                    case 9:
                        break resolved;

                    case 26:
                        // At spawnCount 26 only front hits count: game.sprite 18 deals a heavy
                        // hit, 21 and 34 a light hit and any other pose nothing. targetEnemy
                        // records the enemy in every case.
                        if (entities[selectedSprite][13] == 1) {
                            byte hurtState = (byte) (int) (150828485892L >> (entities[selectedSprite][0] << 3));
                            byte deadState = (byte) (int) (155140296197L >> (entities[selectedSprite][0] << 3));

                            if (playerSprite != 21 && playerSprite != 34) {
                                if (playerSprite == 18) {
                                    // modifier is 1 + (slot 12 & 2), so 1 or 3, and it is added
                                    // once more when slot 12 is above 3. Example: slot 12 = 6
                                    // gives modifier 3, so +3 now and +3 on entering the dead
                                    // action, 6 in total.
                                    int modifier = 1 + (entities[selectedSprite][12] & 2);

                                    if (entities[selectedSprite][12] > 3) {
                                        entities[selectedSprite][11] += modifier;
                                    }

                                    if (entities[selectedSprite][3] != deadState) {
                                        entities[selectedSprite][3] = (short) deadState;
                                        entities[selectedSprite][11] += modifier;
                                        entities[selectedSprite][5] = 0;
                                        entities[selectedSprite][7] = 0;
                                    }
                                }
                            } else if (entities[selectedSprite][3] != hurtState) {
                                entities[selectedSprite][3] = (short) hurtState;
                                // A light hit adds 1 damage and restarts the hurt action. While
                                // the hurt action is already playing, further light hits do
                                // nothing.
                                entities[selectedSprite][11]++;
                                entities[selectedSprite][5] = 0;
                                entities[selectedSprite][7] = 0;
                            }
                            targetEnemy = selectedSprite;
                        }
                        break resolved;

                    case 27:
                        if (entities[selectedSprite][13] == 1) {
                            byte hurtState = (byte) (int) (150828485892L >> (entities[selectedSprite][0] << 3));
                            byte deadState = (byte) (int) (155140296197L >> (entities[selectedSprite][0] << 3));

                            // spawnCount 27 works like 26 with different poses: 34 deals the heavy
                            // hit, and 26, 21, 18 and 31 the light hit.
                            if (playerSprite != 26 && playerSprite != 21 && playerSprite != 18 && playerSprite != 31) {
                                if (playerSprite == 34) {
                                    int modifier = 1 + (entities[selectedSprite][12] & 2);

                                    if (entities[selectedSprite][12] > 3) {
                                        entities[selectedSprite][11] += modifier;
                                    }

                                    if (entities[selectedSprite][3] != deadState) {
                                        entities[selectedSprite][3] = (short) deadState;
                                        entities[selectedSprite][11] += modifier;
                                        entities[selectedSprite][5] = 0;
                                        entities[selectedSprite][7] = 0;
                                    }
                                }
                            } else if (entities[selectedSprite][3] != hurtState) {
                                entities[selectedSprite][3] = (short) hurtState;
                                entities[selectedSprite][11]++;
                                entities[selectedSprite][5] = 0;
                                entities[selectedSprite][7] = 0;
                            }
                            targetEnemy = selectedSprite;
                        }
                        break resolved;

                    default:
                        break;
                }

                // 0 = hurt, 1 = heavy hit, 2 = no hit
                int hitType = 2;

                // Front hits from sprites 14, 16, 21, 23 and 45 hurt, and from 18, 26, 31 and 34
                // they hit hard. Sprite 27 hits hard except at spawnCount -1, where it only hurts.
                switch (playerSprite) {
                    case 14:
                    case 16:
                    case 21:
                    case 23:
                    case 45:
                        if (entities[selectedSprite][13] == 1) {
                            hitType = 0;
                        }
                        break;

                    case 18:
                    case 26:
                    case 31:
                    case 34:
                        if (entities[selectedSprite][13] == 1) {
                            hitType = 1;
                        }
                        break;

                    case 27:
                        if (entities[selectedSprite][13] == 1) {
                            if (level == -1) {
                                hitType = 0;
                                break;
                            }
                            hitType = 1;
                        }
                        break;

                    case 152:
                        // Sprite 152 hits hard whatever the facing, as long as the player's y is
                        // within 21 px of the enemy's; otherwise it clears game.blinkTimer and
                        // deals nothing.
                        if (Math.abs(game.cameraY + game.centerY - entities[selectedSprite][2]) <= 21) {
                            hitType = 1;
                            break;
                        }
                        game.blinkTimer = 0;
                        break;

                    default:
                        hitType = 2;

                        // With no damaging pose the overlap is measured again with a 5 px shrink.
                        // If the boxes still overlap the enemy may counterattack; if not, it moves
                        // on through updateMovement.
                        collision = checkPlayerCollision(
                                entities[selectedSprite][1] + Math.abs(entities[selectedSprite][10]),
                                entities[selectedSprite][2], entities[selectedSprite][8], -5, 0);

                        if (collision > 0 && (game.spawnCount != 15 && game.spawnCount != -9 && game.spawnCount != 21)) {
                            // An enemy in a hurt action does not counterattack, and neither does
                            // any enemy while spawnCount is 26–28.
                            if (!isHurt(selectedSprite) && (level < 26 || level > 28)) {
                                byte idleState = (byte) (int) (137842657536L >> (entities[selectedSprite][0] << 3));

                                // This constant gives the same per-type action that patrol uses as
                                // walkState, so a walking enemy drops to idle before it chooses.
                                if (entities[selectedSprite][3] == (142154467841L >> (entities[selectedSprite][0] << 3) & 0xffL)) {
                                    entities[selectedSprite][3] = (short) idleState;
                                }

                                // (byte)(nextInt & slot 12) == 1 sets the chance per overlap tick.
                                // Slot 12 = 3 fires on 1 in 4, slot 12 = 1 on 1 in 2, and a mask
                                // with bit 0 clear never fires.
                                if ((byte) (random.nextInt() & entities[selectedSprite][12]) == 1
                                        && entities[selectedSprite][3] == idleState) {
                                    byte swingState = (byte) (int) (146483055363L >> (entities[selectedSprite][0] << 3));
                                    byte grabState = (byte) (int) (159401774082L >> (entities[selectedSprite][0] << 3));

                                    // fadeDir 1 forces idle and breaks out of the pose switch
                                    // without an attack.
                                    if (game.fadeDir == 1) {
                                        entities[selectedSprite][3] = (short) idleState;
                                        break;
                                    }

                                    // spawnCount 3 and 5 choose the per-type grab action (the one
                                    // attack handles as grabState). Other values except -1 choose
                                    // the swing action, and at -1 the choice depends on where the
                                    // player is.
                                    if (level != 3 && (level != 5 || level == 4 && level == -1)) {
                                        if (level != -1 && game.fadeDir != 1) {
                                            entities[selectedSprite][3] = (short) swingState;
                                        } else {
                                            if (game.fadeDir == 1) {
                                                entities[selectedSprite][3] = (short) idleState;
                                                break;
                                            }

                                            // At spawnCount -1, collision 1 or 4 (player higher)
                                            // gives the swing and 2 or 5 (player lower) gives the
                                            // grab. Collision 3 or 6 gives a type-specific random
                                            // action.
                                            if (collision != 1 && (collision != 4 || game.fadeDir == 1)) {
                                                if (collision != 2 && (collision != 5 || level == 4 && level == -1)) {
                                                    switch (entities[selectedSprite][0]) {
                                                        case 0:
                                                            // Type 0 picks action 2 or 3, type 2 action 18 or
                                                            // 22, and type 3 action 27, 28 or 29. (nextInt & 3)
                                                            // % 3 maps both 0 and 3 to 0, so 27 comes up half
                                                            // the time. Other types keep their action.
                                                            entities[selectedSprite][3] = (short) ((random.nextInt() & 1) + 2);
                                                            break;
                                                        case 2:
                                                            entities[selectedSprite][3] = (short) ((random.nextInt() & 1) * 4 + 18);
                                                            break;
                                                        case 3:
                                                            entities[selectedSprite][3] = (short) ((random.nextInt() & 3) % 3 + 27);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else {
                                                    entities[selectedSprite][3] = (short) grabState;
                                                }
                                            } else {
                                                entities[selectedSprite][3] = (short) swingState;
                                            }
                                        }
                                    } else {
                                        entities[selectedSprite][3] = (short) grabState;
                                    }

                                    // A new action restarts at tick 0 and frame index 0, so
                                    // animate plays it from its first frame.
                                    entities[selectedSprite][5] = 0;
                                    entities[selectedSprite][7] = 0;
                                }
                            }
                            break;
                        }

                        // Reached only when the narrowed overlap test failed.
                        updateMovement(selectedSprite);
                        break;
                }

                // A hurt applies to front hits only, because hitType 0 was set only when slot 13
                // is 1.
                if (hitType == 0) {
                    byte hurtState = (byte) (int) (150828485892L >> (entities[selectedSprite][0] << 3));
                    byte deadState = (byte) (int) (155140296197L >> (entities[selectedSprite][0] << 3));

                    // Type 4 takes 4 extra damage per hurt while game.attackType is positive, even
                    // while the hurt action is already playing.
                    if (entities[selectedSprite][0] == 4 && game.attackType > 0) {
                        entities[selectedSprite][11] += 4;
                    }

                    if (entities[selectedSprite][3] != hurtState && entities[selectedSprite][3] != deadState) {
                        // The second-to-last slot counts hits that started a hurt or dead action.
                        entities[selectedSprite][entities[selectedSprite].length - 2]++;
                        // The action becomes hurtState or hurtState + 1 at random. If the result
                        // equals the per-type dead action the damage is 2, otherwise 1.
                        entities[selectedSprite][3] = (short) ((random.nextInt() & 1) + hurtState);

                        if (entities[selectedSprite][3] == deadState) {
                            entities[selectedSprite][11] += 2;
                        } else {
                            entities[selectedSprite][11]++;
                        }

                        // game.dirty becomes 2 for sprite 21, 3 for sprite 31 and 1 otherwise.
                        if (playerSprite == 21) {
                            game.dirty = 2;
                        } else if (playerSprite == 31) {
                            game.dirty = 3;
                        } else {
                            game.dirty = 1;
                        }

                        // Each damaging hit made while attackType is non-zero adds 2 to coinCount
                        // and clears attackType at 12. Starting from 0, that happens on the sixth
                        // hit.
                        if (game.attackType != 0) {
                            game.coinCount += 2;
                            if (game.coinCount >= 12) {
                                game.attackType = 0;
                            }
                        }

                        entities[selectedSprite][5] = 0;
                        entities[selectedSprite][7] = 0;
                    }

                } else if (hitType == 1) {
                    // A heavy hit uses the same modifier as spawnCount 26 and 27 but can add it
                    // three times. Example: slot 12 = 7 gives modifier 3, so +3 now, and if the
                    // dead action starts, +3 and +3 more, 9 in all. Slot 12 = 1 gives modifier 1
                    // and only the final +1.
                    byte deadState = (byte) (int) (155140296197L >> (entities[selectedSprite][0] << 3));

                    int modifier = 1 + (entities[selectedSprite][12] & 2);

                    if (entities[selectedSprite][12] > 3) {
                        entities[selectedSprite][11] += modifier;
                    }

                    if (entities[selectedSprite][3] != deadState) {
                        if (entities[selectedSprite][12] > 3) {
                            entities[selectedSprite][11] += modifier;
                        }

                        entities[selectedSprite][entities[selectedSprite].length - 2]++;
                        entities[selectedSprite][3] = (short) deadState;
                        entities[selectedSprite][11] += modifier;
                        entities[selectedSprite][5] = 0;
                        entities[selectedSprite][7] = 0;

                        // Sprite 27 also knocks the enemy 12 px away, since 12 - (collision >> 2)
                        // * 24 is 12 or -12, when the space behind it is clear.
                        if (playerSprite == 27) {
                            if (!isWallAhead(selectedSprite, entities[selectedSprite][8] ^ 4)
                                    && !isGapAhead(selectedSprite, 0, entities[selectedSprite][8] ^ 4)) {
                                entities[selectedSprite][1] += 12 - (collision >> 2) * 24;
                            }

                            // At spawnCount 29 the player state becomes -11 with the timer reset.
                            // At -8 the enemy is knocked back a second time and its damage is set
                            // to maxHealth, so the clamp below treats it as dead.
                            if (level == 29) {
                                game.spawnCount = -11;
                                game.timer = 0;
                            } else if (level == -8) {
                                if (!isWallAhead(selectedSprite, entities[selectedSprite][8] ^ 4)
                                        && !isGapAhead(selectedSprite, 0, entities[selectedSprite][8] ^ 4)) {
                                    entities[selectedSprite][1] += 12 - (collision >> 2) * 24;
                                }

                                entities[selectedSprite][11] = (short) maxHealth;
                            }
                        } else if (playerSprite == 34) {
                            game.dirty = 4;
                        } else {
                            game.dirty = 1;
                        }

                        if (game.attackType != 0) {
                            game.coinCount += 2;
                            if (game.coinCount >= 12) {
                                game.attackType = 0;
                            }
                        }
                    }
                }
            }

            // At maxHealth the damage is clamped and the alert slot cleared, since die reuses that
            // slot as a one-shot flag. game.loadStep becomes 0, which die reads as the start of a
            // death animation.
            if (entities[selectedSprite][11] >= maxHealth) {
                entities[selectedSprite][11] = (short) maxHealth;
                entities[selectedSprite][entities[selectedSprite].length - 1] = 0;
                game.loadStep = 0;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Moves or stops an enemy that has nothing to react to, and never changes a dying one. It
     * turns away from blocking enemies, walls and gaps, where type 0 hops with action 7 if it can,
     * and steps a walking enemy 2 px toward a nearby player. Some game.spawnCount, blinkTimer and
     * game.sprite values stop walking. Position changes go to slot 1, the patrol origin, so
     * patrol's offset is kept.
     */
    private void updateMovement(int index) {
        try {
            // Each per-type action is one byte of a packed long, selected by type as in
            // changeState.
            byte defaultStill = (byte) (int) (137842657536L >> (entities[index][0] << 3));
            byte defaultPattern = (byte) (int) (142154467841L >> (entities[index][0] << 3));
            byte defaultDie = (byte) (int) (155140296197L >> (entities[index][0] << 3));
            byte defaultJump = (byte) (int) (137876678406L >> (entities[index][0] << 3));
            int level = game.spawnCount;

            // no movement while dying
            if (entities[index][3] != defaultDie) {
                // When another enemy overlaps in front, type 0 starts action 7 once with its tick
                // reset, and other types drop from walking to idle.
                if (isBlocked(index)) {
                    if (entities[index][0] == 0) {
                        if (entities[index][3] != 7) {
                            entities[index][3] = 7;
                            entities[index][5] = 0;
                        }
                    } else if (entities[index][3] == defaultPattern) {
                        entities[index][3] = (short) defaultStill;
                    }

                } else if (level >= 6 && level <= 12 || level == 17 || level == 18) {
                    // spawnCount 6–12, 17 and 18 hold a walking enemy in place.
                    if (entities[index][3] == defaultPattern) {
                        entities[index][3] = (short) defaultStill;
                    }

                } else if (game.blinkTimer != 8 && game.sprite != 27 && level != 29) {
                    if (isWallAhead(index, entities[index][8]) && entities[index][3] != 7) {
                        if (entities[index][0] == 0) {
                            // For type 0 a wall ahead is probed again 30 px above y, 8 px ahead
                            // in the facing direction. A tile in 320–422, or
                            // 458 or 459, means the wall is too tall and the enemy stands in
                            // action 0. Otherwise it starts the action 7 hop that updateHop
                            // plays.
                            if (getTileAt((1 - (entities[index][8] >> 1)) * 8, -30, index) >= 320
                                    && getTileAt((1 - (entities[index][8] >> 1)) * 8, -30, index) <= 422
                                    || getTileAt((1 - (entities[index][8] >> 1)) * 8, -30, index) == 458
                                    || getTileAt((1 - (entities[index][8] >> 1)) * 8, -30, index) == 459) {
                                if (entities[index][3] != 0) {
                                    entities[index][3] = 0;
                                    entities[index][5] = 0;
                                    entities[index][7] = 0;
                                }
                            } else if (entities[index][3] != 7) {
                                entities[index][3] = 7;
                                entities[index][5] = 0;
                                entities[index][7] = 0;
                            }
                        } else if (entities[index][3] == defaultPattern) {
                            entities[index][3] = (short) defaultStill;
                            entities[index][5] = 0;
                            entities[index][7] = 0;
                        }

                    } else if (isGapAhead(index, 0, entities[index][8]) && entities[index][3] != 7) {
                        // At a gap ahead, type 0 hops with action 7 when isGapAhead mode 1
                        // finds a landing spot and otherwise stands in action 0; other types stop
                        // walking.
                        if (entities[index][0] == 0) {
                            if (isGapAhead(index, 1, entities[index][8])) {
                                if (entities[index][3] != 7) {
                                    entities[index][3] = 7;
                                    entities[index][5] = 0;
                                    entities[index][7] = 0;
                                }
                            } else if (entities[index][3] != 0) {
                                entities[index][3] = 0;
                                entities[index][5] = 0;
                                entities[index][7] = 0;
                            }
                        } else if (entities[index][3] == defaultPattern) {
                            entities[index][3] = (short) defaultStill;
                            entities[index][5] = 0;
                            entities[index][7] = 0;
                        }

                    } else {
                        // entity can move or is already moving
                        if (getTileAt((1 - (entities[index][8] >> 1)) * 8, -15, index) < 320 && entities[index][3] == defaultStill
                                && entities[index][3] != defaultJump) {
                            // A tile below 320 at 15 px above y, 8 px ahead in the facing
                            // direction, lets an idle enemy start walking.
                            entities[index][3] = (short) defaultPattern;
                        }

                        if (entities[index][3] == defaultPattern) {
                            // A walking enemy within 100 px horizontally and 40 px vertically of
                            // the player shifts 2 px toward it. Subtracting 2 - (collision >> 2 <<
                            // 2) gives -2 with the player on the left and +2 on the right.
                            int collision = checkPlayerCollision(entities[index][1] + Math.abs(entities[index][10]),
                                    entities[index][2], entities[index][8], 100, 40);
                            if (collision > 0 && entities[index][3] != defaultJump) {
                                entities[index][1] -= 2 - (collision >> 2 << 2);
                            }
                        }
                    }

                } else if (entities[index][9] == 2 && entities[index][3] != 41) {
                    // While blinkTimer is 8, game.sprite is 27 or spawnCount is 29, a flying enemy
                    // switches to action 41 once.
                    entities[index][3] = 41;
                    entities[index][5] = 0;
                    entities[index][7] = 0;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Walks an idle enemy back and forth. Slot 10 runs from -range to +range in 2 px steps and the
     * drawn x is origin + |slot 10|, so the enemy moves toward smaller x while slot 10 is negative
     * and back while it is positive. Alert enemies stand still instead, and a blocked enemy turns
     * around in place. Exceptions are swallowed.
     */
    private void patrol(int index) {
        try {
            byte idleState = (byte) (int) (137842657536L >> (entities[index][0] << 3));
            byte walkState = (byte) (int) (142154467841L >> (entities[index][0] << 3));
            byte dieState = (byte) (int) (155140296197L >> (entities[index][0] << 3));

            if (entities[index][3] != 8 && entities[index][3] != 7 && entities[index][3] != dieState) {
                // A positive last slot, set by update when the player is noticed, makes a ground
                // enemy stand idle and count up. Past 100 it drops to 0 and patrolling resumes. A
                // flying enemy instead has slot 15 set to 30 once it is above 4.
                if (entities[index][entities[index].length - 1] > 0) {
                    if (entities[index][9] == 2) {
                        if (entities[index][15] > 4) {
                            entities[index][15] = 30;
                        }
                    } else {
                        entities[index][entities[index].length - 1]++;
                        entities[index][3] = (short) idleState;
                        if (entities[index][entities[index].length - 1] > 100) {
                            entities[index][entities[index].length - 1] = 0;
                        }
                    }

                } else if (!isGapAhead(index, 0, (byte) entities[index][8]) && !isWallAhead(index, (byte) entities[index][8])) {
                    // walk to the end of the patrol range, then turn
                    if (Math.abs(entities[index][10]) >= entities[index][4] && !isWallAhead(index, (byte) entities[index][8])) {
                        // At the end of the range the offset is negated and then stepped, which
                        // keeps the drawn x continuous. Example: with range 20, slot 10 goes from
                        // 20 to -18, so x goes origin + 20, then + 18.
                        entities[index][10] = (short) -entities[index][10];
                        entities[index][8] = 4;
                        entities[index][10] += 2;
                        entities[index][3] = (short) idleState;
                    } else {
                        entities[index][3] = (short) walkState;
                        entities[index][10] += 2;
                    }

                    // Facing follows the sign of slot 10, so it is 4 while x is decreasing.
                    if (entities[index][10] < 0) {
                        entities[index][8] = 4;
                    } else {
                        entities[index][8] = 0;
                    }

                } else if (entities[index][3] != 7 && entities[index][3] != 8) {
                    // blocked: move the patrol origin and turn around
                    if (entities[index][10] < 0) {
                        // Re-anchoring keeps the drawn x where it is. A negative offset folds into
                        // the origin and becomes 0, so x grows next. A positive one moves the
                        // origin back by range minus offset and sets the offset to range, so the
                        // next tick reverses. Example: origin 100, range 20, offset 12 gives
                        // origin 92, offset 20, and x stays 112.
                        entities[index][1] = (short) (entities[index][1] + Math.abs(entities[index][10]));
                        entities[index][10] = 0;
                    } else {
                        entities[index][1] = (short) (entities[index][1] - (entities[index][4] - Math.abs(entities[index][10])));
                        entities[index][10] = entities[index][4];
                    }
                    // Facing flips between 0 and 4 together with the re-anchor.
                    entities[index][8] ^= 4;
                    entities[index][3] = (short) idleState;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Plays out an enemy's death on every tick that update sees its damage at maxHealth. The first
     * call after changeState cleared game.loadStep switches to the dying action. Later calls move
     * the body, draw it on every other tick, and once the tick reaches a per-type count they park
     * it at x -1000 and add the score. game.loadStep is one shared counter, so only a row that
     * finds it at 0 gets its dying action set.
     */
    private void die(int index) {
        byte fallState = (byte) (int) (538889186355L >> (entities[index][0] << 3));
        byte dyingState = (byte) (int) (155141541637L >> (entities[index][0] << 3));

        entities[index][11] = (short) maxHealth;
        entities[index][13] = 0;

        if (game.loadStep == 0) {
            if (entities[index][0] == 1 || entities[index][0] == 3) {
                // Types 1 and 3 copy spawnCount into game.delay2 and record their row in
                // targetEnemy.
                game.delay2 = (short) game.spawnCount;
                targetEnemy = index;
            }
            entities[index][3] = (short) dyingState;
            // Starting at tick 4 with frame index 1 makes animate show the sequence's second frame
            // first.
            entities[index][5] = 4;
            entities[index][7] = 1;
        }
        game.loadStep++;

        // side is the player's side from a wide 100 × 40 test. 6 - (side >> 2) * 12 gives 6 or -6,
        // pushing the body away from the player. With no overlap side is 0, which pushes as if the
        // player were on the left.
        int side = checkPlayerCollision(entities[index][1] + Math.abs(entities[index][10]), entities[index][2],
                entities[index][8], 100, 40);

        // From tick 3 of the dying action, a body of any type other than 1 jumps 24 px up once,
        // with the last slot recording that it did. It then drifts 6 px and drops 8 px per tick
        // while airborne and can break a block it touches. Type 1 only drifts.
        if (entities[index][3] == dyingState && entities[index][5] >= 3) {
            if (entities[index][0] != 1) {
                if (entities[index][entities[index].length - 1] == 0) {
                    entities[index][2] -= 24;
                    entities[index][entities[index].length - 1]++;
                }
                if (isOnGround(index) == 0) {
                    entities[index][1] += 6 - (side >> 2) * 12;
                    entities[index][2] += 8;
                }
                hitBlocks(index);
            } else {
                entities[index][1] += 6 - (side >> 2) * 12;
            }
        }

        // Even ticks go through animate, which draws and advances the tick; odd ticks only advance
        // it. The body is therefore drawn on every other call.
        if ((entities[index][5] & 1) == 0) {
            animate(index);
        } else {
            entities[index][5]++;
        }

        // spawnCount -4 returns to 0 with timer and animFrame reset.
        if (game.spawnCount == -4) {
            game.spawnCount = 0;
            game.timer = 0;
            game.animFrame = 0;
        }

        // An airborne body with no wall behind it drifts a further 12 px per tick (12 - (side >>
        // 2) * 24 is 12 or -12).
        if (!isWallAhead(index, entities[index][8] ^ 4) && isOnGround(index) == 0) {
            entities[index][1] += 12 - (side >> 2) * 24;
        }

        // The per-type byte of this constant is the tick at which the death ends.
        byte deathFrames = (byte) (int) (51758763023L >> (entities[index][0] << 3));
        if (entities[index][5] >= deathFrames) {
            if (game.stage == 2 && index == 9) {
                // In stage 2 the death of row 9 moves sprite row 2 to where the body ends.
                sprites[2][1] = (short) (entities[index][1] + Math.abs(entities[index][10]));
                sprites[2][2] = entities[index][2];
            }

            // Parking at x -1000 takes the row out of update's view window, so it is no longer
            // processed unless slot 9 is 2.
            entities[index][1] = -1000;
            game.loadStep = 0;

            // The score is the per-type byte of this constant, or a flat 500 for flying enemies,
            // plus 150 while attackType is positive.
            long reward = 755823462500L >> (entities[index][0] << 3) & 0xffL;
            game.score = (int) (game.score + (entities[index][9] == 2 ? 500L : reward));
            game.bonusTimer = 0;

            if (game.attackType > 0) {
                game.score += 150;
            }

            // In stage 6 a completed death ends play: the end image is loaded, music stops and
            // game.state becomes -2.
            if (game.stage == 6) {
                try {
                    game.overlayImage = Image.createImage("/end");
                } catch (Exception e) {
                }
                game.stopMusic();
                game.state = -2;
                GameCanvas.actionCode = 0;
                game.delay2 = 0;
            }
        }
    }

    /**
     * Applies gravity and the effects of the current action every tick. Hurt and dead actions
     * knock the enemy back. Grab and swing actions strike the player at a fixed tick, and the jump
     * action slides the enemy while it is clear behind. A strike lowers game.baseY2 by 8; at 0 or
     * below it is clamped, the timer is reset and game.sprite set to 40. collision is the side
     * code from update (1–3 player left, 4–6 right).
     */
    private void attack(int index, int collision) {
        try {
            byte idleState = (byte) (int) (137842657536L >> (entities[index][0] << 3));
            byte jumpState = (byte) (int) (137876678406L >> (entities[index][0] << 3));
            byte dieState = (byte) (int) (155140296197L >> (entities[index][0] << 3));
            byte swingState = (byte) (int) (146483055363L >> (entities[index][0] << 3));
            byte grabState = (byte) (int) (159401774082L >> (entities[index][0] << 3));
            byte hurtState = (byte) (int) (150828485892L >> (entities[index][0] << 3));
            byte deadState = (byte) (int) (155140296197L >> (entities[index][0] << 3));

            // falling
            if (isOnGround(index) == 0 && entities[index][3] != dieState) {
                // Type 0 enters action 8 when airborne, and updateFall lands it. Other types
                // fall 4 px per tick, except during ticks 9–14 of action 12. A tile 352 or 353 20
                // px below removes the enemy at once by parking it at x -1000.
                if (entities[index][0] == 0) {
                    if (entities[index][3] != 8 && entities[index][3] != 7) {
                        entities[index][3] = 8;
                        entities[index][5] = 0;
                        entities[index][7] = 0;
                    }
                } else if (entities[index][3] != 12 || entities[index][5] < 9 || entities[index][5] >= 15) {
                    int tile = getTileAt(0, 20, index);
                    if (tile == 352 || tile == 353) {
                        entities[index][1] = -1000;
                    }
                    entities[index][2] += 4;
                }
            }

            // A hurt enemy gets a one-time 2 px push away from the player on the first tick of the
            // hurt action, unless a wall is behind it.
            if (entities[index][3] == hurtState) {
                if (!isWallAhead(index, entities[index][8] ^ 4) && entities[index][5] == 0) {
                    entities[index][1] += 2 - (collision >> 2 << 2);
                }

            } else if (entities[index][3] == deadState) {
                // A dead enemy is pushed 10 px on tick 4. While airborne after tick 8 it falls 8
                // px per tick with the tick held at 9, so its action does not finish in the air.
                if (!isWallAhead(index, entities[index][8] ^ 4)) {
                    if (entities[index][5] == 4) {
                        entities[index][1] += 10 - (collision >> 2) * 20;
                    }
                    if (isOnGround(index) == 0 && entities[index][5] > 8) {
                        entities[index][2] += 8;
                        int tile = getTileAt(0, 20, index);
                        if (tile == 352 || tile == 353) {
                            entities[index][1] = -1000;
                        }
                        entities[index][5] = 9;
                    }
                }
                // A dead enemy breaks the first intact block its frame touches.
                hitBlocks(index);

            } else if (entities[index][3] == grabState) {
                // The grab lands at tick 12 for types 0–3 and at tick 4 for types 4–7, since 12 -
                // (type >> 2) * 8.
                if (entities[index][5] == 12 - (entities[index][0] >> 2) * 8) {
                    // At spawnCount -1 or -2 the grab only sets hitReaction 18. Otherwise it needs
                    // spawnCount other than 9, and either hitWall(0) returning 1 or spawnCount 4.
                    if (game.spawnCount != -1 && game.spawnCount != -2) {
                        if (game.spawnCount != 9 && (game.hitWall((byte) 0) == 1 || game.spawnCount == 4)) {
                            game.dirty = 6;
                            game.spawnCount = 9;
                            game.baseY2 -= 8;
                            if (game.baseY2 <= 0) {
                                game.timer = 0;
                                game.sprite = 40;
                                game.baseY2 = 0;
                            }
                            GameCanvas.actionCode = 0;
                            game.animFrame = 0;
                        }
                    } else {
                        game.hitReaction = 18;
                    }
                }

            } else if (entities[index][3] != swingState && entities[index][3] != 28 || entities[index][5] != 8 || game.fadeDir == 1) {
                // The enclosing branch runs unless the action is the swing or 28 at tick 8 with
                // fadeDir not 1. In the jump action the enemy slides 2 px away from the player
                // while it is clear behind; otherwise it returns to idle.
                if (entities[index][3] == jumpState) {
                    if (!isWallAhead(index, (byte) (entities[index][8] ^ 4)) && !isGapAhead(index, 0, (byte) (entities[index][8] ^ 4))
                            && entities[index][0] != 4) {
                        entities[index][1] += 2 - (collision >> 2 << 2);
                    } else {
                        entities[index][3] = (short) idleState;
                        entities[index][5] = 0;
                        entities[index][7] = 0;
                    }
                } else if (entities[index][3] == 44
                        && checkPlayerCollision(entities[index][1] + Math.abs(entities[index][10]), entities[index][2], entities[index][8], -5, 0) > 0
                        && game.spawnCount != 9 && game.spawnCount != 3 && game.spawnCount != 5 && game.spawnCount != 33) {
                    // Action 44 touching the player (boxes shrunk by 5 px) sets player state 9,
                    // unless spawnCount is 9, 3, 5 or 33.
                    game.dirty = 6;
                    game.spawnCount = 9;
                    game.baseY2 -= 8;
                    if (game.baseY2 <= 0) {
                        game.timer = 0;
                        game.sprite = 40;
                        game.baseY2 = 0;
                    }
                    GameCanvas.actionCode = 0;
                    game.animFrame = 0;
                }

            } else if (game.spawnCount != 9 && game.spawnCount != 13 && game.state != -1) {
                // The swing or action 28 connects at tick 8. When hitWall(0) is 1 or spawnCount is
                // 4 or 15, the player state becomes ((nextInt & 1) << 2) + 9, so 9 or 13 at
                // random. At spawnCount -1 or -2 it becomes -11 instead.
                if (game.spawnCount != -1 && game.spawnCount != -2) {
                    if (game.hitWall((byte) 0) == 1 || game.spawnCount == 4 || game.spawnCount == 15) {
                        game.spawnCount = ((random.nextInt() & 1) << 2) + 9;
                        game.dirty = 5;
                        game.baseY2 -= 8;
                        if (game.baseY2 <= 0) {
                            game.timer = 0;
                            game.sprite = 40;
                            game.baseY2 = 0;
                        }
                        GameCanvas.actionCode = 0;
                        game.animFrame = 0;
                    }
                } else {
                    game.spawnCount = -11;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Moves each live shot 4 px per tick. A shot is removed when it hits a wall or gets a screen
     * width away from the player. On touching the player it is removed and game.baseY2 drops by
     * 20, unless game.spawnCount or game.state has one of the listed exempt values. The row count
     * in slot 0 follows every removal, and the shared row y is cleared when the count reaches 0.
     */
    private void updateShots() {
        try {
            for (int row = 0; row <= 1; row++) {
                for (byte slot = 1; slot <= 5; slot++) {
                    int hit = 0;
                    int emptyTile = 320;
                    int shotFrame = 116;

                    if (shots[row][slot] != 0) {
                        // 4 - (code >> 2 << 3) is 4 for codes 1–3 and -4 for codes 4–6. It is
                        // subtracted from x, so a shot fired at a player on the left travels left.
                        shots[row][slot] -= 4 - (shots[row][6 + slot] >> 2 << 3);

                        // tileAt reports 320 for any x more than a screen width from the player,
                        // so a shot that far away is dropped like one that hit a wall.
                        int tile = tileAt(shots[row][slot], shots[row][6] - 16, 0, 0);
                        if (tile >= 320 && tile <= 422) {
                            // shot hit a wall
                            shots[row][slot] = 0;
                            // The count never goes below 0, and at 0 the row's y is reset too.
                            shots[row][0]--;
                            if (shots[row][0] <= 0) {
                                shots[row][0] = 0;
                                shots[row][6] = 0;
                            }
                        } else if (game.spawnCount != -7 && game.spawnCount != 9 && game.state != -1 && game.spawnCount != -6
                                && game.spawnCount != 31 && game.spawnCount != 21
                                && checkFrameCollision(shots[row][slot] + TileMap.frameTable[shotFrame][0] - 2, shots[row][6] + 16,
                                        shotFrame, shots[row][6 + slot] >> 2 << 2, -8, 0) > 0
                                && game.spawnCount != -6 && game.spawnCount != 31) {
                            // shot hit the player
                            shots[row][slot] = 0;
                            shots[row][0]--;
                            if (shots[row][0] <= 0) {
                                shots[row][0] = 0;
                                shots[row][6] = 0;
                            }

                            // A hit on the player sets state 9 with dirty 5, or -11 when the state
                            // was -1 or -2.
                            if (game.spawnCount != -1 && game.spawnCount != -2) {
                                game.dirty = 5;
                                game.spawnCount = 9;
                            } else {
                                game.spawnCount = -11;
                            }

                            game.baseY2 -= 20;
                            if (game.baseY2 <= 0) {
                                game.timer = 0;
                                game.sprite = 40;
                                game.baseY2 = 0;
                            }
                            game.animFrame = 0;
                            GameCanvas.actionCode = 0;
                        }
                    }

                    if (shots[row][slot] != 0) {
                        // Frame 116 is drawn for codes 4–6 and 117 for codes 1–3.
                        TileMap.drawSprite(shots[row][slot], shots[row][6] - 16, shots[row][6 + slot] >> 2 << 2 == 4 ? 116 : 117, 2, 0);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean isHurt(int index) {
        try {
            short type = entities[index][0];
            short action = entities[index][3];

            // True when the action lies between two per-type bytes, inclusive. An exception, such
            // as a bad row index, reads as not hurt.
            return action >= (byte) (int) (142188088066L >> (type << 3)) && action <= (byte) (int) (155140361733L >> (type << 3));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs each block within two screens of the view. An intact block checks whether the player's
     * hit reaches it, may start breaking, and comes loose or settles as the tile under it changes.
     * A breaking block plays a short sequence and restores its saved tiles. A broken block reveals
     * its hidden sprite and moves itself out of range. Blocks occupy map tiles, so each change
     * writes TileMap.tiles and marks the area dirty.
     */
    public void updateBlocks() {
        for (byte index = 0; index < blocks.length; index++) {

            // The window spans two screens on every side of the view.
            if (blocks[index][0] >= TileMap.viewX - (game.screenWidth << 1) && blocks[index][0] <= TileMap.viewX + (game.screenWidth << 1)
                    && blocks[index][1] >= TileMap.viewY - (game.screenHeight << 1)
                    && blocks[index][1] <= TileMap.viewY + (game.screenHeight << 1)) {
                int blockFrame = 94;
                int crackFrame = 38;

                if (blocks[index][3] == 0) {
                    int attackType = game.attackType;
                    // Reach grows with attackType: 0 gives 5 px, 1 gives 1 * 10 + 5 = 15, 2 gives
                    // 2 * (10 >> 1) + 5 = 15, and 3 gives 3 * 5 + 5 = 20.
                    int reach = attackType * (10 >> (attackType >> 1)) + 5;
                    // unsupported is 1 when the tile 24 px below the block's y, at its x, is under
                    // 320. The index is row (y + 24) / 8 shifted left by tileShift plus column x /
                    // 8, with bit 15 masked off.
                    int unsupported = (TileMap.tiles[(blocks[index][1] + 24 >> 3 << game.tileShift) + (blocks[index][0] >> 3)] & 0x7fff) < 320 ? 1 : 0;
                    // The test is the player against block frame 94 placed 13 px lower, widened by
                    // reach and with its vertical extent reduced by 2 px.
                    int hit = checkFrameCollision(blocks[index][0], blocks[index][1] + 13, blockFrame, 0, reach, -2);

                    // A hit counts only while the player faces the block: facing 0 from the left
                    // or 4 from the right.
                    if (hit <= 3 && game.facing != 0 || hit > 3 && game.facing != 4) {
                        hit = 0;
                    }
                    // It is also ignored when the block's y is below the player's y plus half of
                    // centerY.
                    if (game.cameraY + game.centerY + game.centerY / 2 < blocks[index][1]) {
                        hit = 0;
                    }

                    if (hit > 0) {
                        int smash = 0;

                        // game.cooldown 53 or 20, or actionCode -20, on a supported block changes
                        // the player state. At spawnCount -1 it starts blinkTimer 20 if that is
                        // idle. Otherwise attackType 1, 2 or any other value sets spawnCount 17,
                        // 32 or 10 with its own timer, or 19 whenever spawnCount was 3. cooldown
                        // is then cleared, so the change happens once.
                        if (game.cooldown == 53 || game.cooldown == 20 || GameCanvas.actionCode == -20) {
                            if (unsupported == 0) {
                                if (game.spawnCount == -1) {
                                    if (game.blinkTimer == 0) {
                                        game.blinkTimer = 20;
                                    }
                                } else if (game.attackType == 1) {
                                    game.spawnCount = game.spawnCount == 3 ? 19 : 17;
                                    game.timer = game.spawnCount == 19 ? 0 : 9;
                                    game.animFrame = 3;
                                    game.mutePlay = 1;
                                } else if (game.attackType == 2) {
                                    game.spawnCount = game.spawnCount == 3 ? 19 : 32;
                                    game.timer = game.spawnCount == 19 ? 0 : 16;
                                    game.animFrame = 9;
                                } else {
                                    game.spawnCount = game.spawnCount == 3 ? 19 : 10;
                                    game.timer = 0;
                                    game.sprite = 0;
                                }
                                game.cooldown = 0;
                            }
                        }

                        // smash becomes 1 for sprite 152 at any height. It also becomes 1 for
                        // sprites 31, 45, 16, 21 and 27 (27 only when spawnCount is not 29) when
                        // the block's y is more than the player's y minus 20. Sprite 14 smashes
                        // only a block higher than that.
                        if ((game.sprite != 31 && game.sprite != 45 && game.sprite != 16
                                && (game.sprite != 27 || game.spawnCount == 29) && game.sprite != 21
                                || blocks[index][1] <= game.cameraY + game.centerY - 20) && game.sprite != 152) {
                            if (game.sprite == 14 && blocks[index][1] < game.cameraY + game.centerY - 20) {
                                smash = 1;
                            }
                        } else {
                            smash = 1;
                        }

                        // Only one block starts breaking until bumpPending is cleared, and an
                        // unsupported block never starts.
                        if (smash == 1 && unsupported == 0 && !bumpPending) {
                            bumpPending = true;
                            blocks[index][3] = 1;
                            blocks[index][4] = 0;
                            int brokenFrame = 38;
                        }
                    }

                    if (unsupported != 0) {
                        // nothing below: restore the original tiles once, then let the block fall
                        if (blocks[index][11] == 0) {
                            // On the first unsupported tick the seven saved tiles go back into the
                            // map: three across the top row and the outer two of the second and
                            // third rows. The area is marked dirty and slot 11 records that the
                            // block is loose; later ticks drop it 4 px each.
                            TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = blocks[index][6];
                            TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] >> 3)] = blocks[index][7];
                            TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = blocks[index][8];
                            TileMap.tiles[(blocks[index][1] + 8 >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = blocks[index][9];
                            TileMap.tiles[(blocks[index][1] + 8 >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = blocks[index][10];
                            TileMap.tiles[(blocks[index][1] + 16 >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = blocks[index][12];
                            TileMap.tiles[(blocks[index][1] + 16 >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = blocks[index][13];
                            game.renderer.markDirty(blocks[index][0] - 8, blocks[index][1], TileMap.frameTable[blockFrame][0] + 8, 24);
                            blocks[index][11] = 1;
                        } else {
                            blocks[index][1] += 4;
                        }
                    } else if (blocks[index][11] == 1) {
                        // make the block solid
                        TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = 320;
                        TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] >> 3)] = 320;
                        TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = 320;
                        TileMap.tiles[(blocks[index][1] + 8 >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = 320;
                        TileMap.tiles[(blocks[index][1] + 8 >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = 320;
                        TileMap.tiles[(blocks[index][1] + 16 >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = 320;
                        TileMap.tiles[(blocks[index][1] + 16 >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = 320;
                        game.renderer.markDirty(blocks[index][0] - 8, blocks[index][1], TileMap.frameTable[blockFrame][0] + 8, 24);
                        // Once supported again, a loose block stamps 320 into the same seven cells
                        // so the tile tests treat them as solid, then clears slot 11.
                        blocks[index][11] = 0;
                    }

                    // An intact block is drawn every tick with frame 94.
                    TileMap.drawSprite(blocks[index][0], blocks[index][1], blockFrame, 1, 0);

                } else if (blocks[index][3] == 1) {
                    // breaking
                    int frame;
                    // Slot 4 counts the breaking ticks. Tick 2 restores the saved tiles. Frame 95
                    // shows for ticks 0–2 and frame 96 after that, and the state becomes 2 at tick
                    // 6, so breaking lasts seven ticks.
                    if (blocks[index][4] < 3) {
                        if (blocks[index][4] == 2) {
                            int brokenFrame = 38;
                            TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = blocks[index][6];
                            TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] >> 3)] = blocks[index][7];
                            TileMap.tiles[(blocks[index][1] >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = blocks[index][8];
                            TileMap.tiles[(blocks[index][1] + 8 >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = blocks[index][9];
                            TileMap.tiles[(blocks[index][1] + 8 >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = blocks[index][10];
                            TileMap.tiles[(blocks[index][1] + 16 >> 3 << game.tileShift) + (blocks[index][0] - 8 >> 3)] = blocks[index][12];
                            TileMap.tiles[(blocks[index][1] + 16 >> 3 << game.tileShift) + (blocks[index][0] + 8 >> 3)] = blocks[index][13];
                            game.renderer.markDirty(blocks[index][0] - 8, blocks[index][1], TileMap.frameTable[blockFrame][0] + 8, 24);
                        }
                        frame = 95;
                    } else {
                        frame = 96;
                    }

                    if (blocks[index][4] >= 6) {
                        blocks[index][3] = 2;
                    }
                    blocks[index][4]++;
                    TileMap.drawSprite(blocks[index][0], blocks[index][1], frame, 2, 0);
                    // Cleared on every breaking tick, so another block may start once this one is
                    // under way.
                    bumpPending = false;

                } else if (blocks[index][3] == 2) {
                    // broken: reveal the hidden sprite
                    if (blocks[index][5] >= 0) {
                        // When slot 5 names another block, the hidden sprite appears only if that
                        // block is broken too. The sprite is placed at the block's x and 10 px
                        // below its y.
                        if (blocks[blocks[index][5]][3] == 2 && blocks[index][2] >= 0) {
                            sprites[blocks[index][2]][1] = blocks[index][0];
                            sprites[blocks[index][2]][2] = (short) (blocks[index][1] + 10);
                        }
                    } else if (blocks[index][2] >= 0) {
                        sprites[blocks[index][2]][1] = blocks[index][0];
                        sprites[blocks[index][2]][2] = (short) (blocks[index][1] + 10);
                    }
                    // -1000 - x makes x negative (120 becomes -1120) and moves the block outside
                    // the window, so this runs once. Hint areas test blocks[n][0] < 0 to tell that
                    // a block is gone.
                    blocks[index][0] = (short) (-1000 - blocks[index][0]);
                    bumpPending = false;
                }
            }
        }
    }

    /**
     * Runs action 44 for a flying enemy. The tick is pinned at 8, the enemy or trailX moves 4
     * px per call toward the side the player was on, and up to three copies of the current frame
     * are drawn depending on the distance between them. A wall ahead, or the trail closing in
     * after 30 counts, returns the enemy to action 0 and clears its alert slot.
     */
    private void drawTrail(int selectedSprite) {
        int drawn = 0;
        entities[selectedSprite][5] = 8;
        // Slot 16 is 1 or -1, so slide is ±4, and x -= slide moves toward the player's side.
        int slide = entities[selectedSprite][16] << 2;
        byte direction = (byte) entities[selectedSprite][8];

        if (!isWallAhead(selectedSprite, direction)) {
            // For the first 30 counts of slot 15 the enemy itself moves; after that trailX
            // moves instead.
            if (entities[selectedSprite][15] < 30) {
                entities[selectedSprite][1] -= slide;
            } else {
                trailX -= slide;
            }
        } else {
            entities[selectedSprite][3] = 0;
            entities[selectedSprite][15] = 0;
            entities[selectedSprite][entities[selectedSprite].length - 1] = 0;
        }

        // ends is the gap between the enemy and trailX. Under 32 px, one, two or three copies
        // are drawn two slides apart. Under 8 px after the 30th count the trail ends.
        int ends = Math.abs(entities[selectedSprite][1] + Math.abs(entities[selectedSprite][10]) - trailX);
        if (ends < 32) {
            if (ends >= 8 && ends < 16) {
                TileMap.drawSprite(trailX - slide, entities[selectedSprite][2] - 4, entities[selectedSprite][6], 3, direction);
            } else if (ends >= 16 && ends < 24) {
                TileMap.drawSprite(trailX - slide, entities[selectedSprite][2] - 4, entities[selectedSprite][6], 3, direction);
                TileMap.drawSprite(trailX - slide * 3, entities[selectedSprite][2] - 4, entities[selectedSprite][6], 3, direction);
            } else if (ends >= 24 && ends < 32) {
                TileMap.drawSprite(trailX - slide, entities[selectedSprite][2] - 4, entities[selectedSprite][6], 3, direction);
                TileMap.drawSprite(trailX - slide * 3, entities[selectedSprite][2] - 4, entities[selectedSprite][6], 3, direction);
                TileMap.drawSprite(trailX - slide * 5, entities[selectedSprite][2] - 4, entities[selectedSprite][6], 3, direction);
            } else if (entities[selectedSprite][15] >= 30) {
                entities[selectedSprite][3] = 0;
                entities[selectedSprite][15] = 0;
                entities[selectedSprite][entities[selectedSprite].length - 1] = 0;
            }
        } else {
            // From 32 px up slot 15 counts, trailX advances and three copies are drawn at 8,
            // 16 and 24 px from the enemy on the slide side.
            entities[selectedSprite][15]++;
            trailX -= slide;
            for (int i = 3; i >= 1; i--) {
                TileMap.drawSprite(entities[selectedSprite][1] + Math.abs(entities[selectedSprite][10]) + i * (slide << 1),
                        entities[selectedSprite][2] - 4, entities[selectedSprite][6], 3, direction);
            }
        }
    }

    private void animate(int index) {

        // frame sequence of the current action: each byte is a frame index
        byte[] frames = frameData[entities[index][3]];
        int length = frames.length;

        // every frame is held for four ticks
        int totalTicks = length * 4;

        // Example: a three-frame action shows its frames at ticks 0, 4 and 8. Slot 7 then equals
        // the length, and at tick 12 (3 × 4) the sequence wraps.
        if (entities[index][7] < length) {
            if ((entities[index][5] & 3) == 0) {
                entities[index][6] = (short) (frames[entities[index][7]] & 0xff);
                entities[index][7]++;
            }

        } else if (entities[index][5] >= totalTicks) {
            // end of sequence
            if (entities[index][3] >= 2 && entities[index][3] != 10) {
                // Actions from 2 upward except 10 restart at frame 0 and, if listed below, fall
                // back to their type's base action 0, 16 or 24. Actions 0, 1 and 10 just loop.
                entities[index][7] = 0;
                entities[index][6] = (short) (frames[entities[index][7]] & 0xff);

                // fall back to the idle action of the enemy type
                switch (entities[index][3]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 41:
                    case 44:
                        entities[index][3] = 0;
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        entities[index][3] = 16;
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 42:
                        entities[index][3] = 24;
                        break;
                    default:
                        break;
                }
            } else {
                entities[index][7] = 0;
                entities[index][6] = (short) (frames[entities[index][7]] & 0xff);
            }

            // Set to -1 so that the increment below starts the next cycle at tick 0.
            entities[index][5] = -1;
        }

        entities[index][5]++;

        // checkPlayerCollision sizes the enemy box from currentFrame, so the next enemy's early
        // tests in update use the frame drawn here.
        currentFrame = entities[index][6];

        // The sprite is drawn at the drawn x and 4 px above y, with the facing passed as the last
        // argument.
        TileMap.drawSprite(entities[index][1] + Math.abs(entities[index][10]), entities[index][2] - 4, entities[index][6], 3,
                entities[index][8]);
    }

    /**
     * Plays action 7 as a scripted hop driven by the tick in slot 5. Ticks 0–5 crouch on frames 0
     * and 1. Ticks 6–8 rise 8 px a tick moving 4 px forward, and ticks 9–12 rise 8 then 4 px
     * moving 2 px forward. The enemy then falls 8 px a tick, 4 px forward, until isOnGround finds
     * ground, and ticks 18–23 recover on frames 1 and 0. Forward steps are skipped when a wall is
     * ahead.
     */
    private void updateHop(int index) {
        entities[index][3] = 7;

        if (entities[index][5] < 3) {
            entities[index][7] = 0;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

        } else if (entities[index][5] < 6) {
            entities[index][7] = 1;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

        } else if (entities[index][5] < 9) {
            entities[index][2] -= 8;

            entities[index][7] = 2;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

            if (!isWallAhead(index, (byte) entities[index][8])) // avoid walking through walls
            {
                // 4 - (facing >> 1 << 2) gives +4 for facing 0 and -4 for facing 4.
                entities[index][1] += 4 - (entities[index][8] >> 1 << 2);
            }

        } else if (entities[index][5] < 13) {

            if (entities[index][5] == 9) {
                entities[index][2] -= 8;
            } else {
                entities[index][2] -= 4;
            }

            if (!isWallAhead(index, (byte) entities[index][8])) // avoid walking through walls
            {
                // In the upper arc the step is halved, so 2 - (facing >> 1 << 1) gives +2 or -2.
                entities[index][1] += 2 - (entities[index][8] >> 1 << 1);
            }

            entities[index][7] = 3;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

        } else if (entities[index][5] < 16) {

            entities[index][2] += 8;
            if (!isWallAhead(index, (byte) entities[index][8])) // avoid walking through walls
            {
                entities[index][1] += 4 - (entities[index][8] >> 1 << 2);
            }

            entities[index][3] = 7;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][7] = 4;

            // The tick is not advanced while falling, so the fall lasts until landing, which jumps
            // straight to tick 18. isOnGround has already snapped y to the tile grid.
            if (isOnGround(index) == 1) {
                entities[index][5] = 18;
            }

        } else if (entities[index][5] < 21) {
            entities[index][7] = 1;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

        } else if (entities[index][5] < 24) {
            entities[index][7] = 0;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

        } else {
            // After tick 23, a player still overlapping (0 px horizontal margin, 100 px vertical)
            // switches the enemy to action 3 and pushes it 4 px away if clear behind. Otherwise it
            // returns to idle action 0 at tick 0.
            int collision = checkPlayerCollision(entities[index][1] + Math.abs(entities[index][10]), entities[index][2],
                    entities[index][8], 0, 100);

            if (collision > 0) {
                entities[index][3] = 3;
                if (!isWallAhead(index, (byte) (entities[index][8] ^ 4)) && !isGapAhead(index, 0, (byte) (entities[index][8] ^ 4))) {
                    entities[index][1] += 4 - (collision >> 2 << 3);
                }
            } else {
                entities[index][7] = 0;
                entities[index][3] = 0; // back to idle
                entities[index][5] = 0;
            }
        }

        TileMap.drawSprite(entities[index][1] + Math.abs(entities[index][10]), entities[index][2] - 2, entities[index][6], 3,
                entities[index][8]);
    }

    /**
     * Plays action 8, which attack starts when a type-0 enemy leaves the ground. While airborne
     * the enemy drops 8 px and drifts 4 px forward per tick. Every call advances the tick: 3–5
     * show frame 1 and up to 8 frame 0, after which it returns to action 0. Landing before tick 3
     * skips ahead to 3. If the fall outlasts the schedule, attack restarts action 8 on the next
     * airborne tick.
     */
    private void updateFall(int index) {
        if (isOnGround(index) == 0) {
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][7] = 0;
            entities[index][2] += 8;
            if (!isWallAhead(index, (byte) entities[index][8])) {
                // The drift uses the same ±4 rule as updateHop and stops at walls.
                entities[index][1] += 4 - (entities[index][8] >> 1 << 2);
            }
        } else if (entities[index][5] < 3) {
            entities[index][5] = 3; // landed: skip the start of the animation
        }

        if (entities[index][5] >= 3 && entities[index][5] < 6) {
            entities[index][7] = 1;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

        } else if (entities[index][5] < 9) {
            entities[index][7] = 0;
            entities[index][6] = (short) frameData[entities[index][3]][entities[index][7]];
            entities[index][5]++;

        } else {
            entities[index][7] = 0;
            entities[index][3] = 0;
            entities[index][5] = 0;
        }

        TileMap.drawSprite(entities[index][1] + Math.abs(entities[index][10]), entities[index][2] - 2, entities[index][6], 3,
                entities[index][8]);
    }

    // Returns 0 for no overlap, else 1 = above, 2 = below, 3 = level; plus 3 when the player is right of the box
    private int checkFrameCollision(int x, int y, int frame, int direction, int expandX, int expandY) {
        // The player's point is the camera position plus the screen center. Both boxes come from
        // TileMap.frameTable rows read as anchor x, anchor y, width and height, so left = point -
        // anchor x and top = point - anchor y.
        int pcx = game.cameraX + game.centerX;
        int pcy = game.cameraY + game.centerY;

        int pHx = 0;
        int pHy = 0;
        byte[] pFrame = TileMap.frameTable[game.sprite];
        short pw = (short) pFrame[2];
        short ph = (short) pFrame[3];
        // The player box is nudged 3 px by facing and the enemy box 2 px by direction, and the
        // enemy top sits a further 11 px up.
        int pLeft = pcx - (game.facing == 0 ? pFrame[0] - 3 : pFrame[0] + 3);
        int pTop = pcy - pFrame[1];

        byte[] eFrame = TileMap.frameTable[frame];
        int eHx = 0;
        int eHy = 0;
        byte ew = eFrame[2];
        byte eh = eFrame[3];
        int eLeft = x - (direction == 0 ? eFrame[0] - 2 : eFrame[0] + 2);
        int eTop = y - (eFrame[1] + 11);

        // This is a strict overlap after widening the enemy box by expandX on both sides and
        // expandY at top and bottom. Negative values shrink it, as callers do with -5 or -8.
        if (pLeft + pw > eLeft - expandX && eLeft + ew + expandX > pLeft && pTop + ph > eTop - expandY && eTop + eh + expandY > pTop) {
            int flag = 0;
            if (pLeft > eLeft) {
                flag = 3;
            }
            // Example: player top 50 and height 20 (bottom 70) against enemy top 80 gives 70 < 92,
            // so the result is 1, or 4 when the player's left edge is right of the enemy's.
            if (pTop + ph < eTop + 12) {
                return 1 + flag;
            }
            if (pTop > eTop + eh - 12) {
                return 2 + flag;
            }
            return 3 + flag;
        }

        return 0;
    }

    // Same result as checkFrameCollision, measured against the last drawn enemy frame
    private int checkPlayerCollision(int enemyX, int enemyY, int enemyDir, int expandX, int expandY) {
        // The offsets differ from checkFrameCollision. With the player facing 0, its left edge
        // uses the anchor alone. Otherwise it uses anchor + 10 for sprites 14–18, 23 and 31, and
        // anchor - 2 for the rest.
        int pcx = game.cameraX + game.centerX;
        int pcy = game.cameraY + game.centerY;

        int metaX = 0;
        int metaY = 0;
        byte[] pFrame = TileMap.frameTable[game.sprite];
        short pw = (short) pFrame[2];
        short ph = (short) pFrame[3];
        int pLeft = pcx - (game.facing == 0 ? (int) pFrame[0]
                : game.sprite >= 14 && game.sprite <= 18 || game.sprite == 23 || game.sprite == 31 && game.sprite != 15
                        ? pFrame[0] + 10
                        : pFrame[0] - 2);
        int pTop = pcy - pFrame[1];

        // currentFrame is static and set by animate, so the result depends on which enemy animate
        // drew last, not on the enemy passed in.
        byte[] eFrame = TileMap.frameTable[currentFrame];
        int metaW = 0;
        int metaH = 0;
        byte ew = eFrame[2];
        byte eh = eFrame[3];
        // Facing 0 uses the bare anchor. Facing 4 uses anchor + 10 when game.sprite is 61, 79, 84
        // or 128, and anchor + 2 otherwise. The enemy top sits 14 px above its anchor except when
        // game.sprite is 64, 82 or 144.
        int eLeft = enemyX - (enemyDir == 0 ? (int) eFrame[0]
                : game.sprite != 61 && game.sprite != 79 && game.sprite != 84 && game.sprite != 128
                        ? eFrame[0] + 2
                        : eFrame[0] + 10);
        int eTop = enemyY - (game.sprite != 64 && game.sprite != 82 && game.sprite != 144 ? eFrame[1] + 14 : (int) eFrame[1]);

        if (pLeft + pw > eLeft - expandX && eLeft + ew + expandX > pLeft && pTop + ph > eTop - expandY && eTop + eh + expandY > pTop) {
            int flag = 0;
            if (pLeft > eLeft) {
                flag = 3;
            }
            if (pTop + ph < eTop + 12) {
                return 1 + flag;
            }
            if (pTop > eTop + eh - 12) {
                return 2 + flag;
            }
            return 3 + flag;
        }

        return 0;
    }

    // true when another enemy stands directly in front of this one
    private boolean isBlocked(int index) {
        // Builds this enemy's box from its drawn frame. Each other enemy is a box whose left and
        // top are its drawn x and y - 2, sized by its own frame. An overlapping one blocks only if
        // it lies ahead: at greater x when facing 0, smaller x when facing 4.
        int selfX = entities[index][1] + Math.abs(entities[index][10]);
        int selfY = entities[index][2] - 2;

        int metaX = 0;
        int metaY = 0;
        byte[] pFrame = TileMap.frameTable[entities[index][6]];
        byte pw = pFrame[2];
        byte ph = pFrame[3];
        int pLeft = selfX - (entities[index][8] == 0 ? pFrame[0] - 2 : pFrame[0] + 2);
        int pTop = selfY - pFrame[1];
        int found = 0;

        for (int i = 0; i < entities.length; i++) {
            if (i != index) {
                short enemyX = (short) (entities[i][1] + Math.abs(entities[i][10]));
                short enemyY = (short) (entities[i][2] - 2);
                int eHx = 0;
                int eHy = 0;
                byte[] eFrame = TileMap.frameTable[entities[i][6]];
                byte ew = eFrame[2];
                byte eh = eFrame[3];

                if (pLeft + pw > enemyX && enemyX + ew > pLeft && pTop + ph > enemyY && enemyY + eh > pTop) {
                    if (entities[index][8] == 0) {
                        if (pLeft < enemyX) {
                            return true;
                        }
                    } else if (pLeft > enemyX) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // a dying enemy that touches a block breaks it
    private void hitBlocks(int index) {
        // Tests the enemy's frame box against each block's fixed 30 × 30 box, placed using the
        // anchors of frame 94. The first intact block touched while the enemy is in its dead
        // action starts breaking, and the scan stops there.
        int x = entities[index][1] + Math.abs(entities[index][10]);
        int y = entities[index][2] - 2;
        int metaX = 0;
        int metaY = 0;
        byte[] frame = TileMap.frameTable[entities[index][6]];
        byte width = frame[2];
        byte height = frame[3];
        int left = x - (entities[index][8] == 0 ? frame[0] - 2 : frame[0] + 2);
        int top = y - frame[1];

        for (int block = 0; block < blocks.length; block++) {
            short blockX = blocks[block][0];
            short blockY = blocks[block][1];
            int blockMetaX = 0;
            int blockMetaY = 0;
            byte[] blockFrame = TileMap.frameTable[94];
            int blockWidth = 30;
            int blockHeight = 30;
            int blockLeft = blockX - blockFrame[0];
            int blockTop = blockY - blockFrame[1];

            if (left + width > blockLeft && blockLeft + blockWidth > left && top + height > blockTop && blockTop + blockHeight > top) {
                byte deadState = (byte) (int) (155140296197L >> (entities[index][0] << 3));
                if (entities[index][3] == deadState && blocks[block][3] == 0) {
                    blocks[block][3] = 1;
                    blocks[block][4] = 0;
                    return;
                }
            }
        }
    }

    // tile at a point; far from the player everything counts as solid
    public int tileAt(int x, int y, int offsetX, int offsetY) {
        try {
            // More than a screen width horizontally from the player, everything reads as 320, the
            // lowest id in the 320–422 range the class treats as solid.
            if (Math.abs(game.cameraX + game.centerX - x) > game.screenWidth) {
                return 320;
            }
            // Index example: with tileShift 7 a row holds 128 tiles, so x 40, y 24 and no offsets
            // read row 3, column 5, index 3 × 128 + 5 = 389, with bit 15 masked off. Any
            // exception, such as an index outside the array, gives 0.
            return TileMap.tiles[(y + offsetY >> 3 << game.tileShift) + (x + offsetX >> 3)] & 0x7fff;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getTileAt(int offsetX, int offsetY, int index) {
        try {
            // The same lookup as tileAt, from an enemy's drawn x and y plus offsets and with no
            // distance cut-off. It gives 0 on any exception, so off-map probes read as empty.
            return TileMap.tiles[(entities[index][2] + offsetY >> 3 << game.tileShift)
                    + (entities[index][1] + Math.abs(entities[index][10]) + offsetX >> 3)] & 0x7fff;
        } catch (Exception e) {
            return 0;
        }
    }

    public int isOnGround(int index) {
        int tile = 0;
        try {
            // Reads the tile 16 px below the enemy's y at its drawn x.
            tile = getTileAt(0, 16, index);
        } catch (Exception e) {
            entities[index][2] += 8;
        }

        // Ground is any tile in 320–422, in 457–461, or 455. The same sets decide landing in
        // isGapAhead and for thrown sprites.
        if (tile >= 320 && tile <= 422 || tile >= 457 && tile <= 461 || tile == 455) {
            if (entities[index][3] != 12 || entities[index][5] < 9 || entities[index][5] >= 15) {
                // The snap rounds y down to a multiple of 8, so 133 becomes 128. It is skipped
                // during ticks 9–14 of action 12.
                entities[index][2] = (short) (entities[index][2] >> 3 << 3); // snap to the tile grid
            }
            return 1;
        }
        return 0;
    }

    private boolean isWallAhead(int index, int direction) {
        // Eight probes are taken 20 px ahead, since (1 - (direction >> 1)) * 20 is 20 for
        // direction 0 and -20 for 4. They run from 20 px above y to 8 px below in 4 px steps, and
        // any tile in 320–422 counts as a wall.
        for (int offsetY = -20; offsetY <= 10; offsetY += 4) {
            int tile = getTileAt((1 - (direction >> 1)) * 20, offsetY, index);
            if (tile >= 320 && tile <= 422) {
                return true;
            }
        }
        return false;
    }

    // mode 0: gap in front; otherwise: a ledge within reach that can be jumped onto
    private boolean isGapAhead(int index, int mode, int direction) {
        if (mode == 0) {
            // Mode 0 reports a gap when the tile 10 px ahead (+10 for direction 0, -10 otherwise)
            // and 18 px below is under 320. It also snaps y to the grid like isOnGround.
            if (getTileAt(direction == 0 ? 10 : -10, 18, index) < 320) {
                if (entities[index][3] != 12 || entities[index][5] < 9 || entities[index][5] >= 15) {
                    entities[index][2] = (short) (entities[index][2] >> 3 << 3);
                }
                return true;
            }
        } else {
            // Mode 1 uses the enemy's own facing, not the direction argument. It scans 16 to 40 px
            // ahead and 0 to 56 px below for a ground tile with two tiles under 320 above it; true
            // means such a landing spot exists.
            for (int row = 0; row < 8; row++) {
                for (int column = 2; column < 6; column++) {
                    int tile = getTileAt((entities[index][8] == 0 ? 1 : -1) * column * 8, row * 8, index);
                    if (tile >= 320 && tile <= 422 || tile >= 457 && tile <= 461 || tile == 455) {
                        int above = getTileAt((entities[index][8] == 0 ? 1 : -1) * column * 8, row * 8 - 8, index);
                        int aboveTwo = getTileAt((entities[index][8] == 0 ? 1 : -1) * column * 8, row * 8 - 16, index);
                        if (above < 320 && aboveTwo < 320) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves and draws platforms and lets the player ride them. Each kind computes a top edge,
     * tests a near zone and a standing zone against the player and stores the result in slot 6.
     * While the player stands on one, game.cameraX, cameraY or centerX moves by the platform's own
     * step. Kinds 1–4 oscillate over slot 4, kind 7 also swings sideways when landed on, and kind
     * 8 is a lift driven by a phase in slot 3. game.focusIndex records the last platform the
     * player was near.
     */
    public void updatePlatforms() {
        int pGunRange = 0;
        int pGunStepX = 0;

        int count = platforms.length;
        for (int i = 0; i < count; i++) {
            short[] platform = platforms[i];

            // The window runs from one screen left of and above the view to one screen plus 20 px
            // right of and below it. Kinds 8 and 1 run regardless.
            if (platforms[i][1] >= TileMap.viewX - game.screenWidth && platforms[i][1] <= TileMap.viewX + (game.screenWidth + 20)
                    && platforms[i][2] >= TileMap.viewY - game.screenHeight
                    && platforms[i][2] <= TileMap.viewY + (game.screenHeight + 20) || platform[0] == 8 || platform[0] == 1) {

                switch (platform[0]) {
                    case 1:
                    case 2: {
                        // Kind 1 uses frame 93 with offset 5. Kind 2 uses frame 93 + (1 << 2) = 97
                        // with offset -20, and its top gets 17 more, so -3.
                        int frame = 93 + (platform[0] >> 1 << platform[0]);
                        int offsetY = (1 - platform[0]) * 25 + 5;
                        int left;
                        int top;
                        byte width;

                        if (frame == 93) {
                            left = platform[1] - TileMap.frameTable[frame][0];
                            top = platform[2] + Math.abs(platform[5]) + offsetY;
                            width = TileMap.frameTable[frame][2];
                        } else {
                            left = platform[1] - TileMap.frameTable[frame][0];
                            top = platform[2] + Math.abs(platform[5]) + offsetY + 17;
                            width = TileMap.frameTable[frame][2];
                        }

                        // Near zone: the player's point moved 20 px down, as a 0 × 5 box, against
                        // a 20 px strip centred on the top. Standing zone: the point moved 22 px
                        // down against the 10 px below the top.
                        if (checkOverlap(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
                            game.focusIndex = i;

                            // Slot 6 becomes 2 on entering the near zone and 1 on standing.
                            // Leaving the standing zone, or the near zone, resets it to 0.
                            if (platform[6] != 1 && platform[6] != 2) {
                                platform[6] = 2;
                            }

                            if (checkOverlap(0, 22, 0, 0, left, top, width, 10) == 1) {
                                if (platform[6] != 1) {
                                    platform[6] = 1;
                                    if (game.spawnCount == 4) {
                                        game.spawnCount = 0;
                                    }

                                    // On first landing the camera moves by targetY so that the
                                    // player's point + 20 meets the top, and a spawnCount of 4
                                    // becomes 0.
                                    int targetY = top - (game.cameraY + game.centerY + 20);
                                    if (targetY <= 2) {
                                        game.cameraY += targetY;
                                    }
                                }
                            } else {
                                platform[6] = 0;
                            }
                        } else {
                            platform[6] = 0;
                        }

                        // vertical movement, carrying the player
                        if (platform[7] == 0) {
                            // While slot 7 is 0, slot 5 counts up by 2 and flips from +range to
                            // -range + 2. The drawn y, y + |slot 5|, therefore sweeps between y +
                            // range and y. A standing player's camera follows 2 px up while slot 5
                            // is negative and 2 px down while it is positive.
                            if (Math.abs(platform[5]) >= platform[4]) {
                                platform[5] = (short) -platform[5];
                                platform[5] += 2;
                                if (platform[6] == 1) {
                                    game.cameraY -= 2;
                                }
                            } else {
                                if (platform[6] == 1) {
                                    if (platform[5] < 0) {
                                        game.cameraY -= 2;
                                    } else {
                                        game.cameraY += 2;
                                    }
                                }
                                platform[5] += 2;
                            }
                        }

                        TileMap.drawSprite(platform[1], platform[2] + Math.abs(platform[5]), frame, 2, 0);
                        break;
                    }

                    case 3:
                    case 4: {
                        int frame = 93;
                        int offsetY = 5;
                        // Kinds 3 and 4 use frame 93 moving sideways by |slot 5|, with a width of
                        // twice the anchor x, and carry the player through cameraX in the same
                        // way.
                        int left = platform[1] - TileMap.frameTable[frame][0] + Math.abs(platform[5]);
                        int top = platform[2] + offsetY;
                        int width = TileMap.frameTable[frame][0] << 1;

                        if (checkOverlap(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
                            game.focusIndex = i;

                            if (platform[6] != 1 && platform[6] != 2) {
                                platform[6] = 2;
                            }

                            if (checkOverlap(0, 22, 0, 0, left, top, width, 10) == 1) {
                                if (platform[6] != 1) {
                                    platform[6] = 1;
                                    if (game.spawnCount == 4) {
                                        game.spawnCount = 0;
                                    }

                                    int targetY = top - (game.cameraY + game.centerY + 20);
                                    if (targetY <= 2) {
                                        game.cameraY += targetY;
                                    }
                                }
                            } else {
                                platform[6] = 0;
                            }
                        } else {
                            platform[6] = 0;
                        }

                        // horizontal movement, carrying the player
                        if (Math.abs(platform[5]) >= platform[4]) {
                            platform[5] = (short) -platform[5];
                            platform[5] += 2;
                            if (platform[6] == 1) {
                                game.cameraX -= 2;
                            }
                        } else {
                            if (platform[6] == 1) {
                                if (platform[5] < 0) {
                                    game.cameraX -= 2;
                                } else {
                                    game.cameraX += 2;
                                }
                            }
                            platform[5] += 2;
                        }

                        TileMap.drawSprite(platform[1] + Math.abs(platform[5]), platform[2], frame, 2, 0);
                        break;
                    }

                    case 7: {
                        // swinging platform on a rope
                        int frame = 92;
                        // Kind 7 hangs from a rope whose upper end is 40 px above y. Slot 7 is the
                        // current sideways swing offset, added to x.
                        int left = platform[1] - TileMap.frameTable[frame][0] + platform[7];
                        int top = platform[2] + Math.abs(platform[5]) - 2;
                        int width = TileMap.frameTable[frame][0] << 1;

                        if (checkOverlap(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
                            game.focusIndex = i;

                            if (platform[6] != 1 && platform[6] != 2) {
                                platform[6] = 2;
                            }

                            if (checkOverlap(0, 22, 0, 0, left, top, width, 10) == 1) {
                                if (platform[6] != 1) {
                                    platform[6] = 1;
                                    // Landing starts a swing: game.direction becomes 0, actionCode
                                    // is cleared and the swing offset resets. Type-1 enemies in
                                    // update set direction back to -1.
                                    game.direction = 0;
                                    GameCanvas.actionCode = 0;
                                    platform[7] = 0;

                                    int targetY = top - (game.cameraY + game.centerY + 20);
                                    if (targetY <= 2) {
                                        game.cameraY += targetY;
                                    }

                                    // In stage 2, landing on platform 1 shows hint row five from
                                    // the end, once.
                                    if (game.stage == 2 && sprites[sprites.length - 5][5] == 0 && i == 1) {
                                        GameCanvas.hitTarget = (short) (sprites.length - 5);
                                        sprites[sprites.length - 5][5] = 1;
                                        game.enemySlotB = 0;
                                        game.delay = game.focusDelay;
                                    }
                                }
                            } else {
                                // Leaving the standing zone while still near cancels the swing.
                                game.direction = -1;
                                platform[6] = 0;
                            }
                        } else {
                            platform[6] = 0;
                        }

                        if (Math.abs(platform[5]) >= platform[4]) {
                            platform[5] = (short) -platform[5];
                            platform[5] += 2;
                            if (platform[6] == 1) {
                                game.cameraY -= 2;
                            }
                        } else {
                            if (platform[6] == 1) {
                                if (platform[5] < 0) {
                                    game.cameraY -= 2;
                                } else {
                                    game.cameraY += 2;
                                }
                            }
                            platform[5] += 2;
                        }

                        // The swing runs while game.direction is 0–7, one step per tick: +3 for
                        // 0–1, -3 for 2–5 and +3 for 6–7, a net 0 after eight ticks. Each step
                        // moves both centerX and the platform offset, and direction then returns
                        // to -1.
                        if (platform[6] == 1 && game.direction >= 0) {
                            if (game.direction < 2) {
                                game.centerX += 3;
                                platform[7] += 3;
                            } else if (game.direction < 6) {
                                game.centerX -= 3;
                                platform[7] -= 3;
                            } else if (game.direction < 8) {
                                game.centerX += 3;
                                platform[7] += 3;
                            }

                            game.direction++;
                            GameCanvas.actionCode = 0;

                            if (game.direction >= 8) {
                                game.direction = -1;
                            }
                        }

                        // rope
                        TileMap.graphics.setColor(0x49382E);
                        // Two rope lines, dark then light and one pixel apart, run from 40 px
                        // above the anchor to 20 px above the platform's current position.
                        TileMap.graphics.drawLine(platform[1] - TileMap.viewX - 1, platform[2] - TileMap.viewY - 40,
                                platform[1] - TileMap.viewX - 1 + platform[7], platform[2] + Math.abs(platform[5]) - TileMap.viewY - 20);

                        TileMap.graphics.setColor(0x755B4A);
                        TileMap.graphics.drawLine(platform[1] - TileMap.viewX, platform[2] - TileMap.viewY - 40,
                                platform[1] - TileMap.viewX + platform[7], platform[2] + Math.abs(platform[5]) - TileMap.viewY - 20);

                        TileMap.drawSprite(platform[1] + platform[7], platform[2] + Math.abs(platform[5]), frame, 2, 0);
                        break;
                    }

                    case 8: {
                        // lift
                        int frame = 97;
                        // Kind 8 is a lift. Being near it shows hint row five from the end, and
                        // moving away hides it again.
                        int left = platform[1] - TileMap.frameTable[frame][0];
                        int top = platform[2] + platform[5];
                        int width = TileMap.frameTable[frame][0] << 1;

                        if (checkOverlap(0, 20, 0, 5, left, top - 10, width, 20) == 1) {
                            game.focusIndex = i;

                            if (platform[6] != 1 && platform[6] != 2) {
                                platform[6] = 2;
                            }

                            if (sprites[sprites.length - 5][5] == 0) {
                                GameCanvas.hitTarget = (short) (sprites.length - 5);
                                sprites[sprites.length - 5][5] = 1;
                                game.enemySlotB = 0;
                                game.delay = game.focusDelay;
                            }

                            if (checkOverlap(0, 22, 0, 0, left, top, width, 10) == 1) {
                                if (platform[6] != 1) {
                                    platform[6] = 1;
                                    int targetY = top - (game.cameraY + game.centerY + 20);
                                    if (targetY <= 2) {
                                        game.cameraY += targetY;
                                    }
                                }
                            } else {
                                platform[6] = 0;
                            }
                        } else {
                            platform[6] = 0;

                            if (sprites[sprites.length - 5][5] == 1) {
                                sprites[sprites.length - 5][5] = 0;
                                game.enemySlotB = 0;
                                game.delay = game.focusDelay;
                            }
                        }

                        // Phases 1–19 count up to 20; a door sprite sets phase 1. Phase 20 raises
                        // the lift 4 px per tick to -24, then phase 21 begins and sprites[0][3] is
                        // set to 4. In phase 21, while arcStep is not -1, standing on the lift
                        // starts phase 22 with arcStep -1 and countdown 8000; if arcStep is
                        // already -1 it goes to phase 24.
                        if (platform[3] < 20 && platform[3] != 0) {
                            platform[3]++;
                        } else if (platform[3] == 20) {
                            platform[5] -= 4;
                            if (platform[5] <= -24) {
                                platform[3] = 21;
                                sprites[0][3] = 4;
                            }
                        } else if (platform[3] == 21) {
                            if (game.arcStep != -1) {
                                if (platform[6] == 1) {
                                    platform[3] = 22;
                                    game.arcStep = -1;
                                    game.countdown = 8000;

                                    if (sprites[sprites.length - 5][5] == 1) {
                                        sprites[sprites.length - 5][5] = 2;
                                    }
                                }
                            } else {
                                platform[3] = 24;
                            }
                        } else if (platform[3] == 22) {
                            if (platform[6] == 1) {
                                // Phase 22 lowers the lift 4 px per tick, carrying the camera
                                // while the player stands on it, until the offset passes 77. Phase
                                // 23 waits for the player to step off, rises back to 0, clears
                                // sprites[0][3] and ends in phase 25.
                                platform[5] += 4;
                                game.cameraY += 4;
                                if (platform[5] > 77) {
                                    platform[3] = 23;
                                }
                            } else if (platform[5] > 77) {
                                platform[3] = 23;
                            }
                        } else if (platform[3] == 23) {
                            if (platform[6] != 1) {
                                // go back up
                                platform[5] -= 4;
                                if (platform[5] <= 0) {
                                    platform[5] = 0;
                                    sprites[0][3] = 0;
                                    platform[3] = 25;
                                }
                            }
                        } else if (platform[3] == 24) {
                            // Phase 24 carries a standing player 2 px, zeroes an offset at or
                            // below 0 and returns to phase 0.
                            if (platform[6] == 1) {
                                game.cameraY += 2;
                            }
                            if (platform[5] != 0) {
                                platform[5] += 2;
                            }
                            if (platform[5] <= 0) {
                                platform[5] = 0;
                                platform[3] = 0;
                            }
                        }

                        TileMap.drawSprite(platform[1], platform[2] + platform[5], frame, 2, 0);
                        break;
                    }

                    default:
                        break;
                }

                platforms[i] = platform;
            }
        }
    }

    /**
     * Runs each special sprite by the kind in slot 0. Many kinds rewrite tile ids in
     * TileMap.tiles, move the camera and call renderer.scrollTo, or show hints by setting slot 5
     * of one of the last rows together with GameCanvas.hitTarget. Slot 3 or 5 usually holds a
     * phase that advances by one step per tick. Any exception ends the pass for the remaining
     * sprites.
     */
    public void updateSprites() {
        try {
            int pGunRange = 0;
            int count = sprites.length;

            for (int i = 0; i < count; i++) {
                short[] sprite = sprites[i];

                // The window runs from one screen left of and above the view to 50 px past a
                // screen right and 20 px past a screen below. Kinds 8, 2 and 3 always run, and
                // kind 13 runs except in stage 6.
                if (sprites[i][1] >= TileMap.viewX - game.screenWidth && sprites[i][1] <= TileMap.viewX + (game.screenWidth + 50)
                        && sprites[i][2] >= TileMap.viewY - game.screenHeight
                        && sprites[i][2] <= TileMap.viewY + (game.screenHeight + 20) || sprites[i][0] == 8
                        || sprites[i][0] == 2 || sprites[i][0] == 3 || sprites[i][0] == 13 && game.stage != 6) {

                    switch (sprite[0]) {

                        case 2: // secret lock
                            // Phase 0 draws two blinking markers and waits for the player. Slot 10
                            // counts 0–100 and its bit 2 picks green or yellow, so the colour
                            // changes every 4 ticks.
                            if (sprite[5] == 0) {
                                int color = 0x00FF00;
                                if ((sprite[10] >> 2 & 1) == 0) {
                                    color = 0xFFFF00;
                                }

                                if (sprite[10] < 100) {
                                    sprite[10]++;
                                } else {
                                    sprite[10] = 0;
                                }

                                TileMap.graphics.setColor(color);
                                TileMap.graphics.setClip(0, 0, 176, 208);
                                TileMap.graphics.fillRect(sprite[1] - 2 - TileMap.viewX - 4, sprite[2] + 18 - TileMap.viewY, 4, 3);
                                TileMap.graphics.fillRect(sprite[1] + 6 - TileMap.viewX - 4, sprite[2] + 18 - TileMap.viewY, 4, 3);

                                // While the player is inside, stage 4 shows hint row six from the
                                // end, once. One of the action codes 20, 53 or -20 with player
                                // state 0 starts state 6.
                                if (checkOverlap(-8, -24, 16, 24, sprite[1] - 7, sprite[2], 16, 24) > 0) {
                                    if (game.stage == 4 && sprites[sprites.length - 6][5] == 0) {
                                        sprites[sprites.length - 6][5] = 1;
                                        GameCanvas.hitTarget = (short) (sprites.length - 6);
                                        game.enemySlotB = 0;
                                        game.delay = game.focusDelay;
                                    }

                                    if (GameCanvas.actionCode == 20 || GameCanvas.actionCode == 53 || GameCanvas.actionCode == -20) {
                                        if (game.spawnCount == 0) {
                                            if (game.spawnCount != 6) {
                                                game.spawnCount = 6;
                                                game.timer = 0;
                                                game.animFrame = 0;
                                                GameCanvas.actionCode = 0;
                                            }

                                            if (game.stage == 4 && sprites[sprites.length - 6][5] == 1) {
                                                game.enemySlotB = 0;
                                                game.delay = game.focusDelay;
                                                sprites[sprites.length - 6][5] = 2;
                                            }
                                        }
                                    }

                                    // At timer 4 of state 6 the camera is saved in slots 6 and 7,
                                    // phase 1 begins and the player is held in state -3.
                                    if (game.spawnCount == 6 && game.timer == 4) {
                                        sprite[6] = (short) game.cameraX;
                                        sprite[7] = (short) game.cameraY;
                                        sprite[5] = 1;
                                        sprite[10] = 0;
                                        game.spawnCount = -3;
                                    }
                                } else if (game.stage == 4 && sprites[sprites.length - 6][5] == 1) {
                                    game.enemySlotB = 0;
                                    game.delay = game.focusDelay;
                                    sprites[sprites.length - 6][5] = 0;
                                }

                            } else if (sprite[5] == 1) { // jump the view to the door
                                // Phase 1 moves the camera to slots 3 and 4 and scrolls there. The
                                // sprite's own coordinates are kept in slots 8 and 9 while it
                                // moves half a screen left of and above the new camera.
                                game.spawnCount = -3;
                                sprite[5] = 2;
                                game.cameraX = sprite[3];
                                game.cameraY = sprite[4];
                                TileMap.dirtyFlag = 0;
                                game.renderer.scrollTo(game.cameraX + game.dirX, game.cameraY - 2);

                                sprite[8] = sprite[1];
                                sprite[1] = (short) (sprite[3] - (game.screenWidth >> 1));
                                sprite[9] = sprite[2];
                                sprite[2] = (short) (sprite[4] - (game.screenHeight >> 1));

                            } else if (sprite[5] == 2) { // stay at the door
                                game.spawnCount = -3;
                                // Phase 2 holds the view for 30 ticks. At tick 10 platform 1's
                                // slot 7 goes from 1 to 0, which lets it move.
                                sprite[10]++;

                                if (sprite[10] == 10) {
                                    if (platforms[1][7] == 1) {
                                        platforms[1][7] = 0;
                                    }
                                } else if (sprite[10] == 30) {
                                    sprite[5] = 3;
                                }

                                if (game.stage == 4 && sprites[sprites.length - 5][5] == 0) {
                                    GameCanvas.hitTarget = (short) (sprites.length - 5);
                                    sprites[sprites.length - 5][5] = 1;
                                    game.enemySlotB = 0;
                                    game.delay = game.focusDelay;
                                }

                            } else if (sprite[5] == 3) { // back to the player
                                // Phase 3 restores the saved camera and parks the sprite at x
                                // -1000 with y from slot 9. It releases the player to state 0 and
                                // clears platform 1's contact; when slot 9 is 0 it also clears
                                // arcStep and countdown.
                                platforms[1][6] = 0;
                                sprite[5] = 4;
                                game.cameraX = sprite[6];
                                game.cameraY = sprite[7];
                                sprite[1] = -1000;
                                sprite[2] = sprite[9];

                                game.dirX = 0;
                                game.timer = 0;
                                game.animFrame = 0;
                                game.spawnCount = 0;

                                if (sprite[9] == 0) {
                                    game.arcStep = 0;
                                    game.countdown = 0;
                                }

                                TileMap.dirtyFlag = 0;
                                game.renderer.scrollTo(game.cameraX + game.dirX, game.cameraY - 2);

                                if (game.stage == 4 && sprites[sprites.length - 7][5] == 1) {
                                    sprites[sprites.length - 7][5] = 2;
                                }

                                if (game.stage == 4 && sprites[sprites.length - 5][5] == 1) {
                                    sprites[sprites.length - 5][5] = 2;
                                }
                            }
                            break;

                        case 3: // ladder
                            // Slot 6 is the ladder phase: 1 extends it, 2 retracts it, and 6 marks
                            // a finished extension.
                            if (sprite[6] == 1) {
                                if (game.stage == 4 && sprites[sprites.length - 7][5] == 0) {
                                    GameCanvas.hitTarget = (short) (sprites.length - 7);
                                    sprites[sprites.length - 7][5] = 1;
                                    game.enemySlotB = 0;
                                    game.delay = game.focusDelay;
                                }

                                try {
                                    // Six segments are drawn 8 px apart with a 200 ms sleep before
                                    // each, which holds the calling thread about 1.2 s.
                                    for (byte step = 0; step < 6; step++) {
                                        Thread.sleep(200L);
                                        TileMap.drawSprite(sprite[1] + 2, sprite[2] + (step + 3) * 8 - 2, 99, 2, 0);
                                    }
                                } catch (Exception e) {
                                }

                                // With slot 4 at 9 or more the ladder grows by a drawn segment
                                // while slots 5 and 3 count up. Otherwise seven rows of ladder
                                // tiles are written: 455, 461 and 457 on top, which isOnGround
                                // counts as ground, and 453, 456 and 454 in the six rows below.
                                if (9 <= sprite[4]) {
                                    TileMap.drawSprite(sprite[1], sprite[2] + sprite[5] - 4, 99, 2, 0);
                                    sprite[5] += 2;
                                    sprite[3]++;
                                } else {
                                    for (byte step = 0; step <= 6; step++) {
                                        if (step == 0) {
                                            TileMap.tiles[(sprite[2] + step * 8 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 455;
                                            TileMap.tiles[(sprite[2] + step * 8 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 461;
                                            TileMap.tiles[(sprite[2] + step * 8 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 457;
                                        } else {
                                            TileMap.tiles[(sprite[2] + step * 8 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 453;
                                            TileMap.tiles[(sprite[2] + step * 8 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 456;
                                            TileMap.tiles[(sprite[2] + step * 8 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 454;
                                        }
                                    }
                                }

                                // The changed area is marked dirty, the view is rescrolled,
                                // sprites[0][3] is set to 4 and the phase becomes 6.
                                game.renderer.markDirty(sprite[1] - 16, sprite[2] - 8, 24, (sprite[4] + 1) * 8);
                                TileMap.dirtyFlag = 0;
                                game.renderer.scrollTo(game.cameraX + game.dirX, game.cameraY - 2);
                                sprites[0][3] = 4;
                                sprite[6] = 6;

                            } else if (sprite[6] == 2) {
                                // Retracting writes back a fixed 3 × 7 block of tile ids, with ids
                                // in 320–422 in the top two rows. It then draws slot 3 / 4
                                // segments and shrinks by one step per tick until slot 3 >> 2
                                // reaches 0.
                                TileMap.tiles[(sprite[2] + 0 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 326;
                                TileMap.tiles[(sprite[2] + 0 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 327;
                                TileMap.tiles[(sprite[2] + 0 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 330;
                                TileMap.tiles[(sprite[2] + 8 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 387;
                                TileMap.tiles[(sprite[2] + 8 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 390;
                                TileMap.tiles[(sprite[2] + 8 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 391;
                                TileMap.tiles[(sprite[2] + 16 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 288;
                                TileMap.tiles[(sprite[2] + 16 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 289;
                                TileMap.tiles[(sprite[2] + 16 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 288;
                                TileMap.tiles[(sprite[2] + 24 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 289;
                                TileMap.tiles[(sprite[2] + 24 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 288;
                                TileMap.tiles[(sprite[2] + 24 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 289;
                                TileMap.tiles[(sprite[2] + 32 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 295;
                                TileMap.tiles[(sprite[2] + 32 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 258;
                                TileMap.tiles[(sprite[2] + 32 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 295;
                                TileMap.tiles[(sprite[2] + 40 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 258;
                                TileMap.tiles[(sprite[2] + 40 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 295;
                                TileMap.tiles[(sprite[2] + 40 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 258;
                                TileMap.tiles[(sprite[2] + 48 >> 3 << game.tileShift) + (sprite[1] - 8 >> 3)] = 258;
                                TileMap.tiles[(sprite[2] + 48 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 295;
                                TileMap.tiles[(sprite[2] + 48 >> 3 << game.tileShift) + (sprite[1] + 8 >> 3)] = 258;
                                game.renderer.markDirty(sprite[1] - 16, sprite[2] - 8, 24, (sprite[4] + 1) * 8);
                                TileMap.dirtyFlag = 0;
                                game.renderer.scrollTo(game.cameraX + game.dirX, game.cameraY - 2);

                                for (byte step = 0; step < sprite[3] >> 2; step++) {
                                    TileMap.drawSprite(sprite[1], sprite[2] + step * 8, 99, 2, 0);
                                }

                                if (sprite[3] >> 2 > 0) {
                                    TileMap.drawSprite(sprite[1], sprite[2] + sprite[5] - 4, 99, 2, 0);
                                    sprite[5] -= 2;
                                    sprite[3]--;
                                } else {
                                    sprite[3] = 0;
                                    sprite[5] = 0;
                                    sprite[6] = 0;
                                }
                            }

                            // Touching the ladder while arcStep is positive sets phase 3, arcStep
                            // -1 and countdown 8000.
                            if (checkFrameCollision(sprite[1], sprite[2], 99, 0, 0, 0) > 0 && game.arcStep > 0) {
                                sprite[6] = 3;
                                game.arcStep = -1;
                                game.countdown = 8000;
                            }
                            break;

                        case 4: // key
                            // The touch test uses the key's own frame, 101 plus slot 3, at its
                            // bottom edge. The key id goes into the first empty keyIds slot; with
                            // both slots full it is not stored, though the key still disappears.
                            if (checkFrameCollision(sprite[1], sprite[2] + TileMap.frameTable[sprite[3] + 101][3],
                                    (byte) (sprite[3] + 101), 0, 0, 0) > 0) {
                                if (keyIds[0] == 0) {
                                    keyIds[0] = (byte) sprite[3];
                                } else if (keyIds[1] == 0) {
                                    keyIds[1] = (byte) sprite[3];
                                }

                                // Hint row four from the end shows text code 14 plus the key id,
                                // placed half of its slot-3 width left of the key.
                                GameCanvas.hitTarget = (short) (sprites.length - 4);
                                game.enemySlotB = 0;
                                game.delay = game.focusDelay;
                                sprites[sprites.length - 4][5] = 1;
                                sprites[sprites.length - 4][4] = (short) (14 + sprite[3]);
                                sprites[sprites.length - 4][1] = (short) (sprite[1] - sprites[sprites.length - 4][3] / 2);
                                sprites[sprites.length - 4][2] = sprite[2];
                                sprite[1] = -1000;
                            }

                            TileMap.drawSprite(sprite[1], sprite[2], sprite[3] + 101, 2, 0);
                            break;

                        case 5: // flame
                            // Slot 3 cycles 0–49: frames 113, 112, 111, 112 and 113 in bands of
                            // three or four ticks up to 15, then nothing is drawn until 50 wraps
                            // to 0.
                            if (sprite[3] <= 3) {
                                sprite[4] = 113;
                            } else if (sprite[3] <= 6) {
                                sprite[4] = 112;
                            } else if (sprite[3] <= 9) {
                                sprite[4] = 111;
                            } else if (sprite[3] <= 12) {
                                sprite[4] = 112;
                            } else if (sprite[3] <= 15) {
                                sprite[4] = 113;
                            } else {
                                sprite[4] = -1;
                            }

                            sprite[3]++;

                            // After the increment, values 4–12 hurt a player overlapping the 8 ×
                            // 40 column. The player is pushed 6 px away, goes to state 22 unless
                            // in -6, gets sprite 37, and loses 5 of baseY2 on each tick of
                            // contact.
                            if (sprite[3] > 3 && sprite[3] <= 12 && checkOverlap(-8, -4, 16, 24, sprite[1] - 4, sprite[2] - 20, 8, 40) == 1) {
                                if (sprite[1] >= game.cameraX + game.centerX) {
                                    game.facing = 0;
                                    game.cameraX -= 6;
                                } else {
                                    game.facing = 4;
                                    game.cameraX += 6;
                                }

                                if (game.spawnCount != -6) {
                                    game.spawnCount = 22;
                                    game.timer = 0;
                                    game.animFrame = 0;
                                }

                                game.sprite = 37;
                                game.baseY2 -= 5;
                            }

                            if (sprite[3] >= 50) {
                                sprite[3] = 0;
                            }

                            if (sprite[4] > 0) {
                                TileMap.drawSprite(sprite[1], sprite[2], sprite[4], 2, 0);
                            }
                            break;

                        case 8: // door
                            // Slot 3 is the door phase: 0 waits for the player and an action code,
                            // 1 walks the player in, 2 opens the door and moves the view to slots
                            // 5 and 6, 3 triggers the object linked in slot 11, and 4 brings the
                            // view back.
                            if (sprite[3] == 0) {
                                sprite[4] = 120;

                                if (checkOverlap(-8, -4, 16, 24, sprite[1] - 4, sprite[2] - 10, 8, 26) == 1) {
                                    if (sprites[sprites.length - 3][5] == 0) {
                                        GameCanvas.hitTarget = (short) (sprites.length - 3);
                                        sprites[sprites.length - 3][5] = 1;
                                    }

                                    if (GameCanvas.actionCode == 53 || GameCanvas.actionCode == 20 || GameCanvas.actionCode == -20) {
                                        sprite[3] = 1;
                                        if (sprites[sprites.length - 3][5] == 1) {
                                            GameCanvas.hitTarget = (short) (sprites.length - 3);
                                            sprites[sprites.length - 3][5] = 0;
                                            game.enemySlotB = 0;
                                            game.delay = game.focusDelay;
                                        }
                                    }
                                } else if (sprites[sprites.length - 3][5] == 1) {
                                    GameCanvas.hitTarget = (short) (sprites.length - 3);
                                    sprites[sprites.length - 3][5] = 0;
                                    game.enemySlotB = 0;
                                    game.delay = game.focusDelay;
                                }

                            } else if (sprite[3] == 1) { // walk the player to the door
                                // Phase 1 sets facing 0 and moves the camera 3 px toward smaller x
                                // each tick until the player's x is at most 10 px left of the
                                // door. Then state 23 and phase 2 begin.
                                if (game.cameraX + game.centerX > sprite[1] - 10) {
                                    if (game.facing == 4) {
                                        game.facing = 0;
                                    }

                                    if (game.spawnCount == 0) {
                                        game.spawnCount = 24;
                                        game.ready = false;
                                        game.timer = 0;
                                        game.animFrame = 0;
                                    }

                                    game.cameraX -= 3;

                                } else if (game.spawnCount != 23) {
                                    game.facing = 0;
                                    game.spawnCount = 23;
                                    game.ready = true;
                                    game.timer = 0;
                                    game.animFrame = 0;
                                    GameCanvas.actionCode = 0;
                                    sprite[3] = 2;
                                }

                            } else if (sprite[3] == 2) { // open the door
                                // Phase 2 follows game.timer: at 11 the door shows frame 121, at
                                // 14 the player goes to state -3 and the timer is forced to 15,
                                // and at 15 the view switches.
                                if (game.timer == 11) {
                                    sprite[4] = 121;
                                }

                                if (game.timer == 14 && game.spawnCount != 9) {
                                    game.spawnCount = -3;
                                    game.timer = 15;

                                } else if (game.timer == 15 && game.spawnCount != 9) {
                                    // In stage 4, when the linked sprite in slot 11 is in ladder
                                    // phase 2, a fixed block of tiles is written at its position
                                    // before the view moves.
                                    if (game.stage == 4 && sprites[sprite[11]][6] == 2) {
                                        TileMap.tiles[(sprites[sprite[11]][2] + 0 >> 3 << game.tileShift) + (sprites[sprite[11]][1] - 8 >> 3)] = 470;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 0 >> 3 << game.tileShift) + (sprites[sprite[11]][1] >> 3)] = 471;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 0 >> 3 << game.tileShift) + (sprites[sprite[11]][1] + 8 >> 3)] = 469;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] - 8 >> 3)] = 418;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] >> 3)] = 419;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] + 8 >> 3)] = 417;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 16 >> 3 << game.tileShift) + (sprites[sprite[11]][1] - 8 >> 3)] = 128;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 16 >> 3 << game.tileShift) + (sprites[sprite[11]][1] >> 3)] = 129;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 16 >> 3 << game.tileShift) + (sprites[sprite[11]][1] + 8 >> 3)] = 128;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 24 >> 3 << game.tileShift) + (sprites[sprite[11]][1] - 8 >> 3)] = 129;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 24 >> 3 << game.tileShift) + (sprites[sprite[11]][1] >> 3)] = 161;
                                        TileMap.tiles[(sprites[sprite[11]][2] + 24 >> 3 << game.tileShift) + (sprites[sprite[11]][1] + 8 >> 3)] = 129;

                                        for (int row = 4; row <= 8; row += 2) {
                                            TileMap.tiles[(sprites[sprite[11]][2] + row * 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] - 8 >> 3)] = 131;
                                            TileMap.tiles[(sprites[sprite[11]][2] + row * 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] >> 3)] = 130;
                                            TileMap.tiles[(sprites[sprite[11]][2] + row * 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] + 8 >> 3)] = 131;
                                            TileMap.tiles[(sprites[sprite[11]][2] + (row + 1) * 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] - 8 >> 3)] = 130;
                                            TileMap.tiles[(sprites[sprite[11]][2] + (row + 1) * 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] >> 3)] = 66;
                                            TileMap.tiles[(sprites[sprite[11]][2] + (row + 1) * 8 >> 3 << game.tileShift) + (sprites[sprite[11]][1] + 8 >> 3)] = 130;
                                        }
                                    }

                                    game.spawnCount = -3;
                                    sprite[3] = 3;
                                    // The camera is saved in slots 7 and 8 and the sprite's own
                                    // position in slots 9 and 12. The sprite moves half a screen
                                    // left of and above the new camera.
                                    sprite[7] = (short) game.cameraX;
                                    sprite[8] = (short) game.cameraY;
                                    game.cameraX = sprite[5];
                                    game.cameraY = sprite[6];
                                    TileMap.dirtyFlag = 0;
                                    game.renderer.scrollTo(game.cameraX + game.dirX, game.cameraY - 2);

                                    sprite[9] = sprite[1];
                                    sprite[1] = (short) (sprite[5] - (game.screenWidth >> 1));
                                    sprite[12] = sprite[2];
                                    sprite[2] = (short) (sprite[6] - (game.screenHeight >> 1));

                                    // In stage 2 a linked lift left in phase 24 is reset to phase
                                    // 0 at offset 0 and drawn.
                                    if (game.stage == 2) {
                                        if (platforms[sprite[11]][3] == 24) {
                                            platforms[sprite[11]][5] = 0;
                                            platforms[sprite[11]][3] = 0;
                                        }
                                        TileMap.drawSprite(platforms[sprite[11]][1], platforms[sprite[11]][2] + platforms[sprite[11]][5], 97, 1, 0);
                                    }
                                }

                            } else if (sprite[3] == 3) {
                                // Phase 3 in stage 4 sets the linked sprite's slot 6 to 1, which
                                // the ladder kind handles as extend. In other stages it starts the
                                // linked lift (platform phase 1) in stage 2, or sets the linked
                                // sprite's slot 3 to 1, then waits 11 ticks. Every path ends in
                                // phase 5.
                                if (game.stage == 4) {
                                    sprites[sprite[11]][6] = 1;
                                    sprites[sprite[11]][3] = 0;
                                    sprites[sprite[11]][5] = 0;
                                    sprite[3] = 5;
                                } else {
                                    if (sprite[10] == 0) {
                                        if (game.stage == 2) {
                                            platforms[sprite[11]][3] = 1;
                                        } else {
                                            sprites[sprite[11]][3] = 1;
                                            sprites[sprite[11]][4] = 0;
                                        }
                                    }

                                    if (sprite[10] > 10) {
                                        sprite[10] = 0;
                                        sprite[3] = 5;
                                    } else {
                                        sprite[10]++;
                                    }
                                }

                            } else if (sprite[3] == 4) { // back from the door
                                // Phase 4 restores the camera and the sprite's position, clears
                                // arcStep and countdown, and copies slot 13 into game.returnPoint.
                                // It also shows hint row two from the end, once.
                                sprite[10] = 0;
                                game.cameraX = sprite[7];
                                game.cameraY = sprite[8];
                                TileMap.dirtyFlag = 0;
                                game.renderer.scrollTo(game.cameraX + game.dirX, game.cameraY - 2);

                                if (sprites[sprites.length - 2][5] == 0) {
                                    GameCanvas.hitTarget = (short) (sprites.length - 2);
                                    sprites[sprites.length - 2][5] = 1;
                                }

                                game.state = 0;
                                game.spawnCount = 0;
                                game.dirX = 0;
                                sprite[1] = sprite[9];
                                sprite[2] = sprite[12];
                                game.arcStep = 0;
                                game.countdown = 0;
                                game.returnPoint = sprite[13];
                                sprite[3] = 5;
                            }

                            TileMap.drawSprite(sprite[1], sprite[2], sprite[4], 2, 0);
                            break;

                        case 9: // level exit
                            // Touching the exit box ends the level. Music stops, checkX and checkY
                            // are reset, and bodyPartB keeps the highest stage reached. Stages 1
                            // and 5 go to state 20, others compute the score and go to state 51.
                            if (checkOverlap(-12, -18, 20, 20, sprite[1], sprite[2], sprite[3], sprite[4]) == 1) {
                                game.cameraX += 2;
                                game.stopMusic();
                                game.delay2 = 10;
                                game.checkX = 0;
                                game.checkY = 0;

                                if (game.bodyPartB < game.stage) {
                                    game.bodyPartB = game.stage;
                                }

                                game.timer = 0;
                                game.loadMode = 0;

                                if (game.stage != 1 && game.stage != 5) {
                                    game.computeScore();
                                    game.bodyState = 1;
                                    game.state = 51;
                                    game.busy = 0;
                                    game.delay2 = 10;
                                } else {
                                    game.state = 20;
                                    game.continueFlag = 0;
                                    game.bodyState = 2;
                                }

                                // attackType, coinCount and enemySlot are copied so they carry
                                // into the next level.
                                game.carryGold = game.attackType;
                                game.savedCoins = game.coinCount;
                                game.bonusLevel = game.enemySlot;
                                game.timer = 0;
                            }
                            break;

                        case 10: // locked door
                            if (sprite[3] == 0) {
                                // The test box sits 14 px ahead of the player's point in its
                                // facing direction. A keyIds slot equal to slot 4 is emptied and
                                // the door opens.
                                if (checkOverlap(game.facing == 0 ? 14 : -14, 0, 5, 30, sprite[1], sprite[2], 8, 40) == 1) {
                                    if (keyIds[0] == sprite[4]) {
                                        keyIds[0] = 0;
                                        sprite[3] = 1;
                                    } else if (keyIds[1] == sprite[4]) {
                                        keyIds[1] = 0;
                                        sprite[3] = 1;
                                    } else {
                                        // Without the key, the last hint row shows text 18 plus
                                        // the key id. Its slot 8 remembers which door showed it,
                                        // so the delay restarts only once per door. A door whose
                                        // slot 4 is 0 opens anyway.
                                        GameCanvas.hitTarget = (short) (sprites.length - 1);
                                        if (sprites[sprites.length - 1][5] == 0 && sprites[sprites.length - 1][8] != i) {
                                            sprites[sprites.length - 1][5] = 1;
                                            game.enemySlotB = 0;
                                            game.delay = game.focusDelay;
                                            sprites[sprites.length - 1][8] = (short) i;
                                        }

                                        sprites[sprites.length - 1][5] = 1;
                                        sprites[sprites.length - 1][4] = (short) (18 + sprite[4]);

                                        if (sprite[4] == 0) {
                                            sprite[3] = 1;
                                            GameCanvas.hitTarget = -1;
                                        }
                                    }
                                } else if (sprites[sprites.length - 1][5] == 1) {
                                    game.enemySlotB = 0;
                                    game.delay = game.focusDelay;
                                    sprites[sprites.length - 1][5] = 0;
                                    sprites[sprites.length - 1][8] = -1;
                                }
                            }

                            if (sprite[3] == 1) { // open, away from the player
                                // Opening writes a 3 × 5 block of tiles 8 px to the side away from
                                // the player, with slot 4 keeping +8 or -8, and marks the area
                                // dirty. Phase 2 leaves it open.
                                int playerX = game.cameraX + game.centerX;
                                byte shift = game.tileShift;
                                int offset = 8;
                                sprite[4] = 8;

                                if (playerX > sprite[1]) {
                                    offset = -8;
                                    sprite[4] = -8;
                                }

                                TileMap.tiles[(sprite[2] >> 3 << shift) + (sprite[1] - 8 + offset >> 3)] = 65;
                                TileMap.tiles[(sprite[2] >> 3 << shift) + (sprite[1] + offset >> 3)] = 66;
                                TileMap.tiles[(sprite[2] >> 3 << shift) + (sprite[1] + 8 + offset >> 3)] = 67;

                                for (int row = 1; row <= 3; row++) {
                                    TileMap.tiles[(sprite[2] + row * 8 >> 3 << shift) + (sprite[1] - 8 + offset >> 3)] = 74;
                                    if (row == 2 && offset > 0) {
                                        TileMap.tiles[(sprite[2] + row * 8 >> 3 << shift) + (sprite[1] + 8 + offset >> 3)] = 288;
                                    }
                                    TileMap.tiles[(sprite[2] + row * 8 >> 3 << shift) + (sprite[1] + offset >> 3)] = 238;
                                    TileMap.tiles[(sprite[2] + row * 8 >> 3 << shift) + (sprite[1] + 8 + offset >> 3)] = 75;
                                }

                                TileMap.tiles[(sprite[2] + 32 >> 3 << shift) + (sprite[1] - 8 + offset >> 3)] = 32;
                                TileMap.tiles[(sprite[2] + 32 >> 3 << shift) + (sprite[1] + offset >> 3)] = 33;
                                TileMap.tiles[(sprite[2] + 32 >> 3 << shift) + (sprite[1] + 8 + offset >> 3)] = 34;

                                game.renderer.markDirty(sprite[1] - 8 + offset, sprite[2], 24, 40);

                                sprite[3] = 2;
                            }
                            break;

                        case 13: { // gate
                            // Slot 3 is the gate phase and slot 4 its raised height.
                            int frame = 122;

                            if (sprite[3] == 0) {
                                // Phase 0 only shows the last hint row with text 28 while the
                                // player is near, and records this gate in that row's slot 8.
                                if (checkOverlap(game.facing == 0 ? 9 : -9, 0, 0, 30, sprite[1] - 8, sprite[2] - 20, 12, 40) == 1) {
                                    GameCanvas.hitTarget = (short) (sprites.length - 1);
                                    if (sprites[sprites.length - 1][5] == 0 && sprites[sprites.length - 1][8] != i) {
                                        sprites[sprites.length - 1][8] = (short) i;
                                        sprites[sprites.length - 1][5] = 1;
                                        sprites[sprites.length - 1][4] = 28;
                                    }
                                } else if (sprites[sprites.length - 1][5] == 1 && sprites[sprites.length - 1][8] == i) {
                                    sprites[sprites.length - 1][5] = 0;
                                    sprites[sprites.length - 1][8] = -1;
                                }

                            } else if (sprite[3] == 1) { // rising
                                if (sprites[sprites.length - 1][5] == 1) {
                                    sprites[sprites.length - 1][5] = 0;
                                }

                                byte frameHeight = TileMap.frameTable[frame][3];
                                // Phase 1 first writes tile 5, outside the 320–422 range, into
                                // five cells of the gate's column. It then raises the gate 4 px
                                // per tick to the frame height + 2, sets phase 2, and sets slot 3
                                // of the sprite named in slot 7 to 4.
                                if (sprite[4] < frameHeight) {
                                    if (sprite[4] == 0) {
                                        for (int row = -2; row < 3; row++) {
                                            TileMap.tiles[(sprite[2] + row * 8 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 5;
                                        }
                                        game.renderer.markDirty(sprite[1], sprite[2] - 21, 8, 40);
                                    }
                                    sprite[4] += 4;
                                } else {
                                    sprite[4] = (short) (frameHeight + 2);
                                    sprite[3] = 2;
                                    sprites[sprite[7]][3] = 4;
                                }

                            } else if (sprite[3] == 2) {
                                // Phase 2 closes once arcStep is -1 with game.state 0. If the
                                // player touches the gate first, it instead sets phase 6, arcStep
                                // -1 and countdown 8000.
                                if (game.arcStep == -1 && game.state == 0) {
                                    sprite[3] = 4;
                                } else if (checkFrameCollision(sprite[1], sprite[2], frame, 0, 10, 0) > 0) {
                                    sprite[3] = 6;
                                    game.arcStep = -1;
                                    game.countdown = 8000;
                                }

                            } else if (sprite[3] == 4) { // closing
                                // Phase 4 lowers the gate 4 px per tick, then writes tile 363,
                                // inside the 320–422 range, back into the column and returns to
                                // phase 0.
                                if (sprite[4] > 0) {
                                    sprite[4] -= 4;
                                } else {
                                    for (int row = -2; row < 3; row++) {
                                        TileMap.tiles[(sprite[2] + row * 8 >> 3 << game.tileShift) + (sprite[1] >> 3)] = 363;
                                    }
                                    sprite[4] = 0;
                                    sprite[3] = 0;
                                }
                            }

                            TileMap.drawSprite(sprite[1], sprite[2] - sprite[4], frame, 2, 0);
                            break;
                        }

                        case 15: // save point
                            // A slot 3 above 0 means the save point is active. Touching it parks
                            // the sprite and saves the game, once.
                            if (sprite[3] > 0) {
                                if (checkOverlap(-8, -18, 8, 20, sprite[1] + (game.facing == 0 ? -10 : 8), (short) (sprite[2] - 40), 0, 80) == 1) {
                                    sprite[3] = 0;
                                    sprite[1] = -1000;
                                    game.pendingRestart = 0;
                                    game.saveGame();
                                }

                                // blinking marker
                                TileMap.graphics.setColor(0xFF0000);
                                // blinkPhase << blinkPhase is 0 or 2, so the red line shifts 2 px
                                // whenever slot 3 passes 3, every four ticks.
                                TileMap.graphics.drawLine(sprite[1] - TileMap.viewX + 3 + (blinkPhase << blinkPhase), sprite[2] - TileMap.viewY + 4,
                                        sprite[1] - TileMap.viewX + 3 + (blinkPhase << blinkPhase), sprite[2] - TileMap.viewY + 12);

                                if (sprite[3] > 3) {
                                    blinkPhase ^= 1;
                                    sprite[3] = 1;
                                    break;
                                }
                                sprite[3]++;
                            }
                            break;

                        case 16: // hint area
                            // Before stage 6, standing inside a hint area makes this row
                            // GameCanvas.hitTarget. Slot 5 then becomes 1 or 2 according to the
                            // variant in slot 6 and the state of blocks, keys, platforms or
                            // attackType. Leaving sets slot 5 to 0 or 2 by the same variant.
                            if (game.stage < 6) {
                                if (checkOverlap(0, 0, 0, 24, sprite[1] - 10, sprite[2], sprite[3], sprite[7]) == 1) {
                                    if (sprite[5] == 0) {
                                        game.enemySlotB = 0;
                                        game.delay = game.focusDelay;
                                    }
                                    GameCanvas.hitTarget = (short) i;

                                    // Variant 10 gives 2 while attackType is positive, otherwise 1
                                    // once blocks 2 and 3 are broken (x negative).
                                    if (sprite[6] == 10) {
                                        if (game.attackType > 0 && sprite[6] == 10) {
                                            sprite[5] = 2;
                                        } else if (blocks[2][0] < 0 && blocks[3][0] < 0) {
                                            sprite[5] = 1;
                                        }
                                    } else if (sprite[6] == 11) {
                                        if (blocks[6][0] < 0) {
                                            sprite[5] = 2;
                                        } else {
                                            sprite[5] = 1;
                                        }
                                    } else if (sprite[6] == 131) {
                                        if (game.pickupCount > 0) {
                                            sprite[5] = 2;
                                        }
                                        if (blocks[4][0] < 0 && sprite[5] != 2) {
                                            sprite[5] = 1;
                                        }
                                    } else if (sprite[6] == 132) {
                                        if (sprites[6][1] > 0) {
                                            sprite[5] = 1;
                                        } else {
                                            sprite[5] = 2;
                                        }
                                    } else if (sprite[6] == 89) {
                                        if (keyIds[0] > 0) {
                                            sprite[5] = 1;
                                        }
                                    } else if (sprite[6] == -1 && game.attackType == 1) {
                                        if (sprite[8] <= 0) {
                                            sprite[5] = 2;
                                        } else {
                                            sprite[5] = 1;
                                            sprite[8]--;
                                        }
                                    } else if (sprite[6] == 35) {
                                        if (platforms[1][6] == 1) {
                                            sprite[5] = 1;
                                        }
                                    } else if (sprite[6] == 4) {
                                        // Variant 4 counts slot 8 down while the player is inside,
                                        // then removes the area and resets slot 8 to 50.
                                        if (sprite[8] > 0) {
                                            sprite[8]--;
                                        } else {
                                            sprite[8] = 50;
                                            sprite[5] = 0;
                                            sprite[1] = -1000;
                                            sprite[2] = -1000;
                                        }
                                    } else if (sprite[6] != 100 && sprite[6] != 101 && sprite[6] != 99 && sprite[6] != -1) {
                                        sprite[5] = 1;
                                    }

                                } else if (sprite[5] == 1) {
                                    if (game.attackType > 0 && sprite[6] == 10) {
                                        sprite[5] = 2;
                                    } else if (sprite[6] == 1 || sprite[6] == 10 || sprite[6] == 132 || sprite[6] == 11) {
                                        sprite[5] = 0;
                                    } else if (sprite[6] == 0 || sprite[6] == 89 || sprite[6] == 99 || sprite[6] == 100) {
                                        sprite[5] = 2;
                                    } else if (sprite[6] == -1 && game.attackType == 1) {
                                        sprite[5] = 2;
                                    } else if (sprite[6] == 35) {
                                        sprite[5] = 2;
                                    } else if (game.pickupCount > 0 && sprite[6] == 131) {
                                        sprite[5] = 2;
                                    } else if (sprite[6] == 4) {
                                        sprite[8] = 50;
                                        sprite[5] = 0;
                                        sprite[1] = -1000;
                                        sprite[2] = -1000;
                                    }
                                }
                            }
                            break;

                        case 90:
                        case 91:
                            // In phase 0 the sprite falls 2 px per tick while the tile 15 px below
                            // it is under 320. Touching it in player state 3 with sprite 29, or in
                            // state 5, picks it up.
                            if (sprite[3] == 0) {
                                // fall until something solid is below
                                if (game.getTile(sprite[1] - game.cameraX - game.centerX, sprite[2] - game.cameraY - game.centerY + 15) < 320) {
                                    sprite[2] += 2;
                                }

                                int attackType = game.attackType;
                                if (checkFrameCollision(sprite[1] - 2, sprite[2] + TileMap.frameTable[sprite[0]][3], sprite[0], 0, 0, 0) > 0
                                        && (game.spawnCount == 3 && game.sprite == 29
                                                || game.spawnCount == 5 && game.spawnCount != -7 && game.spawnCount != -6)) {
                                    if (attackType != 0) {
                                        // drop the carried item where the player stands
                                        sprites[game.enemySlot][1] = (short) (game.cameraX + game.centerX);
                                        sprites[game.enemySlot][2] = (short) (game.cameraY + game.centerY);
                                        sprites[game.enemySlot][3] = 1;
                                        sprites[game.enemySlot][4] = (short) game.coinCount;
                                        sprites[game.enemySlot][5] = 0;
                                        sprites[game.enemySlot][6] = (short) game.facing;
                                    }

                                    game.score += 50;
                                    itemsCollected++;
                                    // game.enemySlot records this row so the next pickup can drop
                                    // it. coinCount comes back from slot 4 and player state -6
                                    // starts.
                                    game.enemySlot = i;
                                    game.coinCount = sprite[4];
                                    game.spawnCount = -6;
                                    game.timer = 0;
                                    GameCanvas.actionCode = 0;
                                    game.bonusTimer = 0;
                                    sprite[1] = -1000;
                                }

                            } else if (sprite[3] == 1) { // thrown
                                int playerX = game.cameraX + game.centerX;
                                int playerY = game.cameraY + game.centerY;
                                // dir is 1 for facing 0 and -1 for facing 4; push below uses the
                                // same rule.
                                int dir = 1 - (sprite[6] >> 1);
                                short tile = game.getTile(sprite[1] - playerX + dir * 8, sprite[2] - playerY);

                                if (tile >= 320 && tile <= 422 && tile != 486) {
                                    int blocked = 0;
                                }

                                int other = 0;
                                // The loop scans other sprites of kind 90 and up, and the first
                                // one overlapping ends the scan. With a ground tile 12 px further
                                // on, the thrown sprite stops against it and slot 7 is set;
                                // otherwise it moves 8 px while slot 7 is 0. One step of the
                                // flight arc then runs and the loop breaks.
                                while (true) {
                                    if (other < count) {
                                        if (sprites[other][0] < 90 || other == i) {
                                            other++;
                                            continue;
                                        }

                                        int left = sprite[1] - TileMap.frameTable[sprite[0]][0];
                                        int otherLeft = sprites[other][1] - TileMap.frameTable[sprites[other][0]][0];
                                        byte width = TileMap.frameTable[sprite[0]][2];
                                        byte otherExtent = TileMap.frameTable[sprites[other][0]][2];
                                        int top = sprite[2] - TileMap.frameTable[sprite[0]][1];
                                        int otherTop = sprites[other][2] - TileMap.frameTable[sprites[other][0]][1];
                                        byte height = TileMap.frameTable[sprite[0]][3];
                                        byte otherHeight = TileMap.frameTable[sprites[other][0]][3];

                                        if (left + width < otherLeft || otherLeft + otherExtent < left || top + height < otherTop
                                                || otherTop + otherHeight < top) {
                                            other++;
                                            continue;
                                        }

                                        int push = 1 - (sprite[6] >> 1);
                                        tile = game.getTile(sprite[1] - playerX + push * 12, sprite[2] - playerY);
                                        if (tile >= 320 && tile <= 422 || tile >= 457 && tile <= 461 || tile == 455 && tile != 486) {
                                            sprite[1] = (short) (otherLeft - push * otherExtent);
                                            sprite[7] = 1;
                                        } else if (sprite[7] == 0) {
                                            sprite[1] += push * 8;
                                        }
                                        int stacked = 0;
                                    }

                                    // flight arc
                                    if (sprite[5] <= 3) {
                                        // While slot 5 is 0–3 the sprite rises 4 px per tick.
                                        sprite[2] -= 4;
                                        sprite[5]++;
                                        break;
                                    }

                                    if (sprite[5] < 6) {
                                        try {
                                            sprite[2] += 4;
                                            // From 4 on it falls 4 px per tick without advancing
                                            // slot 5 until the tile 2 px under its frame is
                                            // ground, which returns it to phase 0. An out-of-range
                                            // index jumps slot 5 to 6, giving three more falling
                                            // ticks before removal at 9.
                                            short floor = game.getTile(sprite[1] - playerX, sprite[2] - playerY + TileMap.frameTable[sprite[0]][3] + 2);
                                            if (floor >= 320 && floor <= 422 || floor >= 457 && floor <= 461 || floor == 455 && tile != 486) {
                                                sprite[3] = 0;
                                                sprite[7] = 0;
                                            }
                                            break;
                                        } catch (ArrayIndexOutOfBoundsException e) {
                                            sprite[5] = 6;
                                            break;
                                        }
                                    }

                                    if (sprite[5] < 9) {
                                        sprite[2] += 4;
                                        sprite[5]++;
                                        break;
                                    }

                                    if (sprite[5] >= 9) {
                                        sprite[1] = -1000;
                                    }
                                    break;
                                }
                            }

                            TileMap.drawSprite(sprite[1], sprite[2], sprite[0], 2, 0);
                            break;

                        case 101:
                        case 131:
                            // Kinds 101 and 131 need hitWall(0) to return 1 and a player state
                            // other than -7 and -6. Kind 101 is taken only while baseY2 is under
                            // 80 and starts state -7. Kind 131 adds to pickupCount and adds 50 to
                            // the score.
                            if (checkFrameCollision(sprite[1] + (sprite[0] == 101 ? -2 : 5),
                                    sprite[2] + (sprite[0] == 101 ? (int) TileMap.frameTable[sprite[0]][3] : TileMap.frameTable[sprite[0]][3] + 3),
                                    sprite[0], 0, 0, 0) > 0
                                    && game.hitWall((byte) 0) == 1 && game.spawnCount != -7 && game.spawnCount != -6) {

                                if (sprite[0] == 101 && game.baseY2 < 80) {
                                    game.spawnCount = -7;
                                    game.timer = 0;
                                    GameCanvas.actionCode = 0;
                                    game.animFrame = 0;
                                    sprite[1] = -1000;
                                } else if (sprite[0] == 131) {
                                    game.pickupCount++;
                                    game.score += 50;
                                    itemsCollected++;
                                    game.bonusTimer = 0;
                                    sprite[1] = -1000;
                                }
                            }

                            TileMap.drawSprite(sprite[1], sprite[2], sprite[0], 2, 0);
                            break;

                        default:
                            break;
                    }

                    sprites[i] = sprite;
                }
            }

        } catch (Exception e) {
        }
    }

    // 1 when the player box (moved by offsetX/offsetY) touches the given box
    private int checkOverlap(int offsetX, int offsetY, int playerWidth, int playerHeight, int x, int y, int width, int height) {
        // Inclusive test, so touching edges count, between the player box and the given box. The
        // player box's top-left is the player's point plus offsetX and offsetY, with the given
        // size; a zero size tests a single point or line.
        int playerX = game.cameraX + game.centerX + offsetX;
        int playerY = game.cameraY + game.centerY + offsetY;

        // Boxes exactly 24 × 40 also get both outlines drawn, red for the player box and blue for
        // the given box.
        if (width == 24 && height == 40) {
            TileMap.graphics.setColor(0xFF0000);
            TileMap.graphics.setClip(0, 0, 176, 208);
            TileMap.graphics.drawRect(playerX - TileMap.viewX, playerY - TileMap.viewY, playerWidth, playerHeight);

            TileMap.graphics.setColor(0xFF);
            TileMap.graphics.drawRect(x - TileMap.viewX, y - TileMap.viewY, width, height);
        }

        if (playerX + playerWidth >= x && x + width >= playerX && playerY + playerHeight >= y && y + height >= playerY) {
            return 1;
        }
        return 0;
    }
}
