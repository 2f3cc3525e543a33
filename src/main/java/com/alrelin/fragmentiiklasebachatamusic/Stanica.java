/*
 * Both fields start as empty strings, which is what a failed database lookup returns.
 */
package com.alrelin.fragmentiiklasebachatamusic;

/**
 * Jedna radio stanica: ime i adresa njenog streama.
 */
public class Stanica {
    public String IME = "";
    public String STREAM = "";
}
