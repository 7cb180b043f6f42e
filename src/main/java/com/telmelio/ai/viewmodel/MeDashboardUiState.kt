/*
 * Groups the dashboard screen's loading flag, parsed response and error text.
 */
package com.telmelio.ai.viewmodel

data class MeDashboardUiState(
    val isLoading: Boolean = false,
    val dashboardData: DashboardApiResponse? = null,
    val errorMessage: String? = null
)
