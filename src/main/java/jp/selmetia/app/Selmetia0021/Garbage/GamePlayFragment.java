/*
 * Runs one round of a sorting game. It scales a layout drawn for a 320-unit-wide screen, loads
 * parameters and images, scatters draggable items over a stage, and counts down before a clock
 * starts counting in tenths of a second. The player drags each item onto the bin or the recycle
 * machine. onTouch decides from the item's id which target is right, then showOK or showNG adjusts
 * the points and the combo state. When every item is sorted, clear stops the timers, adds the
 * round's points to a stored total and shows a result popup, from which retry runs prepare again.
 * Timers post their work back to the UI thread, and the paused flag holds the countdown and the
 * clock while the pause dialog is open.
 */
package jp.selmetia.app.Selmetia0021.Garbage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.selmetia.app.Selmetia0021.MainActivity;
import jp.selmetia.app.Selmetia0021.R;
import jp.selmetia.app.Selmetia0021.UI.TranslateAnimationEx;
import jp.selmetia.app.Selmetia0021.Util.PlistParser;

/**
 * Also serves as the touch listener for its own buttons and for every generated item. It darkens a
 * view while it is pressed, and for items tagged "trash" it handles dragging and dropping.
 */
public class GamePlayFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set in onAttach, which runs before onCreateView. onCreateView needs it for the screen size,
	 * file names, images and sounds.
	 */
	private MainActivity mainActivity;
	
    // パラメータ
    private HashMap<String, Object> paramDict;

    // ファイル名
    private HashMap<String, String> fileNames;
    
    /**
     * header, clear popup, stage and the two covering sheets. sheetView blocks the stage until
     * play starts, and sheet2View blocks it behind the clear popup.
     */
    private LinearLayout headerView;
	private FrameLayout clearView;
	private TextView clearTimeLabel, clearPointsLabel, clearTotalPointsLabel;
	/**
	 * Screen width divided by 320. Every size taken from the layout is multiplied by it; for
	 * example, a width of 720 gives 2.25.
	 */
	private float factor;
	private FrameLayout stageView, sheetView, sheet2View;

    // 画面サイズ
    private int width, height;

	
	/**
	 * Scales the inflated views, wires the four buttons, loads the parameter plist and images,
	 * splits the items into recyclable and other lists, and calls prepare only the first time this
	 * instance builds its view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_game_play, container, false);
		
        // 画面サイズ
        width = mainActivity.mainContainer.getWidth();
        // Read from the activity's container, so the container must already have been laid out, or
        // both values are 0 and so is factor.
        height = mainActivity.mainContainer.getHeight();
        
    	// 比率
    	factor = width / 320.0f;

    	// ファイル名
    	fileNames = mainActivity.fileNames;
    	
    	// 画像加工
    	stageView = (FrameLayout) layout.findViewById(R.id.stage_view);
    	sheetView = (FrameLayout) layout.findViewById(R.id.sheet_view);
    	sheet2View = (FrameLayout) layout.findViewById(R.id.sheet2_view);
		ImageView bgImageView = (ImageView) layout.findViewById(R.id.bg_image_view);
		ViewGroup.LayoutParams params = bgImageView.getLayoutParams();
		// Compound assignment on the int height truncates the scaled value. The view is then given
		// a full-width parameter of that height.
		params.height *= factor;
		bgImageView.setLayoutParams(new FrameLayout.LayoutParams(width, params.height));
		headerView = (LinearLayout) layout.findViewById(R.id.header_view);
		params = headerView.getLayoutParams();
		params.height *= factor;
		headerView.setLayoutParams(new LinearLayout.LayoutParams(width, params.height));
		clearView = (FrameLayout) layout.findViewById(R.id.clear_view);
		FrameLayout.LayoutParams flparams = (FrameLayout.LayoutParams) clearView.getLayoutParams();
		flparams.width *= factor;
		flparams.height *= factor;
		clearView.setLayoutParams(flparams);
		ImageView clearImageView = (ImageView) layout.findViewById(R.id.clear_image_view);
		TextView label = (TextView) layout.findViewById(R.id.clear_time_label2);
		// Unit 0 is raw pixels, so the current pixel size is multiplied by factor directly; for
		// example, 14 px at factor 2 becomes 28 px.
		label.setTextSize(0, label.getTextSize() * factor);
		clearTimeLabel = (TextView) layout.findViewById(R.id.clear_time_label);
		clearTimeLabel.setTextSize(0, clearTimeLabel.getTextSize() * factor);
		label = (TextView) layout.findViewById(R.id.clear_points_label2);
		label.setTextSize(0, label.getTextSize() * factor);
		clearPointsLabel = (TextView) layout.findViewById(R.id.clear_points_label);
		clearPointsLabel.setTextSize(0, clearPointsLabel.getTextSize() * factor);
		label = (TextView) layout.findViewById(R.id.clear_total_points_label2);
		label.setTextSize(0, label.getTextSize() * factor);
		clearTotalPointsLabel = (TextView) layout.findViewById(R.id.clear_total_points_label);
		clearTotalPointsLabel.setTextSize(0, clearTotalPointsLabel.getTextSize() * factor);
		ImageView pointsImageView = (ImageView) layout.findViewById(R.id.points_image_view);
		pointsLabel = (TextView) layout.findViewById(R.id.points_label);
		pointsLabel.setTextSize(0, pointsLabel.getTextSize() * factor);
		ImageView timeImageView = (ImageView) layout.findViewById(R.id.time_image_view);
		timeLabel = (TextView) layout.findViewById(R.id.time_label);
		timeLabel.setTextSize(0, timeLabel.getTextSize() * factor);
		countLabel = (TextView) layout.findViewById(R.id.count_label);
		countLabel.setTextSize(0, countLabel.getTextSize() * factor);
		startLabel = (TextView) layout.findViewById(R.id.start_label);
		startLabel.setTextSize(0, startLabel.getTextSize() * factor);
		
		trashBox = (FrameLayout) layout.findViewById(R.id.trash_box);
		// setLayoutParams scales width, height and margins in place for views whose parent is a
		// FrameLayout.
		setLayoutParams(trashBox);
		eAnime = (ImageView) layout.findViewById(R.id.e_anime);
		recycleMachine = (FrameLayout) layout.findViewById(R.id.recycle_machine);
		setLayoutParams(recycleMachine);
		ImageView recycleBox = (ImageView) layout.findViewById(R.id.recycle_box);
		aAnime = (ImageView) layout.findViewById(R.id.a_anime);
		starImageView = (ImageView) layout.findViewById(R.id.star_image_view);
		setLayoutParams(starImageView);
		FrameLayout effectsView = (FrameLayout) layout.findViewById(R.id.effects_view);
		setLayoutParams(effectsView);
		okImageView = (ImageView) layout.findViewById(R.id.ok_image_view);
		ngImageView = (ImageView) layout.findViewById(R.id.ng_image_view);
		comboImageView = (ImageView) layout.findViewById(R.id.combo_image_view);
		stopButtonView = (LinearLayout) layout.findViewById(R.id.stop_button_view);
		params = stopButtonView.getLayoutParams();
		params.height *= factor;
		stopButtonView.setLayoutParams(new LinearLayout.LayoutParams(width, params.height));
		final ImageButton stopButton = (ImageButton) layout.findViewById(R.id.stop_button);
		// The touch listener only darkens and restores the button image. It returns false, so the
		// click listener still fires.
		stopButton.setOnTouchListener(this);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.soundPlay("button");
				pause();
			}
		});
    	final ImageButton retryButton = (ImageButton) layout.findViewById(R.id.button10);
    	retryButton.setOnTouchListener(this);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.soundPlay("button");
				retry();
			}
		});
		final ImageButton toCollectionButton = (ImageButton) layout.findViewById(R.id.button09);
		toCollectionButton.setOnTouchListener(this);
		toCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.soundPlay("button");
				toCollection();
			}
		});
    	final ImageButton quitButton = (ImageButton) layout.findViewById(R.id.button08);
		quitButton.setOnTouchListener(this);
		// Kept because inside the anonymous listener, this would refer to the listener rather than
		// to the fragment that removeModal must close.
		final GamePlayFragment that = this;
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.soundPlay("button");
				mainActivity.removeModal(that);
			}
		});

    	// If the file cannot be opened or a lookup yields null, the exception is dropped here and
    	// the layout is returned without the parameters, lists or prepared round.
    	try {
    		
    		// パラメータ
        	paramDict = (HashMap<String, Object>) (new PlistParser()).parse(mainActivity.openFileInput(fileNames.get("data:game_parameter")));
    	
            // 画像設定
        	bgImageView.setImageBitmap(mainActivity.decodeFile("image:game_bg" + (int) (Math.random() * 3.0 + 1.0)));
        	pointsImageView.setImageBitmap(mainActivity.decodeFile("image:o02"));
        	pointsImageView.setAlpha(204); //0.8
        	timeImageView.setImageBitmap(mainActivity.decodeFile("image:o01"));
        	timeImageView.setAlpha(204); //0.8
        	recycleBox.setImageBitmap(mainActivity.decodeFile("image:f01"));
        	starImageView.setImageBitmap(mainActivity.decodeFile("image:star"));
        	okImageView.setImageBitmap(mainActivity.decodeFile("image:ok"));
        	ngImageView.setImageBitmap(mainActivity.decodeFile("image:ng"));
        	stopButton.setImageBitmap(mainActivity.decodeFile("image:b13"));
        	clearImageView.setImageBitmap(mainActivity.decodeFile("image:clear"));
    		retryButton.setImageBitmap(mainActivity.decodeFile("image:b10"));
    		toCollectionButton.setImageBitmap(mainActivity.decodeFile("image:b09"));
    		quitButton.setImageBitmap(mainActivity.decodeFile("image:b08"));
        	
        	// 変数取得
    		ArrayList<Object> garbageArray = (ArrayList<Object>) paramDict.get("garbage");
    		// garbages keeps every entry whose gID is not "0". recycles keeps only those entries
    		// that also have a "name". Both lists keep the plist order.
    		garbages = new ArrayList<Object>();
    		recycles = new ArrayList<Object>();
            for (int i = 0; i < garbageArray.size(); i++) {
                
            	// gIDが0のものは除外
            	if (!((String) ((HashMap<String, Object>) garbageArray.get(i)).get("gID")).equals("0")) {
                    if (((HashMap<String, Object>) garbageArray.get(i)).get("name") != null) recycles.add(garbageArray.get(i));
            		garbages.add(garbageArray.get(i));
            	}
            }
            // How many recyclable items (trashNumber1) and other items (trashNumber2) each round
            // spawns. Both are stored as strings in the plist.
            trashNumber1 = Integer.parseInt((String) paramDict.get("trashNumber1"));
            trashNumber2 = Integer.parseInt((String) paramDict.get("trashNumber2"));
    		
            // 初期化済みか
            if (!initialized) prepare();
            // Set after prepare, so a later onCreateView on the same instance rebuilds the views
            // but does not start a new round.
            initialized = true;
        	
    	} catch (FileNotFoundException e) {
    	} catch (NullPointerException e) {
        }
        
		return layout;
	}
	
	/**
	 * Guards prepare in onCreateView. retry calls prepare directly.
	 */
	private boolean initialized = false;
	
	/**
	 * Each Timer is created with daemon threads. Its tasks run off the UI thread, so every task
	 * hops back with runOnUiThread before touching views.
	 */
	private Timer onYourMarkTimer, comboTimer, timer;
	/**
	 * timeCount is in tenths of a second. classified counts correct drops and is compared with
	 * trashNumber1 + trashNumber2 to detect the end of the round.
	 */
	private int onYourMarkCount, timeCount, points, trashNumber1, trashNumber2, comboCount, classified;
	private boolean paused;
    
    private LinearLayout stopButtonView;
    private TextView countLabel, startLabel, pointsLabel, timeLabel;
    /**
     * Stage geometry in pixels. stageY is the scaled height of the trash box, which becomes the
     * top offset of the item area.
     */
    private int stageWidth, stageHeight, stageY;
    private FrameLayout trashBox;
    
    private FrameLayout recycleMachine;
    
    private ArrayList<ImageButton> trashes;
    private ArrayList<Object> garbages, recycles;
    private ImageView eAnime, aAnime, starImageView, okImageView, ngImageView, comboImageView;
    
    /**
     * ONYOURMARKCOUNT is the first number of the countdown. The item size is in 320-wide units and
     * is multiplied by factor when used.
     */
    private static final int ONYOURMARKCOUNT = 3, TRASHWIDTH = 53, TRASHHEIGHT = 53;
    
    /**
     * Shows the first count at once, then calls onYourMark every second on the UI thread until it
     * cancels the timer at zero.
     */
    private void countdown() {
    	onYourMark();
		mainActivity.soundPlay("countdown");
    	onYourMarkTimer = new Timer(true);
    	onYourMarkTimer.schedule(new TimerTask() {
    		public void run() {
    			mainActivity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					onYourMark();
    				}
    			});
    		}
    	}, 1000, 1000);
    }
    
    /**
     * Resets one round. It locks the back key, shows the blocking sheet, schedules the countdown
     * 750 ms later, creates and places the items, starts the two looping sprite animations, and
     * zeroes the points, combo and sorted count.
     */
    private void prepare() {
    	
    	// 戻る
    	mainActivity.back_locked = true;
    	
    	// 初期化
    	comboCount = 0;
    	paused = false;
    	countLabel.setVisibility(View.INVISIBLE);
    	clearView.setVisibility(View.INVISIBLE);
    	sheetView.setVisibility(View.VISIBLE);
    	sheetView.setClickable(true);
    	// A zero-length 1-to-1 alpha with fillAfter undoes the fill-after fade that start left on
    	// sheetView in an earlier round, so the sheet is opaque again on retry.
    	AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
		animation.setDuration(0);
		animation.setFillAfter(true);
    	sheetView.startAnimation(animation);
    	sheet2View.setVisibility(View.INVISIBLE);
    	sheet2View.setClickable(false);
    	
    	// カウントダウン
    	onYourMarkTimer = null;
    	// The countdown shows 3 at 750 ms, then 2, 1, and reaches 0 about three seconds later,
    	// when start is called.
    	onYourMarkCount = ONYOURMARKCOUNT;
		(new Handler()).postDelayed(new Runnable() {
       		@Override
       		public void run() {countdown();}
    	}, 1000 * 3 / 4);
		
    	// ステージ
    	stageY = trashBox.getLayoutParams().height;
    	Log.e("hoge", "stageY:" + (stageY / factor));
		// Leaves one item width free on each side. For example, width 640 at factor 2 gives 640 -
		// 212 = 428.
		stageWidth = (int) (width - TRASHWIDTH * factor * 2.0f);
		stageHeight = (int) (height - stopButtonView.getLayoutParams().height
    				- (headerView.getLayoutParams().height + stageY)
    				- factor * (TRASHHEIGHT * 1.5f));
		// A shuffled list of indices 0 to recycles.size()-1, so the recyclable items appear in a
		// random order.
		ArrayList<Object> tmps = new ArrayList<Object>();
		for (int i = 0; i < recycles.size(); i++) tmps.add(i);
		Collections.shuffle(tmps);
		ArrayList<Object> trashTmps = new ArrayList<Object>();
		// Shuffled indices for the entries after the recyclable ones, counted from 0 and offset by
		// recycles.size() when used.
		for (int i = 0; i < garbages.size() - recycles.size(); i++) trashTmps.add(i);
		Collections.shuffle(trashTmps);
		trashes = new ArrayList<ImageButton>();
		// Creates trashNumber1 + trashNumber2 item buttons. The button id is the entry's gID,
		// which also selects the item image and later decides which target is correct.
		for (int i = 0; i < trashNumber1 + trashNumber2; i++) {

			// ゴミ生成
			ImageButton trash = new ImageButton(mainActivity);
			FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams((int) (factor * TRASHWIDTH), (int) (factor * TRASHHEIGHT));
			flparams.gravity = Gravity.TOP | Gravity.LEFT;
			// Margins place the item's top-left corner inside the stage area, offset by half an
			// item. For example, with stageWidth 428 and factor 2, the left margin falls between
			// 53 and 481.
			flparams.setMargins((int)(Math.random() * stageWidth + factor * TRASHWIDTH / 2), (int)(stageY + Math.random() * stageHeight + factor * TRASHHEIGHT / 2), 0, 0);
			// The first trashNumber1 items draw from the first recycles.size() positions of
			// garbages, and the modulo cycles through them when more are wanted. For example, with
			// 4 recyclables and trashNumber1 = 6, the items use tmps[0..3], then tmps[0] and
			// tmps[1]. A count of zero on that side divides by zero.
			if (i < trashNumber1) {
				trash.setId(Integer.parseInt((String) ((HashMap<String, Object>) garbages.get((Integer) tmps.get(i % recycles.size()))).get("gID")));
			} else {
				// The remaining items take positions from recycles.size() up to the end of
				// garbages, again cycling with the modulo.
				trash.setId(Integer.parseInt((String) ((HashMap<String, Object>) garbages.get((Integer) trashTmps.get((i - trashNumber1) % ((garbages.size() - recycles.size())))
        			+ recycles.size())).get("gID")));
			}
			trash.setScaleType(ImageView.ScaleType.FIT_XY);
			trash.setLayoutParams(flparams);
			trash.setPadding(0, 0, 0, 0);
			// %02d pads the id, so id 7 loads "image:g07".
			trash.setImageBitmap(mainActivity.decodeFile(String.format("image:g%02d", trash.getId())));
			trash.setBackgroundColor(Color.TRANSPARENT);
			trash.setTag("trash");
			trash.setOnTouchListener(this);
			trashes.add(trash);
		}
		// Shuffling before adding gives the items a random stacking order on the stage.
		Collections.shuffle(trashes);
        for (int i = 0; i < trashes.size(); i++) {
            stageView.addView(trashes.get(i));
        }
        
        // アニメーション
        final AnimationDrawable aAnimation = new AnimationDrawable();
        // Four 200 ms frames that return through a02 so the loop runs back and forth.
        aAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a01")), 200);
        aAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a02")), 200);
        aAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a03")), 200);
        aAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:a02")), 200);
        aAnimation.setOneShot(false);
        aAnime.setImageDrawable(aAnimation);
        // start() is posted to the view so that it runs once the view is attached. The animation
        // is then started from the message queue rather than during view creation.
        aAnime.post(new Runnable() {
        	public void run() {
        		aAnimation.start();
        	}
        });
        // Holds e03 for two seconds, then plays three 100 ms frames, and loops.
        final AnimationDrawable eAnimation = new AnimationDrawable();
        eAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:e03")), 2000);
        eAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:e02")), 100);
        eAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:e01")), 100);
        eAnimation.addFrame(new BitmapDrawable(getResources(), mainActivity.decodeFile("image:e02")), 100);
        eAnimation.setOneShot(false);
        eAnime.setImageDrawable(eAnimation);
        eAnime.post(new Runnable() {
        	public void run() {
        		eAnimation.start();
        	}
        });
        
        // カウンタ
        comboTimer = null;
        // start zeroes points again when play begins.
        points = 0; updatePoints();
        timeLabel.setText("00:00:00.0");
        
        // 仕分け完了
        comboFactor = 1.0f;
        // Any non-zero value left from a finished round would end the new round early.
        classified = 0;
    }
    
    /**
     * Writes the current score as plain text.
     */
    private void updatePoints() {
    	this.pointsLabel.setText(points + "");
    }
    
    /**
     * Shows the current count and hands over to start when the count reaches zero. Because a
     * paused call returns before the decrement, the countdown waits during the pause dialog.
     */
    private void onYourMark() {
    	
    	if (paused) return;
    	
    	// カウントダウン
    	countLabel.setVisibility(View.VISIBLE);
    	countLabel.setText(onYourMarkCount + "");
    	// The non-null check makes start run once: the timer is cleared here, so a stray later
    	// call with count 0 cannot start again.
    	if (onYourMarkCount == 0 && onYourMarkTimer != null) {
    		countLabel.setVisibility(View.INVISIBLE);
    		onYourMarkTimer.cancel();
    		onYourMarkTimer = null;
    		start();
    	}
    	
    	// After start, the count ends at -1.
    	onYourMarkCount--;
    }
    
    /**
     * Unlocks the back key and shows the start label. After 700 ms the label and sheet fade out
     * over 300 ms; 300 ms later both are hidden and the clock starts ticking every 100 ms.
     */
    private void start() {
    	
    	// 戻る
    	mainActivity.back_locked = false;
    	
    	points = 0;
    	
    	startLabel.setVisibility(View.VISIBLE);
    	// Resets a fill-after fade left on startLabel from an earlier round, so the label is
    	// opaque again.
    	AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		startLabel.startAnimation(animation);
    	
    	(new Handler()).postDelayed(new Runnable() {
    		public void run() {
    			
    			// アニメーション生成
    			final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
    			// The same fading animation object runs on both the label and the sheet.
    			animation.setDuration(300);
    			animation.setFillAfter(true);
    			startLabel.startAnimation(animation);
    			sheetView.startAnimation(animation);
    			
    			(new Handler()).postDelayed(new Runnable() {
    	    		public void run() {
    	    			// The sheet is hidden and made non-clickable only now, so the items cannot
    	    			// be touched until the fade has finished.
    	    			startLabel.setVisibility(View.INVISIBLE);
    	    	    	sheetView.setVisibility(View.INVISIBLE);
    	    	    	sheetView.setClickable(false);
    	    	    	
    	    	    	// タイマ
    	    	    	timeCount = 0;
    	    	    	// timeCount is zeroed before the timer starts, so the first tick shows 0.1
    	    	    	// s.
    	    	    	timer = new Timer(true);
    	    	    	timer.schedule(new TimerTask() {
    	    	    		public void run() {
    	    	    			mainActivity.runOnUiThread(new Runnable() {
    	    	    				@Override
    	    	    				public void run() {
    	    	    					timeCountUp();
    	    	    				}
    	    	    			});
    	    	    		}
    	    	    	}, 100, 100);
    	    		}
    	    	}, 300);
    		}
    	}, 700);
    }
    
    /**
     * Play resumes on "いいえ" or when the dialog is dismissed; "はい" closes this screen.
     */
    private void pause() {
    	// Set before the dialog opens. It stops the clock and countdown from advancing, although
    	// their timers keep firing.
    	paused = true;
    	final GamePlayFragment that = this;
		new AlertDialog.Builder(mainActivity)
    		.setMessage((String) paramDict.get("pause_message"))
    		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
    			public void onClick(DialogInterface dialog, int which) {
					mainActivity.removeModal(that);
				}
    		}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    paused = false;
				}
    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    paused = false;
				}
    		}).show();
    }
    
    /**
     * Advances the clock by one tenth and formats it as hours:minutes:seconds.tenths. For example,
     * timeCount 754 gives 754/36000 = 0, 754/600 % 60 = 1, 754/10 % 60 = 15 and 754 % 10 = 4,
     * which shows "00:01:15.4".
     */
    private void timeCountUp() {
    	
    	// While paused, ticks are skipped rather than queued, so paused time is not counted.
    	if (paused) return;
    	
    	// カウントアップ
    	timeCount++;
    	
    	// ラベル表示
    	timeLabel.setText(String.format("%02d:%02d:%02d.%d", timeCount / 36000,
    			timeCount / 600 % 60, timeCount / 10 % 60, timeCount % 10));
    }
    
    /**
     * Scales a FrameLayout child's size and margins by factor. The parameters object is changed in
     * place and then set back on the view.
     */
    private void setLayoutParams(View view) {
		FrameLayout.LayoutParams flparams = (FrameLayout.LayoutParams) view.getLayoutParams();
		flparams.width = adjustParam(flparams.width);
		flparams.height = adjustParam(flparams.height);
		flparams.setMargins(adjustParam(flparams.leftMargin), adjustParam(flparams.topMargin),
				adjustParam(flparams.rightMargin), adjustParam(flparams.bottomMargin));
		view.setLayoutParams(flparams);
    }
    
    /**
     * Only positive values are scaled, so 0 and negative size constants such as MATCH_PARENT and
     * WRAP_CONTENT pass through unchanged. For example, 53 at factor 2 becomes 106.
     */
    private int adjustParam(int param) {
    	return (param > 0 ? (int) (param * factor) : param);
    }
    
    /**
     * Opening slides the new screen in from the right and the old one out to the left. Closing
     * reverses both directions. Other transits use the default.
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
    	} else {
    		return super.onCreateAnimation(transit, enter, nextAnim);
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the hosting activity to be a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A game left midway stops its clocks, so they no longer tick for a removed screen.
        if (onYourMarkTimer != null) onYourMarkTimer.cancel();
        if (timer != null) timer.cancel();
        if (comboTimer != null) comboTimer.cancel();
    }
    
    /**
     * Drag state shared between the events of one gesture: the offset from the touch point to the
     * item's corner, and the item's starting corner for the bounce-back.
     */
    private float diffX, diffY, x0, y0;
	@Override
	public boolean onTouch(final View view, MotionEvent event) {
		// Always returns false, so buttons still receive their clicks. Every view passed in must
		// be an ImageView, because the color filter is applied through that cast.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
			if (view.getTag() != null && view.getTag().equals("trash")) {
				// Raw screen coordinates minus the view's position give the grab offset, so the
				// item keeps its place under the finger.
				diffX = event.getRawX() - view.getLeft();
				diffY = event.getRawY() - view.getTop();
				x0 = view.getLeft(); y0 = view.getTop();
				stageView.bringChildToFront(view);
				stageView.invalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (view.getTag() != null && view.getTag().equals("trash")) {
				// The item is moved with layout() rather than new layout parameters. The top is
				// clamped at 0 so it cannot be dragged above the stage.
				int x = (int)(event.getRawX() - diffX), y = (int)(event.getRawY() - diffY);
				y = (y < 0 ? 0 : y);
				view.layout(x, y, x + view.getWidth(), y + view.getHeight());
			} else ((ImageView) view).setColorFilter(null);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			((ImageView) view).setColorFilter(null);
			if (view.getTag() != null && view.getTag().equals("trash")) {
				
				// 中心座標
				float x = view.getLeft() + factor * TRASHWIDTH / 2, y = view.getTop() + factor * TRASHHEIGHT / 2;
				// After this, the drop point is the item's center. Each target's box is widened by
				// d on all sides, where d is half the gap between the bin's right edge and the
				// machine's left edge. For example, a bin ending at 100 and a machine starting at
				// 300 give d = 100.
				view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getWidth(), view.getTop() + view.getHeight());
				
				// 程よい幅
				float d = (recycleMachine.getLeft() - (trashBox.getLeft() + trashBox.getWidth())) / 2.0f;

				// リサイクルかどうか
				boolean recycle = view.getId() <= recycles.size();
				
				// ゴミ箱か
				if (x >= trashBox.getLeft() - d && x <= trashBox.getLeft() + trashBox.getWidth() + d
						&& y >= trashBox.getTop() - d && y <= trashBox.getTop() + trashBox.getHeight() + d) {
    				// An item counts as recyclable when its id is at most recycles.size(); for
    				// example, with 4 recyclables, ids 1 to 4. A recyclable dropped on the bin
    				// counts as a miss and slides back to its starting corner in 200 ms.
    				if (recycle) {
    					showNG();
    					new TranslateAnimationEx(view, 200, view.getLeft(), (int)x0, view.getTop(), (int)y0).animate();
						return false;
    				}
					// Disabling the view stops it from taking more touches while it shrinks away.
					// It is hidden after the 500 ms animation, but it stays in stageView until
					// retry removes it.
					view.setEnabled(false);
					showOK(false);
					
					// アニメーション生成
					AnimationSet animationSet = new AnimationSet(true);
					// Fades, shrinks to a tenth and moves toward the bin's center over 500 ms.
					// Fill-after keeps it faded and moved until the view is hidden.
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(500);
					animation.setFillAfter(true);
					animationSet.addAnimation(animation);
					ScaleAnimation animation2 = new ScaleAnimation(1, 0.1f, 1, 0.1f);
					animation2.setDuration(500);
					animationSet.addAnimation(animation2);
					// The deltas are measured from the item's current corner to the bin's center,
					// since a TranslateAnimation moves relative to where the view is drawn.
					TranslateAnimation animation3 = new TranslateAnimation(
							0, trashBox.getLeft() + trashBox.getWidth() / 2.0f - view.getLeft(),
							0, trashBox.getTop() + trashBox.getHeight() / 2.0f - view.getTop());
					animation3.setDuration(500);
					animation3.setFillAfter(true);
					animationSet.addAnimation(animation3);
					view.startAnimation(animationSet);
					(new Handler()).postDelayed(new Runnable() {
						public void run() {
							view.setVisibility(View.INVISIBLE);
						}
					}, 500);
					
				} else if (x >= recycleMachine.getLeft() - d && x <= recycleMachine.getLeft() + recycleMachine.getWidth() + d
						&& y >= recycleMachine.getTop() - d && y <= recycleMachine.getTop() + recycleMachine.getHeight() + d) {
					// A non-recyclable dropped on the machine counts as a miss and bounces back in
					// the same way.
					if (!recycle) {
						showNG();
						new TranslateAnimationEx(view, 200, view.getLeft(), (int)x0, view.getTop(), (int)y0).animate();
						return false;
					}
					// A correct drop on the machine passes true, so showOK also plays the star
					// effect.
					view.setEnabled(false);
					showOK(true);
					
					// アニメーション生成
					AnimationSet animationSet = new AnimationSet(true);
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(500);
					animation.setFillAfter(true);
					animationSet.addAnimation(animation);
					ScaleAnimation animation2 = new ScaleAnimation(1, 0.1f, 1, 0.1f);
					animation2.setDuration(500);
					animationSet.addAnimation(animation2);
					TranslateAnimation animation3 = new TranslateAnimation(
							0, recycleMachine.getLeft() + recycleMachine.getWidth() / 2.0f - view.getLeft(),
							0, recycleMachine.getTop() + recycleMachine.getHeight() / 2.0f - view.getTop());
					animation3.setDuration(500);
					animation3.setFillAfter(true);
					animationSet.addAnimation(animation3);
					view.startAnimation(animationSet);
					(new Handler()).postDelayed(new Runnable() {
						public void run() {
							view.setVisibility(View.INVISIBLE);
						}
					}, 500);
				}
			}
		}
		return false;
	}
	
	/**
	 * Handles a correct drop: shows OK, or a numbered combo image if the previous correct drop
	 * came less than a second ago. It optionally pops a star, restarts the one-second combo
	 * window, adds time-based points and ends the round once every item is sorted.
	 */
	private void showOK(boolean star) {
		
		// アニメーションクリア
		okImageView.clearAnimation();
		// Clearing running fades first lets a new feedback image show at full alpha even while the
		// previous fade is still running.
		ngImageView.clearAnimation();
		starImageView.clearAnimation();
		comboImageView.clearAnimation();
		
		// NG非表示
		ngImageView.setVisibility(View.INVISIBLE);
		
		// えらいぞ
		if (comboTimer == null) {
			
			// 効果音
			mainActivity.soundPlay("OK");
			
			// アニメーション
			comboImageView.setVisibility(View.INVISIBLE);
			// The image stays fully visible for 300 ms, then fades out over 200 ms.
			okImageView.setVisibility(View.VISIBLE);
			okImageView.setAlpha(255);
			(new Handler()).postDelayed(new Runnable() {
				public void run() {
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					okImageView.startAnimation(animation);
				}
			}, 300);
		} else {
			
			// 効果音
			mainActivity.soundPlay("combo");
			
			// カウントアップ
			okImageView.setVisibility(View.INVISIBLE);
			// The first combo in a chain shows "image:combo01", the second "image:combo02", and so
			// on. The count is reset by comboEnd.
			comboCount++;
			comboImageView.setImageBitmap(mainActivity.decodeFile(String.format("image:combo%02d", comboCount)));
			comboImageView.setVisibility(View.VISIBLE);
			comboImageView.setAlpha(255);
			(new Handler()).postDelayed(new Runnable() {
				public void run() {
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					comboImageView.startAnimation(animation);
				}
			}, 300);
		}
		
		// 星
		if (star) {
			
			// アニメーション
			starImageView.setVisibility(View.VISIBLE);
			// A zero-length 0-to-0 alpha with fill-after keeps the star invisible during the 300
			// ms wait, even though the star's visibility is already set to VISIBLE.
			AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
			animation.setDuration(0);
			animation.setFillAfter(true);
			starImageView.startAnimation(animation);
			// Places the star at half the machine's width and height, measured within the star's
			// parent.
			int x = (int) (recycleMachine.getWidth() / 2.0f), y = (int) (recycleMachine.getHeight() / 2.0f);
			starImageView.layout(x, y, x + starImageView.getWidth(), y + starImageView.getHeight());
			(new Handler()).postDelayed(new Runnable() {
				public void run() {
					AnimationSet aniSet = new AnimationSet(true);
					AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
					a.setDuration(200);
					a.setFillAfter(true);
					aniSet.addAnimation(a);
					// Spins 180 degrees in a random direction about the star's center while it
					// fades in, grows from a tenth and rises 50 scaled units. It is then hidden
					// when the animation ends.
					RotateAnimation r = new RotateAnimation(0, -(Math.random() < 0.5 ? +1 : -1) * 180,
							starImageView.getWidth() / 2.0f, starImageView.getHeight() / 2.0f);
					r.setDuration(200);
					r.setFillAfter(true);
					aniSet.addAnimation(r);
					ScaleAnimation s = new ScaleAnimation(0.1f, 1, 0.1f, 1);
					s.setDuration(200);
					aniSet.addAnimation(s);
					TranslateAnimation t = new TranslateAnimation(0, 0, 0, factor * -50.0f);
					t.setDuration(200);
					t.setFillAfter(true);
					aniSet.addAnimation(t);
					aniSet.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							starImageView.setVisibility(View.INVISIBLE);
						}
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
					});
					starImageView.startAnimation(aniSet);
				}
			}, 300);
		}
		
		// コンボカウンタ
		if (comboTimer != null) {
			// A still-pending timer means this drop came within a second of the last one, so the
			// multiplier becomes 1.2 before the score below is computed.
			comboTimer.cancel();
			comboTimer = null;
			comboFactor = 1.2f;
		}
		// Every correct drop restarts the window. If a whole second passes without another one,
		// comboEnd resets the combo.
		comboTimer = new Timer(true);
		comboTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						comboEnd();
					}
				});
			}
		}, 1000);
		
		// 点数
		int score;
		// The base score falls as the clock runs: up to 10 s gives 100, up to 20 s gives 80, up to
		// 30 s gives 60, up to 60 s gives 40, and later drops give 30. For example, a combo drop
		// at timeCount 150 adds (int)(1.2 * 80) = 96.
		if (timeCount <= 100) score = 100;
		else if (timeCount <= 200) score = 80;
		else if (timeCount <= 300) score = 60;
		else if (timeCount <= 600) score = 40;
		else score = 30;
		// The cast truncates, so 1.2 times 30 adds 36.
		points += (int)(comboFactor * score);
		updatePoints();
		
		// 仕分け完了
		classified++;
		// Reached only by correct drops, so the round ends exactly when the last item is sorted.
		if (classified == trashNumber1 + trashNumber2) {
			clear();
		}
	}
	
	/**
	 * Score multiplier: 1.0 normally, 1.2 while a combo chain lasts. It is reset by prepare and
	 * comboEnd.
	 */
	private float comboFactor;
	/**
	 * Ends the round. It stops the clock and combo timers, adds the score to the stored
	 * "totalPoints", and fades in the blocking sheet and result popup with the final time, score
	 * and new total.
	 */
	private void clear() {
		
		// タイムカウンタ停止
		timer.cancel();
		// Nulling the clock here works with onDestroy, which cancels only non-null timers.
		timer = null;
		if (comboTimer != null) {
			comboTimer.cancel();
			comboTimer = null;
		}
		
		// トータルポイント
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		// A missing total starts from 0. commit writes the new total before the popup shows it.
		long totalPoints = pref.getLong("totalPoints", 0) + points;
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("totalPoints", totalPoints);
		editor.commit();
		
		// ポップアップ
		sheet2View.setVisibility(View.VISIBLE);
		// The clickable sheet covers the stage, so the remaining hidden items cannot be touched
		// behind the popup.
		sheet2View.setClickable(true);
		clearView.setVisibility(View.VISIBLE);
		clearTimeLabel.setText(timeLabel.getText());
		clearPointsLabel.setText(pointsLabel.getText());
		clearTotalPointsLabel.setText(totalPoints + "");
		// One fade-in object runs on both the sheet and the popup. Fill-after keeps them visible
		// until retry clears it.
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		sheet2View.startAnimation(animation);
		clearView.startAnimation(animation);
	}
	
	/**
	 * Breaks a combo chain. The null check makes it do nothing when no window is open, so it can
	 * be called both from the window's timer and from showNG.
	 */
	private void comboEnd() {
		// When called from the timer, the timer has already fired, so cancelling it only releases
		// its thread before the reset.
		if (comboTimer != null) {
			comboTimer.cancel();
			comboTimer = null;
			comboFactor = 1.0f;
			comboCount = 0;
		}
	}
	
	/**
	 * Handles a wrong drop: hides OK and the star, flashes NG for 300 ms before a 200 ms fade,
	 * breaks any combo and takes 100 points.
	 */
	private void showNG() {
		
		mainActivity.soundPlay("NG");
		
		// アニメーションクリア
		okImageView.clearAnimation();
		ngImageView.clearAnimation();
		starImageView.clearAnimation();
		
		// OK・星非表示
		okImageView.setVisibility(View.INVISIBLE);
		starImageView.setVisibility(View.INVISIBLE);
		
		// アニメーション
		ngImageView.setVisibility(View.VISIBLE);
		ngImageView.setAlpha(255);
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(200);
				animation.setFillAfter(true);
				ngImageView.startAnimation(animation);
			}
		}, 300);
		
		// カウンタ停止
		comboEnd();
		
		// 減点
		points = points - 100;
		// The score is clamped at zero; for example, 60 points minus 100 leaves 0.
		points = (points < 0 ? 0 : points);
		updatePoints();
	}
	
	/**
	 * Removes every item of the finished round from the stage, clears the fill-after fades on the
	 * popup and its sheet, and builds a fresh round through prepare.
	 */
	private void retry() {
		
		// 削除
		for (int i = 0; i < trashes.size(); i++)
			stageView.removeView(trashes.get(i));
		
		// ポップアップ
		clearView.clearAnimation();
		// Without clearing these fill-after animations, the popup and sheet would keep their
		// faded-in state into the new round.
		sheet2View.clearAnimation();
		
		// 準備
		prepare();
	}
	
	/**
	 * Sets the activity flag before closing this screen, so the activity can open the collection
	 * once the screen is removed.
	 */
	private void toCollection() {
		mainActivity.openCollection = true;
		mainActivity.removeModal(this);
	}
}
