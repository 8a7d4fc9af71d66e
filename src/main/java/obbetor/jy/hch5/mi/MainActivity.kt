/*
 * Hosts the game's web page in a full-screen WebView and signs the player in through the Xiaomi
 * game center SDK before loading it. onCreate sets up the WebView and its JavaScript bridges, then
 * starts the SDK login, which reports back through finishLoginProcess. On success the account is
 * stored and onLogin asks the gate server for login data. The WebView then loads the returned
 * login URL with that data appended. Each failure offers a retry of the failed step or an exit
 * that kills the process.
 */
@file:JvmName("MainActivityKt")

package obbetor.jy.hch5.mi

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Process
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import java.lang.reflect.Type
import java.net.URLEncoder
import obbetor.jy.hch5.mi.mi.js.JSBridge
import obbetor.jy.hch5.mi.mi.js.JSSupport
import obbetor.jy.hch5.mi.miapi.MiJSBridge

/**
 * The gate endpoint; onLogin appends the uid and session query parameters to it.
 */
const val GateUrl = "https://game.example/gate/miandroidlg"

class MainActivity : AppCompatActivity(), OnLoginProcessListener {
    /**
     * Set only when finishLoginProcess gets code 0; onLogin dereferences it with !!, so it must be
     * set before onLogin runs.
     */
    private var accountInfo: MiAccountInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val web = findViewById<WebView>(R.id.web)
        // Remote inspection of the page is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        val webSetting = web.settings
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.domStorageEnabled = true
        webSetting.databaseEnabled = true
        webSetting.loadWithOverviewMode = true
        // Each bridge is built with this activity and the WebView, and the instances are not kept
        // in fields.
        JSBridge(this, web)
        MiJSBridge(this, web)
        JSSupport(this, web)

        val com = MiCommplatform.getInstance()
        if (!com.isMiAccountLogin || this.accountInfo == null)
            com.miLogin(this, this)
        else
            onLogin()
    }

    override fun onResume() {
        super.onResume()
        // Hide navigation bar
        val decorView = window.decorView
        // Applied on every resume, not once in onCreate, so the full-screen flags are set again
        // each time the activity returns to the foreground.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Gson maps JSON keys to these property names, so renaming a property breaks parsing of the
     * gate reply.
     */
    data class Code(val state: String?, val code: String?, val param: List<String>?)
    data class NameData(val name: String, val min: Int?, val idx: Int?)
    data class GateData(val loginurl: String, val servers: String?, val names: List<NameData>?, val uid: String, val sign: String, val time: String, val cminfo: Int?, val extra: String?, val cmurl: String?, val pid: String?, val payurl: String?, val statsurl: String?, val statsid: String?)
    data class GateResponse(val code: Code?, val data: GateData?)

    /**
     * The anonymous TypeToken subclass keeps the reified T, so Gson gets the full generic type.
     */
    private inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type

    /**
     * Sends uid and the URL-encoded sessionId to the gate; a network error and a bad reply both
     * show the same retry-or-exit dialog.
     */
    fun onLogin() {
        ("$GateUrl?uid=${accountInfo!!.uid}&session=${URLEncoder.encode(accountInfo!!.sessionId, "utf-8")}").httpGet().responseString { _, _, result ->
            val (data, error) = result
            if (error != null) {
                runOnUiThread {
                    AlertDialog.Builder(this)
                            .setMessage("登陆服务器连接失败，请稍后重试")
                            .setTitle("提示")
                            .setPositiveButton("重新连接", { _, _ ->
                                onLogin()
                            })
                            .setNegativeButton("退出游戏", { _, _ ->
                                exit()
                            })
                            .create()
                            .show()
                }
            } else {
                val response = Gson().fromJson<GateResponse>(data!!, genericType<GateResponse>())
                // Any non-null code object counts as failure, even if data is also present, as
                // does a missing data object.
                if (response.code != null || response.data == null) {
                    runOnUiThread {
                        AlertDialog.Builder(this)
                                .setMessage("登陆服务器连接失败，请稍后重试")
                                .setTitle("提示")
                                .setPositiveButton("重新连接", { _, _ ->
                                    onLogin()
                                })
                                .setNegativeButton("退出游戏", { _, _ ->
                                    exit()
                                })
                                .create()
                                .show()
                    }
                } else {
                    val web = findViewById<WebView>(R.id.web)
                    // loginurl is used as a raw prefix, so it must end where a query value can
                    // start; the whole GateData, serialized back to JSON and URL-encoded, is
                    // appended.
                    val url = "${response.data.loginurl}${URLEncoder.encode(Gson().toJson(response.data), "utf-8")}"
                    Log.v("url", response.data.loginurl)

                    // Dialogs and loadUrl go through runOnUiThread, so they reach the UI thread
                    // whatever thread the callback runs on.
                    runOnUiThread {
                        web.loadUrl(url)
                    }
                }
            }
        }
    }

    fun exit() {
        // Kills the whole process instead of finishing the activity.
        Process.killProcess(Process.myPid())
    }

    override fun finishLoginProcess(code: Int, info: MiAccountInfo?) {
        when (code) {
            -18006 ->
                Toast.makeText(this, "正在登陆，请稍后", Toast.LENGTH_LONG).show()
            0 -> {
                accountInfo = info
                onLogin()
            }
            else -> {
                runOnUiThread {
                    AlertDialog.Builder(this)
                            .setMessage("小米游戏中心登陆失败")
                            .setTitle("提示")
                            .setPositiveButton("重新登陆", { _, _ ->
                                MiCommplatform.getInstance().miLogin(this, this)
                            })
                            .setNegativeButton("退出游戏", { _, _ ->
                                exit()
                            })
                            .create()
                            .show()
                }
            }
        }
    }
}
