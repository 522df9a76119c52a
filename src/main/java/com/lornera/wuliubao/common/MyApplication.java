/*
 * Application subclass that does its setup only in the process whose name equals the package name.
 * There it initialises the push and map SDKs, the server manager and the crash handler, starts
 * periodic location updates, and loads the area-code tree on a background thread. Other components
 * read its public fields: the map search objects, the vibrator, areaCodeBean, and the three
 * code-keyed maps that initData fills. Because initData runs on its own thread, areaCodeBean and
 * the maps stay null until parsing finishes, and LocationUtil's area lookups depend on that load.
 * Each location fix is saved through Utility and announced with a broadcast.
 */
package com.lornera.wuliubao.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.Logger;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.elementlib.model.ServerDataManager;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.control.helper.RealtimePlayHelper;
import com.lornera.wuliubao.domain.AreaCodeParserBean;
import com.lornera.wuliubao.domain.UserInfoParserBean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * 程序全局类,用来初始化各类库并存储一些全局变量
 */
public class MyApplication extends Application {

	private final String TAG=MyApplication.class.getSimpleName();

	//定位客户端
	private LocationClient mLocationClient;
	//定位模式设置
	protected final LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	//坐标类型
	protected final String tempcoor = "bd09ll";
	//地址、逆地址解析服务（动态地址解析）
	public GeoCoder mGeoSearch = null;
	//路径规划服务
	public RoutePlanSearch mPlanSearch =null;
	//POI查询（联想查询）
	public SuggestionSearch mSugSearch=null;
	//POI查询（区域搜索）
	public PoiSearch mPoiSearch=null;


	//获取振动
	public Vibrator mVibrator;

	//Server交互类
	private ServerDataManager serverDataManager;


	/**
	 * Maps each province, city and district code to its index path: {i}, {i,j} or {i,j,k} into
	 * areaCodeBean's lists.
	 */
	public Map<String, int[]> areaCodeMap;//区域代码对应的下标

	public Map<String, String> areaCodeNameMap;//不带省市的名称
	/**
	 * For example, a city's entry is the province name followed by the city name.
	 */
	public Map<String,String> areaCodeFullNameMap;//带省市的完整名称

	public AreaCodeParserBean areaCodeBean;//区域的条件信息

	public boolean hasNoticeAddCar;//是否已通知过添加车辆

	@Override
	public void onCreate() {
		super.onCreate();
		// If the pid is not found, processName is null and all initialisation is skipped, as it is
		// in any process not named after the package.
		String processName = getProcessName(this,android.os.Process.myPid());
		System.out.println("processName : " + processName);
		if(processName!=null){
			boolean defaultProcess = processName.equals("com.lornera.wuliubao");
			if(defaultProcess){
				// One try covers every step, so an exception in an early step also skips the later
				// ones, including initData, initLocation and the crash handler registration.
				try {
					Logger.islog = false;

					JPushInterface.setDebugMode(true); 	//设置开启日志,发布时请关闭日志
					JPushInterface.init(this);     		//初始化 JPush

					//在使用SDK各组间之前初始化context信息
					SDKInitializer.initialize(this);

					//定位初始化
					mLocationClient = new LocationClient(this);
					//地址转换初始化
					mGeoSearch = GeoCoder.newInstance();
					//路径规划初始化
					mPlanSearch = RoutePlanSearch.newInstance();
					//POI查询初始化
					mSugSearch = SuggestionSearch.newInstance();
					//区域查询初始化
					mPoiSearch=PoiSearch.newInstance();
					//初始化振动
					mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

					//网络交互类
					serverDataManager=new ServerDataManager(this,getResources().getString(R.string.host_url),null,null);

					// Called only so the singleton is created with the application context; the
					// returned instance is discarded.
					RealtimePlayHelper.getInstance(getApplicationContext());

					// Resets this stored flag to false on every start of the main process.
					Utility.saveBooleanToLightDB(getApplicationContext(), "SP_MAIN_IN_PHONE", false);

					initData();

					//定位
					initLocation();

					//程序异常监听
					MyCrashHandler myCrashHandler = MyCrashHandler.getInstance();
					//注册crash信息收集功能
					myCrashHandler.init(getApplicationContext());
					//设置该Hander为程序的默认Hander
					Thread.setDefaultUncaughtExceptionHandler(myCrashHandler);
				} catch (Exception e) {
					LogTool.e(TAG,e);
				}
			}
		}

	}

	/**
	 * 初始化数据
	 */
	private void initData(){
		//解析TXT中的区域信息
		new Thread(){
			@Override
			public void run() {
				InputStream inputStream=null;
				try {
					inputStream=getAssets().open("areacode.txt");
					// Sizes the buffer from available() and fills it with a single read call, then
					// decodes the bytes as UTF-8 before Gson parses them.
					int length=inputStream.available();
					byte [] buffer=new byte[length];
					inputStream.read(buffer);
					String result=new String(buffer, "UTF-8");
					if(Utility.isNotNull(result)){
						// The tree is published on the application object before the maps are
						// built, so areaCodeBean can be non-null while the maps are still null.
						AreaCodeParserBean areaCodeBean=new Gson().fromJson(result, AreaCodeParserBean.class);
						((MyApplication)getApplicationContext()).areaCodeBean=areaCodeBean;
						// The maps are filled locally and assigned to the fields only at the end,
						// so a reader sees either null or a complete map. A duplicate code keeps
						// the value of its last occurrence.
						Map<String, int[]> map=new HashMap<String, int[]>();
						Map<String, String> map2=new HashMap<String, String>();
						Map<String, String> map3=new HashMap<String, String>();
						for(int i=0;i<areaCodeBean.getProvinces().size();i++){
							map.put(areaCodeBean.getProvinces().get(i).getCode(), new int[]{i});
							String code=areaCodeBean.getProvinces().get(i).getCode();
							String name=areaCodeBean.getProvinces().get(i).getName();
							map2.put(code, name);
							map3.put(code, name);
							if(areaCodeBean.getProvinces().get(i).getCities()!=null&&areaCodeBean.getProvinces().get(i).getCities().size()>0){
								for(int j=0;j<areaCodeBean.getProvinces().get(i).getCities().size();j++){
									map.put(areaCodeBean.getProvinces().get(i).getCities().get(j).getCode(),new int[]{i,j});
									code=areaCodeBean.getProvinces().get(i).getCities().get(j).getCode();
									name=areaCodeBean.getProvinces().get(i).getCities().get(j).getName();
									map2.put(code, name);
									// A city's full name is its province's full name plus the city
									// name, except for cities named "市辖区" or "县", which add
									// nothing. For example, province "A" with city "市辖区" gives
									// "A", and a district "B" under that city then gives "AB".
									map3.put(code, map3.get(areaCodeBean.getProvinces().get(i).getCode())+(name.equals("市辖区")||name.equals("县")?"":name));
									if(areaCodeBean.getProvinces().get(i).getCities().get(j).getAreas()!=null
											&&areaCodeBean.getProvinces().get(i).getCities().get(j).getAreas().size()>0){
										for(int k=0;k<areaCodeBean.getProvinces().get(i).getCities().get(j).getAreas().size();k++){
											code=areaCodeBean.getProvinces().get(i).getCities().get(j).getAreas().get(k).getCode();
											name=areaCodeBean.getProvinces().get(i).getCities().get(j).getAreas().get(k).getName();
											map2.put(code, name);
											// Looks up the parent city's full name, which was
											// stored just above, so the districts must be
											// processed after their city.
											map3.put(code, map3.get(areaCodeBean.getProvinces().get(i).getCities().get(j).getCode())+name);
											map.put(code,new int[]{i,j,k});
										}
									}
								}
							}
						}
						areaCodeMap=map;
						areaCodeNameMap=map2;
						areaCodeFullNameMap=map3;
					}
				} catch (Exception e) {
					LogTool.e(TAG,e);
				}finally{
					if(inputStream!=null){
						try {
							inputStream.close();
						} catch (Exception e) {
							LogTool.e(TAG,e);
						}
					}
				}
			}
		}.start();

	}

	/**
	 * 开始定位
	 */
	private void initLocation(){
		try {
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(tempMode);//设置定位模式
			option.setCoorType(tempcoor);//返回的定位结果是百度经纬度,默认值gcj02
			// 600000 ms is ten minutes between location requests.
			option.setScanSpan(600000);//设置发起定位请求的间隔时间为600000ms
			option.setIsNeedAddress(true);//返回的定位结果包含地址信息
			mLocationClient.setLocOption(option);
			// Runs for every fix, including the first one after start. The fix is stored through
			// Utility before the broadcast, so receivers can read it when they are notified.
			mLocationClient.registerLocationListener(new BDLocationListener() {

				@Override
				public void onReceiveLocation(BDLocation location) {
					System.out.println("执行了几次");
					Utility.setCurrentLocation(MyApplication.this, location);
					//此处发送广播通知主界面定位信息已更新
					sendBroadcast(new Intent("com.lornera.wuliubao.view.activity.main.onreceivelocation"));
				}
			});
			Log.i(TAG, "Start to get location");
			mLocationClient.start();
		} catch (Exception e) {
			LogTool.e(TAG,e);
		}
	}

	/**
	 * 获取用户信息
	 */
	public void getInfo(){
		try {
			// Fetches the profile only when a mobile number is stored; otherwise the method does
			// nothing.
			String mobile=Utility.getStringFromLightDB(this, "SP_MAIN_MOBILE");
			if(Utility.isNotNull(mobile)){
			//联网获取最新的信息
				RequestBean request=new RequestBean();
				request.setContext(this);
				request.setRequestUrl("shipper/profile");
				request.setParseClass(UserInfoParserBean.class);
				request.setNeedEncrypting(false);
				request.setNeedSetCookie(true);
				request.setHttpType(1);
				serverDataManager.getDataFromServerHttpGet(request,new DataCallback<UserInfoParserBean>() {
					@Override
					public void processData(int stasusCode, UserInfoParserBean object, String errorMessage) {
						try {
							// On 200, a non-null profile replaces the stored account info; any
							// other status goes to Utility.judgeStatusCode together with the
							// server's message.
							if(stasusCode==HttpStatus.SC_OK){
								if(object!=null){
									Utility.setAccountInfo(getApplicationContext(),object);
								}
							}else{
								Utility.judgeStatusCode(getApplicationContext(), stasusCode, errorMessage);
							}
						} catch (Exception e) {
							LogTool.e(TAG,e);
						}
					}
				},true);
			}
		} catch (Exception e) {
			LogTool.e(TAG,e);
		}

	}

	/**
	 * Scans the running processes for the given pid and returns that process's name. It returns
	 * null when the system reports no process list or when no entry has that pid.
	 */
	public static String getProcessName(Context cxt, int pid) {
		String processName = null;
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return processName;
		}

		for (RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				processName = procInfo.processName;
				return processName;
			}
		}
		return processName;
	}
}
