/*
 * Supports the photobook product screens and a developer test of design styles. Lookup tables map
 * article categories, covers and papers to string and drawable resources; book papers are first
 * mapped onto their photobook equivalents. Prices are built by collecting add-ons with quantities
 * (extra page packs, add-on markers on areas, a refinement) and adding their prices to the
 * article's base price. The input is either a bare article id or a project document, which the
 * article-switch preview first trims to the new article's page limit. changePhotobookConfig moves
 * a project to another article, either rescaling its content in place or regenerating the book
 * from its images and title. The style test builds a hidden throwaway book per article and style,
 * and writes only the runs that logged errors.
 */
package de.brilaro.cewe.applib_book.utils

import android.content.Context
import android.view.View
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.dialogs.Dlg
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.analytics.firebaseremote.RemoteSetting
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseRemoteConfig
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseRemoteExtraLogic
import de.brilaro.cewe.applib.core.dlc.UtilDependencies
import de.brilaro.cewe.applib.core.modules.CWMResources
import de.brilaro.cewe.applib.core.modules.CWMWorkspace
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC
import de.brilaro.cewe.applib.core.service.projects.ProjectJobRestore
import de.brilaro.cewe.applib.core.ui.Asterisks
import de.brilaro.cewe.applib.core.ui.Formatter
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Logic
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.AreaCheck
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager
import de.brilaro.cewe.applib.core.utils.DesignCategory
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator
import de.brilaro.cewe.book.BookEditor
import de.brilaro.cewe.book.CWProjectBook
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties
import de.brilaro.cewe.book.DesignStyleV2.PageProperties
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.project.CWWorkspace
import de.brilaro.cewe.resources.AddonCategory
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.resources.ArticleCover
import de.brilaro.cewe.resources.ArticlePaper
import de.brilaro.cewe.resources.CWResourcesFactory
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset
import de.brilaro.cewe.resources.designstyle.V2.model.Texts
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload
import de.brilaro.cewe.resources.dlp.DLCManager
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import de.brilaro.cewe.wdyppm.v1.AreaRefinement
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess
import de.brilaro.cewe.wdyppm.v1.RefinementType
import de.brilaro.cewe.wdyppm.v1.SubGroupId
import de.brilaro.cewe.wdyppm.v1.UID
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.model.AddOn
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.i18n.Money
import de.brilaro.core.log.Log
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets
import de.brilaro.html.BlockElement
import de.brilaro.projectmanager.meta.DTProjectStatus
import std.None
import std.Optional
import std.Result
import std.datasource.DS
import std.datasource.DSErr
import std.datasource.DTO
import std.datasource.DataSource
import std.datasource.VFS
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTTags
import std.datasource.abstractions.dao.Id
import std.datasource.abstractions.dao.Snapshot
import std.datasource.abstractions.ds.DSQuery
import std.datasource.cts.queries.Queries
import std.datasource.cts.queries.QueryTransactionTags
import std.datasource.implementations.DataSourceCache
import org.slf4j.LoggerFactory
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Serializable

/**
 * Contains methods for handling Photobooks generally
 */
object UtilPhotobook {
   /**
    * Article ids tested when testDesignStyles gets no ids, and the only articles testAllStyles
    * walks through.
    */
   private val sDesignStyleTestBooks = intArrayOf(8581, 9221, 9141)
   /**
    * testDesignStyles checks both of these planes on every group, except the left plane of
    * DoublePage0 and the right plane of the last group.
    */
   private val sTestPlanes = arrayOf(PlaneType.LeftPageBleed, PlaneType.RightPageBleed)

   /**
    * One add-on and how often it is charged; getPriceDetails destructures it into (addon, count)
    * and passes count to the add-on price lookup.
    */
   private data class AddonWithQuantity(
      val addon: AddOn,
      val quantity: Int
   )

   /**
    * Runs the style test named by a console command inside a waiting dialog. The text after
    * "styles.test" is trimmed, including control characters. "styles.test 42" tests only style 42
    * on the default articles and writes to a test-style-42 file, while "white", "live" and "new"
    * pick the style sources for testAllStyles. Any other text calls testAllStyles with all three
    * flags false, which collects no styles and so tests nothing.
    */
   @JvmStatic
   fun stylesTest(controller: UIController<*>, cheat: String) {
      val s = cheat.trim { it <= ' ' }.substringAfter("styles.test").trim { it <= ' ' }
      val testWhite = s == "white"
      val testLive = s == "live"
      val testNew = s == "new"
      val testSpecific = s.toIntOrNull()
      WaitingDialog.forRunnable(controller.context, true, null) {
         try {
            // Runs before any test, so the downloads below start from cleared downloadable
            // resources.
            UtilDependencies.clearDownloadableResources(controller.context)
            if (testSpecific != null) {
               // The FileOutputStream opened here is closed by testDesignStyles, whose finally
               // block writes through a buffered writer inside use.
               testDesignStyles(controller, sDesignStyleTestBooks, FileOutputStream("/sdcard/test-style-" + testSpecific.toString()), testSpecific.toString())
            } else {
               testAllStyles(controller, testWhite, testLive, testNew)
            }
         } catch (e: InterruptedException) {
            // an interruption ends the test silently
         } catch (e: Throwable) {
            // Other failures are rethrown unless an interruption appears somewhere in their trace,
            // so a cancelled test that surfaces as a wrapped exception also ends quietly.
            if (!Interrupt.traceContainsInterrupt(e)) {
               throw e
            }
         }
      }
   }

   /**
    * Fetches a design style, then its previews and its dependencies. A preview failure, including
    * an interruption, is only logged, and the dependency download still runs. Errors from
    * getDesignStyle and downloadStyleDependencies propagate to the caller as declared.
    */
   @JvmStatic
   @Throws(InterruptedException::class, DLCManager.DLCManagerException::class)
   fun downloadRequirements(ctrl: UIController<*>, designStyleId: String) {
      val ceweResources: CWResourcesFactory = ctrl.cewe.getModule(CWMResources::class.java).factory
      val designStyle = ceweResources.dlcManager.getDesignStyle(designStyleId)
      try {
         ceweResources.dlcManager.ensureDesignStylePreviews(designStyleId)
      } catch (e: DLCManager.DLCManagerException) {
         LoggerFactory.getLogger(ServicePrefetchDLC::class.java).error("Could not ensure previews", e)
      } catch (e: InterruptedException) {
         LoggerFactory.getLogger(ServicePrefetchDLC::class.java).error("Could not ensure previews", e)
      }
      UtilDownload.downloadStyleDependencies(ceweResources.dlcManager, designStyle, 4)
   }

   /**
    * A short test and validation for possible photobook configurations
    *
    * @param artIds the article ids to care for, defaults to sDesignStyleTestBooks
    * @param outFile receives the collected errors, empty content means everything went as expected
    * @param styleIds styles by its id
    */
   @JvmStatic
   @Throws(IOException::class)
   fun testDesignStyles(
      ctrl: UIController<*>,
      artIds: IntArray?,
      outFile: OutputStream,
      vararg styleIds: String
   ) {
      // Each pair of article id and style id is one run: download the style's dependencies, check
      // its fonts, then build a hidden book with a cover and double pages 0 to 12 and look up text
      // rules and layouts on its planes. Failures are reported through logDispatcher and do not
      // stop the loop; only an interruption ends it early.
      val resources: CWResourcesFactory = ctrl.cewe.getModule(CWMResources::class.java).factory
      val workspace: CWWorkspace = ctrl.cewe.getModule(CWMWorkspace::class.java).workspace

      // keeps the messages of a test run only if an error was logged in it
      class FlushLogger {
         /**
          * Messages of the run in progress; flush either moves all of them into allErrors or drops
          * them.
          */
         val newMessages = ArrayList<String>()
         /**
          * Everything written to outFile at the end, in run order.
          */
         val allErrors = ArrayList<String>()
         /**
          * Set by logError and reset by flush, so a single error keeps the whole run, including
          * its header lines.
          */
         var hasErrors = false

         /**
          * Called once per run from the finally block. For example, a run with two header lines
          * and one DL/fail line contributes all three lines, while a run with only header lines
          * contributes none.
          */
         fun flush() {
            if (hasErrors) {
               allErrors.addAll(newMessages)
            }
            newMessages.clear()
            hasErrors = false
         }
         fun logMessage(s: String) {
            newMessages.add(s)
         }
         fun logError(e: String) {
            newMessages.add(e)
            hasErrors = true
         }
      }

      val logger = FlushLogger()
      // Bound reference, so the anonymous download callback reports into the same logger and marks
      // the run as failed.
      val logDispatcher = logger::logError
      try {
         // Falls back to the default test articles when artIds is null.
         for (artId in artIds ?: sDesignStyleTestBooks) {
            for (styleIdSingle in styleIds) {
               logger.logMessage("----------------------------------------\n")
               logger.logMessage("TEST style=$styleIdSingle artId=$artId\n")
               try {
                  val designStyle = resources.dlcManager.getDesignStyle(styleIdSingle)
                  // Only feeds the DisplayName line; the first locally present style with the same
                  // design element id wins.
                  for (localConfigProps in resources.dlcManager.getAllLocallyPresentDesignStyles()) {
                     if (localConfigProps.designElementId == designStyle.designElementId) {
                        val possibleMatchingArticleCategories = resources.articleProvider.getArticleCategories(artId)
                        // first() throws when no category has an orientation; the catch-all below
                        // then logs this run as an unexpected error.
                        val oe = possibleMatchingArticleCategories.asSequence().mapNotNull { it.orientationEnum() }.first()
                        logger.logMessage("DisplayName: " + localConfigProps.name + " / " + oe.name + "\n")
                        break
                     }
                  }
                  try {
                     // Each failing dependency is reported to onError with its category and id. A
                     // DLCManagerException thrown by the call itself is logged as DL/x, and the
                     // font and layout checks still run.
                     UtilDownload.downloadStyleDependencies(resources.dlcManager, designStyle, 4, true, object : UtilDownload.ErrorCallback {
                        override fun onError(cat: String, id: String, throwable: Throwable) {
                           // A 404 anywhere in the cause chain is logged as DL/fail with that
                           // inner throwable; any other failure is logged as DL/otherFail with the
                           // top-level throwable.
                           val e = get404(throwable)
                           if (e != null) {
                              logDispatcher("DL/fail art=" + artId + " style=" + styleIdSingle + " " + cat + " " + id + "  (" + e + ")\n")
                           } else {
                              logDispatcher("DL/otherFail art=" + artId + " style=" + styleIdSingle + " " + cat + " " + id + "  (" + throwable + ")\n")
                           }
                        }

                        // Walks the cause chain and returns the first throwable whose message
                        // contains "404". Example: a wrapper with message "load failed" caused by
                        // an exception with message "HTTP 404" returns the inner one. A missing
                        // message counts as empty, and a throwable that is its own cause ends the
                        // walk.
                        private fun get404(t0: Throwable): Throwable? {
                           var t: Throwable = t0
                           while (true) {
                              val msg = t.message ?: ""
                              var cause = t.cause
                              if (cause === t) {
                                 cause = null // infinite recursion
                              }
                              if (msg.contains("404")) {
                                 return t
                              }
                              if (cause == null) {
                                 break
                              }
                              t = cause
                           }
                           return null
                        }
                     })
                  } catch (e: DLCManager.DLCManagerException) {
                     logDispatcher("DL/x art=" + artId + " style=" + styleIdSingle + " (" + e + ")\n")
                  }
                  for (fontname in designStyle.gatherRequiredFonts()) {
                     try {
                        // An error result is logged as font/err, and a result naming a different
                        // font as font/fwd with old->new. Equal names log nothing, and a thrown
                        // exception is logged as font/X.
                        val fn = resources.dlcManager.getFontNameForDownload(fontname)
                        if (fn.hasErr()) {
                           logDispatcher("font/err art=" + artId + " style=" + styleIdSingle + " font=" + fontname + " " + fn.err + "\n")
                        } else if (fn.get() != fontname) {
                           logDispatcher("font/fwd art=" + artId + " style=" + styleIdSingle + " font=" + fontname + "->" + fn.get() + "\n")
                        }
                     } catch (e: Throwable) {
                        logDispatcher("font/X art=" + artId + " style=" + styleIdSingle + " font=" + fontname + " " + e + "\n")
                     }
                  }
                  try {
                     // The book is created hidden and removed in the finally below, so each run's
                     // book is deleted again even when the checks throw.
                     val book = workspace.create(CWProjectBook::class.java, "styleTest", DTProjectStatus.ProjectStatus.Hidden).get() as CWProjectBook
                     try {
                        val info = ProjectDocumentBook()
                        info.designStyle = styleIds[0]
                        info.articleId = artId.toString()
                        book.setModel(info)
                        // The editor is built for the run's article. A missing entity is wrapped
                        // into a RuntimeException, which the outer catch-all logs as an unexpected
                        // error after the book is removed.
                        val editor = try {
                           BookEditor(resources, info, resources.constructionManualsProvider.getConstructionManualPhotobook(artId), book, resources.articleProvider.getArticleCategories(artId))
                        } catch (e: EntityNotFoundException) {
                           throw RuntimeException("Error in init", e)
                        }
                        // build the cover and the double pages of the test book
                        try {
                           // Adds the cover and double pages 0 through 12, 14 groups in all. A
                           // failure here is logged, and the checks below still run over whatever
                           // groups the editor reports.
                           val cover = book.model.get().addGroup(GroupId.Cover)
                           for (i in 0..12) {
                              info.addGroup(GroupId.getDoublePage(i))
                           }
                           editor.updatePlanes(26, cover, true)
                        } catch (e: Exception) {
                           logDispatcher("Exception art=" + artId + " style=" + styleIdSingle + " " + e + "\n")
                        }
                        // Read from the editor after setup, so the plane checks follow the groups
                        // that actually exist.
                        val doublePages = editor.groupIDs
                        for (doublePage in doublePages) {
                           plane@ for (pt in sTestPlanes) {
                              // Skips the left plane of DoublePage0 and the right plane of the
                              // last group; every other group is checked on both planes.
                              if (doublePage == GroupId.DoublePage0 && pt == PlaneType.LeftPageBleed) {
                                 continue
                              }
                              if (doublePage == doublePages[doublePages.size - 1] && pt == PlaneType.RightPageBleed) {
                                 continue
                              }
                              try {
                                 // Finds the page properties for this group and plane. Their
                                 // effective ruleset must carry at least one text rule; otherwise
                                 // an Issue line is logged and the layout check still follows.
                                 val pageProperties = PageProperties.findMatchingOrientation(designStyle, book.model.get(), resources, doublePage, pt)
                                 val rs: Ruleset = pageProperties.effectiveRuleset
                                 val texts: Texts? = rs.texts
                                 if (texts == null || texts.texts == null || texts.texts.isEmpty()) {
                                    logDispatcher("Issue art=" + artId + " style=" + styleIdSingle + " " + doublePage + " " + pt + " %(No textrules for that plane)\n")
                                 }
                                 // The cover is checked only for text rules, not for layouts.
                                 if (doublePage == GroupId.Cover) {
                                    continue@plane
                                 }
                                 // For each image count from 1 to 9, at least one layout template
                                 // must exist. An empty result is turned into
                                 // MissingLayoutsException, so it is logged together with the
                                 // layout collections in use.
                                 for (element in 1..9) {
                                    try {
                                       val templateIds = PageProperties.findMatchingTemplateIds(PageProperties.PagePropertiesRuntimeData(), designStyle, book.model.get(), doublePage, pt, resources, element, element, 9999, null)
                                       if (templateIds.isEmpty()) {
                                          throw PageProperties.MissingLayoutsException(element, element)
                                       }
                                    } catch (e: PageProperties.MissingLayoutsException) {
                                       logDispatcher("Layouts art=" + artId + " style=" + styleIdSingle + " " + doublePage + " " + pt + " missing for " + element + " images layoutCollections=" + pageProperties.layoutCollectionsDesignElementIds.joinToString("+") + "\n")
                                    } catch (e: ApplicationException) {
                                       logDispatcher("Exception art=" + artId + " style=" + styleIdSingle + " " + doublePage + ", " + pt + " " + e + "\n")
                                    }
                                 }
                              } catch (e: ApplicationException) {
                                 logDispatcher("Exception art=" + artId + " style=" + styleIdSingle + " " + doublePage + " " + pt + " " + e + "\n")
                              }
                           }
                        }
                     } finally {
                        workspace.remove(book.id)
                     }
                  } catch (e: BookEditor.BookEditorException) {
                     logDispatcher("Exception art=" + artId + " style=" + styleIdSingle + " " + e + "\n")
                  }
               } catch (e: InterruptedException) {
                  // An interruption ends the whole test. The collected errors are still written
                  // out below.
                  e.printStackTrace()
                  throw e
               } catch (e: DLCManager.DLCManagerException) {
                  logDispatcher("Exception art=" + artId + " style=" + styleIdSingle + " " + e + "\n")
               } catch (e: Throwable) {
                  logDispatcher("Unexpected error art=" + artId + " style=" + styleIdSingle + " " + e + "\n")
               } finally {
                  // Runs for every outcome of the run, including an interruption, so an error
                  // logged before an exception is still kept.
                  logger.flush()
               }
            }
         }
      } finally {
         // Written even when the loop ends with an exception. use closes outFile afterwards, which
         // has no effect on a ByteArrayOutputStream, so testAllStyles can keep appending to one
         // buffer.
         val output = logger.allErrors.joinToString("")
         outFile.bufferedWriter().use {
            it.write(output)
         }
      }
   }


   /**
    * Collects the add-ons charged on top of an article. Extra pages become one entry for the page
    * add-on, with the number of page packs as quantity: with minPages 24, pageStep 2 and numPages
    * 30 the quantity is (30-24)/2 = 3. Fewer pages than the minimum, or a difference that is not a
    * multiple of pageStep, fails check with IllegalStateException. Video usages and the refinement
    * are looked up among the article's own add-ons, and ids not found there are dropped.
    */
   @Throws(InterruptedException::class, EntityNotFoundException::class, IllegalStateException::class)
   private fun getAddonsWithQuantity(
      context: Context,
      bookArticleId: Int,
      numPages: Int? = null,
      videoUsages: Map<Int, Int> = emptyMap(),
      refinementId: Int? = null
   ): List<AddonWithQuantity> {
      val result: MutableList<AddonWithQuantity> = ArrayList()
      val resources = AbsApplicationCewe.getCeweResources(context)
      val articleProvider = resources.articleProvider
      val article = articleProvider.getArticleById(bookArticleId)
      val articleAddons = articleProvider.getAddOnByArticle(bookArticleId)
      // Linear search in the article's add-on list; returns null for ids the article does not
      // offer.
      val getAddonById = { addonId: Int -> articleAddons.firstOrNull { it.id == addonId } }
      if (numPages != null) {
         var additionalPages = numPages - article.minPages
         check(additionalPages >= 0) { "$numPages is less than 0 additional pages. Min: ${article.minPages}, Max: ${article.maxPages}" }
         val pageStep = article.pageStep
         check(additionalPages % pageStep == 0) { "Page pack should be multiple of $pageStep but is $additionalPages" }
         additionalPages /= pageStep
         // Adds no page entry when the page count equals the minimum.
         if (additionalPages > 0) {
            val pageAddOnId = AddonCategory.getAddonPagesForPageStep(pageStep)
            val potentialPages =
               articleProvider.getAddOnsByArticle(bookArticleId, pageAddOnId)
            // Only the first add-on for the matching page step is used; if there is none, the
            // extra pages are not charged.
            potentialPages.firstOrNull()?.let {
               result.add(
                  AddonWithQuantity(
                     it,
                     additionalPages
                  )
               )
            }
         }
      }
      videoUsages.forEach { (addonId, count) ->
         getAddonById(addonId)?.let {
            result.add(
               AddonWithQuantity(
                  it,
                  count
               )
            )
         }
      }
      // A refinement offered by the article is charged with quantity 1.
      refinementId?.let { addonId ->
         getAddonById(addonId)?.let {
            result.add(
               AddonWithQuantity(
                  it,
                  1
               )
            )
         }
      }
      return result
   }

   /**
    * Builds the price breakdown: a base price row with quantity 1, then one row per add-on from
    * the provider, while total adds up every row's price. The provider is called inside the try,
    * so its EntityNotFoundException yields the same error result as the lookups here;
    * IllegalStateException from its checks is not caught. The subtitle uses the first photobook
    * size category of the article, and first throws if the article has none.
    */
   @Throws(InterruptedException::class)
   private fun getPriceDetails(
      context: Context,
      bookArticleId: Int,
      isOfPrice: Boolean,
      addonsWithQuantityProvider: () -> List<AddonWithQuantity>
   ): QuantitativePriceDetails {
      try {
         val resources = AbsApplicationCewe.getCeweResources(context)
         val articleProvider = resources.articleProvider

         val addonDetails: MutableList<QuantitativePriceDetails.PriceWithQuantity> = mutableListOf()

         // Starts at zero in the provider's currency; the base price and each add-on price are
         // added onto it.
         var total = Money.moneyOf(articleProvider.currency, 0L)

         // base price
         val basePrice = articleProvider.getArticleBasePrice(bookArticleId)
         addonDetails.add(
            QuantitativePriceDetails.PriceWithQuantity(
               1,
               context.getString(R.string.pl_baseprice),
               Formatter.formatMoney(context, basePrice)
            )
         )
         total = total.add(basePrice)

         // count is handed to the price lookup, and the returned price is added as is, without
         // being multiplied by count here.
         addonsWithQuantityProvider().forEach { (addon, count) ->
            val price = articleProvider.getAddonPrice(
               bookArticleId,
               1,
               addon.id,
               count,
               CEWECartManager.getDefaultDeliveryType(articleProvider)
            )

            addonDetails.add(
               QuantitativePriceDetails.PriceWithQuantity(
                  count,
                  addon.name,
                  Formatter.formatMoney(context, price)
               )
            )
            total = total.add(price)
         }

         // product specification
         val article = articleProvider.getArticleById(bookArticleId)
         val category =
            articleProvider.getArticleCategories(bookArticleId)
               .first { ArticleCategory.isPhotobookSizeCategory(it) }

         return QuantitativePriceDetails(
            title = context.getString(R.string.pl_product_photobook),
            subtitleFormat = context.getString(getSizeNameResId(category)),
            subtitleEditorName = article.editorName,
            priceWithQuantities = addonDetails,
            totalPrice = if (isOfPrice) Formatter.formatMoneyOf(
               context,
               total,
               Asterisks.LEVEL_ONE
            ) else Formatter.formatMoney(context, total, Asterisks.LEVEL_ONE),
            disclaimer = PriceDisclaimer.getShortDisclaimer(
               context,
               PriceDisclaimer.DisclaimerType.NORMAL,
               true
            )
         )
      } catch (e: EntityNotFoundException) {
         LoggerFactory.getLogger(UtilPhotobook::class.java).error("Failed to get Price Details", e)
         // The error result puts the error string into totalPrice, so callers that only read
         // totalPrice still get text to show.
         return QuantitativePriceDetails(totalPrice = context.getString(R.string.say_error), error = e)
      }
   }

   /**
    * Tests styles from up to three sources for each default test article. The sources are the
    * whitelist from resources, every style listed in the article's design categories in the online
    * assets source, or only those tagged with the test status. All runs write into one
    * ByteArrayOutputStream. If anything was logged, a footer is appended, the whole text is saved
    * to a file and shown in a dialog.
    */
   @JvmStatic
   @Throws(InterruptedException::class, IOException::class)
   fun testAllStyles(uiController: UIController<*>, whiteStyles: Boolean, liveStyles: Boolean, newStyles: Boolean) {
      val ceweResources = uiController.cewe.getModule(CWMResources::class.java).factory
      val outputStream = ByteArrayOutputStream()
      outputStream.use {
         for (articleId in sDesignStyleTestBooks) {

            try {
               val article = ceweResources.articleProvider.getArticleById(articleId)
               // The article type forms the last part of the id listed for each design category
               // below.
               val t = article.type
               val designCategories = UtilDesignCategories.getDesignCategories(
                     uiController.context, articleId).get() as List<DesignCategory>

               val styleList = ArrayList<String>()

               val sourceOnlineAssets: ISourceManager.ISource = SM.get().getSourceBySourceId("SourceOnlineAssets").get()

               val dataSource = sourceOnlineAssets.dataSource

               if (whiteStyles) {
                  val whiteListFromRessouces = uiController.context.getResources().getStringArray(R.array.cfb_style_whitelist)

                  styleList.addAll(whiteListFromRessouces)
               }

               if (liveStyles || newStyles) {
                  for (cat in designCategories) {
                     // A listing error is shown in a dialog, and only that category is skipped.
                     val dTOSResult = DS.list(dataSource, Id.create(dataSource.id, cat.id, t))
                     if (dTOSResult.hasErr()) {
                        Dlg.fixShowError(uiController.context, dTOSResult.err, Optional.none())
                     } else {
                        val dTOSIterable = dTOSResult.get()

                        val dTOSList = ArrayList<DTO>()
                        for (dto in dTOSIterable) {
                           // When both flags are set, liveStyles wins and every listed style is
                           // taken.
                           if (liveStyles) {
                              dTOSList.add(dto)
                           } else if (newStyles) {
                              // add only styles marked for testing
                              val statusTag = dto[DTTags::class.java].get() as List<*>
                              if (statusTag.contains(FeaturesOnlineAssets.TEST_STATUS.value)) dTOSList.add(dto)
                           }
                        }

                        val style = ArrayList<String>()

                        for (item in dTOSList) {
                           // The style id is the last segment of each listed entry's id.
                           val id = item[DTId::class.java].get() as Id
                           style.add(id.lastSegment)
                        }

                        styleList.addAll(style)
                     }
                  }

               }
               for (styleId in styleList) {
                  // One call per style; the shared buffer collects every run, and testDesignStyles
                  // closing it does not affect a ByteArrayOutputStream.
                  testDesignStyles(uiController, intArrayOf(articleId), outputStream, styleId)
               }
            } catch (e: EntityNotFoundException) {
               // An article that cannot be found is skipped, and the remaining articles are still
               // tested.
               e.printStackTrace()
            }
         }
         // Empty output means no run logged an error; then no file is written and no dialog is
         // shown.
         if (outputStream.size() > 0) {
            // Appended to the same buffer before it is copied out, so the footer ends up both in
            // the file and in the dialog.
            outputStream.bufferedWriter().use {
               it.write("----------------------------------------\n")
               it.write("Results saved as /sdcard/styles-test.txt\n")
            }

            FileOutputStream("/sdcard/styles-test.txt").use {
               it.write(outputStream.toByteArray())
            }

            // When called from stylesTest this runs inside the waiting dialog's runnable, so the
            // dialog is posted through main.runLater.
            main.runLater {
               Dlg.showMessage(uiController.context, String(outputStream.toByteArray(), Charsets.UTF_8))
                     .show_2()
            }
         }
      }
   }

   /**
    * Installs stylesTest as ViewManagementConsole's sStylesTest hook, forwarding the controller
    * and command text unchanged.
    */
   @JvmStatic
   fun setupManagementConsole() {
      ViewManagementConsole.sStylesTest = { controller, cheat -> stylesTest(controller, cheat) }
   }

   /**
    * Maps each size category and its alternative category to the same subtitle. For example, A4
    * and PhotobookLarge both give the large subtitle, and any other category gives the
    * placeholder.
    */
   @JvmStatic
   fun getResIdSizeDescription(category: ArticleCategory): Int {
      return when (category) {
         ArticleCategory.PhotobookMini, ArticleCategory.A6Across -> R.string.st_tile_subtitle_mini
         ArticleCategory.PhotobookXl, ArticleCategory.XlQuadratic -> R.string.st_tile_subtitle_xl
         ArticleCategory.PhotobookLarge, ArticleCategory.A4 -> R.string.st_tile_subtitle_large
         ArticleCategory.PhotobookLargePanorama, ArticleCategory.A4Across -> R.string.st_tile_subtitle_panorama_large
         ArticleCategory.PhotobookCompactPanorama, ArticleCategory.A5Across -> R.string.st_tile_subtitle_panorama_compact
         ArticleCategory.PhotobookSquare, ArticleCategory.A4Quadratic -> R.string.st_tile_subtitle_quadratic
         else -> R.string.todo_placeholder
      }
   }

   @JvmStatic
   fun getResIdCoverDescription(cover: ArticleCover): Int {
      return R.string.todo_placeholder
   }

   /** The photobook paper a book paper of the resource data (BookPrint*, BookPhotopaper*) stands for in the tables below. */
   private fun photobookPaper(paper: ArticlePaper): ArticlePaper = when (paper) {
      ArticlePaper.BookPrintPremiumMatt -> ArticlePaper.PhotobookDigitalPremiumHighGloss
      ArticlePaper.BookPhotopaperGlossy -> ArticlePaper.PhotobookPhotopaperGlossy
      ArticlePaper.BookPhotopaperMatt -> ArticlePaper.PhotobookPhotopaper
      ArticlePaper.BookPrintGlossy -> ArticlePaper.PhotobookDigitalHighGloss
      ArticlePaper.BookPrintMatt -> ArticlePaper.PhotobookDigitalMatte
      ArticlePaper.PhotoPaperPremiumMatt -> ArticlePaper.PhotobookPhotopaperPremiumMatte
      else -> paper
   }

   /**
    * Book papers are first mapped through photobookPaper. Example: BookPhotopaperGlossy becomes
    * PhotobookPhotopaperGlossy and gets the lay-flat text, while BookPrintMatt becomes
    * PhotobookDigitalMatte and falls to the classic text.
    */
   @JvmStatic
   fun getResIdPaperDescription(paper: ArticlePaper): Int {
      return when (photobookPaper(paper)) {
         ArticlePaper.PhotobookLayFlat -> R.string.book_configurator_paper_layflat_binding
         ArticlePaper.PhotobookPhotopaperPremiumMatte -> R.string.book_configurator_paper_layflat_binding
         ArticlePaper.PhotobookPhotopaperGlossy -> R.string.book_configurator_paper_layflat_binding
         else -> R.string.book_configurator_paper_classic_binding
      }
   }

   /**
    * Uses the same grouping as getResIdPaperDescription, but returns the section header strings.
    */
   @JvmStatic
   fun getResIdPaperHeader(paper: ArticlePaper): Int {
      return when (photobookPaper(paper)) {
         ArticlePaper.PhotobookLayFlat -> R.string.book_configurator_paper_section_layflat_binding
         ArticlePaper.PhotobookPhotopaperPremiumMatte -> R.string.book_configurator_paper_section_layflat_binding
         ArticlePaper.PhotobookPhotopaperGlossy -> R.string.book_configurator_paper_section_layflat_binding
         else -> R.string.book_configurator_paper_section_classic_binding
      }
   }

   /**
    * Title counterpart of getResIdSizeDescription, with the same category pairs.
    */
   @JvmStatic
   fun getSizeNameResId(category: ArticleCategory): Int {
      return when (category) {
         ArticleCategory.PhotobookMini, ArticleCategory.A6Across -> R.string.st_tile_title_mini
         ArticleCategory.PhotobookXl, ArticleCategory.XlQuadratic -> R.string.st_tile_title_xl
         ArticleCategory.PhotobookLarge, ArticleCategory.A4 -> R.string.st_tile_title_large
         ArticleCategory.PhotobookLargePanorama, ArticleCategory.A4Across -> R.string.st_tile_title_panorama_large
         ArticleCategory.PhotobookCompactPanorama, ArticleCategory.A5Across -> R.string.st_tile_title_panorama_compact
         ArticleCategory.PhotobookSquare, ArticleCategory.A4Quadratic -> R.string.st_tile_title_quadratic
         else -> R.string.todo_placeholder
      }
   }

   /**
    * Any cover other than hard, soft or booklet gives the choose-cover prompt.
    */
   @JvmStatic
   fun getCoverNameResId(cover: ArticleCover): Int {
      return when (cover) {
         ArticleCover.Hard -> R.string.as_cover_hard
         ArticleCover.Soft -> R.string.as_cover_soft
         ArticleCover.Booklet -> R.string.as_cover_booklet
         else -> R.string.as_choose_cover
      }
   }

   /**
    * Book papers resolve through photobookPaper, so BookPrintPremiumMatt yields the premium print
    * string; any paper not listed gives the choose-paper prompt.
    */
   @JvmStatic
   fun getPaperNameResId(paper: ArticlePaper): Int {
      return when (photobookPaper(paper)) {
         ArticlePaper.PhotobookDigitalPremiumHighGloss -> R.string.as_paper_print_premium
         ArticlePaper.PhotobookPhotopaperGlossy -> R.string.as_paper_photopaper_glossy
         ArticlePaper.PhotobookPhotopaper -> R.string.as_paper_photopaper
         ArticlePaper.PhotobookDigitalHighGloss -> R.string.as_paper_print_glossy
         ArticlePaper.PhotobookDigitalMatte -> R.string.as_paper_print
         ArticlePaper.PhotobookPhotopaperPremiumMatte -> R.string.as_paper_photopaper_premium_matte
         else -> R.string.as_choose_paper
      }
   }

   /**
    * Picks the table by cover, then looks up the size in it. Not every size is in every table:
    * Booklet with PhotobookSquare returns the placeholder image, as does Hard with PhotobookMini.
    */
   @JvmStatic
   fun getSizeDrawableResId(category: ArticleCategory, cover: ArticleCover): Int {
      return when (cover) {
         ArticleCover.Hard -> getCoverDrawableHardcover(
            category
         )
         ArticleCover.Soft -> getCoverDrawableSoftcover(
            category
         )
         ArticleCover.Booklet -> getCoverDrawableBooklet(
            category
         )
         else -> R.drawable.placedholder_image
      }
   }

   @JvmStatic
   fun getCoverDrawableResId(cover: ArticleCover): Int {
      return when (cover) {
         ArticleCover.Hard -> R.drawable.bind_photobook_hard
         ArticleCover.Soft -> R.drawable.bind_photobook_soft
         ArticleCover.Booklet -> R.drawable.bind_photobook_booklet
         else -> R.drawable.placedholder_image
      }
   }

   /**
    * Mini sizes are absent from this table and fall to the placeholder.
    */
   @JvmStatic
   fun getCoverDrawableHardcover(size: ArticleCategory): Int {
      return when (size) {
         ArticleCategory.PhotobookSquare, ArticleCategory.A4Quadratic -> R.drawable.photobook_square_hard
         ArticleCategory.PhotobookCompactPanorama, ArticleCategory.A5Across -> R.drawable.photobook_compact_landscape_hard
         ArticleCategory.PhotobookLarge, ArticleCategory.A4 -> R.drawable.photobook_large_portrait_hard
         ArticleCategory.PhotobookLargePanorama, ArticleCategory.A4Across -> R.drawable.photobook_large_landscape_hard
         ArticleCategory.PhotobookXl, ArticleCategory.XlQuadratic -> R.drawable.photobook_xl_hard
         else -> R.drawable.placedholder_image
      }
   }

   /**
    * XL sizes are absent from this table and fall to the placeholder.
    */
   @JvmStatic
   fun getCoverDrawableSoftcover(size: ArticleCategory): Int {
      return when (size) {
         ArticleCategory.PhotobookSquare, ArticleCategory.A4Quadratic -> R.drawable.photobook_square_soft
         ArticleCategory.PhotobookCompactPanorama, ArticleCategory.A5Across -> R.drawable.photobook_compact_landscape_soft
         ArticleCategory.PhotobookLarge, ArticleCategory.A4 -> R.drawable.photobook_large_portrait_soft
         ArticleCategory.PhotobookLargePanorama, ArticleCategory.A4Across -> R.drawable.photobook_large_landscape_soft
         ArticleCategory.PhotobookMini, ArticleCategory.A6Across -> R.drawable.photobook_mini_soft
         else -> R.drawable.placedholder_image
      }
   }

   /**
    * Only the compact panorama and large portrait sizes have a booklet image.
    */
   @JvmStatic
   fun getCoverDrawableBooklet(size: ArticleCategory): Int {
      return when (size) {
         ArticleCategory.PhotobookCompactPanorama, ArticleCategory.A5Across -> R.drawable.photobook_compact_landscape_booklet
         ArticleCategory.PhotobookLarge, ArticleCategory.A4 -> R.drawable.photobook_large_portrait_booklet
         else -> R.drawable.placedholder_image
      }
   }

   /**
    * Papers resolve through photobookPaper first, so each book paper and its photobook counterpart
    * share one image.
    */
   @JvmStatic
   fun getPaperDrawableResId(paper: ArticlePaper): Int {
      return when (photobookPaper(paper)) {
         ArticlePaper.PhotobookDigitalPremiumHighGloss -> R.drawable.paper_photobook_digital_premium_matte
         ArticlePaper.PhotobookPhotopaperGlossy -> R.drawable.paper_photobook_photopaper_glossy
         ArticlePaper.PhotobookPhotopaper -> R.drawable.paper_photobook_photopaper_matte
         ArticlePaper.PhotobookDigitalHighGloss -> R.drawable.paper_photobook_digital_high_gloss_finish
         ArticlePaper.PhotobookDigitalMatte -> R.drawable.paper_photobook_digital_matte
         ArticlePaper.PhotobookPhotopaperPremiumMatte -> R.drawable.paper_photobook_photopaper_premium_matte
         else -> R.drawable.placedholder_image
      }
   }

   /**
    * Counts each group as two pages, minus four. Example: a cover plus 13 double pages is 14
    * groups and gives 2*14-4 = 24.
    */
   @JvmStatic
   fun getPhotobookPageCount(document: ProjectDocumentBook): Int {
      val rightDoublePages = document.groups.size
      return 2 * rightDoublePages - 4
   }

   /**
    * Switches the working project to newArticleId and returns its id. It returns none when there
    * is no model, the id is unchanged, or a lookup or interruption inside the try stops the
    * switch. If the size meta category stays the same and the page count fits the new article's
    * single-page range, the content is kept and rescaled. Otherwise a snapshot is saved and the
    * book is regenerated from its images, title, style and refinement. Other exceptions, and
    * anything thrown before the try, propagate.
    */
   @JvmStatic
   @Throws(InterruptedException::class)
   fun changePhotobookConfig(
      context: Context,
      projectId: String?,
      newArticleId: Int
   ): Optional<String> {
      val project = AbsApplicationCewe.getOrLoadWorkingProject(context, projectId)
      val book = project as CWProjectBook
      val model = book.model
      if (model.isPresent) {
         val oldArticleId = model.get().articleIdAsInt
         if (newArticleId != oldArticleId) {
            val doc = model.get()
            // Page count of the old document, checked against the new article's limits below.
            val pages = getPhotobookPageCount(doc)
            val resources = AbsApplicationCewe.getCeweResources(context)
            // Fetches the current style's dependencies first; failures are ignored by the empty
            // callback.
            UtilDownload.downloadStyleDependencies(
               resources.dlcManager,
               resources.dlcManager.getDesignStyle(model.get().designStyle),
               4,
               false,
               UtilDownload.ErrorCallback { _, _, _ -> }
            )

            // The editor is built for the old article; its id is switched only later, by
            // changeArticleId.
            val editor = BookEditor(
               resources,
               model.get(),
               resources.constructionManualsProvider.getConstructionManualPhotobook(model.get().articleIdAsInt),
               book,
               resources.articleProvider.articleCategories
            )

            val util = PEE_Logic()
            try {
               // keep the content if the size stays the same and the page count fits the new article
               val pageDef: ConstructionManualPhotobook =
                  resources.constructionManualsProvider.getConstructionManualPhotobook(
                     newArticleId
                  )
               val existingArticleCategory: ArticleCategory? = resources.articleProvider.getArticleCategories(oldArticleId)
                     .firstOrNull { ArticleCategory.isPhotobookSizeMetaCategory(it) }

               val newArticleCategory: ArticleCategory? = resources.articleProvider
                  .getArticleCategories(newArticleId)
                     .firstOrNull { ArticleCategory.isPhotobookSizeMetaCategory(it) }
               // A new article without a size meta category never counts as a size change; a new
               // category that differs from the old one, including an old null, does.
               val sizeChanged = newArticleCategory != null && newArticleCategory != existingArticleCategory

               // Both bounds are inclusive: with minSinglePages 24 and maxSinglePages 200, a
               // 24-page book keeps its content.
               if (!sizeChanged && pageDef.production.pages.minSinglePages <= pages && pageDef.production.pages.maxSinglePages >= pages) {
                  // Measured with the old article's manual, since doc still carries the old
                  // article id here.
                  val constructionManual = resources.constructionManualsProvider
                     .getConstructionManualPhotobook(doc.articleIdAsInt)
                  val groups = editor.getGroups(true)
                  for (group in groups) {
                     var heightMm = 0
                     var widthMm = 0
                     // Cover groups use the cover cut height and base width. Other groups span two
                     // pages, so a 210 mm cut width gives 420 mm.
                     if (group.id == GroupId.Cover) {
                        heightMm = constructionManual.production.cover.cutHeight
                        widthMm = constructionManual.production.cover.baseWidth
                     } else {
                        heightMm = constructionManual.production.pages.cutHeight
                        widthMm = 2 * constructionManual.production.pages.cutWidth
                     }
                     // has to be executed per group
                     util.computeAreaPositions(
                        widthMm.toFloat(),
                        heightMm.toFloat(),
                        group
                     )
                     // This loop runs before changeArticleId and the resize loop after it, so
                     // positions are first taken in the old article's millimetres and then fitted
                     // to the new ones.
                     util.saveMatrices(group)
                  }
                  //remove refinement if new article does not contain a hard cover
                  if (doc.refinementAddon != 0) {
                     // A refinement is kept only when the new article has a hard cover and offers
                     // the same refinement type, using that offer's add-on id. Otherwise it is set
                     // to NONE with add-on 0.
                     if (ArticleCover.Hard != resources.articleProvider.getCover(
                           newArticleId
                        )
                     ) editor.setRefinement(
                        RefinementType.NONE,
                        0
                     ) //remove refinement
                     else {
                        //try to find an available refinement with the refinement type as the old setting
                        val oldRefinementType =
                           editor.document.refinementType
                        val available = UtilProductInfo.getAvailableRefinements(
                           context,
                           newArticleId
                        )
                        var found = false
                        for (refinementOption in available) {
                           if (refinementOption.refinementType == oldRefinementType) {
                              editor.setRefinement(
                                 refinementOption.refinementType,
                                 refinementOption.addOnId
                              )
                              found = true
                              break
                           }
                        }
                        if (!found) {
                           editor.setRefinement(
                              RefinementType.NONE,
                              0
                           )
                        }
                     }
                  }
                  // Switched after the refinement is settled and before the resize loop reads the
                  // new manual's sizes.
                  editor.changeArticleId(newArticleId, false)
                  for (group in groups) {
                     var heightMm = 0
                     var widthMm = 0
                     if (group.id == GroupId.Cover) {
                        // Same dimension rule as the first loop, now taken from the new article's
                        // manual.
                        heightMm = pageDef.production.cover.cutHeight
                        widthMm = pageDef.production.cover.baseWidth
                     } else {
                        heightMm = pageDef.production.pages.cutHeight
                        widthMm =
                           2 * pageDef.production.pages.cutWidth
                     }

                     // scale down content if needed
                     util.resizeContentIfNeeded(
                        widthMm.toFloat(),
                        heightMm.toFloat(),
                        true,
                        group
                     )
                  }

                  // add text to spine
                  val titles = doc.getGroup(GroupId.Cover)
                  val containedAreas: MutableList<Area> = ArrayList()
                  for (area in titles) {
                     containedAreas.addAll(area.sortedAreas)
                  }
                  val title: List<AreaHtml> =
                     editor.getTitleArea(containedAreas)
                  // Stays empty when the cover has no title area, and that empty text is then what
                  // goes onto the spine.
                  var bookTitle: String? = ""
                  if (title.size > 0) {
                     val markupText = title[0]
                     val textEditor = HtmlTextEditorPPM.editHTML(markupText)
                     bookTitle = textEditor.text
                  }
                  // Setting a default spine text if needed
                  if (editor.document.hasArea(UID.SPINE_TEXT)) {
                     val existingSpineText = editor.document
                        .getArea(UID.SPINE_TEXT)
                        .getAbstraction(AreaHtml::class.java)
                     if (existingSpineText.isEmpty) {
                        editor.setTextOnSpine(
                           bookTitle,
                           null,
                           BlockElement.InlineElementLayouter.Mode.LEFT
                        )
                     }
                  }
               } else {
                  // the content can't be kept, so regenerate the photobook for the new article
                  val titles = doc.groups
                  // Areas from every group, used for the full image list; the cover areas are
                  // gathered again separately for the cover image list.
                  val containedAreas: MutableList<Area> = ArrayList()
                  for (area in titles) {
                     containedAreas.addAll(area.sortedAreas)
                  }
                  val titlesCover = doc.getGroup(GroupId.Cover)
                  val containedAreasCover: MutableList<Area> = ArrayList()
                  for (area in titlesCover) {
                     containedAreasCover.addAll(area.sortedAreas)
                  }
                  //extract text if present
                  val titleArea: List<AreaHtml> = editor.getTitleArea(containedAreasCover)
                  // Only the first title area's text is carried over to the regenerated book.
                  val text: String = if (!titleArea.isEmpty()) {
                     val textEditor = HtmlTextEditorPPM.editHTML(
                        titleArea[0]
                     )
                     textEditor.text
                  } else ""

                  // get the ids of the images on the right plane of the cover
                  val addOns: MutableList<Id> = ArrayList()
                  // Collects the cover images to keep: areas in a user or user-foreground subgroup
                  // that are not SVG and have no alternative production content marker. They must
                  // also be visible, hold a resource, not be a video QR code and sit on the right
                  // plane of the cover.
                  for (area in containedAreasCover) {
                     if (arrayOf(
                           SubGroupId.USER(),
                           SubGroupId.USER_FOREGROUND()
                        ).contains(area.parentSubGroup.id)
                     ) { // do not read auxillary areas
                        if (area.type === AreaType.SVG) {
                           continue
                        }
                        val variation = area.markers
                           .get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT)
                        if (variation.getSize() == 0) {
                           if (area.isVisible) {
                              if (area
                                    .hasAbstraction(ProjectResourceAccess.ResourceHolder::class.java)
                              ) {
                                 if (AreaCheck.isQRCodeForVideo(area)) continue
                                 val planeTypeForArea = AreaProperties.getAreaPlaneType(area)
                                 if (planeTypeForArea != PlaneType.RightPageBleed) continue
                                 val yn = area
                                    .getAbstraction(ProjectResourceAccess.ResourceHolder::class.java)
                                 addOns.add(yn.id)
                              }
                           }
                        }
                     }
                  }


                  // get the ids of the images
                  val addOnsAll: MutableList<Id> = ArrayList()
                  // Applies the same filter to all areas, without the plane check but also
                  // skipping areas with video properties.
                  for (area in containedAreas) {
                     if (arrayOf(
                           SubGroupId.USER(),
                           SubGroupId.USER_FOREGROUND()
                        ).contains(area.parentSubGroup.id)
                     ) { // do not read auxillary areas
                        if (area.type === AreaType.SVG) {
                           continue
                        }
                        val variation = area.markers
                           .get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT)
                        if (variation.getSize() == 0) {
                           if (area.isVisible) {
                              if (area
                                    .hasAbstraction(ProjectResourceAccess.ResourceHolder::class.java)
                              ) {
                                 if (AreaCheck.isQRCodeForVideo(area)) continue
                                 if (AreaHelper.getVideoProperties(area) != null) continue
                                 val yn = area
                                    .getAbstraction(ProjectResourceAccess.ResourceHolder::class.java)
                                 addOnsAll.add(yn.id)
                              }
                           }
                        }
                     }
                  }
                  // distinct keeps the first occurrence order, so an image placed twice is passed
                  // to the generator once.
                  val uniqueIDsAll: MutableList<Id> = addOnsAll.distinct().toMutableList()


                  // store old document
                  book.save(CWProject.SafeKind.Snapshot)
                  // The refinement is decided by the same rules as in the keep-content path, but
                  // here only the type and add-on id for the generator are computed.
                  // refinementAddOnId stays 0 unless an offer of the same type is found.
                  var refinement = editor.document.refinementType
                  var refinementAddOnId = 0
                  if (doc.refinementAddon != 0) {
                     if (ArticleCover.Hard != resources.articleProvider.getCover(
                           newArticleId
                        )
                     ) {
                        refinement =
                           RefinementType.NONE //remove refinement if not available for new article
                     } else {
                        val available = UtilProductInfo.getAvailableRefinements(
                           context,
                           newArticleId
                        )
                        var found = false
                        for (refinementOption in available) {
                           if (refinementOption.refinementType == refinement) {
                              refinementAddOnId = refinementOption.addOnId
                              found = true
                              break
                           }
                        }
                        if (!found) {
                           refinement = RefinementType.NONE
                        }
                     }
                  }
                  book.setModel(null)
                  try {
                     Autogenerator.autoGenerateProject(
                        context,
                        newArticleId,
                        text,
                        uniqueIDsAll,
                        addOns,
                        doc.designStyle,
                        refinement,
                        refinementAddOnId,
                        null,
                        book
                     )
                     book.save(CWProject.SafeKind.Auto)
                  } catch (e: Throwable) {
                     LoggerFactory.getLogger(UtilPhotobook::class.java)
                        .error("failed to regenerate project", e)
                     // On any failure, a snapshot must exist (otherwise an IllegalStateException
                     // is thrown), and the failure message is shown through main.runNow.
                     rollbackToSnapshot(
                        book,
                        getLatestSnapshot(
                           book
                        ).getOrThrow { IllegalStateException() })
                     main.runNow {
                        Dlg.showMessage(
                           context,
                           R.string.book_configurator_apply_failure
                        )
                     }
                  }
                  // Reached after success and after a rollback alike, so the book id is returned
                  // in both cases.
                  book.save(CWProject.SafeKind.Auto)
                  return Optional.some(book.id)
               }
            } catch (e: EntityNotFoundException) {
               // A missing article or manual shows an error dialog, and the switch returns none.
               DefaultFutureManager.showExceptionDialog(
                  context,
                  e,
                  null,
                  null,
                  null
               )
               return Optional.none()
            } catch (e: InterruptedException) {
               return Optional.none()
            }

            // Only the keep-content path reaches this save.
            book.save(CWProject.SafeKind.User)
            return Optional.some(book.id)
         }
      }

      return Optional.none()
   }

   /**
    * Lists the project's transaction tags and returns the Snapshot with the greatest toString
    * value, or none if there is none. A listing error is logged and then thrown as
    * RuntimeException. Entries that are not Snapshot instances are dropped by the safe cast.
    */
   private fun getLatestSnapshot(project: CWProjectBook): Optional<Snapshot> {
      // list the transaction tags of the project
      val revisionsResult: Result<List<DTO>, DSErr> = DS.list(
         project.data,
         Queries.getMaster(QueryTransactionTags::class.java).create(DSQuery.ProjectionBuilder.all())
      )
      revisionsResult.logErr()
      if (revisionsResult.hasErr()) {
         throw RuntimeException("failed to get tags for project")
      }
      val snapshots = revisionsResult.get().asSequence()
         .map { it as Any? }
         .map { it as? Snapshot }
         .filter { it != null }
         .map { it!! }
         .sortedBy { it.toString() }
         .toList()
      if (snapshots.isEmpty()) {
         return Optional.none()
      }
      return Optional.some(snapshots.last())
   }

   /**
    * Holding the project's monitor, runs a transaction on the project data whose body returns
    * Result.none(). It then forces revalidation of the cache entry named "data" plus the project
    * id. A revalidation error is logged, not thrown.
    */
   private fun rollbackToSnapshot(project: CWProjectBook, snapshot: Snapshot) {
      synchronized(project) {
         DS.executeTransaction(
            project.data, DataSource.IsolationLevel.Best
         ) { Result.none() }
         val result: Result<None, DSErr> = DataSourceCache.forceRevalidate(VFS.getCache(), "data" + project.id)
         result.logErr()
         if (result.hasErr()) {
            Log.e(
               ProjectJobRestore::class.java,
               "Error while updating cache"
            )
         }
      }
   }

   /**
    * Derives the add-on input from a document. The page count uses the same formula as
    * getPhotobookPageCount, and add-on ids are counted over the ADDONS markers of all areas.
    * Example: markers "12", "12" and "40" give {12=2, 40=1}. Markers must parse as integers;
    * otherwise toInt throws NumberFormatException.
    */
   @Throws(InterruptedException::class, EntityNotFoundException::class, IllegalStateException::class)
   private fun getAddonsWithQuantity(context: Context, document: ProjectDocumentBook): List<AddonWithQuantity> {
      val bookAreas = document.groups.flatMap { it.sortedAreas }
      val baseArticleId: Int = document.articleIdAsInt
      val numPages = document.groups.size * 2 - 4
      val addons = bookAreas.flatMap { it.markers[Markers.Namespace.ADDONS] }
         .map { it.toInt() }
         .groupingBy { it }
         .eachCount()

      // The refinement add-on is charged only if the document has one and at least one area will
      // be refined and has non-empty html text. An area without AreaHtml yields null, which is not
      // false, so it cannot trigger the charge.
      val refinement =
         if (document.refinementAddon != 0 && bookAreas.any { it.getAbstractionOrNull(
            AreaRefinement::class.java)?.willBeRefined() == true && it.getAbstraction(
            AreaHtml::class.java)?.isEmpty == false }) document.refinementAddon else null

      return getAddonsWithQuantity(context, baseArticleId, numPages, addons, refinement)
   }

   /**
    * Prices a bare article: a page count, if given, adds page packs, and a refinement id adds that
    * add-on once. Without a page count the total is formatted with formatMoneyOf; with one,
    * formatMoney is used.
    */
   @JvmStatic
   @Throws(InterruptedException::class)
   fun getPriceDetails(
      context: Context,
      bookArticleId: Int,
      numPages: Int? = null,
      refinementId: Int? = null
   ): QuantitativePriceDetails {
      return getPriceDetails(
         context,
         bookArticleId,
         numPages == null
      ) { getAddonsWithQuantity(context, bookArticleId, numPages, refinementId = refinementId) }
   }

   /**
    * Prices a document under its own article id, formatting the total with formatMoney.
    */
   @JvmStatic
   @Throws(InterruptedException::class)
   fun getPriceDetails(context: Context, document: ProjectDocumentBook): QuantitativePriceDetails {
      return getPriceDetails(context, document.articleIdAsInt, false) {
         getAddonsWithQuantity(
            context,
            document
         )
      }
   }

   /**
    * Loads the working project for projectId and prices it as if it had article newId.
    */
   @Throws(InterruptedException::class)
   fun getPriceInfoWithDifferentArticleId(
      context: Context,
      projectId: String,
      newId: Int
   ): QuantitativePriceDetails? {
      val project = AbsApplicationCewe.getOrLoadWorkingProject(context, projectId)
      val book = project as CWProjectBook
      return getPriceInfoWithDifferentArticleId(context, book, newId)
   }

   /**
    * newId 0 prices the book as it is; any other id prices the document from
    * ProjectDocumentBook.createCopy under the new article. InterruptedException is rethrown. Any
    * other exception is printed, recorded with Crashlytics and turned into a null result.
    */
   @JvmStatic
   @Throws(InterruptedException::class)
   fun getPriceInfoWithDifferentArticleId(
      context: Context,
      book: CWProjectBook,
      newId: Int
   ): QuantitativePriceDetails? {
      try {
         val resources = AbsApplicationCewe.getCeweResources(context)
         val edit: BookEditor = if (newId != 0) {
            val doc: ProjectDocumentBook = ProjectDocumentBook.createCopy(book.model.get())
            val editor = BookEditor(
               resources, doc,
               resources.constructionManualsProvider.getConstructionManualPhotobook(
                  newId
               ), book.data, book.getDSPool(),
               resources.articleProvider.getArticleCategories(newId)
            )
            // remove surplus pages, their addon markers are kept on an extra area
            val manual = resources.constructionManualsProvider
               .getConstructionManualPhotobook(newId)
            val maxPages = manual.production.pages.maxSinglePages
            // Removes surplus double pages from the end until the single pages fit maxSinglePages.
            // Their ADDONS markers are first copied onto one image area in a non-user subgroup of
            // the first double page, so add-ons from removed pages still count in the price.
            if (editor.singlePages > maxPages) {
               val potentialUpsell: Area = editor.document.addArea(
                  editor.getFirstDoublePage(),
                  SubGroupId.NOUSER_4,
                  AreaType.Image
               )
               while (editor.singlePages > maxPages) {
                  val remove = editor.document.getGroup(editor.getLastDoublePage())
                  for (area in remove.sortedAreas) {
                     for (id in area.markers.get(Markers.Namespace.ADDONS)) {
                        potentialUpsell.markers
                           .get(Markers.Namespace.ADDONS)
                           .put(id)
                     }
                  }
                  editor.document.removeGroup(editor.getLastDoublePage(), false)
               }
            }
            val document: ProjectDocument = editor.document
            // getPriceDetails reads the article from the document, so the new id is written into
            // it after trimming.
            document.articleId = "" + newId.toString()
            editor
         } else {
            BookEditor.edit(resources, book.model.get(), book)
         }
         val document: ProjectDocumentBook = edit.document
         return getPriceDetails(context, document)
      } catch (e: Exception) {
         if (e is InterruptedException) throw e
         e.printStackTrace()
         FirebaseCrashlytics.getInstance().recordException(e)
      }
      return null
   }

   /**
    * Reads the DEFAULT_PHOTOBOOK remote config value and converts it to an article id.
    */
   @JvmStatic
   fun getDefaultPhotobookArticleId(context: Context): Int {
      return UtilFirebaseRemoteExtraLogic.getArticleIdForRemoteValue(UtilFirebaseRemoteConfig.getValue(context, RemoteSetting.DEFAULT_PHOTOBOOK))
   }


   /**
    * Source of a price and its breakdown for a chosen article. Implementations must be
    * Serializable, since the interface extends it, and both price methods may throw
    * InterruptedException.
    */
   interface PriceCalculator : Serializable {
      @Throws(InterruptedException::class)
      fun calculatePrice(context: Context): String?

      @Throws(InterruptedException::class)
      fun calculatePriceDetails(context: Context): QuantitativePriceDetails?

      fun pricelistListener(): View.OnClickListener?
   }

   /**
    * A null projectId prices the bare article newId; a project id prices that project as if it
    * were switched to newId.
    */
   data class PhotobookPriceCalculator(val projectId: String?, val newId: Int) : PriceCalculator {
      @Throws(InterruptedException::class)
      override fun calculatePrice(context: Context): String? {
         val resources = AbsApplicationCewe.getInstance(context).ceweResources
         val articlealProvider = resources.articleProvider

         // non null if project shall be edited
         if (projectId != null) {
            // Falls back to the bare article price when the project price is null, including when
            // getPriceInfoWithDifferentArticleId caught an error.
            val details = getPriceInfoWithDifferentArticleId(context, projectId, newId)
            if (details?.totalPrice != null) return details.totalPrice
         }

         return UtilProductInfo.getPrice(newId, true, context, articlealProvider, false)
      }

      @Throws(InterruptedException::class)
      override fun calculatePriceDetails(context: Context): QuantitativePriceDetails? {
         return if (projectId != null) {
            getPriceInfoWithDifferentArticleId(
               context,
               projectId,
               newId
            )
         } else {

            // Without a project, only the total, editor name, title and the full price disclaimer
            // are filled in, with no breakdown rows.
            val price = UtilProductInfo.getPrice(newId, true, context, AbsApplicationCewe.getInstance(context).ceweResources.articleProvider, false)
            QuantitativePriceDetails(totalPrice = price, subtitleEditorName = AbsApplicationCewe.getCeweResources(context).articleProvider.getArticleById(newId).editorName, title = context.getString(R.string.pl_product_photobook), disclaimer = PriceDisclaimer.getPriceDisclaimer(context, PriceDisclaimer.DisclaimerType.NORMAL, true))
         }
      }

      override fun pricelistListener(): View.OnClickListener {
         return View.OnClickListener {
         }
      }
   }
}
