/*
 * Checks MainActivity's default screen and the Native engine's audio through the AudioCapture
 * shadow. Play starts a writer thread whose captured stereo samples carry the base frequency on
 * the left and base plus beat on the right; Stop, switching engine or closing the activity ends
 * that thread. Each test clears the capture first, so await finds only the writers started within
 * that test.
 */
package com.quasalix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [AudioCapture::class])
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun clear() = AudioCapture.written.clear()

    @Test
    fun startShowsTheScreen() {
        // Lines are sorted top first, then left; brackets mark the editable dropdown field, and no
        // Background Volume slider shows while the background is (none).
        assertEquals("""
            Binaural Beat Generator
            Engine:
            Native (selected)
            SBaGen
            Base Frequency: 200 Hz
            slider 200.0
            Beat Frequency: 10.0 Hz
            slider 10.0
            Play
            Background:
            [(none)]
        """.trimIndent(), rule.screenText())
    }

    @Test
    fun nativeEnginePlaysBaseLeftAndBasePlusBeatRight() {
        rule.click("Play")
        val (writer, samples) = AudioCapture.await()
        // frequency interpolates rising zero crossings on one channel, so a 0.1 Hz tolerance needs
        // a steady tone: 200 on the left, 200 + 10 on the right.
        assertEquals(200.0, AudioCapture.frequency(samples, 0), 0.1)
        assertEquals(210.0, AudioCapture.frequency(samples, 1), 0.1)
        rule.onNodeWithText("Left: 200 Hz | Right: 210 Hz").assertExists()
        rule.click("Stop")
        assertFalse(writer.isAlive)
        rule.onNodeWithText("Play").assertExists()

        // A moved slider takes effect on the next Play.
        AudioCapture.written.clear()
        // Only the base moves; the beat stays at 10, so the right channel follows at 310.
        rule.sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        rule.click("Play")
        val moved = AudioCapture.await().second
        assertEquals(300.0, AudioCapture.frequency(moved, 0), 0.1)
        assertEquals(310.0, AudioCapture.frequency(moved, 1), 0.1)
    }

    @Test
    fun pickingTheOtherEngineStopsThePlayingOne() {
        rule.click("Play")
        val writer = AudioCapture.await().first
        rule.click("SBaGen")
        assertFalse(writer.isAlive)
        rule.onNodeWithText("SBaGen").assertIsSelected()
        rule.onNodeWithText("Play").assertExists()
    }

    @Test
    fun closingStopsEveryEngineAndBackground() {
        rule.click("Play")
        val engine = AudioCapture.await().first
        rule.pick("(none)", "Pink noise")
        // The engine's entry is still full in the map, so it is excluded; otherwise await would
        // see two writers and never return one.
        val noise = AudioCapture.await(engine).first
        // Closing the activity must end both threads without Stop being pressed.
        rule.activityRule.scenario.close()
        assertFalse(engine.isAlive)
        assertFalse(noise.isAlive)
    }
}
