/*
 * Plain container with no behaviour: it only keeps public references to the views of one chat row,
 * so the code that fills a row sets and reads them directly. Beside the text, image and layout
 * views it has one field for each custom content view: news, mixed content, sound, file, position,
 * link and video.
 */
package com.minonix.iportal.msg.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.ItemDialogVideoLayout;

/**
 * Views of one row of a one-to-one chat, kept in the row's tag (a group chat row has the same: GroupViewHolder).
 */
public class PersonViewHolder {

	public LinearLayout timeLayout;
	public LinearLayout contentLayout;
	public LinearLayout imageLayout;
	public LinearLayout layout;
	public LinearLayout stateLayout;

	public TextView timeView;
	public TextView refusedTipTextView;
	public TextView dialogTextView;
	public TextView nameView;

	public ImageView headView;
	public ImageView footView;
	public ImageView dialogImageView;
	public ImageView sendFail;

	public View blankView;
	public ProgressBar progressBar;

	public ItemDialogNewsLayout itemNewsLayout;
	public ItemDialogMixLayout itemMixLayout;
	public ItemDialogSoundLayout itemSoundLayout;
	public ItemDialogFileLayout itemFileLayout;
	public ItemDialogPositionLayout itemPositionLayout;
	public ItemDialogLinkLayout itemLinkLayout;
	public ItemDialogVideoLayout itemVideoLayout;
}
