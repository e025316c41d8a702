/*
 * Starts the app from the launcher intent on the Phone set-up. It accepts the consent dialog that
 * ChangeThemeActivity shows and takes the FMMainActivity started next. It prints the texts of both
 * screens and draws the main screen's decor view into target/start-screen.png. There are no
 * assertions: the run fails only when a step throws, for example when no dialog or no main screen
 * appears.
 */
package com.motorola.fmplayer

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (README): the launcher intent on a phone with the tuner, a headset and the permissions;
 * the consent dialog accepted; prints what the main screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun start() {
        val phone = Phone()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(ChangeThemeActivity::class.java, launcher).setup()
        val consent = ShadowDialog.getLatestDialog()
        println("Consent dialog: " + Phone.texts(consent.window!!.decorView))
        // button1 is the dialog's positive button, and the phone.run after it lets the start of
        // the main screen happen.
        consent.findViewById<Button>(android.R.id.button1).performClick()
        phone.run()
        val main = phone.next<FMMainActivity>()
        phone.run(3000)
        val screen = main.window.decorView
        println("${main.javaClass.simpleName} shows: " + Phone.texts(screen))
        // The bitmap takes the decor view's size; a view that was never laid out has width 0, and
        // createBitmap then throws.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }
}
