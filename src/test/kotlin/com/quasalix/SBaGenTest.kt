/*
 * Checks the SBaGen engine, which is picked before each test. Play writes a sequence file into the
 * cache directory, and a thread writes the library's output to AudioTrack as bytes, which
 * AudioCapture turns into 16-bit samples. Slider values become default.sbg, while a picked preset
 * is copied from assets and disables the Base and Beat sliders. A missing or unparsable file is
 * logged under the SBaGen tag and produces no audio.
 */
package com.quasalix

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlin.math.abs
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [AudioCapture::class])
class SBaGenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val cacheDir get() = rule.activity.cacheDir

    @Before
    fun pickSBaGen() {
        AudioCapture.written.clear()
        rule.click("SBaGen")
    }

    @Test
    fun playsTheSlidersDefaultThroughTheLibrary() {
        rule.click("Play")
        // The file holds one tone set built from the sliders, base 200 and beat 10 with /30, and
        // starts it at 0:00.
        assertEquals("ts: 200.0+10.0/30\n\n0:00 ts\n", File(cacheDir, "default.sbg").readText())
        val (reader, samples) = AudioCapture.await()
        assertEquals(200.0, AudioCapture.frequency(samples, 0), 0.1)
        assertEquals(210.0, AudioCapture.frequency(samples, 1), 0.1)
        // The peak is checked against 30% of full scale, matching the /30 in the file, within 30
        // steps.
        assertEquals(0.3 * 32767, samples.maxOf { abs(it.toInt()) }.toDouble(), 30.0)
        rule.onNodeWithText("Left: 200 Hz | Right: 210 Hz").assertExists()
        rule.click("Stop")
        assertFalse(reader.isAlive)
        rule.onNodeWithText("Play").assertExists()
    }

    @Test
    fun picksAndPlaysAShippedPreset() {
        rule.click("Play")
        val reader = AudioCapture.await().first
        // Index 0 is the preset field, the first (none) on screen, above the Background field.
        rule.onAllNodesWithText("(none)")[0].performClick()
        val tops = listOf("alpha-relax", "theta-descent").map {
            rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        // Menu items must be laid out in name order.
        assertTrue("sorted", tops[0] < tops[1])
        rule.click("theta-descent")
        // Picking a preset stops playback; the capture is cleared only after that, so the next
        // await sees only the new writer.
        assertFalse(reader.isAlive)
        AudioCapture.written.clear()
        rule.onNodeWithText("Play").assertExists()
        rule.onNodeWithText("theta-descent").assertExists()
        val asset = rule.activity.assets.open("presets/theta-descent.sbg").reader().readText()
        // The preset reaches the cache unchanged, and Play reads it from there.
        assertEquals(asset, File(cacheDir, "theta-descent.sbg").readText())
        val sliders = rule.sliders()
        sliders[0].assertIsNotEnabled()
        sliders[1].assertIsNotEnabled()

        rule.click("Play")
        val samples = AudioCapture.await().second
        assertEquals(220.0, AudioCapture.frequency(samples, 0), 0.1)
        assertEquals(228.0, AudioCapture.frequency(samples, 1), 0.1)
        // The frequencies now come from the preset, and the Left/Right label shows only for slider
        // values.
        rule.onNodeWithText("Left:", substring = true).assertDoesNotExist()
    }

    @Test
    fun aMissingOrUnreadablePresetLogsAndPlaysNothing() {
        rule.pick("(none)", "alpha-relax")
        // Deleting the cache copy after the pick makes Play hit the missing-file path; the
        // unparsable file written next makes the library start fail.
        File(cacheDir, "alpha-relax.sbg").delete()
        rule.click("Play")
        rule.pick("alpha-relax", "theta-descent")
        File(cacheDir, "theta-descent.sbg").writeText("not a sequence\n")
        rule.click("Play")
        // Gives any writer time to appear, since none may write at all.
        Thread.sleep(200)
        assertTrue(AudioCapture.written.isEmpty())
        val logs = ShadowLog.getLogsForTag("SBaGen").map { it.msg }
        // Exactly two messages, in order, one for each failed Play.
        assertEquals(listOf("Preset file missing: ${File(cacheDir, "alpha-relax.sbg")}", "nativeStart failed rc=2"), logs)
    }
}
