/*
 * Runs the video screens against local servers: an AnyChatServer that speaks a line protocol, and
 * a BrokerServer that stores uploads in a temporary directory. setUp starts both servers and a
 * MainActivity whose JavaScript bridge launches the screens. Each test drives one screen and
 * checks what the page receives through evaluateJavascript. Agent is a second socket client in
 * room 5 that sends protocol lines and watches for lines caused by the app. until advances the
 * main looper in 50 ms steps with short real sleeps, since the app's network work runs on other
 * threads and posts results back.
 */
package com.torvora.app.sjkh.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.MainActivity;
import com.torvora.stubs.anychat.AnyChatServer;
import com.torvora.stubs.broker.BrokerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AnyChatVideoTest {
	private AnyChatServer server;
	private BrokerServer broker;
	private File brokerDir;
	private String uploadUrl;
	private MainActivity main;
	private MainActivity.JsInterface js;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server choose a free port, which getPort reports.
		server = new AnyChatServer(0);
		// A fresh temporary directory, so each test starts with no stored uploads.
		brokerDir = Files.createTempDirectory("broker").toFile();
		broker = new BrokerServer(new InetSocketAddress("127.0.0.1", 0), brokerDir, 0);
		uploadUrl = "http://127.0.0.1:" + broker.start() + "/upload";
		// The same local URL serves as the index page and the upload target.
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("indexUrl", uploadUrl)
				.putExtra("cookiename", "127.0.0.1").putExtra("cookiePath", "/").putExtra("uploadPicUrl", uploadUrl)).setup().get();
		js = (MainActivity.JsInterface) shadowOf(page()).getJavascriptInterface("android");
	}

	@After
	public void tearDown() throws IOException {
		// Both servers are closed after every test so their ports and threads don't carry into the
		// next test.
		server.close();
		broker.stop();
	}

	private WebView page() {
		return main.findViewById(AppResources.Id.webView);
	}

	private String pageGot() {
		return shadowOf(page()).getLastEvaluatedJavascript();
	}

	/** Runs the main thread (its clock 50 ms a step) until done, for at most 500 steps. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Checked once before idling, so a condition that already holds costs no steps; 500 steps
		// come to 25 s of looper time.
		boolean met = done.getAsBoolean();
		for (int i = 0; i < 500 && !met; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
			met = done.getAsBoolean();
		}
		assertTrue(met);
	}

	private DoubleVideoActivity startDoubleVideo(int port) {
		// Only the port varies; room 5 matches the room the Agent enters.
		js.startDoubleVideo("key1", 11, 22, "127.0.0.1", port, 5);
		// Builds the screen from the intent that MainActivity started.
		return Robolectric.buildActivity(DoubleVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The agent: a second client of the server, speaking its line protocol. */
	private static final class Agent {
		final Socket socket;
		final BufferedReader in;
		final Writer out;

		Agent(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// The agent is logged in and inside room 5 before the screen under test starts.
			say("LOGIN agent22 pw");
			say("ENTER 5 pw");
			say("STATE 2 1 320 240");
		}

		void say(String line) throws IOException {
			// One newline-terminated line per message, flushed at once.
			out.write(line + "\n");
			out.flush();
		}

		/** Whether the agent has heard a line starting with prefix, reading what has arrived. */
		boolean heard(String prefix) {
			try {
				// ready() keeps this from blocking, so only lines already received are read; lines
				// that don't match are consumed, so each call sees only new lines.
				while (in.ready()) {
					if (in.readLine().startsWith(prefix)) {
						return true;
					}
				}
				return false;
			} catch (IOException e) {
				// Rethrown unchecked so that heard can serve as a BooleanSupplier for until.
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void singleVideoRecordsForTheTextsTimeAndUploads() throws Exception {
		js.startSingleVideoAnychat("127.0.0.1", server.getPort(), 7, "zhang", "acc", "video", "u1.mp4", uploadUrl, "[\"本人自愿开户\"]");
		ActivityController<SingleVideoActivityAnychat> screen = Robolectric.buildActivity(SingleVideoActivityAnychat.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SingleVideoActivityAnychat video = screen.get();
		View start = video.findViewById(AppResources.Id.imageView_start);
		View reRecord = video.findViewById(AppResources.Id.textView_reRecord);
		// Waits for the start button, then checks that the link text stays hidden.
		until(() -> start.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, video.findViewById(AppResources.Id.textView_link).getVisibility());

		video.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE); // the timer ticks on a shown window
		start.performClick();
		// Four seconds into recording, a snapshot file must exist and re-record must not be
		// offered yet.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertTrue(new File(SingleVideoActivityAnychat.snapshotResult).isFile());
		assertEquals(View.GONE, reRecord.getVisibility());
		until(() -> reRecord.getVisibility() == View.VISIBLE); // one page of text: 5 seconds
		video.findViewById(AppResources.Id.imageView_timebg).performClick(); // the preview, and back
		// Going to the background and back must not finish the screen.
		screen.pause().stop();
		assertFalse(video.isFinishing());
		screen.restart().start().resume();

		// The second press asks for confirmation, and the positive button goes on to the upload.
		start.performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the page to receive finishSVideo with code 200.
		until(() -> pageGot() != null && pageGot().startsWith("finishSVideo(200,"));
		assertTrue(video.isFinishing());
		// The greedy regex keeps the text between the last two "','" separators, which is the
		// recorded file's path.
		String recorded = pageGot().replaceAll("^.*','(.*)','.*$", "$1");
		File stored = new File(brokerDir, "uploads/" + new File(recorded).getName());
		// The server's stored copy must match the recording byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(recorded).toPath()), Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void doubleVideoShowsTheAgentsMessagesAndHangsUp() throws Exception {
		Agent agent = new Agent(server.getPort());
		DoubleVideoActivity video = startDoubleVideo(server.getPort());
		// Waits for the server to relay user 11 entering and its state, then for the local video
		// to open, which is read from a private field by reflection.
		until(() -> agent.heard("USER 11 1"));
		until(() -> agent.heard("STATE 11 2 "));
		until(() -> ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(video, "videoHandler"), "bLocalVideoOpened"));

		// The text is URL-encoded, and "||" splits it into separate messages, two here.
		agent.say("TEXT 11 0 " + URLEncoder.encode("请出示身份证正面||然后朗读风险揭示书", "UTF-8"));
		ViewGroup messages = video.findViewById(AppResources.Id.layout_messages);
		until(() -> messages.getChildCount() == 2);
		assertEquals("请出示身份证正面", ((TextView) messages.getChildAt(0)).getText().toString());
		assertEquals("然后朗读风险揭示书", ((TextView) messages.getChildAt(1)).getText().toString());

		// Hanging up must announce that user 11 left and report 2 to the page.
		video.getEndCallButton().performClick();
		until(() -> agent.heard("USER 11 0"));
		assertEquals("APP_video.finishVideo(2)", pageGot());
		assertTrue(video.isFinishing());
	}

	@Test
	public void doubleVideoEndsWithTheAgentsVerdictOrLeaving() throws Exception {
		Agent agent = new Agent(server.getPort());
		// Each case pairs an agent line with the code the page should get: "verified" gives 1,
		// "unverified" gives 3, and the agent leaving room 5 gives 2.
		String[][] cases = { { "TEXT 11 0 verified", "1" }, { "TEXT 11 0 unverified", "3" }, { "LEAVE 5", "2" } };
		for (String[] c : cases) {
			DoubleVideoActivity video = startDoubleVideo(server.getPort());
			until(() -> agent.heard("USER 11 1"));
			agent.say(c[0]);
			until(video::isFinishing);
			assertEquals(c[0], "APP_video.finishVideo(" + c[1] + ")", pageGot());
			// The agent re-enters room 5 so that every case starts alike, including the one after
			// LEAVE.
			agent.say("ENTER 5 pw");
		}
	}

	@Test
	public void doubleVideoGivesUpAfterFourFailedConnections() throws Exception {
		// A closed port makes every connection attempt fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		DoubleVideoActivity video = startDoubleVideo(closed.getLocalPort());
		// Repeated refused connections report 4 to the page and show this toast.
		until(() -> "APP_video.finishVideo(4)".equals(pageGot()));
		assertEquals("连接视频服务超时,2秒后即将退出，退出后请打开重试！", ShadowToast.getTextOfLatestToast());
		// The screen stays open for a while after the toast, then finishes on its own.
		assertFalse(video.isFinishing());
		until(video::isFinishing);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Five more seconds leave the page's last call unchanged.
		assertEquals("APP_video.finishVideo(4)", pageGot());
	}
}
