/*
 * Runs the game's main canvas: board pieces stored as byte arrays in PipeBoard.cells, special-piece
 * blasts, hit timers, a screen stack, dialog and toast messages, and an animated backdrop with
 * falling objects. Most state is static and shared, so every method reads and writes these fields
 * directly. Cell positions index the board as column + row * 10, and the playable area is columns
 * 1 to 8 and rows 1 to 13. Screen changes go through pushScreen and setScreen so that each screen
 * gets its enter and leave events, and the per-frame updaters must run before the matching draw
 * code.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable, CommandListener {
   public static boolean running = true;
   public static int stateValue;
   public static int stateCounter;
   public static final int[][] adjacencyTable = {{0}, {2, 3, 4}, {1, 3, 4}, {4, 1, 2}, {3, 1, 2}, {4, 2}, {3, 2}, {4, 1}, {3, 1},
         {1, 2, 3, 4}};
   public static byte autoMove;
   public static byte columnFlags;
   public static final int baseOffset;
   public static final int[] fieldLeft;
   public static final int[] cellXOffsets;
   public static int minCol;
   public static int minRow;
   public static int maxCol;
   public static int maxRow;
   public static GloftBLST midlet;
   public static Canvas canvas;
   public static boolean drawStep;
   public static boolean running2;
   public static long elapsedTime;
   public static long fpsStartTime;
   public static long frameDelta;
   public static long startTime;
   public static long lastFrameTime;
   public static Graphics screenGraphics;
   public static Random random;
   public static int clipDepth;
   /**
    * Holds saved clip rectangles, four ints per entry, used by pushClip and popClip as a stack
    * with clipDepth as its top.
    */
   public static int[] clipStack;
   // sine table in 5 degree steps, scaled to 1000
   public static final int[] pieceTypes;
   /**
    * Screen stack indexed by cursor; cursor is -1 when the stack is empty.
    */
   public static int[] itemKinds;
   public static byte cursor;
   public static String[] labels;
   public static int[] intTable;
   public static byte[] imageBuffer;
   /**
    * Type of the dialog being shown, or -1 when no dialog is active; drawMessage and
    * hasPendingInput use it to tell a dialog from a toast.
    */
   public static int count;
   public static int colCount;
   public static int dialogY;
   public static BitmapFont currentFrame;
   public static String levelTitle;
   /**
    * Remaining frames of the toast title; moveCount counts down its bounce.
    */
   public static int minCount;
   public static int moveCount;
   public static boolean needsRedraw;
   public static int activeCount;
   public static int bonusTimer2;
   /**
    * Falling objects for the backdrop, each a 9-byte record made by createUnit.
    */
   public static byte[][] boardRows;
   public static int boardState;
   public static byte[] boardBuffer;
   public static boolean inputEnabled;
   public static boolean boardActive;
   public static boolean boardShown;
   public static int boardDelay;
   public static int boardTimer;
   public static int cursorY3;
   public static int flagsB;
   public static int counterA;
   public static int counterB;
   public static int counterC;
   public static InputStream dataStream;
   public static String statusText;
   public static int bonusTimer;
   public static int bonusCount;
   public static boolean blocked;
   public static int actionPoints;
   public static int ambientMode;
   public static int animTick;
   public static int stageCounter;
   public static int cooldown2;
   public static int shakeTimer;
   public static int offsetX;
   public static int offsetY;

   /**
    * The cleared count goes up only when the cell was in state 1, so clearing an empty cell twice
    * does not count it twice.
    */
   private static void clearCell(byte[] cell) {
      if (cell[3] == 1) {
         PipeBoard.pendingShifts++;
      }
      cell[3] = 0;
      cell[17] = 1;
      markDirty(cell);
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
            int y = cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + offsetY + 7;
            int effect = ParticleSystem.addParticle(7, cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + offsetX + 7, y);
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
            int y = cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + offsetY + 7;
            int effect = ParticleSystem.addParticle(6, cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + offsetX + 7, y);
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
            ParticleSystem.addCounter(cell[0] * 14 + ((cell[6] + PipeBoard.rowOffsets[cell[1]]) * 14 >> 8) + offsetX + 7,
                  cell[1] * 14 + ((cell[7] + PipeBoard.columnOffsets[cell[0]]) * 14 >> 8) + offsetY + 7, 1, 0);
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
            finishBlast(false);
            onBoardChanged();
            shakeTimer = 8;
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
      if (BoardController.snapEnabled && cell[0] == BoardController.boardCol && cell[1] == BoardController.boardRow && (ambientMode != 6 || PipeBoard.dyOffsets[dir] != 0)) {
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
               setPieceState(cell, 6);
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
    * computeBounds must fill minCol, maxCol, minRow and maxRow before the scan, since the loops
    * read those shared fields.
    */
   private static boolean isAreaBusy(byte[] cell) {
      computeBounds(cell);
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
   private static byte[] createUnit() {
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
   private static void updateMovement(byte[] unit) {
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
         int frame = obj[1] % ImageBank.snapPuddle.getFrameTile(obj[0]);
         ImageBank.snapPuddle.drawFrame(g, obj[0], frame, obj[3] & 0xff, obj[4] & 0xff, 0);
      }
   }

   /**
    * Leaves bytes 1 and 2 alone; the caller sets the delay, and the frame is set later by
    * updateMovement.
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
    * The drawStep guard makes this start the loop only once. The canvas must be set and be
    * Runnable, because its run method is started on a new thread after it is made current.
    */
   public static void startGame() {
      if (!drawStep) {
         drawStep = true;
         running2 = true;
         startTime = System.currentTimeMillis();
         lastFrameTime = System.currentTimeMillis();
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
      running2 = false;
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
      int h1 = clipStack[--clipDepth];
      int w1 = clipStack[--clipDepth];
      int h0 = clipStack[--clipDepth];
      int w0 = clipStack[--clipDepth];
      if (g != null) {
         g.setClip(w0, h0, w1, h1);
      }
   }

   public static int randomRange(int min, int max) {
      // Shifting nextInt by 2^31 gives 0 to 2^32 - 1, which is scaled onto the range.
      // randomRange(3, 7) almost always gives 3 to 6, and 7 comes back only when nextInt returns
      // Integer.MAX_VALUE.
      return (int) (min + (random.nextInt() - -2147483648L) * (max - min) / 4294967295L);
   }

   private static String getAppVersion() {
      return ((MIDlet) midlet).getAppProperty("MIDlet-Version").trim();
   }

   private static void fillBackground(Graphics g, int color) {
      g.setColor(color);
      // Fills the full 176 x 220 screen area used throughout.
      g.fillRect(0, 0, 176, 220);
   }

   /**
    * Folds the angle into a table index in 5-degree steps, truncating, so 47 degrees reads entry
    * 9. Negative angles are first moved into 0 to 359. The result is positive in the first and
    * fourth quarter and negative in the second and third. The index reaches 18 at 90 and 270
    * degrees.
    */
   public static int sinDeg(int deg) {
      int v2 = deg % 360;
      if (v2 < 0) {
         v2 += 360;
      }
      if (v2 < 90) {
         return pieceTypes[v2 / 5];
      }
      if (v2 < 180) {
         return -pieceTypes[(180 - v2) / 5];
      }
      if (v2 < 270) {
         return -pieceTypes[(v2 - 180) / 5];
      }
      if (v2 < 360) {
         return pieceTypes[(360 - v2) / 5];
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
      if (cursor >= 0) {
         handleStateEvent(itemKinds[cursor], 2);
      }

      cursor = -1;
      pushScreen(screen);
   }

   /**
    * Only the screen leaving gets an event; the one uncovered below it is not sent an enter event.
    */
   private static void popScreen() {
      if (cursor >= 0) {
         handleStateEvent(itemKinds[cursor], 2);
         --cursor;
      }
   }

   public static void pushScreen(int screen) {
      ++cursor;
      itemKinds[cursor] = screen;
      handleStateEvent(screen, 0);
   }

   /**
    * Expects a non-empty stack, since cursor -1 would index outside the array.
    */
   public static int currentScreen() {
      return itemKinds[cursor];
   }

   private static int previousScreen() {
      return cursor >= 1 ? itemKinds[cursor - 1] : -1;
   }

   /**
    * Packs ten 10-byte records: the int in little-endian order in bytes 0 to 3, then up to six
    * label characters cut to their low byte and padded with zeros.
    */
   private static void loadStrings() {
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
    * Opens only when cooldown2 is 0, either bonusTimer is set or bonusCount is not positive, and
    * no dialog is active. showToast runs while count is still -1, because once count is set
    * hasPendingInput would make it return without change. With a null title the toast it starts
    * draws nothing.
    */
   public static void showDialog(int type) {
      if (cooldown2 == 0 && (bonusTimer != 0 || bonusCount <= 0)) {
         if (count == -1) {
            colCount = 68;
            dialogY = 55;
            showToast((String) null, false);
            count = type;
            currentFrame = ImageBank.menuFrame;
            writeHeader(imageBuffer, type);
         }
         return;
      }
   }

   private static boolean hasPendingInput() {
      if (count != -1) {
         return true;
      }
      return false;
   }

   private static void drawMessage(Graphics g) {
      if (count >= 0) {
         drawFrame(g, currentFrame, imageBuffer, colCount, dialogY, 0);
         return;
      }
      if (minCount > 0) {
         int y = 42;
         if (moveCount > 0) {
            --moveCount;
            // The bounce comes from the square of the countdown. At 19, 361 / 10 % 16 = 4 gives y
            // 38; at 12, 14 is folded to 16 - 14 = 2, giving y 40.
            int bounce = moveCount * moveCount / 10 % 16;
            if (bounce > 8) {
               bounce = 16 - bounce;
            }
            y = 42 - bounce;
         }

         TextRenderer.setFontStyle(needsRedraw ? 2 : 0);
         if (levelTitle != null) {
            TextRenderer.drawTextAligned(g, levelTitle, 68, y, 176, 17);
         }
      }
   }

   /**
    * A dialog ends when cooldown2 is set or byte 3 of its buffer becomes nonzero after the frame
    * advance. The toast countdown pauses while blocked, and any cooldown ends it at once.
    */
   private static void updateMessage2() {
      if (count >= 0) {
         advanceFrame(currentFrame, imageBuffer, false);
         if (cooldown2 != 0 || imageBuffer[3] != 0) {
            count = -1;
         }
      }

      if (minCount > 0 && !blocked) {
         --minCount;
         if (cooldown2 != 0) {
            minCount = 0;
         }
      }
   }

   private static void clearMessage() {
      count = -1;
      levelTitle = null;
      minCount = 0;
      moveCount = 0;
      needsRedraw = false;
   }

   public static void showToast(String title, boolean highlight) {
      if (!hasPendingInput()) {
         minCount = 40;
         moveCount = 20;
         levelTitle = title;
         needsRedraw = highlight;
      }
   }

   /**
    * Uses header 9 and sets count to 0 directly, so no pending dialog check is made.
    */
   private static void showStartScreen() {
      if (cooldown2 == 0) {
         count = 0;
         colCount = 68;
         dialogY = 65;
         writeHeader(imageBuffer, 9);
         currentFrame = ImageBank.menuFrame;
         Confetti.startRain();
      }
   }

   private static void resetBoard() {
      for (int i = 0; i < boardRows.length; ++i) {
         boardRows[i] = createUnit();
      }

      boardActive = false;
      boardDelay = 0;
      setBoardState(0, true);
      boardTimer = 7;
   }

   /**
    * Does nothing while the backdrop is hidden, and waits out boardDelay first. In idle state 0,
    * once the timer hits 0, it picks a new wait of 28 to 83 frames and a state of 1 to 7. State 2
    * launches every falling object from (83, 58) with a random start delay of 0 to 2.
    */
   private static void updateBoard() {
      if (boardShown) {
         if (boardDelay > 0) {
            --boardDelay;
            return;
         }

         if (boardState == 0 && boardActive) {
            if (boardTimer == 0) {
               boardTimer = randomRange(28, 84);
               int state = randomRange(1, 8);
               if (state == 2) {
                  int len = boardRows.length;

                  for (int i = 0; i < len; ++i) {
                     initFallingObject(boardRows[i], i % 2, 83, 58, randomRange(-5, 6), randomRange(5, 10), 0, -4);
                     int vType = randomRange(0, 3);
                     boardRows[i][2] = (byte) vType;
                     ++activeCount;
                     ++bonusTimer2;
                  }
               }

               setBoardState(state, false);
            }

            if (boardTimer > 0) {
               --boardTimer;
            }
         }

         // A non-interactive animation falls back to idle state 0 once byte 3 of its buffer
         // becomes nonzero.
         if (!inputEnabled && boardBuffer[3] != 0) {
            setBoardState(0, true);
         }

         advanceFrame(ImageBank.backdrop, boardBuffer, inputEnabled);
         // Counts are rebuilt each frame, and the update stops once nothing is delayed or moving.
         if (activeCount > 0) {
            activeCount = 0;
            bonusTimer2 = 0;

            for (int i = 0; i < boardRows.length; ++i) {
               updateMovement(boardRows[i]);
               if (boardRows[i][2] >= 0 || boardRows[i][1] >= 0) {
                  ++activeCount;
               }

               if (boardRows[i][2] >= 0) {
                  ++bonusTimer2;
               }
            }
         }

         // Draws straight to screenGraphics, so that field must be set before this runs.
         drawFrame(screenGraphics, ImageBank.backdrop, boardBuffer, 88, 0, 0);
         if (activeCount > 0) {
            for (int i = 0; i < boardRows.length; ++i) {
               drawFallingObject(boardRows[i], screenGraphics);
            }
         }
      }
   }

   /**
    * Also rewrites the animation header, so the new state's animation starts over.
    */
   private static void setBoardState(int state, boolean active) {
      inputEnabled = active;
      boardState = state;
      writeHeader(boardBuffer, boardState);
   }

   /**
    * Turning activity off drops the animation back to idle state 0. Showing a hidden backdrop
    * waits 2 frames before updates begin.
    */
   private static void setInputState(boolean enabled, boolean active) {
      if (boardActive && !active) {
         setBoardState(0, true);
      }

      if (!boardShown && enabled) {
         boardDelay = 2;
      }

      boardActive = active;
      boardShown = enabled;
      boardTimer = 7;
   }

   public static boolean hasFlag(int flag) {
      if ((cursorY3 & flag) != 0) {
         return true;
      }
      return false;
   }

   public static boolean hasMode(int flag) {
      if ((flagsB & flag) != 0) {
         return true;
      }
      return false;
   }

   /**
    * resetCounters sets counterC to 4, so this stays false until counterC is lowered somewhere
    * else.
    */
   private static boolean canAct() {
      if (counterC < 4) {
         return true;
      }
      return false;
   }

   private static void resetCounters() {
      counterB = 0;
      counterC = 4;
   }

   public static void resetAll() {
      resetCounters();
      cursorY3 = 0;
      counterA = 0;
      flagsB = 0;
   }
}
