import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as a phone would, and presses its keys. With
 * --appclassloader system the game's static fields are those that a test sees.
 */
public class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            KEY_0 = 48, KEY_5 = 53, POUND = 35;

    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/GloftBLST.jad", "GloftBLST"});
    }

    /** From the start to the main menu: the sound prompt answered No, the title passed with FIRE. */
    public static void toMainMenu() throws Exception {
        start();
        waitForMenu(3, 1);
        press(FIRE);
        waitForScreen(4);
        press(FIRE);
        waitForMenu(5, 2);
    }

    /** Picks main-menu item n (0 Campaign, 1 Game modes, 2 Trophies, 3 Options, 4 Help, 5 Credits, 6 Quit). */
    public static void chooseMainItem(int n) throws Exception {
        waitForMenu(5, 2);
        while (MenuNavigator.selectedIndex != n) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static void waitForScreen(int screen) throws InterruptedException {
        while (GameEngine.canvas == null || GameEngine.currentScreen() != screen) {
            Thread.sleep(50);
        }
    }

    public static void waitForMenu(int screen, int menu) throws InterruptedException {
        waitForScreen(screen);
        while (!MenuNavigator.active || MenuNavigator.currentState != menu) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
    }

    /** Holds the key for a few frames (the game polls keys once a frame), then lets it go. */
    public static void press(int keyCode) throws InterruptedException {
        GameEngine game = (GameEngine) GameEngine.canvas;
        game.keyPressed(keyCode);
        Thread.sleep(300);
        game.keyReleased(keyCode);
        Thread.sleep(500);
    }

    /** A press and release within one frame: on the board a held key repeats every frame. */
    public static void tap(int keyCode) throws InterruptedException {
        GameEngine game = (GameEngine) GameEngine.canvas;
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** The code # RSK # RSK, then a digit (played rounds only). */
    public static void cheat(int digit) throws InterruptedException {
        for (int key : new int[] {POUND, RIGHT_SOFT, POUND, RIGHT_SOFT, digit}) {
            press(key);
        }
    }

    /** Waits until the blocks stop moving and the cursor takes keys (paused during the round's intro). */
    public static void settle() throws InterruptedException {
        Thread.sleep(500);
        while (PipeBoard.busyCount != 0 || BoardController.paused) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** Starts the MIDlet, or (one MIDlet a JVM) leaves the round through the pause menu; ends in the main menu. */
    public static void mainMenu() throws Exception {
        if (GameEngine.canvas == null) {
            toMainMenu();
            return;
        }
        while (GameEngine.currentScreen() != 10 || GameEngine.messageOpen) press(FIRE);
        press(LEFT_SOFT);
        while (!MenuNavigator.active || MenuNavigator.currentState != 3) Thread.sleep(50);
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE);           // "Main menu"
        press(UP);
        press(FIRE);           // Yes
        waitForMenu(5, 2);
    }

    /** Main menu, Campaign: Easy, the name "A", no tutorial; the first round starts. */
    public static void newCampaign() throws Exception {
        chooseMainItem(0);
        waitForMenu(5, 6);
        press(FIRE);
        waitForScreen(15);
        Thread.sleep(1000);
        press('2');
        while (GameEngine.playerName.length() == 0) {
            Thread.sleep(50);
        }
        press(LEFT_SOFT);
        waitForMenu(5, 10);
        press(DOWN);
        press(FIRE);
    }

    /** The level code # # RSK RSK, then two digits (played rounds only). */
    public static void levelCode(int tens, int ones) throws InterruptedException {
        for (int key : new int[] {POUND, POUND, RIGHT_SOFT, RIGHT_SOFT, tens, ones}) {
            press(key);
        }
    }

    /** The board as drawn (112x182 at 12,27 of the back buffer) is what a forced full redraw draws. */
    public static void assertBoardDrawnClean(String message) throws InterruptedException {
        int[] drawn = boardPixels();
        GameEngine.invalidateScreen();
        Thread.sleep(300);
        org.junit.Assert.assertArrayEquals(message, boardPixels(), drawn);
    }

    private static int[] boardPixels() {
        int[] pixels = new int[112 * 182];
        ImageBank.screenImage.getRGB(pixels, 0, 112, 12, 27, 112, 182);
        return pixels;
    }
}
