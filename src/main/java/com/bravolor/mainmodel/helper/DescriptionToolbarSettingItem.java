package com.bravolor.mainmodel.helper;

import com.bravolor.model.R;

/**
 * Opens the toolbar customization; id 15 matches DescriptionToolbarHelper.ID_SETTING.
 */
public class DescriptionToolbarSettingItem extends DescriptionToolbarItem {

    public DescriptionToolbarSettingItem() {
        super();
        id = 15;
        imageResourceId = R.drawable.ic_toolbar_setting_24dp;
        titleResourceId = R.string.toolbar_setting;
    }
}
