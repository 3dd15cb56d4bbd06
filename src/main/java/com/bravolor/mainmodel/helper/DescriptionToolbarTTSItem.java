package com.bravolor.mainmodel.helper;

/**
 * Speech button (title or description); shows a progress bar while speaking.
 */
public class DescriptionToolbarTTSItem extends DescriptionToolbarItem {

    private boolean isRunning;

    public DescriptionToolbarTTSItem(int id, int icon, int title) {
        super(id, icon, title);
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }
}
