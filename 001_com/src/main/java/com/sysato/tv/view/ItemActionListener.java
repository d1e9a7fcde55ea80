package com.sysato.tv.view;

/**
 * Item事件侦听器接口
 */
public interface ItemActionListener {
    /**
     * 当点击Item的时候调用
     */
    void onConfirm();

    /**
     * 当选中Item状态改变的时候调用
     */
    void onSelect(int index);
}
