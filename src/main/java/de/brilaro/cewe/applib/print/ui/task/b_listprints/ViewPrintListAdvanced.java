/*
 * Builds in code one vertical column: a scrolling list of the project's prints above a bar with a
 * copy count and two buttons. The constructor reads the print formats on a forked thread. It then
 * returns to the main thread to store them, refresh the view and signal mInit, so jobs queued with
 * onInit wait for that. The adapter reads mProject.getPrints() on every count and bind, so any
 * change to the prints needs updateView to redraw the rows and the summary. The copy buttons and a
 * tap on a row find their print through the holder's adapter position at click time.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.drawables.PrintPreviewDrawable;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;
import std.datasource.VFS;

/**
 * The prints of a project as a list: each with its preview, format and number of copies (changed
 * with - and +; a tap opens the print's editor), and below the count of prints with the buttons to
 * the price list and to order.
 */
public class ViewPrintListAdvanced extends FrameLayout {
	private final AbsUIS_PrintList<?, ?> mState;
	private final CWProjectAbstractPrints mProject;
	private final AbsUIS_PrintList.IPrintListUpdate mUpdater;
	private final DataSourcePool mDsp;
	private final ImagePreviews mImagePreviews;
	/**
	 * Holds the jobs given to onInit until signal is called. Both the success path and the failure
	 * path of the format read signal it, so those jobs run either way.
	 */
	private final TriggerCondition mInit = new TriggerCondition(main::runLater);
	private final RecyclerView mList;
	private final TextView mSummary;
	private final Button mActionButton;
	/**
	 * Starts empty and is replaced by the forked read only when that read succeeds. Until then, or
	 * after a failure, rows whose print matches no format show the print's article id instead.
	 */
	private List<PrintType> mPrintTypes = new ArrayList<>();

	public ViewPrintListAdvanced(AbsUIS_PrintList<?, ?> state, CWProjectAbstractPrints project, AbsUIS_PrintList.IPrintListUpdate updater,
								 Callable<List<PrintType>> printFormats) {
		super(state.getContext());
		mState = state;
		mProject = project;
		mUpdater = updater;
		// The merged pool with the shared cache is what each row's preview drawable reads the
		// print's image through.
		mDsp = DataSourcePool.merge(project.getDSPool());
		mDsp.setCache(VFS.getCache());
		// Previews live under the "previews" path of the project's data, and the same instance is
		// handed to the editor.
		mImagePreviews = ImagePreviews.create(project.getData(), Path.create("previews"));
		Context ctx = getContext();

		LinearLayout column = new LinearLayout(ctx);
		column.setOrientation(LinearLayout.VERTICAL);
		mList = new RecyclerView(ctx);
		mList.setLayoutManager(new LinearLayoutManager(ctx));
		mList.setAdapter(new Adapter());
		// A height of 0 with weight 1 gives the list all the height the bar leaves free.
		column.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(ctx);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		int pad = UIProperties.GetPadding();
		bar.setPadding(pad, pad, pad, pad);
		mSummary = new TextView(ctx);
		// Zero width with weight 1 lets the summary take the free width and pushes both buttons to
		// the end of the bar.
		bar.addView(mSummary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button prices = new Button(ctx);
		prices.setText(R.string.uis_printlist_prices);
		prices.setOnClickListener(v -> mUpdater.goToPriceList());
		bar.addView(prices);
		// the word beside the icon: the icon alone is a placeholder shape
		mActionButton = new Button(ctx);
		mActionButton.setText(R.string.uis_printlist_order);
		mActionButton.setCompoundDrawablePadding(pad);
		setIconActionButton(android.R.drawable.ic_menu_send);
		mActionButton.setOnClickListener(v -> mUpdater.goToNextState());
		bar.addView(mActionButton);
		column.addView(bar);
		addView(column);

		// the formats (names of the prints' articles) may need the service: read off the main thread
		Forked.fork(() -> {
			try {
				// Called on the forked thread, so a service call inside it does not block the UI.
				List<PrintType> types = printFormats.call();
				// mPrintTypes and the views are only touched on the main thread, hence the hop
				// back.
				main.runLater(() -> {
					mPrintTypes = types;
					updateView();
					mInit.signal();
				});
			} catch (Exception e) {
				LoggerFactory.getLogger(ViewPrintListAdvanced.class).warn("failed to read the print formats", e);
				// The view is still refreshed and mInit still signalled, so jobs waiting in onInit
				// are not held forever by a failed read.
				main.runLater(() -> {
					updateView();
					mInit.signal();
				});
			}
		});
		// Draws the list and the count at once, before the formats arrive.
		updateView();
	}

	/**
	 * Runs the job on the main thread once the formats are read.
	 */
	public void onInit(Runnable job) {
		mInit.then(job);
	}

	public void enableSnackBar(boolean enable, String text) {
		if (enable && text != null) {
			Snackbar.make(this, text, Snackbar.LENGTH_LONG).show();
		}
	}

	public void scrollToPrint(Print print) {
		// The adapter indexes the same list, so this index is also the row's position; a print not
		// in the project gives -1 and nothing scrolls.
		int i = mProject.getPrints().indexOf(print);
		if (i >= 0) {
			mList.scrollToPosition(i);
		}
	}

	public void updateView() {
		mList.getAdapter().notifyDataSetChanged();
		int copies = 0;
		for (Print p : mProject.getPrints()) {
			// A print without a quantity counts as one copy: quantities 3, none and 2 give 6.
			copies += p.quantity().isPresent() ? p.quantity().get() : 1;
		}
		// The copy count picks the plural form and is also the number shown.
		mSummary.setText(getResources().getQuantityString(R.plurals.uis_printlist_summary, copies, copies));
	}

	/**
	 * Nothing of the list itself is closed by back.
	 */
	public boolean onBackButtonPress() {
		return false;
	}

	public void setIconActionButton(int iconRes) {
		mActionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
	}

	private void openEditor(int position) {
		// The editor gets the formats as loaded at the time of the tap.
		UIStates.setGoing(UIStates.UIDirection.Forward, mState.getController(),
				() -> new UIS_EditPrint<>(mState.getController(), mProject, position, mPrintTypes, mImagePreviews));
	}

	private class Holder extends RecyclerView.ViewHolder {
		final ImageView image;
		final TextView text;
		final PrintPreviewDrawable drawable;

		Holder(LinearLayout row, ImageView image, TextView text) {
			super(row);
			this.image = image;
			this.text = text;
			drawable = new PrintPreviewDrawable(row.getContext());
			image.setImageDrawable(drawable);
		}
	}

	private class Adapter extends RecyclerView.Adapter<Holder> {
		@NonNull
		@Override
		public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			Context ctx = parent.getContext();
			LinearLayout row = new LinearLayout(ctx);
			row.setGravity(Gravity.CENTER_VERTICAL);
			int pad = UIProperties.GetPadding();
			row.setPadding(pad, pad / 2, pad, pad / 2);
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ImageView image = new ImageView(ctx);
			int size = UIProperties.dipToPix(80);
			row.addView(image, new LinearLayout.LayoutParams(size, size));
			TextView text = new TextView(ctx);
			text.setPadding(pad, 0, pad, 0);
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Holder h = new Holder(row, image, text);
			for (int delta : new int[]{-1, 1}) {
				Button button = new Button(ctx);
				button.setText(delta < 0 ? "-" : "+");
				// The position is read when the button is clicked, not when the row was bound, so
				// the row's print is found after inserts or removals. A row that is no longer laid
				// out gives -1.
				button.setOnClickListener(v -> changeQuantity(h.getAdapterPosition(), delta));
				// narrow buttons (a Button is at least 88dp wide) leave the text its room
				button.setMinWidth(0);
				button.setMinimumWidth(0);
				row.addView(button, new LinearLayout.LayoutParams(UIProperties.dipToPix(40), ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.setOnClickListener(v -> openEditor(h.getAdapterPosition()));
			return h;
		}

		@Override
		public void onBindViewHolder(@NonNull Holder holder, int position) {
			Print print = mProject.getPrints().get(position);
			PrintType type = UtilPrintTypes.getMatchingPrintFormat(print, mPrintTypes);
			int quantity = print.quantity().isPresent() ? print.quantity().get() : 1;
			// Without a matching format the row shows the print's article id.
			String format = type != null ? type.getName() : print.articleId().get();
			holder.text.setText(getContext().getString(R.string.uis_printlist_item, quantity, format));
			holder.drawable.setPrint(mDsp, print, mImagePreviews.getPreviewOf(print.resource().get()));
		}

		@Override
		public int getItemCount() {
			return mProject.getPrints().size();
		}
	}

	/**
	 * At least one copy stays; remove a print in its editor.
	 */
	private void changeQuantity(int position, int delta) {
		// Rejects -1 from a row that is no longer laid out, and positions past the end of a list
		// that has since shrunk.
		if (position < 0 || position >= mProject.getPrints().size()) {
			return;
		}
		Print print = mProject.getPrints().get(position);
		int quantity = print.quantity().isPresent() ? print.quantity().get() : 1;
		// The quantity never drops below 1: at 1, minus gives max(1, 0) = 1; a print without a
		// quantity becomes 2 with plus.
		print.quantity().set(Math.max(1, quantity + delta));
		// Redraws every row and the summary, because the total copy count changes too.
		updateView();
	}
}
