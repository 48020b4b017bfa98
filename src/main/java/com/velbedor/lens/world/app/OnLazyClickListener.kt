/*
 * Forwards non-null clicked views to onLazyClick only when clickEnable(v) returns true.
 */
package com.velbedor.lens.world.app

import android.view.View

interface OnLazyClickListener: View.OnClickListener {

    override fun onClick(v: View?) {
        if(v==null) return;
        if (clickEnable(v)) {
            onLazyClick(v);
        }
    }

    fun onLazyClick(v: View);
}
