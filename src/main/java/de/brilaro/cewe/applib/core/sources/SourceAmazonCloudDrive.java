/*
 * Sets up the "acd" OAuth2 source over a DataSourceACD. The client is built from a
 * ServiceApiResource: the API key and secret pass through Credentials.decrypt, special URI is used
 * as the endpoint URL, and an extra "scope" value is picked by a constructor flag. Logging out
 * first runs the shared cleanup in Common and then the base OAuth2 logout. The source reports no
 * metadata API and is not visible.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.view.View;

import de.brilaro.acd.ACDClient;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.OAuth2Source;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.acd.DataSourceACD;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

public class SourceAmazonCloudDrive extends OAuth2Source<DataSourceACD> {


	public static final String ID = "SourceAmazonCloudDrive";

	/**
	 * Parsed as JSON by getDebugToken, so it must stay valid JSON with the token fields that
	 * Token.fromJson reads.
	 */
	public static final String TOKEN = "{'access_token':'YOUR_ACCESS_TOKEN','expires_in':3598,'token_type':'bearer','refresh_token':'YOUR_REFRESH_TOKEN'}";

	private Context mContext;
	private ServiceApiResource mApiResource;
	/**
	 * Chooses the scope sent with the OAuth2 client. When true, CLOUDDRIVE_READ_IMAGE is
	 * requested. When false, CLOUDDRIVE_READ is requested.
	 */
	private boolean mUseCloudddriveReadImage;

	public SourceAmazonCloudDrive(Context ctx, ServiceApiResource acdAPIResource, boolean useCloudddriveReadImage) {
		super("acd", R.string.vfs_amazon, R.drawable.vfs_acd, R.string.todo_placeholder);

		mContext = ctx;
		mApiResource = acdAPIResource;
		mUseCloudddriveReadImage = useCloudddriveReadImage;
	}

	// used for offline debugging
	@Override
	protected Result<DSAuthenticationOAuth2.Token, DSErr> getDebugToken() {
		return Result.ok(DSAuthenticationOAuth2.Token.fromJson(new JSONObject(TOKEN)));
	}

	@Override
	protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow authorizationFlow) {
		try {
			// Only one extra is sent, under the key "scope", and its value is the id of the chosen
			// ACDClient scope.
			Map<String, String> extras = new TreeMap<>();
			if (mUseCloudddriveReadImage) {
				extras.put("scope", ACDClient.Scope.CLOUDDRIVE_READ_IMAGE.getId());
			} else {
				extras.put("scope", ACDClient.Scope.CLOUDDRIVE_READ.getId());
			}

			// The key and secret are decrypted on each call. The special URI must be a valid URL.
			return new DSAuthenticationOAuth2.Client(authorizationFlow,
					Credentials.decrypt(mApiResource.getApiKey()),
					Credentials.decrypt(mApiResource.getApiSecret()),
					new URL(mApiResource.getSpecialUri()),
					extras);
		} catch (MalformedURLException e) {
			// A malformed special URI is not recoverable here, so it is rethrown as a Panic and
			// not returned as an error.
			throw new Panic(e);
		}
	}

	@Override
	public View getSettingsView(ContextProvider ctx, ISourceManager.SettingsOwner settingsOwner) {
		return new BaseViewSettings(ctx, this, settingsOwner);
	}

	@Override
	protected DataSourceACD createDataSource() {
		return new DataSourceACD();
	}

	@Override
	public Result<None, DSErr> logoutInternal(ContextProvider ctx) {
		// Caches and stored credentials are cleared before the base class logs out. The result of
		// the base logout is what gets returned.
		Common.onSourceLogout(ctx, getDataSource());
		return super.logoutInternal(ctx);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getPreferredLocation() {
		return 6;
	}

	@Override
	public boolean hasMetaDataAPI() {
		return false;
	}

	@Override
	public boolean isVisible() {
		// Hidden, so this source is not offered in the UI, although its "acd" id still counts as
		// an online source in Common.
		return false;
	}

	@Override
	public boolean isIconForbiddenToBeColored() {
		return true;
	}


}
