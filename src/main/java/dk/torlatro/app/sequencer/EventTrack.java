/*
 * Plays a keyframe track from data file 51 against a fixed set of Sprite objects. create reads the
 * header and all record words. update advances a time counter in which ten units make one frame,
 * and fires each record whose start frame has passed. Interpolated records that are still running
 * sit in trackIndex slots and are re-applied on every update until their end frame. applyEffect is
 * the one place that decodes a record and writes to a sprite or to the draw order, and dispatch
 * draws the sprites in that order. reset rewinds everything and replays a leftover amount of time,
 * which update uses to wrap looping tracks.
 */
package dk.torlatro.app.sequencer;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.rflib.io.BfcFile;

/**
 * Timed animation of several Sprite objects read from data file 51.
 *
 * <p>Each record starts with a word holding the target sprite (high byte),
 * the easing type (bits 4-7) and the attribute (low bits). Instant records
 * (easing 15) are three words long: header, time and value. Interpolated
 * records are five words long: header, start time, start value, end time
 * and end value.</p>
 *
 * @see Sprite for the attributes that records change
 */

public final class EventTrack {

	/**
	 * Accumulated time; frame is always time / 10.
	 */
	private int time;
	/**
	 * Track length in time units (duration * 10); reset takes the leftover modulo this value, so
	 * it must be non-zero.
	 */
	private int scale;
	private int duration;
	private int frame;
	/**
	 * Offset in times of the next record header that has not fired yet.
	 */
	private int cursor;
	/**
	 * Slots holding the header offsets of running interpolated records, -1 when free; the slot
	 * count comes from the file.
	 */
	private short[] trackIndex;
	private short[] times;
	private Sprite[] sprites;
	/**
	 * Draw order as a permutation of sprite indices, rearranged by order records.
	 */
	private short[] order;
	private boolean looping;
	/**
	 * Time to restart from when looping, already multiplied by 10 like scale.
	 */
	private int loopStart;


	private static final int ATTR_SCALE = 3;
	private static final int ATTR_ORDER = 7;
	private static final int ATTR_SCALE_X = 9;
	private static final int ATTR_SCALE_Y = 10;

	/**
	 * A target of 255 or 254 changes no sprite, but the record is still read and its size still
	 * advances the cursor.
	 */
	private static final int TARGET_INVALID_A = 255;
	private static final int TARGET_INVALID_B = 254;

	private static final int EFFECT_INSTANT = 15;

	private static final int RECORD_SIZE = 5;
	private static final int RECORD_TIMING_ONLY = 3;


	public static EventTrack create() {
		EventTrack et = new EventTrack();


		BfcFile.selectFile((short) 51);

		et.duration = BfcFile.readShort();
		et.scale = et.duration * 10;
		et.looping = (BfcFile.readUnsignedByte() & 1) > 0;

		int spriteCount = BfcFile.readUnsignedByte();
		et.order = new short[spriteCount];
		et.sprites = new Sprite[spriteCount];


		for (int i = 0; i < spriteCount; i++) {
			et.sprites[i] = new Sprite();
			et.order[i] = (short) i;
		}

		if (et.looping) {
			// The unsigned value is cast to short before the multiply, so values above 32767
			// become negative.
			et.loopStart = (short) BfcFile.readUnsignedShort() * 10;
		}


		et.trackIndex = new short[BfcFile.readShort()];
		et.times = new short[BfcFile.readShort()];


		for (int i = 0; i < et.times.length; i++) {
			et.times[i] = BfcFile.readShort();
		}


		et.time = 0;
		et.frame = 0;
		et.cursor = 0;


		for (int i = 0; i < et.trackIndex.length; i++) {
			et.trackIndex[i] = -1;
		}

		return et;
	}


	private boolean applyEffect(int trackIndex) {
		// Example: header 0x0237 gives sprite 2, easing 3, attribute 7.
		int targetSprite = (times[trackIndex + 0] & 0xff00) >> 8;
		int effect = (times[trackIndex + 0] & 0x00f0) >> 4;
		int attribute = (times[trackIndex + 0] & 0x000f) >> 0;
		boolean continuous = true;

		if (effect == EFFECT_INSTANT) {

			if (targetSprite != TARGET_INVALID_A && targetSprite != TARGET_INVALID_B) {
				if (attribute == ATTR_ORDER) {
					short delta = times[trackIndex + 2];


					// If the sprite is not found, srcIdx stays 0.
					int srcIdx = 0;
					for (int i = 0; i < order.length; i++) {
						if (order[i] == targetSprite) {
							srcIdx = i;
							break;
						}
					}

					// Example: order [0,1,2,3], target 3, delta -2 gives srcIdx 3 and dstIdx 1;
					// entries 1 and 2 shift right, giving [0,3,1,2].
					int dstIdx = srcIdx + delta;


					if (delta < 0) {
						for (int i = srcIdx; i > dstIdx; i--) {
							order[i] = order[i - 1];
						}
					}


					if (delta > 0) {
						for (int i = srcIdx; i < dstIdx; i++) {
							order[i] = order[i + 1];
						}
					}

					order[dstIdx] = (short) targetSprite;
				} else {
					sprites[targetSprite].setAttribute(attribute, times[trackIndex + 2]);
				}
			}

			// Instant records are three words long, so update advances the cursor by 3 when this
			// returns false.
			continuous = false;
		} else {
			// elapsed and duration are counted in frames from the record's start frame.
			int elapsed = frame - times[trackIndex + 1];
			int duration = times[trackIndex + 3] - times[trackIndex + 1];
			int startVal = times[trackIndex + 2];
			int endVal = times[trackIndex + 4];


			// Scale values are unsigned 16-bit, so the sign-extended short is masked back, e.g. -1
			// becomes 65535.
			if (attribute == ATTR_SCALE || attribute == ATTR_SCALE_X || attribute == ATTR_SCALE_Y) {
				startVal &= 0xffff;
				endVal &= 0xffff;
			}

			int computed = BoundedCounter.interpolate(effect, startVal, endVal, elapsed, duration);

			if (targetSprite != TARGET_INVALID_A && targetSprite != TARGET_INVALID_B) {
				sprites[targetSprite].setAttribute(attribute, (short) computed);
			}
		}

		return continuous;
	}


	public final void dispatch(int originX, int originY) {
		// order lists the sprites in draw order. Since it is a permutation, each sprite is drawn
		// once.
		for (int i = 0; i < order.length; i++) {
			sprites[order[i]].draw(originX, originY);
		}
	}


	public final boolean isFinished() {
		return frame >= duration;
	}


	public final boolean update(int deltaTime) {
		// Once finished, a non-looping track stops advancing and keeps returning true.
		if (frame >= duration) {
			return true;
		}


		time += deltaTime;
		frame = time / 10;

		if (looping && frame >= duration) {
			// Example: scale 1000, loopStart 200 and time 1030 give reset(230), so the overshoot
			// of 30 is added to the loop start.
			reset(loopStart + time - scale);


			return false;
		}


		// Running interpolations are applied before new records fire; a slot is freed on the
		// update that reaches its end frame (word 3), after that last application.
		for (int i = 0; i < trackIndex.length; i++) {
			if (trackIndex[i] >= 0) {
				applyEffect(trackIndex[i]);

				if (frame >= times[trackIndex[i] + 3]) {
					trackIndex[i] = -1;
				}
			}
		}


		// Fires every record whose start frame (word 1) has been reached, possibly several in one
		// update. A record that already ends in this update gets no slot, and if all slots are
		// taken the record is applied only this once.
		while (cursor < times.length && frame >= times[cursor + 1]) {
			boolean continuous = applyEffect(cursor);

			if (continuous) {

				if (frame < times[cursor + 3]) {
					for (int i = 0; i < trackIndex.length; i++) {
						if (trackIndex[i] == -1) {
							trackIndex[i] = (short) cursor;
							break;
						}
					}
				}

				cursor += RECORD_SIZE;
			} else {
				cursor += RECORD_TIMING_ONLY;
			}
		}

		return frame >= duration;
	}


	public final void reset(int leftover) {
		time = 0;
		frame = 0;
		cursor = 0;

		for (int i = 0; i < sprites.length; i++) {
			sprites[i].reset();
			order[i] = (short) i;
		}

		for (int i = 0; i < trackIndex.length; i++) {
			trackIndex[i] = -1;
		}

		// leftover % scale stays below scale, so this update cannot reach duration and loop again.
		update(leftover % scale);
	}

}
