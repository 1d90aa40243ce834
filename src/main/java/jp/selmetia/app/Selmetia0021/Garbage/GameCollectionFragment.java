/*
 * Builds the collection screen that the player scrolls through. It reads the game parameter plist
 * from app storage and adds one card for each named garbage group, with a grid of item slots per
 * card. Each slot is marked collected or empty against the comma-separated "collection"
 * preference, and collected slots become buttons that open GameItemFragment. The header button
 * opens GameCompleteFragment when every slot is collected, and GameEatFragment otherwise. The
 * scroll offset is saved before any of these modals opens and is reapplied whenever onCreateView
 * runs again on this instance.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

public class GameCollectionFragment extends Fragment implements View.OnTouchListener {

    /**
     * Assigned in onAttach, which runs before onCreateView, so the view code can dereference it.
     */
    private MainActivity mainActivity;
    /**
     * scrollY is written just before another modal is opened and read back by the posted scroll at
     * the end of onCreateView.
     */
    private int width, height, scrollY;
    /**
     * Ratio that converts layout units for a 320-wide screen into pixels; a 1080-pixel-wide
     * container gives 3.375.
     */
    private float factor;
    private HashMap<String, String> fileNames;
    /**
     * Recomputed on each onCreateView. It starts true and is cleared by any uncollected slot, then
     * read when button11 is clicked.
     */
    private boolean completed;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_game_collection, container, false);

        // If the container has not been laid out yet, these are 0, so factor and every scaled size
        // below become 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320.0f;

        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        RelativeLayout collectionView = (RelativeLayout) rootView.findViewById(R.id.collection_view);
        LinearLayout headerView = (LinearLayout) rootView.findViewById(R.id.header_view);
        final FrameLayout totalPointsView = (FrameLayout) rootView.findViewById(R.id.total_points_view);
        final TextView balloonLabel = (TextView) rootView.findViewById(R.id.balloon_label);
        // Sizes are read back in pixels and multiplied, so the XML sizes act as 320-wide design
        // values.
        balloonLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, balloonLabel.getTextSize() * factor);
        final TextView totalPointsTitleLabel = (TextView) rootView.findViewById(R.id.total_points_title_label);
        totalPointsTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, totalPointsTitleLabel.getTextSize() * factor);
        final TextView totalPointsLabel = (TextView) rootView.findViewById(R.id.total_points_label);
        totalPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, totalPointsLabel.getTextSize() * factor);
        final ImageView titleImageView = (ImageView) rootView.findViewById(R.id.title_image_view);
        final ImageView c99ImageView = (ImageView) rootView.findViewById(R.id.c99_image_view);
        final ImageView balloonImageView = (ImageView) rootView.findViewById(R.id.balloon_image_view);


        // Fresh params replace the XML ones: the width becomes the full container width and the
        // XML height is scaled by factor.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(width, (int)(headerView.getLayoutParams().height * factor)));
        totalPointsView.setLayoutParams(new LinearLayout.LayoutParams(width, (int)(totalPointsView.getLayoutParams().height * factor)));


        fileNames = mainActivity.fileNames;

        final ImageButton button06 = (ImageButton) rootView.findViewById(R.id.button06);
        final ImageButton button11 = (ImageButton) rootView.findViewById(R.id.button11);

        button06.setOnTouchListener(this);

        final GameCollectionFragment collectionFragment = this;
        button06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");
                mainActivity.removeModal(collectionFragment);
            }
        });



        button11.setOnTouchListener(this);

        button11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");

                // Saves the position so the list reopens where it was when this view is rebuilt.
                scrollY = scrollView.getScrollY();

                // completed reflects the slot loop below from the last onCreateView.
                if(completed){
                    GameCompleteFragment completeFragment = new GameCompleteFragment();
                    mainActivity.addModal(completeFragment);
                }else{
                    GameEatFragment eatFragment = new GameEatFragment();
                    mainActivity.addModal(eatFragment);
                }
            }
        });



        // If the data file is missing or a null value is dereferenced, the remaining setup is
        // skipped and the view is returned as far as it was filled.
        try {
            FileInputStream fis = mainActivity.openFileInput(fileNames.get("data:game_parameter"));
            PlistParser plistParser = new PlistParser();
            final HashMap gameParameterDictionary = (HashMap) plistParser.parse(fis);

            balloonLabel.setText((String)gameParameterDictionary.get("r_collection_lead"));

            c99ImageView.setImageBitmap(mainActivity.decodeFile("image:c99"));
            titleImageView.setImageBitmap(mainActivity.decodeFile("image:r_collection_title"));
            balloonImageView.setImageBitmap(mainActivity.decodeFile("image:hukidashi01"));

            button06.setImageBitmap(mainActivity.decodeFile("image:b06"));
            button11.setImageBitmap(mainActivity.decodeFile("image:b11"));


            // Entries without a "name" are dropped, so the card index i, and with it the view ids,
            // counts only named groups.
            ArrayList garbageList = (ArrayList) gameParameterDictionary.get("garbage");
            ArrayList garbage = new ArrayList();
            for(int i=0; i<garbageList.size(); i++){
                if(((HashMap) garbageList.get(i)).get("name") != null){
                    garbage.add(garbageList.get(i));
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            totalPointsLabel.setText(preferences.getLong("totalPoints", 0) + "");
            // Keys look like "gID_itemNumber". An empty preference splits into one empty string,
            // which matches no key.
            List<String> collection = Arrays.asList(preferences.getString("collection", "").split(","));


            // With no named groups the loop never runs and completed stays true.
            completed = true;
            for(int i=0; i<garbage.size(); i++){

                // gID arrives as a string and is parsed. It forms the card image key zero-padded
                // to two digits, so 3 gives "image:g03".
                int gID = Integer.parseInt((String)((HashMap) garbage.get(i)).get("gID"));
                int gItemCount = ((ArrayList)((HashMap) garbage.get(i)).get("items")).size();
                // Card height is a 55-unit header plus 80 units per row of three, a partial row
                // included, so 4 to 6 items give 55 + 160 = 215.
                int gHeight = 55 + 80 * ((gItemCount + 2) / 3);

                // Card width is 294 units. Its height uses the same gHeight units as the card
                // drawing, scaled by factor.
                CollectionView v = new CollectionView(
                        mainActivity, mainActivity.decodeFile(String.format("image:g%02d", gID)), (String)((HashMap) garbage.get(i)).get("name"), gHeight
                );
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int)(factor * 294), (int)(gHeight * factor));

                // Ids start at 1, so card i can be anchored below id i, which is the previous
                // card; the first card has no rule and sits at the top.
                v.setId(i + 1);
                if(i > 0) layoutParams.addRule(RelativeLayout.BELOW, i);

                v.setLayoutParams(layoutParams);


                // Slots run in rows of three, 100 units apart, below a 35-unit offset. j = 4 gives
                // column 1 and row 1, so x = 100 and y = 115.
                for(int j=0; j<gItemCount; j++){
                    int x = 100 * (j % 3);
                    int y = 35 + 80 * (j / 3);

                    // The item number is 1-based, so gID 3 with j = 0 looks up "3_1".
                    if(collection.contains(String.format("%d_%d", gID, j+1))){
                        ImageView frame = new ImageView(mainActivity);
                        frame.setImageBitmap(mainActivity.decodeFile("image:r_waku"));
                        FrameLayout.LayoutParams frameParams =
                                new FrameLayout.LayoutParams((int)(factor * 94), (int)(factor * 74));
                        frameParams.gravity = Gravity.TOP | Gravity.LEFT;
                        frameParams.setMargins((int)(factor * x), (int)(factor * y), 0, 0);
                        frame.setLayoutParams(frameParams);
                        v.addView(frame);

                        ImageButton itemButton = new ImageButton(mainActivity);
                        FrameLayout.LayoutParams itemButtonParams =
                                new FrameLayout.LayoutParams((int)(factor * 82), (int)(factor * 62));
                        itemButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
                        // The 82×62 button sits 6 units inside the 94×74 frame, which leaves a
                        // 6-unit border on every side.
                        itemButtonParams.setMargins((int)(factor * (x + 6)), (int)(factor * (y + 6)), 0, 0);
                        itemButton.setScaleType(ScaleType.FIT_XY);
                        itemButton.setLayoutParams(itemButtonParams);
                        itemButton.setPadding(0, 0, 0, 0);
                        // This key is not zero-padded: gID 3, item 1 gives "image:r3_1".
                        itemButton.setImageBitmap(mainActivity.decodeFile("image:r" + gID + "_" + (j+1)));
                        itemButton.setBackgroundColor(Color.TRANSPARENT);
                        v.addView(itemButton);

                        itemButton.setOnTouchListener(this);

                        // tag encodes the group ID and the 1-based item number
                        final int tag = (gID * 1000) + j + 1;
                        // gID 3 with item 2 gives tag 3002. Decoding it back stays unambiguous
                        // only while a group has fewer than 1000 items.
                        itemButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.soundPlay("button");

                                // Same scroll save as button11, so returning from the item screen
                                // keeps the place.
                                scrollY = scrollView.getScrollY();

                                GameItemFragment itemFragment = new GameItemFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("tag", tag);
                                itemFragment.setArguments(bundle);

                                mainActivity.addModal(itemFragment);
                            }
                        });

                    }else{

                        // A single missing item anywhere makes the header button open the eat
                        // screen instead of the complete screen.
                        completed = false;

                        ImageView frame = new ImageView(mainActivity);
                        FrameLayout.LayoutParams frameParams =
                                new FrameLayout.LayoutParams((int)(factor * 94), (int)(factor * 74));
                        frameParams.gravity = Gravity.TOP | Gravity.LEFT;
                        frameParams.setMargins((int)(factor * x), (int)(factor * y), 0, 0);
                        frame.setLayoutParams(frameParams);
                        frame.setImageBitmap(mainActivity.decodeFile("image:r_waku_none"));

                        v.addView(frame);
                    }

                }

                collectionView.addView(v);

            }

        } catch (FileNotFoundException | NullPointerException ex) {

        }


        // Posting defers the scroll until after layout, when the content has height. On the first
        // creation scrollY is still 0.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });


        return rootView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {


        // Opening slides this screen in from the right and closing slides it out to the right. Any
        // other transit uses the default.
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

        // The activity's openCollection flag is cleared on each attach of this fragment.
        mainActivity.openCollection = false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Darkens the pressed image with a translucent black filter and removes it on release or
        // as soon as the finger moves. Returning false lets the click listeners still fire.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE){
            ((ImageView) v).setColorFilter(null);
        }

        return false;
    }
}
