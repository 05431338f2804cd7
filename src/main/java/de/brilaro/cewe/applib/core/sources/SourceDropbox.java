/*
 * Sets up Dropbox as an OAuth2 photo source. The constructor fixes its name, icon and description
 * resources and limits listings to images. getClient turns the ServiceApiResource into the OAuth2
 * client, and createDataSource supplies the DataSourceDropbox that OAuth2Source works on. Logout
 * runs the shared Common step before the base logout. DSPhotoselectionSource reads the icon flag
 * and id here.
 */
package de.brilaro.cewe.applib.core.sources;

import android.view.View;

import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.OAuth2Source;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.dbx.vfs.DataSourceDropbox;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * The Dropbox photos, signed in with OAuth2; the app's Dropbox credentials come from XTCI.
 */
public class SourceDropbox extends OAuth2Source<DataSourceDropbox> {

	public static final String ID = "SourceDropbox";

	private final ServiceApiResource mApiResource;

	public SourceDropbox(ServiceApiResource apiResource) {
		super("dropbox", R.string.vfs_dropbox, R.drawable.ico_dropbox, R.string.vfs_dropbox_description);
		mApiResource = apiResource;
		// Entries are filtered by the image MIME type.
		setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
	}

	@Override
	protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow) {
		try {
			// Key and secret are decrypted on every call. The special URI becomes the client's
			// URL, with an empty TreeMap as the last argument.
			return new DSAuthenticationOAuth2.Client(flow,
					Credentials.decrypt(mApiResource.getApiKey()),
					Credentials.decrypt(mApiResource.getApiSecret()),
					new URL(mApiResource.getSpecialUri()),
					new TreeMap<>());
		} catch (MalformedURLException e) {
			// A malformed URI is rethrown as a Panic, so no client is returned.
			throw new Panic(e);
		}
	}

	@Override
	public View getSettingsView(ContextProvider ctx, ISourceManager.SettingsOwner settingsOwner) {
		return new BaseViewSettings(ctx, this, settingsOwner);
	}

	@Override
	protected DataSourceDropbox createDataSource() {
		return new DataSourceDropbox();
	}

	@Override
	public Result<None, DSErr> logoutInternal(ContextProvider ctx) {
		// The data source is handed to Common before the base logout runs, and the base result is
		// passed back unchanged.
		Common.onSourceLogout(ctx, getDataSource());
		return super.logoutInternal(ctx);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getPreferredLocation() {
		return 8;
	}

	@Override
	public boolean hasMetaDataAPI() {
		return false;
	}

	@Override
	public boolean isIconForbiddenToBeColored() {
		// DSPhotoselectionSource.colorIcon negates this, so the icon keeps its own colors.
		return true;
	}
}
