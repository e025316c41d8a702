/*
 * Drives the radio service end to end under Robolectric. The test binds both the radio service and
 * the tuner service, logs every callback from each as a short string, and asserts on those lists
 * after the phone helper runs queued work. Most tests power on the way the app does, with
 * startService followed by startFMRadioService, and wait for the report of the default frequency
 * before acting. State that outlives a test instance (the region, the power flag, the close
 * receiver and Koin) is reset in init and in stop. The tests cover tuning, seeking, scanning,
 * recording, audio routing and focus, RDS, notifications, assistant intents, the sleep timer and
 * the close broadcast.
 */
package com.motorola.fmplayer.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.ServiceConnection
import android.content.ComponentName
import android.media.AudioManager
import android.os.Bundle
import android.os.IBinder
import android.telephony.TelephonyManager
import android.view.KeyEvent
import com.motorola.android.fmradio.IFMRadioService
import com.motorola.android.fmradio.IFMRadioServiceCallback
import com.motorola.fmplayer.CloseActionReceiver
import com.motorola.fmplayer.FMReceiver
import com.motorola.fmplayer.IMotoFMPlayerService
import com.motorola.fmplayer.IMotoFMPlayerServiceCallback
import com.motorola.fmplayer.Phone
import com.motorola.fmplayer.assistantactions.checkinCounts
import com.motorola.fmplayer.stations.rds.RDSProvider
import android.content.ContentUris
import android.media.MediaMetadataRetriever
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.CurrentRegion
import com.motorola.fmplayer.audiorouting.AudioRoutingPreferences
import com.motorola.fmplayer.audiorouting.AudioState
import com.motorola.fmplayer.R
import com.motorola.fmplayer.checkin.FMCheckinService
import com.motorola.fmplayer.fragment.FMFavoritesFragmentDependencies
import com.motorola.fmplayer.recording.Recordings
import com.motorola.fmplayer.stations.RadioStation
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The radio service's jobs, driven through its binder and start intents as the app and the host drive it. */
@RunWith(RobolectricTestRunner::class)
class MotoFMPlayerServiceTest {

    private val phone = Phone()
    private val app = phone.app
    /** What the service told its client: "code:success:value". */
    private val told = mutableListOf<String>()
    /** What the tuner reported: "cmd:value". */
    private val tuner = mutableListOf<String>()
    /**
     * Kotlin runs property initialisers and init blocks in the order they appear, so this binding
     * already exists when init registers its callback.
     */
    private val radio = IMotoFMPlayerService.Stub.asInterface(bind(Intent(app, MotoFMPlayerService::class.java)))

    init {
        // the region is process-wide and other tests change it: start from the app's default
        com.motorola.fmplayer.CurrentRegion.currentRegion = com.motorola.fmplayer.region.FMRegions.getRegion(16)
        // The tuner service is bound by its action and explicit class. Its commands are logged
        // with their value string, for example "0:87500".
        IFMRadioService.Stub.asInterface(bind(Intent("com.motorola.android.fmradio.FMRADIO_SERVICE")
            .setClassName("com.motorola.android.fmradio", "com.motorola.android.fmradio.FMRadioService")))
            .registerCallback(object : IFMRadioServiceCallback.Stub() {
                override fun onCommandComplete(cmd: Int, result: Int, value: String) {
                    tuner += "$cmd:$value"
                }
            })
        // Multi-data reports join the bundle as key=value pairs, for example
        // "18:true:recording_path=" followed by the URI.
        radio.registerCallback(object : IMotoFMPlayerServiceCallback.Stub() {
            override fun onCommandComplete(command: Int, success: Boolean, value: Int) {
                told += "$command:$success:$value"
            }

            override fun onCommandCompleteMultiData(command: Int, success: Boolean, data: Bundle) {
                told += "$command:$success:" + data.keySet().joinToString { "$it=${data.get(it)}" }
            }
        })
        checkinCounts()
    }

    @After
    fun stop() {
        // the power flag is the service's static: leave the radio off for the next test
        if (radio.isPowerOn) radio.powerOff(false)
        // Waits for the flag to read off, so the next test does not begin with the radio still on.
        phone.until { !radio.isPowerOn }
        // the close receiver is process-wide: a service left registered would answer the next test's close
        phone.service(MotoFMPlayerService::class.java).onDestroy()
        stopKoin()
    }

    /**
     * Flags 0 means the bind does not create the service. The !! fails at once if no connection
     * arrived while the phone ran.
     */
    private fun bind(intent: Intent): IBinder {
        var binder: IBinder? = null
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                binder = service
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }, 0)
        phone.run()
        return binder!!
    }

    /**
     * Waits for the entry, then asserts with the whole list in the message, so a timeout shows
     * everything that was seen.
     */
    private fun waitFor(list: List<String>, entry: String) {
        phone.until { entry in list }
        assertTrue("$entry not in $list", entry in list)
    }

    /** Starts the service and powers on, as the main screen does. */
    private fun powerOn() {
        app.startService(Intent(app, MotoFMPlayerService::class.java))
        radio.startFMRadioService()
        // Code 5 with 87500 is the tune to the default start frequency, shown as 87.5 in the
        // notification title.
        waitFor(told, "5:true:87500")
        // Clears both lists so each test sees only what follows power on.
        tuner.clear()
        told.clear()
    }

    private fun start(action: String, extras: Intent.() -> Unit = {}) {
        // The explicit class routes the action to this service, and phone.run() lets it handle the
        // start.
        app.startService(Intent(action).setClass(app, MotoFMPlayerService::class.java).apply(extras))
        phone.run()
    }

    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

    @Test
    fun powerOnBindsAndEnablesTheTunerTunesTheDefaultStationAndPowerOffDisablesIt() {
        app.startService(Intent(app, MotoFMPlayerService::class.java))
        radio.startFMRadioService()
        waitFor(told, "5:true:87500")
        // The tuner must see commands 9 and 20 and then a tune to 87500, in exactly that order.
        assertEquals(listOf("9:", "20:", "0:87500"), tuner)
        assertTrue("0:true:0" in told)
        assertTrue(radio.isPowerOn)
        // take(4) compares only the frequency at the start of the title.
        assertEquals("87.5", notification()!!.extras.getString(Notification.EXTRA_TITLE)?.take(4))

        assertTrue(radio.powerOff(false))
        waitFor(told, "8:true:0")
        assertTrue("10:" in tuner)
        assertFalse(radio.isPowerOn)
        phone.run() // hands on what the stop started
        // Exactly one FM_SESSION intent is expected, addressed to the check-in service and
        // carrying a d extra of zero or more.
        val session = phone.unhosted.single { it.action == "FM_SESSION" }
        assertEquals(FMCheckinService::class.java.name, session.component?.className)
        assertTrue(session.getLongExtra("d", -1) >= 0)
    }

    @Test
    fun tuneAndSeekMoveTheTunerAndEachSeekIsReported() {
        powerOn()
        assertTrue(radio.tune(91700))
        waitFor(told, "5:true:91700")

        // Direction 0 seeks up, from 91700 to 95300. Direction 1 seeks down, to 91700 and then on
        // to 88100.
        assertTrue(radio.seek(91700, 0))
        waitFor(told, "1:true:95300")
        assertTrue(radio.seek(95300, 1))
        waitFor(told, "1:true:91700")
        assertTrue(radio.seek(91700, 1))
        waitFor(told, "1:true:88100")
        // The filter keeps tuner entries whose first character is 0 or 1.
        assertEquals(listOf("0:91700", "1:95300", "1:91700", "1:88100"), tuner.filter { it[0] in "01" })
    }

    @Test
    fun seekByFavouritesStepsBetweenTheFavouritesAndWrapsAround() {
        // commit() writes the setting synchronously, before the service reads it at power on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_seek_by_favorites_key), true).commit()
        val stations = FMFavoritesFragmentDependencies().radioStationInteractor
        // With favourites 91700 and 104800, next goes from 87500 to 91700, then to 104800, then
        // wraps to 91700. Previous from 91700 wraps back to 104800.
        stations.favoriteStation(RadioStation(frequency = 91700, lastTuneTimestamp = 1L), 0L)
        stations.favoriteStation(RadioStation(frequency = 104800, lastTuneTimestamp = 1L), 0L)
        powerOn()
        val (previous, next) = notification()!!.actions.map { shadowOf(it.actionIntent).savedIntent }.slice(listOf(0, 2))
        fun seek(action: Intent, to: Int) {
            told.clear()
            app.startService(action)
            waitFor(told, "5:true:$to")
        }
        seek(next, 91700)
        seek(next, 104800)
        seek(next, 91700)
        seek(previous, 104800)
        // No seek here may reach the tuner's seek command 1; each one is a plain tune.
        assertFalse(tuner.toString(), tuner.any { it.startsWith("1:") })
        // Each of the four seeks adds its own st=sf:1 entry.
        assertEquals("each seek counted as by favourites", List(4) { "st=sf:1" }.joinToString(";"), checkinCounts())
    }

    @Test
    fun theStoredRegionMovesToTheSimCountrysCustomBandAtPowerOn() {
        // With stored band 1, region 16 and this SIM operator, power on must rewrite the stored
        // region to 19 and tune 76000.
        app.getSharedPreferences("fmradio.FMPlayer", 0).edit().putInt("freq_band_selected", 1).putInt("fm", 16).commit()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperator("72406")
        app.startService(Intent(app, MotoFMPlayerService::class.java))
        radio.startFMRadioService()
        waitFor(told, "5:true:76000")
        assertEquals(19, app.getSharedPreferences("fmradio.FMPlayer", 0).getInt("fm", -1))
        assertEquals(19, CurrentRegion.currentRegion?.regionId)
    }

    @Test
    fun recordingWritesTheTunersSoundAsAacAndStoppingKeepsTheFile() {
        Recordings.mount()
        powerOn()
        radio.startRecording()
        waitFor(told, "17:true:0")
        assertTrue(radio.isFmRecordingOn)
        // The recording is expected at id 1 under Recordings.primary. Its duration is registered
        // in the shadow retriever, which has no metadata for a source until told.
        val uri = ContentUris.withAppendedId(Recordings.primary, 1)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        Thread.sleep(1000) // a second of the tuner's sound, which comes in real time
        phone.run(1000)

        radio.stopRecording()
        phone.until { told.any { it.startsWith("18:") } }
        // The last report is code 18 with the recording's URI in its bundle.
        assertEquals("18:true:recording_path=$uri", told.last())
        // The name joins the recording number and the frequency in MHz.
        assertEquals(listOf("Recording 1_87.5.aac"), Recordings.names())
        val aac = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The file must be longer than a 7-byte header and open with the same two header bytes
        // that FMPCMEncoderTest checks.
        assertTrue(aac.size > 7 && aac[0] == 0xFF.toByte() && aac[1] == 0xF1.toByte())
    }

    @Test
    fun unpluggingTheAntennaWhilePlayingOnTheSpeakerTakesTheRememberedAnswerToKeepTheSpeaker() {
        // With an affirmative answer stored, the service keeps the speaker on antenna loss without
        // asking.
        AudioRoutingPreferences.setPrefSetSpkOnAntennaDisc(app, AudioRoutingPreferences.PREF_AFFIRMATIVE)
        powerOn()
        val routing = MotoFMPlayerServiceDependencies().audioDeviceController
        routing.routeAudioToSpeaker()
        assertEquals(AudioState.HSAvailableSPKAudio, routing.getAudioState())
        val audio = app.getSystemService(AudioManager::class.java)
        // Removes the only listed output device, and true notifies the registered callbacks.
        shadowOf(audio).removeOutputDevice(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).single(), true)
        phone.run()
        // The state drops the headset but stays on the speaker, and the radio remains on.
        assertEquals(AudioState.NoAvailableSPKAudio, routing.getAudioState())
        assertTrue(radio.isPowerOn)
    }

    @Test
    fun theAudioPathComingFreeAfterBusyUnmutesTheSink() {
        powerOn()
        val sink = MotoFMPlayerServiceDependencies().audioSink
        fun path(state: String): Boolean {
            // The action is "android.intent.action.AudioPath" followed by Busy or Free.
            app.sendBroadcast(Intent("android.intent.action.AudioPath$state"))
            phone.run()
            // mIsMuted is read by reflection, so renaming that field breaks this test.
            return ReflectionHelpers.getField(sink, "mIsMuted")
        }
        assertTrue(path("Busy"))
        assertFalse(path("Free"))
    }

    @Test
    fun scanReportsEachStationFoundAndStopScanEndsIt() {
        powerOn()
        assertTrue(radio.scan())
        assertTrue(radio.isScanning)
        waitFor(told, "3:true:91700")
        // Found stations are reported in order, 88100 then 91700.
        assertEquals(listOf("3:true:88100", "3:true:91700"), told.filter { it.startsWith("3:") })

        assertTrue(radio.stopScan())
        // Stopping reports code 10 with the frequency reached when the scan ended.
        waitFor(told, "10:true:91700")
        assertFalse(radio.isScanning)
    }

    @Test
    fun mediaButtonsReachTheServiceThroughFMReceiver() {
        powerOn()
        fun press(key: Int) {
            // Calls the receiver directly with a key-down event instead of sending a broadcast.
            FMReceiver().onReceive(app, Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key)))
            phone.run()
        }
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        // Next seeks up from 87500 to 88100, and previous seeks back down to 87500.
        waitFor(tuner, "1:88100")
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        waitFor(tuner, "1:87500")
    }

    @Test
    fun aRingingCallAbortsTheScanAndAFocusLossPausesUntilFocusReturns() {
        powerOn()
        radio.scan()
        waitFor(told, "3:true:88100")
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        // The ringing state must end the scan with a failed code 15 report.
        waitFor(told, "15:false:0")
        assertTrue(tuner.any { it.startsWith("3:") })
        assertFalse(radio.isScanning)

        // The listener is taken from the service's latest audio focus request.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        phone.run()
        assertTrue(radio.isAudioLoss)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Regaining focus must clear the loss flag without powering the radio off.
        phone.run(1500)
        assertFalse(radio.isAudioLoss)
        assertTrue(radio.isPowerOn)
    }
    @Test
    fun rdsNameAndTextReachRdsProvider() {
        powerOn()
        radio.tune(88100)
        // The tuner reports the radio text as code 5; PS and RT must then both be published on
        // rdsStream.
        waitFor(tuner, "5:News and weather every hour")
        phone.run(100)
        val rds = RDSProvider.rdsStream.value!!
        assertEquals("CITY FM" to "News and weather every hour", rds.ps to rds.rt)
    }

    @Test
    fun notificationActionsSeekToTheNextAndPreviousStationAndStopTheRadio() {
        powerOn()
        // In the notification, action 0 is previous, 2 is next and 3 stops the radio.
        val actions = notification()!!.actions.map { shadowOf(it.actionIntent).savedIntent }
        fun press(i: Int) {
            app.startService(actions[i])
            phone.run()
        }
        press(2)
        waitFor(tuner, "1:88100")
        press(0)
        waitFor(tuner, "1:87500")
        press(3)
        waitFor(tuner, "10:")
        waitFor(told, "8:true:0")
        // Stopping from the notification is counted first as sv=1.
        assertEquals("sv=1", checkinCounts().split(";").first())
    }

    @Test
    fun assistantIntentsPowerOnAndReachTheTuner() {
        // The tune intent alone powers the radio on; startFMRadioService is never called.
        start(MotoFMPlayerService.ACTION_TUNE_TO) { putExtra(MotoFMPlayerService.EXTRA_STATION_FREQUENCY, 104800) }
        waitFor(tuner, "0:104800")
        assertTrue(radio.isPowerOn)

        start(MotoFMPlayerService.ACTION_SCAN)
        // The scan action reaches the tuner as command 25 with 88100.
        waitFor(tuner, "25:88100")

        start(MotoFMPlayerService.ACTION_PLAY_FAVORITE)
        // With no favourite stored by this test, playing a favourite reports a failed code 20.
        waitFor(told, "20:false:0")
    }

    @Test
    fun theSleepTimerEndQuitsTheScreenOrInTheBackgroundStopsTheRadio() {
        powerOn()
        // In the foreground, the timer's end reports code 9. After setBGMode(true), the same
        // action powers the tuner off with command 10.
        start("com.motorola.fmplayer.SLEEP_TIMER_ACTION")
        waitFor(told, "9:true:0")
        radio.setBGMode(true)
        start("com.motorola.fmplayer.SLEEP_TIMER_ACTION")
        waitFor(tuner, "10:")
        // The background stop is counted first as sv=6.
        assertEquals("sv=6", checkinCounts().split(";").first())
    }

    @Test
    fun theCloseBroadcastStopsTheRadioAndTakesItsNotificationAway() {
        powerOn()
        // The broadcast must stop the tuner and cancel the notification, so none is left.
        CloseActionReceiver.sendCloseMessage(app)
        waitFor(tuner, "10:")
        assertEquals(null, notification())
    }
}
