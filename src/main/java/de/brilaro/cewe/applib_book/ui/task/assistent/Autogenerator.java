/*
 * Builds photobook projects automatically from a list of photo ids plus an article, style and page
 * settings. Every public entry point fills an InfoAssistent and ends in the private six-argument
 * autoGenerateProject. That method submits one ProgressCallable to Globals.UIExecutor and returns
 * its future at once. The task trims the photos to page capacity and loads the design style. It
 * then creates or reuses a project, optionally builds preview images in parallel, chooses cover
 * candidates and a page distribution, lays out the book, fills the photo bucket and saves. The
 * blocking overloads wait on that future, then render a preview, point the file picker at the
 * cover photo and save the project with status Normal.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;
import com.brilaro.wiz.profiler.ProfilerFactory;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia;
import de.brilaro.cewe.applib.core.photobucket.DataSourcePhotoBucket;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;
import de.brilaro.cewe.applib.core.utils.UtilAutogenerator;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.BookAssistent;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.distribution.BookDistribution;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.app.UtilSystem;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.None;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * All members are static and the class keeps no fields of its own; each generation run installs a
 * fresh BookAssistent.AutoGeneratorConfig before its task is submitted.
 */
public class Autogenerator
{
   /**
    * Generates a small sample book: five pages and only a handful of photos, laid out with the
    * simple single-double-page strategy and never saved. Returns null instead of a future when the
    * calling thread is already interrupted.
    */
   public static ListenableProgressFuture<Float, CWProjectBook> generatePreviewBook( final Context context, InfoAssistent assistent, boolean mockup, final CWProjectBook existingProject, boolean useAlgoHandles)
       throws EntityNotFoundException
   {
      // Every setter below acts on this new instance, so the caller's InfoAssistent keeps its page
      // count and photo selection.
      assistent = new InfoAssistent(assistent);     // create a copy

      // With useAlgoHandles true, the generation passes no user photos and no cover candidates to
      // the layout. It still passes emptyPages as false, because this path always runs asPreview.
      assistent.setEmptyPages(useAlgoHandles);

      // Average photos per page over the full selection, clamped to at least 1 so the sample never
      // falls below one photo per page.
      float avgproductpages = assistent.getSelectedPhotos().size() * 1f / assistent.getNumTotalPages();
      avgproductpages = Math.max(1f, avgproductpages);
      // at least 5 book leafes, plus one
      int num = (int) (Math.min(assistent.getMaxPhotosPerPage(), avgproductpages) * 5f + 1f);
      // Example: 100 photos on 20 pages with at most 4 per page gives avg 5, min(4, 5) * 5 + 1 =
      // 21 photos. This clamp keeps num at or below the selection size, so get(i) below stays in
      // range.
      num = Math.min(num, assistent.getSelectedPhotos().size());

      List<Id> ids = new ArrayList<Id>(num);
      for (int i = 0; i < num; i++)
      {
         // In mockup mode the same placeholder drawable id is added num times, so the sample shows
         // placeholders in place of real photos.
         if (mockup)
         {
            ids.add(DataSourceAndroidRes.createResId("drawable", R.drawable.placedholder_image));
         }
         else
         {
            // Takes the first num photos in selection order; the rest of the selection is not used
            // for the sample.
            ids.add(assistent.getSelectedPhotos().get(i));
         }
      }

      assistent.setSelectedPhotos(ids);
      // The sample is always five pages, whatever page count the caller chose.
      assistent.setNumTotalPages(5);

      if (Thread.currentThread().isInterrupted())
      {
         return null;
      }
      // fullGeneration false skips preview-image creation, remote cover selection and remote
      // layouting. asPreview true skips the final save. A newly created project gets Hidden
      // status.
      return autoGenerateProject(context, assistent, false, existingProject, true);
   }

   /**
    * Full generation into a new project with status Normal, which is saved at the end. The
    * returned future yields the book or fails with the task's exception.
    */
   public static ListenableProgressFuture<Float, CWProjectBook> autoGenerateProject(final Context context, final InfoAssistent assistent) throws EntityNotFoundException
   {
      return autoGenerateProject(context, assistent, true, null, false);
   }

   /**
    * Same as the six-argument form, with no ready-made BookDistribution, so the task builds one
    * itself.
    */
   private static ListenableProgressFuture<Float, CWProjectBook> autoGenerateProject(final Context context, final InfoAssistent assistent, final boolean fullGeneration,
       final CWProjectBook existingProject, final boolean asPreview)
       throws EntityNotFoundException
   {
      return autoGenerateProject(context, assistent, fullGeneration, existingProject, null, asPreview);
   }

   /**
    * Returns as soon as the task is queued. The task writes to settings as it runs: it sets the
    * page count when that count is not positive, and it removes surplus photos from the
    * getSelectedPhotos list.
    */
   private static ListenableProgressFuture<Float, CWProjectBook> autoGenerateProject(final Context context, final InfoAssistent settings, final boolean fullGeneration,
       final CWProjectBook existingProject, final BookDistribution existingBookDistribution, final boolean asPreview)
       throws EntityNotFoundException
   {

      // Resets the BookAssistent generator config before the task is queued, so each run starts
      // from a default configuration.
      BookAssistent.setAutoGeneratorConfig(new BookAssistent.AutoGeneratorConfig());

      // Start time; each later timing log prints the milliseconds elapsed since this point.
      final long rt = System.currentTimeMillis();

      // Read only for the log line below. The task reads these values again because
      // updatePhotobookPageSettings may change them.
      final int num = settings.getSelectedPhotos().size();
      final int pn = settings.getNumTotalPages();
      final int mxp = settings.getMaxPhotosPerPage();

      Log.d(Autogenerator.class, "Generating book: " + num + "/" + pn + " <" + mxp);

      // The callable passes itself to ComposedProgress.interval as the progress sink. Preview
      // creation covers 0 to 0.7 and the layout call covers 0.7 to 1.
      ListenableProgressFuture<Float, CWProjectBook> ftr = Globals.UIExecutor.submit(new ProgressCallable<Float, CWProjectBook>()
      {
         @Override
         public CWProjectBook call() throws Exception
         {

            CWProjectBook book = null;

            ProfilerFactory.getThreadLocalProfiler().start(Autogenerator.class, "Generate Book");

            // Refreshes the page settings from the article before the max photos per page is read
            // below.
            settings.updatePhotobookPageSettings(context);

            // determine page count
            if (settings.getNumTotalPages() <= 0)
            {
               // A page count of zero or less means "choose for me". The first value of the
               // computed pair becomes the page count, based on the article and the number of
               // photos.
               settings.setNumTotalPages(UtilAutogenerator.computeOptimalPageCount(context, settings.getIdArticle(), settings.getSelectedPhotos().size()).first);
            }

            long ts = System.currentTimeMillis() - rt;
            Log.e(Autogenerator.class, "A: " + ts);

            float progress = 0;

            // Photos trimmed below are collected here so they can still be put in the photo
            // bucket, even though they are not laid out.
            ArrayList<Id> removedDataSourceIds = new ArrayList<>();

            // Capacity check. Example: 4 photos per page times 24 pages gives 96, so with 100
            // selected the last 4 ids are moved into removedDataSourceIds.
            int pc = settings.getMaxPhotosPerPage() * settings.getNumTotalPages();
            // drop the photos which do not fit on the pages
            while (settings.getSelectedPhotos().size() > pc)
            {
               // Removing from the end keeps the order of the photos that remain.
               removedDataSourceIds.add(settings.getSelectedPhotos().remove(settings.getSelectedPhotos().size() - 1));
            }

            ts = System.currentTimeMillis() - rt;
            Log.e(Autogenerator.class, "B: " + ts);

            // load the design style
            DLCManager dlp = AbsApplicationCewe.getCeweResources(context).getDlcManager();
            DesignStyleV2 style = dlp.getDesignStyle(settings.getStyle());

            // A failure to prepare the style previews is only logged; generation goes on.
            try {
               dlp.ensureDesignStylePreviews(settings.getStyle());
            } catch (DLCManager.DLCManagerException | InterruptedException e) {
               LoggerFactory.getLogger(Autogenerator.class).error("Could not ensure previews", e);
            }


            // download the dependencies of the style
            UtilDownload.downloadStyleDependencies(dlp, style, 4, false, new ErrorCallback(context));

            // Sets both the thread count of the preview pool and the chunk size for the preview
            // tasks.
            int numParalel = UtilSystem.getMaxSimultaneousNetworkRequests();

            new TreeMap<>();

            ts = System.currentTimeMillis() - rt;
            Log.e(Autogenerator.class, "C: " + ts);

            try
            {

               // A new project is Normal for full generation and Hidden for previews. The get()
               // blocks this worker until the workspace has created it.
               if (existingProject == null)
               {
                  book = AbsApplicationCewe.getWorkspace(context).create(CWProjectBook.class, settings.getTitle(), fullGeneration ? DTProjectStatus.ProjectStatus.Normal : DTProjectStatus.ProjectStatus.Hidden).get();
               }
               else
               {
                  book = existingProject;
               }

               // Each interruption check between phases throws, so the catch at the end can remove
               // a project created here.
               if (Thread.currentThread().isInterrupted())
               {
                  throw new InterruptedException();
               }

               // Shared with the chunk tasks, so they stop taking photos once the wait below
               // fails.
               AtomicBoolean abort = new AtomicBoolean(false);
               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "C: " + ts);
               if (fullGeneration)
               {
                  // update preview images
                  ProgressCallback<Float> progressCallback = ComposedProgress.interval(this, progress, progress + .7f);
                  // Fixed pool of numParalel threads named "book-autogenerator", placed in an
                  // "autogen" group under the main looper thread's group.
                  final ExecutorService ds = Exec.newFixedThreadPool(numParalel, new ThreadFactory()
                  {
                     ThreadGroup group = new ThreadGroup(Looper.getMainLooper().getThread().getThreadGroup(), "autogen");

                     @Override
                     public Thread newThread(Runnable r)
                     {
                        return new Thread(group, r, "book-autogenerator");
                     }
                  });
                  // Preview images are stored under the "previews" path of the new book's data.
                  final ImagePreviews previews = ImagePreviews.create(book.getData(), Path.create("previews"));
                  // Captured so chunk tasks running on pool threads can see when this worker
                  // thread is interrupted.
                  final Thread selectedPhotosDownloadThread = Thread.currentThread();
                  final CWProjectBook generatedBook = book;

                  final ArrayList<Task<None>> tasks = new ArrayList<>(128);
                  final AtomicInteger count = new AtomicInteger(0);
                  // Chunk size is the ceiling of photos per thread, capped at 50. Example: 230
                  // photos and 4 threads give (230 + 3) / 4 = 57, capped to 50, so the chunks are
                  // 0-50, 50-100, ..., 200-230: five tasks. With no photos the size is 0 and the
                  // loop does not run.
                  int count_per_task = Math.min(50, (settings.getSelectedPhotos().size() + (numParalel - 1)) / numParalel);
                  for (int i = 0; i < settings.getSelectedPhotos().size(); i += count_per_task)
                  {
                     // Final copies of the chunk bounds so the lambda can capture them.
                     final int from = i, to = Math.min(i + count_per_task, settings.getSelectedPhotos().size());
                     tasks.add(Task.create(ds, () ->
                     {
                        // Add all rendered images to preview images. Thumbnails are not rendered yet
                        previews.getPreviewSource().execute(DataSource.IsolationLevel.Default, tr ->
                        {
                           // Each chunk handles its whole range inside a single transaction on the
                           // preview source.
                           for (int i1 = from; i1 < to; i1++)
                           {
                              // Stops the chunk early; the rest of its photos get no preview.
                              if (selectedPhotosDownloadThread.isInterrupted() || abort.get())
                              {
                                 return std.Result.none();
                              }
                              previews.addOrUpdatePreviewOf(tr, generatedBook.getDSPool(), settings.getSelectedPhotos().get(i1));
                              // Increment and report happen under one lock, so the fractions reach
                              // the callback in increasing order. Example: the 50th of 200 photos
                              // reports 0.25, which maps to 0.175 overall.
                              synchronized (count)
                              {
                                 progressCallback.notifyProgress(count.incrementAndGet() * 1f / settings.getSelectedPhotos().size());
                              }
                           }
                           return std.Result.none();
                        });
                        return std.Result.none();
                     }));
                  }
                  // Moves the progress base past the preview phase for the intervals created
                  // later.
                  progress += .7f;


                  // An already-finished task is added so withAll always gets at least one task,
                  // even when no chunks were created.
                  tasks.add(Task.create(std.Result.none()));
                  try
                  {
                     // Blocks until every chunk task has finished. Only an Interrupted error
                     // becomes an exception here; other errors in the result are not acted on.
                     std.Result<None, AsyncErr> result = Task.withAll(Exec.inBackground(), list -> std.Result.none(), tasks.toArray(new Task[tasks.size()])).await();
                     if (result.hasErr() && result.getErr().getType() == AsyncErr.AsyncErrType.Interrupted)
                     {
                        throw new InterruptedException();
                     }
                  }
                  catch (Throwable e)
                  {
                     // On any failure the remaining chunks are told to stop and are interrupted.
                     // The exception is then rethrown to the outer catch, which cleans up the
                     // project.
                     abort.set(true);
                     for (Task<None> t : tasks)
                     {
                        t.interrupt();
                     }
                     throw e;
                  }
               }
               if (Thread.currentThread().isInterrupted())
               {
                  throw new InterruptedException();
               }
               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "D: " + ts);
               Log.d(Autogenerator.class, "Generating wizard items");
               // With full generation the progress base is already 0.7, so this interval is empty.
               // Otherwise it spans 0 to 0.7 and the notify below reports its start.
               ProgressCallback<Float> progressCallback2 = ComposedProgress.interval(this, progress, .7f);

               progressCallback2.notifyProgress(0f);

               if (Thread.currentThread().isInterrupted())
               {
                  throw new InterruptedException();
               }

               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "E: " + ts);

               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "F: " + ts);
               if (Thread.currentThread().isInterrupted())
               {
                  throw new InterruptedException();
               }

               Log.d(Autogenerator.class, "Layouting book");
               // auto-generate Cover

               List<Id> coverIds = null;

               // Passed to the layout call through the params; it maps that call's progress onto
               // 0.7 to 1.
               ProgressCallback<Float> guardProgress = ComposedProgress.interval(this, .7f, 1);
               List<Id> ids = settings.getSelectedPhotos();
               // Asks the service for up to 11 cover candidates. This happens only in full
               // generation, with user photos, and when the service is enabled. A failure leaves
               // coverIds null, so the fallback below applies.
               if (fullGeneration && !settings.getEmptyPages() && MaicService.isMaicEnabled(context))
               {
                  try
                  {
                     coverIds = MaicService.getInstance(context).covers(ids, 11);
                  }
                  catch (Throwable e)
                  {
                     Log.e(Autogenerator.class, e);
                  }
               }

               // if the MAIC does not have some covers, but we bring in some, make sure, to use it
               if (coverIds == null && settings.getCoverPhotos() != null && !settings.getEmptyPages())
               {
                  // Copied so that later changes to the params list do not touch the settings
                  // list.
                  coverIds = new ArrayList<>(settings.getCoverPhotos());
               }

               // Example: 30 photos on 24 pages gives 1.25. In the simplified case this is rounded
               // to 1; 21 photos on 5 pages gives 4.2, rounded to 4.
               float idealPhotosPerPage = settings.getSelectedPhotos().size() / (float) settings.getNumTotalPages();
               if (!fullGeneration)
               {
                  // round in simplified case
                  idealPhotosPerPage = Math.max(1, Math.round(idealPhotosPerPage));
               }
               // User photos are left out entirely when empty pages were requested. Empty pages
               // are only passed on outside preview mode. Page claim and single pages both receive
               // the total page count.
               CWProjectBook.AutoGeneratorParams autoGeneratorParams = new CWProjectBook.AutoGeneratorParams()
                   .setTitle(settings.getTitle())
                   .setName(settings.getName())
                   .setCategory(settings.getMetaGroup())
                   .setIdArticle(settings.getIdArticle())
                   .setMaxPhotosPerPage(settings.getMaxPhotosPerPage())
                   .setPageClaim(settings.getNumTotalPages())
                   .setSinglePages(settings.getNumTotalPages())
                   .setUsersPhotos(settings.getEmptyPages() ? null : new ArrayList<>(settings.getSelectedPhotos()))
                   .setPotentialCoverPhotos(coverIds)
                   .setProgress(guardProgress)
                   .setDesignStyle(style)
                   .setAveragePhotosPerPage(idealPhotosPerPage)
                   .setRefinementType(settings.getRefinementType())
                   .setRefinementId(settings.getRefinementId())
                   .setEmptyPages(settings.getEmptyPages() && !asPreview);

               // Simplified layout: the photos fill one double page. pxEachPage is half the
               // photos, rounded up, and capped at the ideal count. Example: 21 ids with ideal 4
               // gives min(11, 4) = 4, so 4 go left, 4 go right and the loop stops at the ninth.
               if (!fullGeneration)
               {
                  int pxEachPage = (int) Math.ceil(ids.size() / 2f);
                  // take simple strategy and just fill a single double page
                  pxEachPage = (int) Math.min(pxEachPage, idealPhotosPerPage);
                  BookDistribution.DoublePage dp = new BookDistribution.DoublePage(new ArrayList<>(), new ArrayList<>());
                  for (Id id : ids)
                  {
                     BookDistribution.DoublePage.PageElement e = new BookDistribution.DoublePage.PageElement(id);
                     if (dp.getLeft().size() < pxEachPage)
                     {
                        dp.getLeft().add(e);
                     }
                     else if (dp.getRight().size() < pxEachPage)
                     {
                        dp.getRight().add(e);
                     }
                     else
                     {
                        // throw it away
                        break;
                     }
                  }
                  List<BookDistribution.DoublePage> arrayList = new ArrayList<>();
                  // The distribution holds two entries: first one with a null left side and an
                  // empty right side, then the filled double page.
                  arrayList.add(new BookDistribution.DoublePage(null, new ArrayList<>()));
                  arrayList.add(dp);
                  BookDistribution bd = new BookDistribution(arrayList);
                  autoGeneratorParams.setProvidedBookDistribution(bd);
               }
               else
               {
                  // A distribution passed in by the event-based overload wins. Otherwise the
                  // remote layouting service is asked. If it fails, the params carry no provided
                  // distribution and the layout call works without one.
                  if (existingBookDistribution != null)
                  {
                     autoGeneratorParams.setProvidedBookDistribution(existingBookDistribution);
                  }
                  else
                  {
                     try
                     {
                        BookDistribution bookDistribution = new MaicServiceLayouting(context)
                            .distributeIds(ids, new MaicServiceLayouting.BookConfiguration(settings.getNumTotalPages(), settings.getMaxPhotosPerPage()));

                        autoGeneratorParams.setProvidedBookDistribution(bookDistribution);
                     }
                     catch (Throwable e)
                     {
                        // be quiet if it does not work
                        Log.e(Autogenerator.class, e);
                     }
                  }

               }


               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "Pre autogenerate " + ts);


               // Lays out the whole book from the params; guardProgress reports its progress.
               book.autoGenerateProduct(SM.getDSP(), autoGeneratorParams, asPreview);
               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "Post autogenerate: " + ts);

               if (Thread.currentThread().isInterrupted())
               {
                  throw new InterruptedException();
               }

               // Only full generation renders the 512x256 project preview here. The blocking
               // overloads render once more after the future completes.
               if (fullGeneration)
               {
                  renderPreview(context, book);
               }

               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "H: " + ts);

               // Both the laid-out and the trimmed photos go into the project's photo bucket. The
               // editor's file picker is then pointed at the bucket, opening at the first selected
               // photo.
               if (!settings.getSelectedPhotos().isEmpty())
               {
                  // simply gather all image ids
                  PhotoBucket photoBucket = new PhotoBucket(book);
                  for (Id id : settings.getSelectedPhotos())
                  {
                     photoBucket.add(id);
                  }
                  for (Id id : removedDataSourceIds)
                  {
                     photoBucket.add(id);
                  }
                  photoBucket.writeToFile();

                  EditorSettings editorSettings = book.getModel().get().getEditorSettings();
                  editorSettings.setFilePickerFirstVisibleFile(settings.getSelectedPhotos().get(0));
                  editorSettings.setFilePickerSourceId("SourcePhotoBucket");
                  editorSettings.setFilePickerDirectory(DataSourcePhotoBucket.ROOT_ID);
               }

               // Preview books are not saved here.
               if (!asPreview)
               {
                  book.save(CWProject.SafeKind.Maintenance).assertOk();
               }
               Log.d(Autogenerator.class, "Generated book");

               // Stops the profiler started at the top of call() and logs what it measured.
               ProfilerFactory.getThreadLocalProfiler().stop();

               Log.d(getClass(), ProfilerFactory.getThreadLocalProfiler().toString());

               Interrupt.check();

               ts = System.currentTimeMillis() - rt;
               Log.e(Autogenerator.class, "End: " + ts);

               return book;
            }
            catch (Throwable e)
            {
               // Cleanup happens only for a project this task created: it is removed from the
               // workspace and the worker's interrupt flag is set. A passed-in project is left as
               // it is. The exception is rethrown so the future fails.
               Log.e(Autogenerator.class, "Caught " + e.toString());

               if (existingProject == null)
               {
                  if (book != null)
                  {
                     AbsApplicationCewe.getWorkspace(context).remove(book.getId());
                  }
                  Thread.currentThread().interrupt();
                  e.printStackTrace();
               }
               throw e;
            }
         }

         // Shows a two-button message whose count argument is fixed at 0. Either button sets
         // answer under its lock and wakes one thread waiting on it. The dialog cannot be
         // dismissed by other means.
         private void showFailureDialog(final Context context, final RefBoolean answer)
         {
            String format = String.format(context.getResources().getString(R.string.book_x_images_failed),
                0);
            Dlg.buildMessage(context)
                .setMessage(TextRes.from(format))
                .addButtonOk(dialog ->
                {
                   synchronized (answer)
                   {
                      answer.set(true);
                      answer.notify();
                      dialog.dismiss();
                   }
                })
                .addButtonCancel(dialog ->
                {
                   synchronized (answer)
                   {
                      answer.set(false);
                      answer.notify();
                      dialog.dismiss();
                   }

                })
                .setCancelable(false).create().show();
         }
      });
      return ftr;
   }

   /**
    * Blocking generation for a scored event. It finds the event by id and evaluates it if needed
    * (0 to 0.8 of p). It then takes the recommended top media and lays them out remotely. After
    * that it generates the book, renders a preview, sets the file picker to the cover and saves. A
    * null p is replaced by a callback that only logs.
    */
   public static CWProjectBook autoGenerateProject(final Context context, int idArticle, String eventID, String style, ProgressCallback<Float> p) throws EntityNotFoundException,
       InterruptedException
   {
      if (p == null)
      {
         p = new ProgressCallback<Float>()
         {
            @Override
            public void notifyProgress(Float aFloat)
            {
               Log.d(Autogenerator.class, "Progress " + aFloat);
            }

            @Override
            public void interrupt()
            {

            }

            @Override
            public boolean isInterrupted()
            {
               return false;
            }
         };
      }


      MaicService svc = MaicService.getInstance(context);
      List<MaicEvent> all = Arrays.asList(svc.getEvents());
      // No event with a matching id ends the call with a RuntimeException.
      MaicEvent event = Collections.first(all, maicEvent -> eventID.equals(maicEvent.getId()));

      if (event == null)
      {
         throw new RuntimeException("null event");
      }
      // evaluate scores
      SimpleCondition simpleCondition = new SimpleCondition();

      ProgressCallback<Float> progressCallback = ComposedProgress.interval(p, 0f, .8f);
      if (!event.isScored())
      {
         svc.evaluate(event, progressCallback, success -> simpleCondition.signal());
      }
      else
      {
         simpleCondition.signal();
      }
      simpleCondition.await();
      if (!event.isScored())
      {
         throw new RuntimeException("event evaluation failed");
      }

      // Only the event's recommended number of top media are used, in the order getTopMedia
      // returns them.
      List<MaicMedia> top = event.getTopMedia(event.getRecommendImageCount());

      List<Id> ids = Collections.map(top, media -> media.getId());

      Interrupt.check();

      InfoAssistent assistent = new InfoAssistent();
      String name = svc.name(event);
      Interrupt.check();

      assistent.setTitle(name);
      assistent.setName(name);
      assistent.setIdArticle(idArticle);

      assistent.updatePhotobookPageSettings(context, true);
      // The page count is computed from the number of chosen ids after the article's page settings
      // are loaded, so the task does not recompute it.
      assistent.setNumTotalPages(UtilAutogenerator.computeOptimalPageCount(context, idArticle, ids.size()).first);

      assistent.setSelectedPhotos(ids);

      assistent.setCoverPhotos(event.getPotentialCoverPhotos());

      assistent.setStyle(style);
      assistent.setEmptyPages(false);


      BookDistribution template;
      try
      {
         // The media are distributed before the task starts; any failure aborts the call as
         // "Layouting failed".
         template = new MaicServiceLayouting(context).distributeMedia(top, new MaicServiceLayouting.BookConfiguration(assistent.getNumTotalPages(), assistent.getMaxPhotosPerPage()));
      }
      catch (Throwable e)
      {
         throw new RuntimeException("Layouting failed", e);
      }

      // The future reports 0 to 1; proxy maps that onto 0.8 to 1 of p.
      ProgressCallback<Float> proxy = ComposedProgress.interval(p, .8f, 1f);
      final ListenableProgressFuture<Float, CWProjectBook> progressFuture = autoGenerateProject(context, assistent, true, null, template, false);

      // Only progress is forwarded; success and failure are handled by the get() below.
      progressFuture.addCallback(new FutureProgressCallback<Float, CWProjectBook>()
      {
         @Override
         public void onSuccess(CWProjectBook s)
         {

         }

         @Override
         public void onFailure(Throwable e)
         {

         }

         @Override
         public void onProgressUpdate(Float aFloat)
         {
            proxy.notifyProgress(aFloat);
         }
      });
      try
      {
         // Blocks the calling thread. An interruption here cancels the future, which interrupts
         // the worker so its catch removes the new project.
         CWProjectBook cwProjectBook = progressFuture.get();
         Interrupt.check();
         renderPreview(context, cwProjectBook);
         Interrupt.check();
         copyCoverImage(context, cwProjectBook.getModel().get().getEditorSettings(), getCover(assistent));
         Interrupt.check();
         // The save runs an extra action in the same transaction that writes status Normal;
         // assertOk is applied to both the status write and the save.
         cwProjectBook.save(CWProject.SafeKind.Maintenance, new CWProject.AdditionalSafeAction<None>()
         {
            @Override
            public std.Result<None, DSErr> apply(DataSourceTransaction dataSourceTransaction)
            {
               Scrapers.writeProjectStatus(dataSourceTransaction, DTProjectStatus.ProjectStatus.Normal).assertOk();
               return std.Result.none();
            }
         }).assertOk();
         return cwProjectBook;
      }
      catch (ExecutionException e)
      {
         throw new RuntimeException(e);
      }
      catch (InterruptedException e)
      {
         progressFuture.cancel(true);
         throw e;
      }


   }


   /**
    * Prefers the first cover photo, then the first selected photo. Returns null when both lists
    * are null or empty.
    */
   private static Id getCover(InfoAssistent assistent)
   {
      if (assistent.getCoverPhotos() != null && !assistent.getCoverPhotos().isEmpty())
      {
         return assistent.getCoverPhotos().get(0);
      }
      else if (assistent.getSelectedPhotos() != null && !assistent.getSelectedPhotos().isEmpty())
      {
         return assistent.getSelectedPhotos().get(0);
      }
      return null;
   }

   /**
    * Points the file picker at the cover photo's parent directory and data source. Returns false
    * without changes when there is no cover id.
    */
   private static boolean copyCoverImage(Context ctx, EditorSettings editorSettings, Id coverVal) throws InterruptedException
   {

      if (coverVal == null)
      {
         return false;
      }
      DTO dto = DS.get(AbsApplicationCewe.getDatasourcePool(ctx), coverVal).get();
      editorSettings.setFilePickerDirectory(dto.get(DTParentId.class).get());
      editorSettings.setFilePickerFirstVisibleFile(coverVal);
      editorSettings.setFilePickerSourceId(SM.get().guessSourceByDataSourceId(coverVal.getDataSourceId()).get().getId());
      return true;
   }

   /**
    * Renders the project's preview through a product preview engine and stores it at 512 by 256.
    * It then throws if the thread was interrupted meanwhile.
    */
   protected static void renderPreview(Context context, CWProjectBook book) throws InterruptedException
   {
      UIController uiRef = UIController.getInstance(context);
      UtilProject.savePreview(ProjectSpecifics.createProductPreviewEngine(uiRef, null, book), book, 512, 256);

      Interrupt.check();
   }

   /**
    * Like the event-based overload but with caller-chosen photos and covers, no evaluation step,
    * and an optional existing book to fill. No distribution is passed in, so the task asks the
    * layouting service itself. Nothing reports the 0 to 0.8 part of p.
    */
   public static CWProjectBook autoGenerateProject(final Context context, int idArticle, String title, List<Id> selectedImageIds, List<Id> coverImages, String style, RefinementType refinementType, int refinementId, ProgressCallback<Float> p, CWProjectBook existingBook)
       throws EntityNotFoundException, InterruptedException
   {

      if (p == null)
      {
         p = new ProgressCallback<Float>()
         {
            @Override
            public void notifyProgress(Float aFloat)
            {
               Log.d(Autogenerator.class, "Progress " + aFloat);
            }

            @Override
            public void interrupt()
            {

            }

            @Override
            public boolean isInterrupted()
            {
               return false;
            }
         };
      }


      Interrupt.check();

      InfoAssistent assistent = new InfoAssistent();

      assistent.setTitle(title);
      assistent.setName(title);
      assistent.setIdArticle(idArticle);

      assistent.updatePhotobookPageSettings(context, true);
      assistent.setRefinementId(refinementId);
      assistent.setRefinementType(refinementType);
      // Page count is derived from the number of selected ids for this article; because it is
      // positive, the task keeps it.
      assistent.setNumTotalPages(UtilAutogenerator.computeOptimalPageCount(context, idArticle, selectedImageIds.size()).first);

      assistent.setSelectedPhotos(selectedImageIds);

      assistent.setCoverPhotos(coverImages);

      assistent.setStyle(style);
      assistent.setEmptyPages(false);

      // The future's progress fills only the 0.8 to 1 part of p.
      ProgressCallback<Float> proxy = ComposedProgress.interval(p, .8f, 1f);
      final ListenableProgressFuture<Float, CWProjectBook> progressFuture = autoGenerateProject(context, assistent, true, existingBook, false);

      progressFuture.addCallback(new FutureProgressCallback<Float, CWProjectBook>()
      {
         @Override
         public void onSuccess(CWProjectBook s)
         {

         }

         @Override
         public void onFailure(Throwable e)
         {

         }

         @Override
         public void onProgressUpdate(Float aFloat)
         {
            proxy.notifyProgress(aFloat);
         }
      });
      try
      {
         // Blocks until the task finishes. An ExecutionException is wrapped; an interruption
         // cancels the future and is rethrown.
         CWProjectBook cwProjectBook = progressFuture.get();
         Interrupt.check();
         renderPreview(context, cwProjectBook);
         Interrupt.check();
         copyCoverImage(context, cwProjectBook.getModel().get().getEditorSettings(), getCover(assistent));
         Interrupt.check();
         cwProjectBook.save(CWProject.SafeKind.Maintenance, new CWProject.AdditionalSafeAction<None>()
         {
            @Override
            public std.Result<None, DSErr> apply(DataSourceTransaction dataSourceTransaction)
            {
               Scrapers.writeProjectStatus(dataSourceTransaction, DTProjectStatus.ProjectStatus.Normal).assertOk();
               return std.Result.none();
            }
         }).assertOk();
         return cwProjectBook;
      }
      catch (ExecutionException e)
      {
         throw new RuntimeException(e);
      }
      catch (InterruptedException e)
      {
         progressFuture.cancel(true);
         throw e;
      }
   }

   /**
    * Download error handler for style dependencies. It shows a message only for errors whose cause
    * chain mentions "404"; all other errors pass silently.
    */
   public static class ErrorCallback implements UtilDownload.ErrorCallback
   {
      Context context;

      public ErrorCallback(Context context)
      {
         this.context = context;
      }

      @Override
      public void onError(String style, String id, Throwable err)
      {
         // walk the cause chain and report missing resources
         Throwable current = err;
         Throwable last = null;
         // The current != last test stops the walk when a throwable is its own cause, which would
         // otherwise loop forever.
         while (current != null && current != last)
         {
            if (current.getMessage() != null && current.getMessage().contains("404"))
            {
               // Posting to a Handler on the main looper runs the dialog on the main thread,
               // whichever thread reported the error. Only the first matching cause triggers a
               // dialog.
               Handler handler = new Handler(Looper.getMainLooper());
               handler.post(() -> {
                  Dlg.showMessage(context, String.format("Missing %s %s", style, id));
               });
               return;
            }
            last = current;
            current = current.getCause();
         }

      }
   }
}
