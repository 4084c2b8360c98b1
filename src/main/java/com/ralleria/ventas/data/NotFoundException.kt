package com.ralleria.ventas.data

/** 找不到指定資料時拋出。 */
class NotFoundException(message: String) : Exception(message)
