package de.brilaro.acd;

/**
 * The app as registered with Amazon: id, secret, the scope it asks for, its redirect URI and the
 * OAuth response type.
 */
public class ACDClient {

    public enum Scope {
        CLOUDDRIVE_READ("clouddrive:read_all"),
        CLOUDDRIVE_READ_IMAGE("clouddrive:read_image"),
        CLOUDDRIVE_WRITE("clouddrive:write");

        private final String mId;

        Scope(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * The scope with this id; reading all is asked for when none or an unknown one is given.
         */
        public static Scope fromId(String id) {
            for (Scope s : values()) {
                if (s.mId.equals(id)) return s;
            }
            return CLOUDDRIVE_READ;
        }
    }

    public enum ResponseType {
        Code("code"), Token("token");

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

    public ACDClient(String id, String secret, Scope scope, String redirectURI, ResponseType responseType) {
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
