/*
 * Runs the app on one screen for two roles. A driver searches parkings, books and pays, gets a QR
 * ticket, opens routes and lists their reservations. A guardian keeps their own parkings, counts
 * cars in and out, scans arrival tickets and sends availability to the server. onCreate wires
 * sign-in, the driver side and the guardian side in that order, then reopens a stored session.
 * allParkings feeds renderParkings, and refreshParkingIntelligence turns it into predictions and a
 * recommendation. The guardian screens share Ref holders with small callback classes, and
 * companion functions act as the click and show handlers behind the listener classes.
 */
package com.example.parkiti

import android.Manifest
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.ai.AvailabilitySample
import com.example.parkiti.ai.ParkingDataStatus
import com.example.parkiti.ai.ParkingPrediction
import com.example.parkiti.ai.ParkingPredictionService
import com.example.parkiti.ai.ParkingRecommendation
import com.example.parkiti.ai.ParkingRecommendationCandidate
import com.example.parkiti.ai.ParkingRecommendationEngine
import com.example.parkiti.ai.PredictionConfig
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    /** A parking as the screens show it; server parkings have the id "api-<n>". */
    data class ParkingPlace(
        val id: String,
        val name: String,
        val address: String,
        val capacity: String?,
        val fee: String?,
        val hours: String?,
        val photos: List<String> = emptyList(),
        val mainPhotoIndex: Int = 0,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val coordinatesKnown: Boolean = latitude != null && longitude != null,
        val openNow: Boolean? = null,
        val sourceUpdatedAtMs: Long? = null,
        val distanceMeters: Double = -1.0,
        val availableSpaces: Int? = null,
        val rating: Double? = null,
        val ratingsCount: Int? = null,
        val reviews: List<String> = emptyList()
    )

    /** An advance booking: GMT server value, its date and time parts, and the text shown. */
    data class BookingSchedule(
        val serverValue: String,
        val dateValue: String,
        val timeValue: String,
        val displayValue: String
    )

    /** Until when a cash reservation holds the place unpaid (GMT server value). */
    data class CashReservationExpiry(val serverValue: String)

    /**
     * Lazy, so the file is opened on first use, once the activity has a context. Session keys,
     * guardian parking lists, place counts and the quick-reserve choice all live in this one file.
     */
    internal val preferences by lazy { getSharedPreferences("parkiti_data", Context.MODE_PRIVATE) }

    /** The stored session's token, blank when signed out. */
    internal fun apiToken() = preferences.getString("api_token", "").orEmpty()
    /**
     * Private, so only refreshParkingIntelligence and dataHealth use it, and only to detect jumps,
     * predict availability and read the stale threshold.
     */
    private val predictionService = ParkingPredictionService()
    private val recommendationEngine = ParkingRecommendationEngine()

    /**
     * Filled by the ID card picker as a data URL; it stays null until a picture is picked, and
     * guardian registration is refused while either side is null.
     */
    var guardianIdFrontData: String? = null
    var guardianIdBackData: String? = null
    /**
     * The list behind the driver screens. Loading the parkings replaces it, and applyLocation
     * recomputes its distances on each new fix.
     */
    var allParkings: List<ParkingPlace> = emptyList()
    lateinit var paymentPanel: View
    lateinit var confirmPaymentButton: MaterialButton
    /**
     * Stored when a reservation is confirmed and read when the ticket multiplies the hourly price.
     */
    var selectedBookingHours = 1
    /**
     * Holds ids without the "api-" prefix, which is why parkingRow strips the prefix before it
     * compares.
     */
    val serverReservationParkingIds = mutableSetOf<String>()
    var guardianSelectedParkingHandler: ((ParkingPlace) -> Unit)? = null
    /**
     * Kept between 0 and the capacity by updateGuardianPlaces; the +1 and -1 buttons start from
     * it.
     */
    var availablePlaces = 0
    /**
     * Set to true before an arrival confirmation starts; while it is true, a further scan result
     * is ignored.
     */
    var arrivalConfirmationInProgress = false
    var parkingLatitude: Double? = null
    var parkingLongitude: Double? = null
    /**
     * The form refuses to save until this is true; "Add parking" resets it, and only a GPS fix
     * taken on request sets it.
     */
    var parkingLocationDefined = false
    /**
     * While it is non-null, requestCurrentLocation registers no second listener.
     */
    var activeLocationListener: LocationListener? = null

    /**
     * Newest first, because addAppNotification inserts at index 0.
     */
    private val appNotifications = mutableListOf<Pair<String, String>>()
    /**
     * Samples per parking id; refreshParkingIntelligence appends at most one per source update
     * time.
     */
    private val availabilitySamples = mutableMapOf<String, MutableList<AvailabilitySample>>()
    private val parkingPredictions = mutableMapOf<String, ParkingPrediction>()
    private val serverInsights = mutableMapOf<String, Map<String, Any?>>()
    /**
     * Either the local engine's pick or the server's, whichever ran last. recommendedForecast is
     * set only by the server path and is reset by each local refresh.
     */
    private var recommendation: ParkingRecommendation? = null
    private var recommendedForecast: Int? = null
    /**
     * Null until the first fix; every distance stays -1 until then.
     */
    private var userLocation: Location? = null
    /**
     * Zero means no filter; otherwise it holds the view id of the active filter chip.
     */
    private var parkingFilter = 0
    /**
     * True after the last parking load failed; renderParkings then shows the server message before
     * any other.
     */
    private var serverUnavailable = false
    /**
     * Set by openPayment and read when the reservation is confirmed and the ticket is shown.
     */
    private var selectedParking: ParkingPlace? = null
    /**
     * The parking of the ticket on screen, so the ticket's directions button knows where to go.
     */
    private var ticketParking: ParkingPlace? = null
    private var bookingDate: Calendar? = null
    private var bookingTime: Pair<Int, Int>? = null
    /**
     * When true, the next location fix becomes the edited parking's coordinates instead of just
     * the user's position.
     */
    private var waitingForParkingLocation = false
    private var onParkingCoordinates: ((Double, Double) -> Unit)? = null
    /**
     * Replaced each time an ID card button is tapped, so the picker's result goes to the last
     * button pressed.
     */
    private var onIdCardPicked: ((String?) -> Unit)? = null
    private var onPhotosPicked: ((List<Uri>) -> Unit)? = null
    /**
     * Replaced at each scan, so the result goes to the parking chosen when the scan started.
     */
    private var onTicketScanned: ((String) -> Unit)? = null
    /**
     * Shared with the session callback and the login submission, so a role chosen on the form
     * carries into the signed-in screens.
     */
    private val selectedRoleId = Ref.IntRef()
    private val reservationsVisible = Ref.BooleanRef()

    /**
     * Activity result launchers must be registered before the activity starts, which field
     * initialisers satisfy. A cancelled pick gives a null uri, and the callback then receives
     * null.
     */
    private val idCardPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onIdCardPicked?.invoke(uri?.let(::readParkingImageAsDataUrl))
    }
    private val photosPicker = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        onPhotosPicked?.invoke(uris)
    }
    /**
     * A cancelled scan, or a result without SCAN_RESULT, calls nothing.
     */
    private val ticketScanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra("SCAN_RESULT")?.let { onTicketScanned?.invoke(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_main)
        UiLocalization.attach(findViewById(android.R.id.content))
        // Both lateinit fields are assigned before setUpDriverSide, which attaches the confirm
        // listener to confirmPaymentButton.
        paymentPanel = findViewById(R.id.paymentPanel)
        confirmPaymentButton = findViewById(R.id.buttonConfirmPayment)
        // Sets the default role and returns the callback that opens the signed-in screens, used
        // below for a stored session.
        val enterSession = setUpAuthentication()
        setUpDriverSide()
        setUpGuardianSide()
        findViewById<View>(R.id.buttonNotifications).setOnClickListener { showNotifications() }
        findViewById<View>(R.id.buttonLanguage).setOnClickListener { showSettingsDialog() }
        // A stored session reopens its side; an older session format is signed out.
        val token = preferences.getString("api_token", null)
        // A session is reopened only with a non-blank token and the role version 2; any other
        // stored session stays on the login panel.
        if (!token.isNullOrBlank() && preferences.getInt("session_role_version", 0) == 2) {
            // Any stored role other than "guardian" opens the driver side.
            val roleId = if (preferences.getString("account_role", null) == "guardian") R.id.cardGuardianMode else R.id.cardDriverMode
            enterSession(roleId, preferences.getString("account_name", null) ?: "Utilisateur")
        }
        // Only an existing grant is used here; nothing asks for the permission at launch.
        if (hasLocationPermission()) requestCurrentLocation()
    }

    // ---- Sign in, create an account, reset a password, sign out ----

    private fun setUpAuthentication(): (Int, String) -> Unit {
        // The form starts in login mode; the switch link flips this flag.
        val loginMode = Ref.BooleanRef().apply { element = true }
        // Reset before each submission and handed to LoginSubmission, so each attempt starts with
        // the fallback not yet tried.
        val registrationLoginFallbackAttempted = Ref.BooleanRef()
        // Driver is the default role until a card is tapped.
        selectedRoleId.element = R.id.cardDriverMode
        val emailInput = findViewById<TextInputEditText>(R.id.editEmail)
        val fullNameInput = findViewById<TextInputEditText>(R.id.editFullName)
        val phoneInput = findViewById<TextInputEditText>(R.id.editPhoneNumber)
        val passwordInput = findViewById<TextInputEditText>(R.id.editPassword)
        val emailLayout = findViewById<TextInputLayout>(R.id.emailInputLayout)
        val fullNameLayout = findViewById<TextInputLayout>(R.id.fullNameInputLayout)
        val phoneLayout = findViewById<TextInputLayout>(R.id.phoneInputLayout)
        val passwordLayout = findViewById<TextInputLayout>(R.id.passwordInputLayout)
        val authTitle = findViewById<TextView>(R.id.textAuthTitle)
        val authSubtitle = findViewById<TextView>(R.id.textAuthSubtitle)
        val authLogo = findViewById<View>(R.id.imageAuthLogo)
        val authScroll = findViewById<ScrollView>(R.id.authScroll)
        val authForm = findViewById<LinearLayout>(R.id.authForm)
        val switchText = findViewById<TextView>(R.id.textSwitchToLogin)
        val switchRow = findViewById<View>(R.id.authSwitchRow)
        val forgotText = findViewById<TextView>(R.id.textForgotPassword)
        val driverTitle = findViewById<TextView>(R.id.textDriverRoleTitle)
        val driverSubtitle = findViewById<TextView>(R.id.textDriverRoleSubtitle)
        val guardianTitle = findViewById<TextView>(R.id.textGuardianRoleTitle)
        val guardianSubtitle = findViewById<TextView>(R.id.textGuardianRoleSubtitle)
        val fullNameLabel = findViewById<TextView>(R.id.fullNameLabel)
        val emailLabel = findViewById<TextView>(R.id.emailLabel)
        val phoneLabel = findViewById<TextView>(R.id.phoneLabel)
        val passwordLabel = findViewById<TextView>(R.id.passwordLabel)
        val loginButton = findViewById<MaterialButton>(R.id.buttonLoginPhone)
        val roleSelection = findViewById<View>(R.id.roleSelection)
        val identityDocuments = findViewById<View>(R.id.guardianIdentityDocuments)
        // One closure redraws the form, so the role cards, the switch link and the first display
        // all apply the same rules.
        val applyAuthMode = {
            updateAuthMode(
                loginMode, authTitle, authSubtitle, authLogo, roleSelection, fullNameLabel, fullNameLayout,
                identityDocuments, selectedRoleId, driverTitle, driverSubtitle, guardianTitle, guardianSubtitle,
                emailLabel, phoneLabel, passwordLabel, phoneLayout, emailInput, forgotText, loginButton, switchText,
                emailLayout, passwordLayout, authScroll, authForm, fullNameInput, phoneInput, passwordInput, switchRow
            )
        }
        // A role card only records the card id; the rest of the form derives from it in
        // updateAuthMode.
        listOf(R.id.cardDriverMode, R.id.cardGuardianMode).forEach { cardId ->
            findViewById<View>(cardId).setOnClickListener {
                selectedRoleId.element = cardId
                applyAuthMode()
            }
        }
        switchText.setOnClickListener {
            loginMode.element = !loginMode.element
            applyAuthMode()
        }
        // Draws the initial login form before any click.
        applyAuthMode()
        val frontButton = findViewById<MaterialButton>(R.id.buttonGuardianIdFront)
        val backButton = findViewById<MaterialButton>(R.id.buttonGuardianIdBack)
        // Each button stores its own side, and the ID card picker has already turned the image
        // into a data URL.
        frontButton.setOnClickListener { pickIdCard(frontButton) { guardianIdFrontData = it } }
        backButton.setOnClickListener { pickIdCard(backButton) { guardianIdBackData = it } }
        // The field's content is passed as it is; the dialog keeps it only when it contains '@'.
        forgotText.setOnClickListener { showForgotPasswordDialog(emailInput.text?.toString()?.trim().orEmpty()) }

        // This single callback serves both the stored session in onCreate and the sign-in
        // submission below.
        val enterSession = AuthenticatedSessionCallback(
            selectedRoleId, reservationsVisible, findViewById(R.id.loginPanel), findViewById(R.id.mainContent), this,
            findViewById(R.id.textGuardianGreeting), findViewById(R.id.textReservationsState),
            findViewById(R.id.reservationsList), findViewById(R.id.panelDriver), findViewById(R.id.driverReservationsPanel),
            findViewById(R.id.driverTabs), findViewById(R.id.panelGuardian), findViewById(R.id.buttonNotifications),
            findViewById(R.id.textDriverSearchTitle), findViewById(R.id.driverSearchBar)
        )
        loginButton.setOnClickListener {
            // Errors from an earlier attempt are cleared first, so only the current problem is
            // shown.
            listOf(emailLayout, fullNameLayout, phoneLayout, passwordLayout).forEach { it.error = null }
            val isLogin = loginMode.element
            val guardian = selectedRoleId.element == R.id.cardGuardianMode
            val fullName = fullNameInput.text?.toString()?.trim().orEmpty()
            val email = emailInput.text?.toString()?.trim().orEmpty()
            // Only digits are kept, so "+212 6 12 34 56 78" becomes "212612345678".
            val phoneDigits = phoneInput.text?.toString().orEmpty().filter(Char::isDigit)
            val password = passwordInput.text?.toString().orEmpty()
            // Empty fields are refused here, before any request is sent.
            val missing = when {
                // The checks run in order and stop at the first match, so with both name and email
                // blank only the name field is flagged.
                !isLogin && fullName.isBlank() -> fullNameLayout to R.string.full_name_required
                // Login mode accepts an email or a phone number, so its message differs from the
                // registration one.
                email.isBlank() -> emailLayout to if (isLogin) R.string.email_or_phone_required else R.string.email_required
                !isLogin && phoneDigits.isBlank() -> phoneLayout to R.string.phone_required
                password.isBlank() -> passwordLayout to R.string.password_required
                else -> null
            }
            if (missing != null) {
                missing.first.error = getString(missing.second)
                hapticFeedback(false)
                return@setOnClickListener
            }
            // A guardian's registration needs both sides of the ID card; login does not.
            if (!isLogin && guardian && (guardianIdFrontData == null || guardianIdBackData == null)) {
                Toast.makeText(this, "Ajoutez le recto et le verso de votre carte nationale", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // In login mode the email field takes an email or a phone number.
            val identifier = if (isLogin && '@' !in email) "phone" to email.filter(Char::isDigit) else "email" to email.lowercase(Locale.ROOT)
            registrationLoginFallbackAttempted.element = false
            // The button is disabled before the request, so a second tap cannot send a duplicate.
            loginButton.isEnabled = false
            // The identifier pair and the password together form the credential map sent to the
            // server.
            val submission = LoginSubmission(
                this, isLogin, if (guardian) "guardian" else "driver", fullName, email, phoneDigits, password,
                selectedRoleId.element, registrationLoginFallbackAttempted, selectedRoleId, emailInput, fullNameInput,
                phoneInput, passwordInput, emailLayout, fullNameLayout, phoneLayout, passwordLayout, authTitle,
                authSubtitle, authLogo, authScroll, authForm, switchText, switchRow, forgotText, driverTitle,
                driverSubtitle, guardianTitle, guardianSubtitle, fullNameLabel, emailLabel, phoneLabel, passwordLabel,
                loginButton, roleSelection, identityDocuments, loginMode, enterSession, identifier.second,
                mapOf(identifier, "password" to password)
            )
            lifecycleScope.launch { submission.submit() }
        }
        // Only the stored session and the password are cleared; the email field keeps its text for
        // the next sign-in.
        val logout = View.OnClickListener {
            clearStoredSession()
            findViewById<View>(R.id.mainContent).visibility = View.GONE
            findViewById<View>(R.id.loginPanel).visibility = View.VISIBLE
            passwordInput.text?.clear()
        }
        // Both sides share one listener, so sign-out behaves the same for each role.
        findViewById<View>(R.id.buttonDriverLogout).setOnClickListener(logout)
        findViewById<View>(R.id.buttonGuardianLogout).setOnClickListener(logout)
        return enterSession
    }

    private fun pickIdCard(button: MaterialButton, store: (String?) -> Unit) {
        // Each call replaces the previous callback, so only the button tapped last receives the
        // picked image.
        onIdCardPicked = { data ->
            store(data)
            if (data != null) button.text = "${button.text.toString().removeSuffix(" ✓")} ✓"
        }
        idCardPicker.launch("image/*")
    }

    /**
     * Redraws the sign-in form from loginMode and selectedRoleId alone, so it can run after either
     * one changes.
     */
    fun updateAuthMode(
        loginMode: Ref.BooleanRef,
        authTitle: TextView,
        authSubtitle: TextView,
        authLogo: View,
        roleSelection: View,
        fullNameLabel: TextView,
        fullNameInputLayout: TextInputLayout,
        guardianIdentityDocuments: View,
        selectedRoleId: Ref.IntRef,
        driverRoleTitle: TextView,
        driverRoleSubtitle: TextView,
        guardianRoleTitle: TextView,
        guardianRoleSubtitle: TextView,
        emailLabel: TextView,
        phoneLabel: TextView,
        passwordLabel: TextView,
        phoneInputLayout: TextInputLayout,
        emailInput: TextInputEditText,
        forgotPasswordText: TextView,
        loginButton: MaterialButton,
        switchToLoginText: TextView,
        emailInputLayout: TextInputLayout,
        passwordInputLayout: TextInputLayout,
        authScroll: ScrollView,
        authForm: LinearLayout,
        fullNameInput: TextInputEditText,
        phoneInput: TextInputEditText,
        passwordInput: TextInputEditText,
        authSwitchRow: View
    ) {
        val login = loginMode.element
        val guardian = selectedRoleId.element == R.id.cardGuardianMode
        authTitle.setText(if (login) R.string.auth_login else R.string.auth_create_account)
        authSubtitle.setText(if (login) R.string.auth_login_subtitle else R.string.auth_create_subtitle)
        loginButton.setText(if (login) R.string.auth_login else R.string.create_my_account)
        switchToLoginText.setText(if (login) R.string.login_or_create else R.string.already_have_account)
        emailLabel.text = if (login) "Email ou téléphone" else "Email"
        // Name and phone belong to registration only.
        val registerOnly = if (login) View.GONE else View.VISIBLE
        listOf(fullNameLabel, fullNameInputLayout, phoneLabel, phoneInputLayout).forEach { it.visibility = registerOnly }
        // ID card uploads are shown only when a guardian is registering.
        guardianIdentityDocuments.visibility = if (!login && guardian) View.VISIBLE else View.GONE
        forgotPasswordText.visibility = if (login) View.VISIBLE else View.GONE
        // The selected card stands out; the other keeps the neutral outline.
        listOf(R.id.cardDriverMode to !guardian, R.id.cardGuardianMode to guardian).forEach { (id, selected) ->
            findViewById<MaterialCardView>(id).strokeColor =
                getColor(if (selected) R.color.parkiti_login_role_selected else R.color.parkiti_line)
        }
        // The role titles follow the same selection as the card outlines.
        listOf(driverRoleTitle to !guardian, guardianRoleTitle to guardian).forEach { (title, selected) ->
            title.setTextColor(getColor(if (selected) R.color.parkiti_primary else R.color.parkiti_text))
        }
        // A mode or role change clears every field error, so errors from the other form do not
        // linger.
        listOf(emailInputLayout, passwordInputLayout, fullNameInputLayout, phoneInputLayout).forEach { it.error = null }
        // The form returns to the top, because its height changes with the mode.
        authScroll.scrollTo(0, 0)
    }

    fun hapticFeedback(success: Boolean) {
        window.decorView.performHapticFeedback(
            if (success) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.REJECT
        )
    }

    /**
     * Walks the whole cause chain until a null cause, so a wrapper exception around a socket
     * timeout still counts as a network failure.
     */
    fun isTransientNetworkFailure(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any { it is IOException }

    /** Up to three attempts, 400 ms then 800 ms apart, while the failure is a network one. */
    suspend fun <T> retryTransientNetworkRequest(block: suspend () -> T): T {
        // Two guarded attempts, then a final unguarded one at the end whose failure goes to the
        // caller.
        repeat(2) { attempt ->
            try {
                return block()
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine can stop. A failure that is not a
                // network one is rethrown at once without waiting.
                if (e is CancellationException || !isTransientNetworkFailure(e)) throw e
                // The wait grows with the attempt: 400 ms after the first failure, 800 ms after
                // the second.
                delay(400L * (attempt + 1))
            }
        }
        return block()
    }

    /**
     * A case-insensitive substring match, so "Email already taken" counts as a duplicate.
     */
    fun isDuplicateRegistrationMessage(message: String): Boolean =
        listOf("déjà", "deja", "already", "exist", "duplicate").any { message.contains(it, ignoreCase = true) }

    fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Request code 2 keeps it
        // apart from the location request, which uses code 1.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
    }

    /**
     * Removes only the session keys; guardian parking lists and other stored values are kept.
     */
    fun clearStoredSession() {
        preferences.edit()
            .remove("api_token").remove("account_name").remove("account_role")
            .remove("account_owner_key").remove("session_role_version")
            .apply()
    }

    /**
     * Waits for the 6-digit code that register sent by email. The reply of verify-email, which
     * carries the session token, or null when the dialog is cancelled.
     */
    suspend fun awaitEmailVerification(api: ParkitiApi, email: String): LoginResponse? = withContext(Dispatchers.Main) {
        // withContext(Dispatchers.Main) makes the dialog get built and shown on the UI thread,
        // whatever the caller's dispatcher.
        try {
            // The coroutine stays suspended until one of the dialog's listeners resumes or cancels
            // the continuation.
            suspendCancellableCoroutine { continuation ->
                val codeInput = TextInputEditText(this@MainActivity).apply { inputType = InputType.TYPE_CLASS_NUMBER }
                val codeLayout = TextInputLayout(this@MainActivity).apply { hint = "Code à 6 chiffres"; addView(codeInput) }
                // Verify and resend get null listeners at creation, so their actual handlers come
                // from the show listener.
                val dialog = AlertDialog.Builder(this@MainActivity)
                    .setTitle("Vérifiez votre email")
                    .setMessage("Saisissez le code envoyé à $email")
                    .setView(codeLayout)
                    .setPositiveButton("Vérifier", null)
                    .setNeutralButton("Renvoyer", null)
                    .setNegativeButton(R.string.cancel, CancelOnClickListener(continuation))
                    .create()
                dialog.setOnShowListener(EmailVerificationShowListener(dialog, this@MainActivity, codeInput, codeLayout, continuation, api, email))
                dialog.setOnCancelListener(RequestEmailVerificationCancelListener(continuation))
                // invokeOnCancellation can run on any thread, so the dismissal is moved to the UI
                // thread.
                continuation.invokeOnCancellation { runOnUiThread(DismissDialogRunnable(dialog)) }
                dialog.show()
            }
        } catch (_: CancellationException) {
            null
        }
    }

    private fun showForgotPasswordDialog(prefill: String) {
        // Only a value containing '@' is prefilled; a phone number typed in the login field leaves
        // the box empty.
        val emailInput = TextInputEditText(this).apply { setText(prefill.takeIf { '@' in it }) }
        val emailLayout = TextInputLayout(this).apply { hint = "Email"; addView(emailInput) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.forgot_password)
            .setView(emailLayout)
            .setPositiveButton(R.string.send, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The send handler is attached after show, replacing the button's default click. The
        // dialog therefore stays open while the email is blank or the request is running.
        dialog.setOnShowListener {
            val sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            sendButton.setOnClickListener {
                val email = emailInput.text?.toString()?.trim().orEmpty()
                if (email.isBlank()) {
                    emailLayout.error = getString(R.string.email_required)
                    return@setOnClickListener
                }
                emailLayout.error = null
                // Disabled so a second tap cannot send a second request; submitForgotPassword
                // receives the button.
                sendButton.isEnabled = false
                lifecycleScope.launch { submitForgotPassword(emailLayout, dialog, email, sendButton) }
            }
        }
        dialog.show()
    }

    fun showResetPasswordDialog(email: String) {
        // Index 0 is the numeric code; indexes 1 and 2 are masked password fields.
        val inputs = listOf("Code à 6 chiffres", "Nouveau mot de passe", "Confirmez le mot de passe").mapIndexed { index, label ->
            val input = TextInputEditText(this).apply {
                inputType = if (index == 0) InputType.TYPE_CLASS_NUMBER
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            input to TextInputLayout(this).apply { hint = label; addView(input) }
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            inputs.forEach { addView(it.second) }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Nouveau mot de passe")
            .setMessage("Code envoyé à $email")
            .setView(form)
            .setPositiveButton("Valider", null)
            .setNeutralButton("Renvoyer", null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // As in the forgot-password dialog, the buttons get their handlers after show, so a failed
        // check leaves the dialog open.
        dialog.setOnShowListener {
            val resetButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val resendButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            val (codeInput, codeLayout) = inputs[0]
            resetButton.setOnClickListener {
                // Every field is trimmed, including the passwords, before the checks and the
                // request.
                val values = inputs.map { it.first.text?.toString()?.trim().orEmpty() }
                inputs.forEach { it.second.error = null }
                when {
                    // The checks stop at the first failure: the code must be exactly six digits,
                    // so "12345" or "12a456" are refused.
                    !values[0].matches(Regex("""\d{6}""")) -> codeLayout.error = "Saisissez le code à 6 chiffres reçu par email"
                    // A new password needs at least six characters.
                    values[1].length < 6 -> inputs[1].second.error = "6 caractères minimum"
                    values[1] != values[2] -> inputs[2].second.error = "Les mots de passe ne correspondent pas"
                    else -> {
                        // Both action buttons are disabled while the reset request runs.
                        resetButton.isEnabled = false
                        resendButton.isEnabled = false
                        lifecycleScope.launch {
                            submitResetPassword(codeLayout, email, dialog, resetButton, resendButton, values[0], values[1], values[2])
                        }
                    }
                }
            }
            resendButton.setOnClickListener {
                resendButton.isEnabled = false
                // The resend runs in the activity's scope, with its button disabled until the
                // request handles it.
                lifecycleScope.launch { resendPasswordResetCode(codeInput, codeLayout, dialog, resendButton, email) }
            }
        }
        dialog.show()
    }

    /**
     * The error body is read first; OkHttp lets a body be read only once, so call this once per
     * response. A successful body is serialised back to JSON text.
     */
    fun passwordResetResponseBody(response: Response<Map<String, Any>>): String? =
        response.errorBody()?.string() ?: response.body()?.let { Gson().toJson(it) }

    fun isSuccessfulPasswordResetResponse(response: Response<Map<String, Any>>): Boolean {
        // Without a body, the HTTP status decides.
        val body = response.body() ?: return response.isSuccessful
        // With a body, the reset counts as successful unless "success" is exactly false or an
        // "error" key holds a value; {"message":"ok"} counts as success.
        return body["success"] != false && body["error"] == null
    }

    /**
     * The server's own message wins over the built-in messages chosen by status.
     */
    fun passwordResetErrorMessage(code: Int, body: String?, isRequest: Boolean): String =
        extractApiErrorMessage(body) ?: when {
            // 429 comes first, so too many attempts get the same message for a request and for a
            // reset.
            code == 429 -> "Trop de tentatives. Patientez avant de réessayer."
            code == 404 && isRequest -> "Aucun compte n'est associé à cet email"
            isRequest -> "Impossible d'envoyer le code pour le moment"
            else -> "Code invalide ou expiré"
        }

    /**
     * Non-JSON text, and JSON without a non-blank "error" or "message", give null.
     * {"error":"","message":"Code expiré"} gives "Code expiré".
     */
    fun extractApiErrorMessage(body: String?): String? = body?.let {
        runCatching {
            val json = JSONObject(it)
            json.optString("error").ifBlank { json.optString("message") }
        }.getOrNull()?.takeIf(String::isNotBlank)
    }

    // ---- Driver side: parkings, reservation, ticket, my reservations, notifications ----

    private fun setUpDriverSide() {
        val filters = listOf(R.id.filterNearest, R.id.filterCheapest, R.id.filterOpenNow)
        // Tapping the active filter switches it off, so at most one filter is on.
        filters.forEach { id ->
            findViewById<View>(id).setOnClickListener {
                parkingFilter = if (parkingFilter == id) 0 else id
                // The nearest filter also asks for a fresh position, so distances are current when
                // sorting.
                if (id == R.id.filterNearest) requestCurrentLocation()
                renderParkings()
            }
        }
        findViewById<EditText>(R.id.editParkingSearch).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit of the search text redraws the list immediately.
            override fun afterTextChanged(editable: android.text.Editable?) = renderParkings()
        })
        val reservationsPanel = findViewById<View>(R.id.driverReservationsPanel)
        val reservationsState = findViewById<TextView>(R.id.textReservationsState)
        val reservationsList = findViewById<LinearLayout>(R.id.reservationsList)
        // reservationsVisible is also read by showPanel, so the chosen tab survives a session
        // reopen.
        findViewById<View>(R.id.buttonDriverPlacesTab).setOnClickListener {
            reservationsVisible.element = false
            reservationsPanel.visibility = View.GONE
            findViewById<View>(R.id.panelDriver).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.buttonDriverReservationsTab).setOnClickListener {
            reservationsVisible.element = true
            reservationsPanel.visibility = View.VISIBLE
            findViewById<View>(R.id.panelDriver).visibility = View.GONE
            // The reservations are reloaded each time the tab opens.
            loadMyReservations(reservationsState, reservationsList)
        }
        findViewById<View>(R.id.buttonRefreshReservations).setOnClickListener { loadMyReservations(reservationsState, reservationsList) }
        findViewById<View>(R.id.buttonClosePayment).setOnClickListener { paymentPanel.visibility = View.GONE }
        findViewById<View>(R.id.buttonCloseTicket).setOnClickListener { findViewById<View>(R.id.ticketPanel).visibility = View.GONE }
        findViewById<View>(R.id.buttonTicketDirections).setOnClickListener { ticketParking?.let(::openDirections) }
        // The recommended parking is preferred; without one, the parking that DistanceComparator
        // ranks first is used.
        findViewById<View>(R.id.buttonNearestDirections).setOnClickListener {
            (allParkings.firstOrNull { it.id == recommendation?.parkingId } ?: allParkings.minWithOrNull(DistanceComparator()))
                ?.let(::openDirections)
        }
        val schedulePanel = findViewById<View>(R.id.prebookingSchedulePanel)
        val summary = findViewById<TextView>(R.id.textPrebookingSummary)
        // Unchecked events are ignored, so a switch between the two buttons is handled once.
        findViewById<MaterialButtonToggleGroup>(R.id.bookingTypeToggleGroup).addOnButtonCheckedListener { _, id, checked ->
            if (checked) schedulePanel.visibility = if (id == R.id.buttonBookingLater) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.buttonBookingDate).setOnClickListener {
            val today = Calendar.getInstance()
            // Calendar months are 0-based, as are the months DatePickerDialog passes back.
            android.app.DatePickerDialog(this, { _, year, month, day ->
                bookingDate = Calendar.getInstance().apply { clear(); set(year, month, day) }
                // The summary asks for the missing time until both date and time are known.
                summary.text = bookingSchedule()?.displayValue ?: "Choisissez l'heure d'arrivée"
            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
        }
        findViewById<View>(R.id.buttonBookingTime).setOnClickListener {
            // The default hour is the next hour; at 23:40 that is 24, which openTimeDialog lowers
            // to 23.
            openTimeDialog(this, "Heure d'arrivée", "Valider", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) { hour, minute ->
                bookingTime = hour to minute
                summary.text = bookingSchedule()?.displayValue ?: "Choisissez la date d'arrivée"
            }
        }
        val durationLayout = findViewById<TextInputLayout>(R.id.bookingDurationInputLayout)
        confirmPaymentButton.setOnClickListener {
            // Without a selected parking the tap does nothing.
            val parking = selectedParking ?: return@setOnClickListener
            durationLayout.error = null
            val hours = findViewById<EditText>(R.id.editBookingDuration).text.toString().trim().toIntOrNull()
            // Blank or non-numeric text gives null, so it fails the same check as 0 or 25.
            if (hours == null || hours !in 1..24) {
                durationLayout.error = "Indiquez une durée entre 1 et 24 heures"
                hapticFeedback(false)
                return@setOnClickListener
            }
            val later = findViewById<MaterialButtonToggleGroup>(R.id.bookingTypeToggleGroup).checkedButtonId == R.id.buttonBookingLater
            val schedule = if (later) bookingSchedule() else null
            // A later booking needs both a date and a time.
            if (later && schedule == null) {
                Toast.makeText(this, "Choisissez la date et l'heure d'arrivée", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Every state except bank transfer counts as cash, including no button checked at all.
            val cash = findViewById<MaterialButtonToggleGroup>(R.id.paymentMethodToggleGroup).checkedButtonId != R.id.buttonBankTransferPayment
            // A cash reservation holds the place 30 minutes past the arrival time.
            val arrivalMs = schedule?.let { gmtDateFormat("yyyy-MM-dd HH:mm:ss").parse(it.serverValue)?.time } ?: System.currentTimeMillis()
            val cashExpiry = if (cash) CashReservationExpiry(gmtDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(arrivalMs + 30 * 60_000L))) else null
            // Stored before the request, because the ticket reads it once the server answers.
            selectedBookingHours = hours
            // Disabled so a second tap cannot send a second reservation while this one runs.
            confirmPaymentButton.isEnabled = false
            lifecycleScope.launch {
                confirmReservation(
                    parking, if (cash) "cash" else "bank_transfer", schedule, cashExpiry, reservationsState, reservationsList,
                    apiToken()
                )
            }
        }
    }

    /**
     * Null until both a date and a time are chosen.
     */
    private fun bookingSchedule(): BookingSchedule? {
        val date = bookingDate ?: return null
        val (hour, minute) = bookingTime ?: return null
        // A clone, so the stored date keeps no time fields.
        val local = (date.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
        // The chosen time is device-local, while the server values are GMT. On a device at GMT+1,
        // 00:30 local is sent as 23:30 on the previous day, and the summary still shows 00:30.
        return BookingSchedule(
            serverValue = gmtDateFormat("yyyy-MM-dd HH:mm:ss").format(local),
            dateValue = gmtDateFormat("yyyy-MM-dd").format(local),
            timeValue = gmtDateFormat("HH:mm").format(local),
            displayValue = SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.FRANCE).format(local)
        )
    }

    suspend fun fetchParkingsFromDashboard(): List<Parking> {
        val token = apiToken()
        val api = ParkitiApiClient.service
        // Without a token the public list is used; otherwise the request carries a Bearer header.
        return if (token.isBlank()) api.getParkings().data else api.getParkingsAuthenticated("Bearer $token").data
    }

    fun Parking.toParkingPlace(): ParkingPlace? {
        // Parkings with a blank name are dropped by the caller's mapping.
        if (name.isBlank()) return null
        // The photos field wins; mainPhoto is used only when it yields no source.
        val photoList = photoSources(photos).ifEmpty { photoSources(mainPhoto) }
        // A price of 0 or less becomes "no", meaning free, and "12.0" becomes "12". The main photo
        // index is clamped to the list, so 5 with three photos gives 2. A status outside both word
        // lists gives openNow null, meaning unknown. Missing availability is derived as total
        // minus occupied.
        val place = ParkingPlace(
            id = "api-$id",
            name = name,
            address = zone,
            capacity = total.toString(),
            fee = if (price <= 0.0) "no" else price.toString().removeSuffix(".0"),
            hours = hours,
            photos = photoList,
            mainPhotoIndex = (mainPhotoIndex ?: 0).coerceIn(0, (photoList.size - 1).coerceAtLeast(0)),
            latitude = latitude,
            longitude = longitude,
            openNow = when (status.lowercase(Locale.ROOT)) {
                "open", "ouvert", "active", "available" -> true
                "closed", "ferme", "fermé", "full", "complet" -> false
                else -> null
            },
            sourceUpdatedAtMs = updatedAt?.let { runCatching { gmtDateFormat("yyyy-MM-dd HH:mm:ss").parse(it)?.time }.getOrNull() },
            availableSpaces = available ?: occupied?.let { total - it },
            rating = rating,
            ratingsCount = ratingsCount,
            reviews = reviews.orEmpty().map { review ->
                val stars = (review["rating"] as? Number)?.toInt() ?: 0
                "${"★".repeat(stars)} ${review["author"] ?: ""} ${review["comment"] ?: ""}".trim()
            }
        )
        // The distance uses the user's position at conversion time; applyLocation recomputes it
        // later.
        return place.copy(distanceMeters = distanceTo(place))
    }

    /**
     * Recursive: arrays are flattened, strings kept when not blank, and objects read through "url"
     * then "src". [{"url":"a"},"b",""] gives ["a","b"].
     */
    private fun photoSources(element: JsonElement?): List<String> = when {
        element == null || element.isJsonNull -> emptyList()
        element.isJsonArray -> (element as JsonArray).flatMap { photoSources(it) }
        element.isJsonPrimitive -> listOf(element.asString).filter(String::isNotBlank)
        else -> element.asJsonObject.let { photoSources(it.get("url") ?: it.get("src")) }
    }

    private fun distanceTo(parking: ParkingPlace): Double {
        // -1 marks an unknown distance, and the screens print "Distance indisponible" for it.
        val here = userLocation ?: return -1.0
        if (parking.latitude == null || parking.longitude == null) return -1.0
        val result = FloatArray(1)
        // Location.distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(here.latitude, here.longitude, parking.latitude, parking.longitude, result)
        return result[0].toDouble()
    }

    /**
     * Free parkings sort as 0. A missing or non-numeric fee gives null.
     */
    fun feeSortValue(place: ParkingPlace): Double? = if (place.fee == "no") 0.0 else place.fee?.toDoubleOrNull()

    /**
     * Rounded to whole dirhams, so 7.5 shows as 8; an unknown fee shows as 0.
     */
    fun estimatedPricePerHour(parking: ParkingPlace): Int = feeSortValue(parking)?.let { Math.round(it).toInt() } ?: 0

    fun currentAvailableSpaces(parking: ParkingPlace): Int? = parking.availableSpaces

    fun renderParkings() {
        val container = findViewById<LinearLayout>(R.id.parkingListContainer)
        val title = findViewById<TextView>(R.id.textParkingResultsTitle)
        val message = findViewById<TextView>(R.id.textParkingResultsMessage)
        val query = findViewById<EditText>(R.id.editParkingSearch).text.toString().trim()
        // A blank query keeps every parking; otherwise the name or the address must contain it,
        // ignoring case.
        val searched = allParkings.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true) || it.address.contains(query, ignoreCase = true)
        }
        val shown = when (parkingFilter) {
            R.id.filterNearest -> searched.sortedWith(DistanceComparator())
            R.id.filterCheapest -> searched.sortedWith(FallbackDistanceComparator(FeeThenComparator({ _, _ -> 0 }, this)))
            // Only parkings known to be open are kept; those with an unknown status are left out.
            R.id.filterOpenNow -> searched.filter { it.openNow == true }.sortedWith(DistanceComparator())
            else -> searched
        }
        title.text = resources.getQuantityString(R.plurals.parking_results_found, shown.size, shown.size)
        // A failed load wins over every other message, even while parkings from an earlier load
        // are still listed.
        message.text = when {
            serverUnavailable -> getString(R.string.parking_server_unavailable)
            allParkings.isEmpty() -> getString(R.string.parking_empty_results)
            shown.isEmpty() && query.isNotBlank() -> getString(R.string.parking_search_no_results, query)
            shown.isEmpty() -> getString(R.string.parking_filter_no_results)
            else -> getString(R.string.parking_results_loaded)
        }
        // The recommendation line is emptied when there is no recommendation or its parking is not
        // in the list.
        val best = allParkings.firstOrNull { it.id == recommendation?.parkingId }
        findViewById<TextView>(R.id.textNearestParkingName).text = best?.let { recommendationText(it) } ?: ""
        // The whole list is rebuilt on each call, so rows never go stale after a filter, search or
        // reload.
        container.removeAllViews()
        // The quick reservation button appears only when some parking is loaded.
        if (allParkings.isNotEmpty()) {
            container.addView(MaterialButton(this).apply {
                text = "Réservation rapide"
                setOnClickListener { showQuickReserveLotSelectionDialog() }
            })
        }
        shown.forEach { parking -> container.addView(parkingRow(parking)) }
    }

    private fun recommendationText(parking: ParkingPlace): String {
        val label = if (parking.distanceMeters >= 0) {
            getString(R.string.parking_recommended_with_distance, parking.name, formatDistance(parking.distanceMeters))
        } else {
            getString(R.string.parking_recommended_label, parking.name)
        }
        // Reason phrases arrive in French; the known ones map to string resources. The "best
        // balance" phrase also maps to a resource, and any other phrase is shown as it stands.
        val reasonIds = mapOf(
            "bonne disponibilité actuelle" to R.string.parking_reason_availability,
            "faible risque de saturation" to R.string.parking_reason_low_saturation,
            "proche de votre position" to R.string.parking_reason_nearby,
            "tarif avantageux" to R.string.parking_reason_price,
            "données récentes" to R.string.parking_reason_fresh_data
        )
        val reasons = recommendation?.explanation.orEmpty().map { reason ->
            reasonIds[reason]?.let(::getString) ?: reason.takeUnless { it == "meilleur équilibre selon les données disponibles" }
                ?: getString(R.string.parking_reason_best_balance)
        }
        // The server's forecast wins; otherwise the first point of the local forecast is shown,
        // and with neither the line is left out.
        val forecast = (recommendedForecast ?: parkingPredictions[parking.id]?.forecast?.firstOrNull()?.availableSpaces)
            ?.let { "\nPlaces prévues dans 1 h : $it" }.orEmpty()
        return label + "\n" + getString(R.string.parking_recommended_by_ai, reasons.joinToString(getString(R.string.conjunction_and))) + forecast
    }

    /**
     * Metres are truncated, so 850.7 gives "850 m"; 1234 gives "1.2 km", with a dot from
     * Locale.US.
     */
    private fun formatDistance(meters: Double): String =
        if (meters < 1000) "${meters.toInt()} m" else String.format(Locale.US, "%.1f km", meters / 1000)

    private fun parkingRow(parking: ParkingPlace): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(getColor(R.color.parkiti_surface))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the margin separates the rows.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 16 }
        }
        // Only the main photo is shown, and a parking without photos gets no image view.
        parking.photos.getOrNull(parking.mainPhotoIndex)?.let { source ->
            val image = ImageView(this).apply { tag = source; layoutParams = LinearLayout.LayoutParams(-1, 300) }
            row.addView(image)
            lifecycleScope.launch { loadAndShowParkingPhoto(image, source) }
        }
        // When availability is unknown, the line further down falls back to the capacity.
        val places = parking.availableSpaces?.let { resources.getQuantityString(R.plurals.parking_results_available, it, it) }
        // Null lines are dropped before indexing, so index 0 is always the name, drawn larger and
        // darker.
        listOf(
            parking.name,
            parking.address.ifBlank { "Adresse : non renseignée" },
            if (parking.fee == "no") "Gratuit" else parking.fee?.let { "Tarif : $it DH / h" } ?: "Tarif : non renseigné",
            places ?: "Capacité : ${parking.capacity ?: "non renseignée"}",
            parking.rating?.let { getString(R.string.rating_summary, it, parking.ratingsCount ?: 0) },
            when (parking.openNow) { true -> "Ouvert"; false -> "Fermé"; null -> "Horaires : ${parking.hours ?: "non renseignés"}" },
            if (parking.distanceMeters >= 0) formatDistance(parking.distanceMeters) else "Distance indisponible",
            if (parking.id.removePrefix("api-") in serverReservationParkingIds) "Vous avez une réservation ici" else null
        ).filterNotNull().forEachIndexed { index, text ->
            row.addView(TextView(this).apply {
                this.text = text
                setTextColor(getColor(if (index == 0) R.color.parkiti_text else R.color.parkiti_text_muted))
                if (index == 0) textSize = 18f
            })
        }
        row.addView(MaterialButton(this).apply {
            text = "Réserver"
            // Booking is refused only for parkings known to be closed; an unknown status still
            // allows it.
            isEnabled = parking.openNow != false
            setOnClickListener { openPayment(parking) }
        })
        row.addView(MaterialButton(this).apply {
            setText(R.string.directions)
            setOnClickListener { openDirections(parking) }
        })
        row.addView(MaterialButton(this).apply {
            text = "Avis"
            setOnClickListener { fetchReviews(parking) }
        })
        return row
    }

    internal fun openPayment(parking: ParkingPlace, arrival: Calendar? = null) {
        selectedParking = parking
        // No arrival means an immediate booking; an arrival switches to the later-booking panel.
        findViewById<MaterialButtonToggleGroup>(R.id.bookingTypeToggleGroup)
            .check(if (arrival == null) R.id.buttonBookingNow else R.id.buttonBookingLater)
        if (arrival != null) {
            // The caller's calendar is stored as it is; bookingSchedule clones it before adding
            // the time.
            bookingDate = arrival
            bookingTime = arrival.get(Calendar.HOUR_OF_DAY) to arrival.get(Calendar.MINUTE)
            findViewById<TextView>(R.id.textPrebookingSummary).text = bookingSchedule()?.displayValue
        }
        findViewById<TextView>(R.id.textCashPaymentParkingName).text = parking.name
        findViewById<TextView>(R.id.textCashPaymentAmount).text =
            if (parking.fee == "no") "Gratuit" else "Tarif : ${estimatedPricePerHour(parking)} DH / h"
        // The ticket is hidden so the payment and ticket panels never show at the same time.
        findViewById<View>(R.id.ticketPanel).visibility = View.GONE
        paymentPanel.visibility = View.VISIBLE
    }

    private fun openDirections(parking: ParkingPlace) {
        val intent = Intent(this, DirectionsActivity::class.java)
            .putExtra("parking_name", parking.name)
        // Coordinates are added only when known; the directions screen needs both halves of a
        // position to use it.
        parking.latitude?.let { intent.putExtra("parking_latitude", it) }
        parking.longitude?.let { intent.putExtra("parking_longitude", it) }
        userLocation?.let { intent.putExtra("user_latitude", it.latitude).putExtra("user_longitude", it.longitude) }
        startActivity(intent)
    }

    fun extractReservationPayload(body: Map<String, Any?>?): Map<String, Any?>? {
        // A null body gives null.
        if (body == null) return null
        @Suppress("UNCHECKED_CAST")
        val nested = (body["reservation"] ?: body["data"]) as? Map<String, Any?>
        // A nested "reservation" or "data" map wins. Otherwise the body itself counts only with an
        // id and a parking. {"data":{"id":7}} gives {"id":7}, {"id":7,"parking_id":3} gives the
        // body, and {"id":7} gives null.
        return nested ?: body.takeIf { it["id"] != null && (it["parking_id"] != null || it["parking"] != null) }
    }

    /**
     * Keys are tried in order through ReservationValueLookup, and the first usable value wins.
     * Whole numbers lose the decimal part, so 12.0 gives "12" and 12.5 gives "12.5". Blank strings
     * and other types are skipped.
     */
    fun reservationValue(map: Map<String, Any?>, vararg keys: String): String? = keys.map(ReservationValueLookup(map)).firstNotNullOfOrNull { value ->
        when (value) {
            is Number -> if (value.toDouble() % 1.0 == 0.0) value.toLong().toString() else value.toString()
            is String -> value.takeIf(String::isNotBlank)
            is Boolean -> value.toString()
            else -> null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun reservationParkingValue(map: Map<String, Any?>, vararg keys: String): String? =
        (map["parking"] as? Map<String, Any?>)?.let { reservationValue(it, *keys) }

    /**
     * " api-12 " gives "12", and "12.0" gives "12"; any text that is not a number is kept after
     * the trim.
     */
    fun normalizeParkingId(value: String): String =
        value.trim().removePrefix("api-").let { id -> id.toDoubleOrNull()?.toLong()?.toString() ?: id }

    fun showTicketForSelectedParking(
        method: String,
        schedule: BookingSchedule?,
        cashExpiry: CashReservationExpiry?,
        serverReservation: Map<String, Any?>
    ) {
        // Without a selected parking no ticket is shown.
        val parking = selectedParking ?: return
        ticketParking = parking
        val ticketId = reservationValue(serverReservation, "id", "reservation_id").orEmpty()
        // The fallback content "PARKITI-<id>" carries the prefix that the guardian's scan handler
        // strips to find the ticket id.
        val qrContent = reservationValue(serverReservation, "qr_code", "qrCode", "ticket") ?: "PARKITI-$ticketId"
        // The amount is the rounded hourly price times the booked hours: 7.5 DH/h for 3 h gives 8
        // × 3 = 24 DH.
        val texts = mapOf(
            R.id.textTicketParkingName to parking.name,
            R.id.textTicketAddress to parking.address,
            R.id.textTicketNumber to "Ticket n° $ticketId",
            R.id.textTicketAmount to "Montant : ${estimatedPricePerHour(parking) * selectedBookingHours} DH",
            R.id.textTicketDuration to "Durée : $selectedBookingHours h",
            R.id.textTicketPaymentStatus to if (method == "cash") "Statut : à régler sur place" else "Paiement : virement bancaire",
            R.id.textTicketScheduledArrival to "Arrivée prévue : ${schedule?.displayValue ?: "immédiate"}",
            R.id.textTicketCashExpiry to (cashExpiry?.let { "Paiement cash valable jusqu'au : ${it.serverValue} GMT" }
                ?: "Validité du paiement cash : non applicable"),
            R.id.textTicketIssuedAt to "Réservé le : ${reservationValue(serverReservation, "created_at") ?: "non disponible"}",
            R.id.textTicketEntryStatus to "Statut : en attente d'entrée"
        )
        texts.forEach { (id, text) -> findViewById<TextView>(id).text = text }
        findViewById<ImageView>(R.id.imageTicketQr).apply {
            setImageBitmap(qrBitmap(qrContent))
            // The QR text is also the image's accessibility description.
            contentDescription = qrContent
        }
        findViewById<View>(R.id.ticketPanel).visibility = View.VISIBLE
    }

    private fun qrBitmap(content: String): Bitmap {
        // A 400 × 400 module matrix, one pixel per cell.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400)
        // Pixels are filled row by row: index i is column i % width and row i / width, so with
        // width 400 index 401 is (1, 1).
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    fun addAppNotification(title: String, text: String) {
        // Notifications stay in memory only and appear when the dialog is opened.
        appNotifications.add(0, title to text)
    }

    private fun showNotifications() {
        AlertDialog.Builder(this, R.style.Theme_Parkiti_NotificationsDialog)
            .setTitle(R.string.notifications)
            .apply {
                // With no notification a message is shown; otherwise each entry shows its title
                // over its text.
                if (appNotifications.isEmpty()) setMessage("Aucune notification pour le moment.")
                else setItems(appNotifications.map { "${it.first}\n${it.second}" }.toTypedArray(), null)
            }
            .setPositiveButton("Fermer", null)
            .show()
    }

    /** The driver's reservations, as my-reservations gives them. */
    var myReservations: List<Map<String, Any?>> = emptyList()

    fun loadMyReservations(stateText: TextView, list: LinearLayout) {
        // The token is read on the main thread before the coroutine starts.
        val token = apiToken()
        stateText.text = "Chargement des réservations..."
        lifecycleScope.launch {
            try {
                // The flag is false here and true in loadGuardianReservations, which uses the same
                // fetch.
                val reservations = withContext(Dispatchers.IO) { fetchSessionReservations(false, token) }.data
                // Kept for the rating dialog, whose option indexes point into this list.
                myReservations = reservations
                // Rebuilt from scratch on each successful load, so a cancelled reservation no
                // longer marks its parking.
                serverReservationParkingIds.clear()
                // The parking id comes from parking_id or from the nested parking's id, normalised
                // without the prefix.
                reservations.forEach { r ->
                    (reservationValue(r, "parking_id") ?: reservationParkingValue(r, "id"))?.let { serverReservationParkingIds += normalizeParkingId(it) }
                }
                renderReservations(list, reservations)
                stateText.text = if (reservations.isEmpty()) "Aucune réservation pour le moment." else "${reservations.size} réservation(s)"
                // Parking rows are redrawn so the "you have a reservation here" line follows the
                // new ids.
                renderParkings()
            } catch (e: Exception) {
                stateText.text = "Impossible de charger les réservations. Vérifiez votre connexion."
            }
        }
    }

    private fun renderReservations(list: LinearLayout, reservations: List<Map<String, Any?>>) {
        list.removeAllViews()
        reservations.forEach { r ->
            list.addView(TextView(this).apply {
                setPadding(8, 16, 8, 16)
                setTextColor(getColor(R.color.parkiti_text))
                // Missing fields fall back to "Parking" and "?", or the line is left out; the date
                // is the scheduled time, or else the creation time.
                text = listOfNotNull(
                    (reservationValue(r, "parking_name") ?: reservationParkingValue(r, "name")) ?: "Parking",
                    "Ticket n° ${reservationValue(r, "id") ?: "?"}",
                    reservationValue(r, "scheduled_at", "created_at")?.let { "Date : $it" },
                    reservationValue(r, "duration_hours")?.let { "Durée : $it h" },
                    reservationValue(r, "status")?.let { "Statut : $it" }
                ).joinToString("\n")
            })
        }
    }

    // ---- Guardian side: parkings, form, places, tickets, reservations ----

    fun gmtDateFormat(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

    /**
     * One list per account owner, so two accounts on one device keep separate parkings.
     */
    private fun guardianParkingsKey() = "guardian_parkings_" + ownerKey()

    fun loadSavedGuardianParkings(): List<ParkingPlace> {
        // No stored list, or text that does not parse as JSON, gives an empty list.
        val json = preferences.getString(guardianParkingsKey(), null) ?: return emptyList()
        return runCatching<List<ParkingPlace>> {
            Gson().fromJson(json, object : TypeToken<List<ParkingPlace>>() {}.type)
        }.getOrNull().orEmpty()
    }

    fun saveGuardianParkings(list: List<ParkingPlace>) {
        // The whole list is rewritten on each save.
        preferences.edit().putString(guardianParkingsKey(), Gson().toJson(list)).apply()
    }

    /**
     * Null while adding a parking; otherwise the id of the parking being edited.
     */
    private val editingParkingId = Ref.ObjectRef<String?>()
    /**
     * A no-op until setUpParkingForm replaces it.
     */
    private var fillParkingForm: (ParkingPlace) -> Unit = {}

    fun renderGuardianParkingList(container: LinearLayout, list: List<ParkingPlace>) {
        container.removeAllViews()
        if (list.isEmpty()) {
            container.addView(TextView(this).apply { text = "Aucun parking ajouté pour le moment." })
        }
        list.forEach { parking ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(8, 12, 8, 12)
                // Tapping a row selects that parking on the guardian panel.
                setOnClickListener { guardianSelectedParkingHandler?.invoke(parking) }
            }
            row.addView(TextView(this).apply {
                text = "${parking.name}\n${parking.address} · ${parking.capacity ?: "?"} places"
                setTextColor(getColor(R.color.parkiti_text))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            row.addView(MaterialButton(this).apply {
                text = "Modifier"
                setOnClickListener { fillParkingForm(parking) }
            })
            container.addView(row)
        }
    }

    /**
     * Serves both roles: the driver list always updates, and a guardian session also merges and
     * selects its own parkings.
     */
    fun loadGuardianParkingsFromApi() {
        val results = findViewById<TextView>(R.id.textParkingResultsMessage)
        results.setText(R.string.parking_loading_results)
        lifecycleScope.launch {
            val places = try {
                loadApiParkings().also { serverUnavailable = false }
            } catch (e: Exception) {
                serverUnavailable = true
                renderParkings()
                return@launch
            }
            allParkings = places
            // Local predictions come first; for a driver, loadServerRecommendation may then
            // replace the recommendation.
            refreshParkingIntelligence(places)
            if (preferences.getString("account_role", null) == "guardian") {
                // Server parkings replace their local copies; parkings not yet synchronised stay.
                val saved = loadSavedGuardianParkings()
                // Server parkings come first, followed by the local ones the server does not know:
                // local "api-3" and "local-1", with server "api-3" and "api-4", give api-3, api-4,
                // local-1.
                val merged = places + saved.filter { local -> places.none { it.id == local.id } }
                saveGuardianParkings(merged)
                renderGuardianParkingList(findViewById(R.id.guardianParkingList), merged)
                findViewById<View>(R.id.guardianDefaultParkingPanel).visibility = if (merged.isEmpty()) View.GONE else View.VISIBLE
                (merged.firstOrNull { it.id == selectedGuardianParkingId.element } ?: merged.firstOrNull())
                    ?.let { guardianSelectedParkingHandler?.invoke(it) }
            } else {
                loadServerRecommendation()
            }
            renderParkings()
        }
    }

    /**
     * Capacity of the selected parking; updateGuardianPlaces treats anything below 1 as 1.
     */
    private val guardianCapacity = Ref.IntRef()
    /**
     * Price added to the day's revenue for each entry.
     */
    private val guardianPrice = Ref.IntRef()
    private val selectedGuardianParkingId = Ref.ObjectRef<String?>()
    private val selectedGuardianParking = Ref.ObjectRef<ParkingPlace?>()
    /**
     * Day counters kept in memory, shown by updateGuardianStats.
     */
    private val entriesToday = Ref.IntRef()
    private val exitsToday = Ref.IntRef()
    private val revenueToday = Ref.IntRef()

    private fun setUpGuardianSide() {
        val title = findViewById<TextView>(R.id.textGuardianParkingLabel)
        val priceText = findViewById<TextView>(R.id.textGuardianPrice)
        val lastUpdate = findViewById<TextView>(R.id.textGuardianLastUpdate)
        val insights = findViewById<TextView>(R.id.textGuardianAiInsights)
        val placesText = findViewById<TextView>(R.id.textAvailablePlaces)
        val occupancy = findViewById<TextView>(R.id.textOccupancy)
        val entryButton = findViewById<MaterialButton>(R.id.buttonVehicleEntry)
        val exitButton = findViewById<MaterialButton>(R.id.buttonVehicleExit)
        val entriesText = findViewById<TextView>(R.id.textGuardEntriesToday)
        val exitsText = findViewById<TextView>(R.id.textGuardExitsToday)
        val revenueText = findViewById<TextView>(R.id.textGuardRevenueToday)
        val parkingList = findViewById<LinearLayout>(R.id.guardianParkingList)
        // A holder lets the save handler and the list call the current selection function through
        // one reference.
        val selectGuardianParking = Ref.ObjectRef<((ParkingPlace) -> Unit)?>()
        selectGuardianParking.element = GuardianParkingSelected(
            guardianCapacity, guardianPrice, this, selectedGuardianParkingId, selectedGuardianParking, preferences,
            title, priceText, lastUpdate, insights, placesText, occupancy, entryButton, exitButton
        )
        // The handler goes through the holder, so it is usable as soon as this method has set it.
        guardianSelectedParkingHandler = GuardianParkingForwarder(selectGuardianParking)
        // Shows the counters at zero before any entry or exit.
        updateGuardianStats(entriesText, entriesToday, exitsText, exitsToday, revenueText, revenueToday)
        // Every manual change is synchronised; updateGuardianPlaces clamps the value.
        val setPlaces = { available: Int ->
            updateGuardianPlaces(
                guardianCapacity, selectedGuardianParking, placesText, occupancy, entryButton, exitButton,
                selectedGuardianParkingId, preferences, title, lastUpdate, insights, available, true
            )
        }
        findViewById<View>(R.id.buttonIncreasePlaces).setOnClickListener { setPlaces(availablePlaces + 1) }
        // At 0 places a further decrease stays at 0.
        findViewById<View>(R.id.buttonDecreasePlaces).setOnClickListener { setPlaces(availablePlaces - 1) }
        // The entry button is disabled at 0 places, so an entry always takes a place.
        entryButton.setOnClickListener {
            entriesToday.element += 1
            revenueToday.element += guardianPrice.element
            setPlaces(availablePlaces - 1)
            updateGuardianStats(entriesText, entriesToday, exitsText, exitsToday, revenueText, revenueToday)
        }
        exitButton.setOnClickListener {
            exitsToday.element += 1
            setPlaces(availablePlaces + 1)
            updateGuardianStats(entriesText, entriesToday, exitsText, exitsToday, revenueText, revenueToday)
        }
        findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.switchParkingOpen)
            .setOnCheckedChangeListener { button, open ->
                val parking = selectedGuardianParking.element ?: return@setOnCheckedChangeListener
                // isPressed filters out programmatic changes, such as showing another parking's
                // state, and an unchanged state is ignored.
                if (!button.isPressed || parking.openNow == open) return@setOnCheckedChangeListener
                selectedGuardianParking.element = parking.copy(openNow = open)
                // The stored list is updated in place, keeping every other parking.
                saveGuardianParkings(loadSavedGuardianParkings().map { if (it.id == parking.id) it.copy(openNow = open) else it })
                // Sends the unchanged count again, so the new open state goes through the same
                // sync as a count change.
                setPlaces(availablePlaces)
            }
        findViewById<View>(R.id.buttonScanTicket).setOnClickListener {
            // Only server parkings have an id "api-<number>"; a local parking gives null and
            // cannot confirm arrivals.
            val parkingId = selectedGuardianParkingId.element?.removePrefix("api-")?.toIntOrNull()
            if (parkingId == null) {
                Toast.makeText(this, "Choisissez d'abord un parking synchronisé", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            onTicketScanned = { qrText ->
                val ticketId = qrText.trim().substringAfter("PARKITI-")
                if (ticketId.isBlank()) {
                    Toast.makeText(this, R.string.arrival_ticket_id_missing, Toast.LENGTH_LONG).show()
                } else if (!arrivalConfirmationInProgress) {
                    arrivalConfirmationInProgress = true
                    lifecycleScope.launch {
                        guardianArrivalConfirmation(
                            ticketId, parkingId, qrText.trim(), entriesToday, revenueToday, title, guardianCapacity,
                            selectedGuardianParking, placesText, occupancy, entryButton, exitButton, selectedGuardianParkingId,
                            preferences, lastUpdate, insights, entriesText, exitsText, exitsToday, revenueText, this@MainActivity
                        )
                    }
                }
            }
            // The device's QR scanner answers with the ticket's text in SCAN_RESULT.
            ticketScanner.launch(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
        }
        findViewById<View>(R.id.buttonRefreshGuardianReservations).setOnClickListener { loadGuardianReservations() }
        // The form is wired last and gets the selection holder, which is filled by now.
        setUpParkingForm(parkingList, selectGuardianParking)
    }

    private fun setUpParkingForm(parkingList: LinearLayout, selectGuardianParking: Ref.ObjectRef<((ParkingPlace) -> Unit)?>) {
        val form = findViewById<View>(R.id.parkingFormPanel)
        val formTitle = findViewById<TextView>(R.id.parkingFormTitle)
        val saveButton = findViewById<MaterialButton>(R.id.buttonSaveParking)
        val nameInput = findViewById<EditText>(R.id.editParkingName)
        val addressInput = findViewById<EditText>(R.id.editParkingAddress)
        val capacityInput = findViewById<EditText>(R.id.editParkingCapacity)
        val priceInput = findViewById<EditText>(R.id.editParkingPrice)
        val hoursInput = findViewById<EditText>(R.id.editParkingHours)
        val coordinates = findViewById<TextView>(R.id.textParkingCoordinates)
        val photosPreview = findViewById<LinearLayout>(R.id.parkingPhotosPreview)
        val photosStatus = findViewById<TextView>(R.id.textParkingPhotosStatus)
        // A holder, because "Add parking" swaps in a fresh list that the photo callbacks must see.
        val parkingPhotos = Ref.ObjectRef<MutableList<String>>().apply { element = mutableListOf() }
        val mainPhotoIndex = Ref.IntRef()
        // Stored in the field, so each row's edit button fills the form through it.
        fillParkingForm = ParkingFormFiller(
            editingParkingId, formTitle, saveButton, nameInput, addressInput, capacityInput, priceInput, hoursInput,
            parkingPhotos, mainPhotoIndex, this, coordinates, form, photosPreview, photosStatus
        )
        // A new parking starts with an empty form and no GPS position, so the position must be
        // taken again.
        findViewById<View>(R.id.buttonAddParking).setOnClickListener {
            editingParkingId.element = null
            formTitle.text = "Ajouter un nouveau parking"
            saveButton.text = "Ajouter le parking"
            listOf(nameInput, addressInput, capacityInput, priceInput, hoursInput).forEach { it.text.clear() }
            parkingPhotos.element = mutableListOf()
            mainPhotoIndex.element = 0
            renderParkingPhotos(photosPreview, parkingPhotos, photosStatus, mainPhotoIndex, this)
            parkingLatitude = null
            parkingLongitude = null
            parkingLocationDefined = false
            coordinates.text = "Localisation GPS obligatoire *"
            form.visibility = View.VISIBLE
        }
        hoursInput.setOnClickListener {
            // Starts the opening-hours choice at 08:00.
            openTimeDialog(this, "Heure d'ouverture", "Suivant", 8, HoursPickerStartCallback(hoursInput, this))
        }
        onPhotosPicked = GuardianPhotosPickerCallback(parkingPhotos, mainPhotoIndex, this, photosPreview, photosStatus)
        findViewById<View>(R.id.buttonPickParkingPhotos).setOnClickListener { photosPicker.launch("image/*") }
        onParkingCoordinates = GuardianCoordinatesCallback(editingParkingId, this)
        findViewById<View>(R.id.buttonUseCurrentLocation).setOnClickListener {
            // The flag is set before the request, because a cached position is applied at once
            // inside requestCurrentLocation.
            waitingForParkingLocation = true
            coordinates.text = "Recherche de la position GPS..."
            requestCurrentLocation()
        }
        saveButton.setOnClickListener {
            val name = nameInput.text.toString().trim()
            val capacity = capacityInput.text.toString().trim().toIntOrNull()
            // A decimal comma is accepted, so "12,5" gives 12.5.
            val price = priceInput.text.toString().trim().replace(',', '.').toDoubleOrNull()
            // Only the first failing rule is reported: name, then places, then price, then GPS.
            val refusal = when {
                name.isBlank() -> "Saisissez le nom du parking"
                capacity == null || capacity < 1 -> "Indiquez le nombre de places"
                // A price of 0 is allowed and saved as free.
                price == null || price < 0 -> "Indiquez le prix par heure"
                !parkingLocationDefined -> "Définissez la position GPS du parking"
                else -> null
            }
            if (refusal != null) {
                hapticFeedback(false)
                Toast.makeText(this, refusal, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Captured before saving, because the parking's id decides between replacing and
            // appending.
            val wasEditing = editingParkingId.element != null
            val saved = loadSavedGuardianParkings()
            val previous = saved.firstOrNull { it.id == editingParkingId.element }
            // A new parking gets a "local-" id from the clock. The open state and the place count
            // are kept from the stored copy; a new parking starts open. A price of 0 gives "no",
            // and 15.0 gives "15".
            val newParking = ParkingPlace(
                id = editingParkingId.element ?: "local-${System.currentTimeMillis()}",
                name = name,
                address = addressInput.text.toString().trim(),
                capacity = capacity.toString(),
                fee = if (price == 0.0) "no" else price.toString().removeSuffix(".0"),
                hours = hoursInput.text.toString().trim().ifBlank { null },
                photos = parkingPhotos.element.toList(),
                mainPhotoIndex = mainPhotoIndex.element,
                latitude = parkingLatitude,
                longitude = parkingLongitude,
                openNow = previous?.openNow ?: true,
                availableSpaces = previous?.availableSpaces
            )
            // An edit replaces the stored parking with the same id; a new one is appended.
            val updated = if (previous != null) saved.map { if (it.id == newParking.id) newParking else it } else saved + newParking
            saveGuardianParkings(updated)
            renderGuardianParkingList(parkingList, updated)
            findViewById<View>(R.id.guardianDefaultParkingPanel).visibility = View.VISIBLE
            form.visibility = View.GONE
            // The panel follows the saved parking when nothing was selected or when an edit was
            // saved.
            if (selectedGuardianParkingId.element == null || wasEditing) selectGuardianParking.element?.invoke(newParking)
            lifecycleScope.launch {
                guardianParkingSync(
                    parkingList, selectedGuardianParkingId, newParking, selectGuardianParking, capacity, price, wasEditing,
                    apiToken(), this@MainActivity
                )
            }
        }
    }

    fun updateGuardianPlaces(
        guardianCapacity: Ref.IntRef,
        selectedGuardianParking: Ref.ObjectRef<ParkingPlace?>,
        placesText: TextView,
        occupancyText: TextView,
        entryButton: MaterialButton,
        exitButton: MaterialButton,
        selectedGuardianParkingId: Ref.ObjectRef<String?>,
        guardianState: android.content.SharedPreferences,
        guardianParkingTitle: TextView,
        guardianLastUpdateText: TextView,
        guardianAiInsightsText: TextView,
        newAvailable: Int,
        sync: Boolean
    ) {
        // At least 1, so the percentage below never divides by zero.
        val capacity = guardianCapacity.element.coerceAtLeast(1)
        // With capacity 40, a request for 43 gives 40, and 10 gives 30 occupied, shown as 75 %.
        availablePlaces = newAvailable.coerceIn(0, capacity)
        val occupied = capacity - availablePlaces
        placesText.text = "$availablePlaces / $capacity"
        // Integer division rounds down: 1 of 3 occupied shows 33 %.
        occupancyText.text = "Occupation : ${occupied * 100 / capacity} %"
        entryButton.isEnabled = availablePlaces > 0
        exitButton.isEnabled = availablePlaces < capacity
        // Without a selected parking only the display changes.
        val parkingId = selectedGuardianParkingId.element ?: return
        // With sync false only the display changes; nothing is stored or sent.
        if (!sync) return
        val now = System.currentTimeMillis()
        // Count and time are stored per parking id.
        guardianState.edit()
            .putInt("available_places_$parkingId", availablePlaces)
            .putLong("last_update_$parkingId", now)
            .apply()
        guardianLastUpdateText.text = "Dernière maj\n${gmtDateFormat("dd/MM/yyyy HH:mm 'GMT'").format(Date(now))}"
        // The new source time means refreshParkingIntelligence records a new sample for this
        // change.
        selectedGuardianParking.element = selectedGuardianParking.element?.copy(availableSpaces = availablePlaces, sourceUpdatedAtMs = now)
        selectedGuardianParking.element?.let { parking ->
            refreshParkingIntelligence(listOf(parking))
            // May also start a fetch of the server's insights for this parking.
            guardianAiInsightsText.text = formatGuardianAiInsights(parking)
        }
        // The place sync runs first, then the availability reading, one after the other in one
        // coroutine.
        lifecycleScope.launch {
            GuardianPlacesSync(this@MainActivity, selectedGuardianParkingId, guardianState, guardianParkingTitle, occupied, guardianCapacity, now,
                selectedGuardianParking.element?.openNow).run()
            postAvailabilityReading(parkingId, capacity, occupied, now)
        }
    }

    /** The reading that the server keeps for its predictions. */
    private suspend fun postAvailabilityReading(parkingId: String, capacity: Int, occupied: Int, observedAtMs: Long) {
        // Local parkings have no server id and send nothing.
        val remoteId = parkingId.removePrefix("api-").toIntOrNull() ?: return
        val token = apiToken()
        // Any failure is dropped; the reading is simply not recorded on the server.
        runCatching {
            withContext(Dispatchers.IO) {
                ParkitiApiClient.service.createAvailabilityHistory(
                    "Bearer $token",
                    mapOf(
                        "parking_id" to remoteId,
                        "total" to capacity,
                        "available" to capacity - occupied,
                        "occupied" to occupied,
                        "observed_at" to gmtDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(observedAtMs))
                    )
                )
            }
        }
    }

    fun updateGuardianStats(
        entriesTodayText: TextView,
        entriesToday: Ref.IntRef,
        exitsTodayText: TextView,
        exitsToday: Ref.IntRef,
        revenueText: TextView,
        revenueToday: Ref.IntRef
    ) {
        entriesTodayText.text = "Entrées : ${entriesToday.element}"
        exitsTodayText.text = "Sorties : ${exitsToday.element}"
        revenueText.text = "Revenus : ${revenueToday.element} DH"
    }

    /**
     * Runs on IO and returns the top-level function's result. It passes the shown parking label
     * along with the ids, ticket text and token.
     */
    suspend fun confirmReservationArrival(ticketId: String, parkingId: Int, ticketValue: String): Boolean? =
        withContext(Dispatchers.IO) {
            com.example.parkiti.confirmReservationArrival(
                parkingId,
                findViewById<TextView>(R.id.textGuardianParkingLabel).text.toString(),
                ticketId,
                ticketValue,
                apiToken()
            )
        }

    fun syncParkingCoordinatesToDashboard(id: String, lat: Double, lng: Double) {
        // Local parkings have no server id and nothing is sent.
        val remoteId = id.removePrefix("api-").toIntOrNull() ?: return
        val parking = loadSavedGuardianParkings().firstOrNull { it.id == id }
        val token = apiToken()
        lifecycleScope.launch {
            // A failure leaves the server coordinates unchanged, with no message.
            runCatching { withContext(Dispatchers.IO) { updateParkingCoordinatesRequest(token, remoteId, lat, lng, parking) } }
        }
    }

    fun loadGuardianReservations() {
        val state = findViewById<TextView>(R.id.textGuardianReservationsState)
        val list = findViewById<LinearLayout>(R.id.guardianReservationsList)
        val token = apiToken()
        state.text = "Chargement des réservations..."
        lifecycleScope.launch {
            try {
                // Unlike loadMyReservations, this leaves myReservations and the reserved-parking
                // ids untouched.
                val reservations = withContext(Dispatchers.IO) { fetchSessionReservations(true, token) }.data
                renderReservations(list, reservations)
                state.text = if (reservations.isEmpty()) "Aucune réservation pour le moment." else "${reservations.size} réservation(s)"
            } catch (e: Exception) {
                state.text = "Impossible de charger les réservations. Vérifiez votre connexion."
            }
        }
    }

    // ---- Location and images ----

    private fun hasLocationPermission() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun requestCurrentLocation() {
        // Without permission the request is made with code 1, and onRequestPermissionsResult calls
        // back here once it is granted.
        if (!hasLocationPermission()) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            return
        }
        val manager = getSystemService(LocationManager::class.java)
        // Only enabled GPS and network providers are used.
        val providers = manager.getProviders(true).filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
        try {
            // The first provider with a cached position gives an immediate result before any
            // update arrives.
            providers.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }?.let(::applyLocation)
            // One listener serves all providers; with no provider enabled only the cached position
            // can be used.
            if (activeLocationListener != null || providers.isEmpty()) return
            val listener = UserLocationListener(providers, this, manager)
            activeLocationListener = listener
            // No minimum time or distance, so every update is delivered, on the main looper.
            providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, mainLooper) }
        } catch (_: SecurityException) {
            activeLocationListener = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the location request, code 1, is followed up.
        if (requestCode == 1 && hasLocationPermission()) requestCurrentLocation()
    }

    fun applyLocation(location: Location) {
        userLocation = location
        // Every distance is recomputed from the new position.
        allParkings = allParkings.map { it.copy(distanceMeters = distanceTo(it)) }
        // The wait is consumed by one fix, so later fixes leave the parking's coordinates alone.
        if (waitingForParkingLocation) {
            waitingForParkingLocation = false
            parkingLatitude = location.latitude
            parkingLongitude = location.longitude
            parkingLocationDefined = true
            findViewById<TextView>(R.id.textParkingCoordinates).apply {
                setTextColor(getColor(R.color.parkiti_success))
                // Five decimals, with dots from Locale.US.
                text = String.format(Locale.US, "GPS : %.5f, %.5f", location.latitude, location.longitude)
            }
            onParkingCoordinates?.invoke(location.latitude, location.longitude)
        }
        // Predictions and the recommendation use the new distances before the list is redrawn.
        refreshParkingIntelligence(allParkings)
        renderParkings()
    }

    /**
     * The whole file is read into memory and becomes "data:<type>;base64,<bytes>"; NO_WRAP keeps
     * line breaks out of it.
     */
    fun readParkingImageAsDataUrl(uri: Uri): String? = runCatching {
        // An unreadable uri makes the whole function return null.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // A type the resolver cannot tell is labelled image/jpeg.
        val type = contentResolver.getType(uri) ?: "image/jpeg"
        "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }.getOrNull()

    fun loadParkingImageFromUrl(source: String): Bitmap? = runCatching {
        // A data URL is decoded from the text after its first comma; any other source is
        // downloaded as it stands.
        val bytes = if (source.startsWith("data:")) {
            Base64.decode(source.substringAfter(","), Base64.DEFAULT)
        } else {
            URL(source).openStream().use { it.readBytes() }
        }
        // Bytes that are not an image give a null bitmap, and any failure also gives null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    // ---- Availability predictions and recommendations ----

    fun refreshParkingIntelligence(list: List<ParkingPlace>) {
        val now = System.currentTimeMillis()
        list.forEach { parking ->
            val total = parking.capacity?.toIntOrNull()
            val available = currentAvailableSpaces(parking)
            val samples = availabilitySamples.getOrPut(parking.id) { mutableListOf() }
            // The source's own update time is used when known, so repeated loads of one update
            // count once.
            val observedAt = parking.sourceUpdatedAtMs ?: now
            // One reading per update of the source; a suspicious jump is kept but flagged.
            if (total != null && available != null && samples.none { it.observedAtMs == observedAt }) {
                // GMT, matching the time zone in which the server values are parsed.
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = observedAt }
                // The occupied count is derived as capacity minus available.
                samples += AvailabilitySample(
                    parkingId = parking.id,
                    observedAtMs = observedAt,
                    sourceUpdatedAtMs = parking.sourceUpdatedAtMs,
                    totalSpaces = total,
                    availableSpaces = available,
                    occupiedSpaces = total - available,
                    dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1,
                    hourOfDay = calendar.get(Calendar.HOUR_OF_DAY),
                    suspiciousReason = predictionService.detectSuspiciousJump(samples.lastOrNull(), available, total, observedAt)
                )
            }
            // The prediction is redone each time, even when no sample was added.
            parkingPredictions[parking.id] = predictionService.predict(samples, now)
        }
        // Candidates come from allParkings, not from the list argument, so a refresh for one
        // guardian parking still ranks the whole list.
        val candidates = allParkings.map { parking ->
            val prediction = parkingPredictions[parking.id]
            ParkingRecommendationCandidate(
                parkingId = parking.id,
                distanceMeters = parking.distanceMeters.takeIf { it >= 0 },
                currentAvailable = currentAvailableSpaces(parking),
                totalSpaces = parking.capacity?.toIntOrNull(),
                predictedAvailable = prediction?.forecast?.firstOrNull()?.availableSpaces,
                pricePerHour = feeSortValue(parking),
                estimatedDrivingSeconds = null,
                saturationRisk = prediction?.saturationRisk ?: com.example.parkiti.ai.SaturationRisk.UNKNOWN,
                dataStatus = dataHealth(parking).status
            )
        }
        // A local refresh drops the server's forecast, which belonged to the server's pick.
        recommendedForecast = null
        // Parkings known to be closed cannot be recommended; those with unknown status can.
        recommendation = recommendationEngine.best(candidates.filter { c -> allParkings.first { it.id == c.parkingId }.openNow != false })
    }

    private fun dataHealth(parking: ParkingPlace): com.example.parkiti.ai.DataHealth {
        // Anomalies are counted over every sample of the parking.
        val samples = availabilitySamples[parking.id].orEmpty()
        val anomalies = samples.count { it.suspiciousReason != null }
        val updatedAt = parking.sourceUpdatedAtMs
            ?: return com.example.parkiti.ai.DataHealth(ParkingDataStatus.UNKNOWN, null, anomalyCount = anomalies)
        // Age in whole minutes, rounded down.
        val ageMinutes = (System.currentTimeMillis() - updatedAt) / 60_000L
        val status = when {
            // A suspicious last sample wins over age, so recent but odd data is flagged as
            // suspicious, not fresh.
            samples.lastOrNull()?.suspiciousReason != null -> ParkingDataStatus.SUSPICIOUS
            // The threshold comes from a default PredictionConfig.
            ageMinutes > PredictionConfig().staleAfterMinutes -> ParkingDataStatus.STALE
            else -> ParkingDataStatus.FRESH
        }
        return com.example.parkiti.ai.DataHealth(status, ageMinutes, samples.lastOrNull()?.suspiciousReason, anomalies)
    }

    /** The server's ranking, when it gives one, replaces the one computed here. */
    private suspend fun loadServerRecommendation() {
        // Without a position the request is sent with null coordinates.
        val here = userLocation
        // A failure or an empty list keeps the locally computed recommendation.
        val best = runCatching {
            withContext(Dispatchers.IO) { ParkitiApiClient.service.getParkingRecommendations(here?.latitude, here?.longitude) }
        }.getOrNull()?.data?.firstOrNull() ?: return
        // The id becomes "api-<n>" to match the screen ids, so 12.0 gives "api-12"; without an id
        // the local pick stays.
        val parkingId = reservationValue(best, "parking_id", "id")?.let { "api-" + normalizeParkingId(it) } ?: return
        @Suppress("UNCHECKED_CAST")
        recommendation = ParkingRecommendation(
            parkingId = parkingId,
            score = (best["score"] as? Number)?.toDouble() ?: 0.0,
            confidence = (best["confidence"] as? Number)?.toDouble() ?: 0.0,
            explanation = (best["reasons"] as? List<String>).orEmpty(),
            scoreBreakdown = emptyMap()
        )
        // The server's forecast for the recommended parking: its next hour.
        recommendedForecast = runCatching {
            // "api-12" becomes 12; an id that is not a number fails inside runCatching and leaves
            // no forecast.
            withContext(Dispatchers.IO) { ParkitiApiClient.service.getParkingPrediction(normalizeParkingId(parkingId).toInt()) }
        }.getOrNull()?.predictions?.firstOrNull()?.let { (it["available"] as? Number)?.toInt() }
    }

    fun formatGuardianAiInsights(parking: ParkingPlace): String {
        val remoteId = parking.id.removePrefix("api-").toIntOrNull()
        val token = apiToken()
        // The server's insights are fetched only for server parkings and with a signed-in session;
        // the text below is returned at once.
        if (remoteId != null && token.isNotBlank()) {
            lifecycleScope.launch {
                val insights = runCatching {
                    withContext(Dispatchers.IO) { ParkitiApiClient.service.getParkingAiInsights("Bearer $token", remoteId) }
                }.getOrNull()?.data ?: return@launch
                // Empty or unchanged data stops here, which ends the loop: the redraw below calls
                // this method again, and that starts one more fetch.
                if (insights.isEmpty() || serverInsights[parking.id] == insights) return@launch
                serverInsights[parking.id] = insights
                // The text is redrawn only if the guardian is still looking at this parking.
                if (selectedGuardianParkingId.element == parking.id) {
                    findViewById<TextView>(R.id.textGuardianAiInsights).text = formatGuardianAiInsights(parking)
                }
            }
        }
        // Once cached, server insights win over the local prediction.
        serverInsights[parking.id]?.let { data ->
            return listOfNotNull(
                (data["predicted_available_next_hour"] as? Number)?.let { "Places prévues dans 1 h : ${it.toInt()}" },
                (data["saturation_risk"] as? String)?.let { "Risque de saturation : $it" },
                (data["peak_hour"] as? Number)?.let { "Heure de pointe : ${it.toInt()} h" },
                data["explanation"] as? String
            ).joinToString("\n")
        }
        // A parking never refreshed has no prediction yet.
        val prediction = parkingPredictions[parking.id] ?: return "Prévisions : collecte en cours"
        if (!prediction.isAvailable) return prediction.explanation
        return listOfNotNull(
            "Places prévues dans 1 h : ${prediction.forecast.first().availableSpaces}",
            "Risque de saturation : ${prediction.saturationRisk}",
            prediction.predictedPeakHour?.let { "Heure de pointe : $it h" },
            prediction.explanation
        ).joinToString("\n")
    }

    fun extractApiId(body: Map<String, Any?>?): Int? {
        @Suppress("UNCHECKED_CAST")
        val nested = (body?.get("data") ?: body?.get("parking")) as? Map<String, Any?>
        // The body is searched before the nested "data" or "parking" map. {"id":5.0} gives 5, and
        // {"data":{"id":"api-9"}} gives 9.
        return listOfNotNull(body, nested).firstNotNullOfOrNull { map ->
            reservationValue(map, "id", "parking_id")?.let { normalizeParkingId(it).toIntOrNull() }
        }
    }

    companion object {
        /**
         * Generics are erased, so this cast checks nothing; a wrong type fails only where the
         * value is read back.
         */
        private fun <T> Ref.ObjectRef<*>.put(value: T) {
            @Suppress("UNCHECKED_CAST")
            (this as Ref.ObjectRef<T>).element = value
        }

        /** Marks the chosen row of a dialog's option list. */
        private fun highlight(optionList: LinearLayout, index: Int, activity: MainActivity) {
            // Every row is repainted, so the previous choice loses its highlight.
            for (i in 0 until optionList.childCount) {
                optionList.getChildAt(i).setBackgroundColor(
                    activity.getColor(if (i == index) R.color.parkiti_login_background else R.color.parkiti_surface)
                )
            }
        }

        @JvmStatic
        fun onQuickReserveLotClick(
            activity: MainActivity, selectedIndexRef: Ref.IntRef, selectedLotRef: Ref.ObjectRef<*>, lotNameText: TextView,
            lotDetailsText: TextView, confirmButton: MaterialButton, cancelButton: MaterialButton, selectedValueRef: Ref.ObjectRef<*>,
            preferences: android.content.SharedPreferences, summaryText: TextView, priceText: TextView, availabilityText: TextView, view: View
        ) {
            // Each row must carry its ParkingPlace as the tag and sit directly in a LinearLayout.
            val parking = view.tag as ParkingPlace
            val list = view.parent as LinearLayout
            // The index is the row's position in its parent, so the highlight follows the layout
            // order.
            selectedIndexRef.element = list.indexOfChild(view)
            selectedLotRef.put(parking)
            selectedValueRef.put(parking.id)
            highlight(list, selectedIndexRef.element, activity)
            lotNameText.text = parking.name
            lotDetailsText.text = parking.address
            priceText.text = if (parking.fee == "no") "Gratuit" else "Tarif : ${activity.estimatedPricePerHour(parking)} DH / h"
            availabilityText.text = activity.currentAvailableSpaces(parking)
                ?.let { activity.resources.getQuantityString(R.plurals.parking_results_available, it, it) }
                ?: "Capacité : ${parking.capacity ?: "non renseignée"}"
            summaryText.setText(R.string.parking_selected)
            // The chosen parking id is also stored in preferences under quick_reserve_parking.
            preferences.edit().putString("quick_reserve_parking", parking.id).apply()
            // A parking known to be closed cannot be confirmed.
            confirmButton.isEnabled = parking.openNow != false
            cancelButton.isEnabled = true
        }

        @JvmStatic
        fun onQuickReserveSlotClick(
            slotView: View, selectedViewRef: Ref.ObjectRef<*>, activity: MainActivity, titleText: TextView, subtitleText: TextView,
            confirmButton: MaterialButton, selectedValueRef: Ref.ObjectRef<*>, selectedIndexRef: Ref.IntRef, container: LinearLayout,
            summaryText: TextView, view: View
        ) {
            // The slot must be a TextView in the container, because its text becomes the summary.
            selectedIndexRef.element = container.indexOfChild(slotView)
            highlight(container, selectedIndexRef.element, activity)
            selectedViewRef.put(slotView)
            // The slot's tag, not its text, is the value kept for the reservation.
            selectedValueRef.put(slotView.tag)
            summaryText.text = "Arrivée prévue : ${(slotView as TextView).text}"
            confirmButton.isEnabled = true
        }

        @JvmStatic
        fun onRatingStarClick(
            ratingRef: Ref.IntRef, starValue: Int, starViews: List<*>, ratingLabel: TextView, activity: MainActivity,
            activeColor: Int, inactiveColor: Int, view: View
        ) {
            ratingRef.element = starValue
            // Stars before the chosen value light up: a value of 3 colours stars 0 to 2.
            starViews.forEachIndexed { index, star -> (star as TextView).setTextColor(if (index < starValue) activeColor else inactiveColor) }
            val labels = listOf(R.string.rating_poor, R.string.rating_fair, R.string.rating_good, R.string.rating_very_good, R.string.rating_excellent)
            // Values 1 to 5 index the five labels, so 3 gives the "good" label.
            ratingLabel.text = activity.getString(labels[starValue - 1])
        }

        @JvmStatic
        fun onPhoneEditorShow(
            dialog: AlertDialog, stateRef: Ref.IntRef, activity: MainActivity, labelText: String, hintText: String,
            currentValue: String, phoneInput: EditText, dialogInterface: android.content.DialogInterface
        ) {
            phoneInput.hint = hintText
            // Existing text is kept, so reopening after a failed attempt does not overwrite it.
            if (phoneInput.text.isBlank()) phoneInput.setText(currentValue)
            // Replacing the positive button's click after show keeps the dialog open when the
            // number is invalid.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                PhoneSaveClickListener(stateRef, activity, dialog, labelText, hintText, currentValue, phoneInput)
            )
        }

        @JvmStatic
        fun onPhoneSaveClick(
            stateRef: Ref.IntRef, activity: MainActivity, dialog: AlertDialog, labelText: String, hintText: String,
            currentValue: String, phoneInput: EditText, view: View
        ) {
            // Only digits and '+' are kept, so "06 12-34 56 78" gives "0612345678", which passes.
            val phone = phoneInput.text.toString().filter { it.isDigit() || it == '+' }
            if (!isValidPhone(phone)) {
                // Counts failed attempts in a row; a valid number resets it to 0.
                stateRef.element += 1
                phoneInput.error = "$labelText invalide"
                return
            }
            stateRef.element = 0
            activity.saveProfileValue("phone", phone)
            dialog.dismiss()
            Toast.makeText(activity, "$labelText enregistré", Toast.LENGTH_SHORT).show()
        }

        /** A Moroccan number: 0 then 9 digits, or +212 then 9 digits. */
        internal fun isValidPhone(phone: String) = phone.matches(Regex("""(0|\+212)[5-7]\d{8}"""))

        @JvmStatic
        fun onEditProfileClick(
            nameInput: TextInputEditText, emailInput: TextInputEditText, phoneInput: TextInputEditText, nameLayout: TextInputLayout,
            emailLayout: TextInputLayout, phoneLayout: TextInputLayout, saveButton: Button, cancelButton: Button,
            activity: MainActivity, accountOwnerKey: String, dialog: AlertDialog, view: View
        ) {
            // One listener serves both buttons, so cancel is told apart by identity.
            if (view === cancelButton) {
                dialog.dismiss()
                return
            }
            val name = nameInput.text?.toString()?.trim().orEmpty()
            val email = emailInput.text?.toString()?.trim().orEmpty()
            val phone = phoneInput.text?.toString().orEmpty().filter { it.isDigit() || it == '+' }
            // Each field is checked on its own, so several errors can show at once.
            nameLayout.error = if (name.isBlank()) activity.getString(R.string.full_name_required) else null
            // Uses the platform email pattern.
            emailLayout.error = if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) "Email invalide" else null
            phoneLayout.error = if (!isValidPhone(phone)) "Téléphone invalide" else null
            if (nameLayout.error != null || emailLayout.error != null || phoneLayout.error != null) return
            // Disabled before saving, so a second tap cannot save again.
            saveButton.isEnabled = false
            // The owner key captured with the listener decides whose profile receives the values.
            activity.saveProfileValue("name", name, accountOwnerKey)
            activity.saveProfileValue("email", email, accountOwnerKey)
            activity.saveProfileValue("phone", phone, accountOwnerKey)
            dialog.dismiss()
            Toast.makeText(activity, "Profil enregistré", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onCarListToggle(
            expandedRef: Ref.BooleanRef, headerView: View, contentView: View, activity: MainActivity, titleText: TextView,
            carList: LinearLayout, confirmButton: MaterialButton, cancelButton: MaterialButton, view: View
        ) {
            // The title shows the number of cars as children of the list, with an arrow for the
            // state.
            expandedRef.element = !expandedRef.element
            contentView.visibility = if (expandedRef.element) View.VISIBLE else View.GONE
            titleText.text = "Mes voitures (${carList.childCount}) ${if (expandedRef.element) "▴" else "▾"}"
            // Confirming needs both an open list and a selected car.
            confirmButton.isEnabled = expandedRef.element && activity.selectedCar() != null
            cancelButton.isEnabled = true
        }

        @JvmStatic
        fun onEditCarDetailsShow(
            dialog: AlertDialog, plateInput: TextInputEditText, modelInput: TextInputEditText, colorInput: TextInputEditText,
            plateLayout: TextInputLayout, modelLayout: TextInputLayout, colorLayout: TextInputLayout, activity: MainActivity,
            carKey: String, dialogInterface: android.content.DialogInterface
        ) {
            val saved = activity.savedCars()[carKey]
            // Saved values fill the form only while the plate is empty, so text typed earlier
            // stays.
            if (saved != null && plateInput.text.isNullOrEmpty()) {
                // A saved car is a list in the order plate, model, color.
                plateInput.setText(saved[0])
                modelInput.setText(saved[1])
                colorInput.setText(saved[2])
            }
            // Replacing the positive button's click after show keeps the dialog open while a field
            // is invalid.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The plate is upper-cased, so "12345-a-6" is stored as "12345-A-6".
                val plate = plateInput.text?.toString()?.trim()?.uppercase(Locale.ROOT).orEmpty()
                val model = modelInput.text?.toString()?.trim().orEmpty()
                val color = colorInput.text?.toString()?.trim().orEmpty()
                // A Moroccan plate: number, Arabic or Latin letter, region (e.g. 12345-A-6).
                plateLayout.error = if (!plate.matches(Regex("""\d{1,6}\s*-?\s*[A-Z\u0600-\u06FF]\s*-?\s*\d{1,2}"""))) "Plaque invalide (ex. 12345-A-6)" else null
                modelLayout.error = if (model.isBlank()) "Indiquez le modèle" else null
                colorLayout.error = if (color.isBlank()) "Indiquez la couleur" else null
                if (plateLayout.error != null || modelLayout.error != null || colorLayout.error != null) return@setOnClickListener
                // The car is stored only when all three fields pass.
                activity.saveCar(carKey, listOf(plate, model, color))
                dialog.dismiss()
            }
        }

        @JvmStatic
        fun onMoreReviewsClick(
            activity: MainActivity, place: ParkingPlace, reviews: List<*>, card: MaterialCardView, reviewList: LinearLayout,
            moreButton: MaterialButton, view: View
        ) {
            // Only reviews beyond those already listed are added: with 3 shown and 8 in total, 5
            // are added.
            reviews.drop(reviewList.childCount).forEach { review ->
                reviewList.addView(TextView(activity).apply { text = review.toString() })
            }
            moreButton.visibility = View.GONE
            // The description gives the total number of reviews.
            card.contentDescription = "${place.name} : ${reviews.size} avis"
        }

        @JvmStatic
        fun onReservationOptionClick(
            selectedIndexRef: Ref.IntRef, index: Int, optionList: LinearLayout, selectedRef: Ref.ObjectRef<*>,
            summaryText: TextView, activity: MainActivity, view: View
        ) {
            selectedIndexRef.element = index
            // The index points into myReservations, so the options must be built from the current
            // list.
            val reservation = activity.myReservations[index]
            selectedRef.put(reservation)
            highlight(optionList, index, activity)
            summaryText.text = (activity.reservationValue(reservation, "parking_name") ?: activity.reservationParkingValue(reservation, "name"))
                ?.let { "${activity.getString(R.string.rate_parking)} : $it" } ?: activity.getString(R.string.rate_parking)
        }

        @JvmStatic
        fun onLanguageOptionClick(
            selectedRef: Ref.ObjectRef<*>, index: Int, selectedIndexRef: Ref.IntRef, optionList: LinearLayout,
            summaryText: TextView, activity: MainActivity, view: View
        ) {
            selectedIndexRef.element = index
            // Stores the language tag, such as "fr", not its display name.
            selectedRef.put(LANGUAGES[index].first)
            highlight(optionList, index, activity)
            summaryText.text = activity.getString(LANGUAGES[index].second)
        }

        /** The app's languages: tag and name. */
        internal val LANGUAGES = listOf("fr" to R.string.language_french, "en" to R.string.language_english, "ar" to R.string.language_arabic)

        /** Thumbnails of the form's photos; a tap makes one the main photo. */
        @JvmStatic
        fun renderParkingPhotos(
            preview: LinearLayout,
            selectedParkingPhotos: Ref.ObjectRef<MutableList<String>>,
            photosStatus: TextView,
            mainPhotoIndex: Ref.IntRef,
            context: Context
        ) {
            // Rebuilt on each tap, so the border always marks the current main photo.
            preview.removeAllViews()
            // A context that is not a MainActivity shows empty thumbnails.
            val activity = context as? MainActivity
            selectedParkingPhotos.element.forEachIndexed { index, source ->
                preview.addView(ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(160, 160).apply { marginEnd = 8 }
                    setPadding(6, 6, 6, 6)
                    // The main photo gets the primary colour as its border; the others get the
                    // line colour.
                    setBackgroundColor(context.getColor(if (index == mainPhotoIndex.element) R.color.parkiti_primary else R.color.parkiti_line))
                    // Each thumbnail is decoded, or downloaded, while the row is built.
                    activity?.loadParkingImageFromUrl(source)?.let(::setImageBitmap)
                    setOnClickListener {
                        mainPhotoIndex.element = index
                        renderParkingPhotos(preview, selectedParkingPhotos, photosStatus, mainPhotoIndex, context)
                    }
                })
            }
            val count = selectedParkingPhotos.element.size
            // Numbering starts at 1: three photos with main index 1 show "3 photo(s) - principale
            // : n° 2".
            photosStatus.text = if (count == 0) "Aucune photo sélectionnée"
            else "$count photo(s) - principale : n° ${mainPhotoIndex.element + 1}"
        }
    }
}

/** Shows the driver's or the guardian's side for the signed-in role. */
fun showPanel(
    driverPanel: View,
    driverReservationsPanel: View,
    reservationsVisible: Ref.BooleanRef,
    driverTabs: View,
    guardianPanel: View,
    notificationsButton: View,
    driverSearchTitle: View,
    driverSearchBar: View,
    accountRoleId: Int
) {
    val guardian = accountRoleId == R.id.cardGuardianMode
    fun shown(visible: Boolean) = if (visible) View.VISIBLE else View.GONE
    // A driver sees either the places panel or the reservations panel, as reservationsVisible
    // decides; a guardian sees neither.
    driverPanel.visibility = shown(!guardian && !reservationsVisible.element)
    driverReservationsPanel.visibility = shown(!guardian && reservationsVisible.element)
    driverTabs.visibility = shown(!guardian)
    driverSearchTitle.visibility = shown(!guardian)
    driverSearchBar.visibility = shown(!guardian)
    guardianPanel.visibility = shown(guardian)
    // The notifications button shows for both roles.
    notificationsButton.visibility = View.VISIBLE
}

/** A 24-hour time picker whose positive button carries the given label. */
fun openTimeDialog(
    context: Context,
    title: String,
    positiveLabel: String,
    defaultHour: Int,
    onTimePicked: (Int, Int) -> Unit
) {
    // 24-hour mode with minutes at 0; the default hour is clamped to 0 to 23.
    val dialog = TimePickerDialog(context, { _, hour, minute -> onTimePicked(hour, minute) }, defaultHour.coerceIn(0, 23), 0, true)
    dialog.setTitle(title)
    // TimePickerDialog is its own click listener, so relabelling the positive button keeps its
    // time-set handling.
    dialog.setButton(TimePickerDialog.BUTTON_POSITIVE, positiveLabel, dialog)
    dialog.show()
}
