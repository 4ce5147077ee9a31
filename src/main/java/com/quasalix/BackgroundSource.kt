/*
 * A named background sound that is started at a volume, can change volume while playing, and can
 * be stopped.
 */
package com.quasalix

interface BackgroundSource {
    val name: String
    fun start(volume: Float)
    fun setVolume(volume: Float)
    fun stop()
}
