import javax.microedition.lcdui.Graphics;

/**
 * A moving enemy that advances 4 pixels per update; a state of -1 marks it for removal by whoever
 * owns the list.
 */
class Enemy {
    int x;		        // x-coordinate
    int y;
    int direction;	    // 0 - right
    int state;			// 0 - moving, -1 - removed
    byte hitZone = 0;		// Position relative to the player, -1 if none

    //-----------------------------------------------------------------------------------------
    //----------------------------------Main-----------------------------------
    //-----------------------------------------------------------------------------------------
    /**
     * Create an enemy.
     */
    Enemy(int x, int y, int direction) { 
        this.x = x;
        this.y = y;
        this.direction = direction;
        state = 0;
    }

    //---------------------------------------------------------------------------------------
    // ---------------------------------- Update---------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Update the enemy.
     */
    public void update() {  
        // Update the x position of the enemy.
        if (direction == 0) {
            x += 4;
        } else {
            x -= 4;
        }

        // Check where the enemy is relative to the player.
        if (GameCanvas.facing == 0 && x + 5 >= GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 4) {
            hitZone = 1;
        } else if (GameCanvas.facing == 4 && x - 5 <= GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 0) {
            hitZone = 2;
        } else if (GameCanvas.facing == 0 && x - 5 < GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 0) {
            hitZone = 3;
        } else if (GameCanvas.facing == 4 && x + 5 > GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 4) {
            hitZone = 4;
        } else {
            hitZone = -1;
        }

        // Decrease life when the enemy hits the player.
        if (hitZone > 0 && (GameCanvas.actionState < 15 || GameCanvas.actionState > 20)) {
            if (EnemyManager.collides(
                    (short) (x),
                    (short) (y),
                    (byte) (0), (byte) (3)) == 1) {
                // Play the hit effect on the player
                if (GameCanvas.actionState != 26) {
                    // In state 26 the player takes no damage and no sound plays, but the enemy is
                    // still removed below.
                    GameCanvas.actionState = 21;
                    GameCanvas.energy -= 10;
                    try {
                        if (GameCanvas.soundOn == 1) {
                            GameCanvas.midlet.gameScreen.soundPlayer.playKick3();
                        }

                    } catch (Exception e) {
                    }
                }
                // Moving x off the map as well as setting state -1 keeps later hit checks from
                // matching before the enemy is removed.
                x = -100;
                state = -1;
            }
        }
    }

    //---------------------------------------------------------------------------------------
    // ---------------------------------- Render ---------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Render the enemy.
     * g the graphics object used for rendering.
     */
    public synchronized void render(Graphics g) {    
        // Map coordinates become screen coordinates by subtracting the view origin and the map's
        // vertical offset.
        int xpos = x - GameCanvas.tileMap.viewX; 
        int ypos = y - GameCanvas.tileMap.viewY - GameCanvas.tileMap.offsetY;
        int tmpx = g.getClipX();
        int tmpy = g.getClipY();
        int tmpw = g.getClipWidth();
        int tmph = g.getClipHeight();
        // The clip is widened to the whole screen for this drawing and restored at the end, so the
        // caller's clip is kept.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int oWidth = 4, oHeight = 2;
        ypos+= 6;
        if (direction == 0) {
            xpos+= 7;
            g.setColor(255, 255, 255); 
            g.fillRect(xpos, ypos, oWidth, oHeight);
            g.setColor(255, 255, 255);  
            g.drawLine(xpos + oWidth, ypos, xpos + oWidth + 2, ypos + 1);
            g.drawLine(xpos + oWidth, ypos + 1, xpos + oWidth + 2, ypos + 1);
            g.setColor(0, 0, 0);       
            g.drawLine(xpos, ypos, xpos - 2, ypos);
            g.drawLine(xpos, ypos - 1, xpos, ypos + 1);
        } else {
            xpos-= 13;
            g.setColor(255, 255, 255); 
            g.fillRect(xpos, ypos, oWidth, oHeight);
            g.setColor(255, 255, 255);  
            g.drawLine(xpos, ypos, xpos - 2, ypos + 1);
            g.drawLine(xpos, ypos + 1, xpos-2, ypos + 1);
            g.setColor(0, 0, 0);       
            g.drawLine(xpos + oWidth, ypos, xpos + oWidth + 2, ypos);
            g.drawLine(xpos + oWidth, ypos - 1, xpos + oWidth, ypos + 1);
        }
        // Remove the enemy if it is not on a platform.
        if (checkPath() == 1) {
            state = -1;
        }
        g.setClip(tmpx, tmpy, tmpw, tmph);
    }

    //---------------------------------------------------------------------------------------
    // --------------------------------Check path-------------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Check whether the enemy has left its path.
     * return 1 to remove, 0 to keep.
     */
    byte checkPath() {

        // Check if the enemy runs into a blocking tile.
        for (byte k = -16; k <= 10; k += 2) {
            short sx = getTile((short) (direction == 0 ? 0 : 0), (short) (k));
            if (!(sx < 192 || sx > 236 || sx == 257 || sx == 175 || sx == 237)) {
                return 1;
            }
        }

        // Remove the enemy if there is no ground ahead.
        short tile = getTile((short) (direction == 0 ? 16 : -16), (short) (16));
        if (tile >= 192 && tile <= 264) {
            return 0;
        } else if (tile == 257 || tile == 175 || tile == 237) {
            return 0;
        } else {
            return 1;
        }
    }

    //---------------------------------------------------------------------------------------
    // --------------------------------Get tile---------------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Get a tile from the current map.
     * param mx the x-offset.
     * param my the y-offset.
     * return the tile at position x + mx, y + my.
     */
    public short getTile(short mx, short my) {
        // Pixels become tiles by shifting right 3, since tiles are 8 pixels, and the row is
        // multiplied by shifting, so the map width must be a power of two. With x 40, y 24 and a
        // shift of 6 the index is 3 * 64 + 5 = 197. The mask keeps the low 15 bits as the tile
        // number.
        return (short) (TileMap.tileData[((y + my >> 3) << GameCanvas.mapWidthShift)
                + (x + mx >> 3)] & 0x7fff);
    }
}
