// Stands in for the freight platform's back end (not available here): the in-memory state of the replacement server.
package freightserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server remembers. All access happens under the store's monitor (FreightServer
 * synchronizes every request on it). Ids of new records come from one counter, so they are unique
 * across kinds.
 */
final class FreightStore {
	static final long CODE_LIFETIME = 10 * 60 * 1000L;
	static final long DAY = 24 * 3600 * 1000L;

	final SecureRandom random = new SecureRandom();
	private long nextId = 10001;

	final Map<String, Shipper> shippers = new LinkedHashMap<>(); // by phone
	final Map<String, String> sessions = new LinkedHashMap<>(); // token -> phone
	final Map<String, Code> codes = new LinkedHashMap<>(); // phone|purpose -> code
	final Map<String, Driver> drivers = new LinkedHashMap<>(); // by id
	final Map<String, Waybill> waybills = new LinkedHashMap<>();
	final Map<String, Order> orders = new LinkedHashMap<>();
	final Map<String, Favorite> favorites = new LinkedHashMap<>();
	final Map<String, Invitation> invitations = new LinkedHashMap<>();
	final Map<String, Address> addresses = new LinkedHashMap<>();
	final List<JsonObject> feedback = new ArrayList<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	final Map<String, JsonObject> versions = new LinkedHashMap<>();

	String newId() {
		return String.valueOf(nextId++);
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---------------------------------------------------------------- records

	static final class Shipper {
		String id, phone, password, nickName, realName, gender, avatar, idCardNumber;
		Boolean approved;
		String companyName, legalPersonName, legalPersonIdcard;
		Boolean companyApproved;
		int favorableCount;
		String areaCode, inviteCode, model, imei, system, operator;
		JsonArray certificates, companyCertificates;
		long createdTime, lastSeen;

		JsonObject json() {
			JsonObject o = new JsonObject();
			o.addProperty("id", id);
			o.addProperty("phone", phone);
			o.addProperty("nickName", nickName);
			o.addProperty("realName", realName);
			o.addProperty("gender", gender);
			o.addProperty("avatar", avatar);
			o.addProperty("idCardNumber", idCardNumber);
			o.addProperty("approved", approved);
			o.addProperty("favorableCount", favorableCount);
			o.addProperty("areaCode", areaCode);
			JsonObject c = new JsonObject();
			c.addProperty("name", companyName);
			c.addProperty("legalPersonName", legalPersonName);
			c.addProperty("legalPersonIdcard", legalPersonIdcard);
			c.addProperty("approved", companyApproved);
			o.add("company", c);
			return o;
		}
	}

	static final class Code {
		String code;
		long expires;
	}

	static final class Vehicle {
		String id, plateNumber, model, load;
		double length;
		boolean approved, dipperPowered;
		Double lat, lng;
		double speed;
		long time;
		final List<double[]> track = new ArrayList<>(); // {lat, lng, speed, time}

		String positionType() {
			return dipperPowered ? "beidou" : "gps";
		}

		JsonObject location() {
			JsonObject o = new JsonObject();
			if (lat == null)
				return o;
			JsonObject ll = new JsonObject();
			ll.addProperty("lat", lat);
			ll.addProperty("lng", lng);
			o.add("latlng", ll);
			o.addProperty("time", time);
			o.addProperty("speed", speed);
			return o;
		}

		void report(double la, double ln, double sp, long t) {
			int i = track.size();
			while (i > 0 && track.get(i - 1)[3] > t)
				i--;
			track.add(i, new double[] { la, ln, sp, t });
			if (lat == null || t >= time) {
				lat = la;
				lng = ln;
				speed = sp;
				time = t;
			}
		}
	}

	static final class Driver {
		String id, realName, phone, avatar;
		boolean approved;
		int favorableCount;
		Vehicle vehicle;
		final List<String> follows = new ArrayList<>(); // area codes of the places the driver follows

		JsonObject vehicleJson() {
			JsonObject v = new JsonObject();
			v.addProperty("id", vehicle.id);
			v.addProperty("plateNumber", vehicle.plateNumber);
			v.addProperty("model", vehicle.model);
			v.addProperty("length", vehicle.length);
			v.addProperty("load", vehicle.load);
			v.addProperty("approved", vehicle.approved);
			v.addProperty("dipperPowered", vehicle.dipperPowered);
			v.addProperty("driverPhone", phone);
			v.addProperty("vehicleOwnerId", id);
			return v;
		}

		JsonObject json() {
			JsonObject o = new JsonObject();
			o.addProperty("id", id);
			o.addProperty("realName", realName);
			o.addProperty("phone", phone);
			o.addProperty("avatar", avatar);
			o.addProperty("approved", approved);
			o.addProperty("favorableCount", favorableCount);
			o.add("vehicle", vehicleJson());
			return o;
		}

		/** TrackInfo as the map pop-ups read it; length is sent as text. */
		JsonObject trackInfo() {
			JsonObject o = new JsonObject();
			o.addProperty("id", vehicle.id);
			o.addProperty("type", vehicle.positionType());
			o.addProperty("plateNumber", vehicle.plateNumber);
			o.addProperty("model", vehicle.model);
			o.addProperty("length", FreightStore.num(vehicle.length));
			o.addProperty("driverName", realName);
			o.addProperty("driverPhone", phone);
			return o;
		}
	}

	static final class Order {
		String id, waybillId, driverId, review;
		int price;
		long time;
	}

	static final class Waybill {
		String id, shipperPhone, type, volume, vehicleModel, vehicleLength, pricingMode, audioRecordFileName;
		Double weight;
		String fromAreaCode, fromDetail, toAreaCode, toDetail, consignorName, consignorPhone;
		long deliveryTime, publishTime;
		Integer bid, minBid;
		String state = "publishing", closed, closeReason, dealOrderId, review;
		Long dealTime, signInTime, signReceivedTime, closeTime;
		boolean deleted, specific;
		final List<String> orderIds = new ArrayList<>();
		final Set<String> invited = new LinkedHashSet<>();
	}

	static final class Favorite {
		String id, shipperPhone, driverId, source;
		long time;
	}

	static final class Invitation {
		String id, shipperPhone, plateNumber, model, driverName, driverPhone, drivingLicense, vehicleLicense,
				vehiclePicture, state, reason;
		double length;
		long time;

		JsonObject json() {
			JsonObject o = new JsonObject();
			o.addProperty("id", id);
			o.addProperty("plateNumber", plateNumber);
			o.addProperty("model", model);
			o.addProperty("length", length);
			o.addProperty("driverName", driverName);
			o.addProperty("driverPhone", driverPhone);
			o.addProperty("drivingLicense", drivingLicense);
			o.addProperty("vehicleLicense", vehicleLicense);
			o.addProperty("vehiclePicture", vehiclePicture);
			o.addProperty("state", state);
			o.addProperty("reason", reason);
			o.addProperty("source", "invitation");
			o.addProperty("time", time);
			return o;
		}
	}

	static final class Address {
		String id, shipperPhone, areaCode, detail;
	}

	// ---------------------------------------------------------------- views

	JsonObject favoriteJson(Favorite f) {
		Driver d = drivers.get(f.driverId);
		JsonObject o = new JsonObject();
		o.addProperty("id", f.id);
		o.addProperty("driverId", d.id);
		o.addProperty("vehicleId", d.vehicle.id);
		o.addProperty("plateNumber", d.vehicle.plateNumber);
		o.addProperty("driverName", d.realName);
		o.addProperty("driverPhone", d.phone);
		o.addProperty("model", d.vehicle.model);
		o.addProperty("length", d.vehicle.length);
		o.addProperty("source", f.source);
		o.addProperty("approved", d.approved);
		o.addProperty("time", f.time);
		return o;
	}

	JsonObject orderJson(Order o) {
		JsonObject j = new JsonObject();
		j.addProperty("id", o.id);
		j.addProperty("waybillId", o.waybillId);
		j.addProperty("price", o.price);
		j.addProperty("review", o.review);
		j.addProperty("time", o.time);
		j.add("vehicleOwner", drivers.get(o.driverId).json());
		return j;
	}

	JsonObject waybillJson(Waybill w) {
		JsonObject o = new JsonObject();
		o.addProperty("id", w.id);
		Shipper s = shippers.get(w.shipperPhone);
		o.addProperty("shipperId", s.id);
		o.addProperty("type", w.type);
		o.addProperty("weight", w.weight);
		o.addProperty("volume", w.volume);
		o.addProperty("vehicleModel", w.vehicleModel);
		o.addProperty("vehicleLength", w.vehicleLength);
		o.add("from", area(w.fromAreaCode, w.fromDetail));
		o.add("to", area(w.toAreaCode, w.toDetail));
		o.addProperty("deliveryTime", w.deliveryTime);
		o.addProperty("publishTime", w.publishTime);
		o.addProperty("approvedTime", w.publishTime);
		o.addProperty("bid", w.bid);
		o.addProperty("minBid", w.minBid);
		o.addProperty("priceLow", w.minBid);
		o.addProperty("pricingMode", w.pricingMode);
		o.addProperty("audioRecordFileName", w.audioRecordFileName);
		o.addProperty("state", w.state);
		o.addProperty("closed", w.closed);
		o.addProperty("closeReason", w.closeReason);
		o.addProperty("dealOrderId", w.dealOrderId);
		o.addProperty("dealTime", w.dealTime);
		o.addProperty("signInTime", w.signInTime);
		o.addProperty("signReceivedTime", w.signReceivedTime);
		o.addProperty("shipperConfirmTime", w.signReceivedTime);
		o.addProperty("review", w.review);
		o.addProperty("isDeleted", w.deleted);
		o.addProperty("isSpecific", w.specific);
		o.add("shipper", s.json());
		if (w.consignorName != null || w.consignorPhone != null) {
			JsonObject c = new JsonObject();
			c.addProperty("name", w.consignorName);
			c.addProperty("phone", w.consignorPhone);
			o.add("consignor", c);
		}
		return o;
	}

	/** OrderDetail: {state, realTimePrice, waybill, order (the dealt one), location (its truck)}. */
	JsonObject detailJson(Waybill w) {
		JsonObject o = new JsonObject();
		o.addProperty("state", w.state);
		Order deal = w.dealOrderId == null ? null : orders.get(w.dealOrderId);
		o.addProperty("realTimePrice", deal != null ? deal.price : w.bid != null ? w.bid : 0);
		o.add("waybill", waybillJson(w));
		if (deal != null) {
			o.add("order", orderJson(deal));
			JsonObject loc = drivers.get(deal.driverId).vehicle.location();
			if (loc.size() > 0)
				o.add("location", loc);
		}
		return o;
	}

	static JsonObject area(String code, String detail) {
		JsonObject o = new JsonObject();
		o.addProperty("areaCode", code);
		o.addProperty("detail", detail);
		return o;
	}

	static String num(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	// ---------------------------------------------------------------- rules

	/** Time-driven transition, applied whenever a waybill is read: an unanswered waybill expires a day after its delivery date. */
	void refresh(Waybill w, long now) {
		if ("publishing".equals(w.state) && w.deliveryTime > 0 && now >= w.deliveryTime + DAY)
			close(w, "out_of_date", "超过发布期限", now);
	}

	void close(Waybill w, String closed, String reason, long now) {
		w.state = "closed";
		w.closed = closed;
		w.closeReason = reason;
		w.closeTime = now;
	}

	Driver driverByPhone(String phone) {
		for (Driver d : drivers.values())
			if (d.phone.equals(phone))
				return d;
		return null;
	}

	Driver driverByPlate(String plate) {
		for (Driver d : drivers.values())
			if (d.vehicle.plateNumber.equalsIgnoreCase(plate))
				return d;
		return null;
	}

	Driver driverByVehicleId(String id) {
		for (Driver d : drivers.values())
			if (d.vehicle.id.equals(id))
				return d;
		return null;
	}

	Favorite favoriteOf(String shipperPhone, String driverId) {
		for (Favorite f : favorites.values())
			if (f.shipperPhone.equals(shipperPhone) && f.driverId.equals(driverId))
				return f;
		return null;
	}

	Favorite addFavorite(String shipperPhone, Driver d, String source) {
		Favorite f = new Favorite();
		f.id = newId();
		f.shipperPhone = shipperPhone;
		f.driverId = d.id;
		f.source = source;
		f.time = System.currentTimeMillis();
		favorites.put(f.id, f);
		return f;
	}

	Order newOrder(Waybill w, Driver d, int price) {
		Order o = new Order();
		o.id = newId();
		o.waybillId = w.id;
		o.driverId = d.id;
		o.price = price;
		o.time = System.currentTimeMillis();
		orders.put(o.id, o);
		w.orderIds.add(o.id);
		return o;
	}

	// ---------------------------------------------------------------- seed

	void loadSeed(Path path) throws IOException {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8))
				.getAsJsonObject();
		long now = System.currentTimeMillis();
		for (JsonElement e : arr(seed, "shippers")) {
			JsonObject o = e.getAsJsonObject();
			Shipper s = new Shipper();
			s.id = newId();
			s.phone = str(o, "phone");
			s.password = str(o, "password");
			s.nickName = str(o, "nickName");
			s.realName = str(o, "realName");
			s.gender = str(o, "gender");
			s.idCardNumber = str(o, "idCardNumber");
			s.approved = o.has("approved") && !o.get("approved").isJsonNull() ? o.get("approved").getAsBoolean() : null;
			s.favorableCount = o.has("favorableCount") ? o.get("favorableCount").getAsInt() : 0;
			s.createdTime = now;
			shippers.put(s.phone, s);
		}
		for (JsonElement e : arr(seed, "drivers")) {
			JsonObject o = e.getAsJsonObject();
			Driver d = new Driver();
			d.id = str(o, "id");
			d.realName = str(o, "realName");
			d.phone = str(o, "phone");
			d.avatar = str(o, "avatar");
			d.approved = o.has("approved") && o.get("approved").getAsBoolean();
			d.favorableCount = o.has("favorableCount") ? o.get("favorableCount").getAsInt() : 0;
			for (JsonElement a : arr(o, "follows"))
				d.follows.add(a.getAsString());
			JsonObject v = o.getAsJsonObject("vehicle");
			d.vehicle = new Vehicle();
			d.vehicle.id = str(v, "id");
			d.vehicle.plateNumber = str(v, "plateNumber");
			d.vehicle.model = str(v, "model");
			d.vehicle.length = v.get("length").getAsDouble();
			d.vehicle.load = str(v, "load");
			d.vehicle.approved = v.has("approved") && v.get("approved").getAsBoolean();
			d.vehicle.dipperPowered = v.has("dipperPowered") && v.get("dipperPowered").getAsBoolean();
			for (JsonElement t : arr(o, "track")) {
				JsonObject p = t.getAsJsonObject();
				d.vehicle.report(p.get("lat").getAsDouble(), p.get("lng").getAsDouble(),
						p.has("speed") ? p.get("speed").getAsDouble() : 0,
						now - (p.has("minutesAgo") ? p.get("minutesAgo").getAsLong() : 0) * 60000L);
			}
			if (o.has("position")) {
				JsonObject p = o.getAsJsonObject("position");
				d.vehicle.report(p.get("lat").getAsDouble(), p.get("lng").getAsDouble(),
						p.has("speed") ? p.get("speed").getAsDouble() : 0, now);
			}
			drivers.put(d.id, d);
		}
		if (seed.has("versions"))
			for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("versions").entrySet()) {
				JsonObject v = e.getValue().getAsJsonObject().deepCopy();
				v.addProperty("appType", e.getKey());
				versions.put(e.getKey(), v);
			}
	}

	static JsonArray arr(JsonObject o, String k) {
		return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
	}

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}
}
