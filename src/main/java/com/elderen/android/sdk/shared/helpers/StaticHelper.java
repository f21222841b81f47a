package com.elderen.android.sdk.shared.helpers;

import android.content.res.Configuration;

import androidx.annotation.DrawableRes;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmModel;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Shared formatters, global preferences and small lookups of the platform.
 */
public final class StaticHelper {

    /**
     * Dates shown to the user, e.g. "05.03.2024 14:07:09", in the date's own zone.
     */
    public static final DateTimeFormatter DEFAULT_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Dates exchanged with the server: printed as ISO-8601 in UTC with milliseconds
     * ("2024-03-05T11:07:09.000Z"); any ISO-8601 date-time is parsed, without a zone as UTC.
     */
    public static final DateTimeFormatter JSON_DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(ISODateTimeFormat.dateTime().getPrinter(), ISODateTimeFormat.dateTimeParser().getParser())
            .toFormatter()
            .withZoneUTC();

    /**
     * Raised after each sync that received records; an account can be started only after one.
     */
    public static final OrmPreference.OrmIntPreference SyncRevision = new OrmPreference.OrmIntPreference("SyncRevision", 0);

    /**
     * Whether objects already verified by the server may still be edited.
     */
    public static final OrmPreference.OrmBooleanPreference AllowChangeVerifiedObjects = new OrmPreference.OrmBooleanPreference("AllowChangeVerifiedObjects", false);

    public enum DeviceType {
        PHONE,
        TABLET
    }

    private StaticHelper() {
    }

    /**
     * A screen whose smallest width is 600dp or more counts as a tablet.
     */
    public static DeviceType getDeviceType() {
        Configuration configuration = ElderenPlatform.instance().getContext().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }

    @DrawableRes
    public static int drawableForSyncState(OrmModel.SyncState syncState) {
        if (syncState == null) return R.drawable.ic_sync_state_local;
        switch (syncState) {
            case VERIFIED:
                return R.drawable.ic_sync_state_verified;
            case UNVERIFIED:
                return R.drawable.ic_sync_state_unverified;
            default:
                return R.drawable.ic_sync_state_local;
        }
    }

    /**
     * A message for the user: network failures get a plain Russian text, anything else its own
     * message, or its cause's when it has none, or at last its class name.
     */
    public static String localizeThrowable(Throwable throwable) {
        if (throwable == null) return "";
        if (throwable instanceof UnknownHostException || throwable instanceof ConnectException)
            return "Нет соединения с сервером";
        if (throwable instanceof SocketTimeoutException)
            return "Сервер не ответил вовремя";

        String message = throwable.getLocalizedMessage();
        if (message != null && !message.isEmpty()) return message;
        if (throwable.getCause() != null && throwable.getCause() != throwable)
            return localizeThrowable(throwable.getCause());
        return throwable.getClass().getSimpleName();
    }
}
