/*
 * Contract for items that can render themselves as a clickable view.
 */
package com.selvador.interfaces;

import android.content.Context;
import android.view.View;

/**
 * 元素接口
 */
public interface IElement {

	public View getView(Context ctx, View.OnClickListener listener);

}
