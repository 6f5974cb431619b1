/*
 * Implemented by the screens that ActivityLifecycle binds and renders load results into.
 */
package com.pritelor.core.activity

/**
 * A screen that shows [ViewState]s.
 */
interface NavView {
    fun render(viewState: ViewState)
}
