/*
 * Extends the activity callback base with hooks for category navigation, the description panel,
 * action modes, the app title and dialog hosting. State is held in plain flags: the description
 * panel's visibility, two action-mode switches and activityVisible. Each flag changes only through
 * its setter or the resume and pause methods. Abstract methods cover showing, hiding and sizing
 * the description view and searching; the others default to doing nothing or returning null, 0 or
 * false.
 */
package com.bravolor.mainmodel.helper;

import android.widget.FrameLayout;

import com.bravolor.mainmodel.MainActivity;

import java.util.List;

public abstract class ComponentBox extends ActivityConnection {
    /**
     * All three flags start false and change only through the setters below.
     */
    boolean multiSelectActionModeEnabled = false;
    boolean actionModeEnabled = false;
    boolean descriptionViewVisible = false;

    public void addCategory(CategoryItem categoryItem){}
    public CategoryItem getLastCategory(){
        // Default is null, so callers must handle null unless a subclass overrides this.
        return null;
    }
    public List<CategoryItem> getCategories(){
        return null;
    }
    public void removeLastCategory(){}
    public void removeLastCategory(CategoryItem categoryItem){}
    public abstract void showCategoryItems(CategoryItem categoryItem);
    public void hideKeyboard(){}

    public boolean isDescriptionViewHidden(){
        // Always the negation of descriptionViewVisible; both getters read the same flag.
        return !descriptionViewVisible;
    }
    public boolean getDescriptionViewVisibility(){
        return descriptionViewVisible;
    }
    public void setDescriptionViewVisibility(boolean visibility){
        descriptionViewVisible = visibility;
    }
    public abstract boolean isDescriptionViewMaximized();
    public abstract void descriptionViewMaximize();
    public abstract void descriptionViewMinimize();
    public abstract void descriptionViewUpdateSize();
    public abstract void forceHideDescriptionView(MainActivity.DescriptionAnimationListener animation);
    public void setAppBarExpanded(boolean expanded, boolean withAnimate){

    }
    public void pageTransactionCompleted(){}
    public abstract void hideDescriptionView(MainActivity.DescriptionAnimationListener animation);
    public abstract void showDescription(int dictItemId);
    public abstract void showDescriptionTransitionFragment(int id);
    public abstract void smartSearch(String newText);
    /**
     * Overload that also takes the caller's fragment id; by default it does nothing and does not
     * delegate to the abstract showDescription(int).
     */
    public void showDescription(int fromFragmentId,int dictItemId){};
    public void showDescriptionTransitionFragment(int fromFragmentId,MainActivity.ANIMATION_TYPE animation){};

    public void setAppTitle(String title){};
    public void setAppTitle(int id){};

    public void setEnableActionMode(boolean enable){
        actionModeEnabled = enable;
    }
    public boolean isEnabledActionMode(){
        return actionModeEnabled;
    }

    public void setEnabledMultiSelectActionMode(boolean enable){
        multiSelectActionModeEnabled = enable;
    }
    public boolean isEnabledMultiSelectActionMode(){
        return multiSelectActionModeEnabled;
    }

    public void setResizeIconListener(ResizeIconListener listener){}
    public interface ResizeIconListener{
        public void onMinimize();
        public void onMaximize();
    }

    public int getCurrentPageId() {
        return 0;
    }

    /**
     * A fixed per-instance request code of 100, for matching a request to its result.
     */
    public final int REQ_CODE_SPEECH_INPUT=100;

    /**
     * True only between activityResumed and activityPaused, and only if the subclass calls them
     * from its lifecycle.
     */
    public boolean activityVisible=false;
    public boolean isActivityVisible(){
        return activityVisible;
    }
    public void activityResumed(){
        activityVisible = true;
    }
    public void activityPaused(){
        activityVisible = false;
    }

    public void onDefaultStartPageChanged(int startPageId) {
    }

    public boolean showAppAds(){return false;}
    /**
     * Both dialog accessors return null by default, meaning no dialog frame is provided.
     */
    public FrameLayout getDialogFrameLayout(){
        return null;
    }
    public String getDialogFrameLayoutTag(){
        return null;
    }
}
