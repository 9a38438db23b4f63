/*
 * Checks ColorUtils through a context themed with Theme_LiveChat. There, attribute S gives the
 * lc_star_on colour and T a different one, the primary text colour is non-zero, and the theme
 * reads as "LIGHT" with mode 1. On the plain application context, which lacks that theme, the
 * attribute gives 0.
 */
package com.zoho.livechat.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import com.zoho.livechat.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void themeAttributesResolveToTheirColoursAndUnsetOnesToZero() {
        Context app = RuntimeEnvironment.getApplication();
        Context themed = new ContextThemeWrapper(app, R.style.Theme_LiveChat);
        int starOn = ColorUtils.getAttrColor(themed, R.attr.S);
        assertEquals(app.getColor(R.color.lc_star_on), starOn);
        assertNotEquals(starOn, ColorUtils.getAttrColor(themed, R.attr.T));
        // A colour state list (the framework's primary text) gives its default colour.
        assertNotEquals(0, ColorUtils.getTextColor(themed));
        assertEquals("LIGHT", ColorUtils.getThemeName(themed));
        assertEquals(1, ColorUtils.getThemeMode(themed));
        // The app's own theme does not set the library's attributes.
        assertEquals(0, ColorUtils.getAttrColor(app, R.attr.S));
    }
}
