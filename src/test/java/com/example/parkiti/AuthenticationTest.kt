/*
 * Drives MainActivity's sign-in and registration form end to end against the local backend. It
 * covers signing in on the driver or the guardian side, registering with the e-mailed code,
 * attaching a guardian's ID-card photos, resetting a forgotten password, and signing out and
 * reopening a stored session. It also checks the messages for empty, wrong, duplicate and
 * unverified input. Codes that would go out by e-mail are read back with backend.lastCode, and
 * each test takes fresh e-mails and phones from AppTestSupport, so no two tests share an account.
 * Assertions compare the exact French texts shown in toasts, field errors and dialogs.
 */
package com.example.parkiti

import android.app.AlertDialog
import com.example.parkiti.AppTestSupport.backend
import com.example.parkiti.AppTestSupport.click
import com.example.parkiti.AppTestSupport.idleUntil
import com.example.parkiti.AppTestSupport.inputs
import com.example.parkiti.AppTestSupport.latestDialog
import com.example.parkiti.AppTestSupport.shown
import com.example.parkiti.AppTestSupport.toastAfter
import com.example.parkiti.AppTestSupport.type
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    /**
     * Null when the layout shows no error.
     */
    private fun MainActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    /**
     * The click on textSwitchToLogin puts the form in registration mode, since the full-name check
     * only fires after it; the default phone is unique, so only the e-mail can clash with an
     * existing account.
     */
    private fun MainActivity.fillRegistration(email: String, phone: String = AppTestSupport.uniquePhone()) {
        click(R.id.textSwitchToLogin)
        type(R.id.editFullName, "Salma Idrissi")
        type(R.id.editEmail, email)
        type(R.id.editPhoneNumber, phone)
        type(R.id.editPassword, "secret123")
    }

    /** Submits the registration form; the e-mail verification dialog it opens. */
    private fun MainActivity.registerAndAwaitCode(): AlertDialog {
        // The dialog only opens once the registration request has returned, so it is awaited by
        // polling.
        click(R.id.buttonLoginPhone)
        idleUntil { AppTestSupport.dialogShown() }
        return latestDialog()
    }

    @Test
    fun signsInAsDriverOrGuardianAndOpensThatSide() {
        val driver = AppTestSupport.signIn("driver")
        assertTrue(driver.shown(R.id.panelDriver))
        // account_role records which side the stored session belongs to.
        assertEquals("driver", AppTestSupport.preferences().getString("account_role", null))
        // signIn removes the driver's stored token first, so the guardian sign-in starts from the
        // login form.
        val guardian = AppTestSupport.signIn("guardian")
        assertTrue(guardian.shown(R.id.panelGuardian))
        assertFalse(guardian.shown(R.id.panelDriver))
    }

    @Test
    fun createsAnAccountVerifiedByTheEmailedCode() {
        val activity = AppTestSupport.start()
        val email = AppTestSupport.uniqueEmail()
        activity.fillRegistration(email)
        val dialog = activity.registerAndAwaitCode()
        // single() also checks that the verification dialog has exactly one field.
        dialog.inputs().single().setText(backend.lastCode(email))
        val toast = toastAfter { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertEquals("Compte créé avec succès", toast)
        // With cardGuardianMode never clicked, the account is a driver's, so the driver panel
        // opens.
        assertTrue(activity.shown(R.id.panelDriver))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun createsAGuardianAccountWithTheIdCardPhotos() {
        val activity = AppTestSupport.start()
        val email = AppTestSupport.uniqueEmail()
        activity.click(R.id.cardGuardianMode)
        activity.fillRegistration(email)
        // With no photos attached yet, the first submit is refused with this toast.
        assertEquals("Ajoutez le recto et le verso de votre carte nationale", toastAfter { activity.click(R.id.buttonLoginPhone) })
        // Index 0 is the front button and index 1 the back; each pick is faked by answering the
        // picker intent the button started.
        listOf(R.id.buttonGuardianIdFront, R.id.buttonGuardianIdBack).forEachIndexed { index, button ->
            val photo = android.net.Uri.parse("content://cards/$index")
            // Each URI serves two bytes, 7 and the index, so the two photos differ.
            shadowOf(activity.contentResolver).registerInputStream(photo, java.io.ByteArrayInputStream(byteArrayOf(7, index.toByte())))
            activity.click(button)
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(photo))
        }
        // The back photo is read from its URI and kept as a JPEG data URI of those two bytes.
        assertEquals("data:image/jpeg;base64,BwE=", activity.guardianIdBackData)
        val dialog = activity.registerAndAwaitCode()
        dialog.inputs().single().setText(backend.lastCode(email))
        assertEquals("Compte créé avec succès", toastAfter { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertTrue(activity.shown(R.id.panelGuardian))
    }

    @Test
    fun resetsAForgottenPasswordThenSignsInWithIt() {
        val (email, _) = AppTestSupport.account("driver")
        val activity = AppTestSupport.start()
        activity.click(R.id.textForgotPassword)
        // The request dialog's toast gives the same wording whether or not the account exists.
        val request = latestDialog()
        request.inputs().single().setText(email)
        assertEquals("Si ce compte existe, un code a été envoyé par email",
            toastAfter { request.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        val reset = latestDialog()
        // A resent code replaces the first one.
        val first = backend.lastCode(email)
        // The neutral button asks for another code; the wait ends once the backend holds a
        // different one.
        reset.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil { backend.lastCode(email) != first }
        // The reset dialog's fields are, in order, the code, the new password and its
        // confirmation.
        val (code, password, confirmation) = reset.inputs()
        // Entering the code from before the resend must fail, showing that the resend replaced it.
        code.setText(first)
        password.setText("nouveau123")
        confirmation.setText("nouveau123")
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The code field's error only appears once the server has replied, hence the wait.
        idleUntil { reset.inputs()[0].parentTextLayout()?.error?.toString() != null }
        assertEquals("Code invalide ou expiré", reset.inputs()[0].parentTextLayout()?.error?.toString())
        code.setText(backend.lastCode(email))
        assertEquals("Mot de passe modifié. Vous pouvez maintenant vous connecter.",
            toastAfter { reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        // Signing in with the new password shows the reset reached the server.
        assertTrue(AppTestSupport.signIn("driver", email to "nouveau123").shown(R.id.panelDriver))
    }

    @Test
    fun signsOutAndAStoredSessionReopensItsSide() {
        val activity = AppTestSupport.signIn("guardian")
        // A second activity started while api_token is stored opens the guardian side directly,
        // with no login form.
        assertTrue(AppTestSupport.start().shown(R.id.panelGuardian))
        activity.click(R.id.buttonGuardianLogout)
        assertTrue(activity.shown(R.id.loginPanel))
        // Signing out removes the token, so the next start shows the login panel.
        assertNull(AppTestSupport.preferences().getString("api_token", null))
        assertTrue(AppTestSupport.start().shown(R.id.loginPanel))
    }

    @Test
    fun refusesEmptyFieldsBeforeAnyRequest() {
        val activity = AppTestSupport.start()
        // Each error is read right after its click without idling, so the form's own checks set
        // it: e-mail first, then password, then full name once in registration mode.
        activity.click(R.id.buttonLoginPhone)
        assertEquals(activity.getString(R.string.email_or_phone_required), activity.error(R.id.emailInputLayout))
        activity.type(R.id.editEmail, "someone@test.ma")
        activity.click(R.id.buttonLoginPhone)
        assertEquals(activity.getString(R.string.password_required), activity.error(R.id.passwordInputLayout))
        activity.click(R.id.textSwitchToLogin)
        activity.click(R.id.buttonLoginPhone)
        assertEquals(activity.getString(R.string.full_name_required), activity.error(R.id.fullNameInputLayout))
        // The button stays enabled after all three refusals.
        assertTrue(activity.findViewById<android.view.View>(R.id.buttonLoginPhone).isEnabled)
    }

    @Test
    fun refusesWrongPasswordWrongRoleDuplicateAndUnverifiedAccounts() {
        val (email, password) = AppTestSupport.account("driver")
        val wrongPassword = AppTestSupport.start().apply {
            type(R.id.editEmail, email)
            type(R.id.editPassword, "wrong-password")
        }
        // The toast does not say whether the e-mail or the password was wrong.
        assertEquals("Email/téléphone ou mot de passe incorrect.", toastAfter { wrongPassword.click(R.id.buttonLoginPhone) })

        // Correct driver credentials on the guardian side are refused with a message naming the
        // account's role, and no token is kept.
        val guardianCard = AppTestSupport.start().apply {
            click(R.id.cardGuardianMode)
            type(R.id.editEmail, email)
            type(R.id.editPassword, password)
        }
        assertEquals("Ce compte est enregistré comme Conducteur. Choisissez l'espace Conducteur ou créez un compte gardien.",
            toastAfter { guardianCard.click(R.id.buttonLoginPhone) })
        assertTrue(guardianCard.shown(R.id.loginPanel))
        assertNull(AppTestSupport.preferences().getString("api_token", null))

        // Registering again with the first account's e-mail is refused by the backend.
        val duplicate = AppTestSupport.start().apply { fillRegistration(email) }
        assertEquals("Cet email ou numéro de téléphone est déjà associé à un compte. Utilisez d'autres informations.",
            toastAfter { duplicate.click(R.id.buttonLoginPhone) })

        val unverified = AppTestSupport.uniqueEmail()
        // Registered with no ID-card fields and never verified, so sign-in must be refused.
        kotlinx.coroutines.runBlocking {
            ParkitiApiClient.service.register(mapOf("name" to "Nadia", "email" to unverified, "phone" to AppTestSupport.uniquePhone(),
                "password" to "secret123", "role" to "driver"))
        }
        val login = AppTestSupport.start().apply {
            type(R.id.editEmail, unverified)
            type(R.id.editPassword, "secret123")
        }
        // The verification-required message appears both as a toast and as the e-mail field's
        // error.
        assertEquals(login.getString(R.string.auth_email_verification_required_server), toastAfter { login.click(R.id.buttonLoginPhone) })
        assertEquals(login.getString(R.string.auth_email_verification_required_server), login.error(R.id.emailInputLayout))
    }

    @Test
    fun verificationDialogRefusesShortAndWrongCodes() {
        val activity = AppTestSupport.start()
        val email = AppTestSupport.uniqueEmail()
        activity.fillRegistration(email)
        val dialog = activity.registerAndAwaitCode()
        val code = dialog.inputs().single()
        // A three-digit code fails the dialog's own length check, so the error is read at once
        // without waiting.
        code.setText("123")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Saisissez le code à 6 chiffres reçu par email", code.parentTextLayout()?.error?.toString())
        // Picks a code that cannot match the one sent: 000000, or 111111 when the sent code is
        // 000000.
        code.setText(if (backend.lastCode(email) == "000000") "111111" else "000000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { code.parentTextLayout()?.error?.toString() == "Code invalide ou expiré" }
        assertEquals("Code invalide ou expiré", code.parentTextLayout()?.error?.toString())
        // A wrong code leaves the dialog open for another try.
        assertTrue(dialog.isShowing)
    }

    /**
     * Walks up the whole parent chain because the field sits inside intermediate layouts; null if
     * no TextInputLayout encloses it.
     */
    private fun android.widget.EditText.parentTextLayout(): TextInputLayout? {
        var view = parent
        while (view != null && view !is TextInputLayout) view = view.parent
        return view as? TextInputLayout
    }
}
