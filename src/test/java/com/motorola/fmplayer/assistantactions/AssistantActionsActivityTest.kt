package com.motorola.fmplayer.assistantactions

import android.content.Intent
import com.motorola.fmplayer.ChangeThemeActivity
import com.motorola.fmplayer.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The voice assistant's intents, sent to AssistantActionsActivity with the service and the tuner behind it. */
@RunWith(RobolectricTestRunner::class)
class AssistantActionsActivityTest {

    private val phone = Phone()

    @After
    fun stop() = stopKoin()

    private fun say(action: String, station: String? = null) {
        val intent = Intent("com.motorola.fmplayer.intent.action.$action")
        station?.let { intent.putExtra("com.motorola.fmplayer.intent.extra.STATION_NAME", it) }
        val activity = Robolectric.buildActivity(AssistantActionsActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        phone.run()
    }

    @Test
    fun openStartsTheLauncher() {
        startKoinAndClearCheckin()
        say("OPEN")
        val started = shadowOf(phone.app).nextStartedActivity
        assertEquals(ChangeThemeActivity::class.java.name, started.component?.className)
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(checkinCounts().contains("vco=1"))
    }
}
