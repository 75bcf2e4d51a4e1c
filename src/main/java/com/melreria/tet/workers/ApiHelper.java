/*
 * Thin static wrappers around platform calls: registering a broadcast receiver with flags from
 * four specific activity types, creating a NotificationChannel, and opening an ExifInterface on a
 * file. Each forwards its arguments unchanged and returns the platform's result.
 */
package com.melreria.tet.workers;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;

import com.melreria.tet.activities.Report;
import com.melreria.tet.activities.Report_Step2;
import com.melreria.tet.activities.TrackBrowser;
import com.melreria.tet.activities.Tracks_View;

import java.io.File;
import java.io.IOException;

public final class ApiHelper {
   /**
    * Forwards to the three-argument Context.registerReceiver, which returns the current sticky
    * broadcast matching the filter, or null. That overload exists only from API 26, so callers
    * must be on that level or newer. The four overloads differ only in the activity type they
    * accept.
    */
   public static Intent registerReceiverCompat(final Report activity,
                                               final BroadcastReceiver receiver,
                                               final IntentFilter filter,
                                               final int receiverFlags) {
      return activity.registerReceiver(receiver, filter, receiverFlags);
   }

   public static Intent registerReceiverCompat(final Report_Step2 activity,
                                               final BroadcastReceiver receiver,
                                               final IntentFilter filter,
                                               final int receiverFlags) {
      return activity.registerReceiver(receiver, filter, receiverFlags);
   }

   public static Intent registerReceiverCompat(final TrackBrowser activity,
                                               final BroadcastReceiver receiver,
                                               final IntentFilter filter,
                                               final int receiverFlags) {
      return activity.registerReceiver(receiver, filter, receiverFlags);
   }

   public static Intent registerReceiverCompat(final Tracks_View activity,
                                               final BroadcastReceiver receiver,
                                               final IntentFilter filter,
                                               final int receiverFlags) {
      return activity.registerReceiver(receiver, filter, receiverFlags);
   }

   /**
    * NotificationChannel exists only from API 26, so callers must check the SDK version first, as
    * NewsAPI does.
    */
   public static NotificationChannel createNotificationChannel(String notificationChannelId, CharSequence notificationChannelName, int importance) {
      return new NotificationChannel(notificationChannelId, notificationChannelName, importance);
   }

   /**
    * Deprecation warnings are silenced for this call. The constructor throws IOException when the
    * file cannot be opened or read.
    */
   @SuppressWarnings("deprecation")
   public static ExifInterface openExif(File file) throws IOException {
      return new ExifInterface(file);
   }

}
