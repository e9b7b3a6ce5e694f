/*
 * Loads the URL from the launching intent's "link" extra into a WebView under a custom action bar,
 * and closes itself after one minute without user interaction. onUserInteraction() re-arms the
 * timer on every touch or key. onDestroy() removes the pending callback so it cannot fire after
 * the activity is gone.
 */
package com.ixrobex.tray.pos;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixrobex.tray.pos.utils.Log;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends SherlockActivity {
	
	static final String TAG = "WebViewActivity";
	
	WebView webView;
	View mCustomView;
	
	Handler mHandler = new Handler();
	Runnable timeoutScreen = new Runnable() {
		
		@Override
		public void run() {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity_main);

		final ActionBar actionBar = getActionBar();
	   	final LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		mCustomView  = inflater.inflate( R.layout.toolbar_default, null );
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(mCustomView, lp);
		webView = (WebView)findViewById(R.id.webView);
		
        // The intent must carry extras for this line to run. A missing "link" key leaves the page
        // empty, but the timeout still runs.
        String link = getIntent().getExtras().getString("link");
        
		if(link!=null){
			startWebView(link);
		}
        
		((TextView)findViewById(R.id.header_name)).setText("Tray HQ");
		
		findViewById(R.id.home_button).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.this.finish();
			}
		});

		scheduleTimeout();
	}
	
    private void scheduleTimeout() {
		Log.v(TAG, "Schedule screen timeout in 60sec");
  		// Removing first keeps at most one pending timeout. The delay is 1*60*1000 = 60,000 ms.
  		mHandler.removeCallbacks(timeoutScreen);
  		mHandler.postDelayed(timeoutScreen, (1*60*1000));
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	mHandler.removeCallbacks(timeoutScreen);
    }

    @Override
    public void onUserInteraction() {
    	scheduleTimeout();
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	private void startWebView(String url) {
		WebViewClient client = new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Keep navigation inside this WebView
		        view.loadUrl(url);
		        return true;
		   }
		};

		// With this client, links load here and are not handed to another app.
		webView.setWebViewClient(client);
			
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The home item finishes the activity and still passes the event to the superclass.
	        case android.R.id.home:
	        	this.finish();
	            return super.onOptionsItemSelected(item);

	        default: 
	        	return super.onOptionsItemSelected(item);
	    }
	}

}
