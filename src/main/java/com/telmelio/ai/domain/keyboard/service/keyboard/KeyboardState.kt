/*
 * Five action states PinVoiceKeyboard's setState moves between, starting at IDLE.
 */
package com.telmelio.ai.domain.keyboard.service.keyboard

/**
 * Aksiyon durumları
 */
enum class KeyboardState {
    IDLE,
    RECORDING,
    REFINING,
    REWRITING,
    ERROR
}
