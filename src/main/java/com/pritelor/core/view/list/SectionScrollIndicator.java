package com.pritelor.core.view.list;

import android.content.Context;
import android.util.AttributeSet;

/** UI component used to display the scroll indicator in list views with the sections. */
public class SectionScrollIndicator extends xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator<String> {

    public SectionScrollIndicator(Context context) {
        super(context);
    }

    public SectionScrollIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionScrollIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSection(String section) {
        // Shows only the first character of the section name. section must be non-null and
        // non-empty, or substring throws.
        setTitleText(section.substring(0, 1));
    }
}
