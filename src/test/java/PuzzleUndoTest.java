import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Puzzle mode (job J16): a move clears a group and counts one, the blocks that slide in leave no
 * stripe behind, and '0' takes it back, board and count both.
 */
public class PuzzleUndoTest extends GameDriver {

    @Test(timeout = 120000)
    public void zeroTakesBackThePuzzleMove() throws Exception {
        toMainMenu();
        chooseMainItem(1); // Game modes
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE); // Puzzle 1
        press(FIRE); // Easy
        while (GameEngine.currentScreen() != 10) press(KEY_5); // the tip before the round
        settle();
        for (int i = 0; i < 5; i++) tap(DOWN); // onto the reds
        String before = board();
        assertEquals(0, GameEngine.movesMade);

        tap(FIRE);
        settle();
        assertEquals("the move counts", 1, GameEngine.movesMade);
        assertFalse("the move cleared a group", before.equals(board()));
        assertBoardDrawnClean("no stripe is left where blocks slid");

        tap(KEY_0);
        settle();
        assertEquals("'0' brings the cleared blocks back", before, board());
        assertEquals("and takes the move off the count", 0, GameEngine.movesMade);
        tap(KEY_0);
        assertEquals("nothing more to take back", 0, GameEngine.movesMade);
    }

    /** The playing area (cols 1-8, rows 1-13) as cell codes. */
    private static String board() {
        StringBuffer s = new StringBuffer();
        for (int row = 1; row < 14; row++)
            for (int col = 1; col < 9; col++) s.append(GameEngine.cellKind(PipeBoard.cells[col + row * 10])).append(' ');
        return s.toString();
    }
}
