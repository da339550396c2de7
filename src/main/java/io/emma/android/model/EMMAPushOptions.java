/*
 * Immutable push notification settings built through the nested Builder. The builder takes the
 * activity and icon up front and the color and channel details through chained setters. build
 * passes the builder to the public constructor, which copies each value.
 */
package io.emma.android.model;

import java.io.Serializable;

public final class EMMAPushOptions implements Serializable{

    /**
     * Raw Class type, so any class can be stored with no compile-time check of what it is.
     */
    private final Class activityToOpen;
    private final int notificationIcon;
    private final int notificationColor;
    private final String notificationChannelId;
    private final String notificationChannelName;

    public EMMAPushOptions(Builder builder) {
        this.activityToOpen = builder.activityToOpen;
        this.notificationIcon = builder.notificationIcon;
        this.notificationColor = builder.notificationColor;
        this.notificationChannelName = builder.notificationChannelName;
        this.notificationChannelId = builder.notificationChannelId;
    }

    public Class getActivityToOpen() {
        return activityToOpen;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public int getNotificationColor() {
        return notificationColor;
    }

    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public static class Builder {

        private Class activityToOpen;
        private int notificationIcon = -1;
        /**
         * -1 remains when setNotificationColor is never called.
         */
        private int notificationColor = -1;
        /**
         * Channel ID and name stay null unless their setters are called.
         */
        private String notificationChannelId;
        private String notificationChannelName;

        /**
         *
         * @param activityToOpen The activity that opens when the user taps the push notification
         * @param icon The notification icon
         */
        public Builder(Class activityToOpen, int icon) {
            this.activityToOpen = activityToOpen;
            this.notificationIcon = icon;
        }

        public Builder setNotificationColor(int color){
            this.notificationColor = color;
            return this;
        }

        public Builder setNotificationChannelId(String channelId){
            this.notificationChannelId = channelId;
            return this;
        }

        public Builder setNotificationChannelName(String channelName){
            this.notificationChannelName = channelName;
            return this;
        }

        public EMMAPushOptions build(){
            return new EMMAPushOptions(this);
        }

    }
}
