/*
 * Fills one RemoteViews list row from a JSON item, with two layouts chosen by preencher: a "vaga"
 * row whose value line holds colored date tokens, and a promo row that shows four labeled tiles
 * parsed from the "info" text, or the plain price when none of them has a value. Each layout sets
 * the visibility of the row's optional views itself, so the row shows only what that item needs.
 * Clicks are attached as fill-in intents from fill, which carry only a data URI and, for the ML
 * button, a "pkg" extra. baixarBitmap is a separate blocking network helper that produces the
 * square thumbnail passed in as imagem.
 */
package com.pedro.centralwidget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Monta os itens do ListView. O preview depende do tipo:
 *  - vaga (Envio): linha das datas coloridas
 *  - demais (promo): grade de 4 "tiles" (Lucro, Margem, Aval./dia, Vendas/dia)
 *    ou, sem nenhum valor, o preço
 */
object CardBinder {

    /**
     * Largest thumbnail side in pixels; it limits both the power-of-two sampling and the final
     * scale in baixarBitmap.
     */
    const val THUMB_MAX_DIM = 160
    const val APP_URL = "https://central.example/"
    const val LEMUR_PACKAGE = "com.lemurbrowser.exts"

    /**
     * Returns "" for a missing key and for JSON null, because org.json's optString turns a null
     * value into the text "null"; callers can then test everything with isNotBlank or ifBlank.
     */
    fun campo(item: JSONObject, chave: String): String =
        if (item.isNull(chave)) "" else item.optString(chave, "")

    /**
     * Cuts at the last space inside the limit so words stay whole. For example, "Fone Bluetooth
     * sem fio" with limit 10 becomes "Fone Bluet", is cut back to "Fone" and returns "Fone…". With
     * no space after index 0 it cuts mid-word.
     */
    private fun truncarPalavra(texto: String, limite: Int): String {
        if (texto.length <= limite) return texto
        var corte = texto.substring(0, limite)
        val ultimoEspaco = corte.lastIndexOf(' ')
        if (ultimoEspaco > 0) corte = corte.substring(0, ultimoEspaco)
        return corte.trimEnd() + "…"
    }

    /**
     * Returns null for a blank URL and for any failure, including a network error or bytes that
     * don't decode, so callers only need to check for null.
     */
    fun baixarBitmap(urlStr: String?): Bitmap? {
        if (urlStr.isNullOrBlank()) return null
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            // This first pass reads only the dimensions, without allocating pixels, so the sample
            // size can be chosen before the real decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Doubles the sample while both sides, halved again, would still be at least
            // THUMB_MAX_DIM. A 1000x800 image gives sample 4 and decodes at about 250x200, because
            // sample 8 would make the height 100.
            while (bounds.outWidth / (sample * 2) >= THUMB_MAX_DIM &&
                bounds.outHeight / (sample * 2) >= THUMB_MAX_DIM) sample *= 2
            var bmp = BitmapFactory.decodeByteArray(bytes, 0,
                bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            // Center-crops to a square. For 250x200, lado is 200, x is 25 and y is 0.
            val lado = minOf(bmp.width, bmp.height)
            val x = (bmp.width - lado) / 2
            val y = (bmp.height - lado) / 2
            if (x > 0 || y > 0) bmp = Bitmap.createBitmap(bmp, x, y, lado, lado)
            // Only images larger than the limit are scaled down to 160x160; smaller ones keep
            // their size.
            if (lado > THUMB_MAX_DIM) Bitmap.createScaledBitmap(bmp, THUMB_MAX_DIM,
                THUMB_MAX_DIM, true) else bmp
        } catch (_: Exception) { null }
    }

    /**
     * Builds a fill-in intent that the list's pending intent template completes. lemur adds the
     * "pkg" extra.
     */
    private fun fill(url: String?, lemur: Boolean = false): Intent = Intent().apply {
        data = Uri.parse(url)
        if (lemur) putExtra("pkg", LEMUR_PACKAGE)
    }

    /**
     * Only an exact "vaga" in "tipo" selects the date layout; a missing or other type falls
     * through to the promo layout.
     */
    fun preencher(
        context: Context, views: RemoteViews, item: JSONObject, imagem: Bitmap?
    ) {
        val tipoItem = campo(item, "tipo")
        if (tipoItem == "vaga") preencherVaga(views, item)
        else preencherPromo(views, item, imagem)
    }

    private fun preencherPromo(views: RemoteViews, item: JSONObject, imagem: Bitmap?) {
        val titulo = truncarPalavra(campo(item, "titulo"), 30)
        views.setTextViewText(R.id.i_title, titulo)

        // Partes do campo info (ex: "L ... · M ... · V ... · C .../dia")
        val partes = campo(item, "info").split(" · ").map { it.trim() }.filter { it.isNotBlank() }
        // Takes the first " · " part that starts with the prefix, space included, and drops that
        // prefix. For example, "L R$ 12 · M 20% · V 3/dia" gives lucro "R$ 12", margem "20%" and
        // vendas "3". A missing part yields "".
        fun parte(prefixo: String) = partes.firstOrNull { it.startsWith(prefixo) }
            ?.removePrefix(prefixo)?.trim().orEmpty()
        val lucro = parte("L ")
        val margem = parte("M ")
        val vendas = parte("V ").removeSuffix("/dia")
        // Strips "/dia", then "/30d", so both "C 5/dia" and "C 5/30d" give "5".
        val aval = parte("C ").removeSuffix("/dia").removeSuffix("/30d")

        val celulas = listOf(
            "LUCRO" to lucro, "MARGEM" to margem,
            "AVAL./DIA" to aval, "VENDAS/DIA" to vendas,
        )
        // One non-blank value is enough to show the tile grid; tiles without a value show a dash.
        val temTiles = celulas.any { it.second.isNotBlank() }
        if (temTiles) {
            // Indexed in parallel with celulas, so both lists must keep the same order and length.
            val tileIds = listOf(R.id.i_t1, R.id.i_t2, R.id.i_t3, R.id.i_t4)
            // Cor "amarelo" muda fundo e texto do tile 1 e o status; senão, verde
            val amarelo = campo(item, "cor") == "amarelo"
            val fundoTile = if (amarelo) R.drawable.tile_lucro_amarelo else R.drawable.tile_lucro
            views.setInt(R.id.i_t1, "setBackgroundResource", fundoTile)
            views.setInt(R.id.i_status, "setBackgroundResource",
                if (amarelo) R.drawable.status_amarelo else R.drawable.status_verde)
            views.setTextColor(R.id.i_t1, Color.parseColor(if (amarelo) "#e2bf80" else "#86cba9"))
            celulas.forEachIndexed { i, (rotulo, valor) ->
                views.setTextViewText(tileIds[i],
                    SpannableStringBuilder().apply {
                        append(rotulo)
                        // The span covers only the label, because length is taken before the
                        // newline and the value are appended.
                        setSpan(RelativeSizeSpan(0.66f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(ForegroundColorSpan(0xFFa199a8.toInt()), 0, length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        append("\n")
                        append(valor.ifBlank { "—" })
                    })
            }
            views.setViewVisibility(R.id.i_tiles, View.VISIBLE)
            // In tile mode the price field is hidden.
            views.setViewVisibility(R.id.i_value, View.GONE)
        } else {
            // Anúncio sem análise: preço simples
            views.setViewVisibility(R.id.i_tiles, View.GONE)
            val preco = campo(item, "preco")
            views.setTextViewText(R.id.i_value, preco)
            // A blank price hides the value line, so the row then shows neither tiles nor value.
            views.setViewVisibility(R.id.i_value, if (preco.isNotBlank()) View.VISIBLE else View.GONE)
        }

        // i_conf is hidden in both layouts.
        views.setViewVisibility(R.id.i_conf, View.GONE)

        // Faixa do grupo, a partir do campo preco
        val grupo = campo(item, "preco").trim()
        // The same "preco" field also fills the group strip, so in tile mode the price still
        // appears there.
        views.setTextViewText(R.id.i_grupo, grupo)
        views.setViewVisibility(R.id.i_grupo, if (grupo.isNotBlank()) View.VISIBLE else View.GONE)

        // Without a downloaded bitmap, the image shows the loading placeholder.
        if (imagem != null) views.setImageViewBitmap(R.id.i_img, imagem)
        else views.setImageViewResource(R.id.i_img, R.drawable.placeholder_carregando)

        // Clique na linha inteira: abre o app (seção Promoções)
        val urlApp = campo(item, "url_app").ifBlank { "${APP_URL}#promos" }
        views.setOnClickFillInIntent(R.id.i_row, fill(urlApp))
        // Clique na imagem: link do anúncio, ou o app se não houver
        val linkImagem = campo(item, "link").ifBlank { urlApp }
        // Fallback chain: "link", then "url_app", then the app's promos anchor.
        views.setOnClickFillInIntent(R.id.i_img, fill(linkImagem))

        // Botão 🛒: link do anúncio, só quando não há url_comprar
        val urlComprar = campo(item, "url_comprar").ifBlank { null }
        // The cart and buy buttons never show together. If url_comprar is set, the cart is hidden
        // even when "link" exists.
        val urlCarrinho = if (urlComprar != null) null else campo(item, "link").ifBlank { null }
        if (urlCarrinho != null) {
            views.setViewVisibility(R.id.i_cart, View.VISIBLE)
            views.setOnClickFillInIntent(R.id.i_cart, fill(urlCarrinho))
        } else {
            views.setViewVisibility(R.id.i_cart, View.GONE)
        }

        // Botão ML: abre link_ml indicando o pacote do Lemur
        val urlMl = campo(item, "link_ml").ifBlank { null }
        // The ML button alone adds the "pkg" extra to its intent.
        if (!urlMl.isNullOrBlank()) {
            views.setViewVisibility(R.id.i_ml, View.VISIBLE)
            views.setOnClickFillInIntent(R.id.i_ml, fill(urlMl, lemur = true))
        } else {
            views.setViewVisibility(R.id.i_ml, View.GONE)
        }

        // Buy is shown exactly when url_comprar is non-blank.
        if (urlComprar != null) {
            views.setViewVisibility(R.id.i_buy, View.VISIBLE)
            views.setOnClickFillInIntent(R.id.i_buy, fill(urlComprar))
        } else {
            views.setViewVisibility(R.id.i_buy, View.GONE)
        }
    }

    /**
     * Uses "titulo_linha1" with a 40-character limit, in place of the promo layout's "titulo" and
     * 30.
     */
    private fun preencherVaga(views: RemoteViews, item: JSONObject) {
        views.setTextViewText(R.id.i_title,
            truncarPalavra(campo(item, "titulo_linha1"), 40))
        val spannable = SpannableStringBuilder()
        // Datas coloridas via tokens: verde = nova,
        // cinza = "mais", cinza claro = normal.
        val tokens = item.optJSONArray("datas_tokens")
        // A missing array means zero iterations, which leaves the value line visible but empty.
        for (i in 0 until (tokens?.length() ?: 0)) {
            val tk = tokens!!.getJSONObject(i)
            // The separator is appended before inicio is taken, so only the token text gets
            // colored.
            if (i > 0) spannable.append(", ")
            val inicio = spannable.length
            spannable.append(tk.optString("texto", ""))
            // "nova" wins over "mais" when both are true.
            val cor = when {
                tk.optBoolean("nova", false) -> 0xFF86cba9.toInt()
                tk.optBoolean("mais", false) -> 0xFF867e8d.toInt()
                else -> 0xFFece6ee.toInt()
            }
            spannable.setSpan(ForegroundColorSpan(cor), inicio, spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        views.setTextViewText(R.id.i_value, spannable)
        views.setViewVisibility(R.id.i_value, View.VISIBLE)
        views.setViewVisibility(R.id.i_tiles, View.GONE)
        // This layout always uses the fixed icon and ignores any downloaded image.
        views.setImageViewResource(R.id.i_img, R.drawable.ic_envio_full)
        // Envio: ícone próprio + status cinza
        views.setInt(R.id.i_status, "setBackgroundResource", R.drawable.status_cinza)
        val urlApp = campo(item, "url_app").ifBlank { "${APP_URL}#promos" }
        // Image and row both open url_app or the promos anchor; "link" plays no part here.
        views.setOnClickFillInIntent(R.id.i_img, fill(urlApp))
        // Faixa "Envio" na direita
        views.setTextViewText(R.id.i_grupo, "Envio")
        views.setViewVisibility(R.id.i_grupo, View.VISIBLE)
        views.setViewVisibility(R.id.i_conf, View.GONE)
        // Cart and buy are always hidden here, so only the ML button can appear.
        views.setViewVisibility(R.id.i_cart, View.GONE)
        views.setViewVisibility(R.id.i_buy, View.GONE)
        // No Envio o clique na linha também abre o app
        views.setOnClickFillInIntent(R.id.i_row, fill(urlApp))
        // Botão ML quando há link_ml
        val urlMl = campo(item, "link_ml").ifBlank { null }
        if (!urlMl.isNullOrBlank()) {
            views.setViewVisibility(R.id.i_ml, View.VISIBLE)
            views.setOnClickFillInIntent(R.id.i_ml, fill(urlMl, lemur = true))
        } else {
            views.setViewVisibility(R.id.i_ml, View.GONE)
        }
    }
}
