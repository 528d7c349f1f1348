package kr.obdanor.ride;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric and plays a page script, one JSON line a step
 * (a plugin call, {"grant": [...]} or {"fix": {...}}), printing every message back to the page.
 * mvn -q test -Dtest=Start -Dpage=examples/ride.jsonl
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Js.class)
public class Start {
  @Test
  public void run() throws Exception {
    Page page = new Page();
    int shown = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("page")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      page.line(line);
      for (; shown < page.messages.size(); shown++) System.out.println("< " + page.messages.get(shown));
    }
  }
}
