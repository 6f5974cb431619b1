package com.pritelor.core.activity

import com.selbero.azimov.navigation.route.Route

/**
 * What a [NavView] shows: still loading, or the route with its title and debug text, or an error.
 */
class ViewState(
    val isLoading: Boolean,
    val route: Route = Route(null),
    val title: String? = null,
    val debugText: String? = null,
    val error: Throwable? = null
)
