/*
 * Loads sound resources from a fixed table of resource paths and plays one clip at a time through
 * the handset AudioClip API. initClipPaths must run before playTrack reads clipPaths while music
 * is enabled. The static fields hold shared state: currentClip is the last loaded clip,
 * currentIndex is the table index now playing, or -1 for none, and musicEnabled gates every new
 * playback.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

public final class MusicPlayer {

    public static boolean musicEnabled;
    public static boolean muted;
    public static AudioClip currentClip;
    /**
     * stopCurrent resets this to -1 but keeps currentClip, so resume can still restart the last
     * clip.
     */
    public static int currentIndex = -1;
    public static String[] clipPaths;

    public static void initClipPaths() {
        // playTrack indexes this array directly, so an index outside 0 to 12 throws
        // ArrayIndexOutOfBoundsException.
        clipPaths = new String[13];
        clipPaths[0]  = "/sfx_validation.mmf";
        clipPaths[1]  = "/m_title.mmf";
        clipPaths[2]  = "/m_map.mmf";
        clipPaths[3]  = "/sfx_girlspeaking.mmf";
        clipPaths[4]  = "/m_levelclear01.mmf";
        clipPaths[5]  = "/m_levelfail.mmf";
        clipPaths[6]  = "/m_normal.mmf";
        clipPaths[7]  = "/m_crazy.mmf";
        clipPaths[8]  = "/m_relapser.mmf";
        clipPaths[9]  = "/m_puzzle.mmf";
        clipPaths[10] = "/m_scroller.mmf";
        clipPaths[11] = "/m_boss.mmf";
        clipPaths[12] = "/m_bossFinal.mmf";
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void setMusicEnabled(boolean enabled) {
        // Disabling stops the current clip at once; enabling starts nothing until a later
        // playTrack call.
        if (!enabled) stop();
        musicEnabled = enabled;
    }

    public static void playTrack(int index, boolean loop) {
        if (musicEnabled) {
            // The old clip is stopped before it is replaced, so clips started here never overlap.
            stopCurrent();
            currentClip = loadClip(clipPaths[index]);
            // A failed load leaves currentClip null and currentIndex at -1.
            if (currentClip != null) {
                playClip(currentClip, loop);
                currentIndex = index;
            }
        }
    }

    private static void stopCurrent() {
        if (currentClip != null) {
            currentClip.stop();
            currentIndex = -1;
        }
    }

    public static boolean resume() {
        // Index 0 is never resumed; a stopped clip has index -1, so it passes this check.
        if (currentClip != null && currentIndex != 0) {
            try {
                if (isMusicEnabled()) currentClip.play(1, 5);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    public static void stopClip() {
        if (currentClip != null) {
            try {
                currentClip.stop();
            } catch (Exception ignored) {
            }
        }
    }

    public static void stop() {
        stopCurrent();
    }

    public static boolean isMuted() {
        return muted;
    }

    public static void unmute(boolean on) {
        muted = false;
    }

    private static AudioClip loadClip(String path) {
        if (path == null) return null;
        AudioClip clip = null;
        InputStream stream = null;
        try {
            // The path is resolved against the classpath root, which is why every entry starts
            // with "/".
            stream = "".getClass().getResourceAsStream(path);
            if (stream != null) {
                // The buffer is sized from available() and filled with a single read; any
                // exception leaves clip null.
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                clip = new AudioClip(3, buffer, 0, buffer.length);
            }
        } catch (Exception ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return clip;
    }

    private static void playClip(AudioClip clip, boolean loop) {
        if (clip != null) {
            try {
                // Loop count 0 is passed when looping and 1 otherwise; playback errors are
                // swallowed.
                clip.play(loop ? 0 : 1, 5);
            } catch (Exception ignored) {
            }
        }
    }
}
