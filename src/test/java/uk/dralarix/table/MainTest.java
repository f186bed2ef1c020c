/*
 * Drives the Main activity under Robolectric the way the web page does, by calling the "Native"
 * bridge. Results are read from the scripts Main evaluates in each page's WebView. Several
 * launched activities act as separate phones on one shared main looper, with real sockets between
 * them. await pumps that looper one task at a time and logs every page's newest script. update and
 * snapshot turn a logged update(...) call back into the state object. After each test every game
 * is stopped and the port is awaited.
 */
package uk.dralarix.table;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Each job as the page starts it: through the Bridge, reading what Main sends back to the page. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Every activity launched in this test, so each can be stopped afterwards.
	 */
	final List<Main> mains = new ArrayList<>();
	/** What each page was sent, in order, and how far the test has read it. */
	final Map<Main, List<String>> calls = new HashMap<>();
	/**
	 * Per page, the index just past the last matched call; later awaits only look beyond it.
	 */
	final Map<Main, Integer> read = new HashMap<>();

	Main launch() {
		// The package's launcher intent, so Main starts as it would from the home screen.
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uk.dralarix.table");
		Main m = Robolectric.buildActivity(Main.class, start).setup().get();
		mains.add(m);
		return m;
	}

	/** Another phone: its own install id. */
	Main phone(String id) { Main m = launch(); m.id = id; return m; }

	@After public void leaveAll() throws Exception {
		// Stops each phone's game, then waits for the port so the next test can host.
		for (Main m : mains) m.stopGame();
		LinkTest.awaitPortFree();
	}

	static Main.Bridge bridge(Main m) { return (Main.Bridge) shadowOf(m.web).getJavascriptInterface("Native"); }

	/** Runs the main looper until m's page gets a call that matches, after the last one read. */
	String await(Main m, Predicate<String> wanted) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tries for up to 15 s. The looper is drained one task at a time so the scripts can be
		// seen between tasks.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
			List<String> sent = calls.computeIfAbsent(m, x -> new ArrayList<>());
			// Matches only calls not yet consumed, then marks this one consumed so the next await
			// starts after it.
			for (int k = read.getOrDefault(m, 0); k < sent.size(); ++k) if (wanted.test(sent.get(k))) { read.put(m, k + 1); return sent.get(k); }
			// An idle looper may still get tasks posted by network threads, so this waits briefly
			// instead of failing.
			if (looper.isIdle()) { Thread.sleep(5); continue; }
			looper.runOneTask();
			for (Main x : mains) {
				String js = shadowOf(x.web).getLastEvaluatedJavascript();
				List<String> seen = calls.computeIfAbsent(x, y -> new ArrayList<>());
				// Only the last script after each task is seen. A different String object counts
				// as a new call even when its text repeats, while the same object is logged once.
				if (js != null && (seen.isEmpty() || js != seen.get(seen.size() - 1))) seen.add(js);
			}
		}
		throw new AssertionError("the page got no such call");
	}

	JSONObject update(Main m, Predicate<JSONObject> wanted) throws Exception {
		String js = await(m, s -> s.startsWith("update(") && wanted.test(snapshot(s)));
		return snapshot(js);
	}

	static JSONObject snapshot(String js) {
		// Strips "update(" (7 characters) and the closing ")". The argument is a JSON string
		// literal whose content is itself the state object. For example, update("{\"me\":0}")
		// yields the text {"me":0}, and that is then parsed.
		try { return new JSONObject((String) new JSONTokener(js.substring(7, js.length() - 1)).nextValue()); }
		catch (Exception e) { throw new AssertionError(e); }
	}

	/**
	 * Exact match of fn with a single JSON-quoted string argument.
	 */
	static Predicate<String> call(String fn, String argument) { return s -> s.equals(fn + "(" + JSONObject.quote(argument) + ")"); }

	/** Hosts a table as Ann; returns its PIN once Ann is seated. */
	String host(Main a) throws Exception {
		bridge(a).start(true, "Ann", "", "");
		String info = await(a, s -> s.startsWith("info("));
		// The info call must carry the host's address and a four-digit PIN.
		assertTrue(info, info.matches("info\\(\"10\\.77\\.0\\.1 \\d{4}\"\\)"));
		JSONObject seated = update(a, s -> true);
		assertEquals("Ann", seated.getJSONArray("players").getJSONObject(0).getString("name"));
		assertEquals(0, seated.getInt("me"));
		return info.substring(16, 20);
	}

	@Test public void launchLoadsThePageAndKeepsTheId() {
		Main first = launch();
		assertEquals("file:///android_asset/index.html", shadowOf(first.web).getLastLoadedUrl());
		assertNotNull(bridge(first));
		// Two of the sound samples the activity must have loaded.
		assertTrue(first.samples.containsKey("tap") && first.samples.containsKey("bert_deal"));
		// A second launch on the same device reads back the same install id.
		assertEquals(first.id, launch().id);
	}

	@Test public void playersHostJoinByAddressAndByDiscovery() throws Exception {
		Main a = launch(), b = phone("phone-b"), c = phone("phone-c"), d = phone("phone-d");
		bridge(c).start(false, "Cy", "", "1234");
		// An empty address means discovery. With no table hosted yet, it fails.
		await(c, call("fail", "No table found. Enter the host’s IP address manually."));
		String pin = host(a);
		bridge(b).start(false, "Bob", "10.77.0.1", pin);
		assertEquals(1, update(b, s -> true).getInt("me"));
		// Cy retries by discovery after the host is up. The info call shows it found the host's
		// address.
		bridge(c).start(false, "Cy", "", pin);
		await(c, call("info", "10.77.0.1 " + pin));
		assertEquals(2, update(c, s -> true).getInt("me"));
		update(a, s -> s.optJSONArray("players").length() == 3);
		// Picks whichever of 1000 and 1001 differs from the real PIN, so the join is certain to be
		// refused.
		bridge(d).start(false, "Di", "10.77.0.1", pin.equals("1000") ? "1001" : "1000");
		await(d, call("fail", "Check the PIN and make sure the host is running Red Chip 0.7."));
	}

	@Test public void lobbyMovesAndTheDealChangeTheNextUpdate() throws Exception {
		Main a = launch(), b = phone("phone-b"), c = phone("phone-c");
		String pin = host(a);
		bridge(b).start(false, "Bob", "10.77.0.1", pin);
		assertEquals(1, update(b, s -> true).getInt("me"));
		bridge(c).start(false, "Cy", "10.77.0.1", pin);
		update(a, s -> s.optJSONArray("players").length() == 3);
		bridge(a).act("party");
		assertTrue(update(a, s -> true).getBoolean("party"));
		bridge(a).act("start");
		int dealer = update(a, s -> s.optString("phase").equals("ready")).getInt("dealer");
		// Seat index to phone, by join order: Ann 0, Bob 1, Cy 2.
		Main[] seats = { a, b, c };
		bridge(seats[dealer]).act("deal");
		int red = 0;
		for (int k = 0; k < 3; ++k) {
			JSONObject s = update(seats[k], x -> x.optString("phase").equals("play"));
			// The dealer gets no chip. Exactly one other seat gets red and the rest black.
			if (k == dealer) assertEquals("", s.getString("chip"));
			else if (s.getString("chip").equals("red")) ++red;
			else assertEquals("black", s.getString("chip"));
		}
		assertEquals(1, red);
	}

	@Test public void aDroppedConnectionGoesOfflineThenResumes() throws Exception {
		Main a = launch(), b = phone("phone-b");
		String pin = host(a);
		bridge(b).start(false, "Bob", "10.77.0.1", pin);
		update(b, s -> true);
		// Closing the client underneath the phone makes it report offline. It then reconnects and
		// gets the same seat back.
		b.client.close();
		await(b, call("offline", "Reconnecting to the table…"));
		assertEquals(1, update(b, s -> true).getInt("me"));
	}

	@Test public void leaveClosesTheTableBackAsksThePageAndExitFinishes() throws Exception {
		Main a = launch();
		host(a);
		Link.Server table = a.server;
		bridge(a).leave();
		assertNull(a.server);
		assertTrue(table.ss.isClosed());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key is handed to the page rather than closing the activity.
		assertEquals("back()", shadowOf(a.web).getLastEvaluatedJavascript());
		bridge(a).exitApp();
		assertTrue(a.isFinishing());
	}

	@Test public void soundsPlayAndSettingsLastAcrossLaunches() {
		Main m = launch();
		bridge(m).choose("rosa");
		bridge(m).preferenceSet("off");
		// Both settings are read back by freshly launched activities, so they are stored beyond
		// the activity.
		assertEquals("rosa", bridge(launch()).announcer());
		assertEquals("off", bridge(launch()).preference());
		// Stands in for the device's decoder: every sample is reported loaded.
		SoundPool.OnLoadCompleteListener decoded = ReflectionHelpers.getField(shadowOf(m.pool), "listener");
		// Each sample is marked loaded, through the listener the shadow pool holds, so that play
		// calls go through.
		for (int id : m.samples.values()) decoded.onLoadComplete(m.pool, id, 0);
		bridge(m).say("rosa_deal", 300);
		bridge(m).sound("tap");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		bridge(m).sound("deal");
		List<?> played = ReflectionHelpers.getField(shadowOf(m.pool), "playedSounds");
		float[] volumes = new float[played.size()];
		for (int k = 0; k < volumes.length; ++k) volumes[k] = ReflectionHelpers.getField(played.get(k), "leftVolume");
		// Three plays are expected in total: the first two at full volume and the third at 0.28.
		assertArrayEquals(new float[] { 1f, 1f, .28f }, volumes, 0);
	}
}
