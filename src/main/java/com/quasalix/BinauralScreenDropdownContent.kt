package com.quasalix

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Dropdown menu section with exposed dropdown for background selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.BinauralScreenDropdownMenu(
    activeBg: BackgroundSource?,
    bgMenuOpen: MutableState<Boolean>,
    backgrounds: List<BackgroundSource>,
    bgIndex: MutableIntState,
    bgVolume: MutableFloatState
) {
    // The field is read-only and ignores edits, so a background can be chosen only through the
    // menu. A null activeBg is shown as "None".
    TextField(
        value = activeBg?.name ?: "None",
        onValueChange = {},
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(bgMenuOpen.value) },
        // menuAnchor() lets the menu position itself under this field.
        modifier = Modifier.menuAnchor().fillMaxWidth()
    )
    // Picking an item stores only its list position in bgIndex, so bgIndex stays meaningful only
    // while backgrounds keeps the same order. Dismissing closes the menu without changing the
    // selection.
    ExposedDropdownMenu(
        expanded = bgMenuOpen.value,
        onDismissRequest = { bgMenuOpen.value = false }
    ) {
        // Add each background option
        backgrounds.forEachIndexed { index, bg ->
            DropdownMenuItem(
                text = { Text(bg.name) },
                onClick = {
                    bgIndex.value = index
                    bgMenuOpen.value = false
                }
            )
        }
    }
}
