/*
 * Runs the terminal screen: it connects to a Bluetooth ELM327 adapter, sends typed or picked
 * commands, shows the replies and saves the log to a file. The connect button leads to
 * DeviceActivity, whose address goes to GlobalState.setAdres on a worker thread. On success a
 * ConnectedThread reads the socket and posts each buffer to the static handler, which appends it
 * to the terminal. Connection state lives in GlobalState, and lockScreen and unlockScreen keep the
 * controls in step with it. Request codes 1010, 1000, 1500 and 2000 tie each started screen to its
 * branch in onActivityResult.
 */
package com.app.elm327terminal;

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

public class MainActivity extends Activity {

    // Static, so that one reader thread outlives a recreation, such as rotation, and hands its
    // replies to the handler of the screen that is shown now.
    public static ConnectedThread mConnectedThread;
    /**
     * Each onCreate replaces this handler, and the reader reads this field at every send, so
     * replies reach the newest screen.
     */
    static Handler mHand;
    /**
     * The ConnectedThread constructor sets these streams on the activity that created the thread.
     * The thread's write uses that activity's stream, so a recreated activity whose thread is
     * still alive leaves its own fields unset.
     */
    private InputStream mInStream;
    private OutputStream mOutStream;

    Context context = this;
    GlobalState globalState;
    Button connect, send, save, command;
    EditText etTerm, etCommand;


    /**
     * Re-syncs the controls with GlobalState each time the screen returns, so a link that dropped
     * or opened while another screen was on top shows the right state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (globalState.getConnection())
            unlockScreen();
        else
            lockScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //ADS
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //NO-SLEEP
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //znalezienie przycisków
        connect = findViewById(R.id.connect);
        send = findViewById(R.id.send);
        command = findViewById(R.id.command);
        save = findViewById(R.id.save);
        etTerm = findViewById(R.id.edTerm);
        etCommand = findViewById(R.id.edCommand);
        globalState = (GlobalState) getApplicationContext();

        //ZABLKOWANieONWYSYLANIE
        lockScreen();

        //OBSŁUGA handlera
        mHand = new Handler() {
            // The handler is built with no looper argument, so it binds to the main thread running
            // onCreate and can edit views. Each message holds a whole 256-byte buffer but not the
            // count read, so the unused tail is zeros; skipping 0x00 drops it. Example: a read of
            // "OK\r>" writes O, K, a carriage return and '>', then a newline after the prompt.
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                int size;
                byte[] readBuf = (byte[]) msg.obj;
                // An empty message comes from a reader that has ended: the link is gone.
                if (readBuf == null) {
                    globalState.setConnection(false);
                    lockScreen();
                    return;
                }
                size = readBuf.length;

                for (int i = 0; i < size; i++) {
                    if (readBuf[i] != 0x00) {
                        writeToTerm(String.valueOf((char) readBuf[i]));
                        if (readBuf[i] == 0x3E) //0x3E to wiadomość wysyłana przez ELM gdy gotowy na odbiór kolejnej komendy
                            writeToTerm("\n");
                    }
                }
            }
        };

        //Wczytanie zmiennych globalnych
        if (globalState.getConnection() && (mConnectedThread == null || !mConnectedThread.isAlive())) {
            mConnectedThread = new ConnectedThread(globalState.getSocket());
            mConnectedThread.start();
        }
        //OBSŁUGA ENETERA
        etCommand.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Acts on a hardware Enter key or the keyboard's Done action. Returning false
                // leaves the event unconsumed for the default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String str = etCommand.getText().toString();
                    if (str.trim().equals("")) {
                        Toast.makeText(getApplicationContext(), R.string.empty, Toast.LENGTH_LONG).show();
                    } else {
                        writeToTerm("> " + str + "\n");
                        // The carriage return ends the command for the adapter. The controls are
                        // enabled only after mConnectedThread is set, and write runs here on the
                        // UI thread, not on the reader.
                        mConnectedThread.write(str + "\r");
                        etCommand.setText("");
                    }
                }
                return false;
            }
        });

        //ACTION connect
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles. When disconnected it checks that Bluetooth exists and is on
                // before offering devices; when connected it closes the link.
                if (!globalState.getConnection()) {
                    if (globalState.getAdapter() == null) {
                        Toast.makeText(context, "Bluetooth Not Available", Toast.LENGTH_LONG).show();
                    } else {
                        if (!globalState.getAdapter().isEnabled()) {//jeżeli bluetooth nie włączone
                            Intent wlaczBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // If the user turns Bluetooth on, the 1010 branch of onActivityResult
                            // opens the device list itself.
                            startActivityForResult(wlaczBT, 1010);
                        } else {
                            Intent intent = new Intent(context, DeviceActivity.class);
                            startActivityForResult(intent, 1000);
                        }
                    }
                } else {
                    // Closing the socket also makes the reader's read fail, so the handler later
                    // gets the empty message and locks the screen again.
                    globalState.setConnection(false);
                    lockScreen();
                }
            }
        });

        //Action send
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = etCommand.getText().toString();
                if (str.trim().equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.empty, Toast.LENGTH_LONG).show();
                } else {
                    writeToTerm("> " + str + "\n");
                    mConnectedThread.write(str + "\r");
                    etCommand.setText("");
                }
            }
        });

        //Action Save
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is built from the current time as ElmOBDLog_ plus year, month and day,
                // an underscore, then hour, minute and second, each padded to two digits. A day of
                // 7 gives "07", while 12 stays "12".
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int dayI = c.get(Calendar.DAY_OF_MONTH);
                int monthI = c.get(Calendar.MONTH) + 1;      //+1 ze wzgledu na styczen = 0
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                int sec = c.get(Calendar.SECOND);

                String day, month;
                String hourS, minS, secS;

                if (dayI <= 9)
                    day = "0" + dayI;
                else
                    day = String.valueOf(dayI);

                if (monthI <= 9)
                    month = "0" + monthI;
                else
                    month = String.valueOf(monthI);

                if (hour <= 9)
                    hourS = "0" + hour;
                else
                    hourS = String.valueOf(hour);

                if (min <= 9)
                    minS = "0" + min;
                else
                    minS = String.valueOf(min);

                if (sec <= 9)
                    secS = "0" + sec;
                else
                    secS = String.valueOf(sec);

                String fileName = "ElmOBDLog_" + year + month + day + "_" + hourS + minS + secS + ".txt";

                try {
                    // The file goes to the fixed /sdcard/ path. FileOutputStream replaces any
                    // earlier content, so two saves in the same second leave only the later log.
                    File myFile = new File("/sdcard/" + fileName);
                    if (!myFile.exists()) {
                        myFile.createNewFile();
                    }
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    OutputStreamWriter myOutWriter =
                            new OutputStreamWriter(fOut);
                    // The whole terminal text is written in the platform default charset. Closing
                    // the writer in finally flushes it even if write throws.
                    try {
                        myOutWriter.write(etTerm.getText().toString());
                    } finally {
                        myOutWriter.close();
                    }

                    fOut.close();

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.saved) + " " + fileName,
                            Toast.LENGTH_LONG).show();

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.not_saved,
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        //ACTION command
        command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommandsActivity.class);
                // The picked command comes back under this request with result 50.
                startActivityForResult(intent, 1500);
            }
        });

    }

    /**
     * Used whenever there is no link. The connect button stays enabled and shows its connect
     * label, while the send, command and save buttons and both text fields are disabled.
     */
    private void lockScreen() {
        //blokuje przyciski, pole terminalu
        connect.setText(getString(R.string.connect));
        send.setEnabled(false);
        command.setEnabled(false);
        save.setEnabled(false);
        etTerm.setEnabled(false);
        etCommand.setEnabled(false);
    }

    private void unlockScreen() {
        //Odblokowuje jak wyżej
        connect.setText(getString(R.string.disconnect));
        send.setEnabled(true);
        command.setEnabled(true);
        save.setEnabled(true);
        etTerm.setEnabled(true);
        etCommand.setEnabled(true);
    }

    /**
     * Every caller (the handler, the listeners and onActivityResult) runs on the main thread, so
     * appending to the view needs no hand-off.
     */
    private void writeToTerm(String str) {
        etTerm.append(str);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code pairs with the result code its screen sets: 20 from DeviceActivity, 50
        // from CommandsActivity and 80 from OptionsActivity. Other results, such as a back press,
        // fall through with no action.
        if (requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(context, DeviceActivity.class);
                startActivityForResult(intent, 1000);
            } else
                Toast.makeText(context, R.string.bt_off, Toast.LENGTH_LONG).show();
        } else if (requestCode == 1000) {
            if (resultCode == 20) {
                final String adr = data.getStringExtra("adres");
                Log.d("DEBBUG", "odebrany adres mac: " + adr);
                if (adr != null) {
                    // setAdres connects and stores the socket. It blocks until connect() returns,
                    // so it runs off the main thread. The reader thread is only created on that
                    // socket once it returns true.
                    new Thread() {
                        public void run() {
                            final boolean connected = globalState.setAdres(adr);
                            // The outcome returns to the main thread, where the reader is created
                            // and the views change.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (connected) {
                                        mConnectedThread = new ConnectedThread(globalState.getSocket());
                                        mConnectedThread.start();
                                        unlockScreen();
                                        Toast.makeText(context, "Connected", Toast.LENGTH_LONG).show();
                                    } else
                                        Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }.start();

                } else
                    Toast.makeText(context, "Not Connected. MAC not found", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1500) {
            if (resultCode == 50) {
                String cmd = data.getStringExtra("command");

                writeToTerm("> " + cmd + "\n");
                mConnectedThread.write(cmd + "\r");
            }
        } else if (requestCode == 2000) {
            if (resultCode == 80) {
                // Option 1 clears the terminal and option 2 closes this screen. A missing option
                // reads as 0 and does nothing.
                int choice = data.getIntExtra("option", 0);
                if (choice == 1)
                    etTerm.setText("");
                else if (choice == 2) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real close from a recreation such as rotation. The link and the
        // static reader therefore survive a rotation and are closed only when the screen ends.
        if (isFinishing() && globalState.getConnection()) {
            globalState.setConnection(false);
        }

    }

    //MENU
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opens OptionsActivity in place of a menu. Returning false means no menu is shown.
        Intent intent = new Intent(context, OptionsActivity.class);
        startActivityForResult(intent, 2000);
        return false;
    }

    //BLUETOOTH
    private class ConnectedThread extends Thread {
        //Konstruktor klasy
        public ConnectedThread(BluetoothSocket socket) {
            // Takes the socket's streams into the outer activity's fields. If getting them throws,
            // the stream not yet obtained stays null.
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

        //Metoda wykonywana podczas startu wątku
        public void run() {
            int bytes;
            // The only exit is an IOException from read, such as when setConnection(false) closes
            // the socket or the link drops. The handler then gets an empty message.
            while (true) {
                try {
                    // nowy bufor dla każdej wiadomości, bo handler czyta go asynchronicznie
                    byte[] buffer = new byte[256];
                    // read blocks until data arrives. bytes counts what was filled, but the whole
                    // buffer is posted, and the handler trims the zero tail.
                    bytes = mInStream.read(buffer);
                    if (bytes > 0) {
                        Message mess = new Message();
                        mess.obj = buffer;
                        mHand.sendMessage(mess);
                    }
                } catch (IOException e) {
                    mHand.sendEmptyMessage(0);
                    break;
                }
            }
        }

        //Metoda do wysłania bajtu pezez OutputStream
        public void write(byte[] bytes) {
            try {
                // Errors are dropped here with no notice, unlike the String overload.
                mOutStream.write(bytes);
            } catch (IOException e) {
            }
        }

        //Metoda do wysłania bajtu pezez OutputStream
        public void write(String str) {
            try {
                // getBytes uses the platform default charset. The write happens on the calling
                // thread, which is the UI thread in this class, so the Toast on failure can be
                // shown.
                mOutStream.write(str.getBytes());
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), "Send Error", Toast.LENGTH_LONG).show();
            }
        }

    }
}
