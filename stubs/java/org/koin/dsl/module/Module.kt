// Stand-in for Koin 1.0's module DSL (org.koin 1.0 is not served).
package org.koin.dsl.module

import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition

fun module(definition: ModuleDefinition.() -> Unit): (KoinContext) -> ModuleDefinition =
    { context -> ModuleDefinition(context).apply(definition) }
