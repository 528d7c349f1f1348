/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPluginPcc {
  public enum DataState { LIVE_DATA }

  public interface IHeartRateDataReceiver {
    void onNewHeartRateData(long eventMs, EnumSet<EventFlag> flags, int bpm, long beatCount,
        BigDecimal beatTime, DataState dataState);
  }

  private IHeartRateDataReceiver receiver;
  private double beats;
  private long lastAt;

  public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context ctx, int deviceNumber,
      int proximity, IPluginAccessResultReceiver<AntPlusHeartRatePcc> result,
      IDeviceStateChangeReceiver state) {
    return requestAccess(DeviceType.HEARTRATE, deviceNumber, AntPlusHeartRatePcc::new, result);
  }

  public void subscribeHeartRateDataEvent(IHeartRateDataReceiver r) { receiver = r; }

  /** The beat count is estimated from the rate over the time since the last reading. */
  @Override protected void onHeartRate(int bpm) {
    long now = System.currentTimeMillis();
    if (lastAt > 0) beats += bpm * (now - lastAt) / 60000.0;
    lastAt = now;
    IHeartRateDataReceiver r = receiver;
    if (r != null) {
      r.onNewHeartRateData(now, EnumSet.noneOf(EventFlag.class), bpm, (long) beats,
          BigDecimal.valueOf(now / 1000.0), DataState.LIVE_DATA);
    }
  }
}
