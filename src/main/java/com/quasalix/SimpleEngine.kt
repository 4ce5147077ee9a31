/*
 * Synthesizes two pure sine waves, the left channel at baseFreq and the right at baseFreq plus
 * beatFreq, on a worker thread. The samples go into a 16-bit stereo AudioTrack at 44.1 kHz. Both
 * frequencies are fixed when start runs, so a change needs a new start, which stops the previous
 * thread and track first.
 */
package com.quasalix

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

/** The app's own sine engine, labelled "Native" on the screen. */
class SimpleEngine : AudioEngine {

    override val name = "Simple"

    private var audioTrack: AudioTrack? = null
    private var thread: Thread? = null
    @Volatile
    private var playing = false

    companion object {
        private const val SAMPLE_RATE = 44100
        /**
         * 80% of full scale, about 26213, so the sine peaks stay well inside the short range.
         */
        private const val AMPLITUDE = Short.MAX_VALUE * 0.8
    }

    override fun start(baseFreq: Float, beatFreq: Float) {
        if (playing) stop()
        playing = true

        val bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(bufferSize)
            .build()

        audioTrack?.play()

        thread = Thread {
            // Sized as bufferSize bytes divided by 2 bytes per short. The shorts interleave left
            // and right, and each step of 2 in the loop fills one frame.
            val buffer = ShortArray(bufferSize / 2)
            val freqL = baseFreq.toDouble()
            val freqR = (baseFreq + beatFreq).toDouble()
            // The index carries on across buffers, so the phase stays continuous between writes.
            // With 200 and 210 Hz, after 44100 frames (1 s) the left channel has done 200 cycles
            // and the right 210, giving 10 beats.
            var sampleIndex = 0.0

            while (playing) {
                for (i in buffer.indices step 2) {
                    val t = sampleIndex / SAMPLE_RATE
                    buffer[i] = (AMPLITUDE * sin(2.0 * PI * freqL * t)).toInt().toShort()
                    buffer[i + 1] = (AMPLITUDE * sin(2.0 * PI * freqR * t)).toInt().toShort()
                    sampleIndex++
                }
                audioTrack?.write(buffer, 0, buffer.size)
            }
        }
        thread?.start()
    }

    override fun stop() {
        // The flag is cleared first so the loop exits. Then the thread gets up to 500 ms before
        // the track is stopped and released.
        playing = false
        thread?.join(500)
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
    }
}
