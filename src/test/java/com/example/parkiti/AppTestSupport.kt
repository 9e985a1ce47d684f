/*
 * Starts one in-process HTTP backend per test JVM and points the app at it through system
 * properties. It also gives the tests helpers that create accounts, tokens and parkings through
 * ParkitiApiClient, launch MainActivity under Robolectric, and read its views, dialogs and toasts.
 * Each helper that launches the activity or creates data through the API touches backend first, so
 * the server is running and its URL is published before the app or the client needs it.
 * Asynchronous work is awaited by polling: the main looper is idled in a loop until a condition
 * holds, not for a fixed delay.
 */
package com.example.parkiti

import android.os.Looper
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/** The backend stand-in, in-process on a free port, and the calls that drive MainActivity. */
object AppTestSupport {
    /**
     * The block runs once, on first access; parkiti.routing.url is the same address with its
     * trailing "api/" removed.
     */
    val backend: BackendStandIn by lazy {
        BackendStandIn().also {
            System.setProperty("parkiti.api.url", it.url)
            System.setProperty("parkiti.routing.url", it.url.removeSuffix("api/"))
        }
    }
    private val counter = AtomicInteger()

    /**
     * nanoTime plus the shared counter keeps addresses distinct across calls in one JVM, so
     * registrations never clash on e-mail.
     */
    fun uniqueEmail(): String = "user${System.nanoTime()}${counter.incrementAndGet()}@test.ma"

    /**
     * The multiply and the modulo bind before the addition, so the suffix stays within
     * 10,000,000..99,999,998 and always has eight digits; counter 1 gives 7919, plus 10,000,000,
     * so "0610007919".
     */
    fun uniquePhone(): String = "06" + (10_000_000 + counter.incrementAndGet() * 7919 % 89_999_999).toString()

    fun start(): MainActivity {
        // Touched only for its side effect: the URL properties must be set before the activity is
        // created.
        backend
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until the condition holds, while the IO coroutines finish. */
    fun idleUntil(timeoutMs: Long = 8000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each pass drains the main looper, then sleeps so background work can post its
            // results; after the timeout it returns the condition's last value instead of
            // throwing, so the caller's assertions report the failure.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(15)
        }
        return condition()
    }

    fun toastAfter(timeoutMs: Long = 8000, action: () -> Unit): String? {
        // Clearing first keeps a toast from an earlier step from being returned; the result is
        // null if no toast appears in time.
        ShadowToast.reset()
        action()
        idleUntil(timeoutMs) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun MainActivity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)

    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).isShown

    /** The edit texts of a dialog, in order. */
    fun AlertDialog.inputs(): List<EditText> = window!!.decorView.all().filterIsInstance<EditText>()

    /**
     * Depth first with each parent before its children, which is why inputs() yields a dialog's
     * fields in layout order.
     */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    /** The view of a dialog that shows this text. */
    fun AlertDialog.view(text: String): View = window!!.decorView.all().first { it is TextView && it.text.toString() == text }

    fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    fun latestDialog(): AlertDialog {
        // Idling first lets a dialog whose showing was posted to the main looper appear; the cast
        // fails if the latest dialog is not an android.app.AlertDialog.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** An account made through the API, its e-mail verified with the code that the stand-in sent. */
    fun account(role: String, password: String = "secret123"): Pair<String, String> {
        val email = uniqueEmail()
        backend
        val api = ParkitiApiClient.service
        // Both ID-card fields are sent whatever the role, and the newest code the backend recorded
        // for this e-mail verifies the account, so it can sign in at once.
        kotlinx.coroutines.runBlocking {
            api.register(mapOf("name" to "Test $role", "email" to email, "phone" to uniquePhone(), "password" to password,
                "role" to role, "id_card_front" to "data:image/png;base64,AA", "id_card_back" to "data:image/png;base64,AA"))
            api.verifyEmail(mapOf("email" to email, "code" to backend.lastCode(email)!!))
        }
        return email to password
    }

    /** Signs in through the login form; the session's side is then shown. */
    fun signIn(role: String, credentials: Pair<String, String> = account(role)): MainActivity {
        // Without a stored token the new activity shows the login form instead of reopening a
        // saved session.
        preferences().edit().remove("api_token").commit()
        val activity = start()
        if (role == "guardian") activity.click(R.id.cardGuardianMode)
        activity.type(R.id.editEmail, credentials.first)
        activity.type(R.id.editPassword, credentials.second)
        activity.click(R.id.buttonLoginPhone)
        idleUntil { activity.shown(R.id.mainContent) }
        return activity
    }

    /** A guardian's token, from an account made through the API. */
    fun guardianToken(): String {
        // Every call registers a new guardian, so parkings made with the default token each belong
        // to a different account.
        val (email, password) = account("guardian")
        return kotlinx.coroutines.runBlocking {
            ParkitiApiClient.service.login(mapOf("email" to email, "password" to password, "role" to "guardian")).resolvedToken()!!
        }
    }

    /** A parking created through the API; its id. */
    fun parking(name: String, price: Double, latitude: Double?, longitude: Double?, total: Int = 20, available: Int? = null, token: String = guardianToken()): Int =
        kotlinx.coroutines.runBlocking {
            val api = ParkitiApiClient.service
            val body = mutableMapOf<String, Any?>("name" to name, "zone" to "Rue $name", "total" to total, "price" to price, "hours" to "08:00 - 22:00")
            // Longitude goes in only together with latitude; a null latitude creates the parking
            // with no position at all.
            if (latitude != null) body += mapOf("latitude" to latitude, "longitude" to longitude)
            val id = (api.createParking("Bearer $token", body).body()!!["id"] as Number).toInt()
            // A second request sets the counts, with occupied derived as total minus available:
            // total 12 and available 4 give occupied 8.
            if (available != null) api.updateParking("Bearer $token", mapOf("id" to id, "total" to total, "available" to available, "occupied" to total - available))
            id
        }

    /**
     * The file in which the tests read the app's api_token, account_role and profile keys.
     */
    fun preferences() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("parkiti_data", android.content.Context.MODE_PRIVATE)
}
