import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Opens Help → How to play headless (job J22), turns a page and scrolls: the body drawn is the
 * page's own text (65562 + page) and its first row moves with Down/Up, stopping at the last line.
 */
public class HelpTest extends GameDriver {

    @Test(timeout = 120000)
    public void pagesShowTheirOwnBodyAndScroll() throws Exception {
        toMainMenu();
        chooseMainItem(4);
        waitForMenu(5, 15);
        press(FIRE);
        waitForScreen(20);
        Thread.sleep(500);
        assertBody(0);

        // Page 1's body is longer than the text area: Down moves its first row, and the draw
        // stops it at the last line however often Down is pressed.
        press(DOWN);
        assertEquals(1, GameEngine.helpTopLine);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        int last = GameEngine.helpTopLine;
        assertTrue("scrolling stops at the end of the body", last > 1 && last < 6);
        press(UP);
        assertEquals(last - 1, GameEngine.helpTopLine);

        press(RIGHT);
        assertBody(1);
        assertEquals(0, GameEngine.helpTopLine);
        press(LEFT);
        press(LEFT);
        assertBody(15);
    }

    /** The wrapped lines being drawn are those of the page's own body text. */
    private static void assertBody(int page) {
        assertEquals(page, GameEngine.helpPage);
        String body = TextRenderer.getString(65562 + page);
        String[] lines = GameEngine.wrappedLines;
        assertNotNull("the body was drawn", lines);
        assertTrue("page " + page + " draws its own body: " + lines[0], body.startsWith(lines[0].trim()));
        assertTrue(body.indexOf(lines[lines.length - 1].trim()) > 0);
    }
}
