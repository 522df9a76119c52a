/*
 * Binds a list of order beans to rows of the order_item layout. Each row shows the order date, the
 * origin and destination area names looked up through Utility.getCity, and a badge chosen from the
 * order state. The list is read on every getCount and getItem call, so a list passed to setList
 * shows once the list view asks for its rows again.
 */
package com.lornera.wuliubao.control.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.OrderListParserBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Backing data that getCount, getItem and getView all read directly, so it must not be null
	 * when the list view asks for rows.
	 */
	private List<OrderListParserBean> list;
	/**
	 * Shared formatter for row dates: a four-digit year, then a two-digit month and day, each
	 * followed by its Chinese unit character.
	 */
	private SimpleDateFormat sdf;
	
	

	public void setList(List<OrderListParserBean> list) {
		this.list = list;
	}

	public OrderAdapter(Context context,List<OrderListParserBean> list) {
		super();
		this.context = context;
		this.list=list;
		sdf=new SimpleDateFormat("yyyy年MM月dd日");
	}
	public OrderAdapter(Context context,List<OrderListParserBean> list,Handler mHandler) {
		super();
		this.context = context;
		this.list=list;
		sdf=new SimpleDateFormat("yyyy年MM月dd日");
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public OrderListParserBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so a row's id changes when the list is replaced or
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list view has no recycled row to hand over; a recycled
		// row has its texts rewritten below.
		if (convertView==null) {
			convertView=View.inflate(context, R.layout.order_item, null);
		}
		
		TextView tvOrderTime=(TextView) convertView.findViewById(R.id.tv_order_date);
		TextView tvOrdetails=(TextView) convertView.findViewById(R.id.tv_order_details);
		TextView tvOrdetails1=(TextView) convertView.findViewById(R.id.tv_order_details2);
		TextView tvComfimation=(TextView) convertView.findViewById(R.id.iv_confirmation);
		ImageView ivRace=(ImageView) convertView.findViewById(R.id.iv_race);
		OrderListParserBean itemBean=getItem(position);
		//设置时间
		tvOrderTime.setText(sdf.format(new Date(itemBean.getTime())));
		//设置起始区县
		tvOrdetails.setText(Utility.getCity(context,itemBean.getFromAreaCode()));
		tvOrdetails1.setText(Utility.getCity(context,itemBean.getToAreaCode()));
		// The race icon is hidden on every row, recycled or new.
		ivRace.setVisibility(View.GONE);
		// Each of the five known states maps to its own badge drawable; a state outside these five
		// leaves the badge background as it was.
		if (itemBean.getState().equals("closed")) {
			tvComfimation.setBackgroundResource(R.drawable.icon_order_cancel);
		}else if(itemBean.getState().equals("completed")){
			tvComfimation.setBackgroundResource(R.drawable.icon_order_complete);
		}else if(itemBean.getState().equals("publishing")){
			tvComfimation.setBackgroundResource(R.drawable.icon_order_publishing);
		}else if(itemBean.getState().equals("underway")){
			tvComfimation.setBackgroundResource(R.drawable.icon_order_doing);
		}else if(itemBean.getState().equals("confirming")){
			tvComfimation.setBackgroundResource(R.drawable.icon_order_querening);
		}
		
		return convertView;
	}

}
