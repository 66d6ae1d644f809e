package com.app.obd2terminal;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Holds the single Bluetooth connection shared by all activities. Activities reach it by casting
 * getApplicationContext(), so this class must be the app's Application.
 */
public class GlobalState extends Application {
	

	private BluetoothAdapter mBtAdapter;
	private BluetoothDevice mBtDevice;
	private BluetoothSocket mBtSocket = null;
	private String adres; // przechowuje adres docelowy
	private boolean connected = false;
	// UUID dla po³¹czenia
	private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public GlobalState() {
		// konstruktor
	}

	// zwraca
	public BluetoothAdapter getAdapter() {
		// Re-read on every call. It is null on hardware without Bluetooth, which MainActivity
		// checks before connecting.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBtAdapter;
	}

	public Boolean getConnection() {
		return connected;
	}

	public void setConnection(boolean connection) {
		
		// Dropping the connection closes the socket. A close failure is only logged, and the flag
		// is still cleared.
		if (connection == false) {
			try {
				mBtSocket.close();
			} catch (IOException e) {
				Log.d("DEBBUG", "error: " + e);
			}
		}
		connected = connection;
	}

	public String getAdres() {
		return adres;
	}

	/**
	 * Blocks until connect() finishes. It returns true only on success, and only then are the
	 * socket, adres and the connection flag updated. Discovery is cancelled first because an
	 * active scan slows connecting.
	 */
	public Boolean setAdres(String address) {
		Boolean status;
		
		// stwórz obiekt urz¹dzenia za pomoc¹ adresu
		mBtDevice = this.getAdapter().getRemoteDevice(address);
		BluetoothSocket socket = null;

		try {
			// UUID
			socket = mBtDevice.createRfcommSocketToServiceRecord(uuid);
			// zatrzymaj wyszukiwanie
			this.getAdapter().cancelDiscovery();
			// po³¹cz
			socket.connect();
			mBtSocket = socket;
			adres = address;
			// ustaw polaczenie i adres
			setConnection(true);
			//zwróc 
			status = true;
			
		} catch (IOException e) {
			Log.d("DEBBUG", "error: " + e);
			// A failed socket is closed, and the previous one stays.
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ex) {
			}
			status = false;
		}
		return status;
	}

	public BluetoothSocket getSocket() {
		return mBtSocket;
	}

	public void setSocket(BluetoothSocket socket) {
		mBtSocket = socket;
	}

	public BluetoothDevice getDevice() {
		return mBtDevice;
	}

	public void setDevice(BluetoothDevice device) {
		mBtDevice = device;
	}

}
