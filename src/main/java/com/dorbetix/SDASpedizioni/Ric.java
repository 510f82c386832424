/*
 * Shows the tracking history for the code passed in the "link" extra. onCreate sets up the screen
 * and starts AddStringTask, which posts the code to a remote tracking page, keeps the matching
 * table rows, rewrites them into simple HTML and loads that into the WebView on the UI thread.
 * When the response lacks the expected markup, a not-found toast is shown. An IOException shows
 * either a connection toast or an error toast. The screen closes through a synthetic back key,
 * which onKeyDown turns into RESULT_OK so that Home rebuilds its list.
 */
package com.dorbetix.SDASpedizioni;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class Ric extends Activity {
	private static final String MY_PREFERENCES = "MyPref";
	private WebView mWebView;
	private ProgressBar mProgress;
	/**
	 * The field is static, so the task reads the code set by the most recent onCreate.
	 */
	private static String link;
	private Toast toastConnessione;
	private Toast toastErrore;
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tele);
        link = getIntent().getStringExtra("link");
        setTitle("Spedizione: "+link);
        
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        // Both toasts are built here, on the main thread, and reused later by the task.
        toastConnessione = Toast.makeText(this, "Impossibile completare l'azione senza una connessione dati", Toast.LENGTH_LONG);
        toastConnessione.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
        toastErrore = Toast.makeText(this, "Errore", Toast.LENGTH_LONG);
        toastErrore.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
       
		
		AdView adView = (AdView) this.findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
	
        mWebView = (WebView) findViewById(R.id.sito);
        // With no network, a synthetic back key closes the screen with RESULT_OK. The rest of
        // onCreate still runs, including starting the task.
        if (!isConnected(this)) dispatchKeyEvent(new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links clicked inside the page load in this WebView, not in an external browser.
                view.loadUrl(url);
                return true; // then it is not handled by default action
            }
            @Override
            @SuppressLint("NewApi")
			public void onPageFinished(WebView view, String url) {
            // The progress bar is hidden once any page, including the tracking HTML loaded by the
            // task, finishes loading.
            mProgress.setVisibility(View.INVISIBLE);}
        });
        new AddStringTask().execute();    
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// Home's onActivityResult rebuilds its screen on RESULT_OK, so every back press, real
        	// or synthetic, triggers that rebuild.
        	setResult(RESULT_OK, null);
            finish();
        } 

        return super.onKeyDown(keyCode, event);
    }
	 private boolean isConnected(Context context) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo mWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A network counts as connected when either the mobile or the Wi-Fi network reports
			// CONNECTED; null info for a type counts as not connected.
			if ((mMobileInfo!=null&&State.CONNECTED.equals(mMobileInfo.getState()))||(mWifiInfo!=null&&State.CONNECTED.equals(mWifiInfo.getState())))
				return true;
			else
				return false;
			 }
	 @SuppressLint("NewApi")
	class AddStringTask extends
		AsyncTask<Void, String, Void> {
			@Override
	  		protected Void doInBackground(Void... unused) {

	  			
	  			try {
	  			// The code is placed into the query string as given, and the request is sent as a
	  			// POST with a 30-second timeout.
	  			Document docs = Jsoup
	  					.connect("http://www.sda.it/SITO_SDA-WEB/dispatcherHol?execute2=ActionTracking.doGetSpedizioneSelfTrck&id_cliente=000000000000&id_ldv="+link)
	  					.timeout(30000).post();
	  			// Only a response containing "errore" and at least four tables is parsed for
	  			// results. Any other response is reported as code not found, and the screen closes.
	  			Elements maintables = docs.select("table");
	  			if (docs.toString().contains("errore") && maintables.size() > 3){
	 	  			    String s = "";
	 	  		     
	 	  			     StringBuilder  code = new StringBuilder();
	 	  			 
	 	  			      // The fourth table holds the tracking rows. Starting at 1 skips the
	 	  			      // first row, and only rows marked rowpari or rowdispari are kept.
	 	  			      Elements tableElements =maintables.get(3).select("tr");
	 	  			    	String p= "";
	 	   					for (int i = 1; i < tableElements.size(); i++) {
	 	   					
	 	   					   if(tableElements.get(i).toString().contains("rowpari")||tableElements.get(i).toString().contains("rowdispari")){
	 	   					   Element row = tableElements.get(i);
	 	   					    p = p+row.toString();}
	 	   					   
	 	   				   
	 	   					}
	 	   					// Example: <tr class="rowpari"><td>A</td><td>B</td></tr> becomes <p
	 	   					// class="rowpari"><c>A</c> - <c>B</c> - </p><hr>, so each row prints
	 	   					// as dash-separated cells followed by a rule.
	 	   					s=p.replaceAll("<tr", "<p").replaceAll("</tr>", "</p><hr>").replaceAll("<td", "<c").replaceAll("</td>", "</c> - ");
	 	   					// clean keeps the basic whitelist plus the custom c and hr tags. Other
	 	   					// tags are removed and their text kept, and attributes not on the
	 	   					// whitelist, such as class, are dropped.
	 	   					s=Jsoup.clean(s, Whitelist.basic().addTags("c", "hr"));
	 	   					code.append(s);
	 	   					
	 	   					// WebView calls must run on the main thread, so the load is posted
	 	   					// there from this background thread.
	 	   					runOnUiThread(new Runnable() {
	 						    public void run() {
	 			    				mWebView.loadDataWithBaseURL(null, code.toString(), "text/html", "utf-8", "about:blank");
	 						    }
	 						});
	 	   					
	 	  			        return null;}
	 	  			// The toast and the back key are posted to the main looper: this background
	 	  			// thread has none, and the back key closes the screen.
	 	  			Handler handler = new Handler(Looper.getMainLooper());
	 	  			handler.post(new Runnable() {
	 					    public void run() {
	 					        Toast crono = Toast.makeText(Ric.this, "Codice non trovato!", Toast.LENGTH_LONG);
	  				  			crono.show();
	  				  			dispatchKeyEvent(new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	 					        }
	 					});
	 	  			   
	 	  			return null;

	  
	  				} catch (IOException e) {
	  					// The IOException is split by connectivity. Offline, the connection toast
	  					// is shown and the screen closes. Otherwise the error toast is shown and
	  					// the screen stays open.
	  					if(!isConnected(Ric.this)){
	  						
	  						toastConnessione.show();
	  						runOnUiThread(new Runnable() {
	  						    public void run() {
	  						    	dispatchKeyEvent(new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	  						    }
	  						});
	  					}else
	  					{
	  						
	  						toastErrore.show();	
			  			
	  					}
	  					return null;
	  				}
	  			
	  			
	  			
	  		}}

}
