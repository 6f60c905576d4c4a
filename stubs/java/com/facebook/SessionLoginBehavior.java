// Stand-in for the old Facebook SDK's SessionLoginBehavior (which login screens may be used).
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
