/*
 * Runs the main screen of an FM radio player: it binds to the player service, drives it through
 * the service's remote interface and turns the service's callback messages into UI changes.
 * Service events arrive on mHandler, are copied to the now-playing, all-stations and favorites
 * fragment handlers, and are then handled here for scanning, seeking, recording, power and
 * audio-focus changes. Call state, audio routing, game pad attachment and audio focus all feed
 * presentUI, which chooses between the routing dialogs and a dimming overlay over the pager.
 * Start-up runs in a fixed order: bindToService blocks touches, onServiceConnected asks the
 * service to start the chip, and FM_POWER_ON unblocks the window and may begin an initial scan.
 */
package com.motorola.fmplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.motorola.fmplayer.adapter.DrawerAdapter;
import com.motorola.fmplayer.adapter.PagerAdapter;
import com.motorola.fmplayer.assistantactions.AssistantActionError;
import com.motorola.fmplayer.assistantactions.AssistantActionErrorDialog;
import com.motorola.fmplayer.assistantactions.availablecommands.VoiceCommandsActivity;
import com.motorola.fmplayer.assistantactions.discovery.AssistantActionsDiscoveryFragment;
import com.motorola.fmplayer.audiorouting.AndroidAudioStateEmitter;
import com.motorola.fmplayer.audiorouting.AudioDeviceController;
import com.motorola.fmplayer.audiorouting.AudioDeviceType;
import com.motorola.fmplayer.audiorouting.AudioRoutingFragment;
import com.motorola.fmplayer.audiorouting.AudioRoutingPreferences;
import com.motorola.fmplayer.audiorouting.AudioState;
import com.motorola.fmplayer.audiorouting.RoutingDialogFragment;
import com.motorola.fmplayer.checkin.CheckinMethods;
import com.motorola.fmplayer.customview.DisablingViewPager;
import com.motorola.fmplayer.fragment.AntennaInUseDialogFragment;
import com.motorola.fmplayer.fragment.FMAllStationsFragment;
import com.motorola.fmplayer.fragment.FMBaseFragment;
import com.motorola.fmplayer.fragment.FMDelegate;
import com.motorola.fmplayer.fragment.FMFavoritesFragment;
import com.motorola.fmplayer.fragment.ShowAboutDialogFragment;
import com.motorola.fmplayer.help.FMMotoHelpActivity;
import com.motorola.fmplayer.permission.PermissionHelper;
import com.motorola.fmplayer.preset.LoadPresetsActivity;
import com.motorola.fmplayer.preset.PresetInteractor;
import com.motorola.fmplayer.preset.PresetsFabActivity;
import com.motorola.fmplayer.preset.SavePresetDialogFragment;
import com.motorola.fmplayer.recording.FMRecordingUtils;
import com.motorola.fmplayer.recording.RecordingFinishedDialog;
import com.motorola.fmplayer.recording.StorageDependencies;
import com.motorola.fmplayer.service.IMotoFMPlayerServiceCallbackStub;
import com.motorola.fmplayer.service.ModServiceController;
import com.motorola.fmplayer.service.MotoFMPlayerService;
import com.motorola.fmplayer.stations.RadioStation;
import com.motorola.fmplayer.stations.RadioStationInteractor;
import com.motorola.fmplayer.utils.ActivityMessages;
import com.motorola.fmplayer.utils.CustomToast;
import com.motorola.fmplayer.utils.FMMainActivityDependencies;
import com.motorola.fmplayer.utils.FMUtils;
import com.motorola.fmplayer.utils.Logger;
import com.motorola.fmplayer.utils.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class FMMainActivity extends FocusHandlingActivity implements
        RoutingDialogFragment.AudioStateConfirmationDialogInterface,
        AntennaInUseDialogFragment.OnKeyPressListener,
        FMAllStationsFragment.OnListSelectionModeDelegate,
        FMDelegate,
        ButtonBarFragment.RecordingDelegate,
        AudioRoutingFragment.AudioRoutingFragmentListener {
    /**
     * Action set on the relaunch intent built by the close receiver. An instance that gets it in
     * onNewIntent finishes, and an instance started with it skips the set-up in onStart.
     */
    private static final String ACTION_CLOSE = "close";
    public static final String BUNDLE_KEY_AUDIO_MODE = "FMPS_AUDIO_MODE";
    /**
     * Keys that handleMessage reads from service messages. The value key holds a frequency or an
     * audio focus state, and the success key holds the outcome of a tune or a recording.
     */
    public static final String BUNDLE_KEY_SUCCESS = "FMPS_SUCCESS";
    public static final String BUNDLE_KEY_VALUE = "FMPS_VALUE";
    /**
     * Name of the shared preferences file used by the app.
     */
    public static final String FM_PREFER_NAME = "fmradio.FMPlayer";
    /**
     * Delay in milliseconds, posted on mHandler, between the call state going back to idle and
     * onHangUp restarting or re-presenting the radio.
     */
    private static final int HANG_UP_DELAY = 650;
    private static final String TAG_FRAGMENT_RECORDING = "recording_dialog";
    private static final String TAG_FRAGMENT_ERROR = "error_dialog";
    private static final String TAG_VOICE_COMMANDS_DISCOVERY = "Voice commands discovery";
    private static final String TAG = Logger.getTag();
    /**
     * Request codes told apart in onActivityResult, one for each screen started for a result. Only
     * their being distinct matters to the switch there.
     */
    private static final int REQUEST_CODE_STATION_SORT_ORDER = 1337;
    private static final int REQUEST_CODE_PRESET = 1338;
    private static final int REQUEST_CODE_LOAD_PRESET = 1339;
    private static final int REQUEST_CODE_MULTI_SKIN_WHATS_NEW = 23658;
    /**
     * Pager page indexes. Page 0 is the now-playing page, whose handler is fetched with a literal
     * 0 in onCreate. FAVORITES_TAB_POSITION holds the same number as FAVORITES_TAB, but it indexes
     * the TabLayout rather than the pager.
     */
    private static final int ALL_STATIONS_TAB = 1;
    private static final int FAVORITES_TAB = 2;
    private static final int FAVORITES_TAB_POSITION = 2;
    /**
     * Values of the "state" extra of ACTION_HEADSET_PLUG that the headset receiver counts as a
     * plugged headset. Any other value, including the default 0, counts as no headset.
     */
    private static final int OMTP_HEADSET = 3;
    private static final int STEREO_HEADSET = 1;
    private static final int STEREO_HEADSET_APP3 = 2;
    private static final String ROUTING_DIALOG_FRAGMENT = "routingDialogFragment";
    private static final String SAVE_PRESET_DIALOG_FRAGMENT = "savePresetDialogFragment";
    /**
     * Drawable alpha levels on the 0 to 255 scale. The first goes on the selected tab icon, the
     * second on unselected or disabled ones.
     */
    private static final int TAB_ICON_SELECTED_ALPHA = 222;
    private static final int TAB_ICON_UNSELECTED_ALPHA = 97;
    private SharedPreferences mPreferences;
    /**
     * Keeps mCurrentTunedFrequency equal to the "current_freq" preference, reading -1 if the key
     * is removed. The listener only sees changes, so the field keeps its default 0 until the first
     * write after onCreate registers it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnCurrentFrequencyListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                                      String key) {
                    if ("current_freq".equals(key)) {
                        mCurrentTunedFrequency =
                                sharedPreferences.getInt("current_freq", -1);
                    }
                }
            };
    /**
     * Local copy of the latest station list. It is read for the scan dialog count, the
     * initial-scan decision on FM_POWER_ON, the scan started on headset plug-in and the what's-new
     * checks.
     */
    @NonNull
    private final List<RadioStation> mStations = new ArrayList<>();
    /**
     * A null emission empties the copy instead of keeping stale stations. The observer is
     * registered with observeForever, so onDestroy must remove it or it would outlive the
     * activity.
     */
    private Observer<List<RadioStation>> mRadioStationsObserver = new Observer<List<RadioStation>>() {
        @Override
        public void onChanged(@Nullable List<RadioStation> radioStations) {
            mStations.clear();
            if (radioStations != null) {
                mStations.addAll(radioStations);
            }
        }
    };
    /**
     * represents our pager adapter
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Tab layout showing the icons of the pages
     */
    private TabLayout mSlidingTabLayout;
    private DisablingViewPager mViewPager; // The ViewPager itself
    private ViewPropertyAnimator mViewPagerAnimator;
    private View mDisabledView; // The view dismissing UI parts
    private ViewPropertyAnimator mDisabledViewAnimator;
    private View mGamePadAttachView;
    private ImageView mOrderButton;
    private ImageView mPresetButton;
    /**
     * Stays null until onServiceConnected and after disconnect, stopFM or onDestroy. Every call
     * through it checks for null and catches RemoteException, so a missing service turns most
     * queries into false, 0 or -1.
     */
    private IMotoFMPlayerService mService = null;
    private ButtonBarFragment mButtonBarFragment; //Fragment holding record and audio player buttons
    /** Listen if there's a call ongoing */
    private PhoneStateListener mPhoneStateListener;
    /** Used to query the call state */
    private TelephonyManager mTelephonyManager;
    /**
     * Set true when a bind is requested, or in onCreate when the service already reports power on.
     * Cleared by unbindFMRadioService and onServiceDisconnected. Together with mFMStarting it
     * decides whether onStart, onResume, onHangUp and the headset receiver start the radio flow
     * again.
     */
    private boolean mFmServiceBound = false;
    private Handler mHandler;
    /**
     * Call state cached by onStart and the phone listener and passed to presentUI.
     * isCallStateIdle() instead asks the telephony manager each time, so the two can differ
     * briefly.
     */
    private boolean mCallStateIdle;
    /**
     * Audio focus as last learned from onServiceConnected, requestAudioFocus or
     * FM_AUDIO_FOCUS_CHANGED. Without it presentUI keeps the overlay up.
     */
    private boolean mHasAudioFocus;
    private boolean mIsGamePadAttached;
    /**
     * Set true in onResume and false in onPause. showDiscoveryIfNeeded only offers voice discovery
     * while it is true.
     */
    private Boolean mIsResumed;
    /**
     * True from the startFMRadioService request in onServiceConnected until FM_POWER_ON, a
     * disconnect or an unbind. While it is set, scans, seeks and repeated start attempts are held
     * back.
     */
    private boolean mFMStarting = false;
    private Handler mNowPlayingFragHandler;
    private Handler mAllStationsFragHandler;
    private Handler mFavoriteFragHandler;
    private ActionBar mActionBar;
    /**
     * Set by the action bar power button. A tap that lands between bindService and
     * onServiceConnected still powers the radio off once the connection arrives.
     */
    private boolean mPowerOffRequested;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private DrawerAdapter mDrawerAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private MigrationStatusReceiver mMigrationReceiver;
    private CloseActionReceiver mCloseActionReceiver;
    private StorageReceiver mStorageReceiver;
    BroadcastReceiver mAudioStateChangeReceiver;
    /**
     * Last ViewPager scroll state. presentDisabledUI reads it to reset swiping when the overlay
     * appears during a drag.
     */
    private int mScrollState;
    /**
     * Routing state passed to presentUI. It is refreshed from the controller in onStart and
     * onServiceConnected, and from the local audio-state broadcast.
     */
    private AudioState mAudioState;
    private AudioDeviceController mAudioDeviceController;
    private LiveData<List<RadioStation>> mRadioStationsStream;
    private PresetInteractor mPresetInteractor;
    private ModServiceController mModServiceController;
    /**
     * Built around mHandler in onCreate. It is registered with the service on connect and
     * unregistered in unbindFMRadioService.
     */
    protected IMotoFMPlayerServiceCallback mFMPSCallback;
    private ServiceConnection mServConnection = new ServiceConnection() {

        // Runs once the bind from bindToService completes. It registers the callback and takes the
        // service out of background mode, then either starts the chip or, when it is already on,
        // restores focus, UI, notification, tab information and any scan dialog.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logger.d(TAG, "onServiceConnected::fmradio java service started");
            mService = IMotoFMPlayerService.Stub.asInterface(service);
            mFmServiceBound = true;
            mAudioState = mAudioDeviceController.getAudioState();

            // A power tap during binding powers the radio down right away and returns, so the UI
            // is never presented for this connection.
            if (mPowerOffRequested) {
                Logger.d(TAG, "onServiceConnected: disconnecting due to power off being"
                        + " clicked in between bind and onServiceConnected()");
                CheckinMethods.updateStoppedVia(0);
                powerOffFMRadioDevice(true);
                return;
            }

            boolean fmPlaying = false;
            if (mService != null) {
                try {
                    // The callback is registered before startFMRadioService or any other request,
                    // so FM_POWER_ON and the other results those requests cause can reach
                    // mHandler.
                    mService.registerCallback(mFMPSCallback);
                } catch (RemoteException e) {
                    Logger.e(TAG, e.getMessage());
                }

                try {
                    fmPlaying = mService.isPowerOn();
                } catch (RemoteException e) {
                    Logger.e(TAG, "Justify if chip power on failed");
                }

                try {
                    // onStop turns background mode on when playback should outlive the screen. A
                    // new connection means the UI is in front again, so it is turned off.
                    mService.setBGMode(false);
                } catch (RemoteException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
            boolean idle = isCallStateIdle();
            if (!idle) {
                Logger.d(TAG, "onServiceConnected(): call status is not IDLE");
            }

            // When the chip is off, this branch ends the method either way. With a call in
            // progress FM is stopped; otherwise the service is asked to start and mFMStarting
            // stays true until FM_POWER_ON (FM started) clears it and presents the UI.
            if (!fmPlaying) {
                Logger.d(TAG, "FM not powered on");
                //if there's a phone call ongoing, FM can't start
                if (!idle) {
                    stopFM();
                } else {
                    Logger.d(TAG, "onServiceConnected(): start lower layer FM radio service");
                    try {
                        mService.startFMRadioService();
                    } catch (RemoteException e) {
                        Logger.e(TAG, "startFMRadioService() failed");
                    }
                    mFMStarting = true;
                }
                return;
            }

            Logger.d(TAG, "FM is playing already");
            mFMStarting = false;
            // Focus is only reconsidered when no call is active; during a call mHasAudioFocus
            // keeps its earlier value. When focus was lost, requestAudioFocus presents the UI
            // itself if the request succeeds.
            if (idle) {
                if (isAudioLoss()) {
                    mHasAudioFocus = false;
                    requestAudioFocus();
                } else {
                    mHasAudioFocus = true;
                }
            }

            mButtonBarFragment.updateRecordButtonState();
            if (mAudioState != null) {
                presentUI(mAudioState, idle, true, mHasAudioFocus, mIsGamePadAttached);
            }

            // UPDATE_UI_FRAGMENTS goes through handleMessage, so all three fragment handlers receive
            // it.
            sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENTS);
            // Clears the touch block that bindToService set, now that the service answers.
            FMMainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            if (mService != null) {
                try {
                    mService.showNotification();
                    mService.updateTabInformation(mViewPager.getCurrentItem());
                    // mIsScanAll can come back from saved instance state. A scan still running in
                    // the service after the activity was recreated therefore gets its dialog back,
                    // positioned at the current frequency.
                    if (mIsScanAll && mScanDialog == null && mService.isScanning()) {
                        showScanDialog();
                        updateScanDialog(mCurrentTunedFrequency);
                    }
                } catch (RemoteException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.d(TAG, "From FM ui fmradio service layer disconnected");
            // The touch block is also cleared here, in case the connection died before FM_POWER_ON
            // or onServiceConnected could clear it.
            FMMainActivity.this.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mService = null;
            mFmServiceBound = false;
            mFMStarting = false;
            // FM_STOP_FMRADIO is handled as "FM stopped", so the UI shows the service as disabled
            // after a disconnect.
            sendStopMessage();
        }
    };
    /**
     * Set by FM_QUIT. It makes onStop power off and unbind instead of switching the service to
     * background mode.
     */
    private boolean isExitFromUI = false;
    /**
     * True while a full-band scan runs with its dialog, set by startScanning or by the first
     * FM_SCANNING. It is cleared on completion, cancel, abort or the end of the seek chain.
     */
    private boolean mIsScanAll = false;
    /**
     * Set when a scan is asked for while unbound. FM_POWER_ON then runs the scan if a headset is
     * available, and clears this flag only in that case.
     */
    private boolean mStartScanAfterStop = false;
    private AlertDialog mScanDialog = null;
    /**
     * When true, the next FM_SEEK_NEXT ends the seek chain and clears both this flag and
     * mIsScanAll.
     */
    private boolean mIsScanCanceled = false;
    private AlertDialog mProgressDialog;
    /**
     * Used as the starting point of seek() and as the frequency re-tuned after a cancelled scan.
     * It is 0 until the preference listener first sees a change.
     */
    private int mCurrentTunedFrequency;
    private AlertDialog mWarningDialog = null;
    /**
     * Last state applied by presentDisabledUI, which ignores repeated requests for it. Because it
     * starts at Disabled, a first request for Disabled changes nothing.
     */
    private DisabledViewState mDisabledViewState = DisabledViewState.Disabled;
    private BroadcastReceiver mReceiver = null;
    private boolean isMultiSkinWhatsNew = false;
    /**
     * Set by FM_POWER_ON when a start-up scan was needed but no headset was available. The headset
     * receiver consumes it on the next plug-in, if the station list is still empty.
     */
    private boolean mScanAfterHeadsetPlugged;
    /**
     * Read once in onCreate. When true, startFMServiceIfNeeded shows the antenna dialog instead of
     * binding, and fmCanSeek returns false.
     */
    private boolean mIsAntennaBusy = false;
    private FMMainActivityDependencies mDependencies = new FMMainActivityDependencies();
    private StorageDependencies mStorageDependencies = new StorageDependencies();

    /** mIsSelectionMode will be true if we are in selection model of
     * Stations fragment, otherwise it will be false.
     */
    private boolean mIsSelectionMode = false;

    /**
     * Sets up the handler, the service callback, the preference and station observers, the audio
     * controller and three receivers, then checks that the service exists before inflating the
     * layout, pager, tabs and drawer. Once the pager exists it restores the saved tab and scan
     * flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate() called with: savedInstanceState = ["
                + savedInstanceState + "]");
        mModServiceController = new ModServiceController(this);
        // The handler and the callback stub are created before anything can bind, because
        // onServiceConnected registers mFMPSCallback at once.
        mHandler = new MainActivityHandler(this);
        mFMPSCallback = new IMotoFMPlayerServiceCallbackStub(mHandler, this);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPreferences = getSharedPreferences(FM_PREFER_NAME, MODE_PRIVATE);
        mPreferences.registerOnSharedPreferenceChangeListener(mOnCurrentFrequencyListener);
        mPresetInteractor = mDependencies.getPresetInteractor();
        mRadioStationsStream = mDependencies.getRadioStationInteractor().getStationsStream();
        mRadioStationsStream.observeForever(mRadioStationsObserver);
        mAudioDeviceController = mDependencies.getAudioDeviceController();
        mAudioDeviceController.init();
        registerCloseActionReceiver();
        registerMigrationReceiver();
        registerStorageReceiver();

        // Everything registered above is set up before this check. onDestroy, which still runs
        // after finish(), unregisters those objects without checking, so they must exist even on
        // this early exit.
        if (!FMUtils.isFMServiceAvailable(this)) {
            new CustomToast(this, getResources().getString(R.string.install_error_msg),
                    Toast.LENGTH_LONG);
            finish();
            return;
        }

        setContentView(R.layout.main_activity);
        mButtonBarFragment =
                (ButtonBarFragment) getSupportFragmentManager().findFragmentById(
                        R.id.fragment_button_bar);

        mIsAntennaBusy = FMUtils.isAntennaBusy(this);
        mDisabledView = findViewById(R.id.main_disabled_ui);
        mGamePadAttachView = findViewById(R.id.main_gamepad_attached);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowCustomEnabled(true);
            setActionBarView();
        }
        mViewPager = findViewById(R.id.pager);
        // Both fab clicks block touches before starting their screen, so a second tap cannot start
        // another one. onActivityResult clears the block when the screen returns.
        mOrderButton = (ImageButton) findViewById(com.syteza.fmplayer.R.id.btn_order_fab);
        mOrderButton.setBackgroundResource(ThemeResources.INSTANCE.getFabBackgroundResource());
        mOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Intent orderActivity = new Intent(getApplicationContext(),
                        FMOrderActivity.class);
                startActivityForResult(orderActivity, REQUEST_CODE_STATION_SORT_ORDER);
                overridePendingTransition(R.anim.fast_fadein, R.anim.fast_fadeout);
            }
        });

        mPresetButton = (ImageButton) findViewById(com.syteza.fmplayer.R.id.btn_preset_fab);
        mPresetButton.setBackgroundResource(ThemeResources.INSTANCE.getFabBackgroundResource());
        mPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Intent presetActivity = new Intent(FMMainActivity.this, PresetsFabActivity.class);
                startActivityForResult(presetActivity, REQUEST_CODE_PRESET);
                overridePendingTransition(R.anim.fast_fadein, R.anim.fast_fadeout);
            }
        });
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        initializeDrawerMenu();
        initializeViewPager();
        initializeSlidingTab();
        // Get Tab handles
        mNowPlayingFragHandler =
            ((FMBaseFragment) mPagerAdapter.getItem(0)).getHandler();
        // These handlers get a copy of every message handleMessage receives, and the per-page
        // messages sent by FavoritePageChangeListener.
        mAllStationsFragHandler =
            ((FMBaseFragment) mPagerAdapter.getItem(ALL_STATIONS_TAB)).getHandler();
        mFavoriteFragHandler =
            ((FMBaseFragment) mPagerAdapter.getItem(FAVORITES_TAB)).getHandler();
        // Check to see if fm radio service is running
        if (MotoFMPlayerService.isPowerOn()) {
            // Marking the service bound before the connection exists sends onStart down its bound
            // branch. onServiceConnected later finds the chip on and skips starting it.
            mFmServiceBound = true;
            if (mService == null) {
                bindToService();
            }
        }

        // Restores the page and scan flag saved in onSaveInstanceState. With mIsScanAll restored,
        // onServiceConnected can reopen the scan dialog if the service is still scanning.
        if (savedInstanceState != null) {
            int currentTab = savedInstanceState.getInt("saved_current_tab", 0);
            mViewPager.setCurrentItem(currentTab);
            mIsScanAll = savedInstanceState.getBoolean("saved_scanning_action", false);
        }
    }

    /**
     * On a close broadcast the activity relaunches its own intent with CLEAR_TOP and ACTION_CLOSE.
     * The close is then handled by onNewIntent or skipped in onStart, and never from inside the
     * receiver.
     */
    private void registerCloseActionReceiver() {
        mCloseActionReceiver = new CloseActionReceiver(getApplicationContext());
        mCloseActionReceiver.register(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction(ACTION_CLOSE));
                return null;
            }
        });
    }

    private void unregisterCloseActionReceiver() {
        mCloseActionReceiver.unregister();
        mCloseActionReceiver = null;
    }

    /**
     * A migration status broadcast refreshes the drawer entries. The null check covers a broadcast
     * that arrives before initializeDrawerMenu has built the adapter.
     */
    private void registerMigrationReceiver() {
        mMigrationReceiver = new MigrationStatusReceiver(getApplicationContext());
        mMigrationReceiver.register(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (mDrawerAdapter != null) {
                    mDrawerAdapter.notifyDataSetChanged();
                }
                return null;
            }
        });
    }

    private void unregisterMigrationReceiver() {
        mMigrationReceiver.unregister();
        mMigrationReceiver = null;
    }

    private void registerStorageReceiver() {
        mStorageReceiver = new StorageReceiver();
        mStorageReceiver.register(this);
    }

    private void unregisterStorageReceiver() {
        if (mStorageReceiver != null) {
            mStorageReceiver.unregister(this);
            mStorageReceiver = null;
        }
    }

    /**
     * Only the tab index and the scan flag are read back, in onCreate. The tab is only saved once
     * the pager exists, so the early-finish path saves no tab.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("saved_service_state", mFmServiceBound);
        outState.putBoolean("saved_scanning_action", mIsScanAll);
        if (mViewPager != null) {
            outState.putInt("saved_current_tab", mViewPager.getCurrentItem());
        }
    }

    /**
     * Reads the routing and call state, registers the phone, headset and routing listeners and the
     * game pad listener, and then starts the radio flow. The listeners are registered first, so
     * events during start-up are seen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart() called");

        // A relaunch made only to close skips all registration and start-up.
        if (getIntent() != null && ACTION_CLOSE.equals(getIntent().getAction())) {
            Logger.d(TAG, "onStart() called from ACTION_CLOSE intent");
            return;
        }

        mAudioState = mAudioDeviceController.getAudioState();
        mCallStateIdle = (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);

        // Fires when the game pad connects or disconnects, and once from the isGamePadConnected
        // query below. It re-presents the UI with the new attachment flag.
        Function1<Boolean, Unit> gamePadCallback = new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean isGamePadAttached) {
                Logger.d(TAG, "modConnectedCallback: [isGamePadAttached = " + isGamePadAttached + "]");
                mIsGamePadAttached = isGamePadAttached;
                presentUI(mAudioState, mCallStateIdle, mFmServiceBound, mHasAudioFocus, isGamePadAttached);
                return Unit.INSTANCE;
            }
        };

        registerPhoneStateListener();
        registerBroadcastReceiver();
        registerAudioStateReceiver();
        mModServiceController.addModListener(gamePadCallback);

        // When bound, the flow still runs to recheck permissions and the tab is reported to the
        // service. When unbound, the flow only starts if no start is already under way.
        if (mFmServiceBound) {
            startFMRadioFlow();
            if (mService != null) {
                try {
                    mService.updateTabInformation(mViewPager.getCurrentItem());
                } catch (RemoteException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        } else if (!mFMStarting) {
            startFMRadioFlow();
        }

        mModServiceController.isGamePadConnected(gamePadCallback);
        updateThemedFavoriteIcons();
    }

    /**
     * Re-applies the theme's favorites icon, tinted with the tab color filter, and the preset fab
     * image, so a theme changed on another screen shows up on return. The icon is dimmed unless
     * favorites is the selected tab and no call is active.
     */
    private void updateThemedFavoriteIcons() {
        ThemeResources themeResources = ThemeResources.INSTANCE;
        int tabLayoutColorFilter = themeResources.getTabLayoutColorFilter(this);
        Drawable favoriteDrawable =
                getDrawable(themeResources.getTabFavoriteResource());
        if (favoriteDrawable != null) {
            favoriteDrawable.setColorFilter(tabLayoutColorFilter, PorterDuff.Mode.SRC_IN);
            TabLayout.Tab tab = mSlidingTabLayout.getTabAt(FAVORITES_TAB_POSITION);
            if (tab != null) {
                tab.setIcon(favoriteDrawable)
                        .setContentDescription(R.string.favorites);
                if (mSlidingTabLayout.getSelectedTabPosition() != FAVORITES_TAB_POSITION
                        || !isCallStateIdle()) {
                    Drawable tabIcon = tab.getIcon();
                    if (tabIcon != null) {
                        tabIcon.setAlpha(TAB_ICON_UNSELECTED_ALPHA);
                    }
                }
            }
        }
        mPresetButton.setImageResource(themeResources.getPresetFabResource());
    }

    /**
     * Syncs the drawer indicator with the drawer state once the restored state has been applied.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Retries the radio flow when nothing is bound or starting, and refreshes the drawer entries.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume() called");
        if (!mFMStarting && !mFmServiceBound) {
            startFMRadioFlow();
        }
        if (mDrawerAdapter != null) {
            mDrawerAdapter.notifyDataSetChanged();
        }
        mIsResumed = true;
    }

    /**
     * For a close intent any running scan is stopped through the service before the activity
     * finishes, so the scan does not continue with no UI.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent() called with: intent = [" + intent + "]");
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            Logger.d(TAG, "onNewIntent(): quiting");
            if (isScanning()) {
                stopServiceScan();
            }
            finish();
        }
    }

    /**
     * On regaining window focus the UI is presented from the cached state, and every fragment is
     * told to refresh through handleMessage.
     */
    @Override
    protected void handleGainFocus() {
        presentUI(mAudioState, mCallStateIdle, mFmServiceBound, mHasAudioFocus, mIsGamePadAttached);
        mHandler.sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENTS);
    }

    /**
     * Each time the window gains focus with start permissions granted, the service is started or
     * focus requested again. This covers returning from permission prompts and dialogs.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !PermissionHelper.needStartPermission(this)) {
            startFMServiceIfNeeded();
        }
    }

    @Override
    protected void handleLostFocus() {
        if (mService != null) {
            try {
                // -1 is sent in place of a page index when the window loses focus. handleGainFocus
                // re-presents the UI and sends UPDATE_UI_FRAGMENTS on regaining it.
                mService.updateTabInformation(-1);
            } catch (RemoteException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The listeners registered in onStart are removed here, so headset, call and routing
        // events are not acted on while stopped.
        unRegisterBroadcastReceiver();
        unregisterPhoneStateListener();
        unregisterAudioStateReceiver();

        mModServiceController.removeModListener();

        // Without a routed device, or after FM_QUIT set isExitFromUI, the radio is powered off
        // and unbound. Otherwise the service is switched to background mode and only unbound, so
        // playback continues. onServiceConnected turns background mode off again.
        AudioDeviceType routedDevice = mAudioDeviceController.getAudioState().getRoutedDevice();
        if (routedDevice == AudioDeviceType.None || isExitFromUI) {
            stopService();
        } else {
            try {
                if(mService != null) {
                    mService.setBGMode(true);
                }
            } catch (RemoteException e) {
                Logger.e(TAG, e.getMessage());
            }
            unbindFMRadioService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    /**
     * Removes the receivers, the preference listener and the station observer, drops pending
     * messages and closes dialogs. It does not unbind; onStop has already done that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCloseActionReceiver();
        unregisterMigrationReceiver();
        unregisterStorageReceiver();
        //Unregister shared preference
        mPreferences.unregisterOnSharedPreferenceChangeListener(mOnCurrentFrequencyListener);
        mRadioStationsStream.removeObserver(mRadioStationsObserver);
        if (mHandler != null) {
            // A null token removes every pending message and runnable, including a delayed
            // onHangUp that would otherwise run after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        dismissWarningDialog();
        if (mScanDialog != null && mScanDialog.isShowing()) {
            mScanDialog.dismiss();
        }
        mService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears the touch block set by the fab clicks before the screen was started, whatever
        // result came back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        switch (requestCode) {
            case REQUEST_CODE_STATION_SORT_ORDER:
                if (resultCode == RESULT_OK && data != null) {
                    // Without an "OPTION" extra SORT_BY_FREQUENCY is stored.
                    int sortPreference =
                            data.getIntExtra("OPTION", FMAllStationsFragment.SORT_BY_FREQUENCY);
                    SharedPreferences prefs = getSharedPreferences(
                            FMMainActivity.FM_PREFER_NAME, Context.MODE_PRIVATE);
                    prefs.edit()
                            .putInt(FMAllStationsFragment.SORT_PREFERENCE, sortPreference)
                            .apply();
                    // Only the all-stations fragments act on this message, re-reading the stored
                    // sort order.
                    sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENT_ALL_STATIONS);
                }
                break;
            case REQUEST_CODE_PRESET:
                if (resultCode == RESULT_OK && data != null) {
                    int presetFabOption = data.getIntExtra(PresetsFabActivity.PRESET_RESULT, 0);
                    // SHOW_SAVE_PRESET_DIALOG saves the current preset and SHOW_PRESET_LIST opens
                    // the load screen. Either returns at once; any other value is only logged.
                    switch (presetFabOption) {
                        case PresetsFabActivity.SHOW_SAVE_PRESET_DIALOG:
                            presentSavePresetDialog();
                            return;
                        case PresetsFabActivity.SHOW_PRESET_LIST:
                            startActivityForResult(new Intent(this,
                                            LoadPresetsActivity.class),
                                    REQUEST_CODE_LOAD_PRESET);
                            return;
                        default:
                            Logger.d(TAG, "onActivityResult: unknown option selected on preset fab");
                    }
                }
                break;
            case REQUEST_CODE_LOAD_PRESET:
                if (resultCode == RESULT_OK) {
                    // The favorites fragment is looked up by its pager tag and only refreshed if
                    // it exists and has the expected type, since it may not have been created yet.
                    Fragment favoritesFragment =
                            getSupportFragmentManager().findFragmentByTag(
                                    PagerAdapter.getFragmentTag(FAVORITES_TAB));
                    if (favoritesFragment instanceof FMFavoritesFragment) {
                        ((FMFavoritesFragment) favoritesFragment).updatePresetList();
                    }
                }
                break;
            case REQUEST_CODE_MULTI_SKIN_WHATS_NEW:
                if (resultCode == RESULT_OK) {
                    // A positive result opens the drawer with the ripple running.
                    // isMultiSkinWhatsNew is passed to the settings screen and reset when the
                    // drawer closes.
                    mDrawerAdapter.setRippleRunning(true);
                    mDrawerLayout.openDrawer(mDrawerList);
                    isMultiSkinWhatsNew = true;
                }
                break;
            default:
                Logger.d(TAG, "onActivityResult: unknown request code - " + requestCode);
        }
    }

    private void presentSavePresetDialog() {
        Logger.d(TAG, "presentSavePresetDialog() called");
        // Saving is only offered when the current preset holds at least one station. An empty one
        // shows a toast instead of the dialog.
        if (mPresetInteractor.getCurrentPreset().getStations().size() > 0) {
            SavePresetDialogFragment.newInstance().show(getSupportFragmentManager(), SAVE_PRESET_DIALOG_FRAGMENT);
        } else {
            final String message = getString(R.string.preset_empty_error);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle only consumes the home button while it shows the drawer indicator.
        // Otherwise the item goes to the default handling.
        return (mDrawerToggle.onOptionsItemSelected(item) && mDrawerToggle.isDrawerIndicatorEnabled()) || super
                .onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then lets the button bar consume it, and only then
        // leaves the activity.
        if (mDrawerList.isShown()) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            if (mButtonBarFragment == null || !mButtonBarFragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's indicator in step with the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void startPermissionsAlreadyGranted() {
        // Reached when the start permissions are already granted, and goes to the same start
        // checks as a window focus gain.
        startFMServiceIfNeeded();
    }

    /**
     * Checks the start conditions in order and acts on the first that fails. A busy antenna shows
     * a dialog, an active call or missing permission only logs, and otherwise it binds, or
     * requests focus if already bound but focus was lost.
     */
    private void startFMServiceIfNeeded() {
        Logger.d(TAG, "startFMServiceIfNeeded() called");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Every notification of the app is cleared before any start decision is made.
            notificationManager.cancelAll();
        }
        if (mIsAntennaBusy) {
            Logger.d(TAG, "startFMServiceIfNeeded(): won't start, antenna not available");
            AntennaInUseDialogFragment.Companion.newInstance(
                            getString(R.string.antenna_not_available_msg),
                            getString(R.string.antenna_not_available))
                    .showAllowingStateLoss(getSupportFragmentManager(), null);
        } else if (!isCallStateIdle()) {
            Logger.d(TAG, "startFMServiceIfNeeded(): won't start, call ongoing");
        } else if (PermissionHelper.needStartPermission(getApplicationContext())) {
            Logger.d(TAG, "startFMServiceIfNeeded(): won't start, no permissions");
        } else {
            Logger.d(TAG, "startFMServiceIfNeeded(): has start condition");
            if (!mFmServiceBound) {
                dismissWarningDialog();
                bindToService();
            } else if (isAudioLoss()) {
                requestAudioFocus();
            }
        }
    }

    /**
     * Toggles recording when a service is connected and no call is active. Starting needs support
     * and free space, or a toast explains the refusal. The record button is disabled after each
     * request until the service's result message arrives.
     */
    @Override
    protected void recordPermissionsAlreadyGranted() {
        Logger.d(TAG, "recordPermissionsAlreadyGranted() called");
        try {
            if (mService != null && isCallStateIdle()) {
                if (mService.isFmRecordingOn()) {
                    mService.stopRecording();
                    mButtonBarFragment.disableRecording();
                } else if (canRecord()) {
                    mService.startRecording();
                    mButtonBarFragment.disableRecording();
                } else {
                    new CustomToast(this, getRecordErrorMessage(), Toast.LENGTH_SHORT);
                }
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "RemoteException when trying to record", e);
        }
    }

    @Override
    protected void storagePermissionsAlreadyGranted() {

    }

    /**
     * Tracks call state changes. A call starting dims the UI at once; returning to idle from
     * another state schedules onHangUp after HANG_UP_DELAY. Each change also lets the button bar
     * block or unblock itself.
     */
    private void registerPhoneStateListener() {
        mPhoneStateListener = new PhoneStateListener() {
            // Seeded with the state at registration, so an idle report right after registering,
            // with no call before it, does not count as a hang-up.
            private int previousState = mTelephonyManager.getCallState();

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Logger.d(TAG, "call state changed - " + state);
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    mCallStateIdle = true;
                    if (previousState != TelephonyManager.CALL_STATE_IDLE) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onHangUp();
                            }
                        }, HANG_UP_DELAY);
                    }
                } else {
                    // During ringing or an active call presentUI gets callStateIdle false. With no
                    // game pad that shows the Enabled overlay.
                    mCallStateIdle = false;
                    presentUI(mAudioState, false, mFmServiceBound, mHasAudioFocus, mIsGamePadAttached);
                }

                previousState = state;
                // The live call state is used here rather than the parameter, so the button bar
                // matches what the telephony manager reports now.
                mButtonBarFragment.blockBarIfNeeded(isCallStateIdle());
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Runs HANG_UP_DELAY after a call ends. If nothing is bound or starting, the radio flow starts
     * again. Otherwise audio is routed back to a device and the UI is presented as idle.
     */
    private void onHangUp() {
        if (!mFMStarting && !mFmServiceBound) {
            Logger.d(TAG, "starting radio after call ended");
            startFMRadioFlow();
        } else {
            if (mAudioDeviceController != null) {
                mAudioDeviceController.ensuringRoutedDevice(mDependencies.getAudioSink());
            }
            presentUI(mAudioState, true, mFmServiceBound, mHasAudioFocus, mIsGamePadAttached);
        }
    }

    /**
     * Listening with LISTEN_NONE stops call state callbacks. The null check lets onStop run after
     * an onStart that skipped registration.
     */
    private void unregisterPhoneStateListener() {
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }

    /**
     * Forwards service messages to the activity without keeping it alive.
     */
    private static class MainActivityHandler extends Handler {
        private final WeakReference<FMMainActivity> mFmMainActivityWeakReference;

        private MainActivityHandler(@NonNull FMMainActivity activity) {
            mFmMainActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only a weak reference is held, so a message queued after the activity is gone is
            // logged and dropped rather than delivered.
            FMMainActivity activity = mFmMainActivityWeakReference.get();
            if (activity != null) {
                activity.handleMessage(msg);
            } else {
                Logger.w(TAG, "Handler message ignored: " + msg.what + ". Activity is null");
            }
        }
    }

    /**
     * Disabled means the dimming overlay is hidden and the pager is usable. Every other value
     * shows the overlay, and some add a routing menu or the game pad view.
     */
    private enum DisabledViewState {Disabled, Enabled, EnabledWithBTMessage, EnabledWithSpkMessage, GamePadAttached}

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter maps the clicked position to an entry type, then the row is checked and
            // the drawer closed.
            drawerItemSelected(position);
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * Keeps the tab icons in step with the pager through the base class. When bound it also swaps
     * the fabs and tells one fragment its page is current and the other two to clear, and it
     * reports the new page to the service.
     */
    private class FavoritePageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {

        FavoritePageChangeListener(TabLayout tabLayout) {
            super(tabLayout);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            Logger.d(TAG, "onPageSelected() called with: position = ["
                    + position + "]");
            if (mFmServiceBound) {
                // UPDATE_UI_FRAGMENTS tells a fragment its tab is current, FM_CLEAR_FRAGMENT that it
                // is not
                switch (position) {
                    // Page 0, and any index the constants do not name, is treated as the
                    // now-playing page.
                    default:
                        hidePresetFab();
                        hideSortOrderFab();
                        mFavoriteFragHandler.sendEmptyMessage(ActivityMessages.FM_CLEAR_FRAGMENT);
                        mAllStationsFragHandler.sendEmptyMessage(ActivityMessages.FM_CLEAR_FRAGMENT);
                        mNowPlayingFragHandler.sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENTS);
                        break;
                    case ALL_STATIONS_TAB:
                        hidePresetFab();
                        showSortOrderFab();
                        mFavoriteFragHandler.sendEmptyMessage(ActivityMessages.FM_CLEAR_FRAGMENT);
                        mNowPlayingFragHandler.sendEmptyMessage(ActivityMessages.FM_CLEAR_FRAGMENT);
                        mAllStationsFragHandler.sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENTS);
                        break;
                    case FAVORITES_TAB:
                        hideSortOrderFab();
                        showPresetFab();
                        mNowPlayingFragHandler.sendEmptyMessage(ActivityMessages.FM_CLEAR_FRAGMENT);
                        mAllStationsFragHandler.sendEmptyMessage(ActivityMessages.FM_CLEAR_FRAGMENT);
                        mFavoriteFragHandler.sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENTS);
                        break;
                }
            }
            // The service is told the page even when not bound, as long as a connection object
            // exists.
            if (mService != null) {
                try {
                    mService.updateTabInformation(position);
                } catch (RemoteException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            super.onPageScrollStateChanged(state);
            Logger.d(TAG, "onPageScrollStateChanged: " + state);
            // Kept so presentDisabledUI can see whether the user is dragging when the overlay
            // appears.
            mScrollState = state;
        }
    }

    /**
     * Finds the drawer views, caps the drawer width, attaches the adapter and click listener, and
     * installs a toggle. The toggle resets the what's-new ripple on close and raises the action
     * bar elevation while sliding.
     */
    private void initializeDrawerMenu() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        // Limit the drawer width to the screen width minus the action bar height
        ViewGroup.LayoutParams params = mDrawerList.getLayoutParams();
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        Point currentDisplaySize = new Point();
        currentDisplay.getRealSize(currentDisplaySize);

        TypedArray styledAttributes =
                this.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        // -1 is returned if the theme lacks the attribute, which would make the width cap one
        // pixel wider than the screen.
        int actionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        // For example, a 1080 px wide display with a 168 px action bar allows 912 px; with a 600
        // px maximum dimension the drawer gets 600 px.
        params.width = Math.min((int) getResources().getDimension(R.dimen.drawer_max_width),
                currentDisplaySize.x - actionBarSize);

        mDrawerAdapter = new DrawerAdapter(this, mDependencies.getGoogleAssistantActions());
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList.setBackgroundResource(ThemeResources.INSTANCE.getDrawerLayoutBackground());
        mDrawerList.setAdapter(mDrawerAdapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" */
                R.string.drawer_close /*
                                       * "close drawer" description for
                                       * accessibility
                                       */) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                isMultiSkinWhatsNew = false;
                mDrawerAdapter.setRippleRunning(false);
            }

            // Elevation grows with the slide. Fully open on a screen with density 3, it is 1 × 3 ×
            // 4 = 12 px, and it falls back to 0 as the drawer closes.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                mActionBar.setElevation(slideOffset *
                        getResources().getDisplayMetrics().density * 4);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Does nothing while the station list is in selection mode, so the sort button cannot reappear
     * over selection actions.
     */
    private void showSortOrderFab() {
        if (!mIsSelectionMode) {
            mOrderButton.setVisibility(View.VISIBLE);
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            slideUp.reset();
            mOrderButton.clearAnimation();
            mOrderButton.startAnimation(slideUp);
        }
    }

    /**
     * Only a visible button is animated out, so repeated hide calls do not replay the slide-down.
     * INVISIBLE keeps the button's space in the layout.
     */
    private void hideSortOrderFab() {
        if (mOrderButton.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            slideDown.reset();
            mOrderButton.clearAnimation();
            mOrderButton.startAnimation(slideDown);
            mOrderButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the sort fab there is no guard, so each call replays the slide-up, even on a button
     * already showing.
     */
    public void showPresetFab() {
        mPresetButton.setVisibility(View.VISIBLE);
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUp.reset();
        mPresetButton.clearAnimation();
        mPresetButton.startAnimation(slideUp);
    }

    public void hidePresetFab() {
        if (mPresetButton.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            slideDown.reset();
            mPresetButton.clearAnimation();
            mPresetButton.startAnimation(slideDown);
            mPresetButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Registers an in-process receiver for routing changes. A new state with a routed device
     * starts the service if no connection exists, and any non-null state is presented at once. The
     * null check stops a second onStart from registering twice.
     */
    private void registerAudioStateReceiver() {
        if (mAudioStateChangeReceiver == null) {
            mAudioStateChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                        AudioState audioState =
                                (AudioState) intent.getSerializableExtra(AndroidAudioStateEmitter.EXTRA_AUDIO_STATE);
                        mAudioState = audioState;
                        if (audioState != null) {
                            // Having a routed device is the trigger for starting the radio.
                            // Without one the UI is only re-presented.
                            if (audioState.getRoutedDevice() != AudioDeviceType.None
                                    && (mService == null || !mFmServiceBound)) {
                                startFMServiceIfNeeded();
                            }
                            presentUI(mAudioState, mCallStateIdle, mFmServiceBound, mHasAudioFocus,
                                    mIsGamePadAttached);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mAudioStateChangeReceiver,
                            new IntentFilter(AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED));
        }
    }

    private void unregisterAudioStateReceiver() {
        if (mAudioStateChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mAudioStateChangeReceiver);
            mAudioStateChangeReceiver = null;
        }
    }

    /**
     * Picks what the screen shows. With an idle call, a bound service, audio focus and no game
     * pad, the audio state decides. An attached game pad wins over everything else. In all other
     * cases the plain overlay shows; for example, a call with no game pad gives Enabled.
     */
    private void presentUI(@NonNull AudioState audioState, boolean callStateIdle, boolean serviceBound,
                           boolean hasAudioFocus, boolean isGamePadAttached) {
        Logger.d(TAG, "presentUI() called with: audioState = [" + audioState + "], callStateIdle = ["
                + callStateIdle + "], serviceBound = [" + serviceBound + "], hasAudioFocus = ["
                + hasAudioFocus + "], isGamePadAttached = [" + isGamePadAttached + "]");
        if (callStateIdle && serviceBound && hasAudioFocus && !isGamePadAttached) {
            presentUIFromAudioState(audioState);
        } else if (isGamePadAttached) {
            presentDisabledUI(DisabledViewState.GamePadAttached);
        } else {
            presentDisabledUI(DisabledViewState.Enabled);
        }
    }

    /**
     * States without audio on any device show the overlay with a routing message. Confirm and
     * conflict states ask the user only when their stored preference is "always ask". Any other
     * state clears the overlay. The dialog call at the end runs in every case, so a null type
     * dismisses a dialog that no longer applies.
     */
    private void presentUIFromAudioState(@NonNull AudioState audioState) {
        Logger.d(TAG, "presentUIFromAudioState() called with: audioState = [" + audioState + "]");
        RoutingDialogFragment.DialogType dialogType = null;
        switch (audioState) {
            case BTAvailableNoAudio:
                presentDisabledUI(DisabledViewState.EnabledWithBTMessage);
                break;
            case NoAvailableNoAudio:
                presentDisabledUI(DisabledViewState.EnabledWithSpkMessage);
                break;
            // When the preference is not "always ask", dialogType stays null and the overlay state
            // is left as it was.
            case BTAvailableBTAudioConfirm:
                if (AudioRoutingPreferences.INSTANCE.getPrefSetBTOnAntennaDisc(getApplicationContext())
                        .equals(AudioRoutingPreferences.PREF_ALWAYS_ASK)) {
                    dialogType = RoutingDialogFragment.DialogType.BTAvailableBTAudioConfirm;
                }
                break;
            case BTAvailableSPKAudioConfirm:
                if (AudioRoutingPreferences.INSTANCE.getPrefSetSpkOnAntennaDisc(getApplicationContext())
                        .equals(AudioRoutingPreferences.PREF_ALWAYS_ASK)) {
                    dialogType = RoutingDialogFragment.DialogType.BTAvailableSPKAudioConfirm;
                }
                break;
            case NoAvailableSPKAudioConfirm:
                if (AudioRoutingPreferences.INSTANCE.getPrefSetSpkOnAntennaDisc(getApplicationContext())
                        .equals(AudioRoutingPreferences.PREF_ALWAYS_ASK)) {
                    dialogType = RoutingDialogFragment.DialogType.NoAvailableSPKAudioConfirm;
                }
                break;
            case HSBTAvailableBTAudioConflict:
                if (AudioRoutingPreferences.INSTANCE.getPrefAutomaticUseHS(getApplicationContext())
                        .equals(AudioRoutingPreferences.PREF_ALWAYS_ASK)) {
                    dialogType = RoutingDialogFragment.DialogType.HSBTAvailableBTAudioConflict;
                }
                break;
            case HSBTAvailableSPKAudioConflict:
                if (AudioRoutingPreferences.INSTANCE.getPrefAutomaticUseHS(getApplicationContext())
                        .equals(AudioRoutingPreferences.PREF_ALWAYS_ASK)) {
                    dialogType = RoutingDialogFragment.DialogType.HSBTAvailableSPKAudioConflict;
                }
                break;
            case HSAvailableSPKAudioConflict:
                if (AudioRoutingPreferences.INSTANCE.getPrefAutomaticUseHS(getApplicationContext())
                        .equals(AudioRoutingPreferences.PREF_ALWAYS_ASK)) {
                    dialogType = RoutingDialogFragment.DialogType.HSAvailableSPKAudioConflict;
                }
                break;
            default:
                presentDisabledUI(DisabledViewState.Disabled);
                break;
        }
        presentRoutingDialog(dialogType);
    }

    /**
     * At most one routing dialog exists, found by its tag. A new type replaces a dialog of another
     * type, the same type is left showing, and null dismisses it. showAllowingStateLoss lets this
     * run after state saving, for example from a broadcast.
     */
    private void presentRoutingDialog(@Nullable RoutingDialogFragment.DialogType dialogType) {
        Logger.d(TAG, "presentRoutingDialog() called with: dialogType = [" + dialogType + "]");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentDialog = fragmentManager.findFragmentByTag(ROUTING_DIALOG_FRAGMENT);
        boolean isDialogShown = currentDialog instanceof RoutingDialogFragment;
        if (dialogType != null) {
            mButtonBarFragment.dismissAudioRoutingMenu();
            RoutingDialogFragment routingDialog = RoutingDialogFragment.Factory.newInstance(dialogType);
            // Not cancelable, so the routing question can only end through one of the two buttons.
            routingDialog.setCancelable(false);
            if (isDialogShown) {
                if (((RoutingDialogFragment) currentDialog).getType() != dialogType) {
                    Logger.d(TAG, "presentRoutingDialog: dismissing previous dialog");
                    ((DialogFragment) currentDialog).dismissAllowingStateLoss();
                    routingDialog.showAllowingStateLoss(fragmentManager, ROUTING_DIALOG_FRAGMENT);
                } else {
                    Logger.d(TAG, "presentRoutingDialog: dialog already being shown");
                }
            } else {
                Logger.d(TAG, "presentRoutingDialog: dialog not present");
                routingDialog.showAllowingStateLoss(fragmentManager, ROUTING_DIALOG_FRAGMENT);
            }
        } else if (isDialogShown) {
            ((DialogFragment) currentDialog).dismissAllowingStateLoss();
        }
    }

    /**
     * Routes audio nowhere and powers the radio down. It is used when the user declines the only
     * offered route.
     */
    private void stopFMRadioOption() {
        mAudioDeviceController.routeToNone();
        CheckinMethods.updateStoppedVia(0);
        powerOffFMRadioDevice(true);
    }

    /**
     * Accepting routes to the device the dialog offered: Bluetooth, speaker or headset. With
     * "remember" checked it stores the affirmative answer, so presentUIFromAudioState stops asking
     * for that case.
     */
    @Override
    public void onPositiveButtonClick(RoutingDialogFragment.DialogType dialogType, boolean rememberChoice) {
        switch (dialogType) {
            case BTAvailableBTAudioConfirm:
                if (rememberChoice) {
                    AudioRoutingPreferences.INSTANCE.setPrefSetBTOnAntennaDisc(getApplicationContext(),
                            AudioRoutingPreferences.PREF_AFFIRMATIVE);
                }
                mAudioDeviceController.routeAudioToBluetooth();
                break;
            case BTAvailableSPKAudioConfirm:
            case NoAvailableSPKAudioConfirm:
                if (rememberChoice) {
                    AudioRoutingPreferences.INSTANCE.setPrefSetSpkOnAntennaDisc(getApplicationContext(),
                            AudioRoutingPreferences.PREF_AFFIRMATIVE);
                }
                mAudioDeviceController.routeAudioToSpeaker();
                break;
            case HSBTAvailableBTAudioConflict:
            case HSBTAvailableSPKAudioConflict:
            case HSAvailableSPKAudioConflict:
                if (rememberChoice) {
                    AudioRoutingPreferences.INSTANCE.setPrefAutomaticUseHS(getApplicationContext(),
                            AudioRoutingPreferences.PREF_AFFIRMATIVE);
                }
                mAudioDeviceController.routeAudioToHeadset();
                break;
            default:
                break;
        }
    }

    /**
     * Declining a Bluetooth or speaker confirmation stops the radio. Declining the headset in a
     * conflict routes to Bluetooth or the speaker instead. With "remember" checked the negative
     * answer is stored.
     */
    @Override
    public void onNegativeButtonClick(RoutingDialogFragment.DialogType dialogType, boolean rememberChoice) {
        switch (dialogType) {
            case BTAvailableBTAudioConfirm:
                if (rememberChoice) {
                    AudioRoutingPreferences.INSTANCE.setPrefSetBTOnAntennaDisc(getApplicationContext(),
                            AudioRoutingPreferences.PREF_NEGATIVE);
                }
                stopFMRadioOption();
                break;
            case BTAvailableSPKAudioConfirm:
            case NoAvailableSPKAudioConfirm:
                if (rememberChoice) {
                    AudioRoutingPreferences.INSTANCE.setPrefSetSpkOnAntennaDisc(getApplicationContext(),
                            AudioRoutingPreferences.PREF_NEGATIVE);
                }
                stopFMRadioOption();
                break;
            case HSBTAvailableBTAudioConflict:
                if (rememberChoice) {
                    AudioRoutingPreferences.INSTANCE.setPrefAutomaticUseHS(getApplicationContext(),
                            AudioRoutingPreferences.PREF_NEGATIVE);
                }
                mAudioDeviceController.routeAudioToBluetooth();
                break;
            case HSBTAvailableSPKAudioConflict:
            case HSAvailableSPKAudioConflict:
                if (rememberChoice) {
                    AudioRoutingPreferences.INSTANCE.setPrefAutomaticUseHS(getApplicationContext(),
                            AudioRoutingPreferences.PREF_NEGATIVE);
                }
                mAudioDeviceController.routeAudioToSpeaker();
                break;
            default:
                break;
        }
    }

    /**
     * Animates between the active pager and the dimming overlay. Disabled fades the overlay out
     * and re-enables swiping, tabs and the page's fab, then returns. Every other state stops
     * seeking, dims the pager to the configured alpha, hides both fabs and disables the tabs. A
     * repeated state returns at once.
     */
    public void presentDisabledUI(@NonNull DisabledViewState state) {
        if (state == mDisabledViewState) {
            return;
        }
        Logger.d(TAG, "presentDisabledUI() called with: state = [" + state + "]");
        int animDuration = getResources().getInteger(R.integer.disabled_ui_anim_duration);
        // The game pad view is hidden first, so only the GamePadAttached case shows it.
        if (mGamePadAttachView != null) {
            mGamePadAttachView.setVisibility(View.GONE);
        }
        boolean shouldStopSeek;
        switch (state) {
            case GamePadAttached:
                if (mGamePadAttachView != null) {
                    mGamePadAttachView.setVisibility(View.VISIBLE);
                    mButtonBarFragment.dismissAudioRoutingMenu();
                }
                shouldStopSeek = true;
                break;
            case Enabled:
                shouldStopSeek = false;
                break;
            case EnabledWithBTMessage:
            case EnabledWithSpkMessage:
                mButtonBarFragment.showAudioRoutingMenu(true);
                shouldStopSeek = true;
                break;
            // An overlay that is already invisible needs no fade, but the code still leaves the
            // switch with seeking stopped and the state unchanged.
            case Disabled:
                if (mDisabledView.getVisibility() == View.INVISIBLE) {
                    shouldStopSeek = true;
                    break;
                }
                // Fade out the disabling overlay and bring the pages back to full opacity
                mDisabledViewAnimator = mDisabledView.animate();
                mDisabledViewAnimator.alpha(0.0f).setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mDisabledView.setVisibility(View.INVISIBLE);
                            }
                        }).start();
                mViewPagerAnimator = mViewPager.animate();
                mViewPagerAnimator.alpha(1.0f).setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mViewPager.setAlpha(1.0f);
                            }
                        }).start();
                // Only the fab that belongs to the current page comes back, and only if it is not
                // already on screen.
                if (!mOrderButton.isShown() && mViewPager.getCurrentItem() == ALL_STATIONS_TAB) {
                    showSortOrderFab();
                }
                if (!mPresetButton.isShown() && mViewPager.getCurrentItem() == FAVORITES_TAB) {
                    showPresetFab();
                }
                mViewPager.toggleSwiping(true);
                updateSlidingTabIcons(mViewPager.getCurrentItem());
                mDisabledViewState = state;
                mButtonBarFragment.dismissAudioRoutingMenu();
                // Discovery and what's-new screens are only considered when the UI becomes fully
                // usable.
                showDiscoveryIfNeeded();
                return;
            default:
                shouldStopSeek = true;
                break;
        }
        if (shouldStopSeek) {
            stopSeek();
        }
        // A scan dialog left open after the service stopped scanning is closed, so it does not sit
        // over the overlay.
        if (!isScanning() && mScanDialog != null && mScanDialog.isShowing()) {
            dismissScanDialog();
        }
        // With base and parent base of 1 the resource fraction is returned unscaled.
        final float disabledUiAlpha = getResources().getFraction(R.fraction.disabled_ui_alpha, 1, 1);
        mDisabledView.setVisibility(View.VISIBLE);
        mDisabledView.setAlpha(0.0f);
        mDisabledViewAnimator = mDisabledView.animate();
        mDisabledViewAnimator.alpha(1.0f).setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mDisabledView.setAlpha(1.0f);
                        mDisabledView.setVisibility(View.VISIBLE);
                    }
                }).start();
        mViewPagerAnimator = mViewPager.animate();
        mViewPagerAnimator.alpha(disabledUiAlpha).setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mViewPager.setAlpha(disabledUiAlpha);
                    }
                }).start();
        // Swiping and tab clicks are turned off, so pages cannot change while the overlay is up.
        mViewPager.toggleSwiping(false);
        hideSortOrderFab();
        hidePresetFab();
        disableSlidingTabIcons();
        if (mDisabledViewAnimator != null) {
            mDisabledViewAnimator.cancel();
        }
        if (mViewPagerAnimator != null) {
            mViewPagerAnimator.cancel();
        }
        mDisabledViewState = state;
        // Reset swiping when the user is dragging the pager
        if (mScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            mViewPager.toggleSwiping(false);
            mViewPager.toggleSwiping(true);
        }
    }

    /**
     * Shows at most one prompt, in order. First comes the seek-mode what's-new, when at least one
     * station is a favorite and its flag is set. Next is the multi-skin what's-new, from the
     * fourth counted start-up on with any stations. Last is voice discovery, only while resumed.
     */
    private void showDiscoveryIfNeeded() {
        boolean noFavorites = CollectionsKt.filter(mStations, new Function1<RadioStation, Boolean>() {
            @Override
            public Boolean invoke(RadioStation station) {
                return station.isFavorite();
            }
        }).isEmpty();
        boolean showSeekModeWhatsNew = !noFavorites && FMUtils.getShowSeekModeWhatsNew(this);
        // For example, a count of 3 skips the prompt and a count of 4 shows it, as long as the
        // station list is not empty.
        boolean showMultiSkinWhatsNew = FMUtils.getMultiSkinStartupCount(this) >= 4 && !mStations.isEmpty();
        boolean shouldShowVoiceDiscovery = mDependencies.getFeatureDiscoveryInteractor().shouldShowVoiceDiscovery();
        if (showSeekModeWhatsNew) {
            startActivity(new Intent(this, FMNotifWhatsNewActivity.class));
        } else if (showMultiSkinWhatsNew) {
            startActivityForResult(new Intent(this, FMMultiSkinWhatsNewActivity.class),
                    REQUEST_CODE_MULTI_SKIN_WHATS_NEW);
        } else if (shouldShowVoiceDiscovery && mIsResumed) {
            showAssistantActionDiscoveryIfNeeded();
        }
    }

    /**
     * The interactor is asked again because the answer may have changed. A discovery already
     * showing is dismissed when it should no longer show, and none is added when one exists.
     */
    private void showAssistantActionDiscoveryIfNeeded() {
        Logger.d(TAG, "showAssistantActionDiscoveryIfNeeded() called");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentDiscovery = fragmentManager.findFragmentByTag(TAG_VOICE_COMMANDS_DISCOVERY);
        boolean isDiscoveryShown = currentDiscovery instanceof AssistantActionsDiscoveryFragment;
        boolean shouldShowVoiceDiscovery = mDependencies.getFeatureDiscoveryInteractor().shouldShowVoiceDiscovery();
        if (!isDiscoveryShown) {
            if (shouldShowVoiceDiscovery) {
                new AssistantActionsDiscoveryFragment()
                        .showAllowingStateLoss(fragmentManager, TAG_VOICE_COMMANDS_DISCOVERY);
            }
        } else {
            if (!shouldShowVoiceDiscovery) {
                ((DialogFragment) currentDiscovery).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Turns the drawer entry type into an action: scan, an activity started through
     * ChangeThemeActivity with a target extra, a dialog, the voice commands screen, or help and
     * feedback with a count recorded first.
     */
    private void drawerItemSelected(int position) {
        switch (mDrawerAdapter.getItemType(position)) {
            case DRAWER_ENTRY_START_SCAN:
                // A scan from the drawer needs a finished start-up and a routed audio device.
                // Otherwise the tap does nothing.
                if (!mFMStarting
                    && mAudioDeviceController.getAudioState().getRoutedDevice() != AudioDeviceType.None) {
                    startScanning();
                }
                break;
            case DRAWER_ENTRY_RECORDINGS:
                startActivity(new Intent(this, ChangeThemeActivity.class)
                        .putExtra(ChangeThemeActivity.CHANGE_ACTIVITY, ChangeThemeActivity.RECORDINGS_ACTIVITY));
                break;
            case DRAWER_ENTRY_SLEEP_TIMER:
                startActivity(new Intent(this, ChangeThemeActivity.class)
                        .putExtra(ChangeThemeActivity.CHANGE_ACTIVITY, ChangeThemeActivity.SLEEP_TIMER_ACTIVITY));
                break;
            case DRAWER_ENTRY_SETTINGS:
                Intent intent = new Intent(this, ChangeThemeActivity.class)
                        .putExtra(ChangeThemeActivity.CHANGE_ACTIVITY, ChangeThemeActivity.SETTINGS_ACTIVITY);
                intent.putExtra(FMPreferenceFragment.EXTRA_MULTISKIN_RIPPLE, isMultiSkinWhatsNew);
                startActivity(intent);
                break;
            case DRAWER_ENTRY_ABOUT:
                showAboutDialog();
                break;
            case DRAWER_ENTRY_LICENSES:
                showLicensesDialog();
                break;
            case DRAWER_ENTRY_VOICE_COMMANDS:
                goToVoiceCommandsScreen();
                break;
            case DRAWER_ENTRY_FEEDBACK:
                CheckinMethods.incrementFeedbackClicked();
                launchMotoHelpFeedback();
                break;
            case DRAWER_ENTRY_HELP:
                CheckinMethods.incrementHelpClicked();
                launchMotoHelp();
                break;
            default:
                Logger.d(TAG, "drawerItemSelected: unknown position [" + position + "]");
                break;
        }
    }

    /**
     * The package's version name is formatted into the about text. When the package lookup fails
     * the stack trace is printed and the text is built without it.
     */
    private void showAboutDialog() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String msg = getResources().getString(R.string.about_text, version);
        String title = getString(R.string.about_title);
        ShowAboutDialogFragment.newInstance(
                msg,
                title).showAllowingStateLoss(getSupportFragmentManager(), null);
    }

    private void showLicensesDialog() {
        new LicenseFragment().showAllowingStateLoss(getSupportFragmentManager(), null);
    }

    private void goToVoiceCommandsScreen() {
        Logger.d(TAG, "goToVoiceCommandsScreen() called");
        startActivity(new Intent(this, VoiceCommandsActivity.class));
    }

    /**
     * The feedback intent may have no handler on the device, and then the tap is only logged.
     */
    private void launchMotoHelpFeedback() {
        try {
            startActivity(FMUtils.getMotoFeedbackIntent(getApplicationContext()));
        } catch (ActivityNotFoundException e) {
            Logger.d(TAG, "launchMotoHelp() failed");
        }
    }

    private void launchMotoHelp() {
        startActivity(new Intent(this, FMMotoHelpActivity.class));
    }

    /**
     * The custom view is inflated without a parent because the action bar attaches it with its own
     * layout params, filling the height at the end side.
     */
    @SuppressLint("InflateParams")
    private void setActionBarView() {
        mActionBar.setTitle(getString(R.string.app_name));
        mActionBar.setElevation(0);
        LayoutInflater inflator = LayoutInflater.from(this);
        View customView = inflator.inflate(R.layout.actionbar_view, null);
        View buttonOff = customView.findViewById(R.id.action_bar_turn_on_off);
        buttonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Power off button clicked");
                // Flag first, so onServiceConnected can still power off if the tap lands during
                // binding.
                mPowerOffRequested = true;
                turnOffAndQuit();
            }
        });

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.END);

        mActionBar.setCustomView(customView, params);
    }

    /**
     * Tints the three tab icons with the theme's color filter and selects the pager page from tab
     * taps. The selected icon gets the selected alpha and the tab it leaves gets the unselected
     * alpha. A missing drawable or tab is skipped.
     */
    private void initializeSlidingTab() {
        ThemeResources themeResources = ThemeResources.INSTANCE;
        int tabLayoutColorFilter = themeResources.getTabLayoutColorFilter(this);

        mSlidingTabLayout.setBackgroundColor(themeResources.getTabStripBackground(this));
        Drawable nowPlayingDrawable = getDrawable(R.drawable.ic_radio_black);
        if (nowPlayingDrawable != null) {
            nowPlayingDrawable.setColorFilter(tabLayoutColorFilter, PorterDuff.Mode.SRC_IN);
            TabLayout.Tab tab = mSlidingTabLayout.getTabAt(0);
            if (tab != null) {
                tab.setIcon(nowPlayingDrawable);
            }
        }
        Drawable allStationsDrawable = getDrawable(R.drawable.ic_list_black);
        if (allStationsDrawable != null) {
            allStationsDrawable.setColorFilter(tabLayoutColorFilter, PorterDuff.Mode.SRC_IN);
            TabLayout.Tab tab = mSlidingTabLayout.getTabAt(ALL_STATIONS_TAB);
            if (tab != null) {
                tab.setIcon(allStationsDrawable);
            }
        }
        Drawable favoritesDrawable =
                getDrawable(themeResources.getTabFavoriteResource());
        if (favoritesDrawable != null) {
            favoritesDrawable.setColorFilter(tabLayoutColorFilter, PorterDuff.Mode.SRC_IN);
            TabLayout.Tab tab = mSlidingTabLayout.getTabAt(FAVORITES_TAB);
            if (tab != null) {
                tab.setIcon(favoritesDrawable);
            }
        }
        mSlidingTabLayout.addOnTabSelectedListener(
                new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        super.onTabSelected(tab);
                        Drawable tabIcon = tab.getIcon();
                        if (tabIcon != null) {
                            tabIcon.setAlpha(TAB_ICON_SELECTED_ALPHA);
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        Drawable tabIcon = tab.getIcon();
                        if (tabIcon != null) {
                            tabIcon.setAlpha(TAB_ICON_UNSELECTED_ALPHA);
                        }
                    }
                });
    }

    /**
     * Undoes disableSlidingTabIcons. It makes every tab view clickable again and gives the
     * selected alpha only to the given index and the unselected alpha to the rest, for as many
     * tabs as the adapter has pages.
     */
    private void updateSlidingTabIcons(int selectedTabIndex) {
        // The TabLayout's first child is treated as the strip whose children are the tab views. A
        // different first child leaves the views untouched.
        View tabStrip = mSlidingTabLayout.getChildAt(0);
        if (tabStrip != null && tabStrip instanceof ViewGroup) {
            ViewGroup tabStripViewGroup = (ViewGroup) tabStrip;
            int childCount = tabStripViewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View tabView = tabStripViewGroup.getChildAt(i);
                tabView.setEnabled(true);
                tabView.setClickable(true);
            }
        }

        androidx.viewpager.widget.PagerAdapter pagerAdapter = mViewPager.getAdapter();
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                TabLayout.Tab tab = mSlidingTabLayout.getTabAt(i);
                if (tab != null) {
                    Drawable tabIcon = tab.getIcon();
                    if (tabIcon != null) {
                        if (i == selectedTabIndex) {
                            tabIcon.setAlpha(TAB_ICON_SELECTED_ALPHA);
                        } else {
                            tabIcon.setAlpha(TAB_ICON_UNSELECTED_ALPHA);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes every tab view unclickable and dims every icon to the unselected alpha, including the
     * current one, so no tab looks active under the overlay.
     */
    private void disableSlidingTabIcons() {
        View tabStrip = mSlidingTabLayout.getChildAt(0);
        if (tabStrip != null && tabStrip instanceof ViewGroup) {
            ViewGroup tabStripViewGroup = (ViewGroup) tabStrip;
            int childCount = tabStripViewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View tabView = tabStripViewGroup.getChildAt(i);
                tabView.setEnabled(false);
                tabView.setClickable(false);
            }
        }

        for (int i = 0; i < mSlidingTabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = mSlidingTabLayout.getTabAt(i);
            if (tab != null) {
                Drawable tabIcon = tab.getIcon();
                if (tabIcon != null) {
                    tabIcon.setAlpha(TAB_ICON_UNSELECTED_ALPHA);
                }
            }
        }
    }

    /**
     * Initialize the ViewPager by creating the PagerAdapter and listening for page changes
     */
    private void initializeViewPager() {
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new FavoritePageChangeListener(mSlidingTabLayout));
    }

    /**
     * @return boolean to indicate if the service is running
     */
    public boolean isServiceBound() {
        return mFmServiceBound;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Blocks touches, then starts and binds the player service. onServiceConnected continues the
     * start-up.
     */
    private void bindToService() {
        Logger.d(TAG, "Start to bind to FMRadio service");

        // Touches stay blocked until the connection callbacks, FM_POWER_ON or
        // presentServiceDisabledUi clear the flag. This keeps input out while the service is not
        // yet connected.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Intent intent = new Intent(this, MotoFMPlayerService.class);
        try {
            startService(intent);
            // The bind passes no flags, so it creates nothing itself and relies on startService
            // above having created the service.
            bindService(intent, mServConnection, 0);
        } catch (IllegalStateException e) {
            // startService can throw IllegalStateException when the app may not start services
            // from the background. Then no connection arrives and the touch block stays until
            // something else clears it.
            Logger.w(TAG, "Could not start service, error: " + e.getMessage());
        }
    }

    private void sendStopMessage() {
        // Arrives in handleMessage as FM_STOP_FMRADIO, which shows the overlay and resets the
        // recording time. It is also forwarded to the fragments.
        mHandler.sendMessage(mHandler.obtainMessage(ActivityMessages.FM_STOP_FMRADIO));
    }

    /**
     * Starts the radio flow by asking for the start permissions.
     */
    private void startFMRadioFlow() {
        // Every start path goes through the permission check first.
        askForStartPermissions();
    }

    /**
     * Stop FM routine
     */
    private void stopFM() {
        // The UI is dimmed first. Then a running scan or, failing that, a recording is stopped,
        // and the chip is powered off and unbound. mService is nulled even if unbinding failed.
        Logger.d(TAG, "stopFM() called");
        presentServiceDisabledUi();
        if (mService != null) {
            try {
                if (mIsScanAll) {
                    mService.stopScan();
                } else if (mService.isFmRecordingOn()) {
                    mService.stopRecording();
                }
            } catch (RemoteException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
        stopService();
        mService = null;
    }

    private void presentServiceDisabledUi() {
        // Clears the touch block and any seek or scan dialog, so the user is not left with a
        // locked screen after a stop or failure.
        Logger.d(TAG, "presentServiceDisabledUi() called");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mScanDialog != null && mScanDialog.isShowing()) {
            dismissScanDialog();
        }

        presentDisabledUI(DisabledViewState.Enabled);
    }

    /**
     * Powers off without the power-down flag, unbinds, then queues FM_STOP_FMRADIO. Because of the
     * queue, the UI update follows the unbind.
     */
    private void stopService() {
        Logger.d(TAG, "stopService()");
        powerOffFMRadioDevice(false);
        unbindFMRadioService();
        sendStopMessage();
    }

    /**
     * Powers off the FM radio through the service, if bound.
     */
    public void powerOffFMRadioDevice(boolean bPowerDown) {
        Logger.d(TAG, "powerOffFMRadioDevice");
        if (mService != null) {
            try {
                Logger.d(TAG, "mService.powerOff() called!");
                // The flag is passed through unchanged. Quit and power-button paths send true,
                // stopService sends false.
                mService.powerOff(bPowerDown);
            } catch (RemoteException e) {
                Logger.e(TAG, "mService.powerOff() RemoteException!");
            }
        }
    }

    /**
     * The callback is only unregistered while still marked bound and connected. unbindService
     * throws when no binding exists, so that failure is caught and taken to mean the binding is
     * already gone. Both flags end up false either way.
     */
    private void unbindFMRadioService() {
        if (mFmServiceBound) {
            Logger.d(TAG, "unbindFMRadioService()");
            try {
                if (mService != null) {
                    mService.unregisterCallback(mFMPSCallback);
                }
            } catch (RemoteException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        if (mServConnection != null) {
            try {
                unbindService(mServConnection);
            } catch (Exception ex) {
                Logger.d(TAG, "unbind failed, means already unbinded so not necessary");
            }
        }
        mFmServiceBound = false;
        mFMStarting = false;
    }

    /**
     * Builds and shows the scan progress dialog. The bar spans the region's frequency range, the
     * message counts stations, and cancelling stops the scan and re-tunes. With no band reported,
     * for example with no service, the method returns before building anything.
     */
    @SuppressLint("InflateParams")
    private void showScanDialog() {
        Logger.d(TAG, "showScanDialog() called");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate and set the layout for the dialog
        View scanDialogView = inflater.inflate(R.layout.progress_dialog_scan, null);
        ProgressBar progressBar = scanDialogView.findViewById(R.id.progress);
        progressBar.getProgressDrawable().setColorFilter(ThemeResources.INSTANCE.getProgressColor(this),
                PorterDuff.Mode.SRC_IN);

        int currentBand = -1;
        if (mService != null) {
            try {
                currentBand = mService.getBand();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (currentBand < 0) {
            return;
        }
        // For example, a region from 100 to 300 gives a bar maximum of 200. updateScanDialog then
        // sets progress to the frequency minus 100.
        progressBar.setMax(CurrentRegion.INSTANCE.getMaxFrequency() - CurrentRegion.INSTANCE.getMinFrequency());

        builder.setTitle(R.string.fmradio_scanning_title);
        // The first count comes from the interactor. Later updates use the local mStations copy.
        int numberOfStations = mDependencies.getRadioStationInteractor().getStations().size();
        TextView stationCountText = scanDialogView.findViewById(R.id.message);
        stationCountText.setText(
            getResources().getQuantityString(
                R.plurals.fmradio_station, numberOfStations, numberOfStations));

        TextView cancelButton = scanDialogView.findViewById(R.id.negative_button);
        cancelButton.setText(
            getString(android.R.string.cancel).toUpperCase(
                getResources().getConfiguration().locale));
        // The cancel button cancels the dialog, so it runs the same listener as the back key.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScanDialog.cancel();
            }
        });
        builder.setView(scanDialogView);
        mScanDialog = builder.create();
        mScanDialog.setCanceledOnTouchOutside(false);
        // The search key is swallowed, so it cannot pull focus away while scanning.
        mScanDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
        mScanDialog.setCancelable(true);
        mIsScanCanceled = false;

        // When the service refuses to stop, the dialog stays and the scan goes on. On success the
        // dialog closes, the last known frequency is tuned (the region minimum if none was ever
        // seen) and the station list refreshes.
        mScanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.d(TAG, "setOnCancelListener(): call onCancel");
                Logger.d("onCancel: " + mCurrentTunedFrequency);
                if (!stopServiceScan()) {
                    Logger.d(TAG, "stopScan Failed so do not dismiss or update UI. Scan continuing");
                } else {
                    dismissScanDialog();
                    if (mCurrentTunedFrequency != 0) {
                        tune(mCurrentTunedFrequency);
                    } else {
                        tune(CurrentRegion.INSTANCE.getMinFrequency());
                    }
                    sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENT_ALL_STATIONS);
                }
            }
        });
        mScanDialog.show();
    }

    /**
     * Closes the scan dialog, resets its count text to zero stations, and marks the scan finished
     * and cancelled.
     */
    private void dismissScanDialog() {
        Logger.d(TAG, "dismissScanDialog() called");
        mScanDialog.dismiss();

        TextView stationCountText = mScanDialog.findViewById(R.id.message);
        stationCountText.setText(
            getResources().getQuantityString(
                R.plurals.fmradio_station, 0, 0));

        // Setting mIsScanCanceled makes the next FM_SEEK_NEXT end the seek chain instead of
        // continuing it.
        mIsScanAll = false;
        mIsScanCanceled = true;
    }

    /**
     * Returns false when there is no service or the call fails, which keeps the scan dialog open
     * in the cancel listener.
     */
    private boolean stopServiceScan() {
        boolean result = false;
        try {
            if (mService != null) {
                result = mService.stopScan();
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "stopScan Failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Dismisses the seeking dialog even when no service remains, then asks the service to stop
     * seeking.
     */
    private void stopSeek() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mService != null) {
            try {
                mService.stopSeek();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reference is cleared only after a dismiss, so the next warning builds a fresh dialog.
     */
    private void dismissWarningDialog() {
        if (mWarningDialog != null && mWarningDialog.isShowing()) {
            mWarningDialog.dismiss();
            mWarningDialog = null;
        }
    }

    /**
     * The seeking dialog is built once and reused. Cancelling it stops the seek, and seek results
     * in handleMessage dismiss it.
     */
    @SuppressLint("InflateParams")
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Get the layout inflater
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflate and set the layout for the dialog
            View seekingDialogView = inflater.inflate(R.layout.progress_dialog_seek, null);

            ProgressBar progressBar = seekingDialogView.findViewById(R.id.progress);
            // Tinted for the theme's progress color.
            progressBar.setIndeterminate(false);
            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            progressDrawable.setColorFilter(ThemeResources.INSTANCE.getProgressColor(this),
                    PorterDuff.Mode.SRC_IN);

            TextView messageText = seekingDialogView.findViewById(R.id.message);
            messageText.setText(getString(R.string.main_seeking_message));

            builder.setView(seekingDialogView);
            mProgressDialog = builder.create();
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnKeyListener(
                    new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return (keyCode == KeyEvent.KEYCODE_SEARCH);
                        }
                    });
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopSeek();
                }
            });
        }
        mProgressDialog.show();
    }

    /**
     * Registers for headset plug events, guarded against double registration. A plug-in with no
     * service bound starts the radio flow, and a plug-in with an empty station list runs the
     * start-up scan that FM_POWER_ON deferred.
     */
    private void registerBroadcastReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.d(TAG, "onReceive() called with: intent = [" + intent + "]");
                    if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                        int state = intent.getIntExtra("state", 0);
                        // For example, state 1 counts as a headset and state 0 (unplugged, or the
                        // missing-extra default) does not.
                        boolean hasHeadset = state == STEREO_HEADSET || state == OMTP_HEADSET
                                || state == STEREO_HEADSET_APP3;
                        if (hasHeadset && !mFmServiceBound) {
                            startFMRadioFlow();
                        }
                        if (hasHeadset && mScanAfterHeadsetPlugged  && mStations.size() < 1) {
                            mScanAfterHeadsetPlugged = false;
                            startScanning();
                        }
                    }
                }
            };
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mReceiver, intentFilter);
        }
    }

    private void unRegisterBroadcastReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Seeking needs a finished start-up, a free antenna and no active call.
     */
    public boolean fmCanSeek() {
        return !mFMStarting && !mIsAntennaBusy && isCallStateIdle();
    }

    @Override
    public void dismissAntennaInUseDialog() {
        // Closing the antenna dialog quits the app instead of leaving a screen that cannot play.
        turnOffAndQuit();
    }

    /**
     * Asks the telephony manager each time instead of trusting mCallStateIdle.
     */
    private boolean isCallStateIdle() {
        return mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Reports a loss only when the service says so. Errors and a missing service count as no loss.
     */
    private boolean isAudioLoss() {
        if (mService != null) {
            try {
                if (mService.isAudioLoss()) {
                    Logger.d(TAG, "isAudioLoss: Audio loss!!!");
                    return true;
                }
            } catch (RemoteException e) {
                Logger.e(TAG, "Failed to get audio loss/gain status");
            }
        }
        return false;
    }

    /**
     * Only a successful request changes state. It sets focus true and re-presents the UI, while a
     * refusal or error leaves everything as it was.
     */
    private void requestAudioFocus() {
        if (mService != null) {
            try {
                if (mService.requestAudioFocus()) {
                    Logger.d(TAG, "requestAudioFocus success");
                    mHasAudioFocus = true;
                    presentUI(mAudioState, mCallStateIdle, mFmServiceBound, true, mIsGamePadAttached);
                }
            } catch (RemoteException e) {
                Logger.e(TAG, "Failed to gain audio focus");
            }
        }
    }

    /**
     * Does nothing once mHandler is null.
     */
    private void sendEmptyMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Forwards a copy of every message to the three fragment handlers, then acts on it itself. The
     * cases drive the scan and seek chain, power on and off, recording results, focus changes and
     * assistant command failures; anything else is only logged.
     */
    public void handleMessage(Message msg) {
        Logger.d(TAG, "mHandler start, msg.what is " + msg.what);

        if (mNowPlayingFragHandler != null) {
            // A fresh Message is built for each fragment, because one instance cannot be queued on
            // several handlers. The copies carry what, arg1 and the data bundle only.
            Message message = new Message();
            message.setData(msg.getData());
            message.what = msg.what;
            message.arg1 = msg.arg1;
            mNowPlayingFragHandler.sendMessage(message);
        }
        if (mFavoriteFragHandler != null) {
            Message message = new Message();
            message.setData(msg.getData());
            message.what = msg.what;
            message.arg1 = msg.arg1;
            mFavoriteFragHandler.sendMessage(message);
        }
        if (mAllStationsFragHandler != null) {
            Message message = new Message();
            message.setData(msg.getData());
            message.what = msg.what;
            message.arg1 = msg.arg1;
            mAllStationsFragHandler.sendMessage(message);
        }

        switch (msg.what) {
            case ActivityMessages.FM_TUNE_SUCCEED: // tune result
                Bundle data = msg.getData();
                if (data != null) {
                    int frequency = data.getInt(BUNDLE_KEY_VALUE);
                    boolean success = data.getBoolean(BUNDLE_KEY_SUCCESS);
                    if (success) {
                        Logger.d(TAG, "Tune to " + frequency + " succeed");
                    } else {
                        Logger.d(TAG, "Tune to " + frequency + " failed");
                    }
                }
                break;
            // Each scan step carries the frequency reached. The first one also opens the scan
            // dialog.
            case ActivityMessages.FM_SCANNING: // scanning
                data = msg.getData();
                if (data != null) {
                    onScanning(data.getInt(BUNDLE_KEY_VALUE));
                }
                break;

            // A single seek result updates a running scan dialog and closes the seeking dialog.
            case ActivityMessages.FM_SEEK_SUCCEED: // seek succeeded
                data = msg.getData();
                if (data != null) {
                    onSeekSucceeded(data.getInt(BUNDLE_KEY_VALUE));
                }
                break;

            case ActivityMessages.FM_SEEK_FAILED:
            case ActivityMessages.FM_SCAN_FAILED:
                // During a full scan a seek or scan failure sends FM_SEEK_NEXT with mIsScanCanceled
                // set. The FM_SEEK_NEXT case then ends the scan instead of seeking again.
                if (mIsScanAll) {
                    sendEmptyMessage(ActivityMessages.FM_SEEK_NEXT);
                    mIsScanCanceled = true;
                } else {
                    Logger.d(TAG, "FM SCAN/SEEK Failed");
                }
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                break;

            // Each step of a full scan seeks the next station from frequency 0, direction 0, until
            // a failure, completion or cancel sets mIsScanCanceled.
            case ActivityMessages.FM_SEEK_NEXT:
                Logger.d(TAG, "FM_SEEK_NEXT received");
                if (!mIsScanCanceled) {
                    Logger.d(TAG, "scan not canceled, seek next station");
                    sendEmptyMessage(ActivityMessages.FM_SEEK_INDICATOR_ON);
                    if (mService != null) {
                        try {
                            mService.seek(0, 0);
                        } catch (RemoteException e) {
                            Logger.e(TAG, "In seekFMRadioStation(): RemoteException.!");
                        }
                    }
                } else {
                    Logger.d(TAG, "Scan canceled");
                    mIsScanAll = false;
                    mIsScanCanceled = false;
                }
                break;

            case ActivityMessages.FM_SEEK_SUCCEED_AND_REACHLIMIT:
            case ActivityMessages.FM_SCAN_SUCCEED:
                // The screen may sleep again once the scan or seek has finished.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // At the end of a full scan the frequency from the message is tuned, the scan
                // dialog is closed and UPDATE_UI_FRAGMENT_ALL_STATIONS is sent. A single seek only
                // tunes and closes the seeking dialog.
                if (mIsScanAll) {
                    Logger.d(TAG, "seek reach limit/scan succeed, and is end of scanning");
                    mIsScanCanceled = true;
                    data = msg.getData();
                    if (data != null) {
                        setFMRadioFrequency(data.getInt(BUNDLE_KEY_VALUE));
                    }

                    //Smooth transition from scanned stations to main screen
                    if (mScanDialog != null && mScanDialog.isShowing()) {
                        mScanDialog.dismiss();

                        TextView stationCountText = mScanDialog.findViewById(R.id.message);
                        stationCountText.setText(
                            getResources().getQuantityString(
                                R.plurals.fmradio_station, 0, 0));
                    }

                    mIsScanAll = false;
                    sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENT_ALL_STATIONS);
                } else {
                    data = msg.getData();
                    if (data != null) {
                        setFMRadioFrequency(data.getInt(BUNDLE_KEY_VALUE));
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
                break;

            case ActivityMessages.FM_HW_ERROR_UNKNOWN:
                Logger.d(TAG, "FM hardware unknow error!");
                break;

            // The focus value is read without checking the bundle, so the service is expected to
            // always attach one.
            case ActivityMessages.FM_AUDIO_FOCUS_CHANGED: // audio focus changed
                data = msg.getData();
                int audioFocusState = data.getInt(BUNDLE_KEY_VALUE);
                handleAudioFocusChanged(audioFocusState);
                break;

            case ActivityMessages.FM_HW_ERROR_FRQ:
                Logger.d(TAG, "FM Tune frequency error!");
                break;

            case ActivityMessages.FM_SEEK_INDICATOR_ON:
                Logger.d(TAG, "FM_SEEK_INDICATOR_ON, turn ON seek indicator");
                break;

            case ActivityMessages.FM_SEEK_INDICATOR_OFF:
                Logger.d(TAG, "FM_SEEK_INDICATOR_OFF, turn OFF seek indicator");
                break;

            // The warning is only built while the activity is alive. The radio is stopped either
            // way.
            case ActivityMessages.FM_OPEN_FAILED: // power on failure
                if (!isDestroyed()) {
                    showWarningDiag(R.string.fm_poweron_failure, R.string.fm_poweron_failure_msg);
                }
                stopFM();
                break;

            case ActivityMessages.FM_HW_ALREADY_ON:
                Logger.d(TAG, "FM_HW_ALREADY_ON, can not launch this app");
                if (!isDestroyed()) {
                    showWarningDiag(R.string.fm_hw_already_running,
                            R.string.fm_hw_already_running_msg);
                }
                stopFM();
                break;

            // The service aborted the scan. The dialog closes and the screen may sleep again.
            case ActivityMessages.FM_ABORT_SCAN:
                Logger.d(TAG, "FM_ABORT_SCAN");
                if (mScanDialog != null && mScanDialog.isShowing()) {
                    dismissScanDialog();
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            // FM_POWER_ON ends the start sequence begun in onServiceConnected. It clears the touch
            // block set by bindToService, resets mFMStarting and presents the UI as bound, before
            // deciding whether an initial scan is needed.
            case ActivityMessages.FM_POWER_ON: // FM started
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                mFMStarting = false;
                presentUI(mAudioState, mCallStateIdle, true, mHasAudioFocus, mIsGamePadAttached);

                // A start-up scan runs when one was asked for while unbound, or when there are no
                // stations yet. Without a headset it waits for the headset receiver.
                if (mStartScanAfterStop || mStations.size() < 1) {
                    if (mAudioDeviceController.isHeadsetAvailable()) {
                        startScanning();
                        mStartScanAfterStop = false;
                    } else {
                        mScanAfterHeadsetPlugged = true;
                    }
                }
                if (mService != null) {
                    try {
                        mService.updateTabInformation(mViewPager.getCurrentItem());
                    } catch (RemoteException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
                mButtonBarFragment.updateRecordButtonState();
                break;

            case ActivityMessages.FM_STOP_FMRADIO: // FM stopped
                presentServiceDisabledUi();
                mButtonBarFragment.setRecordingTime(0, false);
                break;

            // Marks the exit so onStop powers off, releases the audio controller and removes the
            // task from recents.
            case ActivityMessages.FM_QUIT: // app killed
                isExitFromUI = true;
                mAudioDeviceController.deInit();
                finishAndRemoveTask();
                break;

            // After a band change an empty station list triggers a scan, unless a scan is already
            // running or no headset is available.
            case ActivityMessages.FM_BAND_CHANGED:
                Logger.d(TAG, "FM_BAND_CHANGED, update the max/min fere info");
                RadioStationInteractor radioStationInteractor = mDependencies.getRadioStationInteractor();
                if (!mIsScanAll && !radioStationInteractor.hasStations()) {
                    if (mAudioDeviceController.isHeadsetAvailable()) {
                        startScanning();
                    }
                }
                break;

            case ActivityMessages.FM_START_SCAN: // start scanning
                startScanning();
                break;

            case ActivityMessages.FM_RECORDING_STOPPED: // recording stopped
                data = msg.getData();
                Uri recordingUri = null;
                boolean success = false;
                if (data != null) {
                    // The recording's location arrives as a Uri under "recording_path". Without a
                    // bundle the result counts as a failure.
                    recordingUri = data.getParcelable("recording_path");
                    success = data.getBoolean(BUNDLE_KEY_SUCCESS);
                }
                recordingFinished(success, recordingUri);
                break;

            case ActivityMessages.FM_RECORDING_STARTED: // recording started
                data = msg.getData();
                success = false;
                if (data != null) {
                    success = data.getBoolean(BUNDLE_KEY_SUCCESS);
                }
                recordingStarted(success);
                break;

            case ActivityMessages.FM_PLAY_FAV_CMD_FAIL:
                Logger.d(TAG, "FM_PLAY_FAV_CMD_FAIL");
                // Opens the favorites page with a smooth scroll when a play-favorite voice command
                // fails.
                mViewPager.setCurrentItem(FAVORITES_TAB, true /* smoothScroll? */);
                break;

            case ActivityMessages.FM_TUNE_BY_FREQ_CMD_FAIL: // tune by frequency failed
                data = msg.getData();
                if (data != null) {
                    onTuneByFrequencyFailed(data.getInt(BUNDLE_KEY_VALUE));
                }
                break;

            case ActivityMessages.FM_TUNE_BY_NAME_CMD_FAIL: // tune by name failed
                data = msg.getData();
                if (data != null) {
                    onTuneByNameFailed(data.getString(ActivityMessages.EXTRA_STATION_NAME));
                }
                break;

            default:
                Logger.d(TAG, "Unrecognized command received in handleMessage");
                break;
        }
    }

    /**
     * A successful start may show a recording-time toast. A failure shows an error toast. The
     * button bar is told in both cases.
     */
    private void recordingStarted(boolean success) {
        Logger.d(TAG, "recordingStarted() called with: success = [" + success + "]");
        if (success) {
            mStorageDependencies.getFmRecordingUtils()
                    .showRecordingTimeToastIfNeeded(this, false);
        } else {
            new CustomToast(this, getString(R.string.recording_default_failed), Toast.LENGTH_SHORT);
        }
        mButtonBarFragment.recordingStarted(success);
    }

    /**
     * The finished dialog only appears when the recording succeeded and has a location. Any other
     * result shows a failure toast.
     */
    private void recordingFinished(boolean success, Uri recordingUri) {
        Logger.d(TAG, "recordingFinished() called with: success = [" + success + "], recordingUri = ["
                + recordingUri + "]");
        if (recordingUri != null && success) {
            RecordingFinishedDialog
                    .create(recordingUri)
                    .showAllowingStateLoss(getSupportFragmentManager(), TAG_FRAGMENT_RECORDING);
        } else {
            new CustomToast(this, getString(R.string.recording_failed), Toast.LENGTH_SHORT);
        }
        mButtonBarFragment.recordingFinished();
    }

    /**
     * While the routing options are open, the current page's fab is hidden and the pager is hidden
     * from accessibility services, so focus stays in the dialog. onDialogDismissed reverses both.
     */
    @Override
    public void onDialogOpened() {
        if(mButtonBarFragment != null) {
            mButtonBarFragment.toggleAudioRoutingOptionsArrow(true);
        }
        int position = mViewPager.getCurrentItem();
        switch (position) {
            case ALL_STATIONS_TAB:
                mOrderButton.setVisibility(View.INVISIBLE);
                break;
            case FAVORITES_TAB:
                mPresetButton.setVisibility(View.INVISIBLE);
                break;
            default:
                //do nothing
        }

        toggleAccessibility(false);
    }

    @Override
    public void onDialogDismissed() {
        if(mButtonBarFragment != null) {
            mButtonBarFragment.toggleAudioRoutingOptionsArrow(false);
        }
        int position = mViewPager.getCurrentItem();
        switch (position) {
            case ALL_STATIONS_TAB:
                mOrderButton.setVisibility(View.VISIBLE);
                break;
            case FAVORITES_TAB:
                mPresetButton.setVisibility(View.VISIBLE);
                break;
            default:
                //do nothing
        }

        toggleAccessibility(true);
    }

    public boolean isScanCanceled() {
        return mIsScanCanceled;
    }

    /**
     * Keeps the screen on for the scan. The first step with no dialog showing marks a full scan
     * and opens the dialog, then progress goes through onSeekSucceeded.
     */
    private void onScanning(int center) {
        Logger.d(TAG, "onScanning() called with: frequency = [" + center + "]");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mScanDialog == null || !mScanDialog.isShowing()) {
            mIsScanAll = true;
            showScanDialog();
        }

        onSeekSucceeded(center);
    }

    /**
     * Progress is only drawn for a full scan with its dialog showing.
     */
    private void onSeekSucceeded(int frequency) {
        Logger.d(TAG, "onSeekSucceeded() called with: frequency = [" + frequency + "]");
        if (mIsScanAll && mScanDialog != null && mScanDialog.isShowing()) {
            updateScanDialog(frequency);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void onTuneByNameFailed(String stationName) {
        Logger.d(TAG, "onTuneByNameFailed() called with: stationName = ["
                + stationName + "]");
        AssistantActionErrorDialog.Factory.create(this, AssistantActionError.NoFrequencyMatchForName)
                .showAllowingStateLoss(getSupportFragmentManager(), TAG_FRAGMENT_ERROR);
    }

    private void onTuneByFrequencyFailed(int frequency) {
        Logger.d(TAG, "onTuneByFrequencyFailed() called with: frequency = ["
                + frequency + "]");
        AssistantActionErrorDialog.Factory.create(this, AssistantActionError.FrequencyOutOfBounds)
                .showAllowingStateLoss(getSupportFragmentManager(), TAG_FRAGMENT_ERROR);
    }

    /**
     * Gaining focus closes any warning and either re-presents the bound UI or starts the radio.
     * Permanent and transient losses dim the UI. Other focus values are ignored.
     */
    private void handleAudioFocusChanged(int audioFocusState) {
        Logger.d(TAG, "handleAudioFocusChanged() called with: audioFocusState = ["
                + audioFocusState + "]");
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN) {
            mHasAudioFocus = true;
            dismissWarningDialog();
            if (mFmServiceBound) {
                presentUI(mAudioState, mCallStateIdle, true, true, mIsGamePadAttached);
            } else {
                startFMRadioFlow();
            }
        } else if (audioFocusState == AudioManager.AUDIOFOCUS_LOSS ||
                audioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mHasAudioFocus = false;
            presentUI(mAudioState, mCallStateIdle, mFmServiceBound, false, mIsGamePadAttached);
        }
    }

    /**
     * Starts scanning if service is bound
     * <p/>
     * Used by Service Response Handler
     */
    private void startScanning() {
        // Returns early if the service already scans or start-up is still running, so a second
        // scan request cannot start.
        Logger.d(TAG, "startScanning()");

        try {
            if (mService != null && mService.isScanning()) {
                return;
            }
        } catch (RemoteException e) {
            Logger.e(TAG, e.getMessage());
        }

        if (mFMStarting) {
            Logger.d(TAG, "service hasn't started yet, cannot scan.");
            return;
        }

        // When bound and idle, mIsScanAll takes the service's answer, so a refused scan leaves the
        // dialog unshown and shows a toast. When unbound, the radio is started and
        // mStartScanAfterStop makes FM_POWER_ON run the scan. Bound during a call, nothing happens.
        if (isCallStateIdle() && mFmServiceBound) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (mService != null) {
                try {
                    mIsScanAll = mService.scan();
                } catch (RemoteException e) {
                    Logger.e(TAG, "Calling mService.scan(): RemoteException: " + e);
                    mIsScanAll = false;
                }
            }

            if (mIsScanAll) {
                showScanDialog();
            } else {
                Logger.e(TAG, "scan request failed!");
                new CustomToast(this,
                        getResources().getString(R.string.error_start_scan), Toast.LENGTH_LONG);
            }
        } else if (!mFmServiceBound) {
            startFMRadioFlow();
            mStartScanAfterStop = true;
        }
    }

    /**
     * Shows the station count from mStations and animates the bar to the frequency's offset from
     * the region minimum, with the platform's medium animation time.
     */
    private void updateScanDialog(int center) {
        TextView stationCountText = mScanDialog.findViewById(R.id.message);
        stationCountText.setText(
            getResources().getQuantityString(
                R.plurals.fmradio_station, mStations.size(), mStations.size()));

        ProgressBar progressBar = mScanDialog.findViewById(R.id.progress);
        ObjectAnimator animation;
        animation = ObjectAnimator.ofInt(progressBar, "progress",
                new int[] {
                     center - CurrentRegion.INSTANCE.getMinFrequency()
                });
        animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
    }

    /**
     * Tunes without the range check that tune() applies. It is used with frequencies reported by
     * the service after a scan or seek.
     */
    private void setFMRadioFrequency(int station) {
        Logger.d(TAG, "setFMRadioFrequency() station = " + station);

        if (mService != null) {
            try {
                mService.tune(station);
            } catch (RemoteException e) {
                Logger.e(TAG, "In setFMRadioFrequency(): RemoteException.!");
            }
        }
    }

    /**
     * Builds the warning once and later only replaces its title and message. It cannot be
     * cancelled by touch; back quits the app and search is swallowed. Nothing is shown once the
     * activity is finishing.
     */
    private void showWarningDiag(int title, int msg) {
        if (mWarningDialog == null) {
            mWarningDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                Logger.d(TAG, "showWarningDiag(): SEARCH key pressed");
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                                turnOffAndQuit();
                                return true;
                            }
                            return false;
                        }
                    }).create();

        } else {
            mWarningDialog.setTitle(title);
            mWarningDialog.setMessage(getResources().getString(msg));
        }

        if (mWarningDialog != null && !isFinishing()) {
            mWarningDialog.setCanceledOnTouchOutside(false);
            mWarningDialog.show();
        }
    }

    /**
     * When unbound, the audio controller is released and the activity finishes directly. The
     * power-off after that does nothing without a connected service, but otherwise powers down and
     * lets the service's messages drive the exit.
     */
    private void turnOffAndQuit() {
        Logger.d(TAG, "turnOffAndQuit() called");
        if (!mFmServiceBound) {
            mAudioDeviceController.deInit();
            finish();
        }
        CheckinMethods.updateStoppedVia(0);
        powerOffFMRadioDevice(true);
    }

    @Override
    public int getBand() {
        Logger.d(TAG, "getBand() called");
        if (mService != null) {
            try {
                return mService.getBand();
            } catch (RemoteException e) {
                Logger.e(TAG, "Coudln't get current band", e);
            }
        }
        // -1 means no band could be read. showScanDialog relies on that to skip the dialog.
        return -1;
    }

    @Override
    public boolean seek(boolean upDirection) {
        Logger.d(TAG, "seek() called with: forward direction = ["
                + upDirection + "]");
        if (mService != null && fmCanSeek()) {
            try {
                // The service gets the last tuned frequency and direction 0 for up or 1 for down.
                // The seeking dialog only appears if the request did not throw.
                mService.seek(mCurrentTunedFrequency, upDirection ? 0 : 1);
                showProgressDialog();
                return true;
            } catch (RemoteException e) {
                Logger.e(TAG, "Couldn't seek", e);
            }
        }
        return false;
    }

    @Override
    public boolean tune(int frequency) {
        Logger.d(TAG, "Tuning to : " + frequency);
        if (mService != null) {
            try {
                boolean isValidFrequency =
                        frequency <= CurrentRegion.INSTANCE.getMaxFrequency() &&
                                frequency >= CurrentRegion.INSTANCE.getMinFrequency();

                // Both bounds are inclusive. In a region from 100 to 300, 300 is tuned, while 301
                // shows an out-of-range toast and returns false.
                if (isValidFrequency) {
                    mService.tune(frequency);
                    return true;
                } else {
                    Toast.makeText(this, R.string.label_out_of_range, Toast.LENGTH_SHORT).show();
                }
            } catch (RemoteException e) {
                Logger.e(TAG, "Couldn't tune to " + frequency + ". Service may be unavailable", e);
            }
        }
        return false;
    }

    @Override
    public boolean isScanning() {
        if (mService != null) {
            try {
                return mService.isScanning();
            } catch (RemoteException e) {
                Logger.w(TAG, "Couldn't check if FM is scanning: " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    public boolean isRecording() {
        if (mService != null) {
            try {
                // Reports recording only when the service both supports it and has it on.
                return mService.isFmRecordingSupported() && mService.isFmRecordingOn();
            } catch (RemoteException e) {
                Logger.w(TAG, "Couldn't check if service is recording...");
            }
        }
        return false;
    }

    @Override
    public long getRecordingStartTime() {
        if (mService != null) {
            try {
                return mService.getRecordingStartTime();
            } catch (RemoteException e) {
                Logger.w(TAG, "Couldn't get recording start time: " + e.getMessage());
            }
        }
        // 0 stands in for an unknown start time when the service is missing or fails.
        return 0;
    }

    @Override
    public int getAudioMode() {
        if (mService != null) {
            try {
                return mService.getAudioMode();
            } catch (RemoteException e) {
                Logger.w(TAG, "Couldn't get audio mode: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Stopping goes straight to the service. Starting goes through a record permission request
     * when recordings use a scoped directory, and otherwise straight to
     * recordPermissionsAlreadyGranted. Nothing happens during a call.
     */
    @Override
    public void toggleRecording() {
        try {
            if (mService != null && isCallStateIdle()) {
                if (mService.isFmRecordingOn()) {
                    mService.stopRecording();
                    mButtonBarFragment.disableRecording();
                } else {
                    if (mStorageDependencies.getFileSystemHelper().useScopedDirectory()) {
                        askForRecordPermissions(this);
                    } else {
                        recordPermissionsAlreadyGranted();
                    }
                }
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "RemoteException when trying to record", e);
        }
    }

    /**
     * Hiding the pager's descendants from accessibility keeps screen readers out of pages behind
     * an open dialog.
     */
    private void toggleAccessibility(boolean isAccessible) {
        Logger.d(TAG, "toggleAccessibility: " + isAccessible);
        if (mViewPager != null) {
            mViewPager.setImportantForAccessibility(
                    isAccessible ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Recording needs a service, service support and enough free space. It throws if the service
     * cannot be queried.
     */
    private boolean canRecord() throws RemoteException {
        FMRecordingUtils fmRecordingUtils = mStorageDependencies.getFmRecordingUtils();
        return mService != null && mService.isFmRecordingSupported() && fmRecordingUtils.hasRecordingSpaceAvailable(this);
    }

    /**
     * Picks the toast text for a refused recording, preferring the unsupported case over the
     * storage case, and records a recording check-in event with a matching code each time it is
     * called.
     */
    private String getRecordErrorMessage() throws RemoteException {
        FMRecordingUtils fmRecordingUtils = mStorageDependencies.getFmRecordingUtils();
        String toastMessage;
        int startedVia;
        if (mService != null && !mService.isFmRecordingSupported()) {
            toastMessage = getString(R.string.recordings_not_supported_error);
            startedVia = 0;
        } else if (!fmRecordingUtils.hasRecordingSpaceAvailable(this)) {
            toastMessage = getString(R.string.recordings_storage_error);
            startedVia = 2;
        } else {
            toastMessage = null;
            startedVia = -1;
        }
        CheckinMethods.recordingEvent(-1L, startedVia);
        return toastMessage;
    }

    /**
     * Selection mode hides the tab strip and the sort fab. Leaving it shows both again, whichever
     * page is current, and showSortOrderFab checks the same flag.
     */
    @Override
    public void onSelectionModeChanged(boolean isSelectionActive) {
        Logger.d("onSelectionModeChanged called with selection mode = [ "
                + isSelectionActive + "]");
        mIsSelectionMode = isSelectionActive;
        if(isSelectionActive) {
            mSlidingTabLayout.setVisibility(View.GONE);
            mOrderButton.setVisibility(View.GONE);
        } else {
            mSlidingTabLayout.setVisibility(View.VISIBLE);
            mOrderButton.setVisibility(View.VISIBLE);
        }
    }
}
