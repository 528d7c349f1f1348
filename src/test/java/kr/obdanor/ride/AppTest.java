package kr.obdanor.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Js.class)
public class AppTest {
  @Test
  public void startsAndAnswersStatus() throws Exception {
    Page page = new Page();
    JSONObject r = page.data("status", "{}");
    assertEquals(false, r.getBoolean("running"));
    assertTrue(r.has("gpsOn"));
  }
}
