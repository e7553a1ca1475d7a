/*
 * Lifecycle contract for managers: Initialize receives the Context, Destruct releases resources.
 */
package com.quanevan.datamanagers;

import android.content.Context;

public interface IManager {
	public void Initialize(Context ctx);
	public void Destruct();
}
