/*
 * Bundle of app settings that moves between a SharedPreferences file named after this class and an
 * Android Parcel. It covers device count, clearing rule, module type, save interval, network and
 * proxy fields, a second ip and port, email account, guid and name. loadFromSharedPreferences()
 * builds a fresh instance, using defaults for missing keys, and saveToSharedPreferences() writes
 * the fields back. writeToParcel() and the Parcel constructor copy all twenty-one fields in one
 * fixed order, and equals() compares every field by value.
 */
package pl.draterel.parcellogger.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class SettingManager implements Parcelable {
	/**
	 * Plain public fields with no range checks; the no-arg constructor leaves these ints at 0.
	 */
	public int deviceCount, clearType, clearValue, moduleType, saveInterval;
	/**
	 * These nine strings start as ""; the seven on the next line start as null until they are
	 * loaded or unparcelled.
	 */
	public String ssid = "", password = "", ip = "", gateway = "", port = "", proxyLogin = "", proxyPassword = "", ipLBX = "", portLBX = "";
	public String emailServer, emailPort, emailSecurity, emailUser, emailPassword, guid, name;

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof SettingManager)) return false;
		SettingManager m = (SettingManager)o;
		if(deviceCount != m.deviceCount) return false;
		if(clearType != m.clearType) return false;
		if(clearValue != m.clearValue) return false;
		if(moduleType != m.moduleType) return false;
		if(saveInterval != m.saveInterval) return false;
		// Null-safe comparison: two nulls count as equal, but null against "" does not.
		if(ssid != null ? !ssid.equals(m.ssid) : m.ssid != null) return false;
		if(password != null ? !password.equals(m.password) : m.password != null) return false;
		if(ip != null ? !ip.equals(m.ip) : m.ip != null) return false;
		if(gateway != null ? !gateway.equals(m.gateway) : m.gateway != null) return false;
		if(port != null ? !port.equals(m.port) : m.port != null) return false;
		if(proxyLogin != null ? !proxyLogin.equals(m.proxyLogin) : m.proxyLogin != null) return false;
		if(proxyPassword != null ? !proxyPassword.equals(m.proxyPassword) : m.proxyPassword != null) return false;
		if(ipLBX != null ? !ipLBX.equals(m.ipLBX) : m.ipLBX != null) return false;
		if(portLBX != null ? !portLBX.equals(m.portLBX) : m.portLBX != null) return false;
		if(emailServer != null ? !emailServer.equals(m.emailServer) : m.emailServer != null) return false;
		if(emailPort != null ? !emailPort.equals(m.emailPort) : m.emailPort != null) return false;
		if(emailSecurity != null ? !emailSecurity.equals(m.emailSecurity) : m.emailSecurity != null) return false;
		if(emailUser != null ? !emailUser.equals(m.emailUser) : m.emailUser != null) return false;
		if(name != null ? !name.equals(m.name) : m.name != null) return false;
		if(guid != null ? !guid.equals(m.guid) : m.guid != null) return false;
		return emailPassword != null ? emailPassword.equals(m.emailPassword) : m.emailPassword == null;
	}

	public static final Creator<SettingManager> CREATOR = new Creator<SettingManager>() {
		public SettingManager createFromParcel(Parcel in) {
			return new SettingManager(in);
		}
		public SettingManager[] newArray(int size) {
			return new SettingManager[size];
		}
	};

	/**
	 * The order of writes is the parcel format. The Parcel constructor must read the same types in
	 * the same order, so a new field has to go into the same place in both.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(deviceCount);
		p.writeString(ssid);
		p.writeString(password);
		p.writeString(ip);
		p.writeString(gateway);
		p.writeString(port);
		p.writeString(proxyLogin);
		p.writeString(proxyPassword);
		p.writeString(ipLBX);
		p.writeString(portLBX);
		p.writeString(emailServer);
		p.writeString(emailPort);
		p.writeString(emailSecurity);
		p.writeString(emailUser);
		p.writeString(emailPassword);
		p.writeInt(clearType);
		p.writeInt(clearValue);
		p.writeInt(moduleType);
		p.writeString(guid);
		p.writeString(name);
		p.writeInt(saveInterval);
	}

	@Override
	public int describeContents() {
		// 0: the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Reads each value in exactly the order writeToParcel() wrote it; reading out of order would
	 * put strings into the wrong fields.
	 */
	public SettingManager(Parcel in) {
		deviceCount = in.readInt();
		ssid = in.readString();
		password = in.readString();
		ip = in.readString();
		gateway = in.readString();
		port = in.readString();
		proxyLogin = in.readString();
		proxyPassword = in.readString();
		ipLBX = in.readString();
		portLBX = in.readString();
		emailServer = in.readString();
		emailPort = in.readString();
		emailSecurity = in.readString();
		emailUser = in.readString();
		emailPassword = in.readString();
		clearType = in.readInt();
		clearValue = in.readInt();
		moduleType = in.readInt();
		guid = in.readString();
		name = in.readString();
		saveInterval = in.readInt();
	}

	public SettingManager() {

	}
	public static SettingManager loadFromSharedPreferences(Context context) {
		// MODE_MULTI_PROCESS asks Android to reload the file when another process may have changed
		// it; saveToSharedPreferences() opens the same file name.
		SharedPreferences prefs = context.getSharedPreferences(SettingManager.class.getName(), Context.MODE_MULTI_PROCESS);
		SettingManager c = new SettingManager();
		// The key is devicesCount, not the field's name. Defaults apply when a key is absent, so a
		// first run gives 4 devices, clearType 3, clearValue 30 and port "2000".
		c.deviceCount = prefs.getInt("devicesCount", 4);
		c.clearType = prefs.getInt("clearType", 3);
		c.clearValue = prefs.getInt("clearValue", 30);
		c.moduleType = prefs.getInt("moduleType", 0);
		c.ssid = prefs.getString("ssid", "");
		c.password = prefs.getString("password", "");
		c.ip = prefs.getString("ip", "");
		c.gateway = prefs.getString("gateway", "");
		c.port = prefs.getString("port", "2000");
		c.proxyLogin = prefs.getString("proxyLogin", "");
		c.proxyPassword = prefs.getString("proxyPassword", "");
		c.ipLBX = prefs.getString("ipLBX", "");
		c.portLBX = prefs.getString("portLBX", "");
		c.emailServer = prefs.getString("emailServer", "");
		c.emailPort = prefs.getString("emailPort", "");
		c.emailSecurity = prefs.getString("emailSecurity", "");
		c.emailUser = prefs.getString("emailUser", "");
		c.emailPassword = prefs.getString("emailPassword", "");
		// The guid is read from key guid_9, and every dash is removed, so "a-b-c" becomes "abc"; a
		// missing key gives "".
		String guid = prefs.getString("guid_9", "");
		if(guid.contains("-")){
			guid = guid.replace("-", "");
		}
		c.guid = guid;
		c.name = prefs.getString("name", "");
		c.saveInterval = prefs.getInt("saveInterval", 0);
		return c;
	}

	/**
	 * Writes every field except guid, so guid keeps whatever guid_9 already holds; the keys must
	 * match those read in loadFromSharedPreferences().
	 */
	public void saveToSharedPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SettingManager.class.getName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("devicesCount", deviceCount);
		editor.putInt("clearType", clearType);
		editor.putInt("clearValue", clearValue);
		editor.putInt("moduleType", moduleType);
		editor.putInt("saveInterval", saveInterval);
		editor.putString("ssid", ssid);
		editor.putString("password", password);
		editor.putString("ip", ip);
		editor.putString("gateway", gateway);
		editor.putString("port", port);
		editor.putString("proxyLogin", proxyLogin);
		editor.putString("proxyPassword", proxyPassword);
		editor.putString("ipLBX", ipLBX);
		editor.putString("portLBX", portLBX);
		editor.putString("emailServer", emailServer);
		editor.putString("emailPort", emailPort);
		editor.putString("emailSecurity", emailSecurity);
		editor.putString("emailUser", emailUser);
		editor.putString("emailPassword", emailPassword);
		editor.putString("name", name);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// without reporting a failure to the caller.
		editor.apply();
	}

}
