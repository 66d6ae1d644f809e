/*
 * A name paired with an integer value, exposed through getters.
 */
package com.app.obd2terminal;

public class RowOption {

	public String name; // nazwa 
	public Integer value; // wartosc
	
	public RowOption(String name, Integer value){
		// konstruktor
		this.name = name;
		this.value = value;
	}
	
	public String getName(){
		return name;
	}
	
	public Integer getValue(){
		return value;
	}
}
