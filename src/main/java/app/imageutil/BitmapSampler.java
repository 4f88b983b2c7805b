/*
 * Decodes an image from a content URI at reduced resolution so it fits both a requested size and
 * the device's texture limit. loadSampledBitmap first reads only the bounds, takes the larger of
 * the two power-of-two sample sizes from calculateInSampleSize and calculateSampleSize, then
 * decodes with decodeWithRetry, which doubles the sample size after each out-of-memory failure.
 * The maximum texture size is queried once through EGL and kept in cachedMaxTextureSize. Every
 * stream is opened fresh per pass and closed with closeQuietly.
 */
package app.imageutil;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class BitmapSampler {

  public static SampledBitmap loadSampledBitmap(Context context, Uri uri, int width, int height) {
    try {
      ContentResolver resolver = context.getContentResolver();

      // Calculate inSampleSize
      BitmapFactory.Options options = decodeBounds(resolver, uri);
      // Taking the larger sample size satisfies both limits; a 6000 by 4000 image requested at
      // 3000 by 3000 gives 1 from the request but 2 from a 4096 texture limit, so 2.
      int sampledSize =
          Math.max(
              calculateInSampleSize(options.outWidth, options.outHeight, width, height),
              calculateSampleSize(options.outWidth, options.outHeight));
      options.inSampleSize = sampledSize;
      // Decode bitmap with inSampleSize set
      Bitmap sampledBitmap = decodeWithRetry(resolver, uri, options);
      return new SampledBitmap(sampledBitmap, options.inSampleSize);
    } catch (Exception ex) {
      throw new RuntimeException(
          "Failed to load sampled bitmap: " + uri + "\r\n" + ex.getMessage(), ex);
    }
  }

  // Shared padding rectangle passed to every decode
  public static final Rect emptyRect = new Rect();
  /**
   * Decode the image bounds.
   *
   * @param resolver resolver
   * @param uri image uri
   * @return image bounds
   * @throws FileNotFoundException file not found.
   */
  public static BitmapFactory.Options decodeBounds(ContentResolver resolver, Uri uri)
      throws FileNotFoundException {
    InputStream in = null;
    try {
      in = resolver.openInputStream(uri);
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // Bounds-only mode fills outWidth and outHeight without allocating pixels; resetting the
      // flag afterwards lets the caller reuse these options for the real decode.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(in, emptyRect, options);
      options.inJustDecodeBounds = false;
      return options;
    } finally {
      closeQuietly(in);
    }
  }

  public static Bitmap decodeWithRetry(
      ContentResolver resolver, Uri uri, BitmapFactory.Options options)
      throws FileNotFoundException {
    while (true) {
      InputStream in = null;
      try {
        in = resolver.openInputStream(uri);
        // A new stream is opened per attempt because the previous decode consumed the earlier one.
        return BitmapFactory.decodeStream(in, emptyRect, options);
      } catch (OutOfMemoryError error) {
        // Each out-of-memory failure halves the decoded width and height again; starting from 4
        // the tries run 8, 16 and on up to 512, and reaching 1024 ends the loop with an exception.
        // The caller's options object keeps the final value.
        options.inSampleSize *= 2;
        if (options.inSampleSize > 512) {
          throw new RuntimeException("Failed to decode image: " + uri);
        }
      } finally {
        closeQuietly(in);
      }
    }
  }

  /***
   * @see #queryMaxTextureSize()
   * @see #calculateSampleSize(int, int)
   * @see #calculateInSampleSize(int, int, int, int)
   */
  public static int cachedMaxTextureSize = 0;

  /**
   * Calculate an inSampleSize for {@link BitmapFactory.Options} based on the requested dimensions &
   * aspect-ratio.
   *
   * @param width raw width
   * @param height raw height
   * @param reqWidth requested width
   * @param reqHeight requested height
   */
  public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
    // Largest power of two that keeps both sides at or above the request: 4000 by 3000 asked for
    // 1000 by 1000 gives halves 2000 and 1500, doubles to 2, then 750 is not above 1000, so 2 and
    // a 2000 by 1500 decode.
    int sampleSize = 1;
    if (height > reqHeight || width > reqWidth) {
      while ((height / 2) / sampleSize > reqHeight && (width / 2) / sampleSize > reqWidth) {
        sampleSize *= 2;
      }
    }
    return sampleSize;
  }

  public static int calculateSampleSize(int width, int height) {
    // Zero means not yet queried; queryMaxTextureSize never returns less than 2048, so the EGL
    // query runs only on the first call.
    if (cachedMaxTextureSize == 0) {
      cachedMaxTextureSize = queryMaxTextureSize();
    }

    int sampleSize = 1;
    if (cachedMaxTextureSize > 0) {
      // Doubles until both sides fit the limit; 9000 by 2000 with a 4096 limit goes 1, 2, then 4,
      // where 2250 fits.
      while (true) {
        if ((height / sampleSize) <= cachedMaxTextureSize && (width / sampleSize)
            <= cachedMaxTextureSize) {
          break;
        }

        sampleSize *= 2;
      }
    }
    return sampleSize;
  }

  /**
   * Get max texture size via EGL.
   *
   * @return the largest pbuffer width reported by any config, but at least 2048.
   */
  public static int queryMaxTextureSize() {
    int maxSize = 2048;
    try {
      EGL10 egl = (EGL10) EGLContext.getEGL();
      EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      int[] version = new int[2];
      egl.eglInitialize(display, version);
      int[] totalConfigurations = new int[1];
      // The first call with no array only reports how many configurations exist, so the second
      // call can fill an array of exactly that size.
      egl.eglGetConfigs(display, null, 0, totalConfigurations);
      EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
      egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);
      int[] textureSize = new int[1];
      int maximumTextureSize = 0;
      for (int i = 0; i < totalConfigurations[0]; i++) {
        // The largest pbuffer width across all configurations serves as the texture limit.
        egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH,
            textureSize);
        if (maximumTextureSize < textureSize[0]) {
          maximumTextureSize = textureSize[0];
        }
      }
      egl.eglTerminate(display);
      maxSize = Math.max(maximumTextureSize, maxSize);
      return maxSize;
    } catch (Exception e) {
      //ignore
    }
    // Reached only when an EGL call threw, so callers get the 2048 floor.
    return maxSize;
  }

  /**
   * Accepts null, for streams that failed to open, and swallows close errors so they cannot hide
   * the decode result.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        //ignore
      }
    }
  }

  public static final class SampledBitmap {

    public final Bitmap bitmap;

    public SampledBitmap(Bitmap bitmap, int sampledSize) {
      this.bitmap = bitmap;
    }
  }
}
