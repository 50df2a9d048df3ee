/*
 * Plays the microphone back live through the voice-call stream as a loopback test of the primary
 * microphone. One button toggles the test, and its label text decides whether a click starts or
 * stops it. Starting saves the stream volume, mute state and audio mode, then switches them, sends
 * the primary-mic parameter string and requests audio focus. A worker thread then copies 8 kHz
 * mono 16-bit PCM from an AudioRecord to an AudioTrack until a volatile flag is cleared. Stopping,
 * from Cancel or onDestroy, clears the flag, waits for the worker, releases both audio objects and
 * puts the saved state back.
 */
package com.welranex.mobilemechanic.mic;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.welranex.mobilemechanic.R;

public class PrimaryMicrophone extends AppCompatActivity {

    /**
     * Holds three strings for AudioManager.setParameters: one sent on stop to put the default
     * back, one for primary-only and one for secondary-only.
     */
    public static class AudioParameters {
        public final String mDefaultMic;
        public final String mPrimaryMicOnly;
        public final String mSecondaryMicOnly;

        public AudioParameters(String defaultMic, String primaryMicOnly, String secondaryMicOnly) {
            mDefaultMic = defaultMic;
            mPrimaryMicOnly = primaryMicOnly;
            mSecondaryMicOnly = secondaryMicOnly;
        }
    };

    private static final int AUDIO_SAMPLE_RATE = 8000;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIOTRACK_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIORECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;

    private static final float LOW_VOLUME_RATIO = 0.2f;

    /**
     * Two string sets, and btnClickEvent picks one by exact API level.
     */
    private static final AudioParameters AUDIO_PARAMETERS_L = new AudioParameters(
            "hip_test=none;", "hip_test=primary;", "hip_test=secondary;");
    private static final AudioParameters AUDIO_PARAMETERS_M = new AudioParameters(
            "fp_test=;", "fp_test=primary_mic;", "fp_test=secondary_mic;");

    private Handler mHandler;
    private AudioRecord mLocalAudioRecord;
    private AudioTrack mLocalAudioTrack;

    private float mMaxVolumeRatio;
    private int mStreamType;
    private int mAudioMode;

    /**
     * The volume used while the test runs. The focus listener overwrites it with the current
     * volume on a transient loss and puts it back on gain.
     */
    private int mLocalStreamVolume;
    private int mOldStreamVolume;
    private boolean mOldIsMicrophoneMute;
    private int mOldAudioMode;
    private int mLowVolume;

    private String mCurrentMicOnly;

    /**
     * Written on the UI thread and read by the worker's loop. volatile makes the clear visible to
     * the worker so the loop ends.
     */
    private volatile boolean mIsLoopingBack = false;

    private AudioParameters mAudioParameters;

    private AudioManager mAudioManager;

    Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primary_microphone);

        btn = findViewById(R.id.startPrimaryMicTest);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The toggle rests on the exact label text. The labels set here and the check in
                // onDestroy must stay the same string.
                if (btn.getText().equals("Cancel")) {
                    stopLoopback();
                    btn.setText("Start test");
                    btn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    btn.setText("Cancel");
                    btn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    btnClickEvent();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen while the loopback runs stops it as Cancel does.
        if (btn.getText().equals("Cancel")) {
            stopLoopback();
        }
        super.onDestroy();
    }

    public void btnClickEvent() {

        // Build.VERSION_CODES.M is API 23. Only that exact level gets the fp_test set, and every
        // other level, older or newer, gets hip_test.
        if ( Build.VERSION.SDK_INT != Build.VERSION_CODES.M ) {
            mAudioParameters = AUDIO_PARAMETERS_L;
        } else {
            mAudioParameters = AUDIO_PARAMETERS_M;
        }

        //Default values
        mMaxVolumeRatio = 0.5f;
        mStreamType = AudioManager.STREAM_VOICE_CALL;
        mAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        mCurrentMicOnly = mAudioParameters.mPrimaryMicOnly;

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Created on the UI thread, so anything the worker posts runs there.
        mHandler = new Handler();

        int maxVolume = mAudioManager.getStreamMaxVolume(mStreamType);

        // With a stream max of 15, low = round(3.0) = 3 and local = round(7.5) = 8. The max and
        // min calls keep both values within 0 to max.
        mLowVolume = Math.max(0, Math.round(maxVolume * LOW_VOLUME_RATIO));
        mLocalStreamVolume = Math.min(Math.round(maxVolume * mMaxVolumeRatio), maxVolume);
        // Volume, mute state and mode are read before any of the changes below.
        mOldStreamVolume = mAudioManager.getStreamVolume(mStreamType);
        mOldIsMicrophoneMute = mAudioManager.isMicrophoneMute();
        mOldAudioMode = mAudioManager.getMode();

        mAudioManager.setMode(mAudioMode);
        mAudioManager.setMicrophoneMute(false);
        mAudioManager.setStreamVolume(mStreamType, mLocalStreamVolume, 0);
        // The hardware volume keys adjust the voice-call stream while this screen is in front.
        setVolumeControlStream(mStreamType);
        mAudioManager.setParameters(mCurrentMicOnly);
        // A transient gain asks for focus for a short time. The listener below reacts to the
        // losses and gains that follow.
        mAudioManager.requestAudioFocus(mAFChangeListener, mStreamType,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        startLoopback();
    }

    private final AudioManager.OnAudioFocusChangeListener mAFChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    // Ducking saves the current volume and drops to mLowVolume. A plain transient
                    // loss only saves the volume, and gain restores the saved value. Other
                    // changes, such as a permanent loss, are ignored, and the loopback keeps
                    // running.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            mLocalStreamVolume = mAudioManager.getStreamVolume(mStreamType);
                            mAudioManager.setStreamVolume(mStreamType, mLowVolume, 0);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            mLocalStreamVolume = mAudioManager.getStreamVolume(mStreamType);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            mAudioManager.setStreamVolume(mStreamType, mLocalStreamVolume, 0);
                            break;
                    }
                }
            };

    private void startLoopback() {

        // Set before the worker starts, so a stop that comes first is not undone. Clearing it ends
        // the loop after the current read and write return.
        mIsLoopingBack = true;
        mRecordingThread = new Thread(new Runnable() {
            public void run() {
                int minRecBufSize = AudioRecord.getMinBufferSize(
                        AUDIO_SAMPLE_RATE, AUDIORECORD_CHANNELS, AUDIO_ENCODING);
                int minPlayBufSize = AudioTrack.getMinBufferSize(
                        AUDIO_SAMPLE_RATE, AUDIOTRACK_CHANNELS, AUDIO_ENCODING);
                // Sized to the recorder's minimum. Each pass reads and writes that many bytes, so
                // with 16-bit mono one pass moves half that many samples.
                final byte[] buffer = new byte[minRecBufSize];

                mLocalAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        AUDIO_SAMPLE_RATE, AUDIORECORD_CHANNELS, AUDIO_ENCODING,
                        minRecBufSize);
                // The track plays on the same stream whose volume was set, and it uses its own
                // minimum buffer size.
                mLocalAudioTrack = new AudioTrack(mStreamType,
                        AUDIO_SAMPLE_RATE, AUDIOTRACK_CHANNELS, AUDIO_ENCODING,
                        minPlayBufSize, AudioTrack.MODE_STREAM);
                mLocalAudioTrack.setPlaybackRate(AUDIO_SAMPLE_RATE);

                try {
                    mLocalAudioRecord.startRecording();
                    mLocalAudioTrack.play();

                    // Blocking reads pace the loop at the microphone's rate.
                    while (mIsLoopingBack) {
                        mLocalAudioRecord.read(buffer, 0, minRecBufSize);
                        mLocalAudioTrack.write(buffer, 0, minRecBufSize);
                    }
                } catch (Throwable t) {

                } finally {
                    mHandler.post(new Runnable() {
                        public void run() {
                        }
                    });
                }
            }
        });

        mRecordingThread.start();
    }

    private Thread mRecordingThread;

    private void stopLoopback() {
        mIsLoopingBack = false;

        try {
            Thread.sleep(100);
            // Joining makes sure the worker has left read and write before the recorder and track
            // are stopped and released below.
            mRecordingThread.join();
        } catch (InterruptedException e) {

        }

        if (mLocalAudioRecord!=null){
            // A recorder that failed to set up, as with a denied or busy mic, can't be stopped.
            if (mLocalAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mLocalAudioRecord.stop();
            }
            mLocalAudioRecord.release();
            mLocalAudioRecord=null;
        }

        if (mLocalAudioTrack!=null){
            mLocalAudioTrack.stop();
            mLocalAudioTrack.release();
            mLocalAudioTrack=null;
        }

        // Puts back what btnClickEvent saved and changed.
        mAudioManager.setStreamVolume(mStreamType, mOldStreamVolume, 0);
        mAudioManager.setMicrophoneMute(mOldIsMicrophoneMute);
        mAudioManager.setMode(mOldAudioMode);
        // The default string comes from the same set that was chosen at start.
        mAudioManager.setParameters(mAudioParameters.mDefaultMic);
        // Passes the same listener object that requested focus, which abandoning needs.
        mAudioManager.abandonAudioFocus(mAFChangeListener);
    }
}
