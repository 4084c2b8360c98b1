package com.ralleria.ventas.print

import java.io.ByteArrayOutputStream

/**
 * Builder interno que arma el recibo como bytes ESC/POS (init, center/left,
 * línea GBK, wrap de ancho, footer izquierda/derecha, dash, etc.) y graba cada
 * línea emitida como [RcLine].
 *
 * Las líneas se codifican SIEMPRE en GBK.
 */
internal class ReceiptBuilder(private val paper: NetworkPrinter.PaperWidth) {

    private val buf = ByteArrayOutputStream()
    private var curAlign: RcAlign = RcAlign.LEFT
    private var curTall: Boolean = false
    private val recorded = mutableListOf<RcLine>()

    fun init() {
        buf.write(byteArrayOf(0x1B, 0x40))                                   // ESC @
        buf.write(byteArrayOf(0x1D.toByte(), 0x57,                           // GS W: ancho de impresión
            (paper.gsWDots and 0xFF).toByte(),
            ((paper.gsWDots shr 8) and 0xFF).toByte()))
    }

    // ── Alineación ──────────────────────────────────────────────────────────────
    fun center() { curAlign = RcAlign.CENTER; buf.write(byteArrayOf(0x1B, 0x61, 1)) }
    fun left() { curAlign = RcAlign.LEFT; buf.write(byteArrayOf(0x1B, 0x61, 0)) }

    // ── Texto ───────────────────────────────────────────────────────────────────

    /** Una línea tal cual (sin wrap): atributos actuales + texto GBK + LF. */
    fun line(text: String) {
        recorded.add(RcLine(text = text, align = curAlign, tall = curTall))
        buf.write(text.toByteArray(GBK))
        buf.write(0x0A)
    }

    fun dashLine() = line("-".repeat(paper.cols))

    /** Línea con label a la izquierda y valor alineado a la derecha. Si no cabe en
     *  una sola línea, el label se parte en varias líneas y el valor va al final
     *  de la última. */
    fun linePair(left: String, right: String) {
        pairLineOrNull(left, right, paper.cols)?.let { line(it); return }
        pairWrap(left, right)
    }

    /** Va a CENTER, (opcional) doble altura y wrapea el texto por palabras al ancho
     *  útil; salta si vacío. */
    fun centeredLines(text: String, maxW: Int, tall: Boolean = false) {
        if (text.isBlank()) return
        center()
        if (tall) { buf.write(byteArrayOf(0x1B, 0x21, 0x30)); curTall = true }
        wrap(text, maxW).forEach { line(it) }
        if (tall) { buf.write(byteArrayOf(0x1B, 0x21, 0x00)); curTall = false }
    }

    /** Línea de pie con DOS valores: izquierda + derecha juntos; si no caben lado
     *  a lado, la derecha va debajo alineada a la derecha. Omite lo vacío. */
    fun footer(left: String?, right: String?) {
        val l = left?.trim().orEmpty()
        val r = right?.trim().orEmpty()
        if (l.isEmpty() && r.isEmpty()) return
        val rw = displayWidth(r)
        val pair = if (l.isNotEmpty() && r.isNotEmpty()) pairLineOrNull(l, r, paper.cols) else null
        if (pair != null) { line(pair); return }
        if (l.isNotEmpty()) line(l)
        if (r.isNotEmpty()) line(" ".repeat((paper.cols - rw).coerceAtLeast(0)) + r)
    }

    /** Label + valor alineado a la derecha con word-wrap del label. */
    fun pairWrap(left: String, right: String) {
        pairLineOrNull(left, right, paper.cols)?.let { line(it); return }
        val rw = displayWidth(right)
        val leftW = (paper.cols - rw - 1).coerceAtLeast(6)
        val parts = wrap(left, leftW)
        if (parts.isEmpty()) { line(left + right); return }
        parts.dropLast(1).forEach { line(it) }
        val last = parts.last()
        line(last + " ".repeat((paper.cols - rw - displayWidth(last)).coerceAtLeast(1)) + right)
    }

    /** Avanza [n] líneas en blanco. */
    fun feed(n: Int) { repeat(n) { recorded.add(RcLine("")); buf.write(0x0A) } }

    /** Imprime una imagen raster en bits (GS v 0). En registro va como una línea
     *  vacía marcada como imagen. */
    fun logo(wDots: Int, hDots: Int, raster: ByteArray) {
        left() // raster desde la izquierda
        buf.write(byteArrayOf(0x1D, 0x76, 0x30, 0)) // GS v 0 m=0 (normal)
        val wBytes = wDots / 8                          // plano de bits: wBytes por fila
        buf.write(byteArrayOf((wBytes and 0xFF).toByte(), ((wBytes shr 8) and 0xFF).toByte(),
            (hDots and 0xFF).toByte(), ((hDots shr 8) and 0xFF).toByte()))
        buf.write(raster)
        recorded.add(RcLine(text = "", image = true))
        feed(1)
    }

    /** Pulso al cajón (ESC p). */
    fun kickDrawer() = buf.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()))

    /** Corte parcial (GS V 1). */
    fun cut() = buf.write(byteArrayOf(0x1D, 0x56, 0x01))

    fun bytes(): ByteArray = buf.toByteArray()
    fun snapshot(): List<RcLine> = recorded.toList()
    // ── Helpers de ancho GBK ────────────────────────────────────────────────────

    /** Parte [text] en líneas de como mucho [maxW] columnas, cortando por ESPACIOS
     *  (una palabra más ancha que [maxW] se corta por caracteres). Cada línea del
     *  texto se trata aparte y una vacía se omite. */
    private fun wrap(text: String, maxW: Int): List<String> {
        val out = mutableListOf<String>()
        for (physical in text.split('\n')) {
            val t = physical.trim(); if (t.isEmpty()) continue
            wrapLine(t, maxW, out)
        }
        return out
    }

    /** Wrap de UNA línea por palabras con fallback a cortar por caracteres. */
    private fun wrapLine(s: String, maxW: Int, out: MutableList<String>) {
        val cur = StringBuilder(); var curW = 0
        for (word in s.split(' ')) {
            val ww = displayWidth(word)
            if (ww > maxW) {
                if (cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0); curW = 0 }
                // palabra más larga que el ancho: cortar por caracteres
                var sb = StringBuilder(); var sw = 0
                for (ch in word) {
                    val cw = gbkWidth(ch.toString())
                    if (sw + cw > maxW) { out.add(sb.toString()); sb = StringBuilder(); sw = 0 }
                    sb.append(ch); sw += cw
                }
                if (sb.isNotEmpty()) out.add(sb.toString())
                continue
            }
            val add = if (curW == 0) ww else curW + 1 + ww
            if (add > maxW) { out.add(cur.toString()); cur.setLength(0); curW = 0 }
            if (curW > 0) { cur.append(' '); curW += 1 }
            cur.append(word); curW += ww
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
    }

    private fun displayWidth(s: String): Int = gbkWidth(s)
}
