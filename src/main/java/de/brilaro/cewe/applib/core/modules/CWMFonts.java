/*
 * Runs font setup when the module is created and registers this module with the app's service
 * container. Creation loads fonts from the resources module's factory using the Android graphics
 * backend. It then puts an SVG asset resolver built from the app's assets into a static field on
 * RE_Svg, and starts the service-container handle. The handle is taken in the constructor and
 * removed and cleared on destroy. Creation makes a new one if it is missing, and reset only stops
 * it. Through the font-manager bindings, font families and single fonts can be added after setup.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CWSVGAssetResolver;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.resources.CWFonts;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

@Deprecated
public class CWMFonts extends CWModule implements DLCManagerImpl.FontManagerBindings {

    /**
     * The fully qualified class name, passed to the module base as this module's identifier.
     */
    public static final String ID = CWMFonts.class.getName();

    private Application mApp;
    /**
     * Set in the constructor and cleared by cwModuleDestroy, so a create that follows a destroy
     * must obtain a new handle.
     */
    private ServiceContainer.DeclaredModule mModule;

    public CWMFonts(Application app, final ModuleDependency... moduleDependencies) {
        super(ID, moduleDependencies);
        mApp = app;
        // The cast makes the constructor throw ClassCastException unless app is an
        // AbsApplicationCewe.
        mModule = Services.provide((AbsApplicationCewe)app, this);
    }

    @Override
    protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
        LoggerFactory.getLogger(getClass()).debug("heyho vor setupfonts");
        // Any failure in font setup is logged and rethrown as CriticalModuleException, so module
        // creation fails rather than going on without fonts.
        try {
            CWFonts.setupFonts(moduleManager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory(), AndroidGraphics.getInstance());
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).debug("super exception setupfonts", e);
            throw new CriticalModuleException(e);
        }
        LoggerFactory.getLogger(getClass()).debug("nach setupfonts");
        // The field is static, so every RE_Svg shares this resolver; it is set only after font
        // setup succeeded.
        RE_Svg.sInjectedResolver = new CWSVGAssetResolver(mApp.getAssets());
        // The handle is null here only after cwModuleDestroy has run on this instance.
        if (mModule == null) {
            mModule = Services.provide((AbsApplicationCewe)mApp, this);
        }
        mModule.start();
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager app) {
        if (mModule != null) {
            mModule.remove();
            mModule = null;
        }
    }

    @Override
    public void reset(CWModuleManager moduleManager) {
        super.reset(moduleManager);
        if (mModule != null) {
            // Reset only stops the handle and keeps it, unlike destroy, which removes it.
            mModule.stop();
        }
    }

    @Override
    public void addFontFamily(String s, CWResources factory) throws IOException {
        // A family is registered with both the Skia and the Android graphics instances, while
        // addFont below uses only the Android one.
        CWFonts.addFontFamily(factory, s, SkiaGraphics.getInstance(), AndroidGraphics.getInstance());
    }

    @Override
    public void addFont(FontsProvider.FontDefinition fontDefinition, CWResources factory) {
        CWFonts.addFont(fontDefinition, factory, AndroidGraphics.getInstance());
    }
}
