// Stand-in for the old Facebook SDK's SessionDefaultAudience (who sees what the app posts).
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
