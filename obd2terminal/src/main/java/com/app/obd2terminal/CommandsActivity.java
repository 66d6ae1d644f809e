package com.app.obd2terminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists preset ELM AT commands and OBD mode 01 requests. Tapping one returns its command text to
 * MainActivity, which sends it.
 */
public class CommandsActivity extends Activity {
	Context context = this;
	private ListView commandsList;
	private Row[] row_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commands);

		commandsList = findViewById(R.id.listView);

		// t³umaczenia AT
		// 0 - ATI - wersja informacji o ELM
		// 1 - ATZ - reset urz¹dzenia i zwraca informacje o ELM
		// 2 - ATD - ustawia wszystko na domyœlne
		// 3 - ATPC - koniec bie¿¹cej sesji diagnostycznej
		// 4 - ATH0 - Ustawia nag³ówki
		// 5 - ATH1 - Ustawia nag³ówki
		// 6 - ATSP0 - Autoprotokó³
		// 7 - ATSP1 - Ustawia protokó³ J1850 PWM
		// 8 - ATSP2 - ustawia protokó³ J1850 VPW
		// 9 - ATSP3 - ustaw protokó³ ISO 9141-2
		// 10 - ATSP4 - ustaw protokó³ ISO 14230-4 KWP
		// 11 - ATSP5 - ustaw protokó³ ISO 14230-4 KWP
		// 12 - ATSP6 - ISO 15765-4 CAN
		// 13 - ATSP7 - ISO 15765-4 CAN
		// 14 - ATSP8 - ISO 15765-4 CAN
		// 15 - ATSP9 - ISO 15765-4 CAN
		// 16 - ATDP - Wyœwietlanie bie¿¹cego protoko³u
		// 17 - ATRV - odczyt napiêcia akumulatora

		row_data = new Row[27];
		// The array length is fixed at 27, so every index from 0 to 26 must be filled. Adding an
		// entry means raising the size above, and leaving a gap leaves a null row.
		row_data[0] = new Row("ATI", "ELM version information");
		row_data[1] = new Row("ATZ", "Device reset and returns ELM information");
		row_data[2] = new Row("ATD", "Set all to default");
		row_data[3] = new Row("ATPC", "Terminates current diagnostic session");
		row_data[4] = new Row("ATH0", "Set headers parameter (turned off)");
		row_data[5] = new Row("ATH1", "Set headers parameter (turned on");
		row_data[6] = new Row("ATSP0", "Automatic protocol detection");
		row_data[7] = new Row("ATSP1", "Set protocol SAE J1850 PWM (41.6 kbaud)");
		row_data[8] = new Row("ATSP2", "Set protocol SAE J1850 VPW (10.4 kbaud)");
		row_data[9] = new Row("ATSP3", "Set protocol ISO 9141-2 (5 baud init, 10.4 kbaud)");
		row_data[10] = new Row("ATSP4", "Set protocol ISO 14230-4 KWP (5 baud init, 10.4 kbaud)");
		row_data[11] = new Row("ATSP5", "Set protocol ISO 14230-4 KWP (fast init, 10.4 kbaud)");
		row_data[12] = new Row("ATSP6", "Set protocol ISO 15765-4 CAN (11 bit ID, 500 kbaud)");
		row_data[13] = new Row("ATSP7", "Set protocol ISO 15765-4 CAN (29 bit ID, 500 kbaud)");
		row_data[14] = new Row("ATSP8", "Set protocol ISO 15765-4 CAN (11 bit ID, 250 kbaud)");
		row_data[15] = new Row("ATSP9", "Set protocol ISO 15765-4 CAN (29 bit ID, 250 kbaud)");
		row_data[16] = new Row("ATDP", "Display protocol");
		row_data[17] = new Row("ATRV", "Read the input Voltage");
		row_data[18] = new Row("ATAR", "Automatically Receive");
		row_data[19] = new Row("ATMA", "Monitor Al");
		// From here the entries are mode 01 requests sent as hex text. For example, "010C" is mode
		// 01 with PID 0C.
		row_data[20] = new Row("0100", "Supported PIDs");
		row_data[21] = new Row("010A", "Fuel pressure");
		row_data[22] = new Row("010C", "Get RPM");
		row_data[23] = new Row("010D", "Get Vehicle Speed");
		row_data[24] = new Row("0104", "Get Engine Load");
		row_data[25] = new Row("0105", "Get Coolant Temperature");
		row_data[26] = new Row("010F", "Intake air temperature");

		RowAdapter adapter = new RowAdapter(context, R.layout.row, row_data);
		commandsList.setAdapter(adapter);

		commandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// pobierz dane
				Row item = (Row) parent.getItemAtPosition(position);
				// This intent only carries the result back. setResult plus finish returns to the
				// caller and does not start a new MainActivity.
				Intent data = new Intent(context, MainActivity.class);
				// wpisz komende
				data.putExtra("command", item.getCommand());
				// MainActivity sends the command only for request 1500 with result code 50,
				// reading the extra key "command". Changing either value or the key silently drops
				// the pick.
				setResult(50, data);
				finish();
			}
		});
	}
}
