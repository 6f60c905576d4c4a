// Stand-in for Parse's SignUpCallback: the outcome of a user sign-up.
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}
