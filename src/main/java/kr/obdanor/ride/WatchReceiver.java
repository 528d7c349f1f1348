package kr.obdanor.ride;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Takes a ride's data from the watch link (ACTION_DATA with the extras "rideId" and "data", a JSON
 * object), saves it as &lt;rideId&gt;.watch.json beside the ride's CSV and tells the page.
 */
public class WatchReceiver extends BroadcastReceiver {
  interface Listener { void onEvent(String name, JSObject data); }
  static volatile Listener listener;
  static final String ACTION_DATA = "kr.obdanor.ride.WATCH_DATA";
  // Asks the watch link to send what it holds.
  static final String ACTION_SYNC = "kr.obdanor.ride.WATCH_SYNC";

  @Override public void onReceive(Context ctx, Intent intent) {
    String rideId = intent.getStringExtra("rideId");
    if (!ACTION_DATA.equals(intent.getAction()) || rideId == null || !rideId.matches("[\\w-]+")) return;
    try {
      JSObject data = new JSObject(intent.getStringExtra("data"));
      File f = new File(RideService.ridesDir(ctx), rideId + ".watch.json");
      Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
      emit("watch", new JSObject().put("rideId", rideId).put("data", data));
    } catch (Exception ignored) {}
  }

  static void requestSync(Context ctx) {
    ctx.sendBroadcast(new Intent(ACTION_SYNC));
  }

  private static void emit(String name, JSObject data) {
    Listener l = listener;
    if (l != null) {
      try { l.onEvent(name, data); } catch (Exception ignored) {}
    }
  }
}
