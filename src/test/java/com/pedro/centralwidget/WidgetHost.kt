/*
 * Places the widget over a data folder, prints each card's title with either its four tiles or its
 * value line, and saves the laid-out widget as an image. The folder defaults to
 * stubs/central/dados, relative to the working directory.
 */
package com.pedro.centralwidget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import stubs.central.CentralStub

/** The start, which Surefire doesn't run on its own: mvn -q test -Dtest=WidgetHost [-Ddados=FOLDER] */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Launcher::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetHost {

    @Test
    fun mostrar() {
        CentralStub(File(System.getProperty("dados") ?: "stubs/central/dados")).use {
            val widget = Launcher.colocar()
            val lista = widget.requireViewById<ListView>(R.id.promos_list)
            for (i in 0 until lista.childCount) {
                val card = lista.getChildAt(i)
                fun texto(id: Int) = card.requireViewById<TextView>(id).text.toString().replace('\n', ' ')
                // A card shows either its tiles or its value line, so whichever is visible is
                // printed, with newlines flattened to spaces.
                val valor = if (card.requireViewById<View>(R.id.i_tiles).visibility == View.VISIBLE)
                    listOf(R.id.i_t1, R.id.i_t2, R.id.i_t3, R.id.i_t4).joinToString(" | ") { texto(it) }
                else texto(R.id.i_value)
                println("${texto(R.id.i_title)}: $valor")
            }
            val imagem = Bitmap.createBitmap(widget.width, widget.height, Bitmap.Config.ARGB_8888)
            widget.draw(Canvas(imagem))
            // The bitmap has the 720 by 900 size that Launcher.colocar lays out and is written to
            // target/widget.png.
            File("target/widget.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
