/*
 * Holds one app's name and installed versionName and provides three checks. It tests whether a
 * subscriber id starts with an HK or Macau carrier prefix, reads the current network status, and
 * runs the update flow. isNewVersionAvailable fetches a "version[,major]" string from a given URL
 * and compares it with the installed version, at most as often as a stored next-check time allows.
 * showVersionAlert then shows a dialog whose update button downloads the APK into app storage on a
 * background task and opens the installer. Requests share one lazily built DownloadManager, and
 * the dialog and latest-version fields persist on the instance between these calls.
 */
package com.priretec.vakalibrary.smc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.priretec.vakalibrary.LogManager;
import com.priretec.vakalibrary.network.DownloadManager;
import com.priretec.vakalibrary.network.NetworkManager;
import com.priretec.vakalibrary.network.NetworkStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

public class SmcManager {
	
	/**
	 * Only onUpgradeCancelled is invoked by this class.
	 */
	public interface VersionCheckCallback{
		/**
		 * When user press cancel dialog button
		 * @param isMajor 
		 */
		public void onUpgradeCancelled(boolean isMajor);
		
		public void onDownloadBegin();
		
		public void onDownloadDone();
	}
	
	private static final String sLogMethodName = "CarrierManager";
	/**
	 * Bit flags that can be combined with |; SMC_SIM_MO is 0x02.
	 */
	public static final int SMC_SIM_HK = 0x01;
	public static final int SMC_SIM_MO = SMC_SIM_HK << 1;
	
	/**
	 * Subscriber-id prefixes, MCC followed by MNC, matched by isPelterelSim.
	 */
	private static final String sMccMncHk = "45406";
	private static final String sMccMncMacau = "45500";
	
	private static final boolean sDebugOn = false;
	private static final boolean sDebugForceMobileOn = false;
	private static final boolean sDebugForceWifiOn = false;
	private static final boolean sDebugForceRoamingOn = false;
	private static final boolean sDebugForceSmcSim = false;
	
	private static final String sSettingFile = "SmcManagerSetting.dat";
	private static final String sSettingNextVersionCheckKey = "LastVersionCheckKey";
	
	private static final String sVersionApkFileName = "latestApp.apk";
	/**
	 * Seven days in milliseconds, added to today's midnight to set the next version check.
	 */
	private static final int sVersionLaterRecheckInterval = 60*1000*60*24*7;
	private static final String sApiUserAgentFormat = "%s/Android/%s/%s";
	/**
	 * Broadcast action sent when the user presses the dialog's later button.
	 */
	private static final String sVersionMajorCancelIntent = "com.priretec.vakalibrary.smc.version_major_cancel";
	private static final int sDownloadRetryCount = 2;
	
	/**
	 * Cached so repeated showVersionAlert calls reuse one dialog; it is set to null whenever the
	 * dialog is dismissed.
	 */
	private AlertDialog mVersionUpgradeAlertDialog = null;
	private String mAppVersion = null;		//the version of the installed app
	/**
	 * Set by isNewVersionAvailable and shown in the dialog message, so that call should come
	 * before showVersionAlert.
	 */
	private String mLatestAppVersion = null;	//the version of the latest app
	private boolean mIsLatestAppVersionMajor = false;
	private Context mContext = null;
	private String mAppName = null;
	private VersionCheckCallback mVersionCheckCallback = null;
	private DownloadManager mDownloadManager = null;
	
	public SmcManager(Context context, String appName){
		mContext = context;
		mAppName =  new String(appName);
		try {
			// Stays null if the package lookup throws.
			mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		    LogManager.e(sLogMethodName, "getVersion ex : " + e.getMessage());
			e.printStackTrace();
			mAppVersion = null;
		}
	}
	/*--------------------------------------
	 *          SIM Card checking
	 --------------------------------------*/
	
	public boolean isPelterelSim(String subscriberId, int simTypes){
		// Returns true when the trimmed id starts with the prefix of any requested flag. For
		// example, simTypes 3 (HK|MO) and an id beginning "45500" fail the HK test, pass the MO
		// test, and return true.
		if(subscriberId == null)
			return false;
		
		subscriberId = subscriberId.trim();
		
		if((simTypes&SMC_SIM_HK)==SMC_SIM_HK) LogManager.d(sLogMethodName, "check HK");
		if(((simTypes&SMC_SIM_HK)==SMC_SIM_HK)&&subscriberId.indexOf(sMccMncHk)==0)
			return true;
		if((simTypes&SMC_SIM_MO)==SMC_SIM_MO) LogManager.d(sLogMethodName, "check MO");
		if(((simTypes&SMC_SIM_MO)==SMC_SIM_MO)&&subscriberId.indexOf(sMccMncMacau)==0)
			return true;
		
		return false;
	}
	
	public boolean isUsingPelterelSim(Context context, int simTypes){		
		return isPelterelSim(((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId(), simTypes);
	}
	
	/*--------------------------------------
	 *          Network checking
	 --------------------------------------*/
	
	/**
	 * Get the network connection status at the moment
	 * @param manager A NetworkManager object
	 * @return The network status at the moment
	 */
	public NetworkStatus getNetworkStatusNow(NetworkManager manager){
		return manager.getStatusNow();
	}

	
	/*--------------------------------------
	 *          Version checking
	 --------------------------------------*/
	
	/**
	 * Check if a newer version of this app is available
	 * @param versionCheckApi the URL for version checking
	 * @return true if the server reports a newer version
	 */
	public boolean isNewVersionAvailable(String versionCheckApi){
		// Returns false until the stored next-check time is reached; an unset time of 0 makes the
		// first call always check.
		if(!isTimeToCheckVersion(mContext))
			return false;
		
		
		String[] versionInfo = getLatestVersionInfo(mAppName, versionCheckApi);
		// An empty or failed result postpones the next check by a week. A usable result does not
		// touch the stored time, so later calls check again.
		if(versionInfo == null || versionInfo[0] == null || versionInfo[1] == null){
			versionCheckSkipDays();
		}else{
			mLatestAppVersion = versionInfo[0];
			// "Y" comes from getLatestVersionInfo when the server's second field was "major".
			mIsLatestAppVersionMajor = versionInfo[1].equals("Y")?true:false;
		}
		
		// Returns true only when the server's version is judged newer than the installed one.
		return !isThisAppLatestVersion(versionInfo[0]);
	}
	
	private boolean isTimeToCheckVersion(Context context){
		SharedPreferences settings = context.getSharedPreferences(sSettingFile, Context.MODE_PRIVATE);
		long nowTime = System.currentTimeMillis();
		long nextTime = settings.getLong(sSettingNextVersionCheckKey, 0);
		try {
			LogManager.d(sLogMethodName, String.format("version check, now: %d  can check:  %d", System.currentTimeMillis(), nextTime));
			return (nowTime>=nextTime);
		} catch (NumberFormatException e) {
			return true;
		}
	}
	
	private void versionCheckSkipDays(){
		Time time = new Time();
		time.set(System.currentTimeMillis());
		time.minute = 0;
		time.hour = 0;
		time.second = 0;
		// Next check is today's midnight plus seven days.
		time.set(time.toMillis(false)+sVersionLaterRecheckInterval);
		
		SharedPreferences settings = mContext.getSharedPreferences(sSettingFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(sSettingNextVersionCheckKey, time.toMillis(false));
		editor.commit();
	}
	
	/**
	 * Always returns a two-element array. "2.1.0, major" gives ["2.1.0","Y"], "2.1.0" gives
	 * ["2.1.0","N"], any other second field gives "N", and a null response or exception leaves
	 * both null.
	 */
	private String[] getLatestVersionInfo(String appName, String versionCheckApi){
		initDownloadManager();
		
		String result = null;
		String returnInfo[] = {null, null};

		try {
			result = mDownloadManager.requestGetString(versionCheckApi, getApiUserAgent(appName));
			if(result != null){
				if(result.indexOf(",")!=-1){
					returnInfo[0] = result.substring(0, result.indexOf(",")).trim();
					returnInfo[1] = result.substring(result.indexOf(",")+1).trim();
					returnInfo[1] = returnInfo[1].equals("major")?"Y":"N";
				}else{
					returnInfo[0] = result.trim();
					returnInfo[1] = "N";
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return returnInfo;

	}
	
	/**
	 * Compare the latest version reported by the server with this app's version.
	 * @param latestVersion The latest version reported by the server
	 * @return true if this app is up to date or the given version can't be used
	 */
	private boolean isThisAppLatestVersion(String latestVersion){
		LogManager.d(sLogMethodName, "Latest:"+latestVersion+", this: "+mAppVersion);
		//Invalid API result
		if(latestVersion == null)
			return true;
		//If result is too long, it's likely to be an error page(html)
		if(latestVersion.length()<20 && latestVersion.toLowerCase(Locale.ENGLISH).indexOf("<html>") == -1){
			//split version number into segments
			String[] tLVersions = latestVersion.trim().split("\\.");
			String[] tCAVersions = mAppVersion.trim().split("\\.");
			int tNumber1, tNumber2;
			String tLVersion ="", tCAVersion="";
			
			try{
				//Compare each version level as numbers; the first level that differs decides (eg. 1.10 is newer than 1.9)
				for(int i=0; i<tLVersions.length && i<=tCAVersions.length-1; i++){
					tNumber1 = Integer.parseInt(tLVersions[i]);
					tNumber2 = Integer.parseInt(tCAVersions[i]);
					if(tNumber1 != tNumber2)
						return tNumber1 < tNumber2;
					tLVersion += tLVersions[i];
					tCAVersion += tCAVersions[i];
				}
				LogManager.d(sLogMethodName, tLVersion+" > "+tCAVersion+"?");				
				if(tLVersion.compareTo(tCAVersion)>0){
					return false;
				}
				//If the latest version has an extra non-zero segment (eg. this: 1.4, latest: 1.4.1), this app is outdated
				if(tLVersions.length>tCAVersions.length && Integer.parseInt(tLVersions[tCAVersions.length]) > 0){
					return false;
				}
				
			}catch(NumberFormatException ex){
				LogManager.e(sLogMethodName, "version NumberFormatEx");
				return true;
			}
		}
		// Also reached when all shared segments match and the installed version has more of them,
		// so latest "1.4" against this "1.4.2" returns true.
		return true;
	}

	/**
	 * Download the latest version of app
	 */
	private boolean downloadLatestVersion(String versionDownloadApi){
		//Delete the previously downloaded apk file before starting the download
		File dlPath = new File(mContext.getFilesDir()+"/"+sVersionApkFileName);
		// Removes the earlier APK so a failed download cannot leave an old file to install.
		if(dlPath.exists())
			dlPath.delete();
		
		initDownloadManager();
		
		FileOutputStream dlApkStream;

		try {
			// Opened world-readable so that, with a file Uri, the package installer can read it
			// from private app storage.
			dlApkStream = mContext.openFileOutput(sVersionApkFileName, Context.MODE_WORLD_READABLE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			// The boolean from requestGetFile decides the result; any exception also yields false.
			if(mDownloadManager.requestGetFile(versionDownloadApi, dlApkStream)){
				return true;
			}else{
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Execute the latest app file
	 */
	public void installLatestVersion(String versionDownloadApi){
		// Downloads synchronously, so it must run off the main thread, which is why
		// showVersionAlert calls it from an AsyncTask.
		if(downloadLatestVersion(versionDownloadApi)){
			File latestApkPath = new File(mContext.getFilesDir()+"/"+sVersionApkFileName);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(getUriForFile(mContext, latestApkPath), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(intent);
		}
	}

	public static Uri getUriForFile(Context context, File file) {
		Uri fileUri;

		// From Android N a content Uri from FileProvider is used; the authority string must match
		// a provider declared by the app. Earlier versions use a plain file Uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = FileProvider.getUriForFile(
					context,
					"com.pelterel.cloudmanager_website.fileprovider",
					file);
		} else {
			fileUri = Uri.fromFile(file);
		}
		return fileUri;
	}

	/**
	 * Opens the installer for the previously downloaded APK without downloading again.
	 */
	public void installLatestVersion(){
		File latestApkPath = new File(mContext.getFilesDir()+"/"+sVersionApkFileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getUriForFile(mContext, latestApkPath), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);	
	}
	
	public void showVersionAlert(String title, String version, String latest, String update, String next, final String apkDlUrl, Context context, final VersionCheckCallback callback){
		// Replaced on every call, even when the cached dialog is reused; the listeners read this
		// field, so the latest callback is the one invoked.
		mVersionCheckCallback = callback;
		if(mVersionUpgradeAlertDialog == null){
			// With version "Current", latest "Latest", installed "1.2" and server "1.3", the
			// message is "Current 1.2\nLatest 1.3".
			String message = String.format("%s %s\n%s %s", version, mAppVersion, latest, mLatestAppVersion);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(title)
		    .setMessage(message)
		    .setPositiveButton(update, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// The download and installer launch run on a background thread, and the dialog
		        	// is dismissed right away without waiting for them.
		        	new AsyncTask<String, Void, Boolean>(){
		        		@Override
		        		protected Boolean doInBackground(String... params) {
		        			SmcManager.this.installLatestVersion(params[0]);
		        			return true;
		        		}
		        		@Override
		        		protected void onPostExecute(Boolean result) {
		        		}
		        	}.execute(apkDlUrl);
		        	
		        	
		        	mVersionUpgradeAlertDialog.dismiss();
		        	mVersionUpgradeAlertDialog = null;
		        }
		     })
		    .setNegativeButton(next, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	LogManager.d(sLogMethodName, "later");
		        	
		        	Intent sendIntent = new Intent(sVersionMajorCancelIntent);
		        	mContext.sendBroadcast(sendIntent);
		        	// cancel() triggers the OnCancelListener below, so the later button takes the
		        	// same path as backing out of the dialog.
		        	dialog.cancel();
		        }
		     });
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					LogManager.d(sLogMethodName, "cancel");
					// Only a minor update postpones the next check by a week, so a major update
					// keeps prompting on each check.
					if(!mIsLatestAppVersionMajor)
						versionCheckSkipDays();
					
					//return callback to outside
					if(mVersionCheckCallback != null)
						mVersionCheckCallback.onUpgradeCancelled(mIsLatestAppVersionMajor);
					
					mVersionUpgradeAlertDialog.dismiss();
		        	// Clearing the field makes the next showVersionAlert build a fresh dialog.
		        	mVersionUpgradeAlertDialog = null;
				}
			});
			
			mVersionUpgradeAlertDialog = builder.create();
		}
		
		// Prevents showing the same dialog twice when it is already on screen.
		if(!mVersionUpgradeAlertDialog.isShowing())
			mVersionUpgradeAlertDialog.show();
	}
	
	public String getApiUserAgent(String appName){
		// Same user-agent format as the service, but it uses the installed versionName, so it
		// reads "name/Android/model/null" if the lookup failed.
		return String.format(sApiUserAgentFormat, appName, Build.MODEL, mAppVersion);
	}
	
	private void initDownloadManager(){
		// Created once per instance and shared by the version check and the APK download.
		if(mDownloadManager==null){
			mDownloadManager = new DownloadManager(getApiUserAgent(mAppName), sDownloadRetryCount);
			mDownloadManager.setUserAgent(getApiUserAgent(mAppName));
		}
	}
	
	public DownloadManager getDownloadManager(){
		initDownloadManager();
		return mDownloadManager;
	}
}
