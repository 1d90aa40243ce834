/*
 * Shows the detail page for one sorted item. It reads the game parameter plist, picks the entry
 * chosen by the "tag" argument, and fills in that item's name, text and image, with a looping
 * two-frame animation and a blinking image on top. The "action" argument decides whether a
 * "get_message" dialog opens first. For action 2 it also keeps the page locked until OK starts the
 * game-complete screen two seconds later. Sizes are authored for a 320-wide screen and scaled by
 * the container width, and the close button removes this fragment from the activity's modals.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

public class GameItemFragment extends Fragment implements View.OnTouchListener{

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so every use in
     * onCreateView sees the host activity.
     */
    private MainActivity mainActivity;
    private int width;
    private int height;
    /**
     * Ratio of container width to the 320 base width; e.g. a 640-wide container gives 2.0, so a
     * 15px label becomes 30px.
     */
    private float factor;
    /**
     * Starts at -1 so the argument is read only on the first view creation; OK in the dialog sets
     * it to 0, so a rebuilt view of the same instance shows no dialog again.
     */
    private int action = -1; //アクションタイプ(0:ノーアクション、1:取得メッセージ表示、2:取得メッセージ表示＋ミニゲームクリア判別)
    /**
     * Maps logical keys such as "data:game_parameter" to actual file names; taken from the
     * activity.
     */
    private HashMap<String, String> fileNames;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured for the close listener, where this would be the anonymous listener instead of
        // the fragment.
        final GameItemFragment self = this;
        View view = inflater.inflate(R.layout.fragment_game_item, container, false);

        this.width = mainActivity.mainContainer.getWidth();
        this.height = mainActivity.mainContainer.getHeight();
        // getWidth returns 0 before the container is laid out, which would make factor and every
        // scaled size 0.
        this.factor = (float)this.width / 320;

        //ビューの初期化
        ScrollView scrollView = (ScrollView)view.findViewById(R.id.scroll_view); //スクロールビュー
        FrameLayout v_back_fl = (FrameLayout)view.findViewById(R.id.top_view); //上部エリア
        TextView v_recycle_name = (TextView)view.findViewById(R.id.recycle_name_label); //品目名用テキストビュー
        // The size read from the layout is multiplied and set back in pixels, so the XML value
        // acts as the size at 320 width.
        v_recycle_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, v_recycle_name.getTextSize() * factor);
        ImageView iv = (ImageView)view.findViewById(R.id.title_image_view); //題名画像
        ImageView i01 = (ImageView)view.findViewById(R.id.i01_image_view); //点滅画像
        ImageView bg = (ImageView)view.findViewById(R.id.bg_image_view); //背景画像
        ImageView v_recycle = (ImageView)view.findViewById(R.id.recycle_image_view); //各アイテム画像
        ImageView a = (ImageView)view.findViewById(R.id.a_anime); //アニメーション画像

        LinearLayout.LayoutParams lLPms;
        // The top area spans the full container width; only its height is scaled.
        lLPms = new LinearLayout.LayoutParams(width, (int)(v_back_fl.getLayoutParams().height * factor));
        v_back_fl.setLayoutParams(lLPms);

        TextView v_nazega_nomi = (TextView)view.findViewById(R.id.description_title_text_view); //説明タイトル用テキストビュー
        v_nazega_nomi.setTextSize(TypedValue.COMPLEX_UNIT_PX, v_nazega_nomi.getTextSize() * factor);
        lLPms = (LinearLayout.LayoutParams)v_nazega_nomi.getLayoutParams();
        lLPms.height = (int)(v_nazega_nomi.getLayoutParams().height * factor);
        // Only the top margin is kept and scaled; left, right and bottom become 0.
        lLPms.setMargins(0, (int)(lLPms.topMargin * factor), 0, 0);
        v_nazega_nomi.setLayoutParams(lLPms);

        TextView v_recycleText = (TextView)view.findViewById(R.id.recycle_text_view); //アイテム概要用テキストビュー
        v_recycleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, v_recycleText.getTextSize() * factor);

        lLPms = (LinearLayout.LayoutParams)scrollView.getLayoutParams();
        lLPms.setMargins(0, (int)(lLPms.topMargin * factor), 0, (int)(lLPms.bottomMargin * factor));
        scrollView.setLayoutParams(lLPms);

        FrameLayout.LayoutParams lp;
        // Width, height and the left and top margins are all scaled, so the animation keeps its
        // place and size relative to a 320-wide layout.
        lp = (FrameLayout.LayoutParams)a.getLayoutParams();
        lp.width = (int)(lp.width * factor);
        lp.height = (int)(lp.height * factor);
        lp.setMargins((int)(lp.leftMargin * factor), (int)(lp.topMargin * factor), 0, 0);
        a.setLayoutParams(lp);


        fileNames = mainActivity.fileNames;
        final ImageButton button06 = (ImageButton)view.findViewById(R.id.button06); //閉じるボタン②
        //閉じるボタン
        button06.setOnTouchListener(this);
        button06.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//SE再生
				mainActivity.soundPlay("button");
				//モード解除
				mainActivity.removeModal(self);
			}
		});

        InputStream isPO;
        try {
            // openFileInput reads from the app's private files directory, so the plist must
            // already have been written there.
            isPO = mainActivity.openFileInput(fileNames.get("data:game_parameter"));
            HashMap<String, Object> hashmap = (HashMap<String, Object>)new PlistParser().parse(isPO); //plist読み込み

            ArrayList<HashMap<String, Object>> garbage = (ArrayList<HashMap<String, Object>>)hashmap.get("garbage"); //garbageの要素を格納
            //アクションタイプを取得
            if(action == -1) {
                // Defaults to 0, meaning no dialog, when the argument is missing.
                action = getArguments().getInt("action", 0);
            }
            //ボタン表示制御(アクションタイプが2だと非表示)
            if(action == 2){
                button06.setVisibility(View.INVISIBLE);
                // Cleared only by the delayed runnable after OK, so the back key stays blocked
                // from here until the complete screen is added.
                mainActivity.back_locked = true;
            }else{
                button06.setVisibility(View.VISIBLE);
            }
            //アクションありの場合
            if(action > 0) {
                //肯定側ボタンを押すと閉じる
                new AlertDialog.Builder(mainActivity).setMessage((String)hashmap.get("get_message"))
                        // With action 2 only OK leads on, so back and outside taps don't dismiss it.
                        .setCancelable(action != 2)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(action == 2) {
                                    //２秒後にゲームコンプリートフラグメントを呼び出す
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            mainActivity.back_locked = false;
                                            GameCompleteFragment gCFragment = new GameCompleteFragment();
                                            mainActivity.addModal(gCFragment);
                                        }
                                    }, 2000);
                                }
                                // Reset after any OK so the dialog is not shown again if this
                                // instance builds its view once more.
                                action = 0;
                            }
                        }).show();
            }

            //捨てるものを特定
            int item_id = getArguments().getInt("tag");
            // The tag packs group and item as group*1000+item; e.g. 2003 gives group 2 and item 3,
            // read from items index 2 with image key "image:rl2_3".
            int _gid = item_id / 1000; //グループ番号
            int _id = item_id % 1000; //アイテム番号
            HashMap<String, Object> garb = null;
            ArrayList<HashMap<String, Object>> items = null;
            String recycleNum = null;
            for(int i = 0; i < garbage.size(); i++){
                // The first group whose "gID" string parses to the group number is used; groups
                // without "items" are passed over.
                if(Integer.parseInt((String)garbage.get(i).get("gID")) == _gid){
                    if(garbage.get(i).get("items") != null) {
                        items = (ArrayList<HashMap<String, Object>>) garbage.get(i).get("items");
                        // Item numbers count from 1, hence index _id-1; a number larger than the
                        // list leaves garb and recycleNum null, and the item image and texts keep
                        // their layout defaults.
                        if(_id <= items.size()) {
                            garb = items.get(_id - 1);
                            recycleNum = String.format("%d_%d", _gid, _id);
                            break;
                        }
                    }
                }
            }

            //アニメーション作成
            final AnimationDrawable anime = new AnimationDrawable();
            BitmapDrawable b1 = new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a04"));
            BitmapDrawable b2 = new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a05"));
            // Two frames of 500ms each, repeating, make a one-second cycle.
            anime.addFrame(b1, 500);
            anime.addFrame(b2, 500);
            anime.setOneShot(false);
            a.setImageDrawable(anime);
            // Posting the start defers it until after onCreateView returns and the view is
            // attached, when an AnimationDrawable can run.
            a.post(new Runnable() {
                public void run() {
                    anime.start();
                }
            });

            i01.setImageBitmap(mainActivity.decodeFile("image:i01"));
            // Fades from opaque to clear over 750ms and then back in reverse, so one full blink
            // lasts 1.5 seconds.
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(750);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            i01.startAnimation(animation); //画像を点滅

            //タイトル画像を設定
            iv.setImageBitmap(mainActivity.decodeFile("image:r_collection_title"));
            //閉じるボタン用画像を設定
            button06.setImageBitmap(mainActivity.decodeFile("image:b07"));
            //背景画像を設定
            bg.setImageBitmap(mainActivity.decodeFile("image:bg"));
            // recycleNum and garb are set together, so garb is non-null whenever this branch runs.
            if(recycleNum != null){
                v_recycle.setImageBitmap(mainActivity.decodeFile("image:rl" + recycleNum)); //アイテム画像を設定
                v_recycle_name.setText((String)garb.get("name")); //品目名を変更
                v_recycleText.setText((String)garb.get("text")); //アイテム概要を変更
            }

        } catch (FileNotFoundException e) {
        }catch(NullPointerException e){

        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){

        // Opening slides the new page in from the right and the old one out to the left; closing
        // reverses both; other transits use the default.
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
        // Darkens the image while pressed and clears the filter on release or move; returning
        // false lets the click listener still run.
        if (motion_event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (motion_event.getAction() == MotionEvent.ACTION_UP
                || motion_event.getAction() == MotionEvent.ACTION_MOVE) {
            ((ImageView)view).setColorFilter(null);
        }
        return false;
    }
}
