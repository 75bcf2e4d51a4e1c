// Stand-in for Google Play services' SupportMapFragment: shows an empty FrameLayout and hands its
// in-memory GoogleMap to onMapReady once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(requireContext());
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
    }

    /** Before the view exists the callback waits for it; after, it runs on the next main-loop turn. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            pending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map handed to onMapReady, for tests; null before the view exists. */
    public GoogleMap getMap() {
        return map;
    }
}
