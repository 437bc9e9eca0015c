/*
 * Bridges Java to the native AudioLib mixer. Static native methods load, play and stop sounds by
 * integer id and mix output into a caller's sample buffer. AudioManager drives these calls.
 * readFile gives Java-side access to asset bytes through the running PMActivity, and the library
 * is loaded in the static initializer before any native method can run.
 */
package dk.torlatro.android;

import dk.torlatro.puzzleislandsfree.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PMAudioAPI 
{
	static
	{
        // Must run before any native method is called, or the first call fails to link.
        System.loadLibrary("AudioLib");
	}

	/**
	 * Reads the whole asset in 64 KiB chunks into a growing byte stream. Returns null if
	 * PMActivity.instance is unset or if opening or reading throws.
	 */
	static public byte[] readFile(final String name)
	{
		byte[] bytes = null;
		try
		{
			byte data[] = new byte[65536];
			ByteArrayOutputStream byte_stream = new ByteArrayOutputStream(65536);
			InputStream io_stream = PMActivity.instance.openAsset(name);
			while (true)
			{
				int bytes_read = io_stream.read(data, 0, data.length);
				if (bytes_read<=0) break;
				byte_stream.write(data, 0, bytes_read);
			}
			io_stream.close();
			bytes = byte_stream.toByteArray();
		}
		catch (Exception e)
		{
		}
		return bytes;
	}
	
	public native static boolean Initialize(String name, int dest_size);
	public native static boolean Load(int audio_id);
	public native static short GetLoadCount(int audio_id);
	public native static boolean SetLoadCount(int audio_id, short load_count);
	public native static boolean Unload(int audio_id);

	public native static int Play(int audio_id);
	public native static int Play(int audio_id, int volume);
	public native static void StopAll();
	public native static boolean Stop(int audio_id);
	public native static boolean StopAllOf(int audio_id);
	public native static boolean IsPlayingAnyOf(int audio_id);
	public native static int GetState(int audio_id);
	public native static boolean Begin();
	public native static void UpdateAsync(short[] buffer);
	public native static void End();
	public native static boolean SetVolume(int audio_id, int volume);
	public native static int GetMasterVolume();
	public native static void SetMasterVolume(int volume);
	public native static int GetPlayableCount();
	public native static void Update();
	public native static void Suspend();
	public native static void Wakeup();
	public native static void Destroy();
}
