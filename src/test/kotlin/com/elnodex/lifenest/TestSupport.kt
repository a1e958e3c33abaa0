package com.elnodex.lifenest

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The port that surefire's argLine routes the app's https calls through. */
val stubPort: Int get() = System.getProperty("https.proxyPort").toInt()

/** Starts stubs/ApiStub.java as a child process unless something listens on the proxy port. */
fun ensureApiStub() {
    if (listening(stubPort)) return
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "stubs/ApiStub.java", "$stubPort", "stubs/stub.p12")
        .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    repeat(300) { if (listening(stubPort)) return else Thread.sleep(50) }
    error("the API stand-in did not start on port $stubPort")
}

private fun listening(port: Int) = try {
    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
    true
} catch (e: IOException) {
    false
}

/** Runs [block] with the app's https calls sent to a port where nothing listens. */
fun withNetworkDown(block: () -> Unit) {
    val port = stubPort
    System.setProperty("https.proxyPort", "${ServerSocket(0).use { it.localPort }}")
    try { block() } finally { System.setProperty("https.proxyPort", "$port") }
}

/** Idles the main looper, where OkHttp's callbacks post their results, until [done]. */
fun awaitUi(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("the screen did not reach the expected state in 10 s")
}

/** Clicks [viewId] on [from] and starts the screen that it opens, with the intent that it sends. */
fun <T : Activity> openFrom(from: Activity, viewId: Int, screen: Class<T>): ActivityController<T> {
    from.findViewById<View>(viewId).performClick()
    val intent: Intent = shadowOf(from).nextStartedActivity
    check(intent.component?.className == screen.name) { "opened ${intent.component}" }
    return Robolectric.buildActivity(screen, intent).setup()
}

fun dashboard(intent: Intent? = null): DashboardActivity =
    Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()

/** Binds the adapter's row at [position] to a fresh holder, as the list would to show it. */
fun RecyclerView.row(position: Int): View {
    val adapter = adapter!!
    val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

/** The text of every row: messages, and the typing row where it is shown. */
fun RecyclerView.texts(): List<String> = (0 until adapter!!.itemCount).map { position ->
    val row = row(position)
    listOf(R.id.user_message_text, R.id.ai_message_text, R.id.typing_text)
        .firstNotNullOf { row.findViewById<TextView>(it) }.text.toString()
}
