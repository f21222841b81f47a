package com.elderen.android.natiwator.sdk.shared.drawer;

import android.view.View;

/**
 * Базовый интерфейс элемента Drawer.
 */
public interface NavDrawerItem {

    /**
     * Identifier used for selection. The builder treats -1 as "nothing saved", so items that must
     * be restored need another value.
     */
    long getIdentifier();

    Object getTag();

    boolean isSelectable();

    /**
     * Обработчик кликов по элементам drawer.
     */
    interface OnItemClickListener {
        /**
         * Вызывается при нажатии на элемент.
         *
         * @param view     view, по которой кликнули
         * @param position адаптерная позиция
         * @param item     исходный элемент
         */
        boolean onItemClick(View view, int position, NavDrawerItem item);
    }
}
