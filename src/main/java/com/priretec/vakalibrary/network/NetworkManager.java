/*
 * Watches connectivity broadcasts and tells registered listeners when the mobile and Wi-Fi state
 * changes. The receiver is registered when a listener is added and unregistered when the list
 * becomes empty. On each broadcast it builds a fresh NetworkStatus and compares it with the last
 * one, kept in mStatus.
 */
package com.priretec.vakalibrary.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priretec.vakalibrary.LogManager;

import java.util.ArrayList;

public class NetworkManager {



	private static final String sLogMethodName = "NetworkManager";
	private Context mContext = null;
	private boolean mIsReceiverOn = false;
	private ArrayList<NetworkStatusChangeListener> mListener = null;
	private NetworkStatus mStatus = null;

	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogManager.v( sLogMethodName, "CONNECTIVITY_ACTION received");
			// This locks the receiver object, not the NetworkManager, so adding and removing
			// listeners is not guarded by it. The first settled broadcast always notifies, because
			// mStatus starts null and isValueEquals(null) is false.
			synchronized (this){
				NetworkStatus tmpStatus = getStatusNow();
				// Listeners are notified only of settled changes, but the latest status is always kept
				if ( tmpStatus.isValueEquals( mStatus ) == false
						&& tmpStatus.isMobileConnecting() == false && tmpStatus.isWifiConnecting() == false ){

					LogManager.v( sLogMethodName, String.format(
							"CONNECTIVITY changed. M[%b, %b], N[%b], R[%b], W[%b, %b]",
							tmpStatus.isMobileConnecting(), tmpStatus.isMobileOn(),
							tmpStatus.isNetworkOn(),
							tmpStatus.isRoamingOn(),
							tmpStatus.isWifiConnecting(), tmpStatus.isWifiOn()
					));

					if ( mListener != null ){
						// A copy, so a listener may remove itself from within its callback
						for ( NetworkStatusChangeListener l : new ArrayList<NetworkStatusChangeListener>( mListener ) ){
							l.onNetworkStatusChanged( tmpStatus );
						}
					}
				}

				mStatus = tmpStatus;
			}
		}
	};

	public NetworkManager( Context c ){
		mContext = c;
	}

	public NetworkStatus getStatusNow(){
		return getStatusNow( mContext );
	}

	/**
	 * A connecting flag is true only while a network is connecting but not yet connected. When
	 * both networks report, mobile's roaming value overwrites Wi-Fi's, and a network with no info
	 * leaves its flags false.
	 */
	private static NetworkStatus getStatusNow( Context c ){
		NetworkStatus ns = new NetworkStatus();

		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ( wni != null ){
			ns.setWifiOn( wni.isConnected() );
			ns.setRoamingOn( wni.isRoaming() );
			ns.setWifiConnecting( wni.isConnectedOrConnecting() );
			if ( wni.isConnected() == true ){
				ns.setWifiConnecting( false );
			}
		}

		if ( mni != null ){
			ns.setMobileOn( mni.isConnected() );
			ns.setRoamingOn( mni.isRoaming() );
			ns.setMobileConnecting( mni.isConnectedOrConnecting() );
			if ( mni.isConnected() == true ){
				ns.setMobileConnecting( false );
			}
		}

		return ns;
	}

	/**
	 * Guarded so that repeated adds register the receiver only once.
	 */
	private void turnOnNetworkReceiver(){
		if ( mIsReceiverOn == true )
			return;

		mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mIsReceiverOn = true;
	}

	/**
	 * Guarded because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private void turnOffNetworkReceiver(){
		if ( mIsReceiverOn == false )
			return;

		mContext.unregisterReceiver(mReceiver);
		mIsReceiverOn = false;
	}

	/**
	 * Duplicates are kept: a listener added twice is called twice for each change and must be
	 * removed twice before the receiver goes off.
	 */
	public void addNetworkStatusChangeListener( NetworkStatusChangeListener listener ){
		if ( listener == null )
			return;

		if ( mListener == null ){
			mListener = new ArrayList<NetworkStatusChangeListener>();
		}

		mListener.add( listener );
		turnOnNetworkReceiver();
	}

	public void removeNetworkStatusChangeListener( NetworkStatusChangeListener listener ){
		if ( listener == null || mListener == null )
			return;

		// mStatus survives unregistering, so after the receiver is registered again, the next
		// broadcast is compared with that older status.
		mListener.remove( listener );
		if ( mListener.isEmpty() ){
			turnOffNetworkReceiver();
		}
	}
}
