/*
 * Cells of a grid screen, each of which opens the gallery or camera and then shows whatever image
 * bytes the form data holds under its gid and key. pick records the tapped cell in both picked and
 * imagePickerSettings and stores the adapter in GlobalSettings, where the settings, filters and
 * action can be read after the pick. getView rebuilds each cell from the form data on every call.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cells of an image picker screen, one per element. A cell picks an image from the gallery
 * (or the camera with cam=yes) into the form field gid/key, and shows it once MainActivity has
 * saved it: ir limits its size, ie sends it through the editor first (then irw/irh size it and
 * filters lists the editor's tools), soi keeps the original as key-original. The cell's action
 * runs after the save.
 */
public class ImagePickerAdapter extends BaseAdapter {

	public HashMap<String, Object> imagePickerSettings = null;

	private GenericViewController view;
	private ArrayList<HashMap<String, Object>> cells;
	// the cell being picked: MainActivity clears imagePickerSettings before its action runs
	private HashMap<String, Object> picked = null;

	public ImagePickerAdapter(GenericViewController view, ArrayList<HashMap<String, Object>> cells) {
		this.view = view;
		this.cells = cells;
	}

	// Gallery is request 11, camera 21
	public void pick(int position) {
		// Both fields point at the same cell map, so clearing imagePickerSettings still leaves
		// picked for the later action.
		picked = imagePickerSettings = cells.get(position);
		// A single static slot, so only the most recently tapped adapter is held there.
		GlobalSettings.imagePickerAdapter = this;
		// Only the exact string "yes" picks the camera; any other value, or none, opens the
		// gallery.
		if (GenericViewController.getVarValueString(picked, picked, "cam", "no").equals("yes"))
			view.parentActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 21);
		else
			view.parentActivity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 11);
	}

	/**
	 * Reads picked because imagePickerSettings may already be null here; picked is still null if
	 * pick was never called.
	 */
	public void performActionImagePicker() {
		ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(picked), view);
	}

	public String[] getFiltersImagePicker() {
		// Example: "crop::rotate" gives {"crop", "rotate"}; with no filters value the result is
		// null, not an empty array.
		String filters = GenericViewController.getVarValueString(imagePickerSettings, null, "filters", null);
		return filters != null ? filters.split("::") : null;
	}

	public int getCount() {
		return cells.size();
	}

	public Object getItem(int position) {
		return cells.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// The saved image (h points high, on bc) above the title t
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> cell = cells.get(position);
		// A new layout is built on every call, and convertView is ignored, so no cell view is
		// reused.
		LinearLayout layout = new LinearLayout(view.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(view.getContext());
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(cell, cell, "bc", "dddddd")));
		// Form data is looked up by the cell's gid, and the key is "default" when the cell gives
		// none.
		Object saved = UtilitiesClass.dataForForm(GenericViewController.getString(cell, "gid")).get(GenericViewController.getVarValueString(cell, cell, "key", "default"));
		// Any other value, including a missing entry, leaves only the bc background; bytes that
		// don't decode give a null bitmap.
		if (saved instanceof byte[])
			image.setImageBitmap(BitmapFactory.decodeByteArray((byte[]) saved, 0, ((byte[]) saved).length));
		layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GenericViewController.getVarValueIntegerRatio(cell, cell, "h", 100)));
		TextView title = new TextView(view.getContext());
		title.setText(GenericViewController.getVarValueLocalizedString(cell, cell, "t", ""));
		layout.addView(title);
		return layout;
	}
}
