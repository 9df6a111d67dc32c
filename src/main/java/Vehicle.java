/*
 * Moves a two-line vehicle sprite sideways across the tile map and costs the player energy when it
 * reaches them. update() moves it 12 pixels, picks a hitZone from the player's facing and
 * position, and tests for a collision. draw() paints it and also probes the tiles ahead, setting
 * state to -1 when the way is blocked. Both read shared static state in GameCanvas, TileMap and
 * EnemyManager.
 */
import javax.microedition.lcdui.Graphics;

public final class Vehicle {
    public int x;
    public int y;
    public int direction;
    public int state;
    public byte hitZone = 0;

    public Vehicle(int x, int y, int direction) {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.state = 0;
    }

    public final void update() {
        // Direction 0 moves right; any other value, including the 4 tested below, moves left.
        if (this.direction == 0) {
            this.x += 12;
        } else {
            this.x -= 12;
        }
        // A positive hitZone needs direction 0 or 4 and the vehicle's edge at or past the
        // screen centre. It is -1 otherwise.
        if (GameCanvas.facing == 0 && this.x + 10 >= GameCanvas.playerX + GameCanvas.screenWidth / 2 && this.direction == 4) {
            // Example: facing 0, playerX 0 and screenWidth 240 put the centre at 120; a
            // direction-4 vehicle at x 115 gives 125 >= 120, so zone 1.
            this.hitZone = 1;
        } else if (GameCanvas.facing == 4 && this.x - 10 <= GameCanvas.playerX + GameCanvas.screenWidth / 2 && this.direction == 0) {
            this.hitZone = 2;
        } else if (GameCanvas.facing == 0 && this.x - 10 < GameCanvas.playerX + GameCanvas.screenWidth / 2 && this.direction == 0) {
            this.hitZone = 3;
        } else if (GameCanvas.facing == 4 && this.x + 10 > GameCanvas.playerX + GameCanvas.screenWidth / 2 && this.direction == 4) {
            this.hitZone = 4;
        } else {
            this.hitZone = -1;
        }
        // Action states 15 to 20 skip the collision test.
        if (this.hitZone > 0 && (GameCanvas.actionState < 15 || GameCanvas.actionState > 20) && EnemyManager.collides((short)this.x, (short)this.y, (byte)5, (byte)3) == 1) {
            // Action state 26 still removes the vehicle but costs no energy.
            if (GameCanvas.actionState != 26) {
                GameCanvas.actionState = 21;
                GameCanvas.energy -= 10;
            }
            // Moves the vehicle off to the left and sets state to -1, the same marker a blocked
            // path sets.
            this.x = -100;
            this.state = -1;
        }
    }

    public final synchronized void draw(Graphics graphics) {
        // World to screen: subtract the map view and vertical offset, then shift 6 pixels down.
        int screenX = this.x - GameCanvas.tileMap.viewX;
        int screenY = this.y - GameCanvas.tileMap.viewY;
        screenY -= GameCanvas.tileMap.offsetY;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The caller's clip is saved above and restored at the end, so this full-screen clip does
        // not leak out.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        screenY += 6;
        if (this.direction == 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(screenX += 7, screenY + 1, screenX + 5 - 1, screenY);
            graphics.drawLine(screenX, screenY + 1, screenX + 5, screenY + 1);
            graphics.setColor(0, 0, 0);
            graphics.drawLine(screenX, screenY, screenX - 2, screenY);
            graphics.drawLine(screenX, screenY, screenX, screenY + 1);
        } else {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(screenX -= 13, screenY + 1, screenX + 5, screenY);
            graphics.drawLine(screenX, screenY + 1, screenX + 5, screenY + 1);
            graphics.setColor(0, 0, 0);
            graphics.drawLine(screenX + 5, screenY, screenX + 5 + 2, screenY);
            graphics.drawLine(screenX + 5, screenY, screenX + 5, screenY + 1);
        }
        // Path checking runs during painting, so state can change inside draw.
        if (this.isBlockedAhead() == 1) {
            this.state = -1;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Probes the tiles in front of the vehicle; returns 1 when the way ahead is blocked.
    public final byte isBlockedAhead() {
        // Samples 14 rows, from 16 above to 10 below, 16 pixels ahead in the travel direction; a
        // tile from 192 to 236 counts as a wall.
        for (byte offsetY = -16; offsetY <= 10; offsetY = (byte)(offsetY + 2)) {
            short tile;
            if ((tile = this.getTile((short)(this.direction == 0 ? 16 : -16), (short)offsetY)) < 192 || tile > 236 || tile == 257 || tile == 175 || tile == 237) continue;
            return 1;
        }
        short groundTile;
        // Under the probe column, a tile from 192 to 264, or tile 175, counts as ground; anything
        // else ends the road.
        if ((groundTile = this.getTile((short)(this.direction == 0 ? 16 : -16), (short)16)) < 192 || groundTile > 264) {
            if (groundTile == 257 || groundTile == 175 || groundTile == 237) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    // Reads the map tile at the given pixel offset from the vehicle (8x8 tiles, flag bit masked off).
    public final short getTile(short offsetX, short offsetY) {
        // Example: x 100 with offsetX 16 gives column 14; y 40 with offsetY 16 gives row 7, and a
        // width shift of 6 makes the index 7*64+14 = 462.
        return (short)(TileMap.tileData[(this.x + offsetX >> 3) + ((this.y + offsetY >> 3) << GameCanvas.mapWidthShift)] & 32767);
    }
}
