package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.shoppingcart.Order;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Checks every project of the cart before the checkout. A project with issues is shown to the user,
 * who either accepts it (it is not checked again while the screen lives) or opens it to fix it.
 */
public abstract class ShoppingCartProjectChecker {

	private static final String KEY_ACCEPTED = "shoppingcart.acceptedProjects";

	protected abstract void onFailure();

	protected abstract void updateView();

	protected abstract Map<String, Object> getTransientStorage();

	protected abstract void openWorkspaceProject(CWWorkspace workspace, String projectID);

	/**
	 * @return true when every project may be ordered as it is
	 */
	public boolean checkProjects(Context context, ProgressWithTextCallback progress) throws InterruptedException {
		CWWorkspace workspace = AbsApplicationCewe.getWorkspace(context);
		List<Order> orders = AbsApplicationCewe.getMCart(context).getCartmanager().getCart().getOrders();
		Set<String> accepted = accepted();
		for (Order order : orders) {
			String id = order.getContentId();
			if (accepted.contains(id)) {
				continue;
			}
			CWProject<?> project = workspace.load(id).getOrNull();
			if (project == null) {
				// the project is gone: the cart must be shown anew
				main.runNow(this::updateView);
				return false;
			}
			List<Issue> issues;
			boolean shown = false;
			try {
				issues = ProjectSpecifics.getProjectCheck(context, project).check(progress);
				shown = !issues.isEmpty();
			} finally {
				if (!shown) {
					project.destroy();
				}
			}
			if (issues.isEmpty()) {
				continue;
			}
			SettableFuture<Boolean> answer = SettableFuture.create();
			main.runNow(() -> UtilProject.showProjectCheck(context, issues, project, nonFixable -> {
			}, () -> answer.set(true), () -> answer.set(false)));
			boolean ok;
			try {
				ok = answer.get();
			} catch (ExecutionException e) {
				main.runNow(this::onFailure);
				return false;
			} finally {
				project.destroy();
			}
			if (!ok) {
				main.runNow(() -> openWorkspaceProject(workspace, id));
				return false;
			}
			accepted.add(id);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private Set<String> accepted() {
		Map<String, Object> storage = getTransientStorage();
		Set<String> accepted = (Set<String>) storage.get(KEY_ACCEPTED);
		if (accepted == null) {
			accepted = new HashSet<>();
			storage.put(KEY_ACCEPTED, accepted);
		}
		return accepted;
	}
}
