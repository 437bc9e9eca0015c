package dk.torlatro.rflib.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dk.torlatro.host.Device;
import dk.torlatro.rflib.input.KeyState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The menus' tables as the game loads them: SceneTable's entries and keys, StringTable's languages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTablesTest
{
	/** One game for all cases: the process can start it only once. Its data is loaded on frame 2. */
	private static Device d;

	@Before
	public void loaded() throws Exception
	{
		if (d == null)
		{
			d = new Device();
			d.boot(null);
			d.run("frames 3");
			d.shutdown();
		}
		LocaleSelector.setLanguage(0);
	}

	/** The scene's answer to keys pressed in one frame. */
	private static int[] press(int keys)
	{
		KeyState.clearKeys();
		KeyState.pressKeys(keys);
		KeyState.advanceFrame();
		return SceneTable.nextFrameData();
	}

	// Main menu (scene 1): Enter gives the chosen entry's commands, Back the scene's base (9),
	// keys 64/32 step the entry within the scene; a new scene starts at its first entry.
	@Test
	public void entriesAnchorsAndEntryKeys()
	{
		SceneTable.select(1);
		SceneTable.frameIndex = 0;
		assertEquals(3, SceneTable.frameCount());
		assertEquals("Play", SceneTable.textAt(0));
		assertEquals("", SceneTable.textAt(3));
		assertArrayEquals(new int[] {0x000300, 0x001600}, press(1));
		assertArrayEquals(new int[] {0x010900}, press(4096));
		press(64);
		press(64);
		press(64);
		assertEquals(2, SceneTable.frameIndex);
		assertArrayEquals(new int[] {0x010600}, press(1));
		press(32);
		press(32);
		press(32);
		assertEquals(0, SceneTable.frameIndex);
		SceneTable.frameIndex = 1;
		SceneTable.select(1);
		assertEquals(1, SceneTable.frameIndex);
		SceneTable.select(0);
		assertEquals(0, SceneTable.frameIndex);
	}

	// Level browser (scene 3): right and left give its category-2 word stepping +1 and 255 (-1); a
	// scene without such a word gives nothing.
	@Test
	public void levelKeysOnlyWhereTheEntryHasALevelWord()
	{
		SceneTable.select(3);
		assertArrayEquals(new int[] {0x020101}, press(16));
		assertArrayEquals(new int[] {0x0201FF}, press(8));
		SceneTable.select(1);
		assertNull(press(16));
	}

	// Each language key reads its own table, blocks are reread after a change, and an unknown
	// language keeps the last one.
	@Test
	public void stringsFollowTheLanguage()
	{
		String[] play = {"Play", "Jouer", "Spielen", "Jugar", "Gioca"};
		String[] level = {"Level", "Niveau", "Level", "Nivel", "Livello"};
		for (int i = 0; i < 5; i++)
		{
			LocaleSelector.setLanguage(i);
			assertEquals(play[i], StringTable.lookup(0x20000));
			assertEquals(level[i], StringTable.lookup(0x10001));
		}
		LocaleSelector.setLanguage(7);
		assertEquals("Gioca", StringTable.lookup(0x20000));
	}
}
