// Stand-in for the tooltip library (it.sephiroth.android.library.tooltip.Tooltip): a text bubble in
// a PopupWindow next to its anchor view, with an optional arrow pointing at the anchor and an
// optional highlight circle over it, closed as its ClosePolicy says.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class Tooltip {

    /** Where the bubble sits relative to its anchor. */
    public enum Gravity {
        TOP
    }

    /**
     * Which touches close the tooltip: the one policy closes it on a touch anywhere. A shown
     * tooltip takes every touch, so the touch that closes it does not reach the views below.
     */
    public static class ClosePolicy {
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy();
    }

    public interface TooltipView {
        void show();
    }

    /** Ids of the tooltips on screen: a tooltip is not shown twice at once. */
    private static final Set<Integer> showing = new HashSet<Integer>();

    /**
     * Attributes read from the style given with withStyleId, sorted by id as obtainStyledAttributes
     * needs: textSize, textColor, background (a colour, also used for the arrow and the highlight),
     * padding.
     */
    private static final int[] STYLE_ATTRS = {
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.background,
            android.R.attr.padding
    };

    public static class Builder {
        final int id;
        View anchor;
        long showDuration;
        CharSequence text;
        int maxWidth;
        boolean arrow;
        boolean overlay;
        int styleId;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        /**
         * @param showDuration milliseconds after which the tooltip closes by itself; 0 keeps it
         *                     until a touch closes it
         */
        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            this.showDuration = showDuration;
            return this;
        }

        public Builder text(Resources resources, int resId) {
            text = resources.getString(resId);
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    private static class TooltipViewImpl implements TooltipView {
        private final Builder builder;
        private final float density;
        private final TextView textView;
        private final ArrowView arrowView;
        private final LinearLayout content;
        private final int color;
        private PopupWindow popup;
        private PopupWindow overlayPopup;

        TooltipViewImpl(Context context, Builder builder) {
            this.builder = builder;
            density = context.getResources().getDisplayMetrics().density;

            TypedArray style = context.obtainStyledAttributes(builder.styleId, STYLE_ATTRS);
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    style.getDimension(0, textView.getTextSize()));
            textView.setTextColor(style.getColor(1, Color.WHITE));
            color = style.getColor(2, Color.DKGRAY);
            int padding = style.getDimensionPixelSize(3, (int) (8 * density));
            style.recycle();

            textView.setBackgroundColor(color);
            textView.setPadding(padding, padding, padding, padding);
            textView.setMaxWidth(builder.maxWidth);
            textView.setText(builder.text);

            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.addView(textView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            arrowView = new ArrowView(context, color);
            if (builder.arrow) {
                content.addView(arrowView, new LinearLayout.LayoutParams(
                        (int) (16 * density), (int) (8 * density)));
            }
        }

        @Override
        public void show() {
            if (!showing.add(builder.id)) {
                return;
            }
            View anchor = builder.anchor;
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int rootWidth = anchor.getRootView().getWidth();

            content.measure(View.MeasureSpec.makeMeasureSpec(rootWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int width = content.getMeasuredWidth();
            int height = content.getMeasuredHeight();

            // Gravity.TOP: centred over the anchor, kept inside the screen, the arrow under the
            // anchor's centre.
            int anchorCenterX = location[0] + anchor.getWidth() / 2;
            int x = Math.max(0, Math.min(anchorCenterX - width / 2, rootWidth - width));
            int y = location[1] - height;
            if (builder.arrow) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
                params.leftMargin = anchorCenterX - x - params.width / 2;
                arrowView.setLayoutParams(params);
            }

            if (builder.overlay) {
                // A see-through circle of the bubble's colour over the anchor; it takes no touches.
                int size = Math.min(anchor.getWidth(), anchor.getHeight());
                View circle = new CircleView(anchor.getContext(), (color & 0x00FFFFFF) | 0x60000000);
                overlayPopup = new PopupWindow(circle, size, size, false);
                overlayPopup.setTouchable(false);
                overlayPopup.setClippingEnabled(false);
                overlayPopup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY,
                        anchorCenterX - size / 2, location[1] + anchor.getHeight() / 2 - size / 2);
            }

            // A focusable popup is touch-modal: it gets every touch on the screen, also those
            // outside it, and the views below get none.
            popup = new PopupWindow(content, width, height, true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_OUTSIDE) {
                        hide();
                    }
                    return true;
                }
            });
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showing.remove(builder.id);
                    if (overlayPopup != null) {
                        overlayPopup.dismiss();
                    }
                }
            });
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);

            if (builder.showDuration > 0) {
                content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, builder.showDuration);
            }
        }

        void hide() {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    /** A triangle pointing down, from the bubble to the anchor. */
    private static class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, int color) {
            super(context);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(getWidth(), 0);
            path.lineTo(getWidth() / 2f, getHeight());
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    private static class CircleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CircleView(Context context, int color) {
            super(context);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        }
    }
}
