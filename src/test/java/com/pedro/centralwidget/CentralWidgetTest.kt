/*
 * Runs the whole widget as a launcher would. Launcher places the widget and loads its list from
 * the feed file that CentralStub serves, and clicks go through the provider's broadcast. Push
 * messages go to CentralWidgetMessagingService. Each test gets a fresh temporary data folder and
 * server, and the feed is rewritten between steps to show what a reload picks up.
 */
package com.pedro.centralwidget

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.google.firebase.messaging.RemoteMessage

import java.io.File
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import stubs.central.CentralStub

/** The widget as a launcher shows it, and its push messages, with the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Launcher::class])
class CentralWidgetTest {

    @get:Rule val pasta = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var central: CentralStub
    /**
     * Lazy, so only tests that use the messaging service set it up.
     */
    private val servico by lazy { Robolectric.setupService(CentralWidgetMessagingService::class.java) }

    private val promo = """{"titulo": "Fone", "url_app": "https://central.example/#p1", "link_ml": "https://c.example"}"""
    private val envio = """{"tipo": "vaga", "titulo_linha1": "Envio Full"}"""

    @Before fun iniciar() {
        central = CentralStub(pasta.root)
    }

    @After fun parar() = central.close()

    /**
     * Written to api/widget/promos under the folder, which is the path the factory requests.
     */
    private fun feed(json: String) = File(pasta.root, "api/widget").apply { mkdirs() }.resolve("promos").writeText(json)

    private fun colocar(json: String): ListView {
        feed(json)
        return Launcher.colocar().requireViewById(R.id.promos_list)
    }

    /**
     * Idling the main looper delivers the click broadcast to the provider before the started
     * activity is read.
     */
    private fun aberto(): List<String?> {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity.run { listOf(action, dataString, `package`) }
    }

    @Test
    fun listaMostraUmCardPorItem() {
        val lista = colocar("[$promo, $envio]")

        assertEquals(listOf("Fone", "Envio Full"),
            List(lista.childCount) { lista.getChildAt(it).requireViewById<TextView>(R.id.i_title).text.toString() })
        assertEquals(View.GONE, lista.emptyView.visibility)
    }

    @Test
    fun listaVaziaMostraOAvisoEUmErroMantemOsItens() {
        val vazia = colocar("[]")
        assertEquals(listOf(0, View.VISIBLE), listOf(vazia.count, vazia.emptyView.visibility))

        val lista = colocar("[$promo]")
        // A truncated array makes the reload fail, so the count stays at the one item loaded
        // before.
        feed("[$promo, n")
        Launcher.carregar(lista)
        assertEquals(1, lista.count)
    }

    @Test
    fun cliqueAbreAUrlDoCardEOBotaoMlNoLemur() {
        val lista = colocar("[$promo]")
        val card = lista.getChildAt(0)

        lista.performItemClick(card, 0, 0)
        // This card's fill-in has no pkg, so the view intent carries no package.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://central.example/#p1", null), aberto())
        card.requireViewById<View>(R.id.i_ml).performClick()
        assertEquals(listOf(Intent.ACTION_VIEW, "https://c.example", CardBinder.LEMUR_PACKAGE), aberto())
    }

    @Test
    fun semOLemurOBotaoMlAbreNoNavegador() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves. Here only the plain view of c.example resolves, so the package-bound
        // attempt fails and the provider retries without a package.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://c.example")),
            ResolveInfo())

        colocar("[$promo]").getChildAt(0).requireViewById<View>(R.id.i_ml).performClick()
        assertEquals(listOf(Intent.ACTION_VIEW, "https://c.example", null), aberto())
    }

    @Test
    fun pushRecarregaAListaSoComWidgetColocado() {
        servico.onMessageReceived(RemoteMessage(Bundle()))
        // No widget is placed yet, so the push sends no broadcast.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        val lista = colocar("[]")
        feed("[$promo, $envio]")
        servico.onMessageReceived(RemoteMessage(Bundle()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CentralWidgetProvider.ACTION_REFRESH, shadowOf(app).broadcastIntents.single().action)
        // The single REFRESH broadcast reaches Launcher's notifyAppWidgetViewDataChanged, which
        // reloads the list from the new two-item feed.
        assertEquals(2, lista.count)
    }

    @Test
    fun novoTokenChegaAoServidorSemAspas() {
        servico.onNewToken("abc\"def")
        // The quote is expected to be stripped; poll waits up to 10 seconds because the server's
        // handler thread records the token.
        assertEquals("abcdef", central.tokens.poll(10, TimeUnit.SECONDS))
    }
}
