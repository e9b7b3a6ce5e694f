/*
 * Checks that Utils.loadHTMLFile starts WebViewActivity with the page's URL, that the activity
 * loads that URL with JavaScript on, and that its custom header view is the one in the action bar.
 * The activity is built from the very intent the caller started, and its home button finishes it.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrobex.tray.pos.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A page opened with Utils.loadHTMLFile shows in WebViewActivity under its action bar. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void loadHTMLFileShowsThePageUnderTheActionBar() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "http://localhost:8089/help.html";
		Utils.loadHTMLFile(caller, url);
		// The started intent is only recorded, not launched, so the test builds WebViewActivity
		// from that same intent.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The header is found through mCustomView, which must be the view installed as the action
		// bar's custom view.
		assertSame(activity.mCustomView, activity.getActionBar().getCustomView());
		assertEquals("Tray HQ", ((TextView) activity.findViewById(R.id.header_name)).getText().toString());

		activity.findViewById(R.id.home_button).performClick();
		// The home button closes the page by finishing the activity.
		assertTrue(activity.isFinishing());
	}
}
