package app.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

public class AppRequestBuilder<TranscodeType> extends d.d.a.j<TranscodeType> implements Cloneable {

  public AppRequestBuilder(
      d.d.a.c_2 glide,
      d.d.a.k requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  public AppRequestBuilder<TranscodeType> withoutTransition() {
    return (AppRequestBuilder<TranscodeType>) super.c();
  }

  @Override
  public AppRequestBuilder<TranscodeType> M() {
    return (AppRequestBuilder<TranscodeType>) super.M();
  }

  @Override
  public AppRequestBuilder<TranscodeType> N() {
    return (AppRequestBuilder<TranscodeType>) super.N();
  }

  @Override
  public AppRequestBuilder<TranscodeType> O() {
    return (AppRequestBuilder<TranscodeType>) super.O();
  }

  @Override
  public AppRequestBuilder<TranscodeType> b(boolean sizeMultiplierX) {
    return (AppRequestBuilder<TranscodeType>) super.b(sizeMultiplierX);
  }

  public AppRequestBuilder<TranscodeType> withoutAnimation() {
    return (AppRequestBuilder<TranscodeType>) super.b();
  }

  @Override
  public AppRequestBuilder<TranscodeType> clone() {
    return (AppRequestBuilder<TranscodeType>) super.clone();
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(float sizeMultiplier) {
    return (AppRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(d.d.a.o.o.j strategy) {
    return (AppRequestBuilder<TranscodeType>) super.a(strategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(d.d.a.h_2 priority) {
    return (AppRequestBuilder<TranscodeType>) super.a(priority);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(Drawable placeholder) {
    return (AppRequestBuilder<TranscodeType>) super.a(placeholder);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(int resourceId) {
    return (AppRequestBuilder<TranscodeType>) super.a(resourceId);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(boolean errorId) {
    return (AppRequestBuilder<TranscodeType>) super.a(errorId);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(int placeholderResId, int errorId) {
    return (AppRequestBuilder<TranscodeType>) super.a(placeholderResId, errorId);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(d.d.a.o.g_2 erroId) {
    return (AppRequestBuilder<TranscodeType>) super.a(erroId);
  }

  @Override
  public <Y> AppRequestBuilder<TranscodeType> a(d.d.a.o.h_2<Y> transformation,
                                                Y errorPlaceholder) {
    return (AppRequestBuilder<TranscodeType>) super.a(transformation, errorPlaceholder);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(Class<?> errorPlaceholder) {
    return (AppRequestBuilder<TranscodeType>) super.a(errorPlaceholder);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(d.d.a.o.q.d.l errorPlaceholder) {
    return (AppRequestBuilder<TranscodeType>) super.a(errorPlaceholder);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(d.d.a.o.m<Bitmap> errorPlaceholder) {
    return (AppRequestBuilder<TranscodeType>) super.a(errorPlaceholder);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(d.d.a.s.a_2<?> errorPlaceholder) {
    return (AppRequestBuilder<TranscodeType>) super.a(errorPlaceholder);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(d.d.a.s.e_2<TranscodeType> requestListener) {
    super.a(requestListener);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(Object resourceId) {
    super.a(resourceId);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(String url) {
    super.a(url);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(Uri uri) {
    super.a(uri);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(File file) {
    super.a(file);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(Integer resourceId) {
    return (AppRequestBuilder<TranscodeType>) super.a(resourceId);
  }
}
