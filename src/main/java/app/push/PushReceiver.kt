/*
 * The app's push entry: the phone's push service hands each data push to it as a broadcast whose
 * extras are the push's data fields. The order push goes to OrderPushRenderer, and every push is
 * also the occasion for the shift-key heartbeat of BackgroundKeyPinger.
 */
package app.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * Приёмник data-пушей от сервиса пушей (`com.google.android.c2dm.intent.RECEIVE`).
 *
 * Строковые extras — поля пуша; заказ рисует [OrderPushRenderer], затем шлём
 * пульс по ключу смены ([BackgroundKeyPinger]).
 */
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: Bundle.EMPTY
        val data = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // До API 24 запрета уведомлений, который можно спросить, нет.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm.areNotificationsEnabled()
        OrderPushRenderer.renderOrderPush(context, data, allowed)
        BackgroundKeyPinger.startPingThread(context)
    }
}
