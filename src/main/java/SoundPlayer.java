/*
 * A background thread owns one realized Player per named resource and starts them on request: play
 * records the index and loop count and wakes the thread, which starts that player and records it
 * as current. pause stops the current player, and close ends the thread and closes every player.
 * The request state is guarded by the object's monitor.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The music thread: it starts the player that play() asks for.
final class SoundPlayer extends Thread {

    static boolean enabled = false;
    final Player[] players;
    /**
     * -1 means no pending request.
     */
    private int request = -1;
    private int requestLoops;
    private int current = -1;
    // Set when the thread has started a player, cleared by pause and close: the host's WAV player
    // always reports its state as CLOSED.
    private boolean playing;
    private boolean closed;

    // A player per name: "/" + name + ".mid" (type 0) or ".wav" (type 1).
    SoundPlayer(String[] names, int type) throws IOException, MediaException {
        this.players = new Player[names.length];
        for (int i = 0; i < names.length; i++) {
            this.players[i] = Manager.createPlayer(
                    Platform.openResource(new StringBuffer().append("/").append(names[i])
                            .append(type == 1 ? ".wav" : ".mid").toString()),
                    type == 1 ? "audio/x-wav" : "audio/midi");
            this.players[i].realize();
        }
        // The thread starts only after every player is realized; a failure in the loop throws
        // before it starts.
        this.start();
    }

    public void run() {
        synchronized (this) {
            while (!this.closed) {
                if (this.request >= 0) {
                    try {
                        Player player = this.players[this.request];
                        player.setLoopCount(this.requestLoops);
                        player.start();
                        this.current = this.request;
                        this.playing = true;
                    }
                    catch (MediaException ignore) {
                    }
                    this.request = -1;
                }
                try {
                    // wait releases the monitor, so play, pause and close can run while the thread
                    // sleeps.
                    this.wait();
                }
                catch (InterruptedException ignore) {
                }
            }
        }
    }

    synchronized void play(int index, int loops) {
        this.request = index;
        this.requestLoops = loops;
        this.notify();
    }

    synchronized boolean isPlaying() {
        // A request the thread has not yet taken already counts as playing.
        return this.request >= 0 || this.playing;
    }

    synchronized void pause() {
        this.request = -1;
        this.playing = false;
        // Only the player last started is stopped; a pending request is dropped.
        if (this.current >= 0) {
            try {
                this.players[this.current].stop();
            }
            catch (MediaException ignore) {
            }
        }
    }

    void setVolume(int level) {
        for (int i = 0; i < this.players.length; i++) {
            VolumeControl control = (VolumeControl) this.players[i].getControl("VolumeControl");
            // Players without a VolumeControl are skipped.
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    synchronized void close() {
        this.closed = true;
        this.request = -1;
        this.playing = false;
        this.current = -1;
        for (int i = 0; i < this.players.length; i++) {
            this.players[i].close();
        }
        // Wakes the thread so it sees closed and leaves its loop.
        this.notify();
    }
}
