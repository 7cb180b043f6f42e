/*
 * Looks up an OkHttpUtil instance through Koin. Each instance stores the requesting component, a
 * qualifier and a parameters supplier. Every call to invoke repeats the lookup with them.
 */
package com.telmelio.ai.viewmodel;

import com.telmelio.ai.utils.OkHttpUtil;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/* Resolves OkHttpUtil from the component's own scope, or from the root scope otherwise. */
public final class OkHttpUtilInjectLambda extends Lambda implements Function0 {

    final KoinComponent component;

    /**
     * Parameters supplier passed to Koin on every lookup.
     */
    final Function0 parameters;
    final Qualifier qualifier;

    public OkHttpUtilInjectLambda(KoinComponent koinComponent, Qualifier qualifier, Function0 function0) {
        // Arity 0 matches Function0, so invoke takes no arguments.
        super(0);
        this.component = koinComponent;
        this.qualifier = qualifier;
        this.parameters = function0;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        KoinComponent koinComponent = this.component;
        if (koinComponent instanceof KoinScopeComponent) {
            Scope scope = ((KoinScopeComponent) koinComponent).getScope();
            // The qualifier and parameters are passed on unchanged, so both branches resolve the
            // same definition within their scope.
            return scope.get(Reflection.getOrCreateKotlinClass(OkHttpUtil.class), this.qualifier, this.parameters);
        }
        return koinComponent.getKoin().getScopeRegistry().getRootScope().get(Reflection.getOrCreateKotlinClass(OkHttpUtil.class), this.qualifier, this.parameters);
    }
}
