/*
 * Runs the photobook editor screen on top of the generic editor state. It wraps the loaded project
 * in a BookEditor and shares it with the page engine controller and the drag-and-drop bar
 * controller. It supplies page navigation rules and the product configuration view with its
 * background price text. Behind a console flag, three spinners pick a new article id, and applying
 * it rescales all content when the page aspect ratio changes. The bar controller must exist before
 * init runs, and the spinners must be built by addSpecificsToConfigView before
 * onChangedConfigurations reads them.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.view.ViewKt;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.form.TextViewWithHint;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.UtilIssue;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.core.utils.refinement.DeviceRotationSensorManager;
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook.BarControllerPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewCoverResourceProviderPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewPaperResourceProviderPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

/**
 * Photobook editor state; the generic editor drives the lifecycle and calls back into the
 * overrides below for padding, navigation, the bars, configuration and checks.
 */
public class UIS_EditorPhotobook extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentBook, PrjEngineCtrlPhotobook>
{
   /**
    * Edit session over the project document, created in init and shared with the bar controller
    * and the engine controller.
    */
   private BookEditor mBookEditor;
   /**
    * Assigned only by createBarController; init, the page listeners, undo/redo and configuration
    * changes all dereference it.
    */
   private BarControllerPhotobook mBarControllerPhotobook;
   
   public UIS_EditorPhotobook(UIController controller, String projectParamName, CWProject<ProjectDocumentBook> project, boolean longOp, View... externalSourceObjects) throws SwitchingException
   {
      // The editor context comes from the state being left: opening from the photobook overview
      // gives Overview, any other state gives Legacy.
      super(controller, projectParamName, project, longOp, from(controller.getCurrentUIS()), externalSourceObjects);
      // Runs after the superclass constructor, so the book editor is built once the project and
      // its data are available.
      init(controller);
   }

   /**
    * Only the state class matters here; a null state also fails the instanceof test and yields
    * Legacy.
    */
   static EditorContext from(AbsUserInterfaceState currentUIS)
   {
      if (currentUIS instanceof UIS_PhotobookOverview)
         return EditorContext.Overview;
      return EditorContext.Legacy;
   }

   /**
    * Restores the editor from saved instance state, then performs the same init as a fresh start.
    */
   public UIS_EditorPhotobook(UIController controller, Bundle savedInstanceState) throws SwitchingException, InterruptedException
   {
      super(controller, savedInstanceState);
      init(controller);
   }
   
   private void init(UIController controller)
   {
      // Builds the book editor from the resources factory, the project document and the project
      // itself.
      mBookEditor = BookEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), getProjectData(), (CWProjectBook)getProject());
      mBookEditor.setTextNonEditablePageDisclaimer(getRString(R.string.pb_page_empty), getRString(R.string.pb_page_cantmodify));
      // mBarControllerPhotobook is set only in createBarController, so this line needs that
      // callback to have run before init.
      mBarControllerPhotobook.setBookEditor(mBookEditor);
      
      // Page count is repaired right after the editor exists, so later navigation sees a valid
      // number of groups.
      fixPageCount();
      
      // Attached here and detached in release, so each editor instance pairs one attach with one
      // detach.
      DeviceRotationSensorManager.INSTANCE.attach(controller.getContext());
  
      // On every switch to another group, the open bars are refreshed so they show content for the
      // new page.
      addGroupIdChangeListener((newGrpId -> {
         mBarControllerPhotobook.refreshOpenBars();
      }));
   }

   /**
    * Flattens the planes of all issues and acts on the first left or right page-cut plane it
    * finds. It returns whether the switch to the previous or next subgroup succeeded. Other plane
    * ids are skipped, and it returns false when no cut plane occurs.
    */
   protected boolean switchToIssuesPlane(List<Issue> issues)
   {
      List<Plane> planes = Collections.flatMap(issues, UtilIssue::getPlanes);

      for (Plane plane : planes) {
         switch (plane.getId()) {
            case LeftPageCut:
               return getPrjEngineCtrl().trySwitchToPrevSubgroup(false, false);
            case RightPageCut:
               return getPrjEngineCtrl().trySwitchToNextSubgroup(false, false);
         }
      }
      return false;
   }

   @Override
   protected void onIssuesAction(List<Issue> result)
   {
      super.onIssuesAction(result);

      // Runs after the base handling, so the view moves to the page side of the first cut issue;
      // the boolean result is not used.
      switchToIssuesPlane(result);

   }

   /**
    * Lets the book editor add missing pages, then tells the user how many were added. The count is
    * doubled because each missing group is a double page: three missing groups show 6.
    */
   protected void fixPageCount()
   {
      try {
         List<GroupId> missingPages = mBookEditor.fixPageCount();

         // Both a null and an empty result mean nothing was added, and no dialog is shown.
         if (missingPages!=null && !missingPages.isEmpty())
         {
            Dlg.buildMessage(getContext())
               .setMessage(TextRes.from(
                  getContext().getResources().getString(R.string.pb_missing_pages_for_page_step_message_add_pages_auto, 2*missingPages.size())))
               .addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener()
               {
                  @Override
                  public void onClick(Dialog dialog)
                  {
                     dialog.dismiss();
                  }
               })
            .create()
            .show();
         }
      }
      catch (InterruptedException e)
      {
         // An interrupt while fixing pages is only printed; init continues without a dialog.
         e.printStackTrace();
      }
   }
   
   
   @Override
   protected void setPrjEnginePadding(GroupId grpId)
   {
      //right and left horizontal padding variation depending on grpId (Cover vs. Double page)
      int screenPaddingUp =  UIProperties.dipToPix(8f);
      // Horizontal padding is 40dp for double pages and 12dp for the cover, converted to pixels.
      // Top padding is a fixed 8dp, and bottom padding equals the solid height of the navigation
      // bar, so the page is not drawn under it.
      int screenPaddingDp = 40;
      if (grpId == GroupId.Cover)
         screenPaddingDp = 12;
      int screenPaddingHorizontal =  UIProperties.dipToPix(screenPaddingDp);
      
      getPrjEngineCtrl().setPadding(
         screenPaddingHorizontal, screenPaddingUp, 
         screenPaddingHorizontal, mViewNavigation.getSolidHeight());
   }
   
   
   @Override
   protected IProjectNavigation getPrjNavigation()
   {
      // Anonymous navigation adapter that reads live data on each call and caches nothing, so
      // added or removed pages show up right away.
      return new IProjectNavigation()
      {
         @Override
         public int getGroupCount()
         {
            return getProjectData().getGroups().size();
         }
         
         @Override
         public GroupId getCurrentGrpId()
         {
            // The engine controller can still be null early in the lifecycle, and then there is no
            // current group.
            if (getPrjEngineCtrl() == null)
               return null;
            return getPrjEngineCtrl().getCurrentPrjGrpId();
         }
  
         @Override
         public GroupId getGroupIdCover()
         {
            return GroupId.Cover;
         }
         
         @Override
         public List<GroupId> getGroupIdsOrdered()
         {
            // Same null guard as above; callers get null instead of an ordered list while no
            // engine controller exists.
            if (getPrjEngineCtrl() == null)
               return null;
            
            return getPrjEngineCtrl().getGroupIdsOrdered();
         }
         
         // Removability is checked against the live ordered list, so whichever group is currently
         // last stays fixed.
         @Override
         public boolean isGroupRemovable(GroupId groupId)
         {
            //cover, first and last double page are fixed
            return groupId != GroupId.Cover && groupId != GroupId.DoublePage0
               && groupId != getGroupIdsOrdered().get(getGroupIdsOrdered().size() - 1);
         }
         
         @Override
         public boolean isGroupMovable(GroupId groupId)
         {
            // Same rule as removal: the cover, the first double page and the last group keep their
            // positions.
            return groupId != GroupId.Cover && groupId != GroupId.DoublePage0
               && groupId != getGroupIdsOrdered().get(getGroupIdsOrdered().size() - 1);
         }
         
         @Override
         public GroupState getGroupState(GroupId groupId)
         {
            // Delegates to the base rule for user areas and adds no photobook-specific state.
            return getGroupStateForUserAreas(groupId);
         }
         
         @Override
         public String getFormattedPageNumber(int pageNumber)
         {
            // Maps a group index to page labels. 0 is the cover string and 1 is "1". With five
            // groups, index 4 is the last one and shows "6". Index 2 shows "2 / 3" and index 3
            // shows "4 / 5", because the double page at index n holds pages 2n-2 and 2n-1.
            if (pageNumber == 0)
               return getContext().getString(R.string.book_cover);
            else if (pageNumber == 1)
               return "" + pageNumber;
            else if (pageNumber == getGroupCount() - 1)
               return "" + (2 * pageNumber - 2);
            else
               return "" + (2 * pageNumber - 2) + " / " + (2 * pageNumber - 1);
         }
      };
   }
   
   
   @Override
   protected AbsBarController createBarController(String cwprojectfile, UIS_Editor editorState, DnDViewLayer dndViewLayer, ViewBarTools viewBarTools, DnDContext dndContext)
   {
      // Keeps the created controller in a field as well as returning it, so photobook-specific
      // calls such as setBookEditor and resetLayouts can reach it.
      mBarControllerPhotobook = new BarControllerPhotobook(editorState, dndViewLayer, viewBarTools, dndContext, getProjectData().getEditorSettings());
      return mBarControllerPhotobook;
   }
   
   
   @Override
   protected void onCheckSuccess(CWProject<ProjectDocumentBook> checkedProject)
   {
      //add to shoppingcart and goto shoppingcart state
      UtilProject.addProjectToCart(getContext(), checkedProject);
      // The next state is given as a supplier, so the shopping cart state is created only when the
      // switch happens.
      setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
   }
   
   
   @Override
   protected PrjEngineCtrlPhotobook createPrjEngineCtrl(UIController uiController)
   {
      // Hands the engine controller the mBookEditor value held at this moment, so the same edit
      // session backs page rendering.
      PrjEngineCtrlPhotobook prjEngineCtrlPhotobook = new PrjEngineCtrlPhotobook(uiController, getImageController(), getProject(), mBookEditor);
  
      // Keeps the navigation and the file picker in step with page changes made through the engine
      // controller.
      prjEngineCtrlPhotobook.setListener(new PrjEngineCtrlPhotobook.ListenerPrjEngineCtrlPhotobook()
      {
         @Override
         public void onPageAdded(List<GroupId> addedIds)
         {
            //register additional groups
            for (GroupId grpId : addedIds)
            {
               // Each added group is registered one by one so the navigation can show it.
               mViewNavigation.onGroupAdded(grpId);
            }
         }
         
         @Override
         public void onPageRemoved(List<GroupId> removedIds)
         {
            //unregister additional groups
            for (GroupId grpId : removedIds)
            {
               mViewNavigation.onGroupRemoved(grpId);
            }
            
            // Removing pages can drop used images, so the picker selection is recomputed.
            mBarControllerPhotobook.updateFilePickerSelection(true);
         }
  
         @Override
         public void onSinglePageRemoved(GroupId groupId)
         {
            // Removing a single page takes the same picker update without any change to navigation
            // groups.
            mBarControllerPhotobook.updateFilePickerSelection(true);
         }
      });
      
      return prjEngineCtrlPhotobook;
   }
   
   
   @Override
   protected String getConfigTitle()
   {
      return getRString(R.string.pl_product_photobook);
   }

   /**
    * Set only while the development spinners are built; undo/redo and release use it when it is
    * non-null.
    */
   private ViewConfiguration viewConfiguration;

   /**
    * Picks the first size category of the current article for the price list. Any exception falls
    * back to the first article category of the first price list group. A list with no size
    * category returns null without taking the fallback.
    */
   @Override
   protected ArticleCategory getPriceListSelectedCategory()
   {
      try
      {
         int articleId = getProjectData().getArticleIdAsInt();
         ArticleProvider articleProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
      
         List<ArticleCategory> articleCategories = articleProvider.getArticleCategories(articleId);
          return getSpecificArticleCategory(articleCategories);
         
         
      }
      catch(Exception e)
      {
         //error, possibly null articleId or Categories, return first Category of Photobooks
         e.printStackTrace();
         return PriceListCategories.allCategories().get(0).getArticleCategories()[0];
      }
   }
   
   
   /**
    * Shows a placeholder, then computes the price description on a forked thread and posts it back
    * to the main thread. There the view gets the text and is hidden if the text is empty.
    */
   private static void createInfoText(Context context, ProjectDocumentBook projectData, TextViewWithHint priceinfo)
   {
      priceinfo.setText(R.string.ph_calculate_price);
      Forked.forkRunIgnoreInterrupt(() -> {
         String priceDescription = UtilPhotobook.getPriceDetails(context, projectData).getPriceWithQuantitiesDescription(context);
         
         main.runLater(() -> {
            priceinfo.setText(priceDescription);
            ViewKt.setVisible(priceinfo, !priceDescription.isEmpty());
         });
      });
   }
   
   
   private SpinnerWithHint mSizesSpinner;
   private SpinnerWithHint mPapersSpinner;
   private SpinnerWithHint mCoverSpinner;
   
   /**
    * Adds read-only rows for cover, paper, page count and price, plus three editable spinners when
    * the console feature is on. One catch covers everything, so on failure the rows added before
    * the error stay and the rest are skipped.
    */
   @Override
   protected void addSpecificsToConfigView(ViewConfiguration viewConfiguration)
   {
      try
      {
         // The category, cover and papers are looked up from the numeric article id of the current
         // project.
         int articleId = getProjectData().getArticleIdAsInt();
         ArticleProvider articleProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
         ArticleCategory category = getSpecificArticleCategory(articleProvider.getArticleCategories(articleId));
         ArticleCover cover = articleProvider.getCover(articleId);
         
         //current cover
         TextViewWithHint currentCover = new TextViewWithHint(mContext);
         currentCover.setHint(R.string.as_timeline_cover);
         currentCover.setText(ViewCoverResourceProviderPhotobook.getCoverString(cover));
         viewConfiguration.addView(currentCover);
         
         //current paper (find the paper which corresponds to the current articleId)
         Map<ArticlePaper, Integer> paperMap = articleProvider.getPapers(category, cover);
         ArticlePaper currentPaper = null;
         // Reverse lookup: the paper whose mapped article id equals the current one. If none
         // matches, currentPaper stays null and goes to getPaperString as null.
         for (ArticlePaper paperKey : paperMap.keySet())
         {
            if (paperMap.get(paperKey) == articleId)
            {
               currentPaper = paperKey;
               break;
            }
         }
         
         TextViewWithHint currentPaperTV = new TextViewWithHint(mContext);
         currentPaperTV.setHint(R.string.as_timeline_paper);
         currentPaperTV.setText(ViewPaperResourceProviderPhotobook.getPaperString(currentPaper));
         viewConfiguration.addView(currentPaperTV);
         
         // pages
         TextViewWithHint pages = new TextViewWithHint(mContext);
         pages.setHint(R.string.pb_configurations_pages);
         // The single page count of the edit session, not the number of groups.
         pages.setText("" + mBookEditor.getSinglePages());
         viewConfiguration.addView(pages);
         
         //add priceinfo
         TextViewWithHint priceinfo = new TextViewWithHint(mContext);
         priceinfo.setHint(getContext().getString(R.string.price_details));
         // Runs asynchronously, so the view is added before its final text arrives.
         createInfoText(getContext(), mBookEditor.getDocument(), priceinfo);
         viewConfiguration.addView(priceinfo);
         
         
         //--- development ---
         if (ViewManagementConsole.featureChangePhotobookSettingsEnabled())
         {
            //add development spinners
            this.viewConfiguration = viewConfiguration;
   
            //but a list of all covers of the category
            Map<ArticleCover, Integer> coverMap = articleProvider.getCovers(category);
   
            //search all photobook categories (reduce duplicates)
            //and the current sizeCategory from articleId
            List<ArticleCategory> sizeCategories = new ArrayList<>();
            ArticleCategory currentCategory = null;
            try
            {
               // Collects every non-aspect category of every photobook article, keeping the first
               // occurrence of each, so each size appears once in the spinner.
               for (int currentArticleId : articleProvider.getArticles(ArticleCategory.Photobook))
               {
                  for (ArticleCategory category1 : articleProvider.getArticleCategories(currentArticleId))
                  {
                     if (!isAspectCategory(category1) && !sizeCategories.contains(category1))
                        sizeCategories.add(category1);
                  }
               }
   
   
               // The loop keeps overwriting, so the current size is the last non-aspect category
               // of the current article, or null if there is none.
               for (ArticleCategory category1 : articleProvider.getArticleCategories(articleId))
               {
                  if (!isAspectCategory(category1)) //filter aspect ratios
                     currentCategory = category1;
               }
   
            }
            catch (EntityNotFoundException e)
            {
               // A lookup failure leaves the lists partly filled and the spinners are still built.
               LoggerFactory.getLogger(getClass()).warn("failed to retrieve Category or Paper for " + articleId, e);
            }
            
            List<ArticlePaper> paperList = new ArrayList<>(paperMap.keySet());
            List<ArticleCover> coverList = new ArrayList<>(coverMap.keySet());
   
   
            DefaultSpinnerStyleArrayAdapter<ArticlePaper> paperAdapter = new DefaultSpinnerStyleArrayAdapter<ArticlePaper>(mContext, android.R.layout.simple_spinner_item, paperList)
            {
               @Override
               protected String getStringForItem(ArticlePaper paper)
               {
                  return "" + paper;
               }
            };
   
            DefaultSpinnerStyleArrayAdapter<ArticleCategory> sizeAdapter = new DefaultSpinnerStyleArrayAdapter<ArticleCategory>(mContext, android.R.layout.simple_spinner_item, sizeCategories)
            {
               @Override
               protected String getStringForItem(ArticleCategory category)
               {
                  return "" + category;
               }
            };
   
            mSizesSpinner = new SpinnerWithHint(mContext);
            mSizesSpinner.setHint(mContext.getString(R.string.size));
            mSizesSpinner.setAdapter(sizeAdapter);
            // indexOf gives -1 when the current category is not in the list.
            mSizesSpinner.setSelection(sizeCategories.indexOf(currentCategory));
            // Each of the three listeners reads all three spinners and only recalculates the price
            // for the combined article id. The project changes only in onChangedConfigurations.
            mSizesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
               {
   
                  ArticlePaper paper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                  ArticleCategory sizeCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
                  ArticleCover coverCategory = (ArticleCover) mCoverSpinner.getSelectedItem();
   
                  int newArticleId = getNewArticleId(paper, sizeCategory, coverCategory);
                  viewConfiguration.calculatePriceWithDifferentArtId(newArticleId);
               }
   
               @Override
               public void onNothingSelected(AdapterView<?> parent)
               {
   
               }
            });
   
            viewConfiguration.addView(mSizesSpinner);
   
            mPapersSpinner = new SpinnerWithHint(mContext);
            mPapersSpinner.setHint(R.string.nav_assistent_paper);
            mPapersSpinner.setAdapter(paperAdapter);
            // Preselects the paper found by the reverse lookup above.
            mPapersSpinner.setSelection(paperList.indexOf(currentPaper));
            mPapersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
               {
                  ArticlePaper paper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                  ArticleCategory sizeCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
                  ArticleCover coverCategory = (ArticleCover) mCoverSpinner.getSelectedItem();
   
                  int newArticleId = getNewArticleId(paper, sizeCategory, coverCategory);
                  viewConfiguration.calculatePriceWithDifferentArtId(newArticleId);
               }
   
               @Override
               public void onNothingSelected(AdapterView<?> parent)
               {
   
               }
            });
   
            viewConfiguration.addView(mPapersSpinner);
   
            DefaultSpinnerStyleArrayAdapter<ArticleCover> coverAdapter = new DefaultSpinnerStyleArrayAdapter<ArticleCover>(mContext, android.R.layout.simple_spinner_item, coverList)
            {
               @Override
               protected String getStringForItem(ArticleCover cover)
               {
                  return "" + cover;
               }
            };
   
            mCoverSpinner = new SpinnerWithHint(mContext);
            mCoverSpinner.setHint(R.string.nav_assistent_cover);
            mCoverSpinner.setAdapter(coverAdapter);
            // Preselects the project's current cover in the list of covers offered for this
            // category.
            mCoverSpinner.setSelection(coverList.indexOf(cover));
            mCoverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int i, long l)
               {
                  ArticlePaper paper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                  ArticleCategory sizeCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
                  ArticleCover coverCategory = (ArticleCover) mCoverSpinner.getSelectedItem();
   
                  int newArticleId = getNewArticleId(paper, sizeCategory, coverCategory);
                  viewConfiguration.calculatePriceWithDifferentArtId(newArticleId);
               }
   
               @Override
               public void onNothingSelected(AdapterView<?> parent)
               {
   
               }
            });
   
            viewConfiguration.addView(mCoverSpinner);
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * True for Portrait, Quadratic, Photobook and Landscape, and false for every other category.
    * Those four are filtered out, so only size categories remain.
    */
   public static boolean isAspectCategory(ArticleCategory category)
   {
      switch (category)
      {
         
         case Portrait:
         case Quadratic:
         case Photobook:
         case Landscape:
            return true;
            
      }
      return false;
   }
   
   
   @Override
   protected void onChangedConfigurations()
   {
      // Reads the spinners, which exist only if addSpecificsToConfigView built them under the same
      // flag.
      if (ViewManagementConsole.featureChangePhotobookSettingsEnabled())
      {
         ArticlePaper paper = (ArticlePaper) mPapersSpinner.getSelectedItem();
         ArticleCategory sizeCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
         ArticleCover coverCategory = (ArticleCover) mCoverSpinner.getSelectedItem();
         
         int newArticleId = getNewArticleId(paper, sizeCategory, coverCategory);
         
         //only perform changes if articleId differs
         if (newArticleId != getProjectData().getArticleIdAsInt())
         {
            //first check if new constuctionManual has the same aspect ratio as the old

            ConstructionManualPhotobook newCM = null;
            try
            {
               newCM = mBookEditor.getResources().getConstructionManualsProvider().getConstructionManualPhotobook(newArticleId);
               ConstructionManualPhotobook oldCM = mBookEditor.getResources().getConstructionManualsProvider().getConstructionManualPhotobook(getProjectData().getArticleIdAsInt());

               // The page aspect ratio is cut width over cut height. For example, 210x297 and
               // 420x594 both give the same double, so only the id changes. A 210x210 page would
               // differ and take the rescaling branch.
               double aspect = ((double) newCM.getProduction().getPages().getCutWidth()) /
                  ((double) newCM.getProduction().getPages().getCutHeight());

               double oldAspect  = ((double) oldCM.getProduction().getPages().getCutWidth()) /
                  ((double) oldCM.getProduction().getPages().getCutHeight());


               if (aspect == oldAspect)
               {
                  //only update ArticleId
                  mBookEditor.changeArticleId(newArticleId,true);
               }
              else
               {
                  //Scale children to new size

                  //Scale Group by Group
                  List<Group> groups = mBookEditor.getGroups(true);

                  // First pass: area positions are computed against the old dimensions while the
                  // old article is still active. The cover uses its base width and cut height, and
                  // a double page uses twice the cut width, so a 210 cut width gives 420.
                  for (Group g : groups)
                  {
                     //Resize Children based on old CM
                     //Width is 2xWidth on double pages
                     int pageWidth = 0;
                     int pageHeight = 0;
                     if (g.getId() == GroupId.Cover )
                     {
                        pageWidth = oldCM.getProduction().getCover().getBaseWidth();
                        pageHeight = oldCM.getProduction().getCover().getCutHeight();
                     }
                     else
                     {
                        pageWidth = 2 * oldCM.getProduction().getPages().getCutWidth();
                        pageHeight = oldCM.getProduction().getPages().getCutHeight();

                     }

                     getPrjEngineCtrl().computeAreaPositions(pageWidth, pageHeight, g);
                  }

                  //Now change articleID
                  mBookEditor.changeArticleId(newArticleId,false);


                  //Resize Children based on new CM
                  for (Group g : groups)
                  {
                     //Width is 2xWidth on double pages
                     int pageWidth = 0;
                     int pageHeight = 0;
                     if (g.getId() == GroupId.Cover)
                     {
                        pageWidth = newCM.getProduction().getCover().getBaseWidth();
                        pageHeight = newCM.getProduction().getCover().getCutHeight();
                     }
                     else
                     {
                        pageWidth = 2 * newCM.getProduction().getPages().getCutWidth();
                        pageHeight = newCM.getProduction().getPages().getCutHeight();

                     }

                     // Second pass, with the same dimension rules taken from the new construction
                     // manual.
                     getPrjEngineCtrl().resizeContentIfNeeded(pageWidth, pageHeight, g);
                  }


               }

            }
            catch (EntityNotFoundException e)
            {
               // A missing construction manual shows an error dialog, and the refresh steps below
               // still run.
               DefaultFutureManager.showExceptionDialog(mContext, e, null, null, null);
            }

            //after that update undo-stack and bar view

            getPrjEngineCtrl().invalidate();
            getPrjEngineCtrl().resetViewMatrix(true);
            getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
            mBarControllerPhotobook.resetLayouts();



         }
      }
      
      
      super.onChangedConfigurations();
   }
   
   /**
    * Looks up the papers offered for the given size and cover. It returns the article id mapped to
    * the chosen paper only if a photobook construction manual exists for it. It returns -1 when
    * the lookup fails, no key matches, or the manual is missing.
    */
   private int getNewArticleId(ArticlePaper newPaper, ArticleCategory sizeCategory, ArticleCover cover)
   {
      ArticleProvider articleProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
  
      Map<ArticlePaper, Integer> paperMap = null;
      try
      {
         paperMap = articleProvider.getPapers(sizeCategory, cover);
      }
      catch (EntityNotFoundException e)
      {
         LoggerFactory.getLogger(getClass()).warn("failed to retrieve Papers for " + sizeCategory, e);
      }
      
      if (paperMap != null)
      {
         for (ArticlePaper paperKey : paperMap.keySet())
         {
            if (paperKey == newPaper)
            {
               //check if we can get a construction manual
               try
               {
                  // Called only to test that the manual exists; the result is discarded, and a
                  // missing manual drops to the catch below.
                  mBookEditor.getResources().getConstructionManualsProvider().getConstructionManualPhotobook(paperMap.get(paperKey));

                  return paperMap.get(paperKey);
               }
               catch (EntityNotFoundException e)
               {
                  //no construction manual for this article, keep searching
               }
            }
         }
      }
      return -1;
   }
   
   /**
    * Returns the first of six size categories in list order: A6Across, A5Across, A4, A4Across,
    * A4Quadratic and XlQuadratic. Returns null when none of them is in the list.
    */
   private ArticleCategory getSpecificArticleCategory(List<ArticleCategory> articleCategoryList)
   {
      //get the first matching size category
      for (ArticleCategory ac : articleCategoryList)
      {
         if (ac == ArticleCategory.A6Across || ac == ArticleCategory.A5Across
            || ac == ArticleCategory.A4 || ac == ArticleCategory.A4Across
            || ac == ArticleCategory.A4Quadratic || ac == ArticleCategory.XlQuadratic)
         {
            return ac;
         }
      }
      return null;
   }
   
   @Override
   protected void onClickActionbarConfigProduct()
   {
      // The save runs off the main thread, then the finally block always posts the dialog opening
      // to the main thread. A failed or interrupted save still opens the configuration.
      Forked.forkRun(
         () ->
         {
            try
            {
               save(false, CWProject.SafeKind.Auto);
            }
            catch (InterruptedException | ExecutionException e)
            {
               //open the config dialog anyway
            } finally
            {
               main.run(() ->
               {
                  // Clears the stored dialog before the superclass handles the click.
                  mDialogConfig = null;
                  super.onClickActionbarConfigProduct();
               });
            }
         }
      );
   }
   
   @Override
   protected void onUndoneRedone(HistoryAction historyAction)
   {
      // Undo and redo can change the article id, so the product name is refreshed from the
      // document's id, parsed as an int, and the bar layouts are reset.
      getPrjEngineCtrl().invalidate();
   
      if (viewConfiguration != null) //refresh productName
         viewConfiguration.updateProductName(Integer.parseInt(mBookEditor.getDocument().getArticleId()));
   
      mBarControllerPhotobook.resetLayouts();
   }
   
   @Override
   protected void release()
   {
      // Base cleanup runs first, then the rotation sensor attached in init is detached and any
      // kept configuration view is destroyed.
      super.release();
      LoggerFactory.getLogger("TESTING").info("Releasing");
      DeviceRotationSensorManager.INSTANCE.detach();
      
      if (viewConfiguration != null)
         viewConfiguration.destroy();
   }
   
   @Override
   protected boolean showActionbarConfigProduct()
   {
      // The photobook editor always shows the product configuration entry in the action bar.
      return true;
   }
}
