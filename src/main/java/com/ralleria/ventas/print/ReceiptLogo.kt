package com.ralleria.ventas.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import com.ralleria.ventas.R
import java.io.File
import java.io.FileOutputStream

/**
 * Logotipo del comprobante. Se guarda UNA vez (recortado al contenido real y a un
 * tamaño acotado) en el almacenamiento interno, y se reutiliza sin tocar la imagen
 * original.
 */
object ReceiptLogo {

    private const val NAME = "receipt_logo.png"
    private const val DOTS_PER_MM = 8
    // Ancho térmico máximo (80 mm).
    private val STORE_MAX_W = NetworkPrinter.PaperWidth.MM80.logoMaxDots
    // Techo de altura: holgado para poder recortar la res vacía y aun así dejar
    // un logo grande. NO es un tamaño fijo: el tamaño lo fija la altura útil real.
    private const val STORE_MAX_H = 240
    // Lado del lienzo en el que se renderiza el ícono de la app.
    private const val ICON_RENDER = 1080
    private const val THRESHOLD = 128
    private const val MIN_INK = 4

    private fun file(ctx: Context) = File(ctx.filesDir, NAME)

    fun exists(ctx: Context) = file(ctx).exists()

    fun clear(ctx: Context) {
        file(ctx).delete()
    }

    /** Decodifica (con downsample), aplana el alfa sobre blanco, recorta al contenido y guarda. */
    fun saveFrom(ctx: Context, uri: Uri): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            // The bounds-only decode uses up this stream, so the image is opened again below. A
            // null stream leaves outWidth at 0, and the next check rejects it.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: Exception) {
            return false
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight) }
        val raw = try {
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: Exception) {
            null
        } ?: return false
        return normalizeAndStore(ctx, raw)
    }

    /**
     * Toma el ícono actual de la app (la capa foreground adaptativa) y hace lo
     * MISMO que saveFrom: aplana, recorta al contenido y acota. Así el logotipo
     * queda a tamaño intermedio y consistente con cualquier imagen cargada a mano,
     * y la persistencia se fuerza igual (mismo archivo, mismo normalizeAndStore).
     */
    fun saveFromAppIcon(ctx: Context): Boolean = try {
        val d = ctx.getDrawable(R.drawable.ic_launcher_foreground)
        if (d == null) false else {
            // The icon is rendered large so that scaling it down to the stored limits keeps
            // detail.
            val bmp = Bitmap.createBitmap(ICON_RENDER, ICON_RENDER, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE) // fondo blanco; el aplanado posterior lo blanqueaba igual
            d.setBounds(0, 0, ICON_RENDER, ICON_RENDER)
            d.draw(canvas)
            normalizeAndStore(ctx, bmp)
        }
    } catch (e: Exception) {
        false
    }

    /** Aplana alfa sobre blanco → recorta al contenido → acota → escribe. */
    private fun normalizeAndStore(ctx: Context, src: Bitmap): Boolean {
        val flat = flatten(src)
        // The helpers may return their input unchanged, so recycle only when a new bitmap was
        // made. Recycling a returned input would free the bitmap still in use.
        if (flat !== src) src.recycle()
        val cropped = cropToInk(flat)
        if (cropped !== flat) flat.recycle()
        val scaled = scaleInto(cropped, STORE_MAX_W, STORE_MAX_H)
        if (scaled !== cropped) cropped.recycle()
        // Escritura atómica vía tmp + rename: nunca deja un PNG a medias si la app
        // se cierra a mitad de escribir (un archivo corrupto haría que el logo no exista).
        val dst = file(ctx)
        val tmp = File(ctx.filesDir, "$NAME.tmp")
        val ok = try {
            FileOutputStream(tmp).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            false
        }
        scaled.recycle()
        if (!ok) {
            tmp.delete()
            return false
        }
        // If the rename fails, the previous logo file is left as it was.
        if (!tmp.renameTo(dst)) {
            tmp.delete()
            return false
        }
        return true
    }

    /**
     * Recorta el margen vacío transparente/blanco alrededor del trazo real, para
     * que "altura útil" = logo y no relleno del lienzo. Si no hay trazo, devuelve
     * la imagen sin tocar (mejor que recortar a nada).
     */
    private fun cropToInk(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val row = IntArray(w)
        var top = h
        var bottom = -1
        var left = w
        var right = -1
        for (y in 0 until h) {
            src.getPixels(row, 0, w, 0, y, w, 1)
            var rowInk = false
            for (x in 0 until w) {
                if (luminance(row[x]) < THRESHOLD) {
                    if (x < left) left = x
                    if (x > right) right = x
                    rowInk = true
                }
            }
            if (rowInk) {
                // If top still equals h, this is the first row that has ink.
                if (top == h) top = y
                bottom = y
            }
        }
        val cw = right - left + 1
        val ch = bottom - top + 1
        // With no ink at all, right stays -1 and left stays w, so cw is negative and this check
        // also returns the image untouched.
        if (cw < MIN_INK || ch < MIN_INK) return src
        if (left == 0 && top == 0 && cw == w && ch == h) return src
        return Bitmap.createBitmap(src, left, top, cw, ch)
    }

    /**
     * Logo monocromo del ancho del papel indicado, altura acotada a [sizeMm].
     * Mismo recorte que el almacenado, centrado sobre blanco.
     * Devuelve null si no hay logo.
     */
    fun monoBitmap(
        ctx: Context,
        paper: NetworkPrinter.PaperWidth,
        invert: Boolean,
        sizeMm: Int
    ): Bitmap? {
        val f = file(ctx)
        if (!f.exists()) return null
        val src = BitmapFactory.decodeFile(f.path) ?: return null
        // For example, 20 mm gives 160 dots. The range keeps at least one row and never goes above
        // the stored height ceiling.
        val maxH = (sizeMm * DOTS_PER_MM).coerceIn(1, STORE_MAX_H)
        val scaled = scaleInto(src, paper.logoMaxDots, maxH)
        if (scaled !== src) src.recycle()

        val w = paper.logoMaxDots
        val sw = scaled.width
        val h = scaled.height
        val px = IntArray(sw * h)
        scaled.getPixels(px, 0, sw, 0, 0, sw, h)
        scaled.recycle()

        val out = IntArray(w * h) { Color.WHITE }
        // scaleInto keeps sw within logoMaxDots, so x0 is never negative and the logo ends up
        // centred.
        val x0 = (w - sw) / 2
        for (y in 0 until h) {
            for (x in 0 until sw) {
                // invert flips every dot, which prints white on black.
                val dot = (luminance(px[y * sw + x]) < THRESHOLD) != invert
                out[y * w + x0 + x] = if (dot) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /** MSB primero, 8 px/byte. */
    fun rasterBytes(mono: Bitmap): ByteArray {
        val w = mono.width
        val wBytes = w / 8
        val out = ByteArray(wBytes * mono.height)
        val row = IntArray(w)
        var o = 0
        for (y in 0 until mono.height) {
            mono.getPixels(row, 0, w, 0, y, w, 1)
            for (b in 0 until wBytes) {
                var v = 0
                for (bit in 0 until 8) {
                    // This matches Color.BLACK exactly, the only dark value monoBitmap writes. The
                    // leftmost pixel sets 0x80, so one black pixel followed by seven white ones
                    // packs to 0x80.
                    if (row[b * 8 + bit] == Color.BLACK) v = v or (0x80 shr bit)
                }
                out[o++] = v.toByte()
            }
        }
        return out
    }

    // ---- helpers ----

    private fun flatten(src: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint().apply {
            // Zero saturation turns colour to grey before drawing onto the white background, and
            // transparent areas end up white.
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        }
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }

    /** Escala conservando proporción para que quepa en maxW×maxH. Nunca agranda. */
    private fun scaleInto(src: Bitmap, maxW: Int, maxH: Int): Bitmap {
        if (src.width <= maxW && src.height <= maxH) return src
        val s = minOf(maxW.toFloat() / src.width, maxH.toFloat() / src.height)
        val w = (src.width * s).toInt().coerceAtLeast(1)
        val h = (src.height * s).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    private fun sampleSize(w: Int, h: Int): Int {
        var s = 1
        // Decode only down to about twice the stored limits, and leave the final resize to the
        // filtered scaling in scaleInto. Only powers of two are tried. For height alone, 3000 px
        // needs s = 8, since 3000/8 = 375 fits within 480.
        while (w / s > STORE_MAX_W * 2 || h / s > STORE_MAX_H * 2) s *= 2
        return s
    }

    private fun luminance(p: Int): Int {
        val r = (p shr 16) and 0xFF
        val g = (p shr 8) and 0xFF
        val b = p and 0xFF
        // Integer luma with weights 0.299/0.587/0.114. Alpha is ignored, which is why images are
        // flattened onto white first. Pure red gives 76, so it counts as ink.
        return (r * 299 + g * 587 + b * 114) / 1000
    }
}
