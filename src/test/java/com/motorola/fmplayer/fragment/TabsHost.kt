package com.motorola.fmplayer.fragment

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test host for the tabs, standing in for the main screen: records what the tabs ask of it. */
class TabsHostActivity : AppCompatActivity(), FMDelegate, FMAllStationsFragment.OnListSelectionModeDelegate {
    val tuned = mutableListOf<Int>()
    val selectionModes = mutableListOf<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Fmradio_ShadowedActionBar)
        super.onCreate(savedInstanceState)
    }

    override val isScanning = false
    override val isRecording = false
    override val recordingStartTime = 0L
    override val band = 0
    override val audioMode = 0
    override fun tune(frequency: Int): Boolean = tuned.add(frequency)
    override fun seek(forward: Boolean) = false
    override fun onSelectionModeChanged(isSelectionActive: Boolean) {
        selectionModes.add(isSelectionActive)
    }
}

fun startedHost(): TabsHostActivity = Robolectric.buildActivity(TabsHostActivity::class.java).setup().get()

/** Shows the fragment in a started host. */
fun <F : Fragment> host(fragment: F): TabsHostActivity {
    val activity = startedHost()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return activity
}

/** Runs the main looper until the condition holds; Room delivers its streams from a worker thread. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** Lays the list out and returns its rows in order. */
fun RecyclerView.rows(): List<RecyclerView.ViewHolder> {
    val exactly = android.view.View.MeasureSpec.EXACTLY
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, exactly), android.view.View.MeasureSpec.makeMeasureSpec(4000, exactly))
    layout(0, 0, 1080, 4000)
    return (0 until (adapter?.itemCount ?: 0)).map { findViewHolderForAdapterPosition(it)!! }
}
