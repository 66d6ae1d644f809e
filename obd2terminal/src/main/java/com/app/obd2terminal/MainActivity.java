package com.app.obd2terminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Terminal screen: sends typed or picked commands over the shared socket and appends raw replies.
 */
public class MainActivity extends Activity {
	Context context = this;
	Button connect; // przycisk po³acz
	EditText etTerm; // terminal
	EditText etCommand; // pole tekstowe
	Button command; // przycisk komendy
	Button send; // przycisk wyœlij
	Button save; // przycisk zapisz
	GlobalState globalState;
	// Static, so that one reader thread outlives a recreation, such as rotation, and hands its
	// replies to the handler of the screen that is shown now.
	public static ConnectedThread mConnectedThread;
	private InputStream mInStream;
	private OutputStream mOutStream;
	static Handler mHand;

	@Override
	protected void onResume() {
		// Button states are refreshed from the shared flag on every return to this screen, because
		// the connection can change while other activities are on top.
		super.onResume();

		// odblokuj
		if (globalState.getConnection() == true) {
			unlockScreen();
		} else {
			lockScreen();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// pobierz obiekt mAdView
		AdView mAdView = findViewById(R.id.adView);
		// wykonaj ¿adanie reklamy
		AdRequest adRequest = new AdRequest.Builder().build();
		// zaladuj reklame
		mAdView.loadAd(adRequest);
		
		// pozwala na zapobieganie automatycznego wy³¹czenia ekranu z dzialaniem aplikacji
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// przedefiniuj
		connect = findViewById(R.id.connect);
		send = findViewById(R.id.send);
		command = findViewById(R.id.command);
		save = findViewById(R.id.save);
		etTerm = findViewById(R.id.edTerm);
		etCommand = findViewById(R.id.edCommand);
		globalState = (GlobalState) getApplicationContext();

		// Always locks here. onResume runs next and unlocks if connected.
		lockScreen();

		// obs³uga odebrania
		mHand = new Handler() {
			// Runs on the main thread. Zero bytes are skipped because the 256-byte buffer is fresh
			// and zero-filled, so zeros mark the unused tail.
			public void handleMessage(Message mess) {
				super.handleMessage(mess);
				 
				byte[] strBytes = (byte[]) mess.obj;
				// An empty message comes from a reader that has ended: the link is gone.
				if (strBytes == null) {
					globalState.setConnection(false);
					lockScreen();
					return;
				}
				int len = strBytes.length;
				
				for (int i =0; i < len; i++) {
					if (strBytes[i] != 0) {
						// Each byte becomes one char, so only ASCII displays as sent; for example,
						// 0x41 shows as 'A'. Byte 62 is '>', the ELM prompt.
						writeToTerm(String.valueOf((char) strBytes[i]));
						
						if (strBytes[i] == 62) writeToTerm("\n");
					}
				}
			}
		};

		// je¿eli po³¹czony to ustaw w¹tek po³¹czenia
		if (globalState.getConnection() && (mConnectedThread == null || !mConnectedThread.isAlive())) {
			// The reader thread outlives a recreation, such as rotation. A new one is attached
			// to the socket in GlobalState only if it has ended.
			mConnectedThread = new ConnectedThread(globalState.getSocket());
			mConnectedThread.start();
		}

		etCommand.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both a hardware Enter and the IME Done action submit. Returning false leaves
				// default handling in place.
				if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					String cmd = etCommand.getText().toString();

					if (cmd.trim().equals("")) {
						Toast.makeText(getApplicationContext(), R.string.empty, Toast.LENGTH_LONG).show();
					} else {
						// pokaza na terminalu i wyœlij
						writeToTerm("> " + cmd + "\n");
						// The trailing carriage return is what makes the ELM execute the line.
						mConnectedThread.write(cmd + "\r");
						etCommand.setText("");
					}
				}
				return false;
			}
		});

		// po³¹cz i roz³¹cz
		connect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (globalState.getConnection() == false) {
					// jezeli brak adaptera
					if (globalState.getAdapter() == null) {
						Toast.makeText(context, "Bluetooth Not Available", Toast.LENGTH_LONG).show();
					} else {
						// poprasz o W£¥CZENIE
						if (!globalState.getAdapter().isEnabled()) {

							Intent wlaczBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							// Request codes: 1010 enable Bluetooth, 1000 pick device, 1500 pick
							// command, 2000 options. onActivityResult dispatches on these.
							startActivityForResult(wlaczBT, 1010);
						} else {
							// uruchom Activity WYBORU urz¹dzenia
							Intent intent = new Intent(context, DeviceActivity.class);
							startActivityForResult(intent, 1000);
						}
					}
				} else {// roz³acz je¿eli by³o po³¹czone
					// Closing the socket makes the reader thread's read throw, which ends that
					// thread.
					globalState.setConnection(false);
					lockScreen();
				}
			}
		});

		// przyciski
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String cmd = etCommand.getText().toString();

				if (cmd.trim().equals("")) {
					Toast.makeText(getApplicationContext(), R.string.empty, Toast.LENGTH_LONG).show();
				} else {
					// pokaza na terminalu i wyœlij
					writeToTerm("> " + cmd + "\n");
					mConnectedThread.write(cmd + "\r");
					etCommand.setText("");
				}
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pobierz datê
				Calendar c = Calendar.getInstance();
				int Y = c.get(Calendar.YEAR);
				int DofM = c.get(Calendar.DAY_OF_MONTH);
				// Calendar.MONTH is zero-based, hence the +1.
				int Mo = c.get(Calendar.MONTH) + 1;
				int H = c.get(Calendar.HOUR_OF_DAY);
				int M = c.get(Calendar.MINUTE);
				int S = c.get(Calendar.SECOND);
				String day, month, hour, min, sec;

				if (DofM <= 9)
					day = "0" + DofM;
				else
					day = String.valueOf(DofM);

				if (Mo <= 9)
					month = "0" + Mo;
				else
					month = String.valueOf(Mo);

				if (H <= 9)
					hour = "0" + H;
				else
					hour = String.valueOf(H);

				if (M <= 9)
					min = "0" + M;
				else
					min = String.valueOf(M);

				if (S <= 9)
					sec = "0" + S;
				else
					sec = String.valueOf(S);

				// Each field is zero-padded to two digits. For example, month 3, day 5, hour 4,
				// minute 7, second 9 give ElmOBDLog_<year>0305_040709.txt.
				String fname = "ElmOBDLog_" + Y + month + day + "_" + hour + min + sec + ".txt";

				// zapisz
				try {
					File fNew = new File("/sdcard/" + fname);
					if (!fNew.exists()) {
						fNew.createNewFile();
					}
					// FileOutputStream truncates the file, so a name collision within the same
					// second overwrites the earlier log.
					FileOutputStream fOut = new FileOutputStream(fNew);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					try {
						myOutWriter.write(etTerm.getText().toString());
					} finally {
						myOutWriter.close();
					}
					fOut.close();

					Toast.makeText(getApplicationContext(), getString(R.string.saved) + " " + fname, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.not_saved, Toast.LENGTH_LONG).show();
				}
			}
		});

		command.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// uruchom Activity WYBORU komendy
				Intent intent = new Intent(context, CommandsActivity.class);
				startActivityForResult(intent, 1500);
			}
		});
	}

	private void lockScreen() {
		connect.setText(getString(R.string.connect));
		send.setEnabled(false);
		command.setEnabled(false);
		save.setEnabled(false);
		etTerm.setEnabled(false);
		etCommand.setEnabled(false);
	}

	private void unlockScreen() {
		connect.setText(getString(R.string.disconnect));
		send.setEnabled(true);
		command.setEnabled(true);
		save.setEnabled(true);
		etTerm.setEnabled(true);
		etCommand.setEnabled(true);
	}

	private void writeToTerm(String str) {
		etTerm.append(str);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1010) {

			// pokazuj jezeli nie w³aczone
			if (resultCode == RESULT_OK) {
				// uruchom Activity WYBORU urz¹dzenia
				Intent intent = new Intent(context, DeviceActivity.class);
				startActivityForResult(intent, 1000);
			} else {
				Toast.makeText(context, R.string.bt_off, Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 1000) {// odebrany adres
			// Result code 20 and the extra key "adres" come from DeviceActivity.
			if (resultCode == 20) {
				// pobierz adres
				final String adr = data.getStringExtra("adres");
				Log.d("DEBBUG", "odebrany adres mac: " + adr);

				if (adr.equals(null)) {
					Toast.makeText(context, "Not Connected. MAC not found", Toast.LENGTH_LONG).show();
				} else {
					// setAdres blocks until connect() returns, so it runs off the main thread.
					new Thread() {
						public void run() {
							final boolean connected = globalState.setAdres(adr);
							runOnUiThread(new Runnable() {
								public void run() {
									if (connected == true) {
										mConnectedThread = new ConnectedThread(globalState.getSocket());
										mConnectedThread.start();
										unlockScreen();
										Toast.makeText(context, "Connected", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}.start();
				}
			}
		} else if (requestCode == 1500) {// komenda z listy
			// Result code 50 and the extra key "command" come from CommandsActivity.
			if (resultCode == 50) {
				// pobierz komende
				final String cmd = data.getStringExtra("command");

				// pokaza na terminalu i wyœlij
				writeToTerm("> " + cmd + "\n");
				mConnectedThread.write(cmd + "\r");
			}
		} else if (requestCode == 2000) {// opcje
										// jezeli w³aœnie skoœczy³o siê menu
			if (resultCode == 80) {
				// pobierz wartoœæ
				int option = data.getIntExtra("option", 0);
				
				if (option == 1){// wyczyœæ terminal
					etTerm.setText("");
				} else if (option == 2){// wyjœcie
					finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// je¿eli wychodzisz to roz³acz
		if (isFinishing() && globalState.getConnection()) {
			globalState.setConnection(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens OptionsActivity instead of a menu. Returning false means no options
		// menu is shown.
		Intent intent = new Intent(context, OptionsActivity.class);
		startActivityForResult(intent, 2000);
		return false;
	}

	/**
	 * Reads on its own thread. The streams are stored in activity fields, so a newer thread
	 * replaces the streams used by write.
	 */
	private class ConnectedThread extends Thread {
		public ConnectedThread(BluetoothSocket socket) {
			
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}

			mInStream = tmpIn;
			mOutStream = tmpOut;
		}

		public void run() {
			while (true) {
				try {
					 // A new buffer is needed for each read because the Message hands the array to
					 // the main thread. Reusing one would let the next read overwrite it before it
					 // is shown.
					 byte[] buffer = new byte[256];

					 int bytes = mInStream.read(buffer);

					if (bytes > 0) {
						Message mess = new Message();
						mess.obj = buffer;
						mHand.sendMessage(mess);
					}
				} catch (IOException e) {
					// Any read failure, including the socket being closed or the link dropping, ends
					// the loop and the thread, and the handler gets an empty message.
					mHand.sendEmptyMessage(0);
					break;
				}
			}
		}

		public void write(byte[] bytes) {
			try {
				mOutStream.write(bytes);
			} catch (IOException e) {
			}
		}

		public void write(String message) {
			try {
				// getBytes() uses the platform default charset.
				mOutStream.write(message.getBytes());
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "Send Error", Toast.LENGTH_LONG).show();
			}
		}
	}
}
