/*
 * Loads seven MIDI resources into realized `Player` objects at construction, keeping each player's
 * stream for `release`. Each player reports to `playerUpdate` and gets its volume set to 100 when
 * the player exposes a volume control. All play methods share one `playing` flag, so only one
 * sound starts at a time and later requests are dropped rather than queued. The flag is cleared
 * again when any player reports end of media or stop, and at that point every player is stopped
 * and deallocated. `release` closes streams and players and nulls the fields.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener {
    /**
     * Players and streams are kept in matching pairs so `release` can close both.
     */
    public Player hitPlayer, switchPlayer, backgroundPlayer, punchPlayer, kick1Player, kick2Player, kick3Player,  levelPlayer;
    public InputStream hitStream, switchStream, backgroundStream, punchStream, kick1Stream, kick2Stream, kick3Stream,  levelStream;
    public VolumeControl volumeControl;
    /**
     * This flag is shared by every player: while it is true, each play call does nothing.
     */
    public boolean playing = false;

    /**
     * Any exception while opening or realizing is swallowed and leaves the matching field null,
     * which every play method checks before starting. A path matching none of the names below
     * creates a player that no field keeps.
     */
    public void loadSound(String path) { 
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            // Every resource is opened with the fixed type `"audio/midi"`.
            Player player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            // Registering this object routes each player's events to `playerUpdate`, which resets
            // the shared flag.
            player.addPlayerListener(this);
            
            if(path.equals("/Ehit1.mid")) {
                    hitPlayer = player;
                    hitStream = stream;
            }
            else if("/punch.mid".equals(path))
            {
                punchPlayer = player;
                punchStream = stream;
            }
            else if("/switch.mid".equals(path)) {
                switchPlayer = player;
                switchStream = stream;  
            }   
            else if("/kick1.mid".equals(path))
            {
                kick1Player = player;
                kick1Stream = stream;
            }
            else if("/kick2.mid".equals(path))
            {
                kick2Player = player;
                kick2Stream = stream;
            }
            else if("/kick3.mid".equals(path))
            {
                kick3Player = player;
                kick3Stream = stream;
            }
            else if("/level.mid".equals(path))
            {
                levelPlayer = player;
                levelStream = stream;
            }                      
        } catch (Exception e) {}
    }

    public SoundManager() {
        // The loads must run before the volume steps below, because those steps read the player
        // fields the loads fill.
        System.gc(); 
        loadSound("/Ehit1.mid");
        loadSound("/punch.mid");
        loadSound("/switch.mid");
        loadSound("/kick1.mid");
        loadSound("/kick2.mid");
        loadSound("/kick3.mid");
        loadSound("/level.mid");
        
        // A player that failed to load is null and skipped. The level is set only when the
        // player has a volume control.
        volumeControl = hitPlayer == null ? null : (VolumeControl)hitPlayer.getControl("VolumeControl");
        if(volumeControl != null) 
            volumeControl.setLevel(100); 
                
        volumeControl = switchPlayer == null ? null : (VolumeControl)switchPlayer.getControl("VolumeControl");
        if(volumeControl != null) 
            volumeControl.setLevel(100);   
           
        volumeControl = punchPlayer == null ? null : (VolumeControl)punchPlayer.getControl("VolumeControl");
        if(volumeControl != null) 
            volumeControl.setLevel(100); 
            
        volumeControl = kick1Player == null ? null : (VolumeControl)kick1Player.getControl("VolumeControl");
        if(volumeControl != null) 
            volumeControl.setLevel(100);         
            
        volumeControl = kick2Player == null ? null : (VolumeControl)kick2Player.getControl("VolumeControl");
        if(volumeControl != null) 
            volumeControl.setLevel(100);         
            
        volumeControl = kick3Player == null ? null : (VolumeControl)kick3Player.getControl("VolumeControl");
        if(volumeControl != null) 
            volumeControl.setLevel(100); 
            
        volumeControl = levelPlayer == null ? null : (VolumeControl)levelPlayer.getControl("VolumeControl");
        if(volumeControl != null) 
            volumeControl.setLevel(100);                         
    }

    /**
     * An end or stop event from any one player clears `playing` and halts all players, so the next
     * play request is accepted.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)) {
            playing = false;
            // Deallocating frees each player's resources after a sound. A later `start` then has
            // to acquire them again before playing.
            stopAll();
        }
    }

    public void stopAll() {
        try { 
            // One try block covers every player, so an exception from one player skips stopping
            // the players after it.
            if(switchPlayer != null) { switchPlayer.stop(); switchPlayer.deallocate(); }
            if(punchPlayer != null) { punchPlayer.stop(); punchPlayer.deallocate(); }
            if(hitPlayer != null) { hitPlayer.stop(); hitPlayer.deallocate(); }       
            if(kick1Player != null) { kick1Player.stop(); kick1Player.deallocate(); }
            if(kick2Player != null) { kick2Player.stop(); kick2Player.deallocate(); }
            if(kick3Player != null) { kick3Player.stop(); kick3Player.deallocate(); }  
            if(levelPlayer != null) { levelPlayer.stop(); levelPlayer.deallocate(); }                                  
        } catch (Exception e) {}
    }
 
    /**
     * backgroundPlayer is never assigned in loadSound, so this starts something only if another
     * class sets that field.
     */
    public void playBackground() {
        try {
            if (!playing && backgroundPlayer != null) {
                playing = true;
                backgroundPlayer.start();
            }
        } catch (Exception e) { playing = false; }
    }    
    
    public void playPunch() {
        try {
            // Example: while a kick is playing, `playing` is true, so this call returns silently.
            // If `start` throws, the flag is reset so later requests are not locked out.
            if (!playing) {
                if( punchPlayer != null )
                {
                    playing = true;
                    punchPlayer.start();
                }
            }
        } catch (Exception e) { playing = false; }
    }
    
    public void playHit() {
        try {
            // Follows the same gate as `playPunch`: the sound is dropped while another is playing.
            if (!playing) {
                if( hitPlayer != null )
                {
                    playing = true;
                    hitPlayer.start();
                }
            }
        } catch (Exception e) { playing = false; }
    }
    
    
    public void playKick1() {
        try {
            // Uses the same shared gate, so this kick is never layered over another sound.
            if (!playing) {
                if( kick1Player != null )
                {
                    playing = true;
                    kick1Player.start();
                }
            }
        } catch (Exception e) { playing = false; }
    }  
    
    
    public void playKick2() {
        try {
            if (!playing) {
                if( kick2Player != null )
                {
                    playing = true;
                    kick2Player.start();
                }
            }
        } catch (Exception e) { playing = false; }
    }   
    
    public void playLevel() {
        try {
            // The level sound gets no priority: it is skipped while any short effect is still
            // playing.
            if (!playing) {
                if( levelPlayer != null )
                {
                    playing = true;
                    levelPlayer.start();
                }
            }
        } catch (Exception e) { playing = false; }
    } 
    

    public void playKick3() {
        try {
            // `Projectile.update` calls this method when a projectile hit lands and sound is on.
            if (!playing) {
                if( kick3Player != null )
                {
                    playing = true;
                    kick3Player.start();
                }
            }
        } catch (Exception e) { playing = false; }
    }     
    
    
    /**
     * Nothing is re-created after this call, so it must follow all playback. Any later play call
     * finds the players null and does nothing.
     */
    public void release() {
        try
        {  
            // Everything runs in one try block, so the first exception, including one from a field
            // left null by a failed load, ends the sequence and the remaining players and streams
            // stay open.
            hitStream.close();
            hitStream = null;
            hitPlayer.close();
            hitPlayer = null;
            
            punchStream.close();
            punchStream = null;
            punchPlayer.close();
            punchPlayer = null;
            
            switchStream.close();
            switchStream = null;
            switchPlayer.close();
            switchPlayer = null;
            
            kick1Stream.close();
            kick1Stream = null;
            kick1Player.close();
            kick1Player = null; 
            
            kick2Stream.close();
            kick2Stream = null;
            kick2Player.close();
            kick2Player = null;            
            
            kick3Stream.close();
            kick3Stream = null;
            // Only the kick3 player is unregistered from this listener before closing.
            kick3Player.removePlayerListener(this);
            kick3Player.close();
            kick3Player = null;

            // For the level sound, the player is closed before its stream.
            levelPlayer.close();
            levelPlayer = null;
            
            levelStream.close();
            levelStream = null;
       }
       catch(Exception e)
       {
           
       }
    }

}
