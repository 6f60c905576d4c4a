// Stand-in for Play Age Signals' AgeSignalsResult: the user's age status (null when Play has none).
package com.google.android.play.agesignals;

public class AgeSignalsResult {
    private final Integer userStatus;

    private AgeSignalsResult(Integer userStatus) {
        this.userStatus = userStatus;
    }

    public Integer userStatus() {
        return userStatus;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "AgeSignalsResult{userStatus=" + userStatus + "}";
    }

    public static class Builder {
        private Integer userStatus;

        public Builder setUserStatus(Integer userStatus) {
            this.userStatus = userStatus;
            return this;
        }

        public AgeSignalsResult build() {
            return new AgeSignalsResult(userStatus);
        }
    }
}
