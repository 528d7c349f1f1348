/*
 * Connects a Capacitor JavaScript layer to native Android ride recording. Each @PluginMethod reads
 * its arguments from the PluginCall, hands the work to RideService, SensorHub, Voice, UploadJob or
 * a system service, and then resolves or rejects the call. load points the static listener fields
 * of RideService, SensorHub and WatchReceiver at notifyListeners so their events reach JS, and
 * handleOnDestroy clears those fields and unregisters the network callback. Ride control travels
 * as intents to RideService, while route and voice settings are written into RideService static
 * fields. Ride files sit in RideService.ridesDir as rideId.csv, sometimes with a rideId.watch.json
 * beside them.
 */
package kr.obdanor.ride;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The aliases declared here are what getPermissionState and requestPermissionForAlias look up; in
 * this class only "bluetooth" is used by alias, and start checks fine location directly.
 */
@CapacitorPlugin(
  name = "RideRecorder",
  permissions = {
    @Permission(
      alias = "location",
      strings = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
      }
    ),
    @Permission(
      alias = "notifications",
      strings = { Manifest.permission.POST_NOTIFICATIONS }
    ),
    // 외부 센서(BLE). 12+ 에서 필요.
    @Permission(
      alias = "bluetooth",
      strings = {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
      }
    ),
    @Permission(
      alias = "activity",
      strings = { Manifest.permission.ACTIVITY_RECOGNITION }
    ),
  }
)
public class RideRecorderPlugin extends Plugin {
  // 파일 백업 — 문서/ 아래 이 이름의 폴더에 쓴다.
  static final String BACKUP_DIR = "엑스테라 속도계 백업";

  // The listener fields are static, so after load the most recently loaded plugin instance
  // receives every service, sensor and watch event.
  @Override
  public void load() {
    // Each lambda forwards the event name and payload unchanged to JS listeners.
    RideService.listener = (e, d) -> notifyListeners(e, d);
    SensorHub.listener = (e, d) -> notifyListeners(e, d);
    WatchReceiver.listener = (e, d) -> notifyListeners(e, d);
    // 워치 데이터 동기화 요청
    WatchReceiver.requestSync(getContext());
    Voice.init(getContext());
    // 폰 네트워크 변화를 JS로 알린다 — 플러그인 수명 동안만.
    try {
      ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      // onAvailable reports online with a wifi flag. onLost asks getActiveNetwork again because
      // another network may still be up, and it sends no wifi flag.
      netCb = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network n) {
          notifyListeners("network", net(cm, n, true));
        }
        @Override public void onLost(Network n) {
          notifyListeners("network", new JSObject().put("online", cm.getActiveNetwork() != null));
        }
      };
      // If setup throws, it is swallowed so the plugin still loads, just without network events.
      cm.registerDefaultNetworkCallback(netCb);
    } catch (Exception ignored) {}
  }

  // Kept so handleOnDestroy can unregister the same callback instance; it stays null if an
  // exception came before it was assigned.
  private ConnectivityManager.NetworkCallback netCb;

  // wifi stays false when the capabilities are null or the lookup throws, so the payload always
  // has both keys.
  private static JSObject net(ConnectivityManager cm, Network n, boolean online) {
    boolean wifi = false;
    try {
      NetworkCapabilities c = cm.getNetworkCapabilities(n);
      wifi = c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    } catch (Exception ignored) {}
    return new JSObject().put("online", online).put("wifi", wifi);
  }

  // 복귀할 때마다 워치 동기화를 다시 요청한다.
  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    WatchReceiver.requestSync(getContext());
  }

  @Override
  protected void handleOnDestroy() {
    // 옛 플러그인의 리스너가 남지 않게 비운다.
    RideService.listener = null;
    // These are cleared before the callback is unregistered and before super runs.
    SensorHub.listener = null;
    WatchReceiver.listener = null;
    if (netCb != null) {
      try {
        ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
            .unregisterNetworkCallback(netCb);
      } catch (Exception ignored) {}
    }
    super.handleOnDestroy();
  }

  // ----- 외부 센서 (BLE) -----
  private SensorHub hub() {
    // No SensorHub reference is stored; every sensor method fetches it again through
    // SensorHub.get.
    return SensorHub.get(getContext());
  }

  @PluginMethod
  public void sensorPermission(PluginCall call) {
    // Below API 31 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions do not exist, so
    // the answer comes from SensorHub.blePermitted without prompting.
    if (Build.VERSION.SDK_INT < 31) {
      call.resolve(new JSObject().put("granted", hub().blePermitted()));
      return;
    }
    if (getPermissionState("bluetooth") == PermissionState.GRANTED) {
      call.resolve(new JSObject().put("granted", true));
      return;
    }
    // 결과는 콜백에서 돌려준다.
    requestPermissionForAlias("bluetooth", call, "bluetoothPermsDone");
  }

  // 거부돼도 resolve 한다.
  @PermissionCallback
  private void bluetoothPermsDone(PluginCall call) {
    // On grant this also calls setUi(true), the same step as sensorConnect, so a fresh grant moves
    // straight into connecting.
    boolean granted = getPermissionState("bluetooth") == PermissionState.GRANTED;
    if (granted) hub().setUi(true);
    // denied is always the inverse of granted; the call resolves either way and is never rejected.
    call.resolve(new JSObject().put("granted", granted).put("denied", !granted));
  }

  @PluginMethod
  public void sensorScan(PluginCall call) {
    hub().scan();
    call.resolve();
  }

  @PluginMethod
  public void sensorStopScan(PluginCall call) {
    hub().stopScan();
    call.resolve();
  }

  @PluginMethod
  public void sensorList(PluginCall call) {
    call.resolve(hub().list());
  }

  @PluginMethod
  public void sensorAdd(PluginCall call) {
    // The whole call payload is handed over as is; any field checking happens in SensorHub.add.
    hub().add(call.getData());
    call.resolve();
  }

  @PluginMethod
  public void sensorRemove(PluginCall call) {
    // A missing id is passed as an empty string rather than rejected.
    hub().remove(call.getString("id", ""));
    call.resolve();
  }

  @PluginMethod
  public void sensorConnect(PluginCall call) {
    hub().setUi(true);
    call.resolve();
  }

  @PluginMethod
  public void sensorDisconnect(PluginCall call) {
    hub().setUi(false);
    call.resolve();
  }

  @PluginMethod
  public void sensorConfig(PluginCall call) {
    // getInt returns null when wheelMm is absent, which leaves the wheel size unchanged.
    Integer w = call.getInt("wheelMm");
    if (w != null) hub().setWheel(w);
    call.resolve();
  }

  // 업로드 대기 건수를 넘긴다.
  @PluginMethod
  public void setPending(PluginCall call) {
    // With no count given, the pending count is set to 0.
    UploadJob.setPending(getContext(), call.getInt("count", 0));
    call.resolve();
  }

  // 텍스트를 백업 파일로 쓴다. 29 미만은 앱 외부 저장소, 이상은 문서/ 폴더.
  @PluginMethod
  public void backupWrite(PluginCall call) {
    String name = call.getString("name", "");
    String text = call.getString("text", "");
    String mime = call.getString("mime", "application/octet-stream");
    // Allowed characters are word characters, dot, hyphen, Hangul syllables, space and
    // parentheses, and at least one is required. A slash is not allowed, so "ride 1.json" passes
    // while "a/b" and "" are rejected, and the name cannot reach another folder.
    if (!name.matches("[\\w.\\-가-힣 ()]+")) {
      call.reject("파일 이름이 올바르지 않습니다.");
      return;
    }
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    try {
      String path;
      if (Build.VERSION.SDK_INT < 29) {
        File dir = new File(getContext().getExternalFilesDir(null), "백업");
        // The mkdirs result is not checked; if the folder is missing, FileOutputStream throws and
        // the outer catch rejects the call.
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
          out.write(bytes);
        }
        path = f.getAbsolutePath();
      } else {
        ContentResolver resolver = getContext().getContentResolver();
        // RELATIVE_PATH is stored with a trailing slash, so rel needs one for the equality query
        // below to match.
        String rel = Environment.DIRECTORY_DOCUMENTS + "/" + BACKUP_DIR + "/";
        // 같은 이름이면 덮어쓴다: 기존 항목을 찾아 같은 uri 에 wt 로 열기.
        Uri uri = null;
        Uri collection = MediaStore.Files.getContentUri("external_primary");
        // A failed query is ignored, and the code then falls through to inserting a new entry.
        try {
          try (Cursor c = resolver.query(collection, new String[]{MediaStore.Files.FileColumns._ID},
              MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND " + MediaStore.Files.FileColumns.DISPLAY_NAME + "=?",
              new String[]{rel, name}, null)) {
            // Only the first matching row is used.
            if (c != null && c.moveToFirst()) uri = Uri.withAppendedPath(collection, String.valueOf(c.getLong(0)));
          }
        } catch (Exception ignored) {}
        OutputStream os = null;
        if (uri != null) {
          // "wt" truncates, so shorter new text does not leave the tail of the old file behind.
          try { os = resolver.openOutputStream(uri, "wt"); } catch (Exception ignored) {}
        }
        // os is still null here when no entry existed or opening it failed, and a new MediaStore
        // row is inserted.
        if (os == null) {
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
          cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
          cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
          uri = resolver.insert(collection, cv);
          if (uri == null) throw new Exception("백업 파일을 만들지 못했습니다.");
          os = resolver.openOutputStream(uri, "wt");
        }
        // try-with-resources closes the stream whether or not the write throws.
        try (OutputStream out = os) { out.write(bytes); }
        // This is a display path for the user, not a filesystem path that can be opened.
        path = "문서/" + BACKUP_DIR + "/" + name;
      }
      call.resolve(new JSObject().put("ok", true).put("path", path));
    } catch (Exception e) {
      call.reject("백업하지 못했습니다: " + e.getMessage());
    }
  }

  // Builds an explicit intent to RideService carrying only the action.
  private Intent svc(String action) {
    Intent i = new Intent(getContext(), RideService.class);
    i.setAction(action);
    return i;
  }

  @PluginMethod
  public void start(PluginCall call) {
    String rideId = call.getString("rideId");
    // rideId becomes a file name in ridesDir, so only word characters and hyphens are accepted; a
    // null rideId is rejected too.
    if (rideId == null || !rideId.matches("[\\w-]+")) {
      call.reject("rideId가 올바르지 않습니다.");
      return;
    }
    // Only fine location counts; a coarse-only grant is rejected with code NO_PERMISSION.
    if (
      ContextCompat.checkSelfPermission(
        getContext(),
        Manifest.permission.ACCESS_FINE_LOCATION
      ) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      call.reject("위치 권한이 필요합니다.", "NO_PERMISSION");
      return;
    }
    Intent i = svc(RideService.ACTION_START);
    i.putExtra("rideId", rideId);
    // intervalMs arrives as an int and is widened to long (default 1000); moveMs defaults to 0.9.
    i.putExtra("intervalMs", (long) call.getInt("intervalMs", 1000));
    i.putExtra("moveMs", call.getDouble("moveMs", 0.9));
    i.putExtra("sportLabel", call.getString("sportLabel", "라이딩"));
    // This starts the service as a foreground service, so Android expects RideService to call
    // startForeground soon after it starts.
    ContextCompat.startForegroundService(getContext(), i);
    call.resolve();
  }

  @PluginMethod
  public void pause(PluginCall call) {
    send(RideService.ACTION_PAUSE);
    call.resolve();
  }

  @PluginMethod
  public void resume(PluginCall call) {
    send(RideService.ACTION_RESUME);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    send(RideService.ACTION_STOP);
    call.resolve();
  }

  private void send(String action) {
    // With no running service, pause, resume and stop do nothing, yet their calls still resolve.
    if (RideService.instance == null) return;
    getContext().startService(svc(action));
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject s = RideService.status(getContext());
    // GPS 공급자 켜짐 여부
    LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    // gpsOn is added to whatever RideService.status returns.
    s.put("gpsOn", lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    call.resolve(s);
  }

  // 라이딩 기록 파일의 [from 이상] 줄 묶음.
  @PluginMethod
  public void readPoints(PluginCall call) {
    String rideId = call.getString("rideId", "");
    int from = call.getInt("from", 0);
    File f = new File(RideService.ridesDir(getContext()), rideId + ".csv");
    StringBuilder sb = new StringBuilder();
    int i = 0;
    if (f.exists() && rideId.matches("[\\w-]+")) {
      try (BufferedReader r = new BufferedReader(new FileReader(f))) {
        String line;
        while ((line = r.readLine()) != null) {
          if (i++ >= from) sb.append(line).append('\n');
        }
      } catch (Exception e) {
        call.reject("기록 파일을 읽지 못했습니다.");
        return;
      }
    }
    call.resolve(new JSObject().put("text", sb.toString()).put("lines", i));
  }

  // 복구 대상 조사: 남아 있는 CSV 파일 목록.
  @PluginMethod
  public void listFiles(PluginCall call) {
    JSArray out = new JSArray();
    File dir = RideService.ridesDir(getContext());
    // listFiles returns null when the folder is missing, and then the list comes back empty.
    File[] fs = dir.listFiles();
    if (fs != null) for (File f : fs) {
      String n = f.getName();
      if (!n.endsWith(".csv")) continue;
      String id = n.replace(".csv", "");
      JSObject o = new JSObject()
        .put("rideId", id)
        .put("size", f.length())
        .put("modified", f.lastModified());
      File w = new File(f.getParentFile(), id + ".watch.json");
      // If the watch file cannot be read or parsed, the "watch" key is left out and the entry is
      // still listed.
      if (w.exists()) try {
        o.put("watch", new JSObject(new String(Files.readAllBytes(w.toPath()), StandardCharsets.UTF_8)));
      } catch (Exception ignored) {}
      out.put(o);
    }
    call.resolve(new JSObject().put("files", out));
  }

  // 기록 파일 삭제 — 진행 중인 라이딩의 파일은 남긴다.
  @PluginMethod
  public void deleteFile(PluginCall call) {
    String rideId = call.getString("rideId", "");
    // Files of the ride the running service is recording are kept; the call resolves whether or
    // not anything was deleted.
    if (rideId.matches("[\\w-]+") && !(RideService.instance != null && rideId.equals(RideService.instance.rideId))) {
      new File(RideService.ridesDir(getContext()), rideId + ".csv").delete();
      new File(RideService.ridesDir(getContext()), rideId + ".watch.json").delete();
    }
    call.resolve();
  }

  // 내비 경로 설정 — 경로 좌표·누적 km·턴 지점을 서비스에 넘긴다.
  @PluginMethod
  public void setRoute(PluginCall call) {
    try {
      // Missing arrays become empty, so a call with none of them passes the length check and
      // installs an empty route.
      double[] lat = toD(call.getArray("lat"));
      double[] lon = toD(call.getArray("lon"));
      double[] km = toD(call.getArray("km"));
      double[] turnKm = toD(call.getArray("turnKm"));
      JSArray ts = call.getArray("turnText");
      String[] turnText = new String[ts == null ? 0 : ts.length()];
      // If a turn text is not a string and getString throws, the outer catch rejects the call.
      for (int i = 0; i < turnText.length; i++) turnText[i] = ts.getString(i);
      // lat, lon and km describe one route point per index, and turnKm and turnText one turn per
      // index. For example, 3 lats, 3 lons and 2 kms are rejected.
      if (lat.length != lon.length || lat.length != km.length || turnKm.length != turnText.length) {
        call.reject("경로 데이터가 맞지 않습니다.");
        return;
      }
      RideService.rLat = lat;
      RideService.rLon = lon;
      RideService.rKm = km;
      RideService.turnKm = turnKm;
      RideService.turnText = turnText;
      RideService.offRouteM = call.getDouble("offRouteM", 60.0);
      // resetNav runs only after all fields are replaced, so the running service restarts
      // navigation on the new route.
      if (RideService.instance != null) RideService.instance.resetNav();
      call.resolve();
    } catch (Exception e) {
      call.reject("경로를 넣지 못했습니다: " + e.getMessage());
    }
  }

  @PluginMethod
  public void clearRoute(PluginCall call) {
    // offRouteM keeps its last value, and resetNav is not called here.
    RideService.rLat = null;
    RideService.rLon = null;
    RideService.rKm = null;
    RideService.turnKm = null;
    RideService.turnText = null;
    call.resolve();
  }

  private static double[] toD(JSArray a) throws Exception {
    // A null array maps to length 0 so setRoute's length checks treat a missing array as empty.
    if (a == null) return new double[0];
    double[] o = new double[a.length()];
    for (int i = 0; i < o.length; i++) o[i] = a.getDouble(i);
    return o;
  }

  // ----- 음성 안내 -----
  @PluginMethod
  public void setVoice(PluginCall call) {
    // on defaults to true; ready reports whether the TTS engine has finished starting.
    RideService.voiceOn = call.getBoolean("on", true);
    call.resolve(new JSObject().put("ready", Voice.isReady()));
  }

  // 텍스트를 TTS로 읽는다.
  @PluginMethod
  public void speak(PluginCall call) {
    Voice.speak(getContext(), call.getString("text", ""));
    call.resolve(new JSObject().put("ready", Voice.isReady()));
  }

  @PluginMethod
  public void vibrate(PluginCall call) {
    int ms = call.getInt("ms", 200);
    // 패턴: 0ms 대기 후 ms 진동
    Voice.vibrate(getContext(), new long[] { 0, ms });
    call.resolve();
  }

  // ----- 화면 (Activity 창 속성) -----
  @PluginMethod
  public void screen(PluginCall call) {
    Activity a = getActivity();
    Boolean keepOn = call.getBoolean("keepOn");
    Double bright = call.getDouble("brightness"); // 음수 = 시스템 밝기, 0..1
    Boolean showOverLock = call.getBoolean("showWhenLocked");
    // Window attributes must change on the UI thread. resolve runs inside the Runnable, so JS
    // waits until the changes are applied.
    a.runOnUiThread(() -> {
      if (keepOn != null) {
        if (keepOn) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      if (bright != null) {
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // A negative value hands control back to the system brightness; any other value is clamped
        // to 0.02 to 1.0, so 0 becomes 0.02 and 1.5 becomes 1.0.
        lp.screenBrightness = bright < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
          : (float) Math.max(0.02, Math.min(1.0, bright));
        a.getWindow().setAttributes(lp);
      }
      // setShowWhenLocked exists from API 27, so on older devices the flag is ignored.
      if (showOverLock != null && Build.VERSION.SDK_INT >= 27) a.setShowWhenLocked(showOverLock);
      call.resolve();
    });
  }

  // 배터리 잔량/충전 여부
  @PluginMethod
  public void battery(PluginCall call) {
    // Passing a null receiver returns the last sticky battery broadcast without registering
    // anything.
    Intent i = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int lv = i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int sc = i == null ? 100 : i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    int plugged = i == null ? 0 : i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    // The level is scaled to a percent, so level 45 with scale 50 gives 90. A missing level gives
    // -1, and any nonzero plugged source counts as charging.
    call.resolve(new JSObject()
      .put("level", lv >= 0 ? Math.round(lv * 100f / sc) : -1)
      .put("charging", plugged != 0));
  }

  // 배터리 최적화 예외 상태
  @PluginMethod
  public void batteryOptimization(PluginCall call) {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // This reports whether the app is already exempt from battery optimizations.
    call.resolve(new JSObject().put("ignoring", pm.isIgnoringBatteryOptimizations(getContext().getPackageName())));
  }

  // 배터리 최적화 예외 시스템 다이얼로그 — 실패하면 목록 화면으로
  @PluginMethod
  public void requestIgnoreBattery(PluginCall call) {
    try {
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getContext().getPackageName()));
      // If the direct exemption dialog cannot start, the general optimization list opens instead.
      // The call always resolves without a result, so JS must ask batteryOptimization again to
      // learn the outcome.
      getActivity().startActivity(i);
    } catch (Exception e) {
      try {
        getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
      } catch (Exception ignored) {}
    }
    call.resolve();
  }

  // 시스템 설정 화면 열기 — gps / tts / 앱 상세
  @PluginMethod
  public void openSettings(PluginCall call) {
    // Any value other than "gps" or "tts", including none, opens the app details screen.
    String what = call.getString("what", "app");
    Intent i;
    if ("gps".equals(what)) {
      i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    } else if ("tts".equals(what)) {
      // TTS 엔진 설정 화면
      i = new Intent("com.android.settings.TTS_SETTINGS");
    } else {
      i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName()));
    }
    try {
      getActivity().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("설정 화면을 열지 못했습니다.");
    }
  }

  // 외부 앱/브라우저로 URL 열기
  @PluginMethod
  public void openUrl(PluginCall call) {
    String url = call.getString("url", "");
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // NEW_TASK lets the target app open in its own task. ok is false only when no activity can
      // handle the intent.
      getActivity().startActivity(i);
      call.resolve(new JSObject().put("ok", true));
    } catch (ActivityNotFoundException e) {
      // 열 앱이 없으면 false
      call.resolve(new JSObject().put("ok", false));
    }
  }
}
