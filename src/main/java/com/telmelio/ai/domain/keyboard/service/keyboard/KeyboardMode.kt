package com.telmelio.ai.domain.keyboard.service.keyboard

/**
 * Klavye modları
 */
enum class KeyboardMode {
    /**
     * Reordering entries changes their ordinals and the order of values().
     */
    VOICE,   // Ses kaydı modu
    COMMAND, // Komut modu
    QWERTY,  // Harf tuşları
    NUMBERS, // Sayı/Sembol modu
    SYMBOLS  // Özel karakterler modu
}
