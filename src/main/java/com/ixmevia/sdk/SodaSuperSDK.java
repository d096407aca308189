/*
 * Bridges the Soda SDK facade to the SuperHelper and GMHelper SDKs. initSDK forwards every
 * activity lifecycle event to superHelper. Login, logout, pay, exit, role reporting and
 * server-entry checks turn Soda data into SuperSDK beans and relay each callback back through
 * SodaSDK result methods. All state lives in the one singleton and is shared across calls: login
 * fills the user id, real-name flag and birthday, submitExtraData fills the role and server ids,
 * and queryAntiAddiction and chatForward read them. initSDK must run first, because the lifecycle
 * callbacks dereference superHelper, which is assigned there, and chatForward stays silent until
 * both a login and a role report have succeeded.
 */
package com.ixmevia.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.qipa.gmsupersdk.base.GMHelper;
import com.qipa.gmsupersdk.base.IGmTopupListen;
import com.qipa.gmsupersdk.constant.FunctionType;
import com.ixmevia.sdk.log.Log;
import com.ixmevia.sdk.permission.utils.PermissionUtils;
import com.ixmevia.sdk.plugin.SodaUser;
import com.ixmevia.sdk.utils.AppUtils;
import com.ixmevia.sdk.utils.EncryptUtils;
import com.ixmevia.sdk.utils.SodaHttpUtils;
import com.supersdk.common.bean.GameInfor;
import com.supersdk.common.bean.SupersdkPay;
import com.supersdk.common.listen.CanEnterListen;
import com.supersdk.common.listen.GameInforListen;
import com.supersdk.common.listen.LoginListen;
import com.supersdk.common.listen.LogoutGameListen;
import com.supersdk.common.listen.LogoutListen;
import com.supersdk.common.listen.PayListen;
import com.supersdk.presenter.SuperHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description: 统一sdk 接入
 */
public class SodaSuperSDK {
	private static final int CODE_SODA_PERMISSION = 1000026;

	private static SodaSuperSDK instance;
	/**
	 * Assigned in initSDK(Activity) and read only by the lifecycle callbacks; it is null until
	 * initSDK runs.
	 */
	private SuperHelper superHelper;

	// 私有化构造器
	private SodaSuperSDK() {}

	// 单例模式获取接口对象
	public static SodaSuperSDK getInstance() {
		if (instance == null) {
			instance = new SodaSuperSDK();
		}
		return instance;
	}

	/**
	 * Read from the Super_Game_ID application meta-data in initSDK, stays 0 if the package lookup
	 * fails, and is sent as gameId and inside the chat signature.
	 */
	private int superGameId = 0;

	public void initSDK(final Activity context) {
		AppUtils.logD("call init");

		try {
			// Bundle.getInt returns 0 for an absent key, so a missing meta-data entry gives the
			// same value as a failed lookup.
			superGameId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getInt("Super_Game_ID");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		superHelper = SuperHelper.geApi();

		// Every lifecycle event SodaSDK receives is forwarded to superHelper. onCreate also
		// initializes GMHelper, and it does so with the activity given to initSDK rather than with
		// anything passed to onCreate.
		SodaSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				superHelper.activity_Result(requestCode, resultCode, data);
			}

			@Override public void onConfigurationChanged(Configuration newConfig) {
				superHelper.activity_configurationChanged(newConfig);
			}

			@Override public void onCreate(Bundle savedInstanceState) {
				superHelper.activity_creat(context, savedInstanceState);
				GMHelper.init(context);
				//請在activity的onCreate中調用GMHelper.init(this)初始化GM, 入參為當前activity
			}

			@Override public void onDestroy() {
				superHelper.activity_destroy();
			}

			@Override public void onNewIntent(Intent intent) {
				superHelper.activity_newIntent(intent);
			}

			@Override public void onPause() {
				superHelper.activity_pause();
			}

			@Override
			public void onRequestPermissionResult(int requestCode, String[] permissions,
				int[] grantResults) {
				superHelper.activity_RequestPermissionsResult(requestCode, permissions, grantResults);
			}

			@Override public void onRestart() {
				superHelper.activity_restart();
			}

			@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
				superHelper.activity_restore_instance_state(savedInstanceState);
			}

			@Override public void onResume() {
				superHelper.activity_resume();
			}

			@Override public void onSaveInstanceState(Bundle outState) {
				superHelper.activity_save_instance_state(outState);
			}

			@Override public void onStart() {
				superHelper.activity_start();
			}

			@Override public void onStop() {
				superHelper.activity_stop();
			}
		});

		// Logouts started by the SuperSDK itself use the same mapping as logout(): either failure
		// callback reports code 9 with the raw result, and success calls onLogout.
		superHelper.register_logoutListen(new LogoutListen() {
			@Override public void defeat(String result) {
				SodaSDK.getInstance().onResult(9, result);
			}

			@Override public void logout_defeat(String result) {
				SodaSDK.getInstance().onResult(9, result);
			}

			@Override public void logout_success(String result) {
				SodaSDK.getInstance().onLogout();
			}
		});
	}

	private String productCode;
	private String productKey;

	private void parseSDKParams(SDKParams params) {
		productCode = params.getString("QuickProductCode");
		productKey = params.getString("QuickProductKey");
	}

	/**
	 * Entry point used by SodaSuperUser: it stores the product settings, then runs the
	 * activity-based init with the activity held by SodaSDK.
	 */
	public void initSDK(SDKParams params) {
		parseSDKParams(params);
		initSDK(SodaSDK.getInstance().getContext());
	}

	/**
	 * Both buttons finish the activity and then call System.exit, so the app never continues past
	 * this dialog. The positive button exits directly, and the neutral one first launches the app
	 * details settings screen for this package. Any exception while building or showing the dialog
	 * is printed and swallowed.
	 */
	private void showPermissionDialog(final Activity context) {
		try {
			String        title    = SodaSDK.getInstance().getLocalization("permission_title");
			// The permission_tip1 text is used as a format string, and its placeholder receives
			// the concatenated denied-permission names.
			String        content  = String.format(SodaSDK.getInstance().getLocalization("permission_tip1"), parseDeniedPermissionNames());
			String        cancel   = SodaSDK.getInstance().getLocalization("permission_tip2");
			String        openPer  = SodaSDK.getInstance().getLocalization("permission_tip3");
			AlertDialog.Builder builder = new AlertDialog.Builder(SodaSDK.getInstance().getContext());
			builder.setTitle(title);
			builder.setMessage(content);
			builder.setCancelable(true);
			builder.setPositiveButton(openPer,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						Log.d("SodaSDK", "user cancel to open permission. so app kill self.");
						SodaSDK.getInstance().getContext().finish();
						System.exit(0);
						return;
					}
				}
			);
			builder.setNeutralButton(cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
					intent.setData(Uri.parse( "package:" + SodaSDK.getInstance().getContext().getPackageName()));
					SodaSDK.getInstance().getContext().startActivity(intent);
					SodaSDK.getInstance().getContext().finish();
					System.exit(0);
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps each denied permission to a localized name and joins the names with no separator.
	 * Permissions other than the four checked are skipped, and with nothing denied the result is
	 * an empty string. Example: if phone state and SMS are denied, the result is the
	 * permission_name1 text immediately followed by the permission_name4 text.
	 */
	private String parseDeniedPermissionNames() {
		String[]     permissionArray = SodaUser.getInstance().getPermissionArray();
		List<String> deniedList      = PermissionUtils.findDeniedPermissions(SodaSDK.getInstance().getContext(), permissionArray);
		StringBuilder builder       = new StringBuilder();

		for (String permission : deniedList) {
			if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
				builder.append(SodaSDK.getInstance().getLocalization("permission_name1"));
				continue;
			}

			if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
				builder.append(SodaSDK.getInstance().getLocalization("permission_name2"));
				continue;
			}

			if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
				builder.append(SodaSDK.getInstance().getLocalization("permission_name3"));
				continue;
			}

			if (Manifest.permission.READ_SMS.equals(permission)) {
				builder.append(SodaSDK.getInstance().getLocalization("permission_name4"));
				continue;
			}
		}

		return builder.toString();
	}

	public void login() {
		// When there is no network, login is rejected at once with code 0 and the SuperSDK is
		// never called.
		if (!SDKTools.isNetworkAvailable(SodaSDK.getInstance().getContext())) {
			SodaSDK.getInstance().onResult(0, "The network now is unavailable");
			return;
		}

		// The return value is discarded here.
		SodaSDK.getInstance().getSodaExtraData();

		loginInternal();
	}

	private void loginInternal() {
		AppUtils.logD("call login");
		SuperHelper.geApi().login(new LoginListen() {
			@Override public void defeat(String result) {
				AppUtils.logD("failed sdk login result:" + result);
				SodaSDK.getInstance().onResult(5, result);
			}

			@Override public void login_defeat(String result) {
				AppUtils.logD("failed sdk login result:" + result);
				SodaSDK.getInstance().onResult(5, result);
			}

			// All four keys must be present. A missing key throws JSONException and the login is
			// reported as failed with code 5, but any fields assigned before that key keep their
			// new values. Only super_user_id and token go on to the game; auth and birthday stay
			// here for queryAntiAddiction.
			@Override public void login_success(String result) {
				try {
					AppUtils.logD("success sdk login result:" + result);
					JSONObject data = new JSONObject(result);
					superUserId = data.getString("super_user_id");
					String token     = data.getString("token");
					antiCode = data.getInt("auth");
					birthday = data.getString("birthday");

					JSONObject json = new JSONObject();
					json.put("super_user_id", superUserId);
					json.put("token", token);

					SodaSDK.getInstance().onLoginResult(json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					SodaSDK.getInstance().onResult(5, result);
				}
			}
		});
	}

	private int    antiCode = 0;
	private String birthday = "";

	/**
	 * Same callback mapping as the listener registered in initSDK: code 9 on either failure, and
	 * onLogout on success.
	 */
	public void logout() {
		SuperHelper.geApi().logout(new LogoutListen() {
			@Override public void defeat(String result) {
				SodaSDK.getInstance().onResult(9, result);
			}

			@Override public void logout_defeat(String result) {
				SodaSDK.getInstance().onResult(9, result);
			}

			@Override public void logout_success(String result) {
				SodaSDK.getInstance().onLogout();
			}
		});
	}

	public void switchAccount() {

	}

	public void realNameRegister(String data) {

	}

	/**
	 * Hands the exit prompt to SuperHelper. Cancel only prints, while confirm finishes the
	 * activity and ends the process.
	 */
	public void exit() {
		SuperHelper.geApi().EndGame(new LogoutGameListen() {
			@Override public void cancel() {
				System.out.println("退出-取消");
			}

			@Override public void confirm() {
				System.out.println("退出-确认");
				SodaSDK.getInstance().getContext().finish();
				System.exit(0);
			}
		});
	}

	private String serviceId = "";

	/**
	 * Derives an age that is always either 1 or 18 from the birthday saved at login, adds a
	 * real-name flag, and reports both through onAntiResult. The result argument is not read.
	 */
	public void queryAntiAddiction(String result) {
		SodaAntiParams params = new SodaAntiParams();

		int age = 1;

		// An empty birthday, which is also the initial value before any login, leaves age at 1.
		if (birthday == null || birthday.length() == 0) {
			// default
		} else {
			try {
				// Expects year, month and day separated by hyphens. Fewer than three parts, or any
				// non-numeric part, throws, is caught below, and leaves age at 1.
				String[] birthdayInfo = birthday.split("-");
				int      year         = Integer.parseInt(birthdayInfo[0]);
				int      month        = Integer.parseInt(birthdayInfo[1]);
				int      day          = Integer.parseInt(birthdayInfo[2]);

				Calendar calendar     = Calendar.getInstance();
				int      currentYear  = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, the birthday month is not
				int      currentMonth = calendar.get(Calendar.MONTH) + 1;
				int      currentDay   = calendar.get(Calendar.DAY_OF_MONTH);

				// Age 18 is reached only after the birthday itself. For someone born in year Y,
				// month 5, day 10: in year Y+18 the age stays 1 through month 5, day 10, and
				// becomes 18 from day 11 or in any later month. Any year after Y+18 gives 18, and
				// any earlier year gives 1.
				if (currentYear == year + 18) {
					if (currentMonth == month) {
						if (currentDay <= day) {
							age = 1;
						} else {
							age = 18;
						}
					} else if (currentMonth <= month) {
						age = 1;
					} else {
						age = 18;
					}
				} else if (currentYear <= year + 18) {
					age = 1;
				} else {
					age = 18;
				}
			} catch (Throwable t) {
				// default
			}
		}

		params.setAge(age);
		// Only an auth value of exactly 1 counts as real-name verified; any other value, including
		// the initial 0, reports 0.
		params.setIsRealName(1 == antiCode ? 1 : 0);
		SodaSDK.getInstance().onAntiResult(params);
	}
	/**
	 * 游戏调用充值接口
	 *
	 * @param activity
	 *            调用充值功能的activity
	 * @param payParams
	 *            Soda充值结构
	 */
	public void pay(Activity activity, PayParams payParams) {
		// Same network precondition as login: when offline it reports code 0 and makes no SuperSDK
		// call.
		if (!SDKTools.isNetworkAvailable(SodaSDK.getInstance().getContext())) {
			SodaSDK.getInstance().onResult(0, "The network now is unavailable");
			return;
		}

		// Copies the game's order fields one-to-one into a SupersdkPay. The order time is the
		// device clock in milliseconds, as a string, and the role level is converted to text.
		SupersdkPay payMent = new SupersdkPay();
		// 购买数量
		payMent.setCount(payParams.getBuyNum());
		// 游戏传入订单号
		payMent.setGame_order_sn(payParams.getOrderID());
		// 购买货物id
		payMent.setGood_id(payParams.getProductId());
		// 购买货物名称
		payMent.setGood_name(payParams.getProductName());
		// 商品价格
		payMent.setMoney(payParams.getPrice());
		// 下单时间
		payMent.setPay_time(System.currentTimeMillis() + "");
		// 商品描述
		payMent.setRemark(payParams.getExtension());
		// 角色id
		payMent.setRole_id(payParams.getRoleId());
		// 角色名称
		payMent.setRole_name(payParams.getRoleName());
		// 角色等级
		payMent.setRole_level(payParams.getRoleLevel() + "");
		// 服务器id
		payMent.setService_id(payParams.getServerId());
		// 支付目标服务器名
		payMent.setService_name(payParams.getServerName());

		AppUtils.logD("submit SDK pay , role id : " + payParams.getRoleId());

		// Failures report code 11 with the raw result. Success reports code 10 with a fixed
		// message, so the SuperSDK success payload is only logged.
		SuperHelper.geApi().pay(payMent, new PayListen() {
			@Override public void defeat(String result) {
				SodaSDK.getInstance().onResult(11, result);
				AppUtils.logE("支付失败" + result);
			}

			@Override public void pay_defeat(String result) {
				SodaSDK.getInstance().onResult(11, result);
				AppUtils.logE("支付失败" + result);
			}

			@Override public void pay_success(String result) {
				AppUtils.logD("支付成功" + result);
				SodaSDK.getInstance().onResult(10, "pay success");
			}
		});
	}

	public void submitExtraData(UserExtraData userExtraData) {
		GameInfor info = new GameInfor();

		// Data types 0, 1 and 2 map to enterserver, levelup and createrole. Any other type returns
		// here before the role fields are stored, so it neither reports anything nor updates the
		// state chatForward needs.
		switch (userExtraData.getDataType()) {
			case 2:
				info.setRole_type("createrole");
				break;

			case 0:
				info.setRole_type("enterserver");
				break;

			case 1:
				info.setRole_type("levelup");
				break;
				
			default:
				return;
		}

		// These three fields, together with superUserId from login, are the preconditions that
		// chatForward checks.
		roleId = userExtraData.getRoleID();
		roleName = userExtraData.getRoleName();
		serviceId = userExtraData.getServerID() + "";

		AppUtils.logD("submit extra data :" + userExtraData.getDataType() + ", role id:" + userExtraData.getRoleID());

		// Experience is filled from the role level and the description is always empty. The report
		// outcome is only logged and never passed back to the game.
		info.setService_name(userExtraData.getServerName());// 服务器名
		info.setService_id("" + userExtraData.getServerID());// 服务器id
		info.setRole_id(userExtraData.getRoleID());// 角色id
		info.setRole_name(userExtraData.getRoleName());// 角色名
		info.setRole_level(userExtraData.getRoleLevel());// 角色等级
		info.setDescribe("");// 角色描述
		info.setPower_value(userExtraData.getPower());// 角色战力
		info.setMoney("" + userExtraData.getMoneyNum());// 游戏币，非人民币
		info.setExperience(userExtraData.getRoleLevel());// 角色经验，和游戏等级一致
		info.setVip(userExtraData.getVip());// 没有就传0
		info.setPartyName(userExtraData.getPartyName());// 没有就传””
		info.setRole_time("" + System.currentTimeMillis());// 角色上报时间

		SuperHelper.geApi().setData(info, new GameInforListen() {

			@Override public void defeat(String result) {
				AppUtils.logE("角色上报失败 " + result);
			}

			@Override public void game_info_defeat(String result) {
				AppUtils.logE("角色上报失败 " + result);
			}

			@Override public void game_info_success(String result) {
				AppUtils.logD("角色上报成功 " + result);
			}
		});
	}

	ExecutorService threadPool;

	/**
	 * Cached after the first lookup in chatForward; if that lookup yields null, it is repeated on
	 * the next call.
	 */
	String chatKey = null;

	private String superUserId = "";
	private String roleId = "";
	private String roleName = "";

	/**
	 * Returns silently unless login and a role report have filled the user id, role id, role name
	 * and server id.
	 */
	public void chatForward(final String msg) {
		AppUtils.logD("call chatForward: superUserId:" + superUserId + " roleId:" + roleId + " roleName:" + roleName + " serviceId:" + serviceId);

		if (superUserId == null || superUserId.length() == 0 || roleId == null ||
			roleId.length() == 0 || roleName == null || roleName.length() == 0 ||
			serviceId == null || serviceId.length() == 0) {
			return;
		}

		if (threadPool == null) {
			threadPool = Executors.newSingleThreadExecutor();
		}

		try {
			final HashMap<String, String> map = new HashMap<>(8);

			// This random value is sent as a parameter and also included in the signed text.
			int random = Math.abs(new Random().nextInt());

			map.put("userId", superUserId);
			map.put("roleId", roleId);
			// The role name and the message are URL-encoded as UTF-8 and then lowercased. The
			// signature text below repeats exactly these transformed values.
			map.put("roleName", URLEncoder.encode(roleName, "utf-8").toLowerCase());
			map.put("gameId", "" + superGameId);
			map.put("serviceId", serviceId);
			map.put("chatContents", URLEncoder.encode(msg, "utf-8").toLowerCase());
			map.put("random", "" + random);

			if (chatKey == null) {
				chatKey = AppUtils.queryPluginConfig("COMMON", "a");
				AppUtils.logD("get plugin config common a");
			}

			// 签名原文末尾拼接密钥
			String sourceMd5Str = superUserId + roleId + URLEncoder.encode(roleName, "utf-8").toLowerCase() + superGameId + serviceId + URLEncoder.encode(msg, "utf-8").toLowerCase() + random + chatKey;

			// The signed text is userId, roleId, encoded name, gameId, serviceId, encoded message
			// and random, concatenated with no separators and followed by chatKey.
			String md5Str = EncryptUtils.md5(sourceMd5Str);
			AppUtils.logD("sign text:" + md5Str);

			map.put("sign", md5Str);

			// The HTTP GET runs on its own new thread, so the caller never blocks, and its outcome
			// is never reported.
			new Thread(new Runnable() {
				@Override public void run() {
					SodaHttpUtils.httpGet("http://chatmsg.example/pushChat", map, false);
				}
			}).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the GM store on the UI thread. When the player taps top-up inside it, resultArg is
	 * echoed back unchanged through onCustomCallResult.
	 */
	public void openGMStore(final String resultArg) {
		AppUtils.logD("submit open GM store");
		SodaSDK.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GMHelper.geApi().openGMStore(FunctionType.GMStore, SodaSDK.getInstance().getContext(), new IGmTopupListen() {
					@Override
					public void onTopupClick() {
						// 通知游戏点击了充值
						AppUtils.logD("on sdk result: open GM store");
						SodaSDK.getInstance().onCustomCallResult(resultArg);
					}
				});
			}
		});
	}

	/**
	 * Same UI-thread opening, but with the resources store type and no top-up listener.
	 */
	public void openResourcesStore() {
		AppUtils.logD("submit open Resources store");
		SodaSDK.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GMHelper.geApi().openGMStore(FunctionType.ResourcesStore, SodaSDK.getInstance().getContext(), null);
			}
		});
	}

	/**
	 * Same UI-thread opening, but with the super discount type and no listener.
	 */
	public void openSuperDiscount() {
		AppUtils.logD("submit open Super Discount");
		SodaSDK.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GMHelper.geApi().openGMStore(FunctionType.SuperDiscount, SodaSDK.getInstance().getContext(), null);
			}
		});
	}

	/**
	 * Sends only the server id and name. The answer arrives asynchronously and is reported through
	 * onCanLoginGame, either as JSON code 0 with empty tips or as code 1 with a full-server tip.
	 */
	public void canEnterServer(String gameServerId, String gameServerName) {
		AppUtils.logD("call canEnterServer:" + gameServerId + " " + gameServerName);

		GameInfor inforCanEnter = new GameInfor();
		inforCanEnter.setService_name(gameServerName);
		inforCanEnter.setService_id(gameServerId);

		SuperHelper.geApi().canEnter(inforCanEnter, new CanEnterListen() {
			@Override public void canEnterListen(boolean canEnter) {
				canEnterServer = canEnter;
				AppUtils.logD(" on call canEnterServer:" + canEnter);

				if (canEnterServer) {
					SodaSDK.getInstance().onCanLoginGame(AppUtils.wrapToJson("code", "0", "tips", ""));
				} else {
					SodaSDK.getInstance().onCanLoginGame(AppUtils.wrapToJson("code", "1", "tips", "SuperSDK pass: too many players in game server!"));
				}
			}
		});
	}

	/**
	 * Holds the latest canEnter answer and stays false until the first callback arrives.
	 */
	private boolean canEnterServer = false;
}
