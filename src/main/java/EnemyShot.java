import javax.microedition.lcdui.Graphics;

public final class EnemyShot {
  public int x;
  public int y;
  public int direction;
  public int state;
  // -1 when no player check applies, otherwise 1..4 by the player's facing and this shot's
  // direction
  public byte hitZone = 0;

  public EnemyShot(int x, int y, int direction) {
    this.x = x;
    this.y = y;
    this.direction = direction;
    this.state = 0;
  }

  /**
   * Moves 12 pixels per call: right when direction is 0, left for any other value.
   */
  public final void move() {
    if (this.direction == 0)
      this.x += 12;
    else
      this.x -= 12;
    if (GameCanvas.facing == 0 && this.x + 10 >= GameCanvas.playerX + GameCanvas.screenWidth/2 && this.direction == 4)
      this.hitZone = 1;
    else if (GameCanvas.facing == 4 && this.x - 10 <= GameCanvas.playerX + GameCanvas.screenWidth/2 && this.direction == 0)
      this.hitZone = 2;
    else if (GameCanvas.facing == 0 && this.x - 10 < GameCanvas.playerX + GameCanvas.screenWidth/2 && this.direction == 0)
      this.hitZone = 3;
    else if (GameCanvas.facing == 4 && this.x + 10 > GameCanvas.playerX + GameCanvas.screenWidth/2 && this.direction == 4)
      this.hitZone = 4;
    else
      this.hitZone = -1;
    // Hits only count while hitZone is set and actionState is outside 15..20. State 26 avoids
    // the damage but still removes the shot.
    if (this.hitZone > 0
        && (GameCanvas.actionState < 15 || GameCanvas.actionState > 20)
        && EnemyManager.collides((short)this.x, (short)this.y, (byte)5, (byte)3) == 1) {
      if (GameCanvas.actionState != 26) {
        GameCanvas.hitSoundPending = 1;
        GameCanvas.actionState = 21;
        GameCanvas.energy -= 10;
      }

      // x -100 puts the shot off-map; state -1 is the same value paint sets when the shot is
      // blocked.
      this.x = -100;
      this.state = -1;
    }
  }

  public final synchronized void paint(Graphics g) {
    int drawX = this.x - GameCanvas.tileMap.viewX;
    int drawY = this.y - GameCanvas.tileMap.viewY - GameCanvas.tileMap.offsetY;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    int lineLength = 5;
    drawY += 6;
    if (this.direction == 0) {
      drawX += 7;
      g.setColor(255, 255, 255);
      g.drawLine(drawX, drawY, drawX + lineLength - 1, drawY + 1);
      g.drawLine(drawX, drawY + 1, drawX + lineLength, drawY + 1);
      g.setColor(0, 0, 0);
      g.drawLine(drawX, drawY, drawX - 2, drawY);
      g.drawLine(drawX, drawY, drawX, drawY + 1);
    } else {
      drawX -= 13;
      g.setColor(255, 255, 255);
      g.drawLine(drawX, drawY + 1, drawX + lineLength, drawY);
      g.drawLine(drawX, drawY + 1, drawX + lineLength, drawY + 1);
      g.setColor(0, 0, 0);
      g.drawLine(drawX + lineLength, drawY, drawX + lineLength + 2, drawY);
      g.drawLine(drawX + lineLength, drawY, drawX + lineLength, drawY + 1);
    }

    // This check runs on every paint, so state can change while drawing.
    if (this.isBlockedAhead() == 1) this.state = -1;

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Returns 1 if a tile 16 pixels ahead, in rows -16..10, is in 192..236 (not 175 or 237), or if
   * the tile at +16 below is outside 192..264, 257, 175 and 237.
   */
  public final byte isBlockedAhead() {
    short tile;

    for (byte offsetY = -16; offsetY <= 10; offsetY += 2) {
      tile = this.getTileAt((short)(this.direction == 0 ? 16 : -16), offsetY);
      if (tile >= 192
          && tile <= 236
          && tile != 257
          && tile != 175
          && tile != 237)
        return 1;
    }

    tile = this.getTileAt((short)(this.direction == 0 ? 16 : -16), (short)16);
    return (byte)(
        tile >= 192 && tile <= 264 || tile == 257 || tile == 175 || tile == 237
            ? 0
            : 1);
  }

  public final short getTileAt(short offsetX, short offsetY) {
    // Pixels are converted to 8-pixel cells, and each row is 2^mapWidthShift cells wide. For
    // example, x 40 plus offset 16 gives column 7.
    return (short)(TileMap.tileData[((this.y + offsetY) >> 3 << GameCanvas.mapWidthShift) + ((this.x + offsetX) >> 3)] & 32767);
  }
}
