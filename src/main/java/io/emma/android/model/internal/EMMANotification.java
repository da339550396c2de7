/*
 * Holds one push notification and lets Android pass it between components as a Parcelable. Builder
 * takes the six required strings in its constructor and takes the optional activity class, icon,
 * color, channel id, channel name and raw params through chained setters. build() copies every
 * builder field into a new instance, which has no setters of its own. writeToParcel and the parcel
 * constructor move eight values in one fixed order.
 */
package io.emma.android.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class EMMANotification implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel through the private parcel constructor
     * and to allocate typed arrays.
     */
    public static final Creator<EMMANotification> CREATOR = new Creator<EMMANotification>() {
        @Override
        public EMMANotification createFromParcel(Parcel parcel) {
            return new EMMANotification(parcel);
        }

        @Override
        public EMMANotification[] newArray(int i) {
            return new EMMANotification[i];
        }
    };
    private String id;
    private String url;
    private String message;
    private String productId;
    private String picture;
    private String sound;
    private String rawParams;

    /**
     * Activity class to open for this notification, exposed through getActivityToExecute. Class is
     * Serializable, so it can go into a parcel with writeSerializable.
     */
    private Class<?> clazzToIntent;
    private int iconResource;
    private int notificationColor;
    private String notificationChannelId;
    private String notificationChannelName;

    /**
     * Reads must follow exactly the order writeToParcel uses: six strings, the class, then
     * rawParams. iconResource, notificationColor and the two channel fields are not in the parcel,
     * so a rebuilt copy has 0 for the ints and null for the channel strings.
     */
    private EMMANotification(Parcel parcel) {
        id = parcel.readString();
        url = parcel.readString();
        message = parcel.readString();
        productId = parcel.readString();
        picture = parcel.readString();
        sound = parcel.readString();
        clazzToIntent = (Class<?>)parcel.readSerializable();
        rawParams = parcel.readString();
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getProductId() {
        return productId;
    }

    public String getPicture() {
        return picture;
    }

    public String getSound() {
        return sound;
    }

    public String getRawParams() {
        return rawParams;
    }

    public int getNotificationColor() {
        return notificationColor;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(url);
        parcel.writeString(message);
        parcel.writeString(productId);
        parcel.writeString(picture);
        parcel.writeString(sound);
        parcel.writeSerializable(clazzToIntent);
        parcel.writeString(rawParams);
    }

    public Class<?> getActivityToExecute() {
        return clazzToIntent;
    }

    public int getIconResource() {
        return iconResource;
    }

    /**
     * Copies all twelve builder fields; optional ones that were never set arrive as null or 0.
     */
    private EMMANotification(Builder builder) {
        id = builder.id;
        url = builder.url;
        message = builder.message;
        productId =  builder.productId;
        picture = builder.picture;
        sound = builder.sound;
        rawParams = builder.rawParams;
        clazzToIntent = builder.clazzToIntent;
        iconResource = builder.iconResource;
        notificationColor = builder.notificationColor;
        notificationChannelId = builder.notificationChannelId;
        notificationChannelName = builder.notificationChannelName;
    }

    /**
     * The six required values are final and set once in the constructor. The rest start as null or
     * 0 until a setter is called, and each setter returns this so calls can be chained.
     */
    public static class Builder {
        // Notification attributes
        private final String id;
        private final String url;
        private final String message;
        private final String productId;
        private final String picture;
        private final String sound;
        private String rawParams;

        // Optional attributes
        private Class<?> clazzToIntent;
        private int iconResource;
        private int notificationColor;
        private String notificationChannelId;
        private String notificationChannelName;

        /**
         * None of the strings is checked, so any of them may be null.
         */
        public Builder(String id, String url, String message, String productId, String picture, String sound) {
            this.id = id;
            this.url = url;
            this.message = message;
            this.productId = productId;
            this.picture = picture;
            this.sound = sound;
        }

        public Builder setActivityForOpen(Class<?> clasz) {
            this.clazzToIntent = clasz;
            return this;
        }

        public Builder setIconResource(int icon) {
            this.iconResource = icon;
            return this;
        }

        public Builder setNotificationColor(int notificationColor) {
            this.notificationColor = notificationColor;
            return this;
        }

        public Builder setNotificationChannelId(String notificationChannelId) {
            this.notificationChannelId = notificationChannelId;
            return this;
        }

        public Builder setNotificationChannelName(String notificationChannelName) {
            this.notificationChannelName = notificationChannelName;
            return this;
        }

        public Builder setRawParams(String rawParams) {
            this.rawParams = rawParams;
            return this;
        }

        /**
         * Each call gives a new instance that reads the builder's current values, so one builder
         * can produce several notifications.
         */
        public EMMANotification build(){
            return new EMMANotification(this);
        }
    }
}
