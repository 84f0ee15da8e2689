/*
 * Moves a cursor over the board grid and turns key input into board actions. Each frame, tick
 * reads held and freshly pressed keys and repeats moves after a short delay. It keeps the cursor
 * on the inner cells and works out its pixel position from the cell under it. All state is static
 * and shared with PipeBoard and GameEngine. resetState has to run once the board cells exist,
 * before the first tick, and paint draws the position that tick last computed.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardController
{

	public BoardController()
	{
	}

	/**
	 * Puts the cursor back on the centre cell, clears the hold counters and the pause and lock
	 * flags, restarts cursor animation 0 and sets canMove. It reads PipeBoard.cells through
	 * centerCursor, so the board must already be built.
	 */
	public static void resetState()
	{
		shiftHeld = false;
		centerCursor();
		horizontalHoldTicks = verticalHoldTicks = 0;
		idleTicks = tickCounter = 0;
		directionPressed = cursorFollowed = paused = locked = false;
		lockedChoice = 0;
		GameEngine.startAnim(cursorState, 0);
		cursorDelay = 0;
		followTimer = 0;
		needsRefresh = false;
		canMove = true;
	}

	/**
	 * Does nothing while paused. The order matters: hold counters are reset first, shift editing
	 * runs before movement, and the cursor position is computed after movement, so the commit,
	 * preview and animation steps all see this frame's cell.
	 */
	public static void tick()
	{
		if (paused)
			return;
		tickCounter++;
		int prevCol = boardCol;
		int prevRow = boardRow;
		// A fresh press on either axis zeroes that axis's counter, so the first move happens on
		// the same frame as the press.
		if (GameEngine.wasPressed(4680) || GameEngine.wasPressed(18704))
			horizontalHoldTicks = 0;
		if (GameEngine.wasPressed(450) || GameEngine.wasPressed(28676))
			verticalHoldTicks = 0;
		// With INITIAL_DELAY 2 and REPEAT_DELAY 1, counter 0 is due, counter 1 is not, and every
		// count from 2 on is due. A held key therefore moves on its first frame, skips one frame,
		// then moves every frame.
		boolean horizontalDue = horizontalHoldTicks < INITIAL_DELAY ? horizontalHoldTicks == 0 : (horizontalHoldTicks - INITIAL_DELAY) % REPEAT_DELAY == 0;
		boolean verticalDue = verticalHoldTicks < INITIAL_DELAY ? verticalHoldTicks == 0 : (verticalHoldTicks - INITIAL_DELAY) % REPEAT_DELAY == 0;
		// While shift is held, the editing keys are handled first; the result of applyInput is
		// ignored.
		if (shiftHeld)
			applyInput();
		// With shift held only a reduced set of keys moves the cursor
		int inputMask = shiftHeld ? 131102 : 65535;
		// Each direction accepts several keys given as one mask, and ANDing with inputMask removes
		// the keys that are not allowed while shift is held.
		boolean upKey = GameEngine.isHeld(0x1c2 & inputMask);
		boolean downKey = GameEngine.isHeld(0x7004 & inputMask);
		boolean leftKey = GameEngine.isHeld(0x1248 & inputMask);
		boolean rightKey = GameEngine.isHeld(0x4910 & inputMask);
		// Opposite directions are tested separately, so if both are held, both moves run in the
		// same frame.
		if (upKey && verticalDue)
			pressDirection(1, true);
		if (downKey && verticalDue)
			pressDirection(2, true);
		if (leftKey && horizontalDue)
			pressDirection(3, true);
		if (rightKey && horizontalDue)
			pressDirection(4, true);
		// The counters grow only while a key on that axis is held. After a release they keep their
		// value until the next fresh press zeroes them.
		if (leftKey || rightKey)
			horizontalHoldTicks++;
		if (upKey || downKey)
			verticalHoldTicks++;
		if (GameEngine.wasPressed(32 & inputMask))
			GameEngine.incrementFade();
		// Screen position of the cell under the cursor
		byte b0[] = PipeBoard.cells[boardCol + boardRow * 10];
		int targetX;
		int targetY;
		// Mode 6 leaves out the per-row and per-column shift offsets that the other modes add.
		if (GameEngine.gameMode == 6)
		{
			targetX = b0[0] * 14 + (b0[6] * 14 >> 8) + 7 + GameEngine.boardOffsetX;
			targetY = b0[1] * 14 + (b0[7] * 14 >> 8) + 7 + GameEngine.boardOffsetY;
		}
		else
		{
			targetX = b0[0] * 14 + ((b0[6] + PipeBoard.rowOffsets[b0[1]]) * 14 >> 8) + 7 + GameEngine.boardOffsetX;
			targetY = b0[1] * 14 + ((b0[7] + PipeBoard.columnOffsets[b0[0]]) * 14 >> 8) + GameEngine.boardOffsetY + 7;
		}
		cursorX = targetX;
		cursorY = targetY;
		// The flag builds up across frames when the cursor moves or the board changes, and it is
		// forced off while PipeBoard.busyCount is nonzero.
		needsRefresh |= boardCol != prevCol || boardRow != prevRow || PipeBoard.changed;
		needsRefresh &= PipeBoard.busyCount == 0;
		// Acknowledging only after reading makes sure each board change is counted once.
		if (PipeBoard.changed)
			PipeBoard.acknowledgeChange();
		// While a combo is running and the engine is idle, the connected group is rebuilt from the
		// cursor cell each frame, with the old highlight range cleared first.
		if (GameEngine.busyState == 0 && GameEngine.comboTimer > 0)
		{
			PipeBoard.highlightFrom = PipeBoard.highlightTo = 0;
			PipeBoard.floodConnect(boardCol, boardRow, false, false, false);
		}
		// idleTicks is zeroed by pressDirection and commitAction. Because the auto commit checks
		// for exactly 5, it fires once, on the fifth tick after the last move or commit.
		idleTicks++;
		boolean doAction = GameEngine.wasPressed(132096) && !shiftHeld;
		boolean autoAction = idleTicks == 5 && autoCommit;
		if (doAction || autoAction)
			commitAction(autoAction);
		// In mode 4, a locked cursor previews the row for directions 3 and 4 or the column for 1
		// and 2, once a direction is chosen. An unlocked cursor spreads the highlight after a
		// direction or on the first idle frame.
		if (GameEngine.gameMode == 4)
			if (locked == true)
			{
				if (lockedChoice != 0)
					if (lockedChoice == 3 || lockedChoice == 4)
						PipeBoard.previewRow(boardRow, false);
					else
						PipeBoard.previewColumn(boardCol, false);
			}
			else
			if (lockedChoice != 0 || idleTicks == 1)
				PipeBoard.spreadHighlight(false);
		// undo is the last operand, so it only runs when every other check passes, and movesMade
		// drops only if the undo actually took a move back.
		if (GameEngine.gameMode == 3 && GameEngine.roundResult == 0 && GameEngine.wasPressed(32) && GameEngine.gameMode == 3 && !GameEngine.isHeld(1024) && (GameEngine.moveLimit <= 0 || GameEngine.movesMade < GameEngine.moveLimit) && PipeBoard.undo())
			GameEngine.movesMade--;
		BitmapFont cursorimg;
		if ((cursorimg = ImageBank.cursorSprite) != null)
		{
			// A nonzero cursorDelay holds the current frame for that many ticks after a new
			// animation starts.
			if (cursorDelay == 0)
				GameEngine.advanceFrame(cursorimg, cursorState, false);
			else
				cursorDelay--;
			// Once cursorState[3] becomes nonzero, the next animation is picked: 7 for round
			// result 1, none for result 2, 2 while locked, otherwise 0.
			if (cursorState[3] != 0)
			{
				int targetAnim = GameEngine.roundResult == 1 ? 7 : GameEngine.roundResult == 2 ? -1 : locked == true ? 2 : 0;
				if (targetAnim != -1)
					GameEngine.startAnim(cursorState, targetAnim);
			}
		}
		// These flags last one tick, so pressDirection accepts at most one move not made by the
		// player per tick.
		directionPressed = cursorFollowed = false;
		if (followTimer > 0)
			followTimer--;
	}

	/**
	 * The shift editing keys are checked in a fixed order and only the first match acts: copy,
	 * paste, lower or raise the cell kind, rebuild the board, or launch in direction 3, 4, 1 or 2.
	 * It returns false only when none of them, nor keys 32 or 65536, was pressed; otherwise it
	 * clears shiftPending. Key 65536 also sets pendingCommand to 1.
	 */
	private static boolean applyInput()
	{
		byte cell[] = PipeBoard.cells[boardCol + boardRow * 10];
		if (GameEngine.wasPressed(4096))
		{
			GameEngine.showToast("copy", false);
			GameEngine.copyTile(cell, clipboard);
		}
		else
		if (GameEngine.wasPressed(16384))
		{
			GameEngine.showToast("paste", false);
			// Pasting onto a cell of the same kind as the clipboard removes that cell instead of
			// overwriting it.
			if (GameEngine.cellKind(cell) == GameEngine.cellKind(clipboard))
				GameEngine.killUnit(cell, false, false, true);
			else
				GameEngine.copyTile(clipboard, cell);
		}
		else
		if (GameEngine.wasPressed(64))
			GameEngine.setCellValue(cell, GameEngine.cellKind(cell) - 1);
		else
		if (GameEngine.wasPressed(256))
			GameEngine.setCellValue(cell, GameEngine.cellKind(cell) + 1);
		else
		if (GameEngine.wasPressed(1024))
			PipeBoard.init();
		else
		if (GameEngine.wasPressed(512))
			PipeBoard.launchAt(boardCol, boardRow, 3, true);
		else
		if (GameEngine.wasPressed(2048))
			PipeBoard.launchAt(boardCol, boardRow, 4, true);
		else
		if (GameEngine.wasPressed(128))
			PipeBoard.launchAt(boardCol, boardRow, 1, true);
		else
		if (GameEngine.wasPressed(8192))
			PipeBoard.launchAt(boardCol, boardRow, 2, true);
		else
		if (!GameEngine.wasPressed(32))
		{
			if (!GameEngine.wasPressed(65536))
				return false;
			GameEngine.pendingCommand = 1;
		}
		PipeBoard.shiftPending = false;
		return true;
	}

	/**
	 * dir is 1 to 4 and indexes dxOffsets, dyOffsets and directionAnims. Calls not made by the
	 * player are limited to one per tick through cursorFollowed and start a 4-frame followTimer.
	 * No moves happen once the round has a result.
	 */
	public static void pressDirection(int dir, boolean byPlayer)
	{
		if (GameEngine.roundResult != 0)
			return;
		if (byPlayer)
			directionPressed = true;
		else
		if (cursorFollowed)
			return;
		else
		{
			cursorFollowed = true;
			followTimer = 4;
		}
		if (byPlayer)
		{
			// While locked with a chosen direction, only that direction or its opposite is
			// accepted.
			if (locked == true && lockedChoice != 0 && dir != lockedChoice && dir != PipeBoard.opposite[lockedChoice])
				return;
			lockedChoice = dir;
			idleTicks = 0;
			// The first move while locked, before any row or column has shifted, starts the line
			// under the cursor moving with velocity 126.
			if (locked == true && PipeBoard.shiftedColumnCount == 0 && PipeBoard.shiftedRowCount == 0)
				PipeBoard.setLineVelocity(boardCol, boardRow, dir, 126);
		}
		// autoMove jumps to the next selectable cell and skips the wrap and clamp below; otherwise
		// the cursor steps one cell.
		if (autoMove && byPlayer && !shiftHeld && !locked)
			slideCursor(dir);
		else
		{
			// A locked cursor does not step, but the wrap and clamp still run.
			if (locked == false)
			{
				boardCol += PipeBoard.dxOffsets[dir];
				boardRow += PipeBoard.dyOffsets[dir];
			}
			// The playable area is columns 1 to 8 and rows 1 to 13. Stepping onto a border wraps
			// to the far side, so moving left from column 1 reaches 0 and becomes 8.
			if (wrapAround)
			{
				if (boardCol == 0)
					boardCol = 8;
				if (boardCol == 9)
					boardCol = 1;
				if (boardRow == 0)
					boardRow = 13;
				if (boardRow == 14)
					boardRow = 1;
			}
			// With wrapping off, this keeps the cursor inside the same 1 to 8 and 1 to 13 range.
			boardCol = Math.max(Math.min(boardCol, 8), 1);
			boardRow = Math.max(Math.min(boardRow, 13), 1);
		}
		int animGroup;
		// The win and lose animation groups 7 and 8 are not replaced by a move animation. The
		// 2-tick delay holds the first frame of the move animation.
		if (ImageBank.cursorSprite != null && byPlayer && (animGroup = cursorState[0] & 0xff) != 7 && animGroup != 8)
		{
			GameEngine.startAnim(cursorState, directionAnims[dir]);
			cursorDelay = 2;
		}
	}

	/**
	 * Draws the cursor where tick last placed it. During a combo, it also draws an "x<count>"
	 * label below the cursor once at least 3 cells are connected.
	 */
	public static void paint(Graphics g)
	{
		if (paused)
			return;
		int px = cursorX;
		int py = cursorY;
		drawCursor(g, px, py);
		if (GameEngine.busyState == 0 && GameEngine.comboTimer > 0 && GameEngine.minChainLength != -1 && PipeBoard.connectedCount >= 3)
		{
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			boolean counterVisible = true;
			// Blink once the threshold is reached
			if (PipeBoard.connectedCount >= GameEngine.minChainLength && GameEngine.frameCounter % 10 < 5)
				counterVisible = false;
			// frameCounter % 7 folds to 0,1,2,3,3,2,1, and (phase * 4) / 3 - 2 turns that into
			// offsets of -2,-1,0,2,2,0,-1 pixels.
			int animPhase = GameEngine.frameCounter % 7;
			animPhase = animPhase <= 3 ? animPhase : 7 - animPhase;
			int bounceOffset = (animPhase << 2) / 3 - 2;
			if (counterVisible == true)
				TextRenderer.drawText(g, (new StringBuffer()).append("x").append(PipeBoard.connectedCount).toString(), px + 8, py + 8 + 8 + bounceOffset, 17);
		}
	}

	/**
	 * Draws the cursor sprite when it is loaded. Otherwise it draws a diamond of radius 3 in white
	 * with a one-pixel black ring outside it.
	 */
	private static void drawCursor(Graphics g, int px, int py)
	{
		BitmapFont cursorimg;
		if ((cursorimg = ImageBank.cursorSprite) != null)
			GameEngine.drawFrame(g, cursorimg, cursorState, px, py, 0);
		else
		if (GameEngine.drawPlainCursor || cursorimg == null)
		{
			// Diamond outline: white inside, black border
			int left = px - 3;
			int right = px + 3;
			int top = py - 3;
			int bottom = py + 3;
			g.setColor(0xffffff);
			g.drawLine(px, top, right, py);
			g.drawLine(px, bottom, left, py);
			g.drawLine(left, py, px, top);
			g.drawLine(right, py, px, bottom);
			g.setColor(0);
			g.drawLine(px, top - 1, right + 1, py);
			g.drawLine(px, bottom + 1, left - 1, py);
			g.drawLine(left - 1, py, px, top - 1);
			g.drawLine(right + 1, py, px, bottom + 1);
		}
	}

	/**
	 * Runs a flood connect from the cursor, then does one of two things. It either toggles the
	 * lock (in timed mode when locked and not forced, or when a toggle flag is set) or tries to
	 * score the chain. When scoring fails and the call is not forced, it locks in timed mode or
	 * detonates the cell otherwise. Toggling the lock sets reset to false, which keeps tickCounter
	 * and the current cursor animation.
	 */
	private static void commitAction(boolean forced)
	{
		if (GameEngine.roundResult != 0 || !canMove)
			return;
		PipeBoard.floodConnect(boardCol, boardRow, false, false, GameEngine.actionPoints > 0);
		boolean reset = true;
		if (GameEngine.timedMode && locked == true && !forced)
		{
			locked = !locked;
			reset = false;
		}
		else
		if (GameEngine.alwaysToggleLock || GameEngine.forceToggleLock)
		{
			locked = !locked;
			reset = false;
		}
		else
		{
			boolean placed = false;
			// A puzzle move (a group scoreChain will clear) is kept first, for '0' to take back in tick
			if (GameEngine.gameMode == 3 && PipeBoard.connectedCount >= GameEngine.minChainLength)
				PipeBoard.pushUndo();
			// A successful score or detonation counts as a move, and in free play it also asks for
			// a save.
			if (GameEngine.scoreChain(true))
				placed = true;
			else
			if (!forced)
			{
				if (GameEngine.timedMode)
				{
					if (!forced)
					{
						locked = !locked;
						reset = false;
					}
				}
				else
				{
					byte tile[];
					// This step is skipped for auto commits (forced), so an auto commit that
					// scores nothing changes nothing.
					if ((tile = PipeBoard.cells[boardCol + boardRow * 10]) != null && GameEngine.detonate(tile, true))
						placed = true;
					GameEngine.onBoardChanged();
				}
			}
			if (placed)
			{
				GameEngine.movesMade++;
				if (GameEngine.freePlay)
					saveRequested = true;
			}
		}
		if (ImageBank.cursorSprite != null && reset)
		{
			GameEngine.startAnim(cursorState, 1);
			cursorDelay = 1;
		}
		if (reset)
			tickCounter = 0;
		// After any commit, the idle count restarts, the cursor snaps to the centre of its cell
		// including the row and column shifts, and the chosen direction is cleared.
		idleTicks = 0;
		byte cell[] = PipeBoard.cells[boardCol + boardRow * 10];
		cursorX = cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + GameEngine.boardOffsetX + 7;
		cursorY = cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + GameEngine.boardOffsetY + 7;
		lockedChoice = 0;
	}

	// Moves along the direction until a selectable cell is found, widening the search sideways each step
	private static void slideCursor(int dir)
	{
		// Each step checks sideways offsets from 0 up to idx - 1 on both sides of the straight
		// line, nearest first, and idx grows by one per step so the search widens. Moving right
		// (dx=1, dy=0) gives perpY=1, so the sideways search runs along rows. The first blocked
		// cell straight ahead ends the search.
		int dx = PipeBoard.dxOffsets[dir];
		int dy = PipeBoard.dyOffsets[dir];
		int px = boardCol;
		int py = boardRow;
		int idx = 1;
		int perpX = Math.abs(dy);
		int perpY = Math.abs(dx);
		do
		{
			int nx = px + dx;
			int ny = py + dy;
			if (PipeBoard.isBlocked(nx, ny))
				break;
			px = nx;
			py = ny;
			idx++;
			for (int i = 0; i < idx; i++)
				for (int j = 0; j < 2; j++)
				{
					int mul = j == 0 ? 1 : -1;
					int cx = px + perpX * i * mul;
					int cy = py + perpY * i * mul;
					if (PipeBoard.isBlocked(cx, cy))
						continue;
					if (PipeBoard.isGoodCell(cx, cy))
					{
						boardCol = cx;
						boardRow = cy;
						return;
					}
					if (idx == 1)
						break;
				}

		} while (true);
		// If no selectable cell was found, the cursor stays on the last open cell in line, which
		// may be where it started.
		boardCol = px;
		boardRow = py;
	}

	/**
	 * Starts the win animation 7 with no hold delay; pressDirection will not replace it.
	 */
	public static void onRoundWon()
	{
		if (ImageBank.cursorSprite != null)
		{
			GameEngine.startAnim(cursorState, 7);
			cursorDelay = 0;
		}
	}

	/**
	 * Starts the lose animation 8 with no hold delay; pressDirection will not replace it.
	 */
	public static void onRoundLost()
	{
		if (ImageBank.cursorSprite != null)
		{
			GameEngine.startAnim(cursorState, 8);
			cursorDelay = 0;
		}
	}

	/**
	 * Only acts while paused. It unpauses, restarts animation 0 and moves the cursor back to the
	 * centre.
	 */
	public static void releaseCursor()
	{
		if (paused)
		{
			GameEngine.startAnim(cursorState, 0);
			cursorDelay = 0;
			paused = false;
			centerCursor();
		}
	}

	/**
	 * Cell (5,7) is index 75. The pixel position is worked out the same way as in commitAction.
	 */
	private static void centerCursor()
	{
		boardCol = 5;
		boardRow = 7;
		byte cell[] = PipeBoard.cells[boardCol + boardRow * 10];
		cursorX = cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + GameEngine.boardOffsetX + 7;
		cursorY = cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + GameEngine.boardOffsetY + 7;
	}

	/**
	 * Key repeat timing in ticks, used by tick's due checks.
	 */
	private static final int INITIAL_DELAY = 2;
	private static final int REPEAT_DELAY = 1;

	public static boolean wrapAround;
	public static boolean autoMove;
	public static boolean autoCommit;
	public static boolean canMove;
	public static boolean cursorFollowsPieces;
	public static boolean shiftHeld;
	public static byte clipboard[];
	public static int cursorX;
	public static int cursorY;
	public static int boardCol;
	public static int boardRow;
	public static boolean directionPressed;
	public static boolean cursorFollowed;
	public static int followTimer;
	public static int horizontalHoldTicks;
	public static int verticalHoldTicks;
	public static int cursorDelay;
	public static boolean locked;
	public static int lockedChoice;
	public static boolean paused;
	public static int idleTicks;
	public static boolean needsRefresh;
	public static int tickCounter;
	/**
	 * Four-byte animation state passed to startAnim, advanceFrame and drawFrame. The low 8 bits of
	 * byte 0 are read as the current animation group.
	 */
	public static byte cursorState[] = new byte[4];
	public static boolean saveRequested;
	/**
	 * Indexed by dir 1 to 4, giving the move animation for each direction.
	 */
	public static final int directionAnims[] =
	{
		0, 4, 5, 3, 6
	};

	/**
	 * canMove stays false until resetState runs. The clipboard starts as an engine-made cell so
	 * copy and paste always have a buffer.
	 */
	static 
	{
		wrapAround = true;
		autoMove = false;
		autoCommit = false;
		canMove = false;
		cursorFollowsPieces = true;
		shiftHeld = false;
		clipboard = GameEngine.newCell();
	}
}
