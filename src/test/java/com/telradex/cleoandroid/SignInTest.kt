/*
 * Robolectric tests of sign-in and sign-out through AuthenticationManager, reading the access
 * token back after each step to check whether an account remains.
 */
package com.telradex.cleoandroid

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTestBase() {

    private fun accessToken(): String? {
        // Starts as "unset" so a callback that never ran can be told apart from a null token; idle
        // runs anything queued on the main looper first.
        var token: String? = "unset"
        AuthenticationManager.getAccessToken(app) { token = it }
        idle()
        return token
    }

    @Test
    fun signInOpensTheDashboardWithAToken() {
        val started = signIn()
        assertEquals(NoteDashboardActivity::class.java.name, started.component!!.className)
        assertNotNull(accessToken())
    }

    @Test
    fun signOutReturnsToSignInWithNoAccountLeft() {
        val dashboard = launch<NoteDashboardActivity>(signIn()).get()
        dashboard.findViewById<TextView>(R.id.toolbar_logout).performClick()
        idle()

        val started = nextStarted(dashboard)!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertNull(accessToken())
    }

    @Test
    fun noAccountGivesNoToken() {
        AuthenticationManager.initialize(app)
        assertNull(accessToken())
    }
}
