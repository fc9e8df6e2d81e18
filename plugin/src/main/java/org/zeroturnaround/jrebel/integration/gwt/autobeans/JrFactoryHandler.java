/*
 * Declares a JRebel class-event listener that can also be handed a factory class.
 */
package org.zeroturnaround.jrebel.integration.gwt.autobeans;

import org.zeroturnaround.javarebel.ClassEventListener;

public interface JrFactoryHandler extends ClassEventListener {

    void jrSetFactoryClass(Class factoryClass);
}
