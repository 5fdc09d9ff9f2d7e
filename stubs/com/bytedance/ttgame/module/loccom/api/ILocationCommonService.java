package com.bytedance.ttgame.module.loccom.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bytedance.ttgame.sdk.module.location.model.Location;

import java.util.Locale;

/**
 * Stand-in for the SDK's location service, registered under META-INF/services: the country of the
 * device's telephony network, or null when there is none.
 */
public interface ILocationCommonService {
    Location getLocationInfo(Context context);

    class Impl implements ILocationCommonService {
        @Override
        public Location getLocationInfo(Context context) {
            TelephonyManager manager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String country = manager == null ? null : manager.getNetworkCountryIso();
            return TextUtils.isEmpty(country) ? null : new Location(country.toUpperCase(Locale.ROOT));
        }
    }
}
