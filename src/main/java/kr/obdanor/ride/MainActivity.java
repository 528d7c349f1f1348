package kr.obdanor.ride;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's one screen: Capacitor's web page, with the RideRecorder plugin registered. */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(RideRecorderPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
