package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.shoppingcart.Cart;

/**
 * The workspace module as the app sees it: the project workspace, the cart kept beside it and the
 * projects service working on both.
 */
public interface ICWMWorkspace {

	CWWorkspace getWorkspace();

	Cart getCart();

	ServiceProjects getServiceWorkspace();

	CWWorkspace getProjectManagerByType(PhotoworldProjectType projectType);
}
