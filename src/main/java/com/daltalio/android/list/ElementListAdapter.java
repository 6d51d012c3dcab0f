/*
 * Renders a folder's rows, each with the item's title, a square thumbnail and an arrow, and
 * recolours a row while it is touched. getView reads each row's data map back from the ListView.
 * It records the row's title, row and arrow views so setRowSelected can restyle that position
 * later. CBListViewActivity calls setRowSelected and setAllSelected to clear highlights on clicks
 * and finger lifts.
 */
package com.daltalio.android.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.daltalio.android.R;
import com.daltalio.android.data.xml.CBELFolder;
import com.daltalio.android.data.xml.ListItem;
import com.daltalio.android.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Builds each row by hand and caches thumbnails and row views per position. Rows are never
 * recycled; the thumbnail cache keeps the first bitmap and the view caches the latest view made
 * at each position.
 */
public class ElementListAdapter extends SimpleAdapter {
	/**
	 * Edge length in pixels of every thumbnail. Thumbnails are scaled square whatever their aspect
	 * ratio.
	 */
	private final int thumbnailSize = 100;
	private Context context;
	LayoutInflater inflater;
	CBELFolder folder;
	SparseArray<Bitmap> thumbnailCache = null;
	SparseArray<View> rowViews = null;
	SparseArray<TextView> titleViews = null;
	SparseArray<ImageView> arrowViews = null;

	public ElementListAdapter(Context fromContext, CBELFolder folder) {
		this(fromContext, folder, R.layout.list_row, new String[] { "LIST_TITLE" }, new int[] { R.id.CBListTitle });
		this.context = fromContext;
	}

	public ElementListAdapter(Context fromContext, CBELFolder folder, int rowId, String[] tag, int[] rowIds) {
		// folder.getListItems() supplies the row maps that getView and the activity read back
		// through getItemAtPosition.
		super(fromContext, folder.getListItems(), rowId, tag, rowIds);
		this.context = fromContext;
		this.folder = folder;
	}

	/**
	 * Scales to thumbnailSize and blends in list_map_overlay with a transparent colour argument.
	 * It then blends list_map_mask with white. Used for map rows and the fallback image.
	 */
	private Bitmap makeOverlaidThumbnail(Bitmap thumb) {
		thumb = Bitmap.createScaledBitmap(thumb, thumbnailSize, thumbnailSize, false);
		Bitmap listMapBg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.list_map_overlay), thumbnailSize, thumbnailSize, false);
		thumb = AppUtils.blendBitmaps(thumb, listMapBg, Color.TRANSPARENT, true);
		Bitmap listMapBdr = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.list_map_mask), thumbnailSize, thumbnailSize, false);
		thumb = AppUtils.blendBitmaps(thumb, listMapBdr, Color.WHITE);
		return thumb;
	}

	/**
	 * Same as makeOverlaidThumbnail without the overlay step; used for tag rows.
	 */
	private Bitmap makeThumbnail(Bitmap thumb) {
		thumb = Bitmap.createScaledBitmap(thumb, thumbnailSize, thumbnailSize, false);
		Bitmap listMapBg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.list_map_mask), thumbnailSize, thumbnailSize, false);
		thumb = AppUtils.blendBitmaps(thumb, listMapBg, Color.WHITE);
		return thumb;
	}

	public void setAllSelected(boolean selected) {
		// no rows have been built yet
		if (titleViews == null)
			return;
		// Runs on every finger lift over the list.
		for (int i = 0; i < titleViews.size(); i++) {
			setRowSelected(selected, i);
		}
	}

	/**
	 * Needs a row already built by getView at this position, since all three caches are filled
	 * there. Selecting shows the down gradient and arrow, and white text through the title's
	 * colour list. Deselecting restores the up gradient, the up arrow and black text.
	 */
	public void setRowSelected(boolean selected, int position) {
		if (selected) {
			titleViews.get(position).setSelected(true);
			rowViews.get(position).setBackgroundResource(R.xml.list_bg_dwn_gradient);
			arrowViews.get(position).setImageResource(R.drawable.list_bg_arrow_dwn);
		} else {
			titleViews.get(position).setSelected(false);
			rowViews.get(position).setBackgroundResource(R.xml.list_bg_up_gradient);
			arrowViews.get(position).setImageResource(R.drawable.list_bg_arrow_up);
		}
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		inflater = LayoutInflater.from(this.context);
		if (this.thumbnailCache == null)
			thumbnailCache = new SparseArray<Bitmap>();
		// The row is not attached to parent; the ListView adds the returned view itself.
		final View viewRow = inflater.inflate(R.layout.list_row, parent, false);
		viewRow.setBackgroundResource(R.xml.list_bg_selector);
		// parent must be the ListView, since the row's data map is read back from it.
		Map<String, Object> data = (Map<String, Object>) ((ListView) parent).getItemAtPosition(position);
		
		ListItem item = (ListItem) data.get("LIST_ELEMENT");
		final TextView titleView = (TextView) viewRow.findViewById(R.id.CBListTitle);
		titleView.setText(item.getTitle());

		ImageView imgView = (ImageView) viewRow.findViewById(R.id.CBListThumbnail);
		// A cached bitmap skips both the item's thumbnail lookup and the blending.
		Bitmap thumb = thumbnailCache.get(position);
		if (thumb == null) {
			thumb = item.getThumbnail();
			if (thumb != null) {
				if (data.containsKey("LIST_TAG_DATA")) {
					thumb = makeThumbnail(thumb);

				} else {
					thumb = makeOverlaidThumbnail(thumb);
				}

			} else {
				// Items without a thumbnail use the bundled images/list_map.png, overlaid like a
				// map row.
				try (InputStream in = this.context.getResources().getAssets().open("images/list_map.png")) {
					thumb = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				}
				thumb = makeOverlaidThumbnail(thumb);

			}
			thumbnailCache.put(position, thumb);
		}

		imgView.setImageBitmap(thumb);

		final ImageView arrowView = ((ImageView) viewRow.findViewById(R.id.CBListArrow));
		arrowView.setImageResource(R.drawable.list_bg_arrow_up);
		// The first state matches selected rows and gives white text. The negated attribute
		// matches unselected rows and gives black.
		titleView.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, { -android.R.attr.state_selected }, }, new int[] { Color.WHITE,
				Color.BLACK,

		}));

		viewRow.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move highlight the row; up, cancel and any other action remove the
				// highlight. Returning false leaves the event for the list's own touch and click
				// handling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE: {
					setRowSelected(true, position);
					break;
				}
				default: {
					setRowSelected(false, position);
				}
				}
				return false;
			}
		});

		// These caches are created here, so they stay null until the first row is built. The touch
		// listener above runs only after they exist.
		if (rowViews == null)
			rowViews = new SparseArray<View>();
		if (titleViews == null)
			titleViews = new SparseArray<TextView>();
		if (arrowViews == null)
			arrowViews = new SparseArray<ImageView>();

		// The latest view built for each position is stored, so selection changes go to the row
		// shown on screen.
		rowViews.put(position, viewRow);
		titleViews.put(position, titleView);
		arrowViews.put(position, arrowView);

		return viewRow;
	}

}
