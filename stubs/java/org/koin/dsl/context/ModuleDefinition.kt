// Stand-in for Koin 1.0's ModuleDefinition (org.koin 1.0 is not served); declares into a koin-core 2.2.3 module.
package org.koin.dsl.context

import org.koin.core.KoinContext
import org.koin.core.module.Module

/**
 * Receiver of a `module { }` body: single definitions are shared, factory definitions are built anew
 * on each injection, and both run only when first resolved.
 */
class ModuleDefinition(val koinContext: KoinContext) {
    val module = Module(false, false)

    inline fun <reified T : Any> single(noinline definition: () -> T) {
        module.single { definition() }
    }

    inline fun <reified T : Any> factory(noinline definition: () -> T) {
        module.factory { definition() }
    }

    inline fun <reified T : Any> get(): T = koinContext.get()
}
