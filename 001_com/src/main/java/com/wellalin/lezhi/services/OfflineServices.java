/*
 * Service that watches connectivity broadcasts and, when the device goes from offline to online,
 * runs Initializer's offline-like and offline-read setup. A start command records the current
 * state and registers the receiver once. Later starts only refresh the state, and onDestroy
 * unregisters the receiver.
 */
package com.wellalin.lezhi.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.wellalin.lezhi.business.Initializer;
import com.wellalin.lezhi.utils.NetUtils;

public final class OfflineServices extends Service {
	
	private final IBinder binder = new LocalBinder();
	
	private BroadcastReceiver networkStateReceiver;
	
	/**
	 * Last connectivity state seen, compared with each broadcast to detect a change from offline
	 * to online.
	 */
	private boolean isConnected;
	
	private static final OfflineServices instance = new OfflineServices();
	
	public static OfflineServices getInstance() {
		return instance;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Refreshed on every start command, including repeated ones that return early.
		isConnected = NetUtils.isConnect(getBaseContext());
		// One receiver for the service: a repeated start only refreshes the state
		if (networkStateReceiver != null) {
			return Service.START_STICKY;
		}
		networkStateReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					boolean _isConnected = NetUtils.isConnect(context);
					// Initialization runs only on a change from not connected to connected; any
					// other broadcast just records the new state.
					if (!isConnected && _isConnected) {
						Log.d("offlineServices",
								"try to execute initOfflineLike and initOfflineRead");
						Initializer init = new Initializer(context);
						init.initOfflineLike();
						init.initOfflineRead();
					} else {
						isConnected = _isConnected;
					}
				} else {
					Log.d("offlineServices", "onReceived() called with " + action);
				}
			}
		};
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, filter);
		return Service.START_STICKY;
	}
	
	@Override
	public boolean stopService(Intent intent) {
		unregisterReceiver(networkStateReceiver);
		return super.stopService(intent);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(networkStateReceiver);
		super.onDestroy();
	}
	
	public class LocalBinder extends Binder {
		OfflineServices getService() {
			return OfflineServices.this;
		}
	}
	
}
