/*
 * Builds a dark Material 3 color scheme from the Velrix palette and applies it, with Typography,
 * to any content wrapped in MyApplicationTheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val VelrixColorScheme = darkColorScheme(
    primary = VelrixViolet,
    onPrimary = VelrixText,
    secondary = VelrixMagenta,
    onSecondary = VelrixText,
    tertiary = VelrixCyan,
    onTertiary = VelrixBg,
    background = VelrixBg,
    onBackground = VelrixText,
    surface = VelrixPanel,
    onSurface = VelrixText
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = VelrixColorScheme,
        typography = Typography,
        content = content
    )
}
