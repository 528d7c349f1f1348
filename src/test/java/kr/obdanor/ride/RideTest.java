/*
 * Covers ride recording through the plugin: start with its id and permission checks, step and
 * distance counting, pause and resume, stop, a service restart that resumes the same ride, and
 * reading, listing and deleting ride files. The riding helper grants fine location and starts a
 * ride with location and signal events listened to; the tests then feed fixes 2 s apart, spaced
 * STEP north, and compare the events, status and CSV rows against worked distances.
 */
package kr.obdanor.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Js.class)
public class RideTest {
  /**
   * A fixed base time for fixes, so that CSV rows can be compared exactly.
   */
  static final long T = 1_700_000_000_000L;
  // About 11 m north per step.
  static final double STEP = 0.0001;

  static Page riding(String rideId) throws Exception {
    return riding(new Page(), rideId);
  }

  /**
   * Permission is granted before start because start refuses without it, as
   * startChecksRideIdAndPermission shows.
   */
  static Page riding(Page page, String rideId) throws Exception {
    page.listen("location", "signal");
    page.line("{\"grant\": [\"" + Manifest.permission.ACCESS_FINE_LOCATION + "\"]}");
    assertTrue(page.call("start", "{\"rideId\": \"" + rideId + "\"}").getBoolean("success"));
    return page;
  }

  /**
   * Returns the ride's CSV text from row index from onward.
   */
  static String rows(Page page, String rideId, int from) throws Exception {
    return page.data("readPoints", "{\"rideId\": \"" + rideId + "\", \"from\": " + from + "}").getString("text");
  }

  @Test
  public void recordsPausesResumesAndStops() throws Exception {
    Page page = new Page();
    SensorManager sm = page.app.getSystemService(SensorManager.class);
    Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    // The step sensor is added before the ride starts so the service can find it.
    shadowOf(sm).addSensor(step);
    riding(page, "ride-1");
    // No fix within the watchdog's first look: the signal reads lost, and back with a fix.
    page.later(5000);
    assertFalse(page.last("signal").getBoolean("ok"));
    page.fix(37.5, 127.0, 5, 5, T);
    // The first count only sets the base.
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(step, new float[]{1000}).build());
    // The first count of 1000 only sets the base; 1012 then gives 12 steps.
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(step, new float[]{1012}).build());
    // One STEP north, 0.0001 degrees, is about 11.1 m; both fixes at 5 m/s count their 2 s as
    // moving.
    page.fix(37.5 + STEP, 127.0, 5, 5, T + 2000);
    JSONObject e = page.last("location");
    assertEquals(12, e.getInt("steps"));
    assertEquals(11.1, e.getDouble("dist"), 0.2);
    assertEquals(2, e.getDouble("movingS"), 0.001);
    assertTrue(e.getBoolean("moving"));
    page.later(5000);
    // Five seconds after the last fix the signal still reads ok.
    assertTrue(page.last("signal").getBoolean("ok"));
    Notification n = shadowOf(page.service(RideService.class).get()).getLastForegroundNotification();
    assertEquals("● 라이딩 기록 중", n.extras.getString(Notification.EXTRA_TITLE));

    page.call("pause", "{}");
    // A fix while paused writes no row and adds no distance.
    page.fix(37.5 + 2 * STEP, 127.0, 5, 5, T + 4000);
    assertTrue(page.data("status", "{}").getBoolean("paused"));
    page.call("resume", "{}");
    page.fix(37.5 + 3 * STEP, 127.0, 5, 5, T + 6000);
    page.fix(37.5 + 4 * STEP, 127.0, 5, 5, T + 8000);
    JSONObject s = page.data("status", "{}");
    assertEquals("ride-1", s.getString("rideId"));
    assertTrue(s.getBoolean("running"));
    // The pause and the gap across it add nothing.
    assertEquals(22.2, s.getDouble("dist"), 0.4);
    assertEquals(4, s.getDouble("movingS"), 0.001);
    String[] rows = rows(page, "ride-1", 0).split("\n");
    // Rows: fixes at T and T+2000, the P and R marks, then fixes at T+6000 and T+8000.
    assertEquals(6, rows.length);
    assertTrue(rows[2].startsWith("P,") && rows[3].startsWith("R,"));
    // Latitude and longitude carry six decimals and speed two; with no sensor connected the four
    // sensor columns are empty, and the last column holds the 12 steps counted earlier.
    assertEquals((T + 6000) + ",37.500300,127.000000,,5,5.00,-1,,,,,12", rows[4]);

    page.call("stop", "{}");
    assertEquals(null, RideService.instance);
    assertFalse(page.data("status", "{}").getBoolean("running"));
  }

  @Test
  public void restartedServiceTakesTheRideUp() throws Exception {
    Page page = riding("ride-2");
    page.fix(37.5, 127.0, 5, 5, T);
    page.fix(37.5 + STEP, 127.0, 5, 5, T + 2000);
    // Destroying the service and starting a new one with a null intent stands in for the host
    // restarting it.
    page.service(RideService.class).destroy();
    ServiceController<RideService> again = Robolectric.buildService(RideService.class).create();
    again.get().onStartCommand(null, 0, 1);
    page.fix(37.5 + 2 * STEP, 127.0, 5, 5, T + 4000);
    JSONObject s = page.data("status", "{}");
    assertEquals("ride-2", s.getString("rideId"));
    // The distance comes back from prefs; the gap across the restart adds none.
    assertEquals(11.1, s.getDouble("dist"), 0.2);
    assertEquals(3, rows(page, "ride-2", 0).split("\n").length);
  }

  @Test
  public void readsListsAndDeletesFiles() throws Exception {
    Page page = riding("ride-3");
    page.fix(37.5, 127.0, 5, 5, T);
    page.fix(37.5 + STEP, 127.0, 5, 5, T + 2000);
    // With from 1 the text begins at the second fix, and lines reads 2.
    JSONObject r = page.data("readPoints", "{\"rideId\": \"ride-3\", \"from\": 1}");
    assertEquals(2, r.getInt("lines"));
    assertTrue(r.getString("text").startsWith((T + 2000) + ","));
    // An empty old.csv makes a second listed ride.
    new java.io.File(RideService.ridesDir(page.app), "old.csv").createNewFile();
    assertEquals(2, page.data("listFiles", "{}").getJSONArray("files").length());

    page.call("deleteFile", "{\"rideId\": \"ride-3\"}");
    page.call("deleteFile", "{\"rideId\": \"old\"}");
    // Deleting the ride being recorded leaves it listed, while old is removed.
    assertEquals("ride-3", page.data("listFiles", "{}").getJSONArray("files").getJSONObject(0).getString("rideId"));
    assertEquals(1, page.data("listFiles", "{}").getJSONArray("files").length());
  }

  @Test
  public void startChecksRideIdAndPermission() throws Exception {
    Page page = new Page();
    // An id holding a path is refused before the permission check.
    assertFalse(page.call("start", "{\"rideId\": \"../x\"}").getBoolean("success"));
    JSONObject r = page.call("start", "{\"rideId\": \"ride-4\"}");
    assertEquals("NO_PERMISSION", r.getJSONObject("error").getString("code"));
    // Without fine location the start fails with NO_PERMISSION and no service is started.
    assertEquals(null, page.service(RideService.class));
  }

  @Test
  public void coarseFixesAddNoDistanceAndSlowOnesAreNotMoving() throws Exception {
    Page page = riding("ride-5");
    page.fix(37.5, 127.0, 5, 5, T);
    // A fix with 50 m accuracy is written but adds no distance.
    page.fix(37.5 + STEP, 127.0, 50, 5, T + 2000);
    assertEquals(0, page.last("location").getDouble("dist"), 0);
    page.fix(37.5 + 2 * STEP, 127.0, 5, 0.5, T + 4000);
    // At 0.5 m/s the fix is not moving, so no moving time is added; all three fixes are still
    // written as rows.
    assertFalse(page.last("location").getBoolean("moving"));
    assertEquals(0, page.last("location").getDouble("movingS"), 0);
    assertEquals(3, rows(page, "ride-5", 0).split("\n").length);
  }
}
