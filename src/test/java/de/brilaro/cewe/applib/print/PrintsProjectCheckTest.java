/*
 * Builds a prints project in a temporary workspace whose resources are a proxy that answers only
 * getVFSPool, and runs ProjectCheckAbstractPrints on it twice. With no prints, the check reports
 * exactly one ProjectEmptyIssue. After one print is added whose file was never created, it reports
 * exactly one PrintAccessIssue. That issue carries the photo's id, and UtilIssue classifies it as
 * a file-not-found error.
 */
package de.brilaro.cewe.applib.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ProjectEmptyIssue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.UtilIssue;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.collector.ProjectCheckAbstractPrints;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.issues.PrintAccessIssue;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

@RunWith(RobolectricTestRunner.class)
public class PrintsProjectCheckTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Before an order the prints are checked: a project without prints is reported empty, and a
	 * print whose photo is gone is reported as not found (and nothing else of it is checked).
	 */
	@Test
	public void emptyProjectAndMissingPhotoAreReported() throws Exception {
		// The workspace is opened in the rule's folder, so each run starts with no projects.
		CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), resources(), DataSourcePool.create(), "device").get();
		// The prints model kind is registered before the create call below, which asks for that
		// kind.
		ws.addProjectModelKinds(CWProjectXTCIPrints.class);
		CWProjectXTCIPrints prj = ws.create(CWProjectXTCIPrints.class, "Prints", DTProjectStatus.ProjectStatus.Normal).get();
		prj.initEmpty("Prints", Collections.emptyList(), "3001");

		List<Issue> issues = new ProjectCheckAbstractPrints(prj).check(null);
		assertEquals(1, issues.size());
		assertTrue(issues.get(0) instanceof ProjectEmptyIssue);

		// The file is only named and never written, so the print's photo does not exist.
		File gone = new File(mTmp.getRoot(), "gone.jpg");
		Id photo = Id.create(VFS.getDefault().getId(), Path.fromFile(gone));
		// The print uses the last used default aspect ratio, so the missing photo is the only
		// thing left to report.
		prj.getAbstraction(PrintsEditor.class).get().addPrint(photo, "3001", 1,
				prj.getModel().get().lastUsedSettings().get().defaultAspectRatio().get());

		issues = new ProjectCheckAbstractPrints(prj).check(null);
		// There is still exactly one issue: the empty-project issue is gone, and nothing beyond
		// the access issue is reported for this print.
		assertEquals(1, issues.size());
		PrintAccessIssue access = (PrintAccessIssue) issues.get(0);
		assertEquals(photo, access.getDataSourceId());
		assertTrue(UtilIssue.isIssueFileNotFoundError(access));
	}

	/** Resources of which the workspace uses only the VFS pool. */
	private static CWResources resources() {
		DataSourcePool pool = DataSourcePool.create(VFS.getDefault());
		// Every method other than getVFSPool returns null. A method with a primitive return type
		// would therefore throw NullPointerException if the workspace called it.
		return (CWResources) java.lang.reflect.Proxy.newProxyInstance(CWResources.class.getClassLoader(), new Class<?>[]{CWResources.class},
				(proxy, method, args) -> method.getName().equals("getVFSPool") ? pool : null);
	}
}
