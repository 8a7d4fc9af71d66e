/*
 * Sets up and initializes the Mi game SDK with app credentials when the application process
 * starts, before any activity uses it.
 */
package obbetor.jy.hch5.mi

import android.app.Application

import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Orientation is fixed to vertical for SDK screens.
        val miAppInfo = MiAppInfo().apply {
            appId = "YOUR_MI_APP_ID"
            appKey = "YOUR_MI_APP_KEY"
            orientation = ScreenOrientation.vertical
        }
        MiCommplatform.Init(this, miAppInfo)
    }
}
