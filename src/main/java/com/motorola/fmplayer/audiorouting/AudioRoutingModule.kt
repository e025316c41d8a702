/*
 * Registers the audio routing objects with Koin as singletons. One AvailableAudioDevicesProvider
 * is shared by the AudioSink and the AudioDeviceController. The same AudioSink is also exposed as
 * the AudioRouter that feeds the AudioStateMachine. Each definition resolves its dependencies by
 * type with get() when it is first requested.
 */
package com.motorola.fmplayer.audiorouting

import com.motorola.fmplayer.service.audiosink.AudioSink
import org.koin.android.ext.koin.androidApplication
import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.module.module

val audioRoutingModule: (KoinContext) -> ModuleDefinition =
        module {

            // The application context is resolved on first use, so definitions can capture it
            // before the module is loaded.
            val appContext by lazy { androidApplication() }

            single { AvailableAudioDevicesProvider() }

            single {
                val devicesProvider = get() as AvailableAudioDevicesProvider
                AudioSink(appContext, devicesProvider)
            }

            // The audio sink also serves as the audio router
            single { get<AudioSink>() as AudioRouter }

            single {
                val emitter = AndroidAudioStateEmitter(appContext)
                val router = get() as AudioRouter
                AudioStateMachine(emitter, router)
            }

            single {
                val devicesProvider = get() as AvailableAudioDevicesProvider
                val stateMachine = get() as AudioStateMachine
                AudioDeviceController(appContext, devicesProvider, stateMachine)
            }
        }
