/*
 * Builds the dependency holders of the all-stations and favourites fragments and checks that both
 * are given the very same interactor objects, with the default preset current. stopKoin after each
 * test lets the next test start the modules again.
 */
package com.motorola.fmplayer

import com.motorola.fmplayer.fragment.FMAllStationsFragmentDependencies
import com.motorola.fmplayer.fragment.FMFavoritesFragmentDependencies
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The app's modules as FMPlayerApp.onCreate starts them. */
@RunWith(RobolectricTestRunner::class)
class KoinModulesTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun singlesAreSharedBetweenComponents() {

        val stations = FMAllStationsFragmentDependencies()
        val favorites = FMFavoritesFragmentDependencies()
        assertSame(stations.presetInteractor, favorites.presetInteractor)
        assertSame(stations.radioStationInteractor, favorites.radioStationInteractor)
        assertEquals(FMDatabase.DEFAULT_PRESET_ID, favorites.presetInteractor.getCurrentPreset().id)
    }
}
