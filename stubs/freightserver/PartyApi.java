// Stands in for the freight platform's other parties (back office, drivers, SMS gateway), which are not available here.
package freightserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import freightserver.FreightServer.Call;
import freightserver.FreightServer.HttpError;
import freightserver.FreightServer.Reply;
import freightserver.FreightStore.Code;
import freightserver.FreightStore.Driver;
import freightserver.FreightStore.Favorite;
import freightserver.FreightStore.Invitation;
import freightserver.FreightStore.Order;
import freightserver.FreightStore.Shipper;
import freightserver.FreightStore.Vehicle;
import freightserver.FreightStore.Waybill;

/**
 * "/_party/&lt;action&gt;": what the platform's other parties do and the shipper app waits for.
 * POST (GET is accepted too), parameters from the query string or a JSON body, no session.
 * Each answers with JSON of what was done, or {"message"} with 400/404/409.
 */
final class PartyApi {
	private final FreightStore st;
	private final String base;

	PartyApi(FreightStore store, String base) {
		this.st = store;
		this.base = base;
	}

	Reply handle(Call c) {
		if (!c.method.equals("POST") && !c.method.equals("GET"))
			throw new HttpError(405, "只支持 POST");
		String action = c.seg.length == 2 ? c.seg[1] : "";
		long now = System.currentTimeMillis();
		switch (action) {
		case "code": {
			String phone = c.need("phone");
			String purpose = c.str("purpose") == null ? "signUp" : c.str("purpose");
			Code code = st.codes.get(phone + "|" + purpose);
			if (code == null)
				throw new HttpError(404, "没有发给该手机的验证码");
			JsonObject o = new JsonObject();
			o.addProperty("phone", phone);
			o.addProperty("purpose", purpose);
			o.addProperty("code", code.code);
			o.addProperty("expires", code.expires);
			o.addProperty("valid", code.expires >= now);
			return Reply.json(o);
		}
		case "audit": {
			Shipper s = st.shippers.get(c.need("phone"));
			if (s == null)
				throw new HttpError(404, "货主不存在");
			String kind = c.str("kind") == null ? "id" : c.str("kind");
			boolean ok = Boolean.parseBoolean(c.need("approved"));
			if (kind.equals("id")) {
				if (!Boolean.FALSE.equals(s.approved))
					throw new HttpError(409, "没有待审核的身份认证");
				s.approved = ok ? Boolean.TRUE : null;
			} else if (kind.equals("company")) {
				if (!Boolean.FALSE.equals(s.companyApproved))
					throw new HttpError(409, "没有待审核的营业执照认证");
				s.companyApproved = ok ? Boolean.TRUE : null;
			} else {
				throw new HttpError(400, "kind 只能是 id 或 company");
			}
			JsonObject o = new JsonObject();
			o.addProperty("phone", s.phone);
			o.addProperty("kind", kind);
			o.addProperty("approved", ok);
			o.add("profile", s.json());
			return Reply.json(o);
		}
		case "bid": {
			Waybill w = waybill(c);
			Driver d = driver(c);
			if (!"publishing".equals(w.state))
				throw new HttpError(409, "订单不在发布中，不能报价");
			if (!d.approved)
				throw new HttpError(409, "司机尚未通过审核");
			Integer price = c.integer("price");
			if (price == null)
				price = w.bid == null ? 0 : w.bid;
			if ("bidding".equals(w.pricingMode) && (price < w.minBid || price > w.bid))
				throw new HttpError(400, "报价需在 " + w.minBid + "~" + w.bid + " 之间");
			for (String id : w.orderIds) {
				Order o = st.orders.get(id);
				if (o.driverId.equals(d.id)) {
					o.price = price;
					o.time = now;
					return Reply.json(st.orderJson(o));
				}
			}
			return Reply.json(st.orderJson(st.newOrder(w, d, price)));
		}
		case "load": {
			Waybill w = waybill(c);
			if (!"confirming".equals(w.state))
				throw new HttpError(409, "订单不在待装货状态");
			Order deal = st.orders.get(w.dealOrderId);
			if (c.str("driverId") != null && !c.str("driverId").equals(deal.driverId))
				throw new HttpError(409, "不是成交的司机");
			w.state = "underway";
			w.signInTime = now;
			return Reply.json(st.detailJson(w));
		}
		case "position": {
			Driver d = driver(c);
			Double lat = c.dbl("lat"), lng = c.dbl("lng");
			if (lat == null || lng == null)
				throw new HttpError(400, "缺少 lat/lng");
			double speed = c.dbl("speed") == null ? 0 : c.dbl("speed");
			long time = c.lng("time") == null ? now : c.lng("time");
			Vehicle v = d.vehicle;
			v.report(lat, lng, speed, time);
			JsonObject o = new JsonObject();
			o.addProperty("driverId", d.id);
			o.addProperty("vehicleId", v.id);
			o.addProperty("type", v.positionType());
			JsonObject p = new JsonObject();
			p.addProperty("lat", lat);
			p.addProperty("lng", lng);
			p.addProperty("speed", speed);
			p.addProperty("time", time);
			o.add("point", p);
			o.addProperty("trackPoints", v.track.size());
			o.add("current", v.location());
			return Reply.json(o);
		}
		case "invitation": {
			Invitation inv = invitation(c);
			if (!"audit".equals(inv.state))
				throw new HttpError(409, "该邀请不在审核中");
			if (Boolean.parseBoolean(c.need("approved"))) {
				inv.state = "no_activated";
				inv.reason = null;
			} else {
				inv.state = "reject";
				inv.reason = c.str("reason") == null ? "证件照片不清晰，请重新上传" : c.str("reason");
			}
			return Reply.json(inv.json());
		}
		case "activate": {
			Invitation inv = invitation(c);
			if (!"no_activated".equals(inv.state))
				throw new HttpError(409, "该邀请尚未通过审核");
			Driver d = st.driverByPhone(inv.driverPhone);
			if (d == null) {
				d = new Driver();
				d.id = st.newId();
				d.realName = inv.driverName;
				d.phone = inv.driverPhone;
				d.approved = true;
				d.vehicle = new Vehicle();
				d.vehicle.id = st.newId();
				d.vehicle.plateNumber = inv.plateNumber;
				d.vehicle.model = inv.model;
				d.vehicle.length = inv.length;
				d.vehicle.approved = true;
				st.drivers.put(d.id, d);
			}
			Favorite f = st.favoriteOf(inv.shipperPhone, d.id);
			if (f == null)
				f = st.addFavorite(inv.shipperPhone, d, "invitation");
			st.invitations.remove(inv.id);
			JsonObject o = new JsonObject();
			o.addProperty("invitationId", inv.id);
			o.add("favorite", st.favoriteJson(f));
			o.add("driver", d.json());
			return Reply.json(o);
		}
		case "version": {
			String app = c.need("app");
			if (!app.equals("shipperApp"))
				throw new HttpError(400, "app 只能是 shipperApp");
			Integer version = c.integer("version");
			if (version == null)
				throw new HttpError(400, "缺少参数 version");
			String url = c.str("appUrl");
			Object[] part = c.part("file");
			if (part != null) {
				String name = st.token().substring(0, 20) + ".apk";
				st.files.put(name, (byte[]) part[1]);
				url = base + "file/" + name;
			} else if (c.str("fileName") != null) {
				if (!st.files.containsKey(c.str("fileName")))
					throw new HttpError(400, "文件不存在: " + c.str("fileName"));
				url = base + "file/" + c.str("fileName");
			}
			if (url == null)
				throw new HttpError(400, "缺少安装包 (file / fileName / appUrl)");
			JsonObject v = new JsonObject();
			v.addProperty("version", version);
			v.addProperty("description", c.str("description") == null ? "" : c.str("description"));
			v.addProperty("needUpdate", Boolean.parseBoolean(c.str("needUpdate")));
			v.addProperty("appType", app);
			v.addProperty("appUrl", url);
			st.versions.put(app, v);
			return Reply.json(v);
		}
		case "closeWaybill": {
			Waybill w = waybill(c);
			String reason = c.str("reason") == null ? "audit_not_pass" : c.str("reason");
			if (!reason.equals("audit_not_pass") && !reason.equals("out_of_date"))
				throw new HttpError(400, "reason 只能是 audit_not_pass 或 out_of_date");
			if ("closed".equals(w.state))
				throw new HttpError(409, "订单已关闭");
			st.close(w, reason, reason.equals("audit_not_pass") ? "审核未通过" : "超过发布期限", now);
			return Reply.json(st.detailJson(w));
		}
		case "feedback": {
			JsonArray a = new JsonArray();
			for (JsonObject f : st.feedback)
				a.add(f);
			return Reply.json(a);
		}
		default:
			throw new HttpError(404, "没有这个动作: " + c.path);
		}
	}

	private Waybill waybill(Call c) {
		String id = c.str("waybillId") != null ? c.str("waybillId") : c.need("id");
		Waybill w = st.waybills.get(id);
		if (w == null)
			throw new HttpError(404, "订单不存在");
		st.refresh(w, System.currentTimeMillis());
		return w;
	}

	/** The driver named by driverId, vehicleId, plateNumber or phone. */
	private Driver driver(Call c) {
		Driver d = null;
		if (c.str("driverId") != null)
			d = st.drivers.get(c.str("driverId"));
		else if (c.str("vehicleId") != null)
			d = st.driverByVehicleId(c.str("vehicleId"));
		else if (c.str("plateNumber") != null)
			d = st.driverByPlate(c.str("plateNumber"));
		else if (c.str("phone") != null)
			d = st.driverByPhone(c.str("phone"));
		else
			throw new HttpError(400, "缺少 driverId / vehicleId / plateNumber / phone");
		if (d == null)
			throw new HttpError(404, "司机不存在");
		return d;
	}

	private Invitation invitation(Call c) {
		Invitation inv = st.invitations.get(c.need("id"));
		if (inv == null)
			throw new HttpError(404, "邀请不存在");
		return inv;
	}
}
