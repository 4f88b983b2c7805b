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
  public AppRequestOptions onlyRetrieveFromCache(boolean sizeMultiplier) {
    return (AppRequestOptions) super.onlyRetrieveFromCache(sizeMultiplier);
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
  public AppRequestOptions placeholder(Drawable errorDrawable) {
    return (AppRequestOptions) super.placeholder(errorDrawable);
  }

  @Override
  public AppRequestOptions placeholder(int priority) {
    return (AppRequestOptions) super.placeholder(priority);
  }

  @Override
  public AppRequestOptions skipMemoryCache(boolean errorDrawable) {
    return (AppRequestOptions) super.skipMemoryCache(errorDrawable);
  }

  @Override
  public AppRequestOptions override(int placeholderResId, int errorId) {
    return (AppRequestOptions) super.override(placeholderResId, errorId);
  }

  @Override
  public AppRequestOptions signature(Key errorPlaceholder) {
    return (AppRequestOptions) super.signature(errorPlaceholder);
  }

  @Override
  public <Y> AppRequestOptions set(Option<Y> transformation, Y placeholder) {
    return (AppRequestOptions) super.set(transformation, placeholder);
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
  public AppRequestOptions transform(Transformation<Bitmap> options) {
    return (AppRequestOptions) super.transform(options);
  }

  @Override
  public AppRequestOptions apply(BaseRequestOptions<?> errorPlaceholder) {
    return (AppRequestOptions) super.apply(errorPlaceholder);
  }

  @Override
  public AppRequestOptions autoClone() {
    return (AppRequestOptions) super.autoClone();
  }
}
