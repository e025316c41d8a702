// Stand-in for Koin 1.0's Android start and injection (org.koin 1.0 is not served); runs io.insert-koin:koin-core 2.2.3.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.android.logger.AndroidLogger
import org.koin.core.KoinContext
import org.koin.core.context.GlobalContext
import org.koin.core.logger.Level
import org.koin.dsl.context.ModuleDefinition
import org.koin.log.Logger

/**
 * Starts the global container with the given modules, the Application registered for
 * androidApplication().
 */
fun startKoin(
    androidContext: Context,
    modules: List<(KoinContext) -> ModuleDefinition>,
    logger: Logger = AndroidLogger()
) {
    val application = androidContext as? Application ?: androidContext.applicationContext as Application
    // One start per process on a phone; under Robolectric each test's new Application starts it again.
    org.koin.core.context.stopKoin()
    org.koin.core.context.startKoin(GlobalContext) {
        // At DEBUG and INFO koin-core 2.2.3 times its work with a kotlin.time API that newer Kotlin
        // changed incompatibly, so only errors are passed on.
        logger(object : org.koin.core.logger.Logger(Level.ERROR) {
            override fun log(level: Level, msg: String) = when (level) {
                Level.DEBUG -> logger.debug(msg)
                Level.INFO -> logger.info(msg)
                Level.ERROR -> logger.err(msg)
                Level.NONE -> Unit
            }
        })
        val context = KoinContext(koin)
        modules(org.koin.dsl.module { single { application } })
        modules(modules.map { it(context).module })
    }
}

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }
