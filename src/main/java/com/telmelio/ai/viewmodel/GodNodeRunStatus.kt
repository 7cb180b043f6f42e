/*
 * Three run states, idle, running and completed; nothing here enforces transitions.
 */
package com.telmelio.ai.viewmodel

enum class GodNodeRunStatus {
    IDLE,
    RUNNING,
    COMPLETED
}
