/*
 * Scans for Bluetooth devices and lets the user pick one, returning its address to MainActivity.
 * onCreate registers a receiver for found-device broadcasts and starts discovery through
 * GlobalState's adapter. Each broadcast rebuilds the list with one more Row of name and address. A
 * tap finishes with result code 20 and the address in the "adres" extra, and onDestroy unregisters
 * the receiver and stops any scan still running.
 */
package com.app.elm327terminal;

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

    private ProgressBar loader;
    private ListView deviceList;
    private RowAdapter adapter;
    private Row[] row_data;
    private GlobalState globalState;

    Context context = this;

    //BROADCAST
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // The receiver is registered without a handler, so this runs on the main thread and can
        // swap the list's adapter directly. Each found device is appended with no check against
        // rows already listed, so a device reported twice is listed twice.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND .equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // DODANIE O NAZWY DO LISTY
                Row[] dataTmp = adapter.getData();
                // The new array is one longer than the current rows. With 2 listed, the copy loop
                // fills indexes 0 and 1 and the new device lands at index 2.
                row_data = new Row[dataTmp.length + 1];
                int i;
                for (i = 0; i < dataTmp.length; i++) {
                    row_data[i] = dataTmp[i];
                }
                // The description holds the MAC address, which the click listener reads back.
                row_data[i] = new Row(device.getName(), device.getAddress()); // dodaje urządzenie
                adapter = new RowAdapter(context, R.layout.row, row_data);
                deviceList.setAdapter(adapter);
                if(row_data.length>0)
                    loader.setVisibility(View.GONE);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        deviceList=findViewById(R.id.listView);
        globalState = (GlobalState) getApplicationContext();
        loader = findViewById(R.id.load);


        // The list starts with no rows, so the loader stays visible until the first device
        // arrives.
        row_data= new Row[0];

        //interkacja
        adapter = new RowAdapter(context, R.layout.row, row_data);
        deviceList.setAdapter(adapter);


        //BROADCAST
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered before discovery starts, so no found-device broadcast is missed.
        registerReceiver(mReceiver, filter); //zarejestrowanie nasłuchiwania

        // A scan already running is cancelled first, so a fresh one starts.
        if (globalState.getAdapter().isDiscovering()) { //odkrywanie urzędzeń
            globalState.getAdapter().cancelDiscovery();
        }
        globalState.getAdapter().startDiscovery();//wyszukiwnie urządzeń

        deviceList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Row item = (Row) parent.getItemAtPosition(position);

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("adres",item.getDescription());
                // Code 20 is the value MainActivity checks for request 1000.
                setResult(20,intent);
                finish();
            }
        });

    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // This pairs with the registration in onCreate. The scan is stopped so it does not run on
        // after the list closes.
        unregisterReceiver(mReceiver);
        if (globalState.getAdapter().isDiscovering()) {
            globalState.getAdapter().cancelDiscovery();
        }
    }
}
