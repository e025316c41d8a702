/*
 * Checks that starting the radio needs permissions until both RECORD_AUDIO and READ_PHONE_STATE
 * are granted, granting them one at a time through the application's shadow.
 */
package com.motorola.fmplayer.permission

import android.Manifest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {

    @Test
    fun radioStartNeedsBothAudioAndPhoneState() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(PermissionHelper.needStartPermission(app))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Audio alone is not enough, because the phone-state permission is still missing.
        assertTrue(PermissionHelper.needStartPermission(app))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertFalse(PermissionHelper.needStartPermission(app))
    }
}
