package com.motorola.fmplayer.customview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.motorola.fmplayer.CurrentTheme
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.AudioMode
import com.motorola.fmplayer.utils.ThemeResources

/**
 * The stereo/mono indicator: the left and right channel halves around a circle, and the word.
 * It only shows what the tuner reports; onGlobalLayout redraws it in the current theme's art.
 */
class StereoButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), ViewTreeObserver.OnGlobalLayoutListener {

    private val left = ImageView(context)
    private val circle = ImageView(context)
    private val right = ImageView(context)
    private val label = TextView(context)
    private var mode = AudioMode.MONO

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(left)
        addView(circle)
        addView(right)
        addView(label)
        label.setPaddingRelative((8 * resources.displayMetrics.density).toInt(), 0, 0, 0)
        show()
    }

    /** The service's audio mode: any nonzero value is stereo. */
    fun setStereoMode(audioMode: Int) = setAudioMode(if (audioMode != 0) AudioMode.STEREO else AudioMode.MONO)

    fun setAudioMode(audioMode: AudioMode) {
        mode = audioMode
        show()
    }

    override fun onGlobalLayout() = show()

    private fun show() {
        val stereo = mode == AudioMode.STEREO
        left.setImageResource(if (stereo) ThemeResources.getSBStereoResource(false) else ThemeResources.getSBMonoResource(false))
        circle.setImageResource(ThemeResources.getStereoButtonCircle(stereo))
        right.setImageResource(if (stereo) ThemeResources.getSBStereoResource(true) else ThemeResources.getSBMonoResource(true))
        label.setText(if (stereo) R.string.stereo else R.string.mono)
        label.setTextColor(
            if (!stereo) ThemeResources.getSBMonoTextColor(context)
            else context.getColor(if (CurrentTheme.isLightTheme) R.color.accent else R.color.accent_dark)
        )
        contentDescription = label.text
    }
}
