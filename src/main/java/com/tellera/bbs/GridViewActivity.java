/*
 * Lets the user pick up to 10 JPEG images from the device gallery, shown as a grid of micro
 * thumbnails sorted by display name. Images whose ids come from DataBox.getData(1) start checked,
 * and the limit also counts the paths already in DataBox.getBitPaths(). Selection lives in three
 * structures kept in step: state maps grid position to checked, thumidList holds one
 * position→image id map per selected image, and tempList holds one position→file path map. Finish
 * returns result code 10 and passes both lists to DataBox.putData; back simply closes.
 */
package com.tellera.bbs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.data.element.DataBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GridViewActivity extends TelleraBBSActivity {

	private GridView gridView;
	private GridAdapter adapter;
	private Button finishBtn;
	private ArrayList<HashMap<String, String>> hashList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<Integer, String>> tempList = new ArrayList<HashMap<Integer, String>>();
	private ArrayList<HashMap<Integer, String>> thumidList = new ArrayList<HashMap<Integer, String>>();
	private ArrayList<String> alist = new ArrayList<String>();
	private HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gridview_activity);

		Button backBtn = (Button) findViewById(R.id.camera_cancel_btn);
		backBtn.setBackgroundResource(R.drawable.qx);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GridViewActivity.this.finish();
			}
		});
		finishBtn = (Button) findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent();
				// The caller receives result code 10 with an empty Intent; the selection itself
				// goes through DataBox, not the Intent.
				GridViewActivity.this.setResult(10, it);
				GridViewActivity.this.finish();

				// finish() only schedules the close, so this still runs within the same click.
				DataBox.putData(thumidList, tempList);
			}
		});
		gridView = (GridView) findViewById(R.id.photo_grid);
		// Ids of images chosen earlier; the adapter constructor uses them to pre-check matching
		// grid cells.
		alist = DataBox.getData(1);
		getThumbnailImage();
	}

	private void getThumbnailImage() {
		ContentResolver mResolver = getContentResolver();

		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String projection[] = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
		String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
		String[] selectionArg = { "image/jpeg" };
		// Only image/jpeg rows are returned, ordered by DISPLAY_NAME, so grid positions follow
		// that order.
		Cursor cursor = mResolver.query(uri, projection, selection, selectionArg, MediaStore.Images.Media.DISPLAY_NAME);
		if (cursor != null) {
			// With zero rows, moveToFirst leaves the position at 0, which equals the count, so the
			// loop body never runs; after the last row moveToNext sets the position to the count
			// and ends the loop.
			cursor.moveToFirst();
			while (cursor.getPosition() != cursor.getCount()) {
				HashMap<String, String> maps = new HashMap<String, String>();
				maps.put("imageId", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
				maps.put("imageName", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
				maps.put("imagePath", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
				hashList.add(maps);
				cursor.moveToNext();
			}
			cursor.close();
		}
		// Built only after hashList is filled, because the constructor sizes state and matches
		// preselected ids from it.
		adapter = new GridAdapter(this);
		gridView.setAdapter(adapter);
	}

	private class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		/**
		 * Every position starts unchecked, then each image whose id appears in alist is checked
		 * and added to both lists. Example: 2 preselected images plus 3 bit paths make the button
		 * read "完成 5/10".
		 */
		private GridAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			for (int i = 0; i < hashList.size(); i++) {
				state.put(i, false);
			}
			for (int i = 0; i < hashList.size(); i++) {
				HashMap<String, String> map = hashList.get(i);
				Set<String> set = map.keySet();
				// Scanning the key set for "imageId" amounts to a single lookup of that key.
				for (String key : set) {
					if (key.equals("imageId")) {
						String value = map.get(key);
						for (int j = 0; j < alist.size(); j++) {
							String id = alist.get(j);
							if (id.equals(value)) {
								state.put(i, true);

								HashMap<Integer, String> aMap = new HashMap<Integer, String>();
								HashMap<Integer, String> bMap = new HashMap<Integer, String>();
								aMap.put(i, hashList.get(i).get("imageId"));
								bMap.put(i, hashList.get(i).get("imagePath"));
								thumidList.add(aMap);
								tempList.add(bMap);
							}
						}
					}
				}
			}
			int total = thumidList.size() + DataBox.getBitPaths().size();
			finishBtn.setText("完成 " + total + "/" + 10);
		}

		@Override
		public int getCount() {
			return hashList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gridview_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.grid_image);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.grid_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ContentResolver cr = mContext.getContentResolver();
			// The thumbnail is fetched synchronously on every bind, using imageId parsed as a
			// long.
			Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr,
					Long.parseLong(hashList.get(position).get("imageId")), MediaStore.Images.Thumbnails.MICRO_KIND, null);

			holder.imageView.setImageBitmap(bitmap);
			holder.checkBox.setChecked(state.get(position));
			// A new listener is attached on each bind so a recycled cell acts on its current
			// position, not the one it was first made for.
			holder.checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unchecking removes every entry keyed by this position from both lists;
					// iterator remove() is used because the lists are being iterated.
					if (state.get(position)) {
						state.put(position, false);
						Iterator<HashMap<Integer, String>> itList = tempList.iterator();
						while (itList.hasNext()) {
							HashMap<Integer, String> haMap = itList.next();
							Set<Integer> set = haMap.keySet();
							for (Integer in : set) {
								if (in.equals(position)) {
									itList.remove();
								}
							}
						}
						itList = thumidList.iterator();
						while (itList.hasNext()) {
							HashMap<Integer, String> haMap = itList.next();
							Set<Integer> set = haMap.keySet();
							for (Integer in : set) {
								if (in.equals(position)) {
									itList.remove();
								}
							}
						}
					} else {
						// The limit counts both new picks and existing bit paths: 7 picks plus 3
						// paths is 10, so an eleventh pick is refused and stays unchecked.
						if (thumidList.size() + DataBox.getBitPaths().size() < 10) {
							HashMap<Integer, String> map = new HashMap<Integer, String>();
							HashMap<Integer, String> map2 = new HashMap<Integer, String>();
							String path = hashList.get(position).get("imagePath");
							// map holds the path and goes to tempList, map2 the id and goes to
							// thumidList, matching how the constructor fills them.
							map.put(position, path);

							String id = hashList.get(position).get("imageId");
							map2.put(position, id);

							tempList.add(map);
							thumidList.add(map2);

							state.put(position, true);
						} else {
							state.put(position, false);
							Toast.makeText(getApplicationContext(), "最多可以选择10张图片", Toast.LENGTH_SHORT).show();
						}
					}
					int total = thumidList.size() + DataBox.getBitPaths().size();
					finishBtn.setText("完成 " + total + "/" + 10);
					// The CheckBox has already toggled itself on click, so it is reset from state;
					// this undoes the tick for a pick refused at the limit.
					holder.checkBox.setChecked(state.get(position));
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			CheckBox checkBox;
		}
	}

	@Override
	public void onLoginSuccess() {

	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
