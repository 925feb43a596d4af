package com.sytetra.android.FacyCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.SysHelper;

/**
 * Shows a web page inside the app; WebUrl selects a fixed page by keyword or gives a URL to load.
 */
public class InAppBrowser extends Activity {
	private static String TAG = "InAppBrowser";
	private static InAppBrowser instance = null;

	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView, messageView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_browser);

		// Must be set before initViews, which builds the WebView from this instance.
		instance = this;
		
		initViews();

		try {
			String webUrl = (String) this.getIntent().getExtras().get("WebUrl");
			if (webUrl != null) {
				// The keywords LegalNotices and PrivacyPolicy load fixed pages with a title; any
				// other value is loaded as given.
				if (webUrl.equals("LegalNotices")) {
					titleView.setText("Legal Notices");	
					webView.loadUrl("https://www.appvendor.example/docs/legal_notice.php");
				} else if (webUrl.equals("PrivacyPolicy")) {
					titleView.setText("Privacy Policy");
					webView.loadUrl("https://www.appvendor.example/docs/privacy_notice.php");
				} else
					webView.loadUrl(webUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initViews() {
		try {
			// Set up back/close buttons
			ViewGroup backButton = findViewById(R.id.vBack);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
			Button closeButton = findViewById(R.id.btClose);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			this.titleView = findViewById(R.id.tvTitle);
			this.progressBar = findViewById(R.id.vPrgBar);
			this.messageView = findViewById(R.id.tvMessage);

			// The WebView is built in code and added to webLayout, so later calls depend on
			// initViews having run.
			webView = new WebView(instance);
			webView.getSettings().setAppCacheEnabled(false);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);			
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setLightTouchEnabled(true);
			webView.getSettings().setLoadsImagesAutomatically(true);

			webView.setWebViewClient(new PageClient());

			LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout layout = findViewById(R.id.webLayout);
			layout.addView(webView, LP);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		if (instance == this)
			instance = null;
		System.gc();
		super.onDestroy();
	}

	/** Pause the activity */
	@Override
	public void onPause() {
		super.onPause();
	}

	/** Resume the activity */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Shows the loading progress bar
	 */
	private void showLoading(String message) {
		// The progress bar changes are posted to the UI thread, so they work whichever thread
		// calls them.
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the loading progress bar
	 */
	private void hideLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Handles page loading and the redirection of links.
	 */
	class PageClient extends WebViewClient {

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new page clears the error of the one before.
			messageView.setVisibility(View.GONE);
			showLoading("Loading...");
		}

		public void onPageFinished(WebView view, String url) {
			hideLoading();
		}

		/**
		 * This method intercepts links to run specific functions
		 * 
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true every time means the WebView never navigates on its own; plain links
			// are reloaded into this same view, and market links go to the store.
			Log.d(TAG, "## shouldOverrideUrlLoading..." + url);
			if (url.startsWith("play:")) { // If google play link					
				// Extract appPackage name
				String appPackage = url.replace("play:", "").split("[?]")[0];
				try {
					// Check if the game is installed
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);					
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);										

					// Open the game
					startActivity(launchIntent);
				} catch (Exception e) { // app not installed
					// A missing launch intent ends up here, and the app's store page opens instead.
					Log.d(TAG, "The game was not found on the device, proceeding to download page");
					SysHelper.openMarketStore("market://details?id=" + appPackage);
				}
			} else if (!url.startsWith("market://")) {
				view.loadUrl(url);
			} else {
				SysHelper.openMarketStore(url);
			}
			return true;
		}

		/**
		 * Shows an error message when a page fails to load
		 */
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			InAppBrowser.this.runOnUiThread(new Runnable() {
				public void run() {
					// Show error message
					messageView.setVisibility(View.VISIBLE);
					// The failure description is shown in the message view; the page area is left
					// as it is.
					messageView.setText("Error: " + description);
				}
			});
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	}
}
