/*
 * Shows an overlay with two sliding options, load preset and save preset, and returns the user's
 * pick to the activity that started it. Load or save sets RESULT_OK with PRESET_RESULT holding
 * SHOW_PRESET_LIST or SHOW_SAVE_PRESET_DIALOG, while tapping the fab button or the overlay sets
 * RESULT_CANCELED. Each of these goes through exit, which slides the options down and finishes
 * only when that animation ends. From onCreate to onStop a local broadcast receiver watches audio
 * state changes and closes the overlay when no output device is routed; onStop unregisters it and
 * finishes the activity.
 */
package com.motorola.fmplayer.preset

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.FMBaseActivity
import com.motorola.fmplayer.R
import com.motorola.fmplayer.audiorouting.AndroidAudioStateEmitter
import com.motorola.fmplayer.audiorouting.AudioDeviceType
import com.motorola.fmplayer.audiorouting.AudioState
import com.motorola.fmplayer.utils.ThemeResources

class PresetsFabActivity : FMBaseActivity() {
    /**
     * A missing extra, or one that is not an AudioState, gives null, which is not None, so the
     * broadcast is ignored; on None, exit runs without setting a result, so the caller gets
     * whatever result was set before, RESULT_CANCELED by default.
     */
    private val audioStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED == intent.action) {
                val state: AudioState? =
                    intent.getSerializableExtra(AndroidAudioStateEmitter.EXTRA_AUDIO_STATE) as? AudioState
                if (state?.routedDevice === AudioDeviceType.None) {
                    exit()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preset_fab)

        initUI()
        // Registered once here and removed in onStop, which also finishes the activity, so
        // registration and removal stay paired.
        registerAudioStateReceiver()
    }

    /**
     * order is one of the SHOW_ codes; the result is set before exit so it is in place by the time
     * finish runs after the slide-out.
     */
    private fun finishWithResultOK(order: Int) {
        val intent = Intent()
        intent.putExtra(PRESET_RESULT, order)
        setResult(Activity.RESULT_OK, intent)
        exit()
    }

    private fun finishWithResultCanceled() {
        setResult(Activity.RESULT_CANCELED)
        exit()
    }

    private fun initUI() {
        findViewById<ImageButton>(R.id.btn_preset_fab).setBackgroundResource(ThemeResources.getFabBackgroundResource())
        findViewById<ImageButton>(R.id.btn_preset_fab).setOnClickListener { finishWithResultCanceled() }
        findViewById<RelativeLayout>(R.id.preset_fab_overlay).setOnClickListener { finishWithResultCanceled() }
        findViewById<LinearLayout>(R.id.btn_load_preset).setOnClickListener { finishWithResultOK(SHOW_PRESET_LIST) }
        findViewById<LinearLayout>(R.id.btn_save_preset).setOnClickListener { finishWithResultOK(SHOW_SAVE_PRESET_DIALOG) }

        findViewById<LinearLayout>(R.id.btn_load_preset).setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(R.id.btn_save_preset).setVisibility(View.VISIBLE)

        // One Animation instance is started on both option views so they slide in together;
        // clearAnimation first drops any animation still running on them.
        val slideUpIn: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_up1)
        slideUpIn.reset()
        findViewById<LinearLayout>(R.id.btn_load_preset).clearAnimation()
        findViewById<LinearLayout>(R.id.btn_save_preset).clearAnimation()
        findViewById<LinearLayout>(R.id.btn_load_preset).startAnimation(slideUpIn)
        findViewById<LinearLayout>(R.id.btn_save_preset).startAnimation(slideUpIn)
    }

    private fun registerAudioStateReceiver() {
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
                audioStateReceiver,
                IntentFilter(AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED)
        )
    }

    private fun unregisterAudioStateReceiver() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(audioStateReceiver)
    }

    /**
     * Both options are hidden at once while slide_down1 plays; finish, the fade transition and
     * clearing FLAG_NOT_TOUCHABLE wait for onAnimationEnd, so the overlay stays on screen for the
     * whole slide.
     */
    private fun exit() {
        val slideDownOut: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down1)
        slideDownOut.reset()
        slideDownOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                this@PresetsFabActivity.finish()
                this@PresetsFabActivity.overridePendingTransition(R.anim.fast_fadein, R.anim.fast_fadeout)
                this@PresetsFabActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })
        findViewById<LinearLayout>(R.id.btn_load_preset).clearAnimation()
        findViewById<LinearLayout>(R.id.btn_save_preset).clearAnimation()
        findViewById<LinearLayout>(R.id.btn_load_preset).startAnimation(slideDownOut)
        findViewById<LinearLayout>(R.id.btn_save_preset).startAnimation(slideDownOut)
        findViewById<LinearLayout>(R.id.btn_load_preset).setVisibility(View.INVISIBLE)
        findViewById<LinearLayout>(R.id.btn_save_preset).setVisibility(View.INVISIBLE)
    }

    /**
     * Leaving the screen by any route, such as switching apps, finishes the overlay too, so it is
     * never shown again from a stopped state.
     */
    override fun onStop() {
        super.onStop()
        unregisterAudioStateReceiver()
        finish()
    }

    /**
     * PRESET_RESULT is the extra key the caller reads; SHOW_PRESET_LIST and
     * SHOW_SAVE_PRESET_DIALOG are the only codes sent with RESULT_OK.
     */
    companion object {
        const val PRESET_RESULT: String = "PRESET_FAB_OPTION"
        const val SHOW_PRESET_LIST: Int = 1
        const val SHOW_SAVE_PRESET_DIALOG: Int = 2
    }
}
