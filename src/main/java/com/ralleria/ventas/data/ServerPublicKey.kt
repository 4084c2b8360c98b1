package com.ralleria.ventas.data

/**
 * Clave pública ECDSA P-256 del servidor, incluida en la app.
 */
object ServerPublicKey {
    /** Cuerpo base64 (una sola línea, sin marcadores PEM) de la SubjectPublicKeyInfo X.509. */
    const val SPKI_BASE64: String =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2CQL52Y+KDawU8JjFRXrewTsA1/loTa" +
            "gDpf+crWCzj16l+e2BFfJqYb0+jSI6UIkX7bELQ60+nRRjNruD4hDtA=="
}
