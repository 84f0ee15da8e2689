import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts a campaign round headless, enters the level code (# # RSK RSK) and the two digits 1 2
 * during play, and checks that level 12 (world 2, stage 4) is loaded and started (job J27).
 */
public class CheatCodeTest {

    private static final int DOWN = -2, FIRE = -5, LSK = -6, RSK = -7, POUND = 35;

    @Test(timeout = 120000)
    public void levelCodeAndTwoDigitsStartThatLevel() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/GloftBLST.jad", "GloftBLST"});
        waitForMenu(3, 1);
        press(FIRE);
        waitForScreen(4);
        press(FIRE);
        waitForMenu(5, 2);
        press(FIRE);
        // Campaign: difficulty Easy, the name "A", no tutorial, then the first level starts.
        waitForMenu(5, 6);
        press(FIRE);
        waitForScreen(15);
        Thread.sleep(1000);
        press('2');
        while (GameEngine.playerName.length() == 0) {
            Thread.sleep(50);
        }
        press(LSK);
        waitForMenu(5, 10);
        press(DOWN);
        press(FIRE);
        waitForScreen(27);
        pressFiveUntilPlay();
        assertEquals(0, GameEngine.bonusLevel);
        assertEquals(0, GameEngine.stage);

        press(POUND);
        press(POUND);
        press(RSK);
        press(RSK);
        press('1');
        press('2');
        assertEquals("the jump reloads the round", 8, GameEngine.currentScreen());
        pressFiveUntilPlay();
        assertEquals("world 2", 1, GameEngine.bonusLevel);
        assertEquals("stage 4", 3, GameEngine.stage);
    }

    private static void pressFiveUntilPlay() throws InterruptedException {
        while (GameEngine.currentScreen() != 10) {
            press('5');
        }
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
