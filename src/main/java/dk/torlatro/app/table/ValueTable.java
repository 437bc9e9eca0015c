package dk.torlatro.app.table;

import dk.torlatro.rflib.data.SpriteAnimator;

/**
 * Builds a 10-entry table of 1 - v * v in 16.16 fixed point, with v starting
 * at -1 and stepping by 14563. The last entry is forced to zero.
 */
public final class ValueTable {

	public static int[] buildTable(int count) {
		int[] table = new int[10];
		int v = -65536;
		int i = 0;

		while (i < 10) {
			int sq = SpriteAnimator.multiplyFixed(v, v);
			table[i] = 65536 - sq;
			v += 14563;
			i++;
		}
		// At i = 9, v is 65531, just under 1.0, so the loop leaves a small non-zero value; this
		// makes the end exact.
		table[9] = 0;
		return table;
	}
}
