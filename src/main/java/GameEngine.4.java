/*
 * Holds the game's state in static fields and drives several features from it: a scripted step
 * sequence, a queue of text messages, per-entry flags, tracked statistics and a countdown bolt
 * effect drawn on the canvas. Messages go into the parallel arrays levelNames and idQueue through
 * the push methods. updateTick pops the oldest message each tick and then either advances the step
 * script in updateScript or checks the one-time announcements. Statistics live in columnHeights:
 * advanceStat adds to them, isStatReady tests them against thresholds, and each reset or clear is
 * followed by saveSlot(5). The bolt effect counts bombCount down from 35, and both updateZoom and
 * the paint methods read that shared counter, so the order of calls within a frame matters.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Almost every member is static, so the helpers below share state without an instance and can be
 * called from anywhere in the class.
 */
public final class GameEngine extends Canvas implements Runnable, CommandListener {
    public static boolean enabled = true;
    public static final int[] stageIndices = {0, 0, 6, 7, 8, 9, 10, 11};
    public static final int[] cellXOffsets;
    public static final int[] itemTypes;
    public static final int[] cellYOffsets;
    public static boolean paused;
    public static long startTime;
    public static long lastFrameTime;
    public static int screenWidth;
    public static int screenHeight;
    public static byte gameMode;
    public static String[] menuLabels;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameCounter;
    public static byte[][] levelData;
    public static int selectionX;
    public static int selectionY;
    public static int[][] tileGrid;
    public static InputStream resourceStream;
    public static int gameState;
    public static boolean quietMode;
    public static String statusText;
    public static char[][] glyphRows;
    /**
     * Each row is an int entry. Column 3 holds a flag that the get, set and clear helpers copy as
     * a block, and statLabel reads columns 1 to 3.
     */
    public static int[][] cellMap;
    public static final int[] statLabelIds;
    /**
     * Eight counters indexed by statIdx, but slot 5 is shared by statIdx 5 and 7, and advanceStat
     * adds statIdx 6 into slot 3.
     */
    public static int[] columnHeights;
    public static byte dirByte;
    public static byte countdown;
    public static byte bonus;
    public static byte entityColumn;
    public static byte entityRow;
    public static int bonusTimer;
    public static int bonusCount;
    public static boolean active;
    public static int roundIndex;
    public static boolean[] doneFlags;
    public static int enemyCount;
    public static boolean dirty2;
    public static boolean entityFlag;
    public static boolean hasMenu;
    public static boolean bossActive;
    public static int bossHp;
    public static int bossPhase2;
    public static int bossTimer;
    public static int spawnDelay;
    public static int spawnCount;
    public static String lastText;
    public static int lastId;
    /**
     * levelNames and idQueue form a FIFO of texts with their ids, holding hintIndex items; the
     * push methods write at hintIndex without a bounds check, so both arrays must hold every
     * message queued before it is popped.
     */
    public static String[] levelNames;
    public static int[] idQueue;
    public static int hintIndex;
    /**
     * Bit mask of announcements already queued, one bit per message in queueAchievements, so each
     * one is shown once.
     */
    public static int animationTick;
    public static int animFrame2;
    public static int bombCount;
    public static boolean menuActive;
    public static int ammoCount;
    public static int keyCount;
    public static int optionSel;
    public static boolean optionOn;
    public static boolean blocked;
    public static int ambientMode;
    public static short bestLength;
    public static boolean endOfRound;
    public static int activeDialog;
    public static int actionPoints;
    public static int choiceIndex;
    public static int offsetZ;
    public static int delayTicks;
    public static boolean canAdvance;
    public static int cooldown2;
    public static int bonusScore2;
    public static int deathCount;
    public static int barWidth;
    public static boolean barAnimating;
    public static int barTarget;
    public static int bonusLevel;
    public static int resultTier;
    public static boolean demoFlag;
    public static int[] chapterData;
    public static int streakCount;
    public static int[] offsets;
    public static int bonusLimit;
    public static int cellSize;
    public static int offsetX;
    public static int offsetY;

    /**
     * Picks one of three labels: statLabelIds[entry[1]] when entry[3] is positive, the id one
     * below it when entry[2] is at least 2, otherwise text 78; if statLabelIds[entry[1]] is 50,
     * that gives 50, 49 or 78.
     */
    private static String statLabel(int[] entry) {
        return (entry[3] > 0) ? TextRenderer.getString(statLabelIds[entry[1]]) : ((entry[2] >= 2) ? TextRenderer.getString(statLabelIds[entry[1]] - 1) : TextRenderer.getString(78));
    }

    private static byte[] getEntryFlags() {
        // Column 3 is narrowed to byte, so values outside -128..127 wrap.
        byte[] flags = new byte[cellMap.length];
        for(int i = 0; i < flags.length; ++i) { flags[i] = (byte) cellMap[i][3]; }
        return flags;
    }

    // setEntryFlags
    private static void setEntryFlags(byte[] flags, int offset) {
        // Reads cellMap.length bytes from offset on, so flags must hold at least offset +
        // cellMap.length bytes.
        for(int i = 0; i < cellMap.length; ++i) { cellMap[i][3] = flags[offset++]; }
    }

    public static void clearEntries() {
        for(int i = 0; i < cellMap.length; ++i) { cellMap[i][3] = 0; }
    }

    // setAllEntries
    private static void setAllEntries() {
        for(int i = 0; i < cellMap.length; ++i) { cellMap[i][3] = 1; }
    }

    // indexOfEntry
    private static int indexOfEntry(int[] entry) {
        // Compares references, so only the very row object stored in cellMap is found; a copy with
        // equal content returns -1.
        for(int i = 0; i < cellMap.length; ++i) {
            if(cellMap[i] == entry) { return i; }
        }
        return -1;
    }

    private static boolean isLocked() { return false; }

    public static void resetStats() {
        // Replaces the counters with eight zeros rather than clearing them in place.
        columnHeights = new int[8];
        saveSlot(5);
    }

    private static void clearStat(int statIdx) {
        // Statistics 5 and 7 share slot 5; any statIdx not listed leaves the counters as they are.
        switch(statIdx) {
            case 5: 
            case 7: {
                columnHeights[5] = 0;
                break;
            }
            case 0: 
            case 4: {
                columnHeights[statIdx] = 0;
                break;
            }
        }

        // Saves even when no case matched.
        saveSlot(5);
    }

    private static void advanceStat(int statIdx) {
        switch(statIdx) {
            case 0: {
                // set while any enemy is not done yet
                int incomplete = 0;
                // Once any enemy is not done, incomplete stays 1 for the rest of the loop; with
                // enemyCount 0 the loop never runs and slot 0 keeps its value.
                for(int i = 0; i < enemyCount; ++i) {
                    incomplete = (incomplete == 0 && doneFlags[i]) ? 0 : 1;
                }
                if(incomplete != 0) {
                    columnHeights[0] = 1;
                }
                break;
            }
            case 1: {
                // A streak under 30 returns at once, so slot 1 becomes 1 only from 30 on.
                if(streakCount < 30) {
                    return;
                }

                columnHeights[statIdx] = 1;
                break;
            }
            case 2: {
                columnHeights[statIdx] += offsets[1];
                break;
            }
            case 3: {
                columnHeights[statIdx] += offsets[0];
                break;
            }
            case 6: {
                // Adds into slot 3, the same slot statIdx 3 uses.
                columnHeights[3] += offsets[2];
                break;
            }
            case 7: 
            case 5: {
                columnHeights[5] += bonusLimit;
                break;
            }
            case 4: {
                // Marks slot 4 only when cooldown2 is exactly 2.
                if(cooldown2 != 2) {
                    return;
                }

                columnHeights[statIdx] = 1;
                break;
            }
        }
    }

    /**
     * Returns true when the counter meets the case's threshold: 0 and 4 when zero, 1 when one, 2
     * and 3 at 300 or more, 6 at 200 or more, 5 at most 600000, 7 slot 5 at most 900000. Any other
     * index gives false.
     */
    private static boolean isStatReady(int statIdx) {
        switch(statIdx) {
            case 0: {
                if(columnHeights[statIdx] == 0) { return true; }

                break;
            }
            case 4: {
                if(columnHeights[statIdx] == 0) { return true; }

                break;
            }
            case 1: {
                if(columnHeights[statIdx] == 1) { return true; }

                break;
            }
            case 2: {
                if(columnHeights[statIdx] >= 300) { return true; }

                break;
            }
            case 3: {
                if(columnHeights[statIdx] >= 300) { return true; }

                break;
            }
            case 6: {
                if(columnHeights[statIdx] >= 200) { return true; }

                break;
            }
            case 5: {
                if(columnHeights[statIdx] <= 600000) { return true; }

                break;
            }
            case 7: {
                if(columnHeights[5] <= 900000) { return true; }

                break;
            }
        }

        return false;
    }

    private static String buildHint(boolean cleared) {
        String text;
        // A known row uses the two-slot template 117 or 118, with the item name in %1 and the
        // formatted time in %2.
        if(entityRow != -1) {
            text = TextRenderer.getString((cleared) ? 117 : 118);
            String key = "%1";
            String value = (entityRow == -1) ? "?" : TextRenderer.getString(itemTypes[cellYOffsets[entityRow]]);
            text = TextRenderer.replaceFirst(text, key, value);
            return TextRenderer.replaceFirst(text, "%2", formatTime(bonusCount, true, true, false));
        }

        // Texts 121 and 122 are used when not cleared and 119 and 120 when cleared; the lower id
        // of each pair is chosen when countdown is at most 1.
        int pluralId = 122;
        int singularId = 121;
        if(cleared) {
            pluralId = 120;
            singularId = 119;
        }

        text = TextRenderer.replaceFirst(TextRenderer.getString((countdown <= 1) ? singularId : pluralId), "%1", Integer.toString(countdown));

        // With no column, " %2" is removed together with its leading space. Otherwise a countdown
        // of 1 or less takes the name from cellXOffsets and a larger one from itemTypes, both
        // looked up through cellYOffsets; a countdown of 3, for example, uses itemTypes.
        text = (entityColumn == -1) ? TextRenderer.replaceFirst(text, " %2", "") : TextRenderer.replaceFirst(text, "%2", entityColumn == -1 ? "?" : ((countdown <= 1) ? TextRenderer.getString(cellXOffsets[cellYOffsets[entityColumn]]) : TextRenderer.getString(itemTypes[cellYOffsets[entityColumn]])));
        // %3 gets bonus and %4 the time, and only this path passes cleared through to formatTime.
        return TextRenderer.replaceFirst(TextRenderer.replaceFirst(text, "%3", Integer.toString(bonus)), "%4", formatTime(bonusCount, true, true, cleared));
    }

    // updateSelection
    private static void updateSelection(int selection) {
        // Ignored while the bonus timer runs, once the count is spent, or when no row is set.
        if(bonusTimer != 0 || bonusCount <= 0 || entityRow == -1) { return; }

        if(selection != entityRow) {
            beginFall();
            entityFlag = false;
        }
        else {
            entityFlag = true;
        }
    }

    // beginClear
    private static void beginClear() {
        bonusCount = 0;
        // dirByte is a 1-based index into doneFlags, so a dirByte of 0 would index -1.
        doneFlags[dirByte - 1] = true;
        active = true;
        // A null chapterData or a nonzero chapterData[2] shows a hint; otherwise the cutscene
        // numbered chapterData[1] plays.
        if(chapterData == null || chapterData[2] != 0) { showHintA(); }
        else { Confetti.startAnimation(chapterData[1], -1, ImageBank.fontIndex); }

        delayTicks = 0;
        chooseAutoMove();
    }

    // beginFall
    private static void beginFall() {
        bonusCount = 0;
        doneFlags[dirByte - 1] = false;
        active = false;
        dirty2 = true;
        showHintB();
    }

    // endFall
    private static void endFall() {
        // Returns the fall state to its idle values; -1 in entityColumn and entityRow means none,
        // which buildHint and updateSelection test for.
        countdown = 0;
        bonus = 0;
        entityColumn = -1;
        entityRow = -1;
        bonusTimer = 0;
        bonusCount = 0;
        active = false;
    }

    // resetMenuState
    private static void resetMenuState() {
        spawnCount = 0;
        bossPhase2 = 0;
        spawnDelay = 0;
        // bossHp is the tick delay updateScript waits out before running its first step.
        bossHp = 14;
        bossActive = false;
        hintIndex = 0;
        resetMessageState();
    }

    // updateTick
    private static void updateTick() {
        // Nothing advances while blocked, while input is pending or while a cutscene plays.
        if(blocked || hasPendingInput() || Confetti.isActive()) { return; }

        // popText stores the popped entry in lastText and lastId, which are then shown.
        if(getDelay() > 0) {
            popText();
            showMessage(lastText, lastId);
        }

        // While a dialog is active only the script runs, so announcements and music wait until it
        // ends.
        if(activeDialog != -1) {
            updateScript();
            return;
        }

        queueAchievements();
        if(endOfRound) {
            queueMusicCommand();
        }
    }

    // queueMessage
    private static void queueMessage(int id) {
        if(!hasMenu) { return; }

        pushText(TextRenderer.getString(id));
    }

    // queueMessageArg
    private static void queueMessageArg(int id, int argument) {
        if(!hasMenu) { return; }

        pushTextWithId(TextRenderer.getString(id), argument);
    }

    // queueIndexedMessage
    private static void queueIndexedMessage(int id) {
        // Picks one of six-id blocks by bonusLevel; with bonusLevel 2, id + 12 is queued.
        pushText(TextRenderer.getString(id + bonusLevel * 6));
    }

    // queueCommand
    private static void queueCommand(int commandId) {
        queueCommandArg(commandId, -1);
    }

    private static void queueCommandArg(int commandId, int argument) {
        // Keeps the last command id so updateScript can queue it again after a long idle spell.
        bossTimer = commandId;
        pushTextWithId(TextRenderer.getString(commandId), argument);
    }

    private static void queueAchievements() {
        if(blocked || quietMode) { return; }

        // Each check sets its bit before queueing, so the message is queued once even when the
        // condition holds on later ticks.
        if((animationTick & 1) == 0 && ambientMode == 3) {
            animationTick |= 1;
            queueMessage(196608);
        }

        if((animationTick & 2) == 0 && ambientMode == 2) {
            animationTick |= 2;
            queueMessage(196610);
        }

        if((animationTick & 4) == 0 && ambientMode == 5) {
            animationTick |= 4;
            queueMessage(196611);
        }

        if((animationTick & 8) == 0 && ambientMode == 4) {
            animationTick |= 8;
            queueMessage(196613);
        }

        if((animationTick & 16) == 0 && cellSize == 4) {
            animationTick |= 16;
            queueMessage(196614);
        }

        if((animationTick & 32) == 0 && cellSize == 5) {
            animationTick |= 32;
            queueMessage(196615);
        }

        if((animationTick & 64) == 0 && cellSize == 6) {
            animationTick |= 64;
            queueMessage(196616);
        }

        // These announcements pass the PipeBoard.columnCounts index they test as the message argument.
        if(PipeBoard.mode == 0) {
            if((animationTick & 128) == 0 && PipeBoard.columnCounts[4] != 0) {
                animationTick |= 128;
                queueMessageArg(196617, 4);
            }

            if((animationTick & 256) == 0 && PipeBoard.columnCounts[2] != 0) {
                animationTick |= 256;
                queueMessageArg(196618, 2);
            }

            if((animationTick & 512) == 0 && PipeBoard.columnCounts[3] != 0) {
                animationTick |= 512;
                queueMessageArg(196619, 3);
            }

            if((animationTick & 1024) == 0 && PipeBoard.columnCounts[1] != 0) {
                animationTick |= 1024;
                queueMessageArg(196620, 1);
            }

            if((animationTick & 2048) == 0 && PipeBoard.columnCounts[5] != 0) {
                animationTick |= 2048;
                queueMessageArg(196621, 5);
            }

            // Bit 4096 also waits until actionPoints has dropped to zero or below.
            if((animationTick & 4096) == 0 && PipeBoard.columnCounts[7] != 0 && actionPoints <= 0) {
                animationTick |= 4096;
                queueMessageArg(196622, 7);
            }
        }
    }

    // updateScript
    private static void updateScript() {
        if(blocked) { return; }

        // bossHp works as a wait counter: each tick decrements it and returns, so a step that sets
        // bossHp to 7 holds the script for seven ticks.
        if(bossHp > 0) {
            --bossHp;
            return;
        }

        // Kept so a step change can be detected below to reset the idle counter.
        int previousStep = spawnDelay;
        bonusScore2 = 100;
        switch(spawnDelay) {
            case 0: {
                BoardController.canMove = false;
                deathCount = 10000;
                queueCommand(5 << 16);
                queueCommand((5 << 16) | 1);
                bossHp = 35;
                PipeBoard.refreshEdges();
                ++spawnDelay;
                break;
            }

            case 1: {
                ++spawnDelay;
                break;
            }

            case 2: {
                queueCommand((5 << 16) | 2);
                BoardController.canMove = true;
                bossHp = 3;
                ++spawnDelay;
                break;
            }

            case 3: {
                // Refills the board only when it reports at least offsetZ matches, then moves on
                // regardless.
                if(PipeBoard.floodConnect(5, 13, true, false, false) >= offsetZ) {
                    PipeBoard.markRedraw();
                }
                ++spawnDelay;
                break;
            }

            case 4: {
                // Stays on this step until PipeBoard.busyCount becomes nonzero.
                if(PipeBoard.busyCount != 0) {
                    bossHp = 21;
                    ++spawnDelay;
                }
                break;
            }

            case 5: {
                queueCommand((5 << 16) | 3);
                bossHp = 7;
                ++spawnDelay;
                break;
            }

            case 6: {
                if(hasFlag(32)) { bossHp = 7; ++spawnDelay; }
                break;
            }

            case 7: {
                queueCommand((5 << 16) | 4);
                ++spawnDelay;
                break;
            }

            case 8: {
                barAnimating = true;
                // Any action points end the step at once by forcing the bar to 100; otherwise each
                // pending board move adds 25, so four moves from 0 reach 100, and the step
                // advances once the bar is 100 and no input is pending.
                if(actionPoints > 0) {
                    actionPoints = 0;
                    barTarget = 100;
                }

                if(barTarget == 100 && !hasPendingInput()) {
                    queueCommand((5 << 16) | 5);
                    ++spawnDelay;
                }
                else if(PipeBoard.busyCount != 0) {
                    barTarget += 25;
                    bossHp = 7;
                }
                break;
            }

            case 9: {
                // Until flag 65536 is set the bar is held at 100 and the step repeats.
                if(hasFlag(65536)) { bossHp = 35; ++spawnDelay; }
                else { barTarget = 100; }
                break;
            }

            case 10: {
                queueCommandArg((5 << 16) | 6, -2);
                bossHp = 14;
                ++spawnDelay;
                break;
            }

            case 11: {
                queueCommand((5 << 16) | 7);
                bossHp = 14;
                ++spawnDelay;
                break;
            }

            case 12: {
                // Step 13 matches no case, so later ticks only run the bookkeeping below.
                finishRound(1);
                ++spawnDelay;
                break;
            }
        }

        // The bar grows by deathCount / 12 per step; with deathCount 10000 that is 833 per step,
        // and step 12 gives 9996.
        barWidth = spawnDelay * (deathCount / 12);
        if(previousStep != spawnDelay) { bossPhase2 = 0; }

        // repeat the last command after a while without progress
        if(bossPhase2 >= 70) { queueCommand(bossTimer); }

        // Wraps to 0 after reaching 70, so without progress the reminder repeats about every 71
        // ticks.
        bossPhase2 = (bossPhase2 >= 70) ? 0 : bossPhase2 + 1;

        canAdvance = spawnDelay > 4 && (activeDialog == -1 || PipeBoard.level > 2);
    }

    // queueMusicCommand
    private static void queueMusicCommand() {
        int result = -1;
        // Only tiers 0, 4 and 7 have a message, and setting bossActive afterwards limits it to
        // once until resetMenuState.
        if(!bossActive && resultTier == 0) {
            result = (6 << 16) | 1;
        }
        else if(!bossActive && resultTier == 4) {
            result = (6 << 16) | 2;
        }
        else if(!bossActive && resultTier == 7) {
            result = (6 << 16) | 3;
        }
        else {
            return;
        }

        queueIndexedMessage(result);
        bossActive = true;
    }

    // startCountdown
    private static void startCountdown() {
        // spawnCount 0 and 2 may set the mode flag; case 2 falls into case 1's break. From 3 on
        // the default returns before the increment, so the count stops at 3.
        switch(spawnCount) {
            case 0: {
                if(demoFlag) {
                    queueIndexedMessage(cooldown2 == 2 ? 393221 : 393220);
                }

                // bestLength has one bit per ambientMode, and setFlag is called only while that
                // bit is clear.
                if(cooldown2 == 1 && (bestLength & (1 << ambientMode)) == 0) {
                    setFlag(ambientMode);
                }

                break;
            }

            case 2: {
                if(cooldown2 == 1 && (bestLength & (1 << ambientMode)) == 0) {
                    setFlag(ambientMode);
                }
            }

            case 1: {
                break;
            }

            default: {
                return;
            }
        }

        ++spawnCount;
    }

    // paintPrompt
    private static void paintPrompt(Graphics g) {
        // Returns unless blocked is set and either the cache is null or gameState is 2, since &&
        // binds tighter than ||.
        if(!blocked || ImageBank.fontV != null && gameState != 2) { return; }

        if(spawnDelay != 8) { return; }

        ImageBank.sprites.drawFrame(g, 2, 0, 0x4A, 0x71, 0);
        ImageBank.sprites.drawFrame(g, 3, animFrame2, 0x4A, 0x71, 0);
        // Cycles through every frame of sprite 3, one per paint.
        animFrame2 = (animFrame2 + 1) % ImageBank.sprites.getFrameTile(3);
    }

    // pushText
    private static void pushText(String text) {
        levelNames[hintIndex] = text;
        idQueue[hintIndex++] = -1;
    }

    private static void pushTextWithId(String text, int id) {
        levelNames[hintIndex] = text;
        idQueue[hintIndex++] = id;
    }

    // popText
    private static String popText() {
        // An empty queue returns null; otherwise the rest shift down one place, costing one move
        // per remaining item.
        if(hintIndex == 0) { return null; }

        String result = levelNames[0];
        lastText = levelNames[0];
        lastId = idQueue[0];
        for(int i = 0; i < hintIndex - 1; ++i) {
            levelNames[i] = levelNames[i + 1];
            idQueue[i] = idQueue[i + 1];
        }
        --hintIndex;
        return result;
    }

    // getDelay
    private static int getDelay() {
        return hintIndex;
    }

    // updateZoom
    private static void updateZoom() {
        if(bombCount > 0) {
            --bombCount;
            // The board is laid out 10 tiles per row, so the cursor maps to cursorX + cursorY *
            // 10.
            byte[] tile = PipeBoard.cells[BoardController.boardCol + BoardController.boardRow * 10];
            // A nonzero cooldown2 caps the remaining count at 7, shortening the effect.
            if(cooldown2 != 0 && bombCount > 7) {
                bombCount = 7;
            }

            if(optionOn) {
                // Once the count is 33 or less, a tile with tile[3] of 1 and tile[19] of 0 is
                // removed and the layout reset.
                if(bombCount <= 33 && tile[3] == 1 && tile[19] == 0) {
                    killUnit(tile, true, true, true);
                    resetLayout();
                }
            }
            else if(bombCount == 35) {
                // Each cell is 14 pixels, and the sub-cell offset is in 1/256 steps scaled by 14;
                // a tile at column 2 whose offset sum is 128 gives 28 + 7 + offsetX + 7.
                ammoCount = tile[0] * 14 + (((tile[6] + PipeBoard.rowOffsets[tile[1]]) * 14) >> 8) + offsetX + 7;
                keyCount = tile[1] * 14 + (((tile[7] + PipeBoard.columnOffsets[tile[0]]) * 14) >> 8) + offsetY + 7;
            }
        }

        // optionSel counts down the flash set by setPosition.
        if(optionSel > 0) { --optionSel; }
    }

    // centerOnPlayer
    private static void centerOnPlayer() {
        setPosition(PipeBoard.sumX, PipeBoard.sumY);
    }

    // setPosition
    private static void setPosition(int x, int y) {
        ammoCount = x;
        keyCount = y;
        // Two ticks of flash; paintSprite draws its progress from this value.
        optionSel = 2;
        resetLayout();
    }

    // paintSprite
    private static void paintSprite(Graphics g) {
        if(bombCount > 0) {
            byte[] tile = PipeBoard.cells[BoardController.boardCol + BoardController.boardRow * 10];
            int x = tile[0] * 14 + (((tile[6] + PipeBoard.rowOffsets[tile[1]]) * 14) >> 8) + offsetX + 7;
            int y = tile[1] * 14 + (((tile[7] + PipeBoard.columnOffsets[tile[0]]) * 14) >> 8) + offsetY + 7;
            if(optionOn) {
                // Scales the remaining count to a percentage: 35 gives 100 and 7 gives 20, while
                // the last length grows toward 900 as progress falls.
                int progress = bombCount * 100 / 35;
                drawBolt(g, 155, 0x63, x, y, progress, 0, (100 - progress) * 900 / 100, true);
                return;
            }

            if(optionSel > 0 && !Confetti.isActive()) {
                // optionSel 2 draws at 0 percent and 1 at 50 percent.
                drawBolt(g, 155, 0x63, ammoCount, keyCount, 100 - (optionSel * 100 >> 1), 0, 100, true);
            }

            if(menuActive) {
                paintRings(g);
            }
        }
    }

    // paintRings
    private static void paintRings(Graphics g) {
        paintRing(g, 0);
        paintRing(g, 50);
    }

    // paintRing
    private static void paintRing(Graphics g, int ringZ) {
        // Phase runs 0..7 as the count falls; ringZ 50 adds 4, so the second ring is half a cycle
        // ahead of the first.
        int phase = (35 - bombCount + 8 * ringZ / 100) % 8;
        // Each side's window center is 50 units per phase step apart; at phase 3 the centers are
        // 150, 50, -50 and -150, each with a window of ±15.
        int leftPos = (phase - 0) * 100 >> 1;
        int bottomPos = (phase - 2) * 100 >> 1;
        int rightPos = (phase - 4) * 100 >> 1;
        int topPos = (phase - 6) * 100 >> 1;
        int leftStart = leftPos - 15;
        int leftEnd = leftPos + 15;
        int bottomStart = bottomPos - 15;
        int bottomEnd = bottomPos + 15;
        int rightStart = rightPos - 15;
        int rightEnd = rightPos + 15;
        int topStart = topPos - 15;
        int topEnd = topPos + 15;
        // Adjusts windows that leave the 0..400 range around the path.
        if(leftEnd > 400) {
            leftStart = 0;
            leftEnd -= 400;
        }
        else if(leftStart < 0) {
            topStart += 400;
            topEnd = 100;
        }

        int scale = bombCount * 100 / 35;
        // The four sides of the rectangle from (8,23) to (128,213) are drawn in order: left,
        // bottom, right, top.
        drawBolt(g, 8, 23, 8, 213, scale, leftStart, leftEnd, false);
        drawBolt(g, 8, 213, 128, 213, scale, bottomStart, bottomEnd, false);
        drawBolt(g, 128, 213, 128, 23, scale, rightStart, rightEnd, false);
        drawBolt(g, 128, 23, 8, 23, scale, topStart, topEnd, false);
    }

    // resetCells
    private static void resetCells() {
        // Starts the effect at its full count of 35 with the rings shown.
        bombCount = 35;
        menuActive = true;
    }
}
