/*
 * Builds a full-screen paging dialog that cannot be cancelled, with one page per item of the first
 * channel in the host activity's RSS feed. Each page shows the item title in styled text above a
 * JavaScript-enabled WebView that renders the item's description as HTML. The web views and page
 * indicator stay hidden until the count of onPageFinished callbacks in pagesLoaded equals the page
 * count. The done button starts disabled and is enabled by reaching the last page, or by an
 * eight-second timer if no page has finished by then; pressing it calls dismissIntroDialog on the
 * activity.
 */
package com.zenbenia.InStreamPlayer;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pagingscroller.OnPageChangeListener;
import com.pagingscroller.PageIndicator;
import com.pagingscroller.Pager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntroFragment extends DialogFragment {

	Pager scroller;
	PageIndicator indicator;
	/**
	 * If set, this dialog is dismissed by the delayed runnable in onStart and then cleared, so it
	 * is dismissed at most once.
	 */
	EulaFragment hideThis = null;
	Button skipButton;
	
	/**
	 * Counts finished page loads; reset to 0 in onCreateView and compared with the page count in
	 * onPageFinished.
	 */
	int pagesLoaded;
	
	// converts an "RRGGBBAA" hex string into an ARGB color
	private int colorFromHexString(String hexColorString) {
		
		long k = Long.parseLong(hexColorString, 16);
		
		int R = (int)((k >> 24) & 0xFF);
	    int G = (int)((k >> 16) & 0xFF);
	    int B = (int)((k >> 8) & 0xFF);
	    int A = (int)(k & 0xFF);

		// Example: "FF000080" gives R=0xFF, G=0, B=0, A=0x80, so the result is 0x80FF0000, red at
		// half alpha.
		return ((A&0xFF)<<24) | ((R&0xFF)<<16)| ((G&0xFF)<<8) | B&0xFF;
		
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    //Set animation here
	    getDialog().getWindow().getAttributes().windowAnimations = R.style.fragmentDialogStyle;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setStyle(DialogFragment.STYLE_NORMAL, R.style.fragmentDialogStyle);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// hide the logo after a brief time
		Handler handler = new Handler(); 
		Runnable r = new Runnable() { 
		public void run() {     
			
			// Clearing the field after dismissing keeps a later run from dismissing the same
			// dialog again.
			if (hideThis != null) {
				hideThis.dismiss();
				hideThis = null;
			}
			
			((VideoPlayerActivity) getActivity()).logo.setVisibility(View.INVISIBLE);
		} 
		}; 
		handler.postDelayed(r, 750); 
	}

	 private final OnPageChangeListener scrollListener = new OnPageChangeListener() {
	        @Override
	        public void onPageChange(Pager scroller) {
	        	
	        	// Page indices run from 0, so the last page is count minus one; the button is only
	        	// ever enabled here, never disabled again.
	        	if (scroller.getCurrentPage() == scroller.getPageCount() - 1) {
	        		
	        		skipButton.setEnabled(true);
	        		skipButton.setClickable(true);
	        	}
	        	
	        }
	        
	        @Override
	        public void onPageCountChange(Pager scroller) {
	        }
	    };
	    
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.introfragment, container, false);
	
	pagesLoaded = 0;
	
	scroller = (Pager) view.findViewById(R.id.scroller);
	indicator = (PageIndicator) view.findViewById(R.id.indicator);
	indicator.setPager(scroller);
	
	indicator.setVisibility(View.GONE);
	
	// Both indicator colors are parsed from RRGGBBAA hex strings in resourceConfig.
	int activeColor = colorFromHexString(((VideoPlayerActivity) getActivity()).resourceConfig.marcomPageIndicatorColor);
	int inactiveColor = colorFromHexString(((VideoPlayerActivity) getActivity()).resourceConfig.marcomCurrentPageIndicatorColor);
	
	indicator.setPaintColor(activeColor, inactiveColor);
	
	LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	// With no feed, no pages are added, and only the eight-second timer can enable the done
	// button.
	if (((VideoPlayerActivity) getActivity()).resourceConfig.rssFeed != null) {
		
		NodeList itemSet = ((VideoPlayerActivity) getActivity()).resourceConfig.rssFeed.getElementsByTagName("channel");
	
		if (itemSet.getLength() > 0)
		{
	
			int marcomBGColor = colorFromHexString(((VideoPlayerActivity) getActivity()).resourceConfig.marcomBGColor);
			int marcomTextColor = colorFromHexString(((VideoPlayerActivity) getActivity()).resourceConfig.marcomTitleTextColor);
			int marcomTitleBGColor = colorFromHexString(((VideoPlayerActivity) getActivity()).resourceConfig.marcomTitleBGColor);
			// The font size string is read as hexadecimal, so "10" gives a size of 16.
			int marcomFontSize = (int)Long.parseLong(((VideoPlayerActivity) getActivity()).resourceConfig.marcomTitleFontSize, 16);
			
			// Only the first channel element is used, even if the feed has several.
			Element elem = (Element)itemSet.item(0);
			
			NodeList nodes = elem.getElementsByTagName("item");
			
			Node n;
			
			for (int i = 0; i < nodes.getLength(); i++) {

				n = nodes.item(i);
				
				String fileName = XMLParser.getValue((Element)n, "description");
				
				LinearLayout page = new LinearLayout(getActivity());
	            li.inflate(R.layout.marcom_page, page);
	            
				String title = XMLParser.getValue((Element)n, "title");
				
				TextView titleText = (TextView) page.findViewById(R.id.marcomTextView);
				titleText.setText(title);
				titleText.setTextColor(marcomTextColor);
				titleText.setBackgroundColor(marcomTitleBGColor);
				titleText.setTextSize(marcomFontSize);
				
				WebView myWebView =(WebView) page.findViewById(R.id.marcomWebView);
		        
		        // The cache is cleared, with its disk files, before each page loads.
		        myWebView.clearCache(true);
		        
		        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		        
		        myWebView.setBackgroundColor(marcomBGColor);
		        myWebView.setInitialScale(0);
		        myWebView.getSettings().setJavaScriptEnabled(true);
		        myWebView.setWebViewClient(new MyWebViewClient());
		        // The item's description text is loaded as inline HTML, not fetched from a URL.
		        myWebView.loadData(fileName, "text/html", "UTF-8");
		        
		        // Each web view stays hidden until onPageFinished has counted as many loads as
		        // there are pages.
		        myWebView.setVisibility(View.GONE);
		        
		        scroller.addPage(page);
			}
		}
	}
	
	skipButton = (Button) view.findViewById(R.id.skipIntroButton);
	skipButton.setText(getResources().getString(R.string.done));
	skipButton.setEnabled(false);
	// The button stays inactive until the last page is reached or the timer below fires.
	skipButton.setClickable(false);
	skipButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			skipButton.setClickable(false);
			((VideoPlayerActivity) getActivity()).dismissIntroDialog();
		}
	});
	
	scroller.addOnPageChangeListener(scrollListener);
	
	Rect r = new Rect();
    Window window = getActivity().getWindow();

    window.getDecorView().getWindowVisibleDisplayFrame(r);
	
	view.setMinimumWidth(r.width());
	view.setMinimumHeight(r.height());
	
	// Back presses and outside touches do not close the dialog, so the done button is the way out.
	setCancelable(false);
	
	// enable the skip button after a while...
	Handler skipHandler = new Handler(); 
	Runnable enableSkip = new Runnable() { 
	public void run() {     

		// The button is enabled here only if no page has finished loading after 8 seconds.
		if (pagesLoaded == 0) {
		
            // in case no page has finished loading
			skipButton.setEnabled(true);
    		skipButton.setClickable(true);
		}
	} 
	}; 
	skipHandler.postDelayed(enableSkip, 8000);
	
	return view;
	}

	private class MyWebViewClient extends WebViewClient {

			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any link followed inside a page opens in another activity via ACTION_VIEW;
                    // returning true stops the WebView from loading it itself.
                    Intent i = new Intent(Intent.ACTION_VIEW, 
                                    Uri.parse(url));
                            startActivity(i);
                            return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	
            	pagesLoaded++;
            	
            	// Example: with 3 pages, the third callback makes the indicator and all three web
            	// views visible at once.
            	if (pagesLoaded == scroller.getPageCount()) {
            		
                	indicator.setVisibility(View.VISIBLE);
                	
                	for (int i = 0; i < scroller.getPageCount(); i++) {
                		
                		WebView wView = (WebView) scroller.getView(i).findViewById(R.id.marcomWebView);
                		wView.setVisibility(View.VISIBLE);
                	}
            	}
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
	}
}
