import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * MusicPlayer loads its clips from the JAR root; the test JVM serves the generated resources
 * there (see the surefire argLine in pom.xml).
 */
public class MusicPlayerTest {

    @Before
    public void reset() {
        MusicPlayer.initClipPaths();
        MusicPlayer.setMusicEnabled(true);
        MusicPlayer.stop();
        MusicPlayer.currentClip = null;
    }

    @Test
    public void musicOffStopsAndBlocksTracks() {
        MusicPlayer.playTrack(1, true);
        MusicPlayer.setMusicEnabled(false);
        assertFalse(MusicPlayer.isMusicEnabled());
        assertEquals(-1, MusicPlayer.currentIndex);

        MusicPlayer.playTrack(2, true);
        assertEquals(-1, MusicPlayer.currentIndex);

        MusicPlayer.setMusicEnabled(true);
        MusicPlayer.playTrack(2, true);
        assertEquals(2, MusicPlayer.currentIndex);
    }

    @Test
    public void resumeSkipsTrackZero() {
        assertFalse(MusicPlayer.resume());
        MusicPlayer.playTrack(0, false);
        assertFalse(MusicPlayer.resume());
        MusicPlayer.playTrack(1, true);
        assertTrue(MusicPlayer.resume());
    }
}
