/*
 * Supplies the widget list's rows. When the host reports a data change, the factory fetches a JSON
 * array of objects from the server and keeps it in itens. It turns each entry into a card through
 * CardBinder and downloads the card's image while building it. getCount and getViewAt read the
 * same itens, so the list always matches the last successful fetch.
 */
package com.pedro.centralwidget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/** A lista do widget: o feed do servidor, um card por item. */
class CentralWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = PromosFactory(applicationContext)

    class PromosFactory(private val context: Context) : RemoteViewsFactory {

        private var itens: List<JSONObject> = emptyList()

        override fun onCreate() {}

        /** On a network or JSON error keeps what it had. */
        override fun onDataSetChanged() {
            try {
                val conn = (URL("${CardBinder.APP_URL}api/widget/promos").openConnection()
                    as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                // A body that is not a JSON array, or an element that is not an object, throws
                // before itens is replaced, so the previous list survives.
                val lista = JSONArray(conn.inputStream.use { it.readBytes().decodeToString() })
                itens = List(lista.length()) { lista.getJSONObject(it) }
            } catch (_: Exception) {
            }
        }

        override fun onDestroy() {}

        override fun getCount(): Int = itens.size

        override fun getViewAt(position: Int): RemoteViews {
            val item = itens[position]
            val views = RemoteViews(context.packageName, R.layout.widget_item)
            CardBinder.preencher(context, views, item,
                CardBinder.baixarBitmap(CardBinder.campo(item, "imagem")))
            return views
        }

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        override fun getItemId(position: Int): Long = position.toLong()

        // Ids are positions, so an item's id changes when the feed reorders.
        override fun hasStableIds(): Boolean = false
    }
}
