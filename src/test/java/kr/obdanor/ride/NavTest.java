/*
 * Checks navigation prompts during a ride, and the speech and vibration calls made for the page. A
 * route is set from parallel lat, lon and km arrays plus turns, then fixes along it or to its east
 * drive the off-route, back-on-route, turn warning, turn and arrival prompts. The Robolectric TTS
 * engine is brought to ready by hand, so spoken texts and the last vibration pattern can be
 * compared. Mismatched route arrays are refused.
 */
package kr.obdanor.ride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Js.class)
public class NavTest {
  // A route due north from 37.5N 127E, 21 points 0.001 degrees (about 110.5 m) apart, one turn at 1 km.
  static final double KM = 0.11054;
  private Page page;
  /**
   * Each fix moves this clock on by 2 s, starting from RideTest's base time.
   */
  private long t = RideTest.T;

  /** The TTS engine binds: the host's part. */
  static ShadowTextToSpeech engine() {
    // Needs an engine already created by Voice.init; reporting SUCCESS to its listener makes Voice
    // ready to speak.
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  static long[] vibration(Page page) {
    return shadowOf(page.app.getSystemService(Vibrator.class)).getPattern();
  }

  /** A fix at that many km along the route, and that many metres east of it. */
  private void at(double km, double eastM) {
    // km/KM gives the point index: 0.3 km is about 2.71 points, or 0.00271 degrees north. About
    // 88,400 m make a degree of longitude at 37.5N, so 200 m east adds about 0.00226 degrees.
    page.fix(37.5 + km / KM * 0.001, 127.0 + eastM / 88_400.0, 5, 5, t += 2000);
  }

  @Test
  public void promptsOffRouteBackTurnAndArrival() throws Exception {
    page = RideTest.riding("nav");
    ShadowTextToSpeech tts = engine();
    JSONArray lat = new JSONArray(), lon = new JSONArray(), km = new JSONArray();
    // The last point lies at 20 × KM, about 2.211 km.
    for (int i = 0; i <= 20; i++) { lat.put(37.5 + i * 0.001); lon.put(127.0); km.put(i * KM); }
    JSONObject route = new JSONObject().put("lat", lat).put("lon", lon).put("km", km)
        .put("turnKm", new JSONArray().put(1.0)).put("turnText", new JSONArray().put("우회전"));
    assertTrue(page.call("setRoute", route.toString()).getBoolean("success"));

    at(0.3, 0);
    // Three fixes 200 m off the route are not yet enough to prompt; the fourth in a row is.
    for (int i = 0; i < 3; i++) at(0.3, 200);
    assertEquals(List.of(), tts.getSpokenTextList());
    at(0.3, 200);
    assertEquals("경로를 벗어났습니다", tts.getLastSpokenText());
    assertArrayEquals(new long[]{0, 600, 200, 600}, vibration(page));
    // Ten metres east counts as on the route, and the return is announced at once.
    at(0.4, 10);
    assertEquals("경로로 돌아왔습니다", tts.getLastSpokenText());
    // At 0.82 km the turn at 1.0 km is 180 m ahead, giving the 200 m warning; at 0.98 km it is 20
    // m away, giving the turn itself.
    at(0.82, 0);
    assertEquals("200미터 앞 우회전", tts.getLastSpokenText());
    at(0.98, 0);
    assertEquals("우회전", tts.getLastSpokenText());
    assertArrayEquals(new long[]{0, 200, 120, 200}, vibration(page));
    // About 21 m before the route's end at 2.211 km counts as arrival.
    at(2.19, 0);
    assertEquals("목적지에 도착했습니다", tts.getLastSpokenText());
    assertEquals(5, tts.getSpokenTextList().size());

    // Voice off: prompts are vibrated only.
    assertTrue(page.data("setVoice", "{\"on\": false}").getBoolean("ready"));
    // With voice off, four off-route fixes still give the long double buzz but add nothing to the
    // spoken list.
    for (int i = 0; i < 4; i++) at(1.5, 200);
    assertArrayEquals(new long[]{0, 600, 200, 600}, vibration(page));
    assertEquals(5, tts.getSpokenTextList().size());

    page.call("setVoice", "{\"on\": true}");
    page.call("clearRoute", "{}");
    at(1.5, 0);
    // After clearRoute no prompt follows, even with the voice back on.
    assertEquals(5, tts.getSpokenTextList().size());
  }

  @Test
  public void speaksAndVibratesForThePage() throws Exception {
    page = new Page();
    // Before the engine is ready the text is dropped and the answer reports ready false.
    assertFalse(page.data("speak", "{\"text\": \"안녕\"}").getBoolean("ready"));
    ShadowTextToSpeech tts = engine();
    assertTrue(page.data("speak", "{\"text\": \"출발합니다\"}").getBoolean("ready"));
    assertEquals(List.of("출발합니다"), tts.getSpokenTextList());
    page.call("vibrate", "{\"ms\": 300}");
    // A 300 ms request becomes the pattern {0, 300}: no delay, then one buzz.
    assertArrayEquals(new long[]{0, 300}, vibration(page));
  }

  @Test
  public void mismatchedRouteArraysAreRejected() throws Exception {
    page = new Page();
    // One longitude against two latitudes is refused and no route is kept.
    JSONObject r = page.call("setRoute", "{\"lat\": [37.5, 37.6], \"lon\": [127], \"km\": [0, 1]}");
    assertFalse(r.getBoolean("success"));
    assertEquals(null, RideService.rLat);
    // One turn distance without its text is refused too.
    r = page.call("setRoute", "{\"turnKm\": [1], \"turnText\": []}");
    assertFalse(r.getBoolean("success"));
  }
}
