// Stand-in for the sliding tutorial's IndicatorOptions: size, spacing and colour of the page indicator's dots.
package com.cleveroad.slidingtutorial;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class IndicatorOptions {

    final float elementSize;
    final float elementSpacing;
    final int elementColor;

    private IndicatorOptions(Builder builder) {
        elementSize = builder.elementSize;
        elementSpacing = builder.elementSpacing;
        elementColor = builder.elementColor;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private float elementSize;
        private float elementSpacing;
        private int elementColor;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setElementSizeRes(int dimenRes) {
            elementSize = context.getResources().getDimension(dimenRes);
            return this;
        }

        public Builder setElementSpacingRes(int dimenRes) {
            elementSpacing = context.getResources().getDimension(dimenRes);
            return this;
        }

        public Builder setElementColorRes(int colorRes) {
            elementColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public IndicatorOptions build() {
            return new IndicatorOptions(this);
        }
    }
}
