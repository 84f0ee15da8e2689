import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Opens Help → How to play headless (job J22), turns a page and scrolls: the body drawn is the
 * page's own text (65562 + page) and its first row moves with Down/Up, stopping at the last line.
 */
public class HelpTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Test(timeout = 120000)
    public void pagesShowTheirOwnBodyAndScroll() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/GloftBLST.jad", "GloftBLST"});
        waitForMenu(3, 1);
        press(FIRE);
        waitForScreen(4);
        press(FIRE);
        waitForMenu(5, 2);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(5, 15);
        press(FIRE);
        waitForScreen(20);
        Thread.sleep(500);
        assertBody(0);

        // Page 1's body is longer than the text area: Down moves its first row, and the draw
        // stops it at the last line however often Down is pressed.
        press(DOWN);
        assertEquals(1, GameEngine.fadeLevel);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        int last = GameEngine.fadeLevel;
        assertTrue("scrolling stops at the end of the body", last > 1 && last < 6);
        press(UP);
        assertEquals(last - 1, GameEngine.fadeLevel);

        press(RIGHT);
        assertBody(1);
        assertEquals(0, GameEngine.fadeLevel);
        press(LEFT);
        press(LEFT);
        assertBody(15);
    }

    /** The wrapped lines being drawn are those of the page's own body text. */
    private static void assertBody(int page) {
        assertEquals(page, GameEngine.healthBar);
        String body = TextRenderer.getString(65562 + page);
        String[] lines = GameEngine.wrappedLines;
        assertNotNull("the body was drawn", lines);
        assertTrue("page " + page + " draws its own body: " + lines[0], body.startsWith(lines[0].trim()));
        assertTrue(body.indexOf(lines[lines.length - 1].trim()) > 0);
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
