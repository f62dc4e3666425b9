/*
 * Runs as an IntentService that a repeating wall-clock alarm starts once a day, and reports this
 * install to an app-management endpoint. Each run does nothing while roaming or offline. With no
 * stored device id, it first asks the server for one, and only on mobile data with a permitted
 * SIM. With a stored id, it reports again only after the stored next-fire time has passed. A
 * successful report stores the id and a next-fire time one week after today's midnight. setParam
 * must run first, because the user agent and every query value come from its static fields.
 */
package com.priretec.vakalibrary.smc;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.priretec.vakalibrary.LogManager;
import com.priretec.vakalibrary.network.DownloadManager;
import com.priretec.vakalibrary.network.NetworkManager;
import com.priretec.vakalibrary.network.NetworkStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SmcAppManService extends IntentService {
	
	private static final String sLogMethodName = "appManService";
	private static final String sAppManApi = "http://download.carrier.example/servlet/appupdate";
	private static final String sAppManApiProduction = "http://download.carrier.example/servlet/";
	private static final String sAppManParam = "?imei=%s&app=%s&os=%s&device=%s&version=%s";
	private static final String sAppManUserAgentFormat = "%s/Android/%s/%s";
	/**
	 * One day in milliseconds (86,400,000), used as the alarm repeat interval.
	 */
	private static final int sServiceInterval = 1000*60*60*24;
	/**
	 * Seven days in milliseconds (604,800,000), which still fits in an int.
	 */
	private static final int sFireApiInterval = 1000*60*60*24*7;
	/**
	 * Only SIMs matching this flag allow the first-time device-id request.
	 */
	private static final int sPermittedSim = SmcManager.SMC_SIM_HK;
	/**
	 * Static so that the service instance the alarm starts can read values that setParam stored
	 * earlier in the same process.
	 */
	private static String sAppName;
	private static String sAppVersion;
	private static String sUserAgent;
	
	/**
	 * Preferences file holding the device id and the next-fire time, which saveIMEI always writes
	 * together.
	 */
	private static final String sSettingFile = "appMan.dat";
	private static final String sSettingImeiKey = "IMEI";
	private static final String sSettingNextFireTimeKey = "Time";

	public SmcAppManService() {
		super("AppManService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogManager.i(sLogMethodName, "--onHandleIntent--");
		applicationManagement();
	}
	
	/**
	 * Builds the user agent as name/Android/model/version, so "Foo", model "Pixel" and version
	 * "1.2" give "Foo/Android/Pixel/1.2".
	 */
	public static void setParam(String appName, String appVersion){
		sAppName = new String(appName);
		sUserAgent = String.format(sAppManUserAgentFormat, appName, Build.MODEL, new String(appVersion));
		sAppVersion = new String(appVersion);
	}
	
	public static void scheduleAppManService(Context context){
		LogManager.i(sLogMethodName, "scheduleAppManService");
		Intent serviceIntent = new Intent(context, SmcAppManService.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code -1, so calling
		// this again leaves one alarm rather than adding another.
		PendingIntent alarmIntent = PendingIntent.getService(context, -1, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// The first run fires immediately. RTC alarms do not wake a sleeping device, so a run can
		// be delayed until it wakes.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), sServiceInterval, alarmIntent);
	}
	
	/**
	 * Returns false when a request fails or the server gives an unusable id, and true otherwise,
	 * including skipped runs.
	 */
	private boolean applicationManagement(){
		SmcManager smcManager = new SmcManager(this, sAppName);
		
		NetworkStatus netStatus = smcManager.getNetworkStatusNow(new NetworkManager(getApplicationContext()));
		
		boolean isSmcSim = smcManager.isPelterelSim(((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId(), sPermittedSim);
		
		if(netStatus.isRoamingOn() || !netStatus.isNetworkOn())
			return true;
		
		String[] imeiTime = getIMEI();
		DownloadManager lastDM = null;
		boolean fireApi = false;
		if(imeiTime[0] == null){
			//first time
			if(netStatus.isMobileOn() && isSmcSim){
				try {
					lastDM = new DownloadManager(sUserAgent, 1);
					// Sends an empty device id; the response body is taken as the id the server
					// assigns.
					String deviceId = lastDM.requestGetString(String.format("%s%s", sAppManApi, createApiParam("")), sUserAgent);
					imeiTime[0] = deviceId;
					fireApi = true;
					// Rejects a blank id or one longer than 30 characters after trimming, so
					// nothing is saved and the next run tries again.
					if(imeiTime[0] == null || imeiTime[0].trim().length() == 0 || imeiTime[0].trim().length() > 30)
						return false;
					imeiTime[0] = imeiTime[0].trim();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}else{
			// Truncates the current time to midnight of today, local time.
			Time nowTime = new Time();
			nowTime.set(System.currentTimeMillis());
			nowTime.minute = 0;
			nowTime.hour = 0;
			nowTime.second = 0;
			// Stored value is a past midnight plus seven days, so an id saved on Monday gives the
			// following Monday 00:00. That Monday's run compares equal and skips, and Tuesday's
			// run fires.
			if(nowTime.toMillis(false) > Long.parseLong(imeiTime[1])){
				fireApi = true;
				LogManager.i(sLogMethodName, "fire");
			}
		}
		
		if(fireApi && imeiTime != null){
			try {
				DownloadManager dm = null;
				if(lastDM == null)
					dm = new DownloadManager(sUserAgent, 1);
				else
					dm = lastDM;
				// On a first run this is the second request, which reuses the same DownloadManager
				// to report with the newly assigned id.
				dm.requestGetString(String.format("%s%s", sAppManApi, createApiParam(imeiTime[0])), sUserAgent);
				// Saved only after the report succeeds, so a failure is retried on the next daily
				// run.
				saveIMEI(imeiTime[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}else{
			LogManager.i(sLogMethodName, "not fire");
		}
		return true;
	}
	
	private String createApiParam(String deviceId) throws UnsupportedEncodingException{
		String osVersion = Build.VERSION.RELEASE;
		String deviceModel = Build.MODEL;
				
		// The device id goes in as is, while the other values are UTF-8 URL-encoded, so model
		// "Nexus 5" becomes "Nexus+5".
		String apiParam = String.format(sAppManParam, deviceId, URLEncoder.encode(sAppName, "UTF-8"), URLEncoder.encode(osVersion, "UTF-8"), URLEncoder.encode(deviceModel, "UTF-8"), URLEncoder.encode(sAppVersion, "UTF-8"));
		
		return apiParam;
	}
	/**
	 * Returns the id, or null when none is stored, and the next-fire time as a decimal string,
	 * which is "0" when unset.
	 */
	public String[] getIMEI(){
		SharedPreferences settings = getSharedPreferences(sSettingFile, Context.MODE_PRIVATE);		
		String imei = settings.getString(sSettingImeiKey, null);
		String alarmTime = settings.getLong(sSettingNextFireTimeKey, 0)+"";
		return new String[] { imei, alarmTime};
		
	}
	public void saveIMEI(String imei){
		SharedPreferences settings = getSharedPreferences(sSettingFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Time nextTime = new Time();
		nextTime.set(System.currentTimeMillis());
		nextTime.minute = 0;
		nextTime.hour = 0;
		nextTime.second = 0;
		// Next fire is today's midnight plus seven days; commit writes synchronously before
		// returning.
		nextTime.set(nextTime.toMillis(false)+sFireApiInterval);
		
		editor.putLong(sSettingNextFireTimeKey, nextTime.toMillis(false));
		editor.putString(sSettingImeiKey, imei);
		editor.commit();
	}
}
