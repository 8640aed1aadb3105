package com.zalnovio.app.social;

/**
 * The LinkedIn sign-in provider that ConduitFragAct.registerLinkedinProvider keeps; nothing in the
 * app calls a member of it yet.
 */
public class LinkedInSocialProvider {
}
