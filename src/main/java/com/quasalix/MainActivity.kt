package com.quasalix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

    /**
     * Lazy so the engines receive the activity as Context only once it exists, for assets and
     * cacheDir.
     */
    private val engines: List<AudioEngine> by lazy {
        listOf(
            SimpleEngine(),
            SBaGenEngine(this)
        )
    }

    private val backgrounds: List<BackgroundSource> by lazy {
        listOf(
            NoiseSource(NoiseSource.Type.PINK),
            NoiseSource(NoiseSource.Type.BROWN),
            SampleSource(this, "River", "river.ogg"),
            SampleSource(this, "Train", "train.ogg")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                BinauralScreen(
                    engines = engines,
                    backgrounds = backgrounds
                )
            }
        }
    }

    override fun onDestroy() {
        // Every engine and background is stopped, not only the selected one, so no playback thread
        // or player outlives the activity.
        engines.forEach { it.stop() }
        backgrounds.forEach { it.stop() }
        super.onDestroy()
    }
}
