/*
 * Records how many rides wait to upload and keeps at most one job for them: setPending stores the
 * count in private preferences, then schedules a job that needs any network while the count is
 * above zero, or cancels it at zero. When the job runs, onStartJob reads the stored count back
 * and, if it is still above zero, posts a notification that opens MainActivity. The job does its
 * work at once and asks for no retry, so the next notification needs another setPending call.
 */
package kr.obdanor.ride;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the number of rides waiting to upload. While some wait, one job waits for a network and
 * then tells the user, so the page can upload them.
 */
public class UploadJob extends JobService {
  private static final int JOB_ID = 1;
  private static final int NOTI_ID = 8;
  private static final String CHANNEL = "upload";
  private static final String PREFS = "upload";

  /**
   * Scheduling again under the same JOB_ID replaces the pending job rather than adding one, so
   * repeated calls keep a single job.
   */
  static void setPending(Context ctx, int count) {
    ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("count", count).apply();
    JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
    if (count > 0) {
      js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, UploadJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    } else {
      js.cancel(JOB_ID);
    }
  }

  @Override public boolean onStartJob(JobParameters params) {
    // Reads 0 if setPending never ran, and then nothing is posted.
    int count = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("count", 0);
    if (count > 0) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Channels exist only from API 26; the channel is created on the first run and reused after
      // that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "업로드", NotificationManager.IMPORTANCE_DEFAULT));
      }
      Intent open = new Intent(this, MainActivity.class);
      // Brings an open MainActivity to the front instead of stacking a second one.
      open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pi = PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // The fixed NOTI_ID makes each new notice replace the last; tapping it opens the app and
      // dismisses it.
      nm.notify(NOTI_ID, new NotificationCompat.Builder(this, CHANNEL)
          .setSmallIcon(R.drawable.ic_stat_ride)
          .setContentTitle("업로드 대기")
          .setContentText("업로드를 기다리는 기록이 " + count + "개 있습니다")
          .setContentIntent(pi)
          .setAutoCancel(true)
          .build());
    }
    // False tells the scheduler the work is already finished.
    return false;
  }

  @Override public boolean onStopJob(JobParameters params) { return false; }
}
