/*
 * Routes Android runtime-permission results to one-shot callbacks. Each PermissionRequest fixes a
 * request code and its permission list. registerCallback keeps one callback per request, and a
 * later registration replaces an earlier one. onRequestPermissionsResult finds the request by
 * code, removes its callback and reports granted, denied or canceled. The map is created in
 * onModuleCreate, so registration must come after that.
 */
package de.brilaro.cewe.applib.core.modules;

import android.Manifest;
import android.content.pm.PackageManager;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ModPermissionHandler extends AbsModule {

  public static final String ID_MOD_PERMISSION_HANDLER = ModPermissionHandler.class.getName();

  public enum PermissionRequest {
    REQUEST_STORAGE(0x1, Manifest.permission.WRITE_EXTERNAL_STORAGE),
    REQUEST_LOCATION(0x2, Manifest.permission.ACCESS_FINE_LOCATION),
    REQUEST_CONTACTS(0x3, Manifest.permission.READ_CONTACTS);

    private final String[] permissions;
    private final int requestCode;

    PermissionRequest(int requestCode, String... permissions) {
      this.requestCode = requestCode;
      this.permissions = permissions;
    }

    public int getRequestCode() {
      return requestCode;
    }

    public String[] getPermissions() {
      return permissions;
    }

    /**
     * A linear scan that returns null for an unknown code, for example 0x4.
     */
    static PermissionRequest getByCode(int code){
      for(PermissionRequest p : PermissionRequest.values()){
        if(p.requestCode == code)
          return p;
      }

      return null;
    }
  }

  private Map<PermissionRequest, PermissionCallback> mPermissionCallbacks;

  public ModPermissionHandler(String id, ModuleDependency... deps) {
    super(id, deps);
  }

  @Override public ModuleLifecycle onModuleCreate(ActivityModuleManager mgr) {
    mPermissionCallbacks = new HashMap<>();
    return super.onModuleCreate(mgr);
  }

  public void registerCallback(PermissionRequest request, PermissionCallback callback){
    mPermissionCallbacks.put(request, callback);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    PermissionRequest request = PermissionRequest.getByCode(requestCode);
    // The callback is removed before any check, so it fires at most once per registration. An
    // unknown code looks up a null key and finds nothing.
    PermissionCallback callback = mPermissionCallbacks.remove(request);

    if(request != null && callback != null) {

      // An empty result array is reported as a cancellation.
      if (grantResults.length > 0) {
        // The comparison is order-sensitive and must match the request's array exactly, otherwise
        // the result counts as canceled.
        if (Arrays.equals(request.getPermissions(), permissions)) {

          boolean granted = true;
          // A single denial decides the outcome: for example, [GRANTED, DENIED] reports denied.
          for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED)
              granted = false;
          }

          if (granted)
            callback.permissionGranted();
          else
            callback.permissionDenied();

        } else {
          callback.permissionCanceled();
        }
      } else {
        callback.permissionCanceled();
      }
    }
  }

  public interface PermissionCallback {

    void permissionGranted();
    void permissionDenied();
    void permissionCanceled();
  }
}
