package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

import java.util.List;

/**
 * The base of the product previews of the editor: they draw the project's groups through the
 * render engine mEngineRenderPreview, which holds the project. By default the first group is drawn
 * fitted into the preview; products compose their own look.
 */
public abstract class PPE_Cewe implements IProductPreviewEngine
{
	protected PRE_Cewe mEngineRenderPreview;

	public void setProject(CWProject project)
	{
		mEngineRenderPreview.setProject(project);
	}

	@Override
	public void render(ICanvas canvas, int width, int height)
	{
		render(canvas, width, height, null);
	}

	@Override
	public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> progress)
	{
		ProjectDocument doc = mEngineRenderPreview.getData();
		if (doc == null)
		{
			return;
		}
		List<Group> groups = doc.getGroups();
		if (!groups.isEmpty())
		{
			mEngineRenderPreview.drawGroupPreview(canvas, groups.get(0).getId(), width, height, null, progress);
		}
	}

	/**
	 * Lets go of the render engine; it may be the editor's own, so it is not destroyed here.
	 */
	@Override
	public void destroy()
	{
		mEngineRenderPreview = null;
	}
}
