/*
 * Robolectric tests of Ric, which fetches a shipment's tracking page over HTTP in an AsyncTask and
 * shows a cleaned copy in a WebView. Before each test the JVM's http.proxyPort is pointed at a
 * local server, TrackingServer by default or a fixed page from serve(), so Ric's request reaches
 * it. waitForTask joins the serial AsyncTask queue and then drains the main looper; HomeTest
 * reuses it. The tests cover the rows shown, the not-found and failed-request paths, the back key,
 * and which markup survives cleaning.
 */
package com.dorbetix.SDASpedizioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class RicTest {
	private HttpServer server;

	/** Ric's request goes, through the JVM's proxy setting, to the tracking page's stand-in. */
	@Before
	public void startTrackingPage() throws Exception {
		// Port 0 lets the system choose a free port, and the port actually bound is read back for
		// the proxy setting.
		server = TrackingServer.start(0, TrackingServer.DATA);
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopTrackingPage() {
		// Port 1 is the same value failedRequestTellsWhetherTheConnectionIsMissing uses to make
		// requests fail, so any later request does not reach a live server.
		System.setProperty("http.proxyPort", "1");
		server.stop(0);
	}

	/** Waits, at most 40 s, for the AsyncTasks started so far (they run one at a time), then runs what they posted. */
	static void waitForTask() throws InterruptedException {
		waitForBackground();
		// Robolectric's paused main looper runs onPostExecute results and toasts only when it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForBackground() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// A task queued on SERIAL_EXECUTOR runs only after every task queued before it, so its
		// countdown shows that Ric's fetch has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The 40-second bound turns a hung fetch into a test failure instead of a test that never
		// ends.
		assertTrue(done.await(40, TimeUnit.SECONDS));
	}

	/** Answers every request with this page in place of the stand-in. */
	private void serve(String page) throws Exception {
		// The old server is stopped first; the new one answers every path and every method with
		// status 200 and the given page.
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The new port replaces the proxy port, so Ric's next request comes here.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static Ric open(String code) throws InterruptedException {
		Ric ric = Robolectric.buildActivity(Ric.class, new Intent().putExtra("link", code)).setup().get();
		waitForTask();
		return ric;
	}

	/** What the WebView was given, its white space folded. */
	private static String shown(Ric ric) {
		// Reading getLastLoadDataWithBaseURL shows that Ric passed its HTML through
		// loadDataWithBaseURL; folding white space lets the assertions ignore line breaks.
		return shadowOf((WebView) ric.findViewById(R.id.sito)).getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " ");
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so a part at the very end still counts:
		// "a<p>" splits into two pieces, giving 1. The part is a regex, which works for <p> and
		// <hr>.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void trackingRowsOfTheCodeAreShown() throws Exception {
		String code = "AB123456789";
		Ric ric = open(code);
		assertEquals("Spedizione: " + code, ric.getTitle().toString());
		String page = shown(ric);
		// The expected events come straight from the data file, one for each line that starts with
		// the code and a semicolon, so the test follows whatever the file holds.
		List<String> events = Files.readAllLines(TrackingServer.DATA).stream()
				.filter(line -> line.startsWith(code + ";")).collect(Collectors.toList());
		// Each event becomes one <p> … <hr> block.
		assertEquals(events.size(), count(page, "<p>"));
		assertEquals(events.size(), count(page, "<hr>"));
		for (String event : events) {
			String[] fields = event.split(";");
			// Each kept cell is wrapped in <c> and followed by " - ", and the block is closed with
			// </p> and <hr>.
			assertTrue(page, page.contains("<c> " + fields[1] + " </c> - <c> " + fields[2] + " </c> - <c> " + fields[3] + " </c> - </p> <hr>"));
		}
		assertFalse(page.contains("TORINO"));

		WebView web = ric.findViewById(R.id.sito);
		// The progress bar stays visible until the WebViewClient's onPageFinished hides it.
		assertEquals(View.VISIBLE, ric.findViewById(R.id.progressBar).getVisibility());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "about:blank");
		assertEquals(View.INVISIBLE, ric.findViewById(R.id.progressBar).getVisibility());
		// A link tapped inside the page is claimed (true) and loaded by Ric into the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/dettaglio"));
		assertEquals("http://127.0.0.1/dettaglio", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void unknownCodeIsNotFound() throws Exception {
		// This covers two not-found cases: a code missing from the data file (a page without the
		// errore box), and a page that has the box but only one table.
		assertNotFound("ZZ000");
		serve("<html><body><div id=errore></div><table><tr class=rowpari><td>-</td></tr></table></body></html>");
		assertNotFound("AB1");
	}

	private static void assertNotFound(String code) throws InterruptedException {
		ShadowToast.reset();
		// create() alone is used, and waitForBackground does not idle, so the test can observe the
		// activity before the main thread runs the task's posted result.
		Ric ric = Robolectric.buildActivity(Ric.class, new Intent().putExtra("link", code)).create().get();
		waitForBackground();
		assertFalse("the back key is left to the main thread", ric.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Codice non trovato!", ShadowToast.getTextOfLatestToast());
		assertTrue(ric.isFinishing());
		// The result is RESULT_OK even when the code is not found.
		assertEquals(Activity.RESULT_OK, shadowOf(ric).getResultCode());
	}

	@Test
	public void failedRequestTellsWhetherTheConnectionIsMissing() throws Exception {
		// Port 1 makes the request fail to connect.
		System.setProperty("http.proxyPort", "1");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking both mobile and wifi as disconnected makes Ric see no data connection.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		Ric offline = Robolectric.buildActivity(Ric.class, new Intent().putExtra("link", "AB123456789")).setup().get();
		// Offline, Ric is already finishing during setup, before the task is waited for; the toast
		// appears only once the looper runs.
		assertTrue(offline.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(offline).getResultCode());
		waitForTask();
		assertEquals("Impossibile completare l'azione senza una connessione dati", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Ric online = open("AB123456789");
		// With wifi connected, a failing request gives only the toast "Errore" and Ric stays open.
		assertEquals("Errore", ShadowToast.getTextOfLatestToast());
		assertFalse(online.isFinishing());
	}

	@Test
	public void backKeyClosesWithResultOk() throws Exception {
		Ric ric = open("AB123456789");
		assertFalse(ric.isFinishing());
		// Only ACTION_DOWN is sent; Ric finishes on it with RESULT_OK, which Home treats as the
		// signal to rebuild its screen.
		ric.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ric.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ric).getResultCode());
	}

	@Test
	public void onlyMarkedRowsOfTheFourthTableAfterItsHeadingSurviveCleaning() throws Exception {
		// The page has the errore box and four tables; the fourth starts with a rowpari heading
		// row, then a row with no class, then a rowdispari row carrying an onclick, a script and
		// an image.
		serve("<html><body><div id=errore></div><table><tr class=rowpari><td>PRIMA</td></tr></table>"
				+ "<table><tr><td>-</td></tr></table><table><tr><td>-</td></tr></table><table>"
				+ "<tr class=rowpari><td>TITOLO</td></tr><tr><td>SENZA CLASSE</td></tr>"
				+ "<tr class=rowdispari onclick=x()><td><b>Consegnata</b><script>rubato()</script><img src=x.png></td></tr>"
				+ "</table></body></html>");

		String page = shown(open("AB1"));
		// Only the rowdispari row survives. The heading row, the unmarked row and the rows of the
		// other tables are dropped, and the kept row loses its attributes, script and img while
		// <b> stays.
		assertEquals(1, count(page, "<p>"));
		assertTrue(page, page.contains("<c> <b>Consegnata</b> </c> - </p> <hr>"));
		for (String gone : new String[] {"PRIMA", "TITOLO", "SENZA CLASSE", "onclick", "script", "rubato", "img", "rowdispari"}) {
			assertFalse(gone, page.contains(gone));
		}
	}
}
