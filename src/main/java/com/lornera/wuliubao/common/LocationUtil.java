/*
 * Converts points between two latitude/longitude coordinate forms and measures the distance
 * between two points. It also reverse-geocodes a point into an address, a city, an area code or
 * list indexes by calling the web service at ComParams.GEOCODER_URL. Every reverse-geocoding
 * method takes the same path: getJsonLocation fetches the raw text, makeResults rewrites its
 * "result" object into a one-element array, and a parser reads element 0. The area-code and index
 * lookups match the returned province, city and district names against the area tree that
 * MyApplication loads into areaCodeBean. All members are static, and the network calls block the
 * calling thread until the whole response has been read.
 */
package com.lornera.wuliubao.common;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.wuliubao.domain.AreaCodeParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.AreaParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.ProvinceParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.ProvinceParserBean.CityParserBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
	private final static String TAG=LocationUtil.class.getSimpleName();
	/**
	 * Used only as the frequency factor inside the sin/cos perturbation terms of gg2bd and bd2gg.
	 */
	private static double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
	/**
	 * Appended as the key query parameter to every geocoder request built in getJsonLocation.
	 */
	static String key="YOUR_BAIDU_MAP_KEY";
	/**
	 * 根据谷歌经纬度获取百度经纬度
	 * 
	 * @param ggLL
	 *            谷歌经纬度
	 * @return 百度经纬度
	 */
	public static LatLng gg2bd(LatLng ggLL) {
		return gg2bd(ggLL.latitude, ggLL.longitude);
	}

	/**
	 * 根据谷歌经纬度获取百度经纬度
	 * 
	 * @param gg_lat
	 *            谷歌纬度
	 * @param gg_lon
	 *            谷歌经度
	 * @return 百度经纬度
	 */
	public static LatLng gg2bd(double gg_lat, double gg_lon) {
		// Treats longitude as x and latitude as y and works in polar form. The radius gets a small
		// sin term and the angle a small cos term, both computed from the input, and the result is
		// then shifted by fixed offsets.
		double x = gg_lon, y = gg_lat;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
		double bd_lon = z * Math.cos(theta) + 0.0065;
		double bd_lat = z * Math.sin(theta) + 0.006;
		return new LatLng(bd_lat, bd_lon);
	}

	/**
	 * 根据百度经纬度获取谷歌经纬度
	 * 
	 * @param bdLL
	 *            百度经纬度
	 * @return 谷歌经纬度
	 */
	public static LatLng bd2gg(LatLng bdLL) {
		return bd2gg(bdLL.latitude, bdLL.longitude);
	}

	/**
	 * 根据百度经纬度获取谷歌经纬度
	 * 
	 * @param bd_lat
	 *            百度纬度
	 * @param bd_lon
	 *            百度经度
	 * @return 谷歌经纬度
	 */
	public static LatLng bd2gg(double bd_lat, double bd_lon) {
		// Removes the fixed offsets first, then subtracts perturbations computed from the shifted
		// values rather than the original ones. This makes it an approximate inverse of gg2bd: a
		// round trip returns a point close to the input, not exactly equal to it.
		double x = bd_lon - 0.0065, y = bd_lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		double gg_lon = z * Math.cos(theta);
		double gg_lat = z * Math.sin(theta);
		return new LatLng(gg_lat, gg_lon);
	}

	/**
	 * 调用百度地图Web服务获取当前地址信息(省市县)
	 * 
	 * @param latValue 纬度
	 * @param longValue 经度
	 * @return
	 */
	public static String getCurrentAddress(String latValue, String longValue) {
		// Returns "" if the request or the parsing fails at any step, because each helper swallows
		// its own errors.
		String location=getJsonLocation(latValue, longValue);
		return getCurrentLocation(makeResults(location));
	}
	
	/**
	 * 调用百度地图Web服务获取当前地址信息(市)
	 * 
	 * @param latValue 纬度
	 * @param longValue 经度
	 * @return
	 */
	public static String getCurrentCity(String latValue, String longValue) {
		String location=getJsonLocation(latValue, longValue);
		return getCurrentLocationCity(makeResults(location));
	}

	/**
	 * 根据经纬度获取位置信息JSON
	 * 
	 * @param latValue 纬度
	 * @param longValue 经度
	 * @return
	 */
	private static String getJsonLocation(String latValue, String longValue) {
		// Starts empty, so any failure before or during reading makes the caller receive "" (or
		// the lines read so far), never null.
		String result = "";
		// Latitude comes before longitude in the location parameter; the strings are inserted as
		// given, without encoding or validation.
		String urlStr = ComParams.GEOCODER_URL + "?location="+ latValue + "," + longValue + "&output=json&key="+key;

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(urlStr);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
			String line;
			// Concatenates the lines without their line breaks, which is harmless for JSON.
			while ((line = reader.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the client's connection and with it the response stream.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 格式化定位JSON
	 * 
	 * @param result
	 * @return 格式化完成后的JSON
	 */
	private static String makeResults(String result) {
		try{
			// Wraps the single "result" object in an array so the parsers can call
			// getJSONArray("result"). The +8 skips the six letters of result plus the closing
			// quote and the colon. For example, {"status":0,"result":{...}} becomes
			// {"status":0,"result":[{...}]}: the last character is dropped and "]}" is appended.
			// An empty input throws inside the try, and the text is returned unchanged.
			result = result.substring(0, result.indexOf("result") + 8)+"["+ result.substring(result.indexOf("result") + 8, result.length() - 1)+"]}";
		}catch(Exception e){
			LogTool.e(TAG,e);
		}
		return result;
	}

	/**
	 * 解析JSON获取地址信息
	 * 
	 * @param json
	 * @return
	 */
	private static String getCurrentLocation(String json) {
		String address = "";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			// Fails with JSONException when makeResults could not add the array, for example on an
			// empty response; the exception is caught and "" is returned.
			JSONArray resultsArrat = jsonObject.getJSONArray("result");
			JSONObject temp = resultsArrat.getJSONObject(0);
			address = temp.getString("formatted_address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return address;
	}
	
	/**
	 * 解析JSON获取地址信息
	 * 
	 * @param json
	 * @return
	 */
	private static String getCurrentLocationCity(String json) {
		String city = "";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			JSONArray resultsArrat = jsonObject.getJSONArray("result");
			JSONObject temp = resultsArrat.getJSONObject(0);
			JSONObject addComponent=temp.getJSONObject("addressComponent");
			// Reads addressComponent.city from the first result; a missing key leaves city as "".
			city = addComponent.getString("city");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return city;
	}
	
	/**
	 * 调用百度地图Web服务获取当前地址的区县代码
	 * 
	 * @param lat 纬度
	 * @param lng 经度
	 * @return 区县代码
	 */
	public static String getCurrentAreaCode(Context context,String lat,String lng){
		String areaCode=null;
		// Reads the tree outside the try, so the application context must be MyApplication and
		// areaCodeBean must already be loaded by its background thread. Otherwise the exception
		// reaches the caller instead of being caught.
		List<ProvinceParserBean> provinceList=((MyApplication)context.getApplicationContext()).areaCodeBean.getProvinces();
		try {
			String location=getJsonLocation(lat, lng);
			JSONObject jsonObject;
			jsonObject = new JSONObject(makeResults(location));
			JSONArray resultsArrat = jsonObject.getJSONArray("result");
			JSONObject temp = resultsArrat.getJSONObject(0);
			JSONObject addComponent=temp.getJSONObject("addressComponent");
			String proName=addComponent.getString("province");//省
			String cityName=addComponent.getString("city");//市
			String disName=addComponent.getString("district");//县
			// Narrows from province to city to district by exact name match. Each match overwrites
			// areaCode, so the result is the most specific code found. For example, a matching
			// province and city with no matching district returns the city's code. If no province
			// matches, the result is null.
			if(provinceList!=null&&provinceList.size()>0){
				for(int i=0;i<provinceList.size();i++){
					ProvinceParserBean provinceBean=provinceList.get(i);
					if(provinceBean.getName().equals(proName)){
						areaCode=provinceBean.getCode();
						if(provinceBean.getCities()!=null&&provinceBean.getCities().size()>0){
							for(int j=0;j<provinceBean.getCities().size();j++){
								CityParserBean cityBean=provinceBean.getCities().get(j);
								if(cityBean.getName().equals(cityName)){
									areaCode=cityBean.getCode();
									if(cityBean.getAreas()!=null&&cityBean.getAreas().size()>0){
										for(int k=0;k<cityBean.getAreas().size();k++){
											AreaParserBean areaBean=cityBean.getAreas().get(k);
											if(areaBean.getName().equals(disName)){
												areaCode=areaBean.getCode();
												break;
											}
										}
									}
									break;
								}
							}
						}
						// Stops at the first province with a matching name even if its cities did
						// not match, so later duplicates are never checked.
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return areaCode;
	}
	
	/**
	 * 根据当前经纬度获取地址在区域代码List里的位置(下标)
	 * 1个索引为省，2为市，3为区县
	 * @param context
	 * @param lat 纬度
	 * @param lng 经度
	 * @return
	 */
	public static int[] getCurrentAreaIndex(Context context,String lat,String lng){
		int index1=-1;//省
		int index2=-1;//市
		int index3=-1;//区县
		// Has the same loading precondition as getCurrentAreaCode; the indexes it finds have the
		// same shape as the int[] values that MyApplication.initData stores in areaCodeMap.
		List<ProvinceParserBean> provinceList=((MyApplication)context.getApplicationContext()).areaCodeBean.getProvinces();
		try {
			String location=getJsonLocation(lat, lng);
			JSONObject jsonObject;
			jsonObject = new JSONObject(makeResults(location));
			JSONArray resultsArrat = jsonObject.getJSONArray("result");
			JSONObject temp = resultsArrat.getJSONObject(0);
			JSONObject addComponent=temp.getJSONObject("addressComponent");
			String proName=addComponent.getString("province");//省
			String cityName=addComponent.getString("city");//市
			String disName=addComponent.getString("district");//县
			if(provinceList!=null&&provinceList.size()>0){
				for(int i=0;i<provinceList.size();i++){
					ProvinceParserBean provinceBean=provinceList.get(i);
					if(provinceBean.getName().equals(proName)){
						index1=i;
						if(provinceBean.getCities()!=null&&provinceBean.getCities().size()>0){
							for(int j=0;j<provinceBean.getCities().size();j++){
								CityParserBean cityBean=provinceBean.getCities().get(j);
								if(cityBean.getName().equals(cityName)){
									index2=j;
									if(cityBean.getAreas()!=null&&cityBean.getAreas().size()>0){
										for(int k=0;k<cityBean.getAreas().size();k++){
											AreaParserBean areaBean=cityBean.getAreas().get(k);
											if(areaBean.getName().equals(disName)){
												index3=k;
												break;
											}
										}
									}
									break;
								}
							}
						}
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		int[] indexList=null;
		// The array length equals the depth of the deepest match. For example, province index 2
		// and city index 0 with no district match gives {2,0}. If not even the province matches,
		// or the JSON fails, the result is null.
		if(index3>=0){
			indexList=new int[3];
			indexList[0]=index1;
			indexList[1]=index2;
			indexList[2]=index3;
		}else if(index2>=0){
			indexList=new int[2];
			indexList[0]=index1;
			indexList[1]=index2;
		}else if(index1>=0){
			indexList=new int[1];
			indexList[0]=index1;
		}
		return indexList;
	}	
	
	/**
	 * 获取两点间的距离
	 * @param p1LL
	 * @param p2LL
	 * @return
	 */
	public static double getDistance(LatLng p1LL,LatLng p2LL){
		// Delegates directly to the map SDK's DistanceUtil.
		return DistanceUtil.getDistance(p1LL, p2LL);
	}
}
