/*
 * Builds the game's run-time resource files from the readable sources in src/gen/data.
 * Run as a single-file program: java src/gen/ResourceGen.java <data dir> <out dir>
 *
 * Output (the JAR root): /i (index), /0 ... /29 (packs), /splash.png, the .mmf clips, and the
 * MIDlet description (GloftBLST.jad, META-INF/MANIFEST.MF).
 * All art is placeholder: flat rectangles, one colour per palette page, and fonts drawn from the
 * JDK's own font.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

/**
 * Every parser below stores its output through put into the static packs table, and writePacks
 * later turns that table into the index and numbered files, so all puts must finish before
 * writePacks runs.
 */
public class ResourceGen {
    /**
     * The index always lists this many files, including empty ones, and put looks files up by id
     * >> 16, so an id whose file part is 30 or more fails with an index error.
     */
    static final int FILES = 30;
    /** Entry payloads per numbered file, by entry index. */
    static final List<TreeMap<Integer, byte[]>> packs = new ArrayList<>();
    /**
     * data is the directory that lines reads from; out is the root that every write resolves
     * against.
     */
    static Path data, out;

    public static void main(String[] args) throws Exception {
        // Headless mode has to be set before the first AWT graphics object is created, because
        // fonts and pictures are rendered here without any display.
        System.setProperty("java.awt.headless", "true");
        data = Path.of(args[0]);
        out = Path.of(args[1]);
        // One empty map per file must exist before the first put, which fetches the map by file
        // number.
        for (int i = 0; i < FILES; i++) packs.add(new TreeMap<>());
        // A second put under the same id throws, so two sources that name one id stop the build
        // instead of one silently replacing the other.
        sprites(lines("sprites.txt"));
        texts(lines("texts.txt"));
        levels(lines("levels.txt"));
        layouts(lines("layouts.txt"));
        midlet(lines("midlet.txt"));
        // 0x150000 >> 16 is 21, so the title picture becomes entry 0 of file 21, while the splash
        // goes to the output root as a loose file.
        put(0x150000, picture("title"));
        write("splash.png", picture("splash"));
        // Every clip name gets its own .mmf file, and all of them hold the same minimal container.
        for (String clip : "sfx_validation m_title m_map sfx_girlspeaking m_levelclear01 m_levelfail m_normal m_crazy m_relapser m_puzzle m_scroller m_boss m_bossFinal".split(" "))
            write(clip + ".mmf", mmf());
        // This call must come last, because it reads the packs that everything above has filled.
        writePacks();
    }

    static List<String> lines(String file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) result.add(line.stripLeading()); // texts keep trailing spaces
        return result;
    }

    static void write(String name, byte[] bytes) throws IOException {
        Path p = out.resolve(name);
        // Creating the parents lets names that contain a directory, such as META-INF/MANIFEST.MF,
        // be written into a fresh output directory.
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
    }

    /** Stores an entry under its resource id: file = id >> 16 (bit 28 ignored), entry = id & 0xFFFF. */
    static void put(int id, byte[] bytes) {
        // Masking clears the top four bits, so 0x10150000 and 0x150000 both end up in file 21,
        // entry 0.
        id &= 0x0FFFFFFF;
        // Map.put returns the previous value, so a non-null result means the id was already taken;
        // for example, id 0x30005 lands in file 3, entry 5.
        if (packs.get(id >> 16).put(id & 0xFFFF, bytes) != null) throw new IllegalStateException("twice: " + Integer.toHexString(id));
    }

    /** /i: int32 file count, then per file its entry count and (offset, length) pairs, big-endian. */
    static void writePacks() throws IOException {
        Bytes index = new Bytes();
        index.i32(FILES);
        for (int f = 0; f < FILES; f++) {
            TreeMap<Integer, byte[]> pack = packs.get(f);
            // The count is the highest key plus one, so entries must run without gaps from 0; a
            // file holding only entry 2 gets count 3 and then fails below on entry 0.
            int count = pack.isEmpty() ? 0 : pack.lastKey() + 1;
            index.i32(count);
            Bytes file = new Bytes();
            for (int e = 0; e < count; e++) {
                byte[] entry = pack.get(e);
                if (entry == null) throw new IllegalStateException("file " + f + " has no entry " + e);
                // The offset is taken before the entry is appended, so it is relative to the start
                // of the numbered file; entries of 10 and 4 bytes give the pairs (0,10) and
                // (10,4).
                index.i32(file.size()).i32(entry.length);
                file.add(entry);
            }
            // A file with no entries still appears in the index with count 0, but no file is
            // written for it.
            if (count > 0) write(String.valueOf(f), file.toByteArray());
        }
        write("i", index.toByteArray());
    }

    // ---- Sprites: "font <id> <family> <style> <size> c=..." or "<id>[*n] key=value ..." ----

    static void sprites(List<String> lines) {
        for (String line : lines) {
            String[] t = line.split("\\s+");
            Map<String, String> kv = new LinkedHashMap<>();
            // Tokens containing '=' become options, split at the first '='; tokens without '=' are
            // the positional fields (the font fields or the id).
            for (String s : t) if (s.contains("=")) kv.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
            // c= holds hexadecimal colours, one per palette page, so c=ff0000,00ff00 gives two
            // pages.
            int[] colours = ints(kv.get("c"), 16);
            if (t[0].equals("font")) {
                // Integer.decode accepts ids written as 0x hexadecimal; any style other than
                // "bold" gives a plain font.
                put(Integer.decode(t[1]), font(new Font(t[2], t[3].equals("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt(t[4])), colours));
                continue;
            }
            String[] idCount = t[0].split("\\*");
            int id = Integer.decode(idCount[0]), count = idCount.length > 1 ? Integer.parseInt(idCount[1]) : 1;
            // With "<id>*n", n identical sprites go to consecutive ids; for example, 0x20000*3
            // fills entries 0, 1 and 2 of file 2.
            for (int k = 0; k < count; k++) put(id + k, sprite(kv, colours));
        }
    }

    static int[] ints(String list, int radix) {
        if (list == null) return new int[0];
        // Splitting on ',', 'x' and '@' lets "12x12", "3,4" and "8x8@1,2" all parse; the last one
        // gives {8,8,1,2}.
        String[] s = list.split("[,x@]");
        int[] v = new int[s.length];
        for (int i = 0; i < s.length; i++) v[i] = Integer.parseInt(s[i], radix);
        return v;
    }

    /**
     * A placeholder sprite: 64 modules of one size (shaded by index with sh=1), 64 frames (frame i
     * draws module i at offset fo), 64 animations (anim a = 3 anim frames of frame a, 3 ticks each,
     * at offset ao) plus 4 spare anim frames. "f<N>=WxH@dx,dy" gives frame N its own module.
     */
    static byte[] sprite(Map<String, String> kv, int[] colours) {
        int[] size = ints(kv.getOrDefault("s", "12x12"), 10), fo = ints(kv.getOrDefault("fo", "0,0"), 10), ao = ints(kv.getOrDefault("ao", "0,0"), 10);
        // The a= alpha applies only to the four shade indexes; the outline at index 5 stays fully
        // opaque.
        int alpha = Integer.parseInt(kv.getOrDefault("a", "255"));
        boolean shade = kv.containsKey("sh");
        List<int[]> modules = new ArrayList<>(); // w, h, shade, dx, dy
        // With sh, module i gets shade i % 4, so the 64 modules cycle through four shades; Atlas
        // merges equal (w, h, shade) modules into four rectangles, or into one rectangle without
        // sh.
        for (int i = 0; i < 64; i++) modules.add(new int[] {size[0], size[1], shade ? i % 4 : 0, fo[0], fo[1]});
        int[] frameModule = new int[64];
        for (int i = 0; i < 64; i++) frameModule[i] = i;
        for (Map.Entry<String, String> e : kv.entrySet())
            if (e.getKey().matches("f\\d+")) {
                int[] v = ints(e.getValue().replace("@", ","), 10); // w, h, dx, dy
                // The extra module is appended after the 64 shared ones with shade 0 and its own
                // offset; for example, "f3=10x8@2,-1" gives {10,8,2,-1}.
                frameModule[Integer.parseInt(e.getKey().substring(1))] = modules.size();
                modules.add(new int[] {v[0], v[1], 0, v[2], v[3]});
            }
        // The header is two zero bytes and then a fixed 32-bit flags word written low half first,
        // the same header the font uses.
        Bytes b = new Bytes().u8(0).u8(0).u32(0x20000002);
        // The atlas has to exist before the module table, because each row of that table carries
        // the module's atlas position.
        Atlas atlas = new Atlas(modules);
        b.u16(modules.size());
        // Position and size each take one byte per field, so u8 throws if any of them exceeds 255.
        for (int m = 0; m < modules.size(); m++) b.u8(atlas.x[m]).u8(atlas.y[m]).u8(modules.get(m)[0]).u8(modules.get(m)[1]);
        b.u16(modules.size());
        // Frame module m refers to module m, so frame f's single frame module, whose index is
        // frameModule[f], also picks module frameModule[f].
        for (int m = 0; m < modules.size(); m++) b.u8(m).s8(modules.get(m)[3]).s8(modules.get(m)[4]).u8(0);
        b.u16(64);
        for (int f = 0; f < 64; f++) b.u8(1).u8(0).u16(frameModule[f]);
        // Four zero bytes per frame follow the frame table.
        b.zeros(64 * 4);
        b.u16(64 * 3 + 4);
        // The table has 196 rows: row a below 192 shows frame a / 3 (rows 0-2 show frame 0, rows
        // 3-5 show frame 1), and the four spare rows show frame 0; every row lasts 3 ticks at
        // offset ao.
        for (int a = 0; a < 64 * 3 + 4; a++) b.u8(a < 192 ? a / 3 : 0).u8(3).s8(ao[0]).s8(ao[1]).u8(0);
        b.u16(64);
        // Anim a uses the 3 rows starting at 3a; for example, anim 5 uses rows 15-17, all of which
        // show frame 5.
        for (int a = 0; a < 64; a++) b.u8(3).u8(0).u16(3 * a);
        // Palette: 0 transparent, 1-4 the page colour in four shades (alpha a), 5 dark outline.
        int[][] rgb = new int[colours.length][6], alp = new int[colours.length][];
        for (int p = 0; p < colours.length; p++) {
            // Shades 1-4 are 100, 84, 68 and 52 percent of the page colour.
            for (int s = 0; s < 4; s++) rgb[p][1 + s] = scale(colours[p], 100 - 16 * s);
            rgb[p][5] = scale(colours[p], 35);
            alp[p] = new int[] {0, alpha, alpha, alpha, alpha, 255};
        }
        return pages(b, atlas.w, atlas.h, atlas.pixels, rgb, alp);
    }

    static int scale(int rgb, int percent) {
        // Each channel is truncated by integer division: 0xFF8040 at 84 percent gives 214, 107 and
        // 53, which is 0xD66B35.
        int r = (rgb >> 16 & 255) * percent / 100, g = (rgb >> 8 & 255) * percent / 100, bl = (rgb & 255) * percent / 100;
        return r << 16 | g << 8 | bl;
    }

    /** Packs one rectangle per distinct (w, h, shade) into rows at most 256 wide; src x, y stay below 256. */
    static class Atlas {
        int w, h;
        int[] x, y;
        byte[] pixels;

        Atlas(List<int[]> modules) {
            x = new int[modules.size()];
            y = new int[modules.size()];
            Map<String, int[]> placed = new LinkedHashMap<>();
            List<int[]> order = new ArrayList<>(modules);
            // Rectangles are placed tallest first; the sort is stable, so modules of equal height
            // keep their list order.
            order.sort((a, b) -> b[1] - a[1]);
            int cx = 0, cy = 0, rowH = 0;
            for (int[] m : order) {
                String key = m[0] + "," + m[1] + "," + m[2];
                // A module whose (w, h, shade) is already placed shares that rectangle instead of
                // taking new space.
                if (placed.containsKey(key)) continue;
                // The row wraps when the next rectangle would pass 256; the cx > 0 test keeps a
                // row from ever being left empty.
                if (cx > 0 && cx + m[0] > 256) { cx = 0; cy += rowH; rowH = 0; }
                // Only the start position is checked, because it is stored in the one-byte source
                // fields; a rectangle may still extend past 255.
                if (cx > 255 || cy > 255) throw new IllegalStateException("atlas too large");
                placed.put(key, new int[] {cx, cy, m[0], m[1], m[2]});
                cx += m[0];
                rowH = Math.max(rowH, m[1]);
                w = Math.max(w, cx);
                h = Math.max(h, cy + m[1]);
            }
            for (int i = 0; i < modules.size(); i++) {
                // Every module, duplicates included, gets the position of its shared rectangle.
                int[] m = modules.get(i), r = placed.get(m[0] + "," + m[1] + "," + m[2]);
                x[i] = r[0];
                y[i] = r[1];
            }
            pixels = new byte[w * h];
            for (int[] r : placed.values())
                for (int j = 0; j < r[3]; j++)
                    for (int i = 0; i < r[2]; i++) {
                        boolean edge = i == 0 || j == 0 || i == r[2] - 1 || j == r[3] - 1;
                        // Border pixels get outline index 5 and inner pixels get 1 + shade, but
                        // rectangles 2 pixels or thinner in either direction are filled with no
                        // outline; a 4x3 shade-2 rectangle has a border of 5 around two centre
                        // pixels of 3.
                        pixels[(r[1] + j) * w + r[0] + i] = (byte) (edge && r[2] > 2 && r[3] > 2 ? 5 : 1 + r[4]);
                    }
        }
    }

    /** Appends the embedded page block: one indexed PNG, then each page's PLTE and tRNS records. */
    static byte[] pages(Bytes b, int w, int h, byte[] pixels, int[][] rgb, int[][] alpha) {
        // The colours per page are read from page 0, so every page is expected to have the same
        // length.
        int n = rgb[0].length;
        byte[] png = png(w, h, pixels, rgb[0], alpha[0]);
        // The length is a u16, so the PNG must stay under 65536 bytes; the embedded PNG carries
        // page 0's palette.
        b.u16(png.length).add(png).u8(rgb.length).u8(n);
        for (int p = 0; p < rgb.length; p++) {
            Bytes plte = new Bytes(), trns = new Bytes();
            for (int c : rgb[p]) plte.u8(c >> 16 & 255).u8(c >> 8 & 255).u8(c & 255);
            for (int a : alpha[p]) trns.u8(a);
            // Each CRC covers the chunk type name plus the body, exactly as in a PNG chunk, so
            // each stored record is a PLTE or tRNS body followed by its chunk CRC.
            b.add(plte.toByteArray()).i32(crc("PLTE", plte.toByteArray())).add(trns.toByteArray()).i32(crc("tRNS", trns.toByteArray()));
        }
        return b.toByteArray();
    }

    /** Indexed 8-bit PNG with PLTE and tRNS right after IHDR, as the page block requires. */
    static byte[] png(int w, int h, byte[] pixels, int[] rgb, int[] alpha) {
        Bytes plte = new Bytes(), trns = new Bytes(), raw = new Bytes();
        for (int c : rgb) plte.u8(c >> 16 & 255).u8(c >> 8 & 255).u8(c & 255);
        for (int a : alpha) trns.u8(a);
        // Every scanline starts with filter type 0 and then holds one byte per pixel, as bit depth
        // 8 with colour type 3 requires.
        for (int y = 0; y < h; y++) raw.u8(0).add(java.util.Arrays.copyOfRange(pixels, y * w, y * w + w));
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the zlib stream before z is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
            d.write(raw.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // This is the standard eight-byte PNG signature.
        Bytes b = new Bytes().add(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        // IHDR holds width, height, bit depth 8, colour type 3 (indexed) and zeros for
        // compression, filter and interlace.
        chunk(b, "IHDR", new Bytes().i32(w).i32(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray());
        chunk(b, "PLTE", plte.toByteArray());
        chunk(b, "tRNS", trns.toByteArray());
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(Bytes b, String type, byte[] body) {
        // A chunk is a big-endian body length, the type, the body, and then a CRC over type plus
        // body.
        b.i32(body.length).add(type.getBytes(StandardCharsets.US_ASCII)).add(body).i32(crc(type, body));
    }

    static int crc(String type, byte[] body) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(body);
        // getValue returns an unsigned long, and the cast keeps its low 32 bits for i32.
        return (int) c.getValue();
    }

    /**
     * A bitmap font: module 0 = space (its height is the line height), modules 1-94 = ASCII
     * 33-126 drawn from the JDK font with a 1-pixel dark outline, module 95 = a box for any other
     * byte. Frame 0 maps byte c to fmodule c; fmodule 0's dx (-1) overlaps the outlines.
     */
    static byte[] font(Font font, int[] colours) {
        // The 1x1 image exists only to obtain FontMetrics for the font.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        // The two extra rows leave room for a one-pixel outline above and below each glyph.
        int ascent = fm.getAscent(), lh = ascent + fm.getDescent() + 2;
        List<int[]> modules = new ArrayList<>(); // w, h
        // The space module has no pixels and no atlas place of its own, since mx[0] and my[0] stay
        // 0; it is one pixel wider than its advance.
        modules.add(new int[] {fm.charWidth(' ') + 1, lh});
        for (int c = 33; c <= 126; c++) modules.add(new int[] {fm.charWidth(c) + 2, lh});
        modules.add(new int[] {fm.charWidth('n') + 2, lh});
        int[] mx = new int[96], my = new int[96];
        int w = 0, h = 0, cx = 0, cy = 0;
        // Modules 1-95 are packed into rows up to 256 wide and one line height tall, and h ends at
        // the bottom of the last row.
        for (int m = 1; m < 96; m++) {
            if (cx + modules.get(m)[0] > 256) { cx = 0; cy += lh; }
            mx[m] = cx;
            my[m] = cy;
            cx += modules.get(m)[0];
            w = Math.max(w, cx);
            h = cy + lh;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        // Module m holds character 32 + m (m = 1 gives '!'), drawn one pixel right and down so the
        // outline fits, with its baseline at ascent.
        for (int m = 1; m < 95; m++) g.drawString(String.valueOf((char) (32 + m)), mx[m] + 1, my[m] + 1 + ascent);
        g.drawRect(mx[95] + 2, my[95] + 3, modules.get(95)[0] - 5, lh - 7);
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Any pixel with nonzero alpha becomes glyph index 1; any other pixel becomes
                // outline index 2 if some pixel in its 3x3 neighbourhood is drawn, with d % 3 - 1
                // and d / 3 - 1 stepping through the neighbours.
                if ((img.getRGB(x, y) >>> 24) != 0) pixels[y * w + x] = 1;
                else
                    for (int d = 0; d < 9 && pixels[y * w + x] == 0; d++) {
                        int nx = x + d % 3 - 1, ny = y + d / 3 - 1;
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && (img.getRGB(nx, ny) >>> 24) != 0) pixels[y * w + x] = 2;
                    }
            }
        Bytes b = new Bytes().u8(0).u8(0).u32(0x20000002).u16(96);
        for (int m = 0; m < 96; m++) b.u8(mx[m]).u8(my[m]).u8(modules.get(m)[0]).u8(modules.get(m)[1]);
        b.u16(256);
        // Byte c maps to a frame module: 0 and space use module 0, bytes 33-126 use c - 32 ('A',
        // 65, gives 33), and all other bytes use box module 95; only frame module 0 is shifted, by
        // dx -1.
        for (int c = 0; c < 256; c++) b.u8(c == 0 || c == 32 ? 0 : c > 32 && c < 127 ? c - 32 : 95).s8(c == 0 ? -1 : 0).u8(0).u8(0);
        // Frame 0 spans the glyphs; frames 1-15 are blank label pictures (the box glyph) that the
        // soft-key and HUD callers draw from font 4.
        b.u16(16).u8(255).u8(0).u16(0);
        // Frame module 127 maps byte 127, which falls outside 33-126, so these frames show the box
        // module 95.
        for (int f = 1; f < 16; f++) b.u8(1).u8(0).u16(127);
        // Four zero bytes follow for each of the 16 frames.
        b.zeros(64);
        // There is one anim frame: frame 0, duration 1, with zero offsets and flags; the single
        // anim after it starts there.
        b.u16(1).u8(0).u8(1).u8(0).u8(0).u8(0);
        b.u16(1).u8(1).u8(0).u16(0);
        int[][] rgb = new int[colours.length][], alpha = new int[colours.length][];
        for (int p = 0; p < colours.length; p++) {
            // On each page, index 0 is transparent, index 1 is the page colour and index 2 is the
            // near-black outline.
            rgb[p] = new int[] {0, colours[p], 0x101010};
            alpha[p] = new int[] {0, 255, 255};
        }
        return pages(b, w, h, pixels, rgb, alpha);
    }

    // ---- Text packs: "pack <file> <entry> <count>" then "<index> <text>" lines ----

    static void texts(List<String> lines) {
        String[] pack = null;
        TreeMap<Integer, String> strings = new TreeMap<>();
        // The trailing "pack" line flushes the last pack; it is added to the list that lines
        // returns.
        lines.add("pack");
        for (String line : lines) {
            if (line.startsWith("pack")) {
                if (pack != null) {
                    Bytes b = new Bytes();
                    int count = Integer.parseInt(pack[3]);
                    // lastKey throws on an empty map, so every pack needs at least one text line.
                    if (strings.lastKey() >= count) throw new IllegalStateException("text beyond count in pack " + pack[1]);
                    for (int i = 0; i < count; i++)
                        b.add(strings.getOrDefault(i, "#" + i).getBytes(StandardCharsets.ISO_8859_1)).u8('^');
                    put(Integer.parseInt(pack[1]) << 16 | Integer.parseInt(pack[2]), b.toByteArray());
                }
                pack = line.split("\\s+");
                strings.clear();
                continue;
            }
            int sp = line.indexOf(' ');
            // The two-character escape \n becomes a newline, and a line holding only an index
            // gives an empty string.
            String text = sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n");
            if (!text.matches("[\\x20-\\x7E\\n]*") || text.contains("^")) throw new IllegalStateException("bad text: " + line);
            if (strings.put(Integer.parseInt(line.substring(0, sp < 0 ? line.length() : sp)), text) != null)
                throw new IllegalStateException("duplicate text: " + line);
        }
    }

    // ---- Level scripts: "world <w>" then one "stage" line per stage of keyword + operands ----

    static final List<String> OPS = List.of("", "mode", "speed", "colors", "", "time", "puzzle", "weight", "bomb", "goal",
            "goal2", "challenge", "target", "garbage", "tiles", "period");
    /**
     * These are the operand counts per opcode, each operand one signed byte; "challenge" (11)
     * takes six.
     */
    static final int[] ARGS = {0, 1, 1, 1, 0, 1, 1, 2, 2, 1, 1, 6, 2, 1, 2, 1};

    static void levels(List<String> lines) {
        Bytes world = null;
        int w = -1, stages = 0;
        // The "world end" sentinel flushes the last world and then ends the loop.
        lines.add("world end");
        for (String line : lines) {
            String[] t = line.split("\\s+");
            if (t[0].equals("world")) {
                if (world != null) {
                    if (stages != 8) throw new IllegalStateException("world " + w + " has " + stages + " stages");
                    // The world number itself is the id, so world 3 lands in file 0, entry 3.
                    put(w, world.toByteArray());
                }
                if (t[1].equals("end")) break;
                w = Integer.parseInt(t[1]);
                world = new Bytes();
                stages = 0;
                continue;
            }
            // Token 0 is skipped; for example, "stage speed 4 weight 1 -2" becomes 2, 4, 7, 1, -2
            // followed by the 0 written below.
            for (int i = 1; i < t.length; ) {
                int op = OPS.indexOf(t[i++]);
                // An op of -1 means the keyword is unknown, and 0 is the empty name; too few
                // operands fail while reading t[i++].
                if (op <= 0) throw new IllegalStateException("unknown keyword in: " + line);
                world.u8(op);
                for (int a = 0; a < ARGS[op]; a++) world.s8(Integer.parseInt(t[i++]));
            }
            // A 0 byte ends each stage.
            world.u8(0);
            stages++;
        }
    }

    // ---- Layouts: "layout <file> <entry>" or "puzzle <entry> <a> <b>", then board rows ----

    /** Cell characters: '.' empty, '0'-'5' plain colour, letters special kinds, '#' blocker. */
    static int cell(char c) {
        if (c == '.') return 0xFF;
        if (c >= '0' && c <= '5') return c - '0';
        int kind = " CRKAH.#".indexOf(c);
        if (kind <= 0) throw new IllegalStateException("bad cell " + c);
        // The kind goes in the high nibble, and '#' also sets the low nibble to 15, so 'C' gives
        // 0x10 and '#' gives 0x7F; letters not in the list are rejected.
        return kind << 4 | (kind == 7 ? 15 : 0);
    }

    static void layouts(List<String> lines) {
        // "end" does not match the row pattern, so it flushes the last board.
        lines.add("end");
        String[] head = null;
        List<String> rows = new ArrayList<>();
        for (String line : lines) {
            line = line.strip();
            // A row is exactly 8 characters from '.', digits, uppercase letters and '#'; any other
            // line is a header or the sentinel.
            if (line.matches("[.0-9A-Z#]{8}")) { rows.add(line); continue; }
            if (head != null) {
                if (rows.size() > 13) throw new IllegalStateException("too many rows: " + String.join(" ", head));
                Bytes b = new Bytes();
                boolean puzzle = head[0].equals("puzzle");
                // Puzzle entries start with two extra bytes, a and b.
                if (puzzle) b.u8(Integer.parseInt(head[2])).u8(Integer.parseInt(head[3]));
                for (int r = 0; r < 13; r++) {
                    // Rows are bottom-aligned: with 10 given rows, board rows 0-2 are empty (0xFF)
                    // and board row 3 uses the first given row.
                    int given = r - (13 - rows.size());
                    for (int c = 0; c < 8; c++) b.u8(given < 0 ? 0xFF : cell(rows.get(given).charAt(c)));
                }
                // Puzzles always go to file 3 at the given entry; layouts use file << 16 | entry.
                put(puzzle ? 3 << 16 | Integer.parseInt(head[1]) : Integer.parseInt(head[1]) << 16 | Integer.parseInt(head[2]), b.toByteArray());
            }
            head = line.split("\\s+");
            rows.clear();
        }
    }

    // ---- Pictures, clips and the MIDlet description ----

    /** A blank 176x220 placeholder picture: one flat colour. */
    static byte[] picture(String kind) throws IOException {
        BufferedImage img = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(kind.equals("title") ? 0x203060 : 0x000000));
        g.fillRect(0, 0, 176, 220);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO writes an ordinary truecolour PNG, not the indexed form built by png.
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** A tiny SMAF container: "MMMD" holding an empty contents-info chunk and a CRC-16. */
    static byte[] mmf() {
        // The CNTI chunk has the big-endian length 5 followed by five bytes.
        byte[] body = new Bytes().add("CNTI".getBytes(StandardCharsets.US_ASCII)).i32(5).u8(0).u8(0x31).u8(0).u8(0).u8(0).toByteArray();
        // The MMMD length counts the body plus the two CRC bytes appended below.
        Bytes b = new Bytes().add("MMMD".getBytes(StandardCharsets.US_ASCII)).i32(body.length + 2).add(body);
        int crc = 0xFFFF;
        for (byte x : b.toByteArray())
            for (int k = 0, v = (x & 255) << 8; k < 8; k++, v <<= 1) crc = ((crc ^ v) & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
        // The complemented CRC is appended high byte first.
        return b.u8(~crc >> 8 & 255).u8(~crc & 255).toByteArray();
    }

    /** "Key: value" lines: written as GloftBLST.jad and as META-INF/MANIFEST.MF. */
    static Map<String, String> midlet(List<String> lines) throws IOException {
        Map<String, String> props = new LinkedHashMap<>();
        StringBuilder jad = new StringBuilder(), mf = new StringBuilder("Manifest-Version: 1.0\n");
        for (String line : lines) {
            // Splitting at the first colon lets values contain colons, but a line with no colon
            // throws.
            String key = line.substring(0, line.indexOf(':')).strip(), value = line.substring(line.indexOf(':') + 1).strip();
            props.put(key, value);
            jad.append(key).append(": ").append(value).append('\n');
            // Keys beginning with MIDlet-Jar- go only into the descriptor, not into the manifest.
            if (!key.startsWith("MIDlet-Jar-")) mf.append(key).append(": ").append(value).append('\n');
        }
        write("GloftBLST.jad", jad.toString().getBytes(StandardCharsets.UTF_8));
        write("META-INF" + File.separator + "MANIFEST.MF", mf.toString().getBytes(StandardCharsets.UTF_8));
        return props;
    }

    /** Byte builder: u8/s8/u16/u32 little-endian (sprites), i32 big-endian (index, PNG). */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            // The range checks make out-of-range values throw instead of being silently truncated.
            if (v < 0 || v > 255) throw new IllegalStateException("u8 " + v);
            write(v);
            return this;
        }

        Bytes s8(int v) {
            if (v < -128 || v > 127) throw new IllegalStateException("s8 " + v);
            // write keeps the low 8 bits, so -1 is stored as 0xFF.
            write(v);
            return this;
        }

        Bytes u16(int v) {
            if (v < 0 || v > 65535) throw new IllegalStateException("u16 " + v);
            // The low byte is written first.
            write(v);
            write(v >> 8);
            return this;
        }

        Bytes u32(int v) {
            // The low half is written first, so 0x20000002 comes out as 02 00 00 20.
            return u16(v & 0xFFFF).u16(v >>> 16);
        }

        /**
         * There is no range check here; each write keeps only the low 8 bits of its shift, most
         * significant byte first.
         */
        Bytes i32(int v) {
            write(v >>> 24);
            write(v >>> 16);
            write(v >>> 8);
            write(v);
            return this;
        }

        Bytes zeros(int n) {
            return add(new byte[n]);
        }

        Bytes add(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
