/*
 * Static string checks: isEmail accepts any non-empty text that contains both "@" and ".", and
 * check reports whether the pattern matches the whole string, turning any exception into false.
 */
package com.ixtetia.legee7;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EltadorValidatorUtil {
	public static boolean isPassword(String psw) {
		return true;
	}

	public static boolean isEmail(String mail) {
		if(TextUtils.isEmpty(mail)) {
			return false;
		}
		if(!mail.contains("@") || !mail.contains(".")) {
			return false;
		}
		return true;
	}

	public static boolean check(String info, Pattern patt) {
		boolean flag = false;
		try {
			Matcher m = patt.matcher(info);
			flag = m.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
}
