package com.fenletor.printstation.model.kds

import java.util.Date

/**
 * Both fields are non-null, so every state carries its change time.
 */
data class KDSPrintJobUpdateStatusRequest (
    val state: Int,
    val stateChangedAt: Date
)
