/*
 * Activates reloading support for GWT. The agent calls checkDependencies for each class loader it
 * first meets, and calls preinit once, after the first true answer. preinit then ties each GWT
 * class name it patches to a bytecode processor, always passing the plugin's own class loader. The
 * processors cover dev-mode compilation, the type oracle, i18n, UiBinder, CSS resources, GWT-RPC,
 * RequestFactory and AutoBean classes. Most work alone, but a few cooperate through interfaces
 * they add to the patched classes, such as JPackageCBP and TypeOracleCBP.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.gwt.autobeans.FactoryHandlerCBP;
import org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp.ProxyAutoBeanCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.ClassLoaderAdapterCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.CompilationStateCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.CompilationUnitBuilderResourceCompilationUnitBuilderCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.CompilationUnitTypeOracleUpdaterCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.CompiledClassCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.CompilingClassLoaderCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.CssResourceGeneratorCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.GWTBridgeImplCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.GetLastModifiedCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.HandlerManagerCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.JPackageCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.JreIndexCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.RemoteServiceServletCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.ResourceFactoryCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.ResourceOracleImplCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.SerializabilityUtilCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.SourceFileCompilationUnitCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.StandardGeneratorContextCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.StandardRebindOracleCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.TypeOracleCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.TypeOracleMediatorCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.TypeOracleMediatorTypeDataCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.TypeOracleUpdaterCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.UiBinderGeneratorCBP;
import org.zeroturnaround.jrebel.integration.gwt.cbp.WebAppClassLoaderExtensionCBP;
import org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp.DeobfuscatorBuilderCBP;
import org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp.ResolverServiceLayerCBP;
import org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp.ServiceLayerCacheCBP;
import org.zeroturnaround.jrebel.integration.gwt.stats.DevModeStatsCBP;
import org.zeroturnaround.jrebel.integration.gwt.stats.VersionTracking;

public class GwtPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "GWT";

  /**
   * Only registers processors. Nothing is rewritten here; each processor acts when the agent later
   * processes a class of that binary name, where nested classes are written with '$', as in the
   * three-level Jetty name below.
   */
  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();

    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.shell.CompilingClassLoader", new CompilingClassLoaderCBP());
    integration.addIntegrationProcessor(
        cl,
        "com.google.gwt.dev.shell.jetty.JettyLauncher$WebAppContextWithReload$WebAppClassLoaderExtension",
        new WebAppClassLoaderExtensionCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.CompiledClass", new CompiledClassCBP());
    // CompilationStateCBP gives CompilationState a recompileChangedUnit method that recompiles one
    // unit whose source timestamp has changed.
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.CompilationState", new CompilationStateCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.CompilationUnitBuilder$ResourceCompilationUnitBuilder",
        new CompilationUnitBuilderResourceCompilationUnitBuilderCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.resource.impl.ResourceOracleImpl", new ResourceOracleImplCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.SourceFileCompilationUnit", new SourceFileCompilationUnitCBP());
    // Together with TypeOracleCBP and JPackageCBP, this lets a recompiled type be built again and
    // folded into the type object the oracle already holds.
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.CompilationUnitTypeOracleUpdater",
        new CompilationUnitTypeOracleUpdaterCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.typemodel.TypeOracleUpdater", new TypeOracleUpdaterCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.user.server.rpc.impl.SerializabilityUtil", new SerializabilityUtilCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.user.server.rpc.RemoteServiceServlet", new RemoteServiceServletCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.shell.GWTBridgeImpl", new GWTBridgeImplCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.shell.StandardRebindOracle", new StandardRebindOracleCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.StandardGeneratorContext", new StandardGeneratorContextCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.i18n.rebind.ResourceFactory", new ResourceFactoryCBP());
    // GetLastModifiedCBP is registered three times: here, and for JRealClassType under two
    // different package names further down.
    integration.addIntegrationProcessor(cl, "com.google.gwt.i18n.rebind.AbstractResource$ResourceList", new GetLastModifiedCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.CompiledClass", new TypeOracleMediatorTypeDataCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.TypeOracleMediator$TypeData", new TypeOracleMediatorTypeDataCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.TypeOracleMediator", new TypeOracleMediatorCBP());
    // TypeOracleCBP casts each type's package to JPackageInterface, which only JPackage classes
    // processed by JPackageCBP implement, so these two registrations belong together.
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.typemodel.TypeOracle", new TypeOracleCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.core.ext.typeinfo.JRealClassType", new GetLastModifiedCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.typemodel.JRealClassType", new GetLastModifiedCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.event.shared.HandlerManager", new HandlerManagerCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.typemodel.JPackage", new JPackageCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.uibinder.rebind.UiBinderGenerator", new UiBinderGeneratorCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.resources.rg.CssResourceGenerator", new CssResourceGeneratorCBP());
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.cfg.ResourceLoaders$ClassLoaderAdapter", new ClassLoaderAdapterCBP());

    integration.addIntegrationProcessor(cl, "com.google.web.bindery.requestfactory.vm.impl.Deobfuscator$Builder",
        new DeobfuscatorBuilderCBP());
    integration.addIntegrationProcessor(cl, "com.google.web.bindery.requestfactory.server.ResolverServiceLayer",
        new ResolverServiceLayerCBP());
    integration.addIntegrationProcessor(cl, "com.google.web.bindery.requestfactory.server.ServiceLayerCache",
        new ServiceLayerCacheCBP());

    integration.addIntegrationProcessor(cl, "com.google.web.bindery.autobean.vm.impl.ProxyAutoBean", new ProxyAutoBeanCBP());
    integration.addIntegrationProcessor(cl, "com.google.web.bindery.autobean.vm.impl.FactoryHandler", new FactoryHandlerCBP());
    // When java/lang/Object.class is not found in a jar, JreIndexCBP fills JreIndex from the
    // running JRE's jrt:/packages listing instead.
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.javac.JdtCompiler$JreIndex", new JreIndexCBP());
    reportStats(integration, cl);
  }

  private void reportStats(Integration integration, ClassLoader cl) {
    // DevModeStatsCBP is registered even when only a server-side marker class activated the
    // plugin.
    integration.addIntegrationProcessor(cl, "com.google.gwt.dev.DevMode", new DevModeStatsCBP());
    VersionTracking.reportGwt(cl);
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Any one of three marker classes activates the plugin: the dev-mode CompilingClassLoader, the
    // GWT-RPC SerializabilityUtil, or RequestFactoryServlet. A server that has only RequestFactory
    // still receives every registration from preinit, the dev-mode ones included.
    return crs.getClassResource("com.google.gwt.dev.shell.CompilingClassLoader") != null ||
        crs.getClassResource("com.google.gwt.user.server.rpc.impl.SerializabilityUtil") != null ||
        crs.getClassResource("com.google.web.bindery.requestfactory.server.RequestFactoryServlet") != null;
  }

  public String getId() {
    return "gwt_plugin";
  }

  public String getName() {
    return "GWT plugin";
  }

  /**
   * Returns two HTML li items with no enclosing list element.
   */
  public String getDescription() {
    return "<li>Enables reloading of client-side classes in hosted (development) mode. Server-side classes should be reloaded without the plugin.</li>"
        + "<li><em>Limitations:</em> Native Javascript methods may not be supported.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
