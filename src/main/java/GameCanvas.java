/*
 * Runs a level-selection map, a multi-tap name-entry screen and the saving of settings and
 * progress into one 131-byte record-store record, all through static state that the methods share.
 * Each map update polls input through hasFlag and steps screenState. State 0 waits for input,
 * state 1 walks selectedLevel toward targetIndex, and state 2 waits before going back to 0. The
 * map then always repaints. Name entry keeps the committed name in playerName and the name plus
 * any pending character in defaultString, and commits the pending character on a timeout, on a
 * different key or on confirm. saveSlot and loadSlot each own a fixed byte range of the record,
 * and cellMap rows are found by linear scans on their first, third and fourth entries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static boolean firstFrame = true;
    public static final int[] bestIndex2 = {0, 0, 6, 7, 8, 9, 10, 11};
    public static boolean loading;
    public static boolean needsRepaint = true;
    public static final int[] layoutTable;
    public static final int frameDelay;
    public static final int[] colorTable;
    public static int state;
    public static long lastFrameTime;
    public static int blinkCounter;
    public static Graphics screenGraphics;
    public static int nextState;
    public static byte mode;
    public static String[] texts;
    public static int previousState;
    public static BitmapFont mainAnimation;
    public static String message;
    public static int offsetX;
    public static int offsetY;
    public static final byte[] dataTable;
    public static int[][] cells;
    public static int transitionTick;
    public static int levelNameIndex;
    public static int menuIndex;
    public static int pageNum;
    public static int pageCount;
    /**
     * Map sub-state: 0 waits for input, 1 walks the cursor toward targetIndex, 2 pauses before
     * returning to 0.
     */
    public static int screenState;
    /**
     * Kept within 0..7 by selectLevel and the forward move in updateState.
     */
    public static int selectedLevel;
    public static int targetIndex;
    public static boolean inputLocked;
    public static byte[] gameData;
    /**
     * Decremented once per update in states 0 and 2; input is accepted, or state 2 ends, once it
     * drops below 0. It is reset to 15 by resetCursor and startLevel.
     */
    public static int inputDelay;
    public static boolean actionPressed;
    /**
     * Cached label for the selected level; it is set to null whenever the selection changes so
     * paintFrame rebuilds it.
     */
    public static String levelScoreText;
    public static String playerName;
    /**
     * Holds playerName plus the character still being chosen, if any; it equals playerName when
     * nothing is pending.
     */
    public static String defaultString;
    /**
     * Digit key whose characters are being cycled, or -1 when no key is in progress.
     */
    public static int keyRowIndex;
    public static int keyCharIndex;
    /**
     * Set to 20 when a character is chosen and counted down on idle ticks; the pending character
     * is committed when it reaches 0.
     */
    public static int charFlashTimer;
    public static char[][] charTable;
    public static int[][] cellMap;
    public static int trophyIndex;
    /**
     * Saved as four bytes per entry in a 32-byte region, so it must hold no more than eight
     * entries.
     */
    public static int[] columnHeights;
    public static boolean showUnlocks;
    public static boolean[] unlockedFlags;
    public static boolean hasMenu;
    public static String[] levelNames;
    public static int animationTick;
    public static int bestTime;
    public static short bestLength;
    public static boolean pendingItemsSeen;
    public static int difficulty;
    public static boolean dragging;
    public static int hitDelay;
    public static int coinCount2;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int bestLevel2;
    public static int bestStep;
    public static boolean showBonus;
    public static int[] pendingItems;
    public static int blinkCount;
    public static BitmapFont fallback;
	
	/**
	 * Gives item i a three-tick window starting at tick 3i. Before the window it returns 0, inside
	 * it returns a value stepped up from rangeStart, and after it returns rangeEnd. Example: i =
	 * 2, rangeStart 10, rangeEnd 40, transitionTick 7: the window is 6..8, elapsed is 1, and 10 +
	 * 30 * 1 / 3 = 20.
	 */
	private static int interpolate(int i, int rangeStart, int rangeEnd)
    {
        int windowStart;
        int windowEnd = (windowStart = 3 * i) + 3;
        int elapsed = transitionTick - windowStart;
        int value = 0;
        if (transitionTick >= windowStart)
        {
            value = transitionTick < windowEnd ? rangeStart + Math.abs(rangeEnd - rangeStart) * elapsed / 3 : rangeEnd;
        }
        return value;
    }
	
	/**
	 * Returns pageNum + 1 only when that is 1 and there are unlocks, a bonus or unseen
	 * pendingItems to show. Otherwise it skips one more step, and one further step when the result
	 * is 2 and levelNameIndex is -1. Example: pageNum 0 with nothing to show gives 2, or 3 if
	 * levelNameIndex is -1.
	 */
	private static int countStages()
    {
        int targetPhase = pageNum;
        if (++targetPhase != 1 || !showUnlocks && !showBonus && (pendingItems == null || pendingItemsSeen))
        {
            targetPhase++;
        }
        if (targetPhase == 2 && levelNameIndex == -1)
        {
            targetPhase++;
        }
        return targetPhase;
    }
	
	/**
	 * Rewrites one slot's region of the single 131-byte record and keeps the other regions' bytes.
	 * Layout: 0–4 settings, 5–14 name, 15–38 scores, 39–48 game state, 49–93 entry flags and
	 * bestTime, 94–125 column heights, 126–130 animation tick and hitDelay. Returns false for an
	 * unknown slot id or when any store call throws.
	 */
	public static boolean saveSlot(int slotId)
    {
        boolean success = true;
        byte recordData[];
        try
        {
            RecordStore store;
            store = RecordStore.openRecordStore("blockstar", true);
            if(store != null)
            {
                // The old bytes are reused only when the store holds exactly one record of exactly
                // 131 bytes; any other shape starts from zeros, so the other slots would then read
                // back as zero.
                if(store.getNumRecords() == 1 && store.getRecordSize(1) == 131)
                {
                    recordData = store.getRecord(1);
                } else
                {
                    recordData = new byte[131];
                }
            } else
            {
                recordData = new byte[131];
            }
            store.closeRecordStore();
            byte temp[] = null;
            int offset = 0;
            switch(slotId)
            {
            case 0: // settings
                offset = 0;
                temp = new byte[5];
                temp[0] = (byte)(hasMenu ? 1 : 0);
                temp[1] = (byte)TextRenderer.currentId;
                temp[2] = (byte)(MenuNavigator.enabled ? 1 : 0);
                temp[3] = (byte)(MusicPlayer.isMusicEnabled() ? 1 : 0);
                temp[4] = (byte)(MusicPlayer.isMuted() ? 1 : 0);
                break;

            case 1: // playerName
            {
                offset = 5;
                temp = new byte[10];
                byte src[] = playerName.getBytes();
                // The first byte holds the byte length, so the name may use at most 9 bytes of its
                // 10-byte region; appendChar keeps names to six characters.
                temp[0] = (byte)src.length;
                System.arraycopy(src, 0, temp, 1, src.length);
                break;
            }

            case 2: // scores
            {
                offset = 15;
                temp = new byte[24]; // 3 entries * 8 bytes
                int off = 0;
                // Each entry stores the score and then the time, each as four bytes low byte
                // first; for example, a score of 300 is stored as 44, 1, 0, 0.
                for (int i = 0; i < 3; i++) {
                    temp[off++] = (byte)bestScores[i];
                    temp[off++] = (byte)(bestScores[i] >> 8);
                    temp[off++] = (byte)(bestScores[i] >> 16);
                    temp[off++] = (byte)(bestScores[i] >> 24);
                    temp[off++] = (byte)bestTimes[i];
                    temp[off++] = (byte)(bestTimes[i] >> 8);
                    temp[off++] = (byte)(bestTimes[i] >> 16);
                    temp[off++] = (byte)(bestTimes[i] >> 24);
                }
                break;
            }

            case 3: // game state
                offset = 39; // end of scores
                temp = new byte[10];
                temp[0] = (byte)bestLevel2;
                temp[1] = (byte)bestStep;
                temp[2] = (byte)difficulty;
                temp[3] = (byte)(dragging ? 1 : 0);
                // bestLength takes two bytes and coinCount2 four, both low byte first.
                temp[4] = (byte)bestLength;
                temp[5] = (byte)(bestLength >> 8);
                temp[6] = (byte)coinCount2;
                temp[7] = (byte)(coinCount2 >> 8);
                temp[8] = (byte)(coinCount2 >> 16);
                temp[9] = (byte)(coinCount2 >> 24);
                break;

            case 4: // entry flags
            {
                offset = 49;
                temp = new byte[45];
                byte entryFlags[] = getEntryFlags();
                // getEntryFlags must supply at least 44 bytes; only the low 8 bits of bestTime fit
                // in its byte at offset 93.
                System.arraycopy(entryFlags, 0, temp, 0, 44);
                temp[44] = (byte)bestTime;
                break;
            }

            case 5: // columnHeights
            {
                offset = 94;
                temp = new byte[32];
                int off = 0;
                for (int i = 0; i < columnHeights.length; i++) {
                    temp[off++] = (byte)columnHeights[i];
                    temp[off++] = (byte)(columnHeights[i] >> 8);
                    temp[off++] = (byte)(columnHeights[i] >> 16);
                    temp[off++] = (byte)(columnHeights[i] >> 24);
                }
                break;
            }

            case 6: // animation tick
            {
                offset = 126;
                temp = new byte[5];
                // Four bytes for animationTick, then the low byte of hitDelay fills the last byte
                // of the record.
                temp[0] = (byte)animationTick;
                temp[1] = (byte)(animationTick >> 8);
                temp[2] = (byte)(animationTick >> 16);
                temp[3] = (byte)(animationTick >> 24);
                temp[4] = (byte)hitDelay;
                break;
            }
            }
            if(temp == null)
            {
                return false;
            } else
            {
                // Deleting and recreating the store leaves exactly one record of 131 bytes, which
                // is the shape both saveSlot and loadSlot check for. A fresh store numbers its
                // first record 1, so getRecord(1) finds it.
                RecordStore.deleteRecordStore("blockstar");
                RecordStore recordstore1 = RecordStore.openRecordStore("blockstar", true);
                System.arraycopy(temp, 0, recordData, offset, temp.length);
                recordstore1.addRecord(recordData, 0, recordData.length);
                recordstore1.closeRecordStore();
                return success;
            }
        }
        catch(Exception _ex)
        {
            success = false;
        }
        return success;
    }
	
	/**
	 * Copies one slot from the stored record into the static fields. Returns false, leaving the
	 * fields untouched, when there is no single 131-byte record or a store call throws. Unknown
	 * slot ids return true without changing anything.
	 */
	private static boolean loadSlot(int slotId)
    {
        // slotId: 0=settings, 1=playerName, 2=scores, 3=gamestate, 4=entryFlags, 5=columnHeights, 6=animationTick
        byte[] recordData;
        
        try
        {
            RecordStore store;
            store = RecordStore.openRecordStore("blockstar", true);
            if(store != null && store.getNumRecords() == 1 && store.getRecordSize(1) == 131)
            {
                recordData = store.getRecord(1);
                store.closeRecordStore();
            } else
            {
                store.closeRecordStore();
                return false;
            }

            switch(slotId)
            {
            case 0: // settings
                hasMenu = recordData[0] == 1;
                TextRenderer.currentId = recordData[1];
                MenuNavigator.enabled = recordData[2] == 1;
                MusicPlayer.setMusicEnabled(recordData[3] == 1);
                MusicPlayer.unmute(recordData[4] == 1);
                return true;

            case 1: // playerName
            {
                // Byte 5 holds the length and the characters start at byte 6; each stored byte
                // becomes one char.
                int nameLen = recordData[5];
                if (nameLen == 0) {
                    playerName = "";
                    return true;
                }
                char chars[] = new char[nameLen];

                for (int i = 0; i < nameLen; i++)
                    chars[i] = (char)recordData[5 + i + 1];

                playerName = String.valueOf(chars);
                return true;
            }

            case 2: // scores
            {
                int offset = 15;
                for (int i = 0; i < 3; i++) {
                    // Each byte is masked with 0xFF before shifting so that a byte such as -1 adds
                    // 255 rather than sign-extending over the higher bits; reads follow the same
                    // score-then-time order saveSlot writes.
                    bestScores[i] = (recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8) | ((recordData[offset++] & 0xFF) << 16) | ((recordData[offset++] & 0xFF) << 24);
                    bestTimes[i] = (recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8) | ((recordData[offset++] & 0xFF) << 16) | ((recordData[offset++] & 0xFF) << 24);
                }
                return true;
            }

            case 3: // game state
            {
                int offset = 39; // end of scores
                // bestLevel2 and bestStep are read as signed bytes, so only 0..127 return
                // unchanged, while difficulty is masked to 0..255.
                bestLevel2 = recordData[offset++];
                bestStep = recordData[offset++];
                difficulty = recordData[offset++] & 0xFF; // unsigned
                dragging = (recordData[offset++] & 0xFF) != 0;
                // Two bytes, low first, rebuilt and narrowed to a short.
                bestLength = (short)((recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8));
                coinCount2 = (recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8) | ((recordData[offset++] & 0xFF) << 16) | ((recordData[offset++] & 0xFF) << 24);
                return true;
            }

            case 4: // entry flags
            {
                // The 44 flag bytes start at 49, and bestTime follows them at 93.
                setEntryFlags(recordData, 49);
                bestTime = recordData[93] & 0xFF;
                return true;
            }

            case 5: // columnHeights
            {
                int offset = 94;
                for (int i = 0; i < columnHeights.length; i++) {
                    // Height i sits at 94 + 4i, low byte first, matching the sequential order
                    // saveSlot writes.
                    columnHeights[i] = (recordData[offset + i*4] & 0xFF) |
                                       ((recordData[offset + i*4 + 1] & 0xFF) << 8) |
                                       ((recordData[offset + i*4 + 2] & 0xFF) << 16) |
                                       ((recordData[offset + i*4 + 3] & 0xFF) << 24);
                }
                return true;
            }

            case 6: // animation tick
            {
                int offset = 126;
                animationTick = (recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8) | ((recordData[offset++] & 0xFF) << 16) | ((recordData[offset++] & 0xFF) << 24);
                hitDelay = recordData[offset++] & 0xFF;
                return true;
            }

            default:
                return true;
            }

        }
        catch(Exception E)
        {
            return false;
        }
    }
	
	private static void resetGame()
    {
        resetCursor(true);
    }
	
	/**
	 * With worldMap true the cursor goes back to level 0 and the cached label is dropped; in every
	 * case input is unlocked and a 15-tick delay restarts.
	 */
	public static void resetCursor(boolean worldMap)
    {
        if (worldMap)
        {
            selectedLevel = 0;
            levelScoreText = null;
        }
        inputLocked = false;
        inputDelay = 15;
    }
	
	private static void startNewGame()
    {
        blinkCount = 0;
        MusicPlayer.playTrack(2, true);
    }
	
	/**
	 * Animations are released before MusicPlayer is stopped.
	 */
	private static void releaseResources()
    {
        ImageBank.releaseAnimations();
        MusicPlayer.stop();
    }
	
	/**
	 * Runs one tick of the map. It clears actionPressed, then steps the state machine and the map
	 * animation only while no menu is active or redrawing, and paints on every tick regardless.
	 */
	private static void updateState()
    {
        actionPressed = false;
        if (!MenuNavigator.active && !MenuNavigator.redraw)
        {
            switch (screenState)
            {
            case 0:
                // The countdown pauses while an effect plays, so input waits for both the effect
                // to end and the delay to run out.
                if (!Confetti.isActive()) {
                    inputDelay--;
                }
                if (inputDelay < 0)
                {
                    // Once input is accepted, paintFrame also draws the blinking label.
                    actionPressed = true;
                    if (hasFlag(262144))
                    {
                        MusicPlayer.stopClip();
                        MenuNavigator.selectItem(16);
                        break;
                    }
                    if (hasFlag(394240))
                    {
                        // Entering resumes at bestStep only for the furthest level reached; any
                        // other level starts at step 0. Example: bestLevel2 3 with selectedLevel 3
                        // uses bestStep, while selectedLevel 1 uses 0.
                        setLevel(selectedLevel, bestLevel2 != selectedLevel ? 0 : bestStep);
                        setScreen(8);
                        return;
                    }
                    if(hasFlag(2064)) {
                        // Forward moves stop at the furthest level reached and never pass 7;
                        // backward moves stop at 0. With bestLevel2 2 and selectedLevel 2, the
                        // cursor stays at 2.
                        selectLevel(Math.min(selectedLevel + 1, Math.min(7, bestLevel2)));
                        return;
                    }
                    if (hasFlag(520)) {
                        selectLevel(Math.max(0, selectedLevel - 1));
                        return;
                    }
                }
                break;

            case 1:
                // Once gameData[3] is nonzero, each tick moves one level toward targetIndex.
                // Example: from 2 toward 4, the cursor moves to 3, then 4, and the next tick sees
                // a match and enters state 2.
                if (gameData[3] != 0)
                    if (selectedLevel == targetIndex)
                    {
                        updateCursorRecord();
                        screenState = 2;
                    } 
                    else
                    {
                        selectedLevel++;
                        levelScoreText = null;
                        writeHeader(gameData, 16 + selectedLevel - 1);
                    }
                break;

            case 2:
                // Waits out the inputDelay set by startLevel, then selectLevel puts the screen
                // back into state 0.
                inputDelay--;
                if (inputDelay < 0)
                    selectLevel(selectedLevel);
                break;

            default:
                break;
            }
            // The map animation advances after the state change, so the header written above takes
            // effect in the same tick.
            advanceFrame(ImageBank.fontX, gameData, true);
        }
        paintFrame(screenGraphics);
    }
	
	/**
	 * Writes header 0 + level while input is locked and 8 + level otherwise; selectLevel also uses
	 * 8 + level, and the walk uses 16 + level - 1.
	 */
	private static void updateCursorRecord()
    {
        byte dst[];
        int dstPos;
        if(inputLocked)
        {
            dst = gameData;
            dstPos = 0;
        } else
        {
            dst = gameData;
            dstPos = 8;
        }
        writeHeader(dst, dstPos + selectedLevel);
    }
	
	/**
	 * Draws the background and the map, then the frames for the levels reached. Frames 25 and up
	 * and 1 and up are counted by mapCount, and the newest level's frames are held back during a
	 * locked walk. Example: bestLevel2 3 always draws frames 25, 26 and 1–3, and adds 27 unless a
	 * locked walk is running.
	 */
	private static void paintFrame(Graphics g)
    {
        ImageBank.fontA.drawGlyphs(0, 88, 110, 0);
        ImageBank.fontX.drawGlyphs(0, 88, 110, 0);
        int mapCount = Math.min(7, bestLevel2);
        for (int i = 0; i < mapCount - 1; i++) {
            ImageBank.fontX.drawGlyphs(25 + i, 88, 110, 0);
        }

        if (screenState == 0 || screenState == 2 || !inputLocked) {
            ImageBank.fontX.drawGlyphs(25 + mapCount - 1, 88, 110, 0);
        }

        for(int i = 0; i < mapCount; i++)
        {
            ImageBank.fontX.drawGlyphs(1 + i, 88, 110, 0);
        }

        // Effects are hidden while the cursor walks between levels.
        if (screenState != 1) {
            Confetti.render(g);
        }

        if (screenState == 0 || !inputLocked) {
            ImageBank.fontX.drawGlyphs(1 + mapCount, 88, 110, 0);
        }
        
        drawFrame(g, ImageBank.fontX, gameData, 88, 110, 0);
        drawScreen(g);
        if(screenState == 0)
        {
            // Text ids and the marker frame are offset by selectedLevel, so each level has its own
            // title, subtitle and marker.
            int titleId = 131072 + selectedLevel;
            int subtitleId = 131088 + selectedLevel;
            int markerFrame = 23 + selectedLevel;
            BitmapFont map = ImageBank.fontX;
            map.drawFrame(g, markerFrame, 0, 88, 110, 0);
            // anchor point of the level marker
            int point = map.frameStart[markerFrame] + 0;
            // The anchor is relative to the map origin at 88, 110, the same origin every draw call
            // here uses.
            int a = map.frameXOffset[point] + 88;
            int y0 = map.frameYOffset[point] + 110;
            TextRenderer.setFont(0);
            // The title, subtitle and score lines are stacked one line spacing apart, centered on
            // the marker's anchor.
            int spacing = TextRenderer.lineHeight() + TextRenderer.lineSpacing();
            TextRenderer.drawIndexed(g, titleId, a, y0 - 2 - spacing, 3);
            TextRenderer.drawIndexed(g, subtitleId, a, y0 - 2, 3);
            if(levelScoreText == null)
                levelScoreText = buildScoreText();
            TextRenderer.drawText(g, levelScoreText, a, y0 - 2 + spacing, 3);
        }
        if(actionPressed)
            drawBlinkingLabel(bestLevel2 > 0);
        drawMenuItem(g, 31);
        // Soft-key icons are drawn only when no menu covers the screen.
        if (!MenuNavigator.active && !MenuNavigator.redraw)
            ScreenPainter.drawBarIcons(g, 3, -1, -1, -1);
    }
	
	/**
	 * Returns to the idle state 0 at the given level, capped at 7, and drops the cached label.
	 */
	public static void selectLevel(int levelId)
    {
        screenState = 0;
        selectedLevel = Math.min(7, levelId);
        levelScoreText = null;
        inputLocked = false;
        writeHeader(gameData, 8 + selectedLevel);
    }
	
	/**
	 * Starts a walk in state 1 from levelId, with negatives raised to 0, to step. When flag is
	 * set, input stays locked during the walk and a flash starts at the target's Layout offset,
	 * shifted by 15 on both axes from the map origin.
	 */
	private static void startLevel(int levelId, int step, boolean flag)
    {
        if (levelId < 0)
            levelId = 0;
        screenState = 1;
        inputDelay = 15;
        selectedLevel = levelId;
        targetIndex = step;
        levelScoreText = null;
        inputLocked = flag;
        if (flag)
            Confetti.startFlash(88 + TableData.offsets[0][targetIndex] + 15, 110 + TableData.offsets[1][targetIndex] + 15);
        updateCursorRecord();
    }
	
	/**
	 * Builds text string 125 followed by collected/total; for example, 3 of 5 rows for the level
	 * having a nonzero fourth entry gives "…3/5".
	 */
	private static String buildScoreText()
    {
        int collected = countTrophies(selectedLevel, true);
        int total = countTrophies(selectedLevel, false);
        return new StringBuffer().append(TextRenderer.getString(125)).append(collected).append("/").append(total).toString();
    }
	
	private static void updateNameEntry()
    {
        // A blank name plus this mask abandons entry and returns to screen 5 without saving.
        if(playerName.trim().length() == 0 && hasFlag(524288))
        {
            playerName = "";
            resetTextState();
            setScreen(5);
            return;
        }
        handleKeyPresses();
        paintTextEntry();
        // Confirming commits the pending character first, so the saved name includes it.
        if(hasFlag(393216) && playerName.trim().length() > 0)
        {
            undoTextEdit();
            saveName();
            MenuNavigator.pushState(10);
            setScreen(5);
        }
    }
	
	/**
	 * Draws the prompt, the committed name, a blinking cursor or pending character, and soft keys
	 * that depend on whether the name is blank.
	 */
	private static void paintTextEntry()
    {
        Graphics g = screenGraphics;
        drawBackground(g);
        drawScreen(g);
        drawMenuItem(g, 31);
        drawPrompt(g, 98, false);
        TextRenderer.setFont(0);
        // The cursor shows on every other blinkCounter value and only while the name has fewer
        // than six characters.
        boolean showCursor = blinkCounter % 2 == 0 && playerName.length() < 6;
        // The name is positioned by the width of defaultString, which includes the pending
        // character, so the whole text stays centered on x = 88 as the pending character is drawn
        // beside it.
        int defaultW = TextRenderer.textWidth(defaultString);
        TextRenderer.drawText(g, playerName, 88 - (defaultW >> 1), 116, 20);
        String cursor;
        int hintX;
        int cursorW;
        // With nothing pending, hintX lands past the text by one pixel plus the dash width; with a
        // character pending, it lands one pixel past.
        if(charFlashTimer == 0)
        {
            cursor = "-";
            hintX = 88 + (defaultW >> 1) + 1;
            cursorW = TextRenderer.textWidth("-");
        } else
        {
            // the character still being chosen with repeated key presses
            cursor = defaultString.substring(defaultString.length() - 1);
            hintX = 88 + (defaultW >> 1);
            cursorW = 1;
        }
        hintX += cursorW;
        if(showCursor)
        {
            if(playerName.trim().length() == 6)
                cursor = "";
            TextRenderer.setFontStyle(1);
            TextRenderer.drawText(g, cursor, hintX, 116, 24);
            TextRenderer.setFontStyle(0);
        }
        // The confirm icons show only once the name has a non-blank character.
        ScreenPainter.drawBarIcons(g, -1, -1, playerName.trim().length() > 0 ? 0 : -1, playerName.trim().length() > 0 ? 83 : 4);
    }
	
	/**
	 * Drops any pending character and key cycle by making defaultString equal the committed name.
	 */
	private static void resetTextState()
    {
        charFlashTimer = 0;
        keyRowIndex = -1;
        keyCharIndex = 0;
        defaultString = playerName;
    }
	
	/**
	 * Copies defaultString into playerName, so a pending character becomes part of the name; with
	 * nothing pending the name is unchanged.
	 */
	private static void undoTextEdit()
    {
        playerName = defaultString;
        resetTextState();
    }
	
	/**
	 * Multi-tap input. Each check overrides the one before, so when several masks match, the last
	 * matching digit wins.
	 */
	private static void handleKeyPresses()
    {
        int keyId = -1;
        if(hasFlag(32))
            keyId = 0;
        if(hasFlag(64))
            keyId = 1;
        if(hasFlag(128))
            keyId = 2;
        if(hasFlag(256))
            keyId = 3;
        if(hasFlag(512))
            keyId = 4;
        if(hasFlag(1024))
            keyId = 5;
        if(hasFlag(2048))
            keyId = 6;
        if(hasFlag(4096))
            keyId = 7;
        if(hasFlag(8192))
            keyId = 8;
        if(hasFlag(16384))
            keyId = 9;
        // Deleting removes a committed character only when nothing is pending; with a character
        // pending, resetTextState just discards it.
        if(hasFlag(524296))
        {
            if(playerName.length() > 0 && charFlashTimer == 0)
                playerName = playerName.substring(0, playerName.length() - 1);
            resetTextState();
        }
        if(keyId >= 0)
        {
            int charIndex;
            if(keyId == keyRowIndex)
            {
                // Repeating a key cycles through its row; with a row of three, presses give
                // indexes 0, 1, 2, 0.
                charIndex = (keyCharIndex + 1) % charTable[keyRowIndex].length;
            } else
            {
                // A different key commits any pending character before its own first character is
                // chosen.
                undoTextEdit();
                charIndex = 0;
            }
            keyCharIndex = charIndex;
            keyRowIndex = keyId;
            appendChar(charTable[keyRowIndex][keyCharIndex]);
            return;
        }
        // The timer runs only on ticks with no digit key, and reaching zero commits the pending
        // character.
        if(charFlashTimer > 0)
        {
            charFlashTimer--;
            if(charFlashTimer == 0)
                undoTextEdit();
        }
    }
	
	/**
	 * At six characters nothing becomes pending, so the key press has no visible effect.
	 */
	private static void appendChar(char c)
    {
        if(playerName.length() < 6)
        {
            charFlashTimer = 20;
            defaultString = playerName + c;
        }
    }
	
	/**
	 * resetTextState after saving keeps defaultString equal to the stored name.
	 */
	private static void saveName()
    {
        saveSlot(1);
        resetTextState();
    }
	
	/**
	 * If loading fails, playerName keeps its old value, and defaultString is then synced to it.
	 */
	public static void loadName()
    {
        loadSlot(1);
        resetTextState();
    }
	
	/**
	 * Fills cellMap with 44 rows from createTask. The first arguments use each of 0..43 once. Rows
	 * 0–39 come in groups of five that share a third argument from 0 to 7, with second arguments
	 * 0, 0, 0, 1, 2 in each group, and rows 40–43 use second arguments 3–6 with -1.
	 */
	private static void initTrophies()
    {
        cellMap = new int[44][];
        cellMap[0] = createTask(10, 0, 0);
        cellMap[1] = createTask(8, 0, 0);
        cellMap[2] = createTask(9, 0, 0);
        cellMap[3] = createTask(0, 1, 0);
        cellMap[4] = createTask(34, 2, 0);
        cellMap[5] = createTask(21, 0, 1);
        cellMap[6] = createTask(11, 0, 1);
        cellMap[7] = createTask(25, 0, 1);
        cellMap[8] = createTask(1, 1, 1);
        cellMap[9] = createTask(32, 2, 1);
        cellMap[10] = createTask(30, 0, 2);
        cellMap[11] = createTask(13, 0, 2);
        cellMap[12] = createTask(26, 0, 2);
        cellMap[13] = createTask(2, 1, 2);
        cellMap[14] = createTask(35, 2, 2);
        cellMap[15] = createTask(16, 0, 3);
        cellMap[16] = createTask(31, 0, 3);
        cellMap[17] = createTask(17, 0, 3);
        cellMap[18] = createTask(4, 1, 3);
        cellMap[19] = createTask(36, 2, 3);
        cellMap[20] = createTask(12, 0, 4);
        cellMap[21] = createTask(14, 0, 4);
        cellMap[22] = createTask(27, 0, 4);
        cellMap[23] = createTask(3, 1, 4);
        cellMap[24] = createTask(33, 2, 4);
        cellMap[25] = createTask(22, 0, 5);
        cellMap[26] = createTask(15, 0, 5);
        cellMap[27] = createTask(19, 0, 5);
        cellMap[28] = createTask(5, 1, 5);
        cellMap[29] = createTask(37, 2, 5);
        cellMap[30] = createTask(24, 0, 6);
        cellMap[31] = createTask(20, 0, 6);
        cellMap[32] = createTask(28, 0, 6);
        cellMap[33] = createTask(6, 1, 6);
        cellMap[34] = createTask(38, 2, 6);
        cellMap[35] = createTask(23, 0, 7);
        cellMap[36] = createTask(29, 0, 7);
        cellMap[37] = createTask(18, 0, 7);
        cellMap[38] = createTask(7, 1, 7);
        cellMap[39] = createTask(39, 2, 7);
        cellMap[40] = createTask(40, 3, -1);
        cellMap[41] = createTask(41, 4, -1);
        cellMap[42] = createTask(42, 5, -1);
        cellMap[43] = createTask(43, 6, -1);
        if(44 != cellMap.length)
            new StringBuffer().append("incorrect Thropies[] size. Please fix to: ").append(44).toString();
    }
	
	/**
	 * Counts rows whose first entry equals coinId; with coinValue true, only rows whose fourth
	 * entry is nonzero are counted.
	 */
	private static int countTrophies(int coinId, boolean coinValue)
    {
        int i = 0;
        for(int j = 0; j < cellMap.length; j++)
        {
            int cell[];
            if((cell = cellMap[j])[0] != coinId)
                continue;
            if(!coinValue || cell[3] != 0)
                i++;
        }
        return i;
    }
	/**
	 * Counts rows whose third entry is 2 and whose fourth entry is still 0.
	 */
	private static int countBlocks()
    {
        int trophyCount = 0;
        for(int i = 0; i < cellMap.length; i++)
        {
            int cell[] = cellMap[i];
            if(cell[2] == 2 && cell[3] == 0)
                trophyCount++;
        }
        return trophyCount;
    }
	/**
	 * Index counts every row with this id, but only a row whose third entry is 0 can be returned.
	 * Example: with third entries 0, 0, 1, index 1 returns the second row and index 2 returns
	 * null.
	 */
	private static int[] findTrophy(int id, int index)
    {
        int cnt = 0;
        for(int i = 0; i < cellMap.length; i++)
        {
            int[] cell = cellMap[i];
            if(cell[0] != id)
                continue;
            if(cell[2] == 0 && cnt == index)
                return cell;
            cnt++;
        }

        return null;
    }
	
	/**
	 * Returns the first row with this id whose third entry is 1, or null when there is none.
	 */
	private static int[] findFirstTrophy(int id)
    {
        for(int i = 0; i < cellMap.length; i++)
        {
            int[] cell = cellMap[i];
            if(cell[0] == id && cell[2] == 1)
                return cell;
        }

        return null;
    }
	
	/**
	 * Matches only on the third entry, so the first row of any id with that value is returned, or
	 * null.
	 */
	private static  int[] buildPattern(int oid)
    {
        for(int element = 0; element < cellMap.length; element++)
        {
            int[] cell = cellMap[element];
            if(cell[2] == oid)
                return cell;
        }

        return null;
    }
	
	/**
	 * Returns the first row with this id whose third entry is 2, or null.
	 */
	private static int[] findSpecialTrophy(int type)
    {
        for(int i = 0; i < cellMap.length; i++)
        {
            int[] cell = cellMap[i];
            if(cell[0] == type && cell[2] == 2)
                return cell;
        }

        return null;
    }
}
