import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Runs the MIDlet headless with a campaign saved at world 2, stage 3, chooses Campaign and then
 * Continue, and checks that the world map (state 17) opens at the saved world with its sprites
 * loaded (jobs J7 and J8).
 */
public class CampaignContinueTest extends GameDriver {

    @Test(timeout = 120000)
    public void continueOpensTheMapAtTheSavedWorld() throws Exception {
        start();
        waitForMenu(3, 1);

        // Loading has written the default save; slot 3 (bytes 39 and 40) gets world 2, stage 3.
        RecordStore store = RecordStore.openRecordStore("blockstar", false);
        byte[] record = store.getRecord(1);
        record[39] = 2;
        record[40] = 3;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();

        press(FIRE);
        waitForScreen(4);
        press(FIRE);
        waitForMenu(5, 2);
        press(FIRE);
        waitForMenu(5, 7);
        assertEquals("Continue is the first item", 0, MenuNavigator.selectedIndex);
        press(FIRE);

        waitForScreen(17);
        assertEquals(2, GameEngine.furthestLevel);
        assertEquals(3, GameEngine.furthestStage);
        assertEquals("the map opens at the saved world", 2, GameEngine.selectedLevel);
        assertNotNull("the map's sprites are loaded", ImageBank.mapSprites);
        assertNotNull("the map's background is loaded", ImageBank.mapBackground);
    }
}
