/*
 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex characters, or
 * null when anything throws, a null message included.
 */
package com.sina.push.utils;

import java.security.MessageDigest;

public class Md5Util {

	public static String md5Hex(String message) {

		String md5hex = null;

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		try {

			// 创建具有指定算法名称的信息摘要

			MessageDigest md = MessageDigest.getInstance("MD5");

			// 使用指定的字节数组更新摘要

			md.update(message.getBytes());

			// 完成摘要计算

			byte[] digest = md.digest();

			// 将得到的字节数组变成字符串返回

			// byte[] 到 字符串 的转换

			char resultCharArray[] = new char[32];
			int index = 0;

			// 逐字节转换为十六进制字符
			for (int i = 0; i < 16; i++) {
				byte b = digest[i];
				// The byte is sign-extended to int before the shift, so the mask is needed: b = -1
				// gives 0xffffffff >>> 4 = 0x0fffffff, and & 0xf leaves 15, which is 'f'.
				resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
				// 后四位
				resultCharArray[index++] = hexDigits[b & 0xf];
			}

			// 返回转换的字符
			md5hex = new String(resultCharArray);
		} catch (Exception e) {
		}

		return md5hex;

	}

}
