/*
 * Checks API access data: it builds a client from the properties, creates an API from the client's
 * access key and version, and posts a password login. The result is true when a session is
 * obtained, and otherwise the mapped client or login error.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithPassword;
import de.brilaro.cewe.cmp2.compat.CompatSession;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;

public class DatasourceCeweMyPhotosApiDataValidation implements DSApiDataValidation {
    @Override
    public Result<Boolean, DSErr> checkApiData(String userName, String password, Map<String, String> props) {
        // The user name is written into the caller's props map as the API key before the client is
        // built from it, so the map must be mutable.
        if (userName != null) {
            props.put("AUTH_API_KEY", userName);
        }

        Result<Client, DSErr> result = DataSourceCeweMyPhotos.createClient(props);
        if(result.hasErr()){
            return result.castErr();
        }

        Client client = result.get();
        API api = new API(client.getApiAccessKey(), client.getVersion().toString());
        api.setClient(client);

        CMPLoginWithPassword login = new CMPLoginWithPassword("tester@mail.example", client.getDeviceName(), "YOUR_PASSWORD", true);
        // The session is attached to the api before true is returned; login errors are converted
        // through CompatSession.mapErr.
        return api.account.session.post(login).map(session -> {
            api.setSession(session);
            return true;
        }).let(CompatSession::mapErr);
    }
}
