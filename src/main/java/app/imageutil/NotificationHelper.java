/*
 * Wraps a context to post notifications on one channel whose id is held in channelId. The
 * constructor registers that channel on Android 8.0 and later, named after the app and set to high
 * or default importance. createNotificationBuilder prepares a builder bound to the channel, and
 * showNotification posts it through the lazily fetched NotificationManager.
 */
package app.imageutil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import business.card.holder.andreyam.ru.R;

public class NotificationHelper extends ContextWrapper {
  public NotificationManager mNotificationManager;

  public String channelId = "second";

  /**
   * Registers notification channels, which can be used later by individual notifications.
   *
   * @param ctx The context
   */
  public NotificationHelper(Context ctx, boolean importantHigh) {
    super(ctx);

    // Channels exist only from API 26; on older versions the builder's channel id is ignored, so
    // nothing needs registering.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = ctx.getResources().getString(R.string.app_name);
      int importance = importantHigh ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
      notificationChannel.setLightColor(Color.BLUE);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      getNotificationManager().createNotificationChannel(notificationChannel);
    }
  }

  public NotificationCompat.Builder createNotificationBuilder(String title, String body) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
    builder.setContentTitle(title);
    builder.setContentText(body);
    builder.setSmallIcon(getSmallIconResId());
    // Auto-cancel removes the notification when the user taps it.
    builder.setAutoCancel(true);
    return builder;
  }

  public void showNotification(int id, NotificationCompat.Builder notification) {
    // Posting again with the same id replaces the earlier notification instead of adding another.
    getNotificationManager().notify(id, notification.build());
  }

  /**
   * Gets an instance of the NotificationManager service.
   *
   * @return {@see NotificationManager}
   */
  public NotificationManager getNotificationManager() {
    // Fetched on first use and kept; on API 26 and later the constructor already triggers this.
    if (mNotificationManager == null) {
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    return mNotificationManager;
  }

  // Drawable resource id of the small notification icon
  public final int getSmallIconResId() {
    return 2131230874;
  }
}
