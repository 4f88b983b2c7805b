/*
 * Swipe animation for a ViewPager: pages at or left of center slide normally, while the page on
 * the right is held in place beneath them, fading in and growing from 75 percent scale as its
 * position falls toward 0.
 */
package app.imageutil;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {

  @Override
  public void transformPage(View view, float position) {
    final int pageWidth = view.getWidth();

    if (position < -1) {
      view.setAlpha(0);
    } else if (position <= 0) {
      view.setAlpha(1);
      view.setTranslationX(0);
      view.setScaleX(1);
      view.setScaleY(1);
    } else if (position <= 1) {
      view.setAlpha(1 - position);
      // Cancels the pager's own sliding; at position 0.5 the page is shifted back half a width,
      // with alpha 0.5 and scale 0.875.
      view.setTranslationX(pageWidth * -position);
      final float scale = 0.75f + (1 - Math.abs(position)) * 0.25f;
      view.setScaleX(scale);
      view.setScaleY(scale);
    } else {
      view.setAlpha(0);
    }
  }
}
