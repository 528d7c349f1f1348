/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPluginPcc {
  public interface ICalculatedCadenceReceiver {
    void onNewCalculatedCadence(long eventMs, EnumSet<EventFlag> flags, BigDecimal rpm);
  }

  private ICalculatedCadenceReceiver receiver;

  /** combined: the cadence part of a speed-and-cadence sensor. */
  public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context ctx, int deviceNumber,
      int proximity, boolean combined, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> result,
      IDeviceStateChangeReceiver state) {
    // The context, proximity and state receiver are ignored here, and the result comes before this
    // returns, unlike the real library, which answers asynchronously.
    return requestAccess(combined ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE, deviceNumber,
        AntPlusBikeCadencePcc::new, result);
  }

  public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver r) { receiver = r; }

  @Override protected void onCadence(BigDecimal rpm) {
    ICalculatedCadenceReceiver r = receiver;
    if (r != null) r.onNewCalculatedCadence(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), rpm);
  }
}
