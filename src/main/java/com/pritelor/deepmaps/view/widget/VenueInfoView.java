/*
 * Card for one map venue, showing its name, category, subtitle, favorite control and two buttons
 * for directions and info. setup must run once first: it inflates the layout into this view,
 * stores the config and styles both buttons from theme colours and sizes. bind then fills the
 * layout from a MapVenue, hiding each optional part whose data is missing. It also attaches click
 * listeners to the buttons or hides them, according to the config. Two PublishSubjects carrying
 * VenueEntity values are exposed read-only through the getters at the end.
 */
package com.pritelor.deepmaps.view.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelor.deepmaps.Colors;
import com.pritelor.deepmaps.Dimens;
import com.pritelor.deepmaps.DeepMapConfig;
import com.pritelor.deepmaps.Ids;
import com.pritelor.deepmaps.Layouts;
import app.feature.maps.MapVenue;

import com.selbero.azimov.data.FavoriteItem;
import com.selbero.azimov.data.ThemeManager;
import com.selbero.azimov.data.VenueEntity;
import com.selbero.azimov.view.FavoriteView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public final class VenueInfoView extends LinearLayout {
    private final PublishSubject<VenueEntity> infoSubject = PublishSubject.create();
    private final PublishSubject<VenueEntity> navSubject = PublishSubject.create();
    private DeepMapConfig config;

    public VenueInfoView(Context context) {
        this(context, null);
    }

    public VenueInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VenueInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before bind, because bind finds the views in the layout inflated here and reads the
     * enabled flags from config.
     */
    public final void setup(DeepMapConfig config) {
        this.config = config;
        LayoutInflater.from(getContext()).inflate(Layouts.venue_info_view, this, true);

        ImageView ivDirections = findViewById(Ids.iv_directions);
        // The two buttons' icons and labels use the same theme colours and size, so both buttons
        // look alike.
        ivDirections.setColorFilter(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_button_icon_color));

        TextView tvDirectionsLabel = findViewById(Ids.tv_directions_button_label);
        tvDirectionsLabel.setTextColor(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_button_text_color));
        // Called with one argument, TextView.setTextSize treats the value as scaled pixels.
        tvDirectionsLabel.setTextSize(
                ThemeManager.getDimension("deepmaps_info_view_button_text_size", Dimens.deepmaps_info_view_button_text_size));

        ImageView ivInfo = findViewById(Ids.iv_info);
        ivInfo.setColorFilter(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_button_icon_color));

        TextView tvInfoLabel = findViewById(Ids.tv_info_button_label);
        tvInfoLabel.setTextColor(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_button_text_color));
        tvInfoLabel.setTextSize(
                ThemeManager.getDimension("deepmaps_info_view_button_text_size", Dimens.deepmaps_info_view_button_text_size));
    }

    /**
     * Each optional part uses GONE, not INVISIBLE, when its data is absent, so it takes up no
     * space in the card.
     */
    public final void bind(final MapVenue mapVenue, Activity activity) {

        // set the title
        TextView tvTitle = findViewById(Ids.tv_name);
        tvTitle.setText(mapVenue.getName());
        tvTitle.setTextColor(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_title_text_color));

        // set the category
        TextView tvCategory = findViewById(Ids.tv_category);
        tvCategory.setTextColor(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_subtitle_text_color));
        CharSequence venueCategory = mapVenue.getCategory();
        // The category is shown only when it has at least one character; null or an empty string
        // hides the row.
        if (!(venueCategory == null || venueCategory.length() == 0)) {
            tvCategory.setText(venueCategory);
            tvCategory.setVisibility(View.VISIBLE);
        } else {
            tvCategory.setVisibility(View.GONE);
        }

        // set the subtitle
        TextView tvSubtitle = findViewById(Ids.tv_subtitle);
        tvSubtitle.setTextColor(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_subtitle_text_color));
        CharSequence venueSubtitle = mapVenue.getSubtitle();
        // The subtitle follows the same rule as the category: null or empty hides it.
        if (!(venueSubtitle == null || venueSubtitle.length() == 0)) {
            tvSubtitle.setText(venueSubtitle);
            tvSubtitle.setVisibility(View.VISIBLE);
        } else {
            tvSubtitle.setVisibility(View.GONE);
        }

        // update favorite card
        FavoriteView favoriteView = findViewById(Ids.favorite);
        FavoriteItem favoriteItem = mapVenue.getFavoriteItem();
        // Without a favorite item the favorite control is hidden rather than bound.
        if (favoriteItem != null) {
            favoriteView.bind(
                    favoriteItem,
                    "btn_favorite",
                    activity,
                    false);
            favoriteView.setVisibility(View.VISIBLE);
        } else {
            favoriteView.setVisibility(View.GONE);
        }

        // set up the navigation button
        RelativeLayout rlNavLayout = findViewById(Ids.rl_navigation);
        View vwNavDivider = findViewById(Ids.vw_navigation_divider);
        vwNavDivider.setBackgroundColor(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_border_color));
        // The navigation row and its divider go together: if navigation is enabled a click
        // listener for this venue is attached, otherwise both are hidden.
        if (config.isNavigationEnabled()) {
            rlNavLayout.setOnClickListener(new NavigationClickListener(this, mapVenue));
        } else {
            rlNavLayout.setVisibility(View.GONE);
            vwNavDivider.setVisibility(View.GONE);
        }

        // set up the info button
        RelativeLayout rlInfoButton = findViewById(Ids.rl_info);
        View vwInfoDivider = findViewById(Ids.vw_info_divider);
        vwInfoDivider.setBackgroundColor(
                ThemeManager.getColor(
                        getContext(), Colors.deepmaps_venue_info_view_border_color));
        // The info row follows the same rule as navigation, controlled by isInfoEnabled.
        if (config.isInfoEnabled()) {
            rlInfoButton.setOnClickListener(new InfoClickListener(this, mapVenue));
        } else {
            rlInfoButton.setVisibility(View.GONE);
            vwInfoDivider.setVisibility(View.GONE);
        }
    }

    public final Observable<VenueEntity> getInfoObservable() {
        return infoSubject;
    }

    public final Observable<VenueEntity> getNavObservable() {
        return navSubject;
    }
}
