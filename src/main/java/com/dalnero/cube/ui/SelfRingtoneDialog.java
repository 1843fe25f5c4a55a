/*
 * Presents a choice of up to four ringtones plus a cancel action, marking the one currently
 * selected. The constructor takes the selected index and how many ringtones are offered, and
 * callers register one listener per row and one for cancel before showing. On first show, onCreate
 * inflates the layout, stores the current night mode in SharedPreferencesHelper, looks up the
 * views, hides the fourth row when fewer than four are offered and wires every clickable part of
 * each row to that row's listener. show() then makes the selected row's check image visible. The
 * dialog never dismisses itself on a click; the listeners decide what happens next.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfRingtoneDialog extends Dialog {

    private static final String TAG = "SelfRingtoneDialog";
    private Context mContext;

    private TextView no;
    /**
     * Each row has its own single-method listener type, so a caller can give every row a different
     * handler. Any listener left null makes that row's taps do nothing.
     */
    private onRingtone1OnclickListener onRingtone1OnclickListener;

    private onRingtone2OnclickListener onRingtone2OnclickListener;

    private onRingtone3OnclickListener onRingtone3OnclickListener;

    private onRingtone4OnclickListener onRingtone4OnclickListener;

    private onNoOnclickListener onNoclickListener;

    private RelativeLayout ringtone1_layout;
    private RelativeLayout ringtone2_layout;
    private RelativeLayout ringtone3_layout;
    private RelativeLayout ringtone4_layout;

    private TextView ringtone1_txt;
    private TextView ringtone2_txt;
    private TextView ringtone3_txt;
    private TextView ringtone4_txt;

    private ImageView ringtone1_img;
    private ImageView ringtone2_img;
    private ImageView ringtone3_img;
    private ImageView ringtone4_img;

    /**
     * Zero-based position of the selected ringtone: values 0 to 3 map to rows one to four in
     * show(), and any other value marks no row.
     */
    private int ringtone_index;
    /**
     * Number of ringtones offered. It is only compared with 4, so any value below 4 hides the
     * fourth row and 4 or more shows all four, while rows one to three are always shown.
     */
    private int max;

    /**
     * Despite its parameter name, this registers the cancel handler that the no button runs.
     */
    public void setNoOnclickListener(onNoOnclickListener yesOnclickListener) {
        this.onNoclickListener = yesOnclickListener;
    }

    public void setRingtone1Listener(onRingtone1OnclickListener onRingtoneOnclickListener){
        this.onRingtone1OnclickListener = onRingtoneOnclickListener;
    }

    public void setRingtone2Listener(onRingtone2OnclickListener onRingtoneOnclickListener){
        this.onRingtone2OnclickListener = onRingtoneOnclickListener;
    }

    public void setRingtone3Listener(onRingtone3OnclickListener onRingtoneOnclickListener){
        this.onRingtone3OnclickListener = onRingtoneOnclickListener;
    }

    public void setRingtone4Listener(onRingtone4OnclickListener onRingtoneOnclickListener){
        this.onRingtone4OnclickListener = onRingtoneOnclickListener;
    }

    public SelfRingtoneDialog(Context context ,int ringtone_index,int max) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.ringtone_index = ringtone_index;
        this.max = max;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_ringtone_dialog_layout);
        // Touches outside the dialog do not close it. Cancelable is not changed here, so the back
        // key still can.
        setCanceledOnTouchOutside(false);

        // The masked night bits are saved as a boolean for later colour choices; an undefined mode
        // matches no case and leaves the stored value untouched. Nothing in this class reads the
        // flag back.
        int i = MyApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        LogUtils.i("当前模式",i+"");
        switch (i) {
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
        break;
            case Configuration.UI_MODE_NIGHT_YES:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
        break;
        }

        // initView must run first, because initEvent attaches listeners to the fields it fills and
        // would otherwise hit null references.
        initView();
        initData();
        initEvent();
    }


    private void initEvent() {
        // With no listener the tap is ignored, and the dialog is not dismissed here either.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onNoclickListener != null) {
                    onNoclickListener.onNoClick();
                }
            }
        });

        // The row container, its label and its check image each get a listener, so a tap anywhere
        // on the row reaches the same callback even if a child view consumes its own click.
        ringtone1_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone1OnclickListener!=null){
                    onRingtone1OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone1_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone1OnclickListener!=null){
                    onRingtone1OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone1_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone1OnclickListener!=null){
                    onRingtone1OnclickListener.onRingtoneClick();
                }
            }
        });

        // Row two repeats the same three-way wiring and calls only the second listener.
        ringtone2_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone2OnclickListener!=null){
                    onRingtone2OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone2_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone2OnclickListener!=null){
                    onRingtone2OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone2_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone2OnclickListener!=null){
                    onRingtone2OnclickListener.onRingtoneClick();
                }
            }
        });

        // Row three uses the same pattern, routed to the third listener.
        ringtone3_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone3OnclickListener!=null){
                    onRingtone3OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone3_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone3OnclickListener!=null){
                    onRingtone3OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone3_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone3OnclickListener!=null){
                    onRingtone3OnclickListener.onRingtoneClick();
                }
            }
        });

        // Row four is wired even when initView has hidden it. A view with GONE visibility receives
        // no taps, so in that case this listener never fires.
        ringtone4_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone4OnclickListener!=null){
                    onRingtone4OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone4_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone4OnclickListener!=null){
                    onRingtone4OnclickListener.onRingtoneClick();
                }
            }
        });

        ringtone4_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone4OnclickListener!=null){
                    onRingtone4OnclickListener.onRingtoneClick();
                }
            }
        });

    }

    private void initData() {
    }

    /**
     * Each row has three ids: the layout, the txt label and a ringtone button id whose view is
     * kept in the matching img field.
     */
    private void initView() {
        no = findViewById(R.id.no);
        ringtone1_layout = findViewById(R.id.ringtone1_layout);
        ringtone2_layout = findViewById(R.id.ringtone2_layout);
        ringtone3_layout = findViewById(R.id.ringtone3_layout);
        ringtone4_layout = findViewById(R.id.ringtone4_layout);

        ringtone1_txt = findViewById(R.id.ringtone1_txt);
        ringtone2_txt = findViewById(R.id.ringtone2_txt);
        ringtone3_txt = findViewById(R.id.ringtone3_txt);
        ringtone4_txt = findViewById(R.id.ringtone4_txt);

        ringtone1_img = findViewById(R.id.ringtone1_button);
        ringtone2_img = findViewById(R.id.ringtone2_button);
        ringtone3_img = findViewById(R.id.ringtone3_button);
        ringtone4_img = findViewById(R.id.ringtone4_button);

        // Hides both the fourth row and its divider so the list ends after row three. For example,
        // max 3 leaves rows one to three, while max 4 or 5 shows all four.
        if (max < 4){
            ringtone4_layout.setVisibility(View.GONE);
            findViewById(R.id.divide_4_ringtone).setVisibility(View.GONE);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every callback takes no arguments, so a handler cannot tell which part of a row was tapped,
     * only which row.
     */
    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onRingtone1OnclickListener {
        public void onRingtoneClick();
    }

    public interface onRingtone2OnclickListener {
        public void onRingtoneClick();
    }

    public interface onRingtone3OnclickListener {
        public void onRingtoneClick();
    }

    public interface onRingtone4OnclickListener {
        public void onRingtoneClick();
    }

    @Override
    public void show() {
        // Calling super.show() first matters: on the first show it runs onCreate, so the image
        // fields exist before the switch below uses them.
        super.show();
        // This only ever turns one image on and hides none. Index 2, for example, makes
        // ringtone3_img visible and leaves the other three as they were.
        switch (ringtone_index){
            case 0:
                ringtone1_img.setVisibility(View.VISIBLE);
                break;
            case 1:
                ringtone2_img.setVisibility(View.VISIBLE);
                break;
            case 2:
                ringtone3_img.setVisibility(View.VISIBLE);
                break;
            case 3:
                ringtone4_img.setVisibility(View.VISIBLE);
                break;
        }
    }
}
