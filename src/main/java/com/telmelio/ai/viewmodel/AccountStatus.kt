package com.telmelio.ai.viewmodel

/**
 * The data connectors' account status is the one enum of ui.me (PENDING, ACTIVE, EXPIRED).
 */
typealias AccountStatus = com.telmelio.ai.ui.me.AccountStatus
