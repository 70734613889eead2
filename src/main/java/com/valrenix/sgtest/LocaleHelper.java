/*
 * Reads the default locale's language and country codes through two private static helpers.
 */
package com.valrenix.sgtest;

import java.util.Locale;

public class LocaleHelper {

    private static String getCurrentLanguage(){
        return Locale.getDefault().getLanguage();
    }

    private static String getCurrentCountry(){
        return Locale.getDefault().getCountry();
    }
}
