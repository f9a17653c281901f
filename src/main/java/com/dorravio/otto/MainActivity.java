/*
 * Hosts a single full-screen WebView that shows a bundled HTML app in Japanese or English and
 * exposes a JavaScript bridge named "Bridge". Through the bridge the page can read the build type
 * and API host, open outside URLs after a confirmation dialog, and start a firmware upload.
 * isFirmUploading is shared with FirmwareUploadThread: the bridge sets it, and the thread clears
 * it when done. A MulticastReceiveThread started in onCreate reports discovered devices to the
 * page.
 */
package com.dorravio.otto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class MainActivity extends Activity {
	public boolean isReleaseBuild;
	private String url;
	public String apiHost;
	public WebView wv;
	public boolean isFirmUploading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* check release/developing build */
        try {
            String pkgName = getPackageName();
            ApplicationInfo appInfo = getPackageManager().getPackageInfo(pkgName, 0).applicationInfo;
            // The manifest's debuggable flag, not BuildConfig, decides isReleaseBuild.
            boolean debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if(debuggable) {
            	this.isReleaseBuild = false;
            } else {
            	this.isReleaseBuild = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        /* set html path language respective */
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            this.url = "file:///android_asset/" + "index.html";
        } else {
            this.url = "file:///android_asset/" + "index_en.html";
        }
	    this.apiHost = getString(R.string.api_host);
	    
	    /* selected webview */
        setWebView();

		/* start multicast recv thread */
        MulticastReceiveThread thread = new MulticastReceiveThread(this,wv);
        thread.start();
	 }
	
	 @Override
	 public void onResume() {
	  super.onResume();
	  // Lets the page react to each return to the foreground.
	  wv.loadUrl("javascript:App.netState.onResume();");
	 }
	
	/* finish dialog */
 	private void openDialog(String msg) {
 		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 		alertDialogBuilder.setMessage(msg);
 		alertDialogBuilder.setPositiveButton("Exit",
 				new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						finish();
 					}
 				});
 		alertDialogBuilder.setNegativeButton("Cancel",
 				new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 					}
 				});
 		alertDialogBuilder.setCancelable(true);
 		AlertDialog alertDialog = alertDialogBuilder.create();
 		alertDialog.show();
 	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				openDialog("OTTOアプリを終了しますか？");
				// Returning false without calling super stops the default back action, so the
				// activity closes only through the dialog's Exit button.
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	 @SuppressLint({ "NewApi", "SetJavaScriptEnabled", "deprecation", "JavascriptInterface" })
	private void setWebView() {
	  wv = new WebView(this);
	  
	  WebSettings wvs = wv.getSettings();
	  wvs.setJavaScriptEnabled(true); // use JavaScript
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	   wvs.setDatabaseEnabled(true);
	   wvs.setDatabasePath("/data/data/" + getPackageName() + "/databases");
	   // Lets pages loaded from file: URLs make requests to any origin, such as the API host the
	   // page reads through the bridge.
	   wvs.setAllowUniversalAccessFromFileURLs(true); // setLocalFile's
	            // js can access
	  }
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// webview開発者ツール chromeで参照して見やすいらしい
			WebView.setWebContentsDebuggingEnabled(true);
		}
	  
	        wvs.setDomStorageEnabled(true);
		/* webview console */
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm){
				Log.d("otto.MainActivity.js", cm.message() +"         --From line "
		   				 + cm.lineNumber() + " of "
		   				 + cm.sourceId() );
		    	return true;
			}
	 	});
	  
	  /* open the app's pages in activity, other urls with intent browser */
	  wv.setWebViewClient(new WebViewClient() {
	   @Override
	   public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Only bundled asset pages stay in the WebView; any other link is cancelled and offered to
	    // an external browser through the confirmation dialog.
	    if (!url.startsWith("file:///android_asset/")) {
	     openBrowser(url);
	     return true;
	    }
	    view.loadUrl(url);
	    return false;
	   }
	  });
	  wv.loadUrl(this.url);
	  setContentView(wv);
	  
	  /* addl javascript callback */
	  wv.addJavascriptInterface(new JSHandler(this), "Bridge");
	 }
	   
		/* show dialog, open with browser */
		private void openBrowser(final String urlStr_) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("ブラウザに移動します。よろしいですか？");
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(urlStr_);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(browserIntent);
						}
					});
			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}

	 class JSHandler {
		 private MainActivity ac;
		 
		 public JSHandler(MainActivity ac) {
		  this.ac = ac;
		 }
		 
		 @JavascriptInterface
		 public boolean isReleaseBuild() {
		   return this.ac.isReleaseBuild;
		 }
		 
		 @JavascriptInterface
		 public String getApiHost() {
		  return this.ac.apiHost;
		 }

		/* Intentでブラウザに飛ぶ */
		@JavascriptInterface
		public boolean intentBrowser(final String urlstr) {
			openBrowser(urlstr);
			return true;
		}

		@JavascriptInterface
		public boolean firmwareUploadTo(final String host) {
		    // While an upload thread is running this returns false and starts nothing;
		    // FirmwareUploadThread clears the flag when it exits.
		    if (this.ac.isFirmUploading) {
		        return false;
		    } else {
		        this.ac.isFirmUploading = true;
		    }
		    
			// The firmware descriptor URL is the configured API host plus this path, and 9000 is
			// the device's TCP port for segment data.
			String fwHostUrl = getString(R.string.api_host) + "app/firmware/newest";
			FirmwareUploadThread thread = new FirmwareUploadThread(this.ac, this.ac.wv, host, 9000, fwHostUrl);
			thread.start();
	
			return true;
		}
		
		@JavascriptInterface
		public boolean openManual() {
	        /* set html path language respective ja or others to en */
			String url_;
	        String lang = "en";
	        // The manual path is "ja" only for Locale.JAPAN and "en" for everything else.
	        if ( Locale.JAPAN.equals(Locale.getDefault()) ) {
	            lang = "ja";
	            url_ = "http://docs.example/" + lang + "/";
	        } else {
	            url_ = "http://docs.example/" + lang + "/";
	        }
	        openBrowser(url_);
			return true;
		}
		
		@JavascriptInterface
		public boolean openLicense() {
			String url_;
	        String site = "info.example/pse-safety";
	        if ( Locale.JAPAN.equals(Locale.getDefault()) ) {
	            site = "info.example/pse-safety";
	            url_ = "http://" + site;
	        } else {
	            url_ = "http://" + site;
	        }
	        openBrowser(url_);
			return true;
		}
	}
}
