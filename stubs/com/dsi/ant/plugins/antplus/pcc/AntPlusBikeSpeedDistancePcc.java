/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPluginPcc {
  /** Speed in m/s: wheel revolutions times this circumference (m), over the time between events. */
  public abstract static class CalculatedSpeedReceiver {
    private final BigDecimal circumference;

    public CalculatedSpeedReceiver(BigDecimal wheelCircumference) { circumference = wheelCircumference; }

    public abstract void onNewCalculatedSpeed(long eventMs, EnumSet<EventFlag> flags, BigDecimal speed);
  }

  private CalculatedSpeedReceiver receiver;

  /** combined: the speed part of a speed-and-cadence sensor. */
  public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context ctx, int deviceNumber,
      int proximity, boolean combined, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> result,
      IDeviceStateChangeReceiver state) {
    return requestAccess(combined ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_SPD, deviceNumber,
        AntPlusBikeSpeedDistancePcc::new, result);
  }

  public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver r) { receiver = r; }

  @Override protected void onWheel(long revolutions, double seconds) {
    CalculatedSpeedReceiver r = receiver;
    if (r == null) return;
    BigDecimal speed = r.circumference.multiply(BigDecimal.valueOf(revolutions))
        .divide(BigDecimal.valueOf(seconds), 3, RoundingMode.HALF_UP);
    r.onNewCalculatedSpeed(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), speed);
  }
}
