/*
 * Adapts an array of language names to rows inflated from the layout given to the constructor. A
 * check icon shows only on the row whose position equals the stored selection, so a row shows the
 * new selection the next time getView binds it.
 */
package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the audio languages in language_row rows; the selected one shows a check mark.
 */
public class LanguageSelectingAdapter extends ArrayAdapter<CharSequence> {
	private int resource;
	/**
	 * -1 matches no position, so no row shows the icon until setSelection is called.
	 */
	private int selection = -1;

	public LanguageSelectingAdapter(Context context, int resource, CharSequence[] items) {
		super(context, resource, items);
		this.resource = resource;
	}

	public void setSelection(int position) {
		selection = position;
	}

	public int getSelection() {
		return selection;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is used as it is. Both the title and the icon visibility are set on every
		// call, so a reused row never keeps the icon of the position it showed before.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		((TextView) convertView.findViewById(R.id.title)).setText(getItem(position));
		((ImageView) convertView.findViewById(R.id.icon)).setVisibility(position == selection ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
