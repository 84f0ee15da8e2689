/*
 * Loads levels from packed resources and runs the level intro screen for a canvas-based game. A
 * resource index read from "/i" maps each numbered file to the offsets and lengths of its entries.
 * seekResource moves one forward-only stream to an entry, and readLevelChunk copies that entry
 * into the shared dataBuffer, which the script and tile loaders parse into static fields and PipeBoard
 * cells. Four-byte arrays hold animation state; advanceFrame steps it and drawFrame draws it, and
 * the hint curtain uses this through codeBuffer. updateLevelIntro is a per-tick state machine
 * whose counters drawLevelHud reads, and drawLevelHud in turn sets the levelWon flag that the next
 * update acts on.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable, CommandListener
{
	public static boolean active = true;
	public static int frameCount;
	public static final int[] colorTable;
	public static final int[] offsetTable;
	public static int tickCount;
	public static long frameTime;
	public static Graphics bufferGraphics;
	public static byte screenState;
	public static String[] textLines;
	public static byte[] textBytes;
	public static int scrollX;
	public static int scrollY;
	public static BitmapFont titleSprite;
	public static String message;
	public static int keyState;
	public static int keyRepeat;
	/**
	 * Lookup table indexed by a level-script operand to give baseSpeed.
	 */
	public static final byte[] fieldLeft;
	/**
	 * Resource index: one array per file, holding flattened pairs where [2e] is entry e's byte
	 * offset and [2e+1] is its length.
	 */
	public static int[][] levelGrids;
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
	public static int dataMark;
	/**
	 * Byte position reached in dataStream, used to skip forward or to decide whether to reopen.
	 */
	public static int flashCount;
	public static int gameState;
	/**
	 * Four-byte animation state of the hint curtain: group, frame, tick within frame, and the
	 * finished flag.
	 */
	public static byte[] codeBuffer;
	/**
	 * True while the hint curtain is shown and animating.
	 */
	public static boolean hasPower;
	public static final int[] debugCodes;
	/**
	 * Progress through debugCodes; after four matches, the next key state is read as a command.
	 */
	public static int pendingState;
	public static final int[] cheatCodes;
	public static int cheatIndex;
	public static final int[] levelCheatCodes;
	public static int hitStreak;
	/**
	 * Number of level-jump digits entered so far, 0 to 2, and also the write index into
	 * levelInputDigits.
	 */
	public static int levelIndex;
	public static int[] levelInputDigits;
	public static int chainLength;
	public static boolean levelWon;
	public static boolean levelReady;
	public static int levelNameIndex;
	/**
	 * Slide counter from 0 to 7, where 7 means fully on screen; it counts up while sliding in and
	 * down while sliding out.
	 */
	public static int menuCount;
	public static boolean showLevelIntro;
	public static int pageNum;
	/**
	 * Intro phase: 0 start, 1 slide in, 2 reveal and wait, 3 slide out.
	 */
	public static int gemCount;
	public static int bonusCounter;
	public static byte countdown;
	public static byte bonus;
	public static byte entityColumn;
	public static byte entityRow;
	public static int bonusTimer;
	public static int bonusCount;
	public static boolean entityFlag;
	public static byte[] bulletsX;
	public static byte[] bulletsY;
	public static byte[] bulletsDir;
	public static byte[] bulletsLife;
	public static int[] enemyX;
	public static int[] enemyY;
	public static boolean[] doneFlags;
	public static int enemyCount;
	public static boolean entityStarting;
	public static int totalScore;
	public static int ammoStep2;
	public static short bestLength;
	public static boolean endOfRound;
	public static int ghostCount;
	public static int difficulty;
	public static boolean dragging;
	public static int animPeriod2;
	public static int animPeriod;
	public static int columnCount;
	public static int bombCount2;
	public static int bombType;
	public static int[] weights;
	public static int blockIndex;
	public static int colorIndex;
	public static int bonusType;
	public static int hitDelay;
	public static boolean canAdvance;
	public static int baseSpeed;
	public static int fireRate;
	public static int menuLayout;
	public static int targetScore;
	public static int bonusLevel;
	public static int bonusColor;
	public static int barWidth;
	public static int coinCount2;
	public static int bonusScore;
	public static int chapterIndex;
	public static int chapterLevel;
	public static int levelProgress;
	public static int bestStep;
	public static boolean demoFlag;
	public static int[] chapterData;
	public static int cameraX;
	public static int cameraY2;
	public static int ammoStep;
	public static int killCount;
	public static int cellSize;

	// Starts the given animation from its first frame.
	public static void writeHeader(byte[] dest, int value) {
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
			int group = (int) state[0] & 255;
			int frame = (int) state[1] & 255;
			int step = (int) state[2] & 255;
			step += 1;
			int groupSize = font.getFrameTile(group);
			int frameSize = font.getFrameGlyph(group, frame);
			state[3] = (byte) 0;
			if (step >= frameSize) {
				step = 0;
				++frame;
				if (frame >= groupSize) {
					if (loop) {
						frame = 0;
					} else {
						frame -= 1;
					}
					state[3] = (byte) 1;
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
					ammoStep2 = dataBuffer[cursor++];
					continue;
				}
				// Operand widths must match between the apply branch and the skip branch, or the
				// cursor drifts into operand bytes. Opcodes 1, 2, 3, 5, 6, 9, 10, 13 and 15 take
				// one byte; 7, 8, 12 and 14 take two; 11 takes six.
				cursor++;
				continue;
			case 2:
				if (step == difficultyStep) {
					baseSpeed = fieldLeft[dataBuffer[cursor++]];
					continue;
				}
				cursor++;
				continue;
			case 3:
				if (step == difficultyStep) {
					cellSize = dataBuffer[cursor++];
					continue;
				}
				cursor++;
				continue;
			case 5:
				if (step == difficultyStep) {
					// One script unit is worth 70 points, so an operand of 3 gives a targetScore
					// of 210.
					targetScore = dataBuffer[cursor++] * 10 * 7;
					continue;
				}
				cursor++;
				continue;
			case 6:
				if (step == difficultyStep) {
					blockIndex = dataBuffer[cursor++];
					continue;
				}
				cursor++;
				continue;
			case 7:
				if (step == difficultyStep) {
					// The first operand selects the weights slot and the second, scaled by 10, is
					// stored there; Java evaluates the index before the value.
					weights[dataBuffer[cursor++]] = dataBuffer[cursor++] * 10;
					continue;
				}
				cursor += 2;
				continue;
			case 8:
				if (step == difficultyStep) {
					bombType = dataBuffer[cursor++];
					bombCount2 = dataBuffer[cursor++];
					// Difficulty 0 adds a bomb, and difficulty 2 removes one but keeps at least 1;
					// for example, 1 stays 1 on difficulty 2.
					if (difficulty == 0) {
						bombCount2++;
					} else if (difficulty == 2) {
						bombCount2 = Math.max(1, bombCount2 - 1);
					}
					continue;
				}
				cursor += 2;
				continue;
			case 9:
				if (step == difficultyStep) {
					columnCount = dataBuffer[cursor++];
					if (difficulty == 0) {
						// On difficulty 0 the column count drops by 5 but never below 5, so 8
						// becomes 5; difficulty 2 adds 5.
						columnCount = Math.max(5, columnCount - 5);
					} else if (difficulty == 2) {
						columnCount += 5;
					}
					continue;
				}
				cursor++;
				continue;
			case 10:
				if (step == difficultyStep) {
					animPeriod2 = dataBuffer[cursor++];
					if (difficulty == 0) {
						animPeriod2 += 5;
					} else if (difficulty == 2) {
						animPeriod2 = Math.max(5, animPeriod2 - 5);
					}
					continue;
				}
				cursor++;
				continue;
			case 11:
				if (step == difficultyStep) {
					// spawnIndex counts every opcode 11 seen, including those in skipped earlier
					// steps, so findTrophy gets this record's position in the whole script.
					chapterData = demoFlag ? findFirstTrophy(levelIndex) : findTrophy(levelIndex, spawnIndex);
					countdown = dataBuffer[cursor];
					bonus = dataBuffer[cursor + 1];
					// A value of -1 passes through unchanged. Any other value is shifted by
					// ammoStep and wrapped into 0..cellSize-2; for example, a column of 4 with
					// ammoStep 3 and cellSize 6 gives 7 % 5 = 2. cellSize must already be set
					// above 1 when ammoStep is positive.
					entityColumn = (byte) (dataBuffer[cursor + 2] != -1 && ammoStep > 0
							? (dataBuffer[cursor + 2] + ammoStep) % (cellSize - 1)
							: (int) dataBuffer[cursor + 2]);
					entityRow = (byte) (dataBuffer[cursor + 3] != -1 && ammoStep > 0
							? (dataBuffer[cursor + 3] + ammoStep) % (cellSize - 1)
							: (int) dataBuffer[cursor + 3]);
					bonusTimer = dataBuffer[cursor + 4] * 7;
					bonusCount = dataBuffer[cursor + 5] * 7;
					entityFlag = false;
					// On difficulty 0, records with a negative row get 35 more. On difficulty 2,
					// records with a row of 0 or more get 35 more, and the rest lose 35 but keep
					// at least 35.
					if (difficulty == 0) {
						if (entityRow < 0) {
							bonusCount += 35;
						}
					} else if (difficulty == 2) {
						bonusCount = entityRow >= 0 ? bonusCount + 35 : Math.max(35, bonusCount - 35);
					}
					// Each spawn record is copied into slot enemyCount of the parallel arrays,
					// which then grows by one.
					bulletsX[enemyCount] = countdown;
					bulletsY[enemyCount] = bonus;
					bulletsDir[enemyCount] = entityColumn;
					bulletsLife[enemyCount] = entityRow;
					enemyX[enemyCount] = bonusTimer;
					enemyY[enemyCount] = bonusCount;
					doneFlags[enemyCount] = false;
					enemyCount++;
					endFall();
					entityStarting = false;
				}
				spawnIndex++;
				cursor += 6;
				continue;
			case 12:
				if (step == difficultyStep) {
					bonusLevel = dataBuffer[cursor++];
					byte paramValue;
					bonusColor = (byte) ((paramValue = dataBuffer[cursor++]) != -1 && ammoStep > 0
							? (paramValue + ammoStep) % (cellSize - 1)
							: (int) paramValue);
					continue;
				}
				cursor += 2;
				continue;
			case 13:
				if (step == difficultyStep) {
					fireRate = dataBuffer[cursor++] * 10;
					if (difficulty == 0) {
						fireRate += 10;
					} else if (difficulty == 2) {
						fireRate = Math.max(10, fireRate - 10);
					}
					continue;
				}
				cursor++;
				continue;
			case 14:
				if (step == difficultyStep) {
					cameraX = dataBuffer[cursor++];
					cameraY2 = dataBuffer[cursor++];
					continue;
				}
				cursor += 2;
				continue;
			case 15:
				if (step == difficultyStep) {
					animPeriod = dataBuffer[cursor++];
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
		byte type1 = dataBuffer[cursor++];
		colorIndex = dataBuffer[cursor++];
		// Difficulty 0 disables bonusType, 1 uses the first header byte, and 2 uses the second
		// header byte.
		switch (difficulty) {
		case 0:
			bonusType = -1;
			break;
		case 1:
			bonusType = type1;
			break;
		case 2:
			bonusType = colorIndex;
			break;
		default:
			break;
		}
		// Fills the 13 by 8 interior of a board ten cells wide, consuming one byte per cell after
		// the two header bytes, 104 in all. Row 0, row 14 and columns 0 and 9 are left untouched.
		for (int row = 1; row < 14; row++) {
			for (int col = 1; col < 9; col++) {
				byte[] cell = PipeBoard.cells[col + row * 10];
				loadBlock(cell, dataBuffer[cursor++]);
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
            loadBlock(gridData, dataBuffer[i++]);

            // Byte 4 of a cell is capped at cellSize - 1, so a layout cannot exceed the current
            // level's limit.
            if (gridData[4] >= cellSize)
                gridData[4] = (byte)(cellSize - 1);

            gridData[15] = (byte)PipeBoard.direction;

            // In campaign levels the upper six rows, 1 to 6, get their fill value mapped through
            // upperFillValues.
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
			levelGrids = new int[rsc_count][];

			for (int r = 0; r < rsc_count; r++) {
				int ent_count = readInt(in);
				levelGrids[r] = new int[ent_count << 1];

				for (int e = 0; e < ent_count; e++) {
					levelGrids[r][e << 1] = readInt(in);
					levelGrids[r][e << 1 | 1] = readInt(in);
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
			if (rsc != dataMark) {
				closeResource();
				openResource(rsc);
			}

			int offset = levelGrids[rsc][ent << 1];
			length = levelGrids[rsc][(ent << 1) + 1];

			if (offset < flashCount) {
				closeResource();
				openResource(rsc);
			}

			dataStream.skip(offset - flashCount);
			flashCount = offset;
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
			flashCount += len;
		} catch (IOException ex) {
		}
	}

	private static void closeResource() {
		try {
			if (dataStream != null) {
				dataStream.close();
				dataStream = null;
				requestGc();
				flashCount = 0;
				dataMark = -1;
			}
		} catch (IOException ex) {
		}
	}

	private static void openResource(int rsc) {
		dataStream = "".getClass().getResourceAsStream("/" + String.valueOf(rsc));
		dataMark = rsc;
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
			// The image is decoded straight from the stream, starting at the entry's offset.
			seekResource(frameNo);
			image = Image.createImage(dataStream);
		} catch (IOException ex) {
		}

		return image;
	}

	private static void resetHintState() {
		hasPower = false;
		gameState = 0;
	}

	/**
	 * Starts the opening animation (group 1) unless the curtain is already fully open, which is
	 * gameState 2.
	 */
	private static void showHint() {
		if (gameState != 2) {
			writeHeader(codeBuffer, 1);
			gameState = 1;
			hasPower = true;
		}
	}

	/**
	 * Plays the closing animation (group 0). gameState 3 marks closing until updateHint sees it
	 * finish.
	 */
	private static void dismissHint() {
		writeHeader(codeBuffer, 0);
		gameState = 3;
		hasPower = true;
	}

	private static void updateHint() {
		if (hasPower && ImageBank.fontV != null) {
			// The group is read before advancing, because advanceFrame rewrites the buffer. Once
			// group 1 finishes the curtain counts as open (2); once any other group finishes it is
			// hidden (0).
			int type = codeBuffer[0] & 0xFF;
			advanceFrame(ImageBank.fontV, codeBuffer, false);

			if (type == 1) {
				if (codeBuffer[3] != 0) {
					gameState = 2;
				}
			} else if (codeBuffer[3] != 0) {
				gameState = 0;
				hasPower = false;
			}
		}
	}

	private static void drawHint(Graphics g) {
		if (hasPower && ImageBank.fontV != null) {
			drawFrame(g, ImageBank.fontV, codeBuffer, 176, 220, 0);
		}
	}

	private static void handleCheatCodes() {

		// Each matcher advances on the expected key state. A key state matching the sequence's
		// first code restarts at 1, so a mistake that begins the sequence is not lost. Otherwise,
		// when hasFlag(~0) holds, progress resets.
		if (hitStreak < 4) {
			if (hasFlag(levelCheatCodes[hitStreak])) {
				hitStreak++;
				if (hitStreak == 4) {
					showToast("level cheat activated!", false);
				}
			} else if (hasFlag(levelCheatCodes[0])) {
				hitStreak = 1;
			} else if (hasFlag(~0)) {
				hitStreak = 0;
			}
		} else if (levelIndex == 2) {
			// On the call after two digits are stored, they form a level number from 1 to 64. In
			// chapter mode it splits into groups of eight; for example, 19 gives chapter 2, level
			// 2. Otherwise it is level code - 1 of chapter 0. Out-of-range codes only reset the
			// entry.
			int levelCode = levelInputDigits[0] * 10 + levelInputDigits[1];
			if (levelCode > 0 && levelCode <= 64) {
				releaseResources2();
				if (endOfRound) {
					chapterIndex = (levelCode - 1) >> 3;
					chapterLevel = (levelCode - 1) % 8;
				} else {
					chapterIndex = 0;
					chapterLevel = levelCode - 1;
				}
				resetRound(false);
				setScreen(8);
				showToast("jump to level " + levelCode, false);
			}
			levelIndex = 0;
			hitStreak = 0;
		} else if (hasFlag(32)) {
			levelInputDigits[levelIndex++] = 0;
		} else if (hasFlag(64)) {
			levelInputDigits[levelIndex++] = 1;
		} else if (hasFlag(128)) {
			levelInputDigits[levelIndex++] = 2;
		} else if (hasFlag(256)) {
			levelInputDigits[levelIndex++] = 3;
		} else if (hasFlag(512)) {
			levelInputDigits[levelIndex++] = 4;
		} else if (hasFlag(1024)) {
			levelInputDigits[levelIndex++] = 5;
		} else if (hasFlag(2048)) {
			levelInputDigits[levelIndex++] = 6;
		} else if (hasFlag(4096)) {
			levelInputDigits[levelIndex++] = 7;
		} else if (hasFlag(8192)) {
			levelInputDigits[levelIndex++] = 8;
		} else if (hasFlag(16384)) {
			levelInputDigits[levelIndex++] = 9;
		} else if (hasFlag(~0)) {
			levelIndex = 0;
			hitStreak = 0;
		}

		// After the four cheatCodes, one more key state chooses an action. The branches for flags
		// 512 to 4096 leave cheatIndex at 4, so later key states keep choosing actions.
		if (cheatIndex < 4) {
			if (hasFlag(cheatCodes[cheatIndex])) {
				cheatIndex++;
			} else if (hasFlag(cheatCodes[0])) {
				cheatIndex = 1;
			} else if (hasFlag(~cheatCodes[cheatIndex])) {
				cheatIndex = 0;
			}
		} else if (hasFlag(32)) {
			cheatIndex = 0;
			showToast("win level!", false);
			finishRound(1);
		} else if (hasFlag(64)) {
			bestLength = -1;
			cheatIndex = 0;
		} else if (hasFlag(128)) {
			adjustMorale(100);
			showToast("full power!", false);
			cheatIndex = 0;
		} else if (hasFlag(256)) {
			canAdvance = !canAdvance;
			showToast("respawn changed!", false);
			cheatIndex = 0;
		} else if (hasFlag(512)) {
			levelProgress = 8;
			bestStep = 0;
		} else if (hasFlag(1024)) {
			setAllEntries();
		} else if (hasFlag(2048)) {
			hitDelay = 32;
		} else if (hasFlag(4096)) {
			dragging = true;
		} else if (hasFlag(~0)) {
			cheatIndex = 0;
		}

		if (pendingState < 4) {
			if (hasFlag(debugCodes[pendingState])) {
				pendingState++;
			} else if (hasFlag(~debugCodes[pendingState])) {
				pendingState = 0;
			}
		} else if (hasFlag(65536)) {
			bonusCounter++;
			pendingState = 0;
		} else if (hasFlag(0) || hasFlag(~0)) {
			pendingState = 0;
		}
	}

	/**
	 * Resets the intro state machine to phase 0 with the panel off screen (menuCount 0), page 0
	 * and the reveal counter at 0.
	 */
	private static void resetLevelState() {
		chainLength = 0;
		levelWon = false;
		levelReady = false;
		menuCount = 0;
		showLevelIntro = true;
		levelNameIndex = ghostCount;
		pageNum = 0;
		advanceAnimation();
		PipeBoard.setPipesHidden(true);
		BoardController.paused = true;
		gemCount = 0;
	}

	private static void updateLevelIntro() {
		// The intro is frozen while MenuNavigator is active or redrawing; updateHint is not called
		// then either.
		if (MenuNavigator.active || MenuNavigator.redraw) {
			return;
		}

		switch (gemCount) {
		case 0:
			showHint();
			gemCount = 1;
			menuCount = 0;
			break;
		case 1:
			if (menuCount < 7) {
				menuCount++;
			} else {
				gemCount = 2;
				showLevelIntro = false;
			}
			break;
		case 2:
			// Once levelReady is set, the reveal counter grows by 2 per tick instead of 1,
			// speeding up the page-0 rows.
			chainLength += levelReady ? 2 : 1;

			if (hasFlag(132096)) {
				// levelWon is set in drawLevelHud once the curtain is open and the page is fully
				// shown, so drawing must run between updates for the intro to advance.
				if (levelWon) {
					gemCount = 3;
					if (countStages() > 2) {
						dismissHint();
						showLevelIntro = true;
					}
					levelReady = false;
				} else if (pageNum == 0) {
					levelReady = true;
				}
			}
			break;
		case 3:
			if (menuCount > 0) {
				menuCount--;
			} else {
				// countStages() picks the next page. A value above 2 ends the intro and switches
				// to screen 19 in demo mode or 13 otherwise.
				int nextPage = countStages();
				if (nextPage > 2) {
					setScreen(demoFlag ? 19 : 13);
					return;
				}
				pageNum = nextPage;
				gemCount = 1;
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

	private static void drawLevelHud(Graphics g) {
		drawBackground(g);
		drawScreen(g);
		if (gemCount == 0) {
			return;
		}

		drawHint(g);
		drawMenuItem(g, (menuLayout == 2) ? 68 : 69);

		// Slides in from the left while the intro animation runs.
		int rawOffset = -176 + menuCount * 176 / 7;

		TextRenderer.setFont(4);
		TextRenderer.setFontStyle(1);
		if (endOfRound) {
			TextRenderer.drawIndexedWrapped(g, 131080 + chapterIndex, 8, 80, 168, 6);
		}
		TextRenderer.setFont(0);

		int labelY = 100;
		int lineHeight = TextRenderer.lineHeight() + TextRenderer.lineSpacing();

		int rawXPos = 2 + rawOffset;
		if (pageNum == 0) {
			// Rows appear as the reveal counter passes 0, 3 and 6, each drawing an icon and then
			// its value beneath it.
			if (chainLength >= 0) {
				TextRenderer.setFont(4);
				TextRenderer.setFontStyle(0);
				ImageBank.hudIcons.drawLine(g, 5, rawXPos + 6, 100, 32);
				labelY = 100 + ImageBank.hudIcons.getGlyphHeight(0);
			}
			if (chainLength >= 0) {
				TextRenderer.setFont(0);
				TextRenderer.setFontStyle(1);
				TextRenderer.drawText(g, String.valueOf(interpolate(1, 0, killCount)),
						rawXPos + 40, labelY, 72);
				labelY += lineHeight + (lineHeight >> 1);
			}
			if (chainLength >= 3) {
				TextRenderer.setFont(4);
				TextRenderer.setFontStyle(0);
				ImageBank.hudIcons.drawLine(g, 6, rawXPos + 6, labelY, 32);
				labelY += ImageBank.hudIcons.getGlyphHeight(0);
			}
			if (chainLength >= 3) {
				TextRenderer.setFont(0);
				TextRenderer.setFontStyle(1);
				TextRenderer.drawText(g, String.valueOf(interpolate(2, 0, barWidth)),
						rawXPos + 40, labelY, 72);
				labelY += lineHeight + (lineHeight >> 1);
			}
			if (chainLength >= 6) {
				TextRenderer.setFont(4);
				TextRenderer.setFontStyle(0);
				ImageBank.hudIcons.drawLine(g, 7, rawXPos + 6, labelY, 32);
				labelY += ImageBank.hudIcons.getGlyphHeight(0);
			}
			if (chainLength >= 6) {
				TextRenderer.setFont(0);
				TextRenderer.setFontStyle(1);
				TextRenderer.drawText(g, String.valueOf(interpolate(3, bonusScore, coinCount2)),
						rawXPos + 40, labelY, 72);
			}
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);

			// On page 0, the blinking label shows and levelWon is set only when the curtain is
			// open and the counter has reached 9.
			if (gameState == 2 && chainLength >= 9) {
				drawBlinkingLabel(false);
				levelWon = true;
			}
		} else if (pageNum == 1) {
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			TextRenderer.drawIndexed(g, 65, rawXPos + 53, 100, 17);
			if (ImageBank.tipSprite != null) {
				ImageBank.tipSprite.drawLine(g, 0, rawXPos + 53, 146, 0);
			}
			TextRenderer.drawIndexedWrapped(g, 75, rawXPos + 53, 198, 106, 33);
		} else if (pageNum == 2) {
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			TextRenderer.drawIndexed(g, 66, rawXPos + 53, 100, 17);
			int nameY = 100 + (lineHeight + lineHeight);
			TextRenderer.setFont(4);
			TextRenderer.drawText(g, gameplayName(levelNameIndex), rawXPos + 53, nameY, 17);
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			TextRenderer.drawIndexedWrapped(g, 67, rawXPos + 53, 198, 106, 33);
		}

		// Pages 1 and 2 have no reveal delay, so levelWon is set as soon as the curtain is open.
		if (pageNum != 0 && gameState == 2) {
			drawBlinkingLabel(false);
			levelWon = true;
		}
	}
}
