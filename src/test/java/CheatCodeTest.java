import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Starts a campaign round headless, enters the level code (# # RSK RSK) and the two digits 1 2
 * during play, and checks that level 12 (world 2, stage 4) is loaded and started (job J27). Then
 * the last boss (level 64): its switch from Survival to Layouts draws the board again.
 */
public class CheatCodeTest extends GameDriver {

    @Test(timeout = 120000)
    public void levelCodeAndTwoDigitsStartThatLevel() throws Exception {
        toMainMenu();
        // Codes act in play only: on the main menu they load nothing.
        levelCode(KEY_0, '3');
        assertEquals(5, GameEngine.currentScreen());
        newCampaign();
        waitForScreen(27);
        pressFiveUntilPlay();
        assertEquals(0, GameEngine.worldIndex);
        assertEquals(0, GameEngine.stage);

        levelCode('1', '2');
        assertEquals("the jump reloads the round", 8, GameEngine.currentScreen());
        pressFiveUntilPlay();
        assertEquals("world 2", 1, GameEngine.worldIndex);
        assertEquals("stage 4", 3, GameEngine.stage);

        // The last boss switches from Survival, whose rows shift sideways, to Layouts a third of the way in.
        levelCode('6', '4');
        pressFiveUntilPlay();
        while (GameEngine.playTicks < 70) { // ten seconds: the rows have shifted
            if (GameEngine.messageOpen) press('5'); else Thread.sleep(50);
        }
        GameEngine.playTicks = GameEngine.roundTimeLimit / 3;
        while (GameEngine.gameMode != 2) Thread.sleep(20);
        Thread.sleep(200);
        assertBoardDrawnClean("no block stays drawn at its row's shift after the switch");
    }

    private static void pressFiveUntilPlay() throws InterruptedException {
        while (GameEngine.currentScreen() != 10) {
            press('5');
        }
    }
}
