/**
 * Integer constant tables: mode and campaign track numbers, all within clipPaths' 0 to 12 range,
 * eight-entry background id and variant lists, and two offset rows whose 0xffffff.. values are
 * negative ints.
 */
public interface TableData {

    int[] modeTracks = {1, 7, 8, 9, 10, 1, 7, 8, 9};

    int[] campaignTracks = {1, 8, 7};
    int[] campaignPuzzleTracks = {9, 10};

    int[] boardBackgroundIds = {0x40000, 0x40001, 0x50000, 0x50001, 0x40000, 0x40001, 0x50000, 0x50001};

    int[] levelBackgroundIds = {0x60000, 0x70000, 0x60000, 0x70000, 0x60000, 0x70000, 0x60000, 0x70000};

    int[] backgroundVariants = {2, 0, 1, 3, 0, 1, 3, 2};

    int[][] offsets = {
        {0xffffffAF, 0xffffffCE, 0xffffffB0, 0xffffffE6, 11, 10, 43, 54},
        {0xffffffD2, 0xfffffff7, 23, 22, 53, 0xffffffE1, 20, 0xffffffED}
    };
}
