/*
 * Builds the app-wide Material 3 Typography by taking each default text style and replacing only
 * its font family with one made from eight weight-specific Cairo font resources, so sizes, line
 * heights and letter spacing stay at the Material defaults. The getter has to be read inside a
 * composable, and it builds a new FontFamily and Typography on every read, because nothing here
 * remembers them.
 */
package com.soldavel.mppos.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.cairo_black
import fenriria.app.shared.generated.resources.cairo_bold
import fenriria.app.shared.generated.resources.cairo_extrabold
import fenriria.app.shared.generated.resources.cairo_extralight
import fenriria.app.shared.generated.resources.cairo_light
import fenriria.app.shared.generated.resources.cairo_medium
import fenriria.app.shared.generated.resources.cairo_regular
import fenriria.app.shared.generated.resources.cairo_semibold
import org.jetbrains.compose.resources.Font

/**
 * Cairo holds Arabic and Latin glyphs, so one family serves both languages. Fonts are resources
 * read in composition, hence the composable getter.
 */
val AppTypography: Typography
    @Composable get() {
        // Each Font pairs one resource file with the weight it serves, so a style whose weight is
        // Bold draws from the bold file. FontWeight.Thin has no entry of its own.
        val cairo = FontFamily(
            Font(Res.font.cairo_extralight, FontWeight.ExtraLight),
            Font(Res.font.cairo_light, FontWeight.Light),
            Font(Res.font.cairo_regular, FontWeight.Normal),
            Font(Res.font.cairo_medium, FontWeight.Medium),
            Font(Res.font.cairo_semibold, FontWeight.SemiBold),
            Font(Res.font.cairo_bold, FontWeight.Bold),
            Font(Res.font.cairo_extrabold, FontWeight.ExtraBold),
            Font(Res.font.cairo_black, FontWeight.Black)
        )
        // The defaults come from a fresh Typography(), so each copy below inherits the Material
        // size and weight for its role.
        val base = Typography()
        // All fifteen roles are listed because any role left out here would keep the constructor's
        // default family instead of Cairo.
        return Typography(
            displayLarge = base.displayLarge.copy(fontFamily = cairo),
            displayMedium = base.displayMedium.copy(fontFamily = cairo),
            displaySmall = base.displaySmall.copy(fontFamily = cairo),
            headlineLarge = base.headlineLarge.copy(fontFamily = cairo),
            headlineMedium = base.headlineMedium.copy(fontFamily = cairo),
            headlineSmall = base.headlineSmall.copy(fontFamily = cairo),
            titleLarge = base.titleLarge.copy(fontFamily = cairo),
            titleMedium = base.titleMedium.copy(fontFamily = cairo),
            titleSmall = base.titleSmall.copy(fontFamily = cairo),
            bodyLarge = base.bodyLarge.copy(fontFamily = cairo),
            bodyMedium = base.bodyMedium.copy(fontFamily = cairo),
            bodySmall = base.bodySmall.copy(fontFamily = cairo),
            labelLarge = base.labelLarge.copy(fontFamily = cairo),
            labelMedium = base.labelMedium.copy(fontFamily = cairo),
            labelSmall = base.labelSmall.copy(fontFamily = cairo)
        )
    }
