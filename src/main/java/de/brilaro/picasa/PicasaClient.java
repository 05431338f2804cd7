package de.brilaro.picasa;

/**
 * The app as registered with Google: its id, secret, redirect URI, the scope it asks for and the
 * OAuth flow it uses.
 */
public class PicasaClient {

    public enum Scope {
        /** read access to the user's albums and photos */
        PICASA_READ("https://picasaweb.google.com/data/");

        private final String mId;

        Scope(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * The scope with exactly this id; any other id throws IllegalArgumentException.
         */
        public static Scope fromId(String id) {
            for (Scope scope : values()) {
                if (scope.mId.equals(id)) {
                    return scope;
                }
            }
            throw new IllegalArgumentException("unknown scope " + id);
        }
    }

    public enum ResponseType {
        /** the redirect carries a code, traded for a token */
        Code("code"),
        /** the redirect carries the token itself */
        Token("token");

        private final String mId;

        ResponseType(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    private final String mId;
    private final String mSecret;
    private final Scope mScope;
    private final String mRedirectURI;
    private final ResponseType mResponseType;

    public PicasaClient(String id, String secret, Scope scope, String redirectURI, ResponseType responseType) {
        mId = id;
        mSecret = secret;
        mScope = scope;
        mRedirectURI = redirectURI;
        mResponseType = responseType;
    }

    public String getId() {
        return mId;
    }

    public String getSecret() {
        return mSecret;
    }

    public Scope getScope() {
        return mScope;
    }

    public String getRedirectURI() {
        return mRedirectURI;
    }

    public ResponseType getResponseType() {
        return mResponseType;
    }
}
