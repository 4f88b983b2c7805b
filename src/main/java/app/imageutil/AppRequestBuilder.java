/*
 * Wraps the image library's request builder so that every chained option call returns
 * AppRequestBuilder instead of the base type, letting callers stay on this class's methods without
 * casting. Each override forwards to the superclass and casts its result. AppRequestManager.as
 * creates these builders, so a chain such as load, then centerCrop, then override stays typed from
 * start to finish.
 */
package app.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  public AppRequestBuilder(
      Glide glide,
      RequestManager requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Alias for dontTransform: drops any transformation chosen earlier in the chain, such as
   * centerCrop, so the image keeps its decoded shape.
   */
  public AppRequestBuilder<TranscodeType> withoutTransformation() {
    return (AppRequestBuilder<TranscodeType>) super.dontTransform();
  }

  @Override
  public AppRequestBuilder<TranscodeType> centerCrop() {
    return (AppRequestBuilder<TranscodeType>) super.centerCrop();
  }

  @Override
  public AppRequestBuilder<TranscodeType> centerInside() {
    return (AppRequestBuilder<TranscodeType>) super.centerInside();
  }

  @Override
  public AppRequestBuilder<TranscodeType> fitCenter() {
    return (AppRequestBuilder<TranscodeType>) super.fitCenter();
  }

  @Override
  public AppRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean cacheOnly) {
    return (AppRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(cacheOnly);
  }

  /**
   * Alias for dontAnimate: the loaded resource replaces the placeholder without a transition.
   */
  public AppRequestBuilder<TranscodeType> withoutAnimation() {
    return (AppRequestBuilder<TranscodeType>) super.dontAnimate();
  }

  /**
   * Copies the builder so a shared base request can be varied without the variants changing each
   * other; the cast holds because clone keeps the runtime class.
   */
  @Override
  public AppRequestBuilder<TranscodeType> clone() {
    return (AppRequestBuilder<TranscodeType>) super.clone();
  }

  /**
   * The multiplier scales the target size and must lie between 0 and 1; for example 0.5 on a 400
   * by 300 target loads about 200 by 150.
   */
  @Override
  public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
    return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> priority(Priority priority) {
    return (AppRequestBuilder<TranscodeType>) super.priority(priority);
  }

  @Override
  public AppRequestBuilder<TranscodeType> placeholder(Drawable placeholder) {
    return (AppRequestBuilder<TranscodeType>) super.placeholder(placeholder);
  }

  @Override
  public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
    return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
  }

  @Override
  public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipCache) {
    return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipCache);
  }

  /**
   * Fixes the decoded size in pixels instead of using the target view's measured size; the
   * downsample and transform steps aim for this box.
   */
  @Override
  public AppRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
    return (AppRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
  }

  /**
   * The key becomes part of the cache key, so changing it, for example after the file at the same
   * path is replaced, forces a fresh load instead of a cached hit.
   */
  @Override
  public AppRequestBuilder<TranscodeType> signature(Key signatureKey) {
    return (AppRequestBuilder<TranscodeType>) super.signature(signatureKey);
  }

  @Override
  public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> requestOption,
                                                Y optionValue) {
    return (AppRequestBuilder<TranscodeType>) super.set(requestOption, optionValue);
  }

  @Override
  public AppRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
    return (AppRequestBuilder<TranscodeType>) super.decode(decodeClass);
  }

  @Override
  public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
    return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> transform(Transformation<Bitmap> bitmapTransformation) {
    return (AppRequestBuilder<TranscodeType>) super.transform(bitmapTransformation);
  }

  @Override
  public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
    return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
  }

  /**
   * Unlike the casting overrides above, this method and the load methods below discard the
   * superclass result and return this builder.
   */
  @Override
  public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
    super.listener(requestListener);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(Object resourceId) {
    super.load(resourceId);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(String url) {
    super.load(url);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(Uri uri) {
    super.load(uri);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(File file) {
    super.load(file);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(Integer resourceId) {
    return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
  }
}
