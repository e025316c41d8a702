/*
 * Shows a bottom-sheet dialog that introduces the assistant voice actions and records the user's
 * answer in the injected GAAFeatureDiscoveryInteractor. "Learn more" opens the intro activity and
 * marks discovery as displayed. "Not now" moves the interactor on by one stage according to the
 * stage it currently reports. Callers use showAllowingStateLoss so the dialog can be added even
 * after the host's state is saved.
 */
package com.motorola.fmplayer.assistantactions.discovery

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.motorola.fmplayer.R
import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.utils.Logger
import org.koin.android.ext.android.inject

class AssistantActionsDiscoveryFragment : AppCompatDialogFragment() {

    private val featureDiscoveryInteractor by inject<GAAFeatureDiscoveryInteractor>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The back key is ignored here and touches outside are ignored below, so only the two
        // buttons in the layout close the sheet.
        val dialog = object : BottomSheetDialog(context!!, theme) {
            override fun onBackPressed() {
                // Ignore the back press.
            }
        }
        // Forces the sheet fully open when it appears instead of stopping at its peek height; if
        // the design_bottom_sheet container is not found, the default state is kept.
        dialog.setOnShowListener { dialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_assistant_actions_discovery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_learn_more).setOnClickListener {
            goToVoiceTutorial()
            // Allowing state loss avoids an IllegalStateException if the click lands after the
            // host has saved its state.
            dismissAllowingStateLoss()
            featureDiscoveryInteractor.setVoiceDiscoveryDisplayed()
            CheckinMethods.assistantActionsDiscoveryLearnMoreClicked()
        }
        view.findViewById<Button>(R.id.btn_not_now).setOnClickListener {
            dismissAllowingStateLoss()
            // Each "Not now" advances the stage: at INITIAL_RULE it increments the stage and
            // stores the click time, at TIME_RULE it only increments, and at FREQUENCY_RULE it
            // marks the discovery as displayed.
            when (featureDiscoveryInteractor.getRulesShown()) {
                GAAFeatureDiscoveryInteractor.Rules.INITIAL_RULE -> {
                    featureDiscoveryInteractor.incrementRulesShown()
                    featureDiscoveryInteractor.setNotNowClickedTime(System.currentTimeMillis())
                }
                GAAFeatureDiscoveryInteractor.Rules.TIME_RULE ->
                    featureDiscoveryInteractor.incrementRulesShown()
                GAAFeatureDiscoveryInteractor.Rules.FREQUENCY_RULE ->
                    featureDiscoveryInteractor.setVoiceDiscoveryDisplayed()
            }
            CheckinMethods.assistantActionsDiscoveryNotNowClicked()
        }
    }

    private fun goToVoiceTutorial() {
        if (Logger.DEBUG) {
            Log.d(TAG, "goToVoiceTutorial called")
        }

        startActivity(Intent(activity, AssistantActionIntroActivity::class.java))
    }

    /**
     * Commits with state loss allowed, unlike DialogFragment.show, so adding the dialog late in
     * the lifecycle does not throw.
     */
    fun showAllowingStateLoss(fragmentManager: FragmentManager, tag: String) {
        fragmentManager.beginTransaction()
            .add(this, tag)
            .commitAllowingStateLoss()
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
