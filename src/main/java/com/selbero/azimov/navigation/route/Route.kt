/*
 * Picks the fragment for a link. Only a link whose type is "video" gets a VideoFragment, which
 * carries the link under NavigationArgs' key. Any other type, or no link at all, gives no
 * fragment.
 */
package com.selbero.azimov.navigation.route

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.selbero.azimov.fragments.VideoFragment
import com.selbero.azimov.navigation.Bootstrap
import com.selbero.azimov.util.NavigationArgs

/**
 * Where a [Bootstrap] leads: the app's fragment for it, if it has one, and whether that fragment
 * goes on the back stack. The app's fragment for a "video" link is the [VideoFragment], given the
 * link as its navigation arguments as the Loader gives it.
 */
class Route(val bootstrap: Bootstrap?) {
    /**
     * A null link makes bootstrap?.type null and the comparison false, so inside this branch
     * bootstrap is non-null.
     */
    val fragment: Fragment? = if (bootstrap?.type == "video") {
        VideoFragment().apply { arguments = Bundle().also { NavigationArgs.put(bootstrap, it) } }
    } else {
        null
    }

    /** A route's fragment goes on the back stack, so that back leaves it before the activity. */
    val addToBackStack = fragment != null
}
