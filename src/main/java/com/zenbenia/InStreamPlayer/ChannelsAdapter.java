/*
 * Shows a list of Channel objects in a drag-and-drop list, limited to the remote or the local
 * channels by a flag, with one blank "add channel" row after them. filterItems splits the supplied
 * list into remote and local lists and points mItems at one of them. getView, onRemove and onDrop
 * then work on mItems. After a removal or a move, updateChannelsDB rewrites the whole channels
 * table from both lists and refreshes the view. Across these edits, selectedItem follows the same
 * Channel object, or is -1 when nothing is selected.
 */
package com.zenbenia.InStreamPlayer;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChannelsAdapter extends ArrayAdapter<Channel> implements
		RemoveListener, DropListener {
	private PlayerApplication app;
	private List<Channel> mItems;
	public Context mContext;
	public int selectedItem = -1; // index of selected channel

	private List<Channel> mRemoteItems;
	private List<Channel> mLocalItems;

	private LayoutInflater mInflater;

	boolean remoteConfig;

	public ChannelsAdapter(Context context, int viewResourceId,
			List<Channel> objects, boolean rc) {
		super(context, viewResourceId, objects);

		mContext = context;

		mItems = objects;

		remoteConfig = rc;
		// filterItems runs before app is assigned; it only splits lists and notifies, so it does
		// not need the database here.
		filterItems();

		// The context must be a VideoPlayerActivity; this cast, and the same casts in getView and
		// the click handlers, throw ClassCastException for any other Context.
		app = (PlayerApplication) (((VideoPlayerActivity) mContext)
				.getApplication());
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		// One extra row follows the channels. With 3 channels there are 4 rows: positions 0-2 are
		// channels, and position 3 gets null from getItem and is drawn as the add row. An empty or
		// null list gives 0 rows, so no add row appears.
		return mItems != null && mItems.size() > 0 ? mItems.size() + 1 : 0;
	}

	/**
	 * The real channel count, without the extra add row that getCount includes.
	 */
	public int getNumItems() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Channel getItem(int position) {
		// Any position outside the list returns null, which getView treats as the add row.
		return (position < mItems.size()) && (position >= 0) ? mItems
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedItem(int position) {
		// The add row's position, or anything past it, clears the selection; negative values are
		// stored unchanged.
		if (position < mItems.size())
			selectedItem = position;
		else
			selectedItem = -1;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public View getView(final int position, View convertView, ViewGroup parent) {
		DragNDropListView drag = (DragNDropListView) ((VideoPlayerActivity) mContext).list;
		Channel channel = getItem(position);
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.channel, null);
			holder = new ViewHolder();
			holder.id = position;
			holder.channelName = (TextView) convertView
					.findViewById(R.id.channelName);
			holder.channelPath = (TextView) convertView
					.findViewById(R.id.channelPath);
			holder.channelCodecType = (TextView) convertView
					.findViewById(R.id.channelCodecType);
			holder.channelBackground = (LinearLayout) convertView
					.findViewById(R.id.channelBackground);
			holder.editButton = (ImageView) convertView
					.findViewById(R.id.editButton);
			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.deleteButton);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// holder.id remembers the position a view was built for. A recycled view that comes back
		// at a different position is thrown away and a fresh one is inflated, so a view is reused
		// only at its own position.
		if (holder.id != position) {
			convertView = mInflater.inflate(R.layout.channel, null);
			holder = new ViewHolder();
			holder.id = position;
			holder.channelName = (TextView) convertView
					.findViewById(R.id.channelName);
			holder.channelPath = (TextView) convertView
					.findViewById(R.id.channelPath);
			holder.channelCodecType = (TextView) convertView
					.findViewById(R.id.channelCodecType);
			holder.channelBackground = (LinearLayout) convertView
					.findViewById(R.id.channelBackground);
			holder.editButton = (ImageView) convertView
					.findViewById(R.id.editButton);
			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.deleteButton);
			convertView.setTag(holder);
		}
		if (channel != null) {
			// A unicast channel shows only its port. Otherwise, when Channel.pathGetPort returns
			// "" and channel.port is set, the port is appended: a port-less path with port "1234"
			// is shown as path + ":1234".
			String channelName = channel.path;
			if (channel.isUnicast) {
				channelName = "Unicast on port " + channel.port;
			} else if (Channel.pathGetPort(channelName).equals("")
					&& !channel.port.equals("")) {
				channelName = channel.path + ":" + channel.port;
			}
			holder.channelName.setText(channel.name);
			holder.channelPath.setText(channelName);

			if (channel.useHW) {
				holder.channelCodecType.setText("HW");
			} else {
				holder.channelCodecType.setText("SW");
			}

			if (holder.editButton != null) {

				if (channel.isDefaultChannel) {
					holder.editButton.setImageResource(R.drawable.channel_lock);
					holder.editButton.setBackgroundResource(R.color.lockblack);
				} else {
					holder.editButton.setImageResource(R.drawable.channel_edit);
					holder.editButton.setBackgroundResource(R.color.editgreen);
				}
				// Both buttons are hidden while the list is dragging or in remote configuration.
				if (drag.areWeDragging() || remoteConfig) {
					holder.editButton.setVisibility(View.GONE);
					holder.deleteButton.setVisibility(View.GONE);
				} else {
					holder.editButton.setVisibility(View.VISIBLE);
					holder.deleteButton.setVisibility(View.VISIBLE);
				}
			}

			// The handlers capture this row's position; each ends the list's swipe state before
			// editing or removing.
			holder.editButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					DragNDropListView drag = (DragNDropListView) ((VideoPlayerActivity) mContext).list;
					drag.endSwipe();
					((VideoPlayerActivity) mContext).editChannel(position);
				}
			});

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					DragNDropListView drag = (DragNDropListView) ((VideoPlayerActivity) mContext).list;
					drag.endSwipe();
					onRemove(position);
				}
			});

			// Registering a click listener marks a view clickable, so these calls turn that back
			// off right after.
			holder.editButton.setClickable(false);
			holder.deleteButton.setClickable(false);
		} else { // This is ADD CHANNEL item
			// For the add row, setBackgroundDrawable is used below API 16 because setBackground
			// only exists from Jelly Bean.
			holder.channelName.setText("");
			holder.channelPath.setText("");
			holder.channelCodecType.setText("");
			holder.channelBackground.setBackgroundColor(mContext.getResources()
					.getColor(R.color.list_unselected));

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				holder.channelBackground.setBackgroundDrawable(null);
			else
				holder.channelBackground.setBackground(null);

			if (holder.editButton != null)
				holder.editButton.setVisibility(View.GONE);
			if (holder.deleteButton != null)
				holder.deleteButton.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onRemove(int which) {
		Channel selectedChannel = null;

		if ((which < 0) || (which > mItems.size())) {
			return;
		}

		if ((selectedItem != -1) && (selectedItem == which)) {
			selectedItem = -1;
		}

		if (selectedItem != -1) {
			selectedChannel = mItems.get(selectedItem);
		}

		// mItems is the same list object as mRemoteItems or mLocalItems, so this removal is what
		// updateChannelsDB writes.
		mItems.remove(which);

		updateChannelsDB();

		if ((selectedItem != -1) && (selectedChannel != null)) {
			selectedItem = -1;
			for (int i = 0; i < mItems.size(); i++) {
				if (selectedChannel.equals(mItems.get(i))) {
					selectedItem = i;
					break;
				}
			}
		}
	}

	@Override
	public void onDrop(int from, int to) {
		Channel selectedChannel = null;

		if (from > mItems.size()) {
			return;
		}

		// A selection left past the end of the list is dropped before it is read.
		if (selectedItem >= mItems.size()) {
			selectedItem = -1;
		}

		if (selectedItem != -1) {
			selectedChannel = mItems.get(selectedItem);
		}

		Channel temp = mItems.get(from);

		mItems.remove(from);
		if (to > mItems.size()) {
			mItems.add(mItems.size(), temp);
		} else {
			mItems.add(to, temp);
		}

		if (selectedItem != -1) {
			for (int i = 0; i < mItems.size(); i++) {
				if (selectedChannel.equals(mItems.get(i))) {
					selectedItem = i;
				}
			}

		}

		updateChannelsDB();
	}

	/**
	 * Deletes every row in channels and reinserts the remote list, then the local list, each
	 * numbered from 0, so both lists have a row with number 0. setTransactionSuccessful is reached
	 * only if every insert completes before endTransaction.
	 */
	private void updateChannelsDB() {
		app.db.beginTransaction();
		app.db.delete("channels", null, null);
		try {
			for (int i = 0; i < mRemoteItems.size(); i++) {

				Channel item = mRemoteItems.get(i);
				ContentValues cv = new ContentValues();
				cv.put("number", i);
				cv.put("name", item.name);
				cv.put("path", item.path);
				cv.put("talkbackPath", item.talkbackPath);
				cv.put("port", item.port);
				cv.put("isFec", item.isFecEnabled);
				cv.put("isTs", item.isTs);
				cv.put("isSRT", item.isSRT);
				cv.put("isSRTEncrypted",
						item.isSRTEncrypted);
				cv.put("passphrase", item.passphrase);
				// The isRemote column holds 2 for default channels and the isRemote flag
				// otherwise.
				if (item.isDefaultChannel)
					cv.put("isRemote", 2);
				else
					cv.put("isRemote", item.isRemote);
				cv.put("isStatistics", item.isStatistics);
				cv.put("statisticsPath", item.statisticsPath);
				cv.put("statisticsPort", item.statisticsPort);
				// The isUnicast column packs two flags: 1 for unicast plus 2 for hardware
				// decoding. Unicast with HW stores 3, and multicast with SW stores 0; exactly one
				// of the four branches matches.
				if (!item.isUnicast && !item.useHW) {
					cv.put("isUnicast", 0);
				}
				if (item.isUnicast && !item.useHW) {
					cv.put("isUnicast", 1);
				}
				if (!item.isUnicast && item.useHW) {
					cv.put("isUnicast", 2);
				}
				if (item.isUnicast && item.useHW) {
					cv.put("isUnicast", 3);
				}
				cv.put("isTalkback", item.isTalkbackEnabled);
				app.db.insert("channels", null, cv);
			}

			// Local channels are written with the same columns, after the remote ones.
			for (int i = 0; i < mLocalItems.size(); i++) {

				Channel item = mLocalItems.get(i);
				ContentValues cv = new ContentValues();
				cv.put("number", i);
				cv.put("name", item.name);
				cv.put("path", item.path);
				cv.put("talkbackPath", item.talkbackPath);
				cv.put("port", item.port);
				cv.put("isFec", item.isFecEnabled);
				cv.put("isTs", item.isTs);
				cv.put("isSRT", item.isSRT);
				cv.put("isSRTEncrypted",
						item.isSRTEncrypted);
				cv.put("passphrase", item.passphrase);
				if (item.isDefaultChannel)
					cv.put("isRemote", 2);
				else
					cv.put("isRemote", item.isRemote);
				cv.put("isStatistics", item.isStatistics);
				cv.put("statisticsPath", item.statisticsPath);
				cv.put("statisticsPort", item.statisticsPort);
				if (!item.isUnicast && !item.useHW) {
					cv.put("isUnicast", 0);
				}
				if (item.isUnicast && !item.useHW) {
					cv.put("isUnicast", 1);
				}
				if (!item.isUnicast && item.useHW) {
					cv.put("isUnicast", 2);
				}
				if (item.isUnicast && item.useHW) {
					cv.put("isUnicast", 3);
				}
				cv.put("isTalkback", item.isTalkbackEnabled);
				app.db.insert("channels", null, cv);
			}
			app.db.setTransactionSuccessful();
		} finally {
			app.db.endTransaction();
		}
		// Listeners are notified only after the transaction has ended.
		notifyDataSetChanged();
	}

	/**
	 * The new list is split again under the current remoteConfig, and mItems ends up pointing at
	 * one half of it.
	 */
	public void setItems(List<Channel> _items) {
		mItems = _items;
		filterItems();
	}

	/**
	 * Re-splits whatever mItems holds at this moment, which after an earlier filter is only one of
	 * the two subsets.
	 */
	public void setRemoteConfig(boolean rc) {
		remoteConfig = rc;
		filterItems();
	}

	/**
	 * mRemoteItems and mLocalItems hold the same Channel objects as mItems, and mItems becomes
	 * one of the two, so edits through mItems change the list that updateChannelsDB writes.
	 */
	private void filterItems() {
		mRemoteItems = new ArrayList<Channel>();
		mLocalItems = new ArrayList<Channel>();

		for (int i = 0; i < mItems.size(); i++) {
			Channel item = mItems.get(i);
			if (item.isRemote) {
				mRemoteItems.add(item);
			} else {
				mLocalItems.add(item);
			}
		}

		if (remoteConfig) {
			mItems = mRemoteItems;
		} else {
			mItems = mLocalItems;
		}

		notifyDataSetChanged();
	}

	/**
	 * Unlike getItem, there is no range check, so the add row's position throws
	 * IndexOutOfBoundsException.
	 */
	public Channel getChannel(int position) {
		return mItems.get(position);
	}

	/**
	 * Returns the live filtered list that the adapter edits, not a separate list.
	 */
	public List<Channel> getItems() {
		return mItems;
	}

}
