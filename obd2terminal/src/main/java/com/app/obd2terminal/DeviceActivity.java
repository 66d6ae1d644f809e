/*
 * Scans for nearby Bluetooth devices and hands the one the user taps back to the caller. onCreate
 * shows an empty list, registers a receiver for device-found broadcasts, and restarts discovery on
 * the adapter held by the shared application object. Each broadcast rebuilds the list one row
 * longer, storing the name with the address as the description. A tap returns that address as
 * extra "adres" with result code 20, and onDestroy unregisters the receiver and stops any scan.
 */
package com.app.obd2terminal;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

public class DeviceActivity extends Activity {

	private ListView deviceList;
	private GlobalState globalState;
	private ProgressBar loader;
	private Row[] row_data;
	private RowAdapter adapter;
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);

		deviceList = findViewById(R.id.listView);
		globalState = (GlobalState) getApplicationContext();
		loader = findViewById(R.id.load);

		// The list starts empty so the receiver can copy from the adapter's array when the first
		// device arrives.
		row_data = new Row[0];
		adapter = new RowAdapter(context, R.layout.row, row_data);
		deviceList.setAdapter(adapter);

		// rejestruj broadcaster
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);

		// wykonaj przeszukiwanie
		if (globalState.getAdapter().isDiscovering())
			globalState.getAdapter().cancelDiscovery();
		
		globalState.getAdapter().startDiscovery();

		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// pobierz dane
				Row item = (Row) parent.getItemAtPosition(position);
				Intent data = new Intent(context, MainActivity.class);
				// wpisz adres
				data.putExtra("adres", item.getDescription());
				// MainActivity connects only when request 1000 comes back with result code 20,
				// reading the "adres" extra.
				setResult(20, data);
				finish();
			}
		});
	}

	// Przechwyæ wykryte urz¹dzenia bluetooth
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Kiedy znaleziono urz¹dzenie
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// pobierz obiekt urz¹dzenia
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// wyœwietl dane
				Row[] dataTmp = adapter.getData(); // pobierz tablicê z adaptera
				
				// zwiêksz rozmiar tablicy
				row_data = new Row[dataTmp.length + 1];
				
				// wstaw dane do tablicy - pobierz ze starej tablicy
				int i = 0;
				// The loop leaves i equal to the old length, so the new row fills the last slot:
				// with two devices listed, the array grows to three and the new one lands at index
				// 2.
				for (i = 0; i < dataTmp.length; i++)
					row_data[i] = dataTmp[i];
				
				// dodaj nowe dane z urz¹dzenia
				row_data[i] = new Row(device.getName(), device.getAddress());
				// wstaw nowe dane do adaptera
				adapter = new RowAdapter(context, R.layout.row, row_data);
				// wyœwietl dane
				deviceList.setAdapter(adapter);
				
				// ukryj loader
				if (row_data.length > 0)loader.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// odwyrejestruj
		unregisterReceiver(mReceiver);

		// zatrzymaj wyszukiwanie bluetooth
		if (globalState.getAdapter().isDiscovering())
			globalState.getAdapter().cancelDiscovery();
	}
}
