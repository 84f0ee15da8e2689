/*
 * Global game state lives in public static fields, alongside the per-frame logic for several
 * screens: a scrollable wrapped-text panel, an intro screen that can animate a newly granted
 * trophy, a 44-entry trophy carousel, and round setup. startLevel arms the intro. updateLoading
 * then advances introTimer and introStep each frame and redraws until it switches to screen 13.
 * initLevelSelect and leaveScreen bracket the carousel, whose updateLevelSelect plays a six-frame
 * slide started by moveSelectionNext or moveSelectionPrev. setupSession resets counters, calls
 * setupLevelParams to derive stage parameters, then applies mode-specific rules. Because
 * everything is shared static state, call order matters: for example, colorChances must be
 * allocated before setupLevelParams writes into it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable, CommandListener {
    public static boolean paintEnabled = true;
    public static final int[] SCREEN_IDS = {0, 0, 6, 7, 8, 9, 10, 11};
    public static int frameCounter;
    public static int previewCount;
    public static byte language;
    public static boolean soundOn = true;
    public static boolean dropEnabled = true;
    /**
     * Declared final with no initializer here, so it must be assigned exactly once in a static
     * initializer before use.
     */
    public static final int[] LAYOUT;
    /**
     * Upper bound for colorCount in setupLevelParams and the length of colorCleared, which is
     * reallocated each new round.
     */
    public static final int MAX_COLORS;
    public static int screenId;
    public static GloftBLST midlet;
    public static Canvas canvas;
    public static boolean paused;
    public static long lastFrameTime;
    public static boolean running;
    public static Graphics screenGraphics;
    public static int nextScreen;
    public static int[] keyBuffer;
    public static byte volume;
    public static String[] strings;
    public static byte[] saveData;
    public static int screenWidth;
    public static int screenHeight;
    public static int pressedKey;
    public static int releasedKey;
    public static boolean keysLocked;
    public static int menuCursor;
    /**
     * Level table filled by loadLevelData; every access goes through that call.
     */
    public static byte[][] levelData;
    public static int loadStep;
    public static final byte[] KEY_MAP;
    public static String playerName;
    public static int[][] trophies;
    public static byte comboLevel;
    public static boolean[] unlocked;
    public static int fallOffset;
    public static boolean falling;
    public static int menuTop;
    public static int textOffset;
    public static int scrollTimer;
    /**
     * Cache of the wrapped panel text; null forces drawScrollableList to re-wrap on its next call.
     */
    public static String[] wrappedLines;
    /**
     * Index of the first wrapped line shown; drawScrollableList only lowers it, to
     * lastVisibleIndex, never raises it.
     */
    public static int scrollRow;
    /**
     * Frame counter for the intro screen; startLevel sets it to -7 so nothing is drawn for seven
     * frames, and at 14 the screen starts waiting for input.
     */
    public static int introTimer;
    /**
     * 0 means waiting to begin, 1 to 15 are steps of the trophy's glide to its resting place, and
     * above 15 the glide is finished.
     */
    public static int introStep;
    /**
     * Trophy record for the intro screen, or null when none was granted; element 1 is used as the
     * icon and animation id.
     */
    public static int[] newTrophy;
    public static int trophyX;
    public static int trophyY;
    /**
     * Carousel position, always kept in 0..43 by the wrap-around in moveSelectionNext and
     * moveSelectionPrev.
     */
    public static int trophyIndex;
    /**
     * Slide frames left in the carousel; 6 starts a slide, the new entry loads when it reads 3,
     * and 0 means idle.
     */
    public static int slideFrames;
    /**
     * -1 when stepping forward, 1 when stepping back; multiplies the slide offsets in
     * updateLevelSelect.
     */
    public static int slideDirection;
    public static int slideX;
    public static String trophyDescription;
    public static String[] trophyDescriptionLines;
    public static boolean trophyEarned;
    public static String trophyCounter;
    public static String trophyTitle;
    public static int gameMode;
    /**
     * Bit set written by setFlag; as a short, bits above 15 are dropped by the implicit narrowing
     * in the compound assignment.
     */
    public static short flags;
    public static boolean campaignMode;
    public static int lastFlag;
    public static int tutorialStep;
    public static int difficulty;
    public static boolean progressLoaded;
    public static boolean rowsRising;
    public static boolean showPreview;
    public static boolean fixedLayout;
    public static boolean timedMode;
    public static boolean bonusActive;
    public static boolean clearGoal;
    public static int comboCount;
    public static boolean scoringEnabled;
    public static int chainCount;
    public static int startTarget;
    public static int startRowTarget;
    public static int target;
    public static int rowTarget;
    public static int blockerCount;
    public static boolean easierRetry;
    public static boolean retryPending;
    public static boolean survivalRules;
    public static int shakeTimer;
    public static int spawnDelay;
    public static int countdown;
    public static int moveCount;
    public static int cursorX;
    public static int cursorY;
    public static boolean gameOver;
    public static int goalCount;
    public static int goalProgress;
    public static int bombCount;
    public static int bombLevel;
    public static int[] colorChances;
    /**
     * Kept within 0 and puzzlesUnlocked - 1 by setColumn; mode 3 loads its layout from it.
     */
    public static int puzzleIndex;
    public static int scoreBonus;
    /**
     * Count of reachable puzzles, at least 1 after resetFlags; setColumn raises it and saves slot
     * 6.
     */
    public static int puzzlesUnlocked;
    public static boolean spawnEnabled;
    public static boolean freeMode;
    public static int speedLevel;
    public static boolean levelUp;
    public static int energy;
    public static int linesCleared;
    public static int dropSpeed;
    public static boolean speedChanged;
    public static int bonusTimer;
    public static int garbageInterval;
    public static int garbageTimer;
    public static int garbageCount;
    public static int garbageRows;
    public static int totalCleared;
    public static int statBlocks;
    public static int statChains;
    public static int statCombos;
    public static int statBombs;
    public static int fillPercent;
    public static int timeLeft;
    public static int targetCount;
    public static int targetColor;
    public static int scoreGoal;
    public static int score;
    public static int pauseCounter;
    public static int displayedScore;
    public static int[] bestScores;
    public static int[] bestTimes;
    public static boolean itemsEnabled;
    public static int itemTimer;
    public static int itemType;
    public static int itemCount;
    public static boolean itemActive;
    public static boolean showTimer;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static boolean messageVisible;
    public static int popupX;
    public static int popupY;
    public static int popupValue;
    public static int popupTimer;
    public static String popupText;
    public static int world;
    public static int stage;
    public static boolean finalStage;
    /**
     * Null unless a non-campaign stage 7 (or puzzle 9 in mode 3) builds one with buildPattern.
     */
    public static int[] stagePattern;
    public static boolean lastStage;
    public static int tileSet;
    /**
     * -1 after each new round; loadLevelTiles runs only if setupLevelParams leaves it at 0 or more
     * in campaign mode.
     */
    public static int tileLevel;
    public static int clearedBlocks;
    public static int clearedChains;
    public static int clearedBombs;
    public static int clearedItems;
    public static int retryCount;
    public static int maxChain;
    public static int maxCombo;
    public static int[] colorCleared;
    public static int colorsDone;
    public static int perfectCount;
    public static int colorCount;
    public static int previewSeed;
    public static int hintIndex;
    public static String hintText;
    public static int tipIndex;
    public static String tipText;
    public static boolean freePlay;
    public static int warningTimer;
    public static boolean firstDrop;
    /**
     * Cycling index into TableData.shortFrames, advanced with modulo by playSound.
     */
    public static int parseCount;
    /**
     * Cycling index into TableData.endFrames, advanced with modulo by playSound.
     */
    public static int parseLimit;
    public static BitmapFont trophyIcon;

    /**
     * Draws text id 65562 + baseId + textOffset, wrapped to wrapWidth, either as a plain paragraph
     * or, when it is too tall, as a window of rows with markers above and below. It fits height /
     * (lineHeight + spacing) rows and reserves two of them for the markers. For example, height
     * 120 with line height 12 and spacing 3 gives 8 rows, so 6 text rows. With 10 wrapped lines,
     * scrollRow is clamped to 10 - 6 = 4.
     */
    private static void drawScrollableList(Graphics graphics, int baseId, int wrapWidth, int top, int style, int textX, int height) {
        TextRenderer.setFont(0);
        // Wrapping happens once per text; callers reset wrappedLines to null when the text
        // changes.
        if (wrappedLines == null) {
            wrappedLines = TextRenderer.wrap(TextRenderer.getString(65562 + baseId + textOffset), wrapWidth);
        }

        int visibleRows = height / (TextRenderer.lineHeight() + TextRenderer.lineSpacing());
        // The largest scrollRow that still fills every text row; callers move scrollRow, and this
        // clamp keeps it from running past the end.
        int lastVisibleIndex = wrappedLines.length - (visibleRows - 2);
        scrollRow = Math.min(scrollRow, lastVisibleIndex);

        if (wrappedLines.length > visibleRows) {
            // The marker sits half a line below top; the text starts half a row lower still, since
            // the shift applies to the whole sum.
            int upY = top + (TextRenderer.lineHeight() >> 1);
            // Element 10 appears only when rows above are hidden.
            if (scrollRow > 0 && scrollRow <= lastVisibleIndex) {
                ImageBank.fontD.drawLine(graphics, 10, 88, upY, 0);
            }

            int y = upY + (TextRenderer.lineSpacing() + TextRenderer.lineHeight() >> 1);
            // Stops early if fewer lines remain than rows, so the last page is never indexed past
            // the array.
            for (int row = 0; row < visibleRows - 2 && scrollRow + row < wrappedLines.length; row++) {
                TextRenderer.drawText(graphics, wrappedLines[scrollRow + row], textX, y, style);
                y += TextRenderer.lineHeight() + TextRenderer.lineSpacing();
            }

            int downY = y + (TextRenderer.lineSpacing() + TextRenderer.lineHeight() >> 1);
            // Element 11 appears only while more lines lie below the window.
            if (scrollRow >= 0 && scrollRow < lastVisibleIndex) {
                ImageBank.fontD.drawLine(graphics, 11, 88, downY, 0);
            }
        } else {
            TextRenderer.drawLines(graphics, wrappedLines, textX, top, style);
        }
    }

    /**
     * Releases previous resources before loading, so only one screen's assets are held at a time.
     * If isStatReady accepts the current world, the record from findSpecialTrophy is kept. Its
     * icon is loaded, startTask is given the record, and save slot 4 is written so the grant
     * persists.
     */
    private static void startLevel() {
        releaseResources();
        ImageBank.loadZ();
        ImageBank.loadMenu();
        introTimer = -7;
        introStep = 0;
        newTrophy = null;
        if (isStatReady(world)) {
            newTrophy = findSpecialTrophy(world);
            ImageBank.loadIndexed(newTrophy[1], 1);
            startTask(newTrophy);
            saveSlot(4);
        }
    }

    /**
     * Runs once per frame. While introTimer is negative, only the timer advances. At 0, introStep
     * becomes 1 and the trophy animation starts, or it jumps to 15 when there is no trophy. Each
     * later frame without an active animation moves the icon one step of a straight line from (68,
     * 92) to (20, 165). The integer math truncates, so step 1 gives x 68 - 3 = 65 and y 92 + 4 =
     * 96. After step 15 the timer resumes counting up to 14.
     */
    private static void updateLoading() {
        int next;
        if (introTimer >= 0 && introStep == 0) {
            if (newTrophy != null) {
                Confetti.startAnimation(newTrophy[1], 0, 4);
                next = introStep + 1;
            } else {
                next = 15;
            }
            introStep = next;
        }
        if (introTimer >= 0 && introStep <= 15) {
            if (!Confetti.isActive()) {
                trophyX = 68 + introStep * -48 / 15;
                trophyY = 92 + introStep * 73 / 15;
                introStep++;
            } else {
                trophyX = 68;
                trophyY = 92;
            }
        } else {
            introTimer++;
        }
        // Input is ignored until the timer has run 14 frames past the glide, so the screen cannot
        // be skipped at once.
        if (introTimer >= 14 && hasFlag(132096)) {
            setScreen(13);
            // References are dropped before returning; skipping drawLoading on this frame matters
            // because it would dereference the now-null background.
            ImageBank.fontZ = null;
            newTrophy = null;
            ImageBank.fontR = null;
            return;
        }
        drawLoading(screenGraphics);
    }

    /**
     * Draws the intro frame from the state updateLoading leaves. The headline is string 131096 +
     * world with %1 replaced by playerName, wrapped to 168 pixels. A score line is drawn below it.
     * The trophy shows either as the running animation or as the icon at its glide position. Once
     * the glide ends, string 136 goes beside the icon in the space left of x 176. With the final x
     * of 20, that text starts at 50 and is 118 pixels wide.
     */
    private static void drawLoading(Graphics graphics) {
        fillBackground(graphics, 0);
        ImageBank.fontZ.drawLine(graphics, 0, 88, 110, 0);
        // During the seven-frame delay only the background is painted.
        if (introTimer >= 0) {
            TextRenderer.setFontStyle(1);
            TextRenderer.setFont(0);
            TextRenderer.drawTextAligned(graphics, TextRenderer.replaceFirst(TextRenderer.getString(131096 + world), "%1", playerName), 88, 55, 168, 17);
            TextRenderer.drawText(graphics, new StringBuffer().append(TextRenderer.getString(37)).append(": ").append(score).toString(), 5, 148, 20);
            if (newTrophy != null) {
                if (Confetti.isActive()) {
                    Confetti.render(graphics);
                } else {
                    ImageBank.fontR.drawLine(graphics, 0, trophyX, trophyY + 7, 0);
                    if (introStep > 15) {
                        TextRenderer.drawTextAligned(graphics, TextRenderer.replaceFirst(TextRenderer.getString(136), "%1", playerName), trophyX + 30, trophyY, 176 - trophyX - 38, 20);
                    }
                }
            }
            if (introTimer >= 14) {
                drawBlinkingLabel(false);
            }
        }
    }

    /**
     * Loads text pack 4, which leaveScreen unloads, and starts the carousel centred at x 88 on the
     * current trophyIndex.
     */
    private static void initLevelSelect() {
        TextRenderer.loadStrings(270336001, 4);
        slideFrames = 0;
        slideDirection = 0;
        slideX = 88;
        loadSelectedLevel();
    }

    /**
     * Pairs with initLevelSelect; the icon reference is dropped so the loaded image can be freed.
     */
    private static void leaveScreen() {
        ImageBank.fontR = null;
        TextRenderer.clearStrings(4);
    }

    /**
     * Each frame either plays a slide or polls for input; input is ignored mid-slide. Going
     * forward (direction -1), frames 6→5→4 move the old icon from 88 to 44 to 0. At 3 it jumps to
     * 176 and is hidden. The next frame loads the new entry, and 2→1→0 bring it in at 147, 118 and
     * 89. Going back mirrors this, entering from 0. The exit check runs after drawing and is
     * honoured even mid-slide.
     */
    private static void updateLevelSelect() {
        int base;
        int step;
        int offset;
        if (slideFrames != 0) {
            // The next entry is loaded halfway through the slide
            if (slideFrames == 3) {
                loadSelectedLevel();
            }
            slideFrames--;
            if (slideFrames > 3) {
                // First half: the old icon moves 44 pixels per frame from the centre toward the
                // edge it leaves by.
                offset = 44 * (6 - slideFrames);
                slideX = 88 + slideDirection * offset;
            } else {
                // Second half: the new icon enters from the opposite edge at 29 pixels per frame.
                base = slideDirection == 1 ? 0 : 176;
                step = 29 * (3 - slideFrames);
                slideX = base + slideDirection * step;
            }
        } else {
            slideX = 88;
            if (hasFlag(2064)) {
                moveSelectionNext();
            } else if (hasFlag(520)) {
                moveSelectionPrev();
            }
        }
        drawLevelSelect(screenGraphics);
        if (hasFlag(524288)) {
            setScreen(5);
            MenuNavigator.restoreIndex = 2;
            // Music is resumed where it stopped; track 1 starts only when resume reports failure.
            if (!MusicPlayer.resume()) {
                MusicPlayer.playTrack(1, false);
            }
        }
    }

    /**
     * Wraps 43 to 0 so the carousel loops over all 44 entries, then starts a six-frame slide that
     * moves icons to the left.
     */
    private static void moveSelectionNext() {
        int index = trophyIndex;
        if (++index >= 44) {
            index = 0;
        }
        slideFrames = 6;
        slideDirection = -1;
        trophyIndex = index;
    }

    /**
     * Wraps 0 to 43 and starts a six-frame slide that moves icons to the right.
     */
    private static void moveSelectionPrev() {
        int index = trophyIndex;
        if (--index < 0) {
            index = 43;
        }
        slideFrames = 6;
        slideDirection = 1;
        trophyIndex = index;
    }

    /**
     * Title and description are drawn only while the carousel is still, so stale text never shows
     * during a slide. The description is wrapped to 167 pixels on first draw and cached until
     * loadSelectedLevel clears it. The icon page is 0 when isTaskStarted held for the entry and 1
     * otherwise. The icon is skipped on the frame it sits at the edge before the new one loads.
     */
    private static void drawLevelSelect(Graphics graphics) {
        drawBackground(graphics);
        drawScreen(graphics);
        drawMenuItem(graphics, 54);
        TextRenderer.setFontStyle(0);
        TextRenderer.setFont(0);
        if (slideFrames == 0) {
            if (trophyTitle != null) {
                TextRenderer.setFont(1);
                TextRenderer.drawText(graphics, trophyTitle, 88, 80, 3);
            }
            TextRenderer.setFont(0);
            if (trophyDescriptionLines == null) {
                trophyDescriptionLines = TextRenderer.wrap(trophyDescription, 167);
            }
            TextRenderer.drawLines(graphics, trophyDescriptionLines, 88, 140, 17);
        }
        TextRenderer.drawText(graphics, trophyCounter, 88, 213, 3);
        // Elements 4 and 5 flank the counter text at 88, 30 pixels to each side.
        ImageBank.fontD.drawLine(graphics, 4, 58, 213, 0);
        ImageBank.fontD.drawLine(graphics, 5, 118, 213, 0);
        BitmapFont font;
        int state;
        if (trophyEarned) {
            font = ImageBank.fontR;
            state = 0;
        } else {
            font = ImageBank.fontR;
            state = 1;
        }
        font.setPage(state);
        if (slideFrames != 3) {
            ImageBank.fontR.drawLine(graphics, 0, slideX, 110, 0);
        }
        ScreenPainter.drawBarIcons(graphics, -1, 1, -1, -1);
    }

    /**
     * Loads everything for trophies[trophyIndex]: element 1 picks the icon, and element 0 picks
     * title string 131080 + info[0], or string 138 when it is -1. It clears the wrapped
     * description so the next draw re-wraps it. The counter is 1-based, so index 0 reads "1/44".
     */
    private static void loadSelectedLevel() {
        int[] info;
        ImageBank.loadIndexed((info = trophies[trophyIndex])[1], -1);
        trophyDescription = statLabel(info);
        trophyDescriptionLines = null;
        trophyEarned = isTaskStarted(info);
        trophyCounter = new StringBuffer().append("").append(trophyIndex + 1).append("/").append(44).toString();
        trophyTitle = TextRenderer.getString(info[0] != -1 ? 131080 + info[0] : 138);
    }

    private static void resetState() {
        resetFlags();
    }

    public static void resetCounter() {
        pauseCounter = 0;
    }

    /**
     * currentLevel later combines these as world * 8 + stage.
     */
    public static void setLevel(int level, int bonus) {
        world = level;
        stage = bonus;
    }

    /**
     * Leaves flags with bits 0, 2 and 3 set (value 13) and lastFlag at 2, the last bit set.
     * bestTimes and bestScores must already hold at least three entries.
     */
    public static void resetFlags() {
        progressLoaded = false;
        flags = 0;
        puzzlesUnlocked = 1;
        setFlag(0);
        setFlag(3);
        setFlag(2);
        for (int i = 0; i < 3; i++) {
            bestTimes[i] = 0;
            bestScores[i] = 0;
        }
    }

    /**
     * Sets one bit and records it in lastFlag; setting a bit already set still updates lastFlag.
     */
    private static void setFlag(int flag) {
        flags |= 1 << flag;
        lastFlag = flag;
    }

    /**
     * Prepares a round. With newRound false it is a restart: scores and round statistics are kept,
     * the board is reset without its second option, and rise speed is restored from the current
     * speedLevel. With newRound true every counter is cleared and setupLevelParams derives the
     * stage rules. resetAll additionally clears the retry state and counts only together with
     * newRound. The mode switch then layers per-mode rules on top.
     */
    private static void setupSession(boolean resetAll, boolean newRound) {
        int randA;
        int randB;
        if (newRound) {
            finalStage = (stage == 7) && campaignMode;
            stagePattern = null;
            lastStage = currentLevel() == 63 && campaignMode;
            tileLevel = -1;
            tileSet = 0;
            if (resetAll) {
                retryCount = 0;
                easierRetry = false;
                retryPending = false;
            }
            score = 0;
            displayedScore = 0;
            clearedBlocks = 0;
            clearedChains = 0;
            clearedBombs = 0;
            clearedItems = 0;
            maxChain = 0;
            maxCombo = 0;
            perfectCount = 0;
            colorCleared = new int[MAX_COLORS];
            colorsDone = 0;
            lastFlag = -1;
            MenuNavigator.choiceSlot = -1;
        }
        if (newRound) {
            // Allocated before setupLevelParams, which writes entries 1 to 4; reversing the order
            // would lose those chances.
            colorChances = new int[8];
            goalCount = 0;
            bombCount = 0;
            bombLevel = 0;
            goalProgress = 0;
            target = 0;
            rowTarget = 0;
            blockerCount = 0;
            timeLeft = 0;
            targetCount = -1;
            targetColor = -1;
            scoreGoal = -1;
            garbageInterval = 0;
            linesCleared = 0;
            totalCleared = 0;
            garbageTimer = 0;
            garbageCount = 0;
            garbageRows = 0;
            speedLevel = 1;
            moveCount = 0;
            levelUp = false;
            speedChanged = false;
            statBlocks = 0;
            statChains = 0;
            statCombos = 0;
            statBombs = 0;
            previewSeed = 0;
            freePlay = false;
            showTimer = true;
            popupX = 0;
            popupY = 0;
            popupValue = 0;
            popupTimer = 0;
            popupText = null;
            messageX = 0;
            messageY = 0;
            messageVisible = false;
            messageTimer = 0;
            hintIndex = -1;
            hintText = null;
            tipIndex = -1;
            tipText = null;
            itemsEnabled = true;
            itemTimer = 0;
            itemActive = false;
            itemType = 0;
            itemCount = 0;
            comboLevel = 0;
            fallOffset = 0;
            falling = false;
            endFall();
            firstDrop = true;
            warningTimer = 0;
            previewCount = 3;
            fillPercent = 50;
        }
        energy = 100;
        scoreBonus = 0;
        fixedLayout = false;
        timedMode = false;
        bonusActive = false;
        clearGoal = false;
        comboCount = 0;
        survivalRules = false;
        shakeTimer = 0;
        spawnDelay = 30;
        bonusTimer = 0;
        cursorX = 0;
        cursorY = 0;
        gameOver = false;
        scoringEnabled = true;
        chainCount = 0;
        dropEnabled = true;
        PipeBoard.snapToGrid = false;
        if (newRound) {
            // setupLevelParams runs after this board reset, so layouts it or the mode switch load
            // are not wiped.
            PipeBoard.reset(true, true);
            setupLevelParams();
            if (campaignMode && stage == 0 && retryCount == 0) {
                // Runs only on the first attempt at a world's first campaign stage; retries keep
                // what clearStat would clear.
                clearStat(world);
            }
            // Snapshots the targets setupLevelParams produced.
            startTarget = target;
            startRowTarget = rowTarget;
        } else {
            PipeBoard.reset(true, false);
        }
        spawnEnabled = true;
        freeMode = false;
        showPreview = true;
        countdown = 3;
        rowsRising = false;
        // On an easier retry the color count drops by one, never below 3, and parameters are
        // recomputed with retryPending set. In campaign mode that second pass applies its own
        // reduction and clears retryPending.
        if (newRound && easierRetry) {
            colorCount = Math.max(colorCount - 1, 3);
            retryPending = true;
            setupLevelParams();
        }
        switch (gameMode) {
            case 0:
                PipeBoard.direction = 2;
                if (newRound && !campaignMode) {
                    loadLevelData(0, currentLevel() % 16);
                }
                if ((stage == 7) && !campaignMode) {
                    stagePattern = buildPattern(3);
                    break;
                }
                break;
            case 1:
                rowsRising = true;
                if (newRound) {
                    PipeBoard.fillEdge(speedLevel, 4);
                }
                if ((stage == 7) && !campaignMode) {
                    stagePattern = buildPattern(5);
                    break;
                }
                break;
            case 2:
                fixedLayout = true;
                PipeBoard.direction = 2;
                if (newRound && !campaignMode) {
                    loadCampaignLevel(currentLevel() % 9);
                }
                if ((stage == 7) && !campaignMode) {
                    stagePattern = buildPattern(4);
                    break;
                }
                break;
            case 3:
                fixedLayout = true;
                fillPercent = 0;
                itemsEnabled = false;
                showTimer = false;
                spawnEnabled = false;
                showPreview = false;
                PipeBoard.direction = 2;
                if (newRound) {
                    loadLevelLayout(puzzleIndex);
                }
                previewCount = 2;
                if ((puzzleIndex == 9) && !campaignMode) {
                    stagePattern = buildPattern(6);
                    break;
                }
                break;
            case 4:
                itemsEnabled = false;
                spawnEnabled = false;
                // timeLeft is -1 for the first group of mode 4 stages, so no timer shows there; on
                // a restart it keeps its current value.
                if (timeLeft <= 0) {
                    showTimer = false;
                }
                showPreview = false;
                timedMode = true;
                bonusActive = false;
                clearGoal = true;
                PipeBoard.snapToGrid = true;
                PipeBoard.rowsShifting = true;
                PipeBoard.columnsShifting = true;
                cycleCells();
                PipeBoard.setAllMarks(2);
                // Place the blockers on random free cells
                while (blockerCount > 0) {
                    // Cells are stored ten per row, so row randA and column randB give index randB
                    // + randA * 10, for example row 3 column 4 is cell 34. An occupied pick (byte
                    // 5 non-zero) is simply redrawn; the loop ends only when every blocker is
                    // placed.
                    randA = randomRange(1, 13);
                    randB = randomRange(1, 8);
                    byte[] c;
                    if ((c = PipeBoard.cells[randB + randA * 10])[5] == 0) {
                        setCell(c, 7);
                        blockerCount--;
                    }
                }
                break;
            case 5:
                itemsEnabled = false;
                freeMode = true;
                freePlay = true;
                break;
            case 6:
                survivalRules = true;
                dropEnabled = false;
                scoringEnabled = false;
                PipeBoard.rowsShifting = true;
                break;
            case 7:
                break;
            case 8:
                showTimer = false;
                break;
        }
        if (campaignMode && tileLevel >= 0) {
            loadLevelTiles(tileSet, tileLevel, gameMode == 2);
        }
        if (newRound) {
            // A tutorial overrides the loaded level with data 0, 0, stops spawning and hides the
            // cursor.
            if (tutorialStep != -1) {
                loadLevelData(0, 0);
                bonusTimer = 0;
                spawnEnabled = false;
                BoardController.snapEnabled = false;
            }
            // Campaign score goals apply to every mode except 3, 4, 7 and 8, and not to the final
            // stage. The goal is 2000 + 500 per world, moved by 500 for difficulty 0 or 2. World 3
            // on difficulty 2 gives 2000 + 1500 + 500 = 4000, and timeLeft is zeroed.
            if (campaignMode && !finalStage && (gameMode != 3) && (gameMode != 7) && (gameMode != 8)) {
                if (gameMode != 4) {
                    scoreGoal = 2000 + world * 500;
                    timeLeft = 0;
                    if (scoreGoal != -1) {
                        switch (difficulty) {
                            case 0:
                                scoreGoal -= 500;
                                break;
                            case 2:
                                scoreGoal += 500;
                                break;
                        }
                    } else {
                        return;
                    }
                }
            }
        } else {
            PipeBoard.setAllMarks(PipeBoard.riseSpeeds[speedLevel]);
            return;
        }
    }

    /**
     * Eight stages per world, so world 2 stage 5 is level 21; used for music choice, stage data
     * and the last-level check.
     */
    private static int currentLevel() {
        return (world << 3) + stage;
    }

    /**
     * Fills stage parameters in the shared fields. A tutorial forces fixed settings and gameMode
     * 0. Campaign rounds delegate to runLevelScript. Otherwise values come from stage, difficulty
     * and gameMode. For example, mode 0, difficulty 1, stage 21 gives column 5, colorCount 5 (if
     * MAX_COLORS allows), dropSpeed 3, goalCount 5 and rowTarget 10. It also gives garbageInterval
     * 30, bombCount 2, bombLevel 1 and scoreGoal 4100.
     */
    private static void setupLevelParams() {
        int column;
        int group;
        int smallCount;
        int largeCount;
        int rowLimit;
        int rowLimitAlt;
        int spawnBase;
        int bonusBase;
        int timeLimit;
        if (tutorialStep != -1) {
            itemsEnabled = false;
            showPreview = false;
            dropSpeed = 8;
            colorCount = 3;
            previewSeed = 21;
            gameMode = 0;
            return;
        }
        if (!campaignMode) {
            // Stage parameters are derived from the stage number and the difficulty
            column = stage % 8;
            group = stage >> 3;
            switch (gameMode) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                    // Modes 2 and 5 get a slower drop by one and 10 more on the garbage base; mode
                    // 6 gets 10 less.
                    int boost = (gameMode == 5 || gameMode == 2) ? 1 : 0;
                    switch (difficulty) {
                        case 0:
                            smallCount = 8;
                            largeCount = 3;
                            rowLimit = 15;
                            rowLimitAlt = 10;
                            spawnBase = 30;
                            bonusBase = 1500;
                            break;
                        case 1:
                            smallCount = 10;
                            largeCount = 5;
                            rowLimit = 10;
                            rowLimitAlt = 5;
                            spawnBase = 20;
                            bonusBase = 2000;
                            break;
                        default:
                            smallCount = 15;
                            largeCount = 10;
                            rowLimit = 8;
                            rowLimitAlt = 3;
                            spawnBase = 10;
                            bonusBase = 2500;
                            break;
                    }
                    int bonusValue = bonusBase;
                    if (gameMode == 6) {
                        spawnBase -= 10;
                    }
                    if (boost != 0) {
                        spawnBase += 10;
                    }
                    colorCount = Math.min(3 + (stage >> 3), MAX_COLORS);
                    dropSpeed = 5 - (column >> 1);
                    if (boost != 0) {
                        dropSpeed++;
                    }
                    dropSpeed = Math.max(dropSpeed, 1);
                    // The first four stages of each group of eight use the larger goal count; only
                    // the last four also get a row target.
                    goalCount = ((stage % 8) < 4) ? smallCount : largeCount;
                    if ((stage % 8) >= 4) {
                        rowTarget = ((stage % 4) < 2) ? rowLimit : rowLimitAlt;
                    }
                    // Garbage starts at stage 16, and its interval grows by 10 every four stages
                    // from there.
                    if (stage >= 16) {
                        garbageInterval = (((stage - 16) >> 2) * 10) + spawnBase;
                    }
                    if (((gameMode == 0) || (gameMode == 1) || (gameMode == 7) || (gameMode == 8)) && (stage >= 16)) {
                        bombCount = 3 - difficulty;
                        bombLevel = ((stage % 8) < 4) ? 2 : 1;
                    }
                    scoreGoal = bonusValue + (stage * 100);
                    // Chance 1 is switched on only from four colors upward; chances 2 to 4 are
                    // always set.
                    colorChances[1] = (colorCount >= 4) ? 100 : 0;
                    colorChances[4] = colorChances[3] = colorChances[2] = 100;
                    return;
                case 3:
                default:
                    colorCount = Math.min(MAX_COLORS, 3 + (stage >> 2));
                    // Puzzle stages add a color every four stages, and drop speed cycles 6, 5, 4,
                    // 3 within each four, never below 1.
                    dropSpeed = Math.max(1, 6 - (stage % 4));
                    return;
                case 4:
                    // Each group of eight stages adds a color and shortens the limit: none, then
                    // 840, 630, then 420 for all later groups.
                    colorCount = Math.min(MAX_COLORS, 3 + group);
                    switch (group) {
                        case 0:
                            timeLimit = -1;
                            break;
                        case 1:
                            timeLimit = 840;
                            break;
                        case 2:
                            timeLimit = 630;
                            break;
                        default:
                            timeLimit = 420;
                            break;
                    }
                    timeLeft = timeLimit;
                    targetColor = -1;
                    blockerCount = 0;
                    if (stage < 32) {
                        // Below stage 32 the target grows by 4 per stage within each four. From
                        // column 4 a target color and 3 blockers are added, and from column 6
                        // there are 8. On difficulty 2, stage 14 gives 6 + 8 + 4 = 18 targets and
                        // 8 + 7 = 15 blockers.
                        targetCount = 6 + ((stage % 4) << 2) + (2 * difficulty);
                        if (column >= 4) {
                            blockerCount = 3;
                            targetColor = randomRange(0, colorCount);
                        }
                        if (column >= 6) {
                            blockerCount = 8;
                        }
                    } else {
                        targetCount = 22 + ((stage - 32) << 2) + (2 * difficulty);
                        targetColor = randomRange(0, colorCount);
                        blockerCount = 8;
                    }
                    // Extra blockers (2 on difficulty 1, 7 on difficulty 2) are added only when
                    // the stage already has some.
                    if ((difficulty == 1) && (blockerCount > 0)) {
                        blockerCount += 2;
                        return;
                    } else if ((difficulty != 2) || (blockerCount <= 0)) {
                        return;
                    } else {
                        blockerCount += 7;
                        return;
                    }
                case 7:
                    dropSpeed = 4 - difficulty;
                    colorCount = 3 + difficulty;
                    timeLeft = 1260;
                    colorChances[4] = colorChances[3] = colorChances[2] = colorChances[1] = 100;
                    return;
                case 8:
                    colorCount = 3;
                    dropSpeed = 6;
                    colorChances[4] = colorChances[3] = colorChances[2] = colorChances[1] = 100;
                    return;
            }
        } else {
            runLevelScript(world, stage);
            // The retry reduction is applied after the script so it overrides the script's count.
            // A mode 4 target color is redrawn from the reduced count.
            if (retryPending) {
                colorCount = Math.max(colorCount - 1, 3);
                if (gameMode == 4) {
                    targetColor = randomRange(0, colorCount);
                }
                retryPending = false;
            }
        }
    }

    /**
     * Picks and starts a looping track. The final stage always uses track 12. Campaign rounds
     * rotate through one of two tables, with an index that persists between calls. Other rounds
     * use frameIndices: modes 7 and 8 use their own mode number as index, while other modes take
     * currentLevel() modulo the table length minus 2. That keeps the level-based pick out of the
     * last two entries.
     */
    public static void playSound() {
        int soundId;
        if (finalStage) {
            soundId = 12;
        } else {
            if (campaignMode) {
                if ((gameMode != 3) && (gameMode != 5) && (gameMode != 4)) {
                    MusicPlayer.playTrack(TableData.shortFrames[parseCount], true);
                    parseCount = (parseCount + 1) % TableData.shortFrames.length;
                    return;
                } else {
                    MusicPlayer.playTrack(TableData.endFrames[parseLimit], true);
                    parseLimit = (parseLimit + 1) % TableData.endFrames.length;
                    return;
                }
            }
            int[] table;
            int index;
            if ((gameMode == 7) || (gameMode == 8)) {
                table = TableData.frameIndices;
                index = gameMode;
            } else {
                table = TableData.frameIndices;
                index = currentLevel() % (TableData.frameIndices.length - 2);
            }
            soundId = table[index];
        }
        MusicPlayer.playTrack(soundId, true);
    }

    /**
     * Selects a puzzle, clamped to 0..32. With grow, a choice beyond the unlocked range extends
     * puzzlesUnlocked and saves slot 6. Without grow, it is clamped to the highest unlocked one.
     * For example, with 5 unlocked, column 9 gives index 4, or with grow it unlocks 10 and selects
     * 9.
     */
    public static void setColumn(int column, boolean grow) {
        int clamped = Math.max(0, Math.min(32, column));
        if (grow) {
            if (clamped >= puzzlesUnlocked) {
                puzzlesUnlocked = clamped + 1;
                saveSlot(6);
            }
        } else {
            clamped = Math.min(puzzlesUnlocked - 1, clamped);
        }
        puzzleIndex = clamped;
    }
}
