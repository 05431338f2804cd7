/*
 * Every call here goes without a session. Posting a new user returns a CMPSession. The nested
 * resetPassword endpoint is built once in the constructor and posts only a mail address, expecting
 * no object back.
 */
package de.brilaro.cewe.cmp2.account.user;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;

import std.Err;
import std.None;
import std.Result;

/**
 * Registration: posting a new user gives the session of the new account (upload-only until its
 * mail address is confirmed); resetPassword sends a reset mail.
 */
public class UserEndpoint extends APIEndpoint {

	public final ResetPassword resetPassword;

	public UserEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
		// As a child of this endpoint, its full path is the user path followed by "resetPassword".
		resetPassword = new ResetPassword(api, this, "resetPassword");
	}

	public Result<CMPSession, Err> post(CMPNewUser user) {
		return request(false, Method.POST, new Object[0], null, HTTPBody.createFromJSON(user.toJson().toString()), CMPSession::new);
	}

	public static class ResetPassword extends APIEndpoint {
		ResetPassword(API api, APIEndpoint parent, String... paths) {
			super(api, parent, paths);
		}

		public Result<None, Err> post(String email) {
			// The body is the one-field object {"email": ...}, and NoneReponseFactory turns any
			// answer body into None.
			return request(false, Method.POST, new Object[0], null, HTTPBody.createFromJSON(new JSONObject().put("email", email).toString()), NoneReponseFactory.factory());
		}
	}
}
