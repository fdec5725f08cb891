/*
 * Wraps one media Player: the constructor creates and realizes it from a resource, play and stop
 * start and halt it, and close releases it. A failure while creating is logged and leaves player
 * null, so the later calls do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music from a class-path resource. A handset without sound gives no player, and the
 * calls then do nothing.
 */
public class MidiPlayer {
    Player player;

    public MidiPlayer(String path, String type, boolean loop) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            player.realize();
            if (loop) {
                // A loop count of -1 repeats without end.
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
            GameCanvas.logException(e);
            player = null;
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            GameCanvas.logException(e);
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            GameCanvas.logException(e);
        }
    }

    public void close() {
        if (player != null) {
            player.close();
            // Cleared so that play and stop after close do nothing.
            player = null;
        }
    }
}
