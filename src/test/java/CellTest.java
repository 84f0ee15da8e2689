import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import org.junit.*;

/** GameEngine's cell helpers: the one-byte cell code, markCell's tile rectangle and tryMove's growth. */
public class CellTest {
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;

    @Before
    public void board() {
        GameEngine.random = new Random(7);
        GameEngine.cellSize = 6;
        PipeBoard.init(); // 10 x 15 empty cells, outer ring blocked
    }

    static byte[] cell(int col, int row) { return PipeBoard.cells[col + row * 10]; }
    static byte[] state(byte[] c) { return new byte[] {c[3], c[4], c[5]}; } // live?, colour, kind

    // Gives cols c0..c1, rows r0..r1 the cell code v.
    static void fill(int c0, int r0, int c1, int r1, int v) {
        for (int c = c0; c <= c1; c++) for (int r = r0; r <= r1; r++) GameEngine.setCellValue(cell(c, r), v);
    }

    static void setRect(int c0, int r0, int c1, int r1) {
        GameEngine.minCol = c0; GameEngine.minRow = r0; GameEngine.maxCol = c1; GameEngine.maxRow = r1;
    }

    static void assertRect(int... expected) { // minCol, minRow, maxCol, maxRow
        assertArrayEquals(expected, new int[] {GameEngine.minCol, GameEngine.minRow, GameEngine.maxCol, GameEngine.maxRow});
    }

    /** The 104 cell bytes of entry e of resource file f, located through the /i index (resources.md §1). */
    static byte[] layout(int f, int e) throws IOException {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/i"));
        int offset = 0, length = 0;
        in.readInt(); // file count
        for (int r = 0; r <= f; r++)
            for (int n = in.readInt(), k = 0; k < n; k++) {
                int o = in.readInt(), l = in.readInt();
                if (r == f && k == e) { offset = o; length = l; }
            }
        DataInputStream data = new DataInputStream("".getClass().getResourceAsStream("/" + f));
        byte[] b = new byte[length];
        data.skipBytes(offset);
        data.readFully(b);
        return b;
    }

    @Test
    public void cellCodeRoundTripsEveryKindAndColourAndMarksOnlyLiveBlocks() {
        byte[] c = cell(4, 5);
        for (int kind = 0; kind < 8; kind++)
            for (int colour : new int[] {0, 1, 2, 3, 4, 5, 15}) {
                // Left over from play: tiled, moving, dying. Decoding must give a clean block in place.
                c[18] = 9; c[8] = 3; c[19] = 2;
                int code = kind << 4 | colour;
                GameEngine.setCellValue(c, (byte) code); // layouts and snapshots hand over signed bytes
                String at = "code " + code;
                assertArrayEquals(at, new byte[] {1, (byte) (colour == 15 ? -1 : colour), (byte) kind}, state(c));
                assertArrayEquals(at, new byte[] {4, 5, 0, 0, 0, 0}, new byte[] {c[0], c[1], c[2], c[8], c[18], c[19]});
                assertEquals(at, code, GameEngine.cellKind(c));
            }
        GameEngine.setCellValue(c, -1); // the code -1 (0xFF): empty, and an empty cell codes as -1
        assertEquals(0, c[3]);
        assertEquals(-1, GameEngine.cellKind(c));
        for (int slot : new int[] {3, 19}) { // not live either: a move's reservation (state 2), a dying block
            GameEngine.setCellValue(c, 3);
            c[slot] = 2;
            assertEquals(-1, GameEngine.cellKind(c));
        }
    }

    @Test
    public void layoutBytesDecodeAsResourcesSection52() throws IOException {
        // layouts.txt "layout 1 21" ends with row 13 "00#11324"; "layout 1 22" has row 11 "33K24444".
        byte[] a = layout(1, 21), b = layout(1, 22), c = cell(1, 1);
        GameEngine.setCellValue(c, a[0]); // row 1 col 1: above the rows given, empty
        assertEquals(0, c[3]);
        GameEngine.setCellValue(c, a[12 * 8 + 7]); // row 13 col 8: '4'
        assertArrayEquals(new byte[] {1, 4, 0}, state(c));
        GameEngine.setCellValue(c, a[12 * 8 + 2]); // row 13 col 3: '#', stone, no colour
        assertArrayEquals(new byte[] {1, -1, 7}, state(c));
        GameEngine.setCellValue(c, b[10 * 8 + 2]); // row 11 col 3: 'K', column blaster
        assertArrayEquals(new byte[] {1, 0, 3}, state(c));
    }

    @Test
    public void markCellGivesTheWholeTileAndAnUntiledCellItsOwnSquare() {
        for (int[] t : new int[][] {{2, 3, 5, 5}, {6, 3, 7, 4}, {2, 1, 3, 2}}) { // a tile, two touching it
            setRect(t[0], t[1], t[2], t[3]);
            GameEngine.markEdges();
        }
        for (int col = 2; col <= 5; col++)
            for (int row = 3; row <= 5; row++) {
                GameEngine.markCell(cell(col, row));
                assertRect(2, 3, 5, 5);
            }
        GameEngine.markCell(cell(1, 4));
        assertRect(1, 4, 1, 4);
    }

    @Test
    public void tryMoveGrowsOneLineEachWayAndRefusesALineWithOneUnmergeableCell() {
        fill(2, 4, 6, 6, 2);
        fill(6, 6, 6, 6, 1); // right column: two matches, one other colour
        GameEngine.applyState(cell(2, 6), 1); // left column: colour 2, but the bottom one is a colour bomb
        byte[] c = cell(4, 5);
        GameEngine.markCell(c);
        assertRect(4, 5, 4, 5);
        int[][] grown = {{4, 4, 4, 5}, {4, 4, 4, 6}, {3, 4, 4, 6}, {3, 4, 5, 6}};
        for (int dir = UP; dir <= RIGHT; dir++) {
            assertTrue(GameEngine.tryMove(c, dir, false, false));
            assertRect(grown[dir - 1]);
        }
        assertFalse(GameEngine.tryMove(c, RIGHT, false, false));
        assertFalse(GameEngine.tryMove(c, LEFT, false, false));
        assertRect(3, 4, 5, 6);
        assertEquals(0, c[18]); // relabel false: markEdges did not run
    }

    @Test
    public void tryMoveRefusesCellsThatAlreadyBelongToATile() {
        fill(3, 5, 6, 6, 2);
        setRect(5, 5, 6, 6);
        GameEngine.markEdges(); // cols 5..6 form a tile
        byte[] c = cell(4, 5);
        setRect(3, 5, 4, 6);
        assertFalse(GameEngine.tryMove(c, RIGHT, false, false));
        assertRect(3, 5, 4, 6);
        assertEquals(0, c[18]);
    }
}
