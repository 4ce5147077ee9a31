/*
 * Plays sbagen sequence files through the native library. The file is either a chosen preset asset
 * copied into the cache or a one-line file generated from the slider values. start passes the file
 * path to nativeStart, then a worker thread pulls PCM bytes from nativeRead into a 44.1 kHz stereo
 * AudioTrack until stopped or until a read returns 0 or less. presetPath persists across starts,
 * so selectPreset must be called before start for a preset to apply.
 */
package com.quasalix

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class SBaGenEngine(private val context: Context) : AudioEngine {

    override val name = "SBaGen"

    var presetPath: String? = null

    fun listPresets(): List<String> {
        // Lists the presets asset folder sorted, with any .sbg suffix stripped. A null listing
        // gives an empty list.
        val files = context.assets.list("presets") ?: return emptyList()
        return files.sorted().map { it.removeSuffix(".sbg") }
    }

    /**
     * Null clears the preset, so start falls back to the generated file. Otherwise the asset is
     * copied into the cache, overwriting any earlier copy of the same name.
     */
    fun selectPreset(name: String?) {
        if (name == null) {
            presetPath = null
            return
        }
        val dest = File(context.cacheDir, "$name.sbg")
        context.assets.open("presets/$name.sbg").use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
        presetPath = dest.absolutePath
    }

    private var audioTrack: AudioTrack? = null
    private var thread: Thread? = null
    @Volatile
    private var playing = false

    override fun start(baseFreq: Float, beatFreq: Float) {
        if (playing) stop()

        // A selected preset takes priority, and baseFreq and beatFreq are used only when
        // presetPath is null.
        val path = presetPath ?: writeDefaultPreset(baseFreq, beatFreq).absolutePath
        val file = File(path)
        if (!file.exists()) {
            Log.e("SBaGen", "Preset file missing: ${file.absolutePath}")
            return
        }

        // On a nonzero return code, start logs and returns without setting playing or creating a
        // track or thread.
        val ret = SBaGenNative.nativeStart(file.absolutePath)
        if (ret != 0) {
            Log.e("SBaGen", "nativeStart failed rc=$ret")
            return
        }

        playing = true

        val bufferSize = AudioTrack.getMinBufferSize(
            44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(44100)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(bufferSize)
            .build()

        audioTrack?.play()

        thread = Thread {
            // nativeRead fills up to bufferSize bytes and returns the count written. Only those n
            // bytes go to the track, and n <= 0 ends the loop while playing stays true.
            val buf = ByteArray(bufferSize)
            while (playing) {
                val n = SBaGenNative.nativeRead(buf, bufferSize)
                if (n <= 0) break
                audioTrack?.write(buf, 0, n)
            }
        }
        thread?.start()
    }

    private fun writeDefaultPreset(baseFreq: Float, beatFreq: Float): File {
        val f = File(context.cacheDir, "default.sbg")
        // Locale.US keeps a dot as the decimal separator. For example, base 200 and beat 10 write
        // "ts: 200.0+10.0/30", followed by "0:00 ts".
        val tone = String.format(Locale.US, "%.1f", baseFreq)
        val beat = String.format(Locale.US, "%.1f", beatFreq)
        f.writeText("ts: $tone+$beat/30\n\n0:00 ts\n")
        return f
    }

    override fun stop() {
        // Order: clear the flag, call nativeStop, wait up to 500 ms for the reader thread, then
        // stop and release the track.
        playing = false
        SBaGenNative.nativeStop()
        thread?.join(500)
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
    }
}
