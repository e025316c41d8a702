/*
 * Shows the saved presets in a list and lets the user load one into the station list, or delete
 * one after confirming. The list is driven by the presets LiveData, which is observed from onStart
 * to onStop. Each emission re-reads all presets from the interactor, fills the adapter, shows or
 * hides the empty view and hides the progress indicator that onCreate made visible. Loading a
 * preset returns RESULT_OK to the caller, while leaving by back or home returns RESULT_CANCELED.
 */
package com.motorola.fmplayer.preset

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.CurrentTheme
import com.motorola.fmplayer.FMBaseActivity
import com.motorola.fmplayer.R
import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.stations.RadioStationInteractor
import org.koin.android.ext.android.inject

class LoadPresetsActivity : FMBaseActivity(), PresetsAdapter.PresetActionsDelegate {

  private val recyclerView by lazy {
    findViewById<RecyclerView>(R.id.rv_preset)
  }

  private val presetsAdapter: PresetsAdapter by lazy {
    PresetsAdapter(this, this)
  }

  private val presetInteractor: PresetInteractor by inject()
  /**
   * Lazy, so onStart and onStop get the same LiveData instance; removeObserver only detaches an
   * observer from the stream it was added to.
   */
  private val presetsStream by lazy {
    presetInteractor.getPresetsStream()
  }

  private val radioStationInteractor: RadioStationInteractor by inject()

  private val loadingProgressBar: View by lazy {
    findViewById<View>(R.id.progress)
  }

  private val emptyPresetView: View by lazy {
    findViewById<View>(R.id.no_presets)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be set before super.onCreate and setContentView so the views inflated
    // afterwards pick it up.
    if (CurrentTheme.isLightTheme)
      setTheme(R.style.Theme_Fmradio_ShadowedActionBar)

    super.onCreate(savedInstanceState)

    supportActionBar?.apply {

      setHomeButtonEnabled(true)
      setDisplayHomeAsUpEnabled(true)
      title = getString(R.string.preset_load_favorites)

    }

    setContentView(R.layout.preset_list)

    setupRecycler()

    // The progress indicator stays visible until the first emission reaches mPresetsObserver.
    showLoading()
  }

  override fun onStart() {
    super.onStart()
    // observeForever is not tied to the lifecycle, so only the matching removeObserver in onStop
    // stops updates while the activity is hidden.
    presetsStream.observeForever(mPresetsObserver)
  }

  override fun onStop() {
    super.onStop()
    presetsStream.removeObserver(mPresetsObserver)
  }

  private fun setupRecycler() {
    val manager = LinearLayoutManager(this)

    recyclerView.apply {
      layoutManager = manager
      adapter = presetsAdapter
      addItemDecoration(DividerItemDecoration(this@LoadPresetsActivity, DividerItemDecoration.VERTICAL))
    }

  }

  private fun showLoading() {
    loadingProgressBar.visibility = View.VISIBLE
  }

  private fun showEmptyView(visible: Boolean) {
    emptyPresetView.visibility = if (visible) View.VISIBLE else View.GONE
  }

  private fun hideLoading() {
    loadingProgressBar.visibility = View.GONE
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when(item.itemId) {
      android.R.id.home -> {
        setResult(Activity.RESULT_CANCELED)
        finish()
      }

    }
    return super.onOptionsItemSelected(item)
  }

  override fun onBackPressed() {
    setResult(Activity.RESULT_CANCELED)
    finish()
  }

  private fun updateAdapter(presets: List<Preset>) {
    presetsAdapter.setItems(presets)
  }

  override fun onPresetLoad(preset: Preset) {
    // Presets without an id are ignored: nothing is loaded, no result is set and the screen stays
    // open.
    preset.id?.let { presetId ->
      CheckinMethods.loadPresetClicked()
      // The preset's stations are added before the preset itself is loaded, and the result is set
      // before finish so the caller receives RESULT_OK.
      radioStationInteractor.addStationsFromPreset(preset)
      presetInteractor.loadPreset(preset)
      setResult(Activity.RESULT_OK)
      Toast.makeText(this, getString(R.string.preset_loaded, preset.name), Toast.LENGTH_SHORT).show()
      finish()
    }
  }

  override fun onPresetDelete(preset: Preset) {
    val dialog = AlertDialog.Builder(this)
        .setTitle(preset.name)
        .setMessage(getString(R.string.preset_dialog_delete_message))
        .setPositiveButton(R.string.preset_dialog_delete_label) { dialog, which ->
          preset.id?.let {
            presetInteractor.removePreset(it)
          }
        }
        .setNegativeButton(R.string.cancel_label) { dialog, which ->
          dialog.dismiss()
        }
        .setCancelable(true)
        .create()

    dialog.show()
  }

  private val mPresetsObserver = Observer<List<Preset>> {
    // The emitted list is not used; the presets are read again from the interactor, and an empty
    // result shows the no-presets view.
    val presets = presetInteractor.getPresets()
    updateAdapter(presets)
    showEmptyView(presets.isNullOrEmpty())
    hideLoading()
  }

}
