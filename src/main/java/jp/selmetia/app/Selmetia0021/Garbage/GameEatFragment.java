/*
 * Runs a feeding screen where the player spends points on one garbage type and receives a random
 * collectible item in return. onCreateView reads the game parameter plist and builds a labelled
 * button for each named garbage entry, placed in a three-column grid. It then calls checkItems,
 * which enables buttons from the stored "collection" and "totalPoints" preferences. A tap goes
 * through confirm to feed, which deducts points, draws and stores a new item, and steps a 100 ms
 * timer through the eat_animation frames; after the last frame toItem opens GameItemFragment as a
 * modal. recycles and gButtons are filled together, so one captured index selects both the entry
 * and its button.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

/**
 * Also acts as the touch listener for every button it builds, to darken them while pressed.
 */
public class GameEatFragment extends Fragment implements View.OnTouchListener{

    /**
     * Set in onAttach, which the framework calls before onCreateView; every method here reads it.
     */
    private MainActivity mainActivity;
    /**
     * Garbage entries that have a name and a gID other than "0", in button order; an entry's index
     * here is the tag passed to confirm and feed.
     */
    private ArrayList<Object> recycles;
    /**
     * The gID "0" entry; it gets no button, and its items form a shared pool added to every feed.
     */
    private HashMap<String, Object> recycle0;
    /**
     * Parallel to recycles: gButtons.get(k) is the button for recycles.get(k).
     */
    private ArrayList<ImageButton> gButtons;
    private int width;
    private int height;
    /**
     * Scale from a 320-unit-wide design to the real container width, e.g. 480 px gives 1.5.
     */
    private float factor;
    /**
     * Maps logical keys such as "data:game_parameter" to stored file names, taken from
     * MainActivity.
     */
    private HashMap<String, String> fileNames;
    private ImageView feedImageView;
    private FrameLayout eatingView;
    private TextView eatingLabel;
    private ImageView aAnime2;
    private TextView totalPointsLabel;

    private HashMap<String, Object> paramDict;
    /**
     * Frame numbers, one per 100 ms timer tick; each must parse as an int when its tick runs.
     */
    private List<String> eatingAnime;
    /**
     * Points one feed costs, read from the plist as a decimal string.
     */
    private int eatPoints;
    /**
     * Null whenever no feed animation is running; the tick runnable treats null as the stop
     * signal.
     */
    private Timer eatingTimer;
    private int eatingCount;
    /**
     * Last frame number drawn, so a repeated number keeps the current bitmap without decoding it
     * again.
     */
    private int eatingNumber;
    /**
     * Encoded as gID*1000 + item index (1-based), so shared gID 0 items are just the index: gID 3,
     * item 2 gives 3002.
     */
    private int newItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_eat, container, false);

        // The container must already be laid out; before layout getWidth returns 0 and every
        // scaled size would be 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320f;

        FrameLayout headerView = (FrameLayout) view.findViewById(R.id.header_view);
        FrameLayout gButtonsView = (FrameLayout) view.findViewById(R.id.g_buttons_view);
        eatingView = (FrameLayout) view.findViewById(R.id.eating_view);
        FrameLayout eatingInnerView = (FrameLayout) view.findViewById(R.id.eating_inner_view);
        FrameLayout totalPointsView = (FrameLayout) view.findViewById(R.id.total_points_view);

        TextView messageLabel = (TextView) view.findViewById(R.id.message_label);
        // Rescales the XML text size in pixels, e.g. 14 px at factor 1.5 becomes 21 px; the same
        // pattern repeats for the other labels.
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageLabel.getTextSize()*factor);
        eatingLabel = (TextView) view.findViewById(R.id.eating_label);
        eatingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, eatingLabel.getTextSize()*factor);
        TextView totalPointsTitleLabel = (TextView) view.findViewById(R.id.total_points_title_label);
        totalPointsTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, totalPointsTitleLabel.getTextSize()*factor);
        totalPointsLabel = (TextView) view.findViewById(R.id.total_points_label);
        totalPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, totalPointsLabel.getTextSize()*factor);

        ImageView aAnime = (ImageView) view.findViewById(R.id.a_anime);
        aAnime2 = (ImageView) view.findViewById(R.id.a_anime2);
        ImageView balloonImageView = (ImageView) view.findViewById(R.id.balloon_image_view);
        feedImageView = (ImageView) view.findViewById(R.id.feed_image_view);

        // Only the XML height is scaled; the width is forced to the full container width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, (int) (headerView.getLayoutParams().height*factor));
        headerView.setLayoutParams(lp);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, (int) (eatingInnerView.getLayoutParams().height*factor));
        eatingInnerView.setLayoutParams(flp);

        lp = new LinearLayout.LayoutParams(width, (int) (totalPointsView.getLayoutParams().height*factor));
        totalPointsView.setLayoutParams(lp);

        TextView textView;
        FrameLayout.LayoutParams params;
        ImageButton gButton;

        fileNames = mainActivity.fileNames;

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.button06);
        closeButton.setOnTouchListener(this);
        // Captures the fragment because inside the anonymous listener "this" refers to the
        // listener.
        final GameEatFragment that = this;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.soundPlay("button");

                mainActivity.removeModal(that);
            }
        });

        // A FileNotFoundException or NullPointerException anywhere below ends setup at that step,
        // and the view is returned as far as it was built.
        try {
            // PLIST
            PlistParser plistParser = new PlistParser();
            InputStream stream = mainActivity.openFileInput(fileNames.get("data:game_parameter"));
            paramDict = (HashMap<String, Object>) plistParser.parse(stream);

            String string = (String)paramDict.get("eat_animation");
            // A comma-separated list, e.g. "9,12,12,13" yields four frames lasting 400 ms in
            // total.
            eatingAnime = Arrays.asList(string.split(","));

            // IMAGE
            closeButton.setImageBitmap(mainActivity.decodeFile("image:b07"));
            balloonImageView.setImageBitmap(mainActivity.decodeFile("image:hukidashi02"));

            // LABEL
            messageLabel.setText((String)paramDict.get("eat_message"));

            // EAT POINTS
            eatPoints = Integer.parseInt((String)paramDict.get("eat_points"));

            // Looping idle animation c09, c10, c11, c10 at 250 ms per frame; repeating c10 makes
            // it swing back instead of jumping.
            final AnimationDrawable anim = new AnimationDrawable();
            anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:c09")), 250);
            anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:c10")), 250);
            anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:c11")), 250);
            anim.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:c10")), 250);
            anim.setOneShot(false);
            aAnime.setImageDrawable(anim);
            // Started from a posted runnable so it runs once the view is attached rather than
            // during onCreateView.
            aAnime.post(new Runnable() {
                @Override
                public void run() {
                    anim.start();
                }
            });

            ArrayList<Object> garbages = (ArrayList<Object>)paramDict.get("garbage");
            recycles = new ArrayList<>();
            gButtons = new ArrayList<>();
            for(int i = 0; i < garbages.size(); i++){
                // The gID "0" entry is kept aside and skipped; entries without a name are skipped
                // as well, so neither gets a button or a recycles slot.
                if(((HashMap<String, String>)garbages.get(i)).get("gID").equals("0")){
                    recycle0 = (HashMap<String, Object>)garbages.get(i);
                    continue;
                }
                if(((HashMap<String, String>)garbages.get(i)).get("name") == null)
                    continue;

                final int gID = Integer.parseInt(((HashMap<String, String>)garbages.get(i)).get("gID"));

                textView = new TextView(mainActivity);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*factor);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.rgb(217, 107, 14));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setText(((HashMap<String, String>)garbages.get(i)).get("name"));
                params = new FrameLayout.LayoutParams((int)(80*factor), (int)(40*factor));
                params.gravity = Gravity.LEFT|Gravity.TOP;
                // Grid position comes from the count of buttons already placed: column n%3, row
                // n/3. For n=4 (column 1, row 1) the label sits at (120, 280) design units and the
                // button at (125, 320), 5 right of and 40 below its label.
                params.setMargins((int)((30+gButtons.size()%3*90)*factor), (int)((165+gButtons.size()/3*115)*factor), 0, 0);
                textView.setLayoutParams(params);
                gButtonsView.addView(textView);

                gButton = new ImageButton(mainActivity);
                params = new FrameLayout.LayoutParams((int)(70*factor), (int)(70*factor));
                params.gravity = Gravity.LEFT|Gravity.TOP;
                params.setMargins((int)((35+gButtons.size()%3*90)*factor), (int)((205+gButtons.size()/3*115)*factor), 0, 0);
                gButton.setScaleType(ImageView.ScaleType.FIT_XY);
                gButton.setLayoutParams(params);
                gButton.setPadding(0, 0, 0, 0);
                // For gID 3 the key is "image:gl03".
                gButton.setImageBitmap(mainActivity.decodeFile(String.format("image:gl%02d", gID)));
                gButton.setBackgroundColor(Color.TRANSPARENT);
                gButtons.add(gButton);
                gButtonsView.addView(gButton);
                gButton.setOnTouchListener(this);
                // Every button starts disabled; checkItems decides which ones to enable.
                gButton.setEnabled(false);
                // recycles.size() before the add equals the index this entry and its button are
                // about to take.
                final int tag = recycles.size();
                gButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.soundPlay("button");

                        confirm(tag);
                    }
                });

                recycles.add(garbages.get(i));
            }

            // Reached only if every entry above was processed without a caught exception.
            checkItems();
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e){
        }

        return view;
    }

    /**
     * Builds the prompt from the entry's name followed by confirm_message; the positive button
     * runs feed for the same tag, the negative one only dismisses the dialog.
     */
    private void confirm(final int tag){
        HashMap<String, Object> recycle = (HashMap<String, Object>) recycles.get(tag);
        new AlertDialog.Builder(mainActivity).setMessage((String) recycle.get("name") + (String) paramDict.get("confirm_message")).setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                feed(tag);
            }
        }).setNegativeButton("いいえ", null).show();
    }

    /**
     * Shows the eating overlay, charges the points, stores a randomly drawn item and starts the
     * frame timer; the results screen opens later from the timer, not from here.
     */
    private void feed(final int tag){
        eatingView.setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The charge is saved immediately and clamped at zero, e.g. 30 stored with a cost of 50
        // saves 0.
        long totalPoints = prefs.getLong("totalPoints", 0) - eatPoints;
        if(totalPoints < 0){
            totalPoints = 0;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("totalPoints", totalPoints);
        editor.commit();

        // The collection holds "gID_index" codes separated by commas; an empty string splits to a
        // single "" that matches no code.
        String collection = prefs.getString("collection", "");
        List<String> myItems = Arrays.asList(collection.split(","));

        ArrayList<Integer> myNewItems = new ArrayList<>();
        HashMap<String, Object> recycle = (HashMap<String, Object>) recycles.get(tag);
        eatingCount = 0;
        eatingNumber = 0;
        // A daemon timer whose first tick fires at once and then every 100 ms; each tick hops to
        // the UI thread before touching views or counters.
        eatingTimer = new Timer(true);
        // Back navigation stays locked until the last frame is shown.
        mainActivity.back_locked = true;
        eatingTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                mainActivity.runOnUiThread(new Runnable(){
                    public void run(){
                        // Ticks that were posted before the cancel on the last frame are dropped.
                        if(eatingTimer == null) return;
                        // anime
                        int num = Integer.parseInt(eatingAnime.get(eatingCount));
                        if(eatingNumber != num){
                            aAnime2.setImageBitmap(mainActivity.decodeFile(String.format("image:c%02d", num)));
                        }
                        eatingNumber = num;

                        // On the last frame the timer is cancelled, back is unlocked and toItem
                        // runs 250 ms later, so the final frame stays visible for a quarter
                        // second.
                        if(eatingCount == eatingAnime.size()-1 && eatingTimer != null){
                            eatingTimer.cancel();
                            eatingTimer = null;
                            mainActivity.back_locked = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toItem();
                                }
                            }, 250);

                        }
                        eatingCount++;
                    }
                });
            }
        }, 0,100);

        feedImageView.setImageBitmap(mainActivity.decodeFile(String.format("image:gl%02d", Integer.parseInt((String) recycle.get("gID")))));
        ArrayList<HashMap<String,String>> itemList = ((ArrayList<HashMap<String,String>>) recycle.get("items"));
        for(int i = 0; i < itemList.size(); i++){
            // Each uncollected item of the chosen garbage is added 10 times, each uncollected
            // shared item once. With items 3_1 and 3_2 and shared item 0_1 all missing, the pool
            // holds 3001 ten times, 3002 ten times and 1 once, so 0_1 is drawn with chance 1/21.
            if(!myItems.contains((String) recycle.get("gID") + "_" + (i+1))){
                for(int j = 0; j < 10; j++){
                    myNewItems.add(Integer.parseInt((String) recycle.get("gID"))*1000+i+1);
                }
            }
        }

        itemList = ((ArrayList<HashMap<String,String>>) recycle0.get("items"));
        for(int i = 0; i < itemList.size(); i++){
            if(!myItems.contains("0_" + (i+1))){
                myNewItems.add(i+1);
            }
        }

        // Uniform draw over the pool. checkItems enables a button only when its garbage or the
        // shared set still has an uncollected item, so the pool is non-empty for any button that
        // could be tapped.
        newItem = myNewItems.get((int) (Math.random()*myNewItems.size()));
        collection = prefs.getString("collection", "");
        // Decodes newItem back to "gID_index", e.g. 3002 becomes "3_2" and 1 becomes "0_1"; a
        // comma is added only when the collection already has content.
        editor.putString("collection", collection + (collection.equals("") ? "" : ",") + newItem/1000 + "_" + newItem%1000);
        editor.commit();

        // Blinks the label by fading 1 to 0 over 500 ms and reversing, endlessly.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        eatingLabel.startAnimation(alphaAnimation);

        // Fades the overlay in; setFillAfter keeps it fully shown once the fade ends.
        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        eatingView.startAnimation(alphaAnimation);
    }

    /**
     * Passes action 2 when every item of every buttoned garbage and of the shared set is now
     * collected, otherwise 1, along with newItem as "tag".
     */
    private void toItem(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String collection = prefs.getString("collection", "");
        List<String> myItems = Arrays.asList(collection.split(","));
        int action = 2;
        // The labelled break stops both loops at the first missing item, since one is enough to
        // choose action 1.
        loop1: for(int k = 0; k < recycles.size(); k++){
            int gID = Integer.parseInt(((HashMap<String, String>)recycles.get(k)).get("gID"));
            ArrayList<HashMap<String,String>> itemList = ((ArrayList<HashMap<String,String>>)((HashMap<String, Object>)recycles.get(k)).get("items"));

            for(int i = 0; i < itemList.size(); i++){
                if(!myItems.contains(String.format("%d_%d", gID, i+1))){
                    action = 1;
                    break loop1;
                }
            }
        }
        // The shared set is checked separately because recycle0 is not part of recycles.
        ArrayList<HashMap<String,String>> itemList = ((ArrayList<HashMap<String,String>>)recycle0.get("items"));
        for(int i = 0; i < itemList.size(); i++){
            if(!myItems.contains(String.format("0_%d", i+1))){
                action = 1;
                break;
            }
        }

        GameItemFragment gameItemFragment = new GameItemFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tag", newItem);
        bundle.putSerializable("action", action);
        gameItemFragment.setArguments(bundle);
        mainActivity.addModal(gameItemFragment);
    }

    /**
     * Hides the overlay and sets each button's enabled state and look from the stored collection
     * and points. Later steps override earlier ones: the per-garbage result, then the shared-item
     * rule, then the points check.
     */
    private void checkItems(){
        eatingView.setVisibility(View.INVISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String collection = prefs.getString("collection", "");
        List<String> myItems = Arrays.asList(collection.split(","));
        for(int k = 0; k < recycles.size(); k++){
            int gID = Integer.parseInt(((HashMap<String, String>)recycles.get(k)).get("gID"));
            ArrayList<HashMap<String,String>> itemList = ((ArrayList<HashMap<String,String>>)((HashMap<String, Object>)recycles.get(k)).get("items"));
            int count = 0;
            for(int i = 0; i < itemList.size(); i++){
                if(myItems.contains(String.format("%d_%d", gID, i+1))){
                    count++;
                }
            }
            // Enabled while fewer items of this garbage are collected than it has.
            gButtons.get(k).setEnabled(!(count >= itemList.size()));
        }

        {
            ArrayList<HashMap<String,String>> itemList = ((ArrayList<HashMap<String,String>>)recycle0.get("items"));
            int count = 0;
            for(int i = 0; i < itemList.size(); i++){
                if(myItems.contains(String.format("0_%d", i+1))){
                    count++;
                }
            }
            // Any missing shared item enables every button, even for garbage whose own items are
            // all collected.
            if(!(count >= itemList.size())){
                for(int i = 0; i < gButtons.size(); i++){
                    gButtons.get(i).setEnabled(true);
                }
            }
        }

        long totalPoints = prefs.getLong("totalPoints", 0);
        totalPointsLabel.setText(totalPoints + "");
        // Too few points disable every button regardless of the steps above, e.g. 40 points
        // against a cost of 50.
        if(totalPoints < eatPoints){
            for(int i = 0; i < gButtons.size(); i++){
                gButtons.get(i).setEnabled(false);
            }
        }

        for(int i = 0; i < gButtons.size(); i++){
            ImageButton imageButton = gButtons.get(i);
            if(imageButton.isEnabled()){
                // setAlpha(int) takes 0 to 255: enabled buttons are drawn opaque, disabled ones at
                // about half opacity.
                imageButton.setAlpha(255);
            }else{
                imageButton.setAlpha(127);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new screen in from the right and the old one out to the left; closing
        // reverses both directions; other transitions use the default.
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
        // Darkens the view while it is pressed, and a release or any move clears the tint;
        // returning false lets the click listener still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            ((ImageView) v).setColorFilter(null);
        }
        return false;
    }
}
