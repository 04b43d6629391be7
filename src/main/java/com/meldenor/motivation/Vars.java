/*
 * Holds static state shared across activities: quote index, banner cycle, and first-creation flag.
 */
package com.meldenor.motivation;

public class Vars {
    public static int currentID = 0;
    public static boolean isAdVisible = false;
    public static int slidesShown = 0;
    public static boolean isInit = true;

    public void Vars() {
    }
}
