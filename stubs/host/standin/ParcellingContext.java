package standin;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for Android's part in sending a broadcast: Android parcels the intent, so each receiver
 * gets a copy of what was sent at that moment, whatever the sender does with its extras afterwards.
 * Robolectric hands the receivers the sender's own object; this copies it first. Registered for
 * every Robolectric run in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ParcellingContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(copy(intent));
    }

    private static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(ParcellingContext.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }
}
