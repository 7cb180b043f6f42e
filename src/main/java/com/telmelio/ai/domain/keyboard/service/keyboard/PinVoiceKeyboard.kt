package com.telmelio.ai.domain.keyboard.service.keyboard

/**
 * File-private, so this TAG does not clash with other files' TAGs.
 */
private const val TAG = "PinVoiceKeyboard"
