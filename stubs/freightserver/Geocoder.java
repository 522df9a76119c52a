// Stands in for Baidu's web reverse geocoder (http://api.map.baidu.com/geocoder), which cannot be reached here.
package freightserver;

import com.google.gson.JsonObject;

import freightserver.FreightServer.Call;
import freightserver.FreightServer.HttpError;
import freightserver.FreightServer.Reply;

/**
 * "GET /geocoder?location=lat,lng&amp;output=json&amp;key=...": the district nearest to a bd09ll position (none beyond 30 km),
 * answered in the shape of Baidu's geocoder, {"status":"OK","result":{"location","formatted_address",
 * "business","addressComponent":{"province","city","district","street","street_number"}}}. The
 * districts are those of the app's assets/areacode.txt, named as that file names them (so a
 * municipality's city is "市辖区"), with their centres in GCJ-02.
 */
final class Geocoder {
	/**
	 * Only these sixteen districts are known, so every position resolves to the nearest of them
	 * or, beyond 30 km, to empty names, and street and street_number are always empty. The real
	 * geocoder names places across China and fills in the street fields where it has them.
	 */
	private static final String[][] DISTRICTS = {
			{ "北京市", "市辖区", "东城区", "39.917544", "116.418757" },
			{ "北京市", "市辖区", "西城区", "39.915309", "116.366794" },
			{ "北京市", "市辖区", "朝阳区", "39.921489", "116.486409" },
			{ "北京市", "市辖区", "海淀区", "39.956074", "116.310316" },
			{ "河北省", "石家庄市", "长安区", "38.047501", "114.548151" },
			{ "河北省", "石家庄市", "桥西区", "38.028383", "114.462931" },
			{ "河北省", "石家庄市", "新华区", "38.067142", "114.465974" },
			{ "上海市", "市辖区", "黄浦区", "31.222771", "121.490317" },
			{ "上海市", "市辖区", "徐汇区", "31.179973", "121.437520" },
			{ "上海市", "市辖区", "浦东新区", "31.245944", "121.567706" },
			{ "广东省", "广州市", "荔湾区", "23.124943", "113.243038" },
			{ "广东省", "广州市", "越秀区", "23.125624", "113.280714" },
			{ "广东省", "广州市", "天河区", "23.135590", "113.335367" },
			{ "广东省", "深圳市", "罗湖区", "22.555341", "114.123885" },
			{ "广东省", "深圳市", "福田区", "22.541009", "114.050960" },
			{ "广东省", "深圳市", "南山区", "22.531221", "113.929430" } };

	static Reply reverse(Call c) {
		String[] ll = c.need("location").split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[ll.length - 1].trim());
		} catch (NumberFormatException e) {
			throw new HttpError(400, "location 应为 纬度,经度");
		}
		// bd09ll to GCJ-02, as LocationUtil.bd2gg does
		double x = lng - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000 / 180);
		double t = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000 / 180);
		double gLat = z * Math.sin(t), gLng = z * Math.cos(t);
		String[] best = null;
		double bestKm = Double.MAX_VALUE;
		for (String[] d : DISTRICTS) {
			double km = ShipperApi.km(gLat, gLng, Double.parseDouble(d[3]), Double.parseDouble(d[4]));
			if (km < bestKm) {
				bestKm = km;
				best = d;
			}
		}
		if (bestKm > 30) // far from every district it knows: empty names, as for a place it can't name
			best = new String[] { "", "", "" };
		JsonObject component = new JsonObject();
		component.addProperty("city", best[1]);
		component.addProperty("district", best[2]);
		component.addProperty("province", best[0]);
		component.addProperty("street", "");
		component.addProperty("street_number", "");
		JsonObject location = new JsonObject();
		location.addProperty("lng", lng);
		location.addProperty("lat", lat);
		JsonObject result = new JsonObject();
		result.add("location", location);
		result.addProperty("formatted_address", best[0] + (best[1].equals("市辖区") ? "" : best[1]) + best[2]);
		result.addProperty("business", "");
		result.add("addressComponent", component);
		JsonObject o = new JsonObject();
		o.addProperty("status", "OK");
		o.add("result", result);
		return Reply.json(o);
	}
}
