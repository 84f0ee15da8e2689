/*
 * GameEngine is the game's canvas, and its static fields hold much of the global state. The code
 * shown drives four things: staged resource loading, a paged message box, a paged help/menu
 * screen, and a lightning-bolt effect. Each loader (runLoadStep, runGameStep, runUnloadStep,
 * runResetStep, runExitStep, runWaitStep) does one case per call, keyed by iconState. It then
 * advances iconState with nextStep and returns true once past its last case, so getProgressPercent
 * can report progress between frames. The message box and the menu each keep their own page state:
 * openMessage, updateMessage and drawMessage2 for the message box; setMenuKind, initMenu,
 * updateMenu2 and drawMenu for the menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable, CommandListener {
    public static boolean running = true;
    /**
     * Glyph indices into iconSprite, indexed by dialogType in drawMessage2 and by the picture kind
     * in drawMenu; entries 0 and 1 are never used as offsets by those paths.
     */
    public static final int[] stepOffsets = {0, 0, 6, 7, 8, 9, 10, 11};
    public static boolean dirty;
    public static int cursorY2;
    public static final int baseOffset;
    public static final int maxCells;
    public static final int[] cellYOffsets;
    public static int maxCol;
    public static boolean drawStep;
    /**
     * Declared here but not read or written by the methods shown.
     */
    public static boolean loading;
    public static long colorHits;
    public static long lastFrameTime;
    public static Graphics screenGraphics;
    public static int counter;
    public static int snapshotSize;
    public static int[] clipStack;
    public static int[] itemKinds;
    public static byte cursor;
    public static String[] labels;
    public static int missCount;
    public static int maxX;
    public static int maxY;
    public static int counterA;
    public static byte[] dataBuffer;
    public static int dataMark;
    public static int gameState;
    public static int pendingState;
    public static int levelNameIndex;
    public static int bombCount;
    public static int ammoCount;
    public static int keyCount;
    /**
     * Declared here but not read or written by the methods shown.
     */
    public static int optionSel;
    public static boolean blocked;
    public static int animTick2;
    /**
     * Wrapped lines of the open message, produced by TextRenderer.wrap in openMessage.
     */
    public static String[] menuItems;
    /**
     * Index of the first message line currently shown; updateMessage moves it in whole pages of
     * coinCount lines.
     */
    public static int highScore;
    /**
     * Start index of the message's last page, so highScore ranges over 0..bestLevel.
     */
    public static int bestLevel;
    /**
     * Frames left during which updateMessage ignores input after a message opens.
     */
    public static int delay;
    /**
     * -1 for a text-only message, -2 for a message with the wide icon, otherwise an index into
     * stepOffsets for the icon glyph.
     */
    public static int dialogType;
    /**
     * Visible message lines per page, computed from the font height in openMessage.
     */
    public static int coinCount;
    /**
     * Index of the current loading step; every run*Step method switches on it.
     */
    public static int iconState;
    /**
     * Number of steps in the running loader; each run*Step sets it to its own case count so the
     * percentage reaches 100 at completion.
     */
    public static long frameBudget;
    public static int menuKind;
    /**
     * Current menu page, wrapping between 0 and lineDelay - 1.
     */
    public static int healthBar;
    /**
     * Number of menu pages: 16 for menu kind 0, otherwise 9.
     */
    public static int lineDelay;
    public static String[] hintLines;
    /**
     * Counter raised and lowered by input in updateMenu2, never below 0, reset to 0 on every page
     * change.
     */
    public static int fadeLevel;
    /**
     * Maps page index (page offset plus healthBar) to the picture kind drawn above the menu text;
     * -1 means no picture.
     */
    public static final int[] keyToDirection;
    public static int ambientMode;
    public static short bestLength;
    public static boolean endOfRound;
    public static int activeDialog;
    public static int columnCount;
    public static int hitDelay;
    public static int bonusLevel;
    public static int bonusScore2;
    public static boolean demoFlag;
    public static int[] chapterData;
    public static int itemIndex;
    public static boolean frameDrawn;

    // Draws a jagged bolt from (x1, y1) to (x2, y2); start and end are percentages of its length.
    private static void drawBolt(Graphics g, int x1, int y1, int x2, int y2, int w, int start, int end, boolean branch) {
        // Nothing is drawn when the window lies entirely before the start or entirely past the
        // end.
        if (start <= 0 && end <= 0 || start >= 100 && end >= 100) {
            return;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        boolean steep = Math.abs(dy) > Math.abs(dx);
        // Example: dx = 60, dy = 12 gives a non-steep bolt with 60 / 6 + 1 = 11 steps, half = 5,
        // stepX = 5, stepY = 1, and normal (1, -5).
        int steps = Math.abs((steep ? dy : dx) / 6) + 1;
        int half = steps >> 1;
        int stepX = dx / steps;
        int stepY = dy / steps;
        int normalX = stepY;
        int normalY = -stepX;
        int prevX = x1;
        int prevY = y1;
        // Percentages become 1-based step indices: start 0 gives 1, and end 100 with 11 steps
        // gives 12, so every step is drawn.
        start = 1 + start * steps / 100;
        end = 1 + end * steps / 100;
        int[] colors = new int[]{16777215, 10747647, 113407, 1602011};
        // A branching bolt picks random colours; otherwise the colours cycle with bombCount, with
        // the glow two entries ahead of the main colour.
        int mainColor = colors[branch ? randomRange(0, colors.length) : bombCount % colors.length];
        int glowColor = colors[branch ? randomRange(0, colors.length) : (bombCount + 2) % colors.length];
        int offset = 0;
        // Jitter spread grows with w, capped at 100: w = 50 gives 20 + 40 = 60, so each jitter is
        // within ±120 hundredths of the normal.
        int spread = 20 + Math.min(w * 80 / 100, 80);
        int range = spread + spread;

        for (int step = 1; step <= steps && step <= end; ++step) {
            // Glow lines are drawn on every step for wide bolts, and on alternate bombCount values
            // for thin ones.
            boolean glow = w > 50 || bombCount % 2 == 0;
            int x = x1 + dx * step / steps;
            int y = y1 + dy * step / steps;
            // The last step is not displaced, so the bolt always ends exactly at (x2, y2); this
            // also avoids dividing by half when steps is 1.
            if (step != steps) {
                int jitter = randomRange(-range, range);
                // The previous offset is carried over with weight (half - |step - half|) / half,
                // strongest mid-bolt and falling to zero at the ends. With half = 5 the weight is
                // 1 at step 5 and 0 at step 10.
                offset = jitter + offset * (half - Math.abs(step - half)) / half;
                x += normalX * offset / 100;
                y += normalY * offset / 100;
                // Roughly one point in two also gets a short spark, pushed to the side the jitter
                // moved toward and sheared along the bolt.
                if (randomRange(0, 2) == 0) {
                    int along = randomRange(50, 150);
                    if (jitter < 0) {
                        along = -along;
                    }

                    int across = randomRange(-150, 150);
                    int sparkX = x + normalX * along / 100 - stepX * across / 100;
                    int sparkY = y + normalY * along / 100 - stepY * across / 100;
                    if (step >= start) {
                        g.setColor(glow ? glowColor : mainColor);
                        g.drawLine(x, y, sparkX, sparkY);
                    }
                }
            }

            if (step >= start) {
                g.setColor(mainColor);
                g.drawLine(prevX, prevY, x, y);
                if (glow) {
                    g.setColor(glowColor);
                    // The glow is drawn as two lines offset by one pixel across the direction of
                    // travel: horizontally for steep bolts, vertically otherwise.
                    if (steep) {
                        g.drawLine(prevX - 1, prevY, x - 1, y);
                        g.drawLine(prevX + 1, prevY, x + 1, y);
                    } else {
                        g.drawLine(prevX, prevY - 1, x, y - 1);
                        g.drawLine(prevX, prevY + 1, x, y + 1);
                    }
                }

                // At the final step a branching bolt adds 8 random strands converging on the end
                // point from behind it.
                if (step == steps && branch) {
                    for (int k = 0; k < 8; ++k) {
                        int sideJitter = randomRange(-range, range);
                        int side = sideJitter + sideJitter;
                        int length = randomRange(20, 400);
                        int endX = x2 + normalX * side / 100 - stepX * length / 100;
                        int endY = y2 + normalY * side / 100 - stepY * length / 100;
                        g.drawLine(endX, endY, x2, y2);
                    }
                }
            }

            prevX = x;
            prevY = y;
        }
    }

    private static void resetMessage() {
        resetMessageState();
    }

    private static void resetMessageState() {
        delay = 0;
        blocked = false;
        dialogType = -1;
    }

    /**
     * Ignored while a message is already open, so the first message stays until dismissed.
     */
    private static void showMessage(String msg, int style) {
        if (!blocked) {
            dialogType = style;
            openMessage(msg);
        }

    }

    /**
     * Wrap width is 160 pixels, less 30 for the wide icon (-2) and less 14 for other icons,
     * matching the text offsets used in drawMessage2.
     */
    private static void openMessage(String text) {
        blocked = true;
        TextRenderer.setFont(0);
        TextRenderer.setFontStyle(0);
        int width = 160;
        if (dialogType == -2) {
            width -= 30;
        } else if (dialogType != -1) {
            width -= 14;
        }

        menuItems = TextRenderer.wrap(text, width);
        animTick2 = 0;
        highScore = 0;
        delay = 10;
        // Lines per page is the number of font lines fitting in 50 pixels minus one; a font height
        // of 12 gives 50 / 12 - 1 = 3.
        coinCount = 50 / TextRenderer.lineHeight();
        --coinCount;
        bestLevel = 0;
        if (menuItems != null) {
            // Last-page start rounded down to a page boundary: 7 lines at 3 per page gives 6. With
            // exactly 6 lines the result equals the length and is pulled back to 3, so the last
            // page is never empty. If wrapping returns null it stays 0.
            bestLevel = menuItems.length / coinCount * coinCount;
            if (bestLevel == menuItems.length) {
                bestLevel -= coinCount;
            }
        }
        resetAll();
    }

    /**
     * Runs once per frame while a message may be open. Input is ignored for the first delay
     * frames. After that, two input flags page backward and forward, clamped to 0..bestLevel. Flag
     * 132096 advances a page, or closes the message once the last page is showing and more than 7
     * frames have passed.
     */
    private static void updateMessage() {
        // With an overlay present and gameState not 1 or 2, an open message plays track 3 (when a
        // dialog is active) and shows the hint.
        if (ImageBank.fontV != null) {
            int sub = gameState;
            if (blocked && sub != 1 && sub != 2) {
                if (activeDialog != -1) {
                    MusicPlayer.playTrack(3, false);
                }

                showHint();
            }
        }

        if (blocked) {
            // frameDrawn is set on the first frame and on every page change, and cleared otherwise
            // while the message box is visible.
            if (blocked && (ImageBank.fontV == null || gameState == 2)) {
                frameDrawn = false;
                if (animTick2 == 0) {
                    frameDrawn = true;
                }
            }

            ++animTick2;
            if (delay > 0) {
                --delay;
            } else {
                if (hasFlag(10260)) {
                    highScore = Math.min(highScore + coinCount, bestLevel);
                    frameDrawn = true;
                } else if (hasFlag(650)) {
                    highScore = Math.max(highScore - coinCount, 0);
                    frameDrawn = true;
                }

                if (highScore == bestLevel) {
                    // Closing is refused during the first 7 frames so a held key does not dismiss
                    // the message immediately.
                    if (animTick2 <= 7) {
                        return;
                    }

                    if (hasFlag(132096)) {
                        int sub = gameState;
                        if (sub != 3 && sub != 0) {
                            // Before the message closes, the hint is dismissed only outside states
                            // 3 and 0, outside demo mode, with itemIndex at least 21 and
                            // getDelay() at zero.
                            if (!demoFlag && itemIndex >= 21 && getDelay() == 0) {
                                dismissHint();
                            }
                        }

                        blocked = false;
                    }
                } else if (hasFlag(132096)) {
                    highScore = Math.min(highScore + coinCount, bestLevel);
                    frameDrawn = true;
                }
            }
        }
    }

    /**
     * Draws the message band at y = 38, sized to the visible lines plus 10 pixels. Plain text is
     * centred at x 88 (anchor 17 is HCENTER|TOP); with an icon, the icon sits at x 8 and the text
     * is left-aligned after it (anchor 20 is LEFT|TOP). Nothing is drawn while MenuNavigator is
     * active or redrawing.
     */
    private static void drawMessage2(Graphics g) {
        if (blocked && blocked && (ImageBank.fontV == null || gameState == 2) && !MenuNavigator.active && !MenuNavigator.redraw) {
            TextRenderer.setFont(0);
            TextRenderer.setFontStyle(0);
            int lineHeight = TextRenderer.lineHeight() + TextRenderer.lineSpacing();
            int lines = (menuItems.length < coinCount ? menuItems.length : coinCount) * lineHeight + 10;
            ScreenPainter.drawBand(g, 38, lines);
            if (menuItems != null) {
                if (dialogType == -1) {
                    TextRenderer.drawLineRange(g, menuItems, 88, 42, 17, highScore, coinCount);
                } else {
                    int gap = 14;
                    if (dialogType == -2) {
                        ImageBank.fontC.drawLine(g, 0, 8, 38 + (lines >> 1), 0);
                        gap = 30;
                    } else {
                        ImageBank.fontC.drawGlyphLine(g, stepOffsets[dialogType], 8, 46, 0);
                    }

                    TextRenderer.drawLineRange(g, menuItems, gap + 16, 42, 20, highScore, coinCount);
                }
            }

            // Bobbing arrows (offset animTick2 % 4) mark that earlier or later pages exist.
            if (highScore != 0) {
                ImageBank.fontD.drawLine(g, 10, 88, 38 - animTick2 % 4, 33);
            }

            if (highScore != bestLevel) {
                ImageBank.fontD.drawLine(g, 11, 88, 38 + lines + animTick2 % 4, 17);
            }

            // After 7 frames, when closing becomes possible, the backdrop and the blinking prompt
            // label are added.
            if (animTick2 > 7) {
                drawBackdrop(g);
                drawBlinkingLabel(false);
            }

        }
    }

    private static void reloadResources() {
        resetBoard();
        ImageBank.resetImages();
        ImageBank.reloadImages();
    }

    /**
     * Step index as a percentage of frameBudget, clamped to 0..100; runLoadStep at iconState 6
     * with a budget of 12 gives 50.
     */
    private static int getProgressPercent() {
        return (int) Math.min(Math.max(iconState * 100 / frameBudget, 0L), 100L);
    }

    private static void resetStep() {
        iconState = 0;
    }

    private static void nextStep() {
        ++iconState;
    }

    /**
     * Startup loader with 12 steps (cases 0 to 11). Each call does one step and advances; the 13th
     * call returns true without advancing, and keeps returning true until resetStep.
     */
    private static boolean runLoadStep() {
        frameBudget = 12L;
        switch (iconState) {
            case 0:
                new StringBuffer().append("ScreenSize: ").append(screenGraphics.getClipWidth()).append("x")
                        .append(screenGraphics.getClipHeight()).toString();
                logMemory();
                break;
            case 1:
                try {
                    // A missing splash image leaves splashImage unchanged and loading simply
                    // continues.
                    ImageBank.overlayImage = Image.createImage("/splash.png");
                } catch (IOException ex) {
                }
                break;
            case 2:
                resetSubsystems();
                break;
            case 3:
                // The navigator stacks are allocated with depth 8 before resetGame runs, as later
                // menu code pushes onto them.
                MenuNavigator.stateStack = new int[8];
                MenuNavigator.indexStack = new int[8];
                MenuNavigator.itemStack = new int[8];
                resetGame();
                break;
            case 4:
                ImageBank.loadMain();
                break;
            case 5:
                ImageBank.loadBoard();
                break;
            case 6:
                ImageBank.loadMenu();
                ImageBank.loadFont2();
                break;
            case 7:
                ImageBank.loadLogo();
                break;
            case 8:
                break;
            case 9:
                logMemory();
                MusicPlayer.initClipPaths();
                logMemory();
                break;
            case 10:
                closeResource();
                break;
            case 11:
                // If slot 0 loads, all seven slots are read (slot 0 again) and the stored hitDelay
                // is applied through setColumn. Otherwise all seven slots are written, creating
                // the saved data.
                if (loadSlot(0)) {
                    for (int i = 0; i < 7; ++i) {
                        loadSlot(i);
                    }

                    setColumn(hitDelay, false);
                } else {
                    for (int i = 0; i < 7; ++i) {
                        saveSlot(i);
                    }
                }
                break;
            default:
                return true;
        }

        nextStep();
        return false;
    }

    /**
     * Sets the text language, reloads seven text groups for it, then stores the choice through
     * saveSlot(0).
     */
    public static void initSounds(int languageIndex) {
        TextRenderer.currentId = languageIndex;
        TextRenderer.loadStrings(270270471, 7);
        TextRenderer.loadStrings(270270467, 0);
        TextRenderer.loadStrings(270270470, 8);
        TextRenderer.loadStrings(270270465, 3);
        TextRenderer.loadStrings(270270464, 6);
        TextRenderer.loadStrings(270270468, 5);
        TextRenderer.loadStrings(270270466, 2);
        saveSlot(0);
    }

    /**
     * Level loader with 8 steps. It releases the previous level, then builds the background,
     * tileset, map, chapter layer, effects, enemies, items and player, and finishes by reading
     * slot 6.
     */
    private static boolean runGameStep() {
        frameBudget = 8L;
        switch (iconState) {
            case 0:
                unloadLevel();
                ImageBank.releaseFont2();
                break;
            case 1:
                requestGc();
                if (ImageBank.screenImage == null) {
                    // The 176x220 back buffer is created once and reused across levels.
                    ImageBank.screenImage = Image.createImage(176, 220);
                }

                // End-of-round levels take their background and tiles from TableData by
                // bonusLevel; other levels pick a random background variant.
                if (endOfRound) {
                    ImageBank.fontIndex = TableData.rotations[bonusLevel];
                    ImageBank.loadPalette(TableData.tileFlags[bonusLevel % 4]);
                } else {
                    ImageBank.fontIndex = randomRange(0, 4);
                    ImageBank.loadPalette(randomChance(500) ? 393216 : 458752);
                }
                break;
            case 2:
                if (endOfRound) {
                    ImageBank.loadPaletteB(TableData.tileIds[bonusLevel % 4]);
                } else if (ambientMode == 8) {
                    ImageBank.loadPaletteB(262144);
                } else if (ambientMode == 7) {
                    ImageBank.loadPaletteB(262145);
                } else {
                    ImageBank.loadPaletteB(TableData.tileIds[(bonusScore2 >> 2) % 2]);
                }
                break;
            case 3:
                ImageBank.loadBand();
                ImageBank.loadC();
                break;
            case 4:
                ImageBank.fontV = null;
                requestGc();
                int mapId;
                boolean showIntro;
                // The level's own intro map is loaded only when no dialog is active, and either
                // demo mode is on or this is the end of a round with bonusScore2 at 0 or 4. Every
                // other case gets the default map id.
                if (activeDialog == -1 && (demoFlag || endOfRound && (bonusScore2 == 0 || bonusScore2 == 4))) {
                    showIntro = true;
                    mapId = ImageBank.TYPES_TO_RESID[bonusLevel];
                } else {
                    showIntro = false;
                    mapId = 655360;
                }

                ImageBank.loadCustom(mapId, showIntro);
                break;
            case 5:
                if (chapterData != null) {
                    ImageBank.loadIndexed(chapterData[1], 1);
                } else {
                    // Without chapter data the chapter layer is dropped, so a previous level's
                    // layer is not drawn.
                    ImageBank.fontR = null;
                }

                ImageBank.loadS();
                break;
            case 6:
                ImageBank.loadMenuSprites();
                ImageBank.loadY();
                ImageBank.loadH();
                break;
            case 7:
                ImageBank.loadN();
                invalidateScreen();
                loadSlot(6);
                closeResource();
                break;
            default:
                return true;
        }

        nextStep();
        return false;
    }

    private static void releaseResources2() {
        ImageBank.screenImage = null;
        ImageBank.releaseZ();
        ImageBank.releaseSpecial();
        ImageBank.releaseS();
    }

    private static void unloadLevel() {
        ImageBank.releaseLogo();
        ImageBank.releaseAll();
    }

    /**
     * Leaves a level for the menus in 8 steps: it frees the level images, then reloads the common,
     * interface, enemy, player, menu and title images. The empty case keeps the step count equal
     * to frameBudget.
     */
    private static boolean runUnloadStep() {
        frameBudget = 8L;
        switch (iconState) {
            case 0:
                releaseResources2();
                break;
            case 1:
                ImageBank.loadMain();
                break;
            case 2:
                break;
            case 3:
                ImageBank.loadMenu();
                break;
            case 4:
                ImageBank.loadMenuSprites();
                break;
            case 5:
                ImageBank.loadH();
                break;
            case 6:
                ImageBank.loadFont2();
                break;
            case 7:
                ImageBank.loadLogo();
                break;
            default:
                return true;
        }

        nextStep();
        return false;
    }

    /**
     * Reloads the common images, the default map and the interface in 8 steps; cases 6 and 7 do
     * nothing, keeping the count at frameBudget.
     */
    private static boolean runResetStep() {
        frameBudget = 8L;
        switch (iconState) {
            case 0:
                releaseResources2();
                break;
            case 1:
                ImageBank.loadMain();
                break;
            case 2:
                ImageBank.loadCustom(655360, false);
                break;
            case 3:
                ImageBank.loadBand();
                ImageBank.loadMenu();
                break;
            case 4:
                if (chapterData != null) {
                    ImageBank.loadIndexed(chapterData[1], 1);
                }
                break;
            case 5:
                closeResource();
                requestGc();
                break;
            case 6:
            case 7:
                break;
            default:
                return true;
        }

        nextStep();
        return false;
    }

    /**
     * Unloads the level and loads the exit screen and interface in 8 steps; the last two steps are
     * empty.
     */
    private static boolean runExitStep() {
        frameBudget = 8L;
        switch (iconState) {
            case 0:
                unloadLevel();
                break;
            case 1:
                releaseResources2();
                break;
            case 2:
                ImageBank.loadU();
                break;
            case 3:
                ImageBank.loadMenu();
                break;
            case 4:
                closeResource();
                break;
            case 5:
                requestGc();
                break;
            case 6:
            case 7:
                break;
            default:
                return true;
        }

        nextStep();
        return false;
    }

    /**
     * Each sprite is loaded only when its field is null, so reopening the menu reuses sprites that
     * are still held.
     */
    private static void loadSprites() {
        TextRenderer.loadStrings(270336000, 1);
        if (ImageBank.fontB == null) {
            ImageBank.fontB = loadSprite(589824, 4159);
        }

        if (ImageBank.fontC == null) {
            ImageBank.fontC = loadSprite(589825, -1);
        }

        if (ImageBank.fontJ == null) {
            ImageBank.fontJ = loadSprite(917506, -1);
        }

        if (ImageBank.fontK == null) {
            ImageBank.fontK = loadSprite(917507, -1);
        }

        if (ImageBank.fontL == null) {
            ImageBank.fontL = loadSprite(917508, -1);
        }

        if (ImageBank.fontI == null) {
            ImageBank.fontI = loadSprite(458753, -1);
        }

    }

    private static void unloadSprites() {
        TextRenderer.clearStrings(1);
        // When the previous screen is 10, the sprites are kept for reuse; otherwise they are
        // dropped and garbage collection is requested.
        if (previousScreen() != 10) {
            ImageBank.fontB = null;
            ImageBank.fontC = null;
            ImageBank.fontJ = null;
            ImageBank.fontI = null;
            requestGc();
        }

    }

    /**
     * Short 4-step loader whose only work is reloading the interface at step 2.
     */
    private static boolean runWaitStep() {
        frameBudget = 4L;
        switch (iconState) {
            case 0:
            case 1:
            case 3:
                break;
            case 2:
                ImageBank.loadMenu();
                break;
            default:
                return true;
        }

        nextStep();
        return false;
    }

    /**
     * Resets to the first page and zero offset, and sets the page count from menuKind before
     * making sure the menu sprites are loaded.
     */
    private static void initMenu() {
        healthBar = 0;
        fadeLevel = 0;
        lineDelay = menuKind == 0 ? 16 : 9;
        loadSprites();
    }

    public static void setMenuKind(int kind) {
        menuKind = kind;
        healthBar = 0;
        fadeLevel = 0;
        hintLines = null;
    }

    private static void closeMenu() {
        unloadSprites();
    }

    /**
     * Input handler for the paged menu. Paging wraps at both ends: from the last page forward goes
     * to 0, and from 0 back goes to lineDelay - 1. Every page change clears fadeLevel and
     * hintLines. The screen is redrawn each call.
     */
    private static void updateMenu2() {
        if (hasFlag(2064)) {
            ++healthBar;
            fadeLevel = 0;
            if (healthBar == lineDelay) {
                healthBar = 0;
            }

            hintLines = null;
        }

        if (hasFlag(520)) {
            --healthBar;
            fadeLevel = 0;
            if (healthBar == -1) {
                healthBar = lineDelay - 1;
            }

            hintLines = null;
        }

        if (hasFlag(8196)) {
            ++fadeLevel;
        }

        if (hasFlag(130)) {
            --fadeLevel;
            if (fadeLevel < 0) {
                fadeLevel = 0;
            }
        }

        drawMenu(screenGraphics);
        // On the exit flag the screen is popped and menuKind set to -1. The kind of the item under
        // cursor may then open menu 16 (kind 17) or menu 3 (kind 10).
        if (hasFlag(524288)) {
            popScreen();
            menuKind = -1;
            if (itemKinds[cursor] == 17) {
                MenuNavigator.tryOpen(16, false);
            }

            if (itemKinds[cursor] == 10) {
                MenuNavigator.tryOpen(3, false);
            }
        }

    }

    /**
     * Draws the title and the page heading at text id 65536 + page + healthBar, where page is 0 or
     * 16 by menu kind. Above the body it draws an optional picture chosen through keyToDirection,
     * then the scrolling text body, the "n/total" counter at y 213 and the two paging arrows.
     */
    private static void drawMenu(Graphics g) {
        drawBackground(g);
        drawScreen(g);
        drawMenuItem(g, menuKind == 0 ? 134 : 135);
        int page = menuKind == 0 ? 0 : 16;
        TextRenderer.setFont(0);
        TextRenderer.setFontStyle(1);
        TextRenderer.drawIndexed(g, 65536 + page + healthBar, 88, 67, 17);
        int contentY = 82;
        int contentX = 168;
        int step = ImageBank.fontB.getGlyphWidth(0);
        // Width of maxCells glyphs side by side; contentHeight (2.5 glyphs) is the text shift used
        // under the tall layouts 11 and 12.
        int maxWidth = maxCells * step;
        int contentHeight = step + step + (step >> 1);
        int cursorType;
        int i;
        int posX;
        int drawX;
        if ((cursorType = keyToDirection[healthBar + page]) != -1) {
            int vx = step >> 1;
            int yPos;
            int x;
            switch (cursorType) {
                case 0:
                    // Centres a row of maxCells glyphs spaced by 1.5 glyph widths around x 88;
                    // yPos holds the x coordinate here. With step 16 and maxCells 4 the row spans
                    // 64 + 3 * 8 = 88, so it starts at 44.
                    yPos = 88 - (maxWidth + vx * (maxCells - 1) >> 1);

                    for (i = 0; i < maxCells; ++i) {
                        x = cellYOffsets[i];
                        ImageBank.fontB.setPage(x);
                        ImageBank.fontB.drawGlyphLine(g, 0, yPos, 82, 0);
                        yPos += step + vx;
                    }
                    break;
                case 1:
                    yPos = 88 - (maxWidth + vx * (maxCells - 1) >> 1);

                    for (i = 0; i < maxCells; ++i) {
                        ImageBank.fontC.drawGlyphLine(g, i, yPos, 82, 0);
                        yPos += step + vx;
                    }
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                    // Single-icon kinds map to stepOffsets 5, 4, 7 or 6, drawn centred at x 88.
                    posX = 5;
                    if (cursorType == 4) {
                        posX = 4;
                    } else if (cursorType == 7) {
                        posX = 7;
                    } else if (cursorType == 6) {
                        posX = 6;
                    }

                    ImageBank.fontC.drawGlyphLine(g, stepOffsets[posX], 88 - vx, 82, 0);
                    break;
                case 3:
                    posX = 88 - (step + step + vx >> 1);
                    ImageBank.fontC.drawGlyphLine(g, stepOffsets[2], posX, 82, 0);
                    ImageBank.fontC.drawGlyphLine(g, stepOffsets[3], posX + (step + vx), 82, 0);
                    break;
                case 5:
                    ImageBank.fontK.drawGlyphLine(g, 2, 88 - vx, 82, 0);
                    break;
                case 8:
                    ImageBank.fontL.drawGlyphLine(g, 2, 88 - vx, 82, 0);
                    break;
                case 9:
                    ImageBank.fontJ.drawGlyphLine(g, 2, 88 - vx, 82, 0);
                    break;
                case 10:
                    ImageBank.fontI.drawLine(g, 0, 4, 85, 0);
                    break;
                case 11:
                    yPos = 88 - (step * 6 >> 1);
                    ImageBank.fontB.setPage(0);
                    ImageBank.fontB.drawLine(g, 11, yPos, 82, 0);
                    int vy = yPos + step * 3;
                    ImageBank.fontB.setPage(1);
                    ImageBank.fontB.drawLine(g, 13, vy, 82, 0);
                    break;
                case 12:
                    ImageBank.fontB.setPage(0);
                    yPos = 88 - (step * 6 >> 1);
                    ImageBank.fontB.setPage(0);
                    ImageBank.fontB.drawGlyphLine(g, 0, yPos, 82, 0);
                    int vz = yPos + step;
                    ImageBank.fontB.drawGlyphLine(g, 0, vz, 82, 0);
                    ImageBank.fontB.drawGlyphLine(g, 0, vz, 82 + step, 0);
                    vz += step;
                    ImageBank.fontB.drawLine(g, 11, vz, 82, 0);
                    vz += step + step + step;
                    ImageBank.fontB.drawGlyphLine(g, 0, vz, 82, 0);
                    ImageBank.fontB.drawGlyphLine(g, 0, vz, 82 + step, 0);
                    ImageBank.fontB.drawGlyphLine(g, 0, vz + step, 82 + step, 0);
                    break;
                case 13:
                    step = ImageBank.fontB.getGlyphWidth(0);
                    vx = step >> 1;
                    yPos = 88 - (step * 5 + (vx << 2) >> 1);

                    // Draws maxCells - 1 icons from glyph 5 upward, using glyph 0 in place of
                    // glyph 5 for the first.
                    for (i = 5; i < maxCells + 4; ++i) {
                        x = i == 5 ? 0 : i;
                        ImageBank.fontC.drawGlyphLine(g, x, yPos, 82, 0);
                        yPos += step + vx;
                    }
                    break;
                default:
                    break;
            }

            // Any picture pushes the text from y 82 down to 102.
            contentY = 102;
        }

        posX = 17;
        drawX = 88;
        // Page 0 of the first menu has no centred text: it is left-aligned at x 4. Layout 10 puts
        // the portrait on the left and narrows the text to start at x 48.
        if (healthBar + page == 0) {
            posX = 20;
            drawX = 4;
        } else if (keyToDirection[healthBar + page] == 11) {
            contentY = 82 + contentHeight;
        } else if (keyToDirection[healthBar + page] == 12) {
            contentY = 82 + contentHeight;
        } else if (keyToDirection[healthBar + page] == 10) {
            posX = 20;
            contentX -= 44;
            drawX = 48;
            contentY = 82;
        }

        // The text area runs from contentY down to y 200, so its height shrinks as pictures push
        // the text lower.
        drawScrollableList(g, page, contentX, contentY, posX, drawX, 200 - contentY);
        TextRenderer.setFont(0);
        // The page counter is 1-based, e.g. "3/16", centred on x 88 (anchor 3 is HCENTER|VCENTER).
        TextRenderer.drawText(g, healthBar + 1 + "/" + lineDelay, 88, 213, 3);
        ImageBank.fontD.drawLine(g, 4, 58, 213, 0);
        ImageBank.fontD.drawLine(g, 5, 118, 213, 0);
        ScreenPainter.drawBarIcons(g, -1, -1, -1, 4);
    }

}
