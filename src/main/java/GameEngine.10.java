/*
 * Runs the game's single canvas: a loop thread repaints it at a fixed frame interval, and each
 * paint advances timers and input bookkeeping and then dispatches the current screen's handler.
 * paintFrame composes the play screen in layers: a background and the first board layer go into a
 * back buffer, and that buffer is copied to the screen with an optional shake offset. The HUD,
 * gauge, hint text, opening banner, progress bar and end animation are drawn over it. Nearly all
 * state is held in static fields that other classes set and that this code reads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable, CommandListener {

    public static boolean flagEnabled = true;
    public static byte redrawState;
    public static final int[] valueTable;
    public static final int[] nameStringIds;
    public static final int[] nameIndex;
    public static int globalCounter;
    public static GloftBLST midlet;
    public static Canvas canvas;
    public static boolean wasHidden;
    public static boolean running;
    public static long now;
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
    public static Graphics screenGraphics;
    public static int oomRetries;
    public static Random random;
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
    public static int keyFrames;
    public static byte[] resourceData;
    public static char[][] textLines;
    public static int hintState;
    public static int hintTimer;
    public static boolean hintsDisabled;
    public static int levelMode;
    public static int activeDialog;
    public static int bonusValue;
    public static int stageCounter;
    public static int stageTimer;
    public static int remainingCount;
    public static int endState;
    public static int endTimer;
    public static int timeValue;
    public static int targetCount;
    public static int targetType;
    public static int goalValue;
    public static boolean gaugeVisible;
    public static int gaugeTarget;
    public static int gaugeValue;
    public static boolean gaugeFlash;
    public static int gaugeShake;
    public static boolean progressMode;
    public static int progressMax;
    public static int progressValue;
    public static String progressLabel;
    public static boolean introDialog;
    public static int animTick;
    public static int bannerTimer;
    public static int topButtonFrame;
    public static String topButtonLabel;
    public static int bottomButtonFrame;
    public static String bottomButtonLabel;
    public static boolean altBackground;
    public static byte[] endAnimation;
    public static byte[] progressAnimation;
    public static int blinkTick;
    public static boolean useBackBuffer;
    public static boolean boardVisible;
    public static boolean backgroundDirty;
    public static boolean fullRedraw;
    public static boolean backgroundRedrawn;
    public static int shakeFrames;
    public static int blankFrames;
    public static int boardOffsetX;
    public static int boardOffsetY;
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
                if (ImageBank.fontO != null) {
                    if (useBackBuffer) {
                        ImageBank.fontO.drawLine(frameGraphics, 0, 12, 27, 0);
                    }
                    redrawState = 1;
                }
                // The background frame is picked from two flags: progressMode adds 0 or 1 and a
                // normal background adds 2, giving frames 0 to 3.
                int hudOffset = progressMode ? 0 : 1;
                if (!altBackground) {
                    hudOffset += 2;
                }
                ImageBank.fontP.drawLine(frameGraphics, hudOffset, 88, 118, 0);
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

            if (gaugeVisible) {
                // the shown gauge value eases toward its target
                int displayValue = (gaugeTarget - gaugeValue) >> 1;
                gaugeValue += displayValue;
                if (displayValue == 0 && gaugeValue != gaugeTarget) {
                    gaugeValue = gaugeTarget;
                }
                int shownValue = gaugeValue;
                int scale = 100;
                // A positive bonus replaces the gauge value and uses a scale of 35 instead of 100,
                // so the bonus fills the gauge sooner.
                if (bonusValue > 0) {
                    shownValue = bonusValue;
                    scale = 35;
                }
                BitmapFont bitmapFont = ImageBank.fontS;
                int shakeX = 0;
                if (gaugeShake > 0) {
                    shakeX = randomRange(-2, 3);
                    gaugeShake--;
                }
                int anim, frame;
                // A full gauge (target 100) just loops animation 0; otherwise the fill frame is
                // proportional, for example value 50 with 8 frames gives 50*8/100 = 4, capped at
                // the last frame.
                if (gaugeTarget == 100) {
                    anim = 0;
                    frame = animTick % bitmapFont.getFrameTile(0);
                } else {
                    // Every third tick uses animation 2 instead of 1.
                    anim = animTick % 3 > 1 ? 2 : 1;
                    int frames = bitmapFont.getFrameTile(anim);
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
                    bitmapFont.drawFrame(screen, overlayAnim, animTick % bitmapFont.getFrameTile(overlayAnim), 137, 10 + shakeX, 0);
                }
                bitmapFont.drawFrame(screen, anim, frame, 137, 10 + shakeX, 0);
            }

            paintSprite(screen);
            drawHint(screen);

            // The top soft-key label is hidden while a dialog is active; the bottom label has no
            // such check.
            if (topButtonLabel != null && activeDialog == -1) {
                TextRenderer.setFont(4);
                TextRenderer.setFontStyle(0);
                ImageBank.softKeySprite.drawLine(screen, topButtonFrame, 175, 158, 0);
                TextRenderer.setFont(0);
                TextRenderer.setFontStyle(1);
                TextRenderer.drawText(screen, topButtonLabel, 172, 168, 24);
            }

            if (bottomButtonLabel != null) {
                TextRenderer.setFont(4);
                TextRenderer.setFontStyle(0);
                ImageBank.softKeySprite.drawLine(screen, bottomButtonFrame, 175, 182, 0);
                TextRenderer.setFont(0);
                TextRenderer.setFontStyle(1);
                TextRenderer.drawText(screen, bottomButtonLabel, 172, 192, 24);
            }

            // The hint area shows nothing once the level has ended (endState non-zero).
            if (!hintsDisabled && endState == 0) {
                String hint = null;
                // A pending hint text from buildHint takes priority over the objective text.
                if (hintState == 0 && hintTimer > 0) {
                    hint = buildHint(false);
                }

                if (hint == null && targetCount != -1) {
                    String text;
                    if (levelMode == 3) {
                        text = TextRenderer.getString(111);
                        if (remainingCount > 0) {
                            text = TextRenderer.replaceFirst(text + " " + TextRenderer.getString(112), "%1", Integer.toString(remainingCount));
                        }
                    } else if (levelMode == 8) {
                        text = TextRenderer.getString(524296);
                    } else if (targetCount != -1) {
                        text = TextRenderer.replaceFirst(TextRenderer.getString(114), "%1", Integer.toString(targetCount));
                        text = targetType == -1 ? TextRenderer.replaceFirst(text, " %2", "") :
                                TextRenderer.replaceFirst(text, "%2", targetType == -1 ? "?" : TextRenderer.getString(nameStringIds[nameIndex[targetType]]));
                    } else if (goalValue != -1) {
                        text = TextRenderer.replaceFirst(TextRenderer.getString(113), "%1", Integer.toString(goalValue));
                    } else if (timeValue == 0) {
                        text = "?";
                    } else {
                        text = TextRenderer.replaceFirst(TextRenderer.getString(116), "%1", formatTime(timeValue, false, true, true));
                    }
                    hint = text;
                }

                // The text is drawn only while hintTimer mod 10 is below 5, which makes it blink
                // in five-tick halves.
                if (hint != null && hintTimer % 10 < 5) {
                    TextRenderer.setFont(0);
                    TextRenderer.setFontStyle(1);
                    TextRenderer.drawTextAligned(screen, hint, 153, 153, 40, 33);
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
                // otherwise the hint for the current levelMode is shown.
                if (bannerTimer == 2 && activeDialog == -1) {
                    if (introDialog) {
                        showDialog(19);
                    } else {
                        showHint(levelMode);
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
                    if (levelMode == 3) {
                        label = TextRenderer.getString(111);
                        if (remainingCount > 0) {
                            label = TextRenderer.replaceFirst(label + " " + TextRenderer.getString(112), "%1", Integer.toString(remainingCount));
                        }
                    } else if (levelMode == 8) {
                        label = TextRenderer.getString(524296);
                    } else if (targetCount != -1) {
                        label = TextRenderer.replaceFirst(TextRenderer.getString(114), "%1", Integer.toString(targetCount));
                        label = targetType == -1 ? TextRenderer.replaceFirst(label, " %2", "") :
                                TextRenderer.replaceFirst(label, "%2", targetType == -1 ? "?" : TextRenderer.getString(nameStringIds[nameIndex[targetType]]));
                        // Unlike the hint line, the banner adds the time limit to a target-count
                        // objective when one is set.
                        if (timeValue > 0) {
                            label = TextRenderer.replaceFirst(label + TextRenderer.getString(115), "%1", formatTime(timeValue, false, true, true));
                        }
                    } else if (goalValue != -1) {
                        label = TextRenderer.replaceFirst(TextRenderer.getString(113), "%1", Integer.toString(goalValue));
                    } else if (timeValue == 0) {
                        label = "?";
                    } else {
                        label = TextRenderer.replaceFirst(TextRenderer.getString(116), "%1", formatTime(timeValue, false, true, true));
                    }

                    TextRenderer.drawTextAligned(screen, label, 68, 110, 112, 3);
                    screen.setColor(16777215);
                    // White borders mark the banner's top and bottom edges at its current height.
                    screen.drawLine(12, rectY, 124, rectY);
                    screen.drawLine(12, rectY + h - 1, 124, rectY + h - 1);
                    popClip(screen);
                }
            }

            if (progressMode) {
                int showAnimation = 0;
                int barOffset = 0;
                // overshoot counts end-animation ticks past 7; the bar's clip then slides right by
                // overshoot*99/21, for example 7 ticks gives an offset of 33.
                int overshoot = endTimer - 7;

                if (endState == 1 && endTimer > 7) {
                    barOffset = overshoot * 99 / 21;
                    // Past 21 ticks the overshoot is capped and the bar animation stops being
                    // drawn.
                    if (overshoot > 21) {
                        overshoot = 21;
                    } else {
                        showAnimation = 1;
                    }
                }

                // A progressMax of 0 skips the bar, which also keeps the fill division below from
                // dividing by zero.
                if (progressMax != 0) {
                    int blinkFrame = 0;
                    int pulseFrame = 0;

                    if (progressValue < progressMax) {
                        // The bar blinks on a four-tick cycle once progress passes 75% of the
                        // maximum, and pulses on a ten-tick cycle until it is full.
                        if (progressValue > 75 * progressMax / 100 && blinkTick % 4 < 2) {
                            blinkFrame = 1;
                        }
                        if (blinkTick % 10 <= 5) {
                            pulseFrame = 1;
                        }
                    }

                    ImageBank.fontT.drawFrame(screen, 2, blinkFrame, 2, 6, 0);

                    screen.setColor(1511997);
                    screen.fillRect(4, 9, 99, 6);
                    screen.drawLine(5, 8, 101, 8);
                    screen.drawLine(5, 15, 101, 15);

                    pushClip(screen);
                    screen.clipRect(5 + barOffset, 6, 97 - barOffset, 12);

                    // Fill is scaled to a width of 103 pixels; value 50 of 100 gives 51.
                    int fill = progressValue * 103 / progressMax;
                    if (overshoot > 0) {
                        // A positive overshoot stretches the fill by up to 22 pixels in quarters;
                        // overshoot 2 gives 114, so a fill of 51 becomes 51*114/103 = 56.
                        int stretched = 103 + (Math.min(4, overshoot) * 22 >> 2);
                        fill = fill * stretched / 103;
                    }

                    ImageBank.fontT.drawFrame(screen, 3, blinkFrame, 2 + fill, 6, 0);
                    ImageBank.fontT.drawFrame(screen, blinkFrame, pulseFrame, -123 + fill, 6, 0);

                    popClip(screen);
                    TextRenderer.setFont(0);
                    TextRenderer.drawText(screen, progressLabel, 134, 11, 10);

                    if (showAnimation != 0) {
                        drawFrame(screen, ImageBank.fontT, progressAnimation, 5 + barOffset, 12, 0);
                    }
                }
            }

            ParticleSystem.drawParticles(screen);

            // The end animation is drawn only after endTimer passes 7, the same point at which the
            // bar starts sliding.
            if (endTimer > 7) {
                drawFrame(screen, ImageBank.endSprite, endAnimation, 68, 85, 0);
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
    public static void resetLayout() {
        shakeFrames = 2;
    }

    private static void flashScreen() {
        // The next two paintFrame calls only clear the screen and return.
        blankFrames = 2;
    }

    /**
     * Reads sprite data from offset 0 of resourceData right after seekResource(id), so the two
     * calls must stay in this order; a palette index of -1 is replaced with a fixed value first.
     */
    public static BitmapFont loadSprite(int id, int paletteIndex) {
        if (paletteIndex == -1) {
            paletteIndex = 16777215;
        }

        seekResource(id);
        BitmapFont bitmapFont = new BitmapFont();
        bitmapFont.load(resourceData, 0, paletteIndex);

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
        wasHidden = true;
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
        now = System.currentTimeMillis();
        deltaTime = now - lastFrameTime;
        lastFrameTime = now;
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
        keyFrames++;
        // lastKey is cleared after more than four frames pass without a key press.
        if (keyFrames > 4) {
            lastKey = 0;
        }
        frameCount++;
        long elapsed;
        if ((elapsed = now - fpsStartTime) > fpsInterval) {
            // Multiplying by 10000 over milliseconds gives ten times the frame rate; 30 frames in
            // 3000 ms gives 100.
            fps = (int) (frameCount * 10000 / elapsed);
            frameCount = 0;
            fpsStartTime = now;
        }
    }

    @Override
    public final synchronized void keyPressed(int keyCode) {
        int action = keyCodeToAction(keyCode);
        // A repeated press of the same action while canAct() holds sets lastKey to 0 instead of
        // the action again.
        lastKey = (lastKey == action && canAct()) ? 0 : action;
        keyFrames = 0;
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
}
