package androidx.browser.customtabs;

/**
 * Stand-in for AndroidX Browser's CustomTabsSession (not served here): a session with a browser.
 */
public class CustomTabsSession {
}
