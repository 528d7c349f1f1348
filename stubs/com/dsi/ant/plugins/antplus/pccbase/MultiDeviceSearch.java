/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

/** Searches for the devices of the given types that the radio hears; without the plugin service it stops at once. */
public class MultiDeviceSearch {
  public enum RssiSupport { UNAVAILABLE }

  public interface SearchCallbacks {
    void onSearchStarted(RssiSupport rssi);
    void onDeviceFound(MultiDeviceSearchResult result);
    void onSearchStopped(RequestAccessResult reason);
  }

  public static final class MultiDeviceSearchResult {
    private final DeviceType type;
    private final int number;

    MultiDeviceSearchResult(DeviceType type, int number) {
      this.type = type;
      this.number = number;
    }

    public DeviceType getAntDeviceType() { return type; }
    public int getAntDeviceNumber() { return number; }
    public String getDeviceDisplayName() { return type + " " + number; }
  }

  public MultiDeviceSearch(Context ctx, EnumSet<DeviceType> types, SearchCallbacks callbacks) {
    if (AntPluginPcc.getInstalledPluginsVersionNumber(ctx) <= 0) {
      callbacks.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
      return;
    }
    callbacks.onSearchStarted(RssiSupport.UNAVAILABLE);
    for (AntRadio.Device d : AntRadio.devices) {
      if (types.contains(d.type)) callbacks.onDeviceFound(new MultiDeviceSearchResult(d.type, d.number));
    }
  }

  public void close() {}
}
