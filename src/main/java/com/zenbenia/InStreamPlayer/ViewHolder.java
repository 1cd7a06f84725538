/*
 * Groups the views of one channel row with an integer id that starts at 0.
 */
package com.zenbenia.InStreamPlayer;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
	TextView channelName;
	TextView channelCodecType;
	TextView channelPath;
	ImageView editButton;
	ImageView deleteButton;
	LinearLayout channelBackground;
	int id = 0;

}
