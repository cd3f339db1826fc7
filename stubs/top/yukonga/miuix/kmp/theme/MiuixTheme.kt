// Stand-in for the miuix library (theme), written for this project from its callers.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Holds only nine colors, far fewer than the library's color scheme.
 */
@Immutable
class Colors(
    val primary: Color,
    val onPrimary: Color,
    val secondary: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceContainer: Color,
    val onBackground: Color,
    val onSurfaceVariantSummary: Color,
    val onSurfaceVariantActions: Color,
)

fun lightColorScheme(primary: Color = Color(0xFF3482FF)) = Colors(
    primary = primary,
    onPrimary = Color.White,
    secondary = Color(0xFFE6E6E6),
    surface = Color(0xFFF7F7F7),
    onSurface = Color.Black,
    surfaceContainer = Color.White,
    onBackground = Color.Black,
    onSurfaceVariantSummary = Color(0xFF8C8C8C),
    onSurfaceVariantActions = Color(0xFF8C8C8C),
)

fun darkColorScheme(primary: Color = Color(0xFF277AF7)) = Colors(
    primary = primary,
    onPrimary = Color.White,
    secondary = Color(0xFF3A3A3A),
    surface = Color.Black,
    onSurface = Color(0xFFF2F2F2),
    surfaceContainer = Color(0xFF242424),
    onBackground = Color(0xFFF2F2F2),
    onSurfaceVariantSummary = Color(0xFF9A9A9A),
    onSurfaceVariantActions = Color(0xFF9A9A9A),
)

@Immutable
class TextStyles(
    val body1: TextStyle = TextStyle(fontSize = 16.sp),
    val body2: TextStyle = TextStyle(fontSize = 14.sp),
)

private val LocalColors = staticCompositionLocalOf { lightColorScheme() }

object MiuixTheme {
    val colorScheme: Colors
        @Composable
        @ReadOnlyComposable
        get() = LocalColors.current

    /**
     * A fixed instance here, whereas the library reads text styles from the theme and lets
     * MiuixTheme set them.
     */
    val textStyles = TextStyles()
}

@Composable
fun MiuixTheme(colors: Colors = lightColorScheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColors provides colors, content = content)
}
