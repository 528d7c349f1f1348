/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The search's shared part: what the radio hears of the asked types. */
public abstract class MultiDeviceSearch {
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

  protected static List<MultiDeviceSearchResult> inRange(EnumSet<DeviceType> types) {
    List<MultiDeviceSearchResult> out = new ArrayList<>();
    for (AntRadio.Device d : AntRadio.devices) {
      if (types.contains(d.type)) out.add(new MultiDeviceSearchResult(d.type, d.number));
    }
    return out;
  }
}
