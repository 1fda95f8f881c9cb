/*
 * Stands in for the maker's backend at BaseUrl (res/raw/prometheus, http://127.0.0.1:8765/prometheus/) and
 * for its SMS gateway (codes go to an outbox: GET /outbox?mobile=M answers the last code as plain text).
 * State starts from stubs/server/data.json and lives in memory; every answer is computed from it.
 *
 * Request: POST BaseUrl + action, form fields par=request-post and json=<JSON object>; answer HTTP 200 with
 * a JSON object, always with "status" ("0" = ok, "1" = refused) and "respDesc" (a message for the user).
 * Extra fields of each answer when status is "0":
 *   account/getValidateCode {mobile, oprType "0" register (mobile must be new) / other reset (mobile must exist)}
 *       -> nothing more; the 4-digit code goes to the outbox and stdout.
 *   account/register {validateCode, mobile, password} -> nothing more; also makes the XMPP account.
 *   account/login {userName, password} -> nothing more.
 *   account/resetPassword {mobile, validateCode, password} -> nothing more; XMPP password too.
 *   account/updatePassword {mobile, oldpwd, newpwd} -> nothing more; XMPP password too.
 *   credit/queryBusinessByMobileAndIdCardNo {mobile, idCardNo ("" = the card bound to the mobile)}
 *       -> "result": "1" no business (no card bound, or another card than the bound one, or no business),
 *          "2" one, "3" several, "4" credit system error (the bound card is missing from the customers);
 *          with "2"/"3" also "idCardNo", "managerMobile", "managerName", "managerDep", "managerLoginName".
 *   credit/queryBusiness {mobile, businessType ("0" = any)}
 *       -> "productType", "applyDate" ("yyyy-MM-dd HH:mm:ss") of the mobile's last application ("" when none),
 *          "customerName", "incomeTotal" (sum), "accountTotal" (loanValue of businesses not 已结清),
 *          "recoverableAmount" (loanValue of businesses 已到期), "businessList": [{lendingNo, status, pattern,
 *          incomeTotal, investAmt, contractNo, startDate, endDate, billDate, loanValue, managementFeeDiscount,
 *          managementFeeRate}] (amounts are strings, dates "yyyy-MM-dd HH:mm:ss.0").
 *   credit/applyBusiness {businessType, mobile, city} -> nothing more; recorded for queryBusiness.
 *   account/idCardBind {name, idCardCode, mobile} -> nothing more; binds when that customer has that name.
 *   account/getNetSite {netSiteType "0" money / "1" credit, pageNo (from 1; below 1 = 1), pageSize, x (longitude),
 *       y (latitude), mobile} -> "totalItem": N (all branches of the type), "pageNo": the page answered,
 *       "netSiteList": [{"centerName", "addr", "contact", "distance" (metres from x/y, integer), "x", "y"}]
 *       nearest first.
 *   upload/uploadImageFile (multipart/form-data, parts named "pic" with a file) -> "fileDataList": one string per
 *       picture, the name the server stored it under, in the order sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend implements HttpHandler {
	private final JSONObject users, applications, customers, managers;
	private final JSONArray moneyBranches, creditBranches;
	/** last code sent to each mobile (the SMS outbox) and the codes not used yet */
	private final Map<String, String> outbox = new HashMap<String, String>(), pending = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private final File uploadDir;
	private int uploads;

	private Backend(JSONObject data) throws IOException, JSONException {
		users = data.getJSONObject("users");
		applications = data.getJSONObject("applications");
		customers = data.getJSONObject("customers");
		managers = data.getJSONObject("managers");
		moneyBranches = data.getJSONArray("moneyBranches");
		creditBranches = data.getJSONArray("creditBranches");
		uploadDir = new File(System.getProperty("java.io.tmpdir"), "prometheus-upload");
		File[] old = uploadDir.listFiles();
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		uploadDir.mkdirs();
	}

	public static HttpServer start(InetSocketAddress address, JSONObject data) throws IOException, JSONException {
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/", new Backend(data));
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("/outbox".equals(path)) {
				String mobile = form(ex.getRequestURI().getRawQuery()).get("mobile");
				String code;
				synchronized (this) {
					code = outbox.get(mobile);
				}
				send(ex, code == null ? 404 : 200, "text/plain; charset=UTF-8", code == null ? "" : code);
				return;
			}
			if (!path.startsWith("/prometheus/") || !"POST".equals(ex.getRequestMethod())) {
				send(ex, 404, "text/plain; charset=UTF-8", "no such action");
				return;
			}
			String action = path.substring("/prometheus/".length());
			byte[] body = ex.getRequestBody().readAllBytes();
			JSONObject answer;
			synchronized (this) {
				if ("upload/uploadImageFile".equals(action)) {
					answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
				} else {
					String json = form(new String(body, StandardCharsets.ISO_8859_1)).get("json");
					answer = json == null ? null : answer(action, new JSONObject(json));
				}
			}
			if (answer == null) {
				send(ex, 404, "text/plain; charset=UTF-8", "no such action");
			} else {
				System.out.println("[backend] " + action + " -> " + answer);
				send(ex, 200, "application/json; charset=UTF-8", answer.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
		}
	}

	private JSONObject answer(String action, JSONObject req) throws JSONException {
		String mobile = req.optString("mobile");
		JSONObject user = users.optJSONObject(mobile);
		switch (action) {
		case "account/getValidateCode": {
			if (!isMobile(mobile)) return reply("1", "手机号码格式不正确");
			boolean forRegister = "0".equals(req.optString("oprType"));
			if (forRegister && user != null) return reply("1", "该手机号码已注册");
			if (!forRegister && user == null) return reply("1", "该手机号码未注册");
			String code = String.format("%04d", random.nextInt(10000));
			outbox.put(mobile, code);
			pending.put(mobile, code);
			System.out.println("[SMS] " + mobile + ": 您的验证码是" + code);
			return reply("0", "验证码已发送");
		}
		case "account/register": {
			String password = req.optString("password");
			if (!isMobile(mobile)) return reply("1", "手机号码格式不正确");
			if (user != null) return reply("1", "该手机号码已注册");
			if (password.isEmpty()) return reply("1", "密码不能为空");
			if (!codeMatches(mobile, req.optString("validateCode"))) return reply("1", "验证码错误");
			if (!StubServers.xmppAccount(mobile, password)) return reply("1", "系统繁忙，请稍后再试");
			pending.remove(mobile);
			users.put(mobile, new JSONObject().put("password", password).put("idCard", ""));
			return reply("0", "注册成功");
		}
		case "account/login": {
			user = users.optJSONObject(req.optString("userName"));
			if (user == null) return reply("1", "该手机号码未注册");
			if (!user.getString("password").equalsIgnoreCase(req.optString("password"))) return reply("1", "密码错误");
			return reply("0", "登录成功");
		}
		case "account/resetPassword": {
			String password = req.optString("password");
			if (user == null) return reply("1", "该手机号码未注册");
			if (password.isEmpty()) return reply("1", "密码不能为空");
			if (!codeMatches(mobile, req.optString("validateCode"))) return reply("1", "验证码错误");
			if (!StubServers.xmppAccount(mobile, password)) return reply("1", "系统繁忙，请稍后再试");
			pending.remove(mobile);
			user.put("password", password);
			return reply("0", "密码重置成功");
		}
		case "account/updatePassword": {
			String password = req.optString("newpwd");
			if (user == null) return reply("1", "该手机号码未注册");
			if (!user.getString("password").equalsIgnoreCase(req.optString("oldpwd"))) return reply("1", "旧密码错误");
			if (password.isEmpty()) return reply("1", "新密码不能为空");
			if (!StubServers.xmppAccount(mobile, password)) return reply("1", "系统繁忙，请稍后再试");
			user.put("password", password);
			return reply("0", "密码修改成功");
		}
		case "credit/queryBusinessByMobileAndIdCardNo": {
			if (user == null) return reply("1", "该手机号码未注册");
			String bound = user.optString("idCard");
			String card = req.optString("idCardNo").trim().toUpperCase();
			JSONObject answer = reply("0", "查询成功");
			if (bound.isEmpty() || !(card.isEmpty() || card.equals(bound))) return answer.put("result", "1");
			JSONObject customer = customers.optJSONObject(bound);
			if (customer == null) return answer.put("result", "4").put("respDesc", "信贷系统异常");
			int count = customer.getJSONArray("businessList").length();
			if (count == 0) return answer.put("result", "1");
			JSONObject manager = managers.optJSONObject(customer.optString("manager"));
			if (manager == null) manager = new JSONObject();
			return answer.put("result", count == 1 ? "2" : "3").put("idCardNo", bound)
					.put("managerMobile", manager.optString("mobile")).put("managerName", manager.optString("name"))
					.put("managerDep", manager.optString("dep")).put("managerLoginName", customer.optString("manager"));
		}
		case "credit/queryBusiness": {
			if (user == null) return reply("1", "该手机号码未注册");
			String type = req.optString("businessType");
			JSONObject last = null;
			JSONArray applied = applications.optJSONArray(mobile);
			for (int i = 0; applied != null && i < applied.length(); i++) {
				JSONObject a = applied.getJSONObject(i);
				if (type.isEmpty() || "0".equals(type) || type.equals(a.getString("productType"))) last = a;
			}
			JSONObject customer = customers.optJSONObject(user.optString("idCard"));
			JSONArray list = customer == null ? new JSONArray() : customer.getJSONArray("businessList");
			BigDecimal income = BigDecimal.ZERO, account = BigDecimal.ZERO, recoverable = BigDecimal.ZERO;
			for (int i = 0; i < list.length(); i++) {
				JSONObject b = list.getJSONObject(i);
				BigDecimal value = new BigDecimal(b.getString("loanValue"));
				income = income.add(new BigDecimal(b.getString("incomeTotal")));
				if (!"已结清".equals(b.getString("status"))) account = account.add(value);
				if ("已到期".equals(b.getString("status"))) recoverable = recoverable.add(value);
			}
			return reply("0", "查询成功")
					.put("productType", last == null ? "" : last.getString("productType"))
					.put("applyDate", last == null ? "" : last.getString("applyDate"))
					.put("customerName", customer == null ? "" : customer.getString("name"))
					.put("incomeTotal", income.toPlainString()).put("accountTotal", account.toPlainString())
					.put("recoverableAmount", recoverable.toPlainString()).put("businessList", list);
		}
		case "credit/applyBusiness": {
			String type = req.optString("businessType");
			if (!isMobile(mobile)) return reply("1", "手机号码格式不正确");
			if (type.isEmpty()) return reply("1", "请选择申请的产品");
			JSONArray applied = applications.optJSONArray(mobile);
			if (applied == null) applications.put(mobile, applied = new JSONArray());
			applied.put(new JSONObject().put("productType", type).put("city", req.optString("city"))
					.put("applyDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
			return reply("0", "申请已提交，客户经理将尽快与您联系");
		}
		case "account/idCardBind": {
			if (user == null) return reply("1", "该手机号码未注册");
			String card = req.optString("idCardCode").trim().toUpperCase();
			JSONObject customer = customers.optJSONObject(card);
			if (customer == null || !customer.getString("name").equals(req.optString("name").trim()))
				return reply("1", "身份证号与姓名不符，绑定失败");
			for (Iterator<String> it = users.keys(); it.hasNext();) {
				String other = it.next();
				if (!other.equals(mobile) && card.equals(users.getJSONObject(other).optString("idCard")))
					return reply("1", "该身份证已绑定其他手机号码");
			}
			user.put("idCard", card);
			return reply("0", "绑定成功");
		}
		case "account/getNetSite":
			return netSites(req);
		default:
			return null;
		}
	}

	private JSONObject netSites(JSONObject req) throws JSONException {
		String type = req.optString("netSiteType");
		JSONArray all = "0".equals(type) ? moneyBranches : "1".equals(type) ? creditBranches : null;
		double x = req.optDouble("x"), y = req.optDouble("y");
		if (all == null) return reply("1", "网点类型错误");
		if (Double.isNaN(x) || Double.isNaN(y)) return reply("1", "未获取到您的位置");
		int page = Math.max(1, req.optInt("pageNo", 1)), size = req.optInt("pageSize", 10);
		if (size < 1) return reply("1", "每页条数错误");
		List<JSONObject> sites = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject b = all.getJSONObject(i);
			sites.add(new JSONObject(b.toString()).put("distance", metres(y, x, b.getDouble("y"), b.getDouble("x"))));
		}
		sites.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
		JSONArray pageList = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(sites.size(), page * size); i++) pageList.put(sites.get(i));
		return reply("0", "查询成功").put("totalItem", sites.size()).put("pageNo", page).put("netSiteList", pageList);
	}

	/** great-circle distance in metres (haversine, mean earth radius) */
	static long metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return Math.round(2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	/** keeps each file part named "pic" in the upload directory */
	private JSONObject upload(String contentType, byte[] body) throws IOException, JSONException {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) return reply("1", "请求格式错误");
		byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		JSONArray stored = new JSONArray();
		int start = indexOf(data, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int next = indexOf(data, delimiter, headStart);
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			String name = headerParam(head, "name"), fileName = headerParam(head, "filename");
			if ("pic".equals(name) && fileName != null) {
				String saved = (++uploads) + "_" + new File(fileName).getName().replaceAll("[^\\w.-]", "_");
				byte[] content = new byte[next - headEnd - 4];
				System.arraycopy(data, headEnd + 4, content, 0, content.length);
				Files.write(new File(uploadDir, saved).toPath(), content);
				stored.put("idcard/" + saved);
			}
			start = next;
		}
		if (stored.length() == 0) return reply("1", "未收到图片");
		return reply("0", "上传成功").put("fileDataList", stored);
	}

	private static String headerParam(String head, String param) {
		for (String piece : head.split("[;\r\n]")) {
			piece = piece.trim();
			if (piece.startsWith(param + "=")) return piece.substring(param.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
			return i;
		}
		return -1;
	}

	private boolean codeMatches(String mobile, String code) {
		return code != null && code.equals(pending.get(mobile));
	}

	private static boolean isMobile(String mobile) {
		return mobile.matches("1\\d{10}");
	}

	private static JSONObject reply(String status, String respDesc) throws JSONException {
		return new JSONObject().put("status", status).put("respDesc", respDesc);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded == null) return fields;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
