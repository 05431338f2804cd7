/*
 * Holder for a section header row: it inflates the header layout, stretches it to full width with
 * content height, and setText writes into its header text view.
 */
package de.brilaro.cewe.applib_book.assistent.config;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.cewe.applib.book.R;

public class SelectionDataCategoryViewHolder extends RecyclerView.ViewHolder {
    public SelectionDataCategoryViewHolder(Context context) {
        // Inflated without a parent, so layout params are set explicitly on the next line.
        super(FrameLayout.inflate(context, R.layout.viewholder_header, null));
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        ((AppCompatTextView) itemView.findViewById(R.id.header_text)).setText(text);
    }
}
