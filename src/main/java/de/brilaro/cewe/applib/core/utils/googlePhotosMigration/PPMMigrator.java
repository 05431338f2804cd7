package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.googlephotosmigration.PicasaPath;
import de.brilaro.googlephotosmigration.PicasaToGooglePhotosMapper;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Migrates the projects whose model is a PPM document: each image taken from Picasa is relinked to
 * the same photo in Google Photos.
 */
public class PPMMigrator implements GooglePhotosMigration.ProjectMigrator {

	static final String PICASA = "picasa";

	@Override
	public boolean needsMigration(CWProject project, List<Id> usedImages) {
		// the workspace scan passes no list and the list may hold other projects' ids
		boolean found = false;
		for (ProjectResourceAccess.ResourceHolder holder : getResources(project)) {
			Id id = holder.getId();
			if (id != null && PICASA.equals(id.getDataSourceId())) {
				found = true;
				if (usedImages != null && !usedImages.contains(id)) {
					usedImages.add(id);
				}
			}
		}
		return found;
	}

	/**
	 * Relinks every Picasa image the mapper knows in Google Photos and saves the project; images it
	 * does not know keep their Picasa id.
	 */
	@Override
	public void migrateProject(PicasaToGooglePhotosMapper mapper, CWProject project) throws Exception {
		boolean changed = false;
		for (ProjectResourceAccess.ResourceHolder holder : getResources(project)) {
			Id id = holder.getId();
			if (id == null || !PICASA.equals(id.getDataSourceId())) {
				continue;
			}
			PicasaPath path = mapper.getPicasaPath(id);
			if (path != null && path.getGooglePhotosId() != null) {
				holder.setId(path.getGooglePhotosId());
				changed = true;
			}
		}
		if (changed) {
			project.save(CWProject.SafeKind.Maintenance).assertOk();
		}
	}

	private static List<ProjectResourceAccess.ResourceHolder> getResources(CWProject project) {
		Object model = project.getModel().isPresent() ? project.getModel().get() : null;
		if (model instanceof ProjectResourceAccess) {
			return ((ProjectResourceAccess) model).getResources();
		}
		return new ArrayList<>();
	}
}
