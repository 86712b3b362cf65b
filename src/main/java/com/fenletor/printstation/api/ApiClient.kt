package com.fenletor.printstation.api

import com.fenletor.printstation.R
import com.fenletor.printstation.model.MoshiAdapters
import com.fenletor.printstation.webservice.PrintingRESTfulAPIs
import com.ralvato.appextensions.Preferences
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** The REST client: PrintingRESTfulAPIs on the server that the setting pref_restServerURL names. */
object ApiClient {
    private val client = OkHttpClient()
    private val converter = MoshiConverterFactory.create(MoshiAdapters.moshi)

    /** Built on each use, so that a changed server setting applies to the next call. */
    val service: PrintingRESTfulAPIs
        get() = Retrofit.Builder().client(client).addConverterFactory(converter)
            .baseUrl(Preferences.getString(R.string.pref_restServerURL_key, R.string.pref_restServerURL_def))
            .build().create(PrintingRESTfulAPIs::class.java)
}
