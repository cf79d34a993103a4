/*
 * Checks how CardBinder binds one feed item to a card, and how it downloads images. Each card is
 * bound with no bitmap and inflated from RemoteViews into a real view tree, so the tests read
 * texts, visibility, background colours and the image resource off actual views. The download test
 * serves files from a temporary folder through CentralStub, which redirects https so that
 * CardBinder.APP_URL reaches it.
 */
package com.pedro.centralwidget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import stubs.central.CentralStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardBinderTest {

    @get:Rule val pasta = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    private fun cartao(json: String): View {
        val views = RemoteViews(app.packageName, R.layout.widget_item)
        CardBinder.preencher(app, views, JSONObject(json), null)
        return views.apply(app, FrameLayout(app))
    }

    private fun View.texto(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun View.visiveis(vararg ids: Int) = ids.map { requireViewById<View>(it).visibility == View.VISIBLE }

    /**
     * Reads the solid colour of a GradientDrawable background; the cast fails on any other kind of
     * background.
     */
    private fun View.fundo(id: Int) = (requireViewById<View>(id).background as GradientDrawable).color!!.defaultColor

    private fun View.imagem() = shadowOf(requireViewById<ImageView>(R.id.i_img).drawable).createdFromResId

    @Test
    fun promoComTilesAmarela() {
        // The info string yields four tiles in a different order: L gives LUCRO R$ 12, M gives
        // MARGEM 18%, C 5/30d gives AVAL./DIA 5 and V 3/dia gives VENDAS/DIA 3.
        val card = cartao("""{"titulo": "Fone de ouvido sem fio com cancelamento", "cor": "amarelo",
            "info": "L R$ 12 · M 18% · V 3/dia · C 5/30d", "preco": "R$ 99", "link": "https://a.example",
            "url_comprar": "https://b.example", "link_ml": "https://c.example"}""")

        // The 39-character title is expected cut to its first 26 characters plus an ellipsis.
        assertEquals("Fone de ouvido sem fio com…", card.texto(R.id.i_title))
        assertEquals(listOf("LUCRO\nR$ 12", "MARGEM\n18%", "AVAL./DIA\n5", "VENDAS/DIA\n3"),
            listOf(R.id.i_t1, R.id.i_t2, R.id.i_t3, R.id.i_t4).map { card.texto(it) })
        assertEquals(Color.parseColor("#e2bf80"), card.requireViewById<TextView>(R.id.i_t1).currentTextColor)
        // For "amarelo" the tiles get a 0xFF5a4318 background with #e2bf80 text, and the status
        // strip gets #e2bf80.
        assertEquals(listOf(0xFF5a4318, 0xFFe2bf80).map { it.toInt() },
            listOf(card.fundo(R.id.i_t1), card.fundo(R.id.i_status)))
        assertEquals("R$ 99", card.texto(R.id.i_grupo))
        // url_comprar shows buy instead of cart; link_ml shows ML.
        assertEquals(listOf(true, false, false, true, true),
            card.visiveis(R.id.i_tiles, R.id.i_value, R.id.i_cart, R.id.i_buy, R.id.i_ml))
        // With a null bitmap the image stays on the loading placeholder.
        assertEquals(R.drawable.placeholder_carregando, card.imagem())
    }

    @Test
    fun promoSemValoresMostraOPreco() {
        // Both info values are blank, so no tiles show and i_value shows preco; without
        // url_comprar or link_ml only the cart button shows.
        val card = cartao("""{"info": "L  · M ", "preco": "R$ 45", "link": "https://a.example"}""")

        assertEquals("R$ 45", card.texto(R.id.i_value))
        assertEquals(listOf(false, true, true, false, false),
            card.visiveis(R.id.i_tiles, R.id.i_value, R.id.i_cart, R.id.i_buy, R.id.i_ml))
    }

    @Test
    fun envioColoreAsDatas() {
        val card = cartao("""{"tipo": "vaga", "titulo_linha1": "Envio Full", "link_ml": "https://c.example",
            "datas_tokens": [{"texto": "12/05", "nova": true, "mais": true}, {"texto": "13/05", "mais": true},
            {"texto": "14/05"}]}""")

        val datas = card.requireViewById<TextView>(R.id.i_value).text as Spanned
        assertEquals("12/05, 13/05, 14/05", datas.toString())
        // Tokens are joined with ", " and coloured by their flags: nova with mais gives
        // 0xFF86cba9, mais alone gives 0xFF867e8d and neither gives 0xFFece6ee.
        assertEquals(listOf(0xFF86cba9, 0xFF867e8d, 0xFFece6ee).map { it.toInt() },
            datas.getSpans(0, datas.length, ForegroundColorSpan::class.java)
                .sortedBy { datas.getSpanStart(it) }.map { it.foregroundColor })
        // For tipo vaga the title comes from titulo_linha1, the group line reads "Envio" and the
        // status strip takes 0xFF867e8d.
        assertEquals(listOf("Envio Full", "Envio"), listOf(card.texto(R.id.i_title), card.texto(R.id.i_grupo)))
        assertEquals(0xFF867e8d.toInt(), card.fundo(R.id.i_status))
        assertEquals(listOf(false, false, false, true),
            card.visiveis(R.id.i_tiles, R.id.i_cart, R.id.i_buy, R.id.i_ml))
        assertEquals(R.drawable.ic_envio_full, card.imagem())
    }

    @Test
    fun baixarBitmapReduzERecortaAoCentro() {
        // Red at each side, which the centre crop cuts off.
        val foto = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888)
        // Only x 200 to 1000 is blue, which is an 800 by 800 square in the middle of the 1200 by
        // 800 picture.
        Canvas(foto).apply { drawColor(Color.RED); clipRect(200, 0, 1000, 800); drawColor(Color.BLUE) }
        File(pasta.root, "foto.png").outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(pasta.root, "texto.png").writeText("não é imagem")

        CentralStub(pasta.root).use {
            val miniatura = CardBinder.baixarBitmap("${CardBinder.APP_URL}foto.png")!!
            // The centre crop keeps that square and scales it to 160 by 160, so both edge pixels
            // on row 80 are blue; a red pixel would mean the sides were kept.
            assertEquals(listOf(160, 160, Color.BLUE, Color.BLUE), listOf(miniatura.width, miniatura.height,
                miniatura.getPixel(0, 80), miniatura.getPixel(159, 80)))
            // A blank URL, a 404 and a body that isn't an image all give null instead of throwing.
            assertNull(CardBinder.baixarBitmap(" "))
            assertNull(CardBinder.baixarBitmap("${CardBinder.APP_URL}nada.png"))
            assertNull(CardBinder.baixarBitmap("${CardBinder.APP_URL}texto.png"))
        }
    }
}
