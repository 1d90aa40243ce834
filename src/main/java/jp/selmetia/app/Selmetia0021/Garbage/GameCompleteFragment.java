/*
 * Shows the completion screen. It loads the completion message from the game parameter plist and
 * sets the background, title, text-box, main and button images. After 1.5 seconds it reveals the
 * text box with a 750 ms fade-in, and it plays the "complete" sound when the view is built. The
 * close button removes this fragment through the activity's modal handling.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

public class GameCompleteFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach before onCreateView reads it.
     */
    private MainActivity mainActivity;
    private int width, height;
    /**
     * width / 320, the same 320-unit design scale used by the collection screen.
     */
    private float factor;
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_game_complete, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320.0f;

        final FrameLayout textboxView = (FrameLayout) rootView.findViewById(R.id.textbox_view);
        FrameLayout bgView = (FrameLayout) rootView.findViewById(R.id.bg_view);
        TextView messageLabel = (TextView) rootView.findViewById(R.id.message_label);
        // The XML text size in pixels is multiplied so the text scales with the screen width.
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageLabel.getTextSize() * factor);
        final ImageView titleImageView = (ImageView) rootView.findViewById(R.id.title_image_view);
        final ImageView mainImageView = (ImageView) rootView.findViewById(R.id.main_image_view);
        ImageView bgImageView = (ImageView) rootView.findViewById(R.id.bg_image_view);
        ImageView textboxImageView = (ImageView) rootView.findViewById(R.id.textbox_image_view);

        // Only the background frame is resized: it takes the full width and its XML height scaled
        // by factor.
        bgView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)(bgView.getLayoutParams().height * factor)));

        fileNames = mainActivity.fileNames;

        final ImageButton button06 = (ImageButton) rootView.findViewById(R.id.button06);

        button06.setOnTouchListener(this);

        final GameCompleteFragment completeFragment = this;
        button06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                mainActivity.removeModal(completeFragment);
            }
        });


        // A missing data file or a null lookup skips the images and the delayed fade, leaving the
        // layout's defaults.
        try {
            FileInputStream fis = mainActivity.openFileInput(fileNames.get("data:game_parameter"));
            PlistParser plistParser = new PlistParser();
            final HashMap gameParameterDictionary = (HashMap) plistParser.parse(fis);

            messageLabel.setText((String) gameParameterDictionary.get("complete_message"));

            button06.setImageBitmap(mainActivity.decodeFile("image:b07"));
            bgImageView.setImageBitmap(mainActivity.decodeFile("image:comp_bg"));
            textboxImageView.setImageBitmap(mainActivity.decodeFile("image:comp_txtbox"));
            titleImageView.setImageBitmap(mainActivity.decodeFile("image:complete"));
            mainImageView.setImageBitmap(mainActivity.decodeFile("image:d01"));

            // The Handler binds to the thread running onCreateView, so the runnable runs on the UI
            // thread after 1500 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    textboxView.setVisibility(View.VISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(750);
                    // Keeps the box at full opacity once the fade ends instead of snapping back.
                    alphaAnimation.setFillAfter(true);
                    textboxView.startAnimation(alphaAnimation);
                }
            }, 1500);


        } catch (FileNotFoundException | NullPointerException ex) {

        }

        // Outside the try, so the sound plays even when loading the data failed.
        mainActivity.soundPlay("complete");


        return rootView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {


        // Same slide transitions as the collection screen, so the screen enters from the right and
        // exits to the right.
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
        }


        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity) activity;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The pressed button is tinted while held, and the tint clears on release or movement.
        // Returning false keeps the click handler working.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE){
            ((ImageView) v).setColorFilter(null);
        }

        return false;
    }
}
