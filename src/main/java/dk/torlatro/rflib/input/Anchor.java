package dk.torlatro.rflib.input;

import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;

public final class Anchor {

	private static int		leftAnchor;
	private static int		rightAnchor;

	/** anchor sprite widths */
	private static int[]	anchorOffsetX;
	/** anchor sprite heights */
	private static int[]	anchorOffsetY;
	/** texture ids of the anchor sprites */
	private static int[]	anchorImages;

	public static int pickAnchor(int index) {
		// Both anchors become -1, so nothing is drawn and the result is always -1.
		return chooseAnchor(-1, -1, false);
	}

	/** Sets the anchors to draw and returns the one whose key was pressed, or -1. */
	public static int chooseAnchor(int anchorA, int anchorB,
			boolean allowBackKey) {
		leftAnchor = anchorA;
		rightAnchor = anchorB;
		// Mask 2048 is row 11 of KeyState.keyCodeMap, and 4096 is row 12 (Back).
		if (KeyState.wasPressed(2048))
			return anchorA;
		if (KeyState.wasPressed(4096))
			return anchorB;
		// Mask 1 is row 0 (Enter, space, centre). It counts only while a left anchor is shown.
		if (allowBackKey && anchorA >= 0 && KeyState.wasPressed(1))
			return anchorA;
		return -1;
	}

	/** draw anchors at the bottom corners of the screen. */
	public static void drawAnchors() {
		// Each anchor is cleared after drawing, so chooseAnchor must run every frame to keep it on
		// screen. Sprites sit 3 px in from the bottom corners, offset by their own size.
		if (anchorImages != null) {
			if (leftAnchor >= 0) {
				TextureCache.drawSprite(anchorImages[leftAnchor], (3), TextRenderer
						.getTargetHeight()
						- (3) - anchorOffsetY[leftAnchor]);
				leftAnchor = -1;
			}
			if (rightAnchor >= 0) {
				TextureCache.drawSprite(anchorImages[rightAnchor], TextRenderer
						.getTargetWidth()
						- (3) - anchorOffsetX[rightAnchor], TextRenderer
						.getTargetHeight()
						- (3) - anchorOffsetY[rightAnchor]);
				rightAnchor = -1;
			}
		}
	}

	/** Add Anchor texture Id and prepare it for the use. */
	public static void setAnchorImage(int index, int textureId) {
		// Ignored before resetAnchors, or for an index outside 0..2.
		if (anchorImages != null && index >= 0 && index < anchorImages.length) {
			anchorImages[index] = textureId;
			anchorOffsetX[index] = TextureCache.getWidth(textureId);
			anchorOffsetY[index] = TextureCache.getHeight(textureId);
		}
	}

	
	public static void resetAnchors() {
		anchorImages = null;
		anchorOffsetX = null;
		anchorOffsetY = null;
		// Create Texture IDs for anchors.
		anchorImages = new int[3];
		anchorOffsetX = new int[3];
		anchorOffsetY = new int[3];
		leftAnchor = -1;
		rightAnchor = -1;

	}

}
