/*
 * Callback that NetworkManager calls with the new status when connectivity settles into a changed
 * state.
 */
package com.priretec.vakalibrary.network;

import java.util.EventListener;

public interface NetworkStatusChangeListener extends EventListener{

	void onNetworkStatusChanged( NetworkStatus status );
	
}
