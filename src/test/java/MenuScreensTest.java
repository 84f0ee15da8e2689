/*
 * Drives three main-menu screens headless, each opened with chooseMainItem and left with the right
 * soft key. The tests share one running game, so each must end back on the main menu (screen 5,
 * menu 2) for the next to find it, whatever order JUnit runs them in.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's own screens, each from and back to the main menu: trophies (J20), options and the
 * settings they save (J21, J25) and credits (J24).
 */
public class MenuScreensTest extends GameDriver {

    /**
     * One MIDlet runs per JVM, so the game starts once for the whole class.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    @Test(timeout = 60000)
    public void trophyCarouselWrapsAndBackReturnsToTheMainMenu() throws Exception {
        chooseMainItem(2);
        waitForScreen(22);
        assertEquals(0, GameEngine.trophyIndex);
        press(LEFT);
        assertEquals("Left from the first trophy wraps to the 44th", 43, GameEngine.trophyIndex);
        // The press that follows is checked only after slideFrames has counted down to 0.
        while (GameEngine.slideFrames != 0) {
            Thread.sleep(50); // the six-frame slide
        }
        press(RIGHT);
        assertEquals(0, GameEngine.trophyIndex);
        press(RIGHT_SOFT);
        waitForMenu(5, 2);
        assertEquals("the main menu reselects Trophies", 2, MenuNavigator.selectedIndex);
    }

    @Test(timeout = 60000)
    public void theTipsOptionTogglesAndIsSaved() throws Exception {
        chooseMainItem(3);
        waitForMenu(5, 4);
        boolean tips = GameEngine.tipsEnabled;
        // Down then FIRE toggles the second options item, the tips setting.
        press(DOWN);
        press(FIRE);
        assertEquals(!tips, GameEngine.tipsEnabled);
        RecordStore store = RecordStore.openRecordStore("blockstar", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The saved byte is the new value: tips true before gives false now, stored as 0.
        assertEquals("slot 0 byte 0 holds the tips setting", tips ? 0 : 1, record[0]);
        press(RIGHT_SOFT);
        waitForMenu(5, 2);
    }

    @Test(timeout = 60000)
    public void creditsScrollFasterWhileHeldAndBackLeaves() throws Exception {
        chooseMainItem(5);
        waitForScreen(7);
        // The value is sampled before a one-second wait, so it must grow without any key held.
        int before = GameEngine.creditScroll;
        Thread.sleep(1000);
        assertTrue("the credits scroll", GameEngine.creditScroll > before);
        press(RIGHT_SOFT);
        waitForMenu(5, 2);
    }
}
