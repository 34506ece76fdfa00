/*
 * Runs the video recording, preview and upload screens against a local HTTP server and checks what
 * reaches the server and the page. setUp starts the server, which keeps every multipart request
 * and answers with JSON or an error depending on status. It also registers a front camera, mounts
 * external storage and builds MainActivity pointed at the server. Tests set the static targets of
 * SingleVideoActivity or SingleVideo2Activity, drive recording by clicks and looper time, write
 * the recording file themselves and confirm the upload in a dialog. awaitPage spins the looper
 * until a result shows, and assertUploaded checks the single POST byte for byte.
 */
package com.torvora.app.sjkh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {

    private HttpServer server;
    private String url;
    /**
     * Filled on the server's thread and read on the test thread, hence a concurrent list; each
     * entry holds path, Content-Type and body.
     */
    private final List<String[]> posts = new CopyOnWriteArrayList<>();
    /**
     * volatile because the server thread reads it on each request; 200 answers with the JSON body,
     * any other value with busy.
     */
    private volatile int status = 200;
    private MainActivity main;
    /**
     * Filled in setUp with a pattern, so a shifted or truncated body does not compare equal.
     */
    private final byte[] video = new byte[20000];
    private ActivityController<SingleVideoActivity> singleVideo;

    /** The recorder, whose start throws while failStart is set. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can switch it on around a single click; it stays set until cleared.
         */
        static boolean failStart;

        @Implementation
        @Override
        protected void start() {
            if (failStart) {
                throw new IllegalStateException("start failed");
            }
            super.start();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Only multipart requests are kept, so the page load of /index and other plain
            // requests never count as uploads.
            if (type != null && type.startsWith("multipart/")) {
                posts.add(new String[] { ex.getRequestURI().getPath(), type,
                        new String(body, StandardCharsets.ISO_8859_1) });
            }
            // The reply length is passed to sendResponseHeaders, so the reply is sent with a fixed
            // length.
            byte[] reply = (status == 200 ? "{\"code\":0}" : "busy").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < video.length; i++) {
            // i*31 cast to a byte repeats every 256 bytes: 0, 31, 62 and so on, wrapping past 127
            // into negatives.
            video[i] = (byte) (i * 31);
        }
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers one front camera as id 0 for the recording screens.
        ShadowCamera.addCameraInfo(0, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every URL given to MainActivity points at the local server.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("indexUrl", url + "/index")
                .putExtra("cookiename", "127.0.0.1").putExtra("cookiePath", "/").putExtra("uploadPicUrl", url + "/upload"))
                .setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private File recorded() {
        // The file the recording screens use, under SJKH_VIDEO on external storage.
        return new File(Environment.getExternalStorageDirectory(), "SJKH_VIDEO/svideo_temp.mp4");
    }

    private void putRecording(byte[] bytes) throws Exception {
        recorded().getParentFile().mkdirs();
        // Written by the test after recording stops, so the upload must send exactly these bytes.
        Files.write(recorded().toPath(), bytes);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper, such as the start of the
        // upload.
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Runs the main looper until the page gets finishSVideo, or a dialog other than the loading one shows. */
    private String awaitPage() throws Exception {
        WebView page = main.findViewById(AppResources.Id.webView);
        // At most 500 rounds with 10 ms sleeps, about 5 s of waiting besides the looper runs,
        // while the request and reply cross the local socket.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // && binds tighter than ||. The loop stops on a finishSVideo call, or when the latest
            // dialog is not the loading one and carries the retry question. In the second case js
            // is returned as it stands and may be null.
            if (js != null && js.startsWith("finishSVideo") || !(d instanceof ProgressDialog) && message().contains("是否重新上传")) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no upload result");
    }

    /** The one POST: path, multipart with the file under the form key, and the reply reaching the page. */
    private void assertUploaded(String path, String key, String js) {
        assertEquals(1, posts.size());
        String[] post = posts.get(0);
        assertEquals(path, post[0]);
        assertTrue(post[1].startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' of the Content-Type; multipart/form-data;
        // boundary=X gives X.
        String boundary = post[1].substring(post[1].indexOf('=') + 1);
        String part = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"svideo_temp.mp4\"";
        // The file data starts after the blank line ending the file part's headers and runs up to
        // CRLF plus the closing delimiter, so the file part must be the last part.
        int start = post[2].indexOf("\r\n\r\n", post[2].indexOf(part)) + 4;
        assertEquals(new String(video, StandardCharsets.ISO_8859_1),
                post[2].substring(start, post[2].indexOf("\r\n--" + boundary + "--", start)));
        // The expected page call carries status 200, the server's reply, the recording path and an
        // empty last argument.
        assertEquals("finishSVideo(200,'{\"code\":0}','" + recorded().getAbsolutePath() + "','')", js);
    }

    /** SingleVideoActivity with three lines to read, recorded until it stops by itself at 15 s. */
    private SingleVideoActivity recordSingleVideo() throws Exception {
        // Static targets; the screen builds its upload URL from directory plus file name, with
        // uploadTag as the form key.
        SingleVideoActivity.uploadDirectory = url + "/video";
        SingleVideoActivity.uploadFileName = "v1.mp4";
        SingleVideoActivity.uploadTag = "tag";
        SingleVideoActivity.promptLines = new String[] { "一", "二", "三" };
        // Kept in a field so a test can later drive the lifecycle of the same activity.
        singleVideo = Robolectric.buildActivity(SingleVideoActivity.class).setup();
        SingleVideoActivity screen = singleVideo.get();
        // surfaceCreated and the visibility change are sent by hand because the test environment
        // produces neither.
        screen.surfaceCreated(((SurfaceView) screen.findViewById(AppResources.Id.surfaceView1)).getHolder());
        ImageView start = screen.findViewById(AppResources.Id.imageView_start);
        screen.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);

        // The button shows the end icon after the second click at 3 s. 13 more seconds pass the 15
        // s limit, and the screen stops by itself, switching to the upload icon.
        start.performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        start.performClick();
        assertEquals(AppResources.DrawableIds.crh_end, shadowOf(start.getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        assertEquals(AppResources.DrawableIds.crh_upload, shadowOf(start.getDrawable()).getCreatedFromResId());
        // The recording file is written only now, in place for the preview and upload.
        putRecording(video);
        return screen;
    }

    @Test
    public void singleVideoStopsAtItsLimitOpensThePreviewAndUploads() throws Exception {
        SingleVideoActivity screen = recordSingleVideo();
        screen.findViewById(AppResources.Id.imageView_timebg).performClick();
        // Clicking the time area starts the preview with the recording's path.
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(SingleViewoPreivewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(recorded().getAbsolutePath(), preview.getStringExtra("videoFilePath"));
        // The preview covers the screen, and its back button returns to it for the upload.
        SurfaceHolder holder = ((SurfaceView) screen.findViewById(AppResources.Id.surfaceView1)).getHolder();
        // Pause, stop and the loss of the surface model the preview covering the screen; the
        // screen must not finish on them.
        singleVideo.pause().stop();
        screen.surfaceDestroyed(holder);
        assertFalse(screen.isFinishing());
        singleVideo.restart().start().resume();
        screen.surfaceCreated(holder);
        // A cancelled preview result also leaves the screen open, so the upload can still start
        // from it.
        shadowOf(screen).receiveResult(preview, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());

        screen.findViewById(AppResources.Id.imageView_start).performClick();
        // Confirming starts the upload to uploadDirectory/uploadFileName under form key tag.
        click(DialogInterface.BUTTON_POSITIVE);
        assertUploaded("/video/v1.mp4", "tag", awaitPage());
    }

    @Test
    public void previewOpenedFromSingleVideoUploadsToItsTarget() throws Exception {
        SingleVideoActivity screen = recordSingleVideo();
        screen.findViewById(AppResources.Id.imageView_timebg).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // preview() points SingleVideo2Activity at /upload with key file, yet the POST expected
        // here goes to /video/v1.mp4 with key tag. A preview opened from this screen uses the
        // screen's own target.
        SingleViewoPreivewActivity preview = preview(opened);
        assertUploaded("/video/v1.mp4", "tag", awaitPage());
        shadowOf(screen).receiveResult(opened, shadowOf(preview).getResultCode(), null);
        // The preview's result after a successful upload makes the recording screen finish.
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void singleVideoReRecordsAndSaysWhenItsRecorderFails() throws Exception {
        SingleVideoActivity screen = recordSingleVideo();
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        // Once recording has stopped at its limit, the camera is no longer previewing.
        assertFalse(shadowOf(camera).isPreviewing());
        ImageView start = screen.findViewById(AppResources.Id.imageView_start);

        // Re-record makes the recorder start again, which throws while the flag is set. The flag
        // is cleared right after, so the later clicks record normally.
        FailingRecorder.failStart = true;
        screen.findViewById(AppResources.Id.textView_reRecord).performClick();
        FailingRecorder.failStart = false;
        // After the failed start, the preview runs again, a toast reports the failure and the
        // button is back to the start icon.
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals("录制失败，请重新录制", ShadowToast.getTextOfLatestToast());
        assertEquals(AppResources.DrawableIds.ic_start, shadowOf(start.getDrawable()).getCreatedFromResId());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start.performClick();
        // With storage unmounted, a click shows a second toast and recording does not start.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(AppResources.DrawableIds.ic_start, shadowOf(start.getDrawable()).getCreatedFromResId());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start.performClick();
        // With storage mounted again, a click starts recording and shows the end icon.
        assertEquals(AppResources.DrawableIds.crh_end, shadowOf(start.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void singleVideo2UploadsARecordingOfFiveSecondsOrMore() throws Exception {
        SingleVideo2Activity.readingTexts = new String[] { "一" };
        SingleVideo2Activity.uploadPath = "upload";
        SingleVideo2Activity.uploadFormKey = "video";
        SingleVideo2Activity screen = Robolectric.buildActivity(SingleVideo2Activity.class).setup().get();
        // serverDomain is assigned only after the activity is built; the test relies on it being
        // read no earlier than the upload.
        SingleVideo2Activity.serverDomain = url;
        View record = screen.findViewById(AppResources.Id.start_record);

        record.performClick();
        putRecording(video);
        // With remainingSeconds at 9 the stop is accepted: no dialog appears and the preview
        // layout shows.
        setRemaining(screen, 9);
        record.performClick();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, screen.findViewById(AppResources.Id.layout_preview).getVisibility());

        screen.findViewById(AppResources.Id.layout_preview_).performClick();
        // Tapping the preview opens the player, for a result, on the recording's path.
        assertEquals(recorded().getAbsolutePath(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("videoFilePath"));

        screen.findViewById(AppResources.Id.layout_submit).performClick();
        // Submit asks first; the positive button starts the upload to serverDomain/uploadPath
        // under key uploadFormKey.
        click(DialogInterface.BUTTON_POSITIVE);
        assertUploaded("/upload", "video", awaitPage());
    }

    private static void setRemaining(SingleVideo2Activity screen, int seconds) throws Exception {
        // remainingSeconds is private, so it is set by reflection.
        java.lang.reflect.Field f = SingleVideo2Activity.class.getDeclaredField("remainingSeconds");
        f.setAccessible(true);
        f.setInt(screen, seconds);
    }

    @Test
    public void singleVideo2SaysWhenTheRecordingIsTooShortOrMissing() throws Exception {
        SingleVideo2Activity.readingTexts = new String[] { "一" };
        SingleVideo2Activity screen = Robolectric.buildActivity(SingleVideo2Activity.class).setup().get();
        View record = screen.findViewById(AppResources.Id.start_record);

        record.performClick();
        putRecording(video);
        // The user leaves while recording: the camera goes with the surface, and the stop still runs.
        screen.surfaceDestroyed(((SurfaceView) screen.findViewById(AppResources.Id.cameraSurfaceView1)).getHolder());
        // Without a change to remainingSeconds, this stop counts as too short and the too-short
        // message shows.
        record.performClick();
        assertEquals("录制的时间过短，请重新录制或者选择在线视频", message());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button hides the preview layout, leaving the screen ready to record again.
        assertEquals(View.GONE, screen.findViewById(AppResources.Id.layout_preview).getVisibility());

        record.performClick();
        // 10239 bytes is rejected as missing or failed, where the 20000-byte recording passes,
        // even though the time is long enough.
        putRecording(new byte[10239]);
        setRemaining(screen, 9);
        record.performClick();
        assertEquals("录制的视频不存在或录制错误，请选择在线视频", message());
        // The negative button of that dialog closes the screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    /** The preview opened with the given Intent, its recording uploaded; SingleVideo2Activity's target is /upload. */
    private SingleViewoPreivewActivity preview(Intent opened) throws Exception {
        // The file must exist before the preview is built from the Intent.
        putRecording(video);
        SingleVideo2Activity.serverDomain = url;
        SingleVideo2Activity.uploadPath = "upload";
        SingleVideo2Activity.uploadFormKey = "file";
        SingleViewoPreivewActivity screen = Robolectric.buildActivity(SingleViewoPreivewActivity.class, opened).setup().get();
        // Use asks for confirmation; the positive button starts the upload.
        screen.findViewById(AppResources.Id.imageView_use).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        return screen;
    }

    @Test
    public void previewUploadsTheFileAndReportsToThePage() throws Exception {
        SingleViewoPreivewActivity screen = preview(new Intent().putExtra("videoFilePath", recorded().getAbsolutePath()));
        assertUploaded("/upload", "file", awaitPage());
        // A successful upload sets RESULT_OK on the preview.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void failedUploadRetriesTwiceThenAsksAndReportsTheFailureOnCancel() throws Exception {
        status = 500;
        SingleViewoPreivewActivity screen = preview(new Intent().putExtra("videoFilePath", recorded().getAbsolutePath()));
        // awaitPage returns null here because it stopped on the retry dialog before any
        // finishSVideo call reached the page.
        assertEquals(null, awaitPage());
        // Three POSTs: the first try and two automatic retries, all answered with 500.
        assertEquals(3, posts.size());
        // The dialog shows the status and body from the server, followed by the retry question.
        assertEquals("服务器返回错误 500：busy\n是否重新上传？", message());
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining reports status 500 and the same error text to the page, and the preview then
        // finishes.
        assertEquals("finishSVideo(500,'服务器返回错误 500：busy','" + recorded().getAbsolutePath() + "','')",
                shadowOf((WebView) main.findViewById(AppResources.Id.webView)).getLastEvaluatedJavascript());
        assertTrue(screen.isFinishing());
    }
}
