/*
 * Holds one design tile in a RecyclerView list: showProjectDesign records the design id for
 * getDesign and hands the preview cache and the id to the item view, which draws the tile.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.lru_executor.LRUExecutor;
import de.brilaro.uni_image.UniImage;

import std.Result;
import std.datasource.abstractions.dao.Id;

public class ViewHolderDesign extends RecyclerView.ViewHolder {

    private Id mImageId;
    private UniImage mView;
    private String mDesignId;

    public ViewHolderDesign(Context ctx) {
        // The item view is always a SelectionTileDesign, which the cast in showProjectDesign
        // relies on.
        super(new SelectionTileDesign(ctx));
    }


    public String getDesign() {
        return mDesignId;
    }

    public void showProjectDesign(LRUExecutor<String, Result<Bitmap, Exception>> previews, String id) {
        mDesignId = id;
        ((SelectionTileDesign) itemView).setupWithProject(previews, id);
    }
}
