/*
 * Stand-in for the sign-in service's client library (stubs/, see README): its exceptions, as far
 * as the app uses them.
 */
package com.microsoft.identity.client.exception

open class MsalException(val errorCode: String, message: String?) : Exception(message)

class MsalUiRequiredException(errorCode: String, message: String?) : MsalException(errorCode, message)
