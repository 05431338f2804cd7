/*
 * Drives ServicePermissions on a Robolectric WDYActivity and answers the system prompt by calling
 * onRequestPermissionsResult. A granted Camera request completes the task with that feature. A
 * refused ReadContacts request, with setShowDialogOnFails on, shows a dialog. The test cancels the
 * dialog, and the task then ends in an error.
 */
package de.brilaro.android.core.app2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.service.ServicePermissions.Feature;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;

@RunWith(RobolectricTestRunner.class)
public class ServicePermissionsTest {

	/**
	 * Each round runs the main looper's queued work and sleeps 10 ms. After at most 500 rounds,
	 * about five seconds of sleep, the test fails if the condition still doesn't hold.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The user answers the system's permission prompt. */
	private static void answer(WDYActivity activity, int grant) {
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(req);
		// The grant array has one entry, so it fits a request for a single permission.
		activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{grant});
	}

	@Test
	public void grantedPermissionGivesTheFeature() throws Exception {
		WDYActivity activity = Robolectric.buildActivity(WDYActivity.class).setup().get();
		ServicePermissions<WDYActivity> permissions = new ServicePermissions<>(activity.getActivityEvents());

		Task<Feature> task = permissions.request(Feature.Camera);
		answer(activity, PackageManager.PERMISSION_GRANTED);

		Result<Feature, AsyncErr> res = task.await();
		assertTrue(res.isOk());
		assertEquals(Feature.Camera, res.get());
	}

	@Test
	public void refusedPermissionShowsTheDialogAndFails() throws Exception {
		WDYActivity activity = Robolectric.buildActivity(WDYActivity.class).setup().get();
		ServicePermissions<WDYActivity> permissions = new ServicePermissions<>(activity.getActivityEvents());
		permissions.setShowDialogOnFails(true);

		Task<Feature> task = permissions.request(Feature.ReadContacts);
		// ReadContacts is requested as READ_CONTACTS, the first permission of the request.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		answer(activity, PackageManager.PERMISSION_DENIED);

		// the failure dialog offers the settings; the user backs out of it
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.cancel();
		// Keeps pumping the looper until cancelling the dialog has finished the task.
		idleUntil(task::isDone);

		Result<Feature, AsyncErr> res = task.await();
		assertTrue(res.hasErr());
	}
}
