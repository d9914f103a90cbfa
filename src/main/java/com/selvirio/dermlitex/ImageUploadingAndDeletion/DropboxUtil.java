package com.selvirio.dermlitex.ImageUploadingAndDeletion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.selvirio.dermlitex.Utils.AppPreferenceManager;
import com.selvirio.dermlitex.managers.AppManager;

/**
 * Holds the Dropbox API object and keeps the login flag and access tokens in app preferences.
 * initializeDropboxApiObject must run before any method that uses mApi.
 */
public class DropboxUtil
{
	final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	private final static String ACCOUNT_PREFS_NAME = "prefs";
	private final static String ACCESS_KEY_NAME = "ACCESS_KEY";
	private final static String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private final static String IS_LOGGED_IN = "IS_LOGGED_IN";

	private final static boolean USE_OAUTH1 = false;


	DropboxAPI<AndroidAuthSession> mApi;

    public DropboxAPI<AndroidAuthSession> getDropboxApiObject(){
        return mApi;
    }

	private boolean mLoggedIn;

	Context context;

	public DropboxUtil(Context context) {
		this.context = context;
	}

	/**
	 * Acts as a toggle: a stored logged-in flag means log out, otherwise OAuth 2 authentication
	 * starts in the app context.
	 */
	public void performLoginButtonAction()
	{
		if (getLoggedIn())
			logOut();
		else
		{
			// Start the remote authentication
			mApi.getSession().startOAuth2Authentication(AppManager.getInstance().getContext());
		}
	}

	public void logOut()
	{
		// Remove credentials from the session
		mApi.getSession().unlink();

		// Clear our stored keys
		clearKeys();
		// Persist the logged out state
		setLoggedIn(false);
	}

	/**
	 * Stores the logged in state in the preferences
	 */
	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
		AppPreferenceManager.setBoolean(IS_LOGGED_IN, mLoggedIn);
	}

	public boolean getLoggedIn() {
		// The preference is re-read on every call, so mLoggedIn only mirrors the latest read or
		// write.
		mLoggedIn = AppPreferenceManager.getBoolean(IS_LOGGED_IN, false);
		return mLoggedIn;
	}

	/**
	 * Completes the Dropbox authentication started by performLoginButtonAction()
	 * and stores the returned access keys locally.
	 */
	public boolean completeDropboxLoginAndGetSession()
	{
		// changeFragment never changes, so every path except a finished authentication returns
		// false.
		boolean changeFragment = false;
		AndroidAuthSession session = mApi.getSession();

		if (session.authenticationSuccessful())
		{
			try
			{
				// Mandatory call to complete the auth
				session.finishAuthentication();
				// Store it locally in our app for later use
				storeAuth(session);
				setLoggedIn(true);
				AppManager.getInstance().setIsDropboxActivityOpened(false);
				return true;
			}
			catch (IllegalStateException e)
			{
				showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
			}
		}
		// The activity flag is also cleared when authentication did not succeed or finishing it
		// threw.
		AppManager.getInstance().setIsDropboxActivityOpened(false);
		return changeFragment;
	}

	private void checkAppKeySetup()
	{
		// Check to make sure that we have a valid app key
		if (APP_KEY.startsWith("CHANGE") ||
				APP_SECRET.startsWith("CHANGE"))
		{
			showToast("You must apply for an app key and secret from developers.dropbox.com, and add them to the DermLitex ap before trying it.");
			return;
		}

		// Check if the app has set up its manifest properly.
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		// The scheme is "db-" followed by the app key. If no activity resolves the test URI, the
		// manifest has no matching AuthActivity entry.
		String scheme = "db-" + APP_KEY;
		String uri = scheme + "://1/test";
		testIntent.setData(Uri.parse(uri));
		PackageManager pm = AppManager.getInstance().getContext().getPackageManager();
		if (pm.queryIntentActivities(testIntent, 0).size() == 0)
		{
			showToast("URL scheme in your app's " +
					"manifest is not set up correctly. You should have a " +
					"com.dropbox.client2.android.AuthActivity with the " +
					"scheme: " + scheme);
		}
	}

	private void showToast(String msg)
	{
		Toast error = Toast.makeText(AppManager.getInstance().getContext(), msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Loads the stored access keys into the session, if there are any.
	 */
	private void loadAuth(AndroidAuthSession session) {
		String key = AppPreferenceManager.getString(ACCESS_KEY_NAME, null);
		String secret = AppPreferenceManager.getString(ACCESS_SECRET_NAME, null);
		// A missing or empty key or secret leaves the session without a token.
		if (key == null || key.length() == 0 || secret == null || secret.length() == 0) return;

		// storeAuth writes this exact marker, so the two must change together. Any other key is
		// treated as an OAuth 1 key.
		if (key.equals("oauth2:")) {
			// If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
			session.setOAuth2AccessToken(secret);
		} else {
			// Still support using old OAuth 1 tokens.
			session.setAccessTokenPair(new AccessTokenPair(key, secret));
		}
	}

	/**
	 * Keeps the access keys of the session in a local store.
	 */
	public void storeAuth(AndroidAuthSession session) {
		// Store the OAuth 2 access token, if there is one.
		String oauth2AccessToken = session.getOAuth2AccessToken();
		// Only one kind of token is written. If the session holds neither, the earlier preference
		// values are kept.
		if (oauth2AccessToken != null) {
			AppPreferenceManager.setString(ACCESS_KEY_NAME, "oauth2:");
			AppPreferenceManager.setString(ACCESS_SECRET_NAME, oauth2AccessToken);
		} else {
			// Otherwise store an OAuth 1 access token pair, if there is one.
			AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
			if (oauth1AccessToken != null) {
				AppPreferenceManager.setString(ACCESS_KEY_NAME, oauth1AccessToken.key);
				AppPreferenceManager.setString(ACCESS_SECRET_NAME, oauth1AccessToken.secret);
			}
		}
	}

	public void initializeDropboxApiObject()
	{
		AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}



	private void clearKeys()
	{
		// Unlike the other preference calls here, this one first initializes preferences with this
		// instance's context.
		AppPreferenceManager.initializePreferenceManager(context);
		AppPreferenceManager.setString(ACCESS_KEY_NAME, null);
		AppPreferenceManager.setString(ACCESS_SECRET_NAME, null);
	}

	/**
	 * Stored tokens are loaded into every new session, so an account linked earlier is reused
	 * without a new login.
	 */
	private AndroidAuthSession buildSession()
	{
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
		loadAuth(session);
		return session;
	}
}
