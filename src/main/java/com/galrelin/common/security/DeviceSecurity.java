/*
 * Checks keys and derives device identifiers with MessageDigest. verifyKey compares a key with
 * SHA-1 hashes of the lowercased phone id plus one suffix digit, using toHex for the comparison
 * text. deviceUuid packs hash codes of the telephony device id and the Android id into a UUID.
 * md5Hex and toHex turn digests into lowercase and uppercase hex respectively.
 */
package com.galrelin.common.security;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galrelin.common.util.PermissionChecker;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceSecurity {

	/**
	 * Tries the suffixes '1', '2', '3' and then '0', and reports the first match as keyIndex with
	 * valid true. A null argument, a missing SHA-1 implementation or no match gives keyIndex -1
	 * and valid false. For example, phone id "AB12" is hashed as "ab121", then "ab122", and so on.
	 */
	public static VerifyResult verifyKey(String phoneId, String key) {

		VerifyResult result = new VerifyResult();

		if (phoneId == null || key == null) {
			result.keyIndex = -1;
			result.valid = false;
			return result;
		}

		MessageDigest mdi;
		try {
			mdi = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			result.keyIndex = -1;
			result.valid = false;
			return result;
		}

		// One byte longer than the phone id; the last slot holds the suffix digit that changes
		// between attempts.
		byte[] tempSecret = new byte[phoneId.length() + 1];

		System.arraycopy(phoneId.toLowerCase().getBytes(), 0, tempSecret, 0,
				phoneId.length());

		int keyPostition = tempSecret.length - 1;

		tempSecret[keyPostition] = '1';

		mdi.update(tempSecret);

		byte[] hash = mdi.digest();
		String hashStr = toHex(hash);

		// Both sides are uppercased, so the key may be given in either case.
		if (hashStr.toUpperCase().equals(key.toUpperCase())) {
			result.keyIndex = 1;
			result.valid = true;
			return result;
		}

		mdi.reset();

		tempSecret[keyPostition] = '2';

		mdi.update(tempSecret);

		hash = mdi.digest();
		hashStr = toHex(hash);

		if (hashStr.toUpperCase().equals(key.toUpperCase())) {
			result.keyIndex = 2;
			result.valid = true;
			return result;
		}

		mdi.reset();

		tempSecret[keyPostition] = '3';

		mdi.update(tempSecret);

		hash = mdi.digest();
		hashStr = toHex(hash);

		if (hashStr.toUpperCase().equals(key.toUpperCase())) {
			result.keyIndex = 3;
			result.valid = true;
			return result;
		}

		mdi.reset();

		tempSecret[keyPostition] = '0';

		mdi.update(tempSecret);

		hash = mdi.digest();
		hashStr = toHex(hash);

		if (hashStr.toUpperCase().equals(key.toUpperCase())) {

			result.keyIndex = 0;
			result.valid = true;
		} else {
			result.keyIndex = -1;
			result.valid = false;
		}

		return result;
	}

	public static String deviceUuid(Context context) {
		// The concatenation turns a null ANDROID_ID into the text "null", so hashCode below cannot
		// fail on null.
		String androidId = "" + Settings.Secure.getString(context.getContentResolver(),	Settings.Secure.ANDROID_ID);

		String deviceId =  "";
		// Without READ_PHONE_STATE the device id part is the literal text "null".
		if (PermissionChecker.ensurePermission(context, Manifest.permission.READ_PHONE_STATE))
			deviceId += ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		else
			deviceId += "null";

		// Each int hash code is sign-extended to a long, giving the most and least significant
		// halves of the UUID.
		UUID deviceUuid = new UUID(deviceId.hashCode(), androidId.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Lowercase hex of the MD5 of the UTF-8 bytes; returns null if MD5 or UTF-8 is unavailable.
	 */
	public static String md5Hex(String message) {

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(message.getBytes("UTF-8"));
			String hex = "";
			for (byte b : digest) {
				hex += String.format("%02x", b);
			}
			return hex;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Two uppercase digits per byte, for example -1 gives "FF" and 10 gives "0A", so a 20-byte
	 * SHA-1 digest gives 40 characters.
	 */
	public static String toHex(byte[] hash) {
		String hex = "";
		for (byte b : hash)
		{
			hex += String.format("%02X", b);
		}
		return hex;
	}
}
