package org.zeroturnaround.jrebel.integration.gwt;

import java.io.PrintWriter;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;

/** A generator of the test module: writes an implementation of the requested type and counts the writes. */
public class CountingGenerator extends Generator {
  public static int writes;

  @Override
  public String generate(TreeLogger logger, GeneratorContext context, String typeName) {
    // For example, "com.example.client.Greeter" gives the simple name "GreeterImpl" in package
    // com.example.client.
    String name = typeName.substring(typeName.lastIndexOf('.') + 1) + "Impl";
    PrintWriter out = context.tryCreate(logger, "com.example.client", name);
    // tryCreate gives null when the type already exists, so only fresh writes are counted; the
    // name is returned either way.
    if (out != null) {
      writes++;
      out.println("package com.example.client; public class " + name + " implements " + typeName + " {}");
      context.commit(logger, out);
    }
    return "com.example.client." + name;
  }
}
