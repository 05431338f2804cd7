/*
 * Registers an OAuth2-backed photo source whose data source is created by createDataSource and
 * whose listings are limited to images. getClient builds the authorization client from the service
 * API resource. It puts scope and locale into a parameter map, decrypts the key and secret, and
 * uses the resource's redirect URI when one is set. Logout runs the shared source cleanup on the
 * data source and then hands over to the base class. The remaining overrides return fixed values
 * for id, settings view, placement, metadata support and icon tinting.
 */
package de.brilaro.cewe.applib.core.sources

import android.content.Context
import android.view.View
import de.brilaro.adobe.ds.DataSourceAdobeLightroom
import de.brilaro.android.sourcemanager.BaseViewSettings
import de.brilaro.android.sourcemanager.ContextProvider
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.android.sourcemanager.OAuth2Source
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials
import de.brilaro.cewe.resources.module.CWMResources
import de.brilaro.cewe.xtci.model.ServiceApiResource
import java.net.MalformedURLException
import java.net.URL
import java.util.TreeMap
import std.None
import std.Panic
import std.Result
import std.datasource.DSErr
import std.datasource.abstractions.dao.DTMimeType
import std.datasource.abstractions.ds.DSAuthenticationOAuth2

class SourceAdobe(private val appContext: Context, private val apiResource: ServiceApiResource) : OAuth2Source<DataSourceAdobeLightroom>("adobe_lightroom", R.string.vfs_adobe, R.drawable.ico_adobe_creative_cloud, R.string.vfs_adobe_description)
{

    companion object
    {
        const val ID = "SourceAdobe"

        private const val DEFAULT_REDIRECT_URI = "https://community.example/mobile-adobe-auth"
    }

    init
    {
        // Set once at construction, so every listing of this source is filtered to the image MIME
        // type.
        setFilterMimeType(DTMimeType.MimeType.Filter.`is`(DTMimeType.MimeType.Image))
    }

    override fun getClient(flow: DSAuthenticationOAuth2.AuthorizationFlow): DSAuthenticationOAuth2.Client
    {
        return try
        {
            // A TreeMap keeps the parameters in key order, so "locale" comes before "scope"
            // however they are inserted.
            val parameters = TreeMap<String, String>()
            parameters["scope"] = "AdobeID,openid,lr_partner_apis,lr_partner_rendition_apis"

            val resources = AbsApplicationCewe.getCWMResources(appContext)
            // The locale comes from the CWM resources factory, so the authorization page follows
            // the app's configured locale.
            parameters["locale"] = resources.factory.locale.toString()

            // the redirect uri falls back to the default one when the service api provides none
            DSAuthenticationOAuth2.Client(flow,
                Credentials.decrypt(apiResource.apiKey!!),
                Credentials.decrypt(apiResource.apiSecret),
                URL(apiResource.specialUri ?: DEFAULT_REDIRECT_URI),
                parameters)
        } catch (e: MalformedURLException)
        {
            // A malformed redirect URI, for example an invalid specialUri, is rethrown as an
            // unchecked Panic rather than returned to the caller.
            throw std.Panic(e)
        } catch (e: InterruptedException)
        {
            // An interruption is also turned into a Panic, so callers never see an
            // InterruptedException from this method.
            throw std.Panic(e)
        }
    }

    override fun getSettingsView(context: ContextProvider, settingsOwner: ISourceManager.SettingsOwner): View?
    {
        return BaseViewSettings(context, this, settingsOwner)
    }

    override fun logoutInternal(cp: ContextProvider): Result<None, DSErr>
    {
        // The shared cleanup runs first, and the base logout's result is what the caller receives.
        Common.onSourceLogout(cp, dataSource)
        return super.logoutInternal(cp)
    }

    override fun createDataSource(): DataSourceAdobeLightroom?
    {
        return DataSourceAdobeLightroom()
    }

    override fun getId(): String?
    {
        return ID
    }

    override fun hasMetaDataAPI(): Boolean
    {
        return true
    }

    override fun getPreferredLocation(): Int
    {
        return 10
    }

    override fun isIconForbiddenToBeColored(): Boolean
    {
        return true
    }
}
