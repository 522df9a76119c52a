/*
 * Shows the driver attached to an order: initData reads the order as JSON from the KEY_OBJECT
 * extra, parses it with Gson, and fills the four text views found in initView with the owner's
 * name, plate, vehicle type and length.
 */
package com.lornera.wuliubao.view.activity;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.OrderParserBean;

public class DriverInfoActivity extends BaseActivity{

	private TextView nameTV;
	private TextView numTV;
	private TextView typeTV;
	private TextView lengthTV;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_driver_info);
		
		nameTV=(TextView) findViewById(R.id.driver_info_name);
		numTV=(TextView) findViewById(R.id.driver_info_num);
		typeTV=(TextView) findViewById(R.id.driver_info_type);
		lengthTV=(TextView) findViewById(R.id.driver_info_length);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("司机信息");
		
		String json=getIntent().getStringExtra("KEY_OBJECT");
		// Gson returns null for a null or empty string, so without the extra every view keeps its
		// layout text.
		OrderParserBean order=new Gson().fromJson(json, OrderParserBean.class);
		if(order!=null){
			nameTV.setText(order.getVehicleOwner().getRealName());
			numTV.setText(order.getVehicleOwner().getVehicle().getPlateNumber());
			
			String model=order.getVehicleOwner().getVehicle().getModel();
			// A model rejected by isNotNull leaves typeTV unchanged; the three known codes get
			// their own labels and any other code gets the catch-all label.
			if(Utility.isNotNull(model)){
				if(model.equals("high_sided")){
					typeTV.setText("高栏");
				}else if(model.equals("flatbed")){
					typeTV.setText("平板");
				}else if(model.equals("van")){
					typeTV.setText("箱式");
				}else{
					typeTV.setText("其他");
				}
			}
			
			// A length of 9.6 is shown as 9.6米.
			lengthTV.setText(order.getVehicleOwner().getVehicle().getLength() + "米");
		}
	}

	@Override
	public void onClick(View v) {
		
	}

}
