/*
 * Builds the game's title screen, with a scaled title image and three buttons that open the play,
 * collection and how-to pages as modals, plus a menu button that opens the app menu. All four
 * buttons share one lock that ignores taps for 500ms after any tap, so a fast double tap opens
 * only one page. After building the view it tells the activity the screen changed. One message
 * later it opens the collection if the activity asked for it through openCollection.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;

public class GameTitleFragment extends Fragment implements View.OnTouchListener{

    private MainActivity mainActivity;
    private int width;
    /**
     * Container width over the 320 base; e.g. a 480-wide container gives 1.5.
     */
    private float factor;
    /**
     * Shared by all four button listeners; set by setLock and cleared by its delayed runnable.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_title, container, false);

        this.width = mainActivity.mainContainer.getWidth();
        this.factor = (float)this.width / 320;

        //タイトル文字を設定
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        //アクションバーのレイアウトサイズを変更
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // The toolbar keeps its layout width and only its height is scaled; the new LinearLayout
        // params drop any margins from the layout.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        //タイトル背景イメージを設定
        ImageView titleImageView = (ImageView)view.findViewById(R.id.title_image_view);
        titleImageView.setImageBitmap(mainActivity.decodeFile("image:title"));

        // Full container width, scaled height and scaled top margin, pinned to the top-left of the
        // frame.
        FrameLayout.LayoutParams titleImageViewLayoutParams = new  FrameLayout.LayoutParams(width, (int)(titleImageView.getLayoutParams().height * factor));
        titleImageViewLayoutParams.setMargins(0, (int)(((ViewGroup.MarginLayoutParams) titleImageView.getLayoutParams()).topMargin * factor), 0, 0); //margin
        titleImageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT; //gravity
        titleImageView.setLayoutParams(titleImageViewLayoutParams);

        //ボタンエリアの高さを変更
        LinearLayout buttonsView = (LinearLayout)view.findViewById(R.id.buttons_view);
        // FILL_PARENT width with scaled height; the new params drop any margins or gravity from
        // the layout.
        buttonsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)(buttonsView.getLayoutParams().height * factor)));

        //1st.遊ぶ 2nd.図鑑 3rd.あそびかた
        final ImageButton button01 = (ImageButton)view.findViewById(R.id.button01);
        final ImageButton button02 = (ImageButton)view.findViewById(R.id.button02);
        final ImageButton button03 = (ImageButton)view.findViewById(R.id.button03);

        //ボタンイベントリスナを設定
        //遊ぶ
        button01.setOnTouchListener(this);
        button01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Check and lock before any work, so only the first of several quick taps opens
                // the play page.
                if(locked) return;
                GameTitleFragment.this.setLock();
                //SE再生
                mainActivity.soundPlay("button");

                //モード呼び出し
                GamePlayFragment gPFragment = new GamePlayFragment();
                mainActivity.addModal(gPFragment);
            }
        });
        //図鑑
        button02.setOnTouchListener(this);
        button02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locked) return;
                GameTitleFragment.this.setLock();
                //SE再生
                mainActivity.soundPlay("button");
                //図鑑を呼び出し
                GameCollectionFragment gCFragment = new GameCollectionFragment();
                mainActivity.addModal(gCFragment);
            }
        });
        //あそびかた
        button03.setOnTouchListener(this);
        button03.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locked) return;
                GameTitleFragment.this.setLock();
                //SE再生
                mainActivity.soundPlay("button");
                //モード呼び出し
                GameHowToFragment gHFragment = new GameHowToFragment();
                mainActivity.addModal(gHFragment);
            }
        });

        //ToolBarのイベントなど(アクションバー準備用) left.メニューボタン
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // SRC_IN fills the icon's shape with the tint color; onTouch restores this same tint on
        // release.
        menuButton.setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN); //メニューアイコン色
        // Width scales while height fills the toolbar; only left and right padding are scaled, and
        // top and bottom become 0.
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.FILL_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
        //リスナ設定
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locked) return;
                GameTitleFragment.this.setLock();
                mainActivity.showMenu();
            }
        });


        // A null bitmap failure here leaves the remaining button images unset, but the rest of
        // setup still runs.
        try {
            //遊ぶ　ボタン用画像を設定
            button01.setImageBitmap(mainActivity.decodeFile("image:b01"));
            //図鑑　ボタン用画像を設定
            button02.setImageBitmap(mainActivity.decodeFile("image:b02"));
            //あそびかた　ボタン用画像を設定
            button03.setImageBitmap(mainActivity.decodeFile("image:b03"));
        } catch(NullPointerException e){
        }

        //画面設定を行う
        mainActivity.onFragmentChanged();

        //図鑑へ移動するためのリクエストが発行されているか確認
        new Handler().post(new Runnable(){
            public void run(){
                if(mainActivity.openCollection){
                    mainActivity.openCollection = false;
                    GameCollectionFragment gCFragment = new GameCollectionFragment();
                    mainActivity.addModal(gCFragment);
                }
            }
        });

        return view;
    }

    /**
     * Taps while locked return before calling this, so at most one reset is pending at a time.
     */
    private void setLock(){
        locked = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){

        // Same slide scheme as the other pages: open slides in from the right, close slides back
        // from the left.
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
            if(enter){
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }else{
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
            if(enter){
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }else{
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motion_event) {
        // Darkens on press; on release the menu button gets its tint back and the image buttons
        // lose the filter. Returning false keeps click handling.
        if(motion_event.getAction() == MotionEvent.ACTION_DOWN){
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }else if(motion_event.getAction() == MotionEvent.ACTION_UP){
            if(view.getId() == R.id.menu_button){
                ((ImageView)view).setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
            }else{
                ((ImageView)view).setColorFilter(null);
            }
        }
        return false;
    }

}
