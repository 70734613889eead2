package com.valrenix.sgtest;

import java.util.Locale;

public class LocaleHelper {

    private static String getCurrentLanguage(){
        // This returns the default locale's language code, such as "en".
        String mCurrentLanguage = Locale.getDefault().getLanguage();
        return mCurrentLanguage;
    }

    private static String getCurrentCountry(){
        // The country code may be an empty string.
        String mCurrentCountry = Locale.getDefault().getCountry();
        return mCurrentCountry;
    }
}
