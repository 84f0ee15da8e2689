/*
 * Runs one full-screen burst effect at a time from shared static state. A start method
 * (startAnimation, startFlash or startRain) sets the origin, mode and color table. render is
 * called once per frame: it draws the current step of the chosen mode and advances the frame
 * counter until that mode clears active. Modes 0 to 3 draw from one row of barAngles, using eight
 * colors blended in pairs from the start color toward white; mode 4 uses six horizontal bars.
 * While selectedIndex is non-negative, the hint character is drawn at the origin over the effect.
 */
import javax.microedition.lcdui.Graphics;

public final class Confetti {
    /**
     * True while an effect runs; render draws nothing when it is false, and every mode clears it
     * on its final frame.
     */
    public static boolean active;
    /**
     * -1 hides the hint character; startAnimation copies its index argument here, and only the
     * sign is read in this class.
     */
    public static int selectedIndex;
    public static int originX;
    public static int originY;
    public static int wedgeRadius;
    public static int angleOffset;
    /**
     * Frames drawn since the effect started; each draw method uses it to pick its phase and then
     * increments it once per call.
     */
    public static int frame;
    public static int mode;
    /**
     * Last automatically picked mode, -1 until the first pick; startAnimation with mode -1 steps
     * it through 0 to 3.
     */
    public static int variant = -1;
    /**
     * Bar pairs still waiting to be launched in mode 1; startRain also sets it, to 3.
     */
    public static int pendingCount;
    public static int startColor;
    public static int endColor;
    /**
     * One color per angle or bar, indexed in step with barAngles[mode] (or with the six rain
     * bars).
     */
    public static int[] barColors;
    public static int[] barY;
    /**
     * Horizontal offsets of the rain bars; only mode 4 reads or writes them.
     */
    public static int[] barX;
    /**
     * Vertical step added to barY each frame, per bar.
     */
    public static int[] barSpeed;

    /**
     * Wedge angles for each of the four burst modes.
     */
    public static final int[][] barAngles = {
            {0, 100, 260, 20, 150, 180, 80, 290},
            {20, 200, 70, 250, 110, 290, 160, 340},
            {20, 200, 70, 250, 110, 290, 160, 340},
            {20, 70, 110, 160, 200, 250, 290, 340}};

    /**
     * Ends the effect without touching currentDialog, unlike finish.
     */
    public static void stop() {
        selectedIndex = -1;
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static void startAnimation(int index, int animMode, int colorSet) {
        // ensureInit resets the frame counter and sizes only when no effect is running, so a
        // restart mid-effect keeps its frame and radius and only swaps origin, mode and colors.
        ensureInit();
        originX = 68;
        originY = 92;
        selectedIndex = index;
        // Opens dialog 3; finish later closes it by setting currentDialog back to -1.
        GameEngine.showDialog(3);
        if (animMode == -1) {
            if (variant == -1) {
                variant = GameEngine.randomRange(0, 5);
            }
            // Steps the automatic choice by one, wrapping: 3 becomes 0, 2 becomes 3. A fresh
            // random start of 4 also wraps to 0.
            variant = (variant + 1) % 04;
            animMode = variant;
        }
        mode = animMode;
        // A colorSet outside 0 to 4 leaves startColor at the value from the previous effect.
        switch (colorSet) {
            case 0:
                startColor = 0x0000FF;
                break;
            case 1:
                startColor = 0x00FF00;
                break;
            case 2:
                startColor = 0xFF0000;
                break;
            case 3:
                startColor = 0xFFFF00;
                break;
            case 4:
                startColor = 0x0;
                break;
        }
        endColor = 0xFFFFFF;
        // Fills exactly eight colors in pairs with blend weights 100, 60, 30 and 0, matching the
        // eight angles in every barAngles row.
        barColors = new int[barAngles[mode].length];
        barColors[0] = GameEngine.blendColor(startColor, endColor, 100);
        barColors[1] = GameEngine.blendColor(startColor, endColor, 100);
        barColors[2] = GameEngine.blendColor(startColor, endColor, 60);
        barColors[3] = GameEngine.blendColor(startColor, endColor, 60);
        barColors[4] = GameEngine.blendColor(startColor, endColor, 30);
        barColors[5] = GameEngine.blendColor(startColor, endColor, 30);
        barColors[6] = GameEngine.blendColor(startColor, endColor, 0);
        barColors[7] = GameEngine.blendColor(startColor, endColor, 0);
    }

    private static void ensureInit() {
        if (!active) {
            active = true;
            selectedIndex = -1;
            frame = 0;
            angleOffset = 0;
            wedgeRadius = 0;
        }
    }

    /**
     * Mode 0 draws rotating wedges in three phases. The wedges turn 28 degrees per frame. Frames 0
     * to 5 grow the radius by 28 each, reaching 168. Frames 6 to 10 hold it. Frames 11 to 15
     * shrink it by 42, giving 126, 84, 42, 0, and it is clamped at 0. Frame 15 ends the effect.
     */
    private static void drawWedges(Graphics g) {
        int len = barAngles[mode].length;
        for (int i = 0; i < len; i++)
            fillWedge(g, originX, originY, angleOffset + barAngles[mode][i], wedgeRadius, barColors[i], false, 5);
        angleOffset += 28;
        if (frame <= 5) {
            if (selectedIndex >= 0) {
                ImageBank.hintCharacter.drawLine(g, 0, originX, originY, 0);
            }
            wedgeRadius += 28;
        } else if (frame <= 10) {
            if (selectedIndex >= 0) ImageBank.hintCharacter.drawLine(g, 0, originX, originY, 0);
        } else if (frame <= 15) {
            // The hint character stays visible only through frame 11, one frame into the shrink.
            if (frame <= 11 && selectedIndex >= 0) ImageBank.hintCharacter.drawLine(g, 0, originX, originY, 0);
            wedgeRadius -= 42;
            if (wedgeRadius < 0) wedgeRadius = 0;
        }
        if (frame >= 15) {
            active = false;
            selectedIndex = -1;
        }
        frame++;
    }

    /**
     * Mode 1 runs in three phases. Frames 0 to 5 grow fixed wedges by 42 per frame, to 252. Frames
     * 6 to 8 fold the wedges into horizontal slices. Frames 9 to 11 fly the bars apart vertically.
     * Frame 11 ends the effect.
     */
    private static void drawBars(Graphics g) {

        if (frame <= 5) {
            for (int i = 0; i < barAngles[mode].length; i++)
                fillWedge(g, originX, originY, barAngles[mode][i], wedgeRadius, barColors[i], false, 5);
            if (selectedIndex >= 0) ImageBank.hintCharacter.drawLine(g, 0, originX, originY, 0);
            wedgeRadius += 42;
        } else if (frame <= 8) {

            // drawSlices reads angleOffset before it is raised, so it sees offsets 0, 28 and 56 on
            // frames 6, 7 and 8.
            drawSlices(g, originX, originY);
            if (selectedIndex >= 0) ImageBank.hintCharacter.drawLine(g, 0, originX, originY, 0);
            angleOffset += 28;
            if (frame == 8) {
                // Sets up the fly-apart phase once, on its last frame. With eight angles this
                // gives four pairs, and every bar starts at the origin row.
                pendingCount = barAngles[mode].length >> 1;
                barSpeed = new int[barAngles[mode].length];
                barY = new int[barAngles[mode].length];
                for (int i = 0; i < barY.length; ++i) barY[i] = originY;
            }
        } else if (frame <= 11) {
            if (pendingCount > 0) {
                // Launches one pair per frame, counting from the front. With length 8 and
                // pendingCount 4, bars 0 and 1 get -20 and +20; next frame bars 2 and 3 follow.
                // Only three frames remain, so pairs 0 to 2 are launched.
                barSpeed[barSpeed.length - (pendingCount << 1)] = -20;
                barSpeed[barSpeed.length - (pendingCount << 1) + 1] = 20;
                pendingCount--;
            }
            for (int i = 0; i < barAngles[mode].length; i++) {
                barY[i] += barSpeed[i];
                // Skips bars that have left the 220-pixel-high area; a bar moved off keeps moving
                // but is no longer drawn.
                if (barY[i] >= 00 && barY[i] < 220) {
                    g.setColor(barColors[i]);
                    g.fillRect(0, barY[i], 176, 05);
                }
            }
        }
        if (frame >= 11) {
            active = false;
            selectedIndex = -1;
        }
        frame++;
    }

    /**
     * Modes 2 and 3 draw full-radius wedges that appear one per frame and then vanish in the same
     * order. With eight angles the delay is 15/8 = 1, so frame 10 draws wedges 2 through 7 and
     * frame 16 draws none. reverse reads the colors from the end of the table. Frame 20 ends the
     * effect.
     */
    private static void drawSweep(Graphics g, boolean reverse) {
        int count = barAngles[mode].length;
        int delay = 15 / count;
        int drawStart = Math.max(0, frame / delay - count);
        int drawEnd = Math.min(frame / delay, count);
        for (int i = drawStart; i < drawEnd; i++) {
            int scale = 220;
            int idx = reverse ? barColors.length - i - 1 : i;
            fillWedge(g, originX, originY, barAngles[mode][i], scale, barColors[idx], false, 5);
        }
        if (selectedIndex >= 0)
            ImageBank.hintCharacter.drawLine(g, 0, originX, originY, 0);
        if (frame >= 20) {
            active = false;
            selectedIndex = -1;
        }
        frame++;
    }

    /**
     * Turns each wedge toward a horizontal strip as angleOffset grows. Angles in 0 to 90 fall
     * toward 0, 180 to 270 fall toward 180, 90 to 180 rise toward 180, and 270 to 360 rise past
     * 360 to 0. For example, 250 becomes 222, then 194, then 180 once 250-84 drops below 180.
     * Angle 0 draws a 5-pixel strip from x to the right edge, and angle 180 draws one from the
     * left edge to x. Every strip uses the same row y.
     */
    private static void drawSlices(Graphics g, int x, int y) {
        int curY = y;
        for (int i = 0; i < barAngles[mode].length; i++) {
            int angle = 0;

            // At radius 20 or less every angle stays 0, so all slices draw as right-hand strips.
            if (wedgeRadius > 20) {
                if (barAngles[mode][i] >= 0 && barAngles[mode][i] <= 90) {
                    angle = (barAngles[mode][i] - angleOffset) < 0 ? 0 : (barAngles[mode][i] - angleOffset) % 360;
                } else if (barAngles[mode][i] >= 180 && barAngles[mode][i] <= 270) {
                    angle = (barAngles[mode][i] - angleOffset) < 180 ? 180 : (barAngles[mode][i] - angleOffset) % 360;
                } else if (barAngles[mode][i] >= 90 && barAngles[mode][i] <= 180) {
                    angle = (barAngles[mode][i] + angleOffset) > 180 ? 180 : (barAngles[mode][i] + angleOffset) % 360;
                } else if (barAngles[mode][i] >= 270 && barAngles[mode][i] <= 360) {
                    angle = (barAngles[mode][i] + angleOffset) > 360 ? 00 : (barAngles[mode][i] + angleOffset) % 360;
                }
            }
            if (angle == 0) {
                g.setColor(barColors[i]);
                g.fillRect(x, curY, 176 - x, 05);
            } else if (angle == 180) {
                g.setColor(barColors[i]);
                g.fillRect(0, curY, x, 05);
            } else {
                fillWedge(g, x, curY, angle, wedgeRadius, barColors[i], false, 05);
            }
        }
    }

    /**
     * Draws a thin triangle from the center to two points on a circle of the given radius, at
     * angle and angle+stepsize degrees. sinDeg and cosDeg results are treated as thousandths. With
     * clamp set, points outside the 176 by 220 area are pulled 5 pixels inside the edge. Every
     * caller here passes false.
     */
    private static void fillWedge(Graphics g, int cx, int cy, int angle, int radius, int color, boolean clamp, int stepsize) {
        int x2 = cx + radius * GameEngine.sinDeg(angle) / 1000;
        int y2 = cy + radius * GameEngine.cosDeg(angle) / 1000;
        int x3 = cx + radius * GameEngine.sinDeg(angle + stepsize) / 1000;
        int y3 = cy + radius * GameEngine.cosDeg(angle + stepsize) / 1000;
        if (clamp) {
            x2 = x2 < 0 ? 5 : x2;
            x3 = x3 < 0 ? 5 : x3;
            y2 = y2 < 0 ? 5 : y2;
            y3 = y3 < 0 ? 5 : y3;
            x2 = x2 > 176 ? 171 : x2;
            x3 = x3 > 176 ? 171 : x3;
            y2 = y2 > 220 ? 215 : y2;
            y3 = y3 > 220 ? 215 : y3;
        }
        g.setColor(color);
        g.fillTriangle(cx, cy, x2, y2, x3, y3);
    }

    /**
     * Draws one frame of the current mode. The draw methods advance frame and may clear active on
     * their own.
     */
    public static void render(Graphics g) {
        if (!active) return;
        switch (mode) {
            case 0:
                drawWedges(g);
                break;
            case 1:
                drawBars(g);
                break;
            case 2:
                drawSweep(g, false);
                break;
            case 3:
                drawSweep(g, true);
                break;
            case 4:
                drawRain(g);
                break;
        }
        // Any key in the mask skips the rest once more than seven frames have been drawn.
        if (frame > 7 && GameEngine.wasPressed(0xFFFFFF)) {
            finish();
        } else if (GameEngine.showPreview &&
                GameEngine.barTarget == 100 &&
                GameEngine.wasPressed(0x10000) &&
                GameEngine.currentDialog == -1) {

            // This exit also spends the power through usePower, and only applies when the preview
            // is shown, the bar target is 100 and no dialog is open.
            finish();
            GameEngine.usePower();
        }
    }

    /**
     * Ends the effect, hides the hint character and clears the dialog that startAnimation opened.
     */
    private static void finish() {
        active = false;
        selectedIndex = -1;
        GameEngine.currentDialog = -1;
    }

    /**
     * Starts mode 4 unconditionally, resetting all counters even if another effect is running. Six
     * bars start on one row at 68,65 with zero speed and zero offset.
     */
    public static void startRain() {
        active = true;
        selectedIndex = -1;
        frame = 0;
        angleOffset = 0;
        wedgeRadius = 0;

        originX = 68;
        originY = 65;
        mode = 4;
        // A backgroundVariant outside 0 to 3 keeps the previous startColor.
        switch (ImageBank.backgroundVariant) {
            case 0:
                startColor = 0x2222FF;
                break;
            case 1:
                startColor = 0x22FF22;
                break;
            case 2:
                startColor = 0xFF2222;
                break;
            case 3:
                startColor = 0xFFFF22;
                break;
        }
        endColor = 0xFFFFFF;
        barColors = new int[6];
        for (int i = 0; i < 6; i += 2) {
            // Pairs share a color, with weights 0*100/6 = 0, 2*100/6 = 33 and 4*100/6 = 66.
            barColors[i] = GameEngine.blendColor(startColor, endColor, (i * 100 / 6));
            barColors[i + 1] = barColors[i];
        }
        pendingCount = 3;
        barSpeed = new int[6];
        barX = new int[6];
        barY = new int[6];
        for (int i = 0; i < 6; i++) barY[i] = originY;

    }

    /**
     * Mode 4 draws six full-width 3-pixel bars in three phases. Frames 0 to 3 spread and then
     * collapse two mirrored pairs around the origin. Frames 4 to 11 pulse them. Frames 12 to 14
     * slide the pairs sideways off the screen. Frame 14 ends the effect. Pair 0 stays on the
     * origin row throughout.
     */
    private static void drawRain(Graphics g) {
        int total = barColors.length;
        for (int i = 0; i < total; i++) {
            barY[i] += barSpeed[i];
            g.setColor(barColors[i]);
            g.fillRect(barX[i], barY[i], 176, 03);
        }
        if (frame == 01) GameEngine.shakeFrames = 5;
        else if (frame == 10) GameEngine.shakeFrames = 3;
        else if (frame == 20 || frame == 30 || frame == 35) {

            GameEngine.shakeFrames = 2;
        }
        // Pair offsets start at 10 and then grow by 10+i, giving 10 and 21. With the cosine of
        // frame*30 degrees, frame 0 puts them at ±10 and ±21, and frame 3 (cos 90) collapses them
        // to the origin.
        if (frame <= 3) {
            int offset = 10;
            for (int i = 1; i < total >> 1; i++) {
                int dis = offset * GameEngine.cosDeg(frame * (90) / 3) / 1000;
                barY[(i << 1)] = originY + dis;
                barY[(i << 1) + 1] = originY - dis;
                offset += 10 + i;
            }
        } else if (frame <= 11) {
            // pulseScale stays within 300 to 900 per mille. For example, frame 5 gives |cos 120| =
            // 500 and a scale of 600, while frame 9 gives |cos 180| = 1000 and a scale of 900. The
            // bars then sit at offset*scale/1000, for example ±6 and ±12 at frame 5.
            int pulseScale = Math.abs(GameEngine.cosDeg((frame - 3) * 15 + 90)) * 600 / 1000 + 300;
            int offset = 10;
            for (int i = 1; i < total >> 1; i++) {
                int dis = offset * pulseScale / 1000;
                barY[(i << 1)] = originY + dis;
                barY[(i << 1) + 1] = originY - dis;
                offset += 10 + i;
            }
        } else if (frame <= 14) {
            // The slide distance grows in thirds of the screen width: 58 at frame 12, 117 at frame
            // 13 and 176 at frame 14, where the bars are fully off.
            int w = 176 * (frame - 11) * 100 / 3 / 100;
            int dir = -1;
            barX[0] = w;
            for (int i = 0; i < total; i++) {
                // dir flips on every even index, which yields +w for bars 0 and 1, -w for bars 2
                // and 3, and +w for bars 4 and 5, so neighbouring pairs slide in opposite
                // directions.
                dir = (i % 2 == 0 ? -1 : 1) * dir;
                barX[i] = w * dir;
            }
        }
        if (frame >= 14) {
            active = false;
            selectedIndex = -1;
        }
        frame++;
    }

    /**
     * Plays the mode 0 wedge burst in yellow-to-white at a given point. No dialog is opened and
     * selectedIndex is left as it was, which is -1 after a fresh start, so the hint character is
     * not drawn.
     */
    public static void startFlash(int x, int y) {
        ensureInit();
        originX = x;
        originY = y;
        mode = 0;
        startColor = 0xFFFF00;
        endColor = 0xFFFFFF;
        barColors = new int[barAngles[mode].length];
        barColors[0] = GameEngine.blendColor(startColor, endColor, 100);
        barColors[1] = GameEngine.blendColor(startColor, endColor, 100);
        barColors[2] = GameEngine.blendColor(startColor, endColor, 60);
        barColors[3] = GameEngine.blendColor(startColor, endColor, 60);
        barColors[4] = GameEngine.blendColor(startColor, endColor, 30);
        barColors[5] = GameEngine.blendColor(startColor, endColor, 30);
        barColors[6] = GameEngine.blendColor(startColor, endColor, 0);
        barColors[7] = GameEngine.blendColor(startColor, endColor, 0);
    }

}
