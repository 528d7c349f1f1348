/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPluginPcc {
  /** Where a calculated value came from; the INVALID ones and UNRECOGNIZED carry no value. */
  public enum DataSource { POWER_ONLY_DATA, INVALID_CTF_CAL_REQ, INVALID, UNRECOGNIZED }

  public interface ICalculatedPowerReceiver {
    void onNewCalculatedPower(long eventMs, EnumSet<EventFlag> flags, DataSource source, BigDecimal watts);
  }

  public interface ICalculatedCrankCadenceReceiver {
    void onNewCalculatedCrankCadence(long eventMs, EnumSet<EventFlag> flags, DataSource source, BigDecimal rpm);
  }

  private ICalculatedPowerReceiver power;
  private ICalculatedCrankCadenceReceiver cadence;

  public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context ctx, int deviceNumber,
      int proximity, IPluginAccessResultReceiver<AntPlusBikePowerPcc> result,
      IDeviceStateChangeReceiver state) {
    // The context, proximity and state receiver are ignored here, and the result is delivered
    // before this returns, unlike the real library, which answers asynchronously through its
    // plugin service.
    return requestAccess(DeviceType.BIKE_POWER, deviceNumber, AntPlusBikePowerPcc::new, result);
  }

  public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver r) { power = r; }

  public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver r) { cadence = r; }

  @Override protected void onPower(BigDecimal watts) {
    ICalculatedPowerReceiver r = power;
    if (r != null) r.onNewCalculatedPower(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), DataSource.POWER_ONLY_DATA, watts);
  }

  @Override protected void onCadence(BigDecimal rpm) {
    ICalculatedCrankCadenceReceiver r = cadence;
    if (r != null) r.onNewCalculatedCrankCadence(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), DataSource.POWER_ONLY_DATA, rpm);
  }
}
