package com.motorola.fmplayer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.android.fmradio.FMRadioService
import com.motorola.fmplayer.region.FMRegions
import com.motorola.fmplayer.service.FMSleepTimerService
import com.motorola.fmplayer.service.MotoFMPlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The host's part of a phone for the app under Robolectric: the FM tuner service registered for the
 * component the radio service binds, a wired headset (the antenna), call idle, the runtime
 * permissions granted, and the app's own services created, bound and handed their start intents.
 */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val screens = mutableMapOf<Activity, ActivityController<out Activity>>()
    /** The intents the app started for services this phone doesn't host (the check-in service). */
    val unhosted = mutableListOf<Intent>()

    init {
        // the work FMPlayerApp.onCreate starts on its own threads (current preset loaded, storage migration)
        // (Kotlin's thread {}; an earlier test's audio sink thread, also "Thread-*", runs on)
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") && it.javaClass.name.startsWith("kotlin.concurrent") }
            .forEach { it.join(10_000) }
        // a new process: the default region, the radio off, no receivers of earlier tests' services
        CurrentRegion.currentRegion = FMRegions.getRegion(16)
        ReflectionHelpers.setStaticField(MotoFMPlayerService::class.java, "misPowerOn", false)
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        val tuner = ComponentName("com.motorola.android.fmradio", "com.motorola.android.fmradio.FMRadioService")
        shadowOf(app.packageManager).addServiceIfNotPresent(tuner)
        shadowOf(app.packageManager).addIntentFilterForService(tuner, IntentFilter("com.motorola.android.fmradio.FMRADIO_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.motorola.android.fmradio.FMRADIO_SERVICE").setComponent(tuner), tuner,
            Robolectric.buildService(FMRadioService::class.java).create().get().onBind(Intent()))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // the builder leaves the port's role unset; an output device is a sink (AudioPort.ROLE_SINK)
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(headset, "mPort"), "mRole", 2)
        shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(headset, false)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the tuner's sound comes at its own pace, 44.1 kHz 16-bit stereo: a read waits for it (silence)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int =
                size.also { Thread.sleep(it * 1000L / (44100 * 4)) }
        })
        host(MotoFMPlayerService::class.java)
        host(FMSleepTimerService::class.java)
    }

    private fun host(type: Class<out Service>) {
        val controller = Robolectric.buildService(type).create()
        services[type.name] = controller
        // per intent: the one-for-all form hands every bindService the binder registered last
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type),
            controller.get().onBind(Intent()))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T = services.getValue(type.name).get() as T

    /** Hands the started intents to their services and runs the main looper for [millis]. */
    fun run(millis: Long = 0) {
        var left = millis
        do {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                services[intent.component?.className]?.withIntent(intent)?.startCommand(0, 1) ?: unhosted.add(intent)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            left -= 100
        } while (left > 0)
    }

    /** Runs the phone until [done], for up to 10 s of real time: the tuner answers from its own thread. */
    fun until(done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            Thread.sleep(10)
            run(50)
        }
    }

    /** Launcher, consent accepted, main screen up with the radio on; a first scan (no stations yet) cancelled if it runs. */
    fun openMainScreen(): FMMainActivity {
        Robolectric.buildActivity(ChangeThemeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        run()
        val main = next<FMMainActivity>()
        until { MotoFMPlayerService.isPowerOn() }
        run(1000)
        if (main.isScanning) {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.negative_button).performClick()
            run(1000)
        }
        return main
    }

    /** The activity the app started last, created and shown. */
    fun <T : Activity> next(): T {
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        screens[screen.get()] = screen
        return screen.get()
    }

    /** The user leaves a screen for another app and comes back to it. */
    fun leaveAndReturn(activity: Activity) {
        screens.getValue(activity).pause().stop().restart().resume()
    }

    /** Ends a finished screen as the system does: paused, stopped, destroyed. */
    fun end(activity: Activity) {
        screens.remove(activity)?.pause()?.stop()?.destroy()
    }

    companion object {
        /** The texts a user sees in [view]. */
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
