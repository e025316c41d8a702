package com.motorola.fmplayer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.FMDatabase
import com.motorola.fmplayer.R
import com.motorola.fmplayer.adapter.FavoritesAdapter
import com.motorola.fmplayer.adapter.ItemTouchHelperCallback
import com.motorola.fmplayer.customview.OnItemListControlsTouchListener
import com.motorola.fmplayer.fragment.handler.FMFavoritesHandler
import com.motorola.fmplayer.fragment.handler.FMFavoritesRenameDialog
import com.motorola.fmplayer.preset.PresetStation
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.ThemeResources

/**
 * The favourites tab: the current preset's stations. A tap tunes, the pen renames the station in
 * the preset, the filled icon or a swipe takes it out of the preset.
 */
class FMFavoritesFragment : FMBaseFragment(), OnItemListControlsTouchListener<RadioStation>,
    FMFavoritesRenameDialog.FmFavoritesRenameListener {

    private val dependencies = FMFavoritesFragmentDependencies()
    private val presetInteractor get() = dependencies.presetInteractor
    private val adapter = FavoritesAdapter(this)
    private var favoritesStream: LiveData<List<PresetStation>>? = null
    private var emptyView: View? = null

    private val favoritesObserver = Observer<List<PresetStation>> { showFavorites(it ?: emptyList()) }

    init {
        handler = FMFavoritesHandler(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_favorites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.ll_no_favorites)
        view.findViewById<ImageView>(R.id.iv_no_favorites).setImageResource(ThemeResources.getNoFavoriteBigIconResource())
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_favorites)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter
        ItemTouchHelper(ItemTouchHelperCallback(adapter) { true }).attachToRecyclerView(recyclerView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        emptyView = null
    }

    override fun onStart() {
        super.onStart()
        val stream = favoritesStream ?: presetInteractor.getCurrentPresetStationsStream().also { favoritesStream = it }
        stream.observe(this, favoritesObserver)
    }

    /** Shows the current preset's stations again, e.g. after another preset was loaded. */
    fun updatePresetList() {
        showFavorites(presetInteractor.getCurrentPreset().stations)
    }

    private fun showFavorites(favorites: List<PresetStation>) {
        adapter.setItems(
            favorites.sortedBy { it.frequency }
                .map { RadioStation(frequency = it.frequency, lastTuneTimestamp = 0L, isFavorite = true, nickname = it.name) }
        )
        emptyView?.visibility = if (favorites.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun currentPresetId(): Long = presetInteractor.getCurrentPreset().id ?: FMDatabase.DEFAULT_PRESET_ID

    override fun onItemClick(item: RadioStation) {
        mFMDelegate?.tune(item.frequency)
    }

    override fun onFavIconTouch(item: RadioStation) {
        dependencies.radioStationInteractor.unfavoriteStation(item, currentPresetId())
    }

    override fun onSwipeDismiss(item: RadioStation) {
        dependencies.radioStationInteractor.unfavoriteStation(item, currentPresetId())
    }

    override fun onEditInfoTouch(item: RadioStation, oldName: String?) {
        val dialog = FMFavoritesRenameDialog.newInstance(item, oldName ?: "")
        dialog.setTargetFragment(this, RENAME_REQUEST_CODE)
        dialog.showAllowingStateLoss(parentFragmentManager, RENAME_DIALOG_TAG)
    }

    /** Saves the name in the current preset; a blank name clears it. */
    override fun onRenameAccepted(dialog: FMFavoritesRenameDialog, name: String, item: RadioStation?) {
        if (item != null) {
            presetInteractor.addStation(PresetStation(item.frequency, name.takeIf { it.isNotBlank() }), currentPresetId())
        }
        dialog.dismiss()
    }

    companion object {
        private const val RENAME_REQUEST_CODE = 1
        private const val RENAME_DIALOG_TAG = "renameFavoriteDialog"
    }
}
