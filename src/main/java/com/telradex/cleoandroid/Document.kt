/*
 * Carries one document's note sections, transcription and metadata; only patientName and
 * procedureDescription can be reassigned.
 */
package com.telradex.cleoandroid

data class Document(
    var patientName: String,
    var procedureDescription: String,
    val hpi: String,
    val ros: String,
    val physicalExam: String,
    val reevaluation: String,
    val mdm: String,
    val documentId: Int,
    val documentStatus: String,
    val transcription: String,
    val createdAt: String
)
