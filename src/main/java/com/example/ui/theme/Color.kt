/*
 * Defines the app's fixed palette as fully opaque ARGB colours, which Theme.kt maps into its
 * Material color scheme.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Layered untuk background
val VelrixBg     = Color(0xFF05030A)
val VelrixPanel  = Color(0xFF17122B)

// Border colors
val VelrixLine   = Color(0xFF241C3D)
val VelrixLine2  = Color(0xFF332A52)

// Text colors
val VelrixText   = Color(0xFFECE9F7)
val VelrixDim    = Color(0xFFA79EC6)

// Accent colors
val VelrixViolet  = Color(0xFF8B5CF6)
val VelrixMagenta = Color(0xFFD946EF)
val VelrixCyan    = Color(0xFF22D3EE)
val VelrixAmber   = Color(0xFFFBBF24)
