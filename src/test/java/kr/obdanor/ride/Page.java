package kr.obdanor.ride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Plays the web page's part against the real Bridge: each plugin call is posted to the
 * androidBridge handler as the page posts it, and every message that comes back
 * (window.Capacitor.fromNative) is kept. It also does the part of the Android host that
 * Robolectric leaves to its caller: a started service is created and handed its intents,
 * permissions are granted, GPS fixes reach the location listeners.
 * Needs @Config(shadows = Page.Js.class).
 */
public final class Page {
  /** WebView's shadow that keeps every script, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class Js extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  final Application app = RuntimeEnvironment.getApplication();
  final ActivityController<MainActivity> activity;
  final List<JSONObject> messages = new ArrayList<>();
  private final MessageHandler bridge;
  private final Map<String, String> listeners = new HashMap<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int nextId, seen;
  private long lastFix = Long.MAX_VALUE;

  Page() {
    // Statics live on across Robolectric's tests in one class loader: each page starts a new app.
    Js.scripts.clear();
    RideService.instance = null;
    RideService.listener = null;
    RideService.rLat = RideService.rLon = RideService.rKm = RideService.turnKm = null;
    RideService.turnText = null;
    RideService.voiceOn = true;
    clear(SensorHub.class, "instance");
    clear(Voice.class, "tts");
    clear(Voice.class, "ready");
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    pump();
  }

  private static void clear(Class<?> c, String field) {
    try {
      java.lang.reflect.Field f = c.getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, f.getType() == boolean.class ? (Object) false : null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Posts a plugin call and returns its answer: {"success", "data"} or {"success", "error"}. */
  JSONObject call(String method, String options) throws Exception {
    String id = String.valueOf(++nextId);
    if (method.equals("addListener")) listeners.put(id, new JSONObject(options).getString("eventName"));
    bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "RideRecorder")
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    pump();
    for (int i = messages.size() - 1; i >= 0; i--) {
      if (id.equals(messages.get(i).optString("callbackId"))) return messages.get(i);
    }
    return null;
  }

  JSONObject data(String method, String options) throws Exception {
    return call(method, options).getJSONObject("data");
  }

  void listen(String... events) throws Exception {
    for (String e : events) call("addListener", new JSONObject().put("eventName", e).toString());
  }

  /** The data of every event of that name the page got so far. */
  List<JSONObject> events(String name) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject m : messages) {
      if (name.equals(listeners.get(m.optString("callbackId")))) out.add(m.optJSONObject("data"));
    }
    return out;
  }

  JSONObject last(String event) {
    List<JSONObject> e = events(event);
    return e.isEmpty() ? null : e.get(e.size() - 1);
  }

  /** One line of a page script: a plugin call, {"grant": [...]} or {"fix": {...}}. */
  void line(String json) throws Exception {
    JSONObject o = new JSONObject(json);
    if (o.has("grant")) {
      JSONArray a = o.getJSONArray("grant");
      for (int i = 0; i < a.length(); i++) shadowOf(app).grantPermissions(a.getString(i));
    } else if (o.has("fix")) {
      JSONObject f = o.getJSONObject("fix");
      fix(f.getDouble("lat"), f.getDouble("lon"), f.optDouble("acc", 5), f.optDouble("spd", -1),
          f.optLong("time", System.currentTimeMillis()));
    } else {
      call(o.getString("methodName"), o.optJSONObject("options") == null ? "{}" : o.getJSONObject("options").toString());
    }
  }

  /**
   * A GPS fix; a negative speed leaves the fix without one. The host's clock moves on by the time
   * since the last fix (at least the one-second interval the service asks for).
   */
  void fix(double lat, double lon, double acc, double spd, long time) {
    later(Math.max(1000, time - lastFix));
    lastFix = time;
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy((float) acc);
    if (spd >= 0) l.setSpeed((float) spd);
    l.setTime(time);
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    pump();
  }

  /** Lets the given time pass on the main looper's clock, then settles. */
  void later(long ms) {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    pump();
  }

  /** Runs every looper and started service until nothing more happens. */
  void pump() {
    for (int round = 0; round < 50; round++) {
      int before = Js.scripts.size();
      boolean started = false;
      for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started = true) start(i);
      for (; seen < Js.scripts.size(); seen++) {
        String s = Js.scripts.get(seen);
        if (!s.startsWith(FROM_NATIVE)) continue;
        try {
          messages.add(new JSONObject(s.substring(FROM_NATIVE.length(), s.lastIndexOf(')'))));
        } catch (Exception e) {
          throw new IllegalStateException(s, e);
        }
      }
      if (!started && Js.scripts.size() == before && ShadowLooper.getAllLoopers().stream().allMatch(l -> shadowOf(l).isIdle())) return;
    }
  }

  @SuppressWarnings("unchecked")
  private void start(Intent i) {
    String name = i.getComponent().getClassName();
    ServiceController<? extends Service> s = services.get(name);
    try {
      if (s == null) s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    services.put(name, s);
    s.withIntent(i).startCommand(0, ++nextId);
    if (shadowOf(s.get()).isStoppedBySelf()) {
      services.remove(name);
      s.destroy();
    }
  }

  /** The running service of that class, as the host holds it. */
  ServiceController<? extends Service> service(Class<? extends Service> c) {
    return services.get(c.getName());
  }
}
