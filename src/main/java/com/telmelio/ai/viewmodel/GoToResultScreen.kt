/*
 * Extension that forwards to the view model's result-screen navigation.
 */
package com.telmelio.ai.viewmodel

private fun MyAIViewModel.goToResultScreen() {
    navigateToResultScreen()
}
