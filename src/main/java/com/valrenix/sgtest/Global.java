/*
 * Bridge called from the Unity side: pay stores its arguments in static fields and posts a
 * Runnable with an empty body to the main thread, login does nothing, and getDeviceDesc returns
 * DeviceTools' description of the current activity.
 */
package com.valrenix.sgtest;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

public class Global {
	/**
	 * These fields hold the last values passed to pay; each call overwrites them.
	 */
	public static String m_server_id;
	public static String m_player_id;
	public static String m_product_id;
	public static String m_productOrider;
	public static String m_product_ext;
    
	public static void login () {
    }

	public static void pay(final String server_id,final String player_id,
			final String product_id,final String productOrider,final String product_ext) {
		m_server_id = server_id;
		m_player_id = player_id;
		m_product_id = product_id;
		m_productOrider = productOrider;
		m_product_ext = product_ext;
		new Handler (Looper.getMainLooper ()).post (new Runnable () {
			@Override
			public void run () {
				
			}
		});
	}

	public static String getDeviceDesc() {
		return DeviceTools.getDesc(UnityPlayer.currentActivity);
	}

}
