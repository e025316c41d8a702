package com.motorola.fmplayer.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.android.fmradio.IFMRadioService;
import com.motorola.android.fmradio.IFMRadioServiceCallback;
import com.motorola.fmplayer.ChangeThemeActivity;
import com.motorola.fmplayer.CloseActionReceiver;
import com.motorola.fmplayer.CurrentRegion;
import com.motorola.fmplayer.CurrentTheme;
import com.motorola.fmplayer.FMPlayerNotification;
import com.motorola.fmplayer.FMReceiver;
import com.motorola.fmplayer.IMotoFMPlayerService;
import com.motorola.fmplayer.IMotoFMPlayerServiceCallback;
import com.motorola.fmplayer.R;
import com.motorola.fmplayer.assistantactions.AssistantActionError;
import com.motorola.fmplayer.audiorouting.AndroidAudioStateEmitter;
import com.motorola.fmplayer.audiorouting.AudioDeviceController;
import com.motorola.fmplayer.audiorouting.AudioDeviceType;
import com.motorola.fmplayer.audiorouting.AudioRoutingPreferences;
import com.motorola.fmplayer.audiorouting.AudioState;
import com.motorola.fmplayer.checkin.AudioDeviceObserver;
import com.motorola.fmplayer.checkin.CheckinMethods;
import com.motorola.fmplayer.checkin.FMCheckinService;
import com.motorola.fmplayer.model.FMLocales;
import com.motorola.fmplayer.permission.PermissionHelper;
import com.motorola.fmplayer.preset.NoFavoritesForTuneException;
import com.motorola.fmplayer.preset.NoFrequencyMatchForNameException;
import com.motorola.fmplayer.preset.PresetInteractor;
import com.motorola.fmplayer.preset.PresetStation;
import com.motorola.fmplayer.recording.FMRecordingUtils;
import com.motorola.fmplayer.recording.StorageDependencies;
import com.motorola.fmplayer.region.FMRegionMigration;
import com.motorola.fmplayer.region.FMRegions;
import com.motorola.fmplayer.region.Region;
import com.motorola.fmplayer.service.audiosink.AudioSink;
import com.motorola.fmplayer.service.audiosink.RecordingController;
import com.motorola.fmplayer.stations.RadioStation;
import com.motorola.fmplayer.stations.RadioStationInteractor;
import com.motorola.fmplayer.stations.rds.RDS;
import com.motorola.fmplayer.stations.rds.RDSProvider;
import com.motorola.fmplayer.stations.rds.RDSUtils;
import com.motorola.fmplayer.utils.ActivityMessages;
import com.motorola.fmplayer.utils.FMUtils;
import com.motorola.fmplayer.utils.FormatUtilsKt;
import com.motorola.fmplayer.utils.Logger;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Both started (onStartCommand, which returns START_STICKY on every path) and bound (onBind);
 * either route can begin a power-on, and stopSelf is reached only through onDisableComplete.
 */
public class MotoFMPlayerService extends Service {

    /**
     * Event codes passed as the first argument of IMotoFMPlayerServiceCallback.onCommandComplete
     * by invokeCallback. They are a separate number space from the handler message codes below, so
     * FMPS_BT_AVAILABLE and SERVICE_SELFSTOP can both be 19 without conflict.
     * FMPS_POWERON_COMPLETE with succeed=false also reports audio-sink errors and a missing
     * AudioManager.
     */
    public static final int FMPS_SEEK_COMPLETE = 1;
    public static final int FMPS_SEEK_REACHED_LIMIT = 2;
    public static final int FMPS_SCANNING = 3;
    public static final int FMPS_SCAN_COMPLETE = 4;
    public static final int FMPS_TUNE_COMPLETE = 5;
    public static final int FMPS_POWERON_COMPLETE = 0;
    public static final int FMPS_TUNE_BY_FREQUENCY_CMD_FAIL = 6;
    public static final int FMPS_TUNE_BY_NAME_CMD_FAIL = 7;
    public static final int FMPS_STOP = 8;
    public static final int FMPS_QUIT = 9;
    public static final int FMPS_ABORT_COMPLETE = 10;
    public static final int FMPS_BAND_CHANGED = 11;
    public static final int FMPS_AUDIO_MODE_CHANGED = 12;
    public static final int FMPS_SETMUTE_COMPLETE = 13;
    public static final int FMPS_HW_ALREADY_ON = 14;
    public static final int FMPS_ABORT_SCAN = 15;
    public static final int FMPS_AUDIO_FOCUS_CHANGED = 16;
    public static final int FMPS_RECORDING_STARTED = 17;
    public static final int FMPS_RECORDING_STOPPED = 18;
    public static final int FMPS_BT_AVAILABLE = 19;
    public static final int FMPS_PLAY_FAV_CMD_FAIL = 20;
    /**
     * Intent actions matched by string in onStartCommand; the NEXT and PREV values share their
     * case with the private lock-screen actions, so both sources behave the same.
     */
    public static final String NOTIFICATION_FM_PLAY_NEXT =
            "com.motorola.music.fmNextFavStation";
    public static final String NOTIFICATION_FM_PLAY_PREV =
            "com.motorola.music.fmPrevFavSation";
    public static final String NOTIFICATION_FM_FV_TOGGLE =
            "com.motorola.music.fmFavToogle";
    /**
     * Selectors passed to updateLockScreenControls after playback, pause or RDS changes.
     */
    public static final String LOCKSCREEN_STATE_PLAY =
            "com.motorola.music.lockscreenstateplay";
    public static final String LOCKSCREEN_STATE_PAUSE =
            "com.motorola.music.lockscreenstatepause";
    public static final String RDS_CHANGED =
            "com.motorola.music.rdschanged";
    public static final String ACTION_PLAY =
            "com.motorola.fmplayer.ACTION_PLAY";
    public static final String ACTION_STOP =
            "com.motorola.fmplayer.ACTION_STOP";
    public static final String ACTION_MEDIA_BUTTON =
            "com.motorola.fmplayer.ACTION_MEDIA_BUTTON";
    public static final String ACTION_CLEAR_NOTOFICATION =
            "com.motorola.fmplayer.ACTION_CLEAR_NOTIFICATION";
    /**
     * Handler message codes, not intent actions: they are the msg.what values sent from the
     * recording callback and from FMStateReady.startRecording, and they must stay distinct from
     * every private message code the handler switches on.
     */
    public static final int ACTION_RECORDING_STARTED = 37;
    public static final int ACTION_RECORDING_STOPPED = 38;
    public static final String ACTION_TUNE_TO =
            "com.motorola.fmplayer.intent.action.TUNE_TO";
    public static final String EXTRA_STATION_FREQUENCY =
            "com.motorola.fmplayer.intent.extra.STATION_FREQUENCY";
    public static final String ACTION_SCAN =
            "com.motorola.fmplayer.intent.action.SCAN";
    public static final String EXTRA_STATION_NAME =
            "com.motorola.fmplayer.intent.extra.STATION_NAME";
    public static final String ACTION_PLAY_FAVORITE =
            "com.motorola.fmplayer.intent.action.PLAY_FAVORITE";
    /**
     * Fallback for mCurFreq in onCreate when "current_freq" has never been saved.
     */
    private static final int DEFAULT_FREQUENCY = 87500;
    /**
     * Broadcast actions the receiver turns into AUDIO_PATH_FREE and AUDIO_PATH_BUSY messages,
     * which unmute and mute the audio sink.
     */
    private static final String ACTION_AUDIOPATH_BUSY =
            "android.intent.action.AudioPathBusy";
    private static final String ACTION_AUDIOPATH_FREE =
            "android.intent.action.AudioPathFree";
    private static final String LOCKSCREEN_FM_PLAY_NEXT =
            "com.motorola.music.fmLockscreenNextFavStation";
    private static final String LOCKSCREEN_FM_PLAY_PREV =
            "com.motorola.music.fmLockScreenPrevFavSation";
    private static final String TAG = Logger.getTag();
    /**
     * Private msg.what codes for mHandler. Each value handled in its switch must be unique among
     * them and against ACTION_RECORDING_STARTED/STOPPED; SERVICE_SELFSTOP (19) belongs to this
     * space too.
     */
    private static final int AUDIO_PATH_FREE = 3;
    private static final int AUDIO_PATH_BUSY = 4;
    private static final int ACTION_POWERON_FMBT = 6;
    /**
     * Values of the headset-plug "state" extra that count as plugged; any other value, including
     * the default 0, counts as unplugged and aborts a running scan.
     */
    private static final int STEREO_HEADSET = 1;
    private static final int STEREO_HEADSET_APP3 = 2;
    private static final int OMTP_HEADSET = 3;
    private static final int ACTION_SET_BAND = 9;
    private static final int ACTION_SEEK_CHANNEL = 13;
    private static final int ACTION_SET_VOLUME = 14;
    private static final int ACTION_SET_MUTE = 15;
    private static final int ACTION_GET_RDS_TEXT = 16;
    private static final int ACTION_GET_RDS_VALUE = 17;
    private static final int ACTION_NOTIFICATION_PLAY_PREV = 20;
    private static final int ACTION_NOTIFICATION_PLAY_NEXT = 21;
    private static final int ACTION_NOTIFICATION_INIT_UPDATE = 22;
    private static final int ACTION_LOCKSCREEN_PLAYER_CHECK_STATUS = 23;
    /**
     * mBand keeps this value until onServiceConnected replaces it with initFMBand's result.
     */
    private static final int INVALID_BAND_RANGE = -1;
    /**
     * curState values reported by curServiceState(); onUnbind compares against SERVICE_READY, and
     * onStartCommand only logs them.
     */
    private static final int SERVICE_UNINIT = -1;
    private static final int SERVICE_INITING = 1;
    private static final int SERVICE_READY = 2;
    private static final int SERVICE_ENABLING = -2;
    /**
     * Not a state but the self-stop handler message, the one message the handler still processes
     * after a disable has started.
     */
    private static final int SERVICE_SELFSTOP = 19;
    private static final int ACTION_FM_REQUEST_AUDIO_FOCUS = 28;
    private static final int ACTION_FM_TOAST_ENABLE_ERROR_MSG = 29;
    private static final int ACTION_FM_TOAST_FMSERVICE_BUSY_MSG = 31;
    private static final int AUDIOFOCUS_CHANGED = 30;
    private static final int ACTION_GET_CURRENT_FREQ = 33;
    private static final int AUDIO_GAIN_DELAYED = 34;
    private static final int ACTION_NOTIFICATION_FAV_TOGGLE = 40;
    private static final int AUDIO_START_DELAYED = 36;
    /**
     * Starting mRdsMode; enableRdsByBand moves it to 1 or 2 and skips the remote call when the
     * mode is already the one wanted.
     */
    private static int RDS_MODE_DISABLED = 0;
    /**
     * Static so the static isPowerOn() can answer without an instance; set true in
     * onEnableComplete and false in onDisableComplete and onDestroy.
     */
    private static boolean misPowerOn = false;
    /**
     * Static so getRecordingName() can be read without an instance; set when
     * FMStateReady.startRecording obtains a file name and cleared when a recording stops or fails
     * to start.
     */
    private static String mRecordingName = null;
    /**
     * The handler calls notifyAll on this monitor when an RDS text or RDS value message arrives.
     */
    private final Object mLock = new Object();
    /**
     * Monitor guarding mDisableStarted and the state swaps made while a disable begins or
     * completes, so the callback, handler, onStartCommand and the executor see them consistently.
     */
    private final Object mDestroyState = new Object();
    /**
     * Set by the UI through setBGMode. While true, a successful tune is not reported to clients,
     * and stopIfInBackground stops the service directly instead of asking the UI to quit.
     */
    protected boolean mIsBGMode = false;
    /**
     * False when power-on finished during a call; the IDLE branch of the phone-state receiver then
     * turns audio on, asks for focus 2 s later and sets it back to true.
     */
    boolean mFMAudioOnAtLaunch = true;
    private AudioDeviceController mAudioDeviceController;
    private AudioDeviceObserver mAudioDeviceObserver;
    private AudioSink mAudioSink;
    private CloseActionReceiver mCloseActionReceiver;
    /**
     * UI clients; created in onCreate and killed in onDestroy. Broadcasts to it are serialised by
     * mRemoteCallbackLock, since a RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pair at a time.
     */
    private RemoteCallbackList<IMotoFMPlayerServiceCallback> mFMPSCallbacks;
    /**
     * Current state object, replaced on each transition; onDestroy sets it to null, after which
     * getServiceState lazily creates a fresh FMStateUNInit.
     */
    private FMServiceStateBase mServiceState = null;
    /**
     * Request waiting for the radio to become ready (tune, scan or play favourite); null means the
     * default action of tuning to the saved frequency. Consumed and cleared by onFMStackReady.
     */
    private OnReadyAction mOnReadyAction;
    private FMPlayerNotification mPlayerNotification;
    /**
     * Last frequency the radio reported; loaded from preferences in onCreate and written back by
     * saveStationInfo after each tune, seek, scan step or get-frequency result.
     */
    private int mCurFreq = DEFAULT_FREQUENCY;
    private SharedPreferences mPreferences;
    /**
     * True when onEnableComplete had to set the band; the set-band-done command then runs
     * onFMStackReady once and clears it, so a later user band change does not replay the pending
     * action.
     */
    private boolean mInitSetBand = false;
    /**
     * System.nanoTime() when the radio finished enabling; 0 means no session to report, which
     * keeps sendTurnOffCheckinMessages from reporting twice.
     */
    private long mRadioStartTime = 0;
    /**
     * Proxy to the radio service; non-null between onServiceConnected and disconnection or
     * onDestroy, which is why most calls are preceded by a null check.
     */
    private IFMRadioService mIFMRadioService = null;
    private BroadcastReceiver mReceiver = null;
    /**
     * Set while the screen is off; PS and RT results are dropped while it is true.
     */
    private boolean mIgnoreRdsEvent = false;
    private AudioManager am = null;
    /**
     * Band id sent to the radio service; from initFMBand at connect time and refreshed from the
     * service when a set-band-done command arrives.
     */
    private int mBand = INVALID_BAND_RANGE;
    private int mRdsMode = RDS_MODE_DISABLED;
    private int mAudioMode = 0;
    private boolean misMuted = false;
    /**
     * Set by the region preference listener so the ACTION_SET_BAND handler starts a scan right
     * after changing the band.
     */
    private boolean mScanAfterSetBand;
    /**
     * When true at onDestroy, stopForeground(true) is skipped and the flag is reset; fmStop clears
     * it and stopIfInBackground sets it from its argument.
     */
    private boolean mStoppedWithoutInteraction = false;
    /**
     * True while FM audio is paused for lost focus, and after abandonAudioFocus; RDS events are
     * ignored and FMStateReady.showNotification shows nothing while it holds.
     */
    private boolean mAudioLoss = false;
    private final Object mRadioServicelock = new Object();
    private final Object mRemoteCallbackLock = new Object();
    private TelephonyManager mTelephonyManager;
    /**
     * True from a successful disable() call until onDisableComplete; while set, mCallback and
     * mHandler ignore all but the disable completion and SERVICE_SELFSTOP.
     */
    private boolean mDisableStarted = false;
    /**
     * True from a successful recording start until the recording stops; mRecordCmdOngoing
     * separately marks a start or stop request awaiting its callback.
     */
    private boolean mFmRecordingOn = false;
    private PhoneStateListener mPhoneStateListener;
    /**
     * Last focus state seen by the handler; decides the resume delay on focus gain and lets
     * delayed resume messages check that focus is still held.
     */
    private AudioFocusState mAudioFocusState = AudioFocusState.UNKNOWN;
    private RadioStationInteractor mRadioStationsInteractor;
    private LiveData<List<RadioStation>> mRadioStationsStream;
    private PresetInteractor mPresetInteractor;
    private BroadcastReceiver mAudioStateChangeReceiver;
    /**
     * Set when a seek message is queued and cleared when the seek-complete command arrives or the
     * seek call fails, so only one seek is outstanding.
     */
    private boolean mIsSeeking = false;
    /**
     * Start time in ms and index of the UI tab being timed; -1 in either means no tab is being
     * timed.
     */
    private long mTabDuration = -1;
    private int mTabPosition = -1;
    private BroadcastReceiver mLocalBroadcastReceiver = null;
    /**
     * Built lazily on Android O and later, reused for each request and cleared by
     * abandonAudioFocusO so the next request builds a new one.
     */
    private AudioFocusRequest mFocusRequest = null;
    /**
     * One worker thread, so enable and disable run in submission order and never overlap;
     * onDestroy shuts it down with shutdownNow.
     */
    private ExecutorService mTurnOnOffExecutorService
            = Executors.newSingleThreadExecutor();
    private MotoFMPlayerServiceDependencies mDependencies
            = new MotoFMPlayerServiceDependencies();
    private StorageDependencies mStorageDependencies = new StorageDependencies();
    /**
     * Every method except isScanning delegates to the current state object, so the same call is
     * carried out or refused depending on the state; onUnbind sets this field to null.
     */
    private IMotoFMPlayerService.Stub mBinder = new IMotoFMPlayerService.Stub() {

        @Override
        public boolean powerOff(boolean silent) {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : powerOff");
            return getServiceState().powerOff(silent);
        }

        @Override
        public boolean tune(int freq) {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : tune");
            return getServiceState().tune(freq);
        }

        @Override
        public boolean seek(int start, int direction) {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : seek");
            return getServiceState().seek(start, direction);
        }

        @Override
        public boolean stopSeek() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : stopSeek");
            return getServiceState().stopSeek();
        }

        @Override
        public boolean scan() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : scan");
            return getServiceState().scan();
        }

        @Override
        public boolean stopScan() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : stopScan");
            return getServiceState().stopScan();
        }

        @Override
        public boolean isScanning() {
            // Reads the flag directly so the UI gets the scan state in any service state.
            return mIsScanning;
        }

        @Override
        public boolean isPowerOn() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : isPowerOn");
            return getServiceState().isPowerOn();
        }

        @Override
        public int getAudioMode() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : getAudioMode");
            return getServiceState().getAudioMode();
        }

        @Override
        public boolean isAudioLoss() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : isAudioLoss");
            return getServiceState().isAudioLoss();
        }

        @Override
        public boolean requestAudioFocus() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : requestAudioFocus");
            return getServiceState().requestAudioFocus();
        }

        @Override
        public int getBand() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : getBand");
            return getServiceState().getBand();
        }

        @Override
        public void setBGMode(boolean bgMode) {
            getServiceState().setBGMode(bgMode);
        }

        @Override
        public void registerCallback(IMotoFMPlayerServiceCallback cb) {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : registerCallback cb");
            getServiceState().registerCallback(cb);
        }

        @Override
        public void unregisterCallback(IMotoFMPlayerServiceCallback cb)
                throws RemoteException {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : unregisterCallback cb");
            getServiceState().unregisterCallback(cb);
        }

        @Override
        public void startFMRadioService() throws RemoteException {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : startFMRadioService");
            getServiceState().startFMRadioService();
        }

        @Override
        public void startRecording() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : startRecording");
            getServiceState().startRecording();
        }

        @Override
        public void stopRecording() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : stopRecording");
            getServiceState().stopRecording();
        }

        @Override
        public long getRecordingStartTime() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : getRecordingStartTime");
            return getServiceState().getRecordingStartTime();
        }

        @Override
        public boolean isFmRecordingOn() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : isFmRecordingOn");
            return getServiceState().isFmRecordingOn();
        }

        @Override
        public boolean isFmRecordingSupported() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : isFmRecordingSupported");
            return getServiceState().isFmRecordingSupported();
        }

        @Override
        public void updateTabInformation(int tabPosition) {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : updateTabInformation");
            getServiceState().updateTabInformation(tabPosition);
        }

        @Override
        public void showNotification() {
            Logger.d(TAG, "IMotoFMPlayerService.Stub : showNotification");
            getServiceState().showNotification();
        }
    };
    /**
     * mStartRecordTime is the wall-clock start of the current recording; scanCount and
     * scanRdsCount count stations found and readable PS names during the current scan, reported to
     * checkin and reset when the scan ends or aborts.
     */
    private long mStartRecordTime = 0L;
    private int scanCount = 0;
    private int scanRdsCount = 0;
    /**
     * Set when a scan is stopped for a transient focus loss; it suppresses lock-screen updates at
     * scan steps and completion, and the next successful tune clears it.
     */
    private boolean isScanForceStop = false;
    private boolean mIsScanning;
    private RemoteControlClient mRemoteControlClient = null;
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = null;
    private boolean mRecordCmdOngoing = false;
    /**
     * Copy of the station list from the LiveData stream, read by seekStation and searched for the
     * current station; guarded by mCurrentStationLock.
     */
    @NonNull
    private final List<RadioStation> mStations = new ArrayList<>();
    private final Object mCurrentStationLock = new Object();
    /**
     * Entry of mStations whose frequency equals mCurFreq, or null when the tuned frequency is not
     * in the list; holds the live PS and RT.
     */
    @Nullable
    private RadioStation mCurrentStation;
    /**
     * Reads mCurFreq at call time, so re-running it after mCurFreq changes finds the station for
     * the new frequency.
     */
    private final Function1<RadioStation, Boolean> mCurrentStationPredicate =
            new Function1<RadioStation, Boolean>() {
                @Override
                public Boolean invoke(RadioStation radioStation) {
                    return radioStation.getFrequency() == mCurFreq;
                }
            };
    private final Observer<List<RadioStation>> mRadioStationsObserver =
            new Observer<List<RadioStation>>() {
                @Override
                public void onChanged(@Nullable List<RadioStation> stations) {
                    // Replaces the cached list and finds the current station again by mCurFreq.
                    // The last received PS and RT are copied onto it. The lock keeps the binder
                    // thread's tune, seek and scan results off the list while it is replaced.
                    synchronized (mCurrentStationLock) {
                        mStations.clear();
                        if (stations != null) {
                            mStations.addAll(stations);
                        }
                        // firstOrNull yields null when no saved station has mCurFreq, for example
                        // after tuning to a frequency never stored; the PS/RT copy is then
                        // skipped.
                        mCurrentStation = CollectionsKt.firstOrNull(
                                mStations, mCurrentStationPredicate);
                        if (mCurrentStation != null) {
                            mCurrentStation.setPs(mRDS.getPs());
                            mCurrentStation.setRt(mRDS.getRt());
                        }
                    }
                    // Refresh the notification with the updated station.
                    getServiceState().showNotification();
                }
            };
    @NonNull
    private RDS mRDS = new RDS();
    /**
     * Keeps the latest RDS in mRDS so the station-list observer can copy PS and RT onto a newly
     * found current station, then pushes the preferable name to the notification, or an empty
     * string when no station matches.
     */
    private final Observer<RDS> mRDSObserver = new Observer<RDS>() {
        @Override
        public void onChanged(@Nullable RDS rds) {
            if (rds != null) {
                mRDS = rds;

                final String currentStationName;
                synchronized (mCurrentStationLock) {
                    if (mCurrentStation != null) {
                        mCurrentStation.setPs(rds.getPs());
                        mCurrentStation.setRt(rds.getRt());
                        // Read inside the lock, so the name already reflects the PS just set.
                        currentStationName = mCurrentStation.getPreferableName();
                    } else {
                        currentStationName = "";
                    }
                }

                // Called after the lock is released so the notification update does not hold
                // mCurrentStationLock.
                mPlayerNotification.updateStationName(currentStationName);
                updateLockScreenControls(RDS_CHANGED);
            }
        }
    };
    private final CurrentTheme.OnThemeChangeListener mThemeChangeListener =
            new CurrentTheme.OnThemeChangeListener() {
                @Override
                public void onThemeChanged(boolean isLightTheme, boolean isFavoriteIconStar) {
                    Logger.d(TAG, "onThemeChanged() called with: isLightTheme = ["
                            + isLightTheme + "], isFavoriteIconStar = [" + isFavoriteIconStar + "]");
                    // Refresh the notification for the new theme.
                    getServiceState().showNotification();
                }

                @Override
                public void onSystemThemeChanged() {

                }
            };
    /**
     * Runs on whatever thread AudioManager uses; the focus change is forwarded to the handler as
     * AUDIOFOCUS_CHANGED with the code boxed in msg.obj, so state changes happen on the main
     * thread, while UI clients are told at once with the raw focus code.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    Logger.d(TAG, "mAudioFocusListener focusChange=" + focusChange);
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(AUDIOFOCUS_CHANGED, focusChange);
                        sendMessage(msg);
                    }
                    invokeCallback(FMPS_AUDIO_FOCUS_CHANGED, true, focusChange);
                }
            };
    /**
     * Results from the audio sink's recording controller, re-posted to the handler so UI clients
     * are notified from the main thread; each clears mRecordCmdOngoing so further start and stop
     * requests are accepted.
     */
    private RecordingController.RecordingCallback mRecordingCallbackM =
            new RecordingController.RecordingCallback() {

                @Override
                public void recordingStarted(boolean success) {
                    mRecordCmdOngoing = false;
                    Message msg = new Message();
                    msg.what = ACTION_RECORDING_STARTED;
                    msg.arg1 = success ? 1 : 0;
                    sendMessage(msg);

                    // Only success sets the recording flags; a failed start is cleaned up by the
                    // ACTION_RECORDING_STARTED handler case.
                    if (success) {
                        mFmRecordingOn = true;
                        mStartRecordTime = System.currentTimeMillis();
                    }
                }

                @Override
                public void recordingStopped(boolean success, Uri outputPath) {
                    // The media scanner is told about the file only when a path was produced.
                    if (outputPath != null) {
                        mStorageDependencies.getFileSystemHelper()
                                .notifyMediaScanner(MotoFMPlayerService.this, outputPath);
                    }
                    Message msg = new Message();
                    msg.what = ACTION_RECORDING_STOPPED;
                    msg.arg1 = success ? 1 : 0;
                    // The path travels in a Bundle under "recording_path" because
                    // invokeMultiDataCallback passes a Bundle; it is always non-null here even
                    // when outputPath is null.
                    Bundle data = new Bundle();
                    data.putParcelable("recording_path", outputPath);
                    msg.setData(data);
                    sendMessage(msg);
                    mFmRecordingOn = false;
                    mRecordingName = null;
                    mRecordCmdOngoing = false;
                }
            };
    /**
     * Any audio-sink error reaches the UI as a failed power-on.
     */
    private AudioSink.ErrorCallback mAudioSinkError = new AudioSink.ErrorCallback() {
        @Override
        public void onError() {
            invokeCallback(FMPS_POWERON_COMPLETE, false, 0);
        }
    };
    /**
     * Runs once the bind from startFMRadioService succeeds. It records the service's features,
     * registers mCallback, computes the band, then queues ACTION_POWERON_FMBT; the power-on is
     * queued even when one of the remote calls threw, with mBand then possibly left at
     * INVALID_BAND_RANGE.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d(TAG, "connect to service");
            mIFMRadioService = IFMRadioService.Stub.asInterface(service);
            if (mIFMRadioService != null) {
                try {
                    // Custom bands count as supported only on Android O and later and only when
                    // the radio service also reports support; the && skips the remote call on
                    // older versions.
                    ServiceFeatures.INSTANCE.setCustomBandSupported(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    && mIFMRadioService.isCustomBandSupported());
                    ServiceFeatures.INSTANCE.setStreamType(mIFMRadioService.getFMStreamType());
                    mIFMRadioService.registerCallback(mCallback);
                    mBand = initFMBand();
                    Logger.d(TAG, "register callback, mBand = " + mBand);
                } catch (RemoteException e) {
                    Logger.e(TAG, "registerCallback Failed: " + e.getMessage());
                }
                sendEmptyMessage(ACTION_POWERON_FMBT);
            }
        }

        // Only drops the proxy under the lock the executor tasks use; the state object is left as
        // it was, so later calls fall through their null checks.
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "Entering PonServiceDisconnected()");
            synchronized (mRadioServicelock) {
                mIFMRadioService = null;
            }
        }
    };
    /**
     * Receives every asynchronous result from the radio service on a binder thread; cmd selects
     * the kind of result, named in each case's log text, result 0 marks failure for the commands
     * that check it, and value carries the numeric payload as a decimal string.
     */
    protected IFMRadioServiceCallback mCallback = new IFMRadioServiceCallback.Stub() {

        public void onCommandComplete(int cmd, int result, String value)
                throws RemoteException {
            synchronized (mDestroyState) {
                // only the disable-complete command is handled once disabling has started
                if (mDisableStarted && cmd != 10) {
                    Logger.d(TAG, "Command ignored: " + cmd);
                    return;
                }
            }

            // Captured once per callback and used as the last-listened time for seek results and
            // scan steps; the tune case takes its own timestamp.
            long UTCTime = Calendar.getInstance(TimeZone
                    .getTimeZone("UTC")).getTimeInMillis();

            RDSProvider provider = RDSProvider.INSTANCE;

            switch (cmd) {
                case 9:
                    Logger.d(TAG, "OnCommandCompleteListener : FM_CMD_ENABLE_COMPLETE = "
                            + result);
                    // A zero result means the enable failed; onEnableFailed either tells the UI or
                    // toasts and stops the service.
                    if (result == 0) {
                        Logger.e(TAG, "OnCommandCompleteListener : FM_CMD_ENABLE_COMPLETE failed");
                        onEnableFailed();
                    } else {
                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "FM_CMD_ENABLE_COMPLETE: Bind to FMRadioService success!");
                        onEnableComplete();
                    }
                    break;

                case 10:
                    Logger.d(TAG, "Power off fmradio device cmd complete! = "
                            + result);
                    onDisableComplete();
                    break;

                case 2:
                    // Clears the scanning flag first so binder calls to isScanning see the scan as
                    // finished before clients are told; clients receive the last station found as
                    // data.
                    mIsScanning = false;
                    Logger.d(TAG, "OnCommandCompleteListener : FM_CMD_SCAN_COMPLETE = "
                            + result + " mCurFreq = " + mCurFreq);
                    Logger.d(TAG, "OnCommandCompleteListener : scan completed value:"
                            + value);
                    invokeCallback(FMPS_SCAN_COMPLETE, true, mCurFreq);
                    // update SCAN notification

                    if (mAudioDeviceController != null
                            && mAudioDeviceController.getAudioState().getRoutedDevice()
                            != AudioDeviceType.None) {
                        mPlayerNotification.showRadioOnNotification(
                                MotoFMPlayerService.this,
                                FormatUtilsKt.frequencyFormat(mCurFreq, MotoFMPlayerService.this),
                                getStationName());
                    }

                    //SCAN checkin
                    CheckinMethods.scan(scanCount, mBand, scanRdsCount, true);
                    // Counters are reset so a later abort (cmd 3), which reports only when
                    // scanCount > 0, does not report this scan again.
                    scanCount = 0;
                    scanRdsCount = 0;

                    if (!isScanForceStop){
                        // update lockscreen SCAN
                        updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                    }
                    break;

                case 0:
                    Logger.d(TAG, "OnCommandCompleteListener : FM_CMD_TUNE_COMPLETE = "
                            + result + "value = " + value);
                    // On failure clients get the unchanged mCurFreq and nothing else is updated.
                    if (result == 0) {
                        invokeCallback(FMPS_TUNE_COMPLETE, false, mCurFreq);
                    } else {
                        // Order: store the new frequency, clear RDS because the previous station's
                        // PS and RT no longer apply, find the station again, then stamp
                        // last-listened time and bump the preset tune count for the new frequency.
                        mCurFreq = Integer.parseInt(value);
                        saveStationInfo();
                        provider.clear();
                        synchronized (mCurrentStationLock) {
                            mCurrentStation =
                                    CollectionsKt.firstOrNull(mStations, mCurrentStationPredicate);
                        }

                        Calendar utc = Calendar.getInstance(TimeZone
                                .getTimeZone("UTC"));
                        mRadioStationsInteractor.updateStationLastListenedTime(mCurFreq,
                                utc.getTimeInMillis());
                        mPresetInteractor.incrementTuneCount(mCurFreq);

                        // Background mode suppresses only the success callback; the failure
                        // callback above is sent regardless.
                        if (mIsBGMode) {
                            Logger.d(TAG, "UI not active");
                        } else {
                            Logger.d(TAG, "notify UI about FM_TUNE_SUCCEED ");
                            invokeCallback(FMPS_TUNE_COMPLETE, true, mCurFreq);
                        }

                        if (mAudioDeviceController != null
                                && mAudioDeviceController.getAudioState().getRoutedDevice()
                                != AudioDeviceType.None) {
                            mPlayerNotification.showRadioOnNotification(
                                    MotoFMPlayerService.this,
                                    FormatUtilsKt.frequencyFormat(
                                            mCurFreq, MotoFMPlayerService.this),
                                    getStationName());
                        }

                        // The first successful tune after a forced scan stop skips the lock-screen
                        // update and clears the flag, so later tunes update it again.
                        if (!isScanForceStop) {
                            // need to update lockscreen
                            // if FM tune success in lockscreen
                            updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                        }else {
                            isScanForceStop = false;
                        }

                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "fmradio set frequency succeed!");
                    }
                    break;

                case 1:
                    Logger.d(TAG, "OnCommandCompleteListener : FM_CMD_SEEK_COMPLETE = "
                            + result);
                    // Cleared before checking the result so a failed seek still allows the next
                    // seek.
                    mIsSeeking = false;
                    if (result == 0) {
                        invokeCallback(FMPS_SEEK_COMPLETE, false, mCurFreq);
                    } else {
                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "seek completed, frequency = " + value);
                        int oldFreq = mCurFreq;
                        mCurFreq = Integer.parseInt(value);
                        saveStationInfo();
                        provider.clear();
                        synchronized (mCurrentStationLock) {
                            mCurrentStation = CollectionsKt.firstOrNull(
                                    mStations, mCurrentStationPredicate);
                        }

                        mRadioStationsInteractor.updateStationLastListenedTime(
                                mCurFreq, UTCTime);

                        // A seek that returns the same frequency at a region edge counts as
                        // hitting the limit: for example, seeking upward from the region's maximum
                        // and getting the maximum back sends FMPS_SEEK_REACHED_LIMIT instead of
                        // FMPS_SEEK_COMPLETE.
                        if ((oldFreq == mCurFreq)
                                && ((mCurFreq == CurrentRegion.INSTANCE.getMaxFrequency() ||
                                (mCurFreq == CurrentRegion.INSTANCE.getMinFrequency())))) {
                            Logger.d(TAG, "OnCommandCompleteListener : "
                                    + "seek opt reach limit");
                            invokeCallback(FMPS_SEEK_REACHED_LIMIT, true, mCurFreq);
                        } else {
                            // if scanning - check if freq already in list and add if not
                            if (mIsScanning) {
                                RadioStation station = mRadioStationsInteractor
                                        .findStation(mCurFreq);

                                if (station == null)
                                    mRadioStationsInteractor.addStation(new RadioStation(
                                            null,
                                            mCurFreq,
                                            UTCTime,
                                            false,
                                            null,
                                            null));

                            }

                            invokeCallback(FMPS_SEEK_COMPLETE, true, mCurFreq);
                            // need to update lockscreen
                            // if FM seek sucess in lockscreen
                            updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                        }

                        if (mAudioDeviceController != null
                                && mAudioDeviceController.getAudioState().getRoutedDevice()
                                != AudioDeviceType.None) {
                            mPlayerNotification.showRadioOnNotification(
                                    MotoFMPlayerService.this,
                                    FormatUtilsKt.frequencyFormat(
                                            mCurFreq,
                                            MotoFMPlayerService.this),
                                    getStationName());
                        }
                    }
                    break;

                // PI, RT+ and PTY results are only logged; only PS and RT reach the RDS provider.
                case 6:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_RDS_PI_AVAILABLE = " + result);
                    Logger.d(TAG, "PI value = " + value);
                    break;
                case 4:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_RDS_PS_AVAILABLE = " + result);
                    Logger.d(TAG, "PS value = " + value);
                    // RDS arriving while the screen is off or audio focus is lost is dropped;
                    // return and break have the same effect at this point.
                    if (mIgnoreRdsEvent || mAudioLoss) {
                        Logger.d(TAG,
                                "RDS information was ignored by UI.");
                        return;
                    }

                    // Only trimmed text that RDSUtils.isReadable accepts is passed on; the
                    // provider's stream then drives mRDSObserver, and each accepted PS counts
                    // toward the scan's RDS total.
                    String ps = value.trim();
                    if (RDSUtils.isReadable(ps)) {
                        provider.updateRSDPS(ps);
                        scanRdsCount++;
                    }
                    break;

                case 5:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_RDS_RT_AVAILABLE = " + result);
                    Logger.d(TAG, "RT value = " + value);

                    if (mIgnoreRdsEvent || mAudioLoss) {
                        Logger.d(TAG,
                                "RDS information was ignored by UI.");
                        return;
                    }

                    String rt = value.trim();
                    if (RDSUtils.isReadable(rt)) {
                        provider.updateRDSRT(rt);
                    }
                    break;

                case 8:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_RDS_RTPLUS_AVAILABLE = " + result);
                    Logger.d(TAG, "RTPLUS value = " + value);
                    break;
                case 7:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_RDS_PTY_AVAILABLE = " + result);
                    Logger.d(TAG, "PTY value = " + value);
                    break;

                // Enabling RDS clears previously received PS and RT.
                case 20:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_ENABLE_RDS_DONE = " + result);
                    provider.clear();
                    break;

                case 22:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_SET_VOLUME_DONE = " + result + " value = "
                            + value);
                    break;
                case 18:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_SET_AUDIOMUTE_DONE = " + result + " value = "
                            + value);
                    // The mute state reported in value is forwarded to clients as the callback
                    // data.
                    invokeCallback(FMPS_SETMUTE_COMPLETE, true, Integer.parseInt(value));
                    break;
                case 12:
                    // Same frequency bookkeeping as a successful tune, but the notification is
                    // shown without checking the routed audio device.
                    mCurFreq = Integer.parseInt(value);
                    saveStationInfo();
                    provider.clear();
                    synchronized (mCurrentStationLock) {
                        mCurrentStation = CollectionsKt.firstOrNull(
                                mStations, mCurrentStationPredicate);
                    }
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_GET_FREQ_DONE mCurFreq = " + mCurFreq);
                    mPlayerNotification.showRadioOnNotification(
                            MotoFMPlayerService.this,
                            FormatUtilsKt.frequencyFormat(mCurFreq, MotoFMPlayerService.this),
                            getStationName());
                    updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                    break;
                case 24:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_AUDIO_MODE_CHANGED = " + result);
                    // The new audio mode is stored so getAudioMode returns it, then forwarded to
                    // clients.
                    mAudioMode = Integer.parseInt(value);
                    invokeCallback(FMPS_AUDIO_MODE_CHANGED, true, mAudioMode);
                    break;
                case 3:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_ABORT_COMPLETE = " + result);
                    // A successful abort ends the scan and forwards value as data; a failed one
                    // only reports failure, leaving mIsScanning set.
                    if (result == 0) {
                        invokeCallback(FMPS_ABORT_COMPLETE, false, 0);
                    } else {
                        mIsScanning = false;
                        invokeCallback(FMPS_ABORT_COMPLETE, true, Integer.parseInt(value));
                        updateLockScreenControls(LOCKSCREEN_STATE_PAUSE);
                    }
                    // A partially finished scan is reported with the SIM region index instead of
                    // mBand and completed=false, and only when at least one station was found.
                    if (scanCount > 0) {
                        CheckinMethods.scan(scanCount, FMLocales.INSTANCE.getRegionIndexFromSIM(MotoFMPlayerService.this), scanRdsCount,false);
                        scanCount = 0;
                        scanRdsCount = 0;
                    }
                    break;
                case 19:
                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_SET_BAND_DONE. enabled RDS after changing band." + result);
                    // The band is read back from the service instead of trusting the requested
                    // one; RDS mode is then chosen for it, and a power-on that had to change band
                    // finishes here through onFMStackReady.
                    if (mIFMRadioService != null) {
                        mBand = mIFMRadioService.getBand();
                        Logger.d(TAG, "OnCommandCompleteListener : FM_CMD_SET_BAND_DONE. "
                                + "Band changed due to user selection. mBand = " + mBand);
                        invokeCallback(FMPS_BAND_CHANGED, true, mBand);
                    }
                    enableRdsByBand();
                    if (mInitSetBand) {
                        onFMStackReady();
                        mInitSetBand = false;
                    }
                    break;
                case 25:
                    // Each station found during a scan: the flag is set here as well, so a scan
                    // begun outside scan() is still tracked; the frequency is stored, new
                    // frequencies are added to the station list, and scanCount grows by one.
                    mIsScanning = true;
                    mCurFreq = Integer.parseInt(value);
                    saveStationInfo();
                    provider.clear();
                    synchronized (mCurrentStationLock) {
                        mCurrentStation =
                                CollectionsKt.firstOrNull(mStations, mCurrentStationPredicate);
                    }

                    RadioStation station = mRadioStationsInteractor.findStation(mCurFreq);

                    if (station == null) {
                        mRadioStationsInteractor.addStation(new RadioStation(
                                null,
                                mCurFreq,
                                UTCTime,
                                false,
                                null,
                                null));
                    }

                    if (mAudioDeviceController != null
                            && mAudioDeviceController.getAudioState().getRoutedDevice()
                            != AudioDeviceType.None) {
                        mPlayerNotification.showRadioOnNotification(
                                MotoFMPlayerService.this,
                                FormatUtilsKt.frequencyFormat(mCurFreq, MotoFMPlayerService.this),
                                getStationName());
                    }

                    Logger.d(TAG, "OnCommandCompleteListener : "
                            + "FM_CMD_SCANNING = " + result + " mCurFreq = " + mCurFreq);

                    invokeCallback(FMPS_SCANNING, true, mCurFreq);
                    scanCount++;
                    if (!isScanForceStop) {
                        //update lockscreen about FM scanning
                        updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                    }
                    break;
                default:
                    // Other commands are only logged; a zero result logs the same tune-error text
                    // for all of them.
                    Logger.d(TAG, "OnCommandCompleteListener : fmradio default cmd, cmd = " + cmd + " value = " + value);
                    if (cmd == 13) {
                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "FM_CMD_GET_MUTE_DONE = " + result);
                    } else if (cmd == 14) {
                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "FM_CMD_GET_VOLUME_DONE = " + result);
                    } else if (cmd == 16) {
                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "FM_CMD_GET_RSSI_DONE = " + result);
                    } else if (cmd == 17) {
                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "FM_CMD_SET_AUDIOMODE_DONE = " + result);
                    } else if (cmd == 21) {
                        Logger.d(TAG, "OnCommandCompleteListener : "
                                + "FM_CMD_DISABLE_RDS_DONE = " + result);
                    }
                    if (result == 0) {
                        Logger.d(TAG, "FM Tune frequency error!");
                    }
                    break;
            }
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            synchronized (mDestroyState) {
                // After a disable has started, only SERVICE_SELFSTOP is processed, so queued audio
                // or UI work cannot restart audio during shutdown.
                if (mDisableStarted && msg.what != SERVICE_SELFSTOP) {
                    Logger.d(TAG, "handleMessage ignored: " + msg.what);
                    return;
                }
            }

            switch (msg.what) {
                case ACTION_FM_REQUEST_AUDIO_FOCUS:
                    Logger.d(TAG,
                            "ACTION_FM_REQUEST_AUDIO_FOCUS");

                    // The O-and-later path uses the reusable AudioFocusRequest, older versions the
                    // listener-based call; only an immediate grant re-registers media buttons and
                    // informs clients.
                    int result = Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.O ? requestAudioFocusO() : requestAudioFocusPreO();

                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        registerMediaButton();
                        registerLockScreen();
                        updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                        updateLockScreenControls(RDS_CHANGED);
                        notifyAudioFocusGained();
                    }
                    break;
                case ACTION_FM_TOAST_FMSERVICE_BUSY_MSG:
                    Logger.d(TAG,
                            "FMSERVICE_BUSY_MSG");
                    toastNotice(R.string.fm_hw_already_running_msg);
                    break;
                case ACTION_FM_TOAST_ENABLE_ERROR_MSG:
                    Logger.d(TAG,
                            "ACTION_FM_TOAST_ENABLE_ERROR_MSG");
                    toastNotice(R.string.fm_poweron_failure_msg);
                    break;
                case AUDIOFOCUS_CHANGED:
                    // The focus code was boxed into msg.obj by mAudioFocusListener.
                    int focusChange = (Integer) msg.obj;
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Permanent loss stops the whole service. Marking the stop as without
                            // interaction makes onDestroy skip stopForeground(true).
                            Logger.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                            unregisterMediaButton();
                            CheckinMethods.updateStoppedVia(4);
                            sendEmptyMessage(SERVICE_SELFSTOP);
                            mStoppedWithoutInteraction = true;
                            mAudioFocusState = AudioFocusState.FOCUS_LOST;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // The stored DUCKING state makes the later gain resume with no delay.
                            Logger.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            //Duck Audio until Focus is gained
                            duckVolume();
                            mAudioFocusState = AudioFocusState.DUCKING;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Logger.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                            // A transient loss aborts a running scan, stops a recording with a
                            // toast, and pauses the sink; mAudioLoss is set only when the radio
                            // service is bound, since otherwise there is no audio to resume.
                            if (mIsScanning && getServiceState().stopScan()) {
                                // stop scan while focus is lost
                                isScanForceStop = true;
                                invokeCallback(FMPS_ABORT_SCAN, false, 0);
                            }
                            if (getServiceState().isFmRecordingOn()) {
                                getServiceState().stopRecording();
                                toastNotice(R.string.recording_finished);
                            }

                            if (mIFMRadioService != null) {
                                toggleAudioSink(false);
                                unregisterLockScreen();
                                mAudioLoss = true;
                            }
                            mAudioFocusState = AudioFocusState.FOCUS_LOST;
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Logger.d(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                            Message message = new Message();
                            message.what = AUDIO_GAIN_DELAYED;
                            // Resuming is delayed 0 ms after ducking and 1000 ms after a full
                            // loss. The state becomes FOCUSED at once and AUDIO_GAIN_DELAYED
                            // checks it again, so a loss arriving during the delay cancels the
                            // resume. Example: LOSS_TRANSIENT then GAIN resumes about 1 s later;
                            // CAN_DUCK then GAIN resumes on the next loop.
                            mHandler.sendMessageDelayed(message,
                                    mAudioFocusState == AudioFocusState.DUCKING ?
                                            0L : 1000L);
                            mAudioFocusState = AudioFocusState.FOCUSED;
                            break;
                        default:
                            Logger.e(TAG, "Unknown audio focus change code");
                            break;
                    }
                    break;
                case SERVICE_SELFSTOP:
                    Logger.d(TAG, "Initial thread to call stopSelf()");
                    // Checkin data is sent before the disable because it reads mRadioStartTime and
                    // the tab timing, both reset by it.
                    sendTurnOffCheckinMessages();
                    // Disabling runs on the executor behind any pending enable and can block on
                    // the remote call; TurnOffFMRadio finishes the stop itself when no disable
                    // starts.
                    mTurnOnOffExecutorService.execute(new TurnOffFMRadio());
                    break;
                case AUDIO_PATH_FREE:
                    Logger.d(TAG, "Serv-mHandler: AUDIO_PATH_FREE");
                    if (mAudioSink != null) {
                        mAudioSink.unmute();
                    }
                    break;
                case AUDIO_PATH_BUSY:
                    Logger.d(TAG, "Serv-mHandler: AUDIO_PATH_BUSY");
                    if (mAudioSink != null) {
                        mAudioSink.mute();
                    }
                    break;
                case AUDIO_GAIN_DELAYED:
                    Logger.d(TAG, "Serv-mHandler: AUDIO_GAIN_DELAYED");
                    // Only resumes if the service is still bound and no other focus change arrived
                    // during the delay; the unmute undoes a duck or mute before the sink is
                    // unpaused.
                    if ((mIFMRadioService != null) &&
                            (mAudioFocusState == AudioFocusState.FOCUSED)) {
                        mAudioSink.unmute();
                        toggleAudioSink(true);
                        registerMediaButton();
                        registerLockScreen();
                        updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                        updateLockScreenControls(RDS_CHANGED);
                        mAudioLoss = false;

                        if (mAudioDeviceController != null
                                && mAudioDeviceController.getAudioState().getRoutedDevice()
                                != AudioDeviceType.None) {
                            mPlayerNotification.showRadioOnNotification(
                                    MotoFMPlayerService.this,
                                    FormatUtilsKt.frequencyFormat(
                                            mCurFreq, MotoFMPlayerService.this),
                                    getStationName());
                        }
                    }
                    break;

                case AUDIO_START_DELAYED:
                    Logger.d(TAG, "Serv-mHandler: AUDIO_START_DELAYED");
                    // Unmutes the sink 500 ms after power-on began, unless focus was lost
                    // meanwhile.
                    if ((mAudioSink != null) &&
                            (mAudioFocusState == AudioFocusState.FOCUSED)) {
                        mAudioSink.unmute();
                    }
                    break;
                case ACTION_POWERON_FMBT:
                    Logger.d(TAG, "Serv-mHandler: ACTION_POWERON_FMBT");

                    // mute Audio, in case that something was leftover from
                    // a previous session
                    if (mAudioSink != null) {
                        mAudioSink.mute();
                    }
                    Message message = new Message();
                    message.what = AUDIO_START_DELAYED;
                    mHandler.sendMessageDelayed(message, 500L);
                    // Focus is marked held before it is actually requested in onEnableComplete, so
                    // AUDIO_START_DELAYED can unmute.
                    mAudioFocusState = AudioFocusState.FOCUSED;

                    // Turn the radio on off the main thread
                    mTurnOnOffExecutorService.execute(new TurnOnFMRadio());
                    break;

                case ACTION_SET_BAND:
                    Logger.d(TAG, "Serv-mHandler: ACTION_SET_BAND");
                    if (mIFMRadioService != null) {
                        int targetBand = (int) msg.obj;
                        try {
                            // Custom band parameters must be pushed before setBand so the service
                            // applies the new range to that band.
                            setCustomBandParamsIfNeeded(targetBand);
                            mIFMRadioService.setBand(targetBand);
                            // The scan requested by a region change starts right after setBand
                            // returns, not after the set-band-done command.
                            if (mScanAfterSetBand) {
                                mScanAfterSetBand = false;
                                getServiceState().scan();
                            }
                        } catch (RemoteException e) {
                            Logger.e(TAG, "setBand Failed: " + e.getMessage());
                        }
                    }
                    break;

                case ACTION_SEEK_CHANNEL:
                    Logger.d(TAG, "Serv-mHandler: ACTION_SEEK_CHANNEL");
                    if (mIFMRadioService != null) {
                        try {
                            // msg.obj carries the seek direction. A remote failure clears the
                            // seeking flag and reports a failed seek; with no service bound the
                            // flag is cleared without telling clients.
                            mIFMRadioService.seek((int) msg.obj);
                        } catch (RemoteException e) {
                            Logger.e(TAG, "seek Failed: " + e.getMessage());
                            // let UI know seek activity ended unsucessfully
                            mIsSeeking = false;
                            invokeCallback(FMPS_SEEK_COMPLETE, false, 0);
                        }
                    } else {
                        mIsSeeking = false;
                    }
                    break;

                case ACTION_SET_VOLUME:
                    Logger.d(TAG, "Serv-mHandler: ACTION_SET_VOLUME to " + msg.obj);
                    if (mIFMRadioService != null) {
                        try {
                            mIFMRadioService.setVolume((int) msg.obj);
                        } catch (RemoteException e) {
                            Logger.e(TAG, "setVolume Failed: " + e.getMessage());
                        }
                    }
                    break;

                case ACTION_SET_MUTE:
                    // 1 mutes and 0 unmutes the sink; any other flag does nothing.
                    int flag = (int) msg.obj;
                    Logger.d(TAG, "Serv-mHandler: ACTION_SET_MUTE, flag =" + flag);
                    if (mAudioSink != null) {
                        Logger.d(TAG, "mAudioSink not null");
                        if (flag == 1) {
                            mAudioSink.mute();
                        } else if (flag == 0) {
                            mAudioSink.unmute();
                        }
                    }
                    break;

                case ACTION_GET_RDS_TEXT:
                    Logger.d(TAG, "Serv-mHandler: ACTION_GET_RDS_TEXT");
                    // These messages only wake threads waiting on mLock.
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                    break;

                case ACTION_GET_RDS_VALUE:
                    Logger.d(TAG, "Serv-mHandler: ACTION_GET_RDS_VALUE");
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                    break;

                case ACTION_LOCKSCREEN_PLAYER_CHECK_STATUS:
                    Logger.d(TAG,
                            "ACTION_LOCKSCREEN_PLAYER_CHECK_STATUS");
                    break;

                case ACTION_NOTIFICATION_INIT_UPDATE:
                    Logger.d(TAG,
                            "ACTION_NOTIFICATION_INIT_UPDATE");
                    break;
                case ACTION_NOTIFICATION_FAV_TOGGLE:
                    // if lockscreen seek behavior was changed to seek by favorites manually,
                    // toggle lockscreen seek behavior
                    FMUtils.toggleLockScreenSeekBehaviorDefault(MotoFMPlayerService.this);
                    mPlayerNotification.showRadioOnNotification(
                            MotoFMPlayerService.this,
                            FormatUtilsKt.frequencyFormat(mCurFreq, MotoFMPlayerService.this),
                            getStationName());
                    break;
                case ACTION_NOTIFICATION_PLAY_PREV:
                    Logger.d(TAG, "ACTION_NOTIFICATION_PLAY_PREV");
                    // Direction 1 steps backward and 0 forward, matching tuneToFavStation's cases.
                    seekStation(1);
                    break;
                case ACTION_NOTIFICATION_PLAY_NEXT:
                    Logger.d(TAG, "ACTION_NOTIFICATION_PLAY_NEXT");
                    seekStation(0);
                    break;
                case ACTION_RECORDING_STARTED:
                    Logger.d(TAG, "OnCommandCompleteListener : FM_CMD_RECORDING_STARTED = "
                            + msg.arg1);
                    // On failure the recording flags are reset here, because recordingStarted sets
                    // them only on success.
                    invokeCallback(FMPS_RECORDING_STARTED, msg.arg1 == 1, 0);
                    if (msg.arg1 != 1) {
                        mRecordCmdOngoing = false;
                        mFmRecordingOn = false;
                        mRecordingName = null;
                    }
                    break;
                case ACTION_RECORDING_STOPPED:
                    Logger.d(TAG, "OnCommandCompleteListener : FM_CMD_RECORDING_STOPPED = "
                            + msg.arg1);
                    boolean success = (msg.arg1 == 1);
                    invokeMultiDataCallback(FMPS_RECORDING_STOPPED, success, msg.getData());
                    // On success the duration since mStartRecordTime goes to checkin; on failure
                    // the flags are reset here, covering a failed stop request from
                    // stopRecordingM, which never reaches recordingStopped.
                    if (success) {
                        CheckinMethods.recordingEvent(
                                System.currentTimeMillis() - mStartRecordTime, -1);
                    } else {
                        mFmRecordingOn = false;
                        mRecordCmdOngoing = false;
                        mRecordingName = null;
                    }
                    break;
                default:
                    Logger.d(TAG, "handler didn't recognize command");
                    break;
            }
        }
    };

    public static boolean isPowerOn() {
        // Reports the static power flag, so it answers even when no instance is running.
        return misPowerOn;
    }

    /**
     * Wires up data sources and receivers in dependency order: callback list, interactors and
     * station stream, notification, audio routing (whose state later receivers read), preferences
     * and saved frequency, AudioManager and media button receiver, the initial FMStateUNInit
     * state, then broadcast, phone, preference, theme, RDS and close-action listeners. No radio
     * work starts here; it begins with startFMRadioService.
     */
    public void onCreate() {
        Logger.d(TAG, "onCreate() called");
        super.onCreate();
        mFMPSCallbacks = new RemoteCallbackList<IMotoFMPlayerServiceCallback>();

        mRadioStationsInteractor = mDependencies.getRadioStationInteractor();
        mPresetInteractor = mDependencies.getPresetInteractor();
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mRadioStationsInteractor != null) {
            mRadioStationsStream = mRadioStationsInteractor.getStationsStream();
            // observeForever keeps the list current without a lifecycle owner; onDestroy removes
            // the observer.
            mRadioStationsStream.observeForever(mRadioStationsObserver);
        }

        mPlayerNotification = new FMPlayerNotification(this);

        mAudioDeviceController = mDependencies.getAudioDeviceController();
        mAudioDeviceController.init();
        registerAudioStateReceiver();

        mAudioDeviceObserver = new AudioDeviceObserver(this, mAudioDeviceController.getAudioState());
        mAudioDeviceObserver.registerAudioStateReceiver();

        mPreferences =
                getSharedPreferences("fmradio.FMPlayer", Context.MODE_PRIVATE);
        // Restores the last frequency so the notification and the default action can use it before
        // the radio reports anything.
        mCurFreq = mPreferences.getInt("current_freq", DEFAULT_FREQUENCY);

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ComponentName eventReceiver =
                new ComponentName(getPackageName(), FMReceiver.class.getName());
        am.registerMediaButtonEventReceiver(eventReceiver);

        mServiceState = new FMStateUNInit();

        registerLocalBroadcastListener();
        registerBroadcastListener();

        mRdsMode = RDS_MODE_DISABLED;

        registerPhoneStateListener();
        mPreferenceChangeListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(
                            SharedPreferences sharedPreferences, String key) {
                        // A change to the "fm" key in either preferences file switches to the
                        // current region's band and asks for a rescan; only FMStateReady.setBand
                        // queues ACTION_SET_BAND, the other states return false.
                        if ("fm".equals(key)) {
                            // Region changed: switch to its band and rescan
                            int band = CurrentRegion.INSTANCE.getCurrentRegion().getBand();
                            mScanAfterSetBand = true;
                            getServiceState().setBand(band);
                        }
                    }
                };

        CurrentTheme.INSTANCE.registerOnThemeChangeListener(mThemeChangeListener);

        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        // Registered on both the default preferences and the private "fmradio.FMPlayer" file,
        // since initFMBand writes "fm" to the latter.
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);

        RDSProvider.INSTANCE.getRdsStream().observeForever(mRDSObserver);

        registerCloseActionReceiver();
    }

    private void registerCloseActionReceiver() {
        // The receiver's callback runs handleCloseAction; onDestroy unregisters it.
        mCloseActionReceiver = new CloseActionReceiver(getApplicationContext());
        mCloseActionReceiver.register(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                handleCloseAction();
                return null;
            }
        });
    }

    private void unregisterCloseActionReceiver() {
        mCloseActionReceiver.unregister();
        mCloseActionReceiver = null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand() called");

        // Read before the disable check only for logging.
        int serviceState = getServiceState().curServiceState();
        Logger.d(TAG, "onStartCommand: service state = [" + serviceState + "]");

        String action = null;
        if (intent != null) {
            action = intent.getAction();
            Logger.d(TAG, "onStartCommand: action = [" + action + "]");
        }

        synchronized (mDestroyState) {
            // Check for inaccuracy in the service state after the first disable command
            if (mDisableStarted) {
                Logger.d(TAG, "Disable has been called, checking for inconsistent state...");
                if (mIFMRadioService != null) {
                    try {
                        if (!mIFMRadioService.isFmOn()) {
                            Logger.d(TAG, "Service state is inconsistent, shutting down");
                            if (action != null
                                    && !ACTION_STOP.equals(action)) {
                                toastNotice(R.string.fm_poweron_failure);
                            }
                            onDisableComplete();
                        }
                    } catch (RemoteException e) {
                        Logger.e(TAG, "Failed to check if lower layer is on", e);
                    }
                }

                Logger.d(TAG, "intent ignored: " + action);
                return START_STICKY;
            }
        }

        if (action != null) {
            Logger.d(TAG,
                    "onStart() called by the FM Radio Widget/Lockscreen Player");

            switch (action) {
                case ACTION_STOP:
                    handleStopAction();
                    break;
                case ACTION_PLAY:
                    try {
                        handlePlayAction();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_MEDIA_BUTTON:
                    KeyEvent keyEvent =
                            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    try {
                        handleMediaButtonAction(keyEvent);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case LOCKSCREEN_FM_PLAY_PREV:
                case NOTIFICATION_FM_PLAY_PREV:
                    // Returns early when the handler aborted a scan instead of seeking.
                    if(handleLockscreenNextPreviousAction(false)) {
                        return START_STICKY;
                    }
                    break;
                case LOCKSCREEN_FM_PLAY_NEXT:
                case NOTIFICATION_FM_PLAY_NEXT:
                    if(handleLockscreenNextPreviousAction(true)) {
                        return START_STICKY;
                    }
                    break;
                case NOTIFICATION_FM_FV_TOGGLE:
                    handleFavoriteToggleAction();
                    break;
                case "com.motorola.fmplayer.SLEEP_TIMER_ACTION":
                    handleSleepTimerAction();
                    break;
                case "com.motorola.fmplayer.antenna.unavailable":
                    handleAntennaAction();
                    break;
                case ACTION_TUNE_TO:
                    int frequency =
                            intent.getIntExtra(EXTRA_STATION_FREQUENCY, -1);
                    String stationName = intent.getStringExtra(EXTRA_STATION_NAME);
                    try {
                        handleTuneToAction(frequency, stationName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_SCAN:
                    try {
                        handleScanAction();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_PLAY_FAVORITE:
                    try {
                        handlePlayFavoriteAction();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    Logger.d(TAG, "onStartCommand: unknown action - " + action);
                    break;
            }
        } else {
            Logger.d(TAG, "onStart() called by the FM Radio app");
        }

        return START_STICKY;
    }

    private void handleCloseAction() {
        Logger.d(TAG, "handleCloseAction() called");
        mPlayerNotification.cancelNotifications();
        // When powered on, the self-stop path disables the hardware first; otherwise the stop
        // completes at once.
        if (misPowerOn) {
            sendEmptyMessage(SERVICE_SELFSTOP);
        } else {
            onDisableComplete();
        }
    }

    private void handleStopAction() {
        Logger.d(TAG, "handleStopAction() called");
        CheckinMethods.updateStoppedVia(1);
        // Stopping goes through CloseActionReceiver rather than here; the callback set in
        // registerCloseActionReceiver calls handleCloseAction.
        CloseActionReceiver.sendCloseMessage(this);
    }

    private void handlePlayAction() throws RemoteException {
        Logger.d(TAG, "handlePlayAction() called");
        startFM();
    }

    private void handleMediaButtonAction(@NonNull KeyEvent keyEvent) throws RemoteException {
        Logger.d(TAG, "handleMediaButtonAction() called with: event = [" + keyEvent + "]");
        int eventKeyCode = keyEvent.getKeyCode();

        // The notification is refreshed before any key is handled.
        mPlayerNotification.showRadioOnNotification(
                this,
                FormatUtilsKt.frequencyFormat(mCurFreq, MotoFMPlayerService.this),
                getStationName());

        switch (eventKeyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The hook and play/pause keys toggle by power state; pause and stop keys use the
                // same stop path.
                if (getServiceState().isPowerOn()) {
                    stopIfInBackground(false);
                    CheckinMethods.updateStoppedVia(5);
                } else {
                    startFM();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                startFM();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stopIfInBackground(false);
                CheckinMethods.updateStoppedVia(5);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                handleMediaNextPrevious(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                handleMediaNextPrevious(true);
                break;
            default:
                break;
        }
    }

    private void handleMediaNextPrevious(boolean toPrevious) {
        Logger.d(TAG, "handleMediaNextPrevious() called with: mediaPrevious = [" + toPrevious + "]");
        // Ignored during a call or while the antenna is busy. A running scan is aborted instead of
        // seeking, and with no service bound or a seek in progress nothing happens.
        if (isCallStateIdle() && !FMUtils.isAntennaBusy(this)) {
            if (mIsScanning && getServiceState().stopScan()) {
                Logger.w(TAG, "handleMediaNextPrevious: aborting scan and quitting");
                invokeCallback(FMPS_ABORT_SCAN, false, 0);
            } else if (mIFMRadioService != null && !mIsSeeking) {
                Logger.d(TAG, "handleMediaNextPrevious: while FM Radio is on");
                sendEmptyMessage(toPrevious ? ACTION_NOTIFICATION_PLAY_PREV
                        : ACTION_NOTIFICATION_PLAY_NEXT);
            }
        } else {
            Logger.w(TAG, "handleMediaNextPrevious: quitting, in a call or antenna busy");
        }
    }

    /**
     * Returns true only when it aborted a scan, telling onStartCommand to return early.
     */
    private boolean handleLockscreenNextPreviousAction(boolean toNext) {
        Logger.d(TAG, "handleLockscreenNextPreviousAction() called with: isNext = [" + toNext + "]");
        if (mIsScanning && getServiceState().stopScan()) {
            Logger.d(TAG, "handleLockscreenNextPreviousAction: aborting scan and quitting");
            invokeCallback(FMPS_ABORT_SCAN, false, 0);
            return true;
        }
        // Evaluates as (in a call and service unbound) or antenna busy: the app is opened, the
        // shade collapsed and the service stopped.
        if (!isCallStateIdle() && mIFMRadioService == null || FMUtils.isAntennaBusy(this)) {
            launchFMApp("com.motorola.fmplayer.LAUNCH_FM_APP_ACTION");
            collapseStatusBar();
            sendEmptyMessage(SERVICE_SELFSTOP);
        } else if (mIFMRadioService != null) {
            Logger.d(TAG,
                    "handleLockscreenNextPreviousAction: mIFMRadioService != null");
            // Bound but in a call: only the app is opened. Idle with focus lost: focus is
            // requested and playback resumes instead of seeking. Otherwise a seek message is
            // queued unless one is running.
            if (!isCallStateIdle()) {
                launchFMApp("com.motorola.fmplayer.LAUNCH_FM_APP_ACTION");
                collapseStatusBar();
            } else {
                Logger.d(TAG, "handleLockscreenNextPreviousAction: LockScreenPause=false");
                if (mAudioLoss) {
                    Logger.d(TAG, "handleLockscreenNextPreviousAction: mAudioLoss=true");
                    int result = Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.O ? requestAudioFocusO() : requestAudioFocusPreO();
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        toggleAudioSink(true);
                        registerMediaButton();
                        registerLockScreen();
                        updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                        updateLockScreenControls(RDS_CHANGED);
                        mAudioLoss = false;
                        mPlayerNotification.showRadioOnNotification(
                                MotoFMPlayerService.this,
                                FormatUtilsKt.frequencyFormat(mCurFreq, this),
                                getStationName());
                        notifyAudioFocusGained();
                    }
                } else if (!mIsSeeking) {
                    Logger.d(TAG,
                            "received FM_PLAY_PREV while FM Radio is on");
                    sendEmptyMessage(toNext ? ACTION_NOTIFICATION_PLAY_NEXT
                            : ACTION_NOTIFICATION_PLAY_PREV);
                }
            }
        }
        return false;
    }

    private void handleFavoriteToggleAction() {
        Logger.d(TAG, "handleFavoriteToggleAction() called");
        // Delayed by the platform's medium animation time before the notification is redrawn.
        mHandler.sendEmptyMessageDelayed(ACTION_NOTIFICATION_FAV_TOGGLE,
                getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    private void handleSleepTimerAction() {
        Logger.d(TAG, "handleSleepTimerAction() called");
        // Only acts when the radio is powered on.
        if (misPowerOn) {
            CheckinMethods.updateStoppedVia(6);
            stopIfInBackground(false);
        }
    }

    private void handleAntennaAction() {
        Logger.d(TAG, "handleAntennaAction() called");
        // The stop counts as without interaction only when the radio was on, which decides whether
        // onDestroy calls stopForeground(true).
        mStoppedWithoutInteraction = misPowerOn;
        CheckinMethods.updateStoppedVia(7);
        sendEmptyMessage(SERVICE_SELFSTOP);
    }

    private void handleTuneToAction(int frequencyExtra, String stationName)
            throws RemoteException {
        Logger.d(TAG, "handleTuneToAction() called with: frequency = [" + frequencyExtra + "], stationName = [" + stationName + "]");
        executeOrScheduleOnReadyAction(new TuneOnReadyAction(frequencyExtra, stationName));
    }

    private void handleScanAction() throws RemoteException {
        Logger.d(TAG, "handleScanAction() called");
        executeOrScheduleOnReadyAction(new ScanOnReadyAction());
    }

    private void handlePlayFavoriteAction() throws RemoteException {
        Logger.d(TAG, "handlePlayFavoriteAction() called");
        executeOrScheduleOnReadyAction(new PlayFavoriteOnReadyAction());
    }

    /**
     * Stores the request, then runs it at once when the radio is on and start conditions hold,
     * opening the app as well; otherwise startFM binds the radio service and onFMStackReady runs
     * the stored request after enabling. A running scan is aborted first so the request is not
     * mixed with scan results.
     */
    private void executeOrScheduleOnReadyAction(@NonNull OnReadyAction onReadyAction) throws RemoteException {
        Logger.d(TAG, "executeOrScheduleOnReadyAction() called with: onReadyAction = [" + onReadyAction + "]");
        mPlayerNotification.showRadioOnNotification(
                this,
                FormatUtilsKt.frequencyFormat(mCurFreq, MotoFMPlayerService.this),
                getStationName());
        if (mIsScanning && getServiceState().stopScan()) {
            invokeCallback(FMPS_ABORT_SCAN, false, 0);
        }

        mOnReadyAction = onReadyAction;

        if (getServiceState().isPowerOn() && hasStartCondition()) {
            // processTuneAction reads mOnReadyAction, so it must still be set while processing and
            // is cleared only afterwards.
            processOnReadyAction(mOnReadyAction);
            mOnReadyAction = null;
            launchFMApp("com.motorola.fmplayer.LAUNCH_FM_APP_ACTION");
        } else {
            startFM();
        }
    }

    private void registerPhoneStateListener() {
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Logger.d(TAG, "call state changed - " + state);
                if (mAudioSink != null) {
                    // Mutes during a call and unmutes when idle; only when a sink exists, and
                    // FMServiceStateBase.setMute refuses outside the ready state.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        getServiceState().setMute(0);
                    } else {
                        getServiceState().setMute(1);
                    }
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneStateListener() {
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }

    /**
     * Listens for routing changes from the audio state emitter through LocalBroadcastManager.
     * States settled by a stored preference are routed directly; an unroutable state with no UI
     * client stops the service, while with a client it stops recording and drops foreground so the
     * UI can decide; any other state refreshes the notification.
     */
    private void registerAudioStateReceiver() {
        if (mAudioStateChangeReceiver == null) {
            mAudioStateChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                        AudioState state =
                                (AudioState) intent.getSerializableExtra(AndroidAudioStateEmitter.EXTRA_AUDIO_STATE);
                        if (state == null) {
                            return;
                        }
                        Logger.d(TAG, "onReceive() called with: intent = [" + intent + "]");
                        boolean isTransientState = handleTransientState(state);

                        if (state.getRoutedDevice() == AudioDeviceType.None
                                && !isTransientState) {

                            Logger.d(TAG, "onReceive: route set to none and not a transient state, service should be stopped");

                            if(!hasRegisteredCallbacks()) {
                                // Checkin can throw IllegalStateException here; it is caught so
                                // the stop still happens.
                                try{
                                    CheckinMethods.updateStoppedVia(2);
                                }catch(IllegalStateException ise) {
                                    Logger.d(TAG, "Failed in calling checkin");
                                }
                                mStoppedWithoutInteraction = true;
                                sendEmptyMessage(SERVICE_SELFSTOP);
                            } else{
                                getServiceState().stopRecording();
                                stopForeground(Service.STOP_FOREGROUND_REMOVE);
                            }
                        } else {
                            getServiceState().showNotification();
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mAudioStateChangeReceiver,
                    new IntentFilter(AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED));
        }
    }

    private boolean hasRegisteredCallbacks() {
        return mFMPSCallbacks.getRegisteredCallbackCount() > 0;
    }

    private void unRegisterAudioStateReceiver() {
        if (mAudioStateChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mAudioStateChangeReceiver);
            mAudioStateChangeReceiver = null;
        }
    }

    /**
     * Resolves conflict and confirm states from stored preferences and returns true only when a
     * preference gave an answer; with no answer the state stays pending and the caller decides
     * from the routed device. A negative answer on an antenna-disconnect confirm routes to none
     * and stops.
     */
    private boolean handleTransientState(@NonNull AudioState state) {
        Logger.d(TAG, "handleTransientState() called with: audioState = [" + state + "]");
        boolean ret = false;
        Context context = getApplicationContext();
        switch (state) {
            // Headset-versus-speaker conflict: an affirmative automatic-headset preference picks
            // the headset, a negative one the speaker.
            case HSBTAvailableSPKAudioConflict:
                switch (AudioRoutingPreferences.INSTANCE.getPrefAutomaticUseHS(context)) {
                    case AudioRoutingPreferences.PREF_AFFIRMATIVE:
                        mAudioDeviceController.routeAudioToHeadset();
                        ret = true;
                        break;
                    case AudioRoutingPreferences.PREF_NEGATIVE:
                        mAudioDeviceController.routeAudioToSpeaker();
                        ret = true;
                        break;
                    default:
                        break;
                }
                break;
            // Confirm states for speaker use follow the speaker-on-antenna-disconnect preference.
            case BTAvailableSPKAudioConfirm:
            case NoAvailableSPKAudioConfirm:
                switch (AudioRoutingPreferences.INSTANCE.getPrefSetSpkOnAntennaDisc(context)) {
                    case AudioRoutingPreferences.PREF_AFFIRMATIVE:
                        mAudioDeviceController.routeAudioToSpeaker();
                        ret = true;
                        break;
                    case AudioRoutingPreferences.PREF_NEGATIVE:
                        mAudioDeviceController.routeToNone();
                        stopIfInBackground(true);
                        ret = true;
                        break;
                    default:
                        break;
                }
                break;
            // Headset-versus-Bluetooth conflict: affirmative picks the headset, negative
            // Bluetooth.
            case HSBTAvailableBTAudioConflict:
                switch (AudioRoutingPreferences.INSTANCE.getPrefAutomaticUseHS(context)) {
                    case AudioRoutingPreferences.PREF_AFFIRMATIVE:
                        mAudioDeviceController.routeAudioToHeadset();
                        ret = true;
                        break;
                    case AudioRoutingPreferences.PREF_NEGATIVE:
                        mAudioDeviceController.routeAudioToBluetooth();
                        ret = true;
                        break;
                    default:
                        break;
                }
                break;
            case HSAvailableSPKAudioConflict:
                switch (AudioRoutingPreferences.INSTANCE.getPrefAutomaticUseHS(context)) {
                    case AudioRoutingPreferences.PREF_AFFIRMATIVE:
                        mAudioDeviceController.routeAudioToHeadset();
                        ret = true;
                        break;
                    case AudioRoutingPreferences.PREF_NEGATIVE:
                        mAudioDeviceController.routeAudioToSpeaker();
                        ret = true;
                        break;
                    default:
                        break;
                }
                break;
            // Bluetooth confirm follows the Bluetooth-on-antenna-disconnect preference.
            case BTAvailableBTAudioConfirm:
                switch (AudioRoutingPreferences.INSTANCE.getPrefSetBTOnAntennaDisc(context)) {
                    case AudioRoutingPreferences.PREF_AFFIRMATIVE:
                        mAudioDeviceController.routeAudioToBluetooth();
                        ret = true;
                        break;
                    case AudioRoutingPreferences.PREF_NEGATIVE:
                        mAudioDeviceController.routeToNone();
                        stopIfInBackground(true);
                        ret = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return ret;
    }

    public void updateLockScreenControls(String action) {
        switch (action) {
            case LOCKSCREEN_STATE_PLAY:
                return;
            case RDS_CHANGED:
                return;
            case LOCKSCREEN_STATE_PAUSE:
                return;
            default:
                return;
        }
    }

    private String getCurrStationFreq() {
        String frequency = FormatUtilsKt.frequencyFormat(mCurFreq, this);
        return getResources().getString(R.string.fm_notification_tag, frequency);
    }

    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "onBind() called.  intent.getAction() = " + action);
        // Each bind receives the same stub.
        return mBinder;
    }

    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind() called");
    }

    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind() called");
        super.onUnbind(intent);
        // When unbound outside the ready state the service drops its foreground status; returning
        // true asks the system to call onRebind on the next bind.
        if (getServiceState().curServiceState() != SERVICE_READY) {
            stopForeground(true);
            if (mReceiver != null) {
                Logger.d(TAG, " unregister Receiver.");
            }
        }
        mBinder = null;
        return true;
    }

    /**
     * Tears down in an order that stops new work first: listeners and the executor (shutdownNow
     * interrupts pending enable or disable), then observers, receivers and focus, then the radio
     * service link under mRadioServicelock, the callback list and queued messages, and finally
     * preferences and audio routing.
     */
    public void onDestroy() {
        Logger.d(TAG, "onDestroy() called, curState = " + getServiceState().curServiceState());
        CurrentTheme.INSTANCE.unregisterOnThemeChangeListener(mThemeChangeListener);
        RDSProvider.INSTANCE.getRdsStream().removeObserver(mRDSObserver);
        mTurnOnOffExecutorService.shutdownNow();
        unregisterCloseActionReceiver();

        if (mStoppedWithoutInteraction) {
            mStoppedWithoutInteraction = false;
        } else {
            stopForeground(true);
        }

        // Removed unconditionally, so onCreate must have set the stream.
        mRadioStationsStream.removeObserver(mRadioStationsObserver);

        unregisterLocalBroadcast();

        unregisterPhoneStateListener();

        abandonAudioFocus();

        if (mReceiver != null) {
            Logger.d(TAG, " unregister Receiver.");
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        am = null;

        // Later getServiceState calls get a fresh FMStateUNInit, so late binder calls are refused
        // instead of failing.
        mServiceState = null;

        synchronized (mRadioServicelock) {
            if (mIFMRadioService != null) {
                try {
                    mIFMRadioService.unregisterCallback(mCallback);
                    Logger.d(TAG, "OnDestroy(): unregister FMRadioService callback");
                    mIFMRadioService = null;
                } catch (RemoteException e) {
                    Logger.e(TAG, "unregisterCallback Failed: " + e.getMessage());
                }
            }

            if (mConnection != null) {
                Logger.d(TAG, " calling unbindService().");
                try {
                    // Unbinding an already unbound connection throws; the exception is only
                    // logged.
                    unbindService(mConnection);
                } catch (Exception e) {
                    Logger.d(TAG, "unbind failed, means already unbinded so not necessary");
                }

                mConnection = null;
            }
        }

        mCallback = null;

        if (mFMPSCallbacks != null) {
            mFMPSCallbacks.kill();
        }

        // Pending messages are removed while mHandler is still set; after it is nulled,
        // sendEmptyMessage and sendMessage do nothing.
        removeQueuedMessage();
        mHandler = null;
        misPowerOn = false;

        if (mPreferenceChangeListener != null) {
            mPreferences
                    .unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
            PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
            mPreferenceChangeListener = null;
        }

        unRegisterAudioStateReceiver();
        if (mAudioDeviceObserver != null) {
            mAudioDeviceObserver.unRegisterAudioStateReceiver();
        }
        mAudioDeviceController.deInit();

        super.onDestroy();
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            abandonAudioFocusO();
        } else {
            abandonAudioFocusPreO();
        }
        // Marking audio as lost makes the next requestAudioFocusToAM ask AudioManager again.
        mAudioLoss = true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the task releases audio routing and stops the radio through the normal
        // self-stop path.
        mAudioDeviceController.deInit();
        sendEmptyMessage(SERVICE_SELFSTOP);
    }

    private void registerBroadcastListener() {
        if (mReceiver == null) {
            // Handler to catch all App/System status changes
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }

                    Logger.d(TAG, "Received intent: " + action);
                    switch (action) {
                        // Unplugging aborts a running scan; plugging in does nothing here.
                        case Intent.ACTION_HEADSET_PLUG:
                            int state = intent.getIntExtra("state", 0);
                            boolean plugged = (state == STEREO_HEADSET) || (state == OMTP_HEADSET) || (state == STEREO_HEADSET_APP3);
                            if (!plugged) {
                                stopScanningIfNeeded();
                            }
                            break;
                        case Intent.ACTION_SCREEN_OFF:
                            Logger.d(TAG, "ACTION_SCREEN_OFF - ignoring RDS events");
                            mIgnoreRdsEvent = true;
                            break;
                        case Intent.ACTION_SCREEN_ON:
                            Logger.d(TAG, "ACTION_SCREEN_ON - enabling RDS events");
                            mIgnoreRdsEvent = false;
                            break;
                        case Intent.ACTION_MEDIA_BAD_REMOVAL:
                        case Intent.ACTION_MEDIA_EJECT:
                        case Intent.ACTION_MEDIA_UNMOUNTED:
                            mStorageDependencies.getFileSystemHelper().onMediaUnmounted();
                            break;
                        case Intent.ACTION_MEDIA_MOUNTED:
                            mStorageDependencies.getFileSystemHelper().onMediaMounted(
                                    MotoFMPlayerService.this);
                            break;
                        case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                            // Only FMStateReady mutes briefly; other states log and return.
                            getServiceState().setMuteTransient();
                            break;

                        case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                            String phoneState =
                                    intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                            if (phoneState != null) {
                                switch (phoneState) {
                                    case "OFFHOOK": // TelephonyManager.EXTRA_STATE_OFFHOOK, not a compile-time constant
                                    case "RINGING": // EXTRA_STATE_RINGING
                                        Logger.d(TAG,
                                                "ACTION_PHONE_STATE_CHANGED " + phoneState);
                                        // A ringing or off-hook call aborts any scan and stops
                                        // recording; ABORT_SCAN is sent even when no scan was
                                        // running.
                                        getServiceState().stopScan();

                                        if (getServiceState().isFmRecordingOn()) {
                                            getServiceState().stopRecording();
                                        }

                                        // let the UI know the scan was aborted
                                        invokeCallback(FMPS_ABORT_SCAN, false, 0);
                                        break;
                                    case "IDLE": // EXTRA_STATE_IDLE
                                        Logger.d(TAG, "ACTION_PHONE_STATE_CHANGED "
                                                + "CALL_STATE_IDLE");
                                        // Acts only when the radio came up during a call: audio is
                                        // turned on now and focus is requested 2 s later through
                                        // ACTION_FM_REQUEST_AUDIO_FOCUS.
                                        if ((mIFMRadioService != null) && !mFMAudioOnAtLaunch) {
                                            Logger.d(TAG, "ACTION_PHONE_STATE_CHANGED "
                                                    + "CALL_STATE_IDLE: calling toggleAudioSink(true), mFMStreamType = "
                                                    + ServiceFeatures.INSTANCE.getStreamType());
                                            if (mHandler != null) {
                                                Message msg = Message.obtain(mHandler,
                                                        ACTION_FM_REQUEST_AUDIO_FOCUS);
                                                mHandler.sendMessageDelayed(msg, 2000L);
                                            }
                                            toggleAudioSink(true);
                                            mFMAudioOnAtLaunch = true;
                                        }
                                        break;
                                }
                            }
                            break;
                        case ACTION_AUDIOPATH_FREE:
                            Logger.d(TAG, "Audio Path is availabel. " + intent.getIntExtra("state", 0));
                            if (mHandler != null)
                                sendEmptyMessage(AUDIO_PATH_FREE);
                            break;
                        case ACTION_AUDIOPATH_BUSY:
                            Logger.d(TAG, "Audio Path is unavailabel. " + intent.getIntExtra("state", 0));
                            if (mHandler != null)
                                sendEmptyMessage(AUDIO_PATH_BUSY);
                            break;
                        case "com.motorola.mod.action.MOD_ENUMERATION_DONE":
                            // When a mod declaring the audio protocol finishes enumerating while
                            // audio is routed to the speaker, the sink is routed to the speaker
                            // again.
                            if (mAudioDeviceController.getAudioState().getRoutedDevice() ==
                                    AudioDeviceType.Speaker) {
                                ModDevice modDevice = intent.getParcelableExtra("mod");
                                if (modDevice != null &&
                                        mAudioSink != null &&
                                        modDevice.hasDeclaredProtocol(ModProtocol.Protocol.MODS_AUDIO)) {
                                    mAudioSink.routeTo(AudioDeviceType.Speaker);
                                }
                            }
                            break;
                        case "com.motorola.mod.action.MOD_DETACH":
                            // On mod detach the sink is routed to the speaker again if that is the
                            // current route.
                            if (mDependencies.getAudioDeviceController().getAudioState().getRoutedDevice() ==
                                    AudioDeviceType.Speaker &&
                                    mAudioSink != null) {
                                mAudioSink.routeTo(AudioDeviceType.Speaker);
                            }
                            break;
                        default:
                            Logger.d(TAG, "onReceive: unknown action - " + action);
                            break;
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            Logger.d(TAG, "register headset plug in/out broadcasts");
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            Logger.d(TAG, "register the audio path change message");
            filter.addAction(ACTION_AUDIOPATH_FREE);
            filter.addAction(ACTION_AUDIOPATH_BUSY);

            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);

            // The general actions are registered without a permission.
            registerReceiver(mReceiver, filter);

            IntentFilter modFilter = new IntentFilter();
            modFilter.addAction("com.motorola.mod.action.MOD_ENUMERATION_DONE");
            modFilter.addAction("com.motorola.mod.action.MOD_DETACH");
            // The same receiver is registered a second time for the mod actions, accepting them
            // only from senders holding the mod permission.
            registerReceiver(mReceiver, modFilter, "com.motorola.mod.permission.MOD_INTERNAL", null);
        }
    }

    private void stopScanningIfNeeded() {
        // stopScan only runs while a scan is flagged, and clients hear about the abort only if the
        // radio accepted it.
        if (mIsScanning && getServiceState().stopScan()) {
            invokeCallback(FMPS_ABORT_SCAN, false, 0);
        }
    }

    /**
     * Drops queued messages so nothing runs against a destroyed service.
     */
    private void removeQueuedMessage() {
        if (mHandler != null) {
            mHandler.removeMessages(AUDIO_PATH_FREE);
            mHandler.removeMessages(AUDIO_PATH_BUSY);
            mHandler.removeMessages(ACTION_SET_BAND);
            mHandler.removeMessages(ACTION_SEEK_CHANNEL);
            mHandler.removeMessages(ACTION_SET_VOLUME);
            mHandler.removeMessages(ACTION_SET_MUTE);
            mHandler.removeMessages(ACTION_GET_RDS_TEXT);
            mHandler.removeMessages(ACTION_GET_RDS_VALUE);
            mHandler.removeMessages(SERVICE_SELFSTOP);
            mHandler.removeMessages(ACTION_NOTIFICATION_PLAY_PREV);
            mHandler.removeMessages(ACTION_NOTIFICATION_PLAY_NEXT);
            mHandler.removeMessages(ACTION_NOTIFICATION_INIT_UPDATE);
            mHandler.removeMessages(ACTION_NOTIFICATION_FAV_TOGGLE);
            mHandler.removeMessages(ACTION_LOCKSCREEN_PLAYER_CHECK_STATUS);
            mHandler.removeMessages(ACTION_FM_REQUEST_AUDIO_FOCUS);
            mHandler.removeMessages(ACTION_FM_TOAST_ENABLE_ERROR_MSG);
            mHandler.removeMessages(AUDIOFOCUS_CHANGED);
            mHandler.removeMessages(ACTION_GET_CURRENT_FREQ);
            mHandler.removeMessages(AUDIO_GAIN_DELAYED);
            mHandler.removeMessages(AUDIO_START_DELAYED);
        }
    }

    private void registerFMPSCallback(IMotoFMPlayerServiceCallback client) {
        // Null clients are ignored, as is registration after the list was killed.
        if ((client != null) && (mFMPSCallbacks != null)) {
            Logger.d(TAG, "register callback");
            mFMPSCallbacks.register(client);
        }
    }

    private void unregisterFMPSCallback(IMotoFMPlayerServiceCallback client) {
        if (mFMPSCallbacks != null) {
            mFMPSCallbacks.unregister(client);
        }
    }

    /**
     * Sends one event to every registered client; a RemoteException from one client is logged and
     * the loop continues, and finishBroadcast runs in finally so the list is released even if the
     * loop fails.
     */
    private void invokeCallback(int changed, boolean succeed, int data) {
        if (mFMPSCallbacks != null) {
            synchronized (mRemoteCallbackLock) {
                try {
                    int N = mFMPSCallbacks.beginBroadcast();
                    Logger.d(TAG, "invokeCallback: N of registered clients =" + N);
                    for (int i = 0; i < N; i++) {
                        try {
                            mFMPSCallbacks.getBroadcastItem(i).onCommandComplete(changed,
                                    succeed, data);
                        } catch (RemoteException e) {
                            Logger.e(TAG, "invokeCallback failed for " + i);
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "Begin broadcast failed: " + e);
                } finally {
                    Logger.d(TAG,
                            "calling mFMPSCallbacks.finishBroadcast()");
                    mFMPSCallbacks.finishBroadcast();
                }
            }
        }
    }

    /**
     * Same as invokeCallback but with a Bundle; with null data the loop runs without calling any
     * client.
     */
    private void invokeMultiDataCallback(
            int changed, boolean succeed, Bundle data) {
        if (mFMPSCallbacks != null) {
            synchronized (mRemoteCallbackLock) {
                try {
                    int N = mFMPSCallbacks.beginBroadcast();
                    Logger.d(TAG, "invokeMultiDataCallback: N of registered clients =" + N);
                    for (int i = 0; i < N; i++) {
                        try {
                            if (data != null)
                                mFMPSCallbacks.getBroadcastItem(i).onCommandCompleteMultiData(changed,
                                        succeed, data);
                        } catch (RemoteException e) {
                            Logger.e(TAG, "invokeMultiDataCallback failed for " + i);
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "Begin broadcast failed: " + e);
                } finally {
                    Logger.d(TAG,
                            "calling mFMPSCallbacks.finishBroadcast()");
                    mFMPSCallbacks.finishBroadcast();
                }
            }
        }
    }

    private void saveStationInfo() {
        // Defaults to 0, so the first save always writes unless mCurFreq is 0; later calls write
        // only on change.
        int freq = mPreferences.getInt("current_freq", 0);
        if (freq != mCurFreq) {
            mPreferences
                    .edit()
                    .putInt("current_freq", mCurFreq)
                    .apply();
        }
    }

    /**
     * Creates the audio sink on first use with the current route, the error callback and a
     * ServiceDelegate wrapping the proxy held at that moment, then pauses or unpauses it. With no
     * AudioManager (after onDestroy) it reports a failed power-on and creates nothing.
     */
    private void toggleAudioSink(boolean on) {
        Logger.d(TAG, "toggleAudioSink() called with: fmOn = [" + on + "]");
        if (mAudioSink == null) {
            if (am == null) {
                Logger.d(TAG, "startAudioSink miss called");
                invokeCallback(FMPS_POWERON_COMPLETE, false, 0);
                return;
            }

            mAudioSink = mDependencies.getAudioSink();
            AudioDeviceType routedDevice = mAudioDeviceController.getAudioState().getRoutedDevice();
            mAudioSink.initialize(
                    routedDevice, mAudioSinkError, new ServiceDelegate(mIFMRadioService));
        }

        if (on) {
            mAudioSink.unpauseAudioSink();
        } else {
            mAudioSink.pauseAudioSink();
        }
    }

    private void stopAudioSink() {
        if (mAudioSink != null) {
            mAudioSink.stopAudioSink();
            // The toast is posted to the handler so it shows on the main thread even when the
            // executor stops the sink.
            if (mFmRecordingOn && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toastNotice(R.string.recording_finished);
                    }
                });
            }
        }
    }

    private void stopSleepTimer() {
        // Turn off the sleep timer when FM is off
        try {
            // Sent as a service command; IllegalStateException, which startService can throw when
            // the app may not start services, is caught and logged.
            startService(new Intent(this, FMSleepTimerService.class)
                    .setAction("com.motorola.fmplayer.STOP_SLEEP_TIMER_ACTION"));
        } catch (IllegalStateException e) {
            Logger.d(TAG, "STOP_SLEEP_TIMER_ACTION failed");
        }
    }

    /**
     * Picks the band to enable. If the user already chose a region, it migrates stored data, reads
     * "fm" (default 16) and uses that region's band; otherwise it takes the SIM's region, saves it
     * and marks the choice made. Band 0 is used when no region resolves. Example: a first start
     * with a resolvable SIM saves the region, so the next start takes the first branch.
     */
    private int initFMBand() {
        SharedPreferences.Editor editor = mPreferences.edit();
        int targetBand;

        if (mPreferences.getInt("freq_band_selected", 0) == 1) {
            Logger.d(TAG, "initFMBand(): freq band already selected by user.");
            (new FMRegionMigration()).portRegionIfNeeded(mPreferences, this);
            int fmRegion = mPreferences.getInt("fm", 16);
            Region region = FMRegions.INSTANCE.getRegion(fmRegion);
            CurrentRegion.INSTANCE.setCurrentRegion(region);
            targetBand = (region != null) ? region.getBand() : 0;
        } else {
            int countryIndex = FMLocales.INSTANCE.getRegionIndexFromSIM(this);

            if (countryIndex != -1) {
                Region region = FMRegions.INSTANCE.getRegion(countryIndex);
                if (region != null) {
                    Logger.d(TAG, "initFMBand(): save selected region: regionIndex = " + region.getRegionId());
                    editor.putInt("fm", region.getRegionId())
                            .putInt("freq_band_selected", 1)
                            .apply();

                    CurrentRegion.INSTANCE.setCurrentRegion(region);
                    targetBand = region.getBand();
                } else {
                    targetBand = 0;
                }
            } else {
                targetBand = 0;
            }
            Logger.d(TAG, "getFMFreqBand():Select band by country. regionIndex =  " + countryIndex + " fmBand = " + targetBand);
        }

        return targetBand;
    }

    private void setCustomBandParams(Region region) {
        Logger.d("setCustomBandParams called with regionIndex = [" + region.getRegionId() + "], and region.band =  [" + region.getBand() + "] ");
        // Without a bound service the parameters are silently skipped.
        if (mIFMRadioService == null) {
            return;
        }

        try {
            mIFMRadioService.setCustomBand(region.getMinFreq(),
                    region.getMaxFreq(), region.getSteps(), region.getEmphasis());
        } catch (RemoteException e) {
            Logger.e(TAG, "setCustomBandParams failed: " + e.getMessage());
        }
    }

    /**
     * Band 0 enables RDS in the mode logged as RBDS (mRdsMode 1, setRdsEnable(true, 1)); any other
     * band uses mode 2 with setRdsEnable(true, 0). Repeating a mode makes no remote call: band 0
     * twice calls once, and moving from band 0 to another band calls once more. mRdsMode changes
     * even when no service is bound.
     */
    private void enableRdsByBand() {
        if ((mBand == 0)
                && (mRdsMode != 1)) {
            Logger.d(TAG, "enabling RDS in RBDS mode");
            mRdsMode = 1;

            if (mIFMRadioService != null) {
                try {
                    mIFMRadioService.setRdsEnable(true, 1);
                } catch (RemoteException e) {
                    Logger.e(TAG, "enableRDS Failed: " + e.getMessage());
                }
            }
        } else {
            if (mRdsMode != 2) {
                Logger.d(TAG, "enabling RDS in RDS mode");
                mRdsMode = 2;

                if (mIFMRadioService != null) {
                    try {
                        mIFMRadioService.setRdsEnable(true, 0);
                    } catch (RemoteException e) {
                        Logger.e(TAG, "enableRDS Failed: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Only re-requests focus when audio was lost; otherwise it returns true without calling
     * AudioManager. On a grant it restores media buttons, the sink, the notification and clients'
     * focus state.
     */
    private boolean requestAudioFocusToAM() {
        int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (mAudioLoss) {
            result = Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O ? requestAudioFocusO() : requestAudioFocusPreO();
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                registerMediaButton();
                registerLockScreen();
                updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                updateLockScreenControls(RDS_CHANGED);
                toggleAudioSink(true);
                mAudioLoss = false;
                getServiceState().showNotification();
                notifyAudioFocusGained();
            }
        }

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private int requestAudioFocusPreO() {
        // Uses the stream type the radio service reported on connect.
        return am.requestAudioFocus(mAudioFocusListener,
                ServiceFeatures.INSTANCE.getStreamType(),
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private int requestAudioFocusO() {
        if (mFocusRequest == null) {
            // Delayed focus gain is accepted, so the request can return
            // AUDIOFOCUS_REQUEST_DELAYED, which callers treat as not granted; the later grant
            // arrives through mAudioFocusListener as a GAIN change.
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build())
                    .setOnAudioFocusChangeListener(mAudioFocusListener)
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(true)
                    .build();
        }
        return am.requestAudioFocus(mFocusRequest);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void abandonAudioFocusO() {
        if (mFocusRequest != null) {
            // Abandoning through the same request object is required for AudioManager to match it;
            // the field is cleared so the next request is rebuilt.
            am.abandonAudioFocusRequest(mFocusRequest);
            mFocusRequest = null;
        }
    }

    private void abandonAudioFocusPreO() {
        am.abandonAudioFocus(mAudioFocusListener);
    }

    /**
     * Finishes power-on after the enable-complete command: records the session start, reads the
     * audio mode, starts audio and focus unless a call is active, switches to FMStateReady, then
     * either runs the pending action now or sets the band and defers it to the set-band-done
     * command.
     */
    private void onEnableComplete() {
        Logger.d(TAG, "onEnableComplete() called");
        misPowerOn = true;

        mRadioStartTime = System.nanoTime();

        if (mIFMRadioService != null) {
            try {
                mAudioMode = mIFMRadioService.getAudioMode();
                Logger.d(TAG, " mIFMRadioService.getAudioMode() returns: mAudioMode = " + mAudioMode);
            } catch (RemoteException e) {
                Logger.e(TAG, "getAudioMode Failed: "
                        + e.getMessage());
                mAudioMode = 0;
            }

            Logger.d(TAG, "Complete FM Radio PowerOn Sequence Succeeded!");

            // During a call the sink is created but stays paused and focus is not requested; the
            // phone-state IDLE branch resumes later.
            mFMAudioOnAtLaunch = isCallStateIdle();

            Logger.d(TAG, "check phone state, mFMAudioOnAtLaunch = " + mFMAudioOnAtLaunch);
            // toggle transducer based on current Route
            toggleAudioSink(mFMAudioOnAtLaunch);

            if (mFMAudioOnAtLaunch) {
                int result;
                Logger.d(TAG, "mFMStreamType = " + ServiceFeatures.INSTANCE.getStreamType());
                if (Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.O) {
                    result = requestAudioFocusO();
                } else {
                    result = requestAudioFocusPreO();
                }

                if (result ==
                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    registerMediaButton();
                    registerLockScreen();
                    updateLockScreenControls(LOCKSCREEN_STATE_PLAY);
                    updateLockScreenControls(RDS_CHANGED);
                    notifyAudioFocusGained();
                }
            }

            // The state becomes ready before onFMStackReady so the pending tune passes through
            // FMStateReady.tune instead of being refused.
            mServiceState = new FMStateReady();

            int startedCount = FMUtils.getMultiSkinStartupCount(getBaseContext());
            // -1 means the startup counter is not kept, so it is not incremented.
            if (startedCount != -1) {
                FMUtils.setMultiSkinStartupCount(getBaseContext(), ++startedCount);
            }

            startFeatureDiscoveryCounts();

            int currentBand = 0;

            try {
                currentBand = mIFMRadioService.getBand();
            } catch (RemoteException e) {
                Logger.w(TAG, "could not get band: " + e.getMessage());
            }

            // If getBand threw, currentBand stays 0 and matches only when mBand is 0; otherwise
            // setBand is called and onFMStackReady waits for the set-band-done command.
            if (currentBand == mBand) {
                Logger.d(TAG, "getBand() done. No need to set band.");
                enableRdsByBand();
                onFMStackReady();
            } else {
                Logger.d(TAG, "Set the FM framework service band based on mBand");
                try {
                    mIFMRadioService.setBand(mBand);
                    mInitSetBand = true;
                } catch (RemoteException e) {
                    Logger.e(TAG, "setBand Failed: " + e.getMessage());
                    invokeCallback(FMPS_BAND_CHANGED, false, mBand);
                }
            }

            // Clients hear about the power-on after the pending action was started or deferred.
            invokeCallback(FMPS_POWERON_COMPLETE, true, 0);
        }
    }

    private void startFeatureDiscoveryCounts() {
        mDependencies.getFeatureDiscoveryInteractor().incrementDiscoveryCount();

        if (mDependencies.getFeatureDiscoveryInteractor().isOlderUser()) {
            mDependencies.getFeatureDiscoveryInteractor().incrementRulesShown();
            mDependencies.getFeatureDiscoveryInteractor().setNotNowClickedTime(System.currentTimeMillis());
            mDependencies.getFeatureDiscoveryInteractor().setNewUser();
        }

        mDependencies.getFeatureDiscoveryInteractor().incrementFreqRuleCount();
    }

    private void onFMStackReady() {
        Logger.d(TAG, "onFMStackReady() called");
        processOnReadyAction(mOnReadyAction);
        mOnReadyAction = null;
    }

    /**
     * Chooses the handler by the request's type; null or any other type tunes to the saved
     * frequency.
     */
    private void processOnReadyAction(@Nullable OnReadyAction onReadyAction) {
        Logger.d(TAG, "processOnReadyAction() called with: onReadyAction = [" + onReadyAction + "]");
        if (onReadyAction instanceof TuneOnReadyAction) {
            processTuneAction();
        } else if (onReadyAction instanceof ScanOnReadyAction) {
            processScanAction();
        } else if (onReadyAction instanceof PlayFavoriteOnReadyAction) {
            processPlayFavoriteAction();
        } else { // Default action
            processDefaultAction();
        }
    }

    /**
     * Tunes to the requested frequency when it lies within the current region's inclusive range;
     * otherwise, or for a station name that resolves to no preset, records a checkin error, tells
     * clients and falls back to the saved frequency. Example: a frequency above the region's
     * maximum sends FMPS_TUNE_BY_FREQUENCY_CMD_FAIL (only if a client is registered) and then the
     * default tune.
     */
    private void processTuneAction() {
        Logger.d(TAG, "Processing tune action.");
        CurrentRegion currentRegion = CurrentRegion.INSTANCE;
        // Reads mOnReadyAction instead of a parameter, so callers clear it only after processing.
        int frequency = ((TuneOnReadyAction) mOnReadyAction).getFrequency();
        if (frequency != -1) {
            Logger.d(TAG, "processTuneAction: processing frequency: " + frequency);
            if (frequency >= currentRegion.getMinFrequency() && currentRegion.getMaxFrequency() >= frequency) {
                boolean result = getServiceState().tune(frequency);
                if (result == false) {
                    Logger.w(TAG, "Failed tuning to " + frequency);
                    invokeCallback(FMPS_TUNE_COMPLETE, false, frequency);
                }
            } else {
                Logger.d(TAG, "processTuneAction: frequency "
                        + frequency + " out of range. Falling back to default action");
                CheckinMethods.voiceCommandError(AssistantActionError.FrequencyOutOfBounds);
                if (hasRegisteredCallbacks()) {
                    invokeCallback(FMPS_TUNE_BY_FREQUENCY_CMD_FAIL, false, frequency);
                }
                processDefaultAction();
            }
        } else {
            String stationName = ((TuneOnReadyAction) mOnReadyAction).getStationName();
            Logger.d(TAG, "processTuneAction: processing station name: " + stationName);
            // The name path applies only when no frequency was given; a null or empty name reports
            // a failure carrying the name and tunes to the saved frequency.
            if (stationName != null && !stationName.isEmpty()) {
                try {
                    PresetStation station = mPresetInteractor.findStationWithName(stationName);
                    frequency = station.getFrequency();
                    Logger.d(TAG, "processTuneAction: found frequency: " + frequency);
                    boolean result = getServiceState().tune(frequency);
                    if (result == false) {
                        Logger.w(TAG, "Failed tuning to " + frequency);
                        invokeCallback(FMPS_TUNE_COMPLETE, false, frequency);
                    }
                } catch (NoFavoritesForTuneException | NoFrequencyMatchForNameException e) {
                    Logger.w(TAG, "processTuneAction: " + e.getMessage());
                    if (e instanceof NoFavoritesForTuneException) {
                        CheckinMethods.voiceCommandError(AssistantActionError.NoFavoritesForTuneAction);
                    } else {
                        CheckinMethods.voiceCommandError(AssistantActionError.NoFrequencyMatchForName);
                    }
                    Bundle data = new Bundle(1);
                    data.putString(ActivityMessages.EXTRA_STATION_NAME, stationName);
                    invokeMultiDataCallback(FMPS_TUNE_BY_NAME_CMD_FAIL, false, data);
                    processDefaultAction();
                }
            } else {
                Logger.d(TAG, "processTuneAction: station name is null or empty");
                Bundle data = new Bundle(1);
                data.putString(ActivityMessages.EXTRA_STATION_NAME, stationName);
                invokeMultiDataCallback(FMPS_TUNE_BY_NAME_CMD_FAIL, false, data);
                processDefaultAction();
                CheckinMethods.voiceCommandError(AssistantActionError.EmptyStationName);
            }
        }
    }

    /**
     * On success clients are told scanning starts at the region's minimum frequency; on failure
     * they get ABORT_SCAN so the lock-screen scan indicator ends.
     */
    private void processScanAction() {
        Logger.d(TAG, "Processing scan action.");
        boolean result = getServiceState().scan();
        if (result == false) {
            Logger.d(TAG, "processScanAction: scan failed");
            // on lockscreen scanning to no longer in progress
            invokeCallback(FMPS_ABORT_SCAN, false, 0);
        } else {
            int freq = CurrentRegion.INSTANCE.getMinFrequency();
            invokeCallback(FMPS_SCANNING, true, freq);
        }
    }

    private void processPlayFavoriteAction() {
        Logger.d(TAG, "processPlayFavoriteAction() called");
        // Tunes to the favourite preset; with none, clients get FMPS_PLAY_FAV_CMD_FAIL and the
        // saved frequency is tuned instead.
        PresetStation station = mPresetInteractor.getFavoriteStation();
        if (station != null) {
            Logger.d(TAG, "processPlayFavoriteAction: favorite station is " + station.toString());
            int frequency = station.getFrequency();
            boolean result = getServiceState().tune(frequency);
            if (result == false) {
                Logger.w(TAG, "Failed tuning to " + frequency);
                invokeCallback(FMPS_TUNE_COMPLETE, false, frequency);
            }
        } else {
            Logger.w(TAG, "processPlayFavoriteAction: could not find user's favorite station");
            invokeCallback(FMPS_PLAY_FAV_CMD_FAIL, false, 0);
            processDefaultAction();
            CheckinMethods.voiceCommandError(AssistantActionError.NoFavoriteStation);
        }
    }

    private void processDefaultAction() {
        Logger.d(TAG, "Processing default action.");
        CurrentRegion currentRegion = CurrentRegion.INSTANCE;
        // Uses the saved frequency, or the region's minimum when none was saved.
        int frequency = mPreferences.getInt("current_freq", currentRegion.getMinFrequency());
        boolean result = getServiceState().tune(frequency);
        if (result == false) {
            Logger.w(TAG, "Failed tuning to " + frequency);
            invokeCallback(FMPS_TUNE_COMPLETE, false, frequency);
        }
    }

    private void onEnableFailed() {
        // With a UI attached the failure is reported to it; otherwise a toast is queued and the
        // service stops itself.
        if (hasRegisteredCallbacks()) {
            invokeCallback(FMPS_POWERON_COMPLETE, false, 0);
        } else {
            // No callbacks registered: show a toast and stop
            sendEmptyMessage(ACTION_FM_TOAST_ENABLE_ERROR_MSG);
            fmStop();
        }
    }

    private void onDisableComplete() {
        Logger.d(TAG, "onDisableComplete() called");
        // The state reset and flag clear happen together under the lock, so the callback and
        // handler stop ignoring input only once the state is UNInit.
        synchronized (mDestroyState) {
            mDisableStarted = false;
            mServiceState = new FMStateUNInit();
        }

        misPowerOn = false;
        mIsScanning = false;

        if (hasRegisteredCallbacks()) {
            invokeCallback(FMPS_STOP, true, 0);
        }
        // Clients are told of the stop before stopSelf, which leads to onDestroy.
        stopSelf();
        updateLockScreenControls(LOCKSCREEN_STATE_PAUSE);
    }

    private void registerMediaButton() {
        Logger.d(TAG,
                "registering for registerMediaButtonEventReceiver");
        // Set Media button event listener to FMRadio
        ComponentName eventReceiver =
                new ComponentName(getPackageName(), FMReceiver.class.getName());
        // Claims media button events for FMReceiver; also done once in onCreate and again after
        // each focus grant.
        am.registerMediaButtonEventReceiver(eventReceiver);
    }

    public void registerLockScreen() {
        Logger.d(TAG,
                "registering for LockScreen");
    }

    public void unregisterLockScreen() {
        Logger.d(TAG,
                "unregistering for LockScreen");
    }

    private void startFM() throws RemoteException {
        Logger.d(TAG, "startFM() called");
        // Opens the app and collapses the shade instead of starting when a call, busy antenna,
        // missing audio route or missing permission prevents it; the state's startFMRadioService
        // then binds only from a state that allows it.
        if (!getServiceState().isPowerOn()) {
            Logger.d(TAG, "starting FM");

            if (!hasStartCondition()) {
                launchFMApp("com.motorola.fmplayer.LAUNCH_FM_APP_ACTION");
                collapseStatusBar();
                return;
            }

            getServiceState().startFMRadioService();
        } else {
            Logger.d(TAG, "startFM() fm already on");
        }
    }

    private boolean hasStartCondition() {
        // All four must hold: no call, antenna not busy, some audio device routed, and no start
        // permission outstanding.
        boolean result = isCallStateIdle()
                && !FMUtils.isAntennaBusy(this)
                && mAudioDeviceController.getAudioState().getRoutedDevice() !=
                AudioDeviceType.None
                && !PermissionHelper.needStartPermission(this);
        Logger.d(TAG, "hasStartCondition() returned: " + result);
        return result;
    }

    private void stopIfInBackground(boolean transientAudioStateLost) {
        Logger.d(TAG, "stopIfInBackground() called");
        // The argument is stored before branching so onDestroy knows whether to drop the
        // foreground notification.
        mStoppedWithoutInteraction = transientAudioStateLost;
        // With a foreground UI, the sink is paused on a separate thread (it waits for
        // mRadioServicelock, which executor tasks hold during remote calls) and the UI is asked to
        // quit; otherwise the service stops itself and clears background mode.
        if (!mIsBGMode && hasRegisteredCallbacks()) {
            // if the UI is active
            // notify UI that we are going to stop if the UI is active
            RestoreAudioRouteThread restoreAudioRouteThread =
                    new RestoreAudioRouteThread();
            restoreAudioRouteThread.start();
            invokeCallback(FMPS_QUIT, true, 0);
        } else {
            sendEmptyMessage(SERVICE_SELFSTOP);

            // reset the flag value
            mIsBGMode = false;
        }
    }
    private void registerLocalBroadcastListener() {
        if (mLocalBroadcastReceiver == null) {
            mLocalBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.d(TAG, "LocalBroadcastReceiver: " + action);
                    // A failed audio-routing init stops the radio.
                    if (AudioDeviceController.ACTION_AUDIO_STATE_INIT_FAILED.equals(action))
                        fmStop();
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioDeviceController.ACTION_AUDIO_STATE_INIT_FAILED);
            LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
            Logger.d(TAG, "LocalBroadcastReceiver: registered");
        }
    }

    private void unregisterLocalBroadcast() {
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            Logger.d(TAG, "LocalBroadcastReceiver: unregistered");
            mLocalBroadcastReceiver = null;
        }
    }

    private void unregisterMediaButton() {
        Logger.d(TAG,
                "unregistering for registerMediaButtonEventReceiver");
        // Unset Media button event listener to FMRadio
        ComponentName eventReceiver =
                new ComponentName(getPackageName(), FMReceiver.class.getName());
        // Releases media buttons on permanent focus loss so another player can take them.
        am.unregisterMediaButtonEventReceiver(eventReceiver);
    }

    private void toastNotice(int resource_string) {
        Toast toast = Toast.makeText(this, resource_string,
                Toast.LENGTH_SHORT);
        // Toasts are centred on screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void collapseStatusBar() {
        Logger.d(TAG, "collapseStatusBar() called");
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Closes the notification shade after opening the app from it.
        sendBroadcast(intent);
    }

    /**
     * Seeks to the next or previous station. With seek-by-favourite enabled and at least one
     * favourite in mStations it steps between favourites in list order; otherwise it asks the
     * radio for a frequency seek. Checkin records "sf" or "s" accordingly.
     */
    private void seekStation(int direction) {
        Logger.d(TAG, "seekStation, toNext = " + direction);

        int currentFreq = getServiceState().getCurrentFreq();
        Logger.d(TAG, "Current Frequency = " + currentFreq);

        List<RadioStation> favoriteStations =
                CollectionsKt.filter(
                        mStations,
                        new Function1<RadioStation, Boolean>() {
                            @Override
                            public Boolean invoke(RadioStation radioStation) {
                                return radioStation.isFavorite();
                            }
                        }
                );
        String source;
        if (FMUtils.isSeekByFavoriteEnable(this) && favoriteStations.size() > 0) {
            // seek by favorite Station
            tuneToFavStation(favoriteStations, currentFreq, direction);
            source = "sf";
        } else {
            // seek by frequency
            getServiceState().seek(currentFreq, direction);
            source = "s";
        }
        CheckinMethods.seekTune(source, 1);
    }

    private void duckVolume() {
        Logger.d(TAG, "duckVolume() called");
        if (mAudioSink == null) {
            Logger.e(TAG, "duckVolume() failed, audio sink is null");
            return;
        }

        // The stored notification preference decides: the default value ducks, the mute value
        // mutes, and any other value leaves the volume alone.
        String preferenceToPlayNotifications =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(
                                getString(R.string.pref_notification_played_key),
                                getString(R.string.pref_notification_played_default_value));

        if (preferenceToPlayNotifications.equals(
                getString(R.string.pref_notification_played_default_value))) {
            mAudioSink.duck();
        } else if (preferenceToPlayNotifications.equals(
                getString(R.string.pref_notification_played_mute_value))) {
            mAudioSink.mute();
        }
    }

    /**
     * Finds the first favourite at or above currentFreq, then steps from there. With favourites
     * 88000, 95000, 101000 in that order: next from 95000 gives 101000, from 101000 wraps to
     * 88000, from 90000 gives 95000, from 103000 wraps to 88000; previous from 95000 gives 88000,
     * from 88000 wraps to 101000, from 103000 gives 101000.
     */
    private void tuneToFavStation(List<RadioStation> stations, int currentFreq, int direction) {
        RadioStation station = null;
        int index = 0;
        for (index = 0; index < stations.size(); index++) {
            station = stations.get(index);
            if (station.getFrequency() >= currentFreq){
                break;
            }
        }
        // Only an empty list leaves station null; seekStation calls this only when a favourite
        // exists.
        if (station == null){
            return;
        }
        switch (direction) {
            case 0:
                if (station.getFrequency() == currentFreq) {
                    if (index >= stations.size() - 1) {
                        // last favorite station, we need go to the first favorite station
                        getServiceState().tune(stations.get(0).getFrequency());
                    } else {
                        getServiceState().tune(stations.get(index + 1).getFrequency());
                    }
                } else {
                    // When every favourite is below currentFreq the loop ends with index equal to
                    // the size, so next wraps to the first favourite.
                    if (index >= stations.size()){
                        // we are greater than the last favorite station, we need to go back to the first one
                        getServiceState().tune(stations.get(0).getFrequency());
                    } else {
                        getServiceState().tune(stations.get(index).getFrequency());
                    }
                }
                break;
            case 1:
                // When every favourite is below currentFreq, index equals the size and index - 1
                // is the last favourite.
                if (index == 0){
                    // we are at the first favorite station, we need go to the last favorite station
                    getServiceState().tune(stations.get(stations.size() - 1).getFrequency());
                } else {
                    // tune to previous favorite station
                    getServiceState().tune(stations.get(index - 1).getFrequency());
                }
                break;
        }
    }

    private void sendEmptyMessage(int msg) {
        // Both send helpers do nothing once onDestroy has nulled mHandler.
        if (mHandler != null)
            mHandler.sendEmptyMessage(msg);
    }

    public void sendMessage(Message msg) {
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void notifyAudioFocusGained() {
        Logger.d(TAG, "notifyAudioFocusGained");
        // Clients receive AUDIOFOCUS_GAIN through the same event used for raw focus changes.
        invokeCallback(FMPS_AUDIO_FOCUS_CHANGED, true, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void fmStop() {
        Logger.d(TAG, "fmStop");
        // Clearing the flag makes onDestroy call stopForeground(true).
        mStoppedWithoutInteraction = false;
        sendEmptyMessage(SERVICE_SELFSTOP);
    }

    private void launchFMApp(String action) {
        // Open the FM app
        Intent intent = new Intent(this, ChangeThemeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // Any action except "MOT_FM_RADIO" is set as the intent's data URI, which is how
        // ChangeThemeActivity receives it.
        if (!action.equals("MOT_FM_RADIO")) {
            Uri fmUri = Uri.parse(action);
            intent.setData(fmUri);
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isCallStateIdle() {
        boolean callStateIdle = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as idle when no TelephonyManager is available.
        if (telephonyManager != null) {
            int callState = telephonyManager.getCallState();

            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                callStateIdle = false;
            }
        }

        return callStateIdle;
    }

    private String getStationName() {
        synchronized (mCurrentStationLock) {
            // Empty string when no station matches or it has no preferable name.
            return mCurrentStation != null && mCurrentStation.getPreferableName() != null
                    ? mCurrentStation.getPreferableName() : "";
        }
    }

    private void sendTurnOffCheckinMessages() {
        // Sends once per session: the current tab's time is closed through updateTabInformation,
        // and the session length goes from ns to ms, e.g. 90,000,000,000 ns / 1,000,000 = 90,000
        // ms. Resetting the start time prevents a second report.
        if (mRadioStartTime != 0) {
            getServiceState().updateTabInformation(mTabPosition);

            Intent duration = new Intent(MotoFMPlayerService.this,
                    FMCheckinService.class);
            duration.setAction("FM_SESSION");
            duration.putExtra(
                    "d",
                    (System.nanoTime() - mRadioStartTime) / 1000000L);
            startService(duration);

            mRadioStartTime = 0;
        }
    }

    private void setCustomBandParamsIfNeeded(int targetBand) {
        Logger.d(TAG, "setCustomBandParamsIfNeeded() called with: targetBand = [" + targetBand + "]");
        // Custom parameters are pushed only for band 4 and only when the service reported custom
        // band support.
        if (ServiceFeatures.INSTANCE.isCustomBandSupported() && targetBand == 4) {
            setCustomBandParams(CurrentRegion.INSTANCE.getCurrentRegion());
        }
    }

    private FMServiceStateBase getServiceState() {
        // Never returns null: a cleared state is replaced with FMStateUNInit.
        if (mServiceState == null) {
            mServiceState = new FMStateUNInit();
        }
        return mServiceState;
    }

    private void stopRecordingM() {
        if (mAudioSink != null && mFmRecordingOn) {
            // Ignored while a start or stop awaits its callback. A refused stop posts a failed
            // ACTION_RECORDING_STOPPED so the handler resets the flags; an accepted one waits for
            // recordingStopped.
            if (mRecordCmdOngoing) {
                Logger.d(TAG, "stopRecordingM: recording turning on/off");
                return;
            } else if (!mAudioSink.stopRecording()) {
                Message msg = new Message();
                msg.what = ACTION_RECORDING_STOPPED;
                msg.arg1 = 0;
                sendMessage(msg);
            } else {
                mRecordCmdOngoing = true;
            }
        } else {
            Logger.d(TAG, "stopRecordingM: no recording to stop");
        }
    }

    public static String getRecordingName() {
        return mRecordingName;
    }

    /**
     * Focus as last seen by the handler; DUCKING makes the next gain resume at once, and
     * AUDIO_GAIN_DELAYED and AUDIO_START_DELAYED require FOCUSED.
     */
    private enum AudioFocusState {
        UNKNOWN,        //  0 
        FOCUSED,    //  1 
        DUCKING,    //  2
        FOCUS_LOST     // 3
    }

    /**
     * Pauses the sink on its own thread, since it waits on mRadioServicelock, which an executor
     * task may hold during a remote call.
     */
    private class RestoreAudioRouteThread extends Thread {
        public void run() {
            Logger.d(TAG, "RestoreAudioRouteThread#run() called");
            synchronized (mRadioServicelock) {
                toggleAudioSink(false);
            }
        }
    }

    /**
     * Runs on the executor under mRadioServicelock. The state becomes Enabling before the enable
     * call, so binder calls during it are refused; if the service rejects the enable, the state
     * returns to UNInit and a UI client hears FMPS_HW_ALREADY_ON, or with no client the service
     * stops. On success the state stays Enabling until the enable-complete command.
     */
    private class TurnOnFMRadio implements Runnable {
        @Override
        public void run() {
            synchronized (mRadioServicelock) {
                if (mIFMRadioService != null) {
                    try {
                        setCustomBandParamsIfNeeded(mBand);
                        mServiceState = new FMStateEnabling();
                        boolean result = mIFMRadioService.enable(mBand);
                        Logger.d(TAG, "mIFMRadioService.enable() returns:  result = "
                                + result);
                        if (!result) {
                            mServiceState = new FMStateUNInit();
                            if (hasRegisteredCallbacks()) {
                                invokeCallback(FMPS_HW_ALREADY_ON, true, 0);
                            } else {
                                mIsBGMode = false;
                                fmStop();
                            }
                        }
                    } catch (RemoteException e) {
                        Logger.e(TAG, "registerCallback Failed: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Runs on the executor. Disables the hardware only if it is on; a disable the service accepts
     * sets mDisableStarted and puts the state back to Enabling, so everything but the disable
     * completion is ignored. The sink and sleep timer stop in either case.
     */
    private class TurnOffFMRadio implements Runnable {
        @Override
        public void run() {
            // A disable already in flight makes this run a no-op.
            synchronized (mDestroyState) {
                if (mDisableStarted) {
                    return;
                }
            }

            synchronized (mRadioServicelock) {
                if (mIFMRadioService != null) {
                    try {
                        if (misPowerOn) {
                            boolean result = mIFMRadioService.disable();
                            Logger.d(TAG, "mIFMRadioService.disable() returns: " +
                                    result);
                            if (result) {
                                synchronized (mDestroyState) {
                                    mDisableStarted = true;
                                    mServiceState = new FMStateEnabling();
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        Logger.e(TAG, "unregisterCallback Failed: " + e.getMessage());
                    }
                }
            }

            stopAudioSink();
            stopSleepTimer();
            // With no disable in flight no cmd 10 will come, so the stop ends here.
            synchronized (mDestroyState) {
                if (!mDisableStarted) {
                    onDisableComplete();
                }
            }
        }
    }

    // FM Radio service state machine
    private class FMServiceStateBase {
        /**
         * Subclasses set their own code in their constructors; FMStateUNInit keeps SERVICE_UNINIT.
         */
        int curState = SERVICE_UNINIT;

        FMServiceStateBase() {
            Logger.d(TAG,
                    " FMServiceStateBase currState = SERVICE_UNINIT");
        }

        /**
         * Always returns true. A true argument (named silent on the binder) goes through
         * stopIfInBackground, which may ask the UI to quit; false stops the service directly.
         */
        boolean powerOff(boolean blocking) {
            Logger.d(TAG,
                    "FMStateBase:powerOff(), close fmradio server stack first");
            if (blocking) {
                stopIfInBackground(false);//returns immediately... and stops only if in BGND
            } else {
                sendEmptyMessage(SERVICE_SELFSTOP);
            }
            return true;
        }

        /**
         * Radio commands are refused in every state but ready, returning false or doing nothing.
         */
        protected boolean tune(int freq) {
            Logger.d(TAG,
                    "FMServiceStateBase:tune() rejected ... SM State is : "
                            + curState);
            return false;
        }

        protected boolean seek(int start, int direction) {
            Logger.d(TAG,
                    "FMServiceStateBase:seek() rejected ... SM State is : "
                            + curState);
            return false;
        }

        protected boolean stopSeek() {
            Logger.d(TAG,
                    "FMServiceStateBase:stopSeek() rejected ... SM State is : "
                            + curState);
            return false;
        }

        protected boolean scan() {
            Logger.d(TAG,
                    "FMServiceStateBase:scan() rejected ... SM State is : "
                            + curState);
            return false;
        }

        protected boolean stopScan() {
            Logger.d(TAG,
                    "FMServiceStateBase:stopScan() rejected ... SM State is : "
                            + curState);
            return false;
        }

        protected int getVolume() {
            int volume = 0;
            Logger.d(TAG,
                    "FMServiceStateBase:getVolume() volume is : " + volume);
            return volume;
        }

        protected boolean setMute(int mute) {
            Logger.d(TAG,
                    "FMServiceStateBase:setMute() rejected ... SM State is : "
                            + curState);
            return false;
        }

        /**
         * The brief mute for noisy-audio events applies only in the ready state.
         */
        protected void setMuteTransient() {
            Logger.d(TAG, "FMServiceStateBase:setMuteTransient()");
        }

        protected boolean isMute() {
            // The base still answers mute, power, audio mode, audio loss and band queries from
            // fields, so the UI can read them in any state.
            Logger.d(TAG, "FMServiceStateBase:isMute() ... Mute is : " + misMuted);
            return misMuted;
        }

        protected boolean isPowerOn() {
            Logger.d(TAG, "FMServiceStateBase:FM chip power state... Power is : "
                    + misPowerOn);
            return misPowerOn;
        }

        int curServiceState() {
            return curState;
        }

        protected int getAudioMode() {
            Logger.d(TAG, "FMServiceStateBase:getAudioMode()");
            return mAudioMode;
        }

        boolean isAudioLoss() {
            Logger.d(TAG, "FMServiceStateBase : isAudioLoss");
            return mAudioLoss;
        }

        protected boolean requestAudioFocus() {
            Logger.d(TAG, "FMServiceStateBase : requestAudioFocus");
            return false;
        }

        protected int getBand() {
            Logger.d(TAG, "FMServiceStateBase:getBand()");
            return mBand;
        }

        protected boolean setBand(int targetBand) {
            Logger.d(TAG, "FMServiceStateBase:setBand()");
            return false;
        }

        protected int getCurrentFreq() {
            return mCurFreq;
        }

        void setBGMode(boolean isBG) {
            mIsBGMode = isBG;
        }

        void registerCallback(IMotoFMPlayerServiceCallback client) {
            Logger.d(TAG,
                    "FMServiceStateBase : registerCallback cb");
            registerFMPSCallback(client);
        }

        void unregisterCallback(IMotoFMPlayerServiceCallback client) {
            Logger.d(TAG,
                    "FMServiceStateBase : unregisterCallback cb");
            unregisterFMPSCallback(client);
        }

        protected void startRecording() {
            Logger.d(TAG, "FMServiceStateBase : startRecording");
        }

        protected void stopRecording() {
            Logger.d(TAG, "FMServiceStateBase : stopRecording");
        }

        protected long getRecordingStartTime() {

            Logger.d(TAG, "FMServiceStateBase : getRecordingStartTime");
            return -1;
        }

        protected boolean isFmRecordingOn() {
            Logger.d(TAG, "FMServiceStateBase : isFmRecordingOn");
            return false;
        }

        protected boolean isFmRecordingSupported() {
            Logger.d(TAG, "FMServiceStateBase : isFmRecordingSupported");
            return false;
        }

        protected void startFMRadioService() {
            Logger.d(TAG, "FMServiceStateBase : startFMRadioService");
            // Explicit intent to the radio service; binding happens only when the package manager
            // resolves it, after which the state becomes Initing and onServiceConnected continues
            // power-on. When it is not found the state is left unchanged and clients are not told.
            Intent intent =
                    new Intent("com.motorola.android.fmradio.FMRADIO_SERVICE");
            intent.setClassName("com.motorola.android.fmradio",
                    "com.motorola.android.fmradio.FMRadioService");
            ResolveInfo resolveInfo =
                    getPackageManager().resolveService(intent, 0);
            if (resolveInfo != null) {
                synchronized (mRadioServicelock) {
                    // start FMRadioService
                    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                }
                mServiceState = new FMStateIniting();
            } else {
                Logger.e(TAG,
                        "Service class 'com.motorola.android.fmradio.FMRadioService' not found");
            }
        }

        protected void updateTabInformation(int tabPosition) {
            Logger.d(TAG, "FMServiceStateBase : updateTabInformation");
        }

        protected void showNotification() {
            Logger.d(TAG, "FMServiceStateBase : showNotification");
        }
    }

    /**
     * The idle state: the radio is off and nothing is bound or being bound. The base class already
     * refuses every command and binds on startFMRadioService.
     */
    private class FMStateUNInit extends FMServiceStateBase {
    }

    /**
     * Used while an enable is pending and again after a disable is accepted; it refuses power-off
     * and re-binding so neither overlaps the pending hardware call.
     */
    private class FMStateEnabling extends FMServiceStateBase {
        FMStateEnabling() {
            curState = SERVICE_ENABLING;
            Logger.d(TAG,
                    "FMStateEnabling currState = SERVICE_ENABLING");
        }

        @Override
        protected void startFMRadioService() {
            Logger.d(TAG, "ENABLING STATE - startFMRadioService() called, do nothing");
        }

        @Override
        boolean powerOff(boolean blocking) {
            Logger.d(TAG, "ENABLING STATE - powerOff() called, do nothing");
            // Returns false so the caller knows the stop was not queued.
            return false;
        }
    }

    /**
     * Waiting for the bind to connect; a second bind request is ignored.
     */
    private class FMStateIniting extends FMServiceStateBase {
        FMStateIniting() {
            curState = SERVICE_INITING;
            Logger.d(TAG,
                    "FMStateIniting currState = SERVICE_INITING");
        }

        @Override
        protected boolean isPowerOn() {
            Logger.d(TAG, "FMStateInitED:isPowerOn(), return misPowerOn value to UI");
            return misPowerOn;
        }

        @Override
        protected void startFMRadioService() {
            Logger.d(TAG, "FMStateInitED:startFMRadioService() called, do nothing");
        }
    }

    /**
     * The only state that forwards radio commands, recording and notifications; entered from
     * onEnableComplete.
     */
    private class FMStateReady extends FMServiceStateBase {
        FMStateReady() {
            curState = SERVICE_READY;
            Logger.d(TAG,
                    "FMStateReady currState = SERVICE_READY");
        }

        @Override
        protected boolean isPowerOn() {
            Logger.d(TAG, "FMStateReady:isPowerOn(), return misPowerOn value to UI");
            return misPowerOn;
        }

        @Override
        protected boolean tune(int freq) {
            boolean result = false;
            // Returns false without a bound service or on a remote failure; success here only
            // means the service accepted the command, and the outcome arrives as a tune-complete
            // command.
            if (mIFMRadioService != null) {
                try {
                    result = mIFMRadioService.tune(freq);
                } catch (RemoteException e) {
                    Logger.e(TAG, "tune Failed: " + e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected boolean seek(int start, int direction) {
            Logger.d(TAG, "FMStateReady:seek(), seek start = " + start
                    + " + seek direction = " + direction);
            // Queues at most one seek; a call during a seek still returns true but sends nothing.
            if (!mIsSeeking) {
                Message msg = Message.obtain(mHandler,
                        ACTION_SEEK_CHANNEL, direction);
                sendMessage(msg);
            }
            mIsSeeking = true;
            return true;
        }

        @Override
        protected boolean stopSeek() {
            Logger.d(TAG, "FMStateReady:stopSeek(), Abort seek");
            boolean result = false;
            if (mIFMRadioService != null) {
                try {
                    result = mIFMRadioService.stopSeek();
                } catch (RemoteException e) {
                    Logger.e(TAG, "stopSeek Failed: " + e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected boolean scan() {
            boolean result = false;
            if (mIFMRadioService != null) {
                try {
                    result = mIFMRadioService.scan();
                    // Only an accepted scan sets the scanning flag, but both counters are reset
                    // even when the scan is refused.
                    if (result) {
                        // on lockscreen scanning to start
                        mIsScanning = true;
                    }
                    //scan to start, reset scan count to 0
                    scanCount = 0;
                    scanRdsCount = 0;
                } catch (RemoteException e) {
                    Logger.e(TAG, "tune Failed: " + e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected boolean stopScan() {
            Logger.d(TAG, "FMStateReady:stopScan(), Abort can");
            boolean result = false;
            if (mIFMRadioService != null) {
                try {
                    result = mIFMRadioService.stopScan();
                } catch (RemoteException e) {
                    Logger.e(TAG, "stopScan Failed: " + e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected boolean setMute(int mute) {
            Logger.d(TAG, "FMStateReady:setMute(): mode = " + mute);
            Message msg = Message.obtain(mHandler, ACTION_SET_MUTE, mute);
            // The mute flag is stored before the message is processed so a pending
            // setMuteTransient unmute sees it.
            misMuted = (mute == 1);
            sendMessage(msg);
            return true;
        }

        @Override
        protected void setMuteTransient() {
            Logger.d(TAG, "FMStateReady:setMuteTransient()");
            // Mutes now and unmutes after 1000 ms unless an explicit mute was set meanwhile.
            mAudioSink.mute();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!misMuted)
                        mAudioSink.unmute();
                }
            }, 1000L);
        }

        @Override
        protected int getAudioMode() {
            Logger.d(TAG, "FMStateReady:getAudioMode()");
            return mAudioMode;
        }

        @Override
        protected boolean requestAudioFocus() {
            Logger.d(TAG, "FMStateReady : requestAudioFocus");
            return requestAudioFocusToAM();
        }

        @Override
        protected int getBand() {
            Logger.d(TAG, "FMStateReady:getBand()");
            return mBand;
        }

        @Override
        protected boolean setBand(int targetBand) {
            Logger.d(TAG, "FMStateReady:setBand()");
            // Any running seek is stopped before the band change is queued.
            getServiceState().stopSeek();
            Message msg = Message.obtain(mHandler, ACTION_SET_BAND, targetBand);
            sendMessage(msg);
            return true;
        }

        @Override
        protected int getCurrentFreq() {
            Logger.d(TAG, "FMStateReady:getCurrentFreq() : " + mCurFreq);
            return mCurFreq;
        }

        @Override
        protected void startFMRadioService() {
            Logger.d(TAG, "FMStateReady : startFMRadioService() called, do nothing");
        }

        @Override
        protected void startRecording() {
            Logger.d(TAG, "FMStateReady : startRecording");

            // Refuses a second start while one is pending, and reports failure through
            // ACTION_RECORDING_STARTED with arg1 0 when there is no sink, a recording is already
            // on, no file URI can be created or the sink refuses to start. Success only marks the
            // request pending; recordingStarted completes it.
            if (mRecordCmdOngoing) {
                Logger.d(TAG, "startRecording: recording already ongoing");
                return;
            }

            if (mAudioSink == null || mFmRecordingOn) {
                Logger.d(TAG, "Recording start failed");
                Message msg = new Message();
                msg.what = ACTION_RECORDING_STARTED;
                msg.arg1 = 0;
                sendMessage(msg);
                return;
            }

            FMRecordingUtils recordingUtils = mStorageDependencies.getFmRecordingUtils();
            Uri newRecordingUri = recordingUtils.getNewRecordingUri(
                    MotoFMPlayerService.this, mCurFreq);
            Logger.d(TAG, "startRecording: new recording uri - " + newRecordingUri);
            if (newRecordingUri == null) {
                Message msg = new Message();
                msg.what = ACTION_RECORDING_STARTED;
                msg.arg1 = 0;
                sendMessage(msg);
                return;
            }

            // The name is stored before starting so getRecordingName has it while the start is
            // pending.
            mRecordingName = mStorageDependencies.getFileSystemHelper()
                    .getFilenameFromUri(MotoFMPlayerService.this, newRecordingUri);
            mAudioSink.registerRecordingCallBack(mRecordingCallbackM);
            boolean started = mAudioSink.startRecording(newRecordingUri);
            if (!started) {
                Message msg = new Message();
                msg.what = ACTION_RECORDING_STARTED;
                msg.arg1 = 0;
                sendMessage(msg);
                return;
            }
            mRecordCmdOngoing = true;
        }

        @Override
        protected void stopRecording() {
            Logger.d(TAG, "stopRecording()");
            stopRecordingM();
        }

        @Override
        protected long getRecordingStartTime() {
            Logger.d(TAG, "FMStateReady : getRecordingStartTime");
            return mStartRecordTime;
        }

        @Override
        protected boolean isFmRecordingOn() {
            Logger.d(TAG, "FMStateReady : isFmRecordingOn: " + mFmRecordingOn);
            return mFmRecordingOn;
        }

        @Override
        protected boolean isFmRecordingSupported() {
            Logger.d(TAG, "FMStateReady : isFmRecordingSupported: true");
            return true;
        }

        @Override
        protected void updateTabInformation(int tabPosition) {
            Logger.d(TAG, "FMStateReady : updateTabInformation");
            // Closes the timing of the previous tab and starts the new one; -1 stops timing.
            // Example: tab 1 started at t=1000 and a call with tab 2 at t=6000 reports (1, 5000)
            // and restarts timing at 6000.
            if (mTabPosition >= 0 && System.currentTimeMillis() - mTabDuration >= 0) {
                CheckinMethods.tabEvent(mTabPosition, System.currentTimeMillis() - mTabDuration);
            }
            mTabDuration = tabPosition >= 0 ? System.currentTimeMillis() : -1;
            mTabPosition = tabPosition;
        }

        @Override
        protected void showNotification() {
            Logger.d(TAG, "FMStateReady : showNotification");
            String currFrequency =
                    FormatUtilsKt.frequencyFormat(mCurFreq, MotoFMPlayerService.this);
            // Shown only while powered on, with focus held and an audio device routed; otherwise
            // the existing notification is left as is.
            if (misPowerOn && !mAudioLoss
                    && mAudioDeviceController != null
                    && mAudioDeviceController.getAudioState().getRoutedDevice()
                    != AudioDeviceType.None) {
                mPlayerNotification.showRadioOnNotification(
                        MotoFMPlayerService.this,
                        currFrequency,
                        getStationName());
            }
        }
    }
}
