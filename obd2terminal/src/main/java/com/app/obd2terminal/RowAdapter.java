package com.app.obd2terminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each Row's two texts in the given row layout. getData() returns the array it holds.
 */
public class RowAdapter extends ArrayAdapter<Row> {

	private int layoutResourceId;
	private Row[] data;

	public RowAdapter(Context context, int layoutResourceId, Row[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		((TextView) row.findViewById(R.id.txtCommand)).setText(data[position].getCommand());
		((TextView) row.findViewById(R.id.txtDescription)).setText(data[position].getDescription());
		return row;
	}

	public Row[] getData() {
		return data;
	}
}
