/*
 * Holds the settings a live chat widget reads: corner margins, button size and colors, toast
 * texts, an optional icon resource, and the chat page address.
 */
package config

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
Konfigurasi widget Live Chat.
*/
data class LiveChatConfig(
    val id: String,
    val bottomMargin: Dp = 24.dp,
    val endMargin: Dp = 24.dp,
    val fabSize: Dp = 60.dp,
    val fabColor: Color = Color.White,
    val fabIconColor: Color = Color.White,
    val toastOpening: String = "Opening Live Chat...",
    val toastNoInternet: String = "Need internet connection",
    val fabIconRes: Int? = null,
) {
    /**
     * The address is built from id on every read, so a copy made with another id gets a matching
     * address.
     */
    val widgetUrl: String
        get() = "https://service.example/sdk-mobile?id=$id"
}
