// Stand-in for the Mi SDK's entry classes: the app's info, the signed-in account and an order.
package com.xiaomi.gamecenter.sdk.entry

import android.os.Bundle

enum class ScreenOrientation { vertical }

class MiAppInfo {
    var appId: String? = null
    var appKey: String? = null
    var orientation: ScreenOrientation? = null
}

class MiAccountInfo(var uid: String, var sessionId: String)

class MiBuyInfo {
    var cpOrderId: String? = null
    var cpUserInfo: String? = null
    var amount = 0
    var extraInfo: Bundle? = null
}
