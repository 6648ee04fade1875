/*
 * A single test writes a local HTML page into a temporary folder and starts WebActivity with the
 * page URL and a callback URL as extras. It then feeds the client's callbacks by hand. Loading the
 * page itself keeps the activity open and hides the progress bar when the page finishes. Loading
 * the callback URL with a query finishes the activity with RESULT_OK and returns that URL as the
 * result.
 */
package com.galvaren.iSupr8.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/**
 * WebActivity, started as a caller would; Robolectric's WebView loads nothing, so the
 * test makes the calls the host makes to its client while the page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void showsThePageAndReturnsTheCallbackUrlItReaches() throws Exception {
		File page = temp.newFile("page.html");
		Files.write(page.toPath(), "<html><body><img src=\"done?code=42\"></body></html>".getBytes("UTF-8"));
		String url = page.toURI().toString();
		// The callback is a file URI in the same folder that is never created; only its string is
		// compared.
		String callback = new File(temp.getRoot(), "done").toURI().toString();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		intent.putExtra(WebActivity.WEB_URL, url);
		intent.putExtra(WebActivity.WEB_CALL_BACK_URL, callback);
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView host = shadowOf(webView);
		WebViewClient client = host.getWebViewClient();
		// The page URL given as an extra must be the one loaded first.
		assertEquals(url, host.getLastLoadedUrl());
		// The progress bar shows from start until onPageFinished.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());

		// Loading the page's own URL must not count as reaching the callback.
		client.onLoadResource(webView, url);
		client.onPageFinished(webView, url);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertFalse(activity.isFinishing());

		// The callback URL with a query appended finishes the activity. The whole string, query
		// included, comes back in the "result" extra.
		client.onLoadResource(webView, callback + "?code=42");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(callback + "?code=42", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}
}
