/*
 * Plays a program as a chain of pure tones. For the current frequency it computes a sine wave
 * lasting duration seconds at 8000 samples per second, plays it from a MODE_STATIC AudioTrack, and
 * counts seconds from the track's periodic notifications. When a frequency's seconds are used up,
 * it calls ProgramModel.next. While that returns true, it calls setProgram again, which rebuilds
 * the buffers, regenerates the tone and replaces the track; otherwise playback ends and the
 * program's cursor is reset.
 */
package com.zenmenex.mfp.singletones;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.zenmenex.mfp.model.ProgramModel;
import com.zenmenex.mfp.utility.Logger;

public class PlaySingleton {

    private static PlaySingleton ourInstance = new PlaySingleton();

    public static PlaySingleton getInstance() {
        return ourInstance;
    }

    private PlaySingleton() {
    }

    private ProgramModel program;
    public PlayListener playListener;
    public boolean isPlaing = false;
    /**
     * Handler() binds to the looper of the thread that first loads this class, which must
     * therefore have one; playSound runs on that looper.
     */
    private Handler handler = new Handler();

    private final int sampleRate = 8000; // samples/sec
    private byte generatedSnd[];
    private double sample[];
    private int numSamples = 0;

    private AudioTrack audioTrack;

    public void setProgram(ProgramModel _program) {
        program = _program;
        // Sizes the buffers from duration on every step: 60 seconds gives 480000 samples and
        // 960000 bytes at two bytes each.
        numSamples = program.getDuration() * sampleRate;
        sample = new double[numSamples];
        generatedSnd = new byte[2 * numSamples];
        play();
    }

    void play() {
        isPlaing = true;
        Logger.log("PlaySingleton", "play");
        // Computes the tone off the handler thread, then starts playback back on it.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Logger.log("PlaySingleton", "remaining: " + program.getRemaining());
                Logger.log("PlaySingleton", "current freq: " + program.getCurrentFreq());

                genTone(program.getCurrentFreq());
                handler.post(new Runnable() {
                    public void run() {
                        playSound();
                    }
                });
            }
        });

        thread.start();
    }

    public void pause() {
        if (audioTrack!=null) {
            audioTrack.stop();
        }
        // Stops the track without releasing it; playSound releases it when it makes the next one.
        isPlaing  = false;
    }

    public void setPlayListener(PlayListener _playListener) {
        playListener = _playListener;
    }

    private void genTone(float freqOfTone) {
        for (int i = 0; i < numSamples; ++i) {
            // sampleRate / freqOfTone is the number of samples per cycle, e.g. about 18.2 at 440
            // Hz.
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        for (double dVal : sample) {
            // scale to maximum amplitude
            short val = (short) ((dVal * Short.MAX_VALUE));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // For example, 0x1234 is stored as 0x34 then 0x12.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    private void playSound() {
        Logger.log("PlaySingleton", "playSound");
        // Each step gets a new track: the previous one's native resources are freed first.
        if (audioTrack != null) audioTrack.release();
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
                AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
        audioTrack.setNotificationMarkerPosition(generatedSnd.length);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack audioTrack) {
            }

            @Override
            public void onPeriodicNotification(AudioTrack audioTrack) {
                // Each notification is one second: played counts within the frequency, and
                // playedTotal counts across the program and drives getFinish.
                program.setPlayed(program.getPlayed()+1);
                program.incPlayedTotal();

                if (playListener != null) {
                    playListener.onTimeChange();
                }
                Logger.log("PlaySingleton", "played: " + program.getPlayed());
                // At the end of a frequency the counter resets before next is called, so the
                // following step starts from zero.
                if (program.getPlayed() == program.getDuration()) {
                    Logger.log("PlaySingleton", "onMarkerReached");
                    program.setPlayed(0);
                    if (program.next()) {
                        setProgram(program);
                    } else {
                        isPlaing = false;
                        // Leaves data and duration in place, with the cursor back at the first
                        // frequency.
                        program.stopModel();
                        Logger.log("PlaySingleton", "The End!");
                    }
                }
            }
        });
        // one notification per second of audio
        audioTrack.setPositionNotificationPeriod(sampleRate);
        audioTrack.play();
    }

    public interface PlayListener {
        void onTimeChange();
    }
}
