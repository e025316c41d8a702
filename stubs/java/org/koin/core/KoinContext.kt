// Stand-in for Koin 1.0's KoinContext (org.koin 1.0 is not served); resolves through io.insert-koin:koin-core 2.2.3.
package org.koin.core

/**
 * The container a module's definitions resolve their dependencies from.
 */
class KoinContext(val koin: Koin) {
    inline fun <reified T : Any> get(): T = koin.get()
}
