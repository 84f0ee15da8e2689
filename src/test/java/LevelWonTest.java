import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Runs the MIDlet headless into a Classic round, wins it with the win cheat (finishRound(1)), and
 * checks that the results (state 12) are drawn through page 0 and that FIRE then leads on to the
 * next round (job J11), which keeps the trophies earned by code (J20) and unlocks its mode when won.
 */
public class LevelWonTest extends GameDriver {

    @Test(timeout = 120000)
    public void wonRoundShowsTheResultsAndFireLeadsToTheNextRound() throws Exception {
        toMainMenu();
        // Game modes, then Classic, then the first difficulty.
        chooseMainItem(1);
        waitForMenu(5, 5);
        press(FIRE);
        waitForMenu(5, 6);
        press(FIRE);
        waitForScreen(8);
        Thread.sleep(1500);
        press(FIRE);
        waitForScreen(10);
        assertEquals("Classic", 0, GameEngine.gameMode);
        int stage = GameEngine.stage;

        Thread.sleep(1000);
        cheat(KEY_5); // every trophy; the code stays entered
        press(KEY_0); // finishRound(1)

        waitForScreen(12);
        // drawLevelHud sets levelWon only at the end of a fully drawn page 0.
        for (int i = 0; i < 100 && !GameEngine.levelWon; i++) {
            Thread.sleep(100);
        }
        assertTrue("the results' page 0 is drawn to its end", GameEngine.levelWon);

        for (int i = 0; i < 20 && GameEngine.currentScreen() != 8; i++) {
            press(FIRE);
        }
        assertEquals("FIRE leads on to the next round's loading screen", 8, GameEngine.currentScreen());
        assertEquals("the next round", stage + 1, GameEngine.stage);

        // The next round keeps the trophies, and its win unlocks its mode again (the script state
        // that allows it is reset with each round).
        while (GameEngine.currentScreen() != 10) {
            press(FIRE);
        }
        for (int[] trophy : GameEngine.cellMap) {
            assertEquals("an earned trophy is kept", 1, trophy[3]);
        }
        GameEngine.flags &= ~1;
        Thread.sleep(1000);
        cheat(KEY_0);
        waitForScreen(12);
        assertEquals("the second win unlocks Classic", 1, GameEngine.flags & 1);
    }
}
