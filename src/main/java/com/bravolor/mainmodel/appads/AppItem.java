package com.bravolor.mainmodel.appads;

/**
 * One app of the cross-promotion list. An empty url means the entry is an app to launch or show
 * in the store by packageId.
 */
public class AppItem {
    public String title;
    public String description;
    public String url;
    public String packageId;
    public String icon;
    public String tokenId;
    /**
     * How many clicks the app may get while promoted on the description page.
     */
    public int showCount;
    public int promoteOnDescOrder;
    public boolean showInList;
    public boolean promoteOnDesc;
    public boolean promoteOnDescOnly;

    /**
     * Key of the app's click count: the package id with the token, so a new token from the server
     * starts a fresh count.
     */
    public String token() {
        return packageId + "_" + tokenId;
    }
}
