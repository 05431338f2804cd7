/*
 * Shows a list of sources as cards, each with a name, a generated description and an icon, and
 * passes a tapped card's source to an optional ClickListener. The source list is supplied through
 * setDataSources and read at bind time.
 */
package de.brilaro.cewe.cewefotowelt.ui.shinyfilepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.cewe.cewefotowelt.R;

import java.util.List;

public class ShinyFilepickerAdapter extends RecyclerView.Adapter<ShinyFilepickerAdapter.ViewHolder> {

    /**
     * The only view type, returned for every position.
     */
    public static final int TYPE_SOURCE = 1;
    private final Context context;
    private final int textId;
    private List<ISourceManager.ISource> dataSources;
    private ClickListener clickListener;


    public ShinyFilepickerAdapter(Context context) {
        this.context = context;
        textId = View.generateViewId();
    }

    public void setDataSources(List<ISourceManager.ISource> dataSources) {
        // Keeps the caller's list reference; getItemCount and binding read it directly.
        this.dataSources = dataSources;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        view = LayoutInflater.from(context).inflate(
                R.layout.shiny_filepicker_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ISourceManager.ISource dataSource = dataSources.get(position);
        holder.sourceName.setText(dataSource.getResIdName());
        // Built from the name already set on the holder, so a source named "Gallery" gets
        // "Description for Gallery here."
        holder.sourceDescription.setText(String.format("Description for %s here.", holder.sourceName.getText()));
        holder.sourceIcon.setImageResource(dataSource.getResIdIcon());
        // The listener field is read at click time, so a listener set after binding still receives
        // taps, and a null listener ignores them.
        holder.card.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.clicked(dataSource);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty rather than failing.
        return dataSources == null ? 0 : dataSources.size();
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_SOURCE;
    }

    public interface ClickListener {
        void clicked(ISourceManager.ISource dataSource);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView sourceName;
        private final TextView sourceDescription;
        private final ImageView sourceIcon;
        private final CardView card;

        /**
         * Child views are looked up once per holder and reused on every rebind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            this.sourceName = itemView.findViewById(R.id.source_name);
            this.sourceDescription = itemView.findViewById(R.id.source_description);
            this.sourceIcon = itemView.findViewById(R.id.source_icon);
            this.card = itemView.findViewById(R.id.card);
        }
    }
}
