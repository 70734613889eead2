/*
 * Calls LocaleHelper's private static no-argument methods by reflection, the way JNI code reaches
 * them, and checks that they report the default locale's codes.
 */
package com.valrenix.sgtest;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Test;

public class LocaleHelperTest {

    private static Object callAsJni(String name) throws Exception {
        Method method = LocaleHelper.class.getDeclaredMethod(name);
        // The methods are not public, and invoke gets null because they are static.
        method.setAccessible(true);
        return method.invoke(null);
    }

    @Test
    public void languageAndCountryComeFromTheDefaultLocale() throws Exception {
        Locale before = Locale.getDefault();
        // SIMPLIFIED_CHINESE is zh_CN, giving "zh" and "CN".
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            assertEquals("zh", callAsJni("getCurrentLanguage"));
            assertEquals("CN", callAsJni("getCurrentCountry"));
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }
}
