/*
 * A grid screen whose elements become image picker cells; tapping a cell starts that cell's pick.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.minevel.Main.MainActivity;

/* Screen type "imagepicker": its elements as a grid of image picker cells, "cols" columns (default 2) */
public class ImagePickerViewController extends GenericViewController {

	public ImagePickerViewController(Context context) {
		super(context);
	}

	public ImagePickerViewController(MainActivity context, Intent intent) {
		super(context, intent);
	}

	@Override
	public View initializeChild() {
		GridView grid = new GridView(getContext());
		// The column count comes from the screen's configs, and is 2 when cols is absent.
		grid.setNumColumns(getVarValueInteger(configs, configs, "cols", 2));
		// The cast in the handler relies on configureChild having set an ImagePickerAdapter on
		// this grid.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ImagePickerAdapter) parent.getAdapter()).pick(position);
			}
		});
		return grid;
	}

	/**
	 * Assumes childView is the GridView built in initializeChild; each element becomes one cell.
	 */
	@Override
	public void configureChild() {
		((GridView) childView).setAdapter(new ImagePickerAdapter(this, elements));
	}
}
