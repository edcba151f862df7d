/*
 * Drives Downloader against a local MockWebServer under Robolectric. Files queued with addFile are
 * fetched in the background after startDownload. Each fetched file reaches its final path only
 * when saveFile is called, as the engine's update loop does, and only then is the next file
 * requested. The phase moves from Download to Finish or Error, and the tests poll it with a
 * timeout. Other tests cover the foreground KillNotificationsService and its progress
 * notification, cancelling between files, deleting files, and which progress type applies.
 */
package com.lanrano.android.backgrounddownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lanrano.android.Common.Platform.Engine;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final MockWebServer server = new MockWebServer();
    private Engine engine;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 picks a free loopback port; url reads it back with getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        engine = new Engine();
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private static byte[] bytes(int size, int seed)
    {
        // Each byte is i*31+seed cut to a byte, so equal-sized bodies with different seeds differ.
        // For example, start seeds "a.bin" with its length, 5, so byte 1 is 36.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31 + seed);
        return data;
    }

    private void serve(byte[] body)
    {
        // Responses go out in enqueue order, which matches the order addFile queued the files.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
    }

    private Downloader downloader(boolean useNoti, ProgressType progressType)
    {
        // Every downloader writes under the temporary folder's root. The title and texts "Patch",
        // "Downloading" and "Done" are the strings the notification tests look for.
        return new Downloader(app, engine.activity, folder.getRoot().getPath(), 0, useNoti,
                "Patch", "Downloading", "Done", progressType, true);
    }

    /** Serves 100 bytes for each file and starts downloading them. */
    private Downloader start(boolean useNoti, ProgressType progressType, String... names)
    {
        Downloader downloader = downloader(useNoti, progressType);
        for (String name : names)
        {
            serve(bytes(100, name.length()));
            downloader.addFile(name, url("/" + name));
        }
        downloader.startDownload();
        return downloader;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 5 ms and fails after 10 seconds, so a stuck download fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    /** Calls saveFile, as the engine's update loop does, until the download ends. */
    private static void run(Downloader downloader) throws InterruptedException
    {
        await(() -> {
            // saveFile must be called on each poll, because a fetched file is only written, and
            // the next one requested, inside saveFile.
            downloader.saveFile();
            return downloader.getPhase() != DownloadPhase.Download;
        });
    }

    private Notification shown()
    {
        return shadowOf(notifications).getNotification(DownloadNotification.NOTIFICATION_ID);
    }

    @Test
    public void downloadsEachFileToItsPathThroughTheTempFolder() throws Exception
    {
        byte[] first = bytes(10_000, 1), second = bytes(300, 2);
        serve(first);
        serve(second);
        Downloader downloader = downloader(false, ProgressType.None);
        downloader.addFile("a.bin", url("/a.bin"));
        downloader.addFile("data/b.bin", url("/b.bin"));
        downloader.startDownload();
        run(downloader);

        assertEquals(DownloadPhase.Finish, downloader.getPhase());
        assertArrayEquals(first, Files.readAllBytes(new File(folder.getRoot(), "a.bin").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(folder.getRoot(), "data/b.bin").toPath()));
        // The temp copy is gone after the move, but the temp subfolder made for "data/b.bin"
        // remains.
        assertFalse(new File(folder.getRoot(), "temp/a.bin").exists());
        assertTrue(new File(folder.getRoot(), "temp/data").isDirectory());
        // The total is the sum of both bodies: 10000 + 300 = 10300.
        assertEquals(10_300, downloader.getTotalDownSize());
    }

    @Test
    public void notificationRunsInTheForegroundAndShowsEachFile() throws Exception
    {
        Downloader downloader = start(true, ProgressType.File, "a.bin", "b.bin");

        // With useNoti, starting the download also starts KillNotificationsService, passing the
        // channel name as an extra.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KillNotificationsService.class.getName(), started.getComponent().getClassName());
        assertEquals("NOTIFICATION", started.getStringExtra("channelName"));
        // Running startCommand makes the service create the channel, found under an empty id, and
        // go to the foreground.
        ServiceController<KillNotificationsService> service = Robolectric.buildService(KillNotificationsService.class, started).create().startCommand(0, 1);
        assertEquals("NOTIFICATION", notifications.getNotificationChannel("").getName());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // The file count reaches 1 on its own but reaches 2 only after saveFile writes the first
        // file. At that point the notification shows one of two files done.
        await(() -> downloader.getDownloadFileState().getCurrentFileNum() == 1);
        downloader.saveFile();
        await(() -> downloader.getDownloadFileState().getCurrentFileNum() == 2);
        assertEquals("Patch", shadowOf(shown()).getContentTitle());
        assertEquals("Downloading (1/2)", shadowOf(shown()).getContentText());
        assertEquals(1, shadowOf(shown()).getProgress());
        assertEquals(2, shadowOf(shown()).getMax());

        // Saving the last file moves the phase to Finish within the call and switches the text to
        // the done message.
        downloader.saveFile();
        assertEquals(DownloadPhase.Finish, downloader.getPhase());
        assertEquals("Done", shadowOf(shown()).getContentText());

        // Removing the app's task makes the service clear the notification.
        service.get().onTaskRemoved(null);
        assertNull(shown());
    }

    @Test
    public void missingFileOrServerEndsInError() throws Exception
    {
        // A 404 still ends the run, with Error and a message that starts with the HTTP code.
        server.enqueue(new MockResponse().setResponseCode(404));
        Downloader missing = downloader(false, ProgressType.None);
        missing.addFile("a.bin", url("/a.bin"));
        missing.startDownload();
        run(missing);
        assertEquals(DownloadPhase.Error, missing.getPhase());
        assertTrue(missing.getErrorMsg(), missing.getErrorMsg().startsWith("404"));

        // The URL is built while the server still runs, and the request then fails on the closed
        // port.
        String gone = url("/a.bin");
        server.shutdown();
        Downloader unreachable = downloader(false, ProgressType.None);
        unreachable.addFile("a.bin", gone);
        unreachable.startDownload();
        run(unreachable);
        assertEquals(DownloadPhase.Error, unreachable.getPhase());
        // A failed connection is reported as the NTBD_RESPONSE_FAIL_ERROR code followed by a space
        // and further text.
        assertTrue(unreachable.getErrorMsg().startsWith(ErrorCode.NTBD_RESPONSE_FAIL_ERROR.getCode() + " "));
    }

    @Test
    public void cancelStopsBeforeTheNextFileIsWritten() throws Exception
    {
        Downloader downloader = start(false, ProgressType.None, "a.bin", "b.bin");
        await(() -> downloader.getDownloadFileState().getCurrentFileNum() == 1);

        // Cancelling after the first file is fetched but before saveFile keeps that file from
        // being written. The second file is never requested, so the server sees one request.
        downloader.cancelDownload();
        downloader.saveFile();
        assertFalse(new File(folder.getRoot(), "a.bin").exists());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void deletesFilesAndRemovesTheNotification() throws Exception
    {
        File root = folder.getRoot();
        assertTrue(new File(root, "a.bin").createNewFile());
        assertTrue(new File(root, "data").mkdir());
        assertTrue(new File(root, "data/b.bin").createNewFile());
        // No files are queued; this start only brings up the notification service that
        // removeNotification later stops.
        Downloader downloader = start(true, ProgressType.None);

        downloader.deleteFile("a.bin");
        // deleteFiles empties the folder but keeps the folder itself.
        downloader.deleteFiles("data");
        assertFalse(new File(root, "a.bin").exists());
        assertEquals(0, new File(root, "data").list().length);

        downloader.removeNotification();
        assertNull(shown());
        assertEquals(KillNotificationsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void progressIsIndeterminateOrNoneWithoutAFullSize() throws Exception
    {
        // An Indeterminate progress type shows an indeterminate bar.
        start(true, ProgressType.Indeterminate, "a.bin");
        assertTrue(shadowOf(shown()).isIndeterminate());

        Downloader fullSize = start(true, ProgressType.FullSize, "a.bin");
        // FullSize is switched to None, as none of these downloaders has a full size to measure
        // against.
        assertEquals(ProgressType.None, fullSize.getProgressType());
    }
}
