/*
 * Gives touch code static access to MotionEvent's multi-touch constants and per-pointer data. The
 * constant getters ignore their event argument.
 */
package dk.torlatro.rflib.platform;

import android.view.MotionEvent;

public class PMVersionWrap {

	public static int getActionMask(MotionEvent e) {
		return MotionEvent.ACTION_MASK;
	}
	public static int getActionPointerDown(MotionEvent e) {
		return MotionEvent.ACTION_POINTER_DOWN;
	}
	public static int getActionPointerIdShift(MotionEvent e) {
		return MotionEvent.ACTION_POINTER_ID_SHIFT;
	}
	public static int getActionPointerUp(MotionEvent e) {
		return MotionEvent.ACTION_POINTER_UP;
	}
	public static int getPointerCount(MotionEvent e) {
		return e.getPointerCount();
	}
	public static int getPointerId(MotionEvent e, int i) {
		return e.getPointerId(i);
	}
	/**
	 * Masks out the pointer-index bits and shifts them down, so ACTION_POINTER_DOWN for the second
	 * pointer (0x0105) yields 1.
	 */
	public static int getPointerIndex(int action) {
		return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}	
	/**
	 * Coordinates are cast to int, which drops fractional pixels toward zero.
	 */
	public static int getPointerX(MotionEvent e, int i) {
		return (int)e.getX(i);
	}
	public static int getPointerY(MotionEvent e, int i) {
		return (int)e.getY(i);
	}
	
}
