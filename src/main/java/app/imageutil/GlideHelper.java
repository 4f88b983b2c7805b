/*
 * Static entry points that fetch the image library's request manager for a context, activity,
 * fragment or view and return it as AppRequestManager, plus the library's photo cache directory.
 * The with overloads and getPhotoCacheDir are aliases that forward to the named getters.
 */
package app.imageutil;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Static accessors for {@link AppRequestManager} instances and the image cache directory.
 */
public final class GlideHelper {

  public static AppRequestManager getRequestManagerFromFragment(FragmentActivity fragment) {
    // Each cast throws ClassCastException unless the library has been set up to build
    // AppRequestManager instances; the manager returned follows the lifecycle of the object passed
    // in.
    return (AppRequestManager) Glide.with(fragment);
  }

  public static AppRequestManager getRequestManagerFromView(View view) {
    return (AppRequestManager) Glide.with(view);
  }

  public static AppRequestManager getRequestManager(Context context) {
    return (AppRequestManager) Glide.with(context);
  }

  public static File getCacheDirectory(Context context) {
    return Glide.getPhotoCacheDir(context);
  }

  public static AppRequestManager with(Context context) {
    return getRequestManager(context);
  }

  public static AppRequestManager with(Activity activity) {
    return (AppRequestManager) Glide.with(activity);
  }

  public static AppRequestManager with(FragmentActivity activity) {
    return getRequestManagerFromFragment(activity);
  }

  public static AppRequestManager with(Fragment fragment) {
    return (AppRequestManager) Glide.with(fragment);
  }

  public static AppRequestManager with(View view) {
    return getRequestManagerFromView(view);
  }

  public static File getPhotoCacheDir(Context context) {
    return getCacheDirectory(context);
  }
}
