import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A new round starts clean (jobs J9, J11, J12, J16): a lost round retried with Yes is in play again,
 * and a won puzzle leads into the next puzzle, which is in play with its move count at 0.
 */
public class RoundRestartTest extends GameDriver {

    /** Each test and its way back to the main menu: a test that fails leaves no wait behind. */
    @Rule
    public final Timeout timeout = Timeout.seconds(150);

    /** One launch for both tests: to the main menu, music off. */
    @BeforeClass
    public static void launch() throws Exception {
        toMainMenu();
    }

    /** Back to the main menu through the pause menu's "Main menu" and Yes. */
    @After
    public void leaveToMainMenu() throws Exception {
        press(LEFT_SOFT);
        waitForMenu(10, 3);
        select(4);
        press(FIRE);
        press(UP);
        press(FIRE);
        waitForMenu(5, 2);
    }

    @Test
    public void aLostRoundRetriedWithYesIsInPlayAgain() throws Exception {
        GameEngine.unlockedModes |= 1 << 6; // Survival, as the campaign opens it
        startArcadeMode(6); // Survival, Easy
        // No key: rows push in until the pile reaches the far edge, then the next row loses the round.
        waitForMenu(10, 12); // "Try this level again?"
        assertEquals(2, GameEngine.roundResult);
        assertEquals("Yes is the default answer", 0, MenuNavigator.selectedIndex);
        press(FIRE);
        assertBoardDrawnClean("no cell of the lost board is left drawn");
        waitForPlay();
        Thread.sleep(1500);
        assertEquals(10, GameEngine.currentScreen());
        assertEquals("the new round is in play", 0, GameEngine.roundResult);
        assertFalse("the prompt stays closed", MenuNavigator.active);
        assertEquals(0, GameEngine.roundScore);

        // An interruption (the phone pauses and restarts the MIDlet) brings the round back paused.
        GloftBLST midlet = (GloftBLST) GameEngine.midlet;
        midlet.pauseApp();
        midlet.startApp();
        waitForMenu(10, 3);
        press(RIGHT_SOFT);
        waitForPlay();
    }

    @Test
    public void anIdleLayoutsRoundIsLost() throws Exception {
        startArcadeMode(2); // Layouts, Easy
        // No key: the pile fed from below meets the layout's upper blocks, which flow the other way.
        waitForMenu(10, 12); // "Try this level again?"
        assertEquals(2, GameEngine.roundResult);
        press(FIRE);
        waitForPlay();
    }

    @Test
    public void aWonPuzzleLeadsIntoTheNextOne() throws Exception {
        startArcadeMode(4); // Puzzle 1, Easy
        while (BoardController.boardRow != 11) { // down to the reds, the top of the bottom rows
            press(DOWN);
        }
        press(FIRE); // the reds
        assertEquals("one move", 1, GameEngine.movesMade);
        Thread.sleep(1500); // the greens fall into place
        press(FIRE); // the greens: the board is clear
        while (GameEngine.roundResult == 0) {
            Thread.sleep(50);
        }
        assertEquals("won", 1, GameEngine.roundResult);
        // Through the win sequence and the results pages to the next puzzle's loading screen.
        while (GameEngine.currentScreen() != 8) {
            press(FIRE);
        }
        assertEquals(1, GameEngine.puzzleIndex);
        while (GameEngine.currentScreen() == 8) {
            press(FIRE); // once loading is done
        }
        waitForPlay();
        Thread.sleep(1500);
        assertEquals(10, GameEngine.currentScreen());
        assertEquals("puzzle 2 is in play", 0, GameEngine.roundResult);
        assertEquals("its move count starts at 0", 0, GameEngine.movesMade);
        assertEquals(1, GameEngine.puzzleIndex);
    }

    /** From the main menu through Game modes to a round of the given item, Easy. */
    private static void startArcadeMode(int item) throws Exception {
        select(1);
        press(FIRE);
        waitForMenu(5, 5);
        select(item);
        press(FIRE);
        waitForMenu(5, 6);
        select(0);
        press(FIRE);
        waitForScreen(8);
        while (GameEngine.currentScreen() == 8) {
            press(FIRE); // once loading is done
        }
        waitForPlay();
    }

    /** State 10, the objective banner over and the round in play. */
    private static void waitForPlay() throws InterruptedException {
        waitForScreen(10);
        while (GameEngine.bannerTimer < 21 || GameEngine.roundResult != 0) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    private static void select(int index) throws InterruptedException {
        while (MenuNavigator.selectedIndex != index) {
            press(DOWN);
        }
    }
}
