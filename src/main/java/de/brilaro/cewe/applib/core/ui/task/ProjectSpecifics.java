package de.brilaro.cewe.applib.core.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.ReviewHandler;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheck;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.Forked;

import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Procedure;

/**
 * Statischer Zugriff auf die projektabhängigen Unterscheidungen, die von der gesetzten Instanz von
 * {@link IProjectSpecifics} umgesetzt werden.
 */
public class ProjectSpecifics {
	/**
	 * This stays null until setInstance is called. Every static method below dereferences it, so
	 * any call made earlier throws a NullPointerException.
	 */
	private static IProjectSpecifics sInstance;

	/**
	 * A later call replaces the instance for all following calls. Nothing prevents passing null.
	 */
	public static void setInstance(IProjectSpecifics specifics) {
		sInstance = specifics;
	}

	public static IPriceListSpecifics getPricelistSpecifics() {
		return sInstance.getPricelistSpecifics();
	}

	/**
	 * Prüft, ob der angegebene Artikel unterstützt wird.
	 *
	 * @param context
	 * 		Kontext
	 * @param article
	 * 		Artikel
	 * @param isXLP
	 *
	 * @return false, wenn der Artikel nicht unterstützt wird
	 */
	public static boolean isArticleSupported(Context context, int article, boolean isXLP) {
		return sInstance.isArticleSupported(context, article, isXLP);
	}

	public static List<Integer> getSupportedArticles(Context context, ArticleCategory... categories) {
		return sInstance.getSupportedArticles(context, categories);
	}

	public static boolean convertToSupportedArticles(Context context, CWProject project) {
		return sInstance.convertToSupportedArticles(context, project);
	}

	/**
	 * Gibt einen benutzerfreundlichen Namen für einen speziellen Artikel zurück.
	 *
	 * @param context
	 * 		Kontext
	 * @param article
	 * 		Id des Artikels
	 *
	 * @return ein benutzerfreundlicher String
	 */
	public static String getArticleTitle(Context context, int article) {
		return sInstance.getArticleTitle(context, article);
	}

	public static void switchToPhotobookStyleChooser(UIController ctrl, InfoAssistent newPhotobook) {
		sInstance.switchToPhotobookStyleChooser(ctrl, newPhotobook);
	}

	/**
	 * The orderEverywhere flag is forwarded unchanged into the parameter the interface calls
	 * recentChangesMustBeSaved.
	 */
	public static void switchToUIS(UIStates.UIDirection dir, UIController ctrl, String userTitle, Class classToShow,
			boolean orderEverywhere, View... sharedElements) {
		sInstance.switchToUIS(dir, ctrl, userTitle, classToShow, orderEverywhere, sharedElements);
	}

	public static void switchToUIS(UIStates.UIDirection dir, UIController ctrl, String userTitle, CWProject project,
			boolean orderEverywhere, View... sharedElements) {
		sInstance.switchToUIS(dir, ctrl, userTitle, project, orderEverywhere, sharedElements);
	}

	public static void switchToUISEditor(UIStates.UIDirection dir, UIController ctrl, String userTitle,
			CWProject project, boolean orderEverywhere, View... sharedElements) {
		sInstance.switchToUISEditor(dir, ctrl, userTitle, project, orderEverywhere, sharedElements);
	}

	/**
	 * This is the only synchronized method here, so concurrent calls to it run one at a time. It
	 * is not serialized against the other static methods.
	 */
	public synchronized static void switchToUIS(UIStates.UIDirection dir, UIController ctrl, String userTitle,
			int factoryId, boolean orderEverywhere, ModUriAdditionalProjectContent modUriContent,
			View... sharedElements) {
		// Callers are expected to be off the main thread. The check runs before anything is
		// delegated.
		main.assertNotInMain();
		sInstance.switchToUIS(dir, ctrl, userTitle, factoryId, orderEverywhere, modUriContent, sharedElements);
	}

	public static void switchToUISPostcard(UIStates.UIDirection dir, UIController controller, String userTitle,
			CWProject project, boolean orderEverywhere, boolean skipIntro, View... sharedElements) {
		sInstance.switchToUISPostcard(dir, controller, userTitle, project, orderEverywhere, skipIntro, sharedElements);
	}

	public static void switchToUISPhotobook(UIStates.UIDirection dir, UIController ctrl, String userTitle,
			CWProject projectToDraw, boolean orderEverywhere, View... sharedElements) {
		sInstance.switchToUISPhotobook(dir, ctrl, userTitle, projectToDraw, orderEverywhere, sharedElements);
	}

	public static void switchToUISPrintList(UIStates.UIDirection dir, UIController ctrl, String userTitle,
			CWProject project, boolean showOrderButton, boolean alwaysFixCopies, String deeplinkParams,
			View...sharedElements) {
		// showOrderButton is passed into the interface parameter named saveChanges.
		sInstance.switchToUISPrintList(dir, ctrl, userTitle, project, showOrderButton, alwaysFixCopies, deeplinkParams,
				sharedElements);
	}

	public static void showProjectIssues(Context context, CWProject project, List<Issue> issues,
			Procedure<List<Issue>> checkoutAfterIssuesFixedProc, Runnable toFulfillmentAction,
			Runnable upsellWithoutSelection) {
		sInstance.showProjectIssues(context, project, issues, checkoutAfterIssuesFixedProc, toFulfillmentAction,
				upsellWithoutSelection);
	}

	/**
	 * Erzeugt einen ProjektCheck für das angegebene Projekt.
	 *
	 * @param context
	 * 		Kontext
	 * @param project
	 * 		Projekt für den Check
	 *
	 * @return wie angefordert
	 */
	public static ProjectCheck getProjectCheck(Context context, CWProject project) {
		return sInstance.getProjectCheck(context, project);
	}

	public static IArtworkDrawer createArtworkDrawer(UIController controller, IGraphics graphics, CWProject project,
			GroupId ignoreGroup) {
		return sInstance.createArtworkDrawer(controller, graphics, project, ignoreGroup);
	}

	public static IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe drawer,
			CWProject project) {
		return sInstance.createProductPreviewEngine(controller, drawer, project);
	}

	public static void switchToUISStart(UIStates.UIDirection dir, UIController controller,
			AbsActivityCewe.TabStrategy tabStrategy) {
		sInstance.switchToUISStart(dir, controller, tabStrategy);
	}

	public static void switchToUISStart(UIStates.UIDirection dir, UIController controller) {
		sInstance.switchToUISStart(dir, controller);
	}

	public static void switchToUISStart(UIStates.UIDirection dir, UIController controller, String uisTitle) {
		sInstance.switchToUISStart(dir, controller, uisTitle);
	}

	public static void switchToUISPriceList(UIStates.UIDirection dir, UIController ctrl, String userTitle,
			List<PriceListCategories> categories, ArticleCategory initialCategory, CWProject preSelectedArticle) {
		sInstance.switchToUISPriceList(dir, ctrl, userTitle, categories, initialCategory, preSelectedArticle);
	}

	public static void switchToUISDevelopment(UIStates.UIDirection dir, UIController ctrl) {
		sInstance.switchToUISDevelopment(dir, ctrl);
	}

	public static void switchToUISMyAccount(UIStates.UIDirection dir, UIController ctrl) {
		sInstance.switchToUISMyAccount(dir, ctrl);
	}

	public static void downloadRequirements(UIController ctrl, CWProject proj) throws Exception {
		// The facade name and the interface name differ; this forwards to downloadRequisites.
		sInstance.downloadRequisites(ctrl, proj);
	}

	public static void switchToUISPhotobookTitle(UIStates.UIDirection dir, UIController ctrl,
			InfoAssistent assistent) {
		sInstance.switchToUISPhotobookTitle(dir, ctrl, assistent);
	}

	public static void checkForStartscreenOrdersFromDeeplink(Context ctx) {
		sInstance.checkForStartscreenOrdersFromDeeplink(ctx);
	}

	/**
	 * This function will return the correct instance of the subclass of {@link AbsProjectModel}.
	 */
	public static <T extends CWProjectPPM<? extends ProjectDocument>> AbsProjectModel<T> getEditorProjectModel(
			Context context, T project, GroupId previousGroup) {
		return sInstance.getEditorProjectModel(context, project, previousGroup);
	}

	/**
	 * This function will return the correct instance of the subclass of {@link AbsProjectModel}
	 * the same way as {@link #getEditorProjectModel(Context, CWProjectPPM, GroupId)}.
	 * The only difference is that the previous group will be null.
	 */
	public static <T extends CWProjectPPM<? extends ProjectDocument>> AbsProjectModel<T> getEditorProjectModel(
			Context context, T project) {
		// Passing null is allowed; the interface documents previousGroup as nullable.
		return getEditorProjectModel(context, project, null);
	}

	public static View createDfmOrderCodeView(Context context,
			Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderCodes, Runnable addCodeAction,
			Runnable moreInformationAction) throws InterruptedException {
		return sInstance.createDfmOrderCodeView(context, orderCodes, addCodeAction, moreInformationAction);
	}

	public static Intent getLaunchIntent(Context context) {
		return sInstance.getLaunchIntent(context);
	}

	/**
	 * After the checkout the user should go back to the start
	 *
	 * @param activity
	 * 		the activity in which the method is being called
	 */
	public static void backToStartAfterCheckout(Activity activity, AbsActivityCewe.TabStrategy tabStrategy) {
		// The restart and the finishing of the given activity happen only inside the callback
		// handed to triggerFlow. If the callback is never invoked, the user stays where they are.
		ReviewHandler reviewHandler = new ReviewHandler(activity, Forked::forkRun);
		reviewHandler.triggerFlow(activity, () -> {
			goBackToStart(activity, tabStrategy);
			activity.finish();
		});
	}

	private static void goBackToStart(Context context, AbsActivityCewe.TabStrategy tabStrategy) {
		// This assumes the controller's activity is an AbsActivityCewe, otherwise the cast throws.
		// That activity may be a different object from the context passed in.
		AbsActivityCewe activityCewe = (AbsActivityCewe) UIController.getInstance(context).getActivity();
		// An activity that is already finishing or destroyed is left alone, so its services are
		// not stopped twice and finish is not repeated.
		if (!activityCewe.isFinishing() && !activityCewe.isDestroyed()) {
			// Services registered for Activity are stopped before the activity finishes.
			activityCewe.getServiceContainer().stop(Activity.class);
			activityCewe.finish();
		}

		// remember or reset the tab the start screen opens with
		if (tabStrategy == AbsActivityCewe.TabStrategy.GO_TO_PROJECTS_TAB) {
			// GO_TO_PROJECTS_TAB stores 1 as the active tab. Any other strategy, including null,
			// removes the saved tab, so the start screen opens with its default.
			UtilStartscreenNew.saveActiveTab(context, 1);
		} else {
			UtilStartscreenNew.removeSavedActiveTab(context);
		}

		// actually restarting / navigating to the app:
		Intent intent = ProjectSpecifics.getLaunchIntent(context);
		// clear the existing task before starting
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// This is started before the caller's activity.finish() in backToStartAfterCheckout.
		context.startActivity(intent);
	}

	/**
	 * Implemented once per app flavour and installed through ProjectSpecifics.setInstance. UICtrl
	 * lets an implementation take its own UIController subclass.
	 */
	public interface IProjectSpecifics<UICtrl extends UIController> {
		/**
		 * Gibt die Instanz des PriceListSpecifics zurück
		 *
		 * @return PriceListSpecifics
		 */
		IPriceListSpecifics getPricelistSpecifics();

		/**
		 * Siehe gleichnamige statische Methode.
		 */
		boolean isArticleSupported(Context context, int article, boolean isXLP);

		/**
		 * Passt die Artikelinformationen des Projektes an unterstützte Artikel an.
		 */
		boolean convertToSupportedArticles(Context context, CWProject project);

		/**
		 * Gibt die unterstützten Artikel der angegebenen Kategorien zurück.
		 *
		 * @param categories
		 * 		Kategorien
		 *
		 * @return die unterstützten Artikel
		 */
		List<Integer> getSupportedArticles(Context context, ArticleCategory... categories);

		/**
		 * Siehe statische Methode
		 */
		String getArticleTitle(Context context, int article);

		/**
		 * Switcht zum Photobook Layout chooser
		 */
		void switchToPhotobookStyleChooser(UICtrl controller, InfoAssistent newPhotobook);

		/**
		 * Switcht in ein UIS der angegebenen Klasse.
		 *
		 * @param dir
		 * 		Animation Richtung
		 * @param controller
		 * 		Controller
		 * @param userTitle
		 * 		Titel (für UI)
		 * @param classToShow
		 * 		Klasse des anzuzeigenden UIS
		 */
		void switchToUIS(UIStates.UIDirection dir, UICtrl controller, String userTitle, Class classToShow,
				boolean recentChangesMustBeSaved, View... sharedElements);

		/**
		 * Zeigt ein UIS für das gegebene Projekt an.
		 *
		 * @param dir
		 * 		Animation Richtung
		 * @param controller
		 * 		Controller
		 * @param userTitle
		 * 		Titel (für UI)
		 * @param project
		 * 		Projekt, welches dargestellt werden soll
		 */
		void switchToUIS(UIStates.UIDirection dir, UICtrl controller, String userTitle, CWProject project,
				boolean recentChangesMustBeSaved, View... sharedElements);

		/**
		 * By default the editor switch is identical to the project overload of switchToUIS.
		 * Override it only when the editor needs a different target.
		 */
		default void switchToUISEditor(UIStates.UIDirection dir, UICtrl controller, String userTitle,
				CWProject project, boolean recentChangesMustBeSaved, View... sharedElements) {
			switchToUIS(dir, controller, userTitle, project, recentChangesMustBeSaved, sharedElements);
		}

		void switchToUISCalendar(UIStates.UIDirection dir, UICtrl controller, String userTitle,
				CWProject project, boolean recentChangesMustBeSaved, View... sharedElements);

		void switchToUIS(UIStates.UIDirection dir, UICtrl controller, String userTitle, int project,
				boolean recentChangesMustBeSaved, ModUriAdditionalProjectContent modUriContent,
				View... sharedElements);

		void switchToUISPostcard(UIStates.UIDirection dir, UICtrl controller, String userTitle, CWProject project,
				boolean recentChanges, boolean skipIntro, View... sharedElements);

		void switchToUISPhotobook(UIStates.UIDirection dir, UICtrl controller, String userTitle, CWProject project,
				boolean recentChangesMustBeSaved, View... sharedElements);

		void switchToUISPrintList(UIStates.UIDirection dir, UICtrl uiController, String s, CWProject cwProject,
				boolean saveChanges, boolean alwaysFixCopies, String deeplinkParams, View... sharedElements);

		/**
		 * Zeigt einen Überprüfungsdialog mit gefundenen Fehlern an.
		 *
		 * @param context
		 * 		Kontext
		 * @param project
		 * 		Projekt, zu welchem die Issues gehören
		 * @param issues
		 * 		Issues
		 * @param checkoutAfterIssuesFixedProc
		 * 		Checkout procedure will be called after all issues were fixed
		 * @param toFulfillmentAction
		 * 		Action, die nach Annahme durch den Benutzer ausgeführt wird
		 * @param upsellWithoutSelection
		 * 		Action που εκτελείται εαν ο χρήστης επιλέξει το κουμπί "χωρίς" στο upsell screen
		 */
		void showProjectIssues(Context context, CWProject project, List<Issue> issues, Procedure<List<Issue>>
							checkoutAfterIssuesFixedProc, Runnable toFulfillmentAction, Runnable upsellWithoutSelection);

		ProjectCheck getProjectCheck(Context context, CWProject project);

		IArtworkDrawer createArtworkDrawer(UICtrl controller, IGraphics drawer, CWProject project,
				GroupId ignoreGroup);

		IProductPreviewEngine createProductPreviewEngine(UICtrl controller, PRE_Cewe drawer, CWProject project);

		void switchToUISStart(UIStates.UIDirection uiDirection, UICtrl uiController,
				AbsActivityCewe.TabStrategy tabNavigationStrategy);

		void switchToUISStart(UIStates.UIDirection uiDirection, UICtrl uiController);

		/**
		 * The facade passes a UIS title into this parameter despite its name.
		 */
		void switchToUISStart(UIStates.UIDirection uiDirection, UICtrl uiController,
				String tabNavigationStrategy);

		/**
		 * Unlike the other switches, this one takes a plain UIController rather than UICtrl.
		 */
		void switchToUISPriceList(UIStates.UIDirection uiDirection, UIController uiController, String userTitle,
				List<PriceListCategories> categories, ArticleCategory initialCategory,
				CWProject preSelectedArticle);

		void switchToUISDevelopment(UIStates.UIDirection uiDirection, UICtrl uiController);

		void switchToUISMyAccount(UIStates.UIDirection uiDirection, UICtrl uiController);

		void downloadRequisites(UICtrl uiController, CWProject cwProject) throws Exception;

		void switchToUISPhotobookTitle(UIStates.UIDirection uiDirection, UICtrl uiController,
				InfoAssistent infoAssistent);

		/**
		 * The default does nothing, so implementations without deeplink orders need not override
		 * it.
		 */
		default void checkForStartscreenOrdersFromDeeplink(Context ctx) {
		}

		/**
		 * This function will return the correct instance of the subclass of {@link AbsProjectModel}
		 *
		 * @param context
		 * 		a context
		 * @param project
		 * 		the project which we want a projectModel of
		 * @param previousGroup
		 * 		the previous {@link GroupId}, may be null
		 */
		<T extends CWProjectPPM<? extends ProjectDocument>> AbsProjectModel<T> getEditorProjectModel(
				Context context, T project, GroupId previousGroup);

		/**
		 * Creates the view showing the order codes.
		 */
		View createDfmOrderCodeView(final Context context,
				final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderCodeBundles,
				final Runnable addOrderCode, final Runnable learnMore) throws InterruptedException;

		Intent getLaunchIntent(Context context);
	}
}
