/*
 * Gives typed access to the views of a price_info_table_row layout whose root is a TableRow
 * holding three text views: count, name and price. inflate creates a row detached and optionally
 * adds it to a parent, then calls bind. bind looks up the three ids in that order and throws a
 * NullPointerException naming the first one absent. Otherwise it returns an instance wrapping the
 * row and its three cells.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * The class PriceInfoTableRowBinding provides an easy access to view related resources for the layout
 * "price_info_table_row.xml".
 * There is a getter for the root view and a public field for every assigned id of an ui element.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PriceInfoTableRowBinding {
    // Returned by getRoot. bind casts the root to TableRow, so a row layout with another top
    // element fails with ClassCastException.
    private final TableRow rootView;

    @NonNull
    public final TextView count;

    @NonNull
    public final TextView name;

    @NonNull
    public final TextView price;

    private PriceInfoTableRowBinding(
        @NonNull TableRow rootView,
        @NonNull TextView count,
        @NonNull TextView name,
        @NonNull TextView price
    ) {
        this.rootView = rootView;
        this.count = count;
        this.name = name;
        this.price = price;
    }

    @NonNull
    public TableRow getRoot() {
        return rootView;
    }

    @NonNull
    public static PriceInfoTableRowBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching, so the row gets no layout params from a table.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PriceInfoTableRowBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The row is never attached by the inflater. A parent passed here only supplies layout
        // params, and a true flag with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.price_info_table_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PriceInfoTableRowBinding bind(@NonNull View rootView) {
        // Holds the id being resolved, so the error path names the missing cell.
        int id;
        missingId: {
            id = R.id.count;
            TextView count = rootView.findViewById(id);
            if (count == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }

            id = R.id.price;
            TextView price = rootView.findViewById(id);
            if (price == null) {
                break missingId;
            }

            // Reached only after count, name and price were all found.
            return new PriceInfoTableRowBinding((TableRow) rootView, count, name, price);
        }
        // Reports only the first missing id in the order count, name, price.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
