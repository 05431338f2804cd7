/*
 * Sets up Google Photos as an OAuth2 photo source shown only with images. The constructor passes
 * the key, name, icon and description to OAuth2Source. getClient builds the client from the
 * decrypted credentials of the ServiceApiResource, and createDataSource creates the
 * DataSourceGooglePhotos the base class uses. Unlike the Dropbox source, this one reports a
 * metadata API.
 */
package de.brilaro.cewe.applib.core.sources;

import android.view.View;

import de.brilaro.DataSourceGooglePhotos.DataSourceGooglePhotos;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.OAuth2Source;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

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
 * The Google Photos library, signed in with OAuth2; the app's Google credentials come from XTCI.
 */
public class SourceGooglePhotos extends OAuth2Source<DataSourceGooglePhotos> {

	public static final String ID = "SourceGooglePhotos";

	private final ServiceApiResource mApiResource;

	public SourceGooglePhotos(ServiceApiResource apiResource) {
		super("googlephotos", R.string.vfs_google_photos, R.drawable.ico_google_photos, R.string.vfs_google_description);
		mApiResource = apiResource;
		// Only entries matching the image MIME type filter are listed.
		setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
	}

	@Override
	protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow) {
		try {
			// the data source asks for the read-only library scope itself
			return new DSAuthenticationOAuth2.Client(flow,
					Credentials.decrypt(mApiResource.getApiKey()),
					Credentials.decrypt(mApiResource.getApiSecret()),
					new URL(mApiResource.getSpecialUri()),
					new TreeMap<>());
		} catch (MalformedURLException e) {
			// A special URI that is not a valid URL aborts with a Panic instead of yielding a
			// client.
			throw new Panic(e);
		}
	}

	@Override
	public View getSettingsView(ContextProvider ctx, ISourceManager.SettingsOwner settingsOwner) {
		return new BaseViewSettings(ctx, this, settingsOwner);
	}

	@Override
	protected DataSourceGooglePhotos createDataSource() {
		return new DataSourceGooglePhotos();
	}

	@Override
	public Result<None, DSErr> logoutInternal(ContextProvider ctx) {
		// Common.onSourceLogout sees the data source before the base class logs out. Its result is
		// not used; the base result is returned.
		Common.onSourceLogout(ctx, getDataSource());
		return super.logoutInternal(ctx);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getPreferredLocation() {
		return 7;
	}

	@Override
	public boolean hasMetaDataAPI() {
		// Returns true here, where the Dropbox source returns false.
		return true;
	}

	@Override
	public boolean isIconForbiddenToBeColored() {
		// The photo selection inverts this for colorIcon, leaving the icon uncolored.
		return true;
	}
}
