package com.ralleria.ventas.data

import android.content.Context

/** Lokalisierter String aus dem App-Kontext nehmen. */
object AppRes {
    private lateinit var app: Context
    /**
     * get and appContext throw before this runs, since app is lateinit; storing applicationContext
     * avoids holding the activity.
     */
    fun init(context: Context) {
        app = context.applicationContext
    }

    // Strings immer über LangStore.wrap(app) laden, damit die App-Sprache gilt.
    fun get(id: Int): String = LangStore.wrap(app).getString(id)
    fun get(id: Int, vararg args: Any): String = LangStore.wrap(app).getString(id, *args)

    fun appContext(): Context = app
}
