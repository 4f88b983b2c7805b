package app.imageutil;

import android.content.Context;
import android.view.View;

import java.io.File;

/**
 * Static accessors for {@link AppRequestManager} instances and the image cache directory.
 */
public final class GlideHelper {

  public static AppRequestManager getRequestManagerFromFragment(b.m.a.c_2 fragment) {
    return (AppRequestManager) d.d.a.c_2.a(fragment);
  }

  public static AppRequestManager getRequestManagerFromView(View view) {
    return (AppRequestManager) d.d.a.c_2.a(view);
  }

  public static AppRequestManager getRequestManager(Context context) {
    return (AppRequestManager) d.d.a.c_2.e(context);
  }

  public static File getCacheDirectory(Context context) {
    return d.d.a.c_2.c(context);
  }
}
