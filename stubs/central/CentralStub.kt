/*
 * Stand-in for the Central server (https://central.example/), which can't be had here: on
 * 127.0.0.1 it serves a data folder's files and takes the push tokens. Starting it points every
 * https URL that the app opens at it.
 */
package stubs.central

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue

import org.json.JSONObject

class CentralStub(dados: File) : AutoCloseable {

    /** The tokens that POST /api/widget/register_token took. */
    val tokens = LinkedBlockingQueue<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        // A GET answers the file at that path under the data folder, or 404.
        server.createContext("/") { troca ->
            val arquivo = File(dados, troca.requestURI.path)
            val corpo = if (arquivo.isFile) arquivo.readBytes() else null
            troca.sendResponseHeaders(if (corpo != null) 200 else 404, corpo?.size?.toLong() ?: -1)
            corpo?.let { troca.responseBody.write(it) }
            troca.close()
        }
        server.createContext("/api/widget/register_token") { troca ->
            val token = JSONObject(troca.requestBody.readBytes().decodeToString()).getString("token")
            tokens.add(token)
            println("Central: token recebido: $token")
            troca.sendResponseHeaders(200, -1)
            troca.close()
        }
        server.start()
        System.setProperty(PORTA, server.address.port.toString())
        try {
            // Once per JVM; the handler reads the port of the newest stand-in.
            URL.setURLStreamHandlerFactory { protocolo ->
                if (protocolo != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection = URL("http", "127.0.0.1",
                        System.getProperty(PORTA).toInt(), u.file).openConnection()
                }
            }
        } catch (_: Error) {
        }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val PORTA = "central.stub.porta"
    }
}
