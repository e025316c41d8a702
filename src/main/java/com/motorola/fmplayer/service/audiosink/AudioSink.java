/*
 * Plays FM radio audio by copying 16-bit stereo PCM from an AudioRecord on the radio tuner source
 * to an AudioTrack, all on one worker thread. The outer class's public methods mostly post Message
 * objects into the thread's blocking queue, and the thread's run loop handles them one at a time
 * in FIFO order. That way, creating, pausing, resuming, routing, rebuilding and releasing the
 * record and track all happen on that thread. mute, unmute and duck are the exceptions: they set
 * the track volume directly from the caller's thread. Streaming keeps itself going because each
 * handled READ posts the next READ while the thread is resumed. initialize must run first, because
 * the other entry points return early while no thread exists.
 */
package com.motorola.fmplayer.service.audiosink;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.motorola.fmplayer.R;
import com.motorola.fmplayer.audiorouting.AudioDeviceType;
import com.motorola.fmplayer.audiorouting.AudioRouter;
import com.motorola.fmplayer.audiorouting.AvailableAudioDevicesProvider;
import com.motorola.fmplayer.utils.AudioDeviceUtils;
import com.motorola.fmplayer.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioSink implements AudioRouter {

    /**
     * Values carried in a PAUSE message's arg1. Only PREPARE_STATE_STOP makes handlePause call the
     * delegate's recordingAudioOffPrepare(). stopAudioSink passes NOT_STOP, while pauseAudioSink
     * and routing to no device pass STOP.
     */
    private static final int PREPARE_STATE_NOT_STOP = 0;
    private static final int PREPARE_STATE_STOP = 1;

    private static final String TAG = Logger.getTag();

    /**
     * Capture and playback use the same rate, channel mask and encoding, so bytes read from the
     * AudioRecord can be written to the AudioTrack unchanged.
     */
    static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int AUDIO_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Resolved once at class load by reading the MediaRecorder.AudioSource field reflectively; it
     * stays 0 if the field cannot be read.
     */
    private static final int RADIO_TUNER = getAudioSourceRadioTuner();
    /**
     * Arguments for AudioSystem.setForceUse in the reflective path: the media usage and the "no
     * forced device" config.
     */
    private static final int FOR_MEDIA = 1;
    private static final int FORCE_NONE = 0;

    private ErrorCallback mErrorCallback;
    private AudioSinkThread mAudioSinkThread;
    private Context mContext;
    private final Object threadLocker = new Object();
    /**
     * Set by handleRouteTo when no device of the requested type is available. While it is true,
     * unmute and duck leave the track silent.
     */
    private boolean mRoutedToNone;
    /**
     * Written by callers and read on the worker thread by recoverVolume and handleUnpause, so a
     * rebuilt or rerouted track goes back to zero volume while muted.
     */
    private boolean mIsMuted = false;
    private IServiceDelegate mServiceDelegate;
    /**
     * Set on every unpause and cleared after the first read that follows, so the delegate's
     * recordingAudioOnPrepare() runs once per resume.
     */
    private boolean mShouldPrepareAudioRecording = true;

    @NonNull
    private final AvailableAudioDevicesProvider mAvailableAudioDevicesProvider;

    public interface ErrorCallback {
        void onError();
    }

    /**
     * Only stores its arguments. No thread or audio resources exist until initialize is called.
     */
    public AudioSink(@NonNull Context context,
                     @NonNull AvailableAudioDevicesProvider availableAudioDevicesProvider) {

        mContext = context;
        mAvailableAudioDevicesProvider = availableAudioDevicesProvider;
    }

    /**
     * Initialize AudioSink internals
     *
     * @param type           Initial audio device type to be "routed to"
     * @param errorCallback  AudioSinkThread internal error callback
     * @param serviceDelegate Instance of the Service delegate
     */
    public void initialize(@NonNull final AudioDeviceType type, ErrorCallback errorCallback,
                           IServiceDelegate serviceDelegate) {
        // The callback must be stored before the thread is created, because the thread captures it
        // in its constructor. Creation queues UNPAUSE and routeTo then queues ROUTE_TO, so the
        // worker initializes its instances, resumes and then routes, in that order.
        mErrorCallback = errorCallback;
        mServiceDelegate = serviceDelegate;
        mIsMuted = false;
        createRecordSinkThread();
        routeTo(type);
    }

    /**
     * Reads the reference under threadLocker so callers see the value last published by
     * createRecordSinkThread or stopAudioSink. The thread returned can still be stopped right
     * after.
     */
    private AudioSinkThread getAudioSinkThread() {
        synchronized (threadLocker) {
            return mAudioSinkThread;
        }
    }

    /**
     * A thread is started only when none exists. The initial UNPAUSE is queued inside the lock, so
     * it is the first message the new thread sees. A call made while a thread exists leaves that
     * thread alone and reports through the error callback.
     */
    private void createRecordSinkThread() {
        Logger.d(TAG, "createRecordSinkThread");
        boolean audioThreadCreated = false;
        synchronized (threadLocker) {
            if (mAudioSinkThread == null) {
                mAudioSinkThread = new AudioSinkThread(mErrorCallback);
                mAudioSinkThread.start();
                unpauseAudioSink();
                audioThreadCreated = true;
            }
        }

        if (!audioThreadCreated && mErrorCallback != null) {
            Logger.e(TAG, "createRecordSinkThread failed thread already exists");
            mErrorCallback.onError();
        }
    }

    /**
     * Queues PAUSE before STOP, so playback and capture are stopped before run() leaves its loop
     * and releases them in its finally block. join() waits for that release. The reference is
     * cleared even when the join is interrupted, which lets a later initialize create a fresh
     * thread.
     */
    public void stopAudioSink() {
        Logger.d(TAG, "stopAudioSink");
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            return;
        }

        audioSinkThread.postPauseMessage(PREPARE_STATE_NOT_STOP);
        audioSinkThread.postStopMessage();

        try {
            audioSinkThread.join();
        } catch (InterruptedException e) {
            Logger.e(TAG, "Exception when stopping audio sink: " + e.getMessage());
        } finally {
            Logger.d(TAG, "stopAudioSink ok");
            synchronized (threadLocker) {
                mAudioSinkThread = null;
            }
        }
    }

    /**
     * The flag is set before the null checks, so even when no track exists yet, the next unpause
     * or routing applies zero volume. The track field is read from the caller's thread, and an
     * IllegalStateException from a released track is only logged.
     */
    public void mute() {
        Logger.d(TAG, "mute() called");
        mIsMuted = true;
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            Logger.e(TAG, "mute() failed, AudioSinkThread is null");
            return;
        }

        AudioTrack audioTrack = audioSinkThread.mAudioTrack;
        if (audioTrack == null) {
            Logger.e(TAG, "mute() failed, audio track is null");
            return;
        }
        try {
            audioTrack.setVolume(0.0f);
        } catch (IllegalStateException exc) {
            Logger.w(TAG, "Unable to retrieve AudioTrack pointer for set the volume");
        }
    }

    /**
     * Clears the flag but keeps the track silent while routed to none. The volume is the
     * max_audio_gain fraction taken with base 1, so a resource value of 80% gives 0.8.
     */
    public void unmute() {
        Logger.d(TAG, "unmute() called");
        mIsMuted = false;
        if (mRoutedToNone) {
            return;
        }

        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            Logger.e(TAG, "unmute() failed, AudioSinkThread is null");
            return;
        }

        AudioTrack audioTrack = audioSinkThread.mAudioTrack;
        if (audioTrack == null) {
            Logger.e(TAG, "unmute() failed, audio track is null");
            return;
        }

        float maxVolume = mContext.getResources().getFraction(R.fraction.max_audio_gain, 1, 1);
        try {
            audioTrack.setVolume(maxVolume);
        } catch (IllegalStateException exc) {
            Logger.w(TAG, "Unable to retrieve AudioTrack pointer for set the volume");
        }
        Logger.d(TAG, "Setting FM output volume to " + maxVolume);
    }

    /**
     * Sets 30% of the configured maximum, for example 0.3 when max_audio_gain is 100% or 0.24 when
     * it is 80%. Calling unmute puts the full gain back.
     */
    public void duck() {
        Logger.d(TAG, "duck() called");
        if (mRoutedToNone) {
            return;
        }
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            Logger.e(TAG, "duck() failed, AudioSinkThread is null");
            return;
        }

        AudioTrack audioTrack = audioSinkThread.mAudioTrack;

        if (audioTrack == null) {
            Logger.e(TAG, "duck() failed, audio track is null");
            return;
        }

        float duckedVolume =
                0.3f * mContext.getResources().getFraction(R.fraction.max_audio_gain, 1, 1);

        try {
            audioTrack.setVolume(duckedVolume);
        } catch (IllegalStateException exc) {
            Logger.w(TAG, "Unable to retrieve AudioTrack pointer for set the volume");
        }
        Logger.d(TAG, "Setting FM output volume to " + duckedVolume);
    }

    /**
     * Resets forced routing at once on the caller's thread, then queues a PAUSE with
     * PREPARE_STATE_STOP so the delegate also gets recordingAudioOffPrepare().
     */
    public void pauseAudioSink() {
        Logger.d(TAG, "pauseAudioSink");
        setForceUse(FORCE_NONE);
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            return;
        }

        audioSinkThread.postPauseMessage(PREPARE_STATE_STOP);
    }

    /**
     * Queues UNPAUSE. On the worker this restarts the READ chain and may rebuild the track; it
     * does nothing when the thread is already resumed.
     */
    public void unpauseAudioSink() {
        Logger.d(TAG, "unpauseAudioSink() called");
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            return;
        }

        audioSinkThread.postUnpauseMessage();
    }

    /**
     * Start recording FM capability
     *
     * @param recordingFile recording file Uri
     * @return true if the start recording request was posted to the audio sink thread
     */
    public boolean startRecording(Uri recordingFile) {
        // A true result only means the request was queued. The outcome arrives through the
        // registered callback's recordingStarted, and a request made while a recording controller
        // already exists is dropped on the worker thread.
        Logger.d(TAG, "startRecording");
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            return false;
        }

        audioSinkThread.postStartRecordingMessage(recordingFile);

        return true;
    }

    /**
     * The controller's recordingStopped callback then queues RECORDING_STOPPED, which quits and
     * drops the controller on the worker thread.
     */
    public boolean stopRecording() {
        Logger.d(TAG, "stopRecording");
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            return false;
        }

        audioSinkThread.postStopRecordingMessage();

        return true;
    }

    /**
     * The callback is kept on the current thread object. A thread created later by initialize
     * starts without one, so it has to be registered again after re-initializing.
     */
    public void registerRecordingCallBack(RecordingController.RecordingCallback recordingCallBack) {
        Logger.d(TAG, "registerRecordingCallBack");
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            return;
        }
        audioSinkThread.registerRecordingCallBack(recordingCallBack);
    }

    /**
     * Returns false only when no thread exists. True means the request was queued, with the type
     * carried as its ordinal, not that the audio has moved.
     */
    @Override
    public boolean routeTo(@NonNull AudioDeviceType audioDeviceType) {
        Logger.d(TAG, "routeTo() called with: audioDeviceType = ["
                + audioDeviceType + "]");
        AudioSinkThread audioSinkThread = getAudioSinkThread();
        if (audioSinkThread == null) {
            return false;
        }

        audioSinkThread.postRouteToMessage(audioDeviceType);

        return true;
    }

    /**
     * Below Android P this calls the hidden AudioSystem.setForceUse(FOR_MEDIA, config) by
     * reflection and logs any failure. From P on it goes through the service delegate, and does
     * nothing before initialize has supplied one. It is called from both the caller's thread and
     * the worker thread.
     */
    private void setForceUse(int config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                Class<?> audioSystem = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystem.getMethod("setForceUse", int.class, int.class);
                setForceUse.invoke(audioSystem, FOR_MEDIA, config);
            } catch (Exception e) {
                Logger.e(TAG, "Error when calling AudioSystem#setForceUse", e);
            }
        } else {
            if (mServiceDelegate != null) {
                mServiceDelegate.setForceUse(config);
            }
        }
    }

    /**
     * Reads the static field with a null receiver. If it is missing or cannot be read, the method
     * logs and returns 0.
     */
    private static int getAudioSourceRadioTuner() {
        int radioTuner = 0;
        try {
            Field field = MediaRecorder.AudioSource.class.getField("RADIO_TUNER");
            radioTuner = field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.e(TAG, "Error when calling AudioSource.RADIO_TUNER", e);
        }
        return radioTuner;
    }

    /**
     * Owns the AudioRecord and the AudioTrack and is the only consumer of mQueue. Messages are
     * used purely as data carriers taken from the queue; mHandler on the main looper serves only
     * the delayed routing check.
     */
    public class AudioSinkThread extends Thread {

        /**
         * Key in a ROUTE_TO message's data Bundle; the value stored under it is an AudioDeviceType
         * ordinal.
         */
        private static final String EXTRA_ROUTE_TARGET = "route_target";
        static final int READ = 0;
        static final int PAUSE = 1;
        static final int UNPAUSE = 2;
        static final int STOP = 4;
        static final int START_RECORDING = 5;
        static final int STOP_RECORDING = 6;
        static final int RECORDING_STOPPED = 7;
        private static final int WHAT_ROUTE_TO = 10;
        /**
         * Creation is retried up to MAX_INIT_TRIES times with a 500 ms sleep after each failed
         * try, so five failures add about 2.5 s of sleeping.
         */
        private static final int AUDIO_INSTANCES_CREATION_DELAY = 500;
        private static final int MAX_INIT_TRIES = 5;

        /**
         * Upper bound on the bytes read per READ message; run() uses the smaller of this and
         * mCalculatedBufferSize.
         */
        private static final int MAX_BUFFER_SIZE = 4096;

        private AudioTrack mAudioTrack;
        /**
         * True between a successful unpause and the next pause. While it is false, READ messages
         * return early, which ends the self-reposting read chain.
         */
        private boolean mResumed = false;
        private AudioRecord mAudioRecord;
        /**
         * Unbounded, so the post methods never block whichever thread calls them.
         */
        private BlockingQueue<Message> mQueue = new LinkedBlockingQueue<>();
        /**
         * When false, the loop ends after the current message. handleStop, a failed initialization
         * and a failed track rebuild clear it, and the main-thread routing check also reads it.
         */
        private boolean isRunning = true;
        private RecordingController mRecordingController;
        private final Object callBackLocker = new Object();
        private RecordingController.RecordingCallback mRecordingCallback;
        /**
         * Computed in the constructor as twice the AudioRecord minimum. The same value sizes both
         * the record and the track.
         */
        private int mCalculatedBufferSize = calculateBufferSize();
        private static final int RECOVER_DELAY_MILLIS = 1_000;
        @NonNull
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * Counts reads since the last pause. The first AUDIO_FRAMES_COUNT_TO_IGNORE reads, here
         * three, are discarded without being written.
         */
        private int mCurrentFrame;
        private static final int AUDIO_FRAMES_COUNT_TO_IGNORE = 3;

        private ErrorCallback mErrorCallback;

        //region Listeners
        private final AudioRouting.OnRoutingChangedListener mOnRoutingChangedListener =
                new AudioRouting.OnRoutingChangedListener() {
            @Override
            public void onRoutingChanged(AudioRouting router) {
                // The framework calls this for every track set up by setupAudioTrack. It forwards
                // the device actually in use to the devices provider; the preferred device is only
                // logged.
                AudioDeviceInfo routedDevice = router.getRoutedDevice();
                AudioDeviceInfo preferredDevice = router.getPreferredDevice();

                Logger.d(TAG, "onRoutingChanged called from framework. Routed device - " +
                                AudioDeviceUtils.toReadableString(routedDevice) +
                                ", preferred device - " +
                                AudioDeviceUtils.toReadableString(preferredDevice));

                mAvailableAudioDevicesProvider.setCurrentRoutedDevice(routedDevice);
            }
        };
        //endregion

        //region Utils
        private int calculateBufferSize() {
            // For example, a minimum of 14144 bytes gives a capture and playback buffer of 28288
            // bytes.
            int minBufferSize =
                    AudioRecord.getMinBufferSize(
                            AUDIO_SAMPLE_RATE,
                            AUDIO_CHANNEL_CONFIG,
                            AUDIO_ENCODING_FORMAT);
            minBufferSize *= 2;
            Logger.d(TAG, "calculateBufferSize() returned: " + minBufferSize);
            return minBufferSize;
        }

        private boolean isAudioFrameNeedIgnore() {
            return mCurrentFrame < AUDIO_FRAMES_COUNT_TO_IGNORE;
        }
        //endregion

        //region Audio Instances Initialization
        private boolean initializeAudioInstances() throws InterruptedException {
            // Each try creates the record and then, only if that succeeded, the track. An invalid
            // buffer size instead triggers a recalculation, and the try counts as a failure. A
            // failed try releases whatever was created and sleeps before the next try, including
            // after the last try. Success calls setupAudioTrack. An interrupt during the sleep
            // propagates to run().
            boolean success = false;
            int initTries = 0;
            do {
                if (validateBufferSize(mCalculatedBufferSize)) {
                    try {
                        mAudioRecord = createAudioRecord(mCalculatedBufferSize);
                        success = mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED;
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG, "Error when creating AudioRecord - ["
                                + e.getMessage() + "].");
                        success = false;
                    }

                    if (success) {
                        try {
                            mAudioTrack = createAudioTrack(mCalculatedBufferSize);
                            success = (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED);
                        } catch (IllegalArgumentException | UnsupportedOperationException e) {
                            Logger.e(TAG, "Error when creating AudioTrack - ["
                                    + e.getMessage() + "].");
                            success = false;
                        }
                    }
                } else {
                    mCalculatedBufferSize = calculateBufferSize();
                }

                initTries++;

                if (success) {
                    Logger.d(TAG, "Success on audio resources initialization. Attempt #" +
                            initTries);

                    setupAudioTrack();

                } else {
                    Logger.e(TAG, "Error when initializing audio resources. Attempt #" +
                            initTries);

                    if (mAudioRecord != null) {
                        mAudioRecord.release();
                    }

                    if (mAudioTrack != null) {
                        mAudioTrack.release();
                    }

                    //delaying before re-creating audio recording and playback instances
                    Thread.sleep(AUDIO_INSTANCES_CREATION_DELAY);
                }
            } while (!success && initTries < MAX_INIT_TRIES);

            return success;
        }

        private boolean validateBufferSize(int buffer) {
            // Only the two AudioRecord error codes are rejected; any other value is accepted as a
            // buffer size.
            Logger.d(TAG, "validateBufferSize() called with: bufferSize = [" + buffer + "]");
            if (buffer == AudioRecord.ERROR_BAD_VALUE) {
                Logger.e(TAG, "Error when retrieving bufferSize - ["
                        + "ERROR_BAD_VALUE: recording parameters are not supported by the hardware"
                        + "].");
                return false;
            }

            if (buffer == AudioRecord.ERROR) {
                Logger.e(TAG, "Error when retrieving bufferSize - ["
                        + "ERROR: the implementation was unable to query the hardware for its "
                        + "input properties"
                        + "].");
                return false;
            }

            return true;
        }

        /**
         * The constructor throws IllegalArgumentException for parameters it rejects. Other
         * failures show up only in getState(), which the callers check.
         */
        @NonNull
        private AudioRecord createAudioRecord(int bufferSize) throws IllegalArgumentException {
            return new AudioRecord(RADIO_TUNER, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_CONFIG,
                    AUDIO_ENCODING_FORMAT, bufferSize);
        }

        /**
         * Builds a streaming media track in the capture format, in power-saving performance mode
         * from O on. build() can throw UnsupportedOperationException, which both callers catch
         * alongside IllegalArgumentException.
         */
        @NonNull
        private AudioTrack createAudioTrack(int bufferSize) throws IllegalArgumentException {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();

            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(AUDIO_SAMPLE_RATE)
                    .setChannelMask(AUDIO_CHANNEL_CONFIG)
                    .setEncoding(AUDIO_ENCODING_FORMAT)
                    .build();

            final AudioTrack.Builder builder = new AudioTrack.Builder()
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setAudioAttributes(attributes)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferSize);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_POWER_SAVING);
            }

            return builder.build();
        }

        /**
         * Always applies the full gain. Callers that need silence lower it afterwards:
         * handleUnpause checks mIsMuted at its end, and routing to none sets zero.
         */
        private void setupAudioTrack() {
            float maxVolume = mContext.getResources().getFraction(R.fraction.max_audio_gain, 1, 1);
            mAudioTrack.setVolume(maxVolume);

            // With a null handler, callbacks go to the main looper's thread, not to this worker.
            mAudioTrack.addOnRoutingChangedListener(mOnRoutingChangedListener, null);
            Logger.d(TAG, "Setting FM output volume to " + maxVolume);
        }
        //endregion

        AudioSinkThread(ErrorCallback errorCallback) {
            mErrorCallback = errorCallback;
        }

        /**
         * Resources are created on this thread before any message is handled. Messages queued
         * during initialization wait in mQueue, and the finally block releases everything or
         * reports the error however the loop ends.
         */
        @Override
        public void run() {
            boolean error = false;

            try {
                isRunning = initializeAudioInstances();
                error = !isRunning;

                if (!isRunning) {
                    return;
                }

                // Example: a calculated size of 28288 gives a 4096-byte read buffer, while a
                // calculated size of 3000 would be used as is.
                byte[] buffer = new byte[MAX_BUFFER_SIZE > mCalculatedBufferSize ?
                        mCalculatedBufferSize : MAX_BUFFER_SIZE];

                while (isRunning) {
                    // Blocks while the queue is empty. An interrupt jumps to the catch, and error
                    // keeps whatever value it had so far.
                    Message message = mQueue.take();

                    switch (message.what) {
                        case STOP:
                            handleStop();
                            break;
                        case READ:
                            handleRead(buffer);
                            break;
                        case PAUSE:
                            handlePause(message.arg1);
                            break;
                        case UNPAUSE:
                            // Only UNPAUSE and a route's unpause can change error once the loop is
                            // running. A true result means the track could not be recreated and
                            // isRunning is already false, so the loop ends and finally reports
                            // through the error callback and releases the capture.
                            error = handleUnpause();
                            break;
                        case START_RECORDING:
                            handleStartRecording(message);
                            break;
                        case STOP_RECORDING:
                            handleStopRecording();
                            break;
                        // Posted by the controller's callbacks after a stop or after a failed
                        // start. The controller is quit and dropped so the next START_RECORDING
                        // creates a new one.
                        case RECORDING_STOPPED:
                            mRecordingController.quit();
                            mRecordingController = null;
                            break;
                        case WHAT_ROUTE_TO:
                            // A missing value reads as 0, and an ordinal outside the enum falls
                            // back to Speaker.
                            int ordinal = message.getData().getInt(EXTRA_ROUTE_TARGET, 0);

                            handleRouteTo(AudioDeviceType.values().length > ordinal
                                    ? AudioDeviceType.values()[ordinal] : AudioDeviceType.Speaker);
                            // Its unpause stops the loop when the track could not be recreated.
                            error = !isRunning;
                            break;
                        default:
                            break;
                    }
                }
            } catch (InterruptedException e) {
                Logger.e(TAG, "RecordSinkThread.run, thread is interrupted, "
                        + "need exit thread");
            } finally {
                if (error) {
                    Logger.e(TAG, "Error initializing AudioRecord/Track instances");

                    // A failed track rebuild leaves the capture held; after a failed
                    // initialization it is already released and this does nothing.
                    if (mAudioRecord != null) {
                        mAudioRecord.release();
                    }

                    if (mErrorCallback != null) {
                        mErrorCallback.onError();
                    }

                } else {
                    // Normal shutdown: capture is released, the track's preferred device is
                    // cleared before release, and any active recording is asked to stop.
                    Logger.d(TAG, "Destroying instances");

                    if (mAudioRecord != null) {
                        mAudioRecord.release();
                    }

                    if (mAudioTrack != null) {
                        mAudioTrack.setPreferredDevice(null);
                        mAudioTrack.release();
                    }

                    handleStopRecording();

                    Logger.d(TAG, "Destroying instances ended. AudioSinkThread stopped");
                }
            }
        }

        /**
         * Takes the first available device of the type, forces routing for it, sets it as the
         * track's preferred device, restores the volume unless muted, and schedules a later check.
         * It then goes through handleUnpause, which rebuilds the track when one is paused and has
         * both a routed and a preferred device. When no device is available, the track is silenced
         * and unpinned, and streaming is paused.
         */
        private void handleRouteTo(@NonNull final AudioDeviceType targetType) {
            Logger.d(TAG, "handleRouteTo() called with: targetType = [" + targetType + "]");

            if (mAudioTrack == null) {
                Logger.e(TAG, "Skipping. Audio track is null");
                return;
            }

            List<AudioDeviceInfo> devices =
                    mAvailableAudioDevicesProvider.getAvailableDevicesForType(targetType);

            if (!devices.isEmpty()) {
                final AudioDeviceInfo target = devices.get(0);
                Logger.d(TAG, "Routing audio to target - " +
                        AudioDeviceUtils.toReadableString(target));

                setForceUse(targetType.getForceConstant());
                if (!mAudioTrack.setPreferredDevice(target)) {
                    Logger.e(TAG, "Could not route to " +
                            AudioDeviceUtils.toReadableString(target));
                } else {
                    Logger.d(TAG, "Successfully routed to target - " +
                            AudioDeviceUtils.toReadableString(target));
                }

                recoverVolume();

                mRoutedToNone = false;

                //re-checking the routing later and restarting playback if it did not reach the target
                recoverAudioIfNeeded(target);

                try {
                    // An interrupt here is logged and not rethrown, so routing still reaches
                    // play() below. A track that could not be recreated is released, so play()
                    // is skipped and run() reports the error.
                    if (handleUnpause()) {
                        return;
                    }
                } catch (InterruptedException e) {
                    Logger.e(TAG, "RecordSinkThread.run, thread is interrupted, "
                            + "need exit thread");
                }
            } else {
                Logger.d(TAG, "Routing audio to none. Muting audio track.");

                mAudioTrack.setVolume(0.0f);
                setForceUse(FORCE_NONE);
                mRoutedToNone = true;

                mAudioTrack.setPreferredDevice(null);

                // PREPARE_STATE_STOP, so the delegate also gets recordingAudioOffPrepare().
                handlePause(PREPARE_STATE_STOP);
            }

            // Reached from both branches unless the unpause failed. After handlePause() stopped the
            // track, this restarts it at zero volume while no READ is handled.
            mAudioTrack.play();
        }

        /**
         * After RECOVER_DELAY_MILLIS, on the main thread, this reads the current mAudioTrack
         * field, which may be a rebuilt track. It calls play() again if streaming is still resumed
         * and running but the routed device is missing or its id differs from the target's.
         * handleStop drops pending checks.
         */
        private void recoverAudioIfNeeded(@NonNull final AudioDeviceInfo target) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAudioTrack != null) {
                        //trigger checking of routing only if we currently still playing
                        final AudioDeviceInfo routedDevice = mAudioTrack.getRoutedDevice();
                        if (mResumed && isRunning && (routedDevice == null
                                || routedDevice.getId() != target.getId())) {
                            Logger.w(TAG, "Routing not ready, retrying soon.");
                            mAudioTrack.play();
                        }
                    }
                }
            }, RECOVER_DELAY_MILLIS);
        }

        /**
         * When muted it leaves the volume as it is. The only caller, handleRouteTo, runs it right
         * after pinning the new device.
         */
        private void recoverVolume() {
            Logger.d(TAG,
                    "recoverVolume() called with muted flag [" + mIsMuted + "]");
            if (!mIsMuted) {
                float maxVolume =
                        mContext.getResources().getFraction(R.fraction.max_audio_gain, 1, 1);
                mAudioTrack.setVolume(maxVolume);
            }
        }

        /**
         * Only one controller exists at a time, so a start request made while one exists is
         * ignored and triggers no callback. The controller's callbacks forward to the registered
         * callback and queue RECORDING_STOPPED, so quitting the controller happens on this thread.
         * Encoding is fed from handleRead.
         */
        private void handleStartRecording(Message message) {
            if (mRecordingController == null) {
                mRecordingController = new RecordingController(mContext,
                        new RecordingController.RecordingCallback() {
                    @Override
                    public void recordingStarted(boolean result) {
                        callRecordingStartedCallBack(result);
                        if (!result) {
                            postRecordingStoppedMessage();
                        }
                    }

                    @Override
                    public void recordingStopped(boolean result, Uri path) {
                        callRecordingStoppedCallBack(result, path);
                        postRecordingStoppedMessage();
                    }
                });

                // Read under the same key that postStartRecordingMessage writes.
                final Uri recordingFile = message.getData()
                        .getParcelable(RecordingController.RECORDING_FILE_PATH);

                mRecordingController.startRecording(recordingFile);
            }
        }

        private void handleStopRecording() {
            if (mRecordingController != null) {
                mRecordingController.stopRecording();
            }
        }

        /**
         * Each call reads one chunk and queues the next READ, so reading interleaves with other
         * messages in FIFO order. Record and track are started lazily after a pause stopped them.
         * The delegate is notified after the first read following an unpause, and the first three
         * reads are then dropped. An error code or zero size skips the write. Otherwise the bytes
         * are copied into an exact-size array, for example 2048 of a 4096-byte buffer, and written
         * to the track and to any recording. The default write blocks until the data is queued,
         * which paces the loop.
         */
        private void handleRead(byte[] buffer) {
            if (!mResumed) {
                return;
            }

            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                mAudioRecord.startRecording();
            }

            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                mAudioTrack.play();
            }

            int audioDataSize = mAudioRecord.read(buffer, 0, buffer.length);

            if (mShouldPrepareAudioRecording) {
                mServiceDelegate.recordingAudioOnPrepare();
                mShouldPrepareAudioRecording = false;
            }

            if (isAudioFrameNeedIgnore()) {
                mCurrentFrame++;
                postReadMessage();
                return;
            }

            if (audioDataSize <= 0) {
                Logger.d(TAG, "RecordSinkThread read data from AudioRecord error"
                        + " size: " + audioDataSize);
                postReadMessage();
                return;
            }

            byte[] audioData = new byte[audioDataSize];
            System.arraycopy(buffer, 0, audioData, 0, audioDataSize);

            mAudioTrack.write(audioData, 0, audioData.length);

            if (mRecordingController != null) {
                mRecordingController.encode(audioData);
            }

            postReadMessage();
        }

        /**
         * Does nothing when already paused. Clearing mResumed makes READ messages still in the
         * queue return at once, and resetting mCurrentFrame makes the next resume drop three
         * frames again.
         */
        private void handlePause(int prepareState) {
            Logger.d(TAG, "handlePause() called with pause state [" + !mResumed + "]");
            if (!mResumed) {
                return;
            }

            Logger.d(TAG, "handlePause: pausing...");
            mResumed = false;
            mCurrentFrame = 0;

            setForceUse(FORCE_NONE);

            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.stop();
            }

            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }

            if (prepareState == PREPARE_STATE_STOP) {
                mServiceDelegate.recordingAudioOffPrepare();
            }
        }

        /**
         * Returns true only when the track could not be rebuilt; isRunning is then already false.
         * The track is rebuilt only when it reports both a routed and a preferred device. It then
         * goes through up to MAX_INIT_TRIES creations, and here the recomputed buffer size is the
         * plain getMinBufferSize value.
         */
        private boolean handleUnpause() throws InterruptedException {
            Logger.d(TAG, "handleUnpause() called with pause state [" + !mResumed + "]");
            if (mResumed) {
                return false;
            }

            Logger.d(TAG, "handleUnpause: unpausing...");
            mShouldPrepareAudioRecording = true;

            boolean error = false;

            // Captured before any release so that the preference can be reapplied to the new
            // track.
            final AudioDeviceInfo routedDevice = mAudioTrack.getRoutedDevice();
            final AudioDeviceInfo preferredDevice = mAudioTrack.getPreferredDevice();

            if (routedDevice != null && preferredDevice != null) {
                mAudioTrack.setPreferredDevice(null);

                mAudioTrack.release();

                int initTries = 0;
                do {
                    if (validateBufferSize(mCalculatedBufferSize)) {
                        try {
                            mAudioTrack = createAudioTrack(mCalculatedBufferSize);
                            error =
                                    !(mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED);
                        } catch (IllegalArgumentException | UnsupportedOperationException e) {
                            Logger.e(TAG, "Error when creating AudioTrack - ["
                                    + e.getMessage() + "].");
                            error = true;
                        }
                    } else {
                        mCalculatedBufferSize =
                                AudioRecord.getMinBufferSize(
                                        AUDIO_SAMPLE_RATE,
                                        AUDIO_CHANNEL_CONFIG,
                                        AUDIO_ENCODING_FORMAT);
                        error = true;
                    }

                    initTries++;

                    if (!error) {
                        setupAudioTrack();
                    } else {
                        if (mAudioTrack != null) {
                            mAudioTrack.release();
                        }

                        //delaying before re-creating the playback instance
                        Thread.sleep(AUDIO_INSTANCES_CREATION_DELAY);
                    }
                } while (error && initTries < MAX_INIT_TRIES);
            }

            // After success, the routing state is reapplied: zero volume and no preference when
            // routed to none, or the old preferred device with its force constant, and play() is
            // called. Resuming then queues the first READ, and the full gain set by
            // setupAudioTrack is lowered to zero when muted.
            if (!error) {
                if (mRoutedToNone) {
                    mAudioTrack.setVolume(0.0f);
                    setForceUse(FORCE_NONE);
                    mRoutedToNone = true;
                    mAudioTrack.setPreferredDevice(null);
                    mAudioTrack.play();
                }

                if (preferredDevice != null) {
                    final AudioDeviceType type =
                            AudioDeviceUtils.getAudioDeviceType(preferredDevice);

                    setForceUse(type.getForceConstant());
                    mAudioTrack.setPreferredDevice(preferredDevice);
                    mAudioTrack.play();
                }

                mResumed = true;

                postReadMessage();

                if (mIsMuted) {
                    mAudioTrack.setVolume(0.0f);
                }
            } else {
                isRunning = false;
                return true;
            }

            return false;
        }

        /**
         * Resources are not released here. The loop ends after this message and run()'s finally
         * block releases them. Removing all Handler callbacks drops any pending routing check.
         */
        private void handleStop() {
            Logger.d(TAG, "AudioSinkThread stop process started");
            isRunning = false;

            if (mAudioTrack != null) {
                mAudioTrack.removeOnRoutingChangedListener(mOnRoutingChangedListener);
            }

            //cleanup
            mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Called from any thread by the outer class and also on this thread by handleRead and
         * handleUnpause. Each post adds a new Message at the tail of the queue.
         */
        void postReadMessage() {
            Message msg = new Message();
            msg.what = READ;
            mQueue.add(msg);
        }

        /**
         * arg1 holds one of the PREPARE_STATE values that handlePause checks.
         */
        void postPauseMessage(int prepareState) {
            Message msg = new Message();
            msg.what = PAUSE;
            msg.arg1 = prepareState;
            mQueue.add(msg);
        }

        void postUnpauseMessage() {
            Message msg = new Message();
            msg.what = UNPAUSE;
            mQueue.add(msg);
        }

        void postStopMessage() {
            Message msg = new Message();
            msg.what = STOP;
            mQueue.add(msg);
        }

        /**
         * The Uri goes into a Bundle under RecordingController.RECORDING_FILE_PATH, the key
         * handleStartRecording reads back.
         */
        void postStartRecordingMessage(Uri recordingFile) {
            Message msg = new Message();
            msg.what = START_RECORDING;
            Bundle bundle = new Bundle();
            bundle.putParcelable(RecordingController.RECORDING_FILE_PATH, recordingFile);
            msg.setData(bundle);
            mQueue.add(msg);
        }

        void postStopRecordingMessage() {
            Message msg = new Message();
            msg.what = STOP_RECORDING;
            mQueue.add(msg);
        }

        /**
         * Called from the recording controller's callbacks, so that the controller is quit on this
         * thread and not inside its own callback.
         */
        void postRecordingStoppedMessage() {
            Message msg = new Message();
            msg.what = RECORDING_STOPPED;
            mQueue.add(msg);
        }

        /**
         * Message.getData() creates the Bundle on first use. The ordinal is decoded again on the
         * worker thread with a Speaker fallback.
         */
        void postRouteToMessage(final AudioDeviceType deviceType) {
            Message msg = new Message();
            msg.what = WHAT_ROUTE_TO;
            msg.getData().putInt(EXTRA_ROUTE_TARGET, deviceType.ordinal());
            mQueue.add(msg);
        }

        /**
         * Holding callBackLocker keeps registerRecordingCallBack from swapping the callback in the
         * middle of a call. A null callback makes the notification a no-op.
         */
        private void callRecordingStartedCallBack(boolean result) {
            synchronized (callBackLocker) {
                if (mRecordingCallback != null) {
                    mRecordingCallback.recordingStarted(result);
                }
            }
        }

        private void callRecordingStoppedCallBack(boolean result, Uri path) {
            synchronized (callBackLocker) {
                if (mRecordingCallback != null) {
                    mRecordingCallback.recordingStopped(result, path);
                }
            }
        }

        /**
         * Replaces any earlier callback. Passing null stops the notifications.
         */
        void registerRecordingCallBack(RecordingController.RecordingCallback recordingCallBack) {
            synchronized (callBackLocker) {
                this.mRecordingCallback = recordingCallBack;
            }
        }

    }
}
