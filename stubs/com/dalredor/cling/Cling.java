// Stand-in for the Android-Cling library's Cling (com.dalredor.cling), written for this project
// from its callers. Not the real library.
package com.dalredor.cling;

import android.content.Context;
import android.graphics.Color;

/**
 * One tutorial step: a title and a text shown near an optional target view on a coloured card.
 */
public class Cling {

    final String title;
    final String content;
    final int messageBackground;
    final ViewTarget target;

    private Cling(Builder builder) {
        title = builder.title;
        content = builder.content;
        messageBackground = builder.messageBackground;
        target = builder.target;
    }

    public static class Builder {

        private String title;
        private String content;
        private int messageBackground = Color.DKGRAY;
        private ViewTarget target;

        public Builder(Context context) {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setMessageBackground(int color) {
            this.messageBackground = color;
            return this;
        }

        public Builder setTarget(ViewTarget target) {
            this.target = target;
            return this;
        }

        public Cling build() {
            return new Cling(this);
        }
    }
}
