/*
 * Runs the per-frame update and drawing of the playfield cells, each a byte array held in
 * PipeBoard.cells and indexed col + row * 10. updateUnit moves a live cell (state 1) by sub-cell
 * offsets in slots 6 and 7, claiming the next cell as a state-2 reservation before handing its
 * data across. It resolves blocking, attacks and matches, then feeds the PipeBoard counters.
 * killUnit starts the four-frame death of a cell and can chain into the rectangle held in
 * minCol..maxRow, which markEdges labels with border pieces. drawUnit turns offsets into pixels
 * with 256 units per 14-pixel cell, then draws a body pass (type 0) and an overlay pass (type 1).
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Canvas implements Runnable, CommandListener {
	/**
	 * When set, a step completes at once: offsets are never accumulated, the unit is treated as
	 * having crossed, and its motion fields are cleared in the same update.
	 */
	public static boolean instantStep; 
	public static int currentLevel;
	public static boolean hideCellBackground; 
	/**
	 * Base glyph index in ImageBank.specialPieceIcons for each slot-5 cell type, read by drawUnitAt.
	 */
	public static final int[] specialGlyphs = {0,0,6,7,8,9,10,11};
	public static final int[] colorSlots = {0,1,2,3,4,5};
	public static int scrollY; 
	public static int cursorY2;
	public static byte boardLock;
	public static byte autoMove;
	public static boolean paused = false;
	/**
	 * Sub-cell distance added per step along each axis; a cell spans 256 units, because drawing
	 * scales offsets by 14 >> 8.
	 */
	public static final int moveSpeed = 32;
	public static final int[] fieldOffsets = {};
	/**
	 * Inclusive cell rectangle used by markEdges and by the chained kills in killUnit.
	 */
	public static int minCol;
	public static int minRow;
	public static int maxCol;
	public static int maxRow;
	public static boolean ready;
	public static long frameStart;
	public static int width;
	public static int height;
	public static int selectedMenuIndex;
	public static int menuCursor;
	public static int menuItemCount;
	public static int canvasBottomInset;
	public static int midX;
	public static boolean showDebugCross;
	public static int midY;
	public static int removedCount;
	public static int colorCount;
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
		boolean swapped = false;
		boolean shallUpdate = false;
		boolean obstructed = false;
		boolean crossed = false;
		boolean onBorder = unit[2] != 0;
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
            	if (placeAndAdvance(unit[0], unit[1])) { flashAtGroup(); }
			}
		}
		boolean rowAttached = (PipeBoard.rowFlags[unit[1]] & 8) != 0; 
		boolean columnAttached = (PipeBoard.columnFlags[unit[0]] & 8) != 0;
		int oldStepDirection = unit[8];
		if (unit[3] == 1 && (unit[16] != 0 || (autoMove != 0) || rowAttached || columnAttached)) {
			PipeBoard.activePipeCount++;
			unit[16] = 1;
			int oldStepX = unit[6];
			int oldStepY = unit[7];
			// An idle cell takes its preferred direction from slot 15, but only while preferredDirectionsOn is
			// true.
			if (unit[8] == 0) {
				unit[6] = 0;
				unit[7] = 0;
				if (preferredDirectionsOn) {unit[8] = unit[15];}
			} else if (unit[8] == PipeBoard.direction) {	
				PipeBoard.flowMoverCount++;
			}
			int offsetX = PipeBoard.dxOffsets[unit[8]];
			int offsetY = PipeBoard.dyOffsets[unit[8]];
			int nextX = unit[0] + offsetX;
			int nextY = unit[1] + offsetY;
			oldStepDirection = unit[8];
			byte[] other = PipeBoard.cellAt(nextX, nextY);
			boolean canstep = false;
			boolean needcollision = false;
			// The old offset points against the new step, meaning the cell is returning toward its
			// own centre. For example, oldStepX = -64 with offsetX = 1 gives a negative product,
			// so the step is allowed without consulting the target.
			if (!instantStep && (oldStepX * offsetX < 0 || oldStepY * offsetY < 0)) {
				needcollision = true;
			}
			if (unit[8] != 0 && other != unit) {
				if (needcollision)
					canstep = true;
				else if (nextX == 0 || nextY == 0 || nextX == 9 || nextY == 14) {
					canstep = false;
					obstructed = true;
					checkMatch(unit);
				} else if (other != null) {
					byte otherState;
					// An empty target becomes a state-2 reservation carrying this cell's
					// direction, so no other cell can claim it mid-move.
					if ((otherState = other[3]) == 0) {
						canstep = true;
						resetCell(other);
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
								other = PipeBoard.cellAt(nextX, nextY);
							}
							canstep = true;
						} else if (other[8] == PipeBoard.opposite[unit[8]]) {
							// Head-on cells: this one may still advance while its offset along the
							// moving axis is below the other's; otherwise the other gets a chance
							// to attack, and the method returns if this cell stopped being live.
							if (!instantStep && (
									(unit[6] * offsetX < other[6] * offsetX || offsetX == 0) && 
									(unit[7] * offsetY < other[7] * offsetY || offsetY == 0)
							)) {
								canstep = true;
							} else {
								obstructed = true;
								if (canAttackTarget(other, unit)) {
									markCrushed(other, unit);
									if (unit[3] != 1)
										return;
								}
							}
						} else { 
							obstructed = true;
						}
					}
				}
			}
			if (obstructed && other != null && canAttackTarget(unit, other) && other[2] == 0) {
				markCrushed(unit, other);
				killUnit(other, true, false, false);
				obstructed = false;
				canstep = true;
			}
			if (!canstep && obstructed && other != null  && (unit[3] != 0) && (other[3] != 0)) {
				checkPairMatch(unit, other);
			}
			// A blocked cell that is partway between cells turns round and heads back to the cell
			// it came from.
			if (!canstep && !needcollision && obstructed && unit[8] != 0 && (unit[6] != 0 || unit[7] != 0) && unit[3] == 1 && other[3] == 1) {
				unit[8] = (byte)PipeBoard.opposite[unit[8]];
				canstep = true;
				offsetX = PipeBoard.dxOffsets[unit[8]];
				offsetY = PipeBoard.dyOffsets[unit[8]];
				other = PipeBoard.cellAt(unit[0] + offsetX, unit[1] + offsetY);
			}
			if (canstep) { 				
				PipeBoard.busyCount++;
				// A step completed at once drops the offsets of a move already under way.
				if (instantStep) { markReached(unit); crossed = true; }
				else {
					// The byte compound assignment wraps. With a step of 32, the offsets run 0,
					// 32, 64, 96 and then 128 stored as -128; the sign flip sets crossed, and the
					// data is copied into the reserved cell. The offset then climbs -96, -64, -32,
					// 0, and at 0 the cell counts as arrived.
					unit[6] += moveSpeed * offsetX;
					unit[7] += moveSpeed * offsetY;
					crossed = (unit[7] * oldStepY < 0 || unit[6] * oldStepX < 0);
				}
				if (oldStepX == 0 && oldStepY == 0 && unit[8] != 0 && unit[8] == PipeBoard.direction) unit[14]++;
				if (crossed && other != null) {
					// If the target is already a live cell, the old offset is restored so the cell
					// waits.
					if (other[3] == 1) { unit[6] = (byte)oldStepX; unit[7] = (byte)oldStepY; } 
					else if (needcollision) 	{ unit[6] = 0;  unit[7] = 0; } 
					else {
						other[3] = 0;
						followCursor(unit, unit[8]);
						PipeBoard.swapCells(unit, other);
						swapped = true;
					}
				}
				if (instantStep) {
					shallUpdate = true;
					unit[8] = 0;
					unit[6] = 0;
					unit[7] = 0;
				} else if (!(Math.abs(unit[7]) >= moveSpeed || Math.abs(unit[6]) >= moveSpeed)) {
					shallUpdate = true;
					// The cell behind the block, which its offset reached into, is repainted on arrival to
					// clear the trail drawn there; not sooner, so no frame of the block is clipped.
					PipeBoard.cellAt(unit[0] - offsetX, unit[1] - offsetY)[17] = 1;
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
				markReached(unit); // a cell stopped partway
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
		if (!onBorder && unit[3] == 1 && unit[19] == 0) PipeBoard.pipeCount++;
		byte[] other;
		// For preferred directions 1 and 2, the row is recorded per column when the cell behind is
		// empty or prefers the opposite way.
		if (dualFeed && (unit[15] == 1 || unit[15] == 2) && (other = PipeBoard.cellAt(unit[0] + 
				PipeBoard.dxOffsets[PipeBoard.opposite[unit[15]]],
				unit[1] + PipeBoard.dyOffsets[PipeBoard.opposite[unit[15]]])) != null
				&& (other[3] == 0 || other[15] == PipeBoard.opposite[unit[15]])) PipeBoard.flowBounds[unit[15] - 1][unit[0]] = unit[1];
		// These flags mark the border columns 0 and 9 and the border rows 0 and 14. Only
		// non-border cells clear bit 1, and they clear bit 2 only when they moved or changed.
		boolean borderColumn = unit[0] == 0 || unit[0] == 9;
		boolean borderRow = unit[1] == 0 || unit[1] == 14;
		if (unit[3] != 0) {
			if (!borderRow) PipeBoard.columnFlags[unit[0]] &= ~1; 
			if (!borderColumn) PipeBoard.rowFlags[unit[1]] &= ~1;
		}
		if (unit[3] == 1 && (shallUpdate || crossed || swapped || unit[8] != 0 || matched)) {
			if (!borderRow) PipeBoard.columnFlags[unit[0]] &= ~2; 
			if (!borderColumn) PipeBoard.rowFlags[unit[1]] &= ~2; 
		}
		int distanceToEdge = PipeBoard.centerOffset(unit[0], unit[1]);
		if (unit[3] == 1) {
			if (unit[2] == 0) {
				// Only cells that are blocked or no longer active add their centerOffset value to the
				// tallies.
				if (distanceToEdge > 0 && (obstructed || unit[16] == 0)) {
					if (unit[4] >= 0) PipeBoard.tileCounts[unit[4]]++;
					PipeBoard.behindCentreCount++; 
					PipeBoard.maxBehindCentre = Math.max(PipeBoard.maxBehindCentre, distanceToEdge); 
				}
				if ((unit[14] == 0) || (oldStepDirection != unit[15])) {
					if (unit[15] == PipeBoard.direction) {
						if ((distanceToEdge = PipeBoard.edgeIndex(unit[0], unit[1],
								PipeBoard.direction)) != -1) PipeBoard.minEdgeDistance = Math.min(PipeBoard.minEdgeDistance, distanceToEdge);
					} else if (unit[15] == PipeBoard.opposite[PipeBoard.direction] && (distanceToEdge = PipeBoard.edgeIndex(unit[0],
							unit[1],
							PipeBoard.opposite[PipeBoard.direction])) != -1) PipeBoard.minReverseEdgeDistance = Math.min(PipeBoard.minReverseEdgeDistance, distanceToEdge);
				}
			}
			PipeBoard.stateCounts[unit[5]]++; 
			if (unit[2] == 0) PipeBoard.interiorStateCounts[unit[5]]++;
			if (unit[5] != 0) PipeBoard.nonPlainCount++;
		}
		// The starting cell is marked too, since the data may have moved to a neighbour during
		// this update.
		if (moveSpeed != 0 && (unit[6] != 0 || unit[7] != 0 || shallUpdate)) {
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
		if ((unit[3] == 1 || moveSpeed != 0) && type==0) {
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
					ImageBank.hitMarks.drawFrame(g, 2,
						(unit[22] & 0xFF) % ImageBank.hitMarks.getFrameCount(2), cellCenterX, cellCenterY, 0);
				}
				if (unit[23] != 0) {
					ImageBank.bonusMarks.setPage(2);
					// The frame index skips frame 0: (value % (frames - 1)) + 1.
					ImageBank.bonusMarks.drawFrame(g, 0,
						((unit[23] & 0xFF) % (ImageBank.bonusMarks.getFrameCount(0) - 1)) + 1, cellCenterX - 2, cellCenterY, 0);
				}
			}
		}
	}

	private static void drawUnitAt(byte[] unit, Graphics g, int type, int baseX, int baseY) {
		int X=baseX;
		int Y=baseY;
		// Reservations, and every cell while hideCellBackground is set, skip the background fill.
		boolean skipBackground = (unit[3] != 0 && unit[3] != 1) || hideCellBackground;
		boolean special = unit[5] != 0;
		BitmapFont unitSprites = ImageBank.pieceSprites;
		BitmapFont cursorFont = ImageBank.cursorSprite;
		if (type == 0) {
			if (!skipBackground) {
				// Cells that are not live, or are dying, get the background image clipped to their
				// 14x14 square; all others are filled black.
				if (ImageBank.boardBackground != null && enabled && (unit[3] != 1 || unit[19] > 0)) {
					pushClip(g);
					g.clipRect(baseX, baseY, 14, 14);
					ImageBank.boardBackground.drawLine(g, 0, 12, 27, 0);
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
				if (special) {
					if (unit[19] == 0) {
						int glyph = specialGlyphs[unit[5]];
						if (unit[5] == 1) {
							// Type 1 cells add a kind-dependent glyph offset; dying cells draw no
							// sprite, only the background.
							glyph += colorSlots[unit[4]];
						}
						ImageBank.specialPieceIcons.setPage(0);
						ImageBank.specialPieceIcons.drawSingleGlyph(g, glyph, baseX, baseY, 0);
					}
				} else {
					if (unit[19] == 0) {
						unitSprites.setPage(colorSlots[unit[4]]);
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
				BitmapFont hintFont = ImageBank.hintFlash;
				if (hint < hintFont.getFrameCount(0)) { 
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
	public static void killUnit(byte[] unit, boolean unitHit, boolean tileHit, boolean haveLock) {
		if (unit[3] == 1) {
			if (unit[19] == 0) {
				if (haveLock) checkClearColor(unit[4]);
				unit[19] = 1;
				unit[17] = 1;
				if (!BoardController.paused && unitHit) {
					detonate(unit, false);
				}
				if (unit[2] == 0) {
					int cellCenterX = unit[0] * 14 + ((unit[6] + PipeBoard.rowOffsets[unit[1]]) * 14 >> 8) + boardOffsetX + 7;
					int cellCenterY = unit[1] * 14 + ((unit[7] + PipeBoard.columnOffsets[unit[0]]) * 14 >> 8) + boardOffsetY + 7;
					if (gaugeEnabled && tileHit && actionPoints <= 0 && unit[4] != -1) {
						// The first particle slot gets 8, and the four slots after it get random
						// values.
						if (unit[0] % 2 == 0 && unit[1] % 2 == 1 || unit[0] % 2 == 1 && unit[1] % 2 == 0) adjustGauge(colorCount >> 1);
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

					if (unit[4] >= 0 && (unit[18] == 0)) {
						ParticleSystem.addCounter(cellCenterX, cellCenterY, 0, unit[4]);
					}
					findTileBounds(unit);
					int width = maxCol - minCol + 1;
					int height = maxRow - minRow + 1;
					// Slot 18 of 5 marks the rectangle's top-left corner. Counters are spread on a
					// grid of half the width by half the height, with a minimum of one, each
					// centred in its share. For example, a 4x3 rectangle gives a 2x1 grid with
					// steps of 28 and 42 pixels.
					if (unit[18] == 5) {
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
					} else if (unit[18] != 0){
						byte [] other;
						if ((other = PipeBoard.cells[minCol + minRow * 10])[9] != 0 
							&& !isBusy(other)) {
							killUnit(other, unitHit, tileHit, haveLock);
						}
					}
				}
			}
			unit[16] = 1; 
		} else if (unit[3] == 0) { return; }
		else { unit[3] = 0; unit[17] = 1; }
	}
	
	private static void removeUnit(byte[] unit) {
		// Only plain, live cells that are not yet dying add to removedCount, and the count comes
		// before the kill starts their death.
		if (unit[3] == 1 && unit[5] == 0 && unit[19] == 0) removedCount++;
		killUnit(unit, true, false, true);
	}

/*
 * Runs the game's main canvas: board pieces stored as byte arrays in PipeBoard.cells, special-piece
 * blasts, hit timers, a screen stack, dialog and toast messages, and an animated backdrop with
 * falling objects. Most state is static and shared, so every method reads and writes these fields
 * directly. Cell positions index the board as column + row * 10, and the playable area is columns
 * 1 to 8 and rows 1 to 13. Screen changes go through pushScreen and setScreen so that each screen
 * gets its enter and leave events, and the per-frame updaters must run before the matching draw
 * code.
 */
   public static int stateValue;
   public static int stateCounter;
   public static GloftBLST midlet;
   public static boolean gameStarted;
   public static long startTime;
   public static Random random;
   public static int clipDepth;
   /**
    * Holds saved clip rectangles, four ints per entry, used by pushClip and popClip as a stack
    * with clipDepth as its top.
    */
   public static int[] clipStack;
   // sine table in 5 degree steps, scaled to 1000
   public static final int[] sineTable = {0,87,174,259,342,423,500,574,643,707,766,819,866,906,940,966,985,996,1000};
   /**
    * Screen stack indexed by screenTop; screenTop is -1 when the stack is empty.
    */
   public static int[] screenStack;
   public static byte screenTop;
   public static String[] labels;
   public static int[] intTable;
   public static byte[] dialogAnim;
   /**
    * Type of the dialog being shown, or -1 when no dialog is active; drawMessage and
    * isDialogOpen use it to tell a dialog from a toast.
    */
   public static int currentDialog;
   public static int dialogX;
   public static int dialogY;
   public static BitmapFont dialogSprite;
   public static String toastText;
   /**
    * Remaining frames of the toast title; toastBounce counts down its bounce.
    */
   public static int toastFrames;
   public static int toastBounce;
   public static boolean toastHighlight;
   public static int activeCount;
   public static int delayedCount;
   /**
    * Falling objects for the backdrop, each a 9-byte record made by createFallingObject.
    */
   public static byte[][] fallingObjects;
   public static int backdropState;
   public static byte[] backdropAnim;
   public static boolean backdropLoops;
   public static boolean backdropActive;
   public static boolean backdropShown;
   public static int backdropDelay;
   public static int backdropTimer;
   public static String statusText;
   public static int animTick;
   public static int stageCounter;

   /**
    * The cleared count goes up only when the cell was in state 1, so clearing an empty cell twice
    * does not count it twice.
    */
   private static void clearCell(byte[] cell) {
      if (cell[3] == 1) {
         PipeBoard.clearedCount++;
      }
      // A cell emptied partway through a move is drawn on its own square again, and the cell that
      // its offset reached into is repainted, so no line of the block stays in either.
      markReached(cell);
      cell[6] = 0;
      cell[7] = 0;
      cell[3] = 0;
      cell[17] = 1;
      markDirty(cell);
   }

   /**
    * Marks for repaint the cell that a cell's move offsets reach into, where a move ends partway and
    * its offsets are dropped; drawUnit draws a cell off its square by its offsets, so the block's
    * edge would stay drawn there. A cell at its square marks nothing.
    */
   private static void markReached(byte[] cell) {
      byte[] reached = PipeBoard.cellAt(cell[0] + (cell[6] > 0 ? 1 : cell[6] < 0 ? -1 : 0),
            cell[1] + (cell[7] > 0 ? 1 : cell[7] < 0 ? -1 : 0));
      if (reached != null && reached != cell) reached[17] = 1;
   }

   /**
    * Sets bit value 4 in the dirty flags and leaves other bits as they were.
    */
   private static void markDirty(byte[] cell) {
      // pieces of kind 3 and 4 dirty their row, all others their column
      if (cell[15] != 3 && cell[15] != 4) {
         PipeBoard.columnFlags[cell[0]] |= 4;
      } else {
         PipeBoard.rowFlags[cell[1]] |= 4;
      }
   }

   /**
    * Does nothing unless the cell is in state 1; byte 11 is set only when it is still 0, so a
    * value already stored there is kept.
    */
   public static void triggerCell(byte[] cell) {
      if (cell[3] == 1) {
         if (cell[11] == 0) {
            cell[11] = 1;
         }
         cell[17] = 1;
      }
   }

   /**
    * Returns true when a blast of kind 1 to 5 ran. Cells that are not in state 1 or that have a
    * hit timer running are refused. The kind is read before byte 5 is cleared, so the branch still
    * uses the original kind. Kinds 0, 6 and 7 keep their byte 5 and fall through to return false.
    */
   public static boolean detonate(byte[] cell, boolean playSound) {
      if (cell[3] == 1 && !isBusy(cell)) {
         byte kind = cell[5];
         if (kind != 6 && kind != 7 && kind != 0) {
            if (playSound) {
               playSpecialEffect();
            }
            cell[5] = 0;
         }

         if (kind == 2) {
            // clears the whole row
            int y = cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + boardOffsetY + 7;
            int effect = ParticleSystem.addParticle(7, cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + boardOffsetX + 7, y);
            // A result of -1 means no effect index came back, so the extra data field is written
            // only for a real effect.
            if (effect != -1) {
               ParticleSystem.particles[effect + 7] = 6;
            }
            killUnit(cell, false, false, true);
            // Covers only the playable columns 1 to 8, not the border columns 0 and 9.
            for (int col = 1; col < 9; col++) {
               byte[] target = PipeBoard.cells[col + cell[1] * 10];
               removeUnit(target);
               target[20] = 2;
            }
            onBoardChanged();
         } else if (kind == 3) {
            // clears the whole column
            int y = cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + boardOffsetY + 7;
            int effect = ParticleSystem.addParticle(6, cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + boardOffsetX + 7, y);
            if (effect != -1) {
               ParticleSystem.particles[effect + 7] = 6;
            }
            killUnit(cell, false, false, true);
            for (int row = 1; row < 14; row++) {
               byte[] target = PipeBoard.cells[cell[0] + row * 10];
               removeUnit(target);
               target[20] = 2;
            }
            onBoardChanged();
         } else if (kind == 4) {
            // clears a 5x5 area around the piece
            killUnit(cell, false, false, true);
            for (int col = cell[0] - 2; col <= cell[0] + 2; col++) {
               for (int row = cell[1] - 2; row <= cell[1] + 2; row++) {
                  // Clips the 5x5 area to the playable board, so a blast at column 1 reaches only
                  // columns 1 to 3.
                  if (col >= 1 && col <= 8 && row >= 1 && row <= 13) {
                     byte[] target = PipeBoard.cells[col + row * 10];
                     removeUnit(target);
                     target[20] = 2;
                  }
               }
            }
            ParticleSystem.addCounter(cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + boardOffsetX + 7,
                  cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + boardOffsetY + 7, 1, 0);
            onBoardChanged();
         } else if (kind == 5) {
            // sets off every other piece of kind 5
            killUnit(cell, false, false, false);
            for (int col = 1; col < 9; col++) {
               for (int row = 1; row < 14; row++) {
                  byte[] target = PipeBoard.cells[col + row * 10];
                  if (target[3] == 1 && target[5] == 5) {
                     killUnit(target, false, false, true);
                  }
               }
            }
            setResultShown(false);
            onBoardChanged();
            shakeFrames = 8;
         } else {
            if (kind != 1) {
               return false;
            }
            // clears every piece of the same group
            killUnit(cell, false, false, true);
            byte group = cell[4];
            // A group of -1 means the piece has no group, and then only the piece itself is
            // destroyed.
            if (group != -1) {
               for (int col = 1; col < 9; col++) {
                  for (int row = 1; row < 14; row++) {
                     byte[] target = PipeBoard.cells[col + row * 10];
                     if (target[4] == group) {
                        removeUnit(target);
                     }
                  }
               }
            }
            onBoardChanged();
         }
         return true;
      }
      return false;
   }

   /**
    * Byte 8 holds the direction, and the sub-cell offset on the axis not being moved along is
    * zeroed. A free neighbour (byte 2 is 0 and not in state 1) is reset and reserved as state 2
    * with the same direction and kind, so other moves see it as taken.
    */
   public static void startMove(byte[] cell, int dir) {
      if (cell[3] == 1) {
         // A turn drops the offset across the new direction, and launchChain drops both after this.
         markReached(cell);
         cell[8] = (byte) dir;
         if (PipeBoard.dxOffsets[cell[8]] == 0) {
            cell[6] = 0;
         }
         if (PipeBoard.dyOffsets[cell[8]] == 0) {
            cell[7] = 0;
         }
         byte[] next = PipeBoard.cellAt(cell[0] + PipeBoard.dxOffsets[dir], cell[1] + PipeBoard.dyOffsets[dir]);
         if (next != null && next[2] == 0 && next[3] != 1) {
            resetCell(next);
            next[3] = 2;
            next[8] = cell[8];
            next[15] = cell[15];
         }
         cell[16] = 1;
      }
   }

   public static void followCursor(byte[] cell, int dir) {
      // The cursor moves with the piece only when it sits on that cell. In ambient mode 6 only
      // moves with a vertical part are followed.
      if (BoardController.cursorFollowsPieces && cell[0] == BoardController.boardCol && cell[1] == BoardController.boardRow && (gameMode != 6 || PipeBoard.dyOffsets[dir] != 0)) {
         BoardController.pressDirection(dir, false);
      }
   }

   private static void applyFirstHit(byte[] cell) {
      // Timer length is 2 frames while animTick is positive, else 70. While it runs, isBusy keeps
      // the cell from being detonated.
      cell[22] = animTick > 0 ? (byte) 2 : (byte) 70;
      cell[17] = 1;
      if (cell[9] != 0) {
         cell[9] = 0;
         PipeBoard.connectedCount--;
      }
   }

   /**
    * Hit 0 starts the timer in byte 22 and hit 1 the one in byte 23. Both clear a mark and keep
    * PipeBoard.connectedCount in step. Hit 2 moves an idle plain piece (state 1, kind 0) to piece state 6
    * only when animTick is not positive.
    */
   public static void applyHit(byte[] cell, int hit) {
      switch (hit) {
         case 0:
            applyFirstHit(cell);
            return;
         case 1:
            cell[23] = animTick > 0 ? (byte) 2 : (byte) 70;
            cell[17] = 1;
            if (cell[9] != 0) {
               cell[9] = 0;
               PipeBoard.connectedCount--;
               return;
            }
            break;
         case 2:
            if (animTick <= 0 && cell[3] == 1 && cell[5] == 0) {
               setKind(cell, 6);
            }
            break;
         default:
            break;
      }
   }

   private static boolean isBusy(byte[] cell) {
      if (cell[22] <= 0 && cell[23] <= 0 && cell[5] != 6) {
         return false;
      }
      return true;
   }

   /**
    * findTileBounds must fill minCol, maxCol, minRow and maxRow before the scan, since the loops
    * read those shared fields.
    */
   private static boolean isAreaBusy(byte[] cell) {
      findTileBounds(cell);
      for (int row = minRow; row <= maxRow; row++) {
         for (int col = minCol; col <= maxCol; col++) {
            byte[] target = PipeBoard.cells[col + row * 10];
            if (target[22] > 0 || target[23] > 0 || target[5] == 6) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Task layout: [0] kind, [1] and [2] the two arguments, [3] started flag.
    */
   private static int[] createTask(int first, int second, int kind) {
      int[] task = new int[4];
      task[0] = kind;
      task[1] = first;
      task[2] = second;
      task[3] = 0;
      return task;
   }

   /**
    * The started flag makes this run only once per task, so actionPoints is evaluated a single
    * time.
    */
   private static void startTask(int[] task) {
      if (task[3] == 0) {
         task[3] = 1;
         actionPoints = evaluateTask(task);
      }
   }

   private static boolean isTaskStarted(int[] task) {
      if (task[3] != 0) {
         return true;
      }
      return false;
   }

   /**
    * Record layout: [0] type, [1] frame counter (-1 idle), [2] start delay (-1 none), [3] and [4]
    * x and y read as unsigned, [5] and [6] velocity, [7] and [8] acceleration.
    */
   private static byte[] createFallingObject() {
      byte[] unit = new byte[9];
      unit[1] = -1;
      unit[2] = -1;
      return unit;
   }

   /**
    * A positive delay counts down. At 0 it starts the object by setting the frame to 0, and it
    * drops to -1 so it fires only once. The first active tick only advances the frame. After that,
    * position gains velocity and velocity gains acceleration. With y = 58, vy = 7 and ay = -4, y
    * goes 65, 68, 67 and so on.
    */
   private static void updateFallingObject(byte[] unit) {
      if (unit[2] > 0) {
         unit[2]--;
      } else if (unit[2] == 0) {
         unit[2]--;
         unit[1] = 0;
      }

      if (unit[1] != -1) {
         if (unit[1] > 0) {
            unit[3] = (byte) ((unit[3] & 0xff) + unit[5]);
            unit[4] = (byte) ((unit[4] & 0xff) + unit[6]);
            unit[5] += unit[7];
            unit[6] += unit[8];
         }
         unit[1]++;
         // An object past the 176 x 220 screen edge is deactivated by setting its frame to -1.
         if ((unit[3] & 0xff) < 0 || (unit[3] & 0xff) > 176 || (unit[4] & 0xff) < 0 || (unit[4] & 0xff) > 220) {
            unit[1] = -1;
         }
      }
   }

   private static void drawFallingObject(byte[] obj, Graphics g) {
      if (obj[1] >= 0) {
         // The frame counter wraps by the frame count of the object's type, so the animation
         // loops.
         int frame = obj[1] % ImageBank.fallingObjectSprites.getFrameCount(obj[0]);
         ImageBank.fallingObjectSprites.drawFrame(g, obj[0], frame, obj[3] & 0xff, obj[4] & 0xff, 0);
      }
   }

   /**
    * Leaves bytes 1 and 2 alone; the caller sets the delay, and the frame is set later by
    * updateFallingObject.
    */
   private static void initFallingObject(byte[] obj, int type, int x, int y, int vx, int vy, int ax, int ay) {
      obj[0] = (byte) type;
      obj[3] = (byte) x;
      obj[4] = (byte) y;
      obj[5] = (byte) vx;
      obj[6] = (byte) vy;
      obj[7] = (byte) ax;
      obj[8] = (byte) ay;
   }

   /**
    * The gameStarted guard makes this start the loop only once. The canvas must be set and be
    * Runnable, because its run method is started on a new thread after it is made current.
    */
   public static void startGame() {
      if (!gameStarted) {
         gameStarted = true;
         running = true;
         startTime = System.currentTimeMillis();
         lastFrameTime = System.currentTimeMillis();
         // Tables and buffers that no loader allocates: screen and clip stacks, the 4-byte
         // animation states, the shared resource buffer (largest entry under 4096 bytes), the
         // message queue, challenge records, score tables and the multi-tap letters by digit.
         random = new Random();
         screenStack = new int[8];
         clipStack = new int[16];
         dialogAnim = new byte[4];
         backdropAnim = new byte[4];
         hintAnim = new byte[4];
         introData = new byte[4];
         infoBarData = new byte[4];
         barLabelData = new byte[4];
         endAnimation = new byte[4];
         progressAnimation = new byte[4];
         mapAnimControl = new byte[4];
         dataBuffer = new byte[4096];
         labels = new String[10];
         intTable = new int[10];
         levelInputDigits = new int[2];
         textQueue = new String[16];
         idQueue = new int[16];
         challengeGroupCounts = new byte[16];
         challengeMinSizes = new byte[16];
         challengeGroupColors = new byte[16];
         challengeClearColors = new byte[16];
         challengeDelays = new int[16];
         challengeTimeLimits = new int[16];
         doneFlags = new boolean[16];
         bestScores = new int[3];
         bestTimes = new int[3];
         statCounters = new int[8];
         playerName = "";
         charTable = new char[][] {" 0".toCharArray(), ".-1".toCharArray(), "ABC2".toCharArray(), "DEF3".toCharArray(),
               "GHI4".toCharArray(), "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(), "TUV8".toCharArray(),
               "WXYZ9".toCharArray()};
         fallingObjects = new byte[8][];
         resetBackdrop();
         initTrophies();
         setScreen(0);
         Display.getDisplay(midlet).setCurrent(canvas);
         new Thread((Runnable) canvas).start();
      }
   }

   /**
    * Takes the absolute value, so a negative key code maps the same as its positive one. Codes 48
    * to 57 are the MIDP number keys and 35 and 42 are the pound and star keys. Each action is a
    * separate bit, so results can be OR'd together; key 53 gives 1024. Unknown codes give 0.
    */
   private static int keyCodeToAction(int code) {
      int abs = Math.abs(code);
      switch (abs) {
         case 1:
            return 2;
         case 2:
            return 4;
         case 3:
            return 8;
         case 4:
            return 16;
         case 5:
            return 131072;
         case 6:
            return 262144;
         case 7:
            return 524288;
         case 35:
            return 32768;
         case 42:
            return 65536;
         case 48:
            return 32;
         case 49:
            return 64;
         case 50:
            return 128;
         case 51:
            return 256;
         case 52:
            return 512;
         case 53:
            return 1024;
         case 54:
            return 2048;
         case 55:
            return 4096;
         case 56:
            return 8192;
         case 57:
            return 16384;
         default:
            new StringBuffer().append("Unknown key code:").append(abs).toString();
            return 0;
      }
   }

   private static void stopLoop() {
      running = false;
   }

   private static void pushClip(Graphics g) {
      clipStack[clipDepth++] = g.getClipX();
      clipStack[clipDepth++] = g.getClipY();
      clipStack[clipDepth++] = g.getClipWidth();
      clipStack[clipDepth++] = g.getClipHeight();
   }

   /**
    * Values come off in reverse push order: height, width, y, then x. The entry is popped even
    * when g is null, so pushes and pops stay paired.
    */
   private static void popClip(Graphics g) {
      int height = clipStack[--clipDepth];
      int width = clipStack[--clipDepth];
      int y = clipStack[--clipDepth];
      int x = clipStack[--clipDepth];
      if (g != null) {
         g.setClip(x, y, width, height);
      }
   }

   public static int randomRange(int min, int max) {
      // Shifting nextInt by 2^31 gives 0 to 2^32 - 1, which is scaled onto the range.
      // randomRange(3, 7) almost always gives 3 to 6, and 7 comes back only when nextInt returns
      // Integer.MAX_VALUE.
      return (int) (min + (random.nextInt() - -2147483648L) * (max - min) / 4294967295L);
   }

   private static String getAppVersion() {
      return midlet.getAppProperty("MIDlet-Version").trim();
   }

   private static void fillBackground(Graphics g, int color) {
      g.setColor(color);
      // Fills the full 176 x 220 screen area used throughout.
      g.fillRect(0, 0, 176, 220);
   }

   /**
    * Folds the angle into a table index in 5-degree steps, truncating, so 47 degrees reads entry
    * 9. Negative angles are first moved into 0 to 359. The result is positive in the first and
    * second quarter and negative in the third and fourth. The index reaches 18 at 90 and 270
    * degrees.
    */
   public static int sinDeg(int deg) {
      int angle = deg % 360;
      if (angle < 0) {
         angle += 360;
      }
      if (angle < 90) {
         return sineTable[angle / 5];
      }
      if (angle < 180) {
         return sineTable[(180 - angle) / 5];
      }
      if (angle < 270) {
         return -sineTable[(angle - 180) / 5];
      }
      if (angle < 360) {
         return -sineTable[(360 - angle) / 5];
      }
      return 1;
   }

   public static int cosDeg(int deg) {
      return sinDeg(deg + 90);
   }

   /**
    * s is the percentage of c1 in the mix, from 0 for c0 to 100 for c1. Black to red at s = 50
    * gives red (255 * 50) / 100 = 127. A channel outside 0 to 255, which an s outside 0 to 100 can
    * produce, is set to 255.
    */
   public static int blendColor(int c0, int c1, int s) {
      int i = 100;
      int rs = (c0 & 16711680) >> 16;
      int gs = (c0 & '\uff00') >> 8;
      int bs = c0 & 255;
      int rd = (c1 & 16711680) >> 16;
      int gd = (c1 & '\uff00') >> 8;
      int bd = c1 & 255;
      int r = (rs * (i - s) + rd * s) / i;
      int g = (gs * (i - s) + gd * s) / i;
      int b = (bs * (i - s) + bd * s) / i;
      if (r < 0) {
         r = 255;
      }

      if (g < 0) {
         g = 255;
      }

      if (b < 0) {
         b = 255;
      }

      if (r > 255) {
         r = 255;
      }

      if (g > 255) {
         g = 255;
      }

      if (b > 255) {
         b = 255;
      }

      return r << 16 | g << 8 | b;
   }

   private static boolean isDisabled() {
      return false;
   }

   private static void logMemory() {
      new StringBuffer().append("Mem:").append(Runtime.getRuntime().freeMemory()).toString();
   }

   public static void requestGc() {
      System.gc();
   }

   /**
    * Sends event 2 to the current top screen and empties the stack, so the new screen is left as
    * the only entry.
    */
   public static void setScreen(int screen) {
      if (screenTop >= 0) {
         handleStateEvent(screenStack[screenTop], 2);
      }

      screenTop = -1;
      pushScreen(screen);
   }

   /**
    * Only the screen leaving gets an event; the one uncovered below it is not sent an enter event.
    */
   private static void popScreen() {
      if (screenTop >= 0) {
         handleStateEvent(screenStack[screenTop], 2);
         --screenTop;
      }
   }

   public static void pushScreen(int screen) {
      ++screenTop;
      screenStack[screenTop] = screen;
      handleStateEvent(screen, 0);
   }

   /**
    * Expects a non-empty stack, since screenTop -1 would index outside the array.
    */
   public static int currentScreen() {
      return screenStack[screenTop];
   }

   private static int previousScreen() {
      return screenTop >= 1 ? screenStack[screenTop - 1] : -1;
   }

   /**
    * Packs ten 10-byte records: the int in little-endian order in bytes 0 to 3, then up to six
    * label characters cut to their low byte and padded with zeros.
    */
   private static void packRecordTable() {
      byte[] raw = new byte[100];

      for (int i = 0; i < 10; ++i) {
         int off = i * 10;
         int v = intTable[i];
         raw[off + 0] = (byte) (v & 255);
         raw[off + 1] = (byte) (v >> 8 & 255);
         raw[off + 2] = (byte) (v >> 16 & 255);
         raw[off + 3] = (byte) (v >> 24 & 255);
         String s = labels[i];

         for (int j = 0; j < 6; ++j) {
            char c = '\0';
            if (s != null && j < s.length()) {
               c = s.charAt(j);
            }

            raw[off + j + 4] = (byte) c;
         }
      }
   }

   private static void showHintA() {
      showDialog(randomRange(3, 7));
   }

   private static void showHintB() {
      showDialog(randomRange(8, 9));
   }

   private static void showHint(int index) {
      showDialog(10 + index);
   }

   /**
    * Opens only when roundResult is 0, either challengeDelay is set or challengeTicks is not positive, and
    * no dialog is active. showToast runs while currentDialog is still -1, because once currentDialog is set
    * isDialogOpen would make it return without change. With a null title the toast it starts
    * draws nothing.
    */
   public static void showDialog(int type) {
      if (roundResult == 0 && (challengeDelay != 0 || challengeTicks <= 0)) {
         if (currentDialog == -1) {
            dialogX = 68;
            dialogY = 55;
            showToast(null, false);
            currentDialog = type;
            dialogSprite = ImageBank.menuFrame;
            startAnim(dialogAnim, type);
         }
         return;
      }
   }

   private static boolean isDialogOpen() {
      if (currentDialog != -1) {
         return true;
      }
      return false;
   }

   private static void drawMessage(Graphics g) {
      if (currentDialog >= 0) {
         drawFrame(g, dialogSprite, dialogAnim, dialogX, dialogY, 0);
         return;
      }
      if (toastFrames > 0) {
         int y = 42;
         if (toastBounce > 0) {
            --toastBounce;
            // The bounce comes from the square of the countdown. At 19, 361 / 10 % 16 = 4 gives y
            // 38; at 12, 14 is folded to 16 - 14 = 2, giving y 40.
            int bounce = toastBounce * toastBounce / 10 % 16;
            if (bounce > 8) {
               bounce = 16 - bounce;
            }
            y = 42 - bounce;
         }

         TextRenderer.setFontStyle(toastHighlight ? 2 : 0);
         if (toastText != null) {
            TextRenderer.drawTextWrapped(g, toastText, 68, y, 176, 17);
         }
      }
   }

   /**
    * A dialog ends when roundResult is set or byte 3 of its buffer becomes nonzero after the frame
    * advance. The toast countdown pauses while messageOpen, and any cooldown ends it at once.
    */
   private static void updateDialogAndToast() {
      if (currentDialog >= 0) {
         advanceFrame(dialogSprite, dialogAnim, false);
         if (roundResult != 0 || dialogAnim[3] != 0) {
            currentDialog = -1;
         }
      }

      if (toastFrames > 0 && !messageOpen) {
         --toastFrames;
         if (roundResult != 0) {
            toastFrames = 0;
         }
      }
   }

   private static void clearMessage() {
      currentDialog = -1;
      toastText = null;
      toastFrames = 0;
      toastBounce = 0;
      toastHighlight = false;
   }

   public static void showToast(String title, boolean highlight) {
      if (!isDialogOpen()) {
         toastFrames = 40;
         toastBounce = 20;
         toastText = title;
         toastHighlight = highlight;
      }
   }

   /**
    * Uses header 9 and sets count to 0 directly, so no pending dialog check is made.
    */
   private static void showStartScreen() {
      if (roundResult == 0) {
         currentDialog = 0;
         dialogX = 68;
         dialogY = 65;
         startAnim(dialogAnim, 9);
         dialogSprite = ImageBank.menuFrame;
         Confetti.startRain();
      }
   }

   private static void resetBackdrop() {
      for (int i = 0; i < fallingObjects.length; ++i) {
         fallingObjects[i] = createFallingObject();
      }

      backdropActive = false;
      backdropDelay = 0;
      setBackdropAnim(0, true);
      backdropTimer = 7;
   }

   /**
    * Does nothing while the backdrop is hidden, and waits out backdropDelay first. In idle state 0,
    * once the timer hits 0, it picks a new wait of 28 to 83 frames and a state of 1 to 7. State 2
    * launches every falling object from (83, 58) with a random start delay of 0 to 2.
    */
   private static void updateBackdrop() {
      if (backdropShown) {
         if (backdropDelay > 0) {
            --backdropDelay;
            return;
         }

         if (backdropState == 0 && backdropActive) {
            if (backdropTimer == 0) {
               backdropTimer = randomRange(28, 84);
               int state = randomRange(1, 8);
               if (state == 2) {
                  int len = fallingObjects.length;

                  for (int i = 0; i < len; ++i) {
                     initFallingObject(fallingObjects[i], i % 2, 83, 58, randomRange(-5, 6), randomRange(5, 10), 0, -4);
                     fallingObjects[i][2] = (byte) randomRange(0, 3);
                     ++activeCount;
                     ++delayedCount;
                  }
               }

               setBackdropAnim(state, false);
            }

            if (backdropTimer > 0) {
               --backdropTimer;
            }
         }

         // A non-interactive animation falls back to idle state 0 once byte 3 of its buffer
         // becomes nonzero.
         if (!backdropLoops && backdropAnim[3] != 0) {
            setBackdropAnim(0, true);
         }

         advanceFrame(ImageBank.backdrop, backdropAnim, backdropLoops);
         // Counts are rebuilt each frame, and the update stops once nothing is delayed or moving.
         if (activeCount > 0) {
            activeCount = 0;
            delayedCount = 0;

            for (int i = 0; i < fallingObjects.length; ++i) {
               updateFallingObject(fallingObjects[i]);
               if (fallingObjects[i][2] >= 0 || fallingObjects[i][1] >= 0) {
                  ++activeCount;
               }

               if (fallingObjects[i][2] >= 0) {
                  ++delayedCount;
               }
            }
         }

         // Draws straight to screenGraphics, so that field must be set before this runs.
         drawFrame(screenGraphics, ImageBank.backdrop, backdropAnim, 88, 0, 0);
         if (activeCount > 0) {
            for (int i = 0; i < fallingObjects.length; ++i) {
               drawFallingObject(fallingObjects[i], screenGraphics);
            }
         }
      }
   }

   /**
    * Also rewrites the animation header, so the new state's animation starts over.
    */
   private static void setBackdropAnim(int state, boolean active) {
      backdropLoops = active;
      backdropState = state;
      startAnim(backdropAnim, backdropState);
   }

   /**
    * Turning activity off drops the animation back to idle state 0. Showing a hidden backdrop
    * waits 2 frames before updates begin.
    */
   private static void setBackdrop(boolean enabled, boolean active) {
      if (backdropActive && !active) {
         setBackdropAnim(0, true);
      }

      if (!backdropShown && enabled) {
         backdropDelay = 2;
      }

      backdropActive = active;
      backdropShown = enabled;
      backdropTimer = 7;
   }

   public static boolean wasPressed(int flag) {
      if ((keysPressed & flag) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isHeld(int flag) {
      if ((keysHeld & flag) != 0) {
         return true;
      }
      return false;
   }

   /**
    * resetKeyRepeat sets framesSinceKey to 4, so this stays false until the next key press sets it
    * to 0 in keyPressed.
    */
   private static boolean pressedRecently() {
      if (framesSinceKey < 4) {
         return true;
      }
      return false;
   }

   private static void resetKeyRepeat() {
      lastKey = 0;
      framesSinceKey = 4;
   }

   public static void resetKeys() {
      resetKeyRepeat();
      keysPressed = 0;
      keysReleased = 0;
      keysHeld = 0;
   }

/*
 * Loads levels from packed resources and runs the round results screen for a canvas-based game. A
 * resource index read from "/i" maps each numbered file to the offsets and lengths of its entries.
 * seekResource moves one forward-only stream to an entry, and readLevelChunk copies that entry
 * into the shared dataBuffer, which the script and tile loaders parse into static fields and PipeBoard
 * cells. Four-byte arrays hold animation state; advanceFrame steps it and drawFrame draws it, and
 * the hint curtain uses this through hintAnim. updateResults is a per-tick state machine
 * whose counters drawResults reads, and drawResults in turn sets the pageComplete flag that the next
 * update acts on.
 */
	public static final int[] colorTable = {0xE03030,0x30C030,0x3070FF,0xF0D020,0xC040D0,0x20C8C8};
	public static final int[] offsetTable = {};
	public static int tickCount;
	public static byte[] textBytes;
	public static int scrollX;
	public static BitmapFont titleSprite;
	public static String message;
	public static int keyState;
	public static int keyRepeat;
	/**
	 * Lookup table indexed by a level-script operand to give dropSpeed.
	 */
	public static final byte[] dropSpeeds = {1,2,3,4,5,6,7,8};
	/**
	 * Resource index: one array per file, holding flattened pairs where [2e] is entry e's byte
	 * offset and [2e+1] is its length.
	 */
	public static int[][] resourceIndex;
	/**
	 * Shared buffer that every readLevelChunk overwrites, so a chunk must be parsed before the
	 * next read.
	 */
	public static byte[] dataBuffer;
	public static int dataLength;
	/**
	 * Currently open resource stream, or null after closeResource.
	 */
	public static InputStream dataStream;
	/**
	 * File number whose stream is open, or -1 after closeResource so the next seek reopens.
	 */
	public static int openFileNumber;
	/**
	 * Byte position reached in dataStream, used to skip forward or to decide whether to reopen.
	 */
	public static int streamPos;
	public static int hintState;
	/**
	 * Four-byte animation state of the hint curtain: group, frame, tick within frame, and the
	 * finished flag.
	 */
	public static byte[] hintAnim;
	/**
	 * True while the hint curtain is shown and animating.
	 */
	public static boolean hintShown;
	public static final int[] debugCodes = {524288, 524288, 32768, 32768};
	/**
	 * Progress through debugCodes; after four matches, the next key state is read as a command.
	 */
	public static int debugCodeProgress;
	public static final int[] cheatCodes = {32768, 524288, 32768, 524288};
	public static int cheatIndex;
	public static final int[] levelCheatCodes = {32768, 32768, 524288, 524288};
	public static int levelCheatProgress;
	/**
	 * Number of level-jump digits entered so far, 0 to 2, and also the write index into
	 * levelInputDigits.
	 */
	public static int levelDigitCount;
	public static int[] levelInputDigits;
	public static int revealTicks;
	public static boolean pageComplete;
	public static boolean fastReveal;
	public static int resultsUnlockedMode;
	/**
	 * Slide counter from 0 to 7, where 7 means fully on screen; it counts up while sliding in and
	 * down while sliding out.
	 */
	public static int slideStep;
	public static boolean showLevelIntro;
	public static int pageNum;
	/**
	 * Intro phase: 0 start, 1 slide in, 2 reveal and wait, 3 slide out.
	 */
	public static int resultsPhase;
	public static int bonusCounter;
	public static byte minGroupSize;
	public static int challengeTicks;
	public static byte[] challengeGroupCounts;
	public static byte[] challengeMinSizes;
	public static byte[] challengeGroupColors;
	public static byte[] challengeClearColors;
	public static int[] challengeDelays;
	public static int[] challengeTimeLimits;
	public static int challengeCount;
	public static int totalScore;
	public static int difficulty;
	public static int oppositeBlockerPeriod;
	public static int placeInterval;
	public static int bombBehindCentreLimit;
	public static int hardMoveLimit;
	public static int neighborColorChance;
	public static int menuLayout;
	public static int colorShift;

	// Starts the given animation from its first frame.
	public static void startAnim(byte[] dest, int value) {
		dest[0] = (byte) value;
		dest[1] = 0;
		dest[2] = 0;
		dest[3] = 0;
	}

	/**
	 * Steps a [group, frame, tick, finished] state by one tick. When the tick count reaches the
	 * frame's duration, the frame advances. Past the last frame, it either wraps to 0 or holds the
	 * last frame. state[3] is cleared on every call and set only on the tick that runs past the
	 * end. Example: with a duration of 3, ticks go 1, 2, 3, and on 3 the frame moves on and the
	 * tick resets to 0.
	 */
	public static void advanceFrame(
			BitmapFont font, byte[] state, boolean loop) {
			int group = state[0] & 255;
			int frame = state[1] & 255;
			int step = state[2] & 255;
			step += 1;
			int groupSize = font.getFrameCount(group);
			int frameSize = font.getFrameGlyph(group, frame);
			state[3] = 0;
			if (step >= frameSize) {
				step = 0;
				++frame;
				if (frame >= groupSize) {
					if (loop) {
						frame = 0;
					} else {
						frame -= 1;
					}
					state[3] = 1;
				}
			}
			state[0] = (byte) group;
			state[1] = (byte) frame;
			state[2] = (byte) step;
		}

		public static void drawFrame(Graphics g, BitmapFont font, byte[] state, int x, int y, int anchor) {
			font.drawFrame(g, state[0] & 0xFF, state[1] & 0xFF, x, y, anchor);
		}

	// Reads the level script; opcode 0 ends a step, and only the requested step is applied.
	private static void runLevelScript(int levelIndex, int difficultyStep) {
		readLevelChunk(0 + levelIndex);
		int cursor = 0;
		int step = 0;
		int spawnIndex = 0;

		// Steps are separated by opcode 0. Every opcode before the requested step is still read so
		// that its operands can be skipped. Reaching opcode 0 on the requested step breaks the
		// switch, and the break after it ends the loop.
		while (cursor < dataLength && step <= difficultyStep) {
			byte paramCode;
			switch (paramCode = dataBuffer[cursor++]) {
			case 0:
				if (step != difficultyStep) {
					step++;
					continue;
				}
				break;
			case 1:
				if (step == difficultyStep) {
					gameMode = dataBuffer[cursor++];
					continue;
				}
				// Operand widths must match between the apply branch and the skip branch, or the
				// cursor drifts into operand bytes. Opcodes 1, 2, 3, 5, 6, 9, 10, 13 and 15 take
				// one byte; 7, 8, 12 and 14 take two; 11 takes six.
				cursor++;
				continue;
			case 2:
				if (step == difficultyStep) {
					dropSpeed = dropSpeeds[dataBuffer[cursor++]];
					continue;
				}
				cursor++;
				continue;
			case 3:
				if (step == difficultyStep) {
					colorCount = dataBuffer[cursor++];
					continue;
				}
				cursor++;
				continue;
			case 5:
				if (step == difficultyStep) {
					// One script unit is worth 70 ticks, so an operand of 3 gives a roundTimeLimit
					// of 210.
					roundTimeLimit = dataBuffer[cursor++] * 10 * 7;
					continue;
				}
				cursor++;
				continue;
			case 6:
				if (step == difficultyStep) {
					puzzleIndex = dataBuffer[cursor++];
					continue;
				}
				cursor++;
				continue;
			case 7:
				if (step == difficultyStep) {
					// The first operand selects the weights slot and the second, scaled by 10, is
					// stored there; Java evaluates the index before the value.
					colorChances[dataBuffer[cursor++]] = dataBuffer[cursor++] * 10;
					continue;
				}
				cursor += 2;
				continue;
			case 8:
				if (step == difficultyStep) {
					bombsLeft = dataBuffer[cursor++];
					bombBehindCentreLimit = dataBuffer[cursor++];
					// Difficulty 0 adds a bomb, and difficulty 2 removes one but keeps at least 1;
					// for example, 1 stays 1 on difficulty 2.
					if (difficulty == 0) {
						bombBehindCentreLimit++;
					} else if (difficulty == 2) {
						bombBehindCentreLimit = Math.max(1, bombBehindCentreLimit - 1);
					}
					continue;
				}
				cursor += 2;
				continue;
			case 9:
				if (step == difficultyStep) {
					placeInterval = dataBuffer[cursor++];
					if (difficulty == 0) {
						// On difficulty 0 the column count drops by 5 but never below 5, so 8
						// becomes 5; difficulty 2 adds 5.
						placeInterval = Math.max(5, placeInterval - 5);
					} else if (difficulty == 2) {
						placeInterval += 5;
					}
					continue;
				}
				cursor++;
				continue;
			case 10:
				if (step == difficultyStep) {
					oppositeBlockerPeriod = dataBuffer[cursor++];
					if (difficulty == 0) {
						oppositeBlockerPeriod += 5;
					} else if (difficulty == 2) {
						oppositeBlockerPeriod = Math.max(5, oppositeBlockerPeriod - 5);
					}
					continue;
				}
				cursor++;
				continue;
			case 11:
				if (step == difficultyStep) {
					// spawnIndex counts every opcode 11 seen, including those in skipped earlier
					// steps, so findTrophy gets this record's position in the whole script.
					trophyTask = finalRound ? findFirstTrophy(levelIndex) : findTrophy(levelIndex, spawnIndex);
					groupsLeft = dataBuffer[cursor];
					minGroupSize = dataBuffer[cursor + 1];
					// A value of -1 passes through unchanged. Any other value is shifted by
					// colorShift and wrapped into 0..colorCount-2; for example, a colour of 4 with
					// colorShift 3 and colorCount 6 gives 7 % 5 = 2. colorCount must already be set
					// above 1 when colorShift is positive.
					groupColor = (byte) (dataBuffer[cursor + 2] != -1 && colorShift > 0
							? (dataBuffer[cursor + 2] + colorShift) % (colorCount - 1)
							: dataBuffer[cursor + 2]);
					clearColor = (byte) (dataBuffer[cursor + 3] != -1 && colorShift > 0
							? (dataBuffer[cursor + 3] + colorShift) % (colorCount - 1)
							: dataBuffer[cursor + 3]);
					challengeDelay = dataBuffer[cursor + 4] * 7;
					challengeTicks = dataBuffer[cursor + 5] * 7;
					clearColorHit = false;
					// On difficulty 0, records with a negative row get 35 more. On difficulty 2,
					// records with a row of 0 or more get 35 more, and the rest lose 35 but keep
					// at least 35.
					if (difficulty == 0) {
						if (clearColor < 0) {
							challengeTicks += 35;
						}
					} else if (difficulty == 2) {
						challengeTicks = clearColor >= 0 ? challengeTicks + 35 : Math.max(35, challengeTicks - 35);
					}
					// Each spawn record is copied into slot challengeCount of the parallel arrays,
					// which then grows by one.
					challengeGroupCounts[challengeCount] = groupsLeft;
					challengeMinSizes[challengeCount] = minGroupSize;
					challengeGroupColors[challengeCount] = groupColor;
					challengeClearColors[challengeCount] = clearColor;
					challengeDelays[challengeCount] = challengeDelay;
					challengeTimeLimits[challengeCount] = challengeTicks;
					doneFlags[challengeCount] = false;
					challengeCount++;
					resetChallenge();
					edgeSpawnPending = false;
				}
				spawnIndex++;
				cursor += 6;
				continue;
			case 12:
				if (step == difficultyStep) {
					targetCount = dataBuffer[cursor++];
					byte paramValue;
					targetType = (byte) ((paramValue = dataBuffer[cursor++]) != -1 && colorShift > 0
							? (paramValue + colorShift) % (colorCount - 1)
							: paramValue);
					continue;
				}
				cursor += 2;
				continue;
			case 13:
				if (step == difficultyStep) {
					neighborColorChance = dataBuffer[cursor++] * 10;
					if (difficulty == 0) {
						neighborColorChance += 10;
					} else if (difficulty == 2) {
						neighborColorChance = Math.max(10, neighborColorChance - 10);
					}
					continue;
				}
				cursor++;
				continue;
			case 14:
				if (step == difficultyStep) {
					layoutKind = dataBuffer[cursor++];
					layoutIndex = dataBuffer[cursor++];
					continue;
				}
				cursor += 2;
				continue;
			case 15:
				if (step == difficultyStep) {
					blockerPeriod = dataBuffer[cursor++];
					continue;
				}
				cursor++;
				continue;
			default:
				new StringBuffer().append("Unknown parameter: ").append(paramCode).toString();
				continue;
			}
			break;
		}
	}

	private static void loadLevelLayout(int levelIndex) {
		// 196608 has 3 in its high 16 bits, so seekResource reads entry levelIndex of file 3.
		readLevelChunk(196608 + levelIndex);
		int cursor = 0;
		byte normalMoveLimit = dataBuffer[cursor++];
		hardMoveLimit = dataBuffer[cursor++];
		// Difficulty 0 disables moveLimit, 1 uses the first header byte, and 2 uses the second
		// header byte.
		switch (difficulty) {
		case 0:
			moveLimit = -1;
			break;
		case 1:
			moveLimit = normalMoveLimit;
			break;
		case 2:
			moveLimit = hardMoveLimit;
			break;
		default:
			break;
		}
		// Fills the 13 by 8 interior of a board ten cells wide, consuming one byte per cell after
		// the two header bytes, 104 in all. Row 0, row 14 and columns 0 and 9 are left untouched.
		for (int row = 1; row < 14; row++) {
			for (int col = 1; col < 9; col++) {
				byte[] cell = PipeBoard.cells[col + row * 10];
				setCellValue(cell, dataBuffer[cursor++]);
				cell[15] = (byte) PipeBoard.direction;
			}
		}
	}

	private static void loadCampaignLevel(int levelIndex) {
		loadLevelTiles(0, levelIndex, true);
	}

	private static void loadLevelData(int mode, int levelIndex) {
		loadLevelTiles(mode, levelIndex, false);
	}

private static void loadLevelTiles(int kind, int index, boolean campaign) {
    PipeBoard.shiftPending = false;

    // Campaign levels come from file 2 (131072) and kind 0 from file 1. Kind 1 is file 1 offset by
    // 13 entries (65549), so its index 0 reads entry 13. Any other kind reads nothing and parses
    // whatever dataBuffer already holds.
    if (campaign)
    {
        int basePos = 131072;
        readLevelChunk(basePos + index);
    }
    else if (kind == 0)
    {
        int basePos = 65536;
        readLevelChunk(basePos + index);
    }
    else if (kind == 1)
    {
        int basePos = 65549;
        readLevelChunk(basePos + index);
    }

    int i = 0;

    for (int row = 1; row < 14; row++)
    {
        for (int col = 1; col < 9; col++)
        {
            byte[] gridData = PipeBoard.cells[col + row * 10];
            setCellValue(gridData, dataBuffer[i++]);

            // Byte 4 of a cell is capped at colorCount - 1, so a layout cannot exceed the current
            // level's limit.
            if (gridData[4] >= colorCount)
                gridData[4] = (byte)(colorCount - 1);

            gridData[15] = (byte)PipeBoard.direction;

            // In campaign levels the upper six rows, 1 to 6, get their fill value mapped through
            // PipeBoard.opposite.
            if (campaign && row < 7)
                gridData[15] = (byte)PipeBoard.opposite[PipeBoard.direction];
        }
    }
}

	// Reads the resource index: per file, pairs of (offset, length).
	private static void loadIndex() {
		try {
			// All values are big-endian 32-bit ints: the file count, then for each file its entry
			// count followed by an offset and a length per entry. On an IOException the index
			// stays partly built or null.
			InputStream in = "".getClass().getResourceAsStream("/i");
			int rsc_count = readInt(in);
			resourceIndex = new int[rsc_count][];

			for (int r = 0; r < rsc_count; r++) {
				int ent_count = readInt(in);
				resourceIndex[r] = new int[ent_count << 1];

				for (int e = 0; e < ent_count; e++) {
					resourceIndex[r][e << 1] = readInt(in);
					resourceIndex[r][e << 1 | 1] = readInt(in);
				}
			}

			in.close();
		} catch (IOException ignored) {
		}
	}

	// A resource id holds the file number in its high 16 bits and the entry in its low 16 bits.
	private static int seekResource(int resno) {
		int length = 0;

		try {
			// If bit 28 is set, the top four bits are cleared before the file and entry are split
			// out.
			if ((resno & 0x10000000) != 0) {
				resno &= 0xFFFFFFF;
			}

			int rsc = resno >> 16;
			int ent = resno & 0xFFFF;

			// The stream only moves forward, so it is reopened when the file changes or when the
			// target offset lies behind the bytes already consumed.
			if (rsc != openFileNumber) {
				closeResource();
				openResource(rsc);
			}

			int offset = resourceIndex[rsc][ent << 1];
			length = resourceIndex[rsc][(ent << 1) + 1];

			if (offset < streamPos) {
				closeResource();
				openResource(rsc);
			}

			dataStream.skip(offset - streamPos);
			streamPos = offset;
		} catch (IOException ex) {
		}

		// Returns the entry's length, or 0 if an IOException occurred before the length was read.
		return length;
	}

	public static void readLevelChunk(int id) {
		try {
			int len = seekResource(id);
			// dataBuffer must be at least as long as the entry. The position counter is advanced
			// by the entry length so that the next seek skips from the right place.
			dataStream.read(dataBuffer, 0, len);
			dataLength = len;
			streamPos += len;
		} catch (IOException ex) {
		}
	}

	private static void closeResource() {
		try {
			if (dataStream != null) {
				dataStream.close();
				dataStream = null;
				requestGc();
				streamPos = 0;
				openFileNumber = -1;
			}
		} catch (IOException ex) {
		}
	}

	private static void openResource(int rsc) {
		dataStream = "".getClass().getResourceAsStream("/" + String.valueOf(rsc));
		openFileNumber = rsc;
	}

	/**
	 * Combines four bytes in big-endian order; for example, 00 00 01 02 gives 258.
	 */
	private static int readInt(InputStream in) throws IOException {
		return (in.read() << 24) | (in.read() << 16) | (in.read() << 8)
				| in.read();
	}

	public static Image loadImage(int frameNo) {
		Image image = null;

		try {
			// The image is decoded straight from the stream, starting at the entry's offset. The
			// decoder leaves the stream at no known position, so it is closed for the next seek.
			seekResource(frameNo);
			image = Image.createImage(dataStream);
			closeResource();
		} catch (IOException ex) {
		}

		return image;
	}

	private static void resetHintState() {
		hintShown = false;
		hintState = 0;
	}

	/**
	 * Starts the opening animation (group 1) unless the curtain is already fully open, which is
	 * hintState 2.
	 */
	private static void showHint() {
		if (hintState != 2) {
			startAnim(hintAnim, 1);
			hintState = 1;
			hintShown = true;
		}
	}

	/**
	 * Plays the closing animation (group 0). hintState 3 marks closing until updateHint sees it
	 * finish.
	 */
	private static void dismissHint() {
		startAnim(hintAnim, 0);
		hintState = 3;
		hintShown = true;
	}

	private static void updateHint() {
		if (hintShown && ImageBank.hintCharacter != null) {
			// The group is read before advancing, because advanceFrame rewrites the buffer. Once
			// group 1 finishes the curtain counts as open (2); once any other group finishes it is
			// hidden (0).
			int type = hintAnim[0] & 0xFF;
			advanceFrame(ImageBank.hintCharacter, hintAnim, false);

			if (type == 1) {
				if (hintAnim[3] != 0) {
					hintState = 2;
				}
			} else if (hintAnim[3] != 0) {
				hintState = 0;
				hintShown = false;
			}
		}
	}

	private static void drawHint(Graphics g) {
		if (hintShown && ImageBank.hintCharacter != null) {
			drawFrame(g, ImageBank.hintCharacter, hintAnim, 176, 220, 0);
		}
	}

	private static void handleCheatCodes() {

		// Each matcher advances on the expected key state. A key state matching the sequence's
		// first code restarts at 1, so a mistake that begins the sequence is not lost. Otherwise,
		// when wasPressed(~0) holds, progress resets.
		if (levelCheatProgress < 4) {
			if (wasPressed(levelCheatCodes[levelCheatProgress])) {
				levelCheatProgress++;
				if (levelCheatProgress == 4) {
					showToast("level cheat activated!", false);
				}
			} else if (wasPressed(levelCheatCodes[0])) {
				levelCheatProgress = 1;
			} else if (wasPressed(~0)) {
				levelCheatProgress = 0;
			}
		} else if (levelDigitCount == 2) {
			// On the call after two digits are stored, they form a level number from 1 to 64. In
			// chapter mode it splits into groups of eight; for example, 19 gives chapter 2, level
			// 2. Otherwise it is level code - 1 of chapter 0. Out-of-range codes only reset the
			// entry.
			int levelCode = levelInputDigits[0] * 10 + levelInputDigits[1];
			if (levelCode > 0 && levelCode <= 64) {
				releaseBackBufferAndHud();
				if (campaignMode) {
					worldIndex = (levelCode - 1) >> 3;
					stage = (levelCode - 1) % 8;
				} else {
					worldIndex = 0;
					stage = levelCode - 1;
				}
				resetRound(false);
				setScreen(8);
				showToast("jump to level " + levelCode, false);
			}
			levelDigitCount = 0;
			levelCheatProgress = 0;
		} else if (wasPressed(32)) {
			levelInputDigits[levelDigitCount++] = 0;
		} else if (wasPressed(64)) {
			levelInputDigits[levelDigitCount++] = 1;
		} else if (wasPressed(128)) {
			levelInputDigits[levelDigitCount++] = 2;
		} else if (wasPressed(256)) {
			levelInputDigits[levelDigitCount++] = 3;
		} else if (wasPressed(512)) {
			levelInputDigits[levelDigitCount++] = 4;
		} else if (wasPressed(1024)) {
			levelInputDigits[levelDigitCount++] = 5;
		} else if (wasPressed(2048)) {
			levelInputDigits[levelDigitCount++] = 6;
		} else if (wasPressed(4096)) {
			levelInputDigits[levelDigitCount++] = 7;
		} else if (wasPressed(8192)) {
			levelInputDigits[levelDigitCount++] = 8;
		} else if (wasPressed(16384)) {
			levelInputDigits[levelDigitCount++] = 9;
		} else if (wasPressed(~0)) {
			levelDigitCount = 0;
			levelCheatProgress = 0;
		}

		// After the four cheatCodes, one more key state chooses an action. The branches for flags
		// 512 to 4096 leave cheatIndex at 4, so later key states keep choosing actions.
		if (cheatIndex < 4) {
			if (wasPressed(cheatCodes[cheatIndex])) {
				cheatIndex++;
			} else if (wasPressed(cheatCodes[0])) {
				cheatIndex = 1;
			} else if (wasPressed(~cheatCodes[cheatIndex])) {
				cheatIndex = 0;
			}
		} else if (wasPressed(32)) {
			cheatIndex = 0;
			showToast("win level!", false);
			finishRound(1);
		} else if (wasPressed(64)) {
			unlockedModes = -1;
			cheatIndex = 0;
		} else if (wasPressed(128)) {
			adjustGauge(100);
			showToast("full power!", false);
			cheatIndex = 0;
		} else if (wasPressed(256)) {
			canAdvance = !canAdvance;
			showToast("respawn changed!", false);
			cheatIndex = 0;
		} else if (wasPressed(512)) {
			furthestLevel = 8;
			furthestStage = 0;
		} else if (wasPressed(1024)) {
			setAllEntries();
		} else if (wasPressed(2048)) {
			puzzlesUnlocked = 32;
		} else if (wasPressed(4096)) {
			hardUnlocked = true;
		} else if (wasPressed(~0)) {
			cheatIndex = 0;
		}

		if (debugCodeProgress < 4) {
			if (wasPressed(debugCodes[debugCodeProgress])) {
				debugCodeProgress++;
			} else if (wasPressed(~debugCodes[debugCodeProgress])) {
				debugCodeProgress = 0;
			}
		} else if (wasPressed(65536)) {
			bonusCounter++;
			debugCodeProgress = 0;
		} else if (wasPressed(0) || wasPressed(~0)) {
			debugCodeProgress = 0;
		}
	}

	/**
	 * Resets the results state machine to phase 0 with the panel off screen (slideStep 0), page 0
	 * and the reveal counter at 0.
	 */
	private static void resetResults() {
		revealTicks = 0;
		pageComplete = false;
		fastReveal = false;
		slideStep = 0;
		showLevelIntro = true;
		resultsUnlockedMode = lastUnlockedMode;
		pageNum = 0;
		invalidateScreen();
		PipeBoard.setPipesHidden(true);
		BoardController.paused = true;
		resultsPhase = 0;
	}

	private static void updateResults() {
		// The intro is frozen while MenuNavigator is active or redrawing; updateHint is not called
		// then either.
		if (MenuNavigator.active || MenuNavigator.redraw) {
			return;
		}

		switch (resultsPhase) {
		case 0:
			showHint();
			resultsPhase = 1;
			slideStep = 0;
			break;
		case 1:
			if (slideStep < 7) {
				slideStep++;
			} else {
				resultsPhase = 2;
				showLevelIntro = false;
			}
			break;
		case 2:
			// Once fastReveal is set, the reveal counter grows by 2 per tick instead of 1,
			// speeding up the page-0 rows.
			revealTicks += fastReveal ? 2 : 1;

			if (wasPressed(132096)) {
				// pageComplete is set in drawResults once the curtain is open and the page is fully
				// shown, so drawing must run between updates for the intro to advance.
				if (pageComplete) {
					resultsPhase = 3;
					if (nextResultsPage() > 2) {
						dismissHint();
						showLevelIntro = true;
					}
					fastReveal = false;
				} else if (pageNum == 0) {
					fastReveal = true;
				}
			}
			break;
		case 3:
			if (slideStep > 0) {
				slideStep--;
			} else {
				// nextResultsPage() picks the next page. A value above 2 ends the intro and switches
				// to screen 19 in demo mode or 13 otherwise.
				int nextPage = nextResultsPage();
				if (nextPage > 2) {
					setScreen(finalRound ? 19 : 13);
					return;
				}
				pageNum = nextPage;
				resultsPhase = 1;
				if (pageNum == 0) {
					showHint();
				}
			}
			break;
		default:
			break;
		}
		updateHint();
	}

	private static void drawResults(Graphics g) {
		drawBackground(g);
		drawScreen(g);
		if (resultsPhase == 0) {
			return;
		}

		drawHint(g);
		drawScreenTitle(g, (menuLayout == 2) ? 68 : 69);

		// Slides in from the left while the intro animation runs.
		int rawOffset = -176 + slideStep * 176 / 7;

		TextRenderer.setFont(4);
		TextRenderer.setFontStyle(1);
		if (campaignMode) {
			TextRenderer.drawIndexedWrapped(g, 131080 + worldIndex, 8, 80, 168, 6);
		}
		TextRenderer.setFont(0);

		int labelY = 100;
		int lineHeight = TextRenderer.lineHeight() + TextRenderer.lineSpacing();

		int rawXPos = 2 + rawOffset;
		if (pageNum == 0) {
			// Rows appear as the reveal counter passes 0, 3 and 6, each drawing an icon and then
			// its value beneath it.
			if (revealTicks >= 0) {
				TextRenderer.setFont(4);
				TextRenderer.setFontStyle(0);
				ImageBank.titleFont.drawLine(g, 5, rawXPos + 6, 100, 32);
				labelY = 100 + ImageBank.titleFont.getGlyphHeight(0);
			}
			if (revealTicks >= 0) {
				TextRenderer.setFont(0);
				TextRenderer.setFontStyle(1);
				TextRenderer.drawText(g, String.valueOf(interpolate(1, 0, longestChain)),
						rawXPos + 40, labelY, 72);
				labelY += lineHeight + (lineHeight >> 1);
			}
			if (revealTicks >= 3) {
				TextRenderer.setFont(4);
				TextRenderer.setFontStyle(0);
				ImageBank.titleFont.drawLine(g, 6, rawXPos + 6, labelY, 32);
				labelY += ImageBank.titleFont.getGlyphHeight(0);
			}
			if (revealTicks >= 3) {
				TextRenderer.setFont(0);
				TextRenderer.setFontStyle(1);
				TextRenderer.drawText(g, String.valueOf(interpolate(2, 0, roundScore)),
						rawXPos + 40, labelY, 72);
				labelY += lineHeight + (lineHeight >> 1);
			}
			if (revealTicks >= 6) {
				TextRenderer.setFont(4);
				TextRenderer.setFontStyle(0);
				ImageBank.titleFont.drawLine(g, 7, rawXPos + 6, labelY, 32);
				labelY += ImageBank.titleFont.getGlyphHeight(0);
			}
			if (revealTicks >= 6) {
				TextRenderer.setFont(0);
				TextRenderer.setFontStyle(1);
				TextRenderer.drawText(g, String.valueOf(interpolate(3, movesMade, campaignScore)),
						rawXPos + 40, labelY, 72);
			}
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);

			// On page 0, the blinking label shows and pageComplete is set only when the curtain is
			// open and the counter has reached 9.
			if (hintState == 2 && revealTicks >= 9) {
				drawBlinkingLabel(false);
				pageComplete = true;
			}
		} else if (pageNum == 1) {
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			TextRenderer.drawIndexed(g, 65, rawXPos + 53, 100, 17);
			if (ImageBank.trophySprite != null) {
				ImageBank.trophySprite.drawLine(g, 0, rawXPos + 53, 146, 0);
			}
			TextRenderer.drawIndexedWrapped(g, 75, rawXPos + 53, 198, 106, 33);
		} else if (pageNum == 2) {
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			TextRenderer.drawIndexed(g, 66, rawXPos + 53, 100, 17);
			int nameY = 100 + (lineHeight + lineHeight);
			TextRenderer.setFont(4);
			TextRenderer.drawText(g, gameplayName(resultsUnlockedMode), rawXPos + 53, nameY, 17);
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			TextRenderer.drawIndexedWrapped(g, 67, rawXPos + 53, 198, 106, 33);
		}

		// Pages 1 and 2 have no reveal delay, so pageComplete is set as soon as the curtain is open.
		if (pageNum != 0 && hintState == 2) {
			drawBlinkingLabel(false);
			pageComplete = true;
		}
	}

/*
 * Holds the game's state in static fields and drives several features from it: a scripted step
 * sequence, a queue of text messages, per-entry flags, tracked statistics and a countdown bolt
 * effect drawn on the canvas. Messages go into the parallel arrays textQueue and idQueue through
 * the push methods. updateTick pops the oldest message each tick and then either advances the step
 * script in updateTutorial or checks the one-time announcements. Statistics live in statCounters:
 * advanceStat adds to them, isStatReady tests them against thresholds, and each reset or clear is
 * followed by saveSlot(5). The bolt effect counts boltTimer down from 35, and both updateBolt and
 * the paint methods read that shared counter, so the order of calls within a frame matters.
 */
    public static boolean enabled = true;
    public static final int[] colorNameSingularIds = {140,141,142,143,144,145};
    public static final int[] colorNamePluralIds = {146,147,148,149,150,151};
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int selectionX;
    public static int selectionY;
    public static boolean quietMode;
    public static char[][] glyphRows;
    /**
     * Each row is an int entry. Column 3 holds a flag that the get, set and clear helpers copy as
     * a block, and statLabel reads columns 1 to 3.
     */
    public static int[][] trophyTable;
    public static final int[] statLabelIds = {0x40001,0x40003,0x40005,0x40007,0x40009,0x4000B,0x4000D,0x4000F,0x40011,0x40013,0x40015,0x40017,0x40019,0x4001B,0x4001D,0x4001F,0x40021,0x40023,0x40025,0x40027,0x40029,0x4002B,0x4002D,0x4002F,0x40031,0x40033,0x40035,0x40037,0x40039,0x4003B,0x4003D,0x4003F,0x40041,0x40043,0x40045,0x40047,0x40049,0x4004B,0x4004D,0x4004F,0x40051,0x40053,0x40055,0x40057};
    /**
     * Eight counters indexed by statIdx, but slot 5 is shared by statIdx 5 and 7.
     */
    public static int[] statCounters;
    public static byte groupsLeft;
    public static byte groupColor;
    public static byte clearColor;
    public static boolean challengeDone;
    public static boolean[] doneFlags;
    public static boolean clearColorHit;
    public static boolean tipsEnabled;
    public static boolean storyShown;
    public static int tutorialWait;
    public static int tutorialIdleTicks;
    public static int lastTutorialTextId;
    public static int tutorialStep;
    public static int spawnCount;
    public static String lastText;
    public static int lastId;
    /**
     * textQueue and idQueue form a FIFO of texts with their ids, holding textQueueLength items; the
     * push methods write at textQueueLength without a bounds check, so both arrays must hold every
     * message queued before it is popped.
     */
    public static String[] textQueue;
    public static int[] idQueue;
    public static int textQueueLength;
    /**
     * Bit mask of announcements already queued, one bit per message in queueTips, so each
     * one is shown once.
     */
    public static int shownTips;
    public static int promptAnimFrame;
    public static int boltTimer;
    public static boolean ringsShown;
    public static int boltTargetX;
    public static int boltTargetY;
    public static boolean optionOn;
    public static int choiceIndex;
    public static int scriptPercent;
    public static int barTarget;

    /**
     * Per-column total of step counts, indexed by PipeBoard.lastColor.
     */
    public static int[] clearedByColor;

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
        byte[] flags = new byte[trophyTable.length];
        for(int i = 0; i < flags.length; ++i) { flags[i] = (byte) trophyTable[i][3]; }
        return flags;
    }

    private static void setEntryFlags(byte[] flags, int offset) {
        // Reads trophyTable.length bytes from offset on, so flags must hold at least offset +
        // trophyTable.length bytes.
        for(int i = 0; i < trophyTable.length; ++i) { trophyTable[i][3] = flags[offset++]; }
    }

    public static void clearEntries() {
        for(int i = 0; i < trophyTable.length; ++i) { trophyTable[i][3] = 0; }
    }

    private static void setAllEntries() {
        for(int i = 0; i < trophyTable.length; ++i) { trophyTable[i][3] = 1; }
    }

    private static int indexOfEntry(int[] entry) {
        // Compares references, so only the very row object stored in trophyTable is found; a copy with
        // equal content returns -1.
        for(int i = 0; i < trophyTable.length; ++i) {
            if(trophyTable[i] == entry) { return i; }
        }
        return -1;
    }

    private static boolean isLocked() { return false; }

    public static void resetStats() {
        // Replaces the counters with eight zeros rather than clearing them in place.
        statCounters = new int[8];
        saveSlot(5);
    }

    private static void clearStat(int statIdx) {
        // Statistics 5 and 7 share slot 5; any statIdx not listed leaves the counters as they are.
        switch(statIdx) {
            case 5: 
            case 7: {
                statCounters[5] = 0;
                break;
            }
            case 0: 
            case 4: {
                statCounters[statIdx] = 0;
                break;
            }
        }

        // Saves even when no case matched.
        saveSlot(5);
    }

    private static void advanceStat(int statIdx) {
        switch(statIdx) {
            case 0: {
                // set while any queued challenge is not done yet
                int incomplete = 0;
                // Once any challenge is not done, incomplete stays 1 for the rest of the loop; with
                // challengeCount 0 the loop never runs and slot 0 keeps its value.
                for(int i = 0; i < challengeCount; ++i) {
                    incomplete = (incomplete == 0 && doneFlags[i]) ? 0 : 1;
                }
                if(incomplete != 0) {
                    statCounters[0] = 1;
                }
                break;
            }
            case 1: {
                // A streak under 30 returns at once, so slot 1 becomes 1 only from 30 on.
                if(longestChain < 30) {
                    return;
                }

                statCounters[statIdx] = 1;
                break;
            }
            case 2: {
                statCounters[statIdx] += clearedByColor[1];
                break;
            }
            case 3: {
                statCounters[statIdx] += clearedByColor[0];
                break;
            }
            case 6: {
                statCounters[statIdx] += clearedByColor[2];
                break;
            }
            case 7: 
            case 5: {
                statCounters[5] += playTime;
                break;
            }
            case 4: {
                // Marks slot 4 only when roundResult is exactly 2.
                if(roundResult != 2) {
                    return;
                }

                statCounters[statIdx] = 1;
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
                if(statCounters[statIdx] == 0) { return true; }

                break;
            }
            case 4: {
                if(statCounters[statIdx] == 0) { return true; }

                break;
            }
            case 1: {
                if(statCounters[statIdx] == 1) { return true; }

                break;
            }
            case 2: {
                if(statCounters[statIdx] >= 300) { return true; }

                break;
            }
            case 3: {
                if(statCounters[statIdx] >= 300) { return true; }

                break;
            }
            case 6: {
                if(statCounters[statIdx] >= 200) { return true; }

                break;
            }
            case 5: {
                if(statCounters[statIdx] <= 600000) { return true; }

                break;
            }
            case 7: {
                if(statCounters[5] <= 900000) { return true; }

                break;
            }
        }

        return false;
    }

    private static String buildHint(boolean cleared) {
        String text;
        // A known row uses the two-slot template 117 or 118, with the item name in %1 and the
        // formatted time in %2.
        if(clearColor != -1) {
            text = TextRenderer.getString((cleared) ? 117 : 118);
            String key = "%1";
            String value = (clearColor == -1) ? "?" : TextRenderer.getString(colorNamePluralIds[colorSlots[clearColor]]);
            text = TextRenderer.replaceFirst(text, key, value);
            return TextRenderer.replaceFirst(text, "%2", formatTime(challengeTicks, true, true, false));
        }

        // Texts 121 and 122 are used when not cleared and 119 and 120 when cleared; the lower id
        // of each pair is chosen when groupsLeft is at most 1.
        int pluralId = 122;
        int singularId = 121;
        if(cleared) {
            pluralId = 120;
            singularId = 119;
        }

        text = TextRenderer.replaceFirst(TextRenderer.getString((groupsLeft <= 1) ? singularId : pluralId), "%1", Integer.toString(groupsLeft));

        // With no column, " %2" is removed together with its leading space. Otherwise a groupsLeft
        // of 1 or less takes the name from colorNameSingularIds and a larger one from colorNamePluralIds, both
        // looked up through colorSlots; a groupsLeft of 3, for example, uses colorNamePluralIds.
        text = (groupColor == -1) ? TextRenderer.replaceFirst(text, " %2", "") : TextRenderer.replaceFirst(text, "%2", groupColor == -1 ? "?" : ((groupsLeft <= 1) ? TextRenderer.getString(colorNameSingularIds[colorSlots[groupColor]]) : TextRenderer.getString(colorNamePluralIds[colorSlots[groupColor]])));
        // %3 gets minGroupSize and %4 the time, and only this path passes cleared through to formatTime.
        return TextRenderer.replaceFirst(TextRenderer.replaceFirst(text, "%3", Integer.toString(minGroupSize)), "%4", formatTime(challengeTicks, true, true, cleared));
    }

    private static void checkClearColor(int selection) {
        // Ignored while the bonus timer runs, once the count is spent, or when no row is set.
        if(challengeDelay != 0 || challengeTicks <= 0 || clearColor == -1) { return; }

        if(selection != clearColor) {
            failChallenge();
            clearColorHit = false;
        }
        else {
            clearColorHit = true;
        }
    }

    private static void completeChallenge() {
        challengeTicks = 0;
        // nextChallenge is a 1-based index into doneFlags, so a nextChallenge of 0 would index -1.
        doneFlags[nextChallenge - 1] = true;
        challengeDone = true;
        // A null trophyTask or a nonzero trophyTask[2] shows a hint; otherwise the cutscene
        // numbered trophyTask[1] plays.
        if(trophyTask == null || trophyTask[2] != 0) { showHintA(); }
        else { Confetti.startAnimation(trophyTask[1], -1, ImageBank.backgroundVariant); }

        delayTicks = 0;
        chooseAutoMove();
    }

    private static void failChallenge() {
        challengeTicks = 0;
        doneFlags[nextChallenge - 1] = false;
        challengeDone = false;
        edgeSpawnPending = true;
        showHintB();
    }

    private static void resetChallenge() {
        // Returns the challenge state to its idle values; -1 in groupColor and clearColor means none,
        // which buildHint and checkClearColor test for.
        groupsLeft = 0;
        minGroupSize = 0;
        groupColor = -1;
        clearColor = -1;
        challengeDelay = 0;
        challengeTicks = 0;
        challengeDone = false;
    }

    private static void resetScriptState() {
        spawnCount = 0;
        tutorialIdleTicks = 0;
        tutorialStep = 0;
        // tutorialWait is the tick delay updateTutorial waits out before running its first step.
        tutorialWait = 14;
        storyShown = false;
        textQueueLength = 0;
        resetMessageState();
    }

    private static void updateTick() {
        // Nothing advances while messageOpen, while input is pending or while a cutscene plays.
        if(messageOpen || isDialogOpen() || Confetti.isActive()) { return; }

        // popText stores the popped entry in lastText and lastId, which are then shown.
        if(queuedTextCount() > 0) {
            popText();
            showMessage(lastText, lastId);
        }

        // While a dialog is active only the script runs, so announcements and music wait until it
        // ends.
        if(activeDialog != -1) {
            updateTutorial();
            return;
        }

        queueTips();
        if(campaignMode) {
            queueStageStory();
        }
    }

    private static void queueTip(int id) {
        if(!tipsEnabled) { return; }

        pushText(TextRenderer.getString(id));
    }

    private static void queueTipWithId(int id, int argument) {
        if(!tipsEnabled) { return; }

        pushTextWithId(TextRenderer.getString(id), argument);
    }

    private static void queueStoryText(int id) {
        // Picks one of six-id blocks by worldIndex; with worldIndex 2, id + 12 is queued.
        pushText(TextRenderer.getString(id + worldIndex * 6));
    }

    private static void queueTutorialText(int commandId) {
        queueTutorialTextWithId(commandId, -1);
    }

    private static void queueTutorialTextWithId(int commandId, int argument) {
        // Keeps the last command id so updateTutorial can queue it again after a long idle spell.
        lastTutorialTextId = commandId;
        pushTextWithId(TextRenderer.getString(commandId), argument);
    }

    private static void queueTips() {
        if(messageOpen || quietMode) { return; }

        // Each check sets its bit before queueing, so the message is queued once even when the
        // condition holds on later ticks.
        if((shownTips & 1) == 0 && gameMode == 3) {
            shownTips |= 1;
            queueTip(196608);
        }

        if((shownTips & 2) == 0 && gameMode == 2) {
            shownTips |= 2;
            queueTip(196610);
        }

        if((shownTips & 4) == 0 && gameMode == 5) {
            shownTips |= 4;
            queueTip(196611);
        }

        if((shownTips & 8) == 0 && gameMode == 4) {
            shownTips |= 8;
            queueTip(196613);
        }

        if((shownTips & 16) == 0 && colorCount == 4) {
            shownTips |= 16;
            queueTip(196614);
        }

        if((shownTips & 32) == 0 && colorCount == 5) {
            shownTips |= 32;
            queueTip(196615);
        }

        if((shownTips & 64) == 0 && colorCount == 6) {
            shownTips |= 64;
            queueTip(196616);
        }

        // These announcements pass the PipeBoard.stateCounts index they test as the message argument.
        if(gameMode == 0) {
            if((shownTips & 128) == 0 && PipeBoard.stateCounts[4] != 0) {
                shownTips |= 128;
                queueTipWithId(196617, 4);
            }

            if((shownTips & 256) == 0 && PipeBoard.stateCounts[2] != 0) {
                shownTips |= 256;
                queueTipWithId(196618, 2);
            }

            if((shownTips & 512) == 0 && PipeBoard.stateCounts[3] != 0) {
                shownTips |= 512;
                queueTipWithId(196619, 3);
            }

            if((shownTips & 1024) == 0 && PipeBoard.stateCounts[1] != 0) {
                shownTips |= 1024;
                queueTipWithId(196620, 1);
            }

            if((shownTips & 2048) == 0 && PipeBoard.stateCounts[5] != 0) {
                shownTips |= 2048;
                queueTipWithId(196621, 5);
            }

            // Bit 4096 also waits until actionPoints has dropped to zero or below.
            if((shownTips & 4096) == 0 && PipeBoard.stateCounts[7] != 0 && actionPoints <= 0) {
                shownTips |= 4096;
                queueTipWithId(196622, 7);
            }
        }
    }

    private static void updateTutorial() {
        if(messageOpen) { return; }

        // tutorialWait works as a wait counter: each tick decrements it and returns, so a step that sets
        // tutorialWait to 7 holds the script for seven ticks.
        if(tutorialWait > 0) {
            --tutorialWait;
            return;
        }

        // Kept so a step change can be detected below to reset the idle counter.
        int previousStep = tutorialStep;
        scriptPercent = 100;
        switch(tutorialStep) {
            case 0: {
                BoardController.canMove = false;
                scoreGoal = 10000;
                queueTutorialText(5 << 16);
                queueTutorialText((5 << 16) | 1);
                tutorialWait = 35;
                PipeBoard.refreshEdges();
                ++tutorialStep;
                break;
            }

            case 1: {
                ++tutorialStep;
                break;
            }

            case 2: {
                queueTutorialText((5 << 16) | 2);
                BoardController.canMove = true;
                tutorialWait = 3;
                ++tutorialStep;
                break;
            }

            case 3: {
                // Refills the board only when it reports at least minChainLength matches, then moves on
                // regardless.
                if(PipeBoard.floodConnect(5, 13, true, false, false) >= minChainLength) {
                    PipeBoard.markRedraw();
                }
                ++tutorialStep;
                break;
            }

            case 4: {
                // Stays on this step until PipeBoard.busyCount becomes nonzero.
                if(PipeBoard.busyCount != 0) {
                    tutorialWait = 21;
                    ++tutorialStep;
                }
                break;
            }

            case 5: {
                queueTutorialText((5 << 16) | 3);
                tutorialWait = 7;
                ++tutorialStep;
                break;
            }

            case 6: {
                if(wasPressed(32)) { tutorialWait = 7; ++tutorialStep; }
                break;
            }

            case 7: {
                queueTutorialText((5 << 16) | 4);
                ++tutorialStep;
                break;
            }

            case 8: {
                gaugeEnabled = true;
                // Any actionPoints end the step at once by forcing the bar to 100; otherwise each
                // pending board move adds 25, so four moves from 0 reach 100, and the step
                // advances once the bar is 100 and no input is pending.
                if(actionPoints > 0) {
                    actionPoints = 0;
                    barTarget = 100;
                }

                if(barTarget == 100 && !isDialogOpen()) {
                    queueTutorialText((5 << 16) | 5);
                    ++tutorialStep;
                }
                else if(PipeBoard.busyCount != 0) {
                    barTarget += 25;
                    tutorialWait = 7;
                }
                break;
            }

            case 9: {
                // Until flag 65536 is set the bar is held at 100 and the step repeats.
                if(wasPressed(65536)) { tutorialWait = 35; ++tutorialStep; }
                else { barTarget = 100; }
                break;
            }

            case 10: {
                queueTutorialTextWithId((5 << 16) | 6, -2);
                tutorialWait = 14;
                ++tutorialStep;
                break;
            }

            case 11: {
                queueTutorialText((5 << 16) | 7);
                tutorialWait = 14;
                ++tutorialStep;
                break;
            }

            case 12: {
                // Step 13 matches no case, so later ticks only run the bookkeeping below.
                finishRound(1);
                ++tutorialStep;
                break;
            }
        }

        // The bar grows by scoreGoal / 12 per step; with scoreGoal 10000 that is 833 per step,
        // and step 12 gives 9996.
        roundScore = tutorialStep * (scoreGoal / 12);
        if(previousStep != tutorialStep) { tutorialIdleTicks = 0; }

        // repeat the last command after a while without progress
        if(tutorialIdleTicks >= 70) { queueTutorialText(lastTutorialTextId); }

        // Wraps to 0 after reaching 70, so without progress the reminder repeats about every 71
        // ticks.
        tutorialIdleTicks = (tutorialIdleTicks >= 70) ? 0 : tutorialIdleTicks + 1;

        canAdvance = tutorialStep > 4 && (activeDialog == -1 || PipeBoard.minEdgeDistance > 2);
    }

    private static void queueStageStory() {
        int result = -1;
        // Only tiers 0, 4 and 7 have a message, and setting storyShown afterwards limits it to
        // once until resetScriptState.
        if(!storyShown && stage == 0) {
            result = (6 << 16) | 1;
        }
        else if(!storyShown && stage == 4) {
            result = (6 << 16) | 2;
        }
        else if(!storyShown && stage == 7) {
            result = (6 << 16) | 3;
        }
        else {
            return;
        }

        queueStoryText(result);
        storyShown = true;
    }

    private static void startCountdown() {
        // spawnCount 0 and 2 may set the mode flag; case 2 falls into case 1's break. From 3 on
        // the default returns before the increment, so the count stops at 3.
        switch(spawnCount) {
            case 0: {
                if(finalRound) {
                    queueStoryText(roundResult == 2 ? 393221 : 393220);
                }

                // unlockedModes has one bit per gameMode, and unlockMode is called only while that
                // bit is clear.
                if(roundResult == 1 && (unlockedModes & (1 << gameMode)) == 0) {
                    unlockMode(gameMode);
                }

                break;
            }

            case 2: {
                if(roundResult == 1 && (unlockedModes & (1 << gameMode)) == 0) {
                    unlockMode(gameMode);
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

    private static void paintPrompt(Graphics g) {
        // Returns unless messageOpen is set and either ImageBank.hintCharacter is null or hintState is 2, since &&
        // binds tighter than ||.
        if(!messageOpen || ImageBank.hintCharacter != null && hintState != 2) { return; }

        if(tutorialStep != 8) { return; }

        ImageBank.gaugeSprite.drawFrame(g, 2, 0, 0x4A, 0x71, 0);
        ImageBank.gaugeSprite.drawFrame(g, 3, promptAnimFrame, 0x4A, 0x71, 0);
        // Cycles through every frame of sprite 3, one per paint.
        promptAnimFrame = (promptAnimFrame + 1) % ImageBank.gaugeSprite.getFrameCount(3);
    }

    private static void pushText(String text) {
        textQueue[textQueueLength] = text;
        idQueue[textQueueLength++] = -1;
    }

    private static void pushTextWithId(String text, int id) {
        textQueue[textQueueLength] = text;
        idQueue[textQueueLength++] = id;
    }

    private static String popText() {
        // An empty queue returns null; otherwise the rest shift down one place, costing one move
        // per remaining item.
        if(textQueueLength == 0) { return null; }

        lastText = textQueue[0];
        lastId = idQueue[0];
        for(int i = 0; i < textQueueLength - 1; ++i) {
            textQueue[i] = textQueue[i + 1];
            idQueue[i] = idQueue[i + 1];
        }
        --textQueueLength;
        return lastText;
    }

    private static int queuedTextCount() {
        return textQueueLength;
    }

    private static void updateBolt() {
        if(boltTimer > 0) {
            --boltTimer;
            // The board is laid out 10 tiles per row, so the cursor maps to BoardController.boardCol + BoardController.boardRow *
            // 10.
            byte[] tile = PipeBoard.cells[BoardController.boardCol + BoardController.boardRow * 10];
            // A nonzero roundResult caps the remaining count at 7, shortening the effect.
            if(roundResult != 0 && boltTimer > 7) {
                boltTimer = 7;
            }

            if(optionOn) {
                // Once the count is 33 or less, a tile with tile[3] of 1 and tile[19] of 0 is
                // removed and the layout reset.
                if(boltTimer <= 33 && tile[3] == 1 && tile[19] == 0) {
                    killUnit(tile, true, true, true);
                    startShake();
                }
            }
            else if(boltTimer == 34) {
                // Each cell is 14 pixels, and the sub-cell offset is in 1/256 steps scaled by 14;
                // a tile at column 2 whose offset sum is 128 gives 28 + 7 + boardOffsetX + 7.
                boltTargetX = tile[0] * 14 + (((tile[6] + PipeBoard.rowOffsets[tile[1]]) * 14) >> 8) + boardOffsetX + 7;
                boltTargetY = tile[1] * 14 + (((tile[7] + PipeBoard.columnOffsets[tile[0]]) * 14) >> 8) + boardOffsetY + 7;
            }
        }

        // boltFlashTicks counts down the flash set by flashBoltAt.
        if(boltFlashTicks > 0) { --boltFlashTicks; }
    }

    private static void flashAtGroup() {
        flashBoltAt(PipeBoard.sumX, PipeBoard.sumY);
    }

    private static void flashBoltAt(int x, int y) {
        boltTargetX = x;
        boltTargetY = y;
        // Two ticks of flash; paintBolt draws its progress from this value.
        boltFlashTicks = 2;
        startShake();
    }

    private static void paintBolt(Graphics g) {
        if(boltTimer > 0) {
            byte[] tile = PipeBoard.cells[BoardController.boardCol + BoardController.boardRow * 10];
            int x = tile[0] * 14 + (((tile[6] + PipeBoard.rowOffsets[tile[1]]) * 14) >> 8) + boardOffsetX + 7;
            int y = tile[1] * 14 + (((tile[7] + PipeBoard.columnOffsets[tile[0]]) * 14) >> 8) + boardOffsetY + 7;
            if(optionOn) {
                // Scales the remaining count to a percentage: 35 gives 100 and 7 gives 20, while
                // the last length grows toward 900 as progress falls.
                int progress = boltTimer * 100 / 35;
                drawBolt(g, 155, 0x63, x, y, progress, 0, (100 - progress) * 900 / 100, true);
                return;
            }

            if(boltFlashTicks > 0 && !Confetti.isActive()) {
                // boltFlashTicks 2 draws at 0 percent and 1 at 50 percent.
                drawBolt(g, 155, 0x63, boltTargetX, boltTargetY, 100 - (boltFlashTicks * 100 >> 1), 0, 100, true);
            }

            if(ringsShown) {
                paintRings(g);
            }
        }
    }

    private static void paintRings(Graphics g) {
        paintRing(g, 0);
        paintRing(g, 50);
    }

    private static void paintRing(Graphics g, int phaseOffset) {
        // Phase runs 0..7 as the count falls; phaseOffset 50 adds 4, so the second ring is half a cycle
        // ahead of the first.
        int phase = (35 - boltTimer + 8 * phaseOffset / 100) % 8;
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

        int scale = boltTimer * 100 / 35;
        // The four sides of the rectangle from (8,23) to (128,213) are drawn in order: left,
        // bottom, right, top.
        drawBolt(g, 8, 23, 8, 213, scale, leftStart, leftEnd, false);
        drawBolt(g, 8, 213, 128, 213, scale, bottomStart, bottomEnd, false);
        drawBolt(g, 128, 213, 128, 23, scale, rightStart, rightEnd, false);
        drawBolt(g, 128, 23, 8, 23, scale, topStart, topEnd, false);
    }

    private static void startBolt() {
        // Starts the effect at its full count of 35 with the rings shown.
        boltTimer = 35;
        ringsShown = true;
    }

/*
 * GameEngine is the game's canvas, and its static fields hold much of the global state. The code
 * shown drives four things: staged resource loading, a paged message box, a paged help/menu
 * screen, and a lightning-bolt effect. Each loader (runLoadStep, runGameStep, runUnloadStep,
 * runResetStep, runExitStep, runWaitStep) does one case per call, keyed by loaderStep. It then
 * advances loaderStep with nextStep and returns true once past its last case, so getProgressPercent
 * can report progress between frames. The message box and the menu each keep their own page state:
 * openMessage, updateMessage and drawMessageBox for the message box; setMenuKind, initHelp,
 * updateHelp and drawHelp for the menu.
 */
    public static long colorHits;
    public static int counter;
    public static int snapshotSize;
    public static int missCount;
    public static int maxX;
    public static int maxY;
    public static int boltFlashTicks;
    public static boolean messageOpen;
    public static int messageTicks;
    /**
     * Wrapped lines of the open message, produced by TextRenderer.wrap in openMessage.
     */
    public static String[] messageLines;
    /**
     * Index of the first message line currently shown; updateMessage moves it in whole pages of
     * messagePageLines lines.
     */
    public static int messageTopLine;
    /**
     * Start index of the message's last page, so messageTopLine ranges over 0..messageMaxTopLine.
     */
    public static int messageMaxTopLine;
    /**
     * Frames left during which updateMessage ignores input after a message opens.
     */
    public static int messageInputDelay;
    /**
     * -1 for a text-only message, -2 for a message with the wide icon, otherwise an index into
     * specialGlyphs for the icon glyph.
     */
    public static int dialogType;
    /**
     * Visible message lines per page, computed from the font height in openMessage.
     */
    public static int messagePageLines;
    /**
     * Index of the current loading step; every run*Step method switches on it.
     */
    public static int loaderStep;
    /**
     * Number of steps in the running loader; each run*Step sets it to its own case count so the
     * percentage reaches 100 at completion.
     */
    public static long loaderStepCount;
    public static int menuKind;
    /**
     * Current menu page, wrapping between 0 and helpPageCount - 1.
     */
    public static int helpPage;
    /**
     * Number of menu pages: 16 for menu kind 0, otherwise 9.
     */
    public static int helpPageCount;
    /**
     * Index of the first wrapped line shown: raised and lowered by input in updateHelp, never
     * below 0, reset to 0 on every page change; drawScrollableList lowers it to lastVisibleIndex.
     */
    public static int helpTopLine;
    /**
     * Maps page index (page offset plus helpPage) to the picture kind drawn above the menu text;
     * -1 means no picture.
     */
    public static final int[] helpPictureKinds = {-1,0,1,2,3,4,5,6,7,8,9,10,11,12,13,-1,13,3,3,4,1,2,6,8,12};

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
        // A branching bolt picks random colours; otherwise the colours cycle with boltTimer, with
        // the glow two entries ahead of the main colour.
        int mainColor = colors[branch ? randomRange(0, colors.length) : boltTimer % colors.length];
        int glowColor = colors[branch ? randomRange(0, colors.length) : (boltTimer + 2) % colors.length];
        int offset = 0;
        // Jitter spread grows with w, capped at 100: w = 50 gives 20 + 40 = 60, so each jitter is
        // within ±120 hundredths of the normal.
        int spread = 20 + Math.min(w * 80 / 100, 80);
        int range = spread + spread;

        for (int step = 1; step <= steps && step <= end; ++step) {
            // Glow lines are drawn on every step for wide bolts, and on alternate boltTimer values
            // for thin ones.
            boolean glow = w > 50 || boltTimer % 2 == 0;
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
        messageInputDelay = 0;
        messageOpen = false;
        dialogType = -1;
    }

    /**
     * Ignored while a message is already open, so the first message stays until dismissed.
     */
    private static void showMessage(String msg, int style) {
        if (!messageOpen) {
            dialogType = style;
            openMessage(msg);
        }

    }

    /**
     * Wrap width is 160 pixels, less 30 for the wide icon (-2) and less 14 for other icons,
     * matching the text offsets used in drawMessageBox.
     */
    private static void openMessage(String text) {
        messageOpen = true;
        TextRenderer.setFont(0);
        TextRenderer.setFontStyle(0);
        int width = 160;
        if (dialogType == -2) {
            width -= 30;
        } else if (dialogType != -1) {
            width -= 14;
        }

        messageLines = TextRenderer.wrap(text, width);
        messageTicks = 0;
        messageTopLine = 0;
        messageInputDelay = 10;
        // Lines per page is the number of font lines fitting in 50 pixels minus one; a font height
        // of 12 gives 50 / 12 - 1 = 3.
        messagePageLines = 50 / TextRenderer.lineHeight();
        --messagePageLines;
        messageMaxTopLine = 0;
        if (messageLines != null) {
            // Last-page start rounded down to a page boundary: 7 lines at 3 per page gives 6. With
            // exactly 6 lines the result equals the length and is pulled back to 3, so the last
            // page is never empty. If wrapping returns null it stays 0.
            messageMaxTopLine = messageLines.length / messagePageLines * messagePageLines;
            if (messageMaxTopLine == messageLines.length) {
                messageMaxTopLine -= messagePageLines;
            }
        }
        resetKeys();
    }

    /**
     * Runs once per frame while a message may be open. Input is ignored for the first messageInputDelay
     * frames. After that, two input flags page backward and forward, clamped to 0..messageMaxTopLine. Flag
     * 132096 advances a page, or closes the message once the last page is showing and more than 7
     * frames have passed.
     */
    private static void updateMessage() {
        // With an overlay present and hintState not 1 or 2, an open message plays track 3 (when a
        // dialog is active) and shows the hint.
        if (ImageBank.hintCharacter != null) {
            if (messageOpen && hintState != 1 && hintState != 2) {
                if (activeDialog != -1) {
                    MusicPlayer.playTrack(3, false);
                }

                showHint();
            }
        }

        if (messageOpen) {
            // frameDrawn is set on the first frame and on every page change, and cleared otherwise
            // while the message box is visible.
            if (ImageBank.hintCharacter == null || hintState == 2) {
                frameDrawn = false;
                if (messageTicks == 0) {
                    frameDrawn = true;
                }
            }

            ++messageTicks;
            if (messageInputDelay > 0) {
                --messageInputDelay;
            } else {
                if (wasPressed(10260)) {
                    messageTopLine = Math.min(messageTopLine + messagePageLines, messageMaxTopLine);
                    frameDrawn = true;
                } else if (wasPressed(650)) {
                    messageTopLine = Math.max(messageTopLine - messagePageLines, 0);
                    frameDrawn = true;
                }

                if (messageTopLine == messageMaxTopLine) {
                    // Closing is refused during the first 7 frames so a held key does not dismiss
                    // the message immediately.
                    if (messageTicks <= 7) {
                        return;
                    }

                    if (wasPressed(132096)) {
                        if (hintState != 3 && hintState != 0) {
                            // Before the message closes, the hint is dismissed only outside states
                            // 3 and 0, outside demo mode, with bannerTimer at least 21 and
                            // queuedTextCount() at zero.
                            if (!finalRound && bannerTimer >= 21 && queuedTextCount() == 0) {
                                dismissHint();
                            }
                        }

                        messageOpen = false;
                    }
                } else if (wasPressed(132096)) {
                    messageTopLine = Math.min(messageTopLine + messagePageLines, messageMaxTopLine);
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
    private static void drawMessageBox(Graphics g) {
        if (messageOpen && (ImageBank.hintCharacter == null || hintState == 2) && !MenuNavigator.active && !MenuNavigator.redraw) {
            TextRenderer.setFont(0);
            TextRenderer.setFontStyle(0);
            int lineHeight = TextRenderer.lineHeight() + TextRenderer.lineSpacing();
            int lines = (messageLines.length < messagePageLines ? messageLines.length : messagePageLines) * lineHeight + 10;
            ScreenPainter.drawBand(g, 38, lines);
            if (messageLines != null) {
                if (dialogType == -1) {
                    TextRenderer.drawLineRange(g, messageLines, 88, 42, 17, messageTopLine, messagePageLines);
                } else {
                    int gap = 14;
                    if (dialogType == -2) {
                        ImageBank.specialPieceIcons.drawLine(g, 0, 8, 38 + (lines >> 1), 0);
                        gap = 30;
                    } else {
                        ImageBank.specialPieceIcons.drawSingleGlyph(g, specialGlyphs[dialogType], 8, 46, 0);
                    }

                    TextRenderer.drawLineRange(g, messageLines, gap + 16, 42, 20, messageTopLine, messagePageLines);
                }
            }

            // Bobbing arrows (offset messageTicks % 4) mark that earlier or later pages exist.
            if (messageTopLine != 0) {
                ImageBank.menuIcons.drawLine(g, 10, 88, 38 - messageTicks % 4, 33);
            }

            if (messageTopLine != messageMaxTopLine) {
                ImageBank.menuIcons.drawLine(g, 11, 88, 38 + lines + messageTicks % 4, 17);
            }

            // After 7 frames, when closing becomes possible, the backdrop and the blinking prompt
            // label are added.
            if (messageTicks > 7) {
                drawBackdrop(g);
                drawBlinkingLabel(false);
            }

        }
    }

    private static void reloadResources() {
        resetBackdrop();
        ImageBank.resetImages();
        ImageBank.reloadImages();
    }

    /**
     * Step index as a percentage of loaderStepCount, clamped to 0..100; runLoadStep at loaderStep 6
     * with a budget of 12 gives 50.
     */
    private static int getProgressPercent() {
        return (int) Math.min(Math.max(loaderStep * 100 / loaderStepCount, 0L), 100L);
    }

    private static void resetStep() {
        loaderStep = 0;
    }

    private static void nextStep() {
        ++loaderStep;
    }

    /**
     * Startup loader with 12 steps (cases 0 to 11). Each call does one step and advances; the 13th
     * call returns true without advancing, and keeps returning true until resetStep.
     */
    private static boolean runLoadStep() {
        loaderStepCount = 12L;
        switch (loaderStep) {
            case 0:
                new StringBuffer().append("ScreenSize: ").append(screenGraphics.getClipWidth()).append("x")
                        .append(screenGraphics.getClipHeight()).toString();
                logMemory();
                break;
            case 1:
                try {
                    // A missing splash image leaves ImageBank.backgroundImage unchanged and loading simply
                    // continues.
                    ImageBank.backgroundImage = Image.createImage("/splash.png");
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
                ImageBank.loadFont1();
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
                // If slot 0 loads, all seven slots are read (slot 0 again) and the stored puzzlesUnlocked
                // is applied through selectPuzzle. Otherwise all seven slots are written, creating
                // the saved data.
                if (loadSlot(0)) {
                    for (int i = 0; i < 7; ++i) {
                        loadSlot(i);
                    }

                    selectPuzzle(puzzlesUnlocked, false);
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
    public static void setLanguage(int languageIndex) {
        TextRenderer.currentLanguage = languageIndex;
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
        loaderStepCount = 8L;
        switch (loaderStep) {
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
                // worldIndex; other levels pick a random background variant.
                if (campaignMode) {
                    ImageBank.backgroundVariant = TableData.backgroundVariants[worldIndex];
                    ImageBank.loadLevelBackground(TableData.levelBackgroundIds[worldIndex % 4]);
                } else {
                    ImageBank.backgroundVariant = randomRange(0, 4);
                    ImageBank.loadLevelBackground(randomChance(500) ? 393216 : 458752);
                }
                break;
            case 2:
                if (campaignMode) {
                    ImageBank.loadBoardBackground(TableData.boardBackgroundIds[worldIndex % 4]);
                } else if (gameMode == 8) {
                    ImageBank.loadBoardBackground(262144);
                } else if (gameMode == 7) {
                    ImageBank.loadBoardBackground(262145);
                } else {
                    ImageBank.loadBoardBackground(TableData.boardBackgroundIds[(stage >> 2) % 2]);
                }
                break;
            case 3:
                ImageBank.loadPieceSprites();
                ImageBank.loadSpecialPieceIcons();
                break;
            case 4:
                ImageBank.hintCharacter = null;
                requestGc();
                int mapId;
                boolean showIntro;
                // The level's own intro map is loaded only when no dialog is active, and either
                // demo mode is on or this is a campaign round with stage at 0 or 4. Every
                // other case gets the default map id.
                if (activeDialog == -1 && (finalRound || campaignMode && (stage == 0 || stage == 4))) {
                    showIntro = true;
                    mapId = ImageBank.TYPES_TO_RESID[worldIndex];
                } else {
                    showIntro = false;
                    mapId = 655360;
                }

                ImageBank.loadHintCharacter(mapId, showIntro);
                break;
            case 5:
                if (trophyTask != null) {
                    ImageBank.loadTrophySprite(trophyTask[1], 1);
                } else {
                    // Without chapter data the chapter layer is dropped, so a previous level's
                    // layer is not drawn.
                    ImageBank.trophySprite = null;
                }

                ImageBank.loadHudBars();
                break;
            case 6:
                ImageBank.loadMenuSprites();
                ImageBank.loadGaugePickup();
                ImageBank.loadCursor();
                break;
            case 7:
                ImageBank.loadLockMarks();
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

    private static void releaseBackBufferAndHud() {
        ImageBank.screenImage = null;
        ImageBank.releaseIntroBackground();
        ImageBank.releaseTitleFont();
        ImageBank.releaseHudBars();
    }

    private static void unloadLevel() {
        ImageBank.releaseLogo();
        ImageBank.releaseAll();
    }

    /**
     * Leaves a level for the menus in 8 steps: it frees the level images, then reloads the common,
     * interface, enemy, player, menu and title images. The empty case keeps the step count equal
     * to loaderStepCount.
     */
    private static boolean runUnloadStep() {
        loaderStepCount = 8L;
        switch (loaderStep) {
            case 0:
                releaseBackBufferAndHud();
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
                ImageBank.loadCursor();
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
     * nothing, keeping the count at loaderStepCount.
     */
    private static boolean runResetStep() {
        loaderStepCount = 8L;
        switch (loaderStep) {
            case 0:
                releaseBackBufferAndHud();
                break;
            case 1:
                ImageBank.loadMain();
                break;
            case 2:
                ImageBank.loadHintCharacter(655360, false);
                break;
            case 3:
                ImageBank.loadPieceSprites();
                ImageBank.loadMenu();
                ImageBank.loadFont2();
                break;
            case 4:
                if (trophyTask != null) {
                    ImageBank.loadTrophySprite(trophyTask[1], 1);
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
        loaderStepCount = 8L;
        switch (loaderStep) {
            case 0:
                unloadLevel();
                break;
            case 1:
                releaseBackBufferAndHud();
                break;
            case 2:
                ImageBank.loadU();
                ImageBank.loadMapBackground();
                ImageBank.loadMapSprites();
                ImageBank.loadFont2();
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
        if (ImageBank.pieceSprites == null) {
            ImageBank.pieceSprites = loadSprite(589824, 4159);
        }

        if (ImageBank.specialPieceIcons == null) {
            ImageBank.specialPieceIcons = loadSprite(589825, -1);
        }

        if (ImageBank.strikeSprite0 == null) {
            ImageBank.strikeSprite0 = loadSprite(917506, -1);
        }

        if (ImageBank.strikeSprite1 == null) {
            ImageBank.strikeSprite1 = loadSprite(917507, -1);
        }

        if (ImageBank.strikeSprite2 == null) {
            ImageBank.strikeSprite2 = loadSprite(917508, -1);
        }

        if (ImageBank.helpPortrait == null) {
            ImageBank.helpPortrait = loadSprite(458753, -1);
        }

    }

    private static void unloadSprites() {
        TextRenderer.clearStrings(1);
        // When the previous screen is 10, the sprites are kept for reuse; otherwise they are
        // dropped and garbage collection is requested.
        if (previousScreen() != 10) {
            ImageBank.pieceSprites = null;
            ImageBank.specialPieceIcons = null;
            ImageBank.strikeSprite0 = null;
            ImageBank.strikeSprite1 = null;
            ImageBank.strikeSprite2 = null;
            ImageBank.helpPortrait = null;
            requestGc();
        }

    }

    /**
     * Short 4-step loader whose only work is reloading the interface at step 2.
     */
    private static boolean runWaitStep() {
        loaderStepCount = 4L;
        switch (loaderStep) {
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
    private static void initHelp() {
        helpPage = 0;
        helpTopLine = 0;
        helpPageCount = menuKind == 0 ? 16 : 9;
        loadSprites();
    }

    public static void setMenuKind(int kind) {
        menuKind = kind;
        helpPage = 0;
        helpTopLine = 0;
        wrappedLines = null;
    }

    private static void closeHelp() {
        unloadSprites();
    }

    /**
     * Input handler for the paged menu. Paging wraps at both ends: from the last page forward goes
     * to 0, and from 0 back goes to helpPageCount - 1. Every page change clears helpTopLine and
     * wrappedLines. The screen is redrawn each call.
     */
    private static void updateHelp() {
        if (wasPressed(2064)) {
            ++helpPage;
            helpTopLine = 0;
            if (helpPage == helpPageCount) {
                helpPage = 0;
            }

            wrappedLines = null;
        }

        if (wasPressed(520)) {
            --helpPage;
            helpTopLine = 0;
            if (helpPage == -1) {
                helpPage = helpPageCount - 1;
            }

            wrappedLines = null;
        }

        if (wasPressed(8196)) {
            ++helpTopLine;
        }

        if (wasPressed(130)) {
            --helpTopLine;
            if (helpTopLine < 0) {
                helpTopLine = 0;
            }
        }

        drawHelp(screenGraphics);
        // On the exit flag the screen is popped and menuKind set to -1. The kind of the item under
        // cursor may then open menu 16 (kind 17) or menu 3 (kind 10).
        if (wasPressed(524288)) {
            popScreen();
            menuKind = -1;
            if (screenStack[screenTop] == 17) {
                MenuNavigator.tryOpen(16, false);
            }

            if (screenStack[screenTop] == 10) {
                MenuNavigator.tryOpen(3, false);
            }
        }

    }

    /**
     * Draws the title and the page heading at text id 65536 + page + helpPage, where page is 0 or
     * 16 by menu kind. Above the body it draws an optional picture chosen through helpPictureKinds,
     * then the scrolling text body, the "n/total" counter at y 213 and the two paging arrows.
     */
    private static void drawHelp(Graphics g) {
        drawBackground(g);
        drawScreen(g);
        drawScreenTitle(g, menuKind == 0 ? 134 : 135);
        int page = menuKind == 0 ? 0 : 16;
        TextRenderer.setFont(0);
        TextRenderer.setFontStyle(1);
        TextRenderer.drawIndexed(g, 65536 + page + helpPage, 88, 67, 17);
        int contentY = 82;
        int wrapWidth = 168;
        int step = ImageBank.pieceSprites.getGlyphWidth(0);
        // Width of maxColors glyphs side by side; contentHeight (2.5 glyphs) is the text shift used
        // under the tall layouts 11 and 12.
        int maxWidth = maxColors * step;
        int contentHeight = step + step + (step >> 1);
        int pictureKind;
        int i;
        int posX;
        int drawX;
        if ((pictureKind = helpPictureKinds[helpPage + page]) != -1) {
            int halfStep = step >> 1;
            int iconX;
            int x;
            switch (pictureKind) {
                case 0:
                    // Centres a row of maxColors glyphs spaced by 1.5 glyph widths around x 88;
                    // iconX holds the x coordinate here. With step 16 and maxColors 4 the row spans
                    // 64 + 3 * 8 = 88, so it starts at 44.
                    iconX = 88 - (maxWidth + halfStep * (maxColors - 1) >> 1);

                    for (i = 0; i < maxColors; ++i) {
                        x = colorSlots[i];
                        ImageBank.pieceSprites.setPage(x);
                        ImageBank.pieceSprites.drawSingleGlyph(g, 0, iconX, 82, 0);
                        iconX += step + halfStep;
                    }
                    break;
                case 1:
                    iconX = 88 - (maxWidth + halfStep * (maxColors - 1) >> 1);

                    for (i = 0; i < maxColors; ++i) {
                        ImageBank.specialPieceIcons.drawSingleGlyph(g, i, iconX, 82, 0);
                        iconX += step + halfStep;
                    }
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                    // Single-icon kinds map to specialGlyphs 5, 4, 7 or 6, drawn centred at x 88.
                    posX = 5;
                    if (pictureKind == 4) {
                        posX = 4;
                    } else if (pictureKind == 7) {
                        posX = 7;
                    } else if (pictureKind == 6) {
                        posX = 6;
                    }

                    ImageBank.specialPieceIcons.drawSingleGlyph(g, specialGlyphs[posX], 88 - halfStep, 82, 0);
                    break;
                case 3:
                    posX = 88 - (step + step + halfStep >> 1);
                    ImageBank.specialPieceIcons.drawSingleGlyph(g, specialGlyphs[2], posX, 82, 0);
                    ImageBank.specialPieceIcons.drawSingleGlyph(g, specialGlyphs[3], posX + (step + halfStep), 82, 0);
                    break;
                case 5:
                    ImageBank.strikeSprite1.drawSingleGlyph(g, 2, 88 - halfStep, 82, 0);
                    break;
                case 8:
                    ImageBank.strikeSprite2.drawSingleGlyph(g, 2, 88 - halfStep, 82, 0);
                    break;
                case 9:
                    ImageBank.strikeSprite0.drawSingleGlyph(g, 2, 88 - halfStep, 82, 0);
                    break;
                case 10:
                    ImageBank.helpPortrait.drawLine(g, 0, 4, 85, 0);
                    break;
                case 11:
                    iconX = 88 - (step * 6 >> 1);
                    ImageBank.pieceSprites.setPage(0);
                    ImageBank.pieceSprites.drawLine(g, 11, iconX, 82, 0);
                    int vy = iconX + step * 3;
                    ImageBank.pieceSprites.setPage(1);
                    ImageBank.pieceSprites.drawLine(g, 13, vy, 82, 0);
                    break;
                case 12:
                    ImageBank.pieceSprites.setPage(0);
                    iconX = 88 - (step * 6 >> 1);
                    ImageBank.pieceSprites.setPage(0);
                    ImageBank.pieceSprites.drawSingleGlyph(g, 0, iconX, 82, 0);
                    int vz = iconX + step;
                    ImageBank.pieceSprites.drawSingleGlyph(g, 0, vz, 82, 0);
                    ImageBank.pieceSprites.drawSingleGlyph(g, 0, vz, 82 + step, 0);
                    vz += step;
                    ImageBank.pieceSprites.drawLine(g, 11, vz, 82, 0);
                    vz += step + step + step;
                    ImageBank.pieceSprites.drawSingleGlyph(g, 0, vz, 82, 0);
                    ImageBank.pieceSprites.drawSingleGlyph(g, 0, vz, 82 + step, 0);
                    ImageBank.pieceSprites.drawSingleGlyph(g, 0, vz + step, 82 + step, 0);
                    break;
                case 13:
                    step = ImageBank.pieceSprites.getGlyphWidth(0);
                    halfStep = step >> 1;
                    iconX = 88 - (step * 5 + (halfStep << 2) >> 1);

                    // Draws maxColors - 1 icons from glyph 5 upward, using glyph 0 in place of
                    // glyph 5 for the first.
                    for (i = 5; i < maxColors + 4; ++i) {
                        x = i == 5 ? 0 : i;
                        ImageBank.specialPieceIcons.drawSingleGlyph(g, x, iconX, 82, 0);
                        iconX += step + halfStep;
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
        if (helpPage + page == 0) {
            posX = 20;
            drawX = 4;
        } else if (helpPictureKinds[helpPage + page] == 11) {
            contentY = 82 + contentHeight;
        } else if (helpPictureKinds[helpPage + page] == 12) {
            contentY = 82 + contentHeight;
        } else if (helpPictureKinds[helpPage + page] == 10) {
            posX = 20;
            wrapWidth -= 44;
            drawX = 48;
            contentY = 82;
        }

        // The text area runs from contentY down to y 200, so its height shrinks as pictures push
        // the text lower.
        drawScrollableList(g, page, wrapWidth, contentY, posX, drawX, 200 - contentY);
        TextRenderer.setFont(0);
        // The page counter is 1-based, e.g. "3/16", centred on x 88 (anchor 3 is HCENTER|VCENTER).
        TextRenderer.drawText(g, helpPage + 1 + "/" + helpPageCount, 88, 213, 3);
        ImageBank.menuIcons.drawLine(g, 4, 58, 213, 0);
        ImageBank.menuIcons.drawLine(g, 5, 118, 213, 0);
        ScreenPainter.drawBarIcons(g, -1, -1, -1, 4);
    }


/*
 * Global game state lives in public static fields, alongside the per-frame logic for several
 * screens: a scrollable wrapped-text panel, an intro screen that can animate a newly granted
 * trophy, a 44-entry trophy carousel, and round setup. initWorldComplete arms the intro. updateWorldComplete
 * then advances worldCompleteTimer and trophyGlideStep each frame and redraws until it switches to screen 13.
 * initTrophyScreen and closeTrophyScreen bracket the carousel, whose updateTrophyScreen plays a six-frame
 * slide started by moveSelectionNext or moveSelectionPrev. setupSession resets counters, calls
 * setupLevelParams to derive stage parameters, then applies mode-specific rules. Because
 * everything is shared static state, call order matters: for example, colorChances must be
 * allocated before setupLevelParams writes into it.
 */
    public static int spanLimit;
    public static byte language;
    public static boolean soundOn = true;
    public static boolean dropEnabled = true;
    public static final int[] LAYOUT = {};
    /**
     * Upper bound for colorCount in setupLevelParams and the length of clearedByColor, which is
     * reallocated each new round.
     */
    public static final int maxColors = 6;
    public static int screenId;
    public static int nextScreen;
    public static int[] keyBuffer;
    public static byte[] saveData;
    public static int pressedKey;
    public static int releasedKey;
    public static boolean keysLocked;
    /**
     * Level table filled by loadLevelData; every access goes through that call.
     */
    public static byte[][] levelData;
    public static final byte[] KEY_MAP = {};
    public static int[][] trophies;
    public static boolean[] unlocked;
    public static int menuTop;
    public static int scrollTimer;
    /**
     * Cache of the wrapped panel text; null forces drawScrollableList to re-wrap on its next call.
     */
    public static String[] wrappedLines;
    /**
     * Frame counter for the intro screen; initWorldComplete sets it to -7 so nothing is drawn for seven
     * frames, and at 14 the screen starts waiting for input.
     */
    public static int worldCompleteTimer;
    /**
     * 0 means waiting to begin, 1 to 15 are steps of the trophy's glide to its resting place, and
     * above 15 the glide is finished.
     */
    public static int trophyGlideStep;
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
     * updateTrophyScreen.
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
     * Bit set written by unlockMode; as a short, bits above 15 are dropped by the implicit narrowing
     * in the compound assignment.
     */
    public static short unlockedModes;
    public static boolean campaignMode;
    public static int lastUnlockedMode;
    public static boolean rowsRising;
    public static boolean showPreview;
    public static boolean timedMode;
    public static boolean clearGoal;
    public static int comboCount;
    public static boolean scoringEnabled;
    public static int blockerCount;
    public static boolean easierRetry;
    public static boolean retryPending;
    public static boolean survivalRules;
    public static int[] colorChances;
    /**
     * Kept within 0 and puzzlesUnlocked - 1 by selectPuzzle; mode 3 loads its layout from it.
     */
    public static int puzzleIndex;
    public static int scoreBonus;
    /**
     * Count of reachable puzzles, at least 1 after resetFlags; selectPuzzle raises it and saves slot
     * 6.
     */
    public static int puzzlesUnlocked;
    public static int dropSpeed;
    public static int targetCount;
    public static int scoreGoal;
    public static boolean gaugeEnabled;
    public static int itemType;
    public static int itemTotal;
    public static boolean showTimer;
    public static int barEndFrame;
    public static int stage;
    /**
     * True only on the campaign's final level (currentLevel() 63), set by setupSession.
     */
    public static boolean lastStage;
    public static int layoutKind;
    /**
     * -1 after each new round; loadLevelTiles runs only if setupLevelParams leaves it at 0 or more
     * in campaign mode.
     */
    public static int layoutIndex;
    public static int clearedBlocks;
    public static int chainsOf8To15;
    public static int chainsOf16To29;
    public static int chainsOf30Plus;
    public static int retryCount;
    public static boolean freePlay;
    /**
     * Cycling index into TableData.campaignTracks, advanced with modulo by playLevelMusic.
     */
    public static int campaignTrackIndex;
    /**
     * Cycling index into TableData.campaignPuzzleTracks, advanced with modulo by playLevelMusic.
     */
    public static int campaignPuzzleTrackIndex;
    public static BitmapFont trophyIcon;

    /**
     * Draws text id 65562 + baseId + helpPage, wrapped to wrapWidth, either as a plain paragraph
     * or, when it is too tall, as a window of rows with markers above and below. It fits height /
     * (lineHeight + spacing) rows and reserves two of them for the markers. For example, height
     * 120 with line height 12 and spacing 3 gives 8 rows, so 6 text rows. With 10 wrapped lines,
     * helpTopLine is clamped to 10 - 6 = 4.
     */
    private static void drawScrollableList(Graphics graphics, int baseId, int wrapWidth, int top, int style, int textX, int height) {
        TextRenderer.setFont(0);
        // Wrapping happens once per text; callers reset wrappedLines to null when the text
        // changes.
        if (wrappedLines == null) {
            wrappedLines = TextRenderer.wrap(TextRenderer.getString(65562 + baseId + helpPage), wrapWidth);
        }

        int visibleRows = height / (TextRenderer.lineHeight() + TextRenderer.lineSpacing());
        // The largest helpTopLine that still fills every text row; callers move helpTopLine, and this
        // clamp keeps it from running past the end.
        int lastVisibleIndex = wrappedLines.length - (visibleRows - 2);
        helpTopLine = Math.min(helpTopLine, lastVisibleIndex);

        if (wrappedLines.length > visibleRows) {
            // The marker sits half a line below top; the text starts half a row lower still, since
            // the shift applies to the whole sum.
            int upY = top + (TextRenderer.lineHeight() >> 1);
            // Element 10 appears only when rows above are hidden.
            if (helpTopLine > 0 && helpTopLine <= lastVisibleIndex) {
                ImageBank.menuIcons.drawLine(graphics, 10, 88, upY, 0);
            }

            int y = upY + (TextRenderer.lineSpacing() + TextRenderer.lineHeight() >> 1);
            // Stops early if fewer lines remain than rows, so the last page is never indexed past
            // the array.
            for (int row = 0; row < visibleRows - 2 && helpTopLine + row < wrappedLines.length; row++) {
                TextRenderer.drawText(graphics, wrappedLines[helpTopLine + row], textX, y, style);
                y += TextRenderer.lineHeight() + TextRenderer.lineSpacing();
            }

            int downY = y + (TextRenderer.lineSpacing() + TextRenderer.lineHeight() >> 1);
            // Element 11 appears only while more lines lie below the window.
            if (helpTopLine >= 0 && helpTopLine < lastVisibleIndex) {
                ImageBank.menuIcons.drawLine(graphics, 11, 88, downY, 0);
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
    private static void initWorldComplete() {
        releaseResources();
        ImageBank.loadIntroBackground();
        ImageBank.loadMenu();
        worldCompleteTimer = -7;
        trophyGlideStep = 0;
        newTrophy = null;
        if (isStatReady(worldIndex)) {
            newTrophy = findSpecialTrophy(worldIndex);
            ImageBank.loadTrophySprite(newTrophy[1], 1);
            startTask(newTrophy);
            saveSlot(4);
        }
    }

    /**
     * Runs once per frame. While worldCompleteTimer is negative, only the timer advances. At 0, trophyGlideStep
     * becomes 1 and the trophy animation starts, or it jumps to 15 when there is no trophy. Each
     * later frame without an active animation moves the icon one step of a straight line from (68,
     * 92) to (20, 165). The integer math truncates, so step 1 gives x 68 - 3 = 65 and y 92 + 4 =
     * 96. After step 15 the timer resumes counting up to 14.
     */
    private static void updateWorldComplete() {
        if (worldCompleteTimer >= 0 && trophyGlideStep == 0) {
            if (newTrophy != null) {
                Confetti.startAnimation(newTrophy[1], 0, 4);
                trophyGlideStep = trophyGlideStep + 1;
            } else {
                trophyGlideStep = 15;
            }
        }
        if (worldCompleteTimer >= 0 && trophyGlideStep <= 15) {
            if (!Confetti.isActive()) {
                trophyX = 68 + trophyGlideStep * -48 / 15;
                trophyY = 92 + trophyGlideStep * 73 / 15;
                trophyGlideStep++;
            } else {
                trophyX = 68;
                trophyY = 92;
            }
        } else {
            worldCompleteTimer++;
        }
        // Input is ignored until the timer has run 14 frames past the glide, so the screen cannot
        // be skipped at once.
        if (worldCompleteTimer >= 14 && wasPressed(132096)) {
            setScreen(13);
            // References are dropped before returning; skipping drawWorldComplete on this frame matters
            // because it would dereference the now-null background.
            ImageBank.introBackground = null;
            newTrophy = null;
            ImageBank.trophySprite = null;
            return;
        }
        drawWorldComplete(screenGraphics);
    }

    /**
     * Draws the intro frame from the state updateWorldComplete leaves. The headline is string 131096 +
     * world with %1 replaced by playerName, wrapped to 168 pixels. A score line is drawn below it.
     * The trophy shows either as the running animation or as the icon at its glide position. Once
     * the glide ends, string 136 goes beside the icon in the space left of x 176. With the final x
     * of 20, that text starts at 50 and is 118 pixels wide.
     */
    private static void drawWorldComplete(Graphics graphics) {
        fillBackground(graphics, 0);
        ImageBank.introBackground.drawLine(graphics, 0, 88, 110, 0);
        // During the seven-frame delay only the background is painted.
        if (worldCompleteTimer >= 0) {
            TextRenderer.setFontStyle(1);
            TextRenderer.setFont(0);
            TextRenderer.drawTextWrapped(graphics, TextRenderer.replaceFirst(TextRenderer.getString(131096 + worldIndex), "%1", playerName), 88, 55, 168, 17);
            TextRenderer.drawText(graphics, new StringBuffer().append(TextRenderer.getString(37)).append(": ").append(roundScore).toString(), 5, 148, 20);
            if (newTrophy != null) {
                if (Confetti.isActive()) {
                    Confetti.render(graphics);
                } else {
                    ImageBank.trophySprite.drawLine(graphics, 0, trophyX, trophyY + 7, 0);
                    if (trophyGlideStep > 15) {
                        TextRenderer.drawTextWrapped(graphics, TextRenderer.replaceFirst(TextRenderer.getString(136), "%1", playerName), trophyX + 30, trophyY, 176 - trophyX - 38, 20);
                    }
                }
            }
            if (worldCompleteTimer >= 14) {
                drawBlinkingLabel(false);
            }
        }
    }

    /**
     * Loads text pack 4, which closeTrophyScreen unloads, and starts the carousel centred at x 88 on the
     * current trophyIndex.
     */
    private static void initTrophyScreen() {
        TextRenderer.loadStrings(270336001, 4);
        slideFrames = 0;
        slideDirection = 0;
        slideX = 88;
        loadSelectedTrophy();
    }

    /**
     * Pairs with initTrophyScreen; the icon reference is dropped so the loaded image can be freed.
     */
    private static void closeTrophyScreen() {
        ImageBank.trophySprite = null;
        TextRenderer.clearStrings(4);
    }

    /**
     * Each frame either plays a slide or polls for input; input is ignored mid-slide. Going
     * forward (direction -1), frames 6→5→4 move the old icon from 88 to 44 to 0. At 3 it jumps to
     * 176 and is hidden. The next frame loads the new entry, and 2→1→0 bring it in at 147, 118 and
     * 89. Going back mirrors this, entering from 0. The exit check runs after drawing and is
     * honoured even mid-slide.
     */
    private static void updateTrophyScreen() {
        int base;
        int step;
        int offset;
        if (slideFrames != 0) {
            // The next entry is loaded halfway through the slide
            if (slideFrames == 3) {
                loadSelectedTrophy();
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
            if (wasPressed(2064)) {
                moveSelectionNext();
            } else if (wasPressed(520)) {
                moveSelectionPrev();
            }
        }
        drawTrophyScreen(screenGraphics);
        if (wasPressed(524288)) {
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
     * loadSelectedTrophy clears it. The icon page is 0 when isTaskStarted held for the entry and 1
     * otherwise. The icon is skipped on the frame it sits at the edge before the new one loads.
     */
    private static void drawTrophyScreen(Graphics graphics) {
        drawBackground(graphics);
        drawScreen(graphics);
        drawScreenTitle(graphics, 54);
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
        ImageBank.menuIcons.drawLine(graphics, 4, 58, 213, 0);
        ImageBank.menuIcons.drawLine(graphics, 5, 118, 213, 0);
        ImageBank.trophySprite.setPage(trophyEarned ? 0 : 1);
        if (slideFrames != 3) {
            ImageBank.trophySprite.drawLine(graphics, 0, slideX, 110, 0);
        }
        ScreenPainter.drawBarIcons(graphics, -1, 1, -1, -1);
    }

    /**
     * Loads everything for trophies[trophyIndex]: element 1 picks the icon, and element 0 picks
     * title string 131080 + info[0], or string 138 when it is -1. It clears the wrapped
     * description so the next draw re-wraps it. The counter is 1-based, so index 0 reads "1/44".
     */
    private static void loadSelectedTrophy() {
        int[] info;
        ImageBank.loadTrophySprite((info = trophyTable[trophyIndex])[1], -1);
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
        campaignScore = 0;
    }

    /**
     * currentLevel later combines these as world * 8 + stage.
     */
    public static void setLevel(int level, int stageIndex) {
        worldIndex = level;
        stage = stageIndex;
    }

    /**
     * Leaves unlockedModes with bits 0, 2 and 3 set (value 13) and lastUnlockedMode at 2, the last bit set.
     * bestTimes and bestScores must already hold at least three entries.
     */
    public static void resetFlags() {
        hardUnlocked = false;
        unlockedModes = 0;
        puzzlesUnlocked = 1;
        unlockMode(0);
        unlockMode(3);
        unlockMode(2);
        for (int i = 0; i < 3; i++) {
            bestTimes[i] = 0;
            bestScores[i] = 0;
        }
    }

    /**
     * Sets one bit and records it in lastUnlockedMode; setting a bit already set still updates lastUnlockedMode.
     */
    private static void unlockMode(int flag) {
        unlockedModes |= 1 << flag;
        lastUnlockedMode = flag;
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
            finalRound = (stage == 7) && campaignMode;
            trophyTask = null;
            lastStage = currentLevel() == 63 && campaignMode;
            layoutIndex = -1;
            layoutKind = 0;
            if (resetAll) {
                retryCount = 0;
                easierRetry = false;
                retryPending = false;
            }
            roundScore = 0;
            movesMade = 0;
            clearedBlocks = 0;
            chainsOf8To15 = 0;
            chainsOf16To29 = 0;
            chainsOf30Plus = 0;
            longestChain = 0;
            playTicks = 0;
            playTime = 0;
            clearedByColor = new int[maxColors];
            streak = 0;
            lastUnlockedMode = -1;
            MenuNavigator.choiceSlot = -1;
        }
        if (newRound) {
            // Allocated before setupLevelParams, which writes entries 1 to 4; reversing the order
            // would lose those chances.
            colorChances = new int[8];
            placeInterval = 0;
            bombBehindCentreLimit = 0;
            bombsLeft = 0;
            delayTicks = 0;
            blockerPeriod = 0;
            oppositeBlockerPeriod = 0;
            blockerCount = 0;
            roundTimeLimit = 0;
            targetCount = -1;
            targetType = -1;
            scoreGoal = -1;
            neighborColorChance = 0;
            framesSinceChange = 0;
            slowDropTicks = 0;
            firstFeedProgress = 0;
            secondFeedProgress = 0;
            feedScale = 0;
            currentSide = 1;
            dropPause = 0;
            alert = false;
            changed = false;
            roundResult = 0;
            transitionTick = 0;
            hintIdleTicks = 0;
            hintCooldown = 0;
            bannerTimer = 0;
            freePlay = false;
            showTimer = true;
            barEndFrame = 0;
            barTargetValue = 0;
            barMaxValue = 0;
            barShownValue = 0;
            scoreLabel = null;
            pulseDelta = 0;
            pulseWrapTicks = 0;
            highlight = false;
            pulsePos = 0;
            hintTextId = -1;
            hudTopValue = null;
            hudBottomLabel = -1;
            hudBottomValue = null;
            gaugeEnabled = true;
            barTarget = 0;
            bonusShown = false;
            itemType = 0;
            itemTotal = 0;
            nextChallenge = 0;
            challengeCount = 0;
            edgeSpawnPending = false;
            resetChallenge();
            musicPending = true;
            roundEndFrame = 0;
            spanLimit = 3;
            hintDelay = 50;
        }
        alertTimer = 100;
        scoreBonus = 0;
        timedMode = false;
        dualFeed = false;
        clearGoal = false;
        comboCount = 0;
        survivalRules = false;
        animFrame = 0;
        animFrames = 30;
        fadeCounter = 0;
        placeCooldown = 0;
        bombCooldown = 0;
        boxVisible = false;
        scoringEnabled = true;
        actionPoints = 0;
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
                clearStat(worldIndex);
            }
            // Snapshots the targets setupLevelParams produced.
            blockerCountdown = blockerPeriod;
            oppositeBlockerCountdown = oppositeBlockerPeriod;
        } else {
            PipeBoard.reset(true, false);
        }
        canAdvance = true;
        hitDone = false;
        showPreview = true;
        minChainLength = 3;
        rowsRising = false;
        // On an easier retry the color count drops by one, never below 3, and parameters are
        // recomputed with retryPending set. In campaign mode that second pass applies its own
        // reduction and clears retryPending; it queues the stage's challenge records again, so the
        // queue is emptied first.
        if (newRound && easierRetry) {
            colorCount = Math.max(colorCount - 1, 3);
            retryPending = true;
            challengeCount = 0;
            setupLevelParams();
        }
        switch (gameMode) {
            case 0:
                PipeBoard.direction = 2;
                if (newRound && !campaignMode) {
                    loadLevelData(0, currentLevel() % 16);
                }
                if ((stage == 7) && !campaignMode) {
                    trophyTask = findTrophyByType(3);
                    break;
                }
                break;
            case 1:
                rowsRising = true;
                if (newRound) {
                    PipeBoard.fillEdge(currentSide, 4);
                }
                if ((stage == 7) && !campaignMode) {
                    trophyTask = findTrophyByType(5);
                    break;
                }
                break;
            case 2:
                dualFeed = true;
                PipeBoard.direction = 2;
                if (newRound && !campaignMode) {
                    loadCampaignLevel(currentLevel() % 9);
                }
                if ((stage == 7) && !campaignMode) {
                    trophyTask = findTrophyByType(4);
                    break;
                }
                break;
            case 3:
                dualFeed = true;
                hintDelay = 0;
                gaugeEnabled = false;
                showTimer = false;
                canAdvance = false;
                showPreview = false;
                PipeBoard.direction = 2;
                if (newRound) {
                    loadLevelLayout(puzzleIndex);
                }
                spanLimit = 2;
                if ((puzzleIndex == 9) && !campaignMode) {
                    trophyTask = findTrophyByType(6);
                    break;
                }
                break;
            case 4:
                gaugeEnabled = false;
                canAdvance = false;
                // roundTimeLimit is -1 for the first group of mode 4 stages, so no timer shows there; on
                // a restart it keeps its current value.
                if (roundTimeLimit <= 0) {
                    showTimer = false;
                }
                showPreview = false;
                timedMode = true;
                dualFeed = false;
                clearGoal = true;
                PipeBoard.snapToGrid = true;
                PipeBoard.rowsShifting = true;
                PipeBoard.columnsShifting = true;
                cycleCells();
                PipeBoard.setPreferredDirections(2);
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
                        setKind(c, 7);
                        blockerCount--;
                    }
                }
                break;
            case 5:
                gaugeEnabled = false;
                hitDone = true;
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
        if (campaignMode && layoutIndex >= 0) {
            loadLevelTiles(layoutKind, layoutIndex, gameMode == 2);
        }
        if (newRound) {
            // A tutorial overrides the loaded level with data 0, 0, stops spawning and hides the
            // cursor.
            if (activeDialog != -1) {
                loadLevelData(0, 0);
                fadeCounter = 0;
                canAdvance = false;
                BoardController.cursorFollowsPieces = false;
            }
            // Campaign score goals apply to every mode except 3, 4, 7 and 8, and not to the final
            // stage. The goal is 2000 + 500 per world, moved by 500 for difficulty 0 or 2. World 3
            // on difficulty 2 gives 2000 + 1500 + 500 = 4000, and roundTimeLimit is zeroed.
            if (campaignMode && !finalRound && (gameMode != 3) && (gameMode != 7) && (gameMode != 8)) {
                if (gameMode != 4) {
                    scoreGoal = 2000 + worldIndex * 500;
                    roundTimeLimit = 0;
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
            PipeBoard.setPreferredDirections(PipeBoard.opposite[currentSide]);
            return;
        }
    }

    /**
     * Eight stages per world, so world 2 stage 5 is level 21; used for music choice, stage data
     * and the last-level check.
     */
    private static int currentLevel() {
        return (worldIndex << 3) + stage;
    }

    /**
     * Fills stage parameters in the shared fields. A tutorial forces fixed settings and gameMode
     * 0. Campaign rounds delegate to runLevelScript. Otherwise values come from stage, difficulty
     * and gameMode. For example, mode 0, difficulty 1, stage 21 gives stageInGroup 5, colorCount 5 (if
     * maxColors allows), dropSpeed 3, placeInterval 5 and oppositeBlockerPeriod 10. It also gives neighborColorChance
     * 30, bombBehindCentreLimit 2, bombsLeft 1 and scoreGoal 4100.
     */
    private static void setupLevelParams() {
        int stageInGroup;
        int group;
        int earlyPlaceInterval;
        int latePlaceInterval;
        int rowLimit;
        int rowLimitAlt;
        int spawnBase;
        int bonusBase;
        int timeLimit;
        if (activeDialog != -1) {
            gaugeEnabled = false;
            showPreview = false;
            dropSpeed = 8;
            colorCount = 3;
            bannerTimer = 21;
            gameMode = 0;
            return;
        }
        if (!campaignMode) {
            // Stage parameters are derived from the stage number and the difficulty
            stageInGroup = stage % 8;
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
                            earlyPlaceInterval = 8;
                            latePlaceInterval = 3;
                            rowLimit = 15;
                            rowLimitAlt = 10;
                            spawnBase = 30;
                            bonusBase = 1500;
                            break;
                        case 1:
                            earlyPlaceInterval = 10;
                            latePlaceInterval = 5;
                            rowLimit = 10;
                            rowLimitAlt = 5;
                            spawnBase = 20;
                            bonusBase = 2000;
                            break;
                        default:
                            earlyPlaceInterval = 15;
                            latePlaceInterval = 10;
                            rowLimit = 8;
                            rowLimitAlt = 3;
                            spawnBase = 10;
                            bonusBase = 2500;
                            break;
                    }
                    if (gameMode == 6) {
                        spawnBase -= 10;
                    }
                    if (boost != 0) {
                        spawnBase += 10;
                    }
                    colorCount = Math.min(3 + (stage >> 3), maxColors);
                    dropSpeed = 5 - (stageInGroup >> 1);
                    if (boost != 0) {
                        dropSpeed++;
                    }
                    dropSpeed = Math.max(dropSpeed, 1);
                    // The first four stages of each group of eight use the longer place interval;
                    // only the last four also get an opposite-edge blocker period.
                    placeInterval = ((stage % 8) < 4) ? earlyPlaceInterval : latePlaceInterval;
                    if ((stage % 8) >= 4) {
                        oppositeBlockerPeriod = ((stage % 4) < 2) ? rowLimit : rowLimitAlt;
                    }
                    // Garbage starts at stage 16, and its interval grows by 10 every four stages
                    // from there.
                    if (stage >= 16) {
                        neighborColorChance = (((stage - 16) >> 2) * 10) + spawnBase;
                    }
                    if (((gameMode == 0) || (gameMode == 1) || (gameMode == 7) || (gameMode == 8)) && (stage >= 16)) {
                        bombBehindCentreLimit = 3 - difficulty;
                        bombsLeft = ((stage % 8) < 4) ? 2 : 1;
                    }
                    scoreGoal = bonusBase + (stage * 100);
                    // Chance 1 is switched on only from four colors upward; chances 2 to 4 are
                    // always set.
                    colorChances[1] = (colorCount >= 4) ? 100 : 0;
                    colorChances[4] = colorChances[3] = colorChances[2] = 100;
                    return;
                case 3:
                default:
                    colorCount = Math.min(maxColors, 3 + (stage >> 2));
                    // Puzzle stages add a color every four stages, and drop speed cycles 6, 5, 4,
                    // 3 within each four, never below 1.
                    dropSpeed = Math.max(1, 6 - (stage % 4));
                    return;
                case 4:
                    // Each group of eight stages adds a color and shortens the limit: none, then
                    // 840, 630, then 420 for all later groups.
                    colorCount = Math.min(maxColors, 3 + group);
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
                    roundTimeLimit = timeLimit;
                    targetType = -1;
                    blockerCount = 0;
                    if (stage < 32) {
                        // Below stage 32 the target grows by 4 per stage within each four. From
                        // stageInGroup 4 a target color and 3 blockers are added, and from stageInGroup 6
                        // there are 8. On difficulty 2, stage 14 gives 6 + 8 + 4 = 18 targets and
                        // 8 + 7 = 15 blockers.
                        targetCount = 6 + ((stage % 4) << 2) + (2 * difficulty);
                        if (stageInGroup >= 4) {
                            blockerCount = 3;
                            targetType = randomRange(0, colorCount);
                        }
                        if (stageInGroup >= 6) {
                            blockerCount = 8;
                        }
                    } else {
                        targetCount = 22 + ((stage - 32) << 2) + (2 * difficulty);
                        targetType = randomRange(0, colorCount);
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
                    roundTimeLimit = 1260;
                    colorChances[4] = colorChances[3] = colorChances[2] = colorChances[1] = 100;
                    return;
                case 8:
                    colorCount = 3;
                    dropSpeed = 6;
                    colorChances[4] = colorChances[3] = colorChances[2] = colorChances[1] = 100;
                    return;
            }
        } else {
            runLevelScript(worldIndex, stage);
            // The retry reduction is applied after the script so it overrides the script's count.
            // A mode 4 target color is redrawn from the reduced count.
            if (retryPending) {
                colorCount = Math.max(colorCount - 1, 3);
                if (gameMode == 4) {
                    targetType = randomRange(0, colorCount);
                }
                retryPending = false;
            }
        }
    }

    /**
     * Picks and starts a looping track. The final stage always uses track 12. Campaign rounds
     * rotate through one of two tables, with an index that persists between calls. Other rounds
     * use modeTracks: modes 7 and 8 use their own mode number as index, while other modes take
     * currentLevel() modulo the table length minus 2. That keeps the level-based pick out of the
     * last two entries.
     */
    public static void playLevelMusic() {
        int soundId;
        if (finalRound) {
            soundId = 12;
        } else {
            if (campaignMode) {
                if ((gameMode != 3) && (gameMode != 5) && (gameMode != 4)) {
                    MusicPlayer.playTrack(TableData.campaignTracks[campaignTrackIndex], true);
                    campaignTrackIndex = (campaignTrackIndex + 1) % TableData.campaignTracks.length;
                    return;
                } else {
                    MusicPlayer.playTrack(TableData.campaignPuzzleTracks[campaignPuzzleTrackIndex], true);
                    campaignPuzzleTrackIndex = (campaignPuzzleTrackIndex + 1) % TableData.campaignPuzzleTracks.length;
                    return;
                }
            }
            int index;
            if ((gameMode == 7) || (gameMode == 8)) {
                index = gameMode;
            } else {
                index = currentLevel() % (TableData.modeTracks.length - 2);
            }
            soundId = TableData.modeTracks[index];
        }
        MusicPlayer.playTrack(soundId, true);
    }

    /**
     * Selects a puzzle, clamped to 0..32. With grow, a choice beyond the unlocked range extends
     * puzzlesUnlocked and saves slot 6. Without grow, it is clamped to the highest unlocked one.
     * For example, with 5 unlocked, column 9 gives index 4, or with grow it unlocks 10 and selects
     * 9.
     */
    public static void selectPuzzle(int puzzle, boolean grow) {
        int clamped = Math.max(0, Math.min(32, puzzle));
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

/*
 * Runs the per-frame game logic, with all state held in public static fields that PipeBoard, BoardController and
 * ParticleSystem also read or change. updateGame is the main step. Once the startup counter
 * bannerTimer has reached 21 and no transition is running (roundResult == 0), it adds to the elapsed
 * time and calls updateDrop and then checkRoundEnd. It then applies tuning for the current
 * gameMode, ticks timers and a queue of timed events, and finally rebuilds the HUD strings.
 * While roundResult is nonzero, updateRoundEnd runs a transition sequence through updateWinSequence or
 * updateLossSequence instead. advanceRound moves play to the next round or level once a round is over.
 */
	public static int menuIndex;
	public static int nextState;
	public static int[] levelProgress;
	public static int scrollLimit;
	public static int selectedIndex;
	public static int highlightIndex;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static byte[] levelFlags;
	/**
	 * Index of the next queued event to replay from the
	 * challengeGroupCounts/challengeMinSizes/challengeGroupColors/challengeClearColors/challengeDelays/challengeTimeLimits arrays; replay goes on while it is
	 * below challengeCount.
	 */
	public static byte nextChallenge;
	/**
	 * Event countdown: it counts down to 1, then a hint is pushed, and then it drops to 0 once
	 * queuedTextCount() returns 0.
	 */
	public static int challengeDelay;
	public static int queued;
	public static boolean edgeSpawnPending;
	public static int countdownValue;
	public static int cameraTarget;
	public static int resetCount;
	/**
	 * -1 means no dialog; advanceRound, updateGame and updateRoundEnd each take another path when it is
	 * set.
	 */
	public static int activeDialog;
	public static boolean introAlt;
	public static boolean dualFeed;
	public static boolean scanAndClear;
	public static boolean scanCheckOnly;
	public static int moveCheckDelay;
	public static int actionPoints;
	public static int animFrame;
	public static int animFrames;
	public static int bombsLeft;
	public static int moveLimit;
	public static int roundEndDelay;
	public static int stageId;
	public static boolean canAdvance;
	public static boolean hitDone;
	public static int currentSide;
	public static boolean alert;
	public static int framesSinceChange;
	public static boolean changed;
	/**
	 * Nonzero while an overflow fade is running in updateDrop; each row clear lowers it by one.
	 */
	public static int fadeCounter;
	/**
	 * Progress for the primary pipe. updateDrop raises it by one each frame, or once per ten
	 * frames when slowed, and clears a row when it reaches PipeBoard.edgeLoad; a clear resets it to
	 * 0.
	 */
	public static int firstFeedProgress;
	/**
	 * Progress for the second pipe while dualFeed, kept the same way as firstFeedProgress.
	 */
	public static int secondFeedProgress;
	/**
	 * Per-frame scale that updateDrop recomputes from dropSpeed and the pipe size before it is
	 * passed to PipeBoard.edgeLoad.
	 */
	public static int feedScale;
	public static int slowDropTicks;
	/**
	 * 0 means normal play; any other value routes updateGame to updateRoundEnd, where 1 runs the
	 * intro and other values run the wait screen.
	 */
	public static int roundResult;
	/**
	 * Step of the transition sequence in updateRoundEnd: steps 0 to 42 are animated, and later steps
	 * wait for input.
	 */
	public static int transitionTick;
	public static int hintIdleTicks;
	public static int hintCooldown;
	public static int hintDelay;
	/**
	 * Tick limit of a timed round, compared with playTicks; 0 turns the time-up check off.
	 */
	public static int roundTimeLimit;
	/**
	 * Moves made in a mode 3 round, shown against moveLimit; finishRound then keeps the campaignScore
	 * from before the round in it.
	 */
	public static int movesMade;
	public static int cooldown;
	public static boolean bonusShown;
	public static int worldIndex;
	public static int furthestStage;
	public static boolean finalRound;
	public static int[] trophyTask;
	/**
	 * Counts only frames of active play (roundResult == 0 and bannerTimer >= 21), so startup and
	 * transitions never use up the time limit.
	 */
	public static int playTicks;
	public static int playTime;
	/**
	 * Line of ImageBank.titleFont drawn as the label of the HUD's top value (hudTopValue): 8 in modes 7
	 * and 8, 1 otherwise.
	 */
	public static int hudTopLabel;
	public static String hudTopValue;
	public static int hudBottomLabel;
	public static String hudBottomValue;
	public static byte[] introData;
	public static byte[] infoBarData;
	public static byte[] barLabelData;
	public static int roundEndFrame;
	public static boolean musicPending;
	public static int lastCellSize;
	
	/**
	 * Three paths follow. A set dialog resets play to level 0. After an ended round, play advances
	 * through the rounds of a level and reaches the next level after eight. Otherwise mode 3 moves
	 * to the next block and the other modes start a pattern on round 8.
	 */
	private static void advanceRound() {
		if (activeDialog != -1) {
			activeDialog = -1;
			resetCursor(true);
			selectLevel(0);
			setLevel(0, 0);
			saveSlot(3);
			setScreen(25);
			return;
		}
		saveSlot(4);
		saveSlot(6);
		stage++;
		if (campaignMode) {
			saveSlot(5);
			if (gameMode != 3 && gameMode != 5 && gameMode != 4) {
				// The index wraps around its track list, so with 4 tracks a cursor of 3 becomes 0.
				// Modes 3, 4 and 5 use the other list.
				campaignTrackIndex = (campaignTrackIndex + 1) % TableData.campaignTracks.length;
			} else {
				campaignPuzzleTrackIndex = (campaignPuzzleTrackIndex + 1) % TableData.campaignPuzzleTracks.length;
			}
			// stage counts the rounds played in this level; from the eighth round on, play
			// moves to the next level.
			if (stage >= 8) {
				resetCursor(true);
				setLevel(worldIndex + 1, 0);
				if (countUnearnedSpecialTrophies() == 0) {
					unlockMode(7);
				}
				if (worldIndex >= 8) {
					unlockMode(8);
					introAlt = true;
					furthestLevel = 8;
					furthestStage = 0;
					saveSlot(3);
					setScreen(28);
				} else {
					// Only a level above the best one reached passes true to startMapWalk, and the
					// step record then starts again at 0.
					if (worldIndex > furthestLevel) {
						startMapWalk(worldIndex - 1, worldIndex, true);
						furthestLevel = worldIndex;
						furthestStage = 0;
					} else {
						startMapWalk(worldIndex - 1, worldIndex, false);
					}
					saveSlot(3);
					setScreen(25);
				}
			} else {
				// Keeps the best round reached inside the best level; reaching a higher level
				// resets that record to the current round.
				if (worldIndex == furthestLevel && stage > furthestStage) {
					furthestStage = stage;
				} else if (worldIndex > furthestLevel) {
					furthestLevel = worldIndex;
					furthestStage = stage;
				}
				saveSlot(3);
				setScreen(8);
			}
		} else if (gameMode == 3) {
			int nextPuzzle;
			// A puzzleIndex of 31 gives 32, which ends the run and leaves through screen 23; any
			// lower value moves to the next column.
			if ((nextPuzzle = puzzleIndex + 1) == 32) {
				freshMainMenu = true;
				setScreen(23);
			} else {
				selectPuzzle(nextPuzzle, true);
				if (stageId == 11) {
					// The pattern is built only once and reused afterward; the timer starts only
					// when the pattern is not empty.
					if (trophyTask == null && !campaignMode) {
						trophyTask = findTrophyByType(6);
					}
					if (!isTaskStarted(trophyTask)) {
						startTask(trophyTask);
						saveSlot(4);
					}
				}
				setScreen(8);
			}
		} else {
			// Equality means the pattern starts only on the eighth round, not on every round after
			// it.
			if (stage == 8) {
				if (trophyTask == null && !campaignMode) {
					trophyTask = findTrophyByType(3);
				}
				if (trophyTask != null) {
					startTask(trophyTask);
				}
				saveSlot(4);
			}
			setScreen(8);
		}
	}
	
	private static void updateGame() {
		if (roundResult == 0 && bannerTimer >= 21) {
			playTime += deltaTime;
			// Refreshed every frame before updateDrop reads PipeBoard.direction to choose the width
			// of the second pipe.
			PipeBoard.direction = PipeBoard.opposite[currentSide];
			// A game over skips everything after this line, including updateStartup and the HUD
			// refresh.
			if (BoardController.shiftHeld) {
				preferredDirectionsOn = false;
				return;
			}
			preferredDirectionsOn = true;
			updateDrop();
			checkRoundEnd();
			if (gameMode == 4) {
				if (clearGoal && PipeBoard.busyCount == 0 && PipeBoard.pipeCount != PipeBoard.snapshotSize && roundResult == 0) {
					cycleCells();
				}
				// When moveCheckDelay counts down to 0 and canMove fails, it is set back to 3, so the
				// move is retried every three frames.
				if (moveCheckDelay > 0) {
					moveCheckDelay--;
					if (moveCheckDelay == 0 && !canMove(scanAndClear, scanCheckOnly)) {
						moveCheckDelay = 3;
					}
				}
				if (BoardController.tickCounter == 1 || BoardController.needsRefresh) {
					moveCheckDelay = 3;
				}
			}
			if (gameMode == 7) {
				// The first term is 0, so the thresholds are at tick 0, one third and two thirds
				// of roundTimeLimit. With a limit of 300, ticks 0, 100 and 200 set placeInterval to 15,
				// 10 and 5. The equality tests make each change fire on one tick only.
				if (playTicks == roundTimeLimit * 0 / 3) {
					placeInterval = 15;
					oppositeBlockerPeriod = 15;
					blockerPeriod = oppositeBlockerPeriod;
				} else if (playTicks == roundTimeLimit / 3) {
					placeInterval = 10;
					oppositeBlockerPeriod = 10;
					bombsLeft = 1;
					bombBehindCentreLimit = 3;
				} else if (playTicks == (roundTimeLimit + roundTimeLimit) / 3) {
					placeInterval = 5;
					oppositeBlockerPeriod = 5;
					bombsLeft = 1;
					bombBehindCentreLimit = 2;
				}
			}
			if (gameMode == 8) {
				// Worked example: a roundScore of 13500 gives scoreBand 2 and bandThousands 1, so colorCount is min(5,
				// maxColors) and dropSpeed is 6. In the placeInterval line, + binds tighter than >>, so (1+1)>>1 = 1
				// and placeInterval = max(5, 10) = 10.
				int scoreBand = roundScore / 6000;
				int bandThousands = roundScore % 6000 / 1000;
				colorCount = Math.min(3 + scoreBand, maxColors);
				dropSpeed = Math.max(2, 7 - bandThousands);
				placeInterval = Math.max(5, 15 - 5*(bandThousands + 1 >> 1));
				if (roundScore > 7000) {
					oppositeBlockerPeriod = placeInterval;
				}
				// bombsLeft is recomputed only when colorCount changes, or at a score of 0 so that
				// the first frame sets it.
				if (lastCellSize != colorCount || roundScore == 0) {
					lastCellSize = colorCount;
					bombsLeft = colorCount < maxColors - 1 ? 1 : 2;
				}
				bombBehindCentreLimit = dropSpeed > 2 ? 3 : 2;
				if (colorCount >= 5) {
					neighborColorChance = 30;
				}
			}
			// With low health the mode changes by time. After a third of the limit it moves to
			// mode 2, but only once PipeBoard.busyCount is 0. After two thirds it moves to mode 6 and
			// gives rows 1 to 12 a random pipe shift of 127 or -127.
			if (lastStage) {
				if (playTicks >= (roundTimeLimit + roundTimeLimit) / 3) {
					if (gameMode != 6) {
						gameMode = 6;
						setupSession(false, false);
						PipeBoard.refreshEdges();
						for (int i = 1; i < 13; i++) {
							PipeBoard.rowVelocities[i] = (byte) (randomChance(500) ? 127 : -127);
						}
					}
				} else if (playTicks >= roundTimeLimit / 3 && gameMode != 2) {
					if (PipeBoard.busyCount == 0) {
						PipeBoard.settleCells();
						selectSide(1);
						gameMode = 2;
						setupSession(false, false);
						PipeBoard.refreshEdges();
						// The rows' sideways offsets are reset and mode 6's redraw of every frame
						// stops, so the whole board is drawn again once.
						invalidateScreen();
					}
				}
			}
			if (survivalRules) {
				animFrame++;
				// The animation frame wraps within 0 to animFrames-1.
				if (animFrame >= animFrames) {
					animFrame = 0;
				}
				invalidateScreen();
			}
			// An hintDelay of 0 turns the turn timer off; otherwise flashHint runs once every
			// hintDelay frames.
			if (hintDelay != 0) {
				hintIdleTicks++;
				if (hintCooldown > 0) {
					hintCooldown--;
				}
				if (hintIdleTicks >= hintDelay) {
					hintIdleTicks = 0;
					flashHint();
				}
			}
			if (roundResult == 0 && bannerTimer >= 21) {
				playTicks++;
			}
			updateTimers();
			if (queued > 0) {
				queued--;
			}
			if (roundResult == 0) {
				// A placement that was flagged waits until no dialog is open. The final round picks a
				// random particle type from randomRange(0, 3), and mode 5 always uses 1.
				if (edgeSpawnPending && !isDialogOpen()) {
					int strikeType = 0;
					if (finalRound) {
						strikeType = randomRange(0, 3);
						if (gameMode == 5) {
							strikeType = 1;
						}
					}
					spawnEdgeParticle(strikeType);
					edgeSpawnPending = false;
				}
				if (challengeDelay > 1) {
					// In its last stretch, any activity resets the timer to 7, and the decrement
					// below then makes it 6. It therefore stays at 6 until the board is quiet, and
					// only then goes on down to 1.
					if (challengeDelay < 7) {
						if (isDialogOpen() || Confetti.isActive() || actionPoints > 0) {
							challengeDelay = 7;
						}
					}
					challengeDelay--;
					if (challengeDelay == 1) {
						pushText(buildHint(true));
					}
				} else if (challengeDelay == 1 && queuedTextCount() == 0) {
					// queued is set to 14 here, and the lines above lower it by one each frame.
					queued = 14;
					challengeDelay--;
				} else if (challengeTicks > 0) {
					// When challengeTicks runs out, completeChallenge runs if clearColor is set and
					// clearColorHit is on; otherwise failChallenge runs.
					if (--challengeTicks == 0) {
						if (clearColor != -1 && clearColorHit) {
							completeChallenge();
						} else {
							failChallenge();
						}
					}
				} else if (nextChallenge < challengeCount) {
					if (challengeCount != 0 && nextChallenge < challengeCount) {
						// Loads the next queued event into the working fields; its challengeDelay and
						// challengeTicks values restart the countdowns above.
						groupsLeft = challengeGroupCounts[nextChallenge];
						minGroupSize = challengeMinSizes[nextChallenge];
						groupColor = challengeGroupColors[nextChallenge];
						clearColor = challengeClearColors[nextChallenge];
						challengeDelay = challengeDelays[nextChallenge];
						challengeTicks = challengeTimeLimits[nextChallenge];
						challengeDone = doneFlags[nextChallenge];
					} else {
						resetChallenge();
					}
					nextChallenge++;
				}
			}
		} else if (roundResult != 0 && updateRoundEnd()) {
			return;
		}
		updateStartup();
		// The HUD shows the best time in mode 7, the best score in mode 8, and otherwise a level
		// number counted from 1. During a mode 3 round that number comes from puzzleIndex, so a
		// puzzleIndex of 4 shows "5".
		if (gameMode == 7) {
			hudTopLabel = 8;
			hudTopValue = "" + bestScores[difficulty];
		} else if (gameMode == 8) {
			hudTopLabel = 8;
			hudTopValue = "" + bestTimes[difficulty];
		} else {
			hudTopLabel = 1;
			hudTopValue = "" + ((gameMode == 3 && !campaignMode ? puzzleIndex : currentLevel()) + 1);
		}
		// -1 and null mean the HUD has no second field unless one of the branches below sets it.
		hudBottomLabel = -1;
		hudBottomValue = null;
		if (activeDialog != -1) {
			hudBottomValue = null;
		} else if (gameMode == 3) {
			hudBottomLabel = 4;
			hudBottomValue = "" + movesMade;
			// When a target is set, the count is shown against it, as in "3/10".
			if (moveLimit > 0) {
				hudBottomValue += "/" + moveLimit;
			}
		} else {
			hudBottomLabel = 2;
			hudBottomValue = "" + roundScore;
		}
		if (showTimer) {
			drawHud();
		}
		if (musicPending && activeDialog == -1) {
			playLevelMusic();
			musicPending = false;
		}
	}
	
	// Refreshes empty cells so that no cell keeps the same id as the one before it.
	private static void cycleCells() {
		// prevId runs on across row ends in scan order. The scan covers only the interior cells x
		// 1 to 8 and y 1 to 13 of the board, which is 10 cells wide. For example, with a previous
		// id of 4 and a colorCount of 5, the id becomes 0.
		byte prevId = -1;
		for (int gy = 1; gy < 14; gy++) {
			for (int gx = 1; gx < 9; gx++) {
				byte[] cell = PipeBoard.cells[gx + gy * 10];
				// Only cells whose byte 3 is 0 are reset; other cells just pass their id on as
				// prevId.
				if (cell[3] == 0) {
					resetCell(cell);
					if (cell[4] == prevId) {
						cell[4] = (byte) ((prevId + 1) % colorCount);
					}
					PipeBoard.shiftPending = false;
				}
				prevId = cell[4];
			}
		}
	}

	private static void updateTimers() {
		if (cooldown > 0) {
			cooldown--;
		}
		if (gaugeEnabled) {
			if (actionPoints > 0) {
				// The value 35 is set by usePower, so the first pass after it re-resolves every
				// interior cell. Later passes refill only the edge rows or columns while
				// PipeBoard.shiftStarted is set.
				if (actionPoints == 35) {
					for (int y = 1; y <= 13; y++) {
						for (int x = 1; x <= 8; x++) {
							PipeBoard.floodConnect(x, y, false, false, true);
							scoreChain(false);
						}
					}
				} else if (PipeBoard.shiftStarted) {
					// A wide pipe refills rows 1 and 13, and a nonzero pipe kind refills columns 1
					// and 8. flashAtGroup runs after each cell that resolves.
					if (PipeBoard.dyOffsets[currentSide] != 0) {
						for (int x = 1; x <= 8; x++) {
							PipeBoard.floodConnect(x, 1, false, false, true);
							if (scoreChain(false)) {
								flashAtGroup();
							}
							PipeBoard.floodConnect(x, 13, false, false, true);
							if (scoreChain(false)) {
								flashAtGroup();
							}
						}
					}
					if (PipeBoard.dxOffsets[currentSide] != 0) {
						for (int y = 1; y <= 13; y++) {
							PipeBoard.floodConnect(1, y, false, false, true);
							if (scoreChain(false)) {
								flashAtGroup();
							}
							PipeBoard.floodConnect(8, y, false, false, true);
							if (scoreChain(false)) {
								flashAtGroup();
							}
						}
					}
				}
				actionPoints--;
			} else if (barTarget == 100 && !bonusShown) {
				// Particle records are 9 bytes long, and byte 0 is the kind. While any particle of
				// kind 8 is alive, the start screen is held back.
				for (int i = 0; i < ParticleSystem.particleCount; i++) {
					if ((ParticleSystem.particles[i * 9 + 0] & 0xff) == 8) {
						return;
					}
				}
				if (!isDialogOpen()) {
					// bonusShown makes the screen appear only once; the 14-frame cooldown runs
					// down in this method.
					bonusShown = true;
					cooldown = 14;
					showStartScreen();
				}
			} else if (barTarget == 100 && wasPressed(65536)) {
				if (!messageOpen) {
					usePower();
				}
			}
		}
	}
	
	public static void usePower() {
		startAnim(introData, 0);
		// Setting actionPoints to 35 makes updateTimers run a full-board resolve pass on the next
		// frame.
		actionPoints = 35;
		bonusShown = false;
		barTarget = 0;
		startBolt();
		for (int i = 0; i < PipeBoard.cells.length; i++) {
			byte[] cell = PipeBoard.cells[i];
			// Every cell whose byte 5 is 7 is removed before PipeBoard.finishPass.
			if (cell[5] == 7) {
				killUnit(cell, false, false, false);
			}
		}
		PipeBoard.resetTransient();
		startShake();
		flashScreen();
	}
	
	private static void updateStartup() {
		// Startup sequence: at count 0 BoardController.paused is set, at 2 the hint is shown, and at 20
		// play begins and the hint is dismissed. The count then stops at 21, which opens the main
		// branch of updateGame.
		if (bannerTimer == 0) {
			BoardController.paused = true;
		}
		if (bannerTimer == 2) {
			showHint();
		}
		if (bannerTimer < 21) {
			bannerTimer++;
		}
		// This is checked after the increment, so play begins on the call that raises the count
		// from 19 to 20.
		if (bannerTimer == 20) {
			BoardController.releaseCursor();
			dismissHint();
		}
	}
	
	private static void updateWinSequence() {
		roundEndFrame++;
		// The first frame resets the pipes, writes both header buffers and starts track 4.
		if (roundEndFrame == 1) {
			PipeBoard.setPipesHidden(false);
			startAnim(infoBarData, 0);
			startAnim(barLabelData, 4);
			MusicPlayer.playTrack(4, false);
		}
		advanceFrame(ImageBank.menuFrame, infoBarData, false);
		advanceFrame(ImageBank.progressBar, barLabelData, true);
		// Every 15th frame, a pair of particles of kinds 11 and 12 is added at one random spot.
		// Byte 1 of each record gets type*10+1. addParticle returns -1 when no particle is added,
		// and the write is then skipped.
		if ((roundEndFrame % 15) == 0) {
			int type = randomRange(0, 2);
			int y = randomRange(27, 122);
			int x = 12 + randomRange(0, 64);
			int pid = ParticleSystem.addParticle(11, x, y);
			if (pid != -1) {
				ParticleSystem.particles[pid + 1] = (byte) (type * 10 + 1);
			}
			pid = ParticleSystem.addParticle(12, x, y);
			if (pid != -1) {
				ParticleSystem.particles[pid + 1] = (byte) (type * 10 + 1);
			}
		}
		// (count % 7) >> 1 is 0 for remainders 0 and 1, so two frames in every seven add a pair
		// with variant type*10.
		if (((roundEndFrame % 7) >> 1) == 0) {
			randomRange(-56, 56);
			int x = 12 + randomRange(0, 112);
			int y = 27 + randomRange(0, 182);
			int type = randomChance(500) ? 0 : 1;
			int pid = ParticleSystem.addParticle(11, x, y);
			if (pid != -1) {
				ParticleSystem.particles[pid + 1] = (byte) (type * 10 + 0);
			}
			pid = ParticleSystem.addParticle(12, x, y);
			if (pid != -1) {
				ParticleSystem.particles[pid + 1] = (byte) (type * 10 + 0);
			}
		}
	}
	
	private static void updateLossSequence() {
		// The step is passed before the increment, so PipeBoard.clearRow sees 0 on the first frame.
		PipeBoard.clearRow(roundEndFrame);
		roundEndFrame++;
		if (roundEndFrame == 1) {
			startAnim(infoBarData, 1);
			MusicPlayer.playTrack(5, false);
		}
		advanceFrame(ImageBank.menuFrame, infoBarData, false);
	}

	private static boolean updateRoundEnd() {
		// The confetti starts only on step 0 of the intro, and only in demo play or when an
		// unfinished round has a pattern.
		if (transitionTick == 0 && roundResult == 1 && (finalRound || !campaignMode && trophyTask != null)) {
			Confetti.startAnimation(worldIndex, -1, ImageBank.backgroundVariant);
			transitionTick++;
		} else if (transitionTick <= 42) {
			if (transitionTick == 7) {
				PipeBoard.refreshEdges();
			}
			if (transitionTick >= 7) {
				// While the confetti is still playing, the method returns before transitionTick is
				// incremented, so the sequence pauses at the current step.
				if (Confetti.isActive()) {
					return false;
				}
				if (transitionTick >= 14) {
					// From step 14, flag 132096 jumps the sequence to its end at step 43.
					if (wasPressed(132096)) {
						transitionTick = 43;
					}
				}
				if (!messageOpen) {
					if (roundResult == 1) {
						updateWinSequence();
					} else {
						updateLossSequence();
					}
				}
			}
			if (transitionTick >= 28) {
				startCountdown();
			}
			transitionTick++;
		} else if (roundResult == 2) {
			if (canLeaveRound()) {
				MenuNavigator.openMenu(12);
			}
		} else if (roundResult == 1) {
			if (activeDialog == 1) {
				setScreen(23);
				freshMainMenu = true;
				return true;
			}
			if (canLeaveRound()) {
				// At hint stage 0, demo play pushes screen 24. Modes other than 7 go to screen 13
				// when dialog 0 is set and to screen 24 otherwise. Mode 7 exits through screen 23.
				// Stage 3 does nothing, and any other stage dismisses the hint.
				switch (hintState) {
					case 0:
						if (finalRound) {
							pushScreen(24);
							return true;
						}
						if (gameMode != 7) {
							if (activeDialog == 0) {
								setScreen(13);
							} else {
								setScreen(24);
							}
							return true;
						}
						freshMainMenu = true;
						setScreen(23);
						break;
					case 3:
						break;
					default:
						dismissHint();
						break;
				}
			}
		}
		return false;
	}
	
	private static void checkRoundEnd() {
		boolean timeUp = (roundTimeLimit > 0) && (playTicks >= roundTimeLimit);
		boolean goalReached = scoreGoal != -1 && roundScore >= scoreGoal;
		boolean noMoves = targetCount == 0;
		if (gameMode == 3) {
			if (!timeUp) {
				// Once the target is met, the round ends 3 frames after the board is idle: the
				// code is 1 if PipeBoard.pipeCount is 0, otherwise 2.
				if (moveLimit > 0 && movesMade >= moveLimit) {
					BoardController.canMove = false;
					if (PipeBoard.busyCount == 0 && PipeBoard.clearedCount == 0) {
						if (roundEndDelay > 0) {
							roundEndDelay--;
							if (roundEndDelay == 0) {
								finishRound(PipeBoard.pipeCount == 0 ? 1 : 2);
							}
						}
					} else {
						roundEndDelay = 3;
					}
				} else {
					if (PipeBoard.pipeCount == 0) {
						finishRound(1);
					} else {
						if (PipeBoard.busyCount != 0 || PipeBoard.clearedCount != 0) {
							// While the board is busy, the delay is set again from the valve
							// state; a PipeBoard.pipeCount of 1 gives 9 frames. When the delay runs out,
							// the round ends with code 2 unless PipeBoard.hasMoves().
							roundEndDelay = 3 * (PipeBoard.pipeCount + 2);
						} else if (roundEndDelay > 0) {
							roundEndDelay--;
							if (roundEndDelay == 0) {
								if (!PipeBoard.hasMoves()) {
									finishRound(2);
								}
							}
						}
					}
				}
			} else {
				finishRound(2);
			}
		}
		if (PipeBoard.busyCount == 0) {
			int ctrl = 0;
			if (timeUp) {
				// When time is up, the code is 2, except in mode 7 and in demo play outside modes
				// 4 and 5, where it is 1. Running out of moves or reaching the goal gives 1.
				ctrl = gameMode != 7 && (!finalRound || gameMode == 4 || gameMode == 5) ? 2 : 1;
			} else if (noMoves || goalReached) {
				ctrl = 1;
			}
			if (ctrl != 0) {
				finishRound(ctrl);
			}
		}
	}
	
	private static void updateDrop() {
		--alertTimer;
		// While dropPause is positive, each frame only counts it down and nothing drops.
		if (dropPause > 0) {
			--dropPause;
			return;
		}
		if (!canAdvance) return;
		if (BoardController.shiftHeld || roundResult != 0) return;
		boolean flowed = false;
		int group = PipeBoard.dxOffsets[currentSide] == 0 ? 8 : 13;
		// Example: a dropSpeed of 4 with an 8-cell group gives (4*8*7)>>4 = 14. Bonus play doubles
		// this to 28 and raises secondFeedProgress to at least (firstFeedProgress+14)%28.
		feedScale = (dropSpeed * group * 7) >> 4;
		if (dualFeed) {
			feedScale <<= 1;
			secondFeedProgress = Math.max(secondFeedProgress, (firstFeedProgress + (feedScale >> 1)) % feedScale);
		}
		boolean slowDrop = false;
		boolean overflow = false;
		if (dualFeed) {
			int total = PipeBoard.minEdgeDistance + PipeBoard.minReverseEdgeDistance;
			// The limit is 19 for a wide pipe and 14 otherwise. At a total of 14 or less, the
			// first PipeBoard.flowBounds column whose span is at most 1 slows the drop and advances the flow
			// once.
			int limit = PipeBoard.dyOffsets[PipeBoard.direction] != 0 ? 15 : 10;
			limit += 4;
			if (total <= limit) {
				if (total <= 14) {
					for (int i = 0; i < PipeBoard.flowBounds[0].length; ++i) {
						if (PipeBoard.flowBounds[1][i] - PipeBoard.flowBounds[0][i] > 1) continue;
						slowDrop = true;
						PipeBoard.startFlash();
						flowed = true;
						break;
					}
				}
			} else {
				overflow = true;
			}
		} else if (PipeBoard.minEdgeDistance <= 0) {
			slowDrop = true;
			flowed = true;
		} else if (PipeBoard.minEdgeDistance > (PipeBoard.dyOffsets[currentSide] != 0 ? 8 : 6)) {
			overflow = true;
		}
		// An overflow starts a fade only when none is running and hitDone is not set.
		if (overflow && fadeCounter == 0) {
			if (!hitDone) {
				fadeCounter++;
			}
		}
		// While fading, the progress counters jump to the full scale, so the comparisons below
		// clear a row at once.
		if (fadeCounter > 0) {
			if (dualFeed) {
				if (firstFeedProgress > secondFeedProgress) {
					firstFeedProgress = feedScale;
					secondFeedProgress = feedScale >> 1;
				} else {
					firstFeedProgress = (secondFeedProgress = feedScale) >> 1;
				}
			} else {
				firstFeedProgress = feedScale;
			}
		}
		framesSinceChange++;
		if (hitDone) {
			// After a hit, a change comes from draining on restart, from a fade, or from a valve
			// state of 0. Otherwise it comes from the progress counters reaching PipeBoard.edgeLoad.
			changed |= (PipeBoard.clearedCount > 0 && BoardController.saveRequested) || fadeCounter > 0 || PipeBoard.pipeCount == 0;
			if (changed) {
				BoardController.saveRequested = false;
			}
		} else {
			changed |= firstFeedProgress >= PipeBoard.edgeLoad(PipeBoard.opposite[currentSide], feedScale);
			if (dualFeed) {
				changed |= secondFeedProgress >= PipeBoard.edgeLoad(currentSide, feedScale);
			}
		}
		boolean clearedFirst = false;
		boolean clearedSecond = false;
		if (changed) {
			changed = false;
			framesSinceChange = 0;
			// While alert is set, no row is cleared. The alert ends once nothing is pending, and
			// the selection then steps back unless the flow moved this frame.
			if (alert) {
				if (PipeBoard.busyCount == 0) {
					alert = false;
					if (!flowed) {
						selectSide(-1);
					}
				}
			} else {
				if (hitDone) {
					clearedFirst |= feedSide(currentSide);
				} else {
					if (firstFeedProgress >= PipeBoard.edgeLoad(PipeBoard.opposite[currentSide], feedScale)) {
						clearedFirst |= feedSide(currentSide);
					}
					if (dualFeed) {
						if (secondFeedProgress >= PipeBoard.edgeLoad(currentSide, feedScale)) {
							clearedSecond |= feedSide(PipeBoard.opposite[currentSide]);
						}
					}
				}
				// Each row clear during a fade lowers fadeCounter by one.
				if ((clearedFirst || clearedSecond) && fadeCounter > 0) {
					--fadeCounter;
				}
			}
			if (clearedFirst) {
				firstFeedProgress = 0;
			}
			if (clearedSecond) {
				secondFeedProgress = 0;
			}
			if (clearedFirst && delayTicks > 0) {
				--delayTicks;
			}
		}
		// A slowed drop advances both counters once per 10 frames; a normal drop advances them
		// every frame.
		if (slowDrop) {
			++slowDropTicks;
			if (slowDropTicks >= 10) {
				slowDropTicks = 0;
				++firstFeedProgress;
				++secondFeedProgress;
			}
		} else {
			slowDropTicks = 0;
			++firstFeedProgress;
			++secondFeedProgress;
		}
		if (PipeBoard.minEdgeDistance <= 0 && gameMode != 3 && !dualFeed) {
			PipeBoard.startFlash();
		}
	}

/*
 * Runs the rules, scoring and HUD drawing for a pipe-board puzzle round on a 176x220 canvas,
 * keeping all game state in static fields that every method reads and writes. Player or auto moves
 * go through PipeBoard, and scoreChain turns a finished chain's step count into streaks, score
 * and countdowns. finishRound closes a round once, through roundResult, and reports it to
 * BoardController. drawHud eases the shown score toward its target each frame, and drawBar paints
 * it as a gradient bar with a moving highlight band. Most methods read PipeBoard's step count,
 * column and pipe arrays, so they must run after the board has resolved a move.
 */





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









    public static final int[] trophySpriteIds = {0xD0000,0xD0001,0xD0002,0xD0003,0xD0004,0xD0005,0xD0006,0xD0007,0xD0008,0xD0009,0xD000A,0xD000B,0xD000C,0xD000D,0xD000E,0xD000F,0xD0010,0xD0011,0xD0012,0xD0013,0xD0014,0xD0015,0xD0016,0xD0017,0xD0018,0xD0019,0xD001A,0xD001B,0xD001C,0xD001D,0xD001E,0xD001F,0xD0020,0xD0021,0xD0022,0xD0023,0xD0024,0xD0025,0xD0026,0xD0027,0xD0028,0xD0029,0xD002A,0xD002B};

    public static byte phase;


    public static int smokeTimer;


    public static boolean fileOpen;
    // Lets PipeBoard.step run on every play frame.
    public static boolean autoPlay = true;

    /**
     * While above zero, floodConnect receives a true flag in placeAndAdvance and adjustGauge changes
     * nothing.
     */
    public static int blockerCountdown;
    public static int oppositeBlockerCountdown;
    public static int blockerPeriod;

    public static int minChainLength;
    public static int dropPause;
    public static int placeCooldown;
    public static int bombCooldown;
    public static boolean boxVisible;
    /**
     * Set to placeInterval after each auto placement. chooseAutoMove places nothing new until this
     * is back to zero.
     */
    public static int delayTicks;
    /**
     * Indexed by pipe level. The weighted pick skips entries 1 and 5 and the last entry, and
     * weights[1] is used alone as the chance of a level-1 placement.
     */

    public static int alertTimer;
    /**
     * Zero while a round is in play. finishRound stores its reason here (1 complete, 2 failed),
     * which blocks further turns and a second finishRound.
     */
    /**
     * Running round score, added through accumulateScore. It is also the value checkHighScore
     * compares against the stored bests.
     */
    public static int roundScore;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int pulsePos;
    public static int pulseDelta;
    public static int pulseWrapTicks;
    public static boolean highlight;
    public static int barTargetValue;
    public static int barMaxValue;
    /**
     * Displayed score, which drawHud moves halfway toward barTargetValue each frame.
     */
    public static int barShownValue;
    public static String scoreLabel;
    public static int frameCounter;
    public static int longestChain;          // longest chain so far
    public static int streak;


    public static int debugC;

    /**
     * Returns false when blocked is set, or when a file is open while PipeBoard reports moved
     * pipes. Otherwise it returns true.
     */
    private static boolean canLeaveRound() {
        if ((fileOpen && PipeBoard.pipeCount != 0)
                || messageOpen) {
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
    private static boolean feedSide(int idx) {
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
            if (rowsRising) {
                // Arms a new alert only when no alert timer is pending and some pipe has moved, so
                // a running alert is never restarted early.
                if (alertTimer <= 0 && PipeBoard.pipeCount > 0) {
                    alertTimer = randomRange(56, 70);
                    alert = true;
                }
            }
        }
        if (survivalRules) {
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
            // An blockerPeriod of 0 turns this trigger off. Otherwise every blockerPeriod-th successful
            // move fires it, because the counter is reloaded after each firing.
            if (blockerPeriod != 0) {
                blockerCountdown--;
                if (blockerCountdown <= 0) {
                    int[] adj = PipeBoard.edgeCells[idx];
                    // The lower bound of 1 keeps the pick off entry 0 of the neighbour list.
                    int pick = randomRange(1, adj.length - 1);
                    byte[] p = PipeBoard.cells[adj[pick]];
                    // Flags are reinitialised only for pipes whose state byte is not 1. The level
                    // is set to 7 in either case.
                    if (p[3] != 1) {
                        resetCell(p);
                    }
                    setKind(p, 7);
                    blockerCountdown = blockerPeriod;
                }
            }
            if (oppositeBlockerPeriod != 0) {
                oppositeBlockerCountdown--;
                if (oppositeBlockerCountdown <= 0) {
                    // Same as the first trigger, but it uses the neighbours of the target pipe
                    // rather than those of idx.
                    int[] targetEdgeCells = PipeBoard.edgeCells[target];
                    int targetEdgeIndex = randomRange(1, targetEdgeCells.length - 1);
                    byte[] targetEdgeCell = PipeBoard.cells[targetEdgeCells[targetEdgeIndex]];
                    if (targetEdgeCell[3] != 1) {
                        resetCell(targetEdgeCell);
                    }
                    setKind(targetEdgeCell, 7);
                    oppositeBlockerCountdown = oppositeBlockerPeriod;
                }
            }
        }
        return moved;
    }

    /**
     * An index of -1 picks a random pipe other than the current one. The loop requires that
     * PipeBoard.randomDirection can return a different value.
     */
    private static void selectSide(int index) {
        if (index == -1) {
            // pick a random pipe different from the current one
            int previous = currentSide;
            while ((currentSide = PipeBoard.randomDirection()) == previous) {
            }
        } else {
            currentSide = index;
        }
        // Reset must come first, then the selected pipe's target is loaded and the result box is
        // shown.
        PipeBoard.refreshEdges();
        PipeBoard.setPreferredDirections(PipeBoard.opposite[currentSide]);
        setResultShown(true);
        debugC = 8;
    }

    /**
     * Works out the target value and the maximum for the score bar, eases the shown score toward
     * it, fires milestone toasts, and builds the label. The bar fills with roundScore capped at
     * scoreGoal when scoreGoal is set. Otherwise, in timed rounds, it fills with elapsed ticks
     * against roundTimeLimit.
     */
    private static void drawHud() {
        barTargetValue = 0;
        // A default of 1 keeps the percentage divisions defined when neither mode sets a maximum.
        barMaxValue = 1;
        if (scoreGoal != -1) {
            barMaxValue = scoreGoal;
            barTargetValue = Math.min(roundScore, barMaxValue);
        } else if (roundTimeLimit > 0) {
            // These two steps cancel out to barTargetValue = playTicks. For example, roundTimeLimit 700
            // and playTicks 200 give 500 and then 700 - 500 = 200.
            barTargetValue = roundTimeLimit - playTicks;
            barMaxValue = roundTimeLimit;
            barTargetValue = barMaxValue - barTargetValue;
        }
        // Once a round has completed (reason 1), the bar jumps to full.
        if (roundResult == 1) {
            barTargetValue = barMaxValue;
        }
        // move the displayed value halfway towards the target each frame
        int diff = barTargetValue - barShownValue;
        int step = diff >> 1;
        if (diff != 0 && step == 0) {
            step = diff;
        }
        int oldVal = barShownValue;
        barShownValue += step;
        if (diff != 0) {
        } else if (barTargetValue > ((barMaxValue * 3) >> 2)) {
            if (pulseWrapTicks > 0) {
                pulseWrapTicks--;
            }
        }
        // A toast fires only on the frame the score crosses a quarter mark. With barMaxValue 400 the
        // marks are 100, 200 and 300, so going from 90 to 150 fires only the 25% toast.
        if (scoreGoal != -1) {
            int q25 = barMaxValue >> 2;
            int q50 = (barMaxValue + barMaxValue) >> 2;
            int q75 = (barMaxValue * 3) >> 2;
            String fmt = TextRenderer.getString(131);
            if (((oldVal < q25) && (barShownValue >= q25))) {
                showToast(TextRenderer.replaceFirst(fmt, "%1", "25%"), false);
            }
            if (((oldVal < q50) && (barShownValue >= q50))) {
                showToast(TextRenderer.replaceFirst(fmt, "%1", "50%"), false);
            }
            if (((oldVal < q75) && (barShownValue >= q75))) {
                showToast(TextRenderer.replaceFirst(fmt, "%1", "75%"), false);
            }
        }
        int pct = barShownValue * 100 / barMaxValue;
        // highlight is latched here and never cleared in this method. It can turn on only while
        // the round is still in play.
        if (pct >= 75 && roundResult == 0) {
            highlight = true;
        }
        if (highlight) {
            // The band speed grows with fill: 75% gives (75 - 73) >> 1 = 1 pixel per frame and
            // 100% gives 13. The wrap test uses the old position, so once it reaches 103 it
            // restarts at 0 and refills pulseWrapTicks.
            pulseDelta = ((barShownValue * 100 / barMaxValue) - 73) >> 1;
            int wrapCheck = pulsePos + pulseDelta;
            if (pulsePos >= 103) {
                pulseWrapTicks = 6;
                wrapCheck = 0;
            }
            pulsePos = wrapCheck;
        }
        // Timed rounds show the remaining time. Other rounds show a percentage, for example score
        // 150 of 400 as "37%".
        if (roundTimeLimit != 0) {
            scoreLabel = formatTime(roundTimeLimit - playTicks, false, false, false);
        } else {
            scoreLabel = barShownValue * 100 / barMaxValue + "%";
        }
    }

    /**
     * dropPause becomes 8 when shown and 7 when hidden. The layout is recalculated only when the box
     * appears.
     */
    private static void setResultShown(boolean shown) {
        dropPause = 7;
        if (shown) {
            ++dropPause;
        }
        boxVisible = shown;
        if (shown) {
            startShake();
        }
    }

    /**
     * Passes false to scoreChain, so a player placement never triggers an auto move.
     */
    private static boolean placeAndAdvance(int c, int r) {
        PipeBoard.floodConnect(c, r, false, false, actionPoints > 0);
        return scoreChain(false);
    }

    /**
     * Scores the chain just resolved on PipeBoard. It returns false without side effects during
     * round end or when the chain is shorter than minChainLength. Otherwise it updates streaks, counters,
     * score and objectives, refreshes the board and returns true. checkGameOver allows an auto
     * move, but only when no dialog is open.
     */
    public static boolean scoreChain(boolean checkGameOver) {
        if (roundResult != 0) {
            return false;
        }
        if (PipeBoard.connectedCount < minChainLength) {
            return false;
        } else {
            updateSpecialMode();
            if (checkGameOver && activeDialog == -1) {
                chooseAutoMove();
            }
            if (PipeBoard.connectedCount >= minChainLength) {
                if (placeCooldown > 0) {
                    --placeCooldown;
                }
                if (bombCooldown > 0) {
                    --bombCooldown;
                }
            }
            int x = PipeBoard.sumX + 7;
            int y = PipeBoard.sumY + 7;
            longestChain = Math.max(PipeBoard.connectedCount, longestChain);
            // Chains of 8 to 15 add to chainsOf8To15, 16 to 29 to chainsOf16To29, and 30 or more to
            // chainsOf30Plus, and each extends the streak. Chains under 8 reset it. For 8 to 15 the hint
            // appears only once the streak is already at least 2.
            if (PipeBoard.connectedCount >= 8) {
                if (gameMode != 3) {
                    ParticleSystem.addFloater(x, y, PipeBoard.connectedCount);
                }
                if (PipeBoard.connectedCount < 16) {
                    if (streak >= 2 && gameMode != 3) {
                        showHintA();
                    }
                    ++chainsOf8To15;
                    ++streak;
                } else if (PipeBoard.connectedCount >= 30) {
                    if (gameMode != 3) {
                        showHintA();
                    }
                    ++chainsOf30Plus;
                    ++streak;
                } else {
                    if (gameMode != 3) {
                        showHintA();
                    }
                    ++chainsOf16To29;
                    ++streak;
                }
            } else {
                streak = 0;
            }
            clearedBlocks += PipeBoard.connectedCount;
            clearedByColor[PipeBoard.lastColor] += PipeBoard.connectedCount;
            // Since + binds tighter than >>, this is steps * ((steps + colorCount*6) / 2) +
            // 10*(colorCount - 3). With 8 steps and colorCount 3 that is 8 * 13 + 0 = 104.
            int bonusIncrement = PipeBoard.connectedCount * (PipeBoard.connectedCount + colorCount * 6 >> 1) + 10 * (colorCount - 3);
            accumulateScore(bonusIncrement);
            // Counts an objective only when no bonus timer runs and challengeTicks is positive. The
            // chain must be in groupColor (any column if -1) and at least minGroupSize long, and the
            // clear starts on the tick that takes groupsLeft to zero.
            if (challengeDelay == 0 && challengeTicks > 0) {
                boolean expire = false;
                if (groupColor == -1 || PipeBoard.lastColor == groupColor && PipeBoard.lastColor != -1) {
                    expire = PipeBoard.connectedCount >= minGroupSize;
                }
                if (expire) {
                    if (groupsLeft > 0) {
                        --groupsLeft;
                        if (groupsLeft == 0) {
                            completeChallenge();
                        }
                    }
                }
            }
            if (targetCount > 0) {
                if (targetType == -1 || PipeBoard.lastColor == targetType && PipeBoard.lastColor != -1) {
                    targetCount = Math.max(0, targetCount - PipeBoard.connectedCount);
                }
            }
            PipeBoard.removeConnected();
            // Resets hintIdleTicks after each scored turn.
            hintIdleTicks = 0;
            return true;
        }
    }

    /**
     * Only ambient mode 3 clears board effects before a turn is scored.
     */
    private static void updateSpecialMode() {
        if (gameMode == 3) {
            PipeBoard.resetTransient();
        }
    }

    /**
     * Spawns a type-8 particle of the given type on a random screen edge. Half the time it goes on
     * the left or right edge at a random height, and otherwise on the top or bottom edge.
     */
    private static void spawnEdgeParticle(int type) {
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
        // Width is the board column count plus a random offset, clamped to 1..8 cells of 14
        // pixels. For example, 6 + 3 = 9 clamps to 8, giving 112.
        int w = Math.min(Math.max(1, BoardController.boardCol + wRand), 8) * 14;
        int hRand = randomRange(-2, 3);
        int h = Math.min(Math.max(1, BoardController.boardRow + hRand), 13) * 14;
        int strikeParticle;
        // addParticle returns -1 when it cannot add one, and then nothing is written. Otherwise
        // the particle's fields are at fixed offsets from the returned index.
        if ((strikeParticle = ParticleSystem.addParticle(8, x, y)) != -1) {
            ParticleSystem.particles[strikeParticle + 1] = (byte) type;
            ParticleSystem.particles[strikeParticle + 7] = 5;
            ParticleSystem.particles[strikeParticle + 4] = (byte) w;
            ParticleSystem.particles[strikeParticle + 5] = (byte) h;
        }
    }

    /**
     * For auto play, sets a level on the pipe targeted by the current one, and in bonus mode
     * sometimes on the pipe one hop further. In order it tries a bomb (level 5), then a chance of
     * level 1 with a weighted value, then a weighted level. After any placement, delayTicks holds
     * off the next one.
     */
    private static void chooseAutoMove() {
        int pipeIdx = PipeBoard.opposite[currentSide];
        if (dualFeed && randomChance(500)) {
            pipeIdx = PipeBoard.opposite[pipeIdx];
        }
        if (showPreview) {
            byte[] pipePtr = null;
            if (dropPause == 0 && bombsLeft > 0 && !dualFeed) {
                // The bomb is used only when no level-5 pipe exists and few enough pipes remain.
                // bombsLeft drops whenever bombCooldown is zero here, even if takeEdgeCell finds no pipe.
                if (PipeBoard.stateCounts[5] == 0 && PipeBoard.behindCentreCount <= bombBehindCentreLimit) {
                    if (bombCooldown == 0) {
                        if ((pipePtr = PipeBoard.takeEdgeCell(PipeBoard.opposite[currentSide])) != null) {
                            setKind(pipePtr, 5);
                            placeCooldown = colorCount;
                            bombCooldown = colorCount;
                        }
                        --bombsLeft;
                    }
                }
            }
            if (placeCooldown == 0 && delayTicks == 0) {
                if (randomChance(colorChances[1])) {
                    if (PipeBoard.stateCounts[1] == 0) {
                        if (pipePtr == null && (pipePtr = PipeBoard.takeEdgeCell(pipeIdx)) != null) {
                            setKind(pipePtr, 1);
                            pipePtr[4] = (byte) pickWeighted();
                        }
                    }
                }
                if (pipePtr == null) {
                    // weighted random pick, skipping types 1 and 5
                    int sum = 0;
                    int chosen = 0;
                    for (int i = 0; i < colorChances.length - 1; ++i) {
                        if (i != 5 && i != 1) {
                            sum += colorChances[i];
                        }
                    }
                    // Second pass: the first eligible index with a positive weight whose running
                    // sum reaches r wins. With weights {2, 9, 3, 4, 9, 0}, the sums over indices
                    // 0, 2, 3 and 4 are 2, 5, 9 and 18, so r = 4 picks index 2.
                    int r = randomRange(0, sum);
                    sum = 0;
                    for (int i2 = 0; i2 < colorChances.length - 1; ++i2) {
                        if (i2 != 5 && i2 != 1) {
                            sum += colorChances[i2];
                            if (colorChances[i2] > 0 && sum >= r) {
                                chosen = i2;
                                break;
                            }
                        }
                    }
                    // No weighted level is placed while any level 2, 3 or 4 pipe is present. A
                    // chosen value of 0 also places nothing.
                    boolean restricted = PipeBoard.stateCounts[4] != 0 || PipeBoard.stateCounts[2] != 0 || PipeBoard.stateCounts[3] != 0;
                    if (pipePtr == null && !restricted &&
                            placeInterval > 0 && chosen != 0) {
                        if ((pipePtr = PipeBoard.takeEdgeCell(pipeIdx)) != null) {
                            setKind(pipePtr, chosen);
                        }
                    }
                }
            }
            if (pipePtr != null) {
                delayTicks = placeInterval;
            }
        }
    }

    /**
     * Scoring is suspended while a dialog is open.
     */
    private static void accumulateScore(int delta) {
        if (activeDialog == -1) {
            roundScore += delta;
        }
    }

    /**
     * Fails the round when the pipe's field 8 equals the target of the current direction and
     * differs from its field 15. This does not apply in bonus mode.
     */
    private static void checkMatch(byte[] p) {
        if (PipeBoard.direction != 0 && p[8] == PipeBoard.opposite[PipeBoard.direction] && p[8] != p[15]) {
            if (!dualFeed) {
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
        if (dualFeed) {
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
     * Scans the 10x15 grid, where a cell's pipe is PipeBoard.cells[c + r*10]. With checkOnly, it returns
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
                    } else if (scoreChain(!checkOnly)) {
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
     * Ends the round once: the roundResult guard ignores later calls until the round is reset.
     * Reason 1 awards and reports completion, and reason 2 reports failure. Every reason disables
     * the board, marks the round over and checks the high score.
     */
    private static void finishRound(int reason) {
        if (roundResult == 0) {
            PipeBoard.enabled = false;
            roundResult = reason;
            transitionTick = 0;
            if (campaignMode) {
                advanceStat(worldIndex);
            }
            if (reason == 1) {
                if (gameMode == 3) {
                    if (campaignMode) {
                        // For example, worldIndex 2 on difficulty 2 gives 2000 + 1000 + 500 =
                        // 3500. Difficulty 1 keeps the base.
                        int base = 2000 + 500 * worldIndex;
                        switch (difficulty) {
                            case 0:
                                base -= 500;
                                break;
                            case 2:
                                base += 500;
                                break;
                        }
                        roundScore = base;
                    } else {
                        // A difficulty outside 0..2 leaves the base at 0, so only stage *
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
                        roundScore = base + stage * 100;
                    }
                }
                if (activeDialog == -1) {
                    // movesMade keeps the campaignScore from before this round's score is added.
                    movesMade = campaignScore;
                    campaignScore += roundScore;
                }
                fileOpen = false;
                BoardController.onRoundWon();
                if (trophyTask != null) {
                    if (finalRound) {
                        startTask(trophyTask);
                    } else if (challengeDone) {
                        startTask(trophyTask);
                    }
                }
            } else if (reason == 2) {
                fileOpen = false;
                BoardController.onRoundLost();
            }
            canAdvance = false;
            BoardController.paused = true;
            checkHighScore();
        }
    }

    /**
     * Mode 7 updates bestScores and mode 8 updates bestTimes. Both compare roundScore for the
     * current difficulty, and slot 2 is saved only on a new record.
     */
    public static void checkHighScore() {
        if (gameMode == 7) {
            if (roundScore > bestScores[difficulty]) {
                bestScores[difficulty] = roundScore;
                saveSlot(2);
            }
        } else if (gameMode == 8) {
            if (roundScore > bestTimes[difficulty]) {
                bestTimes[difficulty] = roundScore;
                saveSlot(2);
            }
        }
    }

    /**
     * Tries one random cell per call while hintCooldown is zero and the mode is not 4. Only if
     * floodConnect's first-flag result reaches minChainLength does the board flash, and then hintCooldown becomes
     * 60 and blocks further hints until it runs down.
     */
    public static void flashHint() {
        if (hintCooldown == 0 && gameMode != 4) {
            int c = randomRange(1, 9);
            int r = randomRange(1, 14);
            int d = PipeBoard.floodConnect(c, r, true, false, false);
            if (d >= minChainLength) {
                PipeBoard.markRedraw();
                hintCooldown = 60;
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
    private static String formatTime(int frames, boolean secondsOnly, boolean withUnit, boolean plural) {
        int sec = frames / 7;
        String min;
        String pad;
        if (secondsOnly) {
            min = "";
            pad = "";
        } else {
            int m = sec / 60;
            sec -= m * 60;
            min = m + ":";
            pad = (sec < 10) ? "0" : "";
        }
        min = min + pad + sec;
        if (withUnit) {
            StringBuffer timeWithUnit;
            if (secondsOnly) {
                timeWithUnit = new StringBuffer().append(min).append(" ").append(TextRenderer.getString(plural ? 110 : 108));
            } else {
                timeWithUnit = new StringBuffer().append(min).append(" ").append(TextRenderer.getString(plural ? 109 : 107));
            }
            min = timeWithUnit.toString();
        }
        return min;
    }

    /**
     * Checks the high score and counts the frame before drawing. Mode 4 also zeroes playTicks on
     * every frame.
     */
    public static void advanceFrame() {
        checkHighScore();
        ++frameCounter;
        if (gameMode == 4) {
            drawHudIfShown(false);
            playTicks = 0;
        } else {
            drawHudIfShown(gameMode == 7);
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
                return null;
        }
    }

    /**
     * Applies only while actionPoints is zero or less. The target is clamped to 0..100, so 95 + 10
     * gives 100, and the pending flag asks for the bar to flash.
     */
    public static void adjustGauge(int delta) {
        if (actionPoints <= 0) {
            gaugeFlash = true;
            barTarget = Math.min(Math.max(barTarget + delta, 0), 100);
        }
    }

    /**
     * Fills the background, then draws the filled part one line at a time, interpolating each
     * colour channel from rgbA to rgbB. reverseFill anchors the fill at the right or bottom edge.
     * With drawPulse it also draws the score label and an icon at the fill's end.
     */
    private static void drawBar(Graphics g, int x, int y, int w, int h, int rgbA, int rgbB, int bg, int value, int maxValue, boolean reverseFill, boolean verticalFill, boolean drawPulse) {
        int clampedValue = Math.max(0, Math.min(value, maxValue));
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        int fillX = x;
        int fillY = y;
        int fillW = w;
        int fillH = h;
        if (verticalFill) {
            fillH = clampedValue * h / maxValue;
            if (reverseFill) {
                fillY = y + h - fillH;
            }
        } else {
            fillW = clampedValue * w / maxValue;
            if (reverseFill) {
                fillX = x + w - fillW;
            }
        }
        if (clampedValue != 0) {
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
                    g.setColor(r, gc, b);
                    g.drawLine(fillX + i, fillY, fillX + i, fillY + fillH - 1);
                }
            } else {
                for (int i2 = 0; i2 < fillH; ++i2) {
                    int r = r1 + rDelta * i2 / fillH;
                    int gc = g1 + gDelta * i2 / fillH;
                    int b = b1 + bDelta * i2 / fillH;
                    g.setColor(r, gc, b);
                    g.drawLine(fillX, fillY + i2, fillX + fillW - 1, fillY + i2);
                }
            }
        }
        if (drawPulse) {
            if (scoreLabel != null) {
                TextRenderer.setFontStyle(0);
                int tx = x + fillW;
                // Centres the label in the unfilled part. With x 10, width 100 and fill 40, the
                // fill ends at 50, and half of the remaining 60 gives 80.
                tx += x + w - tx >> 1;
                int ty = y + (h >> 1);
                boolean draw = true;
                // Above three quarters, the label moves to the bar's centre and is hidden for 5 of
                // every 10 ticks.
                if (barTargetValue > (barMaxValue * 3 >> 2)) {
                    tx = x + (w >> 1);
                    if (playTicks % 10 < 5) {
                        draw = false;
                    }
                }
                if (draw) {
                    TextRenderer.drawText(g, scoreLabel, tx, ty, 3);
                }
            }
            // From three quarters up, the end icon shakes by up to one pixel each way.
            if (barShownValue >= barMaxValue * 3 >> 2) {
                fillX += randomRange(-1, 1);
                fillY = fillY + randomRange(-1, 1);
            }
            ImageBank.menuIcons.drawFrame(g, 6, barEndFrame, fillX + fillW + 1, fillY + (fillH >> 1), 0);
        }
    }

    /**
     * Without a background image, the whole 176x220 screen is cleared to black.
     */
    public static void drawBackground(Graphics g) {
        if (ImageBank.backgroundImage != null) {
            g.drawImage(ImageBank.backgroundImage, 0, 0, 0);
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
        ImageBank.backdrop.drawLine(g, 0, 88, 0, 0);
    }


/*
 * Drives a 176×220 MIDP canvas as a numbered state machine, and paints the loading, title, credits
 * and in-game screens that those states show. handleStateEvent is the hub: it is called with phase
 * 0 when a state is entered, phase 1 once per frame, and phase 2 when the state is left. Each
 * state case draws its screen and calls setScreen to move on. The stateFrames frame counter, the
 * loading flag and the timing fields are shared static state that every state relies on. The
 * helper drawers run on screenGraphics, so it must be set before any state is updated. updateFrame
 * runs the in-game frame for state 10.
 */

    public static boolean suspended;
    /**
     * Sound and vibration flags start enabled.
     */
    public static boolean preferredDirectionsOn = true;
    public static boolean vibrateOn = true;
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
    public static int[] scoreTable;
    public static int points;
    public static int round;
    public static int selectedItem;
    public static int scrollOffset;
    public static byte[] bigBuffer;
    public static int scrollPos;
    public static int scrollMax;
    public static int player;
    public static int playerCount;
    public static int turn;
    public static int winner;
    public static int timer;
    public static String titleText;
    public static int moveX;
    public static int moveY;
    public static int targetX;
    public static int targetY;
    public static int offsetX;
    public static int offsetY;
    public static int stepX;
    public static int stepY;
    public static int animTimer;
    public static int shakeX;
    public static int shakeY;
    public static int delayTimer;
    public static int messageId;
    public static int tipId;
    public static int bonusId;
    public static int levelWidth;
    public static int levelHeight;
    public static int mapX;
    public static int mapY;
    /**
     * Index of the hint string on show; -1 means none has been picked yet, which drawLoadingTip treats
     * as its first call.
     */
    public static int hintTextId;
    /**
     * Start of the current 2000 ms blink window in drawBlinkingLabel; blinkCount counts the
     * windows that have passed.
     */
    public static long lastBlinkMillis;
    public static int blinkCount;
    /**
     * Pixels the credits scroll per frame, reset by updateCredits on every frame.
     */
    public static int scrollSpeed;
    /**
     * Line-wrap table from wrapText for creditBytes. Its first element is used as the number of
     * wrapped lines.
     */
    public static short[] creditLines;
    public static byte[] creditBytes;
    /**
     * Pixels the credits have scrolled so far, wrapping back to 0 once the whole text has passed.
     */
    public static int creditScroll;
    /**
     * Time at which the current state was entered or left, used by the 4000 ms minimum on the
     * splash screen.
     */
    public static long lastStartupTime;
    /**
     * Number of phase 1 updates since the current state was entered or left, so the first update
     * frame sees 1 and states use stateFrames == 1 for one-time setup.
     */
    public static int stateFrames;
    /**
     * Counts frames in state 5; state 5 plays its music only while this is 0, so setting it to 1
     * before entering keeps the current music.
     */
    public static int mainMenuFrames;
    public static String appVersion;
    /**
     * Four-byte playback control for splashSprite; byte 3 becoming non-zero ends the splash
     * animation.
     */
    public static byte[] splashAnimControl;
    public static BitmapFont splashSprite;
    /**
     * Passed to the next MenuNavigator.tryOpen(2, ...) call in state 5, then cleared so it applies only
     * once.
     */
    public static boolean freshMainMenu;
    /**
     * Set when the outro in state 29 is confirmed, so that leaving the credits goes to state 23
     * instead of popping the screen.
     */
    public static boolean creditsFromEnding;
    /**
     * Frame of the overlay transition drawn on state 4; negative means no transition is running.
     */
    public static int transitionFrame;
    /**
     * Sub-step of state 29: 0 shows the level intro and any other value shows the outro.
     */
    public static int endingStep;
    /**
     * Forces paintFrame on the next updateFrame even before frameDrawn has been set.
     */
    public static boolean repaintRequested;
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
    public static void drawScreenTitle(Graphics g1, int textId) {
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
    private static void drawLoadingTip() {
        TextRenderer.setFont(0);
        if (hintTextId == -1) {
            // first time: pick a random hint
            int previous = hintTextId;
            while (previous == hintTextId) {
                hintTextId = 196628 + randomRange(0, 29);
            }
        } else if (stateFrames == 1) {
            hintTextId = 196628 + (hintTextId - 196628 + 1) % 29;
        }

        String s1 = TextRenderer.getString(hintTextId);
        int separatorIndex = s1.indexOf("|");
        // A '|' at index 0 is not treated as a separator, so the whole string is drawn as the
        // hint.
        if (separatorIndex > 0) {
            // text after '|' is drawn right-aligned below the hint
            String hintNumber = s1.substring(separatorIndex + 1, s1.length());
            s1 = s1.substring(0, separatorIndex);
            int numLines = TextRenderer.countLines(s1, 170);
            // The suffix is placed one line below the last wrapped line of the hint. For example,
            // with a 10 px line height, a 2 px gap and 3 lines, it lands at y 72 + 12*3 = 108,
            // near the right edge at x 173.
            TextRenderer.drawText(screenGraphics, hintNumber, 173, 72 + (TextRenderer.lineHeight() + TextRenderer.lineSpacing()) * numLines, 24);
        }
        TextRenderer.drawTextWrapped(screenGraphics, s1, 88, 72, 170, 17);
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
        // When flag is set and furthestLevel is positive, every other window shows text 63 instead of
        // 64.
        if (blinkCount % 2 == 0 && flag && furthestLevel > 0) {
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
     * scroll, substitutes appVersion for "%1" in string 0x90000, and wraps the resulting bytes to
     * 168 px.
     */
    private static void loadTextResource() {
        TextRenderer.loadStrings(270270469, 9);
        creditScroll = 0;
        BitmapFont font = ImageBank.fonts[0];
        String creditsText = TextRenderer.replaceFirst(TextRenderer.getString(0x90000), "%1", appVersion);
        creditBytes = creditsText.getBytes();
        creditLines = font.wrapText(creditBytes, 168);
    }

    /**
     * Releases resource slot 9, which loadTextResource filled; state 7 calls this when it is left.
     */
    private static void unloadCredits() {
        TextRenderer.clearStrings(9);
    }

    /**
     * Per-frame logic of the credits state. Holding one key set doubles the scroll speed from 3 to
     * 6 px.
     */
    private static void updateCredits() {
        scrollSpeed = 3;
        if (isHeld(402566)) {
            scrollSpeed = 6;
        }
        if (wasPressed(524288)) {
            // Without creditsFromEnding the credits return to the previous screen. After an outro, creditsFromEnding
            // is cleared and the game moves on to state 23 instead.
            if (!creditsFromEnding) {
                popScreen();
            } else {
                creditsFromEnding = false;
                freshMainMenu = true;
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
        drawScreenTitle(g1, 0x000038);
        g1.setClip(0, 74, 168, 128);

        BitmapFont font = ImageBank.fonts[0];
        int linePitch = font.lineSpacing + font.getLineHeight();
        int totalLines = creditLines[0];
        // haltH is the number of lines that fit in the window plus 2 for partial lines. For
        // example, a 16 px pitch gives 128/16 + 2 = 10.
        int haltH = 128 / linePitch + 2;
        int textHeight = totalLines * linePitch;
        int lastLine = creditScroll / linePitch + 1;
        int firstLine = lastLine - haltH;
        if (firstLine < 0) {
            firstLine = 0;
        }
        // The text origin starts at the bottom of the window (y 202) and rises by creditScroll
        // pixels.
        font.drawWrapped(creditBytes, creditLines, 88, 202 - creditScroll + firstLine * linePitch, firstLine, lastLine - firstLine, 17);
        // reset the clip to the full screen
        g1.setClip(0, 0, 176, 220);

        ScreenPainter.drawBarIcons(g1, -1, 1, -1, -1);

        creditScroll += scrollSpeed;
        // The scroll restarts only after the last line has cleared the top. For example, 40 lines
        // at a 16 px pitch reset after 640 + 128 + 16 = 784 px.
        if (creditScroll > textHeight + 128 + linePitch) {
            creditScroll = 0;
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
            if (canvas.isShown()) {
                fillBackground(screenGraphics, 0);
                loading = false;
                resetKeys();
                // Once the canvas is visible, state 10 restores dialog 3 and state 17 restores
                // menu 16, but only when no other dialog is recorded.
                if (state == 10 && (MenuNavigator.currentState == -1 || MenuNavigator.currentState == 3)) {
                    MenuNavigator.tryOpen(3, true);
                    // The extra message, text 80, is shown only after at least 6 plays, and only
                    // when nothing else is pending, open or locked.
                    if (retryCount >= 6 && activeDialog == -1 && roundResult == 0 && queuedTextCount() == 0 && !isLocked()
                            && (!messageOpen || ImageBank.hintCharacter != null && hintState != 2) && !Confetti.isActive()) {
                        pushText(TextRenderer.getString(80));
                    }
                } else if (state == 17 && (MenuNavigator.currentState == -1 || MenuNavigator.currentState == 16)) {
                    MenuNavigator.openMenu(16);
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
            // stateFrames counts update frames within the state, so the first phase 1 call sees 1.
            // Entry and exit reset it to 0 and restamp lastStartupTime.
            stateFrames++;
        } else {
            stateFrames = 0;
            lastStartupTime = currentTimeMillis;
        }

        switch (state) {
            case 0:
                switch (phase) {
                    case 1:
                        exitBool = false;
                        // The first update of state 0 switches to the splash screen and reads the
                        // MIDlet version for the credits and the resource index.
                        setScreen(1);
                        appVersion = getAppVersion();
                        loadIndex();
                        break;
                }
                break;
            case 1:
                switch (phase) {
                    case 1:
                        if (stateFrames == 1) {
                            // The splash sprite and its control bytes are created on the first
                            // frame only, and the animation is drawn centred at (88, 110).
                            splashSprite = loadSprite(0x1A0000, -1);
                            splashAnimControl = new byte[4];
                            startAnim(splashAnimControl, 0);
                        }

                        if (splashSprite != null) {
                            fillBackground(screenGraphics, 0);
                            drawFrame(screenGraphics, splashSprite, splashAnimControl, 88, 110, 0);
                            advanceFrame(splashSprite, splashAnimControl, false);
                            // Pixel data is released as soon as the control bytes report that the
                            // animation has finished.
                            if (splashAnimControl[3] != 0) requestGc();
                        }
                        // The splash ends only when the animation has finished and at least 4000
                        // ms have passed since the state was entered. splashAnimControl is
                        // allocated even when the sprite fails to load, so this check has an array
                        // to read.
                        if (splashAnimControl[3] != 0 && currentTimeMillis - lastStartupTime > 4000L) {
                            splashSprite = null;
                            splashAnimControl = null;
                            setScreen(2);
                        }
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case 0:
                        setBackdrop(true, false);
                        resetStep();
                        ImageBank.loadBackdrop();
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
                        MenuNavigator.openMenu(1);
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
                        setBackdrop(false, false);
                        break;
                    case 1:
                        screenGraphics.drawImage(ImageBank.logoImage, 0, 0, 0);
                        drawBlinkingLabel(false);
                        // A key from the mask 132096 leaves the title screen. mainMenuFrames is set to 1
                        // first, so state 5 does not restart the music already playing.
                        if (wasPressed(132096)) {
                            mainMenuFrames = 1;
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
                        setBackdrop(true, true);
                        break;
                    case 1:
                        // Music plays only on the first frame when the state was entered with
                        // mainMenuFrames 0, as after state 23. The increment below keeps it from
                        // replaying.
                        if (mainMenuFrames == 0) {
                            MusicPlayer.playTrack(1, false);
                        }
                        drawBackground(screenGraphics);
                        drawScreen(screenGraphics);
                        TextRenderer.setFont(0);
                        mainMenuFrames++;
                        // Dialog 2 is reopened whenever no menu or dialog is open, so closing it
                        // without changing state brings it straight back.
                        if (!MenuNavigator.active && !MenuNavigator.redraw) {
                            MenuNavigator.tryOpen(2, freshMainMenu);
                            freshMainMenu = false;
                        }
                        break;
                }
                break;
            case 7:
                switch (phase) {
                    case 0:
                        setBackdrop(true, true);
                        loadTextResource();
                        break;
                    case 1:
                        updateCredits();
                        break;
                    case 2:
                        unloadCredits();
                        break;
                }
                break;
            // State 8 stops the sound and resets the round, then shows a progress bar until
            // loading settles.
            case 8:
                switch (phase) {
                    case 0:
                        setBackdrop(true, false);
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
                            if (wasPressed(132096)) {
                                MenuNavigator.currentState = -1;
                                setScreen(10);
                            }
                        } else {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(getProgressPercent(), true);
                        }
                        drawLoadingTip();
                        break;
                }
                break;
            case 10:
                switch (phase) {
                    case 0:
                        setBackdrop(false, false);
                        break;
                    case 1:
                        // While backdropShown is set, the input state is reapplied on every frame,
                        // not just on entry.
                        if (backdropShown) {
                            setBackdrop(false, false);
                        }
                        updateFrame();
                        break;
                }
                break;
            case 12:
                switch (phase) {
                    case 0:
                        setBackdrop(true, false);
                        break;
                    case 1:
                        // The results logic runs before the HUD is drawn over it. Leaving the
                        // state calls BoardController.releaseCursor.
                        updateResults();
                        drawResults(screenGraphics);
                        break;
                    case 2:
                        BoardController.releaseCursor();
                        break;
                }
                break;
            case 13:
                switch (phase) {
                    case 0:
                        setBackdrop(true, false);
                        break;
                    case 1:
                        // The first frame only draws an empty progress bar; advanceRound runs from
                        // the second frame on.
                        if (stateFrames == 1) {
                            fillBackground(screenGraphics, 0);
                            drawScreen(screenGraphics);
                            drawProgressBar(0, true);
                        } else {
                            advanceRound();
                        }
                        break;
                }
                break;
            case 14:
                switch (phase) {
                    case 0:
                        setBackdrop(false, false);
                        break;
                    case 1:
                        fillBackground(screenGraphics, 0);
                        TextRenderer.setFont(0);
                        TextRenderer.drawIndexed(screenGraphics, 132, 88, 55, 17);
                        // Strings load on the first frame while text 132 is on screen. The third
                        // and later frames stop the sound and the loop, so the text is seen before
                        // the exit.
                        if (stateFrames > 2) {
                            exitGame();
                        } else if (stateFrames == 1) {
                            packRecordTable();
                        }
                        break;
                }
                break;
            case 15:
                switch (phase) {
                    case 0:
                        playerName = "";
                        pendingName = "";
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
                        enterLevelMap();
                        break;
                    case 1:
                        updateLevelMap();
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
                        setLanguage(0);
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
                        // run updateWorldComplete.
                        if (stateFrames == 1) {
                            setBackdrop(false, false);
                            initWorldComplete();
                            MusicPlayer.playTrack(2, false);
                        } else {
                            updateWorldComplete();
                        }
                        break;
                }
                break;
            case 20:
                switch (phase) {
                    case 0:
                        setBackdrop(true, true);
                        initHelp();
                        break;
                    case 1:
                        updateHelp();
                        break;
                    case 2:
                        closeHelp();
                        break;
                }
                break;
            case 21:
                break;
            case 22:
                switch (phase) {
                    case 0:
                        setBackdrop(true, false);
                        initTrophyScreen();
                        break;
                    case 1:
                        updateTrophyScreen();
                        break;
                    case 2:
                        closeTrophyScreen();
                        break;
                }
                break;
            case 23:
                switch (phase) {
                    case 0:
                        setBackdrop(true, false);
                        resetStep();
                        ImageBank.loadBackdrop();
                        break;
                    case 1:
                        // Once assets settle, state 23 returns to state 5. Leaving it zeroes
                        // mainMenuFrames, so state 5 plays its music on its first frame.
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
                        mainMenuFrames = 0;
                        break;
                }
                break;
            case 24:
                switch (phase) {
                    case 0:
                        setBackdrop(true, false);
                        MusicPlayer.stop();
                        resetStep();
                        resetResults();
                        break;
                    case 1:
                        // State 24 shows progress until runResetStep reports completion, then opens the
                        // results screen in state 12.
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
                        setBackdrop(true, false);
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
                        setBackdrop(true, false);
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
                        setBackdrop(true, false);
                        break;
                    case 1:
                        // Input is accepted only after ScreenPainter.drawYesNoPrompt returns true. The key goes
                        // to state 8 when a dialog is active and to state 25 otherwise.
                        if (ScreenPainter.drawYesNoPrompt(screenGraphics, false)) {
                            drawBlinkingLabel(false);
                            if (wasPressed(132096)) {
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
                        setBackdrop(true, false);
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
                        endingStep = 0;
                        setBackdrop(true, false);
                        break;
                    case 1:
                        // State 29 runs in two steps: confirming the intro sets creditsFromEnding and shows
                        // the outro, and confirming the outro opens the credits in state 7.
                        if (endingStep == 0) {
                            if (ScreenPainter.drawYesNoPrompt(screenGraphics, true)) {
                                drawBlinkingLabel(false);
                                if (wasPressed(132096)) {
                                    creditsFromEnding = true;
                                    ++endingStep;
                                }
                            }
                        } else {
                            ScreenPainter.drawMessageScreen(screenGraphics);
                            drawBlinkingLabel(false);
                            if (wasPressed(132096)) {
                                setScreen(7);
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }

        // The UI layer is drawn and updated after the state's own drawing, so menus and dialogs
        // appear on top.
        if (phase == 1) {
            if (state == 10) handleCheatCodes();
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
        updateBackdrop();
    }

    /**
     * Stops the sound and then the main loop; state 14 calls this.
     */
    private static void exitGame() {
        MusicPlayer.stop();
        stopLoop();
    }

    /**
     * True only when save slot 3 loads and either furthestLevel or furthestStage is positive.
     */
    public static boolean hasSavedGame() {
        if (loadSlot(3)) {
            if (furthestLevel > 0 || furthestStage > 0) return true;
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
        resetScriptState();
    }

    /**
     * Clears the per-round subsystems and sets repaintRequested, so the next updateFrame repaints even before
     * frameDrawn is set. The flag is passed on to setupSession.
     */
    private static void resetRound(boolean flag) {
        altBackground = !altBackground;

        managerCount = 0;
        repaintRequested = true;
        Confetti.stop();
        resetScriptState();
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
            if (!messageOpen && queuedTextCount() <= 0 || isLocked()) {
                if (!Confetti.isActive()) {
                    if (autoPlay) PipeBoard.step(BoardController.shiftHeld || moveSpeed == 0);
                    ParticleSystem.updateParticles();
                    int flipPrev = currentScreen();
                    updateGame();
                    // If updateGame switched screens, the frame stops here, so BoardController.tick never
                    // runs for a state that is no longer current.
                    if (currentScreen() != flipPrev) {
                        return;
                    }
                    BoardController.tick();
                    updateBolt();
                }

                updateDialogAndToast();
            }

            updateTick();
            updateMessage();
            updateHint();
            // The pause key pauses the sound before opening menu 3, so that menu 3 opens over
            // silence.
            if (wasPressed(262144)) {
                MusicPlayer.stopClip();
                MenuNavigator.openMenu(3);
            }
            // When activeDialog is 0, the second key shows message 72.
            if (activeDialog == 0 && wasPressed(524288)) {
                MenuNavigator.showConfirm(72, 72);
            }
        }

        if (frameDrawn || repaintRequested) paintFrame();
        drawMessageBox(screenGraphics);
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

/*
 * Runs the game's single canvas: a loop thread repaints it at a fixed frame interval, and each
 * paint advances timers and input bookkeeping and then dispatches the current screen's handler.
 * paintFrame composes the play screen in layers: a background and the first board layer go into a
 * back buffer, and that buffer is copied to the screen with an optional shake offset. The HUD,
 * gauge, hint text, opening banner, progress bar and end animation are drawn over it. Nearly all
 * state is held in static fields that other classes set and that this code reads.
 */

    public static byte redrawState;
    public static int globalCounter;
    public static Canvas canvas;
    public static boolean running;
    public static long deltaTime;
    public static long elapsedTime;
    public static long paintStartTime;
    public static int frameCount;
    /**
     * Ten times the frames per second, recomputed in paint after each fpsInterval.
     */
    public static int fps;
    public static long fpsStartTime;
    public static long fpsInterval;
    public static long lastFrameTime;
    public static boolean showFps;
    public static int updateCount;
    public static int oomRetries;
    public static int workX;
    public static int workY;
    /**
     * Action bits pressed since the last frame; paint clears them once the frame is handled.
     */
    public static int keysPressed;
    /**
     * Action bits currently down; paint adds new presses at the start of a frame and removes
     * releases at the end.
     */
    public static int keysHeld;
    public static int keysReleased;
    public static int lastKey;
    public static int framesSinceKey;
    public static char[][] textLines;
    public static boolean hintsDisabled;
    public static int bonusValue;
    public static int stageTimer;
    public static int remainingCount;
    public static int targetType;
    public static int gaugeValue;
    public static boolean gaugeFlash;
    public static int gaugeShake;
    public static boolean introDialog;
    public static int bannerTimer;
    public static boolean altBackground;
    public static byte[] endAnimation;
    public static byte[] progressAnimation;
    public static int blinkTick;
    public static boolean useBackBuffer = true;
    public static boolean boardVisible = true;
    public static boolean backgroundDirty;
    public static boolean fullRedraw;
    public static boolean backgroundRedrawn;
    public static int shakeFrames;
    public static int blankFrames;
    /**
     * Set while paintFrame runs, so a nested call returns without drawing.
     */
    public static boolean painting;

    /**
     * Clears the screen, then draws layers in a fixed order so that each one lands on top of the
     * previous one. Items after the final reset of the translation are drawn without the shake
     * offset.
     */
    private static void paintFrame() {
        Graphics screen = screenGraphics;
        // guard against re-entrant painting
        if (!painting) {
            painting = true;

            // Every frame starts from a fully cleared 176x220 screen, so any layer that is not
            // drawn below simply disappears.
            screen.setColor(16777215);
            screen.fillRect(0, 0, 176, 220);

            // While blankFrames counts down, the frame stays cleared and nothing else is drawn;
            // painting is reset before the early return, or every later frame would be skipped.
            if (blankFrames > 0) {
                blankFrames--;
                painting = false;
                return;
            }

            int xOffset = 0;
            int yOffset = 0;

            // screen shake
            if (shakeFrames > 0) {
                // Each axis gets a random jitter for the frame; the same offset moves the
                // back-buffer copy and the directly drawn layers, so they stay aligned.
                xOffset += randomRange(-1, 2);
                yOffset += randomRange(-1, 2);
                shakeFrames--;
            }

            Graphics frameGraphics = ImageBank.screenImage.getGraphics();
            backgroundRedrawn = false;

            // The background is only redrawn into the back buffer when marked dirty, so an
            // unchanged background costs nothing per frame.
            if (backgroundDirty) {
                if (ImageBank.boardBackground != null) {
                    if (useBackBuffer) {
                        ImageBank.boardBackground.drawLine(frameGraphics, 0, 12, 27, 0);
                    }
                    redrawState = 1;
                }
                // The background frame is picked from two flags: showTimer adds 0 (on) or 1 (off) and a
                // normal background adds 2, giving frames 0 to 3.
                int hudOffset = showTimer ? 0 : 1;
                if (!altBackground) {
                    hudOffset += 2;
                }
                ImageBank.levelBackground.drawLine(frameGraphics, hudOffset, 88, 118, 0);
                backgroundDirty = false;
                backgroundRedrawn = true;
            }

            // Board drawing later in this frame is shifted by this fixed offset.
            boardOffsetX = -2;
            boardOffsetY = 13;
            pushClip(frameGraphics);
            // The board layers are clipped to the 112x182 board area at (12,27), so pieces cannot
            // spill onto the HUD.
            frameGraphics.clipRect(12, 27, 112, 182);
            if (boardVisible) {
                PipeBoard.paintCells(frameGraphics, 0);
            }
            popClip(frameGraphics);

            // The back-buffer copy is only drawn with useBackBuffer set; without it, only the
            // layers drawn straight to the screen appear.
            if (useBackBuffer) {
                screen.drawImage(ImageBank.screenImage, xOffset, yOffset, 0);
            }

            // The shake offset is applied as a translation, so every later draw call moves with
            // the shaken back buffer.
            screen.translate(xOffset, yOffset);

            int layer = 1;
            pushClip(screen);
            screen.clipRect(12, 27, 112, 182);
            if (boardVisible) {
                PipeBoard.paintCells(screen, layer);
            }
            popClip(screen);

            // The board's own offset is added to the translation and removed again right after,
            // which leaves only the shake offset in place.
            screen.translate(boardOffsetX, boardOffsetY);
            PipeBoard.paintEdgeMarks(screen);
            screen.translate(-boardOffsetX, -boardOffsetY);

            if (gaugeEnabled) {
                // the shown gauge value eases toward its target
                int gaugeStep = (barTarget - gaugeValue) >> 1;
                gaugeValue += gaugeStep;
                if (gaugeStep == 0 && gaugeValue != barTarget) {
                    gaugeValue = barTarget;
                }
                int shownValue = gaugeValue;
                int scale = 100;
                // A positive bonus replaces the gauge value and uses a scale of 35 instead of 100,
                // so the bonus fills the gauge sooner.
                if (bonusValue > 0) {
                    shownValue = bonusValue;
                    scale = 35;
                }
                BitmapFont bitmapFont = ImageBank.gaugeSprite;
                int gaugeShakeY = 0;
                if (gaugeShake > 0) {
                    gaugeShakeY = randomRange(-2, 3);
                    gaugeShake--;
                }
                int anim, frame;
                // A full gauge (target 100) just loops animation 0; otherwise the fill frame is
                // proportional, for example value 50 with 8 frames gives 50*8/100 = 4, capped at
                // the last frame.
                if (barTarget == 100) {
                    anim = 0;
                    frame = playTicks % bitmapFont.getFrameCount(0);
                } else {
                    // Every third tick uses animation 2 instead of 1.
                    anim = playTicks % 3 > 1 ? 2 : 1;
                    int frames = bitmapFont.getFrameCount(anim);
                    frame = Math.min(shownValue * frames / scale, frames - 1);
                    int overlayAnim;
                    // gaugeFlash picks the flash overlay for exactly one frame, because it is
                    // cleared as soon as it is used.
                    if (gaugeFlash) {
                        overlayAnim = 5;
                        gaugeFlash = false;
                    } else {
                        overlayAnim = bonusValue > 0 ? 3 : 4;
                    }
                    bitmapFont.drawFrame(screen, overlayAnim, playTicks % bitmapFont.getFrameCount(overlayAnim), 137, 10 + gaugeShakeY, 0);
                }
                bitmapFont.drawFrame(screen, anim, frame, 137, 10 + gaugeShakeY, 0);
            }

            paintBolt(screen);
            drawHint(screen);

            // The top soft-key label is hidden while a dialog is active; the bottom label has no
            // such check.
            if (hudTopValue != null && activeDialog == -1) {
                TextRenderer.setFont(4);
                TextRenderer.setFontStyle(0);
                ImageBank.titleFont.drawLine(screen, hudTopLabel, 175, 158, 0);
                TextRenderer.setFont(0);
                TextRenderer.setFontStyle(1);
                TextRenderer.drawText(screen, hudTopValue, 172, 168, 24);
            }

            if (hudBottomValue != null) {
                TextRenderer.setFont(4);
                TextRenderer.setFontStyle(0);
                ImageBank.titleFont.drawLine(screen, hudBottomLabel, 175, 182, 0);
                TextRenderer.setFont(0);
                TextRenderer.setFontStyle(1);
                TextRenderer.drawText(screen, hudBottomValue, 172, 192, 24);
            }

            // The hint area shows nothing once the level has ended (roundResult non-zero) or while hintsDisabled is set.
            if (!hintsDisabled && roundResult == 0) {
                String hint = null;
                // A running challenge's text from buildHint takes priority over the objective text.
                if (challengeDelay == 0 && challengeTicks > 0) {
                    hint = buildHint(false);
                }

                if (hint == null && targetCount != -1) {
                    String text;
                    if (gameMode == 3) {
                        text = TextRenderer.getString(111);
                        if (remainingCount > 0) {
                            text = TextRenderer.replaceFirst(text + " " + TextRenderer.getString(112), "%1", Integer.toString(remainingCount));
                        }
                    } else if (gameMode == 8) {
                        text = TextRenderer.getString(524296);
                    } else if (targetCount != -1) {
                        text = TextRenderer.replaceFirst(TextRenderer.getString(114), "%1", Integer.toString(targetCount));
                        text = targetType == -1 ? TextRenderer.replaceFirst(text, " %2", "") :
                                TextRenderer.replaceFirst(text, "%2", targetType == -1 ? "?" : TextRenderer.getString(colorNamePluralIds[colorSlots[targetType]]));
                    } else if (scoreGoal != -1) {
                        text = TextRenderer.replaceFirst(TextRenderer.getString(113), "%1", Integer.toString(scoreGoal));
                    } else if (roundTimeLimit == 0) {
                        text = "?";
                    } else {
                        text = TextRenderer.replaceFirst(TextRenderer.getString(116), "%1", formatTime(roundTimeLimit, false, true, true));
                    }
                    hint = text;
                }

                // The text is drawn only while challengeTicks mod 10 is below 5, which makes it blink
                // in five-tick halves while a challenge runs.
                if (hint != null && challengeTicks % 10 < 5) {
                    TextRenderer.setFont(0);
                    TextRenderer.setFontStyle(1);
                    TextRenderer.drawTextWrapped(screen, hint, 153, 153, 40, 33);
                }
            }

            // The objective banner is drawn only while no menu or dialog is open and bannerTimer
            // is below 21.
            if (!MenuNavigator.active && !MenuNavigator.redraw && bannerTimer < 21) {
                TextRenderer.setFont(0);
                TextRenderer.setFontStyle(0);

                // The banner's full height is four text lines.
                int charDim = TextRenderer.lineHeight() << 2;
                int h = charDim;
                int centerY = 110;

                // At tick 2 of the banner, the intro dialog (19) opens if introDialog is set,
                // otherwise the hint for the current gameMode is shown.
                if (bannerTimer == 2 && activeDialog == -1) {
                    if (introDialog) {
                        showDialog(19);
                    } else {
                        showHint(gameMode);
                    }
                }

                // the banner opens, stays, then closes again
                if (bannerTimer >= 2) {
                    // Ticks 2 to 5 open the banner in quarters (0, 1/4, 1/2, 3/4 of the full
                    // height); it stays full through tick 15, and ticks 16 to 20 close it in
                    // fifths.
                    if (bannerTimer < 6) {
                        h = charDim * (bannerTimer - 2) >> 2;
                    } else if (bannerTimer >= 16) {
                        if (bannerTimer < 21) {
                            h = charDim - charDim * (bannerTimer - 16) / 5;
                        } else {
                            h = 0;
                        }
                    }
                } else {
                    h = 0;
                }

                if (h != 0) {
                    // The banner stays centred on y 110 as it grows, for example a height of 40
                    // starts at y 90.
                    int rectY = centerY - (h >> 1);

                    pushClip(screen);
                    screen.clipRect(12, rectY, 112, h);
                    screen.setColor(0);
                    screen.fillRect(12, rectY, 112, h);

                    String label;
                    if (gameMode == 3) {
                        label = TextRenderer.getString(111);
                        if (remainingCount > 0) {
                            label = TextRenderer.replaceFirst(label + " " + TextRenderer.getString(112), "%1", Integer.toString(remainingCount));
                        }
                    } else if (gameMode == 8) {
                        label = TextRenderer.getString(524296);
                    } else if (targetCount != -1) {
                        label = TextRenderer.replaceFirst(TextRenderer.getString(114), "%1", Integer.toString(targetCount));
                        label = targetType == -1 ? TextRenderer.replaceFirst(label, " %2", "") :
                                TextRenderer.replaceFirst(label, "%2", targetType == -1 ? "?" : TextRenderer.getString(colorNamePluralIds[colorSlots[targetType]]));
                        // Unlike the hint line, the banner adds the time limit to a target-count
                        // objective when one is set.
                        if (roundTimeLimit > 0) {
                            label = TextRenderer.replaceFirst(label + TextRenderer.getString(115), "%1", formatTime(roundTimeLimit, false, true, true));
                        }
                    } else if (scoreGoal != -1) {
                        label = TextRenderer.replaceFirst(TextRenderer.getString(113), "%1", Integer.toString(scoreGoal));
                    } else if (roundTimeLimit == 0) {
                        label = "?";
                    } else {
                        label = TextRenderer.replaceFirst(TextRenderer.getString(116), "%1", formatTime(roundTimeLimit, false, true, true));
                    }

                    TextRenderer.drawTextWrapped(screen, label, 68, 110, 112, 3);
                    screen.setColor(16777215);
                    // White borders mark the banner's top and bottom edges at its current height.
                    screen.drawLine(12, rectY, 124, rectY);
                    screen.drawLine(12, rectY + h - 1, 124, rectY + h - 1);
                    popClip(screen);
                }
            }

            if (showTimer) {
                int showAnimation = 0;
                int barOffset = 0;
                // overshoot counts end-animation ticks past 7; the bar's clip then slides right by
                // overshoot*99/21, for example 7 ticks gives an offset of 33.
                int overshoot = transitionTick - 7;

                if (roundResult == 1 && transitionTick > 7) {
                    barOffset = overshoot * 99 / 21;
                    // Past 21 ticks the overshoot is capped and the bar animation stops being
                    // drawn.
                    if (overshoot > 21) {
                        overshoot = 21;
                    } else {
                        showAnimation = 1;
                    }
                }

                // A barMaxValue of 0 skips the bar, which also keeps the fill division below from
                // dividing by zero.
                if (barMaxValue != 0) {
                    int blinkFrame = 0;
                    int pulseFrame = 0;

                    if (barShownValue < barMaxValue) {
                        // The bar blinks on a four-tick cycle once progress passes 75% of the
                        // maximum, and pulses on a ten-tick cycle until it is full.
                        if (barShownValue > 75 * barMaxValue / 100 && blinkTick % 4 < 2) {
                            blinkFrame = 1;
                        }
                        if (blinkTick % 10 <= 5) {
                            pulseFrame = 1;
                        }
                    }

                    ImageBank.progressBar.drawFrame(screen, 2, blinkFrame, 2, 6, 0);

                    screen.setColor(1511997);
                    screen.fillRect(4, 9, 99, 6);
                    screen.drawLine(5, 8, 101, 8);
                    screen.drawLine(5, 15, 101, 15);

                    pushClip(screen);
                    screen.clipRect(5 + barOffset, 6, 97 - barOffset, 12);

                    // Fill is scaled to a width of 103 pixels; value 50 of 100 gives 51.
                    int fill = barShownValue * 103 / barMaxValue;
                    if (overshoot > 0) {
                        // A positive overshoot stretches the fill by up to 22 pixels in quarters;
                        // overshoot 2 gives 114, so a fill of 51 becomes 51*114/103 = 56.
                        int stretched = 103 + (Math.min(4, overshoot) * 22 >> 2);
                        fill = fill * stretched / 103;
                    }

                    ImageBank.progressBar.drawFrame(screen, 3, blinkFrame, 2 + fill, 6, 0);
                    ImageBank.progressBar.drawFrame(screen, blinkFrame, pulseFrame, -123 + fill, 6, 0);

                    popClip(screen);
                    TextRenderer.setFont(0);
                    TextRenderer.drawText(screen, scoreLabel, 134, 11, 10);

                    if (showAnimation != 0) {
                        drawFrame(screen, ImageBank.progressBar, progressAnimation, 5 + barOffset, 12, 0);
                    }
                }
            }

            ParticleSystem.drawParticles(screen);

            // The end animation is drawn only after transitionTick passes 7, the same point at which the
            // bar starts sliding.
            if (transitionTick > 7) {
                drawFrame(screen, ImageBank.menuFrame, endAnimation, 68, 85, 0);
            }

            BoardController.paint(screen);
            // Resetting the translation to zero removes the shake, so confetti and the overlay are
            // drawn unshaken.
            screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
            Confetti.render(screen);
            drawMessage(screen);

            // darken the screen with diagonal lines while a menu is open
            if (MenuNavigator.active || MenuNavigator.redraw) {
                screen.setColor(0);
                // 45-degree lines on every second row starting point cover the whole 176x220
                // screen; i must reach past 220+176 so that the bottom-right corner is covered.
                for (int i = 0; i < 440; i += 2) {
                    screen.drawLine(0, i, 176, i - 176);
                }
            }

            painting = false;
        }
    }

    /**
     * Marks the background for redraw on the next paintFrame and raises the redraw flags.
     */
    public static void invalidateScreen() {
        backgroundDirty = true;
        fullRedraw = true;
        redrawState = 1;
    }

    /**
     * Shakes the next two painted frames.
     */
    public static void startShake() {
        shakeFrames = 2;
    }

    private static void flashScreen() {
        // The next two paintFrame calls only clear the screen and return.
        blankFrames = 2;
    }

    /**
     * Reads the entry into dataBuffer with readLevelChunk(id), then parses the sprite from offset
     * 0; a palette index of -1 is replaced with a fixed value first.
     */
    public static BitmapFont loadSprite(int id, int paletteIndex) {
        if (paletteIndex == -1) {
            paletteIndex = 16777215;
        }

        readLevelChunk(id);
        BitmapFont bitmapFont = new BitmapFont();
        bitmapFont.load(dataBuffer, 0, paletteIndex);

        return bitmapFont;
    }

    public GameEngine() {
        // run() repaints through this static reference, so the canvas must be constructed before
        // the loop thread starts.
        GameEngine.canvas = this;
        setFullScreenMode(true);
    }

    @Override
    public final synchronized void hideNotify() {
        // Records that the canvas was hidden and stops any playing music clip.
        loading = true;
        MusicPlayer.stopClip();
    }

    @Override
    public final synchronized void showNotify() {
    }

    /**
     * Advances the frame clock, lets the current screen handle the frame, then finishes the input
     * and FPS bookkeeping.
     */
    @Override
    public final synchronized void paint(Graphics graphics) {
        currentTimeMillis = System.currentTimeMillis();
        deltaTime = currentTimeMillis - lastFrameTime;
        lastFrameTime = currentTimeMillis;
        elapsedTime += deltaTime;
        screenGraphics = graphics;
        screenGraphics.setClip(0, 0, 176, 220);
        // Presses that arrived since the last frame become held before the screen handler reads
        // the key state.
        keysHeld |= keysPressed;
        paintStartTime = System.currentTimeMillis();
        try {
            if (!isDisabled()) {
                // oomRetries goes back to 0 after each frame that completes normally.
                handleStateEvent(currentScreen(), 1);
                updateCount++;
                oomRetries = 0;
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // After an out-of-memory error, garbage collection is requested at most 10 times in a
            // row before the retries stop.
            if (oomRetries < 10) {
                new StringBuffer().append("Out of memory retries: ").append(oomRetries).toString();
                requestGc();
                oomRetries++;
            }
        } catch (Error e) {
        }

        if (showFps) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(130, 8, 36, 24);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(130, 8, 36, 24);
            screenGraphics.setColor(65280);
            screenGraphics.drawString(new StringBuffer().append("").append(fps).toString(), 134, 12, 0);
        }

        // Releases are removed from the held set only after the frame is handled, so a key pressed
        // and released between two frames is still seen as pressed once.
        keysHeld &= ~keysReleased;
        keysPressed = 0;
        keysReleased = 0;
        framesSinceKey++;
        // lastKey is cleared after more than four frames pass without a key press.
        if (framesSinceKey > 4) {
            lastKey = 0;
        }
        frameCount++;
        long elapsed;
        if ((elapsed = currentTimeMillis - fpsStartTime) > fpsInterval) {
            // Multiplying by 10000 over milliseconds gives ten times the frame rate; 30 frames in
            // 3000 ms gives 100.
            fps = (int) (frameCount * 10000 / elapsed);
            frameCount = 0;
            fpsStartTime = currentTimeMillis;
        }
    }

    @Override
    public final synchronized void keyPressed(int keyCode) {
        int action = keyCodeToAction(keyCode);
        // A repeated press of the same action while pressedRecently() holds sets lastKey to 0 instead of
        // the action again.
        lastKey = (lastKey == action && pressedRecently()) ? 0 : action;
        framesSinceKey = 0;
        keysPressed |= action;
    }

    @Override
    public final synchronized void keyReleased(int keyCode) {
        keysReleased |= keyCodeToAction(keyCode);
    }

    @Override
    public final synchronized void keyRepeated(int keyCode) {
    }

    @Override
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            canvas.repaint();
            canvas.serviceRepaints();

            long frameTime = Math.max(0L, 142L - (System.currentTimeMillis() - startTime));
            if (frameTime >= 0) {
                try {
                    Thread.sleep(frameTime);
                } catch (InterruptedException e) {
                }
            }
        }
        // Once running is cleared, the loop ends, the display is cleared and the midlet is
        // destroyed.
        Display.getDisplay(midlet).setCurrent(null);
        midlet.destroyApp(true);
    }

    public final synchronized void commandAction(Command command, Displayable currentDisplayable) {
    }

/*
 * Runs a level-selection map, a multi-tap name-entry screen and the saving of settings and
 * progress into one 131-byte record-store record, all through static state that the methods share.
 * Each map update polls input through wasPressed and steps screenState. State 0 waits for input,
 * state 1 walks selectedLevel toward targetLevel, and state 2 waits before going back to 0. The
 * map then always repaints. Name entry keeps the committed name in playerName and the name plus
 * any pending character in pendingName, and commits the pending character on a timeout, on a
 * different key or on confirm. saveSlot and loadSlot each own a fixed byte range of the record,
 * and trophyTable rows are found by linear scans on their first, third and fourth entries.
 */
    public static boolean needsRepaint = true;
    public static final int[] layoutTable = {};
    public static int state;
    public static int previousState;
    public static BitmapFont mainAnimation;
    public static final byte[] dataTable = {};
    public static int[][] cells;
    public static int pageCount;
    /**
     * Map sub-state: 0 waits for input, 1 walks the cursor toward targetLevel, 2 pauses before
     * returning to 0.
     */
    public static int screenState;
    /**
     * Kept within 0..7 by selectLevel and the forward move in updateLevelMap.
     */
    public static int selectedLevel;
    public static int targetLevel;
    public static boolean unlockingLevel;
    public static byte[] mapAnimControl;
    /**
     * Decremented once per update in states 0 and 2; input is accepted, or state 2 ends, once it
     * drops below 0. It is reset to 15 by resetCursor and startMapWalk.
     */
    public static int inputDelay;
    public static boolean inputReady;
    /**
     * Cached label for the selected level; it is set to null whenever the selection changes so
     * paintLevelMap rebuilds it.
     */
    public static String trophyText;
    public static String playerName;
    /**
     * Holds playerName plus the character still being chosen, if any; it equals playerName when
     * nothing is pending.
     */
    public static String pendingName;
    /**
     * Digit key whose characters are being cycled, or -1 when no key is in progress.
     */
    public static int keyRowIndex;
    public static int keyCharIndex;
    /**
     * Set to 20 when a character is chosen and counted down on idle ticks; the pending character
     * is committed when it reaches 0.
     */
    public static int pendingCharTimer;
    public static char[][] charTable;
    /**
     * Saved as four bytes per entry in a 32-byte region, so it must hold no more than eight
     * entries.
     */
    public static boolean[] unlockedFlags;
    public static int bestTime;
    public static boolean hardUnlocked;
    public static int campaignScore;
    public static int furthestLevel;
    public static BitmapFont fallback;
	
	/**
	 * Gives item i a three-tick window starting at tick 3i. Before the window it returns 0, inside
	 * it returns a value stepped up from rangeStart, and after it returns rangeEnd. Example: i =
	 * 2, rangeStart 10, rangeEnd 40, revealTicks 7: the window is 6..8, elapsed is 1, and 10 +
	 * 30 * 1 / 3 = 20.
	 */
	private static int interpolate(int i, int rangeStart, int rangeEnd)
    {
        int windowStart;
        int windowEnd = (windowStart = 3 * i) + 3;
        int elapsed = revealTicks - windowStart;
        int value = 0;
        if (revealTicks >= windowStart)
        {
            value = revealTicks < windowEnd ? rangeStart + Math.abs(rangeEnd - rangeStart) * elapsed / 3 : rangeEnd;
        }
        return value;
    }
	
	/**
	 * Returns pageNum + 1. When that is 1 and there are no unlocks, bonus or, outside the
	 * campaign, trophyTask pattern to show, it skips one more step, and one further step when the result
	 * is 2 and resultsUnlockedMode is -1. Example: pageNum 0 with nothing to show gives 2, or 3 if
	 * resultsUnlockedMode is -1; pageNum 1 gives 2, or 3 if resultsUnlockedMode is -1.
	 */
	private static int nextResultsPage()
    {
        int targetPhase = pageNum;
        if (++targetPhase == 1 && !challengeDone && !finalRound && (trophyTask == null || campaignMode))
        {
            targetPhase++;
        }
        if (targetPhase == 2 && resultsUnlockedMode == -1)
        {
            targetPhase++;
        }
        return targetPhase;
    }
	
	/**
	 * Rewrites one slot's region of the single 131-byte record and keeps the other regions' bytes.
	 * Layout: 0–4 settings, 5–14 name, 15–38 scores, 39–48 game state, 49–93 entry flags and
	 * bestTime, 94–125 statCounters, 126–130 shownTips and puzzlesUnlocked. Returns false for an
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
                temp[0] = (byte)(tipsEnabled ? 1 : 0);
                temp[1] = (byte)TextRenderer.currentLanguage;
                temp[2] = (byte)(MenuNavigator.vibrationOn ? 1 : 0);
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
                temp[0] = (byte)furthestLevel;
                temp[1] = (byte)furthestStage;
                temp[2] = (byte)difficulty;
                temp[3] = (byte)(hardUnlocked ? 1 : 0);
                // flags takes two bytes and campaignScore four, both low byte first.
                temp[4] = (byte)unlockedModes;
                temp[5] = (byte)(unlockedModes >> 8);
                temp[6] = (byte)campaignScore;
                temp[7] = (byte)(campaignScore >> 8);
                temp[8] = (byte)(campaignScore >> 16);
                temp[9] = (byte)(campaignScore >> 24);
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

            case 5: // statCounters
            {
                offset = 94;
                temp = new byte[32];
                int off = 0;
                for (int i = 0; i < statCounters.length; i++) {
                    temp[off++] = (byte)statCounters[i];
                    temp[off++] = (byte)(statCounters[i] >> 8);
                    temp[off++] = (byte)(statCounters[i] >> 16);
                    temp[off++] = (byte)(statCounters[i] >> 24);
                }
                break;
            }

            case 6: // shownTips
            {
                offset = 126;
                temp = new byte[5];
                // Four bytes for shownTips, then the low byte of puzzlesUnlocked fills the last byte
                // of the record.
                temp[0] = (byte)shownTips;
                temp[1] = (byte)(shownTips >> 8);
                temp[2] = (byte)(shownTips >> 16);
                temp[3] = (byte)(shownTips >> 24);
                temp[4] = (byte)puzzlesUnlocked;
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
                RecordStore newStore = RecordStore.openRecordStore("blockstar", true);
                System.arraycopy(temp, 0, recordData, offset, temp.length);
                try
                {
                    newStore.addRecord(recordData, 0, recordData.length);
                } finally
                {
                    newStore.closeRecordStore();
                }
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
        // slotId: 0=settings, 1=playerName, 2=scores, 3=gamestate, 4=entryFlags, 5=statCounters, 6=shownTips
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
                tipsEnabled = recordData[0] == 1;
                TextRenderer.currentLanguage = recordData[1];
                MenuNavigator.vibrationOn = recordData[2] == 1;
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
                // furthestLevel and furthestStage are read as signed bytes, so only 0..127 return
                // unchanged, while difficulty is masked to 0..255.
                furthestLevel = recordData[offset++];
                furthestStage = recordData[offset++];
                difficulty = recordData[offset++] & 0xFF; // unsigned
                hardUnlocked = (recordData[offset++] & 0xFF) != 0;
                // Two bytes, low first, rebuilt and narrowed to a short.
                unlockedModes = (short)((recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8));
                campaignScore = (recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8) | ((recordData[offset++] & 0xFF) << 16) | ((recordData[offset++] & 0xFF) << 24);
                return true;
            }

            case 4: // entry flags
            {
                // The 44 flag bytes start at 49, and bestTime follows them at 93.
                setEntryFlags(recordData, 49);
                bestTime = recordData[93] & 0xFF;
                return true;
            }

            case 5: // statCounters
            {
                int offset = 94;
                for (int i = 0; i < statCounters.length; i++) {
                    // Height i sits at 94 + 4i, low byte first, matching the sequential order
                    // saveSlot writes.
                    statCounters[i] = (recordData[offset + i*4] & 0xFF) |
                                       ((recordData[offset + i*4 + 1] & 0xFF) << 8) |
                                       ((recordData[offset + i*4 + 2] & 0xFF) << 16) |
                                       ((recordData[offset + i*4 + 3] & 0xFF) << 24);
                }
                return true;
            }

            case 6: // shownTips
            {
                int offset = 126;
                shownTips = (recordData[offset++] & 0xFF) | ((recordData[offset++] & 0xFF) << 8) | ((recordData[offset++] & 0xFF) << 16) | ((recordData[offset++] & 0xFF) << 24);
                puzzlesUnlocked = recordData[offset++] & 0xFF;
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
            trophyText = null;
        }
        unlockingLevel = false;
        inputDelay = 15;
    }
	
	private static void enterLevelMap()
    {
        blinkCount = 0;
        MusicPlayer.playTrack(2, true);
    }
	
	/**
	 * Animations are released before MusicPlayer is stopped.
	 */
	static void releaseResources()
    {
        ImageBank.releaseMap();
        MusicPlayer.stop();
    }
	
	/**
	 * Runs one tick of the map. It clears inputReady, then steps the state machine and the map
	 * animation only while no menu is active or redrawing, and paints on every tick regardless.
	 */
	private static void updateLevelMap()
    {
        inputReady = false;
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
                    inputReady = true;
                    if (wasPressed(262144))
                    {
                        MusicPlayer.stopClip();
                        MenuNavigator.openMenu(16);
                        break;
                    }
                    if (wasPressed(394240))
                    {
                        // Entering resumes at furthestStage only for the furthest level reached; any
                        // other level starts at step 0. Example: furthestLevel 3 with selectedLevel 3
                        // uses furthestStage, while selectedLevel 1 uses 0.
                        setLevel(selectedLevel, furthestLevel != selectedLevel ? 0 : furthestStage);
                        setScreen(8);
                        return;
                    }
                    if(wasPressed(2064)) {
                        // Forward moves stop at the furthest level reached and never pass 7;
                        // backward moves stop at 0. With furthestLevel 2 and selectedLevel 2, the
                        // cursor stays at 2.
                        selectLevel(Math.min(selectedLevel + 1, Math.min(7, furthestLevel)));
                        return;
                    }
                    if (wasPressed(520)) {
                        selectLevel(Math.max(0, selectedLevel - 1));
                        return;
                    }
                }
                break;

            case 1:
                // Once mapAnimControl[3] is nonzero, each tick moves one level toward targetLevel.
                // Example: from 2 toward 4, the cursor moves to 3, then 4, and the next tick sees
                // a match and enters state 2.
                if (mapAnimControl[3] != 0)
                    if (selectedLevel == targetLevel)
                    {
                        updateCursorRecord();
                        screenState = 2;
                    } 
                    else
                    {
                        selectedLevel++;
                        trophyText = null;
                        startAnim(mapAnimControl, 16 + selectedLevel - 1);
                    }
                break;

            case 2:
                // Waits out the inputDelay set by startMapWalk, then selectLevel puts the screen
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
            advanceFrame(ImageBank.mapSprites, mapAnimControl, true);
        }
        paintLevelMap(screenGraphics);
    }
	
	/**
	 * Writes header 0 + level while input is locked and 8 + level otherwise; selectLevel also uses
	 * 8 + level, and the walk uses 16 + level - 1.
	 */
	private static void updateCursorRecord()
    {
        byte dst[];
        int dstPos;
        if(unlockingLevel)
        {
            dst = mapAnimControl;
            dstPos = 0;
        } else
        {
            dst = mapAnimControl;
            dstPos = 8;
        }
        startAnim(dst, dstPos + selectedLevel);
    }
	
	/**
	 * Draws the background and the map, then the frames for the levels reached. Frames 25 and up
	 * and 1 and up are counted by mapCount, and the newest level's frames are held back during a
	 * locked walk. Example: furthestLevel 3 always draws frames 25, 26 and 1–3, and adds 27 unless a
	 * locked walk is running.
	 */
	static void paintLevelMap(Graphics g)
    {
        ImageBank.mapBackground.drawGlyphs(0, 88, 110, 0);
        ImageBank.mapSprites.drawGlyphs(0, 88, 110, 0);
        int mapCount = Math.min(7, furthestLevel);
        for (int i = 0; i < mapCount - 1; i++) {
            ImageBank.mapSprites.drawGlyphs(25 + i, 88, 110, 0);
        }

        if (screenState == 0 || screenState == 2 || !unlockingLevel) {
            ImageBank.mapSprites.drawGlyphs(25 + mapCount - 1, 88, 110, 0);
        }

        for(int i = 0; i < mapCount; i++)
        {
            ImageBank.mapSprites.drawGlyphs(1 + i, 88, 110, 0);
        }

        // Effects are hidden while the cursor walks between levels.
        if (screenState != 1) {
            Confetti.render(g);
        }

        if (screenState == 0 || !unlockingLevel) {
            ImageBank.mapSprites.drawGlyphs(1 + mapCount, 88, 110, 0);
        }
        
        drawFrame(g, ImageBank.mapSprites, mapAnimControl, 88, 110, 0);
        drawScreen(g);
        if(screenState == 0)
        {
            // Text ids and the marker frame are offset by selectedLevel, so each level has its own
            // title, subtitle and marker.
            int titleId = 131072 + selectedLevel;
            int subtitleId = 131088 + selectedLevel;
            int markerFrame = 23 + selectedLevel;
            BitmapFont map = ImageBank.mapSprites;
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
            if(trophyText == null)
                trophyText = buildTrophyText();
            TextRenderer.drawText(g, trophyText, a, y0 - 2 + spacing, 3);
        }
        if(inputReady)
            drawBlinkingLabel(furthestLevel > 0);
        drawScreenTitle(g, 31);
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
        trophyText = null;
        unlockingLevel = false;
        startAnim(mapAnimControl, 8 + selectedLevel);
    }
	
	/**
	 * Starts a walk in state 1 from levelId, with negatives raised to 0, to step. When flag is
	 * set, input stays locked during the walk and a flash starts at the target's Layout offset,
	 * shifted by 15 on both axes from the map origin.
	 */
	private static void startMapWalk(int levelId, int step, boolean flag)
    {
        if (levelId < 0)
            levelId = 0;
        screenState = 1;
        inputDelay = 15;
        selectedLevel = levelId;
        targetLevel = step;
        trophyText = null;
        unlockingLevel = flag;
        if (flag)
            Confetti.startFlash(88 + TableData.offsets[0][targetLevel] + 15, 110 + TableData.offsets[1][targetLevel] + 15);
        updateCursorRecord();
    }
	
	/**
	 * Builds text string 125 followed by collected/total; for example, 3 of 5 rows for the level
	 * having a nonzero fourth entry gives "…3/5".
	 */
	private static String buildTrophyText()
    {
        int collected = countTrophies(selectedLevel, true);
        int total = countTrophies(selectedLevel, false);
        return new StringBuffer().append(TextRenderer.getString(125)).append(collected).append("/").append(total).toString();
    }
	
	private static void updateNameEntry()
    {
        // A blank name plus this mask abandons entry and returns to screen 5 without saving.
        if(playerName.trim().length() == 0 && wasPressed(524288))
        {
            playerName = "";
            resetTextState();
            setScreen(5);
            return;
        }
        handleKeyPresses();
        paintTextEntry();
        // Confirming commits the pending character first, so the saved name includes it.
        if(wasPressed(393216) && playerName.trim().length() > 0)
        {
            commitPendingChar();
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
        drawScreenTitle(g, 31);
        drawPrompt(g, 98, false);
        TextRenderer.setFont(0);
        // The cursor shows on every other updateCount value and only while the name has fewer
        // than six characters.
        boolean showCursor = updateCount % 2 == 0 && playerName.length() < 6;
        // The name is positioned by the width of pendingName, which includes the pending
        // character, so the whole text stays centered on x = 88 as the pending character is drawn
        // beside it.
        int nameWidth = TextRenderer.textWidth(pendingName);
        TextRenderer.drawText(g, playerName, 88 - (nameWidth >> 1), 116, 20);
        String cursor;
        int caretX;
        int cursorW;
        // With nothing pending, caretX lands past the text by one pixel plus the dash width; with a
        // character pending, it lands one pixel past.
        if(pendingCharTimer == 0)
        {
            cursor = "-";
            caretX = 88 + (nameWidth >> 1) + 1;
            cursorW = TextRenderer.textWidth("-");
        } else
        {
            // the character still being chosen with repeated key presses
            cursor = pendingName.substring(pendingName.length() - 1);
            caretX = 88 + (nameWidth >> 1);
            cursorW = 1;
        }
        caretX += cursorW;
        if(showCursor)
        {
            if(playerName.trim().length() == 6)
                cursor = "";
            TextRenderer.setFontStyle(1);
            TextRenderer.drawText(g, cursor, caretX, 116, 24);
            TextRenderer.setFontStyle(0);
        }
        // The confirm icons show only once the name has a non-blank character.
        ScreenPainter.drawBarIcons(g, -1, -1, playerName.trim().length() > 0 ? 0 : -1, playerName.trim().length() > 0 ? 83 : 4);
    }
	
	/**
	 * Drops any pending character and key cycle by making pendingName equal the committed name.
	 */
	private static void resetTextState()
    {
        pendingCharTimer = 0;
        keyRowIndex = -1;
        keyCharIndex = 0;
        pendingName = playerName;
    }
	
	/**
	 * Copies pendingName into playerName, so a pending character becomes part of the name; with
	 * nothing pending the name is unchanged.
	 */
	private static void commitPendingChar()
    {
        playerName = pendingName;
        resetTextState();
    }
	
	/**
	 * Multi-tap input. Each check overrides the one before, so when several masks match, the last
	 * matching digit wins.
	 */
	private static void handleKeyPresses()
    {
        int keyId = -1;
        if(wasPressed(32))
            keyId = 0;
        if(wasPressed(64))
            keyId = 1;
        if(wasPressed(128))
            keyId = 2;
        if(wasPressed(256))
            keyId = 3;
        if(wasPressed(512))
            keyId = 4;
        if(wasPressed(1024))
            keyId = 5;
        if(wasPressed(2048))
            keyId = 6;
        if(wasPressed(4096))
            keyId = 7;
        if(wasPressed(8192))
            keyId = 8;
        if(wasPressed(16384))
            keyId = 9;
        // Deleting removes a committed character only when nothing is pending; with a character
        // pending, resetTextState just discards it.
        if(wasPressed(524296))
        {
            if(playerName.length() > 0 && pendingCharTimer == 0)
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
                commitPendingChar();
                charIndex = 0;
            }
            keyCharIndex = charIndex;
            keyRowIndex = keyId;
            appendChar(charTable[keyRowIndex][keyCharIndex]);
            return;
        }
        // The timer runs only on ticks with no digit key, and reaching zero commits the pending
        // character.
        if(pendingCharTimer > 0)
        {
            pendingCharTimer--;
            if(pendingCharTimer == 0)
                commitPendingChar();
        }
    }
	
	/**
	 * At six characters nothing becomes pending, so the key press has no visible effect.
	 */
	private static void appendChar(char c)
    {
        if(playerName.length() < 6)
        {
            pendingCharTimer = 20;
            pendingName = playerName + c;
        }
    }
	
	/**
	 * resetTextState after saving keeps pendingName equal to the stored name.
	 */
	private static void saveName()
    {
        saveSlot(1);
        resetTextState();
    }
	
	/**
	 * If loading fails, playerName keeps its old value, and pendingName is then synced to it.
	 */
	public static void loadName()
    {
        loadSlot(1);
        resetTextState();
    }
	
	/**
	 * Fills trophyTable with 44 rows from createTask. The first arguments use each of 0..43 once. Rows
	 * 0–39 come in groups of five that share a third argument from 0 to 7, with second arguments
	 * 0, 0, 0, 1, 2 in each group, and rows 40–43 use second arguments 3–6 with -1.
	 */
	private static void initTrophies()
    {
        trophyTable = new int[44][];
        trophyTable[0] = createTask(10, 0, 0);
        trophyTable[1] = createTask(8, 0, 0);
        trophyTable[2] = createTask(9, 0, 0);
        trophyTable[3] = createTask(0, 1, 0);
        trophyTable[4] = createTask(34, 2, 0);
        trophyTable[5] = createTask(21, 0, 1);
        trophyTable[6] = createTask(11, 0, 1);
        trophyTable[7] = createTask(25, 0, 1);
        trophyTable[8] = createTask(1, 1, 1);
        trophyTable[9] = createTask(32, 2, 1);
        trophyTable[10] = createTask(30, 0, 2);
        trophyTable[11] = createTask(13, 0, 2);
        trophyTable[12] = createTask(26, 0, 2);
        trophyTable[13] = createTask(2, 1, 2);
        trophyTable[14] = createTask(35, 2, 2);
        trophyTable[15] = createTask(16, 0, 3);
        trophyTable[16] = createTask(31, 0, 3);
        trophyTable[17] = createTask(17, 0, 3);
        trophyTable[18] = createTask(4, 1, 3);
        trophyTable[19] = createTask(36, 2, 3);
        trophyTable[20] = createTask(12, 0, 4);
        trophyTable[21] = createTask(14, 0, 4);
        trophyTable[22] = createTask(27, 0, 4);
        trophyTable[23] = createTask(3, 1, 4);
        trophyTable[24] = createTask(33, 2, 4);
        trophyTable[25] = createTask(22, 0, 5);
        trophyTable[26] = createTask(15, 0, 5);
        trophyTable[27] = createTask(19, 0, 5);
        trophyTable[28] = createTask(5, 1, 5);
        trophyTable[29] = createTask(37, 2, 5);
        trophyTable[30] = createTask(24, 0, 6);
        trophyTable[31] = createTask(20, 0, 6);
        trophyTable[32] = createTask(28, 0, 6);
        trophyTable[33] = createTask(6, 1, 6);
        trophyTable[34] = createTask(38, 2, 6);
        trophyTable[35] = createTask(23, 0, 7);
        trophyTable[36] = createTask(29, 0, 7);
        trophyTable[37] = createTask(18, 0, 7);
        trophyTable[38] = createTask(7, 1, 7);
        trophyTable[39] = createTask(39, 2, 7);
        trophyTable[40] = createTask(40, 3, -1);
        trophyTable[41] = createTask(41, 4, -1);
        trophyTable[42] = createTask(42, 5, -1);
        trophyTable[43] = createTask(43, 6, -1);
        if(44 != trophyTable.length)
            new StringBuffer().append("incorrect Thropies[] size. Please fix to: ").append(44).toString();
    }
	
	/**
	 * Counts rows whose first entry equals coinId; with coinValue true, only rows whose fourth
	 * entry is nonzero are counted.
	 */
	private static int countTrophies(int worldId, boolean earnedOnly)
    {
        int i = 0;
        for(int j = 0; j < trophyTable.length; j++)
        {
            int cell[];
            if((cell = trophyTable[j])[0] != worldId)
                continue;
            if(!earnedOnly || cell[3] != 0)
                i++;
        }
        return i;
    }
	/**
	 * Counts rows whose third entry is 2 and whose fourth entry is still 0.
	 */
	private static int countUnearnedSpecialTrophies()
    {
        int trophyCount = 0;
        for(int i = 0; i < trophyTable.length; i++)
        {
            int cell[] = trophyTable[i];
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
        for(int i = 0; i < trophyTable.length; i++)
        {
            int[] cell = trophyTable[i];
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
        for(int i = 0; i < trophyTable.length; i++)
        {
            int[] cell = trophyTable[i];
            if(cell[0] == id && cell[2] == 1)
                return cell;
        }

        return null;
    }
	
	/**
	 * Matches only on the third entry, so the first row of any id with that value is returned, or
	 * null.
	 */
	private static  int[] findTrophyByType(int trophyType)
    {
        for(int element = 0; element < trophyTable.length; element++)
        {
            int[] cell = trophyTable[element];
            if(cell[2] == trophyType)
                return cell;
        }

        return null;
    }
	
	/**
	 * Returns the first row with this id whose third entry is 2, or null.
	 */
	private static int[] findSpecialTrophy(int worldId)
    {
        for(int i = 0; i < trophyTable.length; i++)
        {
            int[] cell = trophyTable[i];
            if(cell[0] == worldId && cell[2] == 2)
                return cell;
        }

        return null;
    }

	// Frames of glow after a ring rotation of the scrolling rows: PipeBoard.step sets 2 and counts it down.
	public static int glowTimer;
	// Phase request that PipeBoard.step leaves (3) after a settle-and-group pass.
	public static int nextPhase;
	// Auto-sort (autoMove 1..7): stop at once instead of walking the hint cell on to the next free cell.
	public static boolean noHint;
	// Debug: PipeBoard.paintEdgeMarks marks every bottom edge cell, in magenta.
	public static boolean highlightAll;
	// Lets PipeBoard.step group idle same-colour cells into rectangular tiles (findTileBounds, tryGrowTile, markEdges).
	public static boolean autoFlow = true;
	// While boardLock locks the board, PipeBoard.step kills the first live cells of its scan.
	public static boolean autoSolve;
	// 0 while nothing holds the cursor's group counter back; BoardController floods and shows "x n" only then.
	public static int busyState;
	// Above 0 while BoardController floods the group under the cursor each tick and draws its size.
	public static int comboTimer;
	// Debug: every FIRE toggles BoardController.locked.
	public static boolean alwaysToggleLock;
	// Debug: every FIRE toggles BoardController.locked (second switch, same effect).
	public static boolean forceToggleLock;
	// Debug: BoardController draws the diamond cursor even when a cursor sprite exists.
	public static boolean drawPlainCursor;
	// Debug command from BoardController's edit keys ('*' sets 1); 0 = none.
	public static int pendingCommand;

	// New board cell record, one byte per slot 0..24 (see the cell map above updateUnit and drawUnit).
	public static byte[] newCell() {
		return new byte[25];
	}

	// Zeroes every slot of a cell but marks it for repaint (17); PipeBoard.reset then writes its x, y and border
	// flag (slots 0..2).
	public static void initCell(byte[] cell) {
		for (int i = 0; i < cell.length; i++) cell[i] = 0;
		cell[17] = 1;
	}

	// Turns the cell into a fresh idle live block (state 1) of a random colour 0..colorCount-1 that flows the
	// board's way (slot 15 = PipeBoard.direction): kind, motion, marks and timers are cleared; x, y, border
	// flag (0..2) and scan mark (13) stay.
	public static void resetCell(byte[] cell) {
		for (int i = 4; i < cell.length; i++) if (i != 13) cell[i] = 0;
		cell[3] = 1;
		cell[4] = (byte) randomRange(0, colorCount);
		cell[15] = (byte) PipeBoard.direction;
		cell[16] = 1;
		cell[17] = 1;
	}

	// Sets minCol..maxRow to the tile rectangle holding the cell, walking along its row and column while the
	// slot-18 border piece links on (adjacencyTable); a cell in no tile (0) gives its own square.
	public static void findTileBounds(byte[] cell) {
		minCol = maxCol = cell[0];
		minRow = maxRow = cell[1];
		if (cell[18] != 0) {
			while (fits(adjacencyTable[PipeBoard.cells[minCol + cell[1] * 10][18]], 3)) minCol--;
			while (fits(adjacencyTable[PipeBoard.cells[maxCol + cell[1] * 10][18]], 4)) maxCol++;
			while (fits(adjacencyTable[PipeBoard.cells[cell[0] + minRow * 10][18]], 1)) minRow--;
			while (fits(adjacencyTable[PipeBoard.cells[cell[0] + maxRow * 10][18]], 2)) maxRow++;
		}
	}

	// Grows minCol..maxRow by the line beyond its dir side when every cell of that line canMergeWith cell and
	// belongs to no tile yet (every caller passes false for both flags). True if grown.
	public static boolean tryGrowTile(byte[] cell, int dir, boolean takeTiled, boolean relabel) {
		int dx = PipeBoard.dxOffsets[dir];
		int dy = PipeBoard.dyOffsets[dir];
		int x0 = dx < 0 ? minCol - 1 : dx > 0 ? maxCol + 1 : minCol;
		int x1 = dx == 0 ? maxCol : x0;
		int y0 = dy < 0 ? minRow - 1 : dy > 0 ? maxRow + 1 : minRow;
		int y1 = dy == 0 ? maxRow : y0;
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++) {
				byte[] other = PipeBoard.cellAt(x, y);
				if (!canMergeWith(cell, other) || other[18] != 0) return false;
			}
		minCol = Math.min(minCol, x0);
		maxCol = Math.max(maxCol, x1);
		minRow = Math.min(minRow, y0);
		maxRow = Math.max(maxRow, y1);
		return true;
	}

	// True when dirs lists dir.
	public static boolean fits(int[] dirs, int dir) {
		for (int i = 0; i < dirs.length; i++) if (dirs[i] == dir) return true;
		return false;
	}

	// One-byte form of a cell for layouts and undo snapshots: -1 (0xFF) when not a live block,
	// else kind (slot 5) << 4 | colour (slot 4, 15 for none).
	public static int cellKind(byte[] cell) {
		if (cell[3] != 1 || cell[19] != 0) return -1;
		return (cell[5] & 7) << 4 | cell[4] & 15;
	}

	// Rebuilds a cell from its cellKind byte: 0xFF leaves it empty (state 0), else a live block of that kind and
	// colour (15 = none).
	public static void setCellValue(byte[] cell, int value) {
		resetCell(cell);
		if ((value & 0xFF) == 0xFF) {
			cell[3] = 0;
		} else {
			cell[4] = (byte) ((value & 15) == 15 ? -1 : value & 15);
			cell[5] = (byte) (value >> 4 & 7);
		}
	}

	// Sets the cell's kind/state (slot 5): 0 plain, 1 colour bomb, 2 row, 3 column, 4 area, 5 chain, 6 busy, 7 stone.
	public static void setKind(byte[] cell, int kind) {
		cell[5] = (byte) kind;
		cell[17] = 1;
	}

	// Copies a cell's contents (slots 3 on) into dst, which keeps its own x, y and border flag; dst is redrawn.
	public static void copyTile(byte[] src, byte[] dst) {
		System.arraycopy(src, 3, dst, 3, src.length - 3);
		dst[17] = 1;
	}

	// A stone's crush (canAttackTarget held): the struck cell gets the blast mark (slot 20 = 2) that detonate
	// gives the cells it hits, and is redrawn.
	private static void markCrushed(byte[] attacker, byte[] victim) {
		victim[20] = 2;
		victim[17] = 1;
	}

	// After a blast (detonate) or a FIRE that cleared no group: scores the plain blocks the blast removed
	// (removedCount, counted by removeUnit) like a chain of that length in scoreChain, then clears the count.
	public static void onBoardChanged() {
		if (removedCount > 0) {
			accumulateScore(removedCount * (removedCount + colorCount * 6 >> 1) + 10 * (colorCount - 3));
			clearedBlocks += removedCount;
			removedCount = 0;
		}
	}

	// Feedback when a special piece goes off: a short vibration while the vibration option is on
	// (MenuNavigator.enabled, settings slot 0 byte 2).
	private static void playSpecialEffect() {
		if (MenuNavigator.vibrationOn) Display.getDisplay(midlet).vibrate(100);
	}

	// Value of a trophy record just granted by startTask: how many trophies of its world (slot 0) are now held.
	private static int evaluateTask(int[] task) {
		return countTrophies(task[0], true);
	}

	// Colour for a new colour bomb: 0..colorCount-1, each weighted 1 + its count in PipeBoard.tileCounts.
	private static int pickWeighted() {
		int total = 0;
		for (int i = 0; i < colorCount; i++) total += PipeBoard.tileCounts[i] + 1;
		int r = randomRange(0, total);
		for (int i = 0; i < colorCount; i++) if ((r -= PipeBoard.tileCounts[i] + 1) < 0) return i;
		return colorCount - 1;
	}

	// HUD step of advanceFrame (mode 4 passes false, mode 7 true): eases the score bar (drawHud)
	// while it shows or in timed play.
	private static void drawHudIfShown(boolean timed) {
		if (showTimer || timed) drawHud();
	}

	// Retries the current round (failure prompts 12 and 13, pause-menu restart): counts the retry and restarts
	// the round in place with resetRound(false), which keeps retryCount and easierRetry (state 8 would clear them),
	// and closes the prompt's menu state, as the other menu exits do.
	public static void retryRound() {
		retryCount++;
		resetRound(false);
		MenuNavigator.currentState = -1;
	}
}
