/*
 * Request manager whose builders are AppRequestBuilder instances, so every request started from it
 * is typed for that class's chained methods. Everything funnels through the overridden as: the
 * typed asBitmap, asDrawable and load entries reach it through the superclass, which is why their
 * casts succeed.
 */
package app.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {

  public AppRequestManager(Glide glide, Lifecycle lifecycle,
                    RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
    // Creates a fresh builder per call, bound to this manager so the request follows its
    // lifecycle.
    return new AppRequestBuilder<>(glide, this, resourceClass, context);
  }

  @Override
  public AppRequestBuilder<Bitmap> asBitmap() {
    return (AppRequestBuilder<Bitmap>) super.asBitmap();
  }

  @Override
  public AppRequestBuilder<Drawable> asDrawable() {
    return (AppRequestBuilder<Drawable>) super.asDrawable();
  }

  @Override
  public AppRequestBuilder<Drawable> load(String string) {
    return (AppRequestBuilder<Drawable>) super.load(string);
  }

  @Override
  public AppRequestBuilder<Drawable> load(Uri uri) {
    return (AppRequestBuilder<Drawable>) super.load(uri);
  }

  @Override
  public AppRequestBuilder<Drawable> load(File file) {
    return (AppRequestBuilder<Drawable>) super.load(file);
  }

  @Override
  public AppRequestBuilder<Drawable> load(Integer resourceId) {
    return (AppRequestBuilder<Drawable>) super.load(resourceId);
  }

  @Override
  public AppRequestBuilder<Drawable> load(Object resourceId) {
    return (AppRequestBuilder<Drawable>) super.load(resourceId);
  }

  @Override
  public void setRequestOptions(RequestOptions options) {
    // Keeps the stored default options of type AppRequestOptions: plain options are copied onto a
    // new instance with apply rather than kept as given.
    if (options instanceof AppRequestOptions) {
      super.setRequestOptions(options);
    } else {
      super.setRequestOptions(new AppRequestOptions().apply(options));
    }
  }
}
