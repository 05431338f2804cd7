/*
 * Turns an advent calendar project into the order text the cart needs. convertDocument fills only
 * the header (article, quantity, page count), and produceDocument builds on it, adding one page
 * per group that lists the resource ids of the areas on that group. Both read the project's
 * current document on each call.
 */
package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * The order text of an advent calendar: its cover as the one page, produced of the resources its
 * areas use (the photo and the door stencil).
 */
public class AdventCalendarOrderTxTModelGenerator implements AdventCalendarOrderModel {

	private final CWResources mResources;
	private final CWProjectAdventCalendar mProject;

	public AdventCalendarOrderTxTModelGenerator(CWResources resources, CWProjectAdventCalendar project) {
		mResources = resources;
		mProject = project;
	}

	@Override
	public TxTDocument convertDocument(int quantity) {
		ProjectDocumentAdventCalendar doc = mProject.getModel().get();
		TxTDocument txt = new TxTDocument();
		txt.setArticleId(doc.getArticleIdAsInt());
		txt.setQuantity(quantity);
		// The page count is the number of groups; a document made by the editor has only the cover
		// group, which gives 1.
		txt.setPageCount(doc.getGroupCount());
		return txt;
	}

	@Override
	public TxTDocument produceDocument(ProducerContext context, int quantity) {
		TxTDocument txt = convertDocument(quantity);
		ProjectDocumentAdventCalendar doc = mProject.getModel().get();
		List<TxTPage> pages = new ArrayList<>();
		List<Group> groups = doc.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			TxTPage page = new TxTPage();
			// Page numbers start at 1 and follow the order of getGroups().
			page.setPageNumber(i + 1);
			for (ProjectResourceAccess.ResourceHolder holder : doc.getResources()) {
				// Only resources held by an area abstraction and carrying an id become files; all
				// others are skipped.
				if (holder instanceof AreaBase && holder.getId() != null) {
					Area a = ((AreaBase) holder).getArea();
					// Identity comparison: the area's parent must be this very group object.
					if (a.getParentGroup() == groups.get(i)) {
						page.addFile(holder.getId().toString());
					}
				}
			}
			pages.add(page);
		}
		txt.setPages(pages);
		return txt;
	}
}
