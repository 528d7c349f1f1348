/* Stand-in for the ANT+ plugin library, which no registry serves; see the README. Written from SensorHub's calls. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Flags that come with an event; the stand-in's radio raises none. */
public enum EventFlag {}
