/*
 * Drives both microphone loopback screens under Robolectric's audio shadows and checks what they
 * do to the audio system while running and after stopping. setUp makes every recording read return
 * a byte ramp and captures the first playback write. A test can then wait on the latch until audio
 * flows and compare what reached the track with what the recorder produced. The helpers start a
 * screen, wait for that first write, and later check that writes cease. A replacement AudioRecord
 * shadow covers a slow start and a failed setup.
 */
package com.welranex.mobilemechanic.mic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Parcel;
import android.widget.Button;

import com.welranex.mobilemechanic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {

    private AudioManager mAudioManager;
    /**
     * Released by the first track write only; start waits on it, so every test that starts a
     * loopback depends on the listener in setUp.
     */
    private final CountDownLatch mFlowing = new CountDownLatch(1);
    /**
     * Counts every write, not just the first, so assertWritesStop can tell whether playback is
     * still going.
     */
    private final AtomicInteger mWrites = new AtomicInteger();
    private byte[] mFirstWrite;
    private AudioFormat mFormat;

    @Before
    public void setUp() {
        mAudioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // The recorder yields bytes 0, 1, 2, ... in each read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Byte i of each read holds i cut to a byte, so the first written buffer can be
                // checked position by position whatever its length.
                for (int i = 0; i < size; i++) buffer[offset + i] = (byte) i;
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // getAndIncrement lets only write zero keep its copy and format; the clone holds
                // the bytes fixed whatever later happens to the array.
                if (mWrites.getAndIncrement() == 0) {
                    mFirstWrite = data.clone();
                    mFormat = format;
                    mFlowing.countDown();
                }
            }
        });
    }

    @Test
    public void primaryLoopsBackOnTheVoiceCallStreamAndRestoresOnCancel() throws Exception {
        loopsBackAndRestores(PrimaryMicrophone.class, R.id.startPrimaryMicTest,
                AudioManager.STREAM_VOICE_CALL, AudioManager.MODE_IN_COMMUNICATION, "primary");
    }

    @Test
    public void secondaryLoopsBackOnTheMusicStreamAndRestoresOnCancel() throws Exception {
        loopsBackAndRestores(SecondaryMicrophone.class, R.id.startSecondaryMicTest,
                AudioManager.STREAM_MUSIC, AudioManager.MODE_RINGTONE, "secondary");
    }

    @Test
    public void focusLossDucksAndGainPutsTheSavedVolumeBack() throws Exception {
        Button btn = start(Robolectric.setupActivity(PrimaryMicrophone.class),
                R.id.startPrimaryMicTest);
        int stream = AudioManager.STREAM_VOICE_CALL;
        // The duck and default levels are 0.2 and 0.5 of the stream maximum, rounded; with a max
        // of 5, duck gives 1 and the default gives 3.
        int max = mAudioManager.getStreamMaxVolume(stream);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(mAudioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(Math.round(max * 0.2f), mAudioManager.getStreamVolume(stream));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Math.round(max * 0.5f), mAudioManager.getStreamVolume(stream));

        // A transient loss only saves the volume, which the gain then puts back.
        mAudioManager.setStreamVolume(stream, 1, 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The volume is raised to max after the transient loss, so reading 1 back proves the gain
        // restored the saved value.
        mAudioManager.setStreamVolume(stream, max, 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, mAudioManager.getStreamVolume(stream));
        btn.performClick();
    }

    @Test
    public void leavingTheScreenStopsTheLoopback() throws Exception {
        ActivityController<PrimaryMicrophone> controller =
                Robolectric.buildActivity(PrimaryMicrophone.class).setup();
        start(controller.get(), R.id.startPrimaryMicTest);

        // Cancel is never pressed here, so only the pause, stop and destroy steps can end the
        // writes.
        controller.pause().stop().destroy();
        assertWritesStop();
    }

    /** A recorder that takes 300 ms to start, or that fails to set up as a denied or busy mic. */
    @Implements(AudioRecord.class)
    public static class TroubledRecord {
        /**
         * native_setup returns this value, so each test using the shadow sets it first to choose a
         * working or failing recorder.
         */
        static int sSetupResult;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 640;
        }

        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate,
                int channelMask, int channelIndexMask, int audioFormat, int bufferSize,
                int[] session, Parcel attributionSource, long nativeRecord, int historyMs,
                int halFlags) {
            return sSetupResult;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) throws InterruptedException {
            // The 300 ms sleep keeps the worker inside startRecording long enough for the Cancel
            // click to arrive first.
            Thread.sleep(300);
            return AudioRecord.SUCCESS;
        }
    }

    @Test
    @Config(shadows = TroubledRecord.class)
    public void cancelBeforeTheRecorderStartsEndsTheLoopback() throws Exception {
        TroubledRecord.sSetupResult = AudioRecord.SUCCESS;
        final Button btn = Robolectric.setupActivity(SecondaryMicrophone.class)
                .findViewById(R.id.startSecondaryMicTest);
        // This click starts the loopback; the second click below comes while the worker is still
        // in its 300 ms start.
        btn.performClick();
        // Interrupts a Cancel that is still waiting for the worker after 3 s.
        final AtomicInteger hung = new AtomicInteger();
        final Thread ui = Thread.currentThread();
        Thread watchdog = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                    hung.set(1);
                    ui.interrupt();
                } catch (InterruptedException e) {
                }
            }
        });
        watchdog.start();
        // If Cancel returns in time, the watchdog is interrupted out of its sleep and hung stays
        // 0; only a Cancel blocked past 3 s sets it.
        btn.performClick();
        watchdog.interrupt();
        assertEquals(0, hung.get());
        assertEquals("Start test", btn.getText());
    }

    @Test
    @Config(shadows = TroubledRecord.class)
    public void aRecorderThatFailsToSetUpNeitherCrashesNorBlocksCancel() throws Exception {
        // With setup failing, the recorder is left uninitialised; the default handler catches
        // anything thrown on a background thread so the test can assert nothing was.
        TroubledRecord.sSetupResult = AudioRecord.ERROR;
        final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crash.set(e);
            }
        });
        try {
            Button btn = Robolectric.setupActivity(PrimaryMicrophone.class)
                    .findViewById(R.id.startPrimaryMicTest);
            btn.performClick();
            btn.performClick();
            assertEquals("Start test", btn.getText());
            assertEquals(null, crash.get());
        } finally {
            // Restored in finally, so a failed assertion does not leave the capturing handler in
            // place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    private Button start(Activity activity, int buttonId) throws Exception {
        Button btn = activity.findViewById(buttonId);
        btn.performClick();
        // Ten seconds bounds the wait for the first track write, so a screen that never plays
        // fails instead of hanging.
        assertTrue(mFlowing.await(10, TimeUnit.SECONDS));
        return btn;
    }

    private void loopsBackAndRestores(Class<? extends Activity> type, int buttonId, int stream,
            int mode, String mic) throws Exception {
        // Volume 2 and a muted mic are the state the screen must put back after Cancel, as checked
        // below.
        mAudioManager.setStreamVolume(stream, 2, 0);
        mAudioManager.setMicrophoneMute(true);

        Button btn = start(Robolectric.setupActivity(type), buttonId);
        assertEquals("Cancel", btn.getText());
        assertEquals(mode, mAudioManager.getMode());
        assertEquals(Math.round(mAudioManager.getStreamMaxVolume(stream) * 0.5f),
                mAudioManager.getStreamVolume(stream));
        assertFalse(mAudioManager.isMicrophoneMute());
        assertEquals(mic, shadowOf(mAudioManager).getParameter("hip_test"));
        assertEquals(8000, mFormat.getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, mFormat.getEncoding());
        assertTrue(mFirstWrite.length > 0);
        // Each written byte must equal its position, so the track got the recorder's bytes
        // unchanged.
        for (int i = 0; i < mFirstWrite.length; i++) assertEquals((byte) i, mFirstWrite[i]);

        btn.performClick();
        assertEquals("Start test", btn.getText());
        assertWritesStop();
        assertEquals(2, mAudioManager.getStreamVolume(stream));
        assertTrue(mAudioManager.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
        assertEquals("none", shadowOf(mAudioManager).getParameter("hip_test"));
        // The listener abandoned on Cancel must be the same one that was registered when focus was
        // requested.
        assertEquals(shadowOf(mAudioManager).getLastAudioFocusRequest().listener,
                shadowOf(mAudioManager).getLastAbandonedAudioFocusListener());
    }

    private void assertWritesStop() throws InterruptedException {
        int writes = mWrites.get();
        // Any write landing in the 100 ms after the count is taken shows playback is still
        // running.
        Thread.sleep(100);
        assertEquals(writes, mWrites.get());
    }
}
