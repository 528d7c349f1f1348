/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.math.BigDecimal;
import java.util.function.Supplier;

/** Access to one ANT+ device in range of {@link AntRadio}; subclasses turn its readings into events. */
public abstract class AntPluginPcc {
  public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
    void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
  }

  public interface IDeviceStateChangeReceiver {
    void onDeviceStateChange(DeviceState newDeviceState);
  }

  AntRadio.Device device;

  public static int getInstalledPluginsVersionNumber(Context ctx) {
    return AntRadio.pluginInstalled ? 1 : -1;
  }

  public static String getMissingDependencyPackageName() {
    return AntRadio.pluginInstalled ? null : "com.dsi.ant.plugins.antplus";
  }

  public static String getMissingDependencyName() {
    return AntRadio.pluginInstalled ? null : "ANT+ Plugins Service";
  }

  /**
   * Answers at once: SUCCESS with TRACKING for a device of that type and number in range, else a
   * failure and no access.
   */
  protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(DeviceType type, int number,
      Supplier<T> open, IPluginAccessResultReceiver<T> result) {
    PccReleaseHandle<T> handle = new PccReleaseHandle<>();
    AntRadio.Device d = AntRadio.find(type, number);
    if (!AntRadio.pluginInstalled) {
      result.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
    } else if (d == null) {
      result.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
    } else {
      T pcc = open.get();
      pcc.device = d;
      d.open.add(pcc);
      handle.pcc = pcc;
      result.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
    }
    return handle;
  }

  public void releaseAccess() {
    if (device != null) device.open.remove(this);
    device = null;
  }

  // Readings of the device, handed on by AntRadio; each subclass takes the ones it reports.
  protected void onHeartRate(int bpm) {}
  protected void onWheel(long revolutions, double seconds) {}
  protected void onCadence(BigDecimal rpm) {}
  protected void onPower(BigDecimal watts) {}
}
