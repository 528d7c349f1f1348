/*
 * Exercises the sensor hub through the plugin: a BLE scan, a GATT device whose heart rate, CSC and
 * cycling power notifications are parsed into sensor events and ride rows, counter wraparound,
 * stale values, the wheel setting, listing, disconnecting and removing sensors, the Bluetooth
 * permission request, and ANT+ devices through the AntRadio test double. Each test calls open
 * first to reset AntRadio and build a fresh page; BLE tests then connect one device offering all
 * three services and push raw notification bytes, and values waits a second for the hub's next
 * sensor event.
 */
package kr.obdanor.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntRadio;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Js.class)
public class SensorTest {
  static final String ADDR = "AA:BB:CC:DD:EE:FF";
  private Page page;
  private BluetoothAdapter adapter;
  private BluetoothGatt gatt;
  /**
   * Measurement characteristics for heart rate, CSC and power, at the indexes that notify's which
   * parameter uses.
   */
  private final BluetoothGattCharacteristic[] meas = new BluetoothGattCharacteristic[3];

  private void open() throws Exception {
    // AntRadio state is static, so it is reset before the new page creates the hub.
    AntRadio.clear();
    AntRadio.pluginInstalled = true;
    page = new Page();
    page.listen("sensor", "sensorFound", "sensorError", "location");
    adapter = page.app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
  }

  private void grantBle() throws Exception {
    page.line("{\"grant\": [\"" + Manifest.permission.BLUETOOTH_SCAN + "\", \"" + Manifest.permission.BLUETOOTH_CONNECT + "\"]}");
  }

  /** A BLE sensor with heart rate, CSC and cycling power, added and connected. */
  private void connectBle() throws Exception {
    grantBle();
    // The sensor is added as hr, but the device offers all three services, and all three feed
    // values.
    page.call("sensorAdd", "{\"id\": \"ble:" + ADDR + "\", \"kind\": \"ble\", \"type\": \"hr\", \"address\": \"" + ADDR + "\"}");
    page.call("sensorConnect", "{}");
    gatt = shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts().get(0);
    UUID[][] svcs = {{SensorHub.HR_SVC, SensorHub.HR_MEAS}, {SensorHub.CSC_SVC, SensorHub.CSC_MEAS}, {SensorHub.CP_SVC, SensorHub.CP_MEAS}};
    for (int i = 0; i < 3; i++) {
      BluetoothGattService s = new BluetoothGattService(svcs[i][0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
      meas[i] = new BluetoothGattCharacteristic(svcs[i][1], BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
      meas[i].addDescriptor(new BluetoothGattDescriptor(SensorHub.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
      s.addCharacteristic(meas[i]);
      shadowOf(gatt).addDiscoverableService(s);
      shadowOf(gatt).allowCharacteristicNotification(meas[i]);
    }
    // Reporting the connection lets service discovery and notification setup run; pump settles
    // them.
    shadowOf(gatt).notifyConnection(ADDR);
    page.pump();
  }

  private void notify(int which, int... bytes) {
    byte[] b = new byte[bytes.length];
    // Ints are cast to bytes so values such as 0xFF can be written as unsigned numbers.
    for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, meas[which], b);
  }

  private JSONObject values() throws Exception {
    // Waits one second so the hub sends its next sensor event.
    page.later(1000);
    return page.last("sensor");
  }

  @Test
  public void bleScanFindsSensors() throws Exception {
    open();
    grantBle();
    page.call("sensorScan", "{}");
    // The scan is expected to read this advertisement as a power sensor named PWR.
    byte[] adv = {2, 1, 6, 3, 3, 0x18, 0x18, 4, 9, 'P', 'W', 'R'};
    shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
        .onScanResult(1, new ScanResult(ShadowBluetoothDevice.newInstance(ADDR), ScanRecord.parseFromBytes(adv), -60, 0));
    page.pump();
    JSONObject f = page.last("sensorFound");
    assertEquals("ble:" + ADDR, f.getString("id"));
    assertEquals("power", f.getString("type"));
    assertEquals("PWR", f.getString("name"));
    page.call("sensorStopScan", "{}");
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  @Test
  public void bleNotificationsReachEventsAndTheRide() throws Exception {
    open();
    connectBle();
    // Flags 0 carry an 8-bit heart rate: 142.
    notify(0, 0x00, 142);
    // CSC, wheel and crank: 2 wheel revolutions and 1 crank revolution in 1 s.
    notify(1, 0x03, 10, 0, 0, 0, 0, 0, 5, 0, 0, 0);
    // Wheel revolutions go 10 → 12 and the wheel time 0 → 1024 (1 s), so 2 revolutions × 2.105 m
    // gives 4.21 m/s. Crank goes 5 → 6 in 1024 ticks, which is 60 rpm.
    notify(1, 0x03, 12, 0, 0, 0, 0, 4, 6, 0, 0, 4);
    // Power is the little-endian 16-bit value 0x00FA, 250 W.
    notify(2, 0x00, 0x00, 0xFA, 0x00);
    JSONObject v = values();
    assertEquals(142, v.getInt("hr"));
    assertEquals(4.21, v.getDouble("wspd"), 0.001);
    assertEquals(60, v.getInt("cad"));
    assertEquals(250, v.getInt("power"));
    assertEquals("on", v.getJSONArray("sensors").getJSONObject(0).getString("state"));

    page.line("{\"grant\": [\"" + Manifest.permission.ACCESS_FINE_LOCATION + "\"]}");
    page.call("start", "{\"rideId\": \"s\"}");
    page.fix(37.5, 127.0, 5, 5, RideTest.T);
    // The row ends with heart rate 142, cadence 60, power 250 and wheel speed 4.21, then an empty
    // step column.
    assertTrue(RideTest.rows(page, "s", 0).endsWith(",142,60,250,4.21,\n"));
    assertEquals(142, page.last("location").getInt("hr"));
  }

  @Test
  public void cscAndPowerCountersWrap() throws Exception {
    open();
    connectBle();
    // Wheel revolutions wrap past 2^32 and the 1/1024 s timer past 65535: 2 revolutions in 1 s.
    notify(1, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0xFD);
    notify(1, 0x01, 0x01, 0, 0, 0, 0xE8, 0x01);
    assertEquals(4.21, values().getDouble("wspd"), 0.001);
    // Power with pedal balance and torque before the crank data; crank revolutions wrap past 65535:
    // 1 revolution in 0.5 s.
    notify(2, 0x25, 0, 100, 0, 50, 1, 0, 0xFF, 0xFF, 0, 0);
    notify(2, 0x25, 0, 0x38, 0xFF, 50, 1, 0, 0, 0, 0, 2);
    JSONObject v = values();
    assertEquals(120, v.getInt("cad"));
    // A negative power reads 0.
    assertEquals(0, v.getInt("power"));
  }

  @Test
  public void staleValuesReadAsAbsent() throws Exception {
    open();
    connectBle();
    // Flags 1 carry a 16-bit heart rate: 0x0090, or 144.
    notify(0, 0x01, 0x90, 0x00);
    notify(2, 0x00, 0x00, 0xFA, 0x00);
    // Real time passes: a power reading this old reads as absent, while heart rate of the same age
    // is kept.
    Thread.sleep(3100);
    JSONObject v = values();
    assertEquals(144, v.getInt("hr"));
    assertTrue(v.isNull("power"));
  }

  @Test
  public void sensorsAreListedConfiguredDisconnectedAndRemoved() throws Exception {
    open();
    connectBle();
    page.call("sensorConfig", "{\"wheelMm\": 2000}");
    // A 100 mm wheel is refused, so 2000 stays.
    page.call("sensorConfig", "{\"wheelMm\": 100}");
    JSONObject l = page.data("sensorList", "{}");
    assertEquals(2000, l.getInt("wheelMm"));
    assertTrue(l.getBoolean("bleAvailable") && l.getBoolean("antAvailable"));
    assertEquals("ble:" + ADDR, l.getJSONArray("sensors").getJSONObject(0).getString("id"));
    notify(1, 0x01, 10, 0, 0, 0, 0, 0);
    notify(1, 0x01, 12, 0, 0, 0, 0, 4);
    // Two revolutions of a 2000 mm wheel in 1 s give 4.0 m/s.
    assertEquals(4.0, values().getDouble("wspd"), 0.001);

    page.call("sensorDisconnect", "{}");
    // Disconnecting closes the GATT and reports the sensor as off; removing it then empties the
    // list.
    assertTrue(shadowOf(gatt).isClosed());
    assertEquals("off", page.last("sensor").getJSONArray("sensors").getJSONObject(0).getString("state"));
    page.call("sensorRemove", "{\"id\": \"ble:" + ADDR + "\"}");
    assertEquals(0, page.data("sensorList", "{}").getJSONArray("sensors").length());
  }

  @Test
  public void sensorPermissionAsksTheUser() throws Exception {
    open();
    page.call("sensorPermission", "{}");
    ShadowActivity.PermissionsRequest req = shadowOf(page.activity.get()).getLastRequestedPermission();
    page.line("{\"grant\": [\"" + Manifest.permission.BLUETOOTH_SCAN + "\", \"" + Manifest.permission.BLUETOOTH_CONNECT + "\"]}");
    // Both results are 0, that is, granted; the pending sensorPermission call is answered only
    // after this result arrives.
    page.activity.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0, 0});
    page.pump();
    JSONObject r = page.messages.get(page.messages.size() - 1);
    assertEquals("sensorPermission", r.getString("methodName"));
    assertTrue(r.getJSONObject("data").getBoolean("granted"));
  }

  private void addAnt(int type, int number) throws Exception {
    // ANT+ ids take the form ant:<device type>:<device number>.
    page.call("sensorAdd", "{\"id\": \"ant:" + type + ":" + number + "\", \"kind\": \"ant\", \"antNum\": " + number + ", \"antType\": " + type + "}");
    page.call("sensorConnect", "{}");
  }

  @Test
  public void antHeartRateStrapGivesEvents() throws Exception {
    open();
    AntRadio.Device strap = AntRadio.inRange(DeviceType.HEARTRATE, 12345);
    page.call("sensorScan", "{}");
    // A heart-rate strap in range is found under device type 120.
    assertEquals("ant:120:12345", page.last("sensorFound").getString("id"));
    addAnt(120, 12345);
    strap.heartRate(131);
    JSONObject v = values();
    assertEquals(131, v.getInt("hr"));
    assertEquals("on", v.getJSONArray("sensors").getJSONObject(0).getString("state"));
  }

  @Test
  public void antSpeedFollowsTheWheelSetting() throws Exception {
    open();
    AntRadio.Device wheel = AntRadio.inRange(DeviceType.BIKE_SPD, 222);
    addAnt(123, 222);
    page.call("sensorConfig", "{\"wheelMm\": 2000}");
    wheel.wheel(0, 0);
    wheel.wheel(5, 2.0);
    assertEquals(5.0, values().getDouble("wspd"), 0.001);
    page.call("sensorConfig", "{\"wheelMm\": 1000}");
    wheel.wheel(10, 4.0);
    // After the switch to a 1000 mm wheel the speed reads 2.5, against 5.0 with 2000 mm.
    assertEquals(2.5, values().getDouble("wspd"), 0.001);
  }

  @Test
  public void missingAntServiceIsReported() throws Exception {
    open();
    AntRadio.pluginInstalled = false;
    // Without the ANT+ plugin, the scan reports ant-missing with the package to install, and
    // antAvailable reads false.
    page.call("sensorScan", "{}");
    JSONObject e = page.last("sensorError");
    assertEquals("ant-missing", e.getString("code"));
    assertEquals("com.dsi.ant.plugins.antplus", e.getString("pkg"));
    assertFalse(page.data("sensorList", "{}").getBoolean("antAvailable"));
  }
}
