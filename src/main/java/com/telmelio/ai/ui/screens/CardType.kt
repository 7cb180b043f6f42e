/*
 * Fixed set of three card kinds; entries carry no data.
 */
package com.telmelio.ai.ui.screens

enum class CardType {
    PIN_ID,
    DATA_SCORE,
    DATA_WALLET
}
