/*
 * Abstract ContentProvider base holding a per-thread Boolean transaction flag.
 */
package com.mivorio.dev137436.app336144;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
