/*
 * Wraps AudioManager with shared sound flags, a timed volume ramp and a per-frame update that
 * manages background music. update stops sound group 1 once Pieces.liveCount reaches zero, and it
 * holds a pending music request until channel 4 falls silent.
 */
package dk.torlatro.app;

import dk.torlatro.camera.Pieces;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.timing.GameClock;

// Music and sound state built on AudioManager.

public final class MusicManager
{
    public static boolean soundOn;
    public static boolean musicRequested;
    public static boolean musicPlaying;
    public static boolean paused;
    public static int[] channelVolumes;
    public static boolean muted;
    // Sound events of a level (WorldUpdater, Moves): the hazard sound waits in emitPending while
    // busy (set by the goal or hazard sound, cleared by resetLevel); the others are only recorded.
    public static boolean played, dispatched, completed, levelDone, busy, emitPending;

    /**
     * Volume used when update restarts sound 1.
     */
    private static int fadeVolume = 150;
    public static int maxVolume = 256;
    public static int channelCount = 10;
    public static int fadeSteps = 100;
    /**
     * -1 means no fade is running; one start time is shared by every channel, so only one fade can
     * run at a time.
     */
    private static long fadeStartTime = -1L;

    public static int playSound(int channel, int volume)
    {
        return AudioManager.playSound(channel, volume);
    }

    public static void loadChannels()
    {
        int channel = 0;
        while (channel < channelCount)
        {
            AudioManager.load(channel);
            channel++;
        }
    }

    public static boolean fadeStep(int channel, int minVol, int maxVol)
    {
        if (fadeStartTime == -1L)
        {
            fadeStartTime = GameClock.elapsed();
        }
        // Linear ramp over 1000 units of GameClock.elapsed(); with minVol 0 and maxVol 256, 500
        // units in gives 128.
        int volume = (int) (GameClock.elapsed() - fadeStartTime) * (maxVol - minVol) / 1000 + minVol;
        boolean done = false;
        if (volume >= maxVol)
        {
            volume = maxVol;
            done = true;
            // Clearing the start time makes the next fadeStep call begin a new ramp.
            fadeStartTime = -1L;
        }
        AudioManager.setVolume(channel, volume);
        return done;
    }

    public static boolean isPlaying()
    {
        return AudioManager.isPlaying(6);
    }

    public static void update()
    {
        if (Pieces.liveCount == 0 && musicPlaying)
        {
            AudioManager.stopGroup(1);
            musicPlaying = false;
        }
        if (musicRequested)
        {
            boolean stopped = false;
            if (!AudioManager.isPlaying(4))
            {
                stopped = true;
                musicRequested = false;
            }
            // Once channel 4 has stopped, sound 1 restarts at fadeVolume, but only while
            // musicPlaying is still set.
            if (stopped)
            {
                if (musicPlaying)
                {
                    AudioManager.playSound(1, fadeVolume);
                }
            }
        }
    }
}
