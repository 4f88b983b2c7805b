package app.imageutil;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class AppRequestOptions extends d.d.a.s.f_2 implements Cloneable {

  @Override
  public AppRequestOptions L() {
    super.L();
    return this;
  }

  @Override
  public AppRequestOptions M() {
    return (AppRequestOptions) super.M();
  }

  @Override
  public AppRequestOptions N() {
    return (AppRequestOptions) super.N();
  }

  @Override
  public AppRequestOptions O() {
    return (AppRequestOptions) super.O();
  }

  @Override
  public AppRequestOptions b(boolean sizeMultiplier) {
    return (AppRequestOptions) super.b(sizeMultiplier);
  }

  @Override
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions a(float sizeMultiplier) {
    return (AppRequestOptions) super.a(sizeMultiplier);
  }

  @Override
  public AppRequestOptions a(d.d.a.o.o.j strategy) {
    return (AppRequestOptions) super.a(strategy);
  }

  @Override
  public AppRequestOptions a(d.d.a.h_2 priority) {
    return (AppRequestOptions) super.a(priority);
  }

  @Override
  public AppRequestOptions a(Drawable errorDrawable) {
    return (AppRequestOptions) super.a(errorDrawable);
  }

  @Override
  public AppRequestOptions a(int priority) {
    return (AppRequestOptions) super.a(priority);
  }

  @Override
  public AppRequestOptions a(boolean errorDrawable) {
    return (AppRequestOptions) super.a(errorDrawable);
  }

  @Override
  public AppRequestOptions a(int placeholderResId, int errorId) {
    return (AppRequestOptions) super.a(placeholderResId, errorId);
  }

  @Override
  public AppRequestOptions a(d.d.a.o.g_2 errorPlaceholder) {
    return (AppRequestOptions) super.a(errorPlaceholder);
  }

  @Override
  public <Y> AppRequestOptions a(d.d.a.o.h_2<Y> transformation, Y placeholder) {
    return (AppRequestOptions) super.a(transformation, placeholder);
  }

  @Override
  public AppRequestOptions a(Class<?> clazz) {
    return (AppRequestOptions) super.a(clazz);
  }

  @Override
  public AppRequestOptions a(d.d.a.o.q.d.l strategy) {
    return (AppRequestOptions) super.a(strategy);
  }

  @Override
  public AppRequestOptions a(d.d.a.o.m<Bitmap> options) {
    return (AppRequestOptions) super.a(options);
  }

  @Override
  public AppRequestOptions a(d.d.a.s.a_2<?> errorPlaceholder) {
    return (AppRequestOptions) super.a(errorPlaceholder);
  }

  @Override
  public AppRequestOptions a() {
    return (AppRequestOptions) super.a();
  }
}
