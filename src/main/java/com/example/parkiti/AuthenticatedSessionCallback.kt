/*
 * Finishes sign-in on the screen once an account is known, and is called as a function with the
 * account's role id and display name. It records the role in a shared IntRef, closes the
 * reservations view, lets showPanel lay out the role-specific panels, then swaps the login panel
 * for the main content. After the greeting is set, the code splits by role: guardians get their
 * saved parkings shown, the first one selected and their reservations loaded, while other roles
 * reload their own reservations. Both branches refresh parkings from the API.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AuthenticatedSessionCallback(
    private val selectedRoleId: Ref.IntRef,
    private val reservationsVisible: Ref.BooleanRef,
    private val loginPanel: View,
    private val mainContent: View,
    private val activity: MainActivity,
    private val guardianGreeting: TextView,
    private val reservationsState: TextView,
    private val reservationsList: LinearLayout,
    private val driverPanel: View,
    private val driverReservationsPanel: View,
    private val driverTabs: View,
    private val guardianPanel: View,
    private val notificationsButton: View,
    private val driverSearchTitle: View,
    private val driverSearchBar: View
) : (Int, String) -> Unit {
    override fun invoke(accountRoleId: Int, displayName: String) {
        // Both Ref cells are shared with whoever built this callback, so writing element here
        // updates the role and visibility they read; reservationsVisible is reset before showPanel
        // receives it.
        selectedRoleId.element = accountRoleId
        reservationsVisible.element = false
        showPanel(
            driverPanel,
            driverReservationsPanel,
            reservationsVisible,
            driverTabs,
            guardianPanel,
            notificationsButton,
            driverSearchTitle,
            driverSearchBar,
            accountRoleId
        )
        loginPanel.visibility = View.GONE
        mainContent.visibility = View.VISIBLE
        activity.requestNotificationPermission()
        guardianGreeting.text = "Bonjour, $displayName"
        // The role id is checked against the layout id R.id.cardGuardianMode, so any other id,
        // including an unknown one, takes the non-guardian branch.
        if (accountRoleId == R.id.cardGuardianMode) {
            val defaultParkings = activity.loadSavedGuardianParkings()
            activity.findViewById<View>(R.id.guardianDefaultParkingPanel).visibility =
                if (defaultParkings.isEmpty()) View.GONE else View.VISIBLE
            val container = activity.findViewById<LinearLayout>(R.id.guardianParkingList)
            activity.renderGuardianParkingList(container, defaultParkings)
            // Only the first saved parking is handed to the handler; with an empty list or a null
            // handler nothing is selected.
            defaultParkings.firstOrNull()?.let { activity.guardianSelectedParkingHandler?.invoke(it) }
            activity.loadGuardianParkingsFromApi()
            activity.loadGuardianReservations()
        } else {
            // Emptied before loadMyReservations runs, so ids held afterwards come only from this
            // reload or later calls.
            activity.serverReservationParkingIds.clear()
            activity.loadMyReservations(reservationsState, reservationsList)
            activity.loadGuardianParkingsFromApi()
        }
    }
}
