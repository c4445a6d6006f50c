/*
 * Keeps at most one BackendStandIn in running and points ApiClient at it through the api.base.url
 * system property. start() stops the previous server before starting a new one, and server starts
 * one with the bundled seed if none is running. neverAnswering temporarily redirects ApiClient to
 * a silent socket and restores the server afterwards. waitFor drives Robolectric's paused main
 * looper until a condition holds.
 */
package com.sydatro.app

import android.os.Looper
import app.api.ApiClient
import backend.BackendStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The backend stand-in for tests: [start] serves the given seed on loopback and points ApiClient's
 * setting (api.base.url) at it. Call it from @BeforeClass, so that SydaTroApplication.onCreate
 * already talks to it, or call ApiClient.init again after a restart.
 */
object TestServer {
    private var running: BackendStandIn? = null

    /**
     * Reading server starts the default server when none has been started yet.
     */
    val server: BackendStandIn
        get() = running ?: start()

    /**
     * The default seed is read from the /seed.json resource next to BackendStandIn; the !! fails
     * if it is absent.
     */
    fun start(seed: String = BackendStandIn::class.java.getResource("/seed.json")!!.readText()): BackendStandIn {
        running?.stop()
        return BackendStandIn.start(seed).also {
            running = it
            // Set from each new server's url(), so an ApiClient.init after a restart sees the
            // current address.
            System.setProperty("api.base.url", it.url())
        }
    }

    /**
     * Runs [block] with ApiClient pointed at a loopback socket that takes connections and never
     * answers, so requests stay open; then points it back at the server and closes the socket,
     * which fails the requests still open.
     */
    fun neverAnswering(block: () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        // Port 0 picks a free port, the backlog is 1 and only loopback is bound; use closes the
        // socket after the finally block has run.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            System.setProperty("api.base.url", "http://127.0.0.1:${it.localPort}/")
            ApiClient.init(app)
            try {
                block()
            } finally {
                System.setProperty("api.base.url", server.url())
                ApiClient.init(app)
            }
        }
    }
}

/**
 * Runs the paused main looper until [condition] holds, so that IO-dispatcher work and the main
 * thread posts it leads to both finish; fails after [timeoutMs].
 */
fun waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle() runs every main-thread post that is due, then the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // check throws IllegalStateException with the message once the time is up.
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        // The short sleep gives IO threads real time before the next round.
        Thread.sleep(10)
    }
}
