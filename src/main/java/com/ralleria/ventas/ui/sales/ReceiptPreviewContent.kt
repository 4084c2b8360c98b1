/*
 * Draws a receipt preview in Compose from the printer's paper width, the receipt lines and a
 * mutable holder for the logo bitmap. It first picks one font size with receiptTextSizeSp, using a
 * text measurer so that the paper's column count fits the measured width. It then stacks each line
 * in a scrolling column as the logo, a double-height text row or a plain text row. The column
 * reports its own width back into state, which causes one recomposition with the real width.
 * Content has to be called inside a BoxWithConstraintsScope because it reads maxWidth.
 */
package com.ralleria.ventas.ui.sales

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralleria.ventas.print.NetworkPrinter
import com.ralleria.ventas.print.RcAlign
import com.ralleria.ventas.print.RcLine
import com.ralleria.ventas.ui.receiptTextSizeSp

/**
 * En el BoxWithConstraintsScope del área imprimible dibuja el ticket tal como
 * se imprime; el tamaño de fuente se ajusta al ancho real del cuerpo con
 * receiptTextSizeSp.
 */
class ReceiptPreviewContent(
    private val paper: NetworkPrinter.PaperWidth,
    private val lines: List<RcLine>,
    private val logo: MutableState<ImageBitmap?>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val dir = LocalLayoutDirection.current
        val base = 10f

        // El ancho real lo mide la propia columna (onSizeChanged); hasta la
        // primera medida se usa el ancho máximo disponible.
        var textBoxPx by remember { mutableStateOf(0f) }
        val targetWidthPx = with(density) { maxWidth.toPx() }
        // The narrower of the measured and the available width wins. For example, with maxWidth at
        // 360 px and a measured column of 328 px, boxPx is 328.
        val boxPx = if (textBoxPx > 0f) minOf(textBoxPx, targetWidthPx) else targetWidthPx
        // The keys include textBoxPx and targetWidthPx, so the size is computed again once
        // onSizeChanged reports a width. The lambda measures string s at size sp on a single line
        // with unbounded constraints and returns its natural width in pixels.
        val fontSp = remember(measurer, targetWidthPx, textBoxPx, paper) {
            receiptTextSizeSp(boxPx, paper.cols, base) { s, sp ->
                val r = measurer.measure(
                    s,
                    style = ReceiptTextStyle.copy(fontSize = sp.sp),
                    maxLines = 1,
                    softWrap = false,
                    constraints = Constraints(),
                    layoutDirection = dir
                )
                r.size.width.toFloat()
            }
        }
        // Scales the sp value by the user's font scale so the tall row height follows the rendered
        // text. For example, 12 sp at fontScale 1.15 gives 13.8, and the row is then 41.4 dp.
        val textDp = density.fontScale * fontSp
        // This line height is applied only to normal rows. Tall rows get their height from the Box
        // instead.
        val lineHeight = fontSp * 1.6f

        // onSizeChanged is the first modifier, so it reports the full column width. Because the
        // column fills the width whatever the font size, the second measurement gives the same
        // value and the loop settles.
        Column(
            modifier = Modifier
                .onSizeChanged { textBoxPx = it.width.toFloat() }
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            for (rl in lines) {
                // Reading logo.value during composition makes the preview recompose when the
                // bitmap is set. Until then an image line draws nothing.
                if (rl.image) {
                    val bmp = logo.value
                    if (bmp != null) {
                        Image(
                            bitmap = bmp,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(bmp.width.toFloat() / bmp.height)
                        )
                    }
                } else {
                    // An empty line becomes a single space so that it still takes up one row of
                    // height.
                    val text = rl.text.ifEmpty { " " }
                    val alignment =
                        if (rl.align == RcAlign.CENTER) TextAlign.Center else TextAlign.Start
                    if (rl.tall) {
                        // DOBLE ALTURA: renglón de 3× el tamaño del texto y
                        // texto estirado en vertical (scaleY 1.8).
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((textDp * 3f).dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // scaleY stretches only the drawing around the centre, not the layout.
                            // The Box's fixed height is what reserves room for the stretched
                            // glyphs.
                            Text(
                                text = text,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .graphicsLayer(
                                        scaleY = 1.8f,
                                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                                    ),
                                color = Color(0xFF151619),
                                textAlign = alignment,
                                softWrap = false,
                                maxLines = 1,
                                style = ReceiptTextStyle.copy(fontSize = fontSp.sp)
                            )
                        }
                    } else {
                        // With wrapping off and a single line, text that is too long is cut off
                        // rather than pushed onto a second row.
                        Text(
                            text = text,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF151619),
                            textAlign = alignment,
                            softWrap = false,
                            maxLines = 1,
                            style = ReceiptTextStyle.copy(
                                fontSize = fontSp.sp,
                                lineHeight = lineHeight.sp
                            )
                        )
                    }
                }
            }
        }
    }
}
