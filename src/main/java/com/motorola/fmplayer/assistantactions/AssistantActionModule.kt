/*
 * Registers Koin bindings for assistant actions. The parser and handler are created anew for each
 * injection, while the actions registry and the discovery interactor are shared single instances.
 */
package com.motorola.fmplayer.assistantactions

import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor
import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractorImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module.module

val assistantActionModule = module {

    // The application is resolved lazily, on first use by a binding's factory.
    val appContext by lazy { androidApplication() }

    factory<AssistantActionParser> { AssistantActionParserImpl(appContext) }

    factory<AssistantActionHandler> { AssistantActionHandlerImpl(appContext) }

    single { GoogleAssistantActions(GoogleAssistantSupportedDevices()) }

    single<GAAFeatureDiscoveryInteractor> { GAAFeatureDiscoveryInteractorImpl(appContext, get()) }
}
