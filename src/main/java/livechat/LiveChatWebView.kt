/*
 * Hosts the live-chat widget page in a WebView inside a FrameLayout and exposes it as a Compose
 * view. The factory builds the container once: it sets up settings, cookies, a JavaScript bridge
 * and a chrome client that shares the container for fullscreen views, then loads the configured
 * URL. Each update finds the WebView again as the container's first child. It then either injects
 * a script that finds and clicks the chat launcher, or clears that script's done flag.
 */
package livechat

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import config.LiveChatConfig
import kotlin.jvm.internal.Ref

// ─── LiveChatWebView composable ───────────────────────────────────────────────

@Composable
fun LiveChatWebView(
    config: LiveChatConfig,
    autoOpen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory runs once per view instance, while update runs again on recomposition, so
    // autoOpen is re-applied each time. When the view leaves composition, the WebView is removed
    // and destroyed, so its page and bridge stop.
    AndroidView(
        factory = { context -> createWebContainer(config, onOpen, onClose, onTap, onFullscreenChange, context) },
        modifier = modifier.systemBarsPadding(),
        onRelease = { container ->
            val webView = container.getChildAt(0) as? WebView
            container.removeAllViews()
            webView?.destroy()
        },
        update = { container -> syncAutoOpen(autoOpen, container) }
    )
}

private fun createWebContainer(
    config: LiveChatConfig,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onTap: () -> Unit,
    onFullscreenChange: (Boolean) -> Unit,
    context: Context
): FrameLayout {
    val container = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    val webView = WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false

        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)

            // Allow media playback without a user gesture
            mediaPlaybackRequiresUserGesture = false

            // Allow popups / new windows
            javaScriptCanOpenWindowsAutomatically = true

            // Allow passive mixed content (http images and media inside https page)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // User agent — strip the WebView marker
            // A string containing "(Linux; Android; wv)" becomes "(Linux; Android)"; if the marker
            // is absent, nothing changes.
            userAgentString = userAgentString.replace("; wv", "")

            // Caching
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // Accept third-party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

        // JS bridge
        addJavascriptInterface(
            PanelBridge(context, onOpen, onClose, onTap),
            "AndroidBridge"
        )

        // Chrome client (handles custom views)
        val customView = Ref.ObjectRef<View?>()
        // Both holders start empty and are shared with the chrome client, so showing and hiding a
        // custom view see the same view and callback.
        val customViewCallback = Ref.ObjectRef<WebChromeClient.CustomViewCallback?>()

        webViewClient = ChatWebViewClient()
        webChromeClient = LiveChatChromeClient(
            customView = customView,
            customViewCallback = customViewCallback,
            webView = this,
            onFullscreenChange = onFullscreenChange,
            container = container
        )

        Log.d("LiveChat", "Loading: ${config.widgetUrl}")
        loadUrl(config.widgetUrl)
    }

    // The WebView must be the container's first child, because syncAutoOpen looks it up with
    // getChildAt(0); the chrome client adds custom views after it.
    container.addView(webView)
    return container
}

/**
 * Finds the chat launcher button — a position:fixed element
 * near the bottom of the viewport — and clicks it.
 *
 * It requires: 10 < width,height < 150 and bottom > 40% of innerHeight.
 */
private fun autoOpenChatLauncher(webView: WebView) {
    // The script returns at once if the page flag is set, fires a resize event and then polls.
    // While the viewport has zero size it retries every 100 ms; while no launcher is found it
    // retries every 200 ms, with both loops sharing one counter. A match is a fixed element 10–150
    // px in each dimension whose bottom lies below 40% of innerHeight. For example, a 56x56 button
    // with bottom 800 in a 900 px viewport passes, since 800 > 360. Clicking it sets the flag, so
    // later injections do nothing.
    webView.evaluateJavascript("""(function() {
    if (window._livechatAutoOpened) return;
    var _attempts = 0;

    window.dispatchEvent(new Event('resize'));

    function tryOpen() {
        var w = window.innerWidth, h = window.innerHeight;
        if (w === 0 || h === 0) {
            if (++_attempts < 30) setTimeout(tryOpen, 100);
            return;
        }
        var elems = document.querySelectorAll('*');
        for (var i = 0; i < elems.length; i++) {
            var el = elems[i];
            var s = window.getComputedStyle(el);
            if (s.position !== 'fixed') continue;
            var r = el.getBoundingClientRect();
            if (r.width > 10 && r.width < 150
                && r.height > 10 && r.height < 150
                && r.bottom > h * 0.4) {
                console.log('[LiveChat] launcher found: ' + el.tagName + ' ' + Math.round(r.width) + 'x' + Math.round(r.height) + ' bottom=' + Math.round(r.bottom));
                el.click();
                window._livechatAutoOpened = true;
                return;
            }
        }
        console.log('[LiveChat] launcher not found, attempt ' + _attempts);
        if (++_attempts < 25) setTimeout(tryOpen, 200);
    }

    setTimeout(tryOpen, 200);
})();""", null)
}

private fun syncAutoOpen(autoOpen: Boolean, container: FrameLayout) {
    // The function returns without action when the first child is not a WebView.
    val webView = container.getChildAt(0) as? WebView ?: return
    if (autoOpen) {
        // Posting defers the injection to the view's message queue, after the current update pass.
        webView.post { autoOpenChatLauncher(webView) }
    } else {
        // Clearing the flag lets the next true autoOpen run the launcher search again.
        webView.evaluateJavascript("window._livechatAutoOpened = false;", null)
    }
}
