// Small replacement for Android-PickerView's TimePickerBuilder (named b.a, its setters a(...) and
// build a(), as ActionRouter writes them). Builds a TimePickerView.
package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.d.e;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class a {
    private final Context context;
    private final e listener;
    private String title = "";
    private Calendar start;
    private Calendar end;
    // year, month, day, hour, minute, second
    private boolean[] type = {true, true, true, false, false, false};

    public a(Context context, e listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Title. */
    public a a(String title) {
        this.title = title;
        return this;
    }

    /** Date range (start, end). */
    public a a(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
        return this;
    }

    /** Shown fields: year, month, day, hour, minute, second. */
    public a a(boolean[] type) {
        this.type = type;
        return this;
    }

    /** Build. */
    public TimePickerView a() {
        return new TimePickerView(context, listener, title, start, end, type);
    }
}
