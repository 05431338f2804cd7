/*
 * Validates a client id, secret and scope by opening a session with a fixed token through a test
 * client and judging the outcome, without storing any session.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDClient;
import de.brilaro.acd.ACDErr;
import de.brilaro.acd.ACDErrorType;
import de.brilaro.acd.ACDToken;
import de.brilaro.acd.Service;
import de.brilaro.acd.Session;
import de.brilaro.core.json.JSONObject;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

class DatasourceACDApiDataValidation implements DSApiDataValidation {

    DatasourceACDApiDataValidation(DataSourceACD dataSourceACD) {

    }

    @Override
    public Result<Boolean, DSErr> checkApiData(String clientId, String clientSecret, Map<String, String> extras) {
        ACDClient acdClient = createTestClient(clientId, clientSecret, extras);
        Service service = Service.create(acdClient);
        // fixed token used to probe the given client data
        ACDToken token = DataSourceACDAuthentication.convert(DSAuthenticationOAuth2.Token.fromJson(new JSONObject("{'access_token':'ACCESS_TOKEN_PLACEHOLDER','expires_in':3598,'token_type':'bearer','refresh_token':'REFRESH_TOKEN_PLACEHOLDER'}")));
        // The outcome is read from the error type: InvalidAuthToken gives false, ProtocolError and
        // success give true, and any other error is passed through mapErr.
        Result<Session, ACDErr> session = service.getSession(token);
        if (!session.isOk()) {
            if (session.getErr().getType() == ACDErrorType.InvalidAuthToken) {
                return Result.ok(false);
            } else if (session.getErr().getType() == ACDErrorType.ProtocolError) {
                return Result.ok(true);
            }
            Result mapped = DataSourceACD.mapErr(session);
            Result.castErr(mapped);
            return mapped;
        }

        return Result.ok(true);
    }

    /**
     * Builds a Token-flow client with the fixed redirect value test, taking the scope from the
     * extras map under scope.
     */
    private ACDClient createTestClient(String clientId, String clientSecret, Map<String, String> extras) {
        String scope = extras.get("scope");
        return new ACDClient(clientId, clientSecret, ACDClient.Scope.fromId(scope), "test", ACDClient.ResponseType.Token);
    }
}
