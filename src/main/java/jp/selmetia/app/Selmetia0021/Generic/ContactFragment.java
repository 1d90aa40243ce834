/*
 * Builds a scrollable contact directory screen from property-list data files in the app's files
 * directory, with every size scaled by the container width against a 320-unit design. onCreateView
 * reads the menu file to set the title, then reads the data file for the current view code. It
 * flattens each category and its entries into one row list, where header rows are marked with
 * "isCategory". The list adapter inflates a separator or a contact cell for each row. The fragment
 * relies on onAttach having stored the MainActivity first, shares the activity's file-name map and
 * view code, and uses a timed lock flag to absorb repeated button taps.
 */
package jp.selmetia.app.Selmetia0021.Generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0021.Garbage.ProfileFragment;
import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

/**
 * Also serves as the touch listener for the menu button, darkening the icon while it is pressed.
 */
public class ContactFragment extends Fragment implements View.OnTouchListener {

    /**
     * Category ID and addressID of the row to scroll to; they are read from the arguments only
     * when the fragment is pushed, and stay 0 otherwise.
     */
    private int anchor;
    private int subAnchor;
    /**
     * Container size in pixels, read when the view is created.
     */
    private int width;
    private int height;
    /**
     * Container width divided by 320, e.g. a 1080 px container gives 3.375; every layout size,
     * padding, margin and text size below is multiplied by it.
     */
    private float factor;

    /**
     * Row position passed to setSelection; stays 0, the first row, when no category or entry
     * matches the anchors.
     */
    private int indexNumber;

    private MainActivity mainActivity;
    /**
     * Key that picks both the menu entry used for the title and the "data:" file that is listed.
     */
    private String viewCode;

    // 連打防止用ロック
    private boolean locked;
    /**
     * Same map object as the activity's, from logical keys such as "data:menu" to file names under
     * getFilesDir().
     */
    private HashMap<String,String> fileNames;


    public ContactFragment() {
        locked = false;
        anchor = 0;
        subAnchor = 0;
        indexNumber = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured so the anonymous listeners and adapter can reach this fragment's fields.
        final ContactFragment that = this;
        View view;
        ListView contactListView;
        TextView titleLabel;
        FrameLayout toolbar;
        ImageButton menuButton;
        Button backButton;
        ArrayList<Object> rows;
        ArrayList<HashMap<String, Object>> allDatas;
        ArrayList<HashMap<String, Object>> menuDatas;
        PlistParser parser;
        view = inflater.inflate(R.layout.fragment_contact, container, false);
        // Needs mainActivity from onAttach and an already laid-out container; a container that has
        // not been laid out yet reports width 0, which makes factor 0 and collapses every scaled
        // size.
        this.width = this.mainActivity.mainContainer.getWidth();
        this.height = this.mainActivity.mainContainer.getHeight();
        this.factor = this.width / 320f;
        titleLabel = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting the size in px units gives exactly the layout
        // size times factor.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * this.factor);
        toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width keeps its layout value, and LinearLayout params
        // assume the toolbar sits in a LinearLayout.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width,
                (int)(toolbar.getLayoutParams().height * this.factor)));
        menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // SRC_IN keeps the icon's shape from its alpha and fills it with the tint color.
        menuButton.setColorFilter(this.getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * this.factor),
                ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * this.factor), 0,
                (int) (menuButton.getPaddingRight() * this.factor), 0);
        // onTouch returns false, so this click listener still receives the tap after the press
        // highlight.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within 500 ms of an earlier handled tap is dropped.
                if (that.locked) return;
                that.setLock();
                that.mainActivity.showMenu();
            }
        });
        backButton = (Button)view.findViewById(R.id.back_button);
        // The back arrow is made by rotating the right_arrow bitmap 180 degrees and then filling
        // its opaque pixels with the tint color.
        Bitmap origin = BitmapFactory.decodeResource(this.mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mat = new Matrix();
        mat.postRotate(180);
        Bitmap invertedImage = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), mat, true);
        Canvas cv= new Canvas(invertedImage);
        cv.drawColor(this.getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
        Drawable image = new BitmapDrawable(this.mainActivity.getResources(), invertedImage);
        // Scaled to a third of factor, e.g. a 60 px image with factor 3.375 gets 60 * 3.375 / 3 =
        // 67.5, truncated to 67 px; setCompoundDrawables draws with these bounds, so they must be
        // set first.
        image.setBounds( 0, 0, (int)(invertedImage.getWidth() * this.factor / 3f), (int)(invertedImage.getHeight() * this.factor / 3f));
        backButton.setCompoundDrawables(image, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * this.factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * this.factor), 0, (int)(backButton.getPaddingRight() * this.factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * this.factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (that.locked) return;
                that.setLock();
                // Back closes this fragment as a modal through the activity.
                that.mainActivity.removeModal(that);
            }
        });

        this.fileNames = this.mainActivity.fileNames;
        // A pushed fragment takes its view code and scroll anchors from the arguments and hides
        // the menu button; otherwise it shows the activity's current view code and hides the back
        // button.
        if (this.getArguments() != null && this.getArguments().getBoolean("pushed", false)) {
            this.viewCode = this.getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
            this.anchor = this.getArguments().getInt("anchor", 0);
            this.subAnchor = this.getArguments().getInt("subAnchor", 0);
        }
        else {
            this.viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

        // If either file is missing or a needed value is null, the rest of this block (list,
        // selection, menu icon) is skipped, yet the view is still returned with only the toolbar
        // set up.
        try {
            parser = new PlistParser();
            // The menu file holds a list of dictionaries with "code" and "name"; with duplicate
            // codes the last match sets the title, and with none the layout's own title text
            // stays.
            menuDatas = (ArrayList<HashMap<String, Object>>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + this.fileNames.get("data:menu")));
            for (int index = 0; index < menuDatas.size(); index++) {
                if ((menuDatas.get(index).get("code")).equals(viewCode)) {
                    titleLabel.setText((CharSequence)menuDatas.get(index).get("name"));
                }
            }

            parser = new PlistParser();
            // The data file is a list of categories, each with "category", "categoryID" and an
            // entry list.
            allDatas = (ArrayList<HashMap<String, Object>>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode)));
            // Example: two categories holding 2 and 3 entries give 7 rows, with headers at
            // positions 0 and 3.
            rows = new ArrayList<Object>();
            for (int i = 0; i < allDatas.size(); i++) {
                HashMap<String, Object> datum;
                ArrayList<HashMap<String, Object>> contacts;
                datum = new HashMap<String, Object>();
                datum.put("name", allDatas.get(i).get("category"));
                datum.put("isCategory", "1");
                rows.add(datum);
                // "categoryID" is stored as a string and parsed here; a matching category first
                // selects its own header row.
                if (Integer.parseInt((String)allDatas.get(i).get("categoryID")) == anchor) {
                    indexNumber = rows.size() - 1;
                }
                // Rows are read from "contacts" and fall back to "addresses". If both are absent,
                // contacts is null and the NullPointerException below ends setup.
                contacts = (allDatas.get(i).get("contacts") != null ? (ArrayList<HashMap<String, Object>>)allDatas.get(i).get("contacts") : (ArrayList<HashMap<String, Object>>)allDatas.get(i).get("addresses"));
                for (int j = 0; j < contacts.size(); j++) {
                    rows.add(contacts.get(j));
                    // Inside the anchored category, a matching addressID replaces the header's
                    // position with the entry's, e.g. anchor 2 with subAnchor 5 at row 5 gives
                    // indexNumber 5; if no entry matches, the header position stays.
                    if (Integer.parseInt((String)allDatas.get(i).get("categoryID")) == anchor
                            && Integer.parseInt((String)contacts.get(j).get("addressID")) == subAnchor) {
                        indexNumber = rows.size() - 1;
                    }
                }
            }
            // Only the "contact3" view gets an extra header plus one profile row; that row has an
            // "address" text but no name, so its button opens the profile screen instead of a map.
            if (this.viewCode.equals("contact3")) {
                HashMap<String, Object> datum = new HashMap<String, Object>();
                datum.put("name", "茨木市キャラクター");
                datum.put("isCategory", "1");
                rows.add(datum);
                HashMap<String, Object> datum2 = new HashMap<String, Object>();
                datum2.put("isProfile", "1");
                datum2.put("address", "茨木市キャラクターのプロフィールはこちら");
                rows.add(datum2);
            }

            contactListView = (ListView)view.findViewById(R.id.contact_list_view);
            // The layout resource argument is 0 because getView inflates its own layouts and never
            // uses it.
            contactListView.setAdapter(new ArrayAdapter<Object>(this.mainActivity, 0, rows) {
                @Override
                public boolean isEnabled(int position) {
                    // No row is selectable or clickable as a list item; taps are handled only by
                    // the links and the address button inside each cell.
                    return false;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    HashMap<String, Object> datum = (HashMap<String, Object>)this.getItem(position);
                    // Rows carrying "isCategory" use the separator layout; all other rows, the
                    // profile row included, use the contact cell.
                    int layoutID = (datum.get("isCategory") == null ? R.layout.contact_cell : R.layout.separator);
                    View rowView;
                    Button addressButton;
                    // A recycled view is used only when its id equals the chosen layout ID;
                    // scaling is done only on fresh inflation, so a reused row is never scaled a
                    // second time.
                    if (convertView != null && convertView.getId() == layoutID) {
                        rowView = convertView;
                    } else {
                        rowView = that.mainActivity.getLayoutInflater().inflate(layoutID, null);
                        TextView textLabel = (TextView)rowView.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * that.factor);
                        if (layoutID == R.layout.contact_cell) {
                            // Each label's top and bottom margins are scaled by factor, while the
                            // left and right margins are set to 0.
                            LinearLayout.LayoutParams textMarginParams = (LinearLayout.LayoutParams)textLabel.getLayoutParams();
                            textMarginParams.setMargins(0,
                                    (int) (((ViewGroup.MarginLayoutParams) textLabel.getLayoutParams()).topMargin * that.factor),
                                    0,
                                    (int) (((ViewGroup.MarginLayoutParams) textLabel.getLayoutParams()).bottomMargin * that.factor));
                            textLabel.setLayoutParams(textMarginParams);

                            TextView label = (TextView)rowView.findViewById(R.id.tel_label);
                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * that.factor);
                            LinearLayout.LayoutParams telMarginParams = (LinearLayout.LayoutParams)label.getLayoutParams();
                            telMarginParams.setMargins(0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin * that.factor),
                                    0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).bottomMargin * that.factor));
                            label.setLayoutParams(telMarginParams);

                            label = (TextView)rowView.findViewById(R.id.fax_label);
                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * that.factor);
                            LinearLayout.LayoutParams faxMarginParams = (LinearLayout.LayoutParams)label.getLayoutParams();
                            faxMarginParams.setMargins(0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin * that.factor),
                                    0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).bottomMargin * that.factor));
                            label.setLayoutParams(faxMarginParams);

                            label = (TextView)rowView.findViewById(R.id.mail_label);
                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * that.factor);
                            LinearLayout.LayoutParams mailMarginParams = (LinearLayout.LayoutParams)label.getLayoutParams();
                            mailMarginParams.setMargins(0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin * that.factor),
                                    0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).bottomMargin * that.factor));
                            label.setLayoutParams(mailMarginParams);

                            label = (TextView)rowView.findViewById(R.id.url_label);
                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * that.factor);
                            LinearLayout.LayoutParams urlMarginParams = (LinearLayout.LayoutParams)label.getLayoutParams();
                            urlMarginParams.setMargins(0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin * that.factor),
                                    0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).bottomMargin * that.factor));
                            label.setLayoutParams(urlMarginParams);

                            label = (TextView)rowView.findViewById(R.id.comment_label);
                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * that.factor);
                            LinearLayout.LayoutParams commentMarginParams = (LinearLayout.LayoutParams)label.getLayoutParams();
                            commentMarginParams.setMargins(0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin * that.factor),
                                    0,
                                    (int) (((ViewGroup.MarginLayoutParams) label.getLayoutParams()).bottomMargin * that.factor));
                            label.setLayoutParams(commentMarginParams);

                            addressButton = (Button)rowView.findViewById(R.id.address_button);
                            addressButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressButton.getTextSize() * that.factor);
                            LinearLayout.LayoutParams addressButtonMarginParams = (LinearLayout.LayoutParams)addressButton.getLayoutParams();
                            addressButtonMarginParams.setMargins(0,
                                    (int) (((ViewGroup.MarginLayoutParams) addressButton.getLayoutParams()).topMargin * that.factor),
                                    0,
                                    (int) (((ViewGroup.MarginLayoutParams) addressButton.getLayoutParams()).bottomMargin * that.factor));
                            addressButton.setLayoutParams(addressButtonMarginParams);

                        } else {
                            // Separators get a fixed 320 x 20 design-unit size, e.g. factor 2
                            // gives 640 x 40 px.
                            rowView.setLayoutParams(new AbsListView.LayoutParams(
                                    (int) (320f * that.factor),
                                    (int) (20f * that.factor)));
                        }
                    }
                    final TextView textLabel = (TextView)rowView.findViewById(R.id.text_label);
                    // The profile row has no "name" and hides the name label altogether.
                    if (datum.get("isProfile") == null) {
                        textLabel.setText((CharSequence)datum.get("name"));
                    }
                    textLabel.setVisibility(datum.get("isProfile") == null ? View.VISIBLE : View.GONE);
                    if (layoutID == R.layout.contact_cell) {
                        final String shopName;
                        final String latitude;
                        final String longitude;
                        final boolean profile;
                        LinearLayout cell = (LinearLayout)rowView.findViewById(R.id.cell);
                        // Cell padding is 8 design units at top and bottom, e.g. 27 px at factor
                        // 3.375.
                        cell.setPadding(0, (int)(8f * that.factor), 0, (int)(8f * that.factor));
                        addressButton = (Button) rowView.findViewById(R.id.address_button);
                        TextView telLabel = (TextView)rowView.findViewById(R.id.tel_label);
                        TextView faxLabel = (TextView)rowView.findViewById(R.id.fax_label);
                        TextView mailLabel = (TextView)rowView.findViewById(R.id.mail_label);
                        TextView urlLabel = (TextView)rowView.findViewById(R.id.url_label);
                        TextView commentLabel = (TextView)rowView.findViewById(R.id.comment_label);
                        // A missing value yields text such as "TEL:null", but the visibility
                        // checks below hide every label whose value is null or empty.
                        telLabel.setText("TEL:" + datum.get("tel"));
                        faxLabel.setText("FAX:" + datum.get("fax"));
                        mailLabel.setText("Mail:" + (datum.get("mail") != null ? datum.get("mail") : ""));
                        urlLabel.setText("Web:" + datum.get("url"));
                        // Phone numbers and web addresses become links only when "ad" is absent or
                        // "1"; mail addresses are linked in every case.
                        if (datum.get("ad") == null || ((String) datum.get("ad")).equals("1")) {
                            Linkify.addLinks(telLabel, Linkify.PHONE_NUMBERS);
                            telLabel.setLinkTextColor(that.getResources().getColor(R.color.tint));
                            Linkify.addLinks(urlLabel, Linkify.WEB_URLS);
                            urlLabel.setLinkTextColor(that.getResources().getColor(R.color.tint));
                        }
                        commentLabel.setText((CharSequence)datum.get("comment"));
                        Linkify.addLinks(mailLabel, Linkify.EMAIL_ADDRESSES);
                        mailLabel.setLinkTextColor(that.getResources().getColor(R.color.tint));
                        // "address" must be present, since a null value here ends setup through
                        // the caught NullPointerException; an empty address hides the button.
                        addressButton.setVisibility(((String)datum.get("address")).equals("") ? View.GONE : View.VISIBLE);
                        telLabel.setVisibility(datum.get("tel") == null || ((String)datum.get("tel")).equals("") ? View.GONE : View.VISIBLE);
                        faxLabel.setVisibility(datum.get("fax") == null || ((String)datum.get("fax")).equals("") ? View.GONE : View.VISIBLE);
                        mailLabel.setVisibility(datum.get("mail") == null || ((String)datum.get("mail")).equals("") ? View.GONE : View.VISIBLE);
                        urlLabel.setVisibility(datum.get("url") == null || ((String)datum.get("url")).equals("") ? View.GONE : View.VISIBLE);
                        commentLabel.setVisibility(datum.get("comment") == null || ((String)datum.get("comment")).equals("") ? View.GONE : View.VISIBLE);
                        addressButton.setText((CharSequence)datum.get("address"));
                        addressButton.setPaintFlags(addressButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        // Copied into finals so the click listener reads this row's values even
                        // after the adapter moves on to other rows.
                        shopName = (String)datum.get("name");
                        latitude = (String)datum.get("lat");
                        longitude = (String)datum.get("lng");
                        profile = (datum.get("isProfile") != null);
                        addressButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The profile row opens the profile screen as a modal; every other
                                // row opens a map at the entry's coordinates.
                                if (profile) {
                                    ProfileFragment profileFragment = new ProfileFragment();
                                    that.mainActivity.addModal(profileFragment);
                                } else {
                                    Intent mapIntent = new Intent();
                                    mapIntent.setAction(Intent.ACTION_VIEW);
                                    // For lat "34.8", lng "135.5" and name "A", API 14 and later
                                    // gets "geo:0,0?q=34.8,135.5(A)"; older versions omit the
                                    // "(A)" label.
                                    mapIntent.setData(Uri.parse("geo:0,0?q=" + latitude + "," + longitude + (Build.VERSION.SDK_INT >= 14 ? "(" + shopName + ")" : "")));
                                    that.startActivity(mapIntent);
                                }
                            }
                        });
                        addressButton.setEnabled(true);
                        addressButton.setTextColor(that.getResources().getColor(R.color.tint));
                    }
                    return rowView;
                }
            });
            // Scrolls to the row found from the anchors, or row 0.
            contactListView.setSelection(indexNumber);

            menuButton.setImageBitmap(this.mainActivity.decodeFile("icon:menu@2x"));
        } catch (FileNotFoundException exception) {
        } catch (NullPointerException e) {
        }
        // Only a root screen, never a pushed one, notifies the activity, and it does so even when
        // setup above stopped early.
        if (this.getArguments() == null || !this.getArguments().getBoolean("pushed", false)) {
            this.mainActivity.onFragmentChanged();
        }
        return view;
    }

    /**
     * Opening slides the new screen in from the right and the old one out to the left; closing
     * reverses both, and other transitions get the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Sets the tap lock and clears it 500 ms later through a Handler on the calling thread's
     * looper, which for a click is the main thread.
     */
    private void setLock() {
        final ContactFragment that = this;
        this.locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                that.locked = false;
            }
        }, 500);
    }

    /**
     * Stores the host for onCreateView, which therefore must run after attach; a host that is not
     * a MainActivity fails the cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (MainActivity)activity;
    }

    /**
     * Pressing darkens the icon with translucent black, and releasing restores the tint; the cast
     * assumes the listener sits on an ImageView such as the menu button.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(this.getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so the button still gets its normal click
        // handling.
        return false;
    }
}
