package de.brilaro.cewe.prints;

import static org.junit.Assert.assertEquals;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
public class PrintsProjectTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Photos chosen for prints become one print each of the standard format; after the selection
	 * changes (one photo more, one less) the stored project lists the prints by photo and is
	 * ordered as one position of the format with all copies.
	 */
	@Test
	public void selectedPhotosBecomePrintsStoredAndOrdered() throws Exception {
		CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), resources(), DataSourcePool.create(), "device").get();
		ws.addProjectModelKinds(CWProjectXTCIPrints.class);
		CWProjectXTCIPrints prj = ws.create(CWProjectXTCIPrints.class, "Prints", DTProjectStatus.ProjectStatus.Normal).get();
		List<Id> photos = Arrays.asList(Id.create("gallery", "a.jpg"), Id.create("gallery", "b.jpg"));
		prj.initEmpty("Prints", photos, "3001");

		PrintsEditor editor = prj.getAbstraction(PrintsEditor.class).get();
		editor.addPrint(Id.create("gallery", "c.jpg"), "3001", 2, prj.getModel().get().lastUsedSettings().get().defaultAspectRatio().get());
		editor.removePrints(photos.get(0));
		prj.save(de.brilaro.cewe.project.CWProject.SafeKind.User).assertOk();
		String id = prj.getId();
		prj.destroy();

		CWProjectXTCIPrints loaded = ws.load(CWProjectXTCIPrints.class, id).get();
		assertEquals(Arrays.asList(Id.create("gallery", "b.jpg"), Id.create("gallery", "c.jpg")),
				loaded.getEditor().groupById().keySet().stream().collect(java.util.stream.Collectors.toList()));
		assertEquals(Arrays.asList(3001), loaded.getArticleIds());

		List<OrderPosition> positions = loaded.createXTCIConverter().convert(loaded, 2);
		assertEquals(1, positions.size());
		assertEquals(3001, positions.get(0).getArtId());
		assertEquals(6, positions.get(0).getQuantity());
	}

	/** Resources of which the workspace uses only the VFS pool. */
	private static CWResources resources() {
		DataSourcePool pool = DataSourcePool.create(VFS.getDefault());
		return (CWResources) java.lang.reflect.Proxy.newProxyInstance(CWResources.class.getClassLoader(), new Class<?>[]{CWResources.class},
				(proxy, method, args) -> method.getName().equals("getVFSPool") ? pool : null);
	}
}
