/*
 * Wraps PMAudioAPI with an on/off switch and streams the native mix to an AudioTrack as 22050 Hz,
 * 16-bit stereo. init sizes one sample buffer from the platform minimum, initializes the native
 * side with that size and starts an AudioThread that calls writeBuffer in a loop. shutdown stops
 * that thread before it releases the track and destroys the native side.
 */
package dk.torlatro.rflib.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.rflib.platform.PMOS;

public final class AudioManager {
   private static boolean enabled = true; // flag to check if audio is disabled or enabled
   public static AudioThread thread; // thread feeding the audio track
   private static AudioTrack track; // used on android
   private static short[] buffer; // mixed samples passed to the track
   private static boolean started = false;

   public static int playSound(int audio_id, int volume) 
   {
	   // Returns -1 without calling the native side while audio is disabled.
	   return enabled ? PMAudioAPI.Play(audio_id, volume) : -1;
   }

   public static void setEnabled(boolean status) 
   {
	   // Only a change from enabled to disabled stops the current sounds; re-enabling does not
	   // restart them.
	   if ((enabled) && (!status))
	   {
		   PMAudioAPI.StopAll();
	   }
	   enabled = status;
   }

   public static boolean init() 
   {
	   // API levels below 5 need the older stereo constant.
	   int channelConfiguration = PMOS.API_LEVEL < 5 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_OUT_STEREO;
	   int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	   // get minimum buffer
	   int buffer_size = AudioTrack.getMinBufferSize(22050, channelConfiguration, audioEncoding);
	   // allocate buffers
	   buffer = new short[buffer_size>>1];

	   // create audio track
	   track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 
			   				  22050, 
			   				  channelConfiguration,
			   				  audioEncoding, 
			   				  buffer_size, AudioTrack.MODE_STREAM);
	   PMAudioAPI.Initialize("audio.pac", buffer_size);

	   thread = new AudioThread();
	   thread.start();
	   return true;
   }

   public static boolean load(int audio_id) 
   {
	   return PMAudioAPI.Load(audio_id);
   }

   public static void shutdown() 
   {
	   // requestStop waits until the thread has left its write loop, so the track is never
	   // released during a write.
	   thread.requestStop();
	   track.release();
	   PMAudioAPI.Destroy();
   }

   public static void unload(int audio_id) 
   {
	   PMAudioAPI.Unload(audio_id);
   }

   public static boolean setVolume(int audio_id, int volume) 
   {
	   return PMAudioAPI.SetVolume(audio_id, volume);
   }

   public static int play(int audio_id) 
   {
	   return enabled ? playSound(audio_id, 256) : -1;
   }

   public static boolean isEnabled() 
   {
	   return enabled;
   }

   public static boolean refresh() 
   {
	   // Calls End, Update and Begin in that order and returns Begin's result.
	   PMAudioAPI.End();
	   PMAudioAPI.Update();
	   return PMAudioAPI.Begin();
   }

   public static boolean stop(int audio_id) 
   {
	   return PMAudioAPI.Stop(audio_id);
   }

   public static void writeBuffer()
   {
	   PMAudioAPI.UpdateAsync(buffer);
	   // In stream mode track.write blocks until the samples are accepted, which paces the
	   // AudioThread loop.
	   track.write(buffer, 0, buffer.length);
	   // Playback starts once, after the first buffer is queued, and only if the track
	   // initialized.
	   if ((!started) && (track.getState() == AudioTrack.STATE_INITIALIZED)) 
	   {
		   track.play();
		   started = true;
	   }
   }

   public static boolean stopGroup(int audio_id) 
   {
	   return PMAudioAPI.StopAllOf(audio_id);
   }

   public static void stopAll()
   {
   	PMAudioAPI.StopAll();
   }
   public static boolean isPlaying(int atomid)
   {
   	return PMAudioAPI.IsPlayingAnyOf(atomid);
   }
}
