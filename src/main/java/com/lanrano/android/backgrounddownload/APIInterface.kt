package com.lanrano.android.backgrounddownload

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface APIInterface
{
    /**
     * Streams the body, so a large file is not held in memory before saveFile writes it.
     */
    @Streaming
    @GET
    fun syncFileDownload(@Url url: String): Call<ResponseBody>
}
