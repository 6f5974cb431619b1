/*
 * Keeps at most one bound view. load resolves the uri whether or not a view is bound, and drops
 * the result when none is. Every state it makes has isLoading false.
 */
package com.pritelor.core.activity

import android.net.Uri
import com.selbero.azimov.navigation.Bootstrap
import com.selbero.azimov.navigation.route.Route

/**
 * Loads navigation uris for the bound [NavView]: each is resolved into a [Route] and the
 * resulting [ViewState] is rendered (titled by the uri's last path segment, the uri as its debug
 * text), or a state carrying the error when it can't be.
 */
class ActivityLifecycle {
    private var view: NavView? = null

    fun bind(view: NavView) {
        this.view = view
    }

    fun unbind() {
        view = null
    }

    fun load(uri: Uri) {
        val state = try {
            val route = Route(Bootstrap(uri))
            // A null fragment throws IllegalArgumentException, which is a RuntimeException, so it
            // becomes an error state whose message names the uri.
            requireNotNull(route.fragment) { "No route for $uri" }
            ViewState(false, route, uri.lastPathSegment, uri.toString())
        } catch (e: RuntimeException) {
            ViewState(false, error = e)
        }
        view?.render(state)
    }
}
