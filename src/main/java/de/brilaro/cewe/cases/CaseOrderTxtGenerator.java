/*
 * Builds the order text model of a case project. convertDocument fills only the header, with
 * article, quantity and a page count taken from the group count. produceDocument reuses that
 * header and adds one page per group, listing the ids of the resources bound to each of the
 * group's areas, in the areas' sorted order.
 */
package de.brilaro.cewe.cases;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * The order text of a case project: one page per page of the case, produced of the resources its
 * areas use (the user's image, the mask and the device image).
 */
public class CaseOrderTxtGenerator implements OrderTxTModelGenerator {

	/**
	 * Supplies the model. It is read again on every call, so each order text reflects the project
	 * as it is at that moment.
	 */
	private final CWProjectCase mProject;

	public CaseOrderTxtGenerator(CWProjectCase project) {
		mProject = project;
	}

	@Override
	public TxTDocument convertDocument(int quantity) {
		ProjectDocumentCase doc = mProject.getModel().get();
		TxTDocument txt = new TxTDocument();
		txt.setArticleId(doc.getArticleIdAsInt());
		txt.setQuantity(quantity);
		// The page count equals the group count, so it matches the number of pages that
		// produceDocument adds.
		txt.setPageCount(doc.getGroupCount());
		return txt;
	}

	@Override
	public TxTDocument produceDocument(ProducerContext context, int quantity) {
		TxTDocument txt = convertDocument(quantity);
		List<TxTPage> pages = new ArrayList<>();
		List<Group> groups = mProject.getModel().get().getGroups();
		for (int i = 0; i < groups.size(); i++) {
			TxTPage page = new TxTPage();
			// Page numbers start at 1: the group at index 0 becomes page 1.
			page.setPageNumber(i + 1);
			for (de.brilaro.cewe.wdyppm.v1.Area area : groups.get(i).getSortedAreas()) {
				for (ProjectResourceAccess.ResourceHolder holder : resourcesOf(area)) {
					// Resources without an id are left out of the page's file list.
					if (holder.getId() != null) {
						page.addFile(holder.getId().toString());
					}
				}
			}
			pages.add(page);
		}
		txt.setPages(pages);
		return txt;
	}

	/**
	 * Scans every resource of the area's document and keeps the AreaBase holders bound to this
	 * very area, compared by identity rather than equals. They stay in the document's resource
	 * order. An area with no bound resource yields an empty list and so adds no file.
	 */
	private static List<ProjectResourceAccess.ResourceHolder> resourcesOf(de.brilaro.cewe.wdyppm.v1.Area area) {
		List<ProjectResourceAccess.ResourceHolder> ret = new ArrayList<>();
		ProjectDocument doc = area.getParentDocument();
		for (ProjectResourceAccess.ResourceHolder holder : doc.getResources()) {
			if (holder instanceof de.brilaro.cewe.wdyppm.v1.AreaBase && ((de.brilaro.cewe.wdyppm.v1.AreaBase) holder).getArea() == area) {
				ret.add(holder);
			}
		}
		return ret;
	}
}
