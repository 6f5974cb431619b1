/*
 * Colours an activity's toolbar from the two colour resources of an ActivityTheme and sets the
 * action bar title.
 */
package com.pritelor.core.activity.theme

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.pritelor.core.activity.ActivityTheme
import com.selbero.azimov.R

/**
 * Applies an [ActivityTheme] to its activity's tool bar (R.id.tb_actionbar).
 */
class Themer(private val activity: AppCompatActivity, private val theme: ActivityTheme) {

    fun applyTheme() {
        // The result is used without a null check, so the layout holding tb_actionbar must already
        // be set.
        val toolbar = activity.findViewById<Toolbar>(R.id.tb_actionbar)
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, theme.themeResource))
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, theme.textColorResource))
    }

    fun applyTitle(title: CharSequence?) {
        // With no support action bar set, nothing changes.
        activity.supportActionBar?.title = title
    }
}
