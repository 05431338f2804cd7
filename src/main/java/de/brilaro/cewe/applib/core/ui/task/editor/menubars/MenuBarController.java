package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the menu bar that fits the selected area at the bottom of the editor (the font settings
 * for texts, the address bar for address fields) and the effects preview over photos; hides them
 * while the page is moved.
 */
public class MenuBarController {
	protected final UIS_Editor mEditor;
	protected final CWProject<? extends ProjectDocument> mProject;
	protected final ImageController mImageController;
	/** All views of the controller; the editor adds them to its screen. */
	protected final List<View> mAllViews = new ArrayList<>();
	private final ViewMenuFontSettings mMenuBarFont;
	private final FrameLayout mViewPreview;
	private ViewMenuBar mCurrent;
	private boolean mHidden;
	private boolean mEffectsPreviewEnabled;

	public MenuBarController(UIS_Editor editor, CWProject<? extends ProjectDocument> project, ImageController imageController) {
		mEditor = editor;
		mProject = project;
		mImageController = imageController;
		mMenuBarFont = new ViewMenuFontSettings(editor);
		mAllViews.add(mMenuBarFont);
		mViewPreview = new FrameLayout(editor.getContext());
		mViewPreview.setVisibility(View.GONE);
		mAllViews.add(mViewPreview);
	}

	protected Context getContext() {
		return mEditor.getContext();
	}

	public List<View> getViews() {
		return mAllViews;
	}

	public View getViewPreview() {
		return mViewPreview;
	}

	/** The listener for a menu bar of this controller: a bar that is done closes. */
	protected AbsMenuBar.MenuBarListener createMenuBarListener() {
		return this::close;
	}

	/** The address bar of products with address fields; null where there are none. */
	protected AbsMenuBar getMenuBarForHtmlWithAddress() {
		return null;
	}

	/** Opens the bar for the selected object (area). */
	public void open(String objId) {
		final Area area = mEditor.getPrjEngineCtrl().getSelArea();
		ViewMenuBar bar = null;
		boolean preview = false;
		if (area != null && objId != null && objId.equals(area.getId())) {
			if (area.hasAbstraction(AreaHtmlWithAddress.class) && getMenuBarForHtmlWithAddress() != null) {
				final AbsMenuBar<AreaHtmlWithAddress> addressBar = getMenuBarForHtmlWithAddress();
				addressBar.setSelectedArea(area.getAbstraction(AreaHtmlWithAddress.class));
				bar = addressBar;
			} else if (area.hasAbstraction(AreaHtml.class)) {
				bar = mMenuBarFont;
			}
			preview = mEffectsPreviewEnabled && area.hasAbstraction(AreaImage.class);
			mViewPreview.setVisibility(preview ? View.VISIBLE : View.GONE);
		}
		if (bar != mCurrent) {
			close();
		}
		if (preview) {
			mViewPreview.setVisibility(View.VISIBLE);
		}
		mCurrent = bar;
		if (bar != null && !mHidden) {
			bar.show();
			bar.bringToFront();
		}
	}

	public void close() {
		if (mCurrent != null) {
			mCurrent.hide();
			mCurrent = null;
		}
		mViewPreview.setVisibility(View.GONE);
	}

	/**
	 * Tapping the selected area again edits it when its bar already showed at the touch: a text
	 * area's text is typed in a dialog.
	 */
	public void edit(boolean menuBarVisibleOnTouchDown) {
		if (menuBarVisibleOnTouchDown && mCurrent instanceof AbsMenuBar) {
			((AbsMenuBar<?>) mCurrent).edit();
		} else if (menuBarVisibleOnTouchDown && mCurrent == mMenuBarFont) {
			final AreaHtml html = mEditor.getPrjEngineCtrl().getSelArea().getAbstraction(AreaHtml.class);
			final HtmlTextEditorPPM text = HtmlTextEditorPPM.editHTML(html);
			final EditText input = new EditText(getContext());
			input.setText(html.isEmpty() ? "" : text.getText());
			Dlg.buildContent(getContext()).setContent(input).addButtonCancel(Dialog::dismiss_2).addButtonOk(dialog -> {
				dialog.dismiss_2();
				text.setText(UtilEmojiCleaner.withoutEmojis(input.getText()));
				text.invalidate();
				html.setEmpty(text.getText().isEmpty());
				mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
				mEditor.getPrjEngineCtrl().invalidate();
				// the bar shows again with the new text, so its edits keep it
				close();
				open(html.getArea().getId());
			}).create().show_2();
		}
	}

	public void show() {
		mHidden = false;
		if (mCurrent != null) {
			mCurrent.show();
		}
	}

	public void hide() {
		mHidden = true;
		if (mCurrent != null) {
			mCurrent.hide();
		}
	}

	public void toggle() {
		if (isMenuBarVisible()) {
			hide();
		} else {
			show();
		}
	}

	public boolean isMenuBarVisible() {
		return mCurrent != null && mCurrent.isMenuBarShown();
	}

	// ---- effects preview

	/** Whether the selected photo offers its effects to preview. */
	public void showEffectsPreview(boolean enabled) {
		mEffectsPreviewEnabled = enabled;
		if (!enabled) {
			mViewPreview.setVisibility(View.GONE);
		}
	}

	public boolean isEffectsPreviewVisible() {
		return mViewPreview.getVisibility() == View.VISIBLE;
	}

	public void cancelEffectsPreview() {
		mViewPreview.setVisibility(View.GONE);
	}

	// ---- videos

	/** How a video put into the project is transcoded: by default it is kept as it is. */
	public void configureTranscoding(PropertiesVideo props) {
		props.setTranscode(false);
	}

	protected String getVideoQRPublicDisclaimer() {
		return getContext().getString(R.string.editor_video_qr_disclaimer);
	}

	/** A video went into a photo area: tells how it is reached (QR code), then done runs. */
	public void onAreaEditVideo(AreaImage image, PropertiesVideo props, RunnableOnce done) {
		Dlg.buildMessage(getContext())
				.setMessage(getVideoQRPublicDisclaimer())
				.addButtonOk(dialog -> {
					dialog.dismiss_2();
					done.run();
				})
				.create()
				.show_2();
	}

	public void notifyOrientationChanged(Object orientation) {
		mEditor.getController().requestLayout();
	}

	// ---- layout

	public void onMeasure(int width, int height, int barHeight) {
		final int ws = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		final int hs = View.MeasureSpec.makeMeasureSpec(Math.max(0, height - barHeight), View.MeasureSpec.AT_MOST);
		for (View v : mAllViews) {
			v.measure(ws, hs);
		}
	}

	/** The bars sit at the bottom, the effects preview just above them; a hidden bar is not laid out. */
	public void onLayout(int left, int top, int width, int height, int barHeight) {
		int previewBottom = height;
		for (View v : mAllViews) {
			if (v == mViewPreview || v.getVisibility() == View.GONE) {
				continue;
			}
			v.layout(left, height - v.getMeasuredHeight(), left + v.getMeasuredWidth(), height);
			if (v.getVisibility() == View.VISIBLE) {
				previewBottom = Math.min(previewBottom, height - v.getMeasuredHeight());
			}
		}
		mViewPreview.layout(left, Math.max(top + barHeight, previewBottom - mViewPreview.getMeasuredHeight()), left + mViewPreview.getMeasuredWidth(), previewBottom);
	}
}
