/*
 * Shows a full-screen WebView that loads the URL passed in the WEB_URL extra, with JavaScript on,
 * and hides the progress bar once the page finishes or fails. When a WEB_CALL_BACK_URL extra is
 * given, every resource the page loads is checked against it. The first URL that starts with it is
 * returned as the "result" extra with RESULT_OK, and the activity finishes. The caller receives
 * that result only if it started this activity for a result.
 */
package com.galvaren.iSupr8.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galvaren.iSupr8.R;

public class WebActivity extends FlurryActivity {
	
	private static final String TAG = "WebActivity";
	public static final String WEB_CALL_BACK_URL = "CALLBACK_URL";
	public static final String WEB_URL = "URL";
	public static final String WEB_ISUPR8_TERMS_URL = "http://app.example/terms";
	
	private WebView webView;
	private ProgressBar progressBar;
	private String callBackUrl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        // Android requires window features to be requested before setContentView, or it throws, so
        // this must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition (R.anim.appear, R.anim.disappear);
        setContentView(R.layout.web_view);
        
        
        
        webView = (WebView) findViewById(R.id.webview);
        // The client below is installed before loadUrl at 89, so every load of the first page
        // passes through it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setClickable(false);
        webView.setWebViewClient(
        		new WebViewClient() {
        			@Override
        		    public boolean shouldOverrideUrlLoading(WebView view, String url){
        		        logD(TAG, "shouldOverrideUrlLoading url = " + url);
        		        // Returning false lets this WebView follow every link itself instead of
        		        // handing it to another app.
        		        return false;
        		    }
        			
        			// Return the loaded url as the result once the callback url is reached
        			@Override 
        			public void onLoadResource(WebView view, String url)
        			{
        				// Both strings must be non-empty, so without a callback URL extra the
        				// activity never finishes on its own and stays until the user leaves.
        				if(callBackUrl!=null && callBackUrl.length()!=0 && 
        						url!=null && url.length()!=0) {		        		    	
        					if(url.startsWith(callBackUrl)) {    		    		            		    		        	        		    	
            		    		logD(TAG, "onLoadResource url = " + url);
            		    		Bundle bundle = new Bundle();
            		    		bundle.putString("result", url);
            		    		Intent resultIntent = new Intent();
            		    		resultIntent.putExtras(bundle);
            		    		setResult(RESULT_OK,resultIntent);
            		    		finish();	    		    		
        		    	}
        		    }    			
			    }

			    @Override
			    public void onPageFinished(WebView view, String url) {			        	
			        logD(TAG, "onPageFinished url = " + url);
			        // progressBar is assigned at 91, after loadUrl; WebViewClient callbacks arrive
			        // on the UI thread after onCreate returns, so the field is set by then.
			        progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {			        	
					logD(TAG,"onReceivedError failingUrl = " + failingUrl);
					progressBar.setVisibility(View.GONE);
				}
			}
        );
        
        
        String url = getIntent().getStringExtra(WEB_URL);
        // The client reads the callBackUrl field when each callback runs, so setting it here,
        // after the client was created but before loading, is enough.
        callBackUrl = getIntent().getStringExtra(WEB_CALL_BACK_URL);

        
        logD(TAG, "Loading url = " + url);
        logD(TAG, "callback url= " + callBackUrl);
        
        webView.loadUrl(url);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}
	



}
