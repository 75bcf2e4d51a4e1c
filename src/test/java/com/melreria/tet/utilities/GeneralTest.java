/*
 * Checks General.isInternetConnection against the active network set on Robolectric's
 * ConnectivityManager shadow. Also checks that General.CountryFlag picks a drawable by country
 * name, comparing the resource id each returned drawable was created from.
 */
package com.melreria.tet.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melreria.tet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected network gives true, a disconnected one gives false, and a null active
        // network also gives false without throwing.
        assertTrue(General.isInternetConnection(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(General.isInternetConnection(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(General.isInternetConnection(context));
    }

    @Test
    public void countryFlagByExactName() {
        assertEquals(R.drawable.flags_netherlands, flag("The Netherlands"));
        assertEquals(R.drawable.flags_servia, flag("Serbia"));
        // "Netherlands" without the article falls back to the logo, so names are matched exactly,
        // not by substring.
        assertEquals(R.drawable.ic_tet_logo_black_white, flag("Netherlands"));
    }

    /**
     * getCreatedFromResId compares drawables by their source resource id, not by their pixels.
     */
    private int flag(String country) {
        return shadowOf(General.CountryFlag(context, country)).getCreatedFromResId();
    }
}
