/*
 * Groups two text endpoints under this node: the formatted texts and the salutations. Each is
 * created with this endpoint as its parent and its own path segment. The node itself sends no
 * requests.
 */
package de.brilaro.cewe.cmp2.textResources;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.FormattedTextsEndpoint;
import de.brilaro.cewe.cmp2.textResources.userConfigTextResources.UserConfigTextResourcesEndpoint;

/**
 * The service's texts: formatted texts (terms, privacy policy) and the texts an account's
 * settings offer (salutations).
 */
public class TextResourcesEndpoint extends APIEndpoint {
	public final FormattedTextsEndpoint formattedTexts;
	public final UserConfigTextResourcesEndpoint userConfigTextResources;

	public TextResourcesEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
		// Passing this as the parent puts each child below this endpoint; the strings are the
		// children's own path segments.
		formattedTexts = new FormattedTextsEndpoint(api, this, "formattedTexts");
		userConfigTextResources = new UserConfigTextResourcesEndpoint(api, this, "userConfigTextResources");
	}
}
