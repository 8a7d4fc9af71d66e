// Stand-in for the game's gate server: HTTPS on 127.0.0.1:443, answering the Mi login with login data.
package gate

import com.google.gson.Gson
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object GateServer {
    fun start(): HttpsServer {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val kmf = KeyManagerFactory.getInstance("SunX509")
        kmf.init(KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), pass), pass)
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/gate/miandroidlg") { e ->
            val query = e.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "utf-8") }
            val uid = query["uid"].orEmpty()
            val session = query["session"].orEmpty()
            val answer = if (uid.isEmpty() || session.isEmpty()) {
                mapOf("code" to mapOf("code" to "badlogin"))
            } else {
                val time = (System.currentTimeMillis() / 1000).toString()
                val sign = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest("$uid:$session:$time".toByteArray())))
                mapOf("data" to mapOf("loginurl" to "https://game.example/game/index.html?data=", "uid" to uid, "sign" to sign, "time" to time))
            }
            val body = Gson().toJson(answer).toByteArray()
            e.sendResponseHeaders(200, body.size.toLong())
            e.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}
