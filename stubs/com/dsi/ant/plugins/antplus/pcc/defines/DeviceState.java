/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** State of the channel to one ANT+ device. */
public enum DeviceState { DEAD, SEARCHING, TRACKING }
