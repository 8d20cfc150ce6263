/*
 * Screen contract for showing a plain list of arbitrary items.
 */
package com.quarovia.ipsmap.presenter.view;

import com.quarovia.ipsmap.base.ErrorView;

import java.util.List;

public interface ItemListView extends ErrorView {
    void showItems(List<Object> list);
}
