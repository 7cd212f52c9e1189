/*
 * Robolectric tests that start ExampleActivity, whose widget uses the default config, and check it
 * through both Compose semantics and the platform view tree. The WebView is found by walking the
 * window's decor view, and its client, chrome client and JavaScript bridge are reached through
 * Robolectric shadows. Network state is faked by replacing the active network's capabilities just
 * before each button tap. The tests cover the connectivity check, the open and close paths from
 * back presses and bridge callbacks, page loading, script injection and reload counting, custom
 * view swapping, and a bridge with no activity.
 */
package compose

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import config.LiveChatConfig
import example.ExampleActivity
import livechat.ChatWebViewClient
import livechat.PanelBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveChatWidgetTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ExampleActivity>()

    private val button get() = composeRule.onNodeWithContentDescription("Open chat")

    /**
     * Depth-first: returns the view itself when it is a WebView, otherwise the first non-null
     * result among its children, or null if the subtree has none.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    private fun webView() = findWebView(composeRule.activity.window.decorView)!!

    private fun chatClient() = shadowOf(webView()).webViewClient as ChatWebViewClient

    /**
     * The lookup name has to match the name the web view registers its interface under, or the
     * cast fails on null.
     */
    private fun bridge() = shadowOf(webView()).getJavascriptInterface("AndroidBridge") as PanelBridge

    /**
     * The new capabilities hold only the listed flags, so the widget sees exactly those. Passing
     * just INTERNET leaves out VALIDATED, which the widget treats as offline. waitForIdle lets
     * recomposition finish before the caller asserts.
     */
    private fun tapWithNetwork(vararg networkCapabilities: Int) {
        val manager = composeRule.activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        networkCapabilities.forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        button.performClick()
        composeRule.waitForIdle()
    }

    private fun openChat() =
        tapWithNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /**
     * Goes through the activity's dispatcher, so the widget's BackHandler sees the press only
     * while it is enabled.
     */
    private fun pressBack() = composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Compares the web view's parent container, not the web view itself, against the content root,
     * because the size modifier lands on that container.
     */
    private fun assertFullSize() {
        val content = composeRule.activity.findViewById<View>(android.R.id.content)!!
        val container = webView().parent as View
        assertEquals(content.width, container.width)
        assertEquals(content.height, container.height)
    }

    /**
     * Only the main-frame flag varies. The error tests use it to split page failures from
     * subresource failures.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://service.example/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun tapWithoutValidatedNetworkKeepsButton() {
        button.assertIsDisplayed()
        tapWithNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertEquals("Need internet connection", ShadowToast.getTextOfLatestToast())
        button.assertIsDisplayed()
    }

    @Test
    fun tapWithValidatedNetworkOpensChatAtFullSize() {
        openChat()
        assertEquals("Opening Live Chat...", ShadowToast.getTextOfLatestToast())
        button.assertDoesNotExist()
        assertFullSize()
        assertTrue(shadowOf(webView()).lastEvaluatedJavascript.contains("window._livechatAutoOpened = true"))
    }

    @Test
    fun backPressAndPageReportsCloseChat() {
        openChat()
        pressBack()
        button.assertIsDisplayed()
        // A closed widget shrinks the container to 0 dp, so its width is 0.
        assertEquals(0, (webView().parent as View).width)

        // Once onPanelOpen has set the visible flag, a back press clears only isOpen. The chat
        // stays full size until onPanelClose. After that, the test expects onBackgroundTap alone
        // to bring the button back.
        openChat()
        bridge().onPanelOpen()
        pressBack()
        button.assertDoesNotExist()
        assertFullSize()
        bridge().onPanelClose()
        button.assertIsDisplayed()

        openChat()
        bridge().onBackgroundTap()
        button.assertIsDisplayed()
    }

    @Test
    fun webViewLoadsWidgetPageWithBridge() {
        val webView = webView()
        // The web view sits at index 0, which leaves index 1 for the custom view added later.
        assertSame(webView, (webView.parent as ViewGroup).getChildAt(0))
        assertEquals(LiveChatConfig(id = "example").widgetUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
    }

    /**
     * Expected reload counts: the error before any finished page reloads (1). An error after the
     * first finish does not (still 1). After a second finish, an error reloads again (2).
     */
    @Test
    fun finishedPageInjectsPanelScriptAndFailedReloadStopsRetrying() {
        val webView = webView()
        val client = chatClient()
        client.onReceivedError(webView, request(mainFrame = true), offline)
        client.onPageFinished(webView, "https://service.example/")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AndroidBridge.onPanelOpen()"))
        client.onReceivedError(webView, request(mainFrame = true), offline)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageFinished(webView, "https://service.example/")
        client.onReceivedError(webView, request(mainFrame = true), offline)
        assertEquals(2, shadowOf(webView).reloadInvocations)
    }

    /**
     * Two errors in a row give one reload, made with the cache mode switched to
     * cache-else-network.
     */
    @Test
    fun mainFrameErrorReloadsFromCacheOnce() {
        val webView = webView()
        val client = chatClient()
        client.onReceivedError(webView, request(mainFrame = true), offline)
        client.onReceivedError(webView, request(mainFrame = true), offline)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    /**
     * A subresource error leaves the cache mode at its default and triggers no reload.
     */
    @Test
    fun subresourceErrorDoesNothing() {
        val webView = webView()
        chatClient().onReceivedError(webView, request(mainFrame = false), offline)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        assertEquals(0, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun customViewReplacesWebViewUntilHidden() {
        val webView = webView()
        val container = webView.parent as ViewGroup
        val customView = View(composeRule.activity)
        var callbackTold = false
        composeRule.runOnUiThread {
            // The index and visibility checks run on the UI thread before onHideCustomView,
            // because hiding removes the custom view again.
            webView.webChromeClient!!.onShowCustomView(customView) { callbackTold = true }
            assertSame(customView, container.getChildAt(1))
            assertEquals(View.GONE, webView.visibility)
            webView.webChromeClient!!.onHideCustomView()
        }
        assertEquals(1, container.childCount)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(callbackTold)
    }

    @Test
    fun bridgeDropsCallbacksWithoutActivity() {
        // Built with the application context rather than the activity. Each lambda fails the test
        // if called, so all three calls must be dropped.
        val bridge = PanelBridge(composeRule.activity.applicationContext, { fail() }, { fail() }, { fail() })
        bridge.onPanelOpen()
        bridge.onPanelClose()
        bridge.onBackgroundTap()
    }
}
