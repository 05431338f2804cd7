/*
 * Photobook render engine that adds one step to bounds invalidation: once the base invalidation
 * has run, its artwork drawer recomputes the spine rectangle.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.render.IArtworkDrawer;

public class PRE_CewePhotobook extends PRE_Cewe {
	
	public PRE_CewePhotobook(UIController controller, ImageController mImgCtrl, AreaHelper areaHelper, ImagePreviews imagePreviews) {
		super(controller, mImgCtrl, areaHelper, imagePreviews);
	}
	
	
	//////////////////////// UPDATING POSITIONS ///////////////////////////////////////////////////
	
	@Override
	public void invalidateBounds() {
		super.invalidateBounds();
		// The field is read once into a local, so the null check and the call use the same
		// reference; while no drawer exists there is no spine to update, and the cast requires a
		// photobook drawer.
		IArtworkDrawer artworkDrawer = mArtworkDrawer;
		if (artworkDrawer != null) {
			((ArtworkDrawerPhotobook) artworkDrawer).updateSpineRect();
		}
	}
	
}
