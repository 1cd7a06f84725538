/*
 * Plays network video channels kept in a local SQLite table and layers touch controls, a
 * statistics overlay, push-to-talk audio and a camera relay over the picture. onCreate opens the
 * database before readChannels queries it, and findViews runs before initSDL because initSDL hands
 * the GL surface to the native renderer. A background UpdateUIAsyncTask loops every 100 ms while
 * app.isPlaying is set and no camera recording runs. It polls the native player for the video
 * size, shows the loading panel or a timeout toast, hides idle controls after five seconds and
 * refreshes statistics on every tenth pass. Channel lists come from the table or from a downloaded
 * configuration that updateChannelsDB writes back before readChannels reloads it.
 */
package com.zenbenia.InStreamPlayer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.tekle.oss.android.audio.VolumeControl;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.http.conn.util.InetAddressUtils;

import vf.protobuf.Vfbenchmark;

public class VideoPlayerActivity extends ListActivity {
	/**
	 * Tag for the Wi-Fi multicast lock that onStart acquires and onStop releases.
	 */
	private static final String MULTICAST_LOCK_TAG = "fuifuiu";
	/**
	 * Nominal talkback buffer in bytes. startRecording raises buffer_size to the AudioRecord
	 * minimum when that is larger. Each read asks for half of this value: 880 bytes, which is 440
	 * mono 16-bit samples, about 20 ms at 22050 Hz.
	 */
	private static final int TALKBACK_BUFFER_SIZE = 1760;
	/**
	 * Destination UDP port for every talkback datagram, whatever port the channel's talkback path
	 * names.
	 */
	private static final int TALKBACK_SERVER_PORT = 9177;
	/**
	 * The EULA and intro flags decide whether the startup task fades the logo and which dialog
	 * comes next. The opt-out flag is applied to analytics, and the "asked" flag makes the opt-out
	 * question appear just once.
	 */
	public static final String PREFERENCE_NAME = "ZenbeniaPreferences" ;
	public static final String PREFERENCE_NAME_EULA_VIEWED = "eulaViewed" ;
	public static final String PREFERENCE_NAME_MARCOM_VIEWED = "marcomScreenViewed" ;
	public static final String PREFERENCE_NAME_DATACOLLECTIONOPTOUT = "dataCollectionOptOut" ;
	public static final String PREFERENCE_NAME_DATACOLLECTIONOPTOUT_ASKED = "askedDataCollectionOptOut" ;

	/**
	 * True from selectNewChannel until the native player reports a nonzero video size, or until
	 * the UI task's wait counter passes 300. While it is set, the UI task keeps polling and
	 * counting.
	 */
	boolean showProgress = false;
	/**
	 * Whether the channel list and action bar are meant to be shown. Callers flip it before
	 * starting a channel animation because the animation listener reads it when the animation
	 * ends.
	 */
	boolean channelsVisibility = true;
	/**
	 * Whether the aspect-ratio and play bars are meant to be shown. The fade and channel animation
	 * listeners apply it, and the UI task clears it after five idle seconds.
	 */
	boolean ratioBarVisibility = false;
	/**
	 * False fits the whole frame inside the free area. True scales the frame until it covers the
	 * area, so the overflow falls outside the margins.
	 */
	boolean ratioFillMode = false;
	/**
	 * True while the audio-track dialog is open, so that the UI task does not fade the bars out
	 * beneath it.
	 */
	boolean languageVisible = false;

	ImageView languageImage, addChannelIcon, settingsIcon;
	private ImageView imgAspectRatio;
	static PlayerApplication app;
    
    LinearLayout playbarLayout, actionBar, aspectRatioLayout,
    	mLoading, statisticsLayout, fakeActionBar, cast, ware;
    Button softwareButton, hardwareButton, hlsButton, multicastButton, tsButton, unicastButton;
    TextView channelName;

	TextView statisticsUrl;
	TextView statisticsBitrate;
	TextView statisticsFps;
	TextView statisticsCpu;
	TextView statisticsMemory;
	TextView statisticsBuffer;
	TextView statisticsLostRestored;
	TextView statisticsLatency;
	TextView statisticsSourceResolution;
	TextView statisticsDisplayedResolution;
    
    ImageView logo, playButton;
	private WifiManager.MulticastLock mLock;

    Animation logoFadeOffAnimation;
    Animation anim_right_to_left_in, anim_actionbar_in, anim_fade_in;
    Animation anim_right_to_left_out, anim_actionbar_out, anim_fade_out;

    public static GLSurfaceView_SDL surfaceView;
    static DemoRenderer demoRenderer;
    private static SurfaceHolder surfaceHolder, surfaceHolderHW, surfaceHolderVideoRecorder;
    static AudioThread audio;

	public static SurfaceView surfaceViewHW;
	public static SurfaceView surfaceViewVideoRecorder;
	private static RelativeLayout videoRecorderLayout;

	public native int nativeSetHwSurface( Surface surface );

    ListView list;

    ChannelsAdapter channelsAdapter;
    
    Handler handler;
    
    SeekBar volumeSeekBar;
    
    /**
     * Number of audio tracks the native player reported once the video size became known. The
     * language button needs more than one, with the software decoder, to be enabled.
     */
    int audioTrackCount;
    int selectedAudioTrack;
    private static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };

    AlertDialog alertHelp;

	public ResourceConfig resourceConfig;

	/**
	 * Three-letter code to language name, read from an asset file. It is the fallback when the
	 * Java locale table has no entry for a track code.
	 */
	Map<String, String> langCodes;
	/**
	 * Locales keyed by their three-letter ISO code, so that track codes reported by the native
	 * player can be turned into display names.
	 */
	Map <String, Locale> ISOLanguagesMap;

	EditText dialogChannelName, dialogChannelUrl, dialogChannelPort, dialogChannelTalkback;
	Switch talkbackSwitch, sendStatisticsSwitch, fecSwitch;
	EditText sendStatisticsUrl, sendStatisticsPort;

	VideoServerThread videoServerThread;
	VideoTransmitterThread videoTransmitterThread;

	/**
	 * onPlayPauseClicked pauses when this is set and otherwise starts the selected channel. The UI
	 * task polls the video size only while it is set.
	 */
	boolean insideNativePlayer = false;
	boolean isStatisticsVisible = false;
	boolean isTalkBackActive = false;
	/**
	 * Set by the surface touch listener when two downs fall within 250 ms. surfaceClicked's
	 * delayed runnable checks it so that a double tap does not also toggle the bars.
	 */
	boolean doubleClick = false;
	/**
	 * Adapter position of the channel being played, or -1 when nothing plays. It is set by
	 * selectNewChannel and cleared by onStopClicked.
	 */
	int currentlyPlayingChannel = -1;

	Point firstFingerPosition, secondFingerPosition;
	long lastTouchTime = -1;
	GestureDetector gestureDetector;
	/**
	 * Finger distance when a second pointer went down. It is reset to 0 on each first down, and
	 * while it is positive flings are ignored so that a pinch is not read as a swipe.
	 */
	double initialFingersDistance;
	int mVideoWidth, mVideoHeight;
	int mDisplayedVideoWidth, mDisplayedVideoHeight;

	String oldAddress = "";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (PlayerApplication) this.getApplication();


		String[] languages = Locale.getISOLanguages();
		ISOLanguagesMap = new HashMap<String, Locale>(languages.length);
		// Two-letter languages that share a three-letter code overwrite each other, so the last
		// one listed wins.
		for (String language : languages) {
		   Locale locale = new Locale(language);
		   ISOLanguagesMap.put(locale.getISO3Language(), locale);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_player);
		
		handler = new Handler();
		
		DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
		app.db = dbOpenHelper.getWritableDatabase();

		resourceConfig = new ResourceConfig(this);
		resourceConfig.loadResourceConfig();

		readChannels();

		readLangCodes();

	    RSSChannelConfig rssDefaultChannels = new RSSChannelConfig(this);
	    rssDefaultChannels.loadRSSChannelFeed();

	    
	    
	    firstFingerPosition = new Point();
	    secondFingerPosition = new Point();
	    
		findViews();
		initSDL();
		
		channelsVisibility = true;

		
		FragmentManager fragmentManager = getFragmentManager();
		// Keeps fragmentStack no deeper than the real back stack, so the peek in
		// dispatchTouchEvent finds the fragment now on top after a pop made by the system.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
		    @Override
		    public void onBackStackChanged() {
                final FragmentManager fm = getFragmentManager();
                while (fragmentStack.size() > fm.getBackStackEntryCount()) {
                    // drop fragments that are no longer on the back stack
                    fragmentStack.pop();
                }
		    }
		});
		// Run on the thread pool so that its long polling loop does not hold up other AsyncTasks
		// on the serial executor. Being a do-while, it makes at least one pass even when nothing
		// plays.
		new UpdateUIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null );
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock is reference counted, so each acquire needs a matching release. onStop releases
		// it once and drops the reference.
		mLock = wm.createMulticastLock(MULTICAST_LOCK_TAG);
		mLock.setReferenceCounted(true);
		mLock.acquire();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the video rectangle for the new screen size after a delay.
		changeSurfaceSizeOnRotation();
	}

	boolean fragmentShowing = false;
	public void onBackPressed() {
		// After the system pops a back-stack entry, the icons are re-enabled only once no entries
		// remain. Clearing fragmentShowing then stops dispatchTouchEvent from checking for taps
		// outside a fragment.
		super.onBackPressed();
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.getBackStackEntryCount() == 0) {
		    addChannelIcon.setEnabled(true);
		    addChannelIcon.setColorFilter(Color.WHITE);
		    settingsIcon.setEnabled(true);
		    settingsIcon.setColorFilter(Color.WHITE);
		    fragmentShowing = false;
		}
		
	}

	@Override
	protected void onStop() {
		// Releases the wake lock and the multicast lock, nulling each one so that a later stop
		// does not release it again.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		if (mLock != null) {
			mLock.release();
			mLock = null;
		}
		System.exit(-2);
		onStopClicked(null);
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}
	
	
	void hideChannels() {

		// Enters full screen, then hides the list, bars and ratio bar. The out animation's
		// listener re-shows the views while it runs and hides them at the end, because
		// channelsVisibility is already false.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (list != null)
			list.setVisibility(View.GONE);
		actionBar.setVisibility(View.GONE);
		fakeActionBar.setVisibility(View.GONE);

		if (list != null)
			list.startAnimation(anim_right_to_left_out);
		
		aspectRatioLayout.setVisibility(View.GONE);
		actionBar.startAnimation(anim_actionbar_out);

	}
	
	void showChannels() {

		// Leaves full screen and starts the in animations. Their listeners make the views visible,
		// and the channel animation's end handler resizes the video to the narrower area.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (list != null)
			list.startAnimation(anim_right_to_left_in);

		actionBar.startAnimation(anim_actionbar_in);

		aspectRatioLayout.startAnimation(anim_fade_in);

		playbarLayout.startAnimation(anim_fade_in);

	}

	public void surfaceClicked(View v) {
		// The 260 ms delay is just longer than the 250 ms double-tap window. For example, a second
		// down at 180 ms sets doubleClick, so when this runnable fires the single-tap toggle is
		// skipped.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!doubleClick) {
					ratioBarVisibility = !ratioBarVisibility;

					if (ratioBarVisibility)	{
						aspectRatioLayout.startAnimation(anim_fade_in);
						playbarLayout.startAnimation(anim_fade_in);
					}
					else {
						aspectRatioLayout.startAnimation(anim_fade_out);
						playbarLayout.startAnimation(anim_fade_out);
					}

				}
			}
		}, 260);
	}

    public void onStopClicked(View v) {
    	// Stops the native player through onPauseClicked, hides both video surfaces and clears
    	// every trace of a selection, so the play button has nothing to restart.
    	onPauseClicked();
		surfaceView.setVisibility(View.INVISIBLE);
		surfaceViewHW.setVisibility(View.INVISIBLE);

		ratioFillMode = false;
		channelsAdapter.selectedItem = -1;
		currentlyPlayingChannel = -1;
		channelsAdapter.notifyDataSetChanged();
		list.invalidateViews();
		channelName.setText("");

		ratioBarVisibility = false;
		aspectRatioLayout.startAnimation(anim_fade_out);
		playbarLayout.startAnimation(anim_fade_out);

    	showProgress = false;
    	// If the list was hidden, the in animations are started here. Their listeners run after
    	// this method returns, by which time channelsVisibility below is already true, so they
    	// show the list.
    	if (channelsVisibility == false) {

			if (list != null)
				list.startAnimation(anim_right_to_left_in);
			actionBar.startAnimation(anim_actionbar_in);
			aspectRatioLayout.startAnimation(anim_fade_in);
			playbarLayout.startAnimation(anim_fade_in);
    	}

    	channelsVisibility = true;
    	list.setEnabled(true);
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    public void onLanguageClicked(View v) {
		

		// The track menu is offered only with the software decoder (decoderType 0) and at least
		// one reported track.
		if (audioTrackCount > 0 && app.decoderType == 0) {
	    	List<String> strings = new ArrayList<String>();
	    	int i = 0;
	    	for (i = 0; i < audioTrackCount; i++) {
	    		String lang = demoRenderer.nativePlayerAudioTrackCode(i);
	    		// Codes that are null or one character long get a numbered label such as "Audio
	    		// Track # 2" for index 1.
	    		if (lang != null && lang.length() > 1) {
	    			String language = null;
	    			Locale theLocale = ISOLanguagesMap.get(lang);
	    			if (theLocale != null) {
	    				// getDisplayLanguage returns a string rather than null, so langCodes is
	    				// consulted only for codes missing from the locale table.
	    				language = theLocale.getDisplayLanguage();
	    			}
	    			if (language == null)
	    				language = langCodes.get(lang);
	    			if (language != null) {
	    				strings.add(language);
	    			}
	    			else
	    				strings.add("Audio Track # " + (i+1));
	    		}
	    		else
    				strings.add("Audio Track # " + (i+1));
	        }

			// A dialog is shown only when there is a real choice, meaning more than one track, and
			// a channel is selected.
			if (audioTrackCount > 1 && channelsAdapter.selectedItem >= 0) {
    			final CharSequence[] items = strings.toArray(new String[strings.size()]);
    			
    			// The native player's current track preselects its row in the list.
    			int currentAudioTrack = demoRenderer.nativePlayerGetCurrentAudioTrackNumber();
    			

		    	
		    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		        View customView = inflater.inflate(R.layout.language_list, null, false);
		        ListView l = (ListView)customView.findViewById(R.id.language_list);
		        
		        final LanguageSelectingAdapter adapter = new LanguageSelectingAdapter(
		                this, R.layout.language_row, items);
		        
		        adapter.setSelection(currentAudioTrack);
		        
		        l.setAdapter(adapter);
		        // A tap only moves the marked row. The track changes when OK is pressed, and
		        // Cancel leaves the current track playing.
		        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		          @Override
		          public void onItemClick(AdapterView<?> parent, View view,
		              int position, long id) {
		        	  adapter.setSelection(position);
		              adapter.notifyDataSetChanged();
		              list.invalidateViews();
		          }
		        });
		        
		    	AlertDialog alertLanguage = new AlertDialog.Builder(this)
		    	.setTitle(R.string.languageSelect)
		    	.setView(customView)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		    			demoRenderer.nativePlayerAudioTrackNumber(adapter.getSelection());//which of the languages the user clicked and set current audio track number
		    			languageVisible = false;
					}
				})
		    	.create();

		    	// Anchors the dialog to the bottom-right corner, 90 px in from the right edge and
		    	// 120 px up from the bottom.
		    	WindowManager.LayoutParams wmlp = alertLanguage.getWindow().getAttributes();
		    	wmlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		    	wmlp.x = 90;
		    	wmlp.y = 120;
		    	alertLanguage.getWindow().setAttributes(wmlp);
		    	
		    	// Set before show and cleared by both the OK handler and the dismiss listener, so
		    	// that the UI task's idle fade is held off for as long as the dialog is open.
		    	languageVisible = true;
		    	alertLanguage.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
		    			languageVisible = false;
					}
				});
		    	alertLanguage.show();
		    	// Fixes the dialog at 580 px wide, with a height that wraps its content.
		    	alertLanguage.getWindow().setLayout(580, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		} 
	}
	
	/**
	 * Shared between the recording task, which opens and uses the socket, and the talkback touch
	 * listener and error path, which may close it.
	 */
	DatagramSocket talkbackSocket = null;
	InetAddress local = null;
	
	/**
	 * A new recorder is created on each talkback press by startRecording and released by the
	 * recording task.
	 */
	AudioRecord recorder;
	int buffer_size = TALKBACK_BUFFER_SIZE;

	/**
	 * Runs for the duration of one talkback press. It opens a UDP socket, resolves the host from
	 * the playing channel's talkback path and streams microphone reads until isTalkBackActive
	 * drops. Any failure is reported as a string resource id in errorId and shown on the UI
	 * thread.
	 */
	class TalkBackRecordingAsinkTask extends AsyncTask<Void, Void, Void> {
		int errorId = 0;
		
		@Override
	     protected Void doInBackground(Void... params) {
			byte[] data = new byte[buffer_size];
			InetAddress local = null;
			
			try {
				talkbackSocket = new DatagramSocket();
			} catch (SocketException e) {
				errorId = R.string.unable_to_open_socket;
			}
			
			if (errorId == 0 && channelsAdapter.getItem(currentlyPlayingChannel) != null) {
				try {
					
					String addr = channelsAdapter.getItem(currentlyPlayingChannel).talkbackPath;
					int i = addr.indexOf("://");
					if (i >= 0) {
						addr = addr.substring(i + 3);
					}
					i = addr.indexOf(":");
					if (i >= 0) {
						addr = addr.substring(0, i);
					}

					local = InetAddress.getByName(addr);
				} catch (UnknownHostException e) {
					errorId = R.string.unable_to_open_host;
				}

				if (errorId == 0) {
					// Checked again because the button may have been released while the host was
					// being resolved.
					if (isTalkBackActive)
						recorder.startRecording();

					while (isTalkBackActive) {
						try {
							// Each loop reads 880 bytes and sends exactly the number of bytes read
							// as one datagram. The loop ends when the touch listener or a send
							// failure clears isTalkBackActive.
							int ret = recorder.read(data, 0, TALKBACK_BUFFER_SIZE/2);
							DatagramPacket p = new DatagramPacket(data, ret, local, TALKBACK_SERVER_PORT);
							talkbackSocket.send(p);
						} catch (IOException e) {
							errorId = R.string.unable_to_send;
							isTalkBackActive = false;
						}
					}
					// Stops and releases the recorder and closes the socket when the loop ends
					// normally.
					recorder.stop();
					recorder.release();
					talkbackSocket.close();
				}
			}
			
			// Resource ids are positive, so any recorded failure lands here. The UI thread then
			// shows the toast, resets the talkback state and icon, and frees the recorder and
			// socket.
			if (errorId > 0) {
		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
						isTalkBackActive = false;
						talkbackImage.setImageResource(R.drawable.talkback_off);
						recorder.release();

						if (talkbackSocket != null) {
							talkbackSocket.close();
							talkbackSocket = null;
						}
					}
				});
			}
			return null;
		}
	}
	
	/**
	 * Time of the last user interaction in milliseconds. The UI task fades the bars out once more
	 * than 5000 ms have passed since it.
	 */
	long lastEvent;

    /**
     * Drives the startup dialog sequence once, then polls the player roughly every 100 ms. pass
     * counts loop iterations to pace the one-second work. count counts waiting passes for the open
     * timeout, and lastUiChannel resets that count when the channel changes.
     */
    class UpdateUIAsyncTask extends AsyncTask<Void, Void, Void> {

    	int lastUiChannel = -1;
    	int pass;
    	int count;
    	
    	@Override
	     protected Void doInBackground(Void... params) {
		    runOnUiThread(new Runnable() {
		    	@Override
				public void run() {
		    		boolean eulaViewed = getPrefs().getBoolean(PREFERENCE_NAME_EULA_VIEWED, false);
		    		boolean introViewed = getPrefs().getBoolean(PREFERENCE_NAME_MARCOM_VIEWED, false);
		    		
		    		// A returning user who accepted both screens sees the logo fade out at once.
		    		// Otherwise it stays until the dialogs finish or it is tapped.
		    		if (eulaViewed && introViewed) {
						logo.startAnimation(logoFadeOffAnimation);
						logo.setVisibility(View.INVISIBLE);
		    		}
		    		
		    		if (getPrefs().getBoolean(PREFERENCE_NAME_DATACOLLECTIONOPTOUT_ASKED, false) == false) {
						// The "asked" flag is written before the dialog is shown, so the question
						// is not repeated even if it is never answered.
						getPrefs().edit().putBoolean(PREFERENCE_NAME_DATACOLLECTIONOPTOUT_ASKED, true).commit();
		    			alertAskDataCollection();
		    		}
		    		else {
		    			GoogleAnalytics.getInstance(VideoPlayerActivity.this).setAppOptOut(getPrefs().getBoolean(PREFERENCE_NAME_DATACOLLECTIONOPTOUT, false));
			    		showEulaDialog();
		    		}
		    	}
		   });

    		do {

    			// Every tenth pass, about once a second, statistics are refreshed when the overlay
    			// is shown or the playing channel reports to a server. updateStatistics runs on
    			// this background thread and posts its view changes.
    			if (pass%10 == 0) {
    				if (isStatisticsVisible) {
    					updateStatistics();
    				}
    				else {
    					if (currentlyPlayingChannel >= 0 && 
    						currentlyPlayingChannel < channelsAdapter.getItems().size() &&
    						channelsAdapter.getChannel(currentlyPlayingChannel).isStatistics) {
    						updateStatistics();
    					}
    				}
    				long currTime = System.currentTimeMillis();
    				// For example, with lastEvent at 10000 and a pass at 15100, the bars are still
    				// shown, and with no dialog open and no talkback active, they fade out and the
    				// flag is cleared.
    				if (currTime - lastEvent > 5000 && ratioBarVisibility && languageVisible == false && isTalkBackActive == false) {
    					runOnUiThread(new Runnable() {
							@Override
							public void run() {
		    					aspectRatioLayout.startAnimation(anim_fade_out);
		    					playbarLayout.startAnimation(anim_fade_out);
		    					ratioBarVisibility = false;
							}
    					});
    				}
    			}
    			
    			if (showProgress && insideNativePlayer) {
    				// Once both dimensions are positive, waiting ends. Passing -1 to the track
    				// call returns the track count instead of selecting a track.
    				if (demoRenderer != null) {
	    				mVideoWidth = demoRenderer.nativePlayerGetVideoWidth();
	    				mVideoHeight = demoRenderer.nativePlayerGetVideoHeight();
						if (mVideoWidth > 0 && mVideoHeight > 0) {
							showProgress = false;
							audioTrackCount = demoRenderer.nativePlayerAudioTrackNumber(-1);
						}
    				}
    				
    				// This runs on the UI thread. Past 300 waiting passes it shows a timeout
    				// toast. While the width is still 0 it shows the loading panel, and it zeroes
    				// the counter when the panel first appears. Once a size is known it sizes the
    				// surface, hides the panel and shows the pause icon.
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if (count > 300) {
         						showProgress = false;
    							Toast.makeText(getApplicationContext(), R.string.unable_to_open, Toast.LENGTH_SHORT).show();
    							count = 0;
    						}
    						
    						if (mVideoWidth == 0) {
			    				if (mLoading.getVisibility() != View.VISIBLE) {
		    						mLoading.setVisibility(View.VISIBLE);
		    						count = 0;
			    				}
    						}
    						else {
			    				changeSurfaceSize(ratioFillMode);
			    				mLoading.setVisibility(View.GONE);
								playButton.setImageResource(R.drawable.av_pause);
    						}
    					}
    				});

				    // A channel switch restarts the timeout count, so each channel gets its own
				    // waiting period.
				    if (lastUiChannel != currentlyPlayingChannel) {
					   lastUiChannel = currentlyPlayingChannel;
					   count = 0;
				    }
    			}
    			
    			// At 100 ms or more per pass, the 300-pass limit means at least about 30 seconds
    			// of waiting before the timeout toast.
    			if (showProgress)
    				count++;
    			
    			// Once no stream is being waited for, each pass refreshes the language icon. It is
    			// enabled at full opacity only for more than one track with the software decoder,
    			// and otherwise dimmed to a third and disabled.
    			if (showProgress == false) {
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						languageImage.setImageResource(R.drawable.language_active);
    				    	if (audioTrackCount > 1 && app.decoderType == 0) {
    							languageImage.setEnabled(true);
    							languageImage.setAlpha(1f);
    				    	}
    				    	else {
    							languageImage.setEnabled(false);
    	   						languageImage.setAlpha(0.33f);
    				    	}
    						mLoading.setVisibility(View.GONE);
    					}
    				});
    			}
    			
    			// This sleep sets the polling pace. Passes that refresh statistics take longer
    			// because readUsage sleeps as well.
    			SystemClock.sleep(100);
    			pass++;
    		} while (app.isPlaying && !isVideoRecording);
    		return null;
    	}
    	
    }
    
	private void startRecording() {

		// Minimum buffer for 22050 Hz mono 16-bit capture. buffer_size only ever grows to it and
		// keeps that size for later presses.
		int buffer_size_min = AudioRecord.getMinBufferSize(22050,
                AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if (buffer_size < buffer_size_min)
			buffer_size = buffer_size_min;

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				22050, 
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				buffer_size);


		// The sending task is started only if the recorder initialised. Otherwise the press has no
		// effect beyond the icon that the touch listener already switched on.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			new TalkBackRecordingAsinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null );
		}
	}

    public void onLogoClicked(View v) {
    	// Clearing the animation first stops the fade from restoring the logo after the tap hides
    	// it.
    	logo.clearAnimation();
    	logo.setVisibility(LinearLayout.GONE);
    }

    public void onPlayPauseClicked(View v) {
    	// Posted to the UI thread. While the native player runs this acts as pause, and otherwise
    	// it restarts the channel still marked as selected.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	if (insideNativePlayer == true) {
		    		onPauseClicked();
		    	}
		    	else if (channelsAdapter.selectedItem >= 0) {
		    		selectNewChannel(channelsAdapter.selectedItem);
		    	}
			}
		});
    }

    private void findViews() {
    	// Looks up every view and wires its listeners. The casts require the layout to supply a
    	// GLSurfaceView_SDL, a CameraSurface recorder view and a DragNDropListView as the list.
    	mLoading = (LinearLayout)findViewById(R.id.loading_message);
    	imgAspectRatio = (ImageView) findViewById(R.id.fs_shadow);
		surfaceView = (GLSurfaceView_SDL) findViewById(R.id.glsurfaceview);
		surfaceViewHW = (SurfaceView) findViewById(R.id.surfaceViewHW);
		surfaceView.setDrawingCacheEnabled(false);
		surfaceViewHW.setDrawingCacheEnabled(false);
		surfaceViewVideoRecorder = (SurfaceView) findViewById(R.id.surfaceViewVideoRecorder);
		surfaceHolderVideoRecorder = surfaceViewVideoRecorder.getHolder();
		// The recorder surface view also acts as its own holder callback, so the camera follows
		// that surface's lifecycle.
		surfaceHolderVideoRecorder.addCallback((CameraSurface) surfaceViewVideoRecorder);
		videoRecorderLayout = (RelativeLayout) findViewById(R.id.videoRecorderLayout);
		playButton = (ImageView)findViewById(R.id.playButton);

		list = getListView();
		list.setDivider(null);
		((DragNDropListView)list).setDragListener(mDragListener);  
		((DragNDropListView)list).setDropListener(mDropListener); 
		
		playbarLayout = (LinearLayout)findViewById(R.id.playbarLayout);

        logoFadeOffAnimation = AnimationUtils.loadAnimation(this, R.anim.logofadeoff);

		logo = (ImageView) findViewById(R.id.logoImage);
		logo.setVisibility(View.VISIBLE);

		anim_right_to_left_in = AnimationUtils.loadAnimation(this, R.anim.right_to_left_in);
		anim_right_to_left_out = AnimationUtils.loadAnimation(this, R.anim.right_to_left_out);
		anim_actionbar_in = AnimationUtils.loadAnimation(this, R.anim.actionbar_in);
		anim_actionbar_out = AnimationUtils.loadAnimation(this, R.anim.actionbar_out);
		anim_fade_out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		anim_fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		// The slide animations drive the list and action bar visibility. The fade animations drive
		// the ratio and play bars, and those fades are also used for the statistics panel.
		anim_right_to_left_in.setAnimationListener(channelsAnimation);
		anim_right_to_left_out.setAnimationListener(channelsAnimation);
		anim_fade_in.setAnimationListener(fadeAnimation);
		anim_fade_out.setAnimationListener(fadeAnimation);

		
		imgAspectRatio.setOnTouchListener(imgAspectRatioTouchListener);
		

		actionBar = (LinearLayout)findViewById(R.id.channelUrlLayout);
		fakeActionBar = (LinearLayout)findViewById(R.id.fakeactionbar);
		aspectRatioLayout = (LinearLayout)findViewById(R.id.aspectRatioLayout);
		channelName = (TextView)findViewById(R.id.channelNameText);
		
		

		statisticsLayout = (LinearLayout)findViewById(R.id.statisticsLayout);
		statisticsUrl = (TextView)findViewById(R.id.statisticsUrl);
		statisticsBitrate = (TextView)findViewById(R.id.statisticsBitrate);
		statisticsFps = (TextView)findViewById(R.id.statisticsFps);
		statisticsCpu = (TextView)findViewById(R.id.statisticsCpu);
		statisticsMemory = (TextView)findViewById(R.id.statisticsMemory);
		statisticsBuffer = (TextView)findViewById(R.id.statisticsBuffer);
		statisticsLostRestored = (TextView)findViewById(R.id.statisticsLostRestored);
		statisticsLatency = (TextView)findViewById(R.id.statisticsLatency);
		statisticsSourceResolution = (TextView)findViewById(R.id.statisticsSourceResolution);
		statisticsDisplayedResolution = (TextView)findViewById(R.id.statisticsDisplayedResolution);
		
			// Baseline heap size, so the memory percentage has a divisor before the first
			// statistics refresh.
			info = Runtime.getRuntime();
			totalSize = info.totalMemory();
		
		if (list != null) {
			// The adapter was created by readChannels, which onCreate calls before this method.
			list.setAdapter(channelsAdapter);
			list.setOnScrollListener(channelsListScrollListener);
		}
		
		volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
		
		gestureDetector = new GestureDetector(new SurfaceViewGestureListener());
		// Both video surfaces and the background share one touch handler, so taps and gestures
		// work whichever decoder's surface is on top.
		surfaceView.setOnTouchListener(surfaceTouchListener);
		surfaceViewHW.setOnTouchListener(surfaceTouchListener);
		findViewById(R.id.backgroundView).setOnTouchListener(surfaceTouchListener);
		
		// Keeps the seek bar in step with the system music volume through volumeListener,
		// including changes made with the hardware keys.
		VolumeControl.sharedVolumeControl().configure(this, new MediaPlayer());
		VolumeControl.sharedVolumeControl().addVolumeChangeListener(volumeListener);
		VolumeControl.sharedVolumeControl().startVolumeMonitor();

		
		// init variables
		aspectRatioLayout.setVisibility(View.INVISIBLE);
		playbarLayout.setVisibility(View.INVISIBLE);
		imgAspectRatio.setImageResource(R.drawable.av_full_screen);

		// The audio thread and its native callbacks are set up here, before initSDL starts the
		// native player.
		audio = new AudioThread(this);
		
		audio.nativeAudioInitJavaCallbacks();

		talkbackImage = (ImageView)findViewById(R.id.talkbackImage);
		
		if (isTalkBackActive) {
			talkbackImage.setImageResource(R.drawable.talkback_on);
		}
		else {
			talkbackImage.setImageResource(R.drawable.talkback_off);

			if (talkbackSocket != null && talkbackSocket.isConnected()) {
				talkbackSocket.close();
				talkbackSocket = null;
			}
		}
		talkbackImage.setOnTouchListener(talkbackTouch);
		languageImage = (ImageView)findViewById(R.id.languageImage);
		addChannelIcon = (ImageView)findViewById(R.id.newChannel);
		settingsIcon = (ImageView)findViewById(R.id.settingsfragment);
		

		// In remote mode the channel list comes from a downloaded file, so the add button is
		// hidden and the download starts at once.
		remoteConfig = getPrefs().getBoolean("remoteConfig", false);
		if (remoteConfig) {
			addChannelIcon.setVisibility(View.INVISIBLE);
			startReadConfigTask();
		}
		else {
			addChannelIcon.setVisibility(View.VISIBLE);
		}

		// Both video surfaces are placed in the media-overlay layer.
		surfaceView.setZOrderMediaOverlay(true);
		surfaceViewHW.setZOrderMediaOverlay(true);

    	surfaceView.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS);
	}
	/**
	 * Mirrors the fragment back stack. Fragments are pushed as they are added, and the back-stack
	 * listener pops entries as the system removes them.
	 */
	public Stack<Fragment> fragmentStack = new Stack<Fragment>();
	public void showFragment( Fragment frag) {
		// Greys out the add and settings icons and arms the outside-tap check in
		// dispatchTouchEvent.
		addChannelIcon.setEnabled(false);
		addChannelIcon.setColorFilter(Color.GRAY);
		settingsIcon.setEnabled(false);
		settingsIcon.setColorFilter(Color.GRAY);
		fragmentShowing = true;
	}
	public boolean hideFragment() {
		// Pops every back-stack entry at once and re-enables the icons. It returns false when
		// nothing was open, and dispatchTouchEvent returns that value to say whether the tap was
		// consumed.
		FragmentManager fragmentManager = getFragmentManager();
		boolean toReturn = true;
		if (fragmentManager.getBackStackEntryCount() != 0){
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			addChannelIcon.setEnabled(true);
			addChannelIcon.setColorFilter(Color.WHITE);
			settingsIcon.setEnabled(true);
			settingsIcon.setColorFilter(Color.WHITE);
			fragmentShowing = false;
		}
		else {
			toReturn = false;		
		}
		return toReturn;
		
	}
	private Point getRelativePosition(View myView) { 
		  // Adds up left and top offsets up the parent chain until the parent is the root view.
		  // For example, a view 10 px into a parent that sits 30 px into the root gives x = 40.
		  Rect r = new Rect(0,0,0,0);
		  myView.getHitRect( r);
		  Point p;
		  if (myView.getParent() == myView.getRootView()) 
		    p = new Point(myView.getLeft(),myView.getTop());
		  else { 
		    Point q = getRelativePosition((View)myView.getParent());
		    p = new Point(myView.getLeft()+q.x, myView.getTop() + q.y);
		  } 
		   
		  return p; 
		}	
	
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a finger-down with a fragment open, a tap inside the top layout but outside the top
		// fragment's view closes all fragments and is consumed. Every other event goes through
		// normal window dispatch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (fragmentShowing) {
				Rect r = new Rect(0,0,0,0);
				View topView = this.findViewById(R.id.toplayout);
				topView.getHitRect(r);
				Point q = this.getRelativePosition(topView);
				r.left = q.x;
				r.top = q.y;
				r.right += q.x;
				r.bottom += q.y;
				boolean intersects = r.contains((int)event.getRawX(),(int)event.getRawY());
				if (intersects){
					Fragment currentFragment = fragmentStack.peek();
					if (currentFragment != null) {
					
						// The hit rect is relative to the parent, while p already includes the
						// view's own offset. Subtracting the rect origin leaves the parent's
						// offset. For example, with p = (120,50) and rect (100,50,400,350), p
						// becomes (20,0) and the rect (120,50,420,350).
						currentFragment.getView().getHitRect(r);
						Point p = getRelativePosition(currentFragment.getView());
				    if (r.left != 0)
				      p.x -= r.left;
				    if (r.top != 0)
				    	p.y -= r.top;
					r.left += p.x;
					r.top += p.y;
					r.right += p.x;
					r.bottom += p.y;
					boolean reallyInside = r.contains((int)event.getRawX(),(int)event.getRawY());
					if (reallyInside == false) {
						return hideFragment();
					}
					}
				}
			}
		}
		// Dispatching straight to the window skips the onUserInteraction and onTouchEvent steps
		// that the Activity's own dispatch would add.
		return getWindow().superDispatchTouchEvent(event);
	}
    
    public void readChannels() {
    	
    	// Rows are read in the order of the number column, which updateChannelsDB rewrites as list
    	// positions.
    	String[] columns = { "_id", "number", "name", "path", "talkbackPath", "port", "isUnicast", "isTalkback", "isFec", "isTs", "isSRT", "isSRTEncrypted", "passphrase", "isRemote", "isStatistics", "statisticsPath", "statisticsPort" };
    	
    	Cursor channelsCursor = app.db.query("channels", columns, null, null, null, null, "number");
    	List<Channel> channelList = new ArrayList<Channel>();
    	
    	// An empty table still runs through to the adapter update below, which leaves an empty
    	// list.
    	if (channelsCursor.getCount() > 0) {
    		channelsCursor.moveToFirst();
    		
        	do {
        		Channel ch = new Channel();
        		ch.id = channelsCursor.getInt(channelsCursor.getColumnIndex("_id"));
        		ch.number = channelsCursor.getInt(channelsCursor.getColumnIndex("number"));
        		ch.name = channelsCursor.getString(channelsCursor.getColumnIndex("name"));
        		ch.path = channelsCursor.getString(channelsCursor.getColumnIndex("path"));
        		ch.talkbackPath = channelsCursor.getString(channelsCursor.getColumnIndex("talkbackPath"));
        		ch.port = channelsCursor.getString(channelsCursor.getColumnIndex("port"));
        		// The isUnicast column packs two flags. Odd values mean unicast and values above 1
        		// mean hardware decoding. For example, 3 gives unicast with hardware decoding, and
        		// 2 gives multicast with hardware decoding.
        		int packedFlags = channelsCursor.getInt(channelsCursor.getColumnIndex("isUnicast"));
        		ch.isUnicast = packedFlags%2 > 0;
        		ch.useHW = packedFlags > 1;
        		ch.isTalkbackEnabled = channelsCursor.getInt(channelsCursor.getColumnIndex("isTalkback")) > 0;
        		ch.isFecEnabled = channelsCursor.getInt(channelsCursor.getColumnIndex("isFec")) > 0;
        		ch.isTs = channelsCursor.getInt(channelsCursor.getColumnIndex("isTs")) > 0;
        		ch.isSRT = channelsCursor.getInt(channelsCursor.getColumnIndex("isSRT")) > 0;
        		ch.isSRTEncrypted = channelsCursor.getInt(channelsCursor.getColumnIndex("isSRTEncrypted")) > 0;
				ch.passphrase = channelsCursor.getString(channelsCursor.getColumnIndex("passphrase"));
        		// The isRemote column holds three states: 1 marks a row from the remote
        		// configuration, 2 marks a default channel that cannot be edited, and other values
        		// mark local rows.
        		ch.isRemote = channelsCursor.getInt(channelsCursor.getColumnIndex("isRemote")) == 1;
				if (channelsCursor.getInt(channelsCursor.getColumnIndex("isRemote")) == 2)
					ch.isDefaultChannel = true;
				else
					ch.isDefaultChannel = false;
				ch.isStatistics = channelsCursor.getInt(channelsCursor.getColumnIndex("isStatistics")) > 0;
				ch.statisticsPath = channelsCursor.getString(channelsCursor.getColumnIndex("statisticsPath"));
        		ch.statisticsPort = channelsCursor.getString(channelsCursor.getColumnIndex("statisticsPort"));

				if (ch.isTs == false) {
					if (ch.isUnicast || ch.path.startsWith("udp://")) {
        				ch.isTs = true;
					}
					if (ch.isSRT || ch.path.startsWith("srt://")) {
						ch.isTs = true;
					}
				}
        		
        		channelList.add(ch);
        		
        	} while (channelsCursor.moveToNext());
    	}
    	
    	channelsCursor.close();
    	
		// The adapter is built once. Later calls replace its items and update its remote flag
		// instead of creating a new one.
		if (channelsAdapter == null) {
			remoteConfig = getPrefs().getBoolean("remoteConfig", false);
			channelsAdapter = new ChannelsAdapter(VideoPlayerActivity.this, R.layout.channel, channelList, remoteConfig);
		}
		
		channelsAdapter.setItems(channelList);
		boolean rc = getPrefs().getBoolean( "remoteConfig", false);
		channelsAdapter.setRemoteConfig(rc);
		channelsAdapter.notifyDataSetChanged();
			
		// During onCreate this runs before findViews has set list, so it fetches the list view
		// itself.
		if (list == null)
			list = getListView();
		
		list.invalidateViews();
    }

    public void initSDL()
    {
        // Keeps the screen on while the activity shows video, then creates the renderer and
        // initialises the native player.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	demoRenderer = new DemoRenderer(this);
        surfaceView.setRenderer(demoRenderer);

        demoRenderer.nativePlayerSdlInit();

        // set default language
        String ourLang = Locale.getDefault().getISO3Language();
        // Passes the device language as a three-letter ISO code, the same form as the keys used to
        // look up track languages.
        demoRenderer.nativeSetDefaultLanguage(ourLang);
    }

	Context getContext()
	{
	    return this;
	}

        
    public void changeSurfaceSizeOnRotation() {

    	// The 700 ms delay lets the rotated layout settle, so the list size read by
    	// changeSurfaceSize is the new one.
    	new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				changeSurfaceSize(ratioFillMode);	
			}
		}, 700);
    	
    }
    
    /**
     * Sizes and centres both video surfaces within the free area, which is the screen minus the
     * list when the list is visible. The video aspect is compared with the area aspect to choose
     * the limiting side. The UI task calls this only once mVideoWidth is nonzero.
     */
    void changeSurfaceSize(boolean fillMode) {

        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        
		int scrWidth = p.x;
		int scrHeight = p.y;
		int listWidth = 0;

		if (list.getVisibility() == View.VISIBLE) {
			listWidth = list.getWidth();
			// With the list visible, the area is the remaining width beside it and the list's own
			// height.
			scrWidth = p.x - listWidth;
		    scrHeight = list.getHeight();
		}

        int dw = scrWidth;
        int dh = scrHeight;
        
        
        float ar = (float)mVideoWidth / mVideoHeight;
    	float dar = (float)dw / dh;

    	surfaceHolder =	surfaceView.getHolder();
    	surfaceHolderHW = surfaceViewHW.getHolder();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)surfaceView.getLayoutParams();
		lp.width = dw;
		lp.height = dh;
		
		if (channelsVisibility) {
			imgAspectRatio.setImageResource(R.drawable.av_full_screen);
		}
		else {
			imgAspectRatio.setImageResource(R.drawable.av_return_from_full_screen);
		}
		
		// Example: a 960x800 area beside a 320 px list (dar 1.2) holding 1920x1080 video (ar
		// 1.778). Fill widens to round(800 * 1.778) = 1422 and sets left margin (960 - 1422) / 2 +
		// 320 = 89, so 231 px spill past each side of the area.
		if (fillMode) {
			if (dar < ar) {
				dw = Math.round(dh * ar);
				lp.topMargin = 0;
				lp.leftMargin = (scrWidth - dw) /2 + listWidth;
				lp.rightMargin = (scrWidth - dw) /2 - listWidth;
			}
			else {
				dh = Math.round(dw / ar);
				lp.leftMargin = listWidth;
				lp.rightMargin = 0;
				lp.topMargin = (scrHeight - dh) /2;
				lp.bottomMargin = (scrHeight - dh) /2;
			}
		}
		else {
			// Fit with the same numbers: dh = round(960 / 1.778) = 540, left margin 320 and top
			// margin (800 - 540) / 2 = 130, which gives a 960x540 picture centred vertically.
			if (dar < ar) {
				dh = Math.round(dw / ar);
				lp.leftMargin = listWidth - (scrWidth - dw) /2 ;
				lp.topMargin = (scrHeight- dh) /2;
			}
			else {
				dw = Math.round(dh * ar);
				lp.leftMargin = (scrWidth - dw) /2 + listWidth;
				lp.topMargin = 0;
			}
			lp.rightMargin = 0;
			lp.bottomMargin = 0;
		}
		
		lp.width = dw;
		lp.height = dh;
		
		// Kept for the statistics overlay's displayed-resolution line.
		mDisplayedVideoWidth = dw;
		mDisplayedVideoHeight = dh;
		
		// Fixes the surface buffers at the source resolution, so the view scales the picture to
		// the layout size.
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		surfaceView.setLayoutParams(lp);
		
		surfaceView.invalidate();
		
		
		// The hardware surface gets the same buffer size and layout, so whichever surface is
		// visible shows the same rectangle.
		surfaceHolderHW.setFixedSize(mVideoWidth, mVideoHeight);
		surfaceViewHW.setLayoutParams(lp);
		
		surfaceViewHW.invalidate();
	}

	void showStatistics() {
		// Only sets the flag. The panel appears on the UI task's next statistics pass, up to about
		// a second later.
		if (isStatisticsVisible == false) {
			isStatisticsVisible = true;
		}
	}
	
	void hideStatistics() {
		isStatisticsVisible = false;
		statisticsLayout.startAnimation(anim_fade_out);
		statisticsLayout.setVisibility(LinearLayout.GONE);
	}

	private PowerManager.WakeLock wakeLock = null;

	boolean remoteConfig;
	/**
	 * The dialog cannot be dismissed without a choice. Both buttons store the opt-out value, apply
	 * it to analytics and then continue to the EULA step.
	 */
	void alertAskDataCollection() {
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.usagedatatitle).setMessage(R.string.usagedata).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getPrefs().edit().putBoolean(PREFERENCE_NAME_DATACOLLECTIONOPTOUT, false).commit();
		    	GoogleAnalytics.getInstance(VideoPlayerActivity.this).setAppOptOut(false);
		    	
	    		showEulaDialog();
			}
		}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getPrefs().edit().putBoolean(PREFERENCE_NAME_DATACOLLECTIONOPTOUT, true).commit();
		    	GoogleAnalytics.getInstance(VideoPlayerActivity.this).setAppOptOut(true);
		    	
	    		showEulaDialog();
			}
		}).setIcon(android.R.drawable.ic_dialog_alert)
				.show();

	}
	
	public void updateStatistics() {
		// Called from the UI task's thread. It reads five native statistics by index, the latency
		// value, heap use and CPU load. When the channel reports statistics, it sends them to that
		// channel's server, and when the overlay is wanted, it posts the view update.
		if (currentlyPlayingChannel >= 0 && currentlyPlayingChannel < channelsAdapter.getItems().size()) {
			final Channel ch = channelsAdapter.getChannel(currentlyPlayingChannel);

			if ( insideNativePlayer && 
				showProgress == false && 
				mVideoWidth > 0)
			{
				
				 bitrate = demoRenderer.nativeGetStatisticsParameter(0);
				 fps = demoRenderer.nativeGetStatisticsParameter(1);
				 buffer = demoRenderer.nativeGetStatisticsParameter(2);
				 lost = demoRenderer.nativeGetStatisticsParameter(3);
				 restored = demoRenderer.nativeGetStatisticsParameter(4);
				 
				 diff = demoRenderer.nativePlayerGetDiff();

					// Example: 64 MiB total and 16 MiB free give 48 MiB used, which the overlay
					// shows as "75% 48 Mb".
					info = Runtime.getRuntime();
					totalSize = info.totalMemory();
					freeSize = info.freeMemory();
					// Memory in use is the current total minus the current free memory.
					usedMem = totalSize - freeSize;
				 // readUsage blocks this thread for about 160 ms while it samples twice.
				 cpu = readUsage();

				 // Only channels marked for statistics send a report. Buffer and loss values are
				 // rounded to whole numbers, for example a buffer of 37.6 becomes 38.
				 if (ch.isStatistics) {
					 decoder = Vfbenchmark.DecoderMetric.newBuilder()
							 .setVideoBuffer((int) Math.round(buffer))
							 .setDecodeBitrate((float) bitrate)
							 .setSkippedFrames((int) Math.round(lost))
							 .build();

					 clientMetric = Vfbenchmark.ClientMetric.newBuilder()
							 .setFramerate((float) fps)
							 .setCpuPercentage(Math.round(cpu))
							 .setMemoryUsed((int) usedMem)
							 .setDeviceUptime((int) (SystemClock.uptimeMillis() / 1000))
							 .setProcessPid(android.os.Process.myPid())
							 .build();

					 // The platform message uses fixed enum values rather than values read from
					 // the device.
					 platform = Vfbenchmark.PlatformMetric.newBuilder()
							 .setPlatform(Vfbenchmark.PlatformMetric.PLATFORM.VFURNACE_OSX)
							 .setCpu(Vfbenchmark.PlatformMetric.CPU_MODEL.VFURNACE_CPU_MODEL_ARM)
							 .setOsVendor(Vfbenchmark.PlatformMetric.OS_VENDOR.VFURNACE_OS_VENDOR_UNKNOWN)
							 .build();

					 streamMetric = Vfbenchmark.StreamMetric.newBuilder()
							 .setStreamBuffer((int) Math.round(buffer))
							 .setBitrate((float) bitrate)
							 .setVideoWidth(mVideoWidth)
							 .setVideoHeight(mVideoHeight)
							 .setCorrectedPackets((int) Math.round(restored))
							 .build();

					 clientDebug = Vfbenchmark.ClientDebugData.newBuilder()
							 .build();
		// Each report holds one message of every kind and a timestamp in whole seconds.
		benchmark = Vfbenchmark.Benchmark.newBuilder()
				.addDecoder(decoder)
				.addClient(clientMetric)
				.addPlatform(platform)
				.addStream(streamMetric)
				.addDbg(clientDebug)
				.setTimestamp(System.currentTimeMillis() / 1000)
				.build();



		byte[] b = benchmark.toByteArray();
		DatagramSocket s = null;
		try {
			// A new socket is opened for each report and closed in finally, whether or not the
			// send worked.
			s = new DatagramSocket();
			// Each refresh sends one protobuf benchmark datagram to the channel's statistics host
			// and port. A host or port that cannot be resolved or used ends in a toast.
			s.connect(InetAddress.getByName(ch.statisticsPath), Integer.valueOf(ch.statisticsPort));
			DatagramPacket p = new DatagramPacket(b, b.length);

			s.send(p);

		} catch (IOException | IllegalArgumentException e) {
			// A non-numeric port throws NumberFormatException, which is an
			// IllegalArgumentException, so it also ends in the toast.
			e.printStackTrace();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "unable to connect to statistics server", Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			if (s != null)
				s.close();
		}
				}
			}

			// The player state is checked again on the UI thread, since it may have changed since
			// the values were read. If playback is no longer showing a picture, the panel fades
			// out.
			if (isStatisticsVisible) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (insideNativePlayer && 
										showProgress == false && 
										mVideoWidth > 0) 
									{
										statisticsUrl.setText(app.getFileName());
									 statisticsSourceResolution.setText(String.valueOf(mVideoWidth) + " x " + String.valueOf(mVideoHeight));
									 statisticsDisplayedResolution.setText(String.valueOf(mDisplayedVideoWidth) + " x " + String.valueOf(mDisplayedVideoHeight));
					
									 // df1 keeps one decimal and df0 none. For example, 4.26 shows
									 // as "4.3 Mbps" and a frame rate of 24.97 shows as "25".
									 statisticsBitrate.setText(df1.format(bitrate) + " Mbps");
									 statisticsFps.setText(df0.format(fps));
									 statisticsBuffer.setText(df0.format(buffer) + "%");
									 statisticsLostRestored.setText(df0.format(lost) + " - " + df0.format(restored));
									 statisticsLatency.setText(df2.format(diff));
									 // Integer arithmetic: 50331648 * 100 / 67108864 = 75, and
									 // 50331648 >> 20 = 48, which gives "75% 48 Mb".
									 statisticsMemory.setText(df1.format(usedMem*100/totalSize) + "% " + (usedMem>>20) + " Mb");
				
									 statisticsCpu.setText(df0.format(cpu) + "%");


									 // With a hardware-decoded channel that reports zero frame
									 // rate, frame rate and latency show as "-" instead of 0.
									 if (fps == 0 && ch.useHW){
										 statisticsFps.setText("-");
										 statisticsLatency.setText("-");
									 }

									 if (statisticsLayout.getVisibility() != View.VISIBLE) {
										 statisticsLayout.startAnimation(anim_fade_in);
						    			statisticsLayout.setVisibility(LinearLayout.VISIBLE);
						    		}
					    		}
									else {
										if (statisticsLayout.getVisibility() == View.VISIBLE) {
											statisticsLayout.startAnimation(anim_fade_out);
											statisticsLayout.setVisibility(LinearLayout.GONE);
						    		}
					    			
								}
							}
						});
					}
		}
		else {
			// An out-of-range channel index hides a visible panel.
			if (statisticsLayout.getVisibility() == View.VISIBLE) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
	    				statisticsLayout.startAnimation(anim_fade_out);
						statisticsLayout.setVisibility(LinearLayout.GONE);
	    			}
				});
			}
		}
	}

	public void editChannel(int position) {
		// Editing is disabled in remote mode, and default channels only get a toast.
		if (remoteConfig == false) {
			Channel ch = channelsAdapter.getChannel(position);
			if (ch.isDefaultChannel)
				Toast.makeText(this, R.string.cannotEdit, Toast.LENGTH_LONG).show();
			else {
				FragmentManager fragmentManager = getFragmentManager();
				// The lookup happens before hideFragment pops the stack. So if a channel fragment
				// was already open, f is non-null and the call only closes it. Otherwise a new
				// editing fragment is added and pushed onto fragmentStack.
				ChannelFragment f = (ChannelFragment)fragmentManager.findFragmentByTag("Channel");
				hideFragment();
				if (f == null) {
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					f = new ChannelFragment();
					f.setEdit(true);
					f.setChannel(ch);
					fragmentTransaction.add(R.id.channelframelayout,f,"Channel");
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.addToBackStack(null);
					fragmentStack.push(f);
					fragmentTransaction.commit();
					showFragment(f);
				}
	    	}
		}
	}

	public void newChannel(View v) {
		FragmentManager fragmentManager = getFragmentManager();
		// As in editChannel, an open channel fragment is only closed. Otherwise a fragment for a
		// blank channel is opened.
		ChannelFragment f = (ChannelFragment)fragmentManager.findFragmentByTag("Channel");
		hideFragment();
		if (f == null) {
			Channel ch = new Channel();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			f = new ChannelFragment();
			f.setEdit(false);
			f.setChannel(ch);
			fragmentTransaction.add(R.id.channelframelayout,f,"Channel");
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.addToBackStack(null);
			fragmentStack.push(f);
			fragmentTransaction.commit();
			showFragment(f);
		}
	}

	public void startReadConfigTask() {
		String url =getPrefs().getString("channelList", "");
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		
		new ReadConfigurationAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public void settingsClicked(View v) {
		FragmentManager fragmentManager = getFragmentManager();
		// The immediate pop runs before the lookup, so a settings fragment it removed is not
		// found, and a fresh one is added.
		hideFragment();
		SettingsFragment settingsFrag = (SettingsFragment)fragmentManager.findFragmentByTag("Settings");
		if (settingsFrag == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			settingsFrag = new SettingsFragment();
			fragmentTransaction.add(R.id.settingsframelayout,settingsFrag,"Settings");
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.addToBackStack(null);
			fragmentStack.push(settingsFrag);
			fragmentTransaction.commit();
			showFragment(settingsFrag);
		}		
	}

	/**
	 * Downloads and parses a channel configuration on a pool thread, then applies the result on
	 * the UI thread through handler. A null or empty result means success, and any other text is
	 * the error message shown to the user.
	 */
	class ReadConfigurationAsyncTask extends AsyncTask<String, Void, Void> {
		ChannelsConfigurationParser ccp;
		String result;

		@Override
	     protected Void doInBackground(String... params) {

				ccp = new ChannelsConfigurationParser(params[0]);
				try {
					result = ccp.loadChannels();
				} catch (Exception e) {
			       e.printStackTrace();
			       result = e.toString();
			    }

				handler.post(new Runnable() {

			       @Override
				public void run() {
			    		// On failure, remote mode is switched off and the local channels are
			    		// reloaded, with the add button back.
			    		if (result != null && result.equals("") == false) {

			    			getPrefs().edit().putBoolean("remoteConfig", false).commit();
			    			remoteConfig = false;
			    			// Twice: the first pass still filters with the adapter's previous remote flag.
			    			readChannels();
			    			readChannels();
			    			Toast.makeText(getApplicationContext(), "Cannot load configuration file.\n" + result, Toast.LENGTH_LONG).show();
			    			addChannelIcon.setVisibility(View.VISIBLE);
			    		}
			    		else {

			    			List<Channel> channelList = ccp.getChannels();
			    			// Only rows marked remote are replaced. Local rows keep their old
			    			// numbers, so once readChannels sorts by number the new remote rows,
			    			// numbered from 0, mix in among them.
			    			updateChannelsDB(channelList, true);
			    			getPrefs().edit().putBoolean("remoteConfig", true).commit();
			    			
			    			// Twice: the first pass still filters with the adapter's previous remote flag.
			    			readChannels();
			    			readChannels();
			    			addChannelIcon.setVisibility(View.INVISIBLE);
			    		}
			    		
				}
			});

			return null;
	    }

	}

	EulaFragment eulaDialog = null;
	/**
	 * Shows the intro once, passing it the EULA dialog so it can hide that. If the intro was seen
	 * before, an open EULA dialog is dismissed instead.
	 */
	private void showIntro() {
		boolean introViewed = getPrefs().getBoolean(PREFERENCE_NAME_MARCOM_VIEWED,false);
		if (introViewed == false){
			FragmentManager fm = getFragmentManager();
		    FragmentTransaction ft = fm.beginTransaction();
		    introDialog = new IntroFragment();
		    introDialog.hideThis = eulaDialog;
		    introDialog.show(ft, "dialog");
		}
		else{
			if( eulaDialog != null){
		    	eulaDialog.dismiss();
		    	eulaDialog = null;
			}
		}
	}

	IntroFragment introDialog = null;

	/**
	 * First step of the startup chain. It shows the EULA until it is accepted and otherwise goes
	 * straight on to the intro.
	 */
	public void showEulaDialog() {
		boolean eulaViewed = getPrefs().getBoolean(PREFERENCE_NAME_EULA_VIEWED,false);
		if (eulaViewed == false){
		    FragmentManager fm = getFragmentManager();
		    FragmentTransaction ft = fm.beginTransaction();
		    eulaDialog = new EulaFragment();
		    eulaDialog.show(ft, "dialog");
		}
		else{
			showIntro();
		}
	}
	// the intro-image dismissed
	public void dismissIntroDialog(){
		// Stores the intro as seen, closes it and drops the EULA reference held for it.
		getPrefs().edit().putBoolean(VideoPlayerActivity.PREFERENCE_NAME_MARCOM_VIEWED, true).commit();
		if( introDialog != null)
	    	introDialog.dismiss();
		eulaDialog = null;
	}
	public void dismissEulaDialog(){
		// Stores acceptance, then moves on to the intro step only if this activity showed the EULA
		// dialog.
		getPrefs().edit().putBoolean(VideoPlayerActivity.PREFERENCE_NAME_EULA_VIEWED, true).commit();
		if( eulaDialog != null)
		 showIntro();
	}

	void changeAspectRatio() {
		// Flips between fit and fill and sizes the surfaces again at once.
		ratioFillMode = !ratioFillMode;
		changeSurfaceSize(ratioFillMode);	
	}

	static String pathGetPort (String path) {
		String toReturn = "";
		
		int portPosition = path.indexOf(":", 6);
		
		if (portPosition > 0) {
			toReturn = path.substring(portPosition + 1);
		}
		
		return toReturn;
	}

	static String pathGetUrl (String path) {
		String toReturn = "";
		
		int portPosition = path.indexOf(":", 6);
		
		if (portPosition > 0) {
			toReturn = path.substring(0, portPosition);
		}
		else
			toReturn = path;
		
		return toReturn;
	}

	public SharedPreferences getPrefs() {
		// Every preference key in this class is read from and written to this one private file.
		return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	void removeDefaultChannelsDB() {

		// Deletes the default channels, which are marked 2 in isRemote.
		app.db.delete("channels",
				"isRemote==2",
				null);
	}
	
	void updateChannelsDB(List<Channel> channelList, boolean removeOnlyRemote) {
		// Deletes either the remote rows or all rows, then inserts channelList inside one
		// transaction. The rows are committed only if every insert completes.
		app.db.beginTransaction();

		if (removeOnlyRemote) {
			app.db.delete("channels",
				"isRemote==1",
				null);
		}
		else {
			app.db.delete("channels",
					null,
					null);
		}

			try {

			// write the channels to the database
				for (int i = 0; i < channelList.size(); i++) {
					Channel item = channelList.get(i);
					ContentValues cv = new ContentValues();
					// The number column is rewritten from the list index, so the new order is the
					// order of channelList. readChannels sorts by this column.
					cv.put("number", i);
					cv.put("name", item.name);
					cv.put("path", item.path);
					cv.put("talkbackPath", item.talkbackPath);
					cv.put("port", item.port);

					cv.put("isTalkback", item.isTalkbackEnabled);
					cv.put("isFec", item.isFecEnabled);
					cv.put("isTs", item.isTs);
					cv.put("isSRT", item.isSRT);
					cv.put("isSRTEncrypted", item.isSRTEncrypted);
					cv.put("passphrase", item.passphrase);
					// Writes the same three-state isRemote encoding that readChannels decodes.
					if (item.isDefaultChannel)
						cv.put("isRemote", 2);
					else
						cv.put("isRemote", item.isRemote);

					cv.put("isStatistics", item.isStatistics);
					cv.put("statisticsPath", item.statisticsPath);
					cv.put("statisticsPort", item.statisticsPort);

					// Packs the two flags into isUnicast as readChannels expects: 0 plain, 1
					// unicast, 2 hardware, 3 both.
					if (item.isUnicast == false && item.useHW == false)
						cv.put("isUnicast", 0);
					if (item.isUnicast == true && item.useHW == false)
							cv.put("isUnicast", 1);
					if (item.isUnicast == false && item.useHW == true)
							cv.put("isUnicast", 2);
					if (item.isUnicast == true && item.useHW == true)
							cv.put("isUnicast", 3);
					app.db.insert("channels", null, cv);
				}

				app.db.setTransactionSuccessful();

			} finally

			{
				app.db.endTransaction();
			}
			
			// The adapter still holds its old items at this point. Callers run readChannels
			// afterwards to load the rewritten table.
			channelsAdapter.notifyDataSetChanged();
			list.invalidateViews();
    }
    
    public void onPauseClicked() {
    	// Counts as user activity, clears the file name under the app object's lock and stops the
    	// native player. Clearing isTalkBackActive ends any running talkback loop, which then
    	// stops its recorder.
    	registerLastEvent();
    	
    	synchronized (app) {
    		app.setFileName( "");
    	}
    	
    	if (demoRenderer != null) {
    		demoRenderer.nativePlayerExit();
    	}
    	
		showProgress = false;
    	
		playButton.setImageResource(R.drawable.av_play);
		isTalkBackActive = false;
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectNewChannel(position);
	}

    void selectNewChannel(int position) {
		// Marks and names the channel, stops any other channel still playing, then passes the
		// path, decoder type and SRT settings to the app object. It resets the size and track
		// state so the UI task starts waiting for the new stream.
		if (channelsAdapter.getItem(position) != null) {
			channelsAdapter.setSelectedItem(position);
			channelsAdapter.notifyDataSetChanged();
			channelName.setText(channelsAdapter.getChannel(position).name);

			if (position >= 0 && 
				currentlyPlayingChannel != -1 && 
				currentlyPlayingChannel != position && 
				app.isPlaying) 
			{
				// When switching away from a different playing channel, the decoder type is set to
				// the new channel's type before the old player is stopped. It is set again below
				// for every start.
				app.decoderType = channelsAdapter.getItem(position).useHW ? 1 : 0;
				onPauseClicked();
			}
			app.isPlaying = true;

			if (channelsAdapter.getItems() != null) {

				// Zeroing the size and setting showProgress makes the UI task show the loading
				// panel and poll for the new stream's size.
				mVideoWidth = 0;
				mVideoHeight = 0;
				audioTrackCount = 0;
				showProgress = true;
				languageImage.setEnabled(false);
				languageImage.setAlpha(0.33f);

				if (position < channelsAdapter.getItems().size()) {
					String filename = channelsAdapter.getItem(position).getPath();

					app.setFileName(filename);
					app.decoderType = channelsAdapter.getItem(position).useHW ? 1 : 0;

					app.isSRT = channelsAdapter.getItem(position).isSRT;
					app.isSRTEncrypted = channelsAdapter.getItem(position).isSRTEncrypted;
					app.setPassphrase(channelsAdapter.getItem(position).passphrase);
					
					playButton.setImageResource(R.drawable.av_pause);

					if (ratioBarVisibility == false) {
						aspectRatioLayout.startAnimation(anim_fade_in);
						playbarLayout.startAnimation(anim_fade_in);
						ratioBarVisibility = true;
					}
					registerLastEvent();
					currentlyPlayingChannel = position;
					
					// Talkback is offered only for channels that enable it and are carried as
					// transport streams.
					if (channelsAdapter.getItem(position).isTalkbackEnabled == true && 
						channelsAdapter.getItem(position).isTs) {
						talkbackImage.setVisibility(View.VISIBLE);
					}
					else
						talkbackImage.setVisibility(View.GONE);

					if (channelsAdapter.getItem(position).useHW == true) {
						surfaceViewHW.setVisibility(View.VISIBLE);
						surfaceView.setVisibility(View.INVISIBLE);

						// A hardware-decoded channel gets the plain surface handed to the native
						// side. Software channels draw through the GL surface.
						new SurfaceHolderSwitcher().useHwDecoding();
					}
					else {
						surfaceView.setVisibility(View.VISIBLE);
						surfaceViewHW.setVisibility(View.INVISIBLE);
					}
					
					EasyTracker easyTracker = EasyTracker.getInstance(VideoPlayerActivity.this);
					easyTracker.send(MapBuilder.createEvent("Video Player", channelsAdapter.getItem(position).name, channelsAdapter.getItem(position).getPath(), null).build());
				}
			}
		}
    }

	void readLangCodes() {
		
		// Each asset line holds a three-letter code, one separator character and the name. For
		// example, "abc Name" maps "abc" to "Name". If the asset cannot be read, the trace is
		// printed and the map stays empty.
		langCodes = new HashMap<String, String>();
		
		AssetManager assets = this.getAssets();
		
		try {
			InputStream istr = assets.open("lang_codes.txt", AssetManager.ACCESS_STREAMING);
			
			DataInputStream in = new DataInputStream(istr);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			String strLine;
			
			while ( (strLine = br.readLine()) != null) {
				langCodes.put(strLine.substring(0, 3), strLine.substring(4));
			}
			in.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void registerLastEvent() {
		// Called on every interaction that should keep the bars visible for another five seconds.
		lastEvent = System.currentTimeMillis();
	}
	
	public String getLocalIpAddress() {
	    // Returns the first non-loopback IPv4 address in interface enumeration order. If there is
	    // none, or enumeration fails, it shows a toast and returns "".
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                   
	                	return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException e) {}
	    
	    Toast.makeText(this, R.string.checkInetConnection, Toast.LENGTH_LONG).show();
	    
	    return "";
	}
	
	public InetAddress getInetAddress() {
	    // Same search as getLocalIpAddress, but it returns the address object, or null after the
	    // toast.
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                   
	                	return inetAddress;
	                }
	            }
	        }
	    } catch (SocketException e) {}
	    
	    Toast.makeText(this, R.string.checkInetConnection, Toast.LENGTH_LONG).show();
	    
	    return null;
	}

	public class SurfaceHolderSwitcher
	{
		/**
		 * Shows the hardware surface, gives its Surface to the native player, then hides the GL
		 * surface.
		 */
		void useHwDecoding()
		{
			surfaceViewHW.setVisibility(View.VISIBLE);
			VideoPlayerActivity.this.nativeSetHwSurface( surfaceViewHW.getHolder().getSurface() );
			surfaceView.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * recordingPaused is true when no relay runs. isVideoRecording stops the UI task's loop while
	 * the camera relay is active.
	 */
	boolean recordingPaused = true;
	boolean isVideoRecording = false;

	public void onCameraClicked(View v) {
		videoRecorderLayout.setVisibility(View.VISIBLE);
	}

	public void onCameraPlayPauseClicked(View v) {
		// Starts a relay: a server on a free loopback port forwards to the address and port typed
		// in the form, and a transmitter feeds it from the camera. A second press stops both.
		if (recordingPaused) {
			String address = ((EditText) findViewById(R.id.serverAddress)).getText().toString();
			int port = Integer.parseInt(((EditText) findViewById(R.id.serverPort)).getText().toString());
			videoServerThread = new VideoServerThread(this, "127.0.0.1", 0, address, port);
			videoServerThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			// The server listens on a free port; the transmitter connects to it once it is bound.
			while (videoServerThread.svsock == null)
				SystemClock.sleep(10);
			videoTransmitterThread = new VideoTransmitterThread(this, "127.0.0.1", videoServerThread.svsock.getLocalPort());
			videoTransmitterThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			// Setting this ends the UI polling loop at its next check. stopVideoRecording starts a
			// new one.
			isVideoRecording = true;
			recordingPaused = false;
		}
		else {
			stopVideoRecording();
		}
	}

	// Also after the transmitter's error, which leaves recordingPaused false; the relay has then
	// ended by itself.
	private void stopVideoRecording() {
		videoServerThread.stop();
		videoTransmitterThread.releaseRecorder();
		isVideoRecording = false;
		recordingPaused = true;
		new UpdateUIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null );
	}

	public void onCameraDoneClicked(View v) {
		// Stops a running relay before hiding the recorder panel and stopping the camera.
		if (recordingPaused == false)
			stopVideoRecording();
		videoRecorderLayout.setVisibility(View.GONE);
		app.stopCamera();
	}
	
	private void alertDialogSetSize(AlertDialog ad, int x, int y)
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);

		int scrWidth = p.x;
		int scrHeight = p.y;

		if (scrWidth < scrHeight) {
			scrWidth = p.y;
			scrHeight = p.x;
		}

    	ad.getWindow().setLayout(scrWidth*x/1280, scrHeight*y/800);
	}

    private VolumeControl.VolumeChangeListener volumeListener = new VolumeControl.VolumeChangeListener() {
		@Override
		public void volumeChanged(float value) {
			// System volume arrives as 0 to 1 and maps to progress 0 to 100, so 0.45 becomes 45.
			// This is skipped while the user drags the thumb, so the thumb does not jump.
			if (volumeSeekBarBeingAdjusted == false) {
				volumeSeekBar.setProgress( (int) (value * 100.0f));
			}

			registerLastEvent();
		}
	};

	boolean volumeSeekBarBeingAdjusted = false;
	SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			volumeSeekBarBeingAdjusted = false;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			volumeSeekBarBeingAdjusted = true;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user moves write the volume, so progress set by volumeListener does not feed
			// back into VolumeControl.
			if (fromUser) {
				VolumeControl.sharedVolumeControl().setVolume((float) (progress / 100.0));
			}
		}
	};
	
	/**
	 * Horizontal flings longer than 50 px and faster than 100 px/s move to the next channel
	 * (leftward) or the previous one (rightward), wrapping at both ends. Vertical flings hide the
	 * statistics (downward) or show them (upward). All of this needs a playing channel.
	 */
	private class SurfaceViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 50;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// During a pinch the fling is consumed without acting.
        	if (initialFingersDistance > 0.)
        		return true;
        	if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

	            	if (currentlyPlayingChannel >= 0) {
		            	// For example, with 5 channels, a left fling on channel 4 wraps to channel
		            	// 0, and a right fling on channel 0 goes to channel 4.
		            	if (currentlyPlayingChannel < channelsAdapter.getItems().size() - 1) {
	    	            	onPauseClicked();
		            		selectNewChannel(currentlyPlayingChannel + 1);
		            	}
		            	else {
	    	            	onPauseClicked();
		            		selectNewChannel(0);
		            	}
	            	}
	            	return true;
	            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	if (currentlyPlayingChannel >= 0) {
		            	if (currentlyPlayingChannel > 0) {
	    	            	onPauseClicked();
		            		selectNewChannel(currentlyPlayingChannel - 1);
		            	}
		            	else {
	    	            	onPauseClicked();
		            		selectNewChannel(channelsAdapter.getItems().size() - 1);
		            	}
	            	}
	            	return true;
	            }
        	}
        	else {
	            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            	// Statistics swipes need a playing channel and an enabled list.
	            	if (currentlyPlayingChannel >= 0 && list.isEnabled())
	            		hideStatistics();
	            	return true;
	            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            	if (currentlyPlayingChannel >= 0 && list.isEnabled())
	            		showStatistics();
	            	return true;
	            }
        	}
            return false;
        }
	}

	View.OnTouchListener surfaceTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Every event also goes to the gesture detector first, so flings are seen alongside
			// the tap and pinch handling below.
			gestureDetector.onTouchEvent(event);
			
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				long thisTime = System.currentTimeMillis();
				initialFingersDistance = 0.;
				// Two downs within 250 ms make a double tap, which toggles fit and fill.
				// lastTouchTime is set to -1 so that a third tap starts a new pair.
				if (thisTime - lastTouchTime < 250) {
					doubleClick = true;
					if (channelsAdapter.selectedItem >= 0)
						changeAspectRatio();
					lastTouchTime = -1;
				}
				else {
					lastTouchTime = thisTime;
					registerLastEvent();
					doubleClick = false;
					if (channelsAdapter.selectedItem >= 0)
						surfaceClicked(null);

				}
			}
			else
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				firstFingerPosition.x = Math.round(event.getX(0));
				firstFingerPosition.y = Math.round(event.getY(0));
				secondFingerPosition.x = Math.round(event.getX(1));
				secondFingerPosition.y = Math.round(event.getY(1));
				
				initialFingersDistance = Math.sqrt(	(firstFingerPosition.x - secondFingerPosition.x) * (firstFingerPosition.x - secondFingerPosition.x) +
													(firstFingerPosition.y - secondFingerPosition.y) * (firstFingerPosition.y - secondFingerPosition.y));
				
			}
			else
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				firstFingerPosition.x = Math.round(event.getX(0));
				firstFingerPosition.y = Math.round(event.getY(0));
				secondFingerPosition.x = Math.round(event.getX(1));
				secondFingerPosition.y = Math.round(event.getY(1));

				double finalFingersDistance = Math.sqrt(	(firstFingerPosition.x - secondFingerPosition.x) * (firstFingerPosition.x - secondFingerPosition.x) +
						(firstFingerPosition.y - secondFingerPosition.y) * (firstFingerPosition.y - secondFingerPosition.y));
				
				// When a finger lifts, a shrinking distance shows a hidden list and a growing one
				// hides it. For example, 300 px falling to 180 px shows the channels. Both need a
				// selected channel.
				if (initialFingersDistance > 0.) {
					if (initialFingersDistance > finalFingersDistance && channelsVisibility == false && channelsAdapter.selectedItem >= 0) {
						channelsVisibility = true;
						showChannels();
					}
					if (initialFingersDistance < finalFingersDistance && channelsVisibility == true && channelsAdapter.selectedItem >= 0) {
						channelsVisibility = false;
						hideChannels();
					}
				}
				
			}

			// Every event is consumed, so views beneath the surfaces do not receive touches.
			return true;
		}
	};

	
	/**
	 * One listener serves both fades. At the start and end it applies ratioBarVisibility to the
	 * two bars, so callers must set the flag before starting a fade. It also runs when the
	 * statistics panel fades.
	 */
	Animation.AnimationListener fadeAnimation = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
			if (ratioBarVisibility) {
				aspectRatioLayout.setVisibility(View.VISIBLE);
				playbarLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				aspectRatioLayout.setVisibility(View.GONE);
				playbarLayout.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			if (ratioBarVisibility) {
				aspectRatioLayout.setVisibility(View.VISIBLE);
				playbarLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				aspectRatioLayout.setVisibility(View.GONE);
				playbarLayout.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * At the start the list and action bar are made visible so the slide can be seen. At the end
	 * channelsVisibility decides the final state, and the video is resized 50 ms later to fit the
	 * new free area.
	 */
	Animation.AnimationListener channelsAnimation = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation arg0) {
			if (list != null)
				list.setVisibility(View.VISIBLE);
			actionBar.setVisibility(View.VISIBLE);
			fakeActionBar.setVisibility(View.INVISIBLE);
			
			if (ratioBarVisibility) {
			aspectRatioLayout.setVisibility(View.VISIBLE);
			playbarLayout.setVisibility(View.VISIBLE);
			}
			else
			{
			aspectRatioLayout.setVisibility(View.GONE);
			playbarLayout.setVisibility(View.GONE);
			}

		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {

		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			if (channelsVisibility){
				if (list != null)
					list.setVisibility(View.VISIBLE);
					actionBar.setVisibility(View.VISIBLE);
					fakeActionBar.setVisibility(View.INVISIBLE);
					if (ratioBarVisibility) {
						aspectRatioLayout.setVisibility(View.VISIBLE);
						playbarLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						aspectRatioLayout.setVisibility(View.GONE);
						playbarLayout.setVisibility(View.GONE);
					}
			}
			else{
				if (list != null)
					list.setVisibility(View.GONE);
					actionBar.setVisibility(View.GONE);
					fakeActionBar.setVisibility(View.GONE);
			}
			handler.postDelayed(new Runnable() {
					
				@Override
				public void run() {
					changeSurfaceSize(ratioFillMode);	
				}
			}, 50);
		}
	};
	
	View.OnTouchListener imgAspectRatioTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// A finger-down counts as activity. On lift, with a channel selected, the list toggles
			// between shown and hidden.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				registerLastEvent();
			
			}
			else
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (channelsAdapter.selectedItem >= 0) {
				channelsVisibility = !channelsVisibility;
				
				if (channelsVisibility == false) {
					hideChannels();
				}
				else {
					showChannels();
				}
				}
			}
			
			return true;
		}
	};
	
	private final AbsListView.OnScrollListener channelsListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Scrolling the list counts as activity, so the bars stay up.
			registerLastEvent();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	private DropListener mDropListener = 
	        new DropListener() {
	        // The adapter reorders its items. The views are then redrawn to match.
	        public void onDrop(int from, int to) {
	                channelsAdapter.onDrop(from, to);
	                getListView().invalidateViews();
	    }};

	private RemoveListener mRemoveListener = 
	        new RemoveListener() {
	        public void onRemove(int which) {
	                channelsAdapter.onRemove(which);
	                getListView().invalidateViews();
	    }};
     
	    private DragListener mDragListener = new DragListener() {

	        int backgroundColor = 0xe0103010;
	        int defaultBackgroundColor;
	                
			@Override
			public void onDrag(int x, int y, ListView listView) {
				
			}

			// Hides the row being dragged and tints it. The row's colour is saved first so
			// onStopDrag can restore it.
			@Override
			public void onStartDrag(View itemView) {
			    itemView.setVisibility(View.INVISIBLE);
			    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			    itemView.setBackgroundColor(backgroundColor);
			}

			@Override
			public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
				getListView().invalidateViews();
			}
	    };
	    
	    /**
	     * Statistics values are written on the UI task's thread by updateStatistics and read by
	     * the overlay runnable it posts.
	     */
	    long freeSize = 0L;
	    long totalSize = 0L;
	    long usedSize = -1L;
	    
	    double bitrate = 0.;
	    double fps = 0.;
	    double buffer = 0.;
	    double lost = 0.;
	    double restored = 0.;
	    double diff = 0.;
	    long usedMem = 0L;
	    
	    float cpu = 0f;
	    
		/**
		 * Up to two, one and zero decimals. For example, df2 shows 3.14159 as "3.14".
		 */
		DecimalFormat df2 = new DecimalFormat("#.##");
		DecimalFormat df1 = new DecimalFormat("#.#");
		DecimalFormat df0 = new DecimalFormat("#");
		Runtime info;

		ImageView talkbackImage;
	    
		/**
		 * Push-to-talk: a finger-down starts recording if the playing position has a channel item.
		 * Lifting the finger clears isTalkBackActive, which ends the sending loop, and restores
		 * the off icon.
		 */
		View.OnTouchListener talkbackTouch = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isTalkBackActive = true;
					if (channelsAdapter.getItem(currentlyPlayingChannel) != null) {
		    			talkbackImage.setImageResource(R.drawable.talkback_on);
		    			startRecording();
					}
					else Toast.makeText(getApplicationContext(), "Select channel with valid talkback settings first", Toast.LENGTH_SHORT).show();
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
	    			isTalkBackActive = false;
	    			talkbackImage.setImageResource(R.drawable.talkback_off);
				
	    			if (talkbackSocket != null && talkbackSocket.isConnected()) {
						talkbackSocket.close();
						talkbackSocket = null;
					}
				}
				
				return true;
			}
		};

		
	    /**
	     * Samples the first line of /proc/stat twice, 160 ms apart, and returns busy time as a
	     * percentage of all time between the two samples. If reading fails it returns 0.
	     */
	    static float readUsage() {
	        try {
	                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
	                String load = reader.readLine();

	                // The aggregate line starts with "cpu" and two spaces, so splitting on single
	                // spaces leaves an empty token at index 1. The counters follow: user, nice,
	                // system, idle (index 5), iowait, irq and softirq.
	                String[] toks = load.split(" ");

	                long idle1 = Long.parseLong(toks[5]);
	                long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
	                      + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

	                SystemClock.sleep(160);

	                reader.seek(0);
	                load = reader.readLine();
	                reader.close();

	                toks = load.split(" ");

	                long idle2 = Long.parseLong(toks[5]);
	                long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
	                      + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

	                // For example, busy 1000 to 1040 and idle 5000 to 5120 give 40 * 100 / 160 =
	                // 25%.
	                return (float)(cpu2 - cpu1) * 100 / ((cpu2 + idle2) - (cpu1 + idle1));

	            } catch (IOException ex) {
	            ex.printStackTrace();
	        }

	        return 0f;
	    }
		/**
		 * These messages are rebuilt on every statistics pass for a reporting channel and packed
		 * into one benchmark message.
		 */
		Vfbenchmark.ClientDebugData clientDebug;
		Vfbenchmark.DecoderMetric decoder;
		Vfbenchmark.ClientMetric clientMetric;
		Vfbenchmark.PlatformMetric platform;
		Vfbenchmark.StreamMetric streamMetric;
		Vfbenchmark.Benchmark benchmark;

}
