/*
 * Overrides nothing, so the wrapper behaves exactly like the base Context it is built on.
 */
package com.uu163.utourist.db;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The Context that MainActivity opens MessageDatabase with. It hands every call on to the
 * activity, so message.db lives in the app's own database directory.
 */
public class DatabaseContext extends ContextWrapper {
	public DatabaseContext(Context base) {
		super(base);
	}
}
