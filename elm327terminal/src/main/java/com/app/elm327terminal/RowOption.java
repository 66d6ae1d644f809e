/*
 * Pairs a display name with an Integer value; the constructor sets both public fields, which the
 * getters return.
 */
package com.app.elm327terminal;

public class RowOption {
    public String name;
    public Integer value;

    public RowOption(String name, Integer value){
        this.name = name;
        this.value = value;
    }

    public String getName(){
        return this.name;
    }
    public Integer getValue(){
        return this.value;
    }
}
