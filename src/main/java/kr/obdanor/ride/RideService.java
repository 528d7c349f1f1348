/*
 * Runs a foreground Android service that records a GPS track to a per-ride CSV file, adds up
 * moving distance, moving time and steps, and sends each fix to the static Listener as a
 * "location" event. Intents with the START, PAUSE, RESUME and STOP actions drive it.
 * onStartCommand resets or restores the ride state. begin() then brings up the notification, the
 * file writer, the wake lock, the step sensor, GPS updates and a 5-second watchdog, and finish()
 * tears all of these down and clears the prefs. Totals are written to SharedPreferences on state
 * changes and every tenth row, so a sticky restart with no action can resume the ride. When route
 * arrays are set on the static fields, each fix is also matched to the route for off-route, turn
 * and arrival voice prompts.
 */
package kr.obdanor.ride;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Implements both listener interfaces, so this one object is registered with the location manager
 * and the sensor manager and is removed from both in finish and onDestroy.
 */
public class RideService extends Service implements LocationListener, SensorEventListener {
  interface Listener { void onEvent(String name, JSObject data); }
  /**
   * emit copies it into a local before the null check, so a concurrent reset to null between check
   * and call cannot throw.
   */
  static volatile Listener listener;
  // Route navigation state (set from outside the service)
  static volatile double[] rLat, rLon, rKm;
  /**
   * Paired index for index with turnKm: navigate reads tt[i] for every i below tk.length, so
   * turnText must be at least as long as turnKm.
   */
  static volatile String[] turnText;
  static volatile double[] turnKm;
  /**
   * Distance in meters from the route beyond which a fix counts as far; getting back on route
   * needs 70% of it, which is 42 m at the default.
   */
  static volatile double offRouteM = 60;
  static volatile boolean voiceOn = true;
  static final String ACTION_START = "kr.obdanor.ride.START";
  static final String ACTION_PAUSE = "kr.obdanor.ride.PAUSE";
  static final String ACTION_RESUME = "kr.obdanor.ride.RESUME";
  static final String ACTION_STOP = "kr.obdanor.ride.STOP";
  private static final String CHANNEL = "ride";
  private static final String PREFS = "ride";
  private static final int NOTI_ID = 7;
  /**
   * Set in onCreate and cleared in finish and onDestroy; status() reads it to decide between live
   * values and prefs.
   */
  static volatile RideService instance;

  private LocationManager lm;
  private PowerManager.WakeLock wakeLock;
  /**
   * Appending writer for ridesDir/<rideId>.csv; while null, onLocationChanged and mark write
   * nothing and no distance is added.
   */
  private BufferedWriter out;

  String rideId;
  long startedAt;
  boolean paused;
  double distM, movingS;
  /**
   * GPS request interval, clamped to at least 1000 ms on START; it also scales the watchdog's
   * signal-loss threshold.
   */
  long intervalMs = 1000;
  // Minimum speed (m/s) to count as movement. Below it = waiting at a signal —
  // time stops and distance is not added (0.9 m/s ≈ a slow walking pace).
  double moveMs = 0.9;
  // Riding mode name — shown in the notification.
  String sportLabel = "라이딩";
  /**
   * Rows written so far, counting both fix rows and P/R marker rows.
   */
  int count;
  /**
   * Last fix with accuracy of 35 m or better while recording; distance is measured from it, and it
   * is nulled on start and resume so the gap across a pause is never added.
   */
  private Location lastGood;

  /**
   * Shared throttle timestamp: updateNotification sets it, and onLocationChanged also checks it
   * before asking for a refresh.
   */
  private long lastNotiAt;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean signalLost;
  private final Runnable watchdog = new Runnable() {
    @Override public void run() {
      long since = System.currentTimeMillis() - lastFixAt;
      // Lost after max(12 s, 4 intervals): with intervalMs 5000 the threshold is 20 s. begin sets
      // lastFixAt to 0, so if no fix has arrived by the first run this reports lost.
      boolean lost = since > Math.max(12000, intervalMs * 4);
      // Emits and redraws the notification only on a transition, not on every 5-second tick.
      if (lost != signalLost) {
        signalLost = lost;
        boolean gpsOn = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        emit("signal", new JSObject().put("ok", !lost).put("gpsOn", gpsOn));
        updateNotification(true);
      }
      // Reschedules itself until finish or onDestroy removes the callback.
      handler.postDelayed(this, 5000);
    }
  };
  // currentMillis of the last GPS fix (even no-write while paused) — for signal-loss tracking
  long lastFixAt;
  /**
   * All NaN until the first fix; the notification reads it for heart rate and power.
   */
  private double[] lastSensor = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN};

  // Step count (TYPE_STEP_COUNTER — cumulative steps since reboot)
  long steps;
  /**
   * -1 means no baseline, so the next counter reading only sets the base and adds nothing.
   */
  private float stepBase = -1f;
  private boolean hasStepSensor;

  /**
   * Creates the directory on first use; begin builds the CSV path from it.
   */
  static File ridesDir(Context c) {
    File d = new File(c.getFilesDir(), "rides");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    Voice.init(this); // TTS for navigation prompts
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The system passes a null intent when it recreates a sticky service; that case falls through
    // to the recovery branch below.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_START.equals(action)) {
      rideId = intent.getStringExtra("rideId");
      intervalMs = Math.max(1000, intent.getLongExtra("intervalMs", 1000));
      moveMs = intent.getDoubleExtra("moveMs", 0.9);
      String sl = intent.getStringExtra("sportLabel");
      sportLabel = (sl == null || sl.isEmpty()) ? "라이딩" : sl;
      startedAt = System.currentTimeMillis();
      paused = false;
      // A START while already recording begins over under the new rideId; begin closes the
      // previous writer.
      distM = 0; movingS = 0; count = 0; lastGood = null; steps = 0; stepBase = -1f;
      resetNav();
      // Saved before begin, so a process death right after start can still be recovered.
      save();
      if (!begin()) return START_NOT_STICKY;
    } else if (ACTION_PAUSE.equals(action)) {
      // onSensorChanged ignores readings while paused, and resetting stepBase makes the first
      // reading after resume a new baseline, so steps taken during the pause are not counted.
      if (rideId != null && !paused) { paused = true; stepBase = -1f; mark("P"); save(); updateNotification(true); }
    } else if (ACTION_RESUME.equals(action)) {
      // Clearing lastGood keeps the distance between the pause point and the first new fix out of
      // distM.
      if (rideId != null && paused) { paused = false; lastGood = null; stepBase = -1f; mark("R"); save(); updateNotification(true); }
    } else if (ACTION_STOP.equals(action)) {
      finish();
      return START_NOT_STICKY;
    } else if (rideId == null) {
      // process restarted (START_STICKY) — recover the interrupted ride from prefs
      SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
      // No saved rideId means nothing to resume, so the service stops itself.
      rideId = sp.getString("rideId", null);
      if (rideId == null) { stopSelf(); return START_NOT_STICKY; }
      startedAt = sp.getLong("startedAt", System.currentTimeMillis());
      paused = sp.getBoolean("paused", false);
      // Prefs hold these as floats, so a restored total carries float precision.
      distM = sp.getFloat("distM", 0);
      movingS = sp.getFloat("movingS", 0);
      count = sp.getInt("count", 0);
      steps = sp.getLong("steps", 0);
      stepBase = -1f;
      intervalMs = sp.getLong("intervalMs", 1000);
      moveMs = sp.getFloat("moveMs", 0.9f);
      sportLabel = sp.getString("sportLabel", "라이딩");
      // begin reopens the same CSV in append mode, so the recovered ride continues the same file.
      if (!begin()) return START_NOT_STICKY;
    }
    // START_STICKY asks the system to recreate the service after a kill, which leads to the
    // null-intent recovery path.
    return START_STICKY;
  }

  /** Start foreground + wakelock + GPS. On failure, emit error and stop. */
  private boolean begin() {
    try {
      // The foreground notification is posted before any other setup; on Android Q and later it is
      // declared with the location service type.
      Notification n = buildNotification();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTI_ID, n);
      }
    } catch (Exception e) {
      // Returning false makes onStartCommand answer START_NOT_STICKY, so a failed start is not
      // retried.
      emit("error", new JSObject().put("message", "기록 서비스를 시작하지 못했습니다: " + e.getMessage()));
      stopSelf();
      return false;
    }
    try {
      // begin can run again for a new START or a recovery; the old writer is closed first.
      if (out != null) { out.close(); }
      out = new BufferedWriter(new FileWriter(new File(ridesDir(this), rideId + ".csv"), true));
    } catch (IOException e) {
      // Only an error event is sent; the wake lock, sensors and GPS are still started.
      emit("error", new JSObject().put("message", "기록 파일을 만들지 못했습니다."));
    }
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obdanor:ride");
      // Not reference-counted, so repeated acquire calls from begin don't stack, and one release
      // in finish or onDestroy frees it.
      wakeLock.setReferenceCounted(false);
    }
    // 16 × 60 × 60 × 1000 = 57,600,000 ms.
    wakeLock.acquire(16 * 60 * 60 * 1000L); // 16h upper bound

    // Tell the sensor hub a ride is active, then start step counting.
    SensorHub.get(this).setRide(true);
    startSteps();

    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    try {
      lm.removeUpdates(this); // guard against double registration after rebind/restart
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f, this, Looper.getMainLooper());
    } catch (SecurityException e) {
      emit("error", new JSObject().put("message", "위치 권한이 없습니다."));
    } catch (Exception e) {
      emit("error", new JSObject().put("message", "GPS를 켤 수 없습니다: " + e.getMessage()));
    }
    // With 0 here, the watchdog measures from the epoch until the first fix, so a ride without any
    // fix is reported lost on the first check.
    lastFixAt = 0;
    // Removing before posting keeps exactly one watchdog loop alive across repeated begin calls.
    handler.removeCallbacks(watchdog);
    handler.postDelayed(watchdog, 5000);
    return true;
  }

  /** Start listening to the step counter, if the device has one. */
  private void startSteps() {
    SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    Sensor step = (sm == null) ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    // Decides whether the steps column and the "steps" event field are filled.
    hasStepSensor = step != null;
    if (step != null) {
      try {
        // Unregistering first keeps a repeated begin from registering this listener twice.
        sm.unregisterListener(this);
        sm.registerListener(this, step, SensorManager.SENSOR_DELAY_NORMAL);
      } catch (Exception ignored) {}
    }
  }

  private void stopSteps() {
    SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    if (sm != null) {
      try { sm.unregisterListener(this); } catch (Exception ignored) {}
    }
  }

  /** Accumulate the step counter delta while not paused. */
  @Override public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER || paused || rideId == null) return;
    float total = event.values[0];
    // The counter is cumulative since reboot, so a value below the base means it was reset. With
    // base 1200, a reading of 1215 adds 15 and moves the base to 1215.
    if (stepBase < 0 || total < stepBase) { stepBase = total; return; } // first value/reboot reset
    steps += Math.round(total - stepBase);
    stepBase = total;
  }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  private void mark(String tag) {
    if (out == null) return;
    try {
      // Marker rows are just "P,<ms>" or "R,<ms>", shorter than fix rows, and they also advance
      // count.
      out.write(tag + "," + System.currentTimeMillis() + "\n");
      out.flush();
      count++;
    } catch (IOException ignored) {}
  }

  @Override public void onLocationChanged(Location loc) {
    long now = System.currentTimeMillis();
    // Updated even while paused or for inaccurate fixes, so the watchdog tracks the GPS signal
    // apart from recording.
    lastFixAt = now;
    long t = loc.getTime();
    // Altitude is converted to MSL (sea level) height.
    double ele = loc.hasAltitude() ? mslAltitude(loc) : Double.NaN;
    // A missing accuracy is treated as 99 m, which fails both the 35 m distance gate and the 40 m
    // off-route gate.
    float acc = loc.hasAccuracy() ? loc.getAccuracy() : 99f;
    // -1 marks a missing speed or bearing and is written into the CSV as -1.
    float spd = loc.hasSpeed() ? loc.getSpeed() : -1f;
    float brg = loc.hasBearing() ? loc.getBearing() : -1f;
    double[] s = SensorHub.get(this).snapshot();
    boolean moving = false;
    if (!paused && out != null) {
      // Fixes worse than 35 m are still written as rows but neither add distance nor become
      // lastGood.
      if (acc <= 35) {
        if (lastGood != null) {
          double d = lastGood.distanceTo(loc);
          // Uses fix timestamps, not wall-clock time, so a late delivery does not stretch dt.
          double dt = (t - lastGood.getTime()) / 1000.0;
          if (dt > 0) {
            // Example with no Doppler speed: d = 8 m and dt = 2 s give 4 m/s, which is at least
            // 0.9, so the 8 m and 2 s are added.
            double v = spd >= 0 ? spd : (d / dt); // Doppler speed preferred
            // "Moving" = pace above the mode's moveMs (otherwise stopped at a traffic light).
            moving = v >= moveMs;
            if (moving) {
              distM += d;
              // Cap long sample intervals (signal recovery etc.) so they don't inflate moving time
              if (dt <= 10) movingS += dt;
            }
          }
        }
        lastGood = loc;
      }
      try {
        // Locale.US → always '.' decimals (other locales may use ',' and break the CSV)
        out.write(String.format(Locale.US, "%d,%.6f,%.6f,%s,%.0f,%.2f,%.0f,%s,%s,%s,%s,%s\n",
            t, loc.getLatitude(), loc.getLongitude(),
            Double.isNaN(ele) ? "" : String.format(Locale.US, "%.1f", ele),
            acc, spd, brg,
            col(s[0], 0), col(s[1], 0), col(s[2], 0), col(s[3], 2),
            hasStepSensor ? String.valueOf(steps) : ""));
        out.flush();
        count++;
      } catch (IOException ignored) {}
      // Saves when count is a multiple of 10; because marker rows also advance count, the spacing
      // in fixes can vary.
      if (count % 10 == 0) save();
    }
    // Kept even while paused, so the notification shows current heart rate and power.
    lastSensor = s;
    // Runs while paused too, so route prompts continue during a stop.
    navigate(loc, acc); // off-route/turn-by-turn voice prompts
    if (now - lastNotiAt > 5000) updateNotification(false);

    JSObject e = new JSObject()
        .put("t", t).put("rt", now)
        .put("lat", loc.getLatitude()).put("lon", loc.getLongitude())
        .put("ele", Double.isNaN(ele) ? null : ele)
        .put("acc", acc).put("spd", spd).put("brg", brg)
        .put("dist", distM).put("movingS", movingS).put("count", count)
        .put("paused", paused).put("moving", moving);
    // Sensor fields are added only when not NaN; wspd is rounded to two decimals, so 5.678 becomes
    // 5.68.
    if (!Double.isNaN(s[0])) e.put("hr", Math.round(s[0]));
    if (!Double.isNaN(s[1])) e.put("cad", Math.round(s[1]));
    if (!Double.isNaN(s[2])) e.put("pwr", Math.round(s[2]));
    if (!Double.isNaN(s[3])) e.put("wspd", Math.round(s[3] * 100.0) / 100.0);
    if (hasStepSensor) e.put("steps", steps);
    emit("location", e);
  }

  /**
   * With dec 0 it rounds to an integer string (142.6 gives "143"); otherwise it formats fixed
   * decimals with Locale.US for the CSV.
   */
  private static String col(double v, int dec) {
    if (Double.isNaN(v)) return "";
    if (dec == 0) return String.valueOf(Math.round(v));
    return String.format(Locale.US, "%." + dec + "f", v);
  }

  private static double mslAltitude(Location loc) {
    // API 34 can supply MSL altitude directly; older devices use the approximation below.
    if (Build.VERSION.SDK_INT >= 34 && loc.hasMslAltitude()) return loc.getMslAltitudeMeters();
    double lat = loc.getLatitude(), lon = loc.getLongitude();
    // Example: latitude 33.5 subtracts 29 m, latitude 37 subtracts 25 m; outside the box the raw
    // altitude is returned.
    if (lat > 32 && lat < 39.5 && lon > 124 && lon < 132) {
      // Korean Peninsula: approximate geoid height 25m, 29m south of 34°N
      return loc.getAltitude() - (lat < 34 ? 29 : 25);
    }
    return loc.getAltitude();
  }

  /**
   * Does not change signalLost, so the watchdog's own transitions still follow fix timing.
   */
  @Override public void onProviderDisabled(String provider) {
    emit("signal", new JSObject().put("ok", false).put("gpsOn", false));
  }
  @Override public void onProviderEnabled(String provider) {
    emit("signal", new JSObject().put("ok", true).put("gpsOn", true));
  }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  // ---------- Navigation: off-route detection + turn-by-turn voice prompts ----------
  private int navIdx = 0, offCount = 0, turnFarSpoken = -1, turnNearSpoken = -1;
  /**
   * Kept across fixes: navIdx is the last matched segment, and the Spoken fields hold the turn
   * index already announced, so each prompt plays at most once per turn.
   */
  private boolean offRoute = false, arrived = false;
  private long lastOffSpeak = 0;

  /**
   * Called on START; it clears progress only, not the static route arrays.
   */
  void resetNav() {
    navIdx = 0; offCount = 0; turnFarSpoken = -1; turnNearSpoken = -1;
    offRoute = false; arrived = false; lastOffSpeak = 0;
  }

  /**
   * Match GPS to nearest polyline segment (cos(lat)-projected meters), then announce
   * off-route, upcoming turns (turnKm/turnText) and arrival.
   */
  private void navigate(Location loc, float acc) {
    double[] lat = rLat, lon = rLon, dist = rKm;
    // Needs at least two points; rKm holds the cumulative km at each point and is read at i and
    // i+1, so it must match the point arrays in length.
    if (lat == null || lon == null || dist == null || lat.length < 2) return;
    int n = lat.length;
    double plat = loc.getLatitude(), plon = loc.getLongitude();
    // Local flat projection in meters per degree around the fix; at 37° latitude mx is about
    // 111320 × 0.799 ≈ 88,900.
    double mx = 111320.0 * Math.cos(Math.toRadians(plat)), my = 110540.0;
    // On route it searches 40 segments back to 400 ahead of the last match; off route it scans the
    // whole route so it can rejoin anywhere.
    int start = offRoute ? 0 : Math.max(0, navIdx - 40);
    int end = offRoute ? n - 2 : Math.min(n - 2, navIdx + 400);
    double best = Double.MAX_VALUE, bestKm = 0; int bestIdx = navIdx;
    for (int i = start; i <= end; i++) {
      double ax = (lon[i] - plon) * mx, ay = (lat[i] - plat) * my;
      double bx = (lon[i + 1] - plon) * mx, by = (lat[i + 1] - plat) * my;
      double dx = bx - ax, dy = by - ay;
      double len2 = dx * dx + dy * dy;
      // t projects the fix (the origin) onto segment a→b, clamped to [0,1]; a zero-length segment
      // uses point a.
      double t = len2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2)) : 0;
      double px = ax + dx * t, py = ay + dy * t;
      double d = Math.sqrt(px * px + py * py);
      // bestKm interpolates along-route km; t = 0.5 between 1.2 and 1.4 km gives 1.3 km.
      if (d < best) { best = d; bestKm = dist[i] + t * (dist[i + 1] - dist[i]); bestIdx = i; }
    }
    // Hysteresis: 4 consecutive far fixes to go off-route, 0.7× to return
    if (acc < 40 && best > offRouteM) offCount++; else if (best <= offRouteM * 0.7) offCount = 0;
    long now = System.currentTimeMillis();
    // Turns off-route on the fourth counted far fix.
    if (!offRoute && offCount >= 4) {
      offRoute = true; lastOffSpeak = now;
      say("경로를 벗어났습니다");
      Voice.vibrate(this, new long[]{0, 600, 200, 600});
    } else if (offRoute && best <= offRouteM * 0.7) {
      offRoute = false;
      say("경로로 돌아왔습니다");
      Voice.vibrate(this, new long[]{0, 150});
    } else if (offRoute && now - lastOffSpeak > 60000) {
      lastOffSpeak = now;
      say("경로를 벗어났습니다. 경로까지 " + (Math.round(best / 10) * 10) + "미터");
    }
    // While off route, navIdx stays put and no turn or arrival prompts play.
    if (offRoute) return;
    navIdx = bestIdx;
    double[] tk = turnKm; String[] tt = turnText;
    if (tk != null && tt != null) {
      // Only the first turn not more than 10 m behind is considered before the break, so turnKm is
      // expected in ascending order.
      for (int i = 0; i < tk.length; i++) {
        double md = (tk[i] - bestKm) * 1000.0;
        if (md < -10) continue; // already passed
        // Far prompt between 70 and 230 m ahead, rounded to 50 m with a floor of 100: 180 m is
        // spoken as 200, and 90 m or 120 m as 100.
        if (md <= 230 && md > 70 && turnFarSpoken != i) {
          turnFarSpoken = i;
          say(Math.max(100, Math.round(md / 50.0) * 50) + "미터 앞 " + tt[i]);
          Voice.vibrate(this, new long[]{0, 200});
        } else if (md <= 45 && turnNearSpoken != i) {
          // Also setting turnFarSpoken keeps a far prompt from firing later for a turn already
          // announced as near.
          turnNearSpoken = i; turnFarSpoken = i;
          say(tt[i]);
          Voice.vibrate(this, new long[]{0, 200, 120, 200});
        }
        break;
      }
    }
    // Meters left to the route's end; requiring more than 0.2 km of progress keeps a route that
    // ends near its start from announcing arrival right away.
    double finish = (dist[n - 1] - bestKm) * 1000.0;
    if (!arrived && finish < 40 && bestKm > 0.2) {
      arrived = true;
      say("목적지에 도착했습니다");
      Voice.vibrate(this, new long[]{0, 300, 150, 300, 150, 300});
    }
  }

  /**
   * voiceOn gates only speech; the vibrations in navigate still happen.
   */
  private void say(String msg) { if (voiceOn) Voice.speak(this, msg); }

  private Notification buildNotification() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // On Android O and later the low-importance channel is created only if it does not exist yet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "운동 기록", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("운동을 기록하는 동안 표시됩니다");
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Intent open = new Intent(this, MainActivity.class);
    // Tapping brings an existing MainActivity forward instead of stacking a new one.
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // Pause takes precedence over signal loss in the title.
    String title = paused ? "⏸ 일시정지" : (signalLost ? "GPS 신호 찾는 중" : "● " + sportLabel + " 기록 중");
    // Example: movingS 3725 gives "1:02:05".
    long ms = (long) (movingS * 1000);
    // Moving-time average speed (km/h)
    String text = String.format(Locale.KOREA, "%.2f km · 운동 %d:%02d:%02d · 평균 %.1f km/h",
        distM / 1000.0, ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60,
        movingS > 0 ? distM / movingS * 3.6 : 0);
    double[] s = lastSensor;
    if (!Double.isNaN(s[0])) text += " · ♥" + Math.round(s[0]);
    if (!Double.isNaN(s[2])) text += " · " + Math.round(s[2]) + "W";
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_ride)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(pi)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(NotificationCompat.CATEGORY_WORKOUT)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  private void updateNotification(boolean force) {
    long now = System.currentTimeMillis();
    // force bypasses the 5-second throttle for pause, resume and signal changes.
    if (!force && now - lastNotiAt < 5000) return; // throttle
    lastNotiAt = now;
    try {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTI_ID, buildNotification());
    } catch (Exception ignored) {}
  }

  /**
   * Doubles are narrowed to floats for prefs, and apply() writes asynchronously.
   */
  private void save() {
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putString("rideId", rideId).putLong("startedAt", startedAt)
        .putBoolean("paused", paused).putFloat("distM", (float) distM)
        .putFloat("movingS", (float) movingS).putInt("count", count)
        .putLong("steps", steps)
        .putLong("intervalMs", intervalMs).putFloat("moveMs", (float) moveMs)
        .putString("sportLabel", sportLabel).apply();
  }

  private void finish() {
    handler.removeCallbacks(watchdog);
    if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} }
    stopSteps();
    if (out != null) { try { out.close(); } catch (IOException ignored) {} }
    out = null;
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    // Clear so a restart doesn't recover a finished ride
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    rideId = null;
    SensorHub.get(this).setRide(false);
    // Removes the ongoing notification along with foreground state.
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    instance = null;
  }

  @Override public void onDestroy() {
    handler.removeCallbacks(watchdog);
    if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} }
    stopSteps();
    if (out != null) { try { out.close(); } catch (IOException ignored) {} }
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    // Persist the running ride so a restarted service can recover it; after STOP rideId is null.
    if (rideId != null) save();
    // Cleared only if no newer instance has replaced this one.
    if (instance == this) instance = null;
    super.onDestroy();
  }

  /**
   * Not bindable; it is driven only by start intents and the static fields.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  private void emit(String name, JSObject data) {
    Listener l = listener;
    if (l != null) {
      // Listener exceptions are swallowed so they cannot break the location or watchdog callbacks.
      try { l.onEvent(name, data); } catch (Exception ignored) {}
    }
  }

  /** Current status — from memory while running, from prefs otherwise. */
  static JSObject status(Context ctx) {
    RideService s = instance;
    JSObject r = new JSObject();
    // Reports running only when a live instance has a rideId; otherwise the rideId comes from
    // prefs, which finish clears, so it is null after a normal stop.
    if (s != null && s.rideId != null) {
      r.put("running", true).put("rideId", s.rideId).put("startedAt", s.startedAt)
          .put("paused", s.paused).put("dist", s.distM).put("movingS", s.movingS)
          .put("count", s.count).put("signal", !s.signalLost);
    } else {
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      r.put("running", false)
          .put("rideId", sp.getString("rideId", null));
    }
    return r;
  }
}
