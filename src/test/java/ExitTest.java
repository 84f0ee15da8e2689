import static org.junit.Assert.*;

import org.junit.Test;

/** Quit (J5): the main menu's Quit asks first; No stays, Yes shows the goodbye text and ends the game loop. */
public class ExitTest extends GameDriver {

    @Test(timeout = 60000)
    public void quitAsksThenEndsTheLoop() throws Exception {
        toMainMenu();
        chooseMainItem(6);
        waitForMenu(5, 9);
        assertEquals("No is the default", 1, MenuNavigator.selectedIndex);
        press(FIRE);
        waitForMenu(5, 2);
        assertTrue("No keeps the game running", GameEngine.running);
        chooseMainItem(6);
        waitForMenu(5, 9);
        press(UP);
        press(FIRE);
        waitForScreen(14);
        while (GameEngine.running) {
            Thread.sleep(50);
        }
    }
}
