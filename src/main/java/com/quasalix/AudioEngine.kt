package com.quasalix

/**
 * Each implementation restarts if already playing, and stop does no harm when idle.
 */
interface AudioEngine {
    val name: String
    fun start(baseFreq: Float, beatFreq: Float)
    fun stop()
}
