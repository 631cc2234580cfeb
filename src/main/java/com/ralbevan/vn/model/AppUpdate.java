/*
 * Holds an update offer: a version code, a dialog title and message, a package name, a store link,
 * a download link and three flags. All values are set once by the constructor and are only read
 * afterwards.
 */
package com.ralbevan.vn.model;

/**
 * The "appVersion" block of the app config: the newest version, the update dialog's text, where
 * the update comes from and how the dialog behaves.
 */
public class AppUpdate {
    private int versionCode;
    private String title;
    private String message;
    private String packageName;
    private String storeUrl;
    private String downloadUrl;
    private boolean cancelable;
    private boolean forceExit;
    private boolean inAppDownload;

    /**
     * The argument order matters. The six-string-like middle is title, message, package, store
     * link, download link, and the three booleans follow as cancelable, forceExit and
     * inAppDownload, so swapping two of them still compiles but changes what the getters return.
     */
    public AppUpdate(int versionCode, String title, String message, String packageName, String storeUrl,
                     String downloadUrl, boolean cancelable, boolean forceExit, boolean inAppDownload) {
        this.versionCode = versionCode;
        this.title = title;
        this.message = message;
        this.packageName = packageName;
        this.storeUrl = storeUrl;
        this.downloadUrl = downloadUrl;
        this.cancelable = cancelable;
        this.forceExit = forceExit;
        this.inAppDownload = inAppDownload;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The publisher's store link (the "publisher" key).
     */
    public String getStoreUrl() {
        // Returns the store link given as the fifth constructor argument, kept apart from the
        // download link.
        return storeUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isForceExit() {
        return forceExit;
    }

    public boolean isInAppDownload() {
        return inAppDownload;
    }
}
