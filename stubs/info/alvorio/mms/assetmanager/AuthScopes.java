// Stand-in for the app's sign-in scope sets (Google sign-in, not to be had here). The sign-in stand-in
// (AuthManager) checks no scope; SCOPE is the token scope handed to GoogleAuthUtil.getToken.
package info.alvorio.mms.assetmanager;

public class AuthScopes {
    public static final String[] DEFAULT = { "https://www.googleapis.com/auth/plus.login" };
    public static final String[] DEFAULT_SCOPES = DEFAULT;
    public static final String[] PLUS = DEFAULT;
    public static final String[] UPLOAD_SCOPES = { "https://www.googleapis.com/auth/plus.login",
            "https://www.googleapis.com/auth/drive" };
    public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";
}
