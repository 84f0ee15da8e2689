import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as a phone would, and walks the start path:
 * splash, loading, the sound prompt, the title screen and the main menu (jobs J1 to J4).
 */
public class GameStartTest extends GameDriver {

    @Test(timeout = 120000)
    public void startPathReachesTheMainMenu() throws Exception {
        start();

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
}
