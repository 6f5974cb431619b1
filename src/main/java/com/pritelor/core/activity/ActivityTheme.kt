/*
 * Keeps the tool bar flag as isShowToolBar and the two colour resource ids as given, without
 * checking or resolving them.
 */
package com.pritelor.core.activity

import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity

/**
 * How an activity's tool bar looks: shown or not, and its colour and text colour resources.
 */
class ActivityTheme(
    @Suppress("UNUSED_PARAMETER") activity: AppCompatActivity,
    showToolBar: Boolean,
    @ColorRes val themeResource: Int,
    @ColorRes val textColorResource: Int
) {
    val isShowToolBar = showToolBar
}
