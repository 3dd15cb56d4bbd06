package com.bravolor.mainmodel.others;

/**
 * One page in the tab visibility list: title and icon resources and the page id.
 * A page that is not enabled is shown locked; active means visible.
 */
public class TabMenu {
    public int pageId;
    public int title;
    public int icon;

    private boolean enabled;
    private boolean active;
    private boolean changed;

    public TabMenu(int pageId, int title, int icon, boolean enabled, boolean active) {
        this.pageId = pageId;
        this.title = title;
        this.icon = icon;
        this.enabled = enabled;
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
