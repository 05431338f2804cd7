/*
 * Holds one shopping-cart project row: its id, title, preview bitmap, order quantity with bounds,
 * project type, prices, cart order, shipping group, summary DTO, description and per-article
 * quantities. PricelistPriceProvider creates one per valid cart order and fills it through the
 * setters. The class only stores values, and the copy constructor gives a second holder pointing
 * at the same objects.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Bitmap;

import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.Order;

import java.util.Map;

import std.datasource.DTO;

/**
 * Project representation for use in ShoppingCart Details
 */
public class ModelProject {

    public static final boolean DEACTIVATE_DESCRIPTION = false;


    private String projectId;
    private String title;
    private Bitmap preview;
    private int quantity;
    private PhotoworldProjectType type;
    private String totalPrice;
    private String totalShippingCost;
    private Order cartOrder;
    private String shippingGroup;
    /**
     * Default lower bound for the quantity; setQuantity does not check it, so any caller that
     * needs the bound must compare against it itself.
     */
    private int minimumQuantity = 1;
    /**
     * Default upper bound, paired with minimumQuantity; like it, it is never applied inside this
     * class.
     */
    private int maximumQuantity = 999;
    private DTO projectSummary;
    private String description;
    private Money totalPriceMoney;
    /**
     * Starts true, so a row shows its quantity unless a caller turns it off; it is separate from
     * isQuantityAllowed.
     */
    private boolean quantityShouldBeShown = true;
    /**
     * Maps article id to the summed quantity of that article across all order positions of the
     * project, as built in createProjectModels.
     */
    private Map<Integer, Integer> articleQuantityMap;

    public ModelProject() {
    }

    /**
     * Copies every instance field from p, but referenced objects such as the Bitmap, Order, DTO,
     * Money and the quantity map are shared, so changing the map through one copy is visible
     * through the other.
     */
    public ModelProject(ModelProject p) {
        this.projectId = p.projectId;
        this.title = p.title;
        this.preview = p.preview;
        this.quantity = p.quantity;
        this.quantityShouldBeShown = p.quantityShouldBeShown;
        this.type = p.type;
        this.totalPrice = p.totalPrice;
        this.totalPriceMoney = p.totalPriceMoney;
        this.totalShippingCost = p.totalShippingCost;
        this.cartOrder = p.cartOrder;
        this.shippingGroup = p.shippingGroup;
        this.maximumQuantity = p.maximumQuantity;
        this.minimumQuantity = p.minimumQuantity;
        this.projectSummary = p.projectSummary;
        this.description = p.description;
        this.articleQuantityMap = p.articleQuantityMap;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap previewFuture) {
        this.preview = previewFuture;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Stores the value as given, without clamping to minimumQuantity or maximumQuantity.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns false only when the type is POSTCARD; a null type or any other type gives true.
     */
    public boolean isQuantityAllowed() {
        if (type != null) {
            switch (type) {
                case POSTCARD:
                    return false;
            }
        }
        return true;
    }

    public PhotoworldProjectType getType() {
        return type;
    }

    /**
     * Calls getId on the type directly, so a model whose type was never set, or set to null,
     * throws a NullPointerException here.
     */
    public String getTypeName() {
        return getType().getId();
    }

    public void setType(PhotoworldProjectType type) {
        this.type = type;
    }

    public Order getCartOrder() {
        return cartOrder;
    }

    public void setCartOrder(Order cartOrder) {
        this.cartOrder = cartOrder;
    }

    public int getMaximumQuantity() {
        return maximumQuantity;
    }

    public void setMaximumQuantity(int maximumQuantity) {
        this.maximumQuantity = maximumQuantity;
    }

    public int getMinimumQuantity() {
        return minimumQuantity;
    }

    public void setMinimumQuantity(int minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    public DTO getProjectSummary() {
        return projectSummary;
    }

    public void setProjectSummary(DTO projectSummary) {
        this.projectSummary = projectSummary;
    }

    public String getShippingGroup() {
        return shippingGroup;
    }

    public void setShippingGroup(String shippingGroup) {
        this.shippingGroup = shippingGroup;
    }

    public String getTotalShippingCost() {
        return totalShippingCost;
    }

    public void setTotalShippingCost(String totalShippingCost) {
        this.totalShippingCost = totalShippingCost;
    }

    public Money getTotalPriceMoney() {
        return totalPriceMoney;
    }

    public void setTotalPriceMoney(Money totalPriceMoney) {
        this.totalPriceMoney = totalPriceMoney;
    }

    public void setArticleQuantityMap(Map<Integer, Integer> articleQuantityMap) {
        this.articleQuantityMap = articleQuantityMap;
    }


    public Map<Integer, Integer> getArticleQuantityMap() {
        return articleQuantityMap;
    }


    public boolean quantityShouldBeShown() {
        return quantityShouldBeShown;
    }

    public void setQuantityShouldBeShown(boolean quantityShouldBeShown) {
        this.quantityShouldBeShown = quantityShouldBeShown;
    }
}
