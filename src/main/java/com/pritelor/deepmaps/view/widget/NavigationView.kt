/*
 * Shows a route panel over a map in two modes: planning, where the user picks a start and a
 * destination and sees the estimated time and distance, and navigating, where a pager steps
 * through the route's parts one instruction at a time. setup must run before anything else,
 * because it inflates the layout, binds every lateinit view and wires the taps. Most taps are not
 * applied here but published, either as venue-picker requests or as new NavigationViewModel values
 * on two subjects; the close button and the step arrows act directly. The display follows the
 * model passed to setMapInfo, which asks the map view for route info and then dispatches on mode
 * to showPlanning or showNavigation.
 */
package com.pritelor.deepmaps.view.widget

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pritelor.deepmaps.Colors
import com.pritelor.deepmaps.Dimens
import com.pritelor.deepmaps.DeepMapConfig
import com.pritelor.deepmaps.Ids
import com.pritelor.deepmaps.Layouts
import com.pritelor.deepmaps.Strings
import com.pritelor.deepmaps.navigation.model.LocationInput
import com.pritelor.deepmaps.navigation.model.NavigationMode
import com.pritelor.deepmaps.navigation.model.NavigationViewModel
import com.pritelor.deepmaps.navigation.direction.NavigationDirectionFactory
import com.prisaza.dm.android.routing.MapRouteInfo
import com.prisaza.dm.android.routing.Router
import com.selbero.azimov.utils.StyleUtils
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    interface NavigationMapView {
        fun showRoutePoints(routePoints: List<Router.Point>)
        fun getRouteInfo(navigationViewModel: NavigationViewModel): MapRouteInfo?
    }

    /**
     * Last model shown. showPlanning always stores it, showNavigation stores it only when the
     * route changes, and hide clears it. onLocationSelected and emitPlanningUpdate read it to keep
     * the endpoint that is not being replaced, so after hide a new selection starts with the other
     * endpoint null.
     */
    var navigationViewModel: NavigationViewModel? = null
    /**
     * Emits true when the destination field is tapped and false when the start field is tapped.
     * Being a PublishSubject, it delivers only to observers already subscribed at the time of the
     * tap.
     */
    private val showVenuePicker: PublishSubject<Boolean?> = PublishSubject.create<Boolean?>()
    /**
     * Carries every model this view asks to show next, from location picks, the back button, the
     * navigate button and pager page changes.
     */
    private val navigationUpdateListener: PublishSubject<NavigationViewModel> = PublishSubject.create<NavigationViewModel>()
    fun hide() {
        navigationViewModel = null
        visibility = GONE
    }

    /**
     * Builds a planning model from a picker result Intent and publishes it without touching the
     * display. A current-location result wins over name and serial, and a non-current result
     * missing either extra is dropped with nothing emitted. For example, with a current model of
     * to=A, from=B and an Intent with is_to false and name "C", the emitted model is to=A, from=C
     * in PLANNING mode.
     */
    fun onLocationSelected(data: Intent) {
        val original_serial = data.getStringExtra("original_serial")
        val name = data.getStringExtra("name")
        val isTo = data.getBooleanExtra("is_to", false)
        val isCurrentLocation = data.getBooleanExtra("is_current_loc", false)
        val location: LocationInput
        location = if (isCurrentLocation) {
            LocationInput(isCurrentLocation = true)
        } else {
            if (original_serial == null || name == null) {
                return
            }
            LocationInput(name = name, originalSerial = original_serial)
        }
        val navigationViewModel: NavigationViewModel
        // The constructor takes the destination first and the start second, the same order used by
        // every other call in this class.
        navigationViewModel = if (isTo) {
            NavigationViewModel(location, this.navigationViewModel?.from, NavigationMode.PLANNING)
        } else {
            NavigationViewModel(this.navigationViewModel?.to, location, NavigationMode.PLANNING)
        }
        navigationUpdateListener.onNext(navigationViewModel)
    }

    /**
     * Bound to the back button, it returns to planning with the same endpoints and asks for a map
     * refresh.
     */
    private fun emitPlanningUpdate() {
        navigationUpdateListener.onNext(NavigationViewModel(navigationViewModel?.to, navigationViewModel?.from, NavigationMode.PLANNING, shouldUpdateMap = true))
    }

    /**
     * Bound to the start button. Nothing is emitted unless both endpoints are set; otherwise
     * navigation begins at step 0 with a map refresh.
     */
    private fun emitNavigateUpdate(navigationViewModel: NavigationViewModel) {
        if (navigationViewModel.from != null && navigationViewModel.to != null) navigationUpdateListener.onNext(NavigationViewModel(navigationViewModel.to, navigationViewModel.from, NavigationMode.NAVIGATE, 0, true))
    }

    /**
     * Both getters expose the subjects only as Observables, so code outside this view can
     * subscribe but cannot emit.
     */
    fun getVenuePickerObservable(): Observable<Boolean?> {
        return showVenuePicker
    }

    fun getNavigationUpdateObservable(): Observable<NavigationViewModel> {
        return navigationUpdateListener
    }

    /**
     * These lateinit fields are set only by setup, so calling setMapInfo before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var config: DeepMapConfig
    private lateinit var navigationDirectionFactory: NavigationDirectionFactory
    private lateinit var navigationMapView: NavigationMapView
    private lateinit var rlPlanningArea: RelativeLayout
    private lateinit var rlNavigationArea: RelativeLayout
    private lateinit var tvTitle: TextView
    private lateinit var etFrom: EditText
    private lateinit var etTo: EditText
    private lateinit var tvInfo: TextView
    private lateinit var tvStart: TextView
    private lateinit var ivBack: ImageView
    private lateinit var ivTime: ImageView
    private lateinit var ivPreviousStep: ImageView
    private lateinit var ivNextStep: ImageView
    private lateinit var tvStepIndicator: TextView
    private lateinit var vpDirections: WrapContentHeightViewPager
    /**
     * Inflates the layout with attachToRoot true, so the inflated views become children of this
     * layout. findViewById can then find them. When disableTo is true, the destination field is
     * disabled and never sends a picker request.
     */
    fun setup(navigationMapView: NavigationMapView, navigationDirectionFactory: NavigationDirectionFactory, config: DeepMapConfig, disableTo: Boolean = false) {
        this.config = config
        this.navigationDirectionFactory = navigationDirectionFactory
        this.navigationMapView = navigationMapView
        val inflater = LayoutInflater.from(context)
        inflater.inflate(Layouts.navigation_view, this, true)

        // set overall view colors
        val topBar = findViewById<RelativeLayout>(Ids.rl_top_bar)
        topBar.setBackgroundColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_navigation_bar_color))
        rlPlanningArea = findViewById(Ids.rl_planning_layout)
        rlPlanningArea.setBackgroundColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_background_color))
        rlNavigationArea = findViewById(Ids.rl_navigation_layout)
        rlNavigationArea.setBackgroundColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_background_color))

        // configure edit texts
        etFrom = findViewById(Ids.et_start)
        // TYPE_NULL keeps the soft keyboard from opening, so the field works as a button that
        // opens the venue picker through its click listener.
        etFrom.setInputType(InputType.TYPE_NULL)
        etFrom.setOnClickListener { showVenuePicker.onNext(false) }
        etFrom.setTextSize(StyleUtils.getTextSize("deepmaps_navigation_view_text_size", Dimens.deepmaps_navigation_view_text_size))
        etFrom.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_location_button_text_color))
        etFrom.setBackgroundTintList(ColorStateList.valueOf(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_location_button_separator_color)))
        etTo = findViewById(Ids.et_end)
        etTo.setInputType(InputType.TYPE_NULL)
        etTo.setOnClickListener { showVenuePicker.onNext(true) }
        etTo.setEnabled(!disableTo)
        etTo.setTextSize(StyleUtils.getTextSize("deepmaps_navigation_view_text_size", Dimens.deepmaps_navigation_view_text_size))
        etTo.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_location_button_text_color))
        etTo.setBackgroundTintList(ColorStateList.valueOf(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_location_button_separator_color)))

        // configure texts
        tvTitle = findViewById(Ids.tv_title)
        tvTitle.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_navigation_bar_text_color))
        tvInfo = findViewById(Ids.tv_time_details)
        tvInfo.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_estimation_label_text_color))
        tvStart = findViewById(Ids.tv_start_button)
        tvStart.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_navigate_button_text_color_normal))

        // configure view pager for directions
        vpDirections = findViewById(Ids.vp_navigate_view)
        ivBack = findViewById(Ids.iv_back_button)
        // The back button publishes a planning model and does not switch modes itself; the switch
        // happens only when that model returns through setMapInfo.
        ivBack.setOnClickListener { emitPlanningUpdate() }
        ivBack.setColorFilter(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_button_tint_color))
        ivPreviousStep = findViewById(Ids.iv_previous_step)
        ivNextStep = findViewById(Ids.iv_next_step)
        tvStepIndicator = findViewById(Ids.tv_step_indicator)
        tvStepIndicator.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_direction_steps_text_color))
        tvStepIndicator.setTextSize(StyleUtils.getTextSize("deepmaps_navigation_step_indicator_text_size", Dimens.deepmaps_navigation_step_indicator_text_size))
        val ivClose = findViewById<ImageView>(Ids.iv_close)
        // Close hides the view locally and publishes nothing to subscribers.
        ivClose.setOnClickListener { hide() }
        ivClose.setColorFilter(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_button_tint_color))
        ivTime = findViewById(Ids.iv_time)
        ivTime.setColorFilter(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_clock_tint_color))
        findViewById<ImageView>(Ids.iv_start_icon).setColorFilter(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_starting_location_tint_color))
        findViewById<ImageView>(Ids.iv_end_icon).setColorFilter(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_destination_tint_color))
        findViewById<View>(Ids.navigation_line).setBackgroundColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_route_path_color))
    }

    /**
     * Fetches route info for the model first, then shows the view. The start button is rebound on
     * every call so that navigating always uses the endpoints of the latest model. A null mode
     * leaves the content as it was. A NAVIGATE model with no route info also leaves the previous
     * content in place, though the view is made visible.
     */
    fun setMapInfo(navigationViewModel: NavigationViewModel) {
        val mapRouteInfo = navigationMapView.getRouteInfo(navigationViewModel)
        visibility = VISIBLE
        tvStart.setOnClickListener { emitNavigateUpdate(navigationViewModel) }
        if (navigationViewModel.mode != null) {
            when (navigationViewModel.mode) {
                NavigationMode.PLANNING -> showPlanning(navigationViewModel, mapRouteInfo)
                NavigationMode.NAVIGATE -> if (mapRouteInfo != null) {
                    showNavigation(navigationViewModel, mapRouteInfo)
                }
            }
        }
    }

    /**
     * Switches to the directions area. The pager is rebuilt only for a different route, while the
     * arrow tints, the step indicator and the map refresh follow every call's currentStep.
     */
    private fun showNavigation(navigationViewModel: NavigationViewModel, mapRouteInfo: MapRouteInfo) {
        rlPlanningArea.visibility = INVISIBLE
        rlNavigationArea.visibility = VISIBLE
        tvTitle.text = context.resources.getString(Strings.deepmaps_navigation_view_title_navigate)
        ivBack.visibility = VISIBLE
        ivPreviousStep.visibility = VISIBLE
        ivNextStep.visibility = VISIBLE
        tvStepIndicator.visibility = VISIBLE
        // the pager is only rebuilt when a different route is shown
        if (!navigationViewModel.isSameRoute(this.navigationViewModel)) {
            this.navigationViewModel = navigationViewModel
            // Clearing first leaves a single listener, so each page change emits exactly one
            // update, and the previous route's listener is gone before the jump below.
            vpDirections.clearOnPageChangeListeners()
            vpDirections.adapter = DirectionsAdapter(mapRouteInfo)
            // The page is set before the listener is attached, and without smooth scrolling, so
            // this first jump is not published back as another update.
            vpDirections.setCurrentItem(navigationViewModel.currentStep, false)
            vpDirections.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // Each page change publishes a NAVIGATE model for the same endpoints at the
                    // new position. When such a model returns through setMapInfo, the route is the
                    // same, so the pager is kept and only the indicators and map follow the step.
                    navigationUpdateListener.onNext(NavigationViewModel(navigationViewModel.to, navigationViewModel.from, NavigationMode.NAVIGATE, position, true))
                }
            })
            // ViewPager clamps the item to its page range, so tapping past the first or last step
            // leaves the page where it is.
            ivPreviousStep.setOnClickListener { vpDirections.currentItem = vpDirections.currentItem - 1 }
            ivNextStep.setOnClickListener { vpDirections.currentItem = vpDirections.currentItem + 1 }
        }
        // Only the tint marks the ends of the route; both arrows stay clickable. With 4 parts,
        // step 0 dims the previous arrow and step 3 dims the next one.
        ivPreviousStep.setColorFilter(StyleUtils.getColor(getContext(),
                if (navigationViewModel.currentStep == 0) Colors.deepmaps_navigation_view_direction_button_disabled_tint_color
                else Colors.deepmaps_navigation_view_direction_button_tint_color))
        ivNextStep.setColorFilter(StyleUtils.getColor(getContext(),
                if (navigationViewModel.currentStep == mapRouteInfo.route.parts.size - 1) Colors.deepmaps_navigation_view_direction_button_disabled_tint_color
                else Colors.deepmaps_navigation_view_direction_button_tint_color))
        // The indicator counts from 1: currentStep 0 with 5 parts passes "1" and "5" to the format
        // string.
        tvStepIndicator.text = context.resources.getString(Strings.deepmaps_navigation_view_position,
                (navigationViewModel.currentStep + 1).toString(), mapRouteInfo.route.parts.size.toString())
        if (navigationViewModel.shouldUpdateMap) {
            // currentStep indexes the route's parts directly, so it must lie between 0 and
            // parts.size - 1.
            val routePart = mapRouteInfo.route.parts[navigationViewModel.currentStep]
            navigationMapView.showRoutePoints(routePart.routePoints)
        }
    }

    /**
     * Fills the start and destination fields and enables the start button only when both endpoints
     * have a location. Route details are shown when the map returned route info, and cleared
     * otherwise.
     */
    private fun showPlanning(navigationViewModel: NavigationViewModel, mapRouteInfo: MapRouteInfo?) {
        this.navigationViewModel = navigationViewModel
        rlPlanningArea.visibility = VISIBLE
        rlNavigationArea.visibility = INVISIBLE
        tvTitle.text = context.resources.getString(Strings.deepmaps_navigation_view_title_directions)
        ivBack.visibility = GONE
        if (navigationViewModel.from?.location != null) {
            // An endpoint that is the current location with no name shows the localized
            // current-location label in bold italic; any other endpoint shows its name in bold.
            // The typeface is set inside the branch, before setText runs.
            etFrom.setText(if (navigationViewModel.from.isCurrentLocation && navigationViewModel.from.name == null) {
                etFrom.setTypeface(etFrom.typeface, Typeface.BOLD_ITALIC)
                getContext().getText(Strings.deepmaps_navigation_view_current_location)
            } else {
                etFrom.setTypeface(etFrom.typeface, Typeface.BOLD)
                navigationViewModel.from.name
            })
        } else {
            // With no location chosen, the field shows the tap-to-edit prompt in bold italic.
            etFrom.setTypeface(etFrom.typeface, Typeface.BOLD_ITALIC)
            etFrom.setText(context.resources.getString(Strings.deepmaps_navigation_view_tap_to_edit))
        }
        if (navigationViewModel.to?.location != null) {
            etTo.setText(if (navigationViewModel.to.isCurrentLocation && navigationViewModel.to.name == null) {
                etTo.setTypeface(etTo.typeface, Typeface.BOLD_ITALIC)
                getContext().getText(Strings.deepmaps_navigation_view_current_location)
            } else {
                etTo.setTypeface(etTo.typeface, Typeface.BOLD)
                navigationViewModel.to.name
            })
        } else {
            etTo.setTypeface(etTo.typeface, Typeface.BOLD_ITALIC)
            etTo.setText(context.resources.getString(Strings.deepmaps_navigation_view_tap_to_edit))
        }
        // Both endpoints need a location, not just a name, before navigation can start.
        if (navigationViewModel.to?.location != null && navigationViewModel.from?.location != null) {
            tvStart.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_navigate_button_text_color_normal))
            tvStart.isEnabled = true
        } else {
            tvStart.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_navigate_button_text_color_disabled))
            tvStart.isEnabled = false
        }
        if (mapRouteInfo != null) {
            showRouteDetails(mapRouteInfo)
        } else {
            tvInfo.text = ""
            ivTime.visibility = GONE
        }
    }

    /**
     * Formats "time, distance" from the route length and the configured walking speed. Minutes and
     * hours are truncated by toInt. For example, length 1200 at speed 2 gives 600 s, or "10"
     * minutes, and 5400 s gives 1.5, shown as "1" hour. Anything under 60 s uses the
     * less-than-a-minute text.
     */
    private fun showRouteDetails(mapRouteInfo: MapRouteInfo) {
        val length = mapRouteInfo.length
        // estimated travel time in seconds
        val seconds = length / config.walkingSpeed
        val time = if (seconds < 60) {
            getContext().getString(Strings.deepmaps_navigation_view_route_details_less_than_min)
        } else if (seconds < 3600) {
            getContext().getString(Strings.deepmaps_navigation_view_route_details_minutes, (seconds / 60).toInt().toString())
        } else {
            getContext().getString(Strings.deepmaps_navigation_view_route_details_hours, (seconds / 3600).toInt().toString())
        }
        // The distance is formatted from the raw route length, not from the computed time.
        val distance = navigationDirectionFactory.formatDistance(length)
        tvInfo.text = getContext().getString(Strings.deepmaps_navigation_view_route_details, time, distance)
        ivTime.visibility = VISIBLE
    }

    /**
     * Gives one page per route part. As an inner class, it uses the enclosing view's context and
     * direction factory to build the text and icon for each step.
     */
    inner class DirectionsAdapter(private val mapRouteInfo: MapRouteInfo) : PagerAdapter() {
        override fun getCount(): Int {
            return mapRouteInfo.getRoute().getParts().size
        }

        /**
         * The page's own root view serves as the key returned by instantiateItem, so identity
         * comparison is enough.
         */
        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(getContext())
            // Inflated without attaching because PagerAdapter requires instantiateItem to add the
            // view itself, which happens below.
            val layout = inflater.inflate(Layouts.navigation_view_route_section_info, collection, false) as ViewGroup

            // configure instruction text layout
            val tvDirectionText = layout.findViewById<TextView>(Ids.tv_step_instructions)
            tvDirectionText.setTextColor(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_directions_text_color))
            tvDirectionText.setTextSize(StyleUtils.getTextSize("navigation_directions_text_size", Dimens.deepmaps_navigation_directions_text_size))
            val ivDirectionImage = layout.findViewById<ImageView>(Ids.iv_direction_icon)
            // The page position indexes the route's parts directly.
            val part = mapRouteInfo.getRoute().getParts().get(position)
            val step = navigationDirectionFactory.getInstruction(part)
            tvDirectionText.text = step
            // The factory chooses the icon resource for the part, and the view tints it with the
            // configured direction color.
            val iconResource = navigationDirectionFactory.getIconResource(part)
            ivDirectionImage.setImageResource(iconResource)
            ivDirectionImage.setColorFilter(StyleUtils.getColor(getContext(), Colors.deepmaps_navigation_view_direction_image_tint_color))
            collection.addView(layout)
            return layout
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // Removes exactly the view that instantiateItem added and returned as the page's key.
            collection.removeView(view as View)
        }

        /**
         * Pages have no titles; an empty string is returned for every position.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }
}
