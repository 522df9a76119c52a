/*
 * Adapts a string array to rows of the menu_item layout, one text per row, for list popups.
 */
package com.lornera.wuliubao.control.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornera.wuliubao.R;

/**
 * 下拉菜单的列表适配器：第 i 行显示 items[i]
 */
public class MenuItemAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final String[] items;

	public MenuItemAdapter(Context context, String[] items) {
		this.inflater = LayoutInflater.from(context);
		// A null array becomes an empty one, so getCount returns 0 instead of throwing.
		this.items = items == null ? new String[0] : items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView nameTV;
		// A new row stores its TextView as the tag, so recycled rows skip findViewById; any
		// convertView passed in must therefore come from this adapter.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_item, parent, false);
			nameTV = (TextView) convertView.findViewById(R.id.name_tv);
			convertView.setTag(nameTV);
		} else {
			nameTV = (TextView) convertView.getTag();
		}
		nameTV.setText(items[position]);
		return convertView;
	}
}
