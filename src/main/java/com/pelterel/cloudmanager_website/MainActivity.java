/*
 * Hosts a WebView web app and connects it to native features: file picking and upload, downloads
 * with progress notifications, Google sign-in, email sharing, language switching and opening links
 * outside the app. onCreate first chooses the start URL, which a launch link on a whitelisted host
 * can replace, and then asks for permissions. initMain runs only after they are granted; it sets
 * up the WebView, loads the URL and starts background app-management registration. Page scripts
 * call the JsInterface methods exposed as "AndroidApp", and native code answers by loading
 * "javascript:logic_aa_..." URLs into the same WebView. mWebview, mAppLanguageManager and
 * mGoogleSignInClient are set in initMain and mUploadData in onActivityResult, so bridge calls
 * depend on those having run.
 */
package com.pelterel.cloudmanager_website;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.priretec.vakalibrary.AppLanguageInterface;
import com.priretec.vakalibrary.LogManager;
import com.priretec.vakalibrary.smc.SmcAppManService;
import com.priretec.vakalibrary.smc.SmcManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Used as the Android log tag and also handed to LogManager in initMain, so both logging paths
	 * share one tag.
	 */
	public static final String TAG = "Cloud";
	
// dev debug flags START ===================================== //
	private static final	boolean DEBUG_SKIP_VERSION_CHECK	= true;
// dev debug flags END ======================================= //
	
// config START ============================================== //
	// set cloud and check version API
	private static final	int API_INDEX_URL				= 0;	// set URL and upload API
	/**
	 * Each index constant names the same slot in every seven-entry config array below, so all the
	 * arrays must keep this order.
	 */
	private static final	int API_INDEX_UPLOAD_API 		= 1;	// set URL and upload API
	private static final	int API_INDEX_VERSION_CHECK 	= 2;	// version check API
	private static final	int API_INDEX_APK 				= 3;	// apk download link
	// facebook API 
	private static final	int API_INDEX_FACEBOOK 			= 4;	// Facebook App ID
	// handle SSL / server cert. validation error
	private static final	int API_BYPASS_SSL				= 5;	// Y = BYPASS SSL
	// google signin client id
	private static final	int API_GOOGLE_SIGNIN_CLIENT_ID	= 6;
	// [1] 生產網址
	private static final String []						API_PRODUCTION 			= 
	{
		"https://csm.telco.example/html5/main.do", 
		"https://csm.telco.example/api/upload.do",
		"http://www.telco.example/android/cloudstoragemanager_version", 
		"http://www.telco.example/android/cloudstoragemanager.apk",
		"FACEBOOK_APP_ID",									
		"N",
		"GOOGLE_SIGNIN_CLIENT_ID.apps.googleusercontent.com"				
	};
	
	// [2] 開發 & 測試 IP
	private static final String []						API_DEV 			= 
	{
		"http://dev.vendor.example/cloudstorm/html5/main.do", 
		"http://dev.vendor.example/cloudstorm/api/upload.do",
		"http://www.telco.example/android/uat/cloudstoragemanager_version", 
		"http://www.telco.example/android/uat/cloudstoragemanager.apk",
		"FACEBOOK_APP_ID",									
		"Y",
		"GOOGLE_SIGNIN_CLIENT_ID_UAT.apps.googleusercontent.com"				
	};
	
	// [3] Staging
	private static final String []					API_STAGING 			= 
	{
		"https://testcloudstorage.telco.example/html5/main.do", 
		"https://testcloudstorage.telco.example/api/upload.do",
		"http://www.telco.example/android/uat/cloudstoragemanager_version", 
		"http://www.telco.example/android/uat/cloudstoragemanager.apk",
		"FACEBOOK_APP_ID",									
		"Y",
		"GOOGLE_SIGNIN_CLIENT_ID_UAT.apps.googleusercontent.com"				
	};
	
	// [6] Staging IP address
	private static final String []					API_STAGING_IP			= 
	{
		"http://203.0.113.10/html5/main.do", 
		"http://203.0.113.10/api/upload.do",
		"http://www.telco.example/android/uat/cloudstoragemanager_version", 
		"http://www.telco.example/android/uat/cloudstoragemanager.apk",
		"FACEBOOK_APP_ID",									
		"Y",
		"GOOGLE_SIGNIN_CLIENT_ID_UAT.apps.googleusercontent.com"				
	};
	
	// [4] 外網使用
	private static final String []					API_MO_STAGING			= 
	{
		"http://mocsmtest.telco.example", 
		"http://mocsmtest.telco.example/api/upload.do",
		"http://www.telco.example/android/uat/cloudstoragemanager_version", 
		"http://www.telco.example/android/uat/cloudstoragemanager.apk",
		"FACEBOOK_APP_ID",									
		"N",
		"GOOGLE_SIGNIN_CLIENT_ID_UAT.apps.googleusercontent.com"							
	};
	
	// [5] Local dev. using host's cloudstorm
	private static final String []					API_LOCAL			= 
	{
		"http://10.0.0.102:8080/cloudstorm/html5/main.do", 
		"http://dev.vendor.example/cloudstorm/api/upload.do",
		"http://www.telco.example/android/uat/cloudstoragemanager_version", 
		"http://www.telco.example/android/uat/cloudstoragemanager.apk",
		"FACEBOOK_APP_ID",									
		"Y",
		"GOOGLE_SIGNIN_CLIENT_ID_UAT.apps.googleusercontent.com"				
	};
	
	// whitelist for intent domain that support replace app's default url
	private static final String [] 					intentWhiteListDomain 	= {"testcloudstorage.telco.example", "csm.telco.example"};

	// SET USING WHICH API SET? [intalll point]
	private static final String[] 					API	= API_PRODUCTION;
	
	// for application management system for server to know app have install or not
	private static final String						sAppManAppName		= "CloudStorageManager";
	
	// HTML5 target URL
	private static String 							sUrl				= API[API_INDEX_URL];
	/**
	 * These values are final and fixed when the class loads; only sUrl can change at runtime, when
	 * onCreate accepts a whitelisted launch link.
	 */
	private static final String						sUploadApi			= API[API_INDEX_UPLOAD_API];
	
	private static final String 					sVersionCheckLink	= API[API_INDEX_VERSION_CHECK]; // the api to check version on server
	private static final String		 				sVersionApkLink		= API[API_INDEX_APK]; // the link to download apk on targeted device
	/**
	 * Appended to the trimmed WebView user agent in initWebview.
	 */
	private static final String						sUASuffix			= "/CSMAndroidClient";
	/**
	 * Passed to SmcManager in checkVersion as the app name for the version lookup.
	 */
	private static final String						sVersionCheckAppName= "CloudStorageManager";
	
	// bypass SSL, used for self-signed cert
	public static final boolean						sBypassSSL			= API[API_BYPASS_SSL].equals("Y");
	
	// client / server ID, with sub before app id
	private static final String						sGoogleSigninClientId = API[API_GOOGLE_SIGNIN_CLIENT_ID];
	
// config END ================================================ //
	
	public static final String						PREF_FILE_NAME		= "APP_PREF";
	public static final String						PREF_NOTIF_ID		= "PREF_NOTIF_ID";
	
	/**
	 * While false, initMain hides the page-load progress bar, and the chrome client's progress
	 * callback does nothing.
	 */
	private final boolean		 	   				DEBUG_SHOW_WEBVIEW_PROGRESS = false;
	private final boolean		 					DEBUG_SHOW_UPLOAD_PROGRESS = false;
	/**
	 * Set true only on the onCreate path where permissions were already granted and initMain ran
	 * directly.
	 */
	static public boolean 							isMain = false;
	
	// google signin
	private static final int RC_SIGN_IN 										= 9001;
	/**
	 * Built at the end of initMain and used by the bridge's googleSignIn; a sign-in request before
	 * initMain has run would find it unset.
	 */
	private GoogleSignInClient						mGoogleSignInClient;

	// debug / log
	private TextView								mDebugField			= null;
	
	// call by javascript
	private final int	 							REQUEST_PICK_FILE	= 1;

	// View
	private WebView									mWebview			= null;
	
	// upload
	private UploadData								mUploadData			= null;
	
	// notification
	private NotificationManager 					mNotifyManager		= null;
	
	// language
	private AppLanguageManager 						mAppLanguageManager	= null;
	
	/**
	 * Resolves the start URL before anything else, because initMain loads sUrl and may run either
	 * immediately here or later from doNext once permissions come back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// check permission - cloudstorage
		String[] appPermissions = new String[] {
				Manifest.permission.READ_PHONE_STATE,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE,
		        Manifest.permission.READ_EXTERNAL_STORAGE,
		};
		// handle csm protocol link
	    Intent 	intent		= getIntent();
	    
	    // The scheme is non-null only when the activity was started with a data URI, such as a
	    // clicked link; a normal launch skips the whole URL-replacement block.
	    Log.i(TAG, "scheme:" + intent.getScheme());
	    // get data from the intent
	    if (intent.getScheme() != null)
	    {    
    		// A non-null scheme implies the intent carries data, so data is not null inside this
    		// block.
    		Uri data = intent.getData();
    		
    		Log.i(TAG, "scheme: " + data.getScheme());
    		Log.i(TAG, "host: " + data.getHost());
    		Log.i(TAG, "port: " + data.getPort());
    		Log.i(TAG, "path: " + data.getPath());
    		// Only the presence of the query and token is logged, so their values never reach the
    		// log.
    		Log.i(TAG, "queryString present: " + (data.getQuery() != null));
    		Log.i(TAG, "access token present: " + (data.getQueryParameter("access_token") != null));
    		
    		// The host must equal a whitelist entry exactly. For example, a link whose host is one
    		// of the two listed names becomes the new start URL, query string included, while a
    		// subdomain of either name or any other host leaves the configured URL in place.
    		boolean replaceUrl = false;
    		// check if domain is in whitelist
    		for (int x = 0; x < intentWhiteListDomain.length; x ++)
    		{
    			if (data.getHost() != null && data.getHost().equals(intentWhiteListDomain[x]))
    			{
    				replaceUrl = true;
    			}
    	    }
    		
    		// if okay, replace the url
    		if (replaceUrl)
    		{
    			// sUrl is static, so the replacement lasts for the process, and onKeyDown also
    			// returns to it as the home page.
    			sUrl = data.toString();
    			Log.i(TAG, "repalce url to: " + data.getHost() + data.getPath());
    		}
	    }
	    
	    // The request code reuses REQUEST_PICK_FILE, and doNext checks for that same value.
	    // Permission results arrive through onRequestPermissionsResult, so they never mix with
	    // picker results in onActivityResult.
	    if (!hasPermissions(this, appPermissions)) {
			ActivityCompat.requestPermissions(this, appPermissions, REQUEST_PICK_FILE);
		}	    
	    else
	    {
	    	initMain();
	    	isMain = true;
	    }
	}

	
	/**
	 * Returns true when context or permissions is null, and also for an empty array, because
	 * nothing is then checked. Otherwise it stops at the first permission that is not granted and
	 * returns false.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
	    if (context != null && permissions != null) {
	        for (String permission : permissions) {
	            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}
	
	/**
	 * Permission results are passed straight to doNext, which decides whether the app starts or
	 * closes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    
	    doNext(requestCode,grantResults);
		
	}
	
	/**
	 * A single denial closes the activity. For example, results [GRANTED, DENIED, GRANTED] finish
	 * the activity at index 1 and initMain never runs. An empty result array, as when the request
	 * is interrupted, neither finishes nor starts anything.
	 */
	private void doNext( int requestCode, int[] grantResults) {
	    if(requestCode == REQUEST_PICK_FILE) {
	        for (int i = 0; i < grantResults.length; i++) {
	            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	                Log.e("", "Permission Granted");
	            }
	            else   {
	                Log.e("", "Permission Denied");  
	                MainActivity.this.finish();
	                return;
	            }
	        }
	        // start once, when every permission asked for is granted
	        if (grantResults.length > 0)
	        	initMain();
	    }

	}
	
	/**
	 * The order matters. The language manager must exist before any download or notification text
	 * is built, and initWebview must set mWebview before cookies are configured and the URL is
	 * loaded. The Google sign-in client is built last, with a Drive scope and a server auth code
	 * request tied to sGoogleSigninClientId, so a successful sign-in returns a code that
	 * handleSignInResult hands to the page.
	 */
	@SuppressWarnings("unused")
	private void initMain() {
		// Activates the Facebook SDK's app-event logging for this application.
		AppEventsLogger.activateApp(getApplication());
        
		// hide progressbar
		ProgressBar bar			= findViewById(R.id.progressBar);
		if (!DEBUG_SHOW_WEBVIEW_PROGRESS)
		{
			bar.setVisibility(View.GONE);
		}
			
		// hide debug text view
		TextView tvDebugField = findViewById(R.id.debugField);
		// The debug text view is always hidden, whatever the debug flags say.
		tvDebugField.setVisibility(View.GONE);
		
		// init log
		LogManager.setLogTag(TAG);
		LogManager.setLogTagType(LogManager.LogTagType.TEXT);
		
		// validate googlw signin server client id
		validateServerClientID();
		
		// init app language
		mAppLanguageManager = ((MainApplication)getApplication()).getLanguageManager();
		
		// init webview
		initWebview();
		// setAcceptThirdPartyCookies exists only from Lollipop onward; earlier versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);
		}
        
		// start csm service home page
        mWebview.loadUrl(sUrl);
	    
	    // init app management service
        startApplicationManagement();
        
        // While DEBUG_SKIP_VERSION_CHECK is true, the server version check never runs.
        if (!DEBUG_SKIP_VERSION_CHECK)
        	checkVersion();
        
        // init google signin
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                .requestServerAuthCode(sGoogleSigninClientId)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

	}
	
	/**
	 * Only warns, through the log and a long toast; startup continues even when the client id is
	 * malformed. For example, an id without the required suffix shows the toast, and initMain
	 * still goes on to build the sign-in client with that id.
	 */
	private void validateServerClientID()
	{
		final String 	logKeyValidateServerClientID	= "Invalid server client ID in strings.xml, must end with ";
		final String 	logKeyGoogleClientIdToken	= ".apps.googleusercontent.com";
		
		// Trimming first means trailing whitespace alone does not trigger the warning.
		if (!sGoogleSigninClientId.trim().endsWith(logKeyGoogleClientIdToken))
		{
            String msg = logKeyValidateServerClientID + logKeyGoogleClientIdToken;
            Log.w(TAG, msg);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * No extra work on resume; the page keeps its state in the WebView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Must run before anything touches mWebview, because it is the only place the field is
	 * assigned.
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	private void initWebview() {
		mWebview = findViewById(R.id.webview);
				
		mWebview.getSettings().setJavaScriptEnabled(true);
		
		// set user agent
		String 	uaOriginal	= mWebview.getSettings().getUserAgentString();
		String  uaReplaced	= uaOriginal;
		// Positions come from the lower-cased string but are used on the original; the two have
		// the same length for ASCII user agents. If "applewebkit/" is missing the position is -1,
		// and the khtml search then starts at 0, so the check below needs both positions.
		int		appleWebkitPos			= uaOriginal.toLowerCase().indexOf("applewebkit/");
		int		appleWebkitEndPos		= uaOriginal.toLowerCase().indexOf("khtml", appleWebkitPos);
		if (appleWebkitPos != -1 && appleWebkitEndPos != -1)
		{
			// The cut runs from "AppleWebKit/" through the end of "khtml". For example, "...
			// AppleWebKit/537.36 (KHTML, like Gecko) Chrome/..." becomes "...  , like Gecko)
			// Chrome/...". replace removes every copy of that exact span.
			String replaceString = uaOriginal.substring(appleWebkitPos, appleWebkitEndPos + "khtml".length());
			uaReplaced = uaOriginal.replace(replaceString, "");
		}
		
		// The suffix is appended whether or not the trim happened.
		mWebview.getSettings().setUserAgentString(uaReplaced + sUASuffix);
				
		// set client
		mWebview.setWebChromeClient(new CloudWebChromeClient());
		mWebview.setWebViewClient(new CloudWebViewClient());
		mWebview.getSettings().setDomStorageEnabled(true);

	    
        // Page scripts reach JsInterface as window.AndroidApp; on API 17 and later only its
        // @JavascriptInterface methods are callable.
        mWebview.addJavascriptInterface(new JsInterface(), "AndroidApp");

	}

	/**
	 * Decides which navigations stay inside the WebView and which go to other apps.
	 */
	private class CloudWebViewClient extends WebViewClient
	{

	    
	    // open link in app; links to other sites, which must not get the bridge, open outside
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	Log.w(TAG, "open url:" + url);
	    	boolean 				overriden	= false;
	    	String					host		= Uri.parse(url).getHost();
	    	
	    	// A URL goes to the system when its path contains "/adr/redirect/" (case-insensitive,
	    	// not at index 0) or when its host is neither whitelisted nor the current sUrl host.
	    	// For example, a link to the sUrl host stays in the WebView, while a mailto: link has
	    	// a null host, matches nothing and opens externally.
	    	if (url.toLowerCase(Locale.ENGLISH).indexOf("/adr/redirect/") > 0
	    			|| !(Arrays.asList(intentWhiteListDomain).contains(host) || Uri.parse(sUrl).getHost().equals(host)))
	    	{
	    		// tell android os to open the url
	    		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(webIntent);
				// Returning true stops the WebView from also loading the URL it just handed off.
				overriden = true;
	    	}
	        return overriden;
	    }
	  
	    
	    @Override
	    public void onPageStarted(WebView webview, String url, Bitmap favicon) { 
	    	Log.w(TAG, "onPageStarted:" + url);
	    	
	    	
	    }
	    
	    public void onPageFinished(WebView webview, final String url){
	    	Log.w(TAG, "onPageFinished:" + url);
	    }
	    
	    @Override
	    public void onLoadResource(WebView view, String url)
	    {
	    }
	    
	    /**
	     * An empty body sends neither message, so a form resubmission is neither resent nor
	     * cancelled here.
	     */
	    @Override
	    public void onFormResubmission(WebView view, Message dontResend, Message resend)
	    {
	    }
	    
	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        if (sBypassSSL)
	        	handler.proceed();
	        Log.w(TAG, "" + error.getPrimaryError());
	    }
	}
	
	private class CloudWebChromeClient extends WebChromeClient
	{
		
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
		}
	}
	
	/**
	 * Returns the installed versionName, or null if the package lookup throws. It is also exposed
	 * to page scripts through the bridge.
	 */
	private String getAppVersion()
	{
		String	versionName 	= null;
		try
		{
			PackageInfo pInfo	= getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception ex)
		{
			
		}
		return versionName;
		
	}
	
	/**
	 * Ties one download to one notification id. preExecute posts an ongoing notification at 0%,
	 * progressUpdate raises its bar, and postExecute or cancel turns it into a dismissible final
	 * message. download() uses only the three-argument constructor, so builder and mContext are
	 * set there.
	 */
	private class DownloadAsyncTaskCallback implements AsyncTaskCallback
	{
		private File							mFile				= null;
		private int								mNotId				= 0;
		private Context							mContext			= null;
        /**
         * The notification is re-posted only when progress strictly rises. For example, updates
         * 10, 10, 12 post twice, at 10 and at 12.
         */
        private int lastProgress = 0;
        private boolean isCancelNotifProgress = false;
        private final NotificationCompat.Builder builder;
		
		private DownloadAsyncTaskCallback(File aFile)
		{
			mFile		= aFile;
			builder = null;
		}
		
		private DownloadAsyncTaskCallback(File aFile, int aNotId, Context context)
		{
			mFile		= aFile;
			mNotId		= aNotId;
            mContext = context;
			builder = new NotificationCompat.Builder(mContext);
		}
		
		@Override
		public void preExecute() {
			LogManager.d("download", "preExecute");

			if(builder != null)
			{
				// The PendingIntent to launch our activity if the user selects this notification
				Intent notifIntent = new Intent(mContext, MainActivity.class);
				// SINGLE_TOP makes tapping the notification reuse this activity when it is already
				// on top instead of stacking a new one.
				notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent notifyPendingIntent =
					    PendingIntent.getActivity(
					    	mContext,
					        0,
					        notifIntent,
					        0
					);
								
				// create notification
   		        Resources res = MainActivity.this.getResources();
   		        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.download_icon);
				builder
					.setContentTitle(mAppLanguageManager.getString(R.array.word_app_name, mContext))
					.setContentText(String.format(mAppLanguageManager.getString(R.array.word_download_start, mContext), mFile.getName()))
					.setLargeIcon(bm) // use the icon again for large icon
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker(mAppLanguageManager.getString(R.array.word_download_tickerText, mContext))
					.setProgress(100, 0, false)
					.setOngoing(true)
					.setContentIntent(notifyPendingIntent)
					;
			}
            // On Android O and later a notification needs a channel. The same block in all four
            // callbacks creates the "csmAppNotifId" channel only if it is missing and attaches it
            // to the builder before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                String CHANNEL_ID = "csmAppNotifId";
                final NotificationChannel notificationChannel = notifyManager.getNotificationChannel(CHANNEL_ID);
                if (notificationChannel == null){
                    final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            "CSM",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                }
                builder.setChannelId(CHANNEL_ID);
            }
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mNotId, builder.build());
		}
		
		@Override
		public void postExecute(Integer result) {
			LogManager.d("download", "postExecute");
			// Any nonzero result counts as failure and is handled entirely by cancel; only 0 goes
			// on to the success path.
			if (result != 0)
			{
				cancel();
				return;
			}

	        if (mWebview != null)
	        {
	        	// The page is told about success before media scanning and the notification
	        	// update.
	        	mWebview.loadUrl("javascript:logic_aa_onDownloadSuccess();");
	        }
	        
	 		// notify media
			notifyMediaAdd(mFile);
			
			if(builder != null)
			{
				// link to file
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				
				// On N and later this is a content Uri, so viewer apps need the explicit grants
				// below before they can open the file.
				Uri uri = getUriForFile(mContext, mFile);
				intent.setDataAndType(uri, getMimeType(mFile.getAbsolutePath()));
			    
			    // must grant permission to other app start
			    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			    for (ResolveInfo resolveInfo : resInfoList) {
			        String packageName = resolveInfo.activityInfo.packageName;
			        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    }
			    
				 TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
				 stackBuilder.addParentStack(MainActivity.class);
				 stackBuilder.addNextIntent(intent);
				 PendingIntent notifyPendingIntent = PendingIntent.getActivity(
						 mContext,
						 0,
						 intent,
						 0
				 );
				// self destroying notification
				builder
					.setAutoCancel(true)
					.setContentIntent(notifyPendingIntent)
					.setOngoing(false)
					.setProgress(0, 0, false)
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentText(String.format(mAppLanguageManager.getString(R.array.word_download_complete, mContext), mFile.getName()))
				;
			}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                String CHANNEL_ID = "csmAppNotifId";
                final NotificationChannel notificationChannel = notifyManager.getNotificationChannel(CHANNEL_ID);
                if (notificationChannel == null){
                    final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            "CSM",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                }
                builder.setChannelId(CHANNEL_ID);
            }
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mNotId, builder.build());
		}
		
		@Override
		public void progressUpdate(int progress) {

            // The first check lets isCancelNotifProgress suppress further progress updates; only
            // rising values pass the second.
            if(!isCancelNotifProgress && progress > lastProgress)
            {
                lastProgress = progress;
				// add progress to notification area
				builder.setProgress(100, lastProgress, false)
					.setContentText(String.format(mAppLanguageManager.getString(R.array.word_download_inProgress, mContext), progress, mFile.getName()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_ID = "csmAppNotifId";
                    final NotificationChannel notificationChannel = notifyManager.getNotificationChannel(CHANNEL_ID);
                    if (notificationChannel == null){
                        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                                "CSM",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                    }
                    builder.setChannelId(CHANNEL_ID);
                }
                ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mNotId, builder.build());
			}
		}
		
		/**
		 * Tells the page about the failure and turns the ongoing notification into a dismissible
		 * one with the failure text, keeping the same id so it replaces the progress entry.
		 */
		@Override
		public void cancel() {
			LogManager.d("download", "cancel");
			mWebview.loadUrl("javascript:logic_aa_onDownloadFail();");

			builder.setAutoCancel(true);
			builder.setOngoing(false);
			builder.setContentText(String.format(mAppLanguageManager.getString(R.array.word_download_fail, mContext), mFile.getName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "csmAppNotifId";// The id of the channel.
            CharSequence name = "CSM";
            final NotificationChannel notificationChannel = notifyManager.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null){
                final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        name,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            builder.setChannelId(CHANNEL_ID);
        }
		
			((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mNotId, builder.build());
		}
		
	}
	
	// init file using filename and put it into download folder
	private File initOutputFile(String filename) {
		// Files go into the Download directory under external storage; mkdir creates only that
		// last directory level.
		File storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/");
		
		if (!storage.exists()) {
			storage.mkdir();
		}
		int counter = 0;
		File outputFile;
		
		// keep only the last path component so the file stays in the download folder
		filename = new File(filename).getName();
		
		// cut filename
		String namePrefix = "";
		// The name splits at its last dot. For example, "report.tar.gz" gives the prefix
		// "report.tar", so the candidates are "report.tar.gz", then "report.tar(1).gz",
		// "report.tar(2).gz" and so on. "notes" becomes "notes(1)", and ".bashrc" becomes
		// "(1).bashrc".
		int iDotIdx = filename.lastIndexOf(".");
		namePrefix = iDotIdx >= 0 ? filename.substring(0, iDotIdx) : filename;

		String newName = filename;
		// The first pass, with counter 0, tries the original name. The loop stops at the first
		// name that does not exist yet; it does not create the file.
		do {
			if (counter != 0)
				newName = namePrefix+"("+counter+")"+filename.substring(namePrefix.length());
			
			outputFile = new File(storage, newName);
			
			counter++;
		} while (outputFile.exists());
		
		
		return outputFile;
	}
	
	
	// next notification id, using max of int year
	private static int nextNotificationId()
	{
		// Seconds since the epoch are reduced modulo 31,536,000, so ids fall between 0 and
		// 31,535,999 and fit in an int. Two downloads started within the same second get the same
		// id and therefore update the same notification.
		long 	now				= System.currentTimeMillis() / 1000;
		long 	secondsInYear 	= 365 * 24 * 60 * 60;
		now = now % secondsInYear;
		int 	returnId		= (int) now; 
	
		LogManager.d("notif", "next id:" + now + ", " + returnId);
		
		return returnId;
	}
	
	private void download(String link, String filename)
	{
		// hard coded for staging doman
		if (link.contains("testcloudstorage.telco.example"))
		{
			link = link.replace("https://testcloudstorage.telco.example", "http://203.0.113.10");
		}

		// toast notify
		Toast.makeText(this, mAppLanguageManager.getString(R.array.word_download_toast, this), Toast.LENGTH_LONG).show();
		
		// filename
		File outputFile = initOutputFile(filename);
		
		if (mNotifyManager == null)
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The base context is passed in, and the callback uses it for notifications, channel
		// lookup and string lookup.
		AsyncTaskCallback callback = new DownloadAsyncTaskCallback(outputFile, nextNotificationId(), getBaseContext());
		LogManager.d("download", "url:" + link);
		LogManager.d("download", "filename:" + filename); // filename
		// The task receives the callback, the possibly rewritten link and the unique output file
		// chosen above.
		new DownloadAsyncTask(callback, link, outputFile).execute();
	}
	
	/**
	 * The authority string must match the FileProvider this app declares; before N, a plain file
	 * Uri is returned.
	 */
	public static Uri getUriForFile(Context context, File file) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        return FileProvider.getUriForFile(
	                context, "com.pelterel.cloudmanager_website.fileprovider", file
	            );
	    } else {
	        return Uri.fromFile(file);
	    }
	}

	/**
	 * Only audio, video, image and the listed ogg and podcast types trigger a scan. For example,
	 * "song.mp3" maps to audio/mpeg and is broadcast, while "doc.pdf" maps to application/pdf and
	 * is not.
	 */
	private void notifyMediaAdd(File aFile)
	{
		// valid file query mime type
		String type = getMimeType(aFile.getName());
		
		LogManager.d("notifyMediaAdd", "type: " + type);
		
		if (type != null && (
				type.startsWith("audio/") 
				|| type.startsWith("video/")
				|| type.startsWith("image/")
				|| type.equals("application/ogg") 	// ogg audio
				|| (type.equals("application/x-ogg")) 
				|| type.equals("application/itunes") // itunes podcast
				)
			)
		{
			LogManager.d("notifyMediaAdd", "notify");
			Uri photoURI = Uri.fromFile(aFile); // the scanner takes a file path, not a content Uri
			
		    sendBroadcast(
		    		new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoURI));
		}
		
		
	}
	
	/**
	 * The extension is the text after the last dot, provided that dot is not the first character.
	 * For example, "a.jpg" gives "jpg", while "archive" and ".hidden" give null, and
	 * getMimeTypeFromExtension is never called for them.
	 */
	private static String getMimeType(String url) 
	{
		String 			type 		= null;
		String			extension	= null;
		int i				= url.lastIndexOf(".");
        if (i > 0)
        	extension = url.substring(i + 1);

	    MimeTypeMap mime = MimeTypeMap.getSingleton();
	    if (extension != null)
	        type = mime.getMimeTypeFromExtension(extension);
	    
	    return type;
	}
	
	
	/**
	 * Android calls these methods on a thread other than the UI thread, and each one delegates to
	 * the activity or to a shared field.
	 */
	public class JsInterface {
	    @JavascriptInterface
	    public String getAppVersion() {
	    	return MainActivity.this.getAppVersion();
	    }
	    
	    @JavascriptInterface
	    public void showPhotoPicker()
	    {
	    	MainActivity.this.showPhotoPicker();
	    }
	    
	    @JavascriptInterface
	    public void showOtherFilesPicker()
	    {
	    	MainActivity.this.showFilePicker();
	    }
	    
	    @JavascriptInterface
	    public void setLanguage(String language)
	    {
	    	LogManager.d("setLanguage", "language:" + language);
	    	
	    	// Only the exact string "zh" selects Chinese; any other value, including "zh-TW" or
	    	// "ZH", falls back to English.
	    	AppLanguageInterface.AppLanguage targetLanguage	= AppLanguageInterface.AppLanguage.English;
	    	if (language.equals("zh"))
	    	{
	    		targetLanguage = AppLanguageInterface.AppLanguage.Chinese;
	    	}
	    	
	        mAppLanguageManager.setAppLanguage(targetLanguage, MainActivity.this);
	    }
	    
	    @JavascriptInterface
	    public void clearUploadParams()
	    {
	    	// mUploadData is created only when a picker returns in onActivityResult, so the
	    	// parameter calls expect a pick to have finished first.
	    	mUploadData.clearParams();
	    }
	    
	    @JavascriptInterface
	    public void addUploadParams(String name, String value)
	    {
	    	mUploadData.addParam(name, value);
	    }
	    
	    @JavascriptInterface
	    public void upload()
	    {
	    	MainActivity.this.upload();
	    }
	    
	    @JavascriptInterface
	    public void download(String link, String filename)
	    {
	    	MainActivity.this.download(link, filename);
	    }
	    
	    @JavascriptInterface 
	    public void googleSignIn() {
			// Signing out first clears the cached account before the sign-in intent starts; the
			// result comes back through onActivityResult with RC_SIGN_IN.
			mGoogleSignInClient.signOut();

	        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
	        startActivityForResult(signInIntent, RC_SIGN_IN);
	    }
	    
	    @JavascriptInterface 
	    public String getFileList()
	    {
	    	// Returns a JSON array string with one object per picked item, for example
	    	// [{"size":1024,"name":"a.jpg"}]. A JSONException stops the loop and returns whatever
	    	// entries were added so far.
	    	JSONArray jsonArray = new JSONArray();

	    	
	    	try
	    	{
		    	for (PhotoPickerItem photoPickerItem : mUploadData.getPhotoItems()) 
		    	{
		    		JSONObject jsonObj = new JSONObject();
		    		jsonObj.put("size", photoPickerItem.getFileSize());
		    		jsonObj.put("name", photoPickerItem.getNameWithExtension());
		    		jsonArray.put(jsonObj);
		    	}
	    	} catch (JSONException e)
	    	{
	    		e.printStackTrace();
	    	}

	    	return jsonArray.toString();
	    }
	    
	    @JavascriptInterface
	    public void shareByEmail(String subject, String body)
	    {
	    	LogManager.d("shareByEmail", subject + ":\n" + body);
	    	MainActivity.this.shareByEmail(subject, body);
	    }
	    
	    
	    @JavascriptInterface
	    public void openBrowser(String url)
	    {
			Log.d(TAG, "UrlBrowser: " + url);
	        Uri webpage = Uri.parse(url);

	        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
	        // The BROWSABLE category limits the handlers to activities that accept links from a
	        // browser.
	        webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	        startActivity(webIntent);
	    }
	    
	    @JavascriptInterface
	    public void log(String message)
	    {
	    	LogManager.d("log", message);
	    }
	}
	
	private void shareByEmail (String subject, String body)
	{	
		// ACTION_SENDTO with a bare "mailto:" Uri restricts the chooser to email apps; the subject
		// and body travel as extras.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

	    this.startActivity(Intent.createChooser(emailIntent, mAppLanguageManager.getString(R.array.word_shareEmail_desc, this)));
	}
	
	/**
	 * The upload target is reset from sUploadApi on each call. The task reports 0 for success,
	 * which becomes the page's complete callback; any other result or a cancel becomes the fail
	 * callback.
	 */
	private void upload()
	{
		LogManager.d("upload", "start");
		
		mUploadData.api	= sUploadApi;
		if (mUploadData.api.contains("https://203.0.113.10"))
		{
			mUploadData.api = mUploadData.api.replace("https://203.0.113.10", "http://203.0.113.10");
		}
		
		AsyncTaskCallback callback = new AsyncTaskCallback()
		{
			@Override
			public void preExecute() {
				LogManager.d("upload", "preExecute");
			}

			@Override
			public void postExecute(Integer result) {
				LogManager.d("upload", "postExecute:" + result);
				
				if (result == 0) // 0 = success
				{
					mWebview.loadUrl("javascript:logic_aa_onUploadComplete();");
				} else  // else = fail
				{
					mWebview.loadUrl("javascript:logic_aa_onUploadFail();");
				}
			}

			@Override
			public void progressUpdate(int progress) {
			}

			@Override
			public void cancel() {
				LogManager.d("upload", "cancel");
				mWebview.loadUrl("javascript:logic_aa_onUploadFail();");
			}
		};
		// The same mUploadData object, holding the picked items and any parameters added from the
		// page, is handed to the task.
		new UploadAsyncTask(callback).execute(mUploadData);
	}
	
	/**
	 * Both pickers use REQUEST_PICK_FILE, so onActivityResult treats their results the same way;
	 * the chosen items come from MainApplication rather than from the result intent.
	 */
	private void showPhotoPicker()
	{
		LogManager.d("showPhotoPicker", "start");
		Intent 					intent		= new Intent(this, PhotoPickerActivity.class);
		startActivityForResult(intent, REQUEST_PICK_FILE);
	}
	
	private void showFilePicker()
	{
		LogManager.d("showFilePicker", "start");
		Intent 					intent		= new Intent(this, FilePickerActivity.class);
		startActivityForResult(intent, REQUEST_PICK_FILE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // resultCode is not checked. Each return replaces mUploadData with a fresh object,
	  // discarding earlier parameters, and the page is told only when the popped item list is not
	  // null.
	  if (requestCode == REQUEST_PICK_FILE) {
		  MainApplication mainApplication = ((MainApplication)getApplication());
		  mUploadData 				= new UploadData();
		  mUploadData.setPhotoItems(mainApplication.popPhotoItems());
		
		  // callback
		  if (mUploadData.getPhotoItems() != null)
			  mWebview.loadUrl("javascript:logic_aa_onFilePicked();");
	  }
	  else if (requestCode == RC_SIGN_IN) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    } else
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
	    try {
	        // getResult throws ApiException when sign-in failed or was cancelled, which sends the
	        // catch branch's false callback to the page.
	        GoogleSignInAccount account = completedTask.getResult(ApiException.class);

	        // Signed in successfully, show authenticated UI.
	        String serverAuthCode = account.getServerAuthCode();
	        String email = account.getEmail();
	        
	        Log.d(TAG, "logic_aa_onGoogleSigninCallback(true)");
	        if (mWebview != null)
	        {
	        	// The auth code is placed inside single quotes in the JavaScript call. The email
	        	// read above is not used.
	        	mWebview.loadUrl("javascript:logic_aa_onGoogleSigninCallback(true, '" + serverAuthCode + "');");
	        }
	    } catch (ApiException e) {
	        // The ApiException status code indicates the detailed failure reason.
	        // Please refer to the GoogleSignInStatusCodes class reference for more information.
	        Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        	mWebview.loadUrl("javascript:logic_aa_onGoogleSigninCallback(false, '');");
	    }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history. With no history left it reloads sUrl and still
		// consumes the key, so Back never leaves the activity from here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d(TAG, "NowUrl: " + mWebview.getUrl());
			Log.d(TAG, "sUrl: " + sUrl);
			
		  if(mWebview != null && mWebview.canGoBack())
		  {
		    mWebview.goBack();
		    return true;
		  }else
		  {
			  mWebview.loadUrl(sUrl);
			  return true;
		  }
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	// ask the server for a newer version and offer the upgrade
	private void checkVersion()
	{
		// The network check runs in doInBackground and the dialog in onPostExecute on the UI
		// thread. smcManager is assigned in the first and read in the second, which AsyncTask runs
		// in that order.
		AsyncTask<Void, Void, Boolean> versionTask	= new AsyncTask<Void, Void, Boolean>() 
		{
			SmcManager		smcManager		= null;
			
			@Override
			protected Boolean doInBackground(Void... aParam) {
				smcManager = new SmcManager(getApplicationContext(), sVersionCheckAppName);
				boolean haveNew = smcManager.isNewVersionAvailable(sVersionCheckLink);
				LogManager.d("checkVersion", "haveNew? " + haveNew);
				return haveNew;
			}
			
			@Override
			protected void onPostExecute(Boolean aResult)
			{
				if (aResult)
				{
					LogManager.d("checkVersion", "have new version");
					String title		= mAppLanguageManager.getString(R.array.word_versionUpgrade_title, MainActivity.this);
					String current		= mAppLanguageManager.getString(R.array.word_versionUpgrade_current, MainActivity.this);
					String latest		= mAppLanguageManager.getString(R.array.word_versionUpgrade_latest, MainActivity.this);
					String download		= mAppLanguageManager.getString(R.array.word_versionUpgrade_download, MainActivity.this);
					String later		= mAppLanguageManager.getString(R.array.word_versionUpgrade_later, MainActivity.this);
					smcManager.showVersionAlert(title, current, latest, download, later, sVersionApkLink, MainActivity.this,
							new SmcManager.VersionCheckCallback()
					{
						@Override
						public void onUpgradeCancelled(boolean forceUpgrade) {
							// Cancelling a forced upgrade closes the activity; cancelling an
							// optional one just dismisses the prompt.
							if (forceUpgrade)
							{
								MainActivity.this.finish();
							}
						}
						
						@Override
						public void onDownloadBegin() {
							LogManager.d("checkVersion", "download begin");
						}
						
						@Override
						public void onDownloadDone() {
							LogManager.d("checkVersion", "download complete");
						}
					});
				}
			}
			
		};
		
		versionTask.execute();
	}
	
////////////////////////////////////////////////////////////////////////////////////
// Application manager
////////////////////////////////////////////////////////////////////////////////////
	private void startApplicationManagement()
	{
	
		// start appman
		AsyncTask<Void, Void, Boolean> appManTask	= new AsyncTask<Void, Void, Boolean>() 
		{
			
			// Registers the app name and its version for the management service off the UI thread.
			// getAppVersion can return null here if the package lookup fails.
			@Override
			protected Boolean doInBackground(Void... aParam) {
				// ANDROID: install report required for android service
				SmcAppManService.setParam(sAppManAppName, getAppVersion());
				SmcAppManService.scheduleAppManService(getApplicationContext());
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean aResult)
			{
			}
			
		};
		
		appManTask.execute();
		
	}
	
}
