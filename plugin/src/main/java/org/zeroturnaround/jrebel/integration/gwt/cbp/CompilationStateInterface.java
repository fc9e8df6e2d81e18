/*
 * Cast a processed CompilationState to this type to recompile one unit; the answer is true only
 * when it was recompiled.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.dev.javac.CompilationUnit;

/**
 * Added to CompilationState by CompilationStateCBP.
 */
public interface CompilationStateInterface {

  boolean recompileChangedUnit(CompilationUnit unit, TreeLogger logger);
}
