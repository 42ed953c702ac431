/*
 * Builds one tutorial page from its position argument, looking up the title, the description and
 * the left image by resource name so that no page needs code of its own. Pages 0 and 5 have no
 * left image. Page 1 also shows a right image, with captions under both images. Page 4 shows the
 * more-peaks page row with pages 2 and 3 disabled.
 */
package app.overlay.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbetia.ar.testing.R;

public class TutorialPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        // Requires arguments to be set; a missing key reads as 0, which gives the first page.
        int fragmentPosition = getArguments().getInt("FragmentPosition");
        // Position 2 looks up tutorial_title_page_2 and tutorial_description_page_2; a missing
        // name gives id 0, and getString below then throws.
        int titleId = getResources().getIdentifier(String.format("tutorial_title_page_%s", fragmentPosition),
                "string", getActivity().getBaseContext().getPackageName());
        int descriptionId = getResources().getIdentifier(String.format("tutorial_description_page_%s", fragmentPosition),
                "string", getActivity().getBaseContext().getPackageName());


        if (!(fragmentPosition == 0 || fragmentPosition == 5)) {
            // Position 3, for example, loads the drawable named tutorial_image_page_3.
            int resId = getResources().getIdentifier(String.format("tutorial_image_page_%s", fragmentPosition),
                    "drawable", getActivity().getBaseContext().getPackageName());
            ImageView imageView = view.findViewById(R.id.tutorial_left_image);
            imageView.setImageResource(resId);
        }

        if (fragmentPosition == 1) {
            view.findViewById(R.id.tutorial_right_image_layout).setVisibility(View.VISIBLE);
            ImageView imageView = view.findViewById(R.id.tutorial_right_image);
            imageView.setImageResource(R.drawable.tutorial_image_page_1_right);

            TextView labelLeft = view.findViewById(R.id.tutorial_left_image_description);
            labelLeft.setText(getString(R.string.tutorial_left_image_description_1));
            labelLeft.setVisibility(View.VISIBLE);

            TextView labelRight = view.findViewById(R.id.tutorial_right_image_description);
            labelRight.setVisibility(View.VISIBLE);
            labelRight.setText(getString(R.string.tutorial_right_image_description_1));
        }

        if (fragmentPosition == 4) {
            view.findViewById(R.id.more_peaks_pages_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.more_peaks_page_2).setEnabled(false);
            view.findViewById(R.id.more_peaks_page_3).setEnabled(false);
        }

        TextView fieldTitle = view.findViewById(R.id.tutorial_page_title);
        TextView fieldDescription = view.findViewById(R.id.tutorial_page_description);
        fieldTitle.setText(getString(titleId));
        fieldDescription.setText(getString(descriptionId));
        return view;
    }
}
