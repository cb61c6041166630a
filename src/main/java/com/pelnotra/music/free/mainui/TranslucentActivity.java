/*
 * Screen with no layout of its own that asks PlayerClient to play the next track through
 * UiUtils.checkNetwork. It closes straight away when that check returns true; otherwise it closes
 * when the dismiss listener passed to the check fires.
 */
package com.pelnotra.music.free.mainui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.pelnotra.music.free.base.BaseActivity;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.utils.UiUtils;

public class TranslucentActivity extends BaseActivity {

	private PlayerClient playerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPlayer();
		if (UiUtils.checkNetwork(this, new UiUtils.ActionCallback() {
			@Override
			public void onAction() {
				playerManager.playNext();
			}
		}, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		})) {
			finish();
		}
	}

	void initPlayer() {
		playerManager = PlayerClient.getInstance();
	}
}
