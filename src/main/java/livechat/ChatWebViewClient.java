/*
 * Keeps navigation inside the WebView, injects a panel-detection script into each finished page,
 * and retries a failed main-frame load once from cache. The injected script calls onPanelOpen,
 * onPanelClose and onBackgroundTap on a JavaScript object named AndroidBridge. retriedFromCache is
 * set on the first main-frame error and cleared when a later page finishes, but not by the finish
 * of the load that failed, so each load gets at most one cache retry.
 */
package livechat;

import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ChatWebViewClient extends WebViewClient {

    /**
     * True once a cache reload has been attempted, which stops an endless reload loop if the
     * cached load also fails.
     */
    public boolean retriedFromCache;

    /**
     * True from a cache retry until the failed load it replaces finishes.
     */
    private boolean retryPending;

    /**
     * Returning false lets the WebView load every URL itself instead of handing it off.
     */
    public final boolean shouldOverrideUrlLoading(WebView view,
            WebResourceRequest request) {
        return false;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Cleared so a later navigation that fails can again retry from cache; a failed load still
        // finishes, and clearing on its finish would retry endlessly.
        if (!this.retryPending) {
            this.retriedFromCache = false;
        }
        this.retryPending = false;
        Log.d("LiveChat", "Page finished: " + url);
        if (view != null) {
            // The script counts a panel as open when a visible fixed or absolute element, other
            // than html or body, exceeds half the smaller viewport side in both width and height,
            // with its top inside the viewport; on a 400x800 viewport that threshold is 200 px. A
            // mutation observer on style and class changes reports only state transitions. An
            // opening detected within 300 ms of injection is recorded as expanded but never
            // reported.
            view.evaluateJavascript("(function() {\n    var _startTime = Date.now();\n    var _wasExpanded = false;\n\n    function hasLargePanel() {\n        var minDim = Math.min(window.innerWidth, window.innerHeight);\n        var threshold = minDim * 0.5;\n        var elems = document.querySelectorAll('div, section, aside, main, iframe');\n        for (var i = 0; i < elems.length; i++) {\n            var el = elems[i];\n            if (el === document.documentElement || el === document.body) continue;\n            var r = el.getBoundingClientRect();\n            var s = window.getComputedStyle(el);\n            if (r.height > threshold\n                && r.width > threshold\n                && r.top >= 0 && r.top < window.innerHeight\n                && (s.position === 'fixed' || s.position === 'absolute')\n                && s.display !== 'none'\n                && s.visibility !== 'hidden'\n                && parseFloat(s.opacity || '1') > 0.5) {\n                return true;\n            }\n        }\n        return false;\n    }\n\n    function detectState() {\n        var nowExpanded = hasLargePanel();\n        var elapsed = Date.now() - _startTime;\n        if (nowExpanded === _wasExpanded) return;\n        if (nowExpanded && elapsed > 300) AndroidBridge.onPanelOpen();\n        else if (!nowExpanded) AndroidBridge.onPanelClose();\n        _wasExpanded = nowExpanded;\n    }\n\n    new MutationObserver(detectState).observe(document.documentElement, {\n        childList: true, subtree: true,\n        attributes: true, attributeFilter: ['style', 'class']\n    });\n\n    document.addEventListener('click', function(e) {\n        var t = e.target;\n        if (t === document.body || t === document.documentElement) {\n            AndroidBridge.onBackgroundTap();\n        }\n    }, true);\n})();", null);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures trigger the retry, so subresource errors are ignored.
        if (request != null && request.isForMainFrame() && !this.retriedFromCache) {
            Log.d("LiveChat", "Network error, retrying from cache");
            this.retriedFromCache = true;
            this.retryPending = true;
            WebSettings settings = view != null ? view.getSettings() : null;
            if (settings != null) {
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            // Reload reuses the current URL under the new cache mode, and nothing here restores
            // the previous mode afterwards.
            if (view != null) {
                view.reload();
            }
        }
    }
}
