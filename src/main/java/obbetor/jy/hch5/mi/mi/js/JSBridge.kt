/*
 * Replays every queued asset script into the WebView each time one of its pages finishes loading,
 * and solveCallback answers the page by calling the global function named by a callback ID.
 */
package obbetor.jy.hch5.mi.mi.js

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class JSBridge(var c: Activity, var v: WebView) {
    companion object {
        private val scripts = ArrayList<Pair<String, String>>()
        fun getModuleName(name: String) = "JSBridge_$name"
        fun injectJSFileOnPageFinished(path: String, name: String) {
            scripts.add(Pair(path, name))
        }
        fun solveCallback(v: WebView, callbackID: String, result: String) {
            Handler(Looper.getMainLooper()).post {
                v.evaluateJavascript("window[${JSONObject.quote(callbackID)}](${JSONObject.quote(result)})", null)
            }
        }
    }
    init {
        v.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                for ((path, name) in scripts) {
                    val js = c.assets.open(path).bufferedReader().use { it.readText() }
                    // Wrapping gives the script a module parameter bound to
                    // window.JSBridge_<name>, and the newline keeps a trailing // comment in the
                    // script from swallowing the closing brace.
                    view.evaluateJavascript("(function(module){$js\n})(window.${getModuleName(name)})", null)
                }
            }
        }
    }
}
