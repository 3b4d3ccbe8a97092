// Small replacement for Android-PickerView's time-select listener (OnTimeSelectListener, named
// d.e as ActionRouter writes it).
package com.bigkoo.pickerview.d;

import android.view.View;

import java.util.Date;

public interface e {
    /** date: the picked time; v: the view that confirmed it. */
    void onTimeSelect(Date date, View v);
}
