import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * GameScene loads and plays MIDI sounds.
 *
 */
public final class GameScene implements PlayerListener {
    // ---------------------------------------------------------------------------------------------
    // Sound fields
    private Player[] players = new Player[0];

    private boolean playing = false;

    private int loopTrack = -1;

    private int currentTrack = -1;

    private boolean resumeEnabled = false;

    private int volume = 100;

    private int mode;

    // ---------------------------------------------------------------------------------------------


    public GameScene( final BaseGameCanvas canvas ) {
        this.mode = 0;
        this.resumeEnabled = false;
    }

    // ---------------------------------------------------------------------------------------------
    // Sound handling--------------------------------------------------------------------------------
    // Each sound is held as its own Player.
    /**
     * Loads a sound from the provided byte array and returns the index of the loaded sound.
     * Returns -2 if the sound cannot be loaded.
     *
     * @param data The byte array containing the sound data.
     * @param start Not used; the sound is always read from the start of the array.
     * @param length Not used.
     * @return The index of the loaded sound, or -2 if an error occurs.
     */
    int loadTrack( final byte[] data, final int start, final int length ) {
        // The input stream representing the byte array containing the sound data.
        final ByteArrayInputStream is = new ByteArrayInputStream(data);
        is.skip(0L);
        Player p = null;
        try {
            // create a new Player for the sound file
            p = Manager.createPlayer(is, "audio/midi");
            // prefetch the player and get the VolumeControl interface
            p.prefetch();
            // Controls can be queried only after the player is realized, so prefetch must come
            // first.
            Control vc = p.getControl("VolumeControl");
            // if the VolumeControl interface is available, set the volume
            if (vc != null) {
                ((VolumeControl) vc).setLevel(this.volume);
            }
            // add this GameScene as a PlayerListener to the player
            p.addPlayerListener(this);
        }
        catch (Exception e) {
            // A player created before the failure is closed, so it does not hold the audio device.
            if (p != null) {
                p.close();
            }
            // -2 can never be a valid index, and play() ignores negative indices.
            return -2;
        }
        // add the new player to the array of players
        Player[] np = new Player[this.players.length + 1];
        // The array grows by one per load, so earlier indices stay valid.
        System.arraycopy(this.players, 0, np, 0, this.players.length);
        np[this.players.length] = p;
        this.players = np;
        // return the index of the last added player
        return this.players.length - 1;
    }

    public final void play( final int snd, int loops ) {
        // Nothing plays unless BaseGameCanvas.soundEnabled is set. Negative indices, such as a failed
        // load, are ignored.
        if (!BaseGameCanvas.soundEnabled || snd < 0) {
            return;
        }

        // loops 0 means loop forever: it becomes setLoopCount(-1) and is remembered for a restart.
        // Any other value is used as the loop count.
        if( loops == 0){
            this.playing = true;
            this.loopTrack = snd;
            loops = -1;
        } else {
            this.playing = false;
            this.loopTrack = -1;
        }

        try {
            // Only one track sounds at a time, so the previous track is stopped first.
            if (this.currentTrack >= 0) {
                if (this.players[this.currentTrack].getState() == Player.STARTED) {
                    this.players[this.currentTrack].stop();
                }
            }
            this.currentTrack = snd;
            // An index outside the players array throws here, and the exception is caught below.
            this.players[snd].setLoopCount(loops);
            this.players[snd].start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopAll() {
        for (int i = 0; i < this.players.length; i++) {
            try {
                this.players[i].stop();
            }
            catch (Exception se) {
                // ignored
            }

            if (i == this.loopTrack) {
                this.playing = false;
                this.loopTrack = -1;
            }
        }
        // Loop state is cleared unconditionally, so a later DEVICE_AVAILABLE will not restart
        // anything.
        this.playing = false;
        this.loopTrack = -1;


    }

    public final void playerUpdate( final Player player, final String event, final Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) return;
        if (event.equals(PlayerListener.STOPPED)) return;
        if (event.equals(PlayerListener.CLOSED)) return;
        if (event.equals(PlayerListener.STARTED)) return;
        if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            // Marking the scene as not playing is what lets DEVICE_AVAILABLE restart the looping
            // track.
            this.playing = false;
            return;
        }
        if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            // restart the looping sound on resume
            if (this.resumeEnabled & ((!this.playing) & (this.loopTrack >= 0))) {
                play(this.loopTrack, 0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Set the master volume for audio playback.
     * This affects the volume level of all currently loaded tracks.
     *
     * @param volume The new volume level (0 to 100).
     */
    public final void setVolume(int volume) {
        // The level is stored so tracks loaded later are created at the same volume.
        this.volume = volume; // save the specified volume level

        // iterate over the loaded tracks and set their volume level to the specified volume
        for (int i = 0; i < this.players.length; i++) {
            Control vol = this.players[i].getControl("VolumeControl");
            if (vol == null) continue; //  volume control is not supported by the player, skip to the next track

            ((VolumeControl) vol).setLevel(volume);
        }

    }
}
