/*
 * Shows a how-to screen with a full-width image, a text taken from the "howto" key of the game
 * parameter plist, and a close button that removes the screen as a modal. Sizes written for a
 * 320-unit-wide design are scaled by the container width, and pressed buttons are tinted by
 * onTouch.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

public class GameHowToFragment extends Fragment implements View.OnTouchListener {

    private MainActivity mainActivity;
    private int width;
    private int height;
    private float factor;
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_how_to, container, false);

        // The container must already be laid out, or the width and the factor derived from it are
        // 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // For example, a 640 px wide container gives a factor of 2.0, doubling every XML height
        // and text size below.
        factor = width / 320f;
        fileNames = mainActivity.fileNames;

        ImageView howtoImageView = (ImageView) view.findViewById(R.id.howto_image_view);
        // The image is set before the plist is read, so it appears even if reading fails.
        howtoImageView.setImageBitmap(mainActivity.decodeFile("image:how_to"));
        // Only the XML height is scaled; the width is forced to the full container width.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, (int) (howtoImageView.getLayoutParams().height*factor));
        howtoImageView.setLayoutParams(flp);

        LinearLayout howtoView = (LinearLayout) view.findViewById(R.id.howto_view);
        flp = new FrameLayout.LayoutParams(width, (int) (howtoView.getLayoutParams().height*factor));
        howtoView.setLayoutParams(flp);

        TextView howtoTextView = (TextView) view.findViewById(R.id.howto_text_view);
        howtoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, howtoTextView.getTextSize()*factor);

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.button06);
        closeButton.setOnTouchListener(this);
        final GameHowToFragment that = this;
        // The close listener is set before the plist is read, so closing works even if setup below
        // fails.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");

                mainActivity.removeModal(that);
            }
        });


        HashMap<String, Object> plists = null;
        // A missing file or a null value ends this block early, leaving the text and the close
        // button image unset.
        try {
            // PLIST
            PlistParser plistParser = new PlistParser();
            InputStream stream = mainActivity.openFileInput(fileNames.get("data:game_parameter"));
            plists = (HashMap<String, Object>) plistParser.parse(stream);

            // TEXT
            howtoTextView.setText((String)plists.get("howto"));

            // IMAGE
            closeButton.setImageBitmap(mainActivity.decodeFile("image:b06"));
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e){
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides in from the right and out to the left; closing reverses both directions.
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

        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Darkens the view on press. On release, menu_button gets the tint colour with SRC_IN and
        // any other view is cleared; other actions leave the filter unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.menu_button) {
                ((ImageView) v).setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
            } else {
                ((ImageView) v).setColorFilter(null);
            }
        }
        // Returning false leaves the event unconsumed, so click listeners still fire.
        return false;
    }
}
