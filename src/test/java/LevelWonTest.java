import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the MIDlet headless into a Classic round, wins it with the win cheat (finishRound(1)), and
 * checks that the results (state 12) are drawn through page 0 and that FIRE then leads on to the
 * next round (job J11), which keeps the trophies earned by code (J20) and unlocks its mode when won.
 * Then, in the campaign (one MIDlet a JVM, so after the Classic round), a challenge done earns its
 * trophy, a boss win the boss trophy, and the world trophies of worlds 2, 6 and 7 follow their rules;
 * an easier retry queues the round's challenge once, and a boss win that unlocks a mode shows page 1
 * and then the unlock page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelWonTest extends GameDriver {

    @Test(timeout = 120000)
    public void wonRoundShowsTheResultsAndFireLeadsToTheNextRound() throws Exception {
        toMainMenu();
        // Game modes, then Classic, then the first difficulty.
        chooseMainItem(1);
        waitForMenu(5, 5);
        press(FIRE);
        waitForMenu(5, 6);
        press(FIRE);
        waitForScreen(8);
        while (GameEngine.currentScreen() == 8) {
            press(FIRE); // once loading is done
        }
        waitForScreen(10);
        assertEquals("Classic", 0, GameEngine.gameMode);
        int stage = GameEngine.stage;

        Thread.sleep(1000);
        cheat(KEY_5); // every trophy; the code stays entered
        press(KEY_0); // finishRound(1)

        waitForScreen(12);
        // drawResults sets pageComplete only at the end of a fully drawn page 0.
        for (int i = 0; i < 100 && !GameEngine.pageComplete; i++) {
            Thread.sleep(100);
        }
        assertTrue("the results' page 0 is drawn to its end", GameEngine.pageComplete);

        for (int i = 0; i < 20 && GameEngine.currentScreen() != 8; i++) {
            press(FIRE);
        }
        assertEquals("FIRE leads on to the next round's loading screen", 8, GameEngine.currentScreen());
        assertEquals("the next round", stage + 1, GameEngine.stage);

        // The next round keeps the trophies, and its win unlocks its mode again (the script state
        // that allows it is reset with each round).
        while (GameEngine.currentScreen() != 10) {
            press(FIRE);
        }
        for (int[] trophy : GameEngine.trophyTable) {
            assertEquals("an earned trophy is kept", 1, trophy[3]);
        }
        GameEngine.unlockedModes &= ~1;
        Thread.sleep(1000);
        cheat(KEY_0);
        waitForScreen(12);
        assertEquals("the second win unlocks Classic", 1, GameEngine.unlockedModes & 1);
    }

    @Test(timeout = 420000)
    public void worldTrophiesFollowTheirRules() throws Exception {
        mainMenu();
        newCampaign();

        // World 1's first challenge (level 1: one group of 3 or more), done, earns its trophy when the round is won.
        GameEngine.clearEntries(); // the Classic round's cheat '5' earned every trophy
        while (GameEngine.challengeDelay != 0 || GameEngine.challengeTicks == 0) press('5'); // the challenge's message, until it runs
        for (int i = 0; !GameEngine.challengeDone; i++) {
            BoardController.boardCol = i % 8 + 1;
            BoardController.boardRow = 13 - i / 8;
            press(FIRE);
        }
        cheat(KEY_0);

        // World 2: a group of 30 (the round's largest group) at the boss, level 16.
        jumpTo('1', '6');
        assertEquals("world 1's first challenge trophy", 1, GameEngine.trophyTable[0][3]);
        // After four retries a lost round offers an easier retry, which queues the boss's challenge once.
        GameEngine.retryCount = 4;
        while (!MenuNavigator.active || MenuNavigator.currentState != 12) { // the idle round is lost
            if (GameEngine.messageOpen) press('5'); else Thread.sleep(100);
        }
        press(FIRE);
        waitForMenu(10, 13); // "Too hard?"
        press(UP); // Yes
        press(FIRE);
        while (GameEngine.currentScreen() != 10 || GameEngine.roundResult != 0) Thread.sleep(50);
        assertEquals("the easier round queues its challenge once", 1, GameEngine.challengeCount);
        GameEngine.longestChain = 30;
        GameEngine.unlockedModes &= ~(1 << GameEngine.gameMode); // the boss's mode, unlocked by its win
        assertTrue("a group of 30 earns the world-2 trophy", winEarnsWorldTrophy());
        assertEquals("the results show page 1, then the unlock page", 2, lastPage);
        assertEquals("the world-2 boss trophy", 1, GameEngine.trophyTable[8][3]);

        // World 6: under 10 minutes. Time counted in earlier rounds is not this round's.
        GameEngine.playTime = 600000;
        jumpTo('4', '8');
        assertTrue("a short world-6 round earns the trophy", winEarnsWorldTrophy());
        jumpTo('4', '8');
        GameEngine.playTime = 600000; // ten minutes into this round
        assertFalse("past 10 minutes the world-6 trophy is not earned", winEarnsWorldTrophy());

        // World 7: 200 blue blocks, counted in its own counter, not in world 4's red one.
        jumpTo('5', '6');
        GameEngine.statCounters[3] = 0;
        GameEngine.statCounters[6] = 199;
        GameEngine.clearedByColor[2] = 1; // one blue block cleared this round
        assertTrue("the 200th blue block earns the world-7 trophy", winEarnsWorldTrophy());
        assertEquals("world 4's red counter", 0, GameEngine.statCounters[3]);
    }

    /** Enters the level code (# # RSK RSK and two digits) in play and waits for that level's play. */
    private static void jumpTo(char tens, char ones) throws Exception {
        while (GameEngine.currentScreen() != 10 || GameEngine.messageOpen) press('5');
        levelCode(tens, ones);
        while (GameEngine.currentScreen() != 10 || GameEngine.messageOpen) press('5');
    }

    /** The last results page that winEarnsWorldTrophy saw. */
    private static int lastPage;

    /** Wins the boss round with the win cheat and says whether the trophy screen (19) shows the world's trophy. */
    private static boolean winEarnsWorldTrophy() throws Exception {
        cheat(KEY_0);
        while (GameEngine.currentScreen() != 19) {
            if (GameEngine.currentScreen() == 12) lastPage = GameEngine.pageNum;
            press(FIRE);
        }
        Thread.sleep(500);
        return GameEngine.newTrophy != null;
    }
}
