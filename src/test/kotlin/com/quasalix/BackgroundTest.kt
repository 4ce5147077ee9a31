/*
 * Drives the Background dropdown of MainActivity and checks what it plays: generated noise through
 * the AudioCapture shadow of AudioTrack, and looping samples through Robolectric's MediaPlayer
 * shadow. Setup clears the capture and records each MediaPlayer as it is created, so a test finds
 * the first player at index 0 and the next at 1. The Background Volume slider is the third slider
 * and exists only while a background is picked, so setVolume is only called after a pick.
 */
package com.quasalix

import android.media.MediaPlayer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import java.io.IOException
import kotlin.math.abs
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [AudioCapture::class])
class BackgroundTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun host() {
        // Captures live in a companion map shared across tests, so each test starts empty and
        // await sees only this test's writers.
        AudioCapture.written.clear()
        hostMedia()
        // Players are recorded in creation order, including a player whose data source later fails
        // to open.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Names an asset's data source by its place in the resource APK, so tests can tell them apart.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
    }

    /**
     * The progress value is the gain itself, so the default 50% shown on screen is 0.5f.
     */
    private fun setVolume(gain: Float) =
        rule.sliders()[2].performSemanticsAction(SemanticsActions.SetProgress) { it(gain) }

    /**
     * Rebuilds the same asset@offset name the transform gives, so it equals a player's dataSource
     * only when that player opened this asset.
     */
    private fun sample(name: String) =
        DataSource.toDataSource("asset@" + rule.activity.assets.openFd("samples/$name").startOffset)

    private fun rms(samples: ShortArray) = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)

    /**
     * Steps over even indices only, so it compares consecutive left-channel frames, such as
     * indices 2 and 0, and never a left sample with a right one.
     */
    private fun largestStep(samples: ShortArray) =
        (2 until samples.size step 2).maxOf { abs(samples[it] - samples[it - 2]) }

    @Test
    fun noiseStartsAtTheSlidersGainAndFollowsIt() {
        rule.pick("(none)", "Pink noise")
        // The first capture is taken at the default 50% gain, so its RMS is expected at half the
        // full-gain value, within 10%.
        val (pink, atHalf) = AudioCapture.await()
        // Pink noise at full gain has an RMS of about 6690: eight uniform values summed, over 8.
        assertEquals(3344.0, rms(atHalf), 330.0)
        rule.onNodeWithText("Background Volume: 50%").assertExists()
        setVolume(1f)
        // The pause lets the writer take up the new gain before the clear, so the next capture
        // holds only full-gain samples, refilled by the same thread.
        Thread.sleep(50)
        AudioCapture.written.clear()
        val atFull = AudioCapture.await().second
        assertEquals(2.0, rms(atFull) / rms(atHalf), 0.2)
        // Pink noise jumps by more than 5000 between some frames, the contrast to the bounded
        // steps of brown noise below.
        assertTrue(largestStep(atFull) > 5000)

        rule.pick("Pink noise", "Brown noise")
        assertFalse(pink.isAlive)
        // Pink's entry is still in the map, so it is excluded for await to find the single new
        // writer.
        val (brown, walk) = AudioCapture.await(pink)
        // A random walk moves at most 0.02 x 3 of full scale a sample.
        assertTrue(largestStep(walk) <= 0.06 * 32767 + 1)
        rule.pick("Brown noise", "None")
        assertFalse(brown.isAlive)
        // With no background, the volume slider and its label are gone.
        rule.onNodeWithText("Background Volume", substring = true).assertDoesNotExist()
    }

    @Test
    fun samplesLoopFromAssetsAtTheSlidersVolume() {
        rule.pick("(none)", "River")
        // single() also checks that picking a sample creates exactly one player.
        val river = shadowOf(players.single())
        assertEquals(sample("river.ogg"), river.dataSource)
        assertTrue(players[0].isLooping)
        assertEquals(ShadowMediaPlayer.State.STARTED, river.state)
        assertEquals(0.5f, river.leftVolume, 0.001f)
        setVolume(0.8f)
        assertEquals(0.8f, river.rightVolume, 0.001f)

        rule.pick("River", "Train")
        // The old player is released to END when another sample is picked, and the new one starts
        // at the current 0.8 volume.
        assertEquals(ShadowMediaPlayer.State.END, river.state)
        val train = shadowOf(players[1])
        assertEquals(sample("train.ogg"), train.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, train.state)
        assertEquals(0.8f, train.leftVolume, 0.001f)
    }

    @Test
    fun aSampleThatCantBeOpenedLogsAndLeavesNoPlayer() {
        // The shadow throws this exception when a player is given the river data source.
        ShadowMediaPlayer.addException(sample("river.ogg"), IOException("can't open"))
        rule.pick("(none)", "River")
        assertEquals(listOf("Failed to start river.ogg: can't open"),
            ShadowLog.getLogsForTag("SampleSource").map { it.msg })
        // A player is still created; later volume changes and picking None leave it untouched and
        // in IDLE.
        val failed = shadowOf(players.single())
        val volume = failed.leftVolume
        setVolume(0.8f)
        rule.pick("River", "None")
        assertEquals(volume, failed.leftVolume)
        assertEquals(ShadowMediaPlayer.State.IDLE, failed.state)
    }
}
