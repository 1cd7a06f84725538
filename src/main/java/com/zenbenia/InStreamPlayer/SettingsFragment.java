/*
 * Shows the settings panel and saves its choices. onCreateView loads the remote channel-config
 * flag and URL, plus the data-collection opt-out, from the hosting activity's preferences into the
 * views, and keeps the starting flag and URL in fields. onStop writes the view values back, copies
 * the remote flag to the activity, and compares against those starting values to decide whether to
 * download the channel config again or reload channels. onClick opens the quick start or about
 * page in a WebViewFragment over the settings, or starts a feedback email. Every path casts
 * getActivity() to VideoPlayerActivity.
 */
package com.zenbenia.InStreamPlayer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private EditText mChannelsUrl;
	private MySwitch mRemoteConfigSwitch;
	private MySwitch mOptOutSwitch;
	/**
	 * The starting URL and flag from onCreateView; onStop compares against them to detect a change
	 * made while the panel was open.
	 */
	private String mChannelConfigUrl;
	private boolean mUseChannelConfig;

	public SettingsFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settingsfragment, container, false);
		
		LinearLayout theLayout = ((LinearLayout)view.findViewById(R.id.quickstart));
		theLayout.setOnClickListener(this);
		
		theLayout = ((LinearLayout)view.findViewById(R.id.feedback));
		theLayout.setOnClickListener(this);
		
		theLayout = ((LinearLayout)view.findViewById(R.id.abouthaivision));
		theLayout.setOnClickListener(this);
		
		PlayerApplication app = (PlayerApplication) getActivity().getApplication();
		
		TextView versionText = (TextView) view.findViewById(R.id.versiontext);
		versionText.setText(app.getBuildLabelText());
		
        mChannelConfigUrl = ((VideoPlayerActivity) getActivity()).getPrefs().getString("channelList","");
        mUseChannelConfig = ((VideoPlayerActivity) getActivity()).getPrefs().getBoolean("remoteConfig",false);
        
        mChannelsUrl = (EditText) view.findViewById(R.id.ccurl);
        mRemoteConfigSwitch = (MySwitch) view.findViewById(R.id.ccswitch);
        // mOptOutSwitch is used for the opt in opt out
        mOptOutSwitch = (MySwitch) view.findViewById(R.id.optoutswitch);
        
        // The URL box is editable only while remote config is on, both here and through the
        // listener below.
        mRemoteConfigSwitch.setChecked(mUseChannelConfig);
        mChannelsUrl.setEnabled(mUseChannelConfig);
        
        mRemoteConfigSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mChannelsUrl.setEnabled(isChecked);
			}        		
        });
        mChannelsUrl.setText(mChannelConfigUrl);
       
        SharedPreferences prefs = ((VideoPlayerActivity) getActivity()).getPrefs();
        boolean optedOut = prefs.getBoolean("dataCollectionOptOut", false);
        // if we opted out, then the toggle is flipped or unchecked so invert the opt out to set
        // the display
        mOptOutSwitch.setChecked(!optedOut);
		
		return view;
	}
	
	@Override
	public void onStop() {
		super.onStop();        		
		InputMethodManager imm = (InputMethodManager) getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the edited URL is read and saved.
        imm.hideSoftInputFromWindow(mChannelsUrl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // cUrl is compared untrimmed with the starting URL, so while remote config stays on,
        // changing only surrounding spaces still counts as a change and starts a new download.
        // Remote config on before and after with the same URL downloads nothing.
        String cUrl = mChannelsUrl.getEditableText().toString();
        // toString() does not return null here, so only an empty or all-whitespace URL forces the
        // switch off, and that forced value is what gets saved and copied to the activity. The
        // opt-out is stored as the inverse of its switch, matching how onCreateView displays it.
        if ( (cUrl == null) || (cUrl.trim().equalsIgnoreCase("")) ) {
        	// If they clear out the remote config URL causing us not to download anything,
        	// force the remote config to false
        	mRemoteConfigSwitch.setChecked(false);
        }
		((VideoPlayerActivity) getActivity()).getPrefs().edit().
			putBoolean("dataCollectionOptOut", !mOptOutSwitch.isChecked()).commit();
		((VideoPlayerActivity) getActivity()).getPrefs().edit().
			putBoolean("remoteConfig", mRemoteConfigSwitch.isChecked()).commit();
		((VideoPlayerActivity) getActivity()).remoteConfig = mRemoteConfigSwitch.isChecked();
		((VideoPlayerActivity) getActivity()).getPrefs().edit().
			putString("channelList", mChannelsUrl.getEditableText().toString()).commit();
		
		// Reload the channels so that if the user changes the config, it will come out right
		if ( ((VideoPlayerActivity) getActivity()).remoteConfig ) {
			
			// Download again only when remote config was just turned on or the URL changed.
			if ( !mUseChannelConfig || !mChannelConfigUrl.equals(cUrl) ) {
			
				((VideoPlayerActivity) getActivity()).addChannelIcon.setVisibility(View.INVISIBLE);
				((VideoPlayerActivity) getActivity()).startReadConfigTask();
				
			}
			
		}
		else {
			// Turning remote config off shows the add-channel icon again and reloads the channels;
			// if it was already off, nothing is reloaded.
			if ( mUseChannelConfig ) { 
				((VideoPlayerActivity) getActivity()).addChannelIcon.setVisibility(View.VISIBLE);
				// Twice: the first pass still filters with the adapter's previous remote flag.
				((VideoPlayerActivity) getActivity()).readChannels();
				((VideoPlayerActivity) getActivity()).readChannels();
			}			
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId() ) {
		case R.id.quickstart:
		{
			// Each row first hides the keyboard that the URL box may have opened.
			InputMethodManager imm = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mChannelsUrl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		
	
	        // The page is added over the settings inside settingsframelayout and placed on the
	        // back stack; it is also pushed on the activity's own fragmentStack, so both stacks
	        // gain one entry per tap.
	        FragmentManager fragmentManager = getFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        WebViewFragment fragment = new WebViewFragment();
	        fragmentTransaction.add(R.id.settingsframelayout, fragment);
	        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        fragmentTransaction.addToBackStack(null);
	        
	        ((VideoPlayerActivity) getActivity()).fragmentStack.push(fragment);
	        
	        // The URL and title come from the loaded resource config and are set before commit and
	        // before the activity is told to show the fragment.
	        fragment.setURLContent(((VideoPlayerActivity) getActivity()).resourceConfig.quickStartTabletURL);
	        fragment.setTitle(getResources().getString(R.string.quickstart));
	        
	        fragmentTransaction.commit();
	        ((VideoPlayerActivity) getActivity()).showFragment(fragment);
		}
			break;
		case R.id.feedback:
		{
			InputMethodManager imm = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mChannelsUrl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        
	        // Hide the settings fragment
	        ((VideoPlayerActivity) getActivity()).hideFragment();
			// The settings are hidden before the chooser opens. The recipient is
			// resourceConfig.feedbackEmail, which is null if the config had no "feedbackemail"
			// value.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "InStream Feedback");
		    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String [] {((VideoPlayerActivity) getActivity()).resourceConfig.feedbackEmail});
		    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		    sendIntent.setType("text/html");
		    startActivity(Intent.createChooser(sendIntent, "Choose Email Application"));
		}
			break;
		case R.id.abouthaivision:
		{
			InputMethodManager imm = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mChannelsUrl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        
	        // Same steps as the quick start row, with the about page URL and title.
	        FragmentManager fragmentManager = getFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        WebViewFragment fragment = new WebViewFragment();
	        fragmentTransaction.add(R.id.settingsframelayout, fragment);
	        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        fragmentTransaction.addToBackStack(null);
	        
	        ((VideoPlayerActivity) getActivity()).fragmentStack.push(fragment);
	        
	        fragment.setURLContent(((VideoPlayerActivity) getActivity()).resourceConfig.aboutTabletURL);
	        fragment.setTitle(getResources().getString(R.string.about));
	        
	        fragmentTransaction.commit();
	        ((VideoPlayerActivity) getActivity()).showFragment(fragment);
	        	        
		}
			break;
		}
	}
}
