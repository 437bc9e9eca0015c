package dk.torlatro.rflib.input;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStateTest
{
	@Before
	public void clear()
	{
		KeyState.clearKeys();
	}

	@Test
	public void backMapsToBothOfItsRowsAndAKeyTappedInOneFrameStillCounts()
	{
		KeyState.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		KeyState.onKeyUp(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		KeyState.advanceFrame();
		assertTrue(KeyState.wasPressed(4) && KeyState.wasPressed(4096));
		KeyState.advanceFrame();
		assertTrue(KeyState.wasReleased(0x1004));
		assertFalse(KeyState.isDown(0x1004));
	}

	@Test
	public void unmappedKeysAreNotHandledAndExtendedMasksUseTheirOwnSet()
	{
		assertFalse(KeyState.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
		KeyState.pressKeys(0x80000002);
		KeyState.advanceFrame();
		assertTrue(KeyState.isDown(0x80000002));
		assertFalse(KeyState.isDown(2));
	}
}
