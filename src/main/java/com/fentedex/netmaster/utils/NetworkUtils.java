/*
 * Reads the device's connectivity and telephony services to classify the active network, read the
 * Wi-Fi SSID, check SIM readiness and build display labels for network types. isSimNormal falls
 * back to isDoubleSIM, which tries several reflective method shapes through getByReflect in a
 * fixed order until one pair of calls completes. getCurrentNetworkType wraps the active
 * NetworkInfo in an event and, for mobile codes, swaps in an operator name from OperatorDbHelper.
 * setNetworkState turns the same numeric codes into user-facing labels. No state is kept between
 * calls.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.database.OperatorDbHelper;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.manager.WifiAdmin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils {
	public static int getNowNetType(Context context) {
		// Stays -1 when there is no active network; otherwise it holds a ConnectivityManager type
		// constant such as TYPE_WIFI (1) or TYPE_MOBILE (0).
		int netType = -1;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			netType = networkInfo.getType();
		}
		return netType;
	}
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when nothing is connected, and that case yields false.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		else
			return false;
	}
	public static boolean isMobile(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE)
			return true;
		else
			return false;
	}
	
	public static boolean isSimNormal(Context context) {
		boolean result = false;
		TelephonyManager telephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY sets the result; every other listed state, and any state not
		// listed, leaves it false.
		switch (telephonyMgr.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			break;
		case TelephonyManager.SIM_STATE_READY:
			result = true;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			break;
		}
		// When the default SIM is not ready, the device still counts as normal if the reflective
		// dual-SIM probe finds at least one ready slot.
		if(!result && isDoubleSIM(context)!=0)
			result = true;
		return result;
	}
	

	
	public static String getWifiSsid(Context context) {
		String nowSsid = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// getSSID returns the name wrapped in double quotes, which are stripped here; any
			// exception, such as a null SSID, leaves the method returning null.
			nowSsid = wifiInfo.getSSID().replace("\"", "");
		} catch (Exception e) {

		}

		return nowSsid;
	}
	
	/**
	 * type uses the ConnectivityManager codes, so 1 is Wi-Fi and 0 is mobile. Wi-Fi is always
	 * fast. Mobile is fast only for the listed 3G/4G subtypes. For example, (0, NETWORK_TYPE_LTE)
	 * gives true, (0, NETWORK_TYPE_EDGE) gives false, and any other type gives false.
	 */
	public static boolean isConnectionFast(int type, int subType) {
		boolean flag = true;
		if (type == 1) {
			return true;
				
		} else if (type == 0) {
			switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return false; 
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return false;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return false;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: 
				return true;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return true;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return false;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return true; 
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return true; 
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return true; 
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return true; 
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return true;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return true; 
			case TelephonyManager.NETWORK_TYPE_EHRPD: 
				return true;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return true;
			default:
				flag = false;
				break;
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Returns how many SIM slots report state "5", the value of TelephonyManager.SIM_STATE_READY:
	 * 2 for both slots, 1 for one and 0 otherwise. Each attempt below runs only while no earlier
	 * attempt has completed both of its calls.
	 */
	public static int isDoubleSIM(Context context){
		String simStateString0 = "";
		String simStateString1 = "";
		Boolean isDouble=false;

		if(!isDouble) {
			try{
				// Attempt 1 calls an int-slot getSimState on MSimTelephonyManager. If the second
				// call throws, the value read by the first call is kept unless a later attempt
				// overwrites it.
				simStateString1 = getByReflect(context, true, false, 1, "getSimState");
				simStateString0 = getByReflect(context, true, false, 0, "getSimState");
				isDouble = true;
			}catch(Exception e){
			}
		}
		if(!isDouble) {
			try{
				// Attempt 2 calls a long-slot getSimState on the device's own TelephonyManager
				// class.
				simStateString1 = getByReflect(context, false, true, 1, "getSimState");
				simStateString0 = getByReflect(context, false, true, 0, "getSimState");
				isDouble = true;
			} catch(Exception e){
			}
		}
		if(!isDouble) {
			try{
				// Attempt 3 calls an int-slot getSimState on the device's TelephonyManager class.
				simStateString0 = getByReflect(context, true, true, 0, "getSimState");
				simStateString1 = getByReflect(context, true, true, 1, "getSimState");
				isDouble = true;
			}catch(Exception e){
			}
		}
		if(!isDouble) {
			try{
				// Attempt 4 uses the same int-slot shape but with the method name
				// getSimStateGemini.
				simStateString0 = getByReflect(context, true, true, 0, "getSimStateGemini");
				simStateString1 = getByReflect(context, true, true, 1, "getSimStateGemini");
				isDouble = true;
			}catch(Exception e){
			}
		}
		if(!isDouble) {
			try{
				simStateString0 = getByReflect(context, true, false, 0, "getSimState");
				simStateString1 = getByReflect(context, true, false, 1, "getSimState");
				isDouble = true;
			}catch(Exception e){
			}
		}

		// Example: "5" and "5" give 2, and "5" and "1" give 1. If every attempt fails, both
		// strings stay empty and the method returns 0.
		if(isDouble && !simStateString0.isEmpty() && !simStateString1.isEmpty() && simStateString0.equals("5") && simStateString1.equals("5")){
			return 2;
		}else if((isDouble && !simStateString0.isEmpty() && !simStateString1.isEmpty() && simStateString0.equals("5")) || simStateString1.equals("5")){
			return 1;
		}
		return 0;
	}

	/**
	 * Throws whenever the class, constructor or method is missing, and isDoubleSIM relies on that
	 * to move on to its next attempt. Returns the toString of the invoked method's result, or an
	 * empty string when the result is null.
	 */
	public static String getByReflect(Context context,Boolean useSlodID,Boolean ismSIM,int simID, String predictedMethodName) throws Exception {
		String result = "";
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Class telephonyClass=null;
		Object msim=null;
		Class<?>[] parameter;
		if(ismSIM){
			// With ismSIM true, the target is the runtime class of the system TelephonyManager;
			// with false, MSimTelephonyManager is loaded by name and built from its first public
			// constructor using the context.
			telephonyClass = Class.forName(telephony.getClass().getName());
		}else{
			telephonyClass = Class.forName("android.telephony.MSimTelephonyManager");
			Constructor<?> getConstructor = telephonyClass.getConstructors()[0];
			msim =  getConstructor.newInstance(context);
		}


		if(telephonyClass!=null) {
			Method[] methods = telephonyClass.getDeclaredMethods();
			for (int idx = 0; idx < methods.length; idx++) {
				Method method = methods[idx];
				method.setAccessible(true);
			}
		}

		// useSlodID selects an int slot parameter and invokes on the MSim instance or the system
		// manager; otherwise a long parameter is used and the call always goes to the system
		// manager.
		if(useSlodID) {
			parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimID = telephonyClass.getDeclaredMethod(predictedMethodName, parameter[0]);

			Object[] obParameter = new Object[1];
			obParameter[0] = simID;
			Object ob_phone=null;

			if(!ismSIM) {
				ob_phone = getSimID.invoke(msim, obParameter);
				if (ob_phone != null) {
					result = ob_phone.toString();
				}
			}
			if(ismSIM) {
				ob_phone = getSimID.invoke(telephony, obParameter);
				if (ob_phone != null) {
					result = ob_phone.toString();
				}
			}

		} else{

			parameter = new Class[1];
			parameter[0] = long.class;
			Method getSimID = telephonyClass.getDeclaredMethod(predictedMethodName, parameter[0]);

			Object[] obParameter = new Object[1];
			obParameter[0] = simID;

			// The int slot is widened to long to match the signature looked up just above.
			Object ob_phone = getSimID.invoke(telephony, (long) simID);

			if (ob_phone != null) {
				result = ob_phone.toString();
			}
		}
		return result;
	}
	
	//获取当前的网络状态
	public static EventConnectionTypeChanged getCurrentNetworkType(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		EventConnectionTypeChanged typeChaned = new EventConnectionTypeChanged(networkInfo);
		
		// mobile network types get the operator name
		if(typeChaned.type==8192||typeChaned.type==8193
				||typeChaned.type==8194||typeChaned.type==8196){
			OperatorDbHelper instance = OperatorDbHelper.getInstance(context);
			// The operator name replaces typeName only when SmartLockUtils.getAssentsDatabaseState
			// reports true; otherwise the event keeps the name set by its constructor.
			boolean isInit = SmartLockUtils.getAssentsDatabaseState(context);
			if(isInit){
				String operator = instance.getOperator();
				typeChaned.typeName = operator;
			}
		}

		return typeChaned;
	}


	// 获取当前网络连接状态
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts as available only when the active network reports both isConnected and state
		// CONNECTED.
		if (conn != null) {
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null
					&& info.isConnected()
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				result = true;
			}
		}
		return result;
	}
	
	
	//VPN的判断。 
	public static boolean isVpnUsed() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if(niList != null) {
            for (NetworkInterface intf : Collections.list(niList)) {
                // Interfaces that are down or have no addresses are skipped. A VPN is recognised
                // only by the interface names tun0 or ppp0, and any Throwable makes the method
                // return false.
                if(!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                    continue;
                } 
                if("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())){
                    return true; // The VPN is up
                }
            }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

	/**
	 * Builds a label from a network code. 4096 gives the unquoted SSID. 8193, 8194 and 8196 give
	 * the operator name followed by the 2G, 3G or 4G string, or that string followed by the
	 * generic mobile label when the operator name is empty. 268435458 gives the no-networks
	 * string. A null context or any other code gives an empty string.
	 */
	public static String setNetworkState(Context mContext, int netWorkType, String operatorName) {
		String name = "";
		if (mContext != null) {
			switch (netWorkType) {
			case 4096:
				
				WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				name = WifiAdmin.removeQuotedString(wifiInfo.getSSID());
				break;
			case 8193:
				if (!TextUtils.isEmpty(operatorName)) {
					name = operatorName + " " + mContext.getString(R.string.network_2g);
				} else {
					name = mContext.getString(R.string.network_2g) + " "
							+ mContext.getString(R.string.tools_bar_mobile_network);
				}
				break;
			case 8194:
				if (!TextUtils.isEmpty(operatorName)) {
					name = operatorName + " " + mContext.getString(R.string.network_3g2);
				} else {
					name = mContext.getString(R.string.network_3g2) + " "
							+ mContext.getString(R.string.tools_bar_mobile_network);
				}
				break;
			case 8196:
				if (!TextUtils.isEmpty(operatorName)) {
					name = operatorName + " " + mContext.getString(R.string.network_4g);
				} else {
					name = mContext.getString(R.string.network_4g) + " "
							+ mContext.getString(R.string.tools_bar_mobile_network);
				}
				break;
			case 268435458:
				name =  mContext.getString(R.string.no_networks);
				break;
			}

		}
		return name;
	}
}
