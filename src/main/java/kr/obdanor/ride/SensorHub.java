/*
 * Keeps one shared hub that connects the saved heart-rate, cadence, power and wheel-speed sensors,
 * over BLE GATT notifications or ANT+ plugin access, while the UI or ride flag is set and at least
 * one sensor is saved. Readings pass through range-checked setters into volatile value and
 * timestamp pairs. A one-second ticker reads them through snapshot(), drops stale ones and sends a
 * "sensor" event with each sensor's state to the static listener. Most state changes (flags,
 * sensor list, retries, GATT and ANT callbacks, scanning) are posted to one main-looper handler,
 * so they run one at a time. Scanning runs a filtered BLE scan and an ANT+ multi-device search
 * together, reports each new device once as "sensorFound", and stops itself after 60 seconds.
 */
package kr.obdanor.ride;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 앱 전역에서 하나만 쓰는 심박/케이던스/파워 수신 허브.
 *
 * - UI를 보고 있거나 라이드 중일 때만 연결한다.
 * - BLE(표준 심박/CSC/CP 프로필) + ANT+(심박·속도·케이던스·파워) 지원.
 * - 값은 ~1초마다 "sensor" 이벤트로 내보낸다.
 */
final class SensorHub {

    /**
     * Receives "sensor", "sensorFound" and "sensorError" events with their payloads; emit()
     * swallows anything this throws.
     */
    interface Listener {
        void onEvent(String event, JSObject data);
    }

    /**
     * Created lazily by get() and kept for the life of the process.
     */
    private static SensorHub instance;

    /**
     * Synchronized so concurrent first calls build only one hub; it keeps the application context
     * rather than the caller's context.
     */
    static synchronized SensorHub get(Context ctx) {
        if (instance == null) instance = new SensorHub(ctx.getApplicationContext());
        return instance;
    }

    // 표준 BLE 프로필 UUID
    static final UUID HR_SVC = u16(0x180D);
    static final UUID HR_MEAS = u16(0x2A37);
    static final UUID CSC_SVC = u16(0x1816);
    static final UUID CSC_MEAS = u16(0x2A5B);
    static final UUID CP_SVC = u16(0x1818);
    static final UUID CP_MEAS = u16(0x2A63);
    /**
     * Client characteristic configuration descriptor; writing the enable-notification value to it
     * makes the sensor start sending measurements.
     */
    static final UUID CCCD = u16(0x2902);

    /**
     * Expands a 16-bit assigned number onto the Bluetooth base UUID, e.g. 0x180D is formatted into
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static UUID u16(int v) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", v));
    }

    /**
     * SharedPreferences file that holds the sensor list as a JSON string under "list" and the
     * wheel size under "wheelMm".
     */
    private static final String PREFS = "sensors";

    private final Context ctx;
    /**
     * Main-looper handler; posting to it serializes access to the flags, the sensor list, retries
     * and scan state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Sensor> sensors = new ArrayList<>();

    /**
     * ui and ride are the requested flags; active records whether connections and the ticker are
     * actually running, and only apply() changes it.
     */
    private boolean ui, ride, active;

    // 받은 값과 값별 수신 시각 — snapshot()에서 신선도를 따로 판단한다.
    private volatile double hr = Double.NaN, cad = Double.NaN, pwr = Double.NaN, wspd = Double.NaN;
    /**
     * Wall-clock milliseconds of the last accepted reading; zero until the first one, so
     * snapshot() treats a value never received as stale.
     */
    private volatile long hrAt, cadAt, pwrAt, wspdAt;

    /**
     * Wheel circumference in metres; it feeds the BLE speed calculation directly and is handed to
     * the ANT speed plugin at connect time.
     */
    private double wheelM;

    /**
     * antSearch and bleScan are non-null only while a scan runs; found holds the ids already
     * reported in the current scan.
     */
    private MultiDeviceSearch antSearch;
    private ScanCallback bleScan;
    private final Set<String> found = new HashSet<>();

    /**
     * Reposts itself every 1000 ms and lets the chain die once active turns false.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            emitValues();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Scheduled by scan() to end a scan after 60 seconds if nothing stops it sooner.
     */
    private final Runnable autoStop = this::stopScanNow;

    /**
     * Loads the saved wheel size (default 2105 mm, giving 2.105 m) and the sensor list; a bad
     * entry aborts the loop but keeps the sensors read before it.
     */
    private SensorHub(Context ctx) {
        this.ctx = ctx;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        wheelM = p.getInt("wheelMm", 2105) / 1000.0;
        try {
            JSONArray arr = new JSONArray(p.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) sensors.add(Sensor.fromJson(arr.getJSONObject(i)));
        } catch (Exception ignored) {}
    }

    /* === 활성 제어 === */

    void setUi(boolean v) { handler.post(() -> { ui = v; apply(); }); }
    /**
     * Both flag setters post, so the change and the apply() that follows run on the main looper
     * whatever thread calls them.
     */
    void setRide(boolean v) { handler.post(() -> { ride = v; apply(); }); }

    /**
     * Brings connections in line with the flags: starts or stops every sensor and the ticker only
     * when the wanted state differs from active.
     */
    private void apply() {
        // E.g. ui true, ride false and two saved sensors gives want true; with no sensors want
        // stays false even during a ride.
        boolean want = (ui || ride) && !sensors.isEmpty();
        if (want == active) {
            // off 상태인 센서를 다시 연결한다
            if (want) for (Sensor s : sensors) if ("off".equals(s.state)) connect(s);
            return;
        }
        active = want;
        if (want) {
            for (Sensor s : sensors) connect(s);
            // Removing any pending ticker first keeps a single one-second chain running after
            // quick off/on switches.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        } else {
            for (Sensor s : sensors) disconnect(s);
            handler.removeCallbacks(ticker);
            // One last emit after stopping, so the listener sees every sensor reported as "off".
            emitValues();
        }
    }

    /**
     * Turns the snapshot into the "sensor" payload: NaN becomes JSON null, hr, cadence and power
     * are rounded to integers.
     */
    private void emitValues() {
        double[] v = snapshot();
        JSObject o = new JSObject();
        o.put("hr", Double.isNaN(v[0]) ? null : (int) Math.round(v[0]));
        o.put("cad", Double.isNaN(v[1]) ? null : (int) Math.round(v[1]));
        o.put("power", Double.isNaN(v[2]) ? null : (int) Math.round(v[2]));
        // Speed keeps two decimals, e.g. 8.3456 becomes round(834.56) = 835, divided by 100 gives
        // 8.35.
        o.put("wspd", Double.isNaN(v[3]) ? null : Math.round(v[3] * 100.0) / 100.0);
        JSArray states = new JSArray();
        for (Sensor s : sensors) {
            // While the hub is inactive every sensor is reported "off" whatever its stored state
            // says.
            states.put(new JSObject().put("id", s.id).put("state", active ? s.state : "off"));
        }
        o.put("sensors", states);
        emit("sensor", o);
    }

    /** 최신값 스냅샷 (hr, cad, power, wspd). 심박은 5초, 나머지는 3초 안에 받은 값만 쓰고 아니면 NaN. */
    double[] snapshot() {
        long now = System.currentTimeMillis();
        boolean hrFresh = now - hrAt < 5000, cadFresh = now - cadAt < 3000,
                pwrFresh = now - pwrAt < 3000, wspdFresh = now - wspdAt < 3000;
        return new double[]{hrFresh ? hr : Double.NaN, cadFresh ? cad : Double.NaN,
                pwrFresh ? pwr : Double.NaN, wspdFresh ? wspd : Double.NaN};
    }

    /**
     * Out-of-range readings are dropped without touching the timestamp; heart rate must be 1 to
     * 249, while cadence, power and speed accept 0 so a stop is reported.
     */
    private void setHr(double v) { if (v > 0 && v < 250) { hr = v; hrAt = System.currentTimeMillis(); } }
    private void setCad(double v) { if (v >= 0 && v < 250) { cad = v; cadAt = System.currentTimeMillis(); } }
    private void setPwr(double v) { if (v >= 0 && v < 3000) { pwr = v; pwrAt = System.currentTimeMillis(); } }
    private void setWspd(double v) { if (v >= 0 && v < 40) { wspd = v; wspdAt = System.currentTimeMillis(); } }

    /* === 센서 목록 JS 브리지 === */

    JSObject list() {
        // JS-facing listing of the saved sensors with the same state rule as emitValues, plus the
        // wheel size rounded back to millimetres and whether BLE and the ANT+ plugin exist.
        JSArray arr = new JSArray();
        for (Sensor s : sensors) {
            try {
                JSONObject j = s.toJson();
                j.put("state", active ? s.state : "off");
                arr.put(j);
            } catch (Exception ignored) {}
        }
        return new JSObject()
                .put("sensors", arr)
                .put("wheelMm", (int) Math.round(wheelM * 1000))
                .put("bleAvailable", adapter() != null)
                .put("antAvailable", AntPluginPcc.getInstalledPluginsVersionNumber(ctx) > 0);
    }

    /**
     * Adds a sensor or replaces one with the same id, disconnecting the old entry first so its
     * GATT and ANT handles are released; an empty or missing id is ignored.
     */
    void add(JSObject j) {
        handler.post(() -> {
            Sensor s = Sensor.fromJson(j);
            if (s.id == null || s.id.isEmpty()) return;
            for (Sensor old : new ArrayList<>(sensors)) if (old.id.equals(s.id)) { disconnect(old); sensors.remove(old); }
            sensors.add(s);
            save();
            // When the hub is already running only the new sensor is connected; otherwise apply()
            // may now activate it since the list is no longer empty.
            if (active) connect(s); else apply();
        });
    }

    /**
     * Removes every entry with the id, then apply() deactivates the hub if the list has become
     * empty.
     */
    void remove(String id) {
        handler.post(() -> {
            for (Sensor s : new ArrayList<>(sensors)) if (s.id.equals(id)) { disconnect(s); sensors.remove(s); }
            save();
            apply();
        });
    }

    /**
     * Accepts 500 to 3500 mm; wheelM is written on the calling thread, so BLE speed uses the new
     * size from the next notification.
     */
    void setWheel(int mm) {
        if (mm < 500 || mm > 3500) return;
        wheelM = mm / 1000.0;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("wheelMm", mm).apply();
        // ANT 속도 센서는 연결할 때 바퀴둘레를 넘기므로, 새 값을 쓰려면 다시 연결한다.
        handler.post(() -> {
            if (!active) return;
            for (Sensor s : sensors) {
                // Only ANT speed and speed/cadence sensors are reconnected; BLE sensors read
                // wheelM on each sample.
                if ("ant".equals(s.kind) && isSpeed(s)) {
                    disconnect(s);
                    connect(s);
                }
            }
        });
    }

    /**
     * Serializes the list without connection state; an entry whose toJson throws is left out, and
     * the write is queued asynchronously.
     */
    private void save() {
        JSONArray arr = new JSONArray();
        for (Sensor s : sensors) {
            try { arr.put(s.toJson()); } catch (Exception ignored) {}
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", arr.toString()).apply();
    }

    /**
     * Compares the stored integer device type with the ANT+ speed and combined speed/cadence type
     * codes.
     */
    private static boolean isSpeed(Sensor s) {
        return s.antType == DeviceType.BIKE_SPD.getIntValue()
                || s.antType == DeviceType.BIKE_SPDCAD.getIntValue();
    }

    /* === 연결 === */

    /** 저장된 센서 하나와 그 연결 상태. */
    static final class Sensor {
        /**
         * Ids come from scanning as "ble:" plus the address or "ant:" plus type and device number;
         * kind chooses BLE or ANT handling.
         */
        String id, kind, type, name, address;
        int antNum, antType;
        /**
         * Volatile because onBleData sets it from the GATT callback thread while the handler reads
         * and writes it too.
         */
        volatile String state = "off"; // off | searching | on
        /**
         * The live connection; callbacks compare their gatt against it to ignore events from a
         * connection already closed.
         */
        BluetoothGatt gatt;
        /**
         * The pending reconnect runnable, at most one per sensor.
         */
        Runnable retry;
        /**
         * Release handles from ANT requestAccess; a combined speed/cadence sensor ends up with
         * two.
         */
        final List<PccReleaseHandle<?>> ant = new ArrayList<>();
        // BLE notify 활성화 큐 (onDescriptorWrite 순차)
        final ArrayDeque<BluetoothGattDescriptor> cccd = new ArrayDeque<>();
        // CSC/CP 이전 샘플 (델타 계산용)
        long wRev = -1, cRev = -1;
        /**
         * wRev and cRev of -1 mean no previous sample yet; the times are raw 16-bit event times;
         * wAt and cAt are wall-clock times of the last counter change.
         */
        int wTime, cTime;
        long wAt, cAt;

        /**
         * Only identity fields are saved; antNum and antType are written just for ANT sensors.
         */
        JSONObject toJson() throws Exception {
            JSONObject j = new JSONObject();
            j.put("id", id).put("kind", kind).put("type", type).put("name", name);
            if (address != null) j.put("address", address);
            if ("ant".equals(kind)) j.put("antNum", antNum).put("antType", antType);
            return j;
        }

        /**
         * Missing fields fall back to kind "ble" and type "hr"; a missing id becomes an empty
         * string, which add() rejects.
         */
        static Sensor fromJson(JSONObject j) {
            Sensor s = new Sensor();
            s.id = j.optString("id");
            s.kind = j.optString("kind", "ble");
            s.type = j.optString("type", "hr");
            s.name = j.optString("name", "센서");
            s.address = j.optString("address", null);
            s.antNum = j.optInt("antNum");
            s.antType = j.optInt("antType");
            return s;
        }
    }

    /**
     * Does nothing while inactive; cancels a pending retry so two attempts do not overlap, and
     * stays "searching" until data or notifications arrive.
     */
    private void connect(Sensor s) {
        if (!active) return;
        if (s.retry != null) { handler.removeCallbacks(s.retry); s.retry = null; }
        s.state = "searching";
        if ("ant".equals(s.kind)) connectAnt(s); else connectBle(s);
    }

    /**
     * Replaces any pending retry; the runnable checks active and membership again because the hub
     * may stop or the sensor be removed during the delay.
     */
    private void retry(Sensor s, long afterMs) {
        if (!active || !sensors.contains(s)) return;
        if (s.retry != null) handler.removeCallbacks(s.retry);
        s.retry = () -> {
            s.retry = null;
            if (active && sensors.contains(s)) connect(s);
        };
        handler.postDelayed(s.retry, afterMs);
    }

    /**
     * Cancels the retry and releases both BLE and ANT resources, whichever the sensor used.
     */
    private void disconnect(Sensor s) {
        if (s.retry != null) { handler.removeCallbacks(s.retry); s.retry = null; }
        closeGatt(s);
        releaseAnt(s);
        s.state = "off";
    }

    /* --- BLE (표준 GATT) --- */

    private BluetoothAdapter adapter() {
        // Null when the device has no Bluetooth service or adapter.
        BluetoothManager m = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    @SuppressWarnings("deprecation") // API 31 미만 폴백: ACCESS_FINE_LOCATION
    boolean blePermitted() {
        if (Build.VERSION.SDK_INT >= 31) {
            return granted(android.Manifest.permission.BLUETOOTH_SCAN)
                    && granted(android.Manifest.permission.BLUETOOTH_CONNECT);
        }
        return granted(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(ctx, perm)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission") // blePermitted()로 호출 전에 확인
    private void connectBle(Sensor s) {
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled() || !blePermitted() || s.address == null) {
            retry(s, 20000);
            return;
        }
        try {
            // Closes any earlier connection first so each sensor holds at most one GATT.
            closeGatt(s);
            BluetoothDevice d = a.getRemoteDevice(s.address);
            s.gatt = d.connectGatt(ctx, false, gattCallback(s), BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            retry(s, 20000);
        }
    }

    @SuppressLint("MissingPermission")
    private void closeGatt(Sensor s) {
        BluetoothGatt g = s.gatt;
        s.gatt = null;
        if (g != null) {
            try { g.disconnect(); g.close(); } catch (Exception ignored) {}
        }
        // Resetting the revolution baselines makes the first sample of the next connection only
        // set a baseline, so no delta spans two connections.
        s.cccd.clear();
        s.wRev = -1;
        s.cRev = -1;
    }

    /**
     * Each callback posts to the handler, except characteristic changes, which call onBleData
     * directly on the callback thread.
     */
    private BluetoothGattCallback gattCallback(Sensor s) {
        return new BluetoothGattCallback() {

            @SuppressLint("MissingPermission")
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                handler.post(() -> {
                    // Events from a connection that is no longer current only close that handle.
                    if (g != s.gatt) { try { g.close(); } catch (Exception e) { } return; }
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // A link is usable only after service discovery; if starting it throws,
                        // the connection is dropped and retried in 5 s.
                        try { g.discoverServices(); } catch (Exception e) { closeGatt(s); retry(s, 5000); }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // A dropped link is closed and retried after 4 s while the sensor shows
                        // "searching".
                        closeGatt(s);
                        s.state = "searching";
                        retry(s, 4000);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                handler.post(() -> {
                    if (g != s.gatt) return;
                    s.cccd.clear();
                    // Service and measurement pairs for heart rate, cycling speed/cadence and
                    // cycling power; a device offering several has all of them subscribed.
                    UUID[][] want = {
                            {HR_SVC, HR_MEAS}, {CSC_SVC, CSC_MEAS}, {CP_SVC, CP_MEAS}
                    };
                    for (UUID[] wc : want) {
                        BluetoothGattService svc = g.getService(wc[0]);
                        if (svc == null) continue;
                        BluetoothGattCharacteristic ch = svc.getCharacteristic(wc[1]);
                        if (ch == null) continue;
                        // Enabling notification here only works locally; the sensor starts sending
                        // once its CCCD is written, so characteristics without one are not queued.
                        try { g.setCharacteristicNotification(ch, true); } catch (Exception e) { continue; }
                        BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
                        if (d != null) s.cccd.add(d);
                    }
                    // A device with none of the three measurements is dropped and tried again
                    // after 30 s.
                    if (s.cccd.isEmpty()) { closeGatt(s); retry(s, 30000); return; }
                    // Android GATT allows one outstanding operation, so descriptors are written
                    // one at a time, each next one from onDescriptorWrite.
                    writeNextCccd(s, g);
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                handler.post(() -> {
                    if (g != s.gatt) return;
                    // Once the last queued descriptor has been written the sensor is marked "on".
                    if (s.cccd.isEmpty()) s.state = "on"; else writeNextCccd(s, g);
                });
            }

            @Override // API 33+
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v) {
                onBleData(s, ch.getUuid(), v);
            }

            @Override // API 33 미만
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                onBleData(s, ch.getUuid(), ch.getValue());
            }
        };
    }

    @SuppressLint("MissingPermission")
    private void writeNextCccd(Sensor s, BluetoothGatt g) {
        // Takes the head of the queue; an empty queue ends the chain.
        BluetoothGattDescriptor d = s.cccd.poll();
        if (d == null) return;
        byte[] v = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        try {
            // API 33 added the writeDescriptor overload that takes the value; earlier releases set
            // it on the descriptor first.
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(d, v);
            } else {
                d.setValue(v);
                g.writeDescriptor(d);
            }
        } catch (Exception ignored) {}
    }

    /* --- BLE 측정 파싱 --- */

    private static int u16le(byte[] d, int o) {
        // Little-endian unsigned 16-bit read, e.g. bytes 0x34, 0x12 give 0x1234 = 4660.
        return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8);
    }

    private static long u32le(byte[] d, int o) {
        // Combines two 16-bit halves into a long so counts of 2^31 and above stay positive.
        return (u16le(d, o) & 0xFFFFL) | ((long) u16le(d, o + 2) << 16);
    }

    /**
     * Parses one notification; payloads under 2 bytes are ignored and exceptions from short
     * payloads are swallowed.
     */
    private void onBleData(Sensor s, UUID uuid, byte[] d) {
        if (d == null || d.length < 2) return;
        s.state = "on"; // 데이터가 오면 연결된 것
        long now = System.currentTimeMillis();
        try {
            if (HR_MEAS.equals(uuid)) {
                int flags = d[0] & 0xFF;
                // Flag bit 0 selects a 16-bit rate at offset 1, otherwise one byte, e.g. [0x00,
                // 0x48] gives 72 bpm.
                setHr((flags & 0x01) != 0 ? u16le(d, 1) : (d[1] & 0xFF));
            } else if (CSC_MEAS.equals(uuid)) {
                // o advances through the optional fields in the order their flag bits are tested.
                int flags = d[0] & 0xFF, o = 1;
                if ((flags & 0x01) != 0 && d.length >= o + 6) { // wheel: u32 rev, u16 t(1/1024s)
                    wheel(s, u32le(d, o), u16le(d, o + 4), 1024.0, now);
                    o += 6;
                }
                if ((flags & 0x02) != 0 && d.length >= o + 4) { // crank: u16 rev, u16 t(1/1024s)
                    crank(s, u16le(d, o), u16le(d, o + 2), now);
                }
            } else if (CP_MEAS.equals(uuid)) {
                if (d.length < 4) return;
                int flags = u16le(d, 0);
                int o = 2;
                // Instantaneous power is a signed 16-bit value; negatives are clamped, e.g. 0xFFF6
                // is -10 and becomes 0.
                setPwr(Math.max(0, (short) u16le(d, o)));
                o += 2;
                if ((flags & 0x01) != 0) o += 1; // pedal balance
                if ((flags & 0x04) != 0) o += 2; // accumulated torque
                if ((flags & 0x10) != 0 && d.length >= o + 6) { // wheel: u32 rev, u16 t(1/2048s)
                    wheel(s, u32le(d, o), u16le(d, o + 4), 2048.0, now);
                    o += 6;
                }
                if ((flags & 0x20) != 0 && d.length >= o + 4) { // crank: u16 rev, u16 t(1/1024s)
                    crank(s, u16le(d, o), u16le(d, o + 2), now);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Speed from the change since the previous sample; masking handles counter wrap, e.g. time
     * 65000 then 500 gives 1036 ticks, 1.01 s at 1024 per second.
     */
    private void wheel(Sensor s, long rev, int t, double tickRate, long now) {
        if (s.wRev >= 0) {
            long dr = (rev - s.wRev) & 0xFFFFFFFFL;
            int dt = (t - s.wTime) & 0xFFFF;
            double sec = dt / tickRate;
            if (dr == 0) {
                if (now - s.wAt > 3000) setWspd(0); // 3초 넘게 회전이 없으면 정지
            } else {
                // E.g. one revolution in 1.01 s with a 2.105 m wheel gives about 2.08 m/s; sample
                // pairs of 50 or more revolutions are discarded.
                if (sec > 0 && dr < 50) setWspd((dr * wheelM) / sec);
                // wAt moves only when the count advances, so three seconds of unchanged counts
                // report zero speed.
                s.wAt = now;
            }
        } else s.wAt = now;
        // Each sample becomes the next baseline whether or not a speed was produced.
        s.wRev = rev;
        s.wTime = t;
    }

    /**
     * Cadence in rpm from crank revolutions, e.g. 2 revolutions in 1536 ticks (1.5 s) gives 2 × 60
     * / 1.5 = 80 rpm.
     */
    private void crank(Sensor s, int rev, int t, long now) {
        if (s.cRev >= 0) {
            // The crank counter is 16 bits, so the delta is masked to 0xFFFF to survive wrap.
            int dr = (int) ((rev - s.cRev) & 0xFFFFL);
            int dt = (t - s.cTime) & 0xFFFF;
            double sec = dt / 1024.0;
            if (dr == 0) {
                if (now - s.cAt > 3000) setCad(0);
            } else {
                if (sec > 0 && dr < 50) setCad(dr * 60.0 / sec);
                s.cAt = now;
            }
        } else s.cAt = now;
        s.cRev = rev;
        s.cTime = t;
    }

    /* --- ANT+ --- */

    private <T extends AntPluginPcc> AntPluginPcc.IPluginAccessResultReceiver<T> antResult(
            Sensor s, Consumer<T> onOpen) {
        // Results are posted to the handler; if the hub stopped or the sensor was removed
        // meanwhile, the granted access is released at once.
        return (pcc, resultCode, dcs) -> handler.post(() -> {
            if (!active || !sensors.contains(s)) {
                if (pcc != null) try { pcc.releaseAccess(); } catch (Exception ignored) {}
                return;
            }
            if (resultCode == RequestAccessResult.SUCCESS) {
                // A successful request is "on" only if the device is already tracking; onOpen then
                // subscribes to its data.
                s.state = (dcs == DeviceState.TRACKING) ? "on" : "searching";
                try { onOpen.accept(pcc); } catch (Exception ignored) {}
            } else if (resultCode == RequestAccessResult.DEPENDENCY_NOT_INSTALLED
                    || resultCode == RequestAccessResult.ADAPTER_NOT_DETECTED) {
                releaseAnt(s);
                s.state = "searching";
                retry(s, 120000); // 플러그인/어댑터 없음: 느리게 다시 시도
            } else {
                // 그 밖의 실패: 잠시 뒤 다시 시도
                releaseAnt(s);
                s.state = "searching";
                retry(s, 8000);
            }
        });
    }

    private AntPluginPcc.IDeviceStateChangeReceiver antState(Sensor s) {
        // Tracks later device states; DEAD releases the plugin handles and retries after 5 s,
        // other states leave the sensor's state unchanged.
        return dcs -> handler.post(() -> {
            if (dcs == DeviceState.TRACKING) s.state = "on";
            else if (dcs == DeviceState.SEARCHING) s.state = "searching";
            else if (dcs == DeviceState.DEAD) {
                releaseAnt(s);
                s.state = "searching";
                retry(s, 5000);
            }
        });
    }

    /**
     * Every requestAccess handle goes into s.ant so releaseAnt can close it; any Throwable here
     * leads to another try after 120 s.
     */
    private void connectAnt(Sensor s) {
        try {
            switch (DeviceType.getValueFromInt(s.antType)) {
                case HEARTRATE:
                    s.ant.add(AntPlusHeartRatePcc.requestAccess(ctx, s.antNum, 0,
                            antResult(s, (AntPlusHeartRatePcc p) ->
                                    p.subscribeHeartRateDataEvent((eventMs, flags, bpm, beatCount, beatTime, dataState) ->
                                            setHr(bpm))),
                            antState(s)));
                    break;
                case BIKE_SPD:
                case BIKE_SPDCAD: {
                    boolean withCad = DeviceType.getValueFromInt(s.antType)
                            == DeviceType.BIKE_SPDCAD;
                    // The wheel size is captured as a BigDecimal when the subscription is made,
                    // which is why setWheel reconnects ANT speed sensors.
                    s.ant.add(AntPlusBikeSpeedDistancePcc.requestAccess(ctx, s.antNum, 0, withCad,
                            antResult(s, (AntPlusBikeSpeedDistancePcc p) -> {
                                // 바퀴둘레(m)로 계산한 속도를 받는다.
                                p.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(
                                        new BigDecimal(wheelM)) {
                                    @Override
                                    public void onNewCalculatedSpeed(long eventMs, EnumSet<EventFlag> flags, BigDecimal speed) {
                                        setWspd(speed.doubleValue());
                                    }
                                });
                                // The cadence handle is added from inside the speed callback, so
                                // it joins the same list and releaseAnt closes both.
                                if (withCad) {
                                    // 속도/케이던스 겸용 센서는 케이던스 PCC도 연다.
                                    s.ant.add(AntPlusBikeCadencePcc.requestAccess(ctx, s.antNum, 0, true,
                                            antResult(s, (AntPlusBikeCadencePcc c) ->
                                                    c.subscribeCalculatedCadenceEvent((cEventMs, cFlags, rpm) -> setCad(rpm.doubleValue()))),
                                            antState(s)));
                                }
                            }),
                            antState(s)));
                    break;
                }
                case BIKE_CADENCE:
                    s.ant.add(AntPlusBikeCadencePcc.requestAccess(ctx, s.antNum, 0, false,
                            antResult(s, (AntPlusBikeCadencePcc p) ->
                                    p.subscribeCalculatedCadenceEvent((eventMs, flags, rpm) -> setCad(rpm.doubleValue()))),
                            antState(s)));
                    break;
                case BIKE_POWER:
                    s.ant.add(AntPlusBikePowerPcc.requestAccess(ctx, s.antNum, 0,
                            antResult(s, (AntPlusBikePowerPcc p) -> {
                                // Power and crank cadence from a power meter are used only when
                                // their data source is valid.
                                p.subscribeCalculatedPowerEvent((eventMs, flags, source, watts) -> {
                                    if (validSource(source)) setPwr(watts.doubleValue());
                                });
                                p.subscribeCalculatedCrankCadenceEvent((eventMs, flags, source, rpm) -> {
                                    if (validSource(source)) setCad(rpm.doubleValue());
                                });
                            }),
                            antState(s)));
                    break;
                default:
                    // An unhandled device type is left "off"; apply() will try it again whenever
                    // it runs with active unchanged.
                    s.state = "off";
            }
        } catch (Throwable t) {
            s.state = "searching";
            retry(s, 120000);
        }
    }

    /**
     * Rejects the invalid, calibration-required and unrecognized data sources.
     */
    private static boolean validSource(AntPlusBikePowerPcc.DataSource src) {
        return src != AntPlusBikePowerPcc.DataSource.INVALID
                && src != AntPlusBikePowerPcc.DataSource.INVALID_CTF_CAL_REQ
                && src != AntPlusBikePowerPcc.DataSource.UNRECOGNIZED;
    }

    /**
     * Closes each handle, ignoring errors, then empties the list so it is not closed twice.
     */
    private void releaseAnt(Sensor s) {
        for (PccReleaseHandle<?> h : s.ant) {
            try { h.close(); } catch (Exception ignored) {}
        }
        s.ant.clear();
    }

    /* === 스캔 === */

    void scan() {
        // Restarts scanning: any running scan stops and found is cleared so devices are reported
        // again; a BLE problem is reported but the ANT search still starts.
        handler.post(() -> {
            stopScanNow();
            found.clear();

            BluetoothAdapter a = adapter();
            if (a == null) {
                emit("sensorError", new JSObject().put("code", "ble-none")
                        .put("message", "이 휴대폰은 블루투스 LE 를 쓸 수 없습니다."));
            } else if (!a.isEnabled()) {
                emit("sensorError", new JSObject().put("code", "ble-off"));
            } else if (!blePermitted()) {
                emit("sensorError", new JSObject().put("code", "ble-perm")
                        .put("message", "블루투스(근처 기기) 권한이 없습니다."));
            } else {
                try {
                    BluetoothLeScanner scanner = a.getBluetoothLeScanner();
                    List<ScanFilter> filters = new ArrayList<>();
                    // One filter per profile service; the scan matches a device advertising any of
                    // them.
                    for (UUID su : new UUID[]{HR_SVC, CSC_SVC, CP_SVC}) {
                        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(su)).build());
                    }
                    bleScan = new ScanCallback() {
                        @Override
                        public void onScanResult(int type, ScanResult r) {
                            // Results are posted because found and the emits are handled on the
                            // main looper.
                            handler.post(() -> onBleFound(r));
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> rs) {
                            handler.post(() -> { for (ScanResult r : rs) onBleFound(r); });
                        }

                        @Override
                        public void onScanFailed(int code) {
                            // Scan failures are emitted straight from the scanner callback, not
                            // through the handler.
                            emit("sensorError", new JSObject().put("code", "ble-fail")
                                    .put("message", "블루투스로 찾지 못했습니다 (오류 " + code + "). "
                                            + "블루투스를 껐다 켜 보세요."));
                        }
                    };
                    scanner.startScan(filters, new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), bleScan);
                } catch (Exception e) {
                    emit("sensorError", new JSObject().put("code", "ble-fail")
                            .put("message", "블루투스로 찾지 못했습니다: " + e.getMessage()));
                }
            }

            try {
                antSearch = new MultiDeviceSearch(ctx,
                        EnumSet.of(DeviceType.HEARTRATE, DeviceType.BIKE_SPD,
                                DeviceType.BIKE_CADENCE, DeviceType.BIKE_SPDCAD, DeviceType.BIKE_POWER),
                        new MultiDeviceSearch.SearchCallbacks() {
                            @Override
                            public void onDeviceFound(MultiDeviceSearch.MultiDeviceSearchResult r) {
                                handler.post(() -> onAntFound(r));
                            }

                            @Override
                            public void onSearchStopped(RequestAccessResult reason) {
                                // A missing plugin is reported with its package name, falling back
                                // to the ANT+ plugins package when none is given.
                                if (reason == RequestAccessResult.DEPENDENCY_NOT_INSTALLED) {
                                    String pkg = AntPluginPcc.getMissingDependencyPackageName();
                                    String name = AntPluginPcc.getMissingDependencyName();
                                    emit("sensorError", new JSObject()
                                            .put("code", "ant-missing")
                                            .put("pkg", pkg == null ? "com.dsi.ant.plugins.antplus" : pkg)
                                            .put("name", name));
                                } else if (reason == RequestAccessResult.ADAPTER_NOT_DETECTED) {
                                    emit("sensorError", new JSObject().put("code", "ant-none"));
                                }
                            }

                            @Override
                            public void onSearchStarted(MultiDeviceSearch.RssiSupport s) {}
                        });
            } catch (Throwable t) {
                emit("sensorError", new JSObject().put("code", "ant-none"));
            }

            // Restarts the 60 s auto-stop so a repeated scan gets its full minute.
            handler.removeCallbacks(autoStop);
            handler.postDelayed(autoStop, 60000);
        });
    }

    void stopScan() { handler.post(this::stopScanNow); }

    /**
     * Cancels the auto-stop timer, then stops whichever of the BLE scan and ANT search is running,
     * tolerating errors from either.
     */
    @SuppressLint("MissingPermission")
    private void stopScanNow() {
        handler.removeCallbacks(autoStop);
        if (bleScan != null) {
            try {
                BluetoothAdapter a = adapter();
                if (a != null && a.getBluetoothLeScanner() != null) a.getBluetoothLeScanner().stopScan(bleScan);
            } catch (Exception ignored) {}
            bleScan = null;
        }
        if (antSearch != null) {
            try { antSearch.close(); } catch (Exception ignored) {}
            antSearch = null;
        }
    }

    /**
     * Reports each address once per scan; the name comes from the advertisement, then from the
     * device, then a label built from the address's last five characters.
     */
    @SuppressLint("MissingPermission")
    private void onBleFound(ScanResult r) {
        BluetoothDevice d = r.getDevice();
        String id = "ble:" + d.getAddress();
        if (!found.add(id)) return;
        ScanRecord rec = r.getScanRecord();
        String name = rec != null ? rec.getDeviceName() : null;
        if (name == null) {
            try { name = d.getName(); } catch (Exception ignored) {}
        }
        String type = "hr";
        List<ParcelUuid> svcs = rec != null ? rec.getServiceUuids() : null;
        if (svcs != null) {
            // Power is preferred over speed/cadence when both are advertised; anything else
            // defaults to heart rate.
            if (svcs.contains(new ParcelUuid(CP_SVC))) type = "power";
            else if (svcs.contains(new ParcelUuid(CSC_SVC))) type = "csc";
        }
        emit("sensorFound", new JSObject()
                .put("id", id).put("kind", "ble").put("address", d.getAddress())
                .put("name", (name == null || name.isEmpty())
                        ? "블루투스 센서 " + d.getAddress().substring(12) : name)
                .put("type", type).put("rssi", r.getRssi()));
    }

    /**
     * The id includes the type code, so one device number under two types gives two entries;
     * combined speed/cadence falls through to "csc".
     */
    private void onAntFound(MultiDeviceSearch.MultiDeviceSearchResult r) {
        DeviceType t = r.getAntDeviceType();
        String id = "ant:" + t.getIntValue() + ":" + r.getAntDeviceNumber();
        if (!found.add(id)) return;
        String type = t == DeviceType.HEARTRATE ? "hr"
                : t == DeviceType.BIKE_POWER ? "power"
                : t == DeviceType.BIKE_SPD ? "speed"
                : t == DeviceType.BIKE_CADENCE ? "cad" : "csc";
        String name = r.getDeviceDisplayName();
        emit("sensorFound", new JSObject()
                .put("id", id).put("kind", "ant")
                .put("antNum", r.getAntDeviceNumber()).put("antType", t.getIntValue())
                .put("name", (name == null || name.isEmpty()) ? "ANT+ " + r.getAntDeviceNumber() : name)
                .put("type", type));
    }

    /**
     * Reads the volatile listener once so it cannot change mid-call; with no listener the event is
     * dropped.
     */
    private void emit(String event, JSObject data) {
        Listener l = listener;
        if (l == null) return;
        try { l.onEvent(event, data); } catch (Exception ignored) {}
    }

    /**
     * Set from outside; null until something registers.
     */
    static volatile Listener listener;
}
