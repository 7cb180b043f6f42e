@file:OptIn(KoinInternalApi::class)

package com.telmelio.ai.viewmodel

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope, or from the root scope otherwise
private fun KoinComponent.resolveAIEvaluationViewModel(
    qualifier: Qualifier?,
    parameters: ParametersDefinition?
): AIEvaluationViewModel =
    (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope)
        .get(AIEvaluationViewModel::class, qualifier, parameters)
