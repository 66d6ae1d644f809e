package com.app.elm327terminal;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Application-wide holder for the socket and connection flag. Activities reach it by casting
 * getApplicationContext().
 */
public class GlobalState extends Application {

    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mBtDevice;
    private BluetoothSocket mBtSocket = null;
    private boolean connected = false;
    private String adres;

    //standardowa wartość dla połączenia bluetooth
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * BluetoothAdapter.getDefaultAdapter() returns null on hardware without Bluetooth, and
     * MainActivity checks for that before connecting.
     */
    public BluetoothAdapter getAdapter(){
        return BluetoothAdapter.getDefaultAdapter();//to zwraca konkretna wartosc
    }

    public Boolean getConnection(){
        return connected;
    }
    /**
     * false closes the current socket before clearing the flag. A close failure is only logged,
     * and the flag still ends up false.
     */
    public void setConnection(boolean option){
        if(!option) {
            try {
                mBtSocket.close();
            } catch (IOException ex) {
                Log.d("DEBBUG", "error: " + ex);
            }
        }
        connected=option;

    }

    public String getAdres(){
        return this.adres;
    }
    public Boolean setAdres(String adr){
/*
    Ustawia adres mac urządznia i probuje z nim połączyć
    Return true jeżeli połączono
     */
        mBtDevice = getAdapter().getRemoteDevice(adr);
        BluetoothSocket socket = null;
        try {
            socket = mBtDevice.createRfcommSocketToServiceRecord(uuid);
            // A running scan is stopped before connect(), since discovery slows down RFCOMM
            // connection setup.
            getAdapter().cancelDiscovery();
            socket.connect();
            // Socket, address and flag change only after connect() succeeds. On failure the new
            // socket is closed, the previous ones stay and false is returned.
            mBtSocket = socket;
            this.adres=adr;
            this.setConnection(true);
            return true;
        } catch (IOException ex) {
            Log.d("DEBBUG", "error: " + ex);
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
            }

            return false;
        }

    }
    public BluetoothSocket getSocket(){
        return mBtSocket;
    }
    public void setSocket(BluetoothSocket soc){
        mBtSocket=soc;
    }
    public BluetoothDevice getDevice(){
        return mBtDevice;
    }
    public void setDevice(BluetoothDevice dev){
        mBtDevice=dev;
    }
}
