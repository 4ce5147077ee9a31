package com.quasalix

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's start: Robolectric, its host, creates MainActivity and this prints what its screen
 * shows. Run by `mvn -q test -Dtest=Start`; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        hostMedia()
    }

    @Test
    fun start() {
        println(rule.screenText())
    }
}

/** Robolectric's MediaPlayer shadow stands in for the device's decoder: every sample is a minute long. */
fun hostMedia() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }

fun AndroidComposeTestRule<*, *>.click(text: String) = onNodeWithText(text).performClick()

/** Opens the dropdown menu through the first field that shows [shown], and picks [item]. */
fun AndroidComposeTestRule<*, *>.pick(shown: String, item: String) {
    onAllNodesWithText(shown)[0].performClick()
    click(item)
}

/** The Base, Beat and, while a background plays, Background Volume sliders, in that order. */
fun AndroidComposeTestRule<*, *>.sliders() =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))

/** Each node that shows text, a line each, marked when selected or disabled. */
fun AndroidComposeTestRule<*, *>.screenText(): String =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        .or(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
        .or(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)))
        .fetchSemanticsNodes().sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        .joinToString("\n") { node ->
            val c = node.config
            listOfNotNull(
                c.getOrNull(SemanticsProperties.Text)?.joinToString { it.text },
                c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "slider ${it.current}" },
                "(selected)".takeIf { c.getOrNull(SemanticsProperties.Selected) == true },
                "(disabled)".takeIf { SemanticsProperties.Disabled in c },
            ).joinToString(" ")
        }
