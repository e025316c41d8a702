/*
 * Fragment that shows the tuned FM frequency, a scrollable tuning wheel of the known stations, RDS
 * station name and radiotext, a mono/stereo indicator and a favorite toggle. In onAttach the
 * preset and station interactors supply LiveData streams, and onStart starts observing them. A
 * SharedPreferences listener keeps mCurrentTunedFrequency in step with the "current_freq" key.
 * getCurrentStation matches that frequency against the latest station list to decide the favorite
 * icon, the displayed name and where RDS text is stored. User actions reach the radio through
 * mFMDelegate. Radio callbacks such as tuneSucceeded, seekSucceeded, radioOn and radioStopped
 * redraw the frequency and wheel, then reset the RDS fields.
 */
package com.motorola.fmplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.motorola.fmplayer.CurrentRegion;
import com.motorola.fmplayer.FMMainActivity;
import com.motorola.fmplayer.R;
import com.motorola.fmplayer.checkin.CheckinMethods;
import com.motorola.fmplayer.customview.StereoButton;
import com.motorola.fmplayer.customview.radiowheel.RadioWheelView;
import com.motorola.fmplayer.fragment.handler.FMNowPlayingHandler;
import com.motorola.fmplayer.preset.Preset;
import com.motorola.fmplayer.stations.RadioStation;
import com.motorola.fmplayer.stations.RadioStationInteractor;
import com.motorola.fmplayer.stations.rds.RDS;
import com.motorola.fmplayer.stations.rds.RDSProvider;
import com.motorola.fmplayer.utils.ActivityMessages;
import com.motorola.fmplayer.utils.AudioMode;
import com.motorola.fmplayer.utils.FeatureDiscoveryManager;
import com.motorola.fmplayer.utils.FormatUtilsKt;
import com.motorola.fmplayer.utils.Logger;
import com.motorola.fmplayer.utils.ThemeResources;
import com.motorola.fmplayer.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * {@link com.motorola.fmplayer.fragment.FMNowPlayingFragment} shows the currently
 * tuned frequency and a tuning wheel with the stations of the current band;
 * scrolling the wheel tunes the radio to the selected frequency. The fragment
 * also shows the RDS information, if available, the mono/stereo indicator and
 * a button to mark the current station as favorite.
 */
public class FMNowPlayingFragment extends FMBaseFragment implements RadioWheelView.FrequencyChangedListener {

    private static final String TAG = Logger.getTag();

    /**
     * Longest concatenated PS text shown in the song line when a favorite with a nickname receives
     * no radiotext; onRDSChanged keeps the last or first this many characters.
     */
    private static final int MAX_RDS_RT_LENGTH = 20;

    private TextView mFrequencyText;
    // Dialog instance to insert frequency
    private Dialog mCurrDialog = null;
    /**
     * Opened in onAttach and used in onStart and onStop to read "current_freq" and to register or
     * unregister the frequency listener.
     */
    private SharedPreferences mPreferences;

    /**
     * Last value read from the "current_freq" preference, or -1 when the key is missing. It is 0
     * before the first read, so checks below use > 0 to mean a frequency is known. The insertion
     * dialog produces values on the same scale, e.g. 98.5 becomes 98500.
     */
    private int mCurrentTunedFrequency;
    private RadioStationInteractor mRadioStationInteractor;
    private TextView mRDSTitleView;
    private TextView mRDSSongView;
    /**
     * Latest radiotext with newlines replaced by spaces, or null when the RDS stream delivers
     * null.
     */
    private String mRdsTextDisplay;
    /**
     * Latest programme service name from RDS, shown as the title when no favorite name applies.
     */
    private String mRDSValuePS;
    /**
     * Running concatenation of successive PS values, built only for a favorite with a nickname
     * while no radiotext arrives; clearRDSDATA resets it so the accumulation starts over.
     */
    private String mRDSConcatPS;

    // stereo icon
    private StereoButton mAudioMode;

    // favorite icon
    private ImageView mFavoriteIcon;

    // interaction and display for band and frequency
    @Nullable
    private RadioWheelView wheelView;

    /**
     * Registered only between onStart and onStop. Changes made while the fragment is stopped are
     * caught by the comparison in onStart instead.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnCurrentFrequencyListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Other preference keys are ignored.
                    if ("current_freq".equals(key)) {
                        mCurrentTunedFrequency = sharedPreferences.getInt("current_freq", -1);
                    }
                }
            };

    /**
     * Starts empty, so getCurrentStation returns null until the stations stream first emits.
     */
    @NonNull
    private List<RadioStation> mStations = new ArrayList<>();
    private LiveData<List<RadioStation>> mStationsStream;
    private LiveData<Preset> mCurrentPresetStream;
    @NonNull
    private LiveData<RDS> mRDSStream = RDSProvider.INSTANCE.getRdsStream();
    /**
     * Updates the wheel from each new station list and refreshes the favorite icon and title,
     * which depend on whether the tuned frequency matches a station.
     */
    private Observer<List<RadioStation>> mStationsObserver = new Observer<List<RadioStation>>() {
        @Override
        public void onChanged(@Nullable List<RadioStation> stations) {
            Logger.d(TAG, "onChanged() called");
            if (stations != null) {
                // Stations present in the old list but not in the new one, compared by equals, are
                // taken off the wheel. After that every station in the new list is passed to
                // addStation, not only the new ones.
                Set<RadioStation> removed = CollectionsKt.subtract(mStations, stations);
                mStations = stations;
                if (wheelView != null) {
                    for (RadioStation station : removed) {
                        wheelView.removeStation(station);
                    }
                    for (RadioStation station : mStations) {
                        wheelView.addStation(station);
                    }
                }

                updateFavIcon();
                updateNickName();
            } else {
                if (wheelView != null) {
                    wheelView.clearStationList();
                }
            }
        }
    };

    /**
     * Preset id passed to favoriteStation and unfavoriteStation. It stays 0 until a preset with a
     * non-null id arrives, and a null preset or id keeps the previous value.
     */
    private long mCurrentPresetId;
    private final Observer<Preset> mCurrentPresetObserver = new Observer<Preset>() {
        @Override
        public void onChanged(@Nullable Preset preset) {
            if (preset != null) {
                Long id = preset.getId();
                if (id != null) {
                    mCurrentPresetId = id;
                }
            }
        }
    };
    @NonNull
    private final Observer<RDS> mRDSObserver = new Observer<RDS>() {

        @Override
        public void onChanged(@Nullable RDS rds) {
            onRDSChanged(rds);
        }

    };
    /**
     * Supplies the preset and radio station interactors read in onAttach.
     */
    private FMNowPlayingFragmentDependencies mDependencies = new FMNowPlayingFragmentDependencies();

    public FMNowPlayingFragment() {
        // The fragment's message handler is installed at construction, before any lifecycle
        // callback runs.
        setHandler(new FMNowPlayingHandler(this));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The interactor streams are fetched here because onStart observes them, and the
        // preferences need a context.
        mPreferences = context.getSharedPreferences(FMMainActivity.FM_PREFER_NAME, Context.MODE_PRIVATE);
        mCurrentPresetStream = mDependencies.getPresetInteractor().getCurrentPresetStream();
        this.mRadioStationInteractor = mDependencies.getRadioStationInteractor();
        mStationsStream = mRadioStationInteractor.getStationsStream();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.now_playing_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFrequencyText = view.findViewById(R.id.nw_frequency_text);
        mAudioMode = view.findViewById(R.id.nw_mono_stereo);
        mRDSTitleView = view.findViewById(R.id.nw_rds_title);
        mRDSSongView = view.findViewById(R.id.nw_song);
        // TextView marquee scrolling only runs while the view is selected, so the song line is
        // marked selected at once.
        mRDSSongView.setSelected(true);

        // dialog for insertion of frequency by number
        mFrequencyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFreqInsertionDialog();
            }
        });
        // tunning wheel with scrollable radio stations
        //noinspection ConstantConditions
        wheelView = view.findViewById(R.id.nw_tunning_wheel);
        // The wheel is treated as optional; every use in this class checks it for null.
        if (wheelView != null) {
            wheelView.setFrequencyListener(FMNowPlayingFragment.this);
        }

        // scan up and down buttons
        ImageView prevScan = view.findViewById(R.id.nw_prev_scan);
        prevScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFMDelegate != null) {
                    // The previous button seeks with false and the next button seeks with true;
                    // both do nothing when no delegate is set, but the check-in record is written
                    // either way.
                    mFMDelegate.seek(false);
                }
                // Seeks are recorded with "s" and 0, while the dialog records a direct tune with
                // "t" and 6.
                CheckinMethods.seekTune("s", 0);
            }
        });
        ImageView nextScan = view.findViewById(R.id.nw_next_scan);
        nextScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFMDelegate != null) {
                    mFMDelegate.seek(true);
                }
                CheckinMethods.seekTune("s", 0);
            }
        });

        // favorite button
        mFavoriteIcon = view.findViewById(R.id.nw_favorite_image);
        mFavoriteIcon.setImageResource(ThemeResources.INSTANCE.getNonFavoriteResource());
        mFavoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The station matching the tuned frequency, if any station in mStations has
                    // it.
                    RadioStation station = getCurrentStation();
                    Logger.d(TAG, "onFavorite " + station);
                    if (station == null) {
                        Logger.d(TAG, "favoring an unknown station");
                        // When no known station matches, a new RadioStation is built for the tuned
                        // frequency with the current time, so the frequency can still be
                        // favorited.
                        station = new RadioStation(null, mCurrentTunedFrequency, System.currentTimeMillis(), false,
                                null, null);
                    }
                    // The interactor persists the change under the current preset, and the local
                    // flag is flipped at once so the animation shows the new state before the
                    // stations stream emits again.
                    if (station.isFavorite()) {
                        mRadioStationInteractor.unfavoriteStation(station, mCurrentPresetId);
                        station.setFavorite(false);
                    } else {
                        mRadioStationInteractor.favoriteStation(station, mCurrentPresetId);
                        station.setFavorite(true);
                    }
                    runFavoriteAnimation(station.isFavorite());
                    ((FMMainActivity) activity).getHandler().sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENTS);
                    FeatureDiscoveryManager.INSTANCE.triggerSeekModeDiscovery(activity);
                }
            }
        });

        final Configuration config = getResources().getConfiguration();
        // In a right-to-left layout the stereo button is forced to left-to-right.
        if (mAudioMode != null && config != null) {
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                mAudioMode.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Refills a newly created wheel from the stations already held in mStations, so it shows
        // them before the observer emits again.
        if (wheelView != null) {
            wheelView.clearStationList();
            for (RadioStation station : mStations) {
                wheelView.addStation(station);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The observers are tied to this fragment's lifecycle, so they stop delivering when it
        // stops.
        mStationsStream.observe(this, mStationsObserver);
        mCurrentPresetStream.observe(this, mCurrentPresetObserver);
        mRDSStream.observe(this, mRDSObserver);
        if (getContext() != null) {
            mPreferences.registerOnSharedPreferenceChangeListener(mOnCurrentFrequencyListener);
            // The value held before this read is either the one left at the last stop or 0 on the
            // first start.
            final int previousTunedFreq = mCurrentTunedFrequency;
            mCurrentTunedFrequency = mPreferences.getInt("current_freq", -1);

            // RDS data is kept only when the frequency is known and unchanged since the last stop.
            // For example, 98500 then 98500 keeps it, 98500 then 101100 clears it, and 98500 then
            // -1 clears it. On a first start the previous value 0 differs from any stored
            // frequency, so RDS data is cleared unless the stored value is also 0.
            if (previousTunedFreq != -1
                    && (mCurrentTunedFrequency == -1 || mCurrentTunedFrequency != previousTunedFreq)) {
                Logger.d(TAG, "onStart: clearing from onStart");
                clearRDSDATA();
            }
            // A previous value of -1 means no frequency had been stored, so RDS data is always
            // reset.
            if (previousTunedFreq == -1) {
                Logger.d(TAG, "onStart: clearing from onStart");
                clearRDSDATA();
            }
        }
        // The title is refreshed even when no context is available, using whatever station list
        // and PS are held.
        updateNickName();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (wheelView != null) {
            // Frequency limits come from the current region on every resume.
            wheelView.setFreqLimits(CurrentRegion.INSTANCE.getMinFrequency(),
                    CurrentRegion.INSTANCE.getMaxFrequency());
        }
        Context context = getContext();
        // The UI is redrawn only for a known frequency, which excludes both -1 and the initial 0.
        if (context != null && mCurrentTunedFrequency > 0) {
            updateUI(FormatUtilsKt.frequencyFormat(mCurrentTunedFrequency, context), mCurrentTunedFrequency);
        }
        updateOnOffStatus();
        updateFavIcon();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An open insertion dialog is closed on stop. The field is also cleared by the dialog's
        // dismiss listener.
        if (mCurrDialog != null) {
            mCurrDialog.dismiss();
            mCurrDialog = null;
        }

        // Uses the same context check as onStart, so the listener is unregistered under the same
        // condition under which it was registered.
        if (getContext() != null) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(mOnCurrentFrequencyListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mAudioMode != null) {
            mAudioMode.onGlobalLayout();
        }
    }

    /**
     * The favorite button is disabled while the wheel scrolls, so a frequency that is not yet
     * tuned cannot be favorited.
     */
    @Override
    public void onScrollStarted() {
        Logger.d(TAG, "onScrollStarted() called");
        mFavoriteIcon.setEnabled(false);
    }

    /**
     * Called when the wheel settles on a frequency. The text is updated only when tune returns
     * true; otherwise it keeps the last scrolled value written by onFrequencyScrolled.
     */
    @Override
    public void onFrequencyChanged(int frequency) {
        Logger.d(TAG, "onFrequencyChanged() called with [" + frequency + "]");
        mFavoriteIcon.setEnabled(true);

        Context context = getContext();
        if (mFMDelegate != null) {
            if (mFMDelegate.tune(frequency)) {
                if (context != null) {
                    mFrequencyText.setText(FormatUtilsKt.frequencyFormat(frequency, context));
                }
            }
        }
    }

    @Override
    public void onFrequencyScrolled(int frequency) {
        // During a scroll the favorite button is enabled only while the wheel passes the tuned
        // frequency.
        mFavoriteIcon.setEnabled(frequency == mCurrentTunedFrequency);

        Context context = getContext();
        if (frequency > 0 && context != null) {
            mFrequencyText.setText(FormatUtilsKt.frequencyFormat(frequency, context));
        }
    }

    /**
     * A favorite station's preferable name wins over the RDS PS; a non-favorite or unknown station
     * shows the PS, which may be null or empty.
     */
    private void updateNickName() {
        RadioStation currentStation = getCurrentStation();
        if (mRDSTitleView != null) {
            if (currentStation != null && currentStation.isFavorite() && currentStation.getPreferableName() != null) {
                mRDSTitleView.setText(currentStation.getPreferableName());
            } else {
                // Set what is coming from rds PS directly
                mRDSTitleView.setText(mRDSValuePS);
            }
        }
    }

    /**
     * Resets all RDS fields and then shows the current station's stored name and radiotext; with
     * no matching station both lines become empty strings.
     */
    private void clearRDSDATA() {
        mRdsTextDisplay = "";
        mRDSValuePS = "";
        mRDSConcatPS = "";

        RadioStation currentStation = getCurrentStation();
        if (mRDSTitleView != null) {
            if (currentStation != null) {
                mRDSTitleView.setText(currentStation.getPreferableName());
                setRdsSongText(currentStation.getRt());
            } else {
                mRDSTitleView.setText(mRDSValuePS);
                setRdsSongText(mRdsTextDisplay);
            }
        }
    }

    @Nullable
    private RadioStation getCurrentStation() {
        return CollectionsKt.firstOrNull(mStations, new Function1<RadioStation, Boolean>() {
            @Override
            public Boolean invoke(RadioStation radioStation) {
                return radioStation.getFrequency() == mCurrentTunedFrequency;
            }
        });
    }

    private void updateOnOffStatus() {
        FragmentActivity activity = getActivity();
        // Band limits are applied only while the activity reports its service as bound.
        if (activity instanceof FMMainActivity && ((FMMainActivity) activity).isServiceBound()) {
            updateBand();
        }
    }

    /**
     * Calls setText only when the shown text differs from rdsText, which avoids redundant updates
     * for repeated RDS values.
     */
    private void setRdsSongText(String rdsText) {
        if (mRDSSongView != null) {
            if (mRDSSongView.getText() == null || !mRDSSongView.getText().equals(rdsText)) {
                mRDSSongView.setText(rdsText);
            }
        }
    }

    public void updateBand() {
        // A negative band from the delegate skips the update. The limits applied come from
        // CurrentRegion, not from the band value itself.
        if (mFMDelegate != null && mFMDelegate.getBand() >= 0) {
            if (wheelView != null) {
                wheelView.setFreqLimits(CurrentRegion.INSTANCE.getMinFrequency(),
                        CurrentRegion.INSTANCE.getMaxFrequency());
            }
        }
    }

    /**
     * Refreshes the title and stereo icon, writes the formatted frequency text and moves the wheel
     * to seekFreq.
     */
    private void updateUI(String freq, int seekFreq) {
        updateNickName();
        updateStereoIcon();

        if (mFrequencyText != null) {
            mFrequencyText.setText(freq);
        }
        if (wheelView != null) {
            wheelView.goToFreq(seekFreq);
        }
    }

    /**
     * The icon, the wheel anchors and the accessibility description all follow the favorite flag
     * of the station matching the tuned frequency.
     */
    private void updateFavIcon() {
        RadioStation currentStation = getCurrentStation();

        if (mFavoriteIcon != null) {
            if (currentStation != null && currentStation.isFavorite()) {
                mFavoriteIcon.setImageResource(ThemeResources.INSTANCE.getFavoriteResource());
            } else {
                mFavoriteIcon.setImageResource(ThemeResources.INSTANCE.getNonFavoriteResource());
            }
            if (wheelView != null) {
                wheelView.updateAnchors();
            }

            mFavoriteIcon.setContentDescription(currentStation != null && currentStation.isFavorite() ?
                    getString(R.string.favorite_selected_desc) : getString(R.string.favorite_unselected_desc));
        }
    }

    private void updateStereoIcon() {
        if (mAudioMode != null && mFMDelegate != null) {
            mAudioMode.setStereoMode(mFMDelegate.getAudioMode());
        }
    }

    /**
     * Sets the on or off favorite animation drawable and then starts it through Animatable, so
     * both theme resources must be animatable drawables.
     */
    private void runFavoriteAnimation(boolean currentFavStatus) {
        ThemeResources resources = ThemeResources.INSTANCE;
        if (mFavoriteIcon != null) {
            if (currentFavStatus) {
                mFavoriteIcon.setImageResource(resources.getFavoriteAnimationOnResource());
            } else {
                mFavoriteIcon.setImageResource(resources.getFavoriteAnimationOffResource());
            }
            mFavoriteIcon.setContentDescription(currentFavStatus ? getString(R.string.favorite_selected_desc) :
                    getString(R.string.favorite_unselected_desc));
        }
        ((Animatable) mFavoriteIcon.getDrawable()).start();
    }

    @SuppressLint("InflateParams")
    private void createFreqInsertionDialog() {
        FragmentActivity activity = getActivity();
        if (mCurrDialog != null || activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_insert_frequency, null);
        final EditText editableFreq = view.findViewById(R.id.freq);
        Context context = getContext();
        if (context != null) {
            // The hint shows the current frequency formatted for the locale.
            editableFreq.setHint(FormatUtilsKt.frequencyFormat(mCurrentTunedFrequency, context));
        }

        // Reformats each edit as the digits typed divided by ten. For example, typing 9, 8 and 5
        // gives "0.9", then "9.8", then "98.5", with the point replaced by the locale decimal
        // symbol. Clearing the field shows "0.0".
        editableFreq.addTextChangedListener(new TextWatcher() {

            String current = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text longer than five characters, or equal to the last formatted value, goes to
                // the else branch instead.
                if (!s.toString().equals(current) && s.toString().length() <= 5) {
                    // The watcher is detached around its own setText so the change does not call
                    // onTextChanged again.
                    editableFreq.removeTextChangedListener(this);

                    // Both commas and points are stripped before parsing, so "98,5" and "98.5"
                    // both parse as 985 and become 98.5.
                    String cleanString = s.toString().replaceAll("[,.]", "");
                    double parsed = 0.0;
                    String formatted = "" + parsed;
                    if (cleanString.length() > 0) {
                        parsed = Double.parseDouble(cleanString) / 10.0;
                        formatted = "" + parsed;
                        formatted = formatted.replace(".", getResources().
                                getString(R.string.fm_freq_decimal_symbol));
                    }

                    current = formatted;
                    editableFreq.setText(formatted);
                    editableFreq.setSelection(formatted.length());

                    editableFreq.addTextChangedListener(this);
                } else {
                    // Drops the last character. For example, "985.01" is six characters long, so
                    // it is cut back to "985.0".
                    editableFreq.removeTextChangedListener(this);
                    current = s.toString().substring(0, s.toString().length() - 1);
                    current = current.replace(".", getResources()
                            .getString(R.string.fm_freq_decimal_symbol));
                    editableFreq.setText(current);
                    editableFreq.setSelection(current.length());
                    editableFreq.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        builder.setView(view)
                .setTitle(R.string.label_insert_frequency)
                .setPositiveButton(R.string.label_done,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Converts the locale decimal symbol back to a point and scales by
                                // 1000, so "98.5" becomes 98500. Unparseable text is only logged.
                                String freq = editableFreq.getText().toString();
                                freq = freq.replace(getResources()
                                        .getString(R.string.fm_freq_decimal_symbol), ".");

                                if (!freq.trim().isEmpty()) {
                                    try {
                                        final int frequency = (int) (Float.parseFloat(freq) * 1000);
                                        Activity activity = getActivity();
                                        if (activity == null) {
                                            return;
                                        }
                                        // The soft keyboard is hidden before tuning so it does not
                                        // stay open after the dialog closes.
                                        InputMethodManager inputMethodManager = (InputMethodManager) activity
                                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        View view = activity.getCurrentFocus();
                                        if (view != null && inputMethodManager != null) {
                                            inputMethodManager.hideSoftInputFromWindow(
                                                    view.getWindowToken(), 0);
                                        }
                                        if (mFMDelegate != null) {
                                            mFMDelegate.tune(frequency);
                                        }
                                        CheckinMethods.seekTune("t", 6);
                                    } catch (NumberFormatException e) {
                                        Logger.e(TAG, "Invalid frequency inserted: frequency = " + freq);
                                    }
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(android.R.string.cancel).toUpperCase(
                getResources().getConfiguration().locale),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field lets createFreqInsertionDialog open a new dialog later.
                mCurrDialog = null;
            }
        });

        mCurrDialog = builder.create();

        editableFreq.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moves the cursor to the end when the field gains focus, so typed digits are
                    // appended.
                    editableFreq.setSelection(editableFreq.getText().length());
                }
            }
        });

        mCurrDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Shows the keyboard only once the dialog window is visible.
                ViewUtils.showSoftInput(editableFreq);
            }
        });

        mCurrDialog.show();
    }

    /**
     * Chooses what the title and song lines show for each RDS update, then stores the shown texts
     * on the current station.
     */
    private void onRDSChanged(@Nullable RDS rds) {
        Logger.d(TAG, "onRDSChanged() called with: rds = [" + rds + "]");
        mRdsTextDisplay = rds != null ? rds.getRt() : null;
        mRDSValuePS = rds != null ? rds.getPs() : null;
        if (mRdsTextDisplay != null) {
            mRdsTextDisplay = mRdsTextDisplay.replaceAll("\n", " ");
        }
        RadioStation currentStation = getCurrentStation();
        // A favorite with a non-empty nickname shows the nickname as title. When no radiotext
        // arrives, the song line shows the PS values concatenated across updates instead.
        if (currentStation != null && currentStation.isFavorite() && currentStation.getNickname() != null &&
                !currentStation.getNickname().isEmpty()) {
            mRDSTitleView.setText(currentStation.getNickname());

            if (mRdsTextDisplay == null || mRdsTextDisplay.isEmpty()) {
                // We will concatenate the service name in case no text is coming from RDS
                if (mRDSConcatPS != null && !mRDSConcatPS.isEmpty() && mRDSValuePS != null) {
                    // Each update appends the new PS to the previous concatenation using the
                    // rds_concat format string. A null PS leaves an existing concatenation
                    // unchanged, and an empty concatenation is replaced by the PS itself.
                    mRDSConcatPS = getResources().getString(R.string.rds_concat, mRDSConcatPS, mRDSValuePS);
                } else {
                    mRDSConcatPS = mRDSValuePS;
                }
                // We don't need more than MAX_RDS_RT_LENGTH characters so cutting the string here
                int length = mRDSConcatPS != null ? mRDSConcatPS.length() : 0;
                // For example, a 26-character concatenation in a left-to-right layout keeps
                // characters 6 to 25, the most recent text. In right-to-left it keeps characters 0
                // to 19.
                if (length > MAX_RDS_RT_LENGTH) {
                    Configuration config = getResources().getConfiguration();
                    if (config == null || config.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                        // We will copy the string from the end in case is not RTL layout otherwise use the
                        // beginning of the concatenated string
                        mRDSConcatPS = mRDSConcatPS.substring(length - MAX_RDS_RT_LENGTH, length);
                    } else {
                        mRDSConcatPS = mRDSConcatPS.substring(0, MAX_RDS_RT_LENGTH);
                    }
                }
                setRdsSongText(mRDSConcatPS);
            } else {
                setRdsSongText(mRdsTextDisplay);
            }
        } else {
            // Set what is coming from rds PS directly
            mRDSTitleView.setText(mRDSValuePS);
            setRdsSongText(mRdsTextDisplay);
        }
        // Writes the shown title back as the station name when the station has no nickname, and
        // always stores the shown song text as its radiotext.
        if (currentStation != null) {
            if (TextUtils.isEmpty(currentStation.getNickname())) {
                currentStation.setStationName(mRDSTitleView.getText().toString());
            }
            currentStation.setRt(mRDSSongView.getText().toString());
        }
    }

    @Override
    public void radioOn() {
        // Radio on and radio stopped both re-check the band and reset the RDS display.
        super.radioOn();
        Logger.d(TAG, "radioOn() called");
        updateOnOffStatus();
        Logger.d(TAG, "clearing from radioOn");
        clearRDSDATA();
    }

    @Override
    public void radioStopped() {
        super.radioStopped();
        Logger.d(TAG, "radioStopped() called");
        updateOnOffStatus();
        Logger.d(TAG, "clearing from radioStopped");
        clearRDSDATA();
    }

    @Override
    public void tuneSucceeded(int freq) {
        // After a tune or a seek, the UI moves to the frequency reported by the radio and the RDS
        // data of the previous station is discarded.
        super.tuneSucceeded(freq);
        Logger.d(TAG, "tuneSucceeded() called with: frequency = [" + freq + "]");
        Context context = getContext();
        if (context != null) {
            updateUI(FormatUtilsKt.frequencyFormat(freq, context), freq);
        }
        updateFavIcon();
        Logger.d(TAG, "clearing from tuneSucceeded");
        clearRDSDATA();
    }

    @Override
    public void seekSucceeded(int freq) {
        super.seekSucceeded(freq);
        Logger.d(TAG, "seekSucceeded() called with: frequency = [" + freq + "]");
        Context context = getContext();
        if (context != null) {
            updateUI(FormatUtilsKt.frequencyFormat(freq, context), freq);
        }
        updateFavIcon();
        Logger.d(TAG, "clearing from seekSucceeded");
        clearRDSDATA();
    }

    @Override
    public void audioModeChanged(boolean isStereo) {
        // Maps the stereo flag onto the indicator's STEREO or MONO mode.
        super.audioModeChanged(isStereo);
        Logger.d(TAG, "audioModeChanged() called with: isStereo = [" + isStereo + "]");
        if (mAudioMode != null) {
            mAudioMode.setAudioMode(isStereo ? AudioMode.STEREO : AudioMode.MONO);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        Logger.d(TAG, "updateUI() called");
        FragmentActivity activity = getActivity();
        // A full refresh uses the frequency from preferences and runs only when that frequency is
        // known.
        if (activity != null && mCurrentTunedFrequency > 0) {
            updateUI(FormatUtilsKt.frequencyFormat(mCurrentTunedFrequency, activity), mCurrentTunedFrequency);
            updateFavIcon();
        }
    }
}
