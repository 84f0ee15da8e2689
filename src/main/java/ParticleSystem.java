/*
 * Keeps up to 128 short-lived effects in one packed byte array: score labels, beams, sprite
 * animations, a projectile that strikes the board, and pickups that fly to the gauge. Callers
 * create records with addParticle or the helpers built on it. updateParticles moves and ages them
 * once per tick and compacts live records to the front, and drawParticles renders them. Drawing
 * also changes state: sprite kinds end when their animation runs out, and a finished projectile
 * spawns an impact particle and applies hits to PipeBoard cells.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    /** Particles packed 9 bytes each: kind, data, x, y, dx, dy, age, lifetime, value. */
    public static byte[] particles;
    /**
     * Records 0 to particleCount-1 are contiguous; some may hold kind 0 until the next update
     * compacts them away.
     */
    public static int particleCount;

    public static void allocate() {
        // 1152 bytes is 128 records of 9, matching the 0x80 limit in addParticle.
        particles = new byte[1152];
    }

    public static void clearParticles() {
        for (int i = 0; i < particles.length; i++) particles[i] = 0;
        particleCount = 0;
    }

    /**
     * Compacts in place: write trails base, and each record still alive after its update is copied
     * down to write. The records that survive keep their order, and particleCount becomes the
     * number kept.
     */
    public static void updateParticles() {
        int write = 0;
        int kept = 0;
        int steerIndex = -1;
        for (int p = 0; p < particleCount; p++) {
            int base = p * 9;
            byte kind = particles[base + 0];
            if (kind != 0) {
                int age = particles[base + 6] & 0xFF;
                if (kind == 1 || kind == 2) {
                    int drift = particles[base + 4];
                    int x = particles[base + 2] & 0xFF;
                    // Pushes labels back toward the middle: left of 35 adds 2 to the sideways
                    // speed, right of 105 subtracts 2, then random jitter is added and the result
                    // is clamped to -2 to 3. The movement step below uses the new value.
                    if (x < 35) drift += 2;
                    else if (x > 105) drift -= 2;
                    particles[base + 4] = (byte) Math.min(Math.max(drift + GameEngine.randomRange(-1, 2), -2), 3);

                    // only the most recent floating label is kept alive
                    if (steerIndex != -1) {
                        particles[steerIndex + 0] = 0;
                    }
                }
                if (kind == 10) {
                    byte vx = particles[base + 4];
                    byte vy = particles[base + 5];
                    int life = particles[base + 7] & 0xFF;
                    int frame = particles[base + 6] & 0xFF;
                    // On its third tick the pickup aims at the gauge point 150,44 so that it
                    // arrives in the remaining life-2 ticks. For example, from x 30 with life 12
                    // its step is (150-30)/10 = 12. The aim is read into vx and vy afterwards, so
                    // it takes effect from the next tick.
                    if (frame == 2) {
                        int cx = particles[base + 2] & 0xFF;
                        int cy = particles[base + 3] & 0xFF;
                        int steps = life - 2;
                        particles[base + 4] = (byte) ((150 - cx) / steps);
                        particles[base + 5] = (byte) ((44 - cy) / steps);
                    }
                    if (frame < life) {
                        particles[base + 2] += vx;
                        particles[base + 3] += vy;
                    } else {
                        // On arrival the gauge gains half of colorCount and shakes for 4 ticks.
                        GameEngine.adjustGauge(GameEngine.colorCount >> 1);
                        GameEngine.gaugeShake = 4;
                        particles[base + 0] = 0;
                    }
                } else if (kind != 8) {
                    int cx = particles[base + 2] & 0xFF;
                    int cy = particles[base + 3] & 0xFF;
                    byte vx = particles[base + 4];
                    byte vy = particles[base + 5];
                    int nx = cx + vx;
                    int ny = cy + vy;
                    particles[base + 2] = (byte) nx;
                    particles[base + 3] = (byte) ny;
                    // The bounds check uses the unwrapped int values, so leaving the 176 by 220
                    // area removes the particle before the byte stores can wrap.
                    if (nx < 0 || nx > 176 || ny < 0 || ny > 220) {
                        particles[base + 0] = 0;
                    }
                }
                byte life = particles[base + 7];
                // A lifetime of 0 means the record has no time limit here; the age compared is the
                // value before this tick's increment.
                if (life != 0 && age >= life) {
                    particles[base + 0] = 0;
                }
                particles[base + 6]++;
            }
            if (particles[base + 0] != 0) {
                if (write != base) {
                    System.arraycopy(particles, base, particles, write, 9);
                }
                // Records the compacted position of the latest kept label, so a later label in the
                // same pass can clear it.
                if (kind == 1 || kind == 2) steerIndex = write;
                write += 9;
                kept++;
            }
        }
        particleCount = kept;
    }

    /**
     * Draws every record and also ends or spawns some of them. A particle added during the loop
     * raises particleCount and is drawn in the same pass.
     */
    public static void drawParticles(Graphics g) {
        for (int p = 0; p < particleCount; p++) {
            int base = p * 9;
            int x = particles[base + 2] & 0xFF;
            int y = particles[base + 3] & 0xFF;
            int age = particles[base + 6] & 0xFF;
            String[] label = null;
            BitmapFont seq = null;
            int anim = 0;
            boolean playOnce = true;
            boolean isSprite = false;
            byte kind = particles[base + 0];
            if (kind == 1) {
                byte points = particles[base + 8];
                label = new String[]{points + ""};
            } else if (kind == 6) {
                int progress = particles[base + 6] & 0xFF;
                byte totalLife = particles[base + 7];
                // Beams pass the remaining and total lifetime so that the fade tracks age. Kind 6
                // is a 7-pixel-wide column, and kind 7 is a 7-pixel-high row.
                ScreenPainter.drawFadingBeam(g, x, y, 7, 220, 0xFF831E, 0xF2FF1E, totalLife - progress, totalLife);
            } else if (kind == 7) {
                int progress = particles[base + 6] & 0xFF;
                byte totalLife = particles[base + 7];
                ScreenPainter.drawFadingBeam(g, x, y, 176, 7, 0xFF831E, 0xF2FF1E, totalLife - progress, totalLife);
            } else if (kind == 2) {
                byte value = particles[base + 8];
                // Kind 2 labels blink: they are hidden at ages 1 and 3 and shown from age 4 on.
                if (age < 4 && age % 2 == 1) {
                    label = null;
                } else if (value < 8) {
                    label = new String[]{"RIFF", "x" + value};
                } else if (value < 16) {
                    label = new String[]{"RIFF", "x" + value};
                } else {
                    label = new String[]{"RIFF", "x" + value};
                }
            } else if (kind == 3) {
                seq = ImageBank.dashes;
                isSprite = true;
            } else if (kind == 5) {
                seq = ImageBank.landingEffect;
                isSprite = true;
            } else if (kind == 8) {
                switch (particles[base + 1] & 0xFF) {
                    case 0:
                        seq = ImageBank.strikeSprite0;
                        break;
                    case 1:
                        seq = ImageBank.strikeSprite1;
                        break;
                    case 2:
                        seq = ImageBank.strikeSprite2;
                        break;
                }
                anim = 1;
                isSprite = true;
                playOnce = true;
            } else if (kind == 9) {
                switch (particles[base + 1] & 0xFF) {
                    case 0:
                        seq = ImageBank.strikeSprite0;
                        break;
                    case 1:
                        seq = ImageBank.strikeSprite1;
                        break;
                    case 2:
                        seq = ImageBank.strikeSprite2;
                        break;
                }
                isSprite = true;
                playOnce = true;
            } else if (kind == 4) {
                // The data byte is the one addCounter packs; its last decimal digit chooses
                // between the bonus and hit mark sheets.
                if (particles[base + 1] % 10 == 0) {
                    seq = ImageBank.bonusMarks;
                    ImageBank.bonusMarks.setPage(2);
                } else {
                    seq = ImageBank.hitMarks;
                    ImageBank.hitMarks.setPage(0);
                }
                anim = 0;
                isSprite = true;
                playOnce = true;
            } else if (kind == 11) {
                int clicks = particles[base + 1] % 10;
                seq = ImageBank.bonusMarks;
                ImageBank.bonusMarks.setPage(2);
                anim = clicks == 0 ? 1 : 2;
                isSprite = true;
                playOnce = true;
            } else if (kind == 12) {
                int clicks = particles[base + 1] % 10;
                seq = ImageBank.hitMarks;
                ImageBank.hitMarks.setPage(0);
                anim = clicks == 0 ? 1 : 2;
                isSprite = true;
                playOnce = true;
            } else if (kind == 10) {
                seq = ImageBank.gaugePickup;
                // The data byte selects the animation, which loops because playOnce is false.
                anim = particles[base + 1] & 0xFF;
                isSprite = true;
                playOnce = false;
            }
            // The projectile stores its target in the velocity slots and its duration in the
            // lifetime slot. It moves linearly from x,y and plays its animation stretched over
            // that duration. Once the frame index reaches the frame count, which happens when age
            // reaches the duration, it lands.
            if (kind == 8 && seq != null) {
                int tileX = particles[base + 4] & 0xFF;
                int tileY = particles[base + 5] & 0xFF;
                int duration = particles[base + 7] & 0xFF;
                int cx = x + age * (tileX - x) / duration;
                int cy = y + age * (tileY - y) / duration;
                int frame = age * seq.getFrameCount(anim) / duration;
                if (frame < seq.getFrameCount(anim)) {
                    seq.drawFrame(g, anim, frame, cx, cy, 0);
                } else {
                    int tile = particles[base + 1] & 0xFF;
                    // Leaves a kind 9 impact at the target with the same tile; it stays still
                    // because its velocity is zeroed.
                    int pd = addParticle(9, tileX, tileY);
                    if (pd != -1) {
                        particles[pd + 1] = (byte) tile;
                        particles[pd + 4] = 0;
                        particles[pd + 5] = 0;
                    }
                    // Converts the target to a board column and row on a 14-pixel grid starting at
                    // 12,27, 10 cells wide, and hits a block two columns wide and three rows high.
                    // For example, target 40,55 gives column 2, row 2 and cells 22, 23, 32, 33, 42
                    // and 43.
                    int col = (tileX - 12) / 14;
                    int row = (tileY - 27) / 14;
                    for (int r = 0; r < 3; r++) {
                        GameEngine.applyHit(PipeBoard.cells[col + (row + r) * 10], tile);
                        GameEngine.applyHit(PipeBoard.cells[col + 1 + (row + r) * 10], tile);
                    }
                    GameEngine.startShake();
                    particles[base + 0] = 0;
                }
            } else if (seq != null) {
                if (!playOnce) age %= seq.getFrameCount(anim);
                // One-shot sprites end when their age passes the last frame.
                if (age >= seq.getFrameCount(anim)) {
                    particles[base + 0] = 0;
                } else {
                    seq.drawFrame(g, anim, age, x, y, 0);
                    // A kind 4 counter at age 1 also draws its next frame and ends, so it shows
                    // briefly.
                    if (age == 1 && kind == 4) {
                        seq.drawFrame(g, anim, age + 1, x, y, 0);
                        particles[base + 0] = 0;
                    }
                }
            } else if (isSprite) {
                particles[base + 0] = 0;
            }
            if (label != null) {
                // Keeps the label inside x from its width to 140 minus its width, and saves the
                // adjusted x. A second line, where the label has one, is drawn below the first.
                int width = TextRenderer.maxWidth(label);
                int min = width;
                int max = 140 - width;
                if (x < min) {
                    x = min;
                    particles[base + 2] = (byte) x;
                }
                if (x > max) {
                    x = max;
                    particles[base + 2] = (byte) x;
                }
                TextRenderer.setFont(3);
                TextRenderer.setFontStyle(1);
                TextRenderer.drawText(g, label[0], x, y - 5, 65);
                // The second line drifts right by two pixels and down by one pixel per tick of
                // age.
                if (label.length > 1) TextRenderer.drawText(g, label[1], x + (age + age), y + 5 + age, 65);
            }
        }
    }

    /**
     * Returns the byte offset of the new record, or -1 when all 128 slots are in use. Kind,
     * position, velocity, age and lifetime are reset; the data byte and value byte keep whatever
     * the slot held, so callers that use them must write them.
     */
    public static int addParticle(int type, int x, int y) {
        if (particleCount >= 0x80) return -1;
        int base = particleCount * 9;
        particles[base + 0] = (byte) type;
        particles[base + 2] = (byte) x;
        particles[base + 3] = (byte) y;
        particles[base + 4] = 0;
        particles[base + 5] = 0;
        particles[base + 6] = 0;
        particles[base + 7] = 0;
        particleCount++;
        return base;
    }

    /**
     * Adds a kind 2 label 10 pixels above the point. It rises 3 pixels per tick, lives 10 ticks
     * and carries points in its value byte.
     */
    public static void addFloater(int cx, int cy, int points) {
        int pi = addParticle(2, cx, cy - 10);
        if (pi != -1) {
            particles[pi + 0] = 2;
            particles[pi + 5] = -3;
            particles[pi + 7] = 0x0A;
            particles[pi + 8] = (byte) points;
        }
    }

    /**
     * Packs both values into the data byte as oldValue + newValue*10. For example, 3 and 2 give
     * 23, and drawParticles reads 23 % 10 = 3 to pick the hit mark sheet.
     */
    public static void addCounter(int x, int y, int oldValue, int newValue) {
        int pi = addParticle(4, x, y);
        if (pi != -1) {
            particles[pi + 1] = (byte) (oldValue + newValue * 10);
        }
    }
}
