/*
 * Shows a list of SelectionDataInfo entries as checkbox tiles and keeps track of one current
 * selection. onBindViewHolder fills each SelectionDataViewHolder, ticks the tile whose entry
 * equals the current selection, and adds a click handler to entries that carry data. A click on a
 * different entry applies the change at once, or, if the entry has a warning, hands the change to
 * a single-option dialog as its action. Applying a change unticks the last remembered tile, ticks
 * the clicked one and reports the old and new selection to the optional listener.
 */
package de.brilaro.cewe.applib_book.assistent.config;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;

import java.util.List;

public class SelectionDataAdapter extends RecyclerView.Adapter {
    /**
     * Backing list; positions index straight into it, so getItem, getItemCount and binding all
     * follow it as given.
     */
    private List<SelectionDataInfo> mDataSet;
    /**
     * Item view whose checkbox is currently ticked, kept so it can be unticked on the next change;
     * null until a selected tile is bound or clicked.
     */
    private View mSelected;
    private OnSelectionListener mListener;
    /**
     * Compared with equals against each bound entry; when null, no tile starts ticked.
     */
    private SelectionDataInfo mCurrentSelection;

    /**
     * a recyclerview adapter which displays a list of {@link SelectionDataInfo}. 
     * 
     * @param list the list which should be displayed
     * @param presel the current selected item
     */
    public SelectionDataAdapter(List<SelectionDataInfo> list, SelectionDataInfo presel) {
        mCurrentSelection = presel;
        mDataSet = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SelectionDataViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        SelectionDataInfo info;
        info = mDataSet.get(pos);
        SelectionDataViewHolder localHolder = (SelectionDataViewHolder) holder;
        localHolder.bindData(info);
        // Ticking is decided on every bind because holders are reused: a holder that showed the
        // selected entry before must be unticked when it is rebound to another entry.
        if (info.equals(mCurrentSelection)) {
            localHolder.select(true);
            mSelected = holder.itemView;
        } else {
            localHolder.select(false);
        }
        // Entries without data get no click listener, so they cannot become the selection.
        if (info.getData() != null) {
            holder.itemView.setOnClickListener(view -> {
                // Clicking the entry that is already selected does nothing, so the listener is
                // never called with equal old and new values.
                if (!info.equals(mCurrentSelection)) {
                    if (info.getWarning() != null) {
                        // The selection change runs inside the dialog's option action, so for an
                        // entry with a warning nothing changes until that action runs.
                        UtilDialog.showSingleOptionDialog(holder.itemView.getContext(), () -> {
                            if (mSelected != null) {
                                ((AppCompatCheckBox) mSelected.findViewById(R.id.cover_and_paper_selection_checkbox)).setChecked(false);
                            }
                            mSelected = view;
                            ((AppCompatCheckBox) mSelected.findViewById(R.id.cover_and_paper_selection_checkbox)).setChecked(true);
                            // The old value is saved before it is overwritten so the listener gets
                            // both, e.g. moving from A to B calls onSelected(A, B).
                            SelectionDataInfo oldSelection = mCurrentSelection;
                            mCurrentSelection = info;
                            if (mListener != null) {
                                mListener.onSelected(oldSelection, info);
                            }
                        }, info.getWarning(), holder.itemView.getContext().getString(R.string.button_okay), null);
                    } else {
                        if (mSelected != null) {
                            ((AppCompatCheckBox) mSelected.findViewById(R.id.cover_and_paper_selection_checkbox)).setChecked(false);
                        }
                        mSelected = view;
                        ((AppCompatCheckBox) mSelected.findViewById(R.id.cover_and_paper_selection_checkbox)).setChecked(true);
                        SelectionDataInfo oldSelection = mCurrentSelection;
                        mCurrentSelection = info;
                        if (mListener != null) {
                            mListener.onSelected(oldSelection, info);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public SelectionDataInfo getItem(int pos) {
        return mDataSet.get(pos);
    }

    public void setSelectionListener(OnSelectionListener listener) {
        mListener = listener;
    }

    public interface OnSelectionListener {
        void onSelected(SelectionDataInfo oldSelection, SelectionDataInfo newSelection);
    }


    /**
     * Replaces the value used for the equality checks; ticks already on screen change only when
     * tiles are bound again or clicked.
     */
    public void setCurrentSelection(SelectionDataInfo currentSelection) {
        mCurrentSelection = currentSelection;
    }
}
