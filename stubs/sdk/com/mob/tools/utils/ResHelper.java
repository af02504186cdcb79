/* Stand-in for the maker's tools: resource ids by name, number parsing and elapsed time. */
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int getPluralsRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "plurals", context.getPackageName());
	}

	public static int parseInt(String value) {
		return Integer.parseInt(value);
	}

	public static long parseLong(String value) {
		return Long.parseLong(value);
	}

	// 距今的时间：{数量, 单位}，单位 0 不足一分钟，1 分钟，2 小时，3 天，4 月，5 年
	public static int[] covertTimeInYears(long time) {
		long amount = (System.currentTimeMillis() - time) / 1000;
		long[] steps = { 60, 60, 24, 30, 12 };
		int unit = 0;
		while (unit < steps.length && amount >= steps[unit]) {
			amount /= steps[unit];
			unit++;
		}
		return new int[] { unit == 0 ? 0 : (int) amount, unit };
	}

}
