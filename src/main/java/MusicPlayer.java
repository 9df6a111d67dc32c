/*
 * Loads MIDI resources into realized players held in static fields, so the static play and stop
 * methods work once an instance has filled those fields. The constructor sets up the background
 * player, and loadTracks creates one player for each trackPaths entry. playTrack stops and
 * deallocates the player at currentTrack before it prefetches and starts the new one. Failures are
 * caught, not thrown.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
    /**
     * Indexes 2, 5 and 7 share a file, but each index still gets its own player.
     */
    public String[] trackPaths = {
        "/audio/1.mid", 
        "/audio/3.mid", 
        "/audio/2.mid", 
        "/audio/4.mid", 
        "/audio/5.mid", 
        "/audio/2.mid", 
        "/audio/6.mid", 
        "/audio/2.mid", 
        "/audio/7.mid", 
        "/audio/8.mid"
    };
    public static Player[] trackPlayers;
    public static Player bgmPlayer;
    public static int currentTrack = 0;

    public void loadTracks() {
        try {
            trackPlayers = new Player[trackPaths.length];
            for (int i = 0; i < trackPaths.length; i++) {
                InputStream stream = this.getClass().getResourceAsStream(trackPaths[i]);
                trackPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                trackPlayers[i].realize();
            }
        } catch (Exception ex) {
            System.out.println(">load **>:" + ex);
        }
    }

    public static void stopCurrent() {
        try {
            trackPlayers[currentTrack].stop();
            // Deallocating frees the prefetched resources, so playTrack prefetches again before
            // every start.
            trackPlayers[currentTrack].deallocate();
        } catch (Exception e) {
        }
    }

    public static void playTrack(int index) {
        if (GameCanvas.soundOn == 0) {
            return;
        }

        try {
            stopCurrent();
        } catch (Exception e) {
        }

        try {
            // A nonzero soundOn other than 1 still stops the old track and records the new index,
            // but starts nothing.
            if (GameCanvas.soundOn == 1) {
                trackPlayers[index].prefetch();
                trackPlayers[index].start();
            }
            currentTrack = index;
        } catch (Exception ex) {
            System.out.println(">**>:" + ex);
        }
    }

    public MusicPlayer() {
        try {
            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/audio/Brucelee.mid"), "audio/midi");
            bgmPlayer.realize();
        } catch (Exception e) {
        }
    }

    public static void playBackground() {
        try {
            // A loop count of -1 repeats the background music indefinitely.
            bgmPlayer.setLoopCount(-1);
            if (GameCanvas.soundOn == 1) {
                bgmPlayer.prefetch();
                bgmPlayer.start();
            }
        } catch (Exception e) {
        }
    }
}
