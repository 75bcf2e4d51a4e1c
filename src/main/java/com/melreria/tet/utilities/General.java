/*
 * Two stateless helpers: a connectivity check through the system ConnectivityManager, and a lookup
 * from a country display name to its flag Drawable, with the app logo as fallback.
 */
package com.melreria.tet.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.content.res.AppCompatResources;

import com.melreria.tet.R;

public class General {

    /**
     * Returns true only when the connectivity service exists, reports an active default network,
     * and that network says it is connected. A missing service or no active network gives false.
     * The answer reflects the moment of the call, so a later request can still fail.
     */
    public static boolean isInternetConnection(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }


    /**
     * Matches the exact, case-sensitive display name. For example, the Netherlands must be passed
     * as "The Netherlands" and Bosnia as "Bosnia & Herzegovina" with the ampersand. A null Country
     * throws NullPointerException. Each branch loads through AppCompatResources, which can also
     * inflate vector drawables on older API levels.
     */
    public static Drawable CountryFlag(Context context, String Country) {

        switch (Country) {
            case "Albania":
                return AppCompatResources.getDrawable(context, R.drawable.flags_albania);
            case "Andorra":
                return AppCompatResources.getDrawable(context, R.drawable.flags_andorra);
            case "Belarus":
                return AppCompatResources.getDrawable(context, R.drawable.flags_belarus);
            case "Belgium":
                return AppCompatResources.getDrawable(context, R.drawable.flags_belgium);
            case "Bosnia & Herzegovina":
                return AppCompatResources.getDrawable(context, R.drawable.flags_bosnia_and_herzegovina);
            case "Bulgaria":
                return AppCompatResources.getDrawable(context, R.drawable.flags_bulgaria);
            case "Croatia":
                return AppCompatResources.getDrawable(context, R.drawable.flags_croatia);
            case "Denmark":
                return AppCompatResources.getDrawable(context, R.drawable.flags_denmark);
            case "Estonia":
                return AppCompatResources.getDrawable(context, R.drawable.flags_estonia);
            case "Finland":
                return AppCompatResources.getDrawable(context, R.drawable.flags_finland);
            case "France":
                return AppCompatResources.getDrawable(context, R.drawable.flags_france);
            case "Georgia":
                return AppCompatResources.getDrawable(context, R.drawable.flags_georgia);
            case "Germany":
                return AppCompatResources.getDrawable(context, R.drawable.flags_germany);
            case "Greece":
                return AppCompatResources.getDrawable(context, R.drawable.flags_greece);
            case "Hungary":
                return AppCompatResources.getDrawable(context, R.drawable.flags_hungary);
            case "Italy":
                return AppCompatResources.getDrawable(context, R.drawable.flags_italy);
            case "Latvia":
                return AppCompatResources.getDrawable(context, R.drawable.flags_latvia);
            case "Lithuania":
                return AppCompatResources.getDrawable(context, R.drawable.flags_lithuania);
            case "Luxembourg":
                return AppCompatResources.getDrawable(context, R.drawable.flags_luxembourg);
            case "Montenegro":
                return AppCompatResources.getDrawable(context, R.drawable.flags_montenegro);
            case "The Netherlands":
                return AppCompatResources.getDrawable(context, R.drawable.flags_netherlands);
            case "North Macedonia":
                return AppCompatResources.getDrawable(context, R.drawable.flags_noth_macedonia);
            case "Norway":
                return AppCompatResources.getDrawable(context, R.drawable.flags_norway);
            case "Poland":
                return AppCompatResources.getDrawable(context, R.drawable.flags_poland);
            case "Portugal":
                return AppCompatResources.getDrawable(context, R.drawable.flags_portugal);
            case "Romania":
                return AppCompatResources.getDrawable(context, R.drawable.flags_romania);
            case "Serbia":
                return AppCompatResources.getDrawable(context, R.drawable.flags_servia);
            case "Slovenia":
                return AppCompatResources.getDrawable(context, R.drawable.flags_slovenia);
            case "Spain":
                return AppCompatResources.getDrawable(context, R.drawable.flags_spain);
            case "Sweden":
                return AppCompatResources.getDrawable(context, R.drawable.flags_sweden);
            case "Switzerland":
                return AppCompatResources.getDrawable(context, R.drawable.flags_switzerland);
            case "Turkey":
                return AppCompatResources.getDrawable(context, R.drawable.flags_turkey);
            case "United Kingdom":
                return AppCompatResources.getDrawable(context, R.drawable.flags_united_kingdom);
            // Any name not listed above, including different spelling or capitalisation, gets the
            // logo, so callers never receive a flag for the wrong country.
            default:
                return AppCompatResources.getDrawable(context, R.drawable.ic_tet_logo_black_white);
        }
    }
}
