package com.zalnovio.app.social;

/**
 * The LinkedIn provider handed to ConduitFragAct.registerLinkedInProvider, which ignores it.
 */
public class LinkedInSocialProvider {
}
