/*
 * Hosts a routed fragment inside an activity whose toolbar visibility and colors come from intent
 * extras. onCreate builds the theme before super.onCreate and inflates the layout. It then binds
 * ActivityLifecycle and either restores a ViewState from the saved bundle or starts loading the
 * intent's "navigation" Uri. render, the NavView callback, swaps in the route's fragment, title,
 * debug text and error message, and records the state. onSaveInstanceState writes that state under
 * the same keys parseViewState reads, so the two must stay in step.
 */
package com.pritelor.core.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pritelor.core.activity.theme.Themer
import com.selbero.azimov.R
import com.selbero.azimov.fragment.BackHandler
import com.selbero.azimov.navigation.Bootstrap
import com.selbero.azimov.navigation.route.Route
import com.selbero.azimov.ui.message.Messages

/**
 * Activity wrapper for a Navigation and Fragment.
 */
class NavActivity : AppCompatActivity(), NavView {
    private lateinit var themer: Themer
    private lateinit var theme: ActivityTheme
    private lateinit var toolbar: Toolbar
    private lateinit var tvDebug: TextView
    /**
     * Set in onCreate before anything reads it, then replaced on each render; onSaveInstanceState
     * persists whatever it holds last.
     */
    private lateinit var currentState: ViewState

    private val lifecycle = ActivityLifecycle()

    /**
     * Read from the intent on every access; an absent extra gives true, so the toolbar shows by
     * default.
     */
    private val showToolBar: Boolean
        get() = intent.getBooleanExtra(EXTRA_SHOW_TOOL_BAR, true)

    private val toolBarColorResource: Int
        get() = intent.getIntExtra(EXTRA_TOOL_BAR_COLOR_RES, R.color.actionbar_bg)

    private val toolBarTextColorResource: Int
        get() = intent.getIntExtra(EXTRA_TOOL_BAR_TEXT_COLOR_RES, R.color.actionbar_textColor)

    private fun initTheme() {
        theme = ActivityTheme(
            this,
            showToolBar = showToolBar,
            themeResource = toolBarColorResource,
            textColorResource = toolBarTextColorResource
        )
        themer = Themer(this, theme)
    }

    private fun initViews() {
        setContentView(R.layout.activity_nav)
        tvDebug = findViewById(R.id.tv_debug)
        toolbar = findViewById(R.id.tb_actionbar)

        // The title is cleared here and only set later through themer.applyTitle; a hidden toolbar
        // is never installed as the support action bar.
        if (theme.isShowToolBar) {
            toolbar.title = ""
            setSupportActionBar(toolbar)
        } else {
            toolbar.visibility = View.GONE
        }

        themer.applyTheme()
    }

    /**
     * Restores only when the bundle holds a "navigation" Uri. A missing TITLE becomes "" and a
     * missing DEBUG_TEXT stays null. With a null bundle, as on first launch, or no Uri, it returns
     * ViewState(true), which makes applyViewState start a load.
     */
    private fun parseViewState(savedInstanceState: Bundle?): ViewState {
        if (savedInstanceState != null) {
            val uri = savedInstanceState.getParcelable<Uri>("navigation")
            if (uri != null) {
                val isLoading = savedInstanceState.getBoolean("LOADING")
                val title = savedInstanceState.getString("TITLE") ?: ""
                val debugText = savedInstanceState.getString("DEBUG_TEXT")
                val route = Route(Bootstrap(uri))
                return ViewState(isLoading, route, title, debugText)
            }
        }
        return ViewState(true)
    }

    private fun showFragment(route: Route) {
        val fragment = route.fragment
        // A route without a fragment leaves the current content untouched.
        if (fragment != null) {
            val tx = supportFragmentManager.beginTransaction()
            tx.replace(R.id.frame_content, fragment, "")
            if (route.addToBackStack) {
                tx.addToBackStack(null)
            }
            tx.commit()
        }
    }

    private fun applyViewState(viewState: ViewState) {
        // A loading state requires the intent to carry a "navigation" Uri and throws
        // IllegalArgumentException otherwise; a restored, non-loading state only reapplies the
        // title and does not replace the fragment here.
        if (viewState.isLoading) {
            val uri = intent.getParcelableExtra<Uri>("navigation")
                ?: throw IllegalArgumentException("Intent does not contain a valid uri")
            lifecycle.load(uri)
            return
        }

        themer.applyTitle(viewState.title)
    }

    override fun render(viewState: ViewState) {
        showFragment(viewState.route)
        themer.applyTitle(viewState.title)
        viewState.debugText?.let {
            tvDebug.text = it
        }

        viewState.error?.let {
            Messages.get().text(it.message).show()
        }

        currentState = viewState
    }

    /**
     * A BackHandler fragment gets the first chance to consume the press; otherwise a single back
     * stack entry is popped explicitly before the default handling runs.
     */
    override fun onBackPressed() {
        val content = supportFragmentManager.findFragmentById(R.id.frame_content)
        if (content is BackHandler && content.handleBackPress()) {
            return
        } else if (supportFragmentManager.backStackEntryCount == 1) {
            supportFragmentManager.popBackStack()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // initTheme must precede initViews, which reads theme and themer; lifecycle must be bound
        // before applyViewState because the loading branch calls lifecycle.load.
        initTheme()
        super.onCreate(savedInstanceState)
        initViews()

        lifecycle.bind(this)
        currentState = parseViewState(savedInstanceState)
        applyViewState(currentState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding after destruction stops the lifecycle from calling back into this activity.
        lifecycle.unbind()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("LOADING", currentState.isLoading)
        outState.putString("TITLE", supportActionBar?.title.toString())
        outState.putString("DEBUG_TEXT", currentState.debugText)

        // With no bootstrap the stored Uri is null, so the next parseViewState falls back to a
        // fresh loading state.
        val uri = currentState.route.bootstrap?.toUri()
        outState.putParcelable("navigation", uri)
    }

    companion object {
        /**
         * When this is [true], NavActivity will show the tool bar, otherwise it will get
         * hidden. Defaults to [true].
         */
        const val EXTRA_SHOW_TOOL_BAR = "SHOW_TOOL_BAR"

        /**
         * Base tool bar color. Defaults to [R.color.actionbar_bg]
         */
        const val EXTRA_TOOL_BAR_COLOR_RES = "TOOL_BAR_COLOR_RES"

        /**
         * Base tool bar text color. Defaults to [R.color.actionbar_textColor]
         */
        const val EXTRA_TOOL_BAR_TEXT_COLOR_RES = "TOOL_BAR_TEXT_COLOR_RES"
    }
}
