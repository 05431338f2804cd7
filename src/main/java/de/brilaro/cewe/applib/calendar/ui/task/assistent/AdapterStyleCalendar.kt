/*
 * Binds a fixed list of calendar styles to recycler rows, each showing a preview image, a
 * selection icon, an info bar and optional design-id and whitelist badges. Each bind clears the
 * row, then does lookups inside viewThreads.switchThread blocks and applies the results through
 * viewThreads.main or root.post. Price texts are cached per adapter position in a concurrent map
 * shared by all binds. A click on a preview emits signals.styleSelected. Selection state comes
 * from SelectableRecyclerViewAdapter, and the first style is preselected at construction.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.calendar.databinding.StyleSelectionAdapterViewCalendarBinding
import de.brilaro.cewe.applib.calendar.databinding.StyleSelectionInfoBarTextBinding
import de.brilaro.cewe.applib.calendar.databinding.StyleSelectionInfoBarVerticalDividerBinding
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.ui.Formatter
import de.brilaro.cewe.applib.core.ui.task.styleselection.DesignFeatureView
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.resources.AddonCategory
import de.brilaro.core.i18n.Money
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets
import de.brilaro.uni_image.BaseUniImage
import de.brilaro.uni_image.IOBinding
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class AdapterStyleCalendar(
    val context: Context,
    val styles: List<ModelStyleCalendar>,
    val ioBinding: IOBinding
) : SelectableRecyclerViewAdapter<AdapterStyleCalendar.ViewHolder>() {
    class ViewHolder(val viewBinding: StyleSelectionAdapterViewCalendarBinding) :
        RecyclerView.ViewHolder(viewBinding.root)

    /**
     * Listeners registered here receive styleSelected with the clicked row's style.
     */
    val signals: SignalsStyleCalendar = SimpleEvent.create(SignalsStyleCalendar::class.java)
    /**
     * Keyed by adapter position rather than by style, and written from the switchThread block,
     * hence the concurrent map. Only positions with a matching add-on are stored, so positions
     * without a price repeat the lookup on every bind.
     */
    private val priceInfo = ConcurrentHashMap<Int, String>()
    /**
     * Read once from resources, and checked against designElementId only when the server mode is
     * not Live.
     */
    private val calendarWhiteList =
        context.resources.getStringArray(R.array.cfc_style_whitelist).toList()

    private val didPrefetch = AtomicBoolean(false)

    init {
        /**
         * Preselects position 0; an empty list skips this because there is no row to select.
         */
        if (styles.isNotEmpty()) {
            select(0)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val binding = StyleSelectionAdapterViewCalendarBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )

        // Every preview loads its image through the ioBinding given to the adapter.
        binding.previewView.setIOBinding(ioBinding)
        return ViewHolder(binding)
    }


    override fun getItemCount(): Int {
        return styles.size;
    }

    /**
     * Creates a [StyleSelectionInfoBarTextBinding], adds it as a child to the given [root] view.
     * Use this method to create info bars.
     */
    fun createInfoTextView(
        label: String? = null,
        root: ViewGroup
    ) {
        // With attachToRoot set to true, the inflated bar is added to root at once; a null label
        // keeps the layout's own text.
        val binding = StyleSelectionInfoBarTextBinding.inflate(LayoutInflater.from(context), root, true)
        label?.also {
            binding.textView.text = label
        }

    }

    /**
     * Puts priceText into the additional-cost string resource before building the text bar.
     */
    fun createPriceInfoView(priceText: String, root: ViewGroup) {
        createInfoTextView(
            label = context.resources.getString(
                R.string.calendar_style_designer_additional_cost,
                priceText
            ),
            root = root
        )
    }


    fun createVerticalDivider(root: ViewGroup) {
        StyleSelectionInfoBarVerticalDividerBinding.inflate(LayoutInflater.from(context), root, true)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val style = styles[position]

        with(holder.viewBinding) {
            // Clearing first keeps a recycled holder from showing its previous row's labels while
            // the price is being looked up.
            infoBar.removeAllViews()
            designFeatures.removeAllViews()
            infoBar.viewThreads.switchThread {
                // On a cache miss this loads the style's article, takes its DesignContent add-ons
                // and picks the first whose productClass equals style.priceClass.
                val priceText = priceInfo[position] ?: run {
                    AbsApplicationCewe.getCeweResources(context).let { ceweResources ->
                        val articleProvider = ceweResources.articleProvider
                        val article = articleProvider.getArticleById(style.articleId)
                        val addOns = articleProvider.getAddOnsByArticle(
                            article.id,
                            AddonCategory.DesignContent
                        )
                        val prices = addOns.firstOrNull { it.productClass == style.priceClass }
                        // If no add-on matches, let yields null and priceText stays null, so the
                        // bar shows at most the multicolor label and no divider.
                        prices?.let {
                            // The price is built from the first base price with a quantity of 1
                            // and formatted in the article provider's currency.
                            val additionalPrice = QuantitativePriceDetails.PriceWithQuantity(
                                1,
                                it.name,
                                Formatter.formatMoney(
                                    context, Money.moneyOf(
                                        articleProvider.currency,
                                        it.basePrices.prices[0].price.toLong()
                                    )
                                )
                            )
                            priceInfo[position] = additionalPrice.priceText
                            additionalPrice.priceText
                        }

                    }
                }
                infoBar.viewThreads.main {
                    // Clearing again means each main-thread block starts from an empty bar, so
                    // repeated blocks for one holder do not stack their labels.
                    infoBar.removeAllViews()
                    designFeatures.removeAllViews()

                    if (style.features.contains(FeaturesOnlineAssets.MULTICOLOR.value)) {
                        createInfoTextView(
                            label = context.resources.getString(R.string.calendar_style_multicolor),
                            root = infoBar
                        )
                        // The divider only separates the multicolor label from a price that
                        // follows it.
                        priceText?.also {
                            createVerticalDivider(infoBar)
                        }

                    }
                    priceText?.also {
                        createPriceInfoView(it, infoBar)
                    }

                }

            }
            // Mirrors the selection kept by the base adapter.
            selectionIcon.isSelected = isPositionSelected(position)

            previewViewRoot.setOnClickListener {
                signals.styleSelected(style)
            }
            previewView.setImageURI(style.designElementId)
            // On a load error the preview goes back to its loading state, posted so that it runs
            // on the UI thread.
            previewView.setOnErrorListener(object : BaseUniImage.OnErrorListener {
                override fun onError(e: Throwable) {
                    previewView.post {
                        previewView.setLoading()
                    }
                }
            })

            // The configuration and server mode are read inside this block, and root.post applies
            // the results on the UI thread.
            root.viewThreads.switchThreadIgnoreInterrupt {
                val showDesignIds =
                    AbsApplicationCewe.getMConfiguration(context).photoworldConfiguration.showDesignIds()
                val isWhitelisted = if (AbsApplicationCewe.getServerMode(context) != AbsApplicationCewe.ServerMode.Live) {
                    calendarWhiteList.contains(style.designElementId)
                } else {
                    false
                }
                root.post {

                    if (showDesignIds) {
                        designId.text = style.designElementId
                        designId.visibility = View.VISIBLE
                    } else {
                        designId.visibility = View.GONE
                    }
                    if (isWhitelisted) {
                        val designFeature = DesignFeatureView(context)
                        designFeature.setup(de.brilaro.cewe.applib.core.R.drawable.ic_feature_whitelist)
                        designFeatures.addView(designFeature)
                    }

                }
            }
        }

    }

    /**
     * Tells the base adapter which view carries the selected state.
     */
    override fun viewToSelect(holder: ViewHolder?): View? {
        return holder?.viewBinding?.selectionIcon
    }

    fun position(style: ModelStyleCalendar): Int {
        // Matches by equals and returns -1 for a style not in the list.
        return styles.indexOf(style)
    }

    fun model(position: Int): ModelStyleCalendar? {
        // Returns null for an out-of-range position instead of throwing.
        return styles.getOrNull(position)
    }


}
