/*
 * Downloads a queue of files one at a time through the Retrofit API and writes each one into a
 * temp folder under downloadRootPath. When a file is complete it is moved up into the root folder.
 * addFile fills fileQueue. startDownload creates the folders, optionally starts the notification
 * service, and calls downloadFile, which sends one request; a successful response is parked in
 * saveQueue. Nothing here calls saveFile, so the caller must invoke it repeatedly: each call
 * writes one parked body and then requests the next file. The shared phase field stops every stage
 * once it leaves Download, and the progress counters are public so they can be polled.
 */
package com.lanrano.android.backgrounddownload

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import com.lanrano.android.Common.Debug
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayDeque
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * fullSize is the expected byte total of all files and is used only for FullSize progress;
 * startDownload may downgrade progressType to None.
 */
class Downloader (var context: Context, var mActivity: Activity, var downloadRootPath:String, var fullSize:Long,
                  var useNoti:Boolean, var notiTitle:String, var notiText:String, var notiFinishText:String, var progressType: ProgressType, var showProgressValue:Boolean) {
    /**
     * Partial files are written under this subfolder and renamed into the root only after a
     * complete write.
     */
    val tempFolder = "temp"
    var totalFileCount:Int = 0

    /**
     * currentFileNum counts successful responses; fileSize and currentFileDownSize describe the
     * file currently being written.
     */
    val downloadFileState = DownloadFileState()
    /**
     * Bytes written across all files, accumulated chunk by chunk in writeResponseBodyToDisk.
     */
    var totalDownSize:Long = 0
    /**
     * Bytes written during the last window of just over one second, refreshed only inside the
     * write loop.
     */
    var downloadSpeed:Long = 0
    var errorMsg:String = ""
    /**
     * Moves from Wait to Download, then to Finish, Cancel or Error; downloadFile, saveFile and the
     * write loop all stop unless it is Download.
     */
    var phase:DownloadPhase =
        DownloadPhase.Wait

    private val fileQueue = ArrayDeque<FileInfo>()
    /**
     * Holds at most one response at a time, because the next request is sent only after saveFile
     * consumes the current one.
     */
    private val saveQueue = ArrayDeque<SaveInfo>()


    /**
     * Throws at construction if RetrofitClient.client is null.
     */
    private val api: APIInterface = RetrofitClient.client!!.create(APIInterface::class.java)

    private var downloadNotification = DownloadNotification()

    /**
     * The notification is set up even when useNoti is false, so removeNotification can always
     * clear it.
     */
    init{
        downloadNotification.setup(context, mActivity, notiTitle)
    }

    /**
     * Files added after startDownload are still downloaded but are not counted in totalFileCount.
     */
    fun addFile(name:String, url:String)
    {
        fileQueue.add(
            FileInfo(
                name,
                url
            )
        )
    }

    /**
     * Stops the service only when notifications were requested, but always clears the notification
     * itself.
     */
    fun removeNotification()
    {
        if(useNoti == true)
        {
            if (Build.VERSION.SDK_INT >= 26) {
                mActivity.stopService(
                    Intent(
                        mActivity,
                        KillNotificationsService::class.java
                    )
                )
            } else {
                mActivity.stopService(
                    Intent(
                        mActivity,
                        KillNotificationsService::class.java
                    )
                )
            }
        }
        downloadNotification.removeNotification()
    }

    /**
     * The name is resolved relative to downloadRootPath; a missing file is ignored.
     */
    fun deleteFile(fileName:String)
    {
        val targetFile = File("${downloadRootPath}/${fileName}")
        if (targetFile.exists() == false)
        {
            return
        }
        targetFile.delete()
    }

    /**
     * Deletes only the direct entries of the folder; File.delete fails silently on non-empty
     * subfolders. A missing folder makes listFiles return null, so the method returns.
     */
    fun deleteFiles(folder:String)
    {
        val dir = File("${downloadRootPath}/${folder}")
        val fileList = dir.listFiles()
        if(fileList == null)
        {
            return
        }
        for (targetFile in fileList)
        {
            targetFile.delete()

        }
    }

    fun startDownload()
    {
        Debug.Log(TAG, "download start")

        val fTempPath = File("${downloadRootPath}/${tempFolder}")
        val fPath = File("${downloadRootPath}/")

        if(fTempPath.exists() == false)
        {
            fTempPath.mkdir()
        }
        if(fPath.exists() == false)
        {
            fPath.mkdir()
        }

        //background service
        if(useNoti)
        {
            val res: Resources = context.resources
            var id:Int = 0
            // Looks up a string resource named "channel_" plus channelId, for example
            // "channel_main"; getIdentifier returns 0 when no such resource exists, and the name
            // falls back to "NOTIFICATION".
            if(channelId.isNotEmpty())
            {
                id = res.getIdentifier("channel_${channelId}", "string", context.packageName)
            }
            var channelName = ""
            channelName = if(id != 0){
                res.getString(id)
            } else {
                "NOTIFICATION"
            }
            val intent = Intent(mActivity, KillNotificationsService::class.java)
            intent.putExtra("channelName", channelName)
            // From API 26 a service started from the background must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= 26) {
                mActivity.startForegroundService(intent)
            } else {
                mActivity.startService(intent)
            }

            downloadNotification.setContentText(notiText)
            // Indeterminate shows a spinner; FullSize without a positive fullSize cannot compute a
            // ratio, so it falls back to None with an empty bar; the other types show the plain
            // notification first.
            if(progressType == ProgressType.Indeterminate)
            {
                downloadNotification.notifyProgress(0, 0, true)
            }
            else if(progressType == ProgressType.FullSize && fullSize <= 0)
            {
                progressType = ProgressType.None
                downloadNotification.notifyProgress(0, 0, false)
            }
            else
            {
                downloadNotification._notify()
            }
        }
        phase =
            DownloadPhase.Download

        // Snapshot of the queue length, used as the denominator in the "(done/total)" text.
        totalFileCount = fileQueue.size
        downloadFile()
    }

    /**
     * Only flips the phase: an in-flight request is not cancelled, the write loop stops at its
     * next chunk, and later downloadFile or saveFile calls return at once.
     */
    fun cancelDownload()
    {
        phase =
            DownloadPhase.Cancel
    }

    fun downloadFile()
    {
        if(phase != DownloadPhase.Download)
        {
            return
        }
        // Reached when saveFile calls here after the last file has been saved.
        if (fileQueue.isEmpty())
        {
            phase =
                DownloadPhase.Finish
            if(useNoti)
            {
                if (Build.VERSION.SDK_INT >= 26) {
                    mActivity.stopService(
                        Intent(
                            mActivity,
                            KillNotificationsService::class.java
                        )
                    )
                } else {
                    mActivity.stopService(
                        Intent(
                            mActivity,
                            KillNotificationsService::class.java
                        )
                    )
                }
                downloadNotification.finish(notiFinishText)
            }
            Debug.Log(TAG, "Download Finish")
            return
        }
        // Never null here because emptiness was checked just above.
        val currentFileInfo = fileQueue.poll()
        Debug.Log(TAG, "download start. file url: ${currentFileInfo.url}")
        api.syncFileDownload(currentFileInfo.url).enqueue(object : Callback<ResponseBody>
        {
            // Transport failure: the phase becomes Error and the remaining queue entries are left
            // untouched.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                errorMsg = "${ErrorCode.NTBD_RESPONSE_FAIL_ERROR.code} ${t.message}"
                phase =
                    DownloadPhase.Error
                removeNotification()
                Debug.Error(TAG, "Download Error  $errorMsg")
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful)
                {
                    Debug.Log(TAG, "server contacted and has file: ${currentFileInfo.url}")
                    // Incremented on response, so currentFileNum - 1 is the number of files
                    // finished before this one; with 3 files, the second response shows "(1/3)".
                    downloadFileState.currentFileNum++
                    if(progressType == ProgressType.File && useNoti)
                    {
                        val strFileCount:String = if(showProgressValue) " (${downloadFileState.currentFileNum - 1}/${totalFileCount})" else ""
                        downloadNotification.setContentText("${notiText}${strFileCount}")
                        downloadNotification.notifyProgress(totalFileCount, (downloadFileState.currentFileNum - 1), false)
                    }
                    // The body is stored unread; saveFile reads and writes it later.
                    saveQueue.add(
                        SaveInfo(response.body(), currentFileInfo.name)
                    )
                }
                else
                {
                    // A non-2xx status is an error, recorded with its code and error body text.
                    errorMsg = "${response.code()} ${response.errorBody()?.string()}"
                    phase = DownloadPhase.Error
                    removeNotification()
                    Debug.Error(TAG, "Download Error  $errorMsg")
                }
            }

        })
    }

    /**
     * Returns without action when nothing is queued, so it can be polled. The write result is
     * ignored: on failure the phase is no longer Download, so the following downloadFile call
     * returns immediately.
     */
    fun saveFile()
    {
        if (phase != DownloadPhase.Download)
            return

        if (!saveQueue.isEmpty())
        {
            val saveInfo = saveQueue.poll()
            writeResponseBodyToDisk(saveInfo.responseBody, saveInfo.name)
            downloadFile()
        }
    }

    /**
     * Returns true only when the whole body was written and the phase is still Download; the temp
     * file is then renamed into the root folder.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody?, name:String): Boolean
    {
        var aborted = false
        val targetFile = File("${downloadRootPath}/${tempFolder}/${name}")
        try
        {
            val dir = targetFile.parentFile
            if (!dir.exists()) {
                dir.mkdirs() // create the folder
            }
            var inputStream:InputStream? = null
            var outputStream: OutputStream? = null
            try
            {
                // Records the length reported for this body; Size progress uses it as the maximum.
                downloadFileState.fileSize = (body?.contentLength())!!
                downloadFileState.currentFileDownSize = 0
                val fileReader = ByteArray(4096)
                inputStream = body!!.byteStream()
                outputStream = FileOutputStream(targetFile)
                Debug.Log(TAG, "file size = ${downloadFileState.fileSize}")
                var start = System.nanoTime()
                var byteSecond:Long = 0
                while (true)
                {
                    val read = inputStream.read(fileReader)
                    if (read == -1)
                    {
                        break
                    }
                    // Checked after each read, so a cancel discards the chunk just read and leaves
                    // a partial temp file behind.
                    if (phase != DownloadPhase.Download)
                    {
                        aborted = true
                        break
                    }
                    outputStream.write(fileReader, 0, read)
                    downloadFileState.currentFileDownSize += read
                    totalDownSize += read
                    byteSecond += read

                    // 1,000,000,000 ns is one second, so byteSecond becomes a bytes-per-second
                    // figure and is then reset.
                    if(System.nanoTime() - start > 1000000000)
                    {
                        start = System.nanoTime()
                        downloadSpeed = byteSecond
                        if(useNoti)
                        {
                            if(progressType == ProgressType.Size)
                            {
                                val strFileCount:String = if(showProgressValue) " (${downloadFileState.currentFileNum - 1}/${totalFileCount})" else ""
                                downloadNotification.setContentText("${notiText}${strFileCount}")
                                // Both maximum and current values are divided by fileSize1024K so
                                // they fit the Int progress API.
                                downloadNotification.notifyProgress((downloadFileState.fileSize / fileSize1024K).toInt(), (downloadFileState.currentFileDownSize / fileSize1024K).toInt(), false)
                            }
                            else if(progressType == ProgressType.FullSize)
                            {
                                val strFileCount:String = if(showProgressValue) " (${downloadFileState.currentFileNum - 1}/${totalFileCount})" else ""
                                downloadNotification.setContentText("${notiText}${strFileCount}")
                                // FullSize measures totalDownSize against fullSize, so the bar
                                // spans all files rather than the current one.
                                downloadNotification.notifyProgress((fullSize / fileSize1024K).toInt(), (totalDownSize / fileSize1024K).toInt(), false)
                            }
                        }
                        byteSecond = 0
                    }

                }

                // Flushes only a complete file; an aborted one is just closed.
                if (!aborted)
                {
                    outputStream.flush()
                }

                return !aborted
            }
            catch (e: IOException)
            {
                Debug.Error(TAG, "WriteFile Error  ${e.message}")
                errorMsg = "${ErrorCode.NTBD_IO_ERROR.code} ${e.message}"
                phase =
                    DownloadPhase.Error
                removeNotification()
                return false;
            }
            finally {
                inputStream?.close()
                outputStream?.close()

                // A return inside finally overrides the try's result. After a cancel, error or
                // IOException, the temp file stays where it is and false is returned.
                if (phase != DownloadPhase.Download) {
                    return false
                }

                val file = File("${downloadRootPath}/${name}")

                val dir = file.parentFile
                if (dir.exists() == false) {
                    dir.mkdirs() // create the folder
                }
                // The rename result is ignored; deleteFiles(tempFolder) can clear leftover partial
                // files.
                targetFile.renameTo(file)
            }
        }
        catch (e: IOException) {
            // Catches IOExceptions raised outside the inner try, such as while creating the temp
            // folder.
            Debug.Error(TAG, "WriteFile Error  ${e.message}")
            errorMsg = "${ErrorCode.NTBD_IO_ERROR.code} ${e.message}"
            phase =
                DownloadPhase.Error
            removeNotification()
            return false;
        }
    }

}
