/*
 * Shows a notice for devices without a gyroscope, with a more-info button. Clicking the button
 * hides the button, the short text and the alert icon, and shows the long description; nothing
 * here reverses that swap.
 */
package com.welbetia.ar.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbetia.ar.testing.R;

public class GyroscopeMissingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /* Load our special layout for no gyroscope */
        final View root = inflater.inflate(R.layout.fragment_gyroscope_missing, container, false);

        /* Add listener for the Moreinfo button here */
        Button moreInfo = root.findViewById(R.id.gyroscope_missing_moreInfo);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // root is final so the click listener can look up the description views and icon
                // in the same inflated layout.
                moreInfo.setVisibility(View.GONE);
                TextView shortInfo = root.findViewById(R.id.short_description_gyro);
                shortInfo.setVisibility(View.GONE);
                TextView longInfo = root.findViewById(R.id.long_description_gyro);
                longInfo.setVisibility(View.VISIBLE);
                ImageView alertIcon = root.findViewById(R.id.dialog_alert_icon_gyro);
                alertIcon.setVisibility(View.GONE);
            }
        });
        return root;
    }
}
