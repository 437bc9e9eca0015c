package dk.torlatro.app.geom;

/**
 * 2D point with integer coordinates.
 *
 * <p><b>Note:</b> uses public fields for direct access.</p>
 */
public final class Point {

	/**
	 * Public mutable coordinates; the no-argument constructor leaves both at zero.
	 */
	public int posX;
	public int posY;

	public Point() {
		posX = 0;
		posY = 0;
	}

	public Point(int x, int y) {
		posX = x;
		posY = y;
	}
}
