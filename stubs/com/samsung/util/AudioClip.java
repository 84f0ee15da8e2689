/*
 * Stand-in for the phone maker's com.samsung.util.AudioClip, which no registry serves. It holds
 * only the members that MusicPlayer calls and plays the clip through MMAPI, which the host
 * (MicroEmulator) provides; a clip that MMAPI cannot play stays silent.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioClip {

    /** The clip's format: this type holds the phone's MMF sound data. */
    public static final int TYPE_MMF = 3;

    private final byte[] data;
    private final int offset;
    private final int length;
    private Player player;

    public AudioClip(int type, byte[] audioData, int audioOffset, int audioLength) {
        if (type != TYPE_MMF) {
            throw new IllegalArgumentException("type");
        }
        data = audioData;
        offset = audioOffset;
        length = audioLength;
    }

    /** Plays the clip loop times (0 repeats it until stop), at volume 0 to 5. */
    public void play(int loop, int volume) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), "audio/mmf");
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
