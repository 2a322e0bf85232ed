package com.zalnovio.app.data;

/**
 * What is shared for an item: its title, the e-mail subject, the Facebook description and the
 * item's link.
 */
public class SocialInfo {

    private final String mTitle;
    private final String mEmailSubject;
    private final String mFbDesc;
    private final String mLink;

    /**
     * Nothing is checked; a null value is stored as given.
     */
    public SocialInfo(String title, String emailSubject, String fbDesc, String link) {
        mTitle = title;
        mEmailSubject = emailSubject;
        mFbDesc = fbDesc;
        mLink = link;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getEmailSubject() {
        return mEmailSubject;
    }

    public String getFbDesc() {
        return mFbDesc;
    }

    public String getLink() {
        return mLink;
    }
}
