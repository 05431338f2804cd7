package de.brilaro.cewe.applib.core.ui.task.editor.configuration;

import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleProvider;

/**
 * The editor's product settings: the product, the project's name and the shipping note; products
 * add their own settings (cover, paper, start month ...) below with {@link #addView}.
 */
public class ViewConfiguration extends LinearLayout {
	private final TextView mProductName;
	private final TextView mPrice;
	private final EditText mProjectName;
	private final TextView mShippingNotice;
	private final LinearLayout mSpecifics;
	private ScrollView mContentView;

	public ViewConfiguration(UIController controller, int articleId, CWProject<?> project, boolean productNameEditable) {
		super(controller.getContext());
		setOrientation(VERTICAL);
		final int padding = UIProperties.GetPadding();
		setPadding(padding, padding, padding, padding);

		mProductName = new TextView(getContext());
		mProductName.setTextAppearance(getContext(), R.style.TextAppearance_Large);
		super.addView(mProductName);
		updateProductName(articleId);
		mPrice = new TextView(getContext());
		super.addView(mPrice);
		calculatePriceWithDifferentArtId(articleId);

		final TextView nameHint = new TextView(getContext());
		nameHint.setText(R.string.editor_config_project_name);
		nameHint.setPadding(0, padding, 0, 0);
		super.addView(nameHint);
		mProjectName = new EditText(getContext());
		mProjectName.setSingleLine(true);
		mProjectName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mProjectName.setText(project.getDisplayName());
		mProjectName.setEnabled(productNameEditable);
		super.addView(mProjectName);

		mSpecifics = new LinearLayout(getContext());
		mSpecifics.setOrientation(VERTICAL);
		super.addView(mSpecifics);

		mShippingNotice = new TextView(getContext());
		mShippingNotice.setPadding(0, padding, 0, 0);
		mShippingNotice.setPaintFlags(mShippingNotice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		super.addView(mShippingNotice);
		setPortoIncluded(false);
	}

	/** Adds a product setting (below the project name). */
	@Override
	public void addView(View view) {
		mSpecifics.addView(view);
	}

	/** The settings in a scroll view, for a dialog. */
	public View getContentView() {
		if (mContentView == null) {
			mContentView = new ScrollView(getContext());
			mContentView.addView(this);
		}
		return mContentView;
	}

	public String getProjectName() {
		return mProjectName.getText().toString().trim();
	}

	public void updateProductName(int articleId) {
		mProductName.setText(ProjectSpecifics.getArticleTitle(getContext(), articleId));
	}

	/** Names the product with the text (instead of its article's title). */
	public void setProductName(String name) {
		mProductName.setText(name);
	}

	/**
	 * Shows the price the product would have as the article (e.g. with the cover and paper chosen
	 * now); an unknown article (-1) shows none.
	 */
	public void calculatePriceWithDifferentArtId(int articleId) {
		if (articleId < 0) {
			mPrice.setText("");
			return;
		}
		final ArticleProvider articles = AbsApplicationCewe.getCeweResourcesInMain(getContext()).getArticleProvider();
		mPrice.setText(UtilProductInfo.getPrice(articleId, false, getContext(), articles, false));
	}

	/** Whether the price includes shipping (then the note says so, else it adds it). */
	public void setPortoIncluded(boolean included) {
		mShippingNotice.setText(included ? R.string.editor_config_shipping_included : R.string.editor_config_shipping_extra);
	}

	/** Tapping the shipping note (e.g. opens the price list). */
	public void setOnShippingNoticeListener(View.OnClickListener listener) {
		mShippingNotice.setOnClickListener(listener);
	}

	public void destroy() {
		mShippingNotice.setOnClickListener(null);
		if (mContentView != null) {
			mContentView.removeAllViews();
		}
		mSpecifics.removeAllViews();
	}
}
