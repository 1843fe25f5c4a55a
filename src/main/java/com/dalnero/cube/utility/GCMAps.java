/*
 * Gson model bound to the JSON keys sound, badge and alert; badge is a boxed Integer, so a missing
 * key stays null.
 */
package com.dalnero.cube.utility;

import com.google.gson.annotations.SerializedName;

public class GCMAps {
	@SerializedName("sound")
	public String sound;
	@SerializedName("badge")
	public Integer badge;
	@SerializedName("alert")
	public String alert;


	@Override
	public String toString() {
		return "GCMAps{" +
				"sound='" + sound + '\'' +
				", badge=" + badge +
				", alert='" + alert + '\'' +
				'}';
	}
}
