package com.pgyersdk.crash;

import android.content.Context;

/**
 * Stand-in for the Pgyer SDK's crash reporter. The crash report service is not rebuilt: reports are
 * kept off, and a crash goes to the default handler as before.
 */
public class PgyCrashManager {
	public static void register(Context context) {
	}
}
