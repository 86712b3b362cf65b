// Stand-in for the Epson ePOS2 SDK (com.epson.epos2): the SDK's exception with its error status.
package com.epson.epos2

class Epos2Exception(val errorStatus: Int, cause: Throwable? = null) : Exception("Epos2 error $errorStatus", cause) {
    companion object {
        const val ERR_PARAM = 1
        const val ERR_CONNECT = 2
        const val ERR_TIMEOUT = 3
        const val ERR_MEMORY = 4
        const val ERR_ILLEGAL = 5
        const val ERR_PROCESSING = 6
        const val ERR_NOT_FOUND = 7
        const val ERR_IN_USE = 8
        const val ERR_TYPE_INVALID = 9
        const val ERR_DISCONNECT = 10
        const val ERR_ALREADY_OPENED = 11
        const val ERR_ALREADY_USED = 12
        const val ERR_BOX_COUNT_OVER = 13
        const val ERR_BOX_CLIENT_OVER = 14
        const val ERR_UNSUPPORTED = 15
        const val ERR_FAILURE = 255
    }
}

/** Result codes handed to ReceiveListener.onPtrReceive. */
object Epos2CallbackCode {
    const val CODE_SUCCESS = 0
    const val CODE_ERR_DISCONNECT = 10
    const val CODE_ERR_EMPTY = 20
}
