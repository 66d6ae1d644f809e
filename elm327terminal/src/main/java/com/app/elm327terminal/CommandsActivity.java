/*
 * Shows a fixed list of ELM327 commands with descriptions and returns the tapped one to
 * MainActivity. onCreate fills row_data and hands it to RowAdapter for the ListView. The click
 * listener reads the Row back and finishes with result code 50 and the command in the "command"
 * extra. MainActivity starts this screen with request 1500 and sends the returned command to the
 * adapter.
 */
package com.app.elm327terminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class CommandsActivity extends Activity {

    private ListView commandsList;
    private Row[] row_data;

    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commands);

        commandsList = findViewById(R.id.listView);

        // Rows appear in this order. AT entries configure the adapter itself, and entries
        // beginning with 01 are the mode 1 requests. Each Row holds the text to send, which
        // getCommand returns, and the label shown beside it.
        row_data = new Row[]{
                //ELM commands
                new Row("ATI", "ELM version information"),
                new Row("ATZ", "Device reset and returns ELM information"),
                new Row("ATD", "Set all to default"),
                new Row("ATPC", "Terminates current diagnostic session"),
                new Row("ATH0", "Set headers parameter (turned off)"),
                new Row("ATH1", "Set headers parameter (turned on"),
                new Row("ATSP0", "Automatic protocol detection"),
                new Row("ATSP1", "Set protocol SAE J1850 PWM (41.6 kbaud)"),
                new Row("ATSP2", "Set protocol SAE J1850 VPW (10.4 kbaud)"),
                new Row("ATSP3", "Set protocol ISO 9141-2 (5 baud init, 10.4 kbaud)"),
                new Row("ATSP4", "Set protocol ISO 14230-4 KWP (5 baud init, 10.4 kbaud)"),
                new Row("ATSP5", "Set protocol ISO 14230-4 KWP (fast init, 10.4 kbaud)"),
                new Row("ATSP6", "Set protocol ISO 15765-4 CAN (11 bit ID, 500 kbaud)"),
                new Row("ATSP7", "Set protocol ISO 15765-4 CAN (29 bit ID, 500 kbaud)"),
                new Row("ATSP8", "Set protocol ISO 15765-4 CAN (11 bit ID, 250 kbaud)"),
                new Row("ATSP9", "Set protocol ISO 15765-4 CAN (29 bit ID, 250 kbaud)"),
                new Row("ATDP", "Display protocol"),
                new Row("ATRV", "Read the input Voltage"),
                new Row("ATAR", "Automatically Receive"),
                new Row("ATMA", "Monitor Al"),
                //MODE 1
                new Row("0100", "Supported PIDs"),
                new Row("010A", "Fuel pressure"),
                new Row("010C", "Get RPM"),
                new Row("010D", "Get Vehicle Speed"),
                new Row("0104", "Get Engine Load"),
                new Row("0105", "Get Coolant Temperature"),
                new Row("010F", "Intake air temperature")

        };

        // interkacja
        RowAdapter adapter = new RowAdapter(context, R.layout.row, row_data);
        commandsList.setAdapter(adapter);
        commandsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the Row at the tapped position. Only its command text is passed on; the
                // description stays on this screen.
                Row item = (Row) parent.getItemAtPosition(position);
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("command", item.getCommand());
                // Code 50 is the value MainActivity checks for request 1500. Leaving by Back sets
                // no result, so no command is sent.
                setResult(50,intent);
                finish();
            }
        });

    }
}
