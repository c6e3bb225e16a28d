package lib.core.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import app.view.GameCanvas;

/**
 * A MIDI clip from the resource /name.mid, played at the game's volume. Nothing here throws: a
 * clip that cannot be loaded or played (no file, no audio device) is simply not ready or stays
 * silent.
 */
public final class Sound implements PlayerListener {
    /** Null when the clip could not be loaded. */
    public Player player;
    private final String name;

    public Sound(String name) {
        this.name = name;
        open();
    }

    private void open() {
        try {
            // A missing file gives a null stream, and createPlayer then throws. The catch below
            // leaves player null.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.addPlayerListener(this);
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    /** Prefetches the clip; true if it can be started. */
    public boolean prepare() {
        try {
            // With player null this throws NullPointerException, which is caught and returns
            // false.
            player.prefetch();
            setVolume();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isReady() {
        return player != null;
    }

    /** Plays the clip once from the start, reopening it if it was closed at its end. */
    public void play() {
        try {
            // A clip closed by playerUpdate at its end is reopened so it can play again.
            if (player.getState() == Player.CLOSED) {
                open();
            }
            // Stopping and rewinding first make a clip that is already playing restart from the
            // beginning.
            player.stop();
            player.setMediaTime(0);
            // Volume is set on each play, since volumePercent may have changed or the player may
            // be new.
            setVolume();
            player.start();
        } catch (Throwable e) {
        }
    }

    /** GameCanvas.volumePercent is the volume, 0..100 (GameScreen.setVolume). */
    private void setVolume() {
        // getControl returns null when the device has no volume control.
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(GameCanvas.volumePercent);
        }
    }

    public void close() {
        try {
            // A null player throws here, and the catch keeps close quiet like the other calls.
            player.close();
        } catch (Throwable e) {
        }
    }

    /**
     * A clip that has played to its end is closed, so dropped clips hold no player. A looping
     * clip is still started at the end of each pass and stays open.
     */
    public void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && p.getState() != Player.STARTED) {
            p.close();
        }
    }
}
