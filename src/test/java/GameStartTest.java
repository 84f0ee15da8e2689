import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as a phone would, and walks the start path:
 * splash, loading, the sound prompt, the title screen and the main menu (jobs J1 to J4).
 */
public class GameStartTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5;

    @Test(timeout = 120000)
    public void startPathReachesTheMainMenu() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/GloftBLST.jad", "GloftBLST"});

        // The splash ends, loading writes the default save, and the sound prompt (menu 1) opens.
        waitForMenu(3, 1);
        assertNotNull("loading filled the fonts", ImageBank.fonts[0]);
        assertEquals("the prompt's default answer is No", 1, MenuNavigator.selectedIndex);

        press(UP);
        assertEquals(0, MenuNavigator.selectedIndex);
        press(FIRE);
        waitForScreen(4);
        assertTrue("Yes turns the music on", MusicPlayer.isMusicEnabled());

        press(FIRE);
        waitForMenu(5, 2);
        int first = MenuNavigator.selectedIndex;
        press(DOWN);
        assertEquals(first + 1, MenuNavigator.selectedIndex);
        press(UP);
        press(UP);
        assertTrue("Up from the first item wraps to the last", MenuNavigator.selectedIndex > first + 1);
    }

    private static void waitForScreen(int screen) throws InterruptedException {
        while (GameEngine.canvas == null || GameEngine.currentScreen() != screen) {
            Thread.sleep(50);
        }
    }

    private static void waitForMenu(int screen, int menu) throws InterruptedException {
        waitForScreen(screen);
        while (!MenuNavigator.active || MenuNavigator.currentState != menu) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
    }

    /** Holds the key for a few frames (the game polls keys once a frame), then lets it go. */
    private static void press(int keyCode) throws InterruptedException {
        GameEngine game = (GameEngine) GameEngine.canvas;
        game.keyPressed(keyCode);
        Thread.sleep(300);
        game.keyReleased(keyCode);
        Thread.sleep(500);
    }
}
