/*
 * A dialog with stop, continue and close controls that reports continue to a listener the caller
 * supplies. The constructor builds and wires the views at once, so the dialog is ready to show as
 * soon as it is built. Stop and close only dismiss it.
 */
package com.pelnotra.music.free.mainui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class NetworkDialog extends Dialog implements View.OnClickListener {

    private OnContinueListener listener;

    public NetworkDialog(Context context, OnContinueListener listener) {
        super(context, R.style.Network_Dialog);
        this.listener = listener;

        // Called from the constructor, so the buttons have their click handlers before the dialog
        // is ever shown.
        initViews();
    }

    private CustomFontTextView stopButton;
    private CustomFontTextView continueButton;

    void initViews() {
        setContentView(R.layout.view_dialog_net_noti);

        stopButton = (CustomFontTextView) findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(this);

        continueButton = (CustomFontTextView) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop:
                dismiss();
                break;
            case R.id.btn_continue:
                // With a null listener the continue button neither reports nor dismisses; with a
                // listener, dismissal happens only after onContinue returns.
                if (listener != null) {
                    listener.onContinue();
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    public interface OnContinueListener {
        void onContinue();
    }
}
