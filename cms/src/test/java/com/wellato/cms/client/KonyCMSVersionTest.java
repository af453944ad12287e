/*
 * Fixes the SDK version, SDK type and platform type strings that KonyCMSVersion's static getters
 * report.
 */
package com.wellato.cms.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KonyCMSVersionTest {

    @Test
    public void identifiesTheSdk() {
        assertEquals("9.5.31", KonyCMSVersion.getSdkVersion());
        assertEquals("android-native", KonyCMSVersion.getSdkType());
        assertEquals("android", KonyCMSVersion.getPlatformType());
    }
}
