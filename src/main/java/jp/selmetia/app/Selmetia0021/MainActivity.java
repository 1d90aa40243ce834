package jp.selmetia.app.Selmetia0021;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0021.Garbage.GameTitleFragment;
import jp.selmetia.app.Selmetia0021.Garbage.MultilingualFragment;
import jp.selmetia.app.Selmetia0021.Generic.ContactFragment;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

/**
 * The app's start. It copies the content into the files directory, shows the first menu entry and
 * serves the fragments: files, sounds, the menu, modal screens and the back key.
 */
public class MainActivity extends FragmentActivity {

    public FrameLayout mainContainer;
    /**
     * "kind:name" keys, such as "image:b01", to file names in getFilesDir(), such as "b01.png".
     */
    public HashMap<String, String> fileNames = new HashMap<String, String>();
    public String viewCode;
    public boolean back_locked = false;
    public boolean openCollection = false;

    private ArrayList<HashMap<String, Object>> menu;
    private SoundPool soundPool;
    private HashMap<String, Integer> soundIDs = new HashMap<String, Integer>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainContainer = (FrameLayout) findViewById(R.id.main_container);

        soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

        // コンテンツをファイル領域へコピー、効果音を読み込み
        try {
            for (String kind : new String[]{"data", "image", "icon", "sound", "pdf"}) {
                for (String name : getAssets().list(kind)) {
                    InputStream in = getAssets().open(kind + "/" + name);
                    OutputStream out = openFileOutput(name, MODE_PRIVATE);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    in.close();
                    out.close();
                    String key = kind + ":" + name.substring(0, name.lastIndexOf('.'));
                    fileNames.put(key, name);
                    if (kind.equals("sound")) soundIDs.put(key, soundPool.load(getFilesDir() + "/" + name, 1));
                }
            }
        } catch (IOException e) {
        }

        // メニュー
        try {
            menu = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(openFileInput(fileNames.get("data:menu")));
        } catch (FileNotFoundException e) {
        }

        // The fragments read the container's size, so the first screen waits for its layout.
        mainContainer.post(new Runnable() {
            public void run() {
                showView((String) menu.get(0).get("code"));
            }
        });
    }

    public Bitmap decodeFile(String key) {
        return BitmapFactory.decodeFile(getFilesDir() + "/" + fileNames.get(key));
    }

    public void soundPlay(String name) {
        soundPool.play(soundIDs.get("sound:" + name), 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public void showMenu() {
        String[] names = new String[menu.size()];
        for (int i = 0; i < menu.size(); i++) names[i] = (String) menu.get(i).get("name");
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showView((String) menu.get(which).get("code"));
            }
        }).show();
    }

    /**
     * Puts the top-level screen of the given menu code in the container.
     */
    private void showView(String code) {
        viewCode = code;
        Fragment fragment;
        if (code.equals("game")) fragment = new GameTitleFragment();
        else if (code.equals("multilingual")) fragment = new MultilingualFragment();
        else if (code.startsWith("contact")) fragment = new ContactFragment();
        else return;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    public void addModal(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.main_container, fragment)
                .addToBackStack(String.valueOf(fragment.hashCode()))
                .commit();
    }

    /**
     * Pops the back stack entry that added the fragment, so the screen under it is built again. A
     * second call for the same fragment finds no entry and does nothing.
     */
    public void removeModal(Fragment fragment) {
        getSupportFragmentManager().popBackStack(String.valueOf(fragment.hashCode()),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Called by each top-level screen once its view is built. No modal is open then.
     */
    public void onFragmentChanged() {
        back_locked = false;
    }

    @Override
    public void onBackPressed() {
        if (back_locked) return;
        super.onBackPressed();
    }

    public void toPDF(String language) {
        File file = new File(getFilesDir(), fileNames.get("pdf:" + language));
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
