import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Movement, collision and tile-lookup logic for the player, and a bitmap-font text helper.
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public final void updateJump()
    {
        switch(animFrame)
        {
        case 0:
            if(isSolidAhead((byte)99) == 0 && animFrame == 0)
                playerY -= 16;
            else
            if(isSolidAhead((byte)99) == 0 && animFrame >= 1)
                playerY -= 13;
            spriteFrame = (byte)(animFrame != 0 ? 10 : 45);
            break;

        case 1:
            spriteFrame = 10;
            if(isSolidAhead((byte)99) == 0 && animFrame <= 3)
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
                // Snaps to a multiple of 8 plus 3, e.g. 37 becomes 32 + 3 = 35.
                playerY = (short)((playerY >> 3 << 3) + 3);
                if(animFrame == 5)
                {
                    spriteFrame = 0;
                    actionState = 0;
                    animFrame = 0;
                    actionFlag = 0;
                    break;
                }
                spriteFrame = 9;
                break;
            } else
            {
                actionState = -3;
                animFrame = 0;
                actionFlag = 0;
            }
            break;
        }
        animFrame++;
        // Landing during frame 4 jumps straight to 5, so the next call runs the landing branch of
        // case 5.
        if(isOnGround((byte)99) == 1 && animFrame >= 4 && animFrame < 5)
            animFrame = 5;
        if(getTile((byte)16, (byte)-8) >= 202 && getTile((byte)16, (byte)-8) <= 207 && facing == 0 || getTile((byte)8, (byte)-8) >= 202 && getTile((byte)8, (byte)-8) <= 207 && facing == 0)
        {
            playerX = (short)((playerX >> 3 << 3) + 3);
            // If the nearer column is outside 202..207, the match came from the column 16 px out,
            // so the player moves 6 px further.
            if(getTile((byte)8, (byte)-8) < 202 || getTile((byte)8, (byte)-8) > 207)
                playerX += 6;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            actionFlag = 0;
        } else
        if(getTile((byte)-16, (byte)-8) >= 202 && getTile((byte)-16, (byte)-8) <= 207 && facing == 4 || getTile((byte)-8, (byte)-8) >= 202 && getTile((byte)-8, (byte)-8) <= 207 && facing == 4)
        {
            playerX = (short)((playerX >> 3 << 3) + 3);
            if(getTile((byte)-8, (byte)-8) < 202 || getTile((byte)-8, (byte)-8) > 207)
                playerX -= 6;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            actionFlag = 0;
        }
        // 52 and 54 are the MIDP key codes for keys 4 and 6; getKeyCode(8) is the key mapped to
        // the FIRE game action.
        if(actionFlag == 52 || actionFlag == -3)
        {
            if(scanForward() == 0 && facing == 4 && isWallLeft((byte)99) == 0 && playerX - 8 > -52)
                playerX -= 8;
        } else
        if((actionFlag == 54 || actionFlag == -4) && scanForward() == 0 && isWallRight((byte)99) == 0 && facing == 0)
            playerX += 8;
        if(actionFlag == 49)
        {
            if(isWallLeft((byte)99) == 0)
                spriteFrame = 14;
        } else
        if((actionFlag == 53 || actionFlag == getKeyCode(8)) && isWallLeft((byte)99) == 0)
            spriteFrame = 13;
    }

    public final void updateFall()
    {
        switch(animFrame)
        {
        case 0:
            spriteFrame = 9;
            break;

        case 1:
        case 2:
            spriteFrame = 10;
            if(isSolidAhead((byte)99) == 0)
                playerY -= 11;
            byte wallHit;
            // The drift is (1 - (facing >> 1)) * 8: facing 0 gives +8 and facing 4 gives (1 - 2) *
            // 8 = -8, so facing must stay 0 or 4.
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
                if(gameState2 == 101 || actionFlag == 53 || actionFlag == getKeyCode(8))
                {
                    spriteFrame = 13;
                    actionFlag = 0;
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
                actionFlag = 0;
                // Returning here skips the grab and steering checks below when gameState2 is 101.
                if(gameState2 == 101)
                    return;
                break;
            }
            playerY += 4;
            actionState = -3;
            animFrame = 0;
            actionFlag = 0;
            break;
        }
        animFrame++;
        // After frame 3 a landing jumps to frame 7, so the default branch ends the fall on the
        // following call.
        if(isOnGround((byte)99) == 1 && animFrame >= 3)
        {
            if(animFrame < 7)
                animFrame = 7;
            actionFlag = 0;
        }
        // On stages 4 and 5, holding left or right skips the tile-grab checks for this frame.
        if((LevelMap.leftPressed == 1 || LevelMap.rightPressed == 1) && (stage == 4 || stage == 5))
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
            actionFlag = 0;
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
            actionFlag = 0;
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
                actionFlag = 0;
                delayTimer2 = 0;
            }
        }
        if(actionFlag == 52 || actionFlag == -3 || actionFlag == 2)
        {
            if(scanForward() == 0 && isWallLeft((byte)99) == 0 && facing == 4 && playerX - 8 > -53)
                playerX -= 3;
        } else
        if((actionFlag == 54 || actionFlag == -4 || actionFlag == 5) && scanForward() == 0 && isWallRight((byte)99) == 0 && facing == 0)
            playerX += 3;
        if((actionFlag == 53 || actionFlag == getKeyCode(8)) && (isWallLeft((byte)99) == 0 && facing == 4 || isWallRight((byte)99) == 0 && facing == 0))
            spriteFrame = 13;
    }

    public final void findTargetTileUp()
    {
        short tile;
        // Rows are scanned top to bottom and columns left to right over -16..15; the first tile in
        // 200..207 wins. If none is found, foundTile keeps its previous values.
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
        // Rows step by 4 and columns run right to left from 16, so this finds the rightmost match
        // in the first matching row.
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

    public final void updateAttack()
    {
        // attackTimer is cleared on every call while the attack runs.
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
            // While airborne, frame 2 never advances and comboCount counts the frames spent
            // falling; above 10 the alternate sprites are used.
            if(isOnGround((byte)99) == 1)
            {
                spriteFrame = (byte)(comboCount <= 10 ? 11 : 39);
                animFrame = 4;
            } else
            {
                spriteFrame = (byte)(comboCount <= 10 ? 11 : 38);
                playerY += 6;
                comboCount++;
            }
            break;

        case 3:
        case 4:
            animFrame++;
            if(animFrame < 4)
                if(isOnGround((byte)99) == 1)
                    spriteFrame = (byte)(comboCount <= 10 ? 11 : 39);
                else
                    spriteFrame = (byte)(comboCount <= 10 ? 9 : 40);
            break;

        default:
            // A fall that lasted more than 12 frames costs 5 energy when the attack ends.
            if(comboCount > 12)
                energy -= 5;
            comboCount = 0;
            spriteFrame = 0;
            actionState = 0;
            actionFlag = 0;
            animFrame = 0;
            return;
        }
        if((LevelMap.leftPressed == 1 || LevelMap.rightPressed == 1) && (stage == 4 || stage == 5))
            return;
        short tile1 = getTile((byte)8, (byte)0);
        short tile3 = getTile((byte)8, (byte)-4);
        if(tile1 >= 202 && tile1 <= 207 && tile3 >= 202 && tile3 <= 207 && animFrame <= 2 && facing == 0 && comboCount < 10)
        {
            findTargetTileUp();
            if(foundTile[0] != -1)
                playerX += foundTile[0] >= 0 ? foundTile[0] - 2 : foundTile[0] + 2;
            // playerX + screenWidth / 2 and playerY + 54 are the same map coordinates getTile
            // uses.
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
            comboCount = 0;
            spriteFrame = 45;
            animFrame = 0;
            actionState = -5;
            actionFlag = 0;
        }
    }

    public final byte hasObstacle()
    {
        if(firstPass)
            return 1;
        for(byte i = 0; i < LevelMap.hazards.length; i++)
            if(LevelMap.hazards[i][6] == 1 || LevelMap.hazards[i][6] == 9)
                return 1;

        // Scans the 29 rows below the player from the bottom up for any tile in 192..264.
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
        // Rows run from 15 down to -13 in steps of 4; columns start 8 px out and move toward the
        // player in 2 px steps.
        for(byte dy = 15; dy > -15; dy -= 4)
        {
            short tile;
            if(facing == 4)
            {
                for(byte dx = -8; dx < 0; dx += 2)
                {
                    // 257 and 237 fall inside 192..264, so they must be tested first to count as
                    // passable.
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

    public final byte hasActiveEnemy()
    {
        for(byte i = 0; i < LevelMap.hazards.length; i++)
            if(LevelMap.hazards[i][6] == 1)
                return 1;

        return 0;
    }

    public final byte isOnGround(byte mode)
    {
        byte i = 0;
        short tile = getTile((byte)0, (byte)17);
        // With gameState2 0, firstPass or any hazard whose field 6 is 1 or 9 counts as standing on
        // ground, but stage 5 with right held never does.
        if(gameState2 == 0)
        {
            if(stage == 5 && LevelMap.rightPressed == 1)
                return 0;
            if(firstPass)
                return 1;
            for(; i < LevelMap.hazards.length; i++)
                if(LevelMap.hazards[i][6] == 1 || LevelMap.hazards[i][6] == 9)
                    return 1;

        }
        // Probes 17 px below; 237 and 257 are inside the solid range yet are not ground.
        if(tile >= 192 && tile <= 264 && tile != 237 && tile != 257)
            return 1;
        else
            return 0;
    }

    public final byte isSolidAhead(byte mode)
    {
        short tile;
        // The head probe sits at -18, or -15 while actionState is 15..20.
        if(((tile = getTile((byte)0, (byte)(actionState < 15 || actionState > 20 ? -18 : -15))) == 256 || tile == 238 || tile == 239 || tile == 258) && (LevelMap.leftPressed == 1 || LevelMap.rightPressed == 1) && (stage == 4 || stage == 5))
            return 1;
        // This must come before the general test, which otherwise counts 143 as solid.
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
        // blockedBelow forces a blocked result before any tile is read.
        if(blockedBelow)
            return 1;
        int bottom = -15;
        // In mode 99, bottom is reset inside the loop, so the rows are 12, 4, -4, -12 normally and
        // only 12, 4, -4 when actionState is 16 (bottom -6). Columns step by 8 toward zero; a
        // start of -18 probes -18, -10 and -2.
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
                // The pass-through tiles 257, 175 and 237 are tested before the solid ranges, so
                // one of them closer to the probe start clears the whole check.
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

    public final byte isHazardBelow(byte mode)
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
        // blockedAbove forces a blocked result before any tile is read.
        if(blockedAbove)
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
        // The index is row * width + column in tiles, after shifting the player position by
        // screenWidth / 2 and 54 into map coordinates; only the upper end of the map is tested
        // here. For example, if tileSize were 8, playerY 10 and dy 17 would give row (10 + 17 +
        // 54) / 8 = 10. The mask keeps the low 15 bits of the stored value.
        if(gameState.width * gameState.height > (playerY + dy + 54) / TileMap.tileSize * gameState.width + (playerX + dx + screenWidth / 2) / TileMap.tileSize)
            return (short)(TileMap.tiles[(playerY + dy + 54) / TileMap.tileSize * gameState.width + (playerX + dx + screenWidth / 2) / TileMap.tileSize] & 
                0x7fff);
        // Past the end of the map this returns -1, which lies below every solid range the probes
        // test, so callers treat it as open. As a side effect it sets gameState2 to 7 when
        // actionState is 16 and to 6 otherwise, and in state 6 offers Yes/No only while retryFlag
        // is 0.
        gameState2 = (byte)(actionState == 16 ? 7 : 6);
        if(gameState2 == 6 && retryFlag == 0)
        {
            clearCommands();
            addCommand(yesCommand);
            addCommand(noCommand);
        }
        return -1;
    }

    // Draws text with a 4x6 bitmap font laid out 13 glyphs per row; anchor 17 centres it on x.
    public final void drawText(String text, int x, int y, Graphics g, int anchor, int style)
    {
        int length = text.length();
        // Anchor 17 is HCENTER | TOP. Odd lengths move 2 px further so the text is still centred:
        // "ABC" shifts 3 / 2 * 4 + 2 = 6, half of 12.
        if(anchor == 17)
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
            // Control characters are not drawn but still take a 4 px slot.
            if(ch < ' ')
                continue;
            // The clip limits drawing to one 4x6 cell while the whole font image is offset. 'A'
            // (65) gives index 33, so column 33 % 13 = 7 (28 px) and row 33 / 13 = 2 (12 px).
            g.setClip(x + i * 4, y, 4, 6);
            if(style == 1)
                g.drawImage(fontImage, x + i * 4 - (ch - 32) % 13 * 4, y - (ch - 32) / 13 * 6, 20);
            else
                g.drawImage(fontHighlight, x + i * 4 - (ch - 32) % 13 * 4, y - (ch - 32) / 13 * 6, 20);
        }

        // The clip is restored to the full screen so later drawing is not confined to the last
        // glyph.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final Command menuCommand = new Command("Menu ", 2, 0);
    public static final Command skipCommand = new Command("Skip ", 2, 0);
    public static final Command selectCommand = new Command("Select", 8, 3);
    public static final Command cmdNext = new Command("Next", 8, 3);
    public static final Command noCommand = new Command("No ", 2, 0);
    public static final Command yesCommand = new Command("Yes", 8, 3);
    public static TileMap gameState;
    public static short screenWidth;
    public static short screenHeight;
    public static short score;
    public static short score2;
    public static byte stage = 0;
    public static byte gameState2 = 1;
    public static byte frameCounter;
    public static byte actionFlag;
    public static short playerX = 0;
    public static short playerY = 0;
    public static byte spriteFrame;
    public static byte facing;
    public static byte actionState;
    public static byte attackType;
    public static byte delayTimer2 = 0;
    public static byte animFrame = 0;
    public static byte comboCount = 0;
    public static byte hitCount;
    public static byte health = 0;
    public static byte energy = 100;
    public static Image fontImage;
    public static Image fontHighlight;
    public static byte attackTimer = 0;
    public static byte retryFlag = 0;
    public short foundTile[] = new short[2];
    public static boolean firstPass = true;
    public static boolean blockedBelow = false;
    public static boolean blockedAbove = false;

}
