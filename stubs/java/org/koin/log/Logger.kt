// Stand-in for Koin 1.0's logger types (org.koin 1.0 is not served).
package org.koin.log

interface Logger {
    fun debug(msg: String)
    fun info(msg: String)
    fun err(msg: String)
}

class EmptyLogger : Logger {
    override fun debug(msg: String) = Unit
    override fun info(msg: String) = Unit
    override fun err(msg: String) = Unit
}
