/*
 * Runs on the plain JVM against a local socket that accepts every connection and closes it at
 * once. parkiti.api.url points at that socket for the whole class. Each call's connections are
 * counted until it fails with an IOException. The expectation is three tries for reads and logins,
 * and a single try for a reservation.
 */
package com.example.parkiti

import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Plain JVM: a server that drops every connection, and ParkitiApiClient pointed at it. */
class ParkitiApiClientRetryTest {
    companion object {
        /**
         * Port 0 lets the system choose a free port.
         */
        private val server = ServerSocket(0)
        private val connections = AtomicInteger()
        private var previousUrl: String? = null

        @BeforeClass @JvmStatic
        fun dropEveryConnection() {
            previousUrl = System.getProperty("parkiti.api.url")
            System.setProperty("parkiti.api.url", "http://127.0.0.1:${server.localPort}/api/")
            thread(isDaemon = true) {
                // Each accepted socket is counted, then closed at once by use. runCatching absorbs
                // the error that accept throws once the server socket is closed.
                while (!server.isClosed) runCatching { server.accept().use { connections.incrementAndGet() } }
            }
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.close()
            // The earlier URL is put back only when one existed.
            previousUrl?.let { System.setProperty("parkiti.api.url", it) }
        }
    }

    private fun attempts(call: suspend ParkitiApi.() -> Unit): Int {
        // The counter is shared by the class, so it is reset before each measured call.
        connections.set(0)
        val failure = runCatching { runBlocking { ParkitiApiClient.service.call() } }.exceptionOrNull()
        assertTrue(failure is java.io.IOException)
        return connections.get()
    }

    @Test
    fun retriesGetsAndLoginsThreeTimesButSendsAReservationOnce() {
        assertEquals(3, attempts { getParkings() })
        assertEquals(3, attempts { login(mapOf("email" to "a@b.ma", "password" to "x")) })
        assertEquals(1, attempts { createReservation("Bearer t", mapOf("parking_id" to 1)) })
    }
}
