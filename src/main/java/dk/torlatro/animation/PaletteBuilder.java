/*
 * Builds lookup tables of a given length whose entries are 16.16 fixed-point weights, chosen by a
 * style number. buildTable makes a linear ramp for style 1, an inline cosine curve for style 3,
 * and hands style 2 and any other style to buildSineGradient. The curved paths step a fixed-point
 * phase accumulator and blend each pair of neighbouring TrigTable entries linearly. Every path
 * returns the single-entry table {65536} when fewer than two entries are asked for, and otherwise
 * pins the last entry to 65536.
 */
package dk.torlatro.animation;

import dk.torlatro.rflib.data.TrigTable;

/**
 * Builds interpolation tables with different curve shapes.
 *
 * Values are 16.16 fixed-point, running from 0 up to 65536 (1.0).
 */
public final class PaletteBuilder {

    /**
     * Build a sine-curve interpolated table.
     */
    private static int[] buildSineGradient(int count) {
        // With under two entries there is no interval to split, and count - 1 would be zero in the
        // division below; zero and negative counts also land here.
        if (count < 2) {
            return new int[]{65536};
        }

        int[] table = new int[count];
        int phaseAccum = 0;
        int phaseStep = 11796480 / (count - 1);

        for (int i = 0; i < count; i++) {
            // phaseAccum >> 16 picks the table angle, and the low 8 bits of segment give the
            // fraction toward the next entry; with frac = 64, the result is 192/256 of curVal plus
            // 64/256 of nextVal.
            int segment = phaseAccum >> 8;
            int flooredAngle = segment >> 8;
            int curVal = TrigTable.sin(flooredAngle % 360);
            int nextVal = TrigTable.sin((flooredAngle + 1) % 360);
            int frac = segment % 256;
            int interped = (curVal * (256 - frac) + nextVal * frac) >> 8;
            int result = (65536 - interped) >> 1;

            table[i] = result;
            phaseAccum += phaseStep;
        }
        // Integer division in phaseStep can leave the phase short of the end, so the final entry
        // is set directly.
        table[count - 1] = 65536;

        return table;
    }

    public static int[] buildTable(int tableCount, int style) {
        int[] result;

        switch (style) {
            case 1:
                // Linear ramp from 0 to 65536
                if (tableCount < 2) {
                    result = new int[]{65536};
                    break;
                }
                result = new int[tableCount];
                int linearStep = 65536 / (tableCount - 1);
                int linearAccum = 0;

                for (int i = 0; i < tableCount; i++) {
                    result[i] = linearAccum;
                    linearAccum += linearStep;
                }
                // Truncation in linearStep can leave the ramp short; with tableCount = 4, the step
                // is 21845 and the ramp reads 0, 21845, 43690, 65535 before this line lifts the
                // last entry.
                result[tableCount - 1] = 65536;
                break;

            case 2:
                // Sine curve
                result = buildSineGradient(tableCount);
                break;

            case 3:
                // Cosine curve
                if (tableCount < 2) {
                    result = new int[]{65536};
                } else {
                    result = new int[tableCount];
                    int phaseAccum = 0;
                    // 90 * 256 * 256 = 5898240
                    int phaseStep = 5898240 / (tableCount - 1);

                    for (int i = 0; i < tableCount; i++) {
                        int segment = phaseAccum >> 8;
                        int flooredAngle = segment >> 8;
                        int curVal = TrigTable.cos(flooredAngle % 360);
                        int nextVal = TrigTable.cos((flooredAngle + 1) % 360);
                        int frac = segment % 256;
                        result[i] = (curVal * (256 - frac) + nextVal * frac) >> 8;
                        phaseAccum += phaseStep;
                    }
                    result[tableCount - 1] = 65536;
                }
                break;

            default:
                // Any style other than 1, 2 or 3 gets the sine table.
                result = buildSineGradient(tableCount);
                break;
        }

        return result;
    }

}
