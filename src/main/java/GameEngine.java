/*
 * Runs the per-frame update and drawing of the playfield cells, each a byte array held in
 * PipeBoard.cells and indexed col + row * 10. updateUnit moves a live cell (state 1) by sub-cell
 * offsets in slots 6 and 7, claiming the next cell as a state-2 reservation before handing its
 * data across. It resolves blocking, attacks and matches, then feeds the PipeBoard counters.
 * killUnit starts the four-frame death of a cell and can chain into the rectangle held in
 * minCol..maxRow, which markEdges labels with border pieces. drawUnit turns offsets into pixels
 * with 256 units per 14-pixel cell, then draws a body pass (type 0) and an overlay pass (type 1).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable, CommandListener {
	/**
	 * When set, a step completes at once: offsets are never accumulated, the unit is treated as
	 * having crossed, and its motion fields are cleared in the same update.
	 */
	public static boolean dirty; 
	public static int currentLevel;
	public static boolean hideSprites; 
	/**
	 * Base glyph index in tileSprites for each slot-5 cell type, read by drawUnitAt.
	 */
	public static final int[] stepOffsets = {0,0,6,7,8,9,10,11};
	public static final int[] cellYOffsets;
	public static int scrollY; 
	public static int cursorY2;
	public static short[] scrollOffsets;
	public static final int[][] adjacencyTable = {
	    {0}, {2,3,4}, {1,3,4}, {4,1,2}, {3,1,2},
	    {4,2}, {3,2}, {4,1}, {3,1}, {1,2,3,4}
	};
	public static byte columnFlags;
	public static byte autoMove;
	public static boolean paused = false;
	public static boolean musicOn = true;
	public static boolean running = true;
	/**
	 * Sub-cell distance added per step along each axis; a cell spans 256 units, because drawing
	 * scales offsets by 14 >> 8.
	 */
	public static final int baseOffset;
	public static final int[] fieldLeft;
	public static final int[] cellXOffsets;
	/**
	 * Inclusive cell rectangle used by markEdges and by the chained kills in killUnit.
	 */
	public static int minCol;
	public static int minRow;
	public static int maxCol;
	public static int maxRow;
	public static Canvas canvas;
	public static boolean ready;
	public static long startTime;
	public static long frameStart;
	public static long lastTime;
	public static int width;
	public static int height;
	public static int selectedMenuIndex;
	public static int menuCursor;
	public static int minCount;
	public static int menuItemCount;
	public static int canvasBottomInset;
	public static int midX;
	public static boolean showDebugCross;
	public static int midY;
	public static boolean stairsActive;
	public static int actionPoints;
	public static boolean dropEnabled;
	public static int removedCount;
	public static boolean barAnimating;
	public static int cellSize;
	public static boolean useSpinner;
	/**
	 * Pixel origin of the board; cell (c, r) starts at c * 14 + boardOffsetX, r * 14 +
	 * boardOffsetY.
	 */
	public static int boardOffsetX;
	public static int boardOffsetY;
	
	// Assigns the border piece id of every cell inside the selected rectangle.
	public static void markEdges() {
		// The single-row or single-column test sits inside the loop, so a degenerate rectangle is
		// left entirely untouched. For a 3x3 rectangle from (2,2) to (4,4), corners get 5, 6, 7
		// and 8, the middle of each side gets 1, 2, 3 or 4, and (3,3) gets 9.
		for (int row = minRow; row <= maxRow; row++)
			for (int col = minCol; col <= maxCol; col++)
				if (minCol != maxCol && minRow != maxRow) {
					byte[] unit = PipeBoard.cells[col + row * 10];
					int edgeId = 
						(col == minCol) ? 
							(row == minRow) ? 5 : (row == maxRow) ? 7 : 3 : 
						(col == maxCol) ? 
							(row == minRow) ? 6 : (row == maxRow) ? 8 : 4 : 
							(row == minRow) ? 1 : (row == maxRow) ? 2 : 9;
					// Slot 17 is raised only when the id really changes, so rerunning over an
					// unchanged rectangle marks nothing.
					if (unit[18] != edgeId) { unit[17] = 1; unit[18] = (byte)edgeId; }
				}
	}
	
	/**
	 * True only when other is a live cell of the same slot-4 kind, with slot 5 at zero, no
	 * direction, no step count and slot 2 clear.
	 */
	public static boolean canMergeWith(byte[] unit, byte[] other) {
		return other != null 
			&& other[3] == 1
			&& other[4] == unit[4]
			&& other[5] == 0 
			&& other[8] == 0
			&& other[14] == 0
			&& other[2] == 0;
	}
	
	/**
	 * Advances one cell by one tick. Callers use slot 13 with PipeBoard.currentMark, so a cell
	 * updated early through recursion is skipped in the same pass.
	 */
	public static void updateUnit(byte[] unit) {
		boolean gapNeedsReset = false;
		boolean shallUpdate = false;
		boolean direction = false;
		boolean reversed = false;
		boolean hitDetected = unit[2] != 0;
		boolean matched = false;
		int startX = unit[0];
		int startY = unit[1];
		if (unit[3] == 1) {
			if (unit[19] != 0) {
				matched = true;
				// A dying cell counts slot 19 from 1 up to 4 and is then reset; matched keeps the
				// flags below cleared for it.
				unit[19]++;
				if (unit[19] >= 4) { clearCell(unit); }
			}
			if (unit[11] != 0) { unit[17] = 1; }
			// The countdowns are read as unsigned, so a stored -1 counts down from 255 rather than
			// stopping.
			if (unit[22] != 0) { unit[22] = (byte)((unit[22] & 0xFF) - 1); }
			if (unit[23] != 0) { unit[23] = (byte)((unit[23] & 0xFF) - 1); }
			// A drop queued by the previous arrival (see the end of the movement branch) waits
			// here until PipeBoard.shiftStarted is set.
			if (unit[24] != 0 && PipeBoard.shiftStarted) {
            	unit[24] = 0;
            	if (placeAndAdvance(unit[0], unit[1])) { centerOnPlayer(); }
			}
		}
		boolean rowAttached = (PipeBoard.rowFlags[unit[1]] & 8) != 0; 
		boolean columnAttached = (PipeBoard.columnFlags[unit[0]] & 8) != 0;
		int oldStepDirection = unit[8];
		if (unit[3] == 1 && (unit[16] != 0 || (autoMove != 0) || rowAttached || columnAttached)) {
			PipeBoard.maxY++;
			unit[16] = 1;
			int oldStepX = unit[6];
			int oldStepY = unit[7];
			// An idle cell takes its preferred direction from slot 15, but only while musicOn is
			// true.
			if (unit[8] == 0) {
				unit[6] = 0;
				unit[7] = 0;
				if (musicOn) {unit[8] = unit[15];}
			} else if (unit[8] == PipeBoard.direction) {	
				PipeBoard.busyMark++;
			}
			int offsetX = PipeBoard.dxOffsets[unit[8]];
			int offsetY = PipeBoard.dyOffsets[unit[8]];
			int wrappedX = unit[0] + offsetX;
			int wrappedY = unit[1] + offsetY;
			oldStepDirection = unit[8];
			byte[] other = PipeBoard.cellAt(wrappedX, wrappedY);
			boolean canstep = false;
			boolean needcollision = false;
			// The old offset points against the new step, meaning the cell is returning toward its
			// own centre. For example, oldStepX = -64 with offsetX = 1 gives a negative product,
			// so the step is allowed without consulting the target.
			if (!dirty && (oldStepX * offsetX < 0 || oldStepY * offsetY < 0)) {
				needcollision = true;
			}
			if (unit[8] != 0 && other != unit) {
				if (needcollision)
					canstep = true;
				else if (wrappedX == 0 || wrappedY == 0 || wrappedX == 9 || wrappedY == 14) {
					canstep = false;
					direction = true;
					checkMatch(unit);
				} else if (other != null) {
					byte otherState;
					// An empty target becomes a state-2 reservation carrying this cell's
					// direction, so no other cell can claim it mid-move.
					if ((otherState = other[3]) == 0) {
						canstep = true;
						resetFlags(other);
						other[3] = 2;
						other[8] = unit[8];
						other[15] = unit[15]; 
					} else if (otherState == 1 || otherState == 2) {
						if (other[8] == unit[8]) {
							if (otherState == 1) {
								// A cell ahead moving the same way is updated first so it clears
								// the way, then refetched because that update may have rewritten
								// the cell.
								if (other[13] != PipeBoard.currentMark) {
									other[13] = PipeBoard.currentMark;
									if (other[3] != 0) {
										updateUnit(other);
									}
								}
								other = PipeBoard.cellAt(wrappedX, wrappedY);
							}
							canstep = true;
						} else if (other[8] == PipeBoard.opposite[unit[8]]) {
							// Head-on cells: this one may still advance while its offset along the
							// moving axis is below the other's; otherwise the other gets a chance
							// to attack, and the method returns if this cell stopped being live.
							if (!dirty && (
									(unit[6] * offsetX < other[6] * offsetX || offsetX == 0) && 
									(unit[7] * offsetY < other[7] * offsetY || offsetY == 0)
							)) {
								canstep = true;
							} else {
								direction = true;
								if (canAttackTarget(other, unit)) {
									applyFlags(other, unit);
									if (unit[3] != 1)
										return;
								}
							}
						} else { 
							direction = true;
						}
					}
				}
			}
			if (direction && other != null && canAttackTarget(unit, other) && other[2] == 0) {
				applyFlags(unit, other);
				killUnit(other, true, false, false);
				direction = false;
				canstep = true;
			}
			if (!canstep && direction && other != null  && (unit[3] != 0) && (other[3] != 0)) {
				checkPairMatch(unit, other);
			}
			// A blocked cell that is partway between cells turns round and heads back to the cell
			// it came from.
			if (!canstep && !needcollision && direction && unit[8] != 0 && (unit[6] != 0 || unit[7] != 0) && unit[3] == 1 && other[3] == 1) {
				unit[8] = (byte)PipeBoard.opposite[unit[8]];
				canstep = true;
				offsetX = PipeBoard.dxOffsets[unit[8]];
				offsetY = PipeBoard.dyOffsets[unit[8]];
				other = PipeBoard.cellAt(unit[0] + offsetX, unit[1] + offsetY);
			}
			if (canstep) { 				
				PipeBoard.busyCount++;
				if (dirty) { reversed = true; }
				else {
					// The byte compound assignment wraps. With a step of 32, the offsets run 0,
					// 32, 64, 96 and then 128 stored as -128; the sign flip sets reversed, and the
					// data is copied into the reserved cell. The offset then climbs -96, -64, -32,
					// 0, and at 0 the cell counts as arrived.
					unit[6] += baseOffset * offsetX;
					unit[7] += baseOffset * offsetY;
					reversed = (unit[7] * oldStepY < 0 || unit[6] * oldStepX < 0);
				}
				if (oldStepX == 0 && oldStepY == 0 && unit[8] != 0 && unit[8] == PipeBoard.direction) unit[14]++;
				if (reversed && other != null) {
					// If the target is already a live cell, the old offset is restored so the cell
					// waits.
					if (other[3] == 1) { unit[6] = (byte)oldStepX; unit[7] = (byte)oldStepY; } 
					else if (needcollision) 	{ unit[6] = 0;  unit[7] = 0; } 
					else {
						other[3] = 0;
						selectTile(unit, unit[8]);
						PipeBoard.swapCells(unit, other);
						gapNeedsReset = true;
					}
				}
				if (dirty) {
					shallUpdate = true;
					unit[8] = 0;
					unit[6] = 0;
					unit[7] = 0;
				} else if (!(Math.abs(unit[7]) >= baseOffset || Math.abs(unit[6]) >= baseOffset)) {
					shallUpdate = true;
					unit[8] = 0;
					unit[6] = 0;
					unit[7] = 0;
				}
			} else {
				// A cell stopped after two or more steps in direction 2 spawns particle 5 at its
				// centre.
				if (unit[14] >= 2 && unit[8] == 2) {
					ParticleSystem.addParticle(5,
						unit[0] * 14 + ((unit[6] + PipeBoard.rowOffsets[unit[1]]) * 14 >> 8) + boardOffsetX + 7,
						unit[1] * 14 + ((unit[7] + PipeBoard.columnOffsets[unit[0]]) * 14 >> 8) + boardOffsetY + 7);
				}
				unit[14] = 0;
				unit[6] = 0;
				unit[7] = 0;
				unit[8] = 0;
			}
			if (!canstep)  {if (unit[16] > 0) {unit[16]--;}} 
			else { markDirty(unit); }
            // Arriving by a move in its preferred direction queues a drop for a later tick through
            // slot 24.
            if (shallUpdate && oldStepDirection == unit[15] && actionPoints > 0 && dropEnabled) unit[24] = 1;
		} else if (unit[3] == 2) {
			// A reservation lives only while the cell behind it is live and still moving the same
			// way; otherwise killUnit clears it back to state 0.
			int dir = PipeBoard.opposite[unit[8]];
			int dx = PipeBoard.dxOffsets[dir];
			int dy = PipeBoard.dyOffsets[dir];
			byte[] other;
			if ((other = PipeBoard.cellAt(unit[0] + dx, unit[1] + dy)) == null 
				|| other[3] != 1 
				|| other[8] != unit[8]) {
				killUnit(unit, false, false, true);
			}
		}
		unit[11] = 0;
		if (!hitDetected && unit[3] == 1 && unit[19] == 0) PipeBoard.movedCount++;
		byte[] other;
		// For preferred directions 1 and 2, the row is recorded per column when the cell behind is
		// empty or prefers the opposite way.
		if (stairsActive && (unit[15] == 1 || unit[15] == 2) && (other = PipeBoard.cellAt(unit[0] + 
				PipeBoard.dxOffsets[PipeBoard.opposite[unit[15]]],
				unit[1] + PipeBoard.dyOffsets[PipeBoard.opposite[unit[15]]])) != null
				&& (other[3] == 0 || other[15] == PipeBoard.opposite[unit[15]])) PipeBoard.edgeRows[unit[15] - 1][unit[0]] = unit[1];
		// These flags mark the border columns 0 and 9 and the border rows 0 and 14. Only
		// non-border cells clear bit 1, and they clear bit 2 only when they moved or changed.
		boolean top = unit[0] == 0 || unit[0] == 9;
		boolean bottom = unit[1] == 0 || unit[1] == 14;
		if (unit[3] != 0) {
			if (!bottom) PipeBoard.columnFlags[unit[0]] &= ~1; 
			if (!top) PipeBoard.rowFlags[unit[1]] &= ~1;
		}
		if (unit[3] == 1 && (shallUpdate || reversed || gapNeedsReset || unit[8] != 0 || matched)) {
			if (!bottom) PipeBoard.columnFlags[unit[0]] &= ~2; 
			if (!top) PipeBoard.rowFlags[unit[1]] &= ~2; 
		}
		int distanceToEdge = PipeBoard.centerOffset(unit[0], unit[1]);
		if (unit[3] == 1) {
			if (unit[2] == 0) {
				// Only cells that are blocked or no longer active add their centerOffset value to the
				// tallies.
				if (distanceToEdge > 0 && (direction || unit[16] == 0)) {
					if (unit[4] >= 0) PipeBoard.tileCounts[unit[4]]++;
					PipeBoard.hitCount++; 
					PipeBoard.missCount = Math.max(PipeBoard.missCount, distanceToEdge); 
				}
				if ((unit[14] == 0) || (oldStepDirection != unit[15])) {
					if (unit[15] == PipeBoard.direction) {
						if ((distanceToEdge = PipeBoard.edgeIndex(unit[0], unit[1],
								PipeBoard.direction)) != -1) PipeBoard.minX = Math.min(PipeBoard.minX, distanceToEdge);
					} else if (unit[15] == PipeBoard.opposite[PipeBoard.direction] && (distanceToEdge = PipeBoard.edgeIndex(unit[0],
							unit[1],
							PipeBoard.opposite[PipeBoard.direction])) != -1) PipeBoard.minY = Math.min(PipeBoard.minY, distanceToEdge);
				}
			}
			PipeBoard.columnCounts[unit[5]]++; 
			if (unit[2] == 0) PipeBoard.rowCounts[unit[5]]++;
			if (unit[5] != 0) PipeBoard.maxX++;
		}
		// The starting cell is marked too, since the data may have moved to a neighbour during
		// this update.
		if (baseOffset != 0 && (unit[6] != 0 || unit[7] != 0 || shallUpdate)) {
			unit[16] = 1;
			unit[17] = 1;
			PipeBoard.cells[startX + startY * 10][17] = 1;
		}
	}
	
	/**
	 * Only a slot-5 type 7 cell can attack a type 0 cell. It needs three straight steps, or two
	 * when the target is a reservation or is coming head-on.
	 */
	public static boolean canAttackTarget(byte[] unit, byte[] target) {
		if (target == null || unit[3] != 1) return false;
		int requiredSteps = 0;
		if (unit[5] == 7 && target[5] == 0) requiredSteps = 3;
		if (requiredSteps > 0) {
			if (unit[14] >= 3) return true;
			if (target[3] == 2 || target[8] == PipeBoard.opposite[unit[8]]) {
				if (unit[14] >= 2) return true;
			}
			return false;
		}
		return false;
	}
	
	public static void drawUnit(byte[] unit, Graphics g, int type) {
		// Pixel position is cell * 14 plus (offset + row or column scroll) * 14 >> 8; an offset of
		// 128 adds 7 pixels.
		int baseX = unit[0] * 14 + ((unit[6] + PipeBoard.rowOffsets[unit[1]]) * 14 >> 8) + boardOffsetX;
		int baseY = unit[1] * 14 + ((unit[7] + PipeBoard.columnOffsets[unit[0]]) * 14 >> 8) + boardOffsetY;
		drawUnitAt(unit, g, type, baseX, baseY);
		// Cells moving across a wrapping row or column are drawn again on the opposite side.
		if ((unit[3] == 1 || baseOffset != 0) && type==0) {
			// 112 pixels is eight cells, so a cell at column 8 also appears at column 0 and one at
			// column 1 at column 9; rows move 13 cells.
			if (PipeBoard.rowOffsets[unit[1]]!=0) {
				if (unit[0] == 8) {
					drawUnitAt(unit, g, type, baseX-112, baseY);
				}
				if (unit[0] == 1) {
					drawUnitAt(unit, g, type,baseX+112, baseY);
				}
			}
			if (PipeBoard.columnOffsets[unit[0]]!=0) {
				if (unit[1] == 13) {
					drawUnitAt(unit, g, type, baseX, baseY-14*13);
				}
				if (unit[1] == 1) {
					drawUnitAt(unit, g, type, baseX, baseY+14*13);
				}
			}
		}
		if (unit[3] == 1) {
			if (unit[19] == 0) {
	            int cellCenterX = unit[0] * 14 + ((unit[6] + PipeBoard.rowOffsets[unit[1]]) * 14 >> 8) + boardOffsetX + 7;
	            int cellCenterY = unit[1] * 14 + ((unit[7] + PipeBoard.columnOffsets[unit[0]]) * 14 >> 8) + boardOffsetY + 7;
				if (unit[22] != 0) {
					ImageBank.fontF.drawFrame(g, 2,
						(unit[22] & 0xFF) % ImageBank.fontF.getFrameTile(2), cellCenterX, cellCenterY, 0);
				}
				if (unit[23] != 0) {
					ImageBank.fontE.setPage(2);
					// The frame index skips frame 0: (value % (frames - 1)) + 1.
					ImageBank.fontE.drawFrame(g, 0,
						((unit[23] & 0xFF) % (ImageBank.fontE.getFrameTile(0) - 1)) + 1, cellCenterX - 2, cellCenterY, 0);
				}
			}
		}
	}

	private static void drawUnitAt(byte[] unit, Graphics g, int type, int baseX, int baseY) {
		int X=baseX;
		int Y=baseY;
		// Reservations, and every cell while hideSprites is set, skip the background fill.
		boolean animated = (unit[3] != 0 && unit[3] != 1) || hideSprites;
		boolean onTimer = unit[5] != 0;
		BitmapFont unitSprites = ImageBank.fontB;
		BitmapFont cursorFont = ImageBank.cursorSprite;
		if (type == 0) {
			baseX = X;
			baseY = Y;
			if (!animated) {
				// Cells that are not live, or are dying, get the background image clipped to their
				// 14x14 square; all others are filled black.
				if (ImageBank.fontO != null && running && (unit[3] != 1 || unit[19] > 0)) {
					pushClip(g);
					g.clipRect(baseX, baseY, 14, 14);
					ImageBank.fontO.drawLine(g, 0, 12, 27, 0);
					popClip(g);
				} else { g.setColor(0); g.fillRect(baseX, baseY, 14, 14); }
			}
			// While paused, a flagged cell is jittered up to a pixel per axis; the overlay pass
			// below uses the unshaken X and Y.
			if (unit[11] != 0 && paused) {
				baseX += randomRange(-1, 2);
				baseY += randomRange(-1, 2);
			}			
			if (unit[3] == 2) {
				if (showDebugCross) {
			        int X0 = baseX;
			        int Y0 = baseY;
			        int X1 = baseX + 14 - 1;
			        int Y1 = baseY + 14 - 1;
			        g.setColor(0xFFFFFF);
			        g.drawLine(X0, Y0, X1, Y1);
			        g.drawLine(X0, Y1, X1, Y0);
				}
			} else if (unit[3] == 1) {
				if (onTimer) {
					if (unit[19] == 0) {
						int glyph = stepOffsets[unit[5]];
						if (unit[5] == 1) {
							// Type 1 cells add a kind-dependent glyph offset; dying cells draw no
							// sprite, only the background.
							glyph += cellYOffsets[unit[4]];
						}
						ImageBank.fontC.setPage(0);
						ImageBank.fontC.drawGlyphLine(g, glyph, baseX, baseY, 0);
					}
				} else {
					if (unit[19] == 0) {
						unitSprites.setPage(cellYOffsets[unit[4]]);
						unitSprites.drawLine(g, unit[18], baseX, baseY, 0);
					}
				}
			}
		}		
		if (unit[3] == 1 && type == 1) {
			if (unit[11] != 0 && unit[19] == 0) {
				cursorFont.drawLine(g, unit[18], X, Y, 0);
			}
			// Slot 12 holds the hint frame plus one, with 0 meaning none. Each overlay draw shows
			// the frame and stores the next, so 1 shows frame 0 and stores 2, until the frame
			// count is passed and the slot clears.
			int hint = (unit[12] & 0xFF) - 1;
			if (hint != -1) {
				BitmapFont hintFont = ImageBank.hintSprites;
				if (hint < hintFont.getFrameTile(0)) { 
					hintFont.drawFrame(g, 0, hint, X +7, Y +7, 0); 
					unit[12] = (byte) (hint + 2); 
				} 
				else { unit[12] = 0; }
			}
		}
	}
	
	/**
	 * Only a live cell that is not yet dying does the full work; setting slot 19 first makes
	 * repeat calls on it fall through, which ends the chained recursion below.
	 */
	public static void killUnit(byte[] U, boolean unitHit, boolean tileHit, boolean haveLock) {
		if (U[3] == 1) {
			if (U[19] == 0) {
				if (haveLock) updateSelection(U[4]);
				U[19] = 1;
				U[17] = 1;
				if (!BoardController.paused && unitHit) {
					detonate(U, false);
				}
				if (U[2] == 0) {
					int cellCenterX = U[0] * 14 + ((U[6] + PipeBoard.rowOffsets[U[1]]) * 14 >> 8) + boardOffsetX + 7;
					int cellCenterY = U[1] * 14 + ((U[7] + PipeBoard.columnOffsets[U[0]]) * 14 >> 8) + boardOffsetY + 7;
					if (barAnimating && tileHit && actionPoints <= 0 && U[4] != -1) {
						// The first particle slot gets 8, and the four slots after it get random
						// values.
						if (U[0] % 2 == 0 && U[1] % 2 == 1 || U[0] % 2 == 0 && U[1] % 2 == 1) adjustMorale(cellSize >> 1);
						else {
							int j;
							if ((j = ParticleSystem.addParticle(10, cellCenterX, cellCenterY)) != -1) {
								ParticleSystem.particles[j + 7] = 8;
								ParticleSystem.particles[j + 1] = (byte) randomRange(0, 2);
								ParticleSystem.particles[j + 6] = (byte) randomRange(0, 1);
								ParticleSystem.particles[j + 4] = (byte) randomRange(-2, 3);
								ParticleSystem.particles[j + 5] = (byte) randomRange(-2, 3);
							}
						}
					}

					if (U[4] >= 0 && (U[18] == 0)) {
						ParticleSystem.addCounter(cellCenterX, cellCenterY, 0, U[4]);
					}
					loadCursor(U);
					int width = maxCol - minCol + 1;
					int height = maxRow - minRow + 1;
					// Slot 18 of 5 marks the rectangle's top-left corner. Counters are spread on a
					// grid of half the width by half the height, with a minimum of one, each
					// centred in its share. For example, a 4x3 rectangle gives a 2x1 grid with
					// steps of 28 and 42 pixels.
					if (U[18] == 5) {
						int countX = width>>1;
						int countY = height>>1; 
						if (countX==0) countX++;
						if (countY==0) countY++;
						int startX = minCol * 14 + GameEngine.boardOffsetX;
						int startY = minRow * 14 + GameEngine.boardOffsetY;
						int stepX = (14 * width) / countX;
						int stepY = (14 * height) / countY;
						startX += stepX >> 1;
						startY += stepY >> 1;
						for (int i = 0; i < countX; i++) {
							int worldX = startX + i * stepX;
							for (int j = 0; j < countY; j++) {
								int worldY = startY + j * stepY;
								ParticleSystem.addCounter(worldX, worldY, 1, 0);
							}
						}
						// Every non-busy cell in the rectangle with slot 9 set is killed with the
						// same arguments.
						for (int x = minCol; x <= maxCol; x++) {
							for (int y = minRow; y <= maxRow; y++) {
								byte[] other;
								if ((other = PipeBoard.cells[x + y * 10])[9] != 0 
									&& !isBusy(other)) {
									killUnit(other, unitHit, tileHit, haveLock);
								}
							}
						}
					} else if (U[18] != 0){
						byte [] other;
						if ((other = PipeBoard.cells[minCol + minRow * 10])[9] != 0 
							&& !isBusy(other)) {
							killUnit(other, unitHit, tileHit, haveLock);
						}
					}
				}
			}
			U[16] = 1; 
		} else if (U[3] == 0) { return; }
		else { U[3] = 0; U[17] = 1; }
	}
	
	private static void removeUnit(byte[] unit) {
		// Only plain, live cells that are not yet dying add to removedCount, and the count comes
		// before the kill starts their death.
		if (unit[3] == 1 && unit[5] == 0 && unit[19] == 0) removedCount++;
		killUnit(unit, true, false, true);
	}
}
