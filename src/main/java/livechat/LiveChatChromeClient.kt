/*
 * Swaps the WebView for a full-screen view that the page supplies and back again. The view and its
 * callback are kept in shared Ref holders, so the hide path can undo exactly what the show path
 * did. Page console output is routed to Logcat.
 */
package livechat

import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * Manages the WebView chrome: custom views and console forwarding.
 */
class LiveChatChromeClient(
    private val customView: Ref.ObjectRef<View?>,
    private val customViewCallback: Ref.ObjectRef<CustomViewCallback?>,
    private val webView: WebView,
    private val onFullscreenChange: (Boolean) -> Unit,
    private val container: FrameLayout
) : WebChromeClient() {

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        customView.element = view
        customViewCallback.element = callback
        // The page is hidden while the custom view fills the container, and the fullscreen
        // listener is told only after the view is attached.
        webView.visibility = View.GONE
        view?.let {
            container.addView(it, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        onFullscreenChange(true)
    }

    override fun onHideCustomView() {
        customView.element?.let { container.removeView(it) }
        customView.element = null
        // The callback is told only after the view has left the container. Both holders are
        // cleared, so a repeated hide only restores visibility and reports false again.
        customViewCallback.element?.onCustomViewHidden()
        customViewCallback.element = null
        webView.visibility = View.VISIBLE
        onFullscreenChange(false)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d("LiveChat", "JS: ${consoleMessage?.message()}")
        // Returning true marks the message as handled.
        return true
    }
}
