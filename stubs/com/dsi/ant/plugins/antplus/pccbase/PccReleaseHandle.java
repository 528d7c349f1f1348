/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pccbase;

/** What requestAccess hands back: closing it releases the device, once access was granted. */
public class PccReleaseHandle<T extends AntPluginPcc> {
  volatile T pcc;

  public void close() {
    T p = pcc;
    if (p != null) p.releaseAccess();
  }
}
