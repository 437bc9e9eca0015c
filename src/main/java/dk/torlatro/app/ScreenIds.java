/*
 * Holds three fixed tables of seven-int records, with one, four and nine records.
 */
package dk.torlatro.app;

/**
 * Every table starts with the same record, and the second and third tables also share their second
 * and last records.
 */
public final class ScreenIds
{
    // Three tables of records; each record is seven ints.
    public static int[][] zoneTables = new int[][]
    {
        {
            2, 0, 0, 65535, 65535, 1, 0
        },
        {
            2, 0, 0, 65535, 65535, 1, 0,
            2, 0, 0, 8192, 4096, 2, 0,
            2, 11140, 26214, 43000, 16384, 128, 0,
            2, 49151, 0, 16384, 6144, 256, 0
        },
        {
            2, 0, 0, 65535, 65535, 1, 0,
            2, 0, 0, 8192, 4096, 2, 0,
            2, 16383, 8519, 32768, 9472, 2, 0,
            2, 0, 57015, 8192, 4096, 4, 0,
            2, 57015, 57015, 8192, 4096, 8, 0,
            2, 50461, 21626, 12288, 6144, 16, 0,
            2, 3932, 21626, 12288, 6144, 32, 0,
            2, 27524, 43253, 9552, 6656, 64, 0,
            2, 49151, 0, 16384, 6144, 256, 0
        }
    };
}
