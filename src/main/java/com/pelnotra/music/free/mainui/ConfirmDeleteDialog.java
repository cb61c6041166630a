/*
 * A delete confirmation dialog with an optional checkbox whose state the caller reads through
 * isChecked. The continue button runs the callback set by setCallback and then dismisses the
 * dialog, while the stop button only dismisses it. Statistic events are reported when the dialog
 * starts, when the checkbox is toggled and when deletion is confirmed.
 */
package com.pelnotra.music.free.mainui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class ConfirmDeleteDialog extends Dialog implements View.OnClickListener {
    private ConfirmCallback callback = null;
    private View checkBox;
    private boolean showCheckBox;

    public ConfirmDeleteDialog(Context context, String title, String subtitle, boolean showCheckBox) {
        super(context, R.style.My_Dialog);

        this.showCheckBox = showCheckBox;
        //初始化view
        initViews(title, subtitle);
    }

    private void initViews(String title, String subtitle) {
        setContentView(R.layout.view_dialog_confirm_del_local);

        CustomFontTextView btnStop = ((CustomFontTextView) findViewById(R.id.btn_stop));
        btnStop.setOnClickListener(this);
        CustomFontTextView btnCont = ((CustomFontTextView) findViewById(R.id.btn_continue));
        btnCont.setOnClickListener(this);

        // The title view is made visible only when a title is given.
        if(title!=null) {
            CustomFontTextView tvDialogTitle = (CustomFontTextView) findViewById(R.id.title_textview);
            tvDialogTitle.setVisibility(View.VISIBLE);
            tvDialogTitle.setText(title);
        }

        CustomFontTextView tvDialogSubtitle = (CustomFontTextView) findViewById(R.id.subtitle_textview);
        tvDialogSubtitle.setText(subtitle);

        checkBox = findViewById(R.id.checkbox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportNumberEvent("v2ac", "v2ddcc", 1);
                // The selected state serves as the checked state that isChecked returns.
                v.setSelected(!v.isSelected());
            }
        });
        // With the checkbox shown the subtitle is hidden, and without it the subtitle is shown, so
        // only one of the two appears.
        int visibility = showCheckBox? View.VISIBLE: View.GONE;
        findViewById(R.id.checkbox_area).setVisibility(visibility);
        visibility = showCheckBox? View.GONE: View.VISIBLE;
        tvDialogSubtitle.setVisibility(visibility);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatReporter.reportNumberEvent("v2ac", "v2dds", 1);
        // Reported each time the dialog starts, with an extra event when the checkbox is offered.
        if(showCheckBox)
            StatReporter.reportNumberEvent("v2ac", "v2ddcs", 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop:
                this.dismiss();
                break;
            case R.id.btn_continue:
                // callback starts null, so setCallback must be called before the continue button
                // can be pressed.
                callback.onConfirm();
                StatReporter.reportNumberEvent("v2ac", "v2dddc", 1);
                this.dismiss();
                break;
            default:
                break;
        }
    }

    public interface ConfirmCallback {
        void onConfirm();
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    public boolean isChecked() {
        return checkBox.isSelected();
    }
}
