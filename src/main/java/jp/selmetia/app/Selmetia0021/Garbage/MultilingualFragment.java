/*
 * Shows the multilingual page: three buttons open the guide PDF in English, Chinese or Korean
 * through the activity, and a menu button opens the app menu. The toolbar title is looked up in
 * the menu plist by the activity's current view code. A shared lock drops taps for 500ms after any
 * of these four buttons is tapped. Sizes are scaled from a 320-wide base by the container width.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

public class MultilingualFragment extends Fragment implements View.OnTouchListener{

    private MainActivity mainActivity;

    private int width;
    private int height;
    /**
     * Container width over 320; e.g. a 360-wide container gives 1.125.
     */
    private float factor;
    /**
     * Copied from the activity; picks which menu entry's name becomes the title.
     */
    private String viewCode;

    /**
     * Shared by the three PDF buttons and the menu button.
     */
    private boolean locked = false;
    private HashMap<String, String> fileNames;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multilingual, container, false);

        this.width = mainActivity.mainContainer.getWidth();
        this.height = mainActivity.mainContainer.getHeight();
        this.factor = (float)this.width / 320;

        //タイトル(その他条件によって)を変更する
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        //アクションバーのレイアウトサイズを変更
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // The toolbar keeps its layout width and only its height is scaled.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        //--1st-3rd.PDFボタン(英語、中国語、韓国語)--
        final Button pdfButton1 = (Button)view.findViewById(R.id.pdf_button1);
        // The layout's text size is scaled by factor and set back in pixels.
        pdfButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, pdfButton1.getTextSize() * factor);
        // A tap while locked does nothing, so a quick second tap opens no second PDF screen.
        pdfButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locked) return;
                //ロック
                setLock();
                //PDF
                mainActivity.toPDF("English");
            }
        });

        final Button pdfButton2 = (Button)view.findViewById(R.id.pdf_button2);
        pdfButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pdfButton2.getTextSize() * factor);
        pdfButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locked) return;
                //ロック
                setLock();
                //PDF
                mainActivity.toPDF("Chinese");
            }
        });

        final Button pdfButton3 = (Button)view.findViewById(R.id.pdf_button3);
        pdfButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX, pdfButton3.getTextSize() * factor);
        pdfButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locked) return;
                //ロック
                setLock();
                //PDF
                mainActivity.toPDF("Korean");
            }
        });


        // setAllCaps exists only from API 14, so the call is skipped on older versions.
        if(Build.VERSION.SDK_INT >= 14){
            //全大文字の解除
            pdfButton1.setAllCaps(false);
            pdfButton2.setAllCaps(false);
            pdfButton3.setAllCaps(false);
        }

        //ToolBarのイベントなど(アクションバー準備用) left.メニューボタン
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN); //メニューアイコン色
        // Width scales while height fills the toolbar; only left and right padding are scaled, and
        // top and bottom become 0.
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.FILL_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        //リスナ設定
        menuButton.setOnTouchListener(MultilingualFragment.this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        fileNames = mainActivity.fileNames; //fileNamesの読み取り
        InputStream isMen;
        try{
            //ビューコードを取得
            viewCode = mainActivity.viewCode;
            //メニューファイルの読み込み
            isMen = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            ArrayList<HashMap<String,Object>> mlist = (ArrayList<HashMap<String,Object>>)new PlistParser().parse(isMen);
            //現在のビューと同じコードのタイトルを取得し、タイトルを変更
            for(int i = 0; i < mlist.size();i++){
                if(((String)mlist.get(i).get("code")).equals(viewCode)){
                    titleLabel.setText((String)mlist.get(i).get("name"));
                }
            }
        }catch(FileNotFoundException e){
        }

        // The tint filter set above still applies, so the new bitmap is drawn in the tint color.
        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        //画面設定を行う
        mainActivity.onFragmentChanged();
        return view;
    }

    /**
     * Holds off the menu and PDF buttons for 500ms.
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
        // Dark while pressed; on release the tint comes back with SRC_IN instead of clearing,
        // since the menu icon is normally tinted. Returning false keeps the click.
        if(motion_event.getAction() == MotionEvent.ACTION_DOWN){
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }else if(motion_event.getAction() == MotionEvent.ACTION_UP){
            ((ImageView)view).setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
        }
        return false;
    }

}
