import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static final Command menuCommand=new Command("Menu ",Command.BACK,0);
    public static final Command skipCommand=new Command("Skip ",Command.BACK,0);
    public static final Command selectCommand=new Command("Select",Command.ITEM,3);
    public static final Command cmdNext=new Command("Next",Command.ITEM,3);
    public static final Command blankCommandI=new Command(" ",Command.ITEM,0);
    public static final Command cmdStart=new Command("Start ",Command.SCREEN,3);
    public static final Command cmdOk=new Command("Ok ",Command.BACK,3);
    public static final Command cmdSave=new Command("Save",Command.ITEM,3);
    public static GameMIDlet midlet;
    public static byte stage=0;
    public static TileMap gameState;
    public static byte gameState2=1;
    public static byte frameCounter;
    public static byte actionFlag;
    public static short playerX=0;
    public static short playerY=0;
    public static byte cameraOffsetY=0;
    public static byte spriteFrame;
    public static byte facing;
    public static byte actionState;
    public static byte actionTimer;
    public static byte frameTick=0;
    public static byte attackType;
    public static byte ammo;
    public static byte[][] frameData;
    public static byte delayTimer2=0;
    public static byte animFrame=0;
    public static byte health=0;
    public static byte energy=100;
    public static LevelMap assets;
    public Random random;
    public static short screenWidth;
    public static short score;
    public static short score2;
    public static byte comboCount2=0;
    public static byte enemyCount;
    public static byte doorTimer;
    public static byte hitTimer;
    public static byte pauseFlag;
    public static byte kickTimer;
    public static byte insertSlot;
    public static byte crouchTimer=0;
    public static byte attackTimer=0;
    public static byte boolFlag=0;
    public static byte jumpTimer;
    public static byte levelIndex=0;
    public static byte fallTimer=0;
    public static byte bonusLevel=0;
    public static byte retryFlag=0;
    public static byte attackPhase=0;
    public static byte loadedFlag=0;

    /**
     * Resets the current action and key state when a key is released.
     */
    public final void keyReleased(int key) {
        if(gameState2==0) {
            // Reassigning -6 keeps the state but clears the key and restarts its frame count.
            if(actionState==-6) {
                actionFlag=0;
                actionState=-6;
                animFrame=0;
            }
            if(actionState==1) {
                actionFlag=0;
                spriteFrame=0;
                actionState=0;
                animFrame=0;
                delayTimer2=0;
            }
            if(actionState==2) {
                spriteFrame=0;
                actionState=0;
                animFrame=0;
                delayTimer2=0;
                actionFlag=0;
            }
            // Releasing during state -4 falls back to -6.
            if(actionState==-4) {
                actionState=-6;
                actionFlag=0;
            }
            // Attack states 3..15 only drop the pending key. Their animation is left to finish.
            if(actionState>=3&&actionState<=15)
                actionFlag=0;
        }
    }

    public final void advanceWalkFrames() {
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
            // facing is 0 or 4 in the shown code, so 1-(facing>>1) turns it into a direction: 0
            // gives +1 (right), 4 gives 1-2 = -1 (left). The same formula scales every horizontal
            // push below.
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
        // Any exception ends the whole step, including the ground check and camera decay. The
        // early returns inside the key branches also skip the state switch and gravity for that
        // tick.
        try {
            // Key handling is skipped while gameState2 is 0x65, but the state switch below still
            // advances the current animation. The groups test in turn for key 2 or game action UP,
            // key 4 or LEFT, key 6 or RIGHT, and key 8 or DOWN. Each group also accepts one
            // negative raw code.
            if(actionFlag!=0&&gameState2!=0x65) {
                if(actionFlag!=0x32&&actionFlag!=-0x01&&actionFlag!=0x01) {
                    if(actionFlag!=0x34&&actionFlag!=-0x03&&actionFlag!=0x02) {
                        if(actionFlag!=0x36&&actionFlag!=-0x04&&actionFlag!=0x05) {
                            if(actionFlag!=0x38&&actionFlag!=-0x02&&actionFlag!=0x06) {
                                if((actionFlag==0x35||actionFlag==getKeyCode(8))&&actionState!=-0x01&&actionState!=-0x02&&LevelMap.touching==0&&boolFlag!=1) {
                                    // Idle and unarmed, the fire key picks a random attack state
                                    // upward from 3. The &0x01 below always yields 0 or 1, giving
                                    // state 0x11 or 0x12.
                                    if(actionState==0&&attackType==0) actionState=(byte)(0x03+(Math.abs(random.nextInt())%6));
                                    else if(actionState==0xF&&attackType==0) actionState=(byte)(0x11+(Math.abs(random.nextInt())&0x01));
                                    else if(actionState==0xF&&attackType==1) {
                                        animFrame=0;
                                        delayTimer2=0;
                                        actionState=0x14;
                                    } else if((actionState==0||actionState==9||actionState==0xA)&&attackType==1) {
                                        if(actionState==9) actionState=0xA;
                                        else if(actionState==0xA) actionState=0xB;
                                        else if(actionState==0) {
                                            animFrame=0;
                                            delayTimer2=0;
                                            actionState=0x9;
                                            actionFlag=0;
                                        }
                                    } else if((actionState==0||actionState==0xC||actionState==0xD)&&attackType==2) {
                                        if(actionState==0xC) actionState=0xD;
                                        else if(actionState==0xD) actionState=0xE;
                                        else if(actionState==0) {
                                            animFrame=0;
                                            delayTimer2=0;
                                            actionState=0xC;
                                            actionFlag=0;
                                        }
                                    }
                                    if(actionState==0xF&&attackType==2) {
                                        animFrame=0;
                                        delayTimer2=0;
                                        actionState=0x13;
                                    }
                                    if(actionState==0x1B) {
                                        animFrame=0;
                                        if(getTile((byte)0x00,(byte)0x10)==0xCF) {
                                            actionState=-0x1C;
                                        }
                                    }
                                } else if(actionFlag==0x33&&actionState==0) {
                                    animFrame=0;
                                    actionState=-0x1B;
                                    // Clamps a negative energy value back to 0.
                                    if(energy<=0) energy=0;
                                } else if(actionFlag==0x30) {
                                    // Key 0 drops a carried weapon: attackType, ammo and frameData
                                    // are reset together.
                                    if(attackType==1||attackType==2) {
                                        attackType=0;
                                        ammo=0;
                                        frameData=null;
                                    }
                                    actionFlag=0;
                                } else if(actionFlag==0x31) {
                                    if(actionState==0&&comboCount2!=0) {
                                        byte roll;
                                        // A combo charge is spent only when there is no wall on
                                        // the left, whatever the facing. Otherwise actionFlag
                                        // stays set and the attempt repeats each tick while the
                                        // key is held.
                                        if(isWallLeft((byte)0x63)==0) {
                                            roll=(byte)(Math.abs(random.nextInt())&0x01);
                                            actionState=(roll==0)
                                            ? (byte)0x18
                                            : (byte)0x19;
                                            actionFlag=0;
                                            animFrame=0;
                                            delayTimer2=0;
                                            attackType=0;
                                            frameData=null;
                                            ammo=0;
                                            resetStage();
                                            comboCount2=(byte)(comboCount2-1);
                                        }
                                    } else if(actionState==0) {
                                        animFrame=0;
                                        actionState=-0x09;
                                        actionFlag=0;
                                    }
                                }
                            } else {
                                if(getTile((byte)0x00,(byte)0x10)==0xCF) {
                                    actionState=0x1B;
                                    actionFlag=0;
                                    return;
                                }
                                if(LevelMap.rightPressed==1&&stage==0x04) {
                                    actionState=0xF;
                                    spriteFrame=0xF;
                                    delayTimer2=0;
                                    animFrame=0;
                                    actionFlag=0;
                                    return;
                                }
                                // Two tiles side by side, 0xEE at x-8 and 0xEF at x, just below
                                // the feet start a descent (state -6) with a 24 px drop. State -6
                                // is kept only if the tile after the drop is still 0xEF or 0xAF.
                                // In stage 4 it is also kept inside the box x+screenWidth/2 in
                                // 96..107, playerY+54 in 161..171.
                                if(getTile((byte)-8,(byte)0x0F)==0xEE&&getTile((byte)0x00,(byte)0x0F)==0xEF&&actionState!=-0x06&&actionState!=-0x03) {
                                    actionFlag=0;
                                    actionState=-0x06;
                                    spriteFrame=0xC;
                                    playerY=(short)(playerY+24);
                                    if(getTile((byte)0x00,(byte)0x0F)==0xEF||getTile((byte)0x00,(byte)0x0F)==0xAF||(stage==0x04&&playerX+screenWidth/2>=0x60&&playerX+screenWidth/2<=0x6B&&playerY+0x36>=0xA1&&playerY+0x36<=0xAB)) {}
                                    else {
                                        actionState=0;
                                        animFrame=0;
                                        spriteFrame=0;
                                        actionFlag=0;
                                    }
                                } else if(actionState==-0x06) {
                                    // While descending, each down press moves 8 px for as long as
                                    // the tile below is 0xAF or 0xED. Otherwise the player returns
                                    // to idle.
                                    if(getTile((byte)0x00,(byte)0x0F)==0xAF||getTile((byte)0x00,(byte)0x0F)==0xED) {
                                        spriteFrame=0xC;
                                        playerY=(short)(playerY+8);
                                    } else {
                                        actionState=0;
                                        animFrame=0;
                                        spriteFrame=0;
                                        actionFlag=0;
                                    }
                                } else if(actionState==0x15||actionState==-0x04||actionState==-0x03||actionState==-0x06||actionState==-0x05||actionState==-0x01||actionState==-0x02) {
                                    if(actionState==-0x05) {
                                        actionState=-0x03;
                                        animFrame=0;
                                    } else if(actionState==0xF&&cameraOffsetY<0x0F) cameraOffsetY=(byte)(cameraOffsetY+2);
                                } else {
                                    actionState=0xF;
                                    spriteFrame=0xF;
                                    delayTimer2=0;
                                    animFrame=0;
                                    actionFlag=0;
                                }
                            }
                        } else {
                            // Facing only changes outside the listed states, so those states keep
                            // their direction while the key is held.
                            if(actionState!=-0x05&&actionState!=-0x03&&actionState!=-0x1C&&actionState!=0x1B&&actionState!=-0x1B&&actionState!=0x15&&actionState!=-0x63) facing=0;
                            // A horizontal key pressed during the descent state -6 switches to -3,
                            // the same state used when ground is lost.
                            if(actionState==-0x06) {
                                actionState=-0x03;
                                animFrame=0;
                                delayTimer2=0;
                            }
                            // When blocked by a wall, states 15 and above keep their state with a
                            // reset frame. Lower states drop to idle.
                            if(isWallRight((byte)0x63)==1&&(actionState<0x11||actionState>0x15)&&actionState!=-0x01&&actionState!=-0x02&&actionState!=-0x05&&actionState!=-0x03&&actionState!=-0x04&&actionState!=-0x06&&actionState!=-0x63) {
                                if(actionState>=0x0F) {
                                    spriteFrame=0xF;
                                    animFrame=0;
                                    delayTimer2=0;
                                    actionFlag=0;
                                } else {
                                    actionState=0;
                                    animFrame=0;
                                    spriteFrame=0;
                                    delayTimer2=0;
                                    actionFlag=0;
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
                            delayTimer2=0;
                        }
                        if(isWallLeft((byte)0x63)==1&&(actionState<0x11||actionState>0x15)&&actionState!=-0x01&&actionState!=-0x02&&actionState!=-0x03&&actionState!=-0x05&&actionState!=-0x06&&actionState!=-0x63) {
                            if(actionState>=0x0F) {
                                spriteFrame=0xF;
                                animFrame=0;
                                delayTimer2=0;
                                actionFlag=0;
                            } else {
                                actionState=0;
                                animFrame=0;
                                spriteFrame=0;
                                delayTimer2=0;
                                actionFlag=0;
                            }
                        } else if((actionState==-0x01||actionState==-0x02||actionState==-0x05)&&scanForward()==0&&facing==4&&playerX>-0x34) {
                            if(isHazardBelow((byte)0x63)==0&&stage!=0x04) playerX=(short)(playerX-2);
                            else if(stage==0x04) {
                                playerX=(short)(playerX-2);
                            }
                        }
                    }
                } else {
                    // Pressing up during states 16..20 with something solid ahead cancels back to
                    // 15.
                    if((actionState>0x0F&&actionState<=0x14)&&isSolidAhead((byte)0x63)==1) {
                        animFrame=0;
                        actionState=0xF;
                    }
                    if(getTile((byte)0x00,(byte)0x10)==0xCF) {
                        actionState=0x1B;
                        actionFlag=0;
                        return;
                    }
                    if(LevelMap.leftPressed==1&&(stage==0x04||stage==0x05)) {
                        if(actionState==0xF||actionState==0xD||actionState==0xE) actionState=0;
                        else if(actionState!=-0x03) actionState=-0x01;
                        delayTimer2=0;
                        actionFlag=0;
                        return;
                    }
                    if(actionState==-0x04) {
                        if((getTile((byte)-8,(byte)-15)==0xEE&&getTile((byte)0x00,(byte)-15)==0xEF)||(getTile((byte)-8,(byte)-15)==0x101&&getTile((byte)0x00,(byte)-15)==0xAF)) {
                            // advanceBlockFrames steps animFrame by 2, so these even frames match
                            // on every tick. The player rises 4 px per tick only while the key is
                            // still pending.
                            if((animFrame==0||animFrame==2||animFrame==4||animFrame==6)&&actionFlag!=0) {
                                playerY=(short)(playerY-4);
                            }
                        } else {
                            actionState=-0x02;
                            animFrame=0;
                            delayTimer2=0;
                            actionFlag=0;
                        }
                    } else if((getTile((byte)-8,(byte)0)==0xEE&&getTile((byte)0x00,(byte)0)==0xEF)||((getTile((byte)-8,(byte)0)==0x101&&getTile((byte)0x00,(byte)0)==0xAF)&&actionState!=-0x04&&actionState!=-0x03)) {
                        actionState=-0x04;
                        playerY=(short)(playerY-4);
                    } else if(actionState==0xF||actionState==0x10) {
                        if(isSolidAhead((byte)0x63)==0) {
                            actionState=0;
                            spriteFrame=0;
                        }
                        actionFlag=0;
                    } else if(actionState!=-0x01&&actionState!=-0x02&&actionState!=-0x05&&actionState!=-0x03&&actionState!=-0x04&&actionState!=0x15&&actionState!=0xF) {
                        actionState=-0x01;
                        animFrame=0;
                        actionFlag=0;
                    } else if(actionState==-0x05) {
                        actionState=-0x02;
                        animFrame=0;
                        delayTimer2=0;
                    }
                }
            }
            // Runs the per-tick handler for the current state. 17, 19 and 20 share
            // advanceRollFrames, and unlisted states, including 0, fall through to tick().
            switch(actionState) {
                case 15: {
                    spriteFrame=0x0F;
                    animFrame=0;
                    break;
                }
                case 1: {
                    advanceAnimation();
                    break;
                }
                case 2: {
                    advanceAnimationFast();
                    break;
                }
                case 16: {
                    advanceFallFrames();
                    break;
                }
                case 9: {
                    advanceCrouchFrames();
                    break;
                }
                case 5: {
                    advanceSlideFrames();
                    break;
                }
                case 13: {
                    advanceJumpFrames();
                    break;
                }
                case -1: {
                    updateFall();
                    break;
                }
                case -2: {
                    updateJump();
                    break;
                }
                case -28: {
                    advanceStandFrames();
                    break;
                }
                case -27: {
                    advanceSwingFrames();
                    break;
                }
                case -4: {
                    advanceBlockFrames();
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
                    advanceDropFrames();
                    break;
                }
                case 10: {
                    advanceAttackFrames();
                    break;
                }
                case 11: {
                    advanceComboFrames();
                    break;
                }
                case 17: {
                    advanceRollFrames();
                    break;
                }
                case 4: {
                    advanceKickFrames();
                    break;
                }
                case 14: {
                    advanceFlyingKickFrames();
                    break;
                }
                case 27: {
                    advanceWalkFrames();
                    break;
                }
                case 21: {
                    advanceHitFrames();
                    break;
                }
                case 22: {
                    pauseTutorialStep();
                    break;
                }
                case 20: {
                    advanceRollFrames();
                    break;
                }
                case -3: {
                    updateAttack();
                    break;
                }
                case 19: {
                    advanceRollFrames();
                    break;
                }
                default: {
                    tick();
                    break;
                }
            }
            if(gameState2==0) {
                byte j=0;
                byte i;
                if(isOnGround((byte)0x63)==1) {
                    // i is a byte, so this loop expects at most 127 hazard rows. j counts rows
                    // passed without finding flag 1 in column 6. Reaching the array length means
                    // no such row exists.
                    for(i=0; i<LevelMap.hazards.length; i=(byte)(i+1)) {
                        if(LevelMap.hazards[i][6]!=1)
                            ;
                        else
                            break;
                        j=(byte)(j+1);
                    }
                    // Snaps Y down to a multiple of 8 and adds 3, for example 29 becomes 24+3 =
                    // 27. The arithmetic shift floors negative values too, so -5 becomes -8+3 =
                    // -5. The snap is skipped while any hazard row has column 6 set to 1.
                    if(j==LevelMap.hazards.length)
                        playerY=(short)((playerY>>0x03<<0x03)+0x03);
                } else {
                    for(i=0; i<LevelMap.hazards.length; i=(byte)(i+1)) {
                        // While in states 15..20 and overlapping an active hazard, the row is
                        // tagged with 9 in column 6. The overlap box starts 18 px left of the
                        // hazard x and 5+|col5| px below its y, and is 34 by 10. A tag of 1 or 9
                        // stops the player from being switched to the falling state -3.
                        if(actionState>=0x0F&&actionState<=0x14&&LevelMap.hazards[i][0]==1&&LevelMap.hazards[i][3]==1&&assets.objectCollide((byte)0x00,(byte)0x0F,(byte)0x00,(byte)0x00,(short)(LevelMap.hazards[i][1]-0x12),(short)(LevelMap.hazards[i][2]+0x05+Math.abs(LevelMap.hazards[i][5])),(byte)0x22,(byte)0x0A)==1&&LevelMap.hazards[i][6]!=1) {
                            LevelMap.hazards[i][6]=9;
                        }
                        if(LevelMap.hazards[i][6]==1||LevelMap.hazards[i][6]==9)
                            break;
                        j=(byte)(j+1);
                    }
                    // Falling (-3) starts only when no hazard carries the player and the player is
                    // not already in an airborne or special state.
                    if(j==LevelMap.hazards.length&&actionState!=-1&&actionState!=-2&&actionState!=-3&&actionState!=-4&&actionState!=-5&&actionState!=-6&&actionState!=23&&actionState!=-27&&actionState!=-9) {
                        actionState=-3;
                        animFrame=0;
                        delayTimer2=0;
                    }
                }
            }
            // The camera offset relaxes by 2 per tick once no key is pending.
            if(cameraOffsetY>0&&actionFlag==0) {
                cameraOffsetY=(byte)(cameraOffsetY-2);
            }
            // actionTimer moves by 3 per tick toward the side the player faces.
            if(facing==0) {
                if(actionTimer<0) actionTimer=(byte)(actionTimer+3);
            } else if(facing==4) {
                if(actionTimer>0) actionTimer=(byte)(actionTimer-3);
            }
        } catch(Exception e) {
            // errors during an input step are ignored
        }
    }

    /**
     * Three-tick sequence (sprite 0x21, then 0x20), after which state 15 is restored with the key
     * cleared.
     */
    public final void advanceRollFrames() {
        if(animFrame==2) {
            animFrame=0;
            spriteFrame=0xf;
            actionState=0xf;
            actionFlag=0;
            return;
        } else if(animFrame==0) spriteFrame=0x21;
        else spriteFrame=0x20;
        animFrame=(byte)(animFrame+1);
    }

    /**
     * animFrame steps by 2 and wraps at 8, so four poses each last one tick and alternate facing 0
     * and 4. Releasing the key returns to -6.
     */
    public final void advanceBlockFrames() {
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
        if(actionFlag==0) {
            actionState=-6;
            animFrame=0;
        }
    }

    /**
     * Frames 1-2 rise 10 px each unless blocked above, and frame 3 sinks 8 px if airborne. Frame 4
     * either lands on idle or drops 4 px into the falling state -3.
     */
    public final void advanceDropFrames() {
        switch(animFrame) {
            case 0: {
                spriteFrame=0x9;
                break;
            }
            case 1:
            case 2: {
                spriteFrame=0xa;
                if(isSolidAhead((byte)0x63)==0) playerY=(short)(playerY-10);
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
                    actionFlag=0;
                    // The early return leaves animFrame at 0. The break path below increments it,
                    // so normal play resumes at frame 1.
                    if(gameState2==0x65) return;
                    break;
                }
                playerY=(short)(playerY+4);
                actionState=-3;
                animFrame=0;
                actionFlag=0;
                break;
            }
        }
        animFrame=(byte)(animFrame+1);
    }

    /**
     * Jump arc: frame 1 rises 12 px, then frames 2, 4 and 5 sink 1, 3 and 8 px until ground is
     * found. Horizontal steps are 8, 8, 8, 8, 12, 1, 7 px while attackTimer is 0. From frame 9 on,
     * the default branch lands or falls.
     */
    public final void advanceSwingFrames() {
        int moved=0;
        switch(animFrame) {
            case 0: {
                spriteFrame=0x1b;
                if((gameState2==0))
                    loadedFlag=hasObstacle();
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
                // With attackType 2 and no room to jump, the arc is abandoned for the falling
                // state.
                if(attackType==2&&hasJumpRoom()==0) {
                    attackTimer=0;
                    actionState=-3;
                    animFrame=0;
                    actionFlag=0;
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
                    // Grounded frames advance without the sink that follows, so the player does
                    // not sink below the floor.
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
                    if(isWallLeft((byte)0x63)==0&&(playerX-8)>-0x34&&facing==0x04) {
                        playerX=(short)(playerX+(1-(facing>>1))*12);
                    } else if(isWallRight((byte)0x63)==0&&facing==0x00) {
                        playerX=(short)(playerX+(1-(facing>>1))*12);
                    }
                }
                if(isOnGround((byte)0x63)==1) {
                    animFrame=(byte)(animFrame+1);
                    return;
                }
                if(loadedFlag==0) playerY=(short)(playerY+8);
                break;
            }
            case 6: {
                // No ground at frame 6 turns the landing into a fall.
                if(isOnGround((byte)0x63)==0) {
                    actionState=-3;
                    animFrame=0;
                    actionFlag=0;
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
                if(isOnGround((byte)0x63)==1||loadedFlag==1) {
                    attackTimer=0;
                    loadedFlag=0;
                    // Same grid snap as the ground check in updateInput: (playerY>>3<<3)+3, for
                    // example 61 becomes 59.
                    playerY=(short)((playerY>>0x03<<0x03)+0x03);
                    spriteFrame=0x0;
                    if(gameState2==0) {
                        animFrame=0;
                        actionState=0x15;
                    } else {
                        actionState=0x0;
                        // -1 because the increment at the end of this method runs after the break,
                        // so the state-0 handler starts at frame 0. In normal play the frame is
                        // set to 0 and the next state starts at 1.
                        animFrame=-1;
                    }
                    actionFlag=0;
                    break;
                }
                loadedFlag=0;
                actionState=-3;
                animFrame=0;
                actionFlag=0;
                break;
            }
        }
        animFrame=(byte)(animFrame+1);
    }

}
