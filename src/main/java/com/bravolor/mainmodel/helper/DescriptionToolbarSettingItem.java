/*
 * A toolbar item preset with the setting id, icon and title. Status, order and tooltip still come
 * from the base class.
 */
package com.bravolor.mainmodel.helper;

import com.bravolor.model.R;

/**
 * Opens the toolbar customization.
 */
public class DescriptionToolbarSettingItem extends DescriptionToolbarItem {

    public DescriptionToolbarSettingItem() {
        super();
        id = DescriptionToolbarHelper.ID_SETTING;
        imageResourceId = R.drawable.ic_toolbar_setting_24dp;
        titleResourceId = R.string.toolbar_setting;
    }
}
