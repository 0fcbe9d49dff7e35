/*
 * Holds a name and a parameter string, set by the constructor and read through Nome and Param.
 */
package com.bravevik.linkcloud2;

public class JSON {

    public String Nome() {return nome;}
    public String Param() {return param;}

    protected String nome;
    protected String param;

    public JSON(String N, String P) {
        nome = N;
        param = P;
    }
}
