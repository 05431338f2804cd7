/*
 * Drives ServiceProjects through a push, a delete with a pull back, a lock conflict and a deferred
 * cloud delete. Each outcome is read as the final status the service broadcasts for a project id.
 * listen subscribes a listener to that id's broadcasting id and queues only SUCCESS and FAILED.
 * next waits for the next of them off the main thread. push queues a push to the cwcloud source.
 * The test signs a cloud source in, creates and saves a prints project, then checks each step
 * through the queue and the remote project list.
 */
package de.brilaro.cewe.applib.core.service.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSLogout;

public class ServiceProjectsTest extends AppStart {

	/**
	 * Strong references for listeners the bus holds only weakly; without them a listener could be
	 * collected before its status arrives.
	 */
	static final List<ServiceProjectProgress> sListeners = new java.util.ArrayList<>();

	/** Each status the service tells about the project. */
	static BlockingQueue<QueueJobStatus> listen(ServiceProjects srp, String id) {
		BlockingQueue<QueueJobStatus> statuses = new LinkedBlockingQueue<>();
		ServiceProjectProgress listener = new ServiceProjectProgress() {
			@Override
			public void onProgress(String projectId, QueueJobKind kind, float progress) {
			}

			@Override
			public void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status) {
				// Progress and intermediate statuses are dropped, so each next() sees exactly one
				// outcome per job.
				if (status == QueueJobStatus.SUCCESS || status == QueueJobStatus.FAILED) {
					statuses.add(status);
				}
			}
		};
		// the bus holds it weakly
		sListeners.add(listener);
		MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(srp.getBroadcastingId(id), ServiceProjectProgress.class, listener);
		return statuses;
	}

	static QueueJobStatus next(BlockingQueue<QueueJobStatus> statuses) throws Exception {
		// poll returns null after 60 seconds without a status, so a missing outcome fails the
		// caller's assertEquals against null.
		return RunningApp.offMain(() -> statuses.poll(60, TimeUnit.SECONDS));
	}

	/** Queued as UtilServiceProjects.pushInternal queues it once the sources are online. */
	static void push(ServiceProjects srp, Application app, String id) throws Exception {
		RunningApp.offMain(() -> {
			AbsApplicationCewe cewe = AbsApplicationCewe.getInstance(app);
			// The target list holds only "cwcloud", the source added in the test.
			srp.push(id, cewe.getAnalytics(), cewe.getCeweResources(), app.getCacheDir(), false, null, null,
					Collections.singletonList("cwcloud"), cewe.getMXtciService().getXTCI().getClientData());
			return null;
		});
	}

	@Test
	public void projectIsPushedAndPulledBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(sXtci);
		// The service exists only once the workspace module's export has run on main, so the wait
		// must run off main while offMain idles the looper.
		ServiceProjects srp = RunningApp.offMain(() -> {
			// null until the workspace module's export has run on main
			while (AbsApplicationCewe.getServiceProjects(app) == null) {
				Thread.sleep(50);
			}
			return AbsApplicationCewe.getServiceProjects(app);
		});
		// the cloud source, signed in
		SourceCWCloud source = new SourceCWCloud(app, new ServiceApiResource());
		SM.get().addSource(source);
		DataSourceCeweMyPhotos cloud = (DataSourceCeweMyPhotos) source.getDataSource();
		cloud.setAPIIfNull(new API("key", "7.1.0", sCloud.getDiscoveryUrl()));
		Map<String, String> params = new HashMap<>();
		params.put("AUTH_API_KEY", "key");
		cloud.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSAuthenticationToken.class).get().updateRootAuthentication("ben@mail.example", "pw", params)).assertOk();

		CWWorkspace ws = srp.getWorkspace();
		CWProjectXTCIPrints prj = ws.create(CWProjectXTCIPrints.class, "Prints", DTProjectStatus.ProjectStatus.Normal).get();
		prj.initEmpty("Prints", Collections.emptyList(), "3001");
		prj.save(CWProject.SafeKind.User).assertOk();
		String id = prj.getId();
		prj.destroy();

		// One queue serves every later job on the local id; its statuses arrive in order, so each
		// next() matches the step just taken.
		BlockingQueue<QueueJobStatus> local = listen(srp, id);
		push(srp, app, id);
		assertEquals(QueueJobStatus.SUCCESS, next(local));
		List<CMPProject> remote = cloud.getSession().get().getProjects().get();
		assertEquals(1, remote.size());
		String cmpId = remote.get(0).getId();

		// gone from the device, pulled back from the cloud
		srp.delete(id, true);
		assertEquals(QueueJobStatus.SUCCESS, next(local));
		// The pull is announced under the cloud id, so it needs a listener of its own. The project
		// returns under its local id, as has(id) shows.
		BlockingQueue<QueueJobStatus> pulled = listen(srp, cmpId);
		RunningApp.offMain(() -> {
			UtilServiceProjects.pull(app, Collections.singletonList(cmpId), null);
			return null;
		});
		assertEquals(QueueJobStatus.SUCCESS, next(pulled));
		assertTrue(ws.has(id).get());
		assertEquals("Prints", ws.load(CWProjectXTCIPrints.class, id).get().getDisplayName());

		// another device holds the cloud lock: the push fails until the lock is forced
		((CompatSession) cloud.getSession().get()).getApi().projects.lock(cmpId, false).get();
		push(srp, app, id);
		assertEquals(QueueJobStatus.FAILED, next(local));
		// The failed push stays retryable; forceLock and retryAll then rerun it with the lock
		// forced.
		assertTrue(srp.isRetryable(id));
		srp.forceLock(id);
		srp.retryAll();
		assertEquals(QueueJobStatus.SUCCESS, next(local));

		// deleted with its cloud copy while signed out: once signed in again, the retry deletes the cloud copy
		cloud.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSLogout.class).get().logout()).assertOk();
		srp.delete(id, false);
		// Signed out, the cloud half of the delete cannot run, so the job ends FAILED and stays
		// queued for retryAll.
		assertEquals(QueueJobStatus.FAILED, next(local));
		cloud.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSAuthenticationToken.class).get().updateRootAuthentication("ben@mail.example", "pw", params)).assertOk();
		srp.retryAll();
		assertEquals(QueueJobStatus.SUCCESS, next(local));
		// After the retry the cloud list is empty, so the cloud copy was deleted too.
		assertEquals(0, cloud.getSession().get().getProjects().get().size());
	}
}
