/*
 * Runs the rules, scoring and HUD drawing for a pipe-board puzzle round on a 176x220 canvas,
 * keeping all game state in static fields that every method reads and writes. Player or auto moves
 * go through PipeBoard, and advanceTurn turns a finished chain's step count into streaks, score
 * and countdowns. finishRound closes a round once, through cooldown2, and reports it to
 * BoardController. drawHud eases the shown score toward its target each frame, and drawBar paints
 * it as a gradient bar with a moving highlight band. Most methods read PipeBoard's step count,
 * column and pipe arrays, so they must run after the board has resolved a move.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so every instance of the canvas shares one round state.
 */
public final class GameEngine extends Canvas implements Runnable, CommandListener {

    public static boolean running = true;

    public static final int[] stepOffsets = { 0, 0, 6, 7, 8, 9, 10, 11 };

    public static int maxCol;

    public static int counter;

    /**
     * Row 0 holds only a zero so that rows 1 to 9 line up with their codes. Each later row lists
     * codes from 1 to 4.
     */
    public static final int[][] adjacencyTable = {
            { 0 },
            { 2, 3, 4 },           // 01 -> 02,03,04
            { 1, 3, 4 },           // 02 -> 01,03,04
            { 4, 1, 2 },           // 03 -> 04,01,02
            { 3, 1, 2 },           // 04 -> 03,01,02
            { 4, 2 },              // 05 -> 04,02
            { 3, 2 },              // 06 -> 03,02
            { 4, 1 },              // 07 -> 04,01
            { 3, 1 },              // 08 -> 03,01
            { 1, 2, 3, 4 }         // 09 -> 01,02,03,04
    };

    public static byte cursor;

    public static final int[] pieceTypes;

    public static int clipDepth;

    public static long startTime;
    public static long frameTime;

    public static Graphics screenGraphics;

    public static int fieldLeft;

    public static Random random;

    public static int count;

    public static final int[] valueTable;

    public static byte phase;

    public static byte[] imageBuffer;

    public static int dialogY;
    public static int maxY;
    public static int smokeTimer;
    public static int selectedIndex;
    public static int boardState;
    public static boolean boardActive;
    public static boolean boardShown;
    public static int boardDelay;

    public static byte[] dataBuffer;

    public static byte countdown;
    public static byte bonus;
    public static byte entityColumn;
    public static int bonusTimer;
    public static int bonusCount;
    public static boolean active;
    public static boolean blocked;
    public static boolean fileOpen;
    public static int ambientMode;
    public static boolean endOfRound;
    public static int activeDialog;
    public static int difficulty;
    public static boolean canSpawn;
    public static boolean autoPlay;
    public static boolean bonusActive;

    /**
     * While above zero, floodConnect receives a true flag in placeAndAdvance and adjustMorale changes
     * nothing.
     */
    public static int actionPoints;
    public static int animCounter;
    public static int animCounter2;
    public static int animPeriod;
    public static int animPeriod2;
    public static int animTick;
    public static boolean animPaused;
    public static int animFrame;

    public static int offsetZ;
    public static int boxW;
    public static int boxH;
    public static int boxD;
    public static boolean boxVisible;
    public static int columnCount;
    /**
     * Set to columnCount after each auto placement. chooseAutoMove places nothing new until this
     * is back to zero.
     */
    public static int delayTicks;
    public static int bombCount2;
    public static int bombType;
    /**
     * Indexed by pipe level. The weighted pick skips entries 1 and 5 and the last entry, and
     * weights[1] is used alone as the chance of a level-1 placement.
     */
    public static int[] weights;

    public static boolean canAdvance;
    public static boolean hitDone;
    public static int current;          // currently selected pipe index
    public static boolean alert;
    public static int alertTimer;
    public static boolean changed;
    public static int fadeCounter;
    /**
     * Zero while a round is in play. finishRound stores its reason here (1 complete, 2 failed),
     * which blocks further turns and a second finishRound.
     */
    public static int cooldown2;
    public static int stateTimer;
    public static int animCounter3;
    public static int animBudget;
    public static int targetScore;
    /**
     * Counts down by each qualifying chain's step count and is floored at 0. cursorY limits which
     * column counts, and -1 means any column.
     */
    public static int cursorX;
    public static int cursorY;
    public static int deathCount;
    /**
     * Running round score, added through accumulateScore. It is also the value checkHighScore
     * compares against the stored bests.
     */
    public static int barWidth;
    public static int coinCount2;
    public static int bonusScore;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int barTarget;
    public static boolean barFlashPending;
    public static int pulsePos;
    public static int pulseDelta;
    public static int slotLives;
    public static boolean highlight;
    public static int imageIndex;
    public static int currentShown;
    public static int maxScore;
    /**
     * Displayed score, which drawHud moves halfway toward currentShown each frame.
     */
    public static int score;
    public static String scoreLabel;
    public static int bonusLevel;
    public static int bonusScore2;
    public static boolean demoFlag;
    public static int[] chapterData;
    public static int healthStep;         // incremented by step length
    public static int healthRegen;
    public static int ammoNow;
    public static int ammoMax;
    public static int frameCounter;
    public static int killCount;          // max step length so far
    public static int animTick3;

    /**
     * Per-column total of step counts, indexed by PipeBoard.lastColor.
     */
    public static int[] offsets;
    public static int streak;
    public static int cellSize;

    public static short[] scrollOffsets;

    public static int debugC;

    /**
     * Returns false when blocked is set, or when a file is open while PipeBoard reports moved
     * pipes. Otherwise it returns true.
     */
    private static boolean canAct2() {
        if ((fileOpen && PipeBoard.movedCount != 0)
                || blocked) {
            return false;
        }
        return true;
    }

    /**
     * Acts on pipe idx: in hitDone mode it rotates the pipe if its target is active and otherwise
     * marks it state 5; in other modes it moves it. On success this can arm the alert, shift the
     * row, and count down the two periodic triggers that raise a random neighbour to level 7.
     * Returns whether the pipe moved.
     */
    private static boolean clearRow(int idx) {
        int target;
        // PipeBoard.direction is set before anything else, so checkMatch sees this move's target.
        PipeBoard.direction = target = PipeBoard.opposite[idx];
        boolean moved = false;
        if (hitDone) {
            if (PipeBoard.countPipes(target) != 0) {
                if (PipeBoard.autoFeed(idx)) {
                    moved = true;
                }
                // changed is set whenever an active target is handled, even if the rotate itself
                // fails.
                changed = true;
            } else {
                PipeBoard.drainEdge(idx, 5);
            }
        } else {
            moved = PipeBoard.tryFeed(idx, false);
        }
        if (moved) {
            if (canSpawn) {
                // Arms a new alert only when no alert timer is pending and some pipe has moved, so
                // a running alert is never restarted early.
                if (alertTimer <= 0 && PipeBoard.movedCount > 0) {
                    alertTimer = randomRange(56, 70);
                    alert = true;
                }
            }
        }
        if (animPaused) {
            if (moved) {
                int newd = 127;
                // randomChance(500) picks the sign, so the shift is either +127 or -127.
                if (randomChance(500)) {
                    newd = -127;
                }
                PipeBoard.pushLine(idx, newd);
            }
        }
        if (moved) {
            // An animPeriod of 0 turns this trigger off. Otherwise every animPeriod-th successful
            // move fires it, because the counter is reloaded after each firing.
            if (animPeriod != 0) {
                animCounter--;
                if (animCounter <= 0) {
                    int[] adj = PipeBoard.edgeCells[idx];
                    // The lower bound of 1 keeps the pick off entry 0 of the neighbour list.
                    int pick = randomRange(1, adj.length - 1);
                    byte[] p = PipeBoard.cells[adj[pick]];
                    // Flags are reinitialised only for pipes whose state byte is not 1. The level
                    // is set to 7 in either case.
                    if (p[3] != 1) {
                        initFlags(p);
                    }
                    setLevel(p, 7);
                    animCounter = animPeriod;
                }
            }
            if (animPeriod2 != 0) {
                animCounter2--;
                if (animCounter2 <= 0) {
                    // Same as the first trigger, but it uses the neighbours of the target pipe
                    // rather than those of idx.
                    int[] adj2 = PipeBoard.edgeCells[target];
                    int pick2 = randomRange(1, adj2.length - 1);
                    byte[] p2 = PipeBoard.cells[adj2[pick2]];
                    if (p2[3] != 1) {
                        initFlags(p2);
                    }
                    setLevel(p2, 7);
                    animCounter2 = animPeriod2;
                }
            }
        }
        return moved;
    }

    /**
     * An index of -1 picks a random pipe other than the current one. The loop requires that
     * randomIndex can return a different value.
     */
    private static void changeSelection(int index) {
        if (index == -1) {
            // pick a random pipe different from the current one
            int previous = current;
            while ((current = PipeBoard.randomValue()) == previous) {
            }
        } else {
            current = index;
        }
        // Reset must come first, then the selected pipe's target is loaded and the result box is
        // shown.
        PipeBoard.refreshEdges();
        PipeBoard.setAllMarks(PipeBoard.opposite[current]);
        setResultShown(true);
        debugC = 8;
    }

    /**
     * Works out the target value and the maximum for the score bar, eases the shown score toward
     * it, fires milestone toasts, and builds the label. The bar fills with barWidth capped at
     * deathCount when deathCount is set. Otherwise, in timed rounds, it fills with elapsed ticks
     * against targetScore.
     */
    private static void drawHud() {
        currentShown = 0;
        // A default of 1 keeps the percentage divisions defined when neither mode sets a maximum.
        maxScore = 1;
        if (deathCount != -1) {
            maxScore = deathCount;
            int m = maxScore;
            currentShown = Math.min(barWidth, m);
        } else if (targetScore > 0) {
            // These two steps cancel out to currentShown = animTick3. For example, targetScore 700
            // and animTick3 200 give 500 and then 700 - 500 = 200.
            currentShown = targetScore - animTick3;
            maxScore = targetScore;
            int m = maxScore;
            currentShown = m - currentShown;
        }
        // Once a round has completed (reason 1), the bar jumps to full.
        if (cooldown2 == 1) {
            currentShown = maxScore;
        }
        // move the displayed value halfway towards the target each frame
        int diff = currentShown - score;
        int step = diff >> 1;
        if (diff != 0 && step == 0) {
            step = diff;
        }
        int oldVal = score;
        score += step;
        if (diff != 0) {
            Math.min(step, 4);
        } else if (currentShown > ((maxScore * 3) >> 2)) {
            if (slotLives > 0) {
                slotLives--;
            }
        }
        // A toast fires only on the frame the score crosses a quarter mark. With maxScore 400 the
        // marks are 100, 200 and 300, so going from 90 to 150 fires only the 25% toast.
        if (deathCount != -1) {
            int q25 = maxScore >> 2;
            int maxScore1 = maxScore;
            maxScore1 = maxScore1 + maxScore1;
            int q50 = maxScore1 >> 2;
            int q75 = (maxScore * 3) >> 2;
            String fmt = TextRenderer.getString(131);
            if (((oldVal < q25) && (score >= q25))) {
                showToast(TextRenderer.replaceFirst(fmt, "%1", "25%"), false);
            }
            if (((oldVal < q50) && (score >= q50))) {
                showToast(TextRenderer.replaceFirst(fmt, "%1", "50%"), false);
            }
            if (((oldVal < q75) && (score >= q75))) {
                showToast(TextRenderer.replaceFirst(fmt, "%1", "75%"), false);
            }
        }
        int pct = score * 100 / maxScore;
        int threshold = 75;
        // highlight is latched here and never cleared in this method. It can turn on only while
        // the round is still in play.
        if (pct >= threshold && cooldown2 == 0) {
            highlight = true;
        }
        if (highlight) {
            // The band speed grows with fill: 75% gives (75 - 73) >> 1 = 1 pixel per frame and
            // 100% gives 13. The wrap test uses the old position, so once it reaches 103 it
            // restarts at 0 and refills slotLives.
            pulseDelta = ((score * 100 / maxScore) - 73) >> 1;
            int wrapCheck = pulsePos + pulseDelta;
            if (pulsePos >= 103) {
                slotLives = 6;
                wrapCheck = 0;
            }
            pulsePos = wrapCheck;
        }
        // Timed rounds show the remaining time. Other rounds show a percentage, for example score
        // 150 of 400 as "37%".
        if (targetScore != 0) {
            scoreLabel = formatTime(targetScore - animTick3, false, false, false);
        } else {
            StringBuffer sb = new StringBuffer();
            String prev = "";
            String annotated = sb.append(prev).append(score * 100 / maxScore)
                    .append("%").toString();
            scoreLabel = annotated;
        }
    }

    /**
     * boxW becomes 8 when shown and 7 when hidden. The layout is recalculated only when the box
     * appears.
     */
    private static void setResultShown(boolean who) {
        boxW = 7;
        if (who) {
            ++boxW;
        }
        boxVisible = who;
        if (who) {
            resetLayout();
        }
    }

    /**
     * Passes false to advanceTurn, so a player placement never triggers an auto move.
     */
    private static boolean placeAndAdvance(int c, int r) {
        PipeBoard.floodConnect(c, r, false, false, actionPoints > 0);
        return advanceTurn(false);
    }

    /**
     * Scores the chain just resolved on PipeBoard. It returns false without side effects during
     * round end or when the chain is shorter than offsetZ. Otherwise it updates streaks, counters,
     * score and objectives, refreshes the board and returns true. checkGameOver allows an auto
     * move, but only when no dialog is open.
     */
    public static boolean advanceTurn(boolean checkGameOver) {
        if (cooldown2 != 0) {
            return false;
        }
        if (PipeBoard.connectedCount < offsetZ) {
            return false;
        } else {
            updateSpecialMode();
            if (checkGameOver && activeDialog == -1) {
                chooseAutoMove();
            }
            if (PipeBoard.connectedCount >= offsetZ) {
                if (boxH > 0) {
                    --boxH;
                }
                if (boxD > 0) {
                    --boxD;
                }
            }
            int x = PipeBoard.sumX + 7;
            int y = PipeBoard.sumY + 7;
            killCount = Math.max(PipeBoard.connectedCount, killCount);
            // Chains of 8 to 15 add to healthRegen, 16 to 29 to ammoNow, and 30 or more to
            // ammoMax, and each extends the streak. Chains under 8 reset it. For 8 to 15 the hint
            // appears only once the streak is already at least 2.
            if (PipeBoard.connectedCount >= 8) {
                if (ambientMode != 3) {
                    ParticleSystem.addFloater(x, y, PipeBoard.connectedCount);
                }
                if (PipeBoard.connectedCount < 16) {
                    if (streak >= 2 && ambientMode != 3) {
                        showHintA();
                    }
                    ++healthRegen;
                    ++streak;
                } else if (PipeBoard.connectedCount >= 30) {
                    if (ambientMode != 3) {
                        showHintA();
                    }
                    ++ammoMax;
                    ++streak;
                } else {
                    if (ambientMode != 3) {
                        showHintA();
                    }
                    ++ammoNow;
                    ++streak;
                }
            } else {
                streak = 0;
            }
            healthStep += PipeBoard.connectedCount;
            offsets[PipeBoard.lastColor] += PipeBoard.connectedCount;
            // Since + binds tighter than >>, this is steps * ((steps + cellSize*6) / 2) +
            // 10*(cellSize - 3). With 8 steps and cellSize 3 that is 8 * 13 + 0 = 104.
            int bonusIncrement = PipeBoard.connectedCount * (PipeBoard.connectedCount + cellSize * 6 >> 1) + 10 * (cellSize - 3);
            accumulateScore(bonusIncrement);
            // Counts an objective only when no bonus timer runs and bonusCount is positive. The
            // chain must be in entityColumn (any column if -1) and at least bonus long, and the
            // clear starts on the tick that takes countdown to zero.
            if (bonusTimer == 0 && bonusCount > 0) {
                boolean expire = false;
                if (entityColumn == -1 || PipeBoard.lastColor == entityColumn && PipeBoard.lastColor != -1) {
                    expire = PipeBoard.connectedCount >= bonus;
                }
                if (expire) {
                    if (countdown > 0) {
                        --countdown;
                        if (countdown == 0) {
                            beginClear();
                        }
                    }
                }
            }
            if (cursorX > 0) {
                if (cursorY == -1 || PipeBoard.lastColor == cursorY && PipeBoard.lastColor != -1) {
                    cursorX = Math.max(0, cursorX - PipeBoard.connectedCount);
                }
            }
            PipeBoard.clearConnections();
            // Resets animCounter3 after each scored turn.
            animCounter3 = 0;
            return true;
        }
    }

    /**
     * Only ambient mode 3 clears board effects before a turn is scored.
     */
    private static void updateSpecialMode() {
        if (ambientMode == 3) {
            PipeBoard.resetTransient();
        }
    }

    /**
     * Spawns a type-8 particle of the given type on a random screen edge. Half the time it goes on
     * the left or right edge at a random height, and otherwise on the top or bottom edge.
     */
    private static void placeBlock(int type) {
        // spawn position on a random screen edge
        int x;
        int y;
        if (randomChance(500)) {
            x = ((randomChance(500)) ? 0 : 176);
            y = randomRange(0, 220);
        } else {
            x = randomRange(0, 176);
            y = ((randomChance(500)) ? 0 : 220);
        }
        int wRand = randomRange(-2, 3);
        int wScale = 14;
        // Width is the board column count plus a random offset, clamped to 1..8 cells of 14
        // pixels. For example, 6 + 3 = 9 clamps to 8, giving 112.
        int w = Math.min(Math.max(1, (BoardController.boardCol) + wRand), 8) * wScale;
        int hRand = randomRange(-2, 3);
        int hScale = 14;
        int h = Math.min(Math.max(1, (BoardController.boardRow) + hRand), 13) * hScale;
        int i2;
        // addParticle returns -1 when it cannot add one, and then nothing is written. Otherwise
        // the particle's fields are at fixed offsets from the returned index.
        if ((i2 = ParticleSystem.addParticle(8, x, y)) != -1) {
            ParticleSystem.particles[i2 + 1] = (byte) type;
            ParticleSystem.particles[i2 + 7] = 5;
            ParticleSystem.particles[i2 + 4] = (byte) w;
            ParticleSystem.particles[i2 + 5] = (byte) h;
        }
    }

    /**
     * For auto play, sets a level on the pipe targeted by the current one, and in bonus mode
     * sometimes on the pipe one hop further. In order it tries a bomb (level 5), then a chance of
     * level 1 with a weighted value, then a weighted level. After any placement, delayTicks holds
     * off the next one.
     */
    private static void chooseAutoMove() {
        int pipeIdx = PipeBoard.opposite[current];
        if (bonusActive && randomChance(500)) {
            pipeIdx = PipeBoard.opposite[pipeIdx];
        }
        if (autoPlay) {
            byte[] pipePtr = null;
            if (boxW == 0 && bombType > 0 && !bonusActive) {
                // The bomb is used only when no level-5 pipe exists and few enough pipes remain.
                // bombType drops whenever boxD is zero here, even if takeEdgeCell finds no pipe.
                if (PipeBoard.columnCounts[5] == 0 && PipeBoard.hitCount <= bombCount2) {
                    if (boxD == 0) {
                        if ((pipePtr = PipeBoard.takeEdgeCell(PipeBoard.opposite[current])) != null) {
                            setLevel(pipePtr, 5);
                            boxH = cellSize;
                            boxD = cellSize;
                        }
                        --bombType;
                    }
                }
            }
            if (boxH == 0 && delayTicks == 0) {
                if (randomChance(weights[1])) {
                    if (PipeBoard.columnCounts[1] == 0) {
                        if (pipePtr == null && (pipePtr = PipeBoard.takeEdgeCell(pipeIdx)) != null) {
                            setLevel(pipePtr, 1);
                            pipePtr[4] = (byte) pickWeighted();
                        }
                    }
                }
                if (pipePtr == null) {
                    // weighted random pick, skipping types 1 and 5
                    int sum = 0;
                    int chosen = 0;
                    for (int i = 0; i < weights.length - 1; ++i) {
                        if (i != 5 && i != 1) {
                            sum += weights[i];
                        }
                    }
                    // Second pass: the first eligible index with a positive weight whose running
                    // sum reaches r wins. With weights {2, 9, 3, 4, 9, 0}, the sums over indices
                    // 0, 2, 3 and 4 are 2, 5, 9 and 18, so r = 4 picks index 2.
                    int r = randomRange(0, sum);
                    sum = 0;
                    for (int i2 = 0; i2 < weights.length - 1; ++i2) {
                        if (i2 != 5 && i2 != 1) {
                            sum += weights[i2];
                            if (weights[i2] > 0 && sum >= r) {
                                chosen = i2;
                                break;
                            }
                        }
                    }
                    // No weighted level is placed while any level 2, 3 or 4 pipe is present. A
                    // chosen value of 0 also places nothing.
                    boolean restricted = PipeBoard.columnCounts[4] != 0 || PipeBoard.columnCounts[2] != 0 || PipeBoard.columnCounts[3] != 0;
                    if (pipePtr == null && !restricted &&
                            columnCount > 0 && chosen != 0) {
                        if ((pipePtr = PipeBoard.takeEdgeCell(pipeIdx)) != null) {
                            setLevel(pipePtr, chosen);
                        }
                    }
                }
            }
            if (pipePtr != null) {
                delayTicks = columnCount;
            }
        }
    }

    /**
     * Scoring is suspended while a dialog is open.
     */
    private static void accumulateScore(int delta) {
        if (activeDialog == -1) {
            barWidth += delta;
        }
    }

    /**
     * Fails the round when the pipe's field 8 equals the target of the current direction and
     * differs from its field 15. This does not apply in bonus mode.
     */
    private static void checkMatch(byte[] p) {
        if (PipeBoard.direction != 0 && p[8] == PipeBoard.opposite[PipeBoard.direction] && p[8] != p[15]) {
            if (!bonusActive) {
                killUnit(p, true, false, false);
                finishRound(2);
            }
        }
    }

    /**
     * In bonus mode only, two pipes with different non-zero field 15 values fail the round. Before
     * that, each one whose state byte is 1 is killed.
     */
    private static void checkPairMatch(byte[] p1, byte[] p2) {
        if (bonusActive) {
            if (p1[15] != p2[15]) {
                if (p1[15] != 0) {
                    if (p2[15] != 0) {
                        if (p1[3] == 1) {
                            killUnit(p1, false, false, false);
                        }
                        if (p2[3] == 1) {
                            killUnit(p2, false, false, false);
                        }
                        finishRound(2);
                    }
                }
            }
        }
    }

    /**
     * Scans the 10x15 grid, where a cell's pipe is pipes[c + r*10]. With checkOnly, it returns
     * false if any pipe has targets in range and scores the others without auto moves. With test
     * alone, it scores every cell allowing auto moves and then clears the board. With neither flag
     * it returns true without scanning.
     */
    private static boolean canMove(boolean test, boolean checkOnly) {
        if (test || checkOnly) {
            boolean advanced = true;
            for (int r = 0; r < 15; ++r) {
                for (int c = 0; c < 10; ++c) {
                    PipeBoard.floodConnect(c, r, false, checkOnly, false);
                    byte[] p = PipeBoard.cells[c + r * 10];
                    if (checkOnly && isAreaBusy(p)) {
                        advanced = false;
                    } else if (advanceTurn(!checkOnly)) {
                        BoardController.needsRefresh = false;
                    }
                }
            }
            if (test) {
                PipeBoard.clearConnected();
            }
            return advanced;
        }
        return true;
    }

    /**
     * Ends the round once: the cooldown2 guard ignores later calls until the round is reset.
     * Reason 1 awards and reports completion, and reason 2 reports failure. Every reason disables
     * the board, marks the round over and checks the high score.
     */
    private static void finishRound(int reason) {
        if (cooldown2 == 0) {
            PipeBoard.enabled = false;
            cooldown2 = reason;
            stateTimer = 0;
            if (endOfRound) {
                advanceStat(bonusLevel);
            }
            if (reason == 1) {
                if (ambientMode == 3) {
                    if (endOfRound) {
                        // For example, bonusLevel 2 on difficulty 2 gives 2000 + 1000 + 500 =
                        // 3500. Difficulty 1 keeps the base.
                        int base = 2000 + 500 * bonusLevel;
                        switch (difficulty) {
                            case 0:
                                base -= 500;
                                break;
                            case 2:
                                base += 500;
                                break;
                        }
                        barWidth = base;
                    } else {
                        // A difficulty outside 0..2 leaves the base at 0, so only bonusScore2 *
                        // 100 counts.
                        int base = 0;
                        switch (difficulty) {
                            case 0:
                                base = 1500;
                                break;
                            case 1:
                                base = 2000;
                                break;
                            case 2:
                                base = 2500;
                                break;
                        }
                        barWidth = base + bonusScore2 * 100;
                    }
                }
                if (activeDialog == -1) {
                    // bonusScore keeps the coin total from before this round's score is added.
                    bonusScore = coinCount2;
                    coinCount2 += barWidth;
                }
                fileOpen = false;
                BoardController.onFire1();
                if (chapterData != null) {
                    if (demoFlag) {
                        startTask(chapterData);
                    } else if (active) {
                        startTask(chapterData);
                    }
                }
            } else if (reason == 2) {
                fileOpen = false;
                BoardController.onFire2();
            }
            canAdvance = false;
            BoardController.paused = true;
            checkHighScore();
        }
    }

    /**
     * Mode 7 updates bestScores and mode 8 updates bestTimes. Both compare barWidth for the
     * current difficulty, and slot 2 is saved only on a new record.
     */
    public static void checkHighScore() {
        if (ambientMode == 7) {
            if (barWidth > bestScores[difficulty]) {
                bestScores[difficulty] = barWidth;
                saveSlot(2);
            }
        } else if (ambientMode == 8) {
            if (barWidth > bestTimes[difficulty]) {
                bestTimes[difficulty] = barWidth;
                saveSlot(2);
            }
        }
    }

    /**
     * Tries one random cell per call while animBudget is zero and the mode is not 4. Only if
     * floodConnect's first-flag result reaches offsetZ does the board flash, and then animBudget becomes
     * 60 and blocks further hints until it runs down.
     */
    public static void flashHint() {
        if (animBudget == 0 && ambientMode != 4) {
            int c = randomRange(1, 9);
            int r = randomRange(1, 14);
            int d = PipeBoard.floodConnect(c, r, true, false, false);
            if (d >= offsetZ) {
                PipeBoard.markRedraw();
                animBudget = 60;
            }
        }
    }

    /**
     * Only moves the counter from 0 to 1, so repeated calls have no further effect.
     */
    public static void incrementFade() {
        if (fadeCounter == 0) {
            ++fadeCounter;
        }
    }

    /**
     * Converts ticks at 7 per second into text. Without hrs, 455 ticks give 65 s and "1:05"; with
     * hrs the same gives "65". cnt appends a unit string, picked by hrs and plural.
     */
    private static String formatTime(int frames, boolean hrs, boolean cnt, boolean plural) {
        int sec = frames / 7;
        String min;
        String pad;
        if (hrs) {
            min = "";
            pad = "";
        } else {
            int m = sec / 60;
            sec -= m * 60;
            StringBuffer sb = new StringBuffer();
            String prev = "";
            String minStr = sb.append(prev).append(m).append(":").toString();
            min = minStr;
            pad = (sec < 10) ? "0" : "";
        }
        StringBuffer sb2 = new StringBuffer();
        String prev2 = min;
        String withSec = sb2.append(prev2).append(pad).append(sec).toString();
        min = withSec;
        if (cnt) {
            StringBuffer sb3;
            if (hrs) {
                sb3 = new StringBuffer().append(min).append(" ").append(TextRenderer.getString(plural ? 110 : 108));
            } else {
                sb3 = new StringBuffer().append(min).append(" ").append(TextRenderer.getString(plural ? 109 : 107));
            }
            String result = sb3.toString();
            min = result;
        }
        return min;
    }

    /**
     * Checks the high score and counts the frame before drawing. Mode 4 also zeroes animTick3 on
     * every frame.
     */
    public static void advanceFrame() {
        checkHighScore();
        ++frameCounter;
        if (ambientMode == 4) {
            drawMenu(false);
            animTick3 = 0;
        } else {
            drawMenu(ambientMode == 7);
        }
    }

    /**
     * Types 0 to 7 map to strings 22 to 29. Any other type returns null, so callers must handle
     * null.
     */
    private static String gameplayName(int type) {
        String s = "";
        switch (type) {
            case 0:
                return s + TextRenderer.getString(22);
            case 1:
                return s + TextRenderer.getString(23);
            case 2:
                return s + TextRenderer.getString(24);
            case 3:
                return s + TextRenderer.getString(25);
            case 4:
                return s + TextRenderer.getString(26);
            case 5:
                return s + TextRenderer.getString(27);
            case 6:
                return s + TextRenderer.getString(28);
            case 7:
                return s + TextRenderer.getString(29);
            default:
                new StringBuffer().append("unknown gameplay name ").append(type).toString();
                return null;
        }
    }

    /**
     * Applies only while actionPoints is zero or less. The target is clamped to 0..100, so 95 + 10
     * gives 100, and the pending flag asks for the bar to flash.
     */
    public static void adjustMorale(int delta) {
        if (actionPoints <= 0) {
            barFlashPending = true;
            barTarget = Math.min(Math.max(barTarget + delta, 0), 100);
        }
    }

    /**
     * Fills the background, then draws the filled part one line at a time, interpolating each
     * colour channel from rgbA to rgbB. reverseFill anchors the fill at the right or bottom edge.
     * With drawPulse it also draws the score label and an icon at the fill's end.
     */
    private static void drawBar(Graphics g, int x, int y, int w, int h, int rgbA, int rgbB, int bg, int maxVal, int val, boolean reverseFill, boolean verticalFill, boolean drawPulse) {
        int x0 = x;
        int y0 = y;
        int w0 = w;
        Graphics gr = g;
        int val0 = Math.max(0, Math.min(maxVal, val));
        int x1 = x0;
        int y1 = y0;
        int w1 = w0;
        int h1 = h;
        gr.setColor(bg);
        gr.fillRect(x1, y1, w1, h1);
        int fillX = x0;
        int fillY = y0;
        int fillW = w0;
        int fillH = h;
        if (verticalFill) {
            fillH = val0 * h1 / val;
            if (reverseFill) {
                fillY = y1 + h1 - fillH;
            }
        } else {
            fillW = val0 * w1 / val;
            if (reverseFill) {
                fillX = x1 + w1 - fillW;
            }
        }
        if (val0 != 0) {
            int r1 = (rgbA & 0x00FF0000) >> 16;
            int g1 = (rgbA & 0x0000FF00) >> 8;
            int b1 = rgbA & 0x000000FF;
            int r2 = (rgbB & 0x00FF0000) >> 16;
            int g2 = (rgbB & 0x0000FF00) >> 8;
            int b2 = rgbB & 0x000000FF;
            int rDelta = r2 - r1;
            int gDelta = g2 - g1;
            int bDelta = b2 - b1;
            if (!verticalFill) {
                for (int i = 0; i < fillW; ++i) {
                    // Linear blend per column. From 0x000000 to 0xFF0000 over 100 columns, column
                    // 50 gets red 255 * 50 / 100 = 127.
                    int r = r1 + rDelta * i / fillW;
                    int gc = g1 + gDelta * i / fillW;
                    int b = b1 + bDelta * i / fillW;
                    int d;
                    // brighten a moving band near the pulse position
                    if (highlight && (d = pulsePos - i) >= 0 && d <= 30) {
                        int a = (30 - d) * 3;
                        r = (r * (100 - a) + 255 * a) / 100;
                        gc = (gc * (100 - a) + 255 * a) / 100;
                        b = (b * (100 - a) + 255 * a) / 100;
                        r = r < 0 ? 255 : r;
                        gc = gc < 0 ? 255 : gc;
                        b = b < 0 ? 255 : b;
                        r = r > 255 ? 255 : r;
                        gc = gc > 255 ? 255 : gc;
                        b = b > 255 ? 255 : b;
                    }
                    gr.setColor(r, gc, b);
                    gr.drawLine(fillX + i, fillY, fillX + i, fillY + fillH - 1);
                }
            } else {
                for (int i2 = 0; i2 < fillH; ++i2) {
                    int r = r1 + rDelta * i2 / fillH;
                    int gc = g1 + gDelta * i2 / fillH;
                    int b = b1 + bDelta * i2 / fillH;
                    gr.setColor(r, gc, b);
                    gr.drawLine(fillX, fillY + i2, fillX + fillW - 1, fillY + i2);
                }
            }
        }
        if (drawPulse) {
            if (scoreLabel != null) {
                TextRenderer.setFontStyle(0);
                int tx = x0 + fillW;
                // Centres the label in the unfilled part. With x 10, width 100 and fill 40, the
                // fill ends at 50, and half of the remaining 60 gives 80.
                tx += x1 + w1 - tx >> 1;
                int ty = y1 + (h1 >> 1);
                boolean draw = true;
                // Above three quarters, the label moves to the bar's centre and is hidden for 5 of
                // every 10 ticks.
                if (currentShown > (maxScore * 3 >> 2)) {
                    tx = x1 + (w1 >> 1);
                    if (animTick3 % 10 < 5) {
                        draw = false;
                    }
                }
                if (draw) {
                    TextRenderer.drawText(gr, scoreLabel, tx, ty, 3);
                }
            }
            // From three quarters up, the end icon shakes by up to one pixel each way.
            if (score >= maxScore * 3 >> 2) {
                fillX += randomRange(-1, 1);
                fillY = fillY + randomRange(-1, 1);
            }
            ImageBank.icons.drawFrame(gr, 6, imageIndex, fillX + fillW + 1, fillY + (fillH >> 1), 0);
        }
    }

    /**
     * Without a background image, the whole 176x220 screen is cleared to black.
     */
    public static void drawBackground(Graphics g) {
        if (ImageBank.overlayImage != null) {
            g.drawImage(ImageBank.overlayImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
        }
    }

    /**
     * The header is drawn before the backdrop.
     */
    public static void drawScreen(Graphics g) {
        drawHeader(g);
        drawBackdrop(g);
    }

    private static void drawHeader(Graphics g) {
        ImageBank.header.drawLine(g, 0, 88, 0, 0);
    }

}
