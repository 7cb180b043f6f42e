package com.telmelio.ai.domain.keyboard.service

private const val TAG = "PinVoiceInputService"

/**
 * API level 28 is Android 9, the threshold for the IME switch option.
 */
private const val IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL = 28
