package com.lanrano.android.backgrounddownload

import retrofit2.Retrofit

object RetrofitClient
{
    /**
     * Every request names an absolute URL, which replaces this base URL.
     */
    var client: Retrofit? = Retrofit.Builder().baseUrl("http://localhost/").build()
}
