package cyveto.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/** A receiver frame: 0 version, 1 firmware, 2 scan, 3 date, 4 time, 7 MHz, 8 PI, 9 ECC, 17 PS, 18 RT, 19 AF. */
fun frame(freq: String = "98.5", pi: String = "D3C3", ps: String = "ANTENNE", af: String = "87.6;101.7") =
    listOf("TEF6686", "v2.11", "0", "2026-12-17", "20:15:00", "", "", freq, pi, "E0",
        "", "", "", "", "", "", "", ps, "Hello RT", af).joinToString(",")

/** Sends every HTTP request of the app's one client to the mock server. */
fun routeHttpTo(server: MockWebServer) {
    TxDataFetcher.client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
}

/** Makes isNetworkAvailable true: the active network gets the internet capability. */
fun goOnline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

fun startMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper until the condition holds (true) or the time is up (false). */
fun idleUntil(millis: Long = 10000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (condition()) return true
        Thread.sleep(5)
    }
    return false
}

/** Plays the receiver: sends the text to port 9100 from the given loopback address. */
fun sendUdp(text: String, from: String = "127.0.0.1") {
    DatagramSocket(InetSocketAddress(from, 0)).use { socket ->
        val bytes = text.toByteArray()
        socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), 9100))
    }
}

/** Sends the frame until the condition holds: the listener binds its socket in the background. */
fun sendUntil(text: String, from: String = "127.0.0.1", condition: () -> Boolean): Boolean {
    repeat(25) {
        sendUdp(text, from)
        if (idleUntil(200, condition)) return true
    }
    return false
}

fun cellText(table: TableLayout, row: Int): String =
    ((table.getChildAt(row) as TableRow).getChildAt(1) as TextView).text.toString()
