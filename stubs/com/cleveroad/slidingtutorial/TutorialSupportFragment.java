// Stand-in for the sliding tutorial's TutorialSupportFragment: a ViewPager of the provided pages over their colours, with indicator and skip button.
package com.cleveroad.slidingtutorial;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class TutorialSupportFragment extends Fragment {

    private ViewPager viewPager;

    /**
     * The context is ignored in this stub, whereas the library hands it to the options builder.
     */
    public static TutorialOptions.Builder newTutorialOptionsBuilder(Context context) {
        return new TutorialOptions.Builder();
    }

    protected abstract TutorialOptions provideTutorialOptions();

    protected abstract int getLayoutResId();

    protected abstract int getViewPagerResId();

    protected abstract int getIndicatorResId();

    protected abstract int getButtonSkipResId();

    protected abstract int getSeparatorResId();

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TutorialOptions options = provideTutorialOptions();
        final View root = inflater.inflate(getLayoutResId(), container, false);
        final View[] controls = {root.findViewById(getButtonSkipResId()), root.findViewById(getIndicatorResId()),
                root.findViewById(getSeparatorResId())};
        final int count = options.pagesCount;
        final Dots dots = new Dots(options.indicatorOptions, count);
        controls[0].setOnClickListener(options.onSkipClickListener);
        controls[1].setBackground(dots);
        viewPager = root.findViewById(getViewPagerResId());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // the page after the last one is empty: reaching it removes the tutorial
                return count + (options.autoRemoveTutorialFragment ? 1 : 0);
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                View page;
                if (position < count) {
                    PageOptions pageOptions = options.pageProvider.provide(position);
                    page = inflater.inflate(pageOptions.layoutResId, pager, false);
                    page.setTag(pageOptions);
                } else {
                    page = new View(pager.getContext());
                }
                pager.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object page) {
                pager.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        viewPager.setPageTransformer(false, (page, position) -> {
            if (!(page.getTag() instanceof PageOptions)) return;
            for (TransformItem item : ((PageOptions) page.getTag()).transformItems) {
                View view = page.findViewById(item.viewResId);
                float sign = item.direction == Direction.LEFT_TO_RIGHT ? -1 : 1;
                if (view != null) view.setTranslationX(sign * position * page.getWidth() * item.shiftCoefficient);
            }
        });
        final ArgbEvaluator evaluator = new ArgbEvaluator();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                root.setBackgroundColor((Integer) evaluator.evaluate(offset, color(options, position), color(options, position + 1)));
                float alpha = position >= count - 1 && options.autoRemoveTutorialFragment ? 1 - offset : 1;
                for (View control : controls) control.setAlpha(alpha);
                dots.select(Math.round(position + offset));
            }

            @Override
            public void onPageSelected(int position) {
                if (position == count && isAdded()) {
                    getParentFragmentManager().beginTransaction().remove(TutorialSupportFragment.this).commitAllowingStateLoss();
                }
            }
        });
        root.setBackgroundColor(color(options, 0));
        return root;
    }

    private static int color(TutorialOptions options, int position) {
        return position < options.pagesColors.length ? options.pagesColors[position] : 0;
    }

    /** The indicator: one dot a page, the current one opaque. */
    private static class Dots extends Drawable {

        private final IndicatorOptions options;
        private final int count;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int selected;

        Dots(IndicatorOptions options, int count) {
            this.options = options;
            this.count = count;
        }

        void select(int position) {
            if (position != selected) {
                selected = position;
                invalidateSelf();
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return options == null ? 0 : (int) (count * (options.elementSize + options.elementSpacing) - options.elementSpacing);
        }

        @Override
        public int getIntrinsicHeight() {
            return options == null ? 0 : (int) options.elementSize;
        }

        @Override
        public void draw(Canvas canvas) {
            if (options == null) return;
            Rect bounds = getBounds();
            float step = options.elementSize + options.elementSpacing;
            float x = bounds.exactCenterX() - (count * step - options.elementSpacing) / 2 + options.elementSize / 2;
            for (int i = 0; i < count; i++) {
                paint.setColor(i == selected ? options.elementColor | 0xFF000000 : options.elementColor);
                canvas.drawCircle(x + i * step, bounds.exactCenterY(), options.elementSize / 2, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
