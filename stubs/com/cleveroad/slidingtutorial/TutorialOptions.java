// Stand-in for the sliding tutorial's TutorialOptions: pages, their colours, indicator and skip action.
package com.cleveroad.slidingtutorial;

import android.view.View;

public class TutorialOptions {

    final boolean autoRemoveTutorialFragment;
    final int[] pagesColors;
    final int pagesCount;
    final TutorialPageOptionsProvider pageProvider;
    final IndicatorOptions indicatorOptions;
    final View.OnClickListener onSkipClickListener;

    private TutorialOptions(Builder builder) {
        autoRemoveTutorialFragment = builder.autoRemoveTutorialFragment;
        pagesColors = builder.pagesColors;
        pagesCount = builder.pagesCount;
        pageProvider = builder.pageProvider;
        indicatorOptions = builder.indicatorOptions;
        onSkipClickListener = builder.onSkipClickListener;
    }

    public static class Builder {

        private boolean autoRemoveTutorialFragment;
        private int[] pagesColors = new int[0];
        private int pagesCount;
        private TutorialPageOptionsProvider pageProvider;
        private IndicatorOptions indicatorOptions;
        private View.OnClickListener onSkipClickListener;

        Builder() {
        }

        /** Swiping past the last page removes the tutorial fragment. */
        public Builder setUseAutoRemoveTutorialFragment(boolean autoRemove) {
            autoRemoveTutorialFragment = autoRemove;
            return this;
        }

        public Builder setPagesColors(int[] colors) {
            pagesColors = colors;
            return this;
        }

        public Builder setPagesCount(int count) {
            pagesCount = count;
            return this;
        }

        public Builder setTutorialPageProvider(TutorialPageOptionsProvider provider) {
            pageProvider = provider;
            return this;
        }

        public Builder setIndicatorOptions(IndicatorOptions options) {
            indicatorOptions = options;
            return this;
        }

        public Builder setOnSkipClickListener(View.OnClickListener listener) {
            onSkipClickListener = listener;
            return this;
        }

        public TutorialOptions build() {
            return new TutorialOptions(this);
        }
    }
}
