package uk.dralarix.table;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	static Main launch() {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uk.dralarix.table");
		return Robolectric.buildActivity(Main.class, start).setup().get();
	}

	@Test public void launchLoadsThePageAndKeepsTheId() {
		Main first = launch();
		assertEquals("file:///android_asset/index.html", shadowOf(first.w).getLastLoadedUrl());
		assertTrue(shadowOf(first.w).getJavascriptInterface("Native") instanceof Main.Bridge);
		assertTrue(first.samples.containsKey("tap") && first.samples.containsKey("bert_deal"));
		assertEquals(first.id, launch().id);
	}
}
