/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** ANT+ device types, by their device type number. */
public enum DeviceType {
  HEARTRATE(120), BIKE_SPDCAD(121), BIKE_CADENCE(122), BIKE_SPD(123), BIKE_POWER(11), UNRECOGNIZED(-1);

  private final int value;

  DeviceType(int value) { this.value = value; }

  public int getIntValue() { return value; }

  /** An unknown number gives UNRECOGNIZED. */
  public static DeviceType getValueFromInt(int value) {
    for (DeviceType t : values()) if (t.value == value) return t;
    return UNRECOGNIZED;
  }
}
