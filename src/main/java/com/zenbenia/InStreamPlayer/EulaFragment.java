package com.zenbenia.InStreamPlayer;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class EulaFragment extends DialogFragment {
	
	Button acceptEulaButton;
	
	@Override
	public void onStart() {
		super.onStart();
		
		// hide the logo after a brief time
		Handler handler = new Handler(); 
		Runnable r = new Runnable() { 
		public void run() {     
			((VideoPlayerActivity) getActivity()).logo.setVisibility(View.INVISIBLE);
		} 
		}; 
		// The Handler is created on the thread running onStart, so the logo is hidden on that
		// thread after 750 ms.
		handler.postDelayed(r, 750); 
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.eulafragment, container, false);
	
	WebView myWebView =(WebView) view.findViewById(R.id.eulaWebView);
	myWebView.setBackgroundColor(getResources().getColor(R.color.background));
	myWebView.setWebViewClient(new MyWebViewClient());
	
	myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	
    String url = ((VideoPlayerActivity) getActivity()).resourceConfig.eulaTabletURL;
    
    if (url.startsWith("file:///")) {
        // load EULA from assets
        url = "file:///android_asset/" + url.substring(8);
    }
    
	// Surrounding whitespace is removed only now, after the prefix check above.
	myWebView.loadUrl(url.trim());
	
	acceptEulaButton = (Button) view.findViewById(R.id.acceptEula);
	acceptEulaButton.setEnabled(true);
	acceptEulaButton.setBackgroundColor(getResources().getColor(R.color.systemblue));
	acceptEulaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Turning off clicks on the first tap keeps repeated taps from calling
				// dismissEulaDialog more than once.
				acceptEulaButton.setClickable(false);
				((VideoPlayerActivity) getActivity()).dismissEulaDialog();
			}
		});

	// Sizing the view to the decor view's visible frame makes the dialog cover the visible window
	// area.
	Rect r = new Rect();
    Window window = getActivity().getWindow();

    window.getDecorView().getWindowVisibleDisplayFrame(r);
	
	view.setMinimumWidth(r.width());
	view.setMinimumHeight(r.height());
	// Back presses and outside touches do not close the dialog, so the accept button is the way
	// out.
	setCancelable(false);
	
	return view;
	}

	private class MyWebViewClient extends WebViewClient {

			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView follow links itself, inside the dialog.
                    return false;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            }
            
	}
}
