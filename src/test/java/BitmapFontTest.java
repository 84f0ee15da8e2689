import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Builds a sprite in the byte format BitmapFont.load reads, then loads, draws, measures and wraps it. */
public class BitmapFontTest {
    static final int W = 8, H = 6, PREFIX = 3, FLAGS = 0x2A1B4C02, BG = 0x123456;
    /*
     * Every table has more than 255 rows (filler rows are zero), so each u16 count has a high byte; the
     * rows used by the drawing tests sit at the start and, for the u16 start fields, past 255.
     * Modules: srcX, srcY, w, h. Module 0 is the space (height = line height).
     */
    static final int[][] MODULES = table(257, 4, new int[][] {{0, 0, 4, 6}, {3, 1, 2, 3}, {1, 2, 3, 2}, {5, 4, 1, 1}});
    /** Frame modules: module (or frame with flag 0x10), dx, dy, flags. */
    static final int[][] FMS = table(260, 4, new int[][] {{0, 1, 2, 0}, {1, 0, 1, 0}, {2, 2, 0, 1}, {1, 3, -2, 0x12}},
            257, new int[][] {{200, -100, 100, 0xA5}, {3, -1, 1, 0}, {2, 2, 1, 0}});
    /** Frames: fm count, first fm (frame 0 = characters). */
    static final int[][] FRAMES = table(258, 2, new int[][] {{3, 0}, {2, 258}, {1, 3}});
    /** Anim frames: frame, duration, dx, dy, flags. Anims: count, first anim frame. */
    static final int[][] AFRAMES = table(258, 5, new int[0][], 256, new int[][] {{2, 7, 5, -3, 0}, {1, 9, -2, 4, 1}});
    static final int[][] ANIMS = table(257, 2, new int[][] {{1, 257}, {2, 256}});

    /** MicroEmulator waits forever for the size of an image whose PNG failed to decode. */
    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    BitmapFont font;
    Image canvas;
    Graphics g;
    int[] expected;
    int cw, ch;

    @BeforeClass
    public static void device() {
        System.setProperty("java.awt.headless", "true");
        J2SEDevice device = new J2SEDevice();
        device.init(new Context());
        DeviceFactory.setDevice(device);
    }

    @Before
    public void loadFont() {
        font = new BitmapFont();
        font.load(sprite(3, 5), PREFIX, 0x5); // pages 0 and 2 of 3
        font.lineSpacing = 2;
        font.charMap = new byte[256];
        font.charMap['A'] = 1;
        font.charMap['B'] = 2;
    }

    @Test
    public void loadReadsEveryTableAndDecodesSelectedPages() {
        assertEquals(FLAGS, font.flags);
        assertEquals(MODULES.length, font.glyphCount);
        for (int m = 0; m < MODULES.length; m++)
            assertArrayEquals(MODULES[m], new int[] {font.glyphSrcX[m], font.glyphSrcY[m],
                    font.getGlyphWidth(m), font.getGlyphHeight(m)});
        assertEquals(FMS.length, font.glyphIndex.length);
        for (int i = 0; i < FMS.length; i++)
            assertArrayEquals("fm " + i, FMS[i], new int[] {font.glyphIndex[i] & 0xff, font.glyphXOffset[i],
                    font.glyphYOffset[i], font.glyphFlags[i] & 0xff});
        assertEquals(FRAMES.length, font.lineGlyphCount.length);
        for (int f = 0; f < FRAMES.length; f++)
            assertArrayEquals(FRAMES[f], new int[] {font.lineGlyphCount[f], font.lineGlyphStart[f]});
        assertEquals(3, font.getCharWidth(1, 1));  // fm 259 -> module 2
        assertEquals(1, font.getCharHeight(1, 0)); // fm 258 -> module 3
        assertEquals(AFRAMES.length, font.frameLine.length);
        for (int a = 0; a < AFRAMES.length; a++)
            assertArrayEquals(AFRAMES[a], new int[] {font.frameLine[a], font.frameGlyph[a],
                    font.frameXOffset[a], font.frameYOffset[a], font.frameFlags[a]});
        assertEquals(ANIMS.length, font.frameCount.length);
        for (int a = 0; a < ANIMS.length; a++)
            assertArrayEquals(ANIMS[a], new int[] {font.getFrameCount(a), font.frameStart[a]});
        assertEquals(3, font.pageCount);
        assertEquals(5, font.paletteSize);
        assertNull(font.pageData);
        assertNull("page 1 is not in the mask", font.pageImages[1]);
        for (int p = 0; p < 3; p += 2) {
            assertEquals(W, font.pageImages[p][0].getWidth());
            assertEquals(H, font.pageImages[p][0].getHeight());
        }
    }

    @Test
    public void drawFrameAppliesOffsetsTransformsAndPagePalette() {
        newCanvas(40, 30);
        // anim 0 -> aframe 257 (frame 1, -2/+4, flip x) -> fm 258 (module 3) and fm 259 (module 2)
        font.drawFrame(g, 0, 0, 4, 4, 0);
        blit(3, 1, 9, 1, 0);
        blit(2, 4, 9, 1, 0);
        font.setPage(2);
        font.setPage(3); // >= pageCount: ignored
        // anim 1 -> aframe 256 (frame 2, +5/-3) -> fm 3 = frame 1 at +3/-2, flip y; caller flips x
        font.drawFrame(g, 1, 0, 20, 20, 1);
        blit(3, 27, 16, 3, 2);
        blit(2, 30, 16, 3, 2);
        assertCanvas();
    }

    @Test
    public void drawStringAlignsByMeasuredSizeAndHandlesEscapes() {
        newCanvas(40, 30);
        // line 1: A (2+0+1) B (3+2+1) = 9; line 2: page 2, B 6, escape fm 1 = 3, A 3 = 12; minus tracking
        font.drawString(g, "AB\n\u0001\u0002B\u0002\u0001A", 30, 20, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(11, BitmapFont.maxLineWidth);
        assertEquals(14, BitmapFont.totalHeight); // 6 + 2 + 6
        // x = 30 - 11, y = 20 - dy(fm 0) - 14
        blit(1, 19, 5, 0, 0);
        blit(2, 24, 4, 1, 0);
        blit(2, 21, 12, 1, 2);
        blit(1, 25, 13, 0, 2);
        blit(1, 28, 13, 0, 2);
        assertCanvas();
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlinesAndDrawWrappedPlacesLines() {
        byte[] text = "AA AA A\nA".getBytes();
        short[] wrap = font.wrapText(text, 12); // A = 3, space = 5
        assertArrayEquals(new short[] {4, 3, 6, 6, 6, 7, 3, 9, 3}, Arrays.copyOf(wrap, 9));
        newCanvas(48, 48);
        BitmapFont.graphics = g;
        font.drawWrapped(text, wrap, 40, 40, 0, -1, Graphics.RIGHT | Graphics.BOTTOM);
        // first line at 40 - 3 * 8; each line: y - height(module 1) - dy(fm 0) + dy(fm 1)
        blit(1, 34, 12, 0, 0);
        blit(1, 37, 12, 0, 0);
        blit(1, 34, 20, 0, 0);
        blit(1, 37, 20, 0, 0);
        blit(1, 37, 28, 0, 0);
        blit(1, 37, 36, 0, 0); // leading newline skipped
        assertCanvas();
        font.measureText(text); // the wrap range is reset afterwards
        assertEquals(24, BitmapFont.maxLineWidth); // "AA AA A" = 25 - 1
        // B = 3 + 2 + 1, as measured; the space before the newline offers no break to the next line
        assertArrayEquals(new short[] {2, 3, 14, 11, 21}, Arrays.copyOf(font.wrapText("B A\nAAAAAAA".getBytes(), 20), 5));
    }

    @Test
    public void truncatedDataIsSwallowedAndKeepsWhatWasRead() {
        byte[] data = sprite(3, 5);
        font = new BitmapFont();
        font.load(Arrays.copyOf(data, PREFIX + 2 + 4 + 2 + 4 * MODULES.length + 2 + 10), PREFIX, 0x5);
        assertEquals(2, font.getGlyphWidth(1));
        assertNull(font.lineGlyphCount);
        assertNull(font.pageImages);
    }

    // ---- expected pictures ----

    static int pix(int x, int y) { return (x + 2 * y) % 5; }

    /** Page 3 is the palette stored in the PNG itself. */
    static int rgb(int page, int i) {
        return ((40 + 70 * page) & 255) << 16 | ((20 + 50 * i) & 255) << 8 | ((200 - 30 * i - 10 * page) & 255);
    }

    static boolean opaque(int page, int i) { return page == 0 ? i != 0 : page != 2 || i != 4; }

    void newCanvas(int w, int h) {
        cw = w;
        ch = h;
        canvas = Image.createImage(w, h);
        g = canvas.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, w, h);
        expected = new int[w * h];
        Arrays.fill(expected, BG);
    }

    /** Module drawn at x,y; t bit 0 flips x, bit 1 flips y (BitmapFont.TRANSFORMS). */
    void blit(int module, int x, int y, int t, int page) {
        int[] m = MODULES[module];
        for (int j = 0; j < m[3]; j++)
            for (int i = 0; i < m[2]; i++) {
                int c = pix(m[0] + ((t & 1) != 0 ? m[2] - 1 - i : i), m[1] + ((t & 2) != 0 ? m[3] - 1 - j : j));
                if (opaque(page, c))
                    expected[(y + j) * cw + x + i] = rgb(page, c);
            }
    }

    void assertCanvas() {
        int[] actual = new int[cw * ch];
        canvas.getRGB(actual, 0, cw, 0, 0, cw, ch);
        for (int i = 0; i < actual.length; i++)
            actual[i] &= 0xFFFFFF;
        assertArrayEquals(expected, actual);
    }

    // ---- sprite bytes ----

    static int[][] table(int n, int width, int[][] head) {
        return table(n, width, head, n, new int[0][]);
    }

    /** n rows: head from row 0, tail from row at, zero rows elsewhere. */
    static int[][] table(int n, int width, int[][] head, int at, int[][] tail) {
        int[][] t = new int[n][];
        for (int i = 0; i < n; i++)
            t[i] = i < head.length ? head[i] : i >= at && i - at < tail.length ? tail[i - at] : new int[width];
        return t;
    }

    static byte[] sprite(int pages, int p) {
        Bytes b = new Bytes().u8(0xA5).u8(0xA5).u8(0xA5).u8(0x7A).u8(0x3C).u16(FLAGS).u16(FLAGS >>> 16);
        b.u16(MODULES.length);
        for (int[] m : MODULES)
            b.u8(m[0]).u8(m[1]).u8(m[2]).u8(m[3]);
        b.u16(FMS.length);
        for (int[] f : FMS)
            b.u8(f[0]).u8(f[1]).u8(f[2]).u8(f[3]);
        b.u16(FRAMES.length);
        for (int[] f : FRAMES)
            b.u8(f[0]).u8(0xEE).u16(f[1]);
        for (int i = 0; i < 4 * FRAMES.length; i++)
            b.u8(0xEE);
        b.u16(AFRAMES.length);
        for (int[] a : AFRAMES)
            b.u8(a[0]).u8(a[1]).u8(a[2]).u8(a[3]).u8(a[4]);
        b.u16(ANIMS.length);
        for (int[] a : ANIMS)
            b.u8(a[0]).u8(0xEE).u16(a[1]);
        byte[] png = png(p);
        b.u16(png.length).raw(png).u8(pages).u8(p);
        for (int page = 0; page < pages; page++) {
            b.raw(palette(page, p)).u32be(crc("PLTE", palette(page, p)));
            b.raw(alphas(page, p)).u32be(crc("tRNS", alphas(page, p)));
        }
        return b.toByteArray();
    }

    static byte[] palette(int page, int p) {
        Bytes b = new Bytes();
        for (int i = 0; i < p; i++)
            b.u8(rgb(page, i) >> 16).u8(rgb(page, i) >> 8).u8(rgb(page, i));
        return b.toByteArray();
    }

    static byte[] alphas(int page, int p) {
        Bytes b = new Bytes();
        for (int i = 0; i < p; i++)
            b.u8(opaque(page, i) ? 255 : 0);
        return b.toByteArray();
    }

    /** Indexed 8-bit PNG: IHDR, PLTE, tRNS (page 3 colours), IDAT, a tEXt that makes it over 255 bytes, IEND. */
    static byte[] png(int p) {
        Bytes rows = new Bytes();
        for (int y = 0; y < H; y++) {
            rows.u8(0);
            for (int x = 0; x < W; x++)
                rows.u8(pix(x, y));
        }
        Deflater d = new Deflater();
        d.setInput(rows.toByteArray());
        d.finish();
        byte[] z = new byte[256];
        z = Arrays.copyOf(z, d.deflate(z));
        byte[] text = new byte[300];
        Arrays.fill(text, (byte) 'x');
        text[7] = 0; // keyword "xxxxxxx"
        Bytes b = new Bytes().raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(b, "IHDR", new Bytes().u32be(W).u32be(H).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray());
        chunk(b, "PLTE", palette(3, p));
        chunk(b, "tRNS", alphas(3, p));
        chunk(b, "IDAT", z);
        chunk(b, "tEXt", text);
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(Bytes b, String type, byte[] data) {
        b.u32be(data.length).raw(type.getBytes()).raw(data).u32be(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes());
        c.update(data);
        return (int) c.getValue();
    }

    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        Bytes u16(int v) { return u8(v).u8(v >> 8); }
        Bytes u32be(int v) { return u8(v >>> 24).u8(v >> 16).u8(v >> 8).u8(v); }
        Bytes raw(byte[] a) { write(a, 0, a.length); return this; }
    }

    /** The parts of MicroEmulator's headless context that images need. */
    static class Context implements EmulatorContext {
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay display = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
    }
}
