// Stand-in for the Mi SDK's platform: sign-in signs in the account it holds; billing answers unpaid.
package com.xiaomi.gamecenter.sdk

import android.app.Activity
import android.content.Context
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo

interface OnLoginProcessListener {
    fun finishLoginProcess(code: Int, info: MiAccountInfo?)
}

interface OnPayProcessListener {
    fun finishPayProcess(code: Int)
}

class MiCommplatform(var appInfo: MiAppInfo) {
    companion object {
        private lateinit var instance: MiCommplatform
        fun Init(c: Context, info: MiAppInfo) {
            instance = MiCommplatform(info)
        }
        fun getInstance() = instance
    }
    var account = MiAccountInfo("10001", "mi session/1")
    var isMiAccountLogin = false
    var order: MiBuyInfo? = null
    fun miLogin(c: Activity, l: OnLoginProcessListener) {
        isMiAccountLogin = true
        // Calls back at once on the calling thread with code 0, unlike the real SDK, which shows
        // its sign-in UI first.
        l.finishLoginProcess(0, account)
    }
    fun miUniPay(c: Activity, info: MiBuyInfo, l: OnPayProcessListener) {
        order = info
        l.finishPayProcess(-1)
    }
}
