/*
 * Robolectric tests that launch the app's launcher activity and check its WebView setup, the gate
 * login, script injection, payment through the Mi SDK stub, and page dialogs. Each test instance
 * starts the gate server in a field initializer, and stop shuts it down afterwards. The helpers
 * pump the main looper: await polls up to 201 times with 50 ms sleeps, about ten seconds, before
 * failing, and dialog waits for a newly shown AlertDialog.
 */
package obbetor.jy.hch5.mi

import android.app.Dialog
import android.content.DialogInterface.*
import android.os.Looper
import android.os.Process
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.WebView
import android.widget.TextView
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation
import gate.GateServer
import java.net.URLDecoder
import obbetor.jy.hch5.mi.mi.js.JSBridge
import obbetor.jy.hch5.mi.miapi.MiJSBridge
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Built with the test instance, so the server is already listening when the launched activity
    // logs in.
    val gate = GateServer.start()
    val failed = "登陆服务器连接失败，请稍后重试"
    // Gives JSBridge_MiAndroid, the name MiJSBridge is registered under in the WebView.
    val module = JSBridge.getModuleName("MiAndroid")
    val keys = listOf("balance", "vip", "lv", "partyName", "roleName", "roleId", "serverName")

    @After fun stop() = gate.stop(0)

    fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<MainActivity>, launcher).setup().get()
    }
    fun web(a: MainActivity) = a.findViewById<WebView>(R.id.web)
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun await(done: () -> Boolean) {
        for (i in 0..200) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }
    fun dialog(after: Dialog? = null): AlertDialog {
        // Comparing by identity with after makes the helper wait for a newly shown dialog rather
        // than return the one just clicked.
        await { ShadowDialog.getLatestDialog().let { it != null && it !== after } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun AlertDialog.click(which: Int) = getButton(which).performClick().also { idle() }

    @Test fun startsFullScreenWithBridges() {
        val info = MiCommplatform.getInstance().appInfo
        assertEquals(listOf("YOUR_MI_APP_ID", "YOUR_MI_APP_KEY", ScreenOrientation.vertical), listOf(info.appId, info.appKey, info.orientation))
        val a = launch()
        val s = web(a).settings
        assertTrue(s.javaScriptEnabled && s.javaScriptCanOpenWindowsAutomatically && s.domStorageEnabled && s.databaseEnabled)
        val web = shadowOf(web(a))
        assertTrue(web.getJavascriptInterface(module) is MiJSBridge && web.webViewClient != null && web.webChromeClient != null)
        val flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        assertEquals(flags, a.window.decorView.systemUiVisibility and flags)
    }

    @Test fun gateLoginLoadsThePage() {
        val web = shadowOf(web(launch()))
        await { web.lastLoadedUrl != null }
        // Splitting on ?data= separates the page from the URL-encoded login data; the expected uid
        // 10001 is the SDK stub's default account.
        val (page, data) = web.lastLoadedUrl.split("?data=")
        assertEquals("https://game.example/game/index.html", page)
        assertTrue(URLDecoder.decode(data, "utf-8").contains("\"uid\":\"10001\""))
    }

    @Test fun gateFailuresShowTheDialog() {
        // An empty account makes the first launch end in the failure dialog.
        MiCommplatform.getInstance().account = MiAccountInfo("", "")
        launch()
        val d = dialog()
        assertEquals(failed, d.message())
        // OK retries and shows a second dialog; Cancel on that one kills the process, which
        // Robolectric only records.
        d.click(BUTTON_POSITIVE)
        val again = dialog(d)
        again.click(BUTTON_NEGATIVE)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // With the server stopped, even a valid account must fail to connect and show the same
        // message.
        gate.stop(0)
        MiCommplatform.getInstance().account = MiAccountInfo("10001", "s")
        launch()
        assertEquals(failed, dialog(again).message())
    }

    @Test fun signInResults() {
        val a = launch()
        a.finishLoginProcess(-18006, null)
        assertEquals("正在登陆，请稍后", ShadowToast.getTextOfLatestToast())
        a.finishLoginProcess(-102, null)
        val d = dialog()
        assertEquals("小米游戏中心登陆失败", d.message())
        // The account is swapped before OK, so the retried sign-in shows up by its uid 20002 in
        // the loaded URL.
        MiCommplatform.getInstance().account = MiAccountInfo("20002", "s")
        d.click(BUTTON_POSITIVE)
        await { shadowOf(web(a)).lastLoadedUrl?.contains("20002") == true }
    }

    @Test fun injectsQueuedScriptsWhenAPageFinishes() {
        val web = web(launch())
        // Makes later loadUrl calls run the WebViewClient callbacks, so onPageFinished injects the
        // queued scripts.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl("https://game.example/game/")
        idle()
        val js = shadowOf(web).lastEvaluatedJavascript
        // The last evaluated script is the MiAPI one, wrapped to receive
        // window.JSBridge_MiAndroid; if the check fails, the assertion message shows the script.
        assertTrue(js, js.contains("window.MiAPI") && js.endsWith("(window.$module)"))
    }

    @Test fun payReachesTheSdkAndAnswersThePage() {
        val web = web(launch())
        val bridge = shadowOf(web).getJavascriptInterface(module) as MiJSBridge
        // With only the required arguments, the test expects cpUserInfo to stay null, balance and
        // vip to be empty strings and the other keys to read 1.
        bridge.pay("order1", 600, "MiAPI_1", null, null, null, null, null, null, null, null)
        var order = MiCommplatform.getInstance().order!!
        assertEquals(listOf("order1", 600, null), listOf(order.cpOrderId, order.amount, order.cpUserInfo))
        assertEquals(listOf("", "", "1", "1", "1", "1", "1"), keys.map { order.extraInfo!!.getString(it) })
        // solveCallback posts to the main looper, so the answer is evaluated only after idling;
        // the stub billing's -1 arrives as the string "-1".
        idle()
        assertEquals("window[\"MiAPI_1\"](\"-1\")", shadowOf(web).lastEvaluatedJavascript)
        bridge.pay("order2", 1, "MiAPI_2", "x", "7", "r", "9", "s1", "v", "c", "b")
        order = MiCommplatform.getInstance().order!!
        assertEquals("x", order.cpUserInfo)
        // Positional arguments land out of key order: balance is b, vip v, lv 7, partyName c,
        // roleName r, roleId 9 and serverName s1.
        assertEquals(listOf("b", "v", "7", "c", "r", "9", "s1"), keys.map { order.extraInfo!!.getString(it) })
    }

    @Test fun pageDialogsAndConsoleWork() {
        val web = web(launch())
        val chrome = shadowOf(web).webChromeClient
        val confirm = JsPromptResult {}
        chrome.onJsConfirm(web, null, "sure?", confirm)
        dialog().click(BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())
        val prompt = JsPromptResult {}
        chrome.onJsPrompt(web, null, "name?", "mi", prompt)
        dialog().click(BUTTON_POSITIVE)
        // OK confirms the prompt with the EditText's text, here its default value mi.
        assertTrue(prompt.result && prompt.stringResult == "mi")
        chrome.onConsoleMessage(ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("JSSupport").any { it.msg == "hello" })
    }
}
