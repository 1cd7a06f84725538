/*
 * Builds the app's resource configuration from JSON and an RSS feed. loadResourceConfig starts
 * from a copy saved in internal storage, or from the bundled asset when none is saved. It then
 * fetches the server copy named by that JSON's "configurl" value, and adopts and saves it when any
 * tracked version differs. The chosen JSON stays in jsonData and its values are copied into the
 * public fields. After that, the RSS feed named by the first marcom screen is fetched and parsed
 * into rssFeed, and its newest item date is tracked in the activity's preferences. loadDataSynch,
 * parseJSon and the jsonGet helpers feed this flow and turn errors into null.
 */
package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceConfig {
	
	/**
	 * Used for assets, internal files and preferences; loadResourceConfig casts it to
	 * VideoPlayerActivity, so it must be that activity whenever that method runs.
	 */
	private Context theContext;
	public Document rssFeed;
	public JSONObject jsonData;
	public String baseVersion;
	public String feedbackEmail;
	public String eulaVersion;
	public String eulaURL;
	public String eulaTabletURL;
	public String quickStartVersion;
	public String quickStartURL;
	public String quickStartTabletURL;
	public String quickStartLinksext;
	public String aboutVersion;
	public String aboutURL;
	public String aboutTabletURL;
	public String aboutLinksext;
	public String marcomFlag;
	public String marcomRSSFeedURL;
	public String marcomVersion;
	public String marcomTitleFont;
	public String marcomTitleFontSize;
	public String marcomTitleBGColor;
	public String marcomTitleTextColor;
	public String marcomPageIndicatorColor;
	public String marcomCurrentPageIndicatorColor;
	public String marcomBGColor;
	public String defaultChannels;
	
	public ResourceConfig(Context theContext) {
		this.theContext = theContext;
	}
	
	private String fixupFileURL(String theURL) {
		String retValue = null;
		if ( theURL != null && theURL.startsWith("file:///") )
			retValue = theURL.substring(8);
		return retValue;
	}		
	
	/**
	 * Returns the whole text at theURL, or null when reading fails. Asset URLs are read directly
	 * on the calling thread; any other URL is read by a ReadAsyncTask whose get() blocks the
	 * caller until that task finishes.
	 */
	public String loadDataSynch(String theURL, int timeOut) {
	    String all = null;
	    
	    String assetFile;
	    // If it looks like an asset file, then just get it from the asset manager
	    if ( ( assetFile = fixupFileURL(theURL) ) != null )
	    {
		    AssetManager assetManager = theContext.getAssets();
	    	try {
	    		InputStream is = assetManager.open(assetFile, AssetManager.ACCESS_STREAMING);
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    		all = DataHelper.readData(reader);
	    	} catch (IOException e) {
				// A missing or unreadable asset leaves the result null.
				e.printStackTrace();
			}
	    	
	    		
	    }
	    else {	    
		    try {			
				// Kick off the async task and wait for the results
		    	all = (new ReadAsyncTask()).execute(theURL).get();	    	
			} catch (Exception e1) {
				// Any failure, including an interrupt while waiting in get(), returns null.
				e1.printStackTrace();
			}
	    }
	    return all;
	}
	
	/**
	 * Returns null instead of throwing when jStr is not valid JSON object text.
	 */
	public JSONObject parseJSon(String jStr) {
		JSONObject jobj = null;

		try {
			jobj = new JSONObject(jStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}
	
	/**
	 * Expects RSS pubDate style text such as day name, day, month, year, time and zone offset. The
	 * names are English, and null is returned if parsing fails.
	 */
	Date getDateFromString (String stringDate) {
		Date date = null;
		SimpleDateFormat formatter = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss ZZ", Locale.US);
		try {
			date = formatter.parse(stringDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Returns null when the array is null, the index is out of range or the element is not an object.
	 */
	public JSONObject jsonGetObjectFromArray(JSONArray json, int index) {
		JSONObject retobj = null;
		if (json == null)
			return retobj;
		try {
			retobj = json.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retobj;
	}		

	public JSONArray jsonGetArray(JSONObject json, String key) {
		JSONArray retArray = null;
		try {
			// Splits a path such as "marcom:screens": every segment but the last names a nested
			// object, and the last names the array. A missing level or a wrong type throws
			// JSONException, which yields null.
			String [] separated = key.split(":");
			if ( separated.length >= 1 ) {
				JSONObject baseJSon = json;
				for (int i=0; i<separated.length-1; i++) {
					baseJSon = baseJSon.getJSONObject(separated[i]);
				}
				retArray = baseJSon.getJSONArray(separated[separated.length-1]);
			}
			else {
				retArray = json.getJSONArray(key);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retArray;
	}	
	
	/**
	 * Same path rules as jsonGetArray. For example "eula:version" reads "version" inside "eula",
	 * and any missing level, or a null object, gives null.
	 */
	public String jsonGetString(JSONObject json, String key) {
		String retStr = null;
		if (json == null)
			return retStr;
		try {
			String [] separated = key.split(":");
			if ( separated.length >= 1 ) {
				JSONObject baseJSon = json;
				for (int i=0; i<separated.length-1; i++) {
					baseJSon = baseJSon.getJSONObject(separated[i]);
				}
				retStr = baseJSon.getString(separated[separated.length-1]);
			}
			else {
				retStr = json.getString(key);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retStr;
	}
	
	
	/**
	 * Runs the load described for this class, with two further blocking reads in sequence: the
	 * config at "configurl" and the RSS feed. Returns false on every path, so results are read
	 * from jsonData, rssFeed and the public fields.
	 */
	public boolean loadResourceConfig() {
		
		// First read it from internal data (if it is filed in)
		String resDataStr = DataHelper.readFromFile(theContext, "resourceconfig-android-v1.2.json");
		// If there is no data there read it from the bundled assets
		if ( resDataStr == null )
			resDataStr = loadDataSynch("file:///resourceconfig-android-v1.2.json",4);
		if ( resDataStr != null ) {
			jsonData = parseJSon(resDataStr);
			// Parsed it fine, so now we have to go to the real online resource config json file
			if ( jsonData != null ) {
				// The server location comes from the current local copy, so an adopted server file
				// also decides where the next run fetches from.
				String url = jsonGetString(jsonData,"configurl");
				resDataStr = loadDataSynch(url, 4);
				if (resDataStr != null) {
					boolean switchToNewFile = false;
					// An unparsable server reply skips all comparisons and leaves the local copy
					// in use.
					JSONObject json = parseJSon(resDataStr);
					if ( json != null ) {
						String myVersion = jsonGetString(jsonData, "version");
						String serverVersion = jsonGetString(json, "version");
						String currenteulaVersion = jsonGetString(jsonData, "eula:version");
						String currentquickStartVersion = jsonGetString(jsonData, "quickstart:version");
						String currentaboutVersion = jsonGetString(jsonData, "about:version");
						String currentmarcomVersion = jsonGetString(jsonData, "marcom:version");
						
						String neweulaVersion = jsonGetString(json, "eula:version");
						String newquickStartVersion = jsonGetString(json, "quickstart:version");
						String newaboutVersion = jsonGetString(json, "about:version");
						String newmarcomVersion = jsonGetString(json, "marcom:version");
						
						// Each comparison counts only when both files hold the key, so a value
						// missing from either side never triggers a switch. For example, a local
						// "eula:version" of "3" against a server "4" switches files and clears
						// eulaViewed.
						if ( (myVersion != null) && (serverVersion != null) && !myVersion.equals(serverVersion) )
							switchToNewFile = true;
						
						if ( (currenteulaVersion != null) && (neweulaVersion != null) && 
								!currenteulaVersion.equals(neweulaVersion) ) {
							switchToNewFile = true;
							((VideoPlayerActivity) theContext).getPrefs().edit().putBoolean("eulaViewed", false).commit();
						}
						
						if ( (currentquickStartVersion != null) && (newquickStartVersion != null) && 
								!currentquickStartVersion.equals(newquickStartVersion) )
							switchToNewFile = true;
						if ( (currentaboutVersion != null) && (newaboutVersion != null) && 
								!currentaboutVersion.equals(newaboutVersion) )
							switchToNewFile = true;
						// A marcom version change also clears marcomScreenViewed; quick start and
						// about changes only switch files.
						if ( (currentmarcomVersion != null) && (newmarcomVersion != null) && 
								!currentmarcomVersion.equals(newmarcomVersion) ) {
							switchToNewFile = true;
							((VideoPlayerActivity) theContext).getPrefs().edit().putBoolean("marcomScreenViewed", false).commit();
						}
						// If any version differs from the server file, store and use the server file
						if (switchToNewFile) {
							// Saves the server text exactly as received, so the next run reads
							// that same text back through readFromFile.
							DataHelper.writeToFile(theContext, "resourceconfig-android-v1.2.json", resDataStr);
							jsonData = json;
						}
					}
				}
			}
			// jsonData is now the server copy if it was adopted, and otherwise the local copy,
			// including when the server could not be reached or parsed.
			if ( jsonData != null ) {
				baseVersion = jsonGetString(jsonData, "version");
				defaultChannels = jsonGetString(jsonData, "defaultchannels");
				feedbackEmail = jsonGetString(jsonData, "feedbackemail");
				eulaVersion = jsonGetString(jsonData, "eula:version");
				eulaURL = jsonGetString(jsonData, "eula:url");
				eulaTabletURL = jsonGetString(jsonData, "eula:urltablet");
				quickStartVersion = jsonGetString(jsonData, "quickstart:version");
				quickStartURL = jsonGetString(jsonData, "quickstart:url");
				quickStartTabletURL = jsonGetString(jsonData, "quickstart:urltablet");
				aboutVersion = jsonGetString(jsonData, "about:version");
				aboutURL = jsonGetString(jsonData, "about:url");			
				aboutTabletURL = jsonGetString(jsonData, "about:urltablet");
				aboutLinksext = jsonGetString(jsonData, "about:linksext");
				marcomFlag = jsonGetString(jsonData, "marcom:flag");
				marcomVersion = jsonGetString(jsonData, "marcom:version");
				marcomTitleFont = jsonGetString(jsonData, "marcom:titlefont");
				marcomTitleFontSize = jsonGetString(jsonData, "marcom:titlefontsize");
				marcomTitleBGColor = jsonGetString(jsonData, "marcom:titlebgcolor");
				marcomTitleTextColor = jsonGetString(jsonData, "marcom:titletextcolor");
				
				marcomPageIndicatorColor = jsonGetString(jsonData, "marcom:pageindicatorcolor");
				marcomCurrentPageIndicatorColor = jsonGetString(jsonData, "marcom:currentpageindicatorcolor");
				marcomBGColor = jsonGetString(jsonData, "marcom:bgcolor");
				
				// Only the first marcom screen is used; with no screens array or no first object,
				// the null flows through and jsonGetString returns null for marcomRSSFeedURL.
				JSONArray screens = jsonGetArray(jsonData, "marcom:screens");
				JSONObject screen = jsonGetObjectFromArray(screens,0);
				marcomRSSFeedURL = jsonGetString(screen, "urltablet");
				
				String rssFeedData = loadDataSynch(marcomRSSFeedURL, 4);
				if ( rssFeedData != null ) {
					boolean switchToNewFile = false;
					// Holds the pubDate text of the newest item recorded so far, or null before
					// any item has been recorded.
					String curmarcomVersion = ((VideoPlayerActivity) theContext).getPrefs().getString("marcomScreenVersion", null);
					
					XMLParser parser = new XMLParser(); 
					// rssFeed is replaced even when parsing gives null.
					Document doc = rssFeed = parser.getDomElement(rssFeedData); // getting DOM element
					if ( doc != null ) {
						NodeList nl, nl_items;
						// Only the items of the first channel element are scanned.
						if ( ( nl = doc.getElementsByTagName("channel") ).getLength() > 0 ) {
							Element e = (Element)nl.item(0);
							nl_items = e.getElementsByTagName("item");
						    for(int i = 0; i < nl_items.getLength(); i++){
						    	Element e1 = (Element)nl_items.item(i);
						    	String dateStr = XMLParser.getValue(e1,"pubDate");
						    	if ( dateStr != null ) {
						    		// curmarcomVersion moves forward inside the loop, so it ends
						    		// at the latest date after the stored one. For example, a
						    		// stored date D with items older than D, then N1, then N2
						    		// later than N1, ends at N2 with a switch. An item is skipped
						    		// when either date fails to parse, so an unparsable stored
						    		// value blocks every update.
						    		if ( curmarcomVersion != null ) {
						    			Date lastDate = getDateFromString(curmarcomVersion);
						    			Date curDate = getDateFromString(dateStr);
						    			if ( (lastDate != null) && (curDate != null) ) {
						    				if ( curDate.compareTo(lastDate) > 0 ) {
						    					curmarcomVersion = dateStr;
						    					switchToNewFile = true;
						    				}
						    			}
						    		}
						    		else {
					    				// With nothing stored, the first dated item is taken, and
					    				// later items replace it only when they are newer.
					    				curmarcomVersion = dateStr;
					    				switchToNewFile = true;
						    		}
						    	}
						    }
						}
					}
					// Only a newer item saves its date and clears marcomScreenViewed, using two
					// separate commits.
					if (switchToNewFile) {
						((VideoPlayerActivity) theContext).getPrefs().edit().putString("marcomScreenVersion", curmarcomVersion).commit();
						((VideoPlayerActivity) theContext).getPrefs().edit().putBoolean("marcomScreenViewed", false).commit();
					}					
				}
			}
		}
		return false;
	}
	

}
