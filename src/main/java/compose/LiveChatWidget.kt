/*
 * Draws a floating chat button and a web chat view stacked in one full-size box, with the open
 * state kept in composition. A button tap checks the active network, shows a toast and sets
 * isOpen. LiveChatWebView receives it as autoOpen and reports back through onOpen, onClose, onTap.
 * While both flags are false, the web view shrinks to zero size at the bottom-end corner and the
 * button is drawn. Otherwise the web view fills the box and the button is removed.
 */
package compose

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import config.LiveChatConfig
import id.helios.livechat.R
import livechat.LiveChatWebView

/*
Composable FAB + WebView dalam satu box.

Behavior:
- Tap FAB -> cek koneksi -> buka WebView
- Tombol back saat widget terbuka -> tutup widget
- Saat widget tertutup, WebView diset 0x0
*/
@Composable
fun LiveChatWidget(
    config: LiveChatConfig,
    modifier: Modifier = Modifier,
) {
    // Only a successful button tap sets this; a back press or onTap clears it.
    var isOpen by remember { mutableStateOf(false) }
    // Comes from the web view, not the user, so the view keeps full size while it reports itself
    // visible, even after isOpen turns false.
    var isWebVisible by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Disabled while closed, so back presses then reach other handlers instead of being consumed
    // here.
    BackHandler(enabled = isOpen) {
        isOpen = false
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        val webModifier: Modifier =
            if (isOpen || isWebVisible) {
                Modifier.fillMaxSize()
            } else {
                // The view shrinks instead of being removed, so LiveChatWebView stays composed in
                // both states. The padding parks it at the same corner as the button.
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = config.endMargin, bottom = config.bottomMargin)
                    .size(0.dp)
            }

        LiveChatWebView(
            config = config,
            autoOpen = isOpen,
            onFullscreenChange = { },
            onOpen = { isWebVisible = true },
            onClose = { isWebVisible = false },
            onTap = { isOpen = false },
            modifier = webModifier,
        )

        // Same condition that shrinks the web view, so the button and a full-size chat are never
        // shown together.
        if (!isOpen && !isWebVisible) {
            FloatingActionButton(
                onClick = {
                    // Koneksi dianggap ada bila jaringan aktif punya internet dan sudah tervalidasi
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
                    if (capabilities == null ||
                        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ) {
                        // Reached when there is no active network, its capabilities are null, or
                        // it lacks internet or validation. A Wi-Fi link that reports internet but
                        // has not passed validation lands here.
                        Toast.makeText(context, config.toastNoInternet, Toast.LENGTH_SHORT).show()
                        // Leaves isOpen untouched, so the button stays and can be tapped again.
                        return@FloatingActionButton
                    }
                    Toast.makeText(context, config.toastOpening, Toast.LENGTH_SHORT).show()
                    isOpen = true
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = config.endMargin, bottom = config.bottomMargin)
                    .size(config.fabSize),
                shape = CircleShape,
                containerColor = config.fabColor,
                contentColor = config.fabIconColor,
            ) {
                // Uses the bundled logo when fabIconRes is null, and sizes the icon at 26 dp
                // whatever fabSize is.
                Image(
                    painter = painterResource(id = config.fabIconRes ?: R.drawable.logo_shadow),
                    contentDescription = "Open chat",
                    modifier = Modifier.size(26.dp),
                )
            }
        }
    }
}
