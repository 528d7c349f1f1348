/* Stand-in for the phone's ANT radio and ANT+ plugin service (not part of the library); see the README. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A radio that hears only the devices a caller puts in range, fed with that caller's readings.
 * With pluginInstalled false the phone acts as one without the ANT+ plugin service.
 */
public final class AntRadio {
  public static volatile boolean pluginInstalled = true;
  static final List<Device> devices = new CopyOnWriteArrayList<>();

  private AntRadio() {}

  public static Device inRange(DeviceType type, int number) {
    Device d = new Device(type, number);
    devices.add(d);
    return d;
  }

  /** Takes every device out of range. */
  public static void clear() { devices.clear(); }

  static Device find(DeviceType type, int number) {
    for (Device d : devices) if (d.type == type && d.number == number) return d;
    return null;
  }

  public static final class Device {
    final DeviceType type;
    final int number;
    final List<AntPluginPcc> open = new CopyOnWriteArrayList<>();
    private long wheelRevs = -1, crankRevs = -1;
    private double wheelTime, crankTime;

    Device(DeviceType type, int number) {
      this.type = type;
      this.number = number;
    }

    public void heartRate(int bpm) {
      for (AntPluginPcc p : open) p.onHeartRate(bpm);
    }

    /** Cumulative wheel revolutions at an event time in seconds; speed needs two of them. */
    public void wheel(long revolutions, double timeS) {
      if (wheelRevs >= 0 && timeS > wheelTime) {
        for (AntPluginPcc p : open) p.onWheel(revolutions - wheelRevs, timeS - wheelTime);
      }
      wheelRevs = revolutions;
      wheelTime = timeS;
    }

    /** Cumulative crank revolutions at an event time in seconds; cadence needs two of them. */
    public void crank(long revolutions, double timeS) {
      if (crankRevs >= 0 && timeS > crankTime) {
        BigDecimal rpm = BigDecimal.valueOf((revolutions - crankRevs) * 60.0 / (timeS - crankTime))
            .setScale(2, RoundingMode.HALF_UP);
        for (AntPluginPcc p : open) p.onCadence(rpm);
      }
      crankRevs = revolutions;
      crankTime = timeS;
    }

    public void power(int watts) {
      for (AntPluginPcc p : open) p.onPower(BigDecimal.valueOf(watts));
    }
  }
}
