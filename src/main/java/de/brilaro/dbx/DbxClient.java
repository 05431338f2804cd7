package de.brilaro.dbx;

/**
 * The app as registered with Dropbox: its key, secret, redirect URI and the OAuth flow it uses.
 */
public class DbxClient {

    public enum Flow {
        /** the redirect carries a code, traded for a token */
        Code("code"),
        /** the redirect carries the token in its fragment */
        Token("token");

        private final String mId;

        Flow(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    private final String mId;
    private final String mSecret;
    private final String mRedirectURI;
    private final Flow mFlow;

    public DbxClient(String id, String secret, String redirectURI, Flow flow) {
        mId = id;
        mSecret = secret;
        mRedirectURI = redirectURI;
        mFlow = flow;
    }

    public String getId() {
        return mId;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getRedirectURI() {
        return mRedirectURI;
    }

    public Flow getFlow() {
        return mFlow;
    }
}
