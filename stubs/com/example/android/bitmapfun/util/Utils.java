// Stand-in for Utils of the BitmapFun sample (not served by any registry): API level checks.
package com.example.android.bitmapfun.util;

import android.os.Build;

public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}
}
