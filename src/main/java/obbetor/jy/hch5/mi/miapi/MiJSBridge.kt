/*
 * Lets page script in a WebView start Mi SDK payments. Constructing the bridge registers it under
 * a module name built from BridgeName, and has JSBridge inject js/MiAPI.js when pages finish
 * loading. pay builds a purchase request with role details and launches payment from the held
 * Activity. The SDK result code goes back to the page through JSBridge.solveCallback under the
 * caller's callbackID.
 */
package obbetor.jy.hch5.mi.miapi

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo

import obbetor.jy.hch5.mi.mi.js.JSBridge

class MiJSBridge @SuppressLint("JavascriptInterface") constructor(var c: Activity, var v: WebView) {
    companion object {
        /**
         * init reads this for both the interface name and the injection key, so it must be set
         * before construction.
         */
        var BridgeName = "MiAndroid"
    }
    init {
        v.addJavascriptInterface(this, JSBridge.getModuleName(BridgeName))
        JSBridge.injectJSFileOnPageFinished("js/MiAPI.js", BridgeName)
    }
    @JavascriptInterface
    fun pay(orderId: String, amount: Int, callbackID: String, extra: String?, lv: String?, roleName: String?, roleId: String?, sid: String?, vip: String?, clanName: String?, balance: String?) {
        val buyInfo = MiBuyInfo().apply {
            cpOrderId = orderId
            // A null extra leaves cpUserInfo unset.
            if (extra != null)
                cpUserInfo = extra
            this.amount = amount
        }
        val bundle = Bundle()
        // Missing balance and vip become empty strings, while the other role fields fall back to
        // "1".
        bundle.putString("balance", balance ?: "")
        bundle.putString("vip", vip ?: "")
        bundle.putString("lv", lv ?: "1")
        bundle.putString("partyName", clanName ?: "1")
        bundle.putString("roleName", roleName ?: "1")
        bundle.putString("roleId", roleId ?: "1")
        bundle.putString("serverName", sid ?: "1")
        buyInfo.extraInfo = bundle // 设置extraInfo

        // 发起安全支付请求
        MiCommplatform.getInstance().miUniPay(
                c,
                buyInfo,
                object : OnPayProcessListener {
                    override fun finishPayProcess(code: Int) {
                        // 开发者可在此方法里获取支付成功/失败的信息(code)
                        JSBridge.solveCallback(v, callbackID, code.toString())
                    }
                })
    }
}
