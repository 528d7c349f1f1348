/*
 * Drives the app through Page, which plays the web page against the real bridge. It checks the
 * status answer, the requests for watch sync sent on load and on each resume, the static listeners
 * cleared on destroy, network changes passed on as events, and watch data saved and shown for one
 * ride while a path-like ride id is refused.
 */
package kr.obdanor.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Js.class)
public class AppTest {
  /**
   * Counts every sync broadcast the application has sent since the page loaded, so the count only
   * grows.
   */
  private static long syncs(Page page) {
    return shadowOf(page.app).getBroadcastIntents().stream()
        .filter(i -> WatchReceiver.ACTION_SYNC.equals(i.getAction())).count();
  }

  @Test
  public void startsAnswersAndSyncsTheWatch() throws Exception {
    Page page = new Page();
    JSONObject r = page.data("status", "{}");
    assertFalse(r.getBoolean("running"));
    assertTrue(r.getBoolean("gpsOn"));
    // Once on load, once on resume.
    assertEquals(2, syncs(page));
    // Each pause and resume cycle adds exactly one sync request.
    page.activity.pause().resume();
    assertEquals(3, syncs(page));
    page.activity.pause().stop().destroy();
    // Teardown must clear all three static listeners; otherwise the next page would inherit them.
    assertNull(RideService.listener);
    assertNull(SensorHub.listener);
    assertNull(WatchReceiver.listener);
  }

  @Test
  public void networkChangesReachThePage() throws Exception {
    Page page = new Page();
    page.listen("network");
    ConnectivityManager cm = page.app.getSystemService(ConnectivityManager.class);
    Network wifi = ShadowNetwork.newInstance(5);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(wifi, caps);
    // Takes the first registered callback, so the plugin must have registered it while loading.
    ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
    cb.onAvailable(wifi);
    page.pump();
    JSONObject e = page.last("network");
    assertTrue(e.getBoolean("online") && e.getBoolean("wifi"));
    shadowOf(cm).setDefaultNetworkActive(false);
    shadowOf(cm).clearAllNetworks();
    cb.onLost(wifi);
    page.pump();
    // Once the network is gone the event carries no wifi key, which the exact string comparison
    // checks.
    assertEquals("{\"online\":false}", page.last("network").toString());
  }

  @Test
  public void watchDataIsSavedAndShown() throws Exception {
    Page page = new Page();
    page.listen("watch");
    // An empty CSV makes w-1 a listed ride, so listFiles can attach its watch data.
    new java.io.File(RideService.ridesDir(page.app), "w-1.csv").createNewFile();
    Intent i = new Intent(WatchReceiver.ACTION_DATA).setPackage(page.app.getPackageName());
    page.app.sendBroadcast(i.putExtra("rideId", "w-1").putExtra("data", "{\"hrAvg\": 131}"));
    // A copy whose rideId is ../w-1 fails the receiver's id check: one event only and no file
    // written outside the rides folder.
    page.app.sendBroadcast(new Intent(i).putExtra("rideId", "../w-1"));
    page.pump();
    JSONObject f = page.data("listFiles", "{}").getJSONArray("files").getJSONObject(0);
    assertEquals(131, f.getJSONObject("watch").getInt("hrAvg"));
    JSONObject e = page.last("watch");
    assertEquals("w-1", e.getString("rideId"));
    assertEquals(131, e.getJSONObject("data").getInt("hrAvg"));
    assertEquals(1, page.events("watch").size());
    assertFalse(new java.io.File(page.app.getFilesDir(), "w-1.watch.json").exists());
  }
}
