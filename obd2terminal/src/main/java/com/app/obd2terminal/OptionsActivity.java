package com.app.obd2terminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the options. Tapping one hands its value back to MainActivity with result code 80, then
 * closes: 1 clears the terminal, 2 exits.
 */
public class OptionsActivity extends Activity {

	private ListView optionsList;
	private RowOption[] option_data;

	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);

		optionsList = findViewById(R.id.listView);

		option_data = new RowOption[]{
				new RowOption("Clear", 1),
				new RowOption("Exit", 2)
		};

		optionsList.setAdapter(new ArrayAdapter<RowOption>(context, android.R.layout.simple_list_item_1, option_data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).getName());
				return view;
			}
		});
		optionsList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RowOption item = (RowOption) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, MainActivity.class);
				// "option" and result 80 are what MainActivity checks under request 2000.
				intent.putExtra("option", (int) item.getValue());
				setResult(80, intent);
				finish();
			}
		});
	}
}
