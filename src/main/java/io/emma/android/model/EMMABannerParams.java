/*
 * Immutable set of banner placement options, created only through the nested Builder because the
 * constructor is private. The builder starts from defaults, each setter overwrites one value and
 * returns the builder for chaining, and build copies the current values into a new instance.
 */
package io.emma.android.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EMMABannerParams {

    private final int parentViewId;
    private final int indexIntoParent;
    private final int offsetTop;
    private final int offsetBottom;
    private final List<Class<?>> limitedTo;

    private EMMABannerParams(Builder builder) {
        this.parentViewId = builder.parentViewId;
        this.indexIntoParent = builder.indexIntoParent;
        this.offsetTop = builder.offsetTop;
        this.offsetBottom = builder.offsetBottom;
        // The list is kept by reference, so changes made through the builder's list or the
        // getter's result show up in this object.
        this.limitedTo = builder.limitedTo;
    }


    public int getParentViewId() {
        return parentViewId;
    }

    public int getIndexIntoParent() {
        return indexIntoParent;
    }

    public int getOffsetTop() {
        return offsetTop;
    }

    public int getOffsetBottom() {
        return offsetBottom;
    }

    public List<Class<?>> getLimitedTo() {
        return limitedTo;
    }

    public static class Builder {
        /**
         * View.NO_ID marks that no parent view has been chosen.
         */
        private int parentViewId = View.NO_ID;
        private int indexIntoParent = 0;
        /**
         * -1 is what remains when no offset is set, which keeps it apart from an explicit offset
         * of 0.
         */
        private int offsetTop = -1;
        private int offsetBottom = -1;
        /**
         * Empty by default; setLimitedTo stores whatever list it is given, null included.
         */
        private List<Class<?>> limitedTo = new ArrayList<>();

        public Builder setParentViewId(int parentViewId) {
            this.parentViewId = parentViewId;
            return this;
        }

        public Builder setIndexIntoParent(int indexIntoParent) {
            this.indexIntoParent = indexIntoParent;
            return this;
        }

        public Builder setOffsetTop(int offsetTop) {
            this.offsetTop = offsetTop;
            return this;
        }

        public Builder setOffsetBottom(int offsetBottom) {
            this.offsetBottom = offsetBottom;
            return this;
        }

        public Builder setLimitedTo(List<Class<?>> limitedTo) {
            this.limitedTo = limitedTo;
            return this;
        }

        public EMMABannerParams build() {
            return new EMMABannerParams(this);
        }
    }

}
