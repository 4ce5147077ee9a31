package com.quasalix

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/**
 * Loops an asset from the samples folder through one MediaPlayer per instance. start always
 * discards any existing player first. A failure inside start is logged, and player stays null.
 */
class SampleSource(
    private val context: Context,
    override val name: String,
    private val assetName: String
) : BackgroundSource {

    private var player: MediaPlayer? = null

    override fun start(volume: Float) {
        stop()
        try {
            val afd = context.assets.openFd("samples/$assetName")
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.isLooping = true
            mp.setVolume(volume, volume)
            mp.prepare()
            mp.start()
            // Stored only after prepare and start succeed, so a failed start leaves player null.
            player = mp
        } catch (e: Exception) {
            Log.e("SampleSource", "Failed to start $assetName: ${e.message}")
        }
    }

    /**
     * Does nothing when there is no player, such as before start or after a failed start.
     */
    override fun setVolume(volume: Float) {
        player?.setVolume(volume, volume)
    }

    /**
     * stop is only attempted while playing, and any exception from it is swallowed. The player is
     * released either way.
     */
    override fun stop() {
        player?.let {
            try {
                if (it.isPlaying) it.stop()
            } catch (_: Exception) {}
            it.release()
        }
        player = null
    }
}
