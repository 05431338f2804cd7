package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.project.CWProject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

/**
 * The product name of a project (the editor name of its first article), remembered per project.
 * It loads the project, so not on the main thread.
 */
public class ArticleNameUtil {

	private final Context mContext;
	private final Map<String, String> mNames = new HashMap<>();

	public ArticleNameUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Empty when the project or its article cannot be found.
	 */
	public synchronized String getArticleName(String projectId) {
		String name = mNames.get(projectId);
		if (name != null) {
			return name;
		}
		name = "";
		try {
			Result<? extends CWProject<?>, DSErr> project = AbsApplicationCewe.getWorkspace(mContext).load(projectId);
			if (project.isOk()) {
				try {
					List<Integer> articleIds = project.get().getArticleIds();
					if (!articleIds.isEmpty()) {
						name = UtilArticles.getEditorName(mContext, articleIds.get(0));
					}
				} finally {
					project.get().destroy();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return name;
		} catch (RuntimeException e) {
			LoggerFactory.getLogger(ArticleNameUtil.class).warn("no article name for project {}", projectId, e);
		}
		mNames.put(projectId, name);
		return name;
	}
}
