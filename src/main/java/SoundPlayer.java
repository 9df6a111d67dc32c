/*
 * Loads seven MIDI clips from resources into realized players when constructed, storing each
 * player and its stream in a field pair chosen by file name, then turns each loaded player's
 * volume to 100. The play methods share one playing flag: a clip starts only while no other is
 * flagged as playing, and a request made meanwhile is dropped rather than queued. The class
 * listens to its own players, so when any clip ends or is stopped it clears the flag and stops and
 * deallocates every player, leaving them ready to start again. release closes the streams and
 * players and clears their fields.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
    Player ehit1Player;
    Player defaultPlayer;
    Player switchPlayer;
    Player punchPlayer;
    Player kick1Player;
    Player kick2Player;
    Player kick3Player;
    Player levelPlayer;
    InputStream ehit1Stream;
    InputStream switchStream;
    InputStream defaultStream;
    InputStream punchStream;
    InputStream kick1Stream;
    InputStream kick2Stream;
    InputStream kick3Stream;
    InputStream levelStream;
    VolumeControl volume;
    /**
     * Set to true just before a start and cleared on an end or stop event or when start throws;
     * while it is true every play method returns without doing anything.
     */
    boolean playing = false;

    /**
     * Any failure here, such as a missing resource, is swallowed and leaves that sound's fields
     * null, which the play methods and the constructor check for; a name matching none of the
     * branches leaves the new player unreferenced.
     */
    void loadSound(String filename) {
        try {
            InputStream input = getClass().getResourceAsStream(filename);
            Player sound = Manager.createPlayer(input, "audio/midi");
            // Realizing at load time means a later start only has to prefetch and begin playback;
            // the listener is added so this object hears the player's end and stop events.
            sound.realize();
            sound.addPlayerListener(this);

            if (filename.equals("/Ehit1.mid")) {
                ehit1Player = sound;
                ehit1Stream = input;
            } else if ("/punch.mid".equals(filename)) {
                punchPlayer = sound;
                punchStream = input;
            } else if ("/switch.mid".equals(filename)) {
                switchPlayer = sound;
                switchStream = input;
            } else if ("/kick1.mid".equals(filename)) {
                kick1Player = sound;
                kick1Stream = input;
            } else if ("/kick2.mid".equals(filename)) {
                kick2Player = sound;
                kick2Stream = input;
            } else if ("/kick3.mid".equals(filename)) {
                kick3Player = sound;
                kick3Stream = input;
            } else if ("/level.mid".equals(filename)) {
                levelPlayer = sound;
                levelStream = input;
            }
        } catch (Exception e) {
             
        }
    }

    public SoundPlayer() {
        System.gc();

        this.loadSound("/Ehit1.mid");
        this.loadSound("/punch.mid");
        this.loadSound("/switch.mid");
        this.loadSound("/kick1.mid");
        this.loadSound("/kick2.mid");
        this.loadSound("/kick3.mid");
        this.loadSound("/level.mid");

        // Every loaded player is set to level 100, the top of the VolumeControl range; a player
        // that failed to load is null, and getControl returns null on devices without volume
        // control, hence each check.
        volume = ehit1Player == null ? null : (VolumeControl) ehit1Player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(100);
        }
        volume = switchPlayer == null ? null : (VolumeControl) switchPlayer.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(100);
        }

        volume = punchPlayer == null ? null : (VolumeControl) punchPlayer.getControl("VolumeControl");
        if (volume != null) { 
            volume.setLevel(100);
        }

        volume = kick1Player == null ? null : (VolumeControl) kick1Player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(100);
        }

        volume = kick2Player == null ? null : (VolumeControl) kick2Player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(100);
        }

        volume = kick3Player == null ? null : (VolumeControl) kick3Player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(100);
        }

        volume = levelPlayer == null ? null : (VolumeControl) levelPlayer.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(100);
        }
    }

    /**
     * Runs for every event of every loaded player; only END_OF_MEDIA and STOPPED are acted on, and
     * either one, from any player, resets the shared flag and stops all players, not just the one
     * that sent the event.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA) ||
                event.equals(PlayerListener.STOPPED)) {
            playing = false;
            this.stopAll();
        }
    }

    /**
     * Stop all sounds.
     */
    public void stopAll() {
        // One try covers all seven players, so an exception from one skips the players after it;
        // deallocate after stop moves each player back to the realized state, so its next start
        // has to acquire resources again.
        try {
            if (switchPlayer != null) {
                switchPlayer.stop();
                switchPlayer.deallocate();
            }

            if (punchPlayer != null) {
                punchPlayer.stop();
                punchPlayer.deallocate();
            }

            if (ehit1Player != null) {
                ehit1Player.stop();
                ehit1Player.deallocate();
            }

            if (kick1Player != null) {
                kick1Player.stop();
                kick1Player.deallocate();
            }

            if (kick2Player != null) {
                kick2Player.stop();
                kick2Player.deallocate();
            }

            if (kick3Player != null) {
                kick3Player.stop();
                kick3Player.deallocate();
            }

            if (levelPlayer != null) {
                levelPlayer.stop();
                levelPlayer.deallocate();
            }
            
        } catch (Exception e) {
            // ignore errors when stopping
        }
    }


    //---------------------------------------------------------------------------------------
    // ----------------------------------Playing Section------------------------------------
    //---------------------------------------------------------------------------------------

    /**
     * play the default
     */
    public void playDefault() {
        // The flag is raised before start so a second call arriving mid-start is refused; if start
        // throws, the flag is lowered so later sounds are not blocked forever.
        try {
            if (!playing && defaultPlayer != null) {
                playing = true;
                defaultPlayer.start();
            }
        } catch (Exception ex) {
            playing = false;
        }
    }

    /**
     * Play the punch sound.
     */
    public void playPunch() {
        try {
            if (!playing && punchPlayer != null) {
                playing = true;
                punchPlayer.start();
            }
        } catch (Exception ex) {
            playing = false;
        }
    }

    /**
     * Same pattern as the other play methods: refused while any clip is flagged as playing or when
     * the hit clip failed to load.
     */
    public void playEhit() {
        try {
            if (!playing && ehit1Player != null) {
                playing = true;
                ehit1Player.start();
            }
        } catch (Exception e) {
            playing = false;
        }
    }


    /**
     * Play the first kick sound.
     */
    public void playKick1() {
        try {
            if (!playing && kick1Player != null) {
                playing = true;
                kick1Player.start();
            }
        } catch (Exception ex) {
            playing = false;
        }
    }

    /**
     * Plays the second kick clip under the same single-sound rule.
     */
    public void playKick2() {
        try {
            if (!playing && kick2Player != null) {
                playing = true;
                kick2Player.start();
            }
        } catch (Exception ex) {
            playing = false;
        }
    }

    /**
     * Plays the level clip; it is subject to the same flag, so it is dropped if any effect is
     * still playing.
     */
    public void playLevel() {
        try {
            if (!playing && levelPlayer != null) {
                playing = true;
                levelPlayer.start();
            }
        } catch (Exception ex) {
            playing = false;
        }
    }

    /**
     * Play the third kick sound.
     */
    public void playKick3() {
        // Starts the third kick clip under the same single-sound rule.
        try {
            if (!playing && kick3Player != null) {
                playing = true;
                kick3Player.start();
            }
         } catch (Exception ex) {
             playing = false;
         }
    }

    /**
     * Closes each stream and then its player, nulling both so the play methods' null checks refuse
     * them afterwards; every step shares one try, so an exception at any step leaves the remaining
     * pairs untouched.
     */
    void release() {
            try {
                ehit1Stream.close();
                ehit1Stream = null;
                ehit1Player.close();
                ehit1Player = null;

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
                // The listener is removed from the third kick player alone before it is closed;
                // the other players are closed with this object still registered, and the events
                // closing produces are neither END_OF_MEDIA nor STOPPED, so playerUpdate ignores
                // them.
                kick3Player.removePlayerListener(this);
                kick3Player.close();
                kick3Player = null;

                levelStream.close();
                levelStream = null;
                levelPlayer.close();
                levelPlayer = null;
            } catch (Exception ex) {
            }
        }
    }
