/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.EnumSet;

/** Searches for the devices of the given types; without the plugin service it stops at once. */
public class MultiDeviceSearch extends com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch {
  public enum RssiSupport { UNAVAILABLE }

  public interface SearchCallbacks {
    void onSearchStarted(RssiSupport rssi);
    void onDeviceFound(MultiDeviceSearchResult result);
    void onSearchStopped(RequestAccessResult reason);
  }

  public MultiDeviceSearch(Context ctx, EnumSet<DeviceType> types, SearchCallbacks callbacks) {
    if (AntPluginPcc.getInstalledPluginsVersionNumber(ctx) <= 0) {
      callbacks.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
      return;
    }
    callbacks.onSearchStarted(RssiSupport.UNAVAILABLE);
    for (MultiDeviceSearchResult r : inRange(types)) callbacks.onDeviceFound(r);
  }

  public void close() {}
}
