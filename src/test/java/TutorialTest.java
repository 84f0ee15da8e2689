import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial from Help (job J23) played headless back to the main menu and the campaign tutorial
 * (job J10) on to the map, neither lost, and a special piece set off with FIRE in a Classic round
 * (job J9), after a group cleared partway through its fall, which leaves no line drawn.
 * One MIDlet runs per JVM, so the tutorials go on from the main menu after the Classic round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest extends GameDriver {

    @Test(timeout = 480000)
    public void tutorialsRunToTheirEnd() throws Exception {
        mainMenu();
        chooseMainItem(4);     // Help
        waitForMenu(5, 15);
        press(DOWN);
        press(DOWN);
        press(FIRE);           // the tutorial (job J23)
        playTutorial(5);       // back at the main menu
        waitForMenu(5, 2);
        chooseMainItem(0);     // Campaign
        press(DOWN);
        press(FIRE);           // Normal
        press('2');
        press(LEFT_SOFT);      // the name "A"
        while (!MenuNavigator.active || MenuNavigator.currentState != 10) press(FIRE);
        press(FIRE);           // "Play the tutorial first?" Yes
        boolean[] seen = playTutorial(25); // on to the map
        assertTrue("new blocks feed in while the power bar fills", seen[0]);
        assertTrue("'*' on the full bar starts the power move", seen[1]);
    }

    /** Plays a tutorial until it leaves for screen end; says whether blocks fed in at the power step and '*' made the power move. */
    private static boolean[] playTutorial(int end) throws Exception {
        boolean[] seen = new boolean[2];
        while (GameEngine.currentScreen() != end) {
            int step = GameEngine.tutorialStep;
            assertFalse("lost at step " + step, MenuNavigator.active && MenuNavigator.currentState == 12);
            if (GameEngine.currentScreen() != 10 || GameEngine.messageOpen) press(FIRE); // story intro, loading, message boxes
            else if (step == 6) press('0');
            else if (step == 9) press('*');
            else fireAtGroup();
            seen[0] |= step == 8 && GameEngine.canAdvance;
            seen[1] |= GameEngine.tutorialStep == 10 && GameEngine.actionPoints > 0;
        }
        return seen;
    }

    @Test(timeout = 240000)
    public void firedSpecialPieceClearsWhatItNames() throws Exception {
        mainMenu();
        press(DOWN);
        press(FIRE);           // Game modes
        press(FIRE);           // Classic (mode 0 weights in row, column and area pieces)
        press(FIRE);           // difficulty
        while (GameEngine.currentScreen() != 10) press(FIRE); // loading
        cheat('3');            // code 3: no rows feed in, so the board stays put while it is checked
        assertFalse(GameEngine.canAdvance);
        // Blocks cleared partway through their fall leave no line drawn.
        while (!clearedWhileFalling()) {
        }
        for (int still = 0; still < 20; still++) { // at rest for a second: the gap has filled
            Thread.sleep(50);
            if (PipeBoard.busyCount != 0) still = 0;
        }
        assertBoardDrawnClean("no line is left where blocks were cleared partway through their fall");
        GameEngine game = (GameEngine) GameEngine.canvas;
        while (true) {
            byte[] special = settledSpecial();
            if (special == null || GameEngine.messageOpen) {
                if (GameEngine.messageOpen) press(FIRE); else fireAtGroup();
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

    /** A live special piece of kind 2, 3 or 4 on a board at rest, or null. */
    private static byte[] settledSpecial() {
        if (PipeBoard.busyCount != 0) return null;
        for (int i = 0; i < PipeBoard.cells.length; i++) {
            byte[] cell = PipeBoard.cells[i];
            if (cell[3] == 1 && cell[5] >= 2 && cell[5] <= 4 && cell[19] == 0) return cell;
        }
        return null;
    }

    /**
     * Clears a group, then taps FIRE on a group with a block in the second half of its fall into the
     * gap; says whether a block then dies partway through its move.
     */
    private static boolean clearedWhileFalling() throws InterruptedException {
        fireAtGroup();
        for (int i = 0; i < 75 && !fireAtGroup(true); i++) Thread.sleep(20);
        for (byte[] cell : PipeBoard.cells)
            if (cell[3] == 1 && cell[19] != 0 && (cell[6] != 0 || cell[7] != 0)) return true;
        return false;
    }

    private static void fireAtGroup() throws InterruptedException {
        if (!fireAtGroup(false)) press(FIRE);
    }

    /**
     * Points the cursor at a block with two neighbours of its colour and presses FIRE; with moving,
     * taps it where the block or one of them is in the second half of a move.
     */
    private static boolean fireAtGroup(boolean moving) throws InterruptedException {
        for (int r = 13; r >= 1; r--)
            for (int c = 1; c <= 8; c++) {
                byte[] cell = PipeBoard.cells[c + r * 10];
                int same = 0;
                boolean inMove = partway(cell);
                for (int d = 1; d <= 4; d++) {
                    byte[] next = PipeBoard.cellAt(c + PipeBoard.dxOffsets[d], r + PipeBoard.dyOffsets[d]);
                    if (next != null && !PipeBoard.isBlocked(next[0], next[1]) && next[3] == 1 && next[4] == cell[4]) {
                        same++;
                        inMove |= partway(next);
                    }
                }
                if (cell[3] == 1 && cell[5] == 0 && same >= 2 && (!moving || inMove)) {
                    BoardController.boardCol = c;
                    BoardController.boardRow = r;
                    if (moving) tap(FIRE); else press(FIRE);
                    return true;
                }
            }
        return false;
    }

    /** Past the middle of a move, so some frames before it arrives. */
    private static boolean partway(byte[] cell) {
        return cell[6] * PipeBoard.dxOffsets[cell[8]] + cell[7] * PipeBoard.dyOffsets[cell[8]] <= -64;
    }
}
