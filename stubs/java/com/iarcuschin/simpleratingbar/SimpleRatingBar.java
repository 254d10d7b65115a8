/*
 * Small working replacement for SimpleRatingBar (no registry serves it under this name): a row of
 * five stars sharing its width; a tap sets the rating to that star unless the bar is an indicator.
 */
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SimpleRatingBar extends LinearLayout {
    private float rating;
    private boolean indicator;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always five stars here; the library reads the star count and looks from the layout's
        // attributes.
        for (int i = 1; i <= 5; i++) {
            TextView star = new TextView(context);
            star.setTextSize(28);
            star.setTag(i);
            star.setOnClickListener(v -> {
                if (!indicator) {
                    setRating((Integer) v.getTag());
                }
            });
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setRating(0);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setText(i < rating ? "★" : "☆");
        }
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }
}
