/*
 * Extends the base menu bar controller with a postcard address bar. Addresses accepted in that bar
 * are forwarded, together with the project's current document, to an external
 * ListenerOnSetAddress. Instance state save and restore are routed to the address bar. The
 * controller also fixes the video transcoding settings and the QR disclaimer text.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.menubars;

import android.os.Bundle;
import android.os.Parcelable;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.AbsMenuBar;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.MenuBarController;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.xtci.enums.AddressEnums;

import java.util.Locale;

public class MenuBarControllerPostcard extends MenuBarController
{
	private MenuBarAddress           mMenuBarHtmlWithAddress;


	private ListenerOnSetAddress mListenerOnSetAddress;

	public MenuBarControllerPostcard(final UIS_Editor uiEditor, CWProject<ProjectDocumentPostcard> project, ImageController c)
	{
		super(uiEditor,project, c);

		// The address bar is registered in mAllViews and receives the base controller's shared
		// menu bar listener.
		mMenuBarHtmlWithAddress = new MenuBarAddress(uiEditor, project);
		mAllViews.add(mMenuBarHtmlWithAddress);
		mMenuBarHtmlWithAddress.setListener(createMenuBarListener());
		mMenuBarHtmlWithAddress.setListenerPostcardAddress(new MenuBarAddress.MenuBarAddressListener()
		{
			@Override
			public void onAddAddress(Address addressPPM, Locale locale, AddressEnums.Status status)
			{
				// The listener is looked up when the callback fires, so it can be set after
				// construction. The document is likewise read at that moment.
				if (mListenerOnSetAddress != null)
				{
					mListenerOnSetAddress.onSetAddress(project.getModel().get(), addressPPM, locale, status);
				}
			}
		});
	}

	public boolean isAddressDialogOpen()
	{
		return mMenuBarHtmlWithAddress.isAddressDialogOpen();
	}

	public Parcelable onSaveInstanceState(Bundle outState)
	{
		// Returns outState unchanged when no address dialog is open.
		return mMenuBarHtmlWithAddress.saveState(outState);
	}

	public void onRestoreInstanceState(Parcelable state)
	{
		mMenuBarHtmlWithAddress.restoreState(state);
	}

	@Override
	protected String getVideoQRPublicDisclaimer()
	{
		return getContext().getString(R.string.assetloader_video_visibility_hint);
	}

	@Override
	public void configureTranscoding(PropertiesVideo props)
	{
		// Turns transcoding on, caps the size at 640, and sets the target bitrate to 2048 × 1000 =
		// 2,048,000.
		props.setTranscode(true);
		props.setMaxQuadraticSize(640);
		props.setTargetBitrate(2048 * 1000);
	}

	@Override
	protected AbsMenuBar getMenuBarForHtmlWithAddress()
	{
		// Supplies the address bar to the base controller through this override.
		return mMenuBarHtmlWithAddress;
	}

	public void setListenerOnSetAddress(ListenerOnSetAddress mListenerOnSetAddress)
	{
		this.mListenerOnSetAddress = mListenerOnSetAddress;
	}

	public interface ListenerOnSetAddress
	{
		void onSetAddress(ProjectDocument prjDoc, Address addressPPM, Locale locale, AddressEnums.Status status);
	}
}
