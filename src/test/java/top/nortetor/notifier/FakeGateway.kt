/*
 * Serves the app's gateway calls in tests from a MockWebServer on a free local port. Tests queue
 * replies per path with reply and read back every request from calls. The dispatcher runs on the
 * server's threads while tests read from the main thread, so both collections are made safe to
 * share. waitFor and views let tests wait for asynchronous answers and find widgets.
 */
package top.nortetor.notifier

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * A gateway on 127.0.0.1 that records each call and answers with the replies queued for its path;
 * the last reply of a path repeats.
 */
class FakeGateway : AutoCloseable {
    class Call(val path: String, val headers: Headers, val body: JSONObject?)

    /**
     * This is a copy-on-write list because the server thread appends while the test thread reads.
     */
    val calls = CopyOnWriteArrayList<Call>()
    private val replies = HashMap<String, ArrayDeque<MockResponse>>()
    private val server =
        MockWebServer().apply {
            dispatcher =
                object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        val body = request.body?.utf8().orEmpty()
                        calls += Call(request.target, request.headers, body.takeIf { it.isNotBlank() }?.let(::JSONObject))
                        return synchronized(replies) {
                            // The reply queues are keyed by path without the query. For example,
                            // queuing 401 then 200 answers 401 once and then 200 for every later
                            // call. A path with nothing queued gets 404.
                            replies[request.url.encodedPath]?.let { if (it.size > 1) it.removeFirst() else it.first() }
                        } ?: MockResponse(code = 404)
                    }
                }
            /**
             * Port 0 lets the system pick a free port.
             */
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    val origin get() = "http://127.0.0.1:${server.port}"

    fun reply(path: String, status: Int, body: String, cookie: String? = null) {
        val headers = if (cookie == null) headersOf() else headersOf("Set-Cookie", cookie)
        synchronized(replies) { replies.getOrPut(path) { ArrayDeque() }.add(MockResponse(status, headers, body)) }
    }

    /**
     * This matches on the target including its query, so "/api/v1/orders?" matches list queries
     * but not "/api/v1/orders/<id>".
     */
    fun calls(path: String) = calls.filter { it.path.startsWith(path) }

    override fun close() = server.close()
}

/** Runs the main looper, moving its clock by advanceMs each round, until the gateway's answers have arrived. */
fun waitFor(advanceMs: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // An advance of 0 runs only the tasks already due; a larger advance also brings delayed
        // posts, such as the next poll, due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
        Thread.sleep(10)
    }
}

/** A view and all the views inside it. */
fun views(view: View): Sequence<View> =
    sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
