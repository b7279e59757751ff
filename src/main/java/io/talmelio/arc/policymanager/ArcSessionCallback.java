/*
 * Tracks package installer sessions and shows the watched ones as notifications in a single
 * channel. A caller adds a session id to the watch list, which posts a progress notification under
 * that id. Progress events then repost it with a bar. onFinished posts a finished notification,
 * drops the session and reports the result to the service through unWatch. Other callbacks, and
 * progress for sessions not on the list, are only logged, while onFinished still posts for any
 * session.
 */
package io.talmelio.arc.policymanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link PackageInstaller.SessionCallback} with notification support. Call add/remove with
 * session id to watch the progress. Removing a session calls unWatch in the service with the
 * same session id.
 */
final class ArcSessionCallback extends PackageInstaller.SessionCallback {
  /**
   * Channel id, also used as the log tag.
   */
  private static final String CHANNEL_ID = "PolicyManagerNotification";

  private final ServiceWithNotification mService;
  private final Context mContext;
  private final PackageInstaller mPackageInstaller;
  private final NotificationManager mNotificationManager;
  /**
   * Ids of watched sessions. The synchronized wrapper makes each add, remove and contains call
   * atomic, and the results of add and remove decide whether notify and unWatch run.
   */
  private final Set<Integer> mSessionSet = Collections.synchronizedSet(new HashSet<>());
  /**
   * Ids for block notifications count up from 10000, while session notifications use the raw
   * session id.
   */
  private int mNextNotificationId = 10000;

  ArcSessionCallback(ServiceWithNotification service) {
    mService = service;
    mContext = service.getBaseContext();
    mPackageInstaller = mContext.getPackageManager().getPackageInstaller();
    mNotificationManager = mContext.getSystemService(NotificationManager.class);
    // Notifications posted on CHANNEL_ID need the channel to exist, so it is created before any of
    // them.
    createNotificationChannel();
  }

  private void createNotificationChannel() {
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_ID,
            mContext.getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(mContext.getString(R.string.channel_description));

    mNotificationManager.createNotificationChannel(channel);
    Log.d(CHANNEL_ID, "Create notification channel");
  }

  private Notification.Builder baseBuilder() {
    return new Notification.Builder(mContext, CHANNEL_ID)
        .setContentTitle(mService.getString(R.string.install_title))
        .setContentText(mService.getString(R.string.channel_description))
        .setSmallIcon(android.R.drawable.stat_sys_download);
  }

  /**
   * Starts from baseBuilder. When the installer still knows the session, it retitles the
   * notification with the app label, or with the package name if the label is null: a finished
   * session gives "<label> <install_finished>", otherwise "<install_title> <label>". A null
   * SessionInfo keeps the base title and icon.
   */
  private Notification.Builder progressBuilder(int sessionId, boolean isFinished) {
    Notification.Builder builder = baseBuilder();
    // In-progress notifications are auto-cancel and finished ones are not.
    builder.setAutoCancel(!isFinished);
    CharSequence title;
    Bitmap bitmap;
    PackageInstaller.SessionInfo sessionInfo = mPackageInstaller.getSessionInfo(sessionId);
    if (sessionInfo != null) {
      title = sessionInfo.getAppLabel() != null ? sessionInfo.getAppLabel()
              : sessionInfo.getAppPackageName();
      if (isFinished) {
          builder.setContentTitle(title +" "+ mService.getString(R.string.install_finished));
      } else {
          builder.setContentTitle(mService.getString(R.string.install_title) +" "+ title);
      }
      bitmap = sessionInfo.getAppIcon();
      if (bitmap != null) {
        builder.setLargeIcon(Icon.createWithBitmap(bitmap));
      }
    }
    return builder;
  }

  /** Adds the session to the watch list and shows its progress notification. */
  void addToWatchList(int sessionId) {
    // Set.add returns false for an id that is already watched, so a duplicate call posts nothing.
    if (!mSessionSet.add(sessionId)) {
      return;
    }
    mNotificationManager.notify(sessionId, progressBuilder(sessionId, false).build());
  }

  /** Removes the session from the watch list and tells {@link #mService} to unwatch it. */
  void removeFromWatchList(int sessionId, boolean success) {
    // Ids not on the list are ignored, so unWatch runs at most once for each successful add.
    if (!mSessionSet.remove(sessionId)) {
      return;
    }
    mNotificationManager.cancel(sessionId);
    // A null message tells the service the install succeeded.
    mService.unWatch(sessionId, success ? null : "System installer failed.");
  }

  private void logEvent(int sessionId, String event) {
    StringBuilder info = new StringBuilder("Event:").append(event);
    if (mSessionSet.contains(sessionId)) {
      info.append(" onWatched:");
    } else {
      info.append(" unWatched:");
    }
    info.append(sessionId);
    Log.d(CHANNEL_ID, info.toString());
  }

  @Override
  public void onCreated(int sessionId) {
    logEvent(sessionId, "onCreated");
  }

  @Override
  public void onBadgingChanged(int sessionId) {
    logEvent(sessionId, "onBadgingChanged");
  }

  @Override
  public void onActiveChanged(int sessionId, boolean active) {
    logEvent(sessionId, "onActiveChanged");
  }

  @Override
  public void onProgressChanged(int sessionId, float progress) {
    logEvent(sessionId, "onProgressChanged:" + progress);
    // Only watched sessions get progress updates.
    if (mSessionSet.contains(sessionId)) {
      Notification.Builder progressBuilder = progressBuilder(sessionId, false);
      // Progress runs from 0 to 1; for example 0.37 becomes 37 out of a maximum of 100.
      progressBuilder.setProgress(100, Math.round(progress * 100f), false);
      mNotificationManager.notify(sessionId, progressBuilder.build());
    }
  }

  @Override
  public void onFinished(int sessionId, boolean success) {
    logEvent(sessionId, "onFinished");
    Notification.Builder progressBuilder = progressBuilder(sessionId, true);
    // A maximum of 0 removes the progress bar.
    progressBuilder.setProgress(0, 0, false);
    // update the notification to finished state
    mNotificationManager.notify(sessionId, progressBuilder.build());
    // For a watched session this cancels the notification just posted, so the finished notice
    // stays only for sessions that were not on the list.
    removeFromWatchList(sessionId, success);
  }

  void showBlockNotification(String packageName) {
      Notification notification = baseBuilder()
            .setAutoCancel(true)
            .setContentTitle(packageName+" "+mContext.getString(R.string.blocked_by_policy))
            .build();
      // Each block notification takes a new id, so several can show at once.
      mNotificationManager.notify(mNextNotificationId++, notification);
  }
}
