/*
 * Builds a modal that scales its inflated layout from a 320-unit design to the container width. It
 * fills the text from the "profile" entry of the game parameter plist and closes through
 * MainActivity.removeModal. onAttach must run before onCreateView, because the view code reads the
 * activity's container width and file map. The close button darkens while pressed through onTouch,
 * and the open and close transitions slide the screen sideways.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

/**
 * Modal screen showing the character's image and the "profile" text from the game parameter file.
 */
public class ProfileFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach. onCreateView reads it, so it must be set before the view is built.
     */
    private MainActivity mainActivity;
    private int width;
    private float factor;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        width = mainActivity.mainContainer.getWidth();
        // Scale for the 320-unit design. A 640 px wide container gives 2.0, so an inflated height
        // of 100 px becomes 200.
        factor = width / 320f;

        ImageView profileImageView = (ImageView) view.findViewById(R.id.profile_image_view);
        profileImageView.setImageBitmap(mainActivity.decodeFile("image:profile"));
        // The width is the full container and the inflated height is multiplied by factor. A new
        // LayoutParams replaces the old one, so only width and height carry over.
        profileImageView.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (profileImageView.getLayoutParams().height*factor)));

        LinearLayout profileView = (LinearLayout) view.findViewById(R.id.profile_view);
        profileView.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (profileView.getLayoutParams().height*factor)));

        TextView profileTextView = (TextView) view.findViewById(R.id.profile_text_view);
        // getTextSize already returns pixels, so the scaled size is set back in pixel units rather
        // than sp.
        profileTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, profileTextView.getTextSize()*factor);

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.button06);
        closeButton.setOnTouchListener(this);
        // Inside the listener, this would be the listener itself. removeModal needs the fragment,
        // whose hashCode names the back stack entry that addModal made.
        final ProfileFragment that = this;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");

                mainActivity.removeModal(that);
            }
        });

        // If the file is not in the files directory, or the plist fails to parse (parse returns
        // null, so get throws), the text and the close button image keep their layout defaults.
        // The button image is set after the text, so either failure skips it too.
        try {
            InputStream stream = mainActivity.openFileInput(mainActivity.fileNames.get("data:game_parameter"));
            HashMap<String, Object> plists = (HashMap<String, Object>) new PlistParser().parse(stream);

            profileTextView.setText((String) plists.get("profile"));

            closeButton.setImageBitmap(mainActivity.decodeFile("image:b06"));
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // addModal opens with TRANSIT_FRAGMENT_OPEN, and popping that entry runs the reverse CLOSE
        // transit. So the modal slides in from the right and leaves to the right.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event to the button, so the click listener still fires. Any
        // move also clears the dimming.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            ((ImageView) v).setColorFilter(null);
        }
        return false;
    }
}
