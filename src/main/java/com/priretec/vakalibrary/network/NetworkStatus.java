/*
 * Value holder for the mobile, Wi-Fi, roaming and connecting flags that NetworkManager fills in
 * and compares between broadcasts; every flag starts false.
 */
package com.priretec.vakalibrary.network;

public class NetworkStatus {
	
	private boolean mIsMobileOn = false;
	private boolean mIsWifiOn = false;
	private boolean mIsRoamingOn = false;
	
	private boolean mIsMobileConnecting = false;
	private boolean mIsWifiConnecting = false;
	
	public NetworkStatus(){
	}
	
	public void setMobileOn( boolean flag ){
		mIsMobileOn = flag;
	}
	
	public void setWifiOn( boolean flag ){
		mIsWifiOn = flag;
	}
	
	public void setRoamingOn( boolean flag ){
		mIsRoamingOn = flag;
	}
	
	public void setMobileConnecting( boolean flag ){
		mIsMobileConnecting = flag;
	}
	
	public void setWifiConnecting( boolean flag ){
		mIsWifiConnecting = flag;
	}
	
	public boolean isMobileOn(){
		return mIsMobileOn;
	}
	
	public boolean isWifiOn(){
		return mIsWifiOn;
	}
	
	public boolean isRoamingOn(){
		return mIsRoamingOn;
	}
	
	public boolean isMobileConnecting(){
		return mIsMobileConnecting;
	}
	
	public boolean isWifiConnecting(){
		return mIsWifiConnecting;
	}
	
	/**
	 * True if either mobile or Wi-Fi is connected; a network that is only connecting does not
	 * count.
	 */
	public boolean isNetworkOn(){
		if ( mIsMobileOn == true || mIsWifiOn == true )
			return true;
		else
			return false;
	}
	
	/**
	 * Equal only when every flag matches; a null argument counts as different, which makes the
	 * first broadcast a change.
	 */
	public boolean isValueEquals( NetworkStatus ns ){
		if ( ns == null )
			return false;
		if ( ns.isMobileConnecting() != isMobileConnecting() )
			return false;
		if ( ns.isMobileOn() != isMobileOn() )
			return false;
		if ( ns.isNetworkOn() != isNetworkOn() )
			return false;
		if ( ns.isRoamingOn() != isRoamingOn() )
			return false;
		if ( ns.isWifiConnecting() != isWifiConnecting() )
			return false;
		if ( ns.isWifiOn() != isWifiOn() )
			return false;
		
		return true;
	}
	
	/**
	 * Resets every flag to false, the same state as a new instance.
	 */
	public void clearStatus(){
		setMobileOn( false );
		setWifiOn( false );
		setRoamingOn( false );
		setMobileConnecting( false );
		setWifiConnecting( false );
	}
}
