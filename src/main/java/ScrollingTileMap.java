/*
 * Draws a tile map through an off-screen buffer used as a wrap-around ring: each tile lands at its
 * map pixel position modulo the buffer size, so scrolling paints only the columns and rows that
 * newly come into view. scrollTo clamps the scroll, paints those strips with drawTileRange, then
 * copies the visible window to screenGraphics in one to four pieces to undo the wrap. drawSprite
 * draws clipped sprite parts relative to the same scroll position. tileSheet, tileMap, the map
 * size, screenGraphics and createBuffer must all be set up before scrollTo.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingTileMap {

    public static int alignedWidth;
    public static int alignedHeight;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize = 8;
    public static int scrollX;
    public static int scrollY;
    public static int viewportHeight;
    public static int viewportWidth;
    public static int lastTileX;
    public static int lastTileY;
    private static int startCol;
    private static int startRow;
    private static int endCol;
    private static int endRow;
    private static int prevStartCol;
    private static int prevStartRow;
    private static int prevEndCol;
    private static int prevEndRow;
    /**
     * Zero makes the next scrollTo paint the whole buffer rather than only the new strips.
     */
    public static byte initialized = 0;
    public static int spriteOffsetX;
    public static int spriteOffsetY;
    public static Image tileSheet = null;
    public static short[] tileMap = null;
    public static Image[] spriteImages = null;
    public static short[][][] spriteParts;
    private static Image bufferImage;
    public static Graphics screenGraphics;
    public static byte[][] cordData;

    public ScrollingTileMap(int width, int height) {
        // Rounds down to a multiple of 8, so 180 becomes 176, and the buffer then adds two spare
        // tiles each way, giving 192.
        alignedWidth = (width >> 3) << 3;
        alignedHeight = (height >> 3) << 3;
        bufferWidth = alignedWidth + 16;
        bufferHeight = alignedHeight + 16;
        loadCordData();
    }

    public void loadCordData() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(this.getClass().getResourceAsStream("/cord"));
            // The resource holds a count byte, then for each entry a length byte and that many
            // bytes; a read failure is ignored and leaves cordData as far as it got.
            cordData = new byte[(int) is.read()][];
            for (int i = 0; i < cordData.length; i++) {
                cordData[i] = new byte[(int) is.read()];
                is.readFully(cordData[i]);
            }
            is.close();
            is = null;
        } catch (Exception e) {
        }
    }

    public static void createBuffer() {
        try {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        } catch (Exception e) {
        }
    }

    public static int getTile(int x, int y) {
        try {
            // The top bit is masked off the tile number, and an index outside the array gives tile
            // 0.
            return tileMap[mapWidth * y + x] & 0x7FFF;
        } catch (Exception e) {
            return 0;
        }
    }

    public void setScroll(int x, int y) {
        if (x < 0) {
            scrollX = 0;
        } else if (x >= (mapWidth << 3) - alignedWidth) {
            scrollX = (mapWidth << 3) - alignedWidth;
        } else {
            scrollX = x;
        }
        if (y < 0) {
            scrollY = 0;
        } else if (y >= (mapHeight << 3) - alignedHeight) {
            scrollY = (mapHeight << 3) - alignedHeight;
        } else {
            scrollY = y;
        }
    }

    public void scrollTo(int x, int y) {
        try {
            Graphics g = bufferImage.getGraphics();
            setScroll(x, y);
            startCol = scrollX >> 3;
            startRow = scrollY >> 3;
            // With a 176-pixel screen and scrollX 20, startCol is 2 and endCol is 25; that
            // inclusive range is 24 tiles, exactly the 192-pixel buffer.
            endCol = (alignedWidth >> 3) + startCol + 1;
            endRow = (alignedHeight >> 3) + startRow + 1;
            if (initialized == 0) { // initialization
                initialized = 1;
                this.drawTileRange(g, startCol, startRow, endCol, endRow);
                // Recording the current range here means the strip checks below find no change on
                // this first call.
                prevStartCol = startCol;
                prevStartRow = startRow;
                prevEndCol = endCol;
                prevEndRow = endRow;
            }
            if (prevStartCol != startCol) {
                int startToDraw;
                int endToDraw;
                // Moving right paints only the columns past the old end, and moving left only
                // those before the old start; the rows used are already the new ones, so a
                // diagonal move also covers the corner.
                if (prevStartCol < startCol) {
                    startToDraw = prevEndCol + 1;
                    endToDraw = endCol;
                } else {
                    startToDraw = startCol;
                    endToDraw = prevStartCol - 1;
                }
                this.drawTileRange(g, startToDraw, startRow, endToDraw, endRow);
                prevStartCol = startCol;
                prevEndCol = endCol;
            }
            if (prevStartRow != startRow) {
                int startToDraw;
                int endToDraw;
                if (prevStartRow < startRow) {
                    startToDraw = prevEndRow + 1;
                    endToDraw = endRow;
                } else {
                    startToDraw = startRow;
                    endToDraw = prevStartRow - 1;
                }
                this.drawTileRange(g, startCol, startToDraw, endCol, endToDraw);
                prevStartRow = startRow;
                prevEndRow = endRow;
            }
            // If the window's end is not past its start in the ring, the window wraps past the
            // buffer edge in that direction.
            int sX = scrollX % bufferWidth;
            int sY = scrollY % bufferHeight;
            int lastSX = (scrollX + alignedWidth) % bufferWidth;
            int lastSY = (scrollY + alignedHeight) % bufferHeight;
            if (lastSX > sX) {
                if (lastSY > sY) {
                    this.drawBufferRegion(sX, sY, alignedWidth, alignedHeight, 0, 0);
                } else {
                    this.drawBufferRegion(sX, sY, alignedWidth, alignedHeight - lastSY, 0, 0);
                    this.drawBufferRegion(sX, 0, alignedWidth, lastSY, 0, alignedHeight - lastSY);
                }
            } else {
                if (lastSY > sY) {
                    // With scrollX 100, sX is 100 and lastSX is 84, so buffer columns 100 to 191
                    // go to screen x 0 and columns 0 to 83 follow at x 92.
                    this.drawBufferRegion(sX, sY, alignedWidth - lastSX, alignedHeight, 0, 0);
                    this.drawBufferRegion(0, sY, lastSX, alignedHeight, alignedWidth - lastSX, 0);
                } else {
                    this.drawBufferRegion(sX, sY, alignedWidth - lastSX, alignedHeight - lastSY, 0, 0);
                    this.drawBufferRegion(sX, 0, alignedWidth - lastSX, lastSY, 0, alignedHeight - lastSY);
                    this.drawBufferRegion(0, sY, lastSX, alignedHeight - lastSY, alignedWidth - lastSX, 0);
                    this.drawBufferRegion(0, 0, lastSX, lastSY, alignedWidth - lastSX, alignedHeight - lastSY);
                }
            }
        } catch (Exception e) {
            System.out.println("here probs in scrollTo");
        }
    }

    public void redrawArea(int x, int y, int width, int height) {
        Graphics g = bufferImage.getGraphics();
        // Repaints the buffer only, and the screen picks it up on the next scrollTo; the inclusive
        // end covers one tile past width / 8.
        int from = x >> 3;
        int to = y >> 3;
        this.drawTileRange(g, from, to, (width >> 3) + from, (height >> 3) + to);
    }

    public void drawTileRange(Graphics g, int startX, int startY, int endX, int endY) {
        int yBuffer = (startY * tileSize) % bufferHeight;
        for (int tileRow = startY; tileRow <= endY; tileRow++) {
            int xBuffer = (startX * tileSize) % bufferWidth;
            for (int i = startX; i <= endX; i++) {
                int curTile = this.getTile(i, tileRow);
                // The sheet has 32 tiles per row, so tile 37 sits at column 5, row 1, with its
                // source at (40, 8).
                int sX = (curTile % 32) << 3;
                int sY = (curTile >> 5) << 3;
                // The clip keeps just one cell of the sheet.
                g.setClip(xBuffer, yBuffer, tileSize, tileSize);
                g.drawImage(tileSheet, xBuffer - sX, yBuffer - sY, Graphics.TOP | Graphics.LEFT);
                xBuffer += tileSize;
                if (xBuffer >= bufferWidth) {
                    xBuffer -= bufferWidth;
                }
            }
            yBuffer += tileSize;
            if (yBuffer >= bufferHeight) {
                yBuffer -= bufferHeight;
            }
        }
    }

    public void drawBufferRegion(int sX, int sY, int width, int height, int x, int y) {
        // The offset puts buffer pixel (sX, sY) at screen (x, y).
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.drawImage(bufferImage, x - sX, y - sY, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSprite(int xPos, int yPos, int spriteId, int imgToUse, int dir) {
        // These id ranges override the caller's image choice, and some of them also force dir to
        // 0; other ids keep imgToUse and dir as passed.
        if ((spriteId >= 0 && spriteId < 51 && spriteId != 49)
                || (spriteId >= 151 && spriteId <= 155)) {
            imgToUse = 0;
        } else if ((spriteId >= 51 && spriteId <= 89) || (spriteId >= 106 && spriteId <= 108)
                || (spriteId >= 156 && spriteId <= 166) || (spriteId >= 143 && spriteId <= 146)
                || (spriteId >= 126 && spriteId <= 130)) {
            imgToUse = 3;
        } else if ((spriteId >= 90 && spriteId <= 105) || (spriteId >= 109 && spriteId <= 125)
                || (spriteId >= 131 && spriteId <= 142)) {
            dir = 0;
            imgToUse = 2;
        } else if (spriteId >= 148 && spriteId <= 150) {
            dir = 0;
            imgToUse = 5;
        }
        short[][] frame = spriteParts[spriteId];
        int xOS = xPos - scrollX;
        int yOS = yPos - scrollY;
        xOS -= (dir == 0 ? spriteOffsetX : -spriteOffsetX);
        yOS -= spriteOffsetY;
        int width = spriteImages[imgToUse].getWidth();
        for (int i = 0; i < frame.length; i++) {
            // Each part holds six values read as 0 to 255: source x and y, draw offset x and y,
            // width and height.
            int imageX = frame[i][0] & 0xFF;
            int imageY = frame[i][1] & 0xFF;
            int drawOffsetX = frame[i][2] & 0xFF;
            int drawOffsetY = frame[i][3] & 0xFF;
            int drawWidth = frame[i][4] & 0xFF;
            int drawHeight = frame[i][5] & 0xFF;

            // Id 49 draws one whole image picked by dir and returns on its first part, so the clip
            // reset at the end is not reached.
            if (spriteId == 49) {
                if (dir == 4) {
                    screenGraphics.drawImage(GameCanvas.tileMap.spriteImages[1], xOS - 35, yOS + 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenGraphics.drawImage(GameCanvas.tileMap.spriteImages[0], xOS + 12, yOS + 6, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }

            if (dir == 0) {
                screenGraphics.setClip((xOS + drawOffsetX) , (yOS + drawOffsetY) , drawWidth, drawHeight);
                screenGraphics.drawImage(spriteImages[imgToUse], (xOS + drawOffsetX - imageX), (yOS + drawOffsetY - imageY), Graphics.TOP | Graphics.LEFT);
            } else {
                // Offsets run leftward from the anchor, and the clip's left edge falls on column
                // width - imageX - drawWidth of image imgToUse + 1, which is where the part lies
                // if that image mirrors imgToUse.
                screenGraphics.setClip((xOS - drawOffsetX - drawWidth) , (yOS + drawOffsetY), drawWidth, drawHeight);
                screenGraphics.drawImage(spriteImages[imgToUse + 1], (xOS - width - (drawOffsetX - imageX)), (yOS + drawOffsetY - imageY), Graphics.TOP | Graphics.LEFT);
            }
        }
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
