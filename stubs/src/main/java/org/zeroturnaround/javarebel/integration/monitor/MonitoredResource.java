/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {
  private final Resource resource;
  private long seen;

  /**
   * @param recordNow when true the current time of the resource counts as seen, so only a later
   *          change is reported; when false the first check reports a change
   */
  public MonitoredResource(Resource resource, boolean recordNow) {
    this.resource = resource;
    this.seen = recordNow ? resource.lastModified() : -1;
  }

  /** True once for each change of the resource's time since the last check. */
  public synchronized boolean modified() {
    long now = resource.lastModified();
    boolean modified = now != seen;
    seen = now;
    return modified;
  }
}
