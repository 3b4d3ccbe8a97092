// Small replacement for Android-PickerView's OnTimeSelectListener.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** date: the picked time; v: the view that confirmed it. */
    void onTimeSelect(Date date, View v);
}
