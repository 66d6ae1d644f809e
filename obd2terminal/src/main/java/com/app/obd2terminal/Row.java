package com.app.obd2terminal;

/**
 * One list row: a command (or device name) and its description (or MAC address).
 */
public class Row {
	private String command;
	private String description;

	public Row(String command, String description){
		this.command = command;
		this.description = description;
	}

	public String getCommand(){
		return this.command;
	}
	public String getDescription(){
		return this.description;
	}
}
