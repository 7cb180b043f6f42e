/*
 * Two fixed choices for selecting the latest or the past campaigns.
 */
package com.telmelio.ai.viewmodel

enum class CampaignTab {
    LATEST,
    PAST
}
