/*
 * Moves a horizontal projectile, tests whether it reaches the player and applies damage, and draws
 * it as a small dart. Each `update` call advances it 10 pixels and compares its position with the
 * player's screen midpoint (`GameCanvas.playerX` plus half the screen width) and
 * `GameCanvas.facing`. When a zone matches and `EnemyManager.collides` returns 1, the player's
 * energy and action state change and the projectile is retired. `draw` converts to view
 * coordinates and then calls `checkPath`, which samples map tiles through `tileAt`. `state` -1
 * marks a spent projectile for whatever owns it.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile {

  public int posX;
  public int posY;
  public int direction;
  public int state;
  public byte hitZone = 0;

  public Projectile(int startX, int startY, int dir) {
    posX = startX;
    posY = startY;
    direction = dir;
    state = 0;
  }

  public void update() {
    // Direction 0 moves right; any other value moves left, so the direction value 4 used below
    // travels left.
    if (direction == 0) {
      posX += 10;
    } else {
      posX -= 10;
    }
    // Zones 1 to 4 pair the player's facing with the projectile's direction and which side of the
    // midpoint it is on. Example: playerX 100 and screenWidth 176 give midpoint 188; with facing
    // 0, direction 0 and posX 190, zone 3 is chosen because 190 - 5 = 185 < 188.
    if(GameCanvas.facing == 0 && posX + 5 >= GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 4)
    {
        hitZone = 1;    
    }
    else if(GameCanvas.facing == 4 && posX - 5 <= GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 0)
    {
        hitZone = 2;
    } 
    else if(GameCanvas.facing == 0 && posX - 5 < GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 0)
    {
        hitZone = 3;
    }
    else if(GameCanvas.facing == 4 && posX + 5 > GameCanvas.playerX + GameCanvas.screenWidth / 2 && direction == 4)
    {
        hitZone = 4;
    }    
    else
    {
        
        // No match gives -1, which skips the collision test below.
        hitZone = -1;
    }
    
    if(hitZone > 0)
    {
        // Action states 15 to 20 skip the hit entirely. A state of 26 still spends the projectile
        // but keeps the state, energy and sound unchanged.
        if( (GameCanvas.actionState < 15) || (GameCanvas.actionState > 20))
        {
            if(EnemyManager.collides((short)posX, (short)posY, (byte)0, (byte)3) == 1)
            {
              if(GameCanvas.actionState != 26) {
                GameCanvas.actionState = 21;
                GameCanvas.energy -= 10;
                
                try {
                  if(GameCanvas.soundOn == 1)
                  {
                    GameCanvas.midlet.gameScreen.soundPlayer.playKick3();
                  }
                } catch(Exception e) {}                      
              } 
                // Moving the projectile to x -100 and setting state -1 marks it as spent.
                posX = -100;
                state = -1;
            }    
        }
    }
  }

  public synchronized void draw(Graphics g) {
    int X = posX;
    int Y = posY;
    X -= GameCanvas.tileMap.viewX;
    Y -= GameCanvas.tileMap.viewY;
    Y -= GameCanvas.tileMap.offsetY;

    // The caller's clip is saved here and restored at the end, so widening it to the full screen
    // affects only this drawing.
    int cx1 = g.getClipX();
    int cy1 = g.getClipY();
    int cw1 = g.getClipWidth();
    int ch1 = g.getClipHeight();
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    int w = 4;
    int h = 2;

    // The fixed offsets (Y + 6, X + 7 right, X - 13 left) place the 4x2 white body with a 2-pixel
    // white tip ahead and black lines behind.
    Y += 6;

    if (direction == 0) {
      X += 7;
      g.setColor(255, 255, 255);
      g.fillRect(X, Y, w, h);
      g.setColor(255, 255, 255);
      g.drawLine(X + w, Y, X + w + 2, Y + 1);
      g.drawLine(X + w, Y + 1, X + w + 2, Y + 1);
      g.setColor(0, 0, 0);
      g.drawLine(X, Y, X - 2 , Y);
      g.drawLine(X, Y - 1, X , Y + 1);
    } else {
      X -= 13;
      g.setColor(255, 255, 255);
      g.fillRect(X, Y, w, h);
      g.setColor(255, 255, 255);
      g.drawLine(X, Y, X - 2, Y + 1);
      g.drawLine(X, Y + 1, X - 2, Y + 1);
      g.setColor(0, 0, 0);
      g.drawLine(X +w, Y, X + w + 2, Y );
      g.drawLine(X + w, Y - 1, X + w, Y + 1);
    }

    // The tile test runs during drawing, so a projectile can be retired by `draw` even when
    // `update` found no hit.
    if (checkPath() == 1) {
      state = -1;
    }
    g.setClip(cx1, cy1, cw1, ch1);
  }

  /**
   * Returns 1 when any of 14 samples in its own column (16 pixels above to 10 below, step 2) has
   * an id in 192..236. Otherwise it returns 1 only when the tile 16 pixels ahead and 16 below
   * falls outside the listed ids.
   */
  public byte checkPath() {
    for (byte y1 = -16; y1 <= 10; y1 += 2) {
      short mapY = (short)y1;
      short mapX = (short)(byte)(direction == 0? 0 : 0); 
      short t = tileAt(mapX, mapY);
      if (t >= 192 && t <= 236 && t != 257 && t != 175 && t != 237) {
        return 1;
      }
    }
    short tid = tileAt((short)(byte)(direction == 0? 16 : -16), (short)16);
    if (tid >= 192 && tid <= 264 || tid == 257 || tid == 175 || tid == 237) { return 0; }
    return 1;
  }

  public short tileAt(short addx, short addy) {
    TileMap tilemap = GameCanvas.tileMap;
    // Pixels become 8-pixel tile indexes. The row is shifted by `mapWidthShift` and the top bit is
    // masked off. Example: posX 40, posY 24 and shift 6 give (3 << 6) + 5 = 197.
    short t = (short)(tilemap.tileData[((posY + addy) >> 3 << GameCanvas.mapWidthShift) + ((posX + addx) >> 3)] & 0x7FFF);
    return t;
  }
}
