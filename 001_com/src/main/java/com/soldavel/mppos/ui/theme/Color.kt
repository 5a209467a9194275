/*
 * Holds the fixed palette that the theme turns into Material color schemes. Each value is a packed
 * ARGB number whose leading FF byte makes the color fully opaque.
 */
package com.soldavel.mppos.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryBlue = Color(0xFF0056D2)
val OnPrimaryBlue = Color(0xFFFFFFFF)
val PrimaryContainerBlue = Color(0xFFD9E2FF)
val OnPrimaryContainerBlue = Color(0xFF001945)

val SecondarySlate = Color(0xFF575E71)
val OnSecondarySlate = Color(0xFFFFFFFF)
val SecondaryContainerSlate = Color(0xFFDCE2F9)
val OnSecondaryContainerSlate = Color(0xFF141B2C)

val TertiaryGreen = Color(0xFF2E6C00)
val OnTertiaryGreen = Color(0xFFFFFFFF)
val TertiaryContainerGreen = Color(0xFFB1F48E)
val OnTertiaryContainerGreen = Color(0xFF082100)

/**
 * Of these three, only ErrorRed feeds a scheme role (error, light scheme only).
 */
val ErrorRed = Color(0xFFBA1A1A)
val SuccessGreen = Color(0xFF4CAF50)
val WarningOrange = Color(0xFFFF9800)

/**
 * Background and surface share one value, so light-mode surfaces do not stand apart from the
 * background by color.
 */
val BackgroundLight = Color(0xFFFEFBFF)
val OnBackgroundLight = Color(0xFF1B1B1F)
val SurfaceLight = Color(0xFFFEFBFF)
val OnSurfaceLight = Color(0xFF1B1B1F)
val SurfaceVariantLight = Color(0xFFE1E2EC)
val OnSurfaceVariantLight = Color(0xFF44474E)
val OutlineLight = Color(0xFF75777F)

/**
 * The dark palette covers only the primary, background and surface roles.
 */
val PrimaryBlueDark = Color(0xFFAFC6FF)
val OnPrimaryBlueDark = Color(0xFF002D6C)
val BackgroundDark = Color(0xFF1B1B1F)
val OnBackgroundDark = Color(0xFFE3E2E6)
val SurfaceDark = Color(0xFF1B1B1F)
val OnSurfaceDark = Color(0xFFE3E2E6)
