/*
 * Lists and fetches event box designs per product code. A fixed table maps each product code to an
 * online design category and to a string array resource of offline design ids. getList asks the
 * design downloader for the category's designs, then filters and orders them by a given id list,
 * or sorts them by id. The offline list turns the resource array into design elements.
 * prefetchOfflineDesigns registers those ids as default designs and fetches each through the DLC
 * manager.
 */
package de.brilaro.applib.eventbox.styles;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.eventbox.R;
import de.brilaro.cewe.event_box.downloader.EventBoxStyleDownloader;
import de.brilaro.cewe.event_box.downloader.EventBoxStyleDownloader.DesignElement;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

import java.util.List;

public class EventBoxStyle {
    /**
     * An offlineDesigns value of 0 means no offline resource, as for EVT2, and gives an empty
     * offline list.
     */
    static List<ProductCategory> productCategories = Arrays.asList(
            new ProductCategory("EVT1", "category-valentines_day", R.array.eventbox_offline_designs_valentines_day),
            new ProductCategory("EVT2", "category-easter", 0)
    );

    /**
     * Calls equals on product, so product must not be null.
     */
    static ProductCategory getCategoryFor(String product) {
        return Collections.first(productCategories, input -> product.equals(input.product));
    }

    static class ProductCategory {
        String product;
        String category;
        int offlineDesigns;

        public ProductCategory(String product, String category, int offlineDesigns) {
            this.product = product;
            this.category = category;
            this.offlineDesigns = offlineDesigns;
        }
    }

    public static DesignElement[] getList(Context context, CWClient cwClient, String product, List<String> designIdSortOrder) throws Exception {
        ProductCategory pc = getCategoryFor(product);
        String category = pc.category;
        String url = AbsApplicationCewe.getMConfiguration(context).getPhotoworldConfiguration().getDlpServer();
        // Without a configured DLP server, the online assets API URL is used instead.
        if (url == null) {
            url = DataSourceOnlineAssets.getApiURL().get();
        }
        DesignElement[] res = EventBoxStyleDownloader.listDesigns(url, category, cwClient.getClientId(), "" + cwClient.getVersion(), cwClient.getLanguage(), cwClient.getKeyaccount(), product);

        if (designIdSortOrder != null) {

            // With an order list, designs whose id is not in it are dropped, and the rest follow
            // the list's positions: for the order [b, a] and results a, b, c, the result is b, a.
            List<DesignElement> sorted = Collections.filter(Arrays.toList(res), designElement -> designIdSortOrder.contains(designElement.designElementId));
            java.util.Collections.sort(sorted, (o1, o2) -> Integer.compare(designIdSortOrder.indexOf(o1.designElementId), designIdSortOrder.indexOf(o2.designElementId)));
            return sorted.toArray(new DesignElement[]{});
        }
        //just sort alphabetically by design element id
        java.util.Arrays.sort(res, (o1, o2) -> o1.designElementId.compareTo(o2.designElementId));
        return res;
    }


    public static DesignElement[] getDesignElementIdOfflineList(Context context, String product) {
        ProductCategory productCategory = getCategoryFor(product);
        int offlineDesigns = productCategory.offlineDesigns;
        final DesignElement[] header = {};
        // Returns the empty array itself when the product has no offline resource.
        if (offlineDesigns == 0) {
            return header;
        }
        // The callback adds one DesignElement per string in the resource array, in array order,
        // with only designElementId set.
        return Arrays.cow(header, list -> {
            for (String designId : context.getResources().getStringArray(offlineDesigns)) {
                DesignElement de = new EventBoxStyleDownloader.DesignElement();
                de.designElementId = designId;
                list.add(de);
            }
        });
    }

    public static DesignsProvider.DesignDefinition getDesign(DLCManager dlcManager, String designId) {
        // Waits for the DLC manager's lookup to finish and unwraps its result.
        return dlcManager.getDesign(designId).await().get();
    }

    public static void prefetchOfflineDesigns(Context context, DLCManager dlcManager) throws Throwable {
        AbsApplicationCewe.getCeweResources(context);
        // All offline ids of every product are registered as defaults before any design is
        // fetched.
        for (ProductCategory category : productCategories) {
            dlcManager.addDefault(DLCManager.DLCType.DESIGN, Collections.map(Arrays.asList(getDesignElementIdOfflineList(context, category.product)), input -> input.designElementId));
        }
        for (ProductCategory category : productCategories) {
            // The fetched definitions are discarded; each call still waits for its lookup to
            // complete.
            for (DesignElement designId : getDesignElementIdOfflineList(context, category.product)) {
                getDesign(dlcManager, designId.designElementId);
            }
        }
    }
}
