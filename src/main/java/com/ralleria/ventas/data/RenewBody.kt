package com.ralleria.ventas.data

/**
 * RenewBody：金鑰續期請求 body {code, company_no, new_code}。
 */
data class RenewBody(val code: String, val company_no: String, val new_code: String)
