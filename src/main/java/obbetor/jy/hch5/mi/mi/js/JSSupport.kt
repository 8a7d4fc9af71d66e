/*
 * Answers a page's alert, confirm and prompt calls with native dialogs that cannot be dismissed by
 * back or outside taps, and sends its console messages to the JSSupport log tag. All three dialog
 * callbacks go through show, which returns true so the WebView waits for a dialog button to settle
 * the JsResult.
 */
package obbetor.jy.hch5.mi.mi.js

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText

class JSSupport(var c: Activity, var v: WebView) {
    init {
        v.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult) = show(message, result, false, null)
            override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult) = show(message, result, true, null)
            override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult) =
                    show(message, result, true, EditText(c).apply { setText(defaultValue) })
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.i("JSSupport", m.message())
                return true
            }
        }
    }
    fun show(message: String?, result: JsResult, cancel: Boolean, input: EditText?): Boolean {
        val builder = AlertDialog.Builder(c)
                .setMessage(message)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, { _, _ ->
                    if (input == null) result.confirm() else (result as JsPromptResult).confirm(input.text.toString())
                })
        if (cancel)
            // Alerts get no cancel button, so an alert can only be confirmed.
            builder.setNegativeButton(android.R.string.cancel, { _, _ -> result.cancel() })
        builder.show()
        return true
    }
}
