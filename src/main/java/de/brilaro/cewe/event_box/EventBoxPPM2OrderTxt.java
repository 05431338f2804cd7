package de.brilaro.cewe.event_box;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

/**
 * One cover of an event box as a page of its order text: the page number and the resources its
 * areas use (images, the design's artwork, the slip case).
 */
public class EventBoxPPM2OrderTxt {

	public TxTPage convertEventBoxPage(ProducerContext context, Group group, int pageNumber) {
		TxTPage page = new TxTPage();
		page.setPageNumber(pageNumber);
		for (ProjectResourceAccess.ResourceHolder holder : group.getParentDocument().getResources()) {
			if (holder.getId() != null && holder instanceof AreaBase) {
				Area area = ((AreaBase) holder).getArea();
				if (area.getParentGroup() == group) {
					page.addFile(holder.getId().toString());
				}
			}
		}
		return page;
	}
}
