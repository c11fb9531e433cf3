// Stand-in for the Jitsi Meet SDK (org.jitsi.react:jitsi-meet-sdk, not served here): the options
// of one conference, built with Builder and passed to JitsiMeetActivity as an Intent extra.
package org.jitsi.meet.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Carries only the server URL, room, subject, welcome-page flag and user info; the SDK's options
 * also hold a token, audio and video muting and feature flags.
 */
public class JitsiMeetConferenceOptions implements Parcelable {

    private URL serverURL;
    private String room;
    private String subject;
    private Boolean welcomePageEnabled;
    private JitsiMeetUserInfo userInfo;

    private JitsiMeetConferenceOptions() {
    }

    public URL getServerURL() {
        return serverURL;
    }

    public String getRoom() {
        return room;
    }

    public String getSubject() {
        return subject;
    }

    public JitsiMeetUserInfo getUserInfo() {
        return userInfo;
    }

    public static class Builder {
        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL serverURL) {
            options.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setSubject(String subject) {
            options.subject = subject;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            options.welcomePageEnabled = enabled;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            JitsiMeetConferenceOptions built = new JitsiMeetConferenceOptions();
            built.serverURL = options.serverURL;
            built.room = options.room;
            built.subject = options.subject;
            built.welcomePageEnabled = options.welcomePageEnabled;
            built.userInfo = options.userInfo;
            return built;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverURL == null ? null : serverURL.toString());
        dest.writeString(room);
        dest.writeString(subject);
        dest.writeValue(welcomePageEnabled);
        dest.writeString(userInfo == null ? null : userInfo.getDisplayName());
        // Of the user info only the display name travels, with a flag for whether any was set; the
        // SDK's user info also carries an e-mail and an avatar.
        dest.writeInt(userInfo == null ? 0 : 1);
    }

    public static final Creator<JitsiMeetConferenceOptions> CREATOR = new Creator<JitsiMeetConferenceOptions>() {
        @Override
        public JitsiMeetConferenceOptions createFromParcel(Parcel in) {
            JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();
            String url = in.readString();
            try {
                options.serverURL = url == null ? null : new URL(url);
            } catch (MalformedURLException e) {
                options.serverURL = null;
            }
            options.room = in.readString();
            options.subject = in.readString();
            options.welcomePageEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
            String displayName = in.readString();
            if (in.readInt() == 1) {
                options.userInfo = new JitsiMeetUserInfo();
                options.userInfo.setDisplayName(displayName);
            }
            return options;
        }

        @Override
        public JitsiMeetConferenceOptions[] newArray(int size) {
            return new JitsiMeetConferenceOptions[size];
        }
    };
}
