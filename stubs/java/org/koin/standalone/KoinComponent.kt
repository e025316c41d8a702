// Stand-in for Koin 1.0's KoinComponent (org.koin 1.0 is not served); resolves from the koin-core 2.2.3 global container.
package org.koin.standalone

import org.koin.core.context.GlobalContext

interface KoinComponent

/**
 * Resolved on first read, so Koin must be started before then.
 */
inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }
