/*
 * Robolectric tests of the start screen. The first checks that the login panel, both role cards,
 * the email and password fields and the phone login button are shown while the main content is
 * hidden. The second starts the activity under the default resources, then English and then Arabic
 * qualifiers, and compares nine login texts in each language.
 */
package com.example.parkiti

import com.example.parkiti.AppTestSupport.shown
import com.example.parkiti.AppTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun opensOnLoginWithRoleCardsAndFields() {
        val activity = AppTestSupport.start()
        // Each view must be shown, not just present in the layout.
        listOf(R.id.loginPanel, R.id.cardDriverMode, R.id.cardGuardianMode, R.id.editEmail, R.id.editPassword, R.id.buttonLoginPhone)
            .forEach { assertTrue(activity.shown(it)) }
        assertFalse(activity.shown(R.id.mainContent))
    }

    @Test
    fun showsTheLoginScreenInTheLanguageOfItsQualifiersAndFrenchByDefault() {
        val ids = listOf(R.id.textAuthTitle, R.id.textAuthSubtitle, R.id.textDriverRoleTitle, R.id.textDriverRoleSubtitle,
            R.id.textGuardianRoleTitle, R.id.textGuardianRoleSubtitle, R.id.textForgotPassword, R.id.buttonLoginPhone, R.id.textSwitchToLogin)
        // The empty key skips setQualifiers so the default resources run first; each later entry
        // sets its qualifiers before a new activity starts, so the texts load from that language.
        mapOf(
            "" to listOf("Se connecter", "Connectez-vous à votre espace", "Conducteur", "Trouver et réserver", "Gardien",
                "Gérer mon parking", "Mot de passe oublié ?", "Se connecter", "Pas de compte ? Créer un compte"),
            "en" to listOf("Sign in", "Sign in to your account", "Driver", "Find and reserve", "Attendant", "Manage my parking",
                "Forgot your password?", "Sign in", "No account? Create one"),
            "ar" to listOf("تسجيل الدخول", "سجّل الدخول إلى فضائك", "سائق", "ابحث واحجز", "حارس", "إدارة مرأبي",
                "نسيت كلمة المرور؟", "تسجيل الدخول", "ليس لديك حساب؟ أنشئ حسابًا"),
        ).forEach { (qualifiers, texts) ->
            if (qualifiers.isNotEmpty()) RuntimeEnvironment.setQualifiers(qualifiers)
            // A new activity is started after the qualifiers change, so its texts are read from
            // the new resources.
            val activity = AppTestSupport.start()
            assertEquals(texts, ids.map { activity.text(it) })
        }
    }
}
