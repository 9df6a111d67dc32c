import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map from 8-pixel tiles through an offscreen buffer that wraps around in both axes;
 * when the view moves, only the newly exposed tile columns and rows are redrawn.
 */
class TileMap {
    short viewWidth;		// Viewport width
    short viewHeight;		// Viewport height
    
    short bufferWidth;	// Buffer width
    short bufferHeight;	// Buffer height
    
    short mapWidth;		// Map width in tiles
    short mapHeight;		// Map height

    static byte tileSize = 8;
   
    short viewX;	        // View x-coordinate
    short viewY;	        // View y-coordinate
   
    private short tileX;	        // Left edge tile x-coordinate
    private short tileY;	        // Top edge tile y-coordinate
    private short tileEndX;	        // Right edge tile x-coordinate
    private short tileEndY;	        // Bottom edge tile y-coordinate

    private short lastTileX;	        // Previous left edge tile x-coordinate
    private short lastTileY;	        // Previous top edge tile y-coordinate
    private short lastEndX;	        // Previous right edge tile x-coordinate
    private short lastEndY;	        // Previous bottom edge tile y-coordinate

    byte initialized = 0;	        // =0 if not initialized

    byte offsetX;                    // Sprite adjustment x-offset
    byte offsetY;		        // Sprite adjust y-offset

    Image tileset;		        // Tile set image
    static short tileData[];		        // Map array values

    Image spriteImages[];	        // Sprite images
    static short spriteFrames[][][];	        // Sprite frames

    private Image buffer;	        // Off screen buffering image
    Graphics graphics;		        // Off screen buffer

    TileMap(short width, short height) {
        viewWidth = width;
        viewHeight = height;
        // The buffer is 16 pixels larger than the view each way, leaving room for the partial
        // tiles at both edges while scrolling.
        bufferWidth = (short) (viewWidth + 16);
        bufferHeight = (short) (viewHeight + 16);
    }

    //---------------------------------------------------------------------------------------
    // ----------------------------------Create buffer------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Create the off screen buffer.
     */
    void createBuffer() {
        try {
            buffer = Image.createImage(bufferWidth, bufferHeight);
        } catch (Exception ignore) {
        }
    }

    //---------------------------------------------------------------------------------------
    // ----------------------------------Get tile-------------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Get the tile at the given coordinates.
     */
    short getTile(short tx, short ty) {
        try {
            // An index past the end returns tile 0, and so does any exception, such as a negative
            // index.
            if ((short) (mapWidth * ty + tx) >= tileData.length) {
                return 0;
            }
            return (short) (tileData[mapWidth * ty + tx] & 0x7fff);
        } catch (Exception ex) {
            return 0;
        }
    }

    //---------------------------------------------------------------------------------------
    // ----------------------------------Set view-------------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Set the view location.
     */
    void setView(short x, short y) {
        // Keeps the view inside the map. For a map 100 tiles wide, 800 pixels, and a view 176
        // wide, viewX is clamped to 0 through 624.
        if (x < 0) {
            viewX = 0;
        } else if (x >= (mapWidth << 3) - viewWidth) {
            viewX = (short) ((mapWidth << 3) - viewWidth);
        } else {
            viewX = x;
        }

        // Verify y is within valid bounds
        if (y < 0) {
            viewY = 0;
        } else if (y >= (mapHeight << 3) - viewHeight) {
            viewY = (short) ((mapHeight << 3) - viewHeight);
        } else {
            viewY = y;
        }
    }

    //---------------------------------------------------------------------------------------
    // ----------------------------------Draw-----------------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Draw the viewport.
     */
    void draw(short x, short y) {
        short left, top, right, bottom;
        short cx, cy;

        // Set the current graphics.
        Graphics g = buffer.getGraphics();

        // Update the view.
        setView(x, y);

        //Set the tile index
        tileX = (short) (viewX >> 3);
        tileY = (short) (viewY >> 3);
        tileEndX = (short) ((viewWidth >> 3) + tileX + 1);
        tileEndY = (short) ((viewHeight >> 3) + tileY + 1);

        // Fill in buffer fully when first called.
        if (initialized == 0) {
            initialized = 1;
            drawTiles(g, tileX, tileY, tileEndX, tileEndY);
            lastTileX = tileX;
            lastTileY = tileY;
            lastEndX = tileEndX;
            lastEndY = tileEndY;
        }
        // Moving right draws the columns from just past the old right edge to the new one; moving
        // left draws from the new left edge up to just before the old one.
        if (lastTileX != tileX) {
            //Scan the tile in X axis
            if (lastTileX < tileX) {
                left = (short) (lastEndX + 1);
                right = tileEndX;
            } else {
                left = tileX;
                right = (short) (lastTileX - 1);
            }
            drawTiles(g, left, tileY, right, tileEndY);
            lastTileX = tileX;
            lastEndX = tileEndX;
        }
        if (lastTileY != tileY) {
            if (lastTileY < tileY) {
                top = (short) (lastEndY + 1);
                bottom = tileEndY;
            } else {
                top = tileY;
                bottom = (short) (lastTileY - 1);
            }
            drawTiles(g, tileX, top, tileEndX, bottom);
            lastTileY = tileY;
            lastEndY = tileEndY;
        }

        // Copy the region to the graphics buffer.
        left = (short) (viewX % bufferWidth);
        top = (short) (viewY % bufferHeight);
        right = (short) ((viewX + viewWidth) % bufferWidth);
        bottom = (short) ((viewY + viewHeight) % bufferHeight);
        if (right > left) {
            if (bottom > top) {
                copyRegion(left, top, viewWidth, viewHeight, (short) 0, (short) 0);
            } else {
                // Wraps only vertically: the lower part of the buffer goes to the top of the
                // screen and the top of the buffer goes below it at cy.
                cy = (short) (viewHeight - bottom);
                copyRegion(left, top, viewWidth, cy, (short) 0, (short) 0);
                copyRegion(left, (short) 0, viewWidth, bottom, (short) 0, cy);
            }
        } else {
            cx = (short) (viewWidth - right);
            if (bottom > top) {
                copyRegion(left, top, cx, viewHeight, (short) 0, (short) 0);
                copyRegion((short) 0, top, right, viewHeight, cx, (short) 0);
            } else {
                cy = (short) (viewHeight - bottom);
                copyRegion(left, top, cx, cy, (short) 0, (short) 0);
                copyRegion(left, (short) 0, cx, bottom, (short) 0, cy);
                copyRegion((short) 0, top, right, cy, cx, (short) 0);
                copyRegion((short) 0, (short) 0, right, bottom, cx, cy);
            }
        }
    } 

    //---------------------------------------------------------------------------------------
    // ----------------------------------Repaint region-------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Redraw the given portion of the map.
     * x, y, width, height define the region to redraw.
     */
    public void repaintRegion(short x, short y, short width, short height) {

        // Set the graphics for drawing tiles.
        Graphics g = buffer.getGraphics();
        // The region is given in pixels and converted to tile coordinates; width and height are
        // turned into tile counts the same way.
        short tx = (short) (x >> 3);
        short ty = (short) (y >> 3);

        // Draw the region.
        drawTiles(g, tx, ty, (short) ((width >> 3) + tx), (short) ((height >> 3) + ty));
    } 

    //---------------------------------------------------------------------------------------
    // ----------------------------------Draw tile------------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Draw the tiles from left to right, top to bottom.
     */
    void drawTiles(Graphics g,
            short left, short top, short right, short bottom) {
        short sx, sy;
        short dx;
        short dy;
        short tile;
        short col, row;

        // Tile column c lands at c * 8 modulo bufferWidth, which matches the wrapped positions
        // draw copies from.
        dy = (short) ((top * tileSize) % bufferHeight);
        for (row = top; row <= bottom; row++) {
            dx = (short) ((left * tileSize) % bufferWidth);
            for (col = left; col <= right; col++) {
                tile = getTile(col, row);
                // The tileset holds 32 tiles per row. Tile 70 is at column 6, row 2, so sx is 48
                // and sy is 16.
                sx = (short) ((tile % 32) << 3);
                sy = (short) ((tile >> 5) << 3);
                // Clipping to a single 8-by-8 cell lets the whole tileset be drawn shifted so only
                // the wanted tile shows.
                g.setClip(dx, dy, tileSize, tileSize);
                g.drawImage(tileset, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
                dx += tileSize;
                if (dx >= bufferWidth) {
                    dx -= bufferWidth;
                }
            }
            dy += tileSize;
            if (dy >= bufferHeight) {
                dy -= bufferHeight;
            }
        }
    }

    //---------------------------------------------------------------------------------------
    // ----------------------------------Copy region (screen)-------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Copy a region from the offscreen buffer to the graphics.
     */
    void copyRegion(short x1, short y1, short width, short height,
            short x2, short y2) {
        // Draws the buffer shifted so its point (x1, y1) lands at (x2, y2), clipped to width by
        // height.
        graphics.setClip(x2, y2, width, height);
        graphics.drawImage(buffer, x2 - x1, y2 - y1,
                Graphics.TOP | Graphics.LEFT);
    }

    //---------------------------------------------------------------------------------------
    // ----------------------------------Draw sprite----------------------------------------
    //---------------------------------------------------------------------------------------
    /**
     * Draw a sprite on the viewport.
     */
    void drawSprite(short x, short y, byte sprite, byte index, byte flip) {

        // Adjust for the current view.
        short xpos = (short) (x - viewX - (flip == 0 ? offsetX : -offsetX));
        short ypos = (short) (y - viewY - offsetY);
        short img = (short) spriteImages[index].getWidth();
        byte i;

        // Draw the sprite frames.
        byte frames = (byte) spriteFrames[sprite].length;
        for (i = 0; i < frames; i++) {
            if (flip == 0) {
                graphics.setClip(xpos + spriteFrames[sprite][i][2],
                        ypos + spriteFrames[sprite][i][3],
                        spriteFrames[sprite][i][4], spriteFrames[sprite][i][5]);
                graphics.drawImage(spriteImages[index],
                        (xpos + spriteFrames[sprite][i][2] - spriteFrames[sprite][i][0]),
                        (ypos + spriteFrames[sprite][i][3] - spriteFrames[sprite][i][1]),
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Flipped frames come from the image at index + 1 and are placed mirrored about
                // xpos, using the image width to map the source position.
                graphics.setClip(
                        (xpos - spriteFrames[sprite][i][2] - spriteFrames[sprite][i][4]),
                        (ypos + spriteFrames[sprite][i][3]),
                        spriteFrames[sprite][i][4], spriteFrames[sprite][i][5]);

                graphics.drawImage(spriteImages[index + 1],
                        (xpos - img
                        - ((spriteFrames[sprite][i][2] - spriteFrames[sprite][i][0]))),
                        ypos + spriteFrames[sprite][i][3] - spriteFrames[sprite][i][1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws nothing.
     */
    void skipSprite(short x, short y, byte sprite, byte index, byte flip) {
    }
}
