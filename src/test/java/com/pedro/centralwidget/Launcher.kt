/*
 * Gives Robolectric's AppWidgetManager shadow a host. Each updateAppWidget applies the views into
 * a new AppWidgetHostView, kept in hosts by widget id, and a data-change notice reloads that
 * host's list through carregar. carregar takes the RemoteViewsFactory out of whatever adapter the
 * list has, runs onDataSetChanged and swaps in Cards, a plain adapter that applies the factory's
 * RemoteViews as rows. colocar creates a widget, loads it, then measures and lays it out.
 */
package com.pedro.centralwidget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers

/**
 * A launcher's part, which Robolectric leaves out: hosts the widget in an AppWidgetHostView (where
 * alone setRemoteAdapter works) and loads its list on the first bind and on a data change.
 */
@Implements(AppWidgetManager::class)
class Launcher : ShadowAppWidgetManager() {

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        super.updateAppWidget(appWidgetId, views)
        // Each update replaces the host for that id, so notifications reload only the newest host.
        hosts[appWidgetId] = AppWidgetHostView(RuntimeEnvironment.getApplication()).apply {
            setAppWidget(appWidgetId, null)
            addView(views.apply(context, this))
        }
    }

    @Implementation
    protected fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) {
        // getValue throws for an id that was never hosted.
        for (id in appWidgetIds) carregar(hosts.getValue(id).requireViewById(viewId))
    }

    companion object {
        /**
         * Shared by all tests in the same JVM and never cleared.
         */
        val hosts = mutableMapOf<Int, AppWidgetHostView>()

        /** Places a widget (Robolectric calls the provider's onUpdate), binds its list, lays it out. */
        fun colocar(): AppWidgetHostView {
            val id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(CentralWidgetProvider::class.java, R.layout.widget_central)
            return hosts.getValue(id).apply {
                carregar(requireViewById(R.id.promos_list))
                // Without this fixed 720 by 900 layout the ListView creates no rows, and
                // childCount stays 0.
                measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
                layout(0, 0, 720, 900)
            }
        }

        /** Robolectric's adapter has called the factory's onCreate; cards become collection items. */
        fun carregar(lista: AbsListView) {
            // The first time through, the adapter is Robolectric's, so the factory is read from
            // its private fields; after that it is the Cards set below.
            val fabrica = (lista.adapter as? Cards)?.fabrica ?: ReflectionHelpers.getField(
                ReflectionHelpers.getField<Any>(Shadow.extract(lista.adapter), "adapter"),
                "val\$remoteViewsFactory")
            fabrica.onDataSetChanged()
            lista.adapter = Cards(fabrica)
        }
    }

    private class Cards(val fabrica: RemoteViewsService.RemoteViewsFactory) : BaseAdapter() {
        override fun getCount() = fabrica.count
        override fun getItem(position: Int) = null
        override fun getItemId(position: Int) = fabrica.getItemId(position)
        /**
         * The collection-child flag lets each row's click fill-in combine with the list's pending
         * intent template, as in a real list widget.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            fabrica.getViewAt(position).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }
                .apply(parent.context, parent)
    }
}
