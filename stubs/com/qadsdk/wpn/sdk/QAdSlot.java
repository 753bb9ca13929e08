/*
 * Stand-in for the ad network SDK's ad request, which no registry serves. The placeholder ad
 * shows at the dialog's own size, so only the code id is kept.
 */
package com.qadsdk.wpn.sdk;

public final class QAdSlot {
    final String codeId;

    private QAdSlot(Builder builder) {
        codeId = builder.codeId;
    }

    public static final class Builder {
        private String codeId;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setWidth(int width) {
            return this;
        }

        public Builder setHeight(int height) {
            return this;
        }

        public QAdSlot build() {
            return new QAdSlot(this);
        }
    }
}
