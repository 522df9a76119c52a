/*
 * Shows a vehicle's position as a marker and info window on a Baidu map, then refreshes that
 * position every 60 seconds while the screen is open. The starting point is parsed from the Intent
 * JSON, and `from` selects which bean, request URL and text fields are used. Handler message 0
 * drives the refresh loop, and each server reply schedules the next one. Message WEATHER_CODE
 * comes from a background weather thread and is what actually builds and shows the info window.
 * The two track buttons ask for confirmation when the active network is not Wi-Fi, then either
 * fetch the waybill track or open LocusSearchActivity.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.LocalCity;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.BaseParseBean;
import com.lornera.wuliubao.domain.OrderDetailParserBean;
import com.lornera.wuliubao.domain.WeatherBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

/**
 * 方向位置查询页面
 */
public class CarLocationActivity extends BaseMapActivity {

	/**
	 * Handler message code for weather arrival; every other message code, in practice 0, means
	 * refresh the position.
	 */
	private static final int WEATHER_CODE = 11;
	/**
	 * Page mode read from "KEY_FROM"; it decides whether detailBean (FROM_NORMAL) or locationBean
	 * (the other two modes) holds the position.
	 */
	private int from = 0;
	/**
	 * Cleared by back() and onDestroy(); handleMessage checks it so no new refresh request starts
	 * after the screen is leaving.
	 */
	private boolean doContinue = true;
	private OrderDetailParserBean detailBean;
	private OrderDetailParserBean.OrderLocationParserBean locationBean;
	private TextView weatherTV;
	/**
	 * Written by the weather thread and read on the main thread in showPopView; a failed fetch
	 * leaves the previous value in place.
	 */
	private WeatherBean.WeatherInfo.Weather weatherinfo;
	private InfoWindow mInfoWindow;
	private SimpleDateFormat sdf;
	private Button btn_guiji, btn_guiji_line;

	@Override
	protected void initView() {
		// Both buttons use this activity as their listener, so their clicks go to onClick below.
		setContentView(R.layout.activity_car_location);

		mMapView = (MapView) findViewById(R.id.map_view);

		btn_guiji = (Button) findViewById(R.id.btn_guiji);
		btn_guiji_line = (Button) findViewById(R.id.btn_guiji_line);
		btn_guiji.setOnClickListener(this);
		btn_guiji_line.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// 页面来向
		from = getIntent().getIntExtra("KEY_FROM", ComParams.FROM_NORMAL);

		String json = getIntent().getStringExtra("KEY_OBJECT");
			// If "KEY_FROM" matches none of the three modes, neither bean is parsed, so no marker
			// is drawn and no refresh is scheduled.
			switch (from) {
			case ComParams.FROM_NORMAL:
				detailBean = new Gson().fromJson(json,
						OrderDetailParserBean.class);
				break;
			case ComParams.FROM_FAVORITE:// 收藏车辆位置
				btn_guiji.setVisibility(View.GONE);
				btn_guiji_line.setVisibility(View.GONE);
				locationBean = new Gson().fromJson(json,
						OrderDetailParserBean.OrderLocationParserBean.class);
				break;
			case ComParams.FROM_ORDER_USERLIST:
				// In this mode the track buttons are shown only for an order in transit, taken
				// from the "isunderway" extra, which defaults to false.
				if(getIntent().getBooleanExtra("isunderway", false)){//只有在途的时候才可以查看轨迹
					btn_guiji.setVisibility(View.VISIBLE);
					btn_guiji_line.setVisibility(View.VISIBLE);
				}else{
					btn_guiji.setVisibility(View.GONE);
					btn_guiji_line.setVisibility(View.GONE);
				}
				locationBean = new Gson().fromJson(json,
						OrderDetailParserBean.OrderLocationParserBean.class);
				break;
			}
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		showBackBtn();
		setTitle("位置查询");

		// The map must be initialised before markers are added or the camera is moved below.
		initMapView();
		switch (from) {
		case ComParams.FROM_NORMAL:
			if (detailBean != null) {
				// With no location the marker is skipped, but the refresh is still scheduled, so a
				// later getData reply can supply the position.
				if(detailBean.getLocation()!=null){
					LatLng location = getCurrentLocation();
					addMarkerBottom(location, R.drawable.icon_location);
					moveToPosition(location.latitude, location.longitude);
					showPop();
				}
				// Removing any pending message 0 first keeps at most one refresh queued, so
				// repeated calls cannot start parallel 60-second chains.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 60 * 1000);
			}
			break;
		case ComParams.FROM_FAVORITE:
		case ComParams.FROM_ORDER_USERLIST:
			if (locationBean != null) {
				LatLng location = getCurrentLocation();
				addMarkerBottom(location, R.drawable.icon_location);
				moveToPosition(location.latitude, location.longitude);
				showPop();
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 60 * 1000);
			}
			break;
		}
	}
	
	/**
	 * Set by showPop and read later by showPopView, which runs only once the weather thread posts
	 * its message.
	 */
	LatLng location;
	View view;
	@Override
	public void onClick(View v) {
		// getActiveNetworkInfo returns null when there is no active network; both cases below
		// treat that like mobile data and show the confirmation dialog.
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		switch (v.getId()) {
		case R.id.btn_guiji_line:// 轨迹回放
			if(info==null || info.getType() != ConnectivityManager.TYPE_WIFI){
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CarLocationActivity.this);
				builder.setMessage("您处于非WIFI环境下，轨迹查询会消耗运营商流量，是否继续？")
						.setNegativeButton("取消", null)
						.setPositiveButton("继续",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,int arg1) {
										getLine();
									}
								}).show();
			}else{
				getLine();
			}
			break;
		case R.id.btn_guiji://运单轨迹在线查询
			if(info==null || info.getType() != ConnectivityManager.TYPE_WIFI){
				AlertDialog.Builder builder = new AlertDialog.Builder(CarLocationActivity.this);
				builder.setMessage("您处于非WIFI环境下，轨迹查询会消耗运营商流量，是否继续？")
						.setNegativeButton("取消", null)
						.setPositiveButton("继续", new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,int arg1) {
										Intent it = new Intent(CarLocationActivity.this, LocusSearchActivity.class);
										it.putExtra("waybillid", getIntent().getStringExtra("waybillid"));
										startActivity(it);
									}
								}).show();
			}else{
				Intent it = new Intent(this, LocusSearchActivity.class);
				it.putExtra("waybillid", getIntent().getStringExtra("waybillid"));
				startActivity(it);
			}
			break;
		
		}
	}

	/**
	 * Converts the stored coordinates with LocationUtil.gg2bd, reading them from detailBean or
	 * locationBean according to `from`. If the bean or its latlng is missing, the exception is
	 * logged and null is returned.
	 */
	private LatLng getCurrentLocation() {
		LatLng bdLL = null;
		try {
			switch (from) {
			case ComParams.FROM_NORMAL:
				bdLL = LocationUtil.gg2bd(detailBean.getLocation().getLatlng()
						.getLat(), detailBean.getLocation().getLatlng().getLng());
				break;
			case ComParams.FROM_FAVORITE:
			case ComParams.FROM_ORDER_USERLIST:
				bdLL = LocationUtil.gg2bd(locationBean.getLatlng().getLat(),
						locationBean.getLatlng().getLng());
				break;
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return bdLL;
	}

	/**
	 * Hides any open info window, inflates the pop view and fills in name, plate, address and
	 * time, then starts the weather fetch. The window itself is shown later by showPopView, after
	 * the weather thread reports back.
	 */
	private void showPop() {
		mBaiduMap.hideInfoWindow();
		switch (from) {
		case ComParams.FROM_NORMAL:
			if(detailBean.getLocation()==null){
				return;
			}
			break;
		case ComParams.FROM_FAVORITE:
		case ComParams.FROM_ORDER_USERLIST:
			if(locationBean==null){
				return;
			}
			break;
		}
		
		// Kept in fields because showPopView needs this view and position when it builds the
		// InfoWindow.
		location = getCurrentLocation();
		view = LayoutInflater.from(this).inflate(R.layout.car_location_pop_layout, null);
		TextView nameTV = (TextView) view.findViewById(R.id.car_pop_name);
		TextView numTV = (TextView) view.findViewById(R.id.car_pop_num);
		TextView addressTV = (TextView) view.findViewById(R.id.car_pop_address);
		TextView timeTV = (TextView) view.findViewById(R.id.car_pop_time);

		weatherTV = (TextView) view.findViewById(R.id.car_pop_weather);
		LinearLayout car_pop_call = (LinearLayout) view.findViewById(R.id.car_pop_call);
		car_pop_call.setOnClickListener(this);

		// The city name from reverse lookup is mapped to a city code, and that code selects the
		// weather URL in getCityWeather.
		String city = LocationUtil.getCurrentCity(String.valueOf(location.latitude),String.valueOf(location.longitude));
		String citycode = LocalCity.getCityIdByName(city);
		switch (from) {
		case ComParams.FROM_NORMAL:
			if (detailBean.getLocation() != null) {
				// An empty real name shows as "匿名".
				nameTV.setText(Utility.isNotNull(detailBean.getOrder().getVehicleOwner().getRealName()) ? detailBean
						.getOrder().getVehicleOwner().getRealName() : "匿名");
				numTV.setText(detailBean.getOrder().getVehicleOwner()
						.getVehicle().getPlateNumber());

				String address = LocationUtil.getCurrentAddress(String.valueOf(location.latitude),String.valueOf(location.longitude));
				getCityWeather(citycode);
				addressTV.setText(Utility.isNotNull(address)?address:"-");
				// A time of 0 or less leaves the time field with its layout default.
				if (detailBean.getLocation().getTime() > 0) {
					timeTV.setText(sdf.format(new Date(detailBean.getLocation()
							.getTime())));
				}
			}
			break;
		case ComParams.FROM_FAVORITE:
		case ComParams.FROM_ORDER_USERLIST:
			if (locationBean != null) {
				// In these modes the name and plate come from the "carnum" and "name" extras, not
				// from locationBean.
				if (getIntent() != null && getIntent().hasExtra("carnum")) {
					numTV.setText(getIntent().getStringExtra("carnum"));
				}
				if (getIntent() != null && getIntent().hasExtra("name")) {
					nameTV.setText(getIntent().getStringExtra("name"));
				}			

				String address = LocationUtil.getCurrentAddress(String.valueOf(location.latitude),String.valueOf(location.longitude));
				addressTV.setText(Utility.isNotNull(address)?address:"-");
				if (locationBean.getTime() > 0) {
					timeTV.setText(sdf.format(new Date(locationBean.getTime())));
				}
				getCityWeather(citycode);
			}
			break;
		}
	}

	/**
	 * Builds the InfoWindow from `view` and `location` with the same listener in every mode.
	 * Weather text is filled in only when both weatherinfo and weatherTV exist.
	 */
	private void showPopView() {
		if (weatherinfo != null && weatherTV != null) {
			weatherTV.setVisibility(View.VISIBLE);
			// getFa and getFb are parsed as integer keys into ComParams.weathers. A value that
			// cannot be parsed stays 0, and a key missing from the map contributes "".
			int code1 = 0;
			try {
				code1 = Integer.parseInt(weatherinfo.getFa());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			int code2 = 0;
			try {
				code2 = Integer.parseInt(weatherinfo.getFb());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Equal codes produce one weather name, e.g. "<name>  " + Fc + "~" + Fd + "℃".
			// Different codes produce "<name1>转<name2>  " + Fc + "~" + Fd + "℃".
			if (code1 == code2) {
				weatherTV.setText((ComParams.weathers != null
						&& ComParams.weathers.containsKey(code1) ? ComParams.weathers
						.get(code1) : "")
						+ "  "
						+ weatherinfo.getFc()
						+ "~"
						+ weatherinfo.getFd() + "℃");

			} else {
				weatherTV.setText((ComParams.weathers != null
						&& ComParams.weathers.containsKey(code1) ? ComParams.weathers
						.get(code1) : "")
						+ "转"
						+ (ComParams.weathers != null
								&& ComParams.weathers.containsKey(code2) ? ComParams.weathers
								.get(code2) : "")
						+ "  "
						+ weatherinfo.getFc() + "~" + weatherinfo.getFd() + "℃");
			}
			switch (from) {
			case ComParams.FROM_NORMAL:
				mInfoWindow = new InfoWindow(view, location, listener);

				
				break;
			case ComParams.FROM_FAVORITE:
			case ComParams.FROM_ORDER_USERLIST:
				mInfoWindow = new InfoWindow(view, location, listener);				
				break;
			}
			mBaiduMap.showInfoWindow(mInfoWindow);
		} else {
			switch (from) {
			case ComParams.FROM_NORMAL:
				mInfoWindow = new InfoWindow(view, location, listener);				
				break;
			case ComParams.FROM_FAVORITE:
			case ComParams.FROM_ORDER_USERLIST:
				mInfoWindow = new InfoWindow(view, location, listener);
				break;
			}

			mBaiduMap.showInfoWindow(mInfoWindow);
		}
	}

	/**
	 * Tapping the info window dials the "phone" extra when it is present and non-empty; otherwise
	 * it shows a toast.
	 */
	InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
		public void onInfoWindowClick() {
			if(getIntent() != null && getIntent().hasExtra("phone") && !"".equals(getIntent().getStringExtra("phone"))){
				Utility.callPhone(CarLocationActivity.this,getIntent().getStringExtra("phone"));
			}else{
				showToastShort("电话号码为空");
			}		
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views and the map. WEATHER_CODE shows the pop; any other message refreshes the position
	 * according to `from`, but only while doContinue is true.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == WEATHER_CODE) {
				showPopView();
			} else {
				if (doContinue) {
					switch (from) {
					case ComParams.FROM_NORMAL:
						getData();
						break;
					case ComParams.FROM_FAVORITE:
					case ComParams.FROM_ORDER_USERLIST:
						getLocation(from);
						break;
					}
				}
			}
		};
	};

	
	/**
	 * Requests "shipper/waybill" with id taken from "KEY_ID". detailBean is replaced only when the
	 * reply has both latitude and longitude above 0, so a reply with empty or zero coordinates
	 * keeps the last known position.
	 */
	private void getData() {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", getIntent().getStringExtra("KEY_ID"));
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill");
			bean.setParseClass(OrderDetailParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<OrderDetailParserBean>() {
						@Override
						public void processData(int statusCode,
								OrderDetailParserBean parserObject,
								String json) {
							try {
								if (statusCode == HttpURLConnection.HTTP_OK) {
									if (parserObject != null && parserObject.getLocation() != null && parserObject.getLocation().getLatlng() != null
											&& parserObject.getLocation().getLatlng().getLat() > 0 &&parserObject.getLocation().getLatlng().getLng() > 0 ) {
										detailBean = parserObject;
									} 
								} else {
									Utility.judgeStatusCode(
											CarLocationActivity.this, statusCode,json);
								}
							} catch (Exception e) {
								LogTool.e(TAG, e);
							} finally {
								try {
									if (parserObject != null && parserObject.getLocation() != null && parserObject.getLocation().getLatlng() != null
											&& parserObject.getLocation().getLatlng().getLat() > 0 &&parserObject.getLocation().getLatlng().getLng() > 0 ) {
										LatLng location = getCurrentLocation();
										addMarkerBottom(location, R.drawable.icon_location);
										showPop();
									} 
									if (handler != null) {
										handler.removeMessages(0);
										handler.sendEmptyMessageDelayed(0, 60 * 1000);
									}
								} catch (Exception e) {
									LogTool.e(TAG, e);
								}
							}
						}
					}, true);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Builds the location URL from the mode. FROM_FAVORITE uses "KEY_ID". FROM_ORDER_USERLIST uses
	 * the "waybillid" and "orderid" extras.
	 */
	private void getLocation(int from) {	
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			switch (from) {
			case ComParams.FROM_FAVORITE:
				// id 收藏车辆ID
				bean.setRequestUrl("favoriteVehicle/"
						+ getIntent().getStringExtra("KEY_ID") + "/location");
				break;
			case ComParams.FROM_ORDER_USERLIST:
				// waybillid 运单id，orderid 订单id
				bean.setRequestUrl("shipper/waybill/"+ getIntent().getStringExtra("waybillid") + "/order/"+ getIntent().getStringExtra("orderid") + "/location");
				break;
			}
			bean.setParseClass(OrderDetailParserBean.OrderLocationParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<OrderDetailParserBean.OrderLocationParserBean>() {
						@Override
						public void processData(int statusCode,OrderDetailParserBean.OrderLocationParserBean parserObject,String json) {
							try {
								if (statusCode == HttpURLConnection.HTTP_OK) {
									if (parserObject != null && parserObject.getLatlng() != null
											&& parserObject.getLatlng().getLat() > 0 && parserObject.getLatlng().getLng() > 0 ) {
										// As in getData, a reply without positive coordinates
										// leaves locationBean unchanged.
										locationBean = parserObject;
									}
								} else {
									Utility.judgeStatusCode(
											CarLocationActivity.this, statusCode,json);
								}
							} catch (Exception e) {
								LogTool.e(TAG, e);
							} finally {
								try {
									if (parserObject != null && parserObject.getLatlng() != null
											&& parserObject.getLatlng().getLat() > 0 && parserObject.getLatlng().getLng() > 0 ) {
										// Unlike getData, only the marker is redrawn here; showPop
										// is not called, so the info window text is not refreshed.
										LatLng location = getCurrentLocation();
										addMarkerBottom(location, R.drawable.icon_location);
									}
									if (handler != null) {
										handler.removeMessages(0);
										handler.sendEmptyMessageDelayed(0, 60 * 1000);
									}
								} catch (Exception e) {
									LogTool.e(TAG, e);
								}
							}
						}
					}, true);

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	@Override
	protected void back() {
		// Clearing the flag first keeps an already delivered message 0 from starting another
		// request.
		doContinue = false;
		if( handler != null ){
			handler.removeMessages(0);
		}
		super.back();
	}

	@Override
	protected void onDestroy() {
		// Ends the refresh chain as back() does, and drops a weather popup not yet shown, however
		// the screen goes.
		doContinue = false;
		handler.removeMessages(0);
		handler.removeMessages(WEATHER_CODE);
		super.onDestroy();
	}

	/**
	 * Runs the blocking HTTP call off the main thread and hands the result back through the
	 * handler. WEATHER_CODE is posted even when the fetch or parse fails, so the info window still
	 * appears; it shows the earlier weatherinfo if one exists, and no weather text otherwise.
	 */
	private void getCityWeather(final String citycode) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String weather = getJsonWeather(citycode);
				
				WeatherBean bean;
				try {
					// getJsonWeather returns "" on failure; the "{" check skips that case and any
					// other body that is not a JSON object before Gson runs.
					if (weather.startsWith("{")) {
						bean = new Gson().fromJson(weather, WeatherBean.class);
						// Only the first entry of the F1 list is used.
						if(bean!=null && bean.getF()!=null && bean.getF().getF1()!=null && bean.getF().getF1().size()>0){
							weatherinfo = bean.getF().getF1().get(0);
						}
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(WEATHER_CODE);
			}
		}).start();
	}

	/**
	 * Performs a synchronous GET with Apache HttpClient and joins the body lines without
	 * separators. On an exception it returns whatever was read so far, which may be "". The
	 * finally block shuts down the connection manager on both paths.
	 */
	private String getJsonWeather(String citycode) {
		System.out.println("urlStr1");
		String urlStr = Utility.getWeatherHttpUrl(citycode);

		System.out.println("urlStr : " + urlStr);
		HttpClient httpClient = new DefaultHttpClient();
		String responseData = "";
		try {
			HttpResponse response = httpClient.execute(new HttpGet(urlStr));
			HttpEntity entity = response.getEntity();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(entity.getContent()));
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				responseData += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return responseData;
	}

	/**
	 * Requests the track for the "waybillid" extra and hands the raw JSON to TrackActivity with
	 * "isline" set to true.
	 */
	private void getLine(){	
		try{
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			bean.setRequestUrl("shipper/waybill/"+getIntent().getStringExtra("waybillid")+"/track");
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setNeedEncrypting(false);
			bean.setDoGZip(false);
			bean.setHttpType(2);
			serverDataManager.getDataFromServerHttpGet(bean, new DataCallback<BaseParseBean>(){
				@Override
				public void processData(int statusCode, BaseParseBean parserObject, String json) {		
					try {
						// A non-200 status or an empty body gets the same "no track" toast as a
						// track that is too short.
						if (statusCode ==HttpURLConnection.HTTP_OK&&!"".equals(json)) {
							 JSONArray ja=new JSONArray(json);
							 // A track needs at least two points to draw a line. A body that is
							 // not a JSON array throws and gets the same toast.
							 if(ja!=null && ja.length()>=2){
								Intent intent = new Intent(CarLocationActivity.this,TrackActivity.class);
								intent.putExtra("json", json);
								intent.putExtra("isline", true);
								startActivity(intent);
							}else{
								showToastShort("该段时间没有轨迹！");
							}
						
						}else{
							showToastShort("该段时间没有轨迹！");
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToastShort("该段时间没有轨迹！");
					}
					
				}}, false);
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
}
