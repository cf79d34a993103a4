/*
 * Draws each placed widget as a list fed by CentralWidgetService, with one mutable broadcast
 * template that every card's click fills in, and handles two broadcasts sent back to this class.
 * ACTION_OPEN opens the card's URL, first in the package the fill-in names and otherwise in any
 * viewer. ACTION_REFRESH asks the manager to reload the list of every placed instance, which makes
 * the service's factory fetch the feed again. Any other action goes to AppWidgetProvider's usual
 * dispatch, which is what calls onUpdate.
 */
package com.pedro.centralwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** O widget: a lista de cards, o clique nos cards e o refresh pedido pelo push. */
class CentralWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            val views = RemoteViews(context.packageName, R.layout.widget_central)
            views.setRemoteAdapter(R.id.promos_list, Intent(context, CentralWidgetService::class.java))
            // The empty view shows whenever the adapter reports zero items, as with a "[]" feed.
            views.setEmptyView(R.id.promos_list, R.id.promos_empty)
            // Mutable, so that each card's fill-in (data URI and "pkg") reaches onReceive.
            val abrir = Intent(context, CentralWidgetProvider::class.java).setAction(ACTION_OPEN)
            // All widget ids share request code 0, so FLAG_UPDATE_CURRENT makes them reuse one
            // PendingIntent.
            views.setPendingIntentTemplate(R.id.promos_list, PendingIntent.getBroadcast(context, 0,
                abrir, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            manager.updateAppWidget(id, views)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_OPEN -> abrir(context, intent)
            ACTION_REFRESH -> {
                val mgr = AppWidgetManager.getInstance(context)
                // With no widget placed the id array is empty and the call changes nothing.
                val ids = mgr.getAppWidgetIds(ComponentName(context, CentralWidgetProvider::class.java))
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.promos_list)
            }
            else -> super.onReceive(context, intent)
        }
    }

    /** Com "pkg", abre nesse pacote; sem ele, ou se não estiver instalado, no navegador. */
    private fun abrir(context: Context, intent: Intent) {
        val ver = Intent(Intent.ACTION_VIEW, intent.data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pkg = intent.getStringExtra("pkg")
        if (pkg != null) {
            try {
                // Intent(ver) copies the view intent, so ver stays without a package for the
                // fallback below.
                context.startActivity(Intent(ver).setPackage(pkg))
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
        context.startActivity(ver)
    }

    companion object {
        const val ACTION_OPEN = "com.pedro.centralwidget.ACTION_OPEN"
        const val ACTION_REFRESH = "com.pedro.centralwidget.ACTION_REFRESH"
    }
}
