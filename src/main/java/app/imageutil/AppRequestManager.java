package app.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

public class AppRequestManager extends d.d.a.k {

  public AppRequestManager(d.d.a.c_2 glide, d.d.a.p.h_2 lifecycle,
                    d.d.a.p.m treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public <ResourceType> AppRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
    return new AppRequestBuilder<>(b, this, resourceClass, c);
  }

  @Override
  public AppRequestBuilder<Bitmap> e() {
    return (AppRequestBuilder<Bitmap>) super.e();
  }

  @Override
  public AppRequestBuilder<Drawable> f() {
    return (AppRequestBuilder<Drawable>) super.f();
  }

  public AppRequestBuilder<Drawable> loadFromString(String string) {
    return (AppRequestBuilder<Drawable>) super.a(string);
  }

  public AppRequestBuilder<Drawable> loadFromUri(Uri uri) {
    return (AppRequestBuilder<Drawable>) super.a(uri);
  }

  public AppRequestBuilder<Drawable> loadFromFile(File file) {
    return (AppRequestBuilder<Drawable>) super.a(file);
  }

  public AppRequestBuilder<Drawable> loadFromResourceId(Integer resourceId) {
    return (AppRequestBuilder<Drawable>) super.a(resourceId);
  }

  public AppRequestBuilder<Drawable> loadFromObject(Object resourceId) {
    return (AppRequestBuilder<Drawable>) super.a(resourceId);
  }

  @Override
  public void a(d.d.a.s.f_2 options) {
    if (options instanceof AppRequestOptions) {
      super.a(options);
    } else {
      super.a(new AppRequestOptions().a(options));
    }
  }
}
