/*
 * Moves a FooterBarLayout in step with an AppBarLayout inside a CoordinatorLayout, translating the
 * footer down by as much as the app bar's top has moved up. As written the factor applied is 1, so
 * an app bar whose top is -40 puts the footer at translationY 40.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class FooterBarBehavior extends CoordinatorLayout.Behavior<FooterBarLayout> {

    /**
     * Static, so one value is shared by every instance of this behavior.
     */
    private static Float ratio = null;

    @SuppressWarnings("unused")
    public FooterBarBehavior() {
        super();
    }

    @SuppressWarnings("unused")
    public FooterBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FooterBarLayout child, View dependency) {
        // Only an AppBarLayout sibling causes onDependentViewChanged to be called for the footer.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FooterBarLayout child, View dependency) {
        if (FooterBarBehavior.ratio == null) {
            try {
                float ratio = (float) dependency.getHeight() / (float) child.getHeight();
                if (ratio > 0)
                    FooterBarBehavior.ratio = ratio;
            } catch (Exception e) {
            }
        }
        FooterBarBehavior.ratio = 1.0f;
        float translationY = -dependency.getTop();
        float r = FooterBarBehavior.ratio != null ? FooterBarBehavior.ratio : 1.0f;
        child.setTranslationY((int) (translationY * r));
        // Returning true reports to CoordinatorLayout that the child's position changed.
        return true;
    }
}
