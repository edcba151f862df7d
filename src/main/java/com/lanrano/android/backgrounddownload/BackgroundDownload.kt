package com.lanrano.android.backgrounddownload

import okhttp3.ResponseBody

const val TAG = "BackgroundDownload"

/**
 * The id of the download notification's channel, set by the host; the string resource
 * "channel_<channelId>" holds the channel's name.
 */
var channelId: String = ""

/**
 * Byte counts are divided by this (1024 K) before they become the notification's progress values.
 */
const val fileSize1024K: Long = 1024 * 1024

enum class DownloadPhase { Wait, Download, Finish, Cancel, Error }

enum class ProgressType { None, Indeterminate, File, Size, FullSize }

enum class ErrorCode(val code: Int)
{
    NTBD_RESPONSE_FAIL_ERROR(1000),
    NTBD_IO_ERROR(1001)
}

class DownloadFileState
{
    var currentFileNum: Int = 0
    var fileSize: Long = 0
    var currentFileDownSize: Long = 0
}

class FileInfo(val name: String, val url: String)

class SaveInfo(val responseBody: ResponseBody?, val name: String)
