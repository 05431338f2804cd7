package de.brilaro.ds.picasa;

import de.brilaro.core.json.JSONObject;
import de.brilaro.picasa.PicasaClient;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.PicasaErrorType;
import de.brilaro.picasa.Service;
import de.brilaro.picasa.Session;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Tests client credentials by opening a session with a fixed token and judging the error type.
 */
class DatasourcePicasaApiDataValidation implements DSApiDataValidation
{
	@Override
	public Result<Boolean, DSErr> checkApiData(String clientid, String clientsecret, Map<String,String> extras)
	{
		/*
			Here we construct some fake tokens, just to verify the client credentials.
			We are not interested in the result of the token, we request this to call
			the google api to check, the results from Google verifying the result
		 */
		boolean ret = true;
		PicasaClient testClient = createTestClient(clientid, clientsecret);
		Service service = Service.create(testClient);
		String token = "{'refresh_token':'1234','token_type':'Bearer','access_token':'ACCESS_TOKEN_PLACEHOLDER','expires_in':'3600'}";
		DSAuthenticationOAuth2.Token json = DSAuthenticationOAuth2.Token.fromJson(new JSONObject(token));
		Result<Session, PicasaErr> sessionResult = service.getSession(DataSourcePicasaAuthentication.convert(json));
		// InvalidAuthToken yields false. Success or ProtocolError yields true. Any other error is
		// returned as a DSErr.
		if(sessionResult.isOk()){
			ret = true;
		} else if (sessionResult.getErr().getType() == PicasaErrorType.InvalidAuthToken){
			ret = false;
		} else if (sessionResult.getErr().getType() == PicasaErrorType.ProtocolError){
			ret = true;
		} else {
			return Result.castErr(DataSourcePicasa.mapErr(sessionResult));
		}
	    return Result.ok(ret);
	}

	private PicasaClient createTestClient(String clientid, String clientsecret)
	{
		// The redirect URL and read scope are fixed because this client is used only for the
		// credentials check.
		return new PicasaClient(clientid, clientsecret, PicasaClient.Scope.fromId(PicasaClient.Scope.PICASA_READ.getId()), "test", PicasaClient.ResponseType.Token);
	}

}
