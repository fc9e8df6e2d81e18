package org.zeroturnaround.jrebel.integration.gwt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/** Reads what the stand-in host logs to standard error while an action runs. */
public class Host {

  public static String log(String level, Callable<?> action) throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setProperty("rebel.log.level", level);
    System.setErr(new PrintStream(out, true));
    try {
      action.call();
    } finally {
      System.setErr(err);
      System.setProperty("rebel.log.level", "info");
    }
    // The capture is echoed to the real standard error only when the action returns; on an
    // exception it is dropped.
    err.print(out);
    return out.toString();
  }
}
