/*
 * Generates pink or brown noise on a worker thread and streams it as 16-bit stereo PCM at 44.1 kHz
 * through an AudioTrack, with the same sample in both channels. start builds and plays the track,
 * then runs a loop that fills and writes buffers while the volatile playing flag stays true. stop
 * clears the flag, waits up to 500 ms for the thread, then stops and releases the track. volume is
 * read once per sample, so setVolume takes effect in the middle of a stream.
 */
package com.quasalix

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.random.Random

class NoiseSource(val type: Type) : BackgroundSource {

    enum class Type { PINK, BROWN }

    override val name: String = when (type) {
        Type.PINK -> "Pink noise"
        Type.BROWN -> "Brown noise"
    }

    private var audioTrack: AudioTrack? = null
    private var thread: Thread? = null
    @Volatile
    private var playing = false

    companion object {
        private const val SAMPLE_RATE = 44100
    }

    @Volatile
    private var volume = 1.0f

    override fun start(volume: Float) {
        // A second start tears down the running thread and track before building new ones.
        if (playing) stop()
        this.volume = volume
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
            // Each stereo 16-bit frame is 4 bytes. For example, 3528 bytes gives 882 frames, held
            // in 1764 shorts.
            val framesPerBuffer = bufferSize / 4
            val buffer = ShortArray(framesPerBuffer * 2)

            var brown = 0.0
            val pinkStages = IntArray(7)
            var pinkSum = 0
            var pinkCounter = 0

            while (playing) {
                for (i in 0 until framesPerBuffer) {
                    val sample: Double

                    when (type) {
                        Type.PINK -> {
                            // Refresh the generator picked by the counter's trailing zero bits
                            pinkCounter++
                            var ni = 0
                            var k = pinkCounter
                            // Counts trailing zero bits, capped at 7. Counter 12 (binary 1100)
                            // gives ni=2, every odd counter gives 0, and 128 reaches 7, which
                            // updates no stage. Stage n is therefore refreshed every 2^(n+1)
                            // samples.
                            while ((k and 1) == 0 && ni < 7) {
                                ni++
                                k = k shr 1
                            }
                            if (ni < 7) {
                                val prev = pinkStages[ni]
                                pinkStages[ni] = Random.nextInt(-32768, 32767)
                                // Keeps the sum of all seven stages by swapping out only the
                                // changed stage's contribution.
                                pinkSum += pinkStages[ni] - prev
                            }
                            // Eight values, each in about ±32768, are summed, so dividing by 8 and
                            // then by 32768 brings the result to roughly -1..1.
                            sample = (Random.nextInt(-32768, 32767) + pinkSum) / 8.0 / 32768.0
                        }
                        Type.BROWN -> {
                            // A random walk that moves at most 0.02 per sample and is clamped to
                            // ±1. Scaling by 3 lets the sample exceed ±1. For example, brown 0.5
                            // at volume 1 gives 49150 before the clamp below.
                            brown += Random.nextDouble(-1.0, 1.0) * 0.02
                            if (brown > 1.0) brown = 1.0
                            if (brown < -1.0) brown = -1.0
                            sample = brown * 3.0
                        }
                    }

                    // The clamp must come before toShort. Without it, 49150 would wrap to a
                    // negative short instead of holding at 32767.
                    val s = (sample * this.volume * 32767).coerceIn(-32768.0, 32767.0).toInt().toShort()
                    buffer[i * 2] = s
                    buffer[i * 2 + 1] = s
                }
                // Writes in blocking mode, so the loop is paced by playback rather than spinning.
                audioTrack?.write(buffer, 0, buffer.size)
            }
        }
        thread?.start()
    }

    override fun setVolume(volume: Float) {
        this.volume = volume
    }

    /**
     * The flag is cleared first so the loop exits. Then the thread gets up to 500 ms to finish
     * before its track is released.
     */
    override fun stop() {
        playing = false
        thread?.join(500)
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
    }
}
