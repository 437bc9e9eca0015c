package dk.torlatro.android;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native audio engine "AudioLib" behind PMAudioAPI (a Robolectric shadow of its
 * used natives). It keeps which sounds are loaded and which play: Play gives a handle, Stop,
 * StopAll and StopAllOf end them, IsPlayingAnyOf answers from that. Without the sound pack's clip
 * lengths a sound plays until it is stopped. UpdateAsync mixes silence, taking the buffer's play
 * time at 22050 Hz stereo as the device's blocking track write would.
 */
@Implements(PMAudioAPI.class)
public class ShadowPMAudioAPI
{
    public static String pack;
    public static final Set<Integer> loaded = new HashSet<Integer>();
    /** Playing sounds: handle to sound id. */
    public static final Map<Integer, Integer> playing = new HashMap<Integer, Integer>();
    /** Volume per handle (Play) or per id given to SetVolume. */
    public static final Map<Integer, Integer> volumes = new HashMap<Integer, Integer>();
    private static int lastHandle;

    @Implementation
    protected static synchronized boolean Initialize(String name, int destSize)
    {
        pack = name;
        return true;
    }

    @Implementation
    protected static synchronized boolean Load(int id)
    {
        loaded.add(id);
        return true;
    }

    @Implementation
    protected static synchronized boolean Unload(int id)
    {
        StopAllOf(id);
        return loaded.remove(id);
    }

    @Implementation
    protected static synchronized int Play(int id, int volume)
    {
        if (!loaded.contains(id)) {
            return -1;
        }
        playing.put(++lastHandle, id);
        volumes.put(lastHandle, volume);
        return lastHandle;
    }

    @Implementation
    protected static synchronized void StopAll()
    {
        playing.clear();
    }

    @Implementation
    protected static synchronized boolean Stop(int handle)
    {
        return playing.remove(handle) != null;
    }

    @Implementation
    protected static synchronized boolean StopAllOf(int id)
    {
        return playing.values().removeIf(sound -> sound == id);
    }

    @Implementation
    protected static synchronized boolean IsPlayingAnyOf(int id)
    {
        return playing.containsValue(id);
    }

    @Implementation
    protected static synchronized boolean SetVolume(int id, int volume)
    {
        volumes.put(id, volume);
        return playing.containsKey(id) || loaded.contains(id);
    }

    @Implementation
    protected static boolean Begin()
    {
        return true;
    }

    @Implementation
    protected static void End()
    {
    }

    @Implementation
    protected static void Update()
    {
    }

    @Implementation
    protected static void UpdateAsync(short[] buffer)
    {
        Arrays.fill(buffer, (short) 0);
        try {
            Thread.sleep(buffer.length / 2 * 1000L / 22050);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static synchronized void Destroy()
    {
        playing.clear();
        loaded.clear();
    }
}
