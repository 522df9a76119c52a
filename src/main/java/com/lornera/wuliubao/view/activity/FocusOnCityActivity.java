/*
 * Lets the user keep a list of addresses on the server. initData loads the list with getAddress,
 * and setContent draws it as a three-column grid that ends with an add cell. The add cell opens a
 * province menu, and for some provinces a city menu, before addAddress posts the choice. Each
 * delete cell calls deleteAddress with its list position. Both addAddress and deleteAddress call
 * getAddress again on success, so the grid is always redrawn from a fresh server list rather than
 * edited in place.
 */
package com.lornera.wuliubao.view.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;
import com.lornera.wuliubao.domain.AddressParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean;
import com.lornera.wuliubao.domain.BaseParserBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 关注地址
 */
public class FocusOnCityActivity extends BaseActivity {

	//自定义新增按钮
	private View addBtn ;
	//地区码实体
	private AreaCodeParserBean areaCodeBean;
	/**
	 * Set by the province menu and read later by the city menu's listener, which runs after the
	 * outer listener has returned; -1 means no province has been chosen yet.
	 */
	private int provinceIndex = -1 ;
	/**
	 * Reset to -1 on each new province choice and set to the chosen city position when a city is
	 * picked.
	 */
	private int cityIndex = -1 ;
	
	private TableLayout tableLayout;
	/**
	 * Null until the first successful load and replaced by a new list on each load; its positions
	 * are the indexes stored as tags on the delete cells.
	 */
	private List<AddressParserBean> addressList;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_focus_on_city) ;
		
		tableLayout = (TableLayout)findViewById(R.id.tableLayout) ;
	}
	
	@Override
	protected void initData() {
		
		showBackBtn() ;
		setTitle("地址管理") ;
		
		// Read once here; the add button opens its menu only when this is non-null.
		areaCodeBean = ((MyApplication)getApplicationContext()).areaCodeBean ;
		
		getAddress() ;
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Builds the province menu labels in province order, so a menu position equals the province
	 * index used in the click listener.
	 */
	private String[] getProvinceArray(){
		String[] array = new String[areaCodeBean.getProvinces().size()] ;
		for(int i = 0 ; i < areaCodeBean.getProvinces().size() ; i ++){
			array[i] = areaCodeBean.getProvinces().get(i).getName() ;
		}
		return array ;
	}

	/**
	 * Returns the given province's city names in list order, or null when the city list is null or
	 * empty, which the caller treats as a cue to add the province itself.
	 */
	private String[] getCityArray(int provinceIndex){
		List<AreaCodeParserBean.ProvinceParserBean.CityParserBean> cities = areaCodeBean.getProvinces().get(provinceIndex).getCities() ;
		if(cities != null && cities.size() > 0){
			String[] names = new String[cities.size()] ;
			for(int j = 0 ; j < cities.size() ; j ++){
				names[j] = cities.get(j).getName() ;
			}
			return names ;
		}
		return null ;
	}
	
	private void setContent(){
		// Clears every row so each call rebuilds the grid from addressList from scratch.
		tableLayout.removeAllViews() ;
		
		TableRow tr = null ;
		FrameLayout itemLayout ;
		LinearLayout deleteLayout ;
		TextView tv ;
		
		// Each cell gets a third of the screen width after 40dp is taken off; with a 1080 px
		// screen and 40dp converting to 120 px, each cell is (1080-120)/3 = 320 px wide.
		int width = (Utility.getScreenWidth(this)-Utility.dip2px(this, 40)) / 3 ;
		
		for(int i = 0 ; i < addressList.size() ; i ++){
			// A new row is inflated for indexes 0, 3, 6 and so on. The row layout must hold at
			// least three FrameLayout cells, each with the address view as child 0 and the add
			// view as child 1.
			if(i % 3 == 0){
				tr = (TableRow)View.inflate(this, R.layout.tab_row, null) ;
				TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT) ;
				lp.topMargin = Utility.dip2px(this, 15) ;
				tableLayout.addView(tr, lp) ;
			}
			// Picks cell i%3 of the current row; for i=4 this is the second cell of the second
			// row.
			itemLayout = (FrameLayout)tr.getChildAt(i % 3) ;
			
			tv = (TextView) itemLayout.findViewById(R.id.tv_city) ;
			deleteLayout = (LinearLayout) itemLayout.findViewById(R.id.new_city_delete) ;
			
			tv.setText(addressList.get(i).getDetail()) ;
			ViewUtil.autoLayoutParamsDirectly(itemLayout.getChildAt(0), width, TableLayout.LayoutParams.WRAP_CONTENT) ;
			itemLayout.getChildAt(0).setVisibility(View.VISIBLE) ;
			
			// The tag carries the list position, which the click listener reads back; it stays in
			// step because the grid is rebuilt after every change to the list.
			deleteLayout.setTag(i) ;
			deleteLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag() ;
					
					deleteAddress(index) ;
				}
			});
		}
		
		//添加按钮
		if(addressList.size() % 3 == 0){
			// When the count is a multiple of three, including zero, the last row is full or
			// absent, so the add cell starts a new row at cell 0; 3 addresses put it at row 2,
			// cell 0.
			TableRow tr1 = (TableRow)View.inflate(this, R.layout.tab_row, null) ;
			TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT) ;
			lp.topMargin = Utility.dip2px(this, 15) ;
			tableLayout.addView(tr1, lp) ;
			itemLayout = (FrameLayout)tr1.getChildAt(0) ;
		}else{
			// Otherwise the add cell is the next free slot of the last row; 4 addresses put it at
			// cell 4%3=1 of the second row.
			TableRow tr1 = (TableRow)tableLayout.getChildAt(tableLayout.getChildCount()-1) ;
			itemLayout = (FrameLayout)tr1.getChildAt(addressList.size() % 3) ;
		}
		
		ViewUtil.autoLayoutParamsDirectly(itemLayout.getChildAt(1), width, TableLayout.LayoutParams.WRAP_CONTENT) ;
		itemLayout.getChildAt(1).setVisibility(View.VISIBLE) ;
		addBtn = itemLayout.getChildAt(1) ;
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(areaCodeBean != null){
					// popupWindow is reassigned for each menu, so each listener's dismiss() closes
					// the menu currently on screen.
					popupWindow = ViewUtil.showMenuDown(FocusOnCityActivity.this, addBtn, 0, 0, new MenuItemAdapter(FocusOnCityActivity.this, getProvinceArray()), new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							popupWindow.dismiss();
							provinceIndex = position ;
							cityIndex = -1 ;
							
							final String areaCode = areaCodeBean.getProvinces().get(position).getCode() ;
							final String detail = areaCodeBean.getProvinces().get(position).getName() ;
							
							// The city menu is used only when the province has cities and none of
							// them matches either of the two names checked below; otherwise the
							// province's own code and name are added directly.
							String[] cityNames = getCityArray(provinceIndex) ;
							boolean flag = false ;
							if(cityNames != null && cityNames.length > 0){
								flag = true ;
								for(int i = 0 ; i < cityNames.length ; i ++){
									if(cityNames[i].equals("市辖区") || cityNames[i].equals("县")){
										flag = false ;
										break ;
									}
								}
							}
							
							if(flag){
								// This listener reads provinceIndex from the field, and its
								// position parameter is a city position that shadows the outer
								// province position.
								popupWindow = ViewUtil.showMenuDown(FocusOnCityActivity.this, addBtn, 0, 0, new MenuItemAdapter(FocusOnCityActivity.this, getCityArray(provinceIndex)), new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										popupWindow.dismiss();
										cityIndex = position ;
										
										String areaCode = areaCodeBean.getProvinces().get(provinceIndex).getCities().get(position).getCode() ;
										String detail = areaCodeBean.getProvinces().get(provinceIndex).getCities().get(position).getName() ;
										
										addAddress(areaCode, detail) ;
									}
								}) ;
							}else{
								addAddress(areaCode, detail) ;
							}
						}
					}) ;
				}
			}
		});
	}
	
	/**
	 * 获取地址
	 */
	private void getAddress(){
		// Loads the list with a GET request that sends the cookie; on status 200 the body is read
		// as a JSON array, and Gson converts each element to an AddressParserBean.
		try {
			RequestBean bean = new RequestBean() ;
			bean.setContext(this);
			bean.setRequestUrl("shipper/address");
			bean.setNeedEncrypting(false);
			bean.setNeedSetCookie(true) ;
			bean.setHttpType(1);

			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode,
						BaseParserBean parserObject, String rspContent) {
					
					try{
						if(statusCode == 200){
							addressList = new ArrayList<AddressParserBean>() ;
							// An empty or null body yields an empty list, so setContent still
							// draws the grid with only the add cell.
							if(Utility.isNotNull(rspContent)){
								JSONArray ja = new JSONArray(rspContent) ;
								for(int i = 0 ; i < ja.length() ; i ++){
									AddressParserBean bean = new Gson().fromJson(ja.getJSONObject(i).toString(), AddressParserBean.class) ;
									addressList.add(bean) ;
								}
							}
							setContent() ;
						}else{
							// The generic failure toast is shown only when Utility.judgeStatusCode
							// returns false for this status.
							if(!Utility.judgeStatusCode(FocusOnCityActivity.this, statusCode, rspContent)){
								showToastShort("获取地址失败") ;
							}
						}
					}catch(Exception e){
						LogTool.e(TAG, e) ;
					}
				}
				
			}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e) ;
		}
	}
	
	/**
	 * 添加地址
	 */
	private void addAddress(String areaCode, final String detail){
		
		try{
			// Rejects an area code already in the list, comparing by area code only; when the list
			// is null or empty the check is skipped and the request is sent.
			if(addressList != null && addressList.size() > 0){
				boolean flag = true ;
				for(int i = 0 ; i < addressList.size() ; i ++){
					if(addressList.get(i).getAreaCode().equals(areaCode)){
						showToastShort("不能重复添加地址") ;
						flag = false ;
						break ;
					}
				}
				if(!flag){
					return ;
				}
			}
			
			RequestBean bean = new RequestBean() ;
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>() ;
			map.put("areaCode", areaCode) ;
			map.put("detail", detail) ;
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/address");
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);

			serverDataManager.getDataFromServer(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode,
						BaseParserBean parserObject, String rspContent) {
					
					try{
						if(statusCode == 200){
							showToastShort("添加地址成功！") ;
							
							// Reloads from the server so the new entry shows in the grid with the
							// id that deleteAddress later uses.
							getAddress() ;
						}else{
							if(!Utility.judgeStatusCode(FocusOnCityActivity.this, statusCode, rspContent)){
								showToastShort("添加地址失败") ;
							}
						}
					}catch(Exception e){
						LogTool.e(rspContent, e) ;
					}
				}
				
			}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e) ;
		}
	}
	
	/**
	 * 删除地址
	 */
	private void deleteAddress(int index){
		// Does nothing when there is no list to index into.
		if(addressList == null || addressList.size() == 0){
			return ;
		}
		
		try{
			RequestBean bean = new RequestBean() ;
			bean.setContext(this);
			// The id of the address at the tapped position is appended to the path, so the
			// position must match the list drawn last.
			bean.setRequestUrl("shipper/address/" + addressList.get(index).getId());
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);

			serverDataManager.getDataFromServerHttpDelete(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode,
						BaseParserBean parserObject, String rspContent) {
					
					try{
						if(statusCode == 200){
							showToastShort("删除地址成功！") ;
							
							// Reloads and redraws, which also renumbers the tags on the remaining
							// delete cells.
							getAddress() ;
						}else{
							if(!Utility.judgeStatusCode(FocusOnCityActivity.this, statusCode, rspContent)){
								showToastShort("删除地址失败") ;
							}
						}
					}catch(Exception e){
						LogTool.e(rspContent, e) ;
					}
				}
				
			}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e) ;
		}
	}
}
