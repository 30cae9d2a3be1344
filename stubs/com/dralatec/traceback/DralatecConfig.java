// Stand-in for the traceback SDK, whose server is not here (see README).
package com.dralatec.traceback;

public class DralatecConfig {
    final boolean testMode;
    final String userId;
    final boolean validateVersions;

    private DralatecConfig(Builder builder) {
        testMode = builder.testMode;
        userId = builder.userId;
        validateVersions = builder.validateVersions;
    }

    public static class Builder {
        private boolean testMode;
        private String userId;
        private boolean validateVersions;

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setValidateVersions(boolean validateVersions) {
            this.validateVersions = validateVersions;
            return this;
        }

        public DralatecConfig build() {
            return new DralatecConfig(this);
        }
    }
}
