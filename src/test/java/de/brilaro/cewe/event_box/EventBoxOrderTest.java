/*
 * Builds an event box document from a small construction manual in XML and places a photo on its
 * outer cover. It saves the document through a temp workspace and loads it again, so the order
 * steps read the saved project rather than the in-memory model. The loaded project then feeds the
 * XTCI converter, which yields the order position, and the order-text producer, which writes the
 * order text and the project meta file into a temp folder. The workspace gets a proxy for its
 * resources that answers only getVFSPool.
 */
package de.brilaro.cewe.event_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes.ConstructionManualEventBox;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
public class EventBoxOrderTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * An event box made of its construction manual is priced as its article and produced as an
	 * order text of its two covers, each with the photo placed on it, plus the project's meta file.
	 */
	@Test
	public void anEventBoxIsPricedAndProducedByItsOrderText() throws Exception {
		// A minimal manual with one outer and one inner page element, each with a size and bleed
		// margins.
		String xml = "<manual><outerPage width=\"100\" height=\"80\" bleedMarginHorizontal=\"3\" bleedMarginVertical=\"3\"/>"
				+ "<innerPage width=\"96\" height=\"76\" bleedMarginHorizontal=\"2\" bleedMarginVertical=\"2\"/></manual>";
		ConstructionManualEventBox manual = new XMLUnmarshaller().unmarshal(
				XMLHelper.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), ConstructionManualEventBox.class);
		ProjectDocumentEventBox doc = new ProjectDocumentEventBox();
		EventBoxEditor.makeGroups(doc, manual);
		doc.setArticleId("5001");
		EventBoxEditor.setupImageAreas(doc);
		Id photo = Id.create("gallery", "party.jpg");
		// The photo is set by its Id on the image area of the outer cover group.
		new EventBoxEditor(doc).getImageArea(GroupId.OuterCover).getAbstraction(AreaImage.class).setImage(photo);

		CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), resources(), DataSourcePool.create(), "device").get();
		ws.addProjectModelKinds(CWProjectEventBox.class);
		CWProjectEventBox prj = ws.create(CWProjectEventBox.class, "Box", DTProjectStatus.ProjectStatus.Normal).get();
		prj.setModel(doc);
		prj.save(CWProject.SafeKind.User).assertOk();
		String id = prj.getId();
		// Destroying the project and loading it again by id makes every later step depend on what
		// save wrote.
		prj.destroy();
		CWProjectEventBox loaded = ws.load(CWProjectEventBox.class, id).get();

		// 3 is the quantity ordered. The first position carries the article id set on the
		// document, together with that quantity.
		List<OrderPosition> positions = loaded.createXTCIConverter().convert(loaded, 3);
		assertEquals(5001, positions.get(0).getArtId());
		assertEquals(3, positions.get(0).getQuantity());

		File order = mTmp.newFolder("order");
		// The cast holds for this project kind. The context tells the producer which folder to
		// write into.
		TxTDocument txt = ((OrderTxTProducer) loaded.createXTCIProducer()).produce(new ProducerContext(loaded, order), 3);
		assertEquals(2, txt.getPageCount());
		// The photo's Id, as a string, is among the files of page 0.
		assertTrue(txt.getPages().get(0).getFiles().contains(photo.toString()));
		// The order text is read back line by line, and article and quantity appear as key=value
		// lines.
		List<String> lines = Files.readAllLines(new File(order, OrderTxTProducer.ORDER_TXT).toPath());
		assertTrue(lines.contains("article=5001"));
		assertTrue(lines.contains("quantity=3"));
		// project.meta carries the name given when the project was created.
		assertTrue(Files.readAllLines(new File(order, "project.meta").toPath()).contains("name=Box"));
	}

	/** Resources of which the workspace uses only the VFS pool. */
	private static CWResources resources() {
		// Every method other than getVFSPool returns null, so the workspace must call nothing else
		// on these resources. Through a Proxy, a method with a primitive return type would throw
		// on that null.
		DataSourcePool pool = DataSourcePool.create(VFS.getDefault());
		return (CWResources) java.lang.reflect.Proxy.newProxyInstance(CWResources.class.getClassLoader(), new Class<?>[]{CWResources.class},
				(proxy, method, args) -> method.getName().equals("getVFSPool") ? pool : null);
	}
}
