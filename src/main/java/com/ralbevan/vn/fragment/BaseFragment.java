/*
 * Base for fragments that must recover when they are used after being detached, which they do by
 * relaunching the app through the splash screen.
 */
package com.ralbevan.vn.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ralbevan.vn.activity.SplashActivity;
import com.ralbevan.vn.application.AppController;

public class BaseFragment extends Fragment {

  // When the fragment is no longer attached, schedules the splash screen and kills the process.
  public boolean restartAppIfDetached() {
    if (!this.isAdded()) {
      Intent splashIntent = new Intent(AppController.getContext(), SplashActivity.class);
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
      // repeated calls leave a single alarm.
      int requestCode = 123456;
      PendingIntent pendingIntent =
          PendingIntent.getActivity(AppController.getContext(), requestCode, splashIntent,
              PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager alarmManager =
          (AlarmManager) AppController.getContext().getSystemService(Context.ALARM_SERVICE);
      // The alarm is set before System.exit, which ends the process and does not return, so
      // callers get false or nothing.
      alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
      System.exit(0);
      return true;
    }
    return false;
  }
}
