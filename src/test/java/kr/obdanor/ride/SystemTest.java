/*
 * Android tests that drive the recorder plugin through Page, with Robolectric shadows in place of
 * the content resolver, window, power manager, job scheduler and notification manager, and with
 * Page.Js registered as a shadow by the Config line. Each test builds a fresh Page, sends plugin
 * calls as JSON argument strings, and then checks both the answer and the state the shadows
 * recorded. The answer from page.call carries a success flag, and page.data gives the answer's
 * fields.
 */
package kr.obdanor.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Js.class)
public class SystemTest {
  @Test
  public void backupGoesToDocumentsThroughMediaStore() throws Exception {
    Page page = new Page();
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    Uri files = MediaStore.Files.getContentUri("external_primary");
    // The shadow resolver gives the first insert the id 1, so the plugin's output lands in this
    // stream. If the plugin inserted another row first, the write would miss it.
    shadowOf(page.app.getContentResolver()).registerOutputStream(Uri.withAppendedPath(files, "1"), file);
    JSONObject r = page.data("backupWrite", "{\"name\": \"기록 (1).json\", \"text\": \"{}\", \"mime\": \"application/json\"}");
    // The path shown to the page uses the localized folder label, while MediaStore stores the
    // English relative path with a trailing slash.
    assertEquals("문서/" + RideRecorderPlugin.BACKUP_DIR + "/기록 (1).json", r.getString("path"));
    assertEquals("{}", file.toString("UTF-8"));
    ContentValues cv = shadowOf(page.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("Documents/" + RideRecorderPlugin.BACKUP_DIR + "/", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // A name that climbs out of the folder with ../ must be refused, so the answer reports success
    // false.
    assertFalse(page.call("backupWrite", "{\"name\": \"../x.json\", \"text\": \"{}\"}").getBoolean("success"));
  }

  @Test
  public void screenBatteryAndSystemScreens() throws Exception {
    Page page = new Page();
    page.call("screen", "{\"keepOn\": true, \"brightness\": 1.5, \"showWhenLocked\": true}");
    WindowManager.LayoutParams lp = page.activity.get().getWindow().getAttributes();
    assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // A requested brightness of 1.5 is expected to come out capped at 1.0.
    assertEquals(1.0f, lp.screenBrightness, 0);
    assertTrue(shadowOf(page.activity.get()).getShowWhenLocked());

    page.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    // Level 45 on a scale of 50 gives 90 percent, and USB power counts as charging.
    assertEquals("{\"level\":90,\"charging\":true}", page.data("battery", "{}").toString());
    // The package name has to be the app's own id for the shadow to answer ignoring true.
    shadowOf(page.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("kr.obdanor.ride", true);
    assertTrue(page.data("batteryOptimization", "{}").getBoolean("ignoring"));

    // Each row holds a plugin method, its arguments and the intent action it should start. An
    // openSettings call without what falls through to the app's details screen.
    String[][] opens = {{"requestIgnoreBattery", "{}", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
        {"openSettings", "{\"what\": \"gps\"}", Settings.ACTION_LOCATION_SOURCE_SETTINGS},
        {"openSettings", "{\"what\": \"tts\"}", "com.android.settings.TTS_SETTINGS"},
        {"openSettings", "{}", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
        {"openUrl", "{\"url\": \"https://example.com/a\"}", Intent.ACTION_VIEW}};
    for (String[] o : opens) {
      assertTrue(page.call(o[0], o[1]).getBoolean("success"));
      // Reading the next started activity takes it off the queue, so each row checks only the
      // intent from its own call.
      assertEquals(o[2], shadowOf(page.activity.get()).getNextStartedActivity().getAction());
    }
  }

  @Test
  public void pendingUploadsWaitForANetwork() throws Exception {
    Page page = new Page();
    JobScheduler js = page.app.getSystemService(JobScheduler.class);
    page.call("setPending", "{\"count\": 2}");
    // A count of 2 should leave exactly one scheduled job, and that job runs on any network.
    JobInfo job = js.getAllPendingJobs().get(0);
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    // Started with null parameters, the job returns false, so it asks for no further running time.
    assertFalse(Robolectric.buildService(UploadJob.class).create().get().onStartJob(null));
    // The notification text carries the pending count, 2.
    Notification n = shadowOf(page.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("업로드를 기다리는 기록이 2개 있습니다", n.extras.getString(Notification.EXTRA_TEXT));
    // A count of 0 cancels the job, both from the pending list and by its id.
    page.call("setPending", "{\"count\": 0}");
    assertTrue(js.getAllPendingJobs().isEmpty());
    assertNull(js.getPendingJob(job.getId()));
  }
}
