package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.TaskContext;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Frees the resource store of downloaded content no longer needed: every design element (design,
 * design style, clipart, background) that is neither a default nor used by a project of the
 * workspace is deleted; it is downloaded again when needed.
 */
public class CEWEResourcesCleaner {

	private static final Path ELEMENTS = Path.create("designs", "elements");

	public void cleanupCWResources(UIController controller, CWWorkspace workspace, CWMResources resources, TaskContext<Float> context) {
		DLCManager dlc = resources.getFactory().getDlcManager();
		Set<String> keep = new HashSet<>();
		for (DLCManager.DLCType type : DLCManager.DLCType.values()) {
			if (type != DLCManager.DLCType.FONT) {
				keep.addAll(dlc.getDefaults(type));
			}
		}
		keep.addAll(usedByProjects(workspace));
		DataSource store = resources.getFactory().getResources();
		Result<List<DTO>, DSErr> elements = DS.list(store, ELEMENTS);
		if (elements.hasErr()) {
			return;
		}
		List<DTO> all = elements.get();
		for (int i = 0; i < all.size(); i++) {
			if (context != null && context.isInterrupted()) {
				return;
			}
			String id = ((Id) all.get(i).get(DTId.class).get()).getLastSegment();
			if (!keep.contains(id)) {
				Result<?, DSErr> deleted = DS.delete(store, Path.createChild(ELEMENTS, id));
				if (deleted.hasErr()) {
					LoggerFactory.getLogger(CEWEResourcesCleaner.class).warn("cannot delete design element {}", id, deleted.getErr().asException());
				}
			}
			if (context != null) {
				context.publishProgress((i + 1f) / all.size());
			}
		}
	}

	/**
	 * The design elements the workspace's projects use.
	 */
	private static Set<String> usedByProjects(CWWorkspace workspace) {
		Set<String> used = new HashSet<>();
		Result<DataSource, DSErr> index = workspace.getIndex();
		if (index.hasErr()) {
			return used;
		}
		Result<List<DTO>, DSErr> entries = DS.list(index.get(), Path.getRoot());
		List<DTO> projects = entries.isOk() ? entries.get() : new ArrayList<>();
		for (DTO entry : projects) {
			String projectId = ((Id) entry.get(DTId.class).get()).getLastSegment();
			Result<? extends CWProject<?>, DSErr> project = workspace.load(projectId);
			if (project.hasErr() || !project.get().getModel().isPresent() || !(project.get().getModel().get() instanceof ProjectDocument)) {
				continue;
			}
			DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
			((ProjectDocument) project.get().getModel().get()).gatherDependencies(deps);
			used.addAll(deps.getDesigns());
			used.addAll(deps.getDesignStyles());
			used.addAll(deps.getClipart());
			project.get().destroy();
		}
		return used;
	}
}
