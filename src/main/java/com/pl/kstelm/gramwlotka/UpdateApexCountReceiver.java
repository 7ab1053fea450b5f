/*
 * Refreshes the launcher badge through ApexNotifyHelper when a broadcast arrives with the
 * counter-update action; any other action or a null intent is ignored.
 */
package com.pl.kstelm.gramwlotka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pl.kstelm.gramwlotka.util.ApexNotifyHelper;

public class UpdateApexCountReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if ( intent != null && "com.anddoes.launcher.UPDATE_COUNTER".equals(intent.getAction()) ) {
			ApexNotifyHelper.getInstance(context.getApplicationContext()).sendBadgeBroadcast();
		}
	}
}
