/*
 * Keeps a 10 by 15 grid of per-cell byte arrays, per-row and per-column sliding offsets and
 * velocities, and the per-tick logic that moves cells around. step is the tick. It walks the grid
 * in an order set by direction and stamps each cell with currentMark so per-cell upkeep runs once
 * per tick. It can also advance an auto-move hint cell, re-check tiled groups when the board is
 * idle, slide chains toward the centre lines, and move rows and columns by their velocities.
 * Offsets build up until they wrap, and then rotateRing moves a whole inner row or column one cell
 * through swapCells, which sets changed. floodConnect marks same-colour groups, and pushUndo and
 * undo keep the kinds of the inner cells in a three-slot history.
 */
import javax.microedition.lcdui.Graphics;

public final class PipeBoard
{
	/**
	 * Direction index 0 means none, 1 up, 2 down, 3 left and 4 right, so dyOffsets[1] is -1 and
	 * dxOffsets[4] is +1.
	 */
	public static final int[] dxOffsets = { 0, 0, 0, -1, 1 };
	public static final int[] dyOffsets = { 0, -1, 1, 0, 0 };
	/**
	 * Swaps 1 with 2 and 3 with 4, and keeps 0 as 0.
	 */
	public static final int[] opposite = { 0, 2, 1, 4, 3 };
	/**
	 * Turns clockwise: up to right, right to down, down to left, left to up.
	 */
	public static final int[] turnRight = { 0, 4, 3, 1, 2 };
	/**
	 * Turns counter-clockwise, the inverse of turnRight: up to left, left to down, down to right,
	 * right to up.
	 */
	public static final int[] turnLeft = { 0, 3, 4, 2, 1 };
	/**
	 * Indexed by direction, and slot 0 stays null. Slot 1 holds the grid indices of the top row (y
	 * 0), 2 the bottom row (y 14), 3 the left column (x 0) and 4 the right column (x 9). Position
	 * i along a line equals x for rows and y for columns, so the two ends are corner cells.
	 */
	public static int[][] edgeCells;
	// Board of 10 x 15 cells, indexed as x + y * 10
	public static byte[][] cells;
	/**
	 * Three snapshots, each with one cellKind byte per inner cell, filled by saveValues.
	 */
	public static byte[][] undoStates;
	/**
	 * Number of valid snapshots at the front of undoStates, from 0 to undoStates.length.
	 */
	public static int undoDepth;
	/**
	 * Bits per line. step sets 1, 2 and 0x10 each tick. The scan clears 0x10 when the line has an
	 * empty inner cell, so 0x10 afterwards means the line is full. moveChain sets and clears 1,
	 * and step copies bit 4 into bit 8 and then clears bit 4.
	 */
	public static byte[] columnFlags;
	public static byte[] rowFlags;
	/**
	 * Signed sub-cell displacement in 1/256 of a cell: floodConnect turns it into pixels as offset
	 * * 14 >> 8 on a 14-pixel cell. A byte therefore covers just under half a cell either way.
	 */
	public static byte[] columnOffsets;
	public static byte[] rowOffsets;
	/**
	 * Added to the matching offset each tick by shiftRow or shiftColumn. A positive value moves
	 * rows right and columns down.
	 */
	public static byte[] columnVelocities;
	public static byte[] rowVelocities;
	public static byte[][] flowBounds;
	public static boolean columnsShifting;
	public static boolean rowsShifting;
	public static int direction;
	/**
	 * Pairs of x, y bytes. enqueueCell only queues inner cells and never the same one twice, so at
	 * most 8 * 13 = 104 pairs, or 208 bytes, are used.
	 */
	public static byte[] floodQueue;
	public static int floodQueueLength;
	public static int currentColor;
	public static int lastColor;
	/**
	 * Number of cells that the last non-preview floodConnect marked in byte 9.
	 */
	public static int connectedCount;
	/**
	 * After floodConnect these hold the average pixel position of the marked group.
	 */
	public static int sumX;
	public static int sumY;
	public static int busyCount;
	public static int flowMoverCount;
	public static int clearedCount;
	public static int dirtyPipeCount;
	public static int pipeCount;
	public static int snapshotSize;
	/**
	 * Per-tick figures that step resets before its scan.
	 */
	public static int behindCentreCount;
	public static int maxBehindCentre;
	public static int minEdgeDistance;
	public static int minReverseEdgeDistance;
	public static int nonPlainCount;
	public static int activePipeCount;
	public static int animationPhase;
	public static int scrollOffset;
	public static int paletteIndex;
	public static int shiftedRowCount;
	public static int shiftedColumnCount;
	public static int flashTimer;
	public static boolean needsRefresh;
	/**
	 * Per-tick stamp compared with byte 13 of each cell. reset sets it to 1 and each byte 13 to 0,
	 * so the first tick after a reset does the upkeep for every cell.
	 */
	public static byte currentMark;
	/**
	 * Auto-move cursor that step moves across the grid, or null when it has to be chosen again.
	 */
	public static byte[] hintCell;
	public static int idleTicks;
	/**
	 * Fixed point values with 8 fractional bits, used in gameMode 6. Adding 16 per tick changes
	 * the value >> 8 once every 16 ticks.
	 */
	public static int scrollX;
	public static int scrollY;
	public static int[] tileCounts;
	public static int[] stateCounts;
	public static int[] interiorStateCounts;
	public static final int[] palette;
	public static boolean shiftPending;
	public static boolean shiftStarted;
	public static boolean snapToGrid;
	// Set when cells change places; BoardController reads it once per tick and clears it.
	public static boolean changed;
	public static boolean enabled;
	public static int highlightFrom;
	public static int highlightTo;

	static
	{
		String[] names = { "NONE", "UP", "DOWN", "LEFT", "RIGHT" };
		tileCounts = new int[GameEngine.colorTable.length];
		stateCounts = new int[8];
		interiorStateCounts = new int[8];
		// paletteIndex steps through these 13 entries, one per tick.
		palette = new int[] { 0, 0, 0, 0, 8421504, 10526880, 16777215, 15790320, 14737632, 13684944, 12632256, 11579568, 10526880 };
		hintCell = null;
		scrollY = 64;
	}

	public static final int randomDirection()
	{
		return GameEngine.randomRange(1, 5);
	}

	/**
	 * Must run before any other method, because every array here stays null until createBoard
	 * allocates it.
	 */
	public static void init()
	{
		createBoard();
	}

	/**
	 * The outer ring (x 0 or 9, y 0 or 14) is the border, and reset stores the result in byte 2.
	 * For example, (0, 5) is blocked and (1, 1) is not.
	 */
	public static boolean isBlocked(int x, int y)
	{
		if (x > 0 && x < 9 && y > 0 && y < 14)
		{
			return false;
		}
		return true;
	}

	public static int centerOffset(int x, int y)
	{
		// The result is the signed distance from the centre row 7 or column 5, positive on the
		// side direction points away from. With no direction it is -1.
		switch (direction)
		{
			// For example, with direction 1 row 3 gives -4 and row 12 gives 5.
			case 1:
				return y - 7;
			case 2:
				return 7 - y;
			case 3:
				return x - 5;
			case 4:
				return 5 - x;
		}
		return -1;
	}

	/**
	 * Counts inner steps from the inner line on the side opposite dir. For dir 1, row 13 gives 0
	 * and row 1 gives 12. For dir 4, column 1 gives 0. Any other dir gives -1.
	 */
	public static int edgeIndex(int x, int y, int dir)
	{
		switch (dir)
		{
			case 1:
				return 15 - y - 2;
			case 2:
				return y - 1;
			case 3:
				return 10 - x - 2;
			case 4:
				return x - 1;
		}
		return -1;
	}

	private static void createBoard()
	{
		// The order matters: the edge tables use indexOf, and the closing reset writes into every
		// array allocated above it.
		cells = new byte[150][];
		for (int i = 0; i < cells.length; i++)
		{
			cells[i] = GameEngine.newCell();
		}
		// 104 = 8 inner columns by 13 inner rows, the number of bytes that saveValues writes.
		snapshotSize = 104;
		columnFlags = new byte[10];
		flowBounds = new byte[2][10];
		rowFlags = new byte[15];
		columnOffsets = new byte[10];
		rowOffsets = new byte[15];
		columnVelocities = new byte[10];
		rowVelocities = new byte[15];
		floodQueue = new byte[300];
		// Slot 0 is left unset, so callers must pass a direction from 1 to 4.
		edgeCells = new int[5][];
		edgeCells[1] = new int[10];
		for (int i = 0; i < edgeCells[1].length; i++)
		{
			edgeCells[1][i] = indexOf(i, 0);
		}
		edgeCells[2] = new int[10];
		for (int i = 0; i < edgeCells[2].length; i++)
		{
			edgeCells[2][i] = indexOf(i, 14);
		}
		edgeCells[3] = new int[15];
		for (int i = 0; i < edgeCells[3].length; i++)
		{
			edgeCells[3][i] = indexOf(0, i);
		}
		edgeCells[4] = new int[15];
		for (int i = 0; i < edgeCells[4].length; i++)
		{
			edgeCells[4][i] = indexOf(9, i);
		}
		undoStates = new byte[3][];
		for (int i = 0; i < undoStates.length; i++)
		{
			undoStates[i] = new byte[snapshotSize];
		}
		reset(true, true);
	}

	/**
	 * resetCells rebuilds every cell and its position bytes, and resetHistory clears direction and
	 * the undo stack. Offsets, velocities and the shift flags are cleared in every case. undo
	 * calls this with resetHistory false, so it keeps the history it is about to read.
	 */
	public static void reset(boolean resetHistory, boolean resetCells)
	{
		if (cells != null && resetCells)
		{
			for (int i = 0; i < cells.length; i++)
			{
				GameEngine.initCell(cells[i]);
			}
			for (int y = 0; y < 15; y++)
			{
				for (int x = 0; x < 10; x++)
				{
					byte[] cell;
					(cell = cells[x + y * 10])[13] = 0;
					// Bytes 0 and 1 hold the slot the array now sits in, and byte 2 is the border
					// flag. swapCells keeps all three with the slot, not with the array.
					cell[0] = (byte) x;
					cell[1] = (byte) y;
					cell[2] = (byte) (isBlocked(x, y) ? 1 : 0);
				}
			}
		}
		if (resetHistory)
		{
			direction = 0;
			clearUndo();
		}
		for (int i = 0; i < 10; i++)
		{
			columnOffsets[i] = 0;
			columnVelocities[i] = 0;
			if (resetCells)
			{
				columnFlags[i] = 0;
				flowBounds[0][i] = 0;
				// 13 is the last inner row.
				flowBounds[1][i] = 13;
			}
		}
		for (int i = 0; i < 15; i++)
		{
			rowOffsets[i] = 0;
			rowVelocities[i] = 0;
			if (resetCells)
			{
				rowFlags[i] = 0;
			}
		}
		if (resetCells)
		{
			busyCount = 0;
			flowMoverCount = 0;
			scrollOffset = 0;
			paletteIndex = 0;
			currentMark = 1;
			animationPhase = 0;
			flashTimer = 0;
		}
		needsRefresh = false;
		shiftPending = false;
		shiftStarted = false;
		columnsShifting = false;
		rowsShifting = false;
	}

	/**
	 * Returns -1 off the board. For example, (3, 2) gives 23.
	 */
	private static int indexOf(int x, int y)
	{
		if (x >= 0 && x < 10 && y >= 0 && y < 15)
		{
			return x + y * 10;
		}
		return -1;
	}

	/**
	 * Returns null for any coordinate off the 10 by 15 grid.
	 */
	public static byte[] cellAt(int x, int y)
	{
		if (x >= 0 && x < 10 && y >= 0 && y < 15)
		{
			return cells[x + y * 10];
		}
		return null;
	}

	/**
	 * Moves one slot in the same scan order that step uses for dir, wrapping onto the next row or
	 * column. Returns null once the walk leaves the grid.
	 */
	private static byte[] nextCell(int x, int y, int dir)
	{
		switch (dir)
		{
			case 1:
				if (++x == 10)
				{
					x = 0;
					y++;
				}
				break;
			case 2:
				if (--x == 0)
				{
					x = 9;
					y--;
				}
				break;
			case 3:
				if (--y == 0)
				{
					y = 14;
					x++;
				}
				break;
			case 4:
				if (++y == 15)
				{
					y = 0;
					x--;
				}
				break;
		}
		return cellAt(x, y);
	}

	/**
	 * Exchanges the two arrays in the grid and then swaps back bytes 0 to 2. Each array therefore
	 * takes on the coordinates and border flag of its new slot, so bytes 0 and 1 always match the
	 * array's index. Both cells must be on the board, because indexOf gives -1 otherwise. Bytes 16
	 * and 17 are set on both, and byte 17 is the dirty flag that paintCells pass 0 redraws.
	 */
	public static void swapCells(byte[] first, byte[] second)
	{
		int firstIndex = indexOf(first[0], first[1]);
		int secondIndex = indexOf(second[0], second[1]);
		cells[firstIndex] = second;
		cells[secondIndex] = first;
		byte firstX = first[0];
		byte firstY = first[1];
		byte firstBorder = first[2];
		first[0] = second[0];
		first[1] = second[1];
		first[2] = second[2];
		second[0] = firstX;
		second[1] = firstY;
		second[2] = firstBorder;
		first[17] = 1;
		second[17] = 1;
		first[16] = 1;
		second[16] = 1;
		changed = true;
	}

	/**
	 * Clears the flag that swapCells sets.
	 */
	public static void acknowledgeChange()
	{
		changed = false;
	}

	// Locked mode: highlights (byte 11) the row or column that a slide would move; spreadHighlight(false)
	// takes the highlight off again.
	public static void previewRow(int row, boolean refresh)
	{
		// Covers only the inner cells, x 1 to 8.
		for (int x = 1; x < 9; x++)
		{
			GameEngine.triggerCell(cells[x + row * 10]);
		}
	}

	public static void previewColumn(int column, boolean refresh)
	{
		for (int y = 1; y < 14; y++)
		{
			GameEngine.triggerCell(cells[column + y * 10]);
		}
	}

	/**
	 * One board tick. Order: zero the counters, set the line flags, scan every visited cell, move
	 * the hint, do the auto-solve kills, run the idle shift pass, slide chains, move lines, then
	 * advance the stamp and timers.
	 */
	public static void step(boolean animating)
	{
		GameEngine.instantStep = animating;
		int phase;
		// animationPhase runs 0 to 4 only while a group is connected, and is held at 0 otherwise.
		if (connectedCount == 0)
		{
			phase = 0;
		}
		else
		{
			animationPhase++;
			phase = animationPhase % 5;
		}
		animationPhase = phase;
		// busyCount and clearedCount are read after the scan to decide whether the board is idle.
		busyCount = 0;
		flowMoverCount = 0;
		clearedCount = 0;
		dirtyPipeCount = 0;
		pipeCount = 0;
		// scrollOffset wraps at 350, and paletteIndex wraps at the palette length.
		scrollOffset = (scrollOffset + 2) % 350;
		paletteIndex = (paletteIndex + 1) % palette.length;
		for (int i = 0; i < columnFlags.length; i++)
		{
			// After this, bit 8 shows whether bit 4 was set since the last tick, and bit 4 starts
			// clear again.
			columnFlags[i] |= 0x13;
			byte[] flags;
			int index;
			int value;
			if ((columnFlags[i] & 4) != 0)
			{
				flags = columnFlags;
				index = i;
				value = flags[index] | 8;
			}
			else
			{
				flags = columnFlags;
				index = i;
				value = flags[index] & ~8;
			}
			flags[index] = (byte) value;
			columnFlags[i] &= ~4;
		}
		for (int i = 0; i < rowFlags.length; i++)
		{
			rowFlags[i] |= 0x13;
			byte[] flags;
			int index;
			int value;
			if ((rowFlags[i] & 4) != 0)
			{
				flags = rowFlags;
				index = i;
				value = flags[index] | 8;
			}
			else
			{
				flags = rowFlags;
				index = i;
				value = flags[index] & ~8;
			}
			flags[index] = (byte) value;
			rowFlags[i] &= ~4;
		}
		for (int i = 0; i < tileCounts.length; i++)
		{
			tileCounts[i] = 0;
		}
		for (int i = 0; i < stateCounts.length; i++)
		{
			stateCounts[i] = 0;
		}
		for (int i = 0; i < interiorStateCounts.length; i++)
		{
			interiorStateCounts[i] = 0;
		}
		behindCentreCount = 0;
		maxBehindCentre = 0;
		// 999 is a starting minimum larger than any distance on this board.
		minEdgeDistance = 999;
		minReverseEdgeDistance = 999;
		nonPlainCount = 0;
		activePipeCount = 0;
		int startX = 0;
		int startY = 0;
		int walk;
		// The scan follows direction, or 2 when no direction is set. autoMove 7 reverses it and 6
		// keeps it. Both drop hintCell so it is chosen again during this scan.
		if ((walk = direction) == 0)
		{
			walk = 2;
		}
		int scanning = 1;
		int looping = 1;
		// Auto-move is active for autoMove values 1 to 7, but never while boardLock is set.
		int autoActive = GameEngine.autoMove > 0 && GameEngine.autoMove <= 7 ? 1 : 0;
		if (GameEngine.autoMove == 7)
		{
			walk = opposite[direction];
			hintCell = null;
		}
		else
		{
			if (GameEngine.autoMove == 6)
			{
				walk = direction;
				hintCell = null;
			}
		}
		if (GameEngine.boardLock != 0)
		{
			autoActive = 0;
		}
		byte[] lastMatching = null;
		byte[] firstOther = null;
		while (looping != 0)
		{
			if (scanning != 0)
			{
				// Start corners: walk 1 runs row by row from (0, 0), 2 backwards from (9, 14), 3
				// column by column from (0, 14), and 4 from (9, 0).
				switch (walk)
				{
					case 1:
						startX = 0;
						startY = 0;
						break;
					case 2:
						startX = 9;
						startY = 14;
						break;
					case 3:
						startX = 0;
						startY = 14;
						break;
					case 4:
						startX = 9;
						startY = 0;
						break;
				}
				scanning = 0;
			}
			byte[] cell;
			// swapCells can move a cell so the scan reaches it a second time. The stamp keeps this
			// upkeep to once per cell per tick.
			if ((cell = cells[startX + startY * 10])[13] != currentMark)
			{
				cell[13] = currentMark;
				cell[10] = 0;
				if (cell[20] > 0)
				{
					cell[20]--;
				}
				if (cell[3] != 0)
				{
					GameEngine.updateUnit(cell);
				}
			}
			if (cell[3] != 0 && cell[17] != 0)
			{
				dirtyPipeCount++;
			}
			// An empty non-border cell clears bit 0x10 of its column unless it sits on the top or
			// bottom row, and of its row unless it sits on the left or right column.
			if (cell[3] == 0 && cell[2] == 0)
			{
				if (cell[1] != 0 && cell[1] != 14)
				{
					columnFlags[cell[0]] &= ~0x10;
				}
				if (cell[0] != 0 && cell[0] != 9)
				{
					rowFlags[cell[1]] &= ~0x10;
				}
			}
			// Remembers the last free cell heading along walk and the first cell heading any other
			// way. auto-solve kills both when boardLock is set.
			if (cell[3] == 1 && cell[19] == 0)
			{
				if (cell[15] == walk)
				{
					lastMatching = cell;
				}
				else
				{
					if (firstOther == null)
					{
						firstOther = cell;
					}
				}
			}
			search:
			{
				if (autoActive != 0)
				{
					byte[] sc;
					// A cell whose byte 18 is set is marked dirty before byte 18 is cleared.
					if ((sc = cells[startX + startY * 10])[18] != 0)
					{
						sc[17] = 1;
					}
					sc[18] = 0;
					if (sc[2] == 0 && sc[5] == 0)
					{
						byte[] picked;
						pick:
						{
							// With no hint, the hint becomes the neighbour of this cell against
							// walk. When both cells share a colour, or this cell is empty under
							// autoMove 7, the next non-border cell after the hint is swapped into
							// this cell's place. swapCells gives sc that cell's old coordinates,
							// so the hint follows it. Otherwise the hint stays where it is.
							if (hintCell != null)
							{
								if (startX == hintCell[0] && startY == hintCell[1])
								{
									break search;
								}
								byte[] candidate = hintCell;
								if (((sc[3] == 1 && candidate[3] == 1 && candidate[4] == sc[4] ? 1 : 0)
										| (sc[3] == 0 && GameEngine.autoMove == 7 ? 1 : 0)) != 0)
								{
									do
									{
										if ((candidate = nextCell(candidate[0], candidate[1], walk)) == null)
										{
											picked = sc;
											break pick;
										}
									}
									while (candidate[2] != 0);
									swapCells(sc, candidate);
									picked = sc;
								}
								else
								{
									picked = candidate;
								}
							}
							else
							{
								picked = nextCell(startX, startY, opposite[walk]);
							}
						}
						hintCell = picked;
					}
				}
			}
			// The inner break leaves the switch and ends the loop once the walk passes its last
			// slot. All other paths continue scanning.
			switch (walk)
			{
				case 1:
					if (++startX == 10)
					{
						startX = 0;
						if (++startY == 15)
						{
							break;
						}
					}
					continue;
				case 2:
					if (--startX == 0)
					{
						startX = 9;
						if (--startY == -1)
						{
							break;
						}
					}
					continue;
				case 3:
					if (--startY == 0)
					{
						startY = 14;
						if (++startX == 10)
						{
							break;
						}
					}
					continue;
				case 4:
					if (++startY == 15)
					{
						startY = 0;
						if (--startX == -1)
						{
							break;
						}
					}
					continue;
				default:
					continue;
			}
			looping = 0;
		}
		// After the scan, the hint moves on along walk to the next plain non-border cell. If it
		// runs off the grid, auto-move ends.
		if (autoActive != 0)
		{
			if (!GameEngine.noHint)
			{
				do
				{
					hintCell = nextCell(hintCell[0], hintCell[1], walk);
					if (hintCell == null)
					{
						GameEngine.autoMove = 0;
						break;
					}
				}
				while (hintCell[2] != 0 || hintCell[5] != 0);
			}
			else
			{
				hintCell = null;
				GameEngine.autoMove = 0;
			}
		}
		// Kills the two cells recorded during the scan.
		if (GameEngine.boardLock != 0 && GameEngine.autoSolve)
		{
			if (lastMatching != null)
			{
				GameEngine.killUnit(lastMatching, false, false, false);
			}
			if (firstOther != null)
			{
				GameEngine.killUnit(firstOther, false, false, false);
			}
		}
		shiftStarted = false;
		// Runs only on a tick with no busy cells, no auto-move and nothing cleared. Any busy tick
		// clears shiftPending through the else branch, so the pass runs again on the next idle
		// tick. rotateRing and clearRow also clear it.
		if (busyCount <= 0 && autoActive == 0 && clearedCount == 0)
		{
			// In gameMode 3, every second idle tick also clears shiftPending, so the pass is
			// repeated while the board stays idle.
			if (GameEngine.gameMode == 3)
			{
				idleTicks++;
				if (idleTicks >= 2)
				{
					shiftPending = false;
					idleTicks = 0;
				}
			}
			if (!shiftPending)
			{
				shiftPending = true;
				shiftStarted = true;
				// A cell loses its tiling (byte 18) when any neighbour listed by adjacencyTable
				// cannot merge with it or does not link back. Dropping one cell can break its
				// neighbours, so passes repeat until none drops. Cells with a nonzero kind byte 5
				// just lose byte 18.
				int droppedAny = 1;
				while (droppedAny != 0)
				{
					droppedAny = 0;
					for (int y = 0; y < 15; y++)
					{
						for (int x = 0; x < 10; x++)
						{
							byte[] cell;
							if ((cell = cells[x + y * 10])[18] != 0)
							{
								if (cell[5] == 0)
								{
									int[] dirs = GameEngine.adjacencyTable[cell[18]];
									for (int k = 0; k < dirs.length; k++)
									{
										int dir = dirs[k];
										byte[] other = cellAt(cell[0] + dxOffsets[dir], cell[1] + dyOffsets[dir]);
										int ok = 0;
										if (GameEngine.canMergeWith(cell, other) && GameEngine.fits(GameEngine.adjacencyTable[other[18]], opposite[dir]))
										{
											ok = 1;
										}
										if (ok == 0)
										{
											cell[18] = 0;
											cell[17] = 1;
											break;
										}
									}
									if (cell[18] == 0)
									{
										droppedAny = 1;
									}
									continue;
								}
								cell[18] = 0;
							}
						}
					}
				}
				// With autoFlow on, each plain free cell first tries to reach two columns and two
				// rows. It then grows in every direction, turning clockwise from down. left resets
				// to 4 after each success, so growing stops after four failures in a row or at
				// spanLimit.
				for (int y = 0; y < 15; y++)
				{
					for (int x = 0; x < 10; x++)
					{
						byte[] cell;
						if ((cell = cells[x + y * 10])[3] == 1 && cell[2] == 0 && cell[5] == 0 && GameEngine.autoFlow)
						{
							GameEngine.findTileBounds(cell);
							if ((GameEngine.minCol != GameEngine.maxCol || GameEngine.tryGrowTile(cell, 3, false, false) || GameEngine.tryGrowTile(cell, 4, false, false))
									&& (GameEngine.minRow != GameEngine.maxRow || GameEngine.tryGrowTile(cell, 1, false, false) || GameEngine.tryGrowTile(cell, 2, false, false)))
							{
								GameEngine.markEdges();
								int dir = 2;
								int left = 4;
								while (left > 0)
								{
									// Each value is zero when moving along that axis would grow
									// the selection span past GameEngine.spanLimit - 1.
									int withinSpanX = dxOffsets[dir] != 0 && GameEngine.maxCol - GameEngine.minCol >= GameEngine.spanLimit - 1 ? 0 : 1;
									int withinSpanY = dyOffsets[dir] != 0 && GameEngine.maxRow - GameEngine.minRow >= GameEngine.spanLimit - 1 ? 0 : 1;
									if (withinSpanX != 0 && withinSpanY != 0 && GameEngine.tryGrowTile(cell, dir, false, false))
									{
										GameEngine.markEdges();
										left = 4;
									}
									else
									{
										left--;
									}
									dir = turnRight[dir];
								}
							}
						}
					}
				}
				// Set only on the tick that ran the shift pass.
				GameEngine.nextPhase = 3;
			}
		}
		else
		{
			shiftPending = false;
		}
		if (GameEngine.boardLock == 0 && GameEngine.scoringEnabled)
		{
			// needsRefresh is cleared here and set again by moveChain or by a line lacking bit 2,
			// which makes the next tick repeat this block.
			needsRefresh |= shiftStarted;
			if (needsRefresh)
			{
				needsRefresh = false;
				// Each side is enabled by its own direction, or by the opposite direction when
				// GameEngine.dualFeed is set.
				int upOn = direction != 1 && (!GameEngine.dualFeed || direction != 2) ? 0 : 1;
				int downOn = direction != 2 && (!GameEngine.dualFeed || direction != 1) ? 0 : 1;
				int leftOn = direction != 3 && (!GameEngine.dualFeed || direction != 4) ? 0 : 1;
				int rightOn = direction != 4 && (!GameEngine.dualFeed || direction != 3) ? 0 : 1;
				boolean reverse = GameEngine.dualFeed;
				if (upOn != 0 || downOn != 0)
				{
					// Columns 6 to 8 move their chains left, toward column 5. Each column needs
					// bit 1 on its left neighbour, which moveChain sets on the previous column
					// without preview. For example, a chain moved in column 6 sets bit 1 on 6 and
					// clears it on 5, which lets column 7 go next. With dualFeed the neighbour
					// check is skipped.
					for (int x = 6; x < 9; x++)
					{
						if (GameEngine.dualFeed || (columnFlags[x - 1] & 1) != 0)
						{
							if ((columnFlags[x] & 2) == 0)
							{
								needsRefresh = true;
							}
							else
							{
								if (downOn != 0)
								{
									moveChain(x, 13, 1, 3, reverse);
								}
								if (upOn != 0)
								{
									moveChain(x, 1, 2, 3, reverse);
								}
							}
						}
					}
					// Mirror of the loop above: columns 4 down to 1 move their chains right toward
					// column 5, each gated by its right neighbour.
					for (int x = 4; x > 0; x--)
					{
						if (GameEngine.dualFeed || (columnFlags[x + 1] & 1) != 0)
						{
							if ((columnFlags[x] & 2) == 0)
							{
								needsRefresh = true;
							}
							else
							{
								if (downOn != 0)
								{
									moveChain(x, 13, 1, 4, reverse);
								}
								if (upOn != 0)
								{
									moveChain(x, 1, 2, 4, reverse);
								}
							}
						}
					}
				}
				if (leftOn != 0 || rightOn != 0)
				{
					// Rows 8 to 13 move their chains up toward row 7, and rows 6 down to 1 move
					// theirs down, with the same gating by neighbour bit 1.
					for (int y = 8; y < 14; y++)
					{
						if (GameEngine.dualFeed || (rowFlags[y - 1] & 1) != 0)
						{
							if ((rowFlags[y] & 2) == 0)
							{
								needsRefresh = true;
							}
							else
							{
								if (rightOn != 0)
								{
									moveChain(8, y, 3, 1, reverse);
								}
								if (leftOn != 0)
								{
									moveChain(1, y, 4, 1, reverse);
								}
							}
						}
					}
					for (int y = 6; y > 0; y--)
					{
						if (GameEngine.dualFeed || (rowFlags[y + 1] & 1) != 0)
						{
							if ((rowFlags[y] & 2) == 0)
							{
								needsRefresh = true;
							}
							else
							{
								if (rightOn != 0)
								{
									moveChain(8, y, 3, 2, reverse);
								}
								if (leftOn != 0)
								{
									moveChain(1, y, 4, 2, reverse);
								}
							}
						}
					}
				}
			}
		}
		if (GameEngine.autoMove <= 0 && GameEngine.boardLock == 0)
		{
			if (GameEngine.gameMode == 6)
			{
				// Rows with positive velocity follow scrollX and rotate right when scrollX >> 8
				// changes, for example from 240 to 256. Rows with negative velocity mirror scrollY
				// and rotate left. Each rotation sets glowTimer to 2.
				int oldX = scrollX;
				int oldY = scrollY;
				scrollX += 16;
				scrollY += 16;
				int newX = scrollX >> 8;
				int prevX = oldX >> 8;
				int newY = scrollY >> 8;
				int prevY = oldY >> 8;
				for (int row = 0; row < 15; row++)
				{
					int side;
					if (rowVelocities[row] > 0)
					{
						rowOffsets[row] = (byte) (scrollX - 128);
						if (newX == prevX)
						{
							continue;
						}
						side = 4;
					}
					else
					{
						if (rowVelocities[row] >= 0)
						{
							continue;
						}
						rowOffsets[row] = (byte) (-(scrollY - 128) - 1);
						if (newY == prevY)
						{
							continue;
						}
						side = 3;
					}
					rotateRing(1, row, side);
					GameEngine.glowTimer = 2;
				}
			}
			else
			{
				shiftedRowCount = 0;
				shiftedColumnCount = 0;
				// Outside gameMode 6, each line with a nonzero velocity is moved by that amount,
				// and the moved lines are counted.
				if (columnsShifting)
				{
					for (int x = 0; x < 10; x++)
					{
						byte v;
						if ((v = columnVelocities[x]) != 0)
						{
							shiftColumn(x, v);
							shiftedColumnCount++;
						}
					}
				}
				if (rowsShifting)
				{
					for (int y = 0; y < 15; y++)
					{
						byte v;
						if ((v = rowVelocities[y]) != 0)
						{
							shiftRow(y, v);
							shiftedRowCount++;
						}
					}
				}
			}
		}
		// The new stamp makes every cell due for upkeep again on the next tick.
		currentMark++;
		if (GameEngine.glowTimer > 0)
		{
			GameEngine.glowTimer--;
		}
		if (flashTimer > 0)
		{
			flashTimer--;
		}
		GameEngine.frameCounter++;
		// When frameCounter overflows past its maximum it restarts at 0 instead of going negative.
		if (GameEngine.frameCounter < 0)
		{
			GameEngine.frameCounter = 0;
		}
	}

	public static void paintCells(Graphics g, int pass)
	{
		// Cells are drawn in grid index order, row by row.
		for (int i = 0; i < cells.length; i++)
		{
			byte[] cell = cells[i];
			if (pass == 0)
			{
				// Pass 0 redraws only dirty cells, or every cell when GameEngine.redrawState is non-zero, and
				// clears the dirty byte. Pass 1 overlays cells with bytes 11, 12 or 19 set. Any
				// other pass draws nothing but still clears redrawState.
				if (cell[17] == 0 && GameEngine.redrawState == 0)
				{
					continue;
				}
				cell[17] = 0;
				GameEngine.drawUnit(cell, g, 0);
			}
			else
			{
				if (pass != 1 || cell[12] == 0 && cell[11] == 0 && cell[19] == 0)
				{
					continue;
				}
				GameEngine.drawUnit(cell, g, 1);
			}
		}
		// Pass 1 also clears redrawState, so calling pass 1 before pass 0 would drop a pending
		// full redraw.
		GameEngine.redrawState = 0;
	}

	/**
	 * Marks only the inner slots of the bottom row, indices 141 to 148 (14 * 10 = 140). They show
	 * when bit 1 of row 14 is clear, or on odd flashTimer values. A cell is marked if it holds a
	 * pipe, or always while highlightAll or blinking.
	 */
	public static void paintEdgeMarks(Graphics g)
	{
		if (GameEngine.showPreview)
		{
			int blink = flashTimer % 2 == 1 ? 1 : 0;
			if ((rowFlags[14] & 1) == 0 || blink != 0)
			{
				for (int i = 1; i < 9; i++)
				{
					byte[] cell;
					if ((cell = cells[i + 140])[3] == 1 || GameEngine.highlightAll || blink != 0)
					{
						paintEdgeMark(g, cell);
					}
				}
			}
		}
	}

	/**
	 * Draws a 2 by 6 bar on the side of a border cell that faces the interior, using 14-pixel
	 * cells. A left-column cell gets a vertical bar 10 pixels in, and a top-row cell a horizontal
	 * bar 10 pixels down. Inner cells draw nothing. A colour index of -1, or highlightAll, picks a
	 * fixed colour instead of colorTable.
	 */
	private static void paintEdgeMark(Graphics g, byte[] cell)
	{
		int color;
		byte x = cell[0];
		byte y = cell[1];
		color = cell[4] == -1 ? 16777215 : GameEngine.colorTable[GameEngine.colorSlots[cell[4]]];
		if (GameEngine.highlightAll)
		{
			color = 16711935;
		}
		g.setColor(color);
		int px = x * 14;
		int py = y * 14;
		int rx;
		int ry;
		int rw;
		int rh;
		if (x == 0)
		{
			rx = px + 14 - 2 - 2;
			ry = py + 4;
			rw = 2;
			rh = 6;
		}
		else
		{
			if (x == 9)
			{
				rx = px + 2;
				ry = py + 4;
				rw = 2;
				rh = 6;
			}
			else
			{
				if (y == 0)
				{
					rx = px + 4;
					ry = py + 14 - 2 - 2;
				}
				else
				{
					if (y != 14)
					{
						return;
					}
					rx = px + 4;
					ry = py + 2;
				}
				rw = 6;
				rh = 2;
			}
		}
		g.fillRect(rx, ry, rw, rh);
	}

	public static void clearConnected()
	{
		// The loop is skipped when connectedCount is 0, because marks are cleared together with
		// the count.
		if (connectedCount != 0)
		{
			for (int i = 0; i < cells.length; i++)
			{
				cells[i][9] = 0;
			}
			connectedCount = 0;
		}
	}

	public static void spreadHighlight(boolean all)
	{
		byte carried = 0;
		for (int i = 0; i < cells.length; i++)
		{
			byte[] cell;
			if ((cell = cells[i])[9] != 0 && all)
			{
				// The first connected cell is marked and its byte 11 carried to every later
				// connected cell. If that value is 0, the next connected cell is treated as the
				// first. All other cells get 0.
				if (carried == 0)
				{
					GameEngine.triggerCell(cell);
					carried = cell[11];
					continue;
				}
				cell[11] = carried;
			}
			else
			{
				cell[11] = 0;
			}
		}
	}

	public static void highlightColumn(int column, boolean refresh)
	{
		// Inner rows 1 to 13 only. With refresh set, the whole tiled group of each cell is also
		// marked, even outside the column.
		for (int y = 1; y < 14; y++)
		{
			byte[] cell;
			GameEngine.triggerCell(cell = cells[column + y * 10]);
			if (refresh)
			{
				refreshSelection(cell);
			}
		}
	}

	public static void highlightRow(int row, boolean refresh)
	{
		for (int x = 1; x < 9; x++)
		{
			byte[] cell;
			GameEngine.triggerCell(cell = cells[x + row * 10]);
			if (refresh)
			{
				refreshSelection(cell);
			}
		}
	}

	private static void refreshSelection(byte[] cell)
	{
		// A tiled cell marks the whole selection rectangle that findTileBounds sets up.
		if (cell[18] != 0)
		{
			GameEngine.findTileBounds(cell);
			for (int x = GameEngine.minCol; x <= GameEngine.maxCol; x++)
			{
				for (int y = GameEngine.minRow; y <= GameEngine.maxRow; y++)
				{
					GameEngine.triggerCell(cells[x + y * 10]);
				}
			}
		}
	}

	/**
	 * Copies the preview mark (byte 10, set by a preview floodConnect) into byte 12, which
	 * paintCells pass 1 overlays. step clears byte 10 on each cell's first visit per tick.
	 */
	public static void markRedraw()
	{
		for (int i = 0; i < cells.length; i++)
		{
			byte[] cell;
			if ((cell = cells[i])[10] != 0)
			{
				cell[12] = 1;
			}
		}
	}

	/**
	 * A breadth-first fill over the inner cells, with floodQueue used both as the queue and as the
	 * visited set. The first accepted cell fixes the colour. Cells that are rejected stay queued
	 * but do not spread. A preview sets only byte 10 and leaves connectedCount and the sums alone.
	 * A start cell that is already marked returns the cached count.
	 */
	public static int floodConnect(int x, int y, boolean preview, boolean onlyConnected, boolean markSpecial)
	{
		byte[] start;
		if ((start = cells[x + y * 10])[3] != 1)
		{
			if (!preview)
			{
				clearConnected();
			}
			return 0;
		}
		if (start[9] != 0)
		{
			return connectedCount;
		}
		if (!preview)
		{
			clearConnected();
		}
		floodQueueLength = 0;
		currentColor = -1;
		enqueueCell(x, y);
		int count = 0;
		if (!preview)
		{
			sumX = 0;
			sumY = 0;
			lastColor = -1;
		}
		// The queue grows while it is read, so the bound is checked again on each pass.
		for (int p = 0; p < floodQueueLength; p += 2)
		{
			int px = floodQueue[p + 0] & 0xFF;
			int py = floodQueue[p + 1] & 0xFF;
			byte[] pc;
			if ((pc = cells[px + py * 10])[3] == 1)
			{
				byte color = pc[4];
				int blocked = pc[23] != 0 || pc[22] != 0 ? 1 : 0;
				if (color != -1 && pc[19] == 0 && (color == currentColor || currentColor == -1) && pc[5] == 0 && blocked == 0
						&& (!onlyConnected || pc[18] != 0))
				{
					currentColor = color;
					count++;
					if (preview)
					{
						pc[10] = 1;
					}
					else
					{
						// Pixel position of a cell: for example x 3, byte 6 = 0 and row offset 64
						// give 42 + (64 * 14 >> 8) = 42 + 3 = 45, plus offsetX.
						sumX += pc[0] * 14 + ((pc[6] + rowOffsets[pc[1]]) * 14 >> 8) + GameEngine.offsetX;
						sumY += pc[1] * 14 + ((pc[7] + columnOffsets[pc[0]]) * 14 >> 8) + GameEngine.offsetY;
						pc[9] = 1;
						lastColor = pc[4];
					}
					enqueueCell(px - 1, py);
					enqueueCell(px + 1, py);
					enqueueCell(px, py - 1);
					enqueueCell(px, py + 1);
				}
				else if (markSpecial && (pc[5] == 7 || pc[5] == 6))
				{
					pc[9] = 1;
				}
			}
		}
		if (!preview)
		{
			connectedCount = count;
			if (count > 0)
			{
				// Integer division, so the centre is truncated.
				sumX /= count;
				sumY /= count;
			}
		}
		return count;
	}

	/**
	 * Accepts only inner coordinates, 1 to 8 by 1 to 13. The linear search keeps each coordinate
	 * to a single entry.
	 */
	private static void enqueueCell(int x, int y)
	{
		if (x > 0 && y > 0 && x < 9 && y < 14)
		{
			int i = 0;
			while (true)
			{
				if (i >= floodQueueLength)
				{
					floodQueue[floodQueueLength++] = (byte) x;
					floodQueue[floodQueueLength++] = (byte) y;
					return;
				}
				if ((floodQueue[i + 0] & 0xFF) == x && (floodQueue[i + 1] & 0xFF) == y)
				{
					break;
				}
				i += 2;
			}
			return;
		}
	}

	public static void removeConnected()
	{
		for (int i = 0; i < cells.length; i++)
		{
			byte[] cell;
			// Clears the mark before killUnit and sets the count to zero afterwards, so the marks
			// and the count stay in step.
			if ((cell = cells[i])[9] != 0)
			{
				cell[9] = 0;
				GameEngine.killUnit(cell, true, true, true);
			}
		}
		connectedCount = 0;
	}

	/**
	 * Does no bounds check, so x and y must lie on the grid.
	 */
	public static void launchAt(int x, int y, int dir, boolean animate)
	{
		launchChain(cells[x + y * 10], dir, animate);
	}

	/**
	 * Starts the given cell moving and clears its bytes 6, 7 and 14. It then goes on along dir
	 * while the next cell is a free pipe with the same heading (byte 15), and either
	 * canAttackTarget refuses it or the previous cell is a border cell. A dir of 0 does nothing.
	 */
	private static void launchChain(byte[] start, int dir, boolean animate)
	{
		if (dir != 0)
		{
			int nx;
			int ny;
			byte[] cell;
			do
			{
				GameEngine.startMove(start, dir);
				start[6] = 0;
				start[7] = 0;
				start[14] = 0;
				nx = start[0] + dxOffsets[dir];
				ny = start[1] + dyOffsets[dir];
				cell = start;
			}
			while ((start = cells[nx + ny * 10])[2] == 0 && start[3] == 1 && (!GameEngine.canAttackTarget(start, cell) || cell[2] != 0)
					&& start[15] == cell[15]);
			return;
		}
	}

	/**
	 * Rotates the inner row through (x, y) when dir is 3 or 4, or the inner column when dir is 1
	 * or 2, by one cell in dir with wrap-around. The walk runs against dir and swaps each pair of
	 * neighbours. For example, inner row A to H with dir 4 takes 7 swaps and becomes H, A, B, ...,
	 * G. Finishing clears shiftPending so the idle pass runs again.
	 */
	private static void rotateRing(int x, int y, int dir)
	{
		if (x >= 1 && y >= 1 && x < 9 && y < 14 && dir != 0)
		{
			int stepX = -dxOffsets[dir];
			int stepY = -dyOffsets[dir];
			x--;
			y--;
			int cx = x;
			int cy = y;
			while (true)
			{
				// Java's % can return a negative result, so the adjustments below put it back into
				// 0 to 7 or 0 to 12.
				int nx = (cx + stepX) % 8;
				int ny = (cy + stepY) % 13;
				if (nx < 0)
				{
					nx += 8;
				}
				if (ny < 0)
				{
					ny += 13;
				}
				if (nx == x && ny == y)
				{
					shiftPending = false;
					return;
				}
				byte[] first = cells[cx + 1 + (cy + 1) * 10];
				byte[] second = cells[nx + 1 + (ny + 1) * 10];
				GameEngine.followCursor(first, dir);
				GameEngine.followCursor(second, dir);
				swapCells(first, second);
				cx = nx;
				cy = ny;
			}
		}
	}

	/**
	 * Skips the two corner slots. For example, the top edge has 8 inner slots, so 2 lit cells with
	 * scale 100 give 2 * 100 / 8 = 25.
	 */
	public static int edgeLoad(int edge, int scale)
	{
		int[] line = edgeCells[edge];
		int lit = 0;
		for (int i = 1; i < line.length - 1; i++)
		{
			byte[] cell;
			if ((cell = cells[line[i]])[3] == 1 && cell[8] == 0)
			{
				lit++;
			}
		}
		return lit * scale / (line.length - 2);
	}

	/**
	 * Looks at each non-corner slot once, either from slot 1 forwards or from a random slot in a
	 * random direction. It wraps between slot 1 and slot length - 2. freeOnly accepts only cells
	 * whose byte 3 is 0. Returns null when no slot qualifies.
	 */
	private static byte[] pickEdgeCell(int edge, boolean freeOnly, boolean random)
	{
		int[] line;
		int tries = (line = edgeCells[edge]).length - 2;
		int pos = 1;
		int step = 1;
		if (random)
		{
			pos = GameEngine.randomRange(1, line.length - 2);
			step = GameEngine.randomChance(500) ? 1 : -1;
		}
		for (; tries > 0; tries--)
		{
			byte[] cell;
			if ((cell = cells[line[pos]])[3] == 0 || !freeOnly)
			{
				return cell;
			}
			if ((pos += step) == line.length - 1)
			{
				pos = 1;
			}
			if (pos == 0)
			{
				pos = line.length - 2;
			}
		}
		return null;
	}

	/**
	 * Uses the edge opposite type, at the cursor column for vertical types and the cursor row
	 * otherwise. For example, type 1 takes bottom-row slot boardCol. The cell is reset, given a
	 * heading of type (or its opposite with dualFeed), and set moving toward type.
	 */
	public static byte[] takeEdgeCell(int type)
	{
		int[] line;
		int index;
		if (type != 1 && type != 2)
		{
			line = edgeCells[opposite[type]];
			index = BoardController.boardRow;
		}
		else
		{
			line = edgeCells[opposite[type]];
			index = BoardController.boardCol;
		}
		int cellIndex;
		if ((cellIndex = line[index]) < 0)
		{
			return null;
		}
		byte[] cell;
		if ((cell = cells[cellIndex]) != null)
		{
			GameEngine.resetCell(cell);
			if (GameEngine.dualFeed)
			{
				cell[15] = (byte) opposite[type];
			}
			else
			{
				cell[15] = (byte) type;
			}
			GameEngine.startMove(cell, type);
		}
		return cell;
	}

	/**
	 * From each slot of the edge opposite type, resets up to count cells inward along type. It
	 * stops at the first border cell, so corner slots reset nothing. Reset cells head toward the
	 * opposite of type.
	 */
	public static void fillEdge(int type, int count)
	{
		byte edgeType = (byte) opposite[type];
		int[] line = edgeCells[edgeType];
		for (int i = 0; i < line.length; i++)
		{
			byte[] cell = cells[line[i]];
			for (int n = 0; n < count && (cell = cellAt(cell[0] + dxOffsets[type], cell[1] + dyOffsets[type]))[2] == 0; n++)
			{
				GameEngine.resetCell(cell);
				cell[15] = edgeType;
			}
		}
	}

	/**
	 * Returns the flag byte of the border line: rows 0 and 14 for 1 and 2, columns 0 and 9 for 3
	 * and 4.
	 */
	private static int edgeFlag(int type)
	{
		switch (type)
		{
			case 1:
				return rowFlags[0];
			case 2:
				return rowFlags[14];
			case 3:
				return columnFlags[0];
			case 4:
				return columnFlags[9];
		}
		return 0;
	}

	/**
	 * Stops early once pickEdgeCell finds no free slot on the edge opposite type, and returns how
	 * many cells were reset.
	 */
	public static int drainEdge(int type, int max)
	{
		int taken = 0;
		byte[] cell;
		for (int n = 0; n < max && (cell = pickEdgeCell(opposite[type], true, true)) != null; n++)
		{
			GameEngine.resetCell(cell);
			taken++;
		}
		return taken;
	}

	/**
	 * Needs bit 2 on the source edge. Without apply it takes the first free slot in order; with
	 * apply it takes any slot at random. If the cell holds no pipe it is reset and may take the
	 * colour of its inward neighbour, or of a random straight or side neighbour, and the method
	 * returns false. A pipe cell is launched only with apply. If no slot is found, autoFeed takes
	 * over.
	 */
	public static boolean tryFeed(int type, boolean apply)
	{
		if ((edgeFlag(opposite[type]) & 2) == 0)
		{
			return false;
		}
		byte[] cell;
		if ((cell = pickEdgeCell(opposite[type], !apply, apply)) != null)
		{
			if (cell[3] != 1)
			{
				GameEngine.resetCell(cell);
				if (GameEngine.randomChance(GameEngine.neighborColorChance))
				{
					byte[] neighbor;
					if ((neighbor = cellAt(cell[0] + dxOffsets[type], cell[1] + dyOffsets[type]))[3] == 1 && neighbor[5] == 0 && neighbor[18] != 0)
					{
						cell[4] = neighbor[4];
					}
					else
					{
						int alt = GameEngine.randomChance(500) ? type : (GameEngine.randomChance(500) ? turnRight : turnLeft)[type];
						byte[] side;
						if ((side = cellAt(cell[0] + dxOffsets[alt], cell[1] + dyOffsets[alt]))[3] != 1 || side[5] != 0)
						{
							return false;
						}
						cell[4] = side[4];
					}
				}
				return false;
			}
			if (apply)
			{
				launchChain(cell, type, true);
				return true;
			}
			return false;
		}
		return autoFeed(type);
	}

	public static boolean autoFeed(int type)
	{
		int edge = opposite[type];
		// Feeding is refused in the step that just started a shift pass, and while busyCount
		// differs from flowMoverCount.
		if (shiftStarted)
		{
			return false;
		}
		if (busyCount != flowMoverCount)
		{
			return false;
		}
		int[] line;
		if ((line = edgeCells[edge]) == null)
		{
			return false;
		}
		// Launches every pipe in a non-corner slot with byte 8 clear, and returns true even when
		// none were launched.
		for (int i = 1; i < line.length - 1; i++)
		{
			byte[] cell;
			if ((cell = cells[line[i]])[3] == 1 && cell[8] == 0)
			{
				launchChain(cell, type, true);
			}
		}
		return true;
	}

	/**
	 * Hiding clears byte 3 and marks every cell, border included, dirty. Otherwise each cell goes
	 * through killUnit.
	 */
	public static void setPipesHidden(boolean hide)
	{
		for (int i = 0; i < cells.length; i++)
		{
			byte[] cell = cells[i];
			if (hide)
			{
				cell[3] = 0;
				cell[17] = 1;
			}
			else
			{
				GameEngine.killUnit(cell, false, false, false);
			}
		}
	}

	public static void refreshEdges()
	{
		// Corner cells sit on two lines, so killUnit runs on them twice.
		for (int edge = 1; edge < edgeCells.length; edge++)
		{
			int[] line = edgeCells[edge];
			for (int i = 0; i < line.length; i++)
			{
				GameEngine.killUnit(cells[line[i]], false, false, false);
			}
		}
	}

	/**
	 * Counts pipes in the non-corner slots of one edge line.
	 */
	public static int countPipes(int edge)
	{
		int count = 0;
		int[] line = edgeCells[edge];
		for (int i = 1; i < line.length - 1; i++)
		{
			if (cells[line[i]][3] == 1)
			{
				count++;
			}
		}
		return count;
	}

	public static void dump()
	{
		// Builds one comma-separated line of cellKind values for each inner row.
		for (int y = 1; y < 14; y++)
		{
			String line = "byte ";
			for (int x = 1; x < 9; x++)
			{
				String value = Integer.toString(GameEngine.cellKind(cells[x + y * 10]), 10);
				if (x != 8)
				{
					value = new StringBuffer().append(value).append(", ").toString();
				}
				line = new StringBuffer().append(line).append(value).toString();
			}
		}
	}

	/**
	 * Reads values in the same order saveValues writes them (inner rows top to bottom, x 1 to 8),
	 * consuming 104 bytes.
	 */
	private static void restoreValues(byte[] values)
	{
		int n = 0;
		for (int y = 1; y < 14; y++)
		{
			for (int x = 1; x < 9; x++)
			{
				GameEngine.setCellValue(cells[x + y * 10], values[n++]);
			}
		}
	}

	private static void saveValues(byte[] values)
	{
		int n = 0;
		for (int y = 1; y < 14; y++)
		{
			for (int x = 1; x < 9; x++)
			{
				byte[] cell = cells[x + y * 10];
				values[n++] = (byte) GameEngine.cellKind(cell);
			}
		}
	}

	public static void pushUndo()
	{
		// When all three slots are full, the contents move down one slot and the oldest is
		// dropped. Each slot keeps its own array, and the newest snapshot goes into the last slot.
		if (undoDepth == undoStates.length)
		{
			for (int i = 0; i < undoStates.length - 1; i++)
			{
				System.arraycopy(undoStates[i + 1], 0, undoStates[i], 0, undoStates[i].length);
			}
			undoDepth--;
		}
		saveValues(undoStates[undoDepth]);
		undoDepth++;
	}

	/**
	 * Returns false when the history is empty. Otherwise it rebuilds the cells, restores the
	 * newest snapshot, pops it, and gives every inner cell the current direction as its heading.
	 */
	public static boolean undo()
	{
		if (undoDepth == 0)
		{
			return false;
		}
		reset(false, true);
		undoDepth--;
		restoreValues(undoStates[undoDepth]);
		setPreferredDirections(direction);
		return true;
	}

	private static void clearUndo()
	{
		undoDepth = 0;
	}

	/**
	 * Stops at the first inner cell that isGoodCell accepts. Connected marks are cleared on every
	 * exit.
	 */
	public static boolean hasMoves()
	{
		clearConnected();
		for (int y = 1; y < 14; y++)
		{
			for (int x = 1; x < 9; x++)
			{
				if (isGoodCell(x, y))
				{
					clearConnected();
					return true;
				}
			}
		}
		clearConnected();
		return false;
	}

	/**
	 * Counts as good if its group reaches minChainLength, or if it is a pipe whose kind is nonzero
	 * and neither 6 nor 7. The group marks are left set for the caller.
	 */
	public static boolean isGoodCell(int x, int y)
	{
		floodConnect(x, y, false, false, false);
		if (connectedCount >= GameEngine.minChainLength)
		{
			return true;
		}
		byte[] cell;
		if ((cell = cells[x + y * 10])[3] == 1 && cell[5] != 0 && cell[5] != 7 && cell[5] != 6)
		{
			return true;
		}
		return false;
	}

	public static void setPreferredDirections(int mark)
	{
		for (int x = 1; x < 9; x++)
		{
			for (int y = 1; y < 14; y++)
			{
				byte[] cell;
				(cell = cells[x + y * 10])[15] = (byte) mark;
				cell[16] = 1;
			}
		}
	}

	/**
	 * Adds amount to the offset and looks for a sign change from a nonzero offset. For example,
	 * 100 + 40 wraps the byte to -116: the byte and the int 140 differ in sign, so the row rotates
	 * one cell. For 10 - 20 = -10 they agree, and with snapToGrid the row stops at offset 0.
	 * Landing exactly on 0 takes the rotate branch.
	 */
	private static void shiftRow(int row, int amount)
	{
		byte previous = rowOffsets[row];
		int next = rowOffsets[row] + amount;
		rowOffsets[row] = (byte) next;
		if (rowOffsets[row] * previous <= 0 && previous != 0)
		{
			if (rowOffsets[row] * next <= 0)
			{
				rotateRing(1, row, amount > 0 ? 4 : 3);
			}
			else if (snapToGrid)
			{
				rowVelocities[row] = 0;
				rowOffsets[row] = 0;
			}
		}
		for (int x = 1; x < 9; x++)
		{
			byte[] cell;
			if ((cell = cells[x + row * 10])[3] == 1)
			{
				cell[17] = 1;
			}
		}
	}

	/**
	 * Same rules as shiftRow for one column: a positive amount rotates it down and a negative
	 * amount up.
	 */
	private static void shiftColumn(int column, int amount)
	{
		byte previous = columnOffsets[column];
		int next = columnOffsets[column] + amount;
		columnOffsets[column] = (byte) next;
		if (columnOffsets[column] * previous <= 0 && previous != 0)
		{
			if (columnOffsets[column] * next <= 0)
			{
				rotateRing(column, 1, amount > 0 ? 2 : 1);
			}
			else if (snapToGrid)
			{
				columnVelocities[column] = 0;
				columnOffsets[column] = 0;
			}
		}
		for (int y = 1; y < 14; y++)
		{
			byte[] cell;
			if ((cell = cells[column + y * 10])[3] == 1)
			{
				cell[17] = 1;
			}
		}
	}

	/**
	 * Moves the per-line velocities one line away from the edge and puts value into the line that
	 * was freed. For edges 1 and 2, rows 1 to 12 then get offset 0 on even rows and 64 on odd
	 * rows. For edges 3 and 4, offsets move with their velocities.
	 */
	public static void pushLine(int edge, int value)
	{
		byte[] velocities;
		int index;
		switch (edge)
		{
			case 1:
				for (int y = 1; y < 13; y++)
				{
					rowVelocities[y] = rowVelocities[y + 1];
					rowOffsets[y] = rowOffsets[y + 1];
					rowOffsets[y] = (byte) (y % 2 == 0 ? 0 : 64);
				}
				rowOffsets[13] = 0;
				velocities = rowVelocities;
				index = 13;
				break;
			case 2:
				for (int y = 13; y > 1; y--)
				{
					rowVelocities[y] = rowVelocities[y - 1];
					rowOffsets[y] = rowOffsets[y - 1];
					rowOffsets[y] = (byte) (y % 2 == 0 ? 0 : 64);
				}
				rowOffsets[1] = 0;
				velocities = rowVelocities;
				index = 1;
				break;
			case 3:
				for (int x = 1; x < 8; x++)
				{
					columnVelocities[x] = columnVelocities[x + 1];
					columnOffsets[x] = columnOffsets[x + 1];
				}
				columnOffsets[8] = 0;
				velocities = columnVelocities;
				index = 8;
				break;
			case 4:
				for (int x = 8; x > 1; x--)
				{
					columnVelocities[x] = columnVelocities[x - 1];
					columnOffsets[x] = columnOffsets[x - 1];
				}
				columnOffsets[1] = 0;
				velocities = columnVelocities;
				index = 1;
				break;
			default:
				return;
		}
		velocities[index] = (byte) value;
	}

	/**
	 * Sides 1 and 3 store the negated amount. For example, side 3 with amount 8 gives
	 * rowVelocities[row] = -8, which shiftRow turns into leftward motion.
	 */
	public static void setLineVelocity(int column, int row, int side, int amount)
	{
		byte[] velocities;
		int index;
		int value;
		switch (side)
		{
			case 1:
				velocities = columnVelocities;
				index = column;
				value = -amount;
				break;
			case 2:
				velocities = columnVelocities;
				index = column;
				value = amount;
				break;
			case 3:
				velocities = rowVelocities;
				index = row;
				value = -amount;
				break;
			case 4:
				velocities = rowVelocities;
				index = row;
				value = amount;
				break;
			default:
				return;
		}
		velocities[index] = (byte) value;
	}

	/**
	 * Follows pipes heading opposite dir from (x, y) along dir, moving each one step toward turn:
	 * straight away when moveSpeed is 0, otherwise by starting a move. With preview set, every
	 * cell in the run must have an empty non-border side cell and byte 8 clear, or nothing moves
	 * and the result is false.
	 */
	private static boolean moveChain(int x, int y, int dir, int turn, boolean preview)
	{
		int tile = opposite[dir];
		byte[] start = cellAt(x, y);
		if (preview)
		{
			int lineCells = 0;
			int matching = 0;
			for (byte[] c = start; c != null && c[2] == 0 && c[3] == 1 && c[15] == tile;
					c = cellAt(c[0] + dxOffsets[dir], c[1] + dyOffsets[dir]))
			{
				lineCells++;
				byte[] side;
				if ((side = cellAt(c[0] + dxOffsets[turn], c[1] + dyOffsets[turn])) != null && side[2] == 0 && side[3] == 0
						&& c[8] == 0)
				{
					matching++;
				}
			}
			if (lineCells != matching)
			{
				return false;
			}
		}
		byte[] cur = start;
		while (true)
		{
			byte[] c = cur;
			if (cur == null || c[2] != 0 || c[3] != 1 || c[15] != tile)
			{
				break;
			}
			if (GameEngine.moveSpeed == 0)
			{
				// The next cell is read before the swap, because swapCells hands c the coordinates
				// of the side slot.
				byte[] next = cellAt(c[0] + dxOffsets[dir], c[1] + dyOffsets[dir]);
				swapCells(c, cellAt(c[0] + dxOffsets[turn], c[1] + dyOffsets[turn]));
				cur = next;
			}
			else
			{
				GameEngine.startMove(c, turn);
				cur = cellAt(c[0] + dxOffsets[dir], c[1] + dyOffsets[dir]);
			}
		}
		if (!preview)
		{
			// Without preview, sets bit 1 on this line and clears it on the line the chain moved
			// into, which is what step's neighbour checks read.
			if (dyOffsets[dir] != 0)
			{
				columnFlags[x] |= 1;
				columnFlags[x + dxOffsets[turn]] &= ~1;
			}
			else if (dxOffsets[dir] != 0)
			{
				rowFlags[y] |= 1;
				rowFlags[y + dyOffsets[turn]] &= ~1;
			}
		}
		needsRefresh = true;
		return true;
	}

	public static void startFlash()
	{
		// Runs only when flashTimer is 0, so it repeats at most once every two ticks. With no
		// direction, dyOffsets[0] is 0 and full rows are marked.
		if (flashTimer == 0)
		{
			flashTimer = 2;
			clearConnected();
			spreadHighlight(false);
			if (dyOffsets[direction] != 0)
			{
				// The loop index here is a column. Full columns are marked for vertical
				// directions and full rows otherwise.
				for (int y = 1; y < 9; y++)
				{
					if ((columnFlags[y] & 0x10) != 0)
					{
						highlightColumn(y, true);
					}
				}
			}
			else
			{
				for (int y = 1; y < 14; y++)
				{
					if ((rowFlags[y] & 0x10) != 0)
					{
						highlightRow(y, true);
					}
				}
			}
		}
	}

	/**
	 * Counts rows from the bottom: row 1 is grid row 13 and row 13 is grid row 1. Values of 0 or
	 * less return false, 14 or more return true, and the rest convert the row and return false.
	 */
	public static boolean clearRow(int row)
	{
		if (row <= 0)
		{
			return false;
		}
		if (row >= 14)
		{
			return true;
		}
		int index = 15 - row - 1;
		for (int x = 1; x < 9; x++)
		{
			byte[] cell;
			// Occupied cells only change kind to 6 and clear shiftPending. Empty cells are reset
			// and lose their heading first.
			if ((cell = cells[x + index * 10])[3] != 0)
			{
				GameEngine.setKind(cell, 6);
				shiftPending = false;
			}
			else
			{
				GameEngine.resetCell(cell);
				cell[15] = 0;
				GameEngine.setKind(cell, 6);
			}
			cell[22] = 0;
			cell[23] = 0;
		}
		rowVelocities[index] = 0;
		return false;
	}

	/**
	 * Reverses what clearRow applies: clears bytes 22 and 23 on every cell and turns kind 6 back
	 * into 0.
	 */
	public static void resetTransient()
	{
		for (int i = 0; i < cells.length; i++)
		{
			cells[i][22] = 0;
			cells[i][23] = 0;
			if (cells[i][5] == 6)
			{
				GameEngine.setKind(cells[i], 0);
			}
		}
	}

	/**
	 * Turns every cell of kind 5 into kind 1.
	 */
	public static void settleCells()
	{
		for (int i = 0; i < cells.length; i++)
		{
			byte[] cell;
			if ((cell = cells[i])[5] == 5)
			{
				GameEngine.setKind(cell, 1);
			}
		}
	}
}
