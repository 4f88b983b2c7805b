/*
 * Request options whose chained setters return AppRequestOptions, mirroring AppRequestBuilder for
 * option sets that are built once and applied to many requests. Each override calls the superclass
 * and casts the result, which holds as long as the superclass hands back this object or a clone of
 * it. The class is final, so no subtype can change what those calls return.
 */
package app.imageutil;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions implements Cloneable {

  @Override
  public AppRequestOptions lock() {
    super.lock();
    return this;
  }

  @Override
  public AppRequestOptions centerCrop() {
    return (AppRequestOptions) super.centerCrop();
  }

  @Override
  public AppRequestOptions centerInside() {
    return (AppRequestOptions) super.centerInside();
  }

  @Override
  public AppRequestOptions fitCenter() {
    return (AppRequestOptions) super.fitCenter();
  }

  @Override
  public AppRequestOptions onlyRetrieveFromCache(boolean cacheOnly) {
    return (AppRequestOptions) super.onlyRetrieveFromCache(cacheOnly);
  }

  @Override
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (AppRequestOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public AppRequestOptions priority(Priority priority) {
    return (AppRequestOptions) super.priority(priority);
  }

  @Override
  public AppRequestOptions placeholder(Drawable placeholderDrawable) {
    return (AppRequestOptions) super.placeholder(placeholderDrawable);
  }

  @Override
  public AppRequestOptions placeholder(int resourceId) {
    return (AppRequestOptions) super.placeholder(resourceId);
  }

  @Override
  public AppRequestOptions skipMemoryCache(boolean skipCache) {
    return (AppRequestOptions) super.skipMemoryCache(skipCache);
  }

  @Override
  public AppRequestOptions override(int overrideWidth, int overrideHeight) {
    // Width and height are in pixels; the decoded image is sized toward this box instead of the
    // target's measured size.
    return (AppRequestOptions) super.override(overrideWidth, overrideHeight);
  }

  @Override
  public AppRequestOptions signature(Key signatureKey) {
    return (AppRequestOptions) super.signature(signatureKey);
  }

  @Override
  public <Y> AppRequestOptions set(Option<Y> requestOption, Y optionValue) {
    return (AppRequestOptions) super.set(requestOption, optionValue);
  }

  @Override
  public AppRequestOptions decode(Class<?> clazz) {
    return (AppRequestOptions) super.decode(clazz);
  }

  @Override
  public AppRequestOptions downsample(DownsampleStrategy strategy) {
    return (AppRequestOptions) super.downsample(strategy);
  }

  @Override
  public AppRequestOptions transform(Transformation<Bitmap> bitmapTransformation) {
    return (AppRequestOptions) super.transform(bitmapTransformation);
  }

  @Override
  public AppRequestOptions apply(BaseRequestOptions<?> requestOptions) {
    return (AppRequestOptions) super.apply(requestOptions);
  }

  @Override
  public AppRequestOptions autoClone() {
    return (AppRequestOptions) super.autoClone();
  }
}
