/*
 * Hosts a local HTML page in a WebView and links it to native audio and the LAN game. JavaScript
 * calls Bridge; start runs connect on a new thread, which either opens a Link.Server with a new
 * Table and joins it over loopback, or finds or uses a remote host. It then loops, handing the
 * latest action from act to Link.Client.poll and pushing results back through send into the page's
 * fail, info, update and offline functions. The generation counter is shared state that retires
 * older connect threads and drops their stale UI calls. Audio uses a two-stream SoundPool, with
 * effects from cue and voice lines from speak, which lowers the effect's volume while speaking.
 */
package uk.dralarix.table;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class Main extends Activity {
	/**
	 * id is a per-install UUID used both as the handshake session and as the host id given to
	 * Table.
	 */
	WebView web; String id;
	/**
	 * samples maps an asset name without ".wav" to its SoundPool id. loaded fills only from the
	 * load-complete listener, so sounds still decoding are skipped rather than played.
	 */
	SoundPool pool; final Map<String, Integer> samples = new HashMap<>(); final Set<Integer> loaded = new HashSet<>();
	final Handler audioHandler = new Handler(Looper.getMainLooper());
	/**
	 * stream and spoken hold the current effect and voice stream ids, with 0 for none. duckUntil
	 * is an elapsedRealtime deadline during which new effects start quieter.
	 */
	int stream, spoken; boolean active; long duckUntil;
	void speak(String file, int delay) {
		// Removing callbacks cancels any voice still waiting on its delay, so only the latest say
		// call can play.
		audioHandler.removeCallbacksAndMessages(null); if (pool == null) return;
		if (spoken != 0) { pool.stop(spoken); spoken = 0; }
		duckUntil = 0;
		// An empty file name only stops the voice.
		if (file.isEmpty()) return;
		// Ducks the current effect while the voice line plays.
		audioHandler.postDelayed(() -> { Integer sample = samples.get(file); if (pool == null || !active || sample == null || !loaded.contains(sample)) return; if (stream != 0) pool.setVolume(stream, .24f, .24f); spoken = pool.play(sample, 1, 1, 2, 0, 1); duckUntil = SystemClock.elapsedRealtime() + 2100; }, delay);
	}
	void initAudio() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC); AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		// One stream for an effect and one for a voice; voice plays at priority 2, above effects
		// at 1.
		pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build();
		pool.setOnLoadCompleteListener((p, sample, status) -> { if (status == 0) loaded.add(sample); });
		// fx and voice share one map, so a voice file with the same name as an effect replaces it.
		// An exception while listing a folder ends all loading.
		try { for (String group : new String[] { "fx", "voice" }) for (String f : getAssets().list(group)) try (AssetFileDescriptor afd = getAssets().openFd(group + "/" + f)) { samples.put(f.replace(".wav", ""), pool.load(afd, 1)); } } catch (Exception e) { Log.w("DralaRix", "Sound load failed", e); }
	}
	/**
	 * Each cue stops the previous effect, and an empty key also silences the voice. Example: a
	 * voice starts at t=0, so an effect cued at t=1000 plays at 0.28, and one cued at t=2200 plays
	 * at full volume.
	 */
	void cue(String file) { if (pool == null) return; if (file.isEmpty()) speak("", 0); if (stream != 0) { pool.stop(stream); stream = 0; } Integer sample = samples.get(file); float v = SystemClock.elapsedRealtime() < duckUntil ? .28f : 1f; if (active && sample != null && loaded.contains(sample)) stream = pool.play(sample, v, v, 1, 0, 1); }
	/**
	 * With active false, a voice posted before the pause does not play when its delay ends.
	 */
	@Override public void onPause() { active = false; cue(""); super.onPause(); }
	@Override public void onResume() { super.onResume(); active = true; }
	volatile Link.Client client; volatile Link.Server server; WifiManager.MulticastLock multicastLock; WifiManager.WifiLock wifiLock;
	/**
	 * Incremented by stopGame; a connect thread keeps working only while its captured value still
	 * matches.
	 */
	volatile int generation;
	/**
	 * Holds at most one unsent action; a newer act call overwrites it.
	 */
	final Object signal = new Object(); volatile String pending = "";
	@SuppressWarnings("deprecation") @Override public void onCreate(Bundle b) {
		// The default is a fresh UUID, saved back so later launches reuse it.
		super.onCreate(b); initAudio(); id = getPreferences(MODE_PRIVATE).getString("id", UUID.randomUUID().toString());
		getPreferences(MODE_PRIVATE).edit().putString("id", id).apply();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().setStatusBarColor(0xff062820); getWindow().setNavigationBarColor(0xff062820);
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// The multicast lock stops Wi-Fi from filtering incoming multicast packets. If it cannot
		// be taken, discovery relies on what the device delivers anyway.
		try { multicastLock = wifi.createMulticastLock("dralarix"); multicastLock.acquire(); } catch (Exception ignored) {}
		web = new WebView(this); setContentView(web); web.setBackgroundColor(0xff062820); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowContentAccess(false);
		// Returning true blocks every navigation away from the loaded page.
		web.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; } }); web.setWebChromeClient(new WebChromeClient());
		web.addJavascriptInterface(new Bridge(), "Native"); web.loadUrl("file:///android_asset/index.html");
	}
	// Prefers a site-local IPv4 address on a wlan interface.
	String address() { try { String fallback = ""; for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) for (InetAddress a : Collections.list(ni.getInetAddresses())) if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) { if (ni.getName().startsWith("wlan")) return a.getHostAddress(); fallback = a.getHostAddress(); } return fallback; } catch (Exception e) { return ""; } }
	class Bridge {
		@JavascriptInterface public void exitApp() { runOnUiThread(Main.this::finish); }
		@JavascriptInterface public String announcer() { return getPreferences(MODE_PRIVATE).getString("announcer", "bert"); }
		@JavascriptInterface public void choose(String voice) { getPreferences(MODE_PRIVATE).edit().putString("announcer", voice).apply(); }
		@JavascriptInterface public void say(String file, int delay) { runOnUiThread(() -> speak(file, delay)); }
		@JavascriptInterface public void sound(String key) { runOnUiThread(() -> cue(key)); }
		@JavascriptInterface public String preference() { return getPreferences(MODE_PRIVATE).getString("sound", "auto"); }
		@JavascriptInterface public void preferenceSet(String value) { getPreferences(MODE_PRIVATE).edit().putString("sound", value).apply(); }
		/**
		 * stopGame bumps generation before g is read, so the new thread owns the current
		 * generation and older threads see a mismatch.
		 */
		@JavascriptInterface public void start(boolean host, String name, String address, String table) { stopGame(); int g = generation; new Thread(() -> connect(g, host, name, address, table)).start(); }
		@JavascriptInterface public void leave() { stopGame(); }
		/**
		 * Runs on the JavaScript bridge thread; notifyAll wakes the poll loop's 100 ms wait so the
		 * action goes out at once.
		 */
		@JavascriptInterface public void act(String a) { synchronized (signal) { pending = a; signal.notifyAll(); } }
	}
	/**
	 * quote turns the payload into a JavaScript string literal; the generation check drops
	 * messages from a game already left.
	 */
	void send(int g, String fn, String p) { runOnUiThread(() -> { if (g == generation) web.evaluateJavascript(fn + "(" + JSONObject.quote(p) + ")", null); }); }
	/**
	 * Synchronized with connect's registration blocks, so a leave cannot slip between the check
	 * and the assignment. Closing the client makes a blocked poll throw, ending that thread.
	 */
	synchronized void stopGame() { ++generation; if (server != null) server.close(); server = null; if (client != null) client.close(); client = null; pending = ""; }
	void connect(int g, boolean host, String name, String requestedHost, String requestedTable) {
		String destination = requestedHost, table = requestedTable;
		// The PIN is 1000–9999: nextInt(9000) gives 0–8999, plus 1000. The generation is checked
		// again under the lock so a leave during setup creates no server.
		if (host) { destination = address(); table = Integer.toString(new SecureRandom().nextInt(9000) + 1000); if (destination.isEmpty()) { send(g, "fail", "Connect to home Wi-Fi first."); return; } try { synchronized (this) { if (g != generation) return; server = new Link.Server(new Table(id, table)); } } catch (Exception e) { send(g, "fail", "Unable to open the table. Close any other host and retry."); return; } }
		else if (destination.isEmpty()) destination = Link.find();
		if (destination.isEmpty()) { send(g, "fail", "No table found. Enter the host’s IP address manually."); return; }
		// info gives the page the address and PIN to share with other players.
		send(g, "info", destination + " " + table); String last = ""; boolean joined = false;
		// The host joins its own server over loopback. The outer loop reconnects after errors
		// until the generation changes.
		while (g == generation) try (Link.Client client = new Link.Client(host ? "127.0.0.1" : destination, id, table, name)) {
			// Registering lets stopGame close the client. Clearing last makes the first reply
			// after a reconnect always reach the page.
			synchronized (this) { if (g != generation) return; this.client = client; last = ""; }
			while (g == generation) {
				// Taking and clearing under the lock sends each action once.
				String action; synchronized (signal) { action = pending; pending = ""; }
				String response = client.poll(action); JSONObject object = new JSONObject(response);
				if (object.has("error")) {
					String message = object.getString("error");
					// Replaces this one message with a hint that also names the required version.
					if (message.equals("Check the table PIN.")) message = "Check the PIN and make sure the host is running Red Chip 0.7.";
					send(g, "fail", message);
					return;
				}
				joined = true;
				// Sends an update when the state changed or an action was just sent, so an action
				// still gets its reply even if the state is the same.
				if (!response.equals(last) || !action.isEmpty()) send(g, "update", response); last = response;
				// Checking pending under the lock avoids missing a notify that came after the
				// take. The 100 ms cadence stays well inside the server's 4 s read timeout.
				synchronized (signal) { if (pending.isEmpty()) signal.wait(100); }
			}
		} catch (Exception e) { if (!joined) { send(g, "fail", "Couldn’t connect. Check the host address and Wi-Fi."); return; } send(g, "offline", "Reconnecting to the table…"); try { Thread.sleep(650); } catch (Exception ignored) {} }
	}
	/**
	 * Back is handled by the page's own back() function.
	 */
	@Override public void onBackPressed() { web.evaluateJavascript("back()", null); }
	/**
	 * stopGame first ends the network threads. speak("", 0) cancels a delayed voice before the
	 * pool is released.
	 */
	@Override public void onDestroy() { stopGame(); speak("", 0); if (multicastLock != null && multicastLock.isHeld()) multicastLock.release(); if (pool != null) { pool.release(); pool = null; } web.destroy(); super.onDestroy(); }
}
