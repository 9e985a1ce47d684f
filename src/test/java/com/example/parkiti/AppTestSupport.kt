package com.example.parkiti

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/** The backend stand-in, in-process on a free port, and the calls that drive MainActivity. */
object AppTestSupport {
    val backend: BackendStandIn by lazy {
        BackendStandIn().also {
            System.setProperty("parkiti.api.url", it.url)
            System.setProperty("parkiti.routing.url", it.url.removeSuffix("api/"))
        }
    }
    private val counter = AtomicInteger()

    fun uniqueEmail(): String = "user${System.nanoTime()}${counter.incrementAndGet()}@test.ma"

    fun uniquePhone(): String = "06" + (10_000_000 + counter.incrementAndGet() * 7919 % 89_999_999).toString()

    fun start(): MainActivity {
        backend
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until the condition holds, while the IO coroutines finish. */
    fun idleUntil(timeoutMs: Long = 8000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(15)
        }
        return condition()
    }

    fun toastAfter(timeoutMs: Long = 8000, action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        idleUntil(timeoutMs) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun MainActivity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)

    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).isShown

    fun preferences() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("parkiti_data", Context.MODE_PRIVATE)
}
