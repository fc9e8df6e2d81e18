/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServletIntegration {
  /** The file at path under the web folder named by the setting rebel.web_root, else null. */
  public InputStream getTransparentResourceAsStream(RebelServletContext context, String path) {
    String root = System.getProperty("rebel.web_root");
    File file = root == null ? null : new File(root, path);
    try {
      return file != null && file.isFile() ? new FileInputStream(file) : null;
    } catch (IOException e) {
      return null;
    }
  }
}
