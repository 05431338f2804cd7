/*
 * Opens the photo-project workspace once and keeps it for the life of this module. The first
 * cwModuleCreate opens it from the configured project folder, using the resources factory, the VFS
 * pool and the device's Android ID. It then registers the project model classes named in a
 * string-array resource, publishes the workspace as a service, loads the cart and declares a
 * ServiceProjects export. Later calls only put the current resources factory into the existing
 * workspace. setupDefaultCart reads mModuleManager, so it works only after cwModuleCreate has
 * stored it.
 */
package de.brilaro.cewe.applib.core.modules;

import android.provider.Settings;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.Cart;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceDSL;
import std.services.Services;

public class CWMWorkspace extends AbsCWMWorkspace implements ICWMWorkspace
{
   private CWWorkspace mWorkspace;
   private AbsApplicationCewe mApp;
   private Cart mCart;
   private CWModuleManager mModuleManager;
   private ServiceProjects mServiceWorkspace;

   public CWMWorkspace(AbsApplicationCewe app, ModuleDependency... deps)
   {
      super(ID, deps);
      mApp = app;
   }

   @Override
   protected void cwModuleCreate(CWModuleManager cwm) throws CriticalModuleException {
      mModuleManager = cwm;

      // reset does not clear mWorkspace, so a later create lands here. The cart and
      // ServiceProjects are not rebuilt; only the resources factory is refreshed.
      if (mWorkspace != null) {
         // already loaded, only the resources are updated
         de.brilaro.cewe.resources.module.CWMResources resources = cwm.getModule(de.brilaro.cewe.resources.module.CWMResources.class);
         CWResourcesFactory factory = resources.getFactory();
         mWorkspace.setCWResources(factory);

         Logger logger = LoggerFactory.getLogger(getClass());
         logger.info("will not create the workspace again");
         return;
      }

      try {
         de.brilaro.cewe.resources.module.CWMResources resources = cwm.getModule(de.brilaro.cewe.resources.module.CWMResources.class);
         CWResourcesFactory factory = resources.getFactory();

         CWMConfiguration cfgModule = cwm.getModule(CWMConfiguration.class);
         File workFolder = cfgModule.getPhotoworldConfiguration().getProjectFolder();

         // "import" folder inside the project folder, created below
         File importFolder = new File(workFolder, "import");

         String androidId = Settings.Secure.getString(mApp.getContentResolver(),
               Settings.Secure.ANDROID_ID);
         mWorkspace = CWWorkspace.open(workFolder, factory, mApp.getVFSPool(), androidId).get();

         // Every entry must be a fully qualified class name. A ClassNotFoundException from
         // Class.forName is caught below and aborts module creation.
         String[] projectKinds = mApp.getResources().getStringArray(R.array.cwm_workspace_supported_project_types);
         Class[] projectModels = new Class[projectKinds.length];
         for (int i = 0; i < projectKinds.length; i++) {
            projectModels[i] = Class.forName(projectKinds[i]);
         }

         mWorkspace.addProjectModelKinds(projectModels);


         // The return value of mkdirs is ignored, so an import folder that already exists is fine.
         importFolder.mkdirs();

         Services.provide(mApp,mWorkspace).start();

         // The export below reads mCart when its factory lambda runs, so the cart has to be loaded
         // before the module is declared.
         setupDefaultCart();

         mApp.getServiceContainer().declare(new ServiceDSL.Module() {

            ServiceDSL.require<CWWorkspace> workspace;

            Executor is = Exec.inMain();
            ServiceDSL.export<ServiceProjects> service = () -> createServiceProjects(cwm);

            private ServiceProjects createServiceProjects(CWModuleManager module) {
               // ServiceProjects receives the Cart reference held in mCart at this moment. If
               // setupTemporaryCart later assigns a new cart to mCart, this instance keeps the old
               // reference.
               mServiceWorkspace = new ServiceProjects(workspace.require(), mCart, mApp.getDir("tmpOnlineProjects",0),
                     module.getModule(CWMXTCIService.class).getXTCI(),mApp.getApplicationContext());
               return mServiceWorkspace;
            }
         }).start();

         // The index is loaded on a forked task so that module creation does not wait for it. The
         // result is discarded here.
         Forked.fork(() -> mWorkspace.getIndex());

      } catch (Exception e) {
         // Any failure in the steps above, including a failed Class.forName, becomes a
         // CriticalModuleException.
         throw new CriticalModuleException(e);
      }
   }


   /**
    * Loads cart.xml from the private directory of the de.brilaro.cewe.app.modules configuration
    * module, which is a different class from the CWMConfiguration used for the project folder.
    */
   public void setupDefaultCart(){
      mCart = Cart.loadOrCreate(new File(mModuleManager.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class)
            .getConfigurationAbstraction()
            .getPrivateDirectory(), "cart.xml"));
   }

   /**
    * Writes the current cart to tmpCartFile and reloads it from there, so mCart becomes a cart
    * backed by that file and starts with the same contents. An IOException is rethrown unchecked,
    * and mCart is left unchanged in that case.
    */
   public void setupTemporaryCart(File tmpCartFile){
      try {
         mCart.save(tmpCartFile);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      mCart = Cart.loadOrCreate(tmpCartFile);
   }

   @Override
   public Cart getCart() {
      return mCart;
   }

   @Override
   public ServiceProjects getServiceWorkspace() {
      // Stays null until the ServiceProjects export has been created by the service container.
      return mServiceWorkspace;
   }

   @Override
   protected void cwModuleDestroy(CWModuleManager cwm) {
   }

   @Override
   public void reset(CWModuleManager cwm) {
      // note, the workspace itself is kept
      super.reset(cwm);
      Logger logger = LoggerFactory.getLogger(getClass());
      logger.info("reseted CWMWorkspace");
   }

   @Override
   public CWWorkspace getWorkspace() {
      return mWorkspace;
   }

   /**
    * The project type is ignored, and every type gets the same single workspace.
    */
   @Override
   public CWWorkspace getProjectManagerByType(PhotoworldProjectType projectType) {
      return mWorkspace;
   }

}
