import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Puzzle mode (job J16): a move clears a group and counts one, '0' takes it back, board and count both.
 */
public class PuzzleUndoTest {

    private static final int DOWN = -2, FIRE = -5, KEY_0 = 48, KEY_5 = 53;

    @Test(timeout = 120000)
    public void zeroTakesBackThePuzzleMove() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/GloftBLST.jad", "GloftBLST"});
        waitForMenu(3, 1);
        press(FIRE); // no music
        waitForScreen(4);
        press(FIRE);
        waitForMenu(5, 2);
        press(DOWN);
        press(FIRE); // Game modes
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE); // Puzzle 1
        press(FIRE); // Easy
        while (GameEngine.currentScreen() != 10) press(KEY_5); // the tip before the round
        settle();
        for (int i = 0; i < 5; i++) tap(DOWN); // onto the reds
        String before = board();
        assertEquals(0, GameEngine.instrumentAttack);

        tap(FIRE);
        settle();
        assertEquals("the move counts", 1, GameEngine.instrumentAttack);
        assertFalse("the move cleared a group", before.equals(board()));

        tap(KEY_0);
        settle();
        assertEquals("'0' brings the cleared blocks back", before, board());
        assertEquals("and takes the move off the count", 0, GameEngine.instrumentAttack);
        tap(KEY_0);
        assertEquals("nothing more to take back", 0, GameEngine.instrumentAttack);
    }

    /** The playing area (cols 1-8, rows 1-13) as cell codes. */
    private static String board() {
        StringBuffer s = new StringBuffer();
        for (int row = 1; row < 14; row++)
            for (int col = 1; col < 9; col++) s.append(GameEngine.cellKind(PipeBoard.cells[col + row * 10])).append(' ');
        return s.toString();
    }

    /** Waits until the blocks stop moving and the cursor takes keys (paused during the round's intro). */
    private static void settle() throws InterruptedException {
        Thread.sleep(500);
        while (PipeBoard.busyCount != 0 || BoardController.paused) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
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

    /** A press and release within one frame: on the board a held key repeats every frame. */
    private static void tap(int keyCode) throws InterruptedException {
        GameEngine game = (GameEngine) GameEngine.canvas;
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        Thread.sleep(300);
    }
}
