/*
 * Runs the per-frame game logic, with all state held in public static fields that PipeBoard, BoardController and
 * ParticleSystem also read or change. updateGame is the main step. Once the startup counter
 * gameState has reached 21 and no transition is running (cooldown2 == 0), it adds to the elapsed
 * time and calls updateDrop and then updateSpawn. It then applies tuning for the current
 * ambientMode, ticks timers and a queue of timed events, and finally rebuilds the HUD strings.
 * While cooldown2 is nonzero, handleState runs a transition sequence through updateIntro or
 * updateWait instead. updateMenu moves play to the next round or level once a round is over.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// Game canvas: per-frame update steps for the menu, game, intro, spawn and drop phases.
public final class GameEngine extends Canvas implements Runnable, CommandListener {
	public static boolean running = true;
	public static final int[] stepOffsets = {0, 0, 6, 7, 8, 9, 10, 11};
	public static int menuIndex;
	public static boolean musicOn = true;
	public static final int[] fieldLeft;
	public static final int maxCells;
	public static final int[] cellYOffsets;
	public static GloftBLST midlet;
	public static boolean drawStep;
	public static long frameDelta;
	public static long lastFrameTime;
	public static Graphics screenGraphics;
	public static int pendingState;
	public static int nextState;
	public static final int[] pieceTypes;
	public static int[] levelProgress;
	public static byte menuMode;
	public static String[] textLines;
	public static int scrollOffset;
	public static int scrollLimit;
	public static int keyState;
	public static boolean paused;
	public static int selectedIndex;
	public static int highlightIndex;
	public static byte[] saveData;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static int menuCount;
	public static int menuTop;
	public static byte[] levelFlags;
	public static int hintStage;
	public static int hintTimer;
	public static char[][] charTable;
	/**
	 * Index of the next queued event to replay from the
	 * bulletsX/bulletsY/bulletsDir/bulletsLife/enemyX/enemyY arrays; replay goes on while it is
	 * below enemyCount.
	 */
	public static byte dirByte;
	public static byte countdown;
	public static byte bonus;
	public static byte entityColumn;
	public static byte entityRow;
	/**
	 * Event countdown: it counts down to 1, then a hint is pushed, and then it drops to 0 once
	 * getDelay() returns 0.
	 */
	public static int stateTimer;
	public static int bonusCount;
	public static boolean active;
	public static int queued;
	public static byte[] bulletsX;
	public static byte[] bulletsY;
	public static byte[] bulletsDir;
	public static byte[] bulletsLife;
	public static int[] enemyX;
	public static int[] enemyY;
	public static boolean[] doneFlags;
	public static int enemyCount;
	public static boolean dirty2;
	public static boolean entityFlag;
	public static int countdownValue;
	public static int cameraTarget;
	public static int resetCount;
	public static boolean blocked;
	public static int ambientMode;
	public static short soundId;
	public static boolean endOfRound;
	public static int flags;
	/**
	 * -1 means no dialog; updateMenu, updateGame and handleState each take another path when it is
	 * set.
	 */
	public static int activeDialog;
	public static int difficulty;
	public static boolean introAlt;
	public static boolean bonusActive;
	public static boolean autoFlag;
	public static boolean leftHeld;
	public static boolean flying;
	public static int airTime;
	public static int actionPoints;
	public static int animOffset;
	public static int animPeriod;
	public static int animDelay;
	public static int animPeriod2;
	public static boolean animPaused;
	public static int animFrame;
	public static int animFrames;
	public static int boxW;
	public static int columnCount;
	public static int bonusDrops;
	public static int bombCount2;
	public static int bombType;
	public static int blockIndex;
	public static int bonusType;
	public static int hitTimer;
	public static int stageId;
	public static boolean canAdvance;
	public static boolean hitDone;
	public static int current;
	public static boolean alert;
	public static int frameCountdown;
	public static int sfxPriority;
	public static int baseSpeed;
	public static boolean changed;
	/**
	 * Nonzero while an overflow fade is running in updateDrop; each row clear lowers it by one.
	 */
	public static int fadeCounter;
	public static int fireRate;
	/**
	 * Progress for the primary pipe. updateDrop raises it by one each frame, or once per ten
	 * frames when slowed, and clears a row when it reaches PipeBoard.edgeLoad; a clear resets it to
	 * 0.
	 */
	public static int musicTempo;
	/**
	 * Progress for the second pipe while bonusActive, kept the same way as musicTempo.
	 */
	public static int musicTrack;
	/**
	 * Per-frame scale that updateDrop recomputes from baseSpeed and the pipe size before it is
	 * passed to PipeBoard.edgeLoad.
	 */
	public static int musicVolume;
	public static int musicPan;
	/**
	 * 0 means normal play; any other value routes updateGame to handleState, where 1 runs the
	 * intro and other values run the wait screen.
	 */
	public static int cooldown2;
	/**
	 * Step of the transition sequence in handleState: steps 0 to 42 are animated, and later steps
	 * wait for input.
	 */
	public static int transitionTick;
	public static int animCounter3;
	public static int animBudget;
	public static int animPeriod3;
	/**
	 * Tick limit of a timed round, compared with animTick3; 0 turns the time-up check off.
	 */
	public static int bonusLimit;
	public static int movesLeft;
	/**
	 * Score goal; -1 means the round has no goal.
	 */
	public static int barGoal;
	public static int barWidth;
	public static int instrumentAttack;
	public static int[] bestScores;
	public static int[] bestTimes;
	public static boolean barAnimating;
	public static int barTarget;
	public static int cooldown;
	public static boolean bonusShown;
	public static boolean hudFlag;
	public static int bonusLevel;
	public static int bonusScore2;
	public static int bestLevel2;
	public static int bestStep;
	public static boolean demoFlag;
	public static int[] chapterData;
	public static boolean healthLow;
	/**
	 * Counts only frames of active play (cooldown2 == 0 and gameState >= 21), so startup and
	 * transitions never use up the time limit.
	 */
	public static int animTick3;
	public static int elapsedTime;
	public static int cellSize;
	/**
	 * Startup counter that updateStartup raises by one per frame until it reaches 21.
	 */
	public static int gameState;
	public static int itemCount;
	public static String itemName;
	public static int itemCost;
	public static String itemDesc;
	public static byte[] introData;
	public static byte[] infoBarData;
	public static byte[] barLabelData;
	public static int introCount;
	public static boolean parseDone;
	public static int cursor;
	public static int cursor2;
	public static int lastCellSize;
	public static BitmapFont counterDrawable;
	public static boolean exitRequested;
	
	/**
	 * Three paths follow. A set dialog resets play to level 0. After an ended round, play advances
	 * through the rounds of a level and reaches the next level after eight. Otherwise mode 3 moves
	 * to the next block and the other modes start a pattern on round 8.
	 */
	private static void updateMenu() {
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
		bonusScore2++;
		if (endOfRound) {
			saveSlot(5);
			if (ambientMode != 3 && ambientMode != 5 && ambientMode != 4) {
				// The index wraps around its track list, so with 4 tracks a cursor of 3 becomes 0.
				// Modes 3, 4 and 5 use the other list.
				cursor = (cursor + 1) % TableData.shortFrames.length;
			} else {
				cursor2 = (cursor2 + 1) % TableData.endFrames.length;
			}
			// bonusScore2 counts the rounds played in this level; from the eighth round on, play
			// moves to the next level.
			if (bonusScore2 >= 8) {
				resetCursor(true);
				setLevel(bonusLevel + 1, 0);
				if (countBlocks() == 0) {
					setFlag(7);
				}
				if (bonusLevel >= 8) {
					setFlag(8);
					introAlt = true;
					bestLevel2 = 8;
					bestStep = 0;
					saveSlot(3);
					setScreen(28);
				} else {
					// Only a level above the best one reached passes true to startLevel, and the
					// step record then starts again at 0.
					if (bonusLevel > bestLevel2) {
						startLevel(bonusLevel - 1, bonusLevel, true);
						bestLevel2 = bonusLevel;
						bestStep = 0;
					} else {
						startLevel(bonusLevel - 1, bonusLevel, false);
					}
					saveSlot(3);
					setScreen(25);
				}
			} else {
				// Keeps the best round reached inside the best level; reaching a higher level
				// resets that record to the current round.
				if (bonusLevel == bestLevel2 && bonusScore2 > bestStep) {
					bestStep = bonusScore2;
				} else if (bonusLevel > bestLevel2) {
					bestLevel2 = bonusLevel;
					bestStep = bonusScore2;
				}
				saveSlot(3);
				setScreen(8);
			}
		} else if (ambientMode == 3) {
			int tmpx;
			// A blockIndex of 31 gives 32, which ends the run and leaves through screen 23; any
			// lower value moves to the next column.
			if ((tmpx = blockIndex + 1) == 32) {
				exitRequested = true;
				setScreen(23);
			} else {
				setColumn(tmpx, true);
				if (stageId == 11) {
					// The pattern is built only once and reused afterward; the timer starts only
					// when the pattern is not empty.
					if (chapterData == null && !endOfRound) {
						chapterData = buildPattern(6);
					}
					if (!isTaskStarted(chapterData)) {
						startTask(chapterData);
						saveSlot(4);
					}
				}
				setScreen(8);
			}
		} else {
			// Equality means the pattern starts only on the eighth round, not on every round after
			// it.
			if (bonusScore2 == 8) {
				if (chapterData == null && !endOfRound) {
					chapterData = buildPattern(3);
				}
				if (chapterData != null) {
					startTask(chapterData);
				}
				saveSlot(4);
			}
			setScreen(8);
		}
	}
	
	private static void updateGame() {
		if (cooldown2 == 0 && gameState >= 21) {
			elapsedTime += frameDelta;
			// Refreshed every frame before updateDrop reads PipeBoard.direction to choose the width
			// of the second pipe.
			PipeBoard.direction = PipeBoard.opposite[current];
			// A game over skips everything after this line, including updateStartup and the HUD
			// refresh.
			if (BoardController.shiftHeld) {
				musicOn = false;
				return;
			}
			musicOn = true;
			updateDrop();
			updateSpawn();
			if (ambientMode == 4) {
				if (autoFlag && PipeBoard.busyCount == 0 && PipeBoard.movedCount != PipeBoard.snapshotSize && cooldown2 == 0) {
					cycleCells();
				}
				// When airTime counts down to 0 and canMove fails, it is set back to 3, so the
				// move is retried every three frames.
				if (airTime > 0) {
					airTime--;
					if (airTime == 0 && !canMove(leftHeld, flying)) {
						airTime = 3;
					}
				}
				if (BoardController.tickCounter == 1 || BoardController.needsRefresh) {
					airTime = 3;
				}
			}
			if (ambientMode == 7) {
				// The first term is 0, so the thresholds are at tick 0, one third and two thirds
				// of bonusLimit. With a limit of 300, ticks 0, 100 and 200 set columnCount to 15,
				// 10 and 5. The equality tests make each change fire on one tick only.
				if (animTick3 == bonusLimit * 0 / 3) {
					columnCount = 15;
					animPeriod2 = 15;
					animPeriod = animPeriod2;
				} else if (animTick3 == bonusLimit / 3) {
					columnCount = 10;
					animPeriod2 = 10;
					bombType = 1;
					bombCount2 = 3;
				} else if (animTick3 == (bonusLimit + bonusLimit) / 3) {
					columnCount = 5;
					animPeriod2 = 5;
					bombType = 1;
					bombCount2 = 2;
				}
			}
			if (ambientMode == 8) {
				// Worked example: a barWidth of 13500 gives tmp 2 and btu 1, so cellSize is min(5,
				// maxCells) and baseSpeed is 6. In 283, + binds tighter than >>, so (1+1)>>1 = 1
				// and columnCount = max(5, 10) = 10.
				int tmp = barWidth / 6000;
				int btu = barWidth % 6000 / 1000;
				cellSize = Math.min(3 + tmp, maxCells);
				baseSpeed = Math.max(2, 7 - btu);
				columnCount = Math.max(5, 15 - 5*(btu + 1 >> 1));
				if (barWidth > 7000) {
					animPeriod2 = columnCount;
				}
				// bombType is recomputed only when cellSize changes, or at a score of 0 so that
				// the first frame sets it.
				if (lastCellSize != cellSize || barWidth == 0) {
					lastCellSize = cellSize;
					bombType = cellSize < maxCells - 1 ? 1 : 2;
				}
				bombCount2 = baseSpeed > 2 ? 3 : 2;
				if (cellSize >= 5) {
					fireRate = 30;
				}
			}
			// With low health the mode changes by time. After a third of the limit it moves to
			// mode 2, but only once PipeBoard.busyCount is 0. After two thirds it moves to mode 6 and
			// gives rows 1 to 12 a random pipe shift of 127 or -127.
			if (healthLow) {
				if (animTick3 >= (bonusLimit + bonusLimit) / 3) {
					if (ambientMode != 6) {
						ambientMode = 6;
						setupSession(false, false);
						PipeBoard.refreshEdges();
						for (int i = 1; i < 13; i++) {
							PipeBoard.rowVelocities[i] = (byte) (randomChance(500) ? 127 : -127);
						}
					}
				} else if (animTick3 >= bonusLimit / 3 && ambientMode != 2) {
					if (PipeBoard.busyCount == 0) {
						PipeBoard.prepare();
						changeSelection(1);
						ambientMode = 2;
						setupSession(false, false);
						PipeBoard.refreshEdges();
					}
				}
			}
			if (animPaused) {
				animFrame++;
				// The animation frame wraps within 0 to animFrames-1.
				if (animFrame >= animFrames) {
					animFrame = 0;
				}
				advanceAnimation();
			}
			// An animPeriod3 of 0 turns the turn timer off; otherwise advanceTurn runs once every
			// animPeriod3 frames.
			if (animPeriod3 != 0) {
				animCounter3++;
				if (animBudget > 0) {
					animBudget--;
				}
				if (animCounter3 >= animPeriod3) {
					animCounter3 = 0;
					flashHint();
				}
			}
			if (cooldown2 == 0 && gameState >= 21) {
				animTick3++;
			}
			updateTimers();
			if (queued > 0) {
				queued--;
			}
			if (cooldown2 == 0) {
				// A placement that was flagged waits until no input is pending. Demo play picks a
				// random column from randomRange(0, 3), and mode 5 always uses 1.
				if (dirty2 && !hasPendingInput()) {
					int tmpy = 0;
					if (demoFlag) {
						tmpy = randomRange(0, 3);
						if (ambientMode == 5) {
							tmpy = 1;
						}
					}
					placeBlock(tmpy);
					dirty2 = false;
				}
				if (stateTimer > 1) {
					// In its last stretch, any activity resets the timer to 7, and the decrement
					// below then makes it 6. It therefore stays at 6 until the board is quiet, and
					// only then goes on down to 1.
					if (stateTimer < 7) {
						if (hasPendingInput() || Confetti.isActive() || actionPoints > 0) {
							stateTimer = 7;
						}
					}
					stateTimer--;
					if (stateTimer == 1) {
						pushText(buildHint(true));
					}
				} else if (stateTimer == 1 && getDelay() == 0) {
					// queued is set to 14 here, and the lines above lower it by one each frame.
					queued = 14;
					stateTimer--;
				} else if (bonusCount > 0) {
					// When the delay runs out, beginClear runs if an entity row is set and
					// entityFlag is on; otherwise beginFall runs.
					if (--bonusCount == 0) {
						if (entityRow != -1 && entityFlag) {
							beginClear();
						} else {
							beginFall();
						}
					}
				} else if (dirByte < enemyCount) {
					if (enemyCount != 0 && dirByte < enemyCount) {
						// Loads the next queued event into the working fields; its stateTimer and
						// bonusCount values restart the countdowns above.
						countdown = bulletsX[dirByte];
						bonus = bulletsY[dirByte];
						entityColumn = bulletsDir[dirByte];
						entityRow = bulletsLife[dirByte];
						stateTimer = enemyX[dirByte];
						bonusCount = enemyY[dirByte];
						active = doneFlags[enemyCount];
					} else {
						endFall();
					}
					dirByte++;
				}
			}
		} else if (cooldown2 != 0 && handleState()) {
			return;
		}
		updateStartup();
		// The HUD shows the best time in mode 7, the best score in mode 8, and otherwise a level
		// number counted from 1. During a mode 3 round that number comes from blockIndex, so a
		// blockIndex of 4 shows "5".
		if (ambientMode == 7) {
			itemCount = 8;
			itemName = "" + bestTimes[difficulty];
		} else if (ambientMode == 8) {
			itemCount = 8;
			itemName = "" + bestScores[difficulty];
		} else {
			itemCount = 1;
			itemName = "" + ((ambientMode == 3 && !endOfRound ? blockIndex : currentLevel()) + 1);
		}
		// -1 and null mean the HUD has no second field unless one of the branches below sets it.
		itemCost = -1;
		itemDesc = null;
		if (activeDialog != -1) {
			itemDesc = null;
		} else if (ambientMode == 3) {
			itemCost = 4;
			itemDesc = "" + instrumentAttack;
			// When a target is set, the count is shown against it, as in "3/10".
			if (bonusType > 0) {
				itemDesc += "/" + bonusType;
			}
		} else {
			itemCost = 2;
			itemDesc = "" + barWidth;
		}
		if (hudFlag) {
			drawHud();
		}
		if (parseDone && activeDialog == -1) {
			playSound();
			parseDone = false;
		}
	}
	
	// Refreshes empty cells so that no cell keeps the same id as the one before it.
	private static void cycleCells() {
		// prevId runs on across row ends in scan order. The scan covers only the interior cells x
		// 1 to 8 and y 1 to 13 of the board, which is 10 cells wide. For example, with a previous
		// id of 4 and a cellSize of 5, the id becomes 0.
		byte prevId = -1;
		for (int gy = 1; gy < 14; gy++) {
			for (int gx = 1; gx < 9; gx++) {
				byte[] cell = PipeBoard.cells[gx + gy * 10];
				// Only cells whose byte 3 is 0 are reset; other cells just pass their id on as
				// prevId.
				if (cell[3] == 0) {
					initFlags(cell);
					if (cell[4] == prevId) {
						cell[4] = (byte) ((prevId + 1) % cellSize);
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
		if (barAnimating) {
			if (actionPoints > 0) {
				// The value 35 is set by startGame2, so the first pass after it re-resolves every
				// interior cell. Later passes refill only the edge rows or columns while
				// PipeBoard.shiftStarted is set.
				if (actionPoints == 35) {
					for (int y = 1; y <= 13; y++) {
						for (int x = 1; x <= 8; x++) {
							PipeBoard.floodConnect(x, y, false, false, true);
							advanceTurn(false);
						}
					}
				} else if (PipeBoard.shiftStarted) {
					// A wide pipe refills rows 1 and 13, and a nonzero pipe kind refills columns 1
					// and 8. centerOnPlayer runs after each cell that resolves.
					if (PipeBoard.dyOffsets[current] != 0) {
						for (int x = 1; x <= 8; x++) {
							PipeBoard.floodConnect(x, 1, false, false, true);
							if (advanceTurn(false)) {
								centerOnPlayer();
							}
							PipeBoard.floodConnect(x, 13, false, false, true);
							if (advanceTurn(false)) {
								centerOnPlayer();
							}
						}
					}
					if (PipeBoard.dxOffsets[current] != 0) {
						for (int y = 1; y <= 13; y++) {
							PipeBoard.floodConnect(1, y, false, false, true);
							if (advanceTurn(false)) {
								centerOnPlayer();
							}
							PipeBoard.floodConnect(8, y, false, false, true);
							if (advanceTurn(false)) {
								centerOnPlayer();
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
				if (!hasPendingInput()) {
					// bonusShown makes the screen appear only once; the 14-frame cooldown runs
					// down in this method.
					bonusShown = true;
					cooldown = 14;
					showStartScreen();
				}
			} else if (barTarget == 100 && hasFlag(65536)) {
				if (!blocked) {
					startGame2();
				}
			}
		}
	}
	
	public static void startGame2() {
		writeHeader(introData, 0);
		// Setting actionPoints to 35 makes updateTimers run a full-board resolve pass on the next
		// frame.
		actionPoints = 35;
		bonusShown = false;
		barTarget = 0;
		resetCells();
		for (int i = 0; i < PipeBoard.cells.length; i++) {
			byte[] cell = PipeBoard.cells[i];
			// Every cell whose byte 5 is 7 is removed before PipeBoard.finishPass.
			if (cell[5] == 7) {
				killUnit(cell, false, false, false);
			}
		}
		PipeBoard.finishPass();
		resetLayout();
		flashScreen();
	}
	
	private static void updateStartup() {
		// Startup sequence: at count 0 BoardController.paused is set, at 2 the hint is shown, and at 20
		// play begins and the hint is dismissed. The count then stops at 21, which opens the main
		// branch of updateGame.
		if (gameState == 0) {
			BoardController.paused = true;
		}
		if (gameState == 2) {
			showHint();
		}
		if (gameState < 21) {
			gameState++;
		}
		// This is checked after the increment, so play begins on the call that raises the count
		// from 19 to 20.
		if (gameState == 20) {
			BoardController.releaseCursor();
			dismissHint();
		}
	}
	
	private static void updateIntro() {
		introCount++;
		// The first frame resets the pipes, writes both header buffers and starts track 4.
		if (introCount == 1) {
			PipeBoard.setPipesHidden(false);
			writeHeader(infoBarData, 0);
			writeHeader(barLabelData, 4);
			MusicPlayer.playTrack(4, false);
		}
		advanceFrame(ImageBank.hudImage, infoBarData, false);
		advanceFrame(ImageBank.labelImage, barLabelData, true);
		// Every 15th frame, a pair of particles of kinds 11 and 12 is added at one random spot.
		// Byte 1 of each record gets type*10+1. addParticle returns -1 when no particle is added,
		// and the write is then skipped.
		if ((introCount % 15) == 0) {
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
		if (((introCount % 7) >> 1) == 0) {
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
	
	private static void updateWait() {
		// The step is passed before the increment, so Board sees 0 on the first frame.
		PipeBoard.clearRow(introCount);
		introCount++;
		if (introCount == 1) {
			writeHeader(infoBarData, 1);
			MusicPlayer.playTrack(5, false);
		}
		advanceFrame(ImageBank.hudImage, infoBarData, false);
	}

	private static boolean handleState() {
		// The confetti starts only on step 0 of the intro, and only in demo play or when an
		// unfinished round has a pattern.
		if (transitionTick == 0 && cooldown2 == 1 && (demoFlag || !endOfRound && chapterData != null)) {
			Confetti.startAnimation(bonusLevel, -1, ImageBank.fontIndex);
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
					if (hasFlag(132096)) {
						transitionTick = 43;
					}
				}
				if (!blocked) {
					if (cooldown2 == 1) {
						updateIntro();
					} else {
						updateWait();
					}
				}
			}
			if (transitionTick >= 28) {
				startCountdown();
			}
			transitionTick++;
		} else if (cooldown2 == 2) {
			if (canAct2()) {
				MenuNavigator.selectItem(12);
			}
		} else if (cooldown2 == 1) {
			if (activeDialog == 1) {
				setScreen(23);
				exitRequested = true;
				return true;
			}
			if (canAct2()) {
				// At hint stage 0, demo play pushes screen 24. Modes other than 7 go to screen 13
				// when dialog 0 is set and to screen 24 otherwise. Mode 7 exits through screen 23.
				// Stage 3 does nothing, and any other stage dismisses the hint.
				switch (hintStage) {
					case 0:
						if (demoFlag) {
							pushScreen(24);
							return true;
						}
						if (ambientMode != 7) {
							if (activeDialog == 0) {
								setScreen(13);
							} else {
								setScreen(24);
							}
							return true;
						}
						exitRequested = true;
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
	
	private static void updateSpawn() {
		boolean timeUp = (bonusLimit > 0) && (animTick3 >= bonusLimit);
		boolean goalReached = barGoal != -1 && barWidth >= barGoal;
		boolean noMoves = movesLeft == 0;
		if (ambientMode == 3) {
			int control = 0;
			if (!timeUp) {
				// Once the target is met, the round ends 3 frames after the board is idle: the
				// code is 1 if PipeBoard.movedCount is 0, otherwise 2.
				if (bonusType > 0 && instrumentAttack >= bonusType) {
					BoardController.canMove = false;
					if (PipeBoard.busyCount == 0 && PipeBoard.pendingShifts == 0) {
						if (hitTimer > 0) {
							hitTimer--;
							if (hitTimer == 0) {
								control = PipeBoard.movedCount == 0 ? 1 : 2;
								finishRound(control);
							}
						}
					} else {
						hitTimer = 3;
					}
				} else {
					if (PipeBoard.movedCount == 0) {
						control = 1;
						finishRound(control);
					} else {
						if (PipeBoard.busyCount != 0 || PipeBoard.pendingShifts != 0) {
							// While the board is busy, the delay is set again from the valve
							// state; a PipeBoard.movedCount of 1 gives 9 frames. When the delay runs out,
							// the round ends with code 2 unless PipeBoard.hasMoves().
							hitTimer = 3 * (PipeBoard.movedCount + 2);
						} else if (hitTimer > 0) {
							hitTimer--;
							if (hitTimer == 0) {
								if (!PipeBoard.hasMoves()) {
									control = 2;
									finishRound(control);
								}
							}
						}
					}
				}
			} else {
				control = 2;
				finishRound(control);
			}
		}
		if (PipeBoard.busyCount == 0) {
			int ctrl = 0;
			if (timeUp) {
				// When time is up, the code is 2, except in mode 7 and in demo play outside modes
				// 4 and 5, where it is 1. Running out of moves or reaching the goal gives 1.
				ctrl = ambientMode != 7 && (!demoFlag || ambientMode == 4 || ambientMode == 5) ? 2 : 1;
			} else if (noMoves || goalReached) {
				ctrl = 1;
			}
			if (ctrl != 0) {
				finishRound(ctrl);
			}
		}
	}
	
	private static void updateDrop() {
		--frameCountdown;
		// While boxW is positive, each frame only counts it down and nothing drops.
		if (boxW > 0) {
			--boxW;
			return;
		}
		if (!canAdvance) return;
		if (BoardController.shiftHeld || cooldown2 != 0) return;
		boolean flowed = false;
		int group = PipeBoard.dxOffsets[current] == 0 ? 8 : 13;
		// Example: a baseSpeed of 4 with an 8-cell group gives (4*8*7)>>4 = 14. Bonus play doubles
		// this to 28 and raises musicTrack to at least (musicTempo+14)%28.
		musicVolume = (baseSpeed * group * 7) >> 4;
		if (bonusActive) {
			musicVolume <<= 1;
			musicTrack = Math.max(musicTrack, (musicTempo + (musicVolume >> 1)) % musicVolume);
		}
		boolean slowDrop = false;
		boolean overflow = false;
		if (bonusActive) {
			int total = PipeBoard.minX + PipeBoard.minY;
			// The limit is 19 for a wide pipe and 14 otherwise. At a total of 14 or less, the
			// first flowBounds column whose span is at most 1 slows the drop and advances the flow
			// once.
			int limit = PipeBoard.dyOffsets[PipeBoard.direction] != 0 ? 15 : 10;
			limit += 4;
			if (total <= limit) {
				if (total <= 14) {
					for (int i = 0; i < PipeBoard.edgeRows[0].length; ++i) {
						if (PipeBoard.edgeRows[1][i] - PipeBoard.edgeRows[0][i] > 1) continue;
						slowDrop = true;
						PipeBoard.startFlash();
						flowed = true;
						break;
					}
				}
			} else {
				overflow = true;
			}
		} else if (PipeBoard.minX <= 0) {
			slowDrop = true;
			flowed = true;
		} else if (PipeBoard.minX > (PipeBoard.dyOffsets[current] != 0 ? 8 : 6)) {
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
			if (bonusActive) {
				if (musicTempo > musicTrack) {
					musicTempo = musicVolume;
					musicTrack = musicVolume >> 1;
				} else {
					musicTempo = (musicTrack = musicVolume) >> 1;
				}
			} else {
				musicTempo = musicVolume;
			}
		}
		sfxPriority++;
		if (hitDone) {
			// After a hit, a change comes from draining on restart, from a fade, or from a valve
			// state of 0. Otherwise it comes from the progress counters reaching PipeBoard.edgeLoad.
			changed |= (PipeBoard.pendingShifts > 0 && BoardController.saveRequested) || fadeCounter > 0 || PipeBoard.movedCount == 0;
			if (changed) {
				BoardController.saveRequested = false;
			}
		} else {
			changed |= musicTempo >= PipeBoard.edgeLoad(PipeBoard.opposite[current], musicVolume);
			if (bonusActive) {
				changed |= musicTrack >= PipeBoard.edgeLoad(current, musicVolume);
			}
		}
		boolean clearedFirst = false;
		boolean clearedSecond = false;
		if (changed) {
			changed = false;
			sfxPriority = 0;
			// While alert is set, no row is cleared. The alert ends once nothing is pending, and
			// the selection then steps back unless the flow moved this frame.
			if (alert) {
				if (PipeBoard.busyCount == 0) {
					alert = false;
					if (!flowed) {
						changeSelection(-1);
					}
				}
			} else {
				if (hitDone) {
					clearedFirst |= clearRow(current);
				} else {
					int tmp = current;
					if (musicTempo >= PipeBoard.edgeLoad(PipeBoard.opposite[current], musicVolume)) {
						clearedFirst |= clearRow(tmp);
					}
					if (bonusActive) {
						if (musicTrack >= PipeBoard.edgeLoad(current, musicVolume)) {
							clearedSecond |= clearRow(PipeBoard.opposite[current]);
						}
					}
				}
				// Each row clear during a fade lowers fadeCounter by one.
				if ((clearedFirst || clearedSecond) && fadeCounter > 0) {
					--fadeCounter;
				}
			}
			if (clearedFirst) {
				musicTempo = 0;
			}
			if (clearedSecond) {
				musicTrack = 0;
			}
			if (clearedFirst && bonusDrops > 0) {
				--bonusDrops;
			}
		}
		// A slowed drop advances both counters once per 10 frames; a normal drop advances them
		// every frame.
		if (slowDrop) {
			++musicPan;
			if (musicPan >= 10) {
				musicPan = 0;
				++musicTempo;
				++musicTrack;
			}
		} else {
			musicPan = 0;
			++musicTempo;
			++musicTrack;
		}
		if (PipeBoard.minX <= 0 && ambientMode != 3 && !bonusActive) {
			PipeBoard.startFlash();
		}
	}
}
