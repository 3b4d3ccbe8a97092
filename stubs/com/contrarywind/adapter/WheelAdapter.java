// Small replacement for the wheel view's item adapter (Android-PickerView / WheelView).
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);
}
