package com.ralleria.ventas.ui.sales

/**
 * La etiqueta de la **tarjeta del terminal**.
 *
 * Sin ID de terminal se trata del principal; con ID, el nombre se busca en el
 * mapa y puede faltar.
 */
data class TerminalLabel(val isMain: Boolean, val name: String?) {

    /** El texto de la tarjeta, resuelto con los textos ya localizados. */
    fun resolve(mainLabel: String, unknownLabel: String): String =
        name ?: if (isMain) mainLabel else unknownLabel

    companion object {
        /**
         * A null terminalId means the main terminal; an ID absent from names, or mapped to null,
         * gives a null name, so resolve returns unknownLabel.
         */
        fun of(terminalId: Long?, names: Map<Long, String?>): TerminalLabel =
            if (terminalId == null) TerminalLabel(isMain = true, name = null)
            else TerminalLabel(isMain = false, name = names[terminalId])
    }
}
