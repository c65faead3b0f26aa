/*
 * Forwards every received alarm broadcast, intent unchanged, to AlarmReceiverService and does no
 * other work.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * アラーム(通知、ダイアログ)を受け取り、サービスに渡します。
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmReceiverService.startAlarmService(context, intent);
    }
}
