package com.quasalix

import android.media.AudioTrack
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Test shadow of AudioTrack that keeps the first samples each writer thread sends, as 16-bit
 * interleaved stereo: short[] writes (SimpleEngine, NoiseSource) and byte[] ones (SBaGenEngine).
 */
@Implements(AudioTrack::class)
class AudioCapture : ShadowAudioTrack() {

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        keep(ShortArray(size) { data[offset + it] })
        return size
    }

    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        keep(ShortArray(size / 2) {
            ((data[offset + 2 * it].toInt() and 0xff) or (data[offset + 2 * it + 1].toInt() shl 8)).toShort()
        })
        return size
    }

    private fun keep(samples: ShortArray) {
        val kept = written.getOrPut(Thread.currentThread()) { ArrayList() }
        // Once enough is kept, the writer is slowed instead of filling memory.
        if (kept.size < LIMIT) synchronized(kept) { samples.forEach { kept.add(it) } } else Thread.sleep(2)
    }

    companion object {
        const val LIMIT = 32768
        val written = ConcurrentHashMap<Thread, ArrayList<Short>>()

        /** Waits for the single writer since the last clear, but for [others], and its samples. */
        fun await(vararg others: Thread): Pair<Thread, ShortArray> {
            repeat(500) {
                val entry = written.entries.singleOrNull { it.key !in others }
                if (entry != null && entry.value.size >= LIMIT) {
                    return entry.key to synchronized(entry.value) { entry.value.toShortArray() }
                }
                Thread.sleep(10)
            }
            error("no single writer filled the capture: ${written.map { it.value.size }}")
        }

        /** The frequency of one channel (0 left, 1 right), from its rising zero crossings. */
        fun frequency(samples: ShortArray, channel: Int): Double {
            val x = samples.filterIndexed { i, _ -> i % 2 == channel }.map { it.toDouble() }
            val crossings = (1 until x.size).filter { x[it - 1] < 0 && x[it] >= 0 }
                .map { it - 1 + -x[it - 1] / (x[it] - x[it - 1]) }
            return (crossings.size - 1) * 44100.0 / (crossings.last() - crossings.first())
        }
    }
}
