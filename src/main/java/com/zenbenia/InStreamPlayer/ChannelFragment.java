/*
 * Edits one stream channel in a form: the host calls setChannel and setEdit, onCreateView builds
 * the view, setupChannelDialog copies the channel into the widgets, and saveClicked builds a new
 * channel from them. The TS/HLS and SRT/unicast/multicast buttons act as radio groups held in each
 * button's selected state. Their handlers show or hide option rows and rewrite the URL's protocol
 * prefix, sharing oldAddress between modes. After most changes setupFocus rebuilds the keyboard's
 * next-field chain. The host must be a VideoPlayerActivity, because saving casts to it.
 */
package com.zenbenia.InStreamPlayer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

/**
 * Every widget field is looked up once in onCreateView; each handler below assumes those lookups
 * have run.
 */
public class ChannelFragment extends Fragment {
    private MySwitch sendDebugSwitch;
    private EditText sendDebugUrl;
    private TextView sendDebugUrlText;
    private EditText sendDebugPort;
    private TextView sendDebugPortText;
    private EditText channelName;
    private EditText channelUrl;
    private EditText channelPort;
	private EditText channelTalkback;
	private EditText srtPassphrase;
    private TextView srtPassphraseText;
	private ScrollView theScrollView;
	private MySwitch hwswSwitch;
    private MySwitch fecSwitch;
	private MySwitch srtEncryptedSwitch;
	private Button tsButton;
	private Button hlsButton;
	private Button srtButton;
	private Button unicastButton;
	private Button multicastButton;
	private LinearLayout fecLayout;
	private LinearLayout srtEncryptionLayout;
	private LinearLayout srtPassphraseLayout;
	private LinearLayout castLayout;
	private LinearLayout channelURLLayout;
	private LinearLayout hwswLayout;
	private LinearLayout portLayout;
	private LinearLayout talkbackLayout;
	private LinearLayout lastLayout;
	
	/**
	 * Read twice: in onCreateView to pick the title, and in saveClicked to choose between
	 * replacing and appending. It must be set through setEdit before the view is created.
	 */
	private boolean editingStream = false;
	
	/**
	 * The channel passed to setChannel. It fills the form and, when editing, is the list element
	 * that saveClicked replaces. It stays null until setChannel runs, and setupChannelDialog
	 * dereferences it.
	 */
	private Channel channel;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
			// attachToRoot is false because the fragment framework attaches the returned view
			// itself.
			View theView = inflater.inflate(R.layout.channelfragment, container, false);

			theScrollView = (ScrollView)theView.findViewById(R.id.ChannelScrollView);
	        fecLayout = (LinearLayout)theView.findViewById(R.id.fec);
	        srtEncryptionLayout = (LinearLayout)theView.findViewById(R.id.srtEncryption);
	        srtPassphraseLayout = (LinearLayout)theView.findViewById(R.id.srtPassphrase);
	        castLayout = (LinearLayout)theView.findViewById(R.id.cast);
			channelURLLayout = (LinearLayout)theView.findViewById(R.id.channelUrlLayout);
			hwswLayout = (LinearLayout)theView.findViewById(R.id.hwsw);
			portLayout	= (LinearLayout)theView.findViewById(R.id.channelPortLayout);
			talkbackLayout = (LinearLayout)theView.findViewById(R.id.channelTalkbackLayout);
			lastLayout = (LinearLayout)theView.findViewById(R.id.lastLayoutChannel);

	        TextView title = (TextView)theView.findViewById(R.id.channeltitle);
			// The title is fixed here, so a later setEdit call does not change it.
			if (editingStream)
				title.setText(getResources().getString(R.string.editChannel));
			else
				title.setText(getResources().getString(R.string.newChannel));

	        tsButton = (Button)theView.findViewById(R.id.tsButton);
	        hlsButton = (Button)theView.findViewById(R.id.hlsButton);
	        srtButton = (Button)theView.findViewById(R.id.srtButton);
	        unicastButton = (Button)theView.findViewById(R.id.unicastButton);
	        multicastButton = (Button)theView.findViewById(R.id.multicastButton);

	        channelName = (EditText)theView.findViewById(R.id.streamName);
	        channelUrl = (EditText)theView.findViewById(R.id.streamURL);
	        channelPort = (EditText)theView.findViewById(R.id.streamPort);
	        channelTalkback = (EditText)theView.findViewById(R.id.talkbackURL);
	        sendDebugUrl = (EditText)theView.findViewById(R.id.debugURL);
	        sendDebugPort = (EditText)theView.findViewById(R.id.debugPort);
	        srtPassphrase = (EditText)theView.findViewById(R.id.passphrase);

	        hwswSwitch = (MySwitch)theView.findViewById(R.id.hwswSwitch);
	        fecSwitch = (MySwitch)theView.findViewById(R.id.fecSwitch);
			srtEncryptedSwitch = (MySwitch)theView.findViewById(R.id.encryptionSwitch);
	        sendDebugSwitch = (MySwitch)theView.findViewById(R.id.debugSwitch);

    		sendDebugUrlText = (TextView)theView.findViewById(R.id.debugURLText);
    		sendDebugPortText = (TextView)theView.findViewById(R.id.debugPortText);
    		srtPassphraseText = (TextView)theView.findViewById(R.id.passphraseText);

	        // Defaults
	        castLayout.setVisibility(View.GONE);

	        tsButton.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v) {
					tsClicked();
				}
	        });    	

	        hlsButton.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v) {
					hlsClicked();
				}
	        });    	

	        srtButton.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v) {
					srtClicked();
				}
	        });    	

	        unicastButton.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v) {
					unicastClicked();
				}
	        });    	

	        multicastButton.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v) {
					multicastClicked();
				}
	        });    	

	        Button saveButton = (Button)theView.findViewById(R.id.saveChannel);
	        saveButton.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v) {
					saveClicked();
				}
	        });

	        // hwswClicked has an empty body, so this switch's state matters only when saveClicked
	        // reads it.
	        hwswSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hwswClicked(isChecked);
				}
			});

	        fecSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					fecClicked(isChecked);
				}
			});

	        srtEncryptedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					srtEncryptedClicked(isChecked);
				}
			});

	        sendDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sendDebugClicked(isChecked);
				}
			});

	        // The listeners are registered before this call. CompoundButton.setChecked calls its
	        // listener only when the state actually changes, so filling the form can run
	        // fecClicked, srtEncryptedClicked or sendDebugClicked. setupFocus runs last so the
	        // focus chain matches the final mode.
	        setupChannelDialog();
	        setupFocus();

	        return theView;
	}
	
	/**
	 * Reads every field into a new channel object, validates it and either stores it, in place of
	 * the edited one, or shows a toast naming the first failed check and keeps the form open.
	 */
	public void saveClicked() {
		// This local shadows the channel field, which keeps the original object so the replace
		// step below can find it.
		Channel channel = new Channel();
		channel.name = channelName.getText().toString();
    if (channel.name.equals("")) 
      channel.name = "Default";   
			
    channel.path = channelUrl.getText().toString();
		channel.port = channelPort.getText().toString();
		// srtClicked deselects both the unicast and multicast buttons, so an SRT channel is saved
		// with isUnicast false.
		channel.isUnicast = unicastButton.isSelected();
		channel.isSRT = srtButton.isSelected();
		channel.useHW = hwswSwitch.isChecked();
		channel.isFecEnabled = fecSwitch.isChecked();
		channel.isTs = tsButton.isSelected();
		channel.isSRTEncrypted = srtEncryptedSwitch.isChecked();
		channel.passphrase = srtPassphrase.getEditableText().toString();

		channel.talkbackPath = channelTalkback.getEditableText().toString();
		channel.isTalkbackEnabled = false;
		// Talkback counts as enabled when a path is entered; one shorter than 7 characters is
		// refused by the checks below.
		if (channel.talkbackPath.length() > 0)
		channel.isTalkbackEnabled = true;

		channel.statisticsPath = sendDebugUrl.getEditableText().toString();
		channel.statisticsPort = sendDebugPort.getEditableText().toString();
		channel.isStatistics = sendDebugSwitch.isChecked();
		// inputName is used only by the multicast clause of the checks below. Those checks run in
		// order and stop at the first failure. "&&" binds tighter than "||", so the stream check
		// fails in three cases. The first is a path under 8 characters with an empty port. The
		// second is multicast with an address under 7 characters. The third is unicast with an
		// empty port. For example, a unicast channel with port "" is refused whatever its path. An
		// encrypted SRT passphrase must be 10 to 79 characters long.
		String inputName = channel.getAddress();
			
			// Check for valid entries
			if ((channel.path.length() < 8 && channel.port.length() < 1) ||
			!channel.isUnicast && inputName.length() < 7 || (channel.isUnicast && channel.port.length() < 1))
				Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_stream, Toast.LENGTH_SHORT).show();
			else if (channel.isTalkbackEnabled && (channel.talkbackPath.length() < 7))
				Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_talkback, Toast.LENGTH_SHORT).show();
			else if (channel.isStatistics && (channel.statisticsPath.length() < 7 || channel.statisticsPort.length() == 0))
				Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_statistics, Toast.LENGTH_SHORT).show();
			else if (channel.isSRT && channel.isSRTEncrypted && (channel.passphrase.length() < 10 || channel.passphrase.length() > 79))
				Toast.makeText(getActivity().getApplicationContext(), R.string.badPassphrase, Toast.LENGTH_SHORT).show();
			else {
				// When editing, the channel object passed in through setChannel is the one already
				// in the adapter list, so the new one takes its place; adding a new channel appends
				// it.
				if (editingStream) {
					// Collections.replaceAll compares elements with equals. If the original is no
					// longer in the list, nothing changes there, but the database update still
					// runs. Both branches then refresh the adapter and the list view and close the
					// form.
					Collections.replaceAll(((VideoPlayerActivity)
							getActivity()).channelsAdapter.getItems(), this.channel, channel);
					((VideoPlayerActivity)
							getActivity()).channelsAdapter.notifyDataSetChanged();    			
					((VideoPlayerActivity)
							getActivity()).updateChannelsDB(((VideoPlayerActivity)
									getActivity()).channelsAdapter.getItems(), false);
		    }
				else {
					((VideoPlayerActivity)
							getActivity()).channelsAdapter.getItems().add(channel);
					((VideoPlayerActivity)
							getActivity()).channelsAdapter.notifyDataSetChanged();    			
					((VideoPlayerActivity)
							getActivity()).updateChannelsDB(((VideoPlayerActivity)
									getActivity()).channelsAdapter.getItems(), false);
				}
				((VideoPlayerActivity)getActivity()).list.invalidateViews();
				((VideoPlayerActivity)getActivity()).hideFragment();
			}
	}
	
      // Swaps a known protocol prefix of the URL for the given one
      public String replaceProtocal(String inURL, String replaceProtocal)
      {
          String retStr = inURL;

          if (inURL.startsWith("http://"))
              retStr = inURL.replaceFirst("http://", replaceProtocal);

          if (inURL.startsWith("vftp://"))
              retStr = inURL.replaceFirst("vftp://", replaceProtocal);
      
          if (inURL.startsWith("udp://"))
              retStr = inURL.replaceFirst("udp://", replaceProtocal);
          
          if (inURL.startsWith("srt://"))
              retStr = inURL.replaceFirst("srt://", replaceProtocal);
          
          return retStr;
      }
      
      /**
       * The debug fields decide whether the focus chain ends at the talkback field or at the debug
       * port, so the chain is rebuilt.
       */
      public void sendDebugClicked(boolean isChecked) {
        sendDebugUrl.setEnabled(isChecked);
        sendDebugPort.setEnabled(isChecked);
    		sendDebugUrlText.setEnabled(isChecked);
        sendDebugPortText.setEnabled(isChecked);
        
        setupFocus();
      }

  		/**
  		 * Rebuilding focus adds the passphrase to the chain or drops it, depending on the switch.
  		 */
  		public void srtEncryptedClicked(boolean isChecked) {
  				srtPassphrase.setEnabled(isChecked);
  				srtPassphraseText.setEnabled(isChecked);
  	            
  		        setupFocus();
  			}
  		
  		public void hwswClicked(boolean isChecked) {
      }
  		
  		public void fecClicked(boolean isChecked) {
        String newStr = channelUrl.getText().toString();
        
        if (isChecked) {
          if (newStr.startsWith("udp://"))
            newStr = newStr.replaceFirst("udp://", "vftp://");
        }
        else { // !isChecked
          if (newStr.startsWith("vftp://"))
            newStr = newStr.replaceFirst("vftp://", "udp://");
        }
        
        channelUrl.setText(newStr);  			        	            
        // Moves the cursor to the end of the rewritten text, as every URL rewrite here does.
        channelUrl.setSelection(channelUrl.getText().length());
      }
    
  		/**
  		 * The FEC and SRT rows are not shown here; the srtClicked, unicastClicked or
  		 * multicastClicked call below sets them, and also rebuilds the focus chain.
  		 */
  		public void tsClicked() {
  	        tsButton.setSelected(true);
  	        hlsButton.setSelected(false);
  	        // HLS doesn't do these
  	        castLayout.setVisibility(View.VISIBLE);
  		    hwswLayout.setVisibility(View.VISIBLE);
  		    portLayout.setVisibility(View.VISIBLE);
  		    talkbackLayout.setVisibility(View.VISIBLE);
  
  		    if (srtButton.isSelected()) {
  		      String newStr = channelUrl.getText().toString();
  		      newStr = replaceProtocal(newStr, "srt://");
  		      srtClicked(); // Change other settings that allign with SRT
  		    
            channelUrl.setText(newStr);  			        	            
            channelUrl.setSelection(channelUrl.getText().length());
  		    }
  		    else {
            String newStr = channelUrl.getText().toString();
            if (fecSwitch.isChecked())
              newStr = replaceProtocal(newStr, "vftp://");
            else
              newStr = replaceProtocal(newStr, "udp://");
            
  		      // unicastClicked saves the current URL into oldAddress, then replaces it with the
  		      // local address and disables the field. The setText below then puts the reprefixed
  		      // URL back while the field stays disabled.
  		      if (unicastButton.isSelected())
  		        unicastClicked(); // Reset the address
  		      else
  		        multicastClicked(); // Reset the address
  		      
  		      channelUrl.setText(newStr);        	            
          channelUrl.setSelection(channelUrl.getText().length());
        }  		      
      }
  		
  		/**
  		 * Written only by unicastClicked, with the URL it replaces. srtClicked and
  		 * multicastClicked read it back; empty means nothing was saved yet.
  		 */
  		private String oldAddress = "";
  
  		/**
  		 * Hides the cast, FEC, SRT, port and talkback rows. It leaves the SRT/unicast/multicast
  		 * selection untouched, so saveClicked still records it for an HLS channel.
  		 */
  		public void hlsClicked() {
  	        hlsButton.setSelected(true);
  	        tsButton.setSelected(false);
  	        
  	        castLayout.setVisibility(View.GONE);
  		    fecLayout.setVisibility(View.GONE);
  		    srtEncryptionLayout.setVisibility(View.GONE);
          srtPassphraseLayout.setVisibility(View.GONE);
  	        
  	        portLayout.setVisibility(View.GONE);    			
  	        talkbackLayout.setVisibility(View.GONE);
  
  	        // Don't worry about SRT for HLS
          String newStr = channelUrl.getText().toString();
          newStr = replaceProtocal(newStr, "http://");
          // The field is enabled again because unicastClicked may have disabled it.
          channelUrl.setEnabled(true);
          channelUrl.setText(newStr);        	            
          channelUrl.setSelection(channelUrl.getText().length());
          
          ViewGroup.MarginLayoutParams params =
              (ViewGroup.MarginLayoutParams) channelURLLayout.getLayoutParams();
          // A top margin of 20 is set here; multicastClicked sets it back to 0.
          params.topMargin = 20;
          channelURLLayout.setLayoutParams(params);
        
          setupFocus();
      }
    
  		public void srtClicked() {
  	        srtButton.setSelected(true);
  	        unicastButton.setSelected(false);
  	        multicastButton.setSelected(false);
  	        
  	        srtEncryptionLayout.setVisibility(View.VISIBLE);
          srtPassphraseLayout.setVisibility(View.VISIBLE);
          // FEC appears only for unicast and multicast, so its row is hidden for SRT.
          fecLayout.setVisibility(View.GONE);
  	        
  	        channelUrl.setEnabled(true);
  	        if (!oldAddress.equals("")) {
  	          // Set the previous address
              String newStr = replaceProtocal(oldAddress, "srt://");
              channelUrl.setText(newStr);        	            
  	        }
  	        else
  	          channelUrl.setText("srt://");
  	        
          channelUrl.setSelection(channelUrl.getText().length());
          
          setupFocus();
      }
    
  		public void unicastClicked() {
  	        srtButton.setSelected(false);
  	        unicastButton.setSelected(true);
  	        multicastButton.setSelected(false);
  	        
  	        srtEncryptionLayout.setVisibility(View.GONE);
          srtPassphraseLayout.setVisibility(View.GONE);
  	        fecLayout.setVisibility(View.VISIBLE);

    			oldAddress = channelUrl.getText().toString();
    			if (fecSwitch.isChecked())
    	      oldAddress = replaceProtocal(oldAddress, "vftp://");
    			else
    	      oldAddress = replaceProtocal(oldAddress, "udp://");

    			// In unicast the URL is this device's own address from the activity. The field is
    			// then disabled, and setupFocus makes it unfocusable.
    			if (fecSwitch.isChecked())
          channelUrl.setText("vftp://" + ((VideoPlayerActivity)getActivity()).getLocalIpAddress());
        else
          channelUrl.setText("udp://" + ((VideoPlayerActivity)getActivity()).getLocalIpAddress());
        
        channelUrl.setEnabled(false);
        channelUrl.setSelection(channelUrl.getText().length());
        
        setupFocus();
      }
    
  		public void multicastClicked() {
  	        srtButton.setSelected(false);
  	        unicastButton.setSelected(false);
  	        multicastButton.setSelected(true);
  	        
  	        srtEncryptionLayout.setVisibility(View.GONE);
          srtPassphraseLayout.setVisibility(View.GONE);
  	        fecLayout.setVisibility(View.VISIBLE);
  	        channelUrl.setEnabled(true);
  	        
  	        // The address saved by unicastClicked comes back, reprefixed to the current FEC state.
  	        // Without one, the local address is used, as in unicast, but the field stays editable.
  	        if (!oldAddress.equals("")) {
            String newStr = oldAddress;
            if (fecSwitch.isChecked())
              newStr = replaceProtocal(newStr, "vftp://");
            else
              newStr = replaceProtocal(newStr, "udp://");

  	          // Set the previous address
              channelUrl.setText(newStr);        	            
  	        }  	        	
  	        else {
            if (fecSwitch.isChecked())
              channelUrl.setText("vftp://" + ((VideoPlayerActivity)getActivity()).getLocalIpAddress());
            else
              channelUrl.setText("udp://" + ((VideoPlayerActivity)getActivity()).getLocalIpAddress());
          }
          
          channelUrl.setSelection(channelUrl.getText().length());
          
          ViewGroup.MarginLayoutParams params =
              (ViewGroup.MarginLayoutParams) channelURLLayout.getLayoutParams();
          // This undoes the 20 set by hlsClicked.
          params.topMargin = 0;
          channelURLLayout.setLayoutParams(params);

        setupFocus();
  		}

      @Override
      public void onStop() {
        super.onStop();
        
        // Any view in the window supplies the token, so channelName's token hides the soft
        // keyboard whichever field had focus.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(channelName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
  		
  		/**
  		 * Must be called before the view is created, since setupChannelDialog reads this channel.
  		 */
  		public void setChannel(Channel ch)
  		{
  			channel = ch;
  		}

  		/**
  		 * Must be called before the view is created, or the title and the save behaviour use
  		 * false.
  		 */
  		public void setEdit(boolean edit)
  		{
  			editingStream = edit;
  		}

      /**
       * The selection states are set before tsClicked or hlsClicked runs, because those handlers
       * branch on them. tsClicked then calls srtClicked, unicastClicked or multicastClicked, which
       * may rewrite the URL and change oldAddress.
       */
      public void setupChannelDialog()
      {
    	channelName.setText(channel.name);

    	channelUrl.setText(channel.path);
        channelPort.setText(channel.port);
        channelTalkback.setText(channel.talkbackPath);
        channelTalkback.setEnabled(true);
        srtButton.setSelected(channel.isSRT);
        unicastButton.setSelected(channel.isUnicast);
        // A non-unicast SRT channel first marks multicast as selected here; srtClicked, reached
        // through tsClicked, clears it again.
        multicastButton.setSelected(!channel.isUnicast);
        hwswSwitch.setChecked(channel.useHW);
        fecSwitch.setChecked(channel.isFecEnabled);
        tsButton.setSelected(channel.isTs);
        hlsButton.setSelected(!channel.isTs);
        if (channel.isTs)
          tsClicked();
        else
          hlsClicked();   
        srtEncryptedSwitch.setChecked(channel.isSRTEncrypted);
        srtPassphrase.setText(channel.passphrase);
        sendDebugUrl.setText(channel.statisticsPath);
        sendDebugPort.setText(channel.statisticsPort);
        sendDebugSwitch.setChecked(channel.isStatistics);
        // The enable states are set directly because the setChecked calls above fire no listener
        // when the state does not change, for example when a new channel leaves a switch off.
        sendDebugUrl.setEnabled(channel.isStatistics);
        sendDebugPort.setEnabled(channel.isStatistics);
        srtPassphrase.setEnabled(channel.isSRTEncrypted);
        sendDebugUrlText.setEnabled(channel.isStatistics);
        sendDebugPortText.setEnabled(channel.isStatistics);
        srtPassphraseText.setEnabled(channel.isSRTEncrypted);
      }

      /**
       * Links the visible fields into a next-field chain and gives its last field the Done action.
       * For HLS: name, URL, then the debug fields if they are on. For SRT: name, URL, port, the
       * passphrase if encryption is on, talkback, then the debug fields. Unicast skips the URL.
       * Multicast runs name, URL, port, talkback.
       */
      public void setupFocus()
      {
        // Resetting to Next first means a Done left over from an earlier mode no longer ends the
        // chain early.
        channelName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        channelUrl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        channelPort.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        
        if (hlsButton.isSelected())
        {
          channelUrl.setFocusable(true);
          channelUrl.setFocusableInTouchMode(true);
          channelName.setNextFocusDownId(R.id.streamURL);
          
          if (sendDebugSwitch.isChecked())
          {
            channelUrl.setNextFocusDownId(R.id.debugURL);
            channelUrl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            sendDebugUrl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            sendDebugPort.setImeOptions(EditorInfo.IME_ACTION_DONE);
          }
          else
          {
            channelUrl.setImeOptions(EditorInfo.IME_ACTION_DONE);            
          }
        }
        else
        {
          if (srtButton.isSelected())
          {
            channelUrl.setFocusable(true);
            channelUrl.setFocusableInTouchMode(true);
            channelName.setNextFocusDownId(R.id.streamURL);
            channelUrl.setNextFocusDownId(R.id.streamPort);
            channelUrl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            channelPort.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            
            if (srtEncryptedSwitch.isChecked())
            {
              srtPassphrase.setFocusable(true);
              srtPassphrase.setFocusableInTouchMode(true);
              channelPort.setNextFocusDownId(R.id.passphrase);
              srtPassphrase.setImeOptions(EditorInfo.IME_ACTION_NEXT);
              srtPassphrase.setNextFocusDownId(R.id.talkbackURL);
            }
            else
            {
              // Making the passphrase unfocusable takes it out of keyboard navigation while
              // encryption is off.
              srtPassphrase.setFocusable(false);
              channelPort.setNextFocusDownId(R.id.talkbackURL);
            }            
          }
          else if (unicastButton.isSelected())
          {
            // The unicast URL holds the device's own address and is disabled, so focus goes from
            // the name straight to the port.
            channelUrl.setFocusable(false);
            channelName.setNextFocusDownId(R.id.streamPort);
            channelPort.setNextFocusDownId(R.id.talkbackURL);
            channelPort.setImeOptions(EditorInfo.IME_ACTION_NEXT);
          }
          else if (multicastButton.isSelected())
          {
            channelUrl.setFocusable(true);
            channelUrl.setFocusableInTouchMode(true);
            channelName.setNextFocusDownId(R.id.streamURL);
            channelUrl.setNextFocusDownId(R.id.streamPort);
            channelUrl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            channelPort.setNextFocusDownId(R.id.talkbackURL);
            channelPort.setImeOptions(EditorInfo.IME_ACTION_NEXT);
          }
          
          // Talkback is the last common field for TS, so it ends the chain unless the debug fields
          // follow it.
          if (sendDebugSwitch.isChecked())
          {
            channelTalkback.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            sendDebugUrl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            sendDebugPort.setImeOptions(EditorInfo.IME_ACTION_DONE);
          }
          else
          {
            channelTalkback.setImeOptions(EditorInfo.IME_ACTION_DONE);            
          }
          
        }
      }
}
