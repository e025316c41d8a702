package com.motorola.fmplayer.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.FMDatabase
import com.motorola.fmplayer.R
import com.motorola.fmplayer.adapter.AllStationsAdapter
import com.motorola.fmplayer.adapter.ItemTouchHelperCallback
import com.motorola.fmplayer.customview.OnItemListControlsTouchListener
import com.motorola.fmplayer.fragment.handler.FMAllStationsHandler
import com.motorola.fmplayer.preset.Preset
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.stations.RadioStationInteractor

/**
 * The all-stations tab: every station found, in the order the sort screen stored under
 * "sort_prefs". A tap tunes, the icon toggles the favourite in the current preset, a swipe
 * deletes, and a long press starts checking rows to delete several at once.
 */
class FMAllStationsFragment : FMBaseFragment(), OnItemListControlsTouchListener<RadioStation> {

    /** Told when rows start and stop being checked (the host hides its tabs and sort button). */
    interface OnListSelectionModeDelegate {
        fun onSelectionModeChanged(isSelectionActive: Boolean)
    }

    private val dependencies = FMAllStationsFragmentDependencies()
    private lateinit var radioStationInteractor: RadioStationInteractor
    private lateinit var stationsStream: LiveData<List<RadioStation>>
    private lateinit var currentPresetStream: LiveData<Preset>
    private lateinit var preferences: SharedPreferences
    private var selectionDelegate: OnListSelectionModeDelegate? = null

    private var stations: List<RadioStation> = emptyList()
    private var currentPresetId = FMDatabase.DEFAULT_PRESET_ID
    private var isSelectionActive = false
    private var isScanning = false
    private val adapter = AllStationsAdapter(this) { count -> onSelectionChanged(count) }

    // Null while there is no view.
    private var emptyView: View? = null
    private var scanningProgress: View? = null
    private var selectionBar: View? = null
    private var selectionCount: TextView? = null

    private val stationsObserver = Observer<List<RadioStation>> {
        stations = it ?: emptyList()
        showStations()
    }

    private val currentPresetObserver = Observer<Preset> { preset ->
        preset?.id?.let { currentPresetId = it }
    }

    private val currentFrequencyListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (KEY_CURRENT_FREQUENCY == key) adapter.tunedFrequency = prefs.getInt(KEY_CURRENT_FREQUENCY, -1)
    }

    init {
        handler = FMAllStationsHandler(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        selectionDelegate = context as? OnListSelectionModeDelegate
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        radioStationInteractor = dependencies.radioStationInteractor
        stationsStream = radioStationInteractor.getStationsStream()
        currentPresetStream = dependencies.presetInteractor.getCurrentPresetStream()
    }

    override fun onDetach() {
        super.onDetach()
        selectionDelegate = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_all_stations, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.tv_no_stations)
        scanningProgress = view.findViewById(R.id.pb_scanning)
        selectionBar = view.findViewById(R.id.ll_selection_bar)
        selectionCount = view.findViewById(R.id.tv_selection_count)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_all_stations)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter
        ItemTouchHelper(ItemTouchHelperCallback(adapter) { !adapter.isSelectionActive && !isScanning })
            .attachToRecyclerView(recyclerView)
        view.findViewById<View>(R.id.btn_selection_cancel).setOnClickListener { adapter.clearSelection() }
        view.findViewById<View>(R.id.btn_selection_delete).setOnClickListener {
            radioStationInteractor.deleteStations(adapter.getSelectedStations())
            adapter.clearSelection()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        emptyView = null
        scanningProgress = null
        selectionBar = null
        selectionCount = null
    }

    override fun onStart() {
        super.onStart()
        stationsStream.observe(this, stationsObserver)
        currentPresetStream.observe(this, currentPresetObserver)
        preferences.registerOnSharedPreferenceChangeListener(currentFrequencyListener)
        adapter.tunedFrequency = preferences.getInt(KEY_CURRENT_FREQUENCY, -1)
        if (mFMDelegate?.isScanning == true) startedScanning() else finishedScanning()
    }

    override fun onStop() {
        super.onStop()
        preferences.unregisterOnSharedPreferenceChangeListener(currentFrequencyListener)
    }

    fun startedScanning() {
        isScanning = true
        adapter.clearSelection()
        scanningProgress?.visibility = View.VISIBLE
    }

    fun finishedScanning() {
        isScanning = false
        scanningProgress?.visibility = View.GONE
    }

    override fun seekSucceeded(frequency: Int) {
        adapter.tunedFrequency = frequency
    }

    override fun tuneSucceeded(frequency: Int) {
        adapter.tunedFrequency = frequency
    }

    /** Sorts again, as the sort screen may have stored another order. */
    override fun updateUI() {
        showStations()
    }

    /** The tab was left: unchecks every row. */
    override fun clear() {
        adapter.clearSelection()
    }

    private fun showStations() {
        val order = if (isAdded) preferences.getInt(SORT_PREFERENCE, SORT_BY_FREQUENCY) else SORT_BY_FREQUENCY
        adapter.setItems(sortStations(stations, order))
        emptyView?.visibility = if (stations.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onSelectionChanged(count: Int) {
        selectionBar?.visibility = if (count > 0) View.VISIBLE else View.GONE
        selectionCount?.text = selectionCount?.resources?.getQuantityString(R.plurals.stations_selected, count, count)
        if ((count > 0) != isSelectionActive) {
            isSelectionActive = count > 0
            selectionDelegate?.onSelectionModeChanged(isSelectionActive)
        }
    }

    override fun onItemClick(item: RadioStation) {
        mFMDelegate?.tune(item.frequency)
    }

    override fun onFavIconTouch(item: RadioStation) {
        if (item.isFavorite) {
            radioStationInteractor.unfavoriteStation(item, currentPresetId)
        } else {
            radioStationInteractor.favoriteStation(item, currentPresetId)
        }
    }

    override fun onSwipeDismiss(item: RadioStation) {
        radioStationInteractor.deleteStations(listOf(item))
    }

    // Rows of this list have no name to edit; favourites are renamed on their own tab.
    override fun onEditInfoTouch(item: RadioStation, oldName: String?) {}

    companion object {
        private const val PREFERENCES_NAME = "fmradio.FMPlayer"
        private const val KEY_CURRENT_FREQUENCY = "current_freq"

        /** The int the sort screen's "OPTION" is stored under, in PREFERENCES_NAME. */
        const val SORT_PREFERENCE = "sort_prefs"
        /** Named stations first, A to Z, then the others by frequency. */
        const val SORT_BY_NAME = 0
        /** The station listened to last first. */
        const val SORT_BY_RECENT = 1
        /** Lowest frequency first; the order when none is stored. */
        const val SORT_BY_FREQUENCY = 2

        fun sortStations(stations: List<RadioStation>, order: Int): List<RadioStation> = when (order) {
            SORT_BY_NAME -> stations.sortedWith(
                compareBy<RadioStation>({ it.preferableName == null }, { it.preferableName?.lowercase() }, { it.frequency })
            )
            SORT_BY_RECENT -> stations.sortedWith(
                compareByDescending<RadioStation> { it.lastTuneTimestamp }.thenBy { it.frequency }
            )
            else -> stations.sortedBy { it.frequency }
        }
    }
}
