/*
 * Forwards panel open, panel close and background-tap notifications from page JavaScript to Kotlin
 * callbacks on the UI thread. Each JavaScript-exposed method casts the context to an Activity and
 * posts a lambda with runOnUiThread. The lambda then passes the stored callback to a static
 * dispatch method that invokes it. When the context is not an Activity, the notification is
 * silently dropped.
 */
package livechat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PanelBridge {

    /**
     * Any non-Activity Context makes all three bridge methods no-ops.
     */
    public final Context context;
    public final Function0<Unit> openCallback;
    public final Function0<Unit> closeCallback;
    public final Function0<Unit> tapCallback;

    public PanelBridge(Context context,
                       Function0<Unit> openCallback,
                       Function0<Unit> closeCallback,
                       Function0<Unit> tapCallback) {
        this.context = context;
        this.openCallback = openCallback;
        this.closeCallback = closeCallback;
        this.tapCallback = tapCallback;
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so the callback is posted
     * to the UI thread rather than invoked here.
     */
    @JavascriptInterface
    public final void onPanelOpen() {
        if (this.context instanceof Activity activity) {
            activity.runOnUiThread(() -> PanelBridge.dispatchOpen(this.openCallback));
        }
    }

    /**
     * Runs the callback synchronously on the calling thread, which is the UI thread when reached
     * through the posted lambda.
     */
    public static final void dispatchOpen(Function0<Unit> callback) {
        callback.invoke();
    }

    @JavascriptInterface
    public final void onPanelClose() {
        if (this.context instanceof Activity activity) {
            activity.runOnUiThread(() -> PanelBridge.dispatchClose(this.closeCallback));
        }
    }

    public static final void dispatchClose(Function0<Unit> callback) {
        callback.invoke();
    }

    /**
     * Reached when the page's capture-phase click listener sees a click whose target is the body
     * or root element itself.
     */
    @JavascriptInterface
    public final void onBackgroundTap() {
        Log.d("LiveChat", "Background tapped → close");
        if (this.context instanceof Activity activity) {
            activity.runOnUiThread(() -> PanelBridge.dispatchTap(this.tapCallback));
        }
    }

    public static final void dispatchTap(Function0<Unit> callback) {
        callback.invoke();
    }
}
