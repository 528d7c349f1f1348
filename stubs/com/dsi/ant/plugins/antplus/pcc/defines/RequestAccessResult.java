/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** How a request for a device (or a search) ended. */
public enum RequestAccessResult { SUCCESS, SEARCH_TIMEOUT, DEPENDENCY_NOT_INSTALLED, ADAPTER_NOT_DETECTED }
