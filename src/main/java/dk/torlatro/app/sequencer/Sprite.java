/*
 * Holds one sprite's drawing state, which EventTrack changes by attribute number through
 * setAttribute and draws through draw. reset restores the defaults and also runs in the
 * constructor, so a fresh Sprite and a reset one start out identical.
 */
package dk.torlatro.app.sequencer;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.font.TextureCache;

/**
 * Single sprite animated by an EventTrack: image, offset, rotation, mirror
 * flag, enabled flag, blend value and separate x and y scale.
 *
 * @see EventTrack for the records that change these attributes
 */

public final class Sprite {

	private short type;
	private short offsetX;
	private short offsetY;
	private int initialScale;
	private int scale;
	private int scaleY;
	private short angle;
	private boolean mirrored;
	private boolean enabled;
	private short blendMode;


	public Sprite() {
		reset();
	}


	public final void reset() {
		type = 0;
		offsetX = 0;
		offsetY = 0;
		initialScale = 4096;
		scale = initialScale;
		scaleY = initialScale;
		angle = 0;
		mirrored = false;
		enabled = true;
		blendMode = 255;
	}


	public final void draw(int originX, int originY) {
		// A disabled sprite draws nothing but keeps all its other values.
		if (!enabled) return;

		// Offsets and scales pass through fixed-point multiplies before the draw call; each scale
		// axis is shifted left by 4 first.
		int x = originX + (SpriteAnimator.multiplyFixed(offsetX, 31457280) >> 15);
		int y = originY + (SpriteAnimator.multiplyFixed(offsetY, 31457280) >> 15);
		int sx = SpriteAnimator.multiplyFixed(scale << 4, 78643);
		int sy = SpriteAnimator.multiplyFixed(scaleY << 4, 78643);

		TextureCache.drawSpriteFull(type, x, y, mirrored, angle, blendMode, sx, sy);
	}


	public final void setAttribute(int attrType, short attrValue) {
		switch (attrType) {
			case ATTR_TYPE:
				type = attrValue;
				break;

			case ATTR_POS_X:
				offsetX = attrValue;
				break;

			case ATTR_POS_Y:
				offsetY = attrValue;
				break;

			// The combined scale sets both axes, while attributes 9 and 10 change one axis each;
			// every scale value is read as unsigned 16-bit.
			case ATTR_SCALE:
				scale = attrValue & 0xffff;
				initialScale = scale;
				scaleY = scale;
				break;

			case ATTR_SCALE_Y:
				scaleY = attrValue & 0xffff;
				break;

			case ATTR_ROTATION:
				// Out-of-range angles wrap into 0..359: -90 gives (36000 - 90) % 360 = 270.
				// Because a short is at least -32768, the sum stays positive.
				if (attrValue < 360 && attrValue >= 0) {
					angle = attrValue;
				} else {
					angle = (short) ((36000 + attrValue) % 360);
				}
				break;

			case ATTR_MIRROR:
				// Only the value 1 sets the flag; any other value clears it.
				mirrored = (attrValue == 1);
				break;

			case ATTR_ENABLED:
				enabled = (attrValue == 1);
				break;

			case ATTR_BLEND:
				blendMode = attrValue;
				break;

			case ATTR_SCALE_X:
				scale = attrValue & 0xffff;
				break;

			// Unknown numbers are ignored, including 7, which EventTrack handles itself as draw
			// order.
			default:
				break;
		}
	}
	/**
	 * These numbers must match the attribute constants in EventTrack.
	 */
	private static final int ATTR_TYPE = 0;
	private static final int ATTR_POS_X = 1;
	private static final int ATTR_POS_Y = 2;
	private static final int ATTR_SCALE = 3;
	private static final int ATTR_ROTATION = 4;
	private static final int ATTR_MIRROR = 5;
	private static final int ATTR_ENABLED = 6;

	private static final int ATTR_BLEND = 8;
	private static final int ATTR_SCALE_X = 9;
	private static final int ATTR_SCALE_Y = 10;

}
