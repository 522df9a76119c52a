/*
 * Binds saved cars to plain search-result rows that show plate number, driver name, driver phone,
 * vehicle model and length, with no buttons or click handling. The three-argument constructor
 * takes a search string, and each space-separated token of it that is found in those five texts is
 * colored red. The list is replaced through setList, which does not refresh the view, or setData,
 * which invalidates the adapter.
 */
package com.lornera.wuliubao.control.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;

import java.util.List;

public class FavoriteCarMapAdapter extends BaseAdapter {
	private Context context;
	private List<FavoriteCarParserBean> list;
	TextView numTV, nameTV, typeTV, lengthTV, phoneTV;
	/**
	 * When null or empty, highlighting is skipped entirely.
	 */
	private String searchStr;
	/**
	 * Does not notify the view; setData does.
	 */
	public void setList(List<FavoriteCarParserBean> list) {
		this.list = list;
	}

	public FavoriteCarMapAdapter(Context context,List<FavoriteCarParserBean> list) {
    	this.context = context;
    	this.list = list;
    }
	
	public FavoriteCarMapAdapter(Context context,List<FavoriteCarParserBean> list, String search) {
		this.searchStr = search;
    	this.context = context;
    	this.list = list;
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public FavoriteCarParserBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			// Reuses a recycled row when there is one; otherwise it inflates
			// favorite_car_search_item with no parent.
			convertView = View.inflate(context, R.layout.favorite_car_search_item, null);
		}
		
		numTV = (TextView) convertView.findViewById(R.id.favorite_car_item_num);
		nameTV = (TextView) convertView.findViewById(R.id.favorite_car_item_name);
		typeTV = (TextView) convertView.findViewById(R.id.favorite_car_item_type);
		lengthTV = (TextView) convertView.findViewById(R.id.favorite_car_item_length);
		phoneTV = (TextView) convertView.findViewById(R.id.favorite_car_item_phone);
		
		FavoriteCarParserBean itemBean = getItem(position);
		
		numTV.setText(itemBean.getPlateNumber());
		nameTV.setText(itemBean.getDriverName());
		phoneTV.setText(itemBean.getDriverPhone());
		// high_sided, flatbed and van map to their labels, and null or any other code becomes
		// "其他". Unlike FavoriteCarAdapter, the model is shown without a label prefix, so tokens
		// match only the value.
		String modelStr=itemBean.getModel();
		
		if (modelStr!=null) {
			if (modelStr.equals("high_sided")) {
				modelStr="高栏";
			}else if (modelStr.equals("flatbed")) {
				modelStr="平板";
			}else if (modelStr.equals("van")) {
				modelStr="箱式";
			}else{
				modelStr="其他";
			}
		}else{
			modelStr="其他";
		}
		

		typeTV.setText(modelStr);
		lengthTV.setText(itemBean.getLength()+"米");
		
		// Example: with searchStr "张 138", name "张三" gets red over characters 0 to 1 and phone
		// "13800000000" over 0 to 3. Only the first occurrence in each text is colored.
		if (searchStr != null && !"".equals(searchStr)) {
			String[] strs = searchStr.split(" ");
			for (int i = 0; i < strs.length; i++) {
				String tmpStr = strs[i];
				// The plate check upper-cases the token, so lower-case input still matches an
				// upper-case plate.
				if (numTV.getText().toString().contains(tmpStr.toUpperCase())) {
					// Wrapping getText() keeps spans from earlier tokens, so several tokens can
					// highlight the same field.
					SpannableStringBuilder style = new SpannableStringBuilder(
							numTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							numTV.getText()
									.toString()
									.indexOf(
											tmpStr.toUpperCase()),
							numTV.getText()
									.toString()
									.indexOf(
											tmpStr.toUpperCase())
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					numTV.setText(style);
				}
				if (nameTV.getText().toString()
						.contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							nameTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							nameTV.getText()
									.toString()
									.indexOf(tmpStr),
							nameTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					nameTV.setText(style);
				}

				if (typeTV.getText().toString()
						.contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							typeTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							typeTV.getText()
									.toString()
									.indexOf(tmpStr),
							typeTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					typeTV.setText(style);
				}

				// The length text ends with the unit "米", so a token containing it can match
				// there.
				if (lengthTV.getText().toString()
						.contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							lengthTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							lengthTV.getText()
									.toString()
									.indexOf(tmpStr),
							lengthTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					lengthTV.setText(style);
				}
				
				// The phone text is the raw getDriverPhone() value set above, so digits match
				// exactly.
				if (phoneTV.getText().toString()
						.contains(tmpStr)) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							phoneTV.getText());
					style.setSpan(
							new ForegroundColorSpan(Color.RED),
							phoneTV.getText()
									.toString()
									.indexOf(tmpStr),
							phoneTV.getText()
									.toString()
									.indexOf(tmpStr)
									+ tmpStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					phoneTV.setText(style);
				}
			}
		}
		// Replaces the top and bottom padding with Utility.dip2px(context, 5) and keeps the
		// existing left and right padding.
		convertView.setPadding(convertView.getPaddingLeft(), Utility.dip2px(context, 5), convertView.getPaddingRight(), Utility.dip2px(context, 5));
		return convertView;
	}

	/**
	 * Invalidates the adapter after swapping the list, so every visible row is rebound.
	 */
	public void setData(List<FavoriteCarParserBean> searchList) {
		this.list = searchList;
		notifyDataSetInvalidated();
	}

}
