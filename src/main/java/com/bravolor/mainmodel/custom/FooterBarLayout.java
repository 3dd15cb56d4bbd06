package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Footer bar that FooterBarBehavior moves down as the app bar scrolls up.
 */
@CoordinatorLayout.DefaultBehavior(FooterBarBehavior.class)
public class FooterBarLayout extends LinearLayout {

    public FooterBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
