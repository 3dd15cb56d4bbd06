/*
 * A LinearLayout whose vertical offset is set as a fraction of its own height through the
 * yFraction getter and setter pair. If the view has not been laid out yet, setYFraction cannot
 * compute the offset, so it registers a one-shot pre-draw listener that applies the stored
 * fraction once a height exists.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class DescriptionLayout extends LinearLayout {
    /**
     * The last requested fraction; the deferred listener reads this field rather than its own
     * argument, so the latest call made before layout is the one applied.
     */
    private float yFraction=0;
    private ViewTreeObserver.OnPreDrawListener mListener = null;

    public DescriptionLayout (Context context, AttributeSet attributes, int defStyleAttr, int defStyleRes) {
        super(context,attributes,defStyleAttr, defStyleRes);

    }

    public DescriptionLayout (Context context, AttributeSet attributes, int defStyleAttr) {
        super(context,attributes,defStyleAttr);
    }

    public DescriptionLayout (Context context, AttributeSet attributes) {
        super(context,attributes);

    }

    public DescriptionLayout (Context context) {
        super(context);
    }

    public void setYFraction(final float fraction) {
        yFraction = fraction;
        if (getHeight() == 0) {
            // Not laid out yet: apply the translation once the height is known
            if (mListener == null) {
                // At most one listener is registered at a time; further calls before layout only
                // update yFraction.
                mListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself and clears mListener before calling
                        // setYFraction again, so a height still at 0 registers a fresh listener
                        // instead of being skipped.
                        getViewTreeObserver().removeOnPreDrawListener(mListener);
                        mListener = null;
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(mListener);
            }
        } else {
            // For example, a fraction of 0.5 on a 400 px tall view moves it down 200 px, and -1
            // moves it up by its full height.
            setTranslationY(fraction * getHeight());
        }
    }

    public float getYFraction() {
        return yFraction;
    }
}
