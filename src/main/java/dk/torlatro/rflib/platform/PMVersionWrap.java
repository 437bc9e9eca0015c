package dk.torlatro.rflib.platform;

import android.view.MotionEvent;

public class PMVersionWrap {

	/**
	 * These return fixed values and ignore the event.
	 */
	public static int getActionMask(MotionEvent e) {
		return 255;
	}
	public static int getActionPointerDown(MotionEvent e) {
		return 5;
	}
	public static int getActionPointerIdShift(MotionEvent e) {
		return 8;
	}
	public static int getActionPointerUp(MotionEvent e) {
		return 6;
	}
	public static int getPointerCount(MotionEvent e) {
		return e.getPointerCount();
	}
	public static int getPointerId(MotionEvent e, int i) {
		return e.getPointerId(i);
	}
	/**
	 * The pointer index sits in bits 8 to 15, so action 0x0105 gives index 1.
	 */
	public static int getPointerIndex(int action) {
		return (action & 0xff00 ) >> 8;
	}	
	/**
	 * The cast truncates toward zero, so 12.9 becomes 12.
	 */
	public static int getPointerX(MotionEvent e, int i) {
		return (int)e.getX(i);
	}
	public static int getPointerY(MotionEvent e, int i) {
		return (int)e.getY(i);
	}
	
}
