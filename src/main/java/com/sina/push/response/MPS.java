package com.sina.push.response;

import java.util.List;

/**
 * What a push shows: its unique id, type (0: the text is in data; otherwise data is an image URL
 * and the text is in desc), title parts, icon, sound and vibrate (1) for the notification.
 */
public class MPS {

	private final String uniqID;

	private final int type;

	private final List<String> titleArgs;

	private final String data;

	private final String desc;

	private final String icon;

	private final String sound;

	private final int vibrate;

	/**
	 * Values are stored as given. When PacketParser builds this, missing fields become empty
	 * strings, 0 and an empty list, never null.
	 */
	public MPS(String uniqID, int type, List<String> titleArgs, String data, String desc, String icon,
			String sound, int vibrate) {
		this.uniqID = uniqID;
		this.type = type;
		this.titleArgs = titleArgs;
		this.data = data;
		this.desc = desc;
		this.icon = icon;
		this.sound = sound;
		this.vibrate = vibrate;
	}

	public String getUniqID() {
		return uniqID;
	}

	public int getType() {
		return type;
	}

	public List<String> getTitleArgs() {
		return titleArgs;
	}

	public String getData() {
		return data;
	}

	public String getDesc() {
		return desc;
	}

	public String getIcon() {
		return icon;
	}

	public String getSound() {
		return sound;
	}

	public int getVibrate() {
		return vibrate;
	}

	@Override
	public String toString() {
		// Icon, sound and vibrate are left out of the log text.
		return "MPS [uniqID=" + uniqID + ", type=" + type + ", titleArgs=" + titleArgs + ", data=" + data
				+ ", desc=" + desc + "]";
	}
}
