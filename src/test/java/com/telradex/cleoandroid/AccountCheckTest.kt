package com.telradex.cleoandroid

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AccountCheckTest : AppTestBase() {

    private lateinit var dashboard: NoteDashboardActivity

    private fun press(buttonId: Int) {
        dashboard = launch<NoteDashboardActivity>(signIn()).get()
        dashboard.findViewById<View>(buttonId).performClick()
        waitUntil { requests("get_my_info/").isNotEmpty() && (ShadowAlertDialog.getLatestAlertDialog() != null || dashboard.supportFragmentManager.fragments.isNotEmpty() || nextStartedPeek() != null) }
    }

    private fun nextStartedPeek(): Intent? = shadowOf(dashboard).peekNextStartedActivity()

    private fun alertMessage(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    @Test
    fun anUnpaidD2cAccountGetsTheSubscriptionAlertOnly() {
        press(R.id.addPatientButtonContainer)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alertMessage(alert).contains("free trial limit"))
        assertTrue(dashboard.supportFragmentManager.fragments.isEmpty())
        assertNull(nextStartedPeek())

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val portal = nextStarted(dashboard)!!
        assertEquals(Intent.ACTION_VIEW, portal.action)
        assertEquals("${backend.baseUrl}/billing_portal/", portal.dataString)
    }

    @Test
    fun anInactiveAccountOfAnotherDivisionGetsTheContactAlert() {
        backend.division = "ENTERPRISE"
        press(R.id.quickstartButtonContainer)
        assertTrue(alertMessage(ShadowAlertDialog.getLatestAlertDialog()).contains("reach out to"))
        assertNull(nextStartedPeek())
    }

    @Test
    fun anActiveAccountAddsAPatientAndRecordsForIt() {
        backend.actorStatus = "ACTIVE"
        press(R.id.addPatientButtonContainer)
        val sheet = dashboard.supportFragmentManager.fragments.filterIsInstance<AddPatientBottomSheetFragment>().single()
        val dialog = sheet.dialog!!
        dialog.findViewById<EditText>(R.id.editTextPatientName).setText("Dana")
        dialog.findViewById<EditText>(R.id.editTextProcedureDescription).setText("Sprain")
        dialog.findViewById<Spinner>(R.id.sexSpinner).setSelection(1)
        dialog.findViewById<Button>(R.id.buttonCreatePatient).performClick()

        waitUntil { nextStartedPeek() != null }
        val record = nextStarted(dashboard)!!
        assertEquals(RecordEncounterActivity::class.java.name, record.component!!.className)
        assertTrue(record.getBooleanExtra("IS_PRE_NOTE_CREATION", false))
        assertEquals("Dana", record.getStringExtra("PATIENT_NAME"))
        val document = backend.document(record.getIntExtra("DOCUMENT_ID", -1))!!
        assertEquals("Dana", document.getString("patient_name"))
        assertEquals("Sprain", document.getString("procedure_description"))
        assertEquals("Female", document.getString("sex"))
    }

    @Test
    fun quickstartOpensTheRecorderWithTheQuickstartExtras() {
        backend.actorStatus = "ACTIVE"
        press(R.id.quickstartButtonContainer)
        val record = nextStarted(dashboard)!!
        assertEquals(RecordEncounterActivity::class.java.name, record.component!!.className)
        assertTrue(record.getBooleanExtra("IS_QUICKSTART", false))
        assertEquals(-1, record.getIntExtra("DOCUMENT_ID", 0))
        assertEquals("Quickstart Encounter", record.getStringExtra("PATIENT_NAME"))
    }
}
