@file:OptIn(KoinInternalApi::class)

package com.telmelio.ai.viewmodel

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * 懒加载注入 MeViewModel：组件有自身作用域时从中获取，否则从根作用域获取
 */
fun KoinComponent.injectMeViewModel(
    qualifier: Qualifier? = null,
    parameters: (() -> ParametersHolder)? = null
): Lazy<MeViewModel> = lazy {
    (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope).get<MeViewModel>(
        MeViewModel::class,
        qualifier,
        parameters
    )
}
