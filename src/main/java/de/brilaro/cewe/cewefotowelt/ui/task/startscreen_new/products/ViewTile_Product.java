/*
 * Product tile whose content is a ViewTileProduct that a forked thread fills with the image
 * resource and title of the state's product. The thread is kept in mSetter so that detaching the
 * view interrupts it. A tap delegates to UtilSelectionState to switch to the state's choice.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileProduct;
import de.brilaro.core.concurrent.Forked;

/**
 * The view together with the {@link ViewTileProduct} carries the visualization of a product, which is realized by inspecting the state
 * object and setting the title and image in a background thread.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_Product extends AbsViewSelStateTile<ISelectionState>{

    Thread mSetter;

    public ViewTile_Product(
            ViewContext ctx,
            ISelectionState state,
            ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        super(ctx, state, listenerSwitchToNextState);
    }

    @Override
    protected View initContent() {
        ViewContext ctx = getViewContext();
        Product product = getState().getProduct();
        ViewTileProduct contentView = new ViewTileProduct(getContext());
        // The image and title are resolved off the calling thread; the view is returned at once
        // and filled in when the fork finishes.
        mSetter = Forked.fork(() -> {
            contentView.setImage(product.getImageRes(ctx));
            contentView.setTitle(product.getTileTitle(ctx));
        });
        return contentView;
    }

    @Override
    public void switchToNextChoice() {
        UtilSelectionState.switchToChoice(getViewContext(), getState());
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Copied into a local so that the null check and the interrupt act on the same reference.
        Thread setter = mSetter;
        if(setter != null){
            setter.interrupt();
        }
    }
}
