/*
 * Runs a stack-based menu system on the javax.microedition Graphics canvas. loadState builds the
 * item list, header, hint and soft-key commands for a numbered menu state. update reads one key
 * press per frame to move the selection, go back or run the selected item, and paint draws the
 * visible window of items with selection markers, lock overlays, scroll arrows and an optional
 * scrolling value bar. pushState and popState save and restore the state and selection in parallel
 * stack arrays, while openMenu and tryOpen replace the stack. A menu is shown by clearing active
 * while redraw is set, so update switches it on at the next frame before it handles input.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuNavigator {
    /**
     * Menu state being shown, or -1 after the menu is closed; loadState writes it, and popState
     * and the close paths also set it.
     */
    public static int currentState;
    public static int hintId;
    public static int headerId;
    public static boolean active;
    public static boolean redraw;
    /**
     * Item ids of the current state in display order; selectedIndex indexes it, and update does
     * nothing while it is null.
     */
    public static int[] itemIds;
    /**
     * Parallel to itemIds, so itemValueIds[i] is the value line for itemIds[i]; only state 5 sets
     * it, and for every other state it is null.
     */
    public static int[] itemValueIds;
    public static int confirmId;
    /**
     * Frame counter since the last selection change or load; paint uses it modulo 4 to pulse the
     * selection markers.
     */
    public static int blinkTick;
    public static int selectedIndex;
    public static int scrollOffset;
    /**
     * Frames since the selection last moved; paint derives the marquee position of the value line
     * from it, so a new selection restarts the scroll.
     */
    public static int scrollTimer;
    /**
     * Number of saved entries in the three stack arrays, which are filled in step with each other.
     */
    public static int stackDepth;
    /**
     * Must be allocated, along with indexStack and itemStack, before the first pushState, since
     * the static block only sets stackDepth.
     */
    public static int[] stateStack;
    public static int[] indexStack;
    public static int[] itemStack;
    public static boolean exitRequested = false;
    public static boolean backToMainMenu = false;
    /**
     * Main menu position to restore when state 2 is loaded, or -1 for the first item.
     */
    public static int restoreIndex = -1;
    /**
     * Last item chosen in state 15 on screen 5, reused as the starting selection, or -1 for none.
     */
    public static int choiceSlot = -1;
    public static int leftCommand;
    public static int rightCommand;
    public static int highlightStyle;
    public static boolean vibrationOn;

    static {
        // stackDepth of 0 means the menu starts with nothing to go back to.
        vibrationOn = true;
        stackDepth = 0;
    }

    /**
     * Saves the current state, its selection and the selected item id, then loads nextState. When
     * the stack has only one free slot left, nothing is saved, so Back from the new state goes one
     * level further up than expected. itemIds must be non-null here because the selected item is
     * read.
     */
    public static void pushState(int nextState) {
        GameEngine.resetKeys();
        // Stops one short of the array length, keeping the last slot unused.
        if (stackDepth < indexStack.length - 1) {
            stateStack[stackDepth] = currentState;
            indexStack[stackDepth] = selectedIndex;
            itemStack[stackDepth] = itemIds[selectedIndex];
            stackDepth++;
        }
        loadState(nextState);
    }

    /**
     * Returns to the state on top of the stack, or hides the menu when the stack is empty.
     */
    private static void popState() {
        GameEngine.resetKeys();
        if (stackDepth > 0) {
            stackDepth--;
            currentState = stateStack[stackDepth];
            // The depth is decremented first, so loadState sees the remaining depth when it
            // decides whether to show the right command. Popping back to state 2 also zeroes
            // stackDepth, because loadState does so for that state.
            loadState(stateStack[stackDepth]);
            // Must follow loadState, which resets selectedIndex to the state's default; restoring
            // it afterwards returns the cursor to the row that was pushed from.
            selectedIndex = indexStack[stackDepth];
        } else {
            // An empty stack hides the menu without loading a state; currentState keeps its last
            // value.
            active = false;
        }
        GameEngine.frameDrawn = true;
    }

    /**
     * Shows confirmation state 9 with the given screen id, clearing the stack, since openMenu
     * always opens without pushing.
     */
    public static void showConfirm(int screenId, int hintStringId) {
        openMenu(9);
        hintId = hintStringId;
        confirmId = screenId;
    }

    /**
     * Like showConfirm but keeps the current menu on the stack so Back returns to it. pushState
     * loads state 9, which resets hintId, so the hint and screen are set after it.
     */
    private static void pushConfirm(int screenId, int hintStringId) {
        pushState(9);
        hintId = hintStringId;
        confirmId = screenId;
    }

    /**
     * With forceLoad false, a state that is already on the stack is only redrawn, not reloaded,
     * and the stack is kept. Otherwise the state is loaded and the stack is cleared. loadState
     * runs before the depth is zeroed, so its stackDepth > 0 test for the right command sees the
     * old depth.
     */
    public static void tryOpen(int nextState, boolean forceLoad) {
        GameEngine.resetKeys();
        if (!forceLoad && isOnStack(nextState)) {
            redraw = true;
            GameEngine.frameDrawn = true;
        } else {
            loadState(nextState);
            stackDepth = 0;
        }
    }

    /**
     * Linear scan of the saved states below stackDepth; stops at the first match.
     */
    private static boolean isOnStack(int value) {
        boolean found = false;
        for (int i = 0; i < stackDepth && !found; i++) {
            found = stateStack[i] == value;
        }
        return found;
    }

    public static void openMenu(int nextState) {
        tryOpen(nextState, true);
    }

    /**
     * Resets per-state fields and then fills them from the switch for nextState. A state with no
     * case leaves itemIds null. It always sets redraw and resets blinkTick, so a menu whose active
     * flag was cleared comes back on the next update.
     */
    private static void loadState(int nextState) {
        int[] itemIdsValue = null;
        int[] valueIdsValue = null;
        // State 9 keeps the header that the caller has set just before, for example headerId 7
        // before pushConfirm(7, 55).
        if (nextState != 9) {
            headerId = -1;
        }
        hintId = -1;
        leftCommand = -1;
        rightCommand = -1;
        // Default selection and scroll; some cases below override selectedIndex, and popState
        // overwrites it afterwards.
        selectedIndex = 0;
        scrollOffset = 0;
        scrollTimer = 0;

        // The reset to -1 above is overwritten at once, so every state starts with left command 2.
        // The right command is shown only when there is something to return to or for confirmation
        // 72, and cases may change either.
        leftCommand = 2;
        if (stackDepth > 0 || confirmId == 72) {
            rightCommand = 1;
        }

        switch (nextState) {
            case 1:
                hintId = 46;
                itemIdsValue = new int[]{2, 3};
                selectedIndex = 1;
                break;
            case 2:
                headerId = 11;
                itemIdsValue = new int[]{31, 8, 54, 53, 33, 56, 7};
                // Maps restoreIndex to a row of this seven-item list. For example, restoreIndex 6,
                // set by item 56, gives row 5, which is item 56, and restoreIndex 2, set by item
                // 54, gives row 2, which is item 54.
                if (restoreIndex == -1) {
                    selectedIndex = 0;
                } else if (restoreIndex > 2) {
                    selectedIndex = restoreIndex - 1;
                } else {
                    selectedIndex = restoreIndex;
                }
                // The main menu is the root: loading it drops the whole stack and removes the
                // right command. This also holds when pushState(2) has just saved an entry.
                stackDepth = 0;
                rightCommand = -1;
                break;
            case 3:
                // Item 101 is offered only in campaign play when no dialog is active.
                if (GameEngine.activeDialog == -1 && GameEngine.campaignMode) {
                    itemIdsValue = new int[]{5, 53, 33, 19, 101, 11, 7};
                } else {
                    itemIdsValue = new int[]{5, 53, 33, 19, 11, 7};
                }
                rightCommand = 1;
                break;
            case 4:
                hintId = 53;
                itemIdsValue = new int[]{16, 43};
                break;
            case 5:
                headerId = 8;
                itemIdsValue = new int[]{22, 23, 24, 26, 25, 27, 28, 29, 30};
                // Each value id pairs with the item at the same index; for example item 25 at
                // index 4 pairs with 524290, and both test bit 8 of unlockedModes.
                valueIdsValue = new int[]{524288, 524289, 524291, 524294, 524290, 524292, 524293, 524295, 524296};
                break;
            case 6:
                hintId = 137;
                headerId = GameEngine.campaignMode ? 31 : 8;
                itemIdsValue = new int[]{39, 40, 41};
                break;
            case 7:
                headerId = 31;
                itemIdsValue = new int[]{50, 49};
                break;
            case 8:
                hintId = 47;
                itemIdsValue = new int[]{2, 3};
                break;
            case 9:
                itemIdsValue = new int[]{2, 3};
                // When roundResult is 2 the confirmation offers no right command, so it cannot be
                // backed out of with that key.
                if (GameEngine.roundResult == 2) {
                    rightCommand = -1;
                }
                selectedIndex = 1;
                break;
            case 10:
                headerId = 31;
                hintId = 48;
                itemIdsValue = new int[]{2, 3};
                break;
            case 11:
                // This order is mirrored by the chooseLanguage cases in runCommand, so 458755 maps to
                // option 1 and 458753 to option 4.
                itemIdsValue = new int[]{458752, 458755, 458754, 458756, 458753, 458757, 458758};
                // The language list shows a right command only when it was pushed over another
                // menu.
                if (stackDepth != 0) {
                    rightCommand = 1;
                }
                break;
            case 12:
                hintId = 51;
                itemIdsValue = new int[]{2, 3};
                break;
            case 13:
                hintId = 71;
                itemIdsValue = new int[]{2, 3};
                selectedIndex = 1;
                break;
            case 15:
                headerId = 33;
                // On screen 5 this state is a two-choice list plus item 10 that remembers the last
                // choice; elsewhere it is the two choices with a hint.
                if (GameEngine.currentScreen() == 5) {
                    headerId = 33;
                    itemIdsValue = new int[]{134, 135, 10};
                    if (choiceSlot == -1) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = choiceSlot;
                    }
                } else {
                    hintId = 33;
                    itemIdsValue = new int[]{134, 135};
                }
                break;
            case 16:
                itemIdsValue = new int[]{5, 53, 33, 11, 7};
                rightCommand = 1;
                break;
        }

        // Committed at the end, after every case has been decided.
        currentState = nextState;
        itemIds = itemIdsValue;
        itemValueIds = valueIdsValue;
        redraw = true;
        blinkTick = 0;
        GameEngine.frameDrawn = true;
    }

    /**
     * Runs once per frame. Only one key action is handled per call, in the order of the if chain,
     * so moving the selection wins over selecting when both are pressed.
     */
    public static void update() {
        if (!active) {
            // Activation frame: the menu becomes visible here and no key is processed until the
            // next call.
            if (redraw) {
                active = true;
                return;
            }
            return;
        }

        // Clearing redraw means a later close that clears active stays closed, unless a loadState
        // sets redraw again.
        redraw = false;
        blinkTick++;
        scrollTimer++;
        GameEngine.frameDrawn = false;
        if (itemIds == null) {
            return;
        }

        // Next item, wrapping from the last row to row 0; blinkTick and scrollTimer restart so the
        // markers and marquee start over.
        if (GameEngine.wasPressed(8196)) {
            blinkTick = 0;
            selectedIndex++;
            scrollTimer = 0;
            if (selectedIndex >= itemIds.length) {
                selectedIndex = 0;
            }
        } else if (GameEngine.wasPressed(130)) {
            blinkTick = 0;
            selectedIndex--;
            scrollTimer = 0;
            if (selectedIndex < 0) {
                selectedIndex = itemIds.length - 1;
            }
        } else if (GameEngine.wasPressed(394240)) {
            // Runs the selected item with direction 0.
            runCommand(itemIds[selectedIndex], 0);
        } else if (GameEngine.wasPressed(524288)) {
            // Back handling depends on the state; each branch below covers one case before the
            // general pop at the end.
            if (currentState == 10) {
                // popState reloads the previous state, but clearFlags then hides it and the game
                // switches to screen 15 instead.
                popState();
                clearFlags();
                GameEngine.setScreen(15);
            } else if (currentState == 3) {
                closeMenu();
            } else if (currentState == 16) {
                // Marks no state before closeMenu.
                currentState = -1;
                closeMenu();
            } else if (currentState == 6) {
                // After a progress reset the level select has a stale stack beneath it, so Back
                // goes to the main menu. Loading state 2 then zeroes the stack.
                if (backToMainMenu) {
                    pushState(2);
                    backToMainMenu = false;
                } else {
                    popState();
                }
            } else if (currentState == 9 && GameEngine.activeDialog == 0 && confirmId == 72) {
                active = false;
                GameEngine.invalidateScreen();
            } else if (currentState == 2 || GameEngine.currentScreen() == 3 || GameEngine.currentScreen() == 18 || ((currentState == 12 || currentState == 13) && GameEngine.roundResult == 2)) {
                // Back is ignored on these screens.
            } else {
                // Default Back: pop one level, or hide the menu if the stack is empty.
                popState();
            }
        } else if (GameEngine.wasPressed(2064)) {
            // Left and right presses pass -1 and +1; runCommand only acts on them for item 25.
            runCommand(itemIds[selectedIndex], 1);
        } else if (GameEngine.wasPressed(520)) {
            runCommand(itemIds[selectedIndex], -1);
        }
    }

    private static void clearFlags() {
        active = false;
        redraw = false;
    }

    /**
     * Draws the menu. For state 16 it first draws the level map, even while the menu is hidden.
     */
    public static void paint(Graphics graphics) {
        if (currentState == 16) {
            GameEngine.paintLevelMap(graphics);
        }
        if (!active) {
            return;
        }

        TextRenderer.setFont(3);

        // Height in pixels available for rows. With a line height of 17, 115 / 17 gives 6 visible
        // rows.
        int maxListHeight = 115;
        int lineHeight = TextRenderer.lineHeight() + TextRenderer.lineSpacing();
        int visibleCount = maxListHeight / lineHeight;
        // Exclusive end of the visible window.
        int lastVisible = Math.min(scrollOffset + visibleCount, itemIds.length);

        // Scroll so that the selected item stays visible
        while (selectedIndex < scrollOffset) {
            scrollOffset--;
            lastVisible--;
        }
        // Slides the window until the selection is inside it. For example, with 9 items, 6 visible
        // and offset 0, selecting row 7 gives lastVisible 6, so the loop runs twice and ends with
        // offset 2 and lastVisible 8. After wrapping to row 0, the loop above instead walks the
        // offset back down.
        while (selectedIndex >= lastVisible) {
            scrollOffset++;
            lastVisible++;
        }

        // Height of the list block; a hint adds two extra lines above the rows.
        int visibleRows = Math.min(visibleCount, itemIds.length);
        int totalHeight = lineHeight * visibleRows;
        if (hintId != -1) {
            totalHeight += lineHeight + lineHeight;
        }

        // Centres the block on y 132. For example, 6 rows of 17 plus 34 for a hint makes 136, so
        // offsetY is 132 - 68 = 64.
        int offsetY = menuCenterY() - (totalHeight >> 1);
        // These screens and state 11 get a screen title; the rest draw a band behind the list that
        // starts one line above it.
        if (GameEngine.currentScreen() == 3 || GameEngine.currentScreen() == 5 || GameEngine.currentScreen() == 15 || 11 == currentState) {
            if (headerId != -1) {
                GameEngine.drawScreenTitle(graphics, headerId);
            }
        } else {
            ScreenPainter.drawBand(graphics, offsetY - lineHeight, lineHeight + totalHeight);
        }

        if (hintId != -1) {
            TextRenderer.setFont(3);
            // The hint is wrapped to 156 pixels, centred at x 88, and drawn 7 pixels above the
            // block top; the rows start two lines lower.
            TextRenderer.drawIndexedWrapped(graphics, hintId, 176 >> 1, offsetY - 7, 156, 17);
        }

        TextRenderer.setFont(3);
        int y = offsetY;
        if (hintId != -1) {
            y += lineHeight + lineHeight;
        }

        for (int i = scrollOffset; i < lastVisible; i++) {
            highlightStyle = 0;
            int id = itemIds[i];
            String label = itemLabel(id);
            boolean enabledItem = isItemEnabled(id);
            // Puzzle arrows appear only on item 25, while it is selected and more than one puzzle
            // is unlocked.
            boolean showPuzzleArrows = id == 25 && GameEngine.puzzlesUnlocked > 1 && itemIds[selectedIndex] == 25;

            // Folds blinkTick into the sequence 0, 1, 2, 1, so the markers move out and back by up
            // to 2 pixels.
            int blink = blinkTick % 4;
            if (blink > 2) {
                blink = 4 - blink;
            }
            if (showPuzzleArrows) {
                // Adds 15 pixels so the selection markers sit outside the puzzle arrows.
                blink += 15;
            }

            int lineY = y;
            if (i == selectedIndex) {
                highlightStyle = 1;
                int half = TextRenderer.textWidth(label) >> 1;
                half += 5 + blink;
                // Markers from menuIcons frames 8 and 9 sit left and right of the text, centred at
                // x 88, 5 pixels plus the pulse beyond half the label width.
                ImageBank.menuIcons.drawLine(graphics, 8, 88 - half, lineY, 0);
                ImageBank.menuIcons.drawLine(graphics, 9, 88 + half, lineY, 0);
            }

            TextRenderer.setFontStyle(highlightStyle);
            TextRenderer.drawText(graphics, label, 88, lineY, 3);

            if (showPuzzleArrows) {
                int half = (TextRenderer.textWidth(label) >> 1) + 15;
                // Each arrow appears only if there is a puzzle in that direction; for example,
                // puzzleIndex 0 shows only the right arrow.
                if (GameEngine.puzzleIndex > 0) {
                    ImageBank.menuIcons.drawLine(graphics, 4, 88 - half, lineY, 0);
                }
                if (GameEngine.puzzleIndex + 1 < GameEngine.puzzlesUnlocked) {
                    ImageBank.menuIcons.drawLine(graphics, 5, 88 + half, lineY, 0);
                }
            }

            if (!enabledItem) {
                // Lock overlay sized to the label width
                int width = TextRenderer.textWidth(label.trim());
                // Picks one of 7 overlay frames by trimmed label width: 52 pixels or less gives 0,
                // then one frame per 10 pixels, so 53 to 61 gives 1, 80 gives 3, and 103 or more
                // is capped at 6.
                int frame = 0;
                if (width > 52) {
                    frame = (width - 52) / 10 + 1;
                }
                if (frame > 6) {
                    frame = 6;
                }
                ImageBank.lockMarks.drawLine(graphics, frame, 88, lineY, 0);
            }
            y += lineHeight;
        }

        // Up and down arrows appear only when rows are hidden above or below the window.
        if (scrollOffset > 0) {
            ImageBank.menuIcons.drawLine(graphics, 10, 88, offsetY - 11, 0);
        }
        if (lastVisible < itemIds.length) {
            ImageBank.menuIcons.drawLine(graphics, 11, 88, offsetY + totalHeight - lineHeight + 15, 0);
        }

        // Value line for the selected item, drawn as a marquee in a 12-pixel bar near the bottom
        // of the screen.
        if (itemValueIds != null) {
            TextRenderer.setFont(0);
            String line = itemValueLabel(itemValueIds[selectedIndex]);
            // At scrollTimer 0 this is -10, and Java's remainder keeps the sign, so x is 186, just
            // past the right edge. At scrollTimer 7 it is 20, so x is 156. The text moves left by
            // about 4 pixels per frame.
            int marqueePos = scrollTimer * 30 / 7 - 10;
            if (line != null) {
                ScreenPainter.fillRectColor(graphics, -268435456, 0, 193, 176, 12);
                int length = TextRenderer.textWidth(line);
                // The cycle length is the screen width plus the text width plus a 22-pixel gap, so
                // the text fully leaves the screen before it restarts from the right.
                int offset = 176 + length + 22;
                offset = marqueePos % offset;
                TextRenderer.setFontStyle(0);
                TextRenderer.drawText(graphics, line, 176 - offset, 199, 6);
            }
        }

        // Soft keys are chosen per frame: a locked selected item hides the left command, and
        // states 12 and 13 hide the right one when roundResult is 2.
        int leftCommandIndex = leftCommand;
        int rightCommandIndex = rightCommand;
        if (isItemEnabled(itemIds[selectedIndex])) {
            if ((currentState == 12 || currentState == 13) && GameEngine.roundResult == 2) {
                rightCommandIndex = -1;
            }
        } else {
            leftCommandIndex = -1;
        }

        ScreenPainter.drawBarIcons(graphics, leftCommandIndex, rightCommandIndex, -1, -1);
    }

    /**
     * Both branches return 132, so every screen centres the list at the same height.
     */
    private static int menuCenterY() {
        if (GameEngine.currentScreen() == 5) {
            return 132;
        }
        return 132;
    }

    /**
     * Items 22 to 30 each check one bit of GameEngine.flags, in item order from bit 0 to bit 8.
     */
    private static boolean isItemEnabled(int itemId) {
        switch (itemId) {
            case 22:
                return (GameEngine.unlockedModes & 1) != 0;
            case 23:
                return (GameEngine.unlockedModes & 2) != 0;
            case 24:
                return (GameEngine.unlockedModes & 4) != 0;
            case 25:
                return (GameEngine.unlockedModes & 8) != 0;
            case 26:
                return (GameEngine.unlockedModes & 16) != 0;
            case 27:
                return (GameEngine.unlockedModes & 32) != 0;
            case 28:
                return (GameEngine.unlockedModes & 64) != 0;
            case 29:
                return (GameEngine.unlockedModes & 128) != 0;
            case 30:
                return (GameEngine.unlockedModes & 256) != 0;
            // Item 41 depends on hardUnlocked rather than a mode bit; any other item id counts as
            // enabled.
            case 41:
                return GameEngine.hardUnlocked;
        }
        return true;
    }

    /**
     * Most labels come straight from the string table; items 16, 43 and 104/105 swap in a string
     * for the current setting, and item 25 adds the puzzle number.
     */
    private static String itemLabel(int itemId) {
        String label = TextRenderer.getString(itemId);
        switch (itemId) {
            case 16:
                return TextRenderer.getString(MusicPlayer.isMusicEnabled() ? 17 : 18);
            case 25:
                // Puzzle numbers are shown 1-based, so puzzleIndex 0 reads as 1.
                label = label + " " + (GameEngine.puzzleIndex + 1);
                break;
            case 43:
                return TextRenderer.getString(GameEngine.tipsEnabled ? 44 : 45);
            case 104:
            case 105:
                return TextRenderer.getString(MusicPlayer.isMuted() ? 104 : 105);
        }
        return label;
    }

    /**
     * Returns the value-line text for a value id, or null when there is no line; paint skips the
     * bar on null.
     */
    private static String itemValueLabel(int valueId) {
        String value = null;
        if (valueId == -1) {
            return null;
        }

        // Both strings are looked up for every non -1 id, even when the chosen branch uses
        // neither.
        String enabledText = TextRenderer.getString(valueId);
        String disabledText = TextRenderer.getString(524297);
        switch (valueId) {
            default:
                value = enabledText;
                break;
            case 41:
                value = GameEngine.hardUnlocked ? null : disabledText;
                break;
            case 524288:
                value = (GameEngine.unlockedModes & 1) != 0 ? enabledText : disabledText;
                break;
            case 524289:
                value = (GameEngine.unlockedModes & 2) != 0 ? enabledText : disabledText;
                break;
            case 524290:
                value = (GameEngine.unlockedModes & 8) != 0 ? enabledText : disabledText;
                break;
            case 524291:
                value = (GameEngine.unlockedModes & 4) != 0 ? enabledText : disabledText;
                break;
            case 524292:
                value = (GameEngine.unlockedModes & 32) != 0 ? enabledText : disabledText;
                break;
            case 524293:
                value = (GameEngine.unlockedModes & 64) != 0 ? enabledText : disabledText;
                break;
            case 524294:
                value = (GameEngine.unlockedModes & 16) != 0 ? enabledText : disabledText;
                break;
            case 524295:
                // The last two modes use their own locked strings, 129 and 130, in place of the
                // shared 524297.
                value = (GameEngine.unlockedModes & 128) != 0 ? enabledText : TextRenderer.getString(129);
                break;
            case 524296:
                value = (GameEngine.unlockedModes & 256) != 0 ? enabledText : TextRenderer.getString(130);
                break;
        }
        return value;
    }

    /**
     * Performs an item's action. A non-zero direction means left or right and only moves the
     * puzzle of item 25. Direction 0 means select; for items 2 and 3, the two entries of every
     * two-item list, the action depends on currentState and, in state 9, on confirmId.
     */
    private static void runCommand(int commandId, int direction) {
        blinkTick = 0;
        if (direction != 0) {
            switch (commandId) {
                case 25:
                    GameEngine.selectPuzzle(GameEngine.puzzleIndex + direction, false);
                    break;
            }
        } else {
            switch (commandId) {
                case 2:
                    // In state 1, the first entry turns music on and unmutes, and the second turns
                    // both off; either way the menu closes.
                    if (currentState == 1) {
                        GameEngine.mainMenuFrames = 0;
                        active = false;
                        MusicPlayer.setMusicEnabled(true);
                        MusicPlayer.unmute(true);
                    } else if (currentState == 8) {
                        active = false;
                        GameEngine.tipsEnabled = true;
                        startCampaign(false, -1);
                    } else if (currentState == 10) {
                        active = false;
                        startCampaign(false, 0);
                    } else if (currentState == 12) {
                        // Offers state 13 instead of an immediate retry after more than three
                        // retries in campaign play, outside mode 3, when the easier retry has not
                        // yet been taken. For example, retryCount 4 in mode 0 opens state 13,
                        // while retryCount 3 retries at once.
                        if (GameEngine.gameMode != 3 && GameEngine.retryCount > 3 && !GameEngine.easierRetry && GameEngine.campaignMode) {
                            openMenu(13);
                            break;
                        } else {
                            active = false;
                            GameEngine.retryRound();
                            break;
                        }
                    } else if (currentState == 13) {
                        active = false;
                        GameEngine.easierRetry = true;
                        GameEngine.retryRound();
                    } else if (currentState == 9) {
                        switch (confirmId) {
                            case 7:
                                active = false;
                                GameEngine.releaseResources();
                                GameEngine.setScreen(14);
                                break;
                            case 11:
                                active = false;
                                restoreIndex = -1;
                                GameEngine.releaseResources();
                                GameEngine.setScreen(23);
                                break;
                            case 19:
                                GameEngine.retryRound();
                                exitRequested = true;
                                active = false;
                                currentState = -1;
                                break;
                            case 49:
                                // Confirmation 49 wipes campaign progress and flags, keeps
                                // hardUnlocked across resetFlags, and saves slots 3, 4 and 6.
                                GameEngine.furthestLevel = 0;
                                GameEngine.furthestStage = 0;
                                GameEngine.campaignScore = 0;
                                GameEngine.resetCounter();
                                GameEngine.setLevel(0, 0);
                                GameEngine.selectLevel(0);
                                GameEngine.resetStats();
                                GameEngine.saveSlot(3);
                                GameEngine.campaignMode = true;
                                GameEngine.resetCursor(true);
                                GameEngine.clearEntries();
                                {
                                    boolean hasExpansion = GameEngine.hardUnlocked;
                                    GameEngine.resetFlags();
                                    GameEngine.hardUnlocked = hasExpansion;
                                }
                                GameEngine.saveSlot(3);
                                GameEngine.saveSlot(4);
                                GameEngine.saveSlot(6);
                                // Pops the confirmation and then pushes level select. backToMainMenu
                                // makes Back from there go to the main menu.
                                popState();
                                pushState(6);
                                backToMainMenu = true;
                                break;
                            // Confirmation 72 and 101 leave the menu for screens 13 and 25.
                            case 72:
                                active = false;
                                GameEngine.setScreen(13);
                                break;
                            case 101:
                                active = false;
                                GameEngine.setScreen(25);
                                break;
                        }
                    }
                    break;
                case 3:
                    if (currentState == 1) {
                        active = false;
                        MusicPlayer.setMusicEnabled(false);
                        MusicPlayer.unmute(false);
                    } else if (currentState == 8) {
                        active = false;
                        GameEngine.tipsEnabled = false;
                        startCampaign(false, -1);
                    } else if (currentState == 10) {
                        active = false;
                        startCampaign(false, -1);
                    } else if (currentState == 12) {
                        active = false;
                        GameEngine.setScreen(23);
                    } else if (currentState == 13) {
                        active = false;
                        GameEngine.easierRetry = false;
                        GameEngine.retryRound();
                    } else if (currentState == 9) {
                        switch (confirmId) {
                            default:
                                popState();
                                break;
                            case 72:
                                active = false;
                                GameEngine.invalidateScreen();
                                break;
                        }
                    }
                    break;
                case 4:
                    popState();
                    break;
                case 5:
                    closeMenu();
                    currentState = -1;
                    break;
                // The header id equals the command id, so the confirmation title matches the item
                // that opened it; loadState keeps the header for state 9.
                case 7:
                    headerId = 7;
                    pushConfirm(commandId, 55);
                    break;
                case 8:
                    pushState(5);
                    break;
                case 10:
                    active = false;
                    startNewGame();
                    break;
                case 11:
                    pushConfirm(commandId, 52);
                    break;
                case 12:
                    break;
                case 14:
                case 82:
                    break;
                case 16:
                    MusicPlayer.setMusicEnabled(!MusicPlayer.isMusicEnabled());
                    MusicPlayer.playTrack(GameEngine.currentScreen() == 5 ? 1 : 0, false);
                    break;
                case 19:
                    pushConfirm(commandId, 51);
                    break;
                case 22:
                    chooseGameMode(0);
                    // Only this mode sets restoreIndex, to 1, so the main menu reopens on item 8
                    // at row 1.
                    restoreIndex = 1;
                    break;
                case 23:
                    chooseGameMode(1);
                    break;
                case 24:
                    chooseGameMode(2);
                    break;
                case 25:
                    chooseGameMode(3);
                    break;
                case 26:
                    chooseGameMode(4);
                    break;
                case 27:
                    chooseGameMode(5);
                    break;
                case 28:
                    chooseGameMode(6);
                    break;
                case 29:
                    chooseGameMode(7);
                    break;
                case 30:
                    chooseGameMode(8);
                    break;
                case 31:
                    // Row 0 of the main menu is item 31, so returning lands on it.
                    restoreIndex = 0;
                    beginGame();
                    break;
                case 32:
                    active = false;
                    break;
                case 33:
                    pushState(15);
                    break;
                case 35:
                    active = false;
                    GameEngine.pushScreen(16);
                    break;
                case 39:
                    active = false;
                    chooseDifficulty(0);
                    break;
                case 40:
                    active = false;
                    chooseDifficulty(1);
                    break;
                case 41:
                    // A locked item 41 does nothing and the menu stays open.
                    if (GameEngine.hardUnlocked) {
                        active = false;
                        chooseDifficulty(2);
                    }
                    break;
                case 42:
                    // Leaves campaign play and hands a random mode index from 0 to 9 to
                    // chooseGameMode.
                    active = false;
                    GameEngine.campaignMode = false;
                    // The random choice loops until it hits a set bit among bits 0 to 8. If
                    // GameEngine.flags has none of those bits set, it never ends.
                    int randomSlot = 0;
                    // Pick a random unlocked slot
                    do {
                        randomSlot = GameEngine.randomRange(0, 9);
                    } while ((GameEngine.unlockedModes & (1 << randomSlot)) == 0);
                    chooseGameMode(randomSlot);
                    break;
                case 43:
                    // The new tips setting is saved to slot 0 at once, unlike item 58, which only
                    // toggles it.
                    GameEngine.tipsEnabled = !GameEngine.tipsEnabled;
                    GameEngine.saveSlot(0);
                    break;
                case 49:
                    pushConfirm(49, 128);
                    break;
                case 50:
                    active = false;
                    startCampaign(true, -1);
                    break;
                case 53:
                    pushState(4);
                    break;
                case 54:
                    // The clip is stopped only when music is on and the current screen is 5.
                    if (MusicPlayer.isMusicEnabled() && GameEngine.currentScreen() == 5) {
                        MusicPlayer.stopClip();
                    }
                    // restoreIndex 2 maps to row 2 of the main menu, which is item 54.
                    restoreIndex = 2;
                    active = false;
                    GameEngine.pushScreen(22);
                    break;
                case 56:
                    // restoreIndex 6 maps to row 5 of the main menu, which is item 56.
                    restoreIndex = 6;
                    active = false;
                    GameEngine.pushScreen(7);
                    break;
                case 57:
                    pushState(11);
                    break;
                case 58:
                    GameEngine.tipsEnabled = !GameEngine.tipsEnabled;
                    break;
                case 101:
                    pushConfirm(commandId, 106);
                    break;
                case 104:
                case 105:
                    MusicPlayer.unmute(!MusicPlayer.isMuted());
                    break;
                case 134:
                    // choiceSlot records the row so state 15 reopens on the same choice.
                    choiceSlot = 0;
                    active = false;
                    GameEngine.setMenuKind(0);
                    GameEngine.pushScreen(20);
                    break;
                case 135:
                    choiceSlot = 1;
                    active = false;
                    GameEngine.setMenuKind(1);
                    GameEngine.pushScreen(20);
                    break;
                case 458752:
                    chooseLanguage(0);
                    break;
                case 458753:
                    chooseLanguage(4);
                    break;
                case 458754:
                    chooseLanguage(2);
                    break;
                case 458755:
                    chooseLanguage(1);
                    break;
                case 458756:
                    chooseLanguage(3);
                    break;
                case 458757:
                    chooseLanguage(6);
                    break;
                case 458758:
                    chooseLanguage(5);
                    break;
                default:
                    new StringBuffer().append("Unknown string index to excecute: ").append(commandId).toString();
                    break;
            }
        }
    }

    /**
     * Sets the language, then reloads the main menu with a cleared stack when the list was pushed
     * over a menu; when opened at the root, it just hides the menu.
     */
    private static void chooseLanguage(int languageId) {
        GameEngine.setLanguage(languageId);
        if (stackDepth != 0) {
            openMenu(2);
        } else {
            active = false;
        }
    }

    /**
     * Hides the menu and marks no state. Music is resumed for level screen 10 with no dialog and
     * roundResult 0, and for screen 17; if resuming fails while music is enabled, the screen's
     * music is restarted.
     */
    private static void closeMenu() {
        active = false;
        currentState = -1;
        GameEngine.invalidateScreen();
        if (GameEngine.currentScreen() == 10 && GameEngine.activeDialog == -1 && GameEngine.roundResult == 0) {
            if (!MusicPlayer.resume() && MusicPlayer.isMusicEnabled()) {
                GameEngine.playLevelMusic();
            }
        } else if (GameEngine.currentScreen() == 17 && !MusicPlayer.resume() && MusicPlayer.isMusicEnabled()) {
            MusicPlayer.playTrack(2, true);
        }
    }

    /**
     * With a saved game, shows state 7 to choose between items 50 and 49; otherwise it enters
     * campaign mode and goes straight to state 6.
     */
    private static void beginGame() {
        int nextState;
        if (GameEngine.hasSavedGame()) {
            nextState = 7;
        } else {
            GameEngine.campaignMode = true;
            nextState = 6;
        }
        pushState(nextState);
    }

    /**
     * Starts a campaign at level 0, stage 0 with dialog 1 active and switches to screen 8.
     */
    private static void startNewGame() {
        GameEngine.campaignMode = true;
        GameEngine.activeDialog = 1;
        GameEngine.setLevel(0, 0);
        GameEngine.setScreen(8);
    }

    /**
     * Resumes from the furthest level when continueSaved is true and a save exists; otherwise it
     * resets campaign progress and uses initialState as the active dialog, -1 or 0 as passed here.
     * The resume path goes to screen 25 and the fresh path to screen 26.
     */
    private static void startCampaign(boolean continueSaved, int initialState) {
        boolean hasSave = false;
        // hasSave stays false when continueSaved is false, so existing saves are ignored.
        if (continueSaved) {
            hasSave = GameEngine.hasSavedGame();
        }
        GameEngine.campaignMode = true;
        GameEngine.resetCursor(true);
        int screenId;
        if (hasSave) {
            GameEngine.activeDialog = -1;
            GameEngine.setLevel(GameEngine.furthestLevel, GameEngine.furthestStage);
            GameEngine.selectLevel(GameEngine.furthestLevel);
            if (GameEngine.playerName == "") {
                GameEngine.loadName();
            }
            screenId = 25;
        } else {
            GameEngine.furthestLevel = 0;
            GameEngine.furthestStage = 0;
            GameEngine.activeDialog = initialState;
            GameEngine.campaignScore = 0;
            GameEngine.resetCounter();
            GameEngine.setLevel(0, 0);
            GameEngine.selectLevel(0);
            GameEngine.resetStats();
            // Only slot 3 is saved on a fresh start, after the reset values are in place.
            GameEngine.saveSlot(3);
            screenId = 26;
        }
        GameEngine.setScreen(screenId);
    }

    /**
     * Starts free play in the given mode and pushes state 6. A mode whose bit in unlockedModes is
     * clear is ignored, and the menu stays on the same row.
     */
    private static void chooseGameMode(int modeIndex) {
        if ((GameEngine.unlockedModes & (1 << modeIndex)) != 0) {
            GameEngine.activeDialog = -1;
            active = false;
            GameEngine.campaignMode = false;
            GameEngine.resetCounter();
            GameEngine.setLevel(0, 0);
            GameEngine.gameMode = modeIndex;
            // active was cleared above, but loadState sets redraw, so update turns state 6 back on
            // at the next frame.
            pushState(6);
        }
    }

    /**
     * Stores the difficulty and switches to screen 15 for campaign play or screen 8 otherwise.
     */
    private static void chooseDifficulty(int difficultyLevel) {
        GameEngine.difficulty = difficultyLevel;
        GameEngine.setScreen(GameEngine.campaignMode ? 15 : 8);
    }
}
