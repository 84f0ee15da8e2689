import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * The campaign tutorial (job J10) played headless to its end, and a special piece set off with FIRE
 * in a Classic round (job J9).
 * One MIDlet runs per JVM, so the tutorial goes on from the main menu after the Classic round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5, LSK = -6;

    @Test(timeout = 240000)
    public void tutorialRunsToItsEnd() throws Exception {
        mainMenu();
        press(FIRE);           // Campaign
        press(DOWN);
        press(FIRE);           // Normal
        press('2');
        press(LSK);            // the name "A"
        while (!MenuNavigator.active || MenuNavigator.currentState != 10) press(FIRE);
        press(FIRE);           // "Play the tutorial first?" Yes
        boolean fedDuringPowerStep = false, powerMove = false;
        while (GameEngine.activeDialog == 0) {
            int step = GameEngine.spawnDelay;
            if (GameEngine.currentScreen() != 10 || GameEngine.blocked) press(FIRE); // story intro, loading, message boxes
            else if (step == 6) press('0');
            else if (step == 9) press('*');
            else fireAtGroup();
            fedDuringPowerStep |= step == 8 && GameEngine.canAdvance;
            powerMove |= GameEngine.spawnDelay == 10 && GameEngine.actionPoints > 0;
        }
        assertTrue("new blocks feed in while the power bar fills", fedDuringPowerStep);
        assertTrue("'*' on the full bar starts the power move", powerMove);
        assertEquals("the tutorial ran past its last step", 13, GameEngine.spawnDelay);
    }

    @Test(timeout = 240000)
    public void firedSpecialPieceClearsWhatItNames() throws Exception {
        mainMenu();
        press(DOWN);
        press(FIRE);           // Game modes
        press(FIRE);           // Classic (mode 0 weights in row, column and area pieces)
        press(FIRE);           // difficulty
        while (GameEngine.currentScreen() != 10) press(FIRE); // loading
        GameEngine game = (GameEngine) GameEngine.canvas;
        while (true) {
            byte[] special = settledSpecial();
            if (special == null || GameEngine.blocked) {
                if (GameEngine.blocked) press(FIRE); else fireAtGroup();
                continue;
            }
            int kind = special[5], col = special[0], row = special[1];
            BoardController.boardCol = col;
            BoardController.boardRow = row;
            game.keyPressed(FIRE);
            Thread.sleep(300);
            game.keyReleased(FIRE);
            // Row (2), column (3) or the 5x5 area (4) around the piece is cleared.
            for (int c = 1; c <= 8; c++)
                for (int r = 1; r <= 13; r++) {
                    boolean named = kind == 2 ? r == row : kind == 3 ? c == col
                            : Math.abs(c - col) <= 2 && Math.abs(r - row) <= 2;
                    byte[] cell = PipeBoard.cells[c + r * 10];
                    if (named) assertTrue("kind " + kind + " at " + col + "," + row + " cleared " + c + "," + r,
                            cell[3] != 1 || cell[19] != 0);
                }
            return;
        }
    }

    /** Starts the MIDlet, or (one MIDlet a JVM) leaves the Classic round through the pause menu; ends in the main menu. */
    private static void mainMenu() throws InterruptedException {
        if (GameEngine.canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "target/classes/GloftBLST.jad", "GloftBLST"});
            waitForMenu(3, 1);
            press(FIRE);
            waitForScreen(4);
            press(FIRE);
        } else {
            while (GameEngine.currentScreen() != 10 || GameEngine.blocked) press(FIRE);
            press(LSK);
            while (!MenuNavigator.active || MenuNavigator.currentState != 3) Thread.sleep(50);
            for (int i = 0; i < 4; i++) press(DOWN);
            press(FIRE);       // "Main menu"
            press(UP);
            press(FIRE);       // Yes
        }
        waitForMenu(5, 2);
    }

    /** A live special piece of kind 2, 3 or 4 on a board at rest, or null. */
    private static byte[] settledSpecial() {
        if (PipeBoard.busyCount != 0) return null;
        for (int i = 0; i < PipeBoard.cells.length; i++) {
            byte[] cell = PipeBoard.cells[i];
            if (cell[3] == 1 && cell[5] >= 2 && cell[5] <= 4 && cell[19] == 0) return cell;
        }
        return null;
    }

    /** Points the cursor at a block with two neighbours of its colour and presses FIRE. */
    private static void fireAtGroup() throws InterruptedException {
        for (int r = 13; r >= 1; r--)
            for (int c = 1; c <= 8; c++) {
                byte[] cell = PipeBoard.cells[c + r * 10];
                int same = 0;
                for (int d = 1; d <= 4; d++) {
                    byte[] next = PipeBoard.cellAt(c + PipeBoard.dxOffsets[d], r + PipeBoard.dyOffsets[d]);
                    if (next != null && !PipeBoard.isBlocked(next[0], next[1]) && next[3] == 1 && next[4] == cell[4]) same++;
                }
                if (cell[3] == 1 && cell[5] == 0 && same >= 2) {
                    BoardController.boardCol = c;
                    BoardController.boardRow = r;
                    press(FIRE);
                    return;
                }
            }
        press(FIRE);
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
