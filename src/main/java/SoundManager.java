import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sounds (resources /s/<id>.wav) through MMAPI, one at a time. musicOn is the sound switch of
// the start-up dialog and the sound menu; sfxOn is the second (hidden) setting.
public final class SoundManager {
    public static boolean musicOn = true;
    public static boolean sfxOn;
    private static final Hashtable players = new Hashtable(); // prepared players by id
    private static Player current;
    private static int loopId; // the looping sound wanted now, 0 = none

    // Creates and prefetches the player of a sound, so it starts without delay.
    public static synchronized void prepare(int id) {
        player(id);
    }

    private static Player player(int id) {
        Integer key = new Integer(id);
        Player p = (Player) players.get(key);
        if (p == null) {
            try {
                p = Manager.createPlayer(SoundManager.class.getResourceAsStream("/s/" + id + ".wav"), "audio/x-wav");
                p.prefetch();
                players.put(key, p);
            } catch (Exception e) {
                p = null; // no sound on this device
            }
        }
        return p;
    }

    // Stops the sound playing and starts sound id, looping if loop is set, when sound is on.
    public static synchronized void playSound(int id, boolean loop) {
        if (!musicOn) {
            return;
        }
        halt();
        if (loop) {
            loopId = id;
        }
        Player p = player(id);
        if (p != null) {
            try {
                p.setLoopCount(loop ? -1 : 1);
                p.setMediaTime(0);
                p.start();
                current = p;
            } catch (Exception e) {
            }
        }
    }

    public static void playEffect(int id) {
        playSound(id, false);
    }

    // Stops the sound playing; with keep the looping sound is remembered for resumeMusic.
    public static synchronized void stop(boolean keep) {
        halt();
        if (!keep) {
            loopId = 0;
        }
    }

    public static void stopMusic() {
        stop(false);
    }

    public static void stopAll() {
        stop(false);
    }

    // Frees the prepared players (sounds are loaded again when played).
    public static synchronized void releasePlayers() {
        halt();
        for (java.util.Enumeration e = players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        players.clear();
    }

    // Starts the wanted looping sound again if it is not playing.
    public static synchronized void resumeMusic() {
        if (loopId != 0 && (current == null || current.getState() != Player.STARTED)) {
            playSound(loopId, true);
        }
    }

    private static void halt() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
            current = null;
        }
    }
}
