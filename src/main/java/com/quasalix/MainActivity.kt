/*
 * Shows a Compose screen for picking a tone engine, setting base and beat frequencies, starting or
 * stopping playback, and layering a background sound with its own volume. The activity builds the
 * engine and background lists once and hands them to BinauralScreen, which keeps only positions
 * into those lists as state. Switching engine or preset stops the running engine first, and
 * choosing a background stops the previous one before starting the new one. The tone engine and
 * the background play separately, and onDestroy stops both lists.
 */
package com.quasalix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {

    /**
     * Built lazily on first access, which happens inside setContent. The order matters:
     * BinauralScreen stores positions into this list, and position 0 (SimpleEngine) is the engine
     * selected at start.
     */
    private val engines: List<AudioEngine> by lazy {
        listOf(
            SimpleEngine(),
            SBaGenEngine(this)
        )
    }

    /**
     * The screen's bgIndex refers to positions in this list, so reordering it changes which entry
     * each menu item starts.
     */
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

    /**
     * Calls stop on every engine and background, playing or not. This depends on stop being
     * harmless when the source is idle.
     */
    override fun onDestroy() {
        engines.forEach { it.stop() }
        backgrounds.forEach { it.stop() }
        super.onDestroy()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BinauralScreen(
    engines: List<AudioEngine>,
    backgrounds: List<BackgroundSource>
) {
    // Starts at 200 Hz, inside the slider's 100–500 range.
    var base by remember { mutableFloatStateOf(200f) }
    var beat by remember { mutableFloatStateOf(10f) }
    // Flipped by the Play button and cleared when the engine or preset changes. It is never read
    // back from the engine itself.
    var isPlaying by remember { mutableStateOf(false) }

    // Index into engines. 0 selects the first entry.
    var engineIndex by remember { mutableIntStateOf(0) }

    val engine = engines[engineIndex]
    // Non-null only when the selected engine is the SBaGen one. It gates the preset picker and the
    // slider lock.
    val sbagen = engine as? SBaGenEngine
    // Keyed on the engine instance, so the asset listing is read again only when the selection
    // changes between null and the SBaGen instance.
    val presets = remember(sbagen) {
        sbagen?.listPresets() ?: emptyList()
    }
    var presetMenuExpanded by remember { mutableStateOf(false) }
    // Null means no preset is chosen, so the sliders drive playback. The value stays set when
    // switching engines.
    var currentPreset by remember { mutableStateOf<String?>(null) }

    var bgMenuExpanded by remember { mutableStateOf(false) }
    // -1 stands for no background, which makes currentBg null. Any other value indexes
    // backgrounds.
    var bgIndex by remember { mutableIntStateOf(-1) }
    var bgVolume by remember { mutableFloatStateOf(0.5f) }
    val currentBg = if (bgIndex < 0) null else backgrounds[bgIndex]

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Binaural Beat Generator",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(24.dp))

        // ── Engine selector ──
        Text("Engine:")
        // Labels are chosen by engine type, not by each engine's name property.
        SingleChoiceSegmentedButtonRow {
            engines.forEachIndexed { index, eng ->
                SegmentedButton(
                    selected = index == engineIndex,
                    onClick = {
                        if (isPlaying) {
                            // Here engine is still the previously selected one, so it is stopped
                            // before engineIndex moves to the new one.
                            engine.stop()
                            isPlaying = false
                        }
                        engineIndex = index
                    },
                    shape = SegmentedButtonDefaults.itemShape(index, engines.size),
                    label = {
                        Text(
                            if (eng is SimpleEngine) "Native" else "SBaGen"
                        )
                    }
                )
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // ── SBaGen preset selector (only for the SBaGen engine) ──
        if (sbagen != null) {
            Text("Preset:")
            ExposedDropdownMenuBox(
                expanded = presetMenuExpanded,
                onExpandedChange = { presetMenuExpanded = it }
            ) {
                OutlinedTextField(
                    value = currentPreset ?: "(none)",
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(presetMenuExpanded)
                    },
                    modifier = Modifier
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = presetMenuExpanded,
                    onDismissRequest = { presetMenuExpanded = false }
                ) {
                    // Picking a preset stops playback and then copies the preset into the engine.
                    // Playback does not resume until Play is pressed again.
                    presets.forEach { name ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                currentPreset = name
                                presetMenuExpanded = false
                                if (isPlaying) {
                                    engine.stop()
                                    isPlaying = false
                                }
                                sbagen.selectPreset(name)
                            }
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }

        // The sliders are locked only when SBaGen has a preset, because its start then ignores
        // base and beat. With Native they are always enabled.
        val sliderEnabled = sbagen == null || currentPreset == null

        Text(text = "Base Frequency: ${base.toInt()} Hz")
        // Moving a slider does not change a running tone. The values are read only when Play calls
        // start.
        Slider(
            value = base,
            onValueChange = { base = it },
            valueRange = 100f..500f,
            enabled = sliderEnabled
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(text = "Beat Frequency: ${String.format("%.1f", beat)} Hz")
        Slider(
            value = beat,
            onValueChange = { beat = it },
            valueRange = 1f..40f,
            enabled = sliderEnabled
        )

        Spacer(modifier = Modifier.height(32.dp))

        // Each start receives the current slider values, and the flag flips whether or not the
        // engine actually began playing.
        Button(
            onClick = {
                if (isPlaying) {
                    engine.stop()
                } else {
                    engine.start(base, beat)
                }
                isPlaying = !isPlaying
            }
        ) {
            Text(text = if (isPlaying) "Stop" else "Play")
        }

        // Shows the frequency of each ear only when the sliders are in effect. For example, base
        // 200.4 and beat 10.3 gives "Left: 200 Hz | Right: 210 Hz", since 210.7 truncates to 210.
        if (isPlaying && sliderEnabled) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Left: ${base.toInt()} Hz | Right: ${(base + beat).toInt()} Hz"
            )
        }

        Spacer(modifier = Modifier.height(40.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(24.dp))

        // ── Background picker ──
        Text("Background:")
        ExposedDropdownMenuBox(
            expanded = bgMenuExpanded,
            onExpandedChange = { bgMenuExpanded = it }
        ) {
            OutlinedTextField(
                value = currentBg?.name ?: "(none)",
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(bgMenuExpanded) },
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth()
            )
            ExposedDropdownMenu(
                expanded = bgMenuExpanded,
                onDismissRequest = { bgMenuExpanded = false }
            ) {
                // Stops whatever background is playing and clears the selection.
                DropdownMenuItem(
                    text = { Text("None") },
                    onClick = {
                        currentBg?.stop()
                        bgIndex = -1
                        bgMenuExpanded = false
                    }
                )
                // The previous background is stopped first, even when the same item is picked
                // again, so a repeat pick restarts that source. start then applies the current
                // bgVolume.
                backgrounds.forEachIndexed { i, bg ->
                    DropdownMenuItem(
                        text = { Text(bg.name) },
                        onClick = {
                            currentBg?.stop()
                            bgIndex = i
                            bgMenuExpanded = false
                            bg.setVolume(bgVolume)
                            bg.start(bgVolume)
                        }
                    )
                }
            }
        }

        // Unlike the frequency sliders, volume changes apply live through setVolume. For example,
        // 0.5 shows as 50%.
        if (currentBg != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(text = "Background Volume: ${(bgVolume * 100).toInt()}%")
            Slider(
                value = bgVolume,
                onValueChange = {
                    bgVolume = it
                    currentBg.setVolume(it)
                },
                valueRange = 0f..1f
            )
        }
    }
}
