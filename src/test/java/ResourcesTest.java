import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Loads every resource id the game reads through the game's own readers and
 * fails on an entry that is missing from /i, lies past the end of its file, or is too short to use.
 */
public class ResourcesTest {
    /** Sprites: first id, count of consecutive ids, page mask the game passes (all -1 callers: page 0 needed). */
    static final int[][] SPRITES = {
        {0x40000, 2, 0xF}, {0x50000, 2, 0xF}, {0x60000, 1, 0xF}, {0x70000, 1, 0xF}, // 1 << variant 0..3
        {0x70001, 1, -1}, {0x80000, 2, -1},
        {0x90000, 1, 63}, {0x90001, 2, -1}, {0x90003, 1, 3}, {0x90004, 1, 4}, {0x90005, 1, 1},
        {0xA0000, 4, -1}, {0xB0000, 4, -1}, {0xC0000, 1, -1}, {0xD0000, 44, -1}, // maps, trophy icons
        {0xE0000, 8, -1}, {0x100E0008, 1, -1}, {0x110000, 1, -1}, {0x120000, 1, -1},
        {0x140000, 1, -1}, {0x160000, 4, -1}, {0x1A0000, 1, -1}};
    /** Fonts: id, page mask; measureText indexes frame module c for every byte c, so 256 are needed. */
    static final int[][] FONTS = {{0xF0000, -1}, {0xF0001, -1}, {0xF0002, -1}, {0x100000, -1}, {0x10100001, 1}};
    /** Text packs: id as the game passes it, slot, fewest strings the code indexes. */
    static final int[][] TEXTS = {
        {0x101C0000, 6, 48}, {0x101C0001, 3, 49}, {0x101C0002, 2, 34}, {0x101C0003, 0, 152},
        {0x101C0004, 5, 8}, {0x101C0005, 9, 1}, {0x101C0006, 8, 10}, {0x101C0007, 7, 7},
        {0x101D0000, 1, 51}, {0x101D0001, 4, 88}};
    /** Level data: file, entry count, fewest bytes (scripts: at least one step). */
    static final int[][] LEVELS = {{0, 8, 2}, {1, 29, 104}, {2, 9, 104}, {3, 33, 106}};

    /** MicroEmulator waits forever for the size of an image whose PNG failed to decode. */
    @Rule
    public final Timeout timeout = Timeout.seconds(120);

    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("java.awt.headless", "true");
        J2SEDevice device = new J2SEDevice();
        device.init(new BitmapFontTest.Context());
        DeviceFactory.setDevice(device);
        GameEngine.dataBuffer = new byte[4096]; // as startGame allocates it
        // The field starts at 0, which seekResource takes for "file 0 is open" although no stream is: a
        // first read from file 0 would NPE. The game's first read is file 26, so this only mirrors closeResource.
        GameEngine.openFileNumber = -1;
        call("loadIndex");
        assertNotNull("/i", GameEngine.resourceIndex);
    }

    @AfterClass
    public static void close() throws Exception {
        call("closeResource");
    }

    @Test
    public void everyIdTheGameReadsLoadsThroughItsReaders() throws Exception {
        for (int[] row : SPRITES)
            for (int id = row[0]; id < row[0] + row[1]; id++)
                checkSprite(id, row[2], 1);
        for (int[] row : FONTS)
            checkSprite(row[0], row[1], 256);

        checkEntry(0x150000);
        Image logo = GameEngine.loadImage(0x150000);
        assertNotNull("0x150000 PNG", logo);
        assertEquals(176, logo.getWidth());
        assertEquals(220, logo.getHeight());

        for (int[] row : TEXTS) {
            checkEntry(row[0]);
            TextRenderer.loadStrings(row[0], row[1]);
            assertTrue(hex(row[0]) + ": " + TextRenderer.strings[row[1]].length + " strings",
                    TextRenderer.strings[row[1]].length >= row[2]);
        }

        for (int[] row : LEVELS)
            for (int id = row[0] << 16; id < (row[0] << 16) + row[1]; id++) {
                checkEntry(id);
                GameEngine.readLevelChunk(id);
                assertTrue(hex(id) + ": " + GameEngine.dataLength + " bytes", GameEngine.dataLength >= row[2]);
                if (row[0] == 0) // opcode 0 ends each step, also the last one
                    assertEquals(hex(id) + " ends a step", 0, GameEngine.dataBuffer[GameEngine.dataLength - 1]);
            }
    }

    static void checkSprite(int id, int mask, int minFrameModules) throws Exception {
        checkEntry(id);
        BitmapFont s = GameEngine.loadSprite(id, mask);
        String name = hex(id);
        // load swallows any exception and leaves the tables after it null.
        assertNotNull(name + " frame modules", s.glyphIndex);
        assertNotNull(name + " frames", s.lineGlyphCount);
        assertNotNull(name + " anim frames", s.frameLine);
        assertNotNull(name + " anims", s.frameCount);
        assertTrue(name + " frame modules " + s.glyphIndex.length, s.glyphIndex.length >= minFrameModules);
        assertNotNull(name + " pages", s.pageImages);
        for (int p = 0; p < 24; p++)
            if (((mask == -1 ? 1 : mask) & 1 << p) != 0)
                assertTrue(name + " page " + p, p < s.pageCount && s.pageImages[p][0] != null);
    }

    /** The entry is in the game's index and its bytes lie inside its file (readLevelChunk does not check). */
    static void checkEntry(int id) throws Exception {
        int file = (id & 0xFFFFFFF) >> 16, entry = id & 0xFFFF;
        String name = hex(id);
        assertTrue(name + ": file in /i", file < GameEngine.resourceIndex.length);
        assertTrue(name + ": entry in /i", 2 * entry + 1 < GameEngine.resourceIndex[file].length);
        int offset = GameEngine.resourceIndex[file][2 * entry], length = GameEngine.resourceIndex[file][2 * entry + 1];
        assertTrue(name + ": length " + length, length > 0 && length <= GameEngine.dataBuffer.length);
        InputStream in = "".getClass().getResourceAsStream("/" + file);
        assertNotNull("/" + file, in);
        int size = 0;
        for (int n; (n = in.read(new byte[4096])) > 0; size += n)
            ;
        in.close();
        assertTrue(name + ": bytes " + offset + "+" + length + " of " + size, offset >= 0 && offset + length <= size);
    }

    static String hex(int id) {
        return "0x" + Integer.toHexString(id);
    }

    static void call(String method) throws Exception {
        Method m = GameEngine.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }
}
