/*
 * Reads the game's data through BfcFile after building the activity and loading the header. One
 * test reads an entry by name and again through selectFile from its cached copy; the other streams
 * a plain asset with the same read calls. Both compare the results with values taken from the
 * shorts just read or from the raw bytes read big-endian through ByteBuffer.
 */
package dk.torlatro.rflib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.torlatro.puzzleislandsfree.PMActivity;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reads of the game's own data: head.bfc + 0.bfc, and the levels, which are plain assets. */
@RunWith(RobolectricTestRunner.class)
public class BfcFileTest
{
	@Before
	public void loadHeader()
	{
		PMActivity.instance = Robolectric.buildActivity(PMActivity.class).get();
		BfcFile.loadHeader();
	}

	@Test
	public void anEntryIsFoundByNameAndReadBigEndianAgainFromItsCachedCopy()
	{
		short[] sin = BfcFile.readShortsByName("sm_sin.bin");
		assertEquals(1000, sin[90]);
		assertEquals(139, sin[8]);
		// a plain asset opened in between does not disturb the cached entry
		assertTrue(BfcFile.openFile("lvl_nr_1.sld"));
		assertTrue(BfcFile.selectFile((short) -31194));
		assertEquals(sin[1], BfcFile.readInt());
		// After the int the position is at sin[2]; skipping 12 bytes, or 6 shorts, reaches sin[8].
		BfcFile.skipBytes(2 * 6);
		// sin[8] = 0x008B and sin[9] = 0x009C: low bytes with the top bit set
		assertEquals((byte) (sin[8] >> 8), BfcFile.readByte());
		assertEquals(sin[8] & 0xFF, BfcFile.readUnsignedByte());
		assertEquals(sin[9], BfcFile.readUnsignedShort());
		// After sin[9] the position is at sin[10]; 260 more shorts reach sin[270], which reads
		// back as -1000.
		BfcFile.skipBytes(2 * 260);
		assertEquals(-1000, BfcFile.readShort());
	}

	@Test
	public void aNameNotInTheHeaderIsStreamedFromAPlainAssetOrFails() throws Exception
	{
		ByteBuffer raw;
		try (InputStream in = PMActivity.instance.openAsset("lvl_nr_1.sld"))
		{
			raw = ByteBuffer.wrap(in.readAllBytes());
		}
		assertTrue(BfcFile.openFile("lvl_nr_1.sld"));
		assertEquals(raw.get(0), BfcFile.readByte());
		assertEquals(raw.get(1) & 0xFF, BfcFile.readUnsignedByte());
		assertEquals(raw.getShort(2), BfcFile.readShort());
		assertEquals(raw.getShort(4) & 0xFFFF, BfcFile.readUnsignedShort());
		// The reads so far took bytes 0 to 5, so skipping 2 puts readInt at offset 8.
		BfcFile.skipBytes(2);
		assertEquals(raw.getInt(8), BfcFile.readInt());
		// An unknown name gives null from the by-name read and false from openFile.
		assertNull(BfcFile.readShortsByName("missing.bin"));
		assertFalse(BfcFile.openFile("missing.bin"));
	}
}
