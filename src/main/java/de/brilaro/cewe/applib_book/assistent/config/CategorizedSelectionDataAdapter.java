package de.brilaro.cewe.applib_book.assistent.config;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for selection adapter which groups the data into categories. See example below:
 *<br>
 * header1<br>
 * variant1<br>
 * variant2<br><br>
 * header 2<br>
 * variant3<br>
 * variant4<br><br>
 * ...
 */
public class CategorizedSelectionDataAdapter extends  SelectionDataAdapter{
    // All data will be categorized in this list. The Integer will refer to the original list in the super-class.
    private  List<Integer> mMappingToSuperList = new ArrayList<>();


    /**
     * Builds the adapter positions. -1 marks a header row; any other entry is an index into
     * `list`. Example: headers A, A, B give [-1, 0, 1, -1, 2]. Items with a null header stay in
     * the current group.
     */
    public CategorizedSelectionDataAdapter(List<SelectionDataInfo> list, SelectionDataInfo selectedChoice) {
        super(list, selectedChoice);

        String header = "";
        // Preset is an invalid value. Means there is no index.
        Integer invalidValue = -1;

        // Check if the data has been categorized by a category header which is saved in super's list
        if(list.size() > 0 && list.get(0).getHeader() != null){
            // Init header with first header of super's list.
            header = list.get(0).getHeader();
            // Saves the invalid item. Later in onBindViewHolder the view is adapted to the category header.
            mMappingToSuperList.add(invalidValue);
        }
        // Add items with respect to their category
        for (int i = 0; i < list.size(); i++) {
            // Add header
            if(!header.equals(list.get(i).getHeader()) && list.get(i).getHeader() != null){
                // A header row is added only when the header changes, so each category's items
                // must be adjacent. A category that reappears later gets a second header row.
                header = list.get(i).getHeader();
                // Saves the invalid item. Later in onBindViewHolder the view is adapted to the category header.
                mMappingToSuperList.add(invalidValue);
            }
            // Add item
            mMappingToSuperList.add(i);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch(viewType){
            case 0:
                return new SelectionDataCategoryViewHolder(parent.getContext());
            default:
                return super.onCreateViewHolder(parent,viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A header row takes its text from the following entry. That entry always exists, because
        // -1 is only inserted directly before an item index.
        final int headerType = -1;

        // Check which position the item has
        if(mMappingToSuperList.get(position) == headerType){
            // Get header-text of the particular data item. Item + 1 will give you the data object
            // which holds the header (e.g. "basics")
            ((SelectionDataCategoryViewHolder)holder).setText(super.getItem(mMappingToSuperList.get(position+1)).getHeader());
        } else {
            // Item rows are bound with their index in the super list, not the adapter position.
            super.onBindViewHolder(holder, mMappingToSuperList.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header row, which onCreateViewHolder builds itself. Type 1 goes to the super
        // adapter.
        final int headerType = -1;
        if(mMappingToSuperList.get(position) == headerType){
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // The count includes header rows.
        return mMappingToSuperList.size();
    }
}
