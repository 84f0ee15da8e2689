import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless into a Classic round, wins it through the game's own finishRound(1) (the
 * path the win cheat takes), and checks that the results (state 12) are drawn through page 0 and
 * that FIRE then leads on to the next round (job J11).
 */
public class LevelWonTest {

    private static final int DOWN = -2, FIRE = -5;

    @Test(timeout = 120000)
    public void wonRoundShowsTheResultsAndFireLeadsToTheNextRound() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/GloftBLST.jad", "GloftBLST"});

        waitForMenu(3, 1);
        press(FIRE);
        waitForScreen(4);
        press(FIRE);
        waitForMenu(5, 2);
        // Main menu: Game modes, then Classic, then the first difficulty.
        press(DOWN);
        press(FIRE);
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
        Method finishRound = GameEngine.class.getDeclaredMethod("finishRound", int.class);
        finishRound.setAccessible(true);
        finishRound.invoke(null, 1);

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
