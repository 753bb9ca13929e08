/*
 * Stand-in for the ad network SDK's ad request, which no registry serves.
 */
package com.qadsdk.wpn.sdk;

public final class QAdSlot {
    final String codeId;
    final int width;
    final int height;

    private QAdSlot(Builder builder) {
        codeId = builder.codeId;
        width = builder.width;
        height = builder.height;
    }

    public static final class Builder {
        private String codeId;
        private int width;
        private int height;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public QAdSlot build() {
            return new QAdSlot(this);
        }
    }
}
