// Stands in for the freight platform's shipper API (not available here): the endpoints the shipper app calls.
package freightserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import freightserver.FreightServer.Call;
import freightserver.FreightServer.HttpError;
import freightserver.FreightServer.Reply;
import freightserver.FreightStore.Address;
import freightserver.FreightStore.Code;
import freightserver.FreightStore.Driver;
import freightserver.FreightStore.Favorite;
import freightserver.FreightStore.Invitation;
import freightserver.FreightStore.Order;
import freightserver.FreightStore.Shipper;
import freightserver.FreightStore.Vehicle;
import freightserver.FreightStore.Waybill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The 51 endpoints of the shipper app (server-api.md), routed on method and path. */
final class ShipperApi {
	static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	static final Pattern PLATE = Pattern.compile("^[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{4,5}[A-Z0-9挂学警港澳]$");
	static final Pattern ID_CARD = Pattern.compile("^(\\d{17}[\\dXx]|\\d{15})$");
	static final List<String> MODELS = List.of("high_sided", "flatbed", "van", "other");

	private final FreightStore st;

	ShipperApi(FreightStore store) {
		this.st = store;
	}

	Reply handle(Call c) {
		String[] s = c.seg;
		// ---- files and versions (no session)
		if (c.is("POST", "file"))
			return upload(c);
		if (c.is("GET", "file/*")) {
			byte[] b = st.files.get(s[1]);
			if (b == null)
				throw new HttpError(404, "文件不存在");
			return Reply.bytes(b, mime(s[1]));
		}
		if (c.is("GET", "version/*")) {
			JsonObject v = st.versions.get(s[1]);
			if (v == null)
				throw new HttpError(404, "没有该应用的版本信息");
			return Reply.json(v);
		}
		// ---- authentication (no session)
		if (c.is("POST", "authentication"))
			return login(c);
		if (c.is("POST", "authentication/sms/*") || c.is("POST", "authentication/voice/*"))
			return sendCode(c, s[2], s[1].equals("voice"));
		if (c.is("POST", "authentication/signUp"))
			return signUp(c);
		if (c.is("POST", "authentication/resetPassword"))
			return resetPassword(c);

		Shipper me = me(c);
		// ---- account and profile
		if (c.is("POST", "account/password")) {
			if (!me.password.equals(c.str("oldPassword")))
				throw new HttpError(400, "原密码错误");
			me.password = password(c.str("newPassword"));
			return Reply.json(msg("修改密码成功"));
		}
		if (c.is("GET", "shipper/profile"))
			return Reply.json(me.json());
		if (c.is("POST", "shipper/profile"))
			return updateProfile(c, me);
		if (c.is("POST", "shipper/profile/ping")) {
			me.lastSeen = System.currentTimeMillis();
			JsonObject o = new JsonObject();
			o.addProperty("lastSeen", me.lastSeen);
			return Reply.json(o);
		}
		if (c.is("POST", "shipper/profile/audit"))
			return audit(c, me);
		if (c.is("POST", "shipper/profile/company"))
			return company(c, me);
		// ---- waybills
		if (c.is("GET", "shipper/waybill")) {
			if (c.str("id") != null)
				return Reply.json(st.detailJson(waybill(me, c.str("id"))));
			return listWaybills(c, me);
		}
		if (c.is("POST", "shipper/waybill"))
			return publish(c, me);
		if (c.is("DELETE", "shipper/waybill") || c.is("DELETE", "shipper/waybill/*")) {
			Waybill w = waybill(me, s.length > 2 ? s[2] : c.need("id"));
			if (!"closed".equals(w.state))
				throw new HttpError(409, "只能删除已关闭的订单");
			w.deleted = true;
			return Reply.json(st.detailJson(w));
		}
		if (c.is("GET", "shipper/waybill/*/order"))
			return bids(waybill(me, s[2]));
		if (c.is("GET", "shipper/waybill/*/recommand") || c.is("GET", "shipper/waybill/*/recommends"))
			return recommend(me, waybill(me, s[2]));
		if (c.is("POST", "shipper/waybill/*/invite/*"))
			return invite(waybill(me, s[2]), s[4]);
		if (c.is("POST", "shipper/waybill/*/*"))
			return waybillAction(c, me, waybill(me, s[2]), s[3]);
		if (c.is("GET", "shipper/waybill/*/order/*/location")) {
			Order o = order(waybill(me, s[2]), s[4]);
			return Reply.json(st.drivers.get(o.driverId).vehicle.location());
		}
		if (c.is("GET", "shipper/waybill/*/track"))
			return track(c, waybill(me, s[2]));
		// ---- map
		if (c.is("POST", "track/nearby"))
			return nearby(c);
		if (c.is("POST", "track/inRectangle"))
			return inRectangle(c);
		if (c.is("GET", "track")) {
			Driver d = st.driverByVehicleId(c.need("id"));
			if (d == null)
				d = st.drivers.get(c.need("id"));
			if (d == null)
				throw new HttpError(404, "车辆不存在");
			return Reply.json(d.trackInfo());
		}
		// ---- fleet
		if (c.is("GET", "favor/driver") || c.is("GET", "favoriteVehicle"))
			return fleet(c, me);
		if (c.is("POST", "favor/driver"))
			return link(me, c.need("driverId"));
		if (c.is("DELETE", "favor/driver") || c.is("DELETE", "favoriteVehicle")) {
			Favorite f = favorite(me, c.need("id"));
			st.favorites.remove(f.id);
			return Reply.json(st.favoriteJson(f));
		}
		if (c.is("GET", "favor/driver/locations"))
			return fleetLocations(me);
		if (c.is("GET", "favor/driver/map/vehicle")) {
			Favorite f = st.favorites.get(c.need("id"));
			if (f == null || !f.shipperPhone.equals(me.phone)) {
				Driver d = st.driverByVehicleId(c.need("id"));
				f = d == null ? null : st.favoriteOf(me.phone, d.id);
			}
			if (f == null)
				throw new HttpError(404, "车队中没有该车辆");
			JsonObject o = st.drivers.get(f.driverId).trackInfo();
			o.addProperty("favoriteId", f.id);
			return Reply.json(o);
		}
		if (c.is("GET", "favor/driver/invitation"))
			return invitations(c, me);
		if (c.is("GET", "favor/driver/invitation/check"))
			return check(c, me);
		if (c.is("POST", "favor/driver/invitation"))
			return invitation(c, me, null);
		if (c.is("POST", "favor/driver/invitation/*"))
			return invitation(c, me, s[3]);
		if (c.is("DELETE", "favor/driver/invitation") || c.is("DELETE", "favor/driver/invitation/*")) {
			Invitation i = st.invitations.get(s.length > 3 ? s[3] : c.need("id"));
			if (i == null || !i.shipperPhone.equals(me.phone))
				throw new HttpError(404, "邀请不存在");
			st.invitations.remove(i.id);
			return Reply.json(i.json());
		}
		if (c.is("GET", "favor/driver/*/location") || c.is("GET", "favoriteVehicle/*/location")) {
			Favorite f = favorite(me, s[s.length - 2]);
			return Reply.json(st.drivers.get(f.driverId).vehicle.location());
		}
		// ---- addresses and feedback
		if (c.is("GET", "shipper/address")) {
			JsonArray a = new JsonArray();
			for (Address ad : st.addresses.values())
				if (ad.shipperPhone.equals(me.phone))
					a.add(address(ad));
			return Reply.json(a);
		}
		if (c.is("POST", "shipper/address")) {
			String code = c.need("areaCode");
			for (Address ad : st.addresses.values())
				if (ad.shipperPhone.equals(me.phone) && ad.areaCode.equals(code))
					throw new HttpError(409, "不能重复添加地址");
			Address ad = new Address();
			ad.id = st.newId();
			ad.shipperPhone = me.phone;
			ad.areaCode = code;
			ad.detail = c.str("detail");
			st.addresses.put(ad.id, ad);
			return Reply.json(address(ad));
		}
		if (c.is("DELETE", "shipper/address/*") || c.is("DELETE", "shipper/address")) {
			Address ad = st.addresses.get(s.length > 2 ? s[2] : c.need("id"));
			if (ad == null || !ad.shipperPhone.equals(me.phone))
				throw new HttpError(404, "地址不存在");
			st.addresses.remove(ad.id);
			return Reply.json(address(ad));
		}
		if (c.is("POST", "feedback"))
			return feedback(c, me);
		throw new HttpError(404, "没有这个接口: " + c.method + " " + c.path);
	}

	// ---------------------------------------------------------------- account

	private Shipper me(Call c) {
		String t = c.cookie("SESSION");
		String phone = t == null ? null : st.sessions.get(t);
		Shipper s = phone == null ? null : st.shippers.get(phone);
		if (s == null)
			throw new HttpError(401, "请先登录");
		return s;
	}

	private Reply login(Call c) {
		Shipper s = c.str("username") == null ? null : st.shippers.get(c.str("username"));
		if (s == null || !s.password.equals(c.str("password")))
			throw new HttpError(400, "手机号或密码错误");
		String token = st.token();
		st.sessions.put(token, s.phone);
		s.lastSeen = System.currentTimeMillis();
		Reply r = Reply.json(msg("登录成功"));
		r.cookie = "SESSION=" + token + "; Path=/; HttpOnly";
		return r;
	}

	private static String phone(String p) {
		if (p == null || !PHONE.matcher(p).matches())
			throw new HttpError(400, "手机号码格式错误");
		return p;
	}

	private static String password(String p) {
		if (p == null || p.length() < 6)
			throw new HttpError(400, "密码位数至少为6位");
		return p;
	}

	private static void shipperType(Call c) {
		if (c.str("type") != null && !"shipper".equals(c.str("type")))
			throw new HttpError(400, "不支持的账户类型");
	}

	private Reply sendCode(Call c, String purpose, boolean voice) {
		if (!purpose.equals("signUp") && !purpose.equals("resetPassword"))
			throw new HttpError(404, "没有这个接口: " + c.path);
		String p = phone(voice && c.str("KEY_MESSAGE") != null ? c.str("KEY_MESSAGE")
				: c.str("accountName") != null ? c.str("accountName") : c.str("phone"));
		shipperType(c);
		boolean known = st.shippers.containsKey(p);
		if (purpose.equals("signUp") && known)
			throw new HttpError(409, "该手机号已注册");
		if (purpose.equals("resetPassword") && !known)
			throw new HttpError(404, "该手机号未注册");
		long now = System.currentTimeMillis();
		String key = p + "|" + purpose;
		Code code = st.codes.get(key);
		// A voice call repeats the code still in force; an SMS request always makes a new one.
		if (!voice || code == null || code.expires < now) {
			code = new Code();
			code.code = String.format("%06d", st.random.nextInt(1000000));
		}
		code.expires = now + FreightStore.CODE_LIFETIME;
		st.codes.put(key, code);
		// The code is only printed to standard output. A voice request just reuses the code still
		// in force and changes the reply message. The real platform delivers the code to the phone
		// by SMS or by voice call.
		System.out.println("SMS to " + p + ": " + code.code);
		JsonObject o = msg(voice ? "验证码将以语音形式提供" : "验证码已发送");
		o.addProperty("expiresIn", FreightStore.CODE_LIFETIME / 1000);
		return Reply.json(o);
	}

	private void checkCode(String phone, String purpose, String captcha) {
		String key = phone + "|" + purpose;
		Code code = st.codes.get(key);
		if (code == null || code.expires < System.currentTimeMillis())
			throw new HttpError(400, "验证码已失效，请重新获取");
		if (!code.code.equals(captcha))
			throw new HttpError(400, "验证码错误");
		st.codes.remove(key);
	}

	private Reply signUp(Call c) {
		String p = phone(c.str("accountName"));
		shipperType(c);
		if (st.shippers.containsKey(p))
			throw new HttpError(409, "该手机号已注册");
		String pw = password(c.str("password"));
		checkCode(p, "signUp", c.str("captcha"));
		Shipper s = new Shipper();
		s.id = st.newId();
		s.phone = p;
		s.password = pw;
		s.areaCode = c.str("areaCode");
		s.inviteCode = c.str("inviteCode");
		s.model = c.str("model");
		s.imei = c.str("imei");
		s.system = c.str("system");
		s.operator = c.str("operator");
		s.createdTime = System.currentTimeMillis();
		st.shippers.put(p, s);
		return Reply.json(s.json());
	}

	private Reply resetPassword(Call c) {
		String p = phone(c.str("accountName"));
		shipperType(c);
		Shipper s = st.shippers.get(p);
		if (s == null)
			throw new HttpError(404, "该手机号未注册");
		String pw = password(c.str("password"));
		checkCode(p, "resetPassword", c.str("captcha"));
		s.password = pw;
		st.sessions.values().removeIf(p::equals);
		return Reply.json(msg("重置密码成功"));
	}

	private Reply updateProfile(Call c, Shipper me) {
		if (c.str("avatar") != null) {
			file(c.str("avatar"));
			me.avatar = c.str("avatar");
		}
		if (c.str("nickName") != null)
			me.nickName = c.str("nickName");
		if (c.str("gender") != null) {
			if (!c.str("gender").equals("male") && !c.str("gender").equals("female"))
				throw new HttpError(400, "性别只能是 male 或 female");
			me.gender = c.str("gender");
		}
		if (c.str("phone") != null && !c.str("phone").equals(me.phone))
			throw new HttpError(400, "手机号不能修改");
		return Reply.json(me.json());
	}

	/** Checks the certificate list: the wanted count of each type, every file uploaded. */
	private JsonArray certificates(Call c, String... types) {
		JsonElement e = c.params.get("certificates");
		if (e == null || !e.isJsonArray())
			throw new HttpError(400, "缺少证件照片");
		List<String> need = new ArrayList<>(List.of(types));
		for (JsonElement x : e.getAsJsonArray()) {
			JsonObject o = x.getAsJsonObject();
			String name = FreightStore.str(o, "fileName");
			if (name == null)
				throw new HttpError(400, "证件照片缺少文件名");
			file(name);
			need.remove(FreightStore.str(o, "type"));
		}
		if (!need.isEmpty())
			throw new HttpError(400, "缺少证件照片: " + need);
		return e.getAsJsonArray();
	}

	private Reply audit(Call c, Shipper me) {
		if (Boolean.TRUE.equals(me.approved))
			throw new HttpError(409, "身份已认证");
		if (Boolean.FALSE.equals(me.approved))
			throw new HttpError(409, "认证信息正在审核中");
		JsonObject sh = c.obj("shipper");
		String name = sh == null ? null : FreightStore.str(sh, "realName");
		String idc = sh == null ? null : FreightStore.str(sh, "idCardNumber");
		if (name == null || name.trim().isEmpty())
			throw new HttpError(400, "请输入您的姓名");
		if (idc == null || !ID_CARD.matcher(idc).matches())
			throw new HttpError(400, "身份证号码格式不正确");
		me.certificates = certificates(c, "identification", "identification", "business_card");
		me.realName = name.trim();
		me.idCardNumber = idc;
		me.approved = false;
		return Reply.json(me.json());
	}

	private Reply company(Call c, Shipper me) {
		if (Boolean.TRUE.equals(me.companyApproved))
			throw new HttpError(409, "营业执照已认证");
		if (Boolean.FALSE.equals(me.companyApproved))
			throw new HttpError(409, "营业执照正在审核中");
		JsonObject co = c.obj("company");
		String name = co == null ? null : FreightStore.str(co, "name");
		String legal = co == null ? null : FreightStore.str(co, "legalPersonName");
		String idc = co == null ? null : FreightStore.str(co, "legalPersonIdcard");
		if (name == null || name.trim().isEmpty())
			throw new HttpError(400, "请输入公司名称");
		if (legal == null || legal.trim().isEmpty())
			throw new HttpError(400, "请输入法人姓名");
		if (idc != null && !idc.isEmpty() && !ID_CARD.matcher(idc).matches())
			throw new HttpError(400, "身份证号码格式不正确");
		me.companyCertificates = certificates(c, "identification", "identification", "business");
		me.companyName = name.trim();
		me.legalPersonName = legal.trim();
		me.legalPersonIdcard = idc;
		me.companyApproved = false;
		return Reply.json(me.json());
	}

	// ---------------------------------------------------------------- waybills

	private Waybill waybill(Shipper me, String id) {
		Waybill w = st.waybills.get(id);
		if (w == null || w.deleted || !w.shipperPhone.equals(me.phone))
			throw new HttpError(404, "订单不存在");
		st.refresh(w, System.currentTimeMillis());
		return w;
	}

	private Order order(Waybill w, String orderId) {
		if (orderId == null || !w.orderIds.contains(orderId))
			throw new HttpError(404, "报价不存在");
		return st.orders.get(orderId);
	}

	private Reply listWaybills(Call c, Shipper me) {
		String state = c.str("state");
		long now = System.currentTimeMillis();
		List<JsonObject> rows = new ArrayList<>();
		List<Waybill> all = new ArrayList<>(st.waybills.values());
		all.sort(Comparator.comparingLong((Waybill w) -> w.publishTime).reversed());
		for (Waybill w : all) {
			if (w.deleted || !w.shipperPhone.equals(me.phone))
				continue;
			st.refresh(w, now);
			if (state == null ? "closed".equals(w.state) : !state.equals(w.state))
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("id", w.id);
			o.addProperty("time", w.publishTime);
			o.addProperty("deliveryTime", w.deliveryTime);
			o.addProperty("fromAreaCode", w.fromAreaCode);
			o.addProperty("toAreaCode", w.toAreaCode);
			// A received waybill shows the "completed" icon in the lists; its real state stays closed.
			o.addProperty("state", "sign_received".equals(w.closed) ? "completed" : w.state);
			o.addProperty("closed", w.closed);
			rows.add(o);
		}
		return Reply.json(page(rows, c));
	}

	private Reply publish(Call c, Shipper me) {
		if (!Boolean.TRUE.equals(me.approved))
			throw new HttpError(403, "身份认证通过后才能发布订单");
		if (c.json == null)
			throw new HttpError(400, "缺少订单内容");
		Waybill w = new Waybill();
		w.type = c.str("type");
		if (!List.of("heavy", "bulky", "other").contains(String.valueOf(w.type)))
			throw new HttpError(400, "请选择货物类型");
		w.weight = c.dbl("weight");
		w.volume = c.str("volume");
		if ("heavy".equals(w.type) && w.weight == null)
			throw new HttpError(400, "请输入重量");
		if ("bulky".equals(w.type) && w.volume == null)
			throw new HttpError(400, "请输入尺寸");
		w.vehicleModel = c.str("vehicleModel");
		if (w.vehicleModel != null && !MODELS.contains(w.vehicleModel))
			throw new HttpError(400, "车型不正确");
		w.vehicleLength = c.str("vehicleLength");
		JsonObject from = c.obj("from"), to = c.obj("to");
		w.fromAreaCode = from == null ? null : FreightStore.str(from, "areaCode");
		w.toAreaCode = to == null ? null : FreightStore.str(to, "areaCode");
		if (w.fromAreaCode == null || w.fromAreaCode.isEmpty())
			throw new HttpError(400, "请选择发货地的省市地区");
		if (w.toAreaCode == null || w.toAreaCode.isEmpty())
			throw new HttpError(400, "请选择交货地的省市地区");
		w.fromDetail = FreightStore.str(from, "detail");
		w.toDetail = FreightStore.str(to, "detail");
		Long dt = c.lng("deliveryTime");
		if (dt == null)
			throw new HttpError(400, "请选择发货时间");
		if (dt < startOfToday())
			throw new HttpError(400, "不能选择过去时间");
		w.deliveryTime = dt;
		w.pricingMode = c.str("pricingMode") == null ? "negotiable" : c.str("pricingMode");
		if (!List.of("fix", "negotiable", "bidding").contains(w.pricingMode))
			throw new HttpError(400, "价格模式不正确");
		if (!w.pricingMode.equals("negotiable")) {
			w.bid = c.integer("bid");
			if (w.bid == null || w.bid <= 0)
				throw new HttpError(400, "请输入价格");
		}
		if (w.pricingMode.equals("bidding")) {
			w.minBid = c.integer("minBid");
			if (w.minBid == null || w.minBid <= 0)
				throw new HttpError(400, "请输入价格下限");
			if (w.minBid > w.bid)
				throw new HttpError(400, "价格上限不能小于下限");
		}
		w.audioRecordFileName = c.str("audioRecordFileName");
		if (w.audioRecordFileName != null)
			file(w.audioRecordFileName);
		JsonObject con = c.obj("consignor");
		if (con != null) {
			w.consignorName = FreightStore.str(con, "name");
			w.consignorPhone = FreightStore.str(con, "phone");
		}
		// Directed publishing: the waybill goes straight to the chosen fleet driver, waiting for him to load.
		String fav = c.str("favorDriverId") != null ? c.str("favorDriverId") : c.str("favoriteVehicleId");
		Driver directed = null;
		if (fav != null) {
			Favorite f = st.favorites.get(fav);
			directed = f != null && f.shipperPhone.equals(me.phone) ? st.drivers.get(f.driverId) : st.drivers.get(fav);
			if (directed == null)
				throw new HttpError(404, "定向车主不存在");
			if (w.vehicleModel == null)
				w.vehicleModel = directed.vehicle.model;
			if (w.vehicleLength == null)
				w.vehicleLength = FreightStore.num(directed.vehicle.length);
		}
		if (w.vehicleModel == null)
			w.vehicleModel = "other";
		w.id = st.newId();
		w.shipperPhone = me.phone;
		w.publishTime = System.currentTimeMillis();
		st.waybills.put(w.id, w);
		if (directed != null) {
			Order o = st.newOrder(w, directed, w.bid == null ? 0 : w.bid);
			w.specific = true;
			w.dealOrderId = o.id;
			w.dealTime = w.publishTime;
			w.state = "confirming";
		}
		return Reply.text(w.id);
	}

	static long startOfToday() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private Reply bids(Waybill w) {
		JsonArray a = new JsonArray();
		if (w.dealOrderId != null)
			a.add(st.orderJson(st.orders.get(w.dealOrderId)));
		for (String id : w.orderIds)
			if (!id.equals(w.dealOrderId))
				a.add(st.orderJson(st.orders.get(id)));
		return Reply.json(a);
	}

	/** Approved owners outside the shipper's fleet who have not bid yet, matching truck models first. */
	private Reply recommend(Shipper me, Waybill w) {
		List<Driver> list = new ArrayList<>();
		outer: for (Driver d : st.drivers.values()) {
			if (!d.approved || st.favoriteOf(me.phone, d.id) != null)
				continue;
			for (String id : w.orderIds)
				if (st.orders.get(id).driverId.equals(d.id))
					continue outer;
			list.add(d);
		}
		list.sort(Comparator.comparingInt((Driver d) -> d.vehicle.model.equals(w.vehicleModel) ? 0 : 1));
		JsonArray a = new JsonArray();
		for (int i = 0; i < list.size() && i < 10; i++)
			a.add(list.get(i).json());
		return Reply.json(a);
	}

	private Reply invite(Waybill w, String driverId) {
		Driver d = st.drivers.get(driverId);
		if (d == null)
			throw new HttpError(404, "车主不存在");
		if (!"publishing".equals(w.state))
			throw new HttpError(409, "订单当前状态不能邀请车主");
		w.invited.add(d.id);
		JsonObject o = msg("已邀请车主");
		o.addProperty("waybillId", w.id);
		o.addProperty("vehicleOwnerId", d.id);
		return Reply.json(o);
	}

	private Reply waybillAction(Call c, Shipper me, Waybill w, String action) {
		long now = System.currentTimeMillis();
		switch (action) {
		case "deal": {
			if (!"publishing".equals(w.state))
				throw new HttpError(409, "订单当前状态不能成交");
			Order o = order(w, c.str("orderId"));
			w.dealOrderId = o.id;
			w.dealTime = now;
			w.state = "confirming";
			return Reply.json(st.detailJson(w));
		}
		case "reject": {
			// While publishing, a driver's bid (his grab of the order) is turned down and leaves the list.
			if ("publishing".equals(w.state)) {
				w.orderIds.remove(order(w, c.str("orderId")).id);
				return Reply.json(st.detailJson(w));
			}
			if (!"confirming".equals(w.state))
				throw new HttpError(409, "订单当前状态不能取消绑定");
			if (c.str("orderId") != null && !c.str("orderId").equals(w.dealOrderId))
				throw new HttpError(404, "报价不存在");
			w.orderIds.remove(w.dealOrderId);
			w.dealOrderId = null;
			w.dealTime = null;
			w.state = "publishing";
			return Reply.json(st.detailJson(w));
		}
		case "signReceived":
			if (!"underway".equals(w.state))
				throw new HttpError(409, "订单未在配送中，不能确认收货");
			w.signReceivedTime = now;
			st.close(w, "sign_received", "已确认收货", now);
			return Reply.json(st.detailJson(w));
		case "cancel":
			if (!"publishing".equals(w.state) && !"confirming".equals(w.state))
				throw new HttpError(409, "订单当前状态不能取消");
			st.close(w, "canceled", "货主取消", now);
			return Reply.json(st.detailJson(w));
		case "review": {
			String vote = c.str("vote") != null ? c.str("vote") : c.str("type");
			if (!"up".equals(vote) && !"down".equals(vote))
				throw new HttpError(400, "评价只能是 up 或 down");
			if (!"sign_received".equals(w.closed) || w.dealOrderId == null)
				throw new HttpError(409, "订单未完成，不能评价");
			Order o = st.orders.get(w.dealOrderId);
			if (o.review != null)
				throw new HttpError(409, "已评价过该订单");
			o.review = vote;
			w.review = vote;
			if (vote.equals("up"))
				st.drivers.get(o.driverId).favorableCount++;
			JsonObject r = msg("评价成功");
			r.addProperty("review", vote);
			return Reply.json(r);
		}
		default:
			throw new HttpError(404, "没有这个接口: " + c.path);
		}
	}

	private Reply track(Call c, Waybill w) {
		JsonArray a = new JsonArray();
		if (w.dealOrderId == null)
			return Reply.json(a);
		long from, to;
		if (c.str("from") != null || c.str("to") != null) {
			from = c.str("from") == null ? Long.MIN_VALUE : time(c.str("from"));
			to = c.str("to") == null ? Long.MAX_VALUE : time(c.str("to"));
		} else {
			// The waybill's own journey: from loading until receipt (or now).
			if (w.signInTime == null)
				return Reply.json(a);
			from = w.signInTime;
			to = w.signReceivedTime != null ? w.signReceivedTime : Long.MAX_VALUE;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		for (double[] p : st.drivers.get(st.orders.get(w.dealOrderId).driverId).vehicle.track) {
			long t = (long) p[3];
			if (t < from || t > to)
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("lat", p[0]);
			o.addProperty("lng", p[1]);
			o.addProperty("speed", p[2]);
			o.addProperty("time", f.format(new Date(t)));
			o.addProperty("timestamp", t);
			a.add(o);
		}
		return Reply.json(a);
	}

	/** Epoch ms, or local time as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (the Z is literal), "yyyy-MM-dd HH:mm[:ss]". */
	static long time(String s) {
		if (s.matches("\\d{9,}"))
			return Long.parseLong(s);
		for (String p : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
				"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" })
			try {
				SimpleDateFormat f = new SimpleDateFormat(p, Locale.CHINA);
				f.setLenient(false);
				return f.parse(s).getTime();
			} catch (ParseException e) {
				// next pattern
			}
		throw new HttpError(400, "时间格式不正确: " + s);
	}

	// ---------------------------------------------------------------- map

	static JsonObject rectPoint(String id, Vehicle v) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("dbId", v.id);
		o.addProperty("type", v.positionType());
		JsonArray loc = new JsonArray();
		loc.add(v.lat);
		loc.add(v.lng);
		o.add("location", loc);
		o.addProperty("time", v.time);
		return o;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	private Reply nearby(Call c) {
		Double lat = c.dbl("lat"), lng = c.dbl("lng");
		if (lat == null || lng == null)
			throw new HttpError(400, "缺少位置");
		double radius = c.dbl("radius") == null ? 5 : c.dbl("radius");
		int max = c.integer("maxCount") == null ? 100 : c.integer("maxCount");
		List<Vehicle> list = new ArrayList<>();
		for (Driver d : st.drivers.values())
			if (d.vehicle.lat != null && km(lat, lng, d.vehicle.lat, d.vehicle.lng) <= radius)
				list.add(d.vehicle);
		list.sort(Comparator.comparingDouble((Vehicle v) -> km(lat, lng, v.lat, v.lng)));
		JsonArray a = new JsonArray();
		for (int i = 0; i < list.size() && i < max; i++)
			a.add(rectPoint(list.get(i).id, list.get(i)));
		return Reply.json(a);
	}

	private Reply inRectangle(Call c) {
		JsonObject ne = c.obj("northEast"), sw = c.obj("southWest");
		if (ne == null || sw == null)
			throw new HttpError(400, "缺少范围");
		double n = ne.get("lat").getAsDouble(), e = ne.get("lng").getAsDouble();
		double s = sw.get("lat").getAsDouble(), w = sw.get("lng").getAsDouble();
		int max = c.integer("maxCount") == null ? 100 : c.integer("maxCount");
		JsonArray a = new JsonArray();
		for (Driver d : st.drivers.values()) {
			Vehicle v = d.vehicle;
			if (a.size() < max && v.lat != null && v.lat <= n && v.lat >= s && v.lng <= e && v.lng >= w)
				a.add(rectPoint(v.id, v));
		}
		return Reply.json(a);
	}

	// ---------------------------------------------------------------- fleet

	private Favorite favorite(Shipper me, String id) {
		Favorite f = st.favorites.get(id);
		if (f == null || !f.shipperPhone.equals(me.phone))
			throw new HttpError(404, "车队中没有该车辆");
		return f;
	}

	private Reply fleet(Call c, Shipper me) {
		String model = c.str("model") != null ? c.str("model") : c.str("modal");
		String name = c.str("name");
		String approved = c.str("approved");
		Double len = null;
		if (c.str("length") != null) {
			Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(c.str("length"));
			if (m.find())
				len = Double.valueOf(m.group());
		}
		List<Favorite> favs = new ArrayList<>(st.favorites.values());
		favs.sort(Comparator.comparingLong((Favorite f) -> f.time).reversed());
		List<JsonObject> rows = new ArrayList<>();
		for (Favorite f : favs) {
			if (!f.shipperPhone.equals(me.phone))
				continue;
			Driver d = st.drivers.get(f.driverId);
			if (model != null && !model.equals(d.vehicle.model))
				continue;
			if (len != null && Math.abs(len - d.vehicle.length) > 0.001)
				continue;
			if (approved != null && Boolean.parseBoolean(approved) != d.approved)
				continue;
			if (!follows(d, c.str("fromAreaCode")) || !follows(d, c.str("toAreaCode")))
				continue;
			if (name != null && !contains(d.realName, name) && !contains(d.vehicle.plateNumber, name)
					&& !contains(d.phone, name))
				continue;
			rows.add(st.favoriteJson(f));
		}
		return Reply.json(page(rows, c));
	}

	/** Whether the driver follows a place in the area (a province or city code covers its districts); true without an area. */
	private static boolean follows(Driver d, String area) {
		if (area == null)
			return true;
		String prefix = area.endsWith("0000") ? area.substring(0, 2) : area.endsWith("00") ? area.substring(0, 4) : area;
		for (String code : d.follows)
			if (code.startsWith(prefix))
				return true;
		return false;
	}

	private static boolean contains(String s, String part) {
		return s != null && s.toUpperCase().contains(part.toUpperCase());
	}

	private Reply link(Shipper me, String driverId) {
		Driver d = st.drivers.get(driverId);
		if (d == null)
			throw new HttpError(404, "车主不存在");
		if (!d.approved)
			throw new HttpError(409, "该车主尚未通过审核");
		if (st.favoriteOf(me.phone, d.id) != null)
			throw new HttpError(409, "该车主已在您的车队中");
		return Reply.json(st.favoriteJson(st.addFavorite(me.phone, d, "platform")));
	}

	private Reply fleetLocations(Shipper me) {
		JsonArray a = new JsonArray();
		for (Favorite f : st.favorites.values()) {
			Vehicle v = st.drivers.get(f.driverId).vehicle;
			if (f.shipperPhone.equals(me.phone) && v.lat != null)
				a.add(rectPoint(f.id, v));
		}
		return Reply.json(a);
	}

	private Reply invitations(Call c, Shipper me) {
		List<JsonObject> rows = new ArrayList<>();
		for (Invitation i : st.invitations.values())
			if (i.shipperPhone.equals(me.phone))
				rows.add(0, i.json());
		return Reply.json(page(rows, c));
	}

	/** Whether a phone + plate pair is a platform driver the shipper can link directly. */
	private Reply check(Call c, Shipper me) {
		String phone = c.need("phone");
		String plate = c.need("plateNum");
		for (int i = 0; i < 3 && plate.matches(".*%[0-9A-Fa-f]{2}.*"); i++)
			plate = Call.decode(plate);
		Driver byPhone = st.driverByPhone(phone), byPlate = st.driverByPlate(plate);
		JsonObject o = new JsonObject();
		Driver d = byPhone != null ? byPhone : byPlate;
		o.addProperty("exist", d != null);
		o.addProperty("linkable", false);
		if (d == null)
			return Reply.json(o);
		o.addProperty("driverId", d.id);
		if (byPhone != byPlate)
			o.addProperty("reason", "车牌号与司机手机号不匹配");
		else if (st.favoriteOf(me.phone, d.id) != null)
			o.addProperty("reason", "该车辆已在您的车队中");
		else if (!d.approved)
			o.addProperty("reason", "该车主尚未通过审核");
		else
			o.addProperty("linkable", true);
		return Reply.json(o);
	}

	private Reply invitation(Call c, Shipper me, String id) {
		Invitation inv;
		if (id == null) {
			inv = new Invitation();
		} else {
			inv = st.invitations.get(id);
			if (inv == null || !inv.shipperPhone.equals(me.phone))
				throw new HttpError(404, "邀请不存在");
			if ("no_activated".equals(inv.state))
				throw new HttpError(409, "邀请已通过审核，不能修改");
		}
		String plate = c.str("plateNumber") == null ? null : c.str("plateNumber").toUpperCase();
		if (plate == null || !PLATE.matcher(plate).matches())
			throw new HttpError(400, "车牌号格式不正确");
		String model = c.str("model");
		if (!MODELS.contains(String.valueOf(model)))
			throw new HttpError(400, "请选择车型");
		Double len = c.dbl("length");
		if (len == null || len <= 0)
			throw new HttpError(400, "请选择车长");
		if (c.str("driverName") == null)
			throw new HttpError(400, "请输入司机姓名");
		String phone = phone(c.str("driverPhone"));
		if (c.str("drivingLicense") == null)
			throw new HttpError(400, "请添加驾驶证");
		if (c.str("vehicleLicense") == null)
			throw new HttpError(400, "请添加行驶证");
		file(c.str("drivingLicense"));
		file(c.str("vehicleLicense"));
		if (c.str("vehiclePicture") != null)
			file(c.str("vehiclePicture"));
		Driver known = st.driverByPlate(plate) != null ? st.driverByPlate(plate) : st.driverByPhone(phone);
		if (known != null)
			throw new HttpError(409, st.favoriteOf(me.phone, known.id) != null ? "该车辆已在您的车队中"
					: "该车主已是平台用户，请直接添加");
		for (Invitation o : st.invitations.values())
			if (o != inv && o.shipperPhone.equals(me.phone) && o.plateNumber.equals(plate))
				throw new HttpError(409, "该车辆已提交过邀请");
		inv.plateNumber = plate;
		inv.model = model;
		inv.length = len;
		inv.driverName = c.str("driverName");
		inv.driverPhone = phone;
		inv.drivingLicense = c.str("drivingLicense");
		inv.vehicleLicense = c.str("vehicleLicense");
		inv.vehiclePicture = c.str("vehiclePicture");
		inv.state = "audit";
		inv.reason = null;
		if (id == null) {
			inv.id = st.newId();
			inv.shipperPhone = me.phone;
			inv.time = System.currentTimeMillis();
			st.invitations.put(inv.id, inv);
		}
		return Reply.json(inv.json());
	}

	// ---------------------------------------------------------------- misc

	private Reply feedback(Call c, Shipper me) {
		if (c.json == null)
			throw new HttpError(400, "至少要填一项");
		JsonObject fb = new JsonObject();
		for (String k : c.json.keySet()) {
			String v = c.str(k);
			if (v == null)
				continue;
			if (k.startsWith("attachmentFile"))
				file(v);
			fb.addProperty(k, v);
		}
		if (fb.size() == 0)
			throw new HttpError(400, "至少要填一项");
		fb.addProperty("id", st.newId());
		fb.addProperty("shipper", me.phone);
		fb.addProperty("time", System.currentTimeMillis());
		st.feedback.add(fb);
		JsonObject o = msg("谢谢您的建议");
		o.addProperty("id", fb.get("id").getAsString());
		return Reply.json(o);
	}

	private Reply upload(Call c) {
		Object[] part = c.part("file");
		byte[] data;
		String original;
		if (part != null) {
			original = (String) part[0];
			data = (byte[]) part[1];
		} else if (!c.contentType.startsWith("multipart/") && c.body.length > 0) {
			original = c.str("filename");
			data = c.body;
		} else {
			throw new HttpError(400, "缺少上传文件 file");
		}
		String ext = "";
		if (original != null) {
			String base = original.substring(Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\')) + 1);
			int dot = base.lastIndexOf('.');
			if (dot >= 0 && base.substring(dot + 1).matches("[A-Za-z0-9]{1,8}"))
				ext = base.substring(dot).toLowerCase();
		}
		String name = st.token().substring(0, 20) + ext;
		st.files.put(name, data);
		return Reply.text(name);
	}

	private void file(String name) {
		if (!st.files.containsKey(name))
			throw new HttpError(400, "文件不存在: " + name);
	}

	static String mime(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".amr"))
			return "audio/amr";
		if (n.endsWith(".aac"))
			return "audio/aac";
		if (n.endsWith(".3gp"))
			return "audio/3gpp";
		if (n.endsWith(".apk"))
			return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static JsonObject address(Address ad) {
		JsonObject o = new JsonObject();
		o.addProperty("id", ad.id);
		o.addProperty("areaCode", ad.areaCode);
		o.addProperty("detail", ad.detail);
		return o;
	}

	static JsonObject msg(String m) {
		JsonObject o = new JsonObject();
		o.addProperty("message", m);
		return o;
	}

	/** page (1-based) and size from the request; without either, everything. */
	static JsonArray page(List<JsonObject> rows, Call c) {
		Integer page = c.integer("page"), size = c.integer("size");
		int p = page == null || page < 1 ? 1 : page;
		int n = size == null || size < 1 ? (page == null ? Integer.MAX_VALUE : 20) : size;
		JsonArray a = new JsonArray();
		long from = (long) (p - 1) * n;
		for (Iterator<JsonObject> it = rows.iterator(); it.hasNext();) {
			JsonObject o = it.next();
			if (from-- > 0)
				continue;
			if (a.size() >= n)
				break;
			a.add(o);
		}
		return a;
	}
}
