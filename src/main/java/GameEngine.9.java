/*
 * Drives a 176×220 MIDP canvas as a numbered state machine, and paints the loading, title, credits
 * and in-game screens that those states show. handleStateEvent is the hub: it is called with phase
 * 0 when a state is entered, phase 1 once per frame, and phase 2 when the state is left. Each
 * state case draws its screen and calls setScreen to move on. The Millis frame counter, the
 * loading flag and the timing fields are shared static state that every state relies on. The
 * helper drawers run on screenGraphics, so it must be set before any state is updated. updateFrame
 * runs the in-game frame for state 10.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable, CommandListener {

    public static boolean enabled = true;
    public static final int[] stepOffsets = {0, 0, 6, 7, 8, 9, 10, 11};
    public static boolean suspended;
    public static int levelIndex;
    public static int stateCounter;
    /**
     * Sound and vibration flags start enabled.
     */
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static final int baseOffset;
    public static int tickCount;
    public static Canvas canvas;
    public static boolean needsRepaint;
    public static boolean loading;
    /**
     * Timestamp of the current frame, which the blink and splash timers compare against.
     */
    public static long currentTimeMillis;
    public static long lastSeqTime;
    public static long lastFlipTime;
    public static long lastGameFrameTime;
    public static long pauseTime;
    public static boolean exitBool;
    /**
     * Graphics context that every per-frame drawing helper here paints into.
     */
    public static Graphics screenGraphics;
    public static int frameDelay;
    public static Random random;
    public static int[] scoreTable;
    public static String[] strings;
    public static int points;
    public static int round;
    public static int activeCount;
    public static int selectedItem;
    public static int scrollOffset;
    public static boolean boardShown;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static byte[] bigBuffer;
    public static int menuCount;
    public static int menuTop;
    public static int gameState;
    public static int itemCount;
    public static int itemIndex;
    public static int scrollPos;
    public static int scrollMax;
    public static int player;
    public static int playerCount;
    public static int turn;
    public static int winner;
    public static int timer;
    public static String titleText;
    public static String editText;
    public static String editBuffer;
    public static int moveX;
    public static int moveY;
    public static int targetX;
    public static int targetY;
    public static int offsetX;
    public static int offsetY;
    public static int stepX;
    public static int stepY;
    public static boolean blocked;
    public static int animFrame;
    public static int animTimer;
    public static int fadeLevel;
    public static int shakeX;
    public static int shakeY;
    public static int delayTimer;
    public static int messageTimer;
    public static int messageId;
    public static int hintTimer;
    public static int tipId;
    public static int bonusTimer;
    public static int bonusId;
    public static int activeDialog;
    public static int levelWidth;
    public static int levelHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapX;
    public static int mapY;
    public static int cooldown2;
    public static int bestLevel2;
    public static int bestStep;
    public static int playCount;
    /**
     * Index of the hint string on show; -1 means none has been picked yet, which drawHint treats
     * as its first call.
     */
    public static int hintIndex;
    /**
     * Start of the current 2000 ms blink window in drawBlinkingLabel; blinkCount counts the
     * windows that have passed.
     */
    public static long lastBlinkMillis;
    public static int blinkCount;
    /**
     * Pixels the credits scroll per frame, reset by updateIntro2 on every frame.
     */
    public static int maxCol;
    /**
     * Line-wrap table from wrapText for creditBytes. Its first element is used as the number of
     * wrapped lines.
     */
    public static short[] scrollOffsets;
    public static byte[] creditBytes;
    /**
     * Pixels the credits have scrolled so far, wrapping back to 0 once the whole text has passed.
     */
    public static int moveCount2;
    /**
     * Time at which the current state was entered or left, used by the 4000 ms minimum on the
     * splash screen.
     */
    public static long lastStartupTime;
    /**
     * Number of phase 1 updates since the current state was entered or left, so the first update
     * frame sees 1 and states use Millis == 1 for one-time setup.
     */
    public static int Millis;
    /**
     * Counts frames in state 5; state 5 plays its music only while this is 0, so setting it to 1
     * before entering keeps the current music.
     */
    public static int fadeStep;
    public static String ownerName;
    /**
     * Four-byte playback control for loginMovie; byte 3 becoming non-zero ends the splash
     * animation.
     */
    public static byte[] loginAnimControl;
    public static BitmapFont loginMovie;
    /**
     * Passed to the next MenuNavigator.tryOpen(2, ...) call in state 5, then cleared so it applies only
     * once.
     */
    public static boolean exitRequested;
    /**
     * Set when the outro in state 29 is confirmed, so that leaving the credits goes to state 23
     * instead of popping the screen.
     */
    public static boolean savePass;
    /**
     * Frame of the overlay transition drawn on state 4; negative means no transition is running.
     */
    public static int transitionFrame;
    /**
     * Sub-step of state 29: 0 shows the level intro and any other value shows the outro.
     */
    public static int loadStep;
    public static boolean autoPlay;
    /**
     * Forces paintFrame on the next updateFrame even before frameDrawn has been set.
     */
    public static boolean dirty;
    /**
     * Set at the end of every completed updateFrame; after that first frame, paintFrame runs on
     * every frame.
     */
    public static boolean frameDrawn;
    public static int managerCount;

    public static void drawBackdrop(Graphics g1) {
        ImageBank.backdrop.drawLine(g1, 1, 88, 220, 0);
    }

    /**
     * Draws a header text centred at the top of the screen. When the previous screen was state 10,
     * it uses font 3 with an edge; otherwise it uses font 2.
     */
    public static void drawMenuItem(Graphics g1, int textId) {
        if (previousScreen() == 10) {
            TextRenderer.setFont(3);
            TextRenderer.setFontStyle(1);
        } else {
            TextRenderer.setFont(2);
        }
        TextRenderer.drawIndexed(g1, textId, 88, 2, 17);
    }

    /**
     * Draws a boxed prompt 176 px wide in font 3, placed at y 77 when stop is true and at y 92
     * otherwise.
     */
    private static void drawPrompt(Graphics g1, int textId, boolean stop) {
        TextRenderer.setFont(3);
        TextRenderer.drawIndexedWrapped(g1, textId, 88, stop ? 77 : 92, 176, 3);
    }

    /**
     * Picks or advances the hint on the first update frame of a state, then draws it in a 170 px
     * wide box under the centre line.
     */
    private static void drawHint() {
        TextRenderer.setFont(0);
        if (hintIndex == -1) {
            // first time: pick a random hint
            int previous = hintIndex;
            while (previous == hintIndex) {
                hintIndex = 196628 + randomRange(0, 29);
            }
        } else if (Millis == 1) {
            hintIndex = 196628 + (hintIndex - 196628 + 1) % 21;
        }

        String s1 = TextRenderer.getString(hintIndex);
        int firstColonIndex = s1.indexOf("|");
        // A '|' at index 0 is not treated as a separator, so the whole string is drawn as the
        // hint.
        if (firstColonIndex > 0) {
            // text after '|' is drawn right-aligned below the hint
            String hintNumber = s1.substring(firstColonIndex + 1, s1.length());
            s1 = s1.substring(0, firstColonIndex);
            int numLines = TextRenderer.countLines(s1, 170);
            // The suffix is placed one line below the last wrapped line of the hint. For example,
            // with a 10 px line height, a 2 px gap and 3 lines, it lands at y 72 + 12*3 = 108,
            // near the right edge at x 173.
            TextRenderer.drawText(screenGraphics, hintNumber, 173, 72 + (TextRenderer.lineHeight() + TextRenderer.lineSpacing()) * numLines, 24);
        }
        TextRenderer.drawTextAligned(screenGraphics, s1, 88, 72, 170, 17);
    }

    /**
     * Draws a 12 px bar from y 172 to 183, framed by 1 px lines at y 171 and 184. The bar is
     * filled to progress out of 100. Any negative progress draws nothing.
     */
    private static void drawProgressBar(int progress, boolean dialogMode) {
        if (progress == -1 || progress < 0) return;
        Graphics g1 = screenGraphics;
        g1.setColor(0xC17A06);
        g1.fillRect(0, 171, 176, 1);
        g1.fillRect(0, 184, 176, 1);
        drawBar(g1, 0, 172, 176, 12, 0x74F3FF, 0xFFFFFF, 0, progress, 100, false, false, false);

        // Dialog mode adds text 70 centred just above the bar in edged font 3.
        if (dialogMode) {
            TextRenderer.setFont(3);
            TextRenderer.setFontStyle(1);
            TextRenderer.drawIndexed(g1, 70, 88, 168, 65);
        }
    }

    /**
     * Blinks a centred label with a 2 s period: it shows for the first 1000 ms of each 2000 ms
     * window and hides for the rest.
     */
    private static void drawBlinkingLabel(boolean flag) {
        TextRenderer.setFont(0);
        if (currentTimeMillis - lastBlinkMillis > 2000) {
            lastBlinkMillis = currentTimeMillis;
            blinkCount++;
        }

        int message = 64;
        // When flag is set and bestLevel2 is positive, every other window shows text 63 instead of
        // 64.
        if (blinkCount % 2 == 0 && flag && bestLevel2 > 0) {
            message = 63;
        }

        if (currentTimeMillis - lastBlinkMillis < 1000) {
            TextRenderer.setFont(0);
            // The label sits at mid-screen (y 110) on state 4, and at the bottom edge (y 218) on
            // every other state.
            if (currentScreen() == 4) {
                TextRenderer.drawIndexed(screenGraphics, message, 88, 110, 33);
            } else {
                TextRenderer.drawIndexed(screenGraphics, message, 88, 218, 33);
            }
        }
    }

    /**
     * Prepares the credits for state 7. It loads resource 270270469 into slot 9, resets the
     * scroll, substitutes ownerName for "%1" in string 0x90000, and wraps the resulting bytes to
     * 168 px.
     */
    private static void loadTextResource() {
        TextRenderer.loadStrings(270270469, 9);
        moveCount2 = 0;
        BitmapFont font = ImageBank.fonts[0];
        String str1 = TextRenderer.replaceFirst(TextRenderer.getString(0x90000), "%1", ownerName);
        creditBytes = str1.getBytes();
        scrollOffsets = font.wrapText(creditBytes, 168);
    }

    /**
     * Releases resource slot 9, which loadTextResource filled; state 7 calls this when it is left.
     */
    private static void stopMusic() {
        TextRenderer.clearStrings(9);
    }

    /**
     * Per-frame logic of the credits state. Holding one key set doubles the scroll speed from 3 to
     * 6 px.
     */
    private static void updateIntro2() {
        maxCol = 3;
        if (hasMode(402566)) {
            maxCol = 6;
        }
        if (hasFlag(524288)) {
            // Without savePass the credits return to the previous screen. After an outro, savePass
            // is cleared and the game moves on to state 23 instead.
            if (!savePass) {
                popScreen();
            } else {
                savePass = false;
                setScreen(23);
            }
        }
        drawScrollingCredits(screenGraphics);
    }

    /**
     * Scrolls the wrapped credit text upward through a 128 px window from y 74 to 202, drawing
     * only the lines that can be visible.
     */
    private static void drawScrollingCredits(Graphics g1) {
        drawBackground(g1);
        drawScreen(g1);
        drawMenuItem(g1, 0x000038);
        g1.setClip(0, 74, 168, 128);

        BitmapFont font = ImageBank.fonts[0];
        int charOffset = font.lineSpacing + font.getLineHeight();
        int realOff = scrollOffsets[0];
        // haltH is the number of lines that fit in the window plus 2 for partial lines. For
        // example, a 16 px pitch gives 128/16 + 2 = 10.
        int haltH = 128 / charOffset + 2;
        int allOffsetY = realOff * charOffset;
        int lastLine = moveCount2 / charOffset + 1;
        int firstLine = lastLine - haltH;
        if (firstLine < 0) {
            firstLine = 0;
        }
        // The text origin starts at the bottom of the window (y 202) and rises by moveCount2
        // pixels.
        font.drawWrapped(creditBytes, scrollOffsets, 88, 202 - moveCount2 + firstLine * charOffset, firstLine, lastLine - firstLine, 17);
        // reset the clip to the full screen
        g1.setClip(0, 0, 176, 220);

        ScreenPainter.drawBarIcons(g1, -1, 1, -1, -1);

        moveCount2 += maxCol;
        // The scroll restarts only after the last line has cleared the top. For example, 40 lines
        // at a 16 px pitch reset after 640 + 128 + 16 = 784 px.
        if (moveCount2 > allOffsetY + 128 + charOffset) {
            moveCount2 = 0;
        }
    }

    /**
     * Runs one step of a numbered state. Phase 0 is called on entry, phase 1 on every frame and
     * phase 2 on exit. After the state case, phase 1 also draws and updates the UI layer, and
     * every call then draws the state 4 transition and updates the board.
     */
    private static void handleStateEvent(int state, int phase) {
        // phase: 0 enter state, 1 per-frame update, 2 leave state

        if (loading) {
            // wait until the canvas is shown again before resuming
            if (((Displayable) canvas).isShown()) {
                fillBackground(screenGraphics, 0);
                loading = false;
                resetAll();
                // Once the canvas is visible, state 10 restores dialog 3 and state 17 restores
                // menu 16, but only when no other dialog is recorded.
                if (state == 10 && (MenuNavigator.currentState == -1 || MenuNavigator.currentState == 3)) {
                    MenuNavigator.tryOpen(3, true);
                    // The extra message, text 80, is shown only after at least 6 plays, and only
                    // when nothing else is pending, open or locked.
                    if (playCount >= 6 && activeDialog == -1 && cooldown2 == 0 && getDelay() == 0 && !isLocked()
                            && (!blocked || ImageBank.fontV != null && gameState != 2) && !Confetti.isActive()) {
                        pushText(TextRenderer.getString(80));
                    }
                } else if (state == 17 && (MenuNavigator.currentState == -1 || MenuNavigator.currentState == 16)) {
                    MenuNavigator.selectItem(16);
                } else if ((state == 5 || state == 17 && !MenuNavigator.active && !MenuNavigator.redraw || state == 15 || state == 4
                        || state == 27 || state == 29 || state == 10) && MusicPlayer.isMusicEnabled()) {
                    MusicPlayer.resume();
                }
                if ((MenuNavigator.active || MenuNavigator.redraw) && MenuNavigator.currentState == 9) {
                    MenuNavigator.selectedIndex = 1;
                }
                invalidateScreen();
            }
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
            return;
        } else if (phase == 1) {
            // Millis counts update frames within the state, so the first phase 1 call sees 1.
            // Entry and exit reset it to 0 and restamp lastStartupTime.
            Millis++;
        } else {
            Millis = 0;
            lastStartupTime = currentTimeMillis;
        }

        switch (state) {
            case 0:
                switch (phase) {
                    case 1:
                        exitBool = false;
                        // The first update of state 0 switches to the splash screen and reads the
                        // saved player name and level index.
                        setScreen(1);
                        ownerName = getAppVersion();
                        loadIndex();
                        break;
                }
                break;
            case 1:
                switch (phase) {
                    case 1:
                        if (Millis == 1) {
                            // The splash sprite and its control bytes are created on the first
                            // frame only, and the animation is drawn centred at (88, 110).
                            loginMovie = loadSprite(0x1A0000, -1);
                            loginAnimControl = new byte[4];
                            writeHeader(loginAnimControl, 0);
                        }

                        if (loginMovie != null) {
                            fillBackground(screenGraphics, 0);
                            drawFrame(screenGraphics, loginMovie, loginAnimControl, 88, 110, 0);
                            advanceFrame(loginMovie, loginAnimControl, false);
                            // Pixel data is released as soon as the control bytes report that the
                            // animation has finished.
                            if (loginAnimControl[3] != 0) releasePixels();
                        }
                        // The splash ends only when the animation has finished and at least 4000
                        // ms have passed since the state was entered. loginAnimControl is
                        // allocated even when the sprite fails to load, so this check has an array
                        // to read.
                        if (loginAnimControl[3] != 0 && currentTimeMillis - lastStartupTime > 4000L) {
                            loginMovie = null;
                            loginAnimControl = null;
                            setScreen(2);
                        }
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        resetStep();
                        break;
                    case 1:
                        // runLoadStep performs one loading step per frame and returns true when
                        // loading is complete, which leads to state 18. Until then the progress
                        // bar is shown.
                        if (runLoadStep()) {
                            setScreen(18);
                        } else {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), false);
                        }
                        break;
                }
                break;
            case 3:
                switch (phase) {
                    case 0:
                        MenuNavigator.selectItem(1);
                        break;
                    case 1:
                        drawBackground(screenGraphics);
                        drawScreen(screenGraphics);
                        // State 3 waits for menu 1 to close before moving to state 4.
                        if (!MenuNavigator.active && !MenuNavigator.redraw) {
                            setScreen(4);
                        }
                        break;
                }
                break;
            case 4:
                switch (phase) {
                    case 0:
                        MusicPlayer.playTrack(1, false);
                        setInputState(false, false);
                        break;
                    case 1:
                        screenGraphics.drawImage(ImageBank.logoImage, 0, 0, 0);
                        drawBlinkingLabel(false);
                        // A key from the mask 132096 leaves the title screen. fadeStep is set to 1
                        // first, so state 5 does not restart the music already playing.
                        if (hasFlag(132096)) {
                            fadeStep = 1;
                            setScreen(5);
                        }
                        break;
                }
                break;
            case 5:
                switch (phase) {
                    case 0:
                        // The title image is dropped on entering state 5, because the title screen
                        // no longer needs it.
                        ImageBank.logoImage = null;
                        setInputState(true, true);
                        break;
                    case 1:
                        // Music plays only on the first frame when the state was entered with
                        // fadeStep 0, as after state 23. The increment below keeps it from
                        // replaying.
                        if (fadeStep == 0) {
                            MusicPlayer.playTrack(1, false);
                        }
                        drawBackground(screenGraphics);
                        drawScreen(screenGraphics);
                        TextRenderer.setFont(0);
                        fadeStep++;
                        // Dialog 2 is reopened whenever no menu or dialog is open, so closing it
                        // without changing state brings it straight back.
                        if (!MenuNavigator.active && !MenuNavigator.redraw) {
                            MenuNavigator.tryOpen(2, exitRequested);
                            exitRequested = false;
                        }
                        break;
                }
                break;
            case 7:
                switch (phase) {
                    case 0:
                        setInputState(true, true);
                        loadTextResource();
                        break;
                    case 1:
                        updateIntro2();
                        break;
                    case 2:
                        stopMusic();
                        break;
                }
                break;
            // State 8 stops the sound and resets the round, then shows a progress bar until
            // loading settles.
            case 8:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        MusicPlayer.stop();
                        resetStep();
                        resetRound(true);
                        break;
                    case 1:
                        // The prompt appears only when scrollOffset is 0, activeCount is not
                        // positive and runGameStep is true; a key then clears the dialog id
                        // and starts state 10. The hint is drawn in both cases.
                        if (scrollOffset == 0 && activeCount <= 0 && runGameStep()) {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawBlinkingLabel(false);
                            if (hasFlag(132096)) {
                                MenuNavigator.currentState = -1;
                                setScreen(10);
                            }
                        } else {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), true);
                        }
                        drawHint();
                        break;
                }
                break;
            case 10:
                switch (phase) {
                    case 0:
                        setInputState(false, false);
                        break;
                    case 1:
                        // While boardShown is set, the input state is reapplied on every frame,
                        // not just on entry.
                        if (boardShown) {
                            setInputState(false, false);
                        }
                        updateFrame();
                        break;
                }
                break;
            case 12:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        break;
                    case 1:
                        // The level intro logic runs before the HUD is drawn over it. Leaving the
                        // state calls BoardController.releaseCursor.
                        updateLevelIntro();
                        drawLevelHud(screenGraphics);
                        break;
                    case 2:
                        BoardController.releaseCursor();
                        break;
                }
                break;
            case 13:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        break;
                    case 1:
                        // The first frame only draws an empty progress bar; updateMenu runs from
                        // the second frame on.
                        if (Millis == 1) {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(0, true);
                        } else {
                            updateMenu();
                        }
                        break;
                }
                break;
            case 14:
                switch (phase) {
                    case 0:
                        setInputState(false, false);
                        break;
                    case 1:
                        fillBackground(screenGraphics, 0);
                        TextRenderer.setFont(0);
                        TextRenderer.drawIndexed(screenGraphics, 132, 88, 55, 17);
                        // Strings load on the first frame while text 132 is on screen. The third
                        // and later frames stop the sound and the loop, so the text is seen before
                        // the exit.
                        if (Millis > 2) {
                            exitMenu();
                        } else if (Millis == 1) {
                            loadStrings();
                        }
                        break;
                }
                break;
            case 15:
                switch (phase) {
                    case 0:
                        editText = "";
                        editBuffer = "";
                        resetTextState();
                        break;
                    case 1:
                        updateNameEntry();
                        break;
                }
                break;
            case 16:
                // State 16 returns to the previous screen on its first update frame.
                if (phase == 1) {
                    popScreen();
                }
                break;
            case 17:
                switch (phase) {
                    case 0:
                        startNewGame();
                        break;
                    case 1:
                        updateState();
                        break;
                    case 2:
                        releaseResources();
                        break;
                }
                break;
            case 18:
                switch (phase) {
                    case 0:
                        // State 18 initialises sounds and jumps straight to state 3. Its update
                        // case repeats the same switch if it is still current once no menu or
                        // dialog is open.
                        initSounds(0);
                        setScreen(3);
                        break;
                    case 1:
                        drawBackground(screenGraphics);
                        drawScreen(screenGraphics);
                        if (!MenuNavigator.active && !MenuNavigator.redraw) {
                            setScreen(3);
                        }
                        break;
                }
                break;
            case 19:
                switch (phase) {
                    case 1:
                        // The level starts and sound 2 plays on the first frame only; later frames
                        // run updateLoading.
                        if (Millis == 1) {
                            setInputState(false, false);
                            startLevel();
                            MusicPlayer.playTrack(2, false);
                        } else {
                            updateLoading();
                        }
                        break;
                }
                break;
            case 20:
                switch (phase) {
                    case 0:
                        setInputState(true, true);
                        initMenu();
                        break;
                    case 1:
                        updateMenu2();
                        break;
                    case 2:
                        closeMenu();
                        break;
                }
                break;
            case 21:
                break;
            case 22:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        initLevelSelect();
                        break;
                    case 1:
                        updateLevelSelect();
                        break;
                    case 2:
                        leaveScreen();
                        break;
                }
                break;
            case 23:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        resetStep();
                        ImageBank.prepareAssets();
                        break;
                    case 1:
                        // Once assets settle, state 23 returns to state 5. Leaving it zeroes
                        // fadeStep, so state 5 plays its music on its first frame.
                        if (scrollOffset == 0 && activeCount <= 0 && runUnloadStep()) {
                            setScreen(5);
                        } else {
                            screenGraphics.setColor(0x0);
                            screenGraphics.fillRect(0, 0, 176, 220);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), true);
                        }
                        break;
                    case 2:
                        fadeStep = 0;
                        break;
                }
                break;
            case 24:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        MusicPlayer.stop();
                        resetStep();
                        resetLevelState();
                        break;
                    case 1:
                        // State 24 shows progress until runResetStep reports completion, then opens the
                        // level intro in state 12.
                        if (runResetStep()) {
                            setScreen(12);
                        } else {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), true);
                        }
                        break;
                }
                break;
            case 25:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        MusicPlayer.stop();
                        resetStep();
                        break;
                    case 1:
                        // After loading, the dialog id is cleared so state 17 starts with none
                        // recorded.
                        if (scrollOffset == 0 && activeCount <= 0 && runExitStep()) {
                            setScreen(17);
                            MenuNavigator.currentState = -1;
                        } else {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), true);
                        }
                        break;
                }
                break;
            case 26:
                switch (phase) {
                    case 0:
                        MusicPlayer.playTrack(2, false);
                        setInputState(true, false);
                        resetStep();
                        break;
                    case 1:
                        // States 26 and 28 share the same loading check but lead to states 27 and
                        // 29.
                        if (scrollOffset == 0 && activeCount <= 0 && runWaitStep()) {
                            setScreen(27);
                        } else {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), true);
                        }
                        break;
                }
                break;
            case 27:
                switch (phase) {
                    case 0:
                        setInputState(true, false);
                        break;
                    case 1:
                        // Input is accepted only after drawLevelIntro returns true. The key goes
                        // to state 8 when a dialog is active and to state 25 otherwise.
                        if (ScreenPainter.drawYesNoPrompt(screenGraphics, false)) {
                            drawBlinkingLabel(false);
                            if (hasFlag(132096)) {
                                setScreen(activeDialog != -1 ? 8 : 25);
                            }
                        }
                        break;
                }
                break;
            case 28:
                switch (phase) {
                    case 0:
                        MusicPlayer.playTrack(1, false);
                        setInputState(true, false);
                        resetStep();
                        break;
                    case 1:
                        if (scrollOffset == 0 && activeCount <= 0 && runWaitStep()) {
                            setScreen(29);
                        } else {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), true);
                        }
                        break;
                }
                break;
            case 29:
                switch (phase) {
                    case 0:
                        loadStep = 0;
                        setInputState(true, false);
                        break;
                    case 1:
                        // State 29 runs in two steps: confirming the intro sets savePass and shows
                        // the outro, and confirming the outro opens the credits in state 7.
                        if (loadStep == 0) {
                            if (ScreenPainter.drawYesNoPrompt(screenGraphics, true)) {
                                drawBlinkingLabel(false);
                                if (hasFlag(132096)) {
                                    savePass = true;
                                    ++loadStep;
                                }
                            }
                        } else {
                            ScreenPainter.drawMessageScreen(screenGraphics);
                            drawBlinkingLabel(false);
                            if (hasFlag(132096)) {
                                setScreen(7);
                            }
                        }
                        break;
                }
                break;
            default:
                String TempString = new StringBuffer().append("Unknown game state: ").append(state).toString();
                break;
        }

        // The UI layer is drawn and updated after the state's own drawing, so menus and dialogs
        // appear on top.
        if (phase == 1) {
            handleCheatCodes();
            MenuNavigator.paint(screenGraphics);
            MenuNavigator.update();
        }

        // The transition overlay runs only on state 4, for 18 frames (0 to 17), then sets itself
        // to -1.
        if (transitionFrame >= 0 && currentScreen() == 4) {
            ScreenPainter.drawPopupLabel(screenGraphics, transitionFrame);
            transitionFrame++;
            if (transitionFrame >= 18) {
                transitionFrame = -1;
            }
        }

        // The board update runs on every call of every phase once loading is clear.
        updateBoard();
    }

    /**
     * Stops the sound and then the main loop; state 14 calls this.
     */
    private static void exitMenu() {
        MusicPlayer.stop();
        stopLoop();
    }

    /**
     * True only when mode 3 is on and either bestLevel2 or bestStep is positive.
     */
    public static boolean isBonusActive() {
        if (hasMode(3)) {
            if (bestLevel2 > 0 || bestStep > 0) return true;
        }
        return false;
    }

    /**
     * Compares range against a draw from randomRange(0, 1000), so range acts as a chance in
     * thousandths. For example, randomChance(250) is true when the draw is below 250.
     */
    public static boolean randomChance(int range) {
        if (randomRange(0, 1000) < range) return true;
        else return false;
    }

    /**
     * Resets the controller, effects, state, message and menu subsystems in that order.
     */
    private static void resetSubsystems() {
        PipeBoard.init();
        ParticleSystem.allocate();
        resetState();
        resetMessage();
        resetMenuState();
    }

    /**
     * Clears the per-round subsystems and sets dirty, so the next updateFrame repaints even before
     * frameDrawn is set. The flag is passed on to setupSession.
     */
    private static void resetRound(boolean flag) {
        MenuNavigator.altFrame = !MenuNavigator.altFrame;

        managerCount = 0;
        dirty = true;
        Confetti.stop();
        clearEntries();
        BoardController.resetState();
        ParticleSystem.clearParticles();
        setupSession(flag, true);
        resetHintState();
        resetMessageState();
        clearMessage();
    }

    /**
     * Runs one in-game frame for state 10. Logic runs only while no menu or dialog is open;
     * painting, messages and the prompt still happen beneath an open menu.
     */
    private static void updateFrame() {
        if (!MenuNavigator.active && !MenuNavigator.redraw) {
            // While isDisabled returns true, the whole frame is skipped, including painting and
            // frameDrawn.
            if (isDisabled()) return;
            // The game advances only when nothing blocks it and nothing is pending, or when
            // isLocked is true. An active overlay also stops the advance but not the message
            // update.
            if (!blocked && getDelay() <= 0 || isLocked()) {
                if (!Confetti.isActive()) {
                    if (autoPlay) PipeBoard.step(BoardController.shiftHeld || baseOffset == 0);
                    ParticleSystem.updateParticles();
                    int flipPrev = currentScreen();
                    updateGame();
                    // If updateGame switched screens, the frame stops here, so BoardController.tick never
                    // runs for a state that is no longer current.
                    if (currentScreen() != flipPrev) {
                        return;
                    }
                    BoardController.tick();
                    updateZoom();
                }

                updateMessage2();
            }

            updateTick();
            updateMessage();
            updateHint();
            // The pause key pauses the sound before opening menu 3, so that menu 3 opens over
            // silence.
            if (hasFlag(262144)) {
                MusicPlayer.stopClip();
                MenuNavigator.selectItem(3);
            }
            // When activeDialog is 0, the second key shows message 72.
            if (activeDialog == 0 && hasFlag(524288)) {
                MenuNavigator.showScreen(72, 72);
            }
        }

        if (frameDrawn || dirty) paintFrame();
        drawMessage2(screenGraphics);
        paintPrompt(screenGraphics);

        if (!MenuNavigator.active && !MenuNavigator.redraw) {
            if (activeDialog == 0) {
                // The extra soft-key label 73 is shown only when activeDialog is 0, matching the
                // key handled above.
                ScreenPainter.drawBarIcons(screenGraphics, 3, -1, -1, 73);
            } else {
                ScreenPainter.drawBarIcons(screenGraphics, 3, -1, -1, -1);
            }
        }

        frameDrawn = true;
    }
}
